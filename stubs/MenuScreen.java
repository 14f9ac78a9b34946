import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the maker's online extras menu (state 30), which is not rebuilt. It opens a plain
 * black screen showing the title it was given, and nothing online happens. The player leaves it
 * with confirm or back, or by tapping it: the canvas hands taps on this screen only to Renderer.
 */
final class MenuScreen {
    /**
     * Commands from DrawUtil.updateMenuScreen that leave: 25 (confirm) and 26 (back). Its other
     * commands move inside the maker's menu, which is not here.
     */
    static final int CONFIRM = 25;
    static final int BACK = 26;

    static String title = "";
    static int mode;
    static boolean paused;
    private static int pressesBefore;
    private static Image titleImage;

    static void open(String text, int openMode) {
        title = text == null ? "" : text;
        mode = openMode;
        titleImage = null;
        resume();
    }

    /**
     * Shows the screen last opened again. Only a tap pressed after this counts, so the release
     * of the tap that opened the screen does not close it.
     */
    static void resume() {
        paused = false;
        pressesBefore = Renderer.pressCount;
    }

    static void setPaused(boolean on) {
        paused = on;
        pressesBefore = Renderer.pressCount;
    }

    /**
     * True when the player leaves: on CONFIRM or BACK, or once a tap pressed on this screen has
     * been released.
     */
    static boolean select(int target) {
        boolean tapped = Renderer.pressCount > pressesBefore && Renderer.lastEvent == Renderer.POINTER_UP;
        return !paused && (target == CONFIRM || target == BACK || tapped);
    }

    /**
     * The device screen is the game's picture with its axes swapped (Renderer's height by width),
     * so the title is drawn into an image and turned a quarter clockwise onto its centre.
     */
    static void paint(Graphics g) {
        int w = Renderer.height;
        int h = Renderer.width;
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        if (titleImage == null) {
            Font font = Font.getDefaultFont();
            titleImage = Image.createImage(font.stringWidth(title) + 1, font.getHeight());
            Graphics tg = titleImage.getGraphics();
            tg.setColor(0x000000);
            tg.fillRect(0, 0, titleImage.getWidth(), titleImage.getHeight());
            tg.setColor(0xFFFFFF);
            tg.setFont(font);
            tg.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawRegion(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), Sprite.TRANS_ROT90, w >> 1, h >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
