import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Grid/turn flow, AI targeting and scoring, dialogs/HUD strings, and stage start logic.
public final class GameCanvas
        extends BaseCanvas {
    private LevelInfo[] enemies;
    private boolean hasThreat;
    public static final byte[][] frames;
    public static final byte[] labelSuffixes;
    public static final byte[] moveCost;
    public static final byte[] unitPriority;
    public static byte tileSize = 32;
    public int centerX;
    public byte gameMode;
    public static int bufferSize = 2048;
    public String[] labels = new String[]{text(7), text(8), text(9), text(10), text(11)};
    public String[] cellNames2 = new String[]{text(12), text(13), text(14), text(16), text(17), text(37), text(38)};
    public Icon[] animations;
    public Sprite background;
    public Sprite cursor;
    public Sprite buttonsSprite;
    public byte mode;
    public boolean dirty;
    public int currentCell;
    public short counter;
    public long stateStart;
    public boolean busy;
    public LevelInfo[] units;
    public LevelInfo focusUnit;
    public LevelInfo pendingTarget;
    public byte[] rowIndex;
    public LevelInfo lastUnit;
    public byte[] cellFlags;
    public byte nextState;
    public Sprite[] sprites;
    public int scrollOffset;
    public byte[][] frameData;
    public int currentLayer;
    public int cursorCol;
    public int cursorRow;
    public byte[][] flags;
    public long clock;
    public int stage;
    public LevelInfo selectedUnit;
    public byte[][] cellOverlay;
    public boolean locked;
    public Vector unitList;
    public Vector pathList;
    public int dialogPhase;
    public long dialogStart;
    public byte cellCount;
    public byte activeSide;
    public int[] cellValues;
    public byte[][] cellCoords;
    public boolean actionPending2;
    public int difficulty;
    public byte[][] blockedCells;
    public byte[][] enemyCoords;
    public Icon[] icons;
    public boolean autosaved;
    public int fadeStep;
    public int bannerTimer;
    public boolean bannerOut;
    public boolean bannerActive;
    public String helpText;
    public int maxStep;
    public int targetCol;
    public int targetRow;
    public LevelInfo attackTarget;
    public LevelInfo moveTarget;
    public int subState;
    public int[] pathCache;
    public int reserveCount;
    public Vector actionQueue;
    public Dialog backgroundScreen;
    private int bannerFrames;
    public final void drawButton(Graphics graphics, int screenMode, int frame, int y) {
        int left = 0;
        int height = 0;
        // Any other screenMode draws at 0 with a height of 0.
        if (screenMode == 1024) {
            height = 36;
        } else if (screenMode == 2048) {
            left = screenWidth;
            height = 40;
        }
        this.buttonsSprite.draw(graphics, frame, left, y, height);
    }
    public final LevelInfo findUnitAt(int col, int row, byte side, byte type) {
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            LevelInfo unit = (LevelInfo) this.unitList.elementAt(i);
            int uc;
            int ur;
            if (unit.state == 1) {
                uc = unit.pixelCol;
                ur = unit.pixelRow;
            } else {
                uc = unit.col;
                ur = unit.row;
            }
            if (col == uc && row == ur) {
                if (side == 0) {
                    if (unit.state != 3) {
                        // The first unit on the cell that is not in state 3 decides the result: a
                        // side mismatch gives null without checking any later unit.
                        return type == -1 || unit.side == type ? unit : null;
                    }
                } else if (side == 1 && unit.state == 3) {
                    return unit;
                }
            }
        }
        return null;
    }
    public final byte terrainAt(int col, int row) {
        // Values above 89 read the entry ten lower, e.g. 95 reads entry 85.
        if (this.flags[col][row] > 89) {
            return this.frameData[this.currentLayer][this.flags[col][row] - 10];
        }
        return this.frameData[this.currentLayer][this.flags[col][row]];
    }
    private void resetTurn2() {
        this.dialogPhase = 0;
        this.mode = 8;
        this.dialogStart = this.clock;
    }
    private void advanceTurn() {
        // Saves the outgoing side's cursor so it is restored when that side's turn comes round.
        this.cellCoords[this.activeSide][0] = (byte) this.cursorCol;
        this.cellCoords[this.activeSide][1] = (byte) this.cursorRow;
        this.activeSide = (byte)((this.activeSide + 1) % this.cellCount);
        if (this.cellFlags[this.activeSide] == 1) {
            // counter only counts turns that begin for a side whose cellFlags entry is 1.
            this.counter++;
        }
        // Walks backwards so that removal of the current unit, if expire() does it, does not skip
        // the next one.
        for (int i = unitList.size() - 1; i >= 0; i--) {
            LevelInfo unit = (LevelInfo) unitList.elementAt(i);
            if (unit.state == 3) {
                // Type 9 never counts down; other state-3 units lose one moveLeft per turn and
                // expire on reaching 0.
                if (unit.type == 9 || --unit.moveLeft > 0) {
                    continue;
                }
                unit.expire();
                continue;
            }
            // Every other unit is reset to 0 first. setState(2) runs after setState(1), so a unit
            // on the active side ends in 2 even if its flag bit 1 also matches.
            unit.state = 0;
            if ((unit.flags & 1) != 0 && unit.ownerSide == activeSide) {
                unit.setState(1);
            }
            if (unit.side == activeSide) {
                unit.setState(2);
            }
        }
        // pathCache must hold at least blockedCells.length entries.
        for (int i = 0; i < blockedCells.length; i++) {
            pathCache[i] = 0;
        }
        if (cellFlags[activeSide] == 1) {
            moveCursor(cellCoords[activeSide][0], cellCoords[activeSide][1]);
        }
        actionPending2 = true;
        // cellFlags 0 marks a side whose moves come from the AI action queue.
        if (cellFlags[activeSide] == 0) {
            buildActionQueue();
        } else {
            LevelInfo.phase = LevelInfo.PHASE_ACTIVE;
        }
        // skip sides that have nothing left to act with
        if (this.countUnits(-1, 0, this.activeSide) <= 0 && this.countMatches(this.activeSide) == 0) {
            // Recurses once per skipped side, so at least one side must still have a state-0 unit
            // or a match for this to end.
            this.advanceTurn();
        }
    }
    private int terrainValue(int col, int row) {
        return this.decodeCell(col, row, this.flags);
    }
    private int decodeCell(int col, int row, byte[][] grid) {
        if (grid[col][row] >= this.scrollOffset) {
            // Values below scrollOffset give -1. With scrollOffset 40, a cell of 46 decodes to 3
            // and 47 also to 3.
            return (grid[col][row] - this.scrollOffset) / 2;
        }
        return -1;
    }
    public static void drawGauge(Graphics graphics, int value, int max, int dir, Icon icon, int x, int y, int size) {
        int span;
        int thick;
        if (dir == 0) {
            span = icon.width;
            thick = icon.height;
        } else {
            span = icon.height;
            thick = icon.width;
        }
        int half = span / 2;
        int cross = thick;
        // max must be nonzero. With span 40, value 10 and max 20: length 20, wobble offset
        // 40*10/80 = 5, start angle 180; the wobble falls to 0 when value equals max.
        int length = (span * value) / max;
        int offset = (span * (max - value)) / (max * 4);
        int angle = (360 * value) / max;
        int angleStep = (360 * size) / cross;
        for (int row = 0; row < cross; row++) {
            // The >> 10 rescales the sine product; angle advances by angleStep per row.
            int shift = (offset * BaseCanvas.sin(angle)) >> 10;
            if (dir == 0) {
                graphics.setClip(x + half - (length >> 1) + shift, y + row, length, 1);
                icon.draw(graphics, x + shift, y);
            } else {
                graphics.setClip(x + row, y + half - (length / 2) + shift, 1, length);
                icon.draw(graphics, x, y + shift);
            }
            angle += angleStep;
        }
    }
    private boolean isTerrainMatch(int col, int row, int side) {
        if (this.terrainValue(col, row) == this.rowIndex[side]) {
            return true;
        }
        return false;
    }
    private int countMatches(int side) {
        int count = 0;
        for (int i = 0; i < this.reserveCount; i++) {
            if (this.isTerrainMatch(this.enemyCoords[i][0], this.enemyCoords[i][1], side)) {
                count++;
            }
        }
        return count;
    }
    private int countUnits(int type, int state, byte side) {
        LevelInfo unit;
        int count = 0;
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            unit = (LevelInfo) this.unitList.elementAt(i);
            // A state of -1 matches every unit except those in state 3; any other value matches
            // that state exactly, so state-3 units are counted only when 3 is asked for. A type or
            // side of -1 matches all.
            if ((type != -1 && unit.type != type) || (state != -1 || unit.state == 3) && state != unit.state || side != -1 && unit.side != side) continue;
            count++;
        }
        return count;
    }
    private LevelInfo[] unitsActive(int type, int state, byte side) {
        Vector<LevelInfo> result = new Vector();
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            LevelInfo unit = (LevelInfo)this.unitList.elementAt(i);
            if (type != -1 && unit.type != type || (state != -1 || unit.state == 3) && state != unit.state || side != -1 && unit.side != side || unit.hp <= 0) continue;
            result.addElement(unit);
        }
        LevelInfo[] array = new LevelInfo[result.size()];
        result.copyInto(array);
        return array;
    }
    private LevelInfo[] unitsPlaced(int type, int state, byte side) {
        Vector<LevelInfo> result = new Vector();
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            LevelInfo unit = (LevelInfo)this.unitList.elementAt(i);
            if (type != -1 && unit.type != type || (state != -1 || unit.state == 3) && state != unit.state || side != -1 && unit.side != side || unit.row <= -1) continue;
            result.addElement(unit);
        }
        LevelInfo[] array = new LevelInfo[result.size()];
        result.copyInto(array);
        return array;
    }
    private void drawGrid(Graphics graphics, int kind, int cols) {
        // Column insets shrink 16, 14, ... 2 across the eight columns; kind 0 fills those squares,
        // any other kind fills the rest of each cell and the area right of column 7 + cols.
        for (int row = 0; row < bannerFrames; row++) {
            int inset = 16;
            for (int col = 0; col < 8; col++) {
                graphics.setColor(0);
                if (kind == 0) {
                    graphics.fillRect((col + cols) * 16, row * 16, inset, inset);
                } else {
                    graphics.fillRect((col + cols) * 16 + inset, row * 16, 16 - inset, 16);
                    graphics.fillRect((col + cols) * 16, row * 16 + inset, 16, 16 - inset);
                    graphics.fillRect((7 + cols) * 16, row * 16, screenWidth - (7 + cols) * 16, 16);
                }
                if ((inset -= 2) > 0) continue;
                inset = 0;
            }
            if (kind != 0) continue;
            graphics.fillRect(0, row * 16, cols * 16, 16);
        }
    }
    private static void drawFadeBands(Graphics graphics, int color, int position, int total, int dir, int orient, int x, int y, int width, int height) {
        int size;
        int offset;
        int step = (width >> 3) + 1;
        // Band i lags position by i, and each band fills over phase steps. With width 64 and total
        // 15, step is 9 and phase 8; at position 5 band 0 is 5 px and band 5 is empty.
        int phase = total - 7;
        for (int i = 0; i < 8; i++) {
            int local = position - i;
            if (local < 0) {
                local = 0;
            }
            int filled = local >= phase ? step : (step * local) / phase;
            if (dir == 1) {
                offset = i * step + filled;
                size = step - filled;
            } else {
                offset = i * step;
                size = filled;
            }
            // Alpha scales with how much of the band is drawn, from 0 to 255 in the top byte.
            Prefs.setAlpha(graphics, (255 * size / step) << 24 | color);
            if (orient == 0) {
                graphics.fillRect(x + offset, y, size, height);
                continue;
            }
            // Any orient other than 0 draws both the vertical and the horizontal band.
            graphics.fillRect(x + offset, y, size, height);
            graphics.fillRect(x, y + offset, width, size);
        }
    }
    private void buildActionQueue() {
        LevelInfo[] list = this.unitsPlaced(-1, 0, this.activeSide);
        this.actionQueue = new Vector<LevelInfo>(list.length);
        // insertion sort by type priority, then by power
        for (int i = 0; i < list.length; i++) {
            int pos;
            for (pos = 0; pos < i; pos++) {
                LevelInfo existing = (LevelInfo)this.actionQueue.elementAt(pos);
                byte existingSort = unitPriority[existing.type];
                byte currentSort;
                // Sorted by ascending unitPriority, then ascending power. A unit equal to an
                // existing one on both goes after it.
                if ((currentSort = unitPriority[list[i].type]) < existingSort || currentSort == existingSort && list[i].power < existing.power) {
                    this.actionQueue.insertElementAt(list[i], pos);
                    break;
                }
            }
            // pos reaches i only when no earlier entry ranked higher, so the unit is appended.
            if (pos != i) continue;
            this.actionQueue.addElement(list[i]);
        }
        LevelInfo.phase = LevelInfo.PHASE_PLAN;
        this.subState = 0;
        this.nextState = 0;
    }
    private void updateAiState() throws Exception {
        if (this.nextState == 4) {
            if (this.attackTarget == null && this.moveTarget == null) {
                this.mode = 0;
                this.selectedUnit.leave();
                this.selectedUnit = null;
                this.nextState = 0;
            } else {
                this.nextState = 5;
                this.selectedUnit.occupy(this.cellOverlay, this.selectedUnit.col, this.selectedUnit.row);
                this.locked = true;
                this.busy = true;
                this.stateStart = this.clock;
                if (this.attackTarget != null) {
                    this.background.setFrame(frames[1]);
                    this.moveCursor(this.attackTarget.col, this.attackTarget.row);
                } else if (this.moveTarget != null) {
                    this.moveCursor(this.moveTarget.col, this.moveTarget.row);
                }
            }
            this.dirty = true;
            return;
        }
        if (this.nextState == 5) {
            // Holds on the target for 500 ms before resolving the hit or the move.
            if (this.clock - this.stateStart >= 500) {
                if (this.attackTarget != null) {
                    this.handleHit(this.selectedUnit, this.attackTarget);
                } else if (this.moveTarget != null) {
                    this.selectUnit(this.moveTarget, this.activeSide);
                    this.moveTarget = null;
                    this.nextState = 7;
                    this.selectedUnit.leave();
                }
                this.busy = false;
                this.locked = false;
            }
            return;
        }
        if (this.nextState == 7) {
            if (this.focusUnit == null) {
                this.nextState = 0;
                this.mode = 0;
            }
            return;
        }
        if (this.nextState == 6) {
            if (this.clock - this.stateStart >= 1000) {
                this.attackTarget = null;
                this.nextState = 0;
                this.mode = 0;
            }
            return;
        }
        if (this.nextState == 2) {
            return;
        }
        if (this.nextState == 3) {
            // Sub-steps wait for the unit to reach a cell, then 100 ms, 200 ms and 200 ms, so the
            // cursor and path are shown before the move starts.
            if (this.subState == 0) {
                if (this.isCellAt(this.selectedUnit.screenX + 12, this.selectedUnit.screenY + 12)) {
                    this.subState = 1;
                }
                this.stateStart = this.clock;
            } else if (this.subState == 1) {
                if (this.clock - this.stateStart >= 100) {
                    this.busy = true;
                    this.locked = false;
                    this.subState = 2;
                    this.mode = 1;
                    this.stateStart = this.clock;
                }
            } else if (this.subState == 2) {
                if (this.clock - this.stateStart >= 200) {
                    this.cursorCol = this.targetCol;
                    this.cursorRow = this.targetRow;
                    this.background.setPosition(this.targetCol * 24, this.targetRow * 24);
                    this.pathList = this.selectedUnit.planPath(this.selectedUnit.col, this.selectedUnit.row, this.cursorCol, this.cursorRow);
                    this.subState = 3;
                    this.stateStart = this.clock;
                }
            } else if (this.subState == 3 && this.clock - this.stateStart >= 200) {
                this.pathList = null;
                this.selectedUnit.moveTo(this.targetCol, this.targetRow, true);
                this.nextState = 2;
                this.subState = 0;
                this.mode = 2;
            }
        } else {
            // An empty queue ends the AI turn. A deferred pendingTarget acts before the queue head
            // and is not removed here.
            if (this.actionQueue.size() == 0) {
                this.actionQueue = null;
                this.resetTurn2();
                return;
            }
            LevelInfo unit = this.pendingTarget != null ? this.pendingTarget : (LevelInfo)this.actionQueue.elementAt(0);
            this.hasThreat = false;
            this.enemies = this.unitsPlaced(-1, -1, (byte)0);
            this.chooseTarget(unit);
            if (this.pendingTarget == null) {
                this.actionQueue.removeElement(unit);
            }
        }
    }
    private void chooseTarget(LevelInfo unit) {
        LevelInfo[] list;
        this.selectedUnit = unit;
        this.dirty = true;
        fillGrid(this.cellOverlay, 0);
        this.selectedUnit.markCells(this.cellOverlay);
        this.busy = false;
        if ((list = this.unitsPlaced(-1, -1, (byte)0)).length > 0) {
            for (int i = 0; i < list.length; i++) {
                // hasThreat is set once any placed side-0 unit has more than one attack target
                // from where it stands.
                if (this.hasThreat || list[i].row < 0 || list[i].attackTargets(list[i].col, list[i].row, 1, 5, (byte)0).length <= 1) continue;
                this.hasThreat = true;
            }
        }
        // Only a strictly higher score replaces the best, so on ties the earliest cell scanned
        // wins. If nothing beats -10000, targetCol and targetRow keep their old values.
        int bestScore = -10000;
        int cellCols = this.cellOverlay.length;
        for (int col = 0; col < cellCols; col++) {
            int cellRows = this.cellOverlay[col].length;
            for (int row = 0; row < cellRows; row++) {
                LevelInfo occupant;
                int score;
                // A cell is skipped when it is outside the overlay or held by another unit, unless
                // that unit is an idle ally of the same side and no ally is already being deferred
                // to.
                if (this.cellOverlay[col][row] <= 0 || (occupant = this.findUnitAt(col, row, (byte)0, (byte)-1)) != null && occupant != unit && (this.pendingTarget != null || occupant.side != unit.side || occupant.state != 0)) continue;
                // Attacks are scored from every reachable cell unless canAct() is true, in which
                // case only from the unit's own cell.
                if (!LevelInfo.canAct() || occupant == unit) {
                    LevelInfo[] targets = unit.moveTargets(col, row, (byte)0);
                    for (int i = 0; i < targets.length; i++) {
                        if ((score = this.scoreMove(unit, col, row, targets[i])) <= bestScore) continue;
                        this.moveTarget = null;
                        this.attackTarget = targets[i];
                        bestScore = score;
                        this.targetCol = col;
                        this.targetRow = row;
                    }
                }
                if ((score = this.scoreMove(unit, col, row, null)) <= bestScore) continue;
                this.attackTarget = null;
                this.moveTarget = null;
                bestScore = score;
                this.targetCol = col;
                this.targetRow = row;
            }
        }
        this.pendingTarget = null;
        LevelInfo occupant = this.findUnitAt(this.targetCol, this.targetRow, (byte)0, (byte)-1);
        // Returns without moving; updateAiState then runs chooseTarget for the ally first and
        // keeps the current unit in the queue.
        if (occupant != null && occupant != unit) {
            // the chosen cell is taken by an idle ally: let that one act first
            this.pendingTarget = occupant;
            this.nextState = 0;
            return;
        }
        this.moveCursor(unit.col, unit.row);
        this.lastUnit = unit;
        this.nextState = 3;
    }
    /**
     * Higher is better. An attack adds 2 x attackValue, or 1.5 x attackValue minus the target's
     * reply when the target is exposed, plus 180 for type 13 and 120 otherwise.
     */
    private int scoreMove(LevelInfo unit, int col, int row, LevelInfo target) {
        int base;
        int score = 0;
        if (target != null) {
            if (!target.isExposed(col, row)) {
                score += unit.attackValue(col, row, target) * 2;
            } else {
                score += unit.attackValue(col, row, target) * 3 / 2 - target.attackValue(col, row, unit);
            }
            score += target.type == 13 ? 180 : 120;
        } else {
            // Units with power above 30 are drawn toward enemies; with exactly 30 neither this nor
            // the distance bonus below applies.
            if (unit.power > 30) {
                if (col == unit.col && row == unit.row) {
                    score += this.hasThreat ? 15 : 0;
                }
                if (this.hasThreat) {
                    for (int i = 0; i < this.enemies.length; i++) {
                        int dist;
                        // Each enemy within Manhattan distance 10 adds 10 - dist, e.g. one at
                        // distance 4 adds 6.
                        if ((dist = Math.abs(col - this.enemies[i].col) + Math.abs(row - this.enemies[i].row)) >= 11) continue;
                        score -= dist;
                        score += 10;
                    }
                } else if (this.enemies.length > 0) {
                    score -= Math.abs(col - this.enemies[0].col) + Math.abs(row - this.enemies[0].row);
                    score += 80;
                }
            }
        }
        base = score + moveCost[this.terrainAt(col, row)];
        if (unit.power < 30) {
            // typeRange must not be 1. Moving 3 cells with a range of 5 adds 20*3/4 = 15.
            base += 20 * (Math.abs(col - unit.col) + Math.abs(row - unit.row)) / (LevelInfo.typeRange[unit.type] - 1);
        }
        return base;
    }
    private Dialog createMessage(String text, byte speaker, byte variant) {
        Dialog dialog = new Dialog((byte) 7, 12);
        int offset = Prefs.lineHeight * 3;
        dialog.setText(text, screenWidth, offset, (byte)speaker);
        // x is taken from the variant before it is remapped: 2 and 3 use half of centerX, and
        // become directions 1 and -1 with alignment 1.
        int x = variant > 1 ? (centerX >> 1) - offset : centerX - offset;
        if (variant == 2) {
            variant = 1;
            dialog.alignment = 1;
        } else if (variant == 3) {
            variant = -1;
            dialog.alignment = 1;
        }
        dialog.direction = variant;
        dialog.setPosition(0, x, 0);
        BaseCanvas.dialogStack.push(dialog);
        return dialog;
    }
    private Dialog createLabel(String label, String sublabel, int width, int timer) {
        return this.createLabelAt(label, sublabel, width, -1, timer);
    }
    private Dialog createLabelAt(String label, String sublabel, int width, int offset, int timer) {
        Dialog dialog = new Dialog((byte) 10, 12);
        dialog.setText(label, sublabel, screenWidth, offset);
        dialog.setPosition(panelX, width / 2, 3);
        dialog.owner = this;
        // A timer below -10 starts the label one height lower and uses the positive value; -10 to
        // -1 are kept as given.
        if (timer < -10) {
            dialog.offsetY += dialog.height;
            dialog.timer = -timer;
        } else {
            dialog.timer = timer;
        }
        return dialog;
    }
    private void startScene() throws Exception {
        if (this.gameMode == 0) {
            this.fadeStep = 0;
            this.autosaved = false;
            this.backgroundScreen = this.createLabel(null, this.helpText, textFont, 2000);
            this.backgroundScreen.setPosition(this.panelX, this.panelY, 3);
            this.backgroundScreen.offsetY -= this.backgroundScreen.height;
            this.backgroundScreen.dirty = true;
            this.bannerActive = true;
            this.bannerOut = true;
            this.bannerTimer = -7;
        }
        // Stages 0, 3 to 10 read units[0], so it must exist there; a stage above 10 sets none of
        // the per-stage fields.
        if (this.stage == 0) {
            this.difficulty = 0;
            this.cellValues[0] = 20;
            LevelInfo.phase = 4;
            this.maxStep = 4;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 1) {
            this.difficulty = 1;
            this.maxStep = 12;
            this.bannerActive = false;
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 2) {
            this.difficulty = 0;
            this.bannerActive = false;
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 3) {
            this.difficulty = 1;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 4) {
            this.difficulty = 1;
            LevelInfo.phase = 4;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 5) {
            this.difficulty = 1;
            LevelInfo.phase = 4;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 6) {
            this.bannerActive = false;
            this.dirty = false;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.currentCell = 0;
            return;
        }
        if (this.stage == 7) {
            this.bannerActive = false;
            this.queueStep(this.units[0].col, this.units[0].row);
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 8) {
            this.bannerActive = false;
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.queueStep(this.units[0].col, this.units[0].row);
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 9) {
            this.bannerActive = false;
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.queueStep(this.units[0].col, this.units[0].row);
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
        if (this.stage == 10) {
            this.bannerActive = false;
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.queueStep(this.units[0].col, this.units[0].row);
            this.dirty = false;
            this.currentCell = 0;
            return;
        }
    }
}
