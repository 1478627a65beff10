import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something placed in the world: the hero, a monster, an NPC, an effect or a pickup. Its kind
 * picks the animation set World.layers[kind]; gid is the animation playing. Directions
 * are 0 up, 2 right, 4 down, 6 left. Speeds are fixed point, 1024 to a pixel per update.
 */
public class Actor {

    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    /** Set on flags by World when the last step ran into a wall. */
    public static final int BLOCKED = 0x4000;
    /** Flags of effects that pass over walls. */
    public static final int NO_CLIP = 0x10;
    /** Flags of actors drawn above all the others. */
    public static final int ON_TOP = 0x8000;
    /** Flags of the monsters a monster's attack summons: only the map's own monsters think. */
    public static final int SUMMONED = 0x8;

    public boolean active;
    public boolean visible;
    public int posX;
    public int posY;
    public int offsetY;
    public int kind;
    public short gid;
    public int frameIndex;
    public int frameTime;
    public boolean finished;
    public ImageCache layer;
    public int hp;
    public int maxHp;
    /** The monster type, a row of Config.monsterStats. */
    public byte type;
    public int flags;
    /** The AI mode; -1 for actors that have none. */
    public byte mode = -1;
    public int moveSpeed;
    /** Left, top, right, bottom of the body, relative to the feet. */
    public int[] hitBox = {-8, -16, 8, 0};
    /** The frame and tick of the animation at the last updateState. */
    public int attackRange;
    public int attackDelay;
    public int waitTicks;
    public int actionTick;
    /** How far the hero may be for the AI to notice him; 0 for always. */
    public int sightRange;
    /** The event the actor runs when the hero talks to it or it dies, or -1. */
    public int event = -1;
    /** The Enemy.performAction id the hero triggers on it, or -1. */
    public byte action = -1;

    private int direction;
    private int speed;
    private int travelled;
    private Image shadow;

    /** Frees the actor for the pool; a free actor counts as the harmless kind 0. */
    public void reset() {
        kind = 0;
        active = false;
        visible = false;
        mode = -1;
        flags = 0;
        speed = 0;
        travelled = 0;
        offsetY = 0;
        event = -1;
        action = -1;
        sightRange = 0;
        shadow = null;
    }

    public void changeState(int anim, boolean restart) {
        if (gid != anim || restart) {
            gid = (short) anim;
            frameIndex = 0;
            frameTime = 0;
            finished = false;
        }
    }

    public void setFrame(int index) {
        frameIndex = index;
        frameTime = 0;
    }

    public void setDirection(int dir) {
        direction = dir & 7;
    }

    public int getDirection() {
        return direction;
    }

    /** Moves forward at this speed. */
    public void setForwardSpeed(int forward) {
        speed = forward;
    }

    /** Moves backward at this speed. */
    public void setBackwardSpeed(int backward) {
        speed = -backward;
    }

    public void setMode(byte newMode) {
        mode = newMode;
    }

    public void setHp(int value) {
        hp = value < 0 ? 0 : value > maxHp ? maxHp : value;
    }

    public void addHp(int amount) {
        setHp(hp + amount);
    }

    public void clearInput() {
        speed = 0;
    }

    /** Sets the image drawn under the actor's feet. */
    public void setShadow(Image image, int color) {
        shadow = image;
    }

    public void setBounds(int sight, int reach, int size) {
        sightRange = sight;
        hitBox[0] = -size / 2;
        hitBox[1] = -size;
        hitBox[2] = size / 2;
        hitBox[3] = 0;
    }

    public int screenX() {
        return posX - World.cameraX();
    }

    public int screenY() {
        return posY - World.cameraY() + offsetY;
    }

    /** Whether other is no more than range away on either axis. */
    public boolean withinRange(Actor other, int range) {
        return Math.abs(other.posX - posX) <= range && Math.abs(other.posY - posY) <= range;
    }

    /** Whether the two bodies overlap, each grown by margin. */
    public boolean overlaps(Actor other, int margin) {
        return posX + hitBox[0] - margin <= other.posX + other.hitBox[2]
                && other.posX + other.hitBox[0] <= posX + hitBox[2] + margin
                && posY + hitBox[1] - margin <= other.posY + other.hitBox[3]
                && other.posY + other.hitBox[1] <= posY + hitBox[3] + margin;
    }

    /**
     * Whether other stands in the box in front of the actor: facing sideways, from back behind to
     * reachX ahead and within side*2 up or down; facing up or down, from side behind to reachY
     * ahead and within back*2 across.
     */
    public boolean canReach(Actor other, int reachX, int back, int reachY, int side) {
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        if (direction == 2 || direction == 6) {
            int ahead = direction == 2 ? dx : -dx;
            return ahead >= -back && ahead <= reachX && Math.abs(dy) <= side * 2;
        }
        int ahead = direction == 4 ? dy : -dy;
        return ahead >= -side && ahead <= reachY && Math.abs(dx) <= back * 2;
    }

    /** The direction, of the four, that points most nearly at (x, y). */
    public int directionTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? 2 : 6;
        }
        return dy > 0 ? 4 : 0;
    }

    /** Turns to face other. */
    public void turnToward(Actor other) {
        setDirection(directionTo(other.posX, other.posY));
    }

    /** Turns towards (x, y) and walks at moveSpeed, in eighths of a pixel. */
    public void moveToward(int x, int y) {
        setDirection(directionTo(x, y));
        setForwardSpeed(moveSpeed << 7);
    }

    /** Plays the animation on and takes a step at the current speed. */
    public void update() {
        if (layer != null && kind >= 0) {
            int anim = layer.animationFor(gid, direction);
            if (++frameTime >= layer.ticksAt(anim, frameIndex % layer.length(anim))) {
                frameTime = 0;
                if (++frameIndex >= layer.length(anim)) {
                    frameIndex = 0;
                    finished = true;
                }
            }
        }
        if (speed != 0) {
            travelled += speed;
            int step = travelled / 1024;
            travelled -= step * 1024;
            int x = posX + DX[direction] * step;
            int y = posY + DY[direction] * step;
            if ((flags & NO_CLIP) != 0 || World.canStand(x, y)) {
                posX = x;
                posY = y;
                flags &= ~BLOCKED;
            } else {
                flags |= BLOCKED;
            }
        }
    }

    /** Notes the frame and tick the animation stands at, for the AI that follows. */
    public void updateState(byte tick) {
        attackRange = frameIndex;
        attackDelay = frameTime;
    }

    public void paint(Graphics g) {
        if ((flags & ON_TOP) == 0) {
            draw(g);
        }
    }

    public void paintOverlay(Graphics g) {
        if ((flags & ON_TOP) != 0) {
            draw(g);
        }
    }

    private void draw(Graphics g) {
        if (!visible || layer == null || kind < 0) {
            return;
        }
        int x = screenX();
        int y = screenY();
        g.setClip(0, 0, Config.viewWidth, Config.viewHeight);
        if (shadow != null) {
            g.drawImage(shadow, x, posY - World.cameraY(), Graphics.HCENTER | Graphics.VCENTER);
        }
        int anim = layer.animationFor(gid, direction);
        layer.paint(g, layer.frameAt(anim, frameIndex % layer.length(anim)), x, y,
                layer.directional && direction == 6, false);
    }
}
