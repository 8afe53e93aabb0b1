/*
 * The MIDlet and the program's start: creates the game canvas once, shows it, and ends the
 * MIDlet when the game asks to quit.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Main extends MIDlet {

    public static GameCanvas canvas;
    public static Display display;

    /**
     * The canvas, so code can tell whether the game is the current displayable.
     */
    public static Displayable gameScreen;

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            gameScreen = canvas;
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet; callers save progress first.
     */
    public void quit() {
        notifyDestroyed();
    }
}
