/*
 * Drives the loading screen through the canvas's dispatchState by reflection. The helper load runs
 * frames until stateChangeQueued is set, checks loadFinished and returns queuedState. One test
 * runs the startup list from state 1 and then the menu list against mostly absent archives. The
 * other calls runLoadStep by hand to check the timed hold of step 100 and the one-sheet-a-frame
 * loading of step 140.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The loader: the loading screen (state 4) runs a step list one step a frame through runLoadStep,
 * to loadFinished, then hands on to the state the list's starter left in targetState.
 */
public class LoaderTest {
    private Class<?> game;
    private Object canvas;

    @Before
    public void start() throws Exception {
        game = Reach.game();
        canvas = Reach.canvas(game);
    }

    private Object get(String name) throws Exception {
        return Reach.get(game, name);
    }

    private void set(String name, Object value) throws Exception {
        Reach.set(game, name, value);
    }

    /** Enters the loading screen and updates it until it hands on; returns the state it names. */
    private int load() throws Exception {
        set("stateChangeQueued", false);
        set("currentState", 4);
        Reach.call(canvas, "dispatchState", 0);
        // The 200-frame cap stops a list that never finishes from hanging the test; the assertion
        // after the loop then fails.
        for (int frame = 0; frame < 200 && !(Boolean) get("stateChangeQueued"); frame++) {
            Reach.call(canvas, "dispatchState", 1);
        }
        assertTrue("the list reached its end", (Boolean) get("loadFinished"));
        return (Integer) get("queuedState");
    }

    private static byte[][] sheetAt(int index) {
        // The entries before index stay empty arrays, so only entry index holds a sheet.
        byte[][] entries = new byte[index + 1][0];
        entries[index] = Reach.raw(Reach.SHEET);
        return entries;
    }

    @Test
    public void theStartupAndMenuListsLoadWhatTheyCanAndHandOnTheirTargets() throws Exception {
        Reach.archive("EN", Reach.raw(Reach.bank(0, "Hello")));
        Reach.archive("25", Reach.raw(Reach.SHEET), Reach.raw(Reach.SHEET), Reach.raw(new byte[] {0x11, 1, 5, 0}));
        Reach.archive("6", sheetAt(66));
        Reach.tables();
        // One update of state 1 queues the loading screen, state 4.
        Reach.call(canvas, "dispatchState", 1);
        assertEquals("state 1 starts the startup list", 4, get("queuedState"));
        // The startup list hands on to state 2, having loaded label 0 and sprite 80.
        assertEquals(2, load());
        assertEquals("Hello", Reach.call(game, "getLabel", 0));
        assertNotNull(((Object[]) get("sprites"))[80]);

        // The menu list: most of its archives are missing here, and each such step is dropped.
        set("loadSteps", get("menuLoadSteps"));
        assertEquals("step 36 names the title screen", 5, load());
        assertNotNull("step 37, after failed steps, loaded the tables", get("cosineTable"));
        assertEquals(-1, get("targetState"));
    }

    @Test
    public void step100HoldsForThreeSecondsAndStep140LoadsOneRequestedSheetAFrame() throws Exception {
        Reach.archive("6", Reach.raw(Reach.SHEET), new byte[0], new byte[0], Reach.raw(Reach.SHEET), new byte[0],
                Reach.raw(Reach.SHEET));
        Reach.call(game, "openArchive", "/6");
        // Only slots 3 and 5 are requested. Entry 0 also holds a sheet but is not requested, so it
        // must stay unloaded.
        Reach.call(game, "setSlotState", 3, 1, 0, 0);
        Reach.call(game, "setSlotState", 5, 1, 0, 0);
        set("loadSteps", new int[] {100, 140});
        set("loadStepCount", 2);
        set("animStep", 1000);
        set("stateTime", 3999);
        // With animStep 1000, a stateTime of 3999 leaves step 100 current, and 4000 lets it pass
        // to the next step.
        Reach.call(game, "runLoadStep");
        assertEquals(0, get("loadStep"));
        set("stateTime", 4000);
        Reach.call(game, "runLoadStep");
        assertEquals(1, get("loadStep"));

        Object[] sprites = (Object[]) get("sprites");
        // Step 140 loads one requested sheet per call, slot 3 first. It stays current while
        // requests remain, then sets loadFinished.
        Reach.call(game, "runLoadStep");
        assertNotNull(sprites[3]);
        assertNull(sprites[5]);
        assertEquals("the step stays while requests remain", 1, get("loadStep"));
        assertFalse((Boolean) get("loadFinished"));
        Reach.call(game, "runLoadStep");
        assertNotNull(sprites[5]);
        assertNull(sprites[0]);
        assertTrue((Boolean) get("loadFinished"));
    }
}
