import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One unit on the map: a soldier, hero, monster or the boss. It is drawn from the unit sheet
 * game.unitSprites[type] (24 px cells; x, y are the top-left of its cell in map pixels).
 *
 * state: 0 ready, 1 walking, 2 done for this turn, 3 grave, 4 special target (set by no code).
 */
public class LevelInfo extends Sprite {
    /** Walk speed in px per 50 ms update; 4 in the stage intros. */
    public static int walkSpeed = 6;
    /** The walk speed outside the intros. */
    public static final int WALK_SPEED = 6;
    /** The walk speed while the AI plays its side. */
    public static final int AI_WALK_SPEED = 8;

    /** Move points per type (moveCost is paid per cell entered). */
    public static final byte[] MOVE_POINTS = {4, 4, 5, 4, 6, 4, 4, 7, 4, 4, 4, 5, 4, 5, 4};
    private static final byte[] ATTACK_MIN = {30, 14, 34, 28, 34, 30, 30, 36, 28, 26, 28, 32, 40, 36, 20};
    private static final byte[] ATTACK_MAX = {36, 18, 40, 34, 40, 36, 36, 42, 34, 32, 34, 38, 46, 42, 24};
    private static final byte[] DEFENSE = {8, 4, 8, 5, 12, 6, 6, 10, 6, 4, 5, 10, 12, 10, 4};
    /** Farthest cell (Manhattan distance) a type strikes or heals; the nearest is always 1. */
    private static final byte[] REACH = {1, 2, 1, 2, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1};
    /** Side changes a grave stays on the map. */
    private static final int GRAVE_TURNS = 4;
    private static final int FAR = 9999;
    private static final int[] DC = {1, -1, 0, 0};
    private static final int[] DR = {0, 0, 1, -1};

    static GameCanvas game;
    private static final Random random = new Random();

    public byte type, kind;
    public byte id;
    public byte side;
    /** Index in game.unitsBySide[side], -1 when not in a group. */
    public int slot = -1;
    public String name;

    public int col, row;
    /** The cell being walked to while state is 1 (findUnitAt reads it then). */
    public int destCol, destRow;

    public byte state;
    /** Display state set by setActionState and by GameCanvas on death (3). */
    public int actionState;
    /** Grave lifetime in side changes, counted down by GameCanvas while state is 3. */
    public int graveTurns = GRAVE_TURNS;
    /** Move points; 0 keeps the unit in place. */
    public int movePoints;
    /** Zeroed by the tutorial's standby lesson; the move points are in movePoints. */
    public int moves;
    public int flags;
    public int ownerSide = -1;

    public int hp, maxHp = 100;
    public int level;
    public int experience;
    public int minAttack, maxAttack, defense;
    public byte attackBonus, defenseBonus;
    public byte facing;
    public int timer;
    public byte action;
    public byte[] actions = {0, 0};
    /** Item stock: [0] heals 40, [1] heals fully. */
    public byte[] counts = new byte[2];

    private long flashUntil;
    private Vector walkPath;
    private int walkIndex;
    private byte stateBeforeWalk;

    public static void bind(GameCanvas g) {
        game = g;
    }

    /** True when the AI only scores attacks from where a unit stands (on the easy stages). */
    public static boolean attackInPlace() {
        return game.difficulty == 0;
    }

    /** Builds a unit of the type for the side at the cell and adds it to game.unitList. */
    public static LevelInfo create(byte type, byte side, int col, int row, byte id) {
        LevelInfo unit = new LevelInfo(type, side, id);
        unit.setCell(col, row);
        game.unitList.addElement(unit);
        unit.joinGroup();
        return unit;
    }

    private LevelInfo(byte type, byte side, byte id) {
        super(game.unitSprites[type]);
        this.type = kind = type;
        this.id = id;
        this.side = side;
        name = GameCanvas.unitNames[id >= 0 && id < GameCanvas.unitNames.length ? id : type];
        movePoints = MOVE_POINTS[type];
        hp = maxHp;
        setLevel(1);
    }

    /** The leader (type 13) and heroes 14 and 15 are the side's group; losing one ends the game. */
    private void joinGroup() {
        LevelInfo[][] groups = game.unitsBySide;
        if (groups == null || game.unitCounts == null || side < 0 || side >= groups.length
                || (type != 13 && id != 14 && id != 15)) {
            return;
        }
        // Members from a replaced or emptied unit list are dropped first.
        for (int i = game.unitCounts[side] - 1; i >= 0; i--) {
            if (groups[side][i] == null || !game.unitList.contains(groups[side][i])) {
                dropFromGroup(side, i);
            }
        }
        if (game.unitCounts[side] < groups[side].length) {
            slot = game.unitCounts[side]++;
            groups[side][slot] = this;
        }
    }

    private static void dropFromGroup(int side, int index) {
        LevelInfo[] group = game.unitsBySide[side];
        int count = --game.unitCounts[side];
        for (int i = index; i < count; i++) {
            group[i] = group[i + 1];
            if (group[i] != null) {
                group[i].slot = i;
            }
        }
        group[count] = null;
    }

    // ---- position and movement ----

    private void setCell(int c, int r) {
        col = destCol = c;
        row = destRow = r;
        x = c * 24;
        y = r * 24;
    }

    /** Puts the unit on the cell at once (row -1 is off the map), ending any walk. */
    public void setPosition(int col, int row) {
        if (state == 1) {
            state = stateBeforeWalk;
        }
        walkPath = null;
        setCell(col, row);
    }

    /**
     * Walks to the cell: along the cheapest path within the move points when alongPath is true,
     * else straight (columns first), for scripted moves. State is 1 until step() arrives, then it
     * returns to what it was.
     */
    public void moveTo(int col, int row, boolean alongPath) {
        walkPath = alongPath ? findPath(this.col, this.row, col, row) : straightPath(this.col, this.row, col, row);
        walkIndex = 0;
        if (state != 1) {
            stateBeforeWalk = state;
        }
        state = 1;
        destCol = col;
        destRow = row;
    }

    /** One 50 ms update: walks walkSpeed px toward the next path cell. */
    public void step() {
        if (state == 1) {
            if (walkPath != null && walkIndex < walkPath.size()) {
                short[] cell = (short[]) walkPath.elementAt(walkIndex);
                int speed = walkSpeed > 0 ? walkSpeed : 1;
                x += toward(cell[0] * 24 - x, speed);
                y += toward(cell[1] * 24 - y, speed);
                if (x == cell[0] * 24 && y == cell[1] * 24) {
                    walkIndex++;
                }
            }
            if (walkPath == null || walkIndex >= walkPath.size()) {
                walkPath = null;
                state = stateBeforeWalk;
                setCell(destCol, destRow);
            }
        }
    }

    private static int toward(int distance, int speed) {
        if (distance > speed) {
            return speed;
        }
        if (distance < -speed) {
            return -speed;
        }
        return distance;
    }

    private static boolean inMap(int c, int r) {
        return c >= 0 && r >= 0 && c < game.cols && r < game.rows;
    }

    /** Move points it costs to enter the cell; 100 or more is impassable. */
    private static int enterCost(int c, int r) {
        return GameCanvas.moveCost[game.terrainAt(c, r)];
    }

    /** Cheapest cost from the cell to every cell within the move points; FAR elsewhere. */
    private int[][] reachCosts(int fromCol, int fromRow) {
        int[][] cost = new int[game.cols][game.rows];
        boolean[][] enemy = new boolean[game.cols][game.rows];
        for (int c = 0; c < game.cols; c++) {
            for (int r = 0; r < game.rows; r++) {
                cost[c][r] = FAR;
            }
        }
        for (int i = game.unitList.size() - 1; i >= 0; i--) {
            LevelInfo u = (LevelInfo) game.unitList.elementAt(i);
            int uc = u.state == 1 ? u.destCol : u.col;
            int ur = u.state == 1 ? u.destRow : u.row;
            if (u.side != side && u.state != 3 && inMap(uc, ur)) {
                enemy[uc][ur] = true;
            }
        }
        if (!inMap(fromCol, fromRow)) {
            return cost;
        }
        cost[fromCol][fromRow] = 0;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int c = 0; c < game.cols; c++) {
                for (int r = 0; r < game.rows; r++) {
                    if (cost[c][r] >= FAR) {
                        continue;
                    }
                    for (int d = 0; d < 4; d++) {
                        int nc = c + DC[d];
                        int nr = r + DR[d];
                        if (!inMap(nc, nr) || enemy[nc][nr]) {
                            continue;
                        }
                        int v = cost[c][r] + enterCost(nc, nr);
                        if (v <= movePoints && v < cost[nc][nr]) {
                            cost[nc][nr] = v;
                            changed = true;
                        }
                    }
                }
            }
        }
        return cost;
    }

    /** Marks every cell the unit can move to with a value above 0 (its own cell included). */
    public void markCells(byte[][] overlay) {
        int[][] cost = reachCosts(col, row);
        for (int c = 0; c < game.cols && c < overlay.length; c++) {
            for (int r = 0; r < game.rows && r < overlay[c].length; r++) {
                if (cost[c][r] < FAR) {
                    overlay[c][r] = (byte) Math.min(127, movePoints - cost[c][r] + 1);
                }
            }
        }
    }

    /** Marks the cells this unit strikes (or heals) from (col, row) with 1. */
    public void markCells(byte[][] overlay, int col, int row) {
        for (int c = 0; c < overlay.length && c < game.cols; c++) {
            for (int r = 0; r < overlay[c].length && r < game.rows; r++) {
                int d = Math.abs(c - col) + Math.abs(r - row);
                if (d >= 1 && d <= REACH[type]) {
                    overlay[c][r] = 1;
                }
            }
        }
    }

    /**
     * The cheapest route within the move points, as short[]{col, row} from the start cell to the
     * target; a straight route when the target is out of reach.
     */
    public Vector findPath(int fromCol, int fromRow, int toCol, int toRow) {
        int[][] cost = reachCosts(fromCol, fromRow);
        if (!inMap(toCol, toRow) || cost[toCol][toRow] >= FAR) {
            return straightPath(fromCol, fromRow, toCol, toRow);
        }
        Vector path = new Vector();
        int c = toCol;
        int r = toRow;
        path.addElement(new short[] {(short) c, (short) r});
        while (c != fromCol || r != fromRow) {
            int here = cost[c][r] - enterCost(c, r);
            int d = 0;
            while (d < 4 && !(inMap(c + DC[d], r + DR[d]) && cost[c + DC[d]][r + DR[d]] == here)) {
                d++;
            }
            if (d == 4) {
                break;
            }
            c += DC[d];
            r += DR[d];
            path.insertElementAt(new short[] {(short) c, (short) r}, 0);
        }
        return path;
    }

    private static Vector straightPath(int c, int r, int toCol, int toRow) {
        Vector path = new Vector();
        path.addElement(new short[] {(short) c, (short) r});
        while (c != toCol || r != toRow) {
            if (c != toCol) {
                c += c < toCol ? 1 : -1;
            } else {
                r += r < toRow ? 1 : -1;
            }
            path.addElement(new short[] {(short) c, (short) r});
        }
        return path;
    }

    // ---- combat ----

    /**
     * Units this unit can act on from (col, row) at distance minDist..maxDist: mode 0 living
     * opponents, mode 2 wounded allies.
     */
    public LevelInfo[] attackTargets(int col, int row, int minDist, int maxDist, byte mode) {
        Vector found = new Vector();
        for (int i = 0; i < game.unitList.size(); i++) {
            LevelInfo u = (LevelInfo) game.unitList.elementAt(i);
            int d = Math.abs(u.col - col) + Math.abs(u.row - row);
            if (u == this || u.state == 3 || u.hp <= 0 || u.row < 0 || d < minDist || d > maxDist) {
                continue;
            }
            if (mode == 0 ? u.side != side : u.side == side && u.hp < u.maxHp) {
                found.addElement(u);
            }
        }
        LevelInfo[] list = new LevelInfo[found.size()];
        found.copyInto(list);
        return list;
    }

    /** Targets from (col, row) in this unit's reach; a healer (kind 1) has no mode-0 targets. */
    public LevelInfo[] listMoves(int col, int row, byte mode) {
        if (kind == 1 && mode == 0) {
            return new LevelInfo[0];
        }
        return attackTargets(col, row, 1, REACH[type], mode);
    }

    /** True when this unit, alive and not a healer, can strike the cell (so it counter-attacks). */
    public boolean canReach(int col, int row) {
        int d = Math.abs(this.col - col) + Math.abs(this.row - row);
        return hp > 0 && state != 3 && kind != 1 && this.row >= 0 && d >= 1 && d <= REACH[type];
    }

    /** Class-versus-class modifier on top of the stored attackBonus. */
    public int attackBonus(LevelInfo other) {
        int bonus = attackBonus;
        if (REACH[type] > 1 && other.type == 7) {
            bonus += 6;
        }
        if (other.type == 9 && type != 6 && type != 13) {
            bonus -= 4;
        }
        return bonus;
    }

    /** Stored defenseBonus plus the terrain's defence (terrainDefense) under the unit. */
    public int defenseBonus() {
        return defenseBonus + terrainDefense(col, row);
    }

    private static int terrainDefense(int c, int r) {
        return inMap(c, r) ? GameCanvas.terrainDefense[game.terrainAt(c, r)] : 0;
    }

    /**
     * One strike on the target; returns the hp taken (or, for a healer, given). hp may reach 0;
     * GameCanvas turns the unit into a grave. A dead unit does nothing.
     */
    public int attack(LevelInfo target) {
        if (hp <= 0) {
            return 0;
        }
        int roll = minAttack + random.nextInt(maxAttack - minAttack + 1);
        int amount;
        if (kind == 1) {
            amount = Math.max(0, Math.min(roll, target.maxHp - target.hp));
            target.hp += amount;
            experience += 10;
        } else {
            amount = Math.max(1, roll + attackBonus(target) - target.defense - target.defenseBonus());
            target.hp = Math.max(0, target.hp - amount);
            experience += target.hp <= 0 ? 40 : 15;
        }
        return amount;
    }

    /**
     * The AI's expected damage against other, this unit or other standing on (col, row): the one
     * on the active side is the one that moves there.
     */
    public int attackValue(int col, int row, LevelInfo other) {
        if (kind == 1) {
            return 0;
        }
        int defCol = other.side == game.activeSide ? col : other.col;
        int defRow = other.side == game.activeSide ? row : other.row;
        int value = (minAttack + maxAttack) / 2 + attackBonus(other)
                - other.defense - other.defenseBonus - terrainDefense(defCol, defRow);
        return Math.min(Math.max(1, value), Math.max(0, other.hp));
    }

    /** The level-up check after a fight: true (and one level gained) at 100 experience. */
    public boolean levelUp() {
        if (experience < 100 || level >= 99) {
            return false;
        }
        experience -= 100;
        setLevel(level + 1);
        return true;
    }

    /** Sets the level and the stats that follow from type and level. */
    public void setLevel(int level) {
        this.level = level;
        minAttack = ATTACK_MIN[type] + 2 * (level - 1);
        maxAttack = ATTACK_MAX[type] + 2 * (level - 1);
        defense = DEFENSE[type] + (level - 1);
    }

    /**
     * Recomputes the stats (hp kept, at most maxHp) and ends the unit's action when it was ready
     * (after waiting, using or buying an item).
     */
    public void refresh() {
        setLevel(level);
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (state == 0) {
            state = 2;
        }
    }

    /** Done for this turn. */
    public void endTurn() {
        state = 2;
    }

    /** Display state (2 = its side is playing); not the turn state. */
    public void setActionState(int n) {
        actionState = n;
    }

    /** Takes the unit off the map: out of game.unitList and out of its group. */
    public void remove() {
        game.unitList.removeElement(this);
        if (game.unitsBySide != null && slot >= 0 && side < game.unitsBySide.length
                && slot < game.unitCounts[side] && game.unitsBySide[side][slot] == this) {
            dropFromGroup(side, slot);
        }
        slot = -1;
    }

    // ---- drawing ----

    /** Blinks the unit for ms milliseconds. */
    public void flash(int ms) {
        flashUntil = game.clock + ms;
    }

    /** Draws the body at the camera offset; graves and units parked off the map are skipped. */
    public void draw(Graphics g, int camX, int camY) {
        if (state == 3 || (state != 1 && row < 0)
                || (game.clock < flashUntil && game.clock / 50 % 2 == 0)) {
            return;
        }
        int frame = 0;
        if (state == 1) {
            frame = 2 + (int) (game.clock / 100 % 4);
        } else if (state == 0 && actionState == 2) {
            frame = (int) (game.clock / 400 % 2);
        }
        icons[frame % icons.length].draw(g, x + camX + (24 - width) / 2, y + camY);
    }

    /** Second pass over all bodies: a grave for state 3, else an hp bar and a done mark. */
    public void drawOverlay(Graphics g, int camX, int camY) {
        if (state != 1 && row < 0) {
            return;
        }
        int left = x + camX;
        int top = y + camY;
        if (state == 3) {
            g.setColor(0x707070);
            g.fillRect(left + 9, top + 6, 6, 16);
            g.fillRect(left + 5, top + 10, 14, 4);
            return;
        }
        g.setColor(0);
        g.fillRect(left + 2, top + 21, 20, 3);
        g.setColor(side == 0 ? 0xE03020 : 0x3060E0);
        g.fillRect(left + 3, top + 22, 18 * Math.max(0, Math.min(hp, maxHp)) / maxHp, 1);
        if (state == 2) {
            g.setColor(0x808080);
            g.fillRect(left + 18, top + 1, 5, 5);
        }
    }
}
