/**
 * Stand-in for the maker's online components' renderer, which is not rebuilt. It keeps what it is
 * given (the MIDlet, the canvas and its 800 by 480 size, the last clear value) and the last raw
 * pointer event, and draws nothing.
 */
final class Renderer {
    static final int POINTER_DOWN = 1;
    static final int POINTER_UP = 2;
    static final int POINTER_MOVE = 3;

    static GloftICEA midlet;
    static DrawUtil canvas;
    static int width;
    static int height;
    static int clearValue;
    /**
     * The last pointer event: its kind (0 before the first) and raw device coordinates, and how
     * many presses there have been, so a reader can tell a press made after a given moment.
     */
    static int lastEvent;
    static int lastX;
    static int lastY;
    static int pressCount;

    static void init(GloftICEA m, DrawUtil c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }

    static void clear(int value) {
        clearValue = value;
    }

    static void pointerDown(int x, int y) {
        ++pressCount;
        keep(POINTER_DOWN, x, y);
    }

    static void pointerUp(int x, int y) {
        keep(POINTER_UP, x, y);
    }

    static void pointerMove(int x, int y) {
        keep(POINTER_MOVE, x, y);
    }

    private static void keep(int event, int x, int y) {
        lastEvent = event;
        lastX = x;
        lastY = y;
    }
}
