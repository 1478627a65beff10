/**
 * Static game data: Chinese labels and messages for menus, shops, crafting and skills, story and
 * character tables, animation and sound file names, the skill-tree layout, per-level skill numbers
 * and the item and equipment ID lists for the shops. Most arrays are final, but their elements can
 * still be written. The bag sizes, the sound flag, skillLevels and chestOpened are plain mutable
 * statics shared by every reader of this class. The skill tables all use one skill index from 0 to
 * 21. For that index, skillLevels holds a level, skillDescriptions a name and text pair,
 * skillValues a row of nine and skillStats a row of four. The flat row tables store no row width,
 * so readers must use those widths.
 */
public final class GameConstants extends Config {

    /**
     * A mutable static, so one assignment anywhere changes the equipment bag size for every
     * reader; as a byte it cannot exceed 127.
     */
    public static byte equipBagSize = 2;
    /**
     * Same storage rules as equipBagSize, kept separately for the item bag; starts at twice the
     * equipment bag size.
     */
    public static byte itemBagSize = 4;

    public static final String[] menuLabels = new String[]{
            "新的开始","继续游戏","游戏设置","游戏帮助","关于游戏","退出游戏","更多精彩"
    };

    public static final String[] promptTexts = new String[]{
            "是否开启声音?","无游戏存档","使用此名字开始游戏吗？","请输入名字"
    };

    /**
     * The tabs of the game menu.
     */
    public static final String[] statusLabels = new String[]{
            "状态","道具","装备","技能","地图","任务","系统"
    };

    static {
        byte[] reservedIds = new byte[]{0,15,16,17};
    }

    public static final String[] statLabels = new String[]{
            "攻击","防御","回避","暴击","倍率","力量","体质","敏捷","技巧","剩余"
    };

    public static final String[] systemMenuLabels = new String[]{
            "游戏秘籍","即时存储","声音设置","游戏帮助","回主菜单"
    };

    public static final String[] confirmTexts = new String[]{
            "确定回主菜单吗？","确定分配点数吗？","存储中，请稍候","存储完成","此地图无法存储"
    };

    public static final String[] itemActionLabels = new String[]{
            "使用","快捷键","丢弃"
    };

    public static final String[] craftLabels = new String[]{"合成","丢弃"};

    public static final String[] keyLabels = new String[]{"*键","#键"};

    public static final String[] craftMessages = new String[]{
            "当前","血量","恢复","魔量","吗？","需要花费1000金|确定合成吗?"
    };

    public static final String[] craftResultTexts = new String[]{
            "请选择合成装备","效:","装备无孔可嵌入卡片","合成成功","金钱不够"
    };

    /**
     * sortLabels and detailLabels below repeat entries 2 and 1 of this array, and
     * detailUnequipLabels starts with entry 1, so a wording change here must be repeated in those
     * arrays.
     */
    public static final String[] equipMenuLabels = new String[]{"装备","详细","排序","丢弃"};
    public static final String[] sortLabels = new String[]{"排序"};
    public static final String[] detailLabels = new String[]{"详细"};
    public static final String[] detailUnequipLabels = new String[]{"详细","卸下"};

    public static final String[] bagFullMessages = new String[]{"装备包已满","确定丢弃吗？"};

    public static final String[] skillActionLabels = new String[]{"升级","详细","快捷键"};

    public static final String[] hotkeyLabels = new String[]{"1键","3键","7键","9键"};

    public static final String[] skillMessages = new String[]{
            "请按技能树顺序升级，技能为红色背景时表示还无法升级和使用，需要先升级他的上一层技能",
            "可分配技能点不够",
            "该技能级别已满",
            "确定升级吗?",
            "至少要1级的技能才能设置成快捷键并使用，请先升级技能"
    };

    public static final String[] shopMessages = new String[]{
            "获得","金","道具已满","装备已满","技能恢复中","魔量不够"
    };

    /**
     * shopMenuLabels below holds entries 0 and 2 of this array in the same order.
     */
    public static final String[] shopActions = new String[]{
            "购买道具","卖出道具","卖出装备","点券兑换","锻造装备"
    };

    public static final String[] shopMenuLabels = new String[]{"购买道具","卖出装备"};

    /**
     * Ten entries. 金钱不够 and 道具已满 also appear in craftResultTexts and shopMessages as separate
     * strings, so rewording one copy leaves the others unchanged.
     */
    public static final String[] shopPriceTexts = new String[]{
            "金钱不够","道具已满","金钱:","总价:","卖出价：","|确定卖出吗？",
            "点券不够","使用","点券交换吗？","道具包裹已满"
    };

    public static final String[] sellLabels = new String[]{"卖出","详细"};

    public static final String[] medicalLabels = new String[]{"医疗救护","存储进度"};

    /**
     * mapShortNames below repeats the first two names at the same indices, so index 2 exists only
     * in this array.
     */
    public static final String[] mapNames = new String[]{
            "宇宙战场","罗纳市中心地区","罗纳市迷城地区"
    };

    public static final String[] mapShortNames = new String[]{
            "宇宙战场","罗纳市中心地区"
    };

    /**
     * Six strings. The first packs the forging intro, the 30000 cost and the closing question into
     * one string split by '|', and the third also uses '|'.
     */
    public static final String[] craftIntroTexts = new String[]{
            "本游戏共有108种装备,所有装备都没有等级限制,1级人物也可以装备最强武器。(锻造前请留出装备包裹的空位,否则锻造出的装备会掉在地上,锻造成功会自动存储游戏进度)|锻造费用30000金,随机锻造一件紫色装备。|是否要碰碰运气?",
            "锻造中...",
            "锻造完成|获得",
            "锻造系统介绍",
            "金钱不够",
            "由于包裹已满，装备掉在了地上，检起后记得保存进度哦"
    };

    /**
     * Starts false, so sound stays off until something assigns it; promptTexts[0] is the matching
     * on/off question.
     */
    public static boolean soundEnabled = false;

    public static final String[] commonButtons = new String[]{"确定","返回","菜单","黑市","是","否"};

    /**
     * Thirty names with repeats, such as indices 5 to 8 all reading 有湖的野外, so a name cannot
     * identify a location and only the index does.
     */
    public static final String[] locationNames = new String[]{
            "华景村","家","道具店","恢复店","酒店",
            "有湖的野外","有湖的野外","有湖的野外","有湖的野外",
            "绿色的洞穴","绿色的洞穴","山地野外","山地野外","山地野外",
            "野外","野外","山地野外","蓝色的洞穴","蓝色的洞穴",
            "蓝色的洞穴","山地野外","山地野外","佛殿外围","佛殿入口",
            "佛殿通道","佛殿内1","佛殿内2","佛殿内3","佛殿大殿",
            "墓地"
    };

    public static final short[] chestLoot = new short[]{23,33};

    /**
     * Null until other code assigns an array, so indexing it before that throws
     * NullPointerException.
     */
    public static boolean[] chestOpened = null;

    /**
     * Twenty-two strings as 11 title and text pairs: pair k has its title at 2k and its text at
     * 2k+1, so pair 3 (地下古墓) sits at entries 6 and 7. Pairs 0 and 1, 5 and 6, and 8 to 10 repeat
     * word for word, and inserting a pair shifts every later index.
     */
    public static final String[] storyTexts = new String[]{
            "外出练功","在昨天的‘艳遇’后的第二天，男主角决定外出练功，往村东外出发吧！",
            "外出练功","在昨天的‘艳遇’后的第二天，男主角决定外出练功，往村东外出发吧！",
            "回村子","练功途中发现了昨天的小妮子，发现她在战斗，想英雄救美的主角没想到反到被救下，和赵青旋约定第二天村中会再见。大喜之下决定早点回村子",
            "地下古墓","从村民口中得知附近出现地下古墓可能有冥器，进入古墓一探究竟。听说就在村子东边",
            "古墓艳遇","古墓中居然出现了如此国色天香的美女，现在是我出现的时候了",
            "寻找巧巧","根据丝绢上的线索，巧巧姑娘被青旋掳走，会在西边的山地森林出现 ",
            "寻找巧巧","根据丝绢上的线索，巧巧姑娘被青旋掳走，会在西边的山地森林出现 ",
            "战斗！斋戒","在来斋戒的路上看到了高等级的邪恶魔物，进入斋戒洞穴之后更是发现了大量的邪魔魔物！等什么呢，拿起手中的巨剑，战斗吧！目标-斋戒最深处！",
            "拯救被胡人抓去的村民","北边的北禅佛殿被胡人侵占了，村子里很多无辜的村民被抓，应该立刻动身去救他们",
            "拯救被胡人抓去的村民","北边的北禅佛殿被胡人侵占了，村子里很多无辜的村民被抓，应该立刻动身去救他们",
            "拯救被胡人抓去的村民","北边的北禅佛殿被胡人侵占了，村子里很多无辜的村民被抓，应该立刻动身去救他们"
    };

    public static final String[] characterNames = new String[]{
            "主角","???","青旋","算命人","卖东西人",
            "卖陶瓷人","唱曲人","卖肉人","卖菜人",
            "钓鱼人","道士","王夫人","邢夫人","提示",
            "肖巧巧","道具商","恢复商","店长"
    };

    /**
     * The non-negative entries sit at indices 0, 2 and 14, the places of 主角, 青旋 and 肖巧巧 in
     * characterNames, and count up 0, 1, 2 in that order; every other entry is -1.
     */
    public static final int[] headIds = new int[]{
            0,-1,1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,2,-1,-1,-1,-1
    };

    /**
     * Length 22 must stay equal to the number of slots skillTreeCells assigns.
     */
    public static byte[] skillLevels = new byte[22];

    /**
     * 36 entries, the same length as cellRequirements. Each entry is either -1, meaning no slot, or an
     * index into skillLevels. The 22 non-negative entries are distinct and cover 0 through 21, so
     * adding one means growing skillLevels.
     */
    public static final byte[] skillTreeCells = new byte[]{
            0,1,5,6,7,12,13,14,15,2,3,8,9,10,16,17,18,19,-1,4,-1,11,-1,-1,20,-1,-1,-1,-1,-1,21,-1,-1,-1,-1,-1
    };

    /**
     * 36 groups, aligned by index with skillTreeCells. Empty arrays hold positions that have no
     * members, so they cannot be dropped without shifting later groups.
     */
    public static final byte[][] cellRequirements = new byte[][]{
            new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
            new byte[0], new byte[0], new byte[0], new byte[0],
            {0},{1},{2},{3},{4},{5},{6},{7},{8},
            new byte[0],{9,10},new byte[0],{11,12,13},new byte[0],new byte[0],
            {14,15,16,17},
            new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],
            {19,21,24},
            new byte[0],new byte[0],new byte[0],new byte[0],new byte[0]
    };

    /**
     * Forty-five names read by index, with duplicates kept in place: maidongxi.ani at 15 and 20,
     * and enemy_1.ani at 21 through 25. Removing a duplicate would shift every later index.
     */
    public static final String[] animationFiles = new String[]{
            "hero.ani","lubiao.ani","exp.ani","dieboom.ani","splash0.ani","splash2.ani",
            "baoxiang.ani","box.ani","addhp.ani","baoji.ani","daoshi.ani","fisher.ani",
            "geisha.ani","horse.ani","maichai.ani","maidongxi.ani","mairou.ani","maitaoci.ani",
            "suanming.ani","boss_1.ani","maidongxi.ani","enemy_1.ani","enemy_1.ani","enemy_1.ani",
            "enemy_1.ani","enemy_1.ani","npc_1.ani","npc_2.ani","npc_qiaoqiao.ani","blacksmith.ani",
            "hp_mp_huifu.ani","baas.ani","skill_downfire.ani","skill_xing.ani","skill_dilie.ani",
            "skill_jianqiao.ani","enemy_2.ani","enemy_3.ani","enemy_4.ani","enemy_5.ani","enemy_6.ani",
            "enemy_7.ani","enemy_8.ani","skill_5.ani","xiaoguo.ani"
    };

    public static final String[] soundFiles = new String[]{"0.mid","1.wav","bg0.mid"};

    /**
     * Forty-four strings as 22 pairs in skill index order: skill i has its name at 2i and its text
     * at 2i+1, so skill 4 (明镜止水) is at entries 8 and 9. Each text uses '|' between its header and
     * nine per-level lines.
     */
    public static final String[] skillDescriptions = new String[]{
            "提升血量","被动技能，永久性的提高血量。|提高血量:|1级100点|2级200点|3级300点|4级400点|5级500点|6级600点|7级700点|8级800点|9级1000点",
            "提升精气","被动技能，永久性的提高精气。|提高精气:|1级60点|2级120点|3级180点|4级240点|5级300点|6级380点|7级460点|8级540点|9级700点",
            "血量恢复","被动技能，提高自身血量的恢复速度，级别越高恢复速度越快，每5秒恢复一次血量。|血量恢复每10秒:|1级4点|2级8点|3级12点|4级16点|5级20点|6级25点|7级30点|8级35点|9级45点",
            "精气恢复","被动技能，提高自身精气的恢复速度，级别越高恢复速度越快，每5秒恢复一次精气。|精气恢复每10秒:|1级2点|2级4点|3级6点|4级8点|5级10点|6级13点|7级16点|8级19点|9级25点",
            "明镜止水","主动技能，需设置成快捷键后手动使用，回复一定的血量，级别越高回复的越多，固定消耗100点精气。|回复血量:|1级25点|2级50点|3级75点|4级100点|5级125点|6级150点|7级175点|8级200点|9级250点",
            "剑熟练度","被动技能，提高使用剑器的熟练度。|永久提高攻击力:|1级10点|2级15点|3级20点|4级25点|5级30点|6级35点|7级40点|8级45点|9级50点",
            "金刚不破","被动技能， 提高身体的强度。|永久提高防御力:|1级2点|2级4点|3级6点|4级8点|5级10点|6级14点|7级18点|8级22点|9级30点",
            "神行太保","被动技能，提高身体的活力。|永久提高回避:|1级3点|2级6点|3级9点|4级12点|5级15点|6级18点|7级21点|8级24点|9级27点",
            "天神下凡","主动技能，需要设置成快捷键后使用，60秒内提升攻击力。|消耗精气30点，同时提升攻击力：|1级3%|2级6%|3级9%|4级12%|5级15%|6级20%|7级25%|8级30%|9级35%",
            "真 金刚不破","主动技能，需要设置成快捷键后使用，60秒内提升防御力。|消耗精气30点，同时提升防御力：|1级3%|2级6%|3级9%|4级12%|5级15%|6级20%|7级25%|8级30%|9级35%",
            "疾 神行太保","主动技能，需要设置成快捷键后使用，60秒内提升回避。|消耗精气40点，同时提升回避：|1级5%|2级10%|3级15%|4级20%|5级25%|6级30%|7级35%|8级40%|9级45%",
            "屠 天神合一","主动技能，需要设置成快捷键后使用，60秒内提升暴击几率。|消耗精气50点，同时提升暴击几率：|1级2%|2级4%|3级6%|4级8%|5级10%|6级12%|7级14%|8级16%|9级18%",
            "剑气","主动技能，需要设置成快捷键后使用，蓄力之后猛得向前释放一道剑气波.|消耗精气10点，攻击力为：|1级 本身攻击力的100%|2级 本身攻击力的140%|3级 本身攻击力的160%|4级 本身攻击力的180%|5级 本身攻击力的200%|6级 本身攻击力的220%|7级 本身攻击力的240%|8级 本身攻击力的260%|9级 本身攻击力的280%",
            "疾风剑法.连",
            "主动技能，需要设置成快捷键后使用，对身前进行一次攻击，击中后形成多次击打连续攻击，攻击一定范围内的敌人。|消耗精气30点，攻击力为：|1级 本身攻击力的20%|2级 本身攻击力的60%|3级 本身攻击力的100%|4级 本身攻击力的140%|5级 本身攻击力的180%|6级 本身攻击力的220%|7级 本身攻击力的260%|8级 本身攻击力的300%|9级 本身攻击力340%",
            "烈震斩",
            "主动技能，需要设置成快捷键后使用，蓄力后对着身前的地面斩出一击精气攻击，震动地面让敌人陷入眩晕的效果。|消耗精气50点，伤害增加：|1级50% 眩晕1秒|2级100% 眩晕3秒|3级150% 眩晕4秒|4级200% 眩晕5秒|5级250% 眩晕6秒|6级300% 眩晕7秒|7级350% 眩晕8秒|8级400% 眩晕9秒|9级450%眩晕10秒,",
            "真剑出鞘",
            "主动技能，需要设置成快捷键后使用，集中全身斗气与剑身后掷出武器进行连续的攻击。|消耗精气50点，效果：|1级 本身攻击力的20%|2级 本身攻击力的40%|3级 本身攻击力的60%|4级 本身攻击力的80%|5级 本身攻击力的100%|6级 本身攻击力的120%|7级 本身攻击力的140%|8级 本身攻击力的160%|9级 本身攻击力的200%",
            "瞬剑闪",
            "主动技能，需要设置成快捷键后使用，消耗大量向前方来回冲击，攻击力巨大.|每秒消耗精气50点，攻击力为：|1级 本身攻击力的100%|2级 本身攻击力的200%|3级 本身攻击力的300%|4级 本身攻击力的400%|5级 本身攻击力的500%|6级 本身攻击力的600%|7级 本身攻击力的700%|8级 本身攻击力的800%|9级 本身攻击力的1000%",
            "冰抗性","被动技能，提高对冰属性攻击的抵御能力，|减少冰属性伤害:|1级5%|2级10%|3级15%|4级20%|5级25%|6级30%|7级35%|8级40%|9级50%",
            "火抗性","被动技能，提高对火属性攻击的抵御能力，|减少火属性伤害:|1级5%|2级10%|3级15%|4级20%|5级25%|6级30%|7级35%|8级40%|9级50%",
            "雷抗性","被动技能，提高对雷属性攻击的抵御能力，|减少雷属性伤害:|1级5%|2级10%|3级15%|4级20%|5级25%|6级30%|7级35%|8级40%|9级50%",
            "天霸封神斩",
            "主动技能，需要设置成快捷键后使用，使用全部的力量，斩出可以划开空间距离的精气，全屏多段攻击，攻击力巨大。|消耗精气120点，攻击力为：|1级 本身攻击力的10%|2级 本身攻击力的30%|3级 本身攻击力的50%|4级 本身攻击力的70%|5级 本身攻击力的90%|6级 本身攻击力的110%|7级 本身攻击力的130%|8级 本身攻击力的150%|9级 本身攻击力的180%",
            "心神合一",
            "被动技能，剑法最高境界，可以使自身快速使用所有剑技，减少技能CD时间.|减少CD时间为：|1级 技能CD的5%|2级技能CD的10%|3级技能CD的15%|4级技能CD的20%|5级技能CD的30%|6级技能CD的40%|7级技能CD的50%|8级技能CD的60%|9级技能CD的80%"
    };

    /**
     * 198 values as 22 rows of nine, one row per skill and one column per level 1 to 9. The value
     * sits at 9*i + level - 1. For example, skill 4 at level 3 gives 9*4+2 = 38, which holds 75,
     * the 3级75点 in 明镜止水's text. Row 14 holds 1,3,4,…,10, the stun seconds from 烈震斩's text rather
     * than its damage percentages.
     */
    public static final short[] skillValues = new short[]{
            100,200,300,400,500,600,700,800,1000,
            60,120,180,240,300,380,460,540,700,
            4,8,12,16,20,25,30,35,45,
            2,4,6,8,10,13,16,19,25,
            25,50,75,100,125,150,175,200,250,
            10,15,20,25,30,35,40,45,50,
            2,4,6,8,10,14,18,22,30,
            3,6,9,12,15,18,21,24,27,
            3,6,9,12,15,20,25,30,35,
            3,6,9,12,15,20,25,30,35,
            5,10,15,20,25,30,35,40,45,
            2,4,6,8,10,12,14,16,18,
            100,140,160,180,200,220,240,260,280,
            20,60,100,140,180,220,260,300,340,
            1,3,4,5,6,7,8,9,10,
            20,40,60,80,100,120,140,160,200,
            100,200,300,400,500,600,700,800,1000,
            5,10,15,20,25,30,35,40,50,
            5,10,15,20,25,30,35,40,50,
            5,10,15,20,25,30,35,40,50,
            10,30,50,70,90,110,130,150,180,
            5,10,15,20,30,40,50,60,80
    };

    /**
     * Eighty-eight values as 22 rows of four, with skill i starting at 4*i. In this data the first
     * column is 1 exactly for skills whose text says 主动技能. The third column equals the 精气 cost
     * stated in the text, e.g. row 4 is 1,10,100,1 for 明镜止水's fixed 100 and row 20 ends in 120 for
     * 天霸封神斩. The last column is 1 in every row.
     */
    public static final byte[] skillStats = new byte[]{
            0,0,0,1,
            0,0,0,1,
            0,0,0,1,
            0,0,0,1,
            1,10,100,1,
            0,0,0,1,
            0,0,0,1,
            0,0,0,1,
            1,80,30,1,
            1,80,30,1,
            1,80,40,1,
            1,80,50,1,
            1,20,10,1,
            1,30,30,1,
            1,20,50,1,
            1,40,50,1,
            1,70,50,1,
            0,0,0,1,
            0,0,0,1,
            0,0,0,1,
            1,120,120,1,
            0,0,0,1
    };

    /**
     * Five values that bound the rows of couponEquipIds. Each row of four falls between the previous
     * value and this one, e.g. 32 to 44 lies between 26 and 47.
     */
    public static final short[] marketEquipIds = new short[]{26,47,71,89,107};
    /**
     * Five rows of four, one row per entry of marketEquipIds.
     */
    public static final short[] couponEquipIds = new short[]{
            8,11,17,20,
            32,35,41,44,
            53,56,62,65,
            74,77,83,86,
            92,95,101,104
    };

    /**
     * Six IDs from 0 to 6, skipping 3.
     */
    public static final byte[] shopItemIds = new byte[]{0,1,2,4,5,6};
    /**
     * Steps of 4 from 11 to 51. No value here also appears in couponGemIds.
     */
    public static final byte[] marketGemIds = new byte[]{
            11,15,19,23,
            27,31,35,39,
            43,47,51
    };
    /**
     * Together with marketGemIds this covers 8 through 51 except 28.
     */
    public static final byte[] couponGemIds = new byte[]{
            8,9,10,
            12,13,14,
            16,17,18,
            20,21,22,
            24,25,26,
            29,30,
            32,33,34,
            36,37,38,
            40,41,42,
            44,45,46,
            48,49,50
    };

    public static final String[] shopNames = new String[]{
            "极品装备店","极品结晶店","增加技能点","扩大装备包",
            "扩大道具包","获取金钱","重置属性点","3倍经验"
    };
}
