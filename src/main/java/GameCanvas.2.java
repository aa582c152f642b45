import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class GameCanvas extends BaseCanvas {
	public static byte tileSize = 32;
	public int clipWidth;
	public int centerX;
	public byte messageState;
	public static int bufferSize = 2048;
	public String[] labels = {BaseCanvas.getText(7), BaseCanvas.getText(8), BaseCanvas.getText(9), BaseCanvas.getText(10), BaseCanvas.getText(11)};
	public String[] cellNames2 = {BaseCanvas.getText(12), BaseCanvas.getText(13), BaseCanvas.getText(14), BaseCanvas.getText(16), BaseCanvas.getText(17), BaseCanvas.getText(37), BaseCanvas.getText(38)};
	public Sprite cursor;
	public static String[] hintTexts = {BaseCanvas.getText(53), BaseCanvas.getText(54)};
	public static String[] buttonTexts = {BaseCanvas.getText(57), BaseCanvas.getText(58), BaseCanvas.getText(59), BaseCanvas.getText(60), BaseCanvas.getText(61), BaseCanvas.getText(62), BaseCanvas.getText(63)};
	public String[] menuItems = {BaseCanvas.getText(1), BaseCanvas.getText(2), BaseCanvas.getText(3), BaseCanvas.getText(4), BaseCanvas.getText(5), BaseCanvas.getText(6)};
	public String[] choiceTexts = {BaseCanvas.getText(18), BaseCanvas.getText(19)};
	public static final byte[][] frames;
	public static final int[] PALETTE;
	public int rows;
	public int currentLayer;
	public Sprite background;
	public Sprite effectSprite1;
	public Sprite dialogPanel;
	public Sprite effectSprite2;
	public Sprite hitSprite;
	public Sprite cancelButton;
	public Sprite headerBar;
	public int cursorCol;
	public byte[][] flags;
	public byte mode;
	public long clock;
	public int stage;
	public LevelInfo selectedUnit;
	public byte[][] cellOverlay;
	public boolean busy;
	public boolean locked;
	private boolean loaded;
	public Vector unitList;
	public int stepCount;
	public byte cellCount;
	public byte[] rowIndex;
	public byte[] cellTypes;
	public byte activeSide;
	public short counter;
	public LevelInfo[] units;
	public LevelInfo[][] cellGroups;
	public int[] unitCounts;
	public int[] cellValues;
	public byte[][] cellCoords;
	public byte[] cellFlags;
	public Dialog choiceMenu2;
	public Vector newEffects;
	public LevelInfo pendingPiece;
	public LevelInfo activeSprite;
	public long pendingTime;
	public boolean actionPending;
	public boolean actionConfirmed;
	public boolean endingPending;
	public int endCounter;
	public int damageStep;
	public LevelInfo attacker;
	public LevelInfo defender;
	public boolean actionPending2;
	public int difficulty;
	public boolean fastMode;
	public byte[][] blockedCells;
	public Icon[] animations;
	public Vector deadSprites;
	public String[] levelInfos;
	public byte[] levelYs;
	public Dialog saveIndexMenu;
	public Dialog saveInfoMenu;
	public int animFrames;
	public byte nextState;
	public long stateStart;
	public int currentCell;
	public boolean skipFlag;
	private byte[] buffer;
	private byte[][] cellTable;
	private byte[] cellNext;
	private byte foundIndex;
	private Sprite cursorHint;
	private boolean needsRepaint;

	// Restores a saved game from its serialized form.
	private void load(byte[] data) throws Exception {
		// The read order below is the record layout; any change must be made the same way where
		// the record is written.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		this.messageState = stream.readByte();
		this.stage = stream.readByte();
		// This cellCount is in effect while loadLevel and applyChapter run; the value read after
		// difficulty replaces it.
		this.cellCount = stream.readByte();
		this.loadLevel(this.stage);
		this.activeSide = stream.readByte();
		// This byte is read only to keep the stream aligned with the layout.
		stream.readByte();
		this.counter = stream.readShort();
		this.currentCell = stream.readShort();
		int chapter = 0;
		int apply = 0;
		// Stages 1, 3 and 6 map to chapters 1, 3 and 4; stage 9 maps to chapter 6 only once
		// currentCell is past 7.
		if(this.stage == 1) {
			chapter = 1;
			apply = 1;
		}
		else if(this.stage == 3) {
			chapter = 3;
			apply = 1;
		}
		else if(this.stage == 6) {
			chapter = 4;
			apply = 1;
		}
		else if(this.stage == 9 && this.currentCell > 7) {
			chapter = 6;
			apply = 1;
		}

		// loaded is true only while applyChapter runs during a restore.
		if(apply != 0) {
			this.loaded = true;
			this.applyChapter((byte)chapter);
			this.loaded = false;
		}

		this.difficulty = stream.readByte();
		this.cellCount = stream.readByte();
		// The cell arrays must already hold at least cellCount entries, or an index exception ends
		// the load.
		for(int n = 0; n < this.cellCount; n++) {
			this.cellTypes[n] = stream.readByte();
			this.cellFlags[n] = stream.readByte();
			this.cellValues[n] = stream.readShort();
			this.cellCoords[n][0] = stream.readByte();
			this.cellCoords[n][1] = stream.readByte();
		}

		this.currentLayer = stream.readByte();
		// The number of bytes read here comes from the level's blockedCells, not from the record.
		for(int n = 0; n < this.blockedCells.length; n++) {
			this.flags[this.blockedCells[n][0]][this.blockedCells[n][1]] = stream.readByte();
		}

		this.cellGroups = new LevelInfo[this.cellCount][4];
		this.unitCounts = new int[this.cellCount];
		this.resetState2();
		this.unitList = new Vector();
		byte unitTotal = stream.readByte();
		// unitTotal is a signed byte, so at most 127 units load. Each unit takes 18 bytes, and
		// type 13 adds 3 more.
		for(int n = 0; n < unitTotal; n++) {
			byte type = stream.readByte();
			byte owner = stream.readByte();
			byte state = stream.readByte();
			byte facing = stream.readByte();
			byte health = stream.readByte();
			byte level = stream.readByte();
			byte team = stream.readByte();
			short points = stream.readShort();
			short posX = stream.readShort();
			short posY = stream.readShort();
			byte attackBonus = stream.readByte();
			byte defenseBonus = stream.readByte();
			// The last argument is read inside the call, after defenseBonus, which keeps the
			// layout order.
			LevelInfo unit = LevelInfo.create(type, owner, posX, posY, stream.readByte());
			unit.state = state;
			unit.points = points;
			unit.setLevel(level);
			unit.facing = facing;
			unit.refresh();
			// Health is stored as a signed byte, so restored health lies in -128..127.
			unit.health = (short)health;
			unit.team = team;
			unit.attackBonus = attackBonus;
			unit.defenseBonus = defenseBonus;
			for(int k = 0; k < 2; k++) {
				unit.status[k] = stream.readByte();
			}

			if(type == 13) {
				unit.leaderId = stream.readShort();
				// A flag of 1 also registers the unit in units at its slot.
				if(stream.readByte() == 1) {
					this.units[unit.slot] = unit;
				}
			}
		}

		for(int n = 0; n < this.buffer.length; n++) {
			this.buffer[n] = stream.readByte();
		}

		// Both flags are stored inverted: a 0 byte means true.
		this.skipFlag = stream.readByte() == 0;
		this.needsRepaint = stream.readByte() == 0;
		if(this.needsRepaint) {
			// The two bytes are cell units scaled by 24, x first; for example 3 and 5 place the
			// hint at (72, 120).
			this.cursorHint.setPosition(stream.readByte() * 24, stream.readByte() * 24);
		}

		stream.close();
		// activeSide indexes cellCoords, so it must be below cellCount.
		this.moveCursor(this.cellCoords[this.activeSide][0], this.cellCoords[this.activeSide][1]);
		this.setCameraCell(this.cellCoords[this.activeSide][0], this.cellCoords[this.activeSide][1]);
	}

	private void saveRecord(int slot, BaseCanvas next) {
		// Any failure is swallowed, so the slot text stays unchanged and no confirmation is shown.
		try {
			Prefs.writeRecord("save", slot, this.saveState());
			this.levelInfos[slot] = GameCanvas.formatSaveSlot(this.stage, this.counter);
			this.levelYs[slot] = this.rowIndex[this.activeSide];
			this.saveInfoMenu.setText(null, this.levelInfos[slot], this.clipWidth, -1);
			this.saveInfoMenu.color = GameCanvas.PALETTE[this.levelYs[slot]];
			this.saveInfoMenu.layout();
			Dialog label = this.createLabel(null, BaseCanvas.getText(10), this.centerX, 1000);
			label.returnTo = next;
			BaseCanvas.screen.show(label);
		}
		catch(Exception ex) {
		}
	}

	// Each bit of the stored byte holds one option flag.
	private static void loadSettings() {
		try {
			byte[] data = Prefs.readRecord("settings", 0);
			for(int n = 0; n < 3; n++) {
				// Bit n holds option n; for example options true, false, true are stored as 5. A
				// missing or empty record leaves the options unchanged.
				Prefs.options[n] = (data[0] & 1 << n) != 0;
			}
		}
		catch(Exception ex) {
		}
	}

	private static void saveSettings() {
		try {
			byte[] data = new byte[1];
			for(int n = 0; n < 3; n++) {
				if(Prefs.options[n]) {
					data[0] |= 1 << n;
				}
			}

			Prefs.writeRecord("settings", 0, data);
		}
		catch(Exception ex) {
		}
	}

	private void handleHit(LevelInfo source, LevelInfo target) {
		// A target in state 4 only gets the hit effect; attacker and defender stay unset.
		if(target.state == 4) {
			this.activeSprite = target;
			this.addWidget(this.hitSprite, this.activeSprite.px, this.activeSprite.py, 0, 0, 1, 50);
			this.background.setFrames(GameCanvas.frames[0]);
			if(this.cellFlags[this.activeSide] == 0) {
				this.stateStart = this.clock;
				this.nextState = 6;
			}

			return;
		}

		// With option 0 on and a living target, the round ends through the pending-ending path
		// instead of mode 13.
		if(Prefs.options[0] && target.health > 0) {
			this.endingPending = true;
			this.endCounter = 0;
		}
		else {
			this.mode = 13;
			this.damageStep = 0;
			this.background.setFrames(GameCanvas.frames[0]);
		}

		this.attacker = source;
		this.defender = target;
	}

	/**
	 * attacker and defender must be set on entry; both are cleared at the end.
	 */
	private void finishRound() {
		this.resetSelection();
		if(this.attacker.health <= 0) {
			this.pendingPiece = this.attacker;
		}
		else if(this.attacker.canAct()) {
			this.deadSprites.addElement(this.attacker);
		}

		// If both die, the defender becomes pendingPiece.
		if(this.defender.health <= 0) {
			this.pendingPiece = this.defender;
		}
		else if(this.defender.canAct()) {
			this.deadSprites.addElement(this.defender);
		}

		if(this.pendingPiece != null) {
			Prefs.playSound(2, 1);
			this.moveCursor(this.pendingPiece.col, this.pendingPiece.row);
			this.addWidget(this.effectSprite2, this.pendingPiece.px, this.pendingPiece.py, 0, 0, 1, 50);
		}

		this.pendingTime = this.clock;
		if(this.cellFlags[this.activeSide] == 0) {
			this.stateStart = this.clock;
			this.nextState = 6;
		}

		this.background.setFrames(GameCanvas.frames[0]);
		this.mode = 0;
		// On stage 0, cells 46, 53 and 60 advance currentCell instead of ending the attacker's
		// turn.
		if(((this.currentCell == 46) || (this.currentCell == 53) || (this.currentCell == 60)) && this.stage == 0) {
			++this.currentCell;
		}
		else {
			this.attacker.endTurn();
			if((this.deadSprites.isEmpty()) && this.pendingPiece == null && this.cellFlags[this.activeSide] == 1) {
				this.promptStart();
			}
		}

		this.defender = null;
		this.attacker = null;
	}

	public final Sprite addWidget(Sprite source, int x, int y, int frameStart, int frameEnd, int step, int duration) {
		Sprite widget = Sprite.copyOf(source, frameStart, frameEnd, 0, step, duration, (byte)0);
		widget.setPosition(x, y);
		this.newEffects.addElement(widget);
		return widget;
	}

	private void beginMove(LevelInfo unit) {
		this.actionConfirmed = true;
		this.actionPending = !this.fastMode;
		this.animFrames = 12;
		this.mode = 1;
		this.actionPending2 = true;
		fillGrid(this.cellOverlay, 0);
		unit.markRange(this.cellOverlay);
		this.busy = true;
		this.locked = false;
		this.background.setFrames(GameCanvas.frames[2]);
	}

	private void showRecordDialog(BaseCanvas owner) {
		Prefs.playSound(1, 0);
		Dialog menu = new Dialog((byte)0, 0);
		menu.setMenu(this.menuItems, menuX, menuY);
		menu.setOwner(owner);
		BaseCanvas.screen.show(menu);
	}

	private void showMenu(BaseCanvas owner) {
		Dialog menu = new Dialog((byte)24, 0);
		Icon[] icons = new Icon[5];
		for(int n = 0; n < 5; n++) {
			icons[n] = this.animations[n];
		}

		menu.setItems(this.labels, icons, this.clipWidth - 100, 3, 20);
		menu.setOwner(owner);
		BaseCanvas.screen.show(menu);
	}

	private void showChoices(byte[] choices) {
		this.choiceMenu2 = new Dialog((byte)24, 0);
		int length;
		String[] names = new String[length = choices.length];
		Icon[] icons = new Icon[length];
		for(int n = 0; n < choices.length; n++) {
			names[n] = this.cellNames2[choices[n]];
			// Icons 0 to 4 belong to showMenu, so choice icons start at 5.
			icons[n] = this.animations[choices[n] + 5];
		}

		// The minus binds before the shift; for example centerX 200 with 3 choices gives y = 70.
		this.choiceMenu2.setItems(names, icons, (this.clipWidth >> 1) - 50, this.centerX - length * 20 >> 1, 20);
		this.choiceMenu2.setOwner(this);
		BaseCanvas.screen.show(this.choiceMenu2);
	}

	private void resetTurn() {
		this.mode = 0;
		this.selectedUnit.endTurn();
		this.promptStart();
	}

	/**
	 * Keys 1, 2 and 4 map to rows 0 to 2, keys 7 and 9 map to row 3, and key 10 maps to row 4. Any
	 * other key indexes cellTable unchanged.
	 */
	private void mapKey(int key) {
		if(key == 1) {
			key = 0;
		}
		else if(key == 2) {
			key = 1;
		}
		else if(key == 4) {
			key = 2;
		}
		else if(key != 7 && key != 9) {
			if(key == 10) {
				key = 4;
			}
		}
		else {
			key = 3;
		}

		byte cell = this.cellTable[key][this.foundIndex];
		this.buffer[cell] = 1;
		this.currentCell = this.cellNext[cell];
	}

	private Dialog buildRecordMenu(String title) {
		String[] slots = new String[3];
		for(int n = 0; n < 3; ++n) {
			slots[n] = "记录 " + (n + 1 + "/" + 3);
		}

		this.saveIndexMenu = new Dialog((byte)14, 0);
		this.saveIndexMenu.setOptions(slots, this.clipWidth, -1);
		this.saveInfoMenu = new Dialog((byte)10, 0);
		this.saveInfoMenu.setText(null, this.levelInfos[0], this.clipWidth, -1);
		// -1 marks an empty slot, which keeps the default color.
		if(this.levelYs[0] != -1) {
			this.saveInfoMenu.color = GameCanvas.PALETTE[this.levelYs[0]];
		}

		Dialog panel = new Dialog((byte)15, 15);
		// This centers the two menus vertically within centerX.
		int top = (this.centerX - this.saveIndexMenu.height - this.saveInfoMenu.height) / 2;
		Dialog header = new Dialog((byte)10, 0);
		header.setText(null, title, this.clipWidth, -1);
		panel.addChild(header, 0, 0, 0);
		int indexY = top + header.height / 2;
		panel.addChild(this.saveIndexMenu, 0, indexY, 0);
		int infoY = indexY + this.saveIndexMenu.height;
		panel.addChild(this.saveInfoMenu, 0, infoY, 20);
		panel.modal = true;
		panel.setStyle((byte)0, true);
		return panel;
	}
}
