/*
 * Runs the full start-up. The splash asks about sound, the left soft key accepts it, and the game
 * canvas then plays the title music and the five opening sequences. The test then waits for the
 * loading screen and the main menu, polling the screen number and the animFrame counter.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MusicData;
import unnamed.MusicPlayer;
import unnamed.WeatherEffects;

/** The start: the G+ splash asks about sound, then the game's own canvas plays the opening and loads. */
public class StartTest {
    @Test
    public void splashAsksSoundThenOpeningPlaysItsFiveSequencesToTheMainMenu() {
        Phone.start();
        assertTrue("the splash asks about sound", (Boolean) Phone.get(SplashCanvas.class, "showSoundAsk"));
        ((SplashCanvas) Phone.current()).keyPressed(Phone.LEFT_SOFT);
        // Waits up to 20 seconds, because the splash hands over to the game canvas on its own
        // timing.
        Phone.waitFor("the game's canvas", () -> Phone.current() == CMIDlet.canvas && Phone.screen() == 2, 20000);
        assertTrue(MusicPlayer.enabled);
        assertEquals("the title music", 0, MusicPlayer.getCurrentSong());
        assertTrue(MusicData.songs.length >= 2 && MusicData.songs[0].length > 0);

        // Each opening sequence index seen at a poll is marked with a 1, starting with the current
        // one.
        int[] seen = new int[5];
        seen[Phone.integer("animFrame")] = 1;
        // each sequence starts with a fade in from black
        Phone.waitFor("the second sequence", () -> Phone.integer("animFrame") == 1, 10000);
        assertTrue("the fade runs", WeatherEffects.getValues()[10] > 0);
        int alpha = (Integer) Phone.get(WeatherEffects.class, "fadeAlpha");
        // The alpha read first must drop within 2 seconds, which shows the fade is progressing.
        Phone.waitFor("the fade to clear", () -> (Integer) Phone.get(WeatherEffects.class, "fadeAlpha") < alpha, 2000);

        Phone.waitFor("the loading screen", () -> {
            int frame = Phone.integer("animFrame");
            // Frames of 5 or more are not sequence indices, so they are skipped and cannot
            // overflow seen.
            if (frame < 5) {
                seen[frame] = 1;
            }
            return Phone.screen() == 26;
        }, 20000);
        // All five slots being 1 means no sequence was skipped between polls.
        assertEquals("all five sequences played", 5, seen[0] + seen[1] + seen[2] + seen[3] + seen[4]);
        Phone.waitFor("the main menu", () -> Phone.screen() == 3, 20000);
        assertEquals("", Phone.exceptions());
    }
}
