/*
 * Runs the end-of-stage results screen, in phases selected by the argument to handleState, and
 * draws the spotlight transition that comes before it. Phase 0 compares the player's score and
 * elapsed time with per-stage goals, stores the results in per-stage byte arrays, updates progress
 * and medal totals, and builds the icon Movements. Phase 1 first shrinks the spotlight timer, then
 * reveals each earned medal in turn with a sparkle, then waits for a soft key and navigates after
 * a short delay. Phase 2 draws through drawMap while timer is positive and draws the results page
 * after that. All state is held in static fields, so phase 0 must run before phases 1 and 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all screens that run through this Canvas share one copy of each value.
 */
public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {

    /**
     * Stage index. Values below 9 are regular stages and 9 and up are bonus stages; it is combined
     * with num as (current << 1) + num to index the per-stage arrays.
     */
    public static int current;
    public static boolean changeRequested;
    public static int mode;
    private static byte[] save;
    /**
     * Key 18 is accepted on the results screen only while this is not -1.
     */
    public static int frame;
    /**
     * Key 19 is accepted on the results screen only while this is not -1.
     */
    public static int height;
    private static int[] curN;
    private static int[] lastN;
    private static int[] letters;
    private static String[] loca;
    private static int[] menuN;
    private static int view;
    private static boolean clear;
    private static byte[] timef;
    private static short[] dirs;
    private static int[] mode3;
    public static int shift;
    private static int start;
    private static int future;
    private static int hp;
    private static int scroll;
    private static int hp2;
    public static boolean saved;
    private static boolean confirmed;
    public static int dx;
    private static int stateValue;
    public static int option;
    /**
     * progress[0] holds the furthest regular stage, capped at 8; progress[1] holds 9 plus the
     * unlocked bonus tier.
     */
    public static int[] progress;
    /**
     * One byte per stage variant, indexed by (stage << 1) + num; bits 0 to 2 are counted as
     * medals, so each entry is worth 0 to 3.
     */
    public static byte[] medals;
    /**
     * Each entry is 1 if the score goal for that stage variant was met on the last result and 0
     * otherwise; timeGoals and bonusGoals follow the same layout.
     */
    private static byte[] scoreGoals;
    private static byte[] timeGoals;
    private static byte[] bonusGoals;
    public static int num;
    public static boolean idle;
    public static boolean awake;
    private static short[][][] selectData;
    private static Animation[] uiAnimations;
    private static Movement[] movements;
    private static boolean toggled;
    private static int[] add;
    private static int resultScore;
    private static String resultTime;
    /**
     * Play time of the finished stage, shown as mm:ss and compared in whole seconds against the
     * time limit.
     */
    public static int elapsedMillis;
    public static int tally;
    private static int stageMedals;
    private static boolean scoreGoalMet;
    private static boolean timeGoalMet;
    public static boolean bonusGoalMet;
    /**
     * Spotlight countdown, used as a percentage scale in drawMap; -1 after teardown.
     */
    public static int timer;
    private static int timerStart;
    /**
     * Amount taken off timer on each update while timer is above 100.
     */
    public static final int timerStep;
    /**
     * Spotlight centre on screen; phase 0 replaces a zero value with the screen centre.
     */
    public static int spotX;
    public static int spotY;
    private static Movement bonusIcon;
    private static Movement timeIcon;
    private static Movement scoreIcon;
    private static Movement medalIcon;
    private static Movement sparkle;
    /**
     * Reveal position 0 to 6: steps 0 to 2 are the time, score and bonus goals, steps 3 to 5 are
     * specialMedals bits 0 to 2, and 6 means the reveal is done.
     */
    private static int revealStep;
    /**
     * Starts at 300 for each step and falls toward 100; a negative value is a pause that counts up
     * to 0 before the next step.
     */
    private static int revealTimer;
    private static int bonusIconX;
    private static int bonusIconY;
    private static int timeIconX;
    private static int timeIconY;
    private static int scoreIconX;
    private static int scoreIconY;
    private static int medalIconX;
    /**
     * Horizontal distance between the three special medal icons.
     */
    private static int medalIconSpacing;
    private static int medalIconY;
    private static String unlockMessage;
    private static boolean bonusUnlocked;
    /**
     * -1 while waiting, 0 for key 18 and 1 for key 19; read once exitDelay has run out.
     */
    private static int nextAction;
    /**
     * progress[1] minus 9, or -1 when no tier is unlocked yet.
     */
    private static int bonusTier;
    private static String statusText;
    private static String detailText;
    private static int[] layoutValues;
    private static boolean highScoreShown;
    private static int totalMedals;
    public static int specialMedals;
    /**
     * 0 while waiting for input; a key press starts it at 1, and the chosen action runs once it
     * reaches 3.
     */
    private static int exitDelay;
    private static boolean paused;
    public static Animation[] animations;
    private static int selection;
    private static int scrollOffset;
    public static boolean overlayShown;
    public static Graphics g = null;
    static int renderLayer;
    /**
     * config[13][1] is set to the current timer or revealTimer between beginEffect(13) and
     * endEffect(13).
     */
    static int[][] config;

    // Results screen: 0 set up, 1 update, 2 draw, 3 tear down, 4/5 pause flag
    private static void handleState(int i) {
        // Setup starts the spotlight at timerStart, releases the earlier images and loads the
        // images drawMap needs.
        if (i == 0) {
            timer = timerStart;
            if (spotX == 0) {
                spotX = ScreenSize.halfScreenWidth;
            }
            if (spotY == 0) {
                spotY = ScreenSize.halfScreenHeight;
            }
            Movement.resetSlot(0);
            Movement.resetSlot(1);
            Movement.resetSlot(0);
            Movement.resetSlot(3);
            Movement.resetSlot(4);
            unloadImgs();
            save = null;
            Geometry.flushLists();
            // Set to 4 here and cleared to 0 again in phase 3, so it brackets the results screen.
            timef[33] = 4;
            clearImgs();
            loadImgMap();
            overlayShown = false;
            // Counts bits 0 to 2 of this stage's medal byte; for example, 0b101 gives 2.
            stageMedals = 0;
            for (int n = 0; n < 3; ++n) {
                if ((medals[(current << 1) + num] & 1 << n) != 0) {
                    ++stageMedals;
                }
            }
            // Sums the medal counts of levels 0 to 13, then replaces the current level's stored
            // count with stageMedals.
            totalMedals = 0;
            for (int n = 0; n < 14; ++n) {
                totalMedals += countMedals(n);
            }
            totalMedals -= countMedals(current);
            totalMedals += stageMedals;
            playMusic(9, false);
            initFont("/7");
            // Each sprite is built only if its slot is empty, and each initFont/closeFont pair
            // wraps the load that uses that font.
            if (uiAnimations[1] == null) {
                uiAnimations[1] = createSpriteSimple(1, 1, true, false);
            }
            closeFont();
            initFont("/6");
            if (animations[66] == null) {
                animations[66] = createSpriteSimple(66, 1, true, false);
            }
            closeFont();
            // All four icons use the same sheet and differ only by animation id 34 to 37; phase 2
            // overwrites the bonus, time and score positions with Layout values every frame.
            bonusIcon = new Movement(uiAnimations[1], 0, 0);
            timeIcon = new Movement(uiAnimations[1], 0, 0);
            scoreIcon = new Movement(uiAnimations[1], 0, 0);
            medalIcon = new Movement(uiAnimations[1], 0, 0);
            bonusIcon.setAnim(34, -1);
            bonusIcon.x = bonusIconX;
            bonusIcon.y = bonusIconY;
            timeIcon.setAnim(35, -1);
            timeIcon.x = timeIconX;
            timeIcon.y = timeIconY;
            scoreIcon.setAnim(36, -1);
            scoreIcon.x = scoreIconX;
            scoreIcon.y = scoreIconY;
            medalIcon.setAnim(37, -1);
            resultScore = Geometry.player.counters[3];
            // Example: 125000 ms gives 125 s, so 2 minutes and 5 seconds, which becomes "02:05".
            // Minutes above 99 keep all their digits.
            int minutes = elapsedMillis / 1000 / 60;
            int seconds = elapsedMillis / 1000 % 60;
            String minuteText;
            if (minutes < 10) {
                minuteText = "0" + minutes;
            } else {
                minuteText = "" + minutes;
            }
            String secondText;
            if (seconds < 10) {
                secondText = "0" + seconds;
            } else {
                secondText = "" + seconds;
            }
            resultTime = minuteText + ":" + secondText;
            // Regular stages need a time at or below the limit, bonus stages at or above it
            if (current < 9) {
                if (num == 0) {
                    // Each assignment inside the expression also sets the matching *Met flag.
                    // Table A applies when num is 0 and table B when num is 1. Any other num
                    // stores nothing and leaves the flags as they were.
                    scoreGoals[(current << 1) + num] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= Goals.stageWidthsA[current]) ? 1 : 0);
                    timeGoals[(current << 1) + num] = (byte) ((timeGoalMet = elapsedMillis / 1000 <= Goals.stageHeightsA[current]) ? 1 : 0);
                    bonusGoals[(current << 1) + num] = (byte) (bonusGoalMet ? 1 : 0);
                }
                else if (num == 1) {
                    scoreGoals[(current << 1) + num] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= Goals.stageWidthsB[current]) ? 1 : 0);
                    timeGoals[(current << 1) + num] = (byte) ((timeGoalMet = elapsedMillis / 1000 <= Goals.stageHeightsB[current]) ? 1 : 0);
                    bonusGoals[(current << 1) + num] = (byte) (bonusGoalMet ? 1 : 0);
                }
            }
            else if (num == 0) {
                scoreGoals[(current << 1) + num] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= Goals.stageWidthsA[current]) ? 1 : 0);
                // On a bonus stage the time test is reversed: with a limit of 60, an elapsed 75 s
                // meets the goal here but would fail on a regular stage.
                timeGoals[(current << 1) + num] = (byte) ((timeGoalMet = elapsedMillis / 1000 >= Goals.stageHeightsA[current]) ? 1 : 0);
                bonusGoals[(current << 1) + num] = (byte) (bonusGoalMet ? 1 : 0);
            }
            else if (num == 1) {
                scoreGoals[(current << 1) + num] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= Goals.stageWidthsB[current]) ? 1 : 0);
                timeGoals[(current << 1) + num] = (byte) ((timeGoalMet = elapsedMillis / 1000 >= Goals.stageHeightsB[current]) ? 1 : 0);
                bonusGoals[(current << 1) + num] = (byte) (bonusGoalMet ? 1 : 0);
            }
            revealStep = 0;
            revealTimer = 300;
            initSelectSprites(selectData[2]);
            // Only clearing the furthest reached regular stage moves progress[0] forward, and the
            // new value is capped at 8.
            if (progress[0] <= current && current < 9) {
                progress[0] = ((current + 1 > 8) ? 8 : (current + 1));
            }
            idle = true;
            awake = true;
            // Example: progress[1] = 10 gives tier 1, so the next threshold is stageIds[2]. Any
            // progress[1] below 9 gives -1, so stageIds[0] is tested first.
            bonusTier = progress[1] - 9;
            if (bonusTier < 0) {
                bonusTier = -1;
            }
            // A new tier needs strictly more medals than the threshold and raises progress[1] by
            // one; no tier above 4 can unlock.
            if (bonusTier < 4 && totalMedals > Goals.stageIds[bonusTier + 1]) {
                progress[1] = 9 + bonusTier + 1;
            }
            saveCurrentStep((current < 8) ? (current + 1) : 8);
            // The last regular stage also records a high score.
            if (current == 8) {
                highScoreShown = false;
                highScore();
            }
            clean();
            // These two values put phase 1 into its waiting state.
            exitDelay = 0;
            nextAction = -1;
        }
        if (i == 1) {
            if (exitDelay == 0) {
                // Example with a step of 50 starting from 300: 250, 200, 150, 100; reaching 100 or
                // less snaps to 10, then ten single steps reach 0.
                if (timer > 100) {
                    timer -= timerStep;
                    if (timer <= 100) {
                        timer = 10;
                    }
                }
                else if (timer > 0) {
                    --timer;
                    // When the timer reaches zero, the map images are freed and the sparkle sprite
                    // is created; phase 2 switches to the results page on that same update.
                    if (timer <= 0) {
                        clean();
                        initFont("/6");
                        animations[14] = createSpriteSimple(14, 1, true, true);
                        closeFont();
                        sparkle = new Movement(animations[14], 0, 0);
                    }
                }
                else {
                    // The buffer starts with label 175, and a tier label is appended only when an
                    // unlock message is built.
                    StringBuffer sb = new StringBuffer();
                    sb.append(getLabel(175));
                    // When confirmed is set, it is consumed here. If dx is 0, the save page opens,
                    // or screen 27 opens on stage 8. Otherwise, an unlocked bonus with option 1
                    // jumps to the bonus stage stored in progress[1].
                    if (confirmed) {
                        confirmed = false;
                        scrollOffset = 0;
                        selection = 1;
                        if (dx == 0) {
                            if (current != 8) {
                                saved = true;
                                showPage(174, 0, true);
                                return;
                            }
                            go(27);
                            return;
                        }
                        if (bonusUnlocked && option == 1) {
                            view = 14;
                            menuN = lastN;
                            current = progress[1];
                            go(4);
                            return;
                        }
                    }
                    else {
                        boolean flag = false;
                        // Each step first checks whether its medal was earned; an unearned step is
                        // skipped within one update.
                        if (revealStep < 6) {
                            switch (revealStep) {
                                case 0: {
                                    flag = timeGoalMet;
                                    break;
                                }
                                case 1: {
                                    flag = scoreGoalMet;
                                    break;
                                }
                                case 2: {
                                    flag = bonusGoalMet;
                                    break;
                                }
                                case 3: {
                                    flag = ((specialMedals & 1) != 0x0);
                                    break;
                                }
                                case 4: {
                                    flag = ((specialMedals & 0x2) != 0x0);
                                    break;
                                }
                                case 5: {
                                    flag = ((specialMedals & 0x4) != 0x0);
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (flag) {
                                // Earned step trace: 300, 250, 200, 150, 100. The next update sets
                                // -10 for steps 0 to 2 or -5 for medal steps, plays the sound and
                                // places the sparkle. The pause then counts up to 0, after which
                                // the timer resets to 300 and the step advances.
                                if (revealTimer >= 0) {
                                    if (revealTimer > 100) {
                                        revealTimer -= 50;
                                    }
                                    else {
                                        revealTimer = ((revealStep < 3) ? -10 : -5);
                                        playSound((revealStep < 3) ? 18 : 13);
                                        sparkle.setAnim(120, 1);
                                        switch (revealStep) {
                                            case 0: {
                                                sparkle.x = timeIcon.x;
                                                sparkle.y = timeIcon.y;
                                                break;
                                            }
                                            case 1: {
                                                sparkle.x = scoreIcon.x;
                                                sparkle.y = scoreIcon.y;
                                                break;
                                            }
                                            case 2: {
                                                sparkle.x = bonusIcon.x;
                                                sparkle.y = bonusIcon.y;
                                                break;
                                            }
                                            case 3:
                                            case 4:
                                            case 5: {
                                                // Medal steps 3 to 5 map to slots 0 to 2; for
                                                // example, step 4 puts the sparkle at medalIconX +
                                                // medalIconSpacing.
                                                sparkle.x = medalIconX + (revealStep - 3) * medalIconSpacing;
                                                sparkle.y = medalIconY;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                else if (++revealTimer == 0) {
                                    revealTimer = 300;
                                    ++revealStep;
                                }
                            }
                            else {
                                ++revealStep;
                            }
                            // Soft keys are set once, when the reveal finishes. Stage 8 offers no
                            // first key and bonus stages offer no second key, matching the key 19
                            // check below.
                            if (revealStep == 6) {
                                if (current < 8) {
                                    setSoftKeys(2, 4, false);
                                }
                                else if (current == 8) {
                                    setSoftKeys(-1, 4, false);
                                }
                                else {
                                    setSoftKeys(2, -1, false);
                                }
                            }
                        }
                        else {
                            // The unlock test repeats on every waiting update with the tier from
                            // phase 0, which lags progress[1] by one after an unlock. Reloading
                            // bonusTier afterwards moves the test to the next threshold, so this
                            // tier's message is shown once.
                            if (bonusTier < 4 && totalMedals > Goals.stageIds[bonusTier + 1]) {
                                bonusUnlocked = true;
                                sb.append(getLabel(153 + bonusTier + 1));
                                sb.append(".");
                                unlockMessage = sb.toString();
                                saved = true;
                                showMessage(unlockMessage);
                                bonusTier = progress[1] - 9;
                            }
                            // Key 18 chooses action 0 and key 19 chooses action 1, but key 19 is
                            // ignored on stage 8. Either key plays a sound and starts exitDelay.
                            int key = pollKey();
                            if (key == 18 && frame != -1) {
                                playSound(28);
                                nextAction = 0;
                                ++exitDelay;
                            }
                            else if (key == 19 && height != -1 && current != 8) {
                                playSound(26);
                                nextAction = 1;
                                ++exitDelay;
                            }
                        }
                    }
                }
            }
            else if (exitDelay < 3) {
                ++exitDelay;
            }
            else {
                // For action 0, stages below 8 advance current and return to screen 4 with view
                // 14, and stage 8 goes to screen 27. For stages above 8, exitDelay is only reset,
                // so the screen goes back to waiting.
                switch (nextAction) {
                    case 0: {
                        exitDelay = 0;
                        boolean lastStage = current == 8;
                        if (!lastStage) {
                            if (current < 8) {
                                if (current < 9) {
                                    view = 14;
                                    menuN = lastN;
                                    ++current;
                                    go(4);
                                    break;
                                }
                                go(4);
                                view = 20;
                                menuN = letters;
                            }
                            break;
                        }
                        go(27);
                        break;
                    }
                    // Action 1 saves the next step again and returns to screen 4 with view 20 and
                    // the letters menu.
                    case 1: {
                        exitDelay = 0;
                        saveCurrentStep((current < 8) ? (current + 1) : 8);
                        go(4);
                        view = 20;
                        menuN = letters;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        if (i == 2) {
            // While timer is above 100, the spotlight is scaled by timer / 100. During the final
            // 10-to-1 countdown it is drawn at 100, so it holds full sprite size, and the real
            // timer is restored afterwards.
            if (timer > 0) {
                if (timer <= 100) {
                    int savedTimer = timer;
                    timer = 100;
                    drawMap();
                    timer = savedTimer;
                }
                else {
                    drawMap();
                }
            }
            else {
                renderPage(2);
                animations[66].draw(g, 3, 0, Layout.configValue083, Layout.configValue084, 0, 0, 0);
                uiAnimations[1].draw(g, 33, 0, 0, 0, 0, 0, 0);
                drawLabel("" + resultScore, 7, 3, 0, 0);
                drawLabel("" + resultTime, 7, 2, 0, 0);
                // Label 41 is used for regular stages and label 44 for bonus stages.
                if (current < 9) {
                    drawLabel(getLabel(41), 7, 4, 0, 0);
                }
                else {
                    drawLabel(getLabel(44), 7, 4, 0, 0);
                }
                drawLabel(statusText, 7, 5, 0, 0);
                drawLabel(detailText, 7, 6, 0, 0);
                // The icons are visible only for this draw and hidden again at its end.
                bonusIcon.visible = 1;
                timeIcon.visible = 1;
                scoreIcon.visible = 1;
                medalIcon.visible = 1;
                bonusIcon.x = Layout.configValue085;
                bonusIcon.y = Layout.configValue086;
                timeIcon.x = Layout.configValue085;
                timeIcon.y = Layout.configValue087;
                scoreIcon.x = Layout.configValue085;
                scoreIcon.y = Layout.configValue088;
                // Each goal icon appears once its step is reached. During its own step, while
                // revealTimer is positive, its frame update runs inside effect 13 with revealTimer
                // as the parameter. The time icon needs no step test because step 0 is always
                // reached.
                if (timeGoalMet) {
                    if (revealStep == 0 && revealTimer > 0) {
                        beginEffect(13, false);
                        config[13][1] = revealTimer;
                    }
                    timeIcon.updateAnim();
                    if (revealStep == 0 && revealTimer > 0) {
                        endEffect(13, false);
                    }
                    timeIcon.render(renderLayer);
                }
                if (scoreGoalMet && revealStep >= 1) {
                    if (revealStep == 1 && revealTimer > 0) {
                        beginEffect(13, false);
                        config[13][1] = revealTimer;
                    }
                    scoreIcon.updateAnim();
                    if (revealStep == 1 && revealTimer > 0) {
                        endEffect(13, false);
                    }
                    scoreIcon.render(renderLayer);
                }
                if (bonusGoalMet && revealStep >= 2) {
                    if (revealStep == 2 && revealTimer > 0) {
                        beginEffect(13, false);
                        config[13][1] = revealTimer;
                    }
                    bonusIcon.updateAnim();
                    if (revealStep == 2 && revealTimer > 0) {
                        endEffect(13, false);
                    }
                    bonusIcon.render(renderLayer);
                }
                if (specialMedals > 0) {
                    // Medal n is handled once revealStep - 2 > n; for example, revealStep 5 covers
                    // bits 0 to 2, and n = 2 is the one still being revealed.
                    for (int n = 0; n < revealStep - 2; ++n) {
                        if ((specialMedals & 1 << n) != 0x0) {
                            if (n == revealStep - 2 - 1 && revealTimer > 0) {
                                beginEffect(13, false);
                                config[13][1] = revealTimer;
                            }
                            medalIcon.x = medalIconX + n * medalIconSpacing;
                            medalIcon.y = medalIconY;
                            medalIcon.updateAnim();
                            if (n == revealStep - 2 - 1 && revealTimer > 0) {
                                endEffect(13, false);
                            }
                        }
                    }
                    medalIcon.render(renderLayer);
                }
                // The sparkle is drawn on every results frame; it exists because it was created
                // when timer reached 0, the same moment drawing switched to this branch.
                sparkle.updateAnim();
                sparkle.render(renderLayer);
                bonusIcon.visible = 0;
                scoreIcon.visible = 0;
                timeIcon.visible = 0;
                medalIcon.visible = 0;
                animations[80].setFrame(0);
                drawLabel(getLabel(40), 7, 1, 0, 0);
            }
        }
        if (i == 3) {
            tally = 0;
            timef[33] = 0;
            animations[33] = null;
            timer = -1;
            clearSprites();
            sparkle = null;
            animations[14] = null;
            bonusUnlocked = false;
        }
        if (i == 4) {
            paused = false;
        }
        if (i == 5) {
            paused = true;
        }
    }

    // Draws the shrinking spotlight around the player and blacks out the rest of the screen
    private static void drawMap() {
        // Width is scaled by timer / 100 with rounding at each step; for example, a 64-pixel frame
        // at timer 150 gives 96, and at timer 100 stays 64. Height follows the same path.
        final int fixed = Geometry.toFixed(animations[33].getFrameWidth(0));
        final int fixed2 = Geometry.toFixed(timer);
        final int n = (int)((long)fixed * fixed2 + 128 >> 8);
        final int fixed3 = Geometry.toFixed(100);
        int n2 = Geometry.fromFixed((int)(((long)n << 8 << 1) / fixed3 + 1L) >> 1);
        final int fixed4 = Geometry.toFixed(animations[33].getFrameHeight(0));
        final int fixed5 = Geometry.toFixed(timer);
        final int n6 = (int)((long)fixed4 * fixed5 + 128 >> 8);
        final int fixed6 = Geometry.toFixed(100);
        int n8 = Geometry.fromFixed((int)(((long)n6 << 8 << 1) / fixed6 + 1L) >> 1);
        final int halfWidth = n2 >> 1;
        final int halfHeight = n8 >> 1;
        beginEffect(13, false);
        // Effect 13 gets the timer as its parameter while the spotlight sprite is drawn.
        config[13][1] = timer;
        // Centres on the player's screen position, raised by half the height of the player's
        // bounds.
        spotX = Geometry.player.posX - Geometry.xOffset;
        spotY = Geometry.player.posY - Geometry.yOffset - (Geometry.player.bounds[3] - Geometry.player.bounds[1]) / 2;
        animations[33].drawAt(g, 0, spotX, spotY, 0, 0, 0);
        endEffect(13, false);
        // Four black rectangles cover the area outside the scaled box. A rectangle is skipped when
        // its edge lies off-screen, and the +3 and +1 stretch each one slightly into the sprite's
        // edge.
        g.setColor(0);
        if (spotX + halfWidth < ScreenSize.screenWidth) {
            fillRect(g, spotX + halfWidth, 0, ScreenSize.screenWidth - (spotX + halfWidth) + 3, ScreenSize.screenHeight);
        }
        if (spotX - halfWidth > 0) {
            fillRect(g, 0, 0, spotX - halfWidth + 3, ScreenSize.screenHeight);
        }
        if (spotY + halfHeight < ScreenSize.screenHeight) {
            fillRect(g, 0, spotY + halfHeight, ScreenSize.screenWidth, ScreenSize.screenHeight - (spotY + halfHeight) + 1);
        }
        if (spotY - halfHeight > 0) {
            fillRect(g, 0, 0, ScreenSize.screenWidth, spotY - halfHeight + 1);
        }
    }

    /**
     * Counts bits 0 to 2 of the entry at 128 + (level << 1) + num, using the current num; for
     * example, level 2 with num 1 reads index 133. Returns 0 to 3.
     */
    private static int countSetBits(final byte[] array, final int level) {
        int count = 0;
        for (int i = 0; i < 3; ++i) {
            if ((array[128 + (level << 1) + num] & 1 << i) != 0x0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts bits 0 to 2 of medals at (level << 1) + num for the current num, giving 0 to 3; phase
     * 0 adds these up over all levels.
     */
    private static int countMedals(final int level) {
        int count = 0;
        for (int i = 0; i < 3; ++i) {
            if ((medals[(level << 1) + num] & 1 << i) != 0x0) {
                ++count;
            }
        }
        return count;
    }
}
