package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 音乐: /bin/Sound.bin 里的 MIDI 文件 (short 首数, 每首 int 长度和数据). 0 是标题音乐, 1 是家里的音乐.
 */
public final class MusicData {
	public static byte[][] songs;

	public static void load(String file) {
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file));
			// The song count comes first, then each song is length-prefixed. readFully throws if
			// the stream ends early, and songs then stays partly filled.
			songs = new byte[in.readShort()][];
			for (int i = 0; i < songs.length; i++) {
				songs[i] = new byte[in.readInt()];
				in.readFully(songs[i]);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
