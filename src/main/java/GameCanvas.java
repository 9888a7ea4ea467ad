/*
 * Runs a fixed 320x240 game inside a full-screen MIDP canvas, centring it with black borders. A
 * dedicated thread loops every frame. It autosaves on a timer, replays queued key events to the
 * current screen, applies any pending scene command, updates the screen and music, then repaints
 * and sleeps to hold roughly 40 ms per frame. Key callbacks on the UI thread only enqueue into a
 * synchronized ring buffer, so screens receive input on the game thread. Static helpers draw tiled
 * areas and capped label boxes, and loadImages fills the shared static images in stages, skipping
 * anything already loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable, Lifecycle {

    /**
     * Created once by start; the loop in run ends when running turns false.
     */
    private Thread gameThread = null;
    private boolean running = false;
    /**
     * Screen that receives keys, updates and paints; it is only changed through switchScene.
     */
    public BaseScreen currentScene;
    /**
     * Screen to return to after a menu overlay: commands 3 and 9 store the current screen here and
     * command 8 switches back to it.
     */
    public BaseScreen nextScene;
    public MenuScreen menuScene;
    public GameScreen gameScene;
    public StoreScreen storeScene;
    /**
     * Zero at startup, so the first frame of run saves at once.
     */
    public long lastSaveTime = 0;
    MusicPlayer musicPlayer;

    /**
     * Scene command picked up once per frame by processCommand, which then resets it to -1,
     * meaning no command.
     */
    static byte pendingCommand = -1;
    /**
     * Off-screen 320x240 image; command 6 paints the menu background into it before showing the
     * store.
     */
    protected static Image backBuffer = Image.createImage(320, 240);
    /**
     * Top-left corner of the 320x240 area on the device screen; negative when the screen is
     * smaller than that.
     */
    int offsetX;
    int offsetY;
    int canvasWidth;
    int canvasHeight;
    /**
     * When true, the next paint redraws the black border strips around the game area; showNotify
     * sets it again.
     */
    public boolean needsClear = true;
    public static boolean isVisible = false;
    long sleepMillis;
    long frameEndTime;
    /**
     * Ring buffers of 10 key codes and matching actions (0 press, 2 repeat). queueTail is the next
     * write slot, and queueSize counts unread entries and can pass 10 on overflow.
     */
    private int[] keyQueue = new int[10];
    private int[] keyActionQueue = new int[10];
    private int queueTail;
    private int queueSize;
    /**
     * Game action of the most recently dispatched key, set before the screen handles that key.
     */
    public static int lastGameAction = 0;

    public static SpriteSheet assetsSheet = null;
    public static Image oberonImage = null;
    public static Image splashImage = null;
    public static Image[] tankImages;
    public static Image isolationTankImage = null;
    public static Image isolaImage = null;
    public static Image salesImage = null;
    public static SpriteSheet fishSheet = null;
    public static SpriteSheet finsSheet = null;
    public static Image trophyBallImage = null;
    public static SpriteSheet supplySheet = null;
    public static SpriteSheet storeSheet = null;
    public static SpriteSheet suppliesSheet = null;
    public static SpriteSheet peopleSheet = null;
    public static Image tankTopImage = null;
    public static Image menuTankImage = null;
    public static Image gameMenuTankImage = null;

    /**
     * Let stages 3 and 4 of loadImages load their image at most once, even if the field is cleared
     * later.
     */
    private static boolean oberonFirstLoad = true;
    private static boolean splashFirstLoad = true;

    public GameCanvas() {
        AppContext.app.resources = new Resources("/1.dat");
        this.setFullScreenMode(true);
        this.musicPlayer = new MusicPlayer();
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
        // Halving the spare space centres the game area; a 360x640 screen gives offsetX 20 and
        // offsetY 200.
        this.offsetX = (this.canvasWidth - 320) >> 1;
        this.offsetY = (this.canvasHeight - 240) >> 1;
        this.menuScene = new MenuScreen(this, 30);
        this.gameScene = new GameScreen(this, 0);
        this.storeScene = new StoreScreen(this);
        this.musicPlayer.settings = this.gameScene;
    }

    private void switchScene(BaseScreen next, int mode) {
        // Keys queued for the old screen are dropped first, even when next is already current; in
        // that case neither onHide nor show runs.
        this.clearKeys();
        if (this.currentScene != next) {
            if (this.currentScene != null) {
                this.currentScene.onHide();
            }
            this.currentScene = next;
            this.currentScene.show(mode);
        }
    }

    public void start() {
        // Every call resets to the menu screen in mode 30, but the game thread is created only
        // once because gameThread stays set.
        this.switchScene(this.menuScene, 30);
        if (this.gameThread == null) {
            this.running = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public void stop() {
        // The loop in run notices this at its next check and exits; this method does not wait for
        // the thread.
        this.running = false;
    }

    public void run() {
        while (this.running) {
            // Any exception aborts only the rest of the current frame; the loop goes on with the
            // next one.
            try {
                long currentTimeMillis = System.currentTimeMillis();
                // After the first save, another runs once more than 300000 ms have passed since
                // the last one.
                if (this.lastSaveTime + 60 * 5 * 1000 < currentTimeMillis) { // every 5 minutes
                    GameState.saveGame();
                    this.lastSaveTime = currentTimeMillis;
                }
                // Input and commands are handled before update, so a screen switch takes effect in
                // the same frame.
                this.dispatchKeys();
                this.processCommand();
                // A stop during key or command handling ends the loop before the current screen is
                // updated again.
                if (this.running) {
                    this.currentScene.update(currentTimeMillis);
                    this.musicPlayer.update();
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so the frame time measured next
                    // includes drawing.
                    this.serviceRepaints();
                    this.frameEndTime = System.currentTimeMillis();
                    // The target is 40 ms per frame: a frame that took 15 ms sleeps 25 ms, and one
                    // that took 50 ms only yields.
                    this.sleepMillis = 40 - (this.frameEndTime - currentTimeMillis);
                    // Caps the sleep when the clock moved backwards and the elapsed time came out
                    // negative.
                    if (this.sleepMillis > 40) {
                        this.sleepMillis = 40;
                    }
                    if (this.sleepMillis > 0) {
                        Thread.sleep(this.sleepMillis);
                    } else {
                        Thread.yield();
                    }
                } else {
                    break;
                }
            } catch (Exception ex) {}
        }
    }

    public synchronized void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setColor(0);
        // Borders are filled only on demand; screens draw only inside the clipped 320x240 area, so
        // the strips outside stay as they are between frames.
        if (this.needsClear) {
            graphics.fillRect(0, 0, this.offsetX, this.canvasHeight); // left border
            graphics.fillRect(this.canvasWidth - this.offsetX, 0, this.offsetX, this.canvasHeight); // right border
            // The top strip's height equals offsetY, the space above the game area.
            graphics.fillRect(this.offsetX, 0, 320, (this.canvasHeight - 240) >> 1); // upper
            graphics.fillRect(this.offsetX, this.canvasHeight - ((this.canvasHeight - 240) >> 1), 320, ((this.canvasHeight - 240) >> 1) + 2); // lower
            this.needsClear = false;
        }
        // After the translate and clip, screens draw in 0..319 by 0..239 coordinates whatever the
        // device size.
        graphics.translate(this.offsetX, this.offsetY);
        graphics.setClip(0, 0, 320, 240);
        this.currentScene.paint(graphics);
    }

    // Draws an optional head column first, then tiles the remaining area
    public static void drawTiledArea(Graphics graphics, SpriteSheet sheet, int sprite, int row, int x, int y, int width, int height, int tileWidth, int tileHeight, int headSprite) {
        // Example: height 50 with tileHeight 12 gives 4 full rows and a 2-pixel remainder row.
        int rows = height / tileHeight;
        int remH = height % tileHeight;
        int offY = y;
        if (headSprite != 0) {
            // The head column is tileWidth minus headSprite wide, but never wider than the whole
            // area; headSprite 0 skips it.
            int headWidth = (tileWidth - headSprite >= width) ? width : (tileWidth - headSprite);
            for (int tileRow = 0; tileRow < rows; tileRow++) {
                sheet.draw(graphics, headSprite, row, x, offY, headWidth, tileHeight);
                offY += tileHeight;
            }
            if (remH > 0) {
                sheet.draw(graphics, headSprite, row, x, offY, headWidth, remH);
                offY += remH;
            }
            // The tiled part starts to the right of the head column and loses its width.
            x += headWidth;
            width -= headWidth;
        }
        // offY is reset because drawing the head column advanced it.
        offY = y;
        // Example: width 40 with tileWidth 12 gives 3 full columns at x, x+12 and x+24, plus a
        // 4-pixel partial column at x+36.
        int cols = width / tileWidth;
        int lastColW = width % tileWidth;
        for (int tileRow = 0; tileRow < rows; tileRow++) {
            for (int col = 0; col < cols; col++) {
                sheet.draw(graphics, sprite, row, x + col * tileWidth, offY, tileWidth, tileHeight);
            }
            if (lastColW > 0) {
                sheet.draw(graphics, sprite, row, x + cols * tileWidth, offY, lastColW, tileHeight);
            }
            offY += tileHeight;
        }
        // The partial bottom row repeats the same columns with only remH pixels of height.
        if (remH > 0) {
            for (int col = 0; col < cols; col++) {
                sheet.draw(graphics, sprite, row, x + col * tileWidth, offY, tileWidth, remH);
            }
            if (lastColW > 0) {
                sheet.draw(graphics, sprite, row, x + cols * tileWidth, offY, lastColW, remH);
            }
        }
    }
    
    /**
     * Same as drawLabelBoxAt with no extra text offset.
     */
    public static void drawLabelBox(Graphics graphics, SpriteSheet sheet, int x, int y, int width, int align, int index, byte[] text) {
        drawLabelBoxAt(graphics, sheet, x, y, width, align, index, text, 0, 0);
    }
    
    public static void drawLabelBoxAt(Graphics graphics, SpriteSheet sheet, int x, int y, int width, int align, int index, byte[] text, int textX, int textY) {
        // align 1 centres the box on x and 2 right-aligns it; any other value left-aligns.
        // Example: x 160, width 100 and align 1 give left 110.
        int left = x - (align == 1 ? (width / 2) : (align == 2 ? width : 0));
        // index picks one label style from the GameState tables, so it must be below their length
        // of 10.
        int capWidth = GameState.spriteWidth[index];
        int capHeight = GameState.spriteHeight[index];
        int capSprite = GameState.spriteX[index];
        // Left cap. The right cap is taken from the sheet just after it, at capSprite plus
        // capWidth, and drawn flush with the box's right edge.
        sheet.draw(graphics, capSprite, GameState.spriteY[index], left, y, capWidth, capHeight);
        sheet.draw(graphics, capSprite + capWidth, GameState.spriteY[index], left + width - capWidth, y, capWidth, capHeight);
        int fillY = y;
        int fillX = left + capWidth;
        // The middle spans the width minus both caps and is one tile row tall, since the tile
        // height passed equals the cap height.
        int fillWidth = width - capWidth * 2;
        int fillHeight = capHeight;
        drawTiledArea(graphics, sheet, GameState.labelFillSrcX[index], GameState.labelFillSrcY[index], fillX, fillY, fillWidth, fillHeight, 12, capHeight, 0);
        if (text != null) {
            Resources resources = AppContext.app.resources;
            resources.setFont(GameState.labelFont[index]);
            resources.setColor(GameState.labelColor[index]);
            // Text is centred across the box with textX and textY added, and placed so one line
            // sits in the middle of the cap height.
            resources.drawText(graphics, text, left + (width >> 1) + textX, y + textY + ((capHeight - resources.getLineHeight()) >> 1), Graphics.HCENTER);
        }
    }

    protected void showNotify() {
        isVisible = true;
        // Nothing is re-shown before start has chosen a screen; after that the screen resumes in
        // its own current state and the borders are redrawn on the next paint.
        if (this.currentScene != null) {
            this.currentScene.show(this.currentScene.getState());
            this.needsClear = true;
        }
    }

    protected void hideNotify() {
        isVisible = false;
        // Music is paused directly on the UI thread; the screen is only flagged, and command 8
        // clears the flag when returning to a stored screen.
        this.musicPlayer.setPaused(true);
        this.currentScene.setInterrupted(true);
    }

    private void processCommand() {
        // Runs on the game thread once per frame. Unknown codes are ignored, and every code is
        // cleared to -1 afterwards, so a command fires at most once.
        switch (pendingCommand) {
            case 0:
                // Command 0 enters the game screen in mode 25 and saves right away.
                this.switchScene(this.gameScene, 25);
                GameState.saveGame();
                break;
            case 1:
                this.musicPlayer.play(3, true);
                this.switchScene(this.menuScene, 32);
                break;
            case 2:
                // Releases the menu's input lock before returning to the game screen in the state
                // it already holds.
                MenuScreen.inputLocked = false;
                this.switchScene(this.gameScene, this.gameScene.getState());
                break;
            case 3:
                // Commands 3 and 9 remember the current screen so that command 8 can return to it;
                // command 9 also saves first.
                this.nextScene = this.currentScene;
                this.switchScene(this.menuScene, 40);
                break;
            case 6:
                this.menuScene.paintBackground(backBuffer.getGraphics());
                this.switchScene(this.storeScene, 5);
                break;
            case 8:
                // Needs nextScene set earlier by command 3 or 9; the interrupted flag is cleared
                // before the screen is shown again.
                this.nextScene.setInterrupted(false);
                this.switchScene(this.nextScene, this.nextScene.getState());
                break;
            case 9:
                GameState.saveGame();
                this.nextScene = this.currentScene;
                this.switchScene(this.menuScene, 49);
                break;
            case 12:
                AppContext.app.exit();
                break;
            default:
                break;
        }
        pendingCommand = -1;
    }

    public void keyPressed(int key) {
        // Called on the UI thread; it only queues the key, and the screen handles it later on the
        // game thread.
        this.queueKey(key, 0);
    }

    public void keyRepeated(int key) {
        this.queueKey(key, 2);
    }

    synchronized void clearKeys() {
        this.queueSize = 0;
        this.queueTail = 0;
    }
    
    private synchronized void queueKey(int key, int action) {
        // On overflow the oldest slot is overwritten while queueSize keeps counting past 10.
        this.keyQueue[this.queueTail] = key;
        this.keyActionQueue[this.queueTail] = action;
        this.queueTail = (this.queueTail + 1) % 10;
        this.queueSize++;
    }
    
    private synchronized void dispatchKeys() {
        // Clamping to 10 keeps only the newest ten events after an overflow.
        if (this.queueSize > 10) {
            this.queueSize = 10;
        }
        while (this.queueSize > 0) {
            // Oldest unread entry: with queueTail 3 and queueSize 5 the index is (10 + 3 - 5) % 10
            // = 8.
            int idx = (10 + this.queueTail - this.queueSize) % 10;
            int key = this.keyQueue[idx];
            int action = this.keyActionQueue[idx];
            this.queueSize--;
            lastGameAction = this.getGameAction(key);
            switch (action) {
                case 0:
                    this.currentScene.handleKey(key);
                    break;
                case 2:
                    this.currentScene.keyRepeated(key);
                    break;
                default:
                    break;
            }
            // Once a screen reports it is finished, the remaining queued keys are dropped instead
            // of being sent to it.
            if (this.currentScene.finished) {
                this.queueSize = 0;
                break;
            }
        }
    }

    /**
     * Each stage loads a group of images into the static fields and skips any already loaded, so
     * repeated calls are cheap. An exception silently ends the stage and leaves that image and the
     * rest of the stage null.
     */
    public static void loadImages(int stage) {
        try {
            switch (stage) {
                case 0:
                    if (assetsSheet == null) {
                        assetsSheet = new SpriteSheet("/assets.png");
                    }
                    if (fishSheet == null) {
                        fishSheet = new SpriteSheet("/fish.png");
                    }
                    if (finsSheet == null) {
                        finsSheet = new SpriteSheet("/fins.png");
                    }
                    if (menuTankImage == null) {
                        menuTankImage = Image.createImage("/menutank.png");
                    }
                    if (gameMenuTankImage == null) {
                        gameMenuTankImage = Image.createImage("/gameMenuTank.png");
                    }
                    break;
                case 1:
                    if (tankImages == null) {
                        tankImages = new Image[3];
                    }
                    int i = 0;
                    while (i < 3) {
                        if (tankImages[i] == null) {
                            // Builds the paths /tank1.png to /tank3.png, filling only empty slots.
                            tankImages[i] = Image.createImage(new StringBuffer().append("/tank").append(i + 1).append(".png").toString());
                        }
                        i++;
                    }
                    if (isolationTankImage == null) {
                        isolationTankImage = Image.createImage("/isolation_tank.png");
                    }
                    // Stage 1 also loads the fish and fin sheets, so it works without stage 0
                    // having run.
                    if (fishSheet == null) {
                        fishSheet = new SpriteSheet("/fish.png");
                    }
                    if (finsSheet == null) {
                        finsSheet = new SpriteSheet("/fins.png");
                    }
                    if (supplySheet == null) {
                        supplySheet = new SpriteSheet("/supply_animations.png");
                    }
                    if (storeSheet == null) {
                        storeSheet = new SpriteSheet("/store.png");
                    }
                    if (suppliesSheet == null) {
                        suppliesSheet = new SpriteSheet("/supllies_big.png");
                    }
                    if (peopleSheet == null) {
                        peopleSheet = new SpriteSheet("/people.png");
                    }
                    if (tankTopImage == null) {
                        tankTopImage = Image.createImage("/tanktop.png");
                    }
                    break;
                case 2:
                    if (salesImage == null) {
                        salesImage = Image.createImage("/sales.png");
                    }
                    break;
                case 3:
                    // Loaded only on the first call; if the field is later set to null, it is not
                    // reloaded.
                    if (oberonImage == null && oberonFirstLoad) {
                        oberonImage = Image.createImage("/oberon.png");
                        oberonFirstLoad = false;
                    }
                    break;
                case 4:
                    if (splashImage == null && splashFirstLoad) {
                        splashImage = Image.createImage("/splash.png");
                        splashFirstLoad = false;
                    }
                    break;
                case 5:
                    if (isolaImage == null) {
                        isolaImage = Image.createImage("/isola.png");
                    }
                    break;
                case 6:
                    if (trophyBallImage == null) {
                        trophyBallImage = Image.createImage("/trhopy_ball.png");
                    }
                    break;
            }
        } catch (Exception ex) {}
    }

    // Maps device key codes and letter keys to Canvas game actions
    public int getGameAction(int keyCode) {
        // Softkeys and arrow codes, and their letter keys, map to the Canvas constants FIRE,
        // RIGHT, LEFT, DOWN and UP. Other codes return 0.
        switch (keyCode) {
            case -10:
            case -5:
            case 103: // g
                return FIRE;
            case -4:
            case 104: // h
                return RIGHT;
            case -3:
            case 102: // f
                return LEFT;
            case -2:
            case 98: // b
                return DOWN;
            case -1:
            case 116: // t
                return UP;
            default:
                return 0;
        }
    }
}
