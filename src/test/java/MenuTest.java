/*
 * Drives MenuScreen through the Game key helpers and checks which entries each menu lists, which
 * state each entry opens and what each choice writes to GameState. The @Before writes the save
 * bytes and the More-games flag, then leaves the main menu (state 32) for the Exit state 8 and
 * comes back, so the main menu is built again from those values. Most tests open a submenu with
 * Game.pick, assert, then return with back, so the next test finds state 32 again. Tests that
 * start a game leave through the pause menu and wait out the main menu's delay on the confirm key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The menus of MenuScreen, driven by the keys it receives. Every test starts at the main menu. */
public class MenuTest {

    /**
     * Short aliases for the keys pressed most often; the other keys are used through Game
     * directly.
     */
    private static final int FIRE = Game.FIRE, LEFT_SOFT = Game.LEFT_SOFT, RIGHT_SOFT = Game.RIGHT_SOFT;

    /** No saved game, no More-Games property: the main menu is built again through Exit and back. */
    @Before
    public void atMainMenu() throws Exception {
        // Launches the game up to the main menu only once per run; later tests find Game.canvas
        // set and reuse it.
        if (Game.canvas == null) {
            Game.toMainMenu();
        }
        // setSaveByte takes the value first, then the index: this clears byte 3, which decides
        // whether the main menu lists Continue.
        GameState.setSaveByte(0, 3);
        // Without this flag there is no More games entry, and that changes the index of Exit.
        GameState.hasMoreGames = false;
        rebuildMainMenu();
    }

    /**
     * Each waitFor polls until the menu reports the state, rather than assuming the key took
     * effect at once; state 8 is the Exit state that entry 6 opens.
     */
    private static void rebuildMainMenu() throws Exception {
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 8);
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 32);
    }

    /**
     * Returns from a submenu to the main menu with the right soft key, so the next step or test
     * starts at state 32.
     */
    private static void back() throws Exception {
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 32);
    }

    /**
     * Raw bytes of text entry id in the current language, as Resources.loadEntry gives them.
     */
    private static byte[] text(int id) {
        return AppContext.app.resources.loadEntry(id);
    }

    /**
     * Joins every line of every page of the menu scene's private textBlocks field, read by
     * reflection through Game.get, one line per row, for searching and for failure messages.
     */
    private static String textBlocks() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte[][] page : (byte[][][]) Game.get(Game.canvas.menuScene, "textBlocks")) {
            for (byte[] line : page) {
                sb.append(Resources.toText(line)).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void mainMenuEntriesComeFromTheSaveBytes() throws Exception {
        // With byte 3 at 0 and no flag there are seven entries; setting both adds Continue at the
        // top and More games before Exit, nine in all.
        assertEquals(Arrays.asList("New game", "Options", "Magic fish", "Statistics", "Help", "About", "Exit"), Game.items());
        GameState.setSaveByte(1, 3);
        GameState.hasMoreGames = true;
        rebuildMainMenu();
        assertEquals(Arrays.asList("Continue", "New game", "Options", "Magic fish", "Statistics", "Help", "About",
                "More games", "Exit"), Game.items());
    }

    @Test
    public void anEntryOpensItsStateWithOrWithoutContinue() throws Exception {
        // Game.pick(index, state) chooses the entry at that index and waits for the given state:
        // without Continue, Options is index 1 and Exit is index 6.
        Game.pick(1, 2); // Options
        back();
        Game.pick(6, 8); // Exit
        back();
        // A saved game puts Continue first and moves every other entry down by one.
        GameState.setSaveByte(1, 3);
        rebuildMainMenu();
        Game.pick(2, 2); // Options, one further down
        back();
        Game.pick(1, 1); // New game asks first when there is a saved game
        back();
        Game.pick(7, 8); // Exit
        back();
        // More games takes index 7, so Exit moves to 8.
        GameState.hasMoreGames = true;
        rebuildMainMenu();
        Game.pick(8, 8); // Exit, after More games
        back();
    }

    @Test
    public void theMainMenuRemembersItsSelection() throws Exception {
        // After back, MenuScreen.selectedIndex still names the entry that was opened, so the main
        // menu comes back with that entry selected.
        Game.pick(3, 4); // Statistics
        back();
        assertEquals(3, MenuScreen.selectedIndex);
        Game.pick(5, 6); // About
        back();
        assertEquals(5, MenuScreen.selectedIndex);
        // From the Exit state, selectItem(-1, 2) moves the selection to 2; resolveState gives 2
        // for both 0 and 1, and that selection is what the main menu keeps after back.
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 8);
        Game.canvas.menuScene.selectItem(-1, 2);
        assertEquals(2, Game.canvas.menuScene.resolveState(0));
        assertEquals(2, Game.canvas.menuScene.resolveState(1));
        back();
        assertEquals(2, MenuScreen.selectedIndex);
    }

    @Test
    public void optionsToggleHintsAndMusic() throws Exception {
        // Byte 2 holds the hints setting and starts at 1; the second character of an option's
        // label is its mark, 2 when on and 3 when off.
        Game.pick(1, 2);
        assertEquals(1, GameState.getSaveByte(2));
        assertEquals("checked hints", 2, Game.items().get(0).charAt(1));
        // Each pick toggles hints, so the loop expects 0 and then 1 again; the wait is on the save
        // byte rather than a read right after the pick.
        for (int expected : new int[] {0, 1}) {
            Game.pick(0, 2);
            Game.waitFor(() -> GameState.getSaveByte(2) == expected);
            assertEquals(expected == 1 ? 2 : 3, Game.items().get(0).charAt(1));
        }
        // Music starts off, so two picks turn it on and off again, and the mark in the second
        // label follows each one.
        assertFalse(GameState.musicOn);
        for (boolean expected : new boolean[] {true, false}) {
            Game.pick(1, 2);
            Game.waitFor(() -> GameState.musicOn == expected);
            assertEquals(expected ? 2 : 3, Game.items().get(1).charAt(1));
        }
        back();
    }

    @Test
    public void speedChoiceWritesSaveByte1() throws Exception {
        // Speed is option 2 and opens the speed list, state 22; byte 1 holds 19 plus the list
        // index, so the stored 20 selects index 1.
        Game.pick(1, 2);
        Game.pick(2, 22);
        assertEquals("the current speed is selected", 1, MenuScreen.selectedIndex);
        // Leaving the list with the right soft key after moving to 0 returns to options (state 2)
        // and writes nothing: byte 1 stays 20.
        Game.select(0);
        Game.press(RIGHT_SOFT); // back without a choice
        Game.waitFor(() -> Game.menuState() == 2);
        assertEquals(20, GameState.getSaveByte(1));
        // Each pair is a list index and the value getSpeedSetting then returns; for example, index
        // 3 writes 19 + 3 = 22 to byte 1 and gives 10000. The last pair restores index 1, speed
        // 10.
        int[][] choices = {{0, 15}, {2, 5}, {3, 10000}, {1, 10}};
        for (int[] choice : choices) {
            Game.pick(2, 22);
            Game.pick(choice[0], 2);
            assertEquals(19 + choice[0], GameState.getSaveByte(1));
            assertEquals(choice[1], GameState.getSpeedSetting());
            assertEquals("the options come back on Speed", 2, MenuScreen.selectedIndex);
            // The Speed label ends with the chosen entry's text, whose id is the same 19 + index
            // that was written to byte 1.
            assertTrue(Game.items().get(2).endsWith(Resources.toText(text(19 + choice[0]))));
        }
        back();
    }

    @Test
    public void languageChoiceSwitchesTheTexts() throws Exception {
        Resources res = AppContext.app.resources;
        // Language is option 3 and opens state 23; picking index 1 returns to options, writes 1 to
        // byte 0 and reloads the texts.
        Game.pick(1, 2);
        Game.pick(3, 23);
        assertEquals(Arrays.asList("English", "Espa\u00f1ol"), Game.items());
        Game.pick(1, 2);
        assertEquals("the options come back on Language", 3, MenuScreen.selectedIndex);
        assertEquals(1, GameState.getSaveByte(0));
        // Entry 2, New game, now comes from the second language, which also sets
        // Resources.reversed and changes the Music label.
        assertEquals("Nueva partida", Resources.toText(res.loadEntry(2)));
        assertTrue(Resources.reversed);
        assertTrue(Game.items().get(1).endsWith("M\u00fasica"));
        // Choosing index 0 restores the first language, so later tests see English texts again.
        Game.pick(3, 23);
        Game.pick(0, 2);
        assertEquals(0, GameState.getSaveByte(0));
        assertEquals("New game", Resources.toText(res.loadEntry(2)));
        assertFalse(Resources.reversed);
        back();
    }

    @Test
    public void trophiesMoveTheCursorAndShowTheFoundOnes() throws Exception {
        // Keeps the textBlocks array itself, read once by reflection, so the checks below see the
        // trophy screen writing into its slot 0.
        Object[] textBlocks = (Object[]) Game.get(Game.canvas.menuScene, "textBlocks");
        // Writes 1 to save byte 5 + 2 before Magic fish (state 3) opens, so trophy 2 counts as
        // found; the byte is cleared again at the end.
        GameState.setSaveByte(1, 5 + 2);
        Game.pick(2, 3);
        assertEquals(0, MenuScreen.cursor);
        // At cursor 0, LEFT leaves the cursor where it is rather than wrapping.
        Game.press(Game.LEFT);
        assertEquals(0, MenuScreen.cursor);
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(2, MenuScreen.cursor);
        // The first line shown must be a prefix of entry 287's text, since the story is wrapped
        // into lines.
        Game.waitFor(() -> textBlocks[0] != null); // trophy 2 is found: its story is shown
        String story = Resources.toText(((byte[][]) textBlocks[0])[0]);
        assertTrue(story, Resources.toText(text(287)).startsWith(story));
        Game.press(Game.RIGHT);
        // This is a sleep and not a waitFor because the check is that textBlocks[0] stays null.
        Thread.sleep(200);
        assertNull("trophy 3 is not found", textBlocks[0]);
        // Five more RIGHT presses from 3 reach only 6, so the cursor stops at the last trophy;
        // back then resets it to 0.
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(6, MenuScreen.cursor);
        back();
        assertEquals(0, MenuScreen.cursor);
        GameState.setSaveByte(0, 5 + 2);
    }

    @Test
    public void statisticsShowTheCounters() throws Exception {
        // Counters 4 and 12 get values that can be found in the Statistics rows, and both are
        // reset at the end.
        GameState.counters[4] = 4321;
        GameState.counters[12] = 77;
        Game.pick(3, 4);
        // Counter i takes items 2i and 2i+1, label then value: counter 4 gives items 8 and 9, and
        // counter 12 gives item 25.
        assertEquals(Resources.toText(text(0x10c)), Game.items().get(8));
        assertEquals("4321", Game.items().get(9));
        assertEquals("77", Game.items().get(25));
        // Thirteen rows in pages of five make three pages, 0 to 2, so three DOWN presses end on
        // page 2.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals("13 rows in pages of 5", 2, MenuScreen.selectedIndex);
        back();
        GameState.counters[4] = GameState.counters[12] = 0;
    }

    @Test
    public void helpPagesThroughItsSlides() throws Exception {
        // Help opens state 5 on page 0; DOWN moves one page until the last, 5, so the sixth press
        // leaves it there, and UP then goes back to 4.
        Game.pick(4, 5);
        assertEquals(0, MenuScreen.selectedIndex);
        for (int page = 1; page <= 6; page++) {
            Game.press(Game.DOWN);
            assertEquals(Math.min(page, 5), MenuScreen.selectedIndex);
        }
        Game.press(Game.UP);
        assertEquals(4, MenuScreen.selectedIndex);
        back();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Game.pick(5, 6);
        // The shown text is passed as the message, so a failure prints what About displayed.
        assertTrue(textBlocks(), textBlocks().contains("1.0.0"));
        back();
    }

    @Test
    public void pauseMenuReturnsToTheGameOrLeavesIt() throws Exception {
        GameCanvas canvas = Game.canvas;
        // startGame returns the game screen; the right soft key there opens the pause menu, state
        // 40, whose first entry is text 30.
        GameScreen screen = Game.startGame();
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> canvas.currentScene == canvas.menuScene && Game.menuState() == 40);
        assertEquals(Resources.toText(text(30)), Game.items().get(0));
        // Entry 0 goes back to the game (state 41), which is then in mode 0.
        Game.pick(0, 41); // Back to game
        Game.waitFor(() -> canvas.currentScene == canvas.gameScene);
        assertEquals(0, screen.mode);
        // Relax speed, chosen in the pause menu's options, puts the game screen in mode 27.
        for (int[] speed : new int[][] {{3, 27}, {3, 27}, {1, 0}}) {
            // Each round goes through options (42) and the speed list (48), picks a speed index,
            // goes back to the pause menu and resumes. Index 3 gives mode 27 even when picked
            // twice in a row; index 1 brings back mode 0.
            Game.press(RIGHT_SOFT);
            Game.waitFor(() -> canvas.currentScene == canvas.menuScene && Game.menuState() == 40);
            Game.pick(1, 42);
            Game.pick(3, 48);
            Game.pick(speed[0], 42);
            Game.press(RIGHT_SOFT);
            Game.waitFor(() -> Game.menuState() == 40);
            Game.pick(0, 41);
            Game.waitFor(() -> canvas.currentScene == canvas.gameScene);
            assertEquals(speed[1], screen.mode);
        }
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> canvas.currentScene == canvas.menuScene && Game.menuState() == 40);
        // Entry 3 asks first (state 44): the right soft key cancels to the pause menu, and on the
        // second try the left soft key confirms and reaches the main menu, which now lists
        // Continue.
        Game.pick(3, 44); // Main menu asks first
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 40);
        Game.pick(3, 44);
        Game.press(LEFT_SOFT);
        Game.waitFor(() -> Game.menuState() == 32);
        assertSame(canvas.menuScene, canvas.currentScene);
        assertEquals("Continue", Game.items().get(0));
        Thread.sleep(500); // the main menu ignores the confirm key for 450 ms
    }

    @Test
    public void hidingTheGameScreenPausesItUntilShown() throws Exception {
        GameCanvas canvas = Game.canvas;
        GameScreen screen = Game.startGame();
        // hideNotify pauses the music player and clears isVisible; after showNotify the player
        // resumes, and the same game screen is current and still in mode 0.
        canvas.hideNotify();
        assertEquals(true, Game.get(canvas.musicPlayer, "paused"));
        assertFalse(GameCanvas.isVisible);
        canvas.showNotify();
        Game.waitFor(() -> Game.get(canvas.musicPlayer, "paused").equals(false));
        assertSame(screen, canvas.currentScene);
        assertEquals(0, screen.mode);
        assertTrue(GameCanvas.isVisible);
        Game.press(RIGHT_SOFT);
        Game.waitFor(() -> canvas.currentScene == canvas.menuScene && Game.menuState() == 40);
        Game.pick(3, 44);
        // FIRE confirms the question here, where the other test used the left soft key.
        Game.press(FIRE);
        Game.waitFor(() -> Game.menuState() == 32);
        // Waits out the main menu's delay on the confirm key, so the next test's first FIRE is not
        // ignored.
        Thread.sleep(500);
    }
}
