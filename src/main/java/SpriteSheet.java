import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image whose regions are drawn through the clip, so a region past its edge draws nothing. */
class SpriteSheet {

    private Image image;

    SpriteSheet(String path) throws IOException {
        this.image = Image.createImage(path);
    }

    public void draw(Graphics g, int srcX, int srcY, int x, int y, int width, int height) {
        // The clip is saved because clipRect only narrows it. Restoring it keeps the narrowing
        // from reaching later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // Shifted so (srcX, srcY) lands on (x, y).
        g.drawImage(this.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
