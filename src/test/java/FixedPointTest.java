import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fixed-point helpers on the two tables of archive /1, loaded by load step 37: entry 1 is a
 * quarter turn of cosines times 256 (fixedSin folds it as a cosine, and its callers take
 * fixedSin(a - quarter) as the sine), entry 0 is 16 times the square roots of 0 to 255.
 */
public class FixedPointTest {
    private static Class<?> game;

    @BeforeClass
    public static void load() throws Exception {
        ByteArrayOutputStream roots = new ByteArrayOutputStream();
        roots.write(0x2A);
        Reach.le(roots, 256, 2);
        for (int root : Reach.roots()) {
            Reach.le(roots, root, 4);
        }
        ByteArrayOutputStream cosines = new ByteArrayOutputStream();
        cosines.write(0x22);
        cosines.write(65);
        for (int i = 0; i <= 64; i++) {
            Reach.le(cosines, (int) Math.round(256 * Math.cos(i * Math.PI / 128)), 4);
        }
        Reach.archive("1", Reach.raw(roots.toByteArray()), Reach.raw(cosines.toByteArray()));
        game = Reach.game();
        Reach.set(game, "activeMenu", new int[] {37});
        Reach.set(game, "menuCount", 1);
        Reach.call(game, "updateStage");
    }

    private static int call(String name, long arg) throws Exception {
        return (Integer) Reach.call(game, name, (int) arg);
    }

    @Test
    public void fixedSinIsTheCosineOfAnyAngleAndFixedTanItsTangent() throws Exception {
        for (int a = -300; a <= 600; a++) {
            double angle = a * Math.PI / 128;
            assertEquals("angle " + a, 256 * Math.cos(angle), call("fixedSin", a), 1.01);
            if (Math.abs(Math.cos(angle)) > 0.2) {
                assertEquals("tan of " + a, 256 * Math.tan(angle), call("fixedTan", a), 6 + 8 * Math.tan(angle) * Math.tan(angle));
            }
        }
        assertEquals(Integer.MAX_VALUE, call("fixedTan", 64));
    }

    @Test
    public void fixedSqrtTracksTheSquareRootInEveryRangeAndIsZeroBelowZero() throws Exception {
        for (long v = 0; v <= Integer.MAX_VALUE; v = v * 9 / 8 + 1) {
            int root = call("fixedSqrt", v);
            assertTrue(v + " gives " + root, Math.abs(root - Math.sqrt(v)) <= 1 + Math.sqrt(v) / 60);
        }
        assertEquals(46340, call("fixedSqrt", Integer.MAX_VALUE), 46340 / 60);
        assertEquals(0, call("fixedSqrt", -5));
    }
}
