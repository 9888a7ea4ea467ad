import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM (system class loader, so the
 * tests see the game's own statics), with in-memory record stores, and presses its keys.
 */
class Game {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas canvas;

    /** Starts the MIDlet once per JVM and waits for the first scene. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // The system class loader puts the game's classes in the tests' loader, so a static
            // read here is the game's own. The device is fixed at 320 by 240.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad",
                    "--resizableDevice", "320", "240", "AppContext"});
            waitFor(() -> AppContext.app != null && AppContext.app.canvas != null && AppContext.app.canvas.currentScene != null);
            canvas = AppContext.app.canvas;
        }
        return canvas;
    }

    /** Presses the keys one by one, letting the game loop handle each. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // Keys go straight to the canvas with no handshake; the pause lets the loop take each
            // one before the next.
            Thread.sleep(150);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 50 ms and fails after 15 s rather than hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static int menuState() {
        return canvas.menuScene.getState();
    }

    /** From the first start to the main menu: the splash, English, music off, the logo. */
    static void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /** The same, with the logo skipped by a key instead of waited for when skipLogo is set. */
    static void toMainMenu(boolean skipLogo) throws Exception {
        start();
        waitFor(() -> menuState() == 33);
        press(FIRE);
        waitFor(() -> menuState() == 34);
        press(RIGHT_SOFT);
        if (skipLogo) {
            waitFor(() -> menuState() == 31);
            press(FIRE);
        }
        waitFor(() -> menuState() == 32);
        Thread.sleep(500); // the main menu ignores the confirm key for 450 ms after the logo
    }

    /** Moves the menu's list selection to index with up and down. */
    static void select(int index) throws Exception {
        // At most 20 presses, then the assert fails instead of looping.
        for (int i = 0; i < 20 && MenuScreen.selectedIndex != index; i++) {
            press(MenuScreen.selectedIndex < index ? DOWN : UP);
        }
        org.junit.Assert.assertEquals(index, MenuScreen.selectedIndex);
    }

    /** Selects entry index of the current list and confirms it; waits for the menu state. */
    static void pick(int index, int state) throws Exception {
        select(index);
        press(FIRE);
        waitFor(() -> menuState() == state);
    }

    /** The texts of the menu's current list. */
    static java.util.List<String> items() throws Exception {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (byte[] item : Game.<byte[][]>get(MenuScreen.class, "itemTexts")) {
            texts.add(Resources.toText(item));
        }
        return texts;
    }

    /** From the main menu without Continue: New game, the intro, the normal game. */
    static GameScreen startGame() throws Exception {
        pick(0, 35);
        press(FIRE);
        waitFor(() -> menuState() == 36);
        press(RIGHT_SOFT);
        waitFor(() -> canvas.currentScene == canvas.gameScene && canvas.gameScene.mode == 0);
        return canvas.gameScene;
    }

    interface Action {
        void run() throws Exception;
    }

    private static boolean played;

    /**
     * A new game: the first through the main menu (New game, the intro, the level: left soft key
     * for the tutorial), later ones as the menu's command 0 starts it (the game screen shown in
     * mode 25); returns once the game's first tick has run.
     */
    static GameScreen newGame(boolean tutorial) throws Exception {
        // The menu path runs once per JVM; later games are shown directly with the loop stopped.
        if (!played) {
            toMainMenu();
            pick(0, 35);
            press(FIRE);
            waitFor(() -> menuState() == 36);
            press(tutorial ? LEFT_SOFT : RIGHT_SOFT);
            played = true;
        } else {
            sync(() -> {
                GameScreen.tutorialMode = tutorial;
                canvas.currentScene = canvas.gameScene;
                canvas.clearKeys();
                canvas.gameScene.show(25);
            });
        }
        // nextTickTime turns positive once the game's first tick has run.
        waitFor(() -> canvas.currentScene == canvas.gameScene && num(canvas.gameScene, "nextTickTime") > 0);
        return canvas.gameScene;
    }

    /** Runs the action with the game loop stopped, then starts the loop again. */
    static void sync(Action action) throws Exception {
        // Stop and join first, so the action runs with no loop thread touching the game.
        canvas.stop();
        ((Thread) get(canvas, "gameThread")).join();
        try {
            action.run();
        } finally {
            // A finished Thread cannot be restarted, so a new one is made. running is set before
            // start so its loop does not end at once, and gameThread is updated so the next sync
            // joins it. Being in finally, this runs even when the action throws.
            Thread loop = new Thread(canvas);
            set(canvas, "running", true);
            set(canvas, "gameThread", loop);
            loop.start();
        }
    }

    /** Moves the game screen's top-bar cursor to the slot. */
    static void cursorTo(int slot) throws Exception {
        // At most 20 presses, as in select.
        for (int i = 0; i < 20 && num(canvas.gameScene, "cursor") != slot; i++) {
            press(num(canvas.gameScene, "cursor") < slot ? RIGHT : LEFT);
        }
        if (num(canvas.gameScene, "cursor") != slot) {
            throw new AssertionError("cursor stuck");
        }
    }

    /** A private field; owner is the object, or the class for a static field. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        // A static field is read with a null receiver.
        return (T) field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static long num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).longValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by that exact class, not inherited ones.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
