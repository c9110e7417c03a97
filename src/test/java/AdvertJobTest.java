import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Issue 11: ExtendTorpedoMidlet shows the advert first, then the game, and resumes to the game. */
public class AdvertJobTest {
    @Test
    public void advertComesFirstAndResumeReturnsToTheGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "ExtendTorpedoMidlet", "--propertiesjad", "Wolfman.jad"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        long end = System.currentTimeMillis() + 20000;
        while (display.getCurrent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        final Canvas advert = (Canvas) display.getCurrent();
        assertTrue(advert instanceof AdvertTorpedoLi);

        // A pause and resume while the advert shows leaves the advert, not the game, to dismiss.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        Thread.sleep(100);
        assertSame(advert, display.getCurrent());

        // A key reaches the advert on the event thread, as the device sends it.
        final Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    keyPressed.invoke(advert, (int) '5');
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        while ((GameApp.currentState < 10 || display.getCurrent() != Wolfman.game) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertSame(Wolfman.game, display.getCurrent());

        access.pauseApp();
        access.startApp();
        // The display changes on the event thread: give a wrong switch to the advert time to show.
        for (int i = 0; i < 25 && !(display.getCurrent() instanceof AdvertTorpedoLi); i++) {
            Thread.sleep(20);
        }
        assertSame("resumed to the game", Wolfman.game, display.getCurrent());
    }
}
