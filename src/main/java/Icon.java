import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture: a whole image loaded by name, or one frame (a region) of a shared sheet. Drawing
 * places the top-left by hand and uses drawRegion with TOP|LEFT, keeping the caller's clip.
 */
public class Icon {
    public Image image;
    /** Source position of the region in the image. */
    public int x;
    public int y;
    public int width;
    public int height;

    /** Loads /name.png whole. */
    public Icon(String name, boolean flag) throws IOException {
        this(load(name), 0, 0, 0, 0);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    /** The region (x, y, width, height) of image. */
    public Icon(Image image, int x, int y, int width, int height) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Loads the resource /name.png. */
    static Image load(String name) throws IOException {
        String path = "/" + name + ".png";
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new IOException("cannot load image " + path + ": " + e.getMessage());
        }
    }

    /** Draws with the top-left at (left, top). */
    public void draw(Graphics g, int left, int top) {
        g.drawRegion(this.image, this.x, this.y, this.width, this.height, 0, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws anchored at (ax, ay): HCENTER/RIGHT and VCENTER/BOTTOM/BASELINE shift the top-left;
     * anything else counts as LEFT and TOP, so 18 (TOP|VCENTER) is read as VCENTER|LEFT.
     */
    public void drawAnchored(Graphics g, int ax, int ay, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            ax -= this.width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            ax -= this.width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            ay -= this.height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            ay -= this.height;
        }
        draw(g, ax, ay);
    }
}
