import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends BaseCanvas {
  public static byte infoBoxSize = 32;
  public int viewWidth;
  public int viewHeight;
  public int viewCenterX;
  public int viewCenterY;
  public byte messageState;
  public static int leftSoftKey = 1024;
  public static int rightSoftKey = 2048;
  public String[] menuLabels = {
    BaseCanvas.text(7), BaseCanvas.text(8), BaseCanvas.text(9), BaseCanvas.text(10), BaseCanvas.text(11)
  };
  public String[] commandLabels = {
    BaseCanvas.text(12), BaseCanvas.text(13), BaseCanvas.text(14), BaseCanvas.text(16), BaseCanvas.text(17),
    BaseCanvas.text(37), BaseCanvas.text(38)
  };
  public Sprite propertySprite;
  public static String[] hintTexts = {
    BaseCanvas.text(53), BaseCanvas.text(54)
  };
  public static String[] actionNames = {
    BaseCanvas.text(57), BaseCanvas.text(58), BaseCanvas.text(59), BaseCanvas.text(60), BaseCanvas.text(61),
    BaseCanvas.text(62), BaseCanvas.text(63)
  };
  public static String[] itemDescriptions = {
    BaseCanvas.text(55), BaseCanvas.text(56)
  };
  public static short[] itemPrices = {
    20, 50
  };
  public String[] mainMenuLabels = {
    BaseCanvas.text(1), BaseCanvas.text(2), BaseCanvas.text(3), BaseCanvas.text(4), BaseCanvas.text(5),
    BaseCanvas.text(6)
  };
  public String[] confirmLabels = {
    BaseCanvas.text(18), BaseCanvas.text(19)
  };
  /**
   * Frame-index sequences passed to setSequence: 0 and 3 are used for the cursor sprite and its
   * copy.
   */
  public static final byte[][] frames = {
    {
      0, 1
    }, {
      2, 3, 4
    }, {
      0, 1
    }, {
      5
    }
  };
  public long cursorFrameTime;
  public long cursorMoveTime;
  public static final int[] PALETTE = {
    10526880, 7865105, 136540, 39473, 16754
  };
  public Sprite[] unitSprites;
  /**
   * Indexed by terrain value, parallel to moveCost and cellNames.
   */
  public static final byte[] terrainDefense = {
    0, 0, 0, 0, 5,
    0, 0, 3, 5, 1,
    0, 0, 2, 2, 5,
    2, 0, 0, 2, 2,
    2
  };
  /**
   * Movement cost per terrain value, indexed like terrainDefense.
   */
  public static final byte[] moveCost = {
    1, 1, 1, 100, 3,
    2, 100, 2, 3, 2,
    100, 100, 1, 5, 5,
    2, 100, 1, 2, 2,
    5
  };
  public int scrollOffset;
  public Icon[] overlays;
  // terrain type of each tile, one row per tile set
  public byte[][] tileTerrain;
  public String[] cellNames;
  public int pixelWidth;
  public int pixelHeight;
  public int camX;
  public int camY;
  public int cols;
  public int rows;
  public Icon[][] tileGrid;
  public int currentLayer;
  public Sprite cursorSprite;
  public Sprite pathEndMarker;
  public Sprite sideArrowSprite;
  public Sprite arrowSprite;
  public Sprite buttonsSprite;
  public Sprite menuBarSprite;
  public Sprite smokeSprite;
  public Sprite sparkSprite;
  public Sprite hitSprite;
  public Sprite healSprite;
  public Sprite kingAttackSprite;
  public Sprite portraitSprite;
  public int cursorCol;
  public int cursorRow;
  public byte[][] tileMap;
  public byte mode;
  public byte prevState;
  public long clock;
  public int stage;
  public int targetIndex;
  public LevelInfo[] targetUnits;
  public LevelInfo selectedUnit;
  public int moveFromCol;
  public int moveFromRow;
  public byte[][] rangeMap;
  public boolean busy;
  public boolean reachShown;
  public boolean cursorAnimated;
  private boolean restoring;
  public Vector unitList;
  public Vector pathList;
  public int noticeStep;
  public long noticeTime;
  public byte sideCount;
  public byte[] colorSide;
  public byte[] sideColor;
  public byte[] sideTypes;
  public byte activeSide;
  public short turnCount;
  public LevelInfo[] units;
  public LevelInfo[][] unitsBySide;
  public int[] unitCounts;
  public int[] sideGold;
  public byte[][] sideCursor;
  public byte[] playerControlled;
  public Dialog choiceMenu;
  public Vector effectList;
  public Vector newEffects;
  public LevelInfo dyingUnit;
  public LevelInfo struckUnit;
  public Sprite bannerSprite;
  public long deathTime;
  public LevelInfo focusUnit;
  public boolean cancelEnabled;
  public boolean confirmEnabled;
  public byte phase;
  public Icon bigMapImage;
  public int introPhase;
  public boolean endingPending;
  public int endCounter;
  public int damageStep;
  public long damageTime;
  public LevelInfo attacker;
  public LevelInfo defender;
  public boolean cursorMoved;
  public int animFrame;
  public boolean loading;
  public Dialog helpPanel;
  public Dialog helpPageList;
  public Dialog helpPageText;
  public Dialog objectiveDialog;
  public int difficulty;
  public Dialog exitDialog;
  public boolean fastMode;
  public int turnPhase;
  public byte[][] blockedCells;
  public byte[][] enemyCoords;
  public Icon menuBgImage0;
  public Icon menuBgImage1;
  public Icon[] menuWordIcons;
  public LevelInfo hoverPiece;
  public Sprite statIconA;
  public Sprite statIconB;
  public boolean inputEnabled;
  public int fadeStep;
  public Sprite miniIcons;
  public Sprite[] bullets;
  public Sprite dotSprite;
  public Dialog soundDialog;
  public Dialog[] soundToggles;
  public Sprite alphaSprite;
  public int bannerTimer;
  public boolean bannerIn;
  public boolean bannerOut;
  public boolean bannerActive;
  public Vector levelUpQueue;
  public Sprite levelUpSprite;
  public Sprite levelUpBase;
  public int levelUpStep;
  public Dialog buyDialog;
  public Dialog itemDialog;
  public Dialog itemHeader;
  public Dialog itemList;
  public Dialog itemText;
  public Dialog unitDialog;
  public Dialog mapDialog;
  public Sprite arrowIcons;
  public LevelInfo bossPiece;
  public int bossPhase;
  public boolean confirmPending;
  public String levelName;
  public String[] slotLabels;
  public byte[] slotColors;
  public Dialog loadDialog;
  public Dialog confirmDialog;
  public Dialog endDialog;
  public Dialog overwriteDialog;
  public Dialog pauseDialog;
  public Dialog victoryDialog;
  public Dialog defeatDialog;
  public int frameIndex;
  // digit sequences that unlock cheats
  public static final String[] cheatCodes = {
    "14281428", "18241824"
  };
  private byte[][] cutsceneEndSteps;
  public StringBuffer cheatBuffer;
  /**
   * Indexed by the stage byte stored in a save header, so stages run 0..10.
   */
  public static String[] levelNames = {
    BaseCanvas.text(90), BaseCanvas.text(91), BaseCanvas.text(92), BaseCanvas.text(93), BaseCanvas.text(94),
    BaseCanvas.text(95), BaseCanvas.text(96), BaseCanvas.text(97), BaseCanvas.text(98), BaseCanvas.text(99),
    BaseCanvas.text(100)
  };
  public LevelInfo lastUnit;
  public int maxStep;
  public int minStep;
  public boolean cameraSettled;
  public int animFrames;
  public int textColorMode;
  public int lineTop;
  public int pathWidth;
  public int lineSpacing;
  public Icon popupIcon;
  public Sprite wenziSprite;
  public Icon caidanIcon;
  public String[] lines;
  public boolean textDone;
  public byte aiState;
  public int targetCol;
  public int targetRow;
  public int selectedOption;
  public int lineHeight;
  public int rowHeight;
  public int halfRowHeight;
  public static final byte[] unitPriority = {
    0, 2, 3, 3, 1,
    3, 3, 3, 3, 3,
    3, 3, 3, 3
  };
  public byte stepFlag;
  public int moveX;
  public int moveY;
  public LevelInfo attackTarget;
  public LevelInfo moveTarget;
  public LevelInfo blockingAlly;
  public int subState;
  public long stateStart;
  public int[] pathCache;
  public int reserveCount;
  public Vector actionQueue;
  public int scriptDelay;
  public Dialog levelNameLabel;
  public int scriptStep;
  public boolean checkpointReached;
  public boolean inputLocked;
  public boolean gameOver;
  public int pendingCol;
  public int pendingRow;
  public int endingStep;
  public Fighter leftFighter;
  public Fighter rightFighter;
  public long finishTime;
  public boolean finished;
  public Vector items;
  public boolean shaking;
  public long shakeDuration;
  public long shakeStart;
  public boolean terrainBoxLeft;
  public boolean exitRequested;
  public boolean redrawRequested;
  public int clipHeight;
  public Display display;
  public Dialog skipButton;
  public Dialog okPanel;
  private boolean loaded;
  private int flipPhase;
  private LevelInfo hoverCandidate;
  private boolean hasHover;
  private int hoverBlink;
  private int hoverDelay;
  private LevelInfo[] enemies;
  private boolean hasThreat;
  private String hoverName;
  private int hoverKind;
  private int hoverHp;
  private byte hoverSide;
  public Icon[] animTiles;
  public long tileAnimTime;
  private byte hoverUnitLevel;
  private Icon hoverIcon;
  private boolean shopOpen;
  private byte nextChapter;
  public Sprite mapView;
  public Dialog loadingPanel;
  public Dialog tutorialDialog;
  private boolean hintDone;
  private Icon logoBgImage;
  public Dialog actionPanel;
  public Dialog actionList;
  public Icon salesIcon;
  public Icon enemyIcon;
  private byte[] bonusTable;
  private byte[][] bonusRows;
  private byte[][] bonusSlots;
  private byte[] bonusNextStep;
  private byte foundIndex;
  private int barBand;
  private byte bannerIndex;
  private boolean tutorialActive;
  public int[][] unitStats;
  public int cutsceneState;
  public LevelInfo leftUnit;
  public LevelInfo rightUnit;
  public LevelInfo centerUnit;
  public LevelInfo cursorUnit;
  private int hoverOffset;
  public boolean hudVisible;
  private Sprite cursorHint;
  private boolean hintMarkerShown;
  private int saveBlockStep;
  public static String[] unitNames;

  static {
    // Unit names come from texts 64..89, directly before levelNames at 90.
    unitNames = new String[26];
    for (int i = 0; i < 26; i++) {
      unitNames[i] = BaseCanvas.text(64 + i);
    }
  }

  public GameCanvas(Display display) {
    // Each terrain value indexes terrainDefense, moveCost and cellNames, which all have 21 entries,
    // so values must stay within 0..20.
    tileTerrain = new byte[][] {
      {
        0, 10, 10, 10, 10, 10, 0, 10, 10, 10, 10, 10, 7, 10, 10, 10, 10, 10, 7, 10, 10, 10, 10, 10,
        11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 10, 12, 12, 1, 1, 1, 10, 10, 10, 1, 1, 1,
        19, 19, 14, 18, 13, 13, 19, 13, 20
      }, {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 2, 2, 2, 2, 3, 2, 3, 3, 2, 2, 2, 2, 1,
        1, 2, 1, 1, 1, 3, 3, 3, 3, 3, 3, 5, 5, 5, 3, 5, 4, 4, 8, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 13, 13, 19, 13,
        13, 13, 19, 13, 15, 15, 18, 15, 15, 15, 18, 15, 13, 13, 19, 13, 16, 16, 7, 7
      }
    };
    // Indexed by terrain value. Entries 18 and 19 reuse the texts of 15 and 13.
    cellNames = new String[] {
      BaseCanvas.text(101), BaseCanvas.text(102), BaseCanvas.text(103), BaseCanvas.text(104), BaseCanvas.text(105),
      BaseCanvas.text(106), BaseCanvas.text(107), BaseCanvas.text(108), BaseCanvas.text(109), BaseCanvas.text(110),
      BaseCanvas.text(111), BaseCanvas.text(112), BaseCanvas.text(113), BaseCanvas.text(114), BaseCanvas.text(115),
      BaseCanvas.text(116), BaseCanvas.text(117), BaseCanvas.text(118), BaseCanvas.text(116), BaseCanvas.text(114),
      BaseCanvas.text(119)
    };
    cutsceneEndSteps = new byte[][] {
      {
        25
      }, {
        78
      }, {
        26
      }, {
        24, 43
      }, {
        14
      }, {
        45, 71
      }, {
        14
      }, {
        41
      }, {
        23
      }, {
        27
      }
    };
    bonusTable = new byte[7];
    bonusRows = new byte[][] {
      {
        8, 11, 14
      }, {
        1
      }, {
        11
      }, {
        11
      }, {
        16
      }
    };
    bonusSlots = new byte[][] {
      {
        0, 1, 2
      }, {
        3
      }, {
        4
      }, {
        5
      }, {
        6
      }
    };
    bonusNextStep = new byte[] {
      20, 22, 24, 42, 22, 46, 46
    };
    hoverName = "";
    hintDone = true;
    loaded = true;
    flipPhase = 0;
    currentLayer = 1;
    cursorFrameTime = 0L;
    busy = false;
    reachShown = false;
    cursorAnimated = true;
    unitList = new Vector();
    sideCount = 2;
    colorSide = new byte[5];
    sideColor = new byte[4];
    sideTypes = new byte[4];
    activeSide = 0;
    sideGold = new int[2];
    sideCursor = new byte[4][2];
    playerControlled = new byte[4];
    effectList = new Vector();
    newEffects = new Vector();
    cancelEnabled = false;
    confirmEnabled = false;
    endingPending = false;
    cursorMoved = false;
    loading = false;
    difficulty = 8;
    fastMode = false;
    confirmPending = true;
    inputEnabled = true;
    bullets = new Sprite[0];
    levelUpQueue = new Vector(2);
    bossPhase = 0;
    cheatBuffer = new StringBuffer();
    lastUnit = null;
    maxStep = 12;
    minStep = 1;
    lineHeight = 20;
    rowHeight = 8;
    // Must follow the rowHeight assignment; 8 gives 4.
    halfRowHeight = rowHeight >> 1;
    stepFlag = 0;
    checkpointReached = false;
    gameOver = false;
    pendingCol = -1;
    pendingRow = -1;
    endingStep = 0;
    items = new Vector();
    shaking = false;
    phase = 4;
    this.display = display;
  }

  /**
   * Loads shared resources and reads the label of each save slot, calling setProgress after each
   * step so the loading bar redraws. It leaves phase at 20.
   */
  public final void initGame()
      throws Exception {
    setProgress(0);
    GameUtil.load();
    setProgress(18);
    this.bigMapImage = new Icon("bigMap", true);
    setProgress(19);
    logoBgImage = new Icon("logobg", true);
    setProgress(22);
    Dialog.owner = this;
    setProgress(29);
    BaseCanvas.initStrings();
    setProgress(30);
    GameUtil.initSound();
    setProgress(32);
    GameUtil.initTracks();
    for (int i = 0; i < GameUtil.trackData.length; i++) {
      GameUtil.loadTrack(i);
      setProgress(32 + i);
    }
    this.statIconA = new Sprite("hud_icons", (byte) 3, (byte) 0, (byte) 13, (byte) 16, true);
    setProgress(38);
    this.statIconB = new Sprite("hud_icons_2", (byte) 2, (byte) 0,
        (byte) 11, (byte) 11, true);
    setProgress(40);
    arrowSprite = new Sprite("arrow", (byte) 2, (byte) 2, (byte) 14, (byte) 8, true);
    setProgress(42);
    sideArrowSprite = new Sprite("side_arrow", (byte) 2, (byte) 2, (byte) 8, (byte) 14,
        true);
    setProgress(44);
    buttonsSprite = new Sprite("buttons", (byte) 4, (byte) 2, (byte) 14, (byte) 12,
        true);
    setProgress(46);
    menuBarSprite = new Sprite("menub", (byte) 8, (byte) 2, (byte) 11,
        (byte) 8, true);
    setProgress(48);
    menuBgImage0 = new Icon("menuBG0", true);
    menuBgImage1 = new Icon("menuBG1", true);
    setProgress(50);
    setProgress(52);
    menuWordIcons = new Sprite("menuWord", (byte) 12, (byte) 2, (byte) 29, (byte) 11,
        true).icons;
    setProgress(54);
    alphaSprite = new Sprite("alpha", (byte) 4, (byte) 0, (byte) 24, (byte) 24,
        true);
    setProgress(56);
    wenziSprite = new Sprite("wenzi", (byte) 6, (byte) 2, (byte) 49, (byte) 13, true);
    setProgress(58);
    caidanIcon = new Icon("caidan", true);
    setProgress(62);
    setProgress(64);
    overlays = new Sprite("m", (byte) 21, (byte) 0, (byte) 10, (byte) 10,
        true).icons;
    setProgress(70);
    miniIcons = new Sprite("mini_icons", (byte) 4, (byte) 2, (byte) 10, (byte) 10, true);
    setProgress(72);
    scrollOffset = 40;
    // These screen metrics come from screenWidth and screenHeight; viewCenterX and viewCenterY are halves of
    // them.
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    viewCenterX = viewWidth >> 1;
    viewCenterY = viewHeight >> 1;
    // number of 16-pixel bands needed to cover the screen height
    this.barBand = viewHeight >> 4;
    // Rounds up: with viewHeight 100, 100 >> 4 is 6 and 6 << 4 is 96, which is less than 100, so
    // barBand becomes 7.
    if (barBand << 4 < viewHeight) {
      barBand++;
    }
    introPhase = 0;
    loadSettings();
    setProgress(74);
    // A missing or unreadable settings record is ignored and the values from loadSettings remain.
    try {
      GameUtil.readRecord("settings", 1);
    }
    catch (Exception ex) {
    }
    setProgress(76);
    setProgress(84);
    slotLabels = new String[3];
    slotColors = new byte[3];
    for (int slot = 0; slot < 3; slot++) {
      // -1 marks a slot with no usable save. It stays -1 when the read fails or the record is
      // empty.
      slotColors[slot] = -1;
      byte[] record = null;
      try {
        record = GameUtil.readRecord("save", slot);
      }
      catch (Exception ex) {
      }
      if ((record != null) && (record.length != 0)) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.readByte();
        byte savedStage = in.readByte();
        in.readByte();
        in.readByte();
        byte savedColor = in.readByte();
        short savedTurn = in.readShort();
        in.close();
        slotColors[slot] = savedColor;
        slotLabels[slot] = formatSaveLabel(savedStage, savedTurn);
      } else {
        // An empty slot gets the placeholder text padded with line breaks to the same line count
        // as a filled label.
        slotLabels[slot] = "\n " + BaseCanvas.text(21) + "\n ";
      }
    }
    setProgress(90);
    setProgress(96);
    setProgress(100);

    phase = 20;
  }

  /**
   * Stores the loading percentage and forces an immediate repaint so progress shows during the
   * blocking loads.
   */
  private void setProgress(int percent) {
    this.frameIndex = percent;
    BaseCanvas.host.repaint();
  }

  /**
   * Builds a slot label from the stage name and the turn count. stageIndex must be 0..10 to index
   * levelNames.
   */
  private static String formatSaveLabel(int stageIndex, int turn) {
    String name = levelNames[stageIndex];
    return name + "\n" + BaseCanvas.format(35, String.valueOf(turn));
  }

  private boolean isActiveScreen() {
    return inputEnabled && BaseCanvas.host.current == this;
  }

  /**
   * Loads battle graphics once. The gc runs on every call, but a second call returns before
   * touching state.
   */
  private void loadSprites() throws Exception {
    System.gc();
    if (unitSprites != null) {
      return;
    }
    viewCenterY = viewHeight >> 1;
    phase = PHASE_MAP;
    LevelInfo.bind(this);
    unitSprites = new Sprite[15];
    // Unit sheet 7 has 35-pixel-wide frames; all others are 24 wide.
    for (byte sheet = 0; sheet < 15; sheet++) {
      Sprite sprite = new Sprite("manT" + sheet, (byte) 6, (byte) 2,
          (byte) (sheet == 7 ? 35 : 24), (byte) 24, true);
      unitSprites[sheet] = sprite;
    }
    scrollOffset = 41;
    tileGrid = new Icon[2][];
    // Tile set 1 has 84 frames and set 0 has 57, the same as the row lengths of tileTerrain. Both
    // must change together.
    for (byte set = 1; set >= 0; set--) {
      tileGrid[set] = new Sprite("map" + set,
          (byte) (set == 1 ? 84 : 57), (byte) 2, (byte) 24, (byte) 24,
          true).icons;
    }
    enemyIcon = new Icon("enemy", true);
    portraitSprite = new Sprite("portrait", (byte) 11, (byte) 0, (byte) 70, (byte) 90,
        true);
    mapView = new Sprite("menu", (byte) 2, (byte) 0, (byte) 100, (byte) 75, true);
    salesIcon = new Icon("xiaoshou", true);
    cursorSprite = new Sprite("cursor", (byte) 6, (byte) 0, (byte) 18, (byte) 18,
        true);
    sparkSprite = new Sprite("spark", (byte) 6, (byte) 2, (byte) 24, (byte) 24,
        true);
    smokeSprite = new Sprite("smoke", (byte) 4, (byte) 2, (byte) 21, (byte) 20,
        true);
    hitSprite = new Sprite("redspark", (byte) 6, (byte) 2, (byte) 20, (byte) 20,
        true);
    healSprite = new Sprite("addhp", (byte) 5, (byte) 2, (byte) 22, (byte) 37,
        true);
    kingAttackSprite = new Sprite("kingatack", (byte) 5, (byte) 2, (byte) 29,
        (byte) 40, true);
    levelUpBase = new Sprite("levele", (byte) 6, (byte) 2, (byte) 24,
        (byte) 36, true);
    arrowIcons = new Sprite("arrow_icons", (byte) 2, (byte) 0,
        (byte) 7, (byte) 7, true);
    levelUpSprite = new Sprite("levelup", (byte) 1, (byte) 0,
        (byte) 47, (byte) 11,
        true);
    propertySprite = new Sprite("property", (byte) 2, (byte) 2, (byte) 17,
        (byte) 24, true);
    // The cursorSprite sequence is set before copying it, and the copy then gets its own sequence,
    // frames[3].
    cursorSprite.setSequence(frames[0]);
    pathEndMarker = new Sprite(cursorSprite);
    pathEndMarker.setSequence(frames[3]);
    animTiles = new Icon[12];
    // Takes tiles 24..35 of set 0 (terrain 11 in tileTerrain), so tileGrid[0] must already be
    // loaded.
    for (int tile = 24; tile < 36; tile++) {
      animTiles[tile - 24] = this.tileGrid[0][tile];
    }
    dotSprite = new Sprite("b_smoke", (byte) 4, (byte) 0, (byte) 13,
        (byte) 10, true);
    cursorHint = new Sprite("point", (byte) 1, (byte) 0, (byte) 17,
        (byte) 19, true);
  }

  /**
   * Collects digit presses and applies a cheat when the buffer equals one of cheatCodes. It acts
   * only in PHASE_MAP with mode 0 and no message showing.
   */
  public final void onDigitKey(int digit) {
    if ((messageState != 0) || (phase != PHASE_MAP)
        || (mode != 0)) {
      return;
    }
    boolean isPrefix = false;
    // The buffer is kept while it is a prefix of some code. Any digit that breaks every prefix
    // clears the whole buffer, so that digit does not start a new attempt. A full match also
    // clears it, because no code is a prefix of the other.
    cheatBuffer.append(digit);
    String typed = cheatBuffer.toString();
    for (int j = 0; j < cheatCodes.length; j++) {
      if (typed.equals(cheatCodes[j])) {
        if (j == 0) {
          if (stage == 9) {
            scriptStep = 9;
          } else if (stage == 2) {
            scriptStep = 32;
          } else if (stage == 7) {
            scriptStep = 20;
          } else {
            endSequence();
          }
        } else if (j == 1) {
          // Adds 1000 to the active side's gold. It is saved as a short, so see saveState
          // for how large values wrap.
          sideGold[activeSide] += 1000;
        }
      } else if (cheatCodes[j].startsWith(typed)) {
        isPrefix = true;
      }
    }

    if (!isPrefix) {
      cheatBuffer = new StringBuffer();
    }
  }

  public final void requestRedraw() {
    redrawRequested = true;
  }

  /**
   * Serialises the game into a save record. The first seven bytes (message state, stage, side
   * count, active side, active side's sideColor, turnCount short) are the header that initGame reads
   * back for slot labels, so their order and widths must stay in step with that reader.
   */
  private byte[] saveState() throws Exception {
    // Copies the live cursor into the active side's entry so that the side loop below saves it
    // along with the other sides.
    sideCursor[activeSide][0] = (byte) cursorCol;
    sideCursor[activeSide][1] = (byte) cursorRow;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(messageState);
    out.writeByte(stage);
    out.writeByte(sideCount);
    out.writeByte(activeSide);
    out.writeByte(sideColor[activeSide]);
    out.writeShort(turnCount);
    out.writeShort(scriptStep);
    out.writeByte(difficulty);
    // The side loop is driven by this second copy of sideCount, so a reader takes the record count
    // from here.
    out.writeByte(sideCount);
    for (int i = 0; i < sideCount; i++) {
      out.writeByte(sideTypes[i]);
      out.writeByte(playerControlled[i]);
      // writeShort keeps only the low 16 bits and readShort is signed, so a value of 40000 reads
      // back as -25536.
      out.writeShort(sideGold[i]);
      out.writeByte(sideCursor[i][0]);
      out.writeByte(sideCursor[i][1]);
    }

    out.writeByte(currentLayer);
    // One tileMap byte per blocked cell is written, with no count before it. A reader must use the
    // same blockedCells list for the stage to consume the right number of bytes.
    for (int cell = 0; cell < blockedCells.length; cell++) {
      out.writeByte(tileMap[blockedCells[cell][0]][blockedCells[cell][1]]);
    }

    // writeByte keeps only the low 8 bits of the unit count.
    out.writeByte(unitList.size());
    int unitCount = unitList.size();
    for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
      LevelInfo unit = (LevelInfo) unitList.elementAt(unitIndex);
      out.writeByte(unit.type);
      out.writeByte(unit.side);
      out.writeByte(unit.col);
      out.writeByte(unit.row);
      out.writeByte(unit.level);
      out.writeByte(unit.state);
      out.writeByte(unit.facing);
      out.writeShort(unit.hp);
      out.writeShort(unit.experience);
      out.writeShort(unit.maxHp);
      out.writeByte(unit.attackBonus);
      out.writeByte(unit.defenseBonus);
      out.writeByte(unit.id);
      for (int k = 0; k < 2; k++) {
        out.writeByte(unit.counts[k]);
      }

      // Type 13 units carry two extra fields: their timer, and 1 when the unit is the one stored
      // in units for its side (otherwise 0).
      if (unit.type == 13) {
        out.writeShort(unit.timer);
        out.writeByte(units[unit.side] != unit ? 0 : 1);
      }
    }

    for (int j = 0; j < bonusTable.length; j++) {
      out.writeByte(bonusTable[j]);
    }

    // Both flags are written inverted: 0 means checkpointReached or hintMarkerShown is true, 1 means false.
    out.writeByte(checkpointReached ? 0 : 1);
    out.writeByte(hintMarkerShown ? 0 : 1);
    if (hintMarkerShown) {
      // marker position stored in 24-pixel tiles
      out.write(cursorHint.x / 24);
      out.write(cursorHint.y / 24);
    }
    // The data stream writes straight into the byte array, so the array is complete before close.
    byte[] data = bytes.toByteArray();
    out.close();
    return data;
  }
	public Dialog recordMenu;
	public Dialog recordTitle;
   public Dialog buyItemList;
   public Dialog buyItemText;
   public Dialog saveDialog;
   public boolean hudShown;
    private int panelSlide;

    public int scrollPos;

    public int visibleLines;

    public int firstLine;

    public byte prevScreen;

    public int textStyle;

    public int textBottom;
    private boolean isInitDone;
    /**
     * Cleared by beginChapter; the steps after each beginChapter wait for it.
     */
    private boolean confirmed;

    static final byte PHASE_MAP = 0x1;
    static final byte PHASE_BATTLE = 0x2;
    private static final int INTRO_FRAMES = 16;
    private static final int SHAKE_RANGE = 10;
    private static final int FINISH_DELAY = 300;
    private static final int BAR_HEIGHT = 50;
    public boolean introActive;
    public boolean counterAttack;

	// Restores a saved game from its serialized form.
	private void load(byte[] data) throws Exception {
		// The read order below is the record layout; any change must be made the same way where
		// the record is written.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		this.messageState = stream.readByte();
		this.stage = stream.readByte();
		// This sideCount is in effect while loadLevel and loadChapter run; the value read after
		// difficulty replaces it.
		this.sideCount = stream.readByte();
		this.loadLevel(this.stage);
		this.activeSide = stream.readByte();
		// This byte is read only to keep the stream aligned with the layout.
		stream.readByte();
		this.turnCount = stream.readShort();
		this.scriptStep = stream.readShort();
		int chapter = 0;
		boolean hasChapter = false;
		// Stages 1, 3 and 6 map to chapters 1, 3 and 4; stage 9 maps to chapter 6 only once
		// scriptStep is past 7.
		if(this.stage == 1) {
			chapter = 1;
			hasChapter = true;
		}
		else if(this.stage == 3) {
			chapter = 3;
			hasChapter = true;
		}
		else if(this.stage == 6) {
			chapter = 4;
			hasChapter = true;
		}
		else if(this.stage == 9 && this.scriptStep > 7) {
			chapter = 6;
			hasChapter = true;
		}

		// restoring is true only while loadChapter runs during a restore.
		if(hasChapter) {
			this.restoring = true;
			this.loadChapter((byte)chapter);
			this.restoring = false;
		}

		this.difficulty = stream.readByte();
		this.sideCount = stream.readByte();
		// The per-side arrays must already hold at least sideCount entries, or an index exception ends
		// the load.
		for(int n = 0; n < this.sideCount; n++) {
			this.sideTypes[n] = stream.readByte();
			this.playerControlled[n] = stream.readByte();
			this.sideGold[n] = stream.readShort();
			this.sideCursor[n][0] = stream.readByte();
			this.sideCursor[n][1] = stream.readByte();
		}

		this.currentLayer = stream.readByte();
		// The number of bytes read here comes from the level's blockedCells, not from the record.
		for(int n = 0; n < this.blockedCells.length; n++) {
			this.tileMap[this.blockedCells[n][0]][this.blockedCells[n][1]] = stream.readByte();
		}

		this.unitsBySide = new LevelInfo[this.sideCount][4];
		this.unitCounts = new int[this.sideCount];
		this.clearUnits();
		this.unitList = new Vector();
		byte unitTotal = stream.readByte();
		// unitTotal is a signed byte, so at most 127 units load. Each unit takes 18 bytes, and
		// type 13 adds 3 more.
		for(int n = 0; n < unitTotal; n++) {
			byte type = stream.readByte();
			byte side = stream.readByte();
			byte col = stream.readByte();
			byte row = stream.readByte();
			byte level = stream.readByte();
			byte state = stream.readByte();
			byte facing = stream.readByte();
			short hp = stream.readShort();
			short experience = stream.readShort();
			short maxHp = stream.readShort();
			byte attackBonus = stream.readByte();
			byte defenseBonus = stream.readByte();
			// The last argument is read inside the call, after defenseBonus, which keeps the
			// layout order.
			LevelInfo unit = LevelInfo.create(type, side, col, row, stream.readByte());
			unit.setLevel(level);
			unit.experience = experience;
			unit.maxHp = maxHp;
			unit.hp = hp;
			unit.facing = facing;
			unit.attackBonus = attackBonus;
			unit.defenseBonus = defenseBonus;
			unit.state = state;
			for(int k = 0; k < 2; k++) {
				unit.counts[k] = stream.readByte();
			}

			if(type == 13) {
				unit.timer = stream.readShort();
				// A flag of 1 also registers the unit in units for its side.
				if(stream.readByte() == 1) {
					this.units[unit.side] = unit;
				}
			}
		}

		for(int n = 0; n < this.bonusTable.length; n++) {
			this.bonusTable[n] = stream.readByte();
		}

		// Both flags are stored inverted: a 0 byte means true.
		this.checkpointReached = stream.readByte() == 0;
		this.hintMarkerShown = stream.readByte() == 0;
		if(this.hintMarkerShown) {
			// The two bytes are cell units scaled by 24, x first; for example 3 and 5 place the
			// hint at (72, 120).
			this.cursorHint.setPosition(stream.readByte() * 24, stream.readByte() * 24);
		}

		stream.close();
		// activeSide indexes sideCursor, so it must be below sideCount.
		this.moveCursor(this.sideCursor[this.activeSide][0], this.sideCursor[this.activeSide][1]);
		this.setCameraCell(this.sideCursor[this.activeSide][0], this.sideCursor[this.activeSide][1]);
	}

	private void saveRecord(int slot, BaseCanvas next) {
		// Any failure is swallowed, so the slot text stays unchanged and no confirmation is shown.
		try {
			GameUtil.writeRecord("save", slot, this.saveState());
			this.slotLabels[slot] = formatSaveLabel(this.stage, this.turnCount);
			this.slotColors[slot] = this.sideColor[this.activeSide];
			this.recordTitle.setText(null, this.slotLabels[slot], this.viewWidth, -1);
			this.recordTitle.textColor = PALETTE[this.slotColors[slot]];
			this.recordTitle.layout();
			Dialog label = this.createLabel(null, BaseCanvas.text(10), this.viewHeight, 1000);
			label.returnTo = next;
			BaseCanvas.host.show(label);
		}
		catch(Exception ex) {
		}
	}

	// Each bit of the stored byte holds one option flag.
	private static void loadSettings() {
		try {
			byte[] data = GameUtil.readRecord("settings", 0);
			for(int n = 0; n < 3; n++) {
				// Bit n holds option n; for example options true, false, true are stored as 5. A
				// missing or empty record leaves the options unchanged.
				GameUtil.options[n] = (data[0] & 1 << n) != 0;
			}
		}
		catch(Exception ex) {
		}
	}

	private static void saveSettings() {
		try {
			byte[] data = new byte[1];
			for(int n = 0; n < 3; n++) {
				if(GameUtil.options[n]) {
					data[0] |= 1 << n;
				}
			}

			GameUtil.writeRecord("settings", 0, data);
		}
		catch(Exception ex) {
		}
	}

	private void handleHit(LevelInfo source, LevelInfo target) {
		// A target in state 4 only gets the hit effect; attacker and defender stay unset.
		if(target.state == 4) {
			this.struckUnit = target;
			this.addEffect(this.hitSprite, this.struckUnit.x, this.struckUnit.y, 0, 0, 1, 50);
			this.cursorSprite.setSequence(frames[0]);
			if(this.playerControlled[this.activeSide] == 0) {
				this.stateStart = this.clock;
				this.aiState = 6;
			}

			return;
		}

		// With option 0 on and a living target, the round ends through the pending-ending path
		// instead of mode 13.
		if(GameUtil.options[0] && target.hp > 0) {
			this.endingPending = true;
			this.endCounter = 0;
		}
		else {
			this.mode = 13;
			this.damageStep = 0;
			this.cursorSprite.setSequence(frames[0]);
		}

		this.attacker = source;
		this.defender = target;
	}

	/**
	 * attacker and defender must be set on entry; both are cleared at the end.
	 */
	private void finishRound() {
		this.resetSelection();
		if(this.attacker.hp <= 0) {
			this.dyingUnit = this.attacker;
		}
		else if(this.attacker.levelUp()) {
			this.levelUpQueue.addElement(this.attacker);
		}

		// If both die, the defender becomes dyingUnit.
		if(this.defender.hp <= 0) {
			this.dyingUnit = this.defender;
		}
		else if(this.defender.levelUp()) {
			this.levelUpQueue.addElement(this.defender);
		}

		if(this.dyingUnit != null) {
			GameUtil.playTrack(2, 1);
			this.moveCursor(this.dyingUnit.col, this.dyingUnit.row);
			this.addEffect(this.sparkSprite, this.dyingUnit.x, this.dyingUnit.y, 0, 0, 1, 50);
		}

		this.deathTime = this.clock;
		if(this.playerControlled[this.activeSide] == 0) {
			this.stateStart = this.clock;
			this.aiState = 6;
		}

		this.cursorSprite.setSequence(frames[0]);
		this.mode = 0;
		// On stage 0, steps 46, 53 and 60 advance scriptStep instead of ending the attacker's
		// turn.
		if(((this.scriptStep == 46) || (this.scriptStep == 53) || (this.scriptStep == 60)) && this.stage == 0) {
			++this.scriptStep;
		}
		else {
			this.attacker.endTurn();
			if((this.levelUpQueue.isEmpty()) && this.dyingUnit == null && this.playerControlled[this.activeSide] == 1) {
				this.selectNextUnit();
			}
		}

		this.defender = null;
		this.attacker = null;
	}

	public final Sprite addEffect(Sprite source, int x, int y, int vx, int vy, int loops, int frameMs) {
		Sprite effect = Sprite.copyOf(source, vx, vy, 0, loops, frameMs, (byte)0);
		effect.setPosition(x, y);
		this.newEffects.addElement(effect);
		return effect;
	}

	private void beginMove(LevelInfo unit) {
		this.confirmEnabled = true;
		this.cancelEnabled = !this.fastMode;
		this.animFrames = 12;
		this.mode = 1;
		this.cursorMoved = true;
		fillGrid(this.rangeMap, 0);
		unit.markCells(this.rangeMap);
		this.busy = true;
		this.cursorAnimated = false;
		this.cursorSprite.setSequence(frames[2]);
	}

	private void showMainMenu(BaseCanvas back) {
		GameUtil.playTrack(1, 0);
		Dialog menu = new Dialog((byte)0, 0);
		menu.setMenu(this.mainMenuLabels, this.viewCenterX, this.viewCenterY);
		menu.setReturnTo(back);
		BaseCanvas.host.show(menu);
	}

	private void showMenu(BaseCanvas back) {
		Dialog menu = new Dialog((byte)24, 0);
		Icon[] icons = new Icon[5];
		for(int n = 0; n < 5; n++) {
			icons[n] = this.menuWordIcons[n];
		}

		menu.setItems(this.menuLabels, icons, this.viewWidth - 100, 3, 20);
		menu.setReturnTo(back);
		BaseCanvas.host.show(menu);
	}

	private void showChoices(byte[] choices) {
		this.choiceMenu = new Dialog((byte)24, 0);
		int length = choices.length;
		String[] names = new String[length];
		Icon[] icons = new Icon[length];
		for(int n = 0; n < choices.length; n++) {
			names[n] = this.commandLabels[choices[n]];
			// Icons 0 to 4 belong to showMenu, so choice icons start at 5.
			icons[n] = this.menuWordIcons[choices[n] + 5];
		}

		// The minus binds before the shift; for example viewHeight 200 with 3 choices gives y = 70.
		this.choiceMenu.setItems(names, icons, (this.viewWidth >> 1) - 50, this.viewHeight - length * 20 >> 1, 20);
		this.choiceMenu.setReturnTo(this);
		BaseCanvas.host.show(this.choiceMenu);
	}

	private void resetTurn() {
		this.mode = 0;
		this.selectedUnit.endTurn();
		this.selectNextUnit();
	}

	/**
	 * Stages 1, 2 and 4 map to rows 0 to 2, stages 7 and 9 map to row 3, and stage 10 maps to row
	 * 4. Any other stage indexes bonusSlots unchanged.
	 */
	private void investigate(int stage) {
		if(stage == 1) {
			stage = 0;
		}
		else if(stage == 2) {
			stage = 1;
		}
		else if(stage == 4) {
			stage = 2;
		}
		else if(stage != 7 && stage != 9) {
			if(stage == 10) {
				stage = 4;
			}
		}
		else {
			stage = 3;
		}

		byte slot = this.bonusSlots[stage][this.foundIndex];
		this.bonusTable[slot] = 1;
		this.scriptStep = this.bonusNextStep[slot];
	}

	private Dialog buildRecordMenu(String title) {
		String[] slots = new String[3];
		for(int n = 0; n < 3; ++n) {
			slots[n] = "记录 " + (n + 1) + "/" + 3;
		}

		this.recordMenu = new Dialog((byte)14, 0);
		this.recordMenu.setOptions(slots, this.viewWidth, -1);
		this.recordTitle = new Dialog((byte)10, 0);
		this.recordTitle.setText(null, this.slotLabels[0], this.viewWidth, -1);
		// -1 marks an empty slot, which keeps the default color.
		if(this.slotColors[0] != -1) {
			this.recordTitle.textColor = PALETTE[this.slotColors[0]];
		}

		Dialog panel = new Dialog((byte)15, 15);
		// This centers the two menus vertically within viewHeight.
		int top = (this.viewHeight - this.recordMenu.height - this.recordTitle.height) / 2;
		Dialog header = new Dialog((byte)10, 0);
		header.setText(null, title, this.viewWidth, -1);
		panel.addChild(header, 0, 0, 0);
		int indexY = top + header.height / 2;
		panel.addChild(this.recordMenu, 0, indexY, 0);
		int infoY = indexY + this.recordMenu.height;
		panel.addChild(this.recordTitle, 0, infoY, 20);
		panel.modal = true;
		panel.enableKey((byte)0, true);
		return panel;
	}

   public final void handleAction(Dialog dialog, int index, String label, byte code) throws Exception {
      // In mode 3, code 1 puts the unit back where it moved from, reapplies the overlay and
      // restarts the move.
      if (dialog == this.choiceMenu && code == 1) {
         if (this.mode == 3) {
            this.selectedUnit.setPosition(this.moveFromCol, this.moveFromRow);
            this.selectedUnit.markCells(this.rangeMap);
            this.beginMove(this.selectedUnit);
            this.cursorMoved = true;
         }
         return;
      }

      if (dialog == this.confirmDialog) {
         if (code == 0) {
            BaseCanvas.host.exit();
            return;
         }
         this.confirmDialog = null;
         return;
      }

      if (dialog == this.endDialog) {
         if (code == 0) {
            this.endSideTurn();
            BaseCanvas.host.show(this);
            this.endDialog = null;
            return;
         }
         this.mode = 0;
         this.endDialog = null;
         return;
      }

      // Each choice decides how scriptStep advances. Choice 3 also sets tutorialActive, which later turns
      // off the back key of the action panel.
      if (dialog == this.tutorialDialog) {
         if (code == 0) {
            switch(this.tutorialDialog.choice) {
            case 0:
               this.scriptStep++;
               break;
            case 1:
               this.selectedUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1);
               this.fastMode = false;
               this.beginMove(this.selectedUnit);
               this.scriptStep++;
               break;
            case 2:
               this.scriptStep = 46;
               this.maxStep = 12;
               LevelInfo.walkSpeed = LevelInfo.WALK_SPEED;
               break;
            case 3:
               this.tutorialActive = true;
               this.scriptStep++;
               break;
            default:
               break;
            }

            BaseCanvas.host.show(this);
            this.tutorialDialog = null;
            return;
         }
         switch(this.tutorialDialog.choice) {
         case 3:
            this.scriptStep = 64;
            break;
         default:
            this.scriptStep++;
            break;
         }

         this.mode = 0;
         this.tutorialDialog = null;
         return;
      }

      if (dialog == this.overwriteDialog) {
         if (code == 0) {
            // This is the overwrite prompt raised for an occupied slot. Code 0 writes into the
            // slot still selected in recordMenu.
            this.saveRecord(this.recordMenu.index, this.saveDialog);
         }

         this.overwriteDialog = null;
         return;
      }

      if (dialog == this.buyItemList) {
         if (code == 2 || code == 3) {
            // Codes 2 and 3 only refresh the companion text for the newly indexed entry. index
            // selects from itemDescriptions, which has the same two entries as itemPrices.
            this.buyItemText.setText(null, itemDescriptions[index], this.viewWidth, 30);
            this.buyItemText.choice = -1;
            this.buyItemText.layout();
         }
         return;
      }

      if (dialog == this.itemList) {
         if (code == 2 || code == 3) {
            // Each data row is {item, count}, and the item indexes itemDescriptions. The text height is
            // what viewHeight leaves after the label and the list.
            this.itemText.setText(null, itemDescriptions[this.itemList.data[index][0]], this.viewWidth, this.viewHeight - this.itemHeader.height - this.itemList.height);
            this.itemHeader.shownItem = this.itemList.data[index][0];
            this.itemHeader.shownCount = this.itemList.data[index][1];
            this.itemText.layout();
            this.itemHeader.layout();
         }
         return;
      }

      if (dialog == this.actionPanel) {
         if (code == 0) {
            this.selectedUnit.action = this.selectedUnit.actions[this.actionList.index];
            // The chosen action moves to the front of the unit's action list
            if (this.selectedUnit.actions.length > 0 && this.selectedUnit.actions[0] != this.selectedUnit.action) {
               // This is a swap with slot 1, so it needs at least two actions whenever the chosen
               // one is not already first. For example, {4, 7} with 7 chosen becomes {7, 4}.
               byte backup = this.selectedUnit.actions[0];
               this.selectedUnit.actions[0] = this.selectedUnit.action;
               this.selectedUnit.actions[1] = backup;
            }

            // The overlay is cleared before markCells below, so only the new action's cells stay
            // marked.
            fillGrid(this.rangeMap, 0);
            // The current mode is kept in prevState before switching to mode 6.
            this.prevState = this.mode;
            this.mode = 6;
            this.cursorMoved = true;
            if (this.selectedUnit.kind == 1) {
               this.targetUnits = this.selectedUnit.listMoves(this.selectedUnit.col, this.selectedUnit.row, (byte)2);
            } else {
               this.targetUnits = this.selectedUnit.listMoves(this.selectedUnit.col, this.selectedUnit.row, (byte)0);
            }

            this.targetIndex = 0;
            this.busy = true;
            this.cursorAnimated = true;
            this.selectedUnit.markCells(this.rangeMap, this.selectedUnit.col, this.selectedUnit.row);
            this.cursorSprite.setSequence(frames[1]);
            // This moves the cursor to the first target, so listMoves must have returned at least
            // one entry.
            this.moveCursor(this.targetUnits[this.targetIndex].col, this.targetUnits[this.targetIndex].row);
            this.cancelEnabled = true;
            this.confirmEnabled = true;
            BaseCanvas.host.show(this);
         }

         // These are cleared for any code, and there is no return, so control goes on to the
         // generic checks below.
         this.actionPanel = null;
         this.actionList = null;
      }

      if (dialog == this.itemDialog) {
         if (code == 0) {
            // Item 0 heals 40, capped at 100 (75 becomes 115 and then 100), and item 1 restores
            // full hp. One of the item used is removed afterwards.
            LevelInfo unit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1);
            switch(this.itemList.data[this.itemList.index][0]) {
            case 0:
               unit.hp += 40;
               if (unit.hp > 100) {
                  unit.hp = 100;
               }
               break;
            case 1:
               unit.hp = 100;
               break;
            default:
               break;
            }

            unit.counts[this.itemList.data[this.itemList.index][0]]--;
            unit.refresh();
            this.selectNextUnit();
            this.mode = 0;
            BaseCanvas.host.show(this);
            this.itemDialog = null;
            this.itemList = null;
            this.itemHeader = null;
         }
         return;
      }

      if (dialog == this.buyDialog) {
         // When code is 0 and the item costs more than the active side holds, this returns with
         // the dialog still open. With prices {20, 50} and 30 held, item 0 leaves 10, and item 1 is
         // refused.
         LevelInfo buyUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1);
         if (code == 0) {
            if (itemPrices[this.buyItemList.index] > this.sideGold[this.activeSide]) {
               return;
            }
            buyUnit.counts[this.buyItemList.index]++;
            this.sideGold[this.activeSide] -= itemPrices[this.buyItemList.index];
            buyUnit.refresh();
            this.selectNextUnit();
            this.mode = 0;
            BaseCanvas.host.show(this);
         }
         // This runs for every code, including right after a successful purchase, and it closes
         // the buy dialog.
         buyUnit.refresh();
         this.selectNextUnit();
         this.mode = 0;
         this.buyDialog = null;
         this.buyItemList = null;
         return;
      }

      if (dialog == this.helpPageList) {
         if (code == 2 || code == 3) {
            String content;
            // Index 0 shows text(42), and indexes 1 to 8 show text(45) to text(52).
            if (index == 0) {
               content = BaseCanvas.text(42);
            } else {
               content = BaseCanvas.text(44 + index);
            }

            this.helpPageText.setText(null, content, this.viewWidth, this.helpPageText.height);
            this.helpPageText.layout();
         }
         return;
      }

      if (dialog == this.helpPanel) {
         this.helpPanel = null;
         this.helpPageList = null;
         this.helpPageText = null;
         return;
      }

      if (dialog == this.okPanel) {
         return;
      }

      if (dialog == this.skipButton) {
         this.skipButton = null;
         this.okPanel = null;
         return;
      }

      if (dialog == this.objectiveDialog) {
         if (code == 0) {
            BaseCanvas.host.show(this);
         }
         return;
      }

      if (dialog == this.soundDialog) {
         if (code == 1) {
            // The previous music toggle is read before the loop so a change to toggle 1 can be
            // detected afterwards.
            boolean prevMusic = GameUtil.options[1];
            boolean changed = false;
            for(int i = 0; i < 2; ++i) {
               // Option 0 means on, matching how the toggles are initialised from GameUtil.
               boolean on = this.soundToggles[i].index == 0;
               if (on != GameUtil.options[i]) {
                  GameUtil.options[i] = on;
                  changed = true;
               }
            }

            if (changed) {
               saveSettings();
               if (prevMusic != GameUtil.options[1]) {
                  if (!GameUtil.options[1]) {
                     GameUtil.stopMusic();
                  } else {
                     GameUtil.playTrack(1, 0);
                  }
               }

            } else {
               // The dialog fields are dropped only when no toggle changed.
               this.soundDialog = null;
               this.soundToggles = null;
            }
         }
         return;
      }

      if (dialog == this.saveDialog) {
         if (code == 0) {
            int slot = this.recordMenu.index;
            // -1 marks a slot with no record, and such a slot is written at once. An occupied slot
            // first asks through overwriteDialog, whose code 0 performs the save.
            if (this.slotColors[slot] == -1) {
               this.saveRecord(slot, dialog);
            } else {
               this.overwriteDialog = createLabel(null, BaseCanvas.text(24), this.viewHeight, -1);
               this.overwriteDialog.enableKey((byte)0, true);
               this.overwriteDialog.setReturnTo(dialog);
               BaseCanvas.host.show(this.overwriteDialog);
            }
         } else {
            this.confirmPending = false;
            this.saveDialog = null;
            this.recordMenu = null;
            this.recordTitle = null;
         }
      } else if (dialog == this.loadDialog) {
         if (code == 0) {
            byte[] data = null;
            try {
               data = GameUtil.readRecord("save", this.recordMenu.index);
            } catch (Exception ignored) {
               // an unreadable slot leaves data null and nothing is loaded
            }
            if (data != null) {
               this.loadDialog = null;
               this.recordMenu = null;
               this.recordTitle = null;
               // loading is set before repaint and cleared only after loadSprites and load
               // return.
               BaseCanvas.host.show(this);
               this.loading = true;
               BaseCanvas.host.repaint();
               this.loadSprites();
               this.load(data);
               GameUtil.stopMusic();
               // inputEnabled is set only when messageState is still 0 after the load.
               if (this.messageState == 0) {
                  this.inputEnabled = true;
               }
               this.loading = false;
               this.mode = 0;
            }
         } else {
            this.confirmPending = false;
            this.loadDialog = null;
            this.recordMenu = null;
            this.recordTitle = null;
         }
      } else {
         if (dialog == this.recordMenu) {
            if (code == 2 || code == 3) {
               this.recordTitle.setText(null, this.slotLabels[index], this.viewWidth, -1);
               if (this.slotColors[index] == -1) {
                  this.recordTitle.textColor = 2370117;
               } else {
                  // A non-empty slot's slotColors value is used as an index into PALETTE, so it
                  // must stay within its length.
                  this.recordTitle.textColor = PALETTE[this.slotColors[index]];
               }

               this.recordTitle.layout();
            }
            return;
         }

         // Any code starts the level in stage, after messageState and playerControlled[1] are reset.
         if (dialog == this.loadingPanel) {
            BaseCanvas.host.show(this);
            this.messageState = 0;
            this.playerControlled[1] = 0;
            this.loading = true;
            BaseCanvas.host.repaint();
            // The collector runs before loadSprites so memory from the previous scene can be
            // released first.
            System.gc();
            this.loadSprites();
            this.loadLevel(this.stage);
            this.startScene();
            GameUtil.stopMusic();
            this.loading = false;
            this.loadingPanel = null;
            this.mode = 0;
            return;
         }
      }

      // Dialogs of variant 7 just return to the canvas.
      if (dialog.variant == 7) {
         BaseCanvas.host.show(this);
         return;
      }

      if (label != null && code == 0) {
         // mainMenuLabels[0], or any label from exitDialog, falls to the else branch at the end.
         // That branch starts a new game at stage 0, and its loading panel is handled by the
         // loadingPanel branch above.
         if (!label.equals(this.mainMenuLabels[0]) && dialog != this.exitDialog) {
            if (label.equals(BaseCanvas.text(38))) {
               LevelInfo unit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1);
               if (unit != null) {
                  // lastRow starts at -1, so after each increment it is the index of the last
                  // filled row, and lastRow + 1 is the number of item kinds held (0 to 2).
                  // For example, counts {0, 3} gives one row {1, 3} and lastRow 0.
                  byte lastRow = -1;
                  byte[][] heldItems = new byte[2][2];
                  String description = BaseCanvas.text(41);
                  boolean hasItems = false;
                  // Collect the items the unit still holds, with their counts
                  for(byte j = 0; j < 2; ++j) {
                     if (unit.counts[j] > 0) {
                        if (!hasItems) description = itemDescriptions[j];
                        ++lastRow;
                        heldItems[lastRow][0] = j;
                        heldItems[lastRow][1] = unit.counts[j];
                        hasItems = true;
                     }
                  }

                  this.itemDialog = new Dialog((byte)15, 15);
                  this.itemDialog.maxHeight = this.viewHeight;
                  this.itemHeader = new Dialog((byte)20, 2);
                  this.itemList = new Dialog((byte)17, lastRow + 1);
                  this.itemText = new Dialog((byte)10, 3);
                  this.itemText.framed = true;
                  this.itemHeader.shownItem = -2;
                  // When nothing is held, the list gets three placeholder rows and shownItem -1, and
                  // the confirm key is not enabled at the end.
                  if (lastRow + 1 != 0) {
                     this.itemList.data = new byte[lastRow + 1][2];
                     System.arraycopy(heldItems, 0, this.itemList.data, 0, lastRow + 1);
                     this.itemHeader.shownItem = this.itemList.data[0][0];
                     this.itemHeader.shownCount = this.itemList.data[0][1];
                  } else {
                     this.itemList.data = new byte[3][2];
                     this.itemHeader.shownItem = -1;
                     this.itemHeader.shownCount = 0;
                  }

                  this.itemText.setText(null, description, this.viewWidth, this.viewHeight - this.itemHeader.height - this.itemList.height);
                  this.itemDialog.addChild(this.itemHeader, 0, 0, 0);
                  this.itemDialog.addChild(this.itemText, 0, this.itemHeader.height, 0);
                  this.itemDialog.addChild(this.itemList, 0, this.viewHeight, 32);
                  // Each child's offset is adjusted by its inset after it has been added.
                  this.itemHeader.offsetY -= this.itemHeader.inset;
                  this.itemText.offsetY += this.itemText.inset;
                  this.itemList.offsetY -= this.itemList.inset;
                  this.itemDialog.shown = true;
                  this.itemDialog.setReturnTo(this);
                  if (hasItems) {
                     this.itemDialog.enableKey((byte)0, true);
                  }

                  BaseCanvas.host.show(this.itemDialog);
               }
            } else if (label.equals(BaseCanvas.text(10))) {
               this.saveDialog = this.buildRecordMenu(label);
               this.saveDialog.setReturnTo(dialog);
               BaseCanvas.host.show(this.saveDialog);
            } else if (label.equals(this.mainMenuLabels[1])) {
               this.loadDialog = this.buildRecordMenu(label);
               this.loadDialog.setReturnTo(dialog);
               BaseCanvas.host.show(this.loadDialog);
            } else if (label.equals(this.mainMenuLabels[2])) {
               int y = 0;
               this.soundDialog = new Dialog((byte)15, 15);
               Dialog soundTitle = new Dialog((byte)10, 0);
               soundTitle.setText(null, label, this.viewWidth, -1);
               this.soundDialog.addChild(soundTitle, 0, 0, 20);
               y += soundTitle.height;
               Dialog[] soundLabels = new Dialog[2];
               this.soundToggles = new Dialog[2];

               for(int k = 0; k < 2; ++k) {
                  int labelStyle = 10;
                  if (k == 1) {
                     labelStyle = 9;
                  }

                  soundLabels[k] = new Dialog((byte)10, labelStyle);
                  soundLabels[k].boxed = true;
                  soundLabels[k].setText(null, GameUtil.toggleNames[k], this.viewCenterX, -1);
                  this.soundDialog.addChild(soundLabels[k], 0, y, 20);
                  int toggleStyle = 6;
                  if (k == 1) {
                     toggleStyle = 5;
                  }

                  this.soundToggles[k] = new Dialog((byte)14, toggleStyle);
                  this.soundToggles[k].setOptions(this.confirmLabels, this.viewCenterX, soundLabels[k].height);
                  // The toggle starts on option 0 when the preference is on and on option 1 when
                  // it is off.
                  this.soundToggles[k].index = GameUtil.options[k] ? 0 : 1;
                  this.soundDialog.addChild(this.soundToggles[k], this.viewCenterX, y, 20);
                  y += soundLabels[k].height;
               }

               this.soundDialog.layoutMode = 2;
               this.soundDialog.setReturnTo(dialog);
               BaseCanvas.host.show(this.soundDialog);
            } else if (label.equals(this.mainMenuLabels[3])) {
               this.helpPanel = new Dialog((byte)15, 15);
               Dialog helpTitle = new Dialog((byte)10, 0);
               helpTitle.setText(null, label, this.viewWidth, -1);
               // Page 0 uses text(25) and pages 1 to 8 use text(20), each followed by " n/9".
               // For example, page 3 gives text(20) + " 3/9".
               String[] pages = new String[9];

               for(int page = 0; page <= 8; ++page) {
                  if (page > 0 && page < 9) {
                     pages[page] = BaseCanvas.text(20) + " " + page + "/" + 9;
                  } else if (page == 0) {
                     pages[page] = BaseCanvas.text(25) + " " + page + "/" + 9;
                  }
               }

               this.helpPageList = new Dialog((byte)14, 2);
               this.helpPageList.setOptions(pages, this.viewWidth, -1);
               this.helpPageText = new Dialog((byte)10, 1);
               // The page text gets the height left after the title, the page list and two gaps.
               this.helpPageText.setText(null, BaseCanvas.text(42), this.viewWidth, this.viewHeight - helpTitle.height - this.helpPageList.height - this.menuBarSprite.gap * 2);
               int y = helpTitle.height + this.menuBarSprite.gap;
               this.helpPanel.addChild(this.helpPageList, this.viewCenterX, y, 17);
               y += this.helpPageList.height;
               this.helpPanel.addChild(this.helpPageText, this.viewCenterX, y, 17);
               this.helpPanel.addChild(helpTitle, 0, 0, 0);
               this.helpPanel.setReturnTo(dialog);
               this.helpPanel.shown = true;
               BaseCanvas.host.show(this.helpPanel);
            } else if (label.equals(this.mainMenuLabels[4])) {
               BaseCanvas.host.show(this);
               this.showStoryText(1, 0, 2);
            } else if (label.equals(this.mainMenuLabels[5])) {
               this.confirmDialog = createLabel(null, BaseCanvas.text(26), this.viewHeight, -1);
               this.confirmDialog.enableKey((byte)0, true);
               this.confirmDialog.setReturnTo(dialog);
               BaseCanvas.host.show(this.confirmDialog);
            } else if (label.equals(BaseCanvas.text(11))) {
               GameUtil.playTrack(1, 0);
               showMainMenu(dialog);
            } else if (label.equals(BaseCanvas.text(16))) {
               this.fastMode = false;
               this.beginMove(this.selectedUnit);
               BaseCanvas.host.show(this);
            } else if (!label.equals(BaseCanvas.text(14)) && !label.endsWith(BaseCanvas.text(13))) {
               if (label.equals(BaseCanvas.text(37))) {
                  this.buyDialog = new Dialog((byte)15, 15);
                  this.buyDialog.maxHeight = this.viewHeight;
                  Dialog buyTitle = new Dialog((byte)10, 3);
                  buyTitle.setText(null, BaseCanvas.text(116), this.viewWidth, this.mapView.icons[1].x);
                  buyTitle.wrap = true;
                  this.buyItemList = new Dialog((byte)12, 3);
                  this.buyItemText = new Dialog((byte)10, 1);
                  this.buyItemText.framed = true;
                  this.buyItemText.setText(null, itemDescriptions[0], this.viewWidth, 30);
                  buyTitle.shown = true;
                  buyTitle.boxed = true;
                  this.buyItemText.boxed = true;
                  this.buyItemText.shown = true;
                  buyTitle.borderColor = 7143436;
                  buyTitle.textColor = 7143436;
                  this.buyItemList.borderColor = 4587528;
                  this.buyItemList.textColor = 4587528;
                  this.buyItemText.borderColor = 2424836;
                  this.buyItemText.textColor = 2424836;
                  // Centre the three parts vertically
                  int startY = this.viewHeight - buyTitle.height - this.buyItemList.height - this.buyItemText.height >> 1;
                  this.buyDialog.addChild(buyTitle, 0, startY, 0);
                  this.buyDialog.addChild(this.buyItemList, 0, startY + buyTitle.height, 0);
                  this.buyDialog.addChild(this.buyItemText, 0, startY + buyTitle.height + this.buyItemList.height, 0);
                  this.buyItemText.offsetY += this.buyItemText.inset;
                  this.buyItemList.offsetY -= this.buyItemList.inset;
                  this.buyDialog.shown = true;
                  this.buyDialog.setReturnTo(this);
                  this.buyDialog.enableKey((byte)0, true);
                  BaseCanvas.host.show(this.buyDialog);
               } else if (label.equals(BaseCanvas.text(17))) {
                  // On stage 0 at step 41, this advances scriptStep and zeroes the unit's moves
                  // instead of calling selectNextUnit.
                  if (this.scriptStep == 41 && this.stage == 0) {
                     this.selectedUnit.refresh();
                     this.selectedUnit.moves = 0;
                     ++this.scriptStep;
                     this.resetSelection();
                     this.mode = 0;
                     BaseCanvas.host.show(this);
                  } else {
                     this.selectedUnit.refresh();
                     this.resetSelection();
                     this.mode = 0;
                     BaseCanvas.host.show(this);
                     this.selectNextUnit();
                  }
               } else if (label.equals(BaseCanvas.text(12))) {
                  BaseCanvas.host.show(this);
                  this.investigate(this.stage);
               } else if (label.equals(BaseCanvas.text(7))) {
                  this.endSideTurn();
                  BaseCanvas.host.show(this);
               } else if (label.equals(BaseCanvas.text(8))) {
                  Dialog mapPanel = new Dialog((byte)15, 15);
                  Dialog mapTitle = new Dialog((byte)10, 0);
                  mapTitle.setText(null, this.levelName, this.viewWidth, -1);
                  Dialog miniMap = new Dialog((byte)8, 0);
                  miniMap.setMap(this.viewWidth, this.viewHeight - mapTitle.height - this.menuBarSprite.gap, this.tileMap, this.unitList);
                  mapPanel.addChild(miniMap, this.viewCenterX, this.viewCenterY + (mapTitle.height - this.menuBarSprite.gap) / 2, 3);
                  mapPanel.addChild(mapTitle, 0, 0, 0);
                  mapPanel.setReturnTo(dialog);
                  mapPanel.shown = true;
                  BaseCanvas.host.show(mapPanel);
               } else if (label.equals(BaseCanvas.text(9))) {
                  this.objectiveDialog.enableKey((byte)0, false);
                  this.objectiveDialog.setReturnTo(dialog);
                  BaseCanvas.host.show(this.objectiveDialog);
               }
            } else {
               this.actionPanel = new Dialog((byte)15, 15);
               this.actionList = new Dialog((byte)44, 12);
               this.actionPanel.maxHeight = this.viewHeight;
               this.actionPanel.inset = this.actionList.inset;
               this.actionList.borderColor = 4587528;
               this.actionList.textColor = 4587528;
               this.actionPanel.addChild(this.actionList, 5, 10, 0);
               this.actionPanel.shown = true;
               this.actionPanel.setReturnTo(dialog);
               this.actionPanel.enableKey((byte)0, true);
               BaseCanvas.host.show(this.actionPanel);
               // tutorialActive is set by choice 3 of tutorialDialog. The back key is turned off after the
               // panel is shown.
               if (this.tutorialActive) {
                  this.actionPanel.enableKey((byte)1, false);
               }

               // On stage 0, opening this menu at step 45, 52 or 59 advances scriptStep.
               if (this.stage == 0 && (this.scriptStep == 45 || this.scriptStep == 52 || this.scriptStep == 59)) {
                  ++this.scriptStep;
               }

            }
         } else {
            // A fresh 7-byte bonusTable is allocated on every new game.
            this.bonusTable = new byte[7];
            this.stage = 0;
            this.currentLayer = 1;
            this.loadingPanel = new Dialog((byte)9, 15);
            this.loadingPanel.setReturnTo(null);
            BaseCanvas.host.show(this.loadingPanel);
         }
      } else {
         // A non-zero code, or a null label, only arms confirmPending the first time. The next
         // such call goes on to GameUtil.stopMusic unless the dialog is one of the sound toggles.
         if (!this.confirmPending) {
            this.confirmPending = true;
            return;
         }
         if (this.soundToggles == null || dialog != this.soundToggles[1] && dialog != this.soundToggles[0]) {
            GameUtil.stopMusic();
         }
      }
   }

   /**
    * layer indexes unitSprites directly and must be within its length.
    */
   public final Sprite getLayer(byte layer) {
      return this.unitSprites[layer];
   }

   private void clearUnits() {
      this.unitList = new Vector();
      this.selectedUnit = null;
      this.targetUnits = null;
      this.lastUnit = null;
   }

   // Copies the saved stats back onto the units whose ids match
   private void restoreUnitStats() {
      // Without saved stats, nothing changes. Units are matched by id, so the order of allies
      // may differ from when the stats were saved, and the saved values are narrowed back to
      // bytes.
      if (this.unitStats != null) {
         LevelInfo[] allies = this.unitsActive(-1, -1, (byte)0);

         for(int i = 0; i < allies.length; ++i) {
            for(int s = 0; s < this.unitStats.length; ++s) {
               if (this.unitStats[s][0] == allies[i].id) {
                  allies[i].setLevel(this.unitStats[s][1]);
                  allies[i].counts[0] = (byte)this.unitStats[s][2];
                  allies[i].counts[1] = (byte)this.unitStats[s][3];
                  allies[i].kind = (byte)this.unitStats[s][4];
               }
            }
         }

      }
   }

   private void saveUnitStats() {
      LevelInfo[] allies = this.unitsActive(-1, -1, (byte)0);
      if (allies.length != 0) {
         // Each row is {id, level, counts[0], counts[1], kind}. When there are no allies, the
         // earlier unitStats are kept.
         this.unitStats = new int[allies.length][5];

         for(int i = 0; i < this.unitStats.length; ++i) {
            this.unitStats[i][0] = allies[i].id;
            this.unitStats[i][1] = allies[i].level;
            this.unitStats[i][2] = allies[i].counts[0];
            this.unitStats[i][3] = allies[i].counts[1];
            this.unitStats[i][4] = allies[i].kind;
         }

      }
   }

   private void addToCounts(byte item, byte count) {
      LevelInfo[] allies = this.unitsPlaced(-1, -1, (byte)0);

      for(int i = 0; i < allies.length; ++i) {
         // Only allies holding none of the item (or fewer than zero) receive count, so existing
         // holdings are untouched. For example, 0 plus 2 gives 2, while 3 stays 3. The byte cast
         // wraps totals above 127.
         if (allies[i].counts[item] <= 0) {
            allies[i].counts[item] = (byte)(allies[i].counts[item] + count);
         }
      }

   }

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
      this.hudShown = true;
      this.endingPending = false;
      this.pathList = null;
      this.dyingUnit = null;
      this.bossPiece = null;
      this.struckUnit = null;
      this.focusUnit = null;
      // levelUpQueue must already exist. It is emptied here, never reallocated.
      this.levelUpQueue.removeAllElements();
      this.turnCount = 1;
      // Side 0 starts as the active side. This index chooses units[0] for the camera and cursor and
      // playerControlled[0] for the queue check at the end.
      this.activeSide = 0;
      this.scriptStep = 0;
      if (this.stage != 8) {
         // Must run while units still holds the previous level's pieces, since units is set to
         // null a few lines below. When stage is 8 nothing is saved, but restoreUnitStats at the
         // end still runs.
         this.saveUnitStats();
      }

      this.resetState();
      // The previous level's pieces are dropped here, after saveUnitStats has read them.
      this.clearUnits();
      this.units = null;
      // level 2 keeps the tile map it already has
      if (level != 2) {
         this.tileMap = null;
      }

      // Rebuilt after the switch, once cols and rows for the new level are known.
      this.rangeMap = null;
      this.sideCount = 0;

      // colorSide needs at least five entries. All five are marked -1 first, and then only indices 1
      // and 2 get real sides, so indices 0, 3 and 4 stay at -1.
      for(int index = 0; index < 5; ++index) {
         this.colorSide[index] = -1;
      }

      this.cursorMoved = true;
      // sideCount is always 2 after this point, whatever the level. unitsBySide, unitCounts and
      // units below are all sized from it, so only indices 0 and 1 are valid in them.
      this.sideCount = 2;
      // Only index 1 of sideGold is reset. Index 0 is not touched in this method.
      this.sideGold[1] = 0;
      this.colorSide[1] = 0;
      this.colorSide[2] = 1;
      this.sideColor[0] = 1;
      this.sideColor[1] = 2;
      this.sideTypes[0] = 0;
      this.sideTypes[1] = 1;
      // With activeSide 0 and playerControlled[0] set to 1 here, the action queue build at the end of the
      // method runs only if something called in between sets playerControlled[0] back to 0.
      this.playerControlled[0] = 1;
      this.playerControlled[1] = 0;
      // Four group slots per side, and all of them start null.
      this.unitsBySide = new LevelInfo[this.sideCount][4];
      this.unitCounts = new int[this.sideCount];
      this.units = new LevelInfo[this.sideCount];
      // All four named slots are cleared because each level fills only some of them. The rest must
      // read as null rather than as pieces from the previous level.
      this.leftUnit = null;
      this.rightUnit = null;
      this.centerUnit = null;
      this.cursorUnit = null;
      // levelNames must have an entry for every level index passed in. An index past its end
      // throws ArrayIndexOutOfBoundsException here, after the reset above has already cleared the
      // old state.
      this.levelName = levelNames[level];

      // Each case sets cols, rows and a tileMap literal of exactly that size, then creates the
      // pieces. An index without a case leaves cols and rows at their previous values, tileMap null,
      // and every unit slot empty.
      switch(level) {
      case 0:
         this.cols = 20;
         this.rows = 20;
         this.tileMap = new byte[][]{{33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 90, 91, 35, 40, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 41, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 38, 37, 37, 40, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 41, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {29, 29, 29, 29, 27, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {20, 20, 20, 20, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 38, 37, 37, 37}, {38, 37, 37, 41, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {39, 35, 35, 40, 16, 40, 33, 33, 37, 37, 37, 37, 40, 33, 33, 33, 40, 55, 55, 55}, {49, 50, 29, 29, 21, 42, 33, 33, 42, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {49, 50, 20, 20, 21, 43, 33, 33, 43, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {39, 35, 35, 41, 16, 41, 33, 33, 38, 37, 37, 37, 41, 33, 33, 33, 41, 55, 55, 55}, {37, 37, 37, 40, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {29, 29, 29, 29, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 37, 37, 37, 37}, {20, 20, 20, 20, 28, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 40, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 37, 37, 37, 41, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 39, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 90, 91, 35, 35, 39, 33, 33, 33, 33}};
         // units[0] and centerUnit refer to the same piece here. This level creates no objectiveDialog,
         // and objectiveDialog is not cleared at the top of the method, so it keeps whatever the previous
         // load set.
         this.units[0] = this.centerUnit = LevelInfo.create((byte)13, (byte)0, 9, 2, (byte)-1);
         this.rightUnit = LevelInfo.create((byte)4, (byte)0, 11, 4, (byte)14);
         this.leftUnit = LevelInfo.create((byte)4, (byte)0, 9, 10, (byte)15);
         break;
      case 1:
         {
            this.cols = 20;
            this.rows = 20;
            this.tileMap = new byte[][]{{33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 39, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 39, 35, 35, 38, 37, 40, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 41, 33, 33, 33, 33, 37, 37, 37, 40, 33, 33, 33, 33, 33, 33}, {29, 29, 29, 29, 27, 39, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33}, {20, 20, 20, 26, 16, 39, 33, 33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 36, 15, 16, 40, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 37, 37, 37}, {49, 50, 21, 21, 21, 42, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 46, 55, 55}, {49, 50, 21, 21, 21, 43, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 46, 55, 55}, {37, 37, 36, 15, 16, 41, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 46, 55, 55}, {29, 29, 29, 14, 16, 39, 33, 33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 37, 37, 37}, {20, 20, 20, 20, 28, 39, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 40, 33, 33, 33, 33, 38, 37, 37, 41, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 39, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 47, 48, 33, 33, 33, 33, 39, 35, 35, 37, 37, 41, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 39, 33, 33, 33, 33}};
            // No piece in this level is stored in units[0], so that slot stays null. sideCursor[0]
            // becomes (0, 0), and the camera and cursor are not moved at the end of the load.
            LevelInfo.create((byte)14, (byte)0, 9, 2, (byte)-1);
            LevelInfo.create((byte)0, (byte)1, 9, 8, (byte)17);
            LevelInfo.create((byte)4, (byte)0, 10, 4, (byte)15);
            LevelInfo.create((byte)3, (byte)0, 13, 8, (byte)19);
            LevelInfo.create((byte)1, (byte)0, 10, 7, (byte)18);
            this.leftUnit = LevelInfo.create((byte)6, (byte)0, 8, 4, (byte)20);
            // The label uses viewHeight as it stands when the level loads, so viewHeight must be set
            // before loadLevel runs.
            this.objectiveDialog = this.createLabel(this.levelName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", this.viewHeight, -1);
            break;
         }
      case 2:
         {
            this.cols = 20;
            this.rows = 20;
            this.tileMap = new byte[][]{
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
            // literal above must have 20 rows of 20 entries.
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
            // Level 2 calls this before creating its objectiveDialog, and level 4 calls it after. Both
            // pass the same arguments.
            this.setSideColor((byte)0, (byte)3);
            this.objectiveDialog = this.createLabel(this.levelName, "\u6211\u65b9\u90e8\u961f\u4ece\u51fa\u53e3\u9003\u79bb\u3002", this.viewHeight, -1);
            break;
         }
      case 3:
         this.cols = 20;
         this.rows = 20;
         // Same tile values as level 0's map, so a change meant for both maps has to be made in
         // both literals.
         this.tileMap = new byte[][]{{33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 90, 91, 35, 40, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 41, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 38, 37, 37, 40, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 41, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {29, 29, 29, 29, 27, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {20, 20, 20, 20, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 38, 37, 37, 37}, {38, 37, 37, 41, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {39, 35, 35, 40, 16, 40, 33, 33, 37, 37, 37, 37, 40, 33, 33, 33, 40, 55, 55, 55}, {49, 50, 29, 29, 21, 42, 33, 33, 42, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {49, 50, 20, 20, 21, 43, 33, 33, 43, 33, 33, 33, 33, 33, 33, 33, 44, 46, 55, 55}, {39, 35, 35, 41, 16, 41, 33, 33, 38, 37, 37, 37, 41, 33, 33, 33, 41, 55, 55, 55}, {37, 37, 37, 40, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 39, 55, 55, 55}, {29, 29, 29, 29, 16, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 37, 37, 37, 37}, {20, 20, 20, 20, 28, 39, 33, 33, 39, 35, 35, 35, 39, 33, 33, 33, 33, 33, 33, 33}, {37, 37, 37, 37, 37, 40, 33, 33, 39, 35, 90, 91, 39, 33, 33, 33, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 37, 37, 37, 41, 33, 33, 33, 33}, {33, 47, 48, 33, 47, 48, 33, 33, 39, 35, 35, 35, 35, 35, 35, 39, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 35, 35, 35, 35, 44, 33, 33, 33, 33}, {33, 33, 33, 33, 33, 33, 33, 33, 39, 35, 35, 90, 91, 35, 35, 39, 33, 33, 33, 33}};
         // Unlike level 0 on the same map, units[0] and centerUnit are separate pieces here.
         this.units[0] = LevelInfo.create((byte)13, (byte)0, 9, 2, (byte)13);
         this.centerUnit = LevelInfo.create((byte)4, (byte)0, 10, 10, (byte)15);
         this.leftUnit = LevelInfo.create((byte)4, (byte)0, 9, 10, (byte)14);
         this.cursorUnit = LevelInfo.create((byte)1, (byte)0, 10, 10, (byte)21);
         this.objectiveDialog = this.createLabel(this.levelName, "\u6218\u80dc\u5168\u90e8\u654c\u519b\u3002", this.viewHeight, -1);
         break;
      case 4:
         {
            this.cols = 20;
            this.rows = 20;
            this.tileMap = new byte[][]{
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
            this.objectiveDialog = this.createLabel(this.levelName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", this.viewHeight, -1);
            this.setSideColor((byte)0, (byte)3);
            break;
         }
      case 5:
         {
            this.cols = 20;
            this.rows = 20;
            this.tileMap = new byte[][]{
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
            this.objectiveDialog = this.createLabel(this.levelName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", this.viewHeight, -1);
            break;
         }
      case 6:
         {
            this.cols = 15;
            this.rows = 15;
            // A 15 by 15 grid, matching cols and rows above. The last three rows are new byte[15],
            // which Java fills with zeros, so every row keeps the width of 15.
            this.tileMap = new byte[][]{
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
            this.objectiveDialog = this.createLabel(this.levelName, "\u6740\u6b7b\u654c\u519b\u6307\u6325\u5b98\u6d41\u6d6a\u5200\u5ba2", this.viewHeight, -1);
            break;
         }
      case 7:
         {
            this.cols = 20;
            this.rows = 20;
            this.tileMap = new byte[][]{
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
            this.objectiveDialog = this.createLabel(this.levelName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", this.viewHeight, -1);
            break;
         }
      case 8:
         {
            this.cols = 20;
            this.rows = 20;
            // Same tile values as level 2's map, so a change meant for both has to be made in both
            // literals.
            this.tileMap = new byte[][]{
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
            // null, and its sideCursor row is recorded as (0, 0).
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
            this.objectiveDialog = this.createLabel(this.levelName, "\u6740\u6b7b\u74e6\u96f7\u65af\u3002", this.viewHeight, -1);
            break;
         }
      case 9:
         {
            this.cols = 20;
            this.rows = 20;
            // Same tile values as level 7's map, so a change meant for both has to be made in both
            // literals.
            this.tileMap = new byte[][]{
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
            this.objectiveDialog = this.createLabel(this.levelName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", this.viewHeight, -1);
            break;
         }
      case 10:
         {
            this.cols = 20;
            this.rows = 20;
            this.tileMap = new byte[][]{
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
            // colorSide[2] holds.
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
            this.objectiveDialog = this.createLabel(this.levelName, "\u6740\u6b7b\u6700\u540e\u7684\u74e6\u96f7\u65af\u3002", this.viewHeight, -1);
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
      this.rangeMap = new byte[this.cols][this.rows];
      this.reserveCount = 0;
      // Thirty rows of two. Only the first reserveCount rows are copied into enemyCoords.
      byte[][] coords = new byte[30][2];

      for(int i = 0; i < this.cols; ++i) {
         for(int j = 0; j < this.rows; ++j) {
            this.rangeMap[i][j] = 0;
         }
      }

      // Both start empty on every load. blockedCells being empty makes bullets below a zero-length
      // array, so its loop does not run.
      this.pathCache = new int[0];
      this.blockedCells = new byte[0][];
      // The length follows reserveCount, which is 0 at this point, so the array is empty and the
      // copy that follows moves no rows. System.arraycopy accepts a zero length without error.
      this.enemyCoords = new byte[this.reserveCount][2];
      System.arraycopy(coords, 0, this.enemyCoords, 0, this.reserveCount);
      // 24 pixels per cell, so a 20-column map is 480 pixels wide and the 15-column map of level 6
      // is 360.
      this.pixelWidth = this.cols * 24;
      this.pixelHeight = this.rows * 24;
      this.gameOver = false;

      // One pass per slot in units, which has sideCount (2) entries, so sideCursor needs at least
      // two rows of length 2. An empty slot is recorded as (0, 0), so an empty slot and a piece
      // standing on cell (0, 0) look the same here. The byte casts lose nothing, because every
      // placement in this method uses values from 0 to 19.
      for(int i = 0; i < this.units.length; ++i) {
         if (this.units[i] == null) {
            this.sideCursor[i][0] = 0;
            this.sideCursor[i][1] = 0;
         } else {
            this.sideCursor[i][0] = (byte)this.units[i].col;
            this.sideCursor[i][1] = (byte)this.units[i].row;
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

      for(int i = 0; i < this.blockedCells.length; ++i) {
         if (this.terrainAt(this.blockedCells[i][0], this.blockedCells[i][1]) == 8) {
            this.bullets[i] = Sprite.copyOf(this.dotSprite, 0, -1, 0, 1, 250, (byte)0);
            // The sprite is created hidden and has to be shown explicitly later.
            this.bullets[i].visible = false;
         }
      }

      // The action queue is built only when the active side's flag is 0. Otherwise the load ends
      // without one.
      if (this.playerControlled[this.activeSide] == 0) {
         this.buildActionQueue();
      }
   }

    // 跳到下一个可行动的单位，没有则弹出结束对话框
    private void selectNextUnit() {
        // Scans from the last unit down and moves the cursor to the first one with state 0. The
        // end dialog is shown only when index 0 is reached without a match. An empty array shows
        // nothing.
        LevelInfo[] unitArr = unitsPlaced(-1, -1, (byte) 0);
        for (int i = unitArr.length - 1; i > -1; i--) {
            if (unitArr[i].state == 0) {
                moveCursor(unitArr[i].col, unitArr[i].row);
                return;
            }
            // This test comes after the state check, so a ready unit at index 0 still gets the
            // cursor instead of the dialog.
            if (i == 0) {
                endDialog = createLabel(null, BaseCanvas.text(40), viewHeight, -1);
                endDialog.enableKey((byte) 0, true);
                endDialog.setReturnTo(this);
                host.show(endDialog);
                return;
            }
        }
    }

    private void resetSelection() {
        targetIndex = 0;
        selectedUnit = null;
        targetUnits = new LevelInfo[0];
        fillGrid(rangeMap, 0);
        busy = false;
        reachShown = false;
    }

    /**
     * Grids are indexed [col][row] and only the cols x rows area is filled.
     */
    private void fillGrid(byte[][] grid, int value) {
        for (int i = 0; i < cols; i++)
            for (int j = 0; j < rows; j++)
                grid[i][j] = (byte) value;
    }

    private void openCommandMenu(LevelInfo unit) {
        lastUnit = null;
        fillGrid(rangeMap, 0);
        busy = false;
        // A flag of 1 opens the action menu for this side. A flag of 0 hands control back through
        // aiState; updateGame sends those sides to updateAiState.
        if (playerControlled[activeSide] == 1) {
            maxStep = 1;
            cursorAnimated = true;
            cursorSprite.setSequence(frames[0]);
            mode = 3;
            showChoices(buildActionList(unit, (byte) 0));
        } else if (playerControlled[activeSide] == 0) {
            aiState = 4;
            mode = 0;
        }
    }

    private boolean canInvestigate(int stage, int row) {
        // foundIndex is a side result and stays -1 when the stage is not listed or the row is
        // absent.
        foundIndex = -1;
        int stageSlot;
        // Only stages 1, 2, 4, 7, 9 and 10 have a column in bonusRows. Stages 7 and 9 share column
        // 3, and every other stage returns false.
        if (stage == 1) stageSlot = 0;
        else if (stage == 2) stageSlot = 1;
        else if (stage == 4) stageSlot = 2;
        else if (stage == 7 || stage == 9) stageSlot = 3;
        else if (stage == 10) stageSlot = 4;
        else return false;
        // The scan does not stop early, so with duplicate entries the last match wins.
        for (byte i = 0; i < bonusRows[stageSlot].length; i++)
            if (bonusRows[stageSlot][i] == row) foundIndex = i;
        // It can be investigated when the row is listed for this stage and its bonusTable slot, looked up through
        // bonusSlots, is still 0.
        return foundIndex != -1 && bonusTable[bonusSlots[stageSlot][foundIndex]] == 0;
    }

    private byte[] buildActionList(LevelInfo info, byte type) {
        int index = 0;
        // Each code is added at most once and branches 2 and 1 exclude each other. At most five
        // entries are written, so an array sized to commandLabels.length cannot overflow.
        byte[] codes = new byte[commandLabels.length];
        if (info.kind != 1 && info.listMoves(info.col, info.row, (byte) 0).length > 0)
            if (!tutorialActive || (tutorialActive && scriptStep > 42))
                codes[index++] = 2;
        if (info.kind == 1 && info.listMoves(info.col, info.row, (byte) 2).length > 0)
            codes[index++] = 1;
        if (terrainAt(cursorCol, cursorRow) == 18)
            codes[index++] = 5;
        if (info.kind == 13 && terrainAt(cursorCol, cursorRow) == 19
                && canInvestigate(stage, cursorRow))
            codes[index++] = 0;
        // Type 1 always appends codes 3 and 6. Any other type appends 4, except on stage 0 once
        // scriptStep reaches 45.
        if (type == 1) {
            codes[index++] = 3;
            codes[index++] = 6;
        } else if (!(stage == 0 && scriptStep >= 45))
            codes[index++] = 4;
        // The result is trimmed to the entries actually written, so its length is the number of
        // choices.
        byte[] result = new byte[index];
        System.arraycopy(codes, 0, result, 0, index);
        return result;
    }

    private void updateTitle() throws Exception {
        switch (introPhase) {
            case 0:
                frameIndex = 0;
                showStoryText(0, 1, 0);
                introPhase++;
                return;
            case 1:
                // frameIndex cycles 0..5 on each tick until a key is pressed.
                frameIndex = (frameIndex + 1) % 6;
                if (host.anyKeyPressed()) {
                    introPhase++;
                    return;
                }
                break;
            case 2:
                showMainMenu(null);
                logoBgImage = null;
                host.clearKeys();
                break;
            default:
                return;
        }
    }

    private void updateSoundPrompt() {
        // The left soft key, or fire (16), turns music on and wins over the right soft key in the
        // same tick. Either answer goes on to phase 0, the title screen.
        if (host.keyPressed(leftSoftKey) || host.keyHeld(16)) {
            GameUtil.options[1] = true;
            phase = 0;
            host.clearKey(leftSoftKey);
            host.clearKey(16);
        } else if (host.keyPressed(rightSoftKey)) {
            GameUtil.options[1] = false;
            phase = 0;
            host.clearKey(rightSoftKey);
        }
    }

    private void drawSoundPrompt(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        GameUtil.drawString(g, "是否开启音乐", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.TOP);
        GameUtil.drawString(g, "是", 10, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawString(g, "否", screenWidth - 10, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void skipCutscene() {
        // exitRequested makes the mode 21 panel in updateGame slide back out.
        exitRequested = true;
        // cutsceneEndSteps needs a row for every stage used. Stage 3 jumps to its second cap once past
        // the first; every other case resets to the first cap.
        if (stage == 3 && scriptStep > cutsceneEndSteps[stage][0]) {
            scriptStep = cutsceneEndSteps[stage][1];
        } else {
            scriptStep = cutsceneEndSteps[stage][0];
        }
    }

    public final void updateGame() throws Exception {
        // Each call advances the clock by 50 ms, so all ms thresholds below count ticks. For
        // example, 3000 ms is 60 calls and 800 ms is 16.
        clock += 50L;

        if (phase == PHASE_BATTLE) {
            updateBattle();
            return;
        }

        if (phase == 3) {
            updateText();
            return;
        }

        if (phase == 0) {
            updateTitle();
            return;
        }

        if (phase == 20) {
            updateSoundPrompt();
            return;
        }

        runScript();
        // runScript may have put another screen in front; nothing else runs until this canvas
        // is current again.
        if (host.current != this) return;

        if (mode == 0) {
            for (int i = 0; i < bullets.length; ++i) {
                int terrain = terrainValue(blockedCells[i][0], blockedCells[i][1]);
                // terrainValue is read before the null test, so blockedCells needs a row for every
                // bullet slot. nextInt() % 8 is zero for about one value in eight, sign included.
                if (bullets[i] != null && terrain != -1 && terrain != 0 && !bullets[i].visible && GameUtil.random.nextInt() % 8 == 0) {
                    bullets[i].visible = true;
                    bullets[i].setSeq(0);
                    bullets[i].loopsLeft = 1;
                    // Cells are 24 px wide. The dot is right-aligned inside its cell: (col + 1) *
                    // 24 minus the dot width.
                    bullets[i].setPosition((blockedCells[i][0] + 1) * 24 - dotSprite.width, blockedCells[i][1] * 24 - 2);
                    newEffects.addElement(bullets[i]);
                }
            }
        }
        if (shaking && clock - shakeStart >= shakeDuration) {
            shaking = false;
        }

        if (endingPending) {
            // endCounter starts at -7, so the ending waits barBand + 8 ticks. With
            // barBand 10 it fires on the 18th tick. The early return freezes the cursorSprite,
            // input and effects meanwhile.
            if (++endCounter > barBand) {
                if (mode == 10 || mode == 20) {
                    endingStep = 1;
                } else if (mode == 11) {
                    bannerActive = true;
                    bannerOut = true;
                    bannerTimer = 0;
                    turnPhase = 0;
                    noticeTime = clock;
                } else {
                    startRound(attacker, defender);

                    attackTarget = null;
                    resetSelection();
                }
                endingPending = false;
            }
            return;
        }
        if (bannerActive) {
            if (bannerIn) {
                if (bannerTimer < barBand) {
                    bannerTimer++;
                }
            } else if (bannerOut) {
                bannerTimer++;
                if (bannerTimer > barBand) {
                    bannerOut = false;
                }
            }
        }

        if (busy && animFrames > 0) {
            // Counts down by 4 per tick and clamps at 0: the 12 set when reach is shown is gone
            // after 3 ticks.
            animFrames -= 4;
            if (animFrames < 0) {
                animFrames = 0;
            }
        }
        if (cursorAnimated && clock - cursorFrameTime >= 200L) {
            cursorSprite.step();
            cursorFrameTime = clock;
        }
        // 光标向目标格平滑移动
        int cellX = cursorCol * 24;
        int cellY = cursorRow * 24;
        int x = cursorSprite.x;
        int y = cursorSprite.y;
        // The cursorSprite moves 8 px per axis per tick, and 24 is a multiple of 8. One cell takes
        // exactly 3 ticks and lands on the grid line, which the key handling below waits for.
        if (cellX > x) x += 8;
        else if (cellX < x) x -= 8;
        if (cellY > y) y += 8;
        else if (cellY < y) y -= 8;
        cursorSprite.setPosition(x, y);
        hoverCandidate = findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
        if (hoverCandidate != null) {
            hoverName = hoverCandidate.name;
            hoverUnitLevel = (byte) hoverCandidate.level;
            hoverKind = hoverCandidate.kind;
            hoverHp = hoverCandidate.hp;
            hoverIcon = hoverCandidate.icons[0];
            hoverSide = hoverCandidate.side;
            hasHover = true;
            // With the cursor in the top 40 px (rows 0 and 1) the info panel is placed lower so it
            // does not cover the cursor.
            if (cellY < 40) hoverOffset = viewHeight - 32 - (GameUtil.fontHeight + 13);
            else hoverOffset = 10;
            if (hoverDelay == 0) {
                // While over a unit, hoverBlink is divided by 4 every other tick: 64, 16, 4, 1, 0.
                // Away from units it is multiplied by 4 from 1 until it reaches 32 or more, and
                // only then is the panel hidden.
                if (hoverBlink > 0) {
                    if (hoverBlink < 2) hoverBlink = 0;
                    else hoverBlink >>= 2;
                } else hoverDelay = 1;
            } else hoverDelay = 0;
        } else if (hoverBlink < 32) {
            if (hoverBlink == 0) hoverBlink = 1;
            else hoverBlink *= 4;
        } else hasHover = false;

        if (cellX < viewCenterX) {
            terrainBoxLeft = false;
            // Near the left edge fadeStep doubles every other tick, 1 up to 32. Near the right
            // edge it halves back to 0. Between the margins it holds its value.
            if (flipPhase == 0) {
                if (fadeStep < 32) {
                    if (fadeStep == 0) fadeStep = 1;
                    else fadeStep *= 2;
                } else flipPhase = 1;
            } else flipPhase = 0;
        } else if (cellX > pixelWidth - viewCenterX) {
            terrainBoxLeft = true;
            if (flipPhase == 0) {
                if (fadeStep > 0) {
                    if (fadeStep < 2) fadeStep = 0;
                    else fadeStep >>= 1;
                } else flipPhase = 1;
            } else flipPhase = 0;
        }

        // 面板滑入滑出
        if (mode == 21) {
            // Keys are only handled once the panel is fully in. panelSlide grows by 2 until it passes
            // 40, and the exit request is only honoured after that.
            if (cutsceneState == 0) {
                panelSlide += 2;
                if (panelSlide > 40) cutsceneState = 1;
            } else if (exitRequested) {
                panelSlide -= 2;
                // On slide-out, panelSlide is clamped back to 0 before leaving mode 21.
                if (panelSlide < 0) {
                    cutsceneState = 0;
                    panelSlide = 0;
                    mode = 0;
                    exitRequested = false;
                }
            } else if (host.keyPressed(32)) {
                host.clearKey(32);
                skipCutscene();
            }
            // viewHeight follows the panel, so dialogs created meanwhile use the shifted position.
            viewHeight = screenHeight - panelSlide;
        }

        if (mode == 8) {
            // Two passes: the first advances the turn, shows the notice and returns. The next tick
            // that finds this canvas current goes back to mode 0.
            if (noticeStep == 0) {
                noticeStep = 1;
                advanceTurn();
                String sideLabel;
                String turnLabel;

                if (playerControlled[activeSide] == 1) {
                    String count;
                    // Stage 9 past step 10 shows what is left of 30 rather than turnCount
                    // itself.
                    if (stage == 9 && scriptStep > 10) {
                        sideLabel = "剩余";
                        count = String.valueOf(30 - turnCount);
                    } else {
                        count = String.valueOf(turnCount);
                        sideLabel = "我方";
                    }
                    turnLabel = BaseCanvas.format(35, count);
                } else {
                    sideLabel = BaseCanvas.text(43);
                    turnLabel = BaseCanvas.text(44);
                }

                Dialog msgBox = createLabel(turnLabel, sideLabel, viewHeight, -1500);
                host.show(msgBox);
                msgBox.textColor = PALETTE[sideColor[activeSide]];
                return;
            }
            noticeStep = 0;
            mode = 0;
        } else if (mode == 9) {
            mode = 0;
        } else if (mode == 11) {
            // The notice ends on messageState 1, after 3000 ms (60 ticks), or on any key, and only
            // once turnPhase is 0.
            if (!endingPending && turnPhase == 0 && (messageState == 1 || clock - noticeTime >= 3000L || host.anyKeyPressed())) {
                showMainMenu(null);
                mode = 0;
                turnPhase = 1;
                bannerOut = false;
            }
        } else if (mode != 20 && mode != 10 && mode != 14) {
            if (mode == 13) {
                // 攻击与反击的伤害显示
                if (damageStep == 0) {
                    int damage = attacker.attack(defender);
                    defender.flash(400);
                    if (attacker.kind == 1) {
                        addEffect(healSprite, defender.x, defender.y - 10, 0, 0, 2, 50);
                    } else if (attacker.kind == 13) {
                        addEffect(kingAttackSprite, defender.x, defender.y, 0, 0, 2, 50);
                    } else {
                        addEffect(hitSprite, defender.x, defender.y, 0, 0, 2, 50);
                    }
                    Sprite label;
                    if (attacker.kind == 1) {
                        // Attackers of kind 1 show a "+" value; all others show "-".
                        label = Sprite.textSprite("+" + damage, 0, -4, (byte) 1);
                    } else {
                        label = Sprite.textSprite("-" + damage, 0, -4, (byte) 1);
                    }
                    // The label's centre x is clamped so half its width stays inside
                    // 0..pixelWidth.
                    int labelX = defender.x + defender.width / 2;
                    if (labelX + label.width / 2 > pixelWidth) {
                        labelX = pixelWidth - label.width / 2;
                    } else if (labelX - label.width / 2 < 0) {
                        labelX = label.width / 2;
                    }
                    label.setPosition(labelX, defender.y + defender.height);
                    effectList.addElement(label);
                    damageTime = clock;
                    damageStep++;
                } else if (damageStep == 1) {
                    // The counter waits 800 ms after the first hit. It only happens when the
                    // attacker is not kind 1, the defender can reach the attacker, and the stage
                    // is not 0. Otherwise the attack finishes here.
                    if (clock - damageTime >= 800L) {
                        moveCursor(attacker.col, attacker.row);
                        if (attacker.kind != 1 && defender.canReach(attacker.col, attacker.row) && stage != 0) {
                            int damage = defender.attack(attacker);
                            attacker.flash(400);
                            if (defender.kind == 13) {
                                addEffect(kingAttackSprite, attacker.x, attacker.y, 0, 0, 2, 50);
                            } else {
                                addEffect(hitSprite, attacker.x, attacker.y, 0, 0, 2, 50);
                            }
                            Sprite label = Sprite.textSprite("-" + damage, 0, -4, (byte) 1);
                            int labelX = attacker.x + attacker.width / 2;
                            if (labelX + label.width / 2 > pixelWidth) {
                                labelX = pixelWidth - label.width / 2;
                            } else if (labelX - label.width / 2 < 0) {
                                labelX = label.width / 2;
                            }
                            label.setPosition(labelX, attacker.y + attacker.height);
                            effectList.addElement(label);
                            damageTime = clock;
                            damageStep++;
                        } else {
                            finishRound();
                        }
                    }
                } else if (clock - damageTime >= 800L) {
                    finishRound();
                }
            } else if (bossPiece != null) {
                if (bossPhase == 0) {
                    if (cameraSettled) {
                        // The boss sprite starts above the screen at -camY and falls until
                        // it reaches the piece's y.
                        bannerSprite = addEffect(sparkSprite, bossPiece.x, -camY, 0, 12, -1, 0);
                        Dialog msgBox = createLabel(null, "狂龙之怒", viewHeight, 2000);
                        msgBox.setPosition(viewCenterX, 42, Graphics.HCENTER | Graphics.TOP);
                        host.show(msgBox);

                        bossPhase = 1;
                    }
                } else if (bossPhase == 1) {
                    for (int i = 0; i < 3; ++i) {
                        addEffect(dotSprite, bannerSprite.x + GameUtil.rand(bannerSprite.width - dotSprite.width), bannerSprite.y, 0, GameUtil.range(-3, 0), 1, 50 * GameUtil.rand(4));
                    }
                    // On landing, the sprite is hidden, a 500 ms shake starts and the piece is
                    // struck once. bossPhase then counts 2..20 (18 ticks) before the boss piece is
                    // cleared.
                    if (bannerSprite.y >= bossPiece.y) {
                        bannerSprite.visible = false;
                        startShake(500);
                        strikeUnit(bossPiece);
                        bossPhase = 2;
                    }
                } else if (++bossPhase >= 20) bossPiece = null;
            } else if (dyingUnit != null) {
                System.out.println("aU=!null");
                // The piece is only settled once 300 ms have passed since the hit and the view has
                // reached its tile.
                if (clock - deathTime >= 300L && isCameraAtCell(dyingUnit.col, dyingUnit.row)) {
                    dyingUnit.state = 3;
                    dyingUnit.actionState = 3;
                    if (dyingUnit.kind == 11) {
                        dyingUnit.remove();
                    }
                    dyingUnit = null;
                    if (playerControlled[activeSide] == 1) {
                        selectNextUnit();
                        GameUtil.resume();
                    }
                }
            } else if (levelUpQueue.size() > 0) {
                System.out.println("升级=!null");
                LevelInfo unit = (LevelInfo) levelUpQueue.elementAt(0);
                if (levelUpStep == 0) {
                    moveCursor(unit.col, unit.row);
                    levelUpStep = 1;
                } else if (isCameraAtCell(unit.col, unit.row)) {
                    // Steps 1..5 each add a label raised 4 px further. The last one stays 700 ms
                    // instead of 200. The entry is removed at step 20.
                    if (levelUpStep <= 5) {
                        int frameMs = 200;
                        if (levelUpStep == 5) frameMs = 700;
                        int labelX = unit.x + (unit.width - this.levelUpSprite.width) / 2;
                        int labelY = unit.y - levelUpStep * 4;
                        // x is clamped to keep the whole label inside 0..pixelWidth, and y is kept
                        // at or below 0.
                        if (labelX < 0) labelX = 0;
                        else if (labelX + this.levelUpSprite.width > pixelWidth)
                            labelX = pixelWidth - this.levelUpSprite.width;
                        if (labelY < 0) labelY = 0;
                        addEffect(this.levelUpBase, unit.x, unit.y - 1, 0, 0, 2, 50);
                        addEffect(this.levelUpSprite, labelX, labelY, 0, 0, 1, frameMs);
                    }
                    if ((++levelUpStep) >= 20) {
                        levelUpQueue.removeElement(unit);
                        levelUpStep = 0;
                        if (playerControlled[activeSide] == 1 && levelUpQueue.isEmpty()) {
                            selectNextUnit();
                        }
                    }
                }
            } else if (!inputLocked) {
                if (mode == 2) {
                    if (selectedUnit.state != 1 && cameraSettled) {
                        openCommandMenu(selectedUnit);
                    }
                } else if (playerControlled[activeSide] == 0) {
                    updateAiState();
                } else if (isActiveScreen()) {
                    // Key 16 is consumed while confirmEnabled is set, so the confirming fire
                    // press does not act a second time.
                    if (confirmEnabled && host.keyPressed(leftSoftKey)) {
                        host.consumeKey(16);
                        host.clearKey(leftSoftKey);
                    }
                    if (mode == 5) {
                    } else if (mode == 6 || mode == 7) {
                        // 在可选目标之间切换
                        if (host.keyHeld(4) || host.keyHeld(1)) {
                            // Selection wraps both ways. targetUnits must not be empty here
                            // (resetSelection leaves it empty), or the index below fails.
                            --targetIndex;
                            if (targetIndex < 0) targetIndex = targetUnits.length - 1;
                            host.clearKey(4);
                            host.clearKey(1);
                            cursorMoved = true;
                        } else if (host.keyHeld(8) || host.keyHeld(2)) {
                            ++targetIndex;
                            if (targetIndex >= targetUnits.length) targetIndex = 0;
                            host.clearKey(8);
                            host.clearKey(2);
                            cursorMoved = true;
                        }
                        this.moveCursor(targetUnits[targetIndex].col, targetUnits[targetIndex].row);
                        if (cursorMoved) {
                            hoverPiece = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                        }
                        if (host.keyHeld(16)) {
                            // Only mode 6 applies the hit; mode 7 just closes the selection.
                            if (mode == 6) this.handleHit(selectedUnit, this.targetUnits[targetIndex]);
                            choiceMenu = null;
                            busy = false;
                            reachShown = false;
                            cancelEnabled = false;
                            confirmEnabled = false;
                        }
                        cursorMoved = false;
                    } else {
                        // A move needs 150 ms since the last one and a cursorSprite aligned to the 24 px
                        // grid. Rows and columns are checked separately, so diagonal moves happen.
                        if (clock - cursorMoveTime >= 150L && cursorSprite.x % 24 == 0 && cursorSprite.y % 24 == 0) {
                            if (host.keyHeld(4) || host.keyReleased(4)) {
                                if (cursorCol > 0) cursorCol--;
                                cursorMoved = true;
                                cursorMoveTime = clock;
                            } else if (host.keyHeld(8) || host.keyReleased(8)) {
                                if (cursorCol < cols - 1) cursorCol++;
                                cursorMoved = true;
                                cursorMoveTime = clock;
                            }
                            if (host.keyHeld(1) || host.keyReleased(1)) {
                                if (cursorRow > 0) cursorRow--;
                                cursorMoved = true;
                                cursorMoveTime = clock;
                            } else if (host.keyHeld(2) || host.keyReleased(2)) {
                                if (cursorRow < rows - 1) cursorRow++;
                                cursorMoved = true;
                                cursorMoveTime = clock;
                            }
                            if (cursorMoved) {
                                if (mode == 1) {
                                    if (rangeMap[cursorCol][cursorRow] > 0) {
                                        pathList = selectedUnit.findPath(selectedUnit.col, selectedUnit.row, cursorCol, cursorRow);
                                    }
                                } else {
                                    hoverPiece = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                }
                            }
                            cursorMoved = false;
                        }
                        if (mode == 1) {
                            if (host.keyHeld(16) && selectedUnit != null && hintDone) {
                                LevelInfo occupant = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                // A target must be marked in rangeMap and be empty or hold the
                                // selected unit itself. Key 16 is cleared even when the move is
                                // refused.
                                if (rangeMap[cursorCol][cursorRow] > 0 && (occupant == null || occupant == selectedUnit)) {
                                    moveFromCol = selectedUnit.col;
                                    moveFromRow = selectedUnit.row;
                                    selectedUnit.moveTo(cursorCol, cursorRow, true);
                                    lastUnit = selectedUnit;
                                    cursorAnimated = false;
                                    busy = false;
                                    pathList = null;
                                    choiceMenu = null;

                                    cancelEnabled = false;
                                    confirmEnabled = false;
                                    mode = 2;
                                }
                                host.clearKey(16);
                            }
                        } else if (mode == 0) {
                            if (host.keyHeld(512)) {
                                // 跳到本方下一个存活单位
                                int steps = 0;
                                LevelInfo next = units[activeSide];
                                if (hoverPiece != null && hoverPiece.kind == 6)
                                    next = unitsBySide[activeSide][(hoverPiece.slot + 1) % unitCounts[activeSide]];
                                // Pieces in state 3 are skipped. The loop stops after unitCounts -
                                // 1 steps, so a side with none left moves nothing.
                                while (++steps < unitCounts[activeSide] && next.state == 3) {
                                    next = unitsBySide[activeSide][(next.slot + 1) % unitCounts[activeSide]];
                                }
                                if (next != null && next.state != 3) {
                                    this.moveCursor(next.col, next.row);
                                    this.setCameraCell(next.x + 12, next.y + 12);
                                }
                            } else if (host.keyHeld(32)) {
                                // Key 32 toggles the reach overlay for the unit under the cursor.
                                if (reachShown) {
                                    fillGrid(rangeMap, 0);
                                    busy = false;
                                    reachShown = false;
                                } else {
                                    selectedUnit = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                    if (selectedUnit != null) {
                                        fillGrid(rangeMap, 0);
                                        selectedUnit.markCells(rangeMap);
                                        reachShown = true;
                                        busy = true;
                                        animFrames = 12;
                                    }
                                }
                                host.clearKey(32);
                            } else if (host.keyHeld(16) || host.keyHeld(leftSoftKey)) {
                                selectedUnit = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                if (selectedUnit != null && selectedUnit.state == 0 && selectedUnit.side == activeSide) {
                                    byte[] actions = buildActionList(selectedUnit, (byte) 1);
                                    if (actions.length > 1) {
                                        showChoices(actions);
                                    } else {
                                        fastMode = false;
                                        beginMove(selectedUnit);
                                    }
                                } else {
                                    selectedUnit = null;
                                    showMenu(this);
                                }
                                host.clearKeys();
                            }
                        }
                    }
                }
            }
        } else if (endingStep != 1 && (mode != 14 || endingStep == 2)) {
            // endingStep 0 starts the delayed ending. In mode 14, endingStep 0 goes to the else
            // branch and jumps straight to 2 without the banner.
            if (endingStep == 0) {
                endingPending = true;
                bannerIndex = 0;
                endCounter = -7;
            } else if (endingStep == 2) {
                if (mode == 14) {
                    mode = 0;
                    viewHeight = screenHeight;
                    viewCenterY = screenCenterY;
                    showMainMenu(null);
                    return;
                }
                // stage was already incremented in the else branch before this test.
                if (mode == 10 && stage <= 10) {
                    loadingPanel = new Dialog((byte) 9, 15);
                    loadingPanel.setReturnTo(null);
                    host.show(loadingPanel);
                } else {
                    mode = 0;
                    loadChapter(nextChapter);
                }
            }
        } else {
            // Only mode 10 advances the stage; the next tick then handles endingStep 2.
            if (mode == 10) stage++;
            endingStep = 2;
        }

        int unitCount = unitList.size();
        for (int i = 0; i < unitCount; ++i) {
            ((LevelInfo) unitList.elementAt(i)).step();
        }

        if (clock - tileAnimTime >= 300L) {
            // Every 300 ms, tiles 24..29 of layer 0 swap between animTiles 0..5 and 6..11.
            // animTiles needs at least 12 entries.
            animFrame = (animFrame + 1) % 2;
            if (currentLayer == 0) {
                for (int tile = 24; tile < 30; ++tile) {
                    tileGrid[currentLayer][tile] = animTiles[animFrame == 1 ? tile - 24 : tile - 18];
                }
            }
            tileAnimTime = clock;
        }

        this.centerOnHero();
        // 取消当前的移动或目标选择
        if (cancelEnabled && host.keyPressed(rightSoftKey)) {
            // Cancelling a move is not allowed on stage 0. Cancelling target selection restores
            // prevState and reopens the choice menu.
            if (mode == 1 && stage != 0) {
                mode = 0;
                fillGrid(rangeMap, 0);
                pathList = null;
                cursorSprite.setSequence(frames[0]);
                this.moveCursor(selectedUnit.col, selectedUnit.row);
                selectedUnit = null;
            } else if (mode == 6 || mode == 7) {
                mode = prevState;
                fillGrid(rangeMap, 0);
                cursorSprite.setSequence(frames[0]);
                this.moveCursor(selectedUnit.col, selectedUnit.row);
                host.show(choiceMenu);
            }
            busy = false;
            reachShown = false;
            host.clearKey(rightSoftKey);
            cancelEnabled = false;
            confirmEnabled = false;
        }
        // The loop runs backwards so removing a finished effect does not skip the next one.
        for (int i = effectList.size() - 1; i >= 0; --i) {
            Sprite effect = (Sprite) this.effectList.elementAt(i);
            effect.step();
            if (!effect.visible) this.effectList.removeElement(effect);
        }
        // Effects queued this tick are merged only after the step pass, so they get their first
        // step on the next tick.
        int count = this.newEffects.size();
        for (int i = 0; i < count; ++i) {
            this.effectList.addElement(this.newEffects.elementAt(i));
        }
        this.newEffects.removeAllElements();
    }

    private void showUnitRing(LevelInfo unit)
    {
        int bottom = unit.y + 24;
        // Dots are placed with their bottom edge at the cell's bottom, 24 px below the unit's y.
        for (int j = 0; j < 5; j++)
            addEffect(dotSprite, unit.x, bottom - dotSprite.height, -2 + j, GameUtil.range(-4, -1), 1, 50 + 50 * GameUtil.rand(4));

        addEffect(sparkSprite, unit.x, unit.y, 0, 0, 1, 100);
    }

    private void selectUnit(LevelInfo unit, byte side)
    {
        focusUnit = unit;
        // Four sparks sit 8 px diagonally off the unit, each given signs opposite to its offset.
        addEffect(sparkSprite, unit.x - 8, unit.y - 8, 1, 1, 3, 50);
        addEffect(sparkSprite, unit.x + 8, unit.y - 8, -1, 1, 3, 50);
        addEffect(sparkSprite, unit.x - 8, unit.y + 8, 1, -1, 3, 50);
        addEffect(sparkSprite, unit.x + 8, unit.y + 8, -1, -1, 3, 50);
    }

    /**
     * moveCursor places cursorSprite on the cursor cell, so without a last unit the camera returns
     * to the cursor's cell centre.
     */
    private void centerOnHero()
    {
        if(lastUnit == null)
            scrollCameraTo(cursorSprite.x + 12, cursorSprite.y + 12);
        else
            scrollCameraTo(lastUnit.x + 12, lastUnit.y + 12);
    }

    /**
     * True when the camera already sits at the clamped position for that point, so scrolling there
     * would not move it.
     */
    private boolean isCameraAt(int x, int y)
    {
        return camX == clampOffsetX(x) && camY == clampOffsetY(y);
    }

    private boolean isCameraAtCell(int col, int row)
    {
        // Cells are 24 px and col * 24 + 12 is the cell centre, e.g. column 3 gives 84.
        return isCameraAt(col * 24 + 12, row * 24 + 12);
    }

    /**
     * Returns the horizontal draw offset that places map x at viewCenterX. A map wider than
     * viewWidth keeps the offset between viewWidth - pixelWidth and 0, so no empty space shows
     * past either map edge. A narrower map is centred instead, e.g. viewWidth 176 and pixelWidth
     * 120 give 28.
     */
    private int clampOffsetX(int x)
    {
        int offset;
        if(pixelWidth > viewWidth)
        {
            offset = viewCenterX - x;
            if(offset > 0)
                offset = 0;
            else
            if(offset < viewWidth - pixelWidth)
                offset = viewWidth - pixelWidth;
        } else
        {
            offset = (viewWidth - pixelWidth) / 2;
        }
        return offset;
    }

    /**
     * Vertical counterpart of clampOffsetX, with viewHeight as the view height and viewCenterY as the
     * anchor.
     */
    private int clampOffsetY(int y)
    {
        int offset;
        if(pixelHeight > viewHeight)
        {
            offset = viewCenterY - y;
            if(offset > 0)
                offset = 0;
            else
            if(offset < viewHeight - pixelHeight)
                offset = viewHeight - pixelHeight;
        } else
        {
            offset = (viewHeight - pixelHeight) / 2;
        }
        return offset;
    }

    private void setCameraPx(int x, int y)
    {
        camX = clampOffsetX(x);
        camY = clampOffsetY(y);
    }

    private void setCameraCell(int col, int row)
    {
        setCameraPx(col * 24 + 12, row * 24 + 12);
    }

    // Moves the camera halfway towards the target, with the step clamped between the min and max scroll step.
    private void scrollCameraTo(int x, int y)
    {
        // cameraSettled stays true only when the camera was already at the target on both axes.
        cameraSettled = true;
        int targetX = clampOffsetX(x);
        int targetY = clampOffsetY(y);
        int dx = targetX - camX;
        int dy = targetY - camY;
        if(dx != 0)
        {
            // Halving truncates toward zero, so short distances move by minStep. With min 2
            // and max 16, a distance of 50 moves 16.
            int stepX = dx / 2;
            if(dx < 0)
            {
                if(stepX > -minStep)
                    stepX = -minStep;
                else
                if(stepX < -maxStep)
                    stepX = -maxStep;
            } else
            if(stepX < minStep)
                stepX = minStep;
            else
            if(stepX > maxStep)
                stepX = maxStep;
            camX += stepX;
            cameraSettled = false;
        }
        if(dy != 0)
        {
            int stepY = dy / 2;
            if(dy < 0)
            {
                if(stepY > -minStep)
                    stepY = -minStep;
                else
                if(stepY < -maxStep)
                    stepY = -maxStep;
            } else
            if(stepY < minStep)
                stepY = minStep;
            else
            if(stepY > maxStep)
                stepY = maxStep;
            camY += stepY;
            cameraSettled = false;
        }
    }

    private void moveCursor(int col, int row)
    {
        cursorCol = col;
        cursorRow = row;
        cursorSprite.setPosition(col * 24, row * 24);
        // hoverPiece is refreshed on every move so the hover box follows the cursor cell.
        hoverPiece = findUnitAt(cursorCol, cursorRow, (byte)0, (byte)-1);
    }

    private void drawMap(Graphics g1)
    {
        int firstCol = -camX / 24;
        int firstRow = -camY / 24;
        if(firstCol < 0)
            firstCol = 0;
        if(firstRow < 0)
            firstRow = 0;
        // This is the last column touching the view's right edge; viewWidth 176 and camX -50 give
        // column 9.
        int lastCol = (viewWidth - camX - 1) / 24;
        int lastRow = (viewHeight - camY - 1) / 24;
        if(lastCol >= cols)
            lastCol = cols - 1;
        if(lastRow >= rows)
            lastRow = rows - 1;
        // When scrolled, the first column starts left of the view by the remainder: camX -50 draws
        // column 2 at x -2. A non-negative camX means the map is centred and is drawn from camX
        // itself.
        int startX = camX;
        if(camX < 0)
            startX = camX % 24;
        int y = camY;
        if(camY < 0)
            y = camY % 24;
        int overlayFrame = 0;
        // reachShown moves the overlay to frames starting at 2.
        if(reachShown)
            overlayFrame = 2;
        byte tile = 0;
        try
        {
            for(int row = firstRow; row <= lastRow; row++)
            {
                int x = startX;
                for(int col = firstCol; col <= lastCol; col++)
                {
                    // tiles above 89 are drawn over a base ground tile
                    if((tile = tileMap[col][row]) > 89)
                    {
                        if(stage == 6)
                            tileGrid[currentLayer][31].draw(g1, x, y);
                        else
                            tileGrid[currentLayer][35].draw(g1, x, y);
                        // The drawn tile index is 10 below the tile value, e.g. tile 95 draws tile
                        // 85 over the stage's base tile.
                        tileGrid[currentLayer][tile - 10].draw(g1, x, y);
                    } else
                    {
                        tileGrid[currentLayer][tile].draw(g1, x, y);
                    }
                    busy = true;
                    if(rangeMap[col][row] > 0)
                    {
                        // While animFrames is non-zero, the overlay is clipped inward by
                        // animFrames on every side, so it shrinks toward the cell centre. A cell
                        // starting below the view gets an empty clip.
                        if(animFrames != 0)
                        {
                            int clipTop = y + animFrames;
                            if(clipTop >= viewHeight)
                                g1.setClip(0, 0, 0, 0);
                            else
                                g1.clipRect(x + animFrames, clipTop, 24 - (animFrames << 1), 24 - (animFrames << 1));
                            alphaSprite.draw(g1, overlayFrame, x, y, 0);
                        } else
                        {
                            alphaSprite.draw(g1, animFrame + overlayFrame, x, y, 0);
                        }
                        // Restores the map clip so the next cells are not cut to this one.
                        if(animFrames != 0)
                            g1.setClip(0, 0, viewWidth, viewHeight);
                    }
                    x += 24;
                }

                y += 24;
            }

            return;
        }
        catch(Exception exception)
        {
            // A bad tile index ends map drawing for this frame. The failing tile value and the
            // tileMap dimensions are printed.
            System.out.println(tile + "==\u9519\u8bef\u5757");
            System.out.println(tileMap.length + "==\u5bbd");
            System.out.println(tileMap[0].length + "==\u9ad8");
        }
    }

    private void drawLoadingScreen(Graphics g1)
    {
        g1.setFont(GameUtil.smallFont);
        g1.setColor(0);
        g1.fillRect(0, 0, screenWidth, screenHeight);
        g1.setColor(0xffffff);
        GameUtil.drawString(g1, BaseCanvas.text(28), screenCenterX, (screenHeight - GameUtil.smallFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    // Blends colour from towards colour to by the fraction step / steps.
    public static int blendColor(int from, int to, int step, int steps)
    {
        // steps must be non-zero unless step is 0. Example: blending 0 toward 0xdfe0ca at 8/16 gives red
        // 0x6f.
        if(step == 0)
            return from;
        if(step == steps)
            return to;
        int fromRed = from & 0xff0000;
        int fromGreen = from & 0xff00;
        int fromBlue = from & 0xff;
        return (((to & 0xff0000) - fromRed) * step / steps & 0xff0000) + fromRed | (((to & 0xff00) - fromGreen) * step / steps & 0xff00) + fromGreen | ((to & 0xff) - fromBlue) * step / steps + fromBlue;
    }

    // Scales each channel of color by num / den.
    private static int scaleColor(int color, int num, int den)
    {
        // The red product fits in an int only while num is at most 128. drawText passes a value
        // below lineHeight, and den must be non-zero.
        return (color & 0xff0000) * num / den & 0xff0000 | (color & 0xff00) * num / den & 0xff00 | (color & 0xff) * num / den;
    }

    private void showStoryText(int storyIndex, int colorMode, int style)
        throws Exception
    {
        textColorMode = colorMode;
        textStyle = style;
        // Style and colour mode 3 belong to startText; story text maps them to 1.
        if(textColorMode == 3)
            textColorMode = 1;
        if(textStyle == 3)
            textStyle = 1;
        // prevScreen lets updateText return to the screen that opened the text.
        prevScreen = phase;
        lineHeight = GameUtil.fontHeight;
        lineTop = 0;
        endCounter = 16;
        // Story texts start at text index 127.
        String story = BaseCanvas.text(127 + storyIndex);
        visibleLines = screenHeight / lineHeight;
        // Text starts one line above the bottom and scrolls upward.
        scrollPos = screenHeight - lineHeight;
        lines = BaseCanvas.wrapText(story, screenWidth, GameUtil.smallFont, false);
        textBottom = scrollPos;
        firstLine = 0;
        textDone = false;
        BaseCanvas.host.clearKeys();
        phase = 3;
        GameUtil.playTrack(1, 0);
    }

    private void startText(String text)
    {
        prevScreen = phase;
        lines = BaseCanvas.wrapText(text, screenWidth, GameUtil.smallFont, false);
        endCounter = 16;
        textDone = false;
        textColorMode = 3;
        textStyle = 3;
        lineTop = 0;
        lineHeight = GameUtil.fontHeight;
        visibleLines = screenHeight / lineHeight;
        scrollPos = screenHeight - lineHeight;
        textBottom = scrollPos;
        firstLine = 0;
        BaseCanvas.host.clearKeys();
        phase = 3;
    }

    private void updateText()
    {
        // One more frame is drawn with textDone set; the next update restores the previous phase
        // and drops lines and popupIcon.
        if(textDone)
        {
            phase = prevScreen;
            popupIcon = null;
            lines = null;
            return;
        }
        // Scrolls 1 px per update. Once the top line leaves, scrollPos drops back a line and
        // firstLine advances, so the scroll stays continuous.
        scrollPos--;
        if(scrollPos < lineTop)
        {
            scrollPos = lineTop + lineHeight;
            firstLine++;
        }
        if(BaseCanvas.host.keyPressed(16) || firstLine >= lines.length || BaseCanvas.host.keyPressed(leftSoftKey))
        {
            textDone = true;
            // endCounter 0 makes drawText blend finished text fully to black. Text that simply ran
            // out, with no popupIcon, keeps 16 and stays at full colour.
            if(popupIcon != null || firstLine < lines.length)
                endCounter = 0;
        }
    }

    private void drawText(Graphics g1)
    {
        g1.setFont(GameUtil.smallFont);
        g1.setColor(0);
        g1.fillRect(0, 0, screenWidth, screenHeight);
        g1.setClip(0, 0, screenWidth, screenHeight);
        int fade = endCounter;
        if(textDone && textStyle == 2)
        {
            // From the 16 set at start, subtracting 24 clamps to 0, so finished style 2 text turns
            // black.
            fade -= 24;
            if(fade < 0)
                fade = 0;
        }
        for(int lineY = scrollPos, line = firstLine; line < firstLine + visibleLines && line < lines.length && lineY < textBottom; lineY += lineHeight, line++)
        {
            // lines entering or leaving the text area are faded
            int shownHeight = lineHeight;
            if(lineY < lineTop + lineHeight)
                shownHeight = lineY - lineTop;
            else
            if(lineY + lineHeight > textBottom)
                shownHeight = textBottom - lineY;
            int color;
            if(shownHeight < lineHeight)
                color = scaleColor(0xdfe0ca, shownHeight, lineHeight);
            else
                color = 0xdfe0ca;
            if(textDone)
                color = blendColor(0, color, fade, 16);
            g1.setColor(color);
            GameUtil.drawString(g1, lines[line], screenCenterX, lineY + 3, Graphics.HCENTER | Graphics.TOP);
        }

        if(!textDone)
            drawButton(g1, leftSoftKey, 2, screenHeight);
    }

    private void drawTitle(Graphics g1)
    {
        switch(introPhase)
        {
        case 1:
            logoBgImage.draw(g1, 0, 0);
            if(frameIndex != 0)
            {
                g1.setFont(GameUtil.smallFont);
                GameUtil.drawOutlined(g1, "\u6309\u4efb\u610f\u952e", screenCenterX, screenHeight - 22, 0xa6e5ff, 0x3368ee, 18);
            }
            break;
        }
    }

    public final void render(Graphics g1)
    {
        // Phases are checked in this order, so loading, scene, text and sound prompt screens
        // replace the whole frame before any map drawing.
        if(phase == 4)
        {
            g1.setColor(0xffffff);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            g1.setFont(GameUtil.smallFont);
            g1.setColor(0);
            // The label sits just above the bar that starts at screenCenterY + 1.
            g1.drawString(BaseCanvas.text(28), screenCenterX, screenCenterY - 1, Graphics.HCENTER | Graphics.BOTTOM);
            // Bar height is screenHeight / 18 but at least 12. frameIndex acts as a percentage,
            // e.g. 50 on width 176 fills 85 px.
            int barHeight = screenHeight / 18;
            if(barHeight < 12)
                barHeight = 12;
            int barTop = screenCenterY + 1;
            g1.setColor(0xcecece);
            Dialog.fillBar(g1, 1, barTop, screenWidth - 2, barHeight);
            g1.setColor(0x242a45);
            Dialog.fillBar(g1, 2, barTop + 2, frameIndex * (screenWidth - 6) / 100, barHeight - 4);
            return;
        }
        if(phase == PHASE_BATTLE)
        {
            paintScene(g1);
            return;
        }
        if(phase == 3)
        {
            drawText(g1);
            return;
        }
        if(phase == 20)
        {
            drawSoundPrompt(g1);
            return;
        }
        if(loading)
        {
            drawLoadingScreen(g1);
            return;
        }
        if(endingPending)
        {
            // Once endCounter reaches barBand, the ending shows the loading screen, or plain
            // black for modes 10 and 11.
            if(endCounter >= barBand)
            {
                if(mode != 11 && mode != 10)
                {
                    drawLoadingScreen(g1);
                    return;
                }
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            drawGrid(g1, bannerIndex, endCounter);
            return;
        }
        if(phase == 0)
        {
            drawTitle(g1);
        } else
        if(mode == 14)
        {
            g1.setClip(0, 0, screenWidth, screenHeight);
            g1.setColor(0);
            g1.fillRect(0, 0, screenWidth, screenHeight);
        } else
        if(mode != 10 && mode != 20 || endingStep < 1)
        {
            if(mode != 11 || endingPending)
            {
                g1.setClip(0, 0, viewWidth, viewHeight);
                if(pixelWidth < viewWidth || pixelHeight < viewHeight)
                {
                    g1.setColor(0);
                    g1.fillRect(0, 0, viewWidth, viewHeight);
                }
                // The shake offset moves only the map tiles; the translate is undone before units
                // and effects are drawn.
                if(shaking)
                {
                    int shakeX = GameUtil.nextRandom() % 10;
                    int shakeY = GameUtil.nextRandom() % 4;
                    g1.translate(shakeX, shakeY);
                    drawMap(g1);
                    g1.translate(-shakeX, -shakeY);
                } else
                {
                    drawMap(g1);
                }
                for(int n = 0; n < unitList.size(); n++)
                {
                    LevelInfo unit = (LevelInfo)unitList.elementAt(n);
                    // Units in state 3 are skipped, and selectedUnit is held back so it is drawn
                    // last, above the path.
                    if(unit.state != 3 && unit != selectedUnit)
                        unit.draw(g1, camX, camY);
                }

                // Overlays get their own pass so no unit body covers another unit's overlay.
                for(int n = 0; n < unitList.size(); n++)
                {
                    LevelInfo unit = (LevelInfo)unitList.elementAt(n);
                    unit.drawOverlay(g1, camX, camY);
                }

                if(pathList != null)
                {
                    g1.setColor(0xe10052);
                    // Each path cell gets a bar from its centre toward the previous and next
                    // cells. barStart is where a bar starts on the right or bottom side.
                    // With halfRowHeight 8, barLength is 14 and barStart is 10, so the bar reaches the cell edge at
                    // 24.
                    int barLength = 12 + halfRowHeight / 4;
                    int barStart = 24 - barLength;
                    int pathLength = pathList.size();
                    for(int n = 0; n < pathLength; n++)
                    {
                        // Entries are short pairs of column then row.
                        short cell[] = (short[])pathList.elementAt(n);
                        int cellX = cell[0] * 24 + camX;
                        int cellY = cell[1] * 24 + camY;
                        int midX = cellX + 12;
                        int midY = cellY + 12;
                        if(n != 0)
                        {
                            short prev[] = (short[])pathList.elementAt(n - 1);
                            if(prev[0] == cell[0] + 1)
                                g1.fillRect(cellX + barStart, midY - moveX, barLength, halfRowHeight);
                            else
                            if(prev[0] == cell[0] - 1)
                                g1.fillRect(cellX, midY - moveX, barLength, halfRowHeight);
                            else
                            if(prev[1] == cell[1] + 1)
                                g1.fillRect(midX - moveX, cellY + barStart, halfRowHeight, barLength);
                            else
                            if(prev[1] == cell[1] - 1)
                                g1.fillRect(midX - moveX, cellY, halfRowHeight, barLength);
                        }
                        // The last entry gets the target marker instead of a bar toward a next
                        // cell.
                        if(n == pathLength - 1)
                        {
                            g1.setClip(0, 0, viewWidth, viewHeight);
                            pathEndMarker.draw(g1, midX, midY, Graphics.HCENTER | Graphics.VCENTER);
                        } else
                        {
                            short next[] = (short[])pathList.elementAt(n + 1);
                            if(next[0] == cell[0] + 1)
                                g1.fillRect(cellX + barStart, midY - moveX, barLength, halfRowHeight);
                            else
                            if(next[0] == cell[0] - 1)
                                g1.fillRect(cellX, midY - moveX, barLength, halfRowHeight);
                            else
                            if(next[1] == cell[1] + 1)
                                g1.fillRect(midX - moveX, cellY + barStart, halfRowHeight, barLength);
                            else
                            if(next[1] == cell[1] - 1)
                                g1.fillRect(midX - moveX, cellY, halfRowHeight, barLength);
                        }
                    }

                }
                if(selectedUnit != null)
                {
                    selectedUnit.draw(g1, camX, camY);
                    selectedUnit.drawOverlay(g1, camX, camY);
                }
                if(hintMarkerShown)
                    cursorHint.draw(g1, 0, camX + 12, camY + 12 + (animFrame % 2) * 2, Graphics.HCENTER | Graphics.VCENTER);
                if(hudShown)
                {
                    cursorSprite.draw(g1, camX + 12, camY + 12, Graphics.HCENTER | Graphics.VCENTER);
                    if(!hintDone && stage == 0 && (scriptStep == 41 || scriptStep == 45 || scriptStep == 52 || scriptStep == 59))
                        cursorHint.draw(g1, 0, camX + 12, camY + 12 + (animFrame % 2) * 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                int effectCount = effectList.size();
                for(int n = 0; n < effectCount; n++)
                {
                    Sprite effect = (Sprite)effectList.elementAt(n);
                    effect.drawAt(g1, camX, camY + effect.offsetY);
                }

                g1.setClip(0, 0, screenWidth, screenHeight);
                // With infoBoxSize 32 this is 4; the outline beside the terrain number is drawn only
                // when infoBoxSize is 24.
                int boxPadding = infoBoxSize - 24 >> 1;
                g1.setFont(GameUtil.smallFont);
                int boxWidth = 20 + GameUtil.glyphWidth;
                // terrainBoxLeft anchors the terrain box at the left or right edge. Each fadeStep moves it
                // 2 px left.
                int boxEdgeX = terrainBoxLeft ? 10 : screenWidth - 10;
                int boxX = boxEdgeX - fadeStep * 2;
                if(hudShown)
                {
                    Dialog.drawBox(g1, boxX, screenHeight - infoBoxSize, boxWidth + 1, infoBoxSize, 12, 0x216ac, 0x216ac, fadeStep, infoBoxSize);
                    int textX = boxX + 2;
                    int textY = screenHeight - (infoBoxSize + GameUtil.smallFont.getHeight() >> 1);
                    g1.setColor(0xff0000);
                    // cellNames and terrainDefense are indexed by terrain value, so both must cover
                    // every value terrainAt returns.
                    GameUtil.drawString(g1, cellNames[terrainAt(cursorCol, cursorRow)], textX, textY, 21);
                    String defenseText = "." + terrainDefense[terrainAt(cursorCol, cursorRow)];
                    int numberX = textX + (boxWidth - 2);
                    int numberY = textY + (GameUtil.smallFont.getHeight() >> 1);
                    GameUtil.drawNumber(g1, defenseText, numberX, numberY, 0, Graphics.RIGHT | Graphics.VCENTER);
                    if(boxPadding == 0)
                    {
                        g1.setColor(0);
                        g1.drawRect(numberX, numberY, 24, 24);
                    }
                    g1.setClip(0, 0, screenWidth, screenHeight);
                }
                int hoverHeight = GameUtil.fontHeight + 4 + GameUtil.padding((byte)1);
                int hoverWidth = GameUtil.glyphWidth * 2 + infoBoxSize;
                // This equals -3 * hoverBlink: at 0 the box starts at x 0, and each step places it
                // 3 px further off the left edge.
                int hoverX = 10 - (hoverBlink * 3 + 10);
                if(hudShown && hasHover)
                {
                    Dialog.drawBox(g1, hoverX, hoverOffset, hoverWidth, hoverHeight, 3, 0, 0, 0, 0);
                    g1.setFont(GameUtil.smallFont);
                    g1.setColor(65280);
                    if(hoverSide == 0)
                        hoverIcon.drawAnchored(g1, hoverX + 2, hoverOffset + (hoverHeight >> 1), 18);
                    else
                        enemyIcon.drawAnchored(g1, hoverX + 2, hoverOffset + (hoverHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                    GameUtil.drawOutlined(g1, hoverName, hoverX + 28, hoverOffset + 2, 0xff6e02, 0xffff00, 21);
                    // The unit-type name is drawn only when the hover name does not already end with
                    // it.
                    if(!hoverName.endsWith(unitNames[hoverKind]))
                        GameUtil.drawOutlined(g1, unitNames[hoverKind], hoverX + (hoverWidth - 2), hoverOffset + 2, 0xff6e02, 0xffff00, 25);
                    statIconA.draw(g1, 2, hoverX + 34, hoverOffset + hoverHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    GameUtil.drawNumber(g1, String.valueOf(hoverHp), hoverX + 44, hoverOffset + (hoverHeight - 2), 0, Graphics.RIGHT | Graphics.BOTTOM);
                    statIconB.draw(g1, 0, hoverX + (hoverWidth - 27), hoverOffset + hoverHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    GameUtil.drawNumber(g1, String.valueOf(hoverUnitLevel), hoverX + (hoverWidth - 3), hoverOffset + (hoverHeight - 2), 0, Graphics.RIGHT | Graphics.BOTTOM);
                    g1.setClip(0, 0, screenWidth, screenHeight);
                }
                // There are two comparison panels. The top one compares selectedUnit with the
                // chosen unit; the bottom one reverses the pair and sits at the bottom of the map
                // view.
                if(mode == 6 && targetUnits[targetIndex].state != 4)
                {
                    drawStats(g1, selectedUnit, targetUnits[targetIndex], 0, 0);
                    int lowerPanelTop = viewHeight - buttonsSprite.height - rowHeight + 2;
                    drawStats(g1, targetUnits[targetIndex], selectedUnit, lowerPanelTop, 1);
                }
                if(mode == 21)
                {
                    g1.setColor(0);
                    g1.fillRect(0, 0, screenWidth, panelSlide);
                    g1.fillRect(0, screenHeight - panelSlide, screenWidth, panelSlide);
                    if(cutsceneState == 1 && !exitRequested)
                        GameUtil.drawOutlined(g1, "\u63090\u952e\u8df3\u8fc7", viewCenterX, screenHeight - 35, 0xff6e02, 0xffff00, 18);
                }
            } else
            {
                String gameOverText = BaseCanvas.text(29);
                g1.setClip(0, 0, screenWidth, screenHeight);
                g1.setFont(GameUtil.smallFont);
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                if(messageState == 0)
                {
                    g1.setColor(0xffffff);
                    int textY = screenCenterY - GameUtil.smallFont.getHeight() / 2;
                    GameUtil.drawString(g1, gameOverText, screenCenterX, textY, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else
        {
            drawLoadingScreen(g1);
        }
        // Softkey hints are drawn at viewHeight, the bottom of the map view.
        if(isActiveScreen())
        {
            if(cancelEnabled)
                drawButton(g1, rightSoftKey, 1, viewHeight);
            if(confirmEnabled)
                drawButton(g1, leftSoftKey, 0, viewHeight);
            if(phase == 1 && (playerControlled[activeSide] == 0 || mode == 0) && mode != 11)
                drawButton(g1, leftSoftKey, 3, viewHeight);
        }
        if(bannerIn || bannerOut)
            drawGrid(g1, 1, bannerTimer);
    }

    /**
     * Draws a 1 px dark border, a 2 px light band and a dark interior; width and height need at least 6 for
     * the interior to exist.
     */
    public static void drawFrame(Graphics g1, int x, int y, int width, int height)
    {
        g1.setColor(0x424963);
        g1.fillRect(x, y, width, height);
        g1.setColor(0xf5e7b5);
        g1.fillRect(x + 1, y + 1, width - 2, height - 2);
        g1.setColor(0x424963);
        g1.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

    private void drawStats(Graphics g1, LevelInfo unit, LevelInfo opponent, int top, int panel)
    {
        int panelHeight = rowHeight - 2;
        g1.setColor(unit.side == 0 ? 0x780311 : 0x2155c);
        g1.fillRect(0, top, viewWidth, panelHeight);
        g1.setColor(0);
        g1.fillRect(0, panelHeight + top, viewWidth, 2);
        int x = 10;
        int iconY = panelHeight / 2 + top;
        for(int column = 0; column < 3; column++)
        {
            statIconA.draw(g1, column, x + 1, iconY, Graphics.LEFT | Graphics.VCENTER);
            x += statIconA.width + 2;
            int textTop = top + 1;
            int columnWidth = 0;
            // On wider screens, column widths scale from a 176 px layout, e.g. 61 * 240 / 176 = 83
            // for viewWidth 240. The last column takes the rest minus 20.
            if(column == 0)
            {
                if(screenWidth <= 120)
                    columnWidth = 54;
                else
                if(screenWidth <= 132)
                    columnWidth = 56;
                else
                    columnWidth = 61 * viewWidth / 176;
            } else
            if(column == 1)
            {
                if(screenWidth <= 120)
                    columnWidth = 25;
                else
                if(screenWidth <= 132)
                    columnWidth = 28;
                else
                    columnWidth = 47 * viewWidth / 176;
            } else
            {
                columnWidth = viewWidth - 20 - x;
            }
            int arrowSpan = panelHeight - 2;
            int textX = x + 1;
            // The first column's text, and all columns on screens wider than 132, shift 4 px
            // right.
            if(column == 0 || screenWidth > 132)
                textX += 4;
            int bonus = 0;
            String text;
            if(column == 0)
            {
                // In the second panel, the attack reads 0-0 when opponent cannot reach
                // unit's cell.
                if(panel != 0 && !opponent.canReach(unit.col, unit.row))
                {
                    text = "0-0";
                } else
                {
                    bonus = unit.attackBonus(opponent);
                    text = (unit.minAttack + bonus) + "-" + (unit.maxAttack + bonus);
                }
            } else
            if(column == 1)
            {
                text = String.valueOf(unit.defense + unit.defenseBonus());
            } else
            {
                text = String.valueOf(unit.hp);
            }
            GameUtil.drawPlain(g1, text, textX, textTop + 2, 1);
            // Only the attack column sets bonus, so the arrow shows the sign of the attack bonus.
            if(bonus > 0)
                arrowSprite.draw(g1, 0, screenWidth >> -9, textTop + animFrame + arrowSpan / 2, Graphics.LEFT | Graphics.VCENTER);
            else
            if(bonus < 0)
                arrowSprite.draw(g1, 1, screenWidth >> -9, textTop + animFrame + arrowSpan / 2, Graphics.LEFT | Graphics.VCENTER);
            x += columnWidth;
        }

    }
    public final void drawButton(Graphics graphics, int softKey, int frame, int y) {
        int x = 0;
        int anchor = 0;
        // Any other softKey draws at 0 with an anchor of 0.
        if (softKey == leftSoftKey) {
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (softKey == rightSoftKey) {
            x = screenWidth;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        }
        this.buttonsSprite.draw(graphics, frame, x, y, anchor);
    }
    public final LevelInfo findUnitAt(int col, int row, byte which, byte side) {
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            LevelInfo unit = (LevelInfo) this.unitList.elementAt(i);
            int unitCol;
            int unitRow;
            if (unit.state == 1) {
                unitCol = unit.destCol;
                unitRow = unit.destRow;
            } else {
                unitCol = unit.col;
                unitRow = unit.row;
            }
            if (col == unitCol && row == unitRow) {
                if (which == 0) {
                    if (unit.state != 3) {
                        // The first unit on the cell that is not in state 3 decides the result: a
                        // side mismatch gives null without checking any later unit.
                        return side == -1 || unit.side == side ? unit : null;
                    }
                } else if (which == 1 && unit.state == 3) {
                    return unit;
                }
            }
        }
        return null;
    }
    public final byte terrainAt(int col, int row) {
        // Values above 89 read the entry ten lower, e.g. 95 reads entry 85.
        if (this.tileMap[col][row] > 89) {
            return this.tileTerrain[this.currentLayer][this.tileMap[col][row] - 10];
        }
        return this.tileTerrain[this.currentLayer][this.tileMap[col][row]];
    }
    private void setSideColor(byte side, byte colour) {
        // Gives the side another palette colour, so the castles of that colour count as its own.
        this.colorSide[this.sideColor[side]] = -1;
        this.sideColor[side] = colour;
        this.colorSide[colour] = side;
    }
    private void clearMoves() {
        this.pathList = null;
        this.fillGrid(this.rangeMap, 0);
    }
    private void strikeUnit(LevelInfo unit) {
        this.addEffect(this.hitSprite, unit.x, unit.y, 0, 0, 1, 50);
        unit.flash(300);
    }
    private void endSideTurn() {
        this.noticeStep = 0;
        this.mode = 8;
        this.noticeTime = this.clock;
    }
    private void advanceTurn() {
        // Saves the outgoing side's cursor so it is restored when that side's turn comes round.
        this.sideCursor[this.activeSide][0] = (byte) this.cursorCol;
        this.sideCursor[this.activeSide][1] = (byte) this.cursorRow;
        this.activeSide = (byte)((this.activeSide + 1) % this.sideCount);
        if (this.playerControlled[this.activeSide] == 1) {
            // turnCount only counts turns that begin for a side whose playerControlled entry is 1.
            this.turnCount++;
        }
        // Walks backwards so that removal of the current unit, if remove() does it, does not skip
        // the next one.
        for (int i = unitList.size() - 1; i >= 0; i--) {
            LevelInfo unit = (LevelInfo) unitList.elementAt(i);
            if (unit.state == 3) {
                // Type 9 never counts down; other state-3 units lose one of their graveTurns per turn and
                // are removed on reaching 0.
                if (unit.type == 9 || --unit.graveTurns > 0) {
                    continue;
                }
                unit.remove();
                continue;
            }
            // Every other unit is reset to 0 first. setActionState(2) runs after setActionState(1), so a unit
            // on the active side ends in 2 even if its flag bit 1 also matches.
            unit.state = 0;
            if ((unit.flags & 1) != 0 && unit.ownerSide == activeSide) {
                unit.setActionState(1);
            }
            if (unit.side == activeSide) {
                unit.setActionState(2);
            }
        }
        // pathCache must hold at least blockedCells.length entries.
        for (int i = 0; i < blockedCells.length; i++) {
            pathCache[i] = 0;
        }
        if (playerControlled[activeSide] == 1) {
            moveCursor(sideCursor[activeSide][0], sideCursor[activeSide][1]);
        }
        cursorMoved = true;
        // playerControlled 0 marks a side whose moves come from the AI action queue.
        if (playerControlled[activeSide] == 0) {
            buildActionQueue();
        } else {
            LevelInfo.walkSpeed = LevelInfo.WALK_SPEED;
        }
        // skip sides that have nothing left to act with
        if (this.countUnits(-1, 0, this.activeSide) <= 0 && this.countMatches(this.activeSide) == 0) {
            // Recurses once per skipped side, so at least one side must still have a state-0 unit
            // or a match for this to end.
            this.advanceTurn();
        }
    }
    private int terrainValue(int col, int row) {
        return this.decodeCell(col, row, this.tileMap);
    }
    private int decodeCell(int col, int row, byte[][] grid) {
        if (grid[col][row] >= this.scrollOffset) {
            // Values below scrollOffset give -1. With scrollOffset 40, a cell of 46 decodes to 3
            // and 47 also to 3.
            return (grid[col][row] - this.scrollOffset) / 2;
        }
        return -1;
    }
    public static void drawGauge(Graphics graphics, int value, int max, int dir, Icon icon, int x, int y, int size) {
        int span;
        int thick;
        if (dir == 0) {
            span = icon.width;
            thick = icon.height;
        } else {
            span = icon.height;
            thick = icon.width;
        }
        int half = span / 2;
        // max must be nonzero. With span 40, value 10 and max 20: length 20, wobble offset
        // 40*10/80 = 5, start angle 180; the wobble falls to 0 when value equals max.
        int length = (span * value) / max;
        int offset = (span * (max - value)) / (max * 4);
        int angle = (360 * value) / max;
        int angleStep = (360 * size) / thick;
        for (int row = 0; row < thick; row++) {
            // The >> 10 rescales the sine product; angle advances by angleStep per row.
            int shift = (offset * BaseCanvas.sin(angle)) >> 10;
            if (dir == 0) {
                graphics.setClip(x + half - (length >> 1) + shift, y + row, length, 1);
                icon.draw(graphics, x + shift, y);
            } else {
                graphics.setClip(x + row, y + half - (length / 2) + shift, 1, length);
                icon.draw(graphics, x, y + shift);
            }
            angle += angleStep;
        }
    }
    private boolean isTerrainMatch(int col, int row, int side) {
        return this.terrainValue(col, row) == this.sideColor[side];
    }
    private int countMatches(int side) {
        int count = 0;
        for (int i = 0; i < this.reserveCount; i++) {
            if (this.isTerrainMatch(this.enemyCoords[i][0], this.enemyCoords[i][1], side)) {
                count++;
            }
        }
        return count;
    }
    private int countUnits(int type, int state, byte side) {
        int count = 0;
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            LevelInfo unit = (LevelInfo) this.unitList.elementAt(i);
            // A state of -1 matches every unit except those in state 3; any other value matches
            // that state exactly, so state-3 units are counted only when 3 is asked for. A type or
            // side of -1 matches all.
            if ((type != -1 && unit.type != type) || (state != -1 || unit.state == 3) && state != unit.state || side != -1 && unit.side != side) continue;
            count++;
        }
        return count;
    }
    private LevelInfo[] unitsActive(int type, int state, byte side) {
        Vector result = new Vector();
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            LevelInfo unit = (LevelInfo)this.unitList.elementAt(i);
            if (type != -1 && unit.type != type || (state != -1 || unit.state == 3) && state != unit.state || side != -1 && unit.side != side || unit.hp <= 0) continue;
            result.addElement(unit);
        }
        LevelInfo[] array = new LevelInfo[result.size()];
        result.copyInto(array);
        return array;
    }
    private LevelInfo[] unitsPlaced(int type, int state, byte side) {
        Vector result = new Vector();
        int size = this.unitList.size();
        for (int i = 0; i < size; i++) {
            LevelInfo unit = (LevelInfo)this.unitList.elementAt(i);
            if (type != -1 && unit.type != type || (state != -1 || unit.state == 3) && state != unit.state || side != -1 && unit.side != side || unit.row <= -1) continue;
            result.addElement(unit);
        }
        LevelInfo[] array = new LevelInfo[result.size()];
        result.copyInto(array);
        return array;
    }
    private void drawGrid(Graphics graphics, int kind, int colShift) {
        // Column insets shrink 16, 14, ... 2 across the eight columns; kind 0 fills those squares,
        // any other kind fills the rest of each cell and the area right of column 7 + colShift.
        for (int row = 0; row < barBand; row++) {
            int inset = 16;
            for (int col = 0; col < 8; col++) {
                graphics.setColor(0);
                if (kind == 0) {
                    graphics.fillRect((col + colShift) * 16, row * 16, inset, inset);
                } else {
                    graphics.fillRect((col + colShift) * 16 + inset, row * 16, 16 - inset, 16);
                    graphics.fillRect((col + colShift) * 16, row * 16 + inset, 16, 16 - inset);
                    graphics.fillRect((7 + colShift) * 16, row * 16, screenWidth - (7 + colShift) * 16, 16);
                }
                inset -= 2;
                if (inset > 0) continue;
                inset = 0;
            }
            if (kind != 0) continue;
            graphics.fillRect(0, row * 16, colShift * 16, 16);
        }
    }
    private static void drawFadeBands(Graphics graphics, int color, int position, int total, int dir, int orient, int x, int y, int width, int height) {
        int size;
        int offset;
        int step = (width >> 3) + 1;
        // Band i lags position by i, and each band fills over span steps. With width 64 and total
        // 15, step is 9 and span 8; at position 5 band 0 is 5 px and band 5 is empty.
        int span = total - 7;
        for (int i = 0; i < 8; i++) {
            int local = position - i;
            if (local < 0) {
                local = 0;
            }
            int filled = local >= span ? step : (step * local) / span;
            if (dir == 1) {
                offset = i * step + filled;
                size = step - filled;
            } else {
                offset = i * step;
                size = filled;
            }
            // Alpha scales with how much of the band is drawn, from 0 to 255 in the top byte.
            GameUtil.setAlpha(graphics, (255 * size / step) << 24 | color);
            if (orient == 0) {
                graphics.fillRect(x + offset, y, size, height);
                continue;
            }
            // Any orient other than 0 draws both the vertical and the horizontal band.
            graphics.fillRect(x + offset, y, size, height);
            graphics.fillRect(x, y + offset, width, size);
        }
    }
    private void buildActionQueue() {
        LevelInfo[] list = this.unitsPlaced(-1, 0, this.activeSide);
        this.actionQueue = new Vector(list.length);
        // insertion sort by type priority, then by hp
        for (int i = 0; i < list.length; i++) {
            int pos;
            for (pos = 0; pos < i; pos++) {
                LevelInfo existing = (LevelInfo)this.actionQueue.elementAt(pos);
                byte existingSort = unitPriority[existing.type];
                byte currentSort = unitPriority[list[i].type];
                // Sorted by ascending unitPriority, then ascending hp. A unit equal to an
                // existing one on both goes after it.
                if (currentSort < existingSort || currentSort == existingSort && list[i].hp < existing.hp) {
                    this.actionQueue.insertElementAt(list[i], pos);
                    break;
                }
            }
            // pos reaches i only when no earlier entry ranked higher, so the unit is appended.
            if (pos != i) continue;
            this.actionQueue.addElement(list[i]);
        }
        LevelInfo.walkSpeed = LevelInfo.AI_WALK_SPEED;
        this.subState = 0;
        this.aiState = 0;
    }
    private void updateAiState() throws Exception {
        if (this.aiState == 4) {
            if (this.attackTarget == null && this.moveTarget == null) {
                this.mode = 0;
                this.selectedUnit.endTurn();
                this.selectedUnit = null;
                this.aiState = 0;
            } else {
                this.aiState = 5;
                this.selectedUnit.markCells(this.rangeMap, this.selectedUnit.col, this.selectedUnit.row);
                this.cursorAnimated = true;
                this.busy = true;
                this.stateStart = this.clock;
                if (this.attackTarget != null) {
                    this.cursorSprite.setSequence(frames[1]);
                    this.moveCursor(this.attackTarget.col, this.attackTarget.row);
                } else if (this.moveTarget != null) {
                    this.moveCursor(this.moveTarget.col, this.moveTarget.row);
                }
            }
            this.hudShown = true;
            return;
        }
        if (this.aiState == 5) {
            // Holds on the target for 500 ms before resolving the hit or the move.
            if (this.clock - this.stateStart >= 500) {
                if (this.attackTarget != null) {
                    this.handleHit(this.selectedUnit, this.attackTarget);
                } else if (this.moveTarget != null) {
                    this.selectUnit(this.moveTarget, this.activeSide);
                    this.moveTarget = null;
                    this.aiState = 7;
                    this.selectedUnit.endTurn();
                }
                this.busy = false;
                this.cursorAnimated = false;
            }
            return;
        }
        if (this.aiState == 7) {
            if (this.focusUnit == null) {
                this.aiState = 0;
                this.mode = 0;
            }
            return;
        }
        if (this.aiState == 6) {
            if (this.clock - this.stateStart >= 1000) {
                this.attackTarget = null;
                this.aiState = 0;
                this.mode = 0;
            }
            return;
        }
        if (this.aiState == 2) {
            return;
        }
        if (this.aiState == 3) {
            // Sub-steps wait for the unit to reach a cell, then 100 ms, 200 ms and 200 ms, so the
            // cursor and path are shown before the move starts.
            if (this.subState == 0) {
                if (this.isCameraAt(this.selectedUnit.x + 12, this.selectedUnit.y + 12)) {
                    this.subState = 1;
                }
                this.stateStart = this.clock;
            } else if (this.subState == 1) {
                if (this.clock - this.stateStart >= 100) {
                    this.busy = true;
                    this.cursorAnimated = false;
                    this.subState = 2;
                    this.mode = 1;
                    this.stateStart = this.clock;
                }
            } else if (this.subState == 2) {
                if (this.clock - this.stateStart >= 200) {
                    this.cursorCol = this.targetCol;
                    this.cursorRow = this.targetRow;
                    this.cursorSprite.setPosition(this.targetCol * 24, this.targetRow * 24);
                    this.pathList = this.selectedUnit.findPath(this.selectedUnit.col, this.selectedUnit.row, this.cursorCol, this.cursorRow);
                    this.subState = 3;
                    this.stateStart = this.clock;
                }
            } else if (this.subState == 3 && this.clock - this.stateStart >= 200) {
                this.pathList = null;
                this.selectedUnit.moveTo(this.targetCol, this.targetRow, true);
                this.aiState = 2;
                this.subState = 0;
                this.mode = 2;
            }
        } else {
            // An empty queue ends the AI turn. A deferred blockingAlly acts before the queue head
            // and is not removed here.
            if (this.actionQueue.size() == 0) {
                this.actionQueue = null;
                this.endSideTurn();
                return;
            }
            LevelInfo unit = this.blockingAlly != null ? this.blockingAlly : (LevelInfo)this.actionQueue.elementAt(0);
            this.hasThreat = false;
            this.enemies = this.unitsPlaced(-1, -1, (byte)0);
            this.chooseTarget(unit);
            if (this.blockingAlly == null) {
                this.actionQueue.removeElement(unit);
            }
        }
    }
    private void chooseTarget(LevelInfo unit) {
        this.selectedUnit = unit;
        this.hudShown = true;
        fillGrid(this.rangeMap, 0);
        this.selectedUnit.markCells(this.rangeMap);
        this.busy = false;
        LevelInfo[] list = this.unitsPlaced(-1, -1, (byte)0);
        if (list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                // hasThreat is set once any placed side-0 unit has more than one attack target
                // from where it stands.
                if (this.hasThreat || list[i].row < 0 || list[i].attackTargets(list[i].col, list[i].row, 1, 5, (byte)0).length <= 1) continue;
                this.hasThreat = true;
            }
        }
        // Only a strictly higher score replaces the best, so on ties the earliest cell scanned
        // wins. If nothing beats -10000, targetCol and targetRow keep their old values.
        int bestScore = -10000;
        int cellCols = this.rangeMap.length;
        for (int col = 0; col < cellCols; col++) {
            int cellRows = this.rangeMap[col].length;
            for (int row = 0; row < cellRows; row++) {
                LevelInfo occupant;
                int score;
                // A cell is skipped when it is outside the overlay or held by another unit, unless
                // that unit is an idle ally of the same side and no ally is already being deferred
                // to.
                if (this.rangeMap[col][row] <= 0 || (occupant = this.findUnitAt(col, row, (byte)0, (byte)-1)) != null && occupant != unit && (this.blockingAlly != null || occupant.side != unit.side || occupant.state != 0)) continue;
                // Attacks are scored from every reachable cell unless attackInPlace() is true, in which
                // case only from the unit's own cell.
                if (!LevelInfo.attackInPlace() || occupant == unit) {
                    LevelInfo[] targets = unit.listMoves(col, row, (byte)0);
                    for (int i = 0; i < targets.length; i++) {
                        if ((score = this.scoreMove(unit, col, row, targets[i])) <= bestScore) continue;
                        this.moveTarget = null;
                        this.attackTarget = targets[i];
                        bestScore = score;
                        this.targetCol = col;
                        this.targetRow = row;
                    }
                }
                if ((score = this.scoreMove(unit, col, row, null)) <= bestScore) continue;
                this.attackTarget = null;
                this.moveTarget = null;
                bestScore = score;
                this.targetCol = col;
                this.targetRow = row;
            }
        }
        this.blockingAlly = null;
        LevelInfo occupant = this.findUnitAt(this.targetCol, this.targetRow, (byte)0, (byte)-1);
        // Returns without moving; updateAiState then runs chooseTarget for the ally first and
        // keeps the current unit in the queue.
        if (occupant != null && occupant != unit) {
            // the chosen cell is taken by an idle ally: let that one act first
            this.blockingAlly = occupant;
            this.aiState = 0;
            return;
        }
        this.moveCursor(unit.col, unit.row);
        this.lastUnit = unit;
        this.aiState = 3;
    }
    /**
     * Higher is better. An attack adds 2 x attackValue, or 1.5 x attackValue minus the target's
     * reply when the target is exposed, plus 180 for type 13 and 120 otherwise.
     */
    private int scoreMove(LevelInfo unit, int col, int row, LevelInfo target) {
        int score = 0;
        if (target != null) {
            if (!target.canReach(col, row)) {
                score += unit.attackValue(col, row, target) * 2;
            } else {
                score += unit.attackValue(col, row, target) * 3 / 2 - target.attackValue(col, row, unit);
            }
            score += target.type == 13 ? 180 : 120;
        } else {
            // Units with hp above 30 are drawn toward enemies; with exactly 30 neither this nor
            // the distance bonus below applies.
            if (unit.hp > 30) {
                if (col == unit.col && row == unit.row) {
                    score += this.hasThreat ? 15 : 0;
                }
                if (this.hasThreat) {
                    for (int i = 0; i < this.enemies.length; i++) {
                        // Each enemy within Manhattan distance 10 adds 10 - dist, e.g. one at
                        // distance 4 adds 6.
                        int dist = Math.abs(col - this.enemies[i].col) + Math.abs(row - this.enemies[i].row);
                        if (dist >= 11) continue;
                        score -= dist;
                        score += 10;
                    }
                } else if (this.enemies.length > 0) {
                    score -= Math.abs(col - this.enemies[0].col) + Math.abs(row - this.enemies[0].row);
                    score += 80;
                }
            }
        }
        score += moveCost[this.terrainAt(col, row)];
        if (unit.hp < 30) {
            // MOVE_POINTS must not be 1. Moving 3 cells with a range of 5 adds 20*3/4 = 15.
            score += 20 * (Math.abs(col - unit.col) + Math.abs(row - unit.row)) / (LevelInfo.MOVE_POINTS[unit.type] - 1);
        }
        return score;
    }
    private Dialog createMessage(String text, byte speaker, byte direction) {
        Dialog dialog = new Dialog((byte) 7, 12);
        int height = GameUtil.fontHeight * 3;
        dialog.setText(text, screenWidth, height, speaker);
        // y is taken from the direction before it is remapped: 2 and 3 use half of viewHeight, and
        // become directions 1 and -1 with alignment 1.
        int y = direction > 1 ? (viewHeight >> 1) - height : viewHeight - height;
        if (direction == 2) {
            direction = 1;
            dialog.alignment = 1;
        } else if (direction == 3) {
            direction = -1;
            dialog.alignment = 1;
        }
        dialog.direction = direction;
        dialog.setPosition(0, y, 0);
        BaseCanvas.dialogStack.push(dialog);
        return dialog;
    }
    private Dialog createLabel(String title, String text, int areaHeight, int timer) {
        return this.createLabelAt(title, text, areaHeight, -1, timer);
    }
    private Dialog createLabelAt(String title, String text, int areaHeight, int height, int timer) {
        Dialog dialog = new Dialog((byte) 10, 12);
        dialog.setText(title, text, screenWidth, height);
        dialog.setPosition(viewCenterX, areaHeight / 2, 3);
        Dialog.owner = this;
        // A timer below -10 starts the title one height lower and uses the positive value; -10 to
        // -1 are kept as given.
        if (timer < -10) {
            dialog.offsetY += dialog.height;
            dialog.timer = -timer;
        } else {
            dialog.timer = timer;
        }
        return dialog;
    }
    private void startScene() throws Exception {
        if (this.messageState == 0) {
            this.fadeStep = 0;
            this.inputEnabled = false;
            this.levelNameLabel = this.createLabel(null, this.levelName, this.viewHeight, 2000);
            this.levelNameLabel.setPosition(this.viewCenterX, this.viewCenterY, 3);
            this.levelNameLabel.offsetY -= this.levelNameLabel.height;
            this.levelNameLabel.dirty = true;
            this.bannerActive = true;
            this.bannerOut = true;
            this.bannerTimer = -7;
        }
        // Stages 0, 3 to 10 read units[0], so it must exist there; a stage above 10 sets none of
        // the per-stage fields.
        if (this.stage == 0) {
            this.difficulty = 0;
            this.sideGold[0] = 20;
            LevelInfo.walkSpeed = 4;
            this.maxStep = 4;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 1) {
            this.difficulty = 1;
            this.maxStep = 12;
            this.bannerActive = false;
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 2) {
            this.difficulty = 0;
            this.bannerActive = false;
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 3) {
            this.difficulty = 1;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 4) {
            this.difficulty = 1;
            LevelInfo.walkSpeed = 4;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 5) {
            this.difficulty = 1;
            LevelInfo.walkSpeed = 4;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.bannerActive = false;
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 6) {
            this.bannerActive = false;
            this.hudShown = false;
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 7) {
            this.bannerActive = false;
            this.queueStep(this.units[0].col, this.units[0].row);
            this.setCameraCell(this.units[0].col, this.units[0].row);
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 8) {
            this.bannerActive = false;
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.queueStep(this.units[0].col, this.units[0].row);
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 9) {
            this.bannerActive = false;
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.queueStep(this.units[0].col, this.units[0].row);
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
        if (this.stage == 10) {
            this.bannerActive = false;
            this.moveCursor(this.units[0].col, this.units[0].row);
            this.queueStep(this.units[0].col, this.units[0].row);
            this.hudShown = false;
            this.scriptStep = 0;
            return;
        }
    }

    // Advances the scripted sequence of the current stage by one step.
    private void runScript() throws Exception {
        // wait until the step's delay has run out
        if (this.scriptDelay > 0) {
            this.scriptDelay--;
            // The step runs in the same call that brings the scriptDelay to 0. For example, scriptDelay
            // = 5 makes four calls return, and the fifth call decrements to 0 and runs the next
            // step. A scriptDelay of 1 costs no waiting call at all.
            if (this.scriptDelay > 0)
                return;
        }
        if (this.gameOver) {
            // The ending is started only once, because scriptStep becomes 1 here. Later calls
            // with gameOver set skip this block and return without running any scripted step.
            if (this.scriptStep == 0) {
                this.endingPending = true;
                this.endCounter = 0;
                this.mode = 11;
                this.scriptStep = 1;
            }
            return;
        }
        // While phase is anything other than PHASE_MAP the script is paused, but the scriptDelay above has
        // already been ticked. A long delay can therefore run out during the pause.
        if (this.phase != PHASE_MAP)
            return;
        // endSequence sets scriptStep to -1, which stops every scripted step from then on. The
        // scriptDelay still counts down because it is handled above this test.
        if (this.scriptStep != -1) {
            // wait until the camera has reached the queued tile
            if (this.pendingCol != -1) {
                // The tile wait comes after the scriptDelay check, so a step queued with both must
                // pass the countdown and the camera arrival. Until isCameraAtCell holds, no scripted
                // step runs and scriptStep stays put.
                if (!this.isCameraAtCell(this.pendingCol, this.pendingRow))
                    return;
                this.pendingCol = -1;
                this.pendingRow = -1;
            }
            // Starts true and is cleared when the run must be abandoned. resetState then takes the
            // place of the scripted step for this call.
            boolean mayRun = true;
            if (this.stage == 2 && this.stage == 1) {
                if (this.countUnits(-1, -1, (byte) 0) == 0) {
                    mayRun = false;
                }
            } else if (this.mode != 11) {
                // Outside mode 11, any of the first unitCounts[0] entries of group 0 being in
                // state 3 abandons the script through resetState instead of running this step.
                for (int i = 0; i < this.unitCounts[0]; i++) {
                    if (this.unitsBySide[0][i].state == 3) {
                        mayRun = false;
                        break;
                    }
                }
                // In stage 9, once past step 10, a turnCount above 30 also abandons the script.
                // beginChapter zeroes turnCount for that stage because nextChapter is set to 6 first.
                if (this.stage == 9 && this.scriptStep > 10 && this.turnCount > 30)
                    mayRun = false;
            }
            if (!mayRun) {
                resetState();
                return;
            }
            if (stage == 0) {
                // Each stage is a switch on scriptStep. A case that ends in return without
                // changing scriptStep is a poll that repeats on every call until its condition
                // holds. A scriptStep value with no case does nothing and is never advanced here.
                switch (scriptStep) {
                    case 0:
                        scriptStep++;
                        break;
                    case 1:
                        host.show(levelNameLabel);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 2:
                        bannerActive = true;
                        scriptDelay = 30;
                        scriptStep++;
                        break;
                    case 3:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 4:
                        leftUnit.moveTo(9, 4, false);
                        scriptDelay = 38;
                        scriptStep++;
                        break;
                    case 5:
                        createMessage(text(0x81), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 6:
                        createMessage(text(0x82), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 7:
                        createMessage(text(0x83), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 8:
                        createMessage(text(0x84), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 9:
                        createMessage(text(0x85), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 10:
                        createMessage(text(0x86), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 11:
                        createMessage(text(0x87), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 12:
                        createMessage(text(0x88), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 13:
                        createMessage(text(0x89), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 14:
                        createMessage(text(0x8A), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 15:
                        createMessage(text(0x8B), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 16:
                        leftUnit.moveTo(9, 15, false);
                        scriptDelay = 35;
                        scriptStep++;
                        break;
                    case 17:
                        createMessage(text(0x8C), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 18:
                        rightUnit.moveTo(9, 4, false);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 19:
                        createMessage(text(0x8D), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 20:
                        createMessage(text(0x8E), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 21:
                        createMessage(text(0x8F), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 22:
                        createMessage(text(0x90), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 23:
                        rightUnit.moveTo(9, 12, false);
                        scriptDelay = 30;
                        scriptStep++;
                        break;
                    case 24:
                        // scriptStep is not changed here, so this step repeats on every call
                        // until other code moves it on. The step after it then polls cutsceneState.
                        skipCutscene();
                        return;
                    case 25:
                        if (cutsceneState == 0) {
                            nextChapter = 0;
                            beginChapter((byte) 1);
                            scriptStep++;
                        }
                        return;
                    case 26:
                        // beginChapter cleared confirmed, so this waits for a fresh confirmation
                        // after the phase began. queueStep then advances scriptStep and the next
                        // step waits for the cursor.
                        if (confirmed) {
                            scriptDelay = 5;
                            queueStep(11, 6);
                        }
                        return;
                    case 27:
                        bannerActive = true;
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 28:
                        centerUnit.moveTo(9, 5, false);
                        scriptDelay = 30;
                        scriptStep++;
                        break;
                    case 29:
                        createMessage(text(0x91), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 30:
                        createMessage(text(0x92), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 31:
                        createMessage(text(0x93), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 32:
                        centerUnit.moveTo(9, -1, false);
                        scriptDelay = 25;
                        scriptStep++;
                        break;
                    case 33:
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 34:
                        maxStep = 12;
                        LevelInfo.walkSpeed = LevelInfo.WALK_SPEED;
                        mode = 0;
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 35:
                        createMessage(text(0x94), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 36:
                        createMessage(text(0x95), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 37:
                        // scriptStep is left at 37 with no scriptDelay, so the label is built and
                        // shown again on each call until other code moves scriptStep on.
                        // setReturnTo(this) ties the dialog to this canvas, unlike the hint labels
                        // below, which get a null return target.
                        tutorialDialog = createLabel(null, text(0x96), viewHeight, -1);
                        tutorialDialog.enableKey((byte) 0, true);
                        tutorialDialog.offsetY += tutorialDialog.inset;
                        tutorialDialog.choice = 3;
                        tutorialDialog.setReturnTo(this);
                        host.show(tutorialDialog);
                        break;
                    case 38:
                        createMessage(text(0x98), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        queueStep(10, 7);
                        break;
                    case 39:
                        tutorialDialog =
                                createLabel(null, text(0x97), viewHeight >> 1, -1);
                        hintDone = false;
                        tutorialDialog.enableKey((byte) 0, true);
                        tutorialDialog.choice = 1;
                        tutorialDialog.setReturnTo(null);
                        scriptStep++;
                        break;
                    case 40:
                        // This step sets a scriptDelay but does not advance scriptStep, so once the
                        // delay runs out it shows the dialog again. Moving past it is left to
                        // other code, as with steps 41 and 46.
                        host.show(tutorialDialog);
                        inputEnabled = true;
                        hudShown = true;
                        // Each coordinate is 24 times the tile tested in the next step: 288 =
                        // 12*24 and 192 = 8*24 match cursorCol 12, cursorRow 8. The same holds for
                        // (264, 144) and (11, 6), (264, 192) and (11, 8), and (264, 168) and (11,
                        // 7).
                        cursorHint.setPosition(288, 192);
                        scriptDelay = 10;
                        break;
                    case 41:
                        // the hint is done once the cursor stands on the marked tile
                        if (cursorCol == 12 && cursorRow == 8) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 42:
                        createMessage(text(0x99), (byte) 2, (byte) -1);
                        hudShown = false;
                        inputEnabled = false;
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 43:
                        tutorialDialog =
                                createLabel(null, text(0x97), viewHeight >> 1, -1);
                        hintDone = false;
                        tutorialDialog.enableKey((byte) 0, true);
                        tutorialDialog.choice = 1;
                        tutorialDialog.setReturnTo(null);
                        scriptStep++;
                        break;
                    case 44:
                        host.show(tutorialDialog);
                        cursorHint.setPosition(264, 144);
                        inputEnabled = true;
                        hudShown = true;
                        scriptDelay = 10;
                        break;
                    case 45:
                        if (cursorCol == 11 && cursorRow == 6) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 46:
                        return;
                    case 47:
                        // Holds the script while dyingUnit is set. The hudShown and inputEnabled
                        // flags raised when the hint was shown are only cleared after that.
                        if (dyingUnit != null) {
                            return;
                        }
                        hudShown = false;
                        inputEnabled = false;
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 48:
                        createMessage(text(0x9A), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 49:
                        createMessage(text(0x9B), (byte) 2, (byte) 1);
                        queueStep(13, 8);
                        scriptDelay = 10;
                        break;
                    case 50:
                        tutorialDialog =
                                createLabel(null, text(0x97), viewHeight >> 1, -1);
                        hintDone = false;
                        tutorialDialog.enableKey((byte) 0, true);
                        tutorialDialog.choice = 1;
                        tutorialDialog.setReturnTo(null);
                        scriptStep++;
                        break;
                    case 51:
                        cursorHint.setPosition(264, 192);
                        host.show(tutorialDialog);
                        inputEnabled = true;
                        hudShown = true;
                        scriptDelay = 10;
                        break;
                    case 52:
                        if (cursorCol == 11 && cursorRow == 8) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 53:
                        return;
                    case 54:
                        if (dyingUnit != null) {
                            return;
                        }
                        scriptDelay = 15;
                        hudShown = false;
                        inputEnabled = false;
                        scriptStep++;
                        break;
                    case 55:
                        // Set before the message, so cursorUnit is limited for the rest of this
                        // stage's script.
                        cursorUnit.movePoints = 0;
                        createMessage(text(0x9C), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 56:
                        queueStep(8, 7);
                        scriptDelay = 5;
                        break;
                    case 57:
                        tutorialDialog =
                                createLabel(null, text(0x97), viewHeight >> 1, -1);
                        hintDone = false;
                        tutorialDialog.enableKey((byte) 0, true);
                        tutorialDialog.choice = 1;
                        tutorialDialog.setReturnTo(null);
                        scriptStep++;
                        break;
                    case 58:
                        cursorHint.setPosition(264, 168);
                        host.show(tutorialDialog);
                        inputEnabled = true;
                        hudShown = true;
                        scriptDelay = 10;
                        break;
                    case 59:
                        if (cursorCol == 11 && cursorRow == 7) {
                            hintDone = true;
                        } else {
                            hintDone = false;
                        }
                        return;
                    case 60:
                        return;
                    case 61:
                        if (dyingUnit != null) {
                            return;
                        }
                        scriptDelay = 15;
                        hudShown = false;
                        inputEnabled = false;
                        scriptStep++;
                        break;
                    case 62:
                        createMessage(text(0x9D), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 63:
                        createMessage(text(0x9E), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 64:
                        // tutorialActive is cleared before endSequence runs, so it is already false when
                        // the ending label is shown.
                        tutorialActive = false;
                        endSequence();
                        break;
                }
            } else if (stage == 1) {
                switch (scriptStep) {
                    case 0:
                        currentLayer = 1;
                        scriptStep++;
                        break;
                    case 1:
                        host.show(levelNameLabel);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 2:
                        bannerActive = true;
                        scriptDelay = 30;
                        // Stage 1 runs 0 to 2, then jumps to 64 through 80. Step 80 returns to 3,
                        // and 3 to 7 continue at 13 through 18. Steps 8 to 12 and 73 to 75 are
                        // never visited by this ordering.
                        scriptStep = 64;
                        break;
                    case 3:
                        queueStep(6, 3);
                        scriptDelay = 25;
                        break;
                    case 4:
                        queueStep(11, 8);
                        scriptDelay = 25;
                        break;
                    case 5:
                        queueStep(17, 5);
                        scriptDelay = 25;
                        break;
                    case 6:
                        queueStep(11, 16);
                        scriptDelay = 25;
                        break;
                    case 7:
                        scriptDelay = 10;
                        // Skips straight to 13. Steps 8 to 12 have no case in this stage.
                        scriptStep = 13;
                        break;
                    case 13:
                        createMessage(text(0xA4), (byte) 3, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 14:
                        createMessage(text(0xA5), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 15:
                        showObjective();
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 16:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            scriptDelay = 10;
                            scriptStep++;
                        }
                        return;
                    case 17:
                        createMessage(text(0xA6), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 18:
                        endSequence();
                        break;
                    case 19:
                        // Retry entry: resetTurn, then back to the wait at step 16. That wait
                        // calls no showObjective; it only polls countUnits.
                        resetTurn();
                        scriptStep = 16;
                        break;
                    case 20:
                        // Steps 20 to 26 each show one item and then return to 19, so every path
                        // through them ends in resetTurn and the wait at 16.
                        createMessage(text(0xF7), (byte) 10, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 21:
                        scriptStep = 19;
                        break;
                    case 22:
                        createMessage(text(0xF8), (byte) 10, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 23:
                        scriptStep = 19;
                        break;
                    case 24:
                        createMessage(text(0xF9), (byte) 10, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 25:
                        host.show(createLabel(null, text(0xFA), viewHeight, 1000));
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 26:
                        // Adds 3 to the first item count of units[0] on this path before the retry at
                        // 19. Each pass through 24 to 26 adds it again.
                        units[0].counts[0] += 3;
                        scriptStep = 19;
                        break;
                    case 64:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 65:
                        scriptStep++;
                        break;
                    case 66:
                        scriptDelay = 5;
                        queueStep(9, 2);
                        break;
                    case 67:
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 68:
                        createMessage(text(0x9F), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 69:
                        createMessage(text(0xA0), (byte) 8, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 70:
                        createMessage(text(0xA1), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 71:
                        leftUnit.moveTo(9, 4, false);
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 72:
                        createMessage(text(0xA2), (byte) 3, (byte) -1);
                        scriptDelay = 5;
                        scriptStep = 76;
                        break;
                    case 76:
                        createMessage(text(0xA3), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 77:
                        skipCutscene();
                        return;
                    case 78:
                        if (cutsceneState == 0) {
                            nextChapter = 1;
                            beginChapter((byte) 0);
                            scriptStep++;
                        }
                        return;
                    case 79:
                        if (confirmed) {
                            scriptDelay = 5;
                            queueStep(9, 2);
                        }
                        return;
                    case 80:
                        scriptDelay = 5;
                        // Returns to step 3, which starts the cursor tour 3 to 7 that leads into
                        // the messages at 13.
                        scriptStep = 3;
                        break;
                }
            } else if (stage == 2) {
                switch (scriptStep) {
                    case 0:
                        currentLayer = 0;
                        scriptStep++;
                        break;
                    case 1:
                        host.show(levelNameLabel);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 2:
                        bannerActive = true;
                        scriptDelay = 30;
                        scriptStep++;
                        break;
                    case 3:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 4:
                        if (cutsceneState == 1) {
                            scriptStep++;
                            scriptDelay = 5;
                        }
                        return;
                    case 5:
                        createMessage(text(0xA7), (byte) 3, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 6:
                        queueStep(12, 8);
                        scriptDelay = 20;
                        break;
                    case 7:
                        createMessage(text(0xA8), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 8:
                        queueStep(9, 12);
                        createMessage(text(0xA9), (byte) 3, (byte) -1);
                        scriptDelay = 15;
                        break;
                    case 9:
                        centerUnit.moveTo(6, 12, false);
                        scriptDelay = 25;
                        scriptStep++;
                        break;
                    case 10:
                        queueStep(12, 10);
                        centerUnit.moveTo(12, 10, false);
                        scriptDelay = 32;
                        break;
                    case 11: {
                        // A unit must stand at tile (11, 10) when this runs, because the result is
                        // used at once. Step 10 moved centerUnit to (12, 10), next to it.
                        LevelInfo unit = findUnitAt(11, 10, (byte) 0, (byte) -1);
                        unit.flash(400);
                        addEffect(sparkSprite, unit.x, unit.y, 0, 0, 2, 50);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    }
                    case 12: {
                        // Looked up again rather than kept from step 11, so the unit must still be
                        // at (11, 10) after the scriptDelay.
                        LevelInfo unit = findUnitAt(11, 10, (byte) 0, (byte) -1);
                        // Both effects read the unit's position before remove is called.
                        addEffect(hitSprite, unit.x, unit.y, 0, 0, 1, 50);
                        addEffect(smokeSprite, unit.x, unit.y, 0, -3, 1, 100);
                        unit.remove();
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    }
                    case 13:
                        leftUnit.flash(400);
                        addEffect(sparkSprite, leftUnit.x,
                                  leftUnit.y, 0, 0, 2, 50);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 14:
                        createMessage(text(0xAA), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 15:
                        createMessage(text(0xAB), (byte) 9, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 16:
                        createMessage(text(0xAC), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 17:
                        createMessage(text(0xAD), (byte) 9, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 18:
                        createMessage(text(0xAE), (byte) 3, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 19:
                        createMessage(text(0xAF), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 20:
                        leftUnit.moveTo(19, 9, false);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 21:
                        createMessage(text(0xB0), (byte) 3, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 22:
                        createMessage(text(0xB1), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 23:
                        createMessage(text(0xB2), (byte) 3, (byte) 1);
                        leftUnit.remove();
                        // Cleared after removal; no later stage 2 step uses leftUnit.
                        leftUnit = null;
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 24:
                        scriptStep++;
                        break;
                    case 25:
                        skipCutscene();
                        return;
                    case 26:
                        if (cutsceneState == 0) {
                            hintMarkerShown = true;
                            // 168 = 7*24 matches queueStep(7, 0) in step 27, the tile that step 31
                            // checks.
                            cursorHint.setPosition(168, 0);
                            scriptStep++;
                        }
                        return;
                    case 27:
                        queueStep(7, 0);
                        scriptDelay = 30;
                        break;
                    case 28:
                        createMessage(text(0xB3), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 29:
                        queueStep(units[0].col, units[0].row);
                        scriptDelay = 30;
                        break;
                    case 30:
                        showObjective();
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 31: {
                        // A unit in state 2 at (7, 0) is taken out of play. The unit with id 15 is moved to
                        // row -1 and kept as centerUnit instead of being removed.
                        LevelInfo unit = findUnitAt(7, 0, (byte) 0, (byte) 0);
                        if (unit != null
                            && unit.state == 2) {
                            if (unit.id != 15) {
                                unit.remove();
                            } else {
                                unit.setPosition(7, -1);
                                // centerUnit now refers to the id 15 unit whose row is checked
                                // just below.
                                centerUnit = unit;
                            }
                        }
                        // The stage finishes when countUnits(-1, -1, 1) reaches 0, or when
                        // countUnits(-1, -1, 0) is exactly 1 and centerUnit stands on row -1.
                        // centerUnit must be non-null whenever the first count is non-zero and the
                        // second is 1.
                        if (countUnits(-1, -1, (byte) 1) != 0
                            && (countUnits(-1, -1, (byte) 0) != 1 || centerUnit.row != -1)) {
                            return;
                        }
                        hudShown = false;
                        inputEnabled = false;
                        scriptDelay = 30;
                        scriptStep++;
                        hintMarkerShown = false;
                        return;
                    }
                    case 32:
                        endSequence();
                        break;
                    case 41:
                        resetTurn();
                        // Retry entry for stage 2: resetTurn, then back to the polling step 31.
                        scriptStep = 31;
                        break;
                    case 42:
                        createMessage(text(0xFB), (byte) 10, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 43:
                        // Steps 42 and 43 show one message and then hand over to the retry at 41.
                        scriptStep = 41;
                        break;
                }
            } else if (stage == 3) {
                switch (scriptStep) {
                    case 0:
                        hintMarkerShown = false;
                        currentLayer = 1;
                        scriptStep++;
                        break;
                    case 1:
                        host.show(levelNameLabel);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 2:
                        maxStep = 12;
                        bannerActive = true;
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 3:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 4:
                        if (cutsceneState == 1) {
                            scriptStep++;
                            scriptDelay = 5;
                        }
                        return;
                    case 5:
                        centerUnit.moveTo(10, 4, false);
                        scriptDelay = 25;
                        scriptStep++;
                        break;
                    case 6:
                        createMessage(text(0xB4), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 7:
                        createMessage(text(0xB5), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 8:
                        createMessage(text(0xB6), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 9:
                        createMessage(text(0xB7), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 10:
                        createMessage(text(0xB8), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 11:
                        createMessage(text(0xB9), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 12:
                        leftUnit.moveTo(9, 4, false);
                        scriptDelay = 25;
                        scriptStep++;
                        break;
                    case 13:
                        createMessage(text(0xBA), (byte) 1, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 14:
                        createMessage(text(0xBB), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 15:
                        createMessage(text(0xBC), (byte) 5, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 16:
                        cursorUnit.moveTo(10, 6, false);
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 17:
                        createMessage(text(0xBD), (byte) 5, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 18:
                        createMessage(text(0xBE), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 19:
                        createMessage(text(0xBF), (byte) 5, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 20:
                        createMessage(text(0xC0), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 21:
                        createMessage(text(0xC1), (byte) 5, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 22:
                        createMessage(text(0xC2), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 23:
                        skipCutscene();
                        return;
                    case 24:
                        if (cutsceneState == 0) {
                            scriptStep++;
                        }
                        return;
                    case 25:
                        // nextChapter is set before beginChapter, which reads it. queueStep then
                        // advances scriptStep, and the return skips the rest.
                        nextChapter = 3;
                        beginChapter((byte) 1);
                        queueStep(9, 17);
                        return;
                    case 26:
                        if (confirmed) {
                            // Only after confirmation is maxStep lowered to 4; step 32 raises it
                            // back to 12.
                            maxStep = 4;
                            scriptDelay = 5;
                            scriptStep++;
                        }
                        return;
                    case 27:
                        bannerActive = true;
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 28:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 29:
                        // Each of these cursor moves advances scriptStep through queueStep, so
                        // the 35-call delay and the tile wait both apply to the next step.
                        queueStep(0, 5);
                        scriptDelay = 35;
                        break;
                    case 30:
                        queueStep(18, 4);
                        scriptDelay = 35;
                        break;
                    case 31:
                        createMessage(text(0xC3), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 32:
                        createMessage(text(0xC4), (byte) 1, (byte) 1);
                        scriptDelay = 5;
                        maxStep = 12;
                        scriptStep++;
                        break;
                    case 33:
                        queueStep(0, 13);
                        scriptDelay = 35;
                        break;
                    case 34:
                        // Two units are created at (0, 13). Only the second is kept, as rightUnit,
                        // and its health is set to 20 after the move is ordered.
                        LevelInfo.create((byte) 1, (byte) 0, 0, 13, (byte) 24).moveTo(4, 17, false);
                        rightUnit = LevelInfo.create((byte) 6, (byte) 0, 0, 13, (byte) 25);
                        rightUnit.moveTo(5, 16, false);
                        rightUnit.hp = 20;
                        scriptDelay = 28;
                        scriptStep++;
                        break;
                    case 35:
                        queueStep(7, 17);
                        scriptDelay = 20;
                        break;
                    case 36:
                        // Skips step 37, which has no case here.
                        scriptStep = 38;
                        break;
                    case 38:
                        createMessage(text(0xC5), (byte) 1, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 39:
                        createMessage(text(0xC6), (byte) 4, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 40:
                        createMessage(text(0xC7), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 41:
                        createMessage(text(0xC8), (byte) 4, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 42:
                        skipCutscene();
                        return;
                    case 43:
                        if (cutsceneState == 0) {
                            // maxStep is set here as well as in showObjective.
                            maxStep = 12;
                            showObjective();
                            scriptStep++;
                        }
                        return;
                    case 44:
                        // Returns straight after queueStep, which has already advanced scriptStep
                        // to the polling step 45.
                        queueStep(9, 17);
                        scriptDelay = 15;
                        return;
                    case 45:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            scriptDelay = 30;
                            scriptStep++;
                        }
                        return;
                    case 46:
                        endSequence();
                        break;
                }
            } else if (stage == 4) {
                switch (scriptStep) {
                    case 0:
                        currentLayer = 0;
                        scriptStep++;
                        break;
                    case 1:
                        host.show(levelNameLabel);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 2:
                        maxStep = 12;
                        bannerActive = true;
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 3:
                        maxStep = 12;
                        showObjective();
                        scriptStep++;
                        break;
                    case 4:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            hudShown = false;
                            scriptDelay = 30;
                            scriptStep++;
                        }
                        return;
                    case 5:
                        endSequence();
                        break;
                    case 21:
                        resetTurn();
                        // Retry entry for stage 4: resetTurn, then step 3 calls showObjective again and
                        // the poll at 4 starts over.
                        scriptStep = 3;
                        break;
                    case 22:
                        createMessage(text(0xFC), (byte) 10, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 23:
                        host.show(createLabel(null, text(0xFD), viewHeight, 1000));
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 24:
                        // Adds 500 to sideGold[0] on this path before the retry. Each pass
                        // through 22 to 24 adds it again.
                        sideGold[0] += 500;
                        scriptStep = 21;
                        break;
                }
            } else if (stage == 5) {
                switch (scriptStep) {
                    case 0:
                        currentLayer = 1;
                        scriptStep++;
                        break;
                    case 1:
                        host.show(levelNameLabel);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 2:
                        bannerActive = true;
                        scriptDelay = 20;
                        // Stage 5 jumps 2 to 27, then 28 to 45, then the poll at 46 to 64. The
                        // steps in between have no case here.
                        scriptStep = 27;
                        break;
                    case 27:
                        createMessage(text(0xC9), (byte) 0, (byte) 1);
                        scriptStep++;
                        scriptDelay = 5;
                        break;
                    case 28:
                        createMessage(text(0xCA), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep = 45;
                        break;
                    case 45:
                        showObjective();
                        scriptStep++;
                        break;
                    case 46:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            hudShown = false;
                            scriptDelay = 30;
                            scriptStep = 64;
                        }
                        return;
                    case 64:
                        endSequence();
                        break;
                }
            } else if (stage == 6) {
                switch (scriptStep) {
                    case 0:
                        host.show(levelNameLabel);
                        currentLayer = 1;
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 1:
                        bannerActive = true;
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 2:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 3:
                        // Unlike stages 2 and 3, this wait sets no scriptDelay, so step 4 runs on the
                        // next call after cutsceneState becomes 1.
                        if (cutsceneState == 1) {
                            scriptStep++;
                        }
                        return;
                    case 4:
                        scriptStep++;
                        break;
                    case 5:
                        queueStep(5, 9);
                        scriptDelay = 15;
                        break;
                    case 6:
                        // maxStep is lowered to 4 for the cursor tour and raised back to 12 at
                        // step 15 after confirmation.
                        maxStep = 4;
                        queueStep(1, 3);
                        scriptDelay = 30;
                        break;
                    case 7:
                        queueStep(9, 3);
                        scriptDelay = 30;
                        break;
                    case 8:
                        queueStep(5, 9);
                        scriptDelay = 30;
                        break;
                    case 9:
                        createMessage(text(0xCB), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 10:
                        createMessage(text(0xCC), (byte) 1, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 11:
                        scriptStep++;
                        break;
                    case 12:
                        createMessage(text(0xCD), (byte) 1, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 13:
                        skipCutscene();
                        return;
                    case 14:
                        if (cutsceneState == 0) {
                            nextChapter = 4;
                            beginChapter((byte) 1);
                            scriptStep++;
                        }
                        return;
                    case 15:
                        if (confirmed) {
                            maxStep = 12;
                            scriptDelay = 5;
                            queueStep(13, 16);
                        }
                        return;
                    case 16:
                        bannerActive = true;
                        scriptDelay = 25;
                        scriptStep++;
                        break;
                    case 17:
                        queueStep(3, 1);
                        scriptDelay = 30;
                        break;
                    case 18:
                        createMessage(text(0xCE), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 19:
                        createMessage(text(0xCF), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 20:
                        queueStep(13, 16);
                        scriptDelay = 30;
                        break;
                    case 21:
                        showObjective();
                        scriptStep++;
                        break;
                    case 22:
                        // This stage's finish check passes 2 as the first argument of countUnits,
                        // where the other stages pass -1 or 12.
                        if (countUnits(2, -1, (byte) 1) == 0) {
                            hudShown = false;
                            scriptDelay = 30;
                            scriptStep++;
                        }
                        return;
                    case 23:
                        endSequence();
                        break;
                }
            } else if (stage == 7) {
                switch (scriptStep) {
                    case 0:
                        currentLayer = 0;
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 1:
                        host.show(levelNameLabel);
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 2:
                        bannerActive = true;
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 3:
                        createMessage(text(0xD0), (byte) 1, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 4:
                        createMessage(text(0xD1), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 5:
                        showObjective();
                        scriptStep++;
                        break;
                    case 6:
                        // Polls the state of units[0]. Once it reaches 2, queueStep advances
                        // scriptStep to the spawn step 7.
                        if (units[0].state == 2) {
                            hudShown = false;
                            queueStep(10, 14);
                            scriptDelay = 15;
                        }
                        return;
                    case 7:
                        LevelInfo.create((byte) 9, (byte) 1, 9, 16, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 8, 13, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 10, 14, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 12, 14, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 12, 15, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 10, 13, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 10, 15, (byte) -1);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 8:
                        // unitList must hold at least two entries here, since Vector.elementAt
                        // throws for an index past the end.
                        queueStep(((LevelInfo) unitList.elementAt(1)).col,
                                  ((LevelInfo) unitList.elementAt(1)).row);
                        hudShown = true;
                        scriptDelay = 15;
                        break;
                    case 9:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            scriptDelay = 35;
                            scriptStep++;
                        }
                        return;
                    case 10:
                        queueStep(12, 10);
                        scriptDelay = 20;
                        break;
                    case 11:
                        LevelInfo.create((byte) 9, (byte) 1, 10, 10, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 11, 11, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 13, 11, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 14, 11, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 12, 9, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 11, 10, (byte) -1);
                        LevelInfo.create((byte) 11, (byte) 1, 12, 11, (byte) -1);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 12:
                        // Raised again after each wave is created; each wave's poll clears both
                        // flags once countUnits(-1, -1, 1) reaches 0.
                        inputEnabled = true;
                        hudShown = true;
                        scriptStep++;
                        break;
                    case 13:
                        queueStep(units[0].col, units[0].row);
                        scriptDelay = 25;
                        break;
                    case 14:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            scriptDelay = 35;
                            scriptStep++;
                        }
                        return;
                    case 15:
                        queueStep(5, 5);
                        scriptDelay = 20;
                        break;
                    case 16:
                        LevelInfo.create((byte) 2, (byte) 1, 6, 8, (byte) -1);
                        LevelInfo.create((byte) 2, (byte) 1, 4, 6, (byte) -1);
                        LevelInfo.create((byte) 2, (byte) 1, 5, 5, (byte) -1);
                        LevelInfo.create((byte) 2, (byte) 1, 4, 4, (byte) -1);
                        LevelInfo.create((byte) 9, (byte) 1, 7, 6, (byte) -1);
                        LevelInfo.create((byte) 10, (byte) 1, 7, 5, (byte) -1);
                        LevelInfo.create((byte) 10, (byte) 1, 5, 7, (byte) -1);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 17:
                        inputEnabled = true;
                        hudShown = true;
                        scriptStep++;
                        break;
                    case 18:
                        queueStep(units[0].col, units[0].row);
                        scriptDelay = 25;
                        break;
                    case 19:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            scriptDelay = 35;
                            // clearMoves runs only once the third wave is gone, before the phase
                            // change at 20 and 21.
                            clearMoves();
                            scriptStep++;
                        }
                        return;
                    case 20:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 21:
                        if (cutsceneState == 1) {
                            // nextChapter 5 is set before beginChapter, so the call empties unitList.
                            nextChapter = 5;
                            beginChapter((byte) 0);
                            scriptStep++;
                        }
                        return;
                    case 22:
                        if (confirmed) {
                            maxStep = 12;
                            // mode is set back as well as maxStep after confirmation, before the
                            // cursor goes to (4, 3).
                            mode = 21;
                            scriptDelay = 5;
                            queueStep(4, 3);
                        }
                        return;
                    case 23:
                        bannerActive = true;
                        scriptDelay = 25;
                        scriptStep++;
                        break;
                    case 24:
                        rightUnit.moveTo(4, 5, false);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 25:
                        cursorUnit.moveTo(4, 4, false);
                        scriptDelay = 6;
                        scriptStep++;
                        break;
                    case 26:
                        cursorUnit.flash(400);
                        addEffect(sparkSprite, cursorUnit.x,
                                  cursorUnit.y, 0, 0, 2, 50);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 27:
                        leftUnit.moveTo(3, 5, false);
                        scriptDelay = 6;
                        scriptStep++;
                        break;
                    case 28:
                        rightUnit.flash(400);
                        addEffect(sparkSprite, rightUnit.x,
                                  rightUnit.y, 0, 0, 2, 50);
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 29:
                        // Both effects read rightUnit's position before it is removed.
                        addEffect(hitSprite, rightUnit.x,
                                  rightUnit.y, 0, 0, 1, 50);
                        addEffect(smokeSprite, rightUnit.x,
                                  rightUnit.y, 0, -3, 1, 100);
                        rightUnit.remove();
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 30:
                        createMessage(text(0xD2), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 31:
                        createMessage(text(0xD3), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 32:
                        createMessage(text(0xD4), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 33:
                        createMessage(text(0xD5), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 34:
                        createMessage(text(0xD6), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 35:
                        createMessage(text(0xD7), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 36:
                        createMessage(text(0xD8), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 37:
                        createMessage(text(0xD9), (byte) 1, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 38:
                        addEffect(hitSprite, cursorUnit.x,
                                  cursorUnit.y, 0, 0, 1, 50);
                        addEffect(smokeSprite, cursorUnit.x,
                                  cursorUnit.y, 0, -3, 1, 100);
                        cursorUnit.remove();
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 39:
                        createMessage(text(0xDA), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 40:
                        skipCutscene();
                        return;
                    case 41:
                        if (cutsceneState == 0) {
                            endSequence();
                        }
                        return;
                    case 45:
                        resetTurn();
                        // Retry entry for stage 7: resetTurn, then back to the last wave's poll at
                        // 19.
                        scriptStep = 19;
                        break;
                    case 46:
                        createMessage(text(0xFE), (byte) 10, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 47:
                        scriptStep = 45;
                        break;
                }
            } else if (stage == 8) {
                switch (scriptStep) {
                    case 0:
                        currentLayer = 0;
                        host.show(levelNameLabel);
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 1:
                        bannerActive = true;
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 2:
                        queueStep(units[1].col, units[1].row);
                        scriptDelay = 25;
                        break;
                    case 3:
                        createMessage(text(0xDB), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 4:
                        createMessage(text(0xDC), (byte) 7, (byte) 3);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 5:
                        createMessage(text(0xDD), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 6:
                        queueStep(units[0].col, units[0].row);
                        scriptDelay = 25;
                        break;
                    case 7:
                        showObjective();
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 8:
                        // Passes 12 as the first argument of countUnits, as stage 10 does for its
                        // finish check.
                        if (countUnits(12, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            // An AI turn cut short by the win ends here as an emptied queue ends it.
                            if (actionQueue != null) {
                                actionQueue = null;
                                endSideTurn();
                            }
                            scriptDelay = 5;
                            scriptStep++;
                        }
                        return;
                    case 9:
                        inputEnabled = false;
                        hudShown = false;
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 10:
                        if (cutsceneState == 1) {
                            scriptStep++;
                        }
                        return;
                    case 11:
                        createMessage(text(0xDE), (byte) 7, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 12:
                        createMessage(text(0xDF), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 13:
                        createMessage(text(0xE0), (byte) 2, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 14:
                        createMessage(text(0xE1), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 15:
                        createMessage(text(0xE2), (byte) 5, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 16:
                        createMessage(text(0xE3), (byte) 3, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 17:
                        createMessage(text(0xE4), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 18:
                        createMessage(text(0xE5), (byte) 6, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 19:
                        createMessage(text(0xE6), (byte) 4, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 20:
                        createMessage(text(0xE7), (byte) 4, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 21:
                        createMessage(text(0xE8), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 22:
                        skipCutscene();
                        return;
                    case 23:
                        if (cutsceneState == 0) {
                            endSequence();
                        }
                        return;
                }
            } else if (stage == 9) {
                switch (scriptStep) {
                    case 0:
                        currentLayer = 0;
                        host.show(levelNameLabel);
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 1:
                        bannerActive = true;
                        scriptDelay = 20;
                        hintMarkerShown = false;
                        scriptStep = 3;
                        break;
                    case 3:
                        queueStep(8, 3);
                        scriptDelay = 35;
                        break;
                    case 4:
                        createMessage(text(0xE9), (byte) 4, (byte) 2);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 5:
                        // queueStep advances scriptStep before the message is created, so both
                        // happen in the same call.
                        queueStep(units[0].col, units[0].row);
                        scriptDelay = 25;
                        createMessage(text(0xEA), (byte) 0, (byte) -1);
                        break;
                    case 6:
                        showObjective();
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 7:
                        if (countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            scriptDelay = 33;
                            scriptStep++;
                        }
                        return;
                    case 8:
                        inputEnabled = false;
                        hudShown = false;
                        scriptStep++;
                        break;
                    case 9:
                        cutsceneState = 0;
                        panelSlide = 0;
                        mode = 21;
                        scriptStep++;
                        break;
                    case 10:
                        if (cutsceneState == 1) {
                            // nextChapter has to be 6 before beginChapter runs, because beginChapter
                            // reads it. With 6 it keeps unitList and zeroes turnCount. runScript's
                            // reset check then compares turnCount against 30 once scriptStep
                            // is past 10 in stage 9.
                            nextChapter = 6;
                            beginChapter((byte) 0);
                            scriptStep++;
                        }
                        return;
                    case 11:
                        if (confirmed) {
                            maxStep = 12;
                            mode = 21;
                            scriptDelay = 5;
                            queueStep(7, 7);
                            // units[0] is placed on the same tile the cursor is sent to, so the
                            // next step's tile wait refers to where that unit now stands.
                            units[0].setPosition(7, 7);
                            // checkpointReached is set only here, so a retry through step 45 after
                            // confirmation resumes at step 29 instead of 7.
                            checkpointReached = true;
                        }
                        return;
                    case 12:
                        bannerActive = true;
                        scriptDelay = 20;
                        scriptStep = 18;
                        break;
                    case 18:
                        createMessage(text(0xEB), (byte) 0, (byte) 2);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 19:
                        startShake(600);
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 20:
                        createMessage(text(0xEC), (byte) 5, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 21:
                        createMessage(text(0xED), (byte) 2, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 22:
                        createMessage(text(0xEE), (byte) 3, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 23:
                        hintMarkerShown = true;
                        // objectiveDialog is built before showObjective needs it. Step 27 builds it again
                        // after the wait on cutsceneState.
                        objectiveDialog = createLabel(levelName, text(0x7D), viewHeight, -1);
                        // 312 = 13*24 matches queueStep(0, 13) and the tile tested in step 29.
                        cursorHint.setPosition(0, 312);
                        queueStep(0, 13);
                        scriptDelay = 20;
                        break;
                    case 24:
                        createMessage(text(0xEF), (byte) 3, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 25:
                        createMessage(text(0xF0), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 26:
                        skipCutscene();
                        return;
                    case 27:
                        if (cutsceneState == 0) {
                            scriptStep++;
                            objectiveDialog = createLabel(levelName, text(0x7D), viewHeight, -1);
                            hintMarkerShown = true;
                            cursorHint.setPosition(0, 312);
                        }
                        return;
                    case 28:
                        showObjective();
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 29:
                        // Looked up on every poll, so centerUnit may become null here.
                        centerUnit = findUnitAt(0, 13, (byte) 0, (byte) 0);
                        // && binds tighter than ||, so the null check guards only the row
                        // test. The countUnits test alone can also end the poll.
                        if (centerUnit != null && centerUnit.row == 13
                            || countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            hintMarkerShown = false;
                            scriptDelay = 33;
                            scriptStep++;
                        }
                        return;
                    case 30:
                        endSequence();
                        break;
                    case 45:
                        resetTurn();
                        // The retry point depends on checkpointReached. Before the confirmation in step 11
                        // the script returns to the first wait at 7, and after it to the final
                        // wait at 29.
                        if (!checkpointReached) {
                            scriptStep = 7;
                        } else {
                            scriptStep = 29;
                        }
                        break;
                    case 46:
                        createMessage(text(0xF8), (byte) 10, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 47:
                        scriptStep = 45;
                        break;
                }
            } else if (stage == 10) {
                switch (scriptStep) {
                    case 0:
                        hintMarkerShown = false;
                        currentLayer = 1;
                        host.show(levelNameLabel);
                        scriptDelay = 15;
                        scriptStep++;
                        break;
                    case 1:
                        bannerActive = true;
                        scriptDelay = 20;
                        scriptStep++;
                        break;
                    case 2:
                        createMessage(text(0xF1), (byte) 0, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 3:
                        createMessage(text(0xF2), (byte) 2, (byte) 2);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 4:
                        createMessage(text(0xF3), (byte) 3, (byte) -1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 5:
                        createMessage(text(0xF4), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 6:
                        showObjective();
                        scriptDelay = 10;
                        scriptStep++;
                        break;
                    case 7:
                        if (countUnits(12, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            hudShown = false;
                            scriptDelay = 30;
                            scriptStep++;
                        }
                        return;
                    case 8:
                        createMessage(text(0xF5), (byte) 0, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 9:
                        createMessage(text(0xF6), (byte) 7, (byte) 3);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 10:
                        inputEnabled = true;
                        startText(text(0x7E));
                        scriptStep++;
                        break;
                    case 11:
                        endingStep = 0;
                        mode = 14;
                        // Step 12 has no case, so later calls pass through without effect.
                        // scriptStep stays at 12 rather than -1.
                        scriptStep++;
                        break;
                    case 45:
                        resetTurn();
                        // Retry entry for stage 10: resetTurn, then back to the poll at step 7.
                        scriptStep = 7;
                        break;
                    case 46:
                        createMessage(text(0xFB), (byte) 10, (byte) 1);
                        scriptDelay = 5;
                        scriptStep++;
                        break;
                    case 47:
                        scriptStep = 45;
                        break;
                }
            }
        }
    }

    private void showObjective() {
        // levelNameLabel is dropped here. Every stage shows it only in its opening steps, which
        // run before showObjective.
        levelNameLabel = null;
        maxStep = 12;
        LevelInfo.walkSpeed = LevelInfo.WALK_SPEED;
        // objectiveDialog must already be set, since its flags are changed before it is shown.
        objectiveDialog.enableKey((byte) 0, true);
        objectiveDialog.enableKey((byte) 1, false);
        host.show(objectiveDialog);

        // These flags are raised together with the objective dialog. The poll steps that follow clear hudShown,
        // and most clear inputEnabled too, once their count reaches 0.
        isInitDone = true;
        hudShown = true;
        inputEnabled = true;
    }

    // Moves the cursor to a tile; the script waits there before the next step.
    private void queueStep(int col, int row) {
        this.pendingCol = col;
        this.pendingRow = row;
        moveCursor(col, row);
        // scriptStep is advanced here, so a case that calls queueStep must not increment it
        // again. The step that follows must wait for its scriptDelay and then for isCameraAtCell on this
        // tile before it can run.
        scriptStep++;
    }

    private void endSequence() {
        host.show(
                createLabel(null, text(0x1e), viewHeight, 3000));
        // Records the clock value when the closing label was shown.
        noticeTime = clock;
        // -1 stops runScript at its scriptStep test, so the script ends here.
        scriptStep = -1;
        endingStep = 0;
        mode = 10;
    }

    private void beginChapter(byte layer) {
        // Cleared so that the confirmed polls after each beginChapter wait for a new confirmation.
        confirmed = false;
        // currentLayer takes the layer passed in; stages pass 0 or 1.
        currentLayer = layer;
        // Only nextChapter 6 keeps unitList; every other value empties it. Every caller sets
        // nextChapter before this call.
        if (this.nextChapter != 6) {
            unitList.removeAllElements();
        } else {
            turnCount = 0;
        }
        endingStep = 0;
        mode = 20;
    }

   // Loads level layout, sprite placements, and initial state for the given level
   private void loadChapter(byte chapter){
      // levels 5 and 6 keep the current map and center unit
      if((chapter!=5)&&(chapter!=6))tileMap=null;
      if((chapter!=5)&&(chapter!=6))centerUnit=null;
      // These three fields are cleared for every chapter, 5 and 6 included. Only case 0 (cursorUnit)
      // and case 5 (all three) set any of them again.
      leftUnit=null;
      cursorUnit=null;
      rightUnit=null;
      // grid and row1 to row15 are declared inside case 0, and row16 to row20 inside case 1, but a
      // switch body is one scope, so later cases reuse these names. Each case must assign a
      // variable before reading it. A chapter outside 0..6 reaches default with tileMap and centerUnit
      // already null, while cols and rows keep whatever the previous chapter set.
      switch(chapter){
         case 0:
            cols=20;
            rows=20;
            byte[][] grid=new byte[20][];
            byte[] row1=new byte[20];
            // Only the listed indices are set, so row1[19] here stays 0. The same holds for every
            // unlisted index in these row builders.
            row1[0]=0x25;row1[1]=0x25;row1[2]=0x25;row1[3]=0x25;row1[4]=0x25;row1[5]=0x25;row1[6]=0x25;row1[7]=0x25;row1[8]=0x25;row1[9]=0x25;row1[10]=0x25;row1[11]=0x25;row1[12]=0x25;row1[13]=0x25;row1[14]=0x25;row1[15]=0x2f;row1[16]=0x30;row1[17]=0x53;row1[18]=0x53;grid[0]=row1;
            byte[] row2=new byte[20];
            row2[0]=0x22;row2[1]=0x22;row2[2]=0x22;row2[3]=0x22;row2[4]=0x22;row2[5]=0x22;row2[6]=0x22;row2[7]=0x22;row2[8]=0x22;row2[9]=0x22;row2[10]=0x22;row2[11]=0x22;row2[12]=0x22;row2[13]=0x22;row2[14]=0x22;row2[15]=0x27;row2[16]=0x2d;row2[17]=0x52;grid[1]=row2;
            byte[] row3=new byte[20];
            row3[0]=0x21;row3[1]=0x21;row3[2]=0x21;row3[3]=0x21;row3[4]=0x21;row3[5]=0x21;row3[6]=0x21;row3[7]=0x21;row3[8]=0x2f;row3[9]=0x30;row3[10]=0x21;row3[11]=0x21;row3[12]=0x21;row3[13]=0x21;row3[14]=0x21;row3[15]=0x27;row3[16]=0x2d;grid[2]=row3;
            byte[] row4=new byte[20];
            row4[0]=0x25;row4[1]=0x25;row4[2]=0x25;row4[3]=0x25;row4[4]=0x25;row4[5]=0x29;row4[6]=0x21;row4[7]=0x21;row4[8]=0x21;row4[9]=0x22;row4[10]=0x21;row4[11]=0x21;row4[12]=0x26;row4[13]=0x25;row4[14]=0x25;row4[15]=0x27;row4[16]=0x2d;row4[18]=0x1;row4[19]=0x4;grid[3]=row4;
            byte[] row5=new byte[20];
            row5[0]=0x23;row5[1]=0x23;row5[2]=0x23;row5[3]=0x23;row5[4]=0x23;row5[5]=0x27;row5[6]=0x21;row5[7]=0x21;row5[8]=0x21;row5[9]=0x21;row5[10]=0x21;row5[11]=0x21;row5[12]=0x27;row5[13]=0x22;row5[14]=0x22;row5[15]=0x27;row5[16]=0x2d;row5[18]=0x2;row5[19]=0x5;grid[4]=row5;
            byte[] row6=new byte[20];
            row6[0]=0x23;row6[1]=0x23;row6[2]=0x23;row6[3]=0x23;row6[4]=0x23;row6[5]=0x26;row6[6]=0x25;row6[7]=0x24;row6[8]=0x21;row6[9]=0x21;row6[10]=0x21;row6[11]=0x25;row6[12]=0x27;row6[13]=0x21;row6[14]=0x21;row6[15]=0x27;row6[16]=0x2d;row6[18]=0x2;row6[19]=0x5;grid[5]=row6;
            byte[] row7=new byte[20];
            row7[0]=0x23;row7[1]=0x23;row7[2]=0x23;row7[3]=0x23;row7[4]=0x23;row7[5]=0x27;row7[6]=0x22;row7[7]=0x22;row7[8]=0x21;row7[9]=0x21;row7[10]=0x21;row7[11]=0x21;row7[12]=0x27;row7[13]=0x21;row7[14]=0x21;row7[15]=0x27;row7[16]=0x2d;row7[18]=0x2;row7[19]=0x5;grid[6]=row7;
            byte[] row8=new byte[20];
            row8[0]=0x23;row8[1]=0x23;row8[2]=0x23;row8[3]=0x23;row8[4]=0x23;row8[5]=0x28;row8[6]=0x21;row8[7]=0x21;row8[8]=0x21;row8[9]=0x21;row8[10]=0x21;row8[11]=0x21;row8[12]=0x28;row8[13]=0x21;row8[14]=0x21;row8[15]=0x27;row8[16]=0x2d;row8[18]=0x2;row8[19]=0x5;grid[7]=row8;
            grid[8]=new byte[]{0x25,0x25,0x24,0x12,0x1d,0x1b,0x21,0x21,0x21,0x21,0x21,0x21,0x22,0x21,0x21,0x28,0x2d,0x4,0xd,0x5};
            grid[9]=new byte[]{0x1d,0x1d,0x1d,0xe,0x15,0x10,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x2a,0x2a,0x5,0x5,0xc};
            grid[10]=new byte[]{0x14,0x14,0x14,0x1a,0x15,0x10,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x2b,0x2b,0x5,0x5,0x8};
            grid[11]=new byte[]{0x25,0x25,0x24,0x13,0x14,0x1c,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x29,0x2d,0x6,0x6,0x9};
            byte[] row9=new byte[20];
            row9[0]=0x23;row9[1]=0x23;row9[2]=0x23;row9[3]=0x23;row9[4]=0x23;row9[5]=0x29;row9[6]=0x21;row9[7]=0x21;row9[8]=0x21;row9[9]=0x21;row9[10]=0x21;row9[11]=0x21;row9[12]=0x29;row9[13]=0x21;row9[14]=0x21;row9[15]=0x27;row9[16]=0x2d;grid[12]=row9;
            byte[] row10=new byte[20];
            row10[0]=0x23;row10[1]=0x23;row10[2]=0x23;row10[3]=0x23;row10[4]=0x23;row10[5]=0x27;row10[6]=0x21;row10[7]=0x21;row10[8]=0x21;row10[9]=0x21;row10[10]=0x21;row10[11]=0x21;row10[12]=0x27;row10[13]=0x21;row10[14]=0x21;row10[15]=0x27;row10[16]=0x2d;grid[13]=row10;
            byte[] row11=new byte[20];
            row11[0]=0x23;row11[1]=0x23;row11[2]=0x23;row11[3]=0x23;row11[4]=0x23;row11[5]=0x26;row11[6]=0x25;row11[7]=0x24;row11[8]=0x21;row11[9]=0x21;row11[10]=0x21;row11[11]=0x25;row11[12]=0x27;row11[13]=0x21;row11[14]=0x21;row11[15]=0x27;row11[16]=0x2d;row11[17]=0x52;row11[19]=0x52;grid[14]=row11;
            byte[] row12=new byte[20];
            row12[0]=0x23;row12[1]=0x23;row12[2]=0x23;row12[3]=0x23;row12[4]=0x23;row12[5]=0x27;row12[6]=0x22;row12[7]=0x22;row12[8]=0x21;row12[9]=0x21;row12[10]=0x21;row12[11]=0x21;row12[12]=0x27;row12[13]=0x21;row12[14]=0x21;row12[15]=0x27;row12[16]=0x2d;row12[17]=0x53;grid[15]=row12;
            byte[] row13=new byte[20];
            row13[0]=0x25;row13[1]=0x25;row13[2]=0x25;row13[3]=0x25;row13[4]=0x25;row13[5]=0x28;row13[6]=0x21;row13[7]=0x21;row13[8]=0x21;row13[9]=0x21;row13[10]=0x21;row13[11]=0x21;row13[12]=0x25;row13[13]=0x25;row13[14]=0x25;row13[15]=0x27;row13[16]=0x2d;grid[16]=row13;
            byte[] row14=new byte[20];
            row14[0]=0x22;row14[1]=0x22;row14[2]=0x22;row14[3]=0x22;row14[4]=0x22;row14[5]=0x22;row14[6]=0x21;row14[7]=0x21;row14[8]=0x2f;row14[9]=0x30;row14[10]=0x21;row14[11]=0x21;row14[12]=0x22;row14[13]=0x22;row14[14]=0x22;row14[15]=0x27;row14[16]=0x2d;grid[17]=row14;
            byte[] row15=new byte[20];
            row15[0]=0x21;row15[1]=0x21;row15[2]=0x21;row15[3]=0x21;row15[4]=0x21;row15[5]=0x21;row15[6]=0x21;row15[7]=0x21;row15[8]=0x21;row15[9]=0x22;row15[10]=0x21;row15[11]=0x21;row15[12]=0x21;row15[13]=0x21;row15[14]=0x21;row15[15]=0x27;row15[16]=0x2d;row15[17]=0x53;grid[18]=row15;
            grid[19]=new byte[]{0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x2f,0x30,0x52,0x53,0x52};
            tileMap=grid;
            // Level 0 sets centerUnit and cursorUnit but never writes units[0], unlike levels 1 to
            // 5. Whatever units[0] held before is left there.
            centerUnit=LevelInfo.create((byte)13,(byte)0,9,1,(byte)-1);
            cursorUnit=LevelInfo.create((byte)0,(byte)1,10,7,(byte)17);
            LevelInfo.create((byte)4,(byte)0,10,6,(byte)15);
            LevelInfo.create((byte)3,(byte)0,13,8,(byte)16);
            LevelInfo.create((byte)1,(byte)0,8,7,(byte)18);
            break;
         case 1:
            cols=20;
            rows=20;
            grid=new byte[20][];
            // Each row is a new array, so chapter 1's rows never share storage with the rows chapter 0
            // built earlier in the same switch.
            row1=new byte[20];
            row1[0]=0x19;row1[2]=0x12;row1[3]=0x12;row1[4]=0xc;row1[5]=0x17;row1[7]=0x24;row1[8]=0x2a;row1[10]=0x28;row1[11]=0x6;row1[13]=0x12;row1[14]=0x6;row1[15]=0xc;row1[16]=0x19;row1[17]=0x12;row1[19]=0x12;grid[0]=row1;
            row2=new byte[20];
            row2[0]=0x1a;row2[1]=0x1b;row2[2]=0x1b;row2[3]=0x1d;row2[5]=0x6;row2[6]=0x6;row2[7]=0xc;row2[8]=0x2b;row2[9]=0xc;row2[10]=0x28;row2[12]=0x17;row2[15]=0x18;row2[16]=0x1c;row2[18]=0x12;grid[1]=row2;
            row3=new byte[20];
            row3[0]=0x12;row3[1]=0x6;row3[3]=0x19;row3[4]=0x17;row3[5]=0x6;row3[8]=0x2c;row3[9]=0x6;row3[10]=0x29;row3[11]=0x2e;row3[12]=0xc;row3[13]=0xc;row3[14]=0x12;row3[15]=0x19;row3[16]=0xc;row3[18]=0x6;row3[19]=0xc;grid[2]=row3;
            row4=new byte[20];
            row4[0]=0x17;row4[3]=0x19;row4[7]=0x2c;row4[8]=0x12;row4[10]=0x32;row4[11]=0x28;row4[15]=0x19;row4[16]=0x17;row4[17]=0xc;row4[19]=0x6;grid[3]=row4;
            row5=new byte[20];
            row5[1]=0xc;row5[2]=0x6;row5[3]=0x1a;row5[4]=0x1b;row5[5]=0x1d;row5[8]=0xc;row5[9]=0x12;row5[11]=0x28;row5[13]=0x18;row5[14]=0x1b;row5[15]=0x1c;row5[16]=0x6;row5[17]=0xc;row5[18]=0x17;grid[4]=row5;
            row6=new byte[20];
            row6[0]=0x12;row6[1]=0x6;row6[2]=0x27;row6[3]=0x2d;row6[4]=0x2d;row6[5]=0x26;row6[6]=0x2d;row6[7]=0x2e;row6[8]=0xc;row6[11]=0x29;row6[12]=0x2d;row6[13]=0x26;row6[14]=0x2d;row6[15]=0x2e;row6[17]=0x6;row6[18]=0x6;row6[19]=0x17;grid[5]=row6;
            row7=new byte[20];
            row7[0]=0x17;row7[1]=0x17;row7[2]=0x28;row7[5]=0x19;row7[7]=0x28;row7[9]=0x6;row7[10]=0xc;row7[12]=0x12;row7[13]=0x19;row7[15]=0x29;row7[16]=0x2e;row7[19]=0xc;grid[6]=row7;
            row8=new byte[20];
            row8[0]=0x6;row8[1]=0x27;row8[2]=0x2f;row8[3]=0x6;row8[4]=0x17;row8[5]=0x19;row8[7]=0x28;row8[8]=0x6;row8[9]=0x12;row8[10]=0x6;row8[12]=0x6;row8[13]=0x19;row8[14]=0x12;row8[15]=0xc;row8[16]=0x29;row8[17]=0x2e;row8[19]=0x12;grid[7]=row8;
            row9=new byte[20];
            row9[0]=0x6;row9[1]=0x28;row9[2]=0x17;row9[3]=0x6;row9[4]=0xc;row9[5]=0x1a;row9[6]=0x1d;row9[7]=0x28;row9[10]=0xc;row9[11]=0x6;row9[12]=0x6;row9[13]=0x1a;row9[14]=0x1d;row9[15]=0xc;row9[16]=0x6;row9[17]=0x28;row9[19]=0x6;grid[8]=row9;
            row10=new byte[20];
            row10[0]=0x12;row10[1]=0x28;row10[2]=0xc;row10[6]=0x1a;row10[7]=0x25;row10[8]=0x1b;row10[9]=0x1d;row10[10]=0xc;row10[12]=0x12;row10[13]=0xc;row10[14]=0x1a;row10[15]=0x1d;row10[16]=0x12;row10[17]=0x28;row10[19]=0x17;grid[9]=row10;
            row11=new byte[20];
            row11[0]=0x2d;row11[1]=0x2f;row11[2]=0x12;row11[3]=0x12;row11[7]=0x28;row11[9]=0x19;row11[12]=0x27;row11[13]=0x2d;row11[14]=0x2d;row11[15]=0x26;row11[16]=0x2d;row11[17]=0x2f;row11[18]=0x17;row11[19]=0x6;grid[10]=row11;
            row12=new byte[20];
            row12[0]=0x6;row12[1]=0xc;row12[3]=0x12;row12[4]=0xc;row12[7]=0x28;row12[8]=0x17;row12[9]=0x19;row12[11]=0x30;row12[12]=0x28;row12[14]=0x6;row12[15]=0x19;row12[18]=0xc;row12[19]=0x12;grid[11]=row12;
            row13=new byte[20];
            row13[0]=0x6;row13[1]=0x24;row13[2]=0x2a;row13[3]=0x17;row13[4]=0x6;row13[7]=0x29;row13[8]=0x2d;row13[9]=0x26;row13[10]=0x2d;row13[11]=0x2d;row13[12]=0x2f;row13[13]=0x18;row13[14]=0x1b;row13[15]=0x1c;row13[17]=0x6;row13[19]=0x6;grid[12]=row13;
            row14=new byte[20];
            row14[0]=0x17;row14[1]=0x12;row14[2]=0x2b;row14[3]=0x17;row14[5]=0xc;row14[9]=0x19;row14[10]=0xc;row14[11]=0x6;row14[13]=0x19;row14[14]=0x6;row14[16]=0xc;row14[17]=0xc;row14[18]=0x27;row14[19]=0x2d;grid[13]=row14;
            row15=new byte[20];
            row15[1]=0x17;row15[2]=0x24;row15[3]=0x2a;row15[4]=0xc;row15[7]=0x6;row15[8]=0x30;row15[9]=0x1a;row15[10]=0x1b;row15[11]=0x1b;row15[12]=0x1d;row15[13]=0x19;row15[14]=0x30;row15[16]=0x6;row15[17]=0x6;row15[18]=0x28;row15[19]=0x6;grid[14]=row15;
            byte[] row16=new byte[20];
            row16[0]=0x17;row16[2]=0x12;row16[3]=0x2b;row16[6]=0x6;row16[8]=0x27;row16[9]=0x2d;row16[10]=0x2e;row16[12]=0x1a;row16[13]=0x1c;row16[14]=0x12;row16[15]=0x27;row16[16]=0x2d;row16[17]=0x2d;row16[18]=0x2f;grid[15]=row16;
            byte[] row17=new byte[20];
            row17[1]=0x12;row17[2]=0x17;row17[3]=0x2b;row17[8]=0x28;row17[9]=0xc;row17[10]=0x28;row17[12]=0xc;row17[13]=0x24;row17[14]=0x2a;row17[15]=0x28;row17[16]=0x6;row17[17]=0xc;row17[18]=0x17;row17[19]=0xc;grid[16]=row17;
            byte[] row18=new byte[20];
            row18[0]=0x6;row18[3]=0x2c;row18[4]=0x33;row18[5]=0x27;row18[6]=0x2d;row18[7]=0x2d;row18[8]=0x2f;row18[9]=0x6;row18[10]=0x28;row18[11]=0xc;row18[12]=0xc;row18[14]=0x2b;row18[15]=0x28;row18[18]=0xc;grid[17]=row18;
            byte[] row19=new byte[20];
            row19[2]=0x2c;row19[4]=0x12;row19[5]=0x28;row19[7]=0x12;row19[9]=0x6;row19[10]=0x28;row19[13]=0x12;row19[14]=0x2b;row19[15]=0x29;row19[16]=0x2d;row19[17]=0x2e;row19[18]=0x12;grid[18]=row19;
            byte[] row20=new byte[20];
            row20[0]=0x12;row20[1]=0x6;row20[2]=0x2b;row20[3]=0x12;row20[4]=0x12;row20[5]=0x28;row20[6]=0x17;row20[8]=0x17;row20[9]=0x12;row20[10]=0x28;row20[12]=0x6;row20[13]=0x12;row20[14]=0x2c;row20[16]=0x6;row20[17]=0x28;row20[18]=0x12;row20[19]=0xc;grid[19]=row20;
            tileMap=grid;
            // Level 1 writes units[0] but not centerUnit, so centerUnit stays null after this
            // chapter because it was cleared at the top.
            units[0]=LevelInfo.create((byte)4,(byte)0,11,16,(byte)15);
            LevelInfo.create((byte)1,(byte)0,8,18,(byte)18);
            LevelInfo.create((byte)3,(byte)0,10,17,(byte)16);
            LevelInfo.create((byte)0,(byte)0,12,17,(byte)17);
            LevelInfo.create((byte)6,(byte)0,10,13,(byte)20);
            // In every call in this method, a second argument of 1 goes with a last argument of
            // -1. Calls whose second argument is 0 pass a non-negative last argument, except
            // centerUnit in chapter 0.
            LevelInfo.create((byte)9,(byte)1,10,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,12,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,7,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,6,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,16,5,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,17,6,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,5,3,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,7,2,(byte)-1);
            break;
         case 2:
            cols=15;
            rows=15;
            grid=new byte[15][];
            row1=new byte[15];
            row1[0]=0xe;row1[1]=0xe;row1[2]=0xe;row1[3]=0xe;row1[4]=0x14;row1[5]=0x17;row1[7]=0x6;row1[10]=0x17;row1[11]=0x17;row1[13]=0x12;row1[14]=0x12;grid[0]=row1;
            row2=new byte[15];
            row2[0]=0x9;row2[1]=0xf;row2[2]=0xf;row2[3]=0xf;row2[4]=0x15;row2[5]=0x17;row2[6]=0x6;row2[7]=0x6;row2[8]=0x12;row2[10]=0x12;row2[13]=0x17;row2[14]=0x17;grid[1]=row2;
            row3=new byte[15];
            row3[0]=0x4;row3[1]=0x10;row3[2]=0xa;row3[3]=0x10;row3[4]=0x16;row3[5]=0x2a;row3[7]=0x6;row3[13]=0xc;row3[14]=0x17;grid[2]=row3;
            row4=new byte[15];
            row4[2]=0xc;row4[5]=0x2b;row4[7]=0x12;row4[12]=0xc;grid[3]=row4;
            row5=new byte[15];
            row5[0]=0xc;row5[3]=0x17;row5[4]=0xc;row5[5]=0x2c;row5[7]=0x17;row5[12]=0x6;row5[14]=0x6;grid[4]=row5;
            row6=new byte[15];
            row6[1]=0x6;row6[2]=0x17;row6[3]=0x6;row6[4]=0x17;row6[5]=0x24;row6[6]=0x2a;row6[8]=0x12;row6[12]=0x6;grid[5]=row6;
            row7=new byte[15];
            row7[0]=0x2d;row7[1]=0x2d;row7[2]=0x2e;row7[4]=0x6;row7[5]=0xc;row7[6]=0x2b;row7[8]=0x6;row7[11]=0x27;row7[12]=0x2d;row7[13]=0x2d;row7[14]=0x2d;grid[6]=row7;
            row8=new byte[15];
            row8[0]=0x24;row8[1]=0x2a;row8[2]=0x28;row8[6]=0x2b;row8[8]=0x17;row8[9]=0x17;row8[11]=0x28;grid[7]=row8;
            row9=new byte[15];
            row9[1]=0x2b;row9[2]=0x29;row9[3]=0x2d;row9[4]=0x2e;row9[6]=0x2c;row9[8]=0x6;row9[11]=0x28;row9[12]=0x17;row9[14]=0x6;grid[8]=row9;
            row10=new byte[15];
            row10[1]=0x24;row10[2]=0x2a;row10[3]=0xc;row10[4]=0x28;row10[5]=0x2c;row10[7]=0x6;row10[11]=0x28;row10[12]=0x17;row10[14]=0xc;grid[9]=row10;
            row11=new byte[15];
            row11[0]=0x6;row11[2]=0x2b;row11[3]=0x17;row11[4]=0x28;row11[6]=0x6;row11[8]=0x27;row11[9]=0x2d;row11[10]=0x2d;row11[11]=0x2f;row11[12]=0x12;row11[13]=0x12;row11[14]=0x6;grid[10]=row11;
            row12=new byte[15];
            row12[0]=0x6;row12[1]=0x12;row12[2]=0x2b;row12[3]=0x17;row12[4]=0x29;row12[5]=0x2d;row12[6]=0x2d;row12[7]=0x2d;row12[8]=0x2f;row12[9]=0x17;row12[10]=0x6;row12[11]=0x6;row12[14]=0x12;grid[11]=row12;
            // The last three rows of chapter 2 are left entirely zero-filled.
            row13=new byte[15];
            grid[12]=row13;
            row14=new byte[15];
            grid[13]=row14;
            row15=new byte[15];
            grid[14]=row15;
            tileMap=grid;
            // The chained assignment makes centerUnit and units[0] the same object. On this 15 by
            // 15 map every call passes third and fourth arguments of at most 14.
            centerUnit=units[0]=LevelInfo.create((byte)4,(byte)0,8,3,(byte)15);
            LevelInfo.create((byte)1,(byte)0,6,3,(byte)18);
            LevelInfo.create((byte)3,(byte)0,8,4,(byte)16);
            LevelInfo.create((byte)0,(byte)0,7,4,(byte)17);
            LevelInfo.create((byte)6,(byte)0,6,1,(byte)20);
            LevelInfo.create((byte)9,(byte)1,9,8,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,8,9,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,9,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,8,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,7,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,4,14,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,3,11,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,7,13,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,5,13,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,1,12,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,2,12,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,4,10,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,4,12,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,7,14,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,2,9,(byte)-1);
            break;
         case 3:
            cols=20;
            rows=20;
            grid=new byte[20][];
            row1=new byte[20];
            row1[1]=0x52;row1[3]=0x52;row1[7]=0x52;row1[8]=0x52;row1[9]=0x16;row1[12]=0x4c;row1[13]=0x4e;row1[14]=0x5;row1[15]=0x8;row1[17]=0x53;row1[18]=0x53;row1[19]=0x53;grid[0]=row1;
            row2=new byte[20];
            row2[1]=0x52;row2[2]=0x53;row2[9]=0x18;row2[12]=0x4d;row2[13]=0x4f;row2[14]=0xb;row2[15]=0x8;row2[16]=0x52;row2[18]=0x52;grid[1]=row2;
            row3=new byte[20];
            row3[0]=0x53;row3[1]=0x52;row3[9]=0x2a;row3[14]=0x2;row3[15]=0x8;grid[2]=row3;
            row4=new byte[20];
            row4[5]=0x29;row4[9]=0x2b;row4[13]=0x1;row4[14]=0xd;row4[15]=0x8;grid[3]=row4;
            row5=new byte[20];
            row5[2]=0x52;row5[3]=0x4;row5[4]=0x7;row5[5]=0x18;row5[6]=0x52;row5[9]=0x27;row5[13]=0x2;row5[14]=0x5;row5[15]=0xa;row5[16]=0x4;row5[17]=0x4;row5[18]=0x4;row5[19]=0x4;grid[4]=row5;
            row6=new byte[20];
            row6[1]=0x4c;row6[2]=0x4e;row6[3]=0x5;row6[4]=0x8;row6[5]=0x16;row6[6]=0x52;row6[7]=0x52;row6[9]=0x16;row6[10]=0x52;row6[13]=0x3;row6[14]=0x6;row6[15]=0x6;row6[16]=0x6;row6[17]=0x6;row6[18]=0x6;row6[19]=0x6;grid[5]=row6;
            row7=new byte[20];
            row7[1]=0x4d;row7[2]=0x4f;row7[3]=0xb;row7[4]=0x8;row7[5]=0x11;row7[6]=0x19;row7[7]=0x25;row7[8]=0x11;row7[9]=0x28;row7[10]=0x52;grid[6]=row7;
            row8=new byte[20];
            row8[3]=0x2;row8[4]=0xa;row8[5]=0x7;row8[6]=0x52;row8[7]=0x53;row8[8]=0x53;grid[7]=row8;
            row9=new byte[20];
            row9[0]=0x52;row9[3]=0x2;row9[4]=0x5;row9[5]=0x8;row9[7]=0x52;row9[13]=0x25;row9[14]=0x19;row9[15]=0x29;grid[8]=row9;
            row10=new byte[20];
            row10[0]=0x52;row10[1]=0x52;row10[2]=0x52;row10[3]=0x2;row10[4]=0x5;row10[5]=0xa;row10[6]=0x4;row10[7]=0x4;row10[8]=0x4;row10[9]=0x7;row10[13]=0x53;row10[14]=0x52;row10[15]=0x16;grid[9]=row10;
            row11=new byte[20];
            row11[2]=0x52;row11[3]=0x3;row11[4]=0x5;row11[5]=0x5;row11[6]=0x5;row11[7]=0x5;row11[8]=0x5;row11[9]=0x8;row11[15]=0x16;grid[10]=row11;
            row12=new byte[20];
            row12[4]=0x3;row12[5]=0x5;row12[6]=0x5;row12[7]=0x5;row12[8]=0x5;row12[9]=0x8;row12[15]=0x2a;grid[11]=row12;
            row13=new byte[20];
            row13[5]=0x3;row13[6]=0x6;row13[7]=0xb;row13[8]=0x5;row13[9]=0x8;row13[15]=0x2b;grid[12]=row13;
            row14=new byte[20];
            row14[7]=0x2;row14[8]=0x5;row14[9]=0x8;row14[15]=0x18;grid[13]=row14;
            row15=new byte[20];
            row15[2]=0x26;row15[3]=0x11;row15[4]=0x19;row15[5]=0x24;row15[7]=0x2;row15[8]=0x5;row15[9]=0x8;row15[15]=0x16;grid[14]=row15;
            row16=new byte[20];
            row16[2]=0x27;row16[3]=0x52;row16[4]=0x52;row16[7]=0x2;row16[8]=0x5;row16[9]=0x8;row16[11]=0x26;row16[12]=0x19;row16[13]=0x11;row16[14]=0x25;row16[15]=0x28;row16[18]=0x52;grid[15]=row16;
            row17=new byte[20];
            row17[2]=0x18;row17[4]=0x53;row17[5]=0x52;row17[7]=0x2;row17[8]=0x5;row17[9]=0x8;row17[11]=0x16;row17[19]=0x52;grid[16]=row17;
            row18=new byte[20];
            row18[0]=0x52;row18[2]=0x18;row18[7]=0xd;row18[8]=0x5;row18[9]=0x8;row18[11]=0x18;row18[16]=0x52;row18[19]=0x52;grid[17]=row18;
            row19=new byte[20];
            row19[2]=0x16;row19[5]=0x4c;row19[6]=0x4e;row19[7]=0x5;row19[8]=0xc;row19[9]=0x9;row19[11]=0x18;row19[14]=0x52;row19[15]=0x53;row19[19]=0x52;grid[18]=row19;
            row20=new byte[20];
            row20[0]=0x52;row20[1]=0x53;row20[2]=0x27;row20[5]=0x4d;row20[6]=0x4f;row20[7]=0x6;row20[8]=0x9;row20[11]=0x27;row20[13]=0x52;row20[14]=0x53;row20[16]=0x52;grid[19]=row20;
            tileMap=grid;
            centerUnit=units[0]=LevelInfo.create((byte)13,(byte)0,9,17,(byte)13);
            LevelInfo.create((byte)4,(byte)0,7,17,(byte)15);
            LevelInfo.create((byte)4,(byte)0,12,17,(byte)14);
            LevelInfo.create((byte)3,(byte)0,11,18,(byte)16);
            LevelInfo.create((byte)0,(byte)0,13,18,(byte)17);
            LevelInfo.create((byte)6,(byte)0,12,19,(byte)20);
            LevelInfo.create((byte)7,(byte)0,9,19,(byte)22);
            LevelInfo.create((byte)1,(byte)0,7,18,(byte)21);
            LevelInfo.create((byte)5,(byte)0,7,19,(byte)23);
            LevelInfo.create((byte)9,(byte)1,11,1,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,12,1,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,9,1,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,13,9,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,16,7,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,17,7,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,3,8,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,6,4,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,7,4,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,12,12,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,13,12,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,7,11,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,6,11,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,10,6,(byte)-1);
            break;
         case 4:
            cols=20;
            rows=20;
            // Level 4 is written as one literal of 20 rows, each listing all 20 columns, so no
            // cell relies on zero-fill.
            tileMap=new byte[][]{new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x1e,0x1e},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x2c,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x1e,0x1e,0x1e,0x26,0x25},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x26,0x25,0x25,0x28,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x27,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2a,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x2c,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x25,0x25,0x25,0x25,0x28,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x2f,0x30,0x1f,0x1f,0x1f,0x1f,0x2a,0x2a,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x25,0x25,0x25,0x25,0x25,0x28,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2b,0x2b,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x26,0x25,0x25,0x25,0x29,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x5a,0x5b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x28,0x2d,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x1d,0x1d,0x1d,0x1d,0x1b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x2e,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x14,0x14,0x14,0x14,0x1c,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x2e,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x5a,0x5b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x29,0x2d,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x25,0x25,0x25,0x25,0x28,0x1f,0x1f,0x1f},
                     new byte[]{0x25,0x25,0x25,0x25,0x25,0x29,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2a,0x2a,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2a,0x1f,0x1f,0x2f,0x30,0x1f,0x1f,0x1f,0x1f,0x2b,0x2b,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x26,0x25,0x25,0x25,0x29,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x2c,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x25,0x25,0x25,0x29,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x27,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x2c,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x1e,0x1e,0x1e,0x25,0x25},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x1e,0x1e}};
            centerUnit=units[0]=LevelInfo.create((byte)13,(byte)0,13,16,(byte)13);
            LevelInfo.create((byte)4,(byte)0,12,17,(byte)15);
            LevelInfo.create((byte)4,(byte)0,14,17,(byte)14);
            LevelInfo.create((byte)3,(byte)0,13,18,(byte)16);
            LevelInfo.create((byte)0,(byte)0,9,17,(byte)17);
            LevelInfo.create((byte)6,(byte)0,9,18,(byte)20);
            LevelInfo.create((byte)7,(byte)0,10,18,(byte)22);
            LevelInfo.create((byte)1,(byte)0,11,19,(byte)21);
            LevelInfo.create((byte)5,(byte)0,7,17,(byte)23);
            LevelInfo.create((byte)1,(byte)0,6,18,(byte)24);
            LevelInfo.create((byte)6,(byte)0,5,19,(byte)25);
            LevelInfo.create((byte)9,(byte)1,1,3,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,2,3,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,17,2,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,18,2,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,18,4,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,3,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,9,2,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,6,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,13,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,9,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,1,11,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,3,1,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,0,6,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,3,12,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,17,16,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,1,16,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,16,11,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,15,11,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,12,10,(byte)-1);
            break;
         case 5:
            // The top of the method keeps centerUnit for chapter 5, but this case replaces it anyway
            // and also writes units[0]. This is the only chapter that sets leftUnit and rightUnit,
            // so they are non-null only after chapter 5.
            centerUnit=units[0]=LevelInfo.create((byte)13,(byte)0,4,3,(byte)13);
            leftUnit=LevelInfo.create((byte)4,(byte)0,5,4,(byte)15);
            cursorUnit=LevelInfo.create((byte)4,(byte)0,3,4,(byte)14);
            rightUnit=LevelInfo.create((byte)10,(byte)1,4,7,(byte)-1);
            break;
         case 6:
            // Level 6 builds no map and assigns no unit fields. It keeps tileMap and centerUnit from
            // the chapter loaded before it, and leftUnit, cursorUnit and rightUnit stay null.
            LevelInfo.create((byte)9,(byte)1,16,12,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,18,12,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,8,8,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,18,13,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,7,4,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,9,14,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,11,14,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,10,15,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,12,15,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,7,5,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,5,2,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,12,14,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,17,12,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,6,8,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,4,3,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,9,10,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,11,10,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,10,11,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,13,10,(byte)-1);
            break;
         default:
            break;
      }
      // Runs after the switch for every chapter, including values outside 0..6. By this point the
      // units created above already exist.
      addToCounts((byte)0,(byte)3);
      // Comes after the switch, so it runs once this chapter's units have been created.
      restoreUnitStats();
      // Each cell is 24 pixels, so a 20-cell map is 480 pixels and the 15-cell map of chapter 2 is
      // 360. Levels 5 and 6 do not set cols or rows, so they use the previous chapter's size.
      pixelWidth=cols*24;
      pixelHeight=rows*24;
      // A new rangeMap is allocated on every load, including levels 5 and 6 which keep tileMap, so no
      // rangeMap value carries over between levels. Its outer index runs over cols and its inner
      // over rows, the reverse of tileMap; every map here is square, so the two arrays have the same
      // dimensions.
      rangeMap=new byte[cols][rows];
      fillGrid(rangeMap,0);
      // This block runs only while restoring is false, and this method never sets restoring. It forces
      // the banner out, starts its timer at -7 and sets confirmed.
      if(!restoring){
         bannerOut=true;
         bannerTimer=-7;
         confirmed=true;
      }
   }

    private void resetState() {
        gameOver = true;
        scriptStep = 0;
        scriptDelay = 20;
    }

    private void startRound(LevelInfo attacker, LevelInfo defender) throws Exception {
        System.gc();
        clipHeight = BAR_HEIGHT * 2;
        introActive = true;
        endCounter = 0;
        finished = false;
        this.attacker = attacker;
        this.defender = defender;
        leftFighter = new Fighter(this, attacker, null, display);
        rightFighter = new Fighter(this, defender, leftFighter, display);
        // The right fighter receives leftFighter through its constructor, so the back link can
        // only be set here, once both exist.
        leftFighter.opponent = rightFighter;
        attacker.attack(defender);
        // The defender strikes back only if the attacker's kind is not 1, the defender covers the
        // attacker's cell, and stage is nonzero; counterAttack records this for the rest of the
        // round.
        if (attacker.kind != 1 && defender.canReach(attacker.col, attacker.row) && stage != 0) {
            defender.attack(attacker);
            counterAttack = true;
        } else {
            counterAttack = false;
        }
        leftFighter.targetHp = (byte) attacker.hp;
        rightFighter.targetHp = (byte) defender.hp;
        phase = PHASE_BATTLE;
        GameUtil.playTrack(0, 1);
    }

    public final void addItem(Sprite sprite) {
        items.addElement(sprite);
    }

    private void removeItem(Sprite sprite) {
        items.removeElement(sprite);
    }

    private void updateBattle() throws Exception {
        if (shaking && clock - shakeStart >= shakeDuration) {
            shaking = false;
        }

        for (int i = 0; i < items.size(); i++) {
            ((Sprite) items.elementAt(i)).step();
        }

        // Dead sprites are dropped only after every sprite has ticked this frame.
        for (int i = items.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) items.elementAt(i);
            if (!sprite.alive) {
                removeItem(sprite);
            }
        }
        leftFighter.update();
        rightFighter.update();

        // Check if the intro animation is still running
        if (introActive) {
            endCounter++;
            // The intro runs for INTRO_FRAMES (16) updates, and the left fighter starts on the
            // last one.
            if (endCounter >= INTRO_FRAMES) {
                introActive = false;
                leftFighter.start();
            }
            redrawRequested = true;
            // Skip other logic
        } else {
            // Only proceed once the intro animation is over

            if (finished) {
                // The delay is counted in clock milliseconds from when finished was set, here 300.
                if ((clock - finishTime) >= FINISH_DELAY) {
                    items.removeAllElements();
                    rightFighter = null;
                    leftFighter = null;
                    effectList = new Vector();
                    finishRound();
                    phase = PHASE_MAP;
                    GameUtil.resume();
                }
            } else if (leftFighter.finished) {
                // The right fighter acts only after the left one is finished; the started check
                // keeps start() to a single call.
                if (counterAttack && rightFighter.targetHp > 0) {
                    if (!rightFighter.started) {
                        rightFighter.start();
                    }
                    if (rightFighter.finished) {
                        finished = true;
                        finishTime = clock;
                        viewHeight = screenHeight;
                    }
                } else {
                    finished = true;
                    finishTime = clock;
                    GameUtil.stopMusic();
                }
            }
        }
    }

    private void paintScene(Graphics g) {
        int offX = 0, offY = 0;
        if (shaking) {
            // Java's remainder keeps the shake offsets within ±9 horizontally and ±2 vertically,
            // even for a negative random value.
            offX = GameUtil.nextRandom() % SHAKE_RANGE;
            offY = GameUtil.nextRandom() % 3;
        }
        // This draws a band of clipHeight (100) rows centred on viewCenterY; with viewCenterY 160 it
        // covers rows 110 to 209.
        g.translate(0, viewCenterY - BAR_HEIGHT);
        g.setClip(0, 0, screenWidth, clipHeight);
        leftFighter.draw(g, offX, offY);
        if (leftFighter.finished && counterAttack && rightFighter.targetHp > 0) {
            rightFighter.draw(g, offX, offY);
        }
        // filter sprites
        Vector visibleItems = new Vector(items.size());
        for (int i = 0; i < items.size(); i++) {
            Sprite item = (Sprite) items.elementAt(i);
            if (item.visible) {
                visibleItems.addElement(item);
            }
            if (visibleItems.size() == 0) {
                visibleItems.addElement(item);
            }
        }
        items = visibleItems;
        for (int i = 0; i < items.size(); i++) {
            Sprite item = (Sprite) items.elementAt(i);
            item.drawAt(g, 0, item.offsetY);
        }

        // The translation and full clip are undone before the stats and fade are drawn in screen
        // coordinates.
        g.translate(0, -(viewCenterY - BAR_HEIGHT));
        g.setClip(0, 0, screenWidth, screenHeight);
        if (redrawRequested) {
            redrawRequested = false;
            // Stats sit 70 rows above and 50 rows below viewCenterY, so with viewCenterY 160 they
            // are at y 90 and 210.
            drawStats(g, leftFighter.unit, rightFighter.unit, viewCenterY - (BAR_HEIGHT + 20), 0);
            drawStats(g, rightFighter.unit, leftFighter.unit, viewCenterY + BAR_HEIGHT, 1);
        }

        if (introActive) {
            drawFadeBands(g, 0, endCounter, INTRO_FRAMES, 1, 1, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * The duration is compared against clock differences in updateGame and updateBattle.
     */
    public final void startShake(int durationMs) {
        shaking = true;
        shakeDuration = durationMs;
        shakeStart = clock;
    }
}
