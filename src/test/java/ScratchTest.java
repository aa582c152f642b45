import org.junit.Test;
public class ScratchTest {
    static void p(GameHarness h, String s) { System.out.println("## " + s + " -> " + h.state() + " dataFlags=" + GameHarness.field(h.game,"dataFlags") + " input=" + GameHarness.field(h.game,"inputEnabled")+ " side=" + h.game.activeSide + " cur=" + h.game.cursorCol + "," + h.game.cursorRow + " clock=" + GameHarness.field(h.game,"clock")); }
    static void settle(GameHarness h, int poll, int max) {
        for (int i = 0; i < max; i++) {
            Dialog d = h.dialog();
            GameCanvas g = h.game;
            if (d == null && g.mode == 0 && g.currentCell == poll && h.num("inputEnabled")==1) { p(h, "settled after " + i); return; }
            if (d != null && (d.variant == 7 || d.variant == 9)) { h.tap(GameHarness.FIRE); p(h, "closed v" + d.variant); continue; }
            if (d != null && d.timer <= 0) { p(h, "waiting dialog v" + d.variant); return; }
            if (d == null && g.mode == 21 && h.num("dataFlags") == 1 && h.num("exitRequested") == 0) { h.tap('0'); p(h, "skip"); continue; }
            h.tick(1);
        }
        p(h, "NOT settled");
    }
    static void units(GameHarness h) {
        for (int k = 0; k < h.game.unitList.size(); k++) { LevelInfo u = (LevelInfo) h.game.unitList.elementAt(k); System.out.println("## unit " + u.col + "," + u.row + " side " + u.side + " state " + u.state + " type " + u.type + " kind " + u.kind + " hp " + u.hp + " counts " + u.counts[0] + "/" + u.counts[1]+ " terrain " + (u.row>=0&&u.col>=0 ? h.game.terrainAt(u.col,u.row) : -9)); }
        System.out.println("## gold " + h.game.cellValues[0] + " cols " + GameHarness.field(h.game,"cols") + " rows " + GameHarness.field(h.game,"rows"));
    }
    @Test public void explore() {
        long t0=System.currentTimeMillis();
        GameHarness h = GameHarness.start();
        h.keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); p(h, "menu");
        h.keys(GameHarness.FIRE, GameHarness.FIRE); p(h, "newgame");
        settle(h, 26, 3000);
        units(h);
        h.tap(GameHarness.RIGHT_SOFT); p(h, "no tutorial");
        for (int i = 0; i < 30; i++) { h.tick(5); p(h, "t5"); if (h.dialog()!=null && h.dialog().variant==9) break; }
        h.tap(GameHarness.FIRE);
        settle(h, 16, 5000);
        units(h);
        int cols=h.num("cols"), rows=h.num("rows");
        for (int r=0;r<rows;r++){ StringBuilder b=new StringBuilder("## r"+r+": "); for(int c=0;c<cols;c++){ b.append(String.format("%3d",h.game.terrainAt(c,r)));} System.out.println(b);}
        System.out.println("ms " + (System.currentTimeMillis()-t0));
    }
}
