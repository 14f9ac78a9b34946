/*
 * Scales, mirrors and re-alphas ARGB pixel arrays for a MIDP Canvas, and draws colour gradients
 * and an antialiased line whose alpha fades along its length. transformPixels is the main path:
 * static flags choose the effect and config rows 12 and 13 supply its parameters. It turns and
 * scales the pixels through Animation, clips them to Animation's canvas size and writes the result
 * into the scaled buffer. It then either returns that buffer or draws it in row batches through
 * drawRgb. It records the sizes it used in srcWidth, srcHeight, dstWidth and dstHeight. The
 * gradient and line helpers build their pixels in scratch buffers taken from Animation and draw
 * them with drawRgbClipped, and fillGradientStrip draws onto screenGraphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    public static int mode;
    public static int index;
    private static short[][][] shortTables;
    private static long lastTime;
    private static Resource primaryResource;
    private static Resource secondaryResource;
    private static String text;
    /**
     * Target of fillGradientStrip, which takes no Graphics argument, so this must be assigned
     * before that helper runs.
     */
    public static Graphics screenGraphics = null;
    /**
     * Bit set read by transformPixels: bits in 0x5600 request a transform first, 0x2000 selects
     * the percentage-scaled path, and 0x1000 without 0x10000 selects the applyAlpha path.
     */
    static int flags;
    /**
     * transformPixels reads rows 12 and 13: column 0 of each chooses alpha handling (1 forces off,
     * 2 forces on, anything else uses the caller's flag), config[12][1] goes to applyAlpha and
     * config[13][2] is the alpha value, where a negative value selects a plain copy.
     */
    static int[][] config;
    /**
     * Set to the processAlpha argument on every transformPixels call, including calls that return
     * early.
     */
    static boolean needsRedraw2;
    /**
     * srcWidth and srcHeight hold the size after any width/height swap, and dstWidth and dstHeight
     * hold the scaled size before clipping, or the input size when no scaling happens.
     */
    static int srcWidth;
    static int srcHeight;
    static int dstWidth;
    static int dstHeight;

    // Transforms, scales and tints ARGB pixel data; when flush is set the result is drawn in row batches.
    static final int[] transformPixels(Graphics g, int[] pixels, int x, int y, int w, int h, int transformFlags,
            boolean processAlpha, boolean alpha, boolean flush) {
        // The size fields are written before any early return, so callers can read them even when
        // the method returns null.
        needsRedraw2 = processAlpha;
        srcWidth = w;
        srcHeight = h;
        dstWidth = w;
        dstHeight = h;

        if ((flags & 0x5600) != 0) {
            // Bit 4 swaps width and height, as for a quarter turn, so the transform and every
            // later step use the turned dimensions.
            if ((transformFlags & 4) != 0) {
                srcWidth = h;
                srcHeight = w;
                w = srcWidth;
                h = srcHeight;
            }
            pixels = Animation.transform(
                    pixels,
                    w,
                    h,
                    transformFlags,
                    null);
        }
        // In the scaled path this buffer is reused as the output scratch area, and its length
        // limits how many output rows fit in one batch.
        int[] buffer = Animation.scale(pixels, w, h);

        if ((flags & 0x2000) != 0) {
            int alphaConfig = config[13][0];
            // For example, config[13][0] == 2 keeps the source alpha even if the caller passed
            // false.
            boolean keepAlpha = alphaConfig == 1 ? false : alphaConfig == 2 ? true : alpha;

            // var7 and var8 act as width and height percentages in the rounding below.
            int var7 = getCellWidth();
            int var8 = getCellHeight();
            int alphaValue = config[13][2];

            // bit 0 mirrors horizontally; the remaining bits are applied as a separate transform
            int mirrorFlags = transformFlags;
            // Without bit 4 the mirror bit is left for the copy loops, which mirror by walking the
            // source backwards, and the other bits go to Animation.transform. With bit 4 every bit
            // goes to the transform and the loops do no mirroring.
            int extraFlags = transformFlags & ~1;
            if ((transformFlags & 4) != 0) {
                extraFlags = transformFlags;
                mirrorFlags = 0;
            }
            if (extraFlags != 0) {
                // The same width/height swap as above is needed before transforming and rescaling
                // with the extra bits.
                if ((extraFlags & 4) != 0) {
                    srcWidth = h;
                    srcHeight = w;
                    w = srcWidth;
                    h = srcHeight;
                }
                pixels = Animation.transform(pixels, w, h, extraFlags, null);
                buffer = Animation.scale(pixels, w, h);
            }

            // scale factors are percentages, rounded up
            int pixelWidth = w * var7 / 100 + (w * var7 % 100 != 0 ? 1 : 0);
            int pixelHeight = h * var8 / 100 + (h * var8 % 100 != 0 ? 1 : 0);

            dstWidth = pixelWidth;
            dstHeight = pixelHeight;

            if (pixelWidth <= 0 || pixelHeight <= 0) {
                return null;
            }

            // Source steps per output pixel in 8.8 fixed point: w=10 scaled to 15 gives
            // 2560/15=170, so each output column advances 170/256 of a source column.
            int stepX = (w << 8) / pixelWidth;
            int stepY = (h << 8) / pixelHeight;

            int canvasW = Animation.canvasWidth;
            int canvasH = Animation.canvasHeight;

            // The unclipped width is kept because the mirrored cursors count back from the full
            // right edge.
            int fullWidth = pixelWidth;
            int offsetX = 0;
            int endX = pixelWidth;
            int offsetY = 0;

            // Left clip: with x=-3 and a width of 15, 12 columns stay visible, sampling starts at
            // output column 3, and drawing starts at x=0.
            if (x < 0) {
                pixelWidth += x;
                if (pixelWidth <= 0) {
                    return null;
                }
                offsetX = -x;
                x = 0;
            }

            if (y < 0) {
                pixelHeight += y;
                if (pixelHeight <= 0) {
                    return null;
                }
                offsetY = -y;
                y = 0;
            }

            // Right clip: endX becomes one past the last visible output column, measured from the
            // unclipped left edge.
            if (x + pixelWidth > canvasW) {
                pixelWidth = canvasW - x;
                if (pixelWidth <= 0) {
                    return null;
                }
                endX = offsetX + pixelWidth;
            }

            // Bottom clip only shrinks the row count, so rows below the canvas are never produced.
            if (y + pixelHeight > canvasH) {
                pixelHeight = canvasH - y;
                if (pixelHeight <= 0) {
                    return null;
                }
            }

            // number of rows the buffer can hold at once
            int bufferHeight = buffer.length / pixelWidth;
            if (bufferHeight <= 0) {
                return null;
            }

            int rowsBeforeFlush = bufferHeight;
            int startY = y;

            // With a negative alpha value the pixels are copied unchanged, filling each batch from
            // its end so output rows are made bottom first.
            if (alphaValue < 0) {
                // fills the buffer from its end, bottom row first
                int bufferSize = bufferHeight * pixelWidth;
                int startCursor;
                int srcAdvance;

                // Columns are written right to left. Mirroring therefore starts at the source's
                // left edge and steps forward, and the normal case starts at the last visible
                // column and steps back.
                if ((mirrorFlags & 1) != 0) {
                    startCursor = (fullWidth - endX) * stepX;
                    srcAdvance = stepX;
                } else {
                    startCursor = (endX - 1) * stepX;
                    srcAdvance = -stepX;
                }

                // The first batch takes the leftover rows so later batches are full: 10 rows with
                // room for 4 gives 2 rows at y+8, then 4 at y+4, then 4 at y.
                int rowsThisBatch = pixelHeight - pixelHeight / bufferHeight * bufferHeight;
                if (rowsThisBatch == 0) {
                    rowsThisBatch = bufferHeight;
                }
                int rowsRemaining = rowsThisBatch;
                int batchPixels = rowsThisBatch * pixelWidth;
                int batchY = y + pixelHeight - rowsThisBatch;
                int rowsLeft = pixelHeight;
                // Starts one row past the last visible source row, because it is decremented
                // before each use.
                int verticalCursor = (pixelHeight + offsetY) * stepY;

                while (--rowsLeft >= 0) {
                    verticalCursor -= stepY;
                    // Row start times w, shifted into 8.8 so it can be added to the column cursor,
                    // with the whole index taken by one shift.
                    int sourceCursor = ((verticalCursor >> 8) * w << 8) + startCursor;
                    int column = endX;

                    while (--column >= offsetX) {
                        batchPixels--;
                        buffer[batchPixels] = pixels[sourceCursor >> 8];
                        sourceCursor += srcAdvance;
                    }

                    rowsThisBatch--;
                    if (rowsThisBatch == 0) {
                        // When flush is false the batches still overwrite each other, so only the
                        // last batch (the top rows) stays in the returned buffer.
                        if (flush) {
                            drawRgb(g,
                                    buffer,
                                    0,
                                    pixelWidth,
                                    x,
                                    batchY,
                                    pixelWidth,
                                    rowsRemaining,
                                    processAlpha);
                        }
                        // Every batch after the first is full, so the cursors reset to a whole
                        // buffer and move up one buffer height.
                        rowsRemaining = bufferHeight;
                        batchY -= bufferHeight;
                        rowsThisBatch = bufferHeight;
                        batchPixels = bufferSize;
                    }
                }
            } else {
                int horizontalCursor;
                int stepXVal;
                int writeIndex = 0;

                // Mirrored rows start at the source column for the last visible output column and
                // step backwards, so the image is reversed left to right.
                if ((mirrorFlags & 1) != 0) {
                    horizontalCursor = (fullWidth - offsetX - 1) * stepX;
                    stepXVal = -stepX;
                } else {
                    horizontalCursor = offsetX * stepX;
                    stepXVal = stepX;
                }

                int scanY;
                // Replaces each pixel's alpha with the low byte of alphaValue and keeps only its
                // RGB.
                if (!keepAlpha && !processAlpha) {
                    int alphaBits = (alphaValue & 0xFF) << 24;
                    scanY = offsetY * stepY;
                    int rowsToCopy = 0;

                    while (rowsToCopy < pixelHeight) {
                        int rowStart = (scanY >> 8) * w;
                        int columnsCopied = 0;
                        int startCursor = horizontalCursor;

                        while (columnsCopied < pixelWidth) {
                            buffer[writeIndex++] = alphaBits | pixels[rowStart + (startCursor >> 8)] & 0xFFFFFF;
                            columnsCopied++;
                            startCursor += stepXVal;
                        }

                        // A full buffer is drawn, or only discarded when flush is false, and
                        // filling restarts at index 0.
                        rowsBeforeFlush--;
                        if (rowsBeforeFlush == 0) {
                            if (flush) {
                                drawRgb(g,
                                        buffer,
                                        0,
                                        pixelWidth,
                                        x,
                                        startY,
                                        pixelWidth,
                                        bufferHeight,
                                        true);
                            }
                            startY += bufferHeight;
                            rowsBeforeFlush = bufferHeight;
                            writeIndex = 0;
                        }

                        rowsToCopy++;
                        scanY += stepY;
                    }
                } else if (!keepAlpha && processAlpha) {
                    // magenta and black are treated as transparent
                    int alphaBits = (alphaValue & 0xFF) << 24;
                    scanY = offsetY * stepY;
                    int rowsToCopy = 0;

                    while (rowsToCopy < pixelHeight) {
                        int rowStart = (scanY >> 8) * w;
                        int columnsCopied = 0;
                        int startCursor = horizontalCursor;

                        while (columnsCopied < pixelWidth) {
                            // Source alpha is masked off first, so a transparent magenta pixel is
                            // still matched by its RGB.
                            int color = pixels[rowStart + (startCursor >> 8)] & 0xFFFFFF;
                            if (color != 0xFF00FF && color != 0) {
                                buffer[writeIndex++] = alphaBits | color;
                            } else {
                                buffer[writeIndex++] = 0;
                            }
                            columnsCopied++;
                            startCursor += stepXVal;
                        }

                        rowsBeforeFlush--;
                        if (rowsBeforeFlush == 0) {
                            if (flush) {
                                drawRgb(g,
                                        buffer,
                                        0,
                                        pixelWidth,
                                        x,
                                        startY,
                                        pixelWidth,
                                        bufferHeight,
                                        true);
                            }
                            startY += bufferHeight;
                            rowsBeforeFlush = bufferHeight;
                            writeIndex = 0;
                        }

                        rowsToCopy++;
                        scanY += stepY;
                    }
                } else {
                    // scales the existing alpha of each pixel by alphaValue / 256
                    scanY = offsetY * stepY;
                    int rowsToCopy = 0;

                    while (rowsToCopy < pixelHeight) {
                        int rowStart = (scanY >> 8) * w;
                        int columnsCopied = 0;
                        int startCursor = horizontalCursor;

                        while (columnsCopied < pixelWidth) {
                            int sourceIndex = rowStart + (startCursor >> 8);
                            // For example, source alpha 200 with alphaValue 128 gives 200*128>>8 =
                            // 100.
                            int alphaPart = ((pixels[sourceIndex] >>> 24) * alphaValue >> 8 & 0xFF) << 24;
                            buffer[writeIndex++] = alphaPart | pixels[sourceIndex] & 0xFFFFFF;
                            columnsCopied++;
                            startCursor += stepXVal;
                        }

                        rowsBeforeFlush--;
                        if (rowsBeforeFlush == 0) {
                            if (flush) {
                                drawRgb(g,
                                        buffer,
                                        0,
                                        pixelWidth,
                                        x,
                                        startY,
                                        pixelWidth,
                                        bufferHeight,
                                        true);
                            }
                            startY += bufferHeight;
                            rowsBeforeFlush = bufferHeight;
                            writeIndex = 0;
                        }

                        rowsToCopy++;
                        scanY += stepY;
                    }
                }

                // Draws the rows left over after the last full batch: 10 rows with room for 4
                // leaves 2 here.
                if (flush && rowsBeforeFlush != bufferHeight) {
                    drawRgb(g,
                            buffer,
                            0,
                            pixelWidth,
                            x,
                            startY,
                            pixelWidth,
                            bufferHeight - rowsBeforeFlush,
                            true);
                }
            }

            // Flushed output returns null, so only the non-flushing call gets the pixel array
            // back.
            return flush ? null : buffer;
        } else if ((flags & 0x10000) == 0 && (flags & 0x1000) != 0) {
            int alphaConfig = config[12][0];
            // Same three-way choice as config[13][0], read from row 12.
            boolean alpha2 = alphaConfig == 1 ? false : alphaConfig == 2 ? true : alpha;
            // Works on all w*h pixels without scaling by percentage or clipping, and its result is
            // returned directly.
            return applyAlpha(
                    pixels,
                    buffer,
                    w * h,
                    config[12][1],
                    processAlpha,
                    alpha2);
        } else {
            // No matching flag bits: nothing is drawn and null is returned, though the transform
            // may already have run.
            return null;
        }
    }

    /**
     * Fills the rectangle with one-pixel lines whose colour moves from colorStart to colorEnd.
     * Direction 4 starts at the right edge, 8 at the left, 16 at the bottom and 32 at the top. Any
     * other value draws nothing.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int colorStart, int colorEnd, int direction) {
        int startR = (colorStart >> 16) & 0xFF;
        int startG = (colorStart >> 8) & 0xFF;
        int startB = colorStart & 0xFF;
        int endR = (colorEnd >> 16) & 0xFF;
        int endG = (colorEnd >> 8) & 0xFF;
        int endB = colorEnd & 0xFF;
        int diffR = endR - startR;
        int diffG = endG - startG;
        int diffB = endB - startB;

        // Both edges are inclusive, so the gradient covers length+1 lines and the last one reaches
        // colorEnd.
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        // Channels are kept in 16.16 fixed point so fractional steps add up without drift.
        int stepR = startR << 16;
        int stepG = startG << 16;
        int stepB = startB << 16;

        if (direction == 4) { // Horizontal Right to Left
            int length = x2 - x;
            // For red going from 0 to 255 with w=6, length is 5 and each step adds 51<<16, giving
            // 0, 51, 102, 153, 204, 255.
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = x2; i >= x; i--) {
                int b = stepB >> 16;
                int gVal = stepG >> 16;
                int r = stepR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, i, y, i, y2);
                stepR += incR;
                stepG += incG;
                stepB += incB;
            }
            return;
        }
        if (direction == 8) { // Horizontal Left to Right
            int length = x2 - x;
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = x; i <= x2; i++) {
                int b = stepB >> 16;
                int gVal = stepG >> 16;
                int r = stepR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, i, y, i, y2);
                stepR += incR;
                stepG += incG;
                stepB += incB;
            }
            return;
        }
        if (direction == 16) { // Vertical Bottom to Top
            int length = y2 - y;
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = y2; i >= y; i--) {
                int b = stepB >> 16;
                int gVal = stepG >> 16;
                int r = stepR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, x, i, x2, i);
                stepR += incR;
                stepG += incG;
                stepB += incB;
            }
            return;
        }
        if (direction == 32) { // Vertical Top to Bottom
            int length = y2 - y;
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = y; i <= y2; i++) {
                int b = stepB >> 16;
                int gVal = stepG >> 16;
                int r = stepR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, x, i, x2, i);
                stepR += incR;
                stepG += incG;
                stepB += incB;
            }
        }
    }

    // Fills a rectangle with a vertical ARGB gradient, drawn in strips as wide as the shared buffer allows.
    private static void fillGradientStrip(int x, int y, int width, int height, int bottomColor, int topColor, int length) {
        // Draws a vertical gradient from topColor at row y to bottomColor at the last row, alpha
        // included.
        int segmentWidth = width;
        int[] rowBuffer = Animation.takeBuffer(null);
        // The strip is as wide as fits in the buffer with every row present: 1000 entries at
        // height 20 give 50 columns, so a 100-wide fill takes two draws.
        int stripWidth = width < rowBuffer.length / height ? width : rowBuffer.length / height;

        // Row 0 gets topColor exactly, and each later row gets one more step, so the last row
        // lands at or next to bottomColor after rounding down.
        int color = topColor;
        int startA = topColor >>> 24;
        int startR = topColor >> 16 & 0xff;
        int startG = topColor >> 8 & 0xff;
        int startB = topColor & 0xff;
        int endA = bottomColor >>> 24;
        int endR = bottomColor >> 16 & 0xff;
        int endG = bottomColor >> 8 & 0xff;
        int endB = bottomColor & 0xff;

        // There are height-1 steps, so both end colours are reached.
        int steps = height - 1;
        int stepA = (endA - startA << 16) / steps;
        int stepR = (endR - startR << 16) / steps;
        int stepG = (endG - startG << 16) / steps;
        int stepB = (endB - startB << 16) / steps;

        int va = startA << 16;
        int vr = startR << 16;
        int vg = startG << 16;
        int vb = startB << 16;

        int idx = 0;
        for (int row = 0; row < height; row++) {
            int count = stripWidth;
            while (--count >= 0) {
                rowBuffer[idx] = color;
                idx++;
            }
            va += stepA;
            vr += stepR;
            vg += stepG;
            vb += stepB;
            // Repacks the 16.16 channels into ARGB: va<<8 puts alpha's whole part in the top byte,
            // vr is masked in place, and vg and vb shift down to their bytes.
            color = va << 8 & ~0xffffff | vr & 0xff0000 | vg >> 8 & 0xff00 | vb >> 16 & 0xff;
        }

        // Every strip is the same, so one buffer is drawn again at each x, and the last strip may
        // be narrower than the buffer.
        for (; segmentWidth > 0; segmentWidth -= stripWidth) {
            int cur = stripWidth < segmentWidth ? stripWidth : segmentWidth;
            // The scan length stays stripWidth while only cur columns are drawn, so the narrow
            // last strip still reads each row correctly.
            drawRgbClipped(
                    screenGraphics,
                    rowBuffer,
                    0,
                    stripWidth,
                    x,
                    y,
                    cur,
                    height,
                    true,
                    true,
                    0,
                    -1,
                    true);
            x += stripWidth;
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    // Draws an antialiased line in one color whose alpha fades from alphaStart to alphaEnd.
    private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        // Walks the longer axis one pixel at a time, so each step moves at most one pixel on the
        // other axis and the line has no gaps.
        if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
            // Endpoints are swapped so x rises, and the alphas are swapped with them so the fade
            // keeps its direction.
            if (x2 < x1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swap;
            }
            int lengthX = x2 - x1;
            int lengthY = y2 - y1;
            int slopeY = 0;
            if (lengthX != 0) {
                // Rise per x step in 16.16; a zero-length run leaves the slope and fade steps at
                // 0.
                slopeY = (lengthY << 16) / lengthX;
            }
            // The y cursor starts one step past y1.
            int scanLineY = (y1 << 16) + slopeY;
            int gradientStep = 0;
            if (lengthX != 0) {
                gradientStep = (alphaEnd - alphaStart << 16) / lengthX;
            }
            int[] pixelBuffer = Animation.takeBuffer(null);
            int alpha = alphaStart << 16;
            boolean drawn = false;

            // Drawing runs from the clip's left edge or x1, whichever is larger, up to but not
            // including x2 or the clip's right edge.
            int startX = x1 > graphics.getClipX() ? x1 : graphics.getClipX();
            int endX = x2 < graphics.getClipX() + graphics.getClipWidth()
                    ? x2
                    : graphics.getClipX() + graphics.getClipWidth();

            // Columns skipped by the clip still advance the y cursor and the alpha, so the visible
            // part stays on the same line.
            int skipped = startX - x1;
            scanLineY += slopeY * skipped;
            alpha += gradientStep * skipped;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();

            for (int px = startX; px < endX; px++) {
                int py = scanLineY >> 16;
                if (py >= clipTop && py < clipBottom) {
                    drawn = true;
                    // The fractional y position splits coverage: a quarter (0x4000) gives weights
                    // 191 and 64, and with alpha 255 the pixel alphas become 190 and 63.
                    int fraction = scanLineY & 0xFFFF;
                    // split coverage between the two pixels the line passes between
                    pixelBuffer[0] = ((65535 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                    pixelBuffer[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                    // Draws a column one wide and two tall at (px, py) and (px, py+1).
                    drawRgbClipped(
                            graphics,
                            pixelBuffer,
                            0,
                            1,
                            px,
                            py,
                            1,
                            2,
                            true,
                            true,
                            0,
                            -1,
                            true);
                    scanLineY += slopeY;
                    alpha += gradientStep;
                } else {
                    scanLineY += slopeY;
                    alpha += gradientStep;
                    // y only moves one way, so once the line has been drawn and then leaves the
                    // clip it cannot come back, and the loop stops.
                    if (drawn) {
                        return;
                    }
                }
            }
            return;
        }

        // Mostly vertical line: the same steps with the axes swapped, after ordering the endpoints
        // so y rises.
        if (y2 < y1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            swap = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = swap;
        }
        int lengthX = x2 - x1;
        int lengthY = y2 - y1;
        int slopeX = 0;
        if (lengthY != 0) {
            slopeX = (lengthX << 16) / lengthY;
        }
        int scanLineX = (x1 << 16) + slopeX;
        int gradientStep = 0;
        if (lengthY != 0) {
            gradientStep = (alphaEnd - alphaStart << 16) / lengthY;
        }
        int alpha = alphaStart << 16;
        // This branch writes its two pixels into the first entries of Animation.canvasBuffer
        // instead of a buffer from takeBuffer.
        int[] pixelBuffer = Animation.canvasBuffer;
        boolean drawn = false;

        int startY = y1 > graphics.getClipY() ? y1 : graphics.getClipY();
        int endY = y2 < graphics.getClipY() + graphics.getClipHeight()
                ? y2
                : graphics.getClipY() + graphics.getClipHeight();

        int skipped = startY - y1;
        scanLineX += slopeX * skipped;
        alpha += gradientStep * skipped;
        int clipRight = graphics.getClipX() + graphics.getClipWidth();
        int clipLeft = graphics.getClipX();

        for (int py = startY; py < endY; py++) {
            int px = scanLineX >> 16;
            if (px >= clipLeft && px < clipRight) {
                drawn = true;
                int fraction = scanLineX & 0xFFFF;
                // split coverage between the two pixels the line passes between
                pixelBuffer[0] = ((65535 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                pixelBuffer[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                // Draws a row two wide and one tall at (px, py) and (px+1, py).
                drawRgbClipped(
                        graphics,
                        pixelBuffer,
                        0,
                        2,
                        px,
                        py,
                        2,
                        1,
                        true,
                        true,
                        0,
                        -1,
                        true);
                scanLineX += slopeX;
                alpha += gradientStep;
            } else {
                scanLineX += slopeX;
                alpha += gradientStep;
                if (drawn) {
                    return;
                }
            }
        }
    }
}
