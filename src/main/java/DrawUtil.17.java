/*
 * Gathers static helpers for a Canvas-based MIDlet: little-endian packing of values into byte
 * arrays, a recursive decoder for typed arrays read from a stream, loading of string banks from an
 * archive, message formatting, single-record RMS storage, and drawing of filled and translucent
 * rectangles. String banks go from raw bytes to decoded String tables. loadBank reads counts,
 * offsets and data into shared per-bank arrays. buildBankStrings then decodes every entry through
 * getLabel and drops the raw arrays. A label index uses its bits above the low ten to pick the
 * bank and its low ten bits to pick the entry. fillClippedRect draws from the shared fill buffer,
 * so fillTable must have filled it first. All state lives in static fields, so every caller shares
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DrawUtil
        extends Canvas
        implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    public static int level = 0;

    public static int mode;

    public static int index;

    private static byte[] decodeBuffer = null;

    private static byte[] workBuffer;

    public static boolean enabled;

    public static int lastLoaded = 0;

    private static short[][] frameTables = null;

    private static Movement[] layers2 = null;

    private static Movement[] sprites2 = null;

    private static boolean active = false;

    private static boolean ready;

    private static long timestamp;

    private static Movement buttonSprite = null;

    private static int[] cheatSequenceB;

    private static int[] easyPool = null;

    private static int[] ids = null;

    private static Geometry[] layers = null;

    private static boolean[] loadedFlags;

    private static Image[] images = null;

    private static String title = null;

    public static Graphics screenGraphics = null;

    private static Display display;

    private static MIDlet midlet = null;

    private static InputStream dataStream;

    private static boolean compressed = false;

    private static String charsetName;

    /**
     * Maps a resource type to the bank number loaded for it, or -1 when none is loaded; the first
     * loadBank call creates it with 32 slots.
     */
    private static int[] bankIndex = null;

    private static byte[][] bankData;

    private static int[] bankCounts;

    /**
     * Each bank has count+1 offsets, and entry i spans offsets[i] up to offsets[i+1]; offsets[0]
     * keeps its default of 0.
     */
    private static int[][] bankOffsets;

    private static String[][] bankStrings;

    private static RecordStore recordStore = null;

    private static int fillValue;

    /**
     * Holds 256 ints, which is one 16x16 tile, all set to fillValue.
     */
    private static int[] fillBuffer = null;

    static int flags;

    /**
     * Indexed by slot and then by field; slot 13 holds the cell-size fields used by getCellWidth
     * and getCellHeight.
     */
    static int[][] config;

    /**
     * Mirrors bits 0 to 4 of flags whenever they are changed through setFlag or clearFlag.
     */
    static int jobCount;

    public static final void readImagePixels(Image image, int[] pixels, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(pixels, offset, scanlength, x, y, width, height);
    }

    static int writeByte(byte[] bytes, int offset, byte value) {
        bytes[offset++] = value;
        return offset;
    }

    /**
     * Stores the low byte first and returns the offset advanced by two, so calls can be chained;
     * writing 0x1234 at 0 stores 0x34 then 0x12 and returns 2.
     */
    static int writeShort(byte[] bytes, int offset, short value) {
        bytes[offset++] = (byte) (value);
        bytes[offset++] = (byte) (value >>> 8);
        return offset;
    }

    static int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) (value);
        bytes[offset++] = (byte) (value >>> 8);
        bytes[offset++] = (byte) (value >>> 16);
        bytes[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte readByte(byte[] bytes, int offset) {
        byte b1 = bytes[offset];
        return b1;
    }

    /**
     * Reverses writeShort. Each byte is masked so it does not sign-extend before the two are
     * joined; bytes 0xFF,0xFF read back as -1.
     */
    static short readShort(byte[] bytes, int offset) {
        short low = (short) ((bytes[offset++] & 0xFF));
        short high = (short) ((bytes[offset] & 0xFF) << 8);
        return (short) (low | high);
    }

    /**
     * Joins four little-endian bytes; 0x78,0x56,0x34,0x12 give 0x12345678.
     */
    static int readInt(byte[] bytes, int offset) {
        int ch1 = bytes[offset++];
        int ch2 = bytes[offset++];
        int ch3 = bytes[offset++];
        int ch4 = bytes[offset];
        return (ch1 & 0xFF) | (ch2 & 0xFF) << 8 | (ch3 & 0xFF) << 16 | (ch4 & 0xFF) << 24;
    }

    static boolean needsRedraw2;

    /**
     * Calls itself for nested arrays and returns null if any exception occurs while reading.
     */
    private static Object readValue(InputStream in) {
        Object object = null;
        try {
            // header byte: low three bits give the array kind, bit 3 a two-byte count,
            // the high nibble the stored element size or the nesting depth
            int value = readUnsignedByte(in);
            int type = value >> 4;
            int kind = value & 0x07;
            int count, j;
            // With bit 3 set, the count is two bytes and can reach 65535; otherwise it is one byte
            // and can reach at most 255.
            if ((value & 0x08) != 0) {
                count = readUnsignedShort(in);
            } else {
                count = readUnsignedByte(in);
            }
            switch (kind) {
                case 0:
                    byte[] bytes = new byte[count];
                    for (j = 0; j < count; j++)
                        bytes[j] = (byte) readUnsignedByte(in);
                    object = (Object) bytes;
                    break;
                case 1:
                    short[] shorts = new short[count];
                    // An element size of 0 stores one byte per element and casts it through byte,
                    // so a stored 0xFF becomes -1.
                    if (type == 0) {
                        for (j = 0; j < count; j++)
                            shorts[j] = (byte) readUnsignedByte(in);
                    } else {
                        for (j = 0; j < count; j++)
                            shorts[j] = (short) readUnsignedShort(in);
                    }
                    object = (Object) shorts;
                    break;
                case 2:
                    int[] ints = new int[count];
                    if (type == 0) {
                        for (j = 0; j < count; j++)
                            ints[j] = (byte) readUnsignedByte(in);
                    } else if (type == 1) {
                        for (j = 0; j < count; j++)
                            ints[j] = (short) readUnsignedShort(in);
                    } else {
                        for (j = 0; j < count; j++)
                            ints[j] = readIntLE(in);
                    }
                    object = (Object) ints;
                    break;
                // Kinds 3 to 7 build arrays of arrays. The low two bits pick byte, short or int,
                // and a size nibble of 2 gives two dimensions, any other value three; header 0x24
                // yields byte[count][].
                default:
                    Object[] r;
                    switch (kind & 0x03) {
                        case 0:
                            if (type == 2) {
                                r = new byte[count][];
                                break;
                            }
                            r = new byte[count][][];
                            break;

                        case 1:
                            if (type == 2) {
                                r = new short[count][];
                                break;
                            }
                            r = new short[count][][];
                            break;

                        default:
                            if (type == 2) {
                                r = new int[count][];
                                break;
                            }
                            r = new int[count][][];
                            break;
                    }
                    // Each child carries its own header and is read by a recursive call.
                    for (j = 0; j < count; j++)
                        r[j] = readValue(in);
                    object = (Object) r;
                    break;
            }
        } catch (Exception exception) {
        }
        return object;
    }

    private static int bytesRead;

    /**
     * Counts a byte in bytesRead only when one was read; at end of stream it returns -1.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int b1 = in.read();
        if (b1 >= 0) {
            bytesRead++;
        }
        return b1;
    }

    /**
     * The first byte read is the low byte.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
    }

    private static int readIntLE(InputStream in) throws IOException {
        return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8 | (readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24;
    }

    /**
     * Adds the requested length to bytesRead and returns it as given; an exception inside the loop
     * is swallowed.
     */
    private static int readFully(InputStream in, byte[] target, int offset, int length) {
        int read = 0;
        int tot = length;
        try {
            int read2;
            while (tot > 0) {
                read2 = in.read(target, read, tot);
                tot -= read2;
                read += read2;
            }
        } catch (Exception exception) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Maps 0 to 17 to two-letter codes; any other value gives null.
     */
    private static String languageCode(int language) {
        switch (language) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            case 17:
                return "AR";
        }
        return null;
    }

    /**
     * Reads one byte with the bank number, a four-byte count, count offsets (the first is implied
     * to be 0) and then the data. It returns the bank number, or 0 if the first read throws.
     */
    private static int readBank(InputStream sl) {
        int type = 0;
        try {
            type = readUnsignedByte(sl);
            bankCounts[type] = readIntLE(sl);
            // The cap keeps every entry number within the ten low bits of a label index.
            if (bankCounts[type] > 1024)
                bankCounts[type] = 1024;
            bankOffsets[type] = new int[bankCounts[type] + 1];
            for (int i = 1; i < bankCounts[type] + 1; i++)
                bankOffsets[type][i] = readIntLE(sl);
            // The last offset is the total data length.
            bankData[type] = new byte[bankOffsets[type][bankCounts[type]]];
            readFully(sl, bankData[type], 0, bankData[type].length);
        } catch (Exception exception) {
        }
        return type;
    }

    /**
     * Releases whatever bank this resource type held before, then positions the archive and reads
     * the new bank into the slot named by the bank number in the stream.
     */
    private static void loadBank(String resourceName, int resourceType) {
        releaseBank(resourceType);
        openArchive(resourceName);
        seekTo(resourceType);
        if (bankIndex == null) {
            bankIndex = new int[32];
            for (int i = 0; i < 32; i++)
                bankIndex[i] = -1;
            bankData = new byte[32][];
            bankOffsets = new int[32][];
            bankCounts = new int[32];
            bankStrings = new String[32][];

        }
        // Compressed data is decoded into one block and parsed from memory; otherwise the bank is
        // read straight from dataStream.
        if (compressed) {
            byte[] buf = decodeBlock(resourceType);
            ByteArrayInputStream bas = new ByteArrayInputStream(buf);
            bankIndex[resourceType] = readBank(bas);
        } else {
            bankIndex[resourceType] = readBank(dataStream);
        }
        releaseResources2();
        // Converting at once means the raw byte arrays exist only while loading.
        buildBankStrings(bankIndex[resourceType]);
    }

    /**
     * Decodes one-, two- and three-byte sequences; any other lead byte or a cut-off sequence makes
     * the method return "". The char array of size length is large enough because every char uses
     * at least one byte.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        int ndx = 0;
        int j = offset;
        int maxIndex = offset + length;
        char[] str1 = new char[length];
        while (j < maxIndex) {
            if ((bytes[j] & 0x80) == 0) {
                str1[ndx++] = (char) (bytes[j++]);
                continue;
            }
            // The three-byte test comes first because a lead byte of 0xE0 or more also passes the
            // two-byte mask test.
            if ((bytes[j] & 0xE0) == 0xE0 &&
                    j + 2 < maxIndex &&
                    (bytes[j + 1] & 0xC0) == 128 &&
                    (bytes[j + 2] & 0xC0) == 128) {
                str1[ndx++] = (char) ((bytes[j] & 0xF) << 12 |
                        (bytes[j + 1] & 0x3F) << 6 |
                        bytes[j + 2] & 0x3F);
                j += 3;
                continue;
            }
            if ((bytes[j] & 0xC0) == 192 &&
                    j + 1 < maxIndex &&
                    (bytes[j + 1] & 0xC0) == 128) {
                // Bytes 0xC3,0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                str1[ndx++] = (char) ((bytes[j] & 0x1F) << 6 | bytes[j + 1] & 0x3F);
                j += 2;
                continue;
            }
            return "";
        }

        return new String(str1, 0, ndx);
    }

    /**
     * Index 0x805 selects bank 2, entry 5.
     */
    private static String getLabel(int localIndex) {
        int bankNum = localIndex >> 10;
        int entryNum = localIndex & 0x3FF;
        // While buildBankStrings is running, the table for this bank is still null, so entries are
        // decoded from the raw bytes below.
        if (bankStrings != null && bankStrings[bankNum] != null)
            return bankStrings[bankNum][entryNum];
        try {
            int len = bankOffsets[bankNum][entryNum + 1] - bankOffsets[bankNum][entryNum];
            // An entry with zero length yields null rather than an empty String.
            if (len == 0)
                return null;
            // Any charset other than UTF-8 goes to the String constructor; an unsupported name
            // throws, and the catch turns that into null.
            if (!charsetName.equals("UTF-8")) {
                return new String(bankData[bankNum], bankOffsets[bankNum][entryNum], len, charsetName);
            }
            return decodeUtf8(bankData[bankNum], bankOffsets[bankNum][entryNum], len);
        } catch (Exception exception) {
            return null;
        }
    }

    private static void buildBankStrings(int bankNum) {
        if (bankCounts[bankNum] == 0)
            return;
        String[] stringTable = new String[bankCounts[bankNum]];
        for (int i = 0; i < bankCounts[bankNum]; i++)
            stringTable[i] = getLabel(i + (bankNum << 10));
        bankStrings[bankNum] = stringTable;
        // The raw offsets and data are dropped only after every entry is decoded, because getLabel
        // reads them.
        bankOffsets[bankNum] = null;
        bankData[bankNum] = null;
        System.gc();
    }

    /**
     * Does nothing before the first load or when the type has no bank, and marks the type as
     * unloaded again.
     */
    private static void releaseBank(int resourceType) {
        if (bankIndex != null) {
            int bankNum = bankIndex[resourceType];
            if (bankNum == -1) return;
            if (bankStrings[bankNum] != null) {
                for (int i = 0; i < bankCounts[bankNum]; i++)
                    bankStrings[bankNum][i] = null;
                bankStrings[bankNum] = null;
            }
            bankOffsets[bankNum] = null;
            bankData[bankNum] = null;
            bankCounts[bankNum] = 0;
            bankIndex[resourceType] = -1;
        }
    }

    /**
     * Replaces each %s followed by one digit 0 to 9 with args[digit] and skips those three
     * characters; any other % is kept. "Lv %s0 of %s1" with {"3","9"} gives "Lv 3 of 9".
     */
    private static String formatMessage(String inString, String[] args) {
        int ndx1, ndx2, ndx3;
        String outStr;
        if ((ndx1 = inString.indexOf('%')) < 0) {
            return inString;
        }
        outStr = "";
        ndx2 = ndx3 = 0;
        do {
            // When no % remains, or the last character is %, the rest of the string is appended
            // and the loop ends.
            if ((ndx2 = inString.indexOf('%', ndx2)) < 0 || ndx2 == inString.length() - 1) {
                outStr += inString.substring(ndx3);
                ndx2 = -1;
                continue;
            }
            if (inString.charAt(ndx2 + 1) == 's') {
                int argNum = -1;
                if (ndx2 + 2 < inString.length())
                    argNum = inString.charAt(ndx2 + 2) - '0';

                if (argNum >= 0 && argNum <= 9) {
                    outStr += inString.substring(ndx3, ndx2);
                    outStr += args[argNum];
                    ndx2 = ndx3 = ndx2 + 3;
                    continue;
                }
            }
            ndx2++;
            continue;
        } while (ndx2 >= 0);
        return outStr;
    }

    private static void closeRecordStore() {
        if (recordStore == null)
            return;
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException recordStoreException) {
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Uses only record id 1 and closes the store on every call; returns null when the store is
     * empty or an RMS call fails.
     */
    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecordStore();
        return data;
    }

    /**
     * Overwrites record 1 when one exists and otherwise adds the first record; RMS failures are
     * ignored.
     */
    private static void writeRecord(String name, byte[] buf) {
        int size = buf.length;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buf, 0, size);
            } else {
                recordStore.addRecord(buf, 0, size);
            }
        } catch (RecordStoreException recordStoreException) {
        }
        closeRecordStore();
    }

    /**
     * Skips the refill only when the color is unchanged and the buffer exists, so the first call
     * always fills, even for color 0.
     */
    public static void fillTable(int color) {
        if (color == fillValue) {
            if (fillBuffer != null)
                return;
        } else {
            fillValue = color;
        }
        if (fillBuffer == null)
            fillBuffer = new int[256];
        for (int i = 256; i > 0; )
            fillBuffer[--i] = color;
    }

    /**
     * Clips the rectangle against the current clip and returns when nothing is left; the saved
     * clip is restored at the end.
     */
    public static void fillClippedRect(Graphics g, int x, int y, int w, int h) {
        int clipLx = clipTop(g);
        int clipTy = clipLeft(g);
        int clipRx = clipHeight(g);
        int clipHy = clipWidth(g);
        int x1 = (x > clipLx) ? x : clipLx;
        int y1 = (y > clipTy) ? y : clipTy;
        int x2 = ((x + w) < (clipLx + clipRx)) ? (x + w) : (clipLx + clipRx);
        int y2 = ((y + h) < (clipTy + clipHy)) ? (y + h) : (clipTy + clipHy);
        w = x2 - x1;
        h = y2 - y1;
        if (w <= 0 || h <= 0)
            return;
        setClipRect(g, x1, y1, w, h);
        // The axes are exchanged: the screen x becomes imageY, and imageX is counted from the
        // bottom, so with screenHeight 320, y1 10 and h 20, imageX is 290.
        int imageY = x1;
        int imageX = Animation.screenHeight - y1 - h;
        int sizeX = w;
        int sizeY = h;
        int pcount = sizeY * sizeX;
        int limitX, limitY, sx, sy;
        // Areas under 256 pixels fit the buffer in a single call, using sizeY as the scan length.
        if (pcount < 256) {
            drawRgb(g, fillBuffer, 0, sizeY, imageX, imageY, sizeY, sizeX, true, true, 0, -1, false);
        } else {
            // larger areas are covered in 16x16 tiles of the fill buffer
            limitX = sizeY + imageX;
            limitY = sizeX + imageY;
            for (sx = imageX; sx < limitX; sx += 16) {
                for (sy = imageY; sy < limitY; sy += 16) {
                    drawRgb(g, fillBuffer, 0, 16, sx, sy, 16, 16, true, true, 0, -1, false);
                }
            }
        }
        setClipRect(g, clipLx, clipTy, clipRx, clipHy);
    }

    /**
     * Takes alpha from the top byte of color and passes it for both ends, so the fill is uniform.
     */
    private static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int color) {
        int alpha = color >>> 24;
        drawGradientLine(g, x, y, w, h, color & 0xFFFFFF, alpha, alpha);
    }

    /**
     * Draws four edges using the alpha in the top byte of color and the RGB in the low 24 bits.
     */
    static void drawRectOutline(Graphics g, int x, int y, int w, int h, int color) {
        int alpha = color >>> 24;
        int color2 = color & 0xFFFFFF;
        drawGradientLine(g, x + 1, y, x + w, y, color2, alpha, alpha);
        drawGradientLine(g, x, y, x, y + h, color2, alpha, alpha);
        drawGradientLine(g, x + w, y + h, x + w, y, color2, alpha, alpha);
        drawGradientLine(g, x + w + 1, y + h, x, y + h, color2, alpha, alpha);
    }

    /**
     * Clamps alpha to 0..255 and writes the result into dest. preserve wins over inverted, and
     * needsRedraw2 is set on every call.
     */
    private static final int[] applyAlpha(int[] src, int[] dest, int length, int alpha, boolean inverted, boolean preserve) {
        alpha = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) & 0xFF;
        int i;
        if (preserve) {
            for (i = length; i > 0; ) {
                int a = src[--i] >>> 24;
                if (a != 0) {
                    // Scales each pixel's own alpha by alpha/256; a pixel of alpha 255 with alpha
                    // 128 ends up at 127.
                    a = a * alpha >> 8 & 0xFF;
                    dest[i] = src[i] & 0xFFFFFF | a << 24;
                } else
                    dest[i] = 0;
            }
        } else if (inverted) {
            // Here the alpha of every non-transparent pixel is replaced, and fully transparent
            // pixels become 0.
            int base = alpha << 24;
            for (i = length; i > 0; ) {
                if ((src[--i] & 0xFF000000) != 0) {
                    dest[i] = src[i] & 0xFFFFFF | base;
                    continue;
                }
                dest[i] = 0;
            }
        } else {
            // Here every pixel gets the same alpha, including pixels that were transparent.
            int base = alpha << 24;
            for (i = length; i > 0; ) {
                --i;
                dest[i] = src[i] & 0xFFFFFF | base;
            }
        }
        needsRedraw2 = true;
        return dest;
    }

    private static final void drawPixelBlock(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int w, int h, boolean alphaEnabled) {
        drawRgb(g, pixels, 0, scanlength, x, y, w, h, alphaEnabled, true, 0, -1, false);
    }

    /**
     * Slot 16 clears field 0 and then returns by falling through; slots 13 and 12 get fixed field
     * values, and other slots are left as they are.
     */
    private static void applyDefaults(int idx) {
        switch (idx) {
            case 16:
                config[16][0] = 0;
                /*FALLTHROUGH*/

            case 1:
            case 9:
            case 10:
            case 11:
                return;

            case 13:
                // A value of 100 in field 1 is the case where getCellWidth and getCellHeight use
                // fields 3 and 4 instead.
                config[13][1] = 100;
                config[13][2] = -1;
                config[13][0] = -1;
                config[13][3] = 100;
                config[13][4] = 100;
                return;

            case 12:
                config[12][1] = 255;
                config[12][0] = -1;
                return;

            case 0:
                return;
        }
    }

    private static int clipActive;

    /**
     * Bits 0 to 4 are also set in jobCount; bit 2 sets 4 in both, while bit 7 sets 128 only in
     * flags.
     */
    static final void setFlag(int bit, boolean isPlayer) {
        flags |= 1 << bit;
        if ((1 << bit & 31) != 0) jobCount |= 1 << bit;
    }

    static final void clearFlag(int bit, boolean isPlayer) {
        // XOR with all ones is the bitwise complement, so only the chosen bit is cleared.
        flags &= ((1 << bit ^ 0xFFFFFFFF));
        if ((1 << bit & 31) != 0) jobCount &= (1 << bit ^ 0xFFFFFFFF);
    }

    static final void addScroll(int scrollamt) {
        clipActive += scrollamt;
    }

    static final void handleEvent(int v, int b, int n) {
    }

    static void paintHook(Graphics g) {
    }

    /**
     * Field 1 wins unless it is 100, in which case field 3 is returned.
     */
    static final int getCellWidth() {
        int j;
        if ((j = config[13][1]) != 100) return j;
        return config[13][3];
    }

    static final int getCellHeight() {
        int k;
        if ((k = config[13][1]) != 100) return k;
        return config[13][4];
    }

    /**
     * Writes all three fields, so both getters return j afterwards, including when j is 100.
     */
    static final void setCellSize(int j) {
        config[13][1] = j;
        config[13][3] = j;
        config[13][4] = j;
    }
}
