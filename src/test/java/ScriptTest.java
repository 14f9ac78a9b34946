import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Script: the bytecode loadScripts reads, each opcode's operand size, and stepping the ops. */
public class ScriptTest {
    /**
     * Operand bytes of each opcode: what its case in stepScript reads, or else Script's own size
     * table. 21 is left out: it is the op the test looks for.
     */
    private static final int[][] SIZES = {{11, 4}, {12, 4}, {22, 2}, {23, 4}, {24, 4}, {25, 2}, {31, 4},
        {32, 1}, {34, 4}, {35, 6}, {36, 8}, {37, 2}, {38, 4}, {39, 6}, {41, 4}, {42, 1}, {43, 4}, {44, 4}, {99, 8},
        {100, 0}, {101, 0}, {102, 4}, {103, 2}, {104, 5}, {105, 6}, {106, 8}, {107, 22}, {108, 0}, {109, 0},
        {110, 0}, {111, 0}, {112, 10}, {113, 0}, {114, 0}, {115, 4}};

    private final ByteArrayOutputStream code = new ByteArrayOutputStream();

    private void bytes(int... values) {
        for (int v : values) {
            code.write(v);
        }
    }

    private void shorts(int... values) {
        for (int v : values) {
            Reach.le(code, v, 2);
        }
    }

    /** A script header and one channel (type 2 drives the object with that id) of blocks. */
    private void script(int id, int objectId, int blocks) {
        shorts(id);
        bytes(1, 0, 0, 2, 0);
        shorts(objectId, blocks);
    }

    /** Op 107's operands: the script to chain, the type (0 a key, 2 a time), the digit, the ms. */
    private void trigger(int chain, int type, int digit, int ms) {
        shorts(chain, type);
        Reach.le(code, digit, 4);
        shorts(ms);
        Reach.le(code, 0, 12);
    }

    private Geometry player;
    private Geometry box;
    private final byte[] keys = new byte[25];

    @Before
    public void level() throws Exception {
        Geometry.resetLists();
        Geometry.create(500, new int[] {0, 0, 0, -1, 0, 0});
        player = Geometry.create(0, new int[] {1, 0, 0, -1, 0, 0});
        box = Geometry.create(7, new int[] {9, 0, 0, -1, 0, 0});
        Reach.set(DrawUtil.class, "frameKeyState", keys);
        DrawUtil.pixelWidth = DrawUtil.pixelHeight = 10000;
    }

    @Test
    public void everyOpcodeTakesTheOperandBytesItsCaseReads() throws Exception {
        // Every operand byte is 21, the opcode readPlayerTarget looks for, so an operand size one
        // off anywhere makes it find a wrong target or read past the block.
        bytes(2);
        for (int id = 1; id <= 2; id++) {
            script(id, 1, 1);
            shorts(0);
            bytes(SIZES.length + 1);
            for (int[] op : SIZES) {
                bytes(op[0]);
                for (int k = 0; k < op[1]; k++) {
                    bytes(21);
                }
            }
            bytes(21);
            shorts(7 * id, 9 * id);
        }
        Script.loadScripts(code.toByteArray());
        assertArrayEquals(new int[] {7, 9}, Script.findById(1).readPlayerTarget(new int[2]));
        assertArrayEquals("the second script starts where the first ends", new int[] {14, 18},
                Script.findById(2).readPlayerTarget(new int[2]));
    }

    @Test
    public void stepsMoveTheObjectOntoItsTargetBySetFramesThenFlagItAndFinish() throws Exception {
        bytes(1);
        script(4, 9, 2);
        shorts(3);
        bytes(1, 21);
        shorts(30, 60);
        shorts(4);
        bytes(3, 23);
        Reach.le(code, 0x800001, 4);
        bytes(104);
        shorts(120, 80);
        bytes(0, 24);
        Reach.le(code, 1, 4);
        Script.loadScripts(code.toByteArray());
        Script.startScript(4, 0);
        int[] xs = new int[4];
        for (int frame = 0; frame < 4; frame++) {
            Script.updateAll();
            xs[frame] = box.posX;
            assertTrue("held by the script", box.hasFlag(1 << 23));
        }
        assertArrayEquals("a quarter, a third, a half, then the rest of the way", new int[] {7, 14, 22, 30}, xs);
        assertEquals(60, box.posY);
        Script.updateAll();
        assertTrue("0x800000 brings 1024 with it", box.hasFlag(0x800000) && box.hasFlag(1024));
        assertFalse("removed in the same block", box.hasFlag(1));
        assertEquals("the camera went to (120, 80) at once", 120, Geometry.cameraX);
        assertEquals(80, Geometry.cameraY);
        Script.updateAll();
        assertFalse("finished", Script.findById(4).isRunning());
        assertFalse("the object is let go", box.hasFlag(1 << 23));
        box.setPos(0, 0);
        Script.startScript(4, 0);
        Script.updateAll();
        assertEquals("a finished script does not start again", 0, box.posX);
    }

    @Test
    public void aScriptThatRewindsAtItsEndStillStartsItsChainReleasesTheSoftKeysAndRunsOnceWhenSkipped() throws Exception {
        // Script 6 sets a 5 s time trigger that chains script 7 when 6 ends before it runs out.
        bytes(2);
        script(6, 9, 2);
        shorts(0);
        bytes(1, 107);
        trigger(7, 2, 1, 5000);
        shorts(1);
        bytes(0);
        script(7, 9, 1);
        shorts(0);
        bytes(0);
        Script.loadScripts(code.toByteArray());
        Script.startScript(6, 1 << 1 | 1 << 3);
        assertEquals("the soft keys are taken", 5, DrawUtil.rightSoftKey);
        for (int frame = 0; frame < 3; frame++) {
            Script.updateAll();
        }
        assertTrue("the time trigger's script is chained at the end", Script.findById(7).isRunning());
        assertEquals("the soft keys are given back", -1, DrawUtil.rightSoftKey);
        Script.startScript(6, 1 << 1 | 1 << 3);
        assertTrue("bit 3 lets it run again", Script.findById(6).isRunning());
        keys[19] = 1;
        Script.updateAll();
        assertFalse("the skip key runs it to its end", Script.findById(6).isRunning());
        Script.startScript(6, 1 << 1 | 1 << 3);
        assertTrue("once, and rewound", Script.findById(6).isRunning());
    }

    @Test
    public void anAnsweredKeyPromptWithoutTimeLimitGivesUpItsSlot() throws Exception {
        // The camera op takes the view off the player, so the script goes on frame by frame after
        // the prompt is answered; ms -1 gives the prompt no time limit.
        bytes(1);
        script(5, 9, 2);
        shorts(0);
        bytes(2, 104);
        shorts(0, 0);
        bytes(0, 107);
        trigger(0, 0, 3, -1);
        shorts(5);
        bytes(0);
        Script.loadScripts(code.toByteArray());
        DrawUtil.sprites = new Animation[88];
        Script.startScript(5, 0);
        Script.updateAll();
        assertEquals("the prompt is up", 0, Script.triggers[0][0]);
        keys[6 + 3] = 1;
        Script.updateAll();
        assertEquals("key 3 answers it and its slot is freed", -1, Script.triggers[0][0]);
    }
}
