import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tracks 0 to 4 (/track0.mid ...) while music is on (GameState.musicOn). It
 * also holds the game screen, whose record GameState saves and loads as the game store.
 */
class MusicPlayer {

    GameScreen settings;
    private Player player;
    private int track = -1;
    private boolean paused;

    public void play(int track, boolean loop) {
        if (!GameState.musicOn) {
            return;
        }
        // The same track already loaded is not restarted; it only follows the canvas's visibility.
        if (this.player != null && this.track == track) {
            setPaused(!GameCanvas.isVisible);
            return;
        }
        // Closes the old player first, so at most one track plays at a time.
        setEnabled(false);
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/track" + track + ".mid"), "audio/midi");
            // A loop count of -1 repeats without end; 1 plays once.
            this.player.setLoopCount(loop ? -1 : 1);
            this.track = track;
            // A track created while the canvas is hidden stays stopped until update resumes it.
            this.paused = !GameCanvas.isVisible;
            if (!this.paused) {
                this.player.start();
            }
        } catch (Exception e) {
            // With no player left, the next play of any track tries to load it again.
            this.player = null;
        }
    }

    /** Resumes a paused track once the canvas is shown again. */
    public void update() {
        if (this.paused && GameCanvas.isVisible) {
            setPaused(false);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        try {
            if (this.player != null) {
                if (paused) {
                    this.player.stop();
                } else {
                    this.player.start();
                }
            }
        } catch (Exception e) {
        }
    }

    /** Off stops and drops the track; on lets the next play start one. */
    public void setEnabled(boolean enabled) {
        if (!enabled && this.player != null) {
            this.player.close();
            this.player = null;
            this.track = -1;
        }
    }
}
