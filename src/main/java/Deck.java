import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The prices and the care rules: every fish ages, gets hungry and, when hungry or in a dirty
 * tank, may fall sick; food, medicine and cleaning undo that. Customers of the sales round buy a
 * fish when its price is within what they will pay.
 */
class Deck {

    /** Prices by species and kind, as the player sets them, and the prices they start from. */
    static int[][] prices = new int[21][21];
    /**
     * This table is static and is refilled by every Deck constructor.
     */
    static int[][] basePrices = new int[21][21];
    private GameState state;
    /** Dirt of each area, 0 clean to 5. */
    private int[] dirt = new int[3];

    Deck(GameState state) {
        this.state = state;
        for (int s = 0; s < 21; s++) {
            for (int k = 0; k < 21; k++) {
                // Example: species 3, kind 5 gives 8 + 6 + 6 + 5 = 25; with no kind (19) it gives
                // 8 + 6 = 14.
                basePrices[s][k] = 8 + 2 * s + (k == 19 ? 0 : 6 + k);
            }
        }
        reset();
    }

    /**
     * Effect 0 makes a fish hungry, and the hint on hungry fish (14) follows; any other effect ages
     * it by that many steps.
     */
    public void apply(Card card, int effect) {
        if (card.serial < 0L) {
            return;
        }
        if (effect == 0) {
            // A hunger of 2 is the lowest value isHungry accepts.
            card.setAttribute(3, 2);
            GameScreen.queueHint(14);
        } else {
            card.setAttribute(0, Math.min(19, card.getAttribute(0) + effect));
        }
    }

    /** Ages every fish; a single step (effect 1) is followed by the hint on grown fish (11). */
    public void applyToAll(Card[] cards, int effect) {
        for (int i = 0; i < cards.length; i++) {
            apply(cards[i], effect);
        }
        if (effect == 1) {
            GameScreen.queueHint(11);
        }
    }

    /** One tick for a fish: it ages, gets hungrier, and may fall sick or worse. */
    public void update(Card card) {
        if (card.serial < 0L) {
            return;
        }
        card.setAttribute(0, Math.min(19, card.getAttribute(0) + 1));
        // Hunger stops at 4.
        card.setAttribute(3, Math.min(4, card.getAttribute(3) + 1));
        int sickness = card.getAttribute(4);
        if (sickness > 0) {
            // Once sick, a fish gets worse each tick up to 3 and stays sick until treated.
            card.setAttribute(4, Math.min(3, sickness + 1));
        } else if (card.isHungry() && this.state.nextInt(4) == 0) {
            card.setAttribute(4, 1);
        }
    }

    /** One tick for every area: tanks get dirtier and their fish go through update. */
    public void update(Grid grid) {
        for (int a = 0; a < 3; a++) {
            // Dirt rises before the fish are checked, so a clean tank shows 1 by the first check.
            this.dirt[a] = Math.min(5, this.dirt[a] + 1);
            for (int i = 0; i < grid.fishCounts[a]; i++) {
                Card card = grid.cards[a][i];
                boolean wasSick = card.isSick();
                boolean wasHungry = card.isHungry();
                update(card);
                // The chance of falling sick is 1 in 4 at dirt 3, 1 in 3 at dirt 4 and 1 in 2 at
                // dirt 5.
                if (!card.isSick() && this.dirt[a] >= 3 && this.state.nextInt(6 - this.dirt[a] + 1) == 0) {
                    card.setAttribute(4, 1);
                }
                // Newly sick takes precedence, so a fish queues at most one of the two hints per
                // tick.
                if (!wasSick && card.isSick()) {
                    GameScreen.queueHint(31);
                } else if (!wasHungry && card.isHungry()) {
                    GameScreen.queueHint(33);
                }
            }
            if (this.dirt[a] >= 3 && grid.fishCounts[a] > 0) {
                GameScreen.queueHint(35);
            }
        }
    }

    /**
     * Food: kind 1 feeds the area's fish, kind 2 (the better food) also makes them grow, and the
     * hint that follows feeding (18) comes next.
     */
    public void performCare(Grid grid, int kind, int area) {
        for (int i = 0; i < grid.fishCounts[area]; i++) {
            Card card = grid.cards[area][i];
            card.setAttribute(3, 0);
            if (kind == 2) {
                card.setAttribute(0, Math.min(19, card.getAttribute(0) + 1));
            }
        }
        // A feeding is counted even in an empty area.
        GameState.counters[10]++;
        if (kind == 2) {
            GameScreen.queueHint(18);
        }
    }

    /** Medicine: items 2, 3 and 4 cure a sickness of up to 1, 2 and 3 ticks. */
    public void performTreatment(Grid grid, int item, int area) {
        for (int i = 0; i < grid.fishCounts[area]; i++) {
            Card card = grid.cards[area][i];
            // item - 1 gives the highest sickness cured: item 2 cures only sickness 1, item 4
            // cures all of them.
            if (card.isSick() && card.getAttribute(4) <= item - 1) {
                card.setAttribute(4, 0);
                GameState.counters[9]++;
            }
        }
    }

    /** Cleaning: items 5 and 6 take off 2 and 4 of the dirt, item 7 (and the tutorial's) all. */
    public void performCleaning(Grid grid, int item, int area) {
        // Any item but 5 and 6 clears the dirt completely, including 7 and the tutorial's 50. Dirt
        // never goes below 0.
        this.dirt[area] = item == 5 ? Math.max(0, this.dirt[area] - 2) : item == 6 ? Math.max(0, this.dirt[area] - 4) : 0;
        GameState.counters[11]++;
    }

    /** The hatchery: a pair of eggs and one more for each level of store item 26 past the first. */
    public void performUpgrade(Grid grid, int area) {
        // Upgrade level 1 gives 2 eggs and level 3 gives 4.
        grid.addEggs(GameScreen.gameData.getCount(26) + 1);
    }

    /** Calms an area at the end of the tutorial: its fish fed and well, its tank clean. */
    public void settle(Grid grid, int area) {
        for (int i = 0; i < grid.fishCounts[area]; i++) {
            grid.cards[area][i].setAttribute(3, 0);
            grid.cards[area][i].setAttribute(4, 0);
        }
        this.dirt[area] = 0;
    }

    /**
     * Called every frame of a sales round while jobCount customers are still to come: about once a
     * second the next one comes (the screen's jobCount goes down), picks a fish of the area and
     * buys it when it is grown and healthy and its price is at most what the customer pays, the
     * base price up to twice that. Returns true on a sale. When nobody is left to come the left
     * soft key comes back.
     */
    public boolean trySell(int jobCount, Grid grid, int area) {
        GameScreen screen = grid.screen;
        if (jobCount <= 0) {
            screen.bannerVisible = true;
            screen.drawFlags |= 2;
            return false;
        }
        // Each frame a customer comes with a chance of 1 in 25.
        if (this.state.nextInt(25) != 0) {
            return false;
        }
        // A customer is counted even when nothing is sold.
        screen.jobCount--;
        screen.visibleCount = screen.jobCount / 6;
        GameState.counters[5]++;
        int count = grid.fishCounts[area];
        if (count == 0) {
            return false;
        }
        int index = this.state.nextInt(count);
        Card card = grid.cards[area][index];
        if (!card.isMature() || !card.isHealthy()) {
            return false;
        }
        int species = card.getAttribute(1);
        int kind = card.getAttribute(2);
        int price = prices[species][kind];
        // A customer pays 100 to 200 percent of the base price. Example: with base 25 a price of
        // 40 sells on a roll of 60 or more (25 × 160 / 100 = 40).
        if (price > basePrices[species][kind] * (100 + this.state.nextInt(101)) / 100) {
            return false;
        }
        // The copy must come first. removeAt moves the card object to the end of the row and
        // releases it.
        screen.offerCard.copyFrom(card);
        grid.removeAt(index, area);
        GameState.money += price;
        GameState.counters[0]++;
        GameState.counters[2] += price;
        // This counter keeps the best price ever reached.
        if (price > GameState.counters[12]) {
            GameState.counters[12] = price;
        }
        return true;
    }

    /**
     * A customer's comment on the area (ids 246 to 262): an empty tank, a hungry or sick fish,
     * prices above or below the base, or else a word on the fish; -1 for none this time. A sale
     * steps the bubble on to the next id (262 to 246), so the ids are laid out for the two ids
     * after each one picked here to fit a sale.
     */
    public int pickComment(int jobCount, Grid grid, int area) {
        int count = grid.fishCounts[area];
        // Even with customers to come, one time in three passes without a comment.
        if (jobCount <= 0 || this.state.nextInt(3) == 0) {
            return -1;
        }
        if (count == 0) {
            return 252;
        }
        Card card = grid.cards[area][this.state.nextInt(count)];
        if (card.isHungry()) {
            return 258;
        }
        if (card.isSick()) {
            return 261;
        }
        int price = prices[card.getAttribute(1)][card.getAttribute(2)];
        int base = basePrices[card.getAttribute(1)][card.getAttribute(2)];
        // Example: with base 20 a price above 30 draws comment 255, and one below 20 draws comment
        // 262.
        if (price > base * 3 / 2) {
            return 255;
        }
        if (price < base) {
            return 262;
        }
        return 246 + this.state.nextInt(4);
    }

    public void reset() {
        for (int s = 0; s < 21; s++) {
            // Each row is copied, so later price changes never alter the base prices.
            System.arraycopy(basePrices[s], 0, prices[s], 0, 21);
        }
        this.dirt = new int[3];
    }

    public void save(DataOutputStream stream) throws IOException {
        for (int s = 0; s < 21; s++) {
            for (int k = 0; k < 21; k++) {
                // Prices take 16 bits. readShort gives them back signed, so they survive only
                // within -32768 to 32767.
                stream.writeShort(prices[s][k]);
            }
        }
        for (int a = 0; a < 3; a++) {
            // Dirt fits in a byte, from 0 to 5.
            stream.writeByte(this.dirt[a]);
        }
    }

    public void load(DataInputStream stream) throws IOException {
        for (int s = 0; s < 21; s++) {
            for (int k = 0; k < 21; k++) {
                prices[s][k] = stream.readShort();
            }
        }
        for (int a = 0; a < 3; a++) {
            this.dirt[a] = stream.readByte();
        }
    }
}
