package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import game.GameUtils;

/**
 * 一组精灵/动画定义, 从资源文件 (/bin/res.bin, /bin/uires.bin) 读出.
 * 文件格式 (DataInputStream):
 * short 定义数; 每个定义: short[] 所用图片集在文件中的下标;
 *   int[] moduleData (所用图片集序号<<16 | 模块); int[] partData (变换<<28 | 模块<<18 | x<<9 | y);
 *   帧: short 帧数, 每帧 short 部件起点, short 部件数, byte 主框, byte 副框;
 *   short[] primaryBoxes; short[] secondaryBoxes (每框 4 个);
 *   序列: short 序列数, 每序列 short 帧起点, short 帧数; short[] frameData (每帧两个: 帧号|时长<<10, 0);
 *   short 换色数, 每个: short 状态, short[] 替换图片集.
 * 然后 short 图片集数; 每个: UTF 图片路径, short[] 模块 (每模块 x, y, w, h).
 * (数组前面都有一个 short 长度)
 */
public final class TileMap {
	public static ImageSet[] imageSets;

	public int stateCount;
	public byte[] animFrameCounts;
	public short[] animFrameOffsets;
	public short[] frameData;
	public byte[] framePartCounts;
	public short[] framePartOffsets;
	public int[] partData;
	public int[] moduleData;
	public byte[] frameBoxIndices;
	public short[] primaryBoxes;
	public short[] secondaryBoxes;
	public short[] swapStates;
	public int[] baseImageIds;
	public int[][] altImageIds;
	public int[] activeImageIds;

	public final int getSwapCount() {
		return swapStates.length;
	}

	public final ImageSet getImageSet(int index) {
		// The index is a position in this definition's image list, not a global image-set number.
		return imageSets[activeImageIds[index]];
	}

	public static void load(String file, int[] ids, TileMap[] defs, ImageSet[] images) {
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file));
			int count = in.readShort();
			// Marks the image sets used by the requested definitions, so only those images are
			// created.
			boolean[] used = new boolean[images.length];
			// Every definition is read, even unrequested ones, to reach the image sets after them.
			// defs[id] is only written for ids listed in ids.
			for (int id = 0; id < count; id++) {
				TileMap def = read(in);
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] == id) {
						defs[id] = def;
						for (int j = 0; j < def.baseImageIds.length; j++) {
							// These are file positions of image sets; one beyond images.length
							// throws.
							used[def.baseImageIds[j]] = true;
						}
					}
				}
			}
			int setCount = in.readShort();
			for (int i = 0; i < setCount; i++) {
				String path = in.readUTF();
				// Modules are read even for unused sets to keep the stream in step.
				short[] modules = GameUtils.readShortArray(in);
				if (used[i]) {
					// Unused slots keep whatever images held before.
					images[i] = new ImageSet(Image.createImage(path), modules);
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static TileMap read(DataInputStream in) throws IOException {
		TileMap def = new TileMap();
		short[] sets = GameUtils.readShortArray(in);
		def.baseImageIds = new int[sets.length];
		for (int i = 0; i < sets.length; i++) {
			def.baseImageIds[i] = sets[i];
		}
		def.moduleData = readInts(in);
		def.partData = readInts(in);
		int frames = in.readShort();
		def.framePartOffsets = new short[frames];
		def.framePartCounts = new byte[frames];
		// Two box indices per frame: primary at 2i, secondary at 2i + 1.
		def.frameBoxIndices = new byte[frames << 1];
		for (int i = 0; i < frames; i++) {
			def.framePartOffsets[i] = in.readShort();
			// Stored as a byte, so a count above 127 turns negative.
			def.framePartCounts[i] = (byte) in.readShort();
			def.frameBoxIndices[i << 1] = in.readByte();
			def.frameBoxIndices[(i << 1) + 1] = in.readByte();
		}
		def.primaryBoxes = GameUtils.readShortArray(in);
		def.secondaryBoxes = GameUtils.readShortArray(in);
		def.stateCount = in.readShort();
		def.animFrameOffsets = new short[def.stateCount];
		def.animFrameCounts = new byte[def.stateCount];
		for (int i = 0; i < def.stateCount; i++) {
			def.animFrameOffsets[i] = in.readShort();
			// Same byte narrowing as the frame part counts.
			def.animFrameCounts[i] = (byte) in.readShort();
		}
		def.frameData = GameUtils.readShortArray(in);
		int swaps = in.readShort();
		def.swapStates = new short[swaps];
		def.altImageIds = new int[swaps][];
		for (int i = 0; i < swaps; i++) {
			def.swapStates[i] = in.readShort();
			short[] alts = GameUtils.readShortArray(in);
			def.altImageIds[i] = new int[alts.length];
			for (int j = 0; j < alts.length; j++) {
				def.altImageIds[i][j] = alts[j];
			}
		}
		// A copy, so image swaps can change the active ids while the base ids stay intact.
		def.activeImageIds = def.baseImageIds.clone();
		return def;
	}

	private static int[] readInts(DataInputStream in) throws IOException {
		// The length prefix is a short, so at most 32767 entries.
		int[] data = new int[in.readShort()];
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readInt();
		}
		return data;
	}
}
