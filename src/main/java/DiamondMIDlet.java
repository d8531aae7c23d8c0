/*
 * Starts the application. The constructor stores the MIDlet in a static field so that quit() can
 * reach it from the canvas. startApp builds the one canvas and gives it the display and the
 * MIDlet. Pausing and destroying do nothing here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. The phone creates it, and startApp hands the display to the canvas, which runs
 * everything from its frame timer.
 */
public class DiamondMIDlet extends MIDlet {

    /** The running MIDlet, kept so that the canvas can end it through quit(). */
    private static DiamondMIDlet midlet;

    private DiamondCanvas canvas;

    public DiamondMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // A start after a pause finds its canvas still current, so none is made again. Mode 2 is
        // the intro.
        if (canvas == null) {
            canvas = new DiamondCanvas(2, Display.getDisplay(this), this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** End the application, as the exit dialog's second option does. */
    public static final void quit() {
        // The constructor must have run first, or midlet is still null.
        midlet.notifyDestroyed();
    }
}
