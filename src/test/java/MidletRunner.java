import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;

/**
 * Runs a test class inside the MIDlet's own class loader of one headless MicroEmulator (so the test sees the running
 * program's GameScreen and engine), with the program pointed at a stand-in server started in this JVM.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    static ClassLoader midletLoader;
    static int port;

    public MidletRunner(Class<?> testClass) throws Exception {
        super(load(testClass));
    }

    static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (midletLoader == null) {
            start();
        }
        return midletLoader.loadClass(testClass.getName());
    }

    private static void start() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        new Thread(() -> {
            try {
                StandInServer.main(new String[] {Integer.toString(port)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "stand-in").start();
        File jad = new File("target/test.jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: moyudao,,mainMidlet\nMIDlet-Name: moyudao\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
                    + "Server-Address: 127.0.0.1:" + port + "\n");
        }
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad.getPath(),
                "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                "--rms", "memory", "mainMidlet"}), "emulator").start();
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }
}
