/*
 * Runs the main game screen as a mode-driven state machine. handleKey dispatches each key press on
 * mode, and setMode runs the entry work for a mode; several of those modes act as one-shot
 * commands that finish by setting mode back to 0 or 1. update drives the per-frame work: pending
 * actions, grid and mascot motion, periodic simulation ticks, sales-round timing, the popup slide
 * and the expiry of timed status text. Hints go into a static ten-slot ring buffer through
 * queueHint and are shown one at a time by showNextHint, showMessage and showPopup. dismissPopup
 * advances the tutorial according to the step of the popup just closed. save and load persist
 * flags, tutorial position and the sub-objects in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {

    public GameState state;
    public Card heldCard;
    public Card offerCard;
    public Resources font;
    /**
     * Static so static helpers such as unlockValue can reach it; the constructor replaces it with
     * a fresh renderer, so the most recently built screen owns it.
     */
    public static HudRenderer gameData = null;
    protected GameCanvas canvas = null;
    /**
     * Index of the area being shown, 0 to 2; every change is copied into grid.area so the grid
     * draws and acts on the same area.
     */
    private byte areaIndex = 0;
    /**
     * Menu slot under the cursor: 0-2 area icons, 3-6 tool slots, 7-8 the two right-hand buttons,
     * 9 the status box, per the geometry in paintSelection; openTank sets it to -1 so no slot is
     * framed.
     */
    private byte cursor = 0;
    private byte savedCursor = 0;
    /**
     * Cursor value at the last paint. A difference from cursor marks which slots the partial
     * header redraw must refresh; -1 and -2 are used to force that difference.
     */
    private byte prevCursor = 0;
    private byte[] statusText = null;
    private byte[] savedStatusText = null;
    private byte[][] titleLines = null;
    /**
     * Body text of the open popup, split into pages of wrapped lines; pageIndex picks the page on
     * screen.
     */
    private byte[][][] messagePages = null;
    /**
     * One-shot hint switches, indexed by hint id: true means the hint may still be queued, and
     * queueHint clears it once the hint is queued.
     */
    public static boolean[] flags = null;
    public int mode;
    public int savedMode;
    /**
     * Current popup height in pixels; update moves it by slideSpeed until it reaches panelTargetY
     * or falls to zero.
     */
    private int panelHeight = 0;
    private int textY = 0;
    /**
     * Kind of popup on screen: 1 is a cursor hint with no title, 3 is a queued hint that blocks
     * other keys until dismissed.
     */
    private int popupType = 0;
    public static int tutorialStep = 0;
    /**
     * Pixels per frame the popup grows or shrinks by: +10 while it slides open, -10 while it
     * slides shut.
     */
    private int slideSpeed = 0;
    private int pageIndex = 0;
    private int panelTargetY = 0;
    private int idleCounter = 0;
    /**
     * Time in elapsed seconds at which update next runs the slow simulation tick.
     */
    private long nextTickTime = 0L;
    /**
     * Millisecond timestamp that paces the sales round, first the meter fill and then the gap
     * between sale attempts.
     */
    private long textFlashTime = 0L;
    private long itemTime = 0L;
    private int commentDelay = 0;
    private long hintTime = 0L;
    /**
     * Elapsed-seconds time at which a timed status message ends; -1 means the current text has no
     * end.
     */
    public long statusExpiry = 0L;
    /**
     * Earliest elapsed-seconds time at which queued hints may open; most hint triggers push it
     * three seconds ahead.
     */
    public static long delayUntil = 0L;
    private long lastTapTime = 0L;
    private int tapCount = 0;
    /**
     * panelOpen is true from the moment a popup opens until it has fully slid shut; panelClosing
     * is true while the panel is animating in either direction, and the sign of slideSpeed tells
     * which.
     */
    private boolean panelOpen = false;
    private boolean panelClosing = false;
    /**
     * Set by requestAction and cleared by processAction, so at most one action waits at a time.
     */
    private boolean actionPending = false;
    /**
     * Shows the right soft-key label and enables the right key; bannerVisible does the same for
     * the left side.
     */
    private boolean choiceActive = false;
    public boolean bannerVisible = false;
    private boolean itemPhase = false;
    public static boolean tutorialMode = true;
    public boolean highlighted = false;
    private int amount = 0;
    /**
     * Redraw mask: -1 repaints everything, bit 0 the status text, bit 1 the bottom soft-key bar;
     * paintScreen resets it to 0 after each frame.
     */
    public int drawFlags = -1;
    /**
     * Menu slot a tutorial hint points at and blinks, or -1 when none.
     */
    public int hoverIndex = -1;
    private int blinkCounter = -1;
    /**
     * During the tutorial, the only menu slot that responds to FIRE; -1 locks every slot.
     */
    private int lockedIndex = 6;
    /**
     * Text ids for the right and left soft-key labels, set together through setPopupState.
     */
    private int popupAlign;
    private int popupTextId;
    private int pendingAction;
    /**
     * Size of the current sales round, computed when mode 6 starts; jobCount / 6 is how many meter
     * cells fill.
     */
    public int jobCount;
    public int iconY;
    public int tipId;
    public int iconIndex;
    public int visibleCount;
    public int tipWidth;
    public Grid grid;
    private Deck deckManager;
    int baseY = 157;
    String label = "";
    long lastTime = 0L;
    static final int[] markerX = {56, 64, 61};
    static final int[] markerY = {126, 121, 126};
    // ring buffer of pending hint ids
    private static int[] queue = new int[10];
    /**
     * queueHead is the slot the next hint id is written to; queueSize counts pending ids and may
     * briefly exceed ten before showNextHint clamps it.
     */
    private static int queueHead;
    private static int queueSize;

    /**
     * Starts with all 36 hint flags armed. The left soft key is enabled only when area 0 already
     * holds a card or a held card exists; a serial of 0 or more marks a held card as present
     * throughout this class.
     */
    public GameScreen(GameCanvas canvas, int mode) {
        super.paused = false;
        this.canvas = canvas;
        this.mode = mode;
        this.font = AppContext.app.resources;
        this.state = new GameState(GameState.getElapsedSeconds());
        this.grid = new Grid(this, 18);
        this.heldCard = new Card(this.state);
        this.offerCard = new Card(this.state);
        flags = new boolean[36];
        for (int i = 0; i < 36; i++) {
            flags[i] = true;
        }
        this.deckManager = new Deck(this.state);
        gameData = new HudRenderer();
        GameState.setSaveByte(20, 1);
        this.lockedIndex = 6;
        boolean enabled = false;
        if (this.grid.fishCounts[this.areaIndex] > 0 || this.heldCard.serial >= 0L) {
            enabled = true;
        }
        setPopupState(enabled, 293, true, 40);
    }

    /**
     * Starts a new game. Outside the tutorial, flags 0 to 28 are cleared so tutorial hints never
     * return, while 29 to 35 stay armed in both cases.
     */
    private void reset() {
        for (int i = 0; i < 36; i++) {
            if (tutorialMode || i > 28) {
                flags[i] = true;
            } else {
                flags[i] = false;
            }
        }
        GameState.money = 300;
        this.grid.reset();
        this.lockedIndex = 6;
        gameData.reset();
        this.deckManager.reset();
        this.grid.release(this.heldCard);
        this.grid.release(this.offerCard);
        this.areaIndex = 0;
        this.nextTickTime = 0L;
        this.cursor = 0;
        tutorialStep = 0;
        panelOpen = false;
        actionPending = false;
        idleCounter = 0;
        queueSize = 0;
        queueHead = 0;
        // A tutorial run locks every menu slot and queues the first three hints, which appear once
        // the three-second delay has passed.
        if (tutorialMode) {
            delayUntil = GameState.getElapsedSeconds() + 3L;
            this.lockedIndex = -1;
            queueHint(0);
            queueHint(1);
            queueHint(2);
        }
        this.bannerVisible = false;
        GameState.setSaveByte(20, 1);
    }

    /**
     * Replaces the status line. A positive time shows data for that many seconds, and update then
     * restores the text saved here. Anything else makes data permanent. A null data is ignored.
     */
    public void setStatusText(byte[] data, long time) {

        if (data == null) {
            return;
        }

        if (time > 0L) {

            // The current text is saved only when no timed message is active, so chained messages
            // restore the first permanent text. Example: permanent A, timed B for 3 s at t=100
            // saves A with expiry 103; timed C for 3 s at t=101 keeps A saved and moves expiry to
            // 104.
            if (this.statusExpiry <= 0L && this.statusText != null) {
                this.savedStatusText = new byte[this.statusText.length];
                System.arraycopy(this.statusText, 0, this.savedStatusText, 0, this.savedStatusText.length);
            }

            this.statusExpiry = time + GameState.getElapsedSeconds();
        } else {
            this.statusExpiry = -1L;
        }

        this.statusText = data;
        this.drawFlags = -1;
    }

    /**
     * Copies the background below the 37-pixel header from the back buffer, then draws the header,
     * the grid or shop, and the popup on top.
     */
    protected void paintScreen(Graphics g) {

        g.drawRegion(GameCanvas.backBuffer, 0, 37, 320, 181, 0, 0, 37, 20);

        paintTopBar(g);
        if (this.mode == 5) {
            paintShop(g);
        } else {
            gameData.paint(g, (this.areaIndex == 0) && (!panelOpen || panelClosing));

            this.grid.paint(g, (!panelOpen || panelClosing || this.grid.viewOnly));

            if (this.mode == 6) {
                paintSalesRound(g);
            }
        }

        if (panelOpen) {
            paintPopup(g);
        }

        // Clearing the mask and syncing prevCursor after each frame means the next frame redraws
        // only what changes.
        this.drawFlags = 0;
        this.prevCursor = this.cursor;
    }

    /**
     * Draws the popup frame at its current height, and its contents only once the slide has
     * finished.
     */
    private void paintPopup(Graphics g) {

        paintPanel(g, panelHeight, 7);

        if (!panelClosing) {

            int rowY = this.textY;

            // Cursor hints draw a pointer under the cursor slot using the same slot layout as
            // paintSelection. Example: cursor 4 gives x = 115 + 1*23 + 1 = 139.
            if (popupType == 1) {

                int iconX = 0;
                int iconTop = 28;
                if (this.cursor <= 2) {
                    iconX = 3 + this.cursor * 34 + 6;
                } else if (this.cursor <= 6) {
                    iconX = 115 + (this.cursor - 2 - 1) * 23 + 1;
                } else if (this.cursor <= 8) {
                    iconX = 218 + (this.cursor - 6 - 1) * 51 + 14;
                } else if (this.cursor == 9) {
                    iconX = 151;
                    iconTop = 32;
                }

                GameCanvas.assetsSheet.draw(g, 36, 0, iconX, iconTop, 19, 11);
                rowY = this.textY;
            }

            this.font.setFont(0);
            this.font.setColor(0);
            if (this.popupType != 1) {
                // Titled popups draw the title, then the step's illustration, and rowY moves below
                // both.
                rowY = paintIllustration(g, this.font.drawLines(g, this.titleLines, 160, rowY, 17, 0), tutorialStep);
            }

            this.font.setFont(2);
            this.font.setColor(1);

            // Up and down arrows appear when earlier or later pages exist; handleKey moves between
            // pages with UP and DOWN.
            if (pageIndex > 0) {
                GameCanvas.assetsSheet.draw(g, 81, 0, 156, rowY - 7, 9, 7);
            }

            int nextY = this.font.drawLines(g, messagePages[pageIndex], 160, rowY, 17, 0);

            if (pageIndex < (messagePages.length - 1)) {
                GameCanvas.assetsSheet.draw(g, 56, 0, 156, nextY, 9, 7);
            }
        }
    }

    /**
     * Draws the sales meter, the customer comment bubble and the current offer with its price.
     */
    private void paintSalesRound(Graphics g) {
        int i;
        int j;

        int y = 172;
        int h = 0;

        g.setColor(8606658);
        g.fillRect(5, 69, 27, 116);

        g.setColor(0);
        g.drawRect(5, 69, 26, 116);

        // Eleven cells are stacked upward from y 172, ten pixels apart. Filled cells past the
        // first two use sprite (i + 1) / 3 and empty ones use sprite 4. Example: visibleCount 5
        // gives sprites 0,0,1,1,1 and then 4 for the six cells above.
        for (i = 0; i < 11; i++) {

            if (i < 2 && i < visibleCount) {
                j = 0;
            } else if (i < visibleCount) {
                j = (i + 1) / 3;
            } else {
                j = 4;
            }
            GameCanvas.assetsSheet.draw(g, GameState.meterSrcX[j], GameState.meterSrcY[j], 8, y, 21, 10);
            y -= 10;
        }

        // After the loop y is 62, the top of the last cell drawn. Adding 10 and taking off 28 puts
        // the 25-pixel icon and the bubble at y 44, just above the meter.
        if (this.tipId != -1) {

            y += 10;
            y -= 25;
            y -= 3;
            // Shift binds looser than subtraction, so the icon is centred in the 27-pixel column
            // starting at x 5.
            GameCanvas.finsSheet.draw(g, GameState.commentIconSrcX[this.iconIndex], GameState.topRowSrcY[this.iconIndex], 5 + (27 - GameState.commentIconWidth[this.iconIndex] >> 1), y, GameState.commentIconWidth[this.iconIndex], 25);

            g.setColor(16777215);
            g.fillRect(59, y, this.tipWidth, this.font.getRowHeight(0));
            g.setColor(8606658);
            g.drawRect(59, y, this.tipWidth, this.font.getRowHeight(0));

            GameCanvas.assetsSheet.draw(g, 129, 211, 40, y + (this.font.getRowHeight(0) - 21 >> 1) + 1, 20, 21);
            GameCanvas.assetsSheet.draw(g, 105, 134, 59 + this.tipWidth, y + (this.font.getRowHeight(0) - 21 >> 1) + 1, 11, 21);

            this.font.setFont(2);
            this.font.setColor(0);
            this.font.drawText(g, this.tipId, 59 + (this.font.getSpacing(5) << 1), y + (this.font.getRowHeight(0) - this.font.getLineHeight() >> 1), 20);
        }

        // The price comes from Deck.prices, indexed by the offer card's attributes 1 and 2, the
        // same table that mode 5 edits.
        if (this.offerCard.serial >= 0L) {

            int cx = 111 + (63 - this.offerCard.getWidth() >> 1);
            int cy = 194 + (46 - this.offerCard.getHeight() >> 1);

            this.grid.paintCard(g, cx, cy, this.offerCard);

            this.font.setFont(1);
            this.font.setColor(0);
            this.font.drawText(g, 263, 209 - this.font.getSpacing(5), 196, 24);

            this.font.setFont(2);
            this.font.setColor(1);
            this.font.drawText(g, Resources.toBytes(new StringBuffer().append("$").append(Deck.prices[this.offerCard.getAttribute(1)][this.offerCard.getAttribute(2)]).toString()), 209 - this.font.getSpacing(5), 196 + this.font.getRowHeight(1), 24);
        }
    }

    /**
     * Draws the pricing screen for the selected card: three labelled slots filled from the card's
     * traits and attributes, above a bar holding the editable amount between two arrows.
     */
    private void paintShop(Graphics g) {
        GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 0, 0, 320, 0, 0, null);
        GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 15, 0, 290, 0, 6, null);
        GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 15 + GameState.spriteWidth[6], 1, 320 - (15 + GameState.spriteWidth[6] << 1), 0, 1, this.font.loadEntry(35));
        Card card = this.grid.getSelected(this.areaIndex);
        this.font.setFont(2);
        this.font.setColor(1);
        int rowHeight = this.font.getLineHeight() + 2;
        int barY = 240 - GameState.tankHeight[5] - rowHeight;
        g.setColor(13279998);
        g.fillRect(0, barY - 2, 320, rowHeight + 2);
        g.setColor(2955847);
        g.fillRect(0, barY - 1, 320, rowHeight + 1);
        int digitsWidth = this.font.stringWidth(Resources.toBytes("00000"));
        this.font.drawText(g, 36, 5, barY, 20);
        // The amount is centred in a box as wide as five zeros, placed at the right end of the
        // bar.
        this.font.drawText(g, Resources.toBytes(new StringBuffer().append("").append(this.amount).toString()), 306 - (digitsWidth >> 1), barY, 17);
        GameCanvas.assetsSheet.draw(g, 81, 0, 306, barY + (rowHeight - 7 >> 1), 9, 7);
        GameCanvas.assetsSheet.draw(g, 56, 0, 315 - digitsWidth - 18, barY + (rowHeight - 7 >> 1), 9, 7);
        int gap = 10;
        int leftX = 54;
        int rightX = 266;
        int boxHeight = rowHeight << 1;
        int boxWidth = 102;
        int blockHeight = boxHeight + 46 - 1;
        // Centres the two-row block of slots in the space between the header sprite and the price
        // bar; bottom places the third slot one gap below the first two.
        int top = (240 - GameState.tankHeight[5] - GameState.spriteHeight[1] - rowHeight - gap >> 1) + GameState.spriteHeight[1] - blockHeight + 1;
        int bottom = top + gap + blockHeight;
        int frameHeight = blockHeight + gap + (boxHeight >> 1);
        g.setColor(2852862);
        g.fillRect(leftX - 2, top, 3, frameHeight);
        g.fillRect(rightX - 2, top, 3, frameHeight);
        g.fillRect(leftX - 2, top + frameHeight - 2, rightX + 3 - leftX, 3);
        g.setColor(9884410);
        g.fillRect(leftX - 1, top, 1, frameHeight);
        g.fillRect(rightX - 1, top, 1, frameHeight);
        g.fillRect(leftX - 1, top + frameHeight - 1, rightX + 1 - leftX, 1);
        // The left slot shows traits 24 and 16, the right slot traits 8 and 0, and the bottom
        // centre slot the card's own attributes 2 and 1.
        paintShopSlot(g, leftX, top, boxWidth, boxHeight, card.getTrait(24), card.getTrait(16));
        paintShopSlot(g, rightX, top, boxWidth, boxHeight, card.getTrait(8), card.getTrait(0));
        paintShopSlot(g, 160, bottom, boxWidth, boxHeight, card.getAttribute(2), card.getAttribute(1));
    }

    /**
     * Draws one slot: a framed box with two text rows, a tank image hanging from its bottom edge,
     * and the decoration and fish sprites inside it.
     */
    private void paintShopSlot(Graphics g, int centerX, int top, int width, int height, int decor, int fish) {
        g.setColor(5230846);
        g.fillRect(centerX - (width >> 1), top, width, height);
        g.setColor(2496061);
        g.fillRect(centerX - (width >> 1) + 1, top + 1, width - 2, height - 2);
        g.drawImage(GameCanvas.isolationTankImage, centerX, top + height - 1, 17);
        // 19 marks an empty decoration slot
        if (decor != 19) {
            GameCanvas.finsSheet.draw(g, GameState.decorX[decor] + 32, GameState.decorY[decor], centerX - 16, top + height - 1 + 3 + (39 - GameState.decorHeight[decor] >> 1), 32, GameState.decorHeight[decor]);
        }
        GameCanvas.fishSheet.draw(g, GameState.fishX[fish] + 50, GameState.fishY[2][fish], centerX - 25, top + height - 1 + 3 + GameState.fishOffset[fish], 50, GameState.fishHeight[2][fish]);
        // Resources.reversed swaps the order of the fish-name row and the decoration-name row.
        if (Resources.reversed) {
            this.font.drawText(g, 51 + fish, centerX, top + 2, 17);
            this.font.drawText(g, 72 + decor, centerX, top + 2 + this.font.getLineHeight(), 17);
        } else {
            this.font.drawText(g, 72 + decor, centerX, top + 2, 17);
            this.font.drawText(g, 51 + fish, centerX, top + 2 + this.font.getLineHeight(), 17);
        }
    }

    /**
     * Fills a panel height pixels tall starting at y 37, with side borders that rise lift pixels
     * above it so the panel appears attached to the header.
     */
    public static void paintPanel(Graphics g, int height, int lift) {
        g.setColor(2723316);
        g.fillRect(0, 37, 320, height);
        g.setColor(12224254);
        g.fillRect(0, 37 - lift, 2, height + lift);
        g.setColor(0);
        g.drawLine(2, 37 - lift, 2, 37 + height - 1);
        g.setColor(12224254);
        g.fillRect(318, 37 - lift, 2, height + lift);
        g.setColor(0);
        g.drawLine(317, 37 - lift, 317, 37 + height - 1);
        g.setColor(12224254);
        g.fillRect(0, 37 + height - 2, 320, 2);
        g.setColor(0);
        g.drawLine(2, 37 + height - 2 - 1, 317, 37 + height - 2 - 1);
    }

    // Draws the illustration belonging to a popup step and returns the y below it.
    private int paintIllustration(Graphics g, int y, int step) {
        int top = y + (this.font.getLineHeight() >> 2);
        // Keep these steps in step with the ones that add 39 pixels in showPopup, or the
        // illustration will overlap the body text or leave a gap.
        switch (step) {
            case 2:
                GameCanvas.supplySheet.draw(g, GameState.toolAnimSrcX[5], GameState.topRowSrcY[5], 320 - GameState.toolAnimSize[5] >> 1, top + (39 - GameState.toolAnimSize[5] >> 1), GameState.toolAnimSize[5], GameState.toolAnimSize[5]);
                break;
            case 3:
                GameCanvas.assetsSheet.draw(g, 134, 181, 152, top + 8, 16, 23);
                break;
            case 7:
            case 9:
            case 19:
            case 24:
                {
                    // Steps 24, 7 and 9 show button sprites 1, 4 and 5 inside a button frame;
                    // steps 19 and 20 fall to sprite 2 here.
                    int button;
                    if (step == 24) {
                        button = 1;
                    } else if (step == 7) {
                        button = 4;
                    } else if (step == 9) {
                        button = 5;
                    } else {
                        button = 2;
                    }
                    GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 136, top + 6, 48, 0, 9, null);
                    GameCanvas.assetsSheet.draw(g, GameState.buttonX[button], GameState.buttonY[button], 146, top + 1 + 6, GameState.buttonWidth[button], GameState.buttonHeight[button]);
                    break;
                }
            case 14:
            case 55:
                {
                    Card card;
                    // Step 55 shows the selected card; step 14 shows the card in slot 1 of the
                    // current area and draws nothing if that slot is null.
                    if (step == 55) {
                        card = this.grid.getSelected(this.areaIndex);
                    } else {
                        card = this.grid.cards[this.areaIndex][1];
                    }
                    if (card != null) {
                        this.grid.paintCard(g, 320 - card.getWidth() >> 1, top + (39 - card.getHeight() >> 1), card);
                    }
                    break;
                }
            case 20:
                GameCanvas.assetsSheet.draw(g, 65, 0, 152, top + 14, 16, 11);
                break;
            case 21:
            case 22:
                {
                    int icon = 0;
                    if (step == 21 || step == 22) {
                        icon = 2;
                    }
                    GameCanvas.assetsSheet.draw(g, 0, 173, 144, top + 6, 31, 26);
                    GameCanvas.assetsSheet.draw(g, GameState.tankIconX[icon], GameState.tankIconY[icon], 144, top + 6, 9, 11);
                    break;
                }
            case 31:
                GameCanvas.fishSheet.draw(g, 100, 304, 149, top + 15, 21, 8);
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                {
                    // packed code: fish index in bits 8-15, decoration index in bits 16-23
                    long code = GameState.bundleCodes[step - 36];
                    int fish = (int) (code >> 8) & 0xff;
                    int decor = (int) (code >> 16) & 0xff;
                    GameCanvas.finsSheet.draw(g, GameState.decorX[decor] + 32, GameState.decorY[decor], 144, top + (39 - GameState.decorHeight[decor] >> 1), 32, GameState.decorHeight[decor]);
                    GameCanvas.fishSheet.draw(g, GameState.fishX[fish] + 50, GameState.fishY[2][fish], 135, top + GameState.fishOffset[fish], 50, GameState.fishHeight[2][fish]);
                    break;
                }
            case 46:
                {
                    int x = GameState.spriteWidth[7] + 4;
                    for (int i = 0; i < 7; i++) {
                        GameCanvas.assetsSheet.draw(g, 74, 121, x, top + 13, 20, 12);
                        x += 44;
                    }
                    break;
                }
            // Steps without an illustration only add the quarter-line spacing and skip the 39
            // reserved pixels.
            default:
                return top + (this.font.getLineHeight() >> 2);
        }
        return top + 39 + (this.font.getLineHeight() >> 2);
    }

    /**
     * Handles one key press. key carries the raw code and GameCanvas.lastGameAction the mapped
     * game action.
     */
    public void handleKey(int key) {
        int action = GameCanvas.lastGameAction;
        // Raw codes 6 and 7 are negated so they match the -6 (left soft key) and -7 (right soft
        // key) checks below.
        if (key == 6 || key == 7) {
            key *= -1;
        }
        // While the idle timeout is running, any key pushes it fifteen seconds further out.
        if (hintTime != 0L) {
            hintTime = GameState.getElapsedSeconds() + 15L;
        }
        // A queued-hint popup takes over the keys: UP and DOWN page through it, the left key or
        // FIRE dismisses it, and nothing reaches the mode while it is sliding.
        if (panelOpen && popupType == 3) {
            if (panelClosing) {
                return;
            }
            if (action == Canvas.UP && pageIndex > 0) {
                pageIndex--;
            } else if (action == Canvas.DOWN && pageIndex < messagePages.length - 1) {
                pageIndex++;
            }
            if (key == -6 || action == Canvas.FIRE) {
                dismissPopup();
            }
            return;
        }
        switch (mode) {
            // Mode 0 is the main menu: LEFT and RIGHT move across slots 0 to 8, and FIRE runs the
            // slot.
            case 0:
                if (key == -6) {
                    if (bannerVisible && !grid.viewOnly) {
                        setMode(7);
                    }
                } else if (key == -7) {
                    close(true);
                }
                if (grid.viewOnly) {
                    return;
                }
                switch (action) {
                    case Canvas.LEFT:
                        if (cursor > 0) {
                            // prevCursor is -1 only after a FIRE on an unchanged slot; recording
                            // the old slot here keeps the partial redraw aware of it.
                            if (prevCursor == -1) {
                                prevCursor = cursor;
                            }
                            cursor--;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (cursor < 8) {
                            if (prevCursor == -1) {
                                prevCursor = cursor;
                            }
                            cursor++;
                        }
                        break;
                    case Canvas.FIRE:
                        if (prevCursor == cursor) {
                            prevCursor = -1;
                        }
                        // In the tutorial only the slot named by lockedIndex reacts to FIRE, which
                        // keeps the player on the scripted path.
                        if (tutorialMode && cursor != lockedIndex) {
                            return;
                        }
                        switch (cursor) {
                            case 0:
                            case 1:
                            case 2:
                                setMode(8);
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                // Tool slots 3 to 6 map to tool indices 0 to 3.
                                gameData.useTool(cursor - 2 - 1);
                                break;
                            case 7:
                                setMode(12);
                                break;
                            case 8:
                                setMode(6);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Mode 1 browses the cards in the current area.
            case 1:
                // With the right key enabled, it returns to the menu and then runs the first
                // matching tutorial follow-up, each keyed on one hint already shown and the next
                // still armed.
                if (choiceActive && key == -7) {
                    setMode(0);
                    if (!flags[9] && flags[11]) {
                        deckManager.applyToAll(grid.cards[areaIndex], 1);
                        bannerVisible = false;
                        this.drawFlags |= 2;
                        tutorialStep++;
                        break;
                    }
                    if (flags[14] && !flags[13]) {
                        delayUntil = GameState.getElapsedSeconds() + 3L;
                        deckManager.apply(grid.cards[areaIndex][1], 0);
                        choiceActive = true;
                        bannerVisible = false;
                        this.drawFlags |= 2;
                        tutorialStep++;
                        break;
                    }
                    if (!flags[20] && flags[21]) {
                        delayUntil = GameState.getElapsedSeconds() + 3L;
                        queueHint(21);
                        lockedIndex = -1;
                        bannerVisible = false;
                        break;
                    }
                    if (!flags[21] && flags[22]) {
                        delayUntil = GameState.getElapsedSeconds() + 3L;
                        queueHint(22);
                        lockedIndex = -1;
                        bannerVisible = false;
                        break;
                    }
                    // After five or more menu openings outside the tutorial, and only when save
                    // byte 2 is 1, hint 34 is queued.
                    if (!tutorialMode && idleCounter >= 5 && GameState.getSaveByte(2) == 1) {
                        queueHint(34);
                    }
                    break;
                }
                if (bannerVisible && (key == -6 || action == Canvas.FIRE)) {
                    setMode(2);
                    break;
                }
                switch (action) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        this.drawFlags |= 1;
                        grid.moveCursor(action);
                        setStatusText(grid.getSelected(areaIndex).getDescription((byte) 70), -1L);
                        if (tutorialMode) {
                            this.drawFlags |= 2;
                            // Tutorial banner control: in the lesson between hints 9 and 11 the
                            // left key is offered only on the held-card slot, index 18, and only
                            // once the hint delay has passed; between hints 19 and 20 it is
                            // offered only away from that slot.
                            if (!flags[9] && flags[11] && grid.selectedIndex != 18 || !flags[19] && flags[20] && grid.selectedIndex == 18) {
                                bannerVisible = false;
                            } else if (!flags[9] && flags[11] && grid.selectedIndex == 18 && delayUntil <= GameState.getElapsedSeconds() || !flags[19] && flags[20] && grid.selectedIndex != 18) {
                                bannerVisible = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Mode 2 is the card action menu: area icons move the card, 7 stores, places or
            // combines the held card, 8 discards, and 9 opens pricing.
            case 2:
                if (choiceActive && key == -7) {
                    setMode(1);
                    break;
                }
                if (bannerVisible && (key == -6 || action == Canvas.FIRE)) {
                    if (tutorialMode && cursor != lockedIndex) {
                        return;
                    }
                    switch (cursor) {
                        case 0:
                        case 1:
                        case 2:
                            {
                                byte choice = cursor;
                                setMode(1);
                                if (choice == 1 && !gameData.isUnlocked(24)) {
                                    setStatusText(font.loadEntry(214), 3L);
                                    break;
                                }
                                // Moving a card to its own area does nothing, unless the held card
                                // is selected, because that is how it is placed.
                                if (choice == areaIndex && grid.selectedIndex != 18) {
                                    return;
                                }
                                if (grid.hasSpace(choice)) {
                                    Card card;
                                    if (grid.selectedIndex == 18) {
                                        card = heldCard;
                                    } else {
                                        card = grid.cards[areaIndex][grid.selectedIndex];
                                    }
                                    grid.place(card, choice);
                                    // A healthy card that is not yet mature, moved into area 2,
                                    // triggers hint 30.
                                    if (choice == 2 && !card.isMature() && card.isHealthy()) {
                                        queueHint(30);
                                    }
                                    grid.removeAt(grid.selectedIndex, areaIndex);
                                    grid.moveCursor(Canvas.RIGHT);
                                    setStatusText(grid.getSelected(areaIndex).getDescription((byte) 70), -1L);
                                    if (tutorialMode) {
                                        tutorialStep = 22;
                                    }
                                    // Once the area holds no cards and no card is held there is
                                    // nothing left to browse, so control goes back to the menu.
                                    if (grid.fishCounts[areaIndex] == 0 && heldCard.serial < 0L) {
                                        setMode(0);
                                        if (!flags[21] && flags[22]) {
                                            delayUntil = GameState.getElapsedSeconds() + 3L;
                                            queueHint(22);
                                            lockedIndex = -1;
                                            bannerVisible = false;
                                        }
                                    }
                                    break;
                                }
                                setStatusText(font.loadEntry(220), 3L);
                                break;
                            }
                        case 7:
                            setMode(1);
                            if (heldCard.serial >= 0L) {
                                if (grid.selectedIndex == 18) {
                                    setMode(9);
                                    break;
                                }
                                setMode(10);
                                break;
                            }
                            setMode(11);
                            break;
                        case 8:
                            setMode(13);
                            break;
                        case 9:
                            // A card can be priced only when mature and healthy; otherwise the
                            // later setStatusText calls choose message 244 when it is not mature
                            // and 322 when it is mature but not healthy.
                            if (grid.getSelected(areaIndex).isMature() && grid.getSelected(areaIndex).isHealthy()) {
                                setMode(5);
                            } else {
                                setMode(1);
                                setStatusText(font.loadEntry(244), 3L);
                            }
                            if (!grid.getSelected(areaIndex).isMature()) {
                                setStatusText(font.loadEntry(244), 3L);
                                break;
                            }
                            if (!grid.getSelected(areaIndex).isHealthy()) {
                                setStatusText(font.loadEntry(322), 3L);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Cursor order in this menu is 0, 1, 2, 9, 7, 8 in both directions, skipping the
                // tool slots. Example: RIGHT from 2 goes to 9, then to 7; LEFT from 7 goes back to
                // 9.
                switch (action) {
                    case Canvas.LEFT:
                        if (cursor == 9) {
                            cursor = 2;
                        } else if (cursor == 7) {
                            cursor = 9;
                        } else if (cursor > 0) {
                            cursor--;
                        }
                        showMessage(1, getCursorHint());
                        this.drawFlags = -1;
                        break;
                    case Canvas.RIGHT:
                        if (cursor == 2) {
                            cursor = 9;
                        } else if (cursor == 9) {
                            cursor = 7;
                        } else if (cursor < 8) {
                            cursor++;
                        }
                        showMessage(1, getCursorHint());
                        this.drawFlags = -1;
                        break;
                    default:
                        break;
                }
                break;
            // Mode 4 confirms a discard: the left key removes the selected card and counts it in
            // counters[1], and the right key cancels.
            case 4:
                if (key == -6) {
                    grid.removeAt(grid.selectedIndex, areaIndex);
                    grid.moveCursor(Canvas.RIGHT);
                    GameState.counters[1]++;
                    if (grid.fishCounts[areaIndex] == 0 && heldCard.serial < 0L) {
                        setMode(0);
                        break;
                    }
                    setMode(1);
                    break;
                }
                if (key == -7) {
                    setMode(1);
                }
                break;
            case 5:
                {
                    // The left key or FIRE stores the amount as the new price and the right key
                    // cancels. Both return to browsing and repaint the background the shop
                    // covered.
                    if (key == -6 || key == -7 || action == Canvas.FIRE) {
                        if (key != -6 && action != Canvas.FIRE) {
                            if (tutorialMode) {
                                bannerVisible = false;
                            }
                        } else {
                            Deck.prices[grid.getSelected(areaIndex).getAttribute(1)][grid.getSelected(areaIndex).getAttribute(2)] = amount;
                        }
                        setMode(1);
                        paintBackground(GameCanvas.backBuffer.getGraphics(), areaIndex, true);
                    }
                    // holding a key speeds up the price change
                    int step = 1;
                    // The step becomes 2 from the twelfth press made within 500 ms of the press
                    // before it. tapCount counts the earlier presses, so it must be above 10 when
                    // the check runs.
                    if (action == Canvas.UP || action == Canvas.DOWN) {
                        if (lastTapTime + 500L > System.currentTimeMillis()) {
                            if (tapCount > 10) {
                                step = 2;
                            }
                        } else {
                            tapCount = 0;
                        }
                        lastTapTime = System.currentTimeMillis();
                        tapCount++;
                    }
                    switch (action) {
                        case Canvas.UP:
                            {
                                int max = 999;
                                // In the tutorial the price is capped just below twice the base
                                // price; elsewhere it runs from 1 to 999.
                                if (tutorialMode) {
                                    max = 2 * Deck.basePrices[grid.getSelected(areaIndex).getAttribute(1)][grid.getSelected(areaIndex).getAttribute(2)] - 1;
                                }
                                if (amount + step <= max) {
                                    amount += step;
                                    break;
                                }
                                amount = max;
                                break;
                            }
                        case Canvas.DOWN:
                            if (amount - step >= 1) {
                                amount -= step;
                                break;
                            }
                            amount = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 6:
                // Mode 6 is the sales round; the left key ends it and releases the offer card.
                if (key == -6 && bannerVisible) {
                    setMode(0);
                    grid.release(offerCard);
                    if (tutorialMode) {
                        queueHint(26);
                        queueHint(27);
                    }
                }
                break;
            // Mode 27 allows only area switching across slots 0 to 2, and the right key closes the
            // screen.
            case 27:
                if (key == -7) {
                    close(true);
                }
                switch (action) {
                    case Canvas.LEFT:
                        if (cursor > 0) {
                            if (prevCursor == -1) {
                                prevCursor = cursor;
                            }
                            cursor--;
                        }
                        break;
                    case Canvas.RIGHT:
                        if (cursor < 2) {
                            if (prevCursor == -1) {
                                prevCursor = cursor;
                            }
                            cursor++;
                        }
                        break;
                    case Canvas.FIRE:
                        if (prevCursor == cursor) {
                            prevCursor = -1;
                        }
                        switch (cursor) {
                            case 0:
                            case 1:
                            case 2:
                                if (cursor == 1 && !gameData.isUnlocked(24)) {
                                    showMessage(3, 29);
                                } else if (areaIndex != cursor) {
                                    areaIndex = cursor;
                                    grid.area = areaIndex;
                                    paintBackground(GameCanvas.backBuffer.getGraphics(), areaIndex, true);
                                }
                                this.drawFlags = -1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches to newMode and runs its entry work. Modes 7, 8, 9, 10, 11, 12, 25 and 27 act as
     * commands that finish by setting mode to 0 or 1, sometimes without running that mode's own
     * entry work.
     */
    public void setMode(int newMode) {
        this.mode = newMode;
        switch (this.mode) {
            case 0:
                if (GameState.musicOn) {
                    canvas.musicPlayer.play(GameState.getSaveByte(4), true);
                }
                // Leaving view-only mode sends every present unhealthy card to y 134. Positions
                // hold pixels shifted left by 16, so posX >> 16 is the pixel x.
                if (grid.viewOnly) {
                    grid.viewOnly = false;
                    for (int i = 0; i < grid.cards[areaIndex].length; i++) {
                        Card card = grid.cards[areaIndex][i];
                        if (card.serial >= 0L && !card.isHealthy()) {
                            card.moveTo(card.posX >> 16, 134, 30);
                        }
                    }
                }
                if (grid.fishCounts[areaIndex] <= 0 && heldCard.serial < 0L) {
                    setPopupState(false, 293, true, 40);
                } else {
                    setPopupState(true, 293, true, 40);
                }
                // The menu cursor goes back to the slot saved when the menu was last left.
                cursor = savedCursor;
                hintTime = 0L;
                grid.selectedIndex = -1;
                if (panelOpen) {
                    panelClosing = true;
                    slideSpeed = -10;
                }
                drawFlags = -1;
                break;
            case 1:
                setStatusText(grid.getSelected(areaIndex).getDescription((byte) 70), -1L);
                grid.highlightColor = 16776960;
                setPopupState(true, 50, true, 46);
                // A cursor hint or a type-0 popup belonging to the menu starts sliding shut when
                // browsing begins.
                if (panelOpen && (popupType == 1 || popupType == 0)) {
                    panelClosing = true;
                    slideSpeed = -10;
                }
                // With nothing to browse, setMode re-enters with mode 0 so the menu entry work
                // runs.
                if (grid.fishCounts[areaIndex] == 0 && heldCard.serial < 0L) {
                    setMode(0);
                }
                hintTime = GameState.getElapsedSeconds() + 15L;
                drawFlags = -1;
                break;
            case 2:
                setStatusText(font.loadEntry(35), -1L);
                grid.highlightColor = 11974326;
                cursor = 9;
                // Entering the action menu shows the first tutorial hint that applies, or locks
                // the lesson's slot; otherwise it shows the cursor hint for slot 9.
                if (flags[7]) {
                    queueHint(7);
                } else if (flags[12] && grid.getSelected(areaIndex).isMature()) {
                    queueHint(12);
                } else if (!flags[18] && flags[19]) {
                    lockedIndex = 7;
                } else if (!flags[21] && flags[22]) {
                    lockedIndex = 2;
                } else {
                    showMessage(1, 50);
                }
                if (!tutorialMode) {
                    idleCounter++;
                }
                drawFlags = -1;
                break;
            case 4:
                showPopup(0, 318, 39, 55);
                setPopupState(true, 42, true, 43);
                break;
            case 5:
                setPopupState(true, 47, true, 307);
                paintBackground(GameCanvas.backBuffer.getGraphics(), areaIndex, true);
                // The editor starts from the card's current price, read from the same table that
                // confirming writes.
                amount = Deck.prices[grid.getSelected(areaIndex).getAttribute(1)][grid.getSelected(areaIndex).getAttribute(2)];
                if (panelOpen) {
                    panelClosing = true;
                    slideSpeed = -10;
                }
                queueHint(13);
                hintTime = 0L;
                break;
            case 6:
                {
                    gameData.stopAll();
                    // Any pending action runs before the round so it applies to the area being
                    // left.
                    processAction();
                    savedCursor = cursor;
                    if (GameState.musicOn) {
                        canvas.musicPlayer.play(4, true);
                    }
                    if (flags[26]) {
                        setPopupState(false, 49, false, 46);
                    } else {
                        setPopupState(true, 49, false, 46);
                    }
                    setStatusText(font.loadEntry(206), -1L);
                    queueHint(25);
                    delayUntil = GameState.getElapsedSeconds() + 3L;
                    itemPhase = true;
                    visibleCount = 0;
                    areaIndex = 2;
                    grid.area = areaIndex;
                    textFlashTime = System.currentTimeMillis() + 350L;
                    itemTime = 0L;
                    tipId = -1;
                    paintBackground(GameCanvas.backBuffer.getGraphics(), areaIndex, true);
                    int healthy = 0;
                    for (int i = 0; i < grid.cards[areaIndex].length; i++) {
                        if (grid.cards[areaIndex][i].isMature() && grid.cards[areaIndex][i].isHealthy()) {
                            healthy++;
                        }
                    }
                    // Round size is 4, plus one for each unlock 18 to 23, plus two for unlock 12,
                    // plus (nextInt(2) + 2 + healthy / 3) times twice level 8. Example: no
                    // unlocks, nextInt returning 1, six mature healthy cards and level 1 give 4 +
                    // (1 + 2 + 2) * 2 = 14.
                    jobCount = 4 + (unlockValue(18) + unlockValue(19) + unlockValue(20) + unlockValue(22) + unlockValue(21) + unlockValue(23) + unlockValue(12) * 2)
                            + (state.nextInt(2) + 2 + healthy / 3) * (gameData.getLevel(8) * 2);
                    break;
                }
            case 7:
                grid.viewOnly = true;
                gameData.stopAll();
                processAction();
                grid.clearSelection();
                grid.selectedIndex = -1;
                grid.focusIndex = -1;
                if (gameData.isUnlocked(12)) {
                    int targetX;
                    // The mascot walks off the nearer screen edge: a mascot in the left half goes
                    // to x -29, otherwise to x 349.
                    if (gameData.mascot.posX >> 16 < 320 - (gameData.mascot.posX >> 16)) {
                        targetX = -29;
                    } else {
                        targetX = 349;
                    }
                    gameData.mascot.moveTo(targetX, 154, 10);
                }
                this.mode = 0;
                break;
            case 8:
                // Area 1 stays locked until unlock 24, and choosing it only shows a hint.
                if (cursor == 1 && !gameData.isUnlocked(24)) {
                    showMessage(3, 29);
                } else if (areaIndex != cursor) {
                    gameData.stopAll();
                    processAction();
                    areaIndex = cursor;
                    grid.area = areaIndex;
                    paintBackground(GameCanvas.backBuffer.getGraphics(), areaIndex, true);
                    // In the tutorial the left key is always hidden on an area change; otherwise
                    // it appears only when the new area has a card or one is held.
                    if (grid.fishCounts[areaIndex] <= 0 && heldCard.serial < 0L || tutorialMode) {
                        setPopupState(false, 293, true, 40);
                    } else {
                        setPopupState(true, 293, true, 40);
                    }
                    if (areaIndex == 2) {
                        delayUntil = GameState.getElapsedSeconds() + 3L;
                        queueHint(23);
                    } else if (areaIndex == 0) {
                        delayUntil = GameState.getElapsedSeconds() + 3L;
                        queueHint(28);
                    }
                    drawFlags = -1;
                }
                this.mode = 0;
                break;
            case 9:
                setStatusText(grid.getSelected(areaIndex).getDescription((byte) 70), -1L);
                if (grid.hasSpace(areaIndex)) {
                    // place returns the new slot index, which becomes the selection and focus
                    // before the held slot, 18, is emptied.
                    grid.selectedIndex = grid.place(heldCard, areaIndex);
                    grid.highlightColor = 16776960;
                    grid.removeAt(18, areaIndex);
                    grid.focusIndex = grid.selectedIndex;
                    if (!flags[9] && flags[11]) {
                        choiceActive = true;
                        bannerVisible = false;
                        drawFlags |= 2;
                        lockedIndex = -1;
                    }
                } else {
                    setStatusText(font.loadEntry(220), 3L);
                }
                queueHint(10);
                this.mode = 1;
                break;
            case 10:
                {
                    // Tries to combine the held card with the selected one. The checks run in
                    // order: held card sick, held card hungry, both mature, both healthy. Each
                    // failure shows its own timed message.
                    setStatusText(heldCard.getDescription((byte) 70), -1L);
                    if (heldCard.isSick()) {
                        setStatusText(font.loadEntry(323), 3L);
                    } else if (heldCard.isHungry()) {
                        setStatusText(font.loadEntry(258), 3L);
                    } else if (heldCard.isMature() && grid.cards[areaIndex][grid.selectedIndex].isMature()) {
                        if (heldCard.isHealthy() && grid.cards[areaIndex][grid.selectedIndex].isHealthy()) {
                            Card partner = grid.cards[areaIndex][grid.selectedIndex];
                            if (partner.isMature() && grid.combine(heldCard, partner.getAttribute(2), partner.getAttribute(1))) {
                                queueHint(20);
                            }
                        } else {
                            setStatusText(font.loadEntry(322), 3L);
                        }
                    } else {
                        setStatusText(font.loadEntry(244), 3L);
                    }
                    this.mode = 1;
                    grid.selectedIndex = 18;
                    grid.focusIndex = 18;
                    break;
                }
            case 11:
                // Takes the selected card into the held slot and moves the selection to index 18,
                // the held card.
                grid.store(heldCard, areaIndex);
                setStatusText(heldCard.getDescription((byte) 70), -1L);
                grid.selectedIndex = 18;
                if (flags[8]) {
                    queueHint(8);
                    delayUntil = GameState.getElapsedSeconds() + 3L;
                    bannerVisible = false;
                    choiceActive = false;
                    drawFlags |= 2;
                } else if (flags[19] && heldCard.isMature()) {
                    queueHint(19);
                    bannerVisible = false;
                    drawFlags |= 2;
                }
                this.mode = 1;
                break;
            case 12:
                gameData.stopAll();
                processAction();
                GameCanvas.pendingCommand = 6;
                savedCursor = cursor;
                this.mode = 0;
                break;
            case 13:
                // An unhealthy card is removed at once, while a healthy one needs confirmation in
                // mode 4.
                if (!grid.getSelected(areaIndex).isHealthy()) {
                    GameState.counters[1]++;
                    if (grid.selectedIndex == 18) {
                        grid.release(heldCard);
                    } else {
                        grid.removeAt(grid.selectedIndex, areaIndex);
                    }
                    grid.moveCursor(Canvas.RIGHT);
                    if (grid.fishCounts[areaIndex] == 0 && heldCard.serial < 0L) {
                        setMode(0);
                        break;
                    }
                    setMode(1);
                    break;
                }
                setMode(4);
                break;
            case 25:
                reset();
                this.mode = 0;
                break;
            // Mode 26 is entered on return after onHide; it restores the saved mode, and saved
            // mode 27 stays only while save byte 1 is 22.
            case 26:
                this.mode = savedMode;
                if (this.mode == 27) {
                    if (GameState.getSaveByte(1) == 22) {
                        setStatusText(font.loadEntry(22), -1L);
                        this.mode = 27;
                        drawFlags = -1;
                        bannerVisible = false;
                        break;
                    }
                    setMode(0);
                }
                break;
            case 27:
                setMode(0);
                if (GameState.getSaveByte(1) == 22) {
                    setStatusText(font.loadEntry(22), -1L);
                    this.mode = 27;
                    cursor = 0;
                    bannerVisible = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the cursor to the message id of its hint. Slot 1 with area 1 locked returns -1, which
     * showMessage rejects, and starts closing the open panel.
     */
    private int getCursorHint() {
        int unused = 0;
        int hint;
        if (cursor <= 2) {
            if (cursor == 1 && !gameData.isUnlocked(24)) {
                panelClosing = true;
                slideSpeed = -10;
                hint = -1;
            } else {
                hint = 47 + cursor;
            }
        } else if (cursor == 9) {
            hint = 50;
        } else if (cursor == 8) {
            hint = 53;
        } else if (grid.selectedIndex == 18) {
            hint = 52;
        } else if (heldCard.serial >= 0L) {
            hint = 54;
        } else {
            hint = 51;
        }
        return hint;
    }

    /**
     * Draws the header and the bottom soft-key bar. The bar and its labels are redrawn only on a
     * full redraw or when bit 1 of drawFlags is set.
     */
    private void paintTopBar(Graphics g) {
        paintHeader(g);
        int keyY = 240 - GameState.tankHeight[5];
        if (drawFlags < 0 || (drawFlags & 2) >> 1 == 1) {
            GameCanvas.drawTiledArea(g, GameCanvas.assetsSheet, GameState.tankX[5], GameState.tankY[5], 0, 240 - GameState.spriteHeight[2], 320, GameState.tankHeight[5], GameState.tankWidth[5], GameState.tankHeight[5], GameState.tankWidth[5]);
        }
        if (choiceActive && (drawFlags < 0 || (drawFlags & 2) >> 1 == 1)) {
            GameCanvas.drawLabelBoxAt(g, GameCanvas.assetsSheet, 320, keyY, 67, 2, 3, font.loadEntry(popupAlign), 4, 1);
        }
        if (bannerVisible && (drawFlags < 0 || (drawFlags & 2) >> 1 == 1)) {
            GameCanvas.drawLabelBoxAt(g, GameCanvas.assetsSheet, 0, keyY, 67, 0, 2, font.loadEntry(popupTextId), -4, 1);
        }
    }

    /**
     * Draws the nine menu slots in three groups. On a partial redraw a slot is refreshed only when
     * the cursor moved and the slot is the new slot, the old one or the hovered one.
     */
    private void paintMenuIcons(Graphics g) {
        int index = 0;
        if (drawFlags < 0) {
            GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 0, 0, 320, 0, 0, null);
            GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 105, 0, 110, 0, 6, null);
        }
        for (int i = 0; i < 3; i++) {
            if (drawFlags < 0 || cursor != prevCursor && (index == cursor || index == prevCursor || index == hoverIndex)) {
                GameCanvas.assetsSheet.draw(g, 0, 173, 3 + i * 34, 2, 31, 26);
                if (!gameData.isUnlocked(24) && i == 1) {
                    GameCanvas.assetsSheet.draw(g, 0, 199, 3 + i * 34, 2, 31, 26);
                }
                GameCanvas.assetsSheet.draw(g, GameState.tankIconX[i], GameState.tankIconY[i], 3 + i * 34 + 1, 3, 9, 11);
            }
            index++;
        }
        for (int i = 0; i < 4; i++) {
            if (drawFlags < 0 || cursor != prevCursor && (index == cursor || index == prevCursor || index == hoverIndex)) {
                GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 115 + i * 23, 2, 22, 0, 5, null);
            }
            index++;
        }
        for (int i = 0; i < 2; i++) {
            if (drawFlags < 0 || cursor != prevCursor && (index == cursor || index == prevCursor || index == hoverIndex)) {
                GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 218 + i * 51, 2, 48, 0, 9, null);
            }
            index++;
        }
    }

    public void paintHeader(Graphics g) {
        SpriteSheet sheet = GameCanvas.assetsSheet;
        byte area = areaIndex;
        // fillRect with zero width draws nothing, so these two calls leave the header unchanged.
        if (this.drawFlags < 0) {
            g.setColor(1868264);
            g.fillRect(0, 0, 0, 37);
            g.fillRect(320, 0, 0, 37);
        }
        // While browsing, the header shows only the status text, redrawn on a full redraw or when
        // bit 0 is set.
        if (mode == 1) {
            if (this.drawFlags < 0 || (this.drawFlags & 1) >> 0 == 1) {
                paintStatusText(g);
            }
        } else {
            paintMenuIcons(g);
            if (this.drawFlags < 0 || prevCursor != cursor) {
                paintStatusText(g);
                if (mode == 0) {
                    if (hoverIndex != -1) {
                        // Tool slots are passed with the area icons' three slots subtracted, so
                        // tool index = slot - 3.
                        gameData.paintTools(g, cursor - 3, hoverIndex - 3, this.drawFlags < 0);
                    } else {
                        gameData.paintTools(g, prevCursor - 3, cursor - 3, this.drawFlags < 0);
                    }
                }
                // The marker on the current area's icon is redrawn when that icon may have been
                // painted over.
                if (this.drawFlags < 0 || cursor == area || prevCursor == area || hoverIndex == area) {
                    sheet.draw(g, 127, 0, 3 + areaIndex * 34 + 9, 15, 13, 11);
                }
                // During a sales round the right-hand buttons are replaced by the money display
                // and nothing more is drawn.
                if (mode == 6) {
                    GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 218, 2, 99, 0, 9, null);
                    font.drawText(g, 145, 267, 2, 17);
                    font.drawText(g, Resources.toBytes(new StringBuffer().append("$").append(GameState.money).toString()), 267, 2 + font.getLineHeight() - font.getBaseline(2),
                            17);
                    return;
                }
            }
            if (this.drawFlags < 0 || prevCursor != cursor || hoverIndex != -1) {
                int leftButton;
                int rightButton;
                switch (mode) {
                    case 1:
                    case 2:
                        // The left button sprite follows the situation: 4 with no held card, 5 in
                        // the action menu while the held card is selected, else 2.
                        if (heldCard.serial < 0L) {
                            leftButton = 4;
                        } else if (mode == 2 && grid.selectedIndex == 18) {
                            leftButton = 5;
                        } else {
                            leftButton = 2;
                        }
                        rightButton = 3;
                        break;
                    default:
                        leftButton = 0;
                        rightButton = 1;
                        break;
                }
                if (this.drawFlags < 0 || cursor != prevCursor && (cursor == 7 || prevCursor == 7) || hoverIndex == 7) {
                    sheet.draw(g, GameState.buttonX[leftButton], GameState.buttonY[leftButton], 228, 3, GameState.buttonWidth[leftButton], GameState.buttonHeight[leftButton]);
                }
                if (this.drawFlags < 0 || cursor != prevCursor && (cursor == 8 || prevCursor == 8) || hoverIndex == 8) {
                    sheet.draw(g, GameState.buttonX[rightButton], GameState.buttonY[rightButton], 279, 3, GameState.buttonWidth[rightButton], GameState.buttonHeight[rightButton]);
                }
                if (tutorialMode || mode == 27) {
                    paintLockedIcons(g);
                }
                // In modes 0, 2 and 27 the cursor slot is framed, unless a titled popup is open.
                // In every other case only the blinking hover frame is drawn, on the frames where
                // highlighted is true.
                if (mode != 2 && mode != 0 && mode != 27 || panelOpen && popupType != 1) {
                    if (panelOpen && highlighted) {
                        g.setColor(16777215);
                        paintSelection(g, hoverIndex);
                    }
                } else {
                    g.setColor(16776960);
                    paintSelection(g, cursor);
                }
            }
        }
    }

    /**
     * Frames a menu slot with a double rectangle. The geometry is shared with paintMenuIcons and
     * paintPopup: 34-pixel steps for slots 0-2, 23 for 3-6, 51 for 7-8, and a wide box for the
     * status area at 9.
     */
    private void paintSelection(Graphics g, int index) {
        if (index <= 2) {
            g.drawRect(3 + index * 34, 2, 30, 25);
            g.drawRect(3 + index * 34 + 1, 3, 28, 23);
            return;
        }
        if (index <= 6) {
            g.drawRect(115 + (index - 2 - 1) * 23, 2, 21, 29);
            g.drawRect(115 + (index - 2 - 1) * 23 + 1, 3, 19, 27);
            return;
        }
        if (index <= 8) {
            g.drawRect(218 + (index - 6 - 1) * 51, 2, 47, 25);
            g.drawRect(218 + (index - 6 - 1) * 51 + 1, 3, 45, 23);
            return;
        }
        if (index == 9) {
            g.drawRect(115, 2, 90, 29);
            g.drawRect(116, 3, 88, 27);
            return;
        }
    }

    /**
     * Greys out every slot except lockedIndex and hoverIndex, refreshing it only on slots being
     * redrawn. The tool group is skipped in modes 2 and 27, and area icons are never greyed in
     * mode 27.
     */
    private void paintLockedIcons(Graphics g) {
        int index = 0;
        for (int i = 0; i < 3; i++) {
            if ((drawFlags < 0 || cursor != prevCursor && (index == cursor || index == prevCursor)) && index != lockedIndex && index != hoverIndex && mode != 27) {
                paintDisabled(g, 3 + i * 34 + 1, 3, 29, 24);
            }
            index++;
        }
        if (mode != 2 && mode != 27) {
            for (int i = 0; i < 4; i++) {
                if ((drawFlags < 0 || cursor != prevCursor && (index == cursor || index == prevCursor)) && index != lockedIndex && index != hoverIndex) {
                    paintDisabled(g, 115 + i * 23 + 1, 3, 20, 28);
                }
                index++;
            }
        } else {
            index += 4;
        }
        for (int i = 0; i < 2; i++) {
            if ((drawFlags < 0 || cursor != prevCursor && (index == cursor || index == prevCursor)) && index != lockedIndex && index != hoverIndex) {
                paintDisabled(g, 218 + i * 51 + 1, 3, 46, 24);
            }
            index++;
        }
    }

    public static void paintDisabled(Graphics g, int x, int y, int width, int height) {
        GameCanvas.drawTiledArea(g, GameCanvas.assetsSheet, 112, 218, x, y, width, height, 16, 24, 0);
    }

    /**
     * Draws the status box only during a sales round, in mode 27, or when the grid selection is
     * between 0 and 18. Browsing uses a full-width strip; the other modes use the box between the
     * tools.
     */
    private void paintStatusText(Graphics g) {
        if (mode == 6 || mode == 27 || grid.selectedIndex >= 0 && grid.selectedIndex <= 18) {
            switch (mode) {
                case 1:
                    GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 0, 0, 16, 0, 0, null);
                    GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 304, 0, 16, 0, 0, null);
                    GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 1, 0, 318, 0, 6, null);
                    GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 0 + GameState.spriteWidth[6] - 3, 1, 320 - (GameState.spriteWidth[6] << 1) + 6, 0, 1, null);
                    break;
                default:
                    GameCanvas.drawLabelBox(g, GameCanvas.assetsSheet, 115, 2, 91, 0, 5, null);
                    break;
            }
            font.setFont(2);
            font.setColor(1);
            if (statusText != null) {
                font.drawLines(g, font.wrap(statusText, 91, 2), 160, 17, 3, 0);
            }
            // In the tutorial the status box is greyed unless slot 9 is the unlocked one.
            if (tutorialMode && mode != 1 && mode != 27 && mode != 6 && 9 != lockedIndex) {
                paintDisabled(g, 116, 3, 89, 28);
            }
        }
    }

    /**
     * Handles dismissal of a queued hint: it shows the next queued hint if there is one, otherwise
     * closes the panel and restores the soft-key labels for the current mode.
     */
    private void dismissPopup() {
        // The step is captured first because showNextHint reaches showPopup, which overwrites
        // tutorialStep with the next hint's step.
        int step = tutorialStep;
        highlighted = false;
        hoverIndex = -1;
        if (delayUntil <= GameState.getElapsedSeconds() && !showNextHint()) {
            panelClosing = true;
            slideSpeed = -10;
            switch (mode) {
                case 0:
                    if (grid.fishCounts[areaIndex] <= 0 && heldCard.serial < 0L) {
                        setPopupState(false, 293, true, 40);
                        break;
                    }
                    setPopupState(true, 293, true, 40);
                    break;
                case 1:
                case 2:
                    setPopupState(true, 50, true, 46);
                    break;
                case 5:
                    setPopupState(true, 47, true, 307);
                    break;
                case 6:
                    setPopupState(true, 49, false, 46);
                    break;
                case 27:
                    setPopupState(false, 47, true, 40);
                    break;
                default:
                    break;
            }
        }
        // Applies the tutorial effect of the step just dismissed, such as queuing the next hint,
        // changing cards through deckManager or moving the lock to the next slot.
        switch (step) {
            case 25:
                delayUntil = GameState.getElapsedSeconds() + 3L;
                // falls through
            case 3:
            case 10:
            case 14:
            case 17:
            case 22:
            case 24:
                bannerVisible = false;
                break;
            case 4:
                delayUntil = GameState.getElapsedSeconds() + 3L;
                queueHint(5);
                deckManager.applyToAll(grid.cards[areaIndex], 9);
                bannerVisible = false;
                break;
            case 6:
                choiceActive = false;
                drawFlags = -1;
                // falls through
            case 5:
                deckManager.applyToAll(grid.cards[areaIndex], 3);
                bannerVisible = true;
                break;
            case 19:
                bannerVisible = false;
                // falls through
            case 7:
            case 12:
                choiceActive = false;
                break;
            case 8:
                deckManager.applyToAll(grid.cards[areaIndex], 3);
                // Step 8 adds 3 to the held card's attribute 0, or sets it to 19 when that makes
                // the card mature.
                heldCard.setAttribute(0, heldCard.getAttribute(0) + 3);
                if (heldCard.isMature()) {
                    heldCard.setAttribute(0, 19);
                }
                delayUntil = GameState.getElapsedSeconds() + 3L;
                lockedIndex = -1;
                queueHint(9);
                bannerVisible = false;
                choiceActive = false;
                drawFlags = -1;
                break;
            case 9:
                lockedIndex = 7;
                choiceActive = false;
                bannerVisible = false;
                if (grid.selectedIndex == 18) {
                    bannerVisible = true;
                }
                drawFlags |= 2;
                break;
            case 11:
                bannerVisible = true;
                break;
            case 18:
                lockedIndex = -1;
                bannerVisible = true;
                break;
            case 23:
                delayUntil = GameState.getElapsedSeconds() + 3L;
                lockedIndex = -1;
                queueHint(24);
                bannerVisible = false;
                break;
            // Step 27 ends the tutorial, settles the grid and starts regular simulation ticks 60
            // times the speed setting seconds from now.
            case 27:
                tutorialMode = false;
                deckManager.settle(grid, 0);
                if (GameState.getSaveByte(1) == 22) {
                    setMode(27);
                }
                canvas.lastSaveTime = System.currentTimeMillis() - 300000L;
                nextTickTime = GameState.getElapsedSeconds() + 60 * GameState.getSpeedSetting();
                break;
            // Steps 36 to 42 close this screen and pass step - 36 to MenuScreen.cursor before
            // command 9 is posted.
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                super.close(true);
                MenuScreen.cursor = step - 36;
                GameCanvas.pendingCommand = 9;
                break;
            default:
                break;
        }
    }

    /**
     * Enters browsing with the first card selected, or the held-card slot 18 when the area is
     * empty. The menu cursor is saved and set to -1 so no menu slot is framed.
     */
    public void openTank() {
        if (grid.fishCounts[areaIndex] > 0) {
            grid.selectedIndex = 0;
            grid.focusIndex = 0;
        } else {
            grid.selectedIndex = 18;
            grid.focusIndex = 18;
        }
        setStatusText(grid.getSelected(areaIndex).getDescription((byte) 70), -1L);
        if (!tutorialMode) {
            setPopupState(true, 50, true, 46);
        } else if (flags[6]) {
            delayUntil = GameState.getElapsedSeconds() + 3L;
            queueHint(6);
            setPopupState(false, 50, false, 46);
        } else {
            setPopupState(true, 50, false, 46);
        }
        mode = 1;
        grid.highlightColor = 16776960;
        savedCursor = cursor;
        cursor = -1;
        if (!tutorialMode) {
            hintTime = GameState.getElapsedSeconds() + 15L;
        }
        drawFlags = -1;
    }

    /**
     * Runs when the screen is shown: enters newMode, drops stale key state, repaints the back
     * buffer and resumes music.
     */
    protected void onShow(int newMode) {
        setMode(newMode);
        canvas.clearKeys();
        if (!flags[16] && flags[17] && gameData.isUnlocked(1)) {
            delayUntil = GameState.getElapsedSeconds() + 3L;
            bannerVisible = false;
            lockedIndex = -1;
            queueHint(17);
        }
        paintBackground(GameCanvas.backBuffer.getGraphics(), areaIndex, true);
        drawFlags = -1;
        if (GameState.musicOn) {
            // Resuming a sales round, mode 26 with saved mode 6, plays track 4 instead of the
            // track from save byte 4.
            if (newMode == 26 && savedMode == 6) {
                canvas.musicPlayer.play(4, true);
            } else {
                canvas.musicPlayer.play(GameState.getSaveByte(4), true);
            }
        }
        grid.refresh();
    }

    /**
     * Records the current mode so that entering mode 26 can restore it.
     */
    protected void onHide() {
        savedMode = mode;
        mode = 26;
    }

    /**
     * Per-frame update. The grid and mascot move only while no popup covers them or one is
     * sliding.
     */
    protected void update(long elapsed) {
        processAction();
        if (!panelOpen || panelClosing) {
            grid.update();
            if (gameData.isUnlocked(12) && (!grid.viewOnly || gameData.mascot.activeTicks > 0) && areaIndex == 0) {
                gameData.mascot.wander(30000, 16760, 200, 20000, 64, 109, true);
                gameData.mascot.setSpeed(65536);
            }
        }
        gameData.update();
        lastTime = GameState.getElapsedSeconds();
        // The slow simulation tick runs every 300 seconds. In view-only mode it is skipped and
        // checked again every 10 seconds.
        if (nextTickTime <= lastTime) {
            nextTickTime = lastTime + 300L;
            if (!grid.viewOnly) {
                if (heldCard.isHealthy()) {
                    deckManager.update(heldCard);
                }
                deckManager.update(grid);
                gameData.tick();
            } else {
                nextTickTime = lastTime + 10L;
            }
        }
        // Outside the tutorial and the price editor, a browse with no key presses for fifteen
        // seconds returns to the menu.
        if (!tutorialMode && hintTime != 0L && hintTime < lastTime && (!panelOpen || popupType == 1) && mode != 5) {
            setMode(0);
        }
        if (mode == 6) {
            // Within this block lastTime holds milliseconds; it is set back to elapsed seconds
            // after the block.
            lastTime = System.currentTimeMillis();
            if (!panelOpen) {
                if (itemPhase) {
                    if (textFlashTime < lastTime) {
                        visibleCount++;
                        // The meter gains one cell every 350 ms until visibleCount reaches
                        // jobCount / 6 (or after one cell when that is 0), then selling starts
                        // after five seconds. Example: jobCount 14 fills two cells, at 350 and 700
                        // ms.
                        if (visibleCount != jobCount / 6 && jobCount / 6 != 0) {
                            textFlashTime = lastTime + 350L;
                        } else {
                            itemPhase = false;
                            textFlashTime = lastTime + 5000L;
                        }
                    }
                } else if (textFlashTime <= lastTime && deckManager.trySell(jobCount, grid, 2)) {
                    textFlashTime = 5000L + lastTime;
                    setStatusText(offerCard.getDescription((byte) 70), -1L);
                    if (state.nextInt(3) == 0) {
                        // Text ids run up to 262 and wrap to 246, so the id after 262, or after
                        // -1, is 246.
                        tipId = (tipId + 1) % 263;
                        if (tipId == 0) {
                            tipId = 246;
                        }
                        itemTime = 5000L + lastTime;
                        commentDelay = 1000 + state.nextInt(8) * 1000;
                        font.setFont(2);
                        tipWidth = font.stringWidth(font.loadEntry(tipId)) + (font.getSpacing(5) << 2);
                    }
                }
                if (!itemPhase && itemTime <= lastTime) {
                    // Once a comment has expired, the next one is picked commentDelay, 1 to 8
                    // whole seconds drawn with each comment, after itemTime. Until then tipId
                    // stays -1, which hides the bubble.
                    if (lastTime - itemTime >= commentDelay) {
                        tipId = deckManager.pickComment(jobCount, grid, 2);
                        if (tipId != -1) {
                            iconIndex = state.nextInt(6);
                            itemTime = 5000L + lastTime;
                            commentDelay = 1000 + state.nextInt(8) * 1000;
                            font.setFont(2);
                            tipWidth = font.stringWidth(font.loadEntry(tipId)) + (font.getSpacing(5) << 2);
                        }
                    } else {
                        tipId = -1;
                    }
                }
            }
        }
        lastTime = GameState.getElapsedSeconds();
        if (panelClosing) {
            // The panel grows until it reaches panelTargetY, where it is clamped and the slide
            // ends, or shrinks until it reaches zero, where it is marked closed and the screen
            // fully redrawn.
            panelHeight += slideSpeed;
            if (panelHeight >= panelTargetY && slideSpeed >= 1) {
                panelHeight = panelTargetY;
                panelClosing = false;
            } else if (panelHeight <= 0 && slideSpeed <= -1) {
                panelClosing = false;
                panelOpen = false;
                drawFlags = -1;
            }
        } else if (panelOpen) {
            // A hovered slot blinks: highlighted flips on every fifth frame (blinkCounter 0, 5,
            // 10, and so on), and prevCursor -2 forces the header to redraw.
            if (hoverIndex != -1) {
                if (blinkCounter % 5 == 0) {
                    highlighted = !highlighted;
                    prevCursor = -2;
                }
                blinkCounter++;
            }
        } else if (delayUntil <= lastTime) {
            showNextHint();
        }
        // Restores the text held in savedStatusText once a timed message runs out. statusExpiry is
        // cleared first so the restore happens once.
        if (statusExpiry > 0L && lastTime >= statusExpiry) {
            statusExpiry = -1L;
            setStatusText(savedStatusText, -1L);
        }
    }

    /**
     * Paints the play area into g. full adds the upper strip, the area's tank image and the
     * ornaments placed in that area.
     */
    public void paintBackground(Graphics g, byte area, boolean full) {
        SpriteSheet sheet = GameCanvas.assetsSheet;
        g.setColor(1868264);
        g.fillRect(0, 37, 320, 203 - GameState.tankHeight[5]);
        int groundY = 218 - GameState.tankHeight[2] - GameState.tankHeight[4];
        // Rows that would fall under the header sprite are cut from the ground strip and the
        // horizon image so neither draws over it.
        int groundCut = GameState.spriteHeight[6] > groundY ? GameState.spriteHeight[6] - groundY : 0;
        GameCanvas.drawTiledArea(g, sheet, GameState.tankX[4], GameState.tankY[4] + groundCut, 0, groundY + groundCut, 320, GameState.tankHeight[4] - groundCut, GameState.tankWidth[4], GameState.tankHeight[4] - groundCut, GameState.tankWidth[4]);
        int horizonY = 218 - GameState.tankHeight[2] - 154 - 19;
        int horizonCut = GameState.spriteHeight[6] > horizonY ? GameState.spriteHeight[6] - horizonY : 0;
        g.drawRegion(GameCanvas.tankTopImage, 0, horizonCut, GameCanvas.tankTopImage.getWidth(), 19 - horizonCut, 0, 160, horizonY + horizonCut, 17);
        GameCanvas.drawTiledArea(g, sheet, GameState.tankX[2], GameState.tankY[2], 0, 218 - GameState.tankHeight[2], 320, GameState.tankHeight[2], GameState.tankWidth[2], GameState.tankHeight[2], GameState.tankWidth[2]);
        if (full) {
            GameCanvas.drawTiledArea(g, sheet, GameState.tankX[3], GameState.tankY[3], 0, 218 - GameState.tankHeight[2] - GameState.tankHeight[3], 320, GameState.tankHeight[3], GameState.tankWidth[3], GameState.tankHeight[3], GameState.tankWidth[3]);
        }
        if (full) {
            g.drawImage(GameCanvas.tankImages[area], 160, 218 - GameState.tankHeight[2], 33);
            // Ornament i uses location id i + 9; id 17 is skipped.
            for (int i = 0; i < 15; i++) {
                if (i + 9 != 17) {
                    int location = gameData.getLocation(i + 9);
                    // location 3 means the ornament is shown in every area
                    if (location == area || location == 3) {
                        // The sprite is shifted left by its width unless flipped, so ornamentLeft
                        // acts as its right edge in that case.
                        int shift = !GameState.ornamentFlipped[i] ? GameState.ornamentWidth[i] : 0;
                        GameCanvas.suppliesSheet.draw(g, GameState.ornamentX[i], GameState.ornamentY[i], GameState.ornamentLeft[i] - shift, GameState.ornamentBottom[i] - GameState.ornamentHeight[i], GameState.ornamentWidth[i], GameState.ornamentHeight[i]);
                    }
                }
            }
        }
    }

    /**
     * Queues one action. A request that is still pending is run first, so none is lost; this
     * method and processAction both lock the instance, so a request and its processing never
     * interleave.
     */
    public synchronized void requestAction(int action) {
        if (actionPending) {
            processAction();
        }
        actionPending = true;
        pendingAction = action;
    }

    /**
     * Runs the pending action, if any, and clears it. Screens and mode changes call it first so a
     * queued action affects the area it was meant for.
     */
    public synchronized void processAction() {
        if (actionPending) {
            switch (pendingAction) {
                case 0:
                    deckManager.performCare(grid, 1, areaIndex);
                    break;
                case 1:
                    deckManager.performCare(grid, 2, areaIndex);
                    tutorialStep++;
                    break;
                case 2:
                case 3:
                case 4:
                    deckManager.performTreatment(grid, pendingAction, areaIndex);
                    break;
                // Action 50 is the tutorial's first cleaning: it queues hint 3, starts regular
                // ticks, then cleans as actions 5 to 7 do.
                case 50:
                    delayUntil = GameState.getElapsedSeconds() + 3L;
                    queueHint(3);
                    tutorialStep++;
                    nextTickTime = GameState.getElapsedSeconds() + 60 * GameState.getSpeedSetting();
                    // falls through
                case 5:
                case 6:
                case 7:
                    deckManager.performCleaning(grid, pendingAction, areaIndex);
                    // After cleaning, the left key is hidden, then shown again only outside the
                    // tutorial and when save byte 1 is not 22.
                    setPopupState(false, 293, true, 40);
                    if (!tutorialMode && GameState.getSaveByte(1) != 22) {
                        setPopupState(true, 293, true, 40);
                    }
                    break;
                case 11:
                    grid.collect();
                    if (flags[4] && grid.fishCounts[areaIndex] > 0) {
                        queueHint(4);
                        delayUntil = GameState.getElapsedSeconds() + 3L;
                    }
                    break;
                // Action 26 jumps the tutorial to step 4, then upgrades as actions 27 and 28 do.
                case 26:
                    tutorialStep = 4;
                    // falls through
                case 27:
                case 28:
                    grid.spawn(126 - GameState.toolAnimSize[4], 0, 35);
                    deckManager.performUpgrade(grid, areaIndex);
                    break;
                default:
                    break;
            }
            actionPending = false;
        }
    }

    /**
     * Key repeats count only in the price editor and only for arrow directions, so holding a key
     * feeds the step acceleration in handleKey.
     */
    protected void keyRepeated(int key) {
        if (mode != 5) {
            return;
        }
        int action = GameCanvas.lastGameAction;
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
            handleKey(key);
        }
    }

    /**
     * Closes the screen, stops the HUD via stopAll, posts command 3 and, when stopSound is set,
     * disables music.
     */
    public void close(boolean stopSound) {
        super.close(stopSound);
        gameData.stopAll();
        GameCanvas.pendingCommand = 3;
        if (stopSound) {
            canvas.musicPlayer.setEnabled(false);
        }
    }

    /**
     * Turns an unlock into 1 or 0 so unlocks can be summed, as in the sales-round size.
     */
    public static int unlockValue(int id) {
        if (gameData.isUnlocked(id)) {
            return 1;
        }
        return 0;
    }

    protected int getState() {
        return mode;
    }

    /**
     * Ids outside the span table, including the -1 from getCursorHint, are ignored.
     */
    public void showMessage(int type, int id) {
        if (id < GameState.messageSpans.length && id >= 0) {
            // low 16 bits: title text offset, high 16 bits: body text offset
            showPopup(type, (GameState.messageSpans[id] & 0xffff) + 156, (GameState.messageSpans[id] >> 16 & 0xffff) + 156, id);
        }
    }

    /**
     * Opens or replaces the popup. Cursor hints (type 1) appear only outside the tutorial when
     * save byte 2 is not 0; every other type always appears.
     */
    public void showPopup(int type, int titleId, int textId, int step) {
        if (!tutorialMode && GameState.getSaveByte(2) != 0 || type != 1) {
            // Opening a queued hint (type 3) clears its flag again, for steps below 36, so it
            // cannot be queued twice.
            if (type == 3) {
                if (step < 36) {
                    flags[step] = false;
                }
                setPopupState(true, 47, false, 40);
                drawFlags = -1;
            }
            if (type == -1) {
                setPopupState(true, 47, false, 40);
                prevCursor = -2;
            }
            pageIndex = 0;
            tutorialStep = step;
            this.popupType = type;
            // A cursor hint reserves one title row. A titled popup reserves its wrapped title plus
            // one row and a half row. Example: two title lines at row height 16 give 3*16 + 8 = 56
            // pixels.
            panelHeight = font.getRowHeight(0);
            if (type != 1) {
                titleLines = font.wrap(titleId, 312, 0);
                panelHeight = (titleLines.length + 1) * font.getRowHeight(0) + (font.getRowHeight(0) >> 1);
            }
            highlighted = true;
            // Steps that draw an illustration through paintIllustration add the 39 pixels it
            // reserves. Steps that point at a menu slot set hoverIndex and lockedIndex, and reset
            // blinkCounter to start the blink.
            switch (tutorialStep) {
                case 2:
                    panelHeight += 39;
                    lockedIndex = 6;
                    hoverIndex = 6;
                    blinkCounter = 0;
                    break;
                case 3:
                    panelHeight += 39;
                    lockedIndex = 3;
                    hoverIndex = 3;
                    blinkCounter = 0;
                    break;
                case 7:
                    panelHeight += 39;
                    lockedIndex = 7;
                    hoverIndex = 7;
                    blinkCounter = 0;
                    break;
                case 8:
                    hoverIndex = 18;
                    blinkCounter = 0;
                    break;
                case 9:
                case 19:
                case 20:
                case 31:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 46:
                case 55:
                    panelHeight += 39;
                    highlighted = false;
                    break;
                case 12:
                    hoverIndex = 9;
                    lockedIndex = 9;
                    blinkCounter = 0;
                    break;
                case 14:
                    hoverIndex = 7;
                    lockedIndex = 7;
                    blinkCounter = 0;
                    cursor = 3;
                    panelHeight += 39;
                    break;
                case 17:
                    hoverIndex = 4;
                    lockedIndex = 4;
                    blinkCounter = 0;
                    break;
                case 22:
                    lockedIndex = 2;
                    // falls through
                case 21:
                    hoverIndex = 2;
                    blinkCounter = 0;
                    panelHeight += 39;
                    if (tutorialStep == 21) {
                        lockedIndex = -1;
                    }
                    break;
                case 24:
                    panelHeight += 39;
                    lockedIndex = 8;
                    hoverIndex = 8;
                    blinkCounter = 0;
                    break;
                default:
                    highlighted = false;
                    break;
            }
            // The body is paginated into whatever remains of 157 pixels. Ten more pixels make room
            // for the page arrows when there is more than one page.
            messagePages = font.paginate(312, 157 - panelHeight, textId, 1, 0);
            panelHeight += messagePages[0].length * font.getRowHeight(2);
            if (messagePages.length > 1) {
                panelHeight += 10;
            }
            textY = 37 + (font.getRowHeight(0) >> 1);
            panelTargetY = panelHeight;
            panelClosing = false;
            // A closed panel starts a slide-in from 10 pixels at +10 per frame; an open one takes
            // the new height at once.
            if (!panelOpen) {
                panelOpen = true;
                panelClosing = true;
                slideSpeed = 10;
                panelHeight = 10;
            }
            return;
        }
    }

    /**
     * Queues a hint id. Ids below 36 are queued at most once, guarded by their flag; higher ids
     * are queued every time.
     */
    public static synchronized void queueHint(int id) {
        if (id < 36) {
            if (!flags[id]) {
                return;
            }
            flags[id] = false;
        }
        // When more than ten ids are pending, new ids overwrite the oldest slots; queueSize keeps
        // counting and showNextHint clamps it back to ten.
        queue[queueHead] = id;
        queueHead = (queueHead + 1) % 10;
        queueSize++;
    }

    /**
     * Shows the oldest queued hint and returns whether one was shown.
     */
    private synchronized boolean showNextHint() {
        // The queue itself is guarded by the class, the lock of the static queueHint.
        synchronized (GameScreen.class) {
            if (queueSize > 10) {
                queueSize = 10;
            }
            if (queueSize > 0) {
                // The oldest entry sits queueSize slots behind queueHead. Example: head 3 with two
                // pending gives index (10 + 3 - 2) % 10 = 1.
                int index = (10 + queueHead - queueSize) % 10;
                showMessage(3, queue[index]);
                queueSize--;
                return true;
            }
            return false;
        }
    }

    /**
     * Sets the left and right soft-key labels and their visibility together, and marks the bottom
     * bar for redraw.
     */
    private void setPopupState(boolean leftVisible, int leftTextId, boolean rightVisible, int rightTextId) {
        bannerVisible = leftVisible;
        this.popupTextId = leftTextId;
        choiceActive = rightVisible;
        this.popupAlign = rightTextId;
        drawFlags |= 2;
    }

    /**
     * Writes the flags, tutorial state and sub-objects in the order load reads them; any exception
     * ends the save quietly.
     */
    public void save(DataOutputStream stream) {
        try {
            for (int i = 0; i < 36; i++) {
                stream.writeBoolean(flags[i]);
            }
            stream.writeBoolean(tutorialMode);
            stream.writeInt(tutorialStep);
            grid.save(stream);
            gameData.save(stream);
            heldCard.save(stream);
            deckManager.save(stream);
        } catch (Exception e) {}
    }

    /**
     * Reads state in save order. Any exception resets the game.
     */
    public void load(DataInputStream stream) {
        try {
            for (int i = 0; i < 36; i++) {
                flags[i] = stream.readBoolean();
            }
            tutorialMode = stream.readBoolean();
            tutorialStep = stream.readInt();
            grid.load(stream);
            gameData.load(stream);
            heldCard.load(stream);
            deckManager.load(stream);
            if (heldCard.serial != -1L) {
                // Puts the held card back in its slot, centred on pixel (142, 217) and shifted
                // into the positions' fixed-point form, moving rightward.
                heldCard.posX = 142 - (heldCard.getWidth() >> 1) << 16;
                heldCard.posY = 217 - (heldCard.getHeight() >> 1) << 16;
                if (heldCard.speedX < 0) {
                    heldCard.speedX *= -1;
                }
                heldCard.animSpeed = 4190;
            }
            // In the tutorial every slot is locked until the queued hint's follow-up unlocks one.
            if (tutorialMode) {
                lockedIndex = -1;
                // resume the tutorial at the start of the interrupted lesson
                switch (tutorialStep) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        tutorialStep = 5;
                        if (heldCard.serial > -1L) {
                            grid.place(heldCard, areaIndex);
                            grid.release(heldCard);
                        }
                        break;
                    case 12:
                    case 13:
                        tutorialStep = 11;
                        break;
                    case 15:
                    case 16:
                        tutorialStep = 14;
                        break;
                    case 19:
                        tutorialStep = 18;
                        if (heldCard.serial > -1L) {
                            grid.place(heldCard, areaIndex);
                            grid.release(heldCard);
                        }
                        break;
                    case 20:
                        tutorialStep++;
                        break;
                    case 23:
                    case 24:
                    case 26:
                    case 27:
                        areaIndex = 2;
                        grid.area = 2;
                        break;
                    case 25:
                        tutorialStep = 24;
                        areaIndex = 2;
                        grid.area = 2;
                        break;
                    default:
                        break;
                }
                // Re-arms every hint from the current step on, then queues the step's hint, plus
                // the hints that the start of the tutorial and step 26 queue alongside it.
                for (int i = tutorialStep; i < 36; i++) {
                    flags[i] = true;
                }
                queueHint(tutorialStep);
                if (tutorialStep == 0) {
                    queueHint(1);
                    queueHint(2);
                }
                if (tutorialStep == 1) {
                    queueHint(2);
                }
                if (tutorialStep == 26) {
                    queueHint(27);
                }
            } else {
                // Outside the tutorial, loading queues hint 28 when its flag is still armed.
                queueHint(28);
            }
            if (!tutorialMode && GameState.getSaveByte(1) == 22) {
                mode = 27;
            }
        } catch (Exception e) {
            reset();
        }
    }
}
