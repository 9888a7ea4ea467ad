import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The store items the player has: owned now, ever bought (sold), and the levels of the three
 * upgrades 8, 17 and 26 with their progress in percent (slotStates). It also runs the tool bar:
 * tool 0 the hatchery (item 26), tool 1 food (items 0 and 1), tool 2 medicine (2 to 4) and tool
 * 3 cleaning (5 to 7), of which the better item replaces the lesser one. And the mascot, item 12.
 */
class HudRenderer {

    /**
     * Each kind runs from the lesser item to the better one, so an item's position is its level in
     * getLevel.
     */
    private static final int[][] GROUPS = {{0, 1}, {2, 3, 4}, {5, 6, 7}};
    /**
     * The position here selects the entry in levels and slotStates.
     */
    private static final int[] UPGRADES = {8, 17, 26};

    private boolean[] owned = new boolean[27];
    private boolean[] sold = new boolean[27];
    private int[] levels = new int[3];
    public int[] slotStates = new int[3];
    /**
     * The mascot draws its random numbers from its own GameState, apart from the game's.
     */
    public Card mascot = new Card(new GameState(System.currentTimeMillis()));
    private int toolAction = -1;
    private int toolFrames;

    HudRenderer() {
        reset();
    }

    private static int upgradeSlot(int item) {
        for (int i = 0; i < 3; i++) {
            if (UPGRADES[i] == item) {
                return i;
            }
        }
        return -1;
    }

    private static int[] group(int item) {
        for (int g = 0; g < GROUPS.length; g++) {
            for (int i = 0; i < GROUPS[g].length; i++) {
                if (GROUPS[g][i] == item) {
                    return GROUPS[g];
                }
            }
        }
        return null;
    }

    public boolean isOwned(int item) {
        // Upgrades always count as owned.
        return upgradeSlot(item) >= 0 || this.owned[item];
    }

    /** Bought at some time, even when a better item of its kind has replaced it since. */
    public boolean isUnlocked(int item) {
        return this.sold[item];
    }

    /** The item of item's kind that is owned now, or item itself. */
    public int getIndex(int item) {
        int[] members = group(item);
        for (int i = 0; members != null && i < members.length; i++) {
            if (this.owned[members[i]]) {
                return members[i];
            }
        }
        // Items outside a kind, including upgrades, come back unchanged.
        return item;
    }

    /**
     * An upgrade's level; for an item of a kind, the levels it stands above the first of its kind
     * (buying it upgrades to level getLevel + 1); for another item 1 when owned, else 0.
     */
    public int getLevel(int item) {
        int slot = upgradeSlot(item);
        if (slot >= 0) {
            return this.levels[slot];
        }
        int[] members = group(item);
        for (int i = 0; members != null && i < members.length; i++) {
            if (members[i] == item) {
                return i;
            }
        }
        return this.owned[item] ? 1 : 0;
    }

    /** True when buying item replaces a lesser item of its kind that is owned. */
    public boolean isReady(int item) {
        int[] members = group(item);
        // The loop runs through the lesser items of the kind and stops at item itself; an item
        // outside every kind gives false.
        for (int i = 0; members != null && members[i] != item; i++) {
            if (this.owned[members[i]]) {
                return true;
            }
        }
        return false;
    }

    /** An item of a kind can be bought while none of its kind is owned; the others always. */
    public boolean canBuy(int item) {
        return group(item) == null || !this.owned[getIndex(item)];
    }

    public void setOwned(int item) {
        int slot = upgradeSlot(item);
        if (slot >= 0) {
            // Levels stop at 3. Progress restarts from 0, and tick brings it to 100 in four ticks.
            this.levels[slot] = Math.min(3, this.levels[slot] + 1);
            this.slotStates[slot] = 0;
        } else {
            this.owned[item] = true;
        }
        if (item == 12) {
            // The mascot is species 20 with no kind and no parents, and it starts at (160, 80).
            this.mascot.create(20, 19, 0);
            this.mascot.posX = 160 << 16;
            this.mascot.posY = 80 << 16;
        }
    }

    public void setSold(int item) {
        this.sold[item] = true;
    }

    public void clearOwned(int item) {
        this.owned[item] = false;
    }

    /** Puts an item back as if never bought: an upgrade back to level 1 and ready. */
    public void resetItem(int item) {
        int slot = upgradeSlot(item);
        if (slot >= 0) {
            this.levels[slot] = 1;
            this.slotStates[slot] = 100;
        }
        this.sold[item] = false;
    }

    /** An upgrade's level; 1 for another item that is owned, else 0. */
    public int getCount(int item) {
        int slot = upgradeSlot(item);
        return slot >= 0 ? this.levels[slot] : this.owned[item] ? 1 : 0;
    }

    /** How far an upgrade has come since it was last bought, 100 when done. */
    public int getPercent(int item) {
        // The item must be 8, 17 or 26.
        return this.slotStates[upgradeSlot(item)];
    }

    /** The area an ornament (items 9 to 23) stands in, 3 for every area, -1 when not owned. */
    public int getLocation(int item) {
        if (!this.owned[item]) {
            return -1;
        }
        // Item 9 stands in every area, 10 to 12 in area 0, 13 to 17 in area 1 and the rest in area
        // 2.
        return item == 9 ? 3 : item < 13 ? 0 : item < 18 ? 1 : 2;
    }

    /** The action a tool asks of the game screen, -1 while nothing of its kind is owned. */
    private int toolAction(int tool) {
        if (tool == 0) {
            // The tutorial uses 26. Outside it, level 1 gives 27 and any higher level gives 28.
            return GameScreen.tutorialMode ? 26 : getCount(26) == 1 ? 27 : 28;
        }
        if (tool == 3 && GameScreen.tutorialMode) {
            return 50;
        }
        // getIndex gives the owned item of the kind, or else its first item, which is owned only
        // if the check says so.
        int item = getIndex(GROUPS[tool - 1][0]);
        return this.owned[item] ? item : -1;
    }

    /** Starts the tool's animation; its action is asked for when the animation ends. */
    public void useTool(int tool) {
        // A running animation fires its action before the new tool starts.
        stopAll();
        this.toolAction = toolAction(tool);
        // An animation runs 12 frames; a tool with no action shows none.
        this.toolFrames = this.toolAction >= 0 ? 12 : 0;
    }

    /** Ends a running tool animation at once, asking for its action. */
    public void stopAll() {
        if (this.toolFrames > 0) {
            // The frames are zeroed before the request, so a second stopAll from inside it asks
            // nothing more.
            this.toolFrames = 0;
            AppContext.app.canvas.gameScene.requestAction(this.toolAction);
        }
    }

    public void update() {
        if (this.toolFrames > 0 && --this.toolFrames == 0) {
            AppContext.app.canvas.gameScene.requestAction(this.toolAction);
        }
    }

    /** A simulation tick: each upgrade under way gets a quarter further. */
    public void tick() {
        for (int i = 0; i < 3; i++) {
            if (this.slotStates[i] < 100) {
                // Four ticks take an upgrade from 0 to 100. Hint 43 comes only on the tick that
                // finishes it.
                this.slotStates[i] = Math.min(100, this.slotStates[i] + 25);
                if (this.slotStates[i] == 100) {
                    GameScreen.queueHint(43);
                }
            }
        }
    }

    /**
     * Draws the running tool animation and, when showMascot is set, the mascot: a young fish's
     * frame cut to 29 pixels, the width by which the game screen moves it off either edge.
     */
    public void paint(Graphics g, boolean showMascot) {
        if (this.toolFrames > 0) {
            // Six images, each held for two of the 12 frames.
            int frame = (12 - this.toolFrames) >> 1;
            int size = GameState.toolAnimSize[frame];
            GameCanvas.supplySheet.draw(g, GameState.toolAnimSrcX[frame], GameState.topRowSrcY[frame], 160 - (size >> 1), 60, size, size);
        }
        // The mascot is drawn once item 12 has ever been bought, even if it is not owned now.
        if (showMascot && isUnlocked(12)) {
            GameCanvas.fishSheet.draw(g, this.mascot.getFrameX(), GameState.fishY[1][20], this.mascot.posX >> 16, this.mascot.posY >> 16, 29, this.mascot.getHeight());
        }
    }

    /** Draws the tools' icons in the top bar: all of them when full, else the two slots named. */
    public void paintTools(Graphics g, int previous, int current, boolean full) {
        for (int i = 0; i < 4; i++) {
            if (full || i == previous || i == current) {
                drawTool(g, i, 115 + i * 23, 2, 22, 30);
            }
        }
    }

    /** The store's view of the four tools, in slots 24 wide from x 176. */
    public static void drawHud(Graphics g, int y) {
        for (int i = 0; i < 4; i++) {
            // This draws from the shared store data. Example: i from 0 to 3 gives x 176, 202, 228
            // and 254, slots 24 wide with 2 px between them.
            GameScreen.gameData.drawTool(g, i, 174 + (i + 1) * 2 + i * 24, y, 24, 27);
        }
    }

    private void drawTool(Graphics g, int tool, int x, int y, int width, int height) {
        // Tool 0 is always drawn, because the hatchery upgrade always counts as owned.
        int item = tool == 0 ? 26 : getIndex(GROUPS[tool - 1][0]);
        if (isOwned(item)) {
            GameCanvas.storeSheet.draw(g, GameState.iconSrcX[item], GameState.iconSrcY[item], x + (width - GameState.iconWidth[item] >> 1), y + (height - GameState.iconHeight[item] >> 1), GameState.iconWidth[item], GameState.iconHeight[item]);
        }
    }

    public void reset() {
        // Nothing stays owned or bought. Every upgrade goes back to level 1, finished, and the
        // mascot is released.
        this.owned = new boolean[27];
        this.sold = new boolean[27];
        for (int i = 0; i < 3; i++) {
            this.levels[i] = 1;
            this.slotStates[i] = 100;
        }
        this.mascot.serial = -1;
        this.toolFrames = 0;
    }

    public void save(DataOutputStream stream) throws IOException {
        for (int i = 0; i < 27; i++) {
            stream.writeBoolean(this.owned[i]);
            stream.writeBoolean(this.sold[i]);
        }
        for (int i = 0; i < 3; i++) {
            // Levels and progress take a byte each, so values up to 100 fit.
            stream.writeByte(this.levels[i]);
            stream.writeByte(this.slotStates[i]);
        }
        // The mascot comes last, and load reads it in the same place.
        this.mascot.save(stream);
    }

    public void load(DataInputStream stream) throws IOException {
        for (int i = 0; i < 27; i++) {
            this.owned[i] = stream.readBoolean();
            this.sold[i] = stream.readBoolean();
        }
        for (int i = 0; i < 3; i++) {
            this.levels[i] = stream.readByte();
            this.slotStates[i] = stream.readByte();
        }
        this.mascot.load(stream);
    }
}
