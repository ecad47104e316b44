/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no package registry serves:
 * the members the game uses, done with MIDP 2.0 drawRegion and alpha images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * In the Nokia API DirectGraphics is an interface; this is a class with only drawImage and
 * fillPolygon.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the image rotated counter-clockwise by 0, 90, 180 or 270 degrees, then flipped (0x2000 across, 0x4000 down). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = manipulation & 0x1FFF;
        if (flipX && flipY) {
            flipX = flipY = false;
            degrees += 180;
        }
        // MIDP's Sprite transforms rotate clockwise and mirror before rotating
        int transform;
        switch (degrees % 360) {
            case 90:
                transform = flipX ? Sprite.TRANS_MIRROR_ROT90 : flipY ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = flipX ? Sprite.TRANS_MIRROR_ROT180 : flipY ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = flipX ? Sprite.TRANS_MIRROR_ROT270 : flipY ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
                break;
            default:
                transform = flipX ? Sprite.TRANS_MIRROR : flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the polygon with the colour 0xAARRGGBB, blended by its alpha. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        if (maxX <= minX || maxY <= minY) {
            return;
        }
        int width = maxX - minX;
        int height = maxY - minY;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, minX + x, minY + y)) {
                    pixels[y * width + x] = argb;
                }
            }
        }
        // an image with alpha blends where it is drawn
        g.drawImage(Image.createRGBImage(pixels, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    // even-odd rule, tested at the pixel's centre
    private static boolean inside(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
        double x = px + 0.5, y = py + 0.5;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
