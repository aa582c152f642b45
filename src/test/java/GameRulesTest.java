import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.Test;

/**
 * The rules the player jobs rest on, each through the game's own code on a started game: the
 * MIDlet booted by GameHarness, New game taken from the main menu into stage 4 (whose loadLevel
 * creates both armies), the stage script stopped so only the rule under test moves anything.
 * Units are the stage's own; a scenario only moves them (setPosition) or parks them off the map.
 */
public class GameRulesTest {
    static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN;

    GameHarness h;
    GameCanvas g;

    // ---- ways in ----

    /** Boot, music question, opening text, title: the main menu. */
    void mainMenu() {
        h = GameHarness.start();
        g = h.game;
        h.keys(FIRE, FIRE, FIRE);
        assertEquals("main menu", 0, h.dialog().variant);
    }

    /** New game from the main menu, with the stage loading panel sent to stage n instead of 0. */
    void stage(int n) {
        mainMenu();
        h.tap(FIRE);                 // New game: the stage loading panel
        assertEquals(9, h.dialog().variant);
        g.stage = n;
        h.tap(FIRE);                 // loadLevel(stage), startScene
        assertEquals(1, g.phase);
        assertSame(g, h.host.current);
        g.scriptStep = -1;          // the stage script stays still
        GameUtil.options[0] = false;    // exchanges on the map, not in the battle scene
    }

    /** The n-th (from 0) unit of the stage with this type and side. */
    LevelInfo unit(int type, int side, int n) {
        for (int i = 0; i < g.unitList.size(); i++) {
            LevelInfo u = (LevelInfo) g.unitList.elementAt(i);
            if (u.type == type && u.side == side && n-- == 0) {
                return u;
            }
        }
        throw new AssertionError("no unit of type " + type + " side " + side);
    }

    /** Parks every unit but these off the map (row -1), where nothing counts them. */
    void only(LevelInfo... keep) {
        for (int i = 0; i < g.unitList.size(); i++) {
            LevelInfo u = (LevelInfo) g.unitList.elementAt(i);
            if (!java.util.Arrays.asList(keep).contains(u)) {
                u.setPosition(i, -1);
            }
        }
    }

    static int dist(LevelInfo u, int col, int row) {
        return Math.abs(u.col - col) + Math.abs(u.row - row);
    }

    /** Calls a private method of the game by name and argument count (int before byte). */
    Object call(String name, Object... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            Class[] p = m.getParameterTypes();
            if (!m.getName().equals(name) || p.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < p.length; i++) {
                Object a = args[i];
                fits &= a == null ? !p[i].isPrimitive()
                        : p[i] == int.class ? a instanceof Integer
                        : p[i] == byte.class ? a instanceof Byte
                        : p[i] == boolean.class ? a instanceof Boolean
                        : p[i].isInstance(a);
            }
            if (!fits) {
                continue;
            }
            try {
                m.setAccessible(true);
                return m.invoke(g, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    Object get(String name) {
        return GameHarness.field(g, name);
    }

    void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, value);
    }

    /**
     * One attack or heal on the map as the command menu starts it (handleHit): the strike, the
     * counter if any, finishRound (which clears g.attacker), a grave or level-up effect.
     */
    void exchange(LevelInfo attacker, LevelInfo defender) {
        call("handleHit", attacker, defender);
        assertEquals(13, g.mode);
        h.tickUntil(200, () -> g.attacker == null && g.dyingUnit == null && g.levelUpQueue.isEmpty());
        if (h.dialog() != null && h.dialog() == get("endDialog")) {
            h.tap(GameHarness.RIGHT_SOFT);   // "all done, end the turn?" no
        }
    }

    /** Makes the strike of the unit one fixed amount (its attack range one value). */
    static void fixRoll(LevelInfo u, int roll) {
        u.minAttack = u.maxAttack = roll;
    }

    /** Marked cells of the unit's move overlay, as the game fills it before a move. */
    byte[][] reach(LevelInfo u) {
        call("fillGrid", g.rangeMap, 0);
        u.markCells(g.rangeMap);
        return g.rangeMap;
    }

    /** Cheapest entry cost from the unit's cell to every cell: moveCost per cell, enemies block. */
    int[][] cheapest(LevelInfo u) {
        int far = 1 << 20;
        int[][] cost = new int[g.cols][g.rows];
        for (int[] col : cost) {
            java.util.Arrays.fill(col, far);
        }
        cost[u.col][u.row] = 0;
        for (boolean changed = true; changed;) {
            changed = false;
            for (int c = 0; c < g.cols; c++) {
                for (int r = 0; r < g.rows; r++) {
                    int[][] next = {{c + 1, r}, {c - 1, r}, {c, r + 1}, {c, r - 1}};
                    for (int[] n : next) {
                        if (cost[c][r] == far || n[0] < 0 || n[1] < 0 || n[0] >= g.cols || n[1] >= g.rows) {
                            continue;
                        }
                        LevelInfo there = g.findUnitAt(n[0], n[1], (byte) 0, (byte) -1);
                        int v = cost[c][r] + GameCanvas.moveCost[g.terrainAt(n[0], n[1])];
                        if ((there == null || there.side == u.side) && v < cost[n[0]][n[1]]) {
                            cost[n[0]][n[1]] = v;
                            changed = true;
                        }
                    }
                }
            }
        }
        return cost;
    }

    // ---- move cost and reach ----

    @Test
    public void reachSpendsEachCellsTerrainCostWithinTheMovePoints() {
        stage(4);
        LevelInfo knight = unit(4, 0, 0);
        only(knight);
        knight.setPosition(12, 10);   // a wall (terrain 3) north, forest (terrain 4) at 14,9 and 14,11
        int moves = knight.movePoints;
        assertEquals(6, moves);
        int[][] cost = cheapest(knight);
        byte[][] marked = reach(knight);
        boolean costlier = false, walledOff = false, atLimit = false;
        for (int c = 0; c < g.cols; c++) {
            for (int r = 0; r < g.rows; r++) {
                boolean in = cost[c][r] <= moves;
                assertEquals("cell " + c + "," + r + " costs " + cost[c][r], in, marked[c][r] > 0);
                int d = dist(knight, c, r);
                costlier |= in && cost[c][r] > d;
                walledOff |= !in && d <= moves;
                atLimit |= in && cost[c][r] == moves;
            }
        }
        assertTrue("the scenario has terrain dearer than 1 on reached cells", costlier);
        assertTrue("the scenario has cells within " + moves + " steps that cost too much", walledOff);
        assertTrue(atLimit);
        assertTrue("impassable terrain is never entered", marked[12][9] == 0 && g.terrainAt(12, 9) == 3);

        // The route the unit walks to its dearest cell enters one cell at a time and spends
        // the cheapest cost.
        int[] far = {knight.col, knight.row};
        for (int c = 0; c < g.cols; c++) {
            for (int r = 0; r < g.rows; r++) {
                if (cost[c][r] <= moves && cost[c][r] > cost[far[0]][far[1]]) {
                    far = new int[] {c, r};
                }
            }
        }
        Vector path = knight.findPath(knight.col, knight.row, far[0], far[1]);
        int spent = 0;
        short[] prev = (short[]) path.elementAt(0);
        assertArrayEquals(new short[] {12, 10}, prev);
        for (int i = 1; i < path.size(); i++) {
            short[] cell = (short[]) path.elementAt(i);
            assertEquals(1, Math.abs(cell[0] - prev[0]) + Math.abs(cell[1] - prev[1]));
            spent += GameCanvas.moveCost[g.terrainAt(cell[0], cell[1])];
            prev = cell;
        }
        assertArrayEquals(new short[] {(short) far[0], (short) far[1]}, prev);
        assertEquals(cost[far[0]][far[1]], spent);
    }

    @Test
    public void enemiesBlockTheWayAndAlliesLetTheUnitPass() {
        stage(4);
        LevelInfo knight = unit(4, 0, 0), ally = unit(3, 0, 0);
        LevelInfo e1 = unit(2, 1, 0), e2 = unit(2, 1, 1), e3 = unit(2, 1, 2), e4 = unit(8, 1, 0);
        only(knight, ally, e1, e2, e3);
        // Open ground (row 5, columns 0..6 all terrain 1): enemies west, north and south, the ally
        // east, so every way out passes the ally's cell.
        knight.setPosition(2, 5);
        e1.setPosition(1, 5);
        e2.setPosition(2, 4);
        e3.setPosition(2, 6);
        ally.setPosition(3, 5);
        byte[][] marked = reach(knight);
        assertTrue(marked[2][5] > 0);
        assertEquals("an enemy's cell", 0, marked[1][5]);
        assertEquals(0, marked[2][4]);
        assertEquals(0, marked[2][6]);
        assertEquals(0, marked[0][5]);
        assertTrue("through the ally", marked[3][5] > 0 && marked[4][5] > 0 && marked[3][4] > 0);
        assertTrue(marked[2 + knight.movePoints][5] > 0);

        // An enemy in the ally's place shuts the unit in.
        ally.setPosition(ally.col, -1);
        e4.setPosition(3, 5);
        marked = reach(knight);
        int count = 0;
        for (int c = 0; c < g.cols; c++) {
            for (int r = 0; r < g.rows; r++) {
                count += marked[c][r] > 0 ? 1 : 0;
            }
        }
        assertEquals("only its own cell", 1, count);
        assertTrue(marked[2][5] > 0);
    }

    // ---- damage and counters ----

    @Test
    public void strikeTakesAttackPlusClassBonusLessDefenceAndTerrainDefence() {
        stage(4);
        LevelInfo knight = unit(4, 0, 0), sword = unit(2, 1, 0), ghost = unit(9, 1, 0);
        only(knight, sword, ghost);
        fixRoll(knight, 37);
        // On plain ground (terrain 1, no defence).
        knight.setPosition(2, 5);
        sword.setPosition(3, 5);
        assertEquals(0, GameCanvas.terrainDefense[g.terrainAt(3, 5)]);
        exchange(knight, sword);
        assertEquals(100 - (37 + knight.attackBonus(sword) - sword.defense), sword.hp);
        assertEquals(100 - (37 - 8), sword.hp);

        // Another defender: its own defence and the class bonus against it (-4 on type 9).
        ghost.setPosition(2, 4);
        exchange(knight, ghost);
        assertEquals(100 - (37 - 4 - ghost.defense), ghost.hp);

        // The same defender on forest (terrain 4, defence 5) takes 5 less.
        sword.hp = 100;
        knight.setPosition(15, 9);
        sword.setPosition(14, 9);
        assertEquals(4, g.terrainAt(14, 9));
        exchange(knight, sword);
        assertEquals(100 - (37 - 8 - 5), sword.hp);
    }

    @Test
    public void defenderStrikesBackOnlyWhereItReachesAndWhileAlive() {
        stage(4);
        LevelInfo knight = unit(4, 0, 0), archer = unit(3, 0, 0), sword = unit(2, 1, 0), bow = unit(10, 1, 0);
        only(knight, archer, sword, bow);
        // Melee against melee, side by side: struck back.
        knight.setPosition(2, 5);
        sword.setPosition(3, 5);
        exchange(knight, sword);
        assertTrue(sword.hp < 100);
        assertTrue("countered", knight.hp < 100);

        // An archer two cells away: the sword cannot reach it.
        archer.setPosition(5, 5);
        exchange(archer, sword);
        assertTrue(sword.hp < sword.maxHp - 20);
        assertEquals("no counter from out of reach", 100, archer.hp);

        // A bow (reach 1..2) strikes back from two cells away too.
        bow.setPosition(5, 7);
        exchange(archer, bow);
        assertTrue("bow counters at distance 2", archer.hp < 100);

        // A defender the strike kills does not strike back.
        int before = knight.hp;
        sword.hp = 1;
        exchange(knight, sword);
        assertEquals(0, sword.hp);
        assertEquals(before, knight.hp);
        assertEquals("a grave", 3, sword.state);

        // The battle scene keeps the same rule: out of the bow's reach, no second fighter.
        GameUtil.options[0] = true;
        archer.hp = 100;
        bow.hp = 100;
        bow.setPosition(8, 5);
        call("handleHit", archer, bow);
        h.tickUntil(100, () -> g.phase == 2);
        assertFalse(g.counterAttack);
        assertEquals(100, archer.hp);
        assertTrue(bow.hp < 100);
    }

    @Test
    public void healerHealsUpToFullAndNeverCounters() {
        stage(4);
        LevelInfo healer = unit(1, 0, 0), knight = unit(4, 0, 0), sword = unit(2, 1, 0);
        only(healer, knight, sword);
        healer.setPosition(2, 5);
        knight.setPosition(3, 5);
        sword.setPosition(2, 6);
        knight.hp = 50;
        // Its command menu offers heal (code 1), never attack (code 2), with an enemy beside it.
        byte[] commands = (byte[]) call("buildActionList", healer, (byte) 0);
        assertEquals(1, commands[0]);
        for (byte c : commands) {
            assertTrue(c != 2);
        }
        assertEquals(0, healer.listMoves(healer.col, healer.row, (byte) 0).length);

        fixRoll(healer, 16);
        exchange(healer, knight);
        assertEquals(66, knight.hp);
        assertEquals(100, healer.hp);
        knight.hp = 95;
        exchange(healer, knight);
        assertEquals("capped at full", 100, knight.hp);

        // Struck, the healer does not strike back (nor heal the wounded striker).
        sword.hp = 60;
        exchange(sword, healer);
        assertTrue(healer.hp < 100);
        assertEquals(60, sword.hp);
    }

    // ---- the level-up check ----

    @Test
    public void aFightLevelsUpAUnitThatReachesOneHundredExperience() {
        stage(4);
        LevelInfo knight = unit(4, 0, 0), sword = unit(2, 1, 0);
        only(knight, sword);
        knight.setPosition(2, 5);
        sword.setPosition(3, 5);
        knight.experience = 90;
        sword.experience = 80;
        int attack = knight.minAttack, defence = knight.defense;
        call("handleHit", knight, sword);
        h.tickUntil(200, () -> g.attacker == null);
        assertEquals(2, knight.level);
        assertEquals(5, knight.experience);
        assertTrue(knight.minAttack > attack && knight.defense > defence);
        assertTrue("queued for the level-up effect", g.levelUpQueue.contains(knight));
        // The sword's counter gave it 15: 95, still level 1.
        assertEquals(1, sword.level);
        assertEquals(95, sword.experience);
        assertFalse(g.levelUpQueue.contains(sword));
    }

    // ---- the AI's choice of move and target ----

    /** Ends the player's turn as the menu's end-turn entry does and waits for the AI's first choice. */
    void endTurnUntilAiChose() {
        call("endSideTurn");
        h.tickUntil(300, () -> g.activeSide == 1 && g.aiState == 3);
    }

    void untilPlayersTurn() {
        h.tickUntil(600, () -> g.activeSide == 0 && g.mode == 0 && h.host.current == g);
    }

    @Test
    public void aiAttacksWhatItCanReachAndPrefersTheLeader() {
        stage(4);
        LevelInfo sword = unit(2, 1, 0), leader = unit(13, 0, 0), archer = unit(3, 0, 0);
        only(sword, leader, archer);
        sword.setPosition(6, 5);
        archer.setPosition(8, 4);   // 3 away, weaker than the leader
        leader.setPosition(9, 6);   // 4 away; the sword moves 5
        endTurnUntilAiChose();
        assertSame(sword, g.selectedUnit);
        assertSame(leader, g.attackTarget);
        int col = g.targetCol, row = g.targetRow;
        assertEquals("strikes from next to it", 1, dist(leader, col, row));
        assertTrue("from a cell it can move to", g.rangeMap[col][row] > 0);
        untilPlayersTurn();
        assertEquals(col, sword.col);
        assertEquals(row, sword.row);
        assertTrue(leader.hp < 100);
        assertEquals(100, archer.hp);
    }

    @Test
    public void aiWithNothingInReachMovesTowardTheEnemy() {
        stage(4);
        LevelInfo sword = unit(2, 1, 0), knight = unit(4, 0, 0);
        only(sword, knight);
        sword.setPosition(2, 5);
        knight.setPosition(16, 5);
        int before = dist(knight, sword.col, sword.row);
        endTurnUntilAiChose();
        assertSame(sword, g.selectedUnit);
        assertNull(g.attackTarget);
        untilPlayersTurn();
        assertEquals(g.targetCol, sword.col);
        assertEquals(g.targetRow, sword.row);
        int after = dist(knight, sword.col, sword.row);
        assertTrue("closer: " + before + " -> " + after, after < before);
        assertTrue("uses its move: " + before + " -> " + after, before - after >= sword.movePoints - 1);
        assertEquals(100, knight.hp);
    }

    // ---- the save record ----

    static final String[] UNIT_FIELDS = {"type", "side", "col", "row", "level", "state", "facing", "hp",
        "experience", "maxHp", "attackBonus", "defenseBonus", "id", "minAttack", "maxAttack", "defense"};

    static String describe(LevelInfo u) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String f : UNIT_FIELDS) {
            sb.append(f).append('=').append(LevelInfo.class.getField(f).get(u)).append(' ');
        }
        sb.append("items=").append(u.counts[0]).append(',').append(u.counts[1]);
        if (u.type == 13) {
            sb.append(" timer=").append(u.timer);
        }
        return sb.toString();
    }

    @Test
    public void saveRecordReadsBackEveryUnitFieldAndTheHeader() throws Exception {
        stage(4);
        // Every unit differs from how loadLevel makes it.
        for (int i = 0; i < g.unitList.size(); i++) {
            LevelInfo u = (LevelInfo) g.unitList.elementAt(i);
            u.setPosition(19 - u.col, (u.row + 3) % 20);
            u.setLevel(2 + i % 5);
            u.state = (byte) (i % 3 == 1 ? 2 : i % 3 == 2 ? 3 : 0);
            u.facing = (byte) (i % 2);
            u.hp = 90 - i;
            u.experience = 3 * i + 1;
            u.maxHp = 101 + i;
            u.attackBonus = (byte) (i % 4);
            u.defenseBonus = (byte) (1 + i % 3);
            u.counts[0] = (byte) (1 + i % 3);
            u.counts[1] = (byte) (i % 2 + 1);
            u.timer = 40 + i;
        }
        LevelInfo leader = g.units[0];
        assertEquals(13, leader.type);
        g.turnCount = 7;
        g.difficulty = 2;
        g.sideGold[0] = 345;
        g.sideGold[1] = 12;
        ((byte[]) get("bonusTable"))[3] = 1;
        g.checkpointReached = true;
        set("hintMarkerShown", true);
        ((Sprite) get("cursorHint")).setPosition(72, 120);
        g.cursorCol = 7;
        g.cursorRow = 9;
        String[] saved = new String[g.unitList.size()];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = describe((LevelInfo) g.unitList.elementAt(i));
        }

        // Through the record store, as the save and load menus do.
        GameUtil.writeRecord("save", 1, (byte[]) call("saveState"));
        g.turnCount = 1;
        g.difficulty = 0;
        g.sideGold[0] = 0;
        g.checkpointReached = false;
        set("hintMarkerShown", false);
        ((byte[]) get("bonusTable"))[3] = 0;
        g.cursorCol = g.cursorRow = 0;
        call("load", (Object) GameUtil.readRecord("save", 1));

        assertEquals(4, g.stage);
        assertEquals(saved.length, g.unitList.size());
        for (int i = 0; i < saved.length; i++) {
            assertEquals("unit " + i, saved[i], describe((LevelInfo) g.unitList.elementAt(i)));
        }
        assertTrue(g.unitList.contains(g.units[0]));
        assertEquals(describe(leader), describe(g.units[0]));
        assertEquals(7, g.turnCount);
        assertEquals(2, g.difficulty);
        assertEquals(345, g.sideGold[0]);
        assertEquals(12, g.sideGold[1]);
        assertEquals(1, ((byte[]) get("bonusTable"))[3]);
        assertTrue(g.checkpointReached);
        assertEquals(Boolean.TRUE, get("hintMarkerShown"));
        assertEquals(72, ((Sprite) get("cursorHint")).x);
        assertEquals(120, ((Sprite) get("cursorHint")).y);
        assertEquals(7, g.cursorCol);
        assertEquals(9, g.cursorRow);
    }

    // ---- the settings byte ----

    @Test
    public void settingsByteHoldsOneFlagABitAndReadsBack() throws Exception {
        mainMenu();
        boolean[][] patterns = {{true, true, false}, {false, false, true}};
        int[] bytes = {3, 4};
        for (int p = 0; p < 2; p++) {
            System.arraycopy(patterns[p], 0, GameUtil.options, 0, 3);
            call("saveSettings");
            assertEquals(bytes[p], GameUtil.readRecord("settings", 0)[0]);
            // Read back at start-up (GameUtil.load) and by initGame (loadSettings).
            GameUtil.options[0] = GameUtil.options[1] = GameUtil.options[2] = !patterns[p][0];
            GameUtil.load();
            assertArrayEquals(patterns[p], new boolean[] {GameUtil.options[0], GameUtil.options[1], GameUtil.options[2]});
            GameUtil.options[0] = GameUtil.options[1] = GameUtil.options[2] = !patterns[p][1];
            call("loadSettings");
            assertArrayEquals(patterns[p], new boolean[] {GameUtil.options[0], GameUtil.options[1], GameUtil.options[2]});
        }
    }

    // ---- a missing or empty record slot ----

    @Test
    public void missingOrEmptySlotReadsNullAndLoadingItDoesNothing() throws Exception {
        stage(4);
        assertNull("no store yet", GameUtil.readRecord("save", 0));
        // Writing slot 1 (as saveRecord does) leaves slot 0 an empty record; slot 2 does not exist.
        GameUtil.writeRecord("save", 1, (byte[]) call("saveState"));
        assertNull("empty", GameUtil.readRecord("save", 0));
        assertNotNull(GameUtil.readRecord("save", 1));
        assertNull("missing", GameUtil.readRecord("save", 2));

        call("showMainMenu", (Object) null);   // back on the main menu
        Vector units = g.unitList;
        h.tap(DOWN);
        h.tap(FIRE);                  // Load, slot 1/3 highlighted
        Dialog slots = h.dialog();
        assertSame(g.loadDialog, slots);
        h.tap(FIRE);                  // the empty slot
        assertSame("nothing loaded, the slot list stays", slots, h.dialog());
        assertSame(units, g.unitList);
        h.tap(DOWN);
        h.tap(FIRE);                  // slot 2/3 holds the game
        assertSame(g, h.host.current);
        assertNotSame(units, g.unitList);
        assertEquals(4, g.stage);
    }
}
