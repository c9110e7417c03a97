import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Starts a MIDlet in MicroEmulator (memory record store) and, once GameApp's loop has reached a
 * menu, stops that loop, so a test can run GameApp's own state machine frame by frame the way run()
 * does: keys through keyPressed, then updateScene.
 */
public class JobDriver {
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start(String midlet, String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                midlet, "--propertiesjad", jad});
        long end = System.currentTimeMillis() + 20000;
        while (GameApp.currentState < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        stopLoop();
    }

    /** Ends run()'s loop through its flag and waits for it, then sets the flags back. */
    static void stopLoop() throws Exception {
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameApp") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        int flags = (Integer) get("flags");
        set("flags", 0);
        loop.join(5000);
        set("flags", flags);
    }

    /** One frame of run(): this frame's presses become keyState, the scene updates and paints. */
    static void frame() throws Exception {
        set("keyState", get("pendingKeys"));
        set("pendingKeys", 0L);
        call("updateScene", 100L);
        set("keyState", 0L);
        if (((Integer) get("flags") & 1) == 1) {
            GameApp.refresh();
        }
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Presses and releases a key (key code as the device sends it), then runs a frame. */
    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            GameApp.instance.keyPressed(keyCode);
            GameApp.instance.keyReleased(keyCode);
            frame();
        }
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameApp.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        return field(GameApp.class, name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(GameApp.class, name).set(null, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Record 1 of the game's record store "WRMS" (its save slot 0). */
    static byte[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("WRMS", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
