import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// GameScreen: screen painting, stage loading, stat recalculation,
// experience and level-up handling, and item-slot drawing.
public final class GameScreen
        extends BaseScreen implements CommandListener, PlayerListener {

    public static byte state = -1;
    public static byte subState = 0;

    /**
     * UI / sprites
     */
    public static Image[] sprites2 = new Image[35];
    public static Image[] menuImages = new Image[9];

    /**
     * Game state fields
     */
    public static int counter2 = 0;
    public static int tipFrame = 0;
    public static int page = 0;
    public static int hitCount = 0;
    public static int creditsScroll = 0;
    public static boolean active = false;

    // Title-screen sprite animation: frame counter and random position
    public static short phase = 0;
    public static short tickCount = 0;
    public static short currentFrameType = 0;

    public static final int[] iaDirTable = {1, 2, 1, 2, 4, 4, 8, 8};

    // Player stats
    public static short playerLevel = 1;
    public static int elapsedTime = 0;
    public static int expToNextLevel = 1;
    public static short cursorPos = 0;
    public static short playerMaxHp = 1;
    public static int score = 0;
    public static short skillPoints = 0;

    // Base attributes
    public static short attack = 10;
    public static short defense = 8;
    public static short agility = 3;
    public static short power = 0;

    // Player attributes (base + gear bonuses)
    public static short playerAttack = 0;
    public static short playerDefense = 0;
    public static short playerAgility = 0;
    public static short hitRate = 0;
    public static short playerCritRate = 20;
    public static short playerCritDamage = 100;
    public static short playerDodgeRate = 0;
    public static short playerHitRate = 0;
    public static short playerBlockRate = 0;
    public static short combo = 0;

    // Player inventory
    public static ItemBag itemBag = new ItemBag(30, GameData.itemTable);

    /**
     * Gear bonus: 5 slots x 4 fields [gearId, bonus1, bonus2, bonus3]
     */
    public static int[][] bonusRecords = new int[5][4];

    public static Menu cMenu = null;
    public static boolean paused = false;
    public static int topicIndex = 0;
    public static int topicPage = 1;

    private void paintFrame(Graphics graphics) {
        drawLoadingScreen(graphics);
    }

  /**
   * Page 5 is the title screen with cMenu drawn over it. Pages 4, 5, 7 and 8 need cMenu to be
   * non-null. Unknown pages return before the soft keys are drawn.
   */
  private static void paintScreen( Graphics screenGraphics) {
        if (page == 0 || page == 5) {

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            // Title screen (page 0), with the menu drawn on top on page 5

            if (menuImages[0] != null) {
                // Subtraction binds tighter than the shift, so this is (width - imageWidth) / 2,
                // which centres the image.
                screenGraphics.drawImage(menuImages[0], Game.screenWidth - menuImages[0].getWidth() >> 1, 0, Graphics.LEFT | Graphics.TOP);
            }

            drawSnow(screenGraphics);
            // Scrolling strip at the bottom
            if (menuImages[3] != null) {
                int stripW = 36, stripH = 44;
                // Enough 36-pixel tiles to cover the width plus one spare. For example, width 240
                // gives 276 / 36 + 1 = 8.
                int tiles = ((Game.screenWidth + stripW) / stripW + 1);
                // Offset cycles through 0 to 36 at 3 pixels per frame. The bottom row shifts right
                // by it and the top row left, so the two rows move in opposite directions.
                int offX = (BaseScreen.frameCount * 3) % (stripW + 1);
                for (int i = 0; i < tiles; i++)
                    screenGraphics.drawImage(menuImages[3], -stripW + i * stripW + offX, Game.screenHeight - stripH, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < tiles; i++)
                    BaseScreen.drawTransImage(screenGraphics, menuImages[3], 0, 0,
                            stripW, stripH, 1, i * stripW - offX, 0, Graphics.LEFT | Graphics.TOP);
            }

            // Draw player
            if (menuImages[1] != null) {
                screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                screenGraphics.drawImage(menuImages[1],
                        Game.screenWidth - menuImages[1].getWidth() >> 1,
                        Game.screenHeight - menuImages[1].getHeight() - 2,
                        Graphics.LEFT | Graphics.TOP);
            }

            // Two-frame sprite shown at a random spot
            if (menuImages[2] != null) {
                Image ball = menuImages[2];
                // Five-call cycle: phase 0 picks a new spot, phases 2 and 3 draw the first 11x11
                // frame, phase 4 draws the second, and the step after 4 draws nothing. tickCount
                // and currentFrameType serve as the x and y of the sprite.
                if (phase == 0) {
                    tickCount = (short) UiUtils.random(111, 241);
                    currentFrameType = (short) UiUtils.random(166, 206);
                    phase = 1;
                } else {
                    phase++;
                    if (phase > 4) phase = 0;
                    if (phase == 2 || phase == 3) {
                        drawImageClipped(screenGraphics, ball, tickCount, currentFrameType, 0, 0, 11, 11);
                    } else if (phase == 4) {
                        drawImageClipped(screenGraphics, ball, tickCount, currentFrameType, 11, 0, 11, 11);
                    }

                }
            }

            // "Press" prompt
            screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            screenGraphics.setColor(0xFFFFFF);
            int pressX = Game.screenWidth / 2;
            int pressY = Game.screenHeight - 28 - 8;

            // Draw the highlighted entry from the strip
            drawImageClipped(screenGraphics, menuImages[4],
                    pressX - 30, pressY, 0, hitCount * 16, 64, 16);
            screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // frameCount & 3 makes the arrows bob 0 to 3 pixels, moving in opposite directions on
            // each side.
            UiUtils.drawArrow(screenGraphics, pressX - 63 + 10 - (BaseScreen.frameCount & 3), pressY + (UiUtils.fontHeight >> 1) - 3,
                    6, 0, 0xFFFFFF);
            UiUtils.drawArrow(screenGraphics, pressX + 55 + (BaseScreen.frameCount & 3), pressY + (UiUtils.fontHeight >> 1) - 3,
                    2, 0, 0xFFFFFF);

            drawSoftKeys(screenGraphics, 0, -1, GameData.soundEnabled);

            if (page == 5) cMenu.paint(screenGraphics);
            return;
        }
        int skType;
        boolean showShadow;

        if (page == 1) {
            // Instruction screen
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            int dx = 0, dy = 0, dw = Game.screenWidth - 8, dh = Game.screenHeight - 8;
            UiUtils.drawFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            drawLabel(screenGraphics, GameData.menuLabels[3], Game.screenWidth >> 1,
                    dy + 4 + UiUtils.lineGap, Graphics.HCENTER | Graphics.TOP, false);

            // Content starts below the title: one font height plus two line gaps. Page 1 leaves 10
            // more pixels free at the bottom than page 3.
            int contentY = dy + 4 + (UiUtils.fontHeight + (UiUtils.lineGap << 1));
            drawDialog(screenGraphics, dx + 4, contentY, dw, dh - (UiUtils.fontHeight + (UiUtils.lineGap << 1)) - 10);

            skType = -1;
            showShadow = GameData.soundEnabled;

        } else if (page == 2) {
            // Music volume screen
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            int dx = 0, dy = 0, dw = Game.screenWidth - 8, dh = Game.screenHeight - 8;
            UiUtils.drawFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            drawLabel(screenGraphics, GameData.menuLabels[2], Game.screenWidth >> 1,
                    dy + 4 + UiUtils.lineGap, Graphics.HCENTER | Graphics.TOP, false);

            drawVolumeBar(screenGraphics, Game.screenWidth >> 1, Game.screenHeight >> 1);

            skType = -1;
            showShadow = GameData.soundEnabled;

        } else if (page == 3) {
            // Info screen
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            int dx = 0, dy = 0, dw = Game.screenWidth - 8, dh = Game.screenHeight - 8;
            UiUtils.drawFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            drawLabel(screenGraphics, GameData.menuLabels[4], Game.screenWidth >> 1,
                    dy + 4 + UiUtils.lineGap, Graphics.HCENTER | Graphics.TOP, false);

            int contentY = dy + 4 + (UiUtils.fontHeight + (UiUtils.lineGap << 1));
            drawDialog(screenGraphics, dx + 4, contentY, dw, dh - (UiUtils.fontHeight + (UiUtils.lineGap << 1)));

            skType = -1;
            showShadow = GameData.soundEnabled;

        } else if (page == 4) {
            // Menu
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            cMenu.paint(screenGraphics);

            skType = 0;

            showShadow = GameData.soundEnabled;

        } else if (page == 6) {
            // Scrolling story text, first part
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            int midY = Game.screenHeight / 2;
            int topOffset = 0;
            int lineHeight = UiUtils.fontHeight + UiUtils.lineGap;

            if (menuImages[5] != null) {
                screenGraphics.drawImage(menuImages[5], Game.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                topOffset += menuImages[5].getHeight() + 2;
            }

            // Clip below the header image so lines scroll underneath it.
            screenGraphics.setClip(0, topOffset, Game.screenWidth, Game.screenHeight - topOffset);

            // (height - midY) >> 1 is a quarter of the screen height. For example, height 320 with
            // font 16 gives 320 - 16 - 80 = 224.
            int baseY = Game.screenHeight - UiUtils.fontHeight - (Game.screenHeight - midY >> 1);
            int scrollY = creditsScroll;
            int j = 0;
            for (int i = 0; i < UiUtils.lines.length; i++) {
                int colorStart, colorEnd, offset;

                // Lines reaching the top edge fade out
                if (baseY - scrollY < topOffset + lineHeight) {
                    colorStart = 0;
                    colorEnd = 0xFFFFFF;
                    offset = scrollY - (baseY - (topOffset + lineHeight));
                } else {
                    colorStart = 0xFFFFFF;
                    colorEnd = 0;
                    offset = scrollY;
                }
                int p = UiUtils.blendColor(colorStart, colorEnd, offset, lineHeight);
                screenGraphics.setColor(p);
                screenGraphics.drawString(UiUtils.lines[i], Game.screenWidth >> 1,
                        baseY - scrollY, Graphics.HCENTER | Graphics.TOP);
                scrollY -= lineHeight;
            }

            // Ends once the last line has passed the header. For example, 10 lines of height 20
            // with baseY 224 and topOffset 40 end after 200 + 184 - 20 = 364.
            if (creditsScroll > UiUtils.lines.length * lineHeight + (baseY - topOffset) - lineHeight) {
                // Wraps the next passage to the screen width minus 10, then switches to page 11
                // with the scroll reset to 0.
                UiUtils.wrapText("\u534e\u666f\u6751\u662f\u5927\u534e\u6c5f\u5357\u676d\u5dde"
                           + "\u57ce\u90ca\u5916\u6709\u540d\u7684\u65c5\u6e38"
                           + "\u5723\u5730\uff0c\u6751\u5b50\u4e2d\u7684\u7384"
                           + "\u6b66\u6e56\u66f4\u662f\u666f\u81f4\u751a\u7f8e"
                           + "\u3002\u8fd9\u5929\uff0c\u7384\u6b66\u6e56\u6ce2"
                           + "\u5149\u7cbc\u7cbc\uff0c\u65e0\u6570\u624d\u5b50"
                           + "\u4f73\u4eba\u7684\u4f73\u8bdd\u6b63\u5728\u6b64"
                           + "\u5904\u4e0a\u6f14\u3002\u53ea\u662f\uff0c\u5317"
                           + "\u65b9\u6218\u706b\u518d\u6b21\u6765\u4e34\uff0c"
                           + "\u8fd9\u4e9b\u6240\u8c13\u7684\u624d\u5b50\u4f73"
                           + "\u4eba\u2026\u2026\u6b63\u5370\u8bc1\u4e86\u201d"
                           + "\u5317\u8c7a\u72fc\uff0c\u5357\u624d\u5b50\u201c"
                           + "\u7684\u7f8e\u540d\u3002", null, Game.screenWidth - 10);
                page = 11;
                creditsScroll = 0;
            }

            skType = 0;

            showShadow = GameData.soundEnabled;

        } else if (page == 11) {
            // Scrolling story text, second part
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            int midY = Game.screenHeight / 2;
            int topOffset = 0;
            int lineHeight = UiUtils.fontHeight + UiUtils.lineGap;

            if (menuImages[6] != null) {
                screenGraphics.drawImage(menuImages[6], Game.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                topOffset += menuImages[6].getHeight() + 2;
            }

            screenGraphics.setClip(0, topOffset, Game.screenWidth, Game.screenHeight - topOffset);

            int baseY = Game.screenHeight - UiUtils.fontHeight - (Game.screenHeight - midY >> 1);
            int scrollY = creditsScroll;
            int j = 0;
            for (int i = 0; i < UiUtils.lines.length; i++) {
                int colorStart, colorEnd, offset;

                if (baseY - scrollY < topOffset + lineHeight) {
                    colorStart = 0;
                    colorEnd = 0xFFFFFF;
                    offset = scrollY - (baseY - (topOffset + lineHeight));
                } else {
                    colorStart = 0xFFFFFF;
                    colorEnd = 0;
                    offset = scrollY;
                }
                int p = UiUtils.blendColor(colorStart, colorEnd, offset, lineHeight);
                screenGraphics.setColor(p);
                screenGraphics.drawString(UiUtils.lines[i], Game.screenWidth >> 1,
                        baseY - scrollY, Graphics.HCENTER | Graphics.TOP);
                scrollY -= lineHeight;
            }

            // The second passage ends the sequence by moving to state 7.
            if (creditsScroll > UiUtils.lines.length * lineHeight + (baseY - topOffset) - lineHeight) {
                setState((byte) 7);
                creditsScroll = 0;
            }

            skType = 0;

            showShadow = GameData.soundEnabled;

        } else if (page == 7) {
            // Vote screen
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawString("\u514d\u8d39\u6295\u7968",
                    Game.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
            cMenu.paint(screenGraphics);

            skType = 0;

            showShadow = GameData.soundEnabled;

        } else if (page == 8) {
            // Menu on a black background
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            cMenu.paint(screenGraphics);

            skType = 0;

            showShadow = GameData.soundEnabled;

        } else if (page == 10) {
            // Dialog without a title
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

            int dx = 0, dy = 0, dw = Game.screenWidth - 8, dh = Game.screenHeight - 8;
            UiUtils.drawFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            screenGraphics.setColor(0xFFFFFF);

            int contentY = dy + 4 + (UiUtils.fontHeight + (UiUtils.lineGap << 1));
            drawDialog(screenGraphics, dx + 4, contentY,
                    dw, dh - (UiUtils.fontHeight + (UiUtils.lineGap << 1)));

            skType = -1;
            // This dialog page draws its soft keys without the shadow flag, unlike the other
            // pages.
            showShadow = false;

        } else {
            // Other pages draw nothing
            return;
        }

        drawSoftKeys(screenGraphics, skType, 1, showShadow);
    }
  private static void enterStory() {
        // Set to 8 so that the second loadStage call reaches step 10; the first only counts up to
        // 9.
        counter2 = 8;
    }
   /**
    * Runs one loading step per call so the work is spread over frames. counter2 is
    * pre-incremented, and each step adds 9 so the next call lands on the next multiple of ten (10,
    * 20, 30, 40, 50).
    */
   private void loadStage() {
        switch (++counter2) {
            case 10: {
                // If one image fails, the rest of this block is skipped, but loading still
                // advances to the next step.
                try {
                    sprites2[1] = ImageLoader.load("num" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[30] = ImageLoader.load("uinum" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[2] = ImageLoader.load("english" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[3] = ImageLoader.load("item_0" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[4] = ImageLoader.load("item_1" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[26] = ImageLoader.load("item_2" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[33] = ImageLoader.load("shortkey_num_1" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[6] = ImageLoader.load("item_num" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[7] = ImageLoader.load("shadow_0" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[8] = ImageLoader.load("statusbar" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[27] = ImageLoader.load("status_hp" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[29] = ImageLoader.load("status_exp" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[34] = ImageLoader.load("status_mp" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[28] = ImageLoader.load("shortkey_num" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[9] = ImageLoader.load("status_num" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[21] = ImageLoader.load("pointtip" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[10] = ImageLoader.load("press" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[17] = ImageLoader.load("hitnum" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[19] = ImageLoader.load("hitnum_1" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[18] = ImageLoader.load("hitnumeffect" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[20] = ImageLoader.load("critical" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[5] = ImageLoader.load("skills" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[12] = ImageLoader.load("equip_0" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[13] = ImageLoader.load("equip_1" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[14] = ImageLoader.load("equip_2" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[15] = ImageLoader.load("equip_3" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[16] = ImageLoader.load("equip_4" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[22] = ImageLoader.load("status_hit" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[23] = ImageLoader.load("status_hitnum" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[24] = ImageLoader.load("topic_frame" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[31] = ImageLoader.load("topic_frame_1" + Game.loadIndex, Game.loadRatio, 0, 0);
                    sprites2[32] = ImageLoader.load("topic_frame_2" + Game.loadIndex, Game.loadRatio, 0, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                counter2 += 9;
                return;
            }
            case 20: {
                // World.animations must be at least as long as GameData.animationFiles; null
                // entries are skipped.
                for (int i = 0; i < GameData.animationFiles.length; i++) {
                    if (World.animations[i] != null) {
                        World.animations[i].prepare();
                    }
                }
                counter2 += 9;
                return;
            }
            case 30:
                if (active) {
                    updateScene();
                } else {
                    resetGame();
                }
                counter2 += 9;
                return;
            case 40:
                counter2 += 9;
                return;
            case 50:
                // Final step. counter2 stays past 50, so later calls fall through to default and
                // do nothing.
                setState((byte) 8);
                break;
            default:
                break;
        }
    }
   /**
    * Rebuilds every derived stat from scratch: base values, then gear and gem bonuses, then
    * learned skills, then the one active timed buff. Each block adds onto the fields, so the
    * resets below must come first or repeated calls would stack bonuses.
    */
   public static void recalcStats() {
        playerMaxHp = 1;
        playerAttack = 0;
        playerDefense = 0;
        playerAgility = 0;
        playerCritRate = 20;
        playerCritDamage = 100;
        playerDodgeRate = 0;
        playerHitRate = 0;
        playerBlockRate = 0;
        // Max HP grows 30 per level from 300, plus 20 per defense point. For example, level 5 with
        // defense 8 gives 300 + 120 + 160 = 580 before gear.
        int maxHp = 300 + 30 * (playerLevel - 1);
        // The second pool grows 20 per level from 200, so level 5 gives 280. addExp and syncHp
        // copy it into cursorPos.
        playerMaxHp = (short) (200 + 20 * (playerLevel - 1));
        playerAttack += (short) (attack * 1);
        playerDefense += (short) (defense * 1);
        maxHp += (short) (defense * 20);
        playerAgility += (short) (agility * 1);
        // Power adds straight to crit rate, unscaled; the gear, gem and skill crit bonuses below
        // are multiplied by 10.
        playerCritRate += (short) (power * 1);
        playerCritDamage += (short) (power * 1);
        for (int i = 0; i < bonusRecords.length; i++) {
            int gemId = bonusRecords[i][0];
            // A gear id of -1 marks an empty slot, and its gem fields are then ignored. equipStats
            // holds 9 entries per gear id, and fields 1 to 7 are read here.
            if (gemId != -1) {
                playerAttack += Game.equipStats[gemId * 9 + 1];
                playerDefense += Game.equipStats[gemId * 9 + 2];
                playerAgility += Game.equipStats[gemId * 9 + 3];
                playerCritRate += Game.equipStats[gemId * 9 + 4] * 10;
                playerCritDamage += Game.equipStats[gemId * 9 + 5];
                maxHp += Game.equipStats[gemId * 9 + 6];
                playerMaxHp += Game.equipStats[gemId * 9 + 7];
                for (int j = 1; j < 4; j++) {
                    int facilityId = bonusRecords[i][j];
                    // Gem fields 1 to 3 hold gem ids, with -1 for an empty socket. gemStats holds
                    // 3 entries per gem, and only field 1 (the amount) is used. Types outside 2 to
                    // 12 add nothing.
                    if (facilityId != -1) {
                        int facilityType = Game.gemType(facilityId);
                        if (facilityType == 2) {
                            maxHp += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 3) {
                            playerMaxHp += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 4) {
                            playerAttack += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 5) {
                            playerDefense += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 6) {
                            playerAgility += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 7) {
                            playerCritRate += Game.gemStats[facilityId * 3 + 1] * 10;
                        } else if (facilityType == 8) {
                            playerCritDamage += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 9) {
                            playerAttack += Game.gemStats[facilityId * 3 + 1];
                            playerDefense += Game.gemStats[facilityId * 3 + 1];
                            playerAgility += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 10) {
                            playerHitRate += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 11) {
                            playerDodgeRate += Game.gemStats[facilityId * 3 + 1];
                        } else if (facilityType == 12) {
                            playerBlockRate += Game.gemStats[facilityId * 3 + 1];
                        }
                    }
                }
            }
        }
        // byteBuffer[k] is the learned level of skill k, with 0 meaning not learned. skillValues
        // holds 9 levels per skill, so skill k at level n reads skillValues[9*k + n - 1]. For
        // example, skill 5 at level 3 reads index 47.
        if (GameData.byteBuffer[0] > 0) {
            maxHp += GameData.skillValues[GameData.byteBuffer[0] - 1];
        }
        if (GameData.byteBuffer[1] > 0) {
            playerMaxHp += GameData.skillValues[9 + GameData.byteBuffer[1] - 1];
        }
        if (GameData.byteBuffer[5] > 0) {
            playerAttack += GameData.skillValues[45 + GameData.byteBuffer[5] - 1];
        }
        if (GameData.byteBuffer[6] > 0) {
            playerDefense += GameData.skillValues[54 + GameData.byteBuffer[6] - 1];
        }
        if (GameData.byteBuffer[7] > 0) {
            playerAgility += (short) (GameData.skillValues[63 + GameData.byteBuffer[7] - 1] * 1);
        }
        // World.player must be an Enemy here, or the cast throws. The percentage buffs apply only
        // while effectTimer is not -1, and only the one whose number matches effectFrame.
        Enemy e = (Enemy) World.player;
        if (e.effectTimer != -1) {
            if (GameData.byteBuffer[8] > 0 && e.effectFrame == 8) {
                // Percentages are taken on the total so far, gear included, so this must stay
                // after the flat bonuses. For example, attack 120 with a 15% buff gains 18.
                playerAttack += playerAttack * GameData.skillValues[72 + GameData.byteBuffer[8] - 1] / 100;
            }
            if (GameData.byteBuffer[9] > 0 && e.effectFrame == 9) {
                playerDefense += playerDefense * GameData.skillValues[81 + GameData.byteBuffer[9] - 1] / 100;
            }
            if (GameData.byteBuffer[10] > 0 && e.effectFrame == 10) {
                playerAgility += playerAgility * GameData.skillValues[90 + GameData.byteBuffer[10] - 1] / 100;
            }
            if (GameData.byteBuffer[11] > 0 && e.effectFrame == 11) {
                playerCritRate += GameData.skillValues[99 + GameData.byteBuffer[11] - 1] * 10;
            }
        }
        // HP is clamped down when the maximum shrinks but never raised here; level-up and syncHp
        // do the refill.
        World.player.maxHp = maxHp;
        if (World.player.hp > maxHp) {
            World.player.hp = maxHp;
        }
        // Derived last so the agility buff above is counted.
        hitRate = (short) hitChance(playerAgility);
    }
   /**
    * Threshold is 100 + 50·L·(L-1): 100 at level 1, 200 at level 2 and 400 at level 3.
    */
   private static void updateExpThreshold() {
        expToNextLevel = 100 + 50 * playerLevel * (playerLevel - 1);
    }
   /**
    * Diminishing curve that approaches but never reaches 100. For example, agility 50 gives
    * 50,000,000 / 150 / 10000 = 33. The intermediate agility * 1,000,000 fits in an int only up to
    * agility 2147.
    */
   private static int hitChance(int agility) {
        return ((agility * 10000) * 100 / (agility + 100)) / 10000;
    }
   /**
    * At most one level is gained per call, and experience past the threshold is dropped because
    * the counter resets to 0.
    */
   private static void addExp(int exp) {
        elapsedTime += exp;
        if (elapsedTime >= expToNextLevel) {
            playerLevel++;
            elapsedTime = 0;
            // The threshold must follow the level increment, and stats must be recalculated before
            // the refill so HP is set to the new maximum.
            updateExpThreshold();
            recalcStats();
            World.spawnEffect(-1, -1, -4, 0, 0, -32752, 0, World.player.x, World.player.y);
            combo++;
            skillPoints += 3;
            World.player.hp = World.player.maxHp;
            cursorPos = (playerMaxHp);
            World.spawnEffect(-1, -1, 5, 0, 0, -32752, 0, World.player.x, World.player.y);
            paused = true;
        }
    }
   /**
    * Refills both pools to their current maximums without recalculating.
    */
   public static void syncHp() {
        World.player.hp = World.player.maxHp;
        cursorPos = playerMaxHp;
    }
   /**
    * The icon is drawn with its corner 8 pixels up and left of (x, y), and the count is drawn
    * offset 8 pixels down and right. Empty slots (id -1) draw nothing, and a count of 1 is not
    * shown.
    */
   public static void drawItemSlot(Graphics screenGraphics, int x, int y, int menuIndex) {
        int itemId = itemBag.itemAt(menuIndex);
        int count = itemBag.countAt(menuIndex);
        if (itemId != -1) {
            drawCellIcon(screenGraphics, x - 8, y - 8, itemId);
            if (count > 1) {
                drawNumber(screenGraphics, x + 8, y + 8, count);
            }
        }
    }
}
