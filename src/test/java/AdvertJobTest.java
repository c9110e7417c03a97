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
        assertTrue(display.getCurrent() instanceof AdvertTorpedoLi);

        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(display.getCurrent(), (int) '5');
        while (GameApp.level < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertSame(Wolfman.game, display.getCurrent());

        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        // The display changes on the event thread: give a wrong switch to the advert time to show.
        for (int i = 0; i < 25 && !(display.getCurrent() instanceof AdvertTorpedoLi); i++) {
            Thread.sleep(20);
        }
        assertSame("resumed to the game", Wolfman.game, display.getCurrent());
    }
}
