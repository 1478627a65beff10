import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements CommandListener, PlayerListener {
    public static byte stateCode = -1;
    public static byte phase = 0;
    public static Image[] sprites2 = new Image[35];
    public static int counter2 = 0;
    public static int frames = 0;
    public static int tickCount = 0;
    public static short level = 1;
    public static int elapsedTime = 0;
    public static short cursorPos = 0;
    public static short healthMax = 1;
    public static int gold = 0;
    public static short skillPoints = 0;
    public static short baseStrength = 10;
    public static short baseDefense = 8;
    public static short baseAgility = 3;
    public static short attackPower = 0;
    public static short upgradeTier = 1;
    public static short combo = 0;
    public static Inventory bag = new Inventory(30, GameConstants.secondByte);
    public static int[][] itemRecords = new int[30][4];
    public static int[][] equipRecords = new int[5][4];
    public static int[] quickSlotIds = new int[4];
    public static int[] quickSlotCounts = new int[4];
    public static int[][] skillSlots = new int[2][2];
    public static boolean paused = false;
    public static int counter = 0;
    String inputText;
    TextBox textBox;
    public static boolean bonusEnabled = false;
    public static boolean shieldEnabled = false;
    public static boolean hardMode = false;
    public static boolean alwaysRun = false;
    private static int snowCount = 60;
    private static int windSpeed = 0;
    private static int windTimer = 0;
    public static int[] snowFrames = null;
    private static int[] snowX = null;
    private static int[] snowY = null;
    private static byte[] snowFallSpeed = null;
    private static byte[] snowDrift = null;
    private static Random random = new Random();
    public static ImageCache sprites = new ImageCache();

    // Restores the saved game from the "jx2" record; returns false when there is none or it is unreadable.
    private static boolean loadProgress() {
        byte[] array = null;
        if ((array = BaseScreen.readRecord("jx2")) != null) {
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(array);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                GameScreen.level = dataInputStream.readShort();
                GameScreen.baseStrength = dataInputStream.readShort();
                GameScreen.baseDefense = dataInputStream.readShort();
                GameScreen.baseAgility = dataInputStream.readShort();
                GameScreen.attackPower = dataInputStream.readShort();
                GameScreen.gold = dataInputStream.readInt();
                World.player.state = dataInputStream.readShort();
                GameScreen.cursorPos = dataInputStream.readShort();
                GameScreen.elapsedTime = dataInputStream.readInt();
                GameScreen.combo = dataInputStream.readShort();
                GameScreen.skillPoints = dataInputStream.readShort();
                // The read order below is the save layout: every field must be read in the same
                // order and with the same width it was written, and any change here needs a
                // matching change to the writer.
                for (int i = 0; i < GameConstants.byteBuffer.length; ++i) {
                    GameConstants.byteBuffer[i] = dataInputStream.readByte();
                }
                BaseScreen.savedCounter = dataInputStream.readInt();
                // World ids are stored as single bytes, so each one read back lies between -128
                // and 127.
                World.mapId = dataInputStream.readByte();
                World.zoneId = dataInputStream.readByte();
                World.gateId = dataInputStream.readByte();
                World.questId = dataInputStream.readByte();
                World.questStep = dataInputStream.readByte();
                World.eventId = dataInputStream.readByte();
                World.eventStep = dataInputStream.readByte();
                World.worldClock = dataInputStream.readShort();
                BaseScreen.playerName = dataInputStream.readUTF();
                // The capacity is set before the bag bytes are loaded so that the load sees the
                // saved capacity.
                GameScreen.bag.setCapacity(GameConstants.secondByte);
                // The bag is stored as a length-prefixed byte block, with an int count followed by
                // that many bytes.
                final byte[] array2 = new byte[dataInputStream.readInt()];
                dataInputStream.read(array2);
                GameScreen.bag.load(array2);
                for (int j = 0; j < GameScreen.itemRecords.length; ++j) {
                    GameScreen.itemRecords[j][0] = dataInputStream.readShort();
                    GameScreen.itemRecords[j][1] = dataInputStream.readByte();
                    GameScreen.itemRecords[j][2] = dataInputStream.readByte();
                    GameScreen.itemRecords[j][3] = dataInputStream.readByte();
                }
                for (int k = 0; k < GameScreen.equipRecords.length; ++k) {
                    GameScreen.equipRecords[k][0] = dataInputStream.readShort();
                    GameScreen.equipRecords[k][1] = dataInputStream.readByte();
                    GameScreen.equipRecords[k][2] = dataInputStream.readByte();
                    GameScreen.equipRecords[k][3] = dataInputStream.readByte();
                }
                for (int l = 0; l < GameScreen.quickSlotIds.length; ++l) {
                    GameScreen.quickSlotIds[l] = dataInputStream.readByte();
                    GameScreen.quickSlotCounts[l] = dataInputStream.readShort();
                }
                // Only column 0 of each skill slot is stored; column 1 keeps whatever value it
                // held before the load.
                for (int slot = 0; slot < GameScreen.skillSlots.length; ++slot) {
                    GameScreen.skillSlots[slot][0] = dataInputStream.readByte();
                }
                // Each flag is stored as one byte, and only the value 1 reads back as true.
                for (int flag = 0; flag < GameConstants.boolArray.length; ++flag) {
                    GameConstants.boolArray[flag] = (dataInputStream.readByte() == 1);
                }
                // These run only after every field has been read, so they derive from the loaded
                // values.
                refreshItemSlots();
                updateExpThreshold();
                recalcStats();
                System.out.println("RMS load OK");
                return true;
            } catch (Exception obj) {
                obj.printStackTrace();
                return false;
            } finally {
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (Exception obj2) {
                    obj2.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * inputText is null while the box is open and is set when a command arrives, so callers can
     * poll it for an answer.
     */
    private void showTextBox(final String current, final String s, final int n, final int n2) {
        this.inputText = null;
        (this.textBox = new TextBox(current, s, n, n2)).addCommand(new Command(GameConstants.commonButtons[0], 4, 1));
        this.textBox.addCommand(new Command(GameConstants.commonButtons[1], 2, 1));
        this.textBox.setCommandListener((CommandListener)this);
        Display.getDisplay(BaseScreen.midlet).setCurrent((Displayable)this.textBox);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Commands are handled only while the text box, not this screen, is on display.
        if (Display.getDisplay(BaseScreen.midlet).getCurrent() != this) {
            if (command.getLabel().compareTo(GameConstants.commonButtons[0]) == 0) {
                if (this.textBox.getString() == null || this.textBox.getString().length() == 0) {
                    this.inputText = "";
                }
                else {
                    try {
                        // Numeric input is only accepted when it parses as a number
                        if ((this.textBox.getConstraints() & 0x2) != 0x0 || (this.textBox.getConstraints() & 0x3) != 0x0) {
                            final String string;
                            // Text longer than 6 characters is split at index 5 and each part is
                            // parsed on its own, so long digit strings beyond int range still
                            // pass; "12345678901" is checked as "12345" and "678901".
                            if ((string = this.textBox.getString()).length() > 6) {
                                final String substring = string.substring(5);
                                final String substring2 = string.substring(0, 5);
                                Integer.valueOf(substring);
                                Integer.valueOf(substring2);
                            }
                            else {
                                Integer.valueOf(string);
                            }
                            this.inputText = this.textBox.getString();
                        }
                        else {
                            this.inputText = this.textBox.getString();
                        }
                    }
                    catch (Exception ex) {
                        // Text that fails to parse is returned as an empty string, the same as a
                        // cancel.
                        this.inputText = "";
                    }
                }
                Display.getDisplay(BaseScreen.midlet).setCurrent((Displayable)this);
            }
            if (command.getLabel().compareTo(GameConstants.commonButtons[1]) == 0) {
                this.inputText = "";
                Display.getDisplay(BaseScreen.midlet).setCurrent((Displayable)this);
            }
        }
    }

    // Applies a purchased upgrade; every purchase also grants items of id 52, dropped on the ground when the bag is full.
    public static String applyUpgrade(final int n) {
        // n indexes resultMessages, so it must be a valid index even for codes that no branch
        // handles.
        final String s = SmsPurchase.resultMessages[n];
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        if (n == 0) {
            GameScreen.combo += 5;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 1) {
            GameConstants.initialByte = 30;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 2) {
            // The capacity grows before the four items are added, so they can fill the enlarged
            // bag.
            GameConstants.secondByte = 30;
            GameScreen.bag.setCapacity(GameConstants.secondByte);
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 3) {
            GameScreen.gold += 30000;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 4) {
            // Stats go back to the same starting values as the field initialisers, and every level
            // after the first refunds 3 points; at level 5 that is 12.
            GameScreen.skillPoints = (short)((GameScreen.level - 1) * 3);
            GameScreen.baseStrength = 10;
            GameScreen.baseDefense = 8;
            GameScreen.baseAgility = 3;
            GameScreen.attackPower = 0;
            recalcStats();
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 5) {
            // From 1 or 2 the tier jumps to 3, then it rises by 3 per purchase up to 9 and stays
            // there; a start of 1 gives 3, 6, 9.
            if (GameScreen.upgradeTier < 3) {
                GameScreen.upgradeTier = 3;
            }
            else if (GameScreen.upgradeTier < 9) {
                GameScreen.upgradeTier += 3;
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 6) {
            World.player.setHp(World.player.maxHp);
            cursorPos = healthMax;
            World.player.setAction(0, true);
            World.spawn(-1, -1, 5, 0, 0, -32752, 0, World.player.posX, World.player.posY);
            GameScreen.paused = true;
            // Index 0 is skipped, and each active attacking object within 20 of the player takes
            // 100 damage.
            for (int i = 1; i < World.objectCount; ++i) {
                if (World.objects[i].active) {
                    final Enemy enemy;
                    if ((enemy = (Enemy)World.objects[i]).isAttacking() && World.player.isNear(World.objects[i], 20)) {
                        hitEnemy(enemy, 100);
                    }
                }
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            Controller.playSound(Controller.restoreSound);
        }
        else if (n == 7) {
            GameScreen.bonusEnabled = true;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 8) {
            GameScreen.shieldEnabled = true;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 26) {
            GameScreen.hardMode = true;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 9 || n == 10 || n == 11 || n == 12 || n == 13) {
            final short n2;
            final boolean e;
            // Codes 9 to 13 map to shortIdsA[0..4]; if the action cannot be queued, it drops as a
            // type -7 object instead of an item.
            if (!(e = enqueueAction(n2 = (short)GameConstants.shortIdsA[n - 9]))) {
                World.spawn(-1, -1, -7, (int)n2, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 14 || n == 15 || n == 16 || n == 17 || n == 18 || n == 19 || n == 20 || n == 21 || n == 22 || n == 23 || n == 24) {
            // Codes 14 to 24 map to byteIdsB[0..10], and this item is granted on top of the four
            // id-52 items.
            final byte b7 = GameConstants.byteIdsB[n - 14];
            b = bag.addItem(b7);
            if (!b) {
                World.spawn(-1, -1, -6, (int)b7, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 25) {
            // Code 25 grants no id-52 items.
            GameScreen.alwaysRun = true;
        }
        // Every call saves, including codes that no branch handles.
        saveGame();
        saveOptions();
        return s;
    }

    public static void onLevelEnd(final int n) {
        if (n == 8 || n == 26) {
            setState((byte)2);
        }
    }

    public static boolean allDone() {
        byte b = 0;
        for (int i = 1; i < World.objectCount; ++i) {
            final Enemy enemy;
            if ((enemy = (Enemy)World.objects[i]).isAttacking()) {
                ++b;
            }
        }
        return b == 0;
    }

    public static boolean hasState(final Enemy enemy, final int n) {
        // Addition binds tighter than the shift, so this compares with n * 20; n = 3 matches state
        // 60.
        return enemy.state == (0 + n * 10 << 1);
    }

    // Decodes a UTF-8 resource by hand, skipping the byte order mark.
    public static String readUtf8Resource(final String resourceName) {
        final DataInputStream dataInputStream = new DataInputStream(((Object) BaseScreen.midlet).getClass().getResourceAsStream(resourceName));
        final StringBuffer sb = new StringBuffer();
        String utf8String = null;
        try {
            int n;
            while ((n = dataInputStream.read()) != -1) {
                final byte b;
                int n2;
                int n3;
                // A lead byte 1110xxxx starts a three-byte sequence; E4 B8 AD gives ((4 << 6) + 56
                // << 6) + 45 = 20013.
                if ((0xF0 & (b = (byte)n)) == 224) {
                    n2 = ((b & 0xF) << 6) + (dataInputStream.readByte() & 0x3F);
                    // 65279 is U+FEFF, the byte order mark.
                    if ((n3 = (n2 << 6) + (dataInputStream.readByte() & 0x3F)) != 65279) {
                        sb.append((char)n3);
                    }
                }
                else if ((b & 0xE0) == 192) {
                    if ((n3 = ((b & 0x1F) << 6) + (dataInputStream.readByte() & 0x3F)) != 65279) {
                        sb.append((char)n3);
                    }
                }
                else if ((b & 0x80) == 0x0) {
                    sb.append((char)(b & 0xFF));
                }
            }
            utf8String = new String(sb);
            System.out.println(utf8String);
        }
        catch (Exception ex) {
        }
        return utf8String;
    }

    public static void drawProgressBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // The clip is reset so that a clip left by an earlier draw cannot cut the bar.
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(13225215);
        graphics.drawRect(n - 2, n2 - 1, n3 + 3, 7);
        graphics.setColor(0);
        graphics.drawRect(n - 1, n2, n3 + 1, 5);
        int n8 = 0;
        if (n6 == 0) {
            n8 = 16776960;
        }
        else if (n6 == 1) {
            n8 = 48370;
        }
        else if (n6 == 2) {
            n8 = 22565;
        }
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(n8);
        // The value is multiplied before the division to keep precision; 30 of 120 on a width of
        // 60 fills 15 pixels. n5 must not be 0, and n6 outside 0 to 2 fills black.
        graphics.fillRect(n, n2 + 1, n4 * n3 / n5, 4);
    }

    private static void initSnow(final int count) {
        GameScreen.snowCount = count;
        GameScreen.windSpeed = 0;
        GameScreen.windTimer = 0;
        GameScreen.snowFrames = new int[GameScreen.snowCount];
        GameScreen.snowX = new int[GameScreen.snowCount];
        GameScreen.snowY = new int[GameScreen.snowCount];
        GameScreen.snowFallSpeed = new byte[GameScreen.snowCount];
        GameScreen.snowDrift = new byte[GameScreen.snowCount];
        for (int i = 0; i < GameScreen.snowCount; ++i) {
            // Start positions use fixed ranges rather than Config, and frames 0 to 9 match the
            // wrap at 10 in drawSnow.
            GameScreen.snowX[i] = Controller.randomRange(0, 239);
            GameScreen.snowY[i] = Controller.randomRange(0, 319);
            GameScreen.snowFallSpeed[i] = (byte)Controller.randomRange(3, 8);
            // Drift can start as high as 10, but drawSnow pulls anything above 5 down to 4 on the
            // first frame.
            GameScreen.snowDrift[i] = (byte)Controller.randomRange(3, 10);
            GameScreen.snowFrames[i] = Controller.randomRange(0, 9);
        }
    }

    // Moves and draws the snowflakes; the wind changes at random intervals.
    private static void drawSnow(final Graphics graphics) {
        graphics.setClip(0, 0, Config.areaWidth, Config.areaHeight);
        if (GameScreen.windTimer > 1) {
            --GameScreen.windTimer;
        }
        else {
            // nextInt() can be negative, so % 100 yields -99 to 99; the timer becomes 121 to 279
            // frames and the wind becomes -9 to 9.
            GameScreen.windTimer = 200 + GameScreen.random.nextInt() % 100 * 80 / 100;
            GameScreen.windSpeed = GameScreen.random.nextInt() % 100 * 10 / 100;
        }
        int n = 0;
        for (int i = 0; i < GameScreen.snowCount; ++i) {
            // One random number supplies the drift digits for nine flakes
            if (i % 9 == 0) {
                // An int holds up to ten decimal digits, so nine digits per draw are always
                // available.
                n = GameScreen.random.nextInt();
            }
            GameScreen.snowY[i] += GameScreen.snowFallSpeed[i];
            if (GameScreen.snowY[i] > Config.areaHeight) {
                // Flakes that fall below the area restart at its top, keeping their x position.
                GameScreen.snowY[i] = Config.areaTop;
            }
            GameScreen.snowX[i] += GameScreen.snowDrift[i] + GameScreen.windSpeed;
            if (GameScreen.snowX[i] > Config.areaWidth) {
                GameScreen.snowX[i] = 0;
            }
            // Negative wind can carry a flake left of the area, so it wraps around by one area
            // width.
            if (GameScreen.snowX[i] < Config.areaLeft) {
                GameScreen.snowX[i] += Config.areaWidth;
            }
            // A negative n gives a negative digit, and that counts as below 2, so such draws only
            // ever lower the drift.
            final int n3 = n % 10;
            n /= 10;
            if (n3 > 8) {
                GameScreen.snowDrift[i]++;
            }
            if (n3 < 2) {
                GameScreen.snowDrift[i]--;
            }
            if (GameScreen.snowDrift[i] < 0) {
                GameScreen.snowDrift[i] = 0;
            }
            // Drift above 5 is set to 4, not 5.
            if (GameScreen.snowDrift[i] > 5) {
                GameScreen.snowDrift[i] = 4;
            }
            GameScreen.sprites.drawFrame(graphics, GameScreen.snowFrames[i], GameScreen.snowX[i], GameScreen.snowY[i], false, false);
            GameScreen.snowFrames[i]++;
            if (GameScreen.snowFrames[i] >= 10) {
                GameScreen.snowFrames[i] = 0;
            }
        }
    }
}
