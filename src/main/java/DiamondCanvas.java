/*
 * Runs a full-screen 96x65 viewer for seven 120x80 level images, with an intro sequence, four
 * animated level-change effects, zoom, pan, a seven-slot toolbar with pop-up lists, and a
 * resume-or-quit dialog. A timer started in showNotify asks for a repaint every 45 ms, and the
 * synchronized paint does all the work. It first handles any key recorded by keyPressed, then runs
 * the per-frame handler picked by mode, then draws the night-view icon and any flash over the
 * result. Handlers pass control to each other by setting mode, and nextMode holds the mode to
 * enter after a zoom render, toolbar slide or dialog. Level images are decoded from bytes loaded
 * once in the constructor and are dropped when a zoom render copies the level into pixel arrays,
 * which later frames draw instead. Button icons are painted into the toolbar strip image, so the
 * strip comes out right wherever it is drawn.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DiamondCanvas extends FullCanvas {

    /**
     * Toolbar slot under the cursor, 0 to 6. A slot maps to a buttons row by adding one above slot
     * 1, because rows 1 and 2 are two alternates that share slot 1.
     */
    private int cursor;

    private int prevCursor;

    /**
     * Repaint timer, non-null only between showNotify and hideNotify; the task does nothing once
     * hideNotify has cleared it.
     */
    private Timer timer;

    /**
     * Index of the level shown, 0 to 6, into imageData; every change wraps modulo 7.
     */
    private int stage;

    /**
     * Level shown before the last change; renderPhase builds the outgoing image from it.
     */
    private int prevStage;

    /**
     * Frame handler picked by paint: 2 intro, 3 normal view, 4 quit, 5 level change, 6 zoom
     * render, 7 pan, 8 dialog.
     */
    private int mode;

    /**
     * Graphics of images[32], the toolbar strip; drawSlot paints button icons into it, so they
     * show wherever the strip is drawn.
     */
    private Graphics buffer;

    private Image[] images;

    /**
     * Encoded bytes of the seven level images, kept so the images can be decoded again after being
     * dropped.
     */
    private byte[][] imageData;

    /**
     * Set by the running effect on its last frame; renderPhase reads and clears it.
     */
    private boolean animationDone;

    /**
     * 1 when stepping to the previous level, -1 for the next; each effect mirrors its motion on
     * this sign.
     */
    private int direction;

    private DiamondMIDlet midlet;

    private DirectGraphics directGraphics;

    /**
     * True while the toolbar strip is shown at the bottom; false in the night view, where only a
     * translucent 10x10 icon of the current button sits at (1,54).
     */
    private boolean isDay;

    /**
     * paint draws nothing until this is true; the timer task sets it on its first run.
     */
    private boolean painted;

    /**
     * Toolbar toggle queued while a level change runs; renderPhase applies it when the change
     * ends.
     */
    private boolean pendingToggle;

    /**
     * True while the slideshow runs; updateTransition then moves to the next level every 40
     * normal-view frames.
     */
    private boolean ready;

    private int frame;

    private Image stageImage;

    private Image prevStageImage;

    /**
     * State for updateParticles: 16 sparkles of four ints each.
     */
    private int[] particles = new int[64];

    /**
     * Frames the slot-1 button has shown its pressed frame; at 4 the press takes effect.
     */
    private int moveTicks;

    private int idleTicks;

    /**
     * Open pop-up list as a row of slots (0 effects, 1 pan, 2 zoom), or 3 when no list is open.
     */
    private int selectedItem = 3;

    /**
     * renderPhase step: 1 decodes both level images, 2 runs the effect.
     */
    private int phase = 1;

    /**
     * Image indexes per item: the row is the item number held in buttons[][0] and in slots, the
     * column the frame. moveCursor sets frame 1 on the slot under the cursor and 0 on the slot it
     * leaves, and presses set 2.
     */
    public static final int[][] tileFrames = {
            {0, 1, 2, 0},
            {38, 39, 40, 38},
            {3, 4, 5, 3},
            {6, 6, 7, 6},
            {19, 20, 21, 19},
            {8, 9, 9, 8},
            {10, 11, 11, 10},
            {12, 13, 13, 12},
            {14, 15, 15, 14},
            {16, 17, 18, 16},
            {22, 23, 24, 22},
            {25, 26, 27, 25},
            {28, 29, 30, 28}
    };

    /**
     * Items each buttons row can carry, in the order assignSlot refills a list; the length also
     * sets how many entries cycleSlot and drawSlotIcons use.
     */
    public static final int[][] slotItems = {
            {1},
            {2},
            {3},
            {0},
            {10, 11, 9},
            {4, 9},
            {5, 6, 7, 8},
            {12}
    };

    /**
     * Pop-up lists as (item, frame) pairs: row 0 belongs to buttons row 6, row 1 to row 5, row 2
     * to row 4. Entry 0 holds the item on the button, and frame 1 marks the highlighted entry.
     */
    private int[][] slots = {
        {5, 1, 6, 0, 7, 0, 8, 0},
        {4, 1, 9, 0},
        {10, 1, 11, 3, 9, 3}
    };

    /**
     * One row per toolbar button: [0] item, [1] frame, [2] 1 when this is the row shown for its
     * slot, [4] x and [5] y inside the strip, [6] drawImage transform. Rows 1 and 2 both sit at x
     * 15 and swap through [2].
     */
    public int[][] buttons = {
        {1, 0, 1, 0, 2, 2, 0},
        {2, 1, 1, 0, 15, 2, 0},
        {3, 0, 0, 0, 15, 2, 0},
        {0, 0, 1, 0, 28, 2, 0},
        {10, 0, 1, 0, 45, 2, 0},
        {4, 3, 1, 0, 58, 2, 0},
        {5, 0, 1, 0, 71, 2, 0},
        {12, 0, 1, 0, 84, 2, 0}
    };

    /**
     * Four (effect, item) pairs: effect 0 shows item 5 on the effect button, effect 3 shows item
     * 8.
     */
    public static final int[] slotMap = {
        0, 5, 1, 6, 2, 7, 3, 8
    };

    private int shade;

    private int shadeTick;

    /**
     * Set by startFlash for one five-frame red pulse over the cursor button; each caller uses it
     * to show that an action was refused.
     */
    public boolean flashing;

    /**
     * ARGB reds for the three pulse shades, from faint to strong.
     */
    public static final int[] shadeColors = {
        0x55FF0000, 0x99FF0000, 0xCCFF0000
    };

    /**
     * 10x10 icon in 4444 ARGB, filled by copyIcon and drawn by drawNightIcon.
     */
    private short[] pixelBuf;

    /**
     * Level-change effect: 0 scroll, 1 curtain, 2 stripes, 3 tiles.
     */
    private int effect = 0;

    private int animTick;

    /**
     * Half-width of the curtain gap per frame, in pixels either side of x 48.
     */
    private static final int[] slideOffsets = {
        0, 2, 6, 10, 18, 28, 40, 49, 80
    };

    public static final int slideSteps = slideOffsets.length;

    /**
     * Scroll distance per frame: it climbs past 96 to 103 and settles back at 96, a one-screen
     * move that overshoots by 7 pixels.
     */
    public static final int[] frameOffsets = {
        0, 3, 10, 20, 35, 55, 75, 88, 96, 100, 103, 100, 96
    };

    public static final int frameCount = frameOffsets.length;

    /**
     * Rests at 1, so the first scroll frame already moves 3 pixels.
     */
    private int frameIndex = 1;

    /**
     * Order of the 4x4 tiles: clockwise round the edge from the top-left, then inward; direction 1
     * runs it backwards, centre outward.
     */
    public static final int[] tileOrder = {
        0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4, 5, 6, 10, 9
    };

    private static final int tileCount = tileOrder.length;

    private boolean[] visited = new boolean[tileCount];

    private int tilePos;

    private boolean wipeDone;

    int currentTile;

    /**
     * Upward shift of each of the 11 one-pixel lines that form the stripe band.
     */
    private static final int[] stripeOffsets = {
        1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 30
    };

    private int stripeCount = stripeOffsets.length;

    /**
     * Stripe frame counter; 0 while no stripe effect runs.
     */
    private int stripePos;

    private int stripeLimit;

    private int stripeStart;

    /**
     * Generator state; 0 means not yet seeded.
     */
    private static int seed;

    private int pauseTicks;

    /**
     * Pending slot-1 press: 0 starts the slideshow, 1 stops it, 2 none.
     */
    private int menuState = 2;

    /**
     * Normal-view step: 0 strip sliding in, 1 steady, 2 strip sliding out, 4 first frame after
     * reset.
     */
    private int stepState = 4;

    /**
     * Top of the strip during a slide; 52 when fully shown.
     */
    private int iconY;

    /**
     * True leaves the bottom-left corner of the border open for the night icon; false once the
     * icon has faded.
     */
    private boolean wide = true;

    private int tickCount;

    private long lastTime;

    /**
     * Milliseconds without key activity in the night view, summed by advanceTime.
     */
    private long elapsed;

    /**
     * Width and height of each intro image, used to centre it.
     */
    private int[] pieceSizes = {
        96, 65, 96, 65, 96, 65
    };

    /**
     * Full-screen quad, four x values then four y values, for the intro fades.
     */
    public static final int[] overlayQuad = {
        0, 96, 96, 0, 0, 0, 65, 65
    };

    /**
     * Frame counts per intro image, three per image: fade in, hold, fade out.
     */
    public static final int[] stageDurations = {
        8, 15, 8, 8, 60, 8, 8, 10000, 8
    };

    private int subStage = 0;

    private Image bgImage;

    /**
     * Intro step: 0 load, 1 fade in, 2 hold, 3 fade out, 4 next image.
     */
    private int transitionStep;

    private int alpha;

    /**
     * Source pixels per screen pixel times 10000: 10000 is 1:1, lower values magnify, and
     * applyZoom caps it at 12306 to show the whole level.
     */
    private int scale = 10000;

    /**
     * Order of the four zoom passes; each value holds the column offset in bit 0 and the row
     * offset in bit 1.
     */
    private int[] pixelOrder2 = {0, 2, 1, 3};

    /**
     * Zoom passes done in this render, 0 to 4.
     */
    private int tileIndex;

    /**
     * 0 until drawZoom has captured the level pixels, then 1.
     */
    private int tileState = 0;

    /**
     * Level pixels in 444 RGB, 120 per row; non-null while a zoom render exists.
     */
    public short[] levelPixels;

    /**
     * Zoomed screen image in 4444 ARGB, 96 per row; drawPixelRegion draws it in place of
     * stageImage while it exists.
     */
    private short[] blendPixels;

    /**
     * Mode to enter after a zoom render, slide or dialog; 5 means a level change waits on a zoom
     * reset, 7 a return to pan.
     */
    private int nextMode;

    private int cycle;

    /**
     * View centre in level pixels; 60, 40 is the centre of the 120x80 level.
     */
    private int offsetX = 60;

    private int offsetY = 40;

    /**
     * Pan limits in screen pixels of the scaled level; recalcLimits resets them and a blocked pan
     * move tightens them.
     */
    private int maxX = 1200000 / scale - 48 - 1;

    private int maxY = 800000 / scale - 32 - 1;

    /**
     * Pan step in level pixels; drawPan grows it while a key is held and keyReleased sets it back
     * to 1.
     */
    private int stepSize = 1;

    private int keyHeld;

    int minX = 48;

    int minY = 32;

    /**
     * Screen pixels under the night icon, saved each frame so paint can put them back on the next.
     */
    private short[] screenPixels = new short[110];

    /**
     * Highlighted entry of the open list; -1 just after a list opens in the day view.
     */
    int menuIndex;

    int prevIndex;

    private boolean atLimit;

    /**
     * Dialog choice: 0 resumes, 1 quits.
     */
    private int dialogOption = 0;

    /**
     * Dialog box size in fifths of 54x24, 0 to 5.
     */
    private int dialogStep;

    private boolean dialogOpening = true;

    /**
     * Image pair for the two dialog icons, one pair per dialogOption.
     */
    private int[][] dialogIcons = {
        {35, 36},
        {34, 37}
    };

    /**
     * Set by the 1 and 3 keys so drawZoom goes on to the level change even with the cursor on slot
     * 1.
     */
    private boolean pendingTap;

    /**
     * buttons row of the cursor slot, set at the start of handleKey.
     */
    private int currentSlot;

    private boolean keyDown;

    private int keyCode;

    private int gameAction;

    private int lastReleasedKey;

    /**
     * True when no key is held; keyReleased, showNotify and some handlers set it, so held-key
     * repeats stop.
     */
    private boolean idle;

    /**
     * Sets cursor from the highlighted buttons row, loads every image, then makes this canvas
     * current so showNotify starts the timer.
     */
    public DiamondCanvas(int mode, Display display, DiamondMIDlet midlet) {
        int idx = 0;
        // Each pass tests row idx-1 and sets cursor from the following row, so when the loop stops
        // cursor is the slot of the first highlighted row; with the given rows that is row 1, slot
        // 1.
        while (buttons[idx++][1] != 1) {
            cursor = idx - (idx > 1 ? 1 : 0);
        }
        pixelBuf = new short[110];
        isDay = true;
        this.midlet = midlet;
        this.mode = mode;
        loadResources();
        display.setCurrent(this);
    }

    /** Start flashing the marker over the current slot. */
    public final void startFlash() {
        flashing = true;
    }

    /**
     * Draw the small flashing square over the currently selected slot. The
     * shading pulses through three alpha levels of red.
     */
    public final void drawFlash(DirectGraphics g, int idx) {
        // shadeTick 0..4 gives shades 0,1,2,1,0, a five-frame pulse, after which flashing clears.
        shade = 2 - Math.abs(shadeTick % 4 - 2);
        // The day view puts the pulse on the button inside the strip at iconY + 2; the night view
        // puts it over the icon at (1,54).
        int y = isDay ? iconY + 2 : 54;
        int x = isDay ? buttons[idx][4] : 1;
        int[] poly = {
            x, x + 10 - 1, x + 10 - 1, x,
            y, y, y + 10 - 1, y + 10 - 1
        };
        g.fillPolygon(poly, 0, poly, 4, 4, shadeColors[shade]);
        if (shadeTick++ >= 4) {
            shadeTick = 0;
            flashing = false;
        }
    }

    /**
     * Draw the menu slot at position <code>i</code> highlighting it when the
     * cursor is on it. The icon shown depends on the current slot settings.
     */
    public final void drawSlot(Graphics g, DirectGraphics dg, int i) {
        // Slot i is buttons row i, or i+1 above slot 1; a row whose [2] is not 1 is replaced by
        // the row after it, so slot 1 shows row 2 once resetSlots(0) has run.
        int index = i > 1 ? i + 1 : i;
        int state = buttons[index][2] == 1 ? 0 : 1;
        int sub = index + state;
        dg.drawImage(images[tileFrames[buttons[sub][0]][buttons[sub][1]]],
                buttons[sub][4], buttons[sub][5], 0, buttons[sub][6]);
        // Under the cursor the night icon is rebuilt to match the button.
        if (cursor == i) {
            copyIcon(selectedItem, 0x8000);
        }
    }

    /** Replace the clip rectangle of the Graphics object. */
    public final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    /**
     * Level change animation executed each frame. The effect is chosen by
     * <code>effect</code>.
     */
    public final void renderPhase(Graphics g, DirectGraphics dg) {
        switch (phase) {
            // Frees the zoom buffers and the old images before decoding the pair needed, so only
            // two level images are held, then falls through to draw the first frame at once.
            case 1:
                blendPixels = null;
                levelPixels = null;
                stageImage = null;
                prevStageImage = null;
                System.gc();
                prevStageImage = DirectUtils.createImage(imageData[prevStage], 0, imageData[prevStage].length);
                stageImage = DirectUtils.createImage(imageData[stage], 0, imageData[stage].length);
                phase = 2;
            case 2:
                switch (effect) {
                    case 0:
                        drawScroll(g);
                        break;
                    case 1:
                        drawSlide(g, dg);
                        break;
                    case 2:
                        drawStripes(g, dg, 8, 1);
                        break;
                    case 3:
                        drawTiles(g, dg, wipeDone);
                        break;
                    default:
                        break;
                }
                // An effect may leave a narrow clip behind, so the full screen is restored before
                // the border.
                setClipRect(g, 0, 0, 96, 65);
                drawFrame(g, dg);
                if (isDay) {
                    g.drawImage(images[32], 0, 52, 0);
                }
                // The change is over: back to the normal view at 1:1 and centred.
                if (animationDone) {
                    offsetY = 40;
                    offsetX = 60;
                    animationDone = false;
                    phase = 1;
                    stepState = 1;
                    scale = 10000;
                    mode = 3;
                    if (pendingToggle) {
                        toggleToolbar(g, dg);
                        pendingToggle = false;
                        idle = true;
                    }
                    // A key still held repeats the change: FIRE, or the 1 key while going back, or
                    // the 3 key while going forward.
                    if (!idle && (gameAction == FIRE || keyCode == KEY_NUM1 && direction == 1 || keyCode == KEY_NUM3 && direction == -1)) {
                        handleKey(keyCode, gameAction, g, dg);
                    } else if (cursor == 2 || cursor == 0) {
                        buttons[currentSlot][1] = 1;
                        drawSlot(buffer, directGraphics, cursor);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Switch levels with a curtain split at the centre of the screen. */
    public final void drawSlide(Graphics g, DirectGraphics dg) {
        int i;
        // animTick runs 1 to 8 on drawn frames; the ninth call ends the effect.
        if (++animTick < slideSteps) {
            // Direction 1 reads slideOffsets from the end: the gap shrinks from 49 at tick 1 to 0
            // at tick 8, so panels of the new level close over the old. Direction -1 reads it
            // forward, 2 up to 80, so panels of the old level open to show the new.
            int len = direction == 1 ? slideSteps - 1 : 0;
            int idx = len - direction * animTick;
            i = slideOffsets[idx];
            if (direction == 1) {
                setClipRect(g, 0, 0, 96, 65);
                // The old level keeps its pan offset; the new level at -12, -8 is the centred
                // place of a 120x80 image, matching offsets 60, 40.
                g.drawImage(prevStageImage, 0 - offsetX + 48, 0 - offsetY + 32, 0);
                setClipRect(g, 0, 0, 48 - i, 65);
                g.drawImage(stageImage, -12, -8, 0);
                setClipRect(g, 48 + i, 0, 48 - i, 65);
                g.drawImage(stageImage, -12, -8, 0);
            } else {
                setClipRect(g, 0, 0, 96, 65);
                g.drawImage(stageImage, -12, -8, 0);
                setClipRect(g, 0, 0, 48 - i, 65);
                g.drawImage(prevStageImage, 0 - offsetX + 48, 0 - offsetY + 32, 0);
                setClipRect(g, 48 + i, 0, 48 - i, 65);
                g.drawImage(prevStageImage, 0 - offsetX + 48, 0 - offsetY + 32, 0);
            }
            // Dark 3-pixel edges on both curtains, left out on the last frame of a closing
            // curtain, where the gap is 0.
            if (animTick < slideSteps && (animTick < slideSteps - 1 || direction == -1)) {
                setClipRect(g, 0, 0, 96, 65);
                int x = 48 - i;
                int[] poly = {
                    x, x + 3, x + 3, x,
                    0, 0, 65, 65
                };
                dg.fillPolygon(poly, 0, poly, 4, 4, 0x77000000);
                x = 48 + i;
                int[] poly2 = {
                    x - 3, x, x, x - 3,
                    0, 0, 65, 65
                };
                dg.fillPolygon(poly2, 0, poly2, 4, 4, 0x77000000);
            }
        } else {
            animTick = 0;
            animationDone = true;
        }
    }

    /** Scroll the screen horizontally between two levels. */
    public final void drawScroll(Graphics g) {
        // Direction 1 at frameIndex 5 gives step 55: the old level moves 55 right and the new one
        // sits at 55 - 96 - 12 = -53.
        int step = direction * frameOffsets[frameIndex];
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        g.drawImage(prevStageImage, step + 0 - offsetX + 48,
                0 - offsetY + 32, 0);
        // The new level trails one screen width behind on the side it enters from, at its centred
        // place.
        g.drawImage(stageImage,
                step - direction * 96 - 60 + 48 + 0,
                -8, 0);
        // After frameIndex 12 (offset 96) it wraps to 1 and the change ends.
        if (++frameIndex >= frameCount) {
            frameIndex = 1;
            animationDone = true;
        }
    }

    /** Reveal the next level tile by tile. */
    public final void drawTiles(Graphics g, DirectGraphics dg, boolean unused) {
        if (tilePos < tileCount) {
            // Direction 1 takes tileOrder from its end, so the reveal runs centre outward.
            currentTile = direction == 1
                    ? tileOrder[tileCount - tilePos++ - 1]
                    : tileOrder[tilePos++];
            // Tile t is column t % 4 and row t / 4 of 24x16 cells; tile 7 sits at (72,16). Each
            // frame draws just this one tile.
            setClipRect(g, 0 + currentTile % 4 * 24,
                    0 + currentTile / 4 * 16, 24, 16);
            g.drawImage(stageImage, -12, -8, 0);
        } else {
            animationDone = true;
            currentTile = 0;
            tilePos = 0;
        }
    }

    /**
     * Draw horizontal stripes sweeping in the given direction.
     *
     * @param g     Graphics target
     * @param dg    DirectGraphics wrapper
     * @param speed step size for the stripe position
     * @param arg   when non zero use a narrower range of stripes
     */
    public final void drawStripes(Graphics g, DirectGraphics dg, int speed, int arg) {
        // arg nonzero limits the sweep to 80 rows, the level image height.
        stripeLimit = arg == 0 ? 120 : 80;
        // Direction -1 moves the band down from 0 by speed per frame; direction 1 moves it up from
        // limit - speed. With speed 8, stripePos 3 gives 24 or 56.
        stripeStart = direction == -1
                ? stripePos++ * speed
                : stripeLimit - ++stripePos * speed;
        // Direction -1 ends once the band passes the limit (80 draws, 88 ends); direction 1 ends
        // once it is above -2 * speed (-16 draws, -24 ends).
        if ((stripeStart > stripeLimit || direction != -1) &&
                (stripeStart < -2 * speed || direction != 1)) {
            animationDone = true;
            stripePos = 0;
        } else {
            // A dark strip 4 rows high just under the 11 band lines.
            int[] poly = {
                0, 120, 120, 0,
                0 + stripeStart + stripeCount - 1, 0 + stripeStart + stripeCount - 1,
                0 + stripeStart + stripeCount + 3, 0 + stripeStart + stripeCount + 3
            };
            int i;
            switch (direction) {
                case -1:
                    // Each band line shows the level shifted up by its stripeOffsets entry, which
                    // stretches the band.
                    for (i = 0; i < stripeCount; ++i) {
                        setClipRect(g, 0, 0 + stripeStart + i, 120, 1);
                        g.drawImage(stageImage,
                                0 - offsetX + 48,
                                0 - stripeOffsets[i] - offsetY + 32, 0);
                    }
                    // The new level fills the rows above the band as it moves down.
                    setClipRect(g, 0, 0, 120, 0 + stripeStart);
                    break;
                case 1:
                    for (i = 0; i < stripeCount; ++i) {
                        setClipRect(g, 0, 0 + stripeStart + i, 120, 1);
                        g.drawImage(prevStageImage,
                                0 - offsetX + 48,
                                0 - stripeOffsets[i] - offsetY + 32, 0);
                    }
                    // The new level fills the rows below the band as it moves up.
                    setClipRect(g, 0, 0 + stripeStart + stripeCount, 120, 80 + stripeStart);
                    break;
                default:
                    break;
            }
            g.drawImage(stageImage, -12, -8, 0);
            setClipRect(g, 0, 0, 96, 65);
            dg.fillPolygon(poly, 0, poly, 4, 4, 0x77000000);
        }
    }

    /** Load the interface images from the provided resource stream. */
    public final void loadImages(DataInputStream in) {
        try {
            // 41 images follow the level data in the same stream, each a short length then its
            // bytes.
            int count = 41;
            int i = 0;
            byte[] data = null;
            images = new Image[count];
            while (i < count) {
                data = new byte[in.readShort()];
                in.readFully(data);
                images[i] = DirectUtils.createImage(data, 0, data.length);
                data = null;
                ++i;
            }
            // images[32] is the toolbar strip; later drawSlot calls paint into it through buffer.
            buffer = images[32].getGraphics();
            directGraphics = DirectUtils.getDirectGraphics(buffer);
        } catch (Exception e) {
            // ignored
        }
    }

    protected void showNotify() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                // Each 45 ms tick keeps the backlight on and asks for a full-screen repaint; the
                // first tick also flushes any repaint waiting.
                public void run() {
                    if (timer != null) {
                        DeviceControl.setLights(0, 100);
                        if (!painted) {
                            serviceRepaints();
                        }
                        painted = true;
                        repaint(0, 0, 96, 65);
                    }
                }
            }, 1L, 45L);
        }
        // No key counts as held after the canvas is shown again.
        idle = true;
    }

    protected void hideNotify() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected synchronized void paint(Graphics g) {
        DirectGraphics dg;
        try {
            // Every frame of every mode is drawn here under the lock, so key handling and drawing
            // never overlap.
            setClipRect(g, 0, 0, 96, 65);
            dg = DirectUtils.getDirectGraphics(g);
            if (painted) {
                // A key is handled before the frame draws, so its change shows this frame.
                if (keyDown) {
                    handleKey(keyCode, gameAction, g, dg);
                }
                checkIdle(g, dg);
                if (!isDay) {
                    // In night view, the pixels saved under the 10x10 icon last frame are put back
                    // before this frame draws, so the translucent icon does not build up.
                    dg.drawPixels(screenPixels, false, 0, 10, 1, 54, 10, 10, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                }
                switch (mode) {
                    case 2:
                        drawIntro(g, dg);
                        break;
                    case 3:
                        updateTransition(g, dg);
                        break;
                    case 4:
                        // Stops the timer and calls DiamondMIDlet.quit without drawing.
                        hideNotify();
                        DiamondMIDlet.quit();
                        return;
                    case 5:
                        renderPhase(g, dg);
                        break;
                    case 6:
                        drawZoom(g, dg, scale);
                        break;
                    case 7:
                        drawPan(g, dg);
                        break;
                    case 8:
                        drawDialog(g, dg);
                        setClipRect(g, 0, 0, 96, 65);
                        break;
                    default:
                        break;
                }
                // The night icon and the flash go over whatever the mode drew.
                drawNightIcon(g, dg);
                if (flashing) {
                    drawFlash(dg, currentSlot);
                }
            }
            // Clearing keyDown handles each press once; handlers that repeat a held key test idle
            // instead.
            painted = true;
            keyDown = false;
        } catch (Throwable ex) {
            DiamondMIDlet.quit();
        }
    }

    /** Simple pseudo random number generator. */
    public static final int nextRandom() {
        // Seeded from the clock on first use, and again if the state ever reaches 0, which would
        // otherwise stay 0.
        if (seed == 0) {
            do {
                seed = (int) System.currentTimeMillis();
            } while (seed == 0);
        }
        // The remainder is smaller than 2796203 in size, so the result lies from 0 to 2796202 and
        // callers may use it with %.
        return Math.abs(seed = seed * 125 % 2796203);
    }

    /**
     * Update and draw a small sparkle particle system. Each particle uses four
     * ints: delay, life, x and y.
     */
    public static final void updateParticles(Graphics g, DirectGraphics dg, int[] data, int count,
            int areaX, int areaY, int areaWidth, int areaHeight, int minDelay, int delayRange) {
        int i = 0;
        while (i < count) {
            int base = i << 2;
            // The delay counts down first; once below 0 it keeps falling while life counts down
            // each frame.
            --data[base];
            if (data[base] < 0) {
                --data[base + 1];
                if (data[base + 1] < 0) {
                    // Respawn after life passes 0: delay from minDelay to minDelay + delayRange -
                    // 1 (1 to 15 in the intro), life 32, and a random spot in the area.
                    data[base] = nextRandom() % delayRange + minDelay;
                    data[base + 1] = 32;
                    data[base + 2] = nextRandom() % areaWidth + areaX;
                    data[base + 3] = nextRandom() % areaHeight + areaY;
                } else {
                    int x = data[base + 2];
                    int y = data[base + 3];
                    dg.setARGBColor(0xa0ffffff);
                    // life >> 2 gives stages 7 down to 0: the sparkle grows from a 3-pixel cross
                    // (7, 6) through 5 pixels (5) to the largest with a 3x3 core (4, 3), then
                    // shrinks again; stage 0 draws nothing.
                    switch (data[base + 1] >> 2) {
                        case 1:
                        case 6:
                        case 7:
                            g.drawLine(x, y + 1, x + 2, y + 1);
                            g.drawLine(x + 1, y, x + 1, y + 2);
                            break;
                        case 2:
                        case 5:
                            g.drawLine(x - 1, y + 1, x + 3, y + 1);
                            g.drawLine(x + 1, y - 1, x + 1, y + 3);
                            break;
                        case 3:
                        case 4:
                            g.drawLine(x - 2, y + 1, x + 4, y + 1);
                            g.drawLine(x + 1, y - 1, x + 1, y + 3);
                            dg.setARGBColor(0x80ffffc0);
                            g.fillRect(x, y, 3, 3);
                            break;
                        default:
                            // no-op for other time steps
                            break;
                    }
                }
            }
            ++i;
        }
    }

    /** Draw the border around the screen. */
    public final void drawFrame(Graphics g, DirectGraphics dg) {
        g.setColor(0);
        // When wide the left inner line stops at y 53 and the bottom inner line starts at x 11,
        // keeping x 1 to 10, y 54 to 63 free for the night icon.
        int x = wide ? 54 : 65;
        int y = wide ? 11 : 0;
        g.drawLine(1, 10, 1, x - 1);
        g.drawLine(94, 0, 94, 65);
        g.drawLine(2, 1, 94, 1);
        g.drawLine(y, 63, 96, 63);
        g.setColor(0xb7bfff);
        g.drawLine(0, 0, 0, 65);
        g.drawLine(95, 0, 95, 65);
        g.drawLine(0, 0, 96, 0);
        g.drawLine(0, 64, 96, 64);
        // Corner pieces come from one image turned by 0, 90, 180 or 270 degrees.
        dg.drawImage(images[31], 1, 1, 0, 0);
        dg.drawImage(images[31], 1, 1, 0, 90);
        dg.drawImage(images[31], 94, 1, 0, 0);
        dg.drawImage(images[31], 85, 1, 0, 270);
        if (!wide) {
            dg.drawImage(images[31], 1, 54, 0, 180);
            dg.drawImage(images[31], 1, 63, 0, 90);
        }
        dg.drawImage(images[31], 94, 54, 0, 180);
        dg.drawImage(images[31], 85, 63, 0, 270);
    }

    /** Switch which of the two alternating buttons is shown in the second slot. */
    public final void resetSlots(int which) {
        // 0 shows row 2 in slot 1 with its cursor frame; 1 shows row 1 with its cursor frame.
        switch (which) {
            case 0:
                buttons[2][1] = 1;
                buttons[2][2] = 1;
                buttons[1][2] = 0;
                break;
            case 1:
                buttons[1][1] = 1;
                buttons[2][2] = 0;
                buttons[1][2] = 1;
                break;
            default:
                break;
        }
        // Clears the pending slot-1 press.
        menuState = 2;
        moveTicks = 0;
    }

    /**
     * Per-frame update of the normal view, including the toolbar sliding in
     * and out.
     */
    public final void updateTransition(Graphics g, DirectGraphics dg) {
        switch (stepState) {
            case 0:
                break;
            case 1:
                if (isDay) {
                    g.drawImage(images[32], 0, 52, 0);
                    if (selectedItem != 3) {
                        drawSlotIcons(g, dg, selectedItem);
                    }
                }
                // A pending slot-1 press shows its pressed frame while moveTicks goes 0 to 3, then
                // applies on the fifth frame.
                if (menuState != 2) {
                    int idx = menuState == 0 ? 1 : 2;
                    if (moveTicks++ >= 4) {
                        ready = menuState == 0;
                        resetSlots(menuState);
                    } else {
                        buttons[idx][1] = 2;
                    }
                    drawSlot(buffer, directGraphics, cursor);
                    return;
                }
                // In the slideshow the next level comes after 40 more frames with direction -1; a
                // press sets idleTicks to 40, so the first change comes on the next frame.
                if (ready && ++idleTicks >= 40) {
                    prevStage = stage;
                    mode = 5;
                    stage = ++stage % 7;
                    direction = -1;
                    idleTicks = 0;
                }
                return;
            case 2:
                // Strip sliding out: the toolbar button is drawn pressed and the level is redrawn
                // where the strip was.
                buttons[7][1] = 2;
                drawSlot(buffer, directGraphics, 6);
                drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                // pauseTicks 1 to 5 give iconY 55, 58, 60, 63, 65, so the strip drops off the
                // bottom.
                iconY = 65 - 13 * (5 - ++pauseTicks) / 5;
                g.drawImage(images[32], 0, iconY, 0);
                // Slide done: the toolbar button gets its frame back, the night icon is built, and
                // a queued return to pan happens.
                if (pauseTicks >= 5) {
                    buttons[7][1] = cursor == 6 ? 1 : 0;
                    copyIcon(selectedItem, 0x8000);
                    pauseTicks = 0;
                    if (nextMode == 7) {
                        recalcLimits();
                        mode = 7;
                        nextMode = 0;
                    }
                    stepState = 1;
                }
                return;
            case 4:
                // First frame after reset: decode the current level, draw it, paint all seven
                // buttons into the strip, then break into the slide-in below.
                stageImage = DirectUtils.createImage(imageData[stage], 0, imageData[stage].length);
                drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                for (int j = 0; j < 7; ++j) {
                    drawSlot(buffer, directGraphics, j);
                }
                stepState = 0;
                break;
            default:
                return;
        }
        drawFrame(g, dg);
        // Slide in: pauseTicks 1 to 5 give iconY 63, 60, 58, 55, 52.
        iconY = 65 - 13 * ++pauseTicks / 5;
        g.drawImage(images[32], 0, iconY, 0);
        if (pauseTicks >= 5) {
            pauseTicks = 0;
            if (nextMode == 7) {
                recalcLimits();
                mode = 7;
                nextMode = 0;
            }
            buttons[7][1] = cursor == 6 ? 1 : 0;
            drawSlot(buffer, directGraphics, 6);
            stepState = 1;
        }
    }

    public final void reset() {
        // Called when the intro ends; the normal view starts from its first step at 1:1.
        scale = 10000;
        stepState = 4;
        mode = 3;
        pauseTicks = 0;
    }

    public void advanceTime(long now) {
        elapsed = elapsed + (now - lastTime);
        lastTime = now;
    }

    /**
     * Restarts the idle count, stops any fade and reopens the corner for the icon.
     */
    public final void resetCounters() {
        elapsed = 0;
        tickCount = 0;
        wide = true;
        lastTime = System.currentTimeMillis();
    }

    public final void fadeStep(Graphics g, DirectGraphics dg) {
        // Alpha nibble 8 * (10 - tickCount) / 10: tickCount 0 gives 0x8000, 5 gives 0x4000, 10
        // gives 0.
        int i = 10 - tickCount++;
        int j = 8 * i / 10 << 12;
        copyIcon(selectedItem, j);
    }

    public void checkIdle(Graphics g, DirectGraphics dg) {
        // Key activity restarts the count; an icon that had faded is rebuilt at alpha 8.
        if (keyDown || !idle) {
            if (idle || !wide) {
                copyIcon(selectedItem, 0x8000);
            }
            resetCounters();
        }
        if (!isDay) {
            advanceTime(System.currentTimeMillis());
            // After 5 seconds without keys in the night view the corner closes and the icon fades
            // over 11 frames.
            if (elapsed > 5000L) {
                wide = false;
                if (tickCount <= 10) {
                    fadeStep(g, dg);
                }
            }
        }
    }

    public final void loadResources() {
        DataInputStream din;
        // Resource /g holds seven length-prefixed level images and then the interface images,
        // which loadImages reads from the same stream; an IOException leaves the later entries
        // unset.
        imageData = new byte[7][];
        int i = 0;
        byte[] data;
        din = new DataInputStream(getClass().getResourceAsStream("/g"));
        try {
            for (; i < 7; ++i) {
                data = new byte[din.readShort()];
                din.readFully(data);
                imageData[i] = data;
            }
            loadImages(din);
            din.close();
            data = null;
            din = null;
        } catch (IOException ex) {
        }
    }

    private final void drawBackground(Graphics g) {
        if (bgImage != null) {
            // (96 - w) >> 1 centres the image, since subtraction binds before the shift; the sizes
            // given equal the screen, so the offset is 0.
            g.drawImage(bgImage, 96 - pieceSizes[subStage << 1] >> 1,
                   65 - pieceSizes[(subStage << 1) + 1] >> 1, 0);
        } else {
            // White stands in when the image failed to load.
            g.setColor(0xffffff);
            g.fillRect(0, 0, 96, 65);
        }
    }

    /** Run the intro animation sequence depending on the current substage. */
    public final void drawIntro(Graphics g, DirectGraphics dg) {
        DataInputStream din;
        int i = 0;
        // Any key jumps to step 4 with subStage 2, which ends the intro on this frame.
        if (keyDown) {
            transitionStep = 4;
            subStage = 2;
        }
        switch (transitionStep) {
            case 0:
                byte[] data = null;
                din = new DataInputStream(getClass().getResourceAsStream("/s"));
                try {
                    // Skips the earlier images in /s so that image number subStage is read.
                    for (; i < subStage; ++i) {
                        din.skip(din.readShort());
                    }
                    data = new byte[din.readShort()];
                    din.readFully(data);
                    din.close();
                    din = null;
                    bgImage = Image.createImage(data, 0, data.length);
                    data = null;
                } catch (IOException ex) {
                }
                transitionStep = 1;
            case 1:
            case 3:
                drawBackground(g);
                if (transitionStep == 1) {
                    // Fade in lowers a white overlay: frame 2 of 8 gives 255 * 6 / 8 = 191,
                    // shifted into the alpha byte over white.
                    alpha = 255 * (stageDurations[transitionStep - 1] - ++frame) / stageDurations[transitionStep - 1] << 24 | 0xffffff;
                } else {
                    // Fade out raises the white overlay back to full.
                    alpha = 255 * ++frame / stageDurations[transitionStep - 1] << 24 | 0xffffff;
                }
                dg.fillPolygon(overlayQuad, 0, overlayQuad, 4, 4, alpha);
                // Step 1 goes on to the hold, step 3 to the end of this image.
                if (frame >= stageDurations[subStage * 3 + (transitionStep - 1)]) {
                    transitionStep = transitionStep == 1 ? 2 : 4;
                    frame = 0;
                }
                break;
            case 2:
                drawBackground(g);
                if (subStage == 1) {
                    // Only the second image gets sparkles.
                    updateParticles(g, dg, particles, 16, 0, 0, 96, 65, 1, 15);
                }
                // The post-increment makes a hold last duration + 1 frames, 16 for the first
                // image.
                if (frame++ >= stageDurations[subStage * 3 + 1]) {
                    transitionStep = 3;
                    frame = 0;
                }
                break;
            case 4:
                bgImage = null;
                transitionStep = 0;
                frame = 0;
                // After the first image the second loads on the next frame; after the second, or a
                // skip, the screen is cleared and the normal view starts.
                switch (subStage) {
                    case 0:
                        subStage = 1;
                        return;
                    case 1:
                    case 2:
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 96, 65);
                        subStage = 0;
                        reset();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Render the level scaled by <code>i</code> (10000 is 1:1) into the pixel
     * buffer, in four interleaved passes, one per frame.
     */
    public final void drawZoom(Graphics g, DirectGraphics dg, int i) {
        switch (tileState) {
            case 0:
                // Captures the level once per zoom chain: the 120x80 image goes into levelPixels
                // and both images are dropped, so later frames and drawPixelRegion use the arrays.
                if (blendPixels == null || levelPixels == null) {
                    tileIndex = 0;
                    prevStageImage = null;
                    DirectGraphics dg2 = DirectUtils.getDirectGraphics(stageImage.getGraphics());
                    levelPixels = new short[9720];
                    dg2.getPixels(levelPixels, 0, 120, 0, 0, 120, 80, DirectGraphics.TYPE_USHORT_444_RGB);
                    dg2 = null;
                    stageImage = null;
                    blendPixels = new short[6336];
                }
                tileState = 1;
            case 1:
                if (tileIndex < 4) {
                    // Passes take (column, row) offsets (0,0), (0,1), (1,0), (1,1); each fills a
                    // quarter of the screen, so the picture sharpens over four frames.
                    int idx = pixelOrder2[tileIndex++ % 4];
                    int startX = idx % 2;
                    int startY = idx / 2;
                    // x0, y0 are the top-left of a source window 96 * i / 10000 by 65 * i / 10000
                    // centred on the offsets; at 5000 and centre (60,40) that is 48x32 from
                    // (36,24).
                    int x0 = offsetX - (96 * i / 10000 >> 1);
                    int y0 = offsetY - (65 * i / 10000 >> 1);
                    // An index out of range ends the pass early, and pixels not reached keep the
                    // values of an earlier render.
                    try {
                        for (int y = startY; y < 65; y += 2) {
                            int row = (y0 + i * y / 10000) * 120;
                            // factor is the scale in 1/256 steps: 5000 gives 128, so screen x 10
                            // reads source x 36 + 5 = 41.
                            int factor = (i << 8) / 10000;
                            int rowOff = y * 96;
                            for (int x = startX; x < 96; x += 2) {
                                // OR 0xf000 sets the alpha nibble to opaque for the 4444 ARGB
                                // draw.
                                blendPixels[rowOff + x] = (short) (levelPixels[x0 + (factor * x >> 8) + row] | 0xf000);
                            }
                        }
                    } catch (Exception ex) {
                        // ignore array access errors
                    }
                    drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                    if (isDay) {
                        g.drawImage(images[32], 0, 52, 0);
                    }
                } else if (mode == 7 || tileIndex >= 4) {
                    // After the fourth pass the render ends unless FIRE is still held on slot 3.
                    if (idle || gameAction != FIRE || cursor != 3) {
                        if (mode != 7) {
                            // A reset queued before a level change goes on to mode 5, except for a
                            // slot-1 press without a number-key tap, which returns to the normal
                            // view; resetState then sets 1:1 and centre.
                            if (nextMode == 5) {
                                mode = cursor == 1 && !pendingTap ? 3 : 5;
                                pendingTap = false;
                                moveTicks = 4;
                                nextMode = 3;
                                stepState = 1;
                                resetState();
                            } else {
                                mode = 3;
                            }
                            tileState = 0;
                        }
                        // In pan mode the four passes start again on the next frame.
                        tileIndex = 0;
                        if (cursor == 3) {
                            buttons[currentSlot][1] = 1;
                            drawSlot(buffer, directGraphics, cursor);
                        }
                    } else {
                        // FIRE held on slot 3 repeats the zoom step once per finished render.
                        tileIndex = 0;
                        handleKey(keyCode, gameAction, g, dg);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void resetState() {
        // Clears the zoom-out limit and returns to 1:1 at the level centre.
        atLimit = false;
        tileState = 0;
        scale = 10000;
        offsetY = 40;
        offsetX = 60;
        clampOffsets();
    }

    /**
     * Toggle the toolbar, or queue the toggle while a level change is running.
     */
    public final void toggleToolbar(Graphics g, DirectGraphics dg) {
        switch (mode) {
            case 3:
                // Only in the steady step; a key during a slide is ignored.
                if (stepState == 1) {
                    // Hiding slides the strip out and showing slides it in; isDay flips now, so
                    // the slide code already sees the new view.
                    stepState = isDay ? 2 : 0;
                    isDay = !isDay;
                    // An open list is erased from the level area (offset 194 is row 2, column 2,
                    // 92x50) and closed.
                    if (selectedItem != 3) {
                        drawPixelRegion(g, dg, 194, 96, 2, 2, 92, 50);
                        releaseSlot(menuIndex);
                    }
                }
                break;
            case 5:
                pendingToggle = true;
                break;
            // From pan: arrows erased, strip toggled in mode 3, and nextMode 7 returns to pan when
            // the slide ends; cycle 10 starts the arrows in their 6 remaining hidden frames.
            case 7:
                eraseArrows(g, dg);
                cycle = 10;
                pendingToggle = false;
                nextMode = 7;
                mode = 3;
                stepState = isDay ? 2 : 0;
                isDay = !isDay;
                break;
            default:
                break;
        }
        // Night view: restart the idle count and build the icon, except while a level change runs.
        if (!isDay) {
            resetCounters();
            if (mode != 5) {
                copyIcon(selectedItem, 0x8000);
            }
        } else {
            // Day view: the toolbar button shows pressed until the slide ends.
            buttons[7][1] = 2;
        }
    }

    public final void eraseArrows(Graphics g, DirectGraphics dg) {
        // Side arrows sit at y 26 in the day view and 32 at night; the bottom arrow at 44 or 57.
        // Offsets are y * 96 + x into blendPixels, so 237 = 2 * 96 + 45 is the top arrow.
        int idx = isDay ? 26 : 32;
        int len = isDay ? 44 : 57;
        drawPixelRegion(g, dg, idx * 96 + 2, 96, 2, idx, 6, 5);
        drawPixelRegion(g, dg, idx * 96 + 96 - 2 - 6, 96, 88, idx, 6, 5);
        drawPixelRegion(g, dg, len * 96 + 45, 96, 45, len, 5, 6);
        drawPixelRegion(g, dg, 237, 96, 45, 2, 5, 6);
    }

    public final void drawPan(Graphics g, DirectGraphics dg) {
        // The centre in scaled screen pixels, the units of the limits; the shifts cancel and give
        // offsetX * 10000 / scale.
        int x = (offsetX * 10000 << 8) / scale >> 8;
        int y = (offsetY * 10000 << 8) / scale >> 8;
        drawZoom(g, dg, scale);
        // Arrows blink 8 frames on and 8 off, each shown only while the view can still move that
        // way.
        if ((cycle++ & 0xf) < 8) {
            if (x < maxX) {
                int pos = isDay ? 26 : 32;
                dg.drawImage(images[33], 88, pos, 0, 0);
            }
            if (y > minY) {
                dg.drawImage(images[33], 45, 2, 0, 90);
            }
            if (x > minX) {
                int pos = isDay ? 26 : 32;
                dg.drawImage(images[33], 2, pos, 0, 180);
            }
            if (y < maxY) {
                int pos = isDay ? 44 : 57;
                dg.drawImage(images[33], 45, pos, 0, 270);
            }
        }
        // While a direction key is held the move repeats each frame with a growing step: keyHeld 0
        // to 2 gives 2, 3 gives 3, 12 and above give 6.
        if (!idle && keyCode != KEY_POUND && gameAction != FIRE) {
            stepSize = Math.min(Math.abs(keyHeld++ / 3) + 2, 6);
            handleKey(keyCode, gameAction, g, dg);
        }
    }

    private final void recalcLimits() {
        // maxX is the largest offsetX*10000/scale that keeps the window inside the level: the
        // level width in screen pixels, minus half the screen, minus 1. At scale 5000 that is 240
        // - 49 = 191, so offsetX may reach 95, with the window's right edge at 95 + 24 = 119. The
        // lower limits are always half the screen; a stop at an edge may have raised them.
        maxX = 1200000 / scale - 48 - 1;
        maxY = 800000 / scale - 32 - 1;
        minX = 48;
        minY = 32;
    }

    public final void copyIcon(int index, int alpha) {
        int idx;
        int state;
        boolean showButton;
        DirectGraphics dg;
        int i1;
        // The source is the cursor button, chosen as in drawSlot, or with a list open its entry
        // menuIndex in list index.
        idx = cursor > 1 ? cursor + 1 : cursor;
        showButton = selectedItem == 3;
        state = buttons[idx][2] == 1 ? 0 : 1;
        idx += state;
        dg = DirectUtils.getDirectGraphics((showButton ? images[tileFrames[buttons[idx][0]][buttons[idx][1]]] : images[tileFrames[slots[index][menuIndex << 1]][slots[index][(menuIndex << 1) + 1]]]).getGraphics());
        // Reads the 10x10 icon as 444 RGB and ORs alpha into the top nibble; 0x8000 gives alpha 8
        // of 15.
        dg.getPixels(pixelBuf, 0, 10, 0, 0, 10, 10, DirectGraphics.TYPE_USHORT_444_RGB);
        i1 = 0;
        while (i1 < 100) {
            pixelBuf[i1] = (short) (pixelBuf[i1] | alpha);
            ++i1;
        }
    }

    public final void drawNightIcon(Graphics g, DirectGraphics dg) {
        if (!isDay) {
            // Saves the pixels under the icon for paint to put back next frame, then draws the
            // border and the icon with transparency.
            dg.getPixels(screenPixels, 0, 10, 1, 54, 10, 10, DirectGraphics.TYPE_USHORT_444_RGB);
            drawFrame(g, dg);
            dg.drawPixels(pixelBuf, true, 0, 10, 1, 54, 10, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    public final void moveCursor(Graphics g, DirectGraphics dg) {
        prevCursor = cursor;
        int idx = cursor > 1 ? 1 : 0;
        // The slot being left loses its cursor frame.
        buttons[prevCursor + idx][1] = 0;
        // LEFT moves back, wrapping over 7 slots, so 0 goes to 6.
        cursor = gameAction == LEFT ? (7 + cursor - 1) % 7 : (cursor + 1) % 7;
        idx = cursor > 1 ? 1 : 0;
        buttons[cursor + idx][1] = 1;
        // Both slots are repainted into the strip.
        drawSlot(buffer, directGraphics, prevCursor);
        drawSlot(buffer, directGraphics, cursor);
    }

    public final void drawSlotIcons(Graphics g, DirectGraphics dg, int i) {
        // Entry 0 sits on the button's own place at y 54 and each further entry 10 pixels higher;
        // the count comes from the cursor row's slotItems.
        for (int idx = 0; idx < slotItems[currentSlot].length; ++idx) {
            g.drawImage(images[tileFrames[slots[i][idx << 1]][slots[i][(idx << 1) + 1]]],
                   buttons[currentSlot][4],
                   52 - 10 * idx + buttons[currentSlot][5], 0);
        }
    }

    public final void assignSlot(int row, int idx, int slot) {
        // slot is a toolbar slot, turned into its buttons row as in drawSlot.
        int sel = slot > 1 ? slot + 1 : slot;
        int count = slotItems[sel].length;
        // The chosen item becomes the button's item and list entry 0, highlighted.
        buttons[sel][0] = slots[row][0] = slots[row][idx << 1];
        slots[row][1] = 1;
        buttons[sel][1] = 1;
        int n = count - 1;
        // Refills entries from the back, skipping the chosen item: picking 7 from {5,6,7,8} gives
        // {7,5,6,8}. This needs the chosen item in slotItems[sel] once, so that count - 1 entries
        // are written and entry 0 stays the chosen one.
        for (int i = count - 1; i >= 0; --i) {
            if (slots[row][0] != slotItems[sel][i]) {
                slots[row][n << 1] = slotItems[sel][i];
                slots[row][(n << 1) + 1] = 0;
                --n;
            }
        }
    }

    /** Cycle between the options of a multi-item slot. */
    public final void cycleSlot(int row) {
        int len = slotItems[currentSlot].length;
        // -1 just after opening in the day view counts as 0.
        prevIndex = menuIndex >= 0 ? menuIndex : 0;
        // UP moves forward and DOWN back, wrapping: with 3 entries, DOWN from 0 gives 2.
        menuIndex = gameAction == UP
                ? (menuIndex + 1) % len
                : (menuIndex + len - 1) % len;
        slots[row][2 * prevIndex + 1] = 0;
        slots[row][2 * menuIndex + 1] = 1;
        // In the night view the icon follows the highlight.
        if (menuIndex != prevIndex && (!isDay)) {
            copyIcon(row, 0x8000);
        }
    }

    /** Keep the offset coordinates inside valid ranges. */
    public final void clampOffsets() {
        // x, y are the centre in scaled screen pixels: at 5000, offsetX 20 gives 40, at most 48,
        // so offsetX becomes 24. Above 10000 the offsets snap to the centre 60, 40.
        int x = offsetX * 10000 / scale;
        int y = offsetY * 10000 / scale;
        if (x <= 48) {
            offsetX = scale <= 10000 ? 48 * scale / 10000 : 60;
        } else if (x >= maxX) {
            offsetX = scale <= 10000 ? maxX * scale / 10000 : 60;
        }
        if (y <= 32) {
            offsetY = scale <= 10000 ? 32 * scale / 10000 : 40;
        } else if (y > maxY) {
            offsetY = scale <= 10000 ? maxY * scale / 10000 : 40;
        }
    }

    /** Apply a zoom action: 9 resets the scale, 10 and 11 change it. */
    public final void applyZoom(int row, int item, DirectGraphics dg, Graphics g,
            boolean shortcut) {
        tileIndex = 0;
        switch (item) {
            // 9 returns to 1:1; it also runs at 1:1 when a level change waits on it, so drawZoom
            // can go on to mode 5.
            case 9:
                if (scale != 10000 || nextMode == 5) {
                    atLimit = false;
                    mode = 6;
                    scale = 10000;
                    if (!shortcut) {
                        buttons[row][1] = 2;
                    }
                } else {
                    startFlash();
                }
                break;
            case 10:
                atLimit = false;
                if (scale > 1000) {
                    if (!shortcut) {
                        slots[2][5] = slots[2][3] = buttons[5][1] = 0;
                        slots[1][1] = 1;
                        buttons[row][1] = 2;
                    }
                    mode = 6;
                    // From above 10000 this returns straight to 10000, so 12306 gives 10000;
                    // otherwise it magnifies by 1000 per step, 9000 to 8000, down to 1000.
                    scale -= scale > 10000 ? scale - 10000 : 1000;
                } else if (!shortcut) {
                    startFlash();
                }
                break;
            case 11:
                if (atLimit) {
                    if (!shortcut) {
                        startFlash();
                    }
                } else {
                    // 10000 + 3000 = 13000 gives 1200000 / 13000 = 92, at most 96, so scale
                    // becomes 12306 and atLimit is set; 9000 + 1000 = 10000 gives 120 and 80 and
                    // stays.
                    scale += scale < 10000 ? 1000 : 3000;
                    if (1200000 / scale <= 96 || 800000 / scale <= 65) {
                        scale = Math.min(12500, 12307) - 1;
                        atLimit = true;
                    }
                    mode = 6;
                    if (!shortcut) {
                        buttons[row][1] = 2;
                    }
                }
                break;
            default:
                break;
        }
        // Limits follow every scale change, and items 9 and 11 also pull the centre inside them.
        recalcLimits();
        if (item == 9 || item == 11) {
            clampOffsets();
        }
        // Slot 4 is repainted unless a level change waits on this reset.
        if (nextMode != 5) {
            drawSlot(buffer, directGraphics, 4);
        }
    }

    public final void releaseSlot(int i) {
        // Clears the highlight of entry i, highlights entry 0 and closes the list.
        slots[selectedItem][(i << 1) + 1] = 0;
        slots[selectedItem][1] = 1;
        selectedItem = 3;
        menuIndex = 0;
    }

    public final void drawPixelRegion(Graphics g, DirectGraphics dg, int offset, int scanLength, int x,
            int y, int width, int height) {
        // With a zoom render it copies the given 96-wide region of blendPixels; otherwise it draws
        // the whole level image at the pan offsets, whatever region was asked. The border is drawn
        // each time.
        if (blendPixels != null) {
            dg.drawPixels(blendPixels, true, offset, scanLength, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else if (stageImage != null) {
            g.drawImage(stageImage, 0 - offsetX + 48, 0 - offsetY + 32, 0);
        }
        drawFrame(g, dg);
    }

    public final void drawDialogIcons(Graphics g) {
        int x = 28;
        int y = 25;
        g.drawImage(images[dialogIcons[dialogOption][0]], x, y, 0);
        // The right icon mirrors the left one: 96 - 28 - 14 + 1 = 55.
        g.drawImage(images[dialogIcons[dialogOption][1]], 96 - x - 14 + 1, y, 0);
    }

    public final void drawDialog(Graphics g, DirectGraphics dg) {
        // While opening below 5 or closing above 0, the level and strip are redrawn under a
        // centred box 54 * step / 5 by 24 * step / 5; step 5 gives 54x24 at (21,20).
        if (dialogOpening && dialogStep < 5 || !dialogOpening && dialogStep > 0) {
            drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
            if (isDay) {
                g.drawImage(images[32], 0, 52, 0);
            }
            dialogStep += dialogOpening ? 1 : -1;
            int width = 54 * dialogStep / 5;
            int height = 24 * dialogStep / 5;
            int left = 96 - width >> 1;
            int top = 65 - height >> 1;
            int[] poly = new int[] {
                left,
                left + width,
                left + width,
                left,
                top,
                top,
                top + height,
                top + height
            };
            g.setColor(0);
            g.drawRect(left + 1, top + 1, width - 1, height - 1);
            setClipRect(g, left, top, width, height);
            dg.fillPolygon(poly, 0, poly, 4, 4, 0x99111177);
            g.setColor(0xb7bfff);
            g.drawRect(left, top, width - 1, height - 1);
            drawDialogIcons(g);
        } else if (dialogOpening) {
            // Fully open: only the icons are drawn.
            drawDialogIcons(g);
        } else {
            // Fully closed: back to the saved mode, and a strip slide cut off by the dialog is
            // ended in the steady step.
            mode = nextMode;
            nextMode = 3;
            if (stepState == 0 || stepState == 2) {
                stepState = 1;
                buttons[7][1] = cursor == 6 ? 1 : 0;
                drawSlot(buffer, directGraphics, 6);
            }
            pauseTicks = 0;
            dialogStep = 0;
            dialogOpening = true;
        }
    }

    public final void startChange(int side, int slot, Graphics g, DirectGraphics dg, boolean shortcut) {
        pendingToggle = false;
        // A zoomed view first returns to 1:1 in mode 6 with nextMode 5, and drawZoom then enters
        // mode 5.
        if (blendPixels != null) {
            offsetX = 60;
            offsetY = 40;
            nextMode = 5;
            mode = 6;
            applyZoom(slot, 9, dg, g, shortcut);
        } else {
            // With no render to wait for, a key tap is not left for drawZoom to read.
            pendingTap = false;
            mode = 5;
        }
        prevStage = stage;
        direction = side == 0 ? 1 : -1;
        // Side 0 steps back with wraparound, so stage 0 gives (7 - 1) % 7 = 6; otherwise forward,
        // so 6 gives 0.
        stage = side == 0 ? (7 + --stage) % 7 : ++stage % 7;
    }

    /**
     * Handle a key: <code>key</code> is the key code, <code>action</code> the
     * game action (FIRE also stands for the left soft key).
     */
    public final void handleKey(int key, int action, Graphics g, DirectGraphics dg) {
        currentSlot = cursor > 1 ? cursor + 1 : cursor;
        switch (key) {
            // -7 is the right soft key; outside the dialog and intro it closes an open list, or
            // else opens the dialog.
            case -7:
                if (mode != 8 && mode != 9 && mode != 2) {
                    if (selectedItem != 3) {
                        releaseSlot(menuIndex);
                        drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                        break;
                    }
                    // Running effects jump to their end value so the change ends on its first
                    // frame after the dialog; effects at rest (0, or frameIndex 1) are left alone.
                    if (ready || mode == 5) {
                        stripePos = stripePos == 0 ? 0 : 100000;
                        animTick = animTick == 0 ? 0 : slideSteps;
                        frameIndex = frameIndex == 1 ? 1 : frameCount - 1;
                        tilePos = tilePos == 0 ? 0 : tileCount;
                    }
                    // The mode to return to when the dialog closes; drawDialog restores it.
                    nextMode = mode;
                    mode = 8;
                    break;
                }
                // In the dialog the first press moves to the quit option and the second quits.
                if (mode == 8) {
                    switch (dialogOption) {
                        case 0:
                            dialogOption = 1;
                            break;
                        case 1:
                            mode = 4;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case KEY_POUND:
                toggleToolbar(g, dg);
                break;
            case KEY_NUM1:
            case KEY_NUM3:
                // Level-change shortcut from the steady normal view, outside the slideshow.
                if (mode == 3 && !ready && stepState == 1) {
                    pendingTap = true;
                    startChange(key == KEY_NUM1 ? 0 : 2, currentSlot, g, dg, true);
                }
                break;
            case KEY_NUM7:
            case KEY_NUM9:
                if (mode == 3 && !ready && stepState == 1) {
                    // 7 magnifies and 9 zooms out, with no button drawn pressed.
                    int zoom = key == KEY_NUM7 ? 10 : 11;
                    applyZoom(currentSlot, zoom, dg, g, true);
                }
                break;
            default:
                switch (action) {
                    case UP:
                        // UP with no list open, outside pan, opens the list of the cursor button:
                        // slot 3 zoom, slot 4 pan, slot 5 effect.
                        if (selectedItem == 3 && mode != 7 && nextMode != 7) {
                            switch (cursor) {
                                case 3:
                                    selectedItem = 2;
                                    break;
                                case 4:
                                    selectedItem = 1;
                                    break;
                                case 5:
                                    selectedItem = 0;
                                    break;
                                default:
                                    break;
                            }
                            // The day view starts at -1 so the cycleSlot below lands on entry 0;
                            // at night it starts at 0, so the icon moves to entry 1 at once.
                            menuIndex = isDay ? -1 : 0;
                        }
                        if (selectedItem != 3) {
                            cycleSlot(selectedItem);
                        }
                        if (mode == 7) {
                            // Pan up takes a full step if the centre then stays 2 * stepSize above
                            // minY, else 1 pixel if that fits, else 0.
                            int step = (offsetY - stepSize) * 10000 / scale - 2 * stepSize >= minY ? stepSize : (offsetY - 1) * 10000 / scale >= minY ? 1 : 0;
                            offsetY -= step;
                            // A blocked move records the centre as minY, which hides that arrow.
                            minY = step == 0 ? offsetY * 10000 / scale : minY;
                        }
                        break;
                    case LEFT:
                        // Either horizontal key stops the slideshow and puts row 1 back in slot 1.
                        if (ready && mode != 8) {
                            resetSlots(1);
                            drawSlot(buffer, directGraphics, cursor);
                            ready = false;
                        }
                        switch (mode) {
                            case 3:
                                // The cursor moves only in the steady step; an open list is erased
                                // and closed first.
                                if (stepState == 1) {
                                    if (selectedItem != 3) {
                                        drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                                        releaseSlot(menuIndex);
                                    }
                                    moveCursor(g, dg);
                                }
                                break;
                            case 7: {
                                // At 5000 with offsetX 25 and stepSize 2: 23 gives 46, below 48,
                                // but 24 gives 48, so the step is 1.
                                int step = (offsetX - stepSize) * 10000 / scale >= minX ? stepSize : (offsetX - 1) * 10000 / scale >= minX ? 1 : 0;
                                offsetX -= step;
                                minX = step == 0 ? offsetX * 10000 / scale : minX;
                                break;
                            }
                            case 8:
                                // Wraps between the two options.
                                dialogOption = (2 + --dialogOption) % 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case RIGHT:
                        if (ready && mode != 8) {
                            resetSlots(1);
                            drawSlot(buffer, directGraphics, cursor);
                            ready = false;
                        }
                        switch (mode) {
                            case 3:
                                if (stepState == 1) {
                                    if (selectedItem != 3) {
                                        drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                                        releaseSlot(menuIndex);
                                    }
                                    moveCursor(g, dg);
                                }
                                break;
                            case 7: {
                                // Pan right mirrors pan left against maxX.
                                int step = (offsetX + stepSize) * 10000 / scale <= maxX ? stepSize : (offsetX + 1) * 10000 / scale <= maxX ? 1 : 0;
                                offsetX += step;
                                maxX = step == 0 ? offsetX * 10000 / scale : maxX;
                                break;
                            }
                            case 8:
                                dialogOption = ++dialogOption % 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case DOWN:
                        if (selectedItem != 3) {
                            cycleSlot(selectedItem);
                        }
                        if (mode == 7) {
                            // Pan down keeps the same 2 * stepSize margin against maxY as pan up
                            // does against minY.
                            int step = (offsetY + stepSize) * 10000 / scale + 2 * stepSize <= maxY ? stepSize : (offsetY + 1) * 10000 / scale <= maxY ? 1 : 0;
                            offsetY += step;
                            maxY = step == 0 ? offsetY * 10000 / scale : maxY;
                        }
                        break;
                    case FIRE:
                        switch (mode) {
                            case 3:
                                // FIRE with no list open acts on the cursor button, only in the
                                // steady step.
                                if (selectedItem == 3) {
                                    if (stepState == 1) {
                                        switch (cursor) {
                                            case 0:
                                            case 2:
                                                // Level buttons draw pressed and start a change,
                                                // outside the slideshow.
                                                if (!ready && stepState == 1) {
                                                    buttons[currentSlot][1] = 2;
                                                    startChange(cursor, currentSlot, g, dg, false);
                                                }
                                                break;
                                            case 1:
                                                // Slot 1 toggles the slideshow through menuState,
                                                // after a zoom reset if the view is zoomed; in the
                                                // day view a strip toggle is queued for the end of
                                                // the next change, and stopping at night shows the
                                                // strip.
                                                if (blendPixels != null) {
                                                    nextMode = 5;
                                                    mode = 6;
                                                    applyZoom(currentSlot, 9, dg, g, false);
                                                }
                                                if (isDay) {
                                                    pendingToggle = true;
                                                } else if (ready) {
                                                    toggleToolbar(g, dg);
                                                }
                                                moveTicks = 0;
                                                menuState = ready ? 1 : 0;
                                                idleTicks = 40;
                                                break;
                                            case 3:
                                                // The zoom button applies the item it shows.
                                                applyZoom(currentSlot, buttons[currentSlot][0], dg, g, false);
                                                break;
                                            case 4:
                                                // Pan starts unless the zoom-out limit shows the
                                                // whole level.
                                                if (!atLimit) {
                                                    recalcLimits();
                                                    mode = 7;
                                                    buttons[currentSlot][1] = 2;
                                                    break;
                                                }
                                                startFlash();
                                                break;
                                            case 5:
                                                // The effect button steps through effects 0 to 3.
                                                effect = (effect + 1) % 4;
                                                // slotMap pairs the effect with its item, whatever
                                                // order a pick from the list left slots[0] in.
                                                buttons[6][0] = slotMap[(effect << 1) + 1];
                                                break;
                                            case 6:
                                                toggleToolbar(g, dg);
                                                break;
                                            default:
                                                break;
                                        }
                                        drawSlot(buffer, directGraphics, cursor);
                                    }
                                    break;
                                }
                                // A list is open: FIRE applies its highlighted entry.
                                switch (selectedItem) {
                                    case 0:
                                        // The chosen effect item moves to the button and effect is
                                        // set to match it.
                                        assignSlot(selectedItem, menuIndex, 5);
                                        drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                                        for (int i = 0; i < slotItems[currentSlot].length; i++) {
                                            // slotMap holds (effect, item) pairs; this finds the
                                            // effect number of the item now on the button.
                                            if (slotMap[(i << 1) + 1] == slots[selectedItem][0]) {
                                                effect = slotMap[i << 1];
                                            }
                                        }
                                        drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                                        menuIndex = 0;
                                        break;
                                    case 1:
                                        // Entry 0 starts pan, entry 1 recentres; the pan list
                                        // keeps its order.
                                        drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                                        switch (menuIndex) {
                                            case 0:
                                                if (!atLimit) {
                                                    buttons[currentSlot][1] = 2;
                                                    mode = 7;
                                                    break;
                                                }
                                                startFlash();
                                                break;
                                            case 1:
                                                // Already centred: nothing to do, so flash.
                                                if (offsetX == 60 && offsetY == 40) {
                                                    startFlash();
                                                    break;
                                                }
                                                offsetX = 60;
                                                offsetY = 40;
                                                clampOffsets();
                                                recalcLimits();
                                                buttons[currentSlot][1] = 1;
                                                mode = 6;
                                                break;
                                            default:
                                                break;
                                        }
                                        // The highlight goes back to entry 0.
                                        slots[1][3] = 0;
                                        slots[1][1] = 1;
                                        menuIndex = 0;
                                        break;
                                    case 2: {
                                        int n;
                                        // An item other than 9 moves to the button and is applied;
                                        // 9 resets the scale once, keeps the button's item, and
                                        // idle stops drawZoom from repeating it.
                                        if (slots[selectedItem][menuIndex << 1] != 9) {
                                            assignSlot(selectedItem, menuIndex, 3);
                                            n = buttons[currentSlot][0];
                                        } else {
                                            idle = true;
                                            slots[selectedItem][(menuIndex << 1) + 1] = 0;
                                            slots[selectedItem][1] = 1;
                                            n = 9;
                                        }
                                        drawPixelRegion(g, dg, 0, 96, 0, 0, 96, 65);
                                        applyZoom(currentSlot, n, dg, g, false);
                                        menuIndex = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                selectedItem = 3;
                                drawSlot(buffer, directGraphics, cursor);
                                break;
                            case 5:
                                // During a change in the night view with the slideshow on, FIRE
                                // stops it and queues the strip to show.
                                if (!isDay && ready) {
                                    pendingToggle = true;
                                    moveTicks = 0;
                                    menuState = ready ? 1 : 0;
                                    idleTicks = 40;
                                }
                                break;
                            case 6:
                                // While a zoom renders, FIRE applies the cursor button's item
                                // again.
                                applyZoom(currentSlot, buttons[currentSlot][0], dg, g, false);
                                break;
                            case 7:
                                // Leaving pan re-renders at the current scale and closes the pan
                                // list.
                                buttons[currentSlot][1] = 1;
                                drawSlot(buffer, directGraphics, cursor);
                                mode = 6;
                                tileIndex = 0;
                                selectedItem = 3;
                                slots[1][1] = 1;
                                slots[1][3] = 0;
                                break;
                            case 8:
                                switch (dialogOption) {
                                    case 0:
                                        if (dialogOpening) {
                                            // The dialog starts shrinking from full size; drawDialog
                                            // returns to nextMode when it reaches 0.
                                            dialogStep = 5;
                                            dialogOpening = false;
                                        }
                                        break;
                                    case 1:
                                        // Quit was chosen.
                                        mode = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        this.keyDown = true;
        // idle false marks the key as held for the repeat checks in renderPhase, drawZoom and
        // drawPan.
        this.idle = false;
        this.keyCode = keyCode;
        // The left soft key (-6) counts as FIRE. Keys are only recorded here and are handled
        // in the synchronized paint on the next frame.
        this.gameAction = keyCode == -6 ? FIRE : getGameAction(keyCode);
    }

    protected void keyReleased(int key) {
        // Releasing a key ends pan acceleration. Setting idle to true stops the key repeats in
        // renderPhase, drawZoom and drawPan.
        this.keyHeld = 0;
        this.stepSize = 1;
        this.idle = true;
        this.lastReleasedKey = key;
    }
}
