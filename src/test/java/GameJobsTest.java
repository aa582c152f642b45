import static org.junit.Assert.*;

import org.junit.Test;

/**
 * One short test for each player job: the real MIDlet driven
 * by keys and ticks through GameHarness.
 */
public class GameJobsTest {
    static final int FIRE = GameHarness.FIRE, LSOFT = GameHarness.LEFT_SOFT, RSOFT = GameHarness.RIGHT_SOFT;
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    GameHarness h;
    GameCanvas g;
    String[] device = {};

    // ---- ways in ----

    /** Boot, answer the music question, skip the opening text and the title: the main menu. */
    void mainMenu() {
        h = GameHarness.start(device);
        g = h.game;
        h.keys(FIRE, FIRE, FIRE);
        assertMainMenu();
    }

    void assertMainMenu() {
        assertNotNull("main menu shown", h.dialog());
        assertEquals(0, h.dialog().variant);
        // Drawn on the menu background, not over the previous screen's leftovers.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(g.getWidth(), g.getHeight());
        h.host.paint(shot.getGraphics());
        int[] px = new int[1], bg = new int[1];
        shot.getRGB(px, 0, 1, 0, 0, 1, 1);
        g.menuBgImage0.image.getRGB(bg, 0, 1, 0, 0, 1, 1);
        assertEquals(bg[0] & 0xFFFFFF, px[0] & 0xFFFFFF);
    }

    /** Highlights entry n of the menu in front (from the top) and confirms it. */
    void pick(int n) {
        for (int i = 0; i < n; i++) {
            h.tap(DOWN);
        }
        h.tap(FIRE);
    }

    /** Main menu, New game, then the stage loading panel: the stage 0 script starts. */
    void newGame() {
        mainMenu();
        h.keys(FIRE, FIRE);
    }

    /**
     * Plays on as a reader would until cond holds: closes speech boxes and the stage loading
     * panel, skips cutscenes with key 0, and lets timed labels run out.
     */
    void playUntil(int max, GameHarness.Cond cond) {
        for (int i = 0; i < max; i++) {
            if (cond.holds()) {
                return;
            }
            Dialog d = h.dialog();
            if (d != null && (d.variant == 7 || d.variant == 9)) {
                h.tap(FIRE);
            } else if (d == null && g.mode == 21 && h.num("cutsceneState") == 1 && h.num("exitRequested") == 0) {
                h.tap('0');
            } else {
                h.tick(1);
            }
        }
        assertTrue("not reached: " + h.state(), cond.holds());
    }

    /**
     * New game, say no to the tutorial (which wins stage 0), then stage n up to its objective,
     * closed: the player's first turn. Stage 1 is reached by play; for a later stage the stage
     * number is set while the tutorial's win is on screen, so the win loads stage n.
     */
    void toStage(int n) {
        winInto(n);
        playUntil(6000, () -> g.stage == n && h.dialog() != null && h.dialog() == g.objectiveDialog);
        h.tap(FIRE);
        playUntil(5, () -> h.dialog() == null && g.mode == 0);
        assertEquals(0, g.activeSide);
    }

    /** New game, no to the tutorial, and the tutorial's win sent on to stage n. */
    void winInto(int n) {
        newGame();
        playUntil(3000, () -> h.dialog() != null && h.dialog() == GameHarness.field(g, "tutorialDialog"));
        h.tap(RSOFT);
        playUntil(100, () -> g.mode == 10);
        g.stage = n - 1;
    }

    /** Stage 1, cursor on units[0] at (11,16). */
    void stage1() {
        toStage(1);
        assertEquals(16, g.scriptStep);
    }

    LevelInfo unitAt(int col, int row) {
        return g.findUnitAt(col, row, (byte) 0, (byte) -1);
    }

    /** Moves the cursor with the arrow keys to (col, row). */
    void cursorTo(int col, int row) {
        while (g.cursorCol != col || g.cursorRow != row) {
            int c = g.cursorCol, r = g.cursorRow;
            h.tap(col < c ? LEFT : col > c ? RIGHT : row < r ? UP : DOWN);
            h.tick(3);
            assertTrue("cursor stuck at " + c + "," + r, c != g.cursorCol || r != g.cursorRow);
        }
    }

    /** Labels of the icon menu in front. */
    String[] items() {
        return (String[]) GameHarness.field(h.dialog(), "items");
    }

    /** Selects the command or in-game menu entry with text(id) and confirms it. */
    void choose(int textId) {
        String[] items = items();
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(BaseCanvas.text(textId))) {
                pick(i);
                return;
            }
        }
        fail("no entry text(" + textId + ") in " + java.util.Arrays.toString(items));
    }

    boolean has(int textId) {
        return java.util.Arrays.asList(items()).contains(BaseCanvas.text(textId));
    }

    /** Cursor to the unit at from, command menu, Attack (or Heal), the action list, first target, fire. */
    void strike(int fromCol, int fromRow, int textId) {
        cursorTo(fromCol, fromRow);
        h.tap(FIRE);
        assertSame(g.choiceMenu, h.dialog());
        choose(textId);
        assertSame(g.actionPanel, h.dialog());
        h.tap(FIRE);
        assertEquals(6, g.mode);
        h.tap(FIRE);
    }

    /** Moves the unit at from to (toCol, toRow), then picks textId from the after-move menu and the action list. */
    void moveThenChoose(int fromCol, int fromRow, int toCol, int toRow, int textId) {
        cursorTo(fromCol, fromRow);
        h.tap(FIRE);
        choose(16);
        cursorTo(toCol, toRow);
        h.tap(FIRE);
        playUntil(100, () -> g.mode == 3);
        assertTrue(has(textId));
        choose(textId);
        h.tap(FIRE);
    }

    /** Ticks until the attack exchange and its aftermath are over. */
    void settleFight() {
        playUntil(400, () -> g.mode == 0 && g.phase == 1 && g.attacker == null && !g.endingPending
                && g.dyingUnit == null && g.levelUpQueue.isEmpty());
    }

    // ---- start-up and main menu ----

    @Test
    public void musicQuestionNoTurnsMusicOffAndGoesOnToTheTitle() {
        h = GameHarness.start();
        g = h.game;
        assertEquals(20, g.phase);                     // initGame done: the music question
        assertEquals(-1, g.slotColors[0]);           // no saves yet
        assertTrue(g.slotLabels[0].contains(BaseCanvas.text(21)));
        h.tap(RSOFT);
        assertFalse(GameUtil.options[1]);
        assertEquals(3, g.phase);   // the opening text
        h.keys(FIRE, FIRE);
        assertMainMenu();
    }

    @Test
    public void newGameStartsTheTutorialStage() {
        newGame();
        assertEquals(1, g.phase);
        assertEquals(0, g.stage);
        assertEquals(20, g.sideGold[0]);
        assertSame(g, h.host.current);
        assertEquals(13, g.units[0].type);
    }

    @Test
    public void key0SkipsTheCutsceneToTheStepAfterIt() {
        newGame();
        h.tickUntil(300, () -> h.dialog() != null && h.dialog().variant == 7);   // a speech box, bars in
        assertEquals(1, h.num("cutsceneState"));
        h.tap('0');
        assertEquals(((byte[][]) GameHarness.field(g, "cutsceneEndSteps"))[0][0], g.scriptStep);
        assertTrue(BaseCanvas.dialogStack.isEmpty());
        assertSame(g, h.host.current);
        h.tickUntil(100, () -> g.mode == 20);                                    // the step after it: the map change
        playUntil(600, () -> h.dialog() != null && h.dialog() == GameHarness.field(g, "tutorialDialog"));
    }

    /** Yes to the tutorial: its four lessons (move, attack, attack, heal) as the labels ask, then stage 1. */
    @Test
    public void theTutorialPlaysThroughToStage1() {
        newGame();
        GameHarness.Cond label = () -> h.dialog() != null && h.dialog() == GameHarness.field(g, "tutorialDialog");
        playUntil(3000, label);
        h.tap(FIRE);                                   // yes
        int[][] lessons = {{12, 8, 17}, {11, 6, 14}, {11, 8, 14}, {11, 7, 13}};   // marked cell, command
        for (int[] l : lessons) {
            playUntil(300, label);
            h.tap(FIRE);                               // the unit under the cursor is selected
            cursorTo(l[0], l[1]);
            h.tap(FIRE);
            playUntil(100, () -> g.mode == 3);
            choose(l[2]);
            if (l[2] != 17) {
                h.keys(FIRE, FIRE);                    // the action, its target
            }
        }
        playUntil(600, () -> g.mode == 10);
        assertEquals(BaseCanvas.text(30), GameHarness.field(h.dialog(), "body"));
        playUntil(3000, () -> g.stage == 1 && h.dialog() != null && h.dialog() == g.objectiveDialog);
    }

    @Test
    public void settingsTurnMusicOffAndSaveTheSettingsByte() throws Exception {
        mainMenu();
        Dialog menu = h.dialog();
        pick(2);
        assertSame(g.soundDialog, h.dialog());
        assertEquals(0, g.soundToggles[1].index);   // music on
        assertTrue(GameUtil.playing >= 0);
        h.tap(DOWN);                                 // to the music row
        h.tap(RIGHT);                                // off
        h.tap(RSOFT);                                // back applies the rows
        assertFalse(GameUtil.options[1]);
        assertTrue(GameUtil.options[0]);
        assertEquals(1, GameUtil.readRecord("settings", 0)[0]);
        assertEquals(-1, GameUtil.playing);
        assertSame(menu, h.dialog());
        pick(0);                                     // the menu kept its selection
        h.tap(DOWN);
        h.tap(RIGHT);                                // on again
        h.tap(RSOFT);
        assertTrue(GameUtil.options[1]);
        assertTrue(GameUtil.playing >= 0);
    }

    @Test
    public void helpPagesThroughTheHelpTexts() {
        mainMenu();
        Dialog menu = h.dialog();
        pick(3);
        assertSame(g.helpPanel, h.dialog());
        assertEquals(BaseCanvas.text(42), GameHarness.field(g.helpPageText, "body"));
        h.tap(RIGHT);
        assertEquals(1, g.helpPageList.index);
        assertEquals(BaseCanvas.text(45), GameHarness.field(g.helpPageText, "body"));
        h.tap(RSOFT);
        assertSame(menu, h.dialog());
        assertNull(g.helpPageList);
    }

    @Test
    public void storyTextScrollsAndFireReturnsToTheMainMenu() {
        mainMenu();
        pick(4);
        assertEquals(3, g.phase);
        assertSame(g, h.host.current);
        String[] lines = (String[]) GameHarness.field(g, "lines");
        assertTrue(BaseCanvas.text(128).startsWith(lines[0]));
        int top = h.num("scrollPos");
        h.tick(5);
        assertEquals(top - 5, h.num("scrollPos"));
        h.tap(FIRE);
        h.tick(2);
        assertEquals(0, g.phase);
        assertMainMenu();
    }

    @Test
    public void exitAsksAndEndsTheMidlet() {
        mainMenu();
        pick(5);
        assertSame(g.confirmDialog, h.dialog());
        assertEquals(BaseCanvas.text(26), GameHarness.field(h.dialog(), "body"));
        h.tap(FIRE);
        assertNotSame(h.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    // ---- on the map ----

    @Test
    public void arrowsMoveTheCursorOneCellAndStopAtTheEdge() {
        stage1();
        assertEquals(11, g.cursorCol);
        assertEquals(16, g.cursorRow);
        h.tap(LEFT);
        assertEquals(10, g.cursorCol);
        h.tick(3);
        h.tap(DOWN);
        assertEquals(17, g.cursorRow);
        h.tick(3);
        assertSame(unitAt(10, 17), g.hoverPiece);
        cursorTo(10, 19);
        h.tap(DOWN);
        h.tick(3);
        assertEquals(19, g.cursorRow);
    }

    /** Stage 6 opens on 15 columns; on a screen 480 px wide the map is centred and drawn. */
    @Test
    public void aMapNarrowerThanTheScreenIsDrawnCentred() {
        device = new String[] {"--resizableDevice", "480", "320"};
        winInto(6);
        playUntil(6000, () -> g.stage == 6 && g.cols == 15 && g.phase == 1);
        h.tickUntil(600, () -> g.scriptStep == 8);    // its opening scene, the map in view
        assertEquals((480 - 15 * 24) / 2, g.camX);
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(g.getWidth(), g.getHeight());
        h.host.paint(shot.getGraphics());
        Icon tile = g.tileGrid[g.currentLayer][0];
        int[] px = new int[1], map = new int[1];
        tile.image.getRGB(map, 0, 1, tile.x, tile.y, 1, 1);
        for (int x : new int[] {g.camX, 480 - g.camX - 1}) {       // the first and the last column
            shot.getRGB(px, 0, 1, x, 100, 1, 1);
            assertEquals(map[0] & 0xFFFFFF, px[0] & 0xFFFFFF);
        }
    }

    @Test
    public void fireOnAReadyOwnUnitOpensItsCommandsElseTheGameMenu() {
        stage1();
        h.tap(FIRE);
        assertSame(g.choiceMenu, h.dialog());
        assertTrue(has(16) && has(38));
        assertFalse(has(14));
        assertSame(unitAt(11, 16), g.selectedUnit);
        h.tap(RSOFT);
        assertSame(g, h.host.current);
        h.tick(3);
        cursorTo(11, 15);
        h.tap(LSOFT);                                  // the left soft key works as fire
        assertEquals(24, h.dialog().variant);
        assertEquals(BaseCanvas.text(7), items()[0]);
        assertEquals(5, items().length);
    }

    @Test
    public void moveWalksTheUnitAndOpensTheAfterMoveMenu() {
        stage1();
        LevelInfo u = unitAt(11, 16);
        h.tap(FIRE);
        choose(16);
        assertEquals(1, g.mode);
        assertTrue(g.rangeMap[11][14] > 0);
        cursorTo(11, 14);
        h.tap(FIRE);
        assertEquals(2, g.mode);
        playUntil(100, () -> g.mode == 3);
        assertEquals(11, u.col);
        assertEquals(14, u.row);
        assertSame(g.choiceMenu, h.dialog());
        assertTrue(has(17));
    }

    @Test
    public void rightSoftKeyCancelsChoosingTheMoveTarget() {
        stage1();
        LevelInfo u = unitAt(11, 16);
        h.tap(FIRE);
        choose(16);
        cursorTo(11, 14);
        h.tap(RSOFT);
        assertEquals(0, g.mode);
        assertNull(g.selectedUnit);
        assertEquals(16, u.row);
        assertEquals(0, u.state);
        assertEquals(0, g.rangeMap[11][14]);
    }

    @Test
    public void backOnTheAfterMoveMenuUndoesTheMove() {
        stage1();
        LevelInfo u = unitAt(11, 16);
        h.tap(FIRE);
        choose(16);
        cursorTo(11, 14);
        h.tap(FIRE);
        playUntil(100, () -> g.mode == 3);
        h.tap(RSOFT);
        assertEquals(1, g.mode);
        assertEquals(11, u.col);
        assertEquals(16, u.row);
        assertSame(g, h.host.current);
    }

    @Test
    public void standbyEndsTheUnitsTurnAndGoesToTheNextReadyUnit() {
        stage1();
        LevelInfo u = unitAt(11, 16);
        h.tap(FIRE);
        choose(16);
        cursorTo(11, 14);
        h.tap(FIRE);
        playUntil(100, () -> g.mode == 3);
        choose(17);
        assertEquals(2, u.state);
        assertEquals(0, g.mode);
        assertSame(g, h.host.current);
        LevelInfo next = unitAt(g.cursorCol, g.cursorRow);
        assertNotNull(next);
        assertEquals(0, next.state);
    }

    @Test
    public void attackOnTheMapHitsAndTakesTheCounter() {
        stage1();
        GameUtil.options[0] = false;                     // no battle scene
        LevelInfo u = unitAt(10, 13), enemy = unitAt(10, 10);
        moveThenChoose(10, 13, 10, 11, 14);
        assertEquals(6, g.mode);
        assertEquals(10, g.cursorCol);
        assertEquals(10, g.cursorRow);
        h.tap(FIRE);
        assertEquals(13, g.mode);
        settleFight();
        assertTrue(enemy.hp < 100);
        assertTrue(u.hp < 100);
        assertEquals(2, u.state);
    }

    @Test
    public void attackThroughTheBattleScene() {
        stage1();
        assertTrue(GameUtil.options[0]);
        LevelInfo u = unitAt(10, 13), enemy = unitAt(10, 10);
        enemy.setPosition(10, 12);                     // standing next to the unit
        strike(10, 13, 14);
        assertSame(u, g.attacker);
        playUntil(100, () -> g.phase == 2);
        settleFight();
        assertTrue(enemy.hp < 100);
        assertEquals(2, u.state);
        assertEquals(1, g.phase);
        // The boss's (type 12) figure facing left is the one facing right, mirrored: group 15 of 7.
        short[][][] parts = new LevelMap(LevelInfo.create((byte) 12, (byte) 1, 0, -1, (byte) -1)).fighterPartData;
        short[] right = parts[7][0], left = parts[15][0];
        assertArrayEquals(new short[] {right[0], (short) -right[1], right[2], (short) -right[3]}, left);
    }

    @Test
    public void healRestoresAWoundedNeighbourWithoutCounter() {
        stage1();
        GameUtil.options[0] = false;
        LevelInfo healer = unitAt(8, 18), hurt = unitAt(10, 17);
        hurt.hp = 60;
        moveThenChoose(8, 18, 9, 17, 13);
        assertEquals(10, g.cursorCol);
        h.tap(FIRE);
        assertEquals(13, g.mode);
        settleFight();
        assertTrue(hurt.hp > 60);
        assertEquals(100, healer.hp);
        assertEquals(2, healer.state);
    }

    @Test
    public void itemZeroHeals40AndIsUsedUp() {
        stage1();
        LevelInfo u = unitAt(11, 16);
        u.hp = 50;
        assertEquals(3, u.counts[0]);
        h.tap(FIRE);
        choose(38);
        assertSame(g.itemDialog, h.dialog());
        h.tap(FIRE);
        assertEquals(90, u.hp);
        assertEquals(2, u.counts[0]);
        assertEquals(2, u.state);
        assertSame(g, h.host.current);
    }

    @Test
    public void shopSellsWhatTheGoldPaysForAndRefusesTheDearerItem() {
        stage1();
        LevelInfo u = unitAt(11, 16);
        u.setPosition(17, 4);                          // on the shop tile
        cursorTo(17, 4);
        h.tap(FIRE);
        choose(37);
        assertSame(g.buyDialog, h.dialog());
        assertEquals(20, g.sideGold[0]);
        h.tap(DOWN);                                   // item 1 costs 50
        h.tap(FIRE);
        assertSame(g.buyDialog, h.dialog());
        assertEquals(20, g.sideGold[0]);
        assertEquals(0, u.counts[1]);
        h.tap(UP);                                     // item 0 costs 20
        h.tap(FIRE);
        assertEquals(0, g.sideGold[0]);
        assertEquals(4, u.counts[0]);
        assertEquals(2, u.state);
        assertSame(g, h.host.current);
    }

    /** Cursor to an empty cell, fire: the in-game menu (end turn, overview, objective, save, main menu). */
    Dialog gameMenu() {
        cursorTo(11, 15);
        h.tap(FIRE);
        assertEquals(BaseCanvas.text(7), items()[0]);
        return h.dialog();
    }

    @Test
    public void endTurnHandsOverToTheEnemyAndBack() {
        stage1();
        LevelInfo enemy = unitAt(10, 10);
        gameMenu();
        pick(0);
        assertEquals(8, g.mode);
        playUntil(200, () -> g.activeSide == 1);
        playUntil(3000, () -> g.activeSide == 0 && g.mode == 0 && h.host.current == g);
        assertEquals(2, g.turnCount);
        assertTrue(enemy.col != 10 || enemy.row != 10 || enemy.state == 3);
        assertEquals(0, unitAt(8, 18).state);
    }

    @Test
    public void overviewShowsTheMiniMapOfTheUnits() {
        stage1();
        Dialog menu = gameMenu();
        pick(1);
        Dialog d = h.dialog();
        assertEquals(15, d.variant);
        Dialog map = null;
        for (Object c : (java.util.Vector) GameHarness.field(d, "children")) {
            if (((Dialog) c).variant == 8) {
                map = (Dialog) c;
            }
        }
        assertSame(g.tileMap, GameHarness.field(map, "map"));
        assertSame(g.unitList, GameHarness.field(map, "units"));
        h.tap(RSOFT);
        assertSame(menu, h.dialog());
    }

    @Test
    public void objectiveShowsTheStageGoal() {
        stage1();
        Dialog menu = gameMenu();
        pick(2);
        assertSame(g.objectiveDialog, h.dialog());
        assertEquals("\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", GameHarness.field(h.dialog(), "body"));
        h.tap(RSOFT);
        assertSame(menu, h.dialog());
    }

    @Test
    public void saveWritesAnEmptySlotAtOnceAndAnOccupiedOneAfterTheQuestion() throws Exception {
        stage1();
        gameMenu();
        pick(3);
        assertSame(g.saveDialog, h.dialog());
        assertNull(GameUtil.readRecord("save", 0));
        h.tap(FIRE);
        byte[] first = GameUtil.readRecord("save", 0);
        assertNotNull(first);
        assertEquals(1, first[1]);                     // stage
        assertTrue(g.slotColors[0] != -1);
        h.tick(25);                                    // the "saved" label returns to the slots
        assertSame(g.saveDialog, h.dialog());
        h.tap(RSOFT);
        h.tap(RSOFT);
        assertSame(g, h.host.current);
        cursorTo(12, 15);                              // the cursor is saved too
        h.tap(FIRE);
        pick(3);
        h.tap(FIRE);
        assertSame(g.overwriteDialog, h.dialog());
        assertEquals(BaseCanvas.text(24), GameHarness.field(h.dialog(), "body"));
        assertArrayEquals(first, GameUtil.readRecord("save", 0));
        h.tap(FIRE);
        assertFalse(java.util.Arrays.equals(first, GameUtil.readRecord("save", 0)));
    }

    @Test
    public void backToTheMainMenu() {
        stage1();
        Dialog menu = gameMenu();
        pick(4);
        assertMainMenu();
        h.tap(RSOFT);                                // back into the game's menu
        assertSame(menu, h.dialog());
    }

    @Test
    public void loadRestoresASavedStage() throws Exception {
        stage1();
        LevelInfo u = unitAt(11, 16);
        u.hp = 77;
        gameMenu();
        pick(3);
        h.tap(FIRE);
        byte[] saved = GameUtil.readRecord("save", 0);
        mainMenu();                                    // a new session with that record
        GameUtil.writeRecord("save", 0, saved);
        pick(1);
        assertSame(g.loadDialog, h.dialog());
        h.tap(FIRE);
        assertSame(g, h.host.current);
        assertEquals(1, g.phase);
        assertEquals(1, g.stage);
        assertEquals(16, g.scriptStep);
        assertEquals(0, g.mode);
        assertEquals(77, unitAt(11, 16).hp);
        assertEquals(13, g.unitList.size());
    }

    // ---- end of a stage, end of the game ----

    /** Takes every enemy but keep off the map (the long part of a stage). */
    void leaveOnlyEnemy(LevelInfo keep) {
        for (Object o : g.unitList.toArray()) {
            LevelInfo u = (LevelInfo) o;
            if (u.side == 1 && u != keep) {
                u.remove();
            }
        }
    }

    @Test
    public void killingTheLastEnemyWinsTheStageAndTheAlliesGoOnToTheNext() {
        stage1();
        GameUtil.options[0] = false;
        LevelInfo hero = unitAt(11, 16), last = unitAt(10, 10);
        hero.setLevel(3);
        hero.counts[1] = 2;
        leaveOnlyEnemy(last);
        last.setPosition(10, 12);
        last.hp = 1;
        strike(10, 13, 14);
        playUntil(600, () -> g.mode == 10);
        assertEquals(-1, g.scriptStep);
        assertEquals(BaseCanvas.text(30), GameHarness.field(h.dialog(), "body"));
        playUntil(6000, () -> g.stage == 2 && h.dialog() != null && h.dialog() == g.objectiveDialog);
        LevelInfo carried = null;
        int allies = 0;
        for (Object o : g.unitList) {
            LevelInfo u = (LevelInfo) o;
            if (u.side == 0) {
                allies++;
            }
            if (u.id == 15) {
                carried = u;
            }
        }
        assertEquals(14, g.unitList.size());           // stage 2's own 5 allies and 9 enemies
        assertEquals(5, allies);
        assertEquals(3, carried.level);
        assertEquals(2, carried.counts[1]);
        assertEquals(20, g.sideGold[0]);
    }

    @Test
    public void losingALeaderEndsTheGameAndReturnsToTheMainMenu() {
        stage1();
        GameUtil.options[0] = false;
        LevelInfo leader = unitAt(11, 16);
        assertSame(leader, g.unitsBySide[0][0]);
        leader.hp = 1;
        unitAt(10, 10).setPosition(11, 15);
        strike(11, 16, 14);                            // the counter kills the leader
        playUntil(400, () -> g.mode == 11);
        assertEquals(3, leader.state);
        playUntil(200, () -> h.dialog() != null);
        assertMainMenu();
        assertEquals(0, g.mode);
    }

    @Test
    public void killingTheLastBossShowsTheEndingThenTheMainMenu() {
        toStage(10);
        GameUtil.options[0] = false;
        LevelInfo boss = null;
        for (Object o : g.unitList) {
            if (((LevelInfo) o).type == 12) {
                boss = (LevelInfo) o;
            }
        }
        boss.setPosition(12, 3);
        boss.hp = 1;
        strike(12, 2, 14);
        playUntil(600, () -> g.phase == 3);
        String[] lines = (String[]) GameHarness.field(g, "lines");
        assertTrue(BaseCanvas.text(0x7E).startsWith(lines[0]));
        h.tap(FIRE);
        playUntil(20, () -> h.dialog() != null);
        assertMainMenu();
        assertEquals(10, g.stage);
        assertEquals(0, g.mode);
    }

    @Test
    public void searchingTheTreasureSpotOnStage4Gives500Gold() {
        toStage(4);
        LevelInfo hero = g.units[0];
        assertEquals(13, hero.type);
        hero.setPosition(14, 11);                      // on the treasure spot of row 11
        cursorTo(14, 11);
        h.tap(FIRE);
        assertTrue(has(12));
        choose(12);
        playUntil(300, () -> g.scriptStep == 4 && h.dialog() == g.objectiveDialog);   // back to the poll
        h.tap(FIRE);
        assertEquals(520, g.sideGold[0]);
        assertEquals(2, hero.state);
        hero.state = 0;
        h.tap(FIRE);
        assertFalse(has(12));                          // the spot is used up
    }

    @Test
    public void cheat18241824Gives1000Gold() {
        stage1();
        h.keys('1', '8', '2', '4', '1', '8', '2', '4');
        assertEquals(1020, g.sideGold[0]);
    }

    @Test
    public void cheat14281428WinsTheStage() {
        stage1();
        h.keys('1', '4', '2', '8', '1', '4', '2');
        assertEquals(16, g.scriptStep);
        h.tap('8');
        assertEquals(10, g.mode);
        assertEquals(-1, g.scriptStep);
        assertEquals(BaseCanvas.text(30), GameHarness.field(h.dialog(), "body"));
    }

    @Test
    public void stage9sMapChangeBringsTheNextWaveAndANewGameTheTutorialsOwnUnits() {
        toStage(9);
        leaveOnlyEnemy(null);                          // the first wave is beaten
        int allies = g.unitList.size();
        byte[][] map = g.tileMap;
        playUntil(300, () -> g.mode == 20);            // the map change
        playUntil(300, () -> g.scriptStep == 29 && h.dialog() == g.objectiveDialog);   // past the wait for it
        assertSame(map, g.tileMap);                 // chapter 6 keeps the map and the allies
        assertEquals(allies + 19, g.unitList.size());
        assertEquals(9, unitAt(16, 12).type);
        h.tap(FIRE);
        gameMenu();                                    // the map takes keys again
        pick(4);
        h.keys(FIRE, FIRE);                            // New game
        playUntil(3000, () -> g.scriptStep == 27);    // past the tutorial's own map change
        assertEquals(0x2f, g.tileMap[0][15]);
        assertEquals(5, g.unitList.size());            // its chapter's units, none kept from before
    }
}
