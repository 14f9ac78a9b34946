/*
 * MakeData writes the game's data files into the folder named by its only argument; the build
 * runs it in generate-resources, so the files land in target/classes beside the classes:
 *   java src/data/MakeData.java target/classes
 * Every file but /0 is an archive of one part whose entries are stored raw (DrawUtil.openArchive):
 *   u16 entry count N, u16 part count 1, u16 first entry of part 0 (= 0),
 *   (N + 1) u32 offsets counted from byte 0 of the file, then the entries;
 *   an entry is a flag byte 0 (raw) and its payload, or nothing at all (an empty entry).
 * All numbers are little-endian. The art is a blank placeholder: sprite sheets carry frame and
 * glyph sizes, no pictures; sounds carry a length, no samples.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        write("0", new byte[] {0});                 // the optional string table, empty
        write("1", archive(new byte[][] {sqrtTable(), cosineTable()}));
        write("4", archive(new byte[][] {blankPng()}));
        write("8", archive(pages()));
        write("EN", archive(language()));
        write("2", archive(sounds()));
        write("3", archive(new byte[][] {splash(), splash(), splash()}));
        write("7", archive(new byte[][] {titleSheet(), menuSheet(), plain(4, 40, 40, false)}));
        write("9", archive(tilesets()));
        write("24", archive(new byte[][] {iconSheet(), panelSheet()}));
        write("6", archive(slotSheets()));
        write("25", archive(new byte[][] {font(12, 24, 16, 8), font(3, 16, 11, 5), colours()}));
        for (int level = 0; level < 14; level++) write("" + (10 + level), archive(level(level)));
    }

    // ---------------------------------------------------------------- files and archives

    /** A growing little-endian byte buffer. */
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        Out s16(int v) { write(v); write(v >> 8); return this; }
        Out s32(int v) { s16(v); s16(v >> 16); return this; }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(data);
        f.close();
    }

    /** One part, raw entries; a null entry is stored empty (no flag byte). */
    static byte[] archive(byte[][] entries) {
        int n = entries.length;
        int pos = 6 + 4 * (n + 1);
        Out o = new Out().s16(n).s16(1).s16(0);
        for (int i = 0; i < n; i++) {
            o.s32(pos);
            pos += entries[i] == null ? 0 : 1 + entries[i].length;
        }
        o.s32(pos);
        for (byte[] e : entries) {
            if (e != null) o.u8(0).bytes(e);
        }
        return o.toByteArray();
    }

    static byte[][] list(List<byte[]> l) { return l.toArray(new byte[l.size()][]); }

    // ---------------------------------------------------------------- /1, /4

    /** Entry 0: int[256], 16 * sqrt(i) (DrawUtil.fixedSqrt); typed value 0x2A, u16 count. */
    static byte[] sqrtTable() {
        Out o = new Out().u8(0x2A).s16(256);
        for (int i = 0; i < 256; i++) o.s32((int) Math.round(16 * Math.sqrt(i)));
        return o.toByteArray();
    }

    /**
     * Entry 1: int[65], 256 * cos of 0..90 degrees in 64 steps (DrawUtil.fixedSin folds the
     * quarter turn the way a cosine folds); typed value 0x22, u8 count.
     */
    static byte[] cosineTable() {
        Out o = new Out().u8(0x22).u8(65);
        for (int i = 0; i <= 64; i++) o.s32((int) Math.round(256 * Math.cos(i * Math.PI / 128)));
        return o.toByteArray();
    }

    static byte[] blankPng() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", b);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprite sheets

    /*
     * A sheet, as Animation.load reads it: u8 palettes, u8 line height, s8 line spacing, u8 space
     * width; u16 frame count, each frame 8 s16 (x, y relative to the drawing point, width,
     * height, bounds box x, y, width, height); u16 animation count, each a u8 step count and per
     * step 4 s16 (frame, x, y, ms); u16 glyph count and the glyphs' characters (glyph i = frame i).
     */
    static class Sheet {
        int palettes = 1, lineHeight, spacing, space;
        List<int[]> frames = new ArrayList<int[]>();
        List<int[]> anims = new ArrayList<int[]>();
        String glyphs = "";

        /** A frame whose bounds box is the frame itself. */
        Sheet frame(int x, int y, int w, int h) { return frame(x, y, w, h, x, y, w, h); }

        Sheet frame(int x, int y, int w, int h, int bx, int by, int bw, int bh) {
            frames.add(new int[] {x, y, w, h, bx, by, bw, bh});
            return this;
        }

        /** An animation showing the given frames, 150 ms each. */
        Sheet anim(int... f) {
            int[] steps = new int[f.length * 4];
            for (int i = 0; i < f.length; i++) {
                steps[i * 4] = f[i];
                steps[i * 4 + 3] = 150;
            }
            anims.add(steps);
            return this;
        }

        byte[] bytes() {
            Out o = new Out().u8(palettes).u8(lineHeight).u8(spacing).u8(space).s16(frames.size());
            for (int[] f : frames) for (int v : f) o.s16(v);
            o.s16(anims.size());
            for (int[] a : anims) {
                o.u8(a.length / 4);
                for (int v : a) o.s16(v);
            }
            o.s16(glyphs.length());
            for (int i = 0; i < glyphs.length(); i++) o.s16(glyphs.charAt(i));
            return o.toByteArray();
        }
    }

    /**
     * n frames of w x h, drawn from their top-left corner or centred, and n animations, animation
     * i showing frame i for two steps (the HUD draws step 1 of some).
     */
    static Sheet uniform(int n, int w, int h, boolean centred) {
        Sheet s = new Sheet();
        for (int i = 0; i < n; i++) {
            s.frame(centred ? -w / 2 : 0, centred ? -h / 2 : 0, w, h).anim(i, i);
        }
        return s;
    }

    static byte[] plain(int n, int w, int h, boolean centred) { return uniform(n, w, h, centred).bytes(); }

    /** A bitmap font: glyphs for ' '+1 .. '~', narrow and wide letters sized apart. */
    static byte[] font(int palettes, int lineHeight, int width, int space) {
        Sheet s = new Sheet();
        s.palettes = palettes;
        s.lineHeight = lineHeight;
        s.spacing = 2;
        s.space = space;
        for (char c = '!'; c <= '~'; c++) {
            int w = "il.,:;!|'`".indexOf(c) >= 0 ? width / 2 : width;
            s.frame(0, 0, "MWmw@".indexOf(c) >= 0 ? width * 4 / 3 : w, lineHeight);
            s.glyphs += c;
        }
        return s.bytes();
    }

    /** /25 entry 2: the fonts' colour table, one RGB565 colour per palette (typed short[]). */
    static byte[] colours() {
        int[] c = {0xFFFF, 0xFFE0, 0x8410, 0xF800, 0x07E0, 0x001F, 0xFD20, 0x07FF, 0xF81F, 0xC618, 0, 0xFFFF};
        Out o = new Out().u8(0x11).u8(c.length);
        for (int v : c) o.s16(v);
        return o.toByteArray();
    }

    /** /3: a splash picture drawn at the screen centre (frame 0). */
    static byte[] splash() { return new Sheet().frame(-160, -80, 320, 160).anim(0).bytes(); }

    /** /7 entry 0: the title picture, the whole screen (page 0). */
    static byte[] titleSheet() { return new Sheet().frame(0, 0, 800, 480).anim(0).bytes(); }

    /**
     * /7 entry 1, the menus' sheet, animation i = frame i: 0 a menu entry (its bounds box takes in
     * the label, so a tap on the label selects it), 1 its select animation and 2 the selected
     * loop; 24, 25, 42, 48, 53, 57, 63, 64 level-select icons; 61, 62 medal markers; 33 the
     * results panel; 34-37 goal icons; 41 the goal page icon.
     */
    static byte[] menuSheet() {
        Sheet s = new Sheet();
        s.palettes = 2;
        for (int i = 0; i < 65; i++) {
            if (i <= 2) s.frame(0, 0, ITEM_W, ITEM_H, 0, 0, 360, ITEM_H);
            else if (i == 33) s.frame(0, 0, 800, 480);
            else if (i == 61 || i == 62) s.frame(-6, -6, 12, 12);
            else if (",24,25,42,48,53,57,63,64,".indexOf("," + i + ",") >= 0) s.frame(0, 0, GRID, GRID);
            else s.frame(-20, -20, 40, 40);
            s.anim(i, i);
        }
        return s.bytes();
    }

    /** /24 entry 0: the touch icons (frames 9-16, 23, 24) and the corner button (19, 20). */
    static byte[] iconSheet() {
        Sheet s = uniform(25, 64, 64, false);
        s.frames.set(19, new int[] {0, 0, 100, 50, 0, 0, 100, 50});
        s.frames.set(20, new int[] {0, 0, 100, 50, 0, 0, 100, 50});
        return s.bytes();
    }

    /**
     * /24 entry 1, animation i = frame i: 0 the whole-screen panel, 1-6 and 23, 24 the soft keys
     * drawn in the bottom corners, the rest touch buttons (11, 17, 20) centred on their point.
     */
    static byte[] panelSheet() {
        Sheet s = uniform(25, 80, 80, true);
        s.frames.set(0, new int[] {0, 0, 800, 480, 0, 0, 800, 480});
        for (int i : new int[] {1, 2, 3, 4, 5, 6, 23, 24}) {
            s.frames.set(i, new int[] {0, 0, 100, 50, 0, 0, 100, 50});
        }
        return s.bytes();
    }

    /*
     * /6, entry = sprite slot 0-77. A record of kind K draws on slot K (ImageSet.slotByKind,
     * Geometry): its frames have the kind's size (Geometry.TYPES) and hang from the object's feet.
     * The interface slots: 19 the HUD (0-9 dialog speakers, 12 and 15 hearts, 17 status icons,
     * 20-39 the prompt icons), 51 the dialog box along the top (frame 0) and its cursors (3, 4),
     * 33 the results spotlight, 14 the results sparkle (animation 120), 66 the loading bar (0
     * empty, 1 full) and the loading and results backdrops (2, 3).
     * Every other slot: four animations (a hero's 0 stand, 1 walk, 2 jump, 3 hurt), animation i
     * showing frames i and i + 1 of four; slot 16 (power-up, HUD status icon) has 20.
     */
    static final String KIND_SIZES = "0:24x48 3:30x60 5:30x60 6:30x30 7:20x20 16:24x24 25:60x30";

    static byte[][] slotSheets() {
        byte[][] e = new byte[78][];
        for (int slot = 0; slot < 78; slot++) {
            Sheet s = new Sheet();
            if (slot == 19) {
                for (int i = 0; i < 40; i++) {
                    if (i < 10) s.frame(-32, -32, 64, 64);
                    else if (i == 12 || i == 15) s.frame(0, 0, 30, 30);
                    else if (i < 20) s.frame(-20, -20, 40, 40);
                    else s.frame(-15, -30, 30, 30);
                    s.anim(i, i);
                }
                s.palettes = 2;
            } else if (slot == 51) {
                s = uniform(5, 16, 16, true);
                s.frames.set(0, new int[] {0, 0, 800, 130, 0, 0, 800, 130});
            } else if (slot == 14) {
                for (int f = 0; f < 4; f++) s.frame(-20, -20, 40, 40);
                for (int a = 0; a <= 120; a++) s.anim(a % 4);
            } else if (slot == 33) {
                s.frame(-80, -80, 160, 160).anim(0);
            } else if (slot == 66) {
                s.frame(-202, 0, 404, 20).frame(-202, 0, 404, 20).frame(-400, -240, 800, 480);
                s.anim(0).anim(1).anim(2).anim(2);
            } else {
                int w = TILE, h = TILE;
                for (String k : KIND_SIZES.split(" ")) {
                    if (k.startsWith(slot + ":")) {
                        String[] wh = k.substring(k.indexOf(':') + 1).split("x");
                        w = Integer.parseInt(wh[0]);
                        h = Integer.parseInt(wh[1]);
                    }
                }
                for (int f = 0; f < 4; f++) s.frame(-w / 2, -h, w, h);
                for (int a = 0; a < (slot == 16 ? 20 : 4); a++) s.anim(a % 4, (a + 1) % 4);
            }
            e[slot] = s.bytes();
        }
        return e;
    }

    /** /9: the layers' tilesets (entries 0-20, picked by DrawUtil.levelLayerSheets), 8 tiles of 30 x 30. */
    static byte[][] tilesets() {
        byte[][] e = new byte[21][];
        for (int i = 0; i < 21; i++) e[i] = plain(8, TILE, TILE, false);
        return e;
    }

    /** /2: 43 sounds, each its length in ms; 8 and 9 are the music. */
    static byte[][] sounds() {
        byte[][] e = new byte[43][];
        for (int i = 0; i < 43; i++) e[i] = new Out().s16(i == 8 || i == 9 ? 30000 : 400).toByteArray();
        return e;
    }

    static final int TILE = 30, GRID = 60;

    // ---------------------------------------------------------------- /8 layout pages

    /*
     * A page is a run of records (DrawUtil.loadPage): u8 type, s16 tag, s16 x, s16 y, u8 field count,
     * then the type's payload. Used here:
     *   202 fill     w, h (s16), alpha, r, g, b, 0, 0 (u8)
     *   204 text     w, h (s16), font (0 small, 1 large), palette, h-align, v-align, 0 (u8),
     *                slide delay, slide x, slide y (s16)
     *   205 sprite   sheet, frame, animation (255 = the frame alone), palette, 0, 0, 0, 0 (u8),
     *                0, slide delay, slide x, slide y, layer (s16)
     *   207 item     13 signed bytes: sheet, idle animation, select animation, 0, 0,
     *                selected palette, disabled palette, 0, 0, label palette normal / selected /
     *                disabled, 0
     *   208 menu     0, 0: the page is a menu of (207 item, 204 label) pairs, drawn here
     * A menu's labels come from the screen's own id list; the pairs only place them. The item
     * sprite is drawn at (x, y) and its label starts one frame width to the right of the label's x.
     */
    static Out fill(Out o, int x, int y, int w, int h, int r, int g, int b) {
        o.u8(202).s16(0).s16(x).s16(y).u8(8).s16(w).s16(h).u8(255).u8(r).u8(g).u8(b).u8(0).u8(0);
        return o;
    }

    static Out text(Out o, int tag, int x, int y, int w, int h, int font, int pal, int ha, int va) {
        o.u8(204).s16(tag).s16(x).s16(y).u8(10).s16(w).s16(h).u8(font).u8(pal).u8(ha).u8(va).u8(0);
        o.s16(0).s16(0).s16(0);
        return o;
    }

    static Out sprite(Out o, int x, int y, int sheet, int frame) {
        o.u8(205).s16(0).s16(x).s16(y).u8(13).u8(sheet).u8(frame).u8(255).u8(0);
        o.u8(0).u8(0).u8(0).u8(0).s16(0).s16(0).s16(0).s16(0).s16(0);
        return o;
    }

    /** A menu entry: its item sprite at (x, y) and its label box at (lx + frame width, ly). */
    static Out entry(Out o, int tag, int x, int y, int idle, int select, int lx, int ly, int w) {
        o.u8(207).s16(tag).s16(x).s16(y).u8(13);
        o.u8(MENU_SHEET).u8(idle).u8(select).u8(0).u8(0).u8(1).u8(2).u8(0).u8(0);
        o.u8(0).u8(1).u8(2).u8(0);
        return text(o, tag, lx, ly, w, ITEM_H, 1, 0, lx < x ? 1 : 0, 1);
    }

    static Out menu(Out o) { o.u8(208).s16(0).s16(0).s16(0).u8(2).u8(0).u8(0); return o; }

    static final int MENU_SHEET = 1, ITEM_W = 40, ITEM_H = 40;

    /** A column of n entries, the first at y, one every step pixels; labels to the right. */
    static Out column(Out o, int n, int x, int y, int step) {
        menu(o);
        for (int i = 0; i < n; i++) entry(o, i + 1, x, y + i * step, 0, 1, x + 10, y + i * step, 320);
        return o;
    }

    /**
     * Level select: n entries at the given top-left points, each label centred under its icon
     * (the label's x is moved back by the icon width that the menu adds).
     */
    static Out grid(Out o, int[] xy) {
        menu(o);
        for (int i = 0; i < xy.length; i += 2) {
            int x = xy[i], y = xy[i + 1];
            entry(o, i / 2 + 1, x, y, 25, 42, x - 40 - GRID, y + GRID, GRID + 80);
        }
        return o;
    }

    static byte[][] pages() {
        Out[] p = new Out[13];
        for (int i = 0; i < 13; i++) p[i] = new Out();
        sprite(p[0], 0, 0, 0, 0);                              // title picture (state 5)
        fill(p[1], 0, 0, 800, 480, 10, 20, 60);                // main menu backdrop (6, 23)
        fill(p[2], 0, 0, 800, 480, 20, 30, 70);                // menu backdrop (8, 10, 20, 25, 28)
        fill(p[3], 0, 0, 800, 480, 0, 0, 0);                   // not read by the code
        column(p[4], 2, 220, 110, 70);                         // new game: normal, hard (10)
        column(p[5], 5, 220, 120, 60);                         // main menu (6)
        grid(p[6], new int[] {250, 70, 370, 70, 490, 70, 250, 170, 370, 170, 490, 170,
            250, 270, 370, 270, 490, 270, 370, 370});                   // levels 1-9, more (20)
        fill(p[7], 0, 0, 800, 480, 0, 0, 0);                   // results texts (19)
        text(p[7], 1, 0, 20, 800, 40, 1, 0, 1, 1);             //   title
        text(p[7], 2, 120, 88, 560, 40, 0, 0, 0, 1);           //   time, beside the time icon
        text(p[7], 3, 120, 196, 560, 40, 0, 0, 0, 1);          //   score, beside the score icon
        text(p[7], 4, 120, 304, 560, 40, 0, 0, 0, 1);          //   bonus, beside the bonus icon
        text(p[7], 5, 0, 370, 800, 40, 1, 0, 1, 1);            //   status line
        text(p[7], 6, 0, 420, 800, 40, 0, 0, 1, 1);            //   detail line
        fill(p[8], 0, 0, 800, 480, 0, 0, 0);                   // not read by the code
        column(p[9], 4, 220, 110, 70);                         // settings (8)
        column(p[10], 4, 220, 110, 70);                        // topic picker (23)
        column(p[11], 3, 220, 130, 80);                        // options hub (25)
        grid(p[12], new int[] {130, 150, 250, 150, 370, 150, 490, 150, 610, 150,
            370, 320});                                                 // levels 10-14, back (28)
        byte[][] e = new byte[13][];
        for (int i = 0; i < 13; i++) e[i] = p[i].toByteArray();
        return e;
    }

    // ---------------------------------------------------------------- levels /10 .. /23

    /** Which "/9" tileset each level's layers 0, 1, 3, 4 use, -1 none (DrawUtil.levelLayerSheets). */
    static final int[][] TILESETS = {
        {0, 1, 2, 3}, {5, 6, -1, 11}, {0, 1, 2, 3}, {5, 6, -1, 11}, {7, 8, 10, 9}, {7, 8, 10, 9},
        {5, 6, -1, 3}, {16, 17, -1, 18}, {19, 20, -1, 18}, {12, 13, 14, 15}, {0, 1, 2, 3},
        {7, 8, 10, 9}, {16, 17, -1, 18}, {12, 13, 14, 15}};

    static final int MAP_W = 48, MAP_H = 16, FLOOR = 14 * TILE;

    /*
     * A level archive (DrawUtil.loadMap, loader step 53), 17 entries:
     *   0 script bytecode, 1 object records, 2-4 layer 0 (table, cells, header), 5-7 layer 1,
     *   8 the collision grid (MAP_W x MAP_H bytes, row by row, 0 empty, 1 solid), 9 unused,
     *   10 the map header (s16 width, s16 height in tiles of 30 x 30), 11-13 layer 3, 14-16 layer 4.
     * A layer (Movement.loadLayer): header 4 s16 (columns, rows, cell width, cell height),
     * table one s16 per tile value (the tileset frame, -1 none), cells one u16 per cell.
     * The map: a floor two tiles deep, walls at both ends, a ledge at tiles 10-14 of row 11 and a
     * step two tiles high at tile 28.
     */
    static byte[][] level(int level) {
        byte[] grid = new byte[MAP_W * MAP_H];
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                boolean wall = x == 0 || x == MAP_W - 1 || y >= 14 || y == 11 && x >= 10 && x <= 14
                        || y >= 12 && x == 28;
                grid[x + y * MAP_W] = (byte) (wall ? 1 : 0);
            }
        }
        byte[] edge = new byte[MAP_W * MAP_H];                    // grass along the floor's top
        for (int x = 1; x < MAP_W - 1; x++) edge[x + 13 * MAP_W] = 1;
        byte[][] e = new byte[17][];
        e[0] = scripts(level);
        e[1] = objects(level);
        e[8] = grid;
        e[10] = new Out().s16(MAP_W).s16(MAP_H).toByteArray();
        int[] t = TILESETS[level];
        if (t[0] >= 0) layer(e, 2, grid, 2);         // layer 0: the walls (drawn behind the objects)
        if (t[1] >= 0) layer(e, 5, grid, 3);         // layer 1: their faces
        if (t[2] >= 0) layer(e, 11, null, 1);        // layer 3: a backdrop behind them
        layer(e, 14, edge, 4);                       // layer 4: grass in front of the objects
        return e;
    }

    /** Writes table, cells and header at entries at, at + 1, at + 2: frame where cells is set (null: all). */
    static void layer(byte[][] e, int at, byte[] cells, int frame) {
        Out c = new Out();
        for (int i = 0; i < MAP_W * MAP_H; i++) c.s16(cells == null || cells[i] != 0 ? 1 : 0);
        e[at] = new Out().s16(-1).s16(frame).toByteArray();
        e[at + 1] = c.toByteArray();
        e[at + 2] = new Out().s16(MAP_W).s16(MAP_H).s16(TILE).s16(TILE).toByteArray();
    }

    /*
     * Object records (DrawUtil.parseScript, kinds and values as Geometry's header gives them):
     * u8 kind, u16 id, s16 x (centre), s16 y (feet), u8 n, n s16: [3] start animation, [4] flags,
     * [5] start frame, then the kind's own values from [6].
     * Every level: the player (0), a script trigger (33, [6] script 1), a piece of scenery (1,
     * moved by script 2), three pick-ups (7, [6] score: the two on the floor make the level's score
     * goal, the last one [7] 1 counts for the bonus medal; [8] 1, 2, 3: they are the level's three
     * medals), a hazard patrolling 150 px (6), a checkpoint (3), the goal (5, [6] the time limit:
     * the time goal plus a minute; none on the bonus levels 9-13, whose time goal is a minimum)
     * and a power-up (16: its sheet, slot 16, is also the HUD status icon's, which loader step 48
     * takes on every level). Levels from 4 on add a second hazard, every third level a vehicle (25).
     */
    static final int[] SCORE_GOAL = {200, 170, 190, 200, 550, 500, 280, 200, 9, 380, 180, 425, 450, 250};
    static final int[] TIME_GOAL = {180, 180, 300, 240, 300, 420, 450, 150, 150, 150, 80, 90, 90, 90};

    static byte[] objects(int level) {
        int goal = SCORE_GOAL[level];
        Out o = new Out();
        record(o, 0, 1, 60, FLOOR);
        record(o, 33, 31, 180, FLOOR, 1);
        record(o, 1, 40, 260, FLOOR);
        record(o, 7, 20, 330, FLOOR, goal / 2, 0, 1);
        record(o, 7, 21, 360, 11 * TILE, goal / 4, 0, 2);
        record(o, 16, 30, level % 2 == 0 ? 520 : 960, FLOOR, 0);
        record(o, 6, 10, 640, FLOOR, 150, 0);
        record(o, 3, 3, 900, FLOOR, 0);
        if (level % 3 == 2) record(o, 25, 50, 1000, FLOOR);
        record(o, 7, 22, 1100, FLOOR, goal - goal / 2, 1, 3);
        if (level >= 4) record(o, 6, 11, 1180, FLOOR, 100, 0);
        record(o, 5, 2, 1380, FLOOR, level < 9 ? TIME_GOAL[level] + 60 : 0);
        return o.toByteArray();
    }

    static void record(Out o, int kind, int id, int x, int y, int... own) {
        o.u8(kind).s16(id).s16(x).s16(y).u8(3 + own.length).s16(0).s16(0).s16(0);
        for (int v : own) o.s16(v);
    }

    /*
     * Script bytecode (Script.loadScripts): s8 script count; per script s16 id, u8 channel count,
     * two unused bytes; per channel u8 type (1: the camera, 2: the object whose id follows), an
     * unused byte, for type 2 the s16 object id, s16 block count; per block s16 frame, u8 op count,
     * then each op: u8 opcode and its operands (Script.opcodeSize, OpcodeSizeTable). Used here:
     *   105 dialog   2 unused bytes, s16 first line, s16 last line of the level's bank (state 21)
     *   104 camera   s16 x, s16 y, u8 0 at once / 1 gliding
     *   11  move     s16 x, s16 y: reached on the block's frame (camera channel: the view)
     *   107 trigger  s16 script to chain, s16 type (0 a key, 2 a time), s32 digit key, s16 ms,
     *                s32 icon (0 over the player), s32 presses, s32 icon y
     * Script 1, started by the trigger zone: the first two dialog lines, the view jumps to the
     * goal and glides back, then a prompt asks for key 5 (a type 0 trigger) with a 5 s time trigger
     * (type 2) behind it; either chains script 2 when script 1 ends. Script 2: the third line, and
     * the scenery object 40 rises a tile.
     */
    static byte[] scripts(int level) {
        Out o = new Out().u8(2);
        o.s16(1).u8(1).s16(0);
        o.u8(1).u8(0).s16(5);
        o.s16(0).u8(1).u8(105).s16(0).s16(0).s16(1);
        o.s16(1).u8(1).u8(104).s16(1380 - 400).s16(0).u8(0);
        o.s16(30).u8(1).u8(11).s16(0).s16(0);
        o.s16(31).u8(2);
        trigger(o.u8(107), 2, 0, 5, 5000);
        trigger(o.u8(107), 2, 2, 1, 5000);
        o.s16(110).u8(0);
        o.s16(2).u8(2).s16(0);
        o.u8(1).u8(0).s16(2);
        o.s16(0).u8(1).u8(105).s16(0).s16(2).s16(2);
        o.s16(1).u8(0);
        o.u8(2).u8(0).s16(40).s16(1);
        o.s16(10).u8(1).u8(21).s16(260).s16(FLOOR - TILE);
        return o.toByteArray();
    }

    static void trigger(Out o, int chain, int type, int digit, int ms) {
        o.s16(chain).s16(type).s32(digit).s16(ms).s32(0).s32(1).s32(0);
    }

    // ---------------------------------------------------------------- /EN string banks

    /** A bank (DrawUtil.readBank): u8 bank number, u32 count, count u32 end offsets, UTF-8. */
    static byte[] bank(int number, String[] texts) throws Exception {
        Out data = new Out();
        Out o = new Out().u8(number).s32(texts.length);
        for (String t : texts) {
            data.bytes(t.getBytes("UTF-8"));
            o.s32(data.size());
        }
        return o.bytes(data.toByteArray()).toByteArray();
    }

    /** Entry 0: bank 0, the labels; entry level + 1: bank level + 1, that level's dialog lines. */
    static byte[][] language() throws Exception {
        String[] labels = new String[207];
        for (String line : LABELS) {
            int bar = line.indexOf('|');
            int id = Integer.parseInt(line.substring(0, bar));
            String text = line.substring(bar + 1);
            if (id < 0) {                                      // a range: -first|count|text
                String[] r = text.split("\\|");
                for (int i = 0; i < Integer.parseInt(r[0]); i++) {
                    labels[-id + i] = r[1].replace("#", "" + (i + 1));
                }
            } else {
                labels[id] = text;
            }
        }
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) labels[i] = "Text " + i;    // no caller reads these ids
        }
        List<byte[]> e = new ArrayList<byte[]>();
        e.add(bank(0, labels));
        for (int level = 0; level < 14; level++) e.add(bank(level + 1, DIALOG[level].split("\n")));
        return list(e);
    }

    /*
     * Bank 0, by the id the code asks for ("-first|count|text" fills count ids, # = 1, 2, ...).
     * 42, 43 and 45 are templates around '$'; 70, 177 and 202 take the version as %s0.
     */
    static final String[] LABELS = {
        "0|Item",
        "6|Yes", "7|No",
        "10|Sound effects", "11|Sound effects: on", "12|Sound effects: off",
        "13|Music", "14|Music: on", "15|Music: off", "16|On", "17|Off",
        "18|Loading...", "19|Press a key", "20|Exit the game?",
        "21|Start a new game? Your saved progress will be lost.",
        "23|New game", "24|More games", "26|Back", "27|More levels", "28|Options", "29|Help",
        "30|Exit", "31|Play", "32|Settings", "33|About", "34|Choose a mode", "35|Normal",
        "36|Hard", "37|Reset progress", "38|Controls",
        "39|Goals", "40|Level complete", "41|Find the bonus", "42|Time: under $",
        "43|Score: $ points", "44|Find the secret", "45|Time: over $",
        "46|Reset all progress?", "47|Progress reset.", "48|Cheats on", "49|Invincible on",
        "50|Debug on", "53|Cheats off", "54|Invincible off", "55|Debug off",
        "56|Paused", "57|Continue", "58|Resume", "59|Restart level", "60|Quit to the main menu?",
        "61|Game over. Try again?", "62|Restart the level?", "63|Main menu", "64|Hurry up!",
        "65|More games online", "66|Last checkpoint", "67|Go back to the last checkpoint?",
        "69|Presents",
        "70|Version %s0. A MIDP 2.0 game. Thanks for playing!",
        "72|Move with the arrow keys or the touch pad.",
        "73|Press 5 or fire to act.",
        "75|Reach the exit of each level before the time runs out.",
        "76|Collect items to raise your score.",
        "77|Each heart is one hit. Lose them all and the level is lost.",
        "78|Power-ups make you stronger for a short time.",
        "79|Checkpoints save your place in a level.",
        "80|Meet the time goal to earn a medal.",
        "81|Meet the score goal to earn a medal.",
        "82|Find the bonus to earn a medal.",
        "84|Medals unlock the bonus levels.",
        "85|Press the left soft key to pause.",
        "86|From the pause menu you can restart the level.",
        "87|Hard mode has tighter goals.",
        "88|Switch sounds and music in the options.",
        "89|Talk to people to learn more.",
        "90|Watch out for the guards.",
        "91|Some walls can be passed.",
        "92|Press 5 to skip a dialog.",
        "94|Bonus levels reverse the time goal: stay longer.",
        "99|Your progress is saved after each level.",
        "100|Continue from the main menu.",
        "102|Level select shows your medals.",
        "103|Reset progress from the settings.",
        "104|Have fun!",
        "107|Loading level",
        "-108|8|Tip #: look around before you move.",
        "-116|3|Special tip #: this level hides a bonus.",
        "-120|3|Level tip #: the exit is far away.",
        "123|Tip: keep an eye on the clock.", "125|Tip: hearts do not come back.",
        "126|Tip: use the checkpoints.",
        "-127|2|Bonus tip #: stay as long as you can.",
        "-129|14|Level #",
        "153|the first bonus level", "154|the second bonus level",
        "155|the third bonus level", "156|the fourth bonus level", "157|the fifth bonus level",
        "-159|14|Level #",
        "174|Go on to the next level?", "175|Unlocked: ",
        "176|Hard mode opens once you finish the game.",
        "177|Well done! Version %s0. Your progress is saved.",
        "178|Play the demo?",
        "-179|4|Topic #", "-183|4|Choose topic #?",
        "-188|14|Level #: find the way to the exit before the time runs out.",
        "202|You finished the game! Version %s0.",
        "203|Extras", "204|Community", "205|News",
        "206|Visit the extras from the main menu.",
    };

    /*
     * Each level's bank: its dialog lines. A line starts with two digits (DrawUtil.loadDialogLines:
     * the dialog flag and the dialog type), then the text.
     */
    static final String[] DIALOG = new String[14];
    static {
        for (int i = 0; i < 14; i++) {
            DIALOG[i] = "00Level " + (i + 1) + ". The way out is at the far end.\n"
                    + "10Mind the guards on the way. Press 5 when you are ready.\n"
                    + "01Look, something moved over there!";
        }
    }
}
