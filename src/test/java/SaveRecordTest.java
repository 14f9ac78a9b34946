/*
 * Works on DrawUtil and Geometry as loaded by the test's class loader, so their statics carry over
 * between tests; only the record store is replaced before each test. The settings tests write
 * through saveDefaults, saveLevel and saveSettings, wipe the fields, and read back with
 * readSettings, so each asserted value must have come from the record. The checkpoint test changes
 * objects after saveCheckpoint and checks what restoreCheckpoint puts back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The save record "SampleApp_v003" in the record store (settings and progress) and the checkpoint
 * buffer that saveCheckpoint (through serializeObject) writes and restoreCheckpoint reads back.
 */
public class SaveRecordTest {
    /**
     * Flags that readSettings restores as stored. firstRun is kept apart because it is stored
     * inverted.
     */
    private static final String[] FLAGS = {"soundEnabled", "musicEnabled", "vibrationEnabled", "bonusReady", "fullscreen",
        "bonusUnlocked", "warningAccepted"};

    @Before
    public void emptyStore() {
        // A new empty in-memory store, so no record written by an earlier test is found.
        Reach.recordStore();
    }

    private static Object get(String name) throws Exception {
        return Reach.get(DrawUtil.class, name);
    }

    private static void set(String name, Object value) throws Exception {
        Reach.set(DrawUtil.class, name, value);
    }

    private static void call(String name, Object... args) throws Exception {
        Reach.call(DrawUtil.class, name, args);
    }

    /**
     * firstRun always gets the opposite value, which checks its inverted storage in both
     * directions.
     */
    private static void setFlags(boolean on) throws Exception {
        for (String flag : FLAGS) {
            set(flag, on);
        }
        set("firstRun", !on);
    }

    @Test
    public void settingsSurviveARestartAndAnInvalidRecordIsReplacedByDefaults() throws Exception {
        setFlags(true);
        call("saveDefaults");
        setFlags(false);
        call("readSettings");
        for (String flag : FLAGS) {
            assertTrue(flag, (Boolean) get(flag));
        }
        assertFalse("firstRun is stored inverted", (Boolean) get("firstRun"));

        // The record that defaults write is 160 bytes with first byte 1. One case has the wrong
        // length, the other the wrong first byte.
        for (byte[] bad : new byte[][] {new byte[159], new byte[160]}) {
            bad[0] = (byte) (bad.length == 159 ? 1 : 2);
            call("writeRecord", "SampleApp_v003", bad);
            setFlags(false);
            call("readSettings");
            assertFalse("an invalid record is not read", (Boolean) get("vibrationEnabled"));
            byte[] record = (byte[]) Reach.call(DrawUtil.class, "readRecord", "SampleApp_v003");
            assertEquals("defaults replace it", 160, record.length);
            assertEquals(1, record[0]);
        }
    }

    @Test
    public void progressIsSavedPerLevelCappedAndKeptWhenSettingsAreWritten() throws Exception {
        // Level 3 at difficulty 1 is slot (3 << 1) + 1 = 7, the index used in medalBits and both
        // goal arrays below.
        DrawUtil.level = 3;
        DrawUtil.difficulty = 1;
        DrawUtil.hasSavedLevel = true;
        // 12 is above the cap and comes back as 8.
        DrawUtil.stageProgress[0] = 12;
        DrawUtil.stageProgress[1] = 10;
        DrawUtil.stageProgress[2] = 2;
        DrawUtil.medalBits[7] = 5;
        byte[] header = (byte[]) get("scoreGoalsMet");
        byte[] bonus = (byte[]) get("timeGoalsMet");
        header[7] = 1;
        bonus[7] = 1;
        set("mode", 1);
        call("saveLevel", 11);
        // A later result with unmet goals keeps the goals met before; the medal byte is replaced.
        header[7] = 0;
        DrawUtil.medalBits[7] = 6;
        call("saveLevel", 4);
        set("vibrationEnabled", true);
        // Written after the progress, to show that saving settings keeps it.
        call("saveSettings");

        // Everything is cleared, so each value asserted below can only come from the record.
        DrawUtil.stageProgress[0] = DrawUtil.stageProgress[1] = DrawUtil.stageProgress[2] = 0;
        DrawUtil.medalBits[7] = 0;
        header[7] = bonus[7] = 0;
        set("mode", 0);
        set("vibrationEnabled", false);
        call("readSettings");
        assertArrayEquals("progress, the first capped at 8", new int[] {8, 10, 2}, DrawUtil.stageProgress);
        assertEquals(6, DrawUtil.medalBits[7]);
        assertEquals(1, header[7]);
        assertEquals(1, bonus[7]);
        assertEquals(1, get("mode"));
        assertTrue((Boolean) get("vibrationEnabled"));
        assertEquals("the saved level", 4, Reach.call(DrawUtil.class, "readSavedLevel"));
        // A saved level of 11 is read back as 8.
        call("saveLevel", 11);
        assertEquals("capped at 8", 8, Reach.call(DrawUtil.class, "readSavedLevel"));
        assertEquals(1, DrawUtil.difficulty);
    }

    /**
     * The values array gives id, x and y first.
     */
    private static Geometry make(int kind, int id, int x, int y) {
        return Geometry.create(kind, new int[] {id, x, y, -1, 0, 0});
    }

    @Test
    public void aCheckpointRestoresTheObjectsItSavedAndPlacesThePlayerAboveIt() throws Exception {
        Geometry.resetLists();
        Geometry.initSaveFlags();
        // A 64-byte buffer for saveCheckpoint to write into.
        DrawUtil.checkpointData = new byte[64];
        make(500, 0, 0, 0);
        Geometry player = make(0, 1, 100, 200);
        Geometry checkpoint = make(3, 7, 300, 400);
        Geometry hazard = make(6, 5, 50, 60);
        Geometry nameless = make(7, 0, 1, 1);
        Geometry pickUp = make(7, 6, 70, 80);
        Geometry vehicle = make(19, 8, 90, 95);
        // Moved before the save, so the restore must bring back 55, 65 and not the position the
        // hazard was made at.
        hazard.setPos(55, 65);
        pickUp.mode = 1;
        nameless.mode = 1;
        DrawUtil.saveCheckpoint(checkpoint);

        // Changes made after the save, each of which the restore must undo.
        hazard.setPos(0, 0);
        pickUp.mode = 0;
        vehicle.setPos(1, 2);
        player.counters[0] = 1;
        call("restoreCheckpoint");
        assertEquals(55, hazard.posX);
        assertEquals(65, hazard.posY);
        assertFalse(hazard.isUsedUp());
        assertTrue("a used-up pick-up stays used up", pickUp.isUsedUp());
        assertEquals(1, pickUp.mode);
        assertEquals(90, vehicle.posX);
        assertEquals(95, vehicle.posY);
        assertEquals(300, player.posX);
        // The player is placed two tile heights above the checkpoint's y.
        assertEquals(400 - (ButtonLayout.tileHeight << 1), player.posY);
        assertEquals("full hit points", player.getMaxHp(), player.counters[0]);
    }
}
