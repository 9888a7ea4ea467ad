import javax.microedition.lcdui.Graphics;

/**
 * A scene of GameCanvas: the canvas shows it, hands it the frame updates and the keys, and hides
 * it again. The menu selections remembered here outlive the menu states that set them.
 */
abstract class BaseScreen {

    boolean enabled;
    /** Set while the screen is interrupted, until it is shown or resumed again. */
    boolean paused;
    /** Set by close: the canvas drops the keys still queued for this screen. */
    boolean finished;
    /**
     * Two menu slots, 0 and 1; resolveState accepts only these.
     */
    private int[] selections = new int[2];

    protected void show(int mode) {
        this.finished = false;
        onShow(mode);
    }

    protected void onShow(int mode) {
    }

    protected void onHide() {
    }

    protected void update(long time) {
    }

    protected void paint(Graphics g) {
        paintScreen(g);
    }

    protected void paintScreen(Graphics g) {
    }

    /** A key press. */
    protected void handleKey(int key) {
    }

    /** A key held down. */
    protected void keyRepeated(int key) {
    }

    protected abstract int getState();

    /** True interrupts the screen (the canvas is hidden), false lets it resume. */
    public void setInterrupted(boolean interrupted) {
        // Only an interruption calls onHide; resuming just clears the flag.
        this.paused = interrupted;
        if (interrupted) {
            onHide();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void onVisibilityChanged(boolean visible) {
        setPaused(visible);
    }

    /** True while the screen comes back from an interruption that has not been dealt with. */
    protected boolean isPopupOpen() {
        return this.paused;
    }

    /** Remembers the selection of a menu slot; slot -1 sets every slot to index. */
    protected void selectItem(int slot, int index) {
        // Slot -1 matches every slot. Any other slot outside 0 and 1 changes nothing.
        for (int i = 0; i < this.selections.length; i++) {
            if (slot < 0 || slot == i) {
                this.selections[i] = index;
            }
        }
    }

    /**
     * The slot must be 0 or 1. It returns the last index stored by selectItem, 0 until one is
     * stored.
     */
    protected int resolveState(int slot) {
        return this.selections[slot];
    }

    public void close(boolean stopSound) {
        this.finished = true;
    }
}
