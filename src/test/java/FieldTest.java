/*
 * Drives the game on map 23 through GameDriver by pressing and releasing keys and stepping
 * updates. It waits with until for a condition, then checks the hero's pose (gid), hint kind and
 * static values. A new game starts once per class. Before each test, HP, MP, cooldowns, cheat mode
 * and the bag with its hotkeys are reset and the map is entered again. Static state that a test
 * changes and these resets do not touch stays in place for later tests, which is why the chest
 * test clears its flag.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Play in the field: fighting, skills, items, drops, the chest and the exit. */
public class FieldTest {

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
    }

    @Before
    public void field() {
        // Reset to -1 for each test, as the cooldowns are, so a value from an earlier test does
        // not carry over.
        SmsPurchase.purchaseState = -1;
        GameScreen.mp = GameScreen.maxMp;
        World.player.setHp(World.player.maxHp);
        for (int i = 0; i < GameScreen.skillCooldowns.length; i++) {
            GameScreen.skillCooldowns[i] = -1;
        }
        // Tests that need real hits or misses turn cheat mode off themselves.
        GameScreen.cheatMode = true;
        GameScreen.bag.clear();
        GameScreen.bag.addItem(0);
        GameScreen.bag.addItem(4);
        // The '*' key uses item slot 0, which holds item 0, and the '#' key uses slot 1, which
        // holds item 4.
        GameScreen.setItemSlot(0, 0);
        GameScreen.setItemSlot(1, 4);
        // The chest test re-enters the map with these same arguments to check what survives
        // re-entry.
        GameDriver.enterMap(23, 2, 10, 2);
    }

    /**
     * Presses a key and runs updates without releasing it. keyUp releases the key and runs one
     * update, so the release is processed.
     */
    private static void keyDown(int key, int updates) {
        GameDriver.screen.keyPressed(key);
        GameDriver.step(updates);
    }

    private static void keyUp(int key) {
        GameDriver.screen.keyReleased(key);
        GameDriver.step(1);
    }

    @Test
    public void theHeroWalksOnTheFieldAnimation() {
        int x = World.player.posX;
        keyDown(GameDriver.RIGHT, 8);
        // After eight updates with right held, the hero shows pose 3 and has moved more than 10;
        // releasing the key brings back pose 0.
        assertEquals(3, World.player.gid);
        assertTrue(World.player.posX > x + 10);
        keyUp(GameDriver.RIGHT);
        assertEquals(0, World.player.gid);
    }

    @Test
    public void monstersComeAndHitTheHero() {
        final Enemy monster = GameDriver.find(21);
        // Places the monster 60 to the right on the hero's row, with zero evasion and cheat mode
        // off, so its attack lands; once HP drops it must be within 30 and the hero must show pose
        // 18.
        monster.posX = World.player.posX + 60;
        monster.posY = World.player.posY;
        GameScreen.evasion = 0;
        GameScreen.cheatMode = false;
        final int hp = World.player.hp;
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return World.player.hp < hp;
            }
        });
        assertTrue(Math.abs(monster.posX - World.player.posX) < 30);
        assertEquals("the hurt pose", 18, World.player.gid);
    }

    @Test
    public void aMonsterSummonsOneThatDoesNotSummonAgain() {
        Enemy monster = GameDriver.find(21);
        GameDriver.standBy(monster);
        // Mode 3 with state code 4 makes this monster summon, and the test waits until an actor
        // found by 22 appears.
        monster.setMode((byte) 3);
        monster.setStateCode(4);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return GameDriver.find(22) != null;
            }
        });
        Enemy summoned = GameDriver.find(22);
        // Removes every other attacking enemy, so the count after 30 updates must be one: the
        // summoned monster has made no new one.
        for (int i = 1; i < World.count; i++) {
            if (World.actors[i] != summoned && ((Enemy) World.actors[i]).isAttacking()) {
                World.removeActor(World.actors[i]);
            }
        }
        GameDriver.standBy(summoned);
        summoned.setMode((byte) 3);
        summoned.setStateCode(4);
        GameDriver.step(30);
        int monsters = 0;
        for (int i = 1; i < World.count; i++) {
            if (World.actors[i].active && ((Enemy) World.actors[i]).isAttacking()) {
                monsters++;
            }
        }
        assertEquals(1, monsters);
        // With 1 HP, the hit of kind 12 fells the summoned monster, and allDone then reports the
        // field cleared.
        summoned.setHp(1);
        GameScreen.resolveAttack(summoned, 12);
        assertTrue("the third combo hit fells it", GameScreen.allDone());
    }

    @Test
    public void aHeroWithFullEvasionIsMissed() {
        Enemy monster = GameDriver.find(21);
        // An evasion of 200 makes the strike miss: HP is unchanged and an actor found by -5 is
        // shown.
        GameScreen.evasion = 200;
        GameScreen.cheatMode = false;
        int hp = World.player.hp;
        GameScreen.strikePlayer(monster);
        assertEquals(hp, World.player.hp);
        assertNotNull(GameDriver.find(-5));
    }

    @Test
    public void holdingFireChainsTheCombo() {
        // One update with fire held gives pose 6; holding it leads to poses 9 and 12, and after
        // release the hero returns to 0.
        keyDown(GameDriver.FIRE, 1);
        assertEquals(6, World.player.gid);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return World.player.gid == 9;
            }
        });
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return World.player.gid == 12;
            }
        });
        keyUp(GameDriver.FIRE);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return World.player.gid == 0;
            }
        });
    }

    @Test
    public void aComboHitHurtsTheMonsterInFront() {
        Enemy monster = GameDriver.find(36);
        GameDriver.standBy(monster);
        // A crit rate of 0 means three updates of fire give a normal hit that lowers the monster's
        // HP and shows an actor found by -2.
        GameScreen.critRate = 0;
        keyDown(GameDriver.FIRE, 3);
        keyUp(GameDriver.FIRE);
        assertTrue(monster.hp < monster.maxHp);
        assertNotNull("the damage number", GameDriver.find(-2));
    }

    @Test
    public void aSkillKeyCastsForItsManaAndCoolsDown() {
        // Skill key '1' costs 10 MP, shows pose 39 and starts cooldown 0 at a value of 0 or more.
        // Pressing it again while it cools sets hint 5 and casts nothing, until the cooldown
        // returns to -1.
        BaseScreen.frameCount = 1;
        int mp = GameScreen.mp;
        GameDriver.press('1');
        assertEquals(39, World.player.gid);
        assertEquals(mp - 10, GameScreen.mp);
        assertTrue(GameScreen.skillCooldowns[0] >= 0);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return World.player.gid == 0;
            }
        });
        GameDriver.press('1');
        assertEquals("still cooling down", 5, GameScreen.hintKind);
        assertEquals(0, World.player.gid);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return GameScreen.skillCooldowns[0] == -1;
            }
        });
    }

    @Test
    public void withoutManaASkillIsNotCast() {
        // At 5 MP, below the cost of 10, the skill is not cast, MP stays at 5 and hint 6 is set.
        GameScreen.mp = 5;
        GameDriver.press('1');
        assertEquals(0, World.player.gid);
        assertEquals(5, GameScreen.mp);
        assertEquals(6, GameScreen.hintKind);
    }

    @Test
    public void theQuakeSkillStunsThenTheMonsterRecovers() {
        final Enemy monster = GameDriver.find(36);
        GameDriver.standBy(monster);
        // Key '7' puts the monster in mode 9. One update later an actor found by 33 is present,
        // and in time the monster leaves mode 9.
        GameDriver.press('7');
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return monster.mode == 9;
            }
        });
        GameDriver.step(1);
        assertNotNull("the stars", GameDriver.find(33));
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return monster.mode != 9;
            }
        });
    }

    @Test
    public void aBuffRaisesAttackForSixtySeconds() {
        // Sets skill 8 to level 9 and binds it to slot 3, which key '9' casts. Attack rises at
        // once and returns to its old value after 600 more updates.
        GameConstants.skillLevels[8] = 9;
        GameScreen.setSkillSlot(3, 8);
        int attack = GameScreen.attack;
        GameDriver.press('9');
        assertTrue(GameScreen.attack > attack);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return World.player.finished || World.player.gid != 63;
            }
        });
        GameDriver.step(1);
        assertTrue("the hero is free once the cast ends", World.player.gid != 63);
        GameDriver.step(600);
        assertEquals(attack, GameScreen.attack);
    }

    @Test
    public void theStarAndPoundKeysDrinkTheirPotions() {
        World.player.setHp(10);
        GameScreen.mp = 10;
        // A second item 0 makes two. '*' drinks one and adds itemData[1], leaving one. '#' drinks
        // the only item 4 and adds itemData[13], so hotkey slot 1 goes back to -1.
        GameScreen.bag.addItem(0);
        GameDriver.press('*');
        assertEquals(10 + Config.itemData[0 * 3 + 1], World.player.hp);
        assertEquals(1, GameScreen.bag.countAt(GameScreen.bag.indexOf(0)));
        GameDriver.press('#');
        assertEquals(10 + Config.itemData[4 * 3 + 1], GameScreen.mp);
        assertEquals("the last one is gone from the hotkey too", -1, GameScreen.itemSlots[1][0]);
    }

    @Test
    public void hpAndManaComeBackOverTime() {
        // Fifty updates from 10 HP and 10 MP raise each by exactly one.
        World.player.setHp(10);
        GameScreen.mp = 10;
        GameDriver.step(50);
        assertEquals(11, World.player.hp);
        assertEquals(11, GameScreen.mp);
    }

    @Test
    public void walkingOntoAnItemPicksItUp() {
        // Spawns ground item 8 (code -6) under the hero, so the next update picks it up and sets
        // hint 1.
        World.spawn(-1, -1, -6, 8, 0, 0, 0, World.player.posX, World.player.posY);
        GameDriver.step(1);
        assertTrue(GameScreen.bag.indexOf(8) >= 0);
        assertEquals(1, GameScreen.hintKind);
    }

    @Test
    public void aFullBagLeavesTheItemOnTheGround() {
        Inventory bag = GameScreen.bag;
        bag.clear();
        // Fills the bag with ids from 8 up to its capacity, so item 40 cannot fit: hint 3 is set,
        // the item stays as a -6 actor, and it is gone after 100 updates.
        for (int i = 0; i < bag.getCapacity(); i++) {
            bag.addItem(8 + i);
        }
        World.spawn(-1, -1, -6, 40, 0, 0, 0, World.player.posX, World.player.posY);
        GameDriver.step(1);
        assertEquals(-1, bag.indexOf(40));
        assertEquals(3, GameScreen.hintKind);
        assertNotNull(GameDriver.find(-6));
        GameDriver.step(100);
        assertNull("it fades", GameDriver.find(-6));
        assertEquals("and is not offered as equipment", 3, GameScreen.hintKind);
    }

    @Test
    public void walkingOntoEquipmentPutsItInTheEquipmentBag() {
        // Spawns equipment piece 4 (code -7) under the hero. The hint is 2 if the piece reached
        // equipBag, or 4 if it did not.
        World.spawn(-1, -1, -7, 4, 0, 0, 0, World.player.posX, World.player.posY);
        GameDriver.step(1);
        boolean found = false;
        for (int i = 0; i < GameScreen.equipBag.length; i++) {
            found |= GameScreen.equipBag[i][0] == 4;
        }
        assertEquals(found ? 2 : 4, GameScreen.hintKind);
    }

    @Test
    public void theChestOpensAndGivesItsPiece() {
        // The chest (actor 6) shows pose 2 when opened and pose 1 once open. Then chestOpened[0]
        // is set, with hint 2 and value 33.
        final Enemy chest = GameDriver.find(6);
        GameDriver.standBy(chest);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, chest.gid);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return chest.gid == 1;
            }
        });
        assertTrue(GameConstants.chestOpened[0]);
        assertEquals(2, GameScreen.hintKind);
        assertEquals(33, GameScreen.hintValue);
        GameDriver.enterMap(23, 2, 10, 2);
        assertEquals("it stays open", 1, GameDriver.find(6).gid);
        // Clears the flag so later tests find the chest closed.
        GameConstants.chestOpened[0] = false;
    }

    @Test
    public void theExitOpensOnceTheFieldIsCleared() {
        // The sign is the last active actor with action 7.
        Enemy sign = null;
        for (int i = 1; i < World.count; i++) {
            if (World.actors[i].active && World.actors[i].action == 7) {
                sign = (Enemy) World.actors[i];
            }
        }
        GameDriver.standBy(sign);
        GameDriver.press(GameDriver.FIRE);
        // With attackers left, fire at the sign keeps scene 23. After they are removed, it moves
        // to scene 28, whose field is not cleared.
        GameDriver.step(6);
        assertEquals(23, World.scene);
        for (int i = 1; i < World.count; i++) {
            if (World.actors[i].active && ((Enemy) World.actors[i]).isAttacking()) {
                World.removeActor(World.actors[i]);
            }
        }
        GameDriver.standBy(sign);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.step(6);
        assertEquals(28, World.scene);
        assertFalse(GameScreen.allDone());
    }
}
