import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchTutorialTest {
    GameHarness h; GameCanvas g;
    int last = -99; String lastDlg = "";
    void log(String what) {
        System.out.println("LOG " + what + " | " + h.state() + " cursor=" + g.cursorCol + "," + g.cursorRow
            + " firstRun=" + h.num("firstRun") + " dataFlags=" + h.num("dataFlags") + " pendX=" + h.num("pendingX") + " qi=" + h.num("queueIndex"));
    }
    void watch() {
        Dialog d = h.dialog();
        String ds = d == null ? "-" : d.variant + ":" + GameHarness.field(d, "body") + ":" + d.choice;
        if (g.currentCell != last || !ds.equals(lastDlg)) { last = g.currentCell; lastDlg = ds; log("dlg=" + ds); }
    }
    void cursorTo(int col, int row) {
        for (int k = 0; k < 40 && (g.cursorCol != col || g.cursorRow != row); k++) {
            int c = g.cursorCol, r = g.cursorRow;
            h.tap(col < c ? GameHarness.LEFT : col > c ? GameHarness.RIGHT : row < r ? GameHarness.UP : GameHarness.DOWN);
            h.tick(3);
            watch();
        }
    }
    void units() {
        for (Object o : g.unitList) { LevelInfo u = (LevelInfo) o; System.out.println("UNIT type=" + u.type + " kind=" + u.kind + " side=" + u.side + " at " + u.col + "," + u.row + " state=" + u.state + " moves=" + u.moves + " hp=" + u.hp); }
        System.out.println("selected=" + (g.selectedUnit == null ? "-" : g.selectedUnit.col + "," + g.selectedUnit.row));
    }
    @Test public void explore() {
        h = GameHarness.start(); g = h.game;
        h.keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        h.keys(GameHarness.FIRE, GameHarness.FIRE);
        for (int i = 0; i < 3000; i++) {
            watch();
            Dialog d = h.dialog();
            if (d != null && d == GameHarness.field(g, "recruitDialog") && g.currentCell == 37) { log("YES"); h.tap(GameHarness.FIRE); continue; }
            if (d != null && (d.variant == 7 || d.variant == 9)) { h.tap(GameHarness.FIRE); continue; }
            if (g.currentCell >= 38) break;
            h.tick(1);
        }
        for (int i = 0; i < 40 && h.dialog() == null; i++) { watch(); h.tick(1); }
        log("label40"); h.tap(GameHarness.FIRE); log("after fire");
        cursorTo(12, 8); log("at 12,8");
        h.tap(GameHarness.FIRE); log("fired");
        for (int i = 0; i < 100 && g.mode != 3; i++) { watch(); h.tick(1); }
        log("menu? items=" + (h.dialog()==null?"-":java.util.Arrays.toString((String[]) GameHarness.field(h.dialog(), "items"))));
        h.tap(GameHarness.FIRE); log("standby");
        units();
        for (int i = 0; i < 100 && !(g.currentCell == 44 && h.dialog() != null && h.dialog().variant == 10); i++) { watch(); Dialog d = h.dialog(); if (d != null && d.variant == 7) h.tap(GameHarness.FIRE); else h.tick(1); }
        log("label44"); h.tap(GameHarness.FIRE); log("after fire");
        units();
        for (int i = 0; i < 300; i++) { watch(); h.tick(1); }
        log("END");
    }
}
