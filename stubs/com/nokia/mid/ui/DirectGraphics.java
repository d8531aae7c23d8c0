/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * the members that DiamondCanvas calls; DirectUtils does the work on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing beyond MIDP's Graphics: turned images, translucent polygons and 16-bit pixel arrays.
 * Manipulations are counter-clockwise turns in degrees; formats are 444 (0x0RGB) and 4444
 * (0xARGB).
 */
public interface DirectGraphics {

    /**
     * Nokia's interface also declares FLIP and ROTATE constants, more formats, and int[] and
     * byte[] pixel methods.
     */
    int TYPE_USHORT_444_RGB = 444;

    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format);

    void setARGBColor(int argbColor);
}
