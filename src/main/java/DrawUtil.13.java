/*
 * Runs a set of static screen handlers on a MIDP Canvas. Each handler takes a state code: 0 builds
 * the screen, 1 reads input and advances one tick, 2 draws to screenGraphics, 3 stores or clears
 * data, and 4 and 5 toggle extras. The handlers share static fields. selectedIndex, itemFlags,
 * scrollOffset, itemCount and visibleCount drive the menu lists, and nextState, menuCursor and
 * activeMenu carry the next transition into startAction. State 0 must run before states 1 and 2,
 * because it builds the queue, sprites and wrapped text that they read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every handler reads and writes the same fields no matter which instance
 * is running. The screen size defaults to 800x480 until something reassigns screenWidth2 and
 * screenHeight2.
 */
public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    public static int level;
    public static int stage;
    public static int mode2;
    /**
     * Checked against 26 when the item menu is left, to decide whether its cursor position is
     * kept.
     */
    private static int lastScene;
    public static boolean paused;
    private static byte[] bytesA;
    private static byte[] bytesB;
    public static int frameIndex;
    public static int keyState;
    private static boolean lastFlag;
    private static boolean dialogOpen;
    /**
     * Menu lists are drawn from itemFlags. The low 28 bits of each entry are an id used as a label
     * index, and the top bit marks an entry that is drawn without highlight.
     */
    private static int[] layoutA;
    private static int[] idList;
    private static int[] stepTable;
    private static int[] activeMenu;
    private static int menuCursor;
    private static int exitCode;
    private static short[] shortTable;
    private static int[] flagData;
    private static int[] mainMenuItems;
    private static int[] levelMenuItems;
    private static int[] mapBottom;
    private static int[] itemMenuItems;
    /**
     * Slot 0 keeps the cursor of the main and level menus and slot 3 keeps the item menu cursor.
     * Each is written when its screen handles state 3.
     */
    private static int[] cursorMemory;
    private static int[] scoreTable;
    private static int[] itemFlags;
    public static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static int nextState;
    private static int boundZ;
    private static boolean backPressed;
    private static int anchorZ;
    public static int decodedCount;
    /**
     * Entries 0 and 1 bound how many main-menu and level-menu items stay in the queue.
     */
    public static int[] colorTable;
    public static int flagOffset;
    private static short[][][] mapLayers;
    private static Animation[] spriteSheets;
    private static short[][] activeItems;
    private static Movement[] sprites2;
    static int phase;
    private static int transitionTimer;
    private static boolean keyLeftHeld;
    private static boolean fadeIn;
    private static boolean keyRepeat;
    private static int textOffsetX2;
    private static int textOffsetY2;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] widths;
    private static int[] heights;
    private static Movement focusSprite;
    private static int[] achievementFlags;
    static TouchController hintPanel;
    static Animation[] actors2;
    static int dialogTick;
    static boolean busy;
    static int activeIndex;
    static int dialogSelect;
    private static int[] codeSeqD;
    private static boolean finishing;
    private static boolean ending;
    private static boolean bonusUnlocked;
    private static boolean exitRequested;
    private static int focusX;
    private static int focusY;
    /**
     * Holds the total computed in state 0 of the main and level menus. It is drawn next to the
     * focus sprite as "n/42".
     */
    private static int checksum;
    private static int actorCount;
    /**
     * Filled by registerLayer in call order, and actorCount is the next free slot.
     */
    private static Geometry[] layers;
    /**
     * resetTimeout sets this to 2000.
     */
    public static int cooldown;
    /**
     * Counts ticks after a confirm on the splash and loading screens. It delays the screen change
     * so the confirm sound can start.
     */
    private static int actionDelay;
    private static String errorText;
    private static boolean actionLatched;
    public static Animation[] sprites;
    private static String title;
    private static int menuPage;
    private static int animStep;
    private static short[] wrappedLines;
    public static boolean needsRedraw;
    public static Graphics screenGraphics = null;
    /**
     * With codeHistory this limits vibration: a vibrate happens only while codeHistory is below
     * this value, and codeHistory is then pushed 200 past it.
     */
    private static long lastVibrateTime;
    private static boolean forceRedraw;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    private static Display display;
    private static MIDlet midlet;
    static int frameDelta;
    private static long codeHistory;

    /**
     * Runs the main menu. Items below index 9 start the level with that index, a higher item goes
     * to pending key 28, and action 19 opens a titled level screen.
     */
    private static void handleMainMenu(int
                                               state) {
        if (state == 0) {
            initQueue(1, mainMenuItems, Pixelated.MENU_STYLE);
            (focusSprite = new Movement(spriteSheets[1], 0, 0)).setAnimation(37, -1);
            readSavedLevel();
            readSettings();
            initSelectSprites(mapLayers[2]);
            loadMenuLayer(1, 6, 0, 6, 0, 3);
            setPending(2, 0, false);
            // The filter is skipped only when colorTable holds exactly 8 and 14. Otherwise items
            // 0..8 above colorTable[0] and items 9 and up above colorTable[1] are removed. For
            // example, colorTable[0] = 3 removes items 4 to 8. The last item is never checked, so
            // it always stays.
            if (colorTable[0] != 8 || colorTable[1] != 14) {
                for (int i = 0; i < mainMenuItems.length - 1; i++) {
                    if (i < 9) {
                        if (i > colorTable[0]) {
                            removeFromQueue(mainMenuItems[i], false);
                        }
                    } else if (colorTable[1] < i) {
                        removeFromQueue(mainMenuItems[i], false);
                    }
                }
            }
            String version = "SampleApp_v003";
            byte[] bytes = readRecord("SampleApp_v003");
            // sum over the 14 saved bytes, shown as "<sum>/42"
            checksum = 0;
            for (int i = 0; i < 14; i++) {
                checksum += countSetBits(bytes, i);
            }
            // Starts the page and animation counters fresh. ending must be true before a confirm
            // in state 1 is accepted.
            menuPage = 1;
            animStep = 0;
            ending = true;
            needsRedraw = true;
            resetTransition();
            if (stage == 4) {
                playEffect(8, true);
            }
        }
        if (state == 3) {
            cursorMemory[0] = selectedIndex;
        }
        if (state == 1) {
            int action = findHeldKey();
            // The back flag is consumed here so it fires only once. It goes to pending key 6 only
            // when anchorZ is 60 and decodedCount is 1, and otherwise it clears the selection to
            // -1.
            if (backPressed) {
                backPressed = false;
                animStep = 0;
                menuPage = 1;
                if (anchorZ == 60 && decodedCount == 1) {
                    setPendingKey(6);
                } else {
                    selectedIndex = -1;
                }
            } else {
                checkCheatSequence();
                navigate();
                // A non-negative exitCode acts as a confirm on item exitCode - 1, limited to 9.
                // For example, exitCode 12 gives 11, which is limited to 9 and so goes to pending
                // key 28.
                if (exitCode >= 0) {
                    action = 18;
                    if ((selectedIndex = exitCode - 1) >= 9) {
                        selectedIndex = 9;
                    }
                }
                // Actions 18, 5 and 11 are all treated as confirm.
                if (ending && (action == 18 || action == 5 || action == 11)) {
                    queueSound(28);
                    if (selectedIndex < 9) {
                        nextState = 1;
                        menuCursor = 14;
                        activeMenu = idList;
                        level = selectedIndex;
                        startAction(nextState, menuCursor, activeMenu);
                        // nextState is read again after startAction. If it is now 2, phase jumps
                        // straight to 3; otherwise an animation starts with a timer of 1000.
                        if (nextState == 2) {
                            phase = 3;
                        } else {
                            startAnimation();
                            phase = 2;
                            transitionTimer = 1000;
                        }
                    } else {
                        setPendingKey(28);
                    }
                } else if (action == 19) {
                    nextState = 2;
                    openLevelWithTitle(60, 0, false);
                }
            }
            // advanceTransition reports whether the frame changed. A pending exitCode forces a
            // redraw and phase 3, and phase 3 replays startAction with the stored nextState,
            // menuCursor and activeMenu.
            boolean redraw = advanceTransition(frameDelta);
            if (exitCode >= 0) {
                redraw = true;
                phase = 3;
            }
            if (redraw) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, menuCursor, activeMenu);
                }
            }
            // Set every tick, so the state 2 branch draws every frame whether or not anything
            // moved.
            needsRedraw = true;
            updateTransition(true);
        }
        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(6);
            Movement sprite = focusSprite;
            int fx = focusX;
            int fy = focusY;
            int sx = fx;
            Movement spr = sprite;
            // The focus sprite is moved to focusX and focusY before each draw, and it advances by
            // frameDelta only after it has been drawn.
            sprite.x = sx;
            spr.y = fy;
            Movement focus2;
            (focus2 = focusSprite).drawMode = 1;
            focusSprite.draw();
            focusSprite.update(frameDelta);
            sprites[80].setFontStyle(1);
            // The counter sits 25 px right of and 10 px above the focus point, plus the GameConfig
            // offsets. For example, checksum 17 draws "17/42".
            sprites[80].drawString(screenGraphics, new StringBuffer().append(checksum).append("/").append(42).toString(), focusX + 25 + GameConfig.counterOffsetX,
                    focusY - 10 + GameConfig.counterOffsetY, 0);
            // Font style 1 is reset to 0 so that later text on the shared font is not affected.
            sprites[80].setFontStyle(0);
            needsRedraw = false;
        }
        // In this menu the effect plays on state 4 only when stage is 6. The level menu plays it
        // on state 4 without that check.
        if (state == 4 && stage == 6) {
            playEffect(8, true);
        }
    }

    /**
     * The array is created on the first call with room for 12 entries and never grows, so callers
     * must register at most 12 layers.
     */
    public static void registerLayer(Geometry lg) {
        if (layers == null) {
            layers = new Geometry[12];
        }
        layers[actorCount++] = lg;
    }

    public static void resetTimeout() {
        cooldown = 2000;
    }

    /**
     * Shows a centred version message. Key 18 is confirm, and the screen then leaves for pending
     * key 17 or 15.
     */
    private static void handleSplash(int
                                             state) {
        if (state == 0) {
            setPending(-1, 1, false);
            String label = getLabel(202);
            title = label;
            String appProperty = midlet.getAppProperty("MIDlet-Version");
            String copy = label;
            // The label is passed through formatMessage with the MIDlet-Version property as its
            // only argument. The result is wrapped once here to the screen width minus 10, so
            // state 2 does not wrap it again every frame.
            title = formatMessage(label, new String[]{appProperty});
            Animation anim = sprites[79];
            String titleText = title;
            int textX = screenWidth2 - 10;
            String text = titleText;
            Animation anim2 = anim;
            wrappedLines = anim.wrapText(text, textX, false);
            actionDelay = 0;
        }
        if (state == 1) {
            // Tick trace: the confirm tick sets the delay to 1, the next two ticks raise it to 2
            // and 3, and the tick after that changes screen. That gives three ticks between the
            // press and the change.
            if (actionDelay == 0) {
                int key;
                if ((key = findPressedKey()) == 18) {
                    queueSound(28);
                    actionDelay++;
                }
            } else if (actionDelay < 3) {
                actionDelay++;
            } else {
                // exitRequested is only ever set true here and is never cleared, so a bonus unlock
                // sticks.
                if (bonusUnlocked) {
                    exitRequested = bonusUnlocked;
                }
                // Pending key 17 is chosen only when flagOffset is 0 and no exit was requested.
                // Every other case goes to 15.
                if (flagOffset == 0 && !exitRequested) {
                    setPendingKey(17);
                } else {
                    setPendingKey(15);
                }
            }
        }
        if (state == 2) {
            screenGraphics.setColor(0);
            int width = screenWidth2;
            int height = screenHeight2;
            fillRect(screenGraphics, 0, 0, width, height);
            sprites[79].setFontStyle(0);
            Animation anim = sprites[79];
            Graphics gfx = screenGraphics;
            String titleText = title;
            short[] titleShorts = wrappedLines;
            // The wrapped text is centred on half the screen size. With the default size that is
            // (400, 240).
            int cx = screenWidth2 >> 1;
            int cy = screenHeight2 >> 1;
            int centerX = cx;
            short[] shortsCopy = titleShorts;
            String text = titleText;
            Graphics graphics = gfx;
            Animation anim2 = anim;
            anim.drawWrappedText(graphics, text, shortsCopy, centerX, cy, 0, 999, 3, -1, false);
            drawBlinking();
        }
        // State 4 clears the latch and state 5 sets it. No other branch here touches it.
        if (state == 4) {
            actionLatched = false;
        }
        if (state == 5) {
            actionLatched = true;
        }
    }

    /**
     * Works like the main menu but for levels 9 and up. Item i maps to level i + 9, and items from
     * 5 up go to pending key 20.
     */
    private static void handleLevelMenu(int
                                                state) {
        if (state == 0) {
            initQueue(12, levelMenuItems, Pixelated.MENU_STYLE);
            (focusSprite = new Movement(spriteSheets[1], 0, 0)).setAnimation(37, -1);
            readSavedLevel();
            readSettings();
            initSelectSprites(mapLayers[2]);
            loadMenuLayer(12, 12, 0, 12, 0, 3);
            setPending(2, 0, false);
            String version = "SampleApp_v003";
            byte[] bytes = readRecord("SampleApp_v003");
            // sum over the 14 saved bytes, shown as "<sum>/42"
            checksum = 0;
            for (int i = 0; i < 14; i++) {
                checksum += countSetBits(bytes, i);
            }
            // Item i is removed when i + 9 exceeds colorTable[1]. For example, colorTable[1] = 10
            // keeps items 0 and 1 (levels 9 and 10) and removes items 2 onward. The last item is
            // never checked.
            for (int i = 0; i < levelMenuItems.length - 1; i++) {
                if (i + 9 > colorTable[1]) {
                    removeFromQueue(levelMenuItems[i], false);
                }
            }
            menuPage = 1;
            animStep = 0;
            ending = true;
            needsRedraw = true;
            resetTransition();
            // When colorTable[1] is below 9, every level item except the last is removed, so the
            // cursor is placed on that last item.
            if (9 > colorTable[1]) {
                selectedIndex = levelMenuItems.length - 1;
            }
            if (stage == 4) {
                playEffect(8, true);
            }
        }
        if (state == 3) {
            cursorMemory[0] = selectedIndex;
        }
        if (state == 1) {
            int action = findHeldKey();
            if (backPressed) {
                backPressed = false;
                animStep = 0;
                menuPage = 1;
                // Unlike the main menu, a back press here leaves selectedIndex unchanged unless it
                // goes to pending key 6.
                if (anchorZ == 60 && decodedCount == 1) {
                    setPendingKey(6);
                }
            } else {
                checkCheatSequence();
                navigate();
                if (exitCode >= 0) {
                    action = 18;
                    // exitCode maps to item exitCode - 10 with no limit. For example, exitCode 11
                    // selects item 1, which is level 10.
                    selectedIndex = exitCode - 9 - 1;
                }
                if (ending && (action == 18 || action == 5 || action == 11)) {
                    queueSound(28);
                    // Only items 0 to 4 start a level, as levels 9 to 13.
                    if (selectedIndex < 5) {
                        nextState = 1;
                        menuCursor = 14;
                        activeMenu = idList;
                        level = selectedIndex + 9;
                        startAction(nextState, menuCursor, activeMenu);
                        if (nextState == 2) {
                            phase = 3;
                        } else {
                            startAnimation();
                            phase = 2;
                            transitionTimer = 1000;
                        }
                    } else {
                        setPendingKey(20);
                    }
                } else if (action == 19) {
                    nextState = 2;
                    openLevelWithTitle(60, 0, false);
                }
            }
            boolean redraw = advanceTransition(frameDelta);
            if (exitCode >= 0) {
                redraw = true;
                phase = 3;
            }
            if (redraw) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, menuCursor, activeMenu);
                }
            }
            needsRedraw = true;
            updateTransition(true);
        }
        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(12);
            Movement sprite = focusSprite;
            int fx = focusX;
            int fy = focusY;
            int sx = fx;
            Movement spr = sprite;
            sprite.x = sx;
            spr.y = fy;
            Movement focus2;
            (focus2 = focusSprite).drawMode = 1;
            focusSprite.draw();
            focusSprite.update(frameDelta);
            sprites[80].setFontStyle(1);
            sprites[80].drawString(screenGraphics, new StringBuffer().append(checksum).append("/").append(42).toString(), focusX + 25 + GameConfig.counterOffsetX,
                    focusY - 10 + GameConfig.counterOffsetY, 0);
            sprites[80].setFontStyle(0);
            needsRedraw = false;
        }
        // Plays effect 8 on every state 4, whatever the stage.
        if (state == 4) {
            playEffect(8, true);
        }
    }

    /**
     * Same flow as the splash screen with label 177. It also sets exitRequested and calls
     * loadSettings up front, and after the same three-tick delay it always goes to pending key 15.
     */
    private static void handleLoading(int
                                              state) {
        if (state == 0) {
            setPending(-1, 1, false);
            String label = getLabel(177);
            title = label;
            String appProperty = midlet.getAppProperty("MIDlet-Version");
            String copy = label;
            title = formatMessage(label, new String[]{appProperty});
            Animation anim = sprites[79];
            String titleText = title;
            int textX = screenWidth2 - 10;
            String text = titleText;
            Animation anim2 = anim;
            wrappedLines = anim.wrapText(text, textX, false);
            exitRequested = true;
            loadSettings();
            actionDelay = 0;
        }
        if (state == 1) {
            if (actionDelay == 0) {
                int key;
                if ((key = findPressedKey()) == 18) {
                    queueSound(28);
                    actionDelay++;
                }
            } else if (actionDelay < 3) {
                actionDelay++;
            } else {
                setPendingKey(15);
            }
        }
        if (state == 2) {
            screenGraphics.setColor(0);
            int width = screenWidth2;
            int height = screenHeight2;
            fillRect(screenGraphics, 0, 0, width, height);
            sprites[79].setFontStyle(0);
            Animation anim = sprites[79];
            Graphics gfx = screenGraphics;
            String titleText = title;
            short[] titleShorts = wrappedLines;
            int cx = screenWidth2 >> 1;
            int cy = screenHeight2 >> 1;
            int centerX = cx;
            short[] shortsCopy = titleShorts;
            String text = titleText;
            Graphics graphics = gfx;
            Animation anim2 = anim;
            anim.drawWrappedText(graphics, text, shortsCopy, centerX, cy, 0, 999, 3, -1, false);
            drawBlinking();
        }
        if (state == 4) {
            actionLatched = false;
        }
        if (state == 5) {
            actionLatched = true;
        }
    }

    /**
     * Item menu with two toggles held as entry pairs: 11/12 for keyLeftHeld and 14/15 for fadeIn.
     * Entry 29, entry 38 and back each leave through nextState 4 with a different cursor.
     */
    private void handleItemMenu(int
                                        state) {
        if (state == 0) {
            initQueue(3, itemMenuItems, Pixelated.MENU_STYLE);
            removeFromQueue(37, true);
            // The queue always shows entry 11 while keyLeftHeld is true and 12 while it is false,
            // and 14 or 15 in the same way for fadeIn. Confirming an entry swaps it and flips the
            // flag, which keeps this pairing.
            if (!keyLeftHeld) {
                replaceInQueue(11, 12);
            }
            if (!fadeIn) {
                replaceInQueue(14, 15);
            }
            setPending(2, 0, false);
            menuPage = 1;
            animStep = 0;
            needsRedraw = true;
            // Animation slots 3, 4 and 5 belong to list rows 0, 1 and 2 and are used by
            // updateAnimation in state 2.
            initAnimation(3, actors2[1], 17, 0, 0);
            initAnimation(4, actors2[1], 17, 0, 0);
            initAnimation(5, actors2[1], 17, 0, 0);
        }
        if (state == 3) {
            // The cursor is kept only when lastScene is 26. Any other last scene resets it to the
            // top.
            if (lastScene == 26) {
                cursorMemory[3] = selectedIndex;
            } else {
                cursorMemory[3] = 0;
            }
        }
        if (state == 1) {
            moveSelection();
            int action;
            if ((action = findHeldKey()) == 18 || action == 5 || action == 11) {
                int handled = 0;
                // The mask keeps the low 28 bits as the entry id and drops the top flag bit.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 11) {
                    replaceInQueue(11, 12);
                    clearScreen();
                    keyLeftHeld = false;
                    loadSettings();
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 12) {
                    replaceInQueue(12, 11);
                    keyLeftHeld = true;
                    // Setting handled skips the queued sound 28 at the end. Here sound 28 is
                    // played directly on channel 0, after stopping whatever was playing there.
                    handled = 1;
                    Movement.stopSound(0);
                    Movement.playSound(0, 28, 1, 100, soundPriorityOf(28));
                    loadSettings();
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 14) {
                    replaceInQueue(14, 15);
                    stopIfIdle(0);
                    handled = 1;
                    fadeIn = false;
                    loadSettings();
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 15) {
                    replaceInQueue(15, 14);
                    fadeIn = true;
                    playEffect(9, false);
                    loadSettings();
                    handled = 1;
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 29) {
                    nextState = 4;
                    menuCursor = 26;
                }
                needsRedraw = true;
                // Entry 38 sets boundZ to 3, which tells the option menu to edit keyRepeat. This
                // path queues no confirm sound.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 38) {
                    nextState = 4;
                    menuCursor = 13;
                    boundZ = 3;
                } else if (handled == 0) {
                    queueSound(28);
                }
            } else if (action == 19) {
                queueSound(26);
                nextState = 4;
                menuCursor = 11;
            }
            updateTransition(true);
            updateTimer();
        }
        if (state == 2) {
            // dialogOpen remembers the press of panel button 13. That gives one redraw when it is
            // pressed and one when it is released.
            if (keyState != -1 && keyState != 5 && actors2 != null && actors2[1] != null) {
                if (hintPanel != null && hintPanel.isButtonPressed(13)) {
                    needsRedraw = true;
                    dialogOpen = true;
                } else if (dialogOpen) {
                    needsRedraw = true;
                    dialogOpen = false;
                }
            }
            needsRedraw = true;
            if (true != false || forceRedraw) {
                Animation actor = actors2[1];
                Graphics gfx = screenGraphics;
                Animation actor2 = actor;
                actor.drawFrame(gfx, 0, 0, 0, 0, 0, 0, 0);
                sprites[80].setFontStyle(0);
                sprites[80].drawString(screenGraphics, getLabel(28).toUpperCase(), screenWidth2 >> 1, Pixelated.TOP_MARGIN + 10, 3);
                // At most min(itemCount, visibleCount) rows are drawn, and the modulo wraps rows
                // past the end. For example, scrollOffset 2 and itemCount 3 make row 1 draw slot
                // 0.
                for (int
                     row = 0;
                     row < (itemCount < visibleCount ? itemCount : visibleCount);
                     row++) {
                    int slot;
                    if ((slot = (scrollOffset + row) % itemCount) >= 0) {
                        int code;
                        // With scoreTable set, the label comes from the entry id. Otherwise a
                        // numbered fallback is built, such as label 0 followed by " 2" for slot 1.
                        String text = scoreTable != null ? getLabel(code = itemFlags[slot] & 0xfffffff)
                                : new StringBuffer().append(getLabel(0)).append(" ").append(slot + 1).toString();
                        Animation font = sprites[80];
                        String upperText = text.toUpperCase();
                        Animation font2 = font;
                        font.prepareText(upperText, null);
                        // Highlight style 1 is used only on the selected row, and only when its
                        // entry's top flag bit is clear.
                        if ((itemFlags[slot] & 0x80000000) != Integer.MIN_VALUE && row + scrollOffset == selectedIndex) {
                            sprites[80].setFontStyle(1);
                        } else {
                            sprites[80].setFontStyle(0);
                        }
                        // Only slots 0 to 2 have a draw case, each at its own LevelConfig position
                        // with its own animation slot.
                        switch (slot) {
                            case 0:
                                updateAnimation(3, selectedIndex, 0, 17, 18, 19, LevelConfig.menuItem0X, LevelConfig.menuItem0Y, sprites[80], text.toUpperCase());
                                break;
                            case 1:
                                updateAnimation(4, selectedIndex, 1, 17, 18, 19, LevelConfig.menuItem1X, LevelConfig.menuItem1Y, sprites[80], text.toUpperCase());
                                break;
                            case 2:
                                updateAnimation(5, selectedIndex, 2, 17, 18, 19, LevelConfig.menuItem2X, LevelConfig.menuItem2Y, sprites[80], text.toUpperCase());
                                break;
                        }
                    }
                }
                if (keyState != -1 && keyState != 5 && actors2 != null && actors2[1] != null) {
                    // The corner button uses frame 4 while panel button 13 is held and frame 3
                    // otherwise. Both are placed at the bottom-right by the size of frame 3.
                    int width2 = actors2[1].getFrameWidth(actors2[1].getFrameIndex(3, 0));
                    int height2 = actors2[1].getFrameHeight(actors2[1].getFrameIndex(3, 0));
                    if (hintPanel != null && hintPanel.isButtonPressed(13)) {
                        drawSpriteRight(actors2[1], 4, screenWidth2 - width2, screenHeight2 - height2);
                    } else {
                        drawSpriteRight(actors2[1], 3, screenWidth2 - width2, screenHeight2 - height2);
                    }
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Edits one on/off setting chosen by boundZ: 1 is keyLeftHeld, 2 is fadeIn and 3 is keyRepeat.
     * Entry 16 turns it on and entry 17 turns it off.
     */
    private void handleOptionMenu(int
                                          state) {
        if (state == 0) {
            initQueue(-1, mapBottom, Pixelated.MENU_STYLE);
            // The cursor starts on row 0 when the setting is currently on and on row 1 when it is
            // off. Any other boundZ starts on row 0.
            switch (boundZ) {
                case 1:
                    selectedIndex = keyLeftHeld ? 0 : 1;
                    break;
                case 2:
                    selectedIndex = fadeIn ? 0 : 1;
                    break;
                case 3:
                    selectedIndex = keyRepeat ? 0 : 1;
                    break;
                default:
                    selectedIndex = 0;
                    break;
            }
            setPending(2, 0, false);
            menuPage = 1;
            animStep = 0;
            needsRedraw = true;
        }
        if (state == 1) {
            moveSelection();
            int action;
            if ((action = findHeldKey()) == 18 || action == 5 || action == 11) {
                if ((itemFlags[selectedIndex] & 0xfffffff) == 16) {
                    switch (boundZ) {
                        case 1:
                            keyLeftHeld = true;
                            saveDefaults();
                            queueSound(28);
                            break;
                        case 2:
                            queueSound(28);
                            fadeIn = true;
                            saveDefaults();
                            break;
                        case 3:
                            keyRepeat = true;
                            saveDefaults();
                            // Enabling keyRepeat vibrates for 300 ms, but only while codeHistory
                            // is below lastVibrateTime. codeHistory then moves 200 past
                            // lastVibrateTime, which blocks further vibration until
                            // lastVibrateTime passes that mark.
                            int vibrateMs = 300;
                            if (keyRepeat && codeHistory < lastVibrateTime) {
                                display.vibrate(vibrateMs);
                                codeHistory = lastVibrateTime + 200L;
                            }
                            break;
                    }
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 17) {
                    switch (boundZ) {
                        case 1:
                            clearScreen();
                            keyLeftHeld = false;
                            saveDefaults();
                            break;
                        case 2:
                            stopIfIdle(0);
                            fadeIn = false;
                            saveDefaults();
                            break;
                        case 3:
                            keyRepeat = false;
                            saveDefaults();
                            break;
                    }
                }
                // Every confirm, including one on an entry that is neither 16 nor 17, returns
                // through nextState 4 with cursor 12, the same as back.
                nextState = 4;
                menuCursor = 12;
            } else if (action == 19) {
                nextState = 4;
                menuCursor = 12;
            }
            updateTransition(true);
        }
        if (state == 2) {
            if (keyState != -1 && keyState != 5 && actors2 != null && actors2[1] != null) {
                if (hintPanel != null && hintPanel.isButtonPressed(13)) {
                    needsRedraw = true;
                    dialogOpen = true;
                } else if (dialogOpen) {
                    needsRedraw = true;
                    dialogOpen = false;
                }
            }
            if (needsRedraw || forceRedraw) {
                Animation actor = actors2[1];
                Graphics gfx = screenGraphics;
                Animation actor2 = actor;
                actor.drawFrame(gfx, 0, 0, 0, 0, 0, 0, 0);
                sprites[80].setFontStyle(2);
                // Only boundZ 1 and 2 draw a heading. boundZ 3 shows the list without one.
                switch (boundZ) {
                    case 1:
                        sprites[80].drawString(screenGraphics, getLabel(10), screenWidth2 >> 1, Pixelated.TOP_MARGIN + 10, 3);
                        break;
                    case 2:
                        sprites[80].drawString(screenGraphics, getLabel(13), screenWidth2 >> 1, Pixelated.TOP_MARGIN + 10, 3);
                        break;
                    default:
                        break;
                }
                for (int
                     row = 0;
                     row < (itemCount < visibleCount ? itemCount : visibleCount);
                     row++) {
                    int slot;
                    if ((slot = (scrollOffset + row) % itemCount) >= 0) {
                        int code;
                        String text = scoreTable != null ? getLabel(code = itemFlags[slot] & 0xfffffff)
                                : new StringBuffer().append(getLabel(0)).append(" ").append(slot + 1).toString();
                        Animation font = sprites[80];
                        String upperText = text.toUpperCase();
                        Animation font2 = font;
                        font.prepareText(upperText, null);
                        // A flagged entry is drawn in style 0 at rest. The selected row is also
                        // drawn in style 0 but 5 px lower, and other rows use style 2.
                        int offsetY = 0;
                        if ((itemFlags[slot] & 0x80000000) == Integer.MIN_VALUE) {
                            sprites[80].setFontStyle(0);
                        } else if (row + scrollOffset == selectedIndex) {
                            sprites[80].setFontStyle(0);
                            offsetY = 5;
                        } else {
                            sprites[80].setFontStyle(2);
                        }
                        // Only slots 0 and 1 have a draw position, matching the two-choice list.
                        switch (slot) {
                            case 0:
                                sprites[80].drawString(screenGraphics, text.toUpperCase(), LevelConfig.menuItem0X, LevelConfig.menuItem0Y + offsetY, 3);
                                break;
                            case 1:
                                sprites[80].drawString(screenGraphics, text.toUpperCase(), LevelConfig.menuItem1X, LevelConfig.menuItem1Y + offsetY, 3);
                                break;
                        }
                    }
                }
                if (keyState != -1 && keyState != 5 && actors2 != null && actors2[1] != null) {
                    int width2 = actors2[1].getFrameWidth(actors2[1].getFrameIndex(3, 0));
                    int height2 = actors2[1].getFrameHeight(actors2[1].getFrameIndex(3, 0));
                    if (hintPanel != null && hintPanel.isButtonPressed(13)) {
                        drawSpriteRight(actors2[1], 4, screenWidth2 - width2, screenHeight2 - height2);
                    } else {
                        drawSpriteRight(actors2[1], 3, screenWidth2 - width2, screenHeight2 - height2);
                    }
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Error screen: state 2 draws a fixed message on black, and any key press returns to pending
     * key stage.
     */
    private void handleError(int
                                     state) {
        if (state == 3) {
            errorText = null;
        }
        if (state == 1) {
            moveSelection();
            int key;
            if ((key = findPressedKey()) != -1) {
                // Any key returns to the screen numbered by stage.
                setPendingKey(stage);
            }
        }
        if (state == 2) {
            // The value is 0xFF000000. setColor uses only the low 24 bits, so this draws black.
            screenGraphics.setColor(-16777216);
            int width = screenWidth2;
            int height = screenHeight2;
            fillRect(screenGraphics, 0, 0, width, height);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text hangs from y = 0 centred
            // on x = 120.
            sprites[80].drawString(screenGraphics, "404 - An Exception is watching you", 120, 0, 17);
        }
    }

}
