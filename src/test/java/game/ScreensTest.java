/*
 * Opens and closes the main-menu screens, tries continuing with no save, and starts a new game. It
 * then opens the system menu's screens and rests with fatigue set. Last, it buys a gift and rests
 * until the first girl's birthday to check the affection that gift gives. open presses DOWN until
 * menuIndex matches and waits for the screen; back leaves it with RIGHT_SOFT.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MusicPlayer;

/** Every screen of the menus opens and closes without an exception; a birthday gift she does not love. */
public class ScreensTest {
    private static void open(int item, int screen) {
        while (Phone.integer("menuIndex") != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("screen " + screen, () -> Phone.screen() == screen, 3000);
    }

    private static void back(int screen) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("screen " + screen, () -> Phone.screen() == screen, 3000);
    }

    @Test
    public void menusRestAndABirthday() {
        Phone.toMainMenu(true);
        // Row 3 opens screen 4, where RIGHT then FIRE turns music off.
        open(3, 4);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertFalse("music off", MusicPlayer.enabled);
        Phone.waitFor("the main menu", () -> Phone.screen() == 3, 3000);
        open(4, 5);
        Phone.press(Phone.RIGHT);
        assertEquals("the help's next page", 1, Phone.integer("pageIndex"));
        back(3);
        open(5, 6);
        back(3);
        open(6, 7);
        back(3);
        // With no save, continuing stays on the main menu (screen 3) and shows a notice, closed
        // with RIGHT_SOFT.
        open(1, 3);
        assertTrue("no save yet", Phone.flag("noSaveNotice"));
        Phone.press(Phone.RIGHT_SOFT);
        open(0, 10);
        Phone.toHome();

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the system menu", () -> Phone.screen() == 11, 3000);
        open(1, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the system menu", () -> Phone.screen() == 11, 3000);
        open(2, 5);
        back(11);
        open(0, 9);

        // Fatigue set to 25, so the rest's -10 shows as 15.
        MainCanvas.stats[5] = 25;
        Phone.openHome(10);
        Phone.waitFor("the rest screen", () -> Phone.screen() == 23, 3000);
        Phone.press(Phone.FIRE);
        Phone.toHome();
        assertEquals("疲劳-10", 15, MainCanvas.stats[5]);

        // a gift that is not her favourite
        assertEquals("巧克力", Phone.buy(3, 3).getName());
        // Reads stories and rests day after day until screen 25, the birthday, appears.
        Phone.waitFor("the birthday", () -> {
            if (Phone.screen() == 12) {
                Phone.press(Phone.FIRE);
            } else if (Phone.homeReady()) {
                Phone.openHome(10);
                Phone.waitFor("the rest screen", () -> Phone.screen() == 23, 3000);
                Phone.press(Phone.FIRE);
            }
            return Phone.screen() == 25;
        }, 120000);
        int before = MainCanvas.affection[0];
        // Presses FIRE until the text equals entry 3 of girl 0's birthday options; affection is
        // expected to rise by 10.
        Phone.waitFor("the gift", () -> {
            Phone.press(Phone.FIRE);
            return DataLoader.birthdayOptions[0][3].equals(Phone.get(MainCanvas.class, "dialogText"));
        }, 10000);
        Phone.toHome();
        assertEquals("小雪好感度+10", before + 10, MainCanvas.affection[0]);
        assertEquals("", Phone.exceptions());
    }
}
