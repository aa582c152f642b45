import java.util.Vector;

/**
 * Canvas that owns one battle level at a time. loadLevel rebuilds the map, pieces and per-side
 * tables for it, and the fields below hold that state between loads.
 */
public final class GameCanvas extends BaseCanvas {
   public static byte tileSize = 32;
   public int centerX;
   public static int bufferSize = 2048;
   /**
    * An instance field, so these five strings are resolved again for every new canvas, when the
    * constructor runs.
    */
   public String[] labels = new String[]{text(7), text(8), text(9), text(10), text(11)};
   /**
    * A static field, so text(57) to text(63) run once when the class initializes, before any
    * instance exists. text therefore has to be callable at that point.
    */
   public static String[] buttonTexts = new String[]{text(57), text(58), text(59), text(60), text(61), text(62), text(63)};
   /**
    * Static, like buttonTexts, so these two strings are resolved at class initialization and
    * shared by every instance.
    */
   public static String[] bannerTexts = new String[]{text(55), text(56)};
   public static short[] costs = new short[]{20, 50};
   public String[] confirmLabels = new String[]{text(18), text(19)};
   public long frameStartMs;
   /**
    * A blank static final. Java requires it to be assigned exactly once in a static initializer of
    * this class before class initialization completes.
    */
   public static final byte[] moveCost;
   public int pixelWidth;
   public int pixelHeight;
   public int cols;
   public int rows;
   public Sprite effectSprite3;
   public Sprite effectSprite4;
   /**
    * The tile map of the current level. Each loadLevel case assigns a new literal whose size
    * matches cols and rows.
    */
   public byte[][] flags;
   public int stage;
   /**
    * A per-cell table allocated as [cols][rows], and replaced on every load.
    */
   public byte[][] cellOverlay;
   public boolean dirty;
   public Vector pathList;
   public byte cellCount;
   /**
    * Indexed 0 to 4. loadLevel resets all five entries on every load.
    */
   public byte[] sideOf;
   public byte[] rowIndex;
   public byte[] cellTypes;
   public byte activeSide;
   public short counter;
   /**
    * Rebuilt with cellCount entries on every load. A slot is null when the level puts no piece in
    * it.
    */
   public LevelInfo[] units;
   /**
    * cellCount rows of four slots each, recreated empty on every load.
    */
   public LevelInfo[][] cellGroups;
   public int[] unitCounts;
   public int[] cellValues;
   public byte[][] cellCoords;
   public byte[] cellFlags;
   public Vector effectList;
   public LevelInfo pendingPiece;
   public LevelInfo activeSprite;
   public LevelInfo focusUnit;
   public boolean endingPending;
   public boolean actionPending2;
   public Dialog briefing;
   public byte[][] blockedCells;
   public byte[][] enemyCoords;
   public Icon[] animations;
   public Sprite[] bullets;
   public Sprite dotSprite;
   public boolean bannerIn;
   public Vector deadSprites;
   public LevelInfo bossPiece;
   public String helpText;
   public static String[] levelNames;
   public int[] pathCache;
   public int reserveCount;
   public int currentCell;
   public boolean active;
   public LevelInfo leftUnit;
   public LevelInfo rightUnit;
   public LevelInfo centerUnit;
   public LevelInfo cursorUnit;

   /**
    * Resets all per-level state, then builds the map and pieces for the given level index. The
    * order matters: saveUnitStats must see the previous level's pieces before they are dropped,
    * and restoreUnitStats runs only after the new pieces exist. A checked exception from any
    * helper called here reaches the caller, and the level is then left half built, because the
    * reset has already happened.
    */
   private void loadLevel(int level) throws Exception {
      this.effectList = new Vector();
      this.bannerIn = false;
      this.dirty = true;
      this.endingPending = false;
      this.pathList = null;
      this.pendingPiece = null;
      this.bossPiece = null;
      this.activeSprite = null;
      this.focusUnit = null;
      // deadSprites must already exist. It is emptied here, never reallocated.
      this.deadSprites.removeAllElements();
      this.counter = 1;
      // Side 0 starts active. This index chooses units[0] for the camera and cursor and
      // cellFlags[0] for the queue check at the end.
      this.activeSide = 0;
      this.currentCell = 0;
      if (this.stage != 8) {
         // Must run while units still holds the previous level's pieces, since units is set to
         // null a few lines below. When stage is 8 nothing is saved, but restoreUnitStats at the
         // end still runs.
         this.saveUnitStats();
      }

      this.resetState();
      this.units = null;
      // level 2 keeps the tile map it already has
      if (level != 2) {
         this.flags = null;
      }

      // Rebuilt after the switch, once cols and rows for the new level are known.
      this.cellOverlay = null;
      this.cellCount = 0;

      // sideOf needs at least five entries. All five are marked -1 first, and then only indices 1
      // and 2 get real sides, so indices 0, 3 and 4 stay at -1.
      for(int index = 0; index < 5; ++index) {
         this.sideOf[index] = -1;
      }

      this.actionPending2 = true;
      // cellCount is always 2 after this point, whatever the level. cellGroups, unitCounts and
      // units below are all sized from it, so only indices 0 and 1 are valid in them.
      this.cellCount = 2;
      // Only index 1 of cellValues is reset. Index 0 is not touched in this method.
      this.cellValues[1] = 0;
      this.sideOf[1] = 0;
      this.sideOf[2] = 1;
      this.rowIndex[0] = 1;
      this.rowIndex[1] = 2;
      this.cellTypes[0] = 0;
      this.cellTypes[1] = 1;
      // With activeSide 0 and cellFlags[0] set to 1 here, the action queue build at the end of the
      // method runs only if something called in between sets cellFlags[0] back to 0.
      this.cellFlags[0] = 1;
      this.cellFlags[1] = 0;
      // Four group slots per side, and all of them start null.
      this.cellGroups = new LevelInfo[this.cellCount][4];
      this.unitCounts = new int[this.cellCount];
      this.units = new LevelInfo[this.cellCount];
      // All four named slots are cleared because each level fills only some of them. The rest must
      // read as null rather than as pieces from the previous level.
      this.leftUnit = null;
      this.rightUnit = null;
      this.centerUnit = null;
      this.cursorUnit = null;
      // levelNames must have an entry for every level index passed in. An index past its end
      // throws ArrayIndexOutOfBoundsException here, after the reset above has already cleared the
      // old state.
      this.helpText = levelNames[level];

      // Each case sets cols, rows and a flags literal of exactly that size, then creates the
      // pieces. An index without a case leaves cols and rows at their previous values, flags null,
      // and every unit slot empty.
      switch(level) {
      case 0:
         this.cols = 20;
         this.rows = 20;
         this.flags = new byte[][]{{33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 90, 91, 35, 40, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 41, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 38, 37, 37, 40, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 41, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {29, 29, 29, 29, 27, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {20, 20, 20, 20, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 38, 37, 37, 37}, {38, 37, 37, 41, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {39, 35, 35, 40, 16, 40, 33, 33, 37, 37, 37, 37, 40, 33, 33, 33, 40, 55, 55, 55}, {49, 50, 29, 29, 21, 42, 33, 33, 42, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {49, 50, 20, 20, 21, 43, 33, 33, 43, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {39, 35, 35, 41, 16, 41, 33, 33, 38, 37, 37, 37, 41, 33, 33, 33, 41, 55, 55, 55}, {37, 37, 37, 40, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {29, 29, 29, 29, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 37, 37, 37, 37}, {20, 20, 20, 20, 28, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 40, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 37, 37, 37, 41, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 39, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 90, 91, 35, 35, 39, 33, 33, 33, 33}};
         // units[0] and centerUnit refer to the same piece here. This level creates no briefing,
         // and briefing is not cleared at the top of the method, so it keeps whatever the previous
         // load set.
         this.units[0] = this.centerUnit = LevelInfo.create((byte)13, (byte)0, 9, 2, (byte)-1);
         this.rightUnit = LevelInfo.create((byte)4, (byte)0, 11, 4, (byte)14);
         this.leftUnit = LevelInfo.create((byte)4, (byte)0, 9, 10, (byte)15);
         break;
      case 1:
         {
            this.cols = 20;
            this.rows = 20;
            this.flags = new byte[][]{{33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 39, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 39, 35, 35, 38, 37, 40, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 41, 33, 33, 33, 33, 37, 37, 37, 40, 33, 33, 33, 33, 33, 33}, {29, 29, 29, 29, 27, 39, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33}, {20, 20, 20, 26, 16, 39, 33, 33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 36, 15, 16, 40, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 37, 37, 37}, {49, 50, 21, 21, 21, 42, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 46, 55, 55}, {49, 50, 21, 21, 21, 43, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 46, 55, 55}, {37, 37, 36, 15, 16, 41, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 46, 55, 55}, {29, 29, 29, 14, 16, 39, 33, 33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 37, 37, 37}, {20, 20, 20, 20, 28, 39, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 40, 33, 33, 33, 33, 38, 37, 37, 41, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 39, 35, 35, 37, 37, 41, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 39, 33, 33, 33, 33}};
            // No piece in this level is stored in units[0], so that slot stays null. cellCoords[0]
            // becomes (0, 0), and the camera and cursor are not moved at the end of the load.
            LevelInfo.create((byte)14, (byte)0, 9, 2, (byte)-1);
            LevelInfo.create((byte)0, (byte)1, 9, 8, (byte)17);
            LevelInfo.create((byte)4, (byte)0, 10, 4, (byte)15);
            LevelInfo.create((byte)3, (byte)0, 13, 8, (byte)19);
            LevelInfo.create((byte)1, (byte)0, 10, 7, (byte)18);
            this.leftUnit = LevelInfo.create((byte)6, (byte)0, 8, 4, (byte)20);
            // The label uses centerX as it stands when the level loads, so centerX must be set
            // before loadLevel runs.
            this.briefing = this.createLabel(this.helpText, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", this.centerX, -1);
            break;
         }
      case 2:
         {
            this.cols = 20;
            this.rows = 20;
            this.flags = new byte[][]{
               {0, 23, 40, 23, 0, 6, 0, 18, 43, 0, 17, 2, 14, 14, 20, 0, 18, 36, 42, 0},
               {23, 39, 47, 0, 6, 23, 6, 0, 43, 12, 17, 3, 9, 15, 21, 18, 12, 0, 43, 0},
               {0, 40, 0, 23, 23, 18, 18, 0, 44, 23, 23, 4, 16, 16, 22, 0, 6, 0, 43, 0},
               {12, 41, 46, 0, 1, 7, 20, 44, 23, 23, 12, 23, 6, 23, 6, 6, 0, 23, 44, 18},
               {0, 0, 40, 17, 2, 14, 14, 20, 0, 18, 0, 0, 0, 0, 23, 0, 12, 23, 18, 12},
               {0, 49, 47, 17, 3, 9, 15, 21, 0, 0, 18, 0, 18, 39, 45, 45, 45, 46, 6, 0},
               {23, 0, 0, 1, 13, 5, 5, 19, 23, 23, 18, 6, 0, 40, 0, 0, 0, 40, 0, 6},
               {45, 46, 17, 2, 14, 13, 13, 13, 20, 23, 6, 0, 39, 47, 0, 6, 0, 41, 45, 45},
               {23, 40, 17, 3, 9, 14, 14, 14, 14, 20, 0, 0, 40, 6, 0, 18, 6, 0, 6, 0},
               {23, 40, 0, 4, 10, 9, 15, 15, 15, 21, 0, 39, 47, 1, 20, 0, 6, 0, 0, 18},
               {18, 40, 6, 0, 6, 4, 16, 10, 16, 22, 0, 40, 17, 2, 14, 7, 7, 7, 7, 20},
               {12, 40, 0, 0, 0, 18, 0, 42, 18, 0, 0, 40, 17, 9, 14, 14, 14, 14, 14, 14},
               {18, 41, 45, 45, 46, 6, 6, 43, 0, 39, 45, 47, 17, 5, 3, 3, 9, 15, 21, 21},
               {18, 6, 0, 0, 40, 0, 56, 44, 0, 40, 18, 1, 7, 13, 13, 8, 10, 16, 16, 22},
               {6, 6, 0, 0, 41, 45, 45, 45, 45, 47, 17, 2, 14, 14, 14, 14, 20, 0, 0, 23},
               {12, 1, 7, 20, 12, 36, 42, 40, 0, 6, 17, 3, 9, 15, 15, 15, 21, 0, 18, 6},
               {17, 2, 14, 14, 20, 0, 43, 41, 45, 46, 6, 4, 16, 10, 16, 10, 22, 23, 6, 23},
               {17, 3, 9, 15, 21, 0, 36, 42, 12, 40, 0, 23, 12, 23, 0, 18, 6, 6, 23, 12},
               {1, 13, 13, 13, 19, 6, 0, 43, 23, 40, 6, 6, 6, 0, 23, 0, 0, 6, 23, 0},
               {14, 14, 14, 14, 13, 6, 18, 43, 23, 41, 45, 45, 45, 46, 6, 0, 23, 12, 23, 23}};
            // units[0] and centerUnit share one piece. Because cols and rows are 20, the map
            // literal below must have 20 rows of 20 entries.
            this.centerUnit = this.units[0] = LevelInfo.create((byte)4, (byte)0, 7, 17, (byte)15);
            LevelInfo.create((byte)1, (byte)0, 6, 16, (byte)18);
            LevelInfo.create((byte)3, (byte)0, 5, 17, (byte)16);
            LevelInfo.create((byte)0, (byte)0, 5, 18, (byte)17);
            LevelInfo.create((byte)6, (byte)0, 8, 18, (byte)20);
            LevelInfo.create((byte)2, (byte)1, 11, 10, (byte)-1);
            this.leftUnit = LevelInfo.create((byte)2, (byte)1, 12, 9, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 13, 2, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 12, 2, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 9, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 8, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 3, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 2, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 3, 2, (byte)-1);
            // Level 2 calls this before creating its briefing, and level 4 calls it after. Both
            // pass the same arguments.
            this.setSideFlags((byte)0, (byte)3);
            this.briefing = this.createLabel(this.helpText, "\u6211\u65b9\u90e8\u961f\u4ece\u51fa\u53e3\u9003\u79bb\u3002", this.centerX, -1);
            break;
         }
      case 3:
         this.cols = 20;
         this.rows = 20;
         // Same tile values as level 0's map, so a change meant for both maps has to be made in
         // both literals.
         this.flags = new byte[][]{{33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 90, 91, 35, 40, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 41, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 38, 37, 37, 40, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 41, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {29, 29, 29, 29, 27, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {20, 20, 20, 20, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 38, 37, 37, 37}, {38, 37, 37, 41, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {39, 35, 35, 40, 16, 40, 33, 33, 37, 37, 37, 37, 40, 33, 33, 33, 40, 55, 55, 55}, {49, 50, 29, 29, 21, 42, 33, 33, 42, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {49, 50, 20, 20, 21, 43, 33, 33, 43, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {39, 35, 35, 41, 16, 41, 33, 33, 38, 37, 37, 37, 41, 33, 33, 33, 41, 55, 55, 55}, {37, 37, 37, 40, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {29, 29, 29, 29, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 37, 37, 37, 37}, {20, 20, 20, 20, 28, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 40, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 37, 37, 37, 41, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 39, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 90, 91, 35, 35, 39, 33, 33, 33, 33}};
         // Unlike level 0 on the same map, units[0] and centerUnit are separate pieces here.
         this.units[0] = LevelInfo.create((byte)13, (byte)0, 9, 2, (byte)13);
         this.centerUnit = LevelInfo.create((byte)4, (byte)0, 10, 10, (byte)15);
         this.leftUnit = LevelInfo.create((byte)4, (byte)0, 9, 10, (byte)14);
         this.cursorUnit = LevelInfo.create((byte)1, (byte)0, 10, 10, (byte)21);
         this.briefing = this.createLabel(this.helpText, "\u6218\u80dc\u5168\u90e8\u654c\u519b\u3002", this.centerX, -1);
         break;
      case 4:
         {
            this.cols = 20;
            this.rows = 20;
            this.flags = new byte[][]{
               {0, 12, 0, 36, 42, 12, 12, 0, 12, 0, 25, 0, 23, 0, 0, 12, 0, 6, 18, 12},
               {12, 12, 6, 12, 43, 0, 12, 0, 0, 6, 25, 18, 0, 23, 0, 6, 0, 0, 18, 0},
               {0, 0, 18, 18, 43, 0, 6, 6, 6, 6, 25, 12, 0, 39, 45, 45, 45, 45, 46, 0},
               {0, 12, 0, 0, 44, 0, 6, 0, 0, 0, 26, 27, 29, 40, 0, 6, 0, 23, 40, 0},
               {6, 12, 0, 44, 0, 12, 6, 51, 0, 0, 0, 0, 25, 40, 6, 0, 12, 0, 40, 0},
               {0, 0, 12, 43, 12, 12, 0, 0, 0, 6, 0, 39, 38, 47, 0, 52, 54, 45, 47, 0},
               {18, 6, 18, 1, 7, 7, 20, 12, 6, 6, 0, 40, 25, 0, 0, 53, 55, 0, 0, 12},
               {12, 23, 0, 2, 14, 14, 14, 20, 12, 23, 0, 40, 26, 27, 27, 29, 0, 6, 6, 18},
               {0, 0, 17, 3, 9, 15, 15, 21, 12, 0, 0, 40, 6, 6, 0, 25, 0, 18, 12, 12},
               {23, 23, 0, 4, 16, 16, 16, 22, 6, 39, 45, 47, 0, 1, 7, 7, 7, 7, 20, 18},
               {0, 0, 0, 0, 0, 12, 12, 0, 0, 40, 23, 0, 17, 3, 9, 15, 15, 15, 14, 20},
               {52, 54, 0, 6, 6, 0, 12, 18, 6, 40, 23, 0, 23, 4, 5, 5, 5, 5, 9, 15},
               {53, 55, 6, 0, 0, 18, 0, 18, 0, 40, 0, 0, 18, 18, 4, 10, 10, 10, 10, 19},
               {0, 0, 0, 6, 0, 18, 0, 0, 0, 40, 0, 0, 0, 18, 18, 14, 14, 14, 14, 8},
               {45, 45, 45, 46, 18, 0, 39, 45, 45, 47, 0, 48, 0, 0, 17, 3, 9, 15, 15, 15},
               {12, 23, 23, 40, 6, 0, 40, 23, 23, 12, 6, 0, 6, 6, 0, 4, 16, 16, 16, 16},
               {12, 0, 0, 40, 0, 6, 41, 46, 0, 36, 42, 6, 0, 0, 23, 0, 6, 0, 25, 6},
               {0, 18, 6, 41, 45, 45, 45, 47, 0, 12, 43, 0, 0, 23, 0, 24, 27, 27, 28, 18},
               {12, 12, 0, 0, 6, 6, 0, 0, 0, 18, 43, 0, 0, 18, 0, 25, 0, 6, 6, 12},
               {0, 6, 18, 12, 0, 18, 0, 18, 12, 0, 44, 18, 18, 12, 12, 25, 12, 6, 12, 12}};
            this.units[0] = LevelInfo.create((byte)13, (byte)0, 5, 13, (byte)13);
            LevelInfo.create((byte)4, (byte)0, 6, 13, (byte)15);
            LevelInfo.create((byte)4, (byte)0, 3, 13, (byte)14);
            LevelInfo.create((byte)3, (byte)0, 4, 14, (byte)16);
            LevelInfo.create((byte)0, (byte)0, 2, 16, (byte)17);
            LevelInfo.create((byte)6, (byte)0, 3, 15, (byte)20);
            LevelInfo.create((byte)7, (byte)0, 2, 15, (byte)22);
            LevelInfo.create((byte)1, (byte)0, 1, 17, (byte)21);
            LevelInfo.create((byte)5, (byte)0, 4, 18, (byte)23);
            LevelInfo.create((byte)1, (byte)0, 2, 18, (byte)24);
            LevelInfo.create((byte)6, (byte)0, 3, 19, (byte)25);
            LevelInfo.create((byte)9, (byte)1, 13, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 14, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 13, 3, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 11, 4, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 17, 3, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 4, 8, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 5, 8, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 8, 10, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 9, 11, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 12, 11, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 13, 11, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 9, 8, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 10, 8, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 16, 7, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 17, 7, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 14, 8, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 2, 7, (byte)-1);
            this.briefing = this.createLabel(this.helpText, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", this.centerX, -1);
            this.setSideFlags((byte)0, (byte)3);
            break;
         }
      case 5:
         {
            this.cols = 20;
            this.rows = 20;
            this.flags = new byte[][]{
               {0, 0, 0, 13, 8, 0, 0, 0, 0, 0, 0, 0, 0, 82, 82, 0, 83, 82, 0, 0},
               {82, 76, 78, 5, 10, 4, 4, 4, 4, 4, 4, 7, 0, 82, 0, 82, 0, 83, 82, 0},
               {83, 77, 79, 11, 5, 5, 5, 5, 5, 5, 5, 8, 0, 0, 0, 0, 0, 0, 0, 0},
               {0, 83, 83, 3, 6, 6, 6, 6, 6, 6, 11, 8, 0, 0, 0, 0, 0, 68, 70, 4},
               {37, 37, 25, 17, 37, 47, 48, 0, 0, 0, 3, 9, 0, 0, 0, 0, 0, 69, 71, 5},
               {31, 31, 31, 31, 31, 39, 45, 83, 82, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5},
               {31, 31, 31, 31, 31, 24, 45, 83, 83, 83, 0, 0, 0, 0, 0, 0, 1, 4, 13, 5},
               {31, 31, 31, 31, 31, 37, 25, 17, 37, 17, 25, 37, 47, 48, 0, 0, 2, 5, 5, 5},
               {31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 39, 45, 0, 0, 2, 5, 12, 6},
               {31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 39, 45, 0, 0, 2, 5, 8, 0},
               {37, 37, 37, 37, 41, 31, 31, 31, 31, 31, 31, 31, 39, 45, 0, 0, 2, 5, 8, 0},
               {35, 35, 35, 35, 39, 31, 31, 31, 31, 31, 31, 31, 24, 45, 0, 0, 2, 5, 8, 0},
               {35, 35, 35, 35, 39, 31, 31, 31, 31, 31, 31, 31, 39, 45, 0, 0, 2, 5, 8, 0},
               {35, 35, 35, 35, 39, 31, 31, 31, 31, 47, 48, 31, 47, 48, 0, 0, 2, 5, 8, 0},
               {35, 35, 37, 37, 40, 31, 31, 31, 31, 31, 31, 31, 42, 42, 4, 4, 13, 5, 8, 0},
               {29, 29, 29, 29, 27, 31, 31, 31, 31, 31, 31, 31, 43, 43, 6, 6, 6, 6, 9, 0},
               {20, 20, 20, 20, 28, 31, 31, 31, 31, 47, 48, 31, 47, 48, 0, 0, 0, 0, 0, 82},
               {35, 35, 37, 37, 41, 31, 31, 31, 31, 31, 31, 31, 39, 45, 0, 0, 0, 0, 0, 0},
               {35, 35, 35, 35, 39, 31, 31, 31, 31, 31, 31, 31, 24, 45, 0, 0, 0, 0, 0, 83},
               {35, 35, 35, 35, 39, 31, 31, 31, 31, 31, 31, 31, 24, 45, 82, 83, 82, 0, 83, 82}};
            this.units[0] = LevelInfo.create((byte)13, (byte)0, 1, 5, (byte)13);
            LevelInfo.create((byte)4, (byte)0, 1, 3, (byte)15);
            LevelInfo.create((byte)4, (byte)0, 3, 3, (byte)14);
            LevelInfo.create((byte)3, (byte)0, 0, 6, (byte)16);
            LevelInfo.create((byte)0, (byte)0, 2, 6, (byte)17);
            LevelInfo.create((byte)6, (byte)0, 3, 6, (byte)20);
            LevelInfo.create((byte)7, (byte)0, 0, 8, (byte)22);
            LevelInfo.create((byte)1, (byte)0, 1, 6, (byte)21);
            LevelInfo.create((byte)5, (byte)0, 2, 4, (byte)23);
            LevelInfo.create((byte)1, (byte)0, 2, 5, (byte)24);
            LevelInfo.create((byte)6, (byte)0, 1, 7, (byte)25);
            LevelInfo.create((byte)2, (byte)1, 5, 12, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 3, 14, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 4, 14, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 5, 19, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 11, 19, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 12, 19, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 13, 19, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 13, 17, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 11, 15, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 18, 17, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 14, 5, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 17, 6, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 6, 17, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 18, 1, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 17, 14, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 18, 8, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 19, 8, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 11, 8, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 12, 8, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 7, 2, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 8, 2, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 12, 1, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 13, 1, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 19, 1, (byte)-1);
            this.briefing = this.createLabel(this.helpText, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", this.centerX, -1);
            break;
         }
      case 6:
         {
            this.cols = 15;
            this.rows = 15;
            // A 15 by 15 grid, matching cols and rows above. The last three rows are new byte[15],
            // which Java fills with zeros, so every row keeps the width of 15.
            this.flags = new byte[][]{
               {82, 0, 0, 83, 0, 0, 82, 52, 38, 37, 37, 40, 31, 31, 31},
               {0, 82, 82, 0, 60, 62, 7, 52, 39, 31, 31, 31, 31, 31, 31},
               {0, 0, 0, 0, 61, 63, 8, 52, 39, 31, 31, 31, 31, 31, 31},
               {4, 4, 4, 4, 4, 13, 8, 52, 39, 31, 31, 31, 38, 37, 37},
               {5, 5, 5, 5, 5, 5, 8, 52, 39, 31, 31, 31, 39, 45, 55},
               {6, 6, 6, 6, 11, 12, 9, 52, 39, 31, 31, 31, 39, 45, 55},
               {0, 0, 0, 83, 2, 8, 0, 52, 39, 31, 31, 31, 39, 45, 55},
               {82, 0, 0, 83, 2, 8, 0, 52, 39, 31, 31, 31, 39, 45, 55},
               {82, 0, 1, 4, 13, 8, 0, 52, 39, 31, 31, 31, 37, 37, 37},
               {0, 0, 2, 5, 12, 9, 0, 52, 39, 31, 31, 31, 31, 31, 31},
               {0, 0, 2, 5, 8, 82, 82, 52, 39, 31, 31, 31, 31, 31, 31},
               {83, 83, 2, 5, 8, 82, 0, 52, 39, 31, 31, 31, 31, 31, 31},
               new byte[15],
               new byte[15],
               new byte[15]};
            this.centerUnit = this.units[0] = LevelInfo.create((byte)13, (byte)0, 5, 9, (byte)-1);
            this.leftUnit = LevelInfo.create((byte)4, (byte)0, 6, 9, (byte)15);
            this.rightUnit = LevelInfo.create((byte)4, (byte)0, 4, 10, (byte)14);
            this.cursorUnit = LevelInfo.create((byte)1, (byte)0, 7, 9, (byte)21);
            LevelInfo.create((byte)9, (byte)1, 2, 0, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 3, 0, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 9, 0, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 10, 0, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 3, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 7, 2, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 8, 2, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 4, 3, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 5, 3, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 9, 3, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 11, 3, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 6, 5, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 6, 6, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 10, 3, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 4, 1, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 7, 5, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 8, 5, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 3, 6, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 2, 3, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 9, 1, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 5, 1, (byte)-1);
            this.briefing = this.createLabel(this.helpText, "\u6740\u6b7b\u654c\u519b\u6307\u6325\u5b98\u6d41\u6d6a\u5200\u5ba2", this.centerX, -1);
            break;
         }
      case 7:
         {
            this.cols = 20;
            this.rows = 20;
            this.flags = new byte[][]{
               {6, 6, 18, 23, 23, 36, 42, 12, 6, 6, 0, 23, 0, 40, 0, 12, 12, 0, 18, 12},
               {23, 12, 23, 0, 6, 6, 43, 18, 12, 0, 6, 0, 6, 41, 45, 45, 45, 46, 23, 12},
               {12, 23, 12, 0, 6, 0, 43, 12, 6, 0, 0, 23, 6, 6, 0, 6, 0, 40, 6, 23},
               {18, 18, 0, 6, 0, 0, 44, 23, 0, 23, 0, 0, 6, 18, 18, 0, 6, 40, 6, 12},
               {45, 45, 45, 45, 45, 46, 0, 0, 23, 6, 23, 48, 0, 0, 23, 0, 0, 41, 45, 46},
               {0, 0, 0, 0, 0, 40, 23, 0, 39, 45, 45, 45, 46, 6, 18, 0, 39, 45, 45, 47},
               {23, 6, 24, 27, 27, 37, 27, 29, 40, 0, 6, 0, 40, 18, 0, 6, 40, 0, 18, 0},
               {6, 6, 25, 0, 0, 41, 45, 38, 47, 23, 0, 18, 40, 0, 0, 6, 40, 6, 0, 23},
               {6, 23, 25, 23, 6, 0, 0, 25, 0, 0, 39, 45, 47, 0, 39, 45, 47, 0, 6, 23},
               {27, 27, 28, 6, 23, 18, 18, 25, 23, 6, 40, 6, 12, 12, 40, 0, 6, 18, 12, 6},
               {23, 6, 0, 1, 7, 7, 20, 25, 18, 6, 40, 0, 6, 0, 40, 6, 6, 12, 18, 12},
               {23, 0, 0, 2, 14, 14, 14, 20, 18, 6, 40, 0, 0, 12, 40, 0, 12, 0, 12, 0},
               {6, 0, 17, 3, 9, 15, 15, 21, 0, 0, 40, 6, 6, 12, 40, 0, 6, 0, 6, 12},
               {23, 0, 1, 8, 13, 13, 10, 22, 36, 42, 41, 45, 46, 0, 40, 0, 23, 12, 6, 6},
               {0, 0, 2, 14, 14, 14, 20, 6, 6, 43, 18, 6, 40, 12, 40, 0, 23, 12, 18, 6},
               {6, 17, 3, 9, 15, 15, 21, 6, 18, 36, 42, 6, 40, 0, 41, 46, 12, 0, 12, 18},
               {6, 23, 4, 16, 16, 16, 22, 0, 18, 12, 43, 51, 40, 23, 23, 40, 0, 6, 6, 23},
               {0, 6, 18, 12, 6, 0, 0, 0, 23, 12, 43, 0, 40, 6, 0, 40, 0, 23, 23, 23},
               {12, 12, 23, 6, 6, 6, 12, 6, 6, 0, 44, 12, 41, 45, 45, 47, 12, 0, 12, 12},
               {12, 0, 23, 23, 0, 18, 18, 6, 12, 44, 12, 12, 0, 6, 12, 0, 6, 12, 23, 12}};
            // Only pieces whose second argument is 0 are created for this level, so no piece of
            // side 1 appears.
            this.centerUnit = this.units[0] = LevelInfo.create((byte)13, (byte)0, 4, 19, (byte)-1);
            LevelInfo.create((byte)4, (byte)0, 2, 17, (byte)15);
            LevelInfo.create((byte)4, (byte)0, 3, 17, (byte)14);
            LevelInfo.create((byte)3, (byte)0, 4, 17, (byte)16);
            LevelInfo.create((byte)0, (byte)0, 1, 16, (byte)17);
            LevelInfo.create((byte)6, (byte)0, 2, 16, (byte)20);
            LevelInfo.create((byte)7, (byte)0, 3, 16, (byte)22);
            LevelInfo.create((byte)1, (byte)0, 1, 15, (byte)21);
            LevelInfo.create((byte)5, (byte)0, 1, 14, (byte)23);
            LevelInfo.create((byte)1, (byte)0, 2, 14, (byte)24);
            LevelInfo.create((byte)6, (byte)0, 5, 14, (byte)25);
            this.briefing = this.createLabel(this.helpText, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", this.centerX, -1);
            break;
         }
      case 8:
         {
            this.cols = 20;
            this.rows = 20;
            // Same tile values as level 2's map, so a change meant for both has to be made in both
            // literals.
            this.flags = new byte[][]{
               {0, 23, 40, 23, 0, 6, 0, 18, 43, 0, 17, 2, 14, 14, 20, 0, 18, 36, 42, 0},
               {23, 39, 47, 0, 6, 23, 6, 0, 43, 12, 17, 3, 9, 15, 21, 18, 12, 0, 43, 0},
               {0, 40, 0, 23, 23, 18, 18, 0, 44, 23, 23, 4, 16, 16, 22, 0, 6, 0, 43, 0},
               {12, 41, 46, 0, 1, 7, 20, 44, 23, 23, 12, 23, 6, 23, 6, 6, 0, 23, 44, 18},
               {0, 0, 40, 17, 2, 14, 14, 20, 0, 18, 0, 0, 0, 0, 23, 0, 12, 23, 18, 12},
               {0, 49, 47, 17, 3, 9, 15, 21, 0, 0, 18, 0, 18, 39, 45, 45, 45, 46, 6, 0},
               {23, 0, 0, 1, 13, 5, 5, 19, 23, 23, 18, 6, 0, 40, 0, 0, 0, 40, 0, 6},
               {45, 46, 17, 2, 14, 13, 13, 13, 20, 23, 6, 0, 39, 47, 0, 6, 0, 41, 45, 45},
               {23, 40, 17, 3, 9, 14, 14, 14, 14, 20, 0, 0, 40, 6, 0, 18, 6, 0, 6, 0},
               {23, 40, 0, 4, 10, 9, 15, 15, 15, 21, 0, 39, 47, 1, 20, 0, 6, 0, 0, 18},
               {18, 40, 6, 0, 6, 4, 16, 10, 16, 22, 0, 40, 17, 2, 14, 7, 7, 7, 7, 20},
               {12, 40, 0, 0, 0, 18, 0, 42, 18, 0, 0, 40, 17, 9, 14, 14, 14, 14, 14, 14},
               {18, 41, 45, 45, 46, 6, 6, 43, 0, 39, 45, 47, 17, 5, 3, 3, 9, 15, 21, 21},
               {18, 6, 0, 0, 40, 0, 56, 44, 0, 40, 18, 1, 7, 13, 13, 8, 10, 16, 16, 22},
               {6, 6, 0, 0, 41, 45, 45, 45, 45, 47, 17, 2, 14, 14, 14, 14, 20, 0, 0, 23},
               {12, 1, 7, 20, 12, 36, 42, 40, 0, 6, 17, 3, 9, 15, 15, 15, 21, 0, 18, 6},
               {17, 2, 14, 14, 20, 0, 43, 41, 45, 46, 6, 4, 16, 10, 16, 10, 22, 23, 6, 23},
               {17, 3, 9, 15, 21, 0, 36, 42, 12, 40, 0, 23, 12, 23, 0, 18, 6, 6, 23, 12},
               {1, 13, 13, 13, 19, 6, 0, 43, 23, 40, 6, 6, 6, 0, 23, 0, 0, 6, 23, 0},
               {14, 14, 14, 14, 13, 6, 18, 43, 23, 41, 45, 45, 45, 46, 6, 0, 23, 12, 23, 23}};
            this.units[0] = LevelInfo.create((byte)13, (byte)0, 5, 15, (byte)13);
            LevelInfo.create((byte)4, (byte)0, 6, 15, (byte)15);
            LevelInfo.create((byte)3, (byte)0, 7, 16, (byte)16);
            LevelInfo.create((byte)0, (byte)0, 5, 17, (byte)17);
            LevelInfo.create((byte)6, (byte)0, 6, 17, (byte)20);
            LevelInfo.create((byte)7, (byte)0, 8, 17, (byte)22);
            LevelInfo.create((byte)1, (byte)0, 5, 18, (byte)21);
            LevelInfo.create((byte)5, (byte)0, 7, 18, (byte)23);
            LevelInfo.create((byte)1, (byte)0, 8, 18, (byte)24);
            LevelInfo.create((byte)6, (byte)0, 6, 19, (byte)25);
            // units[1] is filled only in this level and in level 10. In every other level it stays
            // null, and its cellCoords row is recorded as (0, 0).
            this.units[1] = LevelInfo.create((byte)12, (byte)1, 7, 1, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 11, 1, (byte)-1);
            // The int placement arguments in this level stay within 0 to 19, inside the 20 by 20
            // map.
            LevelInfo.create((byte)9, (byte)1, 10, 10, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 11, 9, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 7, 12, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 13, 2, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 11, 1, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 18, 10, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 15, 9, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 18, 11, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 10, 2, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 13, 3, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 9, 10, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 5, 11, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 8, 12, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 3, 1, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 14, 9, (byte)-1);
            this.briefing = this.createLabel(this.helpText, "\u6740\u6b7b\u74e6\u96f7\u65af\u3002", this.centerX, -1);
            break;
         }
      case 9:
         {
            this.cols = 20;
            this.rows = 20;
            // Same tile values as level 7's map, so a change meant for both has to be made in both
            // literals.
            this.flags = new byte[][]{
               {6, 6, 18, 23, 23, 36, 42, 12, 6, 6, 0, 23, 0, 40, 0, 12, 12, 0, 18, 12},
               {23, 12, 23, 0, 6, 6, 43, 18, 12, 0, 6, 0, 6, 41, 45, 45, 45, 46, 23, 12},
               {12, 23, 12, 0, 6, 0, 43, 12, 6, 0, 0, 23, 6, 6, 0, 6, 0, 40, 6, 23},
               {18, 18, 0, 6, 0, 0, 44, 23, 0, 23, 0, 0, 6, 18, 18, 0, 6, 40, 6, 12},
               {45, 45, 45, 45, 45, 46, 0, 0, 23, 6, 23, 48, 0, 0, 23, 0, 0, 41, 45, 46},
               {0, 0, 0, 0, 0, 40, 23, 0, 39, 45, 45, 45, 46, 6, 18, 0, 39, 45, 45, 47},
               {23, 6, 24, 27, 27, 37, 27, 29, 40, 0, 6, 0, 40, 18, 0, 6, 40, 0, 18, 0},
               {6, 6, 25, 0, 0, 41, 45, 38, 47, 23, 0, 18, 40, 0, 0, 6, 40, 6, 0, 23},
               {6, 23, 25, 23, 6, 0, 0, 25, 0, 0, 39, 45, 47, 0, 39, 45, 47, 0, 6, 23},
               {27, 27, 28, 6, 23, 18, 18, 25, 23, 6, 40, 6, 12, 12, 40, 0, 6, 18, 12, 6},
               {23, 6, 0, 1, 7, 7, 20, 25, 18, 6, 40, 0, 6, 0, 40, 6, 6, 12, 18, 12},
               {23, 0, 0, 2, 14, 14, 14, 20, 18, 6, 40, 0, 0, 12, 40, 0, 12, 0, 12, 0},
               {6, 0, 17, 3, 9, 15, 15, 21, 0, 0, 40, 6, 6, 12, 40, 0, 6, 0, 6, 12},
               {23, 0, 1, 8, 13, 13, 10, 22, 36, 42, 41, 45, 46, 0, 40, 0, 23, 12, 6, 6},
               {0, 0, 2, 14, 14, 14, 20, 6, 6, 43, 18, 6, 40, 12, 40, 0, 23, 12, 18, 6},
               {6, 17, 3, 9, 15, 15, 21, 6, 18, 36, 42, 6, 40, 0, 41, 46, 12, 0, 12, 18},
               {6, 23, 4, 16, 16, 16, 22, 0, 18, 12, 43, 51, 40, 23, 23, 40, 0, 6, 6, 23},
               {0, 6, 18, 12, 6, 0, 0, 0, 23, 12, 43, 0, 40, 6, 0, 40, 0, 23, 23, 23},
               {12, 12, 23, 6, 6, 6, 12, 6, 6, 0, 44, 12, 41, 45, 45, 47, 12, 0, 12, 12},
               {12, 0, 23, 23, 0, 18, 18, 6, 12, 44, 12, 12, 0, 6, 12, 0, 6, 12, 23, 12}};
            this.centerUnit = this.units[0] = LevelInfo.create((byte)13, (byte)0, 3, 16, (byte)13);
            LevelInfo.create((byte)4, (byte)0, 1, 15, (byte)15);
            LevelInfo.create((byte)3, (byte)0, 3, 15, (byte)16);
            LevelInfo.create((byte)0, (byte)0, 5, 15, (byte)17);
            LevelInfo.create((byte)6, (byte)0, 1, 13, (byte)20);
            LevelInfo.create((byte)7, (byte)0, 2, 14, (byte)22);
            LevelInfo.create((byte)1, (byte)0, 3, 17, (byte)21);
            LevelInfo.create((byte)5, (byte)0, 1, 16, (byte)23);
            LevelInfo.create((byte)1, (byte)0, 2, 16, (byte)24);
            LevelInfo.create((byte)6, (byte)0, 1, 17, (byte)25);
            LevelInfo.create((byte)9, (byte)1, 16, 12, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 18, 12, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 8, 8, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 18, 13, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 7, 4, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 9, 14, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 11, 14, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 10, 15, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 12, 15, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 7, 5, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 5, 2, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 12, 14, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 17, 12, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 6, 8, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 4, 3, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 9, 10, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 11, 10, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 10, 11, (byte)-1);
            LevelInfo.create((byte)8, (byte)1, 13, 10, (byte)-1);
            this.briefing = this.createLabel(this.helpText, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", this.centerX, -1);
            break;
         }
      case 10:
         {
            this.cols = 20;
            this.rows = 20;
            this.flags = new byte[][]{
               {35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 39, 45, 83, 0, 83, 64, 66, 7, 83, 82},
               {35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 47, 48, 83, 0, 0, 65, 67, 10, 7, 83},
               {35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 42, 42, 0, 0, 0, 0, 2, 5, 10, 4},
               {35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 43, 43, 0, 0, 0, 0, 3, 6, 6, 6},
               {35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 47, 48, 0, 0, 0, 0, 0, 0, 0, 0},
               {37, 37, 37, 41, 35, 35, 35, 35, 35, 35, 39, 45, 83, 0, 0, 0, 0, 0, 0, 0},
               {35, 35, 35, 39, 35, 35, 35, 35, 35, 35, 39, 45, 83, 83, 0, 82, 0, 0, 0, 82},
               {35, 35, 35, 39, 35, 35, 35, 35, 35, 35, 37, 37, 41, 45, 82, 83, 0, 0, 83, 82},
               {35, 35, 35, 37, 37, 41, 35, 35, 35, 35, 35, 35, 39, 45, 0, 0, 0, 0, 83, 83},
               {35, 35, 35, 35, 35, 39, 35, 35, 35, 35, 35, 35, 47, 48, 0, 0, 0, 0, 0, 82},
               {35, 35, 35, 35, 35, 44, 35, 35, 35, 35, 35, 35, 42, 42, 0, 0, 0, 0, 0, 0},
               {35, 35, 35, 35, 35, 39, 35, 35, 35, 35, 35, 35, 43, 43, 0, 0, 0, 1, 4, 4},
               {35, 35, 35, 35, 35, 40, 35, 35, 35, 35, 35, 35, 47, 48, 0, 0, 0, 2, 5, 5},
               {35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 39, 45, 0, 83, 83, 2, 5, 5},
               {35, 35, 38, 36, 35, 35, 35, 35, 35, 35, 90, 91, 39, 45, 83, 83, 68, 74, 5, 5},
               {35, 35, 39, 35, 35, 35, 35, 35, 35, 35, 35, 35, 39, 45, 83, 0, 69, 75, 6, 6},
               {35, 35, 39, 35, 35, 35, 35, 35, 35, 35, 35, 35, 37, 37, 37, 37, 41, 45, 0, 0},
               {35, 35, 39, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 47, 48, 0, 0},
               {35, 35, 39, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 44, 0, 0},
               {35, 35, 39, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 47, 48, 0, 0}};
            this.centerUnit = this.units[0] = LevelInfo.create((byte)13, (byte)0, 12, 2, (byte)-1);
            LevelInfo.create((byte)4, (byte)0, 12, 4, (byte)15);
            LevelInfo.create((byte)3, (byte)0, 9, 2, (byte)16);
            LevelInfo.create((byte)0, (byte)0, 10, 1, (byte)17);
            LevelInfo.create((byte)6, (byte)0, 14, 0, (byte)20);
            LevelInfo.create((byte)7, (byte)0, 15, 0, (byte)22);
            LevelInfo.create((byte)1, (byte)0, 16, 1, (byte)21);
            LevelInfo.create((byte)5, (byte)0, 13, 1, (byte)23);
            LevelInfo.create((byte)1, (byte)0, 9, 0, (byte)24);
            LevelInfo.create((byte)6, (byte)0, 11, 0, (byte)25);
            // The second slot of units gets a piece here, as in level 8. The other levels leave it
            // empty.
            this.units[1] = LevelInfo.create((byte)12, (byte)1, 10, 18, (byte)-1);
            // Every piece in this block passes 1 as its second argument, the same value that
            // sideOf[2] holds.
            LevelInfo.create((byte)9, (byte)1, 1, 4, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 3, 4, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 9, 8, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 16, 8, (byte)-1);
            LevelInfo.create((byte)9, (byte)1, 4, 16, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 3, 19, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 13, 19, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 16, 19, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 2, 12, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 2, 14, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 18, 13, (byte)-1);
            LevelInfo.create((byte)2, (byte)1, 18, 14, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 3, 6, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 11, 9, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 18, 7, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 15, 18, (byte)-1);
            LevelInfo.create((byte)10, (byte)1, 3, 16, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 3, 5, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 10, 9, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 16, 9, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 19, 7, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 11, 15, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 11, 17, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 9, 17, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 5, 16, (byte)-1);
            LevelInfo.create((byte)11, (byte)1, 4, 19, (byte)-1);
            this.briefing = this.createLabel(this.helpText, "\u6740\u6b7b\u6700\u540e\u7684\u74e6\u96f7\u65af\u3002", this.centerX, -1);
            break;
         }
      default:
         break;
      }

      // Runs after the switch, so whatever it reads from units and the named slots belongs to this
      // level. It mirrors the save at the top, which ran before those fields were cleared.
      this.restoreUnitStats();
      // Sized [cols][rows] from the values the switch just set. For example, level 6 gets 15 by 15
      // and every other level 20 by 20.
      this.cellOverlay = new byte[this.cols][this.rows];
      this.reserveCount = 0;
      // Thirty rows of two. Only the first reserveCount rows are copied into enemyCoords.
      byte[][] temp = new byte[30][2];

      for(short i = 0; i < this.cols; ++i) {
         for(short j = 0; j < this.rows; ++j) {
            this.cellOverlay[i][j] = 0;
         }
      }

      // Both start empty on every load. blockedCells being empty makes bullets below a zero-length
      // array, so its loop does not run.
      this.pathCache = new int[0];
      this.blockedCells = new byte[0][];
      // The length follows reserveCount, which is 0 at this point, so the array is empty and the
      // copy that follows moves no rows. System.arraycopy accepts a zero length without error.
      this.enemyCoords = new byte[this.reserveCount][2];
      System.arraycopy(temp, 0, this.enemyCoords, 0, this.reserveCount);
      // 24 pixels per cell, so a 20-column map is 480 pixels wide and the 15-column map of level 6
      // is 360.
      this.pixelWidth = this.cols * 24;
      this.pixelHeight = this.rows * 24;
      this.active = false;

      // One pass per slot in units, which has cellCount (2) entries, so cellCoords needs at least
      // two rows of length 2. An empty slot is recorded as (0, 0), so an empty slot and a piece
      // standing on cell (0, 0) look the same here. The byte casts lose nothing, because every
      // placement in this method uses values from 0 to 19.
      for(short i = 0; i < this.units.length; ++i) {
         if (this.units[i] == null) {
            this.cellCoords[i][0] = 0;
            this.cellCoords[i][1] = 0;
         } else {
            this.cellCoords[i][0] = (byte)this.units[i].col;
            this.cellCoords[i][1] = (byte)this.units[i].row;
         }
      }

      // The camera and cursor move only when the active side's slot holds a piece. Level 1 never
      // fills units[0], so with activeSide 0 both stay where the previous level left them.
      if (this.units[this.activeSide] != null) {
         // The camera is set before the cursor, so the cursor move works against the already
         // repositioned view.
         this.setCameraCell(this.units[this.activeSide].col, this.units[this.activeSide].row);
         this.moveCursor(this.units[this.activeSide].col, this.units[this.activeSide].row);
      }

      // One slot per blocked cell. Only cells whose terrain is 8 get a sprite, and the other slots
      // stay null, so code reading bullets must check for null.
      this.bullets = new Sprite[this.blockedCells.length];

      for(short i = 0; i < this.blockedCells.length; ++i) {
         if (this.terrainAt((int)this.blockedCells[i][0], (int)this.blockedCells[i][1]) == 8) {
            this.bullets[i] = Sprite.create(this.dotSprite, 0, -1, 0, 1, 250, (byte)0);
            // The sprite is created hidden and has to be shown explicitly later.
            this.bullets[i].visible = false;
         }
      }

      // The action queue is built only when the active side's flag is 0. Otherwise the load ends
      // without one.
      if (this.cellFlags[this.activeSide] == 0) {
         this.buildActionQueue();
      }
   }

}
