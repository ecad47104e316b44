/*
 * Draws a source rectangle of an image at a destination, with anchor and transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface RotatedDrawer {
   void drawRotated(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int anchor, int transform);
}
