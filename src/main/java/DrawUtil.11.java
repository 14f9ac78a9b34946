/*
 * Drives several menu-style screens and the in-game touch overlay from one canvas, with almost all
 * state held in static fields. Each screen handler takes a state code: 0 sets the screen up, 1
 * reads keys and advances the transition, 2 draws, and 3, 4 and 5 run on leaving or on latch
 * changes. A chosen entry sets nextState and menuCursor; phase and transitionTimer then delay
 * startAction until advanceTransition reports the transition done. Pointer events are rotated into
 * canvas coordinates and passed to hudButtons. The drawing helpers size touch regions from sprite
 * frame bounds and draw the action icons with a short press animation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DrawUtil extends Canvas
        implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {

    public static int level;

    public static boolean exitRequested;

    public static int stage;

    public static int mode2;

    public static boolean paused;

    private static boolean dialogOpen;

    private static byte[] tileData;

    private static byte[] dataBytes;

    public static int decodedCount;

    private static boolean animating;

    private static boolean busy;

    private static int[] layoutOne;

    private static int[] idList;

    private static int[] layoutTwo;

    private static int[] layoutThree;

    private static String[] labels;

    private static byte[] resourceBytes;

    private static byte[] recordBytes;

    private static int[] activeMenu;

    private static int menuCursor;

    private static int exitCode;

    private static short[] shortTable;

    private static int[] menuItems;

    private static int[] cursorLayout;

    private static int[] cursorMemory;

    private static int[] bonusPool;

    private static int[] itemFlags;

    public static int selectedIndex;

    private static int nextState;

    public static boolean possibleEvent;

    private static boolean restartPending;

    private static int previousScreen;

    private static String message;

    public static int screenVariant;

    private static int buttonX1;

    private static int buttonY1;

    private static int buttonX2;

    private static int buttonY2;

    public static int[] colorTable;

    public static boolean bonusReady;

    private static short[][][] mapLayers;

    private static short[][][] mapCells;

    private static Animation[] spriteSheets;

    private static short[][] animLookup;

    private static Movement[] buttonAnims;

    /**
     * Transition phase for the screen handlers: 3 starts the chosen action once the transition
     * finishes, and 2 plays a timed transition first. While it is 0 or 2, the selection screen
     * ignores keys.
     */
    static int phase;

    /**
     * Set to 1000 whenever a timed transition starts. While it is zero, the selection screen
     * ignores keys.
     */
    private static int transitionTimer;

    private static boolean keyLeftHeld;

    private static boolean fadeIn;

    /**
     * The next four per-entry layout arrays are filled and read by code outside this class.
     */
    private static int[] xOffsets;

    private static int[] yOffsets;

    private static int[] widths;

    private static int[] heights;

    public static int counter;

    public static int transitionTimer2;

    private static int hudAX;

    private static int hudAY;

    private static int hudBX;

    private static int hudBY;

    private static int stepIndex;

    public static int scrollOffset;

    private static int backLabelY;

    private static int pageIndex;

    private static int textBottom;

    private static int[] achievementFlags;

    static TouchController hudButtons;

    static Animation[] actors2;

    /**
     * Side results of measureWidth and measureHeight: the offset from a frame's origin to the
     * centre of its bounds box. Callers read them straight after the measure call.
     */
    private static int textOffsetX;

    private static int textOffsetY;

    public static int column;

    static int hoverState;

    private static int iconIndexA;

    private static int iconIndexB;

    static boolean flagL;

    /**
     * Key code for the press animation in updateButtons. It is reset to -1 after every call, so it
     * must be set again each frame for the animation to go on.
     */
    static int holdKey;

    /**
     * Frames since the press animation started. Frames 1 to 3 show the pressed icon and 4 to 6 the
     * released one, then the count wraps.
     */
    private static int holdFrames;

    private static int holdIcon;

    static int lastButton;

    static boolean blockedA;

    static boolean blockedB;

    static boolean blockedC;

    static boolean blockedD;

    static boolean blockedE;

    static boolean blockedF;

    static boolean blockedG;

    static boolean actionRequested;

    static int activeIndex;

    static int dialogSelect;

    private static int savedX1;

    private static int savedY1;

    private static int savedX2;

    private static int savedY2;

    private static int savedAlpha;

    /**
     * Seven animation slots, indexed 0 to 6, used by initAnimation and updateAnimation.
     */
    private static Movement[] layers;

    /**
     * Counts frames while the pointer hovers over the selected entry. It rests at -1, so five
     * hovering frames reach the limit of 4 in updateTimer.
     */
    private static int blinkCounter;

    private static int blinkY;

    private static int[] levelData;

    private static boolean ending;

    private static boolean firstRun;

    private static int labelPosX;

    private static int labelPosY;

    private static boolean actionLatched;

    public static Animation[] sprites;

    private static String title;

    private static int menuPage;

    private static int animStep;

    private static short[] wrappedLines;

    public static boolean needsRedraw;

    public static Graphics screenGraphics = null;

    /**
     * Logical canvas size used for layout, and for the pointer rotation that maps raw panel
     * coordinates into this space.
     */
    static int screenWidth2 = 800;

    static int screenHeight2 = 480;

    private static MIDlet midlet;

    /**
     * Time step passed to advanceTransition and to the layer animations each frame.
     */
    static int frameDelta;

    /**
     * State handler for the stage picker. State 0 builds the queue and the menu layer, state 1
     * handles input and transitions, state 2 draws pages 1 and 10, and states 4 and 5 clear and
     * set actionLatched.
     */
    private static void handleStageState(int state) {
        if (state == 0) {
            initQueue(11, menuItems, Pixelated.defaultLayout);
            loadMenuLayer(0, 10, 0, 10, 0, 3);
            resetTransition();
        }
        if (state == 1) {
            // After a restart, a return from level screens 183 to 185 under variant 1 re-enters
            // the matching picker screen, 179 to 181, and skips this frame's input. For example,
            // previousScreen 184 re-enters 180.
            if (restartPending) {
                restartPending = false;
                animStep = 0;
                menuPage = 1;
                if (previousScreen == 183 && screenVariant == 1) {
                    // Only the return to screen 179 also resets the scroll position, to 256.
                    scrollOffset = 256;
                    enterScreen(179, true);
                    return;
                }
                if (previousScreen == 184 && screenVariant == 1) {
                    enterScreen(180, true);
                    return;
                }
                if (previousScreen == 185 && screenVariant == 1) {
                    enterScreen(181, true);
                    return;
                }
                if (previousScreen == 186 && screenVariant == 1) {
                    stepIndex++;
                    return;
                }
            }
            updateInput();
            int key;
            // Key 18 backs out to the idList menu. nextState was just set to 1, so the else branch
            // always runs and a 1000-tick transition with ending set starts.
            if ((key = readKey()) == 18) {
                nextState = 1;
                menuCursor = 14;
                activeMenu = idList;
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = true;
                }
            }
            if (key == 5 || key == 11) {
                // The low 28 bits of the entry flags name the picked item. Items 179 to 182 open
                // levels 183 to 186 with a title, so 181 opens 185.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 179) {
                    nextState = 2;
                    openLevelWithTitle(183, 0, true);
                }
                if ((itemFlags[selectedIndex] & 0xfffffff) == 180) {
                    nextState = 2;
                    openLevelWithTitle(184, 0, true);
                }
                if ((itemFlags[selectedIndex] & 0xfffffff) == 181) {
                    nextState = 2;
                    openLevelWithTitle(185, 0, true);
                }
                if ((itemFlags[selectedIndex] & 0xfffffff) == 182) {
                    nextState = 2;
                    openLevelWithTitle(186, 0, true);
                }
                // Only a picked level sets nextState to 2 and jumps straight to phase 3. Any other
                // entry falls back to the timed transition.
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = true;
                }
            }
            // Key 19 goes back to menu cursor 6. Here ending is false, which sets this exit apart
            // from the forward exits above.
            if (key == 19) {
                nextState = 4;
                menuCursor = 6;
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = false;
                }
            }
            // advanceTransition reports when the transition is finished. A pending exitCode of 0
            // or more forces completion and phase 3, so startAction runs this frame.
            boolean flag = advanceTransition(frameDelta);
            if (exitCode >= 0) {
                flag = true;
                phase = 3;
            }
            if (flag) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, menuCursor, activeMenu);
                }
            }
            needsRedraw = true;
        }
        if (state == 2) {
            renderPage(1);
            renderPage(10);
        }
        if (state == 4) {
            actionLatched = false;
        }
        if (state == 5) {
            actionLatched = true;
        }
    }

    private static void handleSelectState(int state) {
        if (state == 0) {
            // The set-up order matters: the queue and the select sprites from map layer 2 come
            // before the menu layer and the transition reset. setPending(2, 0, false) then arms
            // the pending state.
            initQueue(3, cursorLayout, Pixelated.defaultLayout);
            initSelectSprites(mapLayers[2]);
            loadMenuLayer(0, 11, 0, 11, 0, 3);
            resetTransition();
            setPending(2, 0, false);
        }
        if (state == 1) {
            if (restartPending) {
                restartPending = false;
                animStep = 0;
                menuPage = 1;
            } else {
                updateInput();
                int key = readKey();
                // input is ignored while a transition is running
                if (phase == 0 || phase == 2 || transitionTimer == 0) {
                    key = -1;
                }
                // Keys 5, 11 and 18 all confirm. When nothing is selected, the suppressed touch
                // screen is cleared and the rest of the frame is skipped, so no transition starts.
                if (key == 5 || key == 11 || key == 18) {
                    if (selectedIndex < 0) {
                        TouchController.suppressedScreen = -1;
                        return;
                    }
                    // Items 32, 29 and 33 map to menu cursors 8, 26 and 15. nextState is always 4
                    // here, so a confirm always takes the timed path with ending set.
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 32) {
                        nextState = 4;
                        menuCursor = 8;
                    }
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 29) {
                        nextState = 4;
                        menuCursor = 26;
                    }
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 33) {
                        nextState = 4;
                        menuCursor = 15;
                    }
                    if (nextState == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        transitionTimer = 1000;
                        ending = true;
                    }
                }
                if (key == 19) {
                    nextState = 4;
                    menuCursor = 6;
                    if (nextState == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        transitionTimer = 1000;
                        ending = false;
                    }
                }
                boolean flag = advanceTransition(frameDelta);
                if (exitCode >= 0) {
                    flag = true;
                    phase = 3;
                }
                if (flag) {
                    needsRedraw = true;
                    if (phase == 3) {
                        startAction(nextState, menuCursor, activeMenu);
                    }
                }
                needsRedraw = true;
            }
        }
        if (state == 2) {
            renderPage(2);
            renderPage(11);
            // The back label is centred horizontally at backLabelY, using anchor 3.
            sprites[80].drawString(screenGraphics, getLabel(28), screenWidth2 >> 1, backLabelY, 3);
        }
        if (state == 3) {
            // Stores the selection in cursor memory slot 3 when the screen is left, so it can be
            // used again later.
            cursorMemory[3] = selectedIndex;
        }
        if (state == 4) {
            playEffect(8, true);
            actionLatched = false;
        }
        if (state == 5) {
            actionLatched = true;
        }
    }

    /**
     * Paged text viewer with 25 pages. State 0 resets the paging, state 1 turns pages or leaves,
     * and state 2 draws the current page, its counter and the arrow buttons.
     */
    private static void handleResultState(int state) {
        if (state == 0) {
            setPending(2, -1, false);
            menuPage = 1;
            animStep = 0;
            pageIndex = 0;
        }
        if (state == 1) {
            int key;
            if ((key = readKey()) == 3 || key == 10) {
                queueSound(27);
                pageIndex--;
            }
            if (key == 4 || key == 12) {
                queueSound(27);
                pageIndex++;
            }
            // When paging left from page 0, pageIndex becomes -1 and Math.abs(-1 + 25) wraps it to
            // 24, the last page. Paging right is never bounded; the modulo 25 on use wraps it.
            if (pageIndex < 0) {
                pageIndex = Math.abs(pageIndex + 25);
            }
            if (key == 19) {
                queueSound(26);
                // Leaving goes to pending key 25 only when the viewer was opened from stage 25; in
                // all other cases it goes to 12.
                if (stage == 25) {
                    setPendingKey(25);
                } else {
                    setPendingKey(12);
                }
            }
        }
        if (state == 2) {
            // The page text comes from the label id stored for pageIndex mod 25, with page 0's
            // label used when that lookup gives null. The text is then formatted with the
            // MIDlet-Version property as its only argument.
            title = getLabel(achievementFlags[pageIndex % 25]);
            if (title == null) {
                title = getLabel(achievementFlags[0]);
            }
            String titleText = title;
            String appVersion = midlet.getAppProperty("MIDlet-Version");
            title = formatMessage(titleText, new String[]{appVersion});
            // The text is wrapped to the screen width less the text margin. The wrapped lines are
            // recomputed on every draw call.
            wrappedLines = sprites[79].wrapText(title, screenWidth2 - GameConfig.textMargin, false);
            actors2[1].drawAnimFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
            setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
            sprites[80].setPalette(0);
            sprites[80].drawString(screenGraphics, getLabel(29), labelPosX, labelPosY, 3);
            int lineHeight = sprites[79].getLineHeight();
            // lineSpacing is set to the font's own line height before and after the wrapped draw,
            // so later callers get the same spacing.
            sprites[79].lineSpacing = lineHeight;
            sprites[79].drawWrappedText(screenGraphics, title, wrappedLines, screenWidth2 >> 1, textBottom, 0, 999, 3,
                    -1, false);
            sprites[79].lineSpacing = lineHeight;
            sprites[79].setPalette(0);
            // The counter is 1-based with 25 shown in place of 0. For example, pageIndex 24 gives
            // (24+1) % 25 = 0 and shows "25 / 25", while pageIndex 25 shows "1 / 25".
            sprites[79].drawString(screenGraphics,
                    new StringBuffer().append((pageIndex + 1) % 25 == 0 ? 25 : (pageIndex + 1) % 25).append(" / ")
                            .append(25).toString(),
                    ScreenSize.screenWidth >> 1, 300 + GameConfig.pageCounterOffsetY, 3);
            // The arrows switch to their pressed frames (8 on the left, 10 on the right) while
            // touch buttons 4 and 6 are held, and use frames 7 and 9 otherwise.
            if (hudButtons != null && hudButtons.isButtonPressed(4)) {
                drawSpriteRight(actors2[1], 8, GameConfig.leftArrowOffset / 2,
                        screenHeight2 - LevelConfig.arrowHeight >> 1);
            } else {
                drawSpriteRight(actors2[1], 7, GameConfig.leftArrowOffset / 2,
                        screenHeight2 - LevelConfig.arrowHeight >> 1);
            }
            if (hudButtons != null && hudButtons.isButtonPressed(6)) {
                drawSpriteRight(actors2[1], 10, screenWidth2 - GameConfig.rightArrowInset,
                        screenHeight2 - LevelConfig.arrowHeight >> 1);
            } else {
                drawSpriteRight(actors2[1], 9, screenWidth2 - GameConfig.rightArrowInset,
                        screenHeight2 - LevelConfig.arrowHeight >> 1);
            }
        }
        if (state == 4 && stage == 25) {
            playEffect(8, true);
        }
    }

    // the touch panel is rotated against the canvas
    public final void pointerPressed(int eventX, int eventY) {
        // The raw event goes to Renderer unrotated. hudButtons gets it rotated: x becomes eventY
        // and y becomes screenHeight2 - eventX, so the event (100, 300) becomes (300, 380) at
        // height 480.
        Renderer.pointerDown(eventX, eventY);
        int touchX = eventY;
        int touchY = screenHeight2 - eventX;
        hudButtons.pressAt(touchX, touchY);
    }

    public final void pointerReleased(int eventX, int eventY) {
        // Same rotation as pointerPressed, so releases hit the same regions as presses.
        Renderer.pointerUp(eventX, eventY);
        int touchX = eventY;
        int touchY = screenHeight2 - eventX;
        hudButtons.releaseAt(touchX, touchY);
    }

    public final void pointerDragged(int eventX, int eventY) {
        // Drag positions are rotated the same way before hover tracking.
        Renderer.pointerMove(eventX, eventY);
        int touchX = eventY;
        int touchY = screenHeight2 - eventX;
        hudButtons.dragAt(touchX, touchY);
    }

    /**
     * Draws a frame at a point. A null sprite or a negative frame draws nothing, so -1 can be used
     * as "no icon".
     */
    private static void drawSpriteAt(Animation sprite, int index, int x, int y) {
        if (sprite != null && index >= 0) {
            sprite.drawFrame(screenGraphics, index, x, y, 0, 0, 0);
        }
    }

    /**
     * Like drawSpriteAt but draws animation frame 0 of the given animation index. A negative index
     * is ignored.
     */
    private static void drawSpriteRight(Animation sprite, int index, int x, int y) {
        if (sprite != null && index >= 0) {
            sprite.drawAnimFrame(screenGraphics, index, 0, x, y, 0, 0, 0);
        }
    }

    /**
     * Width of the frame's bounds box. It also sets textOffsetX to the box centre relative to the
     * frame origin. For example, a box at x -10 with width 40 returns 40 and sets the offset to
     * 10. A zero-width box falls back to the full frame width with offset 0.
     */
    private static int measureWidth(Animation sprite, int frame) {
        int[] is = new int[4];
        sprite.getFrameBounds(frame, 0, is, 0);
        textOffsetX = 0;
        if (is[2] == 0) {
            return sprite.getFrameWidth(frame);
        }
        textOffsetX = is[2] / 2 + is[0];
        return is[2];
    }

    /**
     * Vertical twin of measureWidth: it returns the box height and sets textOffsetY to its centre,
     * for example a box at y 4 with height 20 gives an offset of 14.
     */
    private static int measureHeight(Animation sprite, int frame) {
        int[] is = new int[4];
        sprite.getFrameBounds(frame, 0, is, 0);
        textOffsetY = 0;
        if (is[3] == 0) {
            return sprite.getFrameHeight(frame);
        }
        textOffsetY = is[3] / 2 + is[1];
        return is[3];
    }

    /**
     * Draws nothing. It registers a touch region of the frame's bounds size, centred on the bounds
     * centre, and passes align on as the region's tag. It needs hudButtons and a frame of 0 or
     * more.
     */
    static void drawCentered(Animation sprite, int frame, int x, int y, int align) {
        if (sprite != null && hudButtons != null && frame >= 0) {
            int w = measureWidth(sprite, frame);
            int h = measureHeight(sprite, frame);
            int x1 = x + textOffsetX;
            int y1 = y + textOffsetY;
            hudButtons.addPointerRegion(x1 - w / 2, y1 - h / 2, w, h, align);
        }
    }

    /**
     * Sets touch button buttonId to a box sized from frame 12 of the sprite, centred at the given
     * point, whatever frame is passed; frame and extra are not read.
     */
    static void drawCenteredAlt(Animation sprite, int frame, int x, int y, int buttonId, int extra) {
        if (sprite != null && hudButtons != null) {
            int w = measureWidth(sprite, 12);
            int h = measureHeight(sprite, 12);
            int x1 = x + textOffsetX;
            int y1 = y + textOffsetY;
            hudButtons.setButton(buttonId, x1 - w / 2, y1 - h / 2, w, h, 1);
        }
    }

    /**
     * Registers touch regions for the cells of one map layer whose type field is 207. Each cell
     * supplies the sheet index (5), animation (6) and position (2 and 3).
     */
    static void drawTiles(int layer, int unused) {
        if (hudButtons != null && mapCells != null && layer >= 0 && layer < mapCells.length) {
            int maxColumn = 0;
            // In modes 20 and 28, a cell's column decides whether it is skipped; mode 20 allows
            // columns up to 8 and mode 28 up to 4, checked against colorTable.
            if (mode2 == 20) {
                maxColumn = 9;
            } else if (mode2 == 28) {
                maxColumn = 5;
            }
            for (int cell = 0; cell < mapCells[layer].length; ++cell) {
                // Java integer division truncates toward zero, so cells 0, 1 and 2 all give column
                // 0 and cell 3 gives column 1.
                column = (cell - 1) / 2;
                if ((mode2 != 20 || column <= colorTable[0] || column > maxColumn - 1)
                        && (mode2 != 28 || (colorTable[1] != 0 || column != 0)
                                && (column <= colorTable[1] - 9 || column > maxColumn - 1))
                        && mapCells[layer][cell][0] == 207) {
                    short tileIndex = mapCells[layer][cell][5];
                    short frameS = mapCells[layer][cell][6];
                    short tileX = mapCells[layer][cell][2];
                    short tileY = mapCells[layer][cell][3];
                    String urlOperator = midlet.getAppProperty("URL-OPERATOR");
                    if ((layer != 9 || bonusReady || mapCells[layer][cell][1] != 6 || !firstRun)
                            && (layer != 5 || mapCells[layer][cell][1] != 5 || urlOperator.compareTo("0") != 0)) {
                        // On the first run, reaching column 1 of layer 4 ends the whole scan, so
                        // no later cells of that layer get regions.
                        if (layer == 4 && column == 1 && firstRun) {
                            return;
                        }
                        drawCentered(spriteSheets[tileIndex], spriteSheets[tileIndex].getAnimFrame(frameS, 0), tileX,
                                tileY, 53);
                    }
                }
            }
        }
    }

    /**
     * Picks the hint icon frame, 10 when hoverState is 0 and 9 otherwise. It draws the icon only
     * while transitionTimer2 is -1 or less.
     */
    private static void updateHint() {
        if (hoverState >= 0 && hoverState == 0) {
            if (hoverState == 0) {
                iconIndexA = 10;
            }
        } else {
            iconIndexA = 9;
        }
        if (transitionTimer2 <= -1) {
            drawSpriteAt(actors2[0], iconIndexA, LevelConfig.hintIconX, LevelConfig.hintIconY);
        }
    }

    /**
     * Chooses the action icon for the player's kind. Kind 18 uses frames 13 and 14, kind 0 uses 11
     * and 12, and kind 8 uses 15 and 16; the second of each pair is the hovered one. Frames 23 and
     * 24 replace them in one flagged player state.
     */
    private static void updateButtons() {
        switch (Geometry.player.kind) {
            case 18: {
                if (!blockedA && !blockedF) {
                    if (blockedB && Geometry.player.flags2 == 196608 &&
                            Geometry.player.mode == 317) {
                        if (hoverState >= 0 && hoverState == 1) {
                            if (hoverState == 1) {
                                iconIndexB = 24;
                            }
                        } else {
                            iconIndexB = 23;
                        }
                    } else if (hoverState >= 0 && hoverState == 1) {
                        if (hoverState == 1) {
                            iconIndexB = 14;
                        }
                    } else {
                        iconIndexB = 13;
                    }
                } else {
                    iconIndexB = -1;
                }
                break;
            }
            case 0: {
                if (!blockedA && !blockedC && !blockedE) {
                    if (blockedB && Geometry.player.flags2 == 196608 &&
                            Geometry.player.mode == 317) {
                        if (hoverState >= 0 && hoverState == 1) {
                            if (hoverState == 1) {
                                iconIndexB = 24;
                            }
                        } else {
                            iconIndexB = 23;
                        }
                    } else if (hoverState >= 0 && hoverState == 1) {
                        if (hoverState == 1) {
                            iconIndexB = 12;
                        }
                    } else {
                        iconIndexB = 11;
                    }
                } else {
                    // Blocking kind 0 also cancels any pending press animation this frame.
                    iconIndexB = -1;
                    flagL = false;
                }
                break;
            }
            default: {
                iconIndexB = -1;
                break;
            }
            // Kind 4 keeps whatever icon was chosen on an earlier call.
            case 4: {
                break;
            }
            case 8: {
                if (!blockedD && !blockedG) {
                    if (hoverState >= 0 && hoverState == 1) {
                        if (hoverState == 1) {
                            iconIndexB = 16;
                        }
                    } else {
                        iconIndexB = 15;
                    }
                } else {
                    iconIndexB = -1;
                }
                break;
            }
        }
        // With no press pending, the plain icon is drawn and the hold counter resets. A -1 icon
        // draws nothing.
        if (!flagL) {
            holdFrames = 0;
            drawSpriteAt(actors2[0], iconIndexB, LevelConfig.actionIconX, LevelConfig.actionIconY);
        } else {
            ++holdFrames;
            // Key codes 121, 125 and 123 map to icon bases 11, 15 and 13. Any other key draws the
            // plain icon and stops the animation.
            switch (holdKey) {
                case 121: {
                    holdIcon = 11;
                    break;
                }
                case 125: {
                    holdIcon = 15;
                    break;
                }
                case 123: {
                    holdIcon = 13;
                    break;
                }
                default: {
                    drawSpriteAt(actors2[0], iconIndexB, LevelConfig.actionIconX, LevelConfig.actionIconY);
                    holdIcon = -1;
                    holdFrames = 0;
                    break;
                }
            }
            // For example, with holdKey 121, frames 1 to 3 draw icon 12 and frames 4 to 6 draw
            // icon 11. On frame 6 the counter wraps to 0.
            if (holdFrames <= 3 && holdIcon != -1) {
                drawSpriteAt(actors2[0], holdIcon + 1, LevelConfig.actionIconX, LevelConfig.actionIconY);
            } else if (holdFrames <= 6 && holdIcon != -1) {
                drawSpriteAt(actors2[0], holdIcon, LevelConfig.actionIconX, LevelConfig.actionIconY);
                if (holdFrames == 6) {
                    holdFrames = 0;
                }
            }
            // The press request is used up here, so the caller must set flagL and holdKey again
            // each frame to keep the animation running.
            flagL = false;
            holdKey = -1;
        }
    }

    /**
     * Takes the third field of the first of the 20 triggers that is set (its first field is not
     * -1) and has type 0, 1 or 3. It stores -1 when none matches.
     */
    static void findFirstActive() {
        for (int i1 = 0; i1 < 20; ++i1) {
            if (Script.triggers[i1][0] != -1 && (Script.triggers[i1][1] == 0 || Script.triggers[i1][1] == 1
                    || Script.triggers[i1][1] == 3)) {
                activeIndex = Script.triggers[i1][2];
                return;
            }
        }
        activeIndex = -1;
    }

    static void clearActive() {
        activeIndex = -1;
    }

    static void checkEvent() {
        // Only unit kinds 19 and 25 open a dialog choice; any other kind, or no unit, clears it to
        // -1.
        if (Geometry.lastUnit != null && (Geometry.lastUnit.kind == 19 || Geometry.lastUnit.kind == 25)) {
            dialogSelect = Geometry.lastUnit.kind;
        } else {
            dialogSelect = -1;
        }
    }

    static void drawLabels() {
        if (actors2 != null && actors2[1] != null) {
            // Registers the two touch buttons at the saved button positions, tagged -6 and -7.
            drawCentered(actors2[1], actors2[1].getAnimFrame(17, 0), buttonX1, buttonY1, -6);
            drawCentered(actors2[1], actors2[1].getAnimFrame(11, 0), buttonX2, buttonY2, -7);
        }
    }

    static void drawHud() {
        if (actors2 != null && actors2[1] != null) {
            drawCentered(actors2[1], actors2[1].getAnimFrame(20, 0), LevelConfig.hudSlot1X, LevelConfig.hudSlot1Y, 53);
            drawCentered(actors2[1], actors2[1].getAnimFrame(17, 0), LevelConfig.hudSlot2X, LevelConfig.hudSlot2Y, 53);
            drawCentered(actors2[1], actors2[1].getAnimFrame(11, 0), LevelConfig.hudSlot3X, LevelConfig.hudSlot3Y, 53);
            if (level < 9) {
                drawCentered(actors2[1], actors2[1].getAnimFrame(11, 0), LevelConfig.hudSlot4X,
                        LevelConfig.hudSlot4Y, 53);
            }
            // The region size comes from frame 1's bounds. It is placed twice, flush with the
            // bottom-left and bottom-right corners of the fixed 800 by 480 area.
            int hudW = measureHeight(actors2[1], actors2[1].getAnimFrame(1, 0));
            int hudH = measureHeight(actors2[1], actors2[1].getAnimFrame(1, 0));
            hudButtons.addPointerRegion(0, 480 - hudH, hudW, hudH, 53);
            // Below level 9 the fifth slot uses its configured spot; from level 9 on it is centred
            // at x 400.
            if (level < 9) {
                drawCentered(actors2[1], actors2[1].getAnimFrame(17, 0), LevelConfig.hudSlot5X,
                        LevelConfig.hudSlot5Y, 53);
            } else {
                drawCentered(actors2[1], actors2[1].getAnimFrame(17, 0), 400, LevelConfig.hudSlot5Y, 53);
            }
            hudButtons.addPointerRegion(800 - hudW, 480 - hudH, hudW, hudH, 53);
        }
    }

    static void drawFooter() {
        if (actors2 != null && actors2[1] != null) {
            drawCentered(actors2[1], actors2[1].getAnimFrame(17, 0), LevelConfig.footerSlot1X,
                    LevelConfig.footerSlot1Y, 53);
            drawCentered(actors2[1], actors2[1].getAnimFrame(11, 0), LevelConfig.footerSlot2X,
                    LevelConfig.footerSlot2Y, 53);
            drawCentered(actors2[1], actors2[1].getAnimFrame(11, 0), LevelConfig.footerSlot3X,
                    LevelConfig.footerSlot3Y, 53);
        }
    }

    private static void drawBlinking() {
        // Bit 512 of the clock turns the label on and off about every half second without any
        // counter. The clip and palette are saved first and restored after, so the caller's
        // drawing state is unchanged.
        if ((System.currentTimeMillis() & 512L) != 0L) {
            savedX1 = clipTop(screenGraphics);
            savedY1 = clipLeft(screenGraphics);
            savedX2 = clipHeight(screenGraphics);
            savedY2 = clipWidth(screenGraphics);
            setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            savedAlpha = sprites[80].getPalette();
            sprites[80].setPalette(2);
            sprites[80].drawString(screenGraphics, getLabel(19), ScreenSize.halfScreenWidth, blinkY, 33);
            sprites[80].setPalette(savedAlpha);
            setClipRect(screenGraphics, savedX1, savedY1, savedX2, savedY2);
        }
    }

    /**
     * Creates the slot's Movement the first time it is used, then restarts it on the given frame,
     * looping (-1) at the origin.
     */
    private static void initAnimation(int slot, Animation sprite, int frame, int unused1, int unused2) {
        if (slot >= 0 && slot < 7 && layers[slot] == null && sprite != null && frame >= 0) {
            layers[slot] = new Movement(sprite, 0, 0);
        }
        layers[slot].setAnimation(frame, -1);
        layers[slot].x = 0;
        layers[slot].y = 0;
    }

    /**
     * Advances one animation slot each frame. When cond1 equals cond2, a slot showing matchValue
     * switches to setValue and plays it once. Otherwise it is forced back to looping matchValue. A
     * finished once-only animation falls back to looping resetValue.
     */
    private static void updateAnimation(int slot, int cond1, int cond2, int matchValue, int setValue, int resetValue,
            int drawX, int drawY, Animation sprite, String text) {
        if (slot >= 0 && slot < 7 && layers[slot] != null) {
            if (cond1 == cond2) {
                if (layers[slot].animIndex == matchValue) {
                    layers[slot].setAnimation(setValue, 1);
                }
            } else if (layers[slot].animIndex != matchValue) {
                layers[slot].setAnimation(matchValue, -1);
            }
            if (layers[slot].isFinished()) {
                layers[slot].setAnimation(resetValue, -1);
            }
            layers[slot].x = drawX;
            layers[slot].y = drawY;
            layers[slot].draw();
            // The text is shifted by the current frame's x offset, so a label follows the animated
            // sprite.
            if (sprite != null && text != null) {
                int e1 = layers[slot].frameIndex;
                int d1 = layers[slot].animIndex;
                int c1 = layers[slot].sprite.getFrameOffsetX(d1, e1);
                sprite.drawString(screenGraphics, text, drawX + c1, drawY, 3);
            }
            // The animation advances only after drawing, so the frame shown is the one that was
            // current on entry.
            layers[slot].update(frameDelta);
        }
    }

    private static void updateTimer() {
        // Counts up only while the pointer hovers over the selected entry's own region.
        if (selectedIndex >= 0 && hudButtons != null && hudButtons.getHoverRegion() == selectedIndex) {
            ++blinkCounter;
        }
        // After enough hovering frames the counter resets and the hover is cleared. Entries 0 and
        // 1 are also deselected when their flag value matches the current keyLeftHeld or fadeIn
        // setting.
        if (blinkCounter >= 4) {
            blinkCounter = -1;
            switch (selectedIndex) {
                case 0: {
                    if ((keyLeftHeld && itemFlags[selectedIndex] == 11) || (!keyLeftHeld
                            && itemFlags[selectedIndex] == 12)) {
                        selectedIndex = -1;
                    }
                    break;
                }
                case 1: {
                    if ((fadeIn && itemFlags[selectedIndex] == 14) || (!fadeIn
                            && itemFlags[selectedIndex] == 15)) {
                        selectedIndex = -1;
                    }
                    break;
                }
                default:
                    break;
            }
            hudButtons.resetHover(-1);
        }
        // With nothing selected the counter stays at rest, so a new selection starts counting from
        // -1.
        if (selectedIndex < 0) {
            blinkCounter = -1;
        }
    }
}
