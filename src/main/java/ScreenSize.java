interface ScreenSize {
    /**
     * The initial values are those of initScreenWidth, initScreenHeight and initFrameDelay, written
     * out: the MIDP host rewrites the game's classes with a tool that cannot call an interface's
     * static method.
     */
    int screenWidth = 800;
    int screenHeight = 480;
    /**
     * Example: 800 >> 1 = 400 and 480 >> 1 = 240.
     */
    int halfScreenWidth = screenWidth >> 1;
    int halfScreenHeight = screenHeight >> 1;
    /**
     * A one-time copy of GameConfig.configFlag210, which is true at initialization.
     */
    boolean flagEnabled = GameConfig.configFlag210;
    /**
     * Fixed at 66 by initFrameDelay.
     */
    int frameDelay = 66;

    static int initScreenWidth() {
        return 800;
    }

    static int initScreenHeight() {
        return 480;
    }

    static int initFrameDelay() {
        return 66;
    }
}
