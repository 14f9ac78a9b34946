/*
 * Plays the game end to end in MicroEmulator's running instance. JUnit runs the job tests in name
 * order, so job3 to job6 form one sequence over shared game state, and a failure early leaves the
 * later tests starting from the wrong screen. Each check polls the live game through the Emulator
 * helpers, reading fields by name, and input goes in as key codes or pointer events on the
 * display. waitFor is the core loop, and state, hold and answerGameOver build on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 to 6 as one playthrough of a game started in MicroEmulator and driven by keys and
 * pointer events: a new game into level 0, its script and dialogs, its goal and results, then
 * level 1 lost to a hazard and to the clock. Each test goes on from where the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    /**
     * Key codes as sent to the display: FIRE, UP, DOWN and RIGHT are the character codes of the
     * digits 5, 2, 8 and 6. The two negative codes are the soft keys answerGameOver passes, left
     * for yes and right for no.
     */
    private static final int FIRE = 53, UP = 50, DOWN = 56, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @AfterClass
    public static void stop() {
        Emulator.set("exitFlag", -1);
    }

    /**
     * Calls done at least once, so a condition that already holds returns at once. Otherwise it
     * checks again every 20 ms and fails with what once ms have passed. done may act as well as
     * test: the menu loops below press a key on each check.
     */
    static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Emulator.sleep(20);
        }
    }

    /**
     * Waits for currentState to reach state. The failure message carries the state seen at that
     * moment, which shows where the playthrough stalled.
     */
    static void state(int state, long ms) {
        assertTrue("state " + state + " (now " + Emulator.i("currentState") + ")", Emulator.waitState(state, ms));
    }

    /**
     * Looks the field up on o's own class only, not its superclasses. Any reflection failure
     * becomes an IllegalStateException naming the field.
     */
    static Object of(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static Object player() {
        return Emulator.get("Geometry", "player");
    }

    static int x() {
        return (Integer) of(player(), "posX");
    }

    static int hitPoints() {
        return ((int[]) of(player(), "counters"))[0];
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, String what, long ms, Callable<Boolean> done) throws Exception {
        // The release sits in finally, so a timed-out wait cannot leave the key held down into the
        // next test, which shares the same running game.
        Emulator.display().keyPressed(code);
        try {
            waitFor(what, ms, done);
        } finally {
            Emulator.display().keyReleased(code);
        }
    }

    /** Answers the retry dialog of game over with a soft key: left yes, right no. */
    static void answerGameOver(int key) throws Exception {
        // The key is sent only once the popup with label 61 is open, so the soft key lands on that
        // dialog and not on the screen before it.
        state(22, 15000);
        waitFor("the retry dialog", 8000, () -> Emulator.z("popupOpen") && Emulator.i("popupLabel") == 61);
        Emulator.key(key);
    }

    @Test
    public void job3PlayALevel() throws Exception {
        // The first wait is the longest because it also covers the game's start-up.
        state(5, 30000);
        Emulator.key(FIRE);
        state(6, 5000);
        // DOWN is pressed before each check, so the loop stops on the first press that lands on
        // entry 1 and fails if 5 s pass without it.
        waitFor("New game selected", 5000, () -> {
            Emulator.key(DOWN);
            return Emulator.i("selectedIndex") == 1;
        });
        Emulator.key(FIRE);
        state(10, 5000);
        waitFor("a difficulty selected", 5000, () -> {
            Emulator.key(DOWN);
            return Emulator.i("selectedIndex") == 0;
        });
        Emulator.key(FIRE);
        state(4, 5000);
        waitFor("the level loaded: the goals page", 20000, () -> Emulator.z("loadFinished"));
        assertEquals("Time: under 3:00", Emulator.get("timeLine"));
        assertEquals("Score: 200 points", Emulator.get("scoreLine"));
        Emulator.key(FIRE);
        assertTrue("the intro", Emulator.z("introStarted"));
        state(14, 5000);
        assertEquals(0, Emulator.i("level"));
        // Level 0 starts the hero at x 60 with 192 hit points. Job 6 checks a retry against these
        // same numbers.
        assertEquals(60, x());
        assertEquals("three hearts", 192, hitPoints());
        waitFor("the countdown runs", 5000, () -> Emulator.i("countdownMs") > 0);
        hold(RIGHT, "the hero walks right on key 6", 3000, () -> x() > 100);
        // Taken after the key is released, so the drag below is measured from where the walk
        // stopped.
        int start = x();
        // The touch pad's centre is (130, 350) of the game's picture, (130, 130) on the device.
        Emulator.display().pointerPressed(130, 130);
        // A drag 70 pixels up from the pad's centre. The hero must end more than 20 pixels left of
        // start.
        Emulator.display().pointerDragged(130, 60);
        waitFor("the hero walks left on the touch pad", 3000, () -> x() < start - 20);
        // Released so no touch stays active when job 4 begins.
        Emulator.display().pointerReleased(130, 60);
    }

    @Test
    public void job4LevelScriptAndDialog() throws Exception {
        // Job 3 left the hero in the level. Walking on right reaches the zone, which opens the
        // dialog in state 21.
        hold(RIGHT, "the trigger zone starts the story dialog", 8000, () -> Emulator.i("currentState") == 21);
        assertEquals(2, Emulator.i("dialogCount"));
        assertEquals("Level 1. The way out is at the far end.", ((String[]) Emulator.get("dialogTexts"))[0]);
        // Presses FIRE on each check until the dialog closes back to play, state 14.
        waitFor("key 5 pages the dialog to its end", 12000, () -> {
            Emulator.key(FIRE);
            return Emulator.i("currentState") == 14;
        });
        waitFor("the camera jumps to the goal", 3000, () -> (Integer) Emulator.get("Geometry", "cameraX") > 400);
        // The same array is polled below. Slot 0's first value is 2 while the key prompt waits and
        // -1 once it has taken the key.
        int[][] triggers = (int[][]) Emulator.get("Script", "triggers");
        waitFor("the key 5 prompt", 6000, () -> triggers[0][0] == 2 && of(player(), "target") != null);
        Emulator.key(FIRE);
        waitFor("the prompt took the key", 1000, () -> triggers[0][0] == -1);
        waitFor("the chained script's dialog", 10000, () -> Emulator.i("currentState") == 21);
        assertEquals(1, Emulator.i("dialogCount"));
        // The 700 ms pause after each press makes the presses come about once a second rather than
        // every 20 ms.
        waitFor("one press a second closes it", 5000, () -> {
            Emulator.key(FIRE);
            Emulator.sleep(700);
            return Emulator.i("currentState") == 14;
        });
    }

    @Test
    public void job5FinishALevel() throws Exception {
        // Play resumes where job 4 closed the chained dialog.
        state(14, 5000);
        // A one-element array, because the lambda can only write through an effectively final
        // reference. ORing keeps a power-up seen on any check even if it ends later.
        boolean[] powerUp = {false};
        hold(RIGHT, "the goal", 30000, () -> {
            powerUp[0] |= (Boolean) Emulator.get("Geometry", "powerUpActive");
            // UP is tapped on every check while x is from 781 to 899.
            if (x() > 780 && x() < 900) {
                Emulator.key(UP);
            }
            return Emulator.i("currentState") == 19;
        });
        assertTrue("the power-up", powerUp[0]);
        waitFor("the results revealed", 15000, () -> Emulator.i("objectiveIndex") == 6);
        assertTrue(Emulator.z("timeGoalMet") && Emulator.z("scoreGoalMet") && Emulator.z("bonusGoalMet"));
        assertFalse("00:00".equals(Emulator.get("timeText")));
        // 5 is 0b101: bits 0 and 2, the first and third medals.
        assertEquals("medals 1 and 3", 5, Emulator.i("specialMedals"));
        byte[] record = (byte[]) Emulator.call("readRecord", "SampleApp_v003");
        // Byte 7 holds the next level, 1, and byte 128 the medal bits, matching specialMedals.
        assertEquals("progress saved: next level", 1, record[7]);
        assertEquals("medals saved", 5, record[128]);
        // FIRE does not leave the results screen in state 19. The left soft key below moves on to
        // level 1's load in state 4.
        Emulator.key(FIRE);
        assertEquals("5 is not a results key", 19, Emulator.i("currentState"));
        Emulator.key(LEFT_SOFT);
        state(4, 3000);
        assertEquals(1, Emulator.i("level"));
        waitFor("level 1 loaded", 20000, () -> Emulator.z("loadFinished"));
        Emulator.key(FIRE);
        state(14, 5000);
    }

    @Test
    public void job6FailALevel() throws Exception {
        // Level 1 opens a story dialog too, and walking right reaches it.
        hold(RIGHT, "the story dialog", 8000, () -> Emulator.i("currentState") == 21);
        // The right soft key skips a story script (job 4): its dialog, camera moves and prompt.
        Emulator.key(RIGHT_SOFT);
        state(14, 3000);
        assertEquals(2, Emulator.i("dialogIndex"));
        // Waits for the camera back at x 0, which marks the skipped script's end.
        waitFor("the script ends", 10000, () -> (Integer) Emulator.get("Geometry", "cameraX") == 0);
        hold(RIGHT, "into the hazard's beat", 8000, () -> x() > 690);
        assertFalse("no power-up before the hazard on level 1", (Boolean) Emulator.get("Geometry", "powerUpActive"));
        // The hazard costs every hit point, so game over comes up, and the left soft key retries.
        answerGameOver(LEFT_SOFT);
        assertEquals("lost every hit point", 0, hitPoints());
        state(14, 5000);
        // A retry restarts the level with the same hit points and x as a fresh start.
        assertEquals("retried", 192, hitPoints());
        assertEquals("from the level's start", 60, x());
        // The level's clock runs 4 minutes; it is cut short to let it run out.
        Emulator.set("countdownMs", 1500);
        // Once the cut-short clock runs out, game over comes again. The right soft key declines,
        // and the game returns to state 6, the menu reached in job 3.
        answerGameOver(RIGHT_SOFT);
        state(6, 10000);
    }
}
