/*
 * Runs the MIDlet lifecycle: the first startApp builds the game, shows it and runs it on a new
 * thread, while later calls only reshow it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Wolfman extends MIDlet {
    public static GameApp game;
    public static Display display;
    
    public void startApp() {
        // startApp runs again after each resume, so this check keeps a second game and thread from
        // starting.
        if (game == null) {
            display = Display.getDisplay(this);
            game = new GameApp(this, display);
            display.setCurrent(game);
            new Thread(game).start();
        } else {
            display = Display.getDisplay(this);
            display.setCurrent(game);
        }
    }
    
    public void pauseApp() {
        // Pausing is skipped while GameApp.stallMillis is positive or no game exists.
        if (GameApp.stallMillis <= 0 && game != null) {
            GameApp.pauseGame();
        }
    }
    
    public void destroyApp(boolean unconditional) {
        if (game != null) {
            GameApp.destroyGame();
        }
    }
}
