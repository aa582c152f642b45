import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas {

    static final byte GFX_ASSETS = 0x1;
    static final byte GFX_LEVEL = 0x2;

    public Display display;
    public byte phase;
    public int currentCell;
    public int cooldown;
    public boolean active;
    private static final int INTRO_FRAMES = 16;
    private static final int SHAKE_INTERVAL = 10;
    private static final int FINISH_DELAY = 300;
    private static final int BAR_HEIGHT = 50;
    public static byte tileSize = 32;
    public Fighter leftFighter;
    public Fighter rightFighter;
    public LevelInfo attacker;
    public LevelInfo defender;
    public long frameCounter;
    public boolean finished;
    public boolean introActive;
    public int endCounter;
    public boolean twoFighters;
    public long finishTime;
    public Vector items;
    public Vector effectList;
    public int stage;
    public int halfHeight;
    public int centerX;
    public Sprite propertyPanel;
    public boolean shaking;
    public long shakeDuration;
    public long shakeStart;
    public boolean redrawRequested;
    public int screenWidth;
    public int camX;
    public int pixelHeight;
    public int clipHeight;
    public static int bufferSize = 2048;

    private void resetState() {
        active = true;
        currentCell = 0;
        cooldown = 20;
    }

    private void startRound(LevelInfo attacker, LevelInfo defender) throws Exception {
        System.gc();
        clipHeight = BAR_HEIGHT * 2;
        introActive = true;
        endCounter = 0;
        finished = false;
        this.attacker = attacker;
        this.defender = defender;
        leftFighter = new Fighter(this, attacker, null, display);
        rightFighter = new Fighter(this, defender, leftFighter, display);
        // The right fighter receives leftFighter through its constructor, so the back link can
        // only be set here, once both exist.
        leftFighter.previous = rightFighter;
        attacker.engage(defender);
        // The defender strikes back only if the attacker's kind is not 1, the defender covers the
        // attacker's cell, and stage is nonzero; twoFighters records this for the rest of the
        // round.
        if (attacker.kind != 1 && defender.covers(attacker.cellX, attacker.cellY) && stage != 0) {
            defender.engage(attacker);
            twoFighters = true;
        } else {
            twoFighters = false;
        }
        leftFighter.targetLevel = (byte) attacker.level;
        rightFighter.targetLevel = (byte) defender.level;
        phase = GFX_LEVEL;
        Prefs.set(0, 1);
    }

    public final void addItem(Sprite node) {
        items.addElement(node);
    }

    private void removeItem(Sprite node) {
        items.removeElement(node);
    }

    private void updateFrame() throws Exception {
        if (shaking && frameCounter - shakeStart >= shakeDuration) {
            shaking = false;
        }

        for (int i = 0; i < items.size(); i++) {
            ((Sprite) items.elementAt(i)).tick();
        }

        // Dead sprites are dropped only after every sprite has ticked this frame.
        for (int i = 0; i < items.size(); i++) {
            Sprite sprite;
            if (!(sprite = (Sprite) items.elementAt(i)).alive) {
                removeItem(sprite);
            }
        }
        leftFighter.update();
        rightFighter.update();

        // Check if the intro animation is still active
        if (introActive) {
            endCounter++;
            // The intro runs for INTRO_FRAMES (16) updates, and the left fighter starts on the
            // last one.
            if (endCounter >= INTRO_FRAMES) {
                introActive = false;
                leftFighter.start();
            }
            redrawRequested = true;
            // Skip other logic
        } else {
            // Only proceed once the intro animation is over

            if (finished) {
                // The delay is counted in frameCounter steps from when finished was set, here 300.
                if ((frameCounter - finishTime) >= FINISH_DELAY) {
                    items.removeAllElements();
                    rightFighter = null;
                    leftFighter = null;
                    effectList = new Vector();
                    finishRound();
                    phase = GFX_ASSETS;
                    BaseCanvas.audio.resume();
                }
            } else if (leftFighter.finished) {
                // The right fighter acts only after the left one is finished; the started check
                // keeps start() to a single call.
                if (twoFighters && rightFighter.targetLevel > 0) {
                    if (!rightFighter.started) {
                        rightFighter.start();
                    }
                    if (rightFighter.finished) {
                        finished = true;
                        finishTime = frameCounter;
                        centerX = canvasHeight;
                    }
                } else {
                    finished = true;
                    finishTime = frameCounter;
                    Prefs.save();
                }
            }
        }
    }

    private void paintScene(Graphics g) {
        int offX = 0, offY = 0;
        if (shaking) {
            // Java's remainder keeps the shake offsets within ±9 horizontally and ±2 vertically,
            // even for a negative random value.
            offX = Prefs.nextRandom() % SHAKE_INTERVAL;
            offY = Prefs.nextRandom() % 3;
        }
        // This draws a band of clipHeight (100) rows centred on halfHeight; with halfHeight 160 it
        // covers rows 110 to 209.
        g.translate(0, halfHeight - BAR_HEIGHT);
        g.setClip(0, 0, screenWidth, clipHeight);
        leftFighter.draw(g, offX, offY);
        if (leftFighter.finished && twoFighters && rightFighter.targetLevel > 0) {
            rightFighter.draw(g, offX, offY);
        }
        // filter sprites
        Vector temp = new Vector(items.size());
        for (int i = 0; i < items.size(); i++) {
            Sprite base;
            if ((base = (Sprite) items.elementAt(i)).visible) {
                temp.addElement(base);
            }
            if (0 == temp.size()) {
                temp.addElement(base);
            }
        }
        items = temp;
        for (int i = 0; i < items.size(); i++) {
            Sprite base;
            base = (Sprite) items.elementAt(i);
            base.paint(g, 0, base.offsetY);
        }

        // The translation and full clip are undone before the stats and fade are drawn in screen
        // coordinates.
        g.translate(0, -(halfHeight - BAR_HEIGHT));
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (redrawRequested) {
            redrawRequested = false;
            // Stats sit 70 rows above and 50 rows below halfHeight, so with halfHeight 160 they
            // are at y 90 and 210.
            drawStats(g, leftFighter.stageData, rightFighter.stageData, halfHeight - (BAR_HEIGHT + 20), 0);
            drawStats(g, rightFighter.stageData, leftFighter.stageData, halfHeight + BAR_HEIGHT, 1);
        }

        if (introActive) {
            drawFadeBands(g, 0, endCounter, INTRO_FRAMES, 1, 1, 0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * The duration is compared against frameCounter differences in updateFrame.
     */
    public final void startShake(int durationMs) {
        shaking = true;
        shakeDuration = durationMs;
        shakeStart = frameCounter;
    }

}
