/*
 * Drives the game in MicroEmulator through the main menu, options, extras and the last level, and
 * reads the game's fields through Emulator to check where each key leads. Each test starts a fresh
 * game, usually through startToMenu, which installs a new in-memory record store, optionally seeds
 * it with a record, and walks from the title to the main menu; closeGame stops the game
 * afterwards. The helpers reach, screen and answer poll game fields under timeouts so keys are
 * sent only once a screen or dialog is ready, and choose walks a list to a label id read from
 * itemFlags. PauseJobsTest.CAUGHT is shared to check that the game printed no exception.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The menu jobs (PLAN.md 1, 2, 9, 10, 14) and the game's end (5), each played from the start in
 * MicroEmulator by keys: '5' (53) selects, '8' (56) moves down, '4'/'6' (52/54) page, the left soft
 * key (-6) answers yes and the right one (-7) goes back or answers no.
 */
public class MenuJobsTest {
    /**
     * Name of the record store the game saves to; record() reads its first record back and
     * startToMenu seeds it.
     */
    private static final String RECORD = "SampleApp_v003";

    /** The phone closes the game if it still runs, so that the next test starts afresh. */
    @After
    public void closeGame() {
        // Runs after every test, failing ones too, so a game left on any screen does not carry
        // into the next test.
        Emulator.stop();
    }

    /** Waits for the state and for its menu to finish opening. */
    private static void reach(int state) {
        screen(state);
        // After the state is reached, this waits up to 3 s for phase to become 1 without failing
        // if it never does, then sleeps 300 ms before keys are sent.
        long end = System.currentTimeMillis() + 3000;
        while (Emulator.i("phase") != 1 && System.currentTimeMillis() < end) {
            Emulator.sleep(20);
        }
        Emulator.sleep(300);
    }

    /** Waits for a state that has no menu. */
    private static void screen(int state) {
        // Fails with the state the game is still in after up to 15 s; the 300 ms pause comes
        // before any key is sent.
        assertTrue("state " + state + ", still " + Emulator.i("currentState"), Emulator.waitState(state, 15000));
        Emulator.sleep(300);
    }

    private static int[] entries() {
        // itemFlags can be longer than the menu, so only its first itemCount entries make up the
        // live list.
        return Arrays.copyOf((int[]) Emulator.get("itemFlags"), Emulator.i("itemCount"));
    }

    private static int selected() {
        int index = Emulator.i("selectedIndex");
        // A negative index means nothing is selected and gives -1. The mask keeps the low 28 bits
        // as the label id and drops the flag bits above them: the extras entry 24 | 0x60000000
        // reads as 24.
        return index < 0 ? -1 : entries()[index] & 0xfffffff;
    }

    /** Moves down the list to the entry with this label id and selects it. */
    private static void choose(int id) {
        // At most eight presses of down; if the id was never reached, the assert below fails
        // instead of a wrong entry being selected.
        for (int i = 0; i < 8 && selected() != id; i++) {
            Emulator.key(56);
        }
        assertEquals(id, selected());
        Emulator.key(53);
    }

    /** On a list entered with nothing selected, a confirm does nothing: no exception, the same screen. */
    private static void confirmWithNothingSelected(int state) {
        // Precondition: the list was just entered, so selectedIndex is still -1.
        assertEquals(-1, Emulator.i("selectedIndex"));
        // Cleared so that only exceptions from this one confirm are checked.
        PauseJobsTest.CAUGHT.clear();
        Emulator.key(53);
        assertEquals("exceptions caught by the game", "[]", PauseJobsTest.CAUGHT.toString());
        assertEquals(state, Emulator.i("currentState"));
    }

    /** Waits for the dialog to open over the screen and answers it with the key. */
    private static void answer(int dialog, int keyCode) {
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s for the dialog to be open with panelDirection back at 0; the label is
        // checked only then.
        while (!(Emulator.z("popupOpen") && Emulator.i("panelDirection") == 0) && System.currentTimeMillis() < end) {
            Emulator.sleep(20);
        }
        assertEquals(dialog, Emulator.i("popupLabel"));
        Emulator.key(keyCode);
        // The 800 ms pause gives the answer time to act before the caller checks the state or the
        // record.
        Emulator.sleep(800);
    }

    private static byte[] record() throws Exception {
        // Reads record 1 straight from the emulator's store, so the assertions see what the game
        // wrote.
        return MIDletBridge.getRecordStoreManager().openRecordStore(RECORD, false).getRecord(1);
    }

    /** Starts with this record store (a new one when null) and goes on from the title. */
    private static void startToMenu(byte[] saved) throws Exception {
        // A new store for each test, so saves from one test never reach the next.
        Emulator.records = new MemoryRecordStoreManager();
        if (saved != null) {
            // Seeded before the game starts; with null the game starts with no record at all.
            Emulator.records.openRecordStore(RECORD, true).addRecord(saved, 0, saved.length);
        }
        restart();
    }

    /** Starts the game with the record store of Emulator.records and goes on from the title. */
    private static void restart() throws Exception {
        // Stops any running game first, so the progress test can also call it mid-test to relaunch
        // on the same store.
        Emulator.stop();
        Emulator.start();
        // State 5 is the title; key 5 leaves it and reach waits for the main menu, state 6.
        screen(5);
        Emulator.key(53);
        reach(6);
    }

    /** The record a game leaves once its first level is finished: level 1 open, a save, results. */
    private static byte[] finishedLevel() {
        // Of the bytes set here, 2 and 12 are read back as the sound and music settings, 11 as the
        // saved-level flag, and 7, 11 and 14 together as progress.
        byte[] record = new byte[160];
        record[0] = record[2] = record[12] = record[7] = record[11] = record[14] = 1;
        return record;
    }

    @Test
    public void startGoesThroughSplashAndLoadingToTheTitleAndMenu() throws Exception {
        Emulator.records = new MemoryRecordStoreManager();
        Emulator.start();
        List<Integer> states = new ArrayList<Integer>();
        // Polls every 10 ms for up to 20 s until the title (5) shows, and records each state only
        // when it differs from the last one recorded: a run 1, 1, 4, 4, 2 is stored as 1, 4, 2.
        long end = System.currentTimeMillis() + 20000;
        while (!states.contains(5) && System.currentTimeMillis() < end) {
            int state = Emulator.i("currentState");
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            Emulator.sleep(10);
        }
        Emulator.sleep(300);
        Emulator.key(53);
        reach(6);
        // State 1 may be gone before the first look; what follows it is fixed.
        assertEquals(Arrays.asList(4, 2, 4, 5), states.subList(states.indexOf(4), states.size()));
        // If state 1 was never seen, indexOf(1) is -1 and 4 must be the first state recorded; if
        // it was seen, 4 must come right after it.
        assertTrue(states.toString(), states.indexOf(4) <= 1 + states.indexOf(1));
        // Without a record, the menu has no continue entry.
        assertArrayEquals("quick start, new game, options", new int[] {31, 23, 28}, entries());
        choose(31);
        screen(4);
        assertEquals(0, Emulator.i("level"));
        // Key 5 is sent only after loadFinished, and play (14) must follow.
        assertTrue(waitFor("loadFinished"));
        Emulator.key(53);
        screen(14);
    }

    private static boolean waitFor(String flag) {
        // Returns the flag's value after at most 15 s, so the caller's assertTrue fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!Emulator.z(flag) && System.currentTimeMillis() < end) {
            Emulator.sleep(20);
        }
        return Emulator.z(flag);
    }

    @Test
    public void mainMenuEntriesGoWhereTheCodeSendsThemAndExitEndsTheMidlet() throws Exception {
        startToMenu(finishedLevel());
        // The seeded record puts continue (57) first and extras last; the extras entry carries
        // flag bits above its label id, which selected masks off.
        assertArrayEquals("continue, new game, options, extras", new int[] {57, 23, 28, 24 | 0x60000000}, entries());
        choose(23);
        // No (right soft key) to the new-game question must leave the main menu in place and byte
        // 11 unchanged.
        answer(21, -7);
        assertEquals(6, Emulator.i("currentState"));
        assertEquals("no keeps the save", 1, record()[11]);
        choose(57);
        reach(20);
        Emulator.key(-7);
        // Backing out of level select opens dialog 60, and yes leads back to the main menu.
        answer(60, -6);
        reach(6);
        choose(28);
        reach(25);
        Emulator.key(-7);
        reach(6);
        choose(23);
        // Yes this time leads to the list in state 10 and clears byte 11.
        answer(21, -6);
        reach(10);
        assertEquals("yes resets the progress", 0, record()[11]);
        confirmWithNothingSelected(10);
        Emulator.key(-7);
        reach(6);
        // After the reset, continue is gone from the main menu.
        assertArrayEquals(new int[] {31, 23, 28}, entries());
        Emulator.key(-7);
        // The right soft key on the main menu opens dialog 20; no must leave exitFlag at 0.
        answer(20, -7);
        Emulator.sleep(500);
        assertEquals("no stays", 0, Emulator.i("exitFlag"));
        Emulator.key(-7);
        answer(20, -6);
        // Polls up to 40 times at 50 ms, about 2 s, for the emulator to report the MIDlet ended.
        for (int i = 0; i < 40 && !Emulator.ended(); i++) {
            Emulator.sleep(50);
        }
        assertEquals(-1, Emulator.i("exitFlag"));
        assertTrue("notifyDestroyed gave the screen back to the launcher", Emulator.ended());
    }

    @Test
    public void optionsSettingsHelpAndCredits() throws Exception {
        startToMenu(finishedLevel());
        choose(28);
        reach(25);
        assertArrayEquals("settings, help, credits", new int[] {32, 29, 33}, entries());
        choose(32);
        reach(8);
        assertArrayEquals("sound, music, reset", new int[] {11, 14, 37}, entries());
        confirmWithNothingSelected(8);
        choose(11);
        Emulator.sleep(300);
        assertFalse(Emulator.z("soundEnabled"));
        assertEquals("sound off saved", 0, record()[2]);
        // Channel 0 still reads 8 with only the sound off; it reads -1 once the music is off too.
        assertEquals(8, ((int[]) Emulator.get("Movement", "channelSound"))[0]);
        choose(14);
        Emulator.sleep(300);
        assertFalse(Emulator.z("musicEnabled"));
        assertEquals("music off saved", 0, record()[12]);
        assertEquals("the music stopped", -1, ((int[]) Emulator.get("Movement", "channelSound"))[0]);
        // With both off, the first two labels change to 12 and 15, while reset keeps 37.
        assertArrayEquals(new int[] {12, 15, 37}, entries());
        choose(37);
        // Reset asks twice, dialogs 46 and 47; two yeses lead to the main menu, clear the progress
        // bytes and keep the sound setting.
        answer(46, -6);
        answer(47, -6);
        reach(6);
        byte[] record = record();
        assertEquals("progress reset", 0, record[7] + record[11] + record[14]);
        assertEquals("sound stays off", 0, record[2]);
        choose(28);
        reach(25);
        choose(29);
        screen(26);
        // Trace: right twice from page 0 gives 2, and left once gives 1; two more lefts reach 0
        // and then wrap to 24.
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(52);
        assertEquals(1, Emulator.i("pageIndex"));
        Emulator.key(52);
        Emulator.key(52);
        assertEquals("left from the first page wraps to the last", 24, Emulator.i("pageIndex"));
        Emulator.key(-7);
        reach(25);
        choose(33);
        screen(15);
        // scrollY must drop within 500 ms with no key pressed.
        int top = Emulator.i("scrollY");
        Emulator.sleep(500);
        assertTrue("the credits scroll", Emulator.i("scrollY") < top);
        Emulator.key(-7);
        reach(25);
        Emulator.key(-7);
        reach(6);
    }

    @Test
    public void progressSurvivesARestartAndContinueLeadsToLevelSelect() throws Exception {
        // Without a record, new game goes straight to state 10 with no dialog.
        startToMenu(null);
        choose(23);
        reach(10);
        // Easy (35) starts loading; byte 11 is checked only once loadFinished is set.
        choose(35);
        screen(4);
        assertTrue(waitFor("loadFinished"));
        assertEquals("the saved-level flag is written", 1, record()[11]);
        // Relaunches on the same in-memory store, which Emulator.records still holds.
        restart();
        assertTrue(Emulator.z("hasSavedLevel"));
        assertArrayEquals("continue, new game, options", new int[] {57, 23, 28}, entries());
        choose(57);
        reach(20);
    }

    @Test
    public void finishingTheLastLevelEndsTheGameAndOpensHardMode() throws Exception {
        byte[] saved = finishedLevel();
        // Byte 7 set to 8 is what lets level select reach index 8.
        saved[7] = 8;
        startToMenu(saved);
        choose(57);
        reach(20);
        // Presses down while selectedIndex is below 6 and right from there, at most eight times,
        // until index 8 is selected.
        for (int i = 0; i < 8 && Emulator.i("selectedIndex") != 8; i++) {
            Emulator.key(Emulator.i("selectedIndex") < 6 ? 56 : 54);
        }
        Emulator.key(53);
        screen(4);
        assertTrue(waitFor("loadFinished"));
        // Cleared here so the check after the run covers only the play of level 8.
        PauseJobsTest.CAUGHT.clear();
        Emulator.key(53);
        screen(14);
        assertEquals(8, Emulator.i("level"));
        // Right held, jumps and key 5 for the script's prompt, story dialogs skipped, to the goal.
        for (long end = System.currentTimeMillis() + 90000; Emulator.i("currentState") != 19; ) {
            // Fails after 90 s; state 21 is closed with the right soft key, and state 19 ends the
            // loop.
            assertTrue("the goal, still " + Emulator.i("currentState"), System.currentTimeMillis() < end);
            if (Emulator.i("currentState") == 21) {
                Emulator.key(-7);
            } else {
                // Released before being pressed again, so that right is held once more even if the
                // game let go of it.
                Emulator.display().keyReleased(54);
                Emulator.display().keyPressed(54);
                Emulator.key(50);
                Emulator.key(53);
            }
        }
        // Lets go of right so that no key stays down through the screens that follow.
        Emulator.display().keyReleased(54);
        assertEquals("exceptions caught by the game", "[]", PauseJobsTest.CAUGHT.toString());
        // Waits up to 15 s for objectiveIndex to reach 6; the left soft key then leads through
        // states 27, 17 and 15 back to the menu.
        PlayJobsTest.waitFor("the results revealed", 15000, () -> Emulator.i("objectiveIndex") == 6);
        Emulator.key(-6);
        screen(27);
        Emulator.key(-6);
        screen(17);
        // Byte 157 must read 1 once the last level is finished.
        assertEquals("no longer the first run", 1, record()[157]);
        Emulator.key(-6);
        screen(15);
        Emulator.key(-6);
        reach(6);
        choose(23);
        answer(21, -6);
        reach(10);
        // Hard (36) is now listed after easy.
        assertArrayEquals("easy, hard", new int[] {35, 36}, entries());
        choose(36);
        screen(4);
        // Hard starts at level 0 with difficulty 1.
        assertEquals(0, Emulator.i("level"));
        assertEquals(1, Emulator.i("difficulty"));
    }

    @Test
    public void extrasMessageScreenAndTopicPicker() throws Exception {
        startToMenu(finishedLevel());
        // Extras (24) opens screen 30, and key 5 there returns to the main menu.
        choose(24);
        screen(30);
        Emulator.key(53);
        reach(6);
        // Nothing in the game enters 29 or 23 (29 only from the credits when Records is available).
        Emulator.call("queueState", 29);
        screen(29);
        Emulator.key(-6);
        screen(30);
        Emulator.key(-7);
        reach(6);
        Emulator.call("queueState", 23);
        reach(23);
        // Four topic labels, 179 to 182.
        assertArrayEquals(new int[] {179, 180, 181, 182}, entries());
        confirmWithNothingSelected(23);
        // Picking the second topic opens dialog 184; no closes it, and the next right key leaves
        // the picker for the main menu.
        choose(180);
        answer(184, -7);
        Emulator.key(-7);
        reach(6);
    }
}
