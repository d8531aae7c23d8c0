/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It holds only the
 * members that DiamondCanvas calls, and does their work on MIDP 2.0 as MicroEmulator provides it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

/**
 * Nokia's DirectUtils also has createImage(width, height, argb), which is absent here.
 */
public class DirectUtils {

    /** Decode PNG bytes into a mutable image, so that it can be drawn into and read back. */
    public static Image createImage(byte[] data, int offset, int length) {
        Image decoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * DirectGraphics over a MIDP Graphics. MicroEmulator's drawRGB ignores the clip and throws past
     * the target's edge, so pixels are drawn as images made by createRGBImage, which keep to it.
     */
    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        /**
         * Nokia's manipulation also carries FLIP_HORIZONTAL and FLIP_VERTICAL bits. Here flips are
         * ignored, and any value but exactly 90, 180 or 270 draws unturned, in drawPixels as well.
         */
        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Nokia turns counter-clockwise, while MIDP's Sprite transforms turn clockwise.
            int transform = manipulation == 90 ? Sprite.TRANS_ROT270
                    : manipulation == 180 ? Sprite.TRANS_ROT180
                    : manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                int nPoints, int argbColor) {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; ++i) {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            int w = right - left;
            int h = bottom - top;
            if (w <= 0 || h <= 0) {
                return;
            }
            // A pixel is filled when its centre lies inside the polygon, by the even-odd rule.
            int[] argb = new int[w * h];
            for (int y = 0; y < h; ++y) {
                double cy = top + y + 0.5;
                for (int x = 0; x < w; ++x) {
                    double cx = left + x + 0.5;
                    boolean inside = false;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int xi = xPoints[xOffset + i];
                        int yi = yPoints[yOffset + i];
                        int xj = xPoints[xOffset + j];
                        int yj = yPoints[yOffset + j];
                        if ((yi > cy) != (yj > cy)
                                && cx < xi + (xj - xi) * (cy - yi) / (yj - yi)) {
                            inside = !inside;
                        }
                    }
                    argb[y * w + x] = inside ? argbColor : 0;
                }
            }
            g.drawImage(Image.createRGBImage(argb, w, h, true), left, top,
                    Graphics.TOP | Graphics.LEFT);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    int p = pixels[offset + row * scanlength + col];
                    // Each 4-bit channel c becomes the 8-bit c * 0x11.
                    int alpha = format == TYPE_USHORT_4444_ARGB && transparency
                            ? (p >> 12 & 0xf) * 0x11 : 0xff;
                    argb[row * width + col] = alpha << 24 | (p >> 8 & 0xf) * 0x110000
                            | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                }
            }
            drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                int width, int height, int format) {
            // MicroEmulator's Graphics, of the screen or of a mutable image, reads back only
            // through the image it draws into.
            int[] argb = new int[width * height];
            ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    int p = argb[row * width + col];
                    // The top 4 bits of each 8-bit channel; 444 leaves out the alpha.
                    pixels[offset + row * scanlength + col] = (short) ((format
                            == TYPE_USHORT_4444_ARGB ? p >>> 16 & 0xf000 : 0) | p >> 12 & 0xf00
                            | p >> 8 & 0xf0 | p >> 4 & 0xf);
                }
            }
        }

        public void setARGBColor(int argbColor) {
            // MIDP's Graphics draws opaque and ignores the alpha byte.
            g.setColor(argbColor);
        }
    }
}
