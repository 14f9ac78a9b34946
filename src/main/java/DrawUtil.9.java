/*
 * Runs a game canvas whose state is held almost entirely in static fields, so every routine reads
 * and writes the same dialog, timer, latch and layout values. drawFrame renders one frame: an
 * expanding iris wipe while pendingCommand is non-negative, otherwise it issues actions to the
 * sorted actors and draws the HUD (hearts, a number readout, the countdown with its pulsing
 * border, a blinking banner and three icons). tickTimers counts the countdown down. updateDialog
 * and updateTitle both take a state code: 0 on entry, 1 for input, 2 for drawing, and 4 and 5 to
 * clear or set actionLatched. The draw state of each calls drawFrame and then paints its own layer
 * on top. loadDialogLines must fill the dialog arrays before updateDialog pages through them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas subclass whose fields are static, so every instance shares the same state.
 */
public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {

    public static int gameLevel;

    public static boolean playing;

    // radius of the iris wipe, negative when no wipe is running
    public static int pendingCommand;

    /**
     * When equal to 21, the dialog draw state shows a blinking cursor.
     */
    public static int modifier;

    // frame counter
    private static int frameCount;

    private static byte[] mapData;

    public static int currentFrameIndex;

    private static int[] layerBorderSprite;

    private static int[] gameMenu2;

    /**
     * Menu currently in use; updateTitle points it at gameMenu2 with the cursor on entry 6 when
     * back is pressed.
     */
    private static int[] activeMenu;

    private static int menuCursor;

    private static short[] menuItems;

    public static boolean exitRequested2;

    /**
     * Consumed and cleared by updateTitle's input state, which reads it only after the fade timer
     * has gone negative.
     */
    private static boolean backPressed;

    /**
     * Together with decodedCount, selects the back action: values 61 and 1 reset the title,
     * anything else opens gameMenu2.
     */
    private static int anchorZ;

    private static String loadingText2;

    public static int decodedCount;

    public static int[] colorTable;

    public static byte[] drawBuffer;

    private static short[][][] mapLayers;

    private static short[][] activeItems;

    private static Movement[] sprites2;

    // speeds up the music when the countdown is nearly over
    private static boolean timerSoundOn;

    // countdown timer in milliseconds
    static int countdown2;

    // hides the countdown display
    public static boolean timerHidden;

    /**
     * X position passed to drawNumber for the countdown seconds.
     */
    private static int timerX;

    // pulse alpha value for warning border on timer countdown
    private static int pulseAlpha;

    // pulse step value for warning border on timer countdown
    private static int pulseStep;

    /**
     * Set to 0 in state 3 and to 10 in states 4 and 5 of updateDialog.
     */
    private static int textOffsetX2;

    /**
     * Cleared on entering the dialog and set once a confirm press is accepted in the input state.
     */
    private static boolean hintShown;

    // text wrapping width of dialog lines
    private static int textOffsetY2;

    /**
     * This field and the ones below position dialog text, speaker icon and cursor: even dialog
     * types use the left set, odd types the right set, and types of 2 or more use the lower row
     * values.
     */
    private static int clipWidth;

    private static int leftX;

    private static int clipHeight;

    private static int lowRowY;

    private static int leftOffset;

    private static int rightOffset;

    private static int lowOffsetY;

    private static int rightOffset2;

    private static int leftY;

    private static int rightY;

    private static int lowRowY2;

    private static int rowOffsetY;

    /**
     * Dialog types at or above this value wrap at shortWidth and draw no speaker icon; a type
     * exactly equal to it is centred and drawn at lastRowY.
     */
    private static int selectLimit;

    /**
     * Dialog type centred horizontally like selectLimit, but drawn on the lower row at altRowY.
     */
    private static int clampMax2;

    /**
     * Cursor x for the centred dialog types.
     */
    private static int clampMin2;

    private static int shortWidth;

    private static int lastRowY;

    private static int altRowY;

    // dialog lines and their control codes
    private static String[] dialogTexts;
    /**
     * First digit of each line; 6 centres the text on the full canvas width, and the value also
     * picks the sprites[19] animation used as the speaker icon.
     */
    private static int[] dialogFlags;
    /**
     * Second digit of each line, the dialog type that chooses wrap width, side, row and whether an
     * icon is drawn.
     */
    private static int[] dialogLimit;

    // first shown line and revealed characters of the current dialog
    private static int[] clampMin;
    /**
     * Only entry 0 of these two arrays is used for paging; loadDialogLines resets both entries.
     */
    private static int[] clampMax;

    /**
     * Index of the line being shown; once it equals dialogCount the dialog is over.
     */
    private static int dialogIndex;

    private static int dialogCount;

    /**
     * When true, entering the title skips opening screen 7 and starting the fade timer.
     */
    private static boolean gameFinished;

    private static boolean titleLatched;

    /**
     * Fade timer: non-negative while fading, lowered by transitionStep on every input update.
     */
    public static int transitionTimer2;

    private static int transitionDelay;

    public static final int transitionStep;

    /**
     * Set to the screen centre on entering the title.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * When present and item 5 is enabled, the dialog cursor uses animation 4 instead of 3.
     */
    static TouchController touchController;

    static boolean centreFlag;

    /**
     * Draws the player's position in red over a black box near Animation.hudX.
     */
    public static boolean debugOverlay;

    private static int[] ids;

    private static int[] hardPool;

    private static int[] colWidths;

    private static int[] bonusPool;

    /**
     * Number of valid entries in layers; drawFrame sorts them, handles them, then empties the
     * array and sets this to zero.
     */
    private static int actorCount;

    private static Geometry[] layers;

    /**
     * A positive value enables movement.update and the sprites[80] number readout; it is also
     * passed to drawNumber and copied to movement.count.
     */
    public static int projectileCount;

    /**
     * While positive, the three icons are drawn each frame.
     */
    public static int cooldown;

    /**
     * Bits 0 to 2 pick palette 0 for the matching icon; a clear bit gives palette 1.
     */
    public static int flashMask;

    private static int iconStartX;

    private static int iconSpacing;

    private static int iconY;

    /**
     * Receives Geometry.frameTime and projectileCount at the start of every drawn frame.
     */
    private static Movement movement;

    private static int countY;

    private static int gridLeft;

    private static int centreY;

    /**
     * Player kind values compared in drawFrame: stateA selects icon frame 2, stateB or kind 0
     * selects frame 14.
     */
    private static int stateA;
    private static int stateB;

    /**
     * Horizontal pitch between heart sprites, counted from GameConfig.healthX.
     */
    public static final int heartSpacing;

    // flag to signal to skip the next frame update
    public static boolean skipFrame;

    /**
     * When true, the next drawn frame skips movement.update; the flag is cleared on every drawn
     * frame.
     */
    public static boolean recordSaved;

    /**
     * Milliseconds left for the banner, lowered by frameDelta on each frame it is drawn.
     */
    public static int bannerTimer;

    // button clicked flag to prevent repeat activations of the same button
    private static boolean actionLatched;

    /**
     * Index 19 draws HUD icons and speaker icons, 51 the dialog panel and cursor, 79 the dialog
     * text, and 80 numbers and the banner.
     */
    public static Animation[] sprites;

    /**
     * Reset to 1, with animStep reset to 0, whenever the title ends or back is handled.
     */
    private static int menuPage;

    private static int animStep;

    /**
     * The title draw state repaints after the fade only while this or forceRedraw is set.
     */
    public static boolean needsRedraw;

    /**
     * Raised by 10 per frame toward player.counters[7] while the player has state bit 134217728,
     * and capped at 255.
     */
    static int fadeLevel;

    // graphics object to allow blitting everything to the screen
    public static Graphics screenGraphics = null;

    private static boolean forceRedraw;

    // canvas buffer width
    static int screenWidth2 = 800;

    // canvas buffer height
    static int screenHeight2 = 480;

    // milliseconds per game cycle
    static int frameDelta;

    ///////////////////////////////////////////////////////////////
    //
    // Redraw the screen
    //
    ///////////////////////////////////////////////////////////////

    private void drawFrame() {
        // Full buffer size, so the clip is reset to the whole canvas before anything else is
        // drawn.
        int x_2 = screenWidth2;
        int y_2 = screenHeight2;

        setClipRect(screenGraphics, 0, 0, x_2, y_2);

        Geometry.rebuildLists();

        // fade out and clear all game objects
        if (Geometry.player != null && Geometry.player.isStateSet(134217728)) {
            // With a target of 255 the level rises 0, 10, …, 250, and then 260 is capped to 255,
            // which takes 26 frames.
            if (fadeLevel < Geometry.player.counters[7]) {
                fadeLevel += 10;

                if (fadeLevel > 255) {
                    fadeLevel = 255;
                }
            }

            // Every slot is emptied on each frame for as long as the state bit stays set.
            for (int i2 = 0; i2 < Geometry.slots.length; i2++) {
                if (Geometry.slots[i2] != null) {
                    Geometry.slots[i2] = null;
                }
            }
        }

        // check if the iris wipe is running
        if (pendingCommand >= 0) {

            // The same value serves as the wipe's progress and as the radius of the visible
            // circle.
            int halfDiameter = pendingCommand;

            // clear the top part of the screen
            screenGraphics.setColor(0x000000);
            int width_0 = ScreenSize.screenWidth;
            // For example, with halfScreenHeight 240 and radius 40, rows 0 to 199 are filled
            // black.
            int height_0 = ScreenSize.halfScreenHeight - halfDiameter;
            fillRect(screenGraphics, 0, 0, width_0, height_0);

            int centreX = ScreenSize.halfScreenWidth;
            int centreY = ScreenSize.halfScreenHeight;

            // iterate through the circle points (count first, then packed x << 16 | y)
            int[] windingPoints = startAction(halfDiameter, halfDiameter, Geometry.angleTable2);
            int winding = 0;
            int pointCount = windingPoints[winding];
            winding++;
            while (pointCount > 0) {

                // Each point gives an x inset from the circle's side and a y from its edge;
                // mirroring left/right and top/bottom lets one quadrant's points blank the whole
                // outside ring.
                int x_3 = windingPoints[winding] >> 16;
                int y_3 = -(windingPoints[winding] & 0xffff);

                int xLeft = centreX - halfDiameter + x_3;
                int xRight = centreX + halfDiameter - x_3;
                int yTop = centreY + y_3 + halfDiameter;
                int yBottom = centreY - y_3 - halfDiameter;

                // blank everything outside the circle on this row
                drawHorizontalSpan(0, yTop, xLeft, yTop);
                drawHorizontalSpan(xRight, yTop, ScreenSize.screenWidth, yTop);

                // When the two mirrored rows are the same row, it is blanked only once.
                if (yTop != yBottom) {
                    drawHorizontalSpan(0, yBottom, xLeft, yBottom);
                    drawHorizontalSpan(xRight, yBottom, ScreenSize.screenWidth, yBottom);
                }

                winding++;
                pointCount--;
            }

            // clear the bottom part of the screen
            int yBottom = ScreenSize.halfScreenHeight + pendingCommand;
            int width_1 = ScreenSize.screenWidth;
            int height_1 = ScreenSize.halfScreenHeight - pendingCommand;
            fillRect(screenGraphics, 0, yBottom, width_1, height_1);

            // grow the iris until it covers the screen, then stop the wipe
            pendingCommand += 10;
            if (pendingCommand > ScreenSize.halfScreenHeight) {
                pendingCommand = -1;
            }

        } else {

            // sort objects from lowest to highest sortY using a selection sort
            for (int i2 = 0; i2 < actorCount; i2++) {
                Geometry minImage = layers[i2];
                int minIndex = i2;
                for (int j2 = i2; j2 < actorCount; j2++) {
                    if (layers[j2].sortY < minImage.sortY) {
                        minImage = layers[j2];
                        minIndex = j2;
                    }
                }

                Geometry temp = layers[i2];
                layers[i2] = minImage;
                layers[minIndex] = temp;
            }

            for (int i2 = 0; i2 < actorCount; i2++) {

                Geometry image = layers[i2];

                // Action 14 is issued only when neither flag 64 nor flag 1048576 is set, no script
                // is busy, and scripting is enabled.
                if (!image.hasFlag(64) && !image.hasFlag(1048576) && !Script.isBusy() && Script.enabled) {
                    image.setAction(14, -1, -1);
                }

                // References are dropped so the array can be refilled for the next frame.
                layers[i2] = null;
            }

            actorCount = 0;

            // A set flag swallows exactly one frame's HUD and then clears itself.
            if (skipFrame) {
                // skip this frame
                skipFrame = false;

            } else {

                movement.start = Geometry.frameTime;
                movement.count = projectileCount;
                if (!recordSaved && projectileCount > 0) {
                    movement.update();
                }
                recordSaved = false;

                // draw player icon
                int frame = 0;
                // The kind checks run in this order, so if kind matches both stateA and stateB,
                // frame 14 wins.
                if (Geometry.player.kind == stateA) {
                    frame = 2;
                }
                if (Geometry.player.kind == stateB || Geometry.player.kind == 0) {
                    frame = 14;
                }
                sprites[19].draw(screenGraphics, frame, 0, gridLeft, centreY, 0, 0, 0);

                // draw player's health
                int healthSegments = Geometry.player.getHp() / 64;
                int maxHealthSegments = Geometry.player.getMaxHp() / 64;
                // Empty frame 15 is drawn for every slot first, then full frame 12 is drawn over
                // the filled ones.
                for (int i2 = 0; i2 < maxHealthSegments; i2++) {
                    int drawX = GameConfig.healthX + i2 * heartSpacing;
                    sprites[19].draw(screenGraphics, 15, 1, drawX, 0, 0, 0, 0);
                }

                if (healthSegments > 0) {
                    setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

                    for (int i2 = 0; i2 < healthSegments; i2++) {
                        int drawX = GameConfig.healthX + i2 * heartSpacing;
                        sprites[19].draw(screenGraphics, 12, 1, drawX, 0, 0, 0, 0);
                    }
                }

                setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

                if (projectileCount > 0) {
                    sprites[80].setPalette(0);
                    // Palette 0 is set before drawing and flush is called after, around the
                    // sprites[80] number of player.counters[3].
                    sprites[80].drawNumber(screenGraphics, Geometry.player.counters[3], 10, 3, countY, projectileCount, 32, true);
                    sprites[80].flush();
                }

                // draw countdown timer
                if (countdown2 > 0 && !timerHidden) {

                    // convert from milliseconds to seconds
                    int seconds = countdown2 / 1000;

                    // The original palette is saved and restored so later sprites[80] text keeps
                    // its colours.
                    int orig = sprites[80].getPalette();
                    sprites[80].setPalette(1);
                    sprites[80].drawNumber(screenGraphics, seconds, 10, 2, 28, timerX, 3, true);
                    sprites[80].setPalette(orig);

                    // display flashing warning border
                    if (countdown2 <= 10000) {
                        // The pulse value goes into the top byte as alpha, over white.
                        int RGB32Colour = 0xffffff | pulseAlpha << 24;
                        Geometry.fillAlphaRect(0, 0, 6, ScreenSize.screenHeight, RGB32Colour);
                        Geometry.fillAlphaRect(ScreenSize.screenWidth - 6, 0, 6, ScreenSize.screenHeight, RGB32Colour);
                        Geometry.fillAlphaRect(6, 0, ScreenSize.screenWidth - 12, 6, RGB32Colour);
                        Geometry.fillAlphaRect(6, ScreenSize.screenHeight - 6, ScreenSize.screenWidth - 12, 6, RGB32Colour);

                        // bounce the alpha between 0 and 128
                        if (pulseAlpha + pulseStep >= 128 || pulseAlpha + pulseStep <= 0) {
                            pulseStep = -pulseStep;
                        }
                        pulseAlpha = (pulseAlpha + pulseStep) % 128;
                    }
                }

                // blinking banner text
                if (bannerTimer > 0) {
                    // The banner is hidden on every fifth frame, which makes it blink.
                    if (frameCount % 5 != 0) {
                        sprites[80].setPalette(1);
                        sprites[80].drawString(screenGraphics, getLabel(64), ScreenSize.halfScreenWidth, 60, 17);
                        sprites[80].setPalette(0);
                    }
                    // Once the timer reaches zero or below, the banner stops.
                    bannerTimer -= frameDelta;
                }

                // icons, dimmed unless their bit in flashMask is set
                if (cooldown > 0) {
                    int orig = sprites[19].getPalette();
                    for (int i2 = 0; i2 < 3; i2++) {
                        // For example, a flashMask of 5 draws icons 0 and 2 with palette 0 and
                        // icon 1 with palette 1.
                        if ((flashMask & 1 << i2) == 0) {
                            sprites[19].setPalette(1);
                        } else {
                            sprites[19].setPalette(0);
                        }
                        sprites[19].draw(screenGraphics, 17, 0, iconStartX + i2 * iconSpacing, iconY, 0, 0, 0);
                    }
                    sprites[19].setPalette(orig);
                }
            }
        }

        if (debugOverlay) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(Animation.hudX - 30 - 60, 0, 60, 30);
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawString(Geometry.player.posX + "," + Geometry.player.posY, Animation.hudX - 30 - 60, 0, 0);
        }
    }

    /**
     * Counts countdown2 down by frameDelta. When it reaches zero, it sends event 1015 with the
     * player's centre offset by Geometry.cellY and offsetY, then returns. In the last 10000 ms, if
     * timerSoundOn is set, it raises channel 0's tempo from 100000 to 200000 unless that channel's
     * state is 10; the tempo check stops the change from being applied again.
     */
    private static void tickTimers() {
        if (countdown2 > 0) {
            countdown2 -= DrawUtil.frameDelta;
            if (countdown2 <= 0) {
                Geometry.player.sendEvent(1015, Geometry.player.centerX() - Geometry.cellY, Geometry.player.centerY() - Geometry.offsetY, -86065491, (Geometry) null);
                return;
            }
            if (countdown2 <= 10000 && timerSoundOn) {
                // Any exception is printed and swallowed, so the countdown keeps running.
                try {
                    if (Movement.getState(0) != 10 && Movement.getTempo(0) == 100000) {
                        Movement.setTempo(0, 200000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateDialog(int state) {
        // Entry sets the pending state to 5 when a script is active and to -1 otherwise, then
        // requests a redraw.
        if (state == 0) {
            if (Script.isActive()) {
                setPending(5, -1, false);
            } else {
                setPending(-1, -1, false);
            }

            needsRedraw = true;
            Geometry.counter = 0;
            hintShown = false;
        }

        if (state == 3) {
            textOffsetX2 = 0;
        }

        if (state == 4) {
            textOffsetX2 = 10;
        }

        if (state == 5) {
            textOffsetX2 = 10;
        }

        if (state == 1) {
            // Because && binds tighter than ||, key 18 always confirms, while forceRedraw confirms
            // only while actionLatched is clear.
            int a_101 = findHeldKey();
            if (a_101 == 18 || forceRedraw && !actionLatched) {

                actionLatched = true;

                clearScreen();
                queueSound(28);

                hintShown = true;

                setPendingKey(11);
            }

            // Keys 11 and 5 advance the text. The first press reveals the rest of the page, and
            // the next press moves to the next page or line.
            if (isKeyHeld(11) || isKeyHeld(5)) {
                queueSound(28);

                Animation sprite = sprites[79];
                String source = dialogTexts[dialogIndex];
                int type = dialogLimit[dialogIndex];
                int width = textOffsetY2;
                if (type >= selectLimit) {
                    width = shortWidth;
                }
                // wrapped lines: count first, then 3 entries per line
                short[] out = sprite.wrapText(source, width, false);
                short renderCount = out[0];
                int x_3;
                // While more lines follow this three-line page, the target is the entry of the
                // page's third line.
                if (renderCount > clampMin[0] + 3) {
                    x_3 = out[((clampMin[0] + 3) - 1) * 3 + 1];
                } else {
                    // The condition reduces to renderCount of 4 or more; then the target is the
                    // difference between the last two lines' entries, for example out[10] - out[7]
                    // when renderCount is 4.
                    if (((renderCount - 1) * 3 + 1) - 3 > 4) {
                        x_3 = (out[((renderCount - 1) * 3 + 1)] - out[((renderCount - 1) * 3 + 1) - 3]);
                    } else {
                        x_3 = out[((renderCount - 1) * 3 + 1)];
                    }
                }

                // show all of the current page, else go to the next page or the next dialog
                if (clampMin[0] < renderCount - 3) {
                    if (clampMax[0] >= x_3) {
                        clampMin[0] = clampMin[0] + 3;
                        clampMax[0] = 0;
                    } else {
                        clampMax[0] = x_3;
                    }
                } else {
                    if (clampMax[0] >= x_3) {
                        // On the last page, a press after the full reveal moves to the next dialog
                        // line and resets the page and the reveal count.
                        dialogIndex++;
                        clampMin[0] = 0;
                        clampMax[0] = 0;
                    } else {
                        clampMax[0] = x_3;
                    }
                }

                // Key states are cleared so that one press advances only one step.
                clearKeyStates();
            }

            // Key 19 skips the whole dialog, but only while a script is active, and sets the
            // script to fast forward.
            if (isKeyHeld(19) && Script.isActive()) {
                queueSound(28);

                dialogIndex = dialogCount;

                if (Script.isActive()) {
                    Script.fastForward = true;
                }

                setPendingKey(14);

                clearKeyStates();

                return;
            }

            // After the last line, the pending key becomes 14, the same as a skip.
            if (dialogIndex == dialogCount) {
                setPendingKey(14);
            }

            Geometry.refresh(0);
        }

        if (state == 2) {
            needsRedraw = true;

            // The condition always holds, so every draw call redraws the frame and the dialog.
            if (true != false || forceRedraw) {

                Geometry.refresh(0);
                drawFrame();

                if (dialogIndex != dialogCount) {

                    Graphics alterGraphics = screenGraphics;
                    Animation sprite = sprites[79];

                    sprite.setPalette(0);

                    // The line height is read here and written back after drawing, keeping the
                    // font unchanged for other callers.
                    int b2 = sprite.getLineHeight();
                    sprite.lineHeight = b2;

                    String source = dialogTexts[dialogIndex];
                    if (source != null) {

                        int type = dialogLimit[dialogIndex];

                        // When the type moves between the below-2 group and the 2-or-above group
                        // relative to the previous line, and is not a select type, the previous
                        // line is wrapped with sprites[80] at textOffsetY2 first.
                        if (dialogIndex > 0 && (type < 2 && dialogLimit[dialogIndex - 1] >= 2 || type >= 2 && dialogLimit[dialogIndex - 1] < 2) && type < selectLimit) {
                            Animation previousFont = sprites[80];
                            String previous = dialogTexts[dialogIndex - 1];
                            if (previous != null) {
                                previousFont.wrapText(previous, textOffsetY2, false);
                            }
                        }

                        int width = textOffsetY2;
                        if (type >= selectLimit) {
                            width = shortWidth;
                        }

                        short[] out = sprite.wrapText(source, width, false);
                        short renderCount = out[0];
                        short x_3;
                        // Unlike the input state, the draw target never uses the difference
                        // between the last two lines.
                        if (renderCount > clampMin[0] + 3) {
                            x_3 = out[((clampMin[0] + 3) - 1) * 3 + 1];
                        } else {
                            x_3 = out[((renderCount - 1) * 3 + 1)];
                        }

                        // reveal one more character
                        if (clampMax[0] < x_3) {
                            clampMax[0]++;
                        }

                        int background = dialogFlags[dialogIndex];
                        int iconX = 0;
                        int offsetX;
                        int cursorX;

                        // Types selectLimit and clampMax2 are centred at half the screen width
                        // with cursor x clampMin2, and iconX stays 0.
                        if (type != selectLimit && type != clampMax2) {
                            if (type % 2 == 0) {
                                offsetX = leftX;
                                iconX = leftOffset;
                                cursorX = leftY;
                            } else {
                                offsetX = clipHeight;
                                iconX = rightOffset;
                                cursorX = rightY;
                            }
                        } else {
                            offsetX = ScreenSize.screenWidth >> 1;
                            cursorX = clampMin2;
                        }

                        int textY;
                        int iconRowY;
                        int cursorY;
                        // Types of 2 or more, except selectLimit, use the lower rows; clampMax2
                        // replaces the text row with altRowY.
                        if (type >= 2 && type != selectLimit) {
                            textY = lowRowY;
                            if (type == clampMax2) {
                                textY = altRowY;
                            }
                            iconRowY = rightOffset2;
                            cursorY = rowOffsetY;

                            sprites[51].drawAll(screenGraphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            textY = clipWidth;
                            if (type == selectLimit) {
                                textY = lastRowY;
                            }
                            iconRowY = lowOffsetY;
                            cursorY = lowRowY2;

                            sprites[51].drawAll(screenGraphics, 0, 0, 0, 0, 0, 0);
                        }

                        // blinking cursor
                        if (modifier == 21) {
                            if (DrawUtil.touchController != null && DrawUtil.touchController.isEnabled(5)) {
                                int frameID = DrawUtil.frameCount % sprites[51].getFrameCount(4);
                                sprites[51].draw(screenGraphics, 4, frameID, cursorX, cursorY, 0, 0, 0);
                            } else {
                                int frameID = DrawUtil.frameCount % sprites[51].getFrameCount(3);
                                sprites[51].draw(screenGraphics, 3, frameID, cursorX, cursorY, 0, 0, 0);
                            }
                        }

                        // Flag 6 centres the text on the full canvas width, 20 pixels below the
                        // row.
                        if (background == 6) {
                            sprite.drawText(alterGraphics, source, out, screenWidth2 >> 1, textY + 20, clampMin[0], 3, 3, clampMax[0]);
                        } else if (type < selectLimit) {
                            sprite.drawText(alterGraphics, source, out, offsetX, textY, clampMin[0], 3, 20, clampMax[0]);
                        } else {
                            sprite.drawText(alterGraphics, source, out, offsetX, textY + 15, clampMin[0], 3, 3, clampMax[0]);
                        }

                        sprite.clearGlyphs();

                        sprite.resetBuffer();

                        // Only types below selectLimit draw a speaker icon, using the animation
                        // chosen by the line's flag.
                        if (type < selectLimit) {
                            int imageOffset = DrawUtil.frameCount % sprites[19].getFrameCount(background);
                            sprites[19].draw(screenGraphics, background, imageOffset, iconX, iconRowY, 0, 0, 0);
                        }

                        sprite.lineHeight = b2;
                    }
                }

                updateHint();
            }
        }

        // States 4 and 5 clear or set the latch that gates forceRedraw confirms.
        if (state == 4) {
            actionLatched = false;
        }

        if (state == 5) {
            actionLatched = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Loads lines of text into the dialog container
    //
    // Each line starts with two digits: the dialog flag and the dialog type.
    //
    ///////////////////////////////////////////////////////////////////////

    public static boolean loadDialogLines(int mode, int category, int start, int end) {

        // A start of -1 means there is no text; the method returns false and leaves the previous
        // dialog intact.
        if (start == -1) {
            return false;
        }

        // An end before start is treated as a single line.
        if (end < start) {
            end = start;
        }

        // inclusive
        dialogCount = end - start + 1;

        // Both ends are inclusive; for example, start 5 and end 7 load 3 lines.
        for (int key = 0; key < dialogCount; key++) {
            int readLine = start + key;

            String s2;
            int count = (category << 10) | readLine;
            s2 = DrawUtil.getLabel(count);

            // get control code as ASCII value (ASCII numerals are 0x30 through 0x39)
            int min = s2.charAt(0);
            // Subtracting 0x30 turns a digit character into its value. Labels shorter than two
            // characters make charAt throw StringIndexOutOfBoundsException.
            min -= 0x30;

            dialogFlags[key] = min;

            int code = s2.charAt(1);
            code -= 0x30;

            dialogLimit[key] = code;

            int strEnd = s2.length();
            // The text after the two-character prefix is trimmed of surrounding whitespace.
            s2 = s2.substring(2, strEnd);

            dialogTexts[key] = s2.trim();
        }

        // Both reveal entries are reset, so the first line starts from an empty page.
        dialogIndex = 0;
        for (int i3 = 0; i3 < 2; i3++) {
            clampMax[i3] = 0;
            clampMin[i3] = 0;
        }

        return true;
    }

    private void updateTitle(int state) {
        // Entry clears pending input; unless gameFinished is set, it opens screen 7, starts the
        // fade at transitionDelay and centres the camera.
        if (state == 0) {
            titleLatched = false;

            if (!gameFinished) {
                openScreen(7, false);
                transitionTimer2 = transitionDelay;
                cameraX = ScreenSize.halfScreenWidth;
                cameraY = ScreenSize.halfScreenHeight;
            }

            clearPending();
        }
        if (state == 1) {
            // handle fade out
            if (transitionTimer2 >= 0) {
                // For example, with a delay of 100 and a step of 5, the timer reaches 0 after 20
                // updates and goes negative on the 21st.
                transitionTimer2 -= transitionStep;

                if (transitionTimer2 < 0) {
                    // When the timer goes negative, exit is requested, the menu is reset and level
                    // 61 set 1 opens with its title.
                    exitRequested2 = true;

                    animStep = 0;
                    menuPage = 1;

                    gameFinished = false;

                    openLevelWithTitle(61, 1, false);
                } else {
                    // While fading, needsRedraw stays cleared, because the draw state paints the
                    // fade on its own.
                    needsRedraw = false;
                }
            } else {
                if (backPressed) {
                    backPressed = false;

                    animStep = 0;
                    menuPage = 1;

                    // Back opens gameMenu2 with pending key 4, except when anchorZ is 61 and
                    // decodedCount is 1, which resets the title state instead.
                    if (anchorZ != 61 || decodedCount != 1) {
                        activeMenu = gameMenu2;
                        menuCursor = 6;
                        setPendingKey(4);
                        return;
                    }
                    resetTitleState();
                }
            }
        }

        if (state == 2) {
            // During the fade, each draw refreshes, redraws the frame and then renders the map on
            // top.
            if (transitionTimer2 >= 0) {

                Geometry.refresh(0);
                drawFrame();

                renderMap();

            } else {

                // After the fade, it repaints only on request, then covers the frame in black;
                // setColor uses only the low 24 bits of 0xff000000.
                if (needsRedraw || forceRedraw) {
                    drawFrame();
                    screenGraphics.setColor(0xff000000);
                    fillRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                }
            }
        }

        if (state == 4) {
            actionLatched = false;
        }

        if (state == 5) {
            actionLatched = true;
        }
    }
}
