import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds the Host (BaseCanvas.host) and the GameCanvas and starts the game
 * thread: initGame() once, then one tick every 50 ms.
 */
public class GameMidlet extends MIDlet implements Runnable {

    private GameCanvas game;
    private volatile boolean running;

    protected void startApp() {
        if (game != null) {
            GameUtil.resume();
            return;
        }
        Display display = Display.getDisplay(this);
        BaseCanvas.Host host = new BaseCanvas.Host(this);
        BaseCanvas.host = host;
        game = new GameCanvas(display);
        host.game = game;
        host.show(game);
        display.setCurrent(game);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        GameUtil.pause();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        GameUtil.stopMusic();
    }

    /** host.exit(): the player confirmed the exit question. */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        try {
            game.initGame();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        BaseCanvas.host.clearKeys();
        while (running) {
            long start = System.currentTimeMillis();
            step();
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One 50 ms tick: keys, then the current screen, then the first speech box, then paint. */
    void step() {
        BaseCanvas.Host host = BaseCanvas.host;
        try {
            host.beginFrame();
            BaseCanvas c = host.current;
            if (c == game || c == null) {
                game.updateGame();
            } else {
                c.tick();
            }
            BaseCanvas speech = BaseCanvas.firstSpeech();
            if (speech != null && host.current == game) {
                speech.tick();
            }
            host.repaint();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
