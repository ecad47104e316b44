/*
 * Lets game days pass by resting at home, pressing FIRE through every dialog and recording each
 * text in told. The tests run in name order on one game, so each continues the calendar and state
 * of the one before. The tests check the birthday gift, the exam grade and flags, and a scandal
 * caused by setting two affections high. They end with the ending story shown before the main
 * menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Days go by at rest: messages, a birthday, the exam, a scandal and, on national day, an ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * This list is shared by all four tests, so later checks can find texts shown in earlier ones.
     */
    private static final List<String> told = new ArrayList<>();

    @BeforeClass
    public static void home() {
        Phone.toMainMenu(false);
        Phone.newGameToHome();
    }

    /** Rests day after day and reads every story, until the condition holds. */
    private static void live(String what, BooleanSupplier until) {
        // Each poll does one of three things. It stops when the condition holds, advances an open
        // dialog, or rests via home entry 10 when home is ready. All of this happens within a
        // 240-second budget.
        Phone.waitFor(what, () -> {
            if (until.getAsBoolean()) {
                return true;
            }
            if (Phone.flag("dialogActive") || Phone.screen() == 12) {
                String text = (String) Phone.get(MainCanvas.class, "dialogText");
                // A dialog can still be open on the next poll, so a text equal to the last one
                // recorded is not added again.
                if (told.isEmpty() || !told.get(told.size() - 1).equals(text)) {
                    told.add(text);
                }
                Phone.press(Phone.FIRE);
            } else if (Phone.homeReady()) {
                Phone.openHome(10);
                Phone.waitFor("the rest screen", () -> Phone.screen() == 23, 3000);
                Phone.press(Phone.FIRE);
            }
            return false;
        }, 240000);
    }

    @Test
    public void a_favouriteGiftOnHerBirthday() {
        // The rose is bought before any day passes, so it is in the inventory for the birthday.
        assertEquals("玫瑰花", Phone.buy(3, 2).getName());

        live("the birthday", () -> Phone.screen() == 25);
        assertEquals("2010-9-18", Phone.date());
        int before = MainCanvas.affection[0];
        live("the birthday's end", Phone::homeReady);
        assertTrue(told.contains(DataLoader.birthdayOptions[0][2]));
        // The rose is her favourite gift, worth 30 affection.
        assertEquals("小雪好感度+30", before + 30, MainCanvas.affection[0]);
        // Key 4104 disappears from the table once the gift is given.
        assertNull("the gift is given", MainCanvas.itemTable.get(String.valueOf(1 << 12 | 8)));
        assertTrue("messages of the days", MainCanvas.messageLog.contains("4") || MainCanvas.messageLog.contains("-4"));
    }

    @Test
    public void b_examGivesTheGradeTheStudyReaches() {
        assertTrue(MainCanvas.stats[0] < 40);
        live("the exam", () -> DataLoader.testFlags[1] && Phone.homeReady());
        assertTrue("the lowest grade: " + told, told.contains(DataLoader.testTexts[1]));
        // Flags 0 to 8 are set and flag 9 is not.
        for (int i = 0; i < 9; i++) {
            assertTrue("the exam is taken once", DataLoader.testFlags[i]);
        }
        assertFalse(DataLoader.testFlags[9]);
    }

    @Test
    public void c_twoGirlsAtOnceMakeAScandal() {
        // A dayOfWeek from 2 to 5 is reached first, so the scandal check runs on a weekday.
        live("a weekday", () -> Phone.homeReady() && Phone.integer("dayOfWeek") > 1 && Phone.integer("dayOfWeek") < 6);
        // Two girls at 150 at once make a scandal. The penalty of 20 then leaves each at 130.
        MainCanvas.affection[0] = 150;
        MainCanvas.affection[1] = 150;
        live("the scandal", () -> told.contains(DataLoader.penaltyTexts[0]));
        live("its end", Phone::homeReady);
        assertEquals("every girl's affection falls by 20", 130, MainCanvas.affection[0]);
        assertEquals(130, MainCanvas.affection[1]);
    }

    @Test
    public void d_nationalDayEndsTheGameWithTheFirstGirl() {
        live("the main menu", () -> Phone.screen() == 3);
        assertEquals("2010-10-1", Phone.date());
        assertTrue(DataLoader.eventSeen[1]);
        // The story text is matched with its %08 placeholder replaced by the name shown.
        assertTrue(told.contains(DataLoader.storyTexts[1].replace("%08", "寒靖")));
        assertEquals("", Phone.exceptions());
    }
}
