/*
 * Plays each of the six home-menu mini-games in the emulator. It reads the game's private state by
 * reflection and presses the keys that answer it. Home is reached once per class, and the tests
 * run in name order, each reading its result back to home so the next can open its game from the
 * menu. begin opens a game and reads its intro, round waits until a round takes input, pick moves
 * a cursor and confirms, and result checks the closing script text.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.QuizData;

/** The six mini-games of the home menu: banners, intro, three rounds, the result for the points won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    @BeforeClass
    public static void home() {
        Phone.toMainMenu(false);
        Phone.newGameToHome();
    }

    /** Opens the game, waits past its banners and reads its intro; returns when the first round is on. */
    private static void begin(int game) {
        Phone.openHome(game);
        // Mini-game screens are numbered from 13, so game 2 shows screen 15.
        Phone.waitFor("the mini-game", () -> Phone.screen() == 13 + game, 3000);
        Phone.waitFor("the intro", () -> Phone.flag("dialogActive"), 10000);
        // Entry 0 of each game's dialogs is its intro.
        assertEquals(DataLoader.miniGameDialogs[game][0], Phone.get(MainCanvas.class, "dialogText"));
        Phone.waitFor("the intro to be read", () -> {
            if (Phone.flag("dialogActive")) {
                Phone.press(Phone.FIRE);
            }
            return !Phone.flag("dialogActive");
        }, 5000);
    }

    private static void round() {
        // subState 3 is the point where a round takes an answer. The 20 seconds also cover the
        // banners between rounds.
        Phone.waitFor("a round", () -> Phone.integer("subState") == 3, 20000);
    }

    private static void pick(int index, int next) {
        // Presses next index times from where the cursor rests, then confirms; index 0 confirms
        // without moving.
        for (int i = 0; i < index; i++) {
            Phone.press(next);
        }
        Phone.press(Phone.FIRE);
    }

    /** Waits for the result script of the game and reads it to the home screen. */
    private static void result(int game, int entry) {
        // eventDone with an open dialog marks the result script. The tests expect entry 6 after
        // three wins and entry 5 after two.
        Phone.waitFor("the result", () -> Phone.flag("eventDone") && Phone.flag("dialogActive"), 30000);
        assertEquals(DataLoader.miniGameDialogs[game][entry], Phone.get(MainCanvas.class, "dialogText"));
        Phone.toHome();
    }

    @Test
    public void a_quizAnsweredRightThreeTimesGivesTheBestResult() {
        // Read before playing so the assert checks the gain of 8, not an absolute value.
        int study = MainCanvas.stats[0];
        begin(0);
        for (int r = 0; r < 3; r++) {
            round();
            int[] asked = (int[]) Phone.get(MainCanvas.class, "quizOrder");
            // asked maps the round to a question, and column 4 of that question holds its right
            // answer's index as text.
            pick(Integer.parseInt(QuizData.quizQuestions[asked[Phone.integer("quizRound")]][4]), Phone.DOWN);
        }
        result(0, 6);
        assertEquals("学识+08", study + 8, MainCanvas.stats[0]);
    }

    @Test
    public void b_colourGridRoundsAreWonByTheCellsColour() {
        begin(1);
        for (int r = 0; r < 3; r++) {
            round();
            Phone.waitFor("the grid to be hidden", () -> Phone.integer("frameCounter") >= 50, 10000);
            int[][] grid = (int[][]) Phone.get(MainCanvas.class, "gridColors");
            int[][] targets = (int[][]) Phone.get(MainCanvas.class, "targetCells");
            int[] target = targets[Phone.integer("targetIndex")];
            int[] choices = (int[]) Phone.get(MainCanvas.class, "paletteChoices");
            int answer = 0;
            while (choices[answer] != grid[target[0]][target[1]]) {
                answer++;
            }
            // the palette's cursor stays where the last round left it
            pick((answer - ((byte[]) Phone.get(MainCanvas.class, "colorInput"))[0] + 4) % 4, Phone.RIGHT);
        }
        result(1, 6);
    }

    @Test
    public void c_dressIsFoundAfterTheShuffle() {
        begin(2);
        for (int r = 0; r < 3; r++) {
            round();
            Phone.waitFor("the shuffle", () -> Phone.flag("swapReady"), 30000);
            byte[] order = (byte[]) Phone.get(MainCanvas.class, "swapOrder");
            int answer = 0;
            // The index that holds 1 in swapOrder is where the dress ended, and it equals the
            // number of RIGHT presses needed.
            while (order[answer] != 1) {
                answer++;
            }
            pick(answer, Phone.RIGHT);
        }
        result(2, 6);
    }

    @Test
    public void d_basketballScoresOnlyInTheMiddleOfThePowerBar() {
        begin(3);
        round();
        // the first throw at full power misses
        Phone.waitFor("full power", () -> Phone.integer("powerLevel") >= 44, 10000);
        Phone.press(Phone.FIRE);
        for (int r = 1; r < 3; r++) {
            round();
            // at least five frames before the level leaves the middle (18-33)
            Phone.waitFor("middle power", () -> {
                int level = Phone.integer("powerLevel");
                // The window is the five levels at the end of the middle range that the level is
                // heading to: 29-33 while rising, 18-22 while falling.
                return Phone.flag("powerRising") ? level >= 29 && level <= 33 : level >= 18 && level <= 22;
            }, 10000);
            Phone.press(Phone.FIRE);
        }
        result(3, 5);
        // Two wins out of three, because the first throw at full power missed.
        assertEquals(2, Phone.integer("powerWins"));
    }

    @Test
    public void e_giftGuessWithoutAnAnswerLosesTheRound() {
        begin(4);
        round();
        int[] order = (int[]) Phone.get(MainCanvas.class, "giftOrder");
        // Nothing is pressed while all three hints show, so the first round passes without an
        // answer.
        Phone.waitFor("every hint", () -> Phone.integer("giftHint") == 3, 15000);
        for (int r = 1; r < 3; r++) {
            round();
            // Column 8 of a gift question holds its right answer's index as text.
            pick(Integer.parseInt(QuizData.giftQuestions[order[Phone.integer("giftRound")]][8]), Phone.DOWN);
        }
        result(4, 5);
    }

    @Test
    public void f_pathEndsWonOrLost() {
        begin(5);
        round();
        // The path game is not steered. It may end either way, so pointWon chooses between entry 1
        // and entry 2.
        Phone.waitFor("the result", () -> Phone.flag("eventDone") && Phone.flag("dialogActive"), 60000);
        boolean won = Phone.flag("pointWon");
        assertEquals(DataLoader.miniGameDialogs[5][won ? 1 : 2], Phone.get(MainCanvas.class, "dialogText"));
        Phone.toHome();
        // Last test in name order, so this checks every runtime exception printed since the game
        // started.
        assertTrue(Phone.exceptions(), Phone.exceptions().isEmpty());
    }
}
