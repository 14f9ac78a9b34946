/*
 * Runs the main menu's confirm dialog end to end by reflection. Setup gives the game 32 labels,
 * one test sheet for its UI and for sprite 80, a saved level, stage 0 progress 5 written to the
 * record store, and state 6. Each test then answers one dialog and checks what the menu did.
 * Frames are driven by calling the canvas's paint directly. As the tests show, key -6 answers yes
 * and -7 answers no.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Confirm dialogs: openLabelDialog opens one over the main menu (state 6), the frame turns the
 * answer key into popupAnswer and popupAnswered as the panel closes, and the menu acts on popupLabel.
 */
public class DialogTest {
    private Class<?> game;
    private Object canvas;
    private Graphics graphics;

    @Before
    public void mainMenu() throws Exception {
        game = Reach.game();
        canvas = Reach.canvas(game);
        graphics = Image.createImage(480, 800).getGraphics();
        // Every label id up to 31 gets a text, which covers ids 20 and 21 that the tests open
        // dialogs with.
        String[] labels = new String[32];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "Label " + i;
        }
        Reach.archive("EN", Reach.raw(Reach.bank(0, labels)));
        Reach.call(game, "loadBank", "/EN", 0);
        Object[] sheets = (Object[]) Reach.get(game, "uiSheets");
        // One loaded sheet serves both UI sheets and sprite 80, so the menu and the dialog have
        // something to draw.
        sheets[0] = sheets[1] = ((Object[]) Reach.get(game, "sprites"))[80] = sheet();
        Reach.call(game, "resetCaches");
        java.util.Arrays.fill((short[][][]) Reach.get(game, "pageRecords"), new short[0][]);
        Reach.set(game, "touchController", null);
        Reach.set(game, "exitFlag", 0);
        Reach.set(game, "currentState", 6);
        Reach.set(game, "firstRun", true);
        Reach.set(game, "hasSavedLevel", true);
        ((int[]) Reach.get(game, "stageProgress"))[0] = 5;
        // The progress is written out first, so the tests can tell a kept save (byte 7 still 5)
        // from a reset one (0).
        Reach.call(game, "saveProgress");
    }

    private Object sheet() throws Exception {
        Object sheet = game.getClassLoader().loadClass("Animation").getDeclaredConstructor().newInstance();
        Reach.call(sheet, "load", Reach.SHEET, 0);
        return sheet;
    }

    private void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // lastFrameMs is set 100 ms back before each paint, so every frame sees time pass.
            Reach.set(game, "lastFrameMs", System.currentTimeMillis() - 100);
            Reach.set(game, "lastPaintMs", System.currentTimeMillis());
            Reach.call(canvas, "paint", graphics);
        }
    }

    /** Opens the dialog as the menu does, lets it open, then presses and releases the key. */
    private void answer(int label, int keyCode) throws Exception {
        Reach.call(game, "openLabelDialog", label, 0, false);
        // popupOpen and panelDirection 1 are set by hand. Five frames then let the panel open
        // before any key is read.
        Reach.set(game, "popupOpen", true);
        Reach.set(game, "panelDirection", 1);
        frames(5);
        assertEquals(label, Reach.get(game, "popupLabel"));
        // The key is held across one frame, and six frames after the release let the panel close
        // before the test checks popupOpen.
        Reach.call(canvas, "keyPressed", keyCode);
        frames(1);
        Reach.call(canvas, "keyReleased", keyCode);
        frames(6);
        assertFalse("the dialog closed", (Boolean) Reach.get(game, "popupOpen"));
    }

    private byte[] record() throws Exception {
        // Reads the saved progress record; byte 7 holds the stage progress that setup set to 5.
        return (byte[]) Reach.call(game, "readRecord", "SampleApp_v003");
    }

    @Test
    public void noToTheNewGameDialogKeepsTheSavedGame() throws Exception {
        answer(21, -7);
        assertEquals("no yes was given", -1, Reach.get(game, "popupAnswer"));
        assertEquals(5, record()[7]);
        assertTrue((Boolean) Reach.get(game, "hasSavedLevel"));
        assertEquals(0, Reach.get(game, "exitFlag"));
    }

    @Test
    public void yesToTheNewGameDialogResetsProgressAndStartsLevelZero() throws Exception {
        // level starts at 4 so the test can see the new game reset it to 0.
        Reach.set(game, "level", 4);
        answer(21, -6);
        assertEquals(1, Reach.get(game, "popupAnswer"));
        assertEquals(0, record()[7]);
        assertFalse((Boolean) Reach.get(game, "hasSavedLevel"));
        assertEquals(0, Reach.get(game, "level"));
        assertEquals("the new game goes to state 10", 10, Reach.get(game, "targetState"));
        assertEquals(4, Reach.get(game, "nextState"));
    }

    @Test
    public void yesToTheExitDialogStopsTheGameLoop() throws Exception {
        // Label 20 opens the exit dialog; yes sets exitFlag to -1, which ends the game loop.
        answer(20, -6);
        assertEquals(-1, Reach.get(game, "exitFlag"));
    }
}
