import javax.microedition.lcdui.Graphics;

/**
 * The same statics as Prefs (flags, random, fonts, lineHeight, nextRandom, playTrack ... are
 * inherited), plus the names that GameUtil's callers use for them.
 */
class GameUtil extends Prefs {
    public static int random(int n) {
        return rand(n);
    }

    public static int randomRange(int lo, int hi) {
        return range(lo, hi);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public static void applySnapshot() {
        resume();
    }
}
