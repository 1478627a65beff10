/*
 * Drives SmsPurchase from play on map 23. One test shows that each send failing leaves
 * purchaseState at 4, even on a retry, and that cancelling grants nothing. The other sets
 * sentCount to the number of sends priceTable[6] takes, so purchase 6 completes and its revival
 * can be checked.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Premium SMS: the phone cannot send, so nothing is granted; a paid answer is stood in here only. */
public class PurchaseTest {

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
    }

    @Before
    public void field() {
        // No purchase and no sends counted, then map 23 is opened at tile (2, 10) facing direction
        // 2.
        SmsPurchase.purchaseState = -1;
        SmsPurchase.sentCount = 0;
        GameDriver.enterMap(23, 2, 10, 2);
    }

    @Test
    public void aFailedSendGrantsNothingAndCancelReturnsToPlay() {
        int gold = GameScreen.gold;
        // A digit key in play changes no gold.
        GameDriver.press('0');
        assertEquals("the digit 0 grants no gold", gold, GameScreen.gold);
        SmsPurchase.startPurchase(3);
        GameDriver.step(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.step(3);
        assertEquals(4, SmsPurchase.purchaseState);
        GameDriver.paint();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.step(3);
        assertEquals("a retry fails too", 4, SmsPurchase.purchaseState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(-1, SmsPurchase.purchaseState);
        assertEquals(gold, GameScreen.gold);
        assertEquals(8, GameScreen.stateCode);
    }

    @Test
    public void aPaidRevivalRestoresTheHeroAndStrikesTheMonstersAround() {
        Enemy monster = GameDriver.find(21);
        monster.posX = World.player.posX + 10;
        monster.posY = World.player.posY;
        World.player.setHp(0);
        World.player.changeState(24, true);
        // priceTable[6] / unitPrice is how many sends the price takes. With that many already
        // counted, startPurchase(6) reaches state 3 with no key pressed.
        SmsPurchase.sentCount = (byte) (SmsPurchase.priceTable[6] / SmsPurchase.unitPrice);
        SmsPurchase.startPurchase(6);
        assertEquals(3, SmsPurchase.purchaseState);
        assertEquals(World.player.maxHp, World.player.hp);
        assertEquals(0, World.player.gid);
        assertTrue(monster.hp <= 0);
        assertEquals(4, GameScreen.bag.countAt(GameScreen.bag.indexOf(52)));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-1, SmsPurchase.purchaseState);
    }
}
