/*
 * Stores a rectangle's top-left corner and size as 16-bit shorts.
 */
package unnamed;

public final class Rect {

	/** 左上角 */
	short x, y;

	/** 宽度和高度 */
	short width, height;

	/**
	 * Casting to short wraps out-of-range ints, e.g. 40000 becomes -25536.
	 */
	public Rect(int left, int top, int width, int height) {
		this.x = (short) left;
		this.y = (short) top;
		this.width = (short) width;
		this.height = (short) height;
	}
}
