/*
 * Tests the game screen through the shared Game harness. The key-driven tests start a new game,
 * seed the tanks through sync, press keys and wait with waitFor until GameScreen's fields show the
 * result; the rule tests call Deck, Grid and Card directly inside rule. s holds the screen of the
 * latest new game and every helper reads it, so each test first calls newGame, fresh or rule.
 * Money, prices and counters are static, so the tests read them first and assert on the change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The game screen's jobs, played through the keys, then the rules they rest on. */
public class GameScreenTest extends Game {

    /**
     * Set by newGame in fresh, rule and the tests that start their own game.
     */
    private static GameScreen s;
    /**
     * An alias of the static array. As these tests read it, index 0 is sales, 1 removals, 2
     * income, 3 breedings, 6 hatchings, 8 magic fish, 9 cures, 10 feedings and 11 cleanings.
     */
    private static final int[] counters = GameState.counters;
    /**
     * Tests set a fish's attribute 0, its age, to this to make it breed and sell.
     */
    private static final int MATURE = Card.MATURE_AGE;

    /** A normal new game whose tanks the setup fills, then the tank view (mode 0) again. */
    private static void fresh(Action setup) throws Exception {
        rule(() -> {
            setup.run();
            s.setMode(0);
        });
    }

    private static Card fish(int area, int species, int age) {
        Card card = new Card(s.state);
        // Kind 19 is the one whose price, Deck.prices[species][19], the price and sale tests read.
        card.create(species, 19, 0);
        card.setAttribute(0, age);
        // Returns the card the grid holds at the index that place reports; tests change and check
        // that card afterwards.
        return s.grid.cards[area][s.grid.place(card, area)];
    }

    private static void own(int item) {
        GameScreen.gameData.setSold(item);
        GameScreen.gameData.setOwned(item);
    }

    /** A rule called directly, with the loop of a new normal game stopped. */
    private static void rule(Action action) throws Exception {
        s = newGame(false);
        sync(action);
    }

    private static boolean is(String field) throws Exception {
        // Reads the named boolean field of the screen by reflection.
        return get(s, field);
    }

    /** Waits for the open hint and dismisses it: the next hint shows or the panel closes. */
    private static void dismiss() throws Exception {
        // Waits until the panel is fully open and not closing, so that Fire lands on the hint.
        waitFor(() -> is("panelOpen") && !is("panelClosing"));
        int step = GameScreen.tutorialStep;
        // The press is inside the condition, so Fire is pressed again on each check until the
        // panel closes or the step moves on.
        waitFor(() -> {
            press(FIRE);
            return !is("panelOpen") || GameScreen.tutorialStep != step;
        });
    }

    private static void openTank() throws Exception {
        press(LEFT_SOFT);
        waitFor(() -> s.mode == 1);
    }

    /** Fire on the chosen fish opens its actions (mode 2, cursor on the price, 9); then the keys. */
    private static void act(int... keys) throws Exception {
        press(FIRE);
        press(keys);
    }

    private static int[] dirt() throws Exception {
        // One dirt level per tank, read from the screen's deck manager; tests write index 0 to
        // dirty the first tank.
        return get(get(s, "deckManager"), "dirt");
    }

    /** Fire on a top-bar slot. */
    private static void slot(int slot) throws Exception {
        cursorTo(slot);
        press(FIRE);
    }

    private static void area(int area) throws Exception {
        // Slots 0 to 2 are the tank slots, so the slot number is the tank index.
        slot(area);
        waitFor(() -> s.grid.area == area);
    }

    @Test
    public void aNormalNewGameStartsWithEmptyTanksAnd300() throws Exception {
        s = newGame(false);
        assertEquals(0, s.mode);
        assertEquals(300, GameState.money);
        assertArrayEquals(new int[3], s.grid.fishCounts);
    }

    @Test
    public void theTutorialTeachesCleaningThenTheHatchery() throws Exception {
        s = newGame(true);
        // A tutorial game queues three hints before play.
        assertEquals(3, num(GameScreen.class, "queueSize"));
        for (int i = 0; i < 3; i++) {
            int hint = i;
            waitFor(() -> GameScreen.tutorialStep == hint && is("panelOpen"));
            dismiss();
        }
        // While lockedIndex is 6, Fire on the hatchery slot 3 must add no fish; the fixed sleep
        // gives it time to act if it were going to.
        assertEquals(6, num(s, "lockedIndex"));
        slot(3);
        Thread.sleep(800);
        assertEquals(0, s.grid.fishCounts[0]);
        slot(6);
        waitFor(() -> GameScreen.tutorialStep == 3);
        dismiss();
        // After the cleaning hint the lock moves to slot 3, and the hatchery then fills the first
        // tank.
        assertEquals(3, num(s, "lockedIndex"));
        slot(3);
        waitFor(() -> s.grid.fishCounts[0] >= 2);
        assertEquals(4, GameScreen.tutorialStep);
    }

    @Test
    public void theSecondTankWaitsForItsPurchaseAndTheThirdIsTheSalesTank() throws Exception {
        fresh(() -> { });
        // Without the purchase the second tank opens a hint and the view stays on tank 0; marking
        // item 24 sold unlocks it, and the third tank needs nothing.
        slot(1);
        dismiss();
        assertEquals(0, s.grid.area);
        GameScreen.gameData.setSold(24);
        area(1);
        area(2);
    }

    @Test
    public void fishAreChosenPickedUpPutBackMovedAndRemoved() throws Exception {
        Card[] f = new Card[3];
        fresh(() -> {
            f[0] = fish(0, 3, MATURE);
            f[1] = fish(0, 4, MATURE);
            f[1].setAttribute(4, 1);
            f[2] = fish(0, 5, 2);
        });
        // f[1] is sick (attribute 4 set to 1) and f[2] young, so only f[0] can go to the sales
        // tank.
        long a = f[0].serial, young = f[2].serial;
        int removed = counters[1];
        openTank();
        press(RIGHT);
        assertArrayEquals(f[1].getDescription((byte) 70), get(s, "statusText"));
        press(LEFT);
        // From the price, one step right picks up, one left moves to the sales tank, and two right
        // removes. The test expects selectedIndex 18 while a fish is held.
        act(RIGHT, FIRE);
        waitFor(() -> s.heldCard.serial == a && s.grid.fishCounts[0] == 2 && s.grid.selectedIndex == 18);
        act(RIGHT, FIRE);
        waitFor(() -> s.heldCard.serial < 0 && s.grid.fishCounts[0] == 3 && s.grid.getSelected(0).serial == a);
        act(LEFT, FIRE);
        waitFor(() -> s.grid.fishCounts[2] == 1 && s.grid.fishCounts[0] == 2);
        assertEquals(a, s.grid.cards[2][0].serial);
        assertEquals(f[1].serial, s.grid.getSelected(0).serial);
        act(RIGHT, RIGHT, FIRE);
        waitFor(() -> s.grid.fishCounts[0] == 1);
        assertEquals(young, s.grid.cards[0][0].serial);
        assertEquals(removed + 1, counters[1]);
        // Removing the young fish goes through mode 4 first; the left soft key then completes it.
        act(RIGHT, RIGHT, FIRE);
        waitFor(() -> s.mode == 4);
        assertEquals(1, s.grid.fishCounts[0]);
        press(LEFT_SOFT);
        waitFor(() -> s.grid.fishCounts[0] == 0 && s.mode == 0);
        assertEquals(removed + 2, counters[1]);
    }

    @Test
    public void twoMatureHealthyFishBreedAndAHungryOneRefuses() throws Exception {
        fresh(() -> {
            fish(0, 3, MATURE);
            fish(0, 3, MATURE);
        });
        int bred = counters[3];
        openTank();
        // Picks up the first fish, steps to its partner and fires again while holding it; the
        // count goes from 1 to 2 with the young one.
        act(RIGHT, FIRE);
        press(RIGHT);
        act(RIGHT, FIRE);
        waitFor(() -> s.grid.fishCounts[0] == 2);
        assertEquals(bred + 1, counters[3]);
        // Attribute 3 at 2 makes the held fish hungry, and entry 258 is the refusal text.
        s.heldCard.setAttribute(3, 2);
        press(RIGHT);
        act(RIGHT, FIRE);
        byte[] hungry = AppContext.app.resources.loadEntry(258);
        waitFor(() -> Arrays.equals(hungry, get(s, "statusText")));
        assertEquals(2, s.grid.fishCounts[0]);
        assertEquals(bred + 1, counters[3]);
    }

    @Test
    public void aFullTankTakesNoYoungFishAndSaysSo() throws Exception {
        fresh(() -> {
            for (int i = 0; i < 6; i++) {
                fish(0, 3, MATURE);
            }
        });
        int bred = counters[3], hatched = counters[6];
        openTank();
        act(RIGHT, FIRE);
        waitFor(() -> s.heldCard.serial >= 0);
        // Tops the tank back up to six while one fish is held, so breeding must fail with text 220
        // and leave the breed counter unchanged.
        sync(() -> fish(0, 3, MATURE));
        press(RIGHT);
        act(RIGHT, FIRE);
        byte[] full = AppContext.app.resources.loadEntry(220);
        waitFor(() -> Arrays.equals(full, get(s, "statusText")));
        assertEquals(6, s.grid.fishCounts[0]);
        assertEquals(bred, counters[3]);
        sync(() -> {
            // Eggs collected into a full tank hatch nothing and open hint 32 instead.
            s.grid.addEggs(2);
            s.grid.collect();
        });
        waitFor(() -> GameScreen.tutorialStep == 32 && is("panelOpen"));
        assertEquals(6, s.grid.fishCounts[0]);
        assertEquals(hatched, counters[6]);
    }

    @Test
    public void toolsActOnTheTankOnlyOnceOwned() throws Exception {
        Card[] f = new Card[3];
        fresh(() -> {
            for (int i = 0; i < 3; i++) {
                f[i] = fish(0, i, 5);
                // f[0] is hungry (attribute 3 at 2), while f[1] and f[2] get sickness 1 and 2.
                f[i].setAttribute(i == 0 ? 3 : 4, i == 0 ? 2 : i);
            }
            dirt()[0] = 4;
        });
        int fed = counters[10], cured = counters[9], cleaned = counters[11];
        slot(4);
        // Without item 0 owned, food does nothing; afterwards Fire on the same slot 4 feeds.
        Thread.sleep(800);
        assertTrue(f[0].isHungry());
        own(0);
        press(FIRE);
        waitFor(() -> !f[0].isHungry());
        assertEquals(fed + 1, counters[10]);
        own(2);
        slot(5);
        waitFor(() -> !f[1].isSick());
        // Owning item 2 cures only sickness level 1, so f[2] stays sick.
        assertTrue(f[2].isSick());
        assertEquals(cured + 1, counters[9]);
        own(5);
        slot(6);
        waitFor(() -> counters[11] == cleaned + 1);
        // Owning item 5, cleaning lowers dirt from 4 to 2.
        assertEquals(2, dirt()[0]);
    }

    @Test
    public void theHatcheryFillsAnEmptyTankThatCanThenBeOpened() throws Exception {
        fresh(() -> { });
        slot(3);
        waitFor(() -> s.grid.fishCounts[0] > 0);
        Thread.sleep(300);
        // bannerVisible shows the left soft key on offer once the tank has fish.
        assertTrue("the left soft key offers to open the tank", s.bannerVisible);
        openTank();
    }

    @Test
    public void thePriceScreenChangesConfirmsAndCancels() throws Exception {
        fresh(() -> fish(0, 2, MATURE));
        int base = Deck.basePrices[2][19];
        openTank();
        act(FIRE);
        waitFor(() -> s.mode == 5);
        // Three ups and a down raise the price by 2, and Fire confirms it; the second round's
        // right soft key cancels and leaves the price unchanged.
        press(UP, UP, UP, DOWN, FIRE);
        waitFor(() -> s.mode == 1);
        assertEquals(base + 2, Deck.prices[2][19]);
        act(FIRE, UP, UP, RIGHT_SOFT);
        waitFor(() -> s.mode == 1);
        assertEquals(base + 2, Deck.prices[2][19]);
    }

    @Test
    public void aSalesRoundSellsAMatureHealthyFishAtItsPrice() throws Exception {
        Card[] f = new Card[1];
        fresh(() -> {
            f[0] = fish(2, 5, MATURE);
            // One below base price makes the sale certain; slot 8 starts the sales round in mode
            // 6, and offerCard is the sold fish.
            Deck.prices[5][19] = Deck.basePrices[5][19] - 1;
        });
        long serial = f[0].serial;
        int price = Deck.prices[5][19], money = GameState.money, sold = counters[0], income = counters[2];
        slot(8);
        waitFor(() -> s.mode == 6);
        waitFor(() -> s.grid.fishCounts[2] == 0);
        assertEquals(money + price, GameState.money);
        assertEquals(sold + 1, counters[0]);
        assertEquals(income + price, counters[2]);
        assertEquals(serial, s.offerCard.serial);
    }

    @Test
    public void ticksMakeFishGrowHungryAndSickAndTanksDirty() throws Exception {
        Card[] f = new Card[1];
        fresh(() -> f[0] = fish(0, 4, 0));
        for (int i = 0; i < MATURE; i++) {
            set(s, "nextTickTime", 0L);
            waitFor(() -> num(s, "nextTickTime") != 0);
        }
        assertTrue(f[0].isMature());
        // After MATURE ticks the fish is mature, has hunger 4 and is sick, and the tank's dirt is
        // 5.
        assertEquals(4, f[0].getAttribute(3));
        assertTrue(f[0].isSick());
        assertEquals(5, dirt()[0]);
    }

    @Test
    public void theMascotSwimsInTheMainTankOnceBought() throws Exception {
        fresh(() -> { });
        // The mascot has a negative serial until item 12 is owned.
        Card mascot = GameScreen.gameData.mascot;
        assertTrue(mascot.serial < 0);
        sync(() -> own(12));
        assertTrue(mascot.serial >= 0);
        int x = mascot.posX;
        waitFor(() -> mascot.posX != x);
        // The mascot moves only while its tank is shown; in tank 2 its x stays the same for half a
        // second.
        area(2);
        int still = mascot.posX;
        Thread.sleep(500);
        assertEquals(still, mascot.posX);
    }

    @Test
    public void aMagicFishIsRecordedAndOpensTheTrophyView() throws Exception {
        fresh(() -> { });
        long code = GameState.bundleCodes[1];
        // The bundle code packs species in bits 8 to 15 and kind in bits 16 to 23; combining a
        // held fish with a partner of that same species and kind must record the magic fish.
        int species = (int) (code >> 8 & 0xff), kind = (int) (code >> 16 & 0xff), found = counters[8];
        sync(() -> {
            GameState.setSaveByte(0, 6);
            Card held = new Card(s.state);
            held.create(species, kind, 0);
            s.grid.combine(held, kind, species);
        });
        assertEquals(1, GameState.getSaveByte(6));
        assertEquals(found + 1, counters[8]);
        waitFor(() -> GameScreen.tutorialStep == 37 && is("panelOpen") && !is("panelClosing"));
        press(FIRE);
        // Fire on hint 37 opens the trophy view: menu state 49, with cursor 1.
        waitFor(() -> canvas.currentScene == canvas.menuScene && menuState() == 49);
        assertEquals(1, MenuScreen.cursor);
    }

    @Test
    public void thePauseMenuReturnsToTheSameModeAndTank() throws Exception {
        fresh(() -> { });
        area(2);
        press(RIGHT_SOFT);
        // The right soft key opens the pause menu (state 40), and pressing it again returns to the
        // same screen, mode and tank.
        waitFor(() -> canvas.currentScene == canvas.menuScene && menuState() == 40);
        press(RIGHT_SOFT);
        waitFor(() -> canvas.currentScene == s);
        assertEquals(0, s.mode);
        assertEquals(2, s.grid.area);
    }

    // The rules.

    @Test
    public void fishAgeGetHungryAndSickOverTicksAndDirtyTanksMakeFedFishSick() throws Exception {
        rule(() -> {
            Deck deck = new Deck(new GameState(7));
            Card card = new Card(s.state);
            card.create(0, 19, 0);
            deck.update(card);
            // One update ages the fish by 1, and a second makes it hungry; after 32 updates it has
            // age 19, hunger 4 and sickness 3.
            assertEquals(1, card.getAttribute(0));
            assertTrue(card.isHealthy());
            deck.update(card);
            assertTrue(card.isHungry());
            for (int i = 0; i < 30; i++) {
                deck.update(card);
            }
            assertArrayEquals(new int[] {19, 4, 3}, new int[] {card.getAttribute(0), card.getAttribute(3), card.getAttribute(4)});
            Grid grid = new Grid(s, 18);
            Card fed = grid.cards[0][grid.place(card, 0)];
            fed.setAttribute(4, 0);
            // Hunger is reset on each pass, so only the tank update, with its dirt, can make the
            // fed fish sick within 20 ticks.
            for (int i = 0; i < 20 && !fed.isSick(); i++) {
                fed.setAttribute(3, 0);
                deck.update(grid);
            }
            assertTrue(fed.isSick());
        });
    }

    @Test
    public void aYoungFishTakesAParentsSpeciesAndAKindFromBoth() throws Exception {
        rule(() -> {
            Grid grid = new Grid(s, 18);
            // held species and kind, partner species and kind, the young one's kind
            int[][] pairs = {{3, 19, 3, 5, 5}, {3, 7, 3, 5, 7}, {15, 2, 12, 7, 6}, {10, 1, 9, 1, 20}};
            for (int i = 0; i < pairs.length; i++) {
                int[] p = pairs[i];
                Card held = new Card(s.state);
                held.create(p[0], p[1], 0);
                grid.combine(held, p[3], p[2]);
                // Each combine adds one young fish to tank 0 at the next index, i.
                Card young = grid.cards[0][i];
                assertTrue(young.getAttribute(1) == p[0] || young.getAttribute(1) == p[2]);
                assertEquals(p[4], young.getAttribute(2));
                // getTrait at 24, 16, 8 and 0 must return the held kind, held species, partner
                // kind and partner species, so the young fish records both parents.
                assertArrayEquals(new int[] {p[1], p[0], p[3], p[2]},
                        new int[] {young.getTrait(24), young.getTrait(16), young.getTrait(8), young.getTrait(0)});
            }
        });
    }

    @Test
    public void theTutorialCapsThePriceAtTwiceTheBaseLessOne() throws Exception {
        fresh(() -> fish(0, 2, MATURE));
        // Example: a base of 10 gives a cap of 19. Starting from cap - 1, two ups reach the cap in
        // the tutorial but cap + 1 outside it.
        int cap = 2 * Deck.basePrices[2][19] - 1;
        sync(() -> {
            s.grid.selectedIndex = 0;
            for (boolean tutorial : new boolean[] {true, false}) {
                GameScreen.tutorialMode = tutorial;
                Deck.prices[2][19] = cap - 1;
                s.setMode(5);
                for (int key : new int[] {UP, UP, FIRE}) {
                    // Keys go straight to handleKey with lastGameAction set to the matching game
                    // action, as the canvas would set it.
                    GameCanvas.lastGameAction = canvas.getGameAction(key);
                    s.handleKey(key);
                }
                assertEquals(tutorial ? cap : cap + 1, Deck.prices[2][19]);
            }
        });
    }

    @Test
    public void aSaleMovesTheFishTheMoneyAndTheCounters() throws Exception {
        rule(() -> {
            Deck deck = new Deck(new GameState(3));
            Grid grid = new Grid(s, 18);
            Card card = new Card(s.state);
            card.create(5, 19, 0);
            card.setAttribute(0, MATURE);
            grid.place(card, 2);
            int base = Deck.basePrices[5][19], money = GameState.money;
            int sales = counters[0], income = counters[2];
            // Twice the base plus one never sells and the base price does, so money and counters
            // rise by base just once.
            for (int price : new int[] {2 * base + 1, base}) {
                Deck.prices[5][19] = price;
                s.jobCount = 14;
                // 14 jobs give 14 / 6 = 2 visible rows; trySell runs until a sale or until the
                // queue empties.
                s.visibleCount = s.jobCount / 6;
                boolean sold = false;
                while (!sold && s.jobCount > 0) {
                    int rows = s.visibleCount;
                    sold = deck.trySell(s.jobCount, grid, 2);
                    assertTrue("the queue only shrinks", s.visibleCount <= rows);
                }
                assertEquals(price == base, sold);
            }
            assertEquals(money + base, GameState.money);
            assertEquals(sales + 1, counters[0]);
            assertEquals(income + base, counters[2]);
            assertEquals(0, grid.fishCounts[2]);
        });
    }

    @Test
    public void aFishSwimsAtItsOwnSpeedOnceItsTripEnds() {
        Card card = new Card(new GameState(5));
        card.create(0, 19, 0);
        card.moveTo(300, 150, 8);
        while (card.activeTicks > 0) {
            card.wander(65536, 16384, 60, 16384, 60, 200, true);
        }
        // posX is 16.16 fixed point, and adding 32768 before the shift rounds to the nearest
        // pixel; 300 << 16 is 19660800.
        assertEquals(300, card.posX + 32768 >> 16);
        card.wander(65536, 16384, 60, 16384, 60, 200, true);
        // After the trip ends, speeds stay within 65536 and 16384, which is 1 px and a quarter
        // pixel in 16.16.
        assertTrue(Math.abs(card.speedX) <= 65536 && Math.abs(card.speedY) <= 16384);
    }

    @Test
    public void tanksKeepTheirFishPackedAndHoldSixALevel() throws Exception {
        rule(() -> {
            Grid grid = new Grid(s, 18);
            Card card = new Card(s.state);
            long[] serials = new long[3];
            for (int i = 0; i < 3; i++) {
                card.create(i, 19, 0);
                serials[i] = card.serial;
                grid.place(card, 0);
            }
            grid.removeAt(0, 0);
            assertEquals(2, grid.fishCounts[0]);
            // Removing index 0 shifts the rest down, and the freed last slot holds serial -1.
            assertArrayEquals(new long[] {serials[1], serials[2], -1},
                    new long[] {grid.cards[0][0].serial, grid.cards[0][1].serial, grid.cards[0][2].serial});
            for (int level = 1; level <= 4; level++) {
                while (grid.hasSpace(0)) {
                    grid.place(card, 0);
                }
                // Each ownership of item 17 adds six places, up to three levels; the fourth pass
                // still holds 18, and the count stays at 3.
                assertEquals(6 * Math.min(level, 3), grid.fishCounts[0]);
                GameScreen.gameData.setOwned(17);
            }
            assertEquals(3, GameScreen.gameData.getCount(17));
        });
    }
}
