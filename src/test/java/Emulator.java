import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GloftICEA the way MicroEmulator's headless host does (its own MIDlet class loader, so the
 * game's resources load) on a 480x800 screen, and reaches the game's statics by reflection, since
 * the game's classes live in that class loader.
 */
final class Emulator {
    static Class<?> game;
    /** When set, the next start uses this record store, as a phone keeps its store between runs. */
    static RecordStoreManager records;
    /** The last URL the game asked the platform to open (MIDlet.platformRequest). */
    static String request;

    /** MicroEmulator's headless device context; resources come from the running MIDlet. */
    static EmulatorContext context() {
        return new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                request = url;
                return false;
            }
        };
    }

    static void start() {
        EmulatorContext context = context();
        List<String> params = new ArrayList<String>();
        for (String p : ("--rms memory --resizableDevice 480 800 --appclasspath target/classes GloftICEA"
                + " --propertiesjad GloftICEA.jad").split(" ")) {
            params.add(p);
        }
        Common emulator = new Common(context);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        try {
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("DrawUtil");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the running game the way its own exit does (exitFlag -1; the loop then calls
     * notifyDestroyed) and waits for the host's launcher to take the screen: a game started before
     * that is never shown. (The platform's destroyApp would also end the loop, but MicroEmulator
     * then tears the MIDlet down while the loop's own notifyDestroyed does the same, and once that
     * threw a ConcurrentModificationException.)
     */
    static void stop() {
        if (game == null) {
            return;
        }
        if (i("exitFlag") >= 0) {
            set("exitFlag", -1);
        }
        for (int i = 0; i < 100 && !ended(); i++) {
            sleep(50);
        }
        sleep(500);
    }

    /** Once the game has called notifyDestroyed, the host's launcher is the current MIDlet. */
    static boolean ended() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getSimpleName().equals("Launcher");
    }

    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name);
        }
    }

    static Object get(String name) {
        return get("DrawUtil", name);
    }

    static Object get(String className, String name) {
        try {
            return field(type(className), name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean z(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(game, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Class<?> type(String className) {
        try {
            return game.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className);
        }
    }

    /** Calls a static method of DrawUtil with int or no arguments. */
    static Object call(String name, Object... args) {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : get("instance"), args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, holding it for two frames. */
    static void key(int code) {
        display().keyPressed(code);
        sleep(150);
        display().keyReleased(code);
        sleep(150);
    }

    /** A tap at a point of the 480x800 device screen. */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(150);
        display().pointerReleased(x, y);
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the current state (currentState) is the given one; false after the time-out. */
    static boolean waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (i("currentState") == state) {
                return true;
            }
            sleep(20);
        }
        return false;
    }
}
