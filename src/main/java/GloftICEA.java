import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftICEA
        extends MIDlet {
    /**
     * Created once on the first startApp and reused when the MIDlet resumes after a pause.
     */
    public static DrawUtil game;
    public static GloftICEA instance;

    /**
     * Publishes the running MIDlet through a static field so other classes can reach it without
     * being passed a reference.
     */
    public GloftICEA() {
        instance = this;
    }

    /**
     * The platform calls startApp on first launch and again after every pause, so the null check
     * keeps init from running more than once.
     */
    public final void startApp() {
        if (game == null) {
            game = new DrawUtil(this, Display.getDisplay(this));
            game.startLoop();
        }
        // Runs on every start, including the first, after init has completed.
        game.resumeGame();
    }

    public final void pauseApp() {
        // Static call: it does not read the game field, so it runs even before the first startApp
        // has set it.
        DrawUtil.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        // If the app is destroyed before startApp ever ran, no game exists and exitFlag is left
        // unchanged.
        if (game != null) {
            DrawUtil.exitFlag = -1;
        }
    }
}
