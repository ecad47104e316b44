package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ImageDrawer {
   void drawImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor);
}
