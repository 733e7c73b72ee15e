import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator inside the test's JVM, as the phone would, and gives it the keys
 * a player presses. The game's classes are loaded by MicroEmulator's MIDlet class loader, which lets
 * them read their resources as on the phone, so the tests read the game's state by name through
 * that loader. Each test class runs in a JVM of its own (see the pom), so each starts the game afresh.
 */
public final class Phone {
    /** MicroEmulator's key codes for the arrows, fire and the soft keys. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static String jad = "target/minigames.jad";
    private static ClassLoader loader;
    private static Object canvas;

    private Phone() {
    }

    /** Starts the MIDlet on a 128×128 screen with the built JAD's properties; extra MicroEmulator options come first. */
    public static void start(String... options) {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.addAll(Arrays.asList("--resizableDevice", "128", "128", "--quiet", "--appclasspath", "target/classes", "App", "--propertiesjad", jad));
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // After some calls the JDK makes a class for Method.invoke whose base class the MIDlet
        // loader must leave to the JDK (its own list only knows the older package name).
        ((MIDletClassLoader) loader).disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        waitFor("the game loop", () -> get("App", "canvas") != null && flag("GameView", "running"), 10000);
        canvas = get("App", "canvas");
    }

    /** Starts the MIDlet with the built JAD's properties and these JAD lines added, such as "NGTag-Cheat: Y". */
    public static void startWith(String... jadLines) throws java.io.IOException {
        tag(jadLines);
        start();
    }

    /** Adds these JAD lines to the properties the next start() uses. */
    public static void tag(String... jadLines) throws java.io.IOException {
        java.nio.file.Path tagged = java.nio.file.Paths.get("target", "tagged.jad");
        List<String> lines = new ArrayList<String>(java.nio.file.Files.readAllLines(java.nio.file.Paths.get(jad)));
        lines.addAll(Arrays.asList(jadLines));
        java.nio.file.Files.write(tagged, lines);
        jad = tagged.toString();
    }

    /** A static field of one of the game's classes. */
    public static Object get(String className, String field) {
        try {
            Field f = loader.loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int num(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public static boolean flag(String className, String field) {
        return ((Boolean) get(className, field)).booleanValue();
    }

    /** Calls a static method of one of the game's classes with int arguments. */
    public static Object call(String className, String method, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            Method m = loader.loadClass(className).getMethod(method, types);
            return m.invoke(null, values);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int state() {
        return num("GameMenu", "currentState");
    }

    public static int screen() {
        return num("GameMenu", "screenType");
    }

    public static int row() {
        return num("GameMenu", "selectedIndex");
    }

    private static void key(String method, int key) {
        try {
            canvas.getClass().getMethod(method, int.class).invoke(canvas, key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A press and release at once (GameView.keyPressed itself waits 50 ms), for fast tapping. */
    public static void tap(int key) {
        key("keyPressed", key);
        key("keyReleased", key);
    }

    /** A short press and release of one key, then two frames for the game to see it. */
    public static void press(int key) {
        hold(key, 60);
    }

    /** Holds a key down for the given time, then two frames for the game to see the release. */
    public static void hold(int key, long millis) {
        key("keyPressed", key);
        pause(millis);
        key("keyReleased", key);
        pause(2 * num("GameView", "frameInterval") + 20);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what + (canvas == null ? "" : "; state " + state() + ", screen " + screen() + ", row " + row()));
            }
            pause(20);
        }
    }

    /** Waits until the given state has run its first-time setup. */
    public static void waitForState(int state) {
        waitFor("state " + state, () -> state() == state && flag("GameMenu", "stateInitialized"), 15000);
    }

    /** Waits until the menu screen is open in the given state. */
    public static void waitForScreen(int state, int screen) {
        waitFor("screen " + screen + " in state " + state, () -> state() == state
                && flag("GameMenu", "stateInitialized") && screen() == screen, 15000);
    }

    /** Moves the cursor of the open list to the row and confirms it. */
    public static void choose(int row) {
        while (row() != row) {
            press(row() < row ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * From the main menu, opens a mini-game from the mini-game list, checks its instructions page
     * (the game's id, not yet playing), and starts play with '5'.
     */
    public static void playGame(int row, int state, int gameId) {
        choose(0);
        waitForScreen(4, 11);
        choose(row);
        waitForState(state);
        assertFalse(flag("GameMenu", "stateActive"));
        assertEquals(gameId, num("ItemRenderer", "selectedIndex"));
        press('5');
        assertTrue(flag("GameMenu", "stateActive"));
    }

    /** Waits for the results page of a finished game. */
    public static void waitForResults() {
        waitFor("the results page", () -> state() == 14 && num("GameMenu", "currentRenderState") == 26, 5000);
    }

    /**
     * The next start of the game: a new JVM on the same record stores (file record stores under
     * user.home), run to its first question. Returns the state it asks in, the language and whether
     * sound is on, as printed by main.
     */
    public static String nextStart() throws Exception {
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"), "Phone").redirectErrorStream(true).start();
        String seen = "";
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(next.getInputStream()));
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("next start:")) {
                seen = line;
            }
        }
        next.waitFor();
        return seen;
    }

    public static void main(String[] args) {
        start("--rms", "file");
        waitFor("the first question", () -> state() != 0 && flag("GameMenu", "stateInitialized"), 20000);
        System.out.println("next start: state " + state() + ", language " + num("GameMenu", "languageIndex")
                + ", sound " + call("GameView", "isSoundEnabled"));
        System.exit(0);
    }

    /** From a first start: English, sound on, the splash screens and the title, to the main menu. */
    public static void toMainMenu() {
        waitForScreen(1, 9);
        choose(0);
        waitForScreen(2, 0);
        choose(0);
        waitForState(3);
        press('5');
        waitForScreen(4, 1);
    }
}
