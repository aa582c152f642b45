import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Shared statics: record stores, the settings flags, music, random numbers, fonts and text
 * drawing.
 */
public class GameUtil {
    /**
     * Settings flags, saved as one byte in "settings" slot 0 (bit n = flag n): 0 battle animation
     * scene, 1 music (and vibration), 2 kept.
     */
    public static boolean[] options = { true, true, false };

    /** Labels of options 0 and 1 in the settings dialog. */
    public static String[] toggleNames = { "战斗动画", "音乐" };

    /** Data of the tracks 0..2 (silent WAV placeholders), filled by loadTrack. */
    public static byte[][] trackData;
    private static final String[] TRACKS = { "/track0.wav", "/track1.wav", "/track2.wav" };
    private static Player player;
    /** The track last started while music was on, or -1 once stopped (kept even without a sound device). */
    public static int playing = -1;
    /** The looped track to restart after a one-shot or a pause, or -1. */
    private static int music = -1;
    /** Set once the device has refused to play, so no further attempt is made. */
    private static boolean noSound;

    public static Random random = new Random();

    public static Font smallFont;
    public static int fontHeight = 14;
    public static int glyphWidth = 24;

    static {
        // Fonts need the device; without one (plain unit tests) the defaults above stay.
        try {
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontHeight = smallFont.getHeight();
            glyphWidth = smallFont.stringWidth("山地");
        } catch (Throwable t) {
        }
    }

    // ---- records ----

    /** Returns the bytes of record slot (id slot+1), or null if the store or slot is missing or empty. */
    public static byte[] readRecord(String store, int slot) throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            if (slot + 1 >= rs.getNextRecordID()) {
                return null;
            }
            byte[] data = rs.getRecord(slot + 1);
            if (data == null || data.length == 0) {
                return null;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    /** Writes data to slot, creating the store and padding empty records up to the slot. */
    public static void writeRecord(String store, int slot, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            while (rs.getNextRecordID() <= slot + 1) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(slot + 1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Start-up: reads the settings flags (if saved). */
    public static void load() throws Exception {
        byte[] data = readRecord("settings", 0);
        if (data != null) {
            for (int n = 0; n < 3; n++) {
                options[n] = (data[0] & 1 << n) != 0;
            }
        }
    }

    // ---- music ----

    public static void initSound() throws Exception {
        stopMusic();
    }

    public static void initTracks() {
        trackData = new byte[TRACKS.length][];
    }

    /** Reads track i into memory; a missing file leaves it silent. */
    public static void loadTrack(int i) throws Exception {
        InputStream in = GameUtil.class.getResourceAsStream(TRACKS[i]);
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            trackData[i] = out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Plays track 0..2, looped (loop 0) or once (loop 1), only while music (flag 1) is on. */
    public static synchronized void playTrack(int track, int loop) {
        if (loop == 0) {
            music = track;
        }
        stopPlayer();
        if (options[1]) {
            startPlayer(track, loop == 0);
        }
    }

    /** Stops the music (it is not restarted by resume). */
    public static synchronized void stopMusic() {
        music = -1;
        stopPlayer();
    }

    /** Stops the music but keeps the looped track for resume (MIDlet paused). */
    public static synchronized void pause() {
        stopPlayer();
    }

    /** Restarts the looped track that a one-shot or a pause interrupted. */
    public static synchronized void resume() {
        if (music >= 0) {
            playTrack(music, 0);
        }
    }

    private static void startPlayer(int track, boolean looped) {
        if (trackData == null || track < 0 || track >= trackData.length) {
            return;
        }
        playing = track;
        if (noSound || trackData[track] == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/x-wav");
            if (looped) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable t) {
            // no sound device: play on in silence
            noSound = true;
            closePlayer();
        }
    }

    private static void stopPlayer() {
        playing = -1;
        closePlayer();
    }

    private static void closePlayer() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    // ---- random ----

    public static int nextRandom() {
        return random.nextInt();
    }

    /** 0..n-1, or 0 when n <= 0. */
    public static int rand(int n) {
        if (n <= 0) {
            return 0;
        }
        return (random.nextInt() >>> 1) % n;
    }

    /** lo..hi inclusive. */
    public static int range(int lo, int hi) {
        return lo + rand(hi - lo + 1);
    }

    // ---- fonts and text ----

    /** Extra height of a framed text box. */
    public static int padding(byte kind) {
        return kind == 1 ? 9 : 0;
    }

    /**
     * Draws s with the current font and colour, placed by the anchor bits: LEFT, RIGHT, else
     * centred; TOP, BOTTOM, BASELINE, VCENTER, else top. Any bit mix is accepted.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        Font f = g.getFont();
        if ((anchor & Graphics.LEFT) != 0) {
            // x stays
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(s);
        } else {
            x -= f.stringWidth(s) / 2;
        }
        if ((anchor & Graphics.TOP) != 0) {
            // y stays
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text in colour fill with a 1-px outline in colour edge. */
    public static void drawOutlined(Graphics g, String s, int x, int y, int fill, int edge, int anchor) {
        g.setColor(edge);
        drawString(g, s, x - 1, y, anchor);
        drawString(g, s, x + 1, y, anchor);
        drawString(g, s, x, y - 1, anchor);
        drawString(g, s, x, y + 1, anchor);
        g.setColor(fill);
        drawString(g, s, x, y, anchor);
    }

    /** A number string ("." included) in the current font and colour; style is unused. */
    public static void drawNumber(Graphics g, String s, int x, int y, int style, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    /** Text with its top left corner at x, y; style is unused. */
    public static void drawPlain(Graphics g, String s, int x, int y, int style) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** MIDP 2.0 cannot fill with alpha, so only the colour is set (the fade becomes a wipe). */
    public static void setAlpha(Graphics g, int argb) {
        g.setColor(argb & 0xFFFFFF);
    }
}
