import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map and its actors. A map file "map<n>.txt" holds "width height startX startY", one row of
 * tile letters per line ('a' is tile 0; tiles from 16 up are walls; 12 is tall grass, 13 shallow
 * water), then one actor per line: "kind x y direction mode event action level", in tiles. The
 * events of each map come from the script Config.loadScript reads; their commands are
 * "say speaker side text" (a dialogue page), "run id" (GameScreen.runScript until it returns true)
 * and "go map mode x y direction" (a change of map).
 */
public final class World {

    /** Kinds beyond GameConstants.animationFiles: the grass over feet, and the splash of water. */
    private static final String[] EXTRA_FILES = {"grass.ani", "splash1.ani"};
    private static final int EXTRA_KIND = 85;
    private static final int TALK_LINES = 3;

    public static int enemyCount = 40;
    public static Actor[] actors = new Actor[0];
    public static int count;
    public static Actor player;
    public static ImageCache[] layers = new ImageCache[EXTRA_KIND + EXTRA_FILES.length];
    /** The map being played, an index of GameConstants.locationNames. */
    public static int scene;
    public static boolean pvpMode;
    public static boolean hudVisible = true;

    /** Where the hero came in, kept in the save: map, mode, tile, direction, flag, entry event and its map. */
    public static byte mapGroup;
    public static byte mapIndex;
    public static byte startX;
    public static byte startY;
    public static byte startDir;
    public static byte startFlag;
    public static byte entryId = -1;
    public static short entryMap;

    private static GameScreen host;
    private static byte[] table;
    private static int width;
    private static int height;
    private static byte[] tiles = new byte[0];
    private static Image[] tileImages = new Image[32];
    private static boolean loaded;
    private static int camX;
    private static int camY;
    private static int shake;
    private static boolean moving;
    private static boolean aiming;
    private static int[] pending;
    private static int pendingTicks;
    private static String[] eventLines;
    private static int eventStep;
    private static String[] talkLines;
    private static int talkPage;
    private static int talkSpeaker;
    private static int talkSide;

    public static void attach(GameScreen screen) {
        host = screen;
    }

    public static void loadTable(byte[] data) {
        table = data;
    }

    /** Takes the actor pool, the hero first, and reads every animation set. */
    public static void load(String[] files, Enemy[] pool) {
        actors = pool;
        count = pool.length;
        player = actors[0];
        for (int i = 0; i < layers.length; i++) {
            String name = i < files.length ? files[i]
                    : i >= EXTRA_KIND ? EXTRA_FILES[i - EXTRA_KIND] : null;
            if (name == null) {
                continue;
            }
            try {
                layers[i] = new ImageCache();
                layers[i].load(new DataInputStream(new ByteArrayInputStream(
                        ImageLoader.loadBytes(name, Config.cacheFiles))));
            } catch (Exception e) {
                System.out.println("bad animation " + name);
                layers[i] = null;
            }
        }
    }

    public static void placeActor(Actor actor, int x, int y, boolean add) {
        if (x >= 0) {
            actor.posX = x;
        }
        if (y >= 0) {
            actor.posY = y;
        }
        actor.active = add;
        actor.visible = add;
    }

    /** Takes a free actor and starts it; null when the pool is used up. */
    public static Actor spawn(int mode, int event, int kind, int gid, int dir, int flags, int hp, int x, int y) {
        Actor actor = take(mode, event, flags);
        if (actor != null) {
            actor.hp = hp;
            start(actor, kind, gid, dir, x, y);
        }
        return actor;
    }

    private static Actor take(int mode, int event, int flags) {
        for (int i = 1; i < count; i++) {
            Actor actor = actors[i];
            if (!actor.active) {
                actor.reset();
                actor.type = 0;
                actor.mode = (byte) mode;
                actor.event = event;
                actor.flags = flags;
                return actor;
            }
        }
        return null;
    }

    private static void start(Actor actor, int kind, int gid, int dir, int x, int y) {
        actor.kind = kind;
        actor.layer = kind >= 0 && kind < layers.length ? layers[kind] : null;
        actor.posX = x;
        actor.posY = y;
        actor.setDirection(dir);
        actor.changeState(gid, true);
        placeActor(actor, -1, -1, true);
        ((Enemy) actor).prepareTurn();
    }

    /** Takes an actor out of the world; a monster with an event runs it as it goes. */
    public static void removeActor(Actor actor) {
        if (actor.mode >= 0 && actor.event >= 0) {
            startEvent(actor.event);
        }
        actor.reset();
    }

    public static void releaseAll() {
        loaded = false;
        tiles = new byte[0];
        tileImages = new Image[tileImages.length];
        for (int i = 0; i < count; i++) {
            actors[i].reset();
        }
        eventLines = null;
        talkLines = null;
        pendingTicks = 0;
    }

    public static int cameraX() {
        return camX + (shake > 0 || aiming ? (BaseScreen.frameCount & 1) * 4 - 2 : 0);
    }

    public static int cameraY() {
        return camY;
    }

    public static int getTile(int layer, int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return -1;
        }
        return tiles[y * width + x];
    }

    /** Whether the feet may stand at pixel (x, y). */
    public static boolean canStand(int x, int y) {
        int left = getTile(0, (x - 5) / Config.tileSize, y / Config.tileSize);
        int right = getTile(0, (x + 5) / Config.tileSize, y / Config.tileSize);
        return left >= 0 && left < 16 && right >= 0 && right < 16 && x >= 5;
    }

    /** Starts a change of map: the screen loads for a moment, then the new map opens. */
    public static void triggerEvent(int map, int mode, int x, int y, int dir, int flag, boolean reload, int entry) {
        host.startTransition(false);
        eventLines = null;
        talkLines = null;
        pending = new int[]{map, mode, x, y, dir, flag, reload ? 1 : 0, entry};
        pendingTicks = 5;
        Controller.setState(Controller.STATE_LOADING);
    }

    /** Sends the hero to map n, at the start its file names. */
    public static void setScene(int n) {
        triggerEvent(n, 2, -1, -1, 4, 0, false, -1);
    }

    /** Opens map, puts the hero on tile (x, y) facing dir and runs event entry, if any. */
    public static void loadMap(int map, int mode, int x, int y, int dir, int flag, boolean reload, int entry) {
        String text;
        try {
            text = new String(ImageLoader.loadBytes("map" + map + ".txt", false), "UTF-8");
        } catch (Exception e) {
            System.out.println("no map " + map);
            return;
        }
        int[] head = numbers(line(text, 0), 4);
        width = head[0];
        height = head[1];
        if (x < 0) {
            x = head[2];
            y = head[3];
        }
        scene = map;
        mapGroup = (byte) map;
        mapIndex = (byte) mode;
        startX = (byte) x;
        startY = (byte) y;
        startDir = (byte) dir;
        startFlag = (byte) flag;
        entryId = (byte) entry;
        entryMap = (short) map;
        tiles = new byte[width * height];
        for (int row = 0; row < height; row++) {
            String letters = line(text, row + 1);
            for (int col = 0; col < width; col++) {
                int tile = letters.charAt(col) - 'a';
                tiles[row * width + col] = (byte) tile;
                if (tileImages[tile] == null) {
                    tileImages[tile] = ImageLoader.load("tile" + tile + Config.imageExtension, Config.cacheFiles, 0, 0);
                }
            }
        }
        for (int i = 1; i < count; i++) {
            actors[i].reset();
        }
        for (int n = height + 1; line(text, n).length() > 0; n++) {
            int[] a = numbers(line(text, n), 8);
            Actor actor = take(a[4], a[5], 6);
            if (actor != null) {
                actor.action = (byte) a[6];
                actor.type = (byte) a[7];
                start(actor, a[0], 0, a[3], a[1] * Config.tileSize + Config.tileSize / 2, a[2] * Config.tileSize + Config.tileSize - 4);
            }
        }
        player.posX = x * Config.tileSize + Config.tileSize / 2;
        player.posY = y * Config.tileSize + Config.tileSize - 4;
        player.setDirection(dir);
        player.setForwardSpeed(0);
        placeActor(player, -1, -1, true);
        eventLines = null;
        talkLines = null;
        pendingTicks = 0;
        moving = false;
        aiming = false;
        loaded = true;
        follow();
        host.resetToTitle();
        host.checkScriptEvents();
        if (hasEvent(entry)) {
            entryId = -1;
            startEvent(entry);
        } else {
            Controller.setState(Controller.STATE_READY);
        }
    }

    private static String line(String text, int n) {
        int start = 0;
        for (int i = 0; i < n; i++) {
            start = text.indexOf('\n', start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = text.indexOf('\n', start);
        return text.substring(start, end == -1 ? text.length() : end).trim();
    }

    private static int[] numbers(String text, int n) {
        int[] values = new int[n];
        int at = 0;
        for (int i = 0; i < n; i++) {
            while (at < text.length() && text.charAt(at) == ' ') {
                at++;
            }
            int end = text.indexOf(' ', at);
            if (end == -1) {
                end = text.length();
            }
            values[i] = Integer.parseInt(text.substring(at, end));
            at = end;
        }
        return values;
    }

    /** The text after the first n words of a command. */
    private static String rest(String text, int n) {
        int at = 0;
        for (int i = 0; i < n; i++) {
            at = text.indexOf(' ', at) + 1;
        }
        return text.substring(at);
    }

    /** Whether the map being played has event id. */
    private static boolean hasEvent(int id) {
        return id >= 0 && scene < Config.events.length && id < Config.events[scene].length;
    }

    private static void startEvent(int id) {
        if (!hasEvent(id)) {
            return;
        }
        eventLines = Config.events[scene][id];
        eventStep = 0;
        talkLines = null;
        Controller.setState(Controller.STATE_GAME);
        player.setForwardSpeed(0);
        ((Enemy) player).startIdle();
    }

    /** Runs the event's commands until one has to wait for the player or the script. */
    private static void runEvent() {
        while (eventLines != null && eventStep < eventLines.length) {
            String command = eventLines[eventStep];
            String op = command.substring(0, command.indexOf(' '));
            if (op.equals("say")) {
                if (talkLines == null) {
                    int[] who = numbers(rest(command, 1), 2);
                    talkSpeaker = who[0];
                    talkSide = who[1];
                    talkPage = 0;
                    talkLines = Controller.showPopup(rest(command, 3), null, Config.viewWidth - 16);
                    return;
                }
                if (!BaseScreen.isConfirmPressed()) {
                    return;
                }
                if (++talkPage * TALK_LINES < talkLines.length) {
                    return;
                }
                talkLines = null;
            } else if (op.equals("run")) {
                if (!host.runScript((byte) numbers(rest(command, 1), 1)[0])) {
                    return;
                }
            } else if (op.equals("go")) {
                int[] a = numbers(rest(command, 1), 5);
                triggerEvent(a[0], a[1], a[2], a[3], a[4], 0, false, -1);
                return;
            }
            eventStep++;
        }
        eventLines = null;
    }

    /** Plays every actor on; the map's monsters in sight think, unless an event holds the world. */
    public static void updateActors() {
        if (!isPlaying()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Actor actor = actors[i];
            if (!actor.active) {
                continue;
            }
            actor.update();
            if (i > 0 && actor.active && eventLines == null && (actor.flags & Actor.SUMMONED) == 0
                    && (actor.sightRange == 0 || actor.withinRange(player, actor.sightRange))) {
                actor.updateState((byte) 100);
            }
        }
    }

    /** Changes map when one is due, runs the event, lets the hero talk, and moves the camera. */
    public static void updateObjects() {
        if (pendingTicks > 0) {
            if (--pendingTicks == 0) {
                loadMap(pending[0], pending[1], pending[2], pending[3], pending[4], pending[5], pending[6] == 1, pending[7]);
            }
            return;
        }
        if (!loaded) {
            return;
        }
        if (eventLines != null) {
            runEvent();
        } else if (BaseScreen.isKeyPressed(BaseScreen.MASK_FIRE)) {
            for (int i = 1; i < count; i++) {
                Actor actor = actors[i];
                if (actor.active && actor.mode < 0 && (actor.event >= 0 || actor.action >= 0)
                        && player.canReach(actor, 24, 8, 24, 8)) {
                    if (actor.event >= 0) {
                        actor.turnToward(player);
                        startEvent(actor.event);
                    } else {
                        ((Enemy) actor).performAction(actor.action);
                    }
                    break;
                }
            }
        }
        if (eventLines == null && pendingTicks == 0 && Controller.getState() != Controller.STATE_READY) {
            Controller.setState(Controller.STATE_READY);
        }
        if (shake > 0) {
            shake--;
        }
        follow();
    }

    private static void follow() {
        camX = clamp(player.posX - Config.viewWidth / 2, width * Config.tileSize - Config.viewWidth);
        camY = clamp(player.posY - Config.viewHeight / 2, height * Config.tileSize - Config.viewHeight);
    }

    private static int clamp(int value, int max) {
        if (max < 0) {
            return max / 2;
        }
        return value < 0 ? 0 : value > max ? max : value;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, Config.viewWidth, Config.viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, Config.viewWidth, Config.viewHeight);
        if (!isPlaying()) {
            host.paintLoading(g);
            return;
        }
        int cx = cameraX();
        int cy = cameraY();
        for (int row = Math.max(0, cy / Config.tileSize); row < height && row * Config.tileSize < cy + Config.viewHeight; row++) {
            for (int col = Math.max(0, cx / Config.tileSize); col < width && col * Config.tileSize < cx + Config.viewWidth; col++) {
                Image tile = tileImages[tiles[row * width + col]];
                if (tile != null) {
                    g.drawImage(tile, col * Config.tileSize - cx, row * Config.tileSize - cy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        int[] order = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (actors[i].active) {
                int at = n++;
                while (at > 0 && actors[order[at - 1]].posY > actors[i].posY) {
                    order[at] = order[at - 1];
                    at--;
                }
                order[at] = i;
            }
        }
        for (int i = 0; i < n; i++) {
            actors[order[i]].paint(g);
        }
        for (int i = 0; i < n; i++) {
            actors[order[i]].paintOverlay(g);
        }
        if (talkLines != null) {
            int lineHeight = Controller.fontHeight + Controller.lineGap;
            int boxHeight = lineHeight * TALK_LINES + 8;
            int y = Config.viewHeight - boxHeight;
            host.drawFrame(g, 0, y, Config.viewWidth, boxHeight);
            host.paintNameTag(g, (byte) talkSide, y, (byte) talkSpeaker);
            g.setClip(0, 0, Config.viewWidth, Config.viewHeight);
            for (int i = 0; i < TALK_LINES && talkPage * TALK_LINES + i < talkLines.length; i++) {
                host.drawShadowText(g, talkLines[talkPage * TALK_LINES + i], 8, y + 4 + i * lineHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
            host.paintHeadIcon(g);
        }
    }

    /** The map as an image of one pixel a tile, in the colours GameScreen gives walkable ground. */
    public static Image renderMap(int layer) {
        Image image = Image.createImage(Math.max(1, width), Math.max(1, height));
        Graphics g = image.getGraphics();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int tile = getTile(layer, col, row);
                int color = host.getColorForFlag(tile < 16 ? 1 : 0);
                g.setColor(color == -1 ? 0 : color);
                g.fillRect(col, row, 1, 1);
            }
        }
        return image;
    }

    /** Shakes the screen for ticks updates. */
    public static void setTypeFlag(int ticks, boolean vertical) {
        shake = ticks;
    }

    public static void setMoving(boolean on) {
        moving = on;
    }

    /** While set, a skill is striking and the screen shakes. */
    public static void setAiming(boolean on) {
        aiming = on;
    }

    public static boolean hasTargets() {
        return moving;
    }

    /** The HUD gives way to a talk box, which stands at the bottom of the screen. */
    public static boolean isHudHidden() {
        return !hudVisible || talkLines != null;
    }

    public static boolean isEventRunning() {
        return eventLines != null;
    }

    /** A map is up and no change of map is under way. */
    public static boolean isPlaying() {
        return loaded && pendingTicks == 0;
    }

    public static boolean isReady() {
        return isPlaying() && eventLines == null;
    }

    public static boolean isBusy() {
        return !isReady();
    }
}
