/*
 * Runs the whole game on one canvas as a screen state machine. run() ticks about every 80 ms,
 * updating input and forcing a repaint; paint() both advances the logic for the current screenId
 * and draws it. setScreen is the single transition point: it releases what the leaving screen
 * used, advances the in-game calendar after activities, and prepares the entering screen. Static
 * fields hold the shared game state: stats, per-girl affection, items, messages, the current date
 * and date appointments. Scripted dialogs parsed by loadScript and startDialog drive story scenes
 * and wrap each mini-game, and checkStoryEvent decides after each day or dialog which scripted
 * scene, if any, runs next.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import unnamed.PositionedSprite;
import unnamed.Rect;
import unnamed.Dialogs;
import unnamed.Fonts;
import unnamed.WeatherEffects;
import unnamed.ImageSet;
import unnamed.InputBuffer;
import unnamed.ItemData;
import unnamed.MusicPlayer;
import unnamed.QuizData;
import unnamed.SaveStore;
import unnamed.Tables;
import unnamed.TileMap;

/**
 * Every piece of game state is static, so the single instance mainly supplies the Canvas, Runnable
 * and CommandListener callbacks; static code that needs instance methods such as advanceDay goes
 * through the instance field set in the constructor.
 */
public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {
   /**
    * Selects the branch that paint and setScreen take; valid values run from 0 to 26 and only
    * setScreen changes it.
    */
   private static int screenId;
   /**
    * Written by setScreen before switching, so settings, help, about and exit can return to
    * whichever screen opened them, and so the leaving screen's cleanup case can be chosen.
    */
   private static int previousScreenId;
   public static Graphics currentGraphics;
   private static int frameCounter;
   /**
    * Phase inside the current screen, such as intro animation, round banner, play and result for
    * the mini-games; setScreen resets it to 0 on every transition.
    */
   private static int subState;
   public static String playerName;
   /**
    * Seven player values, each kept within 0 to 999 by addStat; index 6 is compared against item
    * costs and paid from in the shop, and index 5 loses 10 when screen 23 is confirmed.
    */
   public static short[] stats;
   /**
    * The values actually drawn on the home screen; animateStats moves them toward stats a little
    * each frame so changes appear to count up or down.
    */
   public static short[] displayStats;
   /**
    * Owned items keyed by String.valueOf of the item id held in stats[3]; stats[2] of each item is
    * its owned count.
    */
   public static Hashtable itemTable;
   /**
    * Three equipment slots holding item ids, -1 meaning empty; equipItem chooses the slot from the
    * item's kind 0, 1 or 2.
    */
   public static short[] equippedItemIds;
   /**
    * Fourteen sums of the bonus arrays of all equipped items, rebuilt from scratch by
    * recomputeStats; drawItems shows entries 8 to 13.
    */
   private static short[] statTotals;
   private static boolean hasNewMessage;
   /**
    * Note ids stored as strings, in the order advanceDay posted them; a note is negated once
    * opened, so its sign records read or unread.
    */
   public static Vector messageLog;
   /**
    * One affection value per girl, indexed like QuizData.girlNames and kept within 0 to 999 by
    * addAffection.
    */
   public static short[] affection;
   private static Date currentDate;
   private Calendar calendar;
   /**
    * The date fields are refreshed together from the calendar by advanceDay and when a save is
    * continued; dayOfWeek uses java.util.Calendar numbering, 1 for Sunday through 7 for Saturday.
    */
   private static int dayOfMonth;
   private static int year;
   private static int dayOfWeek;
   public static int month;
   /**
    * One row per girl: [girl index or -1 when nothing is booked, year, month, day of month,
    * place]; filled by the meeting screen and consumed by checkStoryEvent on the booked day.
    */
   public static int[][] schedule;
   private static Image numsImage;
   private static Image nums2Image;
   private static Image nums3Image;
   private static Image numsRedImage;
   private static Image numsBlueImage;
   private static Image timeImage;
   private static Image[] sceneImages;
   /**
    * Shared scratch rectangle {x, y, width, height}; most draw routines overwrite it with
    * Tables.getRect before each use.
    */
   private static short[] clipRect;
   public static MainCanvas instance;
   private static ListMenu menu;
   /**
    * Set when the canvas was hidden outside the pause screen; paint then shows only a continue
    * prompt until key mask 16384 is pressed.
    */
   public static boolean needsResume;
   /**
    * Clearing this ends the run loop, after which the MIDlet is destroyed.
    */
   private static boolean running;
   /**
    * Milliseconds of the current in-game date; continuing a save rebuilds currentDate from this
    * value right after SaveStore.load.
    */
   public static long timestamp;
   private static int daysInMonth;
   /**
    * Calendar cursor; viewDay is zero based, so the first of the month is 0.
    */
   private static int viewYear;
   private static int viewMonth;
   private static int viewDay;
   /**
    * Weekday, in Calendar numbering 1 to 7, of the first day of the viewed month; the calendar
    * grid and the weekend tests derive every other weekday from it.
    */
   private static int firstWeekday;
   /**
    * First weekend day after today, found by initCalendar(true); while booking a date the cursor
    * may not move to a day earlier than this.
    */
   private static int limitYear;
   private static int limitMonth;
   private static int limitDay;
   /**
    * One row per marker in the viewed month: [zero-based day, marker type, id], built by
    * buildEventGrid.
    */
   private static int[][] eventGrid;
   /**
    * Calendar cell geometry; drawCalendar replaces these defaults with the Tables rectangle each
    * frame.
    */
   private static int cellOriginX;
   private static int cellWidth;
   private static int cellHeight;
   private static Image splashImage;
   private static PositionedSprite animation;
   private static int animFrame;
   private static TileMap[] spriteSets;
   private static ImageSet[] assets;
   /**
    * Progress reported by the initial loading work; screen 26 waits until it reaches 100.
    */
   public static int loadProgress;
   /**
    * Percentage shown on screen 26; it rises by 2 per frame regardless of loadProgress, so the
    * screen lasts at least 50 frames.
    */
   private static int loadPercent;
   private static String[] menuItems;
   private static String[] pauseMenuItems;
   private static int menuIndex;
   private static boolean confirmDelete;
   private static boolean noSaveNotice;
   private static boolean subMenuOpen;
   static String[] helpLines;
   /**
    * Help pages of eight lines each; drawHelpText recomputes pageCount from helpLines every frame.
    */
   private static int pageCount;
   private static int pageIndex;
   /**
    * Counter advanced through incrementLoadCount; screen 10 leaves only once it reaches 100 and
    * loadTicks has too.
    */
   private static int loadCount;
   private static int loadTicks;
   /**
    * Step size for animateStats; it starts at 0 when the home screen is entered and grows by one
    * on every step, so large changes speed up as they go.
    */
   private static int statAnimSteps;
   /**
    * Home menu position kept while a sub-screen is open and restored when screen 9 is entered
    * again; new games reset it to 0.
    */
   private static int savedMenuIndex;
   /**
    * 0 or 1 for ordinary text lines, 2 for a choice list opened by '@'; decides both input
    * handling in updateDialog and layout in drawDialog.
    */
   private static byte textMode;
   /**
    * sceneIndex is the background being shown; sceneRequested is the one named by the latest '$'
    * marker, and updateDialog swaps the image once a fade-out completes.
    */
   private static int sceneIndex;
   private static int sceneRequested;
   /**
    * Index set by a '#' marker for the speaking character, -1 for none; it selects both the name
    * box and, when it is a girl index, the portrait.
    */
   private static int speakerIndex;
   private static int portraitFrame;
   /**
    * Raw script of the scene to play; lines are separated by '|' and split by loadScript.
    */
   private static String dialogText;
   private static String[] dialogLines;
   private static int dialogLineCount;
   /**
    * Line currently on screen; charStart and charEnd bound the slice visible right now, because
    * drawDialogText only fits two wrapped rows and cuts charEnd where it stops.
    */
   private static String currentLine;
   private static int lineIndex;
   private static int textColor;
   private static int savedColor;
   private static int charStart;
   private static int charEnd;
   private static short[] textRect;
   /**
    * Row picked in the most recent choice list; later '&' branch lines and several screens read it
    * to decide what follows.
    */
   private static int choiceIndex;
   /**
    * Options of the current choice list, drawn two at a time by drawChoices.
    */
   public static String[] textLines;
   /**
    * True while parsing a line that starts with '&', in which marker characters are kept as text
    * and the parts are alternatives indexed by choiceIndex.
    */
   private static boolean branchLine;
   /**
    * Set when a branch resolves to the literal text "stop"; updateDialog then ends the dialog at
    * once.
    */
   private static boolean dialogStop;
   /**
    * True while a script is playing; mini-game and event screens route input to updateDialog
    * instead of their own logic while it is set.
    */
   private static boolean dialogActive;
   /**
    * Indices of three different quiz questions, chosen when screen 13 is entered.
    */
   private static int[] quizOrder;
   private static int quizRound;
   private static int puzzleCorrect;
   private static int puzzleChoice;
   /**
    * Three-byte input state as described at initInput, used with readInput.
    */
   private static byte[] quizInput;
   /**
    * eventDone marks a screen whose closing dialog has started, so its end returns home;
    * eventFailed is the failure flag used by the swap and path games.
    */
   private static boolean eventDone;
   private static boolean eventFailed;
   /**
    * Frames spent in the current round; each game compares it with its own limit and the timer bar
    * is drawn in proportion to it.
    */
   private static int timerCount;
   /**
    * Eight 0xRRGGBB colors from which the grid puzzle and its answer palette are drawn.
    */
   private static int[] paletteColors;
   /**
    * Grid and palette origins; drawGridPuzzle overwrites these defaults with Tables rectangles
    * every frame.
    */
   private static int gridX;
   private static int gridY;
   private static int paletteX;
   private static int paletteY;
   /**
    * Hidden 4x4 colored grid for the memory puzzle, drawn with 32-pixel cells.
    */
   private static int[][] gridColors;
   /**
    * Three cells to recall, each [row, column, color drawn over the cell]; the drawn color stays
    * the placeholder set by shuffleTargets until nextTarget reveals the real one.
    */
   private static int[][] targetCells;
   private static int targetIndex;
   /**
    * Four distinct colors offered as answers; nextTarget guarantees that one matches the current
    * target.
    */
   private static int[] paletteChoices;
   private static int paletteCursor;
   private static byte[] colorInput;
   private static Image[] dressImages;
   private static int swapRound;
   private static int swapWins;
   private static byte[] swapInput;
   /**
    * Four fixed slot positions of the cups in the swap game; swapPos is reset to them after every
    * swap.
    */
   private static final int[][] swapStartPos;
   private static int[][] swapPos;
   /**
    * One entry per slot, 1 only for the slot hiding the winning item; updateSwap swaps entries as
    * it swaps positions.
    */
   private static byte[] swapOrder;
   private static boolean swapReady;
   /**
    * Swaps still to perform in the current shuffle, starting at 15.
    */
   private static int swapSteps;
   private static boolean swapMoving;
   private static boolean swapMovingX;
   private static boolean swapMovingY;
   /**
    * The two slots being exchanged and the per-frame step toward each other on each axis.
    */
   private static int swapFrom;
   private static int swapTo;
   private static int swapDx;
   private static int swapDy;
   /**
    * Height of the power bar, 0 to 50; drawPower moves it by 2 per frame, reversing at each end
    * while powerRising tracks the direction.
    */
   private static int powerLevel;
   private static boolean powerRising;
   private static int powerBarY;
   /**
    * Result chosen when the player fires, 3, 4 or 5; it is both the Tables entry drawn and the
    * animation awaited, and only 4 scores a win.
    */
   private static int powerState;
   private static Image powerImage;
   private static int powerRound;
   private static int powerWins;
   private static int[] giftOrder;
   private static int giftRound;
   private static int giftWins;
   private static int giftHint;
   private static byte[] giftInput;
   private static int guess;
   /**
    * Six 10x10 path maps; cell codes follow the comment at initPointMap, and every map keeps its
    * cells in rows 1 to 5 and columns 2 to 6.
    */
   private static final byte[][][] pointMaps;
   private static int pointMapIndex;
   /**
    * Working copy of the chosen map, in which turn cells may be flipped between 8 and -8.
    */
   private static byte[][] pointGrid;
   /**
    * Runner direction 1 to 4 and its cell; the pixel offsets track movement within the cell.
    */
   private static byte pointDir;
   private static int pointRow;
   private static int pointCol;
   private static int pointOffsetX;
   private static int pointOffsetY;
   private static boolean pointWon;
   /**
    * Number of turn cells in the map; pointCells lists their [row, column] in scan order and
    * pointSelect cycles through them.
    */
   private static byte pointTargets;
   private static int[][] pointCells;
   private static byte[] pointSelect;
   private static byte pointSelected;
   private static Image pointStartImage;
   private static Image pointEndImage;
   private static Image pointPathImage;
   private static Image pointLeftImage;
   private static Image pointRightImage;
   private static Image pointStepImage;
   /**
    * Cell size for the path map, replaced on entry by the size of the path image.
    */
   private static int pointCellWidth;
   private static int pointCellHeight;
   /**
    * Input states for the meeting screen's top menu and its profile browser.
    */
   private static byte[] meetingMenuInput;
   private static byte[] profileInput;
   /**
    * Top-menu row of the meeting screen; the show flags below select which of its sub-views is
    * active.
    */
   private static int menuCursor;
   private static boolean showingDateList;
   private static boolean showingMessages;
   private static boolean emptyNotice;
   private static boolean messageOpen;
   private static boolean showingProfiles;
   private static int profileCursor;
   /**
    * True once a date target is chosen, switching updateMeeting to the booking steps driven by
    * subState.
    */
   private static boolean inMeetingFlow;
   /**
    * Id from the date list; values not below the number of girls take a separate branch in
    * updateMeeting.
    */
   private static int dateTarget;
   private static int datePlace;
   private static byte[] placeInput;
   private static byte[] backpackInput;
   /**
    * Backpack tab 0 to 3, mapped to menu categories 5 to 8.
    */
   private static int backpackTab;
   private static boolean confirmEquip;
   private static boolean confirmUse;
   private static byte[] buyInput;
   private static int buyCursor;
   private static boolean confirmBuy;
   private static boolean notEnoughMoney;
   private static boolean birthdayPending;
   /**
    * Girl whose birthday is today, set by checkBirthday; startBirthday and updateBirthday read her
    * options from DataLoader.birthdayOptions.
    */
   private static int birthdayGirl;
   /**
    * Owned items of kind 4 gathered when a birthday starts; the choice list offers them in this
    * order.
    */
   private static Vector ownedGifts;
   private static int giftChoice;
   private static boolean storyPending;
   /**
    * Set when a story entry 1 to 9 plays; entering the home screen while set returns to the main
    * menu.
    */
   private static boolean endingReached;
   /**
    * Read from the application properties in the constructor and decides whether the splash and
    * exit views of SplashCanvas are used.
    */
   private static boolean showGplus;
   public static boolean started;
   private static SplashCanvas gplusView;
   private static boolean showingMoreGame;
   /**
    * Two copies of the same property value; the main menu entry uses the first, the exit view uses
    * the second.
    */
   private static String gplusUrl;
   private static String gplusUrlCopy;
   private static boolean gplusNoSound;

   static {
      playerName = "";
      stats = new short[7];
      displayStats = new short[7];
      itemTable = new Hashtable();
      equippedItemIds = new short[3];
      statTotals = new short[14];
      hasNewMessage = false;
      messageLog = new Vector(10);
      // Sized from QuizData.girlNames, so the girl list must be loaded before this class
      // initialises.
      affection = new short[QuizData.girlNames.length];
      // Starts outside the range 1 to 12 until resetGame or a loaded save sets a real month.
      month = 13;
      schedule = new int[QuizData.girlNames.length][5];
      sceneImages = new Image[12];
      clipRect = new short[4];
      menu = ListMenu.INSTANCE;
      needsResume = false;
      running = true;
      // Calendar cell defaults in pixels; drawCalendar replaces them with layout values.
      cellOriginX = 36;
      cellWidth = 30;
      cellHeight = 36;
      animFrame = 0;
      spriteSets = new TileMap[1];
      assets = new ImageSet[15];
      // Seven main-menu labels; their order matches the menuIndex cases of screen 3.
      menuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u8bbe\u7f6e",
            "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
      // Four pause-menu labels matching the menuIndex cases of screen 11.
      pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
      subMenuOpen = false;
      pageIndex = 0;
      statAnimSteps = 0;
      savedMenuIndex = 0;
      textMode = 0;
      speakerIndex = -1;
      portraitFrame = 0;
      choiceIndex = 0;
      branchLine = true;
      dialogStop = false;
      dialogActive = false;
      quizOrder = new int[3];
      quizRound = 0;
      quizInput = new byte[3];
      eventDone = false;
      eventFailed = false;
      // Colors in 0xRRGGBB form as passed to Graphics.setColor.
      paletteColors = new int[]{16711680, 16776960, 65280, 65535, 255, 16711935, 10526880, 13609330};
      gridX = 64;
      gridY = 32;
      paletteX = 90;
      paletteY = 240;
      gridColors = new int[4][4];
      targetCells = new int[3][3];
      paletteChoices = new int[4];
      colorInput = new byte[3];
      swapInput = new byte[3];
      // Slot 0 left, 1 top, 2 bottom, 3 right, as x and y pairs; startSwap divides the distance
      // between two slots by four.
      swapStartPos = new int[][]{{10, 100}, {100, 60}, {100, 150}, {190, 100}};
      swapPos = new int[4][2];
      swapOrder = new byte[4];
      swapReady = false;
      swapMoving = false;
      swapMovingX = false;
      swapMovingY = false;
      powerRising = false;
      powerRound = 0;
      powerWins = 0;
      giftOrder = new int[3];
      giftInput = new byte[3];
      // Each map has exactly one start cell with a direction code and one goal cell 9, surrounded
      // by empty cells 0 that end the run when entered.
      pointMaps = new byte[][][]{{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 6, 6, 8, 6, 8, 0, 0, 0},
            {0, 0, 9, 6, 6, 6, 6, 0, 0, 0}, {0, 0, 8, 6, 8, 6, 8, 0, 0, 0}, {0, 0, 6, 6, 6, 6, 6, 0, 0, 0},
            {0, 0, 6, 6, 3, 6, 6, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 9, 6, 8, 6, 8, 0, 0, 0}, {0, 0, 8, 6, 8, 6, 6, 0, 0, 0},
            {0, 0, 8, 6, 8, 6, 8, 0, 0, 0}, {0, 0, 6, 6, 6, 6, 6, 0, 0, 0}, {0, 0, 6, 6, 3, 6, 6, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 8, 8, 8, 6, 8, 0, 0, 0}, {0, 0, 6, 9, 6, 6, 6, 0, 0, 0},
            {0, 0, 8, 6, 8, 6, 8, 0, 0, 0}, {0, 0, 6, 6, 6, 6, 6, 0, 0, 0}, {0, 0, 6, 6, 6, 6, 3, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 8, 6, 6, 6, 8, 0, 0, 0}, {0, 0, 8, 8, 6, 6, 6, 0, 0, 0},
            {0, 0, 6, 6, 9, 6, 8, 0, 0, 0}, {0, 0, 8, 8, 6, 6, 6, 0, 0, 0}, {0, 0, 8, 6, 6, 6, 4, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 9, 6, 6, 6, 8, 0, 0, 0}, {0, 0, 6, 8, 6, 8, 6, 0, 0, 0},
            {0, 0, 6, 8, 6, 6, 4, 0, 0, 0}, {0, 0, 6, 6, 6, 8, 8, 0, 0, 0}, {0, 0, 8, 6, 6, 6, 8, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 8, 6, 8, 6, 6, 0, 0, 0}, {0, 0, 6, 6, 8, 6, 8, 0, 0, 0},
            {0, 0, 6, 2, 6, 6, 8, 0, 0, 0}, {0, 0, 6, 6, 6, 6, 6, 0, 0, 0}, {0, 0, 9, 6, 6, 6, 8, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}};
      pointGrid = new byte[10][10];
      pointDir = 3;
      // Defaults only; initPointMap sets the runner from the start cell of the chosen map.
      pointRow = 7;
      pointCol = 4;
      pointOffsetX = 0;
      pointOffsetY = 0;
      pointWon = false;
      pointTargets = 0;
      pointSelect = new byte[3];
      pointSelected = 0;
      pointCellWidth = 16;
      pointCellHeight = 16;
      meetingMenuInput = new byte[3];
      profileInput = new byte[3];
      showingDateList = false;
      showingMessages = false;
      emptyNotice = false;
      messageOpen = false;
      showingProfiles = false;
      inMeetingFlow = false;
      placeInput = new byte[3];
      backpackInput = new byte[3];
      confirmUse = false;
      buyInput = new byte[3];
      confirmBuy = false;
      notEnoughMoney = false;
      birthdayPending = false;
      storyPending = false;
      endingReached = false;
      showGplus = true;
      started = true;
      showingMoreGame = false;
      gplusNoSound = false;
   }

   /**
    * Reads the splash and link options from the application properties, constructs the data
    * loaders and sounds, enters screen 0 and only then starts the frame thread, so the first paint
    * sees every table ready.
    */
   public MainCanvas() {
      // Property values are trimmed, and parseBool accepts "true" in any case or "1".
      showGplus = parseBool(getAppProperty("is-show-gplus", "true"));
      gplusUrl = gplusUrlCopy = getAppProperty("gplus-url",
            "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
      gplusNoSound = parseBool(getAppProperty("gplus-no-sound", "false"));
      // Set before anything else because static code reaches instance methods through it.
      instance = this;
      new DataLoader();
      ItemData.init();
      MusicPlayer.enabled = false;
      MusicPlayer.loadSounds("/bin/Sound.bin", (byte) 1);
      // Screen 0 has no entry setup, so this only records the starting state for the first paint.
      setScreen(0);
      new Tables();
      new Thread(this).start();
   }

   /**
    * Adds a signed amount and clamps the result to 0..999; for example 995 plus 10 becomes 999 and
    * 3 minus 8 becomes 0.
    */
   private static void addStat(int index, int amount) {
      stats[index] += amount;
      if (stats[index] < 0) {
         stats[index] = 0;
         return;
      }
      if (stats[index] > 999) {
         stats[index] = 999;
      }
   }

   /**
    * Same clamping as addStat, applied to one girl's affection.
    */
   private static void addAffection(int index, int amount) {
      affection[index] += amount;
      if (affection[index] < 0) {
         affection[index] = 0;
         return;
      }
      if (affection[index] > 999) {
         affection[index] = 999;
      }
   }

   /**
    * Rebuilds statTotals from nothing: zero all fourteen entries, then add the bonus array of each
    * occupied slot. Every equipped id has to be present in itemTable, since the lookup result is
    * used directly.
    */
   private static void recomputeStats() {
      for (int i = 0; i < statTotals.length; i++) {
         statTotals[i] = 0;
      }
      for (int slot = 0; slot < equippedItemIds.length; slot++) {
         if (equippedItemIds[slot] != -1) {
            Item item = (Item) itemTable.get(String.valueOf(equippedItemIds[slot]));
            short[] bonus = item.getBonusStats();
            for (int i = 0; i < statTotals.length; i++) {
               statTotals[i] += bonus[i];
            }
         }
      }
   }

   /**
    * Stores the id as text so it can later be negated in place to mark it read; it always returns
    * true.
    */
   public static boolean addMessage(int messageId) {
      messageLog.addElement(String.valueOf(messageId));
      return true;
   }

   /**
    * Items are matched by name, not id: a repeat purchase raises the count of the owned entry,
    * capped at 999, and only an unseen name is added under its own id.
    */
   private static boolean addItem(Item newItem) {
      Enumeration keys = itemTable.keys();
      while (keys.hasMoreElements()) {
         String key = (String) keys.nextElement();
         Item owned = (Item) itemTable.get(key);
         if (owned.getName().equals(newItem.getName())) {
            owned.stats[2]++;
            if (owned.stats[2] > 999) {
               owned.stats[2] = 999;
            }
            return true;
         }
      }
      // The passed object itself becomes the owned entry, its count starting from whatever
      // stats[2] held plus one.
      newItem.stats[2]++;
      itemTable.put(String.valueOf(newItem.stats[3]), newItem);
      System.out.println("\u589e\u52a0\u7269\u54c1\uff1a " + newItem.getName());
      return true;
   }

   /**
    * Equips an item into the slot chosen by its kind 0 to 2, first taking back the bonuses of
    * whatever sat there. Bonus entries below 8 go to affection and entries from 8 go to stats
    * shifted down by 8, so entry 9 with value 5 adds 5 to stats[1].
    */
   private boolean equipItem(Item selected) {
      if (selected == null) {
         return false;
      }
      short itemId = selected.stats[3];
      // The owned entry is looked up again by id, so the counts and bonuses used are those stored
      // in itemTable.
      Item item = (Item) itemTable.get(String.valueOf(itemId));
      int slot = -1;
      switch (item.getKind()) {
         case 0:
            slot = 0;
            break;
         case 1:
            slot = 1;
            break;
         case 2:
            slot = 2;
            break;
         default:
            break;
      }
      // Removing the old item's bonuses before applying the new one keeps stats from counting
      // both; recomputeStats then rebuilds the totals without it.
      if (equippedItemIds[slot] != -1) {
         short oldId = equippedItemIds[slot];
         Item oldItem;
         if ((oldItem = (Item) itemTable.get(String.valueOf(oldId))) != null) {
            int oldSlot = -1;
            switch (oldItem.getKind()) {
               case 0:
                  oldSlot = 0;
                  break;
               case 1:
                  oldSlot = 1;
                  break;
               case 2:
                  oldSlot = 2;
                  break;
               default:
                  break;
            }
            equippedItemIds[oldSlot] = -1;
            short[] oldBonus = oldItem.getBonusStats();
            for (int i = 0; i < oldBonus.length; i++) {
               if (oldBonus[i] != 0) {
                  if (i < 8) {
                     addAffection(i, -oldBonus[i]);
                  } else {
                     addStat(i - 8, -oldBonus[i]);
                  }
               }
            }
            recomputeStats();
         }
      }
      // Slot is overwritten even when the same item is re-equipped, in which case its bonus is
      // removed and added back.
      equippedItemIds[slot] = itemId;
      short[] bonus = item.getBonusStats();
      for (int i = 0; i < bonus.length; i++) {
         if (bonus[i] != 0) {
            if (i < 8) {
               addAffection(i, bonus[i]);
            } else {
               addStat(i - 8, bonus[i]);
            }
         }
      }
      recomputeStats();
      return true;
   }

   /**
    * Consumes one of the item and applies bonus entries 8 to 13 to stats 0 to 5; stats[6] is never
    * touched because the loop stops one short of stats.length. The entry is removed when its count
    * reaches zero, and the menu is reloaded so the list matches.
    */
   private boolean useItem(Item selected) {
      short itemId = selected.stats[3];
      Item item;
      // Returns false without effect when the owned count is already zero.
      if ((item = (Item) itemTable.get(String.valueOf(itemId))).stats[2] > 0) {
         item.stats[2]--;
         short[] bonus = item.getBonusStats();
         for (int i = 0; i < stats.length - 1; i++) {
            if (bonus[i + 8] != 0) {
               addStat(i, bonus[i + 8]);
            }
         }
         if (item.stats[2] <= 0) {
            itemTable.remove(String.valueOf(itemId));
         }
         menu.reloadItems();
         return true;
      }
      return false;
   }

   /**
    * Called once per tick from run via repaint and serviceRepaints; each case updates the state of
    * its screen, then draws only if that logic did not call setScreen.
    */
   protected final void paint(Graphics graphics) {
      // The splash view is created once, on the first frame of screen 0, and this canvas draws
      // nothing further while started stays true.
      if (showGplus && screenId == 0 && started) {
         if (gplusView != null) {
            return;
         }
         gplusView = new SplashCanvas(CMIDlet.midlet, CMIDlet.canvas, 240, 320, !gplusNoSound);
      }
      if (showGplus) {
         if (started) {
            return;
         }
         // After leaving from the exit screen with the splash option on, only the closing view is
         // drawn until keyPressed stops the game.
         if (showingMoreGame) {
            SplashCanvas.drawMoreGame(graphics, 240, 320);
            return;
         }
      }
      if (!running) {
         return;
      }
      currentGraphics = graphics;
      // Resume gate after the canvas was hidden; nothing else runs until mask 16384 is seen.
      if (needsResume) {
         if (InputBuffer.isPressed(16384)) {
            needsResume = false;
         }
         fillScreen(graphics, 0);
         graphics.setFont(Fonts.normal);
         GameUtils.drawOutlinedString(graphics, "\u63095\u952e\u6216\u4e2d\u95f4\u952e\u7ee7\u7eed  ", 120, 160, Graphics.TOP | Graphics.HCENTER, 16777215, 9262607);
         return;
      }
      // Restarts the current song if it stopped, except on the pause screen and on settings or
      // help opened from pause, where music is meant to stay off.
      if (!needsResume && MusicPlayer.enabled && screenId != 11 && (previousScreenId != 11 || screenId != 5 && screenId != 4)
            && (MusicPlayer.player == null || MusicPlayer.player != null && MusicPlayer.player.getState() != Player.STARTED)) {
         MusicPlayer.playSong(MusicPlayer.getCurrentSong(), -1);
      }
      // Refreshes the effect flags each frame; the home screen uses entry 2 to ignore input during
      // a transition.
      WeatherEffects.effectEnabled = WeatherEffects.getValues();
      graphics.setFont(Fonts.normal);
      switch (screenId) {
         // Splash: 20 frames at about 80 ms each, roughly 1.6 seconds, or an immediate move on
         // when the splash view is in use.
         case 0:
            if (showGplus) {
               setScreen(1);
               return;
            }
            if (++frameCounter >= 20) {
               setScreen(1);
            }
            // This check recurs in every case: after setScreen, the frame is not drawn and the new
            // screen draws on the next tick.
            if (screenId == 0) {
               fillScreen(graphics, 16777215);
               return;
            }
            break;
         case 1:
            // Sound prompt: confirm turns music on, mask 8192 turns it off; with the splash view
            // active, music is switched on without asking.
            if (showGplus) {
               MusicPlayer.playSong(0, -1);
               setScreen(2);
               return;
            }
            if (InputBuffer.isPressed(20480)) {
               MusicPlayer.enabled = true;
               MusicPlayer.playSong(0, -1);
               setScreen(2);
            } else if (InputBuffer.isPressed(8192)) {
               MusicPlayer.enabled = false;
               setScreen(2);
            }
            if (screenId == 1) {
               fillScreen(graphics, 0);
               return;
            }
            break;
         case 2:
            // Intro sequence: whenever the animation reports flag 4, the next of frames 1 to 4 is
            // started with a fresh fade; after frame 4, or when mask 8192 skips, loading begins.
            if (animation.hasFlag(4)) {
               if (++animFrame < 5) {
                  WeatherEffects.startFade((byte) 0, 0, 2000);
                  animation.setAnimation(animFrame);
               } else {
                  setScreen(26);
               }
            }
            if (InputBuffer.isPressed(8192)) {
               setScreen(26);
            }
            if (screenId == 2) {
               fillScreen(graphics, 0);
               // The sprite needs its image sets published through TileMap before drawing.
               TileMap.imageSets = assets;
               animation.paintAtPosition(graphics);
               animation.tick();
               WeatherEffects.render(graphics);
               GameUtils.drawOutlinedString(graphics, "\u8df3\u8fc7", 240, 320 - Fonts.lineHeight, Graphics.TOP | Graphics.RIGHT, 16711680, 16777215);
               return;
            }
            break;
         case 3:
            // Main menu: an open message box takes all input first, so the list moves only when
            // neither confirmDelete nor noSaveNotice is set.
            if (confirmDelete) {
               if (InputBuffer.isPressed(20480)) {
                  SaveStore.deleteStore("LoveD");
                  setDefaultName();
                  resetGame();
                  setScreen(10);
               } else if (InputBuffer.isPressed(8192)) {
                  confirmDelete = false;
               }
            } else if (noSaveNotice) {
               if (InputBuffer.isPressed(8192)) {
                  noSaveNotice = false;
               }
            } else if (!confirmDelete && !noSaveNotice) {
               moveMenuSelection(menuItems.length, 1);
               if (InputBuffer.isPressed(20480)) {
                  switch (menuIndex) {
                     case 0:
                        // A new game over an existing save asks first; confirming deletes the
                        // store before resetting.
                        if (SaveStore.hasSave()) {
                           confirmDelete = true;
                           break;
                        }
                        setDefaultName();
                        resetGame();
                        setScreen(10);
                        break;
                     case 1:
                        if (SaveStore.hasSave()) {
                           // Continue: load the save, then rebuild the calendar fields from the
                           // restored timestamp; Calendar.MONTH is zero based, hence the plus one.
                           SaveStore.load("LoveD", 1);
                           currentDate = new Date(timestamp);
                           instance.calendar = Calendar.getInstance();
                           instance.calendar.setTime(currentDate);
                           timestamp = currentDate.getTime();
                           year = instance.calendar.get(Calendar.YEAR);
                           month = instance.calendar.get(Calendar.MONTH) + 1;
                           dayOfMonth = instance.calendar.get(Calendar.DAY_OF_MONTH);
                           dayOfWeek = instance.calendar.get(Calendar.DAY_OF_WEEK);
                           // Clears the seen flags of story entries 1 to 9, the entries that set
                           // endingReached, so they may be offered again after loading.
                           for (int i = 1; i <= 9; i++) {
                              DataLoader.eventSeen[i] = false;
                           }
                           setScreen(10);
                           break;
                        }
                        noSaveNotice = true;
                        break;
                     case 2:
                        // Opening the link also stops the game loop.
                        platformRequest(CMIDlet.midlet, gplusUrl);
                        break;
                     case 3:
                        setScreen(4);
                        break;
                     case 4:
                        setScreen(5);
                        break;
                     case 5:
                        setScreen(6);
                        break;
                     case 6:
                        setScreen(7);
                        break;
                     default:
                        break;
                  }
               }
            }
            if (screenId == 3) {
               drawMainMenu(graphics);
               return;
            }
            break;
         case 4:
            // Settings: row 0 turns music on and plays the current song, any other row turns it
            // off; either choice returns to the previous screen.
            moveMenuSelection(QuizData.settingOptions.length, 0);
            if (InputBuffer.isPressed(20480)) {
               if (menuIndex == 0) {
                  MusicPlayer.enabled = true;
                  MusicPlayer.playSong(MusicPlayer.getCurrentSong(), -1);
               } else {
                  MusicPlayer.enabled = false;
                  MusicPlayer.stopSong();
               }
               setScreen(previousScreenId);
            }
            if (screenId == 4) {
               fillScreen(graphics, 14151421);
               Tables.drawEntry(graphics, 20, 1, -1);
               Tables.drawEntry(graphics, 20, 2 + menuIndex, -1);
               drawSoftKeys(graphics, "\u786e\u5b9a", null);
               return;
            }
            break;
         case 5:
            // Help: masks 8 and 4 page forward and back, clamped at both ends.
            if (InputBuffer.isPressed(8192)) {
               setScreen(previousScreenId);
            } else if (InputBuffer.isPressed(8)) {
               if (pageIndex < pageCount - 1) {
                  pageIndex++;
               }
            } else if (InputBuffer.isPressed(4) && pageIndex > 0) {
               pageIndex--;
            }
            if (screenId == 5) {
               fillScreen(graphics, 14151421);
               Tables.drawEntry(graphics, 18, 1, -1);
               drawHelpText(graphics);
               graphics.setFont(Fonts.smallFont);
               drawSoftKeys(graphics, null, "\u8fd4\u56de");
               return;
            }
            break;
         case 6:
            // Credits scroll: frameCounter grows by 2 per frame and text is drawn at 320 minus
            // twice that, about 4 pixels per frame upward. With 10 lines the scroll restarts once
            // frameCounter reaches 300, since 600 minus 320 equals 10 times 28.
            frameCounter += 2;
            if (InputBuffer.isPressed(8192)) {
               setScreen(previousScreenId);
            }
            if (screenId == 6) {
               fillScreen(graphics, 14151421);
               Tables.drawEntry(graphics, 19, 1, -1);
               clipRect = Tables.getRect(19, 2);
               graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
               if (helpLines != null) {
                  GameUtils.drawTextLines(helpLines, 120, 320 - (frameCounter << 1), 6684672, -1, Graphics.BOTTOM | Graphics.HCENTER);
               }
               if ((frameCounter << 1) - 320 >= helpLines.length * 28) {
                  frameCounter = 0;
               }
               drawSoftKeys(graphics, null, "\u8fd4\u56de");
               return;
            }
            break;
         case 7:
            // Exit: confirm stops music, then either shows the closing splash view or ends the
            // loop directly.
            if (InputBuffer.isPressed(20480)) {
               MusicPlayer.stopSong();
               if (showGplus) {
                  showingMoreGame = true;
               } else {
                  running = false;
               }
            } else if (InputBuffer.isPressed(8192)) {
               setScreen(previousScreenId);
            }
            if (screenId == 7) {
               fillScreen(graphics, 14151421);
               GameUtils.drawOutlinedString(graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16764672, 9262607);
               drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
               return;
            }
            break;
         case 8:
            // Screen 8 neither updates nor draws anything.
            if (screenId == 8) {
               return;
            }
            break;
         case 9:
            // Home: input is ignored while a transition is running or the shown stats are still
            // animating, which also keeps menu moves from cutting an animation short.
            if (WeatherEffects.effectEnabled[2] <= 0 && !animateStats()) {
               if (InputBuffer.isPressed(4096)) {
                  setScreen(11);
               } else {
                  moveMenuSelection(QuizData.homeMenu.length, 0);
                  if (InputBuffer.isPressed(16384)) {
                     // Rows 0 to 10 open screens 13 to 23 in order, and row 11 opens the pause
                     // menu.
                     switch (menuIndex) {
                        case 0:
                           setScreen(13);
                           break;
                        case 1:
                           setScreen(14);
                           break;
                        case 2:
                           setScreen(15);
                           break;
                        case 3:
                           setScreen(16);
                           break;
                        case 4:
                           setScreen(17);
                           break;
                        case 5:
                           setScreen(18);
                           break;
                        case 6:
                           setScreen(19);
                           break;
                        case 7:
                           setScreen(20);
                           break;
                        case 8:
                           setScreen(21);
                           break;
                        case 9:
                           setScreen(22);
                           break;
                        case 10:
                           setScreen(23);
                           break;
                        case 11:
                           setScreen(11);
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
            if (screenId == 9) {
               drawScene(graphics);
               return;
            }
            break;
         case 10:
            // Loading a game: waits until loadTicks reaches 100, which takes 50 frames, and until
            // loadCount reaches 100, then plays any pending story scene before the home screen.
            frameCounter++;
            loadTicks += 2;
            if (loadTicks >= 100 && loadCount >= 100) {
               MusicPlayer.playSong(1, -1);
               if (checkStoryEvent()) {
                  setScreen(12);
               } else {
                  setScreen(9);
               }
            }
            if (screenId == 10) {
               fillScreen(graphics, 0);
               Tables.drawEntry(graphics, 22, 1, -1);
               return;
            }
            break;
         case 11:
            // Pause menu: row 3 opens a confirmation; confirming returns to the main menu with the
            // title song and clears queued input so the same press does not select there too.
            if (!subMenuOpen) {
               moveMenuSelection(pauseMenuItems.length, 1);
               if (InputBuffer.isPressed(20480)) {
                  switch (menuIndex) {
                     case 0:
                        setScreen(9);
                        break;
                     case 1:
                        setScreen(4);
                        break;
                     case 2:
                        setScreen(5);
                        break;
                     case 3:
                        subMenuOpen = true;
                        break;
                     default:
                        break;
                  }
               }
            } else if (InputBuffer.isPressed(20480)) {
               subMenuOpen = false;
               MusicPlayer.playSong(0, -1);
               setScreen(3);
               InputBuffer.reset();
            } else if (InputBuffer.isPressed(8192)) {
               subMenuOpen = false;
            }
            if (screenId == 11) {
               fillScreen(graphics, 14151421);
               Tables.drawEntry(graphics, 21, 1, -1);
               Tables.drawEntry(graphics, 21, 2 + menuIndex, -1);
               if (subMenuOpen) {
                  Tables.drawEntry(graphics, 21, 6, -1);
               }
               drawSoftKeys(graphics, "\u786e\u5b9a", null);
               return;
            }
            break;
         case 12:
            // Story scene: updateDialog advances it and calls setScreen itself when the script
            // ends.
            updateDialog(false, false);
            if (screenId == 12) {
               drawDialog(graphics, false);
               return;
            }
            break;
         case 13:
            // Mini-games share one flow: subState 0 plays the intro animation, 1 the round banner,
            // 2 a ready animation, 3 is play, 4 the right or wrong animation chosen by
            // puzzleChoice, 5 the final result. The closing dialog is entry 3 plus the number of
            // wins, and because eventDone is set with it, returning home happens when that dialog
            // closes.
            if (dialogActive) {
               updateDialog(true, false);
               if (eventDone && !dialogActive) {
                  setScreen(9);
               }
            } else {
               switch (subState) {
                  case 0:
                     if (Tables.isAnimDone(7, 12, 0, 3)) {
                        subState = 1;
                        startDialog(DataLoader.miniGameDialogs[0][0]);
                        Tables.startAnim(7, 13, 0, 3);
                     }
                     break;
                  case 1:
                     if (Tables.isAnimDone(7, 13, 0, 3 + quizRound)) {
                        subState = 2;
                        Tables.startAnim(7, 13, 0, 0);
                     }
                     break;
                  case 2:
                     if (Tables.isAnimDone(7, 13, 0, 0)) {
                        subState = 3;
                     }
                     break;
                  case 3: {
                     int key = readInput(quizInput);
                     guess = quizInput[0];
                     // The quiz allows 150 frames, about 12 seconds, per question; running out
                     // counts as a wrong answer.
                     if (++timerCount > 150) {
                        subState = 4;
                        puzzleChoice = 1;
                        Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        quizRound++;
                        quizInput[0] = 0;
                        // After the third question the round index is clamped back to 2 so the
                        // banner and text lookups stay in range while the final animation plays.
                        if (quizRound > quizOrder.length - 1) {
                           subState = 5;
                           quizRound = quizOrder.length - 1;
                        }
                        timerCount = 0;
                     }
                     if (key == -1) {
                        // Column 4 of a question holds the index of the right answer as text;
                        // columns 0 to 2 are the answers and column 3 the question.
                        if (quizInput[0] == Integer.parseInt(QuizData.quizQuestions[quizOrder[quizRound]][4])) {
                           puzzleCorrect++;
                           subState = 4;
                           puzzleChoice = 0;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        } else {
                           subState = 4;
                           puzzleChoice = 1;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        }
                        quizRound++;
                        quizInput[0] = 0;
                        if (quizRound > quizOrder.length - 1) {
                           subState = 5;
                           quizRound = quizOrder.length - 1;
                        }
                        timerCount = 0;
                     }
                     break;
                  }
                  case 4:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        subState = 1;
                        Tables.startAnim(7, 13, 0, 3 + quizRound);
                     }
                     break;
                  case 5:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        startDialog(DataLoader.miniGameDialogs[0][3 + puzzleCorrect]);
                        eventDone = true;
                     }
                     break;
                  default:
                     break;
               }
            }
            if (screenId == 13) {
               drawQuiz(graphics);
               return;
            }
            break;
         case 14:
            if (dialogActive) {
               updateDialog(true, false);
               if (eventDone && !dialogActive) {
                  setScreen(9);
               }
            } else {
               // Counts frames on every phase of this game while no dialog is open; it restarts
               // from 0 at the end of the intro animation.
               frameCounter++;
               switch (subState) {
                  case 0:
                     if (Tables.isAnimDone(7, 12, 0, 0)) {
                        frameCounter = 0;
                        shuffleTargets();
                        nextTarget(true);
                        subState = 1;
                        startDialog(DataLoader.miniGameDialogs[1][0]);
                        Tables.startAnim(7, 13, 0, 3);
                     }
                     break;
                  case 1:
                     if (Tables.isAnimDone(7, 13, 0, 3 + targetIndex)) {
                        subState = 2;
                        Tables.startAnim(7, 13, 0, 0);
                     }
                     break;
                  case 2:
                     if (Tables.isAnimDone(7, 13, 0, 0)) {
                        subState = 3;
                     }
                     break;
                  case 3:
                     // the grid is shown alone for the first 50 frames
                     if (frameCounter >= 50) {
                        int key = readInput(colorInput);
                        // Each target allows 100 frames; timing out scores as wrong and moves on
                        // as if an answer had been given.
                        if (++timerCount > 100) {
                           subState = 4;
                           puzzleChoice = 1;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                           if (targetIndex >= targetCells.length - 1) {
                              targetIndex = targetCells.length - 1;
                              subState = 5;
                              break;
                           }
                           nextTarget(false);
                           timerCount = 0;
                        }
                        // The palette cursor follows the input cursor every frame so the highlight
                        // is drawn on the current choice.
                        paletteCursor = colorInput[0];
                        if (key == -1) {
                           // The chosen palette color must equal the grid color under the current
                           // target cell.
                           if (paletteChoices[paletteCursor] != gridColors[targetCells[targetIndex][0]][targetCells[targetIndex][1]]) {
                              subState = 4;
                              puzzleChoice = 1;
                              Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                           } else {
                              puzzleCorrect++;
                              subState = 4;
                              puzzleChoice = 0;
                              Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                           }
                           // The third target ends the game; otherwise nextTarget reveals the
                           // answered cell and deals new colors.
                           if (targetIndex >= targetCells.length - 1) {
                              targetIndex = targetCells.length - 1;
                              subState = 5;
                              break;
                           }
                           nextTarget(false);
                           timerCount = 0;
                        }
                     }
                     break;
                  case 4:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        subState = 1;
                        Tables.startAnim(7, 13, 0, 3 + targetIndex);
                     }
                     break;
                  case 5:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        startDialog(DataLoader.miniGameDialogs[1][3 + puzzleCorrect]);
                        eventDone = true;
                     }
                     break;
                  default:
                     break;
               }
            }
            if (screenId == 14) {
               drawGridPuzzle(graphics);
               return;
            }
            break;
         case 15:
            if (dialogActive) {
               updateDialog(true, false);
               if (eventDone && !dialogActive) {
                  setScreen(9);
               }
            } else {
               switch (subState) {
                  case 0:
                     if (Tables.isAnimDone(7, 12, 0, 1)) {
                        subState = 1;
                        startDialog(DataLoader.miniGameDialogs[2][0]);
                        Tables.startAnim(7, 13, 0, 3);
                     }
                     break;
                  case 1:
                     if (Tables.isAnimDone(7, 13, 0, 3 + swapRound)) {
                        subState = 2;
                        Tables.startAnim(7, 13, 0, 0);
                     }
                     break;
                  case 2:
                     if (Tables.isAnimDone(7, 13, 0, 0)) {
                        subState = 3;
                        frameCounter = 0;
                     }
                     break;
                  case 3:
                     // The items are shown uncovered for 30 frames before the shuffle starts in
                     // phase 6.
                     if (++frameCounter > 30) {
                        startSwap();
                        subState = 6;
                     }
                     break;
                  case 4:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        subState = 1;
                        Tables.startAnim(7, 13, 0, 3 + swapRound);
                     }
                     break;
                  case 5:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        startDialog(DataLoader.miniGameDialogs[2][3 + swapWins]);
                        eventDone = true;
                     }
                     break;
                  case 6: {
                     // Once the shuffle is over, 100 frames are allowed to pick a slot; running
                     // out counts as a miss, and every outcome reshuffles the winner through
                     // resetSwap.
                     if (swapReady) {
                        if (++timerCount > 100) {
                           swapReady = false;
                           swapRound++;
                           subState = 4;
                           puzzleChoice = 1;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                           frameCounter = 0;
                           resetSwap();
                           swapInput[0] = 0;
                           if (swapRound >= 3) {
                              swapRound = 3;
                              subState = 5;
                           }
                           timerCount = 0;
                        }
                        if (readInput(swapInput) == -1) {
                           timerCount = 0;
                           swapReady = false;
                           swapRound++;
                           // Right when the picked slot is the one holding the marker 1 after all
                           // swaps.
                           if (swapOrder[swapInput[0]] == 1) {
                              swapWins++;
                              // Set on both outcomes, which makes drawSwap show the real items
                              // instead of covers.
                              eventFailed = true;
                              subState = 4;
                              puzzleChoice = 0;
                              Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                              frameCounter = 0;
                              resetSwap();
                              swapInput[0] = 0;
                           } else {
                              eventFailed = true;
                              subState = 4;
                              puzzleChoice = 1;
                              Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                              frameCounter = 0;
                              resetSwap();
                              swapInput[0] = 0;
                           }
                           if (swapRound >= 3) {
                              swapRound = 3;
                              subState = 5;
                           }
                        }
                        break;
                     }
                     // Before the shuffle completes, each frame only advances the swap animation.
                     updateSwap();
                     break;
                  }
                  default:
                     break;
               }
            }
            if (screenId == 15) {
               drawSwap(graphics);
               return;
            }
            break;
         case 16:
            if (dialogActive) {
               updateDialog(true, false);
               if (eventDone && !dialogActive) {
                  setScreen(9);
               }
            } else {
               switch (subState) {
                  case 0:
                     if (Tables.isAnimDone(7, 12, 0, 5)) {
                        subState = 1;
                        startDialog(DataLoader.miniGameDialogs[3][0]);
                        Tables.startAnim(7, 13, 0, 3);
                     }
                     break;
                  case 1:
                     if (Tables.isAnimDone(7, 13, 0, 3 + powerRound)) {
                        subState = 2;
                        Tables.startAnim(7, 13, 0, 0);
                     }
                     break;
                  case 2:
                     if (Tables.isAnimDone(7, 13, 0, 0)) {
                        subState = 3;
                     }
                     break;
                  case 3:
                     // 100 frames to fire per shot; a timeout counts as a miss and resets the bar
                     // for the next round.
                     if (++timerCount > 100) {
                        subState = 4;
                        puzzleChoice = 1;
                        Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        if (++powerRound >= 3) {
                           powerRound = 3;
                           subState = 5;
                        } else {
                           powerLevel = 0;
                        }
                        timerCount = 0;
                        break;
                     }
                     if (InputBuffer.isPressed(20480)) {
                        subState = 6;
                        // Bar level picks the outcome: below 18 gives state 3, 18 to 33 gives
                        // state 4, above 33 gives state 5. For example level 20 gives state 4, the
                        // only scoring result.
                        if (powerLevel < 18) {
                           powerState = 3;
                        } else if (powerLevel >= 18 && powerLevel <= 33) {
                           powerState = 4;
                        } else {
                           powerState = 5;
                        }
                        Tables.startAnim(5, powerState, 0, 0);
                     }
                     break;
                  case 4:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        subState = 1;
                        Tables.startAnim(7, 13, 0, 3 + powerRound);
                     }
                     break;
                  case 5:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        startDialog(DataLoader.miniGameDialogs[3][3 + powerWins]);
                        eventDone = true;
                     }
                     break;
                  case 6:
                     // Once the result animation ends, state 4 scores; the third shot moves on to
                     // the final phase.
                     if (Tables.isAnimDone(5, powerState, 0, 0)) {
                        timerCount = 0;
                        if (powerState == 4) {
                           powerWins++;
                           subState = 4;
                           puzzleChoice = 0;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        } else {
                           subState = 4;
                           puzzleChoice = 1;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        }
                        if (++powerRound >= 3) {
                           powerRound = 3;
                           subState = 5;
                           break;
                        }
                        powerLevel = 0;
                     }
                     break;
                  default:
                     break;
               }
            }
            if (screenId == 16) {
               fillScreen(graphics, 14151421);
               Tables.drawEntry(graphics, 5, 1, -1);
               // With a dialog on screen nothing below is drawn for this frame, and the break
               // leaves paint without a return.
               if (dialogActive) {
                  drawDialog(graphics, true);
                  break;
               }
               switch (subState) {
                  case 0:
                     Tables.drawEntryFrame(graphics, (short) 7, (short) 12, Tables.getRect(7, 12), 0, 5);
                     Tables.animDrawn = true;
                     break;
                  case 1:
                     Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 3 + powerRound);
                     Tables.animDrawn = true;
                     break;
                  case 2:
                     Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 0);
                     Tables.animDrawn = true;
                     break;
                  case 3: {
                     Tables.drawEntry(graphics, 5, 2, -1);
                     drawPower(graphics);
                     Tables.drawEntry(graphics, 7, 11, -1);
                     clipRect = Tables.getRect(7, 11);
                     graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                     // Timer bar offset is timerCount times the bar width divided by the 100-frame
                     // limit; the multiply by 10 and divide by 10 keep integer rounding. For a
                     // width of 80 at 50 frames the image slides 40 pixels right within the
                     // clipped bar.
                     int timerOffset = timerCount * clipRect[2] * 10 / 100 / 10;
                     graphics.drawImage(timeImage, clipRect[0] + timerOffset, clipRect[1], Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, 240, 320);
                     break;
                  }
                  case 4:
                  case 5:
                     Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 1 + puzzleChoice);
                     Tables.animDrawn = true;
                     break;
                  case 6:
                     Tables.drawEntry(graphics, 5, powerState, -1);
                     Tables.animDrawn = true;
                     drawPower(graphics);
                     break;
                  default:
                     break;
               }
               Tables.drawText(graphics, DataLoader.miniGameTitles[3], 5, 7, Graphics.TOP | Graphics.LEFT, 0, 16777215, 10);
               return;
            }
            break;
         case 17:
            if (dialogActive) {
               updateDialog(true, false);
               if (eventDone && !dialogActive) {
                  setScreen(9);
               }
            } else {
               switch (subState) {
                  case 0:
                     if (Tables.isAnimDone(7, 12, 0, 4)) {
                        subState = 1;
                        startDialog(DataLoader.miniGameDialogs[4][0]);
                        Tables.startAnim(7, 13, 0, 3);
                     }
                     break;
                  case 1:
                     if (Tables.isAnimDone(7, 13, 0, 3 + giftRound)) {
                        subState = 2;
                        Tables.startAnim(7, 13, 0, 0);
                     }
                     break;
                  case 2:
                     if (Tables.isAnimDone(7, 13, 0, 0)) {
                        subState = 3;
                     }
                     break;
                  case 3: {
                     // The gift game uses frameCounter as its clock: 150 frames per gift, also
                     // revealing hints.
                     timerCount = ++frameCounter;
                     if (timerCount > 150) {
                        subState = 4;
                        puzzleChoice = 1;
                        Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        giftInput[0] = 0;
                        guess = 0;
                        frameCounter = 0;
                        giftRound++;
                        giftHint = 0;
                        if (giftRound > giftOrder.length - 1) {
                           giftRound = giftOrder.length - 1;
                           subState = 5;
                        }
                        timerCount = 0;
                        break;
                     }
                     int key = readInput(giftInput);
                     guess = giftInput[0];
                     if (key == -1) {
                        // Column 8 holds the right answer's index among the four options in
                        // columns 0 to 3; columns 4 to 7 are the hints.
                        if (guess == Integer.parseInt(QuizData.giftQuestions[giftOrder[giftRound]][8])) {
                           giftWins++;
                           subState = 4;
                           puzzleChoice = 0;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        } else {
                           subState = 4;
                           puzzleChoice = 1;
                           Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                        }
                        giftInput[0] = 0;
                        guess = 0;
                        frameCounter = 0;
                        timerCount = 0;
                        giftRound++;
                        giftHint = 0;
                        if (giftRound > giftOrder.length - 1) {
                           giftRound = giftOrder.length - 1;
                           subState = 5;
                        }
                     }
                     // a further hint is revealed every 25 frames
                     if (frameCounter <= 100) {
                        if (frameCounter > 75) {
                           giftHint = 3;
                           break;
                        }
                        if (frameCounter > 50) {
                           giftHint = 2;
                           break;
                        }
                        if (frameCounter > 25) {
                           giftHint = 1;
                        }
                     }
                     break;
                  }
                  case 4:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        subState = 1;
                        Tables.startAnim(7, 13, 0, 3 + giftRound);
                     }
                     break;
                  case 5:
                     if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
                        startDialog(DataLoader.miniGameDialogs[4][3 + giftWins]);
                        eventDone = true;
                     }
                     break;
                  default:
                     break;
               }
            }
            if (screenId == 17) {
               drawGiftGuess(graphics);
               return;
            }
            break;
         case 18:
            // Path game logic and drawing live in updatePointMap and drawPointMap.
            updatePointMap();
            if (screenId == 18) {
               drawPointMap(graphics);
               return;
            }
            break;
         case 19:
            // The calendar screen lets the cursor move freely, without the weekend and limit rules
            // used for booking.
            moveCalendarCursor(false);
            if (InputBuffer.isPressed(8192)) {
               setScreen(9);
            }
            if (screenId == 19) {
               fillScreen(graphics, 14151421);
               drawCalendar(graphics);
               drawSoftKeys(graphics, null, "\u8fd4\u56de");
               return;
            }
            break;
         case 20:
            updateMeeting();
            if (screenId == 20) {
               drawMeeting(graphics);
               return;
            }
            break;
         case 21: {
            // Backpack: the selected item is read before input so the confirmation acts on the row
            // that was highlighted when it opened.
            Item selected = (Item) menu.getSelected();
            if (confirmUse) {
               if (InputBuffer.isPressed(20480)) {
                  confirmUse = false;
                  instance.useItem(selected);
               }
               if (InputBuffer.isPressed(8192)) {
                  confirmUse = false;
               }
            } else if (confirmEquip) {
               if (InputBuffer.isPressed(20480)) {
                  confirmEquip = false;
                  instance.equipItem(selected);
               }
               if (InputBuffer.isPressed(8192)) {
                  confirmEquip = false;
               }
            } else {
               int key = readInput(backpackInput);
               // Switching tabs reloads the list from category 5 plus the tab.
               if (backpackTab != backpackInput[0]) {
                  backpackTab = backpackInput[0];
                  menu.setCategory(5 + backpackTab, true);
               }
               menu.moveCursor();
               Item current = (Item) menu.getSelected();
               if (key == -1 && current != null) {
                  // On tab 3 only items of kind 3 can be used; on the other tabs confirm offers to
                  // equip.
                  if (backpackTab == 3) {
                     if (current.getKind() == 3) {
                        confirmUse = true;
                     }
                  } else {
                     confirmEquip = true;
                  }
               }
               if (InputBuffer.isPressed(8192)) {
                  setScreen(9);
               }
            }
            if (screenId == 21) {
               drawItems(graphics);
               return;
            }
            break;
         }
         case 22:
            // Shop: the not-enough-money notice blocks everything until dismissed.
            if (notEnoughMoney) {
               if (InputBuffer.isPressed(8192)) {
                  notEnoughMoney = false;
               }
            } else {
               Item selected = (Item) menu.getSelected();
               if (confirmBuy) {
                  if (InputBuffer.isPressed(20480)) {
                     confirmBuy = false;
                     // stats[6] is the money; the purchase is refused when it is below the cost,
                     // and otherwise the cost is paid and the item added.
                     if (stats[6] < selected.getCost()) {
                        notEnoughMoney = true;
                     } else {
                        addStat(6, -selected.getCost());
                        addItem(selected);
                     }
                  } else if (InputBuffer.isPressed(8192)) {
                     confirmBuy = false;
                  }
               } else {
                  int key = readInput(buyInput);
                  // Changing the shop tab reloads the list from category 1 plus the tab.
                  if (buyCursor != buyInput[0]) {
                     buyCursor = buyInput[0];
                     menu.setCategory(1 + buyCursor, true);
                  }
                  menu.moveCursor();
                  if (key == -1) {
                     confirmBuy = true;
                  }
                  if (InputBuffer.isPressed(8192)) {
                     setScreen(9);
                  }
               }
            }
            if (screenId == 22) {
               drawShop(graphics);
               return;
            }
            break;
         case 23:
            // Confirming here spends 10 of stats[5] and ends the activity, which also advances the
            // calendar through setScreen.
            if (InputBuffer.isPressed(20480)) {
               addStat(5, -10);
               setScreen(9);
            }
            if (screenId == 23) {
               drawScene(graphics);
               Tables.drawEntry(graphics, 17, 1, -1);
               return;
            }
            break;
         case 24:
            if (InputBuffer.isPressed(8192)) {
               setScreen(9);
            }
            if (screenId == 24) {
               fillScreen(graphics, 14151421);
               drawSoftKeys(graphics, null, "\u8fd4\u56de");
               return;
            }
            break;
         case 25:
            // Birthday events run their own dialog sequence in updateBirthday.
            updateBirthday();
            if (screenId == 25) {
               fillScreen(graphics, 14151421);
               // When no dialog is active this screen draws only the background.
               if (dialogActive) {
                  drawDialog(graphics, false);
               }
            }
            break;
         case 26:
            // Boot loading: the displayed percentage climbs 2 per frame and the main menu appears
            // only when it and loadProgress both reach 100.
            if ((loadPercent += 2) > 100) {
               loadPercent = 100;
            }
            if (loadPercent >= 100 && loadProgress >= 100) {
               setScreen(3);
            }
            if (screenId == 26) {
               fillScreen(graphics, 0);
               graphics.setFont(Fonts.normal);
               GameUtils.drawOutlinedString(graphics, "\u8f7d\u5165\u4e2d " + loadPercent + "%", 120, 290, Graphics.BOTTOM | Graphics.HCENTER, 16764672, 9262607);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * On being hidden, music stops; on the home screen the pause menu is opened, and elsewhere
    * except the pause menu the resume prompt is armed.
    */
   protected final void hideNotify() {
      if (MusicPlayer.enabled && MusicPlayer.player != null && MusicPlayer.player.getState() == Player.STARTED) {
         MusicPlayer.stopSong();
      }
      if (screenId == 9) {
         setScreen(11);
         return;
      }
      if (screenId != 11) {
         needsResume = true;
      }
   }

   protected final void showNotify() {
   }

   /**
    * The key's mask is OR-ed into the held-key state and the new state queued for
    * InputBuffer.update. In the closing view, confirm opens the link and key codes -7, -22 and 22
    * quit; both of those stop the loop, and any other key is ignored.
    */
   public final void keyPressed(int keyCode) {
      int mask = InputBuffer.toKeyMask(keyCode);
      InputBuffer.enqueue(InputBuffer.keyState |= mask);
      if (showGplus && showingMoreGame) {
         InputBuffer.update();
         if (InputBuffer.isPressed(20480)) {
            platformRequest(CMIDlet.midlet, gplusUrlCopy);
         } else if (keyCode != -7 && keyCode != -22 && keyCode != 22) {
            return;
         }
         running = false;
      }
   }

   /**
    * Clears the released key's bits from the held state and queues the new state.
    */
   public final void keyReleased(int keyCode) {
      int mask = InputBuffer.toKeyMask(keyCode);
      InputBuffer.enqueue(InputBuffer.keyState &= ~mask);
   }

   /**
    * Fixed frame loop: input, a synchronous repaint, then yield until 80 ms have passed since the
    * frame began; leaving the loop destroys the application.
    */
   public final void run() {
      while (running) {
         long frameEnd = System.currentTimeMillis() + 80L;
         InputBuffer.update();
         repaint();
         serviceRepaints();
         while (frameEnd > System.currentTimeMillis()) {
            Thread.yield();
         }
      }
      if (!running) {
         CMIDlet.midlet.destroyApp(true);
      }
   }

   /**
    * Every screen change passes through here. The first switch frees images and runs
    * end-of-activity calendar steps for the screen being left; the second prepares the screen
    * being entered, and may immediately redirect, which re-enters this method.
    */
   private static void setScreen(int next) {
      previousScreenId = screenId;
      frameCounter = 0;
      subState = 0;
      // Clearing these references lets the images and sprite data of the leaving screen be garbage
      // collected.
      switch (previousScreenId) {
         case 0:
            splashImage = null;
            break;
         case 2:
            spriteSets = null;
            assets = null;
            animation = null;
            break;
         case 5:
            pageIndex = 0;
            helpLines = null;
            break;
         case 6:
            helpLines = null;
            break;
         case 9:
            // Remembers the home menu row so the same row is selected after returning.
            savedMenuIndex = menuIndex;
            break;
         case 12:
            dialogLines = null;
            currentLine = null;
            textRect = null;
            // after a story scene on a weekday, skip ahead to the weekend
            if (!birthdayPending && !storyPending && !endingReached && dayOfWeek != 7 && dayOfWeek != 1 && dayOfWeek != 2) {
               // For example dayOfWeek 4 gives 3 steps, ending on day 7; a birthday or story event
               // found on the way stops the loop, and the progress is saved.
               int daysLeft = 7 - dayOfWeek;
               for (int i = 0; i < daysLeft; i++) {
                  instance.advanceDay();
                  if (checkBirthday()) {
                     birthdayPending = true;
                     break;
                  }
                  if (checkStoryEvent()) {
                     storyPending = true;
                     break;
                  }
               }
               SaveStore.save("LoveD", 1);
            }
            break;
         case 13:
            // Every activity launched from the home menu ends the day through endOfDayCheck, so it
            // can also queue birthday or story scenes.
            endOfDayCheck();
            break;
         case 14:
            endOfDayCheck();
            break;
         case 15:
            endOfDayCheck();
            dressImages = null;
            break;
         case 16:
            powerImage = null;
            endOfDayCheck();
            break;
         case 17:
            endOfDayCheck();
            break;
         case 18:
            pointStartImage = null;
            pointEndImage = null;
            pointPathImage = null;
            pointLeftImage = null;
            pointRightImage = null;
            pointStepImage = null;
            endOfDayCheck();
            break;
         case 21:
            endOfDayCheck();
            break;
         case 22:
            endOfDayCheck();
            break;
         case 23:
            endOfDayCheck();
            break;
         case 25:
            // After a birthday scene, a story event for the same day is queued.
            if (checkStoryEvent()) {
               storyPending = true;
            }
            break;
         default:
            break;
      }
      screenId = next;
      switch (next) {
         case 0:
            return;
         case 1:
            return;
         case 2:
            // Loads the sprite set for the intro and centres the animation on the 240x320 screen.
            TileMap.load("/bin/res.bin", new int[]{0}, spriteSets, assets);
            (animation = new PositionedSprite(spriteSets[0], 120, 160, 0)).setFlag(8);
            return;
         case 3:
            confirmDelete = false;
            // The result is discarded here; the menu calls hasSave again when a choice needs it.
            SaveStore.hasSave();
            menuIndex = 0;
            return;
         case 4:
            // Settings and help opened from pause keep music off.
            if (previousScreenId == 11) {
               MusicPlayer.stopSong();
            }
            if (MusicPlayer.enabled) {
               menuIndex = 0;
               break;
            }
            menuIndex = 1;
            return;
         case 5:
            if (previousScreenId == 11) {
               MusicPlayer.stopSong();
            }
            pageIndex = 0;
            if (helpLines == null) {
               helpLines = GameUtils.wrapText("\u5e2e\u52a9\uff1a|\u5bdd\u5ba4\u753b\u9762\u4e2d\uff1a|4\u952e(\u65b9\u5411\u5de6\u952e):\u5411\u5de6\u9009\u62e9|6\u952e(\u65b9\u5411\u53f3\u952e):\u5411\u53f3\u9009\u62e9|\u5de6\u8f6f\u952e(5\u952e\u6216\u4e2d\u95f4\u952e):\u786e\u5b9a|\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u7ea6\u4f1a\u753b\u9762\u4e2d:|2\u952e(\u65b9\u5411\u4e0a\u952e):\u5411\u4e0a\u9009\u62e9|8\u952e(\u65b9\u5411\u4e0b\u952e):\u5411\u4e0b\u9009\u62e9|5\u952e(\u4e2d\u95f4\u952e):\u786e\u5b9a|\u5c0f\u6e38\u620f[\u5b66\u529b\u95ee\u7b54]\uff1a|2\u952e(\u65b9\u5411\u4e0a\u952e):\u5411\u4e0a\u9009\u62e9|8\u952e(\u65b9\u5411\u4e0b\u952e):\u5411\u4e0b\u9009\u62e9|5\u952e(\u4e2d\u95f4\u952e):\u786e\u5b9a|\u5c0f\u6e38\u620f[\u6211\u7684\u753b\u677f]\uff1a|4\u952e(\u65b9\u5411\u5de6\u952e):\u5411\u5de6\u9009\u62e9|6\u952e(\u65b9\u5411\u53f3\u952e):\u5411\u53f3\u9009\u62e9|5\u952e(\u4e2d\u95f4\u952e):\u786e\u5b9a|\u5c0f\u6e38\u620f[\u5bfb\u627e\u8863\u7269]\uff1a|4\u952e(\u65b9\u5411\u5de6\u952e):\u5411\u5de6\u9009\u62e9|6\u952e(\u65b9\u5411\u53f3\u952e):\u5411\u53f3\u9009\u62e9|5\u952e(\u4e2d\u95f4\u952e):\u786e\u5b9a|\u5c0f\u6e38\u620f[\u6295\u7bee]|5\u952e\uff1a\u6295\u7bee|\u5c0f\u6e38\u620f[\u731c\u793c\u7269]\uff1a|2\u952e(\u65b9\u5411\u4e0a\u952e):\u5411\u4e0a\u9009\u62e9|8\u952e(\u65b9\u5411\u4e0b\u952e):\u5411\u4e0b\u9009\u62e9|5\u952e(\u4e2d\u95f4\u952e):\u786e\u5b9a",
                     Fonts.normal, 210);
            }
            return;
         case 6:
            helpLines = GameUtils.wrapText("\u793a\u4f8b-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546|010\uff0d00000000|www.publisher.example|support@publisher.example",
                  Fonts.normal, 230);
            return;
         case 7:
            return;
         case 8:
            return;
         case 9:
            MusicPlayer.playSong(MusicPlayer.getCurrentSong(), -1);
            statAnimSteps = 0;
            WeatherEffects.setTransition(3);
            // Pending scenes take over the home screen in this order: birthday, story, ending.
            // Each redirect calls setScreen again, so previousScreenId becomes 9.
            if (birthdayPending) {
               setScreen(25);
               break;
            }
            if (storyPending) {
               setScreen(12);
               break;
            }
            if (endingReached) {
               setScreen(3);
               InputBuffer.reset();
               break;
            }
            // Restores the saved home menu row and plays the home entry transition.
            menuIndex = savedMenuIndex;
            WeatherEffects.startWipe((byte) 0);
            return;
         case 10:
            // Shared for new and continued games: clears the ending flag, loads the number images
            // and starts the worker that advances loadCount.
            savedMenuIndex = 0;
            endingReached = false;
            loadTicks = 0;
            loadCount = 0;
            numsImage = GameUtils.loadImage("nums");
            nums2Image = GameUtils.loadImage("nums2");
            nums3Image = GameUtils.loadImage("nums3");
            numsRedImage = GameUtils.loadImage("numsRed");
            numsBlueImage = GameUtils.loadImage("numsBlue");
            timeImage = GameUtils.loadImage("Time1");
            new UpdateThread().start();
            return;
         case 11:
            MusicPlayer.stopSong();
            menuIndex = 0;
            subMenuOpen = false;
            return;
         case 12:
            loadScript();
            return;
         case 13:
            timerCount = 0;
            eventDone = false;
            eventFailed = false;
            quizRound = 0;
            puzzleCorrect = 0;
            guess = 0;
            initInput(quizInput, 3, 1);
            // pick distinct questions
            for (int i = 0; i < quizOrder.length; i++) {
               int pick = GameUtils.randomInt(0, QuizData.quizQuestions.length - 1);
               boolean duplicate = false;
               for (int j = i - 1; j >= 0; j--) {
                  if (quizOrder[j] == pick) {
                     duplicate = true;
                  }
               }
               quizOrder[i] = pick;
               if (duplicate) {
                  i--;
               }
            }
            Tables.startAnim(7, 12, 0, 3);
            return;
         case 14:
            timerCount = 0;
            puzzleChoice = 0;
            puzzleCorrect = 0;
            eventDone = false;
            eventFailed = false;
            targetIndex = 0;
            paletteCursor = 0;
            // Every cell gets an independent random palette color, so colors may repeat.
            for (int row = 0; row < gridColors.length; row++) {
               for (int col = 0; col < gridColors[row].length; col++) {
                  int pick = GameUtils.randomInt(0, paletteColors.length - 1);
                  gridColors[row][col] = paletteColors[pick];
               }
            }
            // Four palette choices, horizontal input.
            initInput(colorInput, 4, 0);
            Tables.startAnim(7, 12, 0, 0);
            return;
         case 15:
            eventDone = false;
            eventFailed = false;
            swapRound = 0;
            swapWins = 0;
            swapReady = false;
            initInput(swapInput, 4, 0);
            swapSteps = 15;
            dressImages = new Image[3];
            for (int i = 0; i < dressImages.length; i++) {
               dressImages[i] = GameUtils.loadImage("dress" + i);
            }
            // Cups start at their slots, then resetSwap chooses the winning slot.
            for (int i = 0; i < 4; i++) {
               System.arraycopy(swapStartPos[i], 0, swapPos[i], 0, 2);
            }
            resetSwap();
            Tables.startAnim(7, 12, 0, 1);
            return;
         case 16:
            powerRising = false;
            puzzleChoice = 0;
            timerCount = 0;
            eventDone = false;
            eventFailed = false;
            powerRound = 0;
            powerWins = 0;
            powerLevel = 0;
            powerImage = GameUtils.loadImage("power");
            Tables.startAnim(7, 12, 0, 5);
            return;
         case 17:
            initGiftGuess();
            return;
         case 18:
            timerCount = 0;
            eventDone = false;
            eventFailed = false;
            pointStartImage = GameUtils.loadImage("pointStart");
            pointEndImage = GameUtils.loadImage("pointEnd");
            pointPathImage = GameUtils.loadImage("ponitPath");
            pointLeftImage = GameUtils.loadImage("ponintLeft");
            pointRightImage = GameUtils.loadImage("ponitRight");
            pointStepImage = GameUtils.loadImage("curpointStep");
            // Path cells are sized to the path image so the grid matches the art.
            pointCellWidth = pointPathImage.getWidth();
            pointCellHeight = pointPathImage.getHeight();
            initPointMap();
            Tables.startAnim(7, 12, 0, 2);
            return;
         case 19:
            initCalendar(false);
            return;
         case 20:
            eventDone = false;
            showingMessages = false;
            showingDateList = false;
            showingProfiles = false;
            emptyNotice = false;
            messageOpen = false;
            menuCursor = 0;
            profileCursor = 0;
            inMeetingFlow = false;
            dateTarget = 0;
            datePlace = 0;
            // Three top menu rows with horizontal input.
            initInput(meetingMenuInput, 3, 0);
            return;
         case 21:
            confirmEquip = false;
            confirmUse = false;
            backpackTab = 0;
            // Backpack opens on tab 0, menu category 5.
            menu.setCategory(5, true);
            initInput(backpackInput, 4, 0);
            return;
         case 22:
            confirmBuy = false;
            notEnoughMoney = false;
            buyCursor = 0;
            // Shop opens on tab 0, menu category 1.
            menu.setCategory(1, true);
            initInput(buyInput, 4, 0);
            return;
         case 23:
            return;
         case 24:
            return;
         case 25:
            startBirthday();
            break;
         case 26:
            // Resets both progress values before the worker thread starts so the loading screen
            // begins from 0.
            loadProgress = 0;
            loadPercent = 0;
            new InitThread().start();
            return;
         default:
            break;
      }
   }

   /**
    * Both soft-key graphics are drawn from Tables entries; the label text itself is not drawn,
    * only whether it is null matters.
    */
   private static void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
      graphics.setClip(0, 0, 240, 320);
      if (leftLabel != null) {
         Tables.drawEntry(graphics, 13, 1, -1);
      }
      if (rightLabel != null) {
         Tables.drawEntry(graphics, 13, 2, -1);
      }
   }

   /**
    * Fills the whole 240x320 screen after resetting the clip, so earlier clipped drawing cannot
    * limit the fill.
    */
   private static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Draws a number from a horizontal strip of digit images by clipping to one cell and shifting
    * the strip left by the digit's offset. Small cells are 8x7 and large ones 14x16; for value 47
    * with 2 digits, the tens cell draws the strip at x minus 32 and the ones cell at x minus 56
    * plus 8. The 4-digit form always uses nums2Image, and nothing is drawn before numsImage is
    * loaded.
    */
   private static void drawNumberImage(Graphics graphics, int value, int x, int y, int digits, Image image) {
      int[] smallOffsets = {0, 8, 16, 24, 32, 40, 48, 56, 64, 72};
      int[] largeOffsets = {0, 14, 28, 42, 56, 70, 84, 98, 112, 126};
      // Splits the value into thousands, hundreds, tens and ones, so 1234 gives 1, 2, 3 and 4.
      int thousands = value / 1000;
      int hundreds = value % 1000 / 100;
      int tens = value % 1000 % 100 / 10;
      int ones = value % 10000 % 1000 % 100 % 10;
      if (numsImage != null) {
         switch (digits) {
            case 1:
               graphics.setClip(x, y, 8, 7);
               graphics.drawImage(image, x - smallOffsets[ones], y, Graphics.TOP | Graphics.LEFT);
               return;
            case 2:
               graphics.setClip(x, y, 8, 7);
               graphics.drawImage(image, x - smallOffsets[tens], y, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(x + 8, y, 8, 7);
               graphics.drawImage(image, x - smallOffsets[ones] + 8, y, Graphics.TOP | Graphics.LEFT);
               return;
            case 3:
               graphics.setClip(x, y, 14, 16);
               graphics.drawImage(image, x - largeOffsets[hundreds], y, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(x + 14, y, 14, 16);
               graphics.drawImage(image, x - largeOffsets[tens] + 14, y, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(x + 28, y, 14, 16);
               graphics.drawImage(image, x - largeOffsets[ones] + 28, y, Graphics.TOP | Graphics.LEFT);
               return;
            case 4:
               graphics.setClip(x, y, 8, 7);
               graphics.drawImage(nums2Image, x - smallOffsets[thousands], y, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(x + 8, y, 8, 7);
               graphics.drawImage(nums2Image, x - smallOffsets[hundreds] + 8, y, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(x + 16, y, 8, 7);
               graphics.drawImage(nums2Image, x - smallOffsets[tens] + 16, y, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(x + 24, y, 8, 7);
               graphics.drawImage(nums2Image, x - smallOffsets[ones] + 24, y, Graphics.TOP | Graphics.LEFT);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Moves the game one day forward by adding 86,400,000 ms, refreshes every date field from a new
    * Calendar, then posts the first note, searching from index 1, whose date string in
    * DataLoader.noteDates matches today.
    */
   private void advanceDay() {
      timestamp = currentDate.getTime();
      currentDate.setTime(timestamp + 86400000L);
      calendar = Calendar.getInstance();
      calendar.setTime(currentDate);
      timestamp = currentDate.getTime();
      year = calendar.get(Calendar.YEAR);
      month = calendar.get(Calendar.MONTH) + 1;
      dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
      dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      // Built in the same year, month and day layout used by noteDates, without leading zeros.
      String today = year + "\u5e74" + month + "\u6708" + dayOfMonth + "\u65e5";
      for (int i = 1; i < DataLoader.noteDates.length; i++) {
         if (today.equals(DataLoader.noteDates[i])) {
            hasNewMessage = true;
            addMessage(i);
            return;
         }
      }
   }

   /**
    * Ends an activity day: on a weekday the calendar jumps to Saturday, one day at a time,
    * stopping as soon as a birthday or story event is due; on a weekend it moves a single day. For
    * example Saturday (7) moves to Sunday and Sunday (1) to Monday.
    */
   private static void endOfDayCheck() {
      if (dayOfWeek != 7 && dayOfWeek != 1) {
         int daysLeft = 7 - dayOfWeek;
         for (int i = 0; i < daysLeft; i++) {
            instance.advanceDay();
            if (checkBirthday()) {
               birthdayPending = true;
               break;
            }
            if (checkStoryEvent()) {
               storyPending = true;
               return;
            }
         }
      } else {
         instance.advanceDay();
         if (checkBirthday()) {
            birthdayPending = true;
         } else if (checkStoryEvent()) {
            storyPending = true;
         }
      }
      SaveStore.save("LoveD", 1);
   }

   /**
    * Points the calendar at today and derives the weekday of the first of the month; with
    * pickWeekend it then walks forward to the first Saturday or Sunday after today and records it
    * as the booking limit. For example today the 10th (viewDay 9) on weekday 4 gives 4 minus 2, so
    * firstWeekday is 2.
    */
   private static void initCalendar(boolean pickWeekend) {
      viewYear = year;
      viewMonth = month;
      viewDay = dayOfMonth - 1;
      if ((firstWeekday = dayOfWeek - viewDay % 7) <= 0) {
         firstWeekday += 7;
      }
      setDaysInMonth(month);
      buildEventGrid();
      boolean found = false;
      // move forward to the next weekend day, which becomes the selection limit
      while (pickWeekend && !found) {
         // Month rollover: the first weekday of the next month moves forward by the old month's
         // length modulo 7, before the new length is loaded.
         if (++viewDay >= daysInMonth) {
            viewDay -= daysInMonth;
            if (++viewMonth >= 13) {
               viewMonth -= 12;
               viewYear++;
            }
            if ((firstWeekday += daysInMonth % 7) > 7) {
               firstWeekday -= 7;
            }
            setDaysInMonth(viewMonth);
         }
         int weekday;
         // Weekday of the cursor day; for example firstWeekday 2 and viewDay 5 give 7.
         if ((weekday = firstWeekday + viewDay % 7) > 7) {
            weekday -= 7;
         }
         if (weekday != 1 && weekday != 7) {
            continue;
         }
         limitYear = viewYear;
         limitMonth = viewMonth;
         limitDay = viewDay;
         found = true;
      }
   }

   /**
    * Returns true when the checked date is on or after the booking limit; both days are zero
    * based. Booking uses it to refuse moves before the limit.
    */
   private static boolean isBeforeLimit(int checkYear, int checkMonth, int checkDay) {
      if (limitYear < checkYear) {
         return true;
      }
      if (limitYear == checkYear) {
         if (limitMonth < checkMonth) {
            return true;
         }
         if (limitMonth == checkMonth && limitDay <= checkDay) {
            return true;
         }
      }
      return false;
   }

   /**
    * February is always 28 days; leap years are not considered.
    */
   private static void setDaysInMonth(int monthNumber) {
      if (monthNumber == 2) {
         daysInMonth = 28;
         return;
      }
      if (monthNumber != 1 && monthNumber != 3 && monthNumber != 5 && monthNumber != 7 && monthNumber != 8 && monthNumber != 10 && monthNumber != 12) {
         daysInMonth = 30;
         return;
      }
      daysInMonth = 31;
   }

   /**
    * Moves the calendar cursor with masks 4 and 8 by one day and masks 1 and 2 by one week,
    * crossing months and years as needed. With weekendsOnly, a step before the limit is undone and
    * a day step that lands on a weekday repeats itself through recursion until it reaches a
    * weekend; week steps keep the weekday so they need no repeat.
    */
   private static void moveCalendarCursor(boolean weekendsOnly) {
      if (InputBuffer.isPressed(4)) {
         viewDay--;
         if (weekendsOnly && !isBeforeLimit(viewYear, viewMonth, viewDay)) {
            viewDay++;
         }
         if (viewDay < 0) {
            // Going back, the previous month's length is loaded first because it decides how far
            // the first weekday shifts; for example a 30-day month shifts firstWeekday 3 back to
            // 1.
            if (--viewMonth <= 0) {
               viewMonth += 12;
               viewYear--;
            }
            setDaysInMonth(viewMonth);
            if ((firstWeekday -= daysInMonth % 7) <= 0) {
               firstWeekday += 7;
            }
            viewDay = daysInMonth + viewDay;
         }
         if (weekendsOnly) {
            int weekday;
            if ((weekday = firstWeekday + viewDay % 7) > 7) {
               weekday -= 7;
            }
            if (weekday != 1 && weekday != 7) {
               moveCalendarCursor(true);
            }
         }
      } else if (InputBuffer.isPressed(8)) {
         viewDay++;
         if (weekendsOnly && !isBeforeLimit(viewYear, viewMonth, viewDay)) {
            viewDay--;
         }
         // Going forward, the shift uses the length of the month being left, and only then loads
         // the new month's length.
         if (viewDay >= daysInMonth) {
            viewDay -= daysInMonth;
            if (++viewMonth >= 13) {
               viewMonth -= 12;
               viewYear++;
            }
            if ((firstWeekday += daysInMonth % 7) > 7) {
               firstWeekday -= 7;
            }
            setDaysInMonth(viewMonth);
         }
         if (weekendsOnly) {
            int weekday;
            if ((weekday = firstWeekday + viewDay % 7) > 7) {
               weekday -= 7;
            }
            if (weekday != 1 && weekday != 7) {
               moveCalendarCursor(true);
            }
         }
      } else if (InputBuffer.isPressed(1)) {
         viewDay -= 7;
         if (weekendsOnly && !isBeforeLimit(viewYear, viewMonth, viewDay)) {
            viewDay += 7;
         }
         if (viewDay < 0) {
            if (--viewMonth <= 0) {
               viewMonth += 12;
               viewYear--;
            }
            setDaysInMonth(viewMonth);
            if ((firstWeekday -= daysInMonth % 7) <= 0) {
               firstWeekday += 7;
            }
            viewDay = daysInMonth + viewDay;
         }
      } else if (InputBuffer.isPressed(2)) {
         viewDay += 7;
         if (weekendsOnly && !isBeforeLimit(viewYear, viewMonth, viewDay)) {
            viewDay -= 7;
         }
         if (viewDay >= daysInMonth) {
            viewDay -= daysInMonth;
            if (++viewMonth >= 13) {
               viewMonth -= 12;
               viewYear++;
            }
            if ((firstWeekday += daysInMonth % 7) > 7) {
               firstWeekday -= 7;
            }
            setDaysInMonth(viewMonth);
         }
      }
      // Markers are rebuilt after every call because the viewed month may have changed.
      buildEventGrid();
   }

   /**
    * Collects calendar markers for the viewed month: booked dates as type 4 with the girl index as
    * id, and every entry of QuizData.calendarDates by type and index. Type 1 entries appear only
    * for unlocked girls, three entries per girl, so entry 7 belongs to girl 2. Triples go through
    * a Vector of strings and are then copied into eventGrid.
    */
   private static void buildEventGrid() {
      eventGrid = null;
      Vector entries = new Vector();
      for (int i = 0; i < schedule.length; i++) {
         if (schedule[i][0] != -1 && isViewDate(schedule[i][1], schedule[i][2])) {
            entries.addElement(String.valueOf(schedule[i][3] - 1));
            entries.addElement(String.valueOf(4));
            entries.addElement(String.valueOf(schedule[i][0]));
         }
      }
      for (int type = 0; type < QuizData.calendarDates.length; type++) {
         for (int i = 0; i < QuizData.calendarDates[type].length; i++) {
            if (type != 1 || DataLoader.girlUnlocked[i / 3]) {
               // Dates are stored as yyyyMMdd text; only year and month are compared here, and the
               // day is stored zero based.
               int entryYear = Integer.parseInt(QuizData.calendarDates[type][i].substring(0, 4));
               int entryMonth = Integer.parseInt(QuizData.calendarDates[type][i].substring(4, 6));
               int entryDay = Integer.parseInt(QuizData.calendarDates[type][i].substring(6, 8));
               if (isViewDate(entryYear, entryMonth)) {
                  entries.addElement(String.valueOf(entryDay - 1));
                  entries.addElement(String.valueOf(type));
                  entries.addElement(String.valueOf(i));
               }
            }
         }
      }
      eventGrid = new int[entries.size() / 3][3];
      for (int i = 0; i < eventGrid.length; i++) {
         eventGrid[i][0] = Integer.parseInt((String) entries.elementAt(i * 3));
         eventGrid[i][1] = Integer.parseInt((String) entries.elementAt(i * 3 + 1));
         eventGrid[i][2] = Integer.parseInt((String) entries.elementAt(i * 3 + 2));
      }
   }

   /**
    * Draws the month: the first row places days after offset empty cells, later rows use a column
    * counter and step down a row whenever (day + offset) modulo 7 is 0. Each cell shows its
    * number, the cursor frame on viewDay and any marker, and the label of a marker is shown only
    * for the cursor day.
    */
   private static void drawCalendar(Graphics graphics) {
      Tables.drawEntry(graphics, 3, 1, viewMonth - 1);
      clipRect = Tables.getRect(3, 5);
      GameUtils.drawNumber(graphics, numsImage, viewYear + " ", clipRect);
      cellOriginX = (clipRect = Tables.getRect(3, 3))[0];
      cellWidth = clipRect[2];
      cellHeight = clipRect[3];
      int offset = firstWeekday - 1;
      int y = clipRect[1];
      int column = 0;
      for (int day = 0; day < daysInMonth; day++) {
         boolean hasEvent = false;
         int eventType = 0;
         int eventId = 0;
         // When several markers share a day, the last one in eventGrid is shown.
         for (int i = 0; i < eventGrid.length; i++) {
            if (eventGrid[i][0] == day) {
               hasEvent = true;
               eventType = eventGrid[i][1];
               eventId = eventGrid[i][2];
            }
         }
         Image digits = nums2Image;
         // Chooses the weekend digit image: with firstWeekday 3 (offset 2), days with day modulo 7
         // equal to 5 are Sundays and 4 are Saturdays; the last clause covers Sundays when the
         // month starts on Sunday.
         if (day % 7 == 7 - offset || day % 7 == 7 - offset - 1 || day % 7 == 0 && offset == 0) {
            digits = nums3Image;
         }
         int digitCount;
         // From the 10th (index 9) on, two digits are drawn.
         if (day >= 9 && day < daysInMonth) {
            digitCount = 2;
         } else {
            digitCount = 1;
         }
         if (day < 7 - offset) {
            drawNumberImage(graphics, day + 1, cellOriginX + cellWidth * (offset + day), y, digitCount, digits);
            if (day == viewDay) {
               Tables.drawEntry(graphics, 3, 2,
                     new short[]{(short) (cellOriginX + cellWidth * (offset + day)), (short) y, (short) cellWidth, (short) cellHeight}, -1);
            }
            if (hasEvent) {
               Tables.drawEntryFrame(graphics, (short) 3, (short) 4,
                     new short[]{(short) (cellOriginX + cellWidth * (offset + day)), (short) y, (short) cellWidth, (short) cellHeight}, 0, eventType);
               if (day == viewDay) {
                  String label;
                  if (eventType == 1) {
                     // Type 1 labels are prefixed with the girl's name, found from the entry index
                     // divided by three.
                     label = QuizData.girlNames[eventId / 3] + QuizData.calendarLabels[eventType];
                  } else {
                     label = QuizData.calendarLabels[eventType];
                  }
                  Tables.drawText(graphics, label, 3, 4, Graphics.TOP | Graphics.HCENTER, 6684672, 16777215);
               }
            }
         } else {
            if ((day + offset) % 7 == 0) {
               y += cellHeight;
            }
            drawNumberImage(graphics, day + 1, cellOriginX + cellWidth * column, y, digitCount, digits);
            if (day == viewDay) {
               Tables.drawEntry(graphics, 3, 2, new short[]{(short) (cellOriginX + cellWidth * column), (short) y, (short) cellWidth, (short) cellHeight}, -1);
            }
            if (hasEvent) {
               Tables.drawEntryFrame(graphics, (short) 3, (short) 4,
                     new short[]{(short) (cellOriginX + cellWidth * column), (short) y, (short) cellWidth, (short) cellHeight}, 0, eventType);
               if (day == viewDay) {
                  String label;
                  if (eventType == 1) {
                     label = QuizData.girlNames[eventId / 3] + QuizData.calendarLabels[eventType];
                  } else {
                     label = QuizData.calendarLabels[eventType];
                  }
                  Tables.drawText(graphics, label, 3, 4, Graphics.TOP | Graphics.HCENTER, 6684672, 16777215);
               }
            }
            if (++column > 6) {
               column = 0;
            }
         }
      }
   }

   /**
    * True only for dates in the month currently viewed.
    */
   private static boolean isViewDate(int checkYear, int checkMonth) {
      if (viewYear == checkYear && viewMonth == checkMonth) {
         return true;
      }
      return false;
   }

   /**
    * Starts a new game: fixed starting stats, shown values copied so nothing animates, the fixed
    * starting date, no appointments, empty slots and totals, all meet, story and test flags
    * cleared, only girl 0 unlocked, and no items or messages.
    */
   private static void resetGame() {
      stats[0] = 10;
      stats[1] = 15;
      stats[2] = 10;
      stats[3] = 5;
      stats[4] = 5;
      stats[5] = 0;
      stats[6] = 50;
      System.arraycopy(stats, 0, displayStats, 0, displayStats.length);
      // The timestamp and the separate date fields are set together and must describe the same
      // day.
      timestamp = (currentDate = new Date(1283312343882L)).getTime();
      year = 2010;
      month = 9;
      dayOfMonth = 1;
      dayOfWeek = 4;
      for (int i = 0; i < schedule.length; i++) {
         schedule[i][0] = -1;
      }
      for (int i = 0; i < equippedItemIds.length; i++) {
         equippedItemIds[i] = -1;
      }
      recomputeStats();
      for (int i = 0; i < DataLoader.girlMet.length; i++) {
         DataLoader.girlMet[i] = false;
      }
      for (int i = 0; i < DataLoader.eventSeen.length; i++) {
         DataLoader.eventSeen[i] = false;
      }
      for (int i = 0; i < DataLoader.testFlags.length; i++) {
         DataLoader.testFlags[i] = false;
      }
      for (int i = 0; i < DataLoader.girlUnlocked.length; i++) {
         if (i == 0) {
            DataLoader.girlUnlocked[i] = true;
         } else {
            DataLoader.girlUnlocked[i] = false;
         }
      }
      itemTable.clear();
      messageLog.removeAllElements();
   }

   /**
    * Copies the player name into speakerNames[8], which the scripts use for the player, makes this
    * canvas current again and clears needsResume.
    */
   public final void commandAction(Command command, Displayable displayable) {
      playerName = ((TextField) null).getString();
      QuizData.speakerNames[8] = playerName;
      Display.getDisplay(CMIDlet.midlet).setCurrent(this);
      needsResume = false;
   }

   /**
    * Moves menuIndex with wrap-around, mode 0 on masks 4 and 8, mode 1 on masks 1 and 2; returns
    * whether it moved. For example with 7 items, stepping back from 0 gives 6.
    */
   private static boolean moveMenuSelection(int count, int mode) {
      switch (mode) {
         case 0:
            if (InputBuffer.isPressed(4)) {
               menuIndex = menuIndex == 0 ? count - 1 : menuIndex - 1;
               return true;
            }
            if (InputBuffer.isPressed(8)) {
               menuIndex = menuIndex == count - 1 ? 0 : menuIndex + 1;
               return true;
            }
            break;
         case 1:
            if (InputBuffer.isPressed(1)) {
               menuIndex = menuIndex == 0 ? count - 1 : menuIndex - 1;
               return true;
            }
            if (InputBuffer.isPressed(2)) {
               menuIndex = menuIndex == count - 1 ? 0 : menuIndex + 1;
               return true;
            }
            break;
         default:
            break;
      }
      return false;
   }

   /**
    * Stores the default player name both in playerName, used by loadScript's substitution, and in
    * speaker slot 8.
    */
   private static void setDefaultName() {
      playerName = "\u5bd2\u9756";
      QuizData.speakerNames[8] = playerName;
   }

   /**
    * Shows three menu labels centred on the selection, wrapping at both ends; for example
    * menuIndex 0 of 7 shows items 6, 0 and 1, with the cursor sprite on the middle one.
    */
   private static void drawMainMenu(Graphics graphics) {
      fillScreen(graphics, 14151421);
      Tables.drawEntry(graphics, 0, 1, -1);
      for (int i = -1; i <= 1; i++) {
         Tables.drawEntry(graphics, 0, i + 3, (menuIndex + menuItems.length + i) % menuItems.length);
         if (i == 0) {
            Tables.drawSprite(graphics, 0, 3);
         }
      }
      drawSoftKeys(graphics, "\u786e\u5b9a", null);
      if (noSaveNotice) {
         GameUtils.drawMessageBox(graphics, "\u6ca1 \u6709 \u5b58 \u6863", null, "\u8fd4\u56de", 16764672, 9262607);
      }
      if (confirmDelete) {
         GameUtils.drawMessageBox(graphics, "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863!", "\u786e\u5b9a", "\u53d6\u6d88", 16764672,
               9262607);
      }
   }

   /**
    * Shows help eight lines per page; pageCount rounds up, so 29 lines give 4 pages, and an
    * out-of-range page index is wrapped back into range.
    */
   private static void drawHelpText(Graphics graphics) {
      pageCount = (helpLines.length - 1) / 8 + 1;
      if (pageIndex >= pageCount || pageIndex < 0) {
         pageIndex = (pageIndex + pageCount) % pageCount;
      }
      // Shifting left by 3 multiplies by the eight lines per page.
      int first = pageIndex << 3;
      for (int i = 0; i < 8 && first + i < helpLines.length; i++) {
         GameUtils.drawOutlinedString(graphics, helpLines[first + i], 120, 65 + (Fonts.lineHeight + 3) * i, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
      }
      if (pageIndex != 0) {
         GameUtils.drawOutlinedString(graphics, "<<", 105, 295, Graphics.TOP | Graphics.HCENTER, 16764672, -1);
      }
      if (pageIndex != pageCount - 1) {
         GameUtils.drawOutlinedString(graphics, ">>", 135, 295, Graphics.TOP | Graphics.HCENTER, 16764672, -1);
      }
   }

   // input state: [0] cursor, [1] option count, [2] 0 = horizontal, 1 = vertical
   private static void initInput(byte[] input, int count, int orientation) {
      input[0] = 0;
      input[1] = (byte) count;
      input[2] = (byte) orientation;
   }

   // returns -1 on confirm, -2 on back, -3 when nothing was pressed, otherwise a direction code
   private static int readInput(byte[] input) {
      // The cursor wraps only along the input's own axis; keys on the other axis just report a
      // direction code, and confirm or back overrides any direction pressed in the same frame. For
      // example horizontal with 4 options at 0 and mask 4 gives cursor 3 and -7.
      int result = -3;
      if (input[2] == 0 && InputBuffer.isPressed(4) || input[2] == 1 && InputBuffer.isPressed(1)) {
         input[0] = --input[0] < 0 ? (byte) (input[1] - 1) : input[0];
         if (input[2] == 0) {
            result = -7;
         }
         if (input[2] == 1) {
            result = -4;
         }
      }
      if (input[2] == 0 && InputBuffer.isPressed(8) || input[2] == 1 && InputBuffer.isPressed(2)) {
         input[0] = ++input[0] > input[1] - 1 ? (byte) 0 : input[0];
         if (input[2] == 0) {
            result = -6;
         }
         if (input[2] == 1) {
            result = -5;
         }
      }
      if (input[2] == 0 && InputBuffer.isPressed(1) || input[2] == 1 && InputBuffer.isPressed(4)) {
         if (input[2] == 0) {
            result = -4;
         }
         if (input[2] == 1) {
            result = -7;
         }
      }
      if (input[2] == 0 && InputBuffer.isPressed(2) || input[2] == 1 && InputBuffer.isPressed(8)) {
         if (input[2] == 0) {
            result = -5;
         }
         if (input[2] == 1) {
            result = -6;
         }
      }
      if (InputBuffer.isPressed(20480)) {
         result = -1;
      } else if (InputBuffer.isPressed(8192) || InputBuffer.isPressed(32768)) {
         result = -2;
      }
      return result;
   }

   /**
    * Moves each shown stat toward its real value by the shared step, which grows by one after
    * every stat moved, and clamps at the target. With one stat 10 apart, steps 0, 1, 2, 3 and 4
    * reach it in five frames; the return value says whether anything still moved.
    */
   private static boolean animateStats() {
      boolean changed = false;
      for (int i = 0; i < displayStats.length; i++) {
         if (displayStats[i] < stats[i]) {
            displayStats[i] += statAnimSteps;
            statAnimSteps++;
            if (displayStats[i] > stats[i]) {
               displayStats[i] = stats[i];
            }
            changed = true;
         } else if (displayStats[i] > stats[i]) {
            displayStats[i] -= statAnimSteps;
            statAnimSteps++;
            if (displayStats[i] < stats[i]) {
               displayStats[i] = stats[i];
            }
            changed = true;
         }
      }
      return changed;
   }

   /**
    * Home screen: background image loaded on first use, the HUD entries, the date, the weekday, an
    * unread-note marker, the seven shown stats and a five-item menu carousel around the selection.
    */
   private static void drawScene(Graphics graphics) {
      fillScreen(graphics, 14151421);
      if (sceneImages[0] == null) {
         sceneImages[0] = GameUtils.loadImage("scence0");
      }
      graphics.drawImage(sceneImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i <= 4; i++) {
         Tables.drawEntry(graphics, 1, i, -1);
      }
      clipRect = Tables.getRect(1, 19);
      GameUtils.drawNumber(graphics, numsImage, year + "/" + month + "/" + dayOfMonth, clipRect);
      Tables.drawEntry(graphics, 1, 20, dayOfWeek - 1);
      if (hasNewMessage) {
         Tables.drawEntry(graphics, 1, 5, -1);
      }
      for (int i = 7; i < 14; i++) {
         clipRect = Tables.getRect(1, i);
         // HUD entries 7 to 13 hold the seven stats, each drawn with three large digits.
         drawNumberImage(graphics, displayStats[i - 7], clipRect[0], clipRect[1], 3, numsBlueImage);
      }
      for (int i = -2; i <= 2; i++) {
         // Carousel frame index is twice the wrapped menu position, taken modulo 11.
         Tables.drawSpriteAt(graphics, (short) 1, (short) (i + 16), 0, (menuIndex + 11 + i) % 11 << 1);
      }
      Tables.drawEntry(graphics, 1, 21, -1);
      WeatherEffects.render(graphics);
   }

   /**
    * Prepares dialogText for play: substitutes the player name, resets speaker and choice state,
    * splits the script at '|' and parses the first line. Text after the last '|' is never kept, so
    * scripts must end with one, which is why built scripts append "|".
    */
   private static void loadScript() {
      // "%08" in the script is replaced by the player's name
      for (int i = 0; i < dialogText.length(); i++) {
         // Only the first such marker is replaced; any '%' reached first must be followed by two
         // digits.
         if ('%' == dialogText.charAt(i) && Integer.parseInt(dialogText.substring(i + 1, i + 3)) == 8) {
            String before = dialogText.substring(0, i);
            String after = dialogText.substring(i + 3, dialogText.length());
            dialogText = before + playerName + after;
            break;
         }
      }
      WeatherEffects.setTransition(3);
      storyPending = false;
      choiceIndex = 0;
      textMode = 0;
      speakerIndex = -1;
      portraitFrame = 0;
      lineIndex = 0;
      dialogLineCount = 0;
      // First pass counts separators to size the array, second pass fills it.
      for (int i = 0; i < dialogText.length(); i++) {
         if ('|' == dialogText.charAt(i)) {
            dialogLineCount++;
         }
      }
      dialogLines = new String[dialogLineCount];
      dialogLineCount = 0;
      String line = "";
      for (int i = 0; i < dialogText.length(); i++) {
         char ch = dialogText.charAt(i);
         if ('|' == ch) {
            dialogLines[dialogLineCount] = line;
            line = "";
            dialogLineCount++;
         } else {
            line = line + ch;
         }
      }
      // The first line's markers are parsed immediately, which sets textMode and hence the text
      // rectangle chosen below.
      currentLine = dialogLines[0];
      charStart = 0;
      charEnd = currentLine.length();
      textColor = 10411;
      startDialog(currentLine, true);
      switch (textMode) {
         case 0:
         case 1:
            textRect = Tables.getRect(2, 5);
            return;
         case 2:
            textRect = Tables.getRect(2, 10);
            break;
         default:
            break;
      }
   }

   // parses the control markers of one script line: #nn speaker, $nn scene, %nn hud style,
   // *nn portrait, +nn/-nn stat changes, @ choice list, ^ choice separator, & branch
   private static void startDialog(String line, boolean firstLine) {
      // Clears the per-line state, then scans the line once, applying markers as side effects and
      // collecting text parts. A branch line picks part choiceIndex as the new line and loops to
      // parse it, unless that part is "stop".
      Vector parts;
      while (true) {
         textMode = 0;
         speakerIndex = -1;
         portraitFrame = 0;
         branchLine = false;
         if (line.startsWith("&")) {
            branchLine = true;
         }
         parts = new Vector(5);
         String text = "";
         for (int i = 0; i < line.length(); i++) {
            char ch;
            switch (ch = line.charAt(i)) {
               case '#':
                  if (branchLine) {
                     text = text + ch;
                     continue;
                  }
                  // Marker values are always the two characters after the marker, so "#03" names
                  // speaker 3 and the scan skips both digits.
                  speakerIndex = Integer.parseInt(line.substring(i + 1, i + 3));
                  i += 2;
                  continue;
               case '$':
                  if (branchLine) {
                     text = text + ch;
                     continue;
                  }
                  sceneRequested = Integer.parseInt(line.substring(i + 1, i + 3));
                  if (firstLine) {
                     sceneIndex = sceneRequested;
                  }
                  // On the first line the scene is set directly; later lines start a fade and the
                  // image is swapped when updateDialog sees the fade-out end.
                  if (sceneRequested != sceneIndex) {
                     WeatherEffects.startFade((byte) 1, 0, 200);
                  }
                  i += 2;
                  continue;
               case '%': {
                  int code;
                  if ((code = Integer.parseInt(line.substring(i + 1, i + 3))) == 1) {
                     WeatherEffects.setTransition(0);
                  } else if (code == 2) {
                     WeatherEffects.setTransition(3);
                  } else if (code == 3) {
                     WeatherEffects.setTransition(2);
                  } else if (code == 4) {
                     WeatherEffects.setTransition(1);
                  }
                  i += 2;
                  continue;
               }
               case '&':
                  if (text != "") {
                     parts.addElement(text);
                  }
                  text = "";
                  continue;
               case '*':
                  if (branchLine) {
                     text = text + ch;
                     continue;
                  }
                  portraitFrame = Integer.parseInt(line.substring(i + 1, i + 3));
                  i += 2;
                  continue;
               case '+':
                  // The two characters before the sign name the stat, matched against
                  // QuizData.statNames; the two after give the amount, so a stat name followed by
                  // "+05" adds 5. The sign itself stays in the text.
                  if (!branchLine) {
                     String key = line.substring(i - 2, i);
                     for (int j = 0; j < QuizData.statNames.length; j++) {
                        if (key.equals(QuizData.statNames[j])) {
                           addStat(j, Integer.parseInt(line.substring(i + 1, i + 3)));
                           break;
                        }
                     }
                     // For this two-character marker the three characters ending three places
                     // before the sign are matched as a suffix against the girl names, and the
                     // amount goes to her affection instead.
                     if (key.equals("\u611f\u5ea6")) {
                        String who = line.substring(i - 6, i - 3);
                        for (int j = 0; j < QuizData.girlNames.length; j++) {
                           if (who.endsWith(QuizData.girlNames[j])) {
                              addAffection(j, Integer.parseInt(line.substring(i + 1, i + 3)));
                              break;
                           }
                        }
                     }
                  }
                  break;
               case '-':
                  if (!branchLine) {
                     String key = line.substring(i - 2, i);
                     for (int j = 0; j < QuizData.statNames.length; j++) {
                        if (key.equals(QuizData.statNames[j])) {
                           addStat(j, -Integer.parseInt(line.substring(i + 1, i + 3)));
                           break;
                        }
                     }
                     if (key.equals("\u611f\u5ea6")) {
                        String who = line.substring(i - 6, i - 3);
                        for (int j = 0; j < QuizData.girlNames.length; j++) {
                           if (who.endsWith(QuizData.girlNames[j])) {
                              addAffection(j, -Integer.parseInt(line.substring(i + 1, i + 3)));
                              break;
                           }
                        }
                     }
                  }
                  break;
               // Choice list: text before '@' is dropped, and the options follow separated by '^'.
               case '@':
                  text = "";
                  textMode = 2;
                  continue;
               case '^':
                  parts.addElement(text);
                  text = "";
                  continue;
               default:
                  break;
            }
            text = text + ch;
            if (i == line.length() - 1) {
               parts.addElement(text);
            }
         }
         dialogStop = false;
         if (!branchLine) {
            break;
         }
         // a branch line continues with the part picked by the last choice
         currentLine = (String) parts.elementAt(choiceIndex);
         charStart = 0;
         charEnd = currentLine.length();
         dialogStop = false;
         if (currentLine.equals("stop")) {
            dialogStop = true;
            return;
         }
         firstLine = false;
         line = currentLine;
      }
      int size;
      // Choice options are copied into textLines and the menu is switched to category 0 to
      // navigate them.
      if ((size = parts.size()) > 0 && textMode == 2) {
         textLines = new String[size];
         for (int i = 0; i < size; i++) {
            textLines[i] = (String) parts.elementAt(i);
         }
         menu.setCategory(0, true);
      }
   }

   /**
    * Advances the running dialog on mask 16384. In a mini-game the dialog ends after its first
    * page; in an event it ends by clearing dialogActive so the caller continues; otherwise the end
    * checks for another story scene or returns home.
    */
   private static void updateDialog(boolean inMiniGame, boolean inEvent) {
      switch (textMode) {
         case 0:
         case 1:
            if (InputBuffer.isPressed(16384)) {
               WeatherEffects.setValue(0, 10);
               // When the whole line has been drawn the next line is parsed; otherwise the press
               // shows the next part from where drawing stopped, keeping the color reached.
               if (charEnd == currentLine.length()) {
                  if (inMiniGame) {
                     dialogActive = false;
                     InputBuffer.reset();
                     return;
                  }
                  if (++lineIndex < dialogLineCount) {
                     currentLine = dialogLines[lineIndex];
                     charStart = 0;
                     charEnd = currentLine.length();
                     textColor = 10411;
                     startDialog(currentLine, false);
                  } else {
                     if (inEvent) {
                        dialogActive = false;
                        InputBuffer.reset();
                        return;
                     }
                     if (checkStoryEvent()) {
                        setScreen(12);
                     } else {
                        setScreen(9);
                     }
                  }
               } else {
                  charStart = charEnd;
                  charEnd = currentLine.length();
                  textColor = savedColor;
               }
               InputBuffer.reset();
            }
            break;
         case 2: {
            // In choice mode the menu cursor is read every frame into choiceIndex, so the row
            // highlighted when the key is pressed is the one later branches use.
            menu.moveCursor();
            choiceIndex = menu.getCursorIndex();
            if (InputBuffer.isPressed(16384)) {
               WeatherEffects.setValue(0, 10);
               if (++lineIndex < dialogLineCount) {
                  currentLine = dialogLines[lineIndex];
                  charStart = 0;
                  charEnd = currentLine.length();
                  textColor = 10411;
                  startDialog(currentLine, false);
               } else {
                  if (inEvent) {
                     dialogActive = false;
                     InputBuffer.reset();
                     return;
                  }
                  if (checkStoryEvent()) {
                     setScreen(12);
                  } else {
                     setScreen(9);
                  }
               }
               InputBuffer.reset();
            }
            break;
         }
         default:
            break;
      }
      // A "stop" branch ends the dialog right away; outside mini-games and events it continues the
      // same way as a finished script.
      if (dialogStop) {
         dialogStop = false;
         if (!inMiniGame && !inEvent) {
            if (checkStoryEvent()) {
               setScreen(12);
               return;
            }
            setScreen(9);
            return;
         }
         dialogActive = false;
         InputBuffer.reset();
         return;
      }
      // When the scene fade-out ends, a fade-in starts and, if a new scene was requested, all
      // other scene images except index 0 are released before the new one loads.
      if (WeatherEffects.isFadedOut()) {
         WeatherEffects.startFade((byte) 0, 0, 1000);
         if (sceneRequested != sceneIndex) {
            sceneIndex = sceneRequested;
            for (int i = 1; i < sceneImages.length; i++) {
               sceneImages[i] = null;
            }
            sceneImages[sceneIndex] = GameUtils.loadImage("scence" + sceneIndex);
         }
      }
   }

   /**
    * Draws the dialog box over the scene image, or over what is already on screen when overlay is
    * set, as mini-games do.
    */
   private static void drawDialog(Graphics graphics, boolean overlay) {
      if (!overlay) {
         fillScreen(graphics, 14151421);
         if (sceneImages[sceneIndex] == null) {
            sceneImages[sceneIndex] = GameUtils.loadImage("scence" + sceneIndex);
         }
         graphics.drawImage(sceneImages[sceneIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      WeatherEffects.render(graphics);
      switch (textMode) {
         case 0:
         case 1:
            Tables.drawEntry(graphics, 2, 1, -1);
            // The name box needs a valid speaker; the portrait is drawn only when the speaker
            // index is also a girl index.
            if (speakerIndex != -1 && speakerIndex < QuizData.speakerNames.length) {
               Tables.drawEntry(graphics, 2, 2, -1);
               Tables.drawText(graphics, QuizData.speakerNames[speakerIndex], 2, 2, Graphics.TOP | Graphics.HCENTER, 6684672, 16777215);
            }
            if (speakerIndex != -1 && speakerIndex < QuizData.girlNames.length) {
               Tables.drawSpriteAt(graphics, (short) 2, (short) 3, speakerIndex, portraitFrame);
            }
            drawDialogText(graphics, 2, -1, textRect, 16777215);
            return;
         case 2:
            Tables.drawEntry(graphics, 2, 1, -1);
            drawChoices(graphics, 2, textRect, 3451647, -1);
            break;
         default:
            break;
      }
   }

   /**
    * Draws the visible slice of currentLine, skipping markers and their two digits, wrapping at
    * the rectangle's right edge. Each character gets a one-pixel white outline in four directions
    * before its colored face.
    */
   private static void drawDialogText(Graphics graphics, int entry, int frame, short[] rect, int outlineColor) {
      int x = rect[0];
      int y = rect[1];
      int lines = 0;
      graphics.setColor(textColor);
      graphics.setFont(Fonts.normal);
      for (int index = charStart; index < charEnd; index++) {
         char ch;
         switch (ch = currentLine.charAt(index)) {
            case '#':
               index += 2;
               break;
            case '$':
               index += 2;
               break;
            case '%':
               index += 2;
               break;
            case '*':
               index += 2;
               break;
            default:
               if (x + graphics.getFont().charWidth(ch) > rect[0] + rect[2]) {
                  lines++;
                  x = rect[0];
                  y += Fonts.lineHeight + 8;
                  // only two lines fit; the rest is shown on the next key press
                  if (lines >= 2) {
                     charEnd = index;
                     break;
                  }
               }
               savedColor = graphics.getColor();
               graphics.setColor(16777215);
               graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
               graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
               graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
               graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
               graphics.setColor(savedColor);
               graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
               x += graphics.getFont().charWidth(ch);
               // Reaching the last character marks the line as fully shown, which lets the next
               // key press move to the next line.
               if (index == currentLine.length() - 1) {
                  charEnd = currentLine.length();
               }
               break;
         }
      }
      // Keeps the color for the next part of the same line.
      savedColor = graphics.getColor();
   }

   /**
    * Draws two options starting at the menu's scroll offset; the selected row scrolls in red.
    * Arrows appear when rows are hidden above or below.
    */
   private static void drawChoices(Graphics graphics, int entry, short[] rect, int color, int outlineColor) {
      short x = rect[0];
      short y = rect[1];
      short width = rect[2];
      int lineHeight = Fonts.lineHeight;
      for (int i = 0; i < 2 && i < menu.size(); i++) {
         if (menu.getSelectedIndex() == i) {
            GameUtils.drawScrollingText(graphics, textLines[menu.getScrollOffset() + i], x, y + lineHeight * i, width, Fonts.lineHeight, 16711680, -1, -1);
         } else {
            GameUtils.drawScrollingText(graphics, textLines[menu.getScrollOffset() + i], x, y + lineHeight * i, width, Fonts.lineHeight, 3451647, -1, i);
         }
      }
      if (menu.getScrollOffset() > 0) {
         Tables.drawEntry(graphics, 2, 11, -1);
      }
      if (menu.size() > 2 && menu.getCursorIndex() < menu.size() - 1) {
         Tables.drawEntry(graphics, 2, 12, -1);
      }
   }

   /**
    * Entry point for a whole script: marks the dialog active, stores the text and parses it.
    */
   private static void startDialog(String script) {
      dialogActive = true;
      dialogText = script;
      loadScript();
   }

   /**
    * Quiz screen: the title frame is always drawn, and during an overlay dialog nothing else;
    * otherwise each phase draws its animation frame, and play shows the question, three answers
    * with the chosen one highlighted, and the 150-frame timer bar.
    */
   private static void drawQuiz(Graphics graphics) {
      fillScreen(graphics, 14151421);
      graphics.setClip(0, 0, 240, 320);
      Tables.drawEntry(graphics, 7, 1, -1);
      if (dialogActive) {
         drawDialog(graphics, true);
         return;
      }
      switch (subState) {
         case 0:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 12, Tables.getRect(7, 12), 0, 3);
            Tables.animDrawn = true;
            break;
         case 1:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 3 + quizRound);
            Tables.animDrawn = true;
            break;
         case 2:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 0);
            Tables.animDrawn = true;
            break;
         case 3: {
            Tables.drawText(graphics, QuizData.quizQuestions[quizOrder[quizRound]][3], 7, 2, Graphics.TOP | Graphics.LEFT, 0, 16777215, quizRound);
            for (int i = 0; i < 3; i++) {
               if (quizInput[0] == i) {
                  Tables.drawEntry(graphics, 7, i + 8, -1);
                  Tables.drawText(graphics, QuizData.quizQuestions[quizOrder[quizRound]][i], 7, i + 3, Graphics.TOP | Graphics.LEFT, 16711680, 16777215, 15);
               } else {
                  Tables.drawText(graphics, QuizData.quizQuestions[quizOrder[quizRound]][i], 7, i + 3, Graphics.TOP | Graphics.LEFT, 0, 16777215, i);
               }
            }
            Tables.drawEntry(graphics, 7, 11, -1);
            clipRect = Tables.getRect(7, 11);
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int timerOffset = timerCount * clipRect[2] * 10 / 150 / 10;
            graphics.drawImage(timeImage, clipRect[0] + timerOffset, clipRect[1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            break;
         }
         case 4:
         case 5:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 1 + puzzleChoice);
            Tables.animDrawn = true;
            break;
         default:
            break;
      }
      Tables.drawText(graphics, DataLoader.miniGameTitles[0], 7, 7, Graphics.TOP | Graphics.LEFT, 0, 16777215, 10);
   }

   /**
    * Picks three target cells in different rows; a repeated row retries the same slot. The drawn
    * color starts as the placeholder that hides the cell until it is answered.
    */
   private static void shuffleTargets() {
      for (int i = 0; i < targetCells.length; i++) {
         int row = GameUtils.randomInt(0, gridColors.length - 1);
         boolean duplicate = false;
         for (int j = i - 1; j >= 0; j--) {
            if (targetCells[j][0] == row) {
               duplicate = true;
               break;
            }
         }
         int col = GameUtils.randomInt(0, gridColors[0].length - 1);
         targetCells[i][0] = row;
         targetCells[i][1] = col;
         targetCells[i][2] = 16777215;
         if (duplicate) {
            i--;
         }
      }
   }

   /**
    * After an answer, copies the real color into the answered target so it stops being hidden and
    * advances to the next target, clamped at the last. It then deals four different palette
    * colors.
    */
   private static void nextTarget(boolean first) {
      if (!first) {
         targetCells[targetIndex][2] = gridColors[targetCells[targetIndex][0]][targetCells[targetIndex][1]];
         if (++targetIndex > targetCells.length - 1) {
            targetIndex = targetCells.length - 1;
         }
      }
      for (int i = 0; i < paletteChoices.length; i++) {
         int pick = GameUtils.randomInt(0, paletteColors.length - 1);
         boolean duplicate = false;
         for (int j = i - 1; j >= 0; j--) {
            if (paletteChoices[j] == paletteColors[pick]) {
               duplicate = true;
               break;
            }
         }
         paletteChoices[i] = paletteColors[pick];
         if (duplicate) {
            i--;
         }
      }
      // make sure the correct color is among the choices
      boolean hasAnswer = false;
      for (int i = 0; i < paletteChoices.length; i++) {
         if (paletteChoices[i] == gridColors[targetCells[targetIndex][0]][targetCells[targetIndex][1]]) {
            hasAnswer = true;
         }
      }
      if (!hasAnswer) {
         int slot = GameUtils.randomInt(0, paletteChoices.length - 1);
         paletteChoices[slot] = gridColors[targetCells[targetIndex][0]][targetCells[targetIndex][1]];
      }
   }

   /**
    * Memory grid screen: during play the full grid is visible for the first 50 frames of
    * frameCounter, after which the target cells are painted over, the current one framed, and the
    * palette and timer shown.
    */
   private static void drawGridPuzzle(Graphics graphics) {
      fillScreen(graphics, 14151421);
      Tables.drawEntry(graphics, 14, 1, -1);
      if (dialogActive) {
         drawDialog(graphics, true);
         return;
      }
      gridX = (clipRect = Tables.getRect(14, 2))[0];
      gridY = clipRect[1];
      paletteX = (clipRect = Tables.getRect(14, 3))[0];
      paletteY = clipRect[1];
      switch (subState) {
         case 0:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 12, Tables.getRect(7, 12), 0, 0);
            Tables.animDrawn = true;
            break;
         case 1:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 3 + targetIndex);
            Tables.animDrawn = true;
            break;
         case 2:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 0);
            Tables.animDrawn = true;
            break;
         case 3: {
            for (int row = 0; row < gridColors.length; row++) {
               for (int col = 0; col < gridColors[row].length; col++) {
                  graphics.setColor(gridColors[row][col]);
                  // Shifting by 5 multiplies by the 32-pixel cell size, so column 2 starts 64
                  // pixels right of the origin.
                  graphics.fillRect(gridX + (col << 5), gridY + (row << 5), 32, 32);
               }
            }
            if (frameCounter < 50) {
               graphics.setColor(0);
               for (int i = 0; i <= gridColors[0].length; i++) {
                  graphics.drawLine(gridX, gridY + (i << 5), gridX + 32 * gridColors.length, gridY + (i << 5));
               }
               for (int i = 0; i <= gridColors.length; i++) {
                  graphics.drawLine(gridX + (i << 5), gridY, gridX + (i << 5), gridY + 32 * gridColors[0].length);
               }
               break;
            }
            for (int i = 0; i < targetCells.length; i++) {
               graphics.setColor(targetCells[i][2]);
               graphics.fillRect(gridX + (targetCells[i][1] << 5), gridY + (targetCells[i][0] << 5), 32, 32);
            }
            graphics.setColor(0);
            for (int i = 0; i <= gridColors[0].length; i++) {
               graphics.drawLine(gridX, gridY + (i << 5), gridX + 32 * gridColors.length, gridY + (i << 5));
            }
            for (int i = 0; i <= gridColors.length; i++) {
               graphics.drawLine(gridX + (i << 5), gridY, gridX + (i << 5), gridY + 32 * gridColors[0].length);
            }
            Tables.drawEntry(graphics, 14, 5,
                  new short[]{(short) (gridX + (targetCells[targetIndex][1] << 5)), (short) (gridY + (targetCells[targetIndex][0] << 5)), 32, 32}, -1);
            for (int i = 0; i < paletteChoices.length; i++) {
               graphics.setColor(paletteChoices[i]);
               graphics.fillRect(paletteX + (i << 5), paletteY, 32, 32);
               if (paletteCursor == i) {
                  graphics.setColor(65280);
                  graphics.drawRect(paletteX + (i << 5) + 1, paletteY + 1, 30, 30);
                  graphics.setColor(16773120);
                  graphics.drawRect(paletteX + (i << 5) + 2, paletteY + 2, 28, 28);
               }
            }
            Tables.drawEntry(graphics, 7, 11, -1);
            clipRect = Tables.getRect(7, 11);
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int timerOffset = timerCount * clipRect[2] * 10 / 100 / 10;
            graphics.drawImage(timeImage, clipRect[0] + timerOffset, clipRect[1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            break;
         }
         case 4:
         case 5:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 1 + puzzleChoice);
            Tables.animDrawn = true;
            break;
         default:
            break;
      }
      Tables.drawText(graphics, DataLoader.miniGameTitles[1], 14, 4, Graphics.TOP | Graphics.LEFT, 0, 16777215, 10);
   }

   /**
    * Starts a round: clears the failure flag, restores 15 swaps and puts the winning marker in one
    * random slot.
    */
   private static void resetSwap() {
      eventFailed = false;
      swapReady = false;
      swapSteps = 15;
      int winner = GameUtils.randomInt(0, swapOrder.length - 1);
      for (int i = 0; i < swapOrder.length; i++) {
         if (i == winner) {
            swapOrder[i] = 1;
         } else {
            swapOrder[i] = 0;
         }
      }
   }

   /**
    * Picks two different slots and a per-frame step of a quarter of the distance on each axis, at
    * least 4 pixels when the slots share a coordinate. For example slot 0 to slot 3 gives x step
    * 45 and y step 4; the y move finishes on the first frame because 104 already passes 100.
    */
   private static void startSwap() {
      swapMoving = true;
      swapMovingX = true;
      swapMovingY = true;
      swapFrom = GameUtils.randomInt(0, swapOrder.length - 1);
      do {
         swapTo = GameUtils.randomInt(0, swapOrder.length - 1);
      } while (swapFrom == swapTo);
      swapDx = (swapStartPos[swapTo][0] - swapStartPos[swapFrom][0]) / 4;
      swapDy = (swapStartPos[swapTo][1] - swapStartPos[swapFrom][1]) / 4;
      if (swapDx == 0) {
         if (swapStartPos[swapTo][0] >= swapStartPos[swapFrom][0]) {
            swapDx = 4;
         } else {
            swapDx = -4;
         }
      }
      if (swapDy == 0) {
         if (swapStartPos[swapTo][1] >= swapStartPos[swapFrom][1]) {
            swapDy = 4;
         } else {
            swapDy = -4;
         }
      }
   }

   /**
    * Moves the two cups toward each other's slot each frame and snaps each axis once the target is
    * reached or passed. When both axes are done the markers swap, positions reset to the slots and
    * the next swap starts until swapSteps reaches 0, which sets swapReady.
    */
   private static boolean updateSwap() {
      if (swapMoving) {
         if (swapMovingX) {
            swapPos[swapFrom][0] += swapDx;
            swapPos[swapTo][0] -= swapDx;
            if (swapPos[swapFrom][0] >= swapStartPos[swapTo][0] && swapDx > 0 || swapPos[swapFrom][0] <= swapStartPos[swapTo][0] && swapDx < 0) {
               swapPos[swapFrom][0] = swapStartPos[swapTo][0];
               swapPos[swapTo][0] = swapStartPos[swapFrom][0];
               swapMovingX = false;
            }
         }
         if (swapMovingY) {
            swapPos[swapFrom][1] += swapDy;
            swapPos[swapTo][1] -= swapDy;
            if (swapPos[swapFrom][1] >= swapStartPos[swapTo][1] && swapDy > 0 || swapPos[swapFrom][1] <= swapStartPos[swapTo][1] && swapDy < 0) {
               swapPos[swapFrom][1] = swapStartPos[swapTo][1];
               swapPos[swapTo][1] = swapStartPos[swapFrom][1];
               swapMovingY = false;
            }
         }
         if (!swapMovingX && !swapMovingY) {
            swapMoving = false;
            byte moved = swapOrder[swapFrom];
            swapOrder[swapFrom] = swapOrder[swapTo];
            swapOrder[swapTo] = moved;
            for (int i = 0; i < 4; i++) {
               System.arraycopy(swapStartPos[i], 0, swapPos[i], 0, 2);
            }
            if (--swapSteps > 0) {
               startSwap();
            } else {
               swapReady = true;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Swap screen: in phase 3 the real items are visible; during the shuffle every slot shows image
    * 2 as a cover until eventFailed or eventDone reveals them, and a green box marks the picked
    * slot once picking is allowed.
    */
   private static void drawSwap(Graphics graphics) {
      fillScreen(graphics, 14151421);
      Tables.drawEntry(graphics, 15, 1, -1);
      if (dialogActive) {
         drawDialog(graphics, true);
         return;
      }
      switch (subState) {
         case 0:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 12, Tables.getRect(7, 12), 0, 1);
            Tables.animDrawn = true;
            break;
         case 1:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 3 + swapRound);
            Tables.animDrawn = true;
            break;
         case 2:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 0);
            Tables.animDrawn = true;
            break;
         case 3:
            for (int i = 0; i < 4; i++) {
               graphics.drawImage(dressImages[swapOrder[i]], swapPos[i][0], swapPos[i][1], Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 4:
         case 5:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 1 + puzzleChoice);
            Tables.animDrawn = true;
            break;
         case 6: {
            if (!eventDone && !eventFailed) {
               for (int i = 0; i < 4; i++) {
                  graphics.drawImage(dressImages[2], swapPos[i][0], swapPos[i][1], Graphics.TOP | Graphics.LEFT);
               }
            } else {
               for (int i = 0; i < 4; i++) {
                  graphics.drawImage(dressImages[swapOrder[i]], swapPos[i][0], swapPos[i][1], Graphics.TOP | Graphics.LEFT);
               }
            }
            if (swapReady) {
               graphics.setColor(65280);
               graphics.drawRect(swapStartPos[swapInput[0]][0], swapStartPos[swapInput[0]][1], dressImages[0].getWidth(), dressImages[0].getHeight());
            }
            Tables.drawEntry(graphics, 7, 11, -1);
            clipRect = Tables.getRect(7, 11);
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int timerOffset = timerCount * clipRect[2] * 10 / 100 / 10;
            graphics.drawImage(timeImage, clipRect[0] + timerOffset, clipRect[1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            break;
         }
         default:
            break;
      }
      Tables.drawText(graphics, DataLoader.miniGameTitles[2], 15, 6, Graphics.TOP | Graphics.LEFT, 0, 16777215, 10);
   }

   /**
    * Advances the bar only during the shot phase, 2 per frame, up to 50 and back to 0, then draws
    * the power image clipped from the bar's bottom. With a bar height of 100 and level 25 the clip
    * starts 50 pixels above the bottom.
    */
   private static void drawPower(Graphics graphics) {
      if (subState == 3) {
         if (!powerRising) {
            if (powerLevel < 50) {
               powerLevel += 2;
            } else {
               powerLevel = 50;
               powerRising = true;
            }
         } else if (powerLevel > 0) {
            powerLevel -= 2;
         } else {
            powerLevel = 0;
            powerRising = false;
         }
      }
      powerBarY = (clipRect = Tables.getRect(5, 6))[1] + clipRect[3] - powerLevel * clipRect[3] * 10 / 50 / 10;
      graphics.setClip(clipRect[0], powerBarY, clipRect[2], clipRect[3]);
      graphics.drawImage(powerImage, clipRect[0], clipRect[1], Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Resets gift-game state, uses four vertical options, and draws three different gift questions
    * by retrying on duplicates.
    */
   private static void initGiftGuess() {
      timerCount = 0;
      eventDone = false;
      eventFailed = false;
      giftHint = 0;
      giftWins = 0;
      giftRound = 0;
      guess = 0;
      initInput(giftInput, 4, 1);
      for (int i = 0; i < giftOrder.length; i++) {
         int pick = GameUtils.randomInt(0, QuizData.giftQuestions.length - 1);
         boolean duplicate = false;
         for (int j = i - 1; j >= 0; j--) {
            if (giftOrder[j] == pick) {
               duplicate = true;
            }
         }
         giftOrder[i] = pick;
         if (duplicate) {
            i--;
         }
      }
      Tables.startAnim(7, 12, 0, 4);
   }

   /**
    * Gift screen: shows the current hint, the four options with the guess highlighted, and the
    * 150-frame timer.
    */
   private static void drawGiftGuess(Graphics graphics) {
      fillScreen(graphics, 14151421);
      Tables.drawEntry(graphics, 6, 1, -1);
      if (dialogActive) {
         drawDialog(graphics, true);
         return;
      }
      switch (subState) {
         case 0:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 12, Tables.getRect(7, 12), 0, 4);
            Tables.animDrawn = true;
            break;
         case 1:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 3 + giftRound);
            Tables.animDrawn = true;
            break;
         case 2:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 0);
            Tables.animDrawn = true;
            break;
         case 3: {
            Tables.drawText(graphics, QuizData.giftQuestions[giftOrder[giftRound]][4 + giftHint], 6, 2, Graphics.TOP | Graphics.LEFT, 0, 16777215, giftHint);
            for (int i = 0; i < 4; i++) {
               if (guess == i) {
                  Tables.drawText(graphics, QuizData.giftQuestions[giftOrder[giftRound]][i], 6, i + 3, Graphics.TOP | Graphics.LEFT, 16711680, 16777215, 15);
               } else {
                  Tables.drawText(graphics, QuizData.giftQuestions[giftOrder[giftRound]][i], 6, i + 3, Graphics.TOP | Graphics.LEFT, 0, 16777215, 0);
               }
            }
            Tables.drawEntry(graphics, 7, 11, -1);
            clipRect = Tables.getRect(7, 11);
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int timerOffset = timerCount * clipRect[2] * 10 / 150 / 10;
            graphics.drawImage(timeImage, clipRect[0] + timerOffset, clipRect[1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            break;
         }
         case 4:
         case 5:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 1 + puzzleChoice);
            Tables.animDrawn = true;
            break;
         default:
            break;
      }
      Tables.drawText(graphics, DataLoader.miniGameTitles[4], 6, 8, Graphics.TOP | Graphics.LEFT, 0, 16777215, 10);
   }

   // map cells: 1-4 start with direction, 6 path, 8/-8 turn right/left, 9 goal
   private static void initPointMap() {
      pointWon = false;
      pointTargets = 0;
      pointSelected = 0;
      pointMapIndex = GameUtils.randomInt(0, pointMaps.length - 1);
      for (int row = 0; row < pointGrid.length; row++) {
         for (int col = 0; col < pointGrid[row].length; col++) {
            byte cell = pointMaps[pointMapIndex][row][col];
            pointGrid[row][col] = cell;
            if (cell == 8) {
               pointTargets++;
            } else if (cell == 1 || cell == 2 || cell == 3 || cell == 4) {
               pointDir = cell;
               pointRow = row;
               pointCol = col;
            }
         }
      }
      pointOffsetX = 0;
      pointOffsetY = 0;
      pointCells = new int[pointTargets][2];
      int count = 0;
      for (int row = 0; row < pointGrid.length; row++) {
         for (int col = 0; col < pointGrid[row].length; col++) {
            byte cell;
            if ((cell = pointGrid[row][col]) == 8) {
               pointCells[count][0] = row;
               pointCells[count][1] = col;
               count++;
               if (GameUtils.rollPercent(50)) {
                  pointGrid[row][col] = (byte) -cell;
               }
            }
         }
      }
      // The selection cycles over the turn cells, horizontally.
      initInput(pointSelect, pointTargets, 0);
   }

   /**
    * Path game: phase 0 goes straight to the ready animation, phase 3 gives 600 frames, about 48
    * seconds, to steer the runner to the goal. The player selects a turn cell and flips it with
    * confirm while the runner moves; any loss or the goal ends in phase 5.
    */
   private static void updatePointMap() {
      if (dialogActive) {
         updateDialog(true, false);
         if (eventDone && !dialogActive) {
            setScreen(9);
         }
         return;
      }
      switch (subState) {
         case 0:
            if (Tables.isAnimDone(7, 12, 0, 2)) {
               subState = 2;
               startDialog(DataLoader.miniGameDialogs[5][0]);
               Tables.startAnim(7, 13, 0, 0);
               return;
            }
            break;
         case 2:
            if (Tables.isAnimDone(7, 13, 0, 0)) {
               subState = 3;
               return;
            }
            break;
         case 3:
            frameCounter++;
            if (++timerCount > 600) {
               subState = 5;
               eventDone = true;
               puzzleChoice = 1;
               Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
               timerCount = 0;
               return;
            }
            pointSelected = pointSelect[0];
            // Masks 8 and 4 look for another turn cell in the same row after or before the
            // selection, and otherwise step to the next or previous cell in list order with
            // wrap-around.
            if (InputBuffer.isPressed(8)) {
               boolean moved = false;
               for (int i = pointSelected; i < pointCells.length; i++) {
                  if (pointSelected != i && pointCells[pointSelected][0] == pointCells[i][0]) {
                     pointSelected = pointSelect[0] = (byte) i;
                     moved = true;
                     break;
                  }
               }
               if (!moved) {
                  pointSelected = pointSelect[0] = (byte) ((pointSelected + 1) % pointCells.length);
               }
            } else if (InputBuffer.isPressed(4)) {
               boolean moved = false;
               for (int i = pointSelected; i >= 0; i--) {
                  if (pointSelected != i && pointCells[pointSelected][0] == pointCells[i][0]) {
                     pointSelected = pointSelect[0] = (byte) i;
                     moved = true;
                     break;
                  }
               }
               if (!moved) {
                  pointSelected = pointSelect[0] = (byte) ((pointSelected + pointCells.length - 1) % pointCells.length);
               }
            } else if (InputBuffer.isPressed(1)) {
               // Masks 1 and 2 move to an earlier or later turn cell in the same column; if none
               // exists the selection stays.
               for (int i = pointSelected; i >= 0; i--) {
                  if (pointSelected != i && pointCells[pointSelected][1] == pointCells[i][1]) {
                     pointSelected = pointSelect[0] = (byte) i;
                     break;
                  }
               }
            } else if (InputBuffer.isPressed(2)) {
               for (int i = pointSelected; i < pointCells.length; i++) {
                  if (pointSelected != i && pointCells[pointSelected][1] == pointCells[i][1]) {
                     pointSelected = pointSelect[0] = (byte) i;
                     break;
                  }
               }
            }
            // Confirm flips the selected cell between 8 and -8, reversing its turn direction.
            if (InputBuffer.isPressed(20480)) {
               byte[] row = pointGrid[pointCells[pointSelected][0]];
               int col = pointCells[pointSelected][1];
               row[col] = (byte) -row[col];
            }
            // The runner waits two frames, then moves one pixel per frame inside its cell; on
            // reaching a full cell width it enters the neighbouring cell in its direction.
            if (frameCounter > 2) {
               boolean alive;
               step: {
                  if (eventDone) {
                     alive = true;
                  } else if (!eventFailed) {
                     // move within the current cell until a full cell width is covered
                     if (pointOffsetX != pointCellWidth && pointOffsetY != pointCellWidth && pointOffsetX != -pointCellWidth && pointOffsetY != -pointCellWidth) {
                        switch (pointDir) {
                           case 1:
                              pointOffsetY++;
                              alive = true;
                              break step;
                           case 2:
                              pointOffsetX++;
                              alive = true;
                              break step;
                           case 3:
                              pointOffsetY--;
                              alive = true;
                              break step;
                           case 4:
                              pointOffsetX--;
                              alive = true;
                              break step;
                           default:
                              break;
                        }
                     } else {
                        pointOffsetX = 0;
                        pointOffsetY = 0;
                     }
                     // Directions: 1 increases the row, 2 the column, 3 decreases the row, 4 the
                     // column; leaving the 10x10 grid loses.
                     if (pointDir == 1) {
                        if (pointRow >= pointGrid.length - 1) {
                           alive = false;
                           break step;
                        }
                        pointRow++;
                     } else if (pointDir == 3) {
                        if (pointRow <= 0) {
                           alive = false;
                           break step;
                        }
                        pointRow--;
                     } else if (pointDir == 2) {
                        if (pointCol >= pointGrid.length - 1) {
                           alive = false;
                           break step;
                        }
                        pointCol++;
                     } else if (pointDir == 4) {
                        if (pointCol <= 0) {
                           alive = false;
                           break step;
                        }
                        pointCol--;
                     }
                     // Path keeps the direction; 8 turns it one step down, 1 to 4, so direction 3
                     // becomes 2; -8 turns one step up, 4 to 1; 9 wins; any other cell, including
                     // empty and start cells, loses.
                     if (pointGrid[pointRow][pointCol] == 6) {
                        alive = true;
                     } else if (pointGrid[pointRow][pointCol] == 8) {
                        pointDir = --pointDir <= 0 ? (byte) 4 : pointDir;
                        alive = true;
                     } else if (pointGrid[pointRow][pointCol] == -8) {
                        pointDir = ++pointDir > 4 ? (byte) 1 : pointDir;
                        alive = true;
                     } else if (pointGrid[pointRow][pointCol] == 9) {
                        pointWon = true;
                        eventDone = true;
                        alive = true;
                     } else {
                        alive = false;
                     }
                  } else {
                     alive = false;
                  }
               }
               if (!alive) {
                  subState = 5;
                  puzzleChoice = 1;
                  Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
                  eventDone = true;
                  eventFailed = true;
                  return;
               }
               if (pointWon) {
                  subState = 5;
                  puzzleChoice = 0;
                  Tables.startAnim(7, 13, 0, 1 + puzzleChoice);
               }
            }
            break;
         case 4:
            if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
               subState = 5;
               return;
            }
            break;
         case 5:
            // The closing dialog is entry 1 after a success and entry 2 after a failure.
            if (Tables.isAnimDone(7, 13, 0, 1 + puzzleChoice)) {
               startDialog(DataLoader.miniGameDialogs[5][1 + puzzleChoice]);
               eventDone = true;
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Draws the map with start images for cells 1 to 4, then the runner at its cell plus pixel
    * offset, a green box on the selected turn cell, and the 600-frame timer.
    */
   private static void drawPointMap(Graphics graphics) {
      fillScreen(graphics, 14151421);
      Tables.drawEntry(graphics, 16, 1, -1);
      if (dialogActive) {
         drawDialog(graphics, true);
         return;
      }
      switch (subState) {
         case 0:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 12, Tables.getRect(7, 12), 0, 2);
            Tables.animDrawn = true;
            break;
         case 2:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 0);
            Tables.animDrawn = true;
            break;
         case 3: {
            short originX = (clipRect = Tables.getRect(16, 2))[0];
            short originY = clipRect[1];
            for (int row = 0; row < pointGrid.length; row++) {
               for (int col = 0; col < pointGrid[row].length; col++) {
                  byte cell;
                  if ((cell = pointGrid[row][col]) != 1 && cell != 2 && cell != 3 && cell != 4) {
                     if (cell == 9) {
                        graphics.drawImage(pointEndImage, originX + col * pointCellWidth, originY + row * pointCellHeight, Graphics.TOP | Graphics.LEFT);
                     } else if (cell == 8) {
                        graphics.drawImage(pointRightImage, originX + col * pointCellWidth, originY + row * pointCellHeight, Graphics.TOP | Graphics.LEFT);
                     } else if (cell == -8) {
                        graphics.drawImage(pointLeftImage, originX + col * pointCellWidth, originY + row * pointCellHeight, Graphics.TOP | Graphics.LEFT);
                     } else if (cell == 6) {
                        graphics.drawImage(pointPathImage, originX + col * pointCellWidth, originY + row * pointCellHeight, Graphics.TOP | Graphics.LEFT);
                     }
                  } else {
                     graphics.drawImage(pointStartImage, originX + col * pointCellWidth, originY + row * pointCellHeight, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
            graphics.drawImage(pointStepImage, originX + pointCol * pointCellWidth + pointOffsetX, originY + pointRow * pointCellHeight + pointOffsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(65280);
            graphics.drawRect(originX + pointCells[pointSelected][1] * pointCellWidth, originY + pointCells[pointSelected][0] * pointCellHeight,
                  pointLeftImage.getWidth(), pointLeftImage.getHeight());
            Tables.drawEntry(graphics, 7, 11, -1);
            clipRect = Tables.getRect(7, 11);
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int timerOffset = timerCount * clipRect[2] * 10 / 600 / 10;
            graphics.drawImage(timeImage, clipRect[0] + timerOffset, clipRect[1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            break;
         }
         case 4:
         case 5:
            Tables.drawEntryFrame(graphics, (short) 7, (short) 13, Tables.getRect(7, 13), 0, 1 + puzzleChoice);
            Tables.animDrawn = true;
            break;
         default:
            break;
      }
      Tables.drawText(graphics, DataLoader.miniGameTitles[5], 16, 3, Graphics.TOP | Graphics.LEFT, 0, 16777215, 10);
   }

   /**
    * Meeting screen: a three-row menu opens date targets, notes or profiles. Choosing a target
    * switches to a booking flow driven by subState and dialogs, while dialogs run through
    * updateDialog in event mode.
    */
   private static void updateMeeting() {
      if (dialogActive) {
         updateDialog(false, true);
         if (eventDone && !dialogActive) {
            setScreen(9);
         }
         // When a dialog ends in phase 3 or 4, the flow continues in the same frame so the choice
         // just made is handled at once.
         if (subState != 3 && subState != 4 || dialogActive) {
            return;
         }
      }
      if (inMeetingFlow) {
         switch (subState) {
            case 0:
               // Phase 0 moves over weekend days no earlier than the limit; a picked day must also
               // be after today.
               moveCalendarCursor(true);
               if (InputBuffer.isPressed(20480)) {
                  int pickYear = viewYear;
                  int pickMonth = viewMonth;
                  int pickDay = viewDay + 1;
                  boolean isLater;
                  if (year < pickYear) {
                     isLater = true;
                  } else if (year == pickYear) {
                     if (month < pickMonth) {
                        isLater = true;
                     } else if (month == pickMonth && dayOfMonth < pickDay) {
                        isLater = true;
                     } else {
                        isLater = false;
                     }
                  } else {
                     isLater = false;
                  }
                  if (isLater) {
                     subState = 1;
                     initInput(placeInput, 5, 1);
                     return;
                  }
               }
               break;
            case 1: {
               int key = readInput(placeInput);
               datePlace = placeInput[0];
               if (key == -1) {
                  // the chance of acceptance grows with affection
                  boolean accepted;
                  // Acceptance chance rises with affection: up to 10 gives 30 percent, 50 gives
                  // 50, 100 gives 60, 150 gives 70, 200 gives 80, 230 gives 90, and above that 95.
                  // For example affection 120 gives a 70 percent chance.
                  if (affection[dateTarget] <= 10) {
                     accepted = GameUtils.rollPercent(30);
                  } else if (affection[dateTarget] <= 50) {
                     accepted = GameUtils.rollPercent(50);
                  } else if (affection[dateTarget] <= 100) {
                     accepted = GameUtils.rollPercent(60);
                  } else if (affection[dateTarget] <= 150) {
                     accepted = GameUtils.rollPercent(70);
                  } else if (affection[dateTarget] <= 200) {
                     accepted = GameUtils.rollPercent(80);
                  } else if (affection[dateTarget] <= 230) {
                     accepted = GameUtils.rollPercent(90);
                  } else {
                     accepted = GameUtils.rollPercent(95);
                  }
                  if (accepted) {
                     // The booking stores the girl, the picked date with a one-based day, and the
                     // place; checkStoryEvent plays it on that day.
                     schedule[dateTarget][0] = dateTarget;
                     schedule[dateTarget][1] = viewYear;
                     schedule[dateTarget][2] = viewMonth;
                     schedule[dateTarget][3] = viewDay + 1;
                     schedule[dateTarget][4] = datePlace;
                     eventDone = true;
                     startDialog(DataLoader.dateDialogs[dateTarget][1]);
                     break;
                  }
                  eventDone = true;
                  startDialog(DataLoader.dateDialogs[dateTarget][2]);
                  return;
               }
               break;
            }
            case 3: {
               // Choice 1 of the introductory dialog lists every met girl with a word for her
               // affection band, using the same bands as booking, then plays dialog 1.
               if (choiceIndex == 1) {
                  String script = "$00";
                  for (int i = 0; i < DataLoader.girlMet.length; i++) {
                     if (DataLoader.girlMet[i]) {
                        String entry;
                        if (i == 0) {
                           entry = script + QuizData.girlNames[i];
                        } else {
                           entry = script + "       " + QuizData.girlNames[i];
                        }
                        String padded = entry + ".........";
                        if (affection[i] <= 10) {
                           script = padded + "\u538c\u6076";
                        } else if (affection[i] <= 50) {
                           script = padded + "\u4e00\u822c";
                        } else if (affection[i] <= 100) {
                           script = padded + "\u53cb\u597d";
                        } else if (affection[i] <= 150) {
                           script = padded + "\u6765\u7535";
                        } else if (affection[i] <= 200) {
                           script = padded + "\u6709\u611f";
                        } else if (affection[i] <= 230) {
                           script = padded + "\u4eb2\u5bc6";
                        } else {
                           script = padded + "\u8d85\u4eb2\u5bc6";
                        }
                     }
                  }
                  eventDone = true;
                  startDialog(script + "|" + DataLoader.dateDialogs[dateTarget][1]);
                  return;
               }
               // Otherwise a choice list of met girls is built and phase 4 waits for the pick.
               String script = "$00@";
               for (int i = 0; i < DataLoader.girlMet.length; i++) {
                  if (DataLoader.girlMet[i]) {
                     if (i == 0) {
                        script = script + QuizData.girlNames[i];
                     } else {
                        script = script + "^" + QuizData.girlNames[i];
                     }
                  }
               }
               subState = 4;
               startDialog(script + "|");
               return;
            }
            case 4:
               // The picked row index is used directly as the girl index to unlock her profile.
               DataLoader.girlUnlocked[choiceIndex] = true;
               eventDone = true;
               startDialog(DataLoader.dateDialogs[dateTarget][2]);
               break;
            default:
               break;
         }
         return;
      }
      if (showingDateList) {
         menu.moveCursor();
         if (InputBuffer.isPressed(20480)) {
            showingDateList = false;
            inMeetingFlow = true;
            // The menu items are id strings; an id not below the number of girls skips the
            // calendar and goes to phase 3.
            if ((dateTarget = Integer.parseInt((String) menu.getSelected())) >= QuizData.girlNames.length) {
               subState = 3;
            } else {
               subState = 0;
               initCalendar(true);
            }
            startDialog(DataLoader.dateDialogs[dateTarget][0]);
            return;
         }
         if (InputBuffer.isPressed(8192)) {
            showingDateList = false;
         }
         return;
      }
      if (emptyNotice) {
         if (InputBuffer.isPressed(8192)) {
            emptyNotice = false;
         }
         return;
      }
      if (showingMessages) {
         menu.moveCursor();
         if (messageOpen) {
            if (InputBuffer.isPressed(8192)) {
               messageOpen = false;
               menu.setCategory(9, false);
               helpLines = null;
            }
            return;
         }
         if (InputBuffer.isPressed(20480)) {
            messageOpen = true;
            int messageId;
            // a negative id marks the message as read
            if ((messageId = Integer.parseInt(String.valueOf(menu.getSelected()))) > 0) {
               int index = messageLog.indexOf(menu.getSelected());
               messageLog.setElementAt(String.valueOf(-messageId), index);
            }
            int width = (clipRect = Tables.getRect(11, 17))[2] - 4;
            helpLines = GameUtils.wrapText(DataLoader.noteBodies[Math.abs(messageId)], Fonts.normal, width);
            menu.setCategory(10, true);
            return;
         }
         if (InputBuffer.isPressed(8192)) {
            showingMessages = false;
         }
         return;
      }
      if (showingProfiles) {
         int key = readInput(profileInput);
         if (profileCursor != profileInput[0]) {
            profileCursor = profileInput[0];
         }
         // Profiles close only on the back result of readInput.
         if (key == -2) {
            helpLines = null;
            showingProfiles = false;
         }
         return;
      }
      int key = readInput(meetingMenuInput);
      menuCursor = meetingMenuInput[0];
      if (key == -1) {
         switch (menuCursor) {
            case 0:
               // Dates and notes fall back to the empty notice when their list has no entries.
               menu.setCategory(11, true);
               if (menu.size() > 0) {
                  showingDateList = true;
                  return;
               }
               emptyNotice = true;
               return;
            case 1:
               menu.setCategory(9, true);
               if (menu.size() > 0) {
                  // Opening the notes list clears the unread marker on the home screen.
                  hasNewMessage = false;
                  showingMessages = true;
                  return;
               }
               emptyNotice = true;
               return;
            case 2:
               initInput(profileInput, QuizData.girlNames.length, 0);
               showingProfiles = true;
               return;
            default:
               return;
         }
      }
      if (key == -2) {
         setScreen(9);
      }
   }

   /**
    * Draws whichever meeting view is active, with the same priority order that updateMeeting uses;
    * a running dialog covers everything.
    */
   private static void drawMeeting(Graphics graphics) {
      fillScreen(graphics, 14151421);
      if (dialogActive) {
         drawDialog(graphics, false);
         return;
      }
      if (inMeetingFlow) {
         switch (subState) {
            case 0:
               drawCalendar(graphics);
               return;
            case 1:
               Tables.drawEntry(graphics, 23, 1, -1);
               clipRect = Tables.getRect(23, 7);
               GameUtils.drawNumber(graphics, numsImage, year + "/" + month + "/" + dayOfMonth, clipRect);
               Tables.drawEntry(graphics, 23, 8, dayOfWeek - 1);
               Tables.drawEntry(graphics, 23, 2 + datePlace, -1);
               break;
            default:
               break;
         }
         return;
      }
      if (showingDateList) {
         Tables.drawEntry(graphics, 10, 1, -1);
         clipRect = Tables.getRect(10, 2);
         GameUtils.drawNumber(graphics, numsImage, year + "/" + month + "/" + dayOfMonth, clipRect);
         Tables.drawEntry(graphics, 10, 3, dayOfWeek - 1);
         for (int i = 0; i < menu.getPageSize() && i < menu.size(); i++) {
            int targetId = Integer.parseInt((String) menu.getItem(menu.getScrollOffset() + i));
            if (menu.getSelectedIndex() == i) {
               Tables.drawEntry(graphics, 11, i + 10, -1);
               Tables.drawText(graphics, QuizData.dateTargets[targetId], 11, i + 4, Graphics.TOP | Graphics.LEFT, 16777215, 16711680);
            } else {
               Tables.drawText(graphics, QuizData.dateTargets[targetId], 11, i + 4, Graphics.TOP | Graphics.LEFT, 16777215, 255);
            }
         }
         drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
         return;
      }
      if (showingMessages) {
         Tables.drawEntry(graphics, 11, 1, -1);
         clipRect = Tables.getRect(11, 2);
         GameUtils.drawNumber(graphics, numsImage, year + "/" + month + "/" + dayOfMonth, clipRect);
         Tables.drawEntry(graphics, 11, 3, dayOfWeek - 1);
         if (menu.size() >= menu.getPageSize()) {
            Tables.drawEntry(graphics, 11, 23, -1);
            Tables.drawScrollBar(graphics, (short) 11, (short) 24, menu.getCursorIndex(), menu.size());
         }
         if (messageOpen) {
            for (int i = 0; i < menu.getPageSize() && i < menu.size(); i++) {
               Tables.drawText(graphics, (String) menu.getItem(menu.getScrollOffset() + i), 11, i + 17, Graphics.TOP | Graphics.LEFT, 6684672, -1);
            }
            drawSoftKeys(graphics, null, "\u8fd4\u56de");
            return;
         }
         for (int i = 0; i < menu.getPageSize() && i < menu.size(); i++) {
            int messageId = Integer.parseInt((String) menu.getItem(menu.getScrollOffset() + i));
            String title = DataLoader.noteTitles[Math.abs(messageId)];
            // Positive ids are unread and negative ids read, and the suffix appended differs
            // accordingly.
            if (messageId > 0) {
               title = title + " (\u672a\u8bfb)";
            }
            if (messageId < 0) {
               title = title + " (\u5df2\u8bfb)";
            }
            if (i == menu.getSelectedIndex()) {
               Tables.drawEntry(graphics, 11, i + 10, -1);
               Tables.drawText(graphics, title, 11, i + 4, Graphics.TOP | Graphics.LEFT, 16777215, 16711680);
            } else {
               Tables.drawText(graphics, title, 11, i + 4, Graphics.TOP | Graphics.LEFT, 16777215, 255);
            }
         }
         drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
         return;
      }
      if (showingProfiles) {
         Tables.drawEntry(graphics, 12, 1, -1);
         clipRect = Tables.getRect(12, 5);
         GameUtils.drawNumber(graphics, numsImage, year + "/" + month + "/" + dayOfMonth, clipRect);
         Tables.drawEntry(graphics, 12, 6, dayOfWeek - 1);
         if (Tables.getFillColor(12, 2) != -1) {
            Tables.fillWidget(graphics, 12, 2);
         }
         Tables.drawSpriteAt(graphics, (short) 12, (short) 2, profileCursor, 0);
         Tables.drawEntry(graphics, 12, 4, profileCursor);
         // Unlocked girls show their profile text; others show a fixed notice instead.
         if (DataLoader.girlUnlocked[profileCursor]) {
            Tables.drawText(graphics, DataLoader.girlProfiles[profileInput[0]], 12, 3, Graphics.TOP | Graphics.LEFT, 6684672, -1, 5);
         } else {
            Tables.drawText(graphics, "\u4fe1\u606f\u672a\u83b7\u5f97\uff0c\u8bf7\u6253\u7535\u8bdd\u7ed9\u5218\u709c",
                  12, 3, Graphics.TOP | Graphics.LEFT, 6684672, -1, 6);
         }
         drawSoftKeys(graphics, null, "\u8fd4\u56de");
         return;
      }
      Tables.drawEntry(graphics, 9, 1, -1);
      clipRect = Tables.getRect(9, 5);
      GameUtils.drawNumber(graphics, numsImage, year + "/" + month + "/" + dayOfMonth, clipRect);
      Tables.drawEntry(graphics, 9, 6, dayOfWeek - 1);
      for (int i = 0; i < 3; i++) {
         if (i == menuCursor) {
            Tables.drawSprite(graphics, 9, i + 2);
         } else {
            Tables.drawEntry(graphics, 9, i + 2, -1);
         }
      }
      if (emptyNotice) {
         GameUtils.drawMessageBox(graphics, "\u7a7a\u767d", null, "\u53d6\u6d88", 16764672, 9262607);
      }
      drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
   }

   /**
    * Backpack screen: shows the equipment totals from statTotals entries 8 to 13, the tabs, up to
    * three items with count and an equipped marker, the selected item's description and any open
    * confirmation.
    */
   private static void drawItems(Graphics graphics) {
      fillScreen(graphics, 14151421);
      Tables.drawEntry(graphics, 8, 1, -1);
      menu.getSelected();
      short[] totals = new short[6];
      System.arraycopy(statTotals, 8, totals, 0, 6);
      for (int i = 0; i < 6; i++) {
         clipRect = Tables.getRect(4, i + 2);
         Rect bounds = new Rect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
         Dialogs.drawFittedNumber(graphics, numsRedImage, String.valueOf(totals[i]), bounds);
      }
      for (int i = 0; i < 4; i++) {
         if (backpackTab == i) {
            Tables.drawSprite(graphics, 8, i + 12);
         } else {
            Tables.drawEntry(graphics, 8, i + 12, -1);
         }
      }
      for (int i = 0; i < 3 && i < menu.size(); i++) {
         Item item = (Item) menu.getItem(menu.getScrollOffset() + i);
         // An item counts as equipped when its id sits in any of the three slots.
         boolean equipped = item.stats[3] == equippedItemIds[0] || item.stats[3] == equippedItemIds[1] || item.stats[3] == equippedItemIds[2];
         if (equipped) {
            Tables.drawSpriteAt(graphics, (short) 8, (short) (i + 19), 0, 4);
         } else {
            Tables.drawSpriteAt(graphics, (short) 8, (short) (i + 19), 0, backpackTab);
         }
         if (i == menu.getSelectedIndex()) {
            Tables.drawEntry(graphics, 8, i + 16, -1);
            Tables.drawText(graphics, item.getName(), 8, i + 9, Graphics.TOP | Graphics.LEFT, 16777215, 16711680);
         } else {
            Tables.drawText(graphics, item.getName(), 8, i + 9, Graphics.TOP | Graphics.LEFT, 16777215, 255);
         }
         clipRect = Tables.getRect(8, i + 9);
         Rect bounds = new Rect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
         Dialogs.drawFittedNumber(graphics, numsRedImage, String.valueOf(item.stats[2]), bounds);
      }
      if (menu.size() >= menu.getPageSize()) {
         Tables.drawEntry(graphics, 8, 23, -1);
         Tables.drawScrollBar(graphics, (short) 8, (short) 24, menu.getCursorIndex(), menu.size());
      }
      Item selected;
      if ((selected = (Item) menu.getSelected()) != null) {
         Tables.drawText(graphics, selected.getDescription(), 8, 22, Graphics.TOP | Graphics.LEFT, 16777215, 255, 0);
      }
      if (confirmEquip) {
         GameUtils.drawMessageBox(graphics, "\u786e\u5b9a\u88c5\u914d\uff1f", "\u786e\u5b9a", "\u53d6\u6d88", 16764672, 9262607);
      }
      if (confirmUse) {
         GameUtils.drawMessageBox(graphics, "\u786e\u5b9a\u4f7f\u7528\uff1f", "\u786e\u5b9a", "\u53d6\u6d88", 16764672, 9262607);
      }
      drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
   }

   /**
    * Shop screen: shows bonus entries 8 to 11 of the selected item, its stat 6, and the player's
    * money, then tabs, up to three items with prices, the description and any open notice.
    */
   private static void drawShop(Graphics graphics) {
      fillScreen(graphics, 14151421);
      Tables.drawEntry(graphics, 4, 1, -1);
      // The selected item is used without a null check, so each shop category must contain at
      // least one item.
      Item current = (Item) menu.getSelected();
      short[] values = new short[6];
      System.arraycopy(current.getBonusStats(), 8, values, 0, 4);
      values[4] = current.getStat(6);
      values[5] = stats[6];
      for (int i = 0; i < 6; i++) {
         clipRect = Tables.getRect(4, i + 2);
         Rect bounds = new Rect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
         Dialogs.drawFittedNumber(graphics, numsRedImage, String.valueOf(values[i]), bounds);
      }
      for (int i = 0; i < 4; i++) {
         if (buyCursor == i) {
            Tables.drawSprite(graphics, 4, i + 13);
         } else {
            Tables.drawEntry(graphics, 4, i + 13, -1);
         }
      }
      for (int i = 0; i < 3 && i < menu.size(); i++) {
         Item item = (Item) menu.getItem(menu.getScrollOffset() + i);
         if (i == menu.getSelectedIndex()) {
            Tables.drawEntry(graphics, 4, i + 17, -1);
            Tables.drawText(graphics, item.getName(), 4, i + 8, Graphics.TOP | Graphics.LEFT, 16777215, 16711680);
         } else {
            Tables.drawText(graphics, item.getName(), 4, i + 8, Graphics.TOP | Graphics.LEFT, 16777215, 255);
         }
         clipRect = Tables.getRect(4, i + 8);
         Rect bounds = new Rect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
         Dialogs.drawFittedNumber(graphics, numsRedImage, String.valueOf(item.getCost()), bounds);
      }
      if (menu.size() >= menu.getPageSize()) {
         Tables.drawEntry(graphics, 4, 20, -1);
         Tables.drawScrollBar(graphics, (short) 4, (short) 21, menu.getCursorIndex(), menu.size());
      }
      Tables.drawEntry(graphics, 4, 11, -1);
      Item selected;
      if ((selected = (Item) menu.getSelected()) != null) {
         Tables.drawText(graphics, selected.getDescription(), 4, 12, Graphics.TOP | Graphics.LEFT, 16777215, 255, 0);
      }
      if (confirmBuy) {
         GameUtils.drawMessageBox(graphics, "\u662f\u5426\u8d2d\u4e70\uff1f", "\u786e\u5b9a", "\u53d6\u6d88", 16764672, 9262607);
      }
      if (notEnoughMoney) {
         GameUtils.drawMessageBox(graphics, "\u91d1\u94b1\u4e0d\u8db3", null, "\u8fd4\u56de", 16764672, 9262607);
      }
      drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
   }

   /**
    * Checks today against the birthday entries of unlocked girls, three per girl, and records the
    * girl; it always clears birthdayPending first.
    */
   private static boolean checkBirthday() {
      birthdayPending = false;
      for (int i = 0; i < QuizData.calendarDates[1].length; i++) {
         if (DataLoader.girlUnlocked[i / 3]) {
            int entryYear = Integer.parseInt(QuizData.calendarDates[1][i].substring(0, 4));
            int entryMonth = Integer.parseInt(QuizData.calendarDates[1][i].substring(4, 6));
            int entryDay = Integer.parseInt(QuizData.calendarDates[1][i].substring(6, 8));
            if (year == entryYear && month == entryMonth && dayOfMonth == entryDay) {
               birthdayGirl = i / 3;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Collects owned gifts of kind 4 for the choice list and starts the girl's opening birthday
    * dialog.
    */
   private static void startBirthday() {
      ownedGifts = new Vector();
      Enumeration keys = itemTable.keys();
      while (keys.hasMoreElements()) {
         Item item;
         if ((item = (Item) itemTable.get(keys.nextElement())).getKind() == 4) {
            ownedGifts.addElement(item);
         }
      }
      birthdayPending = false;
      eventDone = false;
      startDialog(DataLoader.birthdayOptions[birthdayGirl][0]);
   }

   /**
    * Birthday flow: after the opening dialog, choice 0 offers the owned gifts or, with none, a
    * closing dialog; any other choice goes home. After a gift is chosen and its dialog ends, one
    * of that gift is used up and the reply depends on its bonus for this girl.
    */
   private static void updateBirthday() {
      if (dialogActive) {
         updateDialog(false, true);
         if (eventDone && !dialogActive) {
            setScreen(9);
            return;
         }
         if (dialogActive) {
            return;
         }
      }
      switch (subState) {
         case 0:
            if (choiceIndex == 0) {
               subState = 1;
               if (ownedGifts.size() > 0) {
                  String script = "$00@";
                  for (int i = 0; i < ownedGifts.size(); i++) {
                     Item item = (Item) ownedGifts.elementAt(i);
                     if (i == 0) {
                        script = script + item.getName();
                     } else {
                        script = script + "^" + item.getName();
                     }
                  }
                  startDialog(script + "|");
                  return;
               }
               eventDone = true;
               startDialog(DataLoader.birthdayOptions[birthdayGirl][4]);
               return;
            }
            setScreen(9);
            return;
         case 1:
            subState = 2;
            giftChoice = choiceIndex;
            startDialog(DataLoader.birthdayOptions[birthdayGirl][1]);
            return;
         case 2: {
            Item gift = (Item) ownedGifts.elementAt(giftChoice);
            short giftId = gift.stats[3];
            Item owned;
            if ((owned = (Item) itemTable.get(String.valueOf(giftId))) == null) {
               System.out.println("\u4e22\u5f03\u7684\u7269\u54c1\u4e0d\u5b58\u5728\uff0cid =  " + (giftId & 0xfff));
            } else {
               int remaining;
               // The count drops by one and the entry is removed when none remain.
               if ((remaining = owned.stats[2] - 1) > 0) {
                  owned.stats[2] = (short) remaining;
               } else {
                  owned.stats[2] = (short) remaining;
                  itemTable.remove(String.valueOf(giftId));
               }
            }
            // A bonus of exactly 9 at the girl's index selects reply 2, anything else reply 3.
            if (gift.getBonusStats()[birthdayGirl] == 9) {
               eventDone = true;
               startDialog(DataLoader.birthdayOptions[birthdayGirl][2]);
               return;
            }
            eventDone = true;
            startDialog(DataLoader.birthdayOptions[birthdayGirl][3]);
            break;
         }
         default:
            break;
      }
   }

   /**
    * True when some other girl has at least otherMin affection, the stat and the girl's affection
    * meet their minimums, and today is on or after the given date. With otherMin 0 the first test
    * passes as soon as there are two girls.
    */
   private static boolean meetsRequirement(int minYear, int minMonth, int minDay, int statIndex, int statMin, int girlIndex, int girlMin, int otherMin) {
      boolean otherQualifies = false;
      for (int i = 0; i < affection.length; i++) {
         if (girlIndex != i && affection[i] >= otherMin) {
            otherQualifies = true;
            break;
         }
      }
      if (!otherQualifies) {
         return false;
      }
      if (stats[statIndex] >= statMin && affection[girlIndex] >= girlMin) {
         if (year > minYear) {
            return true;
         }
         if (year == minYear) {
            if (month > minMonth) {
               return true;
            }
            if (month == minMonth && dayOfMonth >= minDay) {
               return true;
            }
         }
      }
      return false;
   }

   // condition strings: yyyyMMdd stat(9,10) statMin(11,14) girl(15,16) girlMin(17,20) otherMin(21,24)
   private static boolean checkStoryEvent() {
      try {
         storyPending = false;
         for (int i = 0; i < DataLoader.meetConditions.length; i++) {
            if (!DataLoader.girlMet[i] && meetsRequirement(Integer.parseInt(DataLoader.meetConditions[i].substring(0, 4)), Integer.parseInt(DataLoader.meetConditions[i].substring(4, 6)),
                  Integer.parseInt(DataLoader.meetConditions[i].substring(6, 8)), Integer.parseInt(DataLoader.meetConditions[i].substring(9, 10)),
                  Integer.parseInt(DataLoader.meetConditions[i].substring(11, 14)), Integer.parseInt(DataLoader.meetConditions[i].substring(15, 16)),
                  Integer.parseInt(DataLoader.meetConditions[i].substring(17, 20)), Integer.parseInt(DataLoader.meetConditions[i].substring(21, 24)))) {
               DataLoader.girlMet[i] = true;
               dialogText = DataLoader.meetTexts[i];
               return true;
            }
         }
         for (int i = 0; i < schedule.length; i++) {
            if (schedule[i][0] != -1) {
               int dateYear = schedule[i][1];
               int dateMonth = schedule[i][2];
               int dateDay = schedule[i][3];
               if (year == dateYear && month == dateMonth && dayOfMonth == dateDay) {
                  dialogText = DataLoader.appointmentOptions[schedule[i][0]][schedule[i][4]];
                  schedule[i][0] = -1;
                  return true;
               }
            }
         }
         for (int i = 0; i < DataLoader.storyConditions.length; i++) {
            // Story entries 1 to 9 stay eligible while no ending has played even if seen before;
            // others play only once. Playing one of 1 to 9 sets endingReached.
            if ((i > 0 && i <= 9 && !endingReached && DataLoader.storyConditions[i] != null || !DataLoader.eventSeen[i] && DataLoader.storyConditions[i] != null)
                  && meetsRequirement(Integer.parseInt(DataLoader.storyConditions[i].substring(0, 4)), Integer.parseInt(DataLoader.storyConditions[i].substring(4, 6)),
                  Integer.parseInt(DataLoader.storyConditions[i].substring(6, 8)), Integer.parseInt(DataLoader.storyConditions[i].substring(9, 10)),
                  Integer.parseInt(DataLoader.storyConditions[i].substring(11, 14)), Integer.parseInt(DataLoader.storyConditions[i].substring(15, 16)),
                  Integer.parseInt(DataLoader.storyConditions[i].substring(17, 20)), Integer.parseInt(DataLoader.storyConditions[i].substring(21, 24)))) {
               DataLoader.eventSeen[i] = true;
               dialogText = DataLoader.storyTexts[i];
               if (i > 0 && i <= 9) {
                  endingReached = true;
               }
               return true;
            }
         }
         for (int i = DataLoader.testConditions.length - 1; i > 0; i--) {
            if (!DataLoader.testFlags[i] && DataLoader.testConditions != null && meetsRequirement(Integer.parseInt(DataLoader.testConditions[i].substring(0, 4)),
                  Integer.parseInt(DataLoader.testConditions[i].substring(4, 6)), Integer.parseInt(DataLoader.testConditions[i].substring(6, 8)),
                  Integer.parseInt(DataLoader.testConditions[i].substring(9, 10)), Integer.parseInt(DataLoader.testConditions[i].substring(11, 14)),
                  Integer.parseInt(DataLoader.testConditions[i].substring(15, 16)), Integer.parseInt(DataLoader.testConditions[i].substring(17, 20)),
                  Integer.parseInt(DataLoader.testConditions[i].substring(21, 24)))) {
               // Tests come in groups 0 to 8, 9 to 17 and 18 upward; playing one marks its whole
               // group, so each group plays at most once.
               if (i >= 18) {
                  for (int j = 18; j < DataLoader.testFlags.length; j++) {
                     DataLoader.testFlags[j] = true;
                  }
               } else if (i >= 9) {
                  for (int j = 9; j < 18; j++) {
                     DataLoader.testFlags[j] = true;
                  }
               } else if (i >= 0) {
                  for (int j = 0; j < 9; j++) {
                     DataLoader.testFlags[j] = true;
                  }
               }
               dialogText = DataLoader.testTexts[i];
               return true;
            }
         }
         for (int i = 0; i < DataLoader.penaltyConditions.length; i++) {
            if (DataLoader.penaltyConditions != null && meetsRequirement(Integer.parseInt(DataLoader.penaltyConditions[i].substring(0, 4)),
                  Integer.parseInt(DataLoader.penaltyConditions[i].substring(4, 6)), Integer.parseInt(DataLoader.penaltyConditions[i].substring(6, 8)),
                  Integer.parseInt(DataLoader.penaltyConditions[i].substring(9, 10)), Integer.parseInt(DataLoader.penaltyConditions[i].substring(11, 14)),
                  Integer.parseInt(DataLoader.penaltyConditions[i].substring(15, 16)), Integer.parseInt(DataLoader.penaltyConditions[i].substring(17, 20)),
                  Integer.parseInt(DataLoader.penaltyConditions[i].substring(21, 24)))) {
               // Penalty entries below 8 also take 20 affection from every girl.
               if (i < 8) {
                  for (int j = 0; j < affection.length; j++) {
                     addAffection(j, -20);
                  }
               }
               dialogText = DataLoader.penaltyTexts[i];
               return true;
            }
         }
         if (GameUtils.rollPercent(5) && dayOfWeek != 7 && dayOfWeek != 1) {
            Vector metGirls = new Vector();
            for (int i = 0; i < DataLoader.girlMet.length; i++) {
               if (DataLoader.girlMet[i]) {
                  metGirls.addElement(new Integer(i));
               }
            }
            int[] girlIds = new int[metGirls.size()];
            for (int i = 0; i < metGirls.size(); i++) {
               girlIds[i] = ((Integer) metGirls.elementAt(i)).intValue();
            }
            if (girlIds.length > 0) {
               int pick = GameUtils.randomInt(0, girlIds.length - 1);
               dialogText = DataLoader.afterschoolTexts[girlIds[pick]];
               return true;
            }
         }
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Accepts "true" in any case, or "1"; null and anything else give false.
    */
   private static boolean parseBool(String value) {
      if (value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
         return true;
      }
      return false;
   }

   /**
    * Returns the trimmed property value, or the default when it is missing.
    */
   private static String getAppProperty(String key, String defaultValue) {
      String value;
      if ((value = CMIDlet.midlet.getAppProperty(key)) == null) {
         return defaultValue;
      }
      return value.trim();
   }

   /**
    * Failures of the request are ignored, and the game loop stops either way.
    */
   private static void platformRequest(CMIDlet midlet, String url) {
      try {
         midlet.platformRequest(url);
      } catch (Exception e) {
      }
      running = false;
   }

   static int getLoadCount() {
      return loadCount;
   }

   /**
    * Loads the home background on the second call, then returns the new count; screen 10 waits for
    * it to reach 100.
    */
   static int incrementLoadCount() {
      if (loadCount == 1) {
         sceneImages[0] = GameUtils.loadImage("scence0");
      }
      return ++loadCount;
   }
}
