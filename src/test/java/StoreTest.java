/*
 * Exercises StoreScreen: opening it from slot 7 of a new game, browsing its grid, buying, refusing
 * when money is short, upgrading items up to level 3, the tutorial's limits and the typed keys.
 * The first tests drive it with key presses through Game, which the class extends so that its
 * helpers and key constants read unqualified. The rule tests instead call handleKey directly
 * inside sync, with cursor and deadline set by reflection. store is assigned after each test
 * reaches the store, so it always refers to the screen of that test's own game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The store's jobs, opened from the game screen's slot 7 and played through the keys, then its rules. */
public class StoreTest extends Game {

    /**
     * Set by open or by the tutorial test once the store scene is current; the helpers read it.
     */
    private static StoreScreen store;
    /**
     * GameScreen.gameData as a HudRenderer, which answers ownership, level and upgrade percent per
     * item.
     */
    private static HudRenderer hud() {
        return GameScreen.gameData;
    }

    /** A normal new game with the money given, then the store through the top bar's slot 7. */
    private static void open(int money) throws Exception {
        // newGame(false) starts a game without the tutorial; money is then set directly, and FIRE
        // on slot 7 opens the store, with waitFor covering the change of scene.
        newGame(false);
        GameState.money = money;
        cursorTo(7);
        press(FIRE);
        waitFor(() -> canvas.currentScene == canvas.storeScene);
        store = canvas.storeScene;
    }

    /**
     * Reads the store's private cursor by reflection and narrows it to int.
     */
    private static int cursor() throws Exception {
        return (int) num(store, "cursor");
    }

    /**
     * Compares the store's descLines with entry id as the store lays it out, wrapped to width 236
     * with font 2.
     */
    private static void assertPrompt(int id) throws Exception {
        Resources res = AppContext.app.resources;
        assertArrayEquals(res.wrap(res.loadEntry(id), 236, 2), Game.<byte[][]>get(store, "descLines"));
    }

    /**
     * Sets lastGameAction to the key's game action and then calls handleKey, so the key reaches
     * the store without going through the canvas's key path.
     */
    private static void key(int key) {
        GameCanvas.lastGameAction = canvas.getGameAction(key);
        store.handleKey(key);
    }

    @Test
    public void browsingMovesOverTheGridAndShowsEachItem() throws Exception {
        open(300);
        assertTrue(Resources.toText(get(store, "moneyText")).endsWith("$300"));
        // key, cursor, item shown (25 is the right half of item 24; 26 shows item 25's text)
        int[][] moves = {{RIGHT, 1, 1}, {DOWN, 10, 10}, {DOWN, 19, 19}, {DOWN, 2, 2}, {LEFT, 1, 1}, {LEFT, 0, 0},
            {LEFT, 26, 25}, {UP, 17, 17}, {DOWN, 26, 25}, {LEFT, 25, 24}, {LEFT, 23, 23}, {RIGHT, 24, 24},
            {RIGHT, 26, 25}};
        // Each press must move the cursor as listed and show title entry 93 + 2 × item; for
        // example, cursor 26 shows item 25, so its title is entry 143.
        for (int[] move : moves) {
            press(move[0]);
            assertEquals(move[1], cursor());
            assertArrayEquals(AppContext.app.resources.loadEntry(93 + 2 * move[2]), get(store, "titleText"));
        }
    }

    @Test
    public void buyingTakesThePriceAndOwnsTheItem() throws Exception {
        open(300);
        int spent = GameState.counters[4];
        // FIRE on item 0 asks (state 1), and FIRE again buys it: 300 - 30 = 270 money, item 0
        // owned, and counter 4 up by the 30 spent.
        press(FIRE);
        assertEquals(1, store.getState());
        press(FIRE);
        assertEquals(0, store.getState());
        assertEquals(270, GameState.money);
        assertTrue(hud().isOwned(0));
        assertEquals(spent + 30, GameState.counters[4]);
    }

    @Test
    public void tooLittleMoneyIsRefusedAndChangesNothing() throws Exception {
        open(20);
        // With 20 money, item 0 is refused with state 2 and prompt 154; FIRE returns to state 0
        // with money and ownership unchanged.
        press(FIRE);
        assertEquals(2, store.getState());
        assertPrompt(154);
        press(FIRE);
        assertEquals(0, store.getState());
        assertEquals(20, GameState.money);
        assertFalse(hud().isOwned(0));
    }

    @Test
    public void upgradesGoUpOneLevelAtATimeToThree() throws Exception {
        open(10000);
        int money = 10000;
        // Each row holds an upgradable item and its prices for levels 2 and 3; after the four UP
        // presses, each DOWN reaches the next item: 8, then 17, then 26.
        int[][] prices = {{8, 350, 1500}, {17, 200, 650}, {26, 500, 1750}};
        press(UP, UP, UP, UP);
        for (int[] item : prices) {
            press(DOWN);
            assertEquals(item[0], cursor());
            for (int level = 2; level <= 3; level++) {
                // A purchase asks with prompt 149, takes that level's price and sets the level
                // with 0 percent; FIRE during the upgrade shows 147, or 146 at level 3, and four
                // HUD ticks bring it to 100. For item 8, money goes 10000 to 9650 to 8150.
                press(FIRE);
                assertPrompt(149);
                press(FIRE);
                money -= item[level - 1];
                assertEquals(money, GameState.money);
                assertEquals(level, hud().getCount(item[0]));
                assertEquals(0, hud().getPercent(item[0]));
                press(FIRE);
                assertPrompt(level < 3 ? 147 : 146);
                press(FIRE);
                for (int i = 0; i < 4; i++) {
                    hud().tick();
                }
                assertEquals(100, hud().getPercent(item[0]));
            }
            // At level 3, FIRE only shows 146, and the count stays 3.
            press(FIRE);
            assertPrompt(146);
            press(FIRE);
            assertEquals(3, hud().getCount(item[0]));
        }
    }

    @Test
    public void theTutorialSellsOnlyItem1AndBuyingItMovesTheLessonOn() throws Exception {
        // In the tutorial, mode 12 sends the game screen into the store, which opens with a
        // message; after FIRE closes it, the wait lasts until the store's deadline has passed.
        newGame(true);
        sync(() -> canvas.gameScene.setMode(12));
        waitFor(() -> canvas.currentScene == canvas.storeScene);
        store = canvas.storeScene;
        waitFor(() -> get(store, "messageOpen"));
        press(FIRE);
        waitFor(() -> !(Boolean) get(store, "messageOpen") && GameState.getElapsedSeconds() > num(store, "deadline"));
        // Item 0 is not sold in the tutorial, so FIRE stays in state 0; RIGHT then moves to item
        // 1, which can be bought.
        press(FIRE);
        assertEquals(0, store.getState());
        press(RIGHT, FIRE);
        assertEquals(1, store.getState());
        int step = GameScreen.tutorialStep;
        // Buying item 1 for 40 leaves 260 and advances tutorialStep by exactly one.
        press(FIRE);
        assertTrue(hud().isOwned(1));
        assertEquals(260, GameState.money);
        assertEquals(step + 1, GameScreen.tutorialStep);
    }

    @Test
    public void theRightSoftKeyLeavesForTheGameScreenInItsMode() throws Exception {
        open(300);
        // Leaving returns to the game screen in mode 0 with its cursor still on slot 7.
        press(RIGHT_SOFT);
        waitFor(() -> canvas.currentScene == canvas.gameScene);
        assertEquals(0, canvas.gameScene.mode);
        assertEquals(7, num(canvas.gameScene, "cursor"));
    }

    @Test
    public void theTypedKeysOwnDisownAndAddMoney() throws Exception {
        open(300);
        // On item 9, 'y' then 'u' owns and unlocks it, 'y' then '#' disowns it, and 'y' then '0'
        // adds 5000 money.
        press(DOWN, 'y', 'u');
        assertTrue(hud().isOwned(9) && hud().isUnlocked(9));
        press('y', '#');
        assertFalse(hud().isOwned(9));
        press('y', '0');
        assertEquals(5300, GameState.money);
    }

    // The rules.

    @Test
    public void anItemDearerThanTheMoneyIsRefused() throws Exception {
        open(300);
        // For item 2 at 140 and item 8 at 350: one below the price gives the refusal, state 2,
        // closed with FIRE; exactly the price gives the question, state 1, left with the right
        // soft key.
        sync(() -> {
            for (int[] item : new int[][] {{2, 140}, {8, 350}}) {
                set(store, "cursor", item[0]);
                for (int money = item[1] - 1; money <= item[1]; money++) {
                    GameState.money = money;
                    key(FIRE);
                    assertEquals(money < item[1] ? 2 : 1, store.getState());
                    key(money < item[1] ? FIRE : RIGHT_SOFT);
                }
            }
        });
    }

    @Test
    public void upgradesClimbFromLevel1ToAtMost3AndTickTo100() throws Exception {
        // A fresh HudRenderer has each upgradable item at level 1 and 100 percent. Each setOwned
        // adds a level starting at 0 percent, and each tick adds 25, so four ticks reach 100. Hint
        // 43 is then in the slot just before queueHead in GameScreen's queue of 10.
        HudRenderer hud = new HudRenderer();
        for (int item : new int[] {8, 17, 26}) {
            assertEquals(1, hud.getCount(item));
            assertEquals(100, hud.getPercent(item));
            for (int level = 2; level <= 3; level++) {
                hud.setOwned(item);
                assertEquals(level, hud.getCount(item));
                for (int tick = 0; tick <= 4; tick++) {
                    assertEquals(25 * tick, hud.getPercent(item));
                    hud.tick();
                }
                int[] hints = get(GameScreen.class, "queue");
                assertEquals("upgrade finished", 43, hints[((int) num(GameScreen.class, "queueHead") + 9) % 10]);
            }
            // A further setOwned at level 3 leaves the count at 3.
            hud.setOwned(item);
            assertEquals(3, hud.getCount(item));
        }
    }

    @Test
    public void aBetterItemOfAKindAsksForTheLevelItGives() throws Exception {
        open(2000);
        sync(() -> {
            Resources res = AppContext.app.resources;
            // Owning items 2 and 5 makes items 3, 4, 6 and 7 ask for the level they give: entry
            // 151, the separator, then the level and '?', so item 4 asks with "3?".
            hud().setOwned(2);
            hud().setOwned(5);
            for (int[] item : new int[][] {{3, 2}, {4, 3}, {6, 2}, {7, 3}}) {
                set(store, "cursor", item[0]);
                key(FIRE);
                assertEquals(3, store.getState());
                byte[] question = res.combineSeparated(res.loadEntry(151), Resources.toBytes(item[1] + "?"), (byte) 5);
                assertArrayEquals(res.wrap(question, 236, 2), Game.<byte[][]>get(store, "descLines"));
                key(RIGHT_SOFT);
            }
            // With item 2 no longer owned and item 4 owned, FIRE on item 2 shows prompt 214
            // instead.
            hud().clearOwned(2);
            hud().setOwned(4);
            set(store, "cursor", 2);
            key(FIRE);
            assertPrompt(214);
            key(FIRE);
        });
    }

    @Test
    public void theTutorialGateLetsOnlyItem1ThroughAfterItsDelay() throws Exception {
        open(300);
        sync(() -> {
            // In tutorial mode, items 0 to 2 are each tried with a deadline 5 s ahead and 1 s
            // past; only item 1 with the deadline past reaches state 1.
            GameScreen.tutorialMode = true;
            long now = GameState.getElapsedSeconds();
            for (int item = 0; item < 3; item++) {
                for (long deadline : new long[] {now + 5, now - 1}) {
                    set(store, "cursor", item);
                    set(store, "deadline", deadline);
                    key(FIRE);
                    assertEquals(item == 1 && deadline < now ? 1 : 0, store.getState());
                    key(RIGHT_SOFT);
                }
            }
            // A last right soft key from state 0 leaves pendingCommand at -1, and tutorial mode is
            // then turned off for later tests.
            key(RIGHT_SOFT);
            assertEquals(-1, GameCanvas.pendingCommand);
            GameScreen.tutorialMode = false;
        });
    }
}
