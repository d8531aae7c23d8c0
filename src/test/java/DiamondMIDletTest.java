/*
 * Checks DiamondCanvas from outside. start launches the MIDlet in MicroEmulator and halts its
 * timer, then each test sends key events, paints frames by hand and reads single pixels back.
 * Expected colours come from /g and /s, so one pixel tells which picture, or which image in which
 * state, was drawn. Level tests instead write coordinates into the canvas's levelPixels to see
 * which part of the level is on screen, and flashing marks a refused action. graphics is shared by
 * all tests, while start sets midlet, canvas and screen afresh, and every helper needs them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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

    /**
     * The MIDlet that start found running; the quit tests compare it with the current one to see
     * that it ended.
     */
    MIDlet midlet;

    /**
     * The current DiamondCanvas, driven through paint and its key methods, whose flashing and
     * levelPixels the tests read and write.
     */
    DiamondCanvas canvas;

    /**
     * A fresh image per test that takes every painted frame, so at always reads the last frame.
     */
    Image screen;

    /**
     * Keeps the MIDlet that was current beforehand, so that started waits for a new one and does
     * not take the previous test's.
     */
    @Before
    public void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // With the system class loader the emulator runs the same DiamondCanvas class the test
        // uses, so the instanceof check and cast in started can match.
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
        // graphics is static, so /g is read on the first test only and reused after.
        if (graphics == null) {
            graphics = colours("/g");
        }
    }

    /**
     * Sets midlet and canvas as it goes, which start relies on after its loop. It returns false
     * while the old MIDlet is still current, while no DiamondCanvas is current, or while the
     * canvas is not yet shown.
     */
    private boolean started(MIDlet before) {
        midlet = MIDletBridge.getCurrentMIDlet();
        Displayable current = midlet == before ? null : Display.getDisplay(midlet).getCurrent();
        canvas = current instanceof DiamondCanvas ? (DiamondCanvas) current : null;
        return canvas != null && canvas.isShown();
    }

    /** The colour of each length-prefixed PNG of a resource, read at its top-left pixel. */
    static int[] colours(String name) throws IOException {
        // Records run to the end of the stream: a 16-bit big-endian length, then that many PNG
        // bytes.
        DataInputStream in = new DataInputStream(DiamondMIDletTest.class.getResourceAsStream(name));
        // At most 48 records fit; entries past the last record stay 0.
        int[] colours = new int[48];
        int[] rgb = new int[1];
        for (int i = 0; in.available() > 0; ++i) {
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            Image.createImage(data, 0, data.length).getRGB(rgb, 0, 1, 0, 0, 1, 1);
            // The alpha byte is dropped, as at drops it, so the two compare directly.
            colours[i] = rgb[0] & 0xffffff;
        }
        return colours;
    }

    /**
     * Pictures are the first seven records of /g, so n runs from 0 to 6.
     */
    static int picture(int n) {
        return graphics[n];
    }

    /** The colour of interface image <code>n</code>. */
    static int image(int n) {
        return graphics[7 + n];
    }

    /** The colour of an item's button in a frame: 0 normal, 1 under the cursor, 2 pressed. */
    static int item(int item, int frame) {
        // Reads the canvas's own static tileFrames, so the expected colour follows whatever image
        // the canvas gives that item and state.
        return image(DiamondCanvas.tileFrames[item][frame]);
    }

    /**
     * With the timer stopped, each paint is one frame and the only thing that moves the canvas on.
     */
    void frames(int n) {
        for (int i = 0; i < n; ++i) {
            canvas.paint(screen.getGraphics());
        }
    }

    /** Hold a key down for <code>n</code> frames. */
    void hold(int key, int n) {
        // The key stays down through all n painted frames, so a held arrow keeps acting, as
        // panning needs.
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** Press and release a key over one frame, then let <code>n</code> more frames run. */
    void press(int key, int n) {
        // Even with n 0, one frame is painted with the key down, so the canvas has acted on the
        // key when this returns.
        hold(key, 1);
        frames(n);
    }

    int at(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** What toolbar button <code>n</code> shows. */
    int button(int n) {
        // Samples 5 pixels right of the button's left edge in row 59, so button 3 is read at x 50.
        return at(BUTTON_X[n] + 5, 59);
    }

    /** Mark each level pixel with its column, or its row, to see which the screen shows. */
    void markLevel(boolean rows) {
        // levelPixels must already exist, so callers zoom or enter pan mode first; it is null once
        // the zoomed view is dropped. The level is taken as 120 wide: entry i is column i % 120
        // and row i / 120.
        for (int i = 0; i < canvas.levelPixels.length; ++i) {
            canvas.levelPixels[i] = (short) (rows ? i / 120 : i % 120);
        }
    }

    /** The level column or row marked at x, y: green and blue carry its high and low 4 bits. */
    int level(int x, int y) {
        // Each 4-bit channel is drawn as c * 0x11, so the low 4 bits of each 8-bit channel keep
        // its value. Column 115 is 0x73, shows green 0x77 and blue 0x33, and reads back as 7 << 4
        // | 3 = 115.
        return (at(x, y) >> 8 & 0xf) << 4 | at(x, y) & 0xf;
    }

    /** Whether x, y shows <code>top</code> drawn with alpha 0x88 over <code>under</code>. */
    boolean showsHalfOver(int x, int y, int top, int under) {
        // Each channel is blended as top * 0x88 + under * 0x77 over 0xff, since the two weights
        // sum to 0xff, and 2 is allowed for rounding. Top 0xff over 0 expects 0x88.
        for (int shift = 0; shift < 24; shift += 8) {
            int blend = ((top >> shift & 0xff) * 0x88 + (under >> shift & 0xff) * 0x77) / 0xff;
            if (Math.abs((at(x, y) >> shift & 0xff) - blend) > 2) {
                return false;
            }
        }
        return true;
    }

    /** Press 3 and tell the change effect from where the next picture shows three frames in. */
    String changeTo(int next) {
        press('3', 2);
        // The points are tried in order, so if several already show the new picture the earlier
        // effect is named; if none does, the result is none.
        int colour = picture(next);
        // Scroll brings it in from the right, the curtain opens in the middle, the stripes come
        // down from the top and the tiles start at the top-left corner.
        String effect = at(90, 40) == colour ? "scroll" : at(48, 40) == colour ? "curtain"
                : at(80, 5) == colour ? "stripes" : at(5, 5) == colour ? "tiles" : "none";
        frames(20);
        return effect;
    }

    /** Skip the intro into the normal view of picture 0. */
    void skipIntro() {
        // Any key skips the intro; the six frames after it let the intro hand over to the normal
        // view.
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
        // After the splashes, picture 0 fills the middle and image 32 shows where the toolbar is.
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

    @Test
    public void leftAndRightMoveTheToolbarCursorAndWrap() {
        skipIntro();
        // The cursor moves from button 1 to 2: item 2 drops to state 0 and item 0 takes state 1.
        press(RIGHT, 0);
        assertEquals(item(2, 0), button(1));
        assertEquals(item(0, 1), button(2));
        press(LEFT, 0);
        press(LEFT, 0);
        assertEquals(item(1, 1), button(0));
        // One LEFT past button 0 wraps to button 6, whose item is 12.
        press(LEFT, 0);
        assertEquals(item(1, 0), button(0));
        assertEquals("0 wraps to 6", item(12, 1), button(6));
    }

    @Test
    public void keysAndButtonsChangeThePictureOverSevenAndFromAZoomedView() {
        skipIntro();
        // Key 3 shows the next picture and 1 the previous; fifteen frames let each change effect
        // end.
        press('3', 15);
        assertEquals(picture(1), at(48, 30));
        press('1', 15);
        press('1', 15);
        assertEquals("0 back wraps to 6", picture(6), at(48, 30));
        press(RIGHT, 0);
        press(FIRE, 15);
        assertEquals("6 on wraps to 0", picture(0), at(48, 30));
        press(LEFT, 0);
        press(LEFT, 0);
        // Two LEFT put the cursor on button 0, which steps back.
        press(LEFT_SOFT, 15);
        assertEquals("the left soft key is fire", picture(6), at(48, 30));
        press('7', 5);
        press('3', 20);
        assertEquals(picture(0), at(48, 30));
        assertEquals("the zoomed view is dropped", null, canvas.levelPixels);
    }

    @Test
    public void theEffectButtonStepsThroughTheFourEffects() {
        skipIntro();
        assertEquals("scroll", changeTo(1));
        for (int i = 0; i < 4; ++i) {
            press(RIGHT, 0);
        }
        String[] effects = {"curtain", "stripes", "tiles", "scroll"};
        for (int i = 0; i < 4; ++i) {
            // After FIRE number i the button shows item 5 + (i + 1) % 4: i 0 gives item 6 for
            // curtain, and i 3 wraps to item 5 for scroll.
            press(FIRE, 0);
            // Items 6, 7, 8 and then 5 again stand for the effects in turn.
            assertEquals(item(5 + (i + 1) % 4, 1), button(5));
            assertEquals(effects[i], changeTo(2 + i));
        }
    }

    @Test
    public void theEffectListOpensAndItsPickPlaysAndStepsOn() {
        skipIntro();
        for (int i = 0; i < 4; ++i) {
            press(RIGHT, 0);
        }
        // UP on button 5 opens its list upward at ten pixels a row, with items 5 to 8 at y 59, 49,
        // 39 and 29 and the current item under the cursor.
        press(UP, 0);
        assertEquals(item(5, 1), at(76, 59));
        assertEquals(item(6, 0), at(76, 49));
        assertEquals(item(7, 0), at(76, 39));
        assertEquals(item(8, 0), at(76, 29));
        press(RIGHT_SOFT, 0);
        assertEquals("closed unpicked", picture(0), at(76, 49));
        assertEquals(item(5, 1), button(5));
        // The first UP opens the list on item 5; the rest move the cursor up and down it, ending
        // on item 8.
        press(UP, 0);
        press(UP, 0);
        press(DOWN, 0);
        press(UP, 0);
        press(UP, 0);
        press(UP, 0);
        assertEquals(item(8, 1), at(76, 29));
        press(FIRE, 0);
        assertEquals(item(8, 1), button(5));
        assertEquals("tiles", changeTo(1));
        press(FIRE, 0);
        assertEquals("the button steps on from the pick", item(5, 1), button(5));
        assertEquals("scroll", changeTo(2));
    }

    @Test
    public void zoomAppliesTheButtonsItemOrItsListAndStopsAtTheWholePicture() {
        skipIntro();
        press(RIGHT, 0);
        press(RIGHT, 0);
        press(FIRE, 5);
        markLevel(false);
        press(UP, 0);
        assertEquals(item(10, 1), at(50, 59));
        assertEquals(item(11, 0), at(50, 49));
        assertEquals(item(9, 0), at(50, 39));
        press(UP, 0);
        press(FIRE, 5);
        assertEquals("zoom out stays on the button", item(11, 1), button(3));
        // At 1:1, screen x 2 shows column 14. The 120-column level is 24 columns wider than the
        // 96-pixel screen, and 12 of them lie left of it.
        assertEquals("back at 1:1", 14, level(2, 30));
        press(FIRE, 5);
        assertEquals("the whole picture", 3, level(2, 30));
        assertEquals(115, level(93, 30));
        // flashing turns true when zoom out is asked for at the whole picture.
        assertFalse(canvas.flashing);
        press(FIRE, 0);
        assertTrue("no further out", canvas.flashing);
        press('7', 5);
        assertEquals(14, level(2, 30));
        press('7', 5);
        assertEquals(18, level(2, 30));
        // Picking 1:1 from the list through UP and DOWN acts once and leaves the button on zoom
        // out.
        press(UP, 0);
        press(DOWN, 0);
        press(FIRE, 5);
        assertEquals("1:1 from the list", 14, level(2, 30));
        assertEquals("1:1 does not stay on the button", item(11, 1), button(3));
    }

    @Test
    public void panMovesTheViewToTheEdgeWithArrowsAndCentres() {
        skipIntro();
        for (int i = 0; i < 3; ++i) {
            press(RIGHT, 0);
        }
        // Three RIGHT bring the cursor to button 4, where FIRE enters pan mode with an arrow,
        // image 33, on each side the view can still move to.
        press(FIRE, 5);
        markLevel(false);
        int arrow = image(33);
        assertEquals(arrow, at(90, 28));
        assertEquals(arrow, at(47, 4));
        assertEquals(arrow, at(4, 28));
        assertEquals(arrow, at(47, 46));
        hold(RIGHT, 10);
        // Waits up to 16 frames for the left arrow to be drawn again.
        for (int i = 0; i < 16 && at(4, 28) != arrow; ++i) {
            frames(1);
        }
        assertEquals(arrow, at(4, 28));
        assertTrue("no arrow where the view cannot go", at(90, 28) != arrow);
        assertEquals("the right edge", 116, level(93, 30));
        press(FIRE, 5);
        press(RIGHT, 0);
        assertEquals("out of pan mode", item(5, 1), button(5));
        press(LEFT, 0);
        // UP opens button 4's list, and the second UP moves to the entry that centres the view.
        press(UP, 0);
        press(UP, 0);
        press(FIRE, 5);
        assertEquals("centred", 14, level(2, 30));
        assertFalse(canvas.flashing);
        press(UP, 0);
        press(UP, 0);
        press(FIRE, 0);
        assertTrue("already centred", canvas.flashing);
        // 9 zooms out to the whole picture, where there is nothing to pan. The refused FIRE leaves
        // the cursor free, so RIGHT reaches button 5.
        press('9', 5);
        press(FIRE, 0);
        assertTrue("no pan at the whole picture", canvas.flashing);
        press(RIGHT, 0);
        assertEquals(item(5, 1), button(5));
    }

    @Test
    public void slideshowChangesPicturesWithoutTheToolbarUntilStopped() {
        skipIntro();
        press(FIRE, 5);
        assertEquals("the stop button", item(3, 1), button(1));
        frames(20);
        assertEquals(picture(1), at(48, 30));
        assertEquals("the toolbar is out", picture(1), at(40, 58));
        // Picture 1 is still up 55 frames after the start, and picture 2 is up by 75.
        frames(35);
        assertEquals(picture(1), at(48, 30));
        frames(20);
        assertEquals(picture(2), at(48, 30));
        press(FIRE, 12);
        assertEquals(image(32), at(40, 58));
        assertEquals(item(2, 1), button(1));
        frames(60);
        assertEquals("stopped", picture(2), at(48, 30));
        // FIRE restarts the slideshow. RIGHT held for 60 frames stops it as well and moves the
        // cursor on to button 2.
        press(FIRE, 4);
        press(RIGHT, 60);
        assertEquals("stopped by RIGHT", picture(2), at(48, 30));
        assertEquals(item(2, 0), button(1));
    }

    @Test
    public void theToolbarHidesToANightIconThatFadesAndComesBack() throws Exception {
        skipIntro();
        press('#', 5);
        assertEquals(picture(0), at(40, 58));
        assertTrue(showsHalfOver(5, 58, item(2, 1), picture(0)));
        press(LEFT, 0);
        press(LEFT, 0);
        assertTrue("the current button's icon", showsHalfOver(5, 58, item(12, 1), picture(0)));
        // The fade waits on real time, not frames, so the test sleeps over five seconds before
        // painting.
        Thread.sleep(5100);
        frames(12);
        assertEquals("faded", picture(0), at(5, 58));
        press(DOWN, 0);
        assertTrue(showsHalfOver(5, 58, item(12, 1), picture(0)));
        press(FIRE, 5);
        assertEquals(image(32), at(40, 58));
        assertEquals(item(12, 1), button(6));
    }

    @Test
    public void theExitDialogReturnsToARunningChangeOrQuits() {
        skipIntro();
        press('3', 2);
        // The dialog opens while the change to picture 1 is still running. Its options show images
        // 35 and 36 when the first is chosen, and 34 and 37 when the second is.
        press(RIGHT_SOFT, 5);
        assertEquals(image(35), at(33, 30));
        assertEquals(image(36), at(60, 30));
        press(RIGHT, 0);
        assertEquals(image(34), at(33, 30));
        assertEquals(image(37), at(60, 30));
        press(LEFT, 0);
        press(FIRE, 8);
        assertEquals("the change ended", picture(1), at(33, 30));
        press(RIGHT_SOFT, 5);
        // The right soft key moves to the second option, and FIRE on it ends the MIDlet.
        press(RIGHT_SOFT, 0);
        assertEquals(image(37), at(60, 30));
        press(FIRE, 0);
        assertNotSame("the MIDlet ended", midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theRightSoftKeyOnTheDialogsSecondOptionQuits() {
        skipIntro();
        press(RIGHT_SOFT, 5);
        // The first right soft key opens the dialog, the second chooses the second option, and the
        // third quits.
        press(RIGHT_SOFT, 0);
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        press(RIGHT_SOFT, 0);
        assertNotSame("the MIDlet ended", midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void framesStopWhileHiddenAndGoOnWhenShown() throws Exception {
        skipIntro();
        press('9', 5);
        for (int i = 0; i < 3; ++i) {
            press(RIGHT, 0);
        }
        press(FIRE, 0);
        assertTrue(canvas.flashing);
        // The hideNotify in start stopped the timer, so half a second brings no frame. showNotify
        // starts it again, and its frames clear the marker.
        Thread.sleep(500);
        assertTrue("no frames while hidden", canvas.flashing);
        canvas.showNotify();
        Thread.sleep(500);
        canvas.hideNotify();
        assertFalse("the marker's frames ran", canvas.flashing);
    }

    @Test
    public void zoomStepsByATenthDownToOneTenthAndOutOnlyToTheWholePicture() {
        skipIntro();
        press('7', 5);
        markLevel(false);
        press('9', 5);
        assertEquals("1:1", 14, level(2, 30));
        press('7', 5);
        assertEquals("9000", 18, level(2, 30));
        // The ninth press is past the limit: eight steps of 1000 take 9000 down to 1000.
        for (int i = 0; i < 9; ++i) {
            press('7', 5);
        }
        assertEquals("1000, and no further", 56, level(2, 30));
        // Two RIGHT bring the cursor to zoom button 3, whose FIRE is refused at the smallest zoom.
        press(RIGHT, 0);
        press(RIGHT, 0);
        press(FIRE, 0);
        assertTrue(canvas.flashing);
        press('9', 5);
        assertEquals("2000", 51, level(2, 30));
        for (int i = 0; i < 10; ++i) {
            press('9', 5);
        }
        assertEquals("12306, and no further", 3, level(2, 30));
        press('7', 5);
        assertEquals("straight back to 1:1", 14, level(2, 30));
    }

    @Test
    public void panStopsAtEachEdgeOfTheZoomedPicture() {
        skipIntro();
        for (int i = 0; i < 7; ++i) {
            press('7', 5);
        }
        for (int i = 0; i < 3; ++i) {
            press(RIGHT, 0);
        }
        // The left edge met at 3000 stops the view at 50 screen pixels, not 48.
        press(FIRE, 0);
        hold(LEFT, 30);
        press(FIRE, 5);
        // Two steps out and centring from button 4's list move the view off the edges; the next
        // FIRE enters pan mode again.
        press('9', 5);
        press('9', 5);
        press(UP, 0);
        press(UP, 0);
        press(FIRE, 5);
        press(FIRE, 0);
        markLevel(false);
        hold(LEFT, 30);
        // Five frames after the release let the view settle before the pixel is read.
        frames(5);
        assertEquals("column 0 at the left", 1, level(2, 30));
        hold(RIGHT, 40);
        frames(5);
        assertEquals("column 118 at the right", 117, level(93, 30));
        markLevel(true);
        hold(UP, 30);
        frames(5);
        assertEquals("row 0 at the top", 1, level(48, 2));
        hold(DOWN, 40);
        frames(5);
        assertEquals(72, level(48, 50));
    }

    @Test
    public void slideshowFromAZoomedViewFirstOnlyReturnsTo1To1() {
        skipIntro();
        press('3', 15);
        press('7', 5);
        press(FIRE, 7);
        assertEquals("no change replayed", picture(1), at(48, 30));
        assertEquals(image(32), at(40, 58));
        // Twenty frames later the slideshow has moved on, so that FIRE did start it.
        frames(20);
        assertEquals(picture(2), at(48, 30));
    }
}
