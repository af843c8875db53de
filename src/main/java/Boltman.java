import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one GameCanvas and shows it. A second startApp after a pause shows
 * the same canvas again.
 */
public class Boltman extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /**
     * Ends the canvas loop, which runs while gameThread is set.
     */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.gameThread = null;
        }
    }
}
