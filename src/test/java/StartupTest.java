import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the MIDlet the way the host does and checks that GameApp's main loop runs. */
public class StartupTest {
    @Test
    public void startAppRunsTheMainLoop() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "Wolfman", "--propertiesjad", "Wolfman.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (GameApp.currentState < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the loop left the boot states", GameApp.currentState >= 2);
        assertTrue(Wolfman.game == GameApp.instance);
    }
}
