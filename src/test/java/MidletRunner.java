import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.internal.runners.statements.FailOnTimeout;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;

/**
 * Runs a test class inside the MIDlet's own class loader of one headless MicroEmulator (so the test sees the running
 * program's GameScreen and engine), with the program pointed at a stand-in server started in this JVM. JUnit reads the
 * annotations from the class as loaded here; each test method runs by name on the copy the MIDlet's loader made.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    static ClassLoader midletLoader;
    static int port;

    public MidletRunner(Class<?> testClass) throws Exception {
        super(testClass);
    }

    protected Object createTest() throws Exception {
        synchronized (MidletRunner.class) {
            if (midletLoader == null) {
                start();
            }
        }
        return midletLoader.loadClass(getTestClass().getName()).newInstance();
    }

    /**
     * Each method is called by name: the FrameworkMethod belongs to the class JUnit loaded, and
     * invoking it on the other loader's instance would fail with IllegalArgumentException.
     */
    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        // a hung program fails its test instead of stopping the whole run
        return FailOnTimeout.builder().withTimeout(3, TimeUnit.MINUTES).build(call(method.getName(), test, null));
    }

    protected Statement withBefores(FrameworkMethod method, Object target, Statement next) {
        return calls(getTestClass().getAnnotatedMethods(Before.class), target, next, true);
    }

    protected Statement withAfters(FrameworkMethod method, Object target, Statement next) {
        return calls(getTestClass().getAnnotatedMethods(After.class), target, next, false);
    }

    private static Statement calls(List<FrameworkMethod> methods, Object target, Statement next, boolean before) {
        Statement s = next;
        for (FrameworkMethod m : methods) {
            // Each @After wraps the statement before it, so every one still runs when the test or
            // an earlier @After fails.
            s = before ? call(m.getName(), target, s) : callAfter(s, m.getName(), target);
        }
        return s;
    }

    /** Runs name on test, then next (if any). */
    private static Statement call(final String name, final Object test, final Statement next) {
        return new Statement() {
            public void evaluate() throws Throwable {
                invoke(name, test);
                if (next != null) {
                    next.evaluate();
                }
            }
        };
    }

    /** Runs first, then name on test even if first failed. */
    private static Statement callAfter(final Statement first, final String name, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    first.evaluate();
                } finally {
                    invoke(name, test);
                }
            }
        };
    }

    private static void invoke(String name, Object test) throws Throwable {
        try {
            test.getClass().getMethod(name).invoke(test);
        } catch (InvocationTargetException e) {
            // Rethrows the cause so an assertion failure reports as itself.
            throw e.getCause();
        }
    }

    private static void start() throws Exception {
        // below 32768: reply 157 carries the game port as an i16 the client reads signed
        for (port = 20000 + (int) (Math.random() * 10000); ; port++) {
            try {
                new ServerSocket(port).close();
                break;
            } catch (java.io.IOException taken) {
            }
        }
        new Thread("stand-in") {
            public void run() {
                try {
                    StandInServer.main(new String[] {Integer.toString(port)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        File tests = new File(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jad = new File(tests.getParentFile(), "test.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: moyudao,,mainMidlet\nMIDlet-Name: moyudao\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
                + "Server-Address: 127.0.0.1:" + port + "\n");
        w.close();
        final String[] args = {"--propertiesjad", jad.getPath(),
                "--appclasspath", new File(tests.getParentFile(), "classes") + File.pathSeparator + tests,
                "--rms", "memory", "mainMidlet"};
        new Thread("emulator") {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }.start();
        // Waits up to 10 seconds for the emulator to start the MIDlet.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }
}
