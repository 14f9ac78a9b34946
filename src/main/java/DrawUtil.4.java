/*
 * Runs a resource-loading sequence one step per call and tracks which sprite and sound slots must
 * be loaded or released. Each call to updateStage runs the step code at activeMenu[menuIndex],
 * then moves to the next code until menuCount is reached and gameOver is set. Sprite requests are
 * one flag byte per slot in decodeBuffer plus a palette mask in shortTable: setSlotState writes
 * them, and updateSlot carries them out through createSpriteFull. Sound requests use dataBuffer
 * flags in the same way through processSound. The queue helpers at the end keep an ordered id list
 * in itemFlags with a selection and a scroll position.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every method works on one shared set of tables and instance is the
 * single canvas passed to Renderer.init.
 */
public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    public static int level;
    public static boolean isPlaying;
    public static int stage;
    public static int gameState;
    private static int currentTime;
    private static byte[] tileData;
    private static byte[] bytesB;
    public static int rebuildTimer;
    private static int[] idList;
    private static int[] stepTable;
    private static String[] labels;
    /**
     * Five entries per level, read at level*5+1 to level*5+4 in step 50, where they give the
     * palette index for the matching compressedData sprite.
     */
    private static byte[] layerShifts;
    /**
     * Five sprite ids per level, read at level*5+1 to level*5+4 in step 50; -1 means that sprite
     * slot is left empty.
     */
    private static byte[] compressedData;
    /**
     * The list of step codes that updateStage runs in order; menuIndex is the position in it and
     * menuCount is the length after which gameOver is set.
     */
    private static int[] activeMenu;
    private static int menuCursor;
    private static int menuIndex;
    private static int menuCount;
    public static boolean gameOver;
    /**
     * True while step 140 or 141 still has requests left; while it is set updateStage keeps
     * menuIndex on the same step.
     */
    private static boolean loading;
    /**
     * Start position for the next slot or sound search; grows by one on each call while loading
     * and returns to 0 when a step finishes.
     */
    private static int requestIndex;
    /**
     * Request count taken at the start of a batch; it only goes into the progress string.
     */
    private static int pulseTimer;
    private static boolean isSelecting;
    /**
     * Sprite request flags per slot: bit 1 asks for a load and bit 2 for a release, bit 4 marks a
     * pending change, bits 8, 16 and 32 are options passed to createSprite, and bit 64 protects
     * the slot in releaseUnused.
     */
    private static byte[] decodeBuffer;
    /**
     * Palette mask per sprite slot; on a release, 65535 means free the whole sprite instead of
     * single palettes.
     */
    private static short[] shortTable;
    /**
     * One marker per sprite slot (0x4e entries) for slots the current level needs, filled by step
     * 53 and read by markNeededSlots.
     */
    private static int[] indexTable;
    /**
     * Sound request flags for 0x2b sounds: bits 1 or 4 ask for a load and bits 2 or 8 for an
     * unload.
     */
    private static byte[] dataBuffer;
    private static int[] cursorLayout;
    private static int[] scoreTable;
    private static int[] itemFlags;
    /**
     * -1 means nothing selected; initQueue sets it that way.
     */
    public static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static String currentTitle;
    public static int[] colorTable;
    private static byte[] bonusTable;
    private static byte[] extraTable;
    public static byte[] drawBuffer;
    private static short[][][] mapLayers;
    private static Animation[] spriteSheets;
    private static short[][] frameTables;
    private static Movement[] layers2;
    private static boolean busy2;
    private static boolean keyLeftHeld;
    private static boolean fadeIn;
    static int countdown2;
    public static boolean countdownHidden;
    private static int[] xOffsets;
    private static int[] widths;
    private static int[] heights;
    private static boolean flagAh;
    private static boolean firstObjectiveMet;
    public static boolean sceneReset;
    public static boolean menuReset;
    static Animation[] actors2;
    static boolean flagL;
    static boolean flagM;
    static boolean flagN;
    static boolean blockedA;
    static boolean blockedB;
    static boolean flagQ;
    static boolean busy;
    private static int[] cheatSequenceB;
    private static int[] ids;
    private static int hintOffset;
    public static int frameCounter;
    public static boolean frameReady;
    private static Geometry[] layers;
    public static int cooldown;
    public static int flashMask;
    private static Movement buffer;
    private static int levelId;
    private static Image[] images;
    public static Animation[] sprites;
    private static int animStep;
    private static String currentPath;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    private static MIDlet midlet;
    static DrawUtil instance;
    private static int[] bootTableA;
    private static int[] bootTableB;
    /**
     * Makes step 56 run only once, because nothing shown here clears it.
     */
    private static boolean initialized;
    static int flags;
    /**
     * Allocated in step 56 with 17 entries, of which only 0x0c and 0x0d get arrays there.
     */
    static int[][] config;
    static int jobCount;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int clipActive;

    // Runs the current step of the loading sequence and advances to the next one.
    private static void updateStage() {
        // The try covers the whole switch, so any exception stops that step but is swallowed, and
        // the step still counts as finished by the advance logic after the catch.
        try {
            int step;
            // Codes not listed fall to default, which builds a message and drops it, so an unknown
            // step is skipped.
            switch (step = activeMenu[menuIndex]) {
                case 0:
                    releaseResources2();
                    break;
                case 1:
                    openArchive("/25");
                    break;
                case 6:
                    openArchive("/6");
                    break;
                case 7:
                    openArchive("/7");
                    break;
                case 20:
                    releaseUnused();
                    loadQueuedSlots();
                    break;
                case 21:
                    Movement.stopChannel(0);
                    Movement.stopChannel(0x01);
                    Movement.stopChannel(0);
                    Movement.stopChannel(0x03);
                    Movement.stopChannel(0x04);
                    releaseImages();
                    tileData = null;
                    break;
                case 22:
                    Geometry.flushLists();
                    Geometry.clearPools();
                    break;
                case 25:
                    releaseResources();
                    break;
                case 30:
                    String path;
                    // Bank 0 of the language file for levelId; step 53 later loads bank level+1
                    // from the same path.
                    loadBank(path = "/" + languageCode(levelId), 0);
                    break;
                case 31:
                    // Mask 7 builds palettes 0, 1 and 2 for both sprites; sprite 80 then gets
                    // palettes 2 to 11 added.
                    sprites[79] = createSpriteSimple(0x01, 0x07, true, false);
                    sprites[80] = createSpriteSimple(0x00, 0x07, true, false);
                    for (int i = 0x02; i < 0x0c; i++) {
                        sprites[80].addPalette(0, i, -1);
                    }
                    break;
                case 32:
                    // Both sprites share the same color table array; this step uses the sprites
                    // made in step 31, so it must run after it.
                    short[] ss = (short[]) readObject(0x02);
                    sprites[79].setColorTable(ss);
                    sprites[80].setColorTable(ss);
                    break;
                case 34:
                    openArchive("/4");
                    int iSize;
                    // Block 0 of archive "/4" becomes images[2], and the archive resources are
                    // released before Renderer.init.
                    byte[] image = decodeBlock(iSize = 0);
                    images[0x02] = Image.createImage(image, 0, image.length);
                    releaseResources2();
                    Renderer.init(GloftICEA.instance, instance, screenWidth2, screenHeight2);
                    break;
                case 35:
                    midlet.getAppProperty("HAS-SOUND-QUESTION");
                    break;
                case 36:
                    menuCursor = 5;
                    break;
                case 37:
                    int iSize2;
                    // sa and the opened path are both "/1"; the two boot tables come from blocks 1
                    // and 0.
                    String sa = "/" + (iSize2 = 1);
                    openArchive("/" + iSize2);
                    bootTableA = (int[]) readObject(0x01);
                    bootTableB = (int[]) readObject(0);
                    releaseResources2();
                    Geometry.resetPositions();
                    Geometry.saveSnapshot();
                    Geometry.initDefaults();
                    Geometry.buildTables();
                    break;
                case 33:
                    break;
                case 38:
                    readSettings();
                    // Only stage 2 also sets keyLeftHeld and fadeIn and loads the saved settings.
                    if (stage == 0x02) {
                        keyLeftHeld = true;
                        fadeIn = true;
                        loadSettings();
                    }
                    break;
                case 39:
                    loadStrings("/0");
                    // Every sound not yet loaded gets request bit 1, so a later step 141 loads it.
                    Movement.allocate(0x2b);
                    for (int i = 0; i < 0x2b; i++) {
                        if (!Movement.isLoaded(i)) {
                            dataBuffer[i] = 0x01;
                        }
                    }
                    break;
                case 40:
                    resetCaches();
                    // Loads pages 0 to 12; page 4 is loaded before page 3.
                    loadPage(0, true);
                    loadPage(0x01, true);
                    loadPage(0x02, true);
                    loadPage(0x04, true);
                    loadPage(0x03, true);
                    loadPage(0x05, true);
                    loadPage(0x06, true);
                    loadPage(0x07, true);
                    loadPage(0x08, true);
                    loadPage(0x09, true);
                    loadPage(0x0a, true);
                    loadPage(0x0b, true);
                    loadPage(0x0c, true);
                    break;
                case 41:
                    // spriteSheets[0] is rebuilt only when the running step list is not stepTable.
                    if (activeMenu != stepTable) {
                        spriteSheets[0] = createSpriteSimple(0x00, 0x01, true, false | GameConfig.configFlag050);
                    }
                    spriteSheets[0x02] = createSpriteSimple(0x02, 0x01, true, false);
                    spriteSheets[0x01] = createSpriteSimple(0x01, 0x03, true, false);
                    break;
                case 48:
                    buffer = new Movement(sprites[0x10], 0x00, 0x00);
                    break;
                case 49:
                    openArchive("/9");
                    break;
                case 50:
                    // The first two sprites get mask 1 << shift, which builds exactly the palette
                    // they then select; for example, a shift of 3 gives mask 8, so palette 3 is
                    // built and made current.
                    if (compressedData[level * 0x05 + 0x01] != -1) {
                        sprites[0x53] = createSpriteSimple(compressedData[level * 0x05 + 0x01], 0x01 << layerShifts[level * 0x05 + 0x01], true, true);
                        sprites[0x53].setCurrentPalette(layerShifts[level * 0x05 + 0x01]);
                    }
                    if (compressedData[level * 0x05 + 0x02] != -1) {
                        sprites[0x54] = createSpriteSimple(compressedData[level * 0x05 + 0x02], 0x01 << layerShifts[level * 0x05 + 0x02], true, true);
                        sprites[0x54].setCurrentPalette(layerShifts[level * 0x05 + 0x02]);
                    }
                    if (compressedData[level * 0x05 + 0x03] != -1) {
                        sprites[0x56] = createSpriteSimple(compressedData[level * 0x05 + 0x03], 0x01, true, true);
                    }
                    if (compressedData[level * 0x05 + 0x04] != -1) {
                        sprites[0x57] = createSpriteSimple(compressedData[level * 0x05 + 0x04], 0x01, true, true);
                    }
                    break;
                case 51:
                    openArchive(labels[level]);
                    break;
                case 52:
                    loadMap();
                    break;
                case 53:
                    // Block 1 is the level script scanned below and kept in bytesB; block 0 goes
                    // to Script.loadScripts.
                    int iMis = level;
                    int n;
                    byte[] bytes1 = decodeBlock(n = 0x01);
                    byte[] bytes0 = decodeBlock(n - 0x01);
                    bytesB = bytes1;
                    for (int i = 0; i < 0x4e; i++) {
                        indexTable[i] = 0;
                    }
                    // Scan the level script and mark every sprite slot it refers to.
                    int pos = 0;
                    // Each record is one opcode byte, three 2-byte fields, a size byte, then size
                    // 2-byte values. k numbers the 2-byte fields, with the three fixed ones
                    // counted as 0 to 2, so k == 6 is the fourth value. For example, for opcode
                    // 0x1d with size 5, the target is read 14 bytes into an 18-byte record.
                    while (pos < bytesB.length) {
                        int opcode = bytesB[pos++] & 255;
                        pos += 0x02;
                        pos += 0x02;
                        pos += 0x02;
                        int size = bytesB[pos++] & 255;
                        // target stays -1 when the record holds no target field for its opcode, so
                        // the table lookups below are skipped.
                        int target = -1;
                        for (int k = 0x03; k < size + 0x03; ++k) {
                            if ((opcode == 0x1d && k == 0x06) || (opcode == 0x10 && k == 0x06) || (opcode == 0x17 && k == 0x06)
                                    || (opcode == 0x25 && k == 0x08) || (opcode == 0x16 && k == 0x08) || (opcode == 0x2c && k == 0x06)
                                    || (opcode == 0x26 && k == 0x08) || (opcode == 0x0a && k == 0x0a) || (opcode == 0x45 && k == 0x07)
                                    || (opcode == 0x46 && k == 0x06) || (opcode == 0x4a && k == 0x06)) {
                                target = readShort(bytesB, pos);
                            }
                            pos += 0x02;
                        }
                        // handled means the opcode already marked its own slot through a table;
                        // otherwise the default slot from ImageSet.slotByOpcode is marked. Opcode
                        // 0x16 marks 0x1c without setting handled, so it gets both.
                        boolean handled = false;
                        if (opcode == 0x1d && target >= 0) {
                            indexTable[Geometry.frameTable[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x2c && target >= 0) {
                            indexTable[Geometry.angleTableB2[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x10 && target >= 0) {
                            indexTable[Geometry.angleTableA[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x17 && target > 0) {
                            indexTable[Geometry.animTable[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x25 && target >= 0) {
                            indexTable[Geometry.actionTable2[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x16 && target == 1) {
                            indexTable[0x1c] = 1;
                        } else if (opcode == 0x26 && target >= 0) {
                            indexTable[Geometry.angleTableB[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x0a && target >= 0) {
                            indexTable[Geometry.facingTable[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x45 && target >= 0) {
                            indexTable[Geometry.angleTable4[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x46 && target >= 0) {
                            indexTable[Geometry.colorMap[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x4a && target >= 0) {
                            indexTable[Geometry.actionCodes[target]] = 1;
                            handled = true;
                        }
                        if (opcode < ImageSet.slotByOpcode.length && ImageSet.slotByOpcode[opcode] != -1 && !handled) {
                            indexTable[ImageSet.slotByOpcode[opcode]] = 1;
                        }
                    }
                    // These slots are kept for every level. 0x31 is needed if 7, 0x12 or 0x20 is,
                    // and 0x41 is needed if 0, 0x11 or 8 is.
                    indexTable[0x09] = 1;
                    indexTable[0x13] = 1;
                    indexTable[0x0e] = 1;
                    indexTable[0x31] |= indexTable[0x07];
                    indexTable[0x31] |= indexTable[0x12];
                    indexTable[0x31] |= indexTable[0x20];
                    indexTable[0x41] |= indexTable[0x00];
                    indexTable[0x41] |= indexTable[0x11];
                    indexTable[0x41] |= indexTable[0x08];
                    indexTable[0x0f] = 1;
                    if (iMis == 7) {
                        indexTable[0x35] = 1;
                    }
                    indexTable[0x21] = 1;
                    indexTable[0x33] = 1;
                    indexTable[0x3e] = 1;
                    // Every loaded sprite the level does not need, except slot 0x42, is queued for
                    // a full release (mask 65535, mode 1), and loadQueuedSlots carries that out
                    // right away.
                    for (int i = 0; i < 0x4e; i++) {
                        if (indexTable[i] == 0 && sprites[i] != null && i != 0x42) {
                            setSlotState(i, 65535, 1, 0);
                        }
                    }
                    loadQueuedSlots();
                    // Markers for sprites that are already loaded are cleared, so indexTable keeps
                    // only slots still to load, which step 54 then requests.
                    for (int i = 0; i < 0x4e; i++) {
                        if (indexTable[i] == 1 && sprites[i] != null) {
                            indexTable[i] = 0;
                        }
                    }
                    Script.loadScripts(bytes0);
                    String path2;
                    loadBank(path2 = "/" + languageCode(levelId), iMis + 1);
                    countdown2 = -1;
                    hintOffset = 0;
                    // hintOffset ends as the number of slots still to load.
                    for (int i = 0; i < 0x4e; i++) {
                        if (indexTable[i] != 0) {
                            ++hintOffset;
                        }
                    }
                    break;
                case 54:
                    markNeededSlots();
                    break;
                case 55:
                    initSprites();
                    // Uses the script bytes kept by step 53; step 91 drops them.
                    parseScript(bytesB);
                    Geometry.initCursor();
                    break;
                case 56:
                    if (!initialized) {
                        flags = 0;
                        clipActive = 0;
                        clipLeft = 0;
                        clipTop = 0;
                        // The clip starts as the full 800x480 screen.
                        clipRight = screenWidth2;
                        clipBottom = screenHeight2;
                        config = new int[17][];
                        config[0x0c] = new int[0x02];
                        applyDefaults(0x0c);
                        config[0x0d] = new int[0x05];
                        applyDefaults(0x0d);
                        jobCount = 0;
                        initialized = true;
                        Animation.setSharedBuffer((int[]) null);
                    }
                    break;
                case 57:
                    // Resets per-level flags and counters before a level starts.
                    Geometry.resetState2();
                    drawBuffer = null;
                    menuReset = false;
                    sceneReset = false;
                    firstObjectiveMet = false;
                    flagAh = false;
                    flashMask = 0;
                    Geometry.debugMode = false;
                    frameCounter = 0;
                    cooldown = 0;
                    frameReady = false;
                    break;
                case 80:
                    openArchive("/24");
                    // Actor 0 is created only when missing; step 82 does the same for actor 1 and
                    // opens the archive only in that case.
                    if (actors2[0] == null) {
                        actors2[0] = createSpriteSimple(0x00, 0x01, true, true);
                    }
                    releaseResources2();
                    break;
                case 81:
                    actors2[0] = null;
                    actors2[0] = null;
                    break;
                case 82:
                    if (actors2[0x01] == null) {
                        openArchive("/24");
                        actors2[0x01] = createSpriteSimple(0x01, 0x01, true, true);
                        releaseResources2();
                    }
                    break;
                case 91:
                    Geometry.resetState2();
                    bytesB = null;
                    break;
                case 100:
                    // While less than 3000 has passed since animStep, isSelecting stays true and
                    // menuIndex is not advanced, so this step repeats. For example, currentTime
                    // 5000 and animStep 3000 give 2000, so it repeats.
                    isSelecting = currentTime - animStep < 3000;
                    break;
                case 140: {
                    // Processes one pending sprite request per call.
                    if (!loading) {
                        loading = true;
                        int submitted = 0;
                        requestIndex = submitted;
                        pulseTimer = countActiveSlots();
                        String s10;
                        (s10 = "[" + requestIndex + "/" + pulseTimer + "] - EXECUTE SPRITE REQUESTS").length();
                    }
                    int slot;
                    // At most one slot is handled per call; loading stays true while another
                    // active slot follows, which keeps menuIndex on this step.
                    boolean done = (slot = findNextActiveSlot(requestIndex)) == -1;
                    if (!done) {
                        updateSlot(slot);
                        slot = findNextActiveSlot(slot + 1);
                    }
                    loading = slot >= 0;
                    break;
                }
                case 141: {
                    // Processes one pending sound request per call.
                    if (!loading) {
                        loading = true;
                        int tagCount = 0;
                        requestIndex = tagCount;
                        pulseTimer = countSounds();
                        String s9;
                        (s9 = "[" + requestIndex + "/" + pulseTimer + "] - EXECUTE SOUND REQUESTS").length();
                    }
                    int soundIndex;
                    // Handles at most one sound per call; loading stays true while a later entry
                    // is nonzero.
                    boolean done = (soundIndex = findNextSound(requestIndex)) == -1;
                    if (!done) {
                        processSound(soundIndex);
                        soundIndex = findNextSound(soundIndex + 1);
                    }
                    loading = soundIndex >= 0;
                    break;
                }
                default:
                    new StringBuffer().append("Loading_LoadStep: Unknown loading step ").append(step).append("!");
            }
        } catch (Exception ex) {
        }
        // While a batch is loading only requestIndex grows. Otherwise menuIndex moves on unless
        // step 100 is holding, and the sequence ends once past the last code; for example, with
        // menuCount 3, finishing index 2 gives 3 and sets gameOver.
        if (!gameOver) {
            if (loading) {
                ++requestIndex;
                return;
            }
            if (!isSelecting) {
                ++menuIndex;
            }
            requestIndex = 0;
            if (menuIndex >= menuCount) {
                gameOver = true;
            }
        }
    }

    private static Animation createSprite(int spriteId, int mask, boolean z1, boolean z2, boolean z3) {
        // Places the sprite at 0, 0.
        return createSpriteFull(spriteId, mask, 0, 0, z1, z2, z3);
    }

    private static Animation createSpriteSimple(int spriteId, int mask, boolean z1, boolean z2) {
        // Always passes true for palette building and false for caching, whatever z1 is.
        return createSpriteFull(spriteId, mask, 0, 0, true, z2, false);
    }

    // Loads a sprite and builds the palettes whose bits are set in mask.
    private static Animation createSpriteFull(int spriteId, int mask, int x, int y, boolean z1, boolean z2, boolean z3) {
        Animation anim = new Animation();
        int spriteIndex = spriteId;
        // The sprite data is block spriteId from decodeBlock.
        anim.load(decodeBlock(spriteIndex), 0);
        if (z3) {
            anim.setCacheEnabled(true);
        }
        // The loop stops when no set bits remain; for example, mask 5 builds palettes 0 and 2 and
        // ends at bit 3. Nothing is built unless z1 is true.
        for (int bit = 0; (mask >> bit) != 0; ++bit) {
            if (((mask >> bit) & 1) != 0 && z1) {
                anim.buildPalette(bit, 0, -1, -1);
            }
        }
        // finishLoading is called only when both z1 and z2 are true.
        if (z1 && z2) {
            Animation anim2 = anim;
            anim.finishLoading(true);
        }
        return anim;
    }

    private static void loadQueuedSlots() {
        // The search starts again at the same slot, so it depends on updateSlot clearing that
        // slot's bits 1 and 2.
        for (int slot = findNextActiveSlot(0); slot != -1; slot = findNextActiveSlot(slot)) {
            updateSlot(slot);
        }
    }

    // Bit 1 requests a load, bit 2 a release, bit 4 marks a pending change.
    private static boolean updateSlot(int slot) {
        boolean changed = false;
        if ((decodeBuffer[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean flag8 = (decodeBuffer[slot] & 8) != 0;
                boolean flag16 = (decodeBuffer[slot] & 16) != 0;
                boolean flag32 = (decodeBuffer[slot] & 32) != 0;
                // Slot 0x13 builds its masked palettes, then the range 1 to 0x11, and is always
                // finished, whatever its option flags.
                if (slot == 0x13) {
                    sprites[slot] = createSprite(slot, shortTable[slot], flag8, false, false);
                    sprites[slot].buildPaletteRange(0x01, 0x11, -1);
                    sprites[slot].finishLoading(true);
                } else {
                    sprites[slot] = createSprite(slot, shortTable[slot], flag8, flag16, flag32);
                }
                // Clears bits 1, 2 and 4 but keeps the option bits, so slotMask can still see bit
                // 32.
                decodeBuffer[slot] &= -8;
            }
        } else if ((decodeBuffer[slot] & 2) != 0) {
            // A mask of 65535 frees the whole sprite and clears every flag. Otherwise only
            // palettes both requested and held are freed; for example, held 0b0110 and requested
            // 0b0011 frees only palette 1.
            if ((shortTable[slot] & 65535) == 65535) {
                sprites[slot].release();
                sprites[slot] = null;
                decodeBuffer[slot] = 0;
            } else {
                int mask = slotMask(slot);
                for (int bit = 0; bit < 16; ++bit) {
                    if ((mask & shortTable[slot] & 1 << bit) != 0) {
                        sprites[slot].freePalette(bit, -1);
                    }
                }
                decodeBuffer[slot] &= -3;
            }
            // Returns true after a release or for a pending-only slot, and false after a load.
            shortTable[slot] = 0;
            changed = true;
        } else if ((decodeBuffer[slot] & 4) != 0) {
            changed = true;
        }
        return changed;
    }

    private static void releaseUnused() {
        for (int i = 0; i < 0x4e; i++) {
            // Mask 68 tests bits 4 and 64; a slot with neither, except 0x42, is queued for full
            // release. Only slots 0 to 0x4d are covered.
            if ((decodeBuffer[i] & 68) == 0 && i != 0x42) {
                setSlotState(i, 65535, 1, 0);
            }
        }
    }

    private static void setSlotState(int slot, int mask, int mode, int flags) {
        if (mode == 0) {
            // A load is skipped when the sprite exists and already holds every requested palette
            // and option flag; for example, held mask 0b11 and requested 0b01 give ~3 & 1 = 0, so
            // nothing changes.
            boolean maskDiff = ((~slotMask(slot)) & mask) != 0;
            boolean flagDiff = ((~(decodeBuffer[slot] & -8)) & flags) != 0;
            if (sprites[slot] != null && !maskDiff && !flagDiff) {
                return;
            }
        } else if (mode == 1) {
            // A release first cancels any pending load, and returns early when no sprite is
            // loaded.
            if ((decodeBuffer[slot] & 1) != 0) {
                decodeBuffer[slot] = 0;
            }
            if (sprites[slot] == null) {
                return;
            }
        }
        // Overwrites any earlier flags and mask for the slot.
        decodeBuffer[slot] = (byte) ((1 << mode) | flags);
        shortTable[slot] = (short) mask;
    }

    private static int findNextActiveSlot(int start) {
        // A slot is active when bit 1 or 2 is set; the scan covers all 0x58 sprite slots.
        for (int slot = start; slot < 0x58; slot++) {
            if ((decodeBuffer[slot] & 3) != 0) {
                return slot;
            }
        }
        return -1;
    }

    private static int countActiveSlots() {
        int count = 0;
        for (int slot = 0; slot < 0x58; slot++) {
            // Counts only load requests, not releases.
            if ((decodeBuffer[slot] & 1) != 0) {
                ++count;
            }
        }
        return count;
    }

    // Bit mask of the palettes the slot's sprite currently holds.
    private static int slotMask(int slot) {
        if (sprites[slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int bit = 0; bit < 16; ++bit) {
            // With option bit 32 set, cached palettes count as held as well as built ones.
            if (sprites[slot].isPaletteBuilt(bit) || ((decodeBuffer[slot] & 32) != 0 && sprites[slot].isPaletteCached(bit))) {
                mask |= 1 << bit;
            }
        }
        return mask;
    }

    private static void markNeededSlots() {
        // Each marked slot gets a load request with its own palette mask and options, where 24 is
        // bits 8 and 16. Some slots change per level; for example, slot 13 in level 5 asks for
        // palette 2 (mask 4) with both options.
        for (int slot = 0; slot < 0x4e; ++slot) {
            if (indexTable[slot] != 0) {
                switch (slot) {
                    case 0: {
                        int bl = slot;
                        if (level == 3) {
                            setSlotState(bl, 1, 0, 0);
                            break;
                        }
                        setSlotState(bl, 1, 0, 24);
                        break;
                    }
                    case 3: {
                        int bl = slot;
                        if (level != 4 && level != 11) {
                            setSlotState(bl, 1, 0, 24);
                            break;
                        }
                        setSlotState(bl, 2, 0, 8);
                        break;
                    }
                    case 4:
                    case 46: {
                        int bl = slot;
                        if (level == 6) {
                            setSlotState(bl, 2, 0, 24);
                            break;
                        }
                        setSlotState(bl, 1, 0, 24);
                        break;
                    }
                    case 7: {
                        int bl = slot;
                        if (level == 2) {
                            setSlotState(bl, 1, 0, 0);
                            break;
                        }
                        setSlotState(bl, 1, 0, 24);
                        break;
                    }
                    case 10:
                    case 31: {
                        int bl = slot;
                        setSlotState(bl, 1, 0, 8);
                        break;
                    }
                    case 13: {
                        int bl = slot;
                        if (level == 5) {
                            setSlotState(bl, 4, 0, 24);
                            break;
                        }
                        setSlotState(bl, 1, 0, 8);
                        break;
                    }
                    case 58:
                    case 60:
                    case 33: {
                        int bl = slot;
                        setSlotState(bl, 1, 0, 0);
                        break;
                    }
                    default: {
                        int bl = slot;
                        setSlotState(bl, 1, 0, 24);
                    }
                }
            }
        }
    }

    public static boolean isReady() {
        // True only for level 1.
        if (level == 1) {
            return true;
        }
        return false;
    }

    private static boolean processSound(int soundIndex) {
        boolean result = false;
        // Returns true when there is nothing to do or the sound is already in the wanted state,
        // and false after a load attempt.
        if (dataBuffer[soundIndex] == 0) {
            return true;
        }
        if ((dataBuffer[soundIndex] & 5) != 0) {
            if (Movement.isLoaded(soundIndex)) {
                return true;
            } else {
                try {
                    String path;
                    // Loads the sound from "/2"; if it throws, bit 1 stays set.
                    Movement.load(path = "/2", soundIndex, false, 0x01);
                    dataBuffer[soundIndex] &= -2;
                } catch (Exception ex) {
                }
                result = false;
            }
        } else if ((dataBuffer[soundIndex] & 10) != 0) {
            if (!Movement.isLoaded(soundIndex)) {
                return true;
            }
            try {
                Movement.unload(soundIndex);
            } catch (Exception ex) {
            }
            result = true;
        }
        return result;
    }

    private static int findNextSound(int start) {
        for (int i = start; i < 0x2b; i++) {
            // Any nonzero flag counts, so entries that still have other bits set are visited
            // again.
            if (dataBuffer[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countSounds() {
        int count = 0;
        for (int i = 0; i < 0x2b; ++i) {
            // Counts only entries with load bit 1.
            if ((dataBuffer[i] & 1) != 0) {
                ++count;
            }
        }
        return count;
    }

    private static void initQueue(int queueId, int[] values, int start) {
        // Copies the ids into itemFlags, which must hold at least values.length entries; start
        // becomes the visible row count and the scroll and selection are reset.
        scoreTable = values;
        itemCount = values.length;
        for (int k = 0; k < itemCount; k++) {
            itemFlags[k] = values[k];
        }
        int visible = start;
        scrollOffset = 0;
        visibleCount = visible;
        selectedIndex = -1;
    }

    // Flags the entry as disabled, or removes it and shifts the rest down.
    private static void removeFromQueue(int id, boolean remove) {
        boolean shifted = false;
        // A match gets the sign bit, so later lookups by that id no longer find it. With remove,
        // each entry from the match onward takes the next one's value, so itemFlags needs one
        // spare entry past itemCount; for example, [5,7,9] with 7 removed becomes [5,9].
        for (int k = 0; k < itemCount; ++k) {
            if (itemFlags[k] == id) {
                itemFlags[k] |= Integer.MIN_VALUE;
                if (remove) {
                    shifted = true;
                }
            }
            if (shifted) {
                itemFlags[k] = itemFlags[k + 1];
            }
        }
        // A selection past the new end goes back to 0, and a selection below the visible rows
        // scrolls so it is the last row; for example, visibleCount 4 and selectedIndex 5 give
        // scrollOffset 2.
        if (shifted) {
            --itemCount;
            if (selectedIndex > itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleCount - 1) {
                scrollOffset = selectedIndex - (visibleCount - 1);
            }
        }
    }

    private static void replaceInQueue(int oldId, int newId) {
        // Replaces only the first match; entries flagged by removeFromQueue no longer match.
        for (int k = 0; k < itemCount; ++k) {
            if (itemFlags[k] == oldId) {
                itemFlags[k] = newId;
                return;
            }
        }
    }
}
