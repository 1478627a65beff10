import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen
      implements CommandListener, PlayerListener {

      public static byte st_state = -1;
      public static byte mapHeight      = 0;
      public static Image[] images = new Image[35];
      public static int time2              = 0;
      public static int time3              = 0;
      public static boolean creating = false;
      public static byte currentMap     = 0;
      public static int pointArrow         = 0;
      public static short   level           = 1;
      public static int effectsTime        = 0;
      public static short   skillPos        = 0;
      public static short   bonusLuck       = 1;
      public static int     gold = 0;
      public static short   levelUpDis      = 0;
      public static short atkStat      = 10;
      public static short agiStat      = 8;
      public static short   runLife         = 3;
      public static short shotPower        = 0;
      public static short   shotBack        = 0;
      public static short   arrowPos        = 0;
      public static short   bonusAtk        = 0;
      public static short   bonusDef        = 0;
      public static short   baseHit         = 20;
      public static short   maxPower        = 100;
      public static short   bonusHit        = 0;
      public static short   bonusAvoid      = 0;
      public static short   bonusExp        = 0;
      public static short   expRate         = 1;
      public static short   shotTime        = 0;

      // Ability
      public static Inventory bag       = new Inventory(30,
                  GameConstants.secondByte);

      /**
       * Each row is [0] equip id, [1..3] socket states, and -1 marks an empty row.
       */
      public static int[][] actions = new int[30][4];
      /**
       * One row per equip slot 0..4, in the same layout as actions.
       */
      public static int[][] bonusRecords        = new int[5][4];

      // Skill
      public static int[] skills = new int[4];
      public static int[] readySkill = new int[4];

      // Item
      public static int[][] invMaps         = new int[2][2];

      public static byte menuState = 0;
      public static MenuScreen activeMenu         = null;
      public static boolean paused = false;
      public static Image banner = null;
      public static byte NEXT_SCREEN = 0;

      /**
       * Clips to 16x16 and shifts a sprite strip so that only one cell shows. Types 0 and 1 use
       * column idx. Other types use column (idx-8)/4, so ids 12..15 share column 1 (16 px).
       */
      public static void drawItemIcon(Graphics g, int xx, int yy, int idx) {
            g.setClip(xx, yy, 16, 16);
            int buffer;
            if ((buffer = Config.itemType(idx)) == 0 || buffer == 1) {
                  g.drawImage(images[3], xx - idx * 16, yy, Graphics.LEFT | Graphics.TOP);
            } else if (buffer == 13) {
                  g.drawImage(images[26], xx, yy, Graphics.LEFT | Graphics.TOP);
            } else {
                  g.drawImage(images[4], xx - (idx - 8) / 4 * 16, yy,
                        Graphics.LEFT | Graphics.TOP);
            }
      }

      /**
       * Draws 0..99 from the 5x7 digit strip images[6]. xx and yy are the bottom-right corner. For
       * example, 47 draws a 4 (strip shifted 20 px) left of a 7 (shifted 35 px).
       */
      private static void drawNumber(Graphics g, int xx, int yy, int colonSize) {
            xx = xx - 5;
            yy = yy - 7;


            if (colonSize < 10) {
                  g.setClip(xx, yy, 5, 7);
                  g.drawImage(images[6], xx - colonSize * 5, yy, Graphics.LEFT | Graphics.TOP);
            } else {
                  g.setClip(xx - 5, yy, 5, 7);
                  g.drawImage(images[6], xx - 5 - colonSize / 10 * 5, yy,
                        Graphics.LEFT | Graphics.TOP);
                  g.setClip(xx, yy, 5, 7);
                  g.drawImage(images[6], xx - colonSize % 10 * 5, yy, Graphics.LEFT | Graphics.TOP);
            }


      }

      /**
       * The slot counts are refreshed even when index holds no item or the item was not used.
       */
      public static void useItem(final int index) {
            int id = -1;
            boolean isUsed;
            if ((id = bag.itemAt(index)) != -1) {
                  if (isUsed = applyItem(id)) {
                        bag.removeAt(index);
                  }
            }
            refreshItemSlots();
      }

    /**
     * itemData holds 3 values per item, and value 1 is the amount. A true result makes useItem
     * remove the item, so an item with amount 0 of type 0 or 1 is still consumed. Other types
     * return false and stay in the bag.
     */
    private static boolean applyItem(final int id) {
        short amount;
        switch (Config.itemType(id)) {
              case 0 :
                    if ((amount = Config.itemData[id * 3 + 1]) != 0) {
                          World.player.addHp(amount);
                    }
                    break;
              case 1 :
                    if ((amount = Config.itemData[id * 3 + 1]) != 0) {
                          // Restores skillPos, capped at bonusLuck.
                          skillPos += amount;
                          if (skillPos > bonusLuck) {
                                skillPos = bonusLuck;
                          }
                    }
                    break;
              default :
                    return false;

        }
        return true;
    }


      private static void clearActions() {
            for (int i = 0; i < actions.length; i++) {
                  actions[i][0] = -1;
                  actions[i][1] = -1;
                  actions[i][2] = -1;
                  actions[i][3] = -1;
            }
      }

      /**
       * Only the first GameConstants.initialByte rows are searched, not the whole array. Returns
       * false when none of them is free.
       */
      public static boolean enqueueAction(int wave) {
            for (int i = 0; i < GameConstants.initialByte; i++) {
                  if (actions[i][0] == -1) {
                        actions[i][0] = wave;
                        actions[i][1] = -1;
                        actions[i][2] = -1;
                        actions[i][3] = -1;
                        return true;
                  }
            }
            return false;
      }

      /**
       * Empty rows (-1) count as Integer.MAX_VALUE, so they sink to the end. All four columns move
       * together, so the socket states stay with their id. Only strict > swaps, so equal ids keep
       * their order.
       */
      public static void sortActions() {
            int d1 = 0;
            int k1 = 0;
            int d2 = 0;
            int k2 = 0;

            // Bubble sort by id, empty entries (-1) go last
            for (int i = 0; i < actions.length; i++) {
                  for (int j = 0; j < actions.length - i - 1; j++) {
                        d1 = actions[j][0];
                        d2 = actions[j + 1][0];
                        if (d1 == -1) {
                              d1 = Integer.MAX_VALUE;
                        }
                        if (d2 == -1) {
                              d2 = Integer.MAX_VALUE;
                        }
                        if (d1 > d2) {
                              k1 = actions[j][0];
                              k2 = actions[j][1];
                              int k3 = actions[j][2];
                              int k4 = actions[j][3];
                              actions[j][0] = actions[j + 1][0];
                              actions[j][1] = actions[j + 1][1];
                              actions[j][2] = actions[j + 1][2];
                              actions[j][3] = actions[j + 1][3];
                              actions[j + 1][0] = k1;
                              actions[j + 1][1] = k2;
                              actions[j + 1][2] = k3;
                              actions[j + 1][3] = k4;
                        }
                  }
            }
      }

      /**
       * act is one action row: [0] equip id, [1..3] socket states. equipData holds 9 values per
       * equip, and value 8 is the socket count. Each socket is a 4x4 white square along the icon's
       * bottom edge, with a red 2x2 centre when that socket's state is >= 0. For example, with 2
       * sockets the squares start at xx+6 and xx+11.
       */
      public static void drawEquipment(Graphics g, int x, int y, int[] act) {
            if (act[0] == -1) {
                  return;
            } else {
                  drawEquipIcon(g, x, y, act[0]);
            }

            int Not = 0;
            int xx = x - 8;
            int yy = y - 8;

            if ((Not = Config.equipData[act[0] * 9 + 8]) > 0) {
                  for (int i = 0; i < Not; i++) {
                        g.setColor(0xffffff);
                        (g).fillRect(xx + 16 - (Not - i) * 5, yy + 16 - 5, 4,
                              4);
                        g.setColor(act[1 + i] >= 0 ? 0xff0000 : 0);
                        (g).fillRect(xx + 16 - (Not - i) * 5 + 1,
                              yy + 16 - 5 + 1, 2, 2);
                  }
            }
      }


      /**
       * x and y are the icon centre. A slot outside 0..4 leaves img null.
       */
      public static void drawEquipIcon(Graphics g, int x, int y, int id) {
            int buffer = Config.equipSlot(id);
            Image img = null;
            if (buffer == 0) {
                  img = images[12];
            } else if (buffer == 1) {
                  img = images[13];
            } else if (buffer == 2) {
                  img = images[14];
            } else if (buffer == 3) {
                  img = images[15];
            } else if (buffer == 4) {
                  img = images[16];
            }

            x = x - 8;
            y = y - 8;
            g.setClip(x, y, 16, 16);
            int def = 0;
            // def is the first equip entry whose first field equals the slot. Every three
            // consecutive ids from there share one icon column. For example, def 10 and id 16 give
            // column 2, which is a 32 px shift.
            for (int i = 0; i < Config.equipData.length; i += 9) {
                  if (buffer == Config.equipData[i]) {
                        def = i / 9;
                        break;
                  }
            }
            g.drawImage(img, x - (id - def) / 3 * 16, y, Graphics.LEFT | Graphics.TOP);

      }

      private static void clearBonusRecords() {
            for (int i = 0; i < bonusRecords.length; i++) {
                  bonusRecords[i][0] = -1;
                  bonusRecords[i][1] = -1;
                  bonusRecords[i][2] = -1;
                  bonusRecords[i][3] = -1;
            }
      }

      /**
       * Moves the action row at index into bonusRecords at the equip slot of its id. If that slot
       * is taken, the old row goes to the first empty action row. Since index is cleared first, a
       * free row always exists. Stats and the reserve icon are refreshed even when index was
       * already empty.
       */
      public static void moveToReserve(int index) {
            int id;
            if ((id = actions[index][0]) != -1) {
                  int slot = Config.equipSlot(id);
                  if (bonusRecords[slot][0] != -1) {
                        // Swap: the previous entry goes to the first free action slot
                        int old0 = bonusRecords[slot][0];
                        int old1 = bonusRecords[slot][1];
                        int old2 = bonusRecords[slot][2];
                        int old3 = bonusRecords[slot][3];
                        bonusRecords[slot][0] = id;
                        bonusRecords[slot][1] = actions[index][1];
                        bonusRecords[slot][2] = actions[index][2];
                        bonusRecords[slot][3] = actions[index][3];
                        actions[index][0] = -1;
                        actions[index][1] = -1;
                        actions[index][2] = -1;
                        actions[index][3] = -1;
                        for (int i = 0; i < actions.length; i++) {
                              if (actions[i][0] == -1) {
                                    actions[i][0] = old0;
                                    actions[i][1] = old1;
                                    actions[i][2] = old2;
                                    actions[i][3] = old3;
                                    break;
                              }
                        }
                  } else {
                        bonusRecords[slot][0] = id;
                        bonusRecords[slot][1] = actions[index][1];
                        bonusRecords[slot][2] = actions[index][2];
                        bonusRecords[slot][3] = actions[index][3];
                        actions[index][0] = -1;
                        actions[index][1] = -1;
                        actions[index][2] = -1;
                        actions[index][3] = -1;
                  }
            }
            recalcStats();
            refreshReserveIcon();
      }

      /**
       * Returns false and leaves the reserve unchanged when every action row is taken. An empty
       * reserve slot copies an all -1 row, so the target row stays free.
       */
      public static boolean returnFromReserve(int slot) {
            for (int i = 0; i < actions.length; i++) {
                  if (actions[i][0] == -1) {
                        actions[i][0] = bonusRecords[slot][0];
                        actions[i][1] = bonusRecords[slot][1];
                        actions[i][2] = bonusRecords[slot][2];
                        actions[i][3] = bonusRecords[slot][3];
                        bonusRecords[slot][0] = -1;
                        bonusRecords[slot][1] = -1;
                        bonusRecords[slot][2] = -1;
                        bonusRecords[slot][3] = -1;
                        recalcStats();
                        return true;
                  }
            }
            return false;
      }

      /**
       * Only reserve slot 0 gets an image. Its name is "s" plus id/3, so id 7 loads "s2". When the
       * slot is empty or loading fails, the cached "s0" entry is left as it was.
       */
      private static void refreshReserveIcon() {
            Image img;
            if (bonusRecords[0][0] >= 0 && (img = ImageLoader.load(new StringBuffer().append("s")
                        .append(bonusRecords[0][0] / 3).append(Config.imageSuffix).toString(),
                        Config.imagePack, 0, 0)) != null) {
                  ImageCache.put("s0", img);
            }
      }

      private static void initRoomData() {
            rd = new byte[][] {
                        {
                              2, 1, 3, 1, 4, 1
                        }, {
                              0, 4, 2, 1, 3, 1, 4, 1
                        }, {
                              2, 1, 3, 1, 4, 1
                        }, {
                              0, 6, 7, 3, 2, 1, 3, 1, 4, 1
                        }, {
                              0, 6, 7, 3, 2, 1, 3, 1, 4, 1
                        }, {
                              2, 1, 3, 1, 4, 1
                        }, {
                              0, 8, 1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4
                        }, {
                              1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4
                        }, {
                              0, 10, 1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4, 21, 3
                        }, {
                              0, 10, 1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4, 21, 3, 22, 2
                        }, {
                              0, 8, 9, 2, 19, 4, 22, 4, 29, 4
                        }, {
                              0, 8, 9, 2, 22, 4, 29, 4, 10, 5
                        }, {
                              0, 9, 22, 4, 29, 4
                        }, {
                              0, 9, 9, 2, 22, 4, 29, 4
                        }, {
                              0, 10, 9, 2, 22, 4, 29, 4
                        }, {
                              0, 10, 9, 2, 22, 4, 29, 4, 36, 2
                        }, {
                              0, 10, 9, 2, 22, 4, 29, 4, 36, 2
                        }, {
                              0, 13, 7, 3, 9, 4, 39, 3, 10, 3, 11, 3, 12, 2, 16, 2, 27, 3, 36, 3
                        }
            };
      }

      
      // ============================ Core Functions ===============================

      private static void newGame() {
            level = 1;
            gold = 0;
            // Must follow level = 1.
            updateExpThreshold();
            effectsTime = 0;
            shotTime = 0;
            levelUpDis = 0;
            atkStat = 10;
            agiStat = 8;
            runLife = 3;
            shotPower = 0;
            bag.setCapacity(GameConstants.secondByte);
            bag.clear();
            bag.add(0);
            bag.add(0);
            bag.add(0);
            bag.add(4);
            bag.add(4);
            clearBonusRecords();
            clearActions();


            // The starting equipment is queued and then moved straight into its reserve slot. This
            // needs clearActions first, so that row 0 is the free row.
            enqueueAction(0);

            moveToReserve(0);
            for (int i = 0; i < GameConstants.byteBuffer.length; i++) {
                  GameConstants.byteBuffer[i] = 0;
            }
            // Marks the four skills placed in slots 0..3 below.
            GameConstants.byteBuffer[12] = 1;
            GameConstants.byteBuffer[13] = 1;
            GameConstants.byteBuffer[14] = 1;
            GameConstants.byteBuffer[15] = 1;
            clearSkillSlots();
            clearItemSlots();
            setSkillSlot(0, 12);
            setSkillSlot(1, 13);
            setSkillSlot(2, 14);
            setSkillSlot(3, 15);
            // Quick slots hold item ids 0 and 4, which were added to the bag above.
            setItemSlot(0, 0);
            setItemSlot(1, 4);
            recalcStats();
            refreshReserveIcon();

            // HP and skillPos are filled after recalcStats, so the values it sets are in place
            // first.
            World.player.addHp(World.player.maxHp);
           
            skillPos = bonusLuck;
           
            World.player.setAction(0, false);
            mapId = 0;
            World.startX = 25;
            World.startY = 28;
            World.mapGroup = 0;
            World.mapIndex = 1;
            World.startDir = 4;
            World.startFlag = 0;
            World.entryId = 0;
            World.loadMap(World.mapGroup, World.mapIndex, World.startX, World.startY,
                  World.startDir, World.startFlag, true, World.entryId);
      }


      /**
       * NEXT_SCREEN 0 reloads the stored position, 1..4 load no map, and 5 goes to a fixed start.
       * Every case then sets STATE_GAME.
       */
      private static void resumeGame() {

            World.player.setAction(0, false);
            World.placeActor(World.player, -1, -1, true);

            refreshReserveIcon();

            if (World.entryId >= 0 && World.entryMap != mapId) {
                  // Entry point belongs to another map
                  World.entryId = -1;
            }
            if (NEXT_SCREEN == 0) {
                  World.loadMap(World.mapGroup, World.mapIndex, World.startX, World.startY,
                        World.startDir, World.startFlag, true, World.entryId);
            } else if (NEXT_SCREEN == 1 || NEXT_SCREEN == 3 ||
                        NEXT_SCREEN == 4 || NEXT_SCREEN == 2);
            else if (NEXT_SCREEN == 5) {

                  mapId = 0;
                  World.startX = 12;
                  World.startY = 53;
                  World.mapGroup = 0;
                  World.mapIndex = 3;
                  World.startDir = 2;
                  World.startFlag = 0;
                  World.entryId = 0;
                  World.loadMap(World.mapGroup, World.mapIndex, World.startX, World.startY,
                        World.startDir, World.startFlag, true, World.entryId);
                  // Reset before saving, so the next resume takes the ordinary path.
                  NEXT_SCREEN = 0;

                  saveGame();
                  saveOptions();
            }

          
            Controller.setState(Controller.STATE_GAME);
      }



      // ------------------------------ Skill -------------------------------------

      private static void clearSkillSlots() {
            System.out.println("SKILL");
            for (int i = 0; i < skills.length; i++) {
                  skills[i] = -1;
                  readySkill[i] = -1;
            }
      }

      /**
       * index is 0..3. readySkill -1 means ready to cast.
       */
      public static void setSkillSlot(int index, int num) {
            // A skill can only sit in one slot
            for (int i = 0; i < skills.length; i++) {
                  if (skills[i] == num) {
                        skills[i] = -1;
                        readySkill[i] = -1;
                  }
            }
            skills[index] = num;
            readySkill[index] = -1;
      }

    private static void castSkill(final int sk) {
        int skl = -1;
        if ((skl = skills[sk]) == -1) {
            return;
        }

            // skillFlagBytes holds 4 bytes per skill, and byte 2 is the cost taken from skillPos.
            byte ghost = GameConstants.skillFlagBytes[skl * 4 + 2];
            if (readySkill[sk] > 0) {
                  showNotice((byte) 5, 0);
            } else if (skillPos < ghost) {
                  showNotice((byte) 6, 0);
            }

        // A skill casts only when readySkill is exactly -1. After a cast it is 0, which gives no
        // notice but also blocks casting until something else sets it back to -1.
        if (readySkill[sk] == -1 && skillPos >= ghost) {
            if (skl == 4) {
                if (GameConstants.byteBuffer[4] > 0) {
                    // The heal comes from a table with one entry per level of byteBuffer[4]. For
                    // example, level 2 reads skillValues[37].
                    World.player.addHp(GameConstants.skillValues[36 + (GameConstants.byteBuffer[4] - 1)]);
                }

                World.spawnEffect(-1, -1, 8, 0, 0, -32752, 0, World.player.x, World.player.y + 1);

            } else if (skl == 8 || skl == 9 || skl == 10 || skl == 11) {
                if (World.player.action == 0) {
                    World.player.setAction(63, false);
                }
                ((Enemy) World.player).effectFrame = skl;
                ((Enemy) World.player).effectTimer = 0;
                recalcStats();
            } else if (skl == 12) {
                if (World.player.action == 0) {
                    World.player.setAction(39, false);
                }
            } else if (skl == 13) {
                if (World.player.action == 0) {
                    World.player.setAction(42, false);
                }
            } else if (skl == 14) {
                if (World.player.action == 0) {
                    World.player.setAction(48, false);
                }
            } else if (skl == 15) {
                if (World.player.action == 0) {
                    World.player.setAction(51, false);
                }
            } else if (skl == 16) {
                if (World.player.action == 0) {
                    World.player.setAction(57, false);
                }
            } else if (skl == 20) {
                if (World.player.action == 0) {
                    World.player.setAction(60, false);
                }
            }

            // The cost is paid for any assigned skill id, including ids that match none of the
            // branches above.
            readySkill[sk] = 0;
            skillPos -= ghost;
        }
    }


      // ----------------------------- Item --------------------------------------

      private static void clearItemSlots() {
            System.out.println("ITEM");
            for (int i = 0; i < invMaps.length; i++) {
                  invMaps[i][0] = -1;
                  invMaps[i][1] = 0;
            }
      }

      /**
       * pos is an item id, matched against the bag by refreshItemSlots.
       */
      public static void setItemSlot(int index, int pos) {
            // An item can only sit in one slot
            for (int i = 0; i < invMaps.length; i++) {
                  if (invMaps[i][0] == pos) {
                        invMaps[i][0] = -1;
                        invMaps[i][1] = 0;
                  }
            }
            invMaps[index][0] = pos;
            refreshItemSlots();
      }

    public static void refreshItemSlots() {
        int p = 0;
        for (int i = 0; i < invMaps.length; i++) {
            if (invMaps[i][0] == -1) {
                continue;
            }

            // Clear the slot when the item is no longer in the bag, else store its count
            invMaps[i][1] = (p = bag.indexOf(invMaps[i][0])) == -1 ? (invMaps[i][0] = -1) & 0 : bag.countAt(p);
        }
    }


      private static void useQuickItem(int sel) {
            int p = -1;
            if ((p = bag.indexOf(invMaps[sel][0])) != -1) {
                  useItem(p);
            }
      }

      private static void startDarken() {
            menuState = 0;
            World.player.setOverlay(images[7], -1728053248);
      }

      /**
       * images 3 and 12 feed drawItemIcon and drawEquipIcon, so they must be reloaded before those
       * draw again.
       */
      private static void releaseResources() {
            for (int i = 0; i < World.layers.length; i++) {
                  if (World.layers[i] != null) {
                        World.layers[i].release();
                  }
            }
            World.releaseAll();
            images[1] = null;
            images[2] = null;
            images[3] = null;
            images[10] = null;
            images[12] = null;
      }

      public static void setMenuState(byte state) {
            menuState = state;
      }

      private void updateGame() {
            // Update submenu
            if (menuState != 0) {
                  if (activeMenu.update()) {
                        // Back to game
                        setMenuState((byte) 0);
                  }
                  return;
            }

            // An exception is printed and dropped so the frame loop keeps going. The steps after
            // the failing call are skipped for that frame.
            try {
                  World.updateActors();
                  // Update key input
                  handleInput();
                  World.updateObjects();
                  advanceSlide();
            } catch (Exception ex) {
                  ex.printStackTrace();
            }

            if (World.isPlaying()) {
                  // Every 50 frames HP and skillPos regenerate by 1 each. A level in byteBuffer[2]
                  // or [3] picks a table value instead. For example, byteBuffer[2] = 3 reads
                  // skillValues[20]. skillPos is capped at bonusLuck.
                  if (BaseScreen.frameCount % 50 == 0) {
                        // Auto-recover HP
                        World.player.addHp((short) (GameConstants.byteBuffer[2] > 0 ? GameConstants.skillValues[18 + (GameConstants.byteBuffer[2] - 1)] : 1));
                        // MP automatically recovers
                        skillPos = (short) (skillPos + (GameConstants.byteBuffer[3] > 0 ? GameConstants.skillValues[27 + (GameConstants.byteBuffer[3] - 1)] : 1));
                        if (skillPos > bonusLuck) {
                              skillPos = bonusLuck;
                        }
                  }

                  // Open menu
                  if (World.player.action != 24) {
                        if (BaseScreen.isKeyTapped(65536) && Controller.currentState() == Controller.STATE_READY) {
                              setMenuState((byte) 1);
                              activeMenu.open((byte) 0);
                        } else if (BaseScreen.isKeyTapped(16384)) {
                              useQuickItem(0);
                        } else if (BaseScreen.isKeyTapped(32768)) {
                              useQuickItem(1);
                        } else if (BaseScreen.isKeyTapped(16)) {
                              gold += 10000;
                        } else if (BaseScreen.isKeyTapped(131072) &&
                                    Controller.currentState() == Controller.STATE_READY) {
                              setMenuState((byte) 1);
                              activeMenu.open((byte) 14);
                        }
                  }
            }
      }

      private void paintGame(Graphics g) {
            if (menuState != 0) {
                  // The world is still painted under the menu.
                  World.paint(g);
                  activeMenu.paint(g);
                  drawSoftKeys(g, 0, 1, GameConstants.soundEnabled);
            } else {
                  World.paint(g);
                  drawPanel(g);
                  paintMessage(g);
                  // Soft keys only while the world is idle
                  if (!World.isBusy() && Controller.currentState() == Controller.STATE_READY) {
                        drawSoftKeys(g, 2, 3, false);
                  } else {
                        drawSoftKeys(g, -1, -1, false);
                  }

                  // Flash the screen white once
                  if (paused) {
                        // The clip is reset first because the icon and digit drawing leave a
                        // narrow clip behind.
                        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        paused = false;
                  }
            }
      }

      private static void createBanner() {
            banner = World.renderMap(0);
      }

      /**
       * Draws nothing until createBanner has run. The marker is the player's world position
       * divided by TILESIZE. For example, x 160 with TILESIZE 16 places it 10 px into the map.
       */
      private static void drawMiniMap(Graphics g, int x, int y) {

            if (banner != null) {
                  // Draw the map area
                  g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                  int widthBlock = banner.getWidth();
                  int heightBlock = banner.getHeight();
                  g.drawImage(banner, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
                  // Frame
                  g.setColor(0);
                  // The outer black frame is 3 px wider than the map, and the white frame sits
                  // inside it, around the map drawn at +2.
                  g.drawRect(x, y, widthBlock + 3, heightBlock + 3);
                  g.setColor(0xffffff);
                  g.drawRect(x + 1, y + 1, widthBlock + 1, heightBlock + 1);
                  // Player marker
                  g.setColor(0xff0000);
                  g.fillRect(x + 2 + (int) World.player.x / Config.TILESIZE , y + 2 + (
                        int) World.player.y / Config.TILESIZE, 2, 2);
            }
      }

      // ============================ Keyboard handling ==============================

      private static void initPlayer() {
            System.out.println("PLAYER");
            World.player.active = true;
            World.player.layerIndex = 0;
            World.player.layer = World.layers[World.player.layerIndex];
            World.player.visible = true;
            World.player.setDirection(0);
         
            World.player.setAction(0, true);
      
            World.player.moveSpeed = 14;
      }

      // Check held direction
      private static byte heldDirection() {
            if (BaseScreen.isKeyHeld(1)) {
                  return 0;
            } else if (BaseScreen.isKeyHeld(2)) {
                  return 4;
            } else if (BaseScreen.isKeyHeld(4)) {
                  return 6;
            } else if (BaseScreen.isKeyHeld(8)) {
                  return 2;
            }
            return -1;
      }


      // Check press direction
      private static byte pressedDirection() {
            if (BaseScreen.isKeyHit(1)) {
                  return 0;
            } else if (BaseScreen.isKeyHit(2)) {
                  return 4;
            } else if (BaseScreen.isKeyHit(4)) {
                  return 6;
            } else if (BaseScreen.isKeyHit(8)) {
                  return 2;
            }
            return -1;
      }

}
