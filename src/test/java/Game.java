import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM (system class loader, so the
 * tests see the game's own statics), with in-memory record stores, and presses its keys.
 */
final class Game {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas canvas;

    /** Starts the MIDlet once per JVM and waits for the first scene. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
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
            Thread.sleep(150);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static int menuState() {
        return canvas.mainScene.getState();
    }

    /** From the first start to the main menu: the splash, English, music off, the logo. */
    static void toMainMenu() throws Exception {
        start();
        waitFor(() -> menuState() == 33);
        press(FIRE);
        waitFor(() -> menuState() == 34);
        press(RIGHT_SOFT);
        waitFor(() -> menuState() == 32);
    }
}
