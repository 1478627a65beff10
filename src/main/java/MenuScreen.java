import javax.microedition.lcdui.Graphics;

/**
 * The title's prompt and message boxes, and the pages handleAction opens over the world.
 */
public final class MenuScreen {

    private static int status = 0;
    private static int choice = 0;

    private final GameScreen screen;
    private String text;
    private String question;
    private boolean prompt;

    public MenuScreen(GameScreen screen) {
        this.screen = screen;
    }

    /** 0 once the prompt or message is answered. */
    public static int getStatus() {
        return status;
    }

    /** The answer: 0 yes, 1 no, 2 back. */
    public static int getChoice() {
        return choice;
    }

    public void showPrompt(String text, String question) {
        this.text = text;
        this.question = question;
        prompt = true;
        status = 1;
        choice = 0;
    }

    public void showMessage(String text) {
        this.text = text;
        this.question = null;
        prompt = false;
        status = 1;
    }

    public void handleAction(byte page) {
    }

    /** Runs one update of what is open; true when the player leaves it. */
    public boolean update() {
        if (status == 0) {
            return true;
        }
        if (prompt) {
            if (BaseScreen.isKeyPressed(BaseScreen.MASK_LEFT | BaseScreen.MASK_RIGHT
                    | BaseScreen.MASK_UP | BaseScreen.MASK_DOWN)) {
                choice = 1 - choice;
            } else if (BaseScreen.isConfirmPressed()) {
                status = 0;
            } else if (BaseScreen.isCancelPressed()) {
                choice = 2;
                status = 0;
            }
        } else if (BaseScreen.isContinuePressed()) {
            status = 0;
        }
        return status == 0;
    }

    public void paint(Graphics g) {
        if (status == 0) {
            return;
        }
        int lineHeight = Controller.fontHeight + Controller.lineGap;
        int height = lineHeight * (prompt ? 4 : 2) + 8;
        int y = (Config.screenHeight - height) >> 1;
        GameScreen.drawTiledFrame(g, 0, y, Config.screenWidth, height);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(0x583808);
        int center = Config.screenWidth >> 1;
        y += 4 + lineHeight / 2;
        if (question != null) {
            g.drawString(question, center, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
        g.drawString(text, center, y, Graphics.HCENTER | Graphics.TOP);
        if (prompt) {
            y += lineHeight;
            for (int i = 0; i < 2; i++) {
                int x = center + (i == 0 ? -30 : 30);
                g.setColor(i == choice ? 0xA02020 : 0x583808);
                g.drawString(GameConstants.commonButtons[4 + i], x, y, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
