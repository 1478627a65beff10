/*
 * Checks that the static data tables have the row sizes and orderings that game code indexes by.
 * Equipment rows hold nine values each, in ranks of three per slot. Item rows hold three values
 * and two texts each. Each skill text must show, on its per-level lines, the values and the cost
 * held in the skill tables. Every monster placed on four of the map files must have a row of ten
 * values. Each test reads the tables directly and builds no game state.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The relations between the data tables that the code relies on. */
public class DataTest {

    @Test
    public void equipmentSlotsRunInRangesOfThreeRanks() {
        // Slot s covers ids firstOfSlot[s] up to firstOfSlot[s + 1] - 1, so slot 1 is 27..47; the
        // closing 108 means equipSlot must return 0..4 or the lookup fails.
        int[] firstOfSlot = {0, 27, 48, 72, 90, 108};
        assertEquals(108 * 9, Config.equipData.length);
        assertEquals(108, Config.equipNames.length);
        for (int id = 0; id < 108; id++) {
            int slot = Config.equipSlot(id);
            assertTrue(id >= firstOfSlot[slot] && id < firstOfSlot[slot + 1]);
            // An id with id % 3 > 0 is not the first of its group of three, so stats 1..7 must not
            // drop from the rank before it; for id 29 the row at offset 261 is compared with the
            // row at 252.
            if (id % 3 > 0) {
                for (int stat = 1; stat < 8; stat++) {
                    assertTrue("rank " + id, Config.equipData[id * 9 + stat] >= Config.equipData[(id - 1) * 9 + stat]);
                }
            }
            assertTrue(Config.equipData[id * 9 + 8] <= 3);
        }
        for (int i = 0; i < GameConstants.marketEquipIds.length; i++) {
            // Each market piece is the third rank of its group (id % 3 == 2), and market entry i
            // sells a piece of slot i.
            assertEquals(2, GameConstants.marketEquipIds[i] % 3);
            assertEquals(i, Config.equipSlot(GameConstants.marketEquipIds[i]));
        }
    }

    @Test
    public void itemsArePotionsGemsOfElevenKindsAndTheCoupon() {
        assertEquals(53 * 3, Config.itemData.length);
        assertEquals(53 * 2, Config.itemTexts.length);
        // Ids 0..3 have type 0 and ids 4..7 have type 1, and each has a positive value at offset
        // 1.
        for (int id = 0; id < 8; id++) {
            assertEquals(id / 4, Config.itemType(id));
            assertTrue(Config.itemData[id * 3 + 1] > 0);
        }
        // Ids 8..51 form eleven kinds of four levels each: id 20 gives type 2 + 12 / 4 = 5. Within
        // a kind, the value at offset 1 must rise strictly.
        for (int id = 8; id < 52; id++) {
            assertEquals(2 + (id - 8) / 4, Config.itemType(id));
            if ((id - 8) % 4 > 0) {
                assertTrue(Config.itemData[id * 3 + 1] > Config.itemData[(id - 1) * 3 + 1]);
            }
        }
        for (int i = 0; i < GameConstants.marketGemIds.length; i++) {
            assertEquals("the top level of each kind", 3, (GameConstants.marketGemIds[i] - 8) % 4);
        }
        assertEquals(13, Config.itemType(52));
    }

    @Test
    public void eachSkillGivesAndCostsWhatItsTextSays() {
        // The descriptions interleave a name at 2k with a text at 2k + 1, and the text is split on
        // '|'.
        for (int k = 0; k < 22; k++) {
            String text = GameConstants.skillDescriptions[2 * k + 1];
            String[] parts = text.split("\\|");
            for (int level = 1; level <= 9; level++) {
                // The last nine parts are the level lines: level 1 reads parts[length - 9] and
                // level 9 reads the last part.
                String line = parts[parts.length - 10 + level];
                assertTrue(line, line.startsWith(level + "级"));
                // The value must appear as a whole number with no digit next to it, so 15 matches
                // "…15%" but not "150".
                assertTrue(GameConstants.skillDescriptions[2 * k] + " " + line,
                        line.matches("(.*\\D)?" + GameConstants.skillValues[9 * k + level - 1] + "(\\D.*)?"));
            }
            // The cost may be written in either of two phrasings, and whichever group matched is
            // compared with skillStats[k * 4 + 2].
            Matcher cost = Pattern.compile("消耗精气(\\d+)点|消耗(\\d+)点精气").matcher(text);
            if (cost.find()) {
                String points = cost.group(1) != null ? cost.group(1) : cost.group(2);
                assertEquals(GameConstants.skillDescriptions[2 * k], Integer.parseInt(points), GameConstants.skillStats[k * 4 + 2]);
            }
        }
    }

    @Test
    public void everyMonsterOnTheMapsHasARow() throws Exception {
        int[] maps = {0, 22, 23, 28};
        for (int m = 0; m < maps.length; m++) {
            byte[] data = ImageLoader.loadBytes("map" + maps[m] + ".txt", false);
            assertNotNull(data);
            String[] lines = new String(data, "UTF-8").split("\n");
            // The second field of the first line is the map height. Lines after that many rows
            // describe actors.
            int height = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = height + 1; i < lines.length; i++) {
                String[] actor = lines[i].trim().split(" ");
                // A non-negative field 4 marks a monster, and field 7 picks its ten-value row.
                // Value 8 of that row must be an item id below 53, and value 9 an equipment id
                // below 36.
                if (Integer.parseInt(actor[4]) >= 0) {
                    int level = Integer.parseInt(actor[7]);
                    assertTrue(level * 10 + 9 < Config.monsterStats.length);
                    assertTrue("its item", Config.monsterStats[level * 10 + 8] < 53);
                    assertTrue("its equipment", Config.monsterStats[level * 10 + 9] < 36);
                }
            }
        }
    }
}
