/*
 * Keeps a game's menu and dialog state in static fields and moves it between the screen, a fixed
 * 160-byte settings record and a byte buffer of saved objects. Key input moves a menu selection
 * that skips flagged items, and menu actions run either at once through startAction or after the
 * closing animation that updateTransition plays each frame. The text panels wrap a string with
 * font sheet 80 and measure its line height for drawing. Settings and progress go to one record
 * laid out by byte offset and shared by every load and save method. Object state is packed into
 * drawBuffer starting after a reserved 15-byte header.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class DrawUtil extends Canvas implements Config, Tables, Layout, Defines, Runnable, Values {
    public static int level;
    public static boolean paused;
    private static byte[] tileData;
    public static int frameIndex;
    private static int[] layoutOne;
    private static byte[] compressedData;
    private static int[] activeMenu;
    private static int menuCursor;
    public static boolean jumpHeld;
    private static int[] mainMenuItems;
    private static int[] levelMenuItems;
    private static int[] mapRight;
    private static int[] mapBottom;
    private static int[] itemMenuItems;
    private static int[] stateValues;
    private static int[] itemFlags;
    public static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static int nextState;
    public static boolean exitRequested2;
    public static int lastLoaded;
    private static int textId;
    private static String currentTitle;
    public static int decodedCount;
    private static boolean dirty;
    private static int lineHeight;
    public static int[] colorTable;
    public static byte[] flagBytes;
    private static byte[] headerBuffer;
    private static byte[] bonusTable;
    private static byte[] extraTable;
    public static int flagOffset;
    public static boolean hasSavedLevel;
    public static boolean bonusReady;
    private static int bonusCount;
    private static int mode;
    private static boolean fullscreen;
    public static byte[] drawBuffer;
    private static int drawOffset;
    private static short[][][] mapLayers;
    private static short[][][] mapCells;
    private static SpriteSheet[] spriteSheets;
    private static short[][] activeItems;
    private static short[][] frameTables;
    private static Animation[] actors;
    private static Animation[] sprites2;
    private static boolean busy2;
    private static boolean keyLeftHeld;
    private static boolean fadeIn;
    private static boolean keyRepeat;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] widths;
    private static int[] heights;
    public static int elapsedMs;
    public static int transitionTimer2;
    public static final int transitionStep;
    private static Animation focusSprite;
    private static String currentName;
    private static int[] achievementFlags;
    static HintPanel hintPanel;
    static SpriteSheet[] actors2;
    static int dialogTick;
    static boolean busy;
    private static boolean firstRun;
    private static boolean bonusUnlocked;
    private static boolean exitRequested;
    private static int levelId;
    public static SpriteSheet[] sprites;
    private static String title;
    private static int menuPage;
    private static int animStep;
    public static boolean needsRedraw;
    private static Display display;
    static int frameDelta;

    /**
     * Up codes (1 or 8) and down codes (2 or 14) from findHeldKey step the selection, wrap at
     * either end and scroll the visible window so the selection stays in it.
     */
    private static void moveSelection() {
        int results = findHeldKey();
        // Moving up past index 0 wraps to the last item and scrolls to the last full page; with
        // itemCount 10 and visibleCount 4, selectedIndex becomes 9 and scrollOffset becomes max(0,
        // 6) = 6.
        if (results == 1 || results == 8) {
            queueSound(27);
            do {
                selectedIndex--;
                if (selectedIndex < scrollOffset)
                    scrollOffset--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    scrollOffset = 0 > (itemCount - visibleCount) ? 0 : (itemCount - visibleCount);
                }
            }
            while ((itemFlags[selectedIndex] & -2147483648) == -2147483648);
            needsRedraw = true;
        }
        // Moving down past the last item wraps to index 0 and resets scrolling to the top.
        if (results == 2 || results == 14) {
            queueSound(27);
            do {
                selectedIndex++;
                if (selectedIndex > (scrollOffset + visibleCount - 1))
                    scrollOffset++;
                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            }
            while ((itemFlags[selectedIndex] & -2147483648) == -2147483648);
            needsRedraw = true;
        }
    }

    /**
     * Called once per frame: menuPage above 0 plays the opening animation, animStep rising by
     * frameDelta up to 300, and menuPage below 0 plays the closing one back down to 0. The return
     * is true only on the frame an animation finishes.
     */
    private static boolean updateTransition(boolean flag) {
        // A queued nextState while idle starts the closing animation, so the queued action runs
        // only after the panel has closed.
        if (nextState != 0 && menuPage == 0)
            menuPage = -1;
        if (menuPage > 0) {
            animStep += frameDelta;
            needsRedraw = true;
            if (animStep > 300) {
                animStep = 300;
                menuPage = 0;
                return false | true;
            }
        } else if (menuPage < 0) {
            animStep -= frameDelta;
            needsRedraw = true;
            if (animStep <= 0) {
                animStep = 0;
                menuPage = 0;
                // When closing ends, the queued action runs: state 4 posts menuCursor as the
                // pending key, state 1 posts key 4, and states 2 and 3 set exitRequested2 and
                // reopen the panel.
                if (nextState == 4)
                    setPendingKey(menuCursor);
                else if (nextState == 1)
                    setPendingKey(4);
                else if (nextState == 2) {
                    exitRequested2 = true;
                    menuPage = 1;
                } else if (nextState == 3) {
                    exitRequested2 = false;
                    menuPage = 1;
                }
                nextState = 0;
                return false | true;
            }
        }
        return (false | false);
    }

    /**
     * Runs a menu action at once, without the closing animation. States 4 and 1 need menuCursor to
     * be at least 0; states 2 and 3 run for any target. The return is true only when a pending key
     * was posted.
     */
    private static boolean startAction(int state, int target, int[] menu) {
        boolean handled = false;
        activeMenu = menu;
        menuCursor = target;
        nextState = state;
        if (state != 0 && menuCursor >= 0 || nextState == 2 || nextState == 3) {
            if (state == 4) {
                setPendingKey(menuCursor);
                // Clearing the cursor after posting it keeps a later state-4 action from posting
                // the same key again.
                menuCursor = -1;
                handled = true;
            } else if (state == 1) {
                setPendingKey(4);
                handled = true;
            } else if (nextState == 2) {
                exitRequested2 = true;
                menuPage = 1;
            } else if (nextState == 3) {
                exitRequested2 = false;
                menuPage = 1;
            }
        }
        // nextState is always cleared here, so updateTransition never replays an action that this
        // method has already handled.
        nextState = 0;
        return handled;
    }

    /**
     * Looks up the label text, wraps it to 20 pixels less than the text width, and lays it out
     * once so that SpriteSheet.lastHeight holds the wrapped text's height. That height has to be
     * read right after layoutText, because the next layout call overwrites it.
     */
    private static void openLevel(int labelId) {
        lastLoaded = 0;
        textId = labelId;
        currentTitle = getLabel(labelId);
        title = sprites[80].wrapText(currentTitle, Layout.TEXT_WIDTH - 20);
        SpriteSheet font = sprites[80];
        String text = title;
        SpriteSheet sameFont = font;
        font.layoutText(text, null);
        lineHeight = SpriteSheet.lastHeight;
        needsRedraw = true;
        if (hintPanel != null)
            hintPanel.requestRedraw();
    }

    /**
     * Same steps as openLevel, but takes a literal title, uses the full text width and sets textId
     * to -1 to show that no label id backs it.
     */
    private static void openTitle(String newTitle) {
        lastLoaded = 0;
        textId = -1;
        currentTitle = newTitle;
        title = sprites[80].wrapText(currentTitle, Layout.TEXT_WIDTH);
        SpriteSheet font = sprites[80];
        String text = title;
        SpriteSheet sameFont = font;
        font.layoutText(text, null);
        lineHeight = SpriteSheet.lastHeight;
        needsRedraw = true;
        if (hintPanel != null)
            hintPanel.requestRedraw();
    }

    /**
     * Sets up two animation slots from actors2[1] and opens a dialog-width text panel; lastLoaded
     * is 1 here rather than 0, and decodedCount is reset to -1. The second parameter is not read.
     */
    private static void openLevelWithTitle(int labelId, int unused, boolean markDirty) {
        initAnimation(0, actors2[1], 17, 0, 0);
        initAnimation(1, actors2[1], 11, 0, 0);
        lastLoaded = 1;
        dirty = markDirty;
        textId = labelId;
        currentTitle = getLabel(labelId);
        decodedCount = -1;
        title = sprites[80].wrapText(currentTitle, Layout.DIALOG_WIDTH);
        SpriteSheet font = sprites[80];
        String text = title;
        SpriteSheet sameFont = font;
        font.layoutText(text, null);
        lineHeight = SpriteSheet.lastHeight;
        needsRedraw = true;
    }

    /**
     * Builds a fresh zero-filled record, so every progress field is zero: the saved level and
     * colours (bytes 6 to 9), the offset (13), the mode (15) and the four 28-byte tables at 44,
     * 72, 100 and 128. Only the version byte and the setting flags are taken from current state.
     */
    private static void saveDefaults() {
        byte[] record = new byte[160];
        record[0] = 1;
        record[1] = (byte) levelId;
        record[2] = keyLeftHeld ? (byte) 1 : 0;
        record[12] = fadeIn ? (byte) 1 : 0;
        record[3] = (byte) Animation.setting;
        record[4] = keyRepeat ? (byte) 1 : 0;
        // firstRun is stored inverted: 0 means first run, 1 means it has already run.
        record[157] = firstRun ? (byte) 0 : 1;
        record[159] = bonusUnlocked ? (byte) 1 : 0;
        record[158] = exitRequested ? (byte) 1 : 0;
        record[11] = hasSavedLevel ? (byte) 1 : 0;
        record[14] = (byte) (bonusReady ? 1 : 0);
        record[156] = (byte) (fullscreen ? 1 : 0);
        writeRecord("SampleApp_v003", record);
    }

    /**
     * If the record is valid, only the header and flag bytes are rewritten from current state and
     * the progress bytes are kept; otherwise it falls back to a fresh default record.
     */
    private static void loadSettings() {
        String recordName = "SampleApp_v003";
        byte[] record = readRecord("SampleApp_v003");
        // A record counts as valid only if it exists, holds at least 160 bytes and starts with
        // version byte 1; every reader uses this same check.
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
        } else {
            record[0] = 1;
            record[1] = (byte) levelId;
            record[2] = (byte) (keyLeftHeld ? 1 : 0);
            record[12] = (byte) (fadeIn ? 1 : 0);
            record[3] = (byte) Animation.setting;
            record[4] = (byte) (keyRepeat ? 1 : 0);
            record[157] = (byte) (firstRun ? 0 : 1);
            record[159] = (byte) (bonusUnlocked ? 1 : 0);
            record[158] = (byte) (exitRequested ? 1 : 0);
            record[11] = (byte) (hasSavedLevel ? 1 : 0);
            record[14] = (byte) (bonusReady ? 1 : 0);
            record[156] = (byte) (fullscreen ? 1 : 0);
            writeRecord("SampleApp_v003", record);
        }
    }

    /**
     * Loads flags, colours, mode and the four per-level tables from a valid record; a missing or
     * invalid record is replaced by defaults, and the in-memory values stay as they were.
     */
    private static void readSettings() {
        String recordName = "SampleApp_v003";
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
        } else {
            levelId = record[1];
            keyLeftHeld = record[2] == 1;
            fadeIn = record[12] == 1;
            keyRepeat = record[4] == 1;
            // bonusReady accepts any positive byte, while the other flags need exactly 1.
            bonusReady = record[14] > 0;
            fullscreen = record[156] == 1;
            firstRun = record[157] == 0;
            bonusUnlocked = record[159] == 1;
            exitRequested = record[158] == 1;
            levelId = stateValues[0];
            colorTable[0] = record[7];
            colorTable[1] = record[8];
            colorTable[2] = record[9];
            mode = record[15];
            // Each table has 14 slots two bytes apart, shifted by flagOffset; with flagOffset 1,
            // slot 3 is index 7, which is byte 135 of the record for flagBytes.
            for (int i = 0; i < 14; ++i) {
                flagBytes[(i << 1) + flagOffset] = record[128 + (i << 1) + flagOffset];
            }
            for (int i = 0; i < 14; ++i) {
                headerBuffer[(i << 1) + flagOffset] = record[44 + (i << 1) + flagOffset];
            }
            for (int i = 0; i < 14; ++i) {
                bonusTable[(i << 1) + flagOffset] = record[72 + (i << 1) + flagOffset];
            }
            for (int i = 0; i < 14; ++i) {
                extraTable[(i << 1) + flagOffset] = record[100 + (i << 1) + flagOffset];
            }
        }
    }

    /**
     * Reads only the saved level (byte 6) and sets flagOffset from byte 13; without a valid record
     * it writes defaults, sets flagOffset to 0 and returns 0.
     */
    private static int readSavedLevel() {
        String recordName = "SampleApp_v003";
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
            flagOffset = 0;
            return 0;
        }
        flagOffset = record[13];
        return record[6];
    }

    /**
     * Writes the current level's progress into the stored record, keeping the other levels' slots
     * as they are.
     */
    private static void saveProgress() {
        String recordName = "SampleApp_v003";
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
            // The record is read again after writing defaults so that the fields below are set on
            // the newly created 160-byte array.
            record = readRecord("SampleApp_v003");
        }
        record[6] = (byte) level;
        // The saved level is capped at 8.
        if (record[6] > 8) {
            record[6] = 8;
        }
        if (!hasSavedLevel) {
            record[7] = 0;
        } else {
            record[7] = (byte) colorTable[0];
        }
        record[8] = (byte) colorTable[1];
        record[9] = (byte) colorTable[2];
        if (record[7] > 8) {
            record[7] = 8;
        }
        record[15] = (byte) mode;
        // flagBytes is always overwritten for this level, but the other three tables are written
        // only while their stored byte is still 0, so the first nonzero value recorded for a level
        // is kept.
        record[128 + (level << 1) + flagOffset] = flagBytes[(level << 1) + flagOffset];
        if (record[44 + (level << 1) + flagOffset] == 0) {
            record[44 + (level << 1) + flagOffset] = headerBuffer[(level << 1) + flagOffset];
        }
        if (record[72 + (level << 1) + flagOffset] == 0) {
            record[72 + (level << 1) + flagOffset] = bonusTable[(level << 1) + flagOffset];
        }
        if (record[100 + (level << 1) + flagOffset] == 0) {
            record[100 + (level << 1) + flagOffset] = extraTable[(level << 1) + flagOffset];
        }
        record[13] = (byte) flagOffset;
        record[10] = 0;
        record[11] = (byte) (hasSavedLevel ? 1 : 0);
        record[14] = (byte) (bonusReady ? 1 : 0);
        writeRecord("SampleApp_v003", record);
    }

    /**
     * Like saveProgress, but byte 6 takes the given level, while the table slots are still chosen
     * by the current level. Bytes 10 and 11 are left as they were.
     */
    public static void saveLevel(int savedLevel) {
        String recordName = "SampleApp_v003";
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
            record = readRecord("SampleApp_v003");
        }
        record[6] = (byte) savedLevel;
        if (record[6] > 8) {
            record[6] = 8;
        }
        if (!hasSavedLevel) {
            record[7] = 0;
        } else {
            record[7] = (byte) colorTable[0];
        }
        record[8] = (byte) colorTable[1];
        record[9] = (byte) colorTable[2];
        if (record[7] > 8) {
            record[7] = 8;
        }
        record[13] = (byte) flagOffset;
        record[128 + (level << 1) + flagOffset] = flagBytes[(level << 1) + flagOffset];
        if (record[44 + (level << 1) + flagOffset] == 0) {
            record[44 + (level << 1) + flagOffset] = headerBuffer[(level << 1) + flagOffset];
        }
        if (record[72 + (level << 1) + flagOffset] == 0) {
            record[72 + (level << 1) + flagOffset] = bonusTable[(level << 1) + flagOffset];
        }
        if (record[100 + (level << 1) + flagOffset] == 0) {
            record[100 + (level << 1) + flagOffset] = extraTable[(level << 1) + flagOffset];
        }
        record[15] = (byte) mode;
        record[14] = (byte) (bonusReady ? 1 : 0);
        writeRecord("SampleApp_v003", record);
    }

    /**
     * Clears the in-memory progress and then writes a fresh default record, which also zeroes
     * every stored progress byte.
     */
    private static void resetSettings() {
        hasSavedLevel = false;
        colorTable[0] = 0;
        colorTable[1] = 0;
        bonusCount = 0;
        bonusReady = false;
        for (int i = 0; i < 28; ++i) {
            flagBytes[i] = 0;
            headerBuffer[i] = 0;
            bonusTable[i] = 0;
            extraTable[i] = 0;
        }
        saveDefaults();
    }

    /**
     * Object data starts at byte 15; the bytes before it are zeroed here and not written by
     * serializeObject.
     */
    static void clearDrawBuffer() {
        for (int i = 0; i < drawBuffer.length; ++i) {
            drawBuffer[i] = 0;
        }
        drawOffset = 15;
    }

    // Appends the object's state to drawBuffer; which fields are written depends on its type's save flags.
    public static void serializeObject(GameObject obj) {
        // Objects carrying either flag bit, and the main object, write nothing, so they take no
        // space in the buffer.
        if (obj.isFlagSet(2097152) || obj.isFlagSet(268435456) || obj == GameObject.mainObject)
            return;
        if (obj.kind < 0 || obj.kind == 3)
            return;
        // Fields are written in a fixed order (position, facing, velocities, counters, sequence,
        // state, pinned, clean); anything that reads them back has to use the same order and
        // sizes.
        int flags = GameObject.saveFlags[obj.kind];
        if ((flags & 2) != 0) {
            writeShort(drawBuffer, drawOffset, (short) obj.posX);
            drawOffset += 2;
            writeShort(drawBuffer, drawOffset, (short) obj.posY);
            drawOffset += 2;
        }
        if ((flags & 16) != 0) {
            writeInt(drawBuffer, drawOffset, obj.facing);
            drawOffset += 4;
            writeInt(drawBuffer, drawOffset, obj.animFrame);
            drawOffset += 4;
        }
        if ((flags & 4) != 0) {
            // The shift by 8 drops the low 8 bits of each velocity and cooldown, and the cast
            // keeps the next 16.
            writeShort(drawBuffer, drawOffset, (short) (obj.velocityX >> 8));
            drawOffset += 2;
            writeShort(drawBuffer, drawOffset, (short) (obj.velY >> 8));
            drawOffset += 2;
            writeShort(drawBuffer, drawOffset, (short) (obj.velX >> 8));
            drawOffset += 2;
            writeShort(drawBuffer, drawOffset, (short) (obj.cooldown2 >> 8));
            drawOffset += 2;
        }
        // The counters block is skipped when the array is null, and objectSize counts this block
        // by the type's value 19 rather than by the array length.
        if ((flags & 8) != 0 && obj.counters != null) {
            for (int i = 0; i < obj.counters.length; ++i) {
                writeInt(drawBuffer, drawOffset, obj.counters[i]);
                drawOffset += 4;
            }
        }
        if ((flags & 64) != 0) {
            writeShort(drawBuffer, drawOffset, (short) obj.getSequenceLength());
            drawOffset += 2;
            Animation motion = obj.movement;
            writeShort(drawBuffer, drawOffset, (short) motion.frame);
            drawOffset += 2;
            writeInt(drawBuffer, drawOffset, obj.seed2);
            drawOffset += 4;
        }
        if ((flags & 32) != 0) {
            // Only the upper 16 bits of flags2 are kept; timer and idleTime are cut to 16 bits and
            // sign-extended before being written as four bytes each.
            writeShort(drawBuffer, drawOffset, (short) (obj.flags2 >> 16));
            drawOffset += 2;
            writeShort(drawBuffer, drawOffset, (short) obj.mode);
            drawOffset += 2;
            writeInt(drawBuffer, drawOffset, (short) obj.timer);
            drawOffset += 4;
            writeInt(drawBuffer, drawOffset, (short) obj.idleTime);
            drawOffset += 4;
        }
        if ((flags & 128) != 0) {
            drawBuffer[drawOffset++] = obj.isPinned() ? (byte) 1 : 0;
        }
        if ((flags & 256) != 0) {
            drawBuffer[drawOffset++] = obj.isClean() ? (byte) 1 : 0;
        }
    }

    // Number of bytes serializeObject writes for an object of the given type.
    private static int objectSize(int kind) {
        // Each flag adds the byte count its block takes in serializeObject: for example, flags 2
        // and 16 give 4 + 8 = 12 bytes, and flag 8 with type value 19 equal to 3 adds 3 × 4 = 12.
        int flags = GameObject.saveFlags[kind];
        int size = 0;
        if ((flags & 2) != 0) {
            size += 4;
        }
        if ((flags & 16) != 0) {
            size += 8;
        }
        if ((flags & 32) != 0) {
            size += 12;
        }
        if ((flags & 4) != 0) {
            size += 8;
        }
        if ((flags & 8) != 0 && GameObject.typeValue(kind, 19) > 0) {
            size += GameObject.typeValue(kind, 19) << 2;
        }
        if ((flags & 64) != 0) {
            size += 8;
        }
        if ((flags & 128) != 0) {
            ++size;
        }
        if ((flags & 256) != 0) {
            ++size;
        }
        return size;
    }

    /**
     * Makes new caches of 40 map slots each and 6 sprite-sheet slots, all empty, and drops the
     * item, frame and actor arrays, so they have to be loaded again before use.
     */
    private static void resetCaches() {
        mapLayers = new short[40][][];
        mapCells = new short[40][][];
        for (int i = 0; i < 40; ++i) {
            mapLayers[i] = null;
            mapCells[i] = null;
        }
        spriteSheets = new SpriteSheet[6];
        for (int i = 0; i < 6; ++i) {
            spriteSheets[i] = null;
        }
        activeItems = null;
        frameTables = null;
        actors = null;
        sprites2 = null;
        busy2 = false;
    }
}
