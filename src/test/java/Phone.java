import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: runs GameController in MicroEmulator, headless and in-process, and plays it by keys. */
final class Phone {
    /**
     * Soft-key codes of the emulator's default device.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * FIRE and DOWN are the MIDP codes for the 5 and 8 number keys ('5' and '8').
     */
    static final int FIRE = 53;
    static final int DOWN = 56;
    // GameController screens
    static final int DEMO = 0, SPLASH = 1, MENU = 2, WORLDS = 3, LEVELS = 4, INTRO = 5, PLAY = 6, PAUSE = 7, SCORES = 8, LINKS = 9;
    // main menu items
    static final int PLAY_ITEM = 0, ENDLESS_ITEM = 1, TUTORIAL_ITEM = 2, SOUND_ITEM = 3, NEW_GAME_ITEM = 4, SCORES_ITEM = 5, LINKS_ITEM = 6;
    /**
     * URLs the game passed to platformRequest, in order. start() clears the list.
     */
    static final List<String> requests = new ArrayList<String>();
    private static Common common;

    /** A freshly installed game: a new emulator with an empty record store, started with the given JAD (or none). */
    static void start(String jad) {
        // The running MIDlet must end before a new emulator replaces it.
        stop();
        requests.clear();
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are loaded through the current MIDlet's class, which comes from the test
            // class path.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Nothing is opened. Returning false tells the MIDlet it need not exit for the
            // request.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        common = new Common(context);
        // The memory record store lives as long as this Common, so restart() keeps it and start()
        // gets a new one. The system class loader makes the game share its statics with the test,
        // which reads and writes them directly.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameController"));
        if (jad != null) {
            params.add("--propertiesjad");
            params.add(jad);
        }
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        launch();
    }

    /** Ends the running MIDlet and launches it again on the same record store, as a new process would. */
    static void restart() {
        stop();
        launch();
    }

    private static void launch() {
        // what a new process starts with: nothing in memory but the record store (the score tables are made anew)
        LevelManager2.resetProgress();
        GameView.introTextShown = false;
        GameView.bestWave = 0;
        GameController.unlocked = new boolean[GameController.unlocked.length];
        GameController.started = false;
        HighScores.scores = null;
        SceneManager.sceneList = null;
        SceneManager.transitioning = false;
        // Sound is set on, so after a restart only the stored setting can turn it off.
        MainCanvas.setSoundMode(1);
        // settings is cleared so the wait below can see the new MIDlet load its own.
        write(MainCanvas.class, "settings", null);
        write(MainCanvas.class, "saveLocked", Boolean.FALSE);
        // Kept so a new GameMidlet instance can be told apart from the previous one.
        final GameMidlet previous = GameMidlet.instance;
        common.initMIDlet(true);
        // started once GameController.start has made the demo's TrialController (the test must not make it first)
        await(() -> GameMidlet.instance != previous && read(MainCanvas.class, "settings") != null, 5000, "the MIDlet's start");
    }

    // ends the MIDlet, unless it ended itself, and waits for its frame loop to finish (it saves, then leaves)
    private static void stop() {
        final GameMidlet running = GameMidlet.instance;
        if (running != null) {
            if (!running.destroyed) {
                running.destroyApp(false);
            }
            // The wait ends only when the emulator no longer holds this MIDlet.
            await(() -> MIDletBridge.getCurrentMIDlet() != running, 3000, "the MIDlet's end");
        }
    }

    static GameController game() {
        return (GameController) GameMidlet.instance;
    }

    static int screen() {
        return game().screen;
    }

    static MainCanvas canvas() {
        // Assumes the game's canvas is the current displayable. Anything else fails the cast.
        return (MainCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static void press(int keyCode) {
        MainCanvas canvas = canvas();
        // The key handlers run on the test thread. The 120 ms gaps give the frame loop time to see
        // the key down and then up.
        canvas.keyPressed(keyCode);
        sleep(120);
        canvas.keyReleased(keyCode);
        sleep(120);
    }

    /** Skips the splash by a key and waits for the main menu. */
    static void toMenu() {
        await(() -> screen() == SPLASH, 5000, "the splash");
        press(FIRE);
        await(() -> screen() == MENU, 5000, "the main menu");
    }

    /** Chooses the item at this place in the current menu, counted from the top, by keys. */
    static void choose(int index) {
        // Counts down from the highlighted item, so this is right only while the first item is
        // highlighted.
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu to world 1's level list. */
    static void toLevelList() {
        choose(PLAY_ITEM);
        await(() -> screen() == WORLDS, 3000, "the world select");
        press(FIRE);
        await(() -> screen() == LEVELS, 3000, "the level list");
    }

    /** From the main menu to world 1 level 1, through the intro text and the world's story scene when they show. */
    static void playFirstLevel() {
        toLevelList();
        press(FIRE);
        await(() -> screen() == INTRO || screen() == PLAY, 3000, "the level");
        // The intro text shows only when the game has not yet shown it. Left soft continues past
        // it.
        if (screen() == INTRO) {
            press(LEFT_SOFT);
        }
        await(() -> screen() == PLAY && (LevelManager2.lastState == 1 || LevelManager.mode == 2), 8000, "the level's start");
        // Steps through the story scene, one line per press (about 240 ms each), with no time
        // limit.
        while (LevelManager2.lastState == 2) {
            press(FIRE);
        }
    }

    /**
     * Plays the current level's stages to the result screen with no enemies (each stage's time set to 0, as the
     * game's '0' cheat key does) and with this score.
     */
    static void finishLevel(int score) {
        // The 90 s budget ends this loop quietly. awaitResult then fails with the screen and the
        // level state.
        long end = System.currentTimeMillis() + 90000;
        while (LevelManager2.lastState != 10 && System.currentTimeMillis() < end) {
            if (LevelManager2.lastState == 5 || LevelManager2.lastState == 6) {
                // Set again on every pass, since each new stage starts with its own time.
                LevelManager2.timeLimit = 0;
                GameView.score = score;
            }
            sleep(10);
        }
        awaitResult(5000);
    }

    /** Waits for a level's result screen, with its OK / Retry soft keys. */
    static void awaitResult(int ms) {
        await(() -> LevelManager2.lastState == 10 && GameView.currentMenu != null && MainCanvas.getRightKeyCode() == 23, ms,
                "the result screen");
    }

    /** Runs this on the game's own thread, between frames, and returns its result. */
    static <T> T onGameThread(final Callable<T> task) {
        // Slot 0 holds the task's value, slot 1 anything it threw.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the task on the event thread after any pending repaint, so it does not
        // overlap a frame.
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Throwable e) {
                    result[1] = e;
                }
                done.countDown();
            }
        });
        try {
            // After 5 s without a run, the test fails rather than hanging.
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the game thread did not run the task");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (result[1] != null) {
            // Any Throwable from the task, including an AssertionError, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException((Throwable) result[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms and checks once more after the deadline, so a condition that holds at the
     * end still counts. With ms <= 0 it checks once.
     */
    static boolean waitFor(Condition condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            sleep(20);
        }
        return condition.holds();
    }

    static void await(Condition condition, int ms, String what) {
        if (!waitFor(condition, ms)) {
            // The message names the screen and the level state, to show where the game stood.
            throw new AssertionError("waited " + ms + " ms for " + what + "; screen " + screen() + ", level state " + LevelManager2.lastState);
        }
    }

    /** The lines of text a menu shows, joined. */
    static String text(ScrollMenu menu) {
        StringBuilder all = new StringBuilder();
        for (String[] lines : menu.itemWrappedLines) {
            // A menu item with no wrapped lines adds nothing. Each line is followed by a space.
            for (int i = 0; lines != null && i < lines.length; i++) {
                all.append(lines[i]).append(' ');
            }
        }
        return all.toString();
    }

    /** A text as shown wrapped into lines: without its spaces and line breaks, to compare. */
    static String words(String text) {
        // "\\n" is the two characters backslash and n, not a line break. So "Go\\n now" becomes
        // "Gonow".
        return text.replace("\\n", "").replaceAll("\\s", "");
    }

    static String string(int id) {
        // The string lookup runs on the game thread.
        return onGameThread(() -> MainCanvas.getLevelString(id));
    }

    /**
     * Static fields only, since get(null) has no instance. Private fields are reached through
     * setAccessible.
     */
    static Object read(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void write(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A JAD with the game's own attributes and these extra lines ("DCHOC-11: 5"). */
    static String jad(String... lines) {
        try {
            // The temporary file is removed when the JVM exits.
            File file = File.createTempFile("program", ".jad");
            file.deleteOnExit();
            try (FileWriter out = new FileWriter(file)) {
                // MIDlet-1 gives the name, an empty icon and the MIDlet class. The extra lines
                // follow, one per line.
                out.write("MIDlet-Name: Sky Siege\nMIDlet-Vendor: Program\nMIDlet-Version: 1.0.0\n"
                        + "MIDlet-1: Sky Siege, , GameController\nMIDlet-Jar-URL: program.jar\n");
                for (String line : lines) {
                    out.write(line + "\n");
                }
            }
            return file.getPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
