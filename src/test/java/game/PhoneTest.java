/*
 * Tests the calendar and the phone from a home screen reached once per class. The tests run in
 * name order, and each returns home before the next. Helpers check the calendar's event grid, read
 * a dialog until it ends or the phone screen is left, and open a phone item by index. The date
 * tests fix the game's dice with Phone.dice, so a call is refused with 99 or accepted with 0.
 * Later tests depend on earlier ones: f's kept date is told on the next rest, and g expects the
 * rest after it to land on a weekday.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The calendar and the phone: date list, calling a girl or the informant, messages, profiles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {
    @BeforeClass
    public static void home() {
        Phone.toMainMenu(false);
        Phone.newGameToHome();
    }

    /**
     * Entries hold a zero-based day and a mark type, so marked(10, 0) looks for day index 9 with
     * type 0. The asserts use type 0 for holidays, 1 for birthdays and 2 for exams.
     */
    private static boolean marked(int day, int type) {
        for (int[] entry : (int[][]) Phone.get(MainCanvas.class, "eventGrid")) {
            if (entry[0] == day - 1 && entry[1] == type) {
                return true;
            }
        }
        return false;
    }

    private static void readDialog() {
        Phone.waitFor("the dialog", () -> Phone.flag("dialogActive"), 5000);
        Phone.waitFor("the dialog's end", () -> {
            if (Phone.flag("dialogActive")) {
                Phone.press(Phone.FIRE);
            }
            // Ends once no dialog shows or once the screen is no longer the phone (20).
            return !Phone.flag("dialogActive") || Phone.screen() != 20;
        }, 10000);
    }

    private static void openPhone(int item) {
        Phone.openHome(7);
        Phone.waitFor("the phone", () -> Phone.screen() == 20, 3000);
        for (int i = 0; i < item; i++) {
            // Item indexes as the tests use them: 0 date list, 1 messages, 2 profiles.
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_calendarMarksHolidaysExamsAndOnlyUnlockedGirlsBirthdays() {
        Phone.openHome(6);
        Phone.waitFor("the calendar", () -> Phone.screen() == 19, 3000);
        assertTrue("teachers' day", marked(10, 0));
        assertTrue("the first girl's birthday", marked(18, 1));
        assertTrue("the exam", marked(20, 2));
        for (int i = 0; i < 4; i++) {
            // Four DOWN presses are expected to move the view one month on, to month 10.
            Phone.press(Phone.DOWN);
        }
        assertEquals("a month later", 10, Phone.integer("viewMonth"));
        assertTrue("national day", marked(1, 0));
        assertFalse("a locked girl's birthday", marked(9, 1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("home", Phone::homeReady, 3000);
    }

    @Test
    public void b_messagesListNewestFirstAndAnOpenedOneIsRead() {
        openPhone(1);
        Phone.waitFor("the messages", () -> Phone.flag("showingMessages"), 3000);
        // The newest message is the vector's last element. Opening it replaces "2" with "-2",
        // which marks it read.
        assertEquals("2", MainCanvas.messageLog.lastElement());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("messageOpen"));
        assertEquals("-2", MainCanvas.messageLog.lastElement());
        // The body is wrapped to the width of rectangle 17 of table 11, less 4.
        assertArrayEquals(GameUtils.wrapText(DataLoader.noteBodies[2], unnamed.Fonts.normal,
                unnamed.Tables.getRect(11, 17)[2] - 4), MainCanvas.helpLines);
        Phone.press(Phone.RIGHT_SOFT);
        // Three RIGHT_SOFT presses close the message, the list and the phone.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("home", Phone::homeReady, 3000);

        // a list left empty keeps its cursor on the first row for when it fills again
        java.util.Vector log = MainCanvas.messageLog;
        // Rebuilds the list from an empty log and then from the restored one; the selection must
        // then be the newest message.
        MainCanvas.messageLog = new java.util.Vector();
        ListMenu.INSTANCE.setCategory(9, true);
        ListMenu.INSTANCE.setCategory(11, true);
        MainCanvas.messageLog = log;
        ListMenu.INSTANCE.setCategory(9, false);
        assertEquals(log.lastElement(), ListMenu.INSTANCE.getSelected());
    }

    @Test
    public void c_profilesOfEveryGirlDraw() {
        openPhone(2);
        Phone.waitFor("the profiles", () -> Phone.flag("showingProfiles"), 3000);
        // Seven RIGHT presses step over profiles 1 to 7, so all eight are drawn, counting profile
        // 0 shown on open.
        for (int girl = 1; girl < 8; girl++) {
            Phone.press(Phone.RIGHT);
            assertEquals(girl, Phone.integer("profileCursor"));
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("home", Phone::homeReady, 3000);
        assertEquals("", Phone.exceptions());
    }

    @Test
    public void d_informantTellsTheAffectionOfTheGirlsMet() {
        openPhone(0);
        Phone.waitFor("the date list", () -> Phone.flag("showingDateList"), 3000);
        Phone.press(Phone.FIRE);
        // FIRE on the first row calls target 8, the informant.
        assertEquals("the informant", 8, Phone.integer("dateTarget"));
        Phone.waitFor("the choice", () -> {
            // FIRE advances the text until textMode 2, the choice, is shown.
            if (Phone.integer("textMode") != 2) {
                Phone.press(Phone.FIRE);
            }
            return Phone.integer("textMode") == 2;
        }, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the affection list", () -> ((String) Phone.get(MainCanvas.class, "dialogText")).startsWith("$00小雪"), 5000);
        // The affection list line is followed by entry 1 of the informant's dialogs.
        assertEquals("$00小雪.........厌恶|" + DataLoader.dateDialogs[8][1], Phone.get(MainCanvas.class, "dialogText"));
        Phone.toHome();
    }

    @Test
    public void e_refusedDateIsNotKept() {
        // Every roll returns 99, so the girl refuses, and schedule[0][0] of -1 means no date is
        // kept.
        Phone.dice(() -> 99);
        callGirlZero();
        assertEquals(DataLoader.dateDialogs[0][2], Phone.get(MainCanvas.class, "dialogText"));
        assertEquals(-1, MainCanvas.schedule[0][0]);
        Phone.toHome();
    }

    @Test
    public void f_acceptedDateIsToldOnItsDay() {
        Phone.dice(() -> 0);
        callGirlZero();
        assertEquals(DataLoader.dateDialogs[0][1], Phone.get(MainCanvas.class, "dialogText"));
        // The kept date holds girl 0, then year, month and day 5, then place 2 from the two DOWN
        // presses in callGirlZero.
        assertArrayEquals(new int[] {0, 2010, 9, 5, 2}, MainCanvas.schedule[0]);
        Phone.toHome();
        int before = MainCanvas.affection[0];
        Phone.openHome(10);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the date", () -> Phone.screen() == 12, 5000);
        assertEquals(DataLoader.appointmentOptions[0][2], Phone.get(MainCanvas.class, "dialogText"));
        Phone.toHome();
        // The date adds 15 affection, and its schedule slot is cleared once it is told.
        assertEquals(before + 15, MainCanvas.affection[0]);
        assertEquals(-1, MainCanvas.schedule[0][0]);
    }

    @Test
    public void g_weekdayMayBringAnAfterSchoolStoryWithAGirlMet() {
        // Roll 0 falls in the range calmDice avoids (roll % 100 <= 5), so the after-school story
        // comes.
        Phone.dice(() -> 0);
        Phone.openHome(10);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a story", () -> Phone.screen() == 12, 5000);
        assertEquals("monday", 2, Phone.integer("dayOfWeek"));
        assertEquals(DataLoader.afterschoolTexts[0], Phone.get(MainCanvas.class, "dialogText"));
        // Back to varied rolls that avoid the story before reading on to home.
        Phone.calmDice();
        Phone.toHome();
    }

    /** Calls the first girl for the next weekend day, at the third place. */
    private static void callGirlZero() {
        openPhone(0);
        Phone.waitFor("the date list", () -> Phone.flag("showingDateList"), 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.integer("dateTarget"));
        readDialog();
        // The calendar opens on the next weekend day, day 4, and LEFT cannot go before it.
        assertEquals("the calendar stops at the next weekend day", 4, Phone.integer("viewDay"));
        Phone.press(Phone.LEFT);
        assertEquals("no earlier day", 4, Phone.integer("viewDay"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the places", () -> Phone.integer("subState") == 1, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", () -> Phone.flag("dialogActive"), 3000);
    }
}
