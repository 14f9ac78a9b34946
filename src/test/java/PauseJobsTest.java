import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 7, 8, 11, 12 and 13 played from the start in MicroEmulator by keys and touches: the pause
 * menu and in-game options, level select, touch on every kind of screen, interruptions, and the
 * cheat sequences. In job order, a test goes on with the game the one before left in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseJobsTest {
    /**
     * Exceptions the game's frame caught and printed while it ran; the game runs on after them.
     * A game whose loop has ended gets one more paint when the next game starts (MicroEmulator
     * repaints the old canvas), and that paint finds the key arrays gone. A running game always
     * holds them, so that exception is the old game's, even when Emulator.game is already the new.
     */
    static final List<String> CAUGHT = new ArrayList<String>();

    static {
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof Throwable && Emulator.game != null && Emulator.i("exitFlag") >= 0
                        && !x.toString().contains("\"DrawUtil.liveKeyState\" is null")) {
                    CAUGHT.add(x.toString());
                }
                super.println(x);
            }
        });
    }

    @Before
    public void clear() {
        CAUGHT.clear();
    }

    @After
    public void noneCaught() {
        assertEquals("exceptions caught by the game", "[]", CAUGHT.toString());
    }

    /** Ends the running game, if any: its loop stops and the MIDlet is destroyed. */
    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /** A new game, at the title. */
    private static void start() {
        stop();
        Emulator.start();
        state(5);
        Emulator.sleep(300);
    }

    /** The running game if it is in play on a regular level, else a new one played into level 0. */
    private static void inPlay() {
        if (Emulator.game == null || Emulator.i("exitFlag") < 0 || Emulator.i("currentState") != 14
                || Emulator.i("level") > 8) {
            start();
            play();
        }
    }

    private static void state(int state) {
        assertTrue("state " + state + ", not " + Emulator.i("currentState"), Emulator.waitState(state, 20000));
    }

    private static void until(String field, Object value) {
        for (long end = System.currentTimeMillis() + 20000; !value.equals(Emulator.get(field)); Emulator.sleep(20)) {
            assertTrue(field + " = " + value, System.currentTimeMillis() < end);
        }
    }

    private static void keys(int... codes) {
        for (int code : codes) {
            Emulator.key(code);
        }
    }

    private static void hold(int code, long ms) {
        Emulator.display().keyPressed(code);
        Emulator.sleep(ms);
        Emulator.display().keyReleased(code);
        Emulator.sleep(150);
    }

    /** A tap at a point of the game's 800x480 picture, which lies turned on the 480x800 screen. */
    private static void touch(int x, int y) {
        Emulator.tap(480 - y, x);
    }

    private static int player(String field) throws Exception {
        Object player = Emulator.get("Geometry", "player");
        return Emulator.field(player.getClass(), field).getInt(player);
    }

    private static int[] items(int count) {
        return Arrays.copyOf((int[]) Emulator.get("itemFlags"), count);
    }

    /** Title, main menu, its first entry (Play, or Continue into the level select's level 0), load. */
    private static void play() {
        Emulator.key('5');
        state(6);
        until("phase", 1);
        boolean resume = items(1)[0] == 57;
        keys('8', '5');
        if (resume) {
            state(20);
            until("phase", 1);
            keys('6', '5');
        }
        state(4);
        until("loadFinished", true);
        Emulator.key('5');
        state(14);
        Emulator.sleep(500);
    }

    /** In a list menu, moves down from nothing selected to the entry with this id and confirms. */
    private static void pick(int id) {
        int index = 0;
        while (items(Emulator.i("itemCount"))[index] != id) {
            index++;
        }
        for (int i = 0; i <= index; i++) {
            Emulator.key('8');
        }
        assertEquals(index, Emulator.i("selectedIndex"));
        Emulator.key('5');
    }

    /** Answers the confirm dialog that opens over the menu: yes (left soft key) or no (right). */
    private static void answer(int dialog, int key) {
        until("popupOpen", true);
        until("panelDirection", 0);
        assertEquals(dialog, Emulator.i("popupLabel"));
        Emulator.key(key);
    }

    private static void pause() {
        Emulator.key(-6);
        state(11);
        until("panelDirection", 0);
    }

    /** Plays on to the checkpoint: right held, jumps, story dialogs skipped, the key prompt answered. */
    private static void toCheckpoint() {
        byte[] checkpoint = (byte[]) Emulator.get("checkpointData");
        for (long end = System.currentTimeMillis() + 60000; checkpoint[0] == 0; ) {
            assertTrue("checkpoint", System.currentTimeMillis() < end);
            if (Emulator.i("currentState") == 21) {
                Emulator.key(-7);
            } else {
                // A script that takes the input releases the held key.
                Emulator.display().keyReleased('6');
                Emulator.display().keyPressed('6');
                keys('2', '5');
            }
        }
    }

    @Test
    public void job07PauseMenuResumesOpensOptionsAndHelpRestartsReturnsToTheCheckpointQuitsExitsAndLinks() throws Exception {
        inPlay();
        pause();
        assertArrayEquals(new int[] {65, 58, 59, 66, 28, 63, 30}, items(7));
        pick(58);
        state(14);
        pause();
        pick(28);
        state(12);
        pick(29);
        state(26);
        Emulator.key(-7);
        state(12);
        until("panelDirection", 0);
        boolean sound = Emulator.z("soundEnabled");
        keys('5', '8', '5');
        assertEquals("the first 5, with nothing selected, does nothing", !sound, Emulator.z("soundEnabled"));
        Emulator.key(-7);
        state(11);
        Emulator.key(-7);
        state(14);
        hold('6', 1000);
        assertTrue(player("posX") > 60);
        pause();
        pick(59);
        answer(62, -6);
        state(14);
        assertEquals("restarted", 60, player("posX"));

        toCheckpoint();
        for (int i = 0; i < 10 && player("posX") <= 950; i++) {
            hold('6', 200);
        }
        assertTrue(player("posX") > 950);
        pause();
        pick(66);
        answer(67, -6);
        state(14);
        assertEquals("back at the checkpoint", 900, player("posX"));
        until("fadeTimer", -1);
        pause();
        pick(30);
        answer(20, -6);
        Emulator.sleep(500);
        assertEquals("the game ends", -1, Emulator.i("exitFlag"));

        inPlay();
        pause();
        pick(63);
        answer(60, -6);
        state(6);
        play();
        pause();
        pick(65);
        Emulator.sleep(500);
        assertEquals("http://localhost/support", Emulator.request);
        assertEquals(-1, Emulator.i("exitFlag"));
    }

    /** Pause, quit to the main menu and answer yes. */
    private static void quit() {
        pause();
        pick(63);
        answer(60, -6);
        state(6);
        until("phase", 1);
    }

    @Test
    public void job08LevelSelectOpensTheSavedLevelsAndBonusTierAndCountsTheMedals() throws Exception {
        inPlay();
        quit();
        // Progress as the results screen saves it: levels 0 to 3, bonus tier 1 (levels 9 and 10),
        // medals 3, 2 and 1 on levels 0 to 2.
        RecordStore store = RecordStore.openRecordStore("SampleApp_v003", false);
        byte[] record = store.getRecord(1);
        record[7] = 3;
        record[8] = 10;
        record[128] = 7;
        record[130] = 5;
        record[132] = 2;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        assertEquals("Continue", 57, items(1)[0]);
        keys('8', '5');
        state(20);
        until("phase", 1);
        Emulator.key('5');
        Emulator.sleep(1000);
        assertEquals("nothing selected, nothing starts", 20, Emulator.i("currentState"));
        int[] grid = items(10);
        for (int i = 0; i < 10; i++) {
            assertEquals("level " + i, i > 3 && i < 9, grid[i] < 0);
        }
        assertEquals(6, Emulator.i("medalCount"));
        for (int i = 0; i < 4 && Emulator.i("selectedIndex") != 9; i++) {
            Emulator.key('8');
        }
        Emulator.key('5');
        state(28);
        until("phase", 1);
        int[] bonus = items(6);
        for (int i = 0; i < 6; i++) {
            assertEquals("bonus level " + i, i > 1 && i < 5, bonus[i] < 0);
        }
        keys('6', '6', '5');
        state(4);
        assertEquals(10, Emulator.i("level"));
        until("loadFinished", true);
        Emulator.key('5');
        state(14);
    }

    @Test
    public void job11TouchesBecomeKeysOnTheTitleMenusLoadingPadStoryPauseMenuOptionsAndDialogs() throws Exception {
        start();
        touch(400, 240);
        state(6);
        until("phase", 1);
        touch(400, 140);
        state(4);
        until("loadFinished", true);
        touch(400, 240);
        state(14);
        Emulator.sleep(500);
        Emulator.set("lastKeyCode", 0);
        touch(612, 432);
        assertEquals("the action button", '5', Emulator.i("lastKeyCode"));
        Emulator.set("lastKeyCode", 0);
        touch(200, 170);
        assertEquals("no button there", 0, Emulator.i("lastKeyCode"));
        Emulator.display().pointerPressed(130, 130);
        Emulator.display().pointerDragged(130, 200);
        state(21);
        Emulator.display().pointerReleased(130, 200);
        assertTrue("the pad moved the hero", player("posX") > 120);
        while (Emulator.i("currentState") == 21) {
            touch(670, 360);
            Emulator.sleep(300);
        }
        state(14);
        touch(788, 76);
        state(11);
        until("panelDirection", 0);
        // The corner regions are as wide as the soft key frame (100): exit, the last entry.
        touch(710, 455);
        answer(20, -7);
        until("popupOpen", false);
        until("panelDirection", 0);
        touch(25, 455);
        state(12);
        until("panelDirection", 0);
        boolean sound = Emulator.z("soundEnabled");
        touch(400, 170);
        until("soundEnabled", !sound);
        touch(745, 425);
        state(11);
        until("panelDirection", 0);
        touch(200, 280);
        until("popupOpen", true);
        until("panelDirection", 0);
        assertEquals(62, Emulator.i("popupLabel"));
        touch(200, 142);
        state(14);
        assertEquals("restarted", 60, player("posX"));
        assertFalse("the world is shown again", Emulator.z("fadedOut"));
    }

    @Test
    public void job12AnInterruptionPausesPlayIntoThePauseMenuAndTheGameRunsOn() throws Exception {
        // A new game: a pause from the menu latches until the next showNotify (interrupted).
        start();
        play();
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.sleep(300);
        int frames = Emulator.i("frameTotal");
        Emulator.sleep(300);
        assertEquals("paused", frames, Emulator.i("frameTotal"));
        MIDletBridge.getMIDletAccess().startApp();
        state(11);
        Emulator.key(-7);
        state(14);
        // A call screen over the game and back: hideNotify, then showNotify.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("Call"));
        until("hidden", true);
        display.setCurrent(game);
        state(11);
        frames = Emulator.i("frameTotal");
        Emulator.sleep(500);
        assertFalse(Emulator.z("hidden"));
        assertTrue("the game runs on", Emulator.i("frameTotal") > frames + 2);
        Emulator.key(-7);
        state(14);
    }

    /** Enters a key sequence and, if it opened a message over the game, closes it. */
    private static void code(char... keys) {
        for (char key : keys) {
            Emulator.key(key);
        }
        if (Emulator.z("popupOpen")) {
            Emulator.key(-6);
            until("popupOpen", false);
        }
    }

    @Test
    public void job13CheatSequencesArmAndUnlockInLevelSelectThenToggleDebugInvincibleScoreTimerPadAndDeath()
            throws Exception {
        inPlay();
        quit();
        keys('8', '5');
        state(20);
        until("phase", 1);
        code('1', '9', '7', '9', '3', '3');
        assertTrue(Emulator.z("cheatArmed"));
        code('1', '7', '9', '3');
        assertArrayEquals(new int[] {8, 14}, Arrays.copyOf((int[]) Emulator.get("stageProgress"), 2));
        RecordStore store = RecordStore.openRecordStore("SampleApp_v003", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals("saved", new byte[] {8, 14}, Arrays.copyOfRange(record, 7, 9));
        keys('6', '5');
        state(4);
        until("loadFinished", true);
        Emulator.key('5');
        state(14);
        Object player = Emulator.get("Geometry", "player");
        int[] counters = (int[]) Emulator.field(player.getClass(), "counters").get(player);
        int score = counters[3];
        code('3', '6', '9', '6');
        assertEquals(score + 100, counters[3]);
        hold('4', 1500);
        code('2', '4', '6', '8');
        assertTrue(Emulator.z("debugMode"));
        code('2', '4', '6', '8');
        assertFalse(Emulator.z("debugMode"));
        code('1', '3', '7', '9');
        assertEquals("invincible", 67108864, player("flags") & 67108864);
        code('1', '1', '9', '9', '3');
        assertEquals("timer stopped", 33554432, player("flags") & 33554432);
        int time = Emulator.i("playTime");
        Emulator.sleep(300);
        assertEquals(time, Emulator.i("playTime"));
        code('*');
        assertTrue(Emulator.z("debugPadVisible"));
        hold('4', 1500);
        code('2', '6', '6', '8', '7');
        state(22);
    }
}
