import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of DiamondCanvas, each through a fresh DiamondMIDlet as MicroEmulator starts it. The
 * canvas's frame timer is stopped, as when the emulator hides it, and frames are stepped by
 * painting into a 96x65 image, so that every frame is known.
 */
public class DiamondMIDletTest {

    /** MicroEmulator's key codes. */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            FIRE = -5;

    /** The left edge of each toolbar button, 0 to 6. */
    static final int[] BUTTON_X = {2, 15, 28, 45, 58, 71, 84};

    /** Each placeholder is one flat colour: the pictures and interface images of /g. */
    static int[] graphics;

    MIDlet midlet;

    DiamondCanvas canvas;

    Image screen;

    @Before
    public void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "DiamondMIDlet"});
        // startApp runs on the emulator's own thread.
        for (int i = 0; i < 500 && !started(before); ++i) {
            Thread.sleep(10);
        }
        assertTrue("the canvas is shown", started(before));
        // The timer's first tick lets paint draw; then it is stopped and any frame it queued ends.
        Thread.sleep(100);
        canvas.hideNotify();
        Thread.sleep(100);
        screen = Image.createImage(96, 65);
        if (graphics == null) {
            graphics = colours("/g");
        }
    }

    private boolean started(MIDlet before) {
        midlet = MIDletBridge.getCurrentMIDlet();
        Displayable current = midlet == before ? null : Display.getDisplay(midlet).getCurrent();
        canvas = current instanceof DiamondCanvas ? (DiamondCanvas) current : null;
        return canvas != null && canvas.isShown();
    }

    /** The colour of each length-prefixed PNG of a resource, read at its top-left pixel. */
    static int[] colours(String name) throws IOException {
        DataInputStream in = new DataInputStream(DiamondMIDletTest.class.getResourceAsStream(name));
        int[] colours = new int[48];
        int[] rgb = new int[1];
        for (int i = 0; in.available() > 0; ++i) {
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            Image.createImage(data, 0, data.length).getRGB(rgb, 0, 1, 0, 0, 1, 1);
            colours[i] = rgb[0] & 0xffffff;
        }
        return colours;
    }

    static int picture(int n) {
        return graphics[n];
    }

    /** The colour of interface image <code>n</code>. */
    static int image(int n) {
        return graphics[7 + n];
    }

    /** The colour of an item's button in a frame: 0 normal, 1 under the cursor, 2 pressed. */
    static int item(int item, int frame) {
        return image(DiamondCanvas.tileFrames[item][frame]);
    }

    void frames(int n) {
        for (int i = 0; i < n; ++i) {
            canvas.paint(screen.getGraphics());
        }
    }

    /** Press and release a key over one frame, then let <code>n</code> more frames run. */
    void press(int key, int n) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(n);
    }

    int at(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** What toolbar button <code>n</code> shows. */
    int button(int n) {
        return at(BUTTON_X[n] + 5, 59);
    }

    /** Skip the intro into the normal view of picture 0. */
    void skipIntro() {
        press(FIRE, 6);
    }

    @Test
    public void startShowsBothSplashScreensThenPictureZeroWithTheToolbar() throws Exception {
        int[] splash = colours("/s");
        boolean first = false;
        boolean second = false;
        for (int i = 0; i < 200; ++i) {
            frames(1);
            first |= at(48, 5) == splash[0];
            second |= at(48, 5) == splash[1];
        }
        assertTrue("splash 0", first);
        assertTrue("splash 1", second);
        assertEquals(picture(0), at(48, 30));
        assertEquals(image(32), at(40, 58));
        assertEquals(item(1, 0), button(0));
        assertEquals("the cursor starts on button 1", item(2, 1), button(1));
        assertEquals(item(0, 0), button(2));
    }

    @Test
    public void aKeyDuringTheIntroSkipsToPictureZero() {
        frames(3);
        skipIntro();
        assertEquals(picture(0), at(48, 30));
        assertEquals(item(2, 1), button(1));
    }
}
