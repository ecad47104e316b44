/*
 * Draws a rectangular region of an image at a target point with one of eight rotations or
 * mirrorings, using Nokia's DirectGraphics, behind a lazily created shared instance.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.RotatedDrawer;

public final class RotatedImageDrawer implements RotatedDrawer {
    private static RotatedDrawer instance;
    
    public static RotatedDrawer getInstance() {
        if (instance == null) {
			instance = new RotatedImageDrawer();
		}
        return instance;
    }
    
    private RotatedImageDrawer() { }
    
    /**
     * Clips to the target area, swapping width and height for the quarter-turn cases 1, 3, 6 and
     * 7. It then shifts the whole transformed image so the region's corner lands on the target.
     * For case 2 (180 degrees) with a 100-pixel-wide image, x 20 and width 30, the region ends 50
     * pixels from the right edge, so the image is drawn at targetX - 50.
     */
    public final void drawRotated(Graphics g, Image image, int x, int y, int width, int height, int targetX, int targetY, int anchor, int transform) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch(transform) {
            case 0:
                g.setClip(targetX, targetY, width, height);
                g.drawImage(image, targetX - x, targetY - y, anchor);
                break;
            
            case 1:
                g.setClip(targetX, targetY, height, width);
                dg.drawImage(image, targetX - y, targetY - (image.getWidth() - x - width), anchor, 90);
                break;
            
            case 2:
                g.setClip(targetX, targetY, width, height);
                dg.drawImage(image, targetX - (image.getWidth() - x - width), targetY - (image.getHeight() - y - height), anchor, 180);
                break;
            
            case 3:
                g.setClip(targetX, targetY, height, width);
                dg.drawImage(image, targetX - (image.getHeight() - y - height), targetY - x, anchor, 270);
                break;
            
            case 4:
                g.setClip(targetX, targetY, width, height);
                dg.drawImage(image, targetX - (image.getWidth() - x - width), targetY - y, anchor, DirectGraphics.FLIP_HORIZONTAL);
                break;
            
            case 5:
                g.setClip(targetX, targetY, width, height);
                dg.drawImage(image, targetX - x, targetY - (image.getHeight() - y - height), anchor, DirectGraphics.FLIP_VERTICAL);
                break;
            
            case 6:
                g.setClip(targetX, targetY, height, width);
                dg.drawImage(image, targetX - (image.getHeight() - y - height), targetY - (image.getWidth() - x - width), anchor, DirectGraphics.FLIP_HORIZONTAL | 90);
                break;
            
            case 7:
                g.setClip(targetX, targetY, height, width);
                dg.drawImage(image, targetX - y, targetY - x, anchor, DirectGraphics.FLIP_HORIZONTAL | 270);
                break;
        }
        // The clip is left at the full 240x320 screen after every call, including for transform
        // values outside 0 to 7, which draw nothing.
        g.setClip(0, 0, 240, 320);
    }
}
