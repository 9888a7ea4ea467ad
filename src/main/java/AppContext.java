import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: builds the canvas, loads the saved game and runs until the player leaves. */
public class AppContext extends MIDlet {

    public static AppContext app;
    public Resources resources;
    public GameCanvas canvas;
    public MusicPlayer musicPlayer;

    public AppContext() {
        // Other classes reach the resources and the canvas through this static reference.
        app = this;
    }

    protected void startApp() {
        // startApp runs again after every pause, so the canvas, the music and the saved game are
        // set up on the first call only.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            this.musicPlayer = this.canvas.musicPlayer;
            GameState.loadGame();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        } else {
            // On resume the game counts as visible only when the canvas is the one shown.
            GameCanvas.isVisible = this.canvas.isShown();
        }
    }

    /** The game counts as hidden until startApp resumes it, so the music stays stopped. */
    protected void pauseApp() {
        GameCanvas.isVisible = false;
        this.musicPlayer.setPaused(true);
        GameState.saveGame();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
        this.musicPlayer.setEnabled(false);
        GameState.saveGame();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
