/*
 * Screen-state handlers for a Canvas-based game menu system. Each handler takes a state code: 0
 * sets up its menu, 1 reads input and advances the transition each frame, 2 paints, 3 (main menu
 * only) runs on leaving, and 4 keeps music 8 playing. The handlers share static fields:
 * selectedIndex indexes itemFlags, nextState and menuCursor name the destination, and phase,
 * transitionTimer and needsRedraw drive the transition. A select key on an entry either toggles a
 * setting in place, opens a confirmation dialog whose answer is handled on a later frame through
 * backPressed and anchorZ, or starts a transition through startTransition or setPendingKey.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All screen state is static, so every handler, including the instance ones, reads and writes the
 * same fields, and a value left by one screen is still there when the next screen's state 0 runs.
 */
public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    /**
     * The anchorZ values tested after backPressed (46, 47, 20, 60, 62, 67) match the label ids
     * passed to openDialog. They are acted on only together with decodedCount == 1.
     */
    public static int stage, returnScreen, level, frameIndex, selectedIndex, decodedCount, flagOffset, transitionTimer2, cameraX, cameraY;
    public static boolean isPlaying, gameOver, contentLoaded, exitRequested2, hasSavedLevel, bonusReady, needsRedraw;
    public static int[] colorTable;
    /**
     * Amount subtracted from transitionTimer2 on each main-menu frame while the exit countdown
     * runs; the countdown ends on the frame the timer drops below zero.
     */
    public static final int transitionStep;
    public static Animation[] sprites;
    public static Graphics screenGraphics = null;
    static int phase, itemWidth, container_w, container_h, exitFlag, frameDelta;
    /**
     * Logical screen size used for centering: screenWidth2 >> 1 gives x = 400, and the corner
     * buttons are placed against 800 and 480.
     */
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    static Animation[] actors2;
    private static int lastScene, frameCount, menuCursor, scrollY, exitCode, scrollOffset, itemCount, visibleCount, nextState, boundZ, anchorZ, transitionTimer, projectileCount, transitionDelay, bottomLineY, pageIndex, menuPage, cheatIndexA, cheatIndexB, labelPosX, labelPosY, textBottom, animSpeed, animStep;
    private static boolean dialogOpen, dialogReady, paused, finishing, backPressed, hasPointer, keyLeftHeld, fadeIn, resetPending, hintShown, isSelecting, gameFinished, cheatArmed, bonusAwarded, ending, firstRun, bonusUnlocked, exitRequested, transitioning, forceRedraw;
    private static byte[] tileData, auxData;
    /**
     * Each itemFlags entry keeps a label id in its low 28 bits, and its top bit marks the entry as
     * disabled. cheatSequenceA and cheatSequenceB hold key codes in the order they must be
     * pressed.
     */
    private static int[] xOffsets, idList, stepTable, activeMenu, widths, mainLayout, titleLayout, settingsLayout, ids, cursorMemory, scoreTable, itemFlags, colWidths, flagData, cursorLayout, cheatSequenceA, cheatSequenceB, mapRight, itemMenuItems;
    private static short[][][] mapLayers;
    private static short[][] activeItems;
    private static Movement[] sprites2;
    private static String messageText, currentPath;
    private static short[] wrappedLines;
    private static MIDlet midlet;
    private static Movement activeLayer;
    private static Movement bannerSprite;
    private static Movement buttonSprite;
    private static Movement focusSprite;

    /**
     * Advances two key-sequence matchers by one key per call and returns true only on the call
     * that completes a sequence. Finishing A flips cheatArmed and shows label 48 when armed or 53
     * when disarmed. B is checked only while armed, and finishing it writes colorTable and saves
     * progress.
     */
    private static boolean checkCheatSequence() {
        int key = findHeldKey();

        // A frame with no held key (-1) never resets progress, so keys may be spread over frames.
        // A wrong key resets the index to 0; for example, three matching keys followed by any
        // other key start A over.
        if (key == cheatSequenceA[cheatIndexA]) {
            cheatIndexA++;
            if (cheatIndexA == cheatSequenceA.length) {
                cheatIndexA = 0;
                cheatArmed = !cheatArmed;
                exitRequested2 = true;
                if (cheatArmed)
                    openTitle(getLabel(48));
                else
                    openTitle(getLabel(53));

                return true;
            }
        } else if (key != -1) {
            cheatIndexA = 0;
        }

        // Both matchers see the same key in one call. After A completes and arms, the return above
        // skips B for that frame.
        if (cheatArmed && key == cheatSequenceB[cheatIndexB]) {
            cheatIndexB++;

            if (cheatIndexB == cheatSequenceB.length) {
                cheatIndexB = 0;
                // Writes the first two colorTable entries and sets hasSavedLevel before
                // saveProgress runs, then returns true so the caller sees the sequence fired.
                colorTable[0] = 8;
                colorTable[1] = 14;
                hasSavedLevel = true;
                saveProgress();
                return true;
            }
        } else if (key != -1) {
            cheatIndexB = 0;
        }

        return false;
    }

    /**
     * Drops the references to the four shared Movement sprites; code that uses them afterwards
     * must reassign them first.
     */
    private static void clearSprites() {
        activeLayer = null;
        bannerSprite = null;
        buttonSprite = null;
        focusSprite = null;
    }

    /**
     * Settings-style menu. Entries 11/12 and 14/15 are toggle pairs swapped in place with
     * replaceInQueue, entry 37 opens confirmation dialog 46, and entry 38 moves to state 4 with
     * cursor 10.
     */
    private static void handleMainState(int state) {
        if (state == 0) {
            initMenu(3, settingsLayout, Pixelated.menuSpacing);
            initSelectSprites(mapLayers[2]);
            loadMenuLayer(0, 9, 0, 9, 0, 3);

            // Entry 37 is removed when this is the first run and the bonus is not ready. Entry 29
            // is always removed from this menu.
            if (!bonusReady && firstRun) removeFromQueue(37, true);

            removeFromQueue(29, true);
            // Makes each toggle show the label for its current value. With keyLeftHeld false,
            // entry 11 becomes 12, and selecting 12 later swaps it back to 11 and sets the flag
            // true.
            if (!keyLeftHeld) replaceInQueue(11, 12);
            if (!fadeIn) replaceInQueue(14, 15);
            animSpeed = 1;
            animStep = 0;
            ending = true;
            needsRedraw = true;
            resetTransition();
            setPending(2, 0, false);
        }

        if (state == 1) {
            // Dialog answers arrive here on a later frame. When backPressed is set, input
            // navigation is skipped for that frame and only the answer is acted on.
            if (backPressed) {
                backPressed = false;
                animStep = 0;
                animSpeed = 1;

                // A confirmed dialog 46 resets settings and the first-run flags, reloads settings,
                // removes entry 37 and opens level 47.
                if (anchorZ == 46 && decodedCount == 1) {
                    resetSettings();
                    hasPointer = false;
                    firstRun = true;
                    bonusUnlocked = false;
                    exitRequested = false;
                    loadSettings();
                    removeFromQueue(37, true);
                    openLevel(47);
                    exitRequested2 = true;
                } else if (anchorZ == 47) {
                    nextState = 4;
                    menuCursor = 6;
                }
            } else {
                // Select keys are 18, 5 and 11; key 19 acts as back. ending is set true on entry
                // and cleared when a back transition starts, so further selects are ignored once
                // leaving.
                navigate();
                int key = findHeldKey();

                // the low 28 bits of an entry hold its label id
                if ((key == 18 || key == 5 || key == 11) && ending) {
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 37) {
                        queueSound(28);
                        nextState = 2;
                        openDialog(46, 0, false);
                        if (nextState == 2) {
                            phase = 3;
                        } else {
                            phase = 2;
                            transitionTimer = 1000;
                            ending = true;
                        }
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 11) {
                        replaceInQueue(11, 12);
                        clearScreen();
                        keyLeftHeld = false;
                        hasPointer = true;
                        loadSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 12) {
                        replaceInQueue(12, 11);
                        keyLeftHeld = true;
                        Movement.stopChannel(0);
                        Movement.playSound(0, 28, 1, 100, soundPriorityOf(28));
                        hasPointer = true;
                        loadSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 14) {
                        replaceInQueue(14, 15);
                        stopIfIdle(0);
                        fadeIn = false;
                        hasPointer = true;
                        loadSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 15) {
                        replaceInQueue(15, 14);
                        fadeIn = true;
                        playMusic(8, true);
                        hasPointer = true;
                        loadSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 38) {
                        nextState = 4;
                        menuCursor = 10;
                        boundZ = 3;
                    }
                } else if (key == 19 && phase != 0 && phase != 2 && transitionTimer != 0) {
                    nextState = 4;
                    menuCursor = 25;
                    if (nextState == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        transitionTimer = 1000;
                        ending = false;
                    }
                }
            }
            // A non-negative exitCode forces the transition to count as finished in phase 3, so
            // startTransition runs this frame whatever the timer holds.
            boolean transitionDone = advanceTransition(frameDelta);
            if (exitCode >= 0) {
                transitionDone = true;
                phase = 3;
            }

            if (transitionDone) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(nextState, menuCursor, activeMenu);
                }
            }
            // needsRedraw is set unconditionally after the options refresh, so state 2 repaints on
            // every frame.
            refreshOptions();
            needsRedraw = true;
            updateTransition(true);
        }

        // Paints pages 2 and 9, then label 32 centered at x = 400 on bottomLineY with anchor 3.
        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(9);
            sprites[80].drawString(screenGraphics, getLabel(32), screenWidth2 >> 1, bottomLineY, 3);
            needsRedraw = false;
        }

        if (state == 4)
            playMusic(8, true);
    }

    /**
     * Two-choice screen. Entry 35 sets flagOffset to 0 and entry 36 sets it to 1, and any select
     * then heads for state 1 with cursor 14, using idList as the active menu.
     */
    private static void handleTitleState(int state) {
        if (state == 0) {
            initMenu(-1, titleLayout, Pixelated.menuSpacing);
            if (firstRun) removeFromQueue(36, false);
            setPending(2, 0, false);
            animSpeed = 1;
            animStep = 0;
            needsRedraw = true;
            loadMenuLayer(-1, 4, 0, 4, 0, 3);
            resetTransition();
            initSelectSprites(mapLayers[2]);
            selectedIndex = 0;
        }

        if (state == 1) {
            navigate();
            int key = findHeldKey();

            if ((key == 18 || key == 5 || key == 11) && ending) {
                // Any other entry leaves flagOffset as it was but still starts the transition.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 35)
                    flagOffset = 0;
                else if ((itemFlags[selectedIndex] & 0xfffffff) == 36)
                    flagOffset = 1;

                nextState = 1;
                menuCursor = 14;
                activeMenu = idList;
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = false;
                }
            } else if (key == 19 && phase != 0 && phase != 2 && transitionTimer != 0) {
                phase = 2;
                transitionTimer = 1000;
                nextState = 4;
                menuCursor = 6;
            }

            boolean transitionDone = advanceTransition(frameDelta);
            if (transitionDone) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(nextState, menuCursor, activeMenu);
                }
            }
            // Forces a repaint every frame, as in the settings menu.
            needsRedraw = true;
        }

        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(4);
            sprites[80].drawString(screenGraphics, getLabel(34), screenWidth2 >> 1, bottomLineY, 3);
            setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);

            // The first-run notice temporarily switches font 79 to style 0, wraps label 176 to the
            // screen width less two text margins, draws it centered at y = 250 + noticeOffsetY,
            // and then restores the saved style.
            if (firstRun) {
                int style = sprites[79].getStyle();
                sprites[79].setStyle(0);
                messageText = getLabel(176);
                wrappedLines = sprites[79].wrapText(messageText, screenWidth2 - 2 * Layout.textMargin, false);
                int lineGap = sprites[79].getLineGap();
                sprites[79].lineGap = lineGap;
                sprites[79].drawWrappedText(screenGraphics, messageText, wrappedLines, screenWidth2 >> 1, 250 + Metrics.noticeOffsetY, 0, 999, 3, -1, false);
                sprites[79].setStyle(style);
                sprites[79].lineGap = lineGap;
            }
            needsRedraw = false;
        }

        if (state == 4)
            playMusic(8, true);
    }

    /**
     * Main menu. It can throw ConnectionNotFoundException because entry 65 hands currentPath to
     * MIDlet.platformRequest.
     */
    private void handleMenuState(int state) throws ConnectionNotFoundException {
        if (state == 0) {
            stopIfIdle(0);
            initMenu(4, mainLayout, Metrics.mainMenuSpacing);

            // Entry 65 exists only when currentPath is set and differs from "0"; entry 66 exists
            // only up to stage 8.
            if (currentPath == null || currentPath.equals("0")) removeFromQueue(65, true);

            if (stage > 8) removeFromQueue(66, true);

            setPending(2, 0, false);
            animSpeed = 1;
            animStep = 0;
            // Clears the remembered cursor in slot 3, then places the five menu actors in slots 2
            // to 6 with their starting frames.
            cursorMemory[3] = 0;
            needsRedraw = true;
            placeActor(2, actors2[1], 20, 0, 0);
            placeActor(3, actors2[1], 17, 0, 0);
            placeActor(4, actors2[1], 11, 0, 0);
            placeActor(5, actors2[1], 11, 0, 0);
            placeActor(6, actors2[1], 17, 0, 0);
        }

        // On leaving, the selection is remembered in cursorMemory[4] only when the last scene was
        // 12. Otherwise both it and hintShown are reset.
        if (state == 3) {
            if (lastScene == 12) {
                cursorMemory[4] = selectedIndex;
            } else {
                cursorMemory[4] = 0;
                hintShown = false;
            }

            transitioning = false;
        }

        if (state == 1) {
            // Exit countdown after dialog 62 or 67 is confirmed. Each frame subtracts
            // transitionStep, and the frame it goes negative calls startReturn for 67 or
            // startAdvance otherwise. For example, a delay of 10 and step of 3 give 7, 4, 1, then
            // -2, which fires on the fourth frame. Return screen 22 bypasses the countdown.
            if (transitionTimer2 >= 0 && returnScreen != 22) {
                transitionTimer2 -= transitionStep;

                if (transitionTimer2 < 0) {
                    if (anchorZ == 67)
                        startReturn();
                    else
                        startAdvance();
                } else {
                    needsRedraw = false;
                }
            } else {
                if (backPressed) {
                    backPressed = false;
                    animStep = 0;
                    animSpeed = 1;

                    // Confirming dialog 20 sets exitFlag to -1 and returns at once, and state 2
                    // also skips painting in that case.
                    if (anchorZ == 20 && decodedCount == 1) {
                        exitFlag = -1;
                        return;
                    } else if (anchorZ == 60 && decodedCount == 1) {
                        activeMenu = stepTable;
                        menuCursor = 6;
                        setPendingKey(4);
                    } else if (anchorZ == 62 && decodedCount == 1) {
                        transitionTimer2 = transitionDelay;
                        cameraX = halfScreenWidth;
                        cameraY = halfScreenHeight;
                        clearPending();
                        needsRedraw = true;
                        transitioning = true;
                        return;
                    } else if (anchorZ == 67 && decodedCount == 1) {
                        transitionTimer2 = transitionDelay;
                        cameraX = halfScreenWidth;
                        cameraY = halfScreenHeight;
                        clearPending();
                        needsRedraw = true;
                        transitioning = true;
                        return;
                    }
                } else {
                    moveSelection();
                    int key = findHeldKey();

                    if (key == 18 || key == 5 || key == 11) {
                        queueSound(28);
                        // Entry 65 opens currentPath through the platform, then sets exitFlag to
                        // -1 and clears the selection to -1.
                        if ((itemFlags[selectedIndex] & 0xfffffff) == 65) {
                            String path = currentPath;
                            midlet.platformRequest(path);
                            exitFlag = -1;
                            selectedIndex = -1;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 58) {
                            nextState = 4;
                            setNextScene();
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 28) {
                            nextState = 4;
                            menuCursor = 12;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 29) {
                            nextState = 4;
                            menuCursor = 26;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 59) {
                            nextState = 2;
                            openDialog(62, 0, false);
                            resetPending = true;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 66) {
                            nextState = 2;
                            openDialog(67, 0, false);
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 63) {
                            nextState = 2;
                            openDialog(60, 0, false);
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 30) {
                            nextState = 2;
                            openDialog(20, 0, false);
                        }
                    } else if (key == 19) {
                        queueSound(26);
                        setNextScene();
                    }
                    // Runs only on ordinary input frames; countdown frames and dialog-answer
                    // frames skip it.
                    updateTransition(true);
                }
            }
        }

        if (state == 2) {
            if (anchorZ == 20 && decodedCount == 1)
                return;

            needsRedraw = true;

            // During the countdown the screen is cleared and drawFrame runs only while the timer
            // is still within one step of transitionDelay. With delay 10 and step 3 that is only
            // while it reads 7 or more. Every countdown frame ends with releaseRedraw.
            if (transitionTimer2 >= 0 && returnScreen != 22) {
                if (transitionTimer2 >= transitionDelay - transitionStep) {
                    Renderer.clear(0);
                    drawFrame();
                }
                releaseRedraw();
                return;
            }

            if (needsRedraw || forceRedraw) {
                // Items are not painted while exitRequested2 is set, while cursor 6 is the
                // destination, or while transitioning.
                if (!exitRequested2 && menuCursor != 6) {
                    if (transitioning)
                        return;

                    int width, height;
                    actors2[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                    sprites[80].setStyle(0);
                    sprites[80].drawString(screenGraphics, getLabel(56), screenWidth2 >> 1, Pixelated.menuTitleY + 10, 3);
                    // Paints at most min(itemCount, visibleCount) entries and wraps the position
                    // by itemCount. For example, with 6 items and scrollOffset 4, index 3 maps to
                    // item 7 % 6 = 1. A negative remainder, which Java's % gives for a negative
                    // sum, is skipped.
                    for (int index = 0; index < (itemCount < visibleCount ? itemCount : visibleCount); index++) {
                        int item;
                        if ((item = (scrollOffset + index) % itemCount) < 0)
                            continue;

                        // With no scoreTable, the label is label 0, a space and the 1-based
                        // position, such as label 0 followed by " 3" for item 2.
                        final String str = scoreTable != null ? getLabel(itemFlags[item] & 0xfffffff) : new StringBuffer().append(getLabel(0)).append(" ").append(item + 1).toString();

                        sprites[80].prepareText(str.toUpperCase(), null);
                        int highlight = 0;

                        // the top bit marks a disabled entry, which is never highlighted
                        if ((itemFlags[item] & 0x80000000) != Integer.MIN_VALUE && (index + scrollOffset) == selectedIndex) {
                            sprites[80].setStyle(1);
                            highlight = 5;
                        } else {
                            sprites[80].setStyle(0);
                        }

                        // From stage 9, entry 66 was removed in state 0, so the layout has six
                        // slots (0 to 5) instead of seven (0 to 6), and each later slot shifts
                        // down by one.
                        if (stage >= 9) {
                            switch (item) {
                                case 0:
                                    updateAnimation(2, selectedIndex, 0, 20, 21, 22, Layout.option0X, Layout.option0Y, sprites[80], str.toUpperCase());
                                    break;
                                case 1:
                                    updateAnimation(3, selectedIndex, 1, 17, 18, 19, Layout.option1X, Layout.option1Y, sprites[80], str.toUpperCase());
                                    break;
                                case 2:
                                    updateAnimation(4, selectedIndex, 2, 11, 12, 13, Layout.option2X, Layout.option2Y, sprites[80], str.toUpperCase());
                                    break;
                                case 3:
                                    // Bottom-left button drawn from actor frames: frame 6 when
                                    // highlighted, else frame 5, placed at y = 480 minus the
                                    // height of frame 5.
                                    height = actors2[1].getFrameHeight(actors2[1].getFrame(5, 0));
                                    if (highlight > 0)
                                        actors2[1].paintFrame(screenGraphics, 6, 0, 0, 480 - height, 0, 0, 0);
                                    else
                                        actors2[1].paintFrame(screenGraphics, 5, 0, 0, 480 - height, 0, 0, 0);
                                    break;
                                case 4:
                                    if (stage < 9) {
                                        updateAnimation(6, selectedIndex, 5, 17, 18, 19, Layout.option5X, Layout.option5Y, sprites[80], str.toUpperCase());
                                        break;
                                    }
                                    // In this layout slot 4 is drawn with its x fixed at 400.
                                    updateAnimation(6, selectedIndex, 5, 17, 18, 19, 400, Layout.option5Y, sprites[80], str.toUpperCase());
                                    break;
                                case 5:
                                    // Bottom-right button: frame 2 when highlighted, else frame 1,
                                    // placed at x = 800 and y = 480 minus the size of frame 1.
                                    width = actors2[1].getFrameWidth(actors2[1].getFrame(1, 0));
                                    height = actors2[1].getFrameHeight(actors2[1].getFrame(1, 0));
                                    if (highlight > 0)
                                        actors2[1].paintFrame(screenGraphics, 2, 0, 800 - width, 480 - height, 0, 0, 0);
                                    else
                                        actors2[1].paintFrame(screenGraphics, 1, 0, 800 - width, 480 - height, 0, 0, 0);
                                    break;
                            }
                        } else {
                            switch (item) {
                                case 0:
                                    updateAnimation(2, selectedIndex, 0, 20, 21, 22, Layout.option0X, Layout.option0Y, sprites[80], str.toUpperCase());
                                    break;
                                case 1:
                                    updateAnimation(3, selectedIndex, 1, 17, 18, 19, Layout.option1X, Layout.option1Y, sprites[80], str.toUpperCase());
                                    break;
                                case 2:
                                    updateAnimation(4, selectedIndex, 2, 11, 12, 13, Layout.option2X, Layout.option2Y, sprites[80], str.toUpperCase());
                                    break;
                                case 3:
                                    updateAnimation(5, selectedIndex, 3, 11, 12, 13, Layout.option3X, Layout.option3Y, sprites[80], str.toUpperCase());
                                    break;
                                case 4:
                                    height = actors2[1].getFrameHeight(actors2[1].getFrame(5, 0));
                                    if (highlight > 0)
                                        actors2[1].paintFrame(screenGraphics, 6, 0, 0, 480 - height, 0, 0, 0);
                                    else
                                        actors2[1].paintFrame(screenGraphics, 5, 0, 0, 480 - height, 0, 0, 0);
                                    break;
                                case 5:
                                    updateAnimation(6, selectedIndex, 5, 17, 18, 19, Layout.option5X, Layout.option5Y, sprites[80], str.toUpperCase());
                                    break;
                                case 6:
                                    width = actors2[1].getFrameWidth(actors2[1].getFrame(1, 0));
                                    height = actors2[1].getFrameHeight(actors2[1].getFrame(1, 0));
                                    if (highlight > 0)
                                        actors2[1].paintFrame(screenGraphics, 2, 0, 800 - width, 480 - height, 0, 0, 0);
                                    else
                                        actors2[1].paintFrame(screenGraphics, 1, 0, 800 - width, 480 - height, 0, 0, 0);
                                    break;
                            }
                        }
                    }
                }
                // Clears the repaint request even when the item loop was skipped.
                needsRedraw = false;
            }
        }
    }

    /**
     * Always targets state 4. Return screen 12 goes to cursor 21 once if a hint was shown,
     * clearing the hint, and to cursor 14 otherwise. Return screen 22 also sets isSelecting, and
     * any screen other than 12 returns to itself.
     */
    private static void setNextScene() {
        nextState = 4;

        if (returnScreen == 22) isSelecting = true;
        if (returnScreen == 12) {
            if (hintShown) {
                hintShown = false;
                menuCursor = 21;
            } else
                menuCursor = 14;
        } else menuCursor = returnScreen;
    }

    /**
     * Scrolling credits text. Return screens 27 and 17 ignore back and continue with key 18
     * instead, and other return screens leave through back to cursor 25.
     */
    private void handleHelpState(int state) {
        if (state == 0) {
            if (returnScreen == 27 || returnScreen == 17)
                setPending(-1, 4, false);
            else
                setPending(2, -1, false);

            // Substitutes the MIDlet-Version application property into label 70 and wraps it once
            // here, so state 1 and state 2 reuse wrappedLines without rewrapping.
            messageText = formatMessage(getLabel(70), new String[]{midlet.getAppProperty("MIDlet-Version")});
            wrappedLines = sprites[79].wrapText(messageText, screenWidth2 - 2 * Layout.textMargin, false);
            // The text starts just above the bottom margin and scrolls upward.
            scrollY = screenHeight2 - Layout.creditsBottomMargin;
        }

        if (state == 1) {
            int key = findHeldKey();
            playMusic(8, true);
            // Scrolls offsetBase pixels per frame, doubled while key 2 or 14 is held.
            int speed = offsetBase;
            if (key == 19) {
                if (returnScreen != 27 && returnScreen != 17) {
                    queueSound(26);
                    setPendingKey(25);
                }
            } else if (isKeyPressed(2) || isKeyPressed(14)) {
                speed <<= 1;
            } else if (key == 18 && (returnScreen == 27 || returnScreen == 17) && frameCount > 0) {
                if (Records.isAvailable()) {
                    activeMenu = stepTable;
                    menuCursor = 29;
                    setPendingKey(4);
                    queueSound(28);
                } else {
                    activeMenu = stepTable;
                    menuCursor = 6;
                    setPendingKey(4);
                    queueSound(28);
                }
            }
            // total height of the wrapped text: line heights plus the gaps between lines
            int lines = wrappedLines[0] + 1;
            Animation font = sprites[79];
            int textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineGap();
            if (scrollY > -textHeight)
                scrollY -= speed;
            else
                scrollY = screenHeight2 - Layout.creditsBottomMargin;
        }

        if (state == 2) {
            actors2[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
            // Clips the text to the credits region and restores the full-screen clip before the
            // overlays, so the gradients and label are not cut.
            setClipRect(screenGraphics, 0, Metrics.creditsClipY, Metrics.creditsClipWidth, Metrics.creditsClipHeight);
            sprites[79].setStyle(0);
            sprites[79].drawWrappedText(screenGraphics, messageText, wrappedLines, screenWidth2 >> 1, scrollY, 0, 999, 17, -1, false);
            setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
            // Overlays two gradient strips: the top half runs from 0 to 0xFF000000 and the bottom
            // half runs the reverse, both in 16 steps.
            fillGradientStrip(0, 0, screenWidth2, screenHeight2 >> 1, 0, 0xFF000000, 16);
            fillGradientStrip(0, (screenHeight2 >> 1), screenWidth2, (screenHeight2 >> 1), 0xFF000000, 0, 16);
            sprites[80].setStyle(0);
            // Draws label 33 last so it sits above the gradients, at labelPosX and labelPosY.
            sprites[80].drawString(screenGraphics, getLabel(33), labelPosX, labelPosY, 3);
        }

        if (state == 4) playMusic(8, true);
    }
}
