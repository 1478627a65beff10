import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen
  implements CommandListener, PlayerListener
{
  public static boolean cheatMode = false;
  public static byte phase = -1;
  public static byte subMode = 0;
  public static Image[] sprites2 = new Image[35];
  public static Image[] menuImages = new Image[9];
  public static int counter2 = 0;
  public static boolean initialized = false;
  public static byte menuPhase = 0;
  public static int screenState = 0;
  public static int hitCount = 0;
  public static int creditsScroll = 0;
  public static boolean active = false;
  public static short counter3 = 0;
  // key sequence that unlocks the cheat on the title menu
  public static final int[] cheatKeyMasks = { 1, 2, 1, 2, 4, 4, 8, 8 };
  public static int cheatIndex = 0;
  public static int expToNextLevel = 1;
  public static short cursorPos = 0;

  public static short healthMax = 1;

  public static MenuScreen activeMenu = null;

  public static boolean paused = false;

  public static Image banner = null;

  public static int counter = 0;

  String inputText;

  private static void drawLoadingScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    int i = MainCanvas.screenHeight >> 1;
    g.setColor(0xFFFFFF);
    // Anchor 17 is Graphics.HCENTER | TOP.
    g.drawString("载入中...", MainCanvas.screenWidth >> 1, i - (Controller.lineHeight + Controller.lineSpacing), 17);

    int j = Controller.font.stringWidth("载入中...") + 30;
    int k = j / 50;
    // The fill grows by k pixels per step of counter2 and matches the outline when counter2
    // reaches 50.
    int l = counter2 * k;
    // Centres a bar k*50 wide, where k = j / 50. For j = 130: k = 2, the bar is 100 px and (j %
    // 50) >> 1 adds 15, which puts it in the middle of the 130 px span.
    int i1= (MainCanvas.screenWidth - j >> 1) + ((j % 50) >> 1);
    g.setColor(0xFFFFFF);
    g.drawRect(i1, i, k * 50, 3);
    g.fillRect(i1, i, l, 3);

    // The frame leaves a 15 px margin on each side of the bar.
    g.drawRect(i1 - 15, i - 30, k * 50 + 2 * 15, 40);
    drawItemSlot(g, -1, -1, GameConstants.defaultSlot);
  }

  private static void loadMenuImages()
  {
    // Resets the menu state before loading, so the title menu always opens on the first entry.
    screenState = 0;
    hitCount = 0;
    creditsScroll = 0;
    active = false;
    // All loads share one try, so a failure leaves every later image null. The sound still starts.
    try {
      sprites2[11] = ImageLoader.load("softkey" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
      menuImages[0] = ImageLoader.load("menu_bg" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
      menuImages[5] = ImageLoader.load("foreword" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
      menuImages[6] = ImageLoader.load("foreword_1" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
      menuImages[7] = ImageLoader.load("foreword_2" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);

      menuImages[8] = ImageLoader.load("foreword_3" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);

      menuImages[4] = ImageLoader.load("menu_string" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
      menuImages[1] = ImageLoader.load("copyright" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
      menuImages[2] = ImageLoader.load("title_1" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
      menuImages[3] = ImageLoader.load("title_2" + MainCanvas.resourceSuffix, MainCanvas.imageFormat, 0, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    playSound(0, true);
  }

  private static void leaveDialog() {
    releaseSound(0);
    // Clears the references so the images can be reclaimed by the following gc call.
    for (int i = 0; i < menuImages.length; i++)
      menuImages[i] = null;
    System.gc();
  }

  private void updateMenu()
  {
    if (screenState == 0) {
      // hitCount wraps within 0..5 in both directions.
      if (isKeyPressed(4))
      {
        hitCount -= 1;
        if (hitCount < 0)
          hitCount = 5;
      }
      else if (isKeyPressed(8))
      {
        hitCount += 1;
        if (hitCount > 5) {
          hitCount = 0;
        }
      }

      if (isConfirmPressed()) {
        if (hitCount == 0)
        {
          // Choosing a new game always resets the name to the default, replacing a name set by the
          // cheat.
          playerName = "焦峰";

          activeMenu.showPrompt(playerName, GameConstants.menuTexts[2]);
          screenState = 4;
        } else {
          if (hitCount == 1)
          {
            boolean flag = loadProgress();
            // After a successful load the game starts directly. Otherwise a message is shown
            // (state 5), and the code returns to the main menu once it closes.
            if (flag)
            {
              active = true;
              setState((byte)7);
            }
            else
            {
              activeMenu.showMessage(GameConstants.menuTexts[1]);
              screenState = 5;
            }
          }
          else if (hitCount == 2)
          {
            screenState = 2;
          }
          else if (hitCount == 3)
          {
            setDialog("[C:0000FF]游戏介绍[/C]:|大宋前朝时期，大宋都城-汴州，因大宋腐败无能，外敌突厥胡人入侵之后，威胁汴州的安全，大宋朝廷做出退步，把都城迁至杭州，后大宋时期先祖立国，驱除了湖人，创立了大华朝,赔都汴州之耻，无人能忘。|[C:0000FF]游戏规则[/C]:|游戏中可调出游戏菜单，选择状态选项可以用来提升你的属性(每升1级能获得3点属性点，力量可提高攻击力，体质可提高防御力，敏捷可提高回避率，技巧可提高暴击几率与暴击倍数)，选择武器选项可以把武器装备到身上，选择道具选项可以使用已获得的道具或者将道具设置到快捷键上，选择技能选项可以升级喜欢的技能或者将技能设置到快捷键上(每升一级能获得一点技能点)，选择系统选项则可以保存游戏或设置游戏或查看帮助或退出游戏。|[C:0000FF]操作方法[/C]:|方向键控制人物移动。在战斗状态时，中间确认键可以进行攻击，屏幕下方有技能快捷键可以点击使用，分别对应数字1的框数字3的框数字7的框数字9的框，可以用来设置成技能快捷键，*的框#的框可以用来设置成道具快捷键。中间确认键可以与人物对话。", MainCanvas.screenWidth - 8);

            screenState = 1;
          }
          else if (hitCount == 4)
          {
            setDialog("客服电话：000-00000000|客服邮箱：support@studio.example|开发商:SAMPLE-STUDIO", MainCanvas.screenWidth - 8);

            screenState = 3;
          }
          else if (hitCount == 5) {
            exitGame();
          } else if (hitCount == 6)
          {
            try
            {
              exitGame();
              midlet.platformRequest("http://games.example/game/idx.do?");
            }
            catch (Exception e)
            {
            }
          }
        }
      }

      // The cheat advances only when the expected key of cheatKeyMasks comes next. Any other key
      // press resets the sequence to its start.
      if (isKeyPressed(cheatKeyMasks[cheatIndex]))
      {
        cheatIndex += 1;
        if (cheatIndex != cheatKeyMasks.length) {
          return;
        }

        System.out.println("cheat");
        cheatMode = true;
        if (cheatMode) {
          playerName = "阿甲";
        }
        cheatIndex = 0;
        return;
      }
      if (!isAnyKeyPressed())
        return;
      cheatIndex = 0;
      return;
    }if (screenState == 1) {
      updateDialogScroll();
      if (!isContinuePressed())
        return;
    } else if (screenState == 2) {
      adjustVolume();
      if (!isContinuePressed())
        return;
    } else if (screenState == 3) {
      updateDialogScroll();
      if (!isContinuePressed())
        return;
    } else {
      if (screenState == 4)
      {
        // In state 4, creditsScroll marks a sub-step: 0 means the prompt menu is active, 1 means
        // the text box is open.
        if (creditsScroll == 0) {
          activeMenu.update();
          if (MenuScreen.getStatus() != 0)
            return;
          int index = MenuScreen.getChoice();
          if (index == 0) {
            active = false;

            Controller.showText("\u56e0\u5927\u5b8b\u8150\u8d25\u65e0\u80fd\uff0c\u5916\u654c\u7a81\u53a5\u80e1\u4eba\u5165\u4fb5\u4e4b\u540e\uff0c\u5a01\u80c1\u6c74\u5dde\u7684\u5b89\u5168\uff0c\u5927\u5b8b\u671d\u5ef7\u505a\u51fa\u9000\u6b65\uff0c\u628a\u90fd\u57ce\u8fc1\u81f3\u676d\u5dde\u3002\u540e\u5927\u5b8b\u65f6\u671f\u5148\u7956\u7acb\u56fd\uff0c\u9a71\u9664\u4e86\u6e56\u4eba\uff0c\u521b\u7acb\u4e86\u5927\u534e\u671d\u3002\u8d54\u90fd\u6c74\u5dde\u4e4b\u803b\uff0c\u65e0\u4eba\u80fd\u5fd8\u3002",
                null, MainCanvas.screenWidth - 10);
            screenState = 6;
            return;
          }
          if (index == 1)
          {
            showTextBox(GameConstants.menuTexts[3], playerName, 3, 0);

            creditsScroll = 1;
            return;
          }

          screenState = 0;
          return;
        }

        // Stays in this sub-step until inputText is set.
        if ((creditsScroll != 1) || (inputText == null))
          return;

        // A blank or all-space entry keeps the previous name.
        if (inputText.trim().length() > 0) {
          playerName = inputText;
        }
        activeMenu.showPrompt(playerName, GameConstants.menuTexts[2]);

        // Goes back to the prompt menu on the next frame, with the possibly changed name.
        creditsScroll = 0;
        return;
      }

      if (screenState == 6)
      {
        // In the story pages, creditsScroll counts frames. Holding one of the listed keys adds 4
        // more, so the text advances five times as fast.
        creditsScroll += 1;
        if ((isKeyDown(1048576)) || (isKeyDown(2)) || (isKeyDown(1)) || ((softkeysSwapped) && (isKeyDown(65536))) || ((!softkeysSwapped) && (isKeyDown(131072))))
        {
          creditsScroll += 4;
          return;
        }

        if (!isContinuePressed())
          return;
        Controller.showText("\u534e\u666f\u6751\u662f\u5927\u534e\u6c5f\u5357\u676d\u5dde\u57ce\u90ca\u5916\u6709\u540d\u7684\u65c5\u6e38\u5723\u5730\uff0c\u6751\u5b50\u4e2d\u7684\u7384\u6b66\u6e56\u66f4\u662f\u666f\u81f4\u751a\u7f8e\u3002\u8fd9\u5929\uff0c\u7384\u6b66\u6e56\u6ce2\u5149\u7cbc\u7cbc\uff0c\u65e0\u6570\u624d\u5b50\u4f73\u4eba\u7684\u4f73\u8bdd\u6b63\u5728\u6b64\u5904\u4e0a\u6f14\u3002\u53ea\u662f\uff0c\u5317\u65b9\u6218\u706b\u518d\u6b21\u6765\u4e34\uff0c\u8fd9\u4e9b\u6240\u8c13\u7684\u624d\u5b50\u4f73\u4eba\u2026\u2026\u6b63\u5370\u8bc1\u4e86\u201d\u5317\u8c7a\u72fc\uff0c\u5357\u624d\u5b50\u201c\u7684\u7f8e\u540d\u3002",
            null, MainCanvas.screenWidth - 10);

        // Moves on to the second story page and restarts its frame count from zero.
        screenState = 11;
        creditsScroll = 0;
        return;
      }

      if (screenState == 11)
      {
        creditsScroll += 1;
        if ((isKeyDown(1048576)) || (isKeyDown(2)) || (isKeyDown(1)) || ((softkeysSwapped) && (isKeyDown(65536))) || ((!softkeysSwapped) && (isKeyDown(131072))))
        {
          creditsScroll += 4;
          return;
        }

        if (!isContinuePressed())
          return;
        // The second story page leads straight into the game.
        setState((byte)7);
        return;
      }if (screenState == 5)
      {
        activeMenu.update();
        if (MenuScreen.getStatus() != 0)
          return;
      } else if (screenState == 7)
      {
        activeMenu.update();
        if (MenuScreen.getStatus() != 0)
          return;
      } else {
        if (screenState != 10)
          return;
        updateDialogScroll();
        if (!isContinuePressed())
          return;
      }
    }
    // States that only wait for a continue press or a closed menu all return to the main menu
    // here.
    screenState = 0;
  }
}
