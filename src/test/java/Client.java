import java.lang.reflect.Field;

/** Drives the running program as a user would: keys, taps, and waiting for what the screen shows. */
public class Client {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameScreen screen() {
        return GameScreen.instance;
    }

    /** One key press and release, long enough for the frame loop to see it. */
    public static void press(int key) {
        screen().keyPressed(key);
        pause(150);
        screen().keyReleased(key);
        pause(150);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static void tap(int x, int y) {
        screen().pointerPressed(x, y);
        screen().pointerReleased(x, y);
        pause(250);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object (or of a class, for statics), private ones included. */
    public static Object get(Object owner, String name) {
        try {
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            for (; ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int state() {
        return ((Number) get(screen(), "state")).intValue();
    }

    /** Waits up to ten seconds for the login canvas to reach a state. */
    public static void waitState(int wanted) {
        for (int i = 0; i < 100 && (screen() == null || state() != wanted); i++) {
            pause(100);
        }
        if (state() != wanted) {
            throw new AssertionError("screen state " + state() + ", expected " + wanted);
        }
    }
}
