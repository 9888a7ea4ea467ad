import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {

    @Test
    public void exitAsksFirstThenDestroysTheMidlet() throws Exception {
        Game.toMainMenu();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 8);
        Game.press(Game.RIGHT_SOFT); // no: back to the main menu
        Game.waitFor(() -> Game.menuState() == 32);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 8);
        // Read before the yes, so the wait follows the loop thread that was running when exit was
        // confirmed.
        Thread gameLoop = (Thread) Game.get(Game.canvas, "gameThread");
        Game.press(Game.FIRE); // yes: state 11, then command 12
        Game.waitFor(() -> !gameLoop.isAlive());
        assertFalse((Boolean) Game.get(Game.canvas, "running"));
    }
}
