/*
 * Runs the shop screen on an MIDP Canvas: a 3x9 grid of 27 cells where cell 25 is the right half
 * of the wide cell 24, a detail panel for the selected item, a header with money and slot strip,
 * and a message panel that slides in. handleKey moves the cursor and drives a small state machine
 * through setState. That state machine updates shared game state (GameState.money,
 * GameScreen.gameData) and sets bits in dirtyFlags. paint redraws only the regions whose bits are
 * set, then clears the mask and records lastCursor so the next paint knows what changed. show lays
 * out the vertical positions and builds the money text before painting, while update animates the
 * message panel and fires timed tutorial prompts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shop screen: item grid, purchase prompts and a scrolling message panel.
 */
public class StoreScreen extends BaseScreen {
    /**
     * Cell fill colours: entries 0 to 2 are used for grid rows 0 to 2 and entry 3 for the cells in
     * column 8 (cells 8, 17 and 26).
     */
    public static final int[] palette = new int[] { 0x434343, 0x340094, 0x447100, 0x950000 };

    // 27-entry price table indexed by item id
    private static final int[] prices = new int[] { 30, 40, 140, 380, 650, 120, 450, 1200, 350, 70, 175, 80, 1300,
    		200, 350, 650, 1250, 200, 20, 50, 350, 950, 1500, 3500, 450, 0, 500 };

    private GameCanvas canvas;
    private Resources resources;
    /**
     * Selected grid cell, kept within 0..26 by the arrow handlers; cell 25 stands for the wide
     * item 24.
     */
    private int cursor = 0;
    /**
     * Cursor as of the last paint; paint compares it with cursor to redraw the grid and move the
     * frame, and -1 (set by reset) makes the erase pass skip.
     */
    private int lastCursor = 0;
    private byte[][] descLines = null;
    private byte[] titleText = null;
    private byte[] moneyText = null;
    private byte[] costText = null;
    /**
     * Vertical spacing computed in show from the height left above the bottom bar; listTopBase,
     * detailTop, listTop and bottomTop are derived from it.
     */
    private int gap;
    private int listTopBase = 30;
    private int footerHeight = 40;
    /**
     * 0 browsing, 1 confirm purchase, 2 notice to acknowledge, 3 confirm after the isReady check,
     * 4 purchase step that returns to 0, 5 reset cursor and browse; see setState.
     */
    private int state;
    private int detailTop;
    private int listTop;
    private int bottomTop;
    private byte[][] messageLines = null;
    private byte[][] messageFooter = null;
    /**
     * Current height of the message panel in pixels while it slides; scrollTarget holds its full
     * height and scrollSpeed is +10 when opening and -10 when closing.
     */
    private int scrollOffset = 0;
    private int scrollBase = 0;
    private int scrollSpeed = 0;
    private int scrollTarget = 0;
    private boolean messageOpen = false;
    private boolean animating = false;
    private int rightIconId = 46;
    private int leftIconId = 48;
    /**
     * Repaint mask read by paint: all bits set (a negative int) repaints everything, bit 0 the
     * money box, bit 1 the slot strip, bit 2 title and description, bit 3 the bottom bar, and bits
     * 5 to 6 a grid row number 1 to 3.
     */
    private int dirtyFlags = 0xFFFFFFFF;
    private boolean showRightButton;
    private boolean showLeftButton;
    private String typedBuffer = "       ";
    private boolean cheatArmed = false;
    int spare = 0;
    /**
     * Value of the getElapsedSeconds clock at which update next calls gameData.tick(); starting at
     * 0 makes the first update tick.
     */
    private long nextRefresh = 0L;
    /**
     * Point on the getElapsedSeconds clock from which the timed prompt may appear and item 1 may
     * be confirmed in the tutorial; show sets it 3 ahead when flags[15] is set.
     */
    private long deadline = 0L;
    long now = 0L;

    public StoreScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        resources = AppContext.app.resources;
        reset();
    }

    public void reset() {
        cursor = 0;
        // -1 makes the first paint skip erasing an old cursor frame: -1/9 is 0 in Java but -1%9 is
        // -1, which fails the markCol >= 0 check.
        lastCursor = -1;
        state = 0;
        showLeftButton = true;
        showRightButton = true;
        messageOpen = false;
    }

    protected void handleKey(int key) {
        int action = GameCanvas.lastGameAction;

        // While the message panel is open only confirm is handled; arrows and purchases are
        // ignored.
        if (messageOpen) {
            if (key == -6 || action == Canvas.FIRE) {
                // The panel closes unless flags[16] is still set and flags[14] is not; in that
                // case showMessage swaps in another prompt and clears flag 16, so the next confirm
                // closes it.
                if (GameScreen.flags[14] || !GameScreen.flags[16]) {
                    animating = true;
                    // A negative speed makes update shrink scrollOffset to 0 and then clear
                    // messageOpen.
                    scrollSpeed = -10;
                    if (GameScreen.tutorialMode) {
                        leftIconId = 48;
                        rightIconId = 46;
                        showRightButton = false;
                        showLeftButton = false;
                    } else {
                        showRightButton = true;
                        showLeftButton = true;
                        rightIconId = 46;
                        leftIconId = 48;
                    }
                    dirtyFlags = 0xFFFFFFFF;
                } else {
                    showMessage(0xBC, 189, 16);
                }
            }
        } else {
            typedBuffer = new StringBuffer().append(typedBuffer.substring(1)).append((char) key)
                    .toString();
            // 'y' only arms the key combinations below and does nothing else.
            if (key == 'y') {
                cheatArmed = true;
            } else {
                int item = currentItem();
                switch (state) {
                case 0:
                    // After 'y', 'u' grants the selected item; for items 26, 17 and 8 the switch
                    // falls through so slot ends as 2, 1 or 0 and that slot state becomes 99.
                    if (cheatArmed && key == 'u') {
                        GameScreen.gameData.setSold(item);
                        GameScreen.gameData.setOwned(item);
                        int slot = 0;
                        switch (item) {
                        case 26:
                            slot++;
                        case 17:
                            slot++;
                        case 8:
                            GameScreen.gameData.slotStates[slot] = 99;
                            break;
                        }
                        setState(0, 0);
                        return;
                    } else if (cheatArmed && key == '#') {
                        GameScreen.gameData.clearOwned(item);
                        GameScreen.gameData.resetItem(item);
                        setState(0, 0);
                    } else if (cheatArmed && key == '0') {
                        // '0' adds 5000 to money and rebuilds the money label; bit 0 repaints only
                        // the money box.
                        GameState.money += 5000;
                        dirtyFlags |= 1;
                        moneyText = resources.append(resources.loadEntry(145), (byte) 5);
                        moneyText = resources.append(moneyText, Resources.toBytes("$"));
                        moneyText = resources.append(moneyText,
                                Resources.toBytes(new StringBuffer().append("").append(GameState.money)
                                        .toString()));
                    }

                    if (key == -6 || action == Canvas.FIRE) {
                        // In the tutorial only item 1 can be chosen, and only once the delay has passed
                        if (GameScreen.tutorialMode && (item != 1 || deadline >= GameState.getElapsedSeconds())) {
                            return;
                        }
                        // Items 8, 17 and 26 check in order a count of 3, a percent below 100,
                        // itemPrice against money, then confirm; e.g. count 2, pct 100, price 1500
                        // and money 1000 give notice 154.
                        if (item == 8 || item == 17 || item == 26) {
                            int count = GameScreen.gameData.getCount(item);
                            int pct = GameScreen.gameData.getPercent(item);

                            if (count == 3) {
                                setState(2, 146);
                            } else if (pct < 100) {
                                setState(2, 147);
                            } else if (itemPrice(item) > GameState.money) {
                                setState(2, 154);
                            } else {
                                setState(1, 149);
                            }
                        } else if (GameScreen.gameData.isOwned(item)) {
                            setState(2, 152);
                        } else if (prices[item] > GameState.money) {
                            setState(2, 154);
                        } else if (GameScreen.gameData.isReady(item)) {
                            setState(3, 0);
                        } else if (GameScreen.gameData.canBuy(item)) {
                            setState(1, 150);
                        } else {
                            setState(2, 214);
                        }
                    } else if (key == -7) {
                        // In the tutorial the -7 key does nothing until item 1 is owned; otherwise
                        // it sets GameCanvas.pendingCommand to 2.
                        if (GameScreen.tutorialMode && !GameScreen.gameData.isOwned(1)) {
                            return;
                        }
                        GameCanvas.pendingCommand = 2;
                    }
                    // Arrows wrap around the grid: UP from 3 gives 3-9+26=20, and DOWN from 20
                    // gives 29%26=3; UP from 8 gives 25, which selects the wide item 24.
                    switch (action) {
                    case Canvas.UP:
                        if (cursor == 0) {
                            // From cell 0, UP lands on 26 rather than on 0-9+26=17.
                            cursor = 26;
                        } else {
                            cursor -= 9;
                        }

                        if (cursor < 0) {
                            cursor += 26;
                        }

                        refreshPrompt();
                        break;
                    case Canvas.LEFT:
                        // LEFT from 25 skips to 23, since 25 is the right half of cell 24.
                        if (cursor == 25) {
                            cursor -= 2;
                        } else {
                            cursor--;
                        }

                        if (cursor < 0) {
                            cursor = 26;
                        }

                        refreshPrompt();
                        break;
                    case Canvas.RIGHT:
                        // RIGHT from 24 skips its own right half and lands on 26; from 26, 27%27
                        // wraps to 0.
                        if (cursor == 24) {
                            cursor += 2;
                        } else {
                            cursor++;
                            cursor %= 27;
                        }

                        refreshPrompt();
                        break;
                    case Canvas.DOWN:
                        // DOWN from 17 goes to 26 because 26 would wrap to 0 under %26, and from
                        // 26 it goes back to 0.
                        if (cursor == 17) {
                            cursor = 26;
                        } else if (cursor == 26) {
                            cursor = 0;
                        } else {
                            cursor += 9;
                            cursor %= 26;
                        }

                        refreshPrompt();
                        break;
                    }
                    break;
                case 1:
                    // Confirm buys through state 4; -7 cancels back to browsing.
                    if (key == -6 || action == Canvas.FIRE) {
                        setState(4, 0);
                    } else if (key == -7) {
                        setState(0, 0);
                    }
                    break;
                case 2:
                    if (key == -6 || action == Canvas.FIRE) {
                        setState(0, 0);
                    }
                    break;
                case 3:
                    if (key == -6 || action == Canvas.FIRE) {
                        // Confirming in state 3 first clears the owned mark of the entry getIndex
                        // maps this item to, then buys through state 4.
                        GameScreen.gameData.clearOwned(GameScreen.gameData.getIndex(item));
                        setState(4, 0);
                    } else if (key == -7) {
                        setState(0, 0);
                    }
                    break;
                    default:break;
                }
            }
        }
    }

    /**
     * Switches the purchase state machine and prepares what paint needs: soft-key labels and
     * visibility, descLines wrapped from entry promptKey (0 keeps the current text), and repaint
     * bits 2 and 3.
     */
    private void setState(int newState, int promptKey) {
        state = newState;
        switch (newState) {
        case 0:
            leftIconId = 48;
            rightIconId = 46;
            showRightButton = true;
            showLeftButton = true;
            // Browsing rebuilds title, description and cost from the cursor.
            refreshPrompt();
            dirtyFlags |= 8;
            break;
        case 1:
            leftIconId = 42;
            rightIconId = 43;
            showRightButton = true;
            showLeftButton = true;
            if (promptKey != 0) {
                descLines = resources.wrap(resources.loadEntry(promptKey), 236, 2);
            }
            dirtyFlags |= 8;

            dirtyFlags |= 4;
            break;
        case 2:
            leftIconId = 47;
            // A notice has one choice, so only the left button is shown, labelled with entry 47.
            showRightButton = false;
            if (promptKey != 0) {
                descLines = resources.wrap(resources.loadEntry(promptKey), 236, 2);
            }
            dirtyFlags |= 8;

            dirtyFlags |= 4;
            break;
        case 3:
            leftIconId = 42;
            rightIconId = 43;
            // The prompt is entry 151 followed, after separator byte 5, by the item's next level
            // and '?'; e.g. level 2 gives "3?".
            byte[] raw = resources.combineSeparated(resources.loadEntry(151),
                    Resources.toBytes(new StringBuffer().append(GameScreen.gameData.getLevel(currentItem()) + 1)
                            .append("?").toString()), (byte) 5);
            descLines = resources.wrap(raw, 236, 2);
            dirtyFlags |= 8;

            dirtyFlags |= 4;
            break;
        case 4:
            int id = currentItem();
            // The price is charged and added to counters[4] before setSold and setOwned run, since
            // itemPrice reads the item's count.
            GameState.money -= itemPrice(id);
            GameState.counters[4] += itemPrice(id);
            moneyText = resources.append(resources.loadEntry(145), (byte) 5);
            moneyText = resources.append(moneyText, Resources.toBytes("$"));
            moneyText = resources.append(moneyText,
                    Resources.toBytes(new StringBuffer().append("").append(GameState.money).toString()));
            GameScreen.gameData.setSold(id);
            GameScreen.gameData.setOwned(id);
            // Returning to state 0 rebuilds the prompt so the cost line reflects the new
            // ownership; bits 0 and 1 then repaint money and the slot strip.
            setState(0, 0);
            dirtyFlags |= 1;
            dirtyFlags |= 2;
            if (GameScreen.tutorialMode) {
                GameScreen.tutorialStep++;
            }
            break;
            case 5:
            	// State 5 returns the cursor to cell 0 and goes on browsing.
            	cursor = 0;
            	setState(0, 0);
            default:break;
        }
    }

    /**
     * Only arrow keys auto-repeat, so holding confirm cannot trigger repeated purchases.
     */
    protected void keyRepeated(int key) {
        int action = GameCanvas.lastGameAction;
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
            handleKey(key);
        }
    }

    protected int getState() {
        return state;
    }

    /**
     * Rebuilds titleText, descLines and costText for the selected item. Each item has two
     * consecutive text entries, the title at 93+2*id and the description after it; e.g. item 3
     * uses 99 and 100.
     */
    private void refreshPrompt() {
        int id = currentItem();
        byte[] raw = resources.loadEntry(93 + (id << 1));
        titleText = raw;
        if (id != 8 && id != 17 && id != 26) {
            raw = resources.loadEntry(93 + (id << 1) + 1);
            descLines = resources.wrap(raw, 236, 2);
            if (GameScreen.gameData.isOwned(id)) {
                costText = resources.loadEntry(295);
            } else {
                costText = resources.loadEntry(294);
                costText = resources.append(costText, (byte) 5);
                costText = resources.append(costText, Resources.toBytes("$"));
                costText = resources
                        .append(costText, Resources.toBytes(new StringBuffer().append("").append(prices[id])
                                .toString()));
            }
        } else {
            // Items 8, 17 and 26 show progress: below 100 percent the cost line shows the
            // percentage, otherwise the count is added to the text and the cost line is entry 146
            // at count 3 or the itemPrice cost.
            int count = GameScreen.gameData.getCount(id);
            int pct = GameScreen.gameData.getPercent(id);
            // Item 26 reuses item 25's title and description entries (143 and 144); id goes back
            // to 26 before its price is looked up.
            if (id == 26) {
                titleText = resources.loadEntry(93 + ((id - 1) << 1));
                id--;
            }
            if (pct < 100) {
                raw = resources.loadWrapped(93 + (id << 1) + 1, 147, (byte) 5);
                costText = Resources.toBytes(new StringBuffer().append(pct).append("%").toString());
            } else {
                byte[] prefix = resources.loadWrapped(93 + (id << 1) + 1, 148, (byte) 5);
                raw = resources.combineSeparated(prefix,
                        Resources.toBytes(new StringBuffer().append("").append(count).toString()), (byte) 5);
                if (id == 25) {
                    id++;
                }

                if (count == 3) {
                    costText = resources.loadEntry(146);
                } else {
                    costText = resources.loadEntry(294);
                    costText = resources.append(costText, (byte) 5);
                    costText = resources.append(costText, Resources.toBytes("$"));
                    costText = resources
                            .append(costText, Resources.toBytes(new StringBuffer().append("").append(itemPrice(id))
                                    .toString()));
                }
            }

            descLines = resources.wrap(raw, 236, 2);
        }

        // In the tutorial, only item 1 keeps the left button, and only after the deadline has
        // passed. The right button appears once item 1 is owned.
        if (GameScreen.tutorialMode && id != 1 && deadline < GameState.getElapsedSeconds()) {
            leftIconId = 48;
            rightIconId = 46;
            showLeftButton = false;
            if (GameScreen.gameData.isOwned(1)) {
                showRightButton = true;
            } else {
                showRightButton = false;
            }

            dirtyFlags |= 8;
        } else if (GameScreen.tutorialMode && id == 1 && deadline < GameState.getElapsedSeconds()) {
            leftIconId = 48;
            rightIconId = 46;
            showLeftButton = true;
            if (GameScreen.flags[15]) {
                showLeftButton = false;
            }

            if (GameScreen.gameData.isOwned(1)) {
                showRightButton = true;
            } else {
                showRightButton = false;
            }

            dirtyFlags |= 8;
        } else if (!GameScreen.tutorialMode) {
            showLeftButton = true;
        }

        // An open message keeps the left button, labelled with entry 47, so the panel can be
        // dismissed.
        if (messageOpen) {
            leftIconId = 47;
            showLeftButton = true;
        }

        dirtyFlags |= 4;
        dirtyFlags |= 16;
    }

    /**
     * Draws from top to bottom: header band with money box and slot strip, the 3-row grid, the
     * cursor frame, the detail panel, the message panel and the bottom bar. Each part is drawn
     * only when its dirtyFlags bit is set or the whole mask is set.
     */
    protected void paint(Graphics g) {
        int y = listTopBase;
        SpriteSheet assets = GameCanvas.assetsSheet;
        SpriteSheet storeSheet = GameCanvas.storeSheet;

        if (dirtyFlags < 0) {
            // A full repaint starts from the back buffer that show filled through paintHeader;
            // anchor 20 is TOP|LEFT.
            g.drawImage(GameCanvas.backBuffer, 0, 0, 20);
        }

        // When both the money and slot bits are set, the back buffer is copied over the area above
        // listTop to clear it first.
        if ((dirtyFlags & 2) >> 1 == 1 && (dirtyFlags & 1) >> 0 == 1) {
            g.drawRegion(GameCanvas.backBuffer, 0, 0, 240, listTop - 0, 0, 0, 0, 20);
        }

        if (dirtyFlags < 0 || (dirtyFlags & 2) >> 1 == 1 && (dirtyFlags & 1) >> 0 == 1) {
            g.setColor(0xBB86FF);
            g.fillRect(160 - 120, y, 240, 31);
            g.setColor(0x462A6C);
        }

        y += 2;
        if (dirtyFlags < 0 || (dirtyFlags & 1) >> 0 == 1) {
            g.setColor(0x462A6C);
            g.fillRect(160 - 120 + 4, y, 130, 27);
            resources.setFont(2);
            resources.setColor(1);
            resources.drawText(g, moneyText, 160 - 120 + 16, y + (27 - resources.getLineHeight() >> 1), 20);
        }
        if (dirtyFlags < 0 || (dirtyFlags & 2) >> 1 == 1) {
            g.setColor(0);
            // Four 24x27 slot boxes start at x=176 with 26-pixel spacing: 176, 202, 228, 254.
            for (int slot = 0; slot < 4; slot++) {
            	g.fillRect(174 + (slot + 1) * 2 + slot * 24, y, 24, 27);
            }
            HudRenderer.drawHud(g, y);
        }
        // Steps past the 29-pixel header content and the gap down to the grid.
        y += 29 + gap;
        if (dirtyFlags < 0) {
            g.setColor(0xBB86FF);
            g.fillRect(160 - 120, y, 240, 89);
        }
        y += 2;

        int xx = 0;
        for (int row = 0; row < 3; row++) {
            // Bits 5 to 6 name one grid row to clear and redraw: 32 is row 0, 64 row 1, 96 row 2.
            if ((dirtyFlags >> 5 & 3) == row + 1) {
                g.setColor(0xBB86FF);
                g.fillRect(160 - 120, y - 2, 240, 31);
            }
            for (int col = 0; col < 9; col++) {
                // Cell x is 44+26*col, e.g. column 3 starts at 122; every cell is redrawn whenever
                // the cursor has moved.
                int cell = row * 9 + col;
                if (dirtyFlags < 0 || cursor != lastCursor || (dirtyFlags & 255) >> 5 == row + 1) {
                    int paletteIdx;
                    if (col == 8) {
                    	g.setColor(palette[3]);
                        paletteIdx = 3;
                    } else {
                        g.setColor(palette[row]);
                        paletteIdx = row;
                    }

                    // Cell 25 is not drawn on its own; cell 24 paints a background across both
                    // cells and centres its icon over 50 pixels.
                    if (cell != 25) {
                        g.fillRect(160 - 120 + 2 + (col + 1) * 2 + col * 24, y, 24, 27);
                        storeSheet.draw(g, GameState.cellBgSrcX[paletteIdx],
                                GameState.cellBgSrcY[paletteIdx], 160 - 120 + 2 + (col + 1) * 2 + col * 24, y,
                                GameState.cellBgWidth[paletteIdx], GameState.cellBgHeight[paletteIdx]);
                    }

                    if (cell == 24) {
                        g.fillRect(160 - 120 + 2 + (col + 2) * 2 + (col + 1) * 24 - 2, y, 26, 27);
                        storeSheet.draw(g, GameState.cellBgSrcX[2], GameState.cellBgSrcY[2],
                                160 - 120 + 2 + (col + 2) * 2 + (col + 1) * 24, y, GameState.cellBgWidth[2],
                                GameState.cellBgHeight[2]);
                        storeSheet.draw(g, GameState.iconSrcX[24], GameState.iconSrcY[24],
                                160 - 120 + 2 + (col + 1) * 2 + col * 24 + (50 - GameState.iconWidth[24] >> 1) + 1, y
                                + (27 - GameState.iconHeight[24] >> 1), GameState.iconWidth[24],
                                GameState.iconHeight[24]);
                        // In the tutorial every cell but item 1 is greyed through paintDisabled;
                        // for cell 24 the cover spans the full 48-pixel width.
                        if (GameScreen.tutorialMode && row * 9 + col != 1) {
                            GameScreen.paintDisabled(g, 160 - 120 + 2 + (col + 1) * 2 + col * 24 + 1, y,
                                    48, 27);
                        }
                    } else if (row * 9 + col != 25) {
                        storeSheet.draw(g, GameState.iconSrcX[cell], GameState.iconSrcY[cell],
                                160 - 120 + 2 + (col + 1) * 2 + col * 24 + (24 - GameState.iconWidth[cell] >> 1), y
                                + (27 - GameState.iconHeight[cell] >> 1), GameState.iconWidth[cell],
                                GameState.iconHeight[cell]);
                        if (GameScreen.tutorialMode && row * 9 + col != 1) {
                            GameScreen.paintDisabled(g, 160 - 120 + 2 + (col + 1) * 2 + col * 24, y, 24, 27);
                        }
                    }
                }
            }

            y += 29;
        }

        // First pass erases the old cursor frame, second pass draws the new one
        int markRow = lastCursor / 9;
        int markCol = lastCursor % 9;
        int extra = 0;
        g.setColor(0xBB86FF);

        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                markRow = cursor / 9;
                markCol = cursor % 9;
                g.setColor(0xFFFF00);
            }

            // This guard skips the erase pass after reset, where lastCursor -1 gives markRow 0 but
            // markCol -1.
            if (markRow >= 0 && markCol >= 0) {
                int frameY = listTop + 2 + markRow * 29;
                if (dirtyFlags < 0 || cursor != lastCursor || (dirtyFlags & 255) >> 5 != 0) {
                    int frameX;
                    int frameW;
                    // Frames start 1 pixel left of the cell and are two rectangles thick; cells 24
                    // and 25 share one 51-wide frame at x=199, cell 24's x of 200 minus 1.
                    if (markRow * 9 + markCol != 24 && markRow * 9 + markCol != 25) {
                        frameX = 160 - 120 + 2 + (markCol + 1) * 2 + markCol * 24 - 1;
                        frameW = 25;
                    } else {
                        frameX = 199;
                        frameW = 51;
                    }

                    g.drawRect(frameX, frameY - 1, frameW, 28);
                    g.drawRect(frameX - 1, frameY - 2, frameW + 2, 30);
                }
            }
        }

        // A title bar one line high, then the description box of footerHeight: in state 0 the text
        // is left aligned with the cost at the bottom right, in states 1 to 3 the prompt is
        // centred and only state 1 shows the cost.
        if (dirtyFlags < 0 || (dirtyFlags & 4) >> 2 == 1) {
            resources.setFont(2);
            resources.setColor(1);
            g.setColor(0x462A6C);
            g.fillRect(160 - 120, y, 240, resources.getLineHeight() + 2);
            resources.drawText(g, titleText, 160, y + 1, 17);
            y += resources.getLineHeight() + 2;
            g.setColor(0xE0C4FF);
            g.fillRect(160 - 120, y, 240, footerHeight);
            resources.setFont(2);
            resources.setColor(0);
            switch (state) {
            case 0:
                resources.drawLines(g, descLines, 160 - 120 + 4, y + 1, 20, 0);
                resources.drawText(g, costText, 280 - 2, y + footerHeight - resources.getLineHeight(), 24);
                break;
            case 1:
            	// fall through
            case 2:
            	// fall through
            case 3:
            	resources.drawLines(g, descLines, 160, y + (footerHeight >> 1), 3, 0);
                if (state == 1) {
                    resources.drawText(g, costText, 280 - 2, y + footerHeight - resources.getLineHeight(), 24);
                }
                break;
                default:break;
            }
        }

        // The panel is drawn shifted up by 37, the height of the band paintHeader fills, and its
        // text appears only after the slide has stopped.
        if (messageOpen) {
            g.translate(0, -37);
            GameScreen.paintPanel(g, scrollOffset, 7);
            if (!animating) {
                resources.setFont(0);
                resources.setColor(0);
                int textBottom = resources.drawLines(g, messageLines, 160, scrollBase, 17, 0);
                // At tutorial step 16 item 1's icon is centred in a 27-pixel row between text and
                // footer; showMessage reserves 39 extra pixels for flag 16.
                if (GameScreen.tutorialStep == 16) {
                    storeSheet.draw(g, GameState.iconSrcX[1], GameState.iconSrcY[1],
                            320 - GameState.iconWidth[1] >> 1, textBottom + (27 - GameState.iconHeight[1] >> 1),
                            GameState.iconWidth[1], GameState.iconHeight[1]);
                    textBottom += 27;
                }

                resources.setFont(2);
                resources.setColor(1);
                resources.drawLines(g, messageFooter, 160, textBottom, 17, 0);
            }

            g.translate(0, 37);
        }

        final int tankBarY = 240 - GameState.tankHeight[5];
        if (dirtyFlags < 0 || (dirtyFlags & 8) >> 3 == 1) {
            GameCanvas.drawTiledArea(g, assets, GameState.tankX[5], GameState.tankY[5], 0, 240
                    - GameState.spriteHeight[2], 320, GameState.tankHeight[5], GameState.tankWidth[5],
                    GameState.tankHeight[5], GameState.tankWidth[5]);
        }

        if (showRightButton && (dirtyFlags < 0 || (dirtyFlags & 8) >> 3 == 1)) {
            GameCanvas.drawLabelBoxAt(g, assets, 320, tankBarY, 67, 2, 3, resources.loadEntry(rightIconId), 4,
                    1);
        }

        if (showLeftButton && (dirtyFlags < 0 || (dirtyFlags & 8) >> 3 == 1)) {
            GameCanvas.drawLabelBoxAt(g, assets, 0, tankBarY, 67, 0, 2, resources.loadEntry(leftIconId), -4, 1);
        }

        // Clearing the mask and saving the cursor here lets the next paint redraw only what
        // changes later.
        dirtyFlags = 0;
        lastCursor = cursor;
    }

    /**
     * Starts music, loads image sets 0 and 1, draws the header into the back buffer, enters
     * initialState, builds the money label and then lays out the vertical positions that paint
     * reads.
     */
    protected void show(int initialState) {
        canvas.musicPlayer.play(GameState.getSaveByte(4), true);
        GameCanvas.loadImages(0);
        GameCanvas.loadImages(1);
        paintHeader(GameCanvas.backBuffer.getGraphics());
        setState(initialState, 0);
        moneyText = resources.append(resources.loadEntry(145), (byte) 5);
        moneyText = resources.append(moneyText, Resources.toBytes("$"));
        moneyText = resources.append(moneyText,
                Resources.toBytes(new StringBuffer().append("").append(GameState.money).toString()));
        // With flags[15] set, the timed prompt and item 1's purchase wait 3 on the
        // getElapsedSeconds clock.
        if (GameScreen.flags[15]) {
            deadline = GameState.getElapsedSeconds() + 3L;
        }

        // footerHeight fits a sample prompt (entry 128 with 147) plus one row and a quarter row;
        // e.g. 2 wrapped lines at row height 16 give 3*16+4=52.
        footerHeight = (resources.wrap(resources.loadWrapped(128, 147, (byte) 5), 236, 2).length + 1)
                * resources.getRowHeight(2) + (resources.getRowHeight(2) >> 2);
        // The height left above the bottom bar is split into three gaps; e.g. tankHeight 40, row
        // height 16 and footerHeight 52 give a total of 120+24+52=196 and a gap of
        // (240-40-196)/3=1.
        int totalHeight = 120 + (resources.getRowHeight(1) * 3) / 2 + footerHeight;
        gap = (240 - GameState.tankHeight[5] - totalHeight) / 3;
        listTopBase = 0 + gap;
        // detailTop sits 31 below listTopBase, matching the 31-pixel header band paint draws;
        // bottomTop is 89 below listTop, the grid height of 3*29+2.
        detailTop = listTopBase + 4 + 4 + 23;
        listTop = detailTop + gap;
        bottomTop = listTop + 89;
        dirtyFlags = 0xFFFFFFFF;
    }

    public void setInterrupted(boolean interrupted) {
        super.setInterrupted(interrupted);
        // After the base class handles the change, GameCanvas.pendingCommand is set to 3.
        GameCanvas.pendingCommand = 3;
    }

    protected void onHide() {
    }

    /**
     * Advances the panel slide by scrollSpeed per call, fires the timed message and ticks gameData
     * at intervals.
     */
    protected void update(long deltaSeconds) {
        if (animating) {
            scrollOffset += scrollSpeed;
            // Opening runs until scrollOffset passes scrollTarget and then clamps: a target of 95
            // goes 10, 20 ... 90, 100 and settles at 95. Closing at speed -10 always takes the
            // first branch and ends once scrollOffset reaches 0.
            if (scrollOffset < scrollTarget || scrollSpeed < 1) {
                if (scrollOffset <= 0 && scrollSpeed <= -1) {
                    animating = false;
                    messageOpen = false;
                    if (currentItem() == 1) {
                        showLeftButton = true;
                    }

                    dirtyFlags |= 0x100;
                    dirtyFlags |= 8;
                }
            } else {
                scrollOffset = scrollTarget;
                animating = false;
            }

            // While closing, the whole screen repaints each step so the area the panel uncovers is
            // redrawn.
            if (scrollSpeed <= -1) {
                dirtyFlags = 0xFFFFFFFF;
                updateScrollTarget();
            }
        }

        now = GameState.getElapsedSeconds();
        // Checked on every call, but showMessage returns at once unless flags[15] is set and
        // clears it when shown, so this prompt appears once.
        if (deadline <= now) {
            showMessage(186, 187, 15);
        }

        if (nextRefresh <= now) {
            // Runs on the first update because nextRefresh starts at 0, then again 300 later on
            // the same clock.
            nextRefresh = now + 300L;
            GameScreen.gameData.tick();
        }
    }

    private void paintHeader(Graphics g) {
    	g.setColor(0x1C81E8);
        // Fills the 37-pixel band that the message panel is drawn relative to.
        g.fillRect(0, 0, 320, 37);
        canvas.gameScene.paintBackground(g, (byte) 0, false);
    }

    private int currentItem() {
        // Cell 25 is the right half of the wide cell 24, so both select item 24.
        if (cursor == 25) {
            return 24;
        }
        return cursor;
    }

    /**
     * Shows a message only once per flag: flags[flagIndex] must be set and is cleared here;
     * tutorialStep is set to flagIndex.
     */
    public void showMessage(int textId, int footerId, int flagIndex) {
        if (!GameScreen.flags[flagIndex]) {
            return;
        }

        GameScreen.flags[flagIndex] = false;
        showRightButton = false;
        showLeftButton = true;
        leftIconId = 47;
        dirtyFlags |= 8;
        messageLines = resources.wrap(textId, 312, 0);
        messageFooter = resources.wrap(footerId, 312, 1);
        GameScreen.tutorialStep = flagIndex;
        if (!messageOpen) {
            messageOpen = true;
            animating = true;
        }

        scrollSpeed = 10;
        // Panel height is (text lines + 1) rows of font 0 plus half a row, 39 more at flag 16 for
        // the icon row, plus the footer rows at row height 2 and half a row; e.g. 3 lines at 14
        // and one footer line at 16 give 63+24=87.
        scrollOffset = (messageLines.length + 1) * resources.getRowHeight(0)
                + (resources.getRowHeight(0) >> 1);
        if (flagIndex == 16) {
            scrollOffset += 23 + 16;
        }

        scrollOffset += messageFooter.length * resources.getRowHeight(2) + (resources.getRowHeight(2) >> 1);

        scrollBase = 37 + (resources.getRowHeight(2) >> 1);
        scrollTarget = scrollOffset;
        // A newly opened panel starts at 10 pixels and grows to scrollTarget in update; a panel
        // already open takes its new height at once.
        if (animating) {
            scrollOffset = 10;
        }
    }

    /**
     * Items 8, 17 and 26 cost the table price only when their count is 1 and a fixed price
     * otherwise; e.g. item 8 costs 350 at count 1 and 1500 at any other count.
     */
    private int itemPrice(int item) {
        int count = GameScreen.gameData.getCount(item);
        if (item == 8) {
            if (count == 1) {
                return prices[item];
            } else {
                return 1500;
            }
        } else if (item == 17) {
            if (count == 1) {
                return prices[item];
            } else {
                return 650;
            }
        } else if (item == 26) {
            if (count == 1) {
                return prices[item];
            } else {
                return 1750;
            }
        } else {
            return prices[item];
        }
    }

    /**
     * Maps the panel's lower edge (scrollOffset+10) to the region it reaches and sets that
     * region's repaint bits: bits 0 and 1 above listTop, the grid row code in bits 5 to 6 within
     * the grid, or bit 2 from bottomTop down.
     */
    private void updateScrollTarget() {
        int scrollY = scrollOffset + 10;
        if (scrollY < listTop) {
            dirtyFlags |= 1;
            dirtyFlags |= 2;
        } else if (scrollY < listTop + 27 + 2) {
            dirtyFlags |= 32;
        } else if (scrollY < listTop + 58) {
            dirtyFlags |= 64;
        } else if (scrollY < bottomTop) {
            dirtyFlags |= 96;
        } else {
            dirtyFlags |= 4;
        }
    }
}
