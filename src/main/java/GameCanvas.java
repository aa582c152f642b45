import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class GameCanvas extends BaseCanvas {
  public static byte maxUnits = 32;
  public int clipWidth;
  public int centerX;
  public int edgeMargin;
  public int baseY;
  public byte messageState;
  public static int stateFlagLow = 1024;
  public static int stateFlagHigh = 2048;
  public String[] menuLabels = {
    BaseCanvas.text(7), BaseCanvas.text(8), BaseCanvas.text(9), BaseCanvas.text(10), BaseCanvas.text(11)
  };
  public String[] commandLabels = {
    BaseCanvas.text(12), BaseCanvas.text(13), BaseCanvas.text(14), BaseCanvas.text(16), BaseCanvas.text(17),
    BaseCanvas.text(37), BaseCanvas.text(38)
  };
  public Sprite cursor;
  public static String[] hintTexts = {
    BaseCanvas.text(53), BaseCanvas.text(54)
  };
  public static String[] bannerTexts = {
    BaseCanvas.text(57), BaseCanvas.text(58), BaseCanvas.text(59), BaseCanvas.text(60), BaseCanvas.text(61),
    BaseCanvas.text(62), BaseCanvas.text(63)
  };
  public static String[] choiceLabels = {
    BaseCanvas.text(55), BaseCanvas.text(56)
  };
  public static short[] costOptions = {
    20, 50
  };
  public String[] actionLabels = {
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
  public long elapsedTime;
  public long tickTime;
  public static final int[] PALETTE = {
    10526880, 7865105, 136540, 39473, 16754
  };
  public Sprite[] sprites;
  /**
   * Indexed by terrain value, parallel to moveCost and cellNames.
   */
  public static final byte[] labelSuffixes = {
    0, 0, 0, 0, 5,
    0, 0, 3, 5, 1,
    0, 0, 2, 2, 5,
    2, 0, 0, 2, 2,
    2
  };
  /**
   * Movement cost per terrain value, indexed like labelSuffixes.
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
  public Sprite background;
  public Sprite effectSprite1;
  public Sprite sideArrowSprite;
  public Sprite arrowSprite;
  public Sprite buttonsSprite;
  public Sprite menuBarSprite;
  public Sprite shadowSprite;
  public Sprite sparkSprite;
  public Sprite hitSprite;
  public Sprite hitSpriteUp;
  public Sprite cancelButton;
  public Sprite headerBar;
  public int cursorCol;
  public int cursorRow;
  public byte[][] cellColors;
  public byte mode;
  public byte prevState;
  public long stateTime;
  public int stage;
  public int turnNumber;
  public LevelInfo[] allUnits;
  public LevelInfo selectedUnit;
  public int targetX;
  public int targetY;
  public byte[][] rangeMap;
  public boolean busy;
  public boolean waiting;
  public boolean visible;
  private boolean dirty;
  public Vector unitList;
  public Vector pathList;
  public int pathIndex;
  public long pathTime;
  public byte cellCount;
  public byte[] playerTypes;
  public byte[] rowIndex;
  public byte[] cellTypes;
  public byte activeSide;
  public short counter;
  public LevelInfo[] units;
  public LevelInfo[][] unitsBySide;
  public int[] unitCounts;
  public int[] cellValues;
  public byte[][] cellCoords;
  public byte[] cellFlags;
  public Dialog choiceMenu;
  public Vector effectList;
  public Vector newEffects;
  public LevelInfo pendingPiece;
  public LevelInfo activeSprite;
  public Sprite bannerSprite;
  public long pendingTime;
  public LevelInfo focusUnit;
  public boolean actionPending;
  public boolean actionConfirmed;
  public byte phase;
  public Icon bigMapImage;
  public int introPhase;
  public boolean endingPending;
  public int endCounter;
  public int damageStep;
  public long damageTime;
  public LevelInfo attacker;
  public LevelInfo defender;
  public boolean actionPending2;
  public int animFrame;
  public boolean dialogShown;
  public Dialog optionsDialog;
  public Dialog helpDialog;
  public Dialog saveDialog;
  public Dialog quitDialog;
  public int difficulty;
  public Dialog settingsDialog;
  public boolean fastMode;
  public int turnPhase;
  public byte[][] blockedCells;
  public byte[][] enemyCoords;
  public Icon menuBgImage0;
  public Icon menuBgImage1;
  public Icon[] animations;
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
  public Vector deadSprites;
  public Sprite levelUpSprite;
  public Sprite levelUpBase;
  public int levelUpStep;
  public Dialog buyDialog;
  public Dialog upgradeDialog;
  public Dialog infoDialog;
  public Dialog statusDialog;
  public Dialog shopDialog;
  public Dialog unitDialog;
  public Dialog mapDialog;
  public Sprite arrowIcons;
  public LevelInfo bossPiece;
  public int bossPhase;
  public boolean confirmPending;
  public String helpText;
  public String[] itemLabels;
  public byte[] itemIndexMap;
  public Dialog loadDialog;
  public Dialog confirmDialog;
  public Dialog endDialog;
  public Dialog messageDialog;
  public Dialog pauseDialog;
  public Dialog victoryDialog;
  public Dialog defeatDialog;
  public int frameIndex;
  // digit sequences that unlock cheats
  public static final String[] cheatCodes = {
    "14281428", "18241824"
  };
  private byte[][] stageEvents;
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
  public boolean playerTurn;
  public int prevScreen;
  public int textColorMode;
  public int lineTop;
  public int pathWidth;
  public int lineSpacing;
  public Icon popupIcon;
  public Sprite wenziImage;
  public Icon caidanSprite;
  public String[] lines;
  public boolean textWrapped;
  public byte nextState;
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
  public LevelInfo supportUnit;
  public int subState;
  public long stateStart;
  public int[] pathCache;
  public int reserveCount;
  public Vector actionQueue;
  public int queueIndex;
  public Dialog hintDialog;
  public int currentCell;
  public boolean isEnded;
  public boolean gameOver;
  public int pendingX;
  public int pendingY;
  public int pendingCount;
  public Fighter leftFighter;
  public Fighter rightFighter;
  public long finishTime;
  public boolean finished;
  public Vector items;
  public boolean shaking;
  public long shakeDuration;
  public long shakeStart;
  public boolean soundEnabled;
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
  private boolean showGrid;
  private String statusText;
  private int hoverLevel;
  private int hoverFirstTile;
  private byte shopIndex;
  public Icon[] portraitTiles;
  public long portraitTime;
  private byte foundIndex;
  private Icon shopIcon;
  private boolean shopOpen;
  private byte bannerIndex;
  public Sprite mapView;
  public Dialog tradeDialog;
  public Dialog recruitDialog;
  private boolean firstRun;
  private Icon logoBgImage;
  public Dialog exitDialog;
  public Dialog restartDialog;
  public Icon salesSprite;
  public Icon iconSpriteB;
  private byte[] bonusTable;
  private byte[][] costTable;
  private byte[][] cellTable;
  private byte[] cellNext;
  private byte bonusIndex;
  private int barBand;
  private byte blinkState;
  private boolean blinking;
  public int[][] unitStats;
  public int dataFlags;
  public LevelInfo heroUnit;
  public LevelInfo allyUnit;
  public LevelInfo rivalUnit;
  public LevelInfo bossUnit;
  public int exitState;
  private int hoverOffset;
  public boolean hudVisible;
  private Sprite cursorHint;
  private boolean hasSaveBlock;
  private int saveBlockStep;
  public static String[] statNames;

  static {
    // Stat names come from texts 64..89, directly before levelNames at 90.
    statNames = new String[26];
    for (int i = 0; i < 26; i++) {
      statNames[i] = BaseCanvas.text(64 + i);
    }
  }

  public GameCanvas(Display display) {
    // Each terrain value indexes labelSuffixes, moveCost and cellNames, which all have 21 entries,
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
    stageEvents = new byte[][] {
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
    costTable = new byte[][] {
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
    cellTable = new byte[][] {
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
    cellNext = new byte[] {
      20, 22, 24, 42, 22, 46, 46
    };
    statusText = "";
    firstRun = true;
    loaded = true;
    flipPhase = 0;
    currentLayer = 1;
    elapsedTime = 0L;
    busy = false;
    waiting = false;
    visible = true;
    unitList = new Vector();
    cellCount = 2;
    playerTypes = new byte[5];
    rowIndex = new byte[4];
    cellTypes = new byte[4];
    activeSide = 0;
    cellValues = new int[2];
    cellCoords = new byte[4][2];
    cellFlags = new byte[4];
    effectList = new Vector();
    newEffects = new Vector();
    actionPending = false;
    actionConfirmed = false;
    endingPending = false;
    actionPending2 = false;
    dialogShown = false;
    difficulty = 8;
    fastMode = false;
    confirmPending = true;
    inputEnabled = true;
    bullets = new Sprite[0];
    deadSprites = new Vector(2);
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
    isEnded = false;
    gameOver = false;
    pendingX = -1;
    pendingY = -1;
    pendingCount = 0;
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
    Prefs.load();
    setProgress(18);
    this.bigMapImage = new Icon("bigMap", true);
    setProgress(19);
    logoBgImage = new Icon("logobg", true);
    setProgress(22);
    Dialog.owner = this;
    setProgress(29);
    BaseCanvas.initStrings();
    setProgress(30);
    Prefs.initSound();
    setProgress(32);
    Prefs.initMaps();
    for (int i = 0; i < Prefs.mapFrames.length; i++) {
      Prefs.loadMap(i);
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
    animations = new Sprite("menuWord", (byte) 12, (byte) 2, (byte) 29, (byte) 11,
        true).icons;
    setProgress(54);
    alphaSprite = new Sprite("alpha", (byte) 4, (byte) 0, (byte) 24, (byte) 24,
        true);
    setProgress(56);
    wenziImage = new Sprite("wenzi", (byte) 6, (byte) 2, (byte) 49, (byte) 13, true);
    setProgress(58);
    caidanSprite = new Icon("caidan", true);
    setProgress(62);
    setProgress(64);
    overlays = new Sprite("m", (byte) 21, (byte) 0, (byte) 10, (byte) 10,
        true).icons;
    setProgress(70);
    miniIcons = new Sprite("mini_icons", (byte) 4, (byte) 2, (byte) 10, (byte) 10, true);
    setProgress(72);
    scrollOffset = 40;
    // These screen metrics come from tileSize2 and tileSize3; edgeMargin and baseY are halves of
    // them.
    clipWidth = tileSize2;
    centerX = tileSize3;
    edgeMargin = clipWidth >> 1;
    baseY = centerX >> 1;
    // number of 16-pixel bands needed to cover the screen height
    this.barBand = centerX >> 4;
    // Rounds up: with centerX 100, 100 >> 4 is 6 and 6 << 4 is 96, which is less than 100, so
    // barBand becomes 7.
    if (barBand << 4 < centerX) {
      barBand++;
    }
    introPhase = 0;
    loadSettings();
    setProgress(74);
    // A missing or unreadable settings record is ignored and the values from loadSettings remain.
    try {
      Prefs.read("settings", 1);
    }
    catch (Exception ex) {
    }
    setProgress(76);
    setProgress(84);
    itemLabels = new String[3];
    itemIndexMap = new byte[3];
    for (int slot = 0; slot < 3; slot++) {
      // -1 marks a slot with no usable save. It stays -1 when the read fails or the record is
      // empty.
      itemIndexMap[slot] = -1;
      byte[] file = (byte[]) null;
      try {
        file = Prefs.read("save", slot);
      }
      catch (Exception ex) {
      }
      if ((file != null) && (file.length != 0)) {
        DataInputStream datainputstream;
        (datainputstream = new DataInputStream(new ByteArrayInputStream(
            file))).readByte();
        byte savedStage = datainputstream.readByte();
        datainputstream.readByte();
        datainputstream.readByte();
        byte savedRow = datainputstream.readByte();
        short savedCounter = datainputstream.readShort();
        datainputstream.close();
        itemIndexMap[slot] = savedRow;
        itemLabels[slot] = formatSaveLabel(savedStage, savedCounter);
      } else {
        // An empty slot gets the placeholder text padded with line breaks to the same line count
        // as a filled label.
        itemLabels[slot] = "\n " + BaseCanvas.text(21) + "\n ";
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
  private void setProgress(int i) {
    this.frameIndex = i;
    BaseCanvas.manager.refresh();
  }

  /**
   * Builds a slot label from the stage name and the counter. stageIndex must be 0..10 to index
   * levelNames.
   */
  private static String formatSaveLabel(int stageIndex, int count) {
    String name = levelNames[stageIndex];
    String countText = new StringBuffer().append(count).toString();
    return name + "\n" + BaseCanvas.format(35, countText);
  }

  private boolean isActiveScreen() {
    if (inputEnabled && BaseCanvas.manager.current == this) {
      return true;
    }
    return false;
  }

  /**
   * Loads battle graphics once. The gc runs on every call, but a second call returns before
   * touching state.
   */
  private void loadSprites() throws Exception {
    System.gc();
    if (sprites != null) {
      return;
    }
    baseY = centerX >> 1;
    phase = 1;
    LevelInfo.bind(this);
    sprites = new Sprite[15];
    // Unit sheet 7 has 35-pixel-wide frames; all others are 24 wide.
    for (byte byte0 = 0; byte0 < 15; byte0++) {
      Sprite sprite = new Sprite("manT" + byte0, (byte) 6, (byte) 2,
          (byte) (byte0 == 7 ? 35 : 24), (byte) 24, true);
      sprites[byte0] = sprite;
    }
    scrollOffset = 41;
    tileGrid = new Icon[2][];
    // Tile set 1 has 84 frames and set 0 has 57, the same as the row lengths of tileTerrain. Both
    // must change together.
    for (byte byte1 = 1; byte1 >= 0; byte1--) {
      tileGrid[byte1] = new Sprite("map" + byte1,
          (byte) (byte1 == 1 ? 84 : 57), (byte) 2, (byte) 24, (byte) 24,
          true).icons;
    }
    iconSpriteB = new Icon("enemy", true);
    headerBar = new Sprite("portrait", (byte) 11, (byte) 0, (byte) 70, (byte) 90,
        true);
    mapView = new Sprite("menu", (byte) 2, (byte) 0, (byte) 100, (byte) 75, true);
    salesSprite = new Icon("xiaoshou", true);
    background = new Sprite("cursor", (byte) 6, (byte) 0, (byte) 18, (byte) 18,
        true);
    sparkSprite = new Sprite("spark", (byte) 6, (byte) 2, (byte) 24, (byte) 24,
        true);
    shadowSprite = new Sprite("smoke", (byte) 4, (byte) 2, (byte) 21, (byte) 20,
        true);
    hitSprite = new Sprite("redspark", (byte) 6, (byte) 2, (byte) 20, (byte) 20,
        true);
    hitSpriteUp = new Sprite("addhp", (byte) 5, (byte) 2, (byte) 22, (byte) 37,
        true);
    cancelButton = new Sprite("kingatack", (byte) 5, (byte) 2, (byte) 29,
        (byte) 40, true);
    levelUpBase = new Sprite("levele", (byte) 6, (byte) 2, (byte) 24,
        (byte) 36, true);
    arrowIcons = new Sprite("arrow_icons", (byte) 2, (byte) 0,
        (byte) 7, (byte) 7, true);
    levelUpSprite = new Sprite("levelup", (byte) 1, (byte) 0,
        (byte) 47, (byte) 11,
        true);
    cursor = new Sprite("property", (byte) 2, (byte) 2, (byte) 17,
        (byte) 24, true);
    // The background sequence is set before copying it, and the copy then gets its own sequence,
    // frames[3].
    background.setSequence(frames[0]);
    effectSprite1 = new Sprite(background);
    effectSprite1.setSequence(frames[3]);
    portraitTiles = new Icon[12];
    // Takes tiles 24..35 of set 0 (terrain 11 in tileTerrain), so tileGrid[0] must already be
    // loaded.
    for (int tile = 24; tile < 36; tile++) {
      portraitTiles[tile - 24] = this.tileGrid[0][tile];
    }
    dotSprite = new Sprite("b_smoke", (byte) 4, (byte) 0, (byte) 13,
        (byte) 10, true);
    cursorHint = new Sprite("point", (byte) 1, (byte) 0, (byte) 17,
        (byte) 19, true);
  }

  /**
   * Collects digit presses and applies a cheat when the buffer equals one of cheatCodes. It acts
   * only in phase 1 with mode 0 and no message showing.
   */
  public final void onDigitKey(int i) {
    if ((messageState != 0) || (phase != 1)
        || (mode != 0)) {
      return;
    }
    boolean flag = false;
    // The buffer is kept while it is a prefix of some code. Any digit that breaks every prefix
    // clears the whole buffer, so that digit does not start a new attempt. A full match also
    // clears it, because no code is a prefix of the other.
    cheatBuffer.append(i);
    String s = cheatBuffer.toString();
    for (int j = 0; j < cheatCodes.length; j++) {
      if (s.equals(cheatCodes[j])) {
        if (j == 0) {
          if (stage == 9) {
            currentCell = 9;
          } else if (stage == 2) {
            currentCell = 32;
          } else if (stage == 7) {
            currentCell = 20;
          } else {
            endSequence();
          }
        } else if (j == 1) {
          // Adds 1000 to the active side's cell value. It is saved as a short, so see saveState
          // for how large values wrap.
          cellValues[activeSide] += 1000;
        }
      } else if (cheatCodes[j].startsWith(s)) {
        flag = true;
      }
    }

    if (!flag) {
      cheatBuffer = new StringBuffer();
    }
  }

  public final void requestRedraw() {
    redrawRequested = true;
  }

  /**
   * Serialises the game into a save record. The first seven bytes (message state, stage, cell
   * count, active side, active side's row index, counter short) are the header that initGame reads
   * back for slot labels, so their order and widths must stay in step with that reader.
   */
  private byte[] saveState() throws Exception {
    // Copies the live cursor into the active side's entry so that the cell loop below saves it
    // along with the other sides.
    cellCoords[activeSide][0] = (byte) cursorCol;
    cellCoords[activeSide][1] = (byte) cursorRow;
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream;
    (dataoutputstream = new DataOutputStream(
        bytearrayoutputstream)).writeByte(messageState);
    dataoutputstream.writeByte(stage);
    dataoutputstream.writeByte(cellCount);
    dataoutputstream.writeByte(activeSide);
    dataoutputstream.writeByte(rowIndex[activeSide]);
    dataoutputstream.writeShort(counter);
    dataoutputstream.writeShort(currentCell);
    dataoutputstream.writeByte(difficulty);
    // The cell loop is driven by this second copy of cellCount, so a reader takes the record count
    // from here.
    dataoutputstream.writeByte(cellCount);
    for (int i = 0; i < cellCount; i++) {
      dataoutputstream.writeByte(cellTypes[i]);
      dataoutputstream.writeByte(cellFlags[i]);
      // writeShort keeps only the low 16 bits and readShort is signed, so a value of 40000 reads
      // back as -25536.
      dataoutputstream.writeShort(cellValues[i]);
      dataoutputstream.writeByte(cellCoords[i][0]);
      dataoutputstream.writeByte(cellCoords[i][1]);
    }

    dataoutputstream.writeByte(currentLayer);
    // One colour byte per blocked cell is written, with no count before it. A reader must use the
    // same blockedCells list for the stage to consume the right number of bytes.
    for (int cell = 0; cell < blockedCells.length; cell++) {
      dataoutputstream.writeByte(cellColors[blockedCells[cell][0]][blockedCells[cell][1]]);
    }

    // writeByte keeps only the low 8 bits of the unit count.
    dataoutputstream.writeByte((byte) unitList.size());
    int unitCount = unitList.size();
    for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
      LevelInfo unit = (LevelInfo) unitList.elementAt(unitIndex);
      dataoutputstream.writeByte(unit.type);
      dataoutputstream.writeByte(unit.side);
      dataoutputstream.writeByte(unit.column);
      dataoutputstream.writeByte(unit.row);
      dataoutputstream.writeByte(unit.level);
      dataoutputstream.writeByte(unit.state);
      dataoutputstream.writeByte(unit.facing);
      dataoutputstream.writeShort(unit.hp);
      dataoutputstream.writeShort(unit.experience);
      dataoutputstream.writeShort(unit.maxHp);
      dataoutputstream.writeByte(unit.attackBonus);
      dataoutputstream.writeByte(unit.defenseBonus);
      dataoutputstream.writeByte(unit.actionFlags);
      for (int k = 0; k < 2; k++) {
        dataoutputstream.writeByte(unit.statuses[k]);
      }

      // Type 13 units carry two extra fields: their timer, and 1 when the unit is the one stored
      // in units for its side (otherwise 0).
      if (unit.type == 13) {
        dataoutputstream.writeShort(unit.timer);
        dataoutputstream.writeByte((byte) ((units[unit.side] != unit) ? 0 : 1));
      }
    }

    for (int j = 0; j < bonusTable.length; j++) {
      dataoutputstream.writeByte(bonusTable[j]);
    }

    // Both flags are written inverted: 0 means isEnded or hasSaveBlock is true, 1 means false.
    dataoutputstream.writeByte(isEnded ? 0 : 1);
    dataoutputstream.writeByte(hasSaveBlock ? 0 : 1);
    if (hasSaveBlock) {
      // marker position stored in 24-pixel tiles
      dataoutputstream.write(cursorHint.x / 24);
      dataoutputstream.write(cursorHint.y / 24);
    }
    // The data stream writes straight into the byte array, so the array is complete before close.
    byte[] data = bytearrayoutputstream.toByteArray();
    dataoutputstream.close();
    return data;
  }

}
