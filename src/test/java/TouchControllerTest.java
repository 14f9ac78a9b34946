import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * TouchController turns pointer events on the canvas into the game's keys: screen regions that
 * fire on release, key-like buttons held from touch to lift, and the joystick's eight sectors.
 */
public class TouchControllerTest {
    private Class<?> game;
    private Object canvas;
    private Object panel;

    @Before
    public void start() throws Exception {
        game = Reach.game();
        canvas = Reach.canvas(game);
        panel = Reach.get(game, "touchController");
    }

    private void update() throws Exception {
        Reach.call(panel, "update");
    }

    /** The state of the key slot the canvas maps the key code to: 1 pressed, below 0 released. */
    private int key(char code) throws Exception {
        return ((byte[]) Reach.get(game, "liveKeyState"))[(Byte) Reach.call(game, "getKeySlot", (int) code)];
    }

    /** A pointer event at a point of the game's 800x480 picture, which lies turned on the screen. */
    private void pointer(String event, int x, int y) throws Exception {
        Reach.call(canvas, event, 480 - y, x);
    }

    /** A level's screen (14) with a hero of this kind; the first update lays out its touch pad. */
    private void level(int kind) throws Exception {
        Class<?> geometry = game.getClassLoader().loadClass("Geometry");
        Reach.call(geometry, "resetLists");
        Reach.call(geometry, "create", kind, new int[] {1, 0, 0, -1, 0, 0});
        Reach.set(game, "currentState", 14);
        update();
    }

    /** The hero's pause button and two choices where the level's sheet puts them, with their keys. */
    private void choices(char first, char second) throws Exception {
        Reach.call(panel, "addPointerRegion", 716, 4, 80, 80, -6);
        Reach.call(panel, "addPointerRegion", 540, 360, 80, 80, (int) first);
        Reach.call(panel, "addPointerRegion", 680, 280, 80, 80, (int) second);
    }

    @Test
    public void aTapOnTheTitleScreenPressesFiveOnLiftAndReleasesItAnUpdateLater() throws Exception {
        Reach.set(game, "currentState", 5);
        update();
        Reach.call(canvas, "pointerPressed", 240, 400);
        update();
        assertEquals("a touch alone only highlights", 0, key('5'));
        Reach.call(canvas, "pointerReleased", 240, 400);
        update();
        assertEquals(1, key('5'));
        update();
        assertTrue("released", key('5') < 0);
    }

    @Test
    public void aKeyLikeButtonIsDownFromTouchToLift() throws Exception {
        // The loading screen, once the level is loaded and its intro shown, is button 8 ('8').
        Reach.set(game, "currentState", 4);
        Reach.set(game, "loadFinished", true);
        Reach.set(game, "introStarted", true);
        update();
        Reach.call(canvas, "pointerPressed", 240, 400);
        update();
        update();
        assertEquals("pressed once while the finger stays", 1, key('8'));
        Reach.call(canvas, "pointerReleased", 240, 400);
        update();
        assertTrue("released on lift", key('8') < 0);
    }

    @Test
    public void theJoystickSendsTheKeypadKeyOfEachDirectionAndNothingInItsCentre() throws Exception {
        // Screen y grows downwards: up is '2', and directions count clockwise from it.
        String keys = "23698741";
        for (int d = 0; d < 8; d++) {
            double angle = d * Math.PI / 4;
            Reach.set(panel, "hitTouchX", TouchController.joystickX + (int) Math.round(60 * Math.sin(angle)));
            Reach.set(panel, "hitTouchY", TouchController.joystickY - (int) Math.round(60 * Math.cos(angle)));
            int key = (Integer) Reach.call(panel, "sectorForTouch");
            assertEquals("direction " + d, keys.charAt(d), key);
            Reach.set(panel.getClass(), "s_Key", key);
            assertEquals(d + 1, Reach.call(panel.getClass(), "keyToDirection"));
        }
        Reach.set(panel, "hitTouchX", TouchController.joystickX + 20);
        Reach.set(panel, "hitTouchY", TouchController.joystickY - 20);
        assertEquals(-9999, Reach.call(panel, "sectorForTouch"));
    }

    @Test
    public void aFingerBackFromTheJoysticksCentrePressesItsDirectionAgain() throws Exception {
        level(0);
        int x = TouchController.joystickX, y = TouchController.joystickY;
        pointer("pointerPressed", x, y);
        update();
        pointer("pointerDragged", x + 60, y);
        update();
        assertEquals(1, key('6'));
        pointer("pointerDragged", x, y);
        update();
        assertTrue("released in the centre", key('6') < 0);
        pointer("pointerDragged", x + 60, y);
        update();
        assertEquals("pressed again", 1, key('6'));
    }

    @Test
    public void aVehicleHerosChoiceKeyIsReleasedWhenTheFingerSlidesOffOrOntoTheOtherChoice() throws Exception {
        level(8);
        choices('5', '8');
        pointer("pointerPressed", 720, 320);
        update();
        assertEquals(1, key('8'));
        pointer("pointerDragged", 400, 200);
        update();
        update();
        assertTrue("released off the choices", key('8') < 0);
        pointer("pointerPressed", 720, 320);
        update();
        assertEquals(1, key('8'));
        pointer("pointerDragged", 580, 400);
        update();
        update();
        assertTrue("released on the other choice", key('8') < 0);
    }

    @Test
    public void byAVehicleOfKind19TheKeyTheFirstChoiceSendsIsReleasedWhenTheFingerSlidesOff() throws Exception {
        level(0);
        Class<?> geometry = game.getClassLoader().loadClass("Geometry");
        Reach.set(geometry, "touchedVehicle", Reach.call(geometry, "create", 19, new int[] {2, 0, 0, -1, 0, 0}));
        update();
        choices('5', '2');
        // There the first choice sends the second's slot, set to '0' for a hero neither charged nor hurt.
        pointer("pointerPressed", 580, 400);
        update();
        assertEquals(1, key('0'));
        pointer("pointerDragged", 400, 200);
        update();
        update();
        assertTrue("released off the choices", key('0') < 0);
    }
}
