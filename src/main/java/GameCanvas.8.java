import java.util.Vector;

/**
 * Game screen that also runs each stage's scripted sequence. runStep advances it one step per
 * call, using cooldown, pending cursor tiles and poll conditions to decide when the next step may
 * run.
 */
public final class GameCanvas extends BaseCanvas {
    /**
     * Held in a byte, so values above 127 would not fit.
     */
    public static byte tileSize = 32;
    public int centerX;
    public static int bufferSize = 2048;
    /**
     * getText runs once per construction, filling five labels in this order.
     */
    public String[] labels = {getText(7), getText(8), getText(9), getText(10), getText(11)};
    public Sprite cursor;
    /**
     * getText runs during class initialization here, so whatever it reads must be available before
     * GameCanvas is first used.
     */
    public static String[] hintTexts = {getText(53), getText(54)};
    public static short[] costs = {20, 50};
    public Sprite[] sprites;
    public byte[][] frameData;
    public String[] cellNames;
    public int pixelWidth;
    public int pixelHeight;
    public int currentLayer;
    public Sprite shadowSprite;
    public Sprite effectSprite2;
    public Sprite hitSprite;
    public int cursorCol;
    public int cursorRow;
    public byte mode;
    public long clock;
    public int stage;
    public boolean dirty;
    public Vector unitList;
    public long dialogStart;
    /**
     * Zeroed by beginPhase when exitState is 6. Stage 9 abandons the script once it exceeds 30
     * past step 10.
     */
    public short counter;
    public LevelInfo[] units;
    public LevelInfo[][] cellGroups;
    public int[] unitCounts;
    public int[] cellValues;
    public LevelInfo pendingPiece;
    public byte phase;
    public boolean endingPending;
    public int endCounter;
    public Dialog briefing;
    public boolean autosaved;
    public boolean bannerActive;
    public String helpText;
    public int maxStep;
    public Vector actionQueue;
    /**
     * Calls left before the next scripted step runs. runStep counts it down even while the script
     * is paused.
     */
    public int cooldown;
    public Dialog backgroundScreen;
    /**
     * Step index within the current stage's script. It is -1 after endSequence, which stops
     * runStep.
     */
    public int currentCell;
    /**
     * Set only after stage 9's confirmation; it chooses that stage's retry point.
     */
    public boolean skipFlag;
    public boolean active;
    /**
     * -1 when no cursor target is pending. Otherwise runStep holds the script until isTileAt
     * reports this tile, then resets both coordinates to -1.
     */
    public int pendingX;
    public int pendingY;
    public int actionIndex;
    private boolean isInitDone;
    /**
     * Cleared by beginPhase; the steps after each beginPhase wait for it.
     */
    private boolean confirmed;
    /**
     * beginPhase keeps unitList and zeroes counter only when this is 6.
     */
    private byte exitState;
    public Dialog dialogScreen;
    /**
     * Recomputed on each poll in stage 0's hint steps, and reset to false whenever a new hint
     * label is built.
     */
    private boolean hintDone;
    private boolean exited;
    private int selectRow;
    private Sprite cursorHint;
    private boolean needsRepaint;
    public LevelInfo leftUnit;
    public LevelInfo rightUnit;
    public LevelInfo centerUnit;
    public LevelInfo cursorUnit;
    /**
     * Scripts zero it before handing control elsewhere and then poll it. Some steps wait for 1 and
     * others, after adjustDifficulty, for 0.
     */
    public int dataFlags;

    // Advances the scripted sequence of the current stage by one step.
    private void runStep() throws Exception {
        // wait until the step's delay has run out
        if (this.cooldown > 0) {
            this.cooldown--;
            // The step runs in the same call that brings the cooldown to 0. For example, cooldown
            // = 5 makes four calls return, and the fifth call decrements to 0 and runs the next
            // step. A cooldown of 1 costs no waiting call at all.
            if (this.cooldown > 0)
                return;
        }
        if (this.active) {
            // The ending is started only once, because currentCell becomes 1 here. Later calls
            // with active set skip this block and return without running any scripted step.
            if (this.currentCell == 0) {
                this.endingPending = true;
                this.endCounter = 0;
                this.mode = 11;
                this.currentCell = 1;
            }
            return;
        }
        // While phase is anything other than 1 the script is paused, but the cooldown above has
        // already been ticked. A long delay can therefore run out during the pause.
        if (this.phase != 1)
            return;
        // endSequence sets currentCell to -1, which stops every scripted step from then on. The
        // cooldown still counts down because it is handled above this test.
        if (this.currentCell != -1) {
            // wait until the cursor has reached the queued tile
            if (this.pendingX != -1) {
                // The tile wait comes after the cooldown check, so a step queued with both must
                // pass the countdown and the cursor arrival. Until isTileAt holds, no scripted
                // step runs and currentCell stays put.
                if (!this.isTileAt(this.pendingX, this.pendingY))
                    return;
                this.pendingX = -1;
                this.pendingY = -1;
            }
            // Starts true and is cleared when the run must be abandoned. resetState then takes the
            // place of the scripted step for this call.
            boolean whatHack = true;
            if (this.stage == 2 && this.stage == 1) {
                if (this.countUnits(-1, -1, (byte) 0) == 0) {
                    whatHack = false;
                }
            } else if (this.mode != 11) {
                // Outside mode 11, any of the first unitCounts[0] entries of group 0 being in
                // state 3 abandons the script through resetState instead of running this step.
                for (int i = 0; i < this.unitCounts[0]; i++) {
                    if (this.cellGroups[0][i].state == 3) {
                        whatHack = false;
                        break;
                    }
                }
                // In stage 9, once past step 10, a counter above 30 also abandons the script.
                // beginPhase zeroes counter for that stage because exitState is set to 6 first.
                if (this.stage == 9 && this.currentCell > 10 && this.counter > 30)
                    whatHack = false;
            }
            if (!whatHack) {
                resetState();
                return;
            }
            if (stage == 0) {
                // Each stage is a switch on currentCell. A case that ends in return without
                // changing currentCell is a poll that repeats on every call until its condition
                // holds. A currentCell value with no case does nothing and is never advanced here.
                switch (currentCell) {
                    case 0:
                        currentCell++;
                        break;
                    case 1:
                        screenManager.show(backgroundScreen);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 2:
                        bannerActive = true;
                        cooldown = 30;
                        currentCell++;
                        break;
                    case 3:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 4:
                        leftUnit.moveTo(9, 4, false);
                        cooldown = 38;
                        currentCell++;
                        break;
                    case 5:
                        createMessage(getText(0x81), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 6:
                        createMessage(getText(0x82), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 7:
                        createMessage(getText(0x83), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 8:
                        createMessage(getText(0x84), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 9:
                        createMessage(getText(0x85), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 10:
                        createMessage(getText(0x86), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 11:
                        createMessage(getText(0x87), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 12:
                        createMessage(getText(0x88), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 13:
                        createMessage(getText(0x89), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 14:
                        createMessage(getText(0x8A), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 15:
                        createMessage(getText(0x8B), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 16:
                        leftUnit.moveTo(9, 15, false);
                        cooldown = 35;
                        currentCell++;
                        break;
                    case 17:
                        createMessage(getText(0x8C), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 18:
                        rightUnit.moveTo(9, 4, false);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 19:
                        createMessage(getText(0x8D), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 20:
                        createMessage(getText(0x8E), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 21:
                        createMessage(getText(0x8F), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 22:
                        createMessage(getText(0x90), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 23:
                        rightUnit.moveTo(9, 12, false);
                        cooldown = 30;
                        currentCell++;
                        break;
                    case 24:
                        // currentCell is not changed here, so this step repeats on every call
                        // until other code moves it on. The step after it then polls dataFlags.
                        adjustDifficulty();
                        return;
                    case 25:
                        if (dataFlags == 0) {
                            beginPhase((byte) 1);
                            exitState = 0;
                            currentCell++;
                        }
                        return;
                    case 26:
                        // beginPhase cleared confirmed, so this waits for a fresh confirmation
                        // after the phase began. queueStep then advances currentCell and the next
                        // step waits for the cursor.
                        if (confirmed) {
                            cooldown = 5;
                            queueStep(11, 6);
                        }
                        return;
                    case 27:
                        bannerActive = true;
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 28:
                        centerUnit.moveTo(9, 5, false);
                        cooldown = 30;
                        currentCell++;
                        break;
                    case 29:
                        createMessage(getText(0x91), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 30:
                        createMessage(getText(0x92), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 31:
                        createMessage(getText(0x93), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 32:
                        centerUnit.moveTo(9, -1, false);
                        cooldown = 25;
                        currentCell++;
                        break;
                    case 33:
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 34:
                        maxStep = 12;
                        LevelInfo.viewMode = LevelInfo.defaultViewMode;
                        mode = 0;
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 35:
                        createMessage(getText(0x94), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 36:
                        createMessage(getText(0x95), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 37:
                        // currentCell is left at 37 with no cooldown, so the label is built and
                        // shown again on each call until other code moves currentCell on.
                        // setOwner(this) ties the dialog to this canvas, unlike the hint labels
                        // below, which get a null owner.
                        dialogScreen = createLabel(null, getText(0x96), centerX, -1);
                        dialogScreen.setFlag((byte) 0, true);
                        dialogScreen.top += dialogScreen.spacing;
                        dialogScreen.anchor = 3;
                        dialogScreen.setOwner(this);
                        screenManager.show(dialogScreen);
                        break;
                    case 38:
                        createMessage(getText(0x98), (byte) 2, (byte) -1);
                        cooldown = 5;
                        queueStep(10, 7);
                        break;
                    case 39:
                        dialogScreen =
                                createLabel(null, getText(0x97), centerX >> 1, -1);
                        hintDone = false;
                        dialogScreen.setFlag((byte) 0, true);
                        dialogScreen.anchor = 1;
                        dialogScreen.setOwner((BaseCanvas) null);
                        currentCell++;
                        break;
                    case 40:
                        // This step sets a cooldown but does not advance currentCell, so once the
                        // delay runs out it shows the dialog again. Moving past it is left to
                        // other code, as with steps 41 and 46.
                        screenManager.show(dialogScreen);
                        autosaved = true;
                        dirty = true;
                        // Each coordinate is 24 times the tile tested in the next step: 288 =
                        // 12*24 and 192 = 8*24 match cursorCol 12, cursorRow 8. The same holds for
                        // (264, 144) and (11, 6), (264, 192) and (11, 8), and (264, 168) and (11,
                        // 7).
                        cursorHint.placeAt(288, 192);
                        cooldown = 10;
                        break;
                    case 41:
                        // the hint is done once the cursor stands on the marked tile
                        if (cursorCol == 12 && cursorRow == 8) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 42:
                        createMessage(getText(0x99), (byte) 2, (byte) -1);
                        dirty = false;
                        autosaved = false;
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 43:
                        dialogScreen =
                                createLabel(null, getText(0x97), centerX >> 1, -1);
                        hintDone = false;
                        dialogScreen.setFlag((byte) 0, true);
                        dialogScreen.anchor = 1;
                        dialogScreen.setOwner((BaseCanvas) null);
                        currentCell++;
                        break;
                    case 44:
                        screenManager.show(dialogScreen);
                        cursorHint.placeAt(264, 144);
                        autosaved = true;
                        dirty = true;
                        cooldown = 10;
                        break;
                    case 45:
                        if (cursorCol == 11 && cursorRow == 6) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 46:
                        return;
                    case 47:
                        // Holds the script while a piece is still pending. The dirty and autosaved
                        // flags raised when the hint was shown are only cleared after that.
                        if (pendingPiece != null) {
                            return;
                        }
                        dirty = false;
                        autosaved = false;
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 48:
                        createMessage(getText(0x9A), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 49:
                        createMessage(getText(0x9B), (byte) 2, (byte) 1);
                        queueStep(13, 8);
                        cooldown = 10;
                        break;
                    case 50:
                        dialogScreen =
                                createLabel(null, getText(0x97), centerX >> 1, -1);
                        hintDone = false;
                        dialogScreen.setFlag((byte) 0, true);
                        dialogScreen.anchor = 1;
                        dialogScreen.setOwner((BaseCanvas) null);
                        currentCell++;
                        break;
                    case 51:
                        cursorHint.placeAt(264, 192);
                        screenManager.show(dialogScreen);
                        autosaved = true;
                        dirty = true;
                        cooldown = 10;
                        break;
                    case 52:
                        if (cursorCol == 11 && cursorRow == 8) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 53:
                        return;
                    case 54:
                        if (pendingPiece != null) {
                            return;
                        }
                        cooldown = 15;
                        dirty = false;
                        autosaved = false;
                        currentCell++;
                        break;
                    case 55:
                        // Set before the message, so cursorUnit is limited for the rest of this
                        // stage's script.
                        cursorUnit.maxStep = 0;
                        createMessage(getText(0x9C), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 56:
                        queueStep(8, 7);
                        cooldown = 5;
                        break;
                    case 57:
                        dialogScreen =
                                createLabel(null, getText(0x97), centerX >> 1, -1);
                        hintDone = false;
                        dialogScreen.setFlag((byte) 0, true);
                        dialogScreen.anchor = 1;
                        dialogScreen.setOwner((BaseCanvas) null);
                        currentCell++;
                        break;
                    case 58:
                        cursorHint.placeAt(264, 168);
                        screenManager.show(dialogScreen);
                        autosaved = true;
                        dirty = true;
                        cooldown = 10;
                        break;
                    case 59:
                        if (cursorCol == 11 && cursorRow == 7) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 60:
                        return;
                    case 61:
                        if (pendingPiece != null) {
                            return;
                        }
                        cooldown = 15;
                        dirty = false;
                        autosaved = false;
                        currentCell++;
                        break;
                    case 62:
                        createMessage(getText(0x9D), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 63:
                        createMessage(getText(0x9E), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 64:
                        // exited is cleared before endSequence runs, so it is already false when
                        // the ending label is shown.
                        exited = false;
                        endSequence();
                        break;
                }
            } else if (stage == 1) {
                switch (currentCell) {
                    case 0:
                        currentLayer = 1;
                        currentCell++;
                        break;
                    case 1:
                        screenManager.show(backgroundScreen);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 2:
                        bannerActive = true;
                        cooldown = 30;
                        // Stage 1 runs 0 to 2, then jumps to 64 through 80. Step 80 returns to 3,
                        // and 3 to 7 continue at 13 through 18. Steps 8 to 12 and 73 to 75 are
                        // never visited by this ordering.
                        currentCell = 64;
                        break;
                    case 3:
                        queueStep(6, 3);
                        cooldown = 25;
                        break;
                    case 4:
                        queueStep(11, 8);
                        cooldown = 25;
                        break;
                    case 5:
                        queueStep(17, 5);
                        cooldown = 25;
                        break;
                    case 6:
                        queueStep(11, 16);
                        cooldown = 25;
                        break;
                    case 7:
                        cooldown = 10;
                        // Skips straight to 13. Steps 8 to 12 have no case in this stage.
                        currentCell = 13;
                        break;
                    case 13:
                        createMessage(getText(0xA4), (byte) 3, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 14:
                        createMessage(getText(0xA5), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 15:
                        openPanel();
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 16:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            cooldown = 10;
                            currentCell++;
                        }
                        return;
                    case 17:
                        createMessage(getText(0xA6), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 18:
                        endSequence();
                        break;
                    case 19:
                        // Retry entry: resetTurn, then back to the wait at step 16. That wait
                        // reopens no panel; it only polls countUnits.
                        resetTurn();
                        currentCell = 16;
                        break;
                    case 20:
                        // Steps 20 to 26 each show one item and then return to 19, so every path
                        // through them ends in resetTurn and the wait at 16.
                        createMessage(getText(0xF7), (byte) 10, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 21:
                        currentCell = 19;
                        break;
                    case 22:
                        createMessage(getText(0xF8), (byte) 10, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 23:
                        currentCell = 19;
                        break;
                    case 24:
                        createMessage(getText(0xF9), (byte) 10, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 25:
                        Dialog label =
                                createLabel(null, getText(0xFA), labelX, 1000);
                        screenManager.show(label);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 26:
                        // Adds 3 to the first stat of units[0] on this path before the retry at
                        // 19. Each pass through 24 to 26 adds it again.
                        units[0].stats[0] += 3;
                        currentCell = 19;
                        break;
                    case 64:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 65:
                        currentCell++;
                        break;
                    case 66:
                        cooldown = 5;
                        queueStep(9, 2);
                        break;
                    case 67:
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 68:
                        createMessage(getText(0x9F), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 69:
                        createMessage(getText(0xA0), (byte) 8, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 70:
                        createMessage(getText(0xA1), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 71:
                        leftUnit.moveTo(9, 4, false);
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 72:
                        createMessage(getText(0xA2), (byte) 3, (byte) -1);
                        cooldown = 5;
                        currentCell = 76;
                        break;
                    case 76:
                        createMessage(getText(0xA3), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 77:
                        adjustDifficulty();
                        return;
                    case 78:
                        if (dataFlags == 0) {
                            beginPhase((byte) 0);
                            exitState = 1;
                            currentCell++;
                        }
                        return;
                    case 79:
                        if (confirmed) {
                            cooldown = 5;
                            queueStep(9, 2);
                        }
                        return;
                    case 80:
                        cooldown = 5;
                        // Returns to step 3, which starts the cursor tour 3 to 7 that leads into
                        // the messages at 13.
                        currentCell = 3;
                        break;
                }
            } else if (stage == 2) {
                switch (currentCell) {
                    case 0:
                        currentLayer = 0;
                        currentCell++;
                        break;
                    case 1:
                        screenManager.show(backgroundScreen);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 2:
                        bannerActive = true;
                        cooldown = 30;
                        currentCell++;
                        break;
                    case 3:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 4:
                        if (dataFlags == 1) {
                            currentCell++;
                            cooldown = 5;
                        }
                        return;
                    case 5:
                        createMessage(getText(0xA7), (byte) 3, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 6:
                        queueStep(12, 8);
                        cooldown = 20;
                        break;
                    case 7:
                        createMessage(getText(0xA8), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 8:
                        queueStep(9, 12);
                        createMessage(getText(0xA9), (byte) 3, (byte) -1);
                        cooldown = 15;
                        break;
                    case 9:
                        centerUnit.moveTo(6, 12, false);
                        cooldown = 25;
                        currentCell++;
                        break;
                    case 10:
                        queueStep(12, 10);
                        centerUnit.moveTo(12, 10, false);
                        cooldown = 32;
                        break;
                    case 11: {
                        // A unit must stand at tile (11, 10) when this runs, because the result is
                        // used at once. Step 10 moved centerUnit to (12, 10), next to it.
                        LevelInfo unit = findUnitAt(11, 10, (byte) 0, (byte) -1);
                        Sprite sprite = unit;
                        unit.flash(400);
                        addEffect(effectSprite2, sprite.x, sprite.y, 0, 0, 2, 50);
                        cooldown = 10;
                        currentCell++;
                        break;
                    }
                    case 12: {
                        // Looked up again rather than kept from step 11, so the unit must still be
                        // at (11, 10) after the cooldown.
                        LevelInfo unit = findUnitAt(11, 10, (byte) 0, (byte) -1);
                        // Both effects read the unit's position before remove is called.
                        addEffect(hitSprite, unit.x, unit.y, 0, 0, 1, 50);
                        addEffect(shadowSprite, unit.x, unit.y, 0, -3, 1, 100);
                        unit.remove();
                        cooldown = 15;
                        currentCell++;
                        break;
                    }
                    case 13:
                        leftUnit.flash(400);
                        addEffect(effectSprite2, leftUnit.x,
                                  leftUnit.y, 0, 0, 2, 50);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 14:
                        createMessage(getText(0xAA), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 15:
                        createMessage(getText(0xAB), (byte) 9, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 16:
                        createMessage(getText(0xAC), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 17:
                        createMessage(getText(0xAD), (byte) 9, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 18:
                        createMessage(getText(0xAE), (byte) 3, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 19:
                        createMessage(getText(0xAF), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 20:
                        leftUnit.moveTo(19, 9, false);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 21:
                        createMessage(getText(0xB0), (byte) 3, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 22:
                        createMessage(getText(0xB1), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 23:
                        createMessage(getText(0xB2), (byte) 3, (byte) 1);
                        leftUnit.remove();
                        // Cleared after removal; no later stage 2 step uses leftUnit.
                        leftUnit = null;
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 24:
                        currentCell++;
                        break;
                    case 25:
                        adjustDifficulty();
                        return;
                    case 26:
                        if (dataFlags == 0) {
                            needsRepaint = true;
                            // 168 = 7*24 matches queueStep(7, 0) in step 27, the tile that step 31
                            // checks.
                            cursorHint.placeAt(168, 0);
                            currentCell++;
                        }
                        return;
                    case 27:
                        queueStep(7, 0);
                        cooldown = 30;
                        break;
                    case 28:
                        createMessage(getText(0xB3), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 29:
                        queueStep(units[0].tileX, units[0].tileY);
                        cooldown = 30;
                        break;
                    case 30:
                        openPanel();
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 31: {
                        LevelInfo unit;
                        // A unit in state 2 at (7, 0) is taken out of play. Type 15 is moved to
                        // row -1 and kept as centerUnit instead of being removed.
                        if ((unit = findUnitAt(7, 0, (byte) 0, (byte) 0)) != null
                            && unit.state == 2) {
                            if (unit.unitType != 15) {
                                unit.remove();
                            } else {
                                unit.setTile(7, -1);
                                // centerUnit now refers to the type 15 unit whose tileY is checked
                                // just below.
                                centerUnit = unit;
                            }
                        }
                        // The stage finishes when countUnits(-1, -1, 1) reaches 0, or when
                        // countUnits(-1, -1, 0) is exactly 1 and centerUnit stands on row -1.
                        // centerUnit must be non-null whenever the first count is non-zero and the
                        // second is 1.
                        if (countUnits(-1, -1, (byte) 1) != 0
                            && (countUnits(-1, -1, (byte) 0) != 1 || centerUnit.tileY != -1)) {
                            return;
                        }
                        dirty = false;
                        autosaved = false;
                        cooldown = 30;
                        currentCell++;
                        needsRepaint = false;
                        return;
                    }
                    case 32:
                        endSequence();
                        break;
                    case 41:
                        resetTurn();
                        // Retry entry for stage 2: resetTurn, then back to the polling step 31.
                        currentCell = 31;
                        break;
                    case 42:
                        createMessage(getText(0xFB), (byte) 10, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 43:
                        // Steps 42 and 43 show one message and then hand over to the retry at 41.
                        currentCell = 41;
                        break;
                }
            } else if (stage == 3) {
                switch (currentCell) {
                    case 0:
                        needsRepaint = false;
                        currentLayer = 1;
                        currentCell++;
                        break;
                    case 1:
                        screenManager.show(backgroundScreen);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 2:
                        maxStep = 12;
                        bannerActive = true;
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 3:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 4:
                        if (dataFlags == 1) {
                            currentCell++;
                            cooldown = 5;
                        }
                        return;
                    case 5:
                        centerUnit.moveTo(10, 4, false);
                        cooldown = 25;
                        currentCell++;
                        break;
                    case 6:
                        createMessage(getText(0xB4), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 7:
                        createMessage(getText(0xB5), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 8:
                        createMessage(getText(0xB6), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 9:
                        createMessage(getText(0xB7), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 10:
                        createMessage(getText(0xB8), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 11:
                        createMessage(getText(0xB9), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 12:
                        leftUnit.moveTo(9, 4, false);
                        cooldown = 25;
                        currentCell++;
                        break;
                    case 13:
                        createMessage(getText(0xBA), (byte) 1, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 14:
                        createMessage(getText(0xBB), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 15:
                        createMessage(getText(0xBC), (byte) 5, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 16:
                        cursorUnit.moveTo(10, 6, false);
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 17:
                        createMessage(getText(0xBD), (byte) 5, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 18:
                        createMessage(getText(0xBE), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 19:
                        createMessage(getText(0xBF), (byte) 5, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 20:
                        createMessage(getText(0xC0), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 21:
                        createMessage(getText(0xC1), (byte) 5, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 22:
                        createMessage(getText(0xC2), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 23:
                        adjustDifficulty();
                        return;
                    case 24:
                        if (dataFlags == 0) {
                            currentCell++;
                        }
                        return;
                    case 25:
                        // beginPhase runs before exitState is set to 3, so it uses the exitState
                        // left from the previous phase. queueStep then advances currentCell, and
                        // the return skips the rest.
                        beginPhase((byte) 1);
                        exitState = 3;
                        queueStep(9, 17);
                        return;
                    case 26:
                        if (confirmed) {
                            // Only after confirmation is maxStep lowered to 4; step 32 raises it
                            // back to 12.
                            maxStep = 4;
                            cooldown = 5;
                            currentCell++;
                        }
                        return;
                    case 27:
                        bannerActive = true;
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 28:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 29:
                        // Each of these cursor moves advances currentCell through queueStep, so
                        // the 35-call delay and the tile wait both apply to the next step.
                        queueStep(0, 5);
                        cooldown = 35;
                        break;
                    case 30:
                        queueStep(18, 4);
                        cooldown = 35;
                        break;
                    case 31:
                        createMessage(getText(0xC3), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 32:
                        createMessage(getText(0xC4), (byte) 1, (byte) 1);
                        cooldown = 5;
                        maxStep = 12;
                        currentCell++;
                        break;
                    case 33:
                        queueStep(0, 13);
                        cooldown = 35;
                        break;
                    case 34:
                        // Two units are created at (0, 13). Only the second is kept, as rightUnit,
                        // and its health is set to 20 after the move is ordered.
                        LevelInfo.create((byte) 1, (byte) 0, 0, 13, (byte) 24).moveTo(4, 17, false);
                        rightUnit = LevelInfo.create((byte) 6, (byte) 0, 0, 13, (byte) 25);
                        rightUnit.moveTo(5, 16, false);
                        rightUnit.health = 20;
                        cooldown = 28;
                        currentCell++;
                        break;
                    case 35:
                        queueStep(7, 17);
                        cooldown = 20;
                        break;
                    case 36:
                        // Skips step 37, which has no case here.
                        currentCell = 38;
                        break;
                    case 38:
                        createMessage(getText(0xC5), (byte) 1, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 39:
                        createMessage(getText(0xC6), (byte) 4, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 40:
                        createMessage(getText(0xC7), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 41:
                        createMessage(getText(0xC8), (byte) 4, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 42:
                        adjustDifficulty();
                        return;
                    case 43:
                        if (dataFlags == 0) {
                            // maxStep is set here as well as in openPanel.
                            maxStep = 12;
                            openPanel();
                            currentCell++;
                        }
                        return;
                    case 44:
                        // Returns straight after queueStep, which has already advanced currentCell
                        // to the polling step 45.
                        queueStep(9, 17);
                        cooldown = 15;
                        return;
                    case 45:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            cooldown = 30;
                            currentCell++;
                        }
                        return;
                    case 46:
                        endSequence();
                        break;
                }
            } else if (stage == 4) {
                switch (currentCell) {
                    case 0:
                        currentLayer = 0;
                        currentCell++;
                        break;
                    case 1:
                        screenManager.show(backgroundScreen);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 2:
                        maxStep = 12;
                        bannerActive = true;
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 3:
                        maxStep = 12;
                        openPanel();
                        currentCell++;
                        break;
                    case 4:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            dirty = false;
                            cooldown = 30;
                            currentCell++;
                        }
                        return;
                    case 5:
                        endSequence();
                        break;
                    case 21:
                        resetTurn();
                        // Retry entry for stage 4: resetTurn, then step 3 reopens the panel and
                        // the poll at 4 starts over.
                        currentCell = 3;
                        break;
                    case 22:
                        createMessage(getText(0xFC), (byte) 10, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 23:
                        Dialog label =
                                createLabel(null, getText(0xFD), labelX, 1000);
                        screenManager.show(label);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 24:
                        // Adds 500 to cellValues[0] on this path before the retry. Each pass
                        // through 22 to 24 adds it again.
                        cellValues[0] += 500;
                        currentCell = 21;
                        break;
                }
            } else if (stage == 5) {
                switch (currentCell) {
                    case 0:
                        currentLayer = 1;
                        currentCell++;
                        break;
                    case 1:
                        screenManager.show(backgroundScreen);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 2:
                        bannerActive = true;
                        cooldown = 20;
                        // Stage 5 jumps 2 to 27, then 28 to 45, then the poll at 46 to 64. The
                        // steps in between have no case here.
                        currentCell = 27;
                        break;
                    case 27:
                        createMessage(getText(0xC9), (byte) 0, (byte) 1);
                        currentCell++;
                        cooldown = 5;
                        break;
                    case 28:
                        createMessage(getText(0xCA), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell = 45;
                        break;
                    case 45:
                        openPanel();
                        currentCell++;
                        break;
                    case 46:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            dirty = false;
                            cooldown = 30;
                            currentCell = 64;
                        }
                        return;
                    case 64:
                        endSequence();
                        break;
                }
            } else if (stage == 6) {
                switch (currentCell) {
                    case 0:
                        screenManager.show(backgroundScreen);
                        currentLayer = 1;
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 1:
                        bannerActive = true;
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 2:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 3:
                        // Unlike stages 2 and 3, this wait sets no cooldown, so step 4 runs on the
                        // next call after dataFlags becomes 1.
                        if (dataFlags == 1) {
                            currentCell++;
                        }
                        return;
                    case 4:
                        currentCell++;
                        break;
                    case 5:
                        queueStep(5, 9);
                        cooldown = 15;
                        break;
                    case 6:
                        // maxStep is lowered to 4 for the cursor tour and raised back to 12 at
                        // step 15 after confirmation.
                        maxStep = 4;
                        queueStep(1, 3);
                        cooldown = 30;
                        break;
                    case 7:
                        queueStep(9, 3);
                        cooldown = 30;
                        break;
                    case 8:
                        queueStep(5, 9);
                        cooldown = 30;
                        break;
                    case 9:
                        createMessage(getText(0xCB), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 10:
                        createMessage(getText(0xCC), (byte) 1, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 11:
                        currentCell++;
                        break;
                    case 12:
                        createMessage(getText(0xCD), (byte) 1, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 13:
                        adjustDifficulty();
                        return;
                    case 14:
                        if (dataFlags == 0) {
                            beginPhase((byte) 1);
                            exitState = 4;
                            currentCell++;
                        }
                        return;
                    case 15:
                        if (confirmed) {
                            maxStep = 12;
                            cooldown = 5;
                            queueStep(13, 16);
                        }
                        return;
                    case 16:
                        bannerActive = true;
                        cooldown = 25;
                        currentCell++;
                        break;
                    case 17:
                        queueStep(3, 1);
                        cooldown = 30;
                        break;
                    case 18:
                        createMessage(getText(0xCE), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 19:
                        createMessage(getText(0xCF), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 20:
                        queueStep(13, 16);
                        cooldown = 30;
                        break;
                    case 21:
                        openPanel();
                        currentCell++;
                        break;
                    case 22:
                        // This stage's finish check passes 2 as the first argument of countUnits,
                        // where the other stages pass -1 or 12.
                        if (countUnits(2, -1, (byte) 1) == 0) {
                            dirty = false;
                            cooldown = 30;
                            currentCell++;
                        }
                        return;
                    case 23:
                        endSequence();
                        break;
                }
            } else if (stage == 7) {
                switch (currentCell) {
                    case 0:
                        currentLayer = 0;
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 1:
                        screenManager.show(backgroundScreen);
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 2:
                        bannerActive = true;
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 3:
                        createMessage(getText(0xD0), (byte) 1, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 4:
                        createMessage(getText(0xD1), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 5:
                        openPanel();
                        currentCell++;
                        break;
                    case 6:
                        // Polls the state of units[0]. Once it reaches 2, queueStep advances
                        // currentCell to the spawn step 7.
                        if (units[0].state == 2) {
                            dirty = false;
                            queueStep(10, 14);
                            cooldown = 15;
                        }
                        return;
                    case 7:
                        LevelInfo.create((byte) 9, (byte) 1, 9, 16, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 8, 13, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 10, 14, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 12, 14, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 12, 15, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 10, 13, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 10, 15, (byte) -1);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 8:
                        // unitList must hold at least two entries here, since Vector.elementAt
                        // throws for an index past the end.
                        queueStep(((LevelInfo) unitList.elementAt(1)).tileX,
                                  ((LevelInfo) unitList.elementAt(1)).tileY);
                        dirty = true;
                        cooldown = 15;
                        break;
                    case 9:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            cooldown = 35;
                            currentCell++;
                        }
                        return;
                    case 10:
                        queueStep(12, 10);
                        cooldown = 20;
                        break;
                    case 11:
                        LevelInfo.create((byte) 9, (byte) 1, 10, 10, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 11, 11, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 13, 11, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 14, 11, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 12, 9, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 11, 10, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 12, 11, (byte) -1);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 12:
                        // Raised again after each wave is created; each wave's poll clears both
                        // flags once countUnits(-1, -1, 1) reaches 0.
                        autosaved = true;
                        dirty = true;
                        currentCell++;
                        break;
                    case 13:
                        queueStep(units[0].tileX, units[0].tileY);
                        cooldown = 25;
                        break;
                    case 14:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            cooldown = 35;
                            currentCell++;
                        }
                        return;
                    case 15:
                        queueStep(5, 5);
                        cooldown = 20;
                        break;
                    case 16:
                        LevelInfo.create((byte) 2, (byte) 1, 6, 8, (byte) -1);
                        LevelInfo.create((byte) 2, (byte) 1, 4, 6, (byte) -1);
                        LevelInfo.create((byte) 2, (byte) 1, 5, 5, (byte) -1);
                        LevelInfo.create((byte) 2, (byte) 1, 4, 4, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 7, 6, (byte) -1);
                        LevelInfo.create((byte) 10, (byte) 1, 7, 5, (byte) -1);
                        LevelInfo.create((byte) 10, (byte) 1, 5, 7, (byte) -1);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 17:
                        autosaved = true;
                        dirty = true;
                        currentCell++;
                        break;
                    case 18:
                        queueStep(units[0].tileX, units[0].tileY);
                        cooldown = 25;
                        break;
                    case 19:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            cooldown = 35;
                            // clearMoves runs only once the third wave is gone, before the phase
                            // change at 20 and 21.
                            clearMoves();
                            currentCell++;
                        }
                        return;
                    case 20:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 21:
                        if (dataFlags == 1) {
                            // exitState 5 is set before beginPhase, so the call empties unitList.
                            exitState = 5;
                            beginPhase((byte) 0);
                            currentCell++;
                        }
                        return;
                    case 22:
                        if (confirmed) {
                            maxStep = 12;
                            // mode is set back as well as maxStep after confirmation, before the
                            // cursor goes to (4, 3).
                            mode = 0x15;
                            cooldown = 5;
                            queueStep(4, 3);
                        }
                        return;
                    case 23:
                        bannerActive = true;
                        cooldown = 25;
                        currentCell++;
                        break;
                    case 24:
                        rightUnit.moveTo(4, 5, false);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 25:
                        cursorUnit.moveTo(4, 4, false);
                        cooldown = 6;
                        currentCell++;
                        break;
                    case 26:
                        cursorUnit.flash(400);
                        addEffect(effectSprite2, cursorUnit.x,
                                  cursorUnit.y, 0, 0, 2, 50);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 27:
                        leftUnit.moveTo(3, 5, false);
                        cooldown = 6;
                        currentCell++;
                        break;
                    case 28:
                        rightUnit.flash(400);
                        addEffect(effectSprite2, cursorUnit.x,
                                  cursorUnit.y, 0, 0, 2, 50);
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 29:
                        // Both effects read rightUnit's position before it is removed.
                        addEffect(hitSprite, rightUnit.x,
                                  rightUnit.y, 0, 0, 1, 50);
                        addEffect(shadowSprite, rightUnit.x,
                                  rightUnit.y, 0, -3, 1, 100);
                        rightUnit.remove();
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 30:
                        createMessage(getText(0xD2), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 31:
                        createMessage(getText(0xD3), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 32:
                        createMessage(getText(0xD4), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 33:
                        createMessage(getText(0xD5), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 34:
                        createMessage(getText(0xD6), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 35:
                        createMessage(getText(0xD7), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 36:
                        createMessage(getText(0xD8), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 37:
                        createMessage(getText(0xD9), (byte) 1, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 38:
                        addEffect(hitSprite, cursorUnit.x,
                                  cursorUnit.y, 0, 0, 1, 50);
                        addEffect(shadowSprite, cursorUnit.x,
                                  cursorUnit.y, 0, -3, 1, 100);
                        cursorUnit.remove();
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 39:
                        createMessage(getText(0xDA), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 40:
                        adjustDifficulty();
                        return;
                    case 41:
                        if (dataFlags == 0) {
                            endSequence();
                        }
                        return;
                    case 45:
                        resetTurn();
                        // Retry entry for stage 7: resetTurn, then back to the last wave's poll at
                        // 19.
                        currentCell = 19;
                        break;
                    case 46:
                        createMessage(getText(0xFE), (byte) 10, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 47:
                        currentCell = 45;
                        break;
                }
            } else if (stage == 8) {
                switch (currentCell) {
                    case 0:
                        currentLayer = 0;
                        screenManager.show(backgroundScreen);
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 1:
                        bannerActive = true;
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 2:
                        queueStep(units[1].tileX, units[1].tileY);
                        cooldown = 25;
                        break;
                    case 3:
                        createMessage(getText(0xDB), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 4:
                        createMessage(getText(0xDC), (byte) 7, (byte) 3);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 5:
                        createMessage(getText(0xDD), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 6:
                        queueStep(units[0].tileX, units[0].tileY);
                        cooldown = 25;
                        break;
                    case 7:
                        openPanel();
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 8:
                        // Passes 12 as the first argument of countUnits, as stage 10 does for its
                        // finish check.
                        if (countUnits(12, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            // updateActions is called only when a queue existed, and only after
                            // the field has been cleared, so it sees no queue.
                            if (actionQueue != null) {
                                actionQueue = null;
                                updateActions();
                            }
                            cooldown = 5;
                            currentCell++;
                        }
                        return;
                    case 9:
                        autosaved = false;
                        dirty = false;
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 10:
                        if (dataFlags == 1) {
                            currentCell++;
                        }
                        return;
                    case 11:
                        createMessage(getText(0xDE), (byte) 7, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 12:
                        createMessage(getText(0xDF), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 13:
                        createMessage(getText(0xE0), (byte) 2, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 14:
                        createMessage(getText(0xE1), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 15:
                        createMessage(getText(0xE2), (byte) 5, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 16:
                        createMessage(getText(0xE3), (byte) 3, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 17:
                        createMessage(getText(0xE4), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 18:
                        createMessage(getText(0xE5), (byte) 6, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 19:
                        createMessage(getText(0xE6), (byte) 4, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 20:
                        createMessage(getText(0xE7), (byte) 4, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 21:
                        createMessage(getText(0xE8), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 22:
                        adjustDifficulty();
                        return;
                    case 23:
                        if (dataFlags == 0) {
                            endSequence();
                        }
                        return;
                }
            } else if (stage == 9) {
                switch (currentCell) {
                    case 0:
                        currentLayer = 0;
                        screenManager.show(backgroundScreen);
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 1:
                        bannerActive = true;
                        cooldown = 20;
                        needsRepaint = false;
                        currentCell = 3;
                        break;
                    case 3:
                        queueStep(8, 3);
                        cooldown = 35;
                        break;
                    case 4:
                        createMessage(getText(0xE9), (byte) 4, (byte) 2);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 5:
                        // queueStep advances currentCell before the message is created, so both
                        // happen in the same call.
                        queueStep(units[0].tileX, units[0].tileY);
                        cooldown = 25;
                        createMessage(getText(0xEA), (byte) 0, (byte) -1);
                        break;
                    case 6:
                        openPanel();
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 7:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            cooldown = 33;
                            currentCell++;
                        }
                        return;
                    case 8:
                        autosaved = false;
                        dirty = false;
                        currentCell++;
                        break;
                    case 9:
                        dataFlags = 0x0;
                        selectRow = 0;
                        mode = 0x15;
                        currentCell++;
                        break;
                    case 10:
                        if (dataFlags == 1) {
                            // exitState has to be 6 before beginPhase runs, because beginPhase
                            // reads it. With 6 it keeps unitList and zeroes counter. runStep's
                            // reset check then compares that counter against 30 once currentCell
                            // is past 10 in stage 9.
                            exitState = 6;
                            beginPhase((byte) 0);
                            currentCell++;
                        }
                        return;
                    case 11:
                        if (confirmed) {
                            maxStep = 12;
                            mode = 0x15;
                            cooldown = 5;
                            queueStep(7, 7);
                            // units[0] is placed on the same tile the cursor is sent to, so the
                            // next step's tile wait refers to where that unit now stands.
                            units[0].setTile(7, 7);
                            // skipFlag is set only here, so a retry through step 45 after
                            // confirmation resumes at step 29 instead of 7.
                            skipFlag = true;
                        }
                        return;
                    case 12:
                        bannerActive = true;
                        cooldown = 20;
                        currentCell = 18;
                        break;
                    case 18:
                        createMessage(getText(0xEB), (byte) 0, (byte) 2);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 19:
                        startShake(600);
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 20:
                        createMessage(getText(0xEC), (byte) 5, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 21:
                        createMessage(getText(0xED), (byte) 2, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 22:
                        createMessage(getText(0xEE), (byte) 3, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 23:
                        needsRepaint = true;
                        // briefing is built before openPanel needs it. Step 27 builds it again
                        // after the wait on dataFlags.
                        briefing = createLabel(helpText, getText(0x7D), centerX, -1);
                        // 312 = 13*24 matches queueStep(0, 13) and the tile tested in step 29.
                        cursorHint.placeAt(0, 312);
                        queueStep(0, 13);
                        cooldown = 20;
                        break;
                    case 24:
                        createMessage(getText(0xEF), (byte) 3, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 25:
                        createMessage(getText(0xF0), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 26:
                        adjustDifficulty();
                        return;
                    case 27:
                        if (dataFlags == 0) {
                            currentCell++;
                            briefing = createLabel(helpText, getText(0x7D), centerX, -1);
                            needsRepaint = true;
                            cursorHint.placeAt(0, 312);
                        }
                        return;
                    case 28:
                        openPanel();
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 29:
                        // Looked up on every poll, so centerUnit may become null here.
                        centerUnit = findUnitAt(0, 13, (byte) 0, (byte) 0);
                        // && binds tighter than ||, so the null check guards only the startRow
                        // test. The countUnits test alone can also end the poll.
                        if (centerUnit != null && centerUnit.startRow == 13
                            || countUnits(-1, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            needsRepaint = false;
                            cooldown = 33;
                            currentCell++;
                        }
                        return;
                    case 30:
                        endSequence();
                        break;
                    case 45:
                        resetTurn();
                        // The retry point depends on skipFlag. Before the confirmation in step 11
                        // the script returns to the first wait at 7, and after it to the final
                        // wait at 29.
                        if (skipFlag == false) {
                            currentCell = 7;
                        } else {
                            currentCell = 29;
                        }
                        break;
                    case 46:
                        createMessage(getText(0xF8), (byte) 10, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 47:
                        currentCell = 45;
                        break;
                }
            } else if (stage == 10) {
                switch (currentCell) {
                    case 0:
                        needsRepaint = false;
                        currentLayer = 1;
                        screenManager.show(backgroundScreen);
                        cooldown = 15;
                        currentCell++;
                        break;
                    case 1:
                        bannerActive = true;
                        cooldown = 20;
                        currentCell++;
                        break;
                    case 2:
                        createMessage(getText(0xF1), (byte) 0, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 3:
                        createMessage(getText(0xF2), (byte) 2, (byte) 2);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 4:
                        createMessage(getText(0xF3), (byte) 3, (byte) -1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 5:
                        createMessage(getText(0xF4), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 6:
                        openPanel();
                        cooldown = 10;
                        currentCell++;
                        break;
                    case 7:
                        if (countUnits(12, -1, (byte) 1) == 0) {
                            autosaved = false;
                            dirty = false;
                            cooldown = 30;
                            currentCell++;
                        }
                        return;
                    case 8:
                        createMessage(getText(0xF5), (byte) 0, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 9:
                        createMessage(getText(0xF6), (byte) 7, (byte) 3);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 10:
                        autosaved = true;
                        startText(getText(0x7E));
                        currentCell++;
                        break;
                    case 11:
                        actionIndex = 0;
                        mode = 0x0e;
                        // Step 12 has no case, so later calls pass through without effect.
                        // currentCell stays at 12 rather than -1.
                        currentCell++;
                        break;
                    case 45:
                        resetTurn();
                        // Retry entry for stage 10: resetTurn, then back to the poll at step 7.
                        currentCell = 7;
                        break;
                    case 46:
                        createMessage(getText(0xFB), (byte) 10, (byte) 1);
                        cooldown = 5;
                        currentCell++;
                        break;
                    case 47:
                        currentCell = 45;
                        break;
                }
            }
        }
    }

    private void openPanel() {
        // backgroundScreen is dropped here. Every stage shows it only in its opening steps, which
        // run before openPanel.
        backgroundScreen = null;
        maxStep = 12;
        LevelInfo.viewMode = LevelInfo.defaultViewMode;
        // briefing must already be set, since its flags are changed before it is shown.
        briefing.setFlag((byte) 0, true);
        briefing.setFlag((byte) 1, false);
        screenManager.show(briefing);

        // These flags are raised together with the panel. The poll steps that follow clear dirty,
        // and most clear autosaved too, once their count reaches 0.
        isInitDone = true;
        dirty = true;
        autosaved = true;
    }

    // Moves the cursor to a tile; the script waits there before the next step.
    private void queueStep(int pendingX, int pendingY) {
        this.pendingX = pendingX;
        this.pendingY = pendingY;
        moveCursor(pendingX, pendingY);
        // currentCell is advanced here, so a case that calls queueStep must not increment it
        // again. The step that follows must wait for its cooldown and then for isTileAt on this
        // tile before it can run.
        currentCell++;
    }

    private void endSequence() {
        screenManager.show(
                createLabel(null, getText(0x1e), centerX, 3000));
        // Records the clock value when the closing label was shown.
        dialogStart = clock;
        // -1 stops runStep at its currentCell test, so the script ends here.
        currentCell = -1;
        actionIndex = 0;
        mode = 0x0a;
    }

    private void beginPhase(byte phase) {
        // Cleared so that the confirmed polls after each beginPhase wait for a new confirmation.
        confirmed = false;
        // currentLayer takes the phase value passed in; stages pass 0 or 1.
        currentLayer = phase;
        // Only exitState 6 keeps unitList; every other value empties it. Several callers assign
        // exitState after this call returns, so in those calls this test sees the value left by
        // the previous phase.
        if (this.exitState != 6) {
            unitList.removeAllElements();
        } else {
            counter = 0;
        }
        actionIndex = 0;
        mode = 0x14;
    }

}
