/*
 * Checks the combat and growth rules by calling resolveAttack, strikePlayer, rollLoot and
 * recalcStats directly against an actor of kind 36 on map 23. Before each test, cheat mode is on
 * and level, experience and cost scale are reset. Expected values are worked out from the Config
 * and GameConstants tables. Results that vary from call to call are checked over a loop against a
 * bound or a ratio.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules play rests on: damage both ways, loot, experience, levels and the stat totals. */
public class RulesTest {

    private Enemy monster;

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
    }

    @Before
    public void field() {
        SmsPurchase.purchaseState = -1;
        GameScreen.cheatMode = true;
        GameDriver.enterMap(23, 2, 10, 2);
        monster = GameDriver.find(36);
        GameScreen.level = 1;
        GameScreen.experience = 0;
        GameScreen.costScale = 1;
        GameScreen.recalcStats();
    }

    @Test
    public void damageIsAttackLessTheDefencesShareWithinASpread() {
        GameScreen.critRate = 0;
        GameScreen.attack = 50;
        // The share in percent is defence * 100 / (defence + 100). With defence 25 that is 20, so
        // 50 attack gives (5000 - 1000) / 100 = 40.
        short defence = Config.monsterStats[monster.type * 10 + 2];
        int cut = defence * 10000 * 100 / (defence + 100) / 10000;
        int result = (50 * 100 - 50 * cut) / 100;
        for (int i = 0; i < 20; i++) {
            monster.setHp(monster.maxHp);
            GameScreen.resolveAttack(monster, 6);
            int damage = monster.maxHp - monster.hp;
            // Every hit must land within an eighth of the expected value. For 40 that is 40 >> 3 =
            // 5, so 35 to 45.
            assertTrue(damage + " for " + result, Math.abs(damage - result) <= result >> 3);
        }
    }

    @Test
    public void aCriticalHitAddsCritBonusPercent() {
        // critRate 1000 makes the hit critical. The first active actor of kind -2 found afterwards
        // carries the flag.
        GameScreen.critRate = 1000;
        GameScreen.attack = 40;
        GameScreen.critDamage = 100;
        monster.setHp(monster.maxHp);
        GameScreen.resolveAttack(monster, 6);
        Enemy number = GameDriver.find(-2);
        assertTrue(number.critical);
        // With critDamage 100 at 40 attack, the damage must be at least 2 * 32 = 64.
        assertTrue(monster.maxHp - monster.hp >= 2 * (36 - 4));
    }

    @Test
    public void theMonstersElementIsCutByTheMatchingResistance() {
        GameScreen.cheatMode = false;
        GameScreen.evasion = 0;
        // The monster's element picks its resistance among skillLevels from index 16. Totals of 40
        // strikes at level 0 and 40 at level 9 are compared. The resisted total must lie strictly
        // between 40% and 60% of the plain one: for a plain 1000, that is 401 to 599.
        int element = Config.monsterStats[monster.type * 10 + 4];
        GameConstants.skillLevels[16 + element] = 0;
        int plain = 0;
        int resisted = 0;
        for (int i = 0; i < 40; i++) {
            World.player.setHp(World.player.maxHp);
            GameScreen.strikePlayer(monster);
            plain += World.player.maxHp - World.player.hp;
        }
        GameConstants.skillLevels[16 + element] = 9;
        for (int i = 0; i < 40; i++) {
            World.player.setHp(World.player.maxHp);
            GameScreen.strikePlayer(monster);
            resisted += World.player.maxHp - World.player.hp;
        }
        // Put back to 0 so the resistance does not carry into later tests.
        GameConstants.skillLevels[16 + element] = 0;
        assertTrue(resisted + " of " + plain, resisted * 10 < plain * 6 && resisted * 10 > plain * 4);
    }

    @Test
    public void experienceFallsWithTheLevelGapAndRisesWithTheBonuses() {
        // With the hero two levels above, the base is (20 + 10 * monster level) / 2. At monster
        // level 3 that is 25; +50% makes 37, and costScale 3 gives 111.
        int monsterLevel = Config.monsterStats[monster.type * 10 + 5];
        GameScreen.level = (short) (monsterLevel + 2);
        GameScreen.experience = 0;
        GameScreen.expBonus = 50;
        GameScreen.costScale = 3;
        GameScreen.rollLoot(monster);
        int base = (20 + 10 * monsterLevel) / 2;
        assertEquals((base + base * 50 / 100) * 3, GameScreen.experience);
        GameScreen.expBonus = 0;
    }

    @Test
    public void reachingTheThresholdGainsALevelWithItsPoints() {
        GameScreen.level = 2;
        // One short of 100 + 50 * level, which is 199 at level 2, so this kill crosses it.
        // Afterwards the level is 3, experience is 0, the next threshold is 100 + 50 * 3 * 2 =
        // 400, 3 stat points and 1 skill point are granted, and HP and MP are full.
        GameScreen.experience = 100 + 50 * 2 - 1;
        GameScreen.expToNextLevel = 200;
        GameScreen.statPoints = 0;
        GameScreen.skillPoints = 0;
        World.player.setHp(1);
        GameScreen.rollLoot(monster);
        assertEquals(3, GameScreen.level);
        assertEquals(0, GameScreen.experience);
        assertEquals(100 + 50 * 3 * 2, GameScreen.expToNextLevel);
        assertEquals(3, GameScreen.statPoints);
        assertEquals(1, GameScreen.skillPoints);
        assertEquals(World.player.maxHp, World.player.hp);
        assertEquals(GameScreen.maxMp, GameScreen.mp);
        assertTrue("the flash", GameScreen.paused);
    }

    @Test
    public void lootDropsOneTierAtATime() {
        // Every drop over 30 kills must be of tier monsterStats[type * 10 + 9], compared as gid /
        // 3. Experience cannot level up during the loop, and no actor of kind -6 may appear.
        int base = Config.monsterStats[monster.type * 10 + 9];
        GameScreen.expToNextLevel = Integer.MAX_VALUE;
        GameScreen.dropBonus = 100;
        for (int i = 0; i < 30; i++) {
            // A fresh kill of kind 36 that takes the monster's type, so the same tier applies.
            Enemy killed = (Enemy) World.spawn(0, -1, 36, 0, 4, 6, 0, 100, 100);
            killed.type = monster.type;
            GameScreen.rollLoot(killed);
            Enemy drop = GameDriver.find(-7);
            assertNotNull(drop);
            assertEquals(base, drop.gid / 3);
            assertNull(GameDriver.find(-6));
            // The drop and the kind-3 actor are reset after each kill, so find sees only the next
            // one.
            drop.reset();
            GameDriver.find(3).reset();
        }
        // With dropBonus -100 there is no drop of either kind and no gold.
        GameScreen.dropBonus = -100;
        int gold = GameScreen.gold;
        GameScreen.rollLoot(monster);
        assertNull(GameDriver.find(-7));
        assertNull(GameDriver.find(-6));
        assertEquals(gold, GameScreen.gold);
        GameScreen.dropBonus = 0;
    }

    @Test
    public void theTotalsAddEquipmentGemsSkillsAndBuffs() {
        for (int i = 0; i < 5; i++) {
            GameScreen.equipped[i][0] = -1;
        }
        for (int i = 0; i < GameConstants.skillLevels.length; i++) {
            GameConstants.skillLevels[i] = 0;
        }
        GameScreen.baseStrength = 10;
        GameScreen.baseDefense = 8;
        GameScreen.recalcStats();
        assertEquals(10, GameScreen.attack);
        assertEquals(300 + 8 * 20, World.player.maxHp);
        // equipData holds nine values per piece and itemData three per item. So 5 * 9 + 1 and 16 *
        // 3 + 1 read the second value of piece 5 and of gem 16, and both add to attack with skill
        // 5's value.
        GameScreen.equipped[0] = new int[]{5, 16, -1, -1};
        GameConstants.skillLevels[5] = 2;
        GameScreen.recalcStats();
        int attack = 10 + Config.equipData[5 * 9 + 1] + Config.itemData[16 * 3 + 1] + GameConstants.skillValues[45 + 1];
        assertEquals(attack, GameScreen.attack);
        // buffSkill 8 with buffTime 0 counts as active and adds skillValues[72 + 8] percent of
        // attack; buffTime -1 removes it.
        GameConstants.skillLevels[8] = 9;
        ((Enemy) World.player).buffSkill = 8;
        ((Enemy) World.player).buffTime = 0;
        GameScreen.recalcStats();
        assertEquals(attack + attack * GameConstants.skillValues[72 + 8] / 100, GameScreen.attack);
        ((Enemy) World.player).buffTime = -1;
        GameScreen.recalcStats();
        assertEquals(attack, GameScreen.attack);
        // With base agility 0, agility is piece 5's value plus 18 from skill 7 at level 6. The
        // skill 9 buff adds 20% to defence: a defence of 100 becomes 120.
        GameScreen.baseAgility = 0;
        GameConstants.skillLevels[7] = 6;
        GameConstants.skillLevels[9] = 6;
        ((Enemy) World.player).buffSkill = 9;
        ((Enemy) World.player).buffTime = 0;
        GameScreen.recalcStats();
        assertEquals("神行太保 at level 6 adds 18", Config.equipData[5 * 9 + 3] + 18, GameScreen.agility);
        int defense = 8 + Config.equipData[5 * 9 + 2];
        assertEquals("真 金刚不破 at level 6 adds 20%", defense + defense * 20 / 100, GameScreen.defense);
        ((Enemy) World.player).buffTime = -1;
    }
}
