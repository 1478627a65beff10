/*
 * Runs the per-kind behaviour and drawing of the world's actors, with kind, and for some kinds
 * gid, choosing the branch: combat actors with HP, rising numbers, item and equipment pickups,
 * chests, stun effects and timed attack effects. Each frame update() advances the timed kinds, and
 * updateState() runs the chase-and-attack mode machine and the stun countdown for combat actors.
 * paint() and paintOverlay() draw pickups, tile-12 frames, health bars, buff icons and rising
 * numbers from the same counters. prepareTurn() zeroes stateTicks and loads HP and speed, so timed
 * kinds count from its call; reset() clears the timers and releases any stun effect actor.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor
{
    /**
     * Counts updates since prepareTurn or reset. It sets the lifetime of timed kinds (8 or 11
     * updates for numbers, 100 for pickups, at most 11 for kind -8), and paint reuses it for the
     * rise, blink and bob.
     */
    public int stateTicks;
    /**
     * When true, a number actor is drawn with the critical image section, and on its first update
     * a strip across the whole view is drawn as well.
     */
    public boolean critical;
    /**
     * Upper limit for hpBarTime, which advances once per painted overlay. With the default of 100
     * the bar stays for about 101 overlay paints.
     */
    public short hpBarDuration;
    public int hpBarTime;
    /**
     * Slot passed to GameScreen.drawSlotIcon while buffTime is running. reset leaves both buff
     * fields as they are.
     */
    public int buffSkill;
    public int buffTime;
    /**
     * Only the value 0 makes the mode-9 stun branch act, and the stun code sets it back to -1 when
     * the stun ends or the actor dies.
     */
    public int stunState;
    /**
     * Counts mode-9 updates. A value of 1 spawns the effect, and a value above the duration ends
     * the stun.
     */
    public int stunTime;
    /**
     * Actor spawned at the start of a stun. This class resets it and drops the reference on stun
     * end, death and reset.
     */
    public Enemy stunEffect;
    
    public Enemy() {
        // -1 in hpBarTime, buffTime and stunState means the effect is inactive.
        this.stateTicks = 0;
        this.critical = false;
        this.hpBarDuration = 100;
        this.hpBarTime = -1;
        this.buffSkill = 0;
        this.buffTime = -1;
        this.stunState = -1;
        this.stunTime = 0;
    }
    
    /**
     * Only kind 0 is sent back to animation state 0; every other kind is left unchanged.
     */
    public final void startIdle() {
        if (this.kind == 0) {
            this.changeState(0, false);
        }
    }
    
    public final void update() {
        // While locked, super.update() is skipped as well, so animation, the buff and every state
        // timer pause together.
        if (this.isActionLocked()) {
            return;
        }
        super.update();
        // The buff lasts 600 updates. -1 means no buff, and stats are recalculated when
        // it ends.
        if (this.buffTime != -1) {
            ++this.buffTime;
            if (this.buffTime > 600) {
                this.buffTime = -1;
                GameScreen.recalcStats();
            }
        }
        // Number kinds -2, -3 and -5 last 8 updates, since reset fires once stateTicks reaches 8.
        // The return skips every later branch.
        if (this.kind == -2 || this.kind == -3 || this.kind == -5) {
            ++this.stateTicks;
            if (this.stateTicks > 7) {
                this.reset();
            }
            return;
        }
        // Kind -4 lasts 11 updates, ending at stateTicks 11.
        if (this.kind == -4) {
            ++this.stateTicks;
            if (this.stateTicks > 10) {
                this.reset();
            }
        }
        else if (this.kind == -6 || this.kind == -7) {
            ++this.stateTicks;
            if (this.stateTicks > 100) {
                this.reset();
                return;
            }
            if (this.overlaps(World.player, 1)) {
                if (this.kind == -6) {
                    boolean added;
                    short itemId;
                    // The pickup's gid is the item id. On success, message 1 is shown and the item
                    // slots are refreshed. A full bag gives message 3.
                    if (added = GameScreen.bag.addItem(itemId = this.gid)) {
                        GameScreen.showMessage((byte)1, itemId);
                        GameScreen.refreshItemSlots();
                    }
                    else {
                        GameScreen.showMessage((byte)3, itemId);
                    }
                    if (added) {
                        this.reset();
                    }
                }
                else {
                    boolean added;
                    byte message;
                    // Equipment pickups use messages 2 and 4 for success and failure, both
                    // carrying the gid.
                    if (added = GameScreen.addEquipment(this.gid)) {
                        message = 2;
                    }
                    else {
                        message = 4;
                    }
                    GameScreen.showMessage(message, this.gid);
                    if (added) {
                        this.reset();
                    }
                }
            }
        }
        else if (this.kind != 3 && this.kind != 4 && this.kind != 5 && this.kind != 86 && this.kind != 8 && this.kind != 44 && this.kind != 34) {
            // Kind 43 stays active until its animation finishes. On every update before that, each
            // active actor from index 1 that passes canAttackTarget is turned to face the player
            // and resolved with 60.
            if (this.kind == 43) {
                if (this.finished) {
                    this.reset();
                    return;
                }
                for (int i = 1; i < World.count; ++i) {
                    if (World.actors[i].active) {
                        final Enemy enemy = (Enemy)World.actors[i];
                        if (enemy.canAttackTarget()) {
                            World.player.withinRange(World.actors[i], 60);
                            enemy.turnToward(World.player);
                            GameScreen.resolveAttack(enemy, 60);
                        }
                    }
                }
            }
            else if (this.kind == 35) {
                ++this.stateTicks;
                // stateTicks has been incremented first, so it runs 1 to 13 here. Steps 1 to 7
                // turn facing from 6144 down to 0 in steps of 1024. Steps 8 to 13 raise velocity
                // from 1024 to 6144. Step 14 falls to default, which resets the actor.
                switch (this.stateTicks) {
                    default: {
                        this.setForwardSpeed(0);
                        this.reset();
                        break;
                    }
                    case 13: {
                        this.setBackwardSpeed(6144);
                        break;
                    }
                    case 12: {
                        this.setBackwardSpeed(5120);
                        break;
                    }
                    case 11: {
                        this.setBackwardSpeed(4096);
                        break;
                    }
                    case 10: {
                        this.setBackwardSpeed(3072);
                        break;
                    }
                    case 9: {
                        this.setBackwardSpeed(2048);
                        break;
                    }
                    case 8: {
                        this.setBackwardSpeed(1024);
                        break;
                    }
                    case 7: {
                        this.setForwardSpeed(0);
                        break;
                    }
                    case 6: {
                        this.setForwardSpeed(1024);
                        break;
                    }
                    case 5: {
                        this.setForwardSpeed(2048);
                        break;
                    }
                    case 4: {
                        this.setForwardSpeed(3072);
                        break;
                    }
                    case 3: {
                        this.setForwardSpeed(4096);
                        break;
                    }
                    case 2: {
                        this.setForwardSpeed(5120);
                        break;
                    }
                    case 1: {
                        this.setForwardSpeed(6144);
                        break;
                    }
                }
                for (int j = 1; j < World.count; ++j) {
                    if (World.actors[j].active) {
                        final Enemy hit = (Enemy)World.actors[j];
                        if (hit.isAttacking() && this.withinRange(hit, 30)) {
                            // Adding 4 in eight directions gives the opposite of this actor's
                            // facing, e.g. 2 becomes 6 and 6 becomes (10 & 7) = 2.
                            hit.setDirection(this.getDirection() + 4 & 0x7);
                            GameScreen.resolveAttack(hit, 51);
                        }
                    }
                }
            }
            else if (this.kind == -8) {
                ++this.stateTicks;
                this.setForwardSpeed(4096);
                World.spawn(-1, -1, 32, 0, 0, 0, 0, this.posX, this.posY);
                final Enemy target = this.findTargetWithin(16);
                if (target != null) {
                    target.setDirection(this.getDirection() + 4 & 0x7);
                    GameScreen.resolveAttack(target, 39);
                }
                // Ends after eleven updates, or earlier once the actor is BLOCKED.
                if (this.stateTicks > 10 || (this.flags & BLOCKED) != 0x0) {
                    this.setForwardSpeed(0);
                    this.reset();
                }
            }
            else if (this.kind == 32) {
                if (this.finished) {
                    this.reset();
                }
            }
            else if (this.kind == 7) {
                if (this.gid == 1 && this.finished) {
                    this.reset();
                }
            }
            else if (this.kind == 6 && this.gid == 2 && this.finished) {
                this.changeState(1, false);
                short loot = -1;
                // chestLoot holds (mapId, value) pairs. The first match sets the pair's flag in
                // chestOpened, which prepareTurn reads to choose state 1 on later turns.
                for (int k = 0; k < GameConstants.chestLoot.length; k += 2) {
                    if (GameConstants.chestLoot[k] == World.scene) {
                        loot = GameConstants.chestLoot[k + 1];
                        GameConstants.chestOpened[k >> 1] = true;
                        break;
                    }
                }
                // A loot value of -1 means no table entry matched this scene, so nothing spawns.
                // Otherwise the value goes to World.spawn together with -7, the code the pickup
                // branch above handles as equipment, 8 pixels below the chest.
                if (loot != -1) {
                    World.spawn(-1, -1, -7, loot, 0, 0, 0, this.posX, this.posY + 8);
                }
            }
        }
        else if (this.finished) {
            this.reset();
        }
    }
    
    /**
     * Returns true only for attacking kinds while the player's gid is 42, 45, 54, 57 or 60.
     * update() then returns at once, so such actors freeze completely.
     */
    public final boolean isActionLocked() {
        if (this.isAttacking()) {
            if (World.player.gid == 60) {
                return true;
            }
            if (World.player.gid == 42 || World.player.gid == 45) {
                return true;
            }
            if (World.player.gid == 57 || World.player.gid == 54) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * These 14 kinds count as combat actors. prepareTurn gives them HP and speed, paintOverlay
     * draws their health bar, and the area attacks in update search them as targets.
     */
    public final boolean isAttacking() {
        return this.kind == 21 || this.kind == 22 || this.kind == 23 || this.kind == 24 || this.kind == 25 || this.kind == 19 || this.kind == 28 || this.kind == 36 || this.kind == 37 || this.kind == 38 || this.kind == 39 || this.kind == 40 || this.kind == 41 || this.kind == 42;
    }
    
    public final boolean canAttackTarget() {
        // Attacking actors qualify, except gid 21 while the player's gid is 6, 9 or 12. Kind 7
        // qualifies in every case.
        if (this.isAttacking() && (World.player.gid != 6 && World.player.gid != 9 && World.player.gid != 12 || this.gid != 21)) {
            return true;
        }
        return this.kind == 7;
    }
    
    /**
     * Applies an action code. For codes 1, 2, 5, 6, 7 and 8 the event fires and the actor resets
     * only when GameScreen.allDone() is true; otherwise nothing changes and the action can be
     * tried again later. Codes not listed do nothing.
     */
    public final void performAction(final byte action) {
        switch (action) {
            case 0: {
                // Only the actor with gid 0 reacts to action 0, switching to animation state 2.
                if (this.gid == 0) {
                    System.out.println("dakaixiangzi");
                    this.changeState(2, false);
                    break;
                }
                break;
            }
            case 2: {
                if (GameScreen.allDone()) {
                    // Only case 2 also counts toward BaseScreen.storyProgress.
                    ++BaseScreen.storyProgress;
                    World.triggerEvent(13, 2, 18, 24, 0, 0, false, 1);
                    this.reset();
                    break;
                }
                break;
            }
            case 1: {
                if (GameScreen.allDone()) {
                    World.triggerEvent(7, 2, 15, 18, 2, 0, false, 0);
                    this.reset();
                    break;
                }
                break;
            }
            case 5: {
                if (GameScreen.allDone()) {
                    World.triggerEvent(13, 3, 6, 12, 2, 0, false, 0);
                    this.reset();
                    break;
                }
                break;
            }
            case 6: {
                if (GameScreen.allDone()) {
                    World.triggerEvent(21, 2, 17, 14, 0, 0, false, 0);
                    this.reset();
                    break;
                }
                break;
            }
            case 7: {
                if (GameScreen.allDone()) {
                    World.triggerEvent(28, 2, 9, 18, 4, 0, false, 0);
                    this.reset();
                    break;
                }
                break;
            }
            case 8: {
                if (GameScreen.allDone()) {
                    World.triggerEvent(27, 2, 13, 19, 2, 0, false, 0);
                    this.reset();
                    break;
                }
                break;
            }
            case 13: {
                // Codes 13, 3 and 4 switch the menu state to 1 and forward codes 11, 15 and 8 to
                // the active menu. The actor itself is left unchanged.
                GameScreen.setMenuState((byte)1);
                GameScreen.activeMenu.handleAction((byte)11);
                break;
            }
            case 3: {
                GameScreen.setMenuState((byte)1);
                GameScreen.activeMenu.handleAction((byte)15);
                break;
            }
            case 4: {
                GameScreen.setMenuState((byte)1);
                GameScreen.activeMenu.handleAction((byte)8);
                break;
            }
            case 11: {
                // the last active actor in the list is checked
                Enemy enemy = null;
                // Unlike the other scans in this class, this loop starts at index 0.
                for (int i = 0; i < World.count; ++i) {
                    if (World.actors[i].active) {
                        enemy = (Enemy)World.actors[i];
                    }
                }
                if (GameScreen.hasState(enemy, 22)) {
                    World.triggerEvent(36, 2, 19, 9, 6, 0, false, 0);
                    this.reset();
                    break;
                }
                break;
            }
        }
    }
    
    public final void prepareTurn() {
        // Timed states count stateTicks up from this zero, so every state's duration restarts
        // here.
        this.stateTicks = 0;
        this.critical = false;
        // Kind 1 has its offsetY set to -30.
        if (this.kind == 1) {
            this.offsetY = -30;
        }
        if (this.isAttacking()) {
            final byte type = this.type;
            int sight;
            int reach;
            // For attackers, sight is 10 tiles. Reach is 4 tiles for kind 28 and a fixed 40 for
            // the rest; e.g. with a tileSize of 16, sight is 160 and kind 28's reach is 64.
            if (this.kind == 28) {
                this.setShadow(GameScreen.uiImages[7], -1728053248);
                sight = 10 * Config.tileSize;
                reach = 4 * Config.tileSize;
            }
            else {
                this.setShadow(GameScreen.uiImages[7], -1728053248);
                sight = 10 * Config.tileSize;
                reach = 40;
            }
            this.setBounds(sight, reach, 20);
            short speed;
            // Kind 28 gets fixed stats instead of the type table.
            if (this.kind == 28) {
                this.maxHp = 299999;
                speed = 4;
            }
            else {
                // Config.monsterStats holds ten values per type: offset 0 is max HP and offset 6 is move
                // speed, e.g. type 2 reads monsterStats[20] and monsterStats[26].
                this.maxHp = Config.monsterStats[type * 10 + 0];
                speed = Config.monsterStats[type * 10 + 6];
            }
            this.moveSpeed = speed;
            // HP is refilled to the maximum on every call for attackers.
            this.hp = this.maxHp;
        }
        else if (this.kind == -6 || this.kind == -7) {
            // Pickup kinds get this fixed box, which is 16 wide and spans -20 to 4 vertically.
            this.hitBox[0] = -8;
            this.hitBox[1] = -20;
            this.hitBox[2] = 8;
            this.hitBox[3] = 4;
        }
        else if (this.kind == 12 || this.kind == 10 || this.kind == 11 || this.kind == 13 || this.kind == 14 || this.kind == 15 || this.kind == 16 || this.kind == 17 || this.kind == 18 || this.kind == 20 || this.kind == 26 || this.kind == 27) {
            // The shadow image is checked for null only on this branch. The attacker branch above
            // passes it without a check.
            if (GameScreen.uiImages[7] != null) {
                this.setShadow(GameScreen.uiImages[7], -1728053248);
            }
        }
        else if (this.kind == 6) {
            // Restores the state recorded in chestOpened for this map. A map missing from the table
            // leaves the state as it is.
            for (int i = 0; i < GameConstants.chestLoot.length; i += 2) {
                if (GameConstants.chestLoot[i] == World.scene) {
                    if (!GameConstants.chestOpened[i / 2]) {
                        this.changeState(0, true);
                        break;
                    }
                    this.changeState(1, true);
                    break;
                }
            }
        }
    }
    
    public final void reset() {
        // buffTime, buffSkill and hpBarDuration are left untouched here, so a running buff carries
        // over a reset.
        super.reset();
        this.stateTicks = 0;
        this.critical = false;
        this.hpBarTime = -1;
        this.stunState = -1;
        this.stunTime = 0;
        // Resets the stun effect actor too and drops the reference, so it is not left in the
        // world after this one.
        if (this.stunEffect != null) {
            this.stunEffect.reset();
            this.stunEffect = null;
        }
    }
    
    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        // An item pickup blinks by skipping even ticks after tick 80, i.e. for its last 20
        // updates. Nothing is drawn for gid -1.
        if (this.kind == -6) {
            if (this.stateTicks > 80 && (this.stateTicks & 0x1) == 0x0) {
                return;
            }
            final int x = this.posX - World.cameraX();
            final int y = this.posY - World.cameraY();
            graphics.setClip(0, 0, Config.viewWidth, Config.viewHeight);
            if (this.gid != -1) {
                // The shadow is centred on the position, and the 16-pixel icon is placed 8 pixels
                // left of it and 20 pixels above it, before the bob.
                GameScreen.drawImageClipped(graphics, GameScreen.uiImages[7], x - (GameScreen.uiImages[7].getWidth() >> 1), y - (GameScreen.uiImages[7].getHeight() >> 1), 0, 0, GameScreen.uiImages[7].getWidth(), GameScreen.uiImages[7].getHeight());
                final int iconX = x - 8;
                int iconY = y - 8 - 12;
                // (stateTicks & 3) of 0, 1, 2, 3 gives offsets -1, 0, +1, 0, so the icon bobs by
                // one pixel on a four-update cycle.
                if ((this.stateTicks & 0x3) != 0x3) {
                    iconY += (this.stateTicks & 0x3) - 1;
                }
                GameScreen.drawItemIcon(graphics, iconX, iconY, this.gid);
            }
        }
        else if (this.kind == -7) {
            if (this.stateTicks > 80 && (this.stateTicks & 0x1) == 0x0) {
                return;
            }
            final int x = this.posX - World.cameraX();
            final int y = this.posY - World.cameraY();
            graphics.setClip(0, 0, Config.viewWidth, Config.viewHeight);
            GameScreen.drawImageClipped(graphics, GameScreen.uiImages[7], x - (GameScreen.uiImages[7].getWidth() >> 1), y - (GameScreen.uiImages[7].getHeight() >> 1), 0, 0, GameScreen.uiImages[7].getWidth(), GameScreen.uiImages[7].getHeight());
            int iconY = y - 12;
            if ((this.stateTicks & 0x3) != 0x3) {
                iconY += (this.stateTicks & 0x3) - 1;
            }
            GameScreen.drawEquipIcon(graphics, x, iconY, this.gid);
        }
        else if ((this.kind == 0 || this.isAttacking()) && World.getTile(0, this.posX / Config.tileSize, this.posY / Config.tileSize) == 12) {
            int animTick = BaseScreen.frameCount % 4;
            // Frames 0 to 3 are used only by kind 0 with gid 0 or 3. Every other actor adds 4,
            // e.g. frameCount 10 gives frame 2 + 4 = 6.
            if (this.kind != 0 || (this.gid != 0 && this.gid != 3)) {
                animTick += 4;
            }
            World.layers[85].paint(graphics, animTick, this.screenX(), this.screenY(), false, false);
        }
    }
    
    public final void paintOverlay(final Graphics graphics) {
        super.paintOverlay(graphics);
        // hpBarTime advances once per painted overlay, not per update. The bar shows until it
        // passes hpBarDuration, 100 by default.
        if ((this.kind == 0 || this.isAttacking()) && this.hpBarTime != -1) {
            ++this.hpBarTime;
            if (this.hpBarTime > this.hpBarDuration) {
                this.hpBarTime = -1;
            }
            this.paintHealthBar(graphics);
        }
        if (this.kind == 0) {
            this.paintStatusIcon(graphics);
        }
        if (this.kind == -2 || this.kind == -3 || this.kind == -4 || this.kind == -5) {
            // At stateTicks 0, before the first update, the number sits 32 pixels above the
            // position.
            int rise = 32;
            // The number rises as stateTicks grows: 1 gives 36, 3 gives 43, 7 gives 53, then one
            // pixel more each update, e.g. 9 gives 55.
            if (this.stateTicks == 1) {
                rise += 4;
            }
            else if (this.stateTicks == 2) {
                rise += 8;
            }
            else if (this.stateTicks == 3) {
                rise += 11;
            }
            else if (this.stateTicks == 4) {
                rise += 14;
            }
            else if (this.stateTicks == 5) {
                rise += 17;
            }
            else if (this.stateTicks == 6) {
                rise += 19;
            }
            else if (this.stateTicks == 7) {
                rise += 21;
            }
            else if (this.stateTicks > 7) {
                rise += this.stateTicks - 7 + 21;
            }
            final int x = this.posX - World.cameraX();
            final int y = this.posY - World.cameraY() - rise;
            // Kind -4 animates its rise without drawing anything here.
            if (this.kind != -4) {
                // Kind -5 draws only a 38x19 image section and no number. Kinds -2 and -3 draw the
                // gid as a number, with style 0 for -2 and 1 for -3.
                if (this.kind == -5) {
                    GameScreen.drawImageClipped(graphics, GameScreen.uiImages[18], x - 31, y - 12, 0, 23, 38, 19);
                }
                else if (this.critical) {
                    GameScreen.drawImageClipped(graphics, GameScreen.uiImages[18], x - 31, y - 37, 0, 0, 38, 24);
                    GameScreen.drawNumber(graphics, x, y, this.gid, (this.kind == -2) ? 0 : 1, 1);
                    // stateTicks is 1 only on the first update after prepareTurn, so the strip
                    // shows for that frame alone.
                    if (this.stateTicks == 1) {
                        // One 16-pixel tile more than the view width divides into, so the strip
                        // covers the full width, e.g. a width of 240 gives 16 tiles over 256
                        // pixels.
                        final int tiles = Config.viewWidth / 16 + 1;
                        graphics.setClip(0, 0, Config.viewWidth, Config.viewHeight);
                        for (int i = 0; i < tiles; ++i) {
                            graphics.drawImage(GameScreen.uiImages[20], i * 16, y + 16, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                else {
                    GameScreen.drawNumber(graphics, x, y, this.gid, (this.kind == -2) ? 0 : 1, 0);
                }
            }
        }
    }
    
    /**
     * Draws a 16x2 bar 54 pixels above the position: a red background, a green fill proportional
     * to HP, and a white outline.
     */
    private void paintHealthBar(final Graphics graphics) {
        graphics.setClip(0, 0, Config.viewWidth, Config.viewHeight);
        final int x = this.posX - World.cameraX();
        final int y = this.posY - World.cameraY() - 54;
        graphics.setColor(16711680);
        graphics.fillRect(x - 8, y, 16, 2);
        // The fill width scales HP to 16 pixels with integer division, e.g. 30 of 40 HP gives 12
        // pixels and 1 of 40 gives 0.
        final int width = this.hp * 16 / this.maxHp;
        graphics.setColor(65280);
        graphics.fillRect(x - 8, y, width, 2);
        graphics.setColor(16777215);
        graphics.drawRect(x - 8, y, 16, 2);
    }
    
    private void paintStatusIcon(final Graphics graphics) {
        // The buff runs to 600 in update, so the icon blinks on odd ticks for the first 5 updates
        // and the last 50.
        if (this.buffTime != -1) {
            final int x = this.posX - World.cameraX();
            final int y = this.posY - World.cameraY() - 54;
            // blink while the effect starts and before it runs out
            if (this.buffTime < 5 || this.buffTime > 550) {
                if ((this.buffTime & 0x1) == 0x0) {
                    return;
                }
            }
            GameScreen.drawSlotIcon(graphics, x - 5, y, this.buffSkill);
        }
    }
    
    /**
     * Runs after Actor.updateState for every state. It checks for a direct strike on the player,
     * advances the stun in mode 9, and on state 100 also steps the combat mode machine.
     */
    public final void updateState(final byte state) {
        super.updateState(state);
        if (this.gid == 12 || this.gid == 6 || this.gid == 9) {
            int range = 1;
            if (this.kind == 42) {
                range = 2;
            }
            // Works only for gids 12, 6 and 9. The range must be 1, or 2 for kind 42, with no
            // delay left and no event running.
            if (this.attackRange == range && this.attackDelay == 0 && !World.isEventRunning()) {
                GameScreen.strikePlayer(this);
            }
        }
        switch (this.mode) {
            case 9: {
                // stunTime advances in mode 9 even when stunState is not 0, but only stunState 0
                // acts on it.
                ++this.stunTime;
                if (this.stunState == 0) {
                    int duration = 20;
                    // Stun duration is 20 updates by default, or ten times a table value chosen by
                    // skillLevels[14], e.g. skillLevels[14] = 3 reads skillValues[128].
                    if (GameConstants.skillLevels[14] > 0) {
                        // For example, a table value of 5 gives a stun of 50 updates. The end
                        // branch fires once stunTime reaches duration + 1.
                        duration = GameConstants.skillValues[126 + (GameConstants.skillLevels[14] - 1)] * 10;
                    }
                    // The stun effect is spawned once, on the first update of the stun, one
                    // pixel below this actor.
                    if (this.stunTime == 1) {
                        this.stunEffect = (Enemy)World.spawn(-1, -1, 33, 0, 0, 0, 0, this.posX, this.posY + 1);
                    }
                    else if (this.stunTime > duration) {
                        // When time runs out the stun ends: mode returns to 1 and the effect actor
                        // is removed.
                        this.stunTime = 0;
                        this.setMode((byte)1);
                        if (this.stunEffect != null) {
                            this.stunEffect.reset();
                            this.stunEffect = null;
                        }
                        this.stunState = -1;
                    }
                    if (this.hp <= 0) {
                        if (this.stunEffect != null) {
                            this.stunEffect.reset();
                            this.stunEffect = null;
                        }
                        GameScreen.rollLoot(this);
                        // Clearing stunState stops this branch on later updates, so rollLoot runs
                        // once for a stun that ends in death.
                        this.stunState = -1;
                    }
                    break;
                }
                break;
            }
        }
        // The distance is the Manhattan distance to the player, e.g. offsets of 10 and -15 give
        // 25.
        if (state == 100) {
            int dx = this.posX - World.player.posX;
            if (dx < 0) {
                dx = -dx;
            }
            int dy = this.posY - World.player.posY;
            if (dy < 0) {
                dy = -dy;
            }
            final int distance = Math.abs(dx) + Math.abs(dy);
            switch (this.mode) {
                default: {
                    break;
                }
                case 0: {
                    // Mode 0 runs once. It sets a 10-update pause and idle animation, then hands
                    // over to mode 1.
                    this.waitTicks = 10;
                    this.actionTick = 0;
                    this.changeState(0, false);
                    this.setMode((byte)1);
                    break;
                }
                case 1: {
                    // Within 30 the actor stops, clears flag bit 0x80, goes idle and faces the
                    // player. Farther away it walks toward the player instead.
                    if (30 > distance) {
                        this.flags &= 0xFFFFFF7F;
                        this.setForwardSpeed(0);
                        this.setStateCode(0);
                        this.turnToward(World.player);
                        // The post-decrement lets values 10 down to 1 wait, so the attack roll
                        // happens when waitTicks is 0. It then goes negative until an attack mode
                        // refills it.
                        if (this.waitTicks-- > 0) {
                            break;
                        }
                        // Roll 0 picks attack mode 2 with state code 3, roll 1 picks mode 3 with
                        // code 4, and any other roll picks mode 4 with code 5.
                        final int roll = Controller.randomInt(0, 10);
                        if (roll == 0) {
                            this.setMode((byte)2);
                            this.setStateCode(3);
                            break;
                        }
                        if (roll == 1) {
                            this.setMode((byte)3);
                            this.setStateCode(4);
                            break;
                        }
                        this.setMode((byte)4);
                        this.setStateCode(5);
                        break;
                    }
                    this.moveToward(World.player.posX, World.player.posY);
                    this.setStateCode(1);
                    break;
                }
                case 2: {
                    // Each attack mode returns to chasing once its animation finishes. It waits a
                    // random 1 to 10 updates before the next roll.
                    if (this.finished) {
                        this.setMode((byte)1);
                        this.setStateCode(0);
                        this.waitTicks = Controller.randomInt(1, 10);
                        break;
                    }
                    if (this.attackRange == 1) {
                        System.out.println("ENEMY_STATE_ATTACK_0");
                        if (this.attackDelay == 0) {}
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.finished) {
                        this.setMode((byte)1);
                        this.setStateCode(0);
                        this.waitTicks = Controller.randomInt(1, 10);
                        break;
                    }
                    if (this.attackRange == 1) {
                        System.out.println("ENEMY_STATE_ATTACK_1");
                        final int facing = World.player.getDirection();
                        // Maps the player's facing to the opposite direction for 0, 2, 4 and 6.
                        // Any other facing leaves 0.
                        int back = 0;
                        if (facing == 0) {
                            back = 4;
                        }
                        else if (facing == 2) {
                            back = 6;
                        }
                        else if (facing == 4) {
                            back = 0;
                        }
                        else if (facing == 6) {
                            back = 2;
                        }
                        if (this.attackDelay == 0) {
                            // The attack spawns only on an update where attackDelay is 0, at this
                            // actor's position, with the opposite direction computed above.
                            World.spawn(1, -1, 22, 0, back, 14, 54, this.posX, this.posY);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 4: {
                    if (this.finished) {
                        this.setMode((byte)1);
                        this.setStateCode(0);
                        this.waitTicks = Controller.randomInt(1, 10);
                        break;
                    }
                    if (this.attackRange == 1 && this.attackDelay == 0) {
                        System.out.println("ENEMY_STATE_ATTACK_2");
                        break;
                    }
                    break;
                }
                case 5: {
                    // Modes 5 and 6 stop the actor once their animation ends. Exactly zero HP
                    // leads to mode 8 with code 9, which rolls loot; otherwise the actor returns
                    // to idle chasing.
                    if (this.finished) {
                        if (this.hp == 0) {
                            this.setMode((byte)8);
                            this.setStateCode(9);
                        }
                        else {
                            this.setMode((byte)1);
                            this.setStateCode(0);
                        }
                        this.setForwardSpeed(0);
                    }
                    break;
                }
                case 6: {
                    if (this.finished) {
                        if (this.hp == 0) {
                            this.setMode((byte)8);
                            this.setStateCode(9);
                        }
                        else {
                            this.setMode((byte)1);
                            this.setStateCode(0);
                        }
                        this.setForwardSpeed(0);
                    }
                    break;
                }
                case 7: {
                    // Mode 7 behaves like modes 5 and 6 but leaves the forward speed as it is.
                    if (this.finished) {
                        if (this.hp == 0) {
                            this.setMode((byte)8);
                            this.setStateCode(9);
                            break;
                        }
                        this.setMode((byte)1);
                        this.setStateCode(0);
                    }
                    break;
                }
            }
            // actionTick counts state-100 calls and is cleared to 0 only by mode 0.
            ++this.actionTick;
        }
    }
    
    /**
     * Maps a state code to an animation state, using a step of 3 for codes 3 to 8 (6, 9, 12, 15,
     * 18, 21). Code 9 rolls loot without changing the animation, and code 2 and unlisted codes do
     * nothing.
     */
    public final void setStateCode(final int code) {
        switch (code) {
            case 9: {
                GameScreen.rollLoot(this);
                break;
            }
            case 8: {
                this.changeState(21, false);
                break;
            }
            case 0: {
                this.changeState(0, false);
                break;
            }
            case 2: {
                break;
            }
            case 1: {
                // Walking uses animation 24 for kind 19, and 3 otherwise.
                if (this.kind == 19) {
                    this.changeState(24, false);
                }
                else {
                    this.changeState(3, false);
                }
                break;
            }
            case 3: {
                this.changeState(6, false);
                break;
            }
            case 4: {
                this.changeState(9, false);
                break;
            }
            case 5: {
                this.changeState(12, false);
                break;
            }
            case 6: {
                this.changeState(15, false);
                break;
            }
            case 7: {
                this.changeState(18, false);
                break;
            }
        }
    }
    
    /**
     * Returns the first active attacker from index 1 upward that lies within range, so lower
     * indices win ties. Returns null when none qualifies.
     */
    private Enemy findTargetWithin(final int range) {
        for (int i = 1; i < World.count; ++i) {
            if (World.actors[i].active) {
                final Enemy enemy = (Enemy)World.actors[i];
                if (enemy.isAttacking() && this.withinRange(enemy, range)) {
                    return enemy;
                }
            }
        }
        return null;
    }
}
