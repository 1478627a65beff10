import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements CommandListener,
		PlayerListener {

	public static byte stateCode = -1;
	public static byte phase = 0;
	public static int currentAction = 0;
	public static int savedAction = 0;
	public static byte menuPhase = 0;
	public static int heroMode = 0;
	public static int player_id = 0;
    public static short level = 1;
    public static int gold = 0;
    public static short attack = 0;
    /**
     * Crit threshold is luck/10 percent.
     */
    public static short luck = 20;
    public static short critBonus = 100;
    /**
     * Percent bonus on XP from kills.
     */
    public static short accuracyBonus = 0;
    /**
     * Each point lowers every loot threshold by 10 in 1000.
     */
    public static short critChance = 0;
    /**
     * Percent of damage dealt that heals the player.
     */
    public static short evadeBonus = 0;
    public static short costScale = 1;
    public static short x1 = 0;
    public static Inventory itemBag = new Inventory(30, GameData.secondByte);
    public static int[][] actionQueue = new int[30][4];
    public byte lastCommand = -1;
    public static byte hitCount = 0;
    /**
     * Reset to 0 on every landed hit.
     */
    public static byte idleTicks = 0;

    private void handleInput() {
        // Input is ignored until the world is ready.
        if (!World.isReady()) {
            return;
        }

        byte dir = readHeldDirection();
        Actor player;
        int addFlags;
        // Map types 0 to 4 use animation 15 for idle and 69 for walking, and other maps use 0 and
        // 3. On those map types, skill keys only return the player to idle.
        if (World.player.animation == 0 || World.player.animation == 15) {

            if (dir == -1) {
                // While flag 1048576 is held, a combo starts with 6, continues to 9 and then 12 if
                // it is still held, and otherwise ends.
                if (BaseScreen.hasFlag(1048576)) {
                    if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                        World.player.setAnimation(15, false);
                    } else {
                        World.player.setAnimation(6, false);
                    }
                } else if (BaseScreen.isPressed(32)) {
                    if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                        World.player.setAnimation(15, false);
                    } else {
                        // These four keys map to skill slots 0 to 3 in this order.
                        triggerSkill(0);
                    }
                } else if (BaseScreen.isPressed(128)) {
                    if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                        World.player.setAnimation(15, false);
                    } else {
                        triggerSkill(1);
                    }
                } else if (BaseScreen.isPressed(2048)) {
                    if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                        World.player.setAnimation(15, false);
                    } else {
                        triggerSkill(2);
                    }
                } else if (BaseScreen.isPressed(8192)) {
                    if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                        World.player.setAnimation(15, false);
                    } else {
                        triggerSkill(3);
                    }
                }
                return;
            } else {
                World.player.setDirection(dir);
                if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                    World.player.setAnimation(69, false);
                } else {
                    World.player.setAnimation(3, false);
                }
                player = World.player;
                addFlags = 2048;
            }
        } else if (World.player.animation == 3 || World.player.animation == 69) {
            // A fresh direction press while walking switches to animation 66 with flags 3072, and
            // the walk resumes once that animation finishes.
            if (readPressedDirection() != -1) {
                World.player.addFlags(3072);
                World.player.setAnimation(66, false);
            } else if (dir == -1) {
                World.player.addFlags(0);
                if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                    World.player.setAnimation(15, false);
                } else {
                    World.player.setAnimation(0, false);
                }
            } else if (lastCommand != dir) {
                World.player.setDirection(dir);
                World.player.addFlags(2048);
                lastCommand = dir;
            } else {
                World.player.addFlags(2048);
            }
            // Standing on tile 13 while walking spawns a type 86 actor every second frame tick.
            // Pixel position is divided by Tables.scale to get the tile.
            if (World.tileAt(0, World.player.x / Tables.scale, World.player.y / Tables.scale) == 13 && BaseScreen.frameTick % 2 == 0) {
                Enemy enemy = (Enemy) World.spawnActor(-1, -1, 86, 0, World.player.getDirection(), 16, 0, World.player.x, World.player.y);
                if (enemy != null) {
                    enemy.knockback = -10;
                    return;
                }
                return;
            }
            return;
        } else if (World.player.animation == 66) {
            if (World.player.animationDone) {
                World.player.addFlags(2048);
                if (World.mapType == 0 || World.mapType == 1 || World.mapType == 2 || World.mapType == 3 || World.mapType == 4) {
                    World.player.setAnimation(69, false);
                } else {
                    World.player.setAnimation(3, false);
                }
            }
            return;
        } else if (World.player.animation == 6) {
            if (World.player.animationDone) {
                if (BaseScreen.hasFlag(1048576)) {
                    World.player.setAnimation(9, false);
                } else {
                    World.player.setAnimation(0, false);
                }
                player = World.player;
                addFlags = 0;
            } else if (World.player.frameIndex == 1) {
                if (World.player.frameTime != 0) {
                    return;
                }
                triggerNearby(World.player.animation);
                player = World.player;
                addFlags = 512;
            } else if (World.player.frameIndex == 2) {
                player = World.player;
                addFlags = 256;
            } else {
                player = World.player;
                addFlags = 0;
            }
        } else if (World.player.animation == 9) {
            if (World.player.animationDone) {
                if (BaseScreen.hasFlag(1048576)) {
                    World.player.setAnimation(12, false);
                } else if (World.mapType == 0) {
                    World.player.setAnimation(15, false);
                } else {
                    World.player.setAnimation(0, false);
                }
                player = World.player;
                addFlags = 0;
            } else if (World.player.frameIndex == 1) {
                if (World.player.frameTime != 0) {
                    return;
                }
                World.player.addFlags(512);
                triggerNearby(World.player.animation);
                return;
            } else {
                return;
            }
        } else if (World.player.animation == 12) {
            if (World.player.animationDone) {
                if (World.mapType == 0) {
                    World.player.setAnimation(15, false);
                } else {
                    World.player.setAnimation(0, false);
                }
                player = World.player;
                addFlags = 0;
            } else if (World.player.frameIndex == 1) {
                player = World.player;
                addFlags = 1024;
            } else if (World.player.frameIndex == 2) {
                player = World.player;
                addFlags = 768;
            } else if (World.player.frameIndex == 3) {
                if (World.player.frameTime != 0) {
                    return;
                }
                World.player.addFlags(512);
                triggerNearby(World.player.animation);
                return;
            } else {
                player = World.player;
                addFlags = 0;
            }
        } else if (World.player.animation == 39) {
            if (World.player.animationDone) {
                World.setAiming(false);
                World.setMoving(false);
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else if (World.player.frameIndex == 3) {
                World.setAiming(true);
                Enemy enemy2 = (Enemy) World.spawnActor(-1, -1, -8, -1, World.player.getDirection(), 64, 0, World.player.x, World.player.y);
                if (enemy2 != null) {
                    enemy2.addFlags(4096);
                    return;
                }
                return;
            } else {
                return;
            }
        } else if (World.player.animation == 42) {
            if (World.player.animationDone) {
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else if (World.player.frameIndex == 1) {
                // Animation 42 advances to 45 only if at least one enemy was hit.
                boolean spawned = triggerNearby(World.player.animation);
                if (spawned) {
                    World.player.setAnimation(45, false);
                }
                return;
            } else {
                return;
            }
        } else if (World.player.animation == 45) {
            if (World.player.animationDone) {
                World.setAiming(false);
                World.setMoving(false);
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else {
                World.setMoving(true);
                World.setAiming(true);
                int sx = 0;
                int sy = 0;
                if (World.player.frameIndex == 1) {
                    if (World.player.frameTime != 0) {
                        return;
                    }
                    // The spawn is placed 20 ahead in directions 0, 2, 4 and 6. Other directions
                    // get no offset.
                    if (World.player.getDirection() == 0) {
                        sy -= 20;
                    } else if (World.player.getDirection() == 2) {
                        sx += 20;
                    } else if (World.player.getDirection() == 4) {
                        sy += 20;
                    } else if (World.player.getDirection() == 6) {
                        sx -= 20;
                    }
                    World.spawnActor(-1, -1, 44, 0, World.player.getDirection(), -32752, 0, World.player.x + sx, World.player.y + sy);
                } else if (World.player.frameIndex > 7) {
                    triggerNearby(World.player.animation);
                }
                return;
            }
        } else if (World.player.animation == 48) {
            if (World.player.animationDone) {
                World.setAiming(false);
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            }
            if (World.player.frameIndex == 1 || World.player.frameIndex == 2) {
                World.player.addFlags(512);
            }
            // Frame 3 spawns effect 34 ahead of the player, 40 vertically or 50 horizontally, and
            // hits with the wider range.
            if (World.player.frameIndex == 3) {
                World.setAiming(true);
                World.player.addFlags(768);
                int sx2 = 0;
                int sy = 0;
                if (World.player.getDirection() == 0) {
                    sy = 0 - 40;
                } else if (World.player.getDirection() == 4) {
                    sy = 0 + 40;
                } else if (World.player.getDirection() == 6) {
                    sx2 = 0 - 50;
                } else if (World.player.getDirection() == 2) {
                    sx2 = 0 + 50;
                }
                World.spawnActor(-1, -1, 34, 0, World.player.getDirection(), 16, 0, World.player.x + sx2, World.player.y + sy);
                triggerNearby(World.player.animation);
                return;
            }
            if (World.player.frameIndex == 4) {
                player = World.player;
                addFlags = 512;
            } else if (World.player.frameIndex == 5) {
                player = World.player;
                addFlags = 512;
            } else {
                // Frames other than 1 to 5 drop the aiming state.
                World.setAiming(false);
                player = World.player;
                addFlags = 0;
            }
        } else if (World.player.animation == 51) {
            if (World.player.animationDone) {
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else if (World.player.frameIndex == 3) {
                int sx3 = 0;
                int sy2 = 0;
                if (World.player.getDirection() == 0) {
                    sx3 = 0;
                    sy2 = 0 - 20;
                } else if (World.player.getDirection() == 4) {
                    sx3 = 0;
                    sy2 = 0 + 20;
                } else if (World.player.getDirection() == 6) {
                    // Sideways directions also lift the spawn 20 up.
                    sx3 = 0 - 10;
                    sy2 = 0 - 20;
                } else if (World.player.getDirection() == 2) {
                    sx3 = 0 + 10;
                    sy2 = 0 - 20;
                }
                World.spawnActor(-1, -1, 35, 0, World.player.getDirection(), 16, 0, World.player.x + sx3, World.player.y + sy2);
                return;
            } else {
                return;
            }
        } else if (World.player.animation == 57) {
            if (World.player.animationDone) {
                World.setMoving(false);
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else if (World.player.frameIndex == 2) {
                World.setMoving(true);
                // Animation 57 hands over to 54 at frame 2, and 54 does the hitting.
                World.player.setAnimation(54, false);
                return;
            } else {
                return;
            }
        } else if (World.player.animation == 54) {
            if (World.player.animationDone) {
                World.setMoving(false);
                World.setAiming(false);
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else {
                World.setAiming(true);
                World.setMoving(false);
                // With no frameTime guard, hits repeat on every call during frames 1 and 6.
                if (World.player.frameIndex == 1 || World.player.frameIndex == 6) {
                    triggerNearby(World.player.animation);
                    return;
                }
                return;
            }
        } else if (World.player.animation == 60) {
            if (World.player.animationDone) {
                World.setAiming(false);
                World.setMoving(false);
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else {
                World.setMoving(true);
                // On odd frames 1 to 9, this spawns three random effects within 50, 100 and 20 of
                // the player, then hits every targetable enemy on the map regardless of range.
                // With no frameTime guard, this repeats on every call during those frames.
                if (World.player.frameIndex == 1 || World.player.frameIndex == 3 || World.player.frameIndex == 5 || World.player.frameIndex == 7 || World.player.frameIndex == 9) {
                    World.setAiming(true);
                    int bx1 = Controller.randomInt(World.player.x - 50, World.player.x + 50);
                    int by1 = Controller.randomInt(World.player.y - 50, World.player.y + 50);
                    int bx2 = Controller.randomInt(World.player.x - 100, World.player.x + 100);
                    int by2 = Controller.randomInt(World.player.y - 100, World.player.y + 100);
                    int bx3 = Controller.randomInt(World.player.x - 20, World.player.x + 20);
                    int by3 = Controller.randomInt(World.player.y - 20, World.player.y + 20);
                    World.spawnActor(-1, -1, 43, 0, 0, 16, 0, bx1, by1);
                    World.spawnActor(-1, -1, 43, 0, 0, 16, 0, bx2, by2);
                    World.spawnActor(-1, -1, 43, 0, 0, 16, 0, bx3, by3);
                    // удар по всем доступным врагам на карте
                    for (int i = 1; i < World.actorCount; i++) {
                        if (World.actors[i].active) {
                            Enemy enemy = (Enemy) World.actors[i];
                            if (enemy.isTargetable()) {
                                World.player.setTarget(World.actors[i], 60);
                                ((Actor) enemy).setOwner(World.player);
                                resolveAttack((Enemy) World.actors[i], 60);
                            }
                        }
                    }
                }
                return;
            }
        } else if (World.player.animation == 18) {
            if (World.player.animationDone) {
                World.player.addFlags(0);
                World.player.setAnimation(0, false);
                return;
            } else if (World.player.frameIndex != 0) {
                return;
            } else {
                if (World.hasTargets()) {
                    World.setMoving(false);
                }
                World.setAiming(false);
                // During frame 0, frameTime 1, 2 and 3 remove flags 768, 512 and 256 in turn.
                if (World.player.frameTime == 1) {
                    World.player.removeFlags(768);
                    return;
                } else if (World.player.frameTime == 2) {
                    World.player.removeFlags(512);
                    return;
                } else if (World.player.frameTime == 3) {
                    World.player.removeFlags(256);
                    return;
                } else {
                    player = World.player;
                    addFlags = 0;
                }
            }
        } else if (World.player.animation != 24) {
            return;
        } else {
            // When the animation ends, the game leaves for the menu screen unless the game screen
            // is current, in which case state 9 is set.
            if (World.player.animationDone) {
                World.player.addFlags(0);
                World.player.clearInput();
                beginSlideOut(false);
                if (Controller.getScreen() != Controller.screenMenu
                        && Controller.getScreen() != Controller.screenGame) {
                    Controller.setScreen(Controller.screenMenu);
                }
                if (Controller.getScreen() == Controller.screenGame) {
                    setState((byte) 9);
                }
                return;
            } else {
                if (World.player.frameIndex == 0) {
                    return;
                }
                // Purchase 6 starts once, on the first tick of frame 1.
                if (World.player.frameIndex == 1 && World.player.frameTime == 0) {
                    System.out.println("v600");
                    SmsPurchase.startPurchase(6);
                }
                player = World.player;
                addFlags = 0;
            }
        }
        // Single exit that applies the flags picked by the branch. Branches that return early skip
        // it.
        player.addFlags(addFlags);
    }
    
    // Бьёт всех врагов в радиусе действия умения; true, если задет хотя бы один
    private static boolean triggerNearby(int action) {
        int range = 60;
        int yRange = 80;

        // Skills 48 and 54 reach 100 by 120 instead of the default 60 by 80.
        if (action == 48) {
            range = 100;
            yRange = 120;
        }
        if (action == 54) {
            range = 100;
            yRange = 120;
        }
        boolean flag = false;
        // Every active actor from index 1 up is cast to Enemy, so that range of the array must
        // hold only Enemy instances.
        for (int i = 1; i < World.actorCount; i++) {
            if (World.actors[i].active) {
                Enemy enemy = (Enemy) World.actors[i];
                if (enemy.isTargetable()
                        && World.player.canReach(World.actors[i], range, 15, yRange, 15)) {
                    if (World.player.canReach(World.actors[i], range, 15, yRange, 15)) {
                        // This turns the hit enemy to face the player in the 8-step direction
                        // scheme. For example, 2 becomes 6, and 6 becomes (10 & 7) = 2.
                        World.actors[i].setDirection((byte) (World.player.getDirection() + 4 & 7));
                        resolveAttack((Enemy) World.actors[i], action);
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    public static void resolveAttack(Enemy enemy, int skillId) {
        // This local shadows the static player level. Here it only picks the hit effect variant: 1
        // for rolls 0-2, 2 for 3-6, and 3 otherwise.
        short level = 0;
        byte rnd = (byte) Controller.randomInt(0, 10);
        if (rnd < 3) {
            level = 1;
        } else if (rnd < 7) {
            level = 2;
        } else {
            level = 3;
        }

        int isElemental = level;


        // A non-combatant reacts only while idle in animation 0. It switches to animation 1 and,
        // on 200 in 1000 rolls, spawns a type -6 actor with a random variant.
        if (!enemy.isCombatant()) {
            if (enemy.animation == 0) {
                enemy.setAnimation(1, false);
                int rand1 = Controller.randomInt(0, 1000);
                if (rand1 < 200) {
                    rand1 = Controller.randomInt(0, 8);
                    if (rand1 != -1) {
                        World.spawnActor(-1, -1, -6, rand1, 0, 0, 0, enemy.x, enemy.y);
                    }
                }
            }
        } else if (enemy.hp <= 0) {
        } else {
            // Reached only for combatants with positive hp, so dead enemies take no further hits.
            World.spawnActor(-1, -1, 4, isElemental, 0, -32752, 0, enemy.x, enemy.y);
            // Clears bit 128 of the enemy state flags.
            enemy.stateFlags &= -129;
            enemy.addFlags(0);
            // Kind 9 enemies keep their current action state and get no hit reaction.
            if (enemy.kind != 9) {
                if (skillId == 6) {
                    enemy.setActionState((byte) 5);
                    enemy.setStateCode(6);
                } else if (skillId == 9) {
                    enemy.setActionState((byte) 6);
                    enemy.setStateCode(7);
                } else if (skillId == 42) {
                    enemy.setActionState((byte) 5);
                    enemy.setStateCode(6);
                } else if (skillId == 48) {
                    enemy.setActionState((byte) 9);
                    enemy.chargeState = 0;
                    enemy.chargeCounter = 0;
                } else {
                    enemy.setActionState((byte) 7);
                    enemy.setStateCode(8);
                }
            }
            int damage = 0;
            int rawBase = 0;
            boolean isCritical = false;
            if (enemy.isCombatant()) {
                byte enemyId = enemy.typeId;
                int rand2 = Controller.randomInt(1, 101);
                // Crit chance is luck/10 on a 1..100 roll, so luck 20 gives a threshold of 2.
                if (rand2 <= luck / 10) {
                    isCritical = true;
                }
                damage = computeDamage(enemyId);
                if (skillId == 39) {
                    rawBase = 0;
                    if (GameData.skillLevels[12] > 0) {
                        // Each skill slot reads a block of 9 power entries starting at slot * 9
                        // (12*9 = 108), indexed by skill level minus 1. An entry of 150 turns 20
                        // damage into 30.
                        damage = damage * GameData.skillPowerTable[108 + (GameData.skillLevels[12] - 1)] / 100;
                    }
                    // A scaled result of zero or less still gets a small random value instead.
                    if (damage <= 0) {
                        damage = Controller.randomInt(0, 2);
                    }
                } else if (skillId == 42 || skillId == 45) {
                    rawBase = 0;
					if (GameData.skillLevels[13] > 0) {
						damage = damage * GameData.skillPowerTable[117 + (GameData.skillLevels[13] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
					
                } else if (skillId == 51) {
					rawBase = 0;
					if (GameData.skillLevels[15] > 0) {
						damage = damage * GameData.skillPowerTable[135 + (GameData.skillLevels[15] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
                } else if (skillId == 54) {
					rawBase = 0;
					if (GameData.skillLevels[16] > 0) {
						damage = damage * GameData.skillPowerTable[144 + (GameData.skillLevels[16] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
                } else if (skillId == 60) {
					rawBase = 0;
					if (GameData.skillLevels[20] > 0) {
						damage = damage * GameData.skillPowerTable[180 + (GameData.skillLevels[20] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
                }
				if (isCritical) {
					// critBonus is a percent added on a crit, so the default 100 doubles the
					// damage.
					damage += damage * critBonus / 100;
				}
				if (isCritical) {
					World.setTypeFlag(8, false);
                }
            }
            // Skill 100 overrides every damage rule above.
            if (skillId == 100) {
                damage = 99999;
            }
			enemy.adjustHp(-damage);
			// The player heals evadeBonus percent of the damage dealt. For example, 30 damage at
			// 10 percent heals 3.
			int extra = damage * evadeBonus / 100;
			World.player.adjustHp(extra);
			playSound(1, false);
            idleTicks = 0;
            hitCount++;
            enemy.cycleTimer = 0;
            // The popup carries the damage value and is marked when the hit was a crit.
            Enemy critEffect = (Enemy) World.spawnActor(-1, -1, -2, damage, 0, -32752, 0, enemy.x, enemy.y);
            if (critEffect != null) {
				critEffect.hasTarget = isCritical;
            }
                
			// Skill 12 can kill but never grants XP or loot. Any attached effect is reset and
			// dropped before loot is rolled.
			if (enemy.hp <= 0 && skillId != 12) {
				if (enemy.effect != null) {
					enemy.effect.reset();
					enemy.effect = null;
				}
                rollLoot(enemy);
            }
        }
    }

    public static void rollLoot(Enemy enemy) {
        byte enemyId = enemy.typeId;
        short monsterLevel = Tables.stats[enemyId * 10 + 5];
        // Base XP is 20 + 10 per monster level, so a level 3 monster gives 50. If the player is
        // above the monster, XP is divided by the gap, capped at 6. A level 5 player against a
        // level 3 monster gets 50 / 2 = 25.
        int xpGain = 20 + 10 * monsterLevel;
        int levelDiff = level - monsterLevel;
        if (levelDiff > 0) {
            if (levelDiff > 6) {
                levelDiff = 6;
            }
            xpGain /= levelDiff;
        }
        // accuracyBonus is a percent added to XP, and costScale then multiplies the total.
        xpGain += xpGain * accuracyBonus / 100;
        xpGain *= costScale;
        addExp(xpGain);

        int rand2 = Controller.randomInt(0, 1000);
        int rand3;
        int rand4;
        // Only one drop tier fires per kill. With critChance 0, a roll above 900 drops a ranked
        // item, above 800 a plain drop, above 100 gold, and anything lower drops nothing. Each
        // point of critChance lowers every threshold by 10.
        if (rand2 > 900 - critChance * 10) {
            // Each enemy owns 10 stat slots. Slot 2 is read as defense, 5 as level, 7 as gold, and
            // 8 and 9 as drop ids. A drop id of -1 means no drop.
            rand3 = Tables.stats[enemyId * 10 + 9];
            if (rand3 != -1) {
                rand4 = Controller.randomInt(0, 1000);
                // The three ranks of the same drop id come out 70 percent, 29 percent and 1
                // percent of the time. For example, id 4 becomes 12, 13 or 14.
                if (rand4 < 700) {
                    rand4 = rand3 * 3;
                } else if (rand4 < 990) {
                    rand4 = rand3 * 3 + 1;
                } else {
                    rand4 = rand3 * 3 + 2;
                }
                World.spawnActor(-1, -1, -7, rand4, 0, 0, 0, enemy.x, enemy.y);
            }
        } else if (rand2 > 800 - critChance * 10) {
            rand3 = Tables.stats[enemyId * 10 + 8];
            if (rand3 != -1) {
                World.spawnActor(-1, -1, -6, rand3, 0, 0, 0, enemy.x, enemy.y);
            }
        } else if (rand2 > 100 - critChance * 10) {
            // Gold is random, between half the enemy's gold value and the full value.
            rand4 = Controller.randomInt(Tables.stats[enemyId * 10 + 7] >> 1, Tables.stats[enemyId * 10 + 7]);
            showMessage((byte) 0, rand4);
            gold += rand4;
        }
        // Drops and this effect use the enemy position, so they must be spawned before
        // removeActor.
        World.spawnActor(-1, -1, 3, 0, 0, 0, 0, enemy.x, enemy.y);
        // Sets bit 64 and clears bit 2 before the actor is removed.
        enemy.stateFlags |= 64;
        enemy.stateFlags &= -3;
        World.removeActor(enemy);
    }


    // Урон по цели с учётом её защиты и случайного разброса
    private static int computeDamage(int index) {
        int v2 = 0;
        int v3 = 0;
        short defense = Tables.stats[index * 10 + 2];
        // Defense becomes a percentage cut of d*100/(d+100), kept as a short. For example, attack
        // 50 and defense 100 give a 50 percent cut, so (5000 - 2500) / 100 = 25.
        int result = (attack * 100 - attack * (short) (defense * 10000 * 100 / (defense + 100) / 10000)) / 100;
        // This coin flip decides whether the spread is added to or taken from the result.
        int addSpread = Controller.randomInt(0, 2) == 0 ? 1 : 0;
        // The spread is about one eighth of the damage, but never below 2. A result of 25 gives 3,
        // and a result of 8 or less still gives 2.
        int levelScale = result >> 3;
        if (levelScale <= 1) {
            levelScale = 2;
        }
        int raw = Controller.randomInt(0, levelScale);
        // A zero or negative result is replaced by a small random value, so heavy defense never
        // yields negative damage.
        if (result <= 0) {
            result = Controller.randomInt(0, 2);
        } else if (addSpread != 0) {
            result += raw;
        } else {
            result -= raw;
        }
        return result;
    }
    
}
