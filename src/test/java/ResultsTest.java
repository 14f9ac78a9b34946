/*
 * Each test builds a fresh copy of the game with Reach, so stageProgress, medalBits and the goal
 * flags start over, then drives updateResults directly through finish. The fields hold references
 * to the game's own arrays: writes to them set up a case, and reads see what updateResults
 * changed. finish reads the met flags at slot level * 2 + flagOffset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The results rules (updateResults, phase 0): score and time against TableData's goals, the medal
 * count, the progress it moves and saves, and the bonus tier unlock.
 */
public class ResultsTest {
    private Class<?> game;
    private int[] counters;
    private byte[] medals;
    private int[] progress;

    @Before
    public void level() throws Exception {
        game = Reach.game();
        Reach.canvas(game);
        // Blank sprite archives: /7 has an empty entry 0 and the sheet at entry 1, and /6 has the
        // sheet at entry 66 with empty entries before it.
        Reach.archive("7", new byte[0], Reach.raw(Reach.SHEET));
        byte[][] six = new byte[67][0];
        six[66] = Reach.raw(Reach.SHEET);
        Reach.archive("6", six);
        Class<?> geometry = game.getClassLoader().loadClass("Geometry");
        Reach.call(geometry, "resetLists");
        // Kind 0 with id 1 is the player, and its counters array holds the score in element 3.
        Object player = Reach.call(geometry, "create", 0, new int[] {1, 0, 0, -1, 0, 0});
        counters = (int[]) Reach.get(player, "counters");
        Reach.call(game, "resetCaches");
        ((short[][][]) Reach.get(game, "pageRecords"))[2] = new short[0][];
        medals = (byte[]) Reach.get(game, "medalBits");
        progress = (int[]) Reach.get(game, "stageProgress");
    }

    /** Ends a level with this score and time; returns [score goal met, time goal met]. */
    private int[] finish(int level, int flagOffset, int score, int seconds) throws Exception {
        Reach.set(game, "level", level);
        Reach.set(game, "difficulty", flagOffset);
        counters[3] = score;
        // The extra 999 ms put the time at the last millisecond of that whole second, so a goal of
        // N seconds is tested right at its limit.
        Reach.set(game, "elapsedMs", seconds * 1000 + 999);
        Reach.call(game, "updateResults", 0);
        // For example, level 2 with offset 0 is slot 4, and level 6 with offset 1 is slot 13.
        int slot = (level << 1) + flagOffset;
        byte[] scoreMet = (byte[]) Reach.get(game, "scoreGoalsMet");
        byte[] timeMet = (byte[]) Reach.get(game, "timeGoalsMet");
        return new int[] {scoreMet[slot], timeMet[slot]};
    }

    @Test
    public void goalsAreMetAtTheLimitOnEitherTableAndABonusLevelsTimeIsAMinimum() throws Exception {
        int[] scores = TableData.scoreGoals;
        int[] times = TableData.timeGoals;
        assertArrayEquals(new int[] {1, 1}, finish(2, 0, scores[2], times[2]));
        assertEquals("05:00", Reach.get(game, "timeText"));
        // One point short and one second over miss both goals.
        assertArrayEquals(new int[] {0, 0}, finish(2, 0, scores[2] - 1, times[2] + 1));
        assertArrayEquals("flagOffset 1 takes table B, whose score goal here is higher", new int[] {0, 1},
                finish(6, 1, scores[6], TableData.hardTimeGoals[6]));
        assertArrayEquals("a bonus level's time is a minimum", new int[] {1, 1},
                finish(10, 1, TableData.hardScoreGoals[10], TableData.hardTimeGoals[10] + 60));
        // Below the bonus level's minimum time, and with score 0, neither goal is met.
        assertArrayEquals(new int[] {0, 0}, finish(10, 1, 0, TableData.hardTimeGoals[10] - 1));
    }

    @Test
    public void clearingTheFurthestLevelMovesProgressOnAndSavesTheNextLevel() throws Exception {
        progress[0] = 2;
        finish(2, 0, 0, 0);
        assertEquals(3, progress[0]);
        assertEquals("the next level is saved", 3, Reach.call(game, "readSavedLevel"));
        finish(0, 0, 0, 0);
        assertEquals("an earlier level does not move it back", 3, progress[0]);
        finish(10, 0, 0, 0);
        assertEquals("a bonus level does not move it", 3, progress[0]);
        // At 8, clearing level 8 leaves progress and the saved level at 8, the cap SaveRecordTest
        // also checks.
        progress[0] = 8;
        finish(8, 0, 0, 0);
        assertEquals(8, progress[0]);
        assertEquals(8, Reach.call(game, "readSavedLevel"));
    }

    @Test
    public void aBonusTierUnlocksWhenTheMedalsExceedItsThreshold() throws Exception {
        // medalThresholds holds the thresholds; progress[1] is 9 + the highest tier unlocked.
        medals[0] = 7;
        // Medals are counted as the set bits of the even slots, level * 2 with offset 0, so 7
        // gives 3.
        finish(1, 0, 0, 0);
        assertEquals("3 medals are not more than 3", 0, progress[1]);
        medals[2] = 1;
        // 3 + 1 = 4 medals pass the first threshold of 3, giving tier 9.
        finish(1, 0, 0, 0);
        assertEquals(9, progress[1]);
        medals[4] = 7;
        // 3 + 1 + 3 = 7.
        finish(1, 0, 0, 0);
        assertEquals("7 are not more than 7", 9, progress[1]);
        medals[2] = 3;
        // 3 + 2 + 3 = 8 medals pass 7, giving tier 10.
        finish(1, 0, 0, 0);
        assertEquals(10, progress[1]);
        progress[1] = 13;
        for (int level = 0; level < 14; level++) {
            medals[level << 1] = 7;
        }
        // 14 levels of 3 medals, 42 in all, with progress[1] already at 13.
        finish(1, 0, 0, 0);
        assertEquals("no tier above the last", 13, progress[1]);
    }
}
