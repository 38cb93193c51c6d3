import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

/** Drives the running program as a user would: keys, taps, and waiting for what the screen shows. */
public class Client {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameScreen screen() {
        return GameScreen.instance;
    }

    /** One key press and release: held until a frame has read it, then released until a frame has seen that. */
    public static void press(int key) {
        // Two frame ends per half, not one: the frame already running when the key goes down may
        // have read input before it, so only the second end proves a whole frame saw the key.
        screen().keyPressed(key);
        frames(2);
        screen().keyReleased(key);
        frames(2);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * A tap, given while the frame loop waits to enter its next runStateMachine (the test holds the screen's lock), so
     * that this frame reads it before the loop's resetPointer clears it; then waits for that frame to end.
     */
    public static void tap(int x, int y) {
        screen().pointerPressed(x, y);
        // The screen lock is held only while checking. If the loop is blocked before
        // paintCurrentScreen, the lock is let go for 5 ms so it can paint and come round to
        // runStateMachine. After 51 tries the pointer is released anyway.
        for (int tries = 0; ; tries++) {
            synchronized (screen()) {
                String at = waitingAt();
                // Up to 200 checks 2 ms apart, about 0.4 s, for the loop to block on the lock;
                // null means it never did.
                for (int i = 0; i < 200 && at == null; i++) {
                    pause(2);
                    at = waitingAt();
                }
                // Releasing while the loop is blocked at runStateMachine, or with no loop, or
                // after the wait ran out, lets the frame that takes the lock next see the whole
                // tap.
                if (!"paintCurrentScreen".equals(at) || tries > 50) {
                    screen().pointerReleased(x, y);
                    break;
                }
            }
            pause(5);
        }
        frames(1);
    }

    /** The screen's method the frame loop waits to enter, its lock held by the caller; "" with no loop, else null. */
    private static String waitingAt() {
        Thread game = (Thread) get(screen(), "gameThread");
        if (game == null || !game.isAlive()) {
            return "";
        }
        // Only a thread BLOCKED on a monitor is waiting to enter a synchronized method, and its
        // top stack frame names that method.
        StackTraceElement[] at = game.getState() == Thread.State.BLOCKED ? game.getStackTrace() : null;
        String m = at == null || at.length == 0 ? null : at[0].getMethodName();
        return "runStateMachine".equals(m) || "paintCurrentScreen".equals(m) ? m : null;
    }

    /** Waits until the frame loop has ended n more frames (while it runs, at most ten seconds). */
    public static void frames(int n) {
        Thread game = (Thread) get(screen(), "gameThread");
        int f = intField(screen(), "frameIndex");
        // Polls every 5 ms, 2000 times at most. Several frames ending between two polls count as
        // one, so this waits for at least n frames. It returns at once when no loop is alive.
        for (int i = 0; i < 2000 && n > 0 && game != null && game.isAlive(); i++) {
            pause(5);
            if (intField(screen(), "frameIndex") != f) {
                f = intField(screen(), "frameIndex");
                n--;
            }
        }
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
            // Walks up the superclass chain. Past the topmost class the NoSuchFieldException is
            // rethrown, wrapped in a RuntimeException like every other failure.
            for (; ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    // Statics are read with a null owner.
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
        // screen() is null until the canvas exists.
        for (int i = 0; i < 100 && (screen() == null || state() != wanted); i++) {
            pause(100);
        }
        if (state() != wanted) {
            throw new AssertionError("screen state " + state() + ", expected " + wanted);
        }
    }

    public static GameEngine engine() {
        return GameScreen.getSession();
    }

    /**
     * Starts between 0 and 8999, so separate runs mostly begin at different numbers.
     */
    private static int serial = (int) (System.currentTimeMillis() % 9000);

    /** A name no earlier call gave in this run: prefix + digits, up to max characters. */
    public static String uniqueName(String prefix, int max) {
        // The digits stay whole and the prefix is cut to fit. With serial 4321, uniqueName("acct",
        // 16) gives "acct4322" and then uniqueName("cap", 5) gives "c4323". max must be at least
        // the digit count, or substring throws.
        String n = Integer.toString(++serial);
        return prefix.substring(0, Math.min(prefix.length(), max - n.length())) + n;
    }

    public static int intField(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    public static boolean flag(Object owner, String name) {
        return ((Boolean) get(owner, name)).booleanValue();
    }

    /** Waits up to ten seconds for the login canvas to show a form of this type and returns it. */
    public static InputForm waitForm(int type) {
        for (int i = 0; i < 100; i++) {
            Object f = get(screen(), "activeForm");
            // The form must also be the Display's current screen, because setCurrent takes effect
            // later on the event thread.
            if (f instanceof InputForm && ((InputForm) f).formType == type
                    && Display.getDisplay(screen().midlet).getCurrent() == f) {
                return (InputForm) f;
            }
            pause(100);
        }
        throw new AssertionError("no form " + type + ", screen state " + state());
    }

    /** Types text into a field of a form ("accountField", "passwordField", "captchaField"). */
    public static void type(InputForm form, String field, String text) {
        ((TextField) get(form, field)).setString(text);
    }

    /** The form's soft key: "okCommand" or "backCommand". */
    public static void command(InputForm form, String which) {
        form.commandAction((Command) get(form, which), form);
        pause(200);
    }

    /** The arithmetic captcha question of reply 166 ("a+b=?") answered. */
    public static String captchaAnswer() {
        // Throws if errorText holds no '+' or '='. For "12+7=?" the answer is "19".
        String q = (String) get(screen(), "errorText");
        int plus = q.indexOf('+');
        return Integer.toString(Integer.parseInt(q.substring(0, plus).trim())
                + Integer.parseInt(q.substring(plus + 1, q.indexOf('=')).trim()));
    }

    /** Moves the title menu cursor to item and presses OK. */
    public static void titleItem(int item) {
        waitState(1);
        // At most six DOWN presses; OK is pressed even if item was not reached.
        for (int i = 0; i < 6 && intField(screen(), "menuIndex") != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * From any state: leaves a form, closes the session (in game, or stuck in a connecting state) the way the crash
     * dialog's manual login does, backs out of the login screens and dismisses a message, ending on the title menu.
     */
    public static void toTitle() {
        // Waits up to ten seconds while the canvas is missing or in state 19.
        for (int i = 0; i < 100 && (screen() == null || state() == 19); i++) {
            pause(100);
        }
        // At most 40 rounds, each first backing out of a form and making the canvas current again.
        // The loop stops on the title once nothing is pending.
        for (int i = 0; i < 40; i++) {
            Object f = Display.getDisplay(screen().midlet).getCurrent();
            if (f instanceof InputForm) {
                command((InputForm) f, "backCommand");
            } else if (f != screen()) {
                Display.getDisplay(screen().midlet).setCurrent(screen());
            }
            int s = state();
            int pending = intField(screen(), "pendingAction");
            if (s == 1 && pending <= 0) {
                return;
            }
            // The session is closed when an engine exists, after 20 rounds, in a state the key
            // steps below do not cover, with action 4 pending, or with busy, ready or creating
            // set.
            if (engine() != null || i > 20 || s != 1 && s != 2 && s != 3 && s != 5 && s != 6 && s != 7 && s != 10
                    || pending == 4 || flag(screen(), "busy") || flag(screen(), "ready") || flag(screen(), "creating")) {
                // The frame loop enters the screen's synchronized methods, so holding its lock
                // keeps closeSession out of the middle of a frame.
                synchronized (screen()) {
                    screen().closeSession();
                }
            } else if (pending > 0) {
                // FIRE accepts dialogs 2 and 10 (see LoginTest), so those and 18 are declined with
                // the right soft key. Other pending messages are dismissed with FIRE.
                press(pending == 2 || pending == 18 || pending == 10 ? RIGHT_SOFT : FIRE);
            } else if (s == 10) {
                // On the role list, RIGHT_SOFT then FIRE deletes the role (see
                // deleteRoleAndCancelTheDeletion), so the second menu row is taken instead.
                press(RIGHT_SOFT);
                press(DOWN);
                press(FIRE);
            } else {
                press(RIGHT_SOFT);
            }
        }
        waitState(1);
    }

    /** Title item "register": fills the register form (with the captcha answer) and confirms it. */
    public static void register(String account, String password) {
        titleItem(1);
        InputForm form = waitForm(1);
        type(form, "accountField", account);
        type(form, "passwordField", password);
        // Without a captcha field, no answer is typed.
        if (get(form, "captchaField") != null) {
            type(form, "captchaField", captchaAnswer());
        }
        command(form, "okCommand");
    }

    /** After a registration: picks the first server if the list shows, and waits for the create-role screen. */
    public static void waitCreateScreen() {
        for (int i = 0; i < 100 && state() != 6; i++) {
            // State 7 is the server list, and FIRE picks its first entry.
            if (state() == 7) {
                press(FIRE);
            }
            pause(100);
        }
        waitState(6);
    }

    /** On the create-role screen: "按这里创建角色", the name, OK; waits for the world. */
    public static void createRole(String name) {
        waitState(6);
        press(DOWN, 3);
        press(FIRE);
        InputForm form = waitForm(5);
        type(form, "accountField", name);
        command(form, "okCommand");
        waitWorld();
    }

    /** Waits until reply 4 made the engine and it has run a few frames. */
    public static void waitWorld() {
        // Needs screen state 25 and an engine state of at least 3. The final check does not look
        // at the screen state.
        for (int i = 0; i < 100 && (engine() == null || state() != 25 || intField(engine(), "state") < 3); i++) {
            pause(100);
        }
        if (engine() == null || intField(engine(), "state") < 3) {
            throw new AssertionError("not in the world, screen state " + state());
        }
    }

    /** From any state into the world with a fresh account and role. */
    public static void enterWorld() {
        toTitle();
        register(uniqueName("acct", 16), "pass1");
        waitCreateScreen();
        // Role names get max 6, the upper bound of the 2-6 character rule the create form checks.
        createRole(uniqueName("r", 6));
    }

    /** A condition polled until it holds (no lambdas in the MIDlet's class loader). */
    /** The text of the engine's message box (GraphicsHelper.showPanel). */
    public static String message() {
        Object panel = get(GraphicsHelper.class, "messagePanel");
        StringBuffer sb = new StringBuffer();
        // No panel gives an empty string; null lines add nothing.
        String[] texts = panel == null ? new String[0] : ((Avatar) panel).texts;
        for (int i = 0; i < texts.length; i++) {
            sb.append(texts[i] == null ? "" : texts[i]);
        }
        return sb.toString();
    }

    public static void awaitMessage(final String text) {
        new Until() {
            boolean met() {
                return message().indexOf(text) >= 0;
            }
        }.await("message " + text + ", shows " + message());
    }

    public abstract static class Until {
        abstract boolean met();

        public void await(String what) {
            await(what, 8);
        }

        public void await(String what, int seconds) {
            // Polls seconds * 10 times, 100 ms apart. The check comes before each pause, so a
            // condition already met returns at once.
            for (int i = 0; i < seconds * 10; i++) {
                if (met()) {
                    return;
                }
                pause(100);
            }
            throw new AssertionError("timed out: " + what);
        }
    }
}
