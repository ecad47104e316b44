package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.InputBuffer;

/** The game in MicroEmulator's Headless host, in this JVM, driven by key presses on its canvas. */
final class Phone {
    /**
     * Key codes are given to the canvas as these negative values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Collects everything written to System.err. It is guarded because the host thread writes
     * while tests read.
     */
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    static void start(String... options) {
        final PrintStream console = System.err;
        // Every byte still goes to the real console as well.
        System.setErr(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (err) {
                    err.write(b);
                }
            }
        }, true));
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(options));
        // Record stores are held in memory, so each run starts without a save.
        args.addAll(java.util.Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "game.CMIDlet"));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        Thread host = new Thread(() -> Headless.main(args.toArray(new String[0])));
        host.setDaemon(true);
        host.start();
        waitFor("the G+ splash", () -> current() instanceof SplashCanvas, 20000);
    }

    /** Starts the game, answers the sound question and skips the opening: the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        // The dice are replaced before the first key, so the game's first rolls already come from
        // calmDice. LEFT_SOFT answers the sound question yes and RIGHT_SOFT no.
        calmDice();
        ((SplashCanvas) current()).keyPressed(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the opening", () -> screen() == 2, 20000);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> screen() == 3, 20000);
    }

    /** A new game from the main menu, read through its first stories to the home screen. */
    static void newGameToHome() {
        press(FIRE);
        waitFor("the loading screen", () -> screen() == 10, 5000);
        toHome();
    }

    /** Reads every story that comes, to the home screen. */
    static void toHome() {
        waitFor("the home screen", () -> {
            // At most one FIRE per poll, so each story line gets its own frame.
            if (screen() == 12 || screen() == 25 || flag("dialogActive")) {
                press(FIRE);
            }
            return homeReady();
        }, 60000);
    }

    /** The home screen takes keys once its stats have counted up to their values. */
    static boolean homeReady() {
        return screen() == 9 && java.util.Arrays.equals(MainCanvas.displayStats, MainCanvas.stats)
                && unnamed.WeatherEffects.effectEnabled[2] <= 0;
    }

    /** Picks item index of the home menu (4/6 move it) and opens it. */
    static void openHome(int index) {
        waitFor("menu item " + index, () -> {
            int at = integer("menuIndex");
            if (at == index) {
                return true;
            }
            // The menu has 11 items and wraps. It goes RIGHT when the target is at most 5 steps
            // ahead: from 9 to 1 gives (1 - 9 + 11) % 11 = 3.
            press((index - at + 11) % 11 <= 5 ? RIGHT : LEFT);
            return false;
        }, 10000);
        press(FIRE);
    }

    /** Rests at home: one or more days go by. */
    static void rest() {
        openHome(10);
        waitFor("the rest screen", () -> screen() == 23, 3000);
        press(FIRE);
        toHome();
    }

    /** Buys the item at row of the shop's tab (0-3), and goes home. */
    static Item buy(int tab, int row) {
        openHome(9);
        waitFor("the shop", () -> screen() == 22, 3000);
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        // The selection is taken before the purchase presses.
        Item item = (Item) ListMenu.INSTANCE.getSelected();
        press(FIRE);
        press(FIRE);
        press(RIGHT_SOFT);
        toHome();
        return item;
    }

    static String date() {
        return integer("year") + "-" + MainCanvas.month + "-" + integer("dayOfMonth");
    }

    /** Varied rolls, but never the 5% chance of an after-school story. */
    static void calmDice() {
        java.util.Random random = new java.util.Random();
        dice(() -> {
            int roll = random.nextInt(1000000);
            // Rolls whose last two digits are 0-5 move up by 6, so roll % 100 is always between 6
            // and 99; 1203 becomes 1209.
            return roll % 100 <= 5 ? roll + 6 : roll;
        });
    }

    /** The game's dice: every roll gives the next of these numbers. */
    static void dice(java.util.function.IntSupplier rolls) {
        try {
            // Replaces the game's static random through reflection.
            Field random = GameUtils.class.getDeclaredField("random");
            random.setAccessible(true);
            // Only nextInt() is overridden; other Random methods still give random values.
            random.set(null, new java.util.Random() {
                public int nextInt() {
                    return rolls.getAsInt();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return CMIDlet.midlet == null ? null : Display.getDisplay(CMIDlet.midlet).getCurrent();
    }

    static void press(int key) {
        CMIDlet.canvas.keyPressed(key);
        CMIDlet.canvas.keyReleased(key);
        // Waits until the input queue is empty (head equals tail), then one frame more so the game
        // acts on the key.
        waitFor("the key to be read", () -> (Integer) get(InputBuffer.class, "queueHead") == (Integer) get(InputBuffer.class, "queueTail"), 5000);
        frames(1);
    }

    static void frames(int n) {
        try {
            // One frame is taken as 90 ms.
            Thread.sleep(90L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int screen() {
        return integer("screenId");
    }

    static int integer(String name) {
        // Number lets byte, short and int fields all be read.
        return ((Number) get(MainCanvas.class, name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(MainCanvas.class, name);
    }

    static Object get(Class<?> type, String name) {
        return get(type, name, null);
    }

    /**
     * The owner is null for static fields.
     */
    static Object get(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The colour 0xRRGGBB the screen shows at (x, y). */
    static int pixel(int x, int y) {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage image = (J2SEMutableImage) ((EmulatorContext) get(J2SEDeviceDisplay.class, "context", display))
                .getDisplayComponent().getDisplayImage();
        // The mask drops the alpha byte.
        return ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The runtime exceptions printed since the game started (MIDI with no sound device is not one). */
    static String exceptions() {
        StringBuilder found = new StringBuilder();
        synchronized (err) {
            for (String line : err.toString().split("\n")) {
                // Only lines starting "java.lang." or "Exception in" count, so other exception
                // types are not reported.
                if (line.startsWith("java.lang.") || line.startsWith("Exception in")) {
                    found.append(line).append('\n');
                }
            }
        }
        return found.toString();
    }
}
