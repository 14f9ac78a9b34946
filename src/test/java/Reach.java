import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * For the rule tests: a fresh copy of the game loaded the way MicroEmulator loads a MIDlet, so
 * that its resource look-ups reach FILES, an in-memory record store, and reflection on members.
 */
final class Reach {
    /** The resources the game opens, by name without the leading slash ("6", "6.1", "EN"). */
    static final Map<String, byte[]> FILES = new HashMap<String, byte[]>();

    /** DrawUtil of a new copy of the game (fresh statics), no files and an empty record store. */
    static Class<?> game() throws Exception {
        FILES.clear();
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        config.addAppClassPath("target/classes");
        MIDletClassLoader loader = new MIDletClassLoader(Reach.class.getClassLoader());
        loader.configure(config, true);
        for (Class<?> c : new Class<?>[] {Injected.class, MIDletThread.class, MIDletTimer.class,
            MIDletTimerTask.class}) {
            loader.disableClassPreporcessing(c);
        }
        // Reflection's generated accessors extend these; they must come from the JDK.
        loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        loader.disableClassPreporcessing("jdk.internal.reflect.ConstructorAccessorImpl");
        MIDletResourceLoader.classLoader = new ClassLoader(null) {
            public InputStream getResourceAsStream(String name) {
                byte[] b = FILES.get(name);
                return b == null ? null : new ByteArrayInputStream(b);
            }
        };
        recordStore();
        return loader.loadClass("DrawUtil");
    }

    /** A bank payload: its number, the count, the end offsets and the bytes of each string. */
    static byte[] bank(int number, byte[]... strings) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(number);
        le(out, strings.length, 4);
        int end = 0;
        for (byte[] s : strings) {
            le(out, end += s.length, 4);
        }
        for (byte[] s : strings) {
            out.write(s, 0, s.length);
        }
        return out.toByteArray();
    }

    static byte[] bank(int number, String... strings) throws IOException {
        byte[][] bytes = new byte[strings.length][];
        for (int i = 0; i < strings.length; i++) {
            bytes[i] = strings[i].getBytes("UTF-8");
        }
        return bank(number, bytes);
    }

    /** A blank sprite sheet: one palette, one 8x8 frame, 121 animations showing it, no glyphs. */
    static final byte[] SHEET = sheet();

    private static byte[] sheet() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Palettes, line height 10, spacing 0, space 4; one frame (place, size, box); 121 animations
        // of one step: frame 0 at (0, 0) for 100 ms.
        le(out, 0x04000A01, 4);
        for (int v : new int[] {1, 0, 0, 8, 8, 0, 0, 8, 8, 121}) {
            le(out, v, 2);
        }
        for (int a = 0; a < 121; a++) {
            out.write(1);
            le(out, 100L << 48, 8);
        }
        le(out, 0, 2);
        return out.toByteArray();
    }

    /**
     * The game's canvas on a MicroEmulator device (made without a MIDlet or Display), with the key
     * arrays and random source startLoop makes, without its thread, after state 1's entry made the
     * sprite tables.
     */
    static Object canvas(Class<?> game) throws Exception {
        J2SEDevice device = new J2SEDevice();
        device.init(Emulator.context());
        DeviceFactory.setDevice(device);
        Constructor<?> make = game.getDeclaredConstructor(Object.class, Object.class);
        make.setAccessible(true);
        Object canvas = make.newInstance(null, null);
        set(game, "frameKeyState", new byte[25]);
        set(game, "liveKeyState", new byte[25]);
        set(game, "random", new Random(1));
        set(game, "logicalWidth", 800);
        set(game, "logicalHeight", 480);
        call(canvas, "dispatchState", 0);
        return canvas;
    }

    /** An empty record store in memory, where RecordStore finds it. */
    static void recordStore() {
        new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /**
     * Writes an archive into FILES: part p holds the entries from starts[p] (its file is name, then
     * name.1, name.2 ...). Each entry is its flag byte and payload, or empty.
     */
    static void archive(String name, int[] starts, byte[]... entries) {
        for (int p = 0; p < starts.length; p++) {
            int from = starts[p];
            int to = p + 1 < starts.length ? starts[p + 1] : entries.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (p == 0) {
                le(out, entries.length, 2);
                le(out, starts.length, 2);
                for (int start : starts) {
                    le(out, start, 2);
                }
            }
            int pos = out.size() + 4 * (to - from + 1);
            for (int i = from; i <= to; i++) {
                le(out, pos, 4);
                pos += i < to ? entries[i].length : 0;
            }
            for (int i = from; i < to; i++) {
                out.write(entries[i], 0, entries[i].length);
            }
            FILES.put(p == 0 ? name : name + "." + p, out.toByteArray());
        }
    }

    static void archive(String name, byte[]... entries) {
        archive(name, new int[] {0}, entries);
    }

    static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> 8 * i));
        }
    }

    /** A raw entry: flag 0 and the payload. */
    static byte[] raw(byte[] payload) {
        byte[] entry = new byte[payload.length + 1];
        System.arraycopy(payload, 0, entry, 1, payload.length);
        return entry;
    }

    /** A compressed entry: flag 0xFF and an LZMA-alone stream that carries its size. */
    static byte[] lzma(byte[] payload, LZMA2Options options) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        LZMAOutputStream z = new LZMAOutputStream(out, options, payload.length);
        z.write(payload);
        z.close();
        return out.toByteArray();
    }

    static byte[] lzma(byte[] payload) throws IOException {
        return lzma(payload, new LZMA2Options());
    }

    /**
     * Archive /1: entry 0 the square roots table, entry 1 a quarter turn of cosines times 256
     * (fixedSin folds it as a cosine, and its callers take fixedSin(a - quarter) as the sine).
     */
    static void tables() {
        ByteArrayOutputStream roots = new ByteArrayOutputStream();
        roots.write(0x2A);
        le(roots, 256, 2);
        for (int root : roots()) {
            le(roots, root, 4);
        }
        ByteArrayOutputStream cosines = new ByteArrayOutputStream();
        cosines.write(0x22);
        cosines.write(65);
        for (int i = 0; i <= 64; i++) {
            le(cosines, (int) Math.round(256 * Math.cos(i * Math.PI / 128)), 4);
        }
        archive("1", raw(roots.toByteArray()), raw(cosines.toByteArray()));
    }

    /** The table of /1 entry 0: 16 times the square roots of 0 to 255. */
    static int[] roots() {
        int[] roots = new int[256];
        for (int i = 0; i < 256; i++) {
            roots[i] = (int) Math.round(16 * Math.sqrt(i));
        }
        return roots;
    }

    private static Field field(Object on, String name) throws Exception {
        for (Class<?> c = on instanceof Class ? (Class<?>) on : on.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A field of on: static when on is a Class. */
    static Object get(Object on, String name) throws Exception {
        return field(on, name).get(on instanceof Class ? null : on);
    }

    static void set(Object on, String name, Object value) throws Exception {
        field(on, name).set(on instanceof Class ? null : on, value);
    }

    /** Calls the method of on (static when on is a Class) with that name and number of arguments. */
    static Object call(Object on, String name, Object... args) throws Exception {
        Class<?> c = on instanceof Class ? (Class<?>) on : on.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(on instanceof Class ? null : on, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
