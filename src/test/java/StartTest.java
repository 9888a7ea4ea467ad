import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void launchReachesTheMainMenuInTheChosenLanguage() throws Exception {
        Game.toMainMenu(true);
        // A key on the logo loads the game screen's images as the logo's timeout does.
        assertTrue(GameCanvas.tankImages != null && GameCanvas.tankTopImage != null);
        Resources res = AppContext.app.resources;
        // Entry 2 reads "New game" here, which ties the menu text to the language chosen by
        // toMainMenu(true).
        assertEquals("New game", Resources.toText(res.loadEntry(2)));
        assertEquals(0, GameState.getSaveByte(0));
        assertTrue(!GameState.musicOn);
    }
}
