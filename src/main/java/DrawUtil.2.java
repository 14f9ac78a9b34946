/*
 * Runs a message-driven screen state machine on a MIDP Canvas: handleState switches on mode2 and
 * hands the message to that state's code, where 0 enters, 1 updates, 2 paints, 3 leaves, and 4 and
 * 5 clear or set the interrupted flag. States pass data to each other through shared static
 * fields, not arguments. Startup (1) loads through the loading screen (4) into timed splash images
 * (2), which start a second load; the title prompt (5) leads to the main menu (6), which starts
 * transitions to other states or to a game load. Before gameplay, the loading screen shows a
 * best-time and award page, then a scrolling intro text. Gameplay (14) runs fades into a pending
 * dialog, key sequences that toggle debug features, the play timer and pausing, then paints the
 * world, touch pad and HUD. Any exception inside a state is caught and printed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DrawUtil extends Canvas
        implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    /**
     * Index of the current level. It is used in LevelRecords lookups, in award lookups at (level
     * << 1) + gameMode, and in label ids such as level + 188 and 159 + level. A value of 9 or more
     * selects the alternate labels and bonus hints.
     */
    public static int level;
    /**
     * Holds the result of DialogBox.update() for each normal gameplay frame. While it is true,
     * actors are drawn but not updated.
     */
    public static boolean dialogShowing;
    /**
     * Gameplay actor updates, the dialog update and the status icon update all run only while this
     * is negative. Zero or more freezes them.
     */
    public static int freezeTimer;
    /**
     * The state that was active before the current one. The menu keeps its selection only when
     * this is 10 or 25. Gameplay resets the play time when it is 4, and keeps the current music
     * when it is 11 or 21.
     */
    public static int previousState;
    /**
     * Selects the branch of handleState. Every message goes to the code for this value.
     */
    public static int mode2;
    /**
     * When this is 14, the loading screen paints nothing, and leaving the loading screen releases
     * the results page and sheets[1].
     */
    private static int nextState;
    public static boolean optionsChanged;
    private static boolean initialized;
    /**
     * Gameplay treats a value of 1 or less, after arriving from state 4, as the first frames: it
     * centers the camera once and paints black instead of the world.
     */
    private static int stateFrames;
    /**
     * Elapsed time in the current state. The splash uses the thresholds 4000, 7000 and 10000
     * against it, and the loading screen copies it into menuStartTime on entry.
     */
    private static int stateTime;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    public static int frameCounter;
    /**
     * The step lists below are compared by reference on loading-screen entry to pick
     * extraLoadSteps, so any list meant to get extra bar steps must be one of these same arrays.
     */
    private static int[] startupSteps;
    private static int[] menuLoadSteps;
    private static int[] gameLoadSteps;
    private static int[] levelLoadSteps;
    private static int[] bonusLoadSteps;
    private static String[] texts;
    private static byte[] textData;
    /**
     * The step list the loading screen runs. It is set before entering state 4 and set to null on
     * leaving and on entering gameplay, so every load has to assign it again.
     */
    private static int[] loadSteps;
    /**
     * The state to enter once loading finishes, or -1 after it has been used. A value of 14 turns
     * on the results page, the hints and the scrolling intro.
     */
    private static int targetState;
    /**
     * Numerator of the progress bar. The hint swap happens when loadIndex + 1 equals 14, and the
     * level title replaces the message once loadIndex equals loadCount.
     */
    private static int loadIndex;
    private static int loadCount;
    /**
     * Set on loading entry and cleared when the finished load moves on, so the move to targetState
     * or to gameplay happens only once per load.
     */
    private static boolean loadPending;
    public static boolean loadComplete;
    /**
     * While both extraProgress and a positive extraSteps are set, every loading paint adds one to
     * extraLoadDone, so the bar also moves with paints and not only with load steps.
     */
    private static boolean extraProgress;
    private static int extraSteps;
    /**
     * Y position of the scrolling intro text. It starts at 140 on entry and when the intro begins,
     * and is clamped to at most 200.
     */
    private static int scrollY;
    public static boolean introStarted;
    /**
     * Parsed from the QPL application property. Any value of zero or more makes the splash, title,
     * menu and loading screens act as if the confirm key had been pressed.
     */
    private static int autoAdvance;
    private static boolean screenLoaded;
    private static byte[] spriteFlags;
    private static short[] spriteIds;
    private static int[] spriteRefs;
    private static byte[] packFlags;
    private static int[] menuItems;
    private static int[] menuPositions;
    private static int[] settings;
    private static int[] savedSelections;
    private static int[] menuIcons;
    /**
     * Menu entries keep an item id in the low 28 bits, which is why every comparison masks with
     * 0xfffffff. Higher bits carry extra data set through setMenuItem.
     */
    private static int[] menuEntries;
    /**
     * Index into menuEntries, or -1 when nothing is selected. An activation with a negative value
     * only clears TouchPad.selected.
     */
    public static int selectedItem;
    /**
     * How the menu leaves once an item is chosen. Type 2 goes through the delayed confirmation
     * dialog 21; every other type runs a 1000-long transition phase 2 before startTransition.
     */
    private static int transitionType;
    public static boolean messageShown;
    /**
     * Set when a dialog has been answered. The next menu update then reads dialogId and
     * dialogChoice instead of handling menu keys, and clears the flag.
     */
    private static boolean dialogAnswered;
    private static int dialogId;
    public static int dialogChoice;
    public static int[] progress;
    /**
     * One byte per level and mode at index (level << 1) + gameMode; a value of 1 draws that award.
     * For example, level 3 in mode 1 reads index 7.
     */
    private static byte[] thirdAwards;
    private static byte[] secondAwards;
    private static byte[] firstAwards;
    /**
     * 0 reads the timesNormal and scoresNormal records and 1 reads the Hard ones. Any other value
     * shows 0:00 and no score number.
     */
    public static int gameMode;
    public static boolean savedGame;
    private static boolean configLoaded;
    public static boolean quickStart;
    /**
     * When this is 1, entering the loading screen marks savedGame and stores level in progress[2]
     * before saveProgress. It is not cleared there.
     */
    private static int startFlag;
    public static byte[] saveData;
    private static short[][][] layouts;
    private static SpriteSheet[] sheets;
    private static short[][] frameData;
    private static Animation[] animations;
    /**
     * Menu transition phase. The menu sets 2 for an animated exit and 3 for an immediate one, and
     * calls startTransition only when updateTransition reports done and the phase is 3.
     */
    static int transitionPhase;
    private static int transitionTime;
    private static boolean menuDirty;
    private static boolean menuLocked;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicPlaying;
    private static boolean keepMusic;
    public static boolean timerStopped;
    private static int[] xPositions;
    private static int[] yPositions;
    private static int[] widths;
    private static int[] heights;
    private static String timeText;
    /**
     * Accumulates frameDelta during gameplay while the timer runs. It is reset to zero only when
     * gameplay is entered from the loading screen.
     */
    public static int playTime;
    public static int pauseTime;
    private static boolean touchDown;
    private static boolean touchMoved;
    /**
     * -1 means no fade. A fade-out counts down from fadeLength by transitionStep to 0 and then
     * opens pendingDialog. A value between 1 and fadeLength counts back up, and returns to -1 once
     * it reaches fadeLength.
     */
    public static int fadeTimer;
    private static int fadeLength;
    public static final int transitionStep;
    public static boolean fadedOut;
    private static Animation firstAward;
    private static Animation secondAward;
    private static Animation thirdAward;
    private static Animation cursor;
    public static int messageBase;
    private static int titleY;
    private static int[] scoreTable;
    static TouchPad touchPad;
    static SpriteSheet[] hudSheets;
    static int padState;
    private static int padFrame;
    static boolean padPressed;
    static int pressedButton;
    private static int pressFrames;
    private static int pressFrame;
    static boolean inputBlocked;
    static boolean specialPad;
    static boolean padHidden;
    static boolean vehiclePadHidden;
    static boolean padDisabled;
    static boolean actionsDisabled;
    static boolean jumpAllowed;
    static boolean noActionIcon;
    static boolean vehicleJumpLocked;
    static boolean climbing;
    static boolean leftAllowed;
    static boolean rightAllowed;
    static boolean vehicleDiagonal;
    static boolean upLocked;
    private static boolean keyReleasedSent;
    /**
     * The key passed to keyReleased once when a dialog starts to block input.
     */
    static int heldKey;
    private static boolean debugPadVisible;
    /**
     * The gameplay pad is drawn only while 48 + digitKey lies outside 49 to 57, that is while
     * digitKey is not 1 to 9. It is reset to -1 each frame that input is not blocked.
     */
    static int digitKey;
    /**
     * A value of 19 greys out some pad directions and changes which padState lights the action
     * button for kind 18. A value of -1 also draws the pad overlay.
     */
    static int padMode;
    /**
     * Key sequences matched one key press at a time during gameplay, each with its own position
     * field below. They are checked only when cheatsEnabled is set.
     */
    private static int[] debugCode;
    private static int[] invincibleCode;
    private static int[] spawnCode;
    private static int[] bonusCode;
    private static int[] stopTimerCode;
    private static boolean cheatsEnabled;
    private static int debugCodePos;
    private static int invincibleCodePos;
    private static int spawnCodePos;
    private static int bonusCodePos;
    private static int stopTimerCodePos;
    /**
     * When on, gameplay only draws actors and moves the camera; actor updates, dialog updates and
     * input blocking are skipped.
     */
    public static boolean debugMode;
    /**
     * Set each time debug mode is switched on; it is never cleared in this code.
     */
    public static boolean debugUsed;
    private static String timeLine;
    private static String scoreLine;
    private static int awardX;
    private static int firstAwardY;
    private static int secondAwardY;
    private static int thirdAwardY;
    private static int resultsX;
    private static int resultsY;
    private static int resultsLineHeight;
    private static int promptY;
    private static int loadingTextY;
    private static int scrollSpeed;
    private static boolean introDone;
    private static int[] introTexts;
    private static int[] specialHints;
    private static int[] levelHints;
    private static int[] generalHints;
    private static int[] bonusHints;
    private static int extraLoadSteps;
    private static int extraLoadDone;
    private static boolean menuActive;
    /**
     * Counts updates after a confirmed new game over an existing save. Dialog 21 opens when it
     * reaches 4.
     */
    private static int confirmCounter;
    private static boolean firstRun;
    private static boolean warningAccepted;
    private static boolean warningAcceptedSaved;
    public static int powerUpTime;
    public static boolean fadingOut;
    public static int pendingDialog;
    public static int hintTimer;
    private static Animation statusIcon;
    private static int debugPadX;
    private static int debugPadY;
    /**
     * Set when the back key (19) is pressed during an active transition. The menu then waits until
     * it passes 3 before opening the exit dialog 20.
     */
    private static int exitCounter;
    private static boolean resetCamera;
    private static int firstSetting;
    private static boolean interrupted;
    private static Image[] images;
    public static SpriteSheet[] sprites;
    private static String message;
    private static int menuFrame;
    private static int menuStartTime;
    private static short[] lineBreaks;
    public static boolean needsRedraw;
    private static boolean showExtras;
    private static String supportUrl;
    /**
     * The Graphics object all state paint code draws into. It has to be assigned before any paint
     * message arrives.
     */
    public static Graphics screenGraphics = null;
    static int pendingCommand;
    private static boolean focusLost;
    /**
     * Logical screen size used for full-screen fills, half-width centering and text wrap widths.
     * It is separate from the ScreenSize constants used for clips.
     */
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    private static MIDlet midlet;
    /**
     * Set to 1 while the loading screen is active and back to -1 when it is left.
     */
    private static int drawMode = -1;
    /**
     * Time step for the current update. It is added to playTime and powerUpTime and passed to
     * animation updates.
     */
    static int frameDelta;
    private static String charsetName;

    /**
     * Sends a message to the current state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
     */
    private void handleState(int msg) {
        // Exceptions from any state's handler stop the rest of that message's work and are only
        // printed, so a failing step loses that frame without reaching the caller.
        try {
            switch (mode2) {
                case 1:
                    {
                        // Entry allocates the sprite tables (88 sheets, 43 pack flags) and clears
                        // the audio and warning flags before anything reads them. Then three
                        // splash sheets are loaded between openArchive and closeArchive, which
                        // must stay paired.
                        if (msg == 0) {
                            charsetName = "UTF-8";
                            images = new Image[3];
                            sprites = new SpriteSheet[88];
                            spriteFlags = new byte[88];
                            spriteIds = new short[88];
                            packFlags = new byte[43];
                            soundOn = false;
                            vibrationOn = false;
                            musicPlaying = false;
                            interrupted = false;
                            firstRun = true;
                            warningAccepted = false;
                            warningAcceptedSaved = false;
                            // Takes a copy of settings[0] as it is at startup.
                            firstSetting = settings[0];
                            openArchive("/3");
                            sprites[78] = loadSprite(0, 1, true, true);
                            sprites[81] = loadSprite(2, 1, true, true);
                            sprites[82] = loadSprite(1, 1, true, true);
                            closeArchive();
                            supportUrl = midlet.getAppProperty("URL-SUPPORT");
                            String appProperty;
                            // Integer.parseInt throws on a non-numeric value. Since this is the
                            // last step of entry, only autoAdvance would be left unset before the
                            // outer catch.
                            if ((appProperty = midlet.getAppProperty("QPL")) != null) {
                                autoAdvance = Integer.parseInt(appProperty);
                            }
                        }
                        // The first startup update goes straight to the loading screen with
                        // startupSteps and names the splash state 2 as the state to enter once
                        // loading is done.
                        if (msg == 1) {
                            loadSteps = startupSteps;
                            changeState(4);
                            targetState = 2;
                        }
                        // Message 4 clears interrupted and message 5 sets it. Gameplay checks this
                        // flag so that losing focus pauses only once.
                        if (msg == 4) {
                            interrupted = false;
                        }
                        if (msg == 5) {
                            interrupted = true;
                        }
                        return;
                    }
                case 2:
                    {
                        if (msg == 0) {
                            needsRedraw = true;
                        }
                        // The splash ends after 10000 of stateTime, or at once when autoAdvance is
                        // set, by loading the menu resources through state 4.
                        if (msg == 1 && (stateTime > 10000 || autoAdvance >= 0)) {
                            loadSteps = menuLoadSteps;
                            changeState(4);
                        }
                        if (msg == 2) {
                            String text = getLabel(69);
                            sprites[80].wrapText(text, 120, false);
                            // Splash screens, one after another
                            if (stateTime < 4000) {
                                sprites[78].drawModule(screenGraphics, 0, ScreenSize.CENTER_X, ScreenSize.CENTER_Y, 0, 0, 0);
                            } else if (stateTime < 7000) {
                                screenGraphics.setColor(-1);
                                fillRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
                                sprites[81].drawModule(screenGraphics, 0, screenWidth2 >> 1, screenHeight2 >> 1, 0, 0, 0);
                            } else if (stateTime < 10000) {
                                screenGraphics.setColor(-1);
                                fillRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
                                sprites[82].drawModule(screenGraphics, 0, screenWidth2 >> 1, screenHeight2 >> 1, 0, 0, 0);
                            }
                            // Cleared after painting so the splash repaints only when something
                            // sets needsRedraw again; entry sets it once.
                            needsRedraw = false;
                        }
                        // Leaving drops the three splash sheets, since no later state draws them.
                        if (msg == 3) {
                            sprites[78] = null;
                            sprites[82] = null;
                            sprites[81] = null;
                        }
                        return;
                    }
                case 4:
                    {
                        if (msg == 0) {
                            // Extra bar steps are added to the bar's divisor, not to the step
                            // list: 43 for the menu load, 58 for game and level loads, and 0
                            // otherwise, picked by reference comparison.
                            extraLoadDone = 0;
                            extraLoadSteps = 0;
                            if (loadSteps == menuLoadSteps) {
                                extraLoadSteps = 43;
                            } else if (loadSteps == gameLoadSteps) {
                                extraLoadSteps = 58;
                            } else if (loadSteps == levelLoadSteps) {
                                extraLoadSteps = 58;
                            }
                            setSoftKeys(-1, -1, false);
                            loadComplete = false;
                            loadPending = true;
                            // The bar counts from 0 to loadSteps.length. An empty list outside the
                            // three named ones would make the bar divisor zero.
                            loadIndex = 0;
                            loadCount = loadSteps.length;
                            extraProgress = false;
                            drawMode = 1;
                            clearKeyStates();
                            scrollY = 140;
                            // The default scroll moves the text up by 1 + Layout.scrollSpeed per
                            // update; for example, a Layout.scrollSpeed of 2 gives -3.
                            scrollSpeed = -1 - Layout.scrollSpeed;
                            introStarted = false;
                            introDone = false;
                            menuStartTime = stateTime;
                            screenLoaded = false;
                            // Sheet 66 holds the progress bar frames and the gameplay loading
                            // backdrop. It is loaded on every entry and dropped on leave unless
                            // spriteRefs[66] counts other holders.
                            openArchive("/6");
                            sprites[66] = loadSprite(66, 1, true, false);
                            closeArchive();
                            if (startFlag == 1) {
                                savedGame = true;
                                progress[2] = level;
                                saveProgress();
                            }
                            // Only a load that leads into gameplay prepares the results page: an
                            // intro message, formatted best time and score lines, and three award
                            // animations.
                            if (targetState == 14) {
                                message = getLabel(level + 188);
                                // randomInt's result is used directly as an array index, so it has
                                // to stay below introTexts.length.
                                int introIndex = randomInt(0, introTexts.length);
                                message = getLabel(introTexts[introIndex]);
                                messageBase = 192;
                                lineBreaks = sprites[79].wrapText(message, screenWidth2 - 2 * Metrics.margin, false);
                                StringBuffer timeBuffer = new StringBuffer();
                                StringBuffer scoreBuffer = new StringBuffer();
                                // Records are whole seconds, split into minutes and seconds. For
                                // example, 125 becomes minutes 2 and seconds 5.
                                int minutes = 0;
                                int seconds = 0;
                                if (gameMode == 0) {
                                    minutes = LevelRecords.timesNormal[level] / 60;
                                    seconds = LevelRecords.timesNormal[level] % 60;
                                } else if (gameMode == 1) {
                                    minutes = LevelRecords.timesHard[level] / 60;
                                    seconds = LevelRecords.timesHard[level] % 60;
                                }
                                String minutesText = "" + minutes;
                                String secondsText;
                                // Seconds get a leading zero so 125 renders as 2:05, not 2:5.
                                if (seconds < 10) {
                                    secondsText = "0" + seconds;
                                } else {
                                    secondsText = "" + seconds;
                                }
                                timeText = minutesText + ":" + secondsText;
                                // Label 43 is a template around its first '$': the text before it,
                                // then the score, then the text after it. A template A$B with
                                // score 1500 gives A1500B. A label without '$' makes indexOf
                                // return -1 and substring throw.
                                scoreBuffer.append(getLabel(43).substring(0, getLabel(43).indexOf("$")));
                                if (gameMode == 0) {
                                    scoreBuffer.append("" + LevelRecords.scoresNormal[level]);
                                } else if (gameMode == 1) {
                                    scoreBuffer.append("" + LevelRecords.scoresHard[level]);
                                }
                                scoreBuffer.append(getLabel(43).substring(getLabel(43).indexOf("$") + 1, getLabel(43).length()));
                                scoreLine = scoreBuffer.toString();
                                // Levels below 9 splice the time into label 42 and the others into
                                // label 45, the same way as the score. timeLine first holds just
                                // the prefix and is then replaced by the full line.
                                if (level < 9) {
                                    timeLine = getLabel(42).substring(0, getLabel(42).indexOf("$"));
                                    timeBuffer.append(timeLine);
                                    timeBuffer.append("" + timeText);
                                    timeBuffer.append(getLabel(42).substring(getLabel(42).indexOf("$") + 1, getLabel(42).length()));
                                } else {
                                    timeLine = getLabel(45).substring(0, getLabel(45).indexOf("$"));
                                    timeBuffer.append(timeLine);
                                    timeBuffer.append("" + timeText);
                                    timeBuffer.append(getLabel(45).substring(getLabel(45).indexOf("$") + 1, getLabel(45).length()));
                                }
                                timeLine = timeBuffer.toString();
                                // All three awards animate from sheets[1], which must already be
                                // loaded, with looping animations 34 to 36. They share awardX and
                                // each has its own Y.
                                firstAward = new Animation(sheets[1], 0, 0);
                                secondAward = new Animation(sheets[1], 0, 0);
                                thirdAward = new Animation(sheets[1], 0, 0);
                                firstAward.setAnimation(34, -1);
                                secondAward.setAnimation(35, -1);
                                thirdAward.setAnimation(36, -1);
                                secondAward.x = awardX;
                                secondAward.y = secondAwardY;
                                firstAward.x = awardX;
                                firstAward.y = firstAwardY;
                                thirdAward.x = awardX;
                                thirdAward.y = thirdAwardY;
                            }
                        }
                        // On leave, loadSteps becomes null, so the next load must set a list
                        // first. When going on to gameplay, the results objects and sheets[1] are
                        // released.
                        if (msg == 3) {
                            drawMode = -1;
                            loadSteps = null;
                            if (nextState == 14) {
                                releaseResults();
                                sheets[1] = null;
                            }
                            if (spriteRefs[66] == 0) {
                                sprites[66] = null;
                            }
                        }
                        if (msg == 1) {
                            // One load step runs per update until loadComplete turns true, which
                            // spreads loading over frames so the bar can repaint.
                            if (!loadComplete) {
                                loadNextStep();
                            }
                            if (loadPending && loadComplete) {
                                // Menu and startup loads move on as soon as loading completes.
                                // Game and level loads wait for the intro: key 19 or autoAdvance
                                // once the intro has started, or the text having finished
                                // scrolling (introDone). Then the level is started in state 14.
                                if (loadSteps != gameLoadSteps && loadSteps != levelLoadSteps) {
                                    changeState(targetState);
                                    loadPending = false;
                                    targetState = -1;
                                } else if ((getHeldKey() == 19 || autoAdvance >= 0) && introStarted || introDone) {
                                    queueSound(28);
                                    changeState(14);
                                    initLevel();
                                    loadPending = false;
                                    targetState = -1;
                                }
                            }
                            // The text height is lines times line height plus the gaps between
                            // lines, where lineBreaks[0] + 1 is the line count. For example, 3
                            // breaks, height 20 and spacing 4 give 4 * 20 + 3 * 4 = 92, so
                            // scrolling stops once scrollY reaches -32. At that point introDone is
                            // set if the intro has started.
                            if (targetState == 14) {
                                SpriteSheet font = sprites[79];
                                int lines = lineBreaks[0] + 1;
                                int textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
                                if (scrollY > -textHeight + 60) {
                                    scrollY += scrollSpeed;
                                } else if (introStarted) {
                                    introDone = true;
                                }
                                int key;
                                // Sound 27 is queued on every update while one of the scroll keys
                                // is held after the intro starts.
                                if (introStarted && ((key = getHeldKey()) == 8 || key == 1 || key == 14 || key == 2)) {
                                    queueSound(27);
                                }
                                // Holding key 8 or 1 moves the text down at 4 per update and key
                                // 14 or 2 moves it up at 4; otherwise the default speed returns.
                                // The clamp below keeps downward scrolling from passing 200.
                                if (!isKeyHeld(8) && !isKeyHeld(1)) {
                                    if (!isKeyHeld(14) && !isKeyHeld(2)) {
                                        scrollSpeed = -1 - Layout.scrollSpeed;
                                    } else {
                                        scrollSpeed = -4;
                                    }
                                } else {
                                    scrollSpeed = 4;
                                }
                                if (scrollY > 200) {
                                    scrollY = 200;
                                }
                                // At load index 13 the intro message is replaced by a hint from
                                // one of four pools: bonus levels (9 and up), special levels,
                                // levels 2 and 6, or general. It is picked and wrapped again on
                                // every update spent at that index.
                                if (loadIndex + 1 == 14) {
                                    int hint;
                                    if (level >= 9) {
                                        hint = bonusHints[randomInt(0, bonusHints.length)];
                                    } else if (isSpecialLevel()) {
                                        hint = specialHints[randomInt(0, specialHints.length)];
                                    } else if (level == 2 || level == 6) {
                                        hint = levelHints[randomInt(0, levelHints.length)];
                                    } else {
                                        hint = generalHints[randomInt(0, generalHints.length)];
                                    }
                                    message = getLabel(hint);
                                    lineBreaks = sprites[79].wrapText(message, screenWidth2 - 2 * Metrics.margin, false);
                                }
                                // Once every step has run, the message is reset to the level title
                                // label on each update. This also puts it back after the results
                                // paint has overwritten message with the prompt.
                                if (loadIndex == loadCount) {
                                    message = getLabel(level + 188);
                                    lineBreaks = sprites[80].wrapText(message, screenWidth2 - 2 * Metrics.margin, false);
                                }
                            }
                            int pressed;
                            // After loading, the first confirm (key 5 or 11, or autoAdvance)
                            // starts the intro, or with quickStart skips it entirely. This check
                            // comes after the move check above, so the state change happens on a
                            // later update.
                            if (loadComplete && ((pressed = getKeyPressed()) == 5 || pressed == 11 || autoAdvance >= 0)
                                    && !introStarted) {
                                queueSound(28);
                                if (quickStart) {
                                    introDone = true;
                                } else {
                                    introStarted = true;
                                    scrollY = 140;
                                    setSoftKeys(5, -1, false);
                                }
                            }
                        }
                        if (msg == 2) {
                            needsRedraw = false;
                            int barHeight = Layout.barHeight;
                            // Nothing is painted while the next state is already gameplay.
                            if (nextState != 14) {
                                // Gameplay loads draw a HUD frame and backdrop frame 2 of sheet
                                // 66. Other loads start from a black fill.
                                if (targetState == 14) {
                                    hudSheets[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                                    sprites[66].drawFrame(screenGraphics, 2, 0, ScreenSize.CENTER_X, ScreenSize.CENTER_Y, 0, 0, 0);
                                } else {
                                    screenGraphics.setColor(0);
                                    fillRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
                                }
                                if (extraProgress && extraSteps > 0) {
                                    extraLoadDone++;
                                }
                                // The filled width is BAR_WIDTH * (loadIndex + 1 + extraLoadDone)
                                // / (loadCount + extraLoadSteps), with integer division. For
                                // example, with a width of 200, loadIndex 9, no extras done, 20
                                // steps and 58 extra steps, the result is 200 * 10 / 78 = 25.
                                int barWidth = MenuLayout.BAR_WIDTH * (loadIndex + 1 + extraLoadDone) / (loadCount + extraLoadSteps);
                                // The gameplay-load screen has three pages: a loading title with
                                // the current message while loading, the results page once loading
                                // is done, and the level title with scrolling text once the intro
                                // has started.
                                if (targetState == 14) {
                                    sprites[79].setPalette(0);
                                    if (!loadComplete) {
                                        sprites[80].setPalette(0);
                                        sprites[80].drawString(screenGraphics, getLabel(107), screenWidth2 >> 1, titleY, 3);
                                        int spacing = sprites[79].getLineSpacing();
                                        sprites[79].lineSpacing = spacing;
                                        sprites[79].drawText(screenGraphics, message, lineBreaks, screenWidth2 >> 1,
                                                (screenHeight2 >> 1) - 20, 0, 999, 3, -1, false);
                                        sprites[79].lineSpacing = spacing;
                                        // Bit 0x200 of the clock flips every 512 ms, so the prompt
                                        // blinks with 512 ms on and 512 ms off.
                                        if (loadComplete && (System.currentTimeMillis() & 0x200L) != 0L) {
                                            setClip(screenGraphics, 0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                                            sprites[80].setPalette(2);
                                            sprites[80].drawString(screenGraphics, getLabel(19), ScreenSize.CENTER_X, promptY, 33);
                                        }
                                    } else if (!introStarted) {
                                        // Awards are drawn and animated only where the award byte
                                        // for (level << 1) + gameMode is 1. drawFlag is raised
                                        // just around these draws and then dropped again.
                                        sheets[1].drawFrame(screenGraphics, 41, 0, Layout.iconX, Layout.iconY, 0, 0, 0);
                                        sprites[80].setPalette(0);
                                        sprites[80].drawString(screenGraphics, getLabel(39), screenWidth2 >> 1, titleY, 3);
                                        firstAward.drawFlag = 1;
                                        secondAward.drawFlag = 1;
                                        thirdAward.drawFlag = 1;
                                        if (firstAwards[(level << 1) + gameMode] == 1) {
                                            firstAward.draw();
                                            firstAward.update(frameDelta);
                                        }
                                        if (secondAwards[(level << 1) + gameMode] == 1) {
                                            secondAward.draw();
                                            secondAward.update(frameDelta);
                                        }
                                        if (thirdAwards[(level << 1) + gameMode] == 1) {
                                            thirdAward.draw();
                                            thirdAward.update(frameDelta);
                                        }
                                        firstAward.drawFlag = 0;
                                        secondAward.drawFlag = 0;
                                        thirdAward.drawFlag = 0;
                                        // The palette of sprites[79] is saved and restored around
                                        // the three result lines, so later text using this sheet
                                        // keeps its palette.
                                        int palette = sprites[79].getPalette();
                                        sprites[79].setPalette(2);
                                        // The lines sit at resultsY, resultsY + resultsLineHeight
                                        // and resultsY + 2 * resultsLineHeight. The third line
                                        // uses label 41 below level 9 and label 44 from level 9
                                        // on.
                                        if (level < 9) {
                                            sprites[79].drawString(screenGraphics, getLabel(41), resultsX, resultsY + (resultsLineHeight << 1), 0);
                                        } else {
                                            sprites[79].drawString(screenGraphics, getLabel(44), resultsX, resultsY + (resultsLineHeight << 1), 0);
                                        }
                                        sprites[79].drawString(screenGraphics, timeLine, resultsX, resultsY, 0);
                                        sprites[79].drawString(screenGraphics, scoreLine, resultsX, resultsY + resultsLineHeight, 0);
                                        sprites[79].setPalette(palette);
                                        // The blinking prompt overwrites message and lineBreaks.
                                        // The update code puts the level title back before the
                                        // intro page draws it.
                                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                            sprites[80].setPalette(2);
                                            message = getLabel(19);
                                            lineBreaks = sprites[80].wrapText(message, screenWidth2, false);
                                            sprites[80].drawText(screenGraphics, message, lineBreaks, screenWidth2 >> 1,
                                                    280 + Layout.resultsPromptOffset, 0, 999, 3, -1, false);
                                        }
                                    } else {
                                        // The intro page clips to the Layout clip rectangle so
                                        // text scrolled outside it stays hidden. It wraps the text
                                        // again on every paint and restores the full-screen clip
                                        // afterwards.
                                        sprites[80].setPalette(0);
                                        sprites[80].drawString(screenGraphics, getLabel(159 + level), screenWidth2 >> 1, titleY, 3);
                                        setClip(screenGraphics, 0, Layout.clipY, Layout.clipWidth, Layout.clipHeight);
                                        lineBreaks = sprites[79].wrapText(message, screenWidth2 - 2 * Metrics.margin, false);
                                        sprites[79].setPalette(0);
                                        sprites[79].drawText(screenGraphics, message, lineBreaks, ScreenSize.CENTER_X, scrollY,
                                                0, 999, 1, -1, false);
                                        setClip(screenGraphics, 0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                                    }
                                }
                                // The bar is skipped for the startup load and once a gameplay load
                                // has finished and shows its own pages.
                                if (targetState == 14 && loadComplete || loadSteps == startupSteps) {
                                    return;
                                }
                                // Progress bar: empty frame, then the filled frame clipped to the progress
                                setClip(screenGraphics, 0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                                sprites[66].drawFrame(screenGraphics, 0, 0, ScreenSize.CENTER_X, MenuLayout.BAR_Y + 1, 0, 0, 0);
                                // The clip is barWidth wide from BAR_X, so only that part of the
                                // filled frame shows over the empty frame.
                                setClip(screenGraphics, MenuLayout.BAR_X, ScreenSize.HEIGHT - barHeight, barWidth, barHeight);
                                sprites[66].drawFrame(screenGraphics, 1, 0, ScreenSize.CENTER_X, MenuLayout.BAR_Y + 1, 0, 0, 0);
                                setClip(screenGraphics, 0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                                sprites[80].drawString(screenGraphics, getLabel(18), screenWidth2 >> 1, loadingTextY, 3);
                                return;
                            }
                        }
                        return;
                    }
                case 5:
                    {
                        // Sound and vibration default to on unless saved settings were loaded.
                        // Music 8 is started with looping set.
                        if (msg == 0) {
                            setSoftKeys(-1, -1, false);
                            menuFrame = 1;
                            menuStartTime = 0;
                            if (!configLoaded) {
                                vibrationOn = true;
                                soundOn = true;
                            }
                            playMusic(8, true);
                        }
                        if (msg == 1) {
                            int key;
                            // Key 11, key 5 or autoAdvance opens the menu. needsRedraw is set on
                            // every update so the blinking prompt keeps repainting.
                            if ((key = getKeyPressed()) == 11 || key == 5 || autoAdvance >= 0) {
                                queueSound(28);
                                changeState(6);
                            }
                            needsRedraw = true;
                        }
                        if (msg == 2) {
                            drawLayout(layouts[0][0], 0, 0);
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                sprites[80].setPalette(2);
                                message = getLabel(19);
                                lineBreaks = sprites[80].wrapText(message, screenWidth2 - 20, false);
                                sprites[80].drawText(screenGraphics, message, lineBreaks, screenWidth2 >> 1,
                                        200 + Layout.titlePromptOffset, 0, 999, 3, -1, false);
                            }
                        }
                        // Leaving the title drops sheets[0], which only its layout uses.
                        if (msg == 3) {
                            sheets[0] = null;
                        }
                        // Message 4 restarts the title music, the same as the menu does.
                        if (msg == 4) {
                            playMusic(8, true);
                        }
                        return;
                    }
                case 6:
                    {
                        if (msg == 0) {
                            // The menu is rebuilt on every entry. Items are then swapped or
                            // removed based on saved state before layoutMenu positions the final
                            // list.
                            initMenu(0, menuItems, Pixelated.MENU_STYLE);
                            setSoftKeys(-3, 0, false);
                            menuFrame = 1;
                            menuStartTime = 0;
                            needsRedraw = true;
                            menuActive = true;
                            fadeTimer = -1;
                            // With a saved game, item 31 (quick start) is replaced by item 57,
                            // which leads to state 20.
                            if (savedGame) {
                                setMenuItem(31, 57);
                            }
                            // The selection is kept only when coming back from states 10 or 25;
                            // otherwise nothing is selected.
                            if (previousState != 10 && previousState != 25) {
                                selectedItem = -1;
                            }
                            int continueState = SaveData.hasProgress() ? 0 : -1;
                            if (previousState == 30) {
                                playMusic(8, true);
                            }
                            // Without saved progress, item 24 is removed. Otherwise it is set to
                            // 1610612760, which is 0x60000018: its low 28 bits are 24, and the
                            // high bits carry the extra data.
                            switch (continueState) {
                                case -1:
                                    removeMenuItem(24, true);
                                    break;
                                default:
                                    setMenuItem(24, 1610612760);
                                    break;
                            }
                            // The extras item works the same way. 536871115 is 0x200000CB, whose
                            // low 28 bits are 203.
                            if (!SaveData.hasExtras()) {
                                removeMenuItem(203, true);
                            } else {
                                setMenuItem(203, 536871115);
                            }
                            applyLayout(layouts[1]);
                            setMenuMargins(0, 5, 0, 5, 0, 3);
                            layoutMenu();
                            if (previousState == 4) {
                                playMusic(8, true);
                            }
                            quickStart = false;
                            exitCounter = 0;
                            confirmCounter = 0;
                        }
                        // The selection is stored in savedSelections[0] when the menu is left.
                        if (msg == 3) {
                            savedSelections[0] = selectedItem;
                        }
                        if (msg == 1) {
                            // exitCounter 0 means normal handling. Any other value counts on for
                            // three updates and then opens exit dialog 20.
                            if (exitCounter == 0) {
                                // A dialog answer is handled in place of menu keys. Dialog 178
                                // with choice 1 goes to state 24, and any other choice loads the
                                // game. Dialog 20 with choice 1 ends menu processing for this
                                // update. Dialog 21 with choice 1 resets progress and starts level
                                // 0.
                                if (dialogAnswered) {
                                    dialogAnswered = false;
                                    menuStartTime = 0;
                                    menuFrame = 1;
                                    if (dialogId == 178) {
                                        if (dialogChoice == 1) {
                                            transitionType = 4;
                                            targetState = 24;
                                        } else {
                                            transitionType = 1;
                                            targetState = 14;
                                            loadSteps = gameLoadSteps;
                                        }
                                    }
                                    if (dialogId == 20 && dialogChoice == 1) {
                                        setSoftKeys(-1, -1, false);
                                        pendingCommand = -1;
                                        break;
                                    }
                                    if (dialogId == 21 && dialogChoice == 1) {
                                        resetProgress();
                                        startFlag = 1;
                                        level = 0;
                                        // A saved acceptance is copied into warningAccepted before
                                        // deciding whether warning dialog 177 has to be shown.
                                        if (warningAcceptedSaved) {
                                            warningAccepted = warningAcceptedSaved;
                                        }
                                        if (!firstRun && !warningAccepted) {
                                            showDialog(177);
                                            messageShown = true;
                                        } else {
                                            transitionType = 4;
                                            targetState = 10;
                                        }
                                    }
                                    // Any answer to warning 177 counts as accepted. It is saved,
                                    // and the new game continues into state 10.
                                    if (dialogId == 177) {
                                        warningAccepted = true;
                                        saveSettings();
                                        transitionType = 4;
                                        targetState = 10;
                                    }
                                } else {
                                    handleMenuKeys();
                                    updateMenu();
                                    int key = getKeyPressed();
                                    // autoAdvance skips the menu and heads to state 20 with a
                                    // new-game flag.
                                    if (autoAdvance >= 0) {
                                        startFlag = 1;
                                        transitionType = 4;
                                        targetState = 20;
                                    }
                                    // Back (key 19) during an active transition phase other than 0
                                    // or 2 starts the exit countdown.
                                    if (transitionPhase != 0 && transitionPhase != 2 && transitionTime != 0 && key == 19) {
                                        exitCounter++;
                                    }
                                    // Keys 18, 5 and 11 activate the selected item only while
                                    // menuActive. Menu activation clears menuActive for animated
                                    // exits, so no second choice is taken during one.
                                    if (menuActive && (key == 18 || key == 5 || key == 11)) {
                                        if (selectedItem < 0) {
                                            TouchPad.selected = -1;
                                            break;
                                        }
                                        // Every item except 203 plays sound 28. Then the masked id
                                        // picks the action: 57 goes to state 20, 31 quick-starts a
                                        // game load, 28 goes to state 25, and 23 starts a new game
                                        // or asks for confirmation over a save. Items 24, 204 and
                                        // 205 go to state 30 without extras, and 203 goes to state
                                        // 30 with them.
                                        if ((menuEntries[selectedItem] & 0xfffffff) != 203) {
                                            queueSound(28);
                                        }
                                        if ((menuEntries[selectedItem] & 0xfffffff) == 57) {
                                            transitionType = 4;
                                            targetState = 20;
                                        } else if ((menuEntries[selectedItem] & 0xfffffff) == 31) {
                                            quickStart = true;
                                            startFlag = 1;
                                            level = 0;
                                            transitionType = 1;
                                            targetState = 14;
                                            loadSteps = gameLoadSteps;
                                        } else if ((menuEntries[selectedItem] & 0xfffffff) == 28) {
                                            transitionType = 4;
                                            targetState = 25;
                                            savedSelections[3] = 0;
                                        } else if ((menuEntries[selectedItem] & 0xfffffff) == 23) {
                                            if (savedGame) {
                                                transitionType = 2;
                                                confirmCounter++;
                                            } else {
                                                startFlag = 1;
                                                level = 0;
                                                transitionType = 4;
                                                targetState = 10;
                                            }
                                        } else if ((menuEntries[selectedItem] & 0xfffffff) != 24
                                                && (menuEntries[selectedItem] & 0xfffffff) != 204
                                                && (menuEntries[selectedItem] & 0xfffffff) != 205) {
                                            if ((menuEntries[selectedItem] & 0xfffffff) == 203) {
                                                showExtras = true;
                                                transitionType = 4;
                                                targetState = 30;
                                            }
                                        } else {
                                            showExtras = false;
                                            transitionType = 4;
                                            targetState = 30;
                                        }
                                        // Type 2 jumps straight to phase 3 and keeps the menu
                                        // active. Every other type animates for 1000 in phase 2
                                        // with the menu locked.
                                        if (transitionType == 2) {
                                            transitionPhase = 3;
                                        } else {
                                            transitionPhase = 2;
                                            transitionTime = 1000;
                                            menuActive = false;
                                        }
                                    }
                                }
                                // The confirmation counter goes 1 to 4 over updates, each of which
                                // skips the transition code. Counting the selecting update as the
                                // first, dialog 21 opens on the fourth update, and the counter
                                // then returns to 0.
                                if (confirmCounter > 0 && confirmCounter < 4) {
                                    confirmCounter++;
                                    break;
                                }
                                if (confirmCounter == 4) {
                                    openDialog(21, 0, false);
                                }
                                confirmCounter = 0;
                                // When the transition reports done and the phase is 3,
                                // startTransition gets the chosen type, target and load list.
                                // autoAdvance forces this on every update.
                                boolean transitionDone = updateTransition(frameDelta);
                                if (autoAdvance >= 0) {
                                    transitionDone = true;
                                    transitionPhase = 3;
                                }
                                if (transitionDone) {
                                    needsRedraw = true;
                                    if (transitionPhase == 3) {
                                        startTransition(transitionType, targetState, loadSteps);
                                    }
                                }
                                needsRedraw = true;
                            } else if (exitCounter < 3) {
                                exitCounter++;
                            } else {
                                messageShown = true;
                                openDialog(20, 0, false);
                                exitCounter = 0;
                            }
                        }
                        if (msg == 2) {
                            // Painting stops while a message or dialog is up, or after exit was
                            // confirmed. Otherwise only layers 1 and 5 are redrawn, and only when
                            // needsRedraw or focusLost is set.
                            if (messageShown || dialogId == 20 && dialogChoice == 1) {
                                return;
                            }
                            if (needsRedraw || focusLost) {
                                drawMenuLayer(1);
                                drawMenuLayer(5);
                                needsRedraw = false;
                            }
                        }
                        if (msg == 4) {
                            playMusic(8, true);
                        }
                        return;
                    }
                case 8:
                    updateState8(msg);
                    return;
                case 10:
                    updateState10(msg);
                    return;
                case 11:
                    updateState11(msg);
                    return;
                case 12:
                    updateState12(msg);
                    return;
                case 13:
                    updateState13(msg);
                    return;
                case 14:
                    {
                        // Soft keys depend on whether a dialog is already open when gameplay
                        // starts.
                        if (msg == 0) {
                            if (DialogBox.isOpen()) {
                                setSoftKeys(5, -2, false);
                            } else {
                                setSoftKeys(-1, -2, false);
                            }
                            // Only a fresh start from the loading screen resets the play and pause
                            // times; coming back from other states keeps them.
                            if (previousState == 4) {
                                playTime = 0;
                                pauseTime = 0;
                            }
                            loadSteps = null;
                            // An active power-up always plays track 10. Coming back from state 11
                            // never starts a level track here, with or without keepMusic, and
                            // neither does coming from 21. Otherwise levels map in pairs (0 and 7,
                            // 1 and 4, 2 and 6, 3 and 5), and level 8 picks track 1 or 2 by player
                            // flag 8388608 (bit 23).
                            if (Actor.powerUpActive) {
                                playMusic(10, true);
                            } else if (previousState != 11 || keepMusic) {
                                if (previousState != 21 && previousState != 11) {
                                    switch (level) {
                                        case 0:
                                        case 7:
                                            playMusic(5, false);
                                            break;
                                        case 1:
                                        case 4:
                                            playMusic(6, false);
                                            break;
                                        case 2:
                                        case 6:
                                            playMusic(3, false);
                                            break;
                                        case 3:
                                        case 5:
                                            playMusic(4, false);
                                            break;
                                        case 8:
                                            playMusic(Actor.player.hasFlag(8388608) ? 1 : 2, false);
                                            break;
                                        default:
                                            playMusic(0, false);
                                            break;
                                    }
                                }
                                keepMusic = false;
                            }
                        }
                        if (msg == 1) {
                            // Power-up time builds up here and ends the power-up once it passes
                            // 8500.
                            if (Actor.powerUpActive) {
                                powerUpTime += frameDelta;
                            }
                            // A fade-out first loads fadeTimer with fadeLength, then drops by
                            // transitionStep per update. Each update with time left skips the rest
                            // of gameplay. At 0 or below it opens pendingDialog. For example, a
                            // length of 300 with a step of 50 takes 6 updates.
                            if (fadingOut) {
                                if (fadeTimer > 0) {
                                    fadeTimer -= transitionStep;
                                    needsRedraw = false;
                                    if (fadeTimer > 0) {
                                        break;
                                    }
                                    DialogBox.update();
                                    fadeTimer = 0;
                                    fadedOut = true;
                                    fadingOut = false;
                                    DialogBox.open(pendingDialog, 7);
                                } else {
                                    fadeTimer = fadeLength;
                                }
                            } else if (fadeTimer > 0 && fadeTimer <= fadeLength) {
                                fadeTimer += transitionStep;
                                needsRedraw = false;
                                if (fadeTimer < fadeLength) {
                                    break;
                                }
                                fadeTimer = -1;
                                fadedOut = false;
                                if (DialogBox.isOpen()) {
                                    setSoftKeys(5, -2, false);
                                } else {
                                    setSoftKeys(-1, -2, false);
                                }
                            }
                            // The camera is centered during the first frames after loading, or
                            // once after resetCamera was set.
                            if ((previousState == 4 || resetCamera) && stateFrames <= 1) {
                                resetCamera = false;
                                Actor.centerCamera();
                            }
                            Actor.processInput();
                            int key = getKeyPressed();
                            // Key sequences that toggle debug features
                            cheats: {
                                // Each sequence keeps its own position. A matching key advances
                                // it, any other real key (not -1) resets it to 0, and no key press
                                // leaves it unchanged. A completed sequence resets and leaves the
                                // block, so only one sequence fires per update.
                                if (cheatsEnabled && key == debugCode[debugCodePos]) {
                                    if (++debugCodePos == debugCode.length) {
                                        debugCodePos = 0;
                                        // The assignment flips debugMode and tests the new value.
                                        // Turning it on also sets debugUsed. Labels 50 and 55
                                        // announce on and off.
                                        if (debugMode = !debugMode) {
                                            debugUsed = true;
                                        }
                                        messageShown = true;
                                        if (debugMode) {
                                            showMessage(getLabel(50));
                                            break cheats;
                                        }
                                        showMessage(getLabel(55));
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    debugCodePos = 0;
                                }
                                if (cheatsEnabled && key == invincibleCode[invincibleCodePos]) {
                                    if (++invincibleCodePos == invincibleCode.length) {
                                        invincibleCodePos = 0;
                                        // Toggles player flag 67108864 (bit 26); label 49
                                        // announces it set and label 54 cleared.
                                        if (Actor.player.hasFlag(67108864)) {
                                            Actor.player.clearFlag(67108864);
                                            showMessage(getLabel(54));
                                        } else {
                                            Actor.player.setFlag(67108864);
                                            showMessage(getLabel(49));
                                        }
                                        messageShown = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    invincibleCodePos = 0;
                                }
                                if (cheatsEnabled && key == spawnCode[spawnCodePos]) {
                                    if (++spawnCodePos == spawnCode.length) {
                                        spawnCodePos = 0;
                                        // Spawns kind 1015 at the player's position minus the
                                        // camera offset, with no parent actor.
                                        Actor.player.spawn(1015, Actor.player.getX() - Actor.cameraX,
                                                Actor.player.getY() - Actor.cameraY, 0, (Actor) null);
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    spawnCodePos = 0;
                                }
                                if (cheatsEnabled && key == bonusCode[bonusCodePos]) {
                                    if (++bonusCodePos == bonusCode.length) {
                                        bonusCodePos = 0;
                                        Actor.player.counters[3] += 100;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    bonusCodePos = 0;
                                }
                                if (cheatsEnabled && key == stopTimerCode[stopTimerCodePos]) {
                                    if (++stopTimerCodePos == stopTimerCode.length) {
                                        stopTimerCodePos = 0;
                                        // Toggles player flag 33554432 (bit 25). The same flag
                                        // stops the play timer below.
                                        if (Actor.player.hasFlag(33554432)) {
                                            Actor.player.clearFlag(33554432);
                                        } else {
                                            Actor.player.setFlag(33554432);
                                        }
                                        messageShown = true;
                                    }
                                } else if (key != -1) {
                                    stopTimerCodePos = 0;
                                }
                            }
                            // The frame counter goes up on every gameplay update, including debug
                            // and frozen frames.
                            Actor.frameCount++;
                            if (debugMode) {
                                Actor.draw(0);
                                Actor.updateCamera();
                            } else if (freezeTimer < 0) {
                                timerStopped = false;
                                // While the dialog update reports that it is showing, actors are
                                // drawn without being updated, which pauses the world behind the
                                // dialog.
                                if (dialogShowing = DialogBox.update()) {
                                    Actor.draw(0);
                                } else {
                                    Actor.updateAll();
                                }
                                // When a dialog starts to block input, one keyReleased for heldKey
                                // is sent, guarded by keyReleasedSent so it is not repeated.
                                // digitKey is reset only once input is free again.
                                if (DialogBox.blocksInput()) {
                                    if (!keyReleasedSent) {
                                        keyReleased(heldKey);
                                        keyReleasedSent = true;
                                    }
                                    inputBlocked = true;
                                } else {
                                    inputBlocked = false;
                                    digitKey = -1;
                                    keyReleasedSent = false;
                                }
                                if (Actor.powerUpActive) {
                                    statusIcon.setAnimation(18, -1);
                                } else {
                                    statusIcon.setAnimation(0, -1);
                                }
                                statusIcon.update(frameDelta);
                            }
                            // In normal frames timerStopped is cleared before the actor update. It
                            // therefore stops the timer only in frames where it is set again after
                            // that point.
                            if (!Actor.player.hasFlag(33554432) && !timerStopped) {
                                updateTimer();
                                playTime += frameDelta;
                            }
                            // The hint timer counts down by frameDelta and can go below zero.
                            if (hintTimer > 0) {
                                hintTimer -= frameDelta;
                            }
                            if (Actor.powerUpActive && powerUpTime > 8500) {
                                Actor.powerUpActive = false;
                                powerUpTime = 0;
                                restoreMusic(0);
                            }
                            // specialPad stays set only while the player keeps action 196608 with
                            // animation 317.
                            if (mode2 == 14 && (!specialPad || Actor.player.action != 196608 || Actor.player.animation != 317)) {
                                specialPad = false;
                            }
                            int pauseKey = getKeyPressed();
                            // Key 18, or a newly lost focus, pauses into state 11 unless the next
                            // state is 22. interrupted keeps a lasting focus loss from pausing
                            // again; message 4 clears it.
                            if (nextState != 22 && (pauseKey == 18 || focusLost && !interrupted)) {
                                interrupted = true;
                                pauseAudio();
                                queueSound(28);
                                changeState(11);
                            }
                            int toggleKey;
                            if (cheatsEnabled && (toggleKey = getKeyPressed()) == 16) {
                                debugPadVisible = !debugPadVisible;
                            }
                        }
                        if (msg == 2) {
                            // The world is shown except while faded out or during the first frames
                            // after loading, which get an opaque black fill. During a fade, actors
                            // are drawn before the world and the fade overlay goes on top.
                            if (!fadedOut && (previousState != 4 || stateFrames > 1)) {
                                if (fadeTimer > 0) {
                                    Actor.draw(0);
                                    renderWorld();
                                    drawFade();
                                } else {
                                    renderWorld();
                                }
                            } else {
                                screenGraphics.setColor(-16777216);
                                fillRect(screenGraphics, 0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
                            }
                            if (mode2 == 14) {
                                // The pad needs unblocked input, no fade and no digit key 1 to 9.
                                // For example, digitKey -1 gives 47 and the pad is drawn, while
                                // digitKey 5 gives 53 and it is hidden.
                                if (!inputBlocked && fadeTimer < 0 && (48 + digitKey <= 48 || 48 + digitKey > 57)) {
                                    if (!padHidden) {
                                        if ((!vehiclePadHidden || Actor.player.kind != 8) && !padDisabled) {
                                            if (touchPad != null) {
                                                // TouchPad.keyCode values 49 to 57 are the character
                                                // codes '1' to '9'. The frame starts as the
                                                // pressed-direction frame and is set to 0 to show
                                                // that direction as unavailable.
                                                int frame = TouchPad.frame();
                                                switch (Actor.player.kind) {
                                                    case 0:
                                                    case 18:
                                                        // For kinds 0 and 18 the rules apply in order, so
                                                        // later ones win. Keys 7, 8 and 9 are dimmed except
                                                        // 8 while climbing or during action 262144. Keys 1
                                                        // and 3 are dimmed while climbing unless left or
                                                        // right is allowed. padMode 19 dims 1, 4, 6, 7 and
                                                        // 9, and upLocked dims 2.
                                                        if ((TouchPad.keyCode == 55 || TouchPad.keyCode == 56 || TouchPad.keyCode == 57)
                                                                && (TouchPad.keyCode != 56 || !climbing) && Actor.player.action != 262144) {
                                                            frame = 0;
                                                        }
                                                        if ((TouchPad.keyCode == 49 || TouchPad.keyCode == 51) && climbing) {
                                                            frame = 0;
                                                        }
                                                        if (TouchPad.keyCode == 49 && leftAllowed || TouchPad.keyCode == 51 && rightAllowed) {
                                                            frame = TouchPad.frame();
                                                        }
                                                        if ((TouchPad.keyCode == 49 || TouchPad.keyCode == 52 || TouchPad.keyCode == 54)
                                                                && padMode == 19) {
                                                            frame = 0;
                                                        }
                                                        if (upLocked && TouchPad.keyCode == 50) {
                                                            frame = 0;
                                                        }
                                                        if (padMode == 19 && (TouchPad.keyCode == 55 || TouchPad.keyCode == 57)) {
                                                            frame = 0;
                                                        }
                                                        drawSprite(hudSheets[0], frame, TouchPad.x, TouchPad.y);
                                                        break;
                                                    case 8:
                                                        {
                                                            // Vehicles light only 4, 6 and 8. Key 8 is dimmed
                                                            // when jumping is locked and not allowed. When
                                                            // attached to kind 25, 8 and 2 light; with
                                                            // vehicleDiagonal, 1 and 3 light.
                                                            int vehicleFrame;
                                                            if (TouchPad.keyCode != 52 && TouchPad.keyCode != 54 && TouchPad.keyCode != 56) {
                                                                vehicleFrame = 0;
                                                            } else {
                                                                vehicleFrame = TouchPad.frame();
                                                            }
                                                            if (vehicleJumpLocked && !jumpAllowed && TouchPad.keyCode == 56) {
                                                                vehicleFrame = 0;
                                                            }
                                                            if (Actor.attached != null && Actor.attached.kind == 25
                                                                    && (TouchPad.keyCode == 56 || TouchPad.keyCode == 50)) {
                                                                vehicleFrame = TouchPad.frame();
                                                            }
                                                            if ((TouchPad.keyCode == 49 || TouchPad.keyCode == 51) && vehicleDiagonal) {
                                                                vehicleFrame = TouchPad.frame();
                                                            }
                                                            drawSprite(hudSheets[0], vehicleFrame, TouchPad.x, TouchPad.y);
                                                            break;
                                                        }
                                                    default:
                                                        drawSprite(hudSheets[0], frame, TouchPad.x, TouchPad.y);
                                                        break;
                                                }
                                            }
                                            if (padMode == -1) {
                                                drawPadOverlay();
                                            }
                                            // Picks the action button frame by player kind. Kind 0
                                            // shows 17, or 18 when padState is 2; with
                                            // noActionIcon it falls through to default, which
                                            // hides the button (-1). Kind 4 keeps the previous
                                            // frame. Kind 8 uses 25 and 26, and kind 18 uses 21
                                            // and 22, where the lit state is padState 1 in padMode
                                            // 19. Disabled cases give -1.
                                            switch (Actor.player.kind) {
                                                case 0:
                                                    if (!noActionIcon) {
                                                        if (padState >= 0 && padState == 2) {
                                                            if (padState == 2) {
                                                                padFrame = 18;
                                                            }
                                                            break;
                                                        }
                                                        padFrame = 17;
                                                        break;
                                                    }
                                                default:
                                                    padFrame = -1;
                                                    break;
                                                case 4:
                                                    break;
                                                case 8:
                                                    if (!actionsDisabled && !vehicleJumpLocked && !vehicleDiagonal) {
                                                        if (padState >= 0 && padState == 2) {
                                                            if (padState == 2) {
                                                                padFrame = 26;
                                                            }
                                                            break;
                                                        }
                                                        padFrame = 25;
                                                        break;
                                                    }
                                                    padFrame = -1;
                                                    break;
                                                case 18:
                                                    if (!actionsDisabled && !climbing) {
                                                        if (padMode != 19) {
                                                            if (padState >= 0 && padState == 2) {
                                                                if (padState == 2) {
                                                                    padFrame = 22;
                                                                }
                                                                break;
                                                            }
                                                            padFrame = 21;
                                                            break;
                                                        }
                                                        if (padState >= 0 && padState == 1) {
                                                            if (padState == 1) {
                                                                padFrame = 22;
                                                            }
                                                            break;
                                                        }
                                                        padFrame = 21;
                                                        break;
                                                    }
                                                    padFrame = -1;
                                                    break;
                                            }
                                            // padPressed and pressedButton are cleared after every
                                            // paint, so a press must be reported again each frame
                                            // to continue its animation. If not, pressFrames
                                            // returns to 0.
                                            if (!padPressed) {
                                                pressFrames = 0;
                                                drawSprite(hudSheets[0], padFrame, Metrics.padX, Metrics.padY);
                                            } else {
                                                pressFrames++;
                                                // Buttons 122, 124 and 126 map to base frames 17, 21
                                                // and 25. Frames 1 to 3 of a press show base + 1,
                                                // and frames 4 to 6 show the base, with the count
                                                // restarting at 6. Any other button draws the normal
                                                // frame.
                                                switch (pressedButton) {
                                                    case 122:
                                                        pressFrame = 17;
                                                        break;
                                                    case 124:
                                                        pressFrame = 21;
                                                        break;
                                                    case 126:
                                                        pressFrame = 25;
                                                        break;
                                                    default:
                                                        drawSprite(hudSheets[0], padFrame, Metrics.padX, Metrics.padY);
                                                        pressFrame = -1;
                                                        pressFrames = 0;
                                                        break;
                                                }
                                                if (pressFrames <= 3 && pressFrame != -1) {
                                                    drawSprite(hudSheets[0], pressFrame + 1, Metrics.padX, Metrics.padY);
                                                } else if (pressFrames <= 6 && pressFrame != -1) {
                                                    drawSprite(hudSheets[0], pressFrame, Metrics.padX, Metrics.padY);
                                                    if (pressFrames == 6) {
                                                        pressFrames = 0;
                                                    }
                                                }
                                                padPressed = false;
                                                pressedButton = -1;
                                            }
                                        }
                                    } else if (specialPad && padMode == -1) {
                                        drawPadOverlay();
                                    }
                                }
                                drawHud();
                                // The debug pad is a 2 by 4 grid of cells, each the size of the
                                // first frame of sprites[19]. The top row is labelled 1, 3, 7, 9
                                // and the bottom row 2, 4, 6, 8. Cell k starts at debugPadX +
                                // cellWidth * (2k + 1) / 2, so its label at debugPadX + cellWidth
                                // * (k + 1) sits at the cell's center; for example, with a width
                                // of 40 the first cell spans +20 to +60 and its label is at +40.
                                if (cheatsEnabled && debugPadVisible) {
                                    int cellWidth = sprites[19].getFrameWidth(sprites[19].getFrameId(0, 0));
                                    int cellHeight = sprites[19].getFrameHeight(sprites[19].getFrameId(0, 0));
                                    drawRect(screenGraphics, debugPadX + cellWidth / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 3 / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 5 / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 7 / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    sprites[80].drawString(screenGraphics, "1", debugPadX + cellWidth * 1, debugPadY / 2 + Metrics.textOffset, 3);
                                    sprites[80].drawString(screenGraphics, "3", debugPadX + cellWidth * 2, debugPadY / 2 + Metrics.textOffset, 3);
                                    sprites[80].drawString(screenGraphics, "7", debugPadX + cellWidth * 3, debugPadY / 2 + Metrics.textOffset, 3);
                                    sprites[80].drawString(screenGraphics, "9", debugPadX + cellWidth * 4, debugPadY / 2 + Metrics.textOffset, 3);
                                    drawRect(screenGraphics, debugPadX + cellWidth / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 3 / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 5 / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 7 / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    sprites[80].drawString(screenGraphics, "2", debugPadX + cellWidth * 1, debugPadY / 2 + Metrics.textOffset + cellHeight, 3);
                                    sprites[80].drawString(screenGraphics, "4", debugPadX + cellWidth * 2, debugPadY / 2 + Metrics.textOffset + cellHeight, 3);
                                    sprites[80].drawString(screenGraphics, "6", debugPadX + cellWidth * 3, debugPadY / 2 + Metrics.textOffset + cellHeight, 3);
                                    sprites[80].drawString(screenGraphics, "8", debugPadX + cellWidth * 4, debugPadY / 2 + Metrics.textOffset + cellHeight, 3);
                                }
                            }
                        }
                        if (msg == 4) {
                            interrupted = false;
                        }
                        if (msg == 5) {
                            interrupted = true;
                        }
                        return;
                    }
                case 15:
                    updateState15(msg);
                    return;
                case 17:
                    updateState17(msg);
                    return;
                case 19:
                    updateState19(msg);
                    return;
                case 20:
                    updateState20(msg);
                    return;
                case 21:
                    updateState21(msg);
                    return;
                case 22:
                    updateState22(msg);
                    return;
                case 23:
                    updateState23(msg);
                    return;
                case 24:
                    updateState24(msg);
                    return;
                case 25:
                    updateState25(msg);
                    return;
                case 26:
                    updateState26(msg);
                    return;
                case 27:
                    updateState27(msg);
                    return;
                case 28:
                    updateState28(msg);
                    return;
                case 29:
                    updateState29(msg);
                    return;
                case 30:
                    updateState30(msg);
                    return;
                default:
                    {
                        new StringBuffer().append("State [").append(mode2).append("] is undefined. Message sent was: ")
                                .append(msg);
                        break;
                    }
            }
            return;
        } catch (Exception ex) {
            // The trace is printed and the message is dropped; the state machine keeps running on
            // the next call.
            ex.printStackTrace();
            return;
        }
    }
}
