import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Single full-screen canvas that runs the whole game as a state machine. update() and paint()
 * dispatch on stateCode, and it also serves as the listener for the sound players.
 */
public final class GameScreen extends BaseScreen implements CommandListener,
        PlayerListener {

    // --- Game flags and state ---
    public static boolean cheatMode = false;
    /**
     * State currently running. It starts at -1 so that it differs from phase (0), which makes the
     * very first update() enter state 0 through the normal transition path.
     */
    public static byte stateCode = -1;
    /**
     * Requested state, written by setState(). update() applies it on its next tick.
     */
    public static byte phase = 0;
    public static int tickCount = 0;
    public static boolean loading = true;
    public static Image[] sprites2 = new Image[35];
    public static Image[] menuImages = new Image[9];
    public static Image gameOverImage = null;
    public static int counter2 = 0;
    public static GameScreen soundListener = null;
    public static byte pendingFlag = 0;
    public static byte lastHeadIndex = -1;
    public static boolean scriptWaiting = false;
    public static int frames = 0;
    public static boolean textScrolling = false;
    public static byte menuPhase = 0;
    public static int screenState = 0;
    public static int hitCount = 0;
    public static int creditsScroll = 0;
    public static boolean active = false;
    public static short animFrame = 0;
    public static short counter3 = 0;
    public static short mapOffsetB = 0;
    public static final int[] cheatKeyMasks = {1, 2, 1, 2, 4, 4, 8, 8};
    public static int cheatIndex = 0;

    // --- Player stats ---
    public static short level = 1;
    public static int elapsedTime = 0;
    public static int expToNextLevel = 1;
    public static short cursorPos = 0;
    public static short healthMax = 1;
    public static int gold = 0;
    public static short skillPoints = 0;
    public static short baseStrength = 10;
    public static short baseDefense = 8;
    public static short baseAgility = 3;
    public static short attackPower = 0;
    public static short attack = 0;
    public static short defense = 0;
    public static short agility = 0;
    public static short ammo = 0;
    public static short luck = 20;
    public static short critBonus = 100;
    public static short accuracyBonus = 0;
    public static short bonusDamage = 0;
    public static short evadeBonus = 0;
    public static short costScale = 1;
    public static short combo = 0;

    // --- Collections and slots ---
    public static Inventory itemBag =
            new Inventory(30, GameConstants.secondByte);
    public static int[][] actionQueue = new int[30][4];
    public static int[][] bonusRecords = new int[5][4];
    public static int[] skillIds = new int[4];
    public static int[] skillCooldowns = new int[4];
    public static int[][] itemSlots = new int[2][2];

    // --- UI and menu state ---
    public static byte menuState = 0;
    public static MenuScreen activeMenu = null;
    public static boolean paused = false;
    public static Image banner = null;
    public byte lastCommand = -1;
    public static int messageTimer = -1;
    public static byte battleState = 0;
    public static int counter = 0;
    public static int panelState = 1;
    public static int panelStep = 0;
    public static byte popupValue = 0;
    public static byte idleTicks = 0;
    public static byte nextScene = 0;
    public static String[] dialogLines = null;
    public static short dialogLineIndex = 0;
    public static boolean dialogMoreBelow = false;
    public static boolean dialogMoreAbove = false;
    public static boolean loopMusic = false;
    public static VolumeControl volumeControl = null;
    public static int volume = 50;
    public static String[] soundFiles;
    public static int playingSoundIndex = -1;
    public static int pausedSoundIndex = -1;
    public static Player[] soundPlayers;
    String inputText;
    TextBox textBox;
    public static boolean bonusEnabled = false;
    public static boolean autoSave = false;
    public static boolean shieldEnabled = false;
    public static boolean hardMode = false;
    public static boolean alwaysRun = false;

    // --- Snow effect state ---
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

    // --- Construction and initialization ---

    public GameScreen(final XMessage main) {
        super(main);
        // Static handle to the most recently constructed screen, used as the sound listener.
        soundListener = this;
        setFullScreenMode(true);
        initGame();

        if (Controller.isConnected()) {
            BaseScreen.openResources();
        }
        ImageLoader.init();
    }

    private void initGame() {

        // The layout below assumes a fixed 240x320 screen. Viewport height is screenHeight -
        // yOffset, which is 320 - 0.
        Config.screenWidth = 240;
        Config.screenHeight = 320;
        Config.leftSoftKey = -6;
        Config.rightSoftKey = -7;
        // Swaps which side soft-key labels and icons are drawn on; see drawSoftKeys() and
        // paintSplash().
        BaseScreen.mirrorSoftKeys = true;
        World.attach(this);
        Config.setTextHeight(16);
        Config.yOffset = 0;
        Config.setViewport(Config.screenWidth, Config.screenHeight - Config.yOffset);
        Config.fastRender = true;
        BaseScreen.setFontSize(12);
        Config.imageExtension = ".png";
        Config.cacheFiles = true;
        World.pvpMode = false;
        World.hudVisible = true;
        Config.debugMode = false;

        byte[] table = new byte[]{-1, -1, 2, 0, 0, 0, 0, 0, -1, -1, 2, 1, 0, 0,
            0, 0, -1, -1, 2, 2, 0, 0, 0, 0, -1, -1, 2, 3,
            0, 0, 0, 0, -1, -1, 2, 4, 0, 0, 0, 0, -1, -1, 2, 5,
            0, 0, 0, 0, -1, -1, 2, 6, 0, 0, 0, 0, -1, -1, 2, 7,
            0, 0, 0, 0};

        World.loadTable(table);
        // One flag per pair of shortValues entries. Integer division drops an odd trailing entry,
        // so a length of 11 gives 5 flags.
        GameConstants.boolArray = new boolean[GameConstants.shortValues.length / 2];

        // Nokia's extended graphics API is used when the class is present
        try {
            // Class.forName reports a missing class by throwing, not by returning null. In that
            // case the empty catch leaves hasDirectGraphics unchanged.
            Class directGraphics = Class
                    .forName("com.nokia.mid.ui.DirectGraphics");
            if (directGraphics != null) {
                Config.hasDirectGraphics = true;
            }
        } catch (Exception ex) {
        }

    }

    // --- Controller lifecycle ---

    @Override
    public final void hideNotify() {
        super.hideNotify();
        // Sounds are stopped before the purchase check, so they stop even while a purchase screen
        // is up.
        stopAllSounds();
        if (SmsPurchase.purchaseState != -1) {
            return;
        }
        // Hiding the canvas during play with no menu open switches to menu state 1 and sends
        // action 13 to activeMenu. This requires activeMenu to have been created, which happens in
        // updateIntro().
        if (stateCode == 8 && menuState == 0) {
            setMenuState((byte) 1);
            activeMenu.handleAction((byte) 13);
        }

        repaint();
        serviceRepaints();
    }

    @Override
    public final void showNotify() {
        super.showNotify();

        // Restarts looping sound 0 on return only when the menu state is showing and looping was
        // requested.
        if (stateCode == 2 && loopMusic) {
            playSound(0, true);
        }
    }

    @Override
    public final void onTick() {
        releaseAllSounds();
    }

    // --- Main game loop ---

    @Override
    public final void update() {
        // Skip updates while the screen is busy
        if (busy) {
            return;
        }

        if (SmsPurchase.purchaseState != -1) {
            SmsPurchase.update();
        } else {
            // Transition order matters. loading=true makes paint() draw nothing while resources
            // change. leaveState() must run while stateCode still holds the old state, and
            // enterState() only after it holds the new one. gc() sits between the two so the old
            // state's images can be freed before the new ones load.
            if (phase != stateCode) {
                loading = true;
                leaveState();
                System.gc();
                stateCode = phase;
                enterState();
                BaseScreen.resetScene();
                loading = false;
            }
            // enterState() resets tickCount to 0, so the first tick a new state sees is 1.
            ++tickCount;
            // States 3-6 have no update or paint handling, so the screen stays frozen while in
            // them.
            switch (stateCode) {
                case 0:
                    updateSplash();
                    break;
                case 1:
                    updateIntro();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                default:
                    break;
                case 7:
                    updateStory();
                    break;
                case 8:
                    updateGame();
                    break;
                case 9:
                    updateGameOver();
                    break;
                case 10:
                    scrollCredits();
            }

        }
    }

    // --- Rendering ---

    @Override
    public final void paint(final Graphics graphics) {
        // Nothing is drawn during a state transition or while a purchase screen replaces the game.
        if (!loading) {
            if (SmsPurchase.purchaseState != -1) {
                SmsPurchase.paint(graphics);
            } else {
                switch (stateCode) {
                    case 0:
                        paintSplash(graphics);
                        break;
                    case 1:
                        drawLoadingScreen(graphics);
                        break;
                    case 2:
                        paintScreen(graphics);
                        break;
                    case 7:
                        paintFrame(graphics);
                        break;
                    case 8:
                        paintGame(graphics);
                        break;
                    case 9:
                        drawGameOver(graphics);
                        break;
                    case 10:
                        drawCredits(graphics);
                }

            }
        }
    }

    // --- Scene and dialog flow ---

    public final void startTransition(boolean slideFlag) {
        // Assumes the current actor is an Enemy; any other actor type throws ClassCastException.
        Enemy enemy = (Enemy) World.currentActor;
        enemy.cycleTimer = -1;
        messageTimer = -1;
        beginSlideOut(slideFlag);
    }

    public final void checkScriptEvents() {
        byte nextState;
        // On scenes 1-4, 36 and 37, a pending flag of 1 sends the player to scene 0. On every
        // other scene it sends them to scene 1, the flag's own value.
        if (World.scene == 1 || World.scene == 2 || World.scene == 3
                || World.scene == 4 || World.scene == 36 || World.scene == 37) {

            if (pendingFlag == 1) {
                nextState = 0;
                World.setScene(nextState);
            }
        } else if (pendingFlag == 1) {
            nextState = pendingFlag;
            World.setScene(nextState);
        }

        // Runs on every call while in scene 22, for as long as shieldEnabled stays false.
        if (World.scene == 22 && !shieldEnabled) {
            SmsPurchase.startPurchase(8);
        }

    }

    public final void resetToTitle() {
        loadStage();
        Actor actor;
        int frame;
        // Scenes 0-4 start the actor on animation frame 15, all other scenes on frame 0. Direction
        // is 0 in both cases.
        if (World.scene == 0 || World.scene == 1 || World.scene == 2
                || World.scene == 3 || World.scene == 4) {
            World.currentActor.setDirection(0);
            actor = World.currentActor;
            frame = 15;
        } else {
            World.currentActor.setDirection(0);
            actor = World.currentActor;
            frame = 0;
        }
        actor.setAnimation(frame, false);

        beginSlideIn();
        showHint((byte) 7, 0);
        // Sound 2 loops only on scene 0; on any other scene it is released.
        if (World.scene == 0) {
            playSound(2, true);
            return;
        }
        releaseSound(2);
    }

    public final int getColorForFlag(int flag) {
        // 0x00FF00 (green) for flag 1, and -1 for anything else.
        return flag == 1 ? 65280 : -1;
    }

    // --- Drawing utilities ---

    public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        drawTiledFrame(graphics, x, y, width, height);
    }

    public final void drawShadowText(Graphics graphics, String text,
            int x, int y, int anchor) {
        // The shadow is drawn first, one pixel down and right, so the main text lands on top of
        // it.
        int shadowColor = 12294502;
        int textColor = 5583616;
        graphics.setColor(shadowColor);
        drawText(graphics, text, x + 1, y + 1, anchor, false);
        graphics.setColor(textColor);
        drawText(graphics, text, x, y, anchor, true);
    }

    public final void paintHeadIcon(Graphics graphics) {
        // Three 15-pixel-wide frames side by side in the sheet; animStep % 3 picks the source x as
        // 0, 15 or 30.
        drawImageClipped(graphics, sprites2[10],
                Config.screenWidth - 15, Config.screenHeight - 16,
                (BaseScreen.animStep % 3) * 15, 0, 15, 16);
    }

    public final void paintNameTag(Graphics graphics, byte side, int y, byte id) {

        int centerX = 0;
        graphics.setClip(centerX, 0, Config.screenWidth, Config.screenHeight);
        int topX = centerX;
        if (side == 1) {
            topX = Config.screenWidth;
        }

        if (GameConstants.intValues[id] != -1) {
            // The head image is reloaded only when the id changes. lastHeadIndex starts at -1, so
            // the first call always loads. If the load yields null, the id is still recorded, so
            // that id is not retried.
            if (id != lastHeadIndex) {
                sprites2[25] = ImageLoader
                        .load(new StringBuffer().append("head_").append(GameConstants.intValues[id]).append(".png").toString(),
                                false, 0, 0);
                lastHeadIndex = id;
            }

            if (sprites2[25] != null) {
                if (side == 0) {
                    // Anchor 36 is BOTTOM|LEFT, so the head sits on the line y + 1.
                    graphics.drawImage(sprites2[25], topX, y + 1, 36);
                    graphics.setColor(4795926);
                    topX += sprites2[25].getWidth();
                } else {
                    // On the right side the head is flush with the screen edge, and the tag is
                    // later placed to its left. Without a head, topX stays at screenWidth, so the
                    // tag hugs the right edge.
                    topX = Config.screenWidth - sprites2[25].getWidth();
                    graphics.drawImage(sprites2[25], topX, y + 1, 36);
                    graphics.setColor(4795926);
                }
            }
        }

        String rolename = GameConstants.characterNames[id];
        if (id == 0) {
            rolename = BaseScreen.heroName;
        }

        // Ten pixels of padding, five on each side; see topX += 5 below.
        int tagWidth = Controller.font.stringWidth(rolename) + 10;
        if (side == 1) {
            topX -= tagWidth;
        }

        // The tag occupies the 20-pixel band directly above y.
        y -= 20;
        graphics.setClip(topX, y, tagWidth, 20);
        graphics.setColor(221, 204, 153);
        graphics.fillRect(topX, y, tagWidth, 20);
        graphics.setColor(4795926);
        graphics.drawRect(topX, y, tagWidth - 1, 20);
        topX += 5;
        // Subtraction binds tighter than >>, so this is (20 - fontHeight) / 2. With a 16-pixel
        // font the text sits at y + 1 + 2.
        Controller.drawOutlinedText(graphics, rolename, topX, y + 1 + (20 - Controller.fontHeight >> 1), 20, 12294502, 5583616, 0);
    }

    public final void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(16777215);
        // The loading text and the hint are drawn only while the controller is in its loading
        // state.
        if (Controller.getState() == Controller.STATE_LOADING) {
            graphics.drawString("\u8f7d\u5165\u4e2d...", Config.screenWidth >> 1,
                    (Config.screenHeight >> 1) - (Controller.lineGap + Controller.fontHeight), 17);
            graphics.setColor(16776960);
            graphics.drawString("\u5c0f\u63d0\u793a:\u53f3\u8f6f\u952e", Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight * 2 - 4, 17);
            graphics.drawString("\u53ef\u6253\u5f00\u6e38\u620f\u79d8\u7c4d", Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight - 2, 17);
        }

    }

    /**
     * Returns true once script id has finished. Message scripts take two phases. The first call
     * shows the text, sets scriptWaiting and returns false. Later calls poll advanceMessage()
     * until the scroll ends. scriptWaiting is shared, so only one message script can be in
     * progress at a time. Cases 0 and unknown ids always return false.
     */
    public final boolean runScript(byte id) {

        switch (id) {
            case 0:
                ++BaseScreen.actionCount;
                nextScene = 5;
                // Game and options are saved before the switch to state 10 is requested.
                saveGame();
                saveOptions();
                setState((byte) 10);
                break;
            case 1:
                if (!scriptWaiting) {
                    showMessage("\u7537\u4e3b\u89d2\u548c\u5973\u4e3b\u89d2\u6389\u4e0b\u6cb3.....");
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 2:
                if (!scriptWaiting) {
                    showMessage("\u7b2c\u4e8c\u5929");
                    // Scripts 2, 3 and 6 also clear pendingFlag when they start.
                    pendingFlag = 0;
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 3:
                if (!scriptWaiting) {
                    showMessage("\u7b2c\u4e8c\u5929\uff0c\u7d22\u83f2\u4e9a\u8981\u4e0a\u8def\u4e86");
                    pendingFlag = 0;
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 4:
                setMenuState((byte) 1);
                activeMenu.handleAction((byte) 16);
                return true;
            case 5:
                if (!scriptWaiting) {
                    showMessage("\u4e3b\u8230\u4ed3\u533b\u7597\u95f4");
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 6:
                if (!scriptWaiting) {
                    showMessage("\u51e0\u5c0f\u65f6\u540e");
                    pendingFlag = 0;
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 7:
                setMenuState((byte) 1);
                activeMenu.handleAction((byte) 21);
                return true;
            case 8:
                if (!scriptWaiting) {
                    showMessage("\u673a\u4f53\u91cd\u91cd\u5f97\u6454\u5728\u4e86\u8230\u4f53\u5185");
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 9:
                if (!scriptWaiting) {
                    showMessage("\u4e0e\u6b64\u540c\u65f6");
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            default:
                System.out.println("call my script does not define");
        }

        return false;
    }

    private static void showMessage(String text) {
        textScrolling = true;
        frames = 0;
        Controller.showPopup(text, null, Config.screenWidth - 10);
    }

    private static boolean advanceMessage() {
        // Each call advances the scroll by 1 pixel, or by 5 while any listed key is held. The
        // scroll ends only when paintMessage() clears textScrolling, so it relies on painting
        // continuing.
        ++frames;
        // Held keys speed up the scrolling text
        if (BaseScreen.isKeyHeld(1048576) || BaseScreen.isKeyHeld(2) || BaseScreen.isKeyHeld(1)
                || ((BaseScreen.mirrorSoftKeys && BaseScreen.isKeyHeld(65536)) || (!BaseScreen.mirrorSoftKeys && BaseScreen.isKeyHeld(131072)))) {
            frames += 4;
        }

        return textScrolling;
    }

    private static void paintMessage(Graphics graphics) {
        if (!textScrolling) {
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        int halfHeight = Config.screenHeight / 2;
        // For a 320-pixel screen this is 10 + (320 - 160) / 2 = 90. baseY below is 320 -
        // fontHeight - 80, which is 224 with a 16-pixel font.
        int clipTop = 10 + (Config.screenHeight - halfHeight >> 1);
        int lineHeight = Controller.fontHeight + Controller.lineGap;
        graphics.setClip(0, clipTop, Config.screenWidth, Config.screenHeight - clipTop);
        int baseY = Config.screenHeight - Controller.fontHeight - (Config.screenHeight - halfHeight >> 1);
        int offset = frames;
        for (int i = 0; i < Controller.messageLines.length; i++) {
            int fromColor;
            int toColor;
            int fadeStep;
            // Lines fade out as they reach the top of the clip area
            if (baseY - offset < clipTop + lineHeight) {
                fromColor = 0;
                toColor = 16777215;
                fadeStep = offset - (baseY - (clipTop + lineHeight));
            } else {
                fromColor = 16777215;
                toColor = 0;
                fadeStep = offset;
            }
            graphics.setColor(Controller.fadeColor(fromColor, toColor, fadeStep, lineHeight));
            graphics.drawString(Controller.messageLines[i], Config.screenWidth >> 1, baseY - offset, 17);
            // Each following line is placed lineHeight further down the screen.
            offset -= lineHeight;
        }
        // The scroll ends once every line has passed the clip top. With 3 lines, lineHeight 18,
        // baseY 224 and clipTop 90, that happens after 54 + 134 - 18 = 170 frames.
        if (frames > Controller.messageLines.length * lineHeight + (baseY - clipTop) - lineHeight) {
            textScrolling = false;
        }

        drawSoftKeys(graphics, 0, -1, GameConstants.soundEnabled);
    }

    public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        // Draws only the width x height region at (srcX, srcY) of a sprite sheet by clipping and
        // shifting. The clip is left set, so callers reset it before full-screen drawing.
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    public static void drawSoftKeys(Graphics graphics, int buttonId, int rightId, boolean textMode) {
        // Icon mode draws glyphs from sprites2[11]. buttonId 2 adds an extra glyph, and rightId 3
        // suppresses the remaining icons. In text mode, -1 means no label; any other id must index
        // commonButtons.
        if (!textMode) {
            if (buttonId == 2) {
                drawImageClipped(graphics, sprites2[11], 0, Config.screenHeight - 11, 0, 17, 10, 11);
            }

            if (rightId == 3) {
                return;
            }

            if (BaseScreen.mirrorSoftKeys) {
                if (buttonId == 0) {
                    drawImageClipped(graphics, sprites2[11], 0, Config.screenHeight - 10, 0, 0, 10, 8);
                }

                if (rightId == 1) {
                    drawImageClipped(graphics, sprites2[11], Config.screenWidth - 9, Config.screenHeight - 10, 0, 8, 9, 9);
                }
            } else {
                if (buttonId == 0) {
                    drawImageClipped(graphics, sprites2[11], Config.screenWidth - 10, Config.screenHeight - 10, 0, 0, 10, 8);
                }

                if (rightId == 1) {
                    drawImageClipped(graphics, sprites2[11], 0, Config.screenHeight - 10, 0, 8, 9, 9);
                }
            }
            return;
        }

        graphics.setColor(16777215);

        if (BaseScreen.mirrorSoftKeys) {
            if (buttonId != -1) {
                graphics.drawString(GameConstants.commonButtons[buttonId], 2, Config.screenHeight - Controller.fontHeight - 2, 20);
            }

            if (rightId == -1) {
                return;
            }

            graphics.drawString(GameConstants.commonButtons[rightId], Config.screenWidth - graphics.getFont().stringWidth(GameConstants.commonButtons[rightId]) - 2, Config.screenHeight - Controller.fontHeight - 2, 20);
        } else {
            if (rightId != -1) {
                graphics.drawString(GameConstants.commonButtons[rightId], 2, Config.screenHeight - Controller.fontHeight - 2, 20);
            }

            if (buttonId == -1) {
                return;
            }

            graphics.drawString(GameConstants.commonButtons[buttonId], Config.screenWidth - graphics.getFont().stringWidth(GameConstants.commonButtons[buttonId]) - 2, Config.screenHeight - Controller.fontHeight - 2, 20);
        }

    }

    // --- State machine ---

    public static final void setState(byte state) {
        // Only records the request; leaveState() and enterState() run on the next update().
        phase = state;
    }

    private void enterState() {
        tickCount = 0;
        switch (stateCode) {
            case 0:
                loadSplash();
                break;
            case 1:
                initIntro();
                break;
            case 2:
                loadMenuImages();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                break;
            case 7:
                enterStory();
                break;
            case 8:
                resetBusyState();
                break;
            case 9:
                loadGameOverImage();
                break;
            case 10:
                loadForeword();
        }

    }

    private void leaveState() {
        switch (stateCode) {
            case 0:
                clearSplash();
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                break;
            case 2:
                leaveDialog();
                break;
            case 8:
                releaseResources();
                break;
            case 9:
                unloadGameOverImage();
                break;
            case 10:
                unloadForeword();
        }

    }

    // --- Splash and loading ---

    private static void loadSplash() {

        menuPhase = 0;

        BaseScreen.heroName = "\u7d22\u83f2\u4e9a";
        initSkillData();
        // Splash length in time units depends on the first image found: 5 for the first, 3 for the
        // second, 1 for the third. If none loads, it skips straight to menuPhase 1.
        counter2 = BaseScreen.timeUnit * 2;
        int loaded = 1;
        try {
            sprites2[0] = Image.createImage("/cmcc.png");
            counter2 = BaseScreen.timeUnit * 5;
        } catch (Exception ex) {
            loaded = 0;
        }

        if (loaded == 0) {
            try {
                sprites2[0] = Image.createImage("/sp.png");
                counter2 = BaseScreen.timeUnit * 3;
            } catch (Exception ex) {
                try {
                    sprites2[0] = Image.createImage("/cp.png");
                    counter2 = BaseScreen.timeUnit * 1;
                } catch (Exception fallbackEx) {
                    menuPhase = 1;
                }
            }
        }

        loadOptions();
    }

    private static void clearSplash() {
        sprites2[0] = null;
    }

    private static void updateSplash() {
        if (menuPhase == 0) {
            if (counter2 <= 0) {
                menuPhase = 1;
                return;
            }
            counter2--;

            // Load subsequent images as the timer progresses
            if (counter2 == BaseScreen.timeUnit * 3) {
                try {
                    sprites2[0] = null;
                    sprites2[0] = Image.createImage("/sp.png");
                } catch (Exception ex) {
                }
            } else if (counter2 == BaseScreen.timeUnit * 1) {
                try {
                    sprites2[0] = null;
                    sprites2[0] = Image.createImage("/cp.png");
                } catch (Exception ex) {
                    menuPhase = 1;
                }
            }
        } else if (menuPhase == 1) {
            if (BaseScreen.isLeftPressed()) {
                // Left keeps sound on and restores volume 50 if it had been muted. Right mutes by
                // setting volume to 0. Both advance to state 1.
                if (volume == 0) {
                    volume = 50;
                }
                setState((byte) 1);
            } else if (BaseScreen.isRightPressed()) {
                volume = 0;
                setState((byte) 1);
            }
        }
    }

    private static void paintSplash(Graphics graphics) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if (menuPhase == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            if (sprites2[0] != null) {
                // The subtraction happens before the shift, so the image is centred on the screen.
                graphics.drawImage(sprites2[0], Config.screenWidth - sprites2[0].getWidth() >> 1,
                        Config.screenHeight - sprites2[0].getHeight() >> 1, 20);
            }
        } else if (menuPhase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString(GameConstants.dialogTexts[0], Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight >> 1, 17);
            if (BaseScreen.mirrorSoftKeys) {
                graphics.drawString(GameConstants.commonButtons[4], 2, Config.screenHeight - Controller.fontHeight - 2, 20);
                graphics.drawString(GameConstants.commonButtons[5], Config.screenWidth - Controller.softKeyWidth - 2, Config.screenHeight - Controller.fontHeight - 2, 20);
            } else {
                graphics.drawString(GameConstants.commonButtons[5], 2, Config.screenHeight - Controller.fontHeight - 2, 20);
                graphics.drawString(GameConstants.commonButtons[4], Config.screenWidth - Controller.softKeyWidth - 2, Config.screenHeight - Controller.fontHeight - 2, 20);
            }
            drawSoftKeys(graphics, 4, 5, true);
        }
    }

    // --- Intro (resource loading) ---

    private static void initIntro() {
        // Starting at 8, the first tick increments to 9, which matches no case. After that, each
        // case adds 9 and the next tick adds 1, so the steps at 10, 20, 30, 40 and 50 run on
        // consecutive ticks, with a repaint between each.
        counter2 = 8;

        for (int index = 0; index < menuImages.length; ++index) {
            menuImages[index] = null;
        }

    }

    private void updateIntro() {
        ++counter2;
        switch (counter2) {
            case 10:
                if (activeMenu == null) {
                    activeMenu = new MenuScreen(this);
                }
                Config.loadScript("l9.pro");
                counter2 += 9;
                break;
            case 20:
                // World.load() receives one fresh Enemy per World.enemyCount slot.
                Enemy[] enemies = new Enemy[World.enemyCount];
                int enemyIndex = 0;
                for (; enemyIndex < World.enemyCount; ++enemyIndex) {
                    enemies[enemyIndex] = new Enemy();
                }
                World.load(GameConstants.animationFiles, enemies);
                clearSkillSlots();
                clearItemSlots();
                initPlayer();
                // The actor is placed only after initPlayer() has set it up.
                World.placeActor(World.currentActor, -1, -1, true);
                counter2 += 9;
                break;
            case 30:
                counter2 += 9;
                break;
            case 40:
                loadSounds(GameConstants.soundFiles);
                try {
                    byte[] bs = ImageLoader.loadBytes("flower.ani", Config.cacheFiles);
                    // A failed load of this animation is only printed; snow setup and loading
                    // continue.
                    sprites.load(new DataInputStream(new ByteArrayInputStream(bs)));
                    sprites.build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initSnow(6);
                counter2 += 9;
                break;
            case 50:
                setState((byte) 2);
        }

    }

}
