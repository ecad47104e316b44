/*
 * Plays back one animation from the owning TileMap's packed tables: setAnimation chooses it, tick
 * moves its frame on a timer, and the draw methods turn a frame's parts into image draws. Flag
 * bits steer playback: 2 runs frames backward, 1 holds the timer, 8 stops at the end instead of
 * wrapping, and 4 is set on reaching the end or while held. Each frame change rebuilds partCoords
 * from that frame's two boxes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AnimationPlayer {
	private TileMap owner;

	private int animIndex;

	private int tickCount;

	private int frameIndex;

	private int waitTicks;

	private int flags;

	/**
	 * Rebuilt by updateParts: slots 0 to 7 copy the four values of each box, and slots 8 to 11
	 * repeat the first box's edges and midpoints.
	 */
	private short[] partCoords = new short[12];

	/**
	 * Scratch buffers returned by loadBox and shared by all players, so a box must be read before
	 * the next loadBox of the same type overwrites it.
	 */
	private static short[] boxBufA = new short[4];

	private static short[] boxBufB = new short[4];

	public final void setFlag(int flag) {
		flags |= flag;
	}

	public final boolean hasFlag(int flag) {
		if ((flags & flag) == flag) {
			return true;
		}
		return false;
	}

	public final void clearFlag(int flag) {
		flags &= ~flag;
	}

	/**
	 * A negative index is refused and leaves state unchanged. A reversed player (bit 2) starts on
	 * its last frame, a held player (bit 1) gets counter -1, and bit 4 is cleared so the new run
	 * can report its end again.
	 */
	public final boolean setAnimation(int actionIndex) {
		if (actionIndex < 0) {
			return false;
		}
		animIndex = actionIndex;
		if (hasFlag(2)) {
			frameIndex = owner.animFrameCounts[animIndex] - 1;
		} else {
			frameIndex = 0;
		}
		if (hasFlag(1)) {
			tickCount = -1;
		} else {
			tickCount = 0;
		}
		clearFlag(4);
		return true;
	}

	private void updateParts() {
		short[] buf1 = loadBox((byte) 1, animIndex, frameIndex);

		short[] buf2 = loadBox((byte) 2, animIndex, frameIndex);

		setPart(1, buf1[1]);

		setPart(3, buf1[3]);

		setPart(5, buf2[1]);

		setPart(7, buf2[3]);

		// Midpoint by arithmetic shift: 4 and 10 give 7, and an odd negative sum such as -3 rounds
		// down to -2.
		setPart(11, (buf1[1] + buf1[3]) >> 1);

		if (true) {
			setPart(0, buf1[0]);

			setPart(2, buf1[2]);

			setPart(4, buf2[0]);

			setPart(6, buf2[2]);

			setPart(8, buf1[2]);

			setPart(9, buf1[0]);

			setPart(10, (buf1[2] + buf1[0]) >> 1);
		} else {
			setPart(0, -buf1[2]);

			setPart(2, -buf1[0]);

			setPart(4, -buf2[2]);

			setPart(6, -buf2[0]);

			setPart(8, -buf1[2]);

			setPart(9, -buf1[0]);

			setPart(10, -((buf1[2] + buf1[0]) >> 1));
		}
	}

	private void setPart(int partIndex, int value) {
		partCoords[partIndex] = (short) value;
	}

	public final int getFacing() {
		return 0;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final int getAnimIndex() {
		return animIndex;
	}

	public AnimationPlayer(TileMap owner) {
		this.owner = owner;
	}

	/**
	 * The frame's entry in frameBoxIndices at frameIdx*2 picks the primary box and at frameIdx*2+1
	 * the secondary one. Each entry is read as an unsigned byte and multiplied by 4 because every
	 * box is four shorts. Any type other than 1 or 2 gives null.
	 */
	private short[] loadBox(byte boxType, int anim, int frame) {
		short[] buffer;
		int frameIdx = owner.frameData[owner.animFrameOffsets[anim] + (frame << 1)] & 0x3FF;
		switch (boxType) {
			case 1:
				buffer = boxBufB;
				System.arraycopy(owner.primaryBoxes,
						((owner.frameBoxIndices[frameIdx << 1] & 0xFF) << 2), buffer, 0, 4);
				return buffer;
			case 2:
				buffer = boxBufA;
				System.arraycopy(owner.secondaryBoxes,
						((owner.frameBoxIndices[(frameIdx << 1) + 1] & 0xFF) << 2), buffer,
						0, 4);
				return buffer;
		}
		return null;
	}

	/**
	 * Applies each swap slot before drawing. The high byte picks the image set (0 keeps the base
	 * id, n picks altImageIds[i][n-1]), and the low byte is passed to copyFrom, which fills that
	 * set from the base set held in the static TileMap.imageSets.
	 */
	public final void drawWithOffsets(Graphics g, int anim, int frame, int x,
			int y, boolean mirrored, short[] offsets) {
		int i;
		short[] colorOps = owner.swapStates;
		for (i = 0; i < owner.getSwapCount(); i++) {
			int hi = (colorOps[i] >> 8) & 0xFF;
			int lo = colorOps[i] & 0xFF;
			owner.activeImageIds[i] = hi == 0 ? owner.baseImageIds[i] : owner.altImageIds[i][hi - 1];
			TileMap.imageSets[owner.activeImageIds[i]].copyFrom(
					TileMap.imageSets[owner.baseImageIds[i]], lo);
		}
		drawParts(g, anim, frame, x, y, mirrored);
	}

	public final void drawParts(Graphics g, int anim, int frame, int x,
			int y, boolean mirrored) {
		int frameIdx = owner.frameData[owner.animFrameOffsets[anim] + (frame << 1)] & 0x3FF;
		for (int j = 0; j < owner.framePartCounts[frameIdx]; j++) {
			int partIdx = owner.framePartOffsets[frameIdx] + j;

			// Part word layout: bits 18 to 27 hold the module, 9 to 17 a signed X, 0 to 8 a signed
			// Y and 28 to 30 the transform. The 9-bit offsets are sign-extended from bit 8, so
			// 0x1FF becomes -1 and 0x100 becomes -256, a range of -256 to 255.
			int moduleIdx = (owner.partData[partIdx] >> 18) & 0x3FF;

			int offsetX = (owner.partData[partIdx] >> 9) & 0x1FF;

			if ((offsetX & 0x100) != 0)
				offsetX |= 0xFFFFFE00;

			int offsetY = owner.partData[partIdx] & 0x1FF;

			if ((offsetY & 0x100) != 0)
				offsetY |= 0xFFFFFE00;

			int transform = (owner.partData[partIdx] >> 28) & 0x7;

			int imageSetIdx = (owner.moduleData[moduleIdx] >> 16) & 0xFFFF;

			int imageId = owner.moduleData[moduleIdx] & 0xFFFF;

			ImageSet imageSet = owner.getImageSet(imageSetIdx);

			if (imageSet != null) {
				if (mirrored) {
					// Mirroring swaps transforms 0 and 4 and 2 and 5, and turns 1 into 6 and 3
					// into 7. It reflects the offset about x, using the height as the horizontal
					// extent for 6 and 7: offset 10 with width 20 becomes -30.
					transform = (transform == 0) ? 4 : (transform == 4) ? 0 : (transform == 2) ? 5
							: (transform == 5) ? 2 : (transform == 1) ? 6 : (transform == 3) ? 7
									: transform;

					if (transform == 6 || transform == 7) {
						offsetX = -offsetX - imageSet.getHeight(imageId);
					} else {
						offsetX = -offsetX - imageSet.getWidth(imageId);

					}
				}
				imageSet.draw(g, imageId, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, transform);

			}

		}

	}

	/**
	 * Decodes the same way as drawParts but takes an already resolved frame index, and it requires
	 * every part's image set to exist.
	 */
	public final void drawFrame(Graphics g, int frameIdx, int x, int y,
			boolean mirrored) {
		for (int j = 0; j < owner.framePartCounts[frameIdx]; j++) {
			int partIdx = owner.framePartOffsets[frameIdx] + j;

			int moduleIdx = (owner.partData[partIdx] >> 18) & 0x3FF;

			int offsetX = (owner.partData[partIdx] >> 9) & 0x1FF;

			if ((offsetX & 0x100) != 0)
				offsetX |= 0xFFFFFE00;

			int offsetY = owner.partData[partIdx] & 0x1FF;

			if ((offsetY & 0x100) != 0)
				offsetY |= 0xFFFFFE00;

			int transform = (owner.partData[partIdx] >> 28) & 0x7;

			int imageSetIdx = (owner.moduleData[moduleIdx] >> 16) & 0xFFFF;

			int imageId = owner.moduleData[moduleIdx] & 0xFFFF;

			ImageSet imageSet = owner.getImageSet(imageSetIdx);

			if (mirrored) {
				transform = (transform == 0) ? 4 : (transform == 4) ? 0 : (transform == 2) ? 5
						: (transform == 5) ? 2 : (transform == 1) ? 6 : (transform == 3) ? 7
								: transform;

				if (transform == 6 || transform == 7) {
					offsetX = -offsetX - imageSet.getHeight(imageId);
				} else {
					offsetX = -offsetX - imageSet.getWidth(imageId);

				}
			}
			imageSet.draw(g, imageId, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, transform);

		}

	}

	/**
	 * The counter grows by 3 per tick and is compared with the frame's duration times 3. A
	 * duration of 4 therefore advances on the fourth tick (3, 6, 9, 12), and a duration of 0 on
	 * every tick. With bit 1 set the counter stays put, so after setAnimation leaves it at -1 the
	 * frame does not advance.
	 */
	public final void tick() {
		if (animIndex < 0)
			return;

		if (!hasFlag(2)) {
			if (!hasFlag(1)) {
				tickCount += 3;
			} else {
				setFlag(4);

			}
			short tickBase = owner.animFrameOffsets[animIndex];

			try {

				int segFrames = (owner.frameData[tickBase + (frameIndex << 1)] >> 10) & 0x1F;

				if (tickCount < segFrames * 3)
					return;

				waitTicks = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}

			tickCount = 0;

			frameIndex++;

			// Past the last frame, bit 4 is set. Bit 8 then steps back to stay on the last frame;
			// otherwise playback wraps to frame 0.
			if (frameIndex < (owner.animFrameCounts[animIndex] & 0xFF)) {
				updateParts();
			} else {
				setFlag(4);

				if (hasFlag(8)) {
					frameIndex--;
				} else {
					frameIndex = 0;

					updateParts();
				}

			}

			return;

		}

		// The reverse path counts frames down. Below 0 it either stays on frame 0 (bit 8) or wraps
		// to the last frame.
		if (!hasFlag(1)) {
			tickCount += 3;
		} else {
			setFlag(4);

		}

		short tickBase = owner.animFrameOffsets[animIndex];

		try {
			int segFrames = (owner.frameData[tickBase + (frameIndex << 1)] >> 10) & 0x1F;

			if (tickCount < segFrames * 3)
				return;

			waitTicks = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		tickCount = 0;

		frameIndex--;

		if (frameIndex >= 0) {
			updateParts();
		} else {
			setFlag(4);

			if (hasFlag(8)) {
				frameIndex++;
			} else {
				frameIndex = owner.animFrameCounts[animIndex] - 1;

				updateParts();
			}

		}

	}

	/**
	 * Runs the tick logic on caller-owned state: frameState[0] is the frame and frameState[1] the
	 * counter for animation anim. The flags it reads and sets are this player's own, and
	 * updateParts uses this player's animIndex and frameIndex.
	 */
	public final void tickPart(int anim, short[] frameState) {
		if (anim < 0)
			return;

		if (!hasFlag(2)) {
			if (!hasFlag(1)) {
				frameState[1] += 3;
			} else {
				setFlag(4);

			}
			short frameBase = owner.animFrameOffsets[anim];

			try {
				int segFrames = (owner.frameData[frameBase + (frameState[0] << 1)] >> 10) & 0x1F;

				if (frameState[1] < segFrames * 3)
					return;

				waitTicks = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}

			frameState[1] = 0;

			frameState[0]++;

			if (frameState[0] < (owner.animFrameCounts[anim] & 0xFF)) {
				updateParts();
			} else {
				setFlag(4);

				if (hasFlag(8)) {
					frameState[0]--;
				} else {
					frameState[0] = 0;

					updateParts();
				}

			}

			return;

		}

		if (!hasFlag(1)) {
			frameState[1] += 3;
		} else {
			setFlag(4);

		}

		short frameBase = owner.animFrameOffsets[anim];

		try {
			int segFrames = (owner.frameData[frameBase + (frameState[0] << 1)] >> 10) & 0x1F;

			if (frameState[1] < segFrames * 3)
				return;

			waitTicks = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		frameState[1] = 0;

		frameState[0]--;

		if (frameState[0] >= 0) {
			updateParts();
		} else {
			setFlag(4);

			if (hasFlag(8)) {
				frameState[0]++;
			} else {
				frameState[0] = (short) (owner.animFrameCounts[anim] - 1);

				updateParts();
			}

		}

	}
}
