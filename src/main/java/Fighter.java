/*
 * Plays one scripted attack between two figures on a shared scene, with one object for each side.
 * The constructor loads or borrows sprite sheets and frame tables by unit type, then places this
 * figure, its effect and the scene. The second side copies the first side's scene and cloud
 * sprites, and also its figure tables when the types match. After start, each update call advances
 * one tick through states 1 to 4: it moves frameIndex and effectFrame, shakes the screen, then
 * makes the opponent show its damage label and finally sets finished. draw paints the background,
 * this figure, the opponent in a reaction pose and the effect.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * One side of a scripted attack scene. The fighter built with no opponent is side 0 and the
 * other is side 1. Every draw call and state 3 of update dereference opponent, so opponent must be
 * set by then.
 */
public final class Fighter {
    /**
     * Supplies screenWidth, screenCenterX, groundY and clock, and receives the shake requests and
     * the floating hp label.
     */
    public GameCanvas game;
    /**
     * Read in the constructor for type and hp, and passed whole to LevelMap for types above 4.
     */
    public LevelInfo unit;
    public Fighter opponent;
    /**
     * Chooses the tables and sprite sheets, the extra outward shift for types 3 and 5, and the
     * tick at which update starts the effect and the shaking.
     */
    public byte unitType;
    public byte sideIndex;
    /**
     * Anchor x and y of the effect. Before the type 3 and 5 shift, each side's effectPos x equals
     * the other side's fighterPos x, so the effect is drawn over the opponent.
     */
    private int[] effectPos;
    /**
     * Anchor x and y of this figure. The hp label uses it, and the opponent reads it when it draws
     * this figure in its reaction pose.
     */
    private int[] fighterPos;
    /**
     * Index of the attack sequence in fighterSeqs: 2 on side 0 and 0 on side 1. Its length sizes
     * hitCooldown, and the attack ends when frameIndex passes it.
     */
    public byte pose;
    public byte frameIndex = -1;
    /**
     * 0 is idle, 1 waits after start, 2 plays frames, 3 waits to show the opponent's damage and 4
     * waits to finish. Any other value does nothing in update.
     */
    public int state;
    /**
     * game.clock value at the last state change. States 1 and 3 wait 200 units from it and state 4
     * waits 800.
     */
    public long stateStartTime;
    /**
     * Set only when state 4 times out; nothing in this class clears it.
     */
    public boolean finished;
    /**
     * Set when the opponent calls showDamageText; until then shownHp does not move.
     */
    public boolean damageVisible;
    /**
     * Cloud x offsets. The constructor spreads them across the screen, and update moves each one
     * by one pixel per tick, wrapping it to 0 once it passes screenWidth.
     */
    private int layer0Scroll;
    private int layer1Scroll;
    private int layer2Scroll;
    private int layer3Scroll;
    /**
     * Each rect holds four numbers and is picked by the first value of a part. Part data holds
     * frames made of parts, and sequences hold pairs whose second value is a part frame index;
     * update reads the first value at [0][0][0] as the hold period.
     */
    private short[][] fighterRects;
    private short[][][] fighterPartData;
    private short[][][] fighterSeqs;
    /**
     * Same layout as the fighter tables. Only effect sequence 0 is played, except on type 8, which
     * picks the sequence by sideIndex.
     */
    private short[][] effectRects;
    private short[][][] effectPartData;
    private short[][][] effectSeqs;
    /**
     * Side 1 shares these with side 0 when the types match. The scene and cloud sprites are shared
     * whatever the types are.
     */
    private Sprite fighterSprite;
    private Sprite effectSprite;
    private Sprite sceneSprite;
    private Sprite cloudSprite;
    /**
     * hp at construction, cast from unit.hp to a byte; the label shows targetHp minus this value.
     */
    public byte startHp;
    /**
     * Assigned only from outside this class; showDamageText and the count-down in update read it.
     */
    public byte targetHp;
    /**
     * Moves 2 per tick from startHp down to targetHp once damageVisible is set.
     */
    private byte shownHp;
    /**
     * Built only for types above 4 and null otherwise.
     */
    public LevelMap frameBank;
    private byte[] vibrationPattern = new byte[4];
    /**
     * Frame of the opponent's reaction sequence that draw shows. vibrate sets it, and it is
     * cleared when the attack ends.
     */
    private byte reactionFrame;
    /**
     * Counter into vibrationPattern, taken modulo 4 and reset to 0 in state 4.
     */
    private byte vibrationStep;
    /**
     * Ticks left in which the frame hold applies, set when state 2 is entered.
     */
    private byte hitCooldown;
    /**
     * The matching count for effectFrame; it only counts down once effectFrame has begun.
     */
    private byte effectCooldown;
    /**
     * Frame index into the effect sequence. -1 means not begun and -127 means finished; both
     * values fail the effectFrame > -1 hold check in update.
     */
    private byte effectFrame = -1;
    /**
     * Frame used for type 0's extra figure; this class only ever sets it to -1.
     */
    private byte lastAnim = -1;
    public Display display;
    /**
     * Set by start; nothing in this class reads or clears it.
     */
    public boolean started = false;

    /**
     * Loads or shares the sprites and tables for unitType, then places both figures relative to the
     * scene sprite's width. The object is left in state 0 on frame 0, so update does nothing until
     * start is called.
     */
    public Fighter(GameCanvas game, LevelInfo unit, Fighter opponent, Display display) throws Exception {
        // With entries 0 and 1 left at 0, each cycle of vibrate gives two ticks of the rest frame
        // and then two ticks of the hit frame.
        this.vibrationPattern[2] = 1;
        this.vibrationPattern[3] = 1;
        this.game = game;
        this.unit = unit;
        this.unitType = unit.type;
        // Types above 4 take every animation table from a LevelMap built from the unit.
        // Types 0 to 4 carry their tables inline below.
        if (this.unitType > 4) {
            this.frameBank = new LevelMap(unit);
        }

        this.opponent = opponent;
        // shownHp starts equal to startHp and only ever counts down toward targetHp in
        // update.
        this.startHp = (byte)unit.hp;
        this.shownHp = this.startHp;
        // For example, a screenWidth of 240 gives cloud offsets of 0, 100, 140 and 180.
        this.layer0Scroll = 0;
        this.layer1Scroll = (game.screenWidth >> 1) - 20;
        this.layer2Scroll = (game.screenWidth >> 1) + 20;
        this.layer3Scroll = (game.screenWidth >> 2) * 3;
        this.display = display;
        // sideIndex depends only on whether an opponent was passed, so the first fighter built
        // must be the one passed to the second.
        if (opponent == null) {
            this.sideIndex = 0;
        } else {
            this.sideIndex = 1;
        }

        // The second fighter reuses the first one's sprites and tables when both use the same type
        if (this.sideIndex == 1 && this.unitType == opponent.unitType) {
            this.fighterSprite = opponent.fighterSprite;
            this.effectSprite = opponent.effectSprite;
            this.fighterPartData = opponent.fighterPartData;
            this.fighterRects = opponent.fighterRects;
            this.fighterSeqs = opponent.fighterSeqs;
            this.effectPartData = opponent.effectPartData;
            this.effectSeqs = opponent.effectSeqs;
            this.effectRects = opponent.effectRects;
        } else {
            // For types above 4 the tables come from frameBank here, and the switch below only
            // loads their sprite sheets.
            if (this.unitType > 4) {
                this.fighterPartData = this.frameBank.fighterPartData;
                this.fighterSeqs = this.frameBank.fighterSeqs;
                this.fighterRects = this.frameBank.fighterRects;
                this.effectPartData = this.frameBank.effectPartData;
                this.effectSeqs = this.frameBank.effectSeqs;
                this.effectRects = this.frameBank.effectRects;
            }

            // A type outside 0 to 13 matches no case and loads no sprites here.
            switch(this.unitType) {
                case 0:
                    this.fighterSprite = new Sprite("bobing", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo2", (byte)1, true);
                    // Type 0 has 24 rects; part frames 0 to 5 face one way and 6 to 11 are their
                    // mirrors.
                    this.fighterRects = new short[][]{new short[]{0, 0, 35, 47}, new short[]{0, 47, 25, 16}, new short[]{25, 47, 10, 8}, new short[]{35, 0, 27, 47}, new short[]{62, 0, 37, 47}, new short[]{99, 0, 36, 47}, new short[]{135, 0, 48, 47}, new short[]{130, 47, 53, 11}, new short[]{143, 59, 40, 4}, new short[]{152, 64, 6, 6}, new short[]{102, 47, 25, 32}, new short[]{75, 47, 24, 16}, new short[]{72, 63, 27, 27}, new short[]{35, 47, 15, 11}, new short[]{51, 47, 24, 4}, new short[]{52, 53, 11, 4}, new short[]{38, 64, 6, 5}, new short[]{0, 63, 16, 21}, new short[]{11, 84, 5, 5}, new short[]{38, 60, 1, 1}, new short[]{167, 65, 16, 3}, new short[]{183, 0, 35, 47}, new short[]{183, 47, 25, 16}, new short[]{208, 47, 10, 8}};
                    // Each part is a rect index, an x and y offset, and a final 1 or -1. Most
                    // types keep a mirrored copy of each part frame with x negated and -1 at the
                    // end, so both copies must be edited together.
                    this.fighterPartData = new short[][][]{{new short[]{0, -16, -47, 1}, new short[]{2, 19, -42, 1}, new short[]{1, -41, -20, 1}}, {new short[]{3, -20, -47, 1}, new short[]{17, -36, -28, 1}, new short[]{10, 7, -54, 1}, new short[]{16, 7, -6, 1}}, {new short[]{4, -38, -47, 1}, new short[]{13, -53, -28, 1}, new short[]{14, -1, -23, 1}, new short[]{15, -49, -9, 1}, new short[]{9, -1, -7, 1}}, {new short[]{12, -68, -29, 1}, new short[]{11, -65, -45, 1}, new short[]{20, -5, -24, 1}, new short[]{9, -5, -8, 1}, new short[]{19, -59, -2, 1}, new short[]{19, -59, -2, 1}, new short[]{5, -41, -47, 1}}, {new short[]{6, -50, -47, 1}, new short[]{7, -103, -31, 1}, new short[]{8, -90, -8, 1}}, {new short[]{21, -16, -47, 1}, new short[]{22, -41, -20, 1}, new short[]{23, 19, -42, 1}}, {new short[]{0, 16, -47, -1}, new short[]{2, -19, -42, -1}, new short[]{1, 41, -20, -1}}, {new short[]{3, 20, -47, -1}, new short[]{17, 36, -28, -1}, new short[]{10, -7, -54, -1}, new short[]{16, -7, -6, -1}}, {new short[]{4, 38, -47, -1}, new short[]{13, 53, -28, -1}, new short[]{14, 1, -23, -1}, new short[]{15, 49, -9, -1}, new short[]{9, 1, -7, -1}}, {new short[]{12, 68, -29, -1}, new short[]{11, 65, -45, -1}, new short[]{20, 5, -24, -1}, new short[]{9, 5, -8, -1}, new short[]{19, 59, -2, -1}, new short[]{19, 59, -2, -1}, new short[]{5, 41, -47, -1}}, {new short[]{6, 50, -47, -1}, new short[]{7, 103, -31, -1}, new short[]{8, 90, -8, -1}}, {new short[]{21, 16, -47, -1}, new short[]{22, 41, -20, -1}, new short[]{23, -19, -42, -1}}};
                    // Sequences 0 and 2 run part frames 0 to 4 (or 6 to 10) and then rest twice on
                    // the first frame, seven entries in all, so hitCooldown is 3 × 7 = 21.
                    // Sequences 1 and 3 pair the rest frame with hit frame 5 (or 11).
                    this.fighterSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {3, 0}, {3, 0}}, {{3, 0}, {1, 5}}, {{3, 6}, {1, 7}, {1, 8}, {1, 9}, {1, 10}, {3, 6}, {3, 6}}, {{3, 6}, {1, 11}}};
                    this.effectRects = new short[][]{new short[]{0, 11, 16, 16}, new short[]{17, 10, 16, 17}, new short[]{0, 27, 40, 40}, new short[]{40, 20, 41, 48}, new short[]{81, 0, 40, 67}, new short[]{134, 0, 16, 24}, new short[]{121, 28, 41, 40}, new short[]{162, 28, 40, 39}, new short[]{168, 13, 4, 15}, new short[]{197, 0, 4, 28}};
                    this.effectPartData = new short[][][]{{new short[]{2, -20, -40, 1}}, {new short[]{3, -20, -47, 1}}, {new short[]{4, -20, -66, 1}}, {new short[]{6, -20, -39, 1}, new short[]{0, -7, -55, 1}, new short[]{5, -7, -79, 1}}, {new short[]{7, -20, -38, 1}, new short[]{8, -13, -53, 1}, new short[]{9, 15, -66, 1}, new short[]{0, -7, -54, 1}, new short[]{0, -7, -70, 1}, new short[]{1, -7, -87, 1}}};
                    // Only effect sequence 0 is played on these types. effectCooldown is its
                    // first value times its length, here 3 × 5 = 15 ticks.
                    this.effectSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}}};
                    break;
                case 1:
                    this.fighterSprite = new Sprite("chuanjiaoshi", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                    // Type 1 uses part frames 0 to 4 and their mirrors 5 to 9. Its six-entry
                    // attack sequences give hitCooldown 3 × 6 = 18, and its four-entry effect
                    // gives effectCooldown 3 × 4 = 12.
                    this.fighterRects = new short[][]{new short[]{0, 0, 38, 42}, new short[]{38, 0, 38, 42}, new short[]{76, 0, 37, 42}, new short[]{113, 0, 37, 42}, new short[]{150, 0, 5, 2}, new short[]{150, 2, 10, 17}, new short[]{161, 4, 5, 2}, new short[]{150, 24, 18, 13}, new short[]{169, 5, 46, 37}, new short[]{215, 0, 38, 42}};
                    this.fighterPartData = new short[][][]{{new short[]{0, -17, -42, 1}}, {new short[]{1, -18, -42, 1}, new short[]{4, -15, -44, 1}}, {new short[]{2, -17, -42, 1}, new short[]{5, -27, -53, 1}, new short[]{7, -17, -55, 1}}, {new short[]{3, -17, -42, 1}, new short[]{6, -22, -42, 1}, new short[]{8, -36, -79, 1}}, {new short[]{9, -17, -42, 1}}, {new short[]{0, 17, -42, -1}}, {new short[]{1, 18, -42, -1}, new short[]{4, 15, -44, -1}}, {new short[]{2, 17, -42, -1}, new short[]{5, 27, -53, -1}, new short[]{7, 17, -55, -1}}, {new short[]{3, 17, -42, -1}, new short[]{6, 22, -42, -1}, new short[]{8, 36, -79, -1}}, {new short[]{9, 17, -42, -1}}};
                    this.fighterSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {3, 0}, {3, 0}}, {{3, 0}, {1, 4}}, {{3, 5}, {1, 6}, {1, 7}, {1, 8}, {3, 5}, {3, 5}}, {{3, 5}, {1, 9}}};
                    this.effectRects = new short[][]{new short[]{0, 5, 26, 26}, new short[]{26, 3, 35, 33}, new short[]{61, 0, 42, 39}, new short[]{103, 0, 41, 39}};
                    this.effectPartData = new short[][][]{{new short[]{0, -13, -33, 1}}, {new short[]{1, -19, -35, 1}}, {new short[]{2, -21, -39, 1}}, {new short[]{3, -20, -39, 1}}};
                    this.effectSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}}};
                    break;
                case 2:
                    this.fighterSprite = new Sprite("daoke", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo6", (byte)1, true);
                    this.fighterRects = new short[][]{new short[]{0, 1, 22, 43}, new short[]{22, 2, 28, 42}, new short[]{50, 2, 26, 42}, new short[]{76, 0, 9, 6}, new short[]{88, 0, 3, 6}, new short[]{85, 1, 3, 5}, new short[]{76, 6, 3, 4}, new short[]{79, 6, 2, 5}, new short[]{82, 7, 1, 2}, new short[]{76, 12, 3, 5}, new short[]{79, 11, 3, 6}, new short[]{82, 14, 3, 5}, new short[]{76, 20, 9, 6}, new short[]{76, 26, 17, 16}, new short[]{85, 9, 8, 17}, new short[]{93, 0, 32, 44}, new short[]{125, 1, 22, 43}};
                    this.fighterPartData = new short[][][]{{new short[]{0, -14, -43, 1}, new short[]{6, -17, -6, 1}, new short[]{5, 8, -37, 1}, new short[]{4, -17, -18, 1}}, {new short[]{1, -17, -42, 1}, new short[]{6, -20, -6, 1}, new short[]{8, 11, -5, 1}}, {new short[]{2, -16, -42, 1}, new short[]{6, -19, -6, 1}, new short[]{7, -18, -18, 1}, new short[]{13, 10, -18, 1}, new short[]{14, 19, -35, 1}, new short[]{12, 10, -38, 1}}, {new short[]{15, -16, -44, 1}, new short[]{3, 16, -13, 1}}, {new short[]{15, 16, -44, -1}, new short[]{3, -16, -13, -1}}, {new short[]{2, 16, -42, -1}, new short[]{6, 19, -6, -1}, new short[]{7, 18, -18, -1}, new short[]{13, -10, -18, -1}, new short[]{14, -19, -35, -1}, new short[]{12, -10, -38, -1}}, {new short[]{1, 17, -42, -1}, new short[]{6, 20, -6, -1}, new short[]{8, -11, -5, -1}}, {new short[]{0, 14, -43, -1}, new short[]{6, 17, -6, -1}, new short[]{5, -8, -37, -1}, new short[]{4, 17, -18, -1}}, {new short[]{16, -14, -43, 1}, new short[]{9, 8, -37, 1}, new short[]{10, -17, -7, 1}, new short[]{10, -17, -18, 1}}, new short[0][], {new short[]{16, 14, -43, -1}, new short[]{9, -8, -37, -1}, new short[]{10, 17, -7, -1}, new short[]{10, 17, -18, -1}}};
                    // On this type sequence 0 uses the mirrored frames and sequence 2 the
                    // unmirrored ones, the reverse of the other inline types. Part frame 9 is
                    // empty and no sequence names it.
                    this.fighterSeqs = new short[][][]{{{3, 7}, {1, 6}, {1, 5}, {1, 4}, {1, 4}, {1, 4}}, {{3, 7}, {1, 10}}, {{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 3}}, {{3, 0}, {1, 8}}};
                    this.effectRects = new short[][]{{1, 2, 32, 14}, {0, 17, 29, 26}, {1, 46, 3, 3}, {9, 46, 2, 2}, {33, 1, 38, 54}, {74, 2, 40, 53}, {120, 3, 31, 52}};
                    this.effectPartData = new short[][][]{{new short[]{0, -78, -35, 1}, new short[]{1, -107, -37, 1}, new short[]{2, -73, -44, 1}, new short[]{3, -61, -54, 1}, new short[]{2, -82, -47, 1}, new short[]{2, -62, -16, 1}}, {new short[]{4, -19, -54, 1}, new short[]{2, 7, -65, 1}, new short[]{3, 0, -62, 1}, new short[]{2, -13, -66, 1}, new short[]{2, -25, -56, 1}, new short[]{2, -21, -55, 1}, new short[]{2, 17, -44, 1}, new short[]{3, -28, -42, 1}}, {new short[]{5, -20, -53, 1}, new short[]{2, 4, -64, 1}, new short[]{3, -18, -60, 1}, new short[]{2, -9, -67, 1}, new short[]{2, -29, -56, 1}, new short[]{2, 21, -24, 1}, new short[]{2, -28, -26, 1}, new short[]{3, -27, -44, 1}}, {new short[]{6, -13, -52, 1}, new short[]{2, 4, -63, 1}, new short[]{3, -24, -53, 1}, new short[]{2, -14, -66, 1}, new short[]{2, -26, -29, 1}, new short[]{2, 24, -45, 1}}};
                    this.effectSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}}};
                    break;
                case 3:
                    this.fighterSprite = new Sprite("gongjianshou", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo6", (byte)1, true);
                    this.fighterRects = new short[][]{new short[]{0, 0, 40, 45}, new short[]{0, 46, 10, 13}, new short[]{10, 45, 11, 17}, new short[]{0, 62, 28, 6}, new short[]{29, 45, 16, 23}, new short[]{50, 46, 17, 12}, new short[]{40, 0, 41, 40}, new short[]{49, 40, 26, 5}, new short[]{48, 60, 27, 7}, new short[]{79, 60, 9, 6}, new short[]{88, 39, 23, 27}, new short[]{81, 39, 7, 18}, new short[]{77, 40, 4, 1}, new short[]{111, 39, 21, 22}, new short[]{132, 39, 17, 29}, new short[]{150, 52, 30, 16}, new short[]{151, 39, 15, 12}, new short[]{167, 39, 5, 10}, new short[]{173, 40, 11, 5}, new short[]{186, 39, 9, 15}, new short[]{83, 0, 39, 39}, new short[]{122, 0, 35, 39}, new short[]{157, 0, 38, 39}, new short[]{195, 0, 43, 39}, new short[]{199, 39, 39, 29}, new short[]{238, 0, 39, 45}, new short[]{238, 46, 10, 13}, new short[]{21, 45, 8, 5}};
                    this.fighterPartData = new short[][][]{{new short[]{0, -20, -45, 1}, new short[]{1, -14, -58, 1}}, {new short[]{6, -23, -45, 1}, new short[]{7, -14, -5, 1}, new short[]{2, -18, -62, 1}, new short[]{27, 13, -50, 1}}, {new short[]{20, -18, -45, 1}, new short[]{3, -13, -6, 1}, new short[]{4, -18, -68, 1}, new short[]{9, 10, -51, 1}, new short[]{11, 12, -72, 1}, new short[]{13, 21, -45, 1}, new short[]{10, 19, -72, 1}, new short[]{12, 7, -71, 1}}, {new short[]{21, -17, -45, 1}, new short[]{3, -14, -6, 1}, new short[]{14, -10, -74, 1}, new short[]{8, -26, -50, 1}}, {new short[]{22, -23, -45, 1}, new short[]{3, -13, -6, 1}, new short[]{16, -14, -57, 1}, new short[]{17, 15, -31, 1}, new short[]{8, -23, -36, 1}}, {new short[]{23, -25, -45, 1}, new short[]{3, -15, -6, 1}, new short[]{18, -36, -36, 1}, new short[]{19, 18, -40, 1}, new short[]{5, -16, -57, 1}}, {new short[]{15, -19, -16, 1}, new short[]{24, -26, -45, 1}, new short[]{2, -21, -62, 1}, new short[]{8, -82, -37, 1}}, {new short[]{25, -20, -45, 1}, new short[]{26, -14, -58, 1}}, {new short[]{0, 20, -45, -1}, new short[]{1, 14, -58, -1}}, {new short[]{6, 23, -45, -1}, new short[]{7, 14, -5, -1}, new short[]{2, 18, -62, -1}, new short[]{27, -13, -50, -1}}, {new short[]{20, 18, -45, -1}, new short[]{3, 13, -6, -1}, new short[]{4, 18, -68, -1}, new short[]{9, -10, -51, -1}, new short[]{11, -12, -72, -1}, new short[]{13, -21, -45, -1}, new short[]{10, -19, -72, -1}, new short[]{12, -7, -71, -1}}, {new short[]{21, 17, -45, -1}, new short[]{3, 14, -6, -1}, new short[]{14, 10, -74, -1}, new short[]{8, 26, -50, -1}}, {new short[]{22, 23, -45, -1}, new short[]{3, 13, -6, -1}, new short[]{16, 14, -57, -1}, new short[]{17, -15, -31, -1}, new short[]{8, 23, -36, -1}}, {new short[]{23, 25, -45, -1}, new short[]{3, 15, -6, -1}, new short[]{18, 36, -36, -1}, new short[]{19, -18, -40, -1}, new short[]{5, 16, -57, -1}}, {new short[]{15, 19, -16, -1}, new short[]{24, 26, -45, -1}, new short[]{2, 21, -62, -1}, new short[]{8, 82, -37, -1}}, {new short[]{25, 20, -45, -1}, new short[]{26, 14, -58, -1}}};
                    // Type 3's attack sequences have seven entries and end on their own frame, 6
                    // or 14, rather than on the rest frame. That frame is the last one drawn
                    // before state 3 resets frameIndex.
                    this.fighterSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}}, {{3, 0}, {1, 7}}, {{3, 8}, {1, 9}, {1, 10}, {1, 11}, {1, 12}, {1, 13}, {1, 14}}, {{3, 8}, {1, 15}}};
                    // Same values as type 2's effect tables but separate arrays, so both must be
                    // changed to keep the two types alike.
                    this.effectRects = new short[][]{{1, 2, 32, 14}, {0, 17, 29, 26}, {1, 46, 3, 3}, {9, 46, 2, 2}, {33, 1, 38, 54}, {74, 2, 40, 53}, {120, 3, 31, 52}};
                    this.effectPartData = new short[][][]{{new short[]{0, -78, -35, 1}, new short[]{1, -107, -37, 1}, new short[]{2, -73, -44, 1}, new short[]{3, -61, -54, 1}, new short[]{2, -82, -47, 1}, new short[]{2, -62, -16, 1}}, {new short[]{4, -19, -54, 1}, new short[]{2, 7, -65, 1}, new short[]{3, 0, -62, 1}, new short[]{2, -13, -66, 1}, new short[]{2, -25, -56, 1}, new short[]{2, -21, -55, 1}, new short[]{2, 17, -44, 1}, new short[]{3, -28, -42, 1}}, {new short[]{5, -20, -53, 1}, new short[]{2, 4, -64, 1}, new short[]{3, -18, -60, 1}, new short[]{2, -9, -67, 1}, new short[]{2, -29, -56, 1}, new short[]{2, 21, -24, 1}, new short[]{2, -28, -26, 1}, new short[]{3, -27, -44, 1}}, {new short[]{6, -13, -52, 1}, new short[]{2, 4, -63, 1}, new short[]{3, -24, -53, 1}, new short[]{2, -14, -66, 1}, new short[]{2, -26, -29, 1}, new short[]{2, 24, -45, 1}}};
                    this.effectSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}}};
                    break;
                case 4:
                    this.fighterSprite = new Sprite("qishi", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo5", (byte)1, true);
                    // Type 4's attack sequences have ten entries, giving hitCooldown 3 × 10 = 30,
                    // and its eight-entry effect gives effectCooldown 3 × 8 = 24.
                    this.fighterRects = new short[][]{new short[]{0, 0, 42, 53}, new short[]{42, 4, 44, 49}, new short[]{86, 1, 24, 20}, new short[]{87, 22, 57, 31}, new short[]{112, 14, 32, 6}, new short[]{115, 0, 20, 7}, new short[]{138, 0, 6, 11}, new short[]{144, 4, 45, 49}, new short[]{189, 0, 28, 20}, new short[]{189, 22, 8, 31}, new short[]{204, 21, 12, 16}, new short[]{198, 39, 19, 14}, new short[]{217, 0, 42, 53}};
                    this.fighterPartData = new short[][][]{{new short[]{0, -24, -53, 1}}, {new short[]{1, -36, -49, 1}, new short[]{11, 8, -32, 1}}, {new short[]{3, -48, -42, 1}, new short[]{4, -34, -6, 1}, new short[]{6, 9, -35, 1}, new short[]{8, -52, -62, 1}, new short[]{10, -24, -58, 1}}, {new short[]{3, -49, -41, 1}, new short[]{4, -38, -6, 1}, new short[]{6, 8, -34, 1}, new short[]{2, -36, -61, 1}, new short[]{9, -20, -92, 1}}, {new short[]{7, -60, -49, 1}, new short[]{5, -80, -30, 1}}, {new short[]{12, -24, -53, 1}}, {new short[]{0, 24, -53, -1}}, {new short[]{1, 36, -49, -1}, new short[]{11, -8, -32, -1}}, {new short[]{3, 48, -42, -1}, new short[]{4, 34, -6, -1}, new short[]{6, -9, -35, -1}, new short[]{8, 52, -62, -1}, new short[]{10, 24, -58, -1}}, {new short[]{3, 49, -41, -1}, new short[]{4, 38, -6, -1}, new short[]{6, -8, -34, -1}, new short[]{2, 36, -61, -1}, new short[]{9, 20, -92, -1}}, {new short[]{7, 60, -49, -1}, new short[]{5, 80, -30, -1}}, {new short[]{12, 24, -53, -1}}};
                    this.fighterSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 4}, {1, 4}, {3, 0}, {3, 0}, {3, 0}}, {{3, 0}, {1, 5}}, {{3, 6}, {1, 7}, {1, 8}, {1, 9}, {1, 10}, {1, 10}, {1, 10}, {3, 6}, {3, 6}, {3, 6}}, {{3, 6}, {1, 11}}};
                    this.effectRects = new short[][]{{0, 0, 29, 16}, {15, 25, 14, 5}, {29, 0, 24, 40}, {53, 0, 24, 42}, {77, 0, 47, 27}, {77, 29, 48, 8}, {77, 37, 48, 5}, {127, 7, 48, 36}, {177, 7, 48, 24}, {177, 32, 48, 5}, {177, 37, 48, 6}};
                    this.effectPartData = new short[][][]{{new short[]{0, -103, -33, 1}}, {new short[]{2, -76, -45, 1}}, {new short[]{3, -56, -48, 1}, new short[]{1, -54, -6, 1}}, {new short[]{6, -26, -5, 1}, new short[]{5, -26, -13, 1}, new short[]{5, -26, -21, 1}, new short[]{5, -26, -29, 1}, new short[]{4, -26, -56, 1}}, {new short[]{7, -24, -36, 1}}, {new short[]{10, -25, -6, 1}, new short[]{9, -25, -11, 1}, new short[]{9, -25, -16, 1}, new short[]{8, -25, -40, 1}}, {new short[]{7, -24, -36, 1}}, {new short[]{6, -24, -5, 1}, new short[]{5, -24, -13, 1}, new short[]{5, -24, -21, 1}, new short[]{4, -24, -48, 1}}};
                    this.effectSeqs = new short[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 7}}};
                    break;
                // Types 5 to 13 only load their sheets here; their tables were taken from
                // frameBank above.
                case 5:
                    this.fighterSprite = new Sprite("shisheshou", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo2", (byte)1, true);
                    break;
                case 6:
                    this.fighterSprite = new Sprite("shiren", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo3", (byte)1, true);
                    break;
                case 7:
                    this.fighterSprite = new Sprite("feilong", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo1", (byte)1, true);
                    break;
                case 8:
                    this.fighterSprite = new Sprite("qiangdao", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo8", (byte)1, true);
                    break;
                case 9:
                    this.fighterSprite = new Sprite("yigui", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                    break;
                case 10:
                    this.fighterSprite = new Sprite("nujianshou", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo5", (byte)1, true);
                    break;
                case 11:
                    this.fighterSprite = new Sprite("kulouqishi", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                    break;
                case 12:
                    this.fighterSprite = new Sprite("boss", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo1", (byte)1, true);
                    break;
                case 13:
                    this.fighterSprite = new Sprite("zhujiao", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo6", (byte)1, true);
            }
        }

        if (this.sideIndex == 0) {
            // Only side 0 loads the scene and cloud sheets. Side 1 borrows them, so a side 1
            // fighter cannot be built without an opponent.
            this.sceneSprite = new Sprite("changjing", (byte)2, (byte)0, (byte)66, (byte)40, true);
            this.cloudSprite = new Sprite("yun", (byte)3, (byte)0, (byte)74, (byte)40, true);
        } else {
            this.sceneSprite = opponent.sceneSprite;
            this.cloudSprite = opponent.cloudSprite;
        }

        this.effectPos = new int[2];
        this.fighterPos = new int[2];
        // The addition binds before the shift, so the value is (screenWidth + scene width) / 2 +
        // 5. With screenWidth 240 and a scene width of 100, side 0 gets effect x 175 and figure x
        // 65, and side 1 swaps the two.
        this.effectPos[0] = (game.screenWidth + this.sceneSprite.width >> 1) + 5;
        this.fighterPos[0] = (game.screenWidth - this.sceneSprite.width >> 1) - 5;
        if (this.sideIndex == 1) {
            this.effectPos[0] = (game.screenWidth - this.sceneSprite.width >> 1) - 5;
            this.fighterPos[0] = (game.screenWidth + this.sceneSprite.width >> 1) + 5;
        }

        // Both anchors share groundY - 15, so the figures and the effect stand on one line.
        this.effectPos[1] = game.groundY - 15;
        this.fighterPos[1] = this.effectPos[1];
        // Types 3 and 5 move each figure 5 more pixels outward, away from the centre.
        if (this.unitType == 3 || this.unitType == 5) {
            // With the numbers above, a type 3 fighter on side 0 ends with effect x 180 and figure
            // x 60.
            if (this.sideIndex == 1) {
                this.effectPos[0] -= 5;
                this.fighterPos[0] += 5;
            } else {
                this.effectPos[0] += 5;
                this.fighterPos[0] -= 5;
            }
        }

        // This replaces the initial -1, so a new fighter draws frame 0 of its pose even before
        // start.
        this.frameIndex = 0;
        this.reactionFrame = 0;
        this.pose = 0;
        if (this.sideIndex == 0) {
            this.pose = 2;
        }
    }

    /**
     * With the pattern {0, 0, 1, 1}, successive calls give reactionFrame 0, 0, 1, 1, 0 and so on.
     */
    private final void vibrate() {
        // reactionFrame becomes the opponent's frame index in draw, so it must stay 0 or 1 to fit
        // the two-entry reaction sequences.
        this.reactionFrame = this.vibrationPattern[this.vibrationStep++ % 4];
        // Called on every tick past the type's threshold, so both pulses repeat for as long as
        // the attack frames run. The device vibration is also gated by GameUtil.options[1].
        this.game.startShake(200);
        if (GameUtil.options[1]) {
            this.display.vibrate(200);
        }

    }

    // Scrolls the cloud layers and advances the attack sequence one tick
    public final void update() {
        // With screenWidth 240, the layer that starts at 180 passes 240 after 61 ticks and
        // restarts at 0.
        ++this.layer0Scroll;
        ++this.layer1Scroll;
        ++this.layer2Scroll;
        ++this.layer3Scroll;
        if (this.layer0Scroll > this.game.screenWidth) {
            this.layer0Scroll = 0;
        }

        if (this.layer1Scroll > this.game.screenWidth) {
            this.layer1Scroll = 0;
        }

        if (this.layer2Scroll > this.game.screenWidth) {
            this.layer2Scroll = 0;
        }

        if (this.layer3Scroll > this.game.screenWidth) {
            this.layer3Scroll = 0;
        }

        // Example: shownHp 10 and targetHp 5 give 8, then 6, then 5 after the clamp.
        if (this.damageVisible && this.shownHp > this.targetHp) {
            this.shownHp = (byte)(this.shownHp - 2);
            if (this.shownHp < this.targetHp) {
                this.shownHp = this.targetHp;
            }
        }

        // State 0 and unknown values fall into the same empty branch.
        switch(this.state) {
            case 0:
            default:
                break;
            case 1:
                // Nothing moves until 200 clock units after start.
                if (this.game.clock - this.stateStartTime >= 200L) {
                    // Period times sequence length, e.g. 3 × 7 = 21 for type 0's attack. The
                    // check below holds the frame when the remainder is 0 or 1, so frameIndex
                    // advances only every third tick until the count runs out.
                    this.hitCooldown = (byte)(this.fighterSeqs[0][0][0] * this.fighterSeqs[this.pose].length);
                    // The effect hold in state 2 takes its modulus from fighterSeqs[0][0][0], not
                    // from this first value; for the inline types both are 3.
                    this.effectCooldown = (byte)(this.effectSeqs[0][0][0] * this.effectSeqs[0].length);
                    this.state = 2;
                    this.stateStartTime = this.game.clock;
                }
                break;
            case 2:
                // Trace for type 0, with hitCooldown 21 and period 3: frameIndex advances only on
                // ticks 2, 5, 8, 11, 14, 17 and 20. It reaches 7 on tick 20, and that ends the
                // attack.
                ++this.frameIndex;
                // Type 13 skips the hold and leaves hitCooldown untouched, so its frames advance
                // every tick.
                if (this.unitType != 13 && this.hitCooldown > 0 && this.hitCooldown-- % this.fighterSeqs[0][0][0] < 2) {
                    --this.frameIndex;
                }

                switch(this.unitType) {
                    case 3:
                    case 12:
                        // Types 3 and 12 start the effect and the shaking only after frame 2. The
                        // default starts the effect after frame 0 and shaking after frame 1. Type
                        // 8 starts both after frame 9 and has no effect hold.
                        if (this.frameIndex > 2) {
                            ++this.effectFrame;
                        }

                        // While effectFrame is parked at -127 this check fails before
                        // effectCooldown is touched, so the count stops there.
                        if (this.effectFrame > -1 && this.effectCooldown > 0 && this.effectCooldown-- % this.fighterSeqs[0][0][0] < 2) {
                            --this.effectFrame;
                        }

                        if (this.frameIndex > 2) {
                            this.vibrate();
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    default:
                        // For type 0, frameIndex becomes 1 on tick 2 and effectFrame reaches 0.
                        // The hold, with 15 % 3 = 0, sends it back to -1, so it first stays at 0
                        // on tick 3. Shaking starts on tick 5, when frameIndex reaches 2.
                        if (this.frameIndex > 0) {
                            ++this.effectFrame;
                        }

                        if (this.effectFrame > -1 && this.effectCooldown > 0 && this.effectCooldown-- % this.fighterSeqs[0][0][0] < 2) {
                            --this.effectFrame;
                        }

                        if (this.frameIndex > 1) {
                            this.vibrate();
                        }
                        break;
                    case 8:
                        // From frameIndex 10 on, effectFrame rises by one every tick with no hold.
                        if (this.frameIndex > 9) {
                            ++this.effectFrame;
                        }

                        if (this.frameIndex > 9) {
                            this.vibrate();
                        }
                }

                // Past the effect's last frame effectFrame parks at -127. Later increments add only 1
                // per tick, so it stays negative for the next 126 ticks.
                if (this.effectFrame > this.effectSeqs[0].length - 1) {
                    this.effectFrame = -127;
                }

                // The attack ends once frameIndex passes the last frame of the played sequence.
                // frameIndex and reactionFrame return to 0 so both figures go back to their first
                // frames.
                if (this.frameIndex > this.fighterSeqs[this.pose].length - 1) {
                    // From here on frameIndex is not advanced, so the figure stays on frame 0 of
                    // its pose until another start.
                    this.state = 3;
                    this.frameIndex = 0;
                    this.lastAnim = -1;
                    this.stateStartTime = this.game.clock;
                    this.reactionFrame = 0;
                }
                break;
            case 3:
                // After 200 more clock units the opponent's label appears and its shownHp starts
                // moving.
                if (this.game.clock - this.stateStartTime >= 200L) {
                    this.opponent.showDamageText();
                    this.stateStartTime = this.game.clock;
                    this.state = 4;
                }
                break;
            case 4:
                // finished is raised 800 units after the label. vibrationStep returns to 0, so a
                // later attack starts the pattern at its first entry.
                if (this.game.clock - this.stateStartTime >= 800L) {
                    this.state = 0;
                    this.vibrationStep = 0;
                    this.finished = true;
                }
        }

    }

    /**
     * Marks this fighter's damage as visible, which lets update start counting shownHp down.
     */
    private void showDamageText() {
        this.damageVisible = true;
        // Shows the hp difference with a plus sign only when positive: 3 gives "+3", 0 gives
        // "0", -2 gives "-2".
        Sprite label = Sprite.textSprite(this.targetHp - this.startHp > 0 ? "+" + (this.targetHp - this.startHp) : String.valueOf(this.targetHp - this.startHp), 0, -4, (byte)1);
        // The label sits at this fighter's own anchor, which is the figure being hit when the call
        // comes from the opponent's state 3.
        label.setPosition(this.fighterPos[0], this.fighterPos[1]);
        label.floating = true;
        this.game.addItem(label);
    }

    /**
     * Paints the sky, the four cloud layers and the two scene layers. x and y are shifted by
     * game.screenCenterX, where the two ground halves meet, and groundY before the scene is drawn.
     */
    private void drawBackground(Graphics graphics, int x, int y) {
        // The sky is filled over a fixed 300 by 400 area from the current origin, before any
        // clouds are drawn.
        graphics.setColor(1817855);
        graphics.fillRect(0, 0, 300, 400);
        // Frames 2, 1, 1 and 0 of the cloud sheet, each at its scroll x with fixed y offsets of 0,
        // 10, 5 and 5.
        this.cloudSprite.draw(graphics, 2, this.layer0Scroll, 0, Graphics.TOP | Graphics.LEFT);
        this.cloudSprite.draw(graphics, 1, this.layer1Scroll, 10, Graphics.TOP | Graphics.LEFT);
        this.cloudSprite.draw(graphics, 1, this.layer2Scroll, 5, Graphics.TOP | Graphics.LEFT);
        this.cloudSprite.draw(graphics, 0, this.layer3Scroll, 5, Graphics.TOP | Graphics.LEFT);
        x += this.game.screenCenterX;
        y += this.game.groundY;
        int secondX = x;
        // On types 3 and 5, side 0 draws scene layer 0 ten pixels left while layer 1 stays at the
        // original x.
        if ((this.unitType == 3 || this.unitType == 5) && this.sideIndex == 0) {
            x -= 10;
            secondX = x + 10;
        }

        // Layer 0 is anchored by its right edge and layer 1 by its left edge, so by default the
        // two halves meet at x.
        this.sceneSprite.draw(graphics, 0, x, y, Graphics.RIGHT | Graphics.BOTTOM);
        this.sceneSprite.draw(graphics, 1, secondX, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void start() {
        this.started = true;
        // Only moves to state 1. frameIndex, effectFrame and the cooldowns are not reset here.
        this.state = 1;
        // The time is recorded here so that state 1 in update measures its 200-unit wait from this
        // call.
        this.stateStartTime = this.game.clock;
    }

    public final void draw(Graphics graphics, int x, int y) {
        // This is the same fixed fill as in drawBackground, but done before the translate, so it
        // covers the untranslated origin.
        graphics.setColor(1817855);
        graphics.fillRect(0, 0, 300, 400);
        // drawBackground also receives x and y and adds them to the scene position, so the scene
        // layers move by both; the clouds move only by this translate.
        graphics.translate(x, y);
        this.drawBackground(graphics, x, y);
        // This figure is drawn in its attack pose, with the frame from update, at its own anchor.
        this.fighterSprite.draw(graphics, this.fighterRects, this.fighterPartData, this.fighterSeqs, this.pose, this.frameIndex, this.fighterPos[0], this.fighterPos[1]);
        // Type 0 draws a second figure from its own tables at the opponent's anchor, in sequence 4
        // when pose is 0 and 5 otherwise, with frame lastAnim.
        if (this.unitType == 0) {
            this.fighterSprite.draw(graphics, this.fighterRects, this.fighterPartData, this.fighterSeqs, (byte)(this.pose == 0 ? 4 : 5), this.lastAnim, this.opponent.fighterPos[0], this.opponent.fighterPos[1]);
        }

        // The opponent is drawn with its own tables in the matching reaction pose
        this.opponent.fighterSprite.draw(graphics, this.opponent.fighterRects, this.opponent.fighterPartData, this.opponent.fighterSeqs, (byte)((this.pose + 3) % 4), this.reactionFrame, this.opponent.fighterPos[0], this.opponent.fighterPos[1]);
        // Type 8 picks the effect sequence by sideIndex; every other type uses sequence 0.
        if (this.unitType == 8) {
            // sideIndex 0 or 1 selects the effect sequence with the same index.
            this.effectSprite.draw(graphics, this.effectRects, this.effectPartData, this.effectSeqs, this.sideIndex, this.effectFrame, this.effectPos[0], this.effectPos[1]);
        } else {
            this.effectSprite.draw(graphics, this.effectRects, this.effectPartData, this.effectSeqs, (byte)0, this.effectFrame, this.effectPos[0], this.effectPos[1]);
        }

        // Undoes the translate so the caller's origin is restored.
        graphics.translate(-x, -y);
    }
}
