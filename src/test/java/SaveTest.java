/*
 * Checks that game state survives saving. GameState.saveGame followed by loadGame must restore
 * money, the grid, the held card, prices, item ownership, tutorial progress, counters and save
 * bytes, and a store written under another version header must be ignored. A new game over a saved
 * one must reset and save, and GameScreen.save and load must round-trip to identical bytes. The
 * tests change the values between save and load, so an assert can only pass if the value was read
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Saving: GameState's two record stores (in memory in the headless host) and the game screen's
 * record. Every test starts at the main menu, where the game loop leaves the game screen alone.
 */
public class SaveTest {

    /**
     * The running canvas's game screen, whose grid and held card the tests fill before saving.
     */
    private GameScreen screen;

    @Before
    public void atMainMenu() throws Exception {
        // Launches the game up to the main menu only if no earlier test in the run has done so.
        if (Game.canvas == null) {
            Game.toMainMenu();
        }
        screen = AppContext.app.canvas.gameScene;
    }

    /**
     * Builds a card for the screen's state, packing kind into the top byte of the create code and
     * species into the next byte and the lowest; age goes into attribute 0. For example, fish(3,
     * 5, 12) reads back as species 3 in attribute 1 and kind 5 in attribute 2.
     */
    private Card fish(int species, int kind, int age) {
        Card card = new Card(screen.state);
        card.create(species, kind, kind << 24 | species << 16 | 19 << 8 | species);
        card.setAttribute(0, age);
        return card;
    }

    @Test
    public void loadGameBringsBackWhatSaveGameWrote() {
        GameScreen.tutorialMode = false;
        screen.grid.reset();
        GameState.money = 1234;
        screen.grid.place(fish(3, 5, 12), 1);
        screen.heldCard.copyFrom(fish(7, 19, 2));
        Deck.prices[3][5] = 77;
        // Item 17 starts at count 1, so one setOwned here reads back as count 2; item 1 must come
        // back owned and unlocked.
        GameScreen.gameData.setOwned(1);
        GameScreen.gameData.setSold(1);
        GameScreen.gameData.setOwned(17);
        GameScreen.tutorialStep = 14;
        GameState.counters[0] = 5;
        GameState.counters[12] = 300000;
        // Value first, index second: bytes 0, 2 and 1 are saved as 1, 0 and 21 and changed to 0, 1
        // and 20 before loading.
        GameState.setSaveByte(1, 0);
        GameState.setSaveByte(0, 2);
        GameState.setSaveByte(21, 1);
        GameState.saveGame();

        GameState.money = 1;
        screen.grid.reset();
        screen.grid.release(screen.heldCard);
        Deck.prices[3][5] = 1;
        GameScreen.gameData.reset();
        GameScreen.tutorialStep = 0;
        GameScreen.tutorialMode = true;
        GameState.resetCounters();
        GameState.setSaveByte(0, 0);
        GameState.setSaveByte(1, 2);
        GameState.setSaveByte(20, 1);
        GameState.loadGame();

        assertEquals(1234, GameState.money);
        // The fish placed at index 1 comes back as the only one there, with species, kind and age
        // in attributes 1, 2 and 0 and the kind again as trait 24.
        assertEquals(1, screen.grid.fishCounts[1]);
        Card fish = screen.grid.cards[1][0];
        assertEquals(3, fish.getAttribute(1));
        assertEquals(5, fish.getAttribute(2));
        assertEquals(12, fish.getAttribute(0));
        assertEquals(5, fish.getTrait(24));
        assertEquals(7, screen.heldCard.getAttribute(1));
        assertEquals(77, Deck.prices[3][5]);
        assertTrue(GameScreen.gameData.isOwned(1));
        assertTrue(GameScreen.gameData.isUnlocked(1));
        assertEquals(2, GameScreen.gameData.getCount(17));
        assertFalse(GameScreen.tutorialMode);
        assertEquals(14, GameScreen.tutorialStep);
        assertEquals(5, GameState.counters[0]);
        assertEquals(300000, GameState.counters[12]);
        assertEquals(1, GameState.getSaveByte(0));
        assertEquals(0, GameState.getSaveByte(2));
        assertEquals(21, GameState.getSaveByte(1));
        // Restores byte 0 to 0 and byte 1 to 20, the first language and the speed that the other
        // tests expect.
        screen.grid.release(screen.heldCard);
        GameState.setSaveByte(0, 0);
        GameState.setSaveByte(20, 1);
    }

    @Test
    public void aSaveOfAnotherVersionIsNotRead() {
        // The header is the running MIDlet-Version; a store written under another header is an
        // older game's.
        assertEquals("1.0.0", Resources.toText(GameState.saveHeader));
        // These values are saved under header 0.9.9 and then changed; loadGame must leave the
        // changed values in place and put back the running header.
        GameState.money = 500;
        GameState.counters[0] = 8;
        GameState.setSaveByte(1, 2);
        GameState.saveHeader = Resources.toBytes("0.9.9");
        GameState.saveGame();
        GameState.money = 42;
        GameState.counters[0] = 0;
        GameState.setSaveByte(0, 2);
        GameState.loadGame();
        assertEquals("1.0.0", Resources.toText(GameState.saveHeader));
        assertEquals("the game record is not read", 42, GameState.money);
        assertEquals("the save bytes are not read", 0, GameState.getSaveByte(2));
        assertEquals(0, GameState.counters[0]);
        // Writes a store under the running header with byte 2 back at 1, so later loads find this
        // version's data.
        GameState.setSaveByte(1, 2);
        GameState.saveGame();
    }

    @Test
    public void aNewGameAfterASavedGameStartsOver() throws Exception {
        // Fills slot 0, money, every counter and bytes 3 and 5, then saves, so the New game
        // question has a saved game to discard.
        screen.grid.place(fish(2, 19, 15), 0);
        GameState.money = 999;
        java.util.Arrays.fill(GameState.counters, 4);
        GameState.setSaveByte(1, 5);
        GameState.setSaveByte(1, 3);
        GameState.saveGame();
        Game.press(Game.RIGHT_SOFT); // through Exit and back, for the main menu with Continue
        Game.waitFor(() -> Game.menuState() == 8);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.menuState() == 32);
        // With a saved game, New game is index 1 and opens the question in state 1; the left soft
        // key answers it and reaches state 35, where bytes 3 and 5 and all 13 counters are zero.
        Game.pick(1, 1); // New game: the question
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.menuState() == 35);
        assertEquals(0, GameState.getSaveByte(3));
        assertEquals(0, GameState.getSaveByte(5));
        assertArrayEquals(new int[13], GameState.counters);
        // Changing counter 3 and loading again shows that the reset was written to the store and
        // not only kept in memory.
        GameState.counters[3] = 4;
        GameState.loadGame();
        assertEquals("the reset is saved", 0, GameState.counters[3]);
        // FIRE goes on to state 36 and the right soft key into the game, which starts with slot 0
        // empty and 300 money.
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.menuState() == 36);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.canvas.currentScene == screen);
        assertEquals(0, screen.grid.fishCounts[0]);
        assertEquals(300, GameState.money);
        Game.press(Game.RIGHT_SOFT); // back to the main menu through the pause menu
        Game.waitFor(() -> Game.menuState() == 40);
        // Entry 3 of the pause menu asks first; FIRE confirms, and the sleep waits out the main
        // menu's delay on the confirm key.
        Game.pick(3, 44);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.menuState() == 32);
        Thread.sleep(500);
    }

    @Test
    public void theGameScreenReadsBackEveryFieldItWrites() throws Exception {
        // The screen record is filled with values that differ from their reset ones, so a field
        // that save writes but load skips shows up as a difference in the second stream.
        GameScreen.tutorialMode = false;
        GameState.setSaveByte(20, 1);
        screen.grid.reset();
        screen.grid.place(fish(4, 19, 3), 0);
        screen.grid.place(fish(9, 2, 11), 2);
        screen.grid.cards[2][0].setAttribute(4, 2);
        Deck.prices[20][20] = 1000;
        GameScreen.gameData.setOwned(3);
        GameScreen.gameData.setSold(24);
        GameScreen.gameData.setOwned(12);
        GameScreen.gameData.slotStates[2] = 40;
        GameScreen.flags[5] = false;
        GameScreen.flags[28] = false; // the welcome-back hint that a load queues has been shown
        GameScreen.tutorialStep = 30;
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        screen.save(new DataOutputStream(first));

        screen.grid.reset();
        GameScreen.gameData.reset();
        Deck.prices[20][20] = 0;
        GameScreen.flags[5] = true;
        GameScreen.tutorialStep = 0;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(first.toByteArray()));
        screen.load(in);
        // load must read exactly what save wrote; any bytes left mean the two disagree on the
        // record's length.
        assertEquals("all read", 0, in.available());
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        screen.save(new DataOutputStream(second));
        // Saving again after the load must give the same bytes, so a field that is read back wrong
        // or out of order makes the arrays differ.
        assertArrayEquals(first.toByteArray(), second.toByteArray());
        assertEquals(2, screen.grid.cards[2][0].getAttribute(4));
    }
}
