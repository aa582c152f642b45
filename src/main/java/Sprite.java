import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet cut into equal frames (one Icon per frame), a whole image used as a part atlas,
 * or a short-lived effect: a copy that moves by (vx, vy) each 50 ms update and plays its frame
 * sequence a number of times, or a floating text label.
 */
public class Sprite {
    /** Position in pixels (map pixels on the map, scene pixels in the battle). */
    public int x;
    public int y;
    /** Size of one frame (for a text sprite: the size of the text). */
    public int width;
    public int height;
    /** One self-contained Icon per frame. */
    public Icon[] icons;
    /** Pixel gap between frames in the sheet (the constructor's third argument). */
    public int gap;
    public boolean visible = true;
    /** Cleared together with visible when the last loop ends. */
    public boolean alive = true;
    /** Set on the battle damage label; the label moves on its own either way. */
    public boolean floating;
    /** Extra vertical offset callers add when drawing; 0 unless a caller sets it. */
    public int offsetY;
    /** Loops still to play; -1 (or 0) means endless. */
    public int loopsLeft = -1;

    /** Frame indices to play; null plays every frame in order. */
    protected byte[] sequence;
    protected int seqIndex;
    protected int vx;
    protected int vy;
    /** Milliseconds per frame; 0 advances on every update. */
    protected int frameMs;
    protected int elapsed;
    /** Text of a text sprite, else null. */
    protected String label;

    private static Font textFont;

    public Sprite() {
    }

    /**
     * Loads name.png and cuts it into frames of frameW x frameH laid in one row, frameGap px
     * apart. A frameW of 0 splits the whole image into equal frames.
     */
    public Sprite(String name, byte frames, byte frameGap, byte frameW, byte frameH, boolean flag) throws IOException {
        Image image = Icon.load(name);
        int w = frameW;
        int h = frameH;
        if (w <= 0) {
            w = image.getWidth() / frames;
            h = image.getHeight();
        }
        this.gap = frameGap;
        this.width = w;
        this.height = h;
        this.icons = new Icon[frames];
        for (int i = 0; i < frames; i++) {
            this.icons[i] = new Icon(image, i * (w + frameGap), 0, w, h);
        }
    }

    /** Loads name.png whole; used as an atlas by the part-based draw. */
    public Sprite(String name, byte frames, boolean flag) throws IOException {
        this(name, frames, (byte) 0, (byte) 0, (byte) 0, flag);
    }

    /** A copy sharing the frames, with its own position, sequence and timing. */
    public Sprite(Sprite other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
        this.icons = other.icons;
        this.gap = other.gap;
        this.sequence = other.sequence;
        this.label = other.label;
    }

    /**
     * A transient effect copy of src: moves (vx, vy) per update, plays its sequence loops times
     * (-1 endless) at frameMs per frame, then clears visible and alive. The fourth argument
     * (always 0) and kind (0 for images) are not needed.
     */
    public static Sprite copyOf(Sprite src, int vx, int vy, int unused, int loops, int frameMs, byte kind) {
        Sprite s = new Sprite(src);
        s.vx = vx;
        s.vy = vy;
        s.loopsLeft = loops;
        s.frameMs = frameMs;
        return s;
    }

    /**
     * A floating label centred on x with its bottom at y, moving (vx, vy) per update and gone
     * after 600 ms. width is the text width at once. kind (always 1) is not needed.
     */
    public static Sprite textSprite(String s, int vx, int vy, byte kind) {
        if (textFont == null) {
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        Sprite t = new Sprite();
        t.label = s;
        t.width = textFont.stringWidth(s) + 2;
        t.height = textFont.getHeight() + 2;
        t.vx = vx;
        t.vy = vy;
        t.loopsLeft = 1;
        t.frameMs = 600;
        return t;
    }

    public void setSequence(byte[] seq) {
        this.sequence = seq;
        this.seqIndex = 0;
        this.elapsed = 0;
    }

    /** Restarts the animation at position i of the sequence. */
    public void setSeq(int i) {
        this.seqIndex = i;
        this.elapsed = 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private int sequenceLength() {
        if (this.sequence != null) {
            return this.sequence.length;
        }
        if (this.icons != null) {
            return this.icons.length;
        }
        return 1;
    }

    /** Frame index shown now. */
    protected int currentFrame() {
        if (this.sequence != null) {
            return this.sequence[this.seqIndex];
        }
        return this.seqIndex;
    }

    /**
     * One 50 ms update: move by (vx, vy), advance the frame once frameMs has passed (wrapping),
     * and after the last frame of the last loop clear visible and alive.
     */
    public void step() {
        this.x += this.vx;
        this.y += this.vy;
        this.elapsed += 50;
        if (this.elapsed < this.frameMs) {
            return;
        }
        this.elapsed = 0;
        if (++this.seqIndex >= sequenceLength()) {
            this.seqIndex = 0;
            if (this.loopsLeft > 0 && --this.loopsLeft == 0) {
                this.visible = false;
                this.alive = false;
            }
        }
    }

    /** Draws the current frame at (x + dx, y + dy) with the anchor. */
    public void draw(Graphics g, int dx, int dy, int anchor) {
        draw(g, currentFrame(), dx, dy, anchor);
    }

    /** Draws frame at (x + dx, y + dy) with the anchor. */
    public void draw(Graphics g, int frame, int dx, int dy, int anchor) {
        this.icons[frame].drawAnchored(g, this.x + dx, this.y + dy, anchor);
    }

    /**
     * Draws the current frame with its top-left at (x + dx, y + dy), or the text centred on
     * x + dx with its bottom at y + dy. Nothing when not visible.
     */
    public void drawAt(Graphics g, int dx, int dy) {
        if (!this.visible) {
            return;
        }
        int px = this.x + dx;
        int py = this.y + dy;
        if (this.label != null) {
            g.setFont(textFont);
            int anchor = Graphics.BOTTOM | Graphics.HCENTER;
            g.setColor(0);
            g.drawString(this.label, px - 1, py, anchor);
            g.drawString(this.label, px + 1, py, anchor);
            g.drawString(this.label, px, py - 1, anchor);
            g.drawString(this.label, px, py + 1, anchor);
            g.setColor(this.label.startsWith("-") ? 0xFF4040 : 0x40FF40);
            g.drawString(this.label, px, py, anchor);
            return;
        }
        this.icons[currentFrame()].draw(g, px, py);
    }

    /**
     * Draws frame `frame` of sequence `seq` of a part figure at (x, y): entry {ticks, group},
     * each part {rect, dx, dy, flip} is the atlas region rects[rect] with its top-left at
     * (x + dx, y + dy), or mirrored with its right edge at x + dx when flip is negative.
     * A negative frame draws nothing.
     */
    public void draw(Graphics g, short[][] rects, short[][][] partData, short[][][] seqs, byte seq, byte frame, int x, int y) {
        if (frame < 0 || seq < 0 || seq >= seqs.length || frame >= seqs[seq].length) {
            return;
        }
        short[][] group = partData[seqs[seq][frame][1]];
        Image image = this.icons[0].image;
        for (int i = 0; i < group.length; i++) {
            short[] p = group[i];
            short[] r = rects[p[0]];
            if (p[3] < 0) {
                g.drawRegion(image, r[0], r[1], r[2], r[3], 2, x + p[1] - r[2], y + p[2], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image, r[0], r[1], r[2], r[3], 0, x + p[1], y + p[2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
