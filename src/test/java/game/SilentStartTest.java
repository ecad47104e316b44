/*
 * Starts the app with a temporary JAD holding only gplus-no-sound: true. It checks that the splash
 * skips its sound question, the opening is reached without any key press, music stays off and no
 * exception was logged.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import unnamed.MusicPlayer;

/** With gplus-no-sound in the JAD the G+ splash asks nothing, and the opening follows by itself. */
public class SilentStartTest {
    @Test
    public void splashWithoutTheSoundQuestionGoesOnToTheOpening() throws Exception {
        Path jad = Files.createTempFile("silent", ".jad");
        // The app reads this file as its JAD through the --propertiesjad argument.
        Files.write(jad, "gplus-no-sound: true\n".getBytes("UTF-8"));
        Phone.start("--propertiesjad", jad.toString());
        assertFalse((Boolean) Phone.get(SplashCanvas.class, "showSoundAsk"));
        Phone.waitFor("the opening", () -> Phone.current() == CMIDlet.canvas && Phone.screen() == 2, 20000);
        assertFalse(MusicPlayer.enabled);
        assertEquals("", Phone.exceptions());
    }
}
