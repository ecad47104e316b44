/*
 * Plays one looping MIDI song at a time from MusicData byte arrays through the Mobile Media API. A
 * new Player is built only when a different song is asked for. When playback is disabled, playSong
 * only records the index, so getCurrentSong still reports the latest request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
	public static boolean enabled = false;

	private static int currentSong;

	public static Player player;

	public static void loadSounds(String name, byte unused) {
		MusicData.load(name);
	}

	public static int getCurrentSong() {
		return currentSong;
	}

	public static void playSong(int idx, int volumeLevel) {
		if (enabled) {
			if (idx < 0) {
				return;
			}
			if (player == null || currentSong != idx) {
				if (player != null) {
					stopSong();
				}
				player = null;
				currentSong = idx;
				InputStream bais = new ByteArrayInputStream(MusicData.songs[idx], 0, MusicData.songs[idx].length);
				try {
					player = Manager.createPlayer(bais, "audio/midi");
					player.realize();
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
			// How the player starts depends on its state. A realized player is prefetched first,
			// loop count -1 repeats the song without end, and a player in any other state is
			// simply started.
			try {
				switch (player.getState()) {
					case Player.REALIZED:
						player.prefetch();
						player.setLoopCount(-1);
						player.start();
						break;
					case Player.PREFETCHED:
						player.setLoopCount(-1);
						player.start();
						break;
					default:
						player.start();
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			currentSong = idx;
		}
	}

	/**
	 * Returns true only if the player was running. It is closed and dropped either way, so the
	 * next playSong builds a new one.
	 */
	public static boolean stopSong() {
		boolean wasPlaying = false;
		try {
			if (player == null) {
				return false;
			}
			if (player.getState() == Player.STARTED) {
				player.stop();
				wasPlaying = true;
			}
			player.close();
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wasPlaying;
	}
}
