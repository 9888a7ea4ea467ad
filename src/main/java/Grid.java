import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The three areas (the main tank, the breeding tank and the sales tank) and their fish, kept
 * packed at the front of each row of cards. Index 18 of a selection is the held fish, in the
 * isolation tank below the tanks. A tank holds six fish for each level of store item 17.
 */
class Grid {

    /**
     * The entries below fishCounts are live. Those after them are released cards that are kept for
     * reuse, so the objects are never reallocated.
     */
    public Card[][] cards;
    public int[] fishCounts = new int[3];
    public int selectedIndex = -1;
    public int focusIndex = -1;
    public int area;
    public int highlightColor = 16776960;
    public boolean viewOnly;
    GameScreen screen;
    /** Eggs of the hatchery: how many hatch on collect, where they fall and frames left. */
    private int eggs;
    private int eggX;
    private int eggY;
    private int eggFrames;

    Grid(GameScreen screen, int size) {
        this.screen = screen;
        this.cards = new Card[3][size];
        for (int a = 0; a < 3; a++) {
            for (int i = 0; i < size; i++) {
                this.cards[a][i] = new Card(screen.state);
            }
        }
    }

    public Card getSelected(int area) {
        // 18 is the index of the held fish, outside every row.
        if (this.selectedIndex == 18) {
            return this.screen.heldCard;
        }
        // An index outside the live fish falls back to 0. In an empty area this returns the
        // released card in slot 0.
        return this.cards[area][this.selectedIndex >= 0 && this.selectedIndex < this.fishCounts[area] ? this.selectedIndex : 0];
    }

    public boolean hasSpace(int area) {
        // Capacity is 6 per level, capped by the row length: 6, 12 or 18 fish for levels 1 to 3.
        return this.fishCounts[area] < Math.min(this.cards[area].length, 6 * GameScreen.gameData.getCount(17));
    }

    /** Puts a copy of card into the area at a random spot and returns its index, -1 when full. */
    public int place(Card card, int area) {
        if (!hasSpace(area)) {
            return -1;
        }
        int index = this.fishCounts[area]++;
        Card target = this.cards[area][index];
        // place copies into a spare card of the row, so the card passed in stays separate.
        target.copyFrom(card);
        // Dropping any pending move makes the fish appear at its slot.
        target.activeTicks = 0;
        // Addition binds tighter than shift, so this is (slotX - width / 2) << 16. Example: slotX
        // 100 with a young fish 30 wide gives x 85.
        target.posX = GameState.slotX[index] - (target.getWidth() >> 1) << 16;
        target.posY = 37 + GameState.slotY[index] << 16;
        return index;
    }

    /** Picks the selected fish up into held. */
    public void store(Card held, int area) {
        // The copy must come before removeAt, which releases the card object.
        held.copyFrom(this.cards[area][this.selectedIndex]);
        removeAt(this.selectedIndex, area);
        // This centres the fish on (142, 217). A young fish, 30 wide, gets x 127.
        held.posX = 142 - (held.getWidth() >> 1) << 16;
        held.posY = 217 - (held.getHeight() >> 1) << 16;
    }

    public void release(Card card) {
        // Only the serial changes. The object stays in its row, ready for reuse.
        card.serial = -1;
    }

    public void removeAt(int index, int area) {
        if (index == 18) {
            release(this.screen.heldCard);
            return;
        }
        Card[] row = this.cards[area];
        Card removed = row[index];
        // Shifting down keeps the row packed, and the removed object goes to the end, so no object
        // is lost or held twice.
        for (int i = index; i < this.fishCounts[area] - 1; i++) {
            row[i] = row[i + 1];
        }
        row[--this.fishCounts[area]] = removed;
        release(removed);
    }

    /**
     * Breeds held with a partner of the given kind and species. The young fish takes one parent's
     * species; parents of one species pass on a kind, parents of two species make the kind that
     * their species add up to. A young fish of a magic pair earns that trophy. Returns false, and
     * says that the tank is full, when there is no room for the young fish.
     */
    public boolean combine(Card held, int kind, int species) {
        GameState state = this.screen.state;
        int heldKind = held.getAttribute(2);
        int heldSpecies = held.getAttribute(1);
        int childSpecies = state.nextInt(2) == 0 ? heldSpecies : species;
        int childKind;
        if (heldSpecies == species) {
            // With the same species the held fish's kind passes on, or the partner's kind when the
            // held fish has none (19).
            childKind = heldKind != 19 ? heldKind : kind;
        } else {
            // Example: species 7 and 15 give kind 1. A sum that gives 19 becomes 20, because 19
            // means no kind.
            childKind = (heldSpecies + species) % 21;
            if (childKind == 19) {
                childKind = 20;
            }
        }
        Card child = new Card(state);
        // The held fish fills the top two bytes and the partner the low two, matching the shifts
        // of getTrait.
        child.create(childSpecies, childKind, heldKind << 24 | heldSpecies << 16 | kind << 8 | species);
        if (place(child, this.area) < 0) {
            this.screen.setStatusText(this.screen.font.loadEntry(220), 3L);
            return false;
        }
        GameState.counters[3]++;
        int found = 0;
        for (int i = 0; i < 7; i++) {
            long code = GameState.bundleCodes[i];
            // Bits 8 to 15 of a code hold the species and bits 16 to 23 the kind. Save byte 5 + i
            // set to 1 means trophy i is earned, which happens only once.
            if ((int) (code >> 8 & 0xff) == childSpecies && (int) (code >> 16 & 0xff) == childKind && GameState.getSaveByte(5 + i) != 1) {
                GameState.setSaveByte(1, 5 + i);
                GameState.counters[8]++;
                GameScreen.queueHint(36 + i);
            }
            // This count includes trophies earned just now.
            found += GameState.getSaveByte(5 + i) == 1 ? 1 : 0;
        }
        if (found == 7 && GameScreen.flags[35]) {
            GameScreen.queueHint(46);
            // Clearing the flag keeps hint 46 from coming again.
            GameScreen.flags[35] = false;
        }
        return true;
    }

    /** Drops eggs of the hatchery at (x, y); they hatch when the frames have run out. */
    public void spawn(int x, int y, int frames) {
        this.eggX = x;
        this.eggY = y;
        this.eggFrames = frames;
    }

    /**
     * Hatches the waiting eggs into young fish of the current area, as far as there is space; eggs
     * left over bring up the message that the tank is full (32).
     */
    public void collect() {
        GameState state = this.screen.state;
        // Hatching stops once the tank is full. Each young fish gets a random species and no kind,
        // and that species stands for both parents.
        for (; this.eggs > 0 && hasSpace(this.area); this.eggs--) {
            Card young = new Card(state);
            int species = state.nextInt(21);
            young.create(species, 19, 19 << 24 | species << 16 | 19 << 8 | species);
            place(young, this.area);
            GameState.counters[6]++;
        }
        if (this.eggs > 0) {
            this.screen.showMessage(3, 32);
        }
        // Eggs that found no room are dropped.
        this.eggs = 0;
        // Outside the tutorial, whose hints lead the way, the left soft key now offers the fish.
        if (!GameScreen.tutorialMode && this.fishCounts[this.area] > 0) {
            this.screen.bannerVisible = true;
            this.screen.drawFlags |= 2;
        }
    }

    void addEggs(int count) {
        this.eggs += count;
    }

    public void moveCursor(int action) {
        int count = this.fishCounts[this.area];
        boolean held = this.screen.heldCard.serial >= 0L;
        // While a fish is held, position count stands for it (index 18), so the cursor cycles
        // through 0 to count.
        int last = held ? count : count - 1;
        if (last < 0) {
            clearSelection();
            return;
        }
        // With no selection (-1), left or up wraps to the last position, and right or down goes to
        // 0.
        int position = this.selectedIndex == 18 ? count : this.selectedIndex;
        if (action == Canvas.LEFT || action == Canvas.UP) {
            position--;
        } else {
            position++;
        }
        if (position < 0) {
            position = last;
        } else if (position > last) {
            position = 0;
        }
        this.selectedIndex = held && position == count ? 18 : position;
        this.focusIndex = this.selectedIndex;
    }

    public void clearSelection() {
        this.selectedIndex = -1;
        this.focusIndex = -1;
    }

    /** Keeps the selection on a fish that is there after the areas have changed. */
    public void refresh() {
        if (this.selectedIndex != 18 && this.selectedIndex >= this.fishCounts[this.area]) {
            // In an empty area this sets -1, which clears the selection.
            this.selectedIndex = this.fishCounts[this.area] - 1;
            this.focusIndex = this.selectedIndex;
        }
    }

    /**
     * Fish swim about; a sick or hungry one lies still where it sank. While the tank is opened
     * (viewOnly) every fish swims to its slot instead, and once all are there and the mascot has
     * left, the game screen opens the tank for choosing a fish.
     */
    public void update() {
        boolean arrived = true;
        for (int i = 0; i < this.fishCounts[this.area]; i++) {
            Card card = this.cards[this.area][i];
            // A fish still on a move finishes it. A sick or hungry fish with no move stays where
            // it is, unless the tank is opened.
            if (card.activeTicks > 0 || !this.viewOnly && card.isHealthy()) {
                // Speeds run from 0.25 to 1 px a frame, with vertical drift up to 0.25 px and a
                // turn chance of 1 in 60. The band runs from y 60 to 200.
                card.wander(65536, 16384, 60, 16384, 60, 200, true);
            } else if (this.viewOnly) {
                int x = GameState.slotX[i] - (card.getWidth() >> 1);
                int y = 37 + GameState.slotY[i];
                // Within 2 px the fish snaps exactly to its slot, since moveTo's integer steps can
                // stop just short of it.
                if (Math.abs((card.posX >> 16) - x) + Math.abs((card.posY >> 16) - y) > 2) {
                    card.moveTo(x, y, 8);
                } else {
                    card.posX = x << 16;
                    card.posY = y << 16;
                }
            }
            // A fish that snapped has no ticks left and counts as arrived.
            arrived &= card.activeTicks == 0;
        }
        if (this.viewOnly && arrived && this.screen.mode == 0 && GameScreen.gameData.mascot.activeTicks == 0) {
            this.screen.openTank();
        }
        // When the eggs have landed, action 11 is asked for once.
        if (this.eggFrames > 0 && --this.eggFrames == 0) {
            this.screen.requestAction(11);
        }
    }

    public void paint(Graphics g, boolean showCursor) {
        if (this.eggFrames > 0) {
            g.setColor(16777215);
            // Eggs fall 4 px a frame, starting at eggY + 37 when the frame count is 35.
            int y = this.eggY + 37 + (35 - this.eggFrames) * 4;
            for (int i = 0; i < this.eggs; i++) {
                g.fillArc(this.eggX + i * 8, y, 5, 5, 0, 360);
            }
        }
        for (int i = 0; i < this.fishCounts[this.area]; i++) {
            Card card = this.cards[this.area][i];
            paintCard(g, card.posX >> 16, card.posY >> 16, card);
        }
        Card held = this.screen.heldCard;
        if (held.serial >= 0L) {
            paintCard(g, held.posX >> 16, held.posY >> 16, held);
        }
        if (showCursor && this.selectedIndex >= 0) {
            Card card = getSelected(this.area);
            g.setColor(this.highlightColor);
            // drawRect covers width + 1 pixels, so this leaves a 2 px margin on every side of the
            // sprite.
            g.drawRect((card.posX >> 16) - 2, (card.posY >> 16) - 2, card.getWidth() + 3, card.getHeight() + 3);
        }
    }

    /** Draws a fish: its body from the fish sheet, its kind's pattern over it, and its state. */
    public void paintCard(Graphics g, int x, int y, Card card) {
        int species = card.getAttribute(1);
        int kind = card.getAttribute(2);
        int size = card.isMature() ? 2 : 1;
        GameCanvas.fishSheet.draw(g, card.getFrameX(), GameState.fishY[size][species], x, y, card.getWidth(), card.getHeight());
        if (kind != 19) {
            // The 32-pixel pattern is centred on the fish and never taller than the fish.
            GameCanvas.finsSheet.draw(g, GameState.decorX[kind], GameState.decorY[kind], x + (card.getWidth() - 32 >> 1), y, 32, Math.min(card.getHeight(), GameState.decorHeight[kind]));
        }
        if (card.isSick() || card.isHungry()) {
            // A 4 × 4 marker sits at the top right; a sick fish shows the sickness colour even
            // when it is also hungry.
            g.setColor(card.isSick() ? 0x40A040 : 0xE0A000);
            g.fillRect(x + card.getWidth() - 4, y, 4, 4);
        }
    }

    public void reset() {
        for (int a = 0; a < 3; a++) {
            for (int i = 0; i < this.cards[a].length; i++) {
                // Every card in the row is released, the spare ones too.
                release(this.cards[a][i]);
            }
            this.fishCounts[a] = 0;
        }
        this.area = 0;
        this.eggs = 0;
        this.eggFrames = 0;
        this.viewOnly = false;
        clearSelection();
    }

    public void save(DataOutputStream stream) throws IOException {
        for (int a = 0; a < 3; a++) {
            // The count comes first, then that many cards; load reads them back in the same order.
            stream.writeInt(this.fishCounts[a]);
            for (int i = 0; i < this.fishCounts[a]; i++) {
                this.cards[a][i].save(stream);
            }
        }
    }

    public void load(DataInputStream stream) throws IOException {
        // Resetting first clears the eggs, the area and the selection before the fish come back.
        reset();
        for (int a = 0; a < 3; a++) {
            this.fishCounts[a] = stream.readInt();
            for (int i = 0; i < this.fishCounts[a]; i++) {
                this.cards[a][i].load(stream);
            }
        }
    }
}
