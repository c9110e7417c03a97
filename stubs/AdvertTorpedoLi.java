/*
 * Stand-in for the advert SDK, which can't be had: a blank advert screen shown before the game.
 * Any key hands the display back to the MIDlet through startOriginApp().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {
    private final MIDlet midlet;
    private boolean dismissed;

    private AdvertTorpedoLi(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        return new AdvertTorpedoLi(midlet);
    }

    /** The advert is shown when the MIDlet starts, until a key dismisses it. */
    public boolean isStartScreen() {
        return !dismissed;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        dismissed = true;
        ((ExtendTorpedoMidlet) midlet).startOriginApp();
    }
}
