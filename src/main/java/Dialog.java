import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every menu, list, prompt, notice and speech box of the game. A dialog becomes the current
 * screen through host.show(dialog); the loop then ticks it every 50 ms and paints it over the game.
 * Keys are reported to owner.handleAction(dialog, index, label, code): 0 confirm (left soft key
 * or fire), 1 back (right soft key), 2 and 3 the selection of a list or spinner moved (up/left,
 * down/right).
 *
 * Variants: 0 main menu, 7 speech box, 8 mini-map, 9 stage loading panel, 10 text box or label,
 * 12 shop list, 14 option spinner, 15 container, 17 item list, 20 item header, 24 icon menu,
 * 44 the selected unit's action list.
 */
public class Dialog extends BaseCanvas {
    /** Receives every event (set in GameCanvas.initGame). */
    public static GameCanvas owner;

    private static final int PAPER = 0xF0E6C8;
    private static final int MARK = 0xD8B070;
    private static final int INK = 0x402010;

    public byte variant;
    /** Edge mask (8 left, 4 right, 2 top, 1 bottom); for variant 17 the number of real rows. */
    public int style;
    public int width;
    public int height;
    /** Added to the y given to setPosition or addChild. */
    public int offsetY;
    public int inset = 4;
    /** Container height (0: the map view). */
    public int maxHeight;
    public int index;
    /** Tag read by handleAction on the tutorial dialogs. */
    public int choice;
    /** Variant 17 rows {item, count}. */
    public byte[][] data;
    /** Variant 20: item shown (-2 unset, -1 none held) and its count. */
    public int shownItem = -2;
    public int shownCount;
    public int textColor = INK;
    public int borderColor = INK;
    /** boxed or framed: a child text gets a frame. */
    public boolean boxed;
    public boolean framed;
    // Set by the game; the plain drawing does not need them (every text wraps, every
    // container has a background, the arrow keys move between several lists).
    public boolean shown;
    public boolean wrap;
    public boolean modal;
    public boolean dirty;
    public int layoutMode;
    public int alignment;
    /** Speech box: 1 portrait on the left, -1 on the right. */
    public int direction = 1;
    /** Milliseconds before the dialog closes by itself (to returnTo, else the game); -1 waits for keys. */
    public int timer = -1;
    /** Screen shown on back or when the timer ends. */
    public BaseCanvas returnTo;

    private int posX;
    private int posY;
    private int posAnchor;
    private boolean confirmOn;
    private boolean backOn = true;
    private String title;
    private String body;
    private boolean autoHeight;
    private String[] lines = new String[0];
    private String[] items;
    private Icon[] icons;
    private int rowH;
    private int speaker = -1;
    private int page;
    private byte[][] map;
    private Vector units;
    private Vector children;
    private Dialog parent;
    private int focus;

    public Dialog(byte variant, int style) {
        this.variant = variant;
        this.style = style;
        rowH = font().getHeight() + 4;
        width = viewWidth();
        confirmOn = variant == 0 || variant == 24;
        if (variant == 15) {
            children = new Vector();
            height = viewHeight();
        } else if (variant == 12 || variant == 17) {
            height = 2 * rowH + 2 * inset;
        } else if (variant == 20) {
            height = rowH + 2 * inset;
        } else if (variant == 44) {
            width -= 10;
            height = Math.max(1, rows()) * rowH + 2 * inset;
        } else if (variant == 9) {
            width = screenWidth;
            height = screenHeight;
        }
    }

    // ---- set-up ----

    /** Text box: title (may be null) above text, wrapped to width; height -1 fits the text. */
    public void setText(String title, String text, int width, int height) {
        this.title = title;
        this.body = text;
        this.width = width;
        autoHeight = height < 0;
        if (!autoHeight) {
            this.height = height;
        }
        layout();
    }

    /** Speech box text with the speaker's portrait frame. */
    public void setText(String text, int width, int height, byte speaker) {
        this.speaker = speaker;
        page = 0;
        setText(null, text, width, height);
    }

    /** Main menu centred on (x, y). */
    public void setMenu(String[] items, int x, int y) {
        this.items = items;
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            w = Math.max(w, font().stringWidth(items[i]));
        }
        width = w + 6 * inset;
        height = items.length * rowH + 2 * inset;
        setPosition(x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Icon menu, 100 px wide, top-left at (x, y). */
    public void setItems(String[] labels, Icon[] icons, int x, int y, int rowH) {
        this.items = labels;
        this.icons = icons;
        this.rowH = rowH;
        width = 100;
        height = labels.length * rowH + 2 * inset;
        setPosition(x, y, 0);
    }

    /** Spinner showing options[index]; height -1 is one row. */
    public void setOptions(String[] options, int width, int height) {
        this.items = options;
        this.width = width;
        this.height = height < 0 ? rowH + 2 * inset : height;
    }

    /** Mini-map of the tile grid map[col][row] with the units of the Vector. */
    public void setMap(int width, int height, byte[][] map, Vector units) {
        this.width = width;
        this.height = height;
        this.map = map;
        this.units = units;
    }

    /** Places child at (x, y) of this container, by the anchor's HCENTER/RIGHT/VCENTER/BOTTOM bits. */
    public void addChild(Dialog child, int x, int y, int anchor) {
        child.parent = this;
        child.setPosition(x, y, anchor);
        children.addElement(child);
    }

    /** Re-wraps the text after a change. */
    public void layout() {
        if (variant != 7 && variant != 10) {
            return;
        }
        Vector v = new Vector();
        addLines(v, title);
        addLines(v, body);
        lines = new String[v.size()];
        v.copyInto(lines);
        if (autoHeight) {
            height = lines.length * font().getHeight() + 2 * inset;
        }
    }

    private void addLines(Vector v, String s) {
        if (s == null) {
            return;
        }
        String[] w = wrapText(s, width - 2 * inset, font(), false);
        for (int i = 0; i < w.length; i++) {
            v.addElement(w[i]);
        }
    }

    /** which 0: confirm (left soft key, fire); which 1: back (right soft key). */
    public void enableKey(byte which, boolean on) {
        if (which == 0) {
            confirmOn = on;
        } else {
            backOn = on;
        }
    }

    /** Sets the return target; back is on while it is not null. */
    public void setReturnTo(BaseCanvas back) {
        returnTo = back;
        backOn = true;
    }

    /** Places the dialog on the screen (or in its container) by the anchor bits. */
    public void setPosition(int x, int y, int anchor) {
        posX = x;
        posY = y;
        posAnchor = anchor;
    }

    // ---- keys ----

    public void tick() throws Exception {
        if (variant == 7 && host.current != this) {
            // A speech box from dialogStack holds the game until it is read.
            host.show(this);
        }
        if (variant == 7 && owner.cutsceneState == 1 && host.keyPressed(32)) {
            // Key 0 skips the cutscene, and its speech boxes go with it.
            dialogStack.removeAllElements();
            owner.skipCutscene();
            host.show(owner);
            return;
        }
        if (timer > 0) {
            timer -= 50;
            if (timer <= 0) {
                host.show(returnTo != null ? returnTo : owner);
            }
            return;
        }
        if (variant == 7 || variant == 9) {
            if (!host.anyKeyPressed()) {
                return;
            }
            host.clearKeys();
            if (variant == 7) {
                page++;
                if (page * pageLines() < lines.length) {
                    return;
                }
                dialogStack.removeElement(this);
            }
            send(this, 0, null);
            if (host.current == this) {
                host.show(owner);
            }
            return;
        }
        Vector f = targets();
        int n = f.size();
        if (focus >= n) {
            focus = 0;
        }
        Dialog t = n > 0 ? (Dialog) f.elementAt(focus) : null;
        if (pressed(1)) {
            if (n > 1) {
                focus = (focus + n - 1) % n;
            } else if (t != null) {
                t.move(-1);
            }
        }
        if (pressed(2)) {
            if (n > 1) {
                focus = (focus + 1) % n;
            } else if (t != null) {
                t.move(1);
            }
        }
        if (pressed(4) && t != null) {
            t.move(-1);
        }
        if (pressed(8) && t != null) {
            t.move(1);
        }
        boolean ok = pressed(16) | pressed(1024);
        boolean back = pressed(2048);
        if (ok && confirmOn) {
            send(this, 0, (variant == 0 || variant == 24) && index < rows() ? items[index] : null);
        } else if (back && backOn && returnTo != null) {
            send(this, 1, null);
            if (host.current == this) {
                host.show(returnTo);
            }
        }
    }

    private static boolean pressed(int mask) {
        if (!host.keyPressed(mask)) {
            return false;
        }
        host.clearKey(mask);
        return true;
    }

    /** The dialogs the arrow keys move: this one, or the container's lists and spinners. */
    private Vector targets() {
        Vector v = new Vector();
        if (children == null) {
            if (rows() > 0) {
                v.addElement(this);
            }
        } else {
            for (int i = 0; i < children.size(); i++) {
                Dialog c = (Dialog) children.elementAt(i);
                if (c.rows() > 0) {
                    v.addElement(c);
                }
            }
        }
        return v;
    }

    private void move(int d) {
        int n = rows();
        index = (index + d + n) % n;
        if (variant == 12 || variant == 14 || variant == 17) {
            send(this, d < 0 ? 2 : 3, null);
        }
    }

    private static void send(Dialog d, int code, String label) {
        if (owner == null) {
            return;
        }
        try {
            owner.handleAction(d, d.index, label, (byte) code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int rows() {
        switch (variant) {
            case 0:
            case 14:
            case 24:
                return items == null ? 0 : items.length;
            case 12:
                return GameCanvas.itemPrices.length;
            case 17:
                return style;
            case 44:
                return actions().length;
            default:
                return 0;
        }
    }

    private static byte[] actions() {
        if (owner == null || owner.selectedUnit == null || owner.selectedUnit.actions == null) {
            return new byte[0];
        }
        return owner.selectedUnit.actions;
    }

    private String rowText(int i) {
        switch (variant) {
            case 12:
                return itemName(i) + " " + GameCanvas.itemPrices[i];
            case 17:
                return data == null || i >= data.length ? "" : itemName(data[i][0]) + " x" + data[i][1];
            case 44:
                int a = actions()[i];
                return a >= 0 && a < GameCanvas.actionNames.length ? GameCanvas.actionNames[a] : String.valueOf(a);
            default:
                return items[i];
        }
    }

    /** An item's description up to its first colon. */
    private static String itemName(int item) {
        if (item < 0 || item >= GameCanvas.itemDescriptions.length) {
            return "";
        }
        String s = GameCanvas.itemDescriptions[item];
        int c = s.indexOf('\uff1a');
        if (c < 0) {
            c = s.indexOf(':');
        }
        return c > 0 ? s.substring(0, c) : s;
    }

    // ---- drawing ----

    public void draw(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font());
        if (variant == 0) {
            owner.menuBgImage0.draw(g, 0, 0);
        }
        paintBody(g, true);
        if (variant == 7 || variant == 9 || timer > 0) {
            return;
        }
        if (confirmOn) {
            drawHint(g, "\u786e\u5b9a", 0, Graphics.LEFT);
        }
        if (backOn && returnTo != null) {
            drawHint(g, "\u8fd4\u56de", screenWidth, Graphics.RIGHT);
        }
    }

    private static void drawHint(Graphics g, String s, int x, int anchor) {
        Font f = font();
        int w = f.stringWidth(s) + 6;
        int h = f.getHeight() + 2;
        int y = viewHeight() - h;
        int l = anchor == Graphics.LEFT ? x : x - w;
        drawBox(g, l, y, w, h, 15, PAPER, INK, 0, 0);
        g.setColor(INK);
        GameUtil.drawString(g, s, l + 3, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    private void paintBody(Graphics g, boolean active) {
        if (variant == 15 && maxHeight > 0) {
            height = maxHeight;
        }
        int l = left();
        int t = top();
        int w = width;
        int h = height;
        int fh = font().getHeight();
        if (variant == 9) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            GameUtil.drawString(g, stageName(), screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (variant == 15) {
            drawBox(g, l, t, w, h, 15, PAPER, borderColor, 0, 0);
            Vector f = targets();
            Dialog on = focus < f.size() ? (Dialog) f.elementAt(focus) : null;
            for (int i = 0; i < children.size(); i++) {
                Dialog c = (Dialog) children.elementAt(i);
                c.paintBody(g, c == on);
            }
            return;
        }
        if (variant == 8) {
            paintMap(g, l, t);
            return;
        }
        if (parent == null) {
            drawBox(g, l, t, w, h, 15, PAPER, borderColor, 0, 0);
        } else if (boxed || framed) {
            g.setColor(borderColor);
            g.drawRect(l, t, w - 1, h - 1);
        }
        if (variant == 7 && speaker >= 0 && owner != null && owner.portraitSprite != null) {
            Sprite p = owner.portraitSprite;
            p.draw(g, speaker, direction < 0 ? l + w - p.width : l, t - p.height, Graphics.LEFT | Graphics.TOP);
        }
        g.clipRect(l, t, w, h);
        g.setColor(textColor);
        if (variant == 7) {
            int first = page * pageLines();
            for (int i = 0; i < pageLines() && first + i < lines.length; i++) {
                GameUtil.drawString(g, lines[first + i], l + inset, t + 2 + i * fh, Graphics.LEFT | Graphics.TOP);
            }
        } else if (variant == 10) {
            if (lines.length == 1) {
                GameUtil.drawString(g, lines[0], l + w / 2, t + (h - fh) / 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                for (int i = 0; i < lines.length; i++) {
                    GameUtil.drawString(g, lines[i], l + inset, t + inset + i * fh, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (variant == 20) {
            String s = shownItem >= 0 ? itemName(shownItem) + " x" + shownCount : shownItem == -1 ? "-" : "";
            GameUtil.drawString(g, s, l + inset, t + (h - fh) / 2, Graphics.LEFT | Graphics.TOP);
        } else if (variant == 14) {
            if (active && parent != null) {
                g.setColor(MARK);
                g.fillRect(l + 1, t + 1, w - 2, h - 2);
            }
            int y = t + (h - fh) / 2;
            g.setColor(textColor);
            GameUtil.drawString(g, "<", l + inset, y, Graphics.LEFT | Graphics.TOP);
            GameUtil.drawString(g, ">", l + w - inset, y, Graphics.RIGHT | Graphics.TOP);
            if (index >= 0 && index < rows()) {
                GameUtil.drawString(g, items[index], l + w / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            int n = rows();
            for (int i = 0; i < n; i++) {
                int y = t + inset + i * rowH;
                if (i == index && active) {
                    g.setColor(MARK);
                    g.fillRect(l + 2, y, w - 4, rowH);
                }
                int x = l + inset + 2;
                if (icons != null && i < icons.length && icons[i] != null) {
                    icons[i].draw(g, x, y + (rowH - icons[i].height) / 2);
                    x += icons[i].width + 4;
                }
                g.setColor(textColor);
                if (variant == 0) {
                    GameUtil.drawString(g, rowText(i), l + w / 2, y + (rowH - fh) / 2, Graphics.HCENTER | Graphics.TOP);
                } else {
                    GameUtil.drawString(g, rowText(i), x, y + (rowH - fh) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintMap(Graphics g, int l, int t) {
        if (map == null || map.length == 0) {
            return;
        }
        int cols = map.length;
        int mapRows = map[0].length;
        int cell = Math.max(1, Math.min(width / cols, height / mapRows));
        int ox = l + (width - cell * cols) / 2;
        int oy = t + (height - cell * mapRows) / 2;
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < mapRows; r++) {
                int v = 0x60 + ((map[c][r] & 0xFF) * 23 & 0x7F);
                g.setColor(v << 16 | v << 8 | v);
                g.fillRect(ox + c * cell, oy + r * cell, cell, cell);
            }
        }
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            LevelInfo u = (LevelInfo) units.elementAt(i);
            if (u.row < 0 || u.state == 3) {
                continue;
            }
            g.setColor(u.side == 0 ? 0x2040FF : 0xFF2020);
            g.fillRect(ox + u.col * cell + 1, oy + u.row * cell + 1, Math.max(1, cell - 2), Math.max(1, cell - 2));
        }
        g.setColor(borderColor);
        g.drawRect(ox, oy, cell * cols - 1, cell * mapRows - 1);
    }

    private int pageLines() {
        return Math.max(1, (height - 4) / font().getHeight());
    }

    private int left() {
        int l = (parent != null ? parent.left() : 0) + posX;
        if ((posAnchor & Graphics.HCENTER) != 0) {
            return l - width / 2;
        }
        if ((posAnchor & Graphics.RIGHT) != 0) {
            return l - width;
        }
        return l;
    }

    private int top() {
        int t = (parent != null ? parent.top() : 0) + posY + offsetY;
        if ((posAnchor & Graphics.VCENTER) != 0) {
            return t - height / 2;
        }
        if ((posAnchor & Graphics.BOTTOM) != 0) {
            return t - height;
        }
        return t;
    }

    private static String stageName() {
        int s = owner != null ? owner.stage : 0;
        return s >= 0 && s < GameCanvas.levelNames.length ? GameCanvas.levelNames[s] : "";
    }

    private static Font font() {
        return GameUtil.smallFont != null ? GameUtil.smallFont : Font.getDefaultFont();
    }

    private static int viewWidth() {
        return owner != null && owner.viewWidth > 0 ? owner.viewWidth : screenWidth;
    }

    private static int viewHeight() {
        return owner != null && owner.viewHeight > 0 ? owner.viewHeight : screenHeight;
    }

    // ---- drawing helpers for the game ----

    /** Fills a bar in the current colour. */
    public static void fillBar(Graphics g, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Box filled with colour fill, with the edges of mask style (8 left, 4 right, 2 top, 1 bottom)
     * in colour edge (white when edge equals fill). k and l are not used.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int style, int fill, int edge, int k, int l) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(edge == fill ? 0xFFFFFF : edge);
        if ((style & 2) != 0) {
            g.drawLine(x, y, x + w - 1, y);
        }
        if ((style & 1) != 0) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        if ((style & 8) != 0) {
            g.drawLine(x, y, x, y + h - 1);
        }
        if ((style & 4) != 0) {
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }
}
