/*
 * Drives the in-game shop and backpack through simulated key presses and checks the shared static
 * game state after each step. Both tests run against one game that is started once, and
 * name-ascending order makes the backpack test run second so it can use the items bought in the
 * first. The purchase test buys the sportswear and the drink, and is refused a 60-cost item. The
 * backpack test equips the clothes twice and drinks the drink, checking stats, affection, fatigue
 * and the item table.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ItemData;

/** The shop sells the season's items for money; the backpack equips and uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * The item ids come out as 4096 and 4103; as strings they are the keys of
     * MainCanvas.itemTable.
     */
    private static final String SPORTSWEAR = String.valueOf(1 << 12 | 0), DRINK = String.valueOf(1 << 12 | 7);

    /**
     * Runs once before both tests, so money and inventory start from a new game.
     */
    @BeforeClass
    public static void home() {
        Phone.toMainMenu(false);
        Phone.newGameToHome();
    }

    /**
     * Valid only while the list menu shows items, since the cast fails otherwise.
     */
    private static Item selected() {
        return (Item) ListMenu.INSTANCE.getSelected();
    }

    @Test
    public void a_shopSellsWhatTheMoneyPays() {
        Phone.openHome(9);
        Phone.waitFor("the shop", () -> Phone.screen() == 22, 3000);
        assertEquals("the autumn clothes", 2, ListMenu.INSTANCE.size());
        assertEquals("运动服", selected().getName());
        // The two presses pick the item and confirm it, and the money is then 30.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(30, MainCanvas.stats[6]);
        assertEquals(1, ((Item) MainCanvas.itemTable.get(SPORTSWEAR)).stats[2]);

        Phone.press(Phone.DOWN);
        assertEquals(60, selected().getCost());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The cost of 60 is more than the 30 left, so the purchase is refused, and the next
        // asserts show nothing changed.
        assertTrue("not enough money", Phone.flag("notEnoughMoney"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(30, MainCanvas.stats[6]);
        assertEquals(1, MainCanvas.itemTable.size());

        // Three tab moves right reach the fourth tab.
        for (int tab = 0; tab < 3; tab++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("usable items and gifts", 5, ListMenu.INSTANCE.size());
        Phone.press(Phone.DOWN);
        assertEquals("能量饮料", selected().getName());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The drink costs 10, which takes the money from 30 to 20.
        assertEquals(20, MainCanvas.stats[6]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toHome();
    }

    @Test
    public void b_backpackEquipsClothesAndUsesADrink() {
        // The values from before equipping are kept, so the checks below are relative and do not
        // depend on the new game's starting stats.
        short strength = MainCanvas.stats[1];
        int affection = MainCanvas.affection[0];
        // The test expects the first girl's affection to rise by 2 after this entry is set.
        ItemData.recipeBonus[0][0] = 2;
        Phone.openHome(8);
        Phone.waitFor("the backpack", () -> Phone.screen() == 21, 3000);
        assertEquals("运动服", selected().getName());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(Short.parseShort(SPORTSWEAR), MainCanvas.equippedItemIds[0]);
        assertEquals("体质+3", strength + 3, MainCanvas.stats[1]);
        assertEquals("小雪好感度+2", affection + 2, MainCanvas.affection[0]);
        // put on again: taken off, then on
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The totals match those after the first equip, so re-equipping does not stack the
        // bonuses.
        assertEquals(strength + 3, MainCanvas.stats[1]);
        assertEquals(affection + 2, MainCanvas.affection[0]);

        for (int tab = 0; tab < 3; tab++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("能量饮料", selected().getName());
        // A known fatigue of 25 makes the drink's effect checkable as 15.
        MainCanvas.stats[5] = 25;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("疲劳-10", 15, MainCanvas.stats[5]);
        // Only one drink was bought, so using it removes its key from the table instead of leaving
        // a count of zero.
        assertNull("the last one is gone", MainCanvas.itemTable.get(DRINK));
        assertFalse(Phone.flag("confirmUse"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toHome();
        assertEquals("", Phone.exceptions());
    }
}
