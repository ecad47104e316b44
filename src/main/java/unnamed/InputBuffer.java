/*
 * Keeps key state across updates. Each update takes the next mask from a six-slot ring queue, or
 * the live keyState when the queue is empty, and derives the newly pressed bits and double taps
 * that isPressed and other readers use.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class InputBuffer {
	private static int doubleTapKeys;

	private static int previousKeys;

	private static int lastPressedKeys;

	private static int pressedKeys;

	private static int framesSincePress;

	public static int keyState;

	private static int[] keyQueue = new int[6];

	private static int queueHead;

	private static int queueTail;

	public static void reset() {
		previousKeys = doubleTapKeys = lastPressedKeys = pressedKeys = framesSincePress = keyState = 0;
		for (int slot = 0; slot < 6; slot++) {
			keyQueue[slot] = 0;
		}
		queueHead = queueTail = 0;
	}

	public static boolean enqueue(int keyMask) {
		// One slot always stays empty so a full queue can be told apart from an empty one. At most
		// five masks can wait, and further ones are refused.
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		keyQueue[queueTail] = keyMask;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	public static void update() {
		int currentKeys;
		if (queueTail == queueHead) {
			currentKeys = keyState;
		} else {
			currentKeys = keyQueue[queueHead];
			queueHead = (queueHead + 1) % 6;
		}
		// Only bits that were up on the previous update count as pressed, so a held key is
		// reported once.
		pressedKeys = ~previousKeys & currentKeys;
		previousKeys = currentKeys;
		framesSincePress++;
		if (pressedKeys != 0) {
			// the same key pressed again within 4 updates counts as a double tap
			if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == pressedKeys) {
				doubleTapKeys = pressedKeys;
				lastPressedKeys = 0;
			} else {
				framesSincePress = doubleTapKeys = 0;
				lastPressedKeys = pressedKeys;
			}
		} else if (doubleTapKeys != 0) {
			doubleTapKeys = 0;
		}
	}

	public static boolean isPressed(int keyMask) {
		if ((pressedKeys & keyMask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Negative codes are made positive before matching, so a code and its negation map to the same
	 * bit. Unknown codes give 0.
	 */
	public static int toKeyMask(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
			case Canvas.KEY_NUM2:
			case 1:
				return 1;
			case Canvas.KEY_NUM8:
			case 2:
				return 2;
			case Canvas.KEY_NUM4:
			case 3:
				return 4;
			case Canvas.KEY_NUM6:
			case 4:
				return 8;
			case Canvas.KEY_NUM5:
			case 5:
				return 16384;
			case 6:
				return 4096;
			case 7:
				return 8192;
			case Canvas.KEY_POUND:
				return 2048;
			case Canvas.KEY_STAR:
				return 1024;
			case Canvas.KEY_NUM0:
				return 16;
			case Canvas.KEY_NUM1:
				return 32;
			case Canvas.KEY_NUM3:
				return 64;
			case Canvas.KEY_NUM7:
				return 256;
			case Canvas.KEY_NUM9:
				return 512;
			case -1:
				return 32768;
		}
		return 0;
	}
}
