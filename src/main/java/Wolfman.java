/*
 * Runs the MIDlet lifecycle: the first startApp builds the game, shows it and runs it on a new
 * thread, while later calls only reshow it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Wolfman extends MIDlet {
    public static a game;
    public static Display display;
    
    public void startApp() {
        // startApp runs again after each resume, so this check keeps a second game and thread from
        // starting.
        if (game == null) {
            display = Display.getDisplay(this);
            game = new a(this, display);
            display.setCurrent(game);
            new Thread(game).start();
        } else {
            display = Display.getDisplay(this);
            display.setCurrent(game);
        }
    }
    
    public void pauseApp() {
        // Pausing is skipped while a.lockCount is positive or no game exists.
        if (a.lockCount <= 0 && game != null) {
            a.pauseGame();
        }
    }
    
    public void destroyApp(boolean unconditional) {
        if (game != null) {
            a.destroyGame();
        }
    }
}
