/*
 * Holds the game's global settings and constant data tables, and turns the event script text into
 * the events array. The screen, soft-key and viewport fields are plain statics that other classes
 * set and read. setViewport copies yOffset into areaTop, so yOffset has to be set before it is
 * called. Item, equipment and monster rows are flat arrays with a fixed stride of 3, 9 and 10
 * values, read by multiplying the id by that stride, as equipSlot does. loadScript rebuilds events
 * from a UTF-8 text file read through ImageLoader and replaces whatever script was loaded before.
 */
import java.util.Vector;

/**
 * Screen and viewport settings, the soft-key codes, and the game's data tables: items, equipment,
 * monster types and the event script.
 */
public class Config {

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Raw key codes that BaseScreen.maskOf checks before digits, star, pound and game actions, so
     * a soft key whose code is also a game action still maps to its soft-key mask.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Top edge of the world area; setViewport copies it into areaTop at the moment it runs, so
     * later changes to yOffset do not reach areaTop.
     */
    public static int yOffset;
    /** World viewport width and height, set by setViewport. */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * After setViewport, areaLeft is 0 and areaTop equals yOffset.
     */
    public static int areaLeft;
    public static int areaTop;
    public static boolean fastRender;
    public static boolean debugMode;
    public static boolean hasDirectGraphics;
    public static String imageExtension = ".png";
    /** Passed to ImageLoader: keep what was loaded for the next request. */
    public static boolean cacheFiles;
    /** Tile size in pixels. */
    public static final int tileSize = 16;

    /**
     * Ten values per monster type: 0 max HP, 1 attack, 2 defence, 3 accuracy, 4 element 0-3,
     * 5 level, 6 speed, 7 gold, 8 item drop, 9 equipment drop (base id, ranked by rollLoot).
     */
    public static final short[] monsterStats = new short[]{
            60, 18, 5, 0, 0, 1, 8, 20, 0, 1,
            100, 25, 10, 5, 1, 2, 8, 35, 8, 9,
            600, 40, 20, 10, 2, 4, 6, 300, 2, 2
    };

    /** Three values per item: 0 shop price, 1 amount (HP, MP or the gem's bonus), 2 sell price. */
    public static final short[] itemData = new short[]{
            20, 50, 10,
            60, 150, 30,
            150, 400, 75,
            500, 2000, 250,
            20, 30, 10,
            60, 80, 30,
            150, 200, 75,
            500, 1000, 250,
            0, 50, 100,
            0, 100, 400,
            0, 200, 900,
            0, 400, 1600,
            0, 30, 100,
            0, 60, 400,
            0, 120, 900,
            0, 240, 1600,
            0, 3, 100,
            0, 6, 400,
            0, 12, 900,
            0, 24, 1600,
            0, 2, 100,
            0, 4, 400,
            0, 8, 900,
            0, 16, 1600,
            0, 2, 100,
            0, 4, 400,
            0, 8, 900,
            0, 16, 1600,
            0, 1, 100,
            0, 2, 400,
            0, 3, 900,
            0, 5, 1600,
            0, 10, 100,
            0, 20, 400,
            0, 40, 900,
            0, 80, 1600,
            0, 1, 100,
            0, 2, 400,
            0, 4, 900,
            0, 8, 1600,
            0, 1, 100,
            0, 2, 400,
            0, 3, 900,
            0, 5, 1600,
            0, 5, 100,
            0, 10, 400,
            0, 20, 900,
            0, 40, 1600,
            0, 1, 100,
            0, 2, 400,
            0, 4, 900,
            0, 8, 1600,
            0, 0, 0,
    };
    /** Name and description per item. */
    public static final String[] itemTexts = new String[]{
            "小还丹", "恢复血量50点",
            "中还丹", "恢复血量150点",
            "大还丹", "恢复血量400点",
            "九转还丹", "恢复血量2000点",
            "小回气丹", "恢复精气30点",
            "中回气丹", "恢复精气80点",
            "大回气丹", "恢复精气200点",
            "九转回气丹", "恢复精气1000点",
            "血玉一级", "镶嵌后血量+50",
            "血玉二级", "镶嵌后血量+100",
            "血玉三级", "镶嵌后血量+200",
            "血玉四级", "镶嵌后血量+400",
            "灵玉一级", "镶嵌后精气+30",
            "灵玉二级", "镶嵌后精气+60",
            "灵玉三级", "镶嵌后精气+120",
            "灵玉四级", "镶嵌后精气+240",
            "赤晶一级", "镶嵌后攻击+3",
            "赤晶二级", "镶嵌后攻击+6",
            "赤晶三级", "镶嵌后攻击+12",
            "赤晶四级", "镶嵌后攻击+24",
            "玄晶一级", "镶嵌后防御+2",
            "玄晶二级", "镶嵌后防御+4",
            "玄晶三级", "镶嵌后防御+8",
            "玄晶四级", "镶嵌后防御+16",
            "风晶一级", "镶嵌后回避+2",
            "风晶二级", "镶嵌后回避+4",
            "风晶三级", "镶嵌后回避+8",
            "风晶四级", "镶嵌后回避+16",
            "星晶一级", "镶嵌后暴击+1",
            "星晶二级", "镶嵌后暴击+2",
            "星晶三级", "镶嵌后暴击+3",
            "星晶四级", "镶嵌后暴击+5",
            "烈晶一级", "镶嵌后倍率+10",
            "烈晶二级", "镶嵌后倍率+20",
            "烈晶三级", "镶嵌后倍率+40",
            "烈晶四级", "镶嵌后倍率+80",
            "天晶一级", "镶嵌后全属性+1",
            "天晶二级", "镶嵌后全属性+2",
            "天晶三级", "镶嵌后全属性+4",
            "天晶四级", "镶嵌后全属性+8",
            "福晶一级", "镶嵌后掉宝率+1",
            "福晶二级", "镶嵌后掉宝率+2",
            "福晶三级", "镶嵌后掉宝率+3",
            "福晶四级", "镶嵌后掉宝率+5",
            "慧晶一级", "镶嵌后经验%+5",
            "慧晶二级", "镶嵌后经验%+10",
            "慧晶三级", "镶嵌后经验%+20",
            "慧晶四级", "镶嵌后经验%+40",
            "吸晶一级", "镶嵌后吸血%+1",
            "吸晶二级", "镶嵌后吸血%+2",
            "吸晶三级", "镶嵌后吸血%+4",
            "吸晶四级", "镶嵌后吸血%+8",
            "点券", "可在道具店兑换宝物",
    };
    /**
     * Nine values per piece: 0 slot, 1 attack, 2 defence, 3 agility, 4 crit, 5 crit damage, 6 HP,
     * 7 MP, 8 sockets. Three ranks per base: id % 3 is 0 white, 1 blue, 2 purple.
     */
    public static final short[] equipData = new short[]{
            0, 8, 0, 0, 0, 0, 0, 0, 1,
            0, 10, 0, 0, 1, 0, 0, 0, 2,
            0, 13, 0, 0, 2, 0, 0, 0, 3,
            0, 20, 0, 0, 0, 0, 0, 0, 1,
            0, 26, 0, 0, 1, 0, 0, 0, 2,
            0, 34, 0, 0, 2, 0, 0, 0, 3,
            0, 32, 0, 0, 0, 0, 0, 0, 1,
            0, 41, 0, 0, 1, 0, 0, 0, 2,
            0, 54, 0, 0, 2, 0, 0, 0, 3,
            0, 44, 0, 0, 0, 0, 0, 0, 1,
            0, 57, 0, 0, 1, 0, 0, 0, 2,
            0, 74, 0, 0, 2, 0, 0, 0, 3,
            0, 56, 0, 0, 0, 0, 0, 0, 1,
            0, 72, 0, 0, 1, 0, 0, 0, 2,
            0, 95, 0, 0, 2, 0, 0, 0, 3,
            0, 68, 0, 0, 0, 0, 0, 0, 1,
            0, 88, 0, 0, 1, 0, 0, 0, 2,
            0, 115, 0, 0, 2, 0, 0, 0, 3,
            0, 80, 0, 0, 0, 0, 0, 0, 1,
            0, 104, 0, 0, 1, 0, 0, 0, 2,
            0, 136, 0, 0, 2, 0, 0, 0, 3,
            0, 92, 0, 0, 0, 0, 0, 0, 1,
            0, 119, 0, 0, 1, 0, 0, 0, 2,
            0, 156, 0, 0, 2, 0, 0, 0, 3,
            0, 104, 0, 0, 0, 0, 0, 0, 1,
            0, 135, 0, 0, 1, 0, 0, 0, 2,
            0, 176, 0, 0, 2, 0, 0, 0, 3,
            1, 0, 4, 0, 0, 0, 20, 0, 1,
            1, 0, 5, 0, 0, 0, 26, 0, 2,
            1, 0, 6, 0, 0, 0, 34, 0, 3,
            1, 0, 9, 0, 0, 0, 50, 0, 1,
            1, 0, 11, 0, 0, 0, 65, 0, 2,
            1, 0, 15, 0, 0, 0, 85, 0, 3,
            1, 0, 14, 0, 0, 0, 80, 0, 1,
            1, 0, 18, 0, 0, 0, 104, 0, 2,
            1, 0, 23, 0, 0, 0, 136, 0, 3,
            1, 0, 19, 0, 0, 0, 110, 0, 1,
            1, 0, 24, 0, 0, 0, 143, 0, 2,
            1, 0, 32, 0, 0, 0, 187, 0, 3,
            1, 0, 24, 0, 0, 0, 140, 0, 1,
            1, 0, 31, 0, 0, 0, 182, 0, 2,
            1, 0, 40, 0, 0, 0, 238, 0, 3,
            1, 0, 29, 0, 0, 0, 170, 0, 1,
            1, 0, 37, 0, 0, 0, 221, 0, 2,
            1, 0, 49, 0, 0, 0, 289, 0, 3,
            1, 0, 34, 0, 0, 0, 200, 0, 1,
            1, 0, 44, 0, 0, 0, 260, 0, 2,
            1, 0, 57, 0, 0, 0, 340, 0, 3,
            2, 0, 2, 0, 0, 0, 0, 10, 1,
            2, 0, 2, 0, 0, 0, 0, 13, 2,
            2, 0, 3, 0, 0, 0, 0, 17, 3,
            2, 0, 5, 0, 0, 0, 0, 30, 1,
            2, 0, 6, 0, 0, 0, 0, 39, 2,
            2, 0, 8, 0, 0, 0, 0, 51, 3,
            2, 0, 8, 0, 0, 0, 0, 50, 1,
            2, 0, 10, 0, 0, 0, 0, 65, 2,
            2, 0, 13, 0, 0, 0, 0, 85, 3,
            2, 0, 11, 0, 0, 0, 0, 70, 1,
            2, 0, 14, 0, 0, 0, 0, 91, 2,
            2, 0, 18, 0, 0, 0, 0, 119, 3,
            2, 0, 14, 0, 0, 0, 0, 90, 1,
            2, 0, 18, 0, 0, 0, 0, 117, 2,
            2, 0, 23, 0, 0, 0, 0, 153, 3,
            2, 0, 17, 0, 0, 0, 0, 110, 1,
            2, 0, 22, 0, 0, 0, 0, 143, 2,
            2, 0, 28, 0, 0, 0, 0, 187, 3,
            2, 0, 20, 0, 0, 0, 0, 130, 1,
            2, 0, 26, 0, 0, 0, 0, 169, 2,
            2, 0, 34, 0, 0, 0, 0, 221, 3,
            2, 0, 23, 0, 0, 0, 0, 150, 1,
            2, 0, 29, 0, 0, 0, 0, 195, 2,
            2, 0, 39, 0, 0, 0, 0, 255, 3,
            3, 0, 0, 2, 0, 0, 0, 0, 1,
            3, 0, 0, 2, 0, 0, 0, 0, 2,
            3, 0, 0, 3, 0, 0, 0, 0, 3,
            3, 0, 0, 5, 0, 0, 0, 0, 1,
            3, 0, 0, 6, 0, 0, 0, 0, 2,
            3, 0, 0, 8, 0, 0, 0, 0, 3,
            3, 0, 0, 8, 0, 0, 0, 0, 1,
            3, 0, 0, 10, 0, 0, 0, 0, 2,
            3, 0, 0, 13, 0, 0, 0, 0, 3,
            3, 0, 0, 11, 0, 0, 0, 0, 1,
            3, 0, 0, 14, 0, 0, 0, 0, 2,
            3, 0, 0, 18, 0, 0, 0, 0, 3,
            3, 0, 0, 14, 0, 0, 0, 0, 1,
            3, 0, 0, 18, 0, 0, 0, 0, 2,
            3, 0, 0, 23, 0, 0, 0, 0, 3,
            3, 0, 0, 17, 0, 0, 0, 0, 1,
            3, 0, 0, 22, 0, 0, 0, 0, 2,
            3, 0, 0, 28, 0, 0, 0, 0, 3,
            4, 0, 0, 0, 1, 10, 0, 0, 1,
            4, 0, 0, 0, 2, 13, 0, 0, 2,
            4, 0, 0, 0, 3, 17, 0, 0, 3,
            4, 0, 0, 0, 1, 20, 0, 0, 1,
            4, 0, 0, 0, 2, 26, 0, 0, 2,
            4, 0, 0, 0, 3, 34, 0, 0, 3,
            4, 0, 0, 0, 2, 30, 0, 0, 1,
            4, 0, 0, 0, 3, 39, 0, 0, 2,
            4, 0, 0, 0, 4, 51, 0, 0, 3,
            4, 0, 0, 0, 2, 40, 0, 0, 1,
            4, 0, 0, 0, 3, 52, 0, 0, 2,
            4, 0, 0, 0, 4, 68, 0, 0, 3,
            4, 0, 0, 0, 3, 50, 0, 0, 1,
            4, 0, 0, 0, 4, 65, 0, 0, 2,
            4, 0, 0, 0, 5, 85, 0, 0, 3,
            4, 0, 0, 0, 3, 60, 0, 0, 1,
            4, 0, 0, 0, 4, 78, 0, 0, 2,
            4, 0, 0, 0, 5, 102, 0, 0, 3,
    };
    /**
     * There are 108 names, as many as equipData has rows, so an equipment id indexes both arrays.
     * Each base has three consecutive entries in the same rank order as equipData.
     */
    public static final String[] equipNames = new String[]{
            "铁剑", "精良铁剑", "极品铁剑", "钢剑", "精良钢剑", "极品钢剑",
            "青锋剑", "精良青锋剑", "极品青锋剑", "玄铁剑", "精良玄铁剑", "极品玄铁剑",
            "寒光剑", "精良寒光剑", "极品寒光剑", "赤霄剑", "精良赤霄剑", "极品赤霄剑",
            "龙泉剑", "精良龙泉剑", "极品龙泉剑", "湛卢剑", "精良湛卢剑", "极品湛卢剑",
            "轩辕剑", "精良轩辕剑", "极品轩辕剑", "布甲", "精良布甲", "极品布甲",
            "皮甲", "精良皮甲", "极品皮甲", "锁子甲", "精良锁子甲", "极品锁子甲",
            "鳞甲", "精良鳞甲", "极品鳞甲", "玄武甲", "精良玄武甲", "极品玄武甲",
            "麒麟甲", "精良麒麟甲", "极品麒麟甲", "金缕甲", "精良金缕甲", "极品金缕甲",
            "布冠", "精良布冠", "极品布冠", "皮冠", "精良皮冠", "极品皮冠",
            "铁冠", "精良铁冠", "极品铁冠", "银冠", "精良银冠", "极品银冠",
            "金冠", "精良金冠", "极品金冠", "玉冠", "精良玉冠", "极品玉冠",
            "紫金冠", "精良紫金冠", "极品紫金冠", "凤翅冠", "精良凤翅冠", "极品凤翅冠",
            "草靴", "精良草靴", "极品草靴", "布靴", "精良布靴", "极品布靴",
            "皮靴", "精良皮靴", "极品皮靴", "疾风靴", "精良疾风靴", "极品疾风靴",
            "踏云靴", "精良踏云靴", "极品踏云靴", "追月靴", "精良追月靴", "极品追月靴",
            "木佩", "精良木佩", "极品木佩", "铜佩", "精良铜佩", "极品铜佩",
            "银佩", "精良银佩", "极品银佩", "金佩", "精良金佩", "极品金佩",
            "翡翠佩", "精良翡翠佩", "极品翡翠佩", "龙纹佩", "精良龙纹佩", "极品龙纹佩",
    };

    /** Event scripts from the script file: events[map][id] holds the command lines of that map's event id. */
    public static String[][][] events = new String[0][][];

    /**
     * Sets only the line height that Controller lays text out with; Controller.font is left
     * unchanged.
     */
    public static void setTextHeight(int height) {
        Controller.fontHeight = height;
    }

    /**
     * Sets the world viewport size used by Actor.draw for its clip rectangle, and resets the area
     * origin to (0, yOffset).
     */
    public static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        areaLeft = 0;
        areaTop = yOffset;
    }

    /** Items 0-3 heal HP (type 0), 4-7 restore MP (type 1), 8-51 are gems of 11 kinds (types 2-12), 52 the coupon. */
    public static int itemType(int id) {
        // Ids 0-7 split at 4: 0-3 are type 0 and 4-7 are type 1. Negative ids also land here and
        // return type 0.
        if (id < 8) {
            return id < 4 ? 0 : 1;
        }
        // Each gem kind covers four consecutive ids, one per level, so the type is 2 plus the kind
        // and the level is (id - 8) % 4. For example, id 13 gives 2 + 5 / 4 = 3, the second kind
        // at its second level. Id 51 gives 2 + 43 / 4 = 12, and 52 or any higher id gives 13.
        return id < 52 ? 2 + (id - 8) / 4 : 13;
    }

    public static int equipSlot(int id) {
        // Field 0 of the nine-value row, from 0 to 4 in the table. For example, id 27 reads
        // equipData[243], which is 1.
        return equipData[id * 9];
    }

    /**
     * Reads the event script: a line "@map id" starts event id of map, every other non-empty line
     * that does not start with '#' is a command of the event above it.
     */
    public static void loadScript(String name) {
        String text;
        try {
            // The whole file is decoded as UTF-8 before parsing, so multi-byte characters in
            // command lines survive intact.
            text = new String(ImageLoader.loadBytes(name, false), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // On any read or decode failure the method returns before touching events, so the
            // previously loaded script stays in place.
            return;
        }
        Vector maps = new Vector();
        Vector current = null;
        int start = 0;
        while (start < text.length()) {
            // The last line may have no '\n'. In that case end becomes the text length, and start
            // then moves past it to end the loop.
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // trim also strips a trailing '\r', so files with CRLF line ends parse the same as LF
            // files.
            String line = text.substring(start, end).trim();
            start = end + 1;
            // Blank lines and lines starting with '#' are skipped and never become commands.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '@') {
                // A header needs a space between the map number and the event id. For "@2 5",
                // space is 2, the map is 2 and the id is 5.
                int space = line.indexOf(' ');
                // Every header starts a fresh command list. A second header with the same map and
                // id therefore replaces the earlier list rather than appending to it.
                current = new Vector();
                // With a null value, put only makes sure maps has a list at this map index,
                // keeping one that is already there, so one map's events can be spread across the
                // file.
                put(maps, Integer.parseInt(line.substring(1, space)), null);
                put((Vector) maps.elementAt(Integer.parseInt(line.substring(1, space))),
                        Integer.parseInt(line.substring(space + 1).trim()), current);
            } else if (current != null) {
                current.addElement(line);
            }
        }
        // Vectors become arrays here. A map number that never appears gives a zero-length array,
        // and so does an id gap within a map. For example, a file holding only "@2 5" yields three
        // maps: events[0] and events[1] are empty, and events[2] has six entries of which only [5]
        // holds commands.
        events = new String[maps.size()][][];
        for (int m = 0; m < events.length; m++) {
            Vector ids = (Vector) maps.elementAt(m);
            // ids is null for maps that no header named, because put filled those indices with
            // null.
            events[m] = new String[ids == null ? 0 : ids.size()][];
            for (int i = 0; i < events[m].length; i++) {
                Vector lines = (Vector) ids.elementAt(i);
                events[m][i] = new String[lines == null ? 0 : lines.size()];
                if (lines != null) {
                    lines.copyInto(events[m][i]);
                }
            }
        }
    }

    /** Grows list to hold index; value goes there, or a new list when value is null and there is none. */
    private static void put(Vector list, int index, Object value) {
        // Pads with nulls up to and including index, so setElementAt and elementAt below are
        // always in range.
        while (list.size() <= index) {
            list.addElement(null);
        }
        // A non-null value always overwrites the slot. A null value creates a new list only when
        // the slot is empty, so an existing list is never replaced.
        if (value != null) {
            list.setElementAt(value, index);
        } else if (list.elementAt(index) == null) {
            list.setElementAt(new Vector(), index);
        }
    }
}
