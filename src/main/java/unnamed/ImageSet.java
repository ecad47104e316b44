/*
 * Draws rectangular regions (modules) of one image through the shared rotated drawer. Each module
 * is four shorts x, y, w, h in one flat array, so module id starts at index id * 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.RotatedImageDrawer;

/**
 * 一张图片和它的模块矩形 (每模块 x, y, w, h).
 */
public final class ImageSet {
	private Image image;
	private short[] modules;

	ImageSet(Image image, short[] modules) {
		this.image = image;
		this.modules = modules;
	}

	public final int getWidth(int id) {
		return modules[(id << 2) + 2];
	}

	public final int getHeight(int id) {
		return modules[(id << 2) + 3];
	}

	public final void draw(Graphics g, int id, int x, int y, int anchor, int transform) {
		// id << 2 is id * 4. For example, module 3 reads x, y, w, h from indexes 12 to 15.
		int m = id << 2;
		RotatedImageDrawer.getInstance().drawRotated(g, image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3], x, y, anchor, transform);
	}

	/** 换色: 图片只有一种调色板, 所以按原图复制 */
	public final void copyFrom(ImageSet source, int palette) {
		image = source.image;
		modules = source.modules;
	}
}
