/*
 * The drawing target: wraps the Graphics being drawn to and remembers the clip rectangle set
 * through it, so a draw can narrow the clip for a while and then put the recorded one back.
 */
import javax.microedition.lcdui.Graphics;

public class Screen {
    public Graphics graphics;
    /**
     * Clip rectangle last set through setClip or clipRect.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * Clip rectangle kept by saveClip for restoreClip.
     */
    private int savedX;
    private int savedY;
    private int savedW;
    private int savedH;

    /**
     * Makes g the target of the following draws; the recorded clip is left as it was.
     */
    public void bind(Graphics g) {
        graphics = g;
    }

    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        graphics.setClip(x, y, w, h);
    }

    /**
     * Narrows the clip to its intersection with the given rectangle and records the result.
     */
    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
    }

    public void saveClip() {
        savedX = clipX;
        savedY = clipY;
        savedW = clipW;
        savedH = clipH;
    }

    public void restoreClip() {
        setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Puts the recorded clip back on the graphics after a draw set the graphics' clip directly.
     */
    public void resetClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
