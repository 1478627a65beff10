import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Game screen holding the shared game state and the sound, dialog, credits, game-over and save
 * code. It is also the player listener, so looping sounds restart from here.
 */
public final class GameScreen extends BaseScreen implements CommandListener, PlayerListener {

    public static byte stateCode = -1;


    public static Image[] menuImages = new Image[9];

    public static Image gameOverImage = null;

    public static int counter2 = 0;

    /**
     * 声音接受类对象
     */
    public static GameScreen soundListener = null;

    public static int creditsScroll = 0;

    public static short foreScrollY = 0;

    public static short counter3 = 0;

    public static final int[] cheatKeyMask = {1, 2, 1, 2, 4, 4, 8, 8};

    public static short level = 1;//当前级别

    public static int time = 0;//游戏耗时

    public static short bag_pos = 0;

    public static int money = 0;//游戏金币

    public static short pointToDistribute = 0;//未分配属性

    public static short strPoint = 10;//力量

    public static short defPoint = 8;//防御

    public static short dexPoint = 3;//敏捷

    public static short buffSum = 0;

    public static short recastScale = 1;

    public static short num5 = 0;//连击数

    public static Inventory bag = new Inventory(30, GameConstants.secondByte);//背包

    public static int[][] npcArr = new int[30][4];
    public static int[][] roleArr = new int[5][4];
    public static int[] levelArr = new int[4];
    public static int[] timeArr = new int[4];
    public static int[][] goodsArr = new int[2][2];

    public static byte gameState = 0;
    public static MenuScreen pauseMenu = null;
    public static boolean running = false;
    public static Image onScreenTexts = null;
    public byte lastCommand = -1;
    public static int dialogTime = -1;

    public static byte npcRouteIndex = 0;
    public static byte nextScene = 0;

    public static String[] dialogLines = null;

    public static short dialogLine = 0;
    public static boolean hasMoreBelow = false;
    public static boolean hasMoreAbove = false;

    public static boolean loopSound = false;
    public static VolumeControl volControl = null;
    public static int sndBgIndex = 50;
    public static String[] sounds;

    public static int sndIndex = -1;
    public static int preSndIndex = -1;
    public static Player[] players;

    public static boolean isMuted = false;
    public static boolean isAutoSave = false;
    public static boolean isLookState = false;
    public static boolean isOriginalMaps = false;
    public static boolean isRun = false;

    private static void createGameOverImage() {
        try {
            gameOverImage = ImageLoader.loadImage(new StringBuffer().append("gameover").append(Config.imageExt).toString(),
                    Config.resourceFile, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void disposeGameOverImage() {
        gameOverImage = null;
    }

    private static void tickGameOver() {
        if (anyKeyPressed()) {
            setState((byte) 2);
        }
    }

    private static void renderGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

        // With an image the caption sits near the bottom edge; without one it is centred.
        if (gameOverImage != null) {
            int posY = (Config.screenHeight - gameOverImage.getHeight()) >> 1;
            g.drawImage(gameOverImage, (Config.screenWidth - gameOverImage.getWidth()) >> 1, posY, Graphics.TOP | Graphics.LEFT);
            gameOverImage.getHeight();
            Controller.drawOutlinedText(g, "游戏结束", Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight - 10,
                    Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFFFF, 0);
        } else {
            Controller.drawOutlinedText(g, "游戏结束", Config.screenWidth >> 1, (Config.screenHeight - Controller.fontHeight) >> 1,
                    Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFFFF, 0);
        }

        drawSoftKeys(g, -1, 1, false);
    }

    private static void createForeword() {
        try {
            menuImages[5] = ImageLoader.loadImage(new StringBuffer().append("foreword").append(Config.imageExt).toString(),
                    Config.resourceFile, 0, 0);
            menuImages[6] = ImageLoader.loadImage(new StringBuffer().append("foreword_1").append(Config.imageExt).toString(),
                    Config.resourceFile, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String foreword = "一段没有结果的感情，在无奈之中化为了尘埃，绿水本无忧，因风皱面，青山原不老 ，为雪白头。"
                + "|恭喜您通关|开发人员：|www.devstudio.example|继续游戏将进入游戏二周目，装备与属性将继承。";

        /**
         * 以宽度限制重新组合文本
         */
        Controller.wrapText(
                foreword,
                null,
                Config.screenWidth - 10);

        // Restarts the credits from the bottom of the screen.
        creditsScroll = 0;
    }

    private static void disposeForeword() {
        menuImages[5] = null;
        menuImages[6] = null;
    }

    /**
     * Scrolls 1 pixel per tick, or 5 while one of the listed keys is held.
     */
    private static void tickCredits() {
        creditsScroll++;

        if (isKeyHeld(1048576) || isKeyHeld(2) || isKeyHeld(1)) {
            creditsScroll += 4;
        }
    }

    /**
     * Text starts at the bottom and moves up by creditsScroll. Each following line sits one
     * lineHeight lower, and the clip keeps text off the header image.
     */
    private static void renderCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

        int curY = 0;
        int lineHeight = Controller.fontHeight + Controller.lineGap;

        if (menuImages[5] != null) {
            g.drawImage(menuImages[5], Config.screenWidth >> 1, curY, Graphics.TOP | Graphics.HCENTER);
            curY += menuImages[5].getHeight() + 2;
        }

        g.setClip(0, curY, Config.screenWidth, Config.screenHeight - curY);

        int textPosY = Config.screenHeight - Controller.fontHeight;//计算文本位置Y
        int scrollOffset = creditsScroll;

        for (int i = 0; i < Controller.textLines.length; i++) {
            int color1, color2;
            int colorProgress;
            // Lines that reach the band just below the header fade out as they scroll past it.
            if (textPosY - scrollOffset < curY + lineHeight) {
                //颜色渐变时间
                color1 = 0;
                color2 = 0xFFFFFF;
                colorProgress = scrollOffset - (textPosY - (curY + lineHeight));
            } else {
                //颜色停留时间
                color1 = 0xFFFFFF;
                color2 = 0;
                colorProgress = scrollOffset;
            }

            g.setColor(Controller.blendColor(color1, color2, colorProgress, lineHeight));
            g.drawString(Controller.textLines[i], Config.screenWidth >> 1, textPosY - scrollOffset, Graphics.TOP | Graphics.HCENTER);

            //计算下一个文本位置
            scrollOffset -= lineHeight;
        }

        // This ends once the last line's top has passed the clip top: textPosY - creditsScroll +
        // (n - 1) * lineHeight < curY.
        if (creditsScroll > (Controller.textLines.length * lineHeight) + (textPosY - curY) - lineHeight) {
            setState((byte) 2);
        }
    }

    /**
     * The 6 px taken from the width leaves room for the scroll gauge that drawDialog places at
     * left + width - 6.
     */
    public static void setDialog(String text, int width) {
        dialogLines = Controller.wrapText(text, null, width - 6 - Controller.textPadding);
        dialogLine = 0;

        hasMoreBelow = hasMoreAbove = false;
    }

    /**
     * The scroll flags are set by drawDialog, so scrolling follows the last drawn frame. After
     * setDialog, nothing scrolls until the dialog has been drawn once.
     */
    public static void updateDialogScroll() {
        if (isKeyPressed(2)) {
            if (!hasMoreBelow) {
                return;
            }
            dialogLine++;
        } else if (isKeyPressed(1)) {
            if (!hasMoreAbove) {
                return;
            }
            dialogLine--;
            if (dialogLine < 0)
                dialogLine = 0;
        }
    }

    public static void drawDialog(Graphics g, int left, int top, int width, int maxHeight) {
        /**
         * 设定剪切
         */
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        //每页显示的文本行数，以及垂直对齐偏移量
        short rows = (short) (maxHeight / (Controller.fontHeight + Controller.lineGap));
        // Leftover height is split evenly above and below the text. For example, maxHeight 100
        // with a 16 px line gives 6 rows and a 2 px top offset.
        short offsetY = (short) ((maxHeight % (Controller.fontHeight + Controller.lineGap)) >> 1);

        //文本渲染
        int startX = left + (Controller.textPadding >> 1);
        int startY = top + offsetY;

        hasMoreBelow = false;
        for (int line = dialogLine; line < dialogLines.length; line++) {
            //判断是否已经渲染了当前页最后一行
            if (line - dialogLine >= rows) {
                hasMoreBelow = true;
                break;
            }

            drawLabel(g, dialogLines[line], startX, startY, Graphics.TOP | Graphics.LEFT, false);
            startY += Controller.fontHeight + Controller.lineGap;//计算下一个文本位置
        }

        hasMoreAbove = dialogLine > 0;

        //滚动条
        if (hasMoreBelow || hasMoreAbove) {
            drawGauge(g, left + width - 6, top + offsetY, 4, maxHeight - (offsetY << 1), rows, dialogLines.length, dialogLine);
        }
    }

    /**
     * Draws a filled triangle 6 rows deep pointing along dir. When the two colours differ, a 4-row
     * triangle shifted by one pixel is drawn over it in toColor, which leaves a fromColor outline.
     */
    private static void drawArrow(Graphics g, int posX, int posY, int dir, int fromColor, int toColor) {
        int area = 6;

        g.setColor(fromColor);
        switch (dir) {
            case 0://由上往下绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX - i, posY + i, posX + i, posY + i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX - i, posY + 1 + i, posX + i, posY + 1 + i);
                    }
                }
                break;
            case 2://由右往左绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX - i, posY - i, posX - i, posY + i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX - 1 - i, posY - i, posX - 1 - i, posY + i);
                    }
                }
                break;
            case 4://由下往上绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX - i, posY - i, posX + i, posY - i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX - i, posY - 1 - i, posX + i, posY - 1 - i);
                    }
                }
                break;
            case 6://由左往右绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX + i, posY - i, posX + i, posY + i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX + 1 + i, posY - i, posX + 1 + i, posY + i);
                    }
                }
                break;
        }
    }

    /**
     * Keys 4 and 8 step the volume down or up by 10, clamped to 0..100. When neither key is
     * pressed, setVolume is not called.
     */
    public static void adjustVolume() {
        int volBack = sndBgIndex;
        if (isKeyPressed(4)) {
            volBack -= 10;
            if (volBack < 0) {
                volBack = 0;
            }
        } else if (isKeyPressed(8)) {
            volBack += 10;
            if (volBack > 100) {
                volBack = 100;
            }
        } else {
            return;
        }

        setVolume(volBack);
    }

    /**
     * Draws ten bars, each 7 px further right and 2 px taller, with their bottoms aligned at posY
     * + 3. Bar i is filled while i * 10 < volume, so a volume of 50 fills five bars.
     */
    public static void drawVolumeBar(Graphics g, int posX, int posY) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        //绘制音量标尺
        g.setColor(61440);
        int volBackup = 0;
        int winX = posX - 36;
        int winY = posY;
        int winW = 5;
        int winH = 3;
        int step = 10;
        int perWidth = 7;
        int perHeight = 2;
        for (int i = 0; i < step; i++) {
            if (volBackup < sndBgIndex) {
                g.setColor(61440);
                g.fillRect(winX, winY, winW, winH);
            }
            g.setColor(0);
            g.drawRect(winX, winY, winW, winH);
            winX += perWidth;
            winY -= perHeight;
            winH += perHeight;
            volBackup += 100 / step;
        }

        //绘制左右箭头
        drawArrow(g, posX - 35 - 20, posY - 5, 6, 0, 11571280);
        drawArrow(g, posX + 35 + 20, posY - 5, 2, 0, 11571280);
    }

    /**
     * 判断声音是否循环
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only looping sounds restart at end of media. The restart uses sndIndex, the last started
        // sound, not the player that sent the event.
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                if (loopSound) {
                    playSound(sndIndex, loopSound);
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadResources(String[] sounds) {
        GameScreen.sounds = sounds;
        players = new Player[GameScreen.sounds.length];

        for (int i = 0; i < players.length; i++) {
            createSound(i, GameScreen.sounds[i]);
        }
    }

    /**
     * The cached volume control may belong to the closed player, so it is always cleared.
     */
    private static void freeSound(int index) {
        stopSound(index);

        if (players[index] != null) {
            try {
                players[index].close();
            } catch (Exception e) {
            }
        }

        players[index] = null;

        if (index == sndIndex) {
            sndIndex = -1;
        }
        if (index == preSndIndex) {
            preSndIndex = -1;
        }

        volControl = null;
    }

    /**
     * Players are stopped before being closed, and every slot and index is reset so later calls
     * start from nothing.
     */
    private static void freeResources() {
        stopAllSounds();

        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].close();
                } catch (Exception e) {
                }
            }
            players[i] = null;
        }

        sndIndex = -1;
        preSndIndex = -1;
        volControl = null;
        System.gc();
    }

    /**
     * The MIME type comes from the text after the first dot: "mid" gives audio/midi and anything
     * else gives audio/x-wav. A path with no dot yields the whole path as the type, so it is
     * treated as wav. Any failure is swallowed and the slot stays null.
     */
    private static void createSound(int soundIndex, String soundPath) {
        try {
            String soundType = soundPath.substring(soundPath.indexOf(".") + 1);
            System.out.println(new StringBuffer().append("sound type = ").append(soundType).toString());

            //创建播放器
            players[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(ImageLoader.loadBytes(soundPath,
                            Config.resourceFile)),
                    new StringBuffer().append("audio/").append(
                            soundType.equals("mid") ? "midi" : "x-wav").toString());

            // A prefetched player gives up its resources until playSound prefetches it again.
            if (players[soundIndex].getState() == Player.PREFETCHED) {
                players[soundIndex].deallocate();
            }

            //注册事件监听器
            players[soundIndex].addPlayerListener(GameScreen.soundListener);
        } catch (Exception e) {
        }
    }

    /**
     * The volume is the only mute switch. At zero a looping request only records its index, so
     * setVolume can start it when the volume is raised again.
     */
    private static void playSound(int sndIndex, boolean loop) {
        if (sndBgIndex == 0) {
            if (loop) {
                GameScreen.sndIndex = sndIndex;
                preSndIndex = GameScreen.sndIndex;
            }
            return;
        }

        if (sndIndex < 0) {
            return;
        }

        loopSound = loop;

        try {
            if (players[sndIndex] == null) {
                createSound(sndIndex, sounds[sndIndex]);
            }

            // The state numbers are the MIDP Player states. Unrealized (100) falls through to
            // realize and then prefetch, realized (200) only prefetches, and prefetched (300) is
            // ready. Started (400) returns so a playing sound is not restarted, and closed or
            // unknown states are skipped.
            switch (players[sndIndex].getState()) {
                case 100:
                    players[sndIndex].realize();
                case 200:
                    players[sndIndex].prefetch();
                    break;
                case 300:
                    break;
                case 400:
                    return;
                default:
                    return;
            }

            // The volume control is fetched again only when switching to a different player.
            // Clearing it first means a failed lookup leaves no control tied to the old player.
            if ((GameScreen.sndIndex != sndIndex)
                    && (sndBgIndex > 0)) {
                volControl = null;
                volControl = (VolumeControl) ((Controllable) players[sndIndex])
                        .getControl("VolumeControl");
                volControl.setLevel(sndBgIndex);
            }

            players[sndIndex].start();
            GameScreen.sndIndex = sndIndex;
        } catch (Exception e) {
        }
    }

    /**
     * At zero this remembers the player that was playing and stops every player directly.
     * stopSound cannot be used here because it does nothing once the volume is zero. Raising the
     * volume again restarts the remembered sound as a loop.
     */
    private static void setVolume(int volume) {
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }

        sndBgIndex = volume;
        if (volControl != null) {
            volControl.setLevel(sndBgIndex);
        }

        if (sndBgIndex == 0) {
            if ((preSndIndex == -1) && (sndIndex != -1)) {
                preSndIndex = (players[sndIndex].getState() == Player.STARTED) ? sndIndex
                        : -1;
            }

            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        players[i].stop();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (preSndIndex != -1) {
            System.out.println(new StringBuffer().append("sndPauseIdx")
                    .append(preSndIndex).toString());
            playSound(preSndIndex, true);
            preSndIndex = -1;
        }
    }

    /**
     * 停止特定句柄的声音的播放
     */
    private static void stopSound(int soundIndex) {
        // With the volume at zero this does nothing.
        if (sndBgIndex == 0) {
            return;
        }
        if (players[soundIndex] != null) {
            try {
                players[soundIndex].stop();
            } catch (Exception e) {
            }
        }
    }

    private static void stopAllSounds() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                stopSound(i);
            }
        }
    }


    public static void saveOptions() {
        byte[] optionData = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The byte order here is the record layout that loadOptions reads back, 12 bytes in
            // all. Values outside a byte's range keep only their low 8 bits.
            dos.writeByte((byte) sndBgIndex);

            dos.writeByte((byte) recastScale);

            dos.writeByte((byte) (isMuted ? 1 : 0));

            dos.writeByte((byte) SmsPurchase.totalSent);

            dos.writeByte((byte) nextScene);

            dos.writeByte((byte) ((!isAutoSave) ? 0 : 1));
            dos.writeByte((byte) ((!isLookState) ? 0 : 1));
            dos.writeByte((byte) ((!isOriginalMaps) ? 0 : 1));
            dos.writeByte((byte) SmsPurchase.sentCount);

            dos.writeByte((byte) GameConstants.initialByte);
            dos.writeByte((byte) GameConstants.secondByte);
            dos.writeByte((byte) ((!isRun) ? 0 : 1));

            optionData = baos.toByteArray();

            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BaseScreen.saveRecord(optionData, "jx2option");

    }

    private static void loadOptions() {
        byte[] optionData = loadRecord("jx2option");

        if (optionData != null) {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            try {
                bais = new ByteArrayInputStream(optionData);
                dis = new DataInputStream(bais);

                // Fields are read in the same order as saveOptions writes them. A record shorter
                // than 12 bytes stops with an EOFException, and the fields read before that point
                // keep their new values.
                sndBgIndex = dis.readByte();

                recastScale = (byte) dis.readByte();

                isMuted = (dis.readByte() == 1);

                SmsPurchase.totalSent = dis.readByte();

                nextScene = dis.readByte();

                isAutoSave = (dis.readByte() == 1);
                isLookState = (dis.readByte() == 1);
                isOriginalMaps = (dis.readByte() == 1);
                SmsPurchase.sentCount = dis.readByte();

                GameConstants.initialByte = (byte) dis.readByte();
                GameConstants.secondByte = (byte) dis.readByte();
                isRun = (dis.readByte() == 1);

                dis.close();
                bais.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveGame() {
        byte[] gameData = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            //当前级别
            dos.writeShort(level);

            //属性
            dos.writeShort(strPoint);
            dos.writeShort(defPoint);
            dos.writeShort(dexPoint);

            dos.writeShort(buffSum);

            //钱
            dos.writeInt(money);

            //掉落率水平
            dos.writeShort(World.current.itemRateModifier);

            //光标位置
            dos.writeShort(bag_pos);

            //时间
            dos.writeInt(time);

            //连斩
            dos.writeShort(num5);

            dos.writeShort(pointToDistribute);
            for (int i = 0; i < GameConstants.byteBuffer.length; i++) {
                dos.writeByte(GameConstants.byteBuffer[i]);
            }

            dos.writeInt(BaseScreen.tutorialProgress);

            dos.writeByte(World.areaId);
            dos.writeByte(World.sceneId);
            dos.writeByte(World.mode);
            dos.writeByte(World.posX);
            dos.writeByte(World.posY);
            dos.writeByte(World.facing);
            dos.writeByte(World.stepIndex);
            dos.writeShort(World.eventId);
            dos.writeUTF(BaseScreen.phone);

            //背包
            byte[] bagData = bag.toBytes();
            // The length prefix tells a reader how many inventory bytes follow.
            dos.writeInt(bagData.length);
            dos.write(bagData);

            for (int i = 0; i < npcArr.length; i++) {
                dos.writeShort(npcArr[i][0]);
                dos.writeByte(npcArr[i][1]);
                dos.writeByte(npcArr[i][2]);
                dos.writeByte(npcArr[i][3]);
            }

            for (int i = 0; i < roleArr.length; i++) {
                dos.writeShort(roleArr[i][0]);
                dos.writeByte(roleArr[i][1]);
                dos.writeByte(roleArr[i][2]);
                dos.writeByte(roleArr[i][3]);
            }

            // Level and time entries are interleaved per index, and each time is stored in 16
            // bits.
            for (int i = 0; i < levelArr.length; i++) {
                dos.writeByte(levelArr[i]);

                dos.writeShort(timeArr[i]);
            }
            // Only the first column of each goodsArr row is saved.
            for (int i = 0; i < goodsArr.length; i++) {
                dos.writeByte(goodsArr[i][0]);
            }
            for (int i = 0; i < GameConstants.boolArray.length; i++) {
                dos.writeByte(GameConstants.boolArray[i] ? 1 : 0);
            }

            gameData = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BaseScreen.saveRecord(gameData, "jx2");
        System.out.println("RMS save OK");
    }

}
