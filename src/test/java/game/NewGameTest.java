/*
 * Starts a new game with sound on and reads its first stories to home. It then checks the state
 * they leave: music, affection, seen story, date, day messages and the save. Next it returns to
 * the main menu through the system menu, zeroes two values and continues the save, to show that
 * both come back from it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MusicPlayer;
import unnamed.SaveStore;

/** A new game: the loading screen, the first stories, home; the save, and continuing it. */
public class NewGameTest {
    @Test
    public void newGameTellsItsFirstStoriesReachesHomeAndIsContinuedFromItsSave() {
        Phone.toMainMenu(true);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loading screen", () -> Phone.screen() == 10, 5000);
        Phone.waitFor("the first story", () -> Phone.screen() == 12, 20000);
        assertTrue(DataLoader.girlMet[0]);
        String story = (String) Phone.get(MainCanvas.class, "dialogText");
        assertTrue(story, story.startsWith("$01#08新学期开始了，我叫寒靖。|"));

        // the last line changes the scene: the screen fades to black and back
        int background = 14151421;
        // A one-element array, so the lambda can keep the darkest pixel seen across polls.
        int[] darkest = {0xFFFFFF};
        for (int line = 0; line < 3; line++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the fade to end", () -> {
            int p = Phone.pixel(2, 40);
            darkest[0] = Math.min(darkest[0], p);
            // The fade is over only after a near-black pixel has been seen and the sampled pixel
            // is back at the background colour.
            return darkest[0] < 0x202020 && p == background;
        }, 5000);

        Phone.toHome();
        assertEquals("the home music", 1, MusicPlayer.getCurrentSong());
        assertEquals(10, MainCanvas.affection[0]);
        assertTrue("the second story was told", DataLoader.eventSeen[0]);
        assertEquals("the week skipped to the weekend", "2010-9-4", Phone.date());
        assertTrue("messages of the days passed", MainCanvas.messageLog.contains("1") && MainCanvas.messageLog.contains("2"));
        assertTrue(SaveStore.hasSave());

        // system menu: back to the main menu, then continue the saved game
        short[] stats = MainCanvas.stats.clone();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the system menu", () -> Phone.screen() == 11, 3000);
        // The fourth row of the system menu leads back to the main menu, as the wait for screen 3
        // checks.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.screen() == 3, 3000);
        // Zeroed in memory, so equal values after continuing can only come from the save.
        MainCanvas.affection[0] = 0;
        MainCanvas.stats[6] = 0;
        // The main menu's second row continues the saved game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the home screen", Phone::homeReady, 20000);
        assertEquals(10, MainCanvas.affection[0]);
        assertEquals(stats[6], MainCanvas.stats[6]);
        assertEquals("2010-9-4", Phone.date());
        assertEquals("", Phone.exceptions());
        assertFalse("a store the game does not write is not saved", SaveStore.save("LoveD_SCORE", 1));
    }
}
