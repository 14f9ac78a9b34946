import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sheet at a position: update steps its frames by elapsed time and draw
 * shows the current one through the sheet. The statics are the level's tile layers, loaded by
 * DrawUtil.loadMap, and the sound calls.
 *
 * The sound calls are a plain stand-in for the phone's audio, which is a device and is not rebuilt
 * here: they keep the channel state the game queries (which sound each channel plays, its loops,
 * tempo and pause state, and how long it has left) and play nothing.
 *
 * Tile-layer format: each layer is three entries of the level archive (little-endian):
 *   header   4 x s16: columns, rows, cell width, cell height
 *   table    s16 per tile value: the tileset frame drawn for that value, -1 for none
 *   cells    columns x rows cells, row by row, each a tile value of cellBits bits (loadMap passes
 *            16: one u16 per cell)
 * layerInfo[layer] then holds: 0 columns, 1 rows, 2 cell width, 3 cell height, 4 1 if the layer
 * is opaque, 5 width and 6 height in pixels, 7 cellBits, 8 and 9 the scroll speed along x and y
 * relative to the camera (1 moves with it).
 *
 * Sound format: archive "/2" holds one entry per sound id; its payload is a u16 with the sound's
 * length in ms at the normal tempo 100000. An entry shorter than two bytes is a sound of length 0.
 */
public final class Movement {
    Animation animation;
    int x;
    int y;
    int animIndex;
    int frame;
    /**
     * A player draws only while this is non-zero; it starts at 1.
     */
    int visible = 1;
    /**
     * Plays left, -1 for ever; 0 once a counted animation has ended.
     */
    private int loops = -1;
    private int time;

    /**
     * A new player shows animation 0 looping.
     */
    Movement(Animation sheet, int x, int y) {
        animation = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Restarts at the first frame of animation anim, played loops times (-1: for ever).
     */
    void setAnimation(int anim, int loops) {
        animIndex = anim;
        this.loops = loops;
        frame = 0;
        time = 0;
    }

    /**
     * Moves on by dt ms. A counted animation that ends stays on its last frame.
     */
    void update(int dt) {
        int count = animation.getFrameCount(animIndex);
        if (count == 0 || loops == 0) {
            return;
        }
        time += dt;
        int duration;
        while (time >= (duration = animation.sequences[animIndex][frame * 4 + 3] & 0xFFFF)) {
            time -= duration;
            if (++frame >= count) {
                if (loops > 0 && --loops == 0) {
                    frame = count - 1;
                    time = 0;
                    return;
                }
                frame = 0;
            }
            // A step of no duration lasts one update.
            if (duration <= 0) {
                return;
            }
        }
    }

    void draw() {
        if (visible != 0) {
            animation.draw(DrawUtil.screenGraphics, animIndex, frame, x, y, 0, 0, 0);
        }
    }

    boolean isAnimationDone() {
        return loops == 0;
    }

    /**
     * Shows step f of the current animation from its start.
     */
    void setValue(int f) {
        frame = f;
        time = 0;
    }

    // Tile layers.

    static int[][] layerInfo = new int[5][];
    private static byte[][] layerTables = new byte[5][];
    private static byte[][] layerCells = new byte[5][];
    private static Animation[] layerTiles = new Animation[5];
    private static byte[][] layerBuffers = new byte[5][];
    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;

    /**
     * The area the layers cover, w x h pixels in tiles of tileW x tileH.
     */
    static void initViewport(int w, int h, int tileW, int tileH) {
        viewWidth = w;
        viewHeight = h;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    static void loadLayer(int layer, byte[] header, byte[] table, byte[] cells, Animation tiles, boolean opaque,
            int cellBits, int speedX, int speedY) {
        int[] info = new int[10];
        for (int i = 0; i < 4; i++) {
            info[i] = (short) ((header[2 * i] & 0xFF) | (header[2 * i + 1] & 0xFF) << 8);
        }
        info[4] = opaque ? 1 : 0;
        info[5] = info[0] * info[2];
        info[6] = info[1] * info[3];
        info[7] = cellBits;
        layerInfo[layer] = info;
        configureLayer(layer, speedX, speedY);
        layerTables[layer] = table;
        layerCells[layer] = cells;
        layerTiles[layer] = tiles;
    }

    static void configureLayer(int layer, int speedX, int speedY) {
        layerInfo[layer][8] = speedX;
        layerInfo[layer][9] = speedY;
    }

    /**
     * Draws the cells of a loaded layer that fall in the view, whose top-left is the map pixel
     * (x, y) scaled by the layer's scroll speed; a layer that is not loaded draws nothing.
     */
    static void drawLayer(Graphics g, int layer, int x, int y) {
        int[] info = layerInfo[layer];
        if (info == null || layerTiles[layer] == null) {
            return;
        }
        x *= info[8];
        y *= info[9];
        int firstColumn = Math.max(0, x / info[2]);
        int firstRow = Math.max(0, y / info[3]);
        int lastColumn = Math.min(info[0] - 1, (x + viewWidth) / info[2]);
        int lastRow = Math.min(info[1] - 1, (y + viewHeight) / info[3]);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int cell = 2 * (row * info[0] + column);
                int value = (layerCells[layer][cell] & 0xFF) | (layerCells[layer][cell + 1] & 0xFF) << 8;
                int frame = (short) ((layerTables[layer][2 * value] & 0xFF) | (layerTables[layer][2 * value + 1] & 0xFF) << 8);
                if (frame >= 0) {
                    layerTiles[layer].drawFrame(g, frame, column * info[2] - x, row * info[3] - y, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Work buffer of the layer; loadMap hands the same one to layers 0, 1 and 3.
     */
    static void attachBuffer(int layer, byte[] buffer) {
        layerBuffers[layer] = buffer;
    }

    // Sound: the stand-in for the phone's audio described at the top. Channels 0 to 4.

    /**
     * The sound option, saved with the settings.
     */
    static int setting;
    private static final int FREE = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;
    /**
     * Per sound id, its length in ms, or -1 while it is not loaded.
     */
    private static int[] soundLength = new int[0];
    private static int[] channelSound = { -1, -1, -1, -1, -1 };
    private static int[] channelState = new int[5];
    private static int[] channelLoops = new int[5];
    private static int[] channelLeft = new int[5];
    private static int[] channelTempo = { 100000, 100000, 100000, 100000, 100000 };
    private static long lastTick;

    static void allocate(int count) {
        soundLength = new int[count];
        for (int i = 0; i < count; i++) {
            soundLength[i] = -1;
        }
    }

    static boolean isLoaded(int id) {
        return id < soundLength.length && soundLength[id] >= 0;
    }

    /**
     * Reads sound id from the archive. The last two arguments set up the real audio player, which
     * this stand-in does not have.
     */
    static void load(String archive, int id, boolean streamed, int players) {
        DrawUtil.openArchive(archive);
        byte[] data = DrawUtil.loadBlock(id);
        soundLength[id] = data.length < 2 ? 0 : (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
    }

    static void unload(int id) {
        soundLength[id] = -1;
    }

    /**
     * Starts sound id on the channel at the normal tempo, loops times (-1: for ever); a sound
     * that is not loaded does not start. Volume and priority only matter to real audio.
     */
    static void playSound(int channel, int id, int loops, int volume, int priority) {
        if (!isLoaded(id)) {
            return;
        }
        channelSound[channel] = id;
        channelState[channel] = PLAYING;
        channelLoops[channel] = loops;
        channelLeft[channel] = soundLength[id];
        channelTempo[channel] = 100000;
    }

    static void stopChannel(int channel) {
        channelSound[channel] = -1;
        channelState[channel] = FREE;
    }

    static void stop() {
        for (int ch = 0; ch < channelState.length; ch++) {
            stopChannel(ch);
        }
    }

    static void pauseAll() {
        for (int ch = 0; ch < channelState.length; ch++) {
            if (channelState[ch] == PLAYING) {
                channelState[ch] = PAUSED;
            }
        }
    }

    static boolean isPlaying(int channel) {
        return channelState[channel] == PLAYING;
    }

    /**
     * The sound on the channel, playing or paused, or -1.
     */
    static int getPlayingSound(int channel) {
        return channelSound[channel];
    }

    /**
     * 0 free, 1 playing, 2 paused.
     */
    static int getState(int channel) {
        return channelState[channel];
    }

    static int getTempo(int channel) {
        return channelTempo[channel];
    }

    /**
     * Playing speed, 100000 being normal: 200000 runs through the sound twice as fast.
     */
    static void setTempo(int channel, int tempo) {
        channelTempo[channel] = tempo;
    }

    /**
     * Called once a frame: counts the time since the last call off the playing sounds, restarts
     * a sound that has loops left and frees the channel of one that has ended.
     */
    static void tick() {
        long now = System.currentTimeMillis();
        long elapsed = lastTick == 0 ? 0 : now - lastTick;
        lastTick = now;
        for (int ch = 0; ch < channelState.length; ch++) {
            if (channelState[ch] != PLAYING) {
                continue;
            }
            channelLeft[ch] -= (int) (elapsed * channelTempo[ch] / 100000);
            while (channelState[ch] == PLAYING && channelLeft[ch] <= 0) {
                int length = soundLength[channelSound[ch]];
                if (length <= 0 || channelLoops[ch] > 0 && --channelLoops[ch] == 0) {
                    stopChannel(ch);
                } else {
                    channelLeft[ch] += length;
                }
            }
        }
    }
}
