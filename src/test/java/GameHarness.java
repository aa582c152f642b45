import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet under MicroEmulator headless (record stores in memory) and drives
 * it by keys and ticks. The MIDlet's own thread runs initGame() and is then stopped, so every
 * 50 ms tick is one call of GameMidlet.step() made here.
 *
 * Key codes are the device's: -6 left soft, -7 right soft, -5 fire, -1..-4 up/down/left/right,
 * '0'..'9' digits.
 */
public class GameHarness {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public GameMidlet midlet;
    public BaseCanvas.Host host;
    public GameCanvas game;

    /**
     * Starts a fresh MIDlet (fresh record stores, fixed random seeds) and waits for initGame;
     * device holds MicroEmulator's device arguments, if any (e.g. --resizableDevice w h).
     */
    public static GameHarness start(String... device) {
        return new GameHarness().boot(device);
    }

    private GameHarness boot(String... device) {
        try {
            BaseCanvas.screenWidth = 0;
            BaseCanvas.host = null;
            BaseCanvas.dialogStack.clear();
            GameUtil.options[0] = true;
            GameUtil.options[1] = true;
            GameUtil.options[2] = false;
            LevelInfo.walkSpeed = LevelInfo.WALK_SPEED;
            GameUtil.random.setSeed(1);
            Field r = LevelInfo.class.getDeclaredField("random");
            r.setAccessible(true);
            ((Random) r.get(null)).setSeed(2);
            String[] args = new String[device.length + 2];
            System.arraycopy(device, 0, args, 0, device.length);
            args[device.length] = "--usesystemclassloader";
            args[device.length + 1] = "GameMidlet";
            Headless.main(args);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            Field running = GameMidlet.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(midlet, false);
            // The MIDlet's thread now runs initGame(), which ends with phase 20, and then leaves
            // its loop before the first tick.
            long end = System.currentTimeMillis() + 30000;
            while (BaseCanvas.host == null || BaseCanvas.host.game == null || BaseCanvas.host.game.phase != 20) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("initGame did not finish");
                }
                Thread.sleep(10);
            }
            while (loopThreadAlive()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("initGame did not finish");
                }
                Thread.sleep(10);
            }
            host = BaseCanvas.host;
            game = host.game;
            return this;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean loopThreadAlive() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                if (e.getClassName().equals("GameMidlet") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once the MIDlet has ended (Exit), the emulator no longer paints, and the repaint at the end
     * of a tick would wait for ever in serviceRepaints; this daemon interrupts that wait, which
     * serviceRepaints takes as the end of it.
     */
    private static Thread stepper;

    private static synchronized void watch(Thread t) {
        if (stepper == null) {
            Thread w = new Thread(() -> {
                int stuck = 0;
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Thread s = stepper;
                    boolean waiting = false;
                    for (StackTraceElement e : s.getStackTrace()) {
                        waiting |= e.getMethodName().equals("serviceRepaints") && e.getClassName().endsWith("EventDispatcher");
                    }
                    stuck = waiting && s.getState() == Thread.State.WAITING ? stuck + 1 : 0;
                    if (stuck >= 3) {
                        s.interrupt();
                        stuck = 0;
                    }
                }
            }, "GameHarness watchdog");
            w.setDaemon(true);
            stepper = t;
            w.start();
        }
        stepper = t;
    }

    /** Runs n ticks of 50 ms. Fails if a tick throws (step() would only print it). */
    public GameHarness tick(int n) {
        watch(Thread.currentThread());
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            for (int i = 0; i < n; i++) {
                midlet.step();
                // MicroEmulator's EventDispatcher.put reads its scheduled paint event twice while
                // its dispatcher thread may clear it: only that tick's repaint request is lost.
                // The JVM may add a detail message to the NPE's first line (Java 14+).
                if (buf.toString().matches("(?s)java\\.lang\\.NullPointerException[^\n]*\n\tat org\\.microemu\\.device\\.ui\\.EventDispatcher\\.put\\(.*")) {
                    buf.reset();
                }
                if (buf.size() > 0) {
                    break;
                }
            }
        } finally {
            System.setErr(err);
        }
        if (buf.toString().contains("\tat ")) {
            throw new AssertionError("a tick threw:\n" + buf);
        }
        return this;
    }

    /** Runs ticks until cond holds; fails after max ticks. */
    public GameHarness tickUntil(int max, Cond cond) {
        for (int i = 0; i < max; i++) {
            if (cond.holds()) {
                return this;
            }
            tick(1);
        }
        if (!cond.holds()) {
            throw new AssertionError("not reached in " + max + " ticks: " + state());
        }
        return this;
    }

    public interface Cond {
        boolean holds();
    }

    /** The key goes down (through the canvas, as the device sends it). */
    public GameHarness press(int keyCode) {
        game.keyPressed(keyCode);
        return this;
    }

    public GameHarness release(int keyCode) {
        game.keyReleased(keyCode);
        return this;
    }

    /** Press, one tick, release, one tick. */
    public GameHarness tap(int keyCode) {
        press(keyCode).tick(1);
        return release(keyCode).tick(1);
    }

    /** Taps each key in turn. */
    public GameHarness keys(int... codes) {
        for (int c : codes) {
            tap(c);
        }
        return this;
    }

    /** Taps the key named by a mask of the Host (1 up, 2 down, 4 left, 8 right, 16 fire, 32 '0', 512 '*', 1024/2048 soft keys). */
    public GameHarness tapMask(int mask) {
        switch (mask) {
            case 1: return tap(UP);
            case 2: return tap(DOWN);
            case 4: return tap(LEFT);
            case 8: return tap(RIGHT);
            case 16: return tap(FIRE);
            case 32: return tap('0');
            case 512: return tap('*');
            case 1024: return tap(LEFT_SOFT);
            case 2048: return tap(RIGHT_SOFT);
        }
        throw new IllegalArgumentException("mask " + mask);
    }

    /** The current Dialog, or null when the canvas is in front. */
    public Dialog dialog() {
        return host.current instanceof Dialog ? (Dialog) host.current : null;
    }

    /** Reads any field of the game (or of an object) by name, for private ones. */
    public static Object field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A numeric or boolean game field by name (boolean as 0/1). */
    public int num(String name) {
        Object v = field(game, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public String state() {
        Object c = host.current;
        return "phase=" + game.phase + " mode=" + game.mode + " stage=" + game.stage + " step=" + game.scriptStep
                + " current=" + (c == game ? "game" : c == null ? "null" : c.getClass().getName()
                + (c instanceof Dialog ? " v" + ((Dialog) c).variant : ""))
                + " speech=" + BaseCanvas.dialogStack.size();
    }
}
