/*
 * Checks the fixed-point cosine, tangent and square root after load step 37 has read the tables
 * from archive /1, which Reach.tables provides. Setup runs that single step once for the whole
 * class by giving runLoadStep a one-entry step list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point helpers on the two tables of archive /1, as load step 37 reads them. */
public class FixedPointTest {
    private static Class<?> game;

    @BeforeClass
    public static void load() throws Exception {
        game = Reach.game();
        Reach.tables();
        Reach.set(game, "loadSteps", new int[] {37});
        Reach.set(game, "loadStepCount", 1);
        Reach.call(game, "runLoadStep");
    }

    private static int call(String name, long arg) throws Exception {
        return (Integer) Reach.call(game, name, (int) arg);
    }

    @Test
    public void fixedSinIsTheCosineOfAnyAngleAndFixedTanItsTangent() throws Exception {
        // An angle counts 256 units to a full turn and a result is scaled by 256. So each result
        // is compared with 256 cos or 256 tan, over more than three turns, negatives included.
        for (int a = -300; a <= 600; a++) {
            double angle = a * Math.PI / 128;
            assertEquals("angle " + a, 256 * Math.cos(angle), call("fixedSin", a), 1.01);
            // Tangent is checked only where the cosine exceeds 0.2. Its allowed error of 6 + 8
            // tan² grows toward the poles, and angle 64, a quarter turn, returns
            // Integer.MAX_VALUE.
            if (Math.abs(Math.cos(angle)) > 0.2) {
                double tan = Math.tan(angle);
                assertEquals("tan of " + a, 256 * tan, call("fixedTan", a), 6 + 8 * tan * tan);
            }
        }
        assertEquals(Integer.MAX_VALUE, call("fixedTan", 64));
    }

    @Test
    public void fixedSqrtTracksTheSquareRootInEveryRangeAndIsZeroBelowZero() throws Exception {
        // v grows by about an eighth each time, covering every magnitude up to Integer.MAX_VALUE.
        // Each root must lie within 1 plus a sixtieth of the true root.
        for (long v = 0; v <= Integer.MAX_VALUE; v = v * 9 / 8 + 1) {
            int root = call("fixedSqrt", v);
            assertTrue(v + " gives " + root, Math.abs(root - Math.sqrt(v)) <= 1 + Math.sqrt(v) / 60);
        }
        assertEquals(46340, call("fixedSqrt", Integer.MAX_VALUE), 46340 / 60);
        assertEquals(0, call("fixedSqrt", -5));
    }
}
