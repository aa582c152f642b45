import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the game screen and of every Dialog. It holds the string table, the screen metrics and
 * the single screen/key manager (Host). Only the GameCanvas is ever set on the lcdui Display:
 * dialogs are drawn over it by paint and ticked by the MIDlet's loop.
 */
public class BaseCanvas extends Canvas {

    /** The screen and key manager. */
    public static Host host;

    /** Speech boxes pushed by createMessage; the first one is ticked and drawn over the map. */
    public static Stack dialogStack = new Stack();

    // Screen metrics, set from the full-screen canvas size by the first BaseCanvas built.
    public static int screenWidth, screenHeight;
    public static int screenCenterX, screenCenterY;
    /** Battle scene: the ground line in the 100-px band. */
    public static int groundY = 100;

    private static String[] strings;

    static {
        initStrings();
    }

    public BaseCanvas() {
        setFullScreenMode(true);
        if (screenWidth == 0) {
            setScreenSize(getWidth(), getHeight());
        }
    }

    private static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        screenCenterX = w / 2;
        screenCenterY = h / 2;
    }

    // ---- hooks a screen overrides ----

    /** One 50 ms step of this screen (dialogs and speech boxes). */
    public void tick() throws Exception {
    }

    /** Paints this screen over the map. */
    public void draw(Graphics g) {
    }

    // ---- lcdui callbacks (only the GameCanvas is shown) ----

    protected void paint(Graphics g) {
        if (host != null) {
            host.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (host != null) {
            host.press(this, keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (host != null) {
            host.release(this, keyCode);
        }
    }

    // ---- string table ----

    /** Loads strings.txt (UTF-8, line n = text id n). Safe to call again. */
    public static synchronized void initStrings() {
        if (strings != null) {
            return;
        }
        Vector lines = new Vector();
        try {
            InputStream in = BaseCanvas.class.getResourceAsStream("/strings.txt");
            if (in != null) {
                InputStreamReader r = new InputStreamReader(in, "UTF-8");
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = r.read()) != -1) {
                    if (c == '\n') {
                        lines.addElement(unescape(sb.toString()));
                        sb.setLength(0);
                    } else if (c != '\r' && c != 0xFEFF) {
                        sb.append((char) c);
                    }
                }
                if (sb.length() > 0) {
                    lines.addElement(unescape(sb.toString()));
                }
                r.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    /** "\n" written in the file becomes a line break. */
    private static String unescape(String s) {
        int i = s.indexOf("\\n");
        while (i >= 0) {
            s = s.substring(0, i) + "\n" + s.substring(i + 2);
            i = s.indexOf("\\n", i + 1);
        }
        return s;
    }

    public static String text(int id) {
        if (strings == null) {
            initStrings();
        }
        if (id < 0 || id >= strings.length) {
            return "";
        }
        return strings[id];
    }

    /** text(id) with its slot "{0}" replaced by arg. */
    public static String format(int id, String arg) {
        String s = text(id);
        int i = s.indexOf("{0}");
        if (i < 0) {
            return s + arg;
        }
        return s.substring(0, i) + arg + s.substring(i + 3);
    }

    /** Splits s into lines no wider than width: per character, and at "\n". flag is unused. */
    public static String[] wrapText(String s, int width, Font font, boolean flag) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                out.addElement(line.toString());
                line.setLength(0);
                w = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (w + cw > width && line.length() > 0) {
                out.addElement(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(c);
            w += cw;
        }
        if (line.length() > 0) {
            out.addElement(line.toString());
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** sin(deg) * 1024 for any angle. */
    public static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        return (int) (Math.sin(Math.toRadians(deg)) * 1024.0);
    }

    /** The first speech box of dialogStack, or null. */
    static BaseCanvas firstSpeech() {
        synchronized (dialogStack) {
            return dialogStack.isEmpty() ? null : (BaseCanvas) dialogStack.elementAt(0);
        }
    }

    /**
     * The screen and key manager. Keys are polled by masks: 1 up, 2 down, 4 left, 8 right,
     * 16 fire or 5, 32 key 0, 512 '*', 1024 left soft key, 2048 right soft key.
     * The loop calls beginFrame() once per tick: a press is "pressed" (and "held", even if
     * already let go) for that one tick; "released" is set for the tick after a release.
     */
    public static final class Host {
        public BaseCanvas current;
        public GameCanvas game;
        private final GameMidlet midlet;

        private static final int ANY = 1 << 30;  // any key without a mask
        private int down;          // physically down now
        private int held;          // down, until cleared
        private int pressed;       // pressed since the previous tick
        private int released;      // released since the previous tick
        private int consumed;      // ignored until released
        private int newPressed, newReleased;
        private final StringBuffer digits = new StringBuffer();

        public Host(GameMidlet midlet) {
            this.midlet = midlet;
        }

        /** Makes c (the game or a dialog) the current screen. */
        public void show(BaseCanvas c) {
            if (c != current) {
                current = c;
                clearKeys();
            }
            if (c != null && c == game) {
                game.requestRedraw();
            }
        }

        /** Ends the MIDlet. */
        public void exit() {
            midlet.exit();
        }

        /** Paints at once (before a blocking load). */
        public void repaint() {
            if (game != null) {
                game.repaint();
                game.serviceRepaints();
            }
        }

        void paint(Graphics g) {
            if (game == null) {
                return;
            }
            try {
                game.render(g);
                BaseCanvas speech = firstSpeech();
                if (speech != null) {
                    speech.draw(g);
                }
                BaseCanvas c = current;
                if (c != null && c != game && c != speech) {
                    c.draw(g);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ---- key state ----

        private static int mask(Canvas c, int keyCode) {
            switch (keyCode) {
                case -6:
                    return 1024;
                case -7:
                    return 2048;
                case Canvas.KEY_NUM0:
                    return 32;
                case Canvas.KEY_NUM5:
                    return 16;
                case Canvas.KEY_STAR:
                    return 512;
            }
            int action;
            try {
                action = c.getGameAction(keyCode);
            } catch (Exception e) {
                return 0;
            }
            switch (action) {
                case Canvas.UP:
                    return 1;
                case Canvas.DOWN:
                    return 2;
                case Canvas.LEFT:
                    return 4;
                case Canvas.RIGHT:
                    return 8;
                case Canvas.FIRE:
                    return 16;
            }
            return 0;
        }

        synchronized void press(Canvas c, int keyCode) {
            int m = mask(c, keyCode);
            down |= m;
            newPressed |= m != 0 ? m : ANY;
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                digits.append((char) keyCode);
            }
        }

        synchronized void release(Canvas c, int keyCode) {
            int m = mask(c, keyCode);
            down &= ~m;
            newReleased |= m & ~consumed;
            consumed &= ~m;
        }

        /** Called by the loop at the start of each tick; hands digit keys to the game. */
        void beginFrame() {
            String d;
            synchronized (this) {
                pressed = newPressed & ~consumed;
                released = newReleased;
                held = ((held & down) | newPressed) & ~consumed & ~ANY;
                newPressed = newReleased = 0;
                d = digits.toString();
                digits.setLength(0);
            }
            for (int i = 0; i < d.length() && game != null; i++) {
                game.onDigitKey(d.charAt(i) - '0');
            }
        }

        /** Newly pressed (this tick). */
        public synchronized boolean keyPressed(int mask) {
            return (pressed & mask) != 0;
        }

        /** Down now (or tapped this tick), until cleared. */
        public synchronized boolean keyHeld(int mask) {
            return (held & mask) != 0;
        }

        /** Let go since the previous tick. */
        public synchronized boolean keyReleased(int mask) {
            return (released & mask) != 0;
        }

        public synchronized boolean anyKeyPressed() {
            return pressed != 0;
        }

        public synchronized void clearKey(int mask) {
            pressed &= ~mask;
            held &= ~mask;
            released &= ~mask;
            newPressed &= ~mask;
            newReleased &= ~mask;
        }

        public synchronized void clearKeys() {
            pressed = held = released = newPressed = newReleased = 0;
        }

        /** Ignores the key until it is let go. */
        public synchronized boolean consumeKey(int mask) {
            boolean was = ((held | pressed) & mask) != 0;
            consumed |= mask & down;
            clearKey(mask);
            return was;
        }
    }
}
