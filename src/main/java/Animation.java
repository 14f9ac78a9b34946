import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames, animations made of frames, palettes, and, for the two font sheets, the
 * glyphs that draw, measure and wrap text. The statics hold the device size that DrawUtil rotates
 * its 800x480 picture into, the optional int[] render target with its clip, and the scratch
 * buffers and pixel transforms of DrawUtil's drawing helpers.
 *
 * The art is a blank placeholder: a sheet carries sizes and offsets, not pixels, so drawing a
 * frame puts nothing on the screen and leaves the Graphics (clip, colour, translation) as it was,
 * while every size, bounds box, animation step and text measure is real.
 *
 * Sheet format, the bytes of one archive entry from the offset given to load (little-endian):
 *   u8  paletteCount    palettes 0 .. paletteCount-1 can be built
 *   u8  lineHeight      font sheets: height of a text line
 *   s8  lineSpacing     font sheets: pixels between two lines
 *   u8  spaceWidth      font sheets: advance of a space and of any character without a glyph
 *   u16 frameCount, then for each frame 8 x s16:
 *       x, y                        top-left corner relative to the point the frame is drawn at
 *       width, height
 *       boxX, boxY, boxWidth, boxHeight   bounds box, relative like x, y; a 0 width means none
 *   u16 animationCount, then for each animation:
 *       u8 n, then n steps of u16 frame, s16 x, s16 y (added to the drawing point), u16 duration
 *       in ms
 *   u16 glyphCount, then glyphCount x u16 character codes in ascending order; glyph i is frame i
 *       and its advance is that frame's width
 * Other sheets write glyphCount 0 and zero font bytes.
 */
public final class Animation {
    /**
     * Device width, the extent DrawUtil mirrors a logical y against (device x = canvasWidth - y -
     * h), and device height. The canvas is 480x800 portrait with the 800x480 picture turned onto
     * it. MenuLayout reads canvasHeight while interfaces initialize, so both are set here.
     */
    static int canvasWidth = 480;
    static int canvasHeight = 800;

    /**
     * Optional render target: while pixelBuffer is non-null, DrawUtil draws into it through the
     * *Pixels methods (index = bufferOffset + y * bufferStride + x, below bufferOffset +
     * bufferLength) and keeps its clip in clipX, clipY, clipWidth, clipHeight.
     */
    static int[] pixelBuffer;
    static int bufferOffset;
    static int bufferStride;
    static int bufferLength;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;

    private static final int SCRATCH_SIZE = 8192;
    /**
     * Shared scratch array that takeBuffer hands out; it holds whole strips of pixels.
     */
    static int[] scratchBuffer = new int[SCRATCH_SIZE];
    private static int[] scaleBuffer;

    /**
     * Width and height of the last text measured by prepareText.
     */
    static int textWidth;
    static int textHeight;

    int lineHeight;
    int lineSpacing;
    private int spaceWidth;
    private int paletteCount;
    /**
     * 8 shorts per frame, in the order of the format.
     */
    private short[] frames;
    /**
     * Per animation, 4 shorts per step: frame, x, y, duration in ms (read it as unsigned).
     */
    short[][] sequences;
    private char[] glyphs;

    private int palette;
    private int builtPalettes;
    /**
     * Per frame, the palettes whose image of that frame is kept ready (bit p = palette p).
     */
    private int[] cached;
    private boolean cacheEnabled;
    private boolean keepLoaded;
    private short[] colorTable;

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }

    void load(byte[] data, int offset) {
        int pos = offset;
        paletteCount = data[pos++] & 0xFF;
        lineHeight = data[pos++] & 0xFF;
        lineSpacing = data[pos++];
        spaceWidth = data[pos++] & 0xFF;
        frames = new short[u16(data, pos) * 8];
        pos += 2;
        for (int i = 0; i < frames.length; i++, pos += 2) {
            frames[i] = (short) u16(data, pos);
        }
        cached = new int[frames.length >> 3];
        sequences = new short[u16(data, pos)][];
        pos += 2;
        for (int a = 0; a < sequences.length; a++) {
            short[] steps = sequences[a] = new short[(data[pos++] & 0xFF) * 4];
            for (int i = 0; i < steps.length; i++, pos += 2) {
                steps[i] = (short) u16(data, pos);
            }
        }
        glyphs = new char[u16(data, pos)];
        pos += 2;
        for (int i = 0; i < glyphs.length; i++, pos += 2) {
            glyphs[i] = (char) u16(data, pos);
        }
    }

    // Palettes. A built palette can be drawn; a cached one also keeps frame images ready.

    void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * Builds palette p for frames first..last (last -1: to the end); color -1 keeps the palette's
     * own colours. With caching enabled those frames are also kept ready.
     */
    void buildPalette(int p, int first, int last, int color) {
        if (p >= paletteCount) {
            return;
        }
        builtPalettes |= 1 << p;
        if (cacheEnabled) {
            for (int f = first; f < cached.length && (last < 0 || f <= last); f++) {
                cached[f] |= 1 << p;
            }
        }
    }

    /**
     * Builds palettes first..last for every frame.
     */
    void buildPaletteRange(int first, int last, int color) {
        for (int p = first; p <= last; p++) {
            buildPalette(p, 0, -1, color);
        }
    }

    /**
     * Blank frames have no pixel data to convert or drop, so a finished sheet stays as it is.
     */
    void finishLoading(boolean dropData) {
    }

    void release() {
        builtPalettes = 0;
        if (!keepLoaded) {
            cached = new int[cached.length];
        }
    }

    void freePalette(int p, int frame) {
        builtPalettes &= ~(1 << p);
        for (int f = 0; f < cached.length; f++) {
            if (frame < 0 || f == frame) {
                cached[f] &= ~(1 << p);
            }
        }
    }

    boolean isPaletteBuilt(int p) {
        return (builtPalettes >> p & 1) != 0;
    }

    boolean isPaletteCached(int p) {
        for (int f = 0; f < cached.length; f++) {
            if ((cached[f] >> p & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the colour table the two fonts share; blank glyphs have no pixels for it to colour.
     */
    void setColorTable(short[] table) {
        colorTable = table;
    }

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    /**
     * Keeps the frames of animation anim (step aframe, or all with -1) ready in palette p.
     */
    void markAnimation(int p, int anim, int aframe) {
        for (int i = 0; i < getFrameCount(anim); i++) {
            if (aframe < 0 || i == aframe) {
                cached[getAnimFrame(anim, i)] |= 1 << p;
            }
        }
    }

    /**
     * Drops palette p from the frames kept ready for animation anim, or for every frame with -1.
     */
    void resetAnimations(int p, int anim) {
        if (anim < 0) {
            for (int f = 0; f < cached.length; f++) {
                cached[f] &= ~(1 << p);
            }
        } else {
            for (int i = getFrameCount(anim); --i >= 0; ) {
                cached[getAnimFrame(anim, i)] &= ~(1 << p);
            }
        }
    }

    /**
     * Drops every palette kept ready for the frames of animation anim.
     */
    void resetAnimation(int anim) {
        for (int i = getFrameCount(anim); --i >= 0; ) {
            cached[getAnimFrame(anim, i)] = 0;
        }
    }

    /**
     * A sheet kept loaded keeps its ready frames through release.
     */
    void setKeepLoaded(boolean keep) {
        keepLoaded = keep;
    }

    // Frames and animations.

    /**
     * Draws frame at (x, y), mirrored by flags bits 1 (x) and 2 (y) and moved by dx, dy. The
     * frame has no pixels, so nothing is drawn, on the Graphics or into pixelBuffer.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
    }

    /**
     * Draws step aframe of animation anim, its offset added to (x, y).
     */
    void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
        short[] steps = sequences[anim];
        drawFrame(g, steps[aframe * 4], x + steps[aframe * 4 + 1], y + steps[aframe * 4 + 2], flags, dx, dy);
    }

    int getAnimFrame(int anim, int aframe) {
        return sequences[anim][aframe * 4];
    }

    int getFrameOffsetX(int anim, int aframe) {
        return sequences[anim][aframe * 4 + 1];
    }

    /**
     * Steps in animation anim, 0 for an animation the sheet does not have.
     */
    int getFrameCount(int anim) {
        return anim >= 0 && anim < sequences.length ? sequences[anim].length >> 2 : 0;
    }

    int getFrameWidth(int frame) {
        return frames[frame * 8 + 2];
    }

    int getFrameHeight(int frame) {
        return frames[frame * 8 + 3];
    }

    /**
     * Width of the frame shown at step aframe of animation anim.
     */
    int getFrameWidth(int anim, int aframe) {
        return getFrameWidth(getAnimFrame(anim, aframe));
    }

    /**
     * Writes the frame's bounds box (x, y, width, height) to out from offset, mirrored like
     * drawFrame by flags bits 1 and 2.
     */
    void getFrameBounds(int frame, int flags, int[] out, int offset) {
        for (int i = 0; i < 4; i++) {
            out[offset + i] = frames[frame * 8 + 4 + i];
        }
        if ((flags & 1) != 0) {
            out[offset] = -out[offset] - out[offset + 2];
        }
        if ((flags & 2) != 0) {
            out[offset + 1] = -out[offset + 1] - out[offset + 3];
        }
    }

    // Text. Anchors are the MIDP bits: 1 HCENTER, 4 LEFT, 8 RIGHT, 2 VCENTER, 16 TOP, 32 BOTTOM;
    // with neither horizontal nor vertical bits, text hangs from its top-left corner.

    private int glyph(char c) {
        int low = 0;
        int high = glyphs.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (glyphs[mid] < c) {
                low = mid + 1;
            } else if (glyphs[mid] > c) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    private int advance(char c) {
        int g = glyph(c);
        return g < 0 ? spaceWidth : frames[g * 8 + 2];
    }

    private int blockHeight(int lines) {
        return lines * lineHeight + (lines - 1) * lineSpacing;
    }

    private static int alignX(int x, int width, int anchor) {
        return (anchor & 1) != 0 ? x - (width >> 1) : (anchor & 8) != 0 ? x - width : x;
    }

    private static int alignY(int y, int height, int anchor) {
        return (anchor & 2) != 0 ? y - (height >> 1) : (anchor & 32) != 0 ? y - height : y;
    }

    private void drawChars(Graphics g, String s, int start, int end, int x, int y) {
        for (; start < end; start++) {
            int glyph = glyph(s.charAt(start));
            if (glyph >= 0) {
                drawFrame(g, glyph, x, y, 0, 0, 0);
            }
            x += advance(s.charAt(start));
        }
    }

    /**
     * Breaks s into lines no wider than width, at spaces where it can and inside a word that is
     * wider than a line, and at every '\n'. The result is the line count, then three entries per
     * line: the end index (exclusive), the start index and the width in pixels. The space or
     * newline at a break belongs to no line. All callers pass false for the last argument, the
     * only mode there is.
     */
    short[] wrapText(String s, int width, boolean unused) {
        int n = s.length();
        short[] out = new short[3 * n + 4];
        int count = 0;
        int i = 0;
        do {
            int start = i;
            int lineWidth = 0;
            int lastSpace = -1;
            while (i < n && s.charAt(i) != '\n') {
                char c = s.charAt(i);
                if (c == ' ') {
                    lastSpace = i;
                }
                int w = advance(c);
                if (lineWidth + w > width && i > start) {
                    if (lastSpace > start) {
                        i = lastSpace;
                    }
                    break;
                }
                lineWidth += w;
                i++;
            }
            int w = 0;
            for (int k = start; k < i; k++) {
                w += advance(s.charAt(k));
            }
            out[1 + 3 * count] = (short) i;
            out[2 + 3 * count] = (short) start;
            out[3 + 3 * count] = (short) w;
            count++;
            if (i < n && (s.charAt(i) == '\n' || s.charAt(i) == ' ')) {
                i++;
            }
        } while (i < n);
        out[0] = (short) count;
        short[] lines = new short[1 + 3 * count];
        System.arraycopy(out, 0, lines, 0, lines.length);
        return lines;
    }

    /**
     * The same breaks as wrapText, returned as the lines joined by '\n'.
     */
    String wrapText(String s, int width) {
        short[] lines = wrapText(s, width, false);
        StringBuffer text = new StringBuffer();
        for (int l = 0; l < lines[0]; l++) {
            if (l > 0) {
                text.append('\n');
            }
            text.append(s.substring(lines[2 + 3 * l], lines[1 + 3 * l]));
        }
        return text.toString();
    }

    /**
     * Measures s, broken as lines gives (null: at its newlines only), into textWidth (the widest
     * line) and textHeight (lines times line height plus the spacing between them).
     */
    void prepareText(String s, short[] lines) {
        if (lines == null) {
            lines = wrapText(s, Integer.MAX_VALUE, false);
        }
        int width = 0;
        for (int l = lines[0]; l > 0; l--) {
            width = Math.max(width, lines[3 * l]);
        }
        textWidth = width;
        textHeight = blockHeight(lines[0]);
    }

    /**
     * Draws lines firstLine .. firstLine+numLines-1 of s as wrapText broke it, each aligned by
     * anchor at x, the block placed at y by anchor. charLimit >= 0 shows only that many characters
     * counted from the start of firstLine (the typewriter reveal). All callers pass false for the
     * last argument, the only mode there is.
     */
    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int numLines, int anchor,
            int charLimit, boolean unused) {
        int last = Math.min(lines[0], firstLine + numLines);
        if (last <= firstLine) {
            return;
        }
        y = alignY(y, blockHeight(last - firstLine), anchor);
        int limit = charLimit < 0 ? Integer.MAX_VALUE : lines[2 + 3 * firstLine] + charLimit;
        for (int l = firstLine; l < last; l++, y += lineHeight + lineSpacing) {
            drawChars(g, s, lines[2 + 3 * l], Math.min(lines[1 + 3 * l], limit), alignX(x, lines[3 + 3 * l], anchor), y);
        }
    }

    void drawText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int numLines, int anchor, int charLimit) {
        drawWrappedText(g, s, lines, x, y, firstLine, numLines, anchor, charLimit, false);
    }

    /**
     * Draws the len characters of s from start, a '\n' starting a new line.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor, int start, int len) {
        s = s.substring(start, start + len);
        drawWrappedText(g, s, wrapText(s, Integer.MAX_VALUE, false), x, y, 0, Integer.MAX_VALUE, anchor, -1, false);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, 0, s.length());
    }

    /**
     * Draws value in the given radix, filled with leading zeros to digits when zeroFill is set.
     */
    void drawNumber(Graphics g, int value, int radix, int digits, int x, int y, int anchor, boolean zeroFill) {
        String s = Integer.toString(value < 0 ? -value : value, radix);
        while (zeroFill && s.length() < digits) {
            s = "0" + s;
        }
        drawString(g, value < 0 ? "-" + s : s, x, y, anchor);
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    /*
     * Text is drawn glyph by glyph as it is laid out, so after a number or a block of text there
     * are no pending glyphs to flush or clear and no glyph buffer to reset.
     */
    void flush() {
    }

    void clearGlyphs() {
    }

    void resetBuffer() {
    }

    // Pixel transforms and scratch buffers.

    /**
     * Returns px turned by t into a w x h array (dst if it is large enough, else a new one). w and
     * h are the output size. Bit 1 mirrors x and bit 2 mirrors y of the source; then bit 4 turns
     * the result a quarter clockwise, so the source is h wide and w high.
     */
    static int[] transform(int[] px, int w, int h, int t, int[] dst) {
        if (dst == null || dst.length < w * h) {
            dst = new int[w * h];
        }
        boolean turn = (t & 4) != 0;
        int srcW = turn ? h : w;
        int srcH = turn ? w : h;
        int i = 0;
        for (int oy = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++) {
                int sx = turn ? oy : ox;
                int sy = turn ? srcH - 1 - ox : oy;
                if ((t & 1) != 0) {
                    sx = srcW - 1 - sx;
                }
                if ((t & 2) != 0) {
                    sy = srcH - 1 - sy;
                }
                dst[i++] = px[sy * srcW + sx];
            }
        }
        return dst;
    }

    /**
     * Scratch output for w x h pixels worked out from px: at least w * h ints and never px itself.
     */
    static int[] scale(int[] px, int w, int h) {
        if (scaleBuffer == null || scaleBuffer.length < w * h || scaleBuffer == px) {
            scaleBuffer = new int[Math.max(w * h, SCRATCH_SIZE)];
        }
        return scaleBuffer;
    }

    /**
     * Returns buffer, or the shared scratch array when it is null.
     */
    static int[] takeBuffer(int[] buffer) {
        return buffer != null ? buffer : scratchBuffer;
    }

    /**
     * Makes buffer the shared scratch array; null gives a fresh one of the default size.
     */
    static void setSharedBuffer(int[] buffer) {
        scratchBuffer = buffer != null ? buffer : new int[SCRATCH_SIZE];
    }

    // Drawing into pixelBuffer. Every pixel is clipped to clipX, clipY, clipWidth, clipHeight and
    // to the buffer; argb is blended by its alpha.

    private static void plot(int[] buf, int off, int stride, int len, int x, int y, int argb) {
        int i = y * stride + x;
        if (x < clipX || y < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight
                || x < 0 || y < 0 || x >= stride || i >= len) {
            return;
        }
        int a = argb >>> 24;
        if (a == 0xFF) {
            buf[off + i] = argb;
        } else if (a != 0) {
            int d = buf[off + i];
            int rb = ((argb & 0xFF00FF) * a + (d & 0xFF00FF) * (0xFF - a)) >>> 8 & 0xFF00FF;
            int gr = ((argb & 0xFF00) * a + (d & 0xFF00) * (0xFF - a)) >>> 8 & 0xFF00;
            buf[off + i] = 0xFF000000 | rb | gr;
        }
    }

    static void drawLinePixels(int[] buf, int off, int stride, int len, int x0, int y0, int x1, int y1, int argb) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            plot(buf, off, stride, len, x0, y0, argb);
            if (x0 == x1 && y0 == y1) {
                return;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    static void fillRectPixels(int[] buf, int off, int stride, int len, int x, int y, int w, int h, int argb) {
        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                plot(buf, off, stride, len, px, py, argb);
            }
        }
    }

    /**
     * Outlines w + 1 by h + 1 pixels, as Graphics.drawRect does.
     */
    static void drawRectPixels(int[] buf, int off, int stride, int len, int x, int y, int w, int h, int argb) {
        fillRectPixels(buf, off, stride, len, x, y, w + 1, 1, argb);
        fillRectPixels(buf, off, stride, len, x, y + h, w + 1, 1, argb);
        fillRectPixels(buf, off, stride, len, x, y + 1, 1, h - 1, argb);
        fillRectPixels(buf, off, stride, len, x + w, y + 1, 1, h - 1, argb);
    }

    /**
     * Draws the w x h pixels px (scan length w) turned by transform t at (x, y). Alpha mode 0
     * draws them opaque; 1 and 2 blend them by their alpha. The anchor passed is -1, top-left.
     */
    static void drawRgbPixels(int[] buf, int off, int stride, int len, int x, int y, int[] px, int w, int h,
            int alphaMode, int t, int anchor) {
        if ((t & 4) != 0) {
            int swap = w;
            w = h;
            h = swap;
        }
        if (t != 0) {
            px = transform(px, w, h, t, null);
        }
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = px[j * w + i];
                plot(buf, off, stride, len, x + i, y + j, alphaMode == 0 ? c | 0xFF000000 : c);
            }
        }
    }
}
