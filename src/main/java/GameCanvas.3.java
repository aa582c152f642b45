import java.util.Vector;

public final class GameCanvas extends BaseCanvas {
   public static byte tileSize = 32;

   public int clipWidth;
   public int centerX;
   public int edgeMargin;
   public int baseY;
   public byte messageState;

   public static int bufferSize = 2048;

   public String[] labels = {BaseCanvas.text(7), BaseCanvas.text(8), BaseCanvas.text(9), BaseCanvas.text(10), BaseCanvas.text(11)};
   public String[] cellNames2 = {BaseCanvas.text(12), BaseCanvas.text(13), BaseCanvas.text(14), BaseCanvas.text(16), BaseCanvas.text(17), BaseCanvas.text(37), BaseCanvas.text(38)};
   public static String[] hintTexts = {BaseCanvas.text(53), BaseCanvas.text(54)};
   public static String[] buttonTexts = {BaseCanvas.text(57), BaseCanvas.text(58), BaseCanvas.text(59), BaseCanvas.text(60), BaseCanvas.text(61), BaseCanvas.text(62), BaseCanvas.text(63)};
   public static String[] bannerTexts = {BaseCanvas.text(55), BaseCanvas.text(56)};
   /**
    * Costs are indexed by item, in the same order as bannerTexts and LevelInfo counts.
    */
   public static short[] costs = {20, 50};
   public String[] actionLabels = {BaseCanvas.text(1), BaseCanvas.text(2), BaseCanvas.text(3), BaseCanvas.text(4), BaseCanvas.text(5), BaseCanvas.text(6)};
   public String[] confirmLabels = {BaseCanvas.text(18), BaseCanvas.text(19)};

   public static final byte[][] frames;
   public long frameEndMs;

   public static final int[] PALETTE;
   public Sprite[] sprites;
   public Icon[] overlays;
   public int pixelWidth;
   public int pixelHeight;
   public int currentLayer;
   public Sprite background;
   public Sprite effectSprite1;
   public Sprite effectSprite3;
   public Sprite effectSprite4;
   public Sprite hitSprite;
   public Sprite hitSpriteUp;
   public Sprite cancelButton;

   public int cursorCol;
   public int cursorRow;
   public byte[][] flags;
   public byte mode;
   public byte prevState;
   public int stage;
   public int selectedIndex;
   public LevelInfo[] units2;
   public LevelInfo selectedUnit;
   public int movedFromCol;
   public int movedFromRow;
   public byte[][] cellOverlay;
   public boolean busy;
   public boolean locked;
   public boolean dirty;
   public Vector unitList;
   public Vector pathList;
   public int dialogPhase;
   public long dialogStart;
   public byte cellCount;
   public byte[] rowIndex;
   public byte activeSide;
   /**
    * This is indexed by activeSide, and purchases are paid from it.
    */
   public int[] cellValues;
   public byte[] cellFlags;
   public Dialog choiceMenu;

   public boolean actionPending;
   public boolean actionConfirmed;
   public boolean actionPending2;
   public boolean loading;
   public Dialog optionsDialog;
   public Dialog optionsLabel;
   public Dialog optionsValue;
   public Dialog briefing;
   public Dialog exitDialog;
   public boolean fastMode;
   public Icon[] animations;
   public boolean autosaved;
   public Dialog soundDialog;
   public Dialog[] soundToggles;
   public Dialog buyDialog;
   public Dialog buyItemLabel;
   public Dialog buyItemValue;
   public Dialog upgradeDialog;
   public Dialog upgradeLabel;
   public Dialog upgradeList;
   public Dialog upgradeInfo;
   public boolean confirmPending;
   public String helpText;
   public String[] itemLabels;
   /**
    * -1 marks an empty save slot. Other values index PALETTE for the slot title colour.
    */
   public byte[] itemIndexMap;
   public Dialog loadDialog;
   public Dialog saveDialog;
   public Dialog recordMenu;
   public Dialog recordTitle;
   public Dialog confirmDialog;
   public Dialog endDialog;
   public Dialog messageDialog;
   public LevelInfo lastUnit;
   public int maxStep;
   public int currentCell;
   public Dialog skipButton;
   public Dialog okPanel;
   public Sprite mapView;
   public Dialog loadingPanel;
   public Dialog dialogScreen;
   public Dialog menuBar;
   public Dialog menuPanel;
   private byte[] rand;
   private boolean exited;
   /**
    * Rows hold {unitId, rank, counts[0], counts[1], kind}, as written by saveUnitStats.
    */
   public int[][] unitStats;

   public final void handleAction(Dialog dialog, int index, String label, byte code) throws Exception {
      // In mode 3, code 1 puts the unit back where it moved from, reapplies the overlay and
      // restarts the move.
      if (dialog == this.choiceMenu && code == 1) {
         if (this.mode == 3) {
            this.selectedUnit.setPosition(this.movedFromCol, this.movedFromRow);
            this.selectedUnit.applyOverlay(this.cellOverlay);
            this.beginMove(this.selectedUnit);
            this.actionPending2 = true;
         }
         return;
      }

      if (dialog == this.confirmDialog) {
         if (code == 0) {
            BaseCanvas.host.hide();
            return;
         }
         this.confirmDialog = null;
         return;
      }

      if (dialog == this.endDialog) {
         if (code == 0) {
            this.resetTurn2();
            BaseCanvas.host.show(this);
            this.endDialog = null;
            return;
         }
         this.mode = 0;
         this.endDialog = null;
         return;
      }

      // Each choice decides how currentCell advances. Choice 3 also sets exited, which later takes
      // focus off entry 1 of the action menu.
      if (dialog == this.dialogScreen) {
         if (code == 0) {
            switch(this.dialogScreen.choice) {
            case 0:
               this.currentCell++;
               break;
            case 1:
               this.selectedUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1);
               this.fastMode = false;
               this.beginMove(this.selectedUnit);
               this.currentCell++;
               break;
            case 2:
               this.currentCell = 46;
               this.maxStep = 12;
               LevelInfo.cameraY = LevelInfo.cameraX;
               break;
            case 3:
               this.exited = true;
               this.currentCell++;
               break;
            default:
               break;
            }

            BaseCanvas.host.show(this);
            this.dialogScreen = null;
            return;
         }
         switch(this.dialogScreen.choice) {
         case 3:
            this.currentCell = 64;
            break;
         default:
            this.currentCell++;
            break;
         }

         this.mode = 0;
         this.dialogScreen = null;
         return;
      }

      if (dialog == this.messageDialog) {
         if (code == 0) {
            // This is the overwrite prompt raised for an occupied slot. Code 0 writes into the
            // slot still selected in recordMenu.
            this.saveToSlot(this.recordMenu.index, this.saveDialog);
         }

         this.messageDialog = null;
         return;
      }

      if (dialog == this.buyItemLabel) {
         if (code == 2 || code == 3) {
            // Codes 2 and 3 only refresh the companion text for the newly indexed entry. index
            // selects from bannerTexts, which has the same two entries as costs.
            this.buyItemValue.setText(null, bannerTexts[index], this.clipWidth, 30);
            this.buyItemValue.anchor = -1;
            this.buyItemValue.layout();
         }
         return;
      }

      if (dialog == this.upgradeList) {
         if (code == 2 || code == 3) {
            // Each data row is {item, count}, and the item indexes bannerTexts. The text height is
            // what centerX leaves after the label and the list.
            this.upgradeInfo.setText(null, bannerTexts[this.upgradeList.data[index][0]], this.clipWidth, this.centerX - this.upgradeLabel.height - this.upgradeList.height);
            this.upgradeLabel.valueA = this.upgradeList.data[index][0];
            this.upgradeLabel.valueB = this.upgradeList.data[index][1];
            this.upgradeInfo.layout();
            this.upgradeLabel.layout();
         }
         return;
      }

      if (dialog == this.menuBar) {
         if (code == 0) {
            this.selectedUnit.action = this.selectedUnit.actions[this.menuPanel.index];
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
            fillGrid(this.cellOverlay, 0);
            // The current mode is kept in prevState before switching to mode 6.
            this.prevState = this.mode;
            this.mode = 6;
            this.actionPending2 = true;
            if (this.selectedUnit.facing == 1) {
               this.units2 = this.selectedUnit.listMoves(this.selectedUnit.col, this.selectedUnit.row, (byte)2);
            } else {
               this.units2 = this.selectedUnit.listMoves(this.selectedUnit.col, this.selectedUnit.row, (byte)0);
            }

            this.selectedIndex = 0;
            this.busy = true;
            this.locked = true;
            this.selectedUnit.markCells(this.cellOverlay, this.selectedUnit.col, this.selectedUnit.row);
            this.background.setSequence(frames[1]);
            // This moves the cursor to the first target, so listMoves must have returned at least
            // one entry.
            this.moveCursor(this.units2[this.selectedIndex].col, this.units2[this.selectedIndex].row);
            this.actionPending = true;
            this.actionConfirmed = true;
            BaseCanvas.host.show(this);
         }

         // These are cleared for any code, and there is no return, so control goes on to the
         // generic checks below.
         this.menuBar = null;
         this.menuPanel = null;
      }

      if (dialog == this.upgradeDialog) {
         if (code == 0) {
            // Item 0 heals 40, capped at 100 (75 becomes 115 and then 100), and item 1 restores
            // full hp. One of the item used is removed afterwards.
            LevelInfo upgradeUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1);
            switch(this.upgradeList.data[this.upgradeList.index][0]) {
            case 0:
               upgradeUnit.hp += 40;
               if (upgradeUnit.hp > 100) {
                  upgradeUnit.hp = 100;
               }
               break;
            case 1:
               upgradeUnit.hp = 100;
               break;
            default:
               break;
            }

            upgradeUnit.counts[this.upgradeList.data[this.upgradeList.index][0]]--;
            upgradeUnit.refresh();
            this.promptStart();
            this.mode = 0;
            BaseCanvas.host.show(this);
            this.upgradeDialog = null;
            this.upgradeList = null;
            this.upgradeLabel = null;
            this.upgradeLabel = null;
         }
         return;
      }

      if (dialog == this.buyDialog) {
         // When code is 0 and the item costs more than the active side holds, this returns with
         // the dialog still open. With costs {20, 50} and 30 held, item 0 leaves 10, and item 1 is
         // refused.
         LevelInfo buyUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1);
         if (code == 0) {
            if (costs[this.buyItemLabel.index] > this.cellValues[this.activeSide]) {
               return;
            }
            buyUnit.counts[this.buyItemLabel.index]++;
            this.cellValues[this.activeSide] -= costs[this.buyItemLabel.index];
            buyUnit.refresh();
            this.promptStart();
            this.mode = 0;
            BaseCanvas.host.show(this);
         }
         // This runs for every code, including right after a successful purchase, and it closes
         // the buy dialog.
         buyUnit.refresh();
         this.promptStart();
         this.mode = 0;
         this.buyDialog = null;
         this.buyItemLabel = null;
         return;
      }

      if (dialog == this.optionsLabel) {
         if (code == 2 || code == 3) {
            String content;
            // Index 0 shows text(42), and indexes 1 to 8 show altText(45) to altText(52).
            if (index == 0) {
               content = BaseCanvas.text(42);
            } else {
               content = BaseCanvas.altText(44 + index);
            }

            this.optionsValue.setText(null, content, this.clipWidth, this.optionsValue.height);
            this.optionsValue.layout();
         }
         return;
      }

      if (dialog == this.optionsDialog) {
         this.optionsDialog = null;
         this.optionsLabel = null;
         this.optionsValue = null;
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

      if (dialog == this.briefing) {
         if (code == 0) {
            BaseCanvas.host.show(this);
         }
         return;
      }

      if (dialog == this.soundDialog) {
         if (code == 1) {
            // The previous music toggle is read before the loop so a change to toggle 1 can be
            // detected afterwards.
            boolean prevMusic = Prefs.toggles[1];
            boolean changed = false;
            for(int i = 0; i < 2; ++i) {
               // Option 0 means on, matching how the toggles are initialised from Prefs.
               boolean val = this.soundToggles[i].index == 0;
               if (val != Prefs.toggles[i]) {
                  Prefs.toggles[i] = val;
                  changed = true;
               }
            }

            if (changed) {
               saveSettings();
               if (prevMusic != Prefs.toggles[1]) {
                  if (!Prefs.toggles[1]) {
                     Prefs.save();
                  } else {
                     Prefs.setOption(1, 0);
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
            // first asks through messageDialog, whose code 0 performs the save.
            if (this.itemIndexMap[slot] == -1) {
               this.saveToSlot(slot, dialog);
            } else {
               this.messageDialog = showMessage(null, BaseCanvas.text(24), this.centerX, -1);
               this.messageDialog.setFocus((byte)0, true);
               this.messageDialog.setListener(dialog);
               BaseCanvas.host.show(this.messageDialog);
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
               data = Prefs.loadRecord("save", this.recordMenu.index);
            } catch (Exception ignored) {
               // an unreadable slot leaves data null and nothing is loaded
            }
            if (data != null) {
               this.loadDialog = null;
               this.recordMenu = null;
               this.recordTitle = null;
               // loading is set before repaint and cleared only after loadSprites and loadGame
               // return.
               BaseCanvas.host.show(this);
               this.loading = true;
               BaseCanvas.host.repaint();
               this.loadSprites();
               this.loadGame(data);
               Prefs.save();
               // autosaved is set only when messageState is still 0 after the load.
               if (this.messageState == 0) {
                  this.autosaved = true;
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
               this.recordTitle.setText(null, this.itemLabels[index], this.clipWidth, -1);
               if (this.itemIndexMap[index] == -1) {
                  this.recordTitle.textColor = 2370117;
               } else {
                  // A non-empty slot's itemIndexMap value is used as an index into PALETTE, so it
                  // must stay within its length.
                  this.recordTitle.textColor = PALETTE[this.itemIndexMap[index]];
               }

               this.recordTitle.layout();
            }
            return;
         }

         // Any code starts the level in stage, after messageState and cellFlags[1] are reset.
         if (dialog == this.loadingPanel) {
            BaseCanvas.host.show(this);
            this.messageState = 0;
            this.cellFlags[1] = 0;
            this.loading = true;
            BaseCanvas.host.repaint();
            // The collector runs before loadSprites so memory from the previous scene can be
            // released first.
            System.gc();
            this.loadSprites();
            this.loadLevel(this.stage);
            this.startScene();
            Prefs.save();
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
         // actionLabels[0], or any label from exitDialog, falls to the else branch at the end.
         // That branch starts a new game at stage 0, and its loading panel is handled by the
         // loadingPanel branch above.
         if (!label.equals(this.actionLabels[0]) && dialog != this.exitDialog) {
            label.equals(BaseCanvas.text(39));
            if (label.equals(BaseCanvas.text(38))) {
               LevelInfo upgradeUnit;
               if ((upgradeUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte)0, (byte)-1)) != null) {
                  // upgradeCount starts at -1, so after each increment it is the index of the last
                  // filled row, and upgradeCount + 1 is the number of item kinds held (0 to 2).
                  // For example, counts {0, 3} gives one row {1, 3} and upgradeCount 0.
                  byte upgradeCount = -1;
                  byte[][] upgradeList = new byte[2][2];
                  String upgradeText = BaseCanvas.text(41);
                  boolean hasUpgrade = false;
                  // Collect the items the unit still holds, with their counts
                  for(byte j = 0; j < 2; ++j) {
                     if (upgradeUnit.counts[j] > 0) {
                        upgradeText = bannerTexts[j];
                        ++upgradeCount;
                        upgradeList[upgradeCount][0] = j;
                        upgradeList[upgradeCount][1] = upgradeUnit.counts[j];
                        hasUpgrade = true;
                     }
                  }

                  this.upgradeDialog = new Dialog((byte)15, 15);
                  this.upgradeDialog.maxHeight = this.centerX;
                  this.upgradeLabel = new Dialog((byte)20, 2);
                  this.upgradeList = new Dialog((byte)17, upgradeCount + 1);
                  this.upgradeInfo = new Dialog((byte)10, 3);
                  this.upgradeInfo.framed = true;
                  this.upgradeLabel.valueA = -2;
                  // When nothing is held, the list gets three placeholder rows and valueA -1, and
                  // focus is not set at the end.
                  if (upgradeCount + 1 != 0) {
                     this.upgradeList.data = new byte[upgradeCount + 1][2];
                     System.arraycopy(upgradeList, 0, this.upgradeList.data, 0, upgradeCount + 1);
                     this.upgradeLabel.valueA = this.upgradeList.data[0][0];
                     this.upgradeLabel.valueB = this.upgradeList.data[0][1];
                  } else {
                     this.upgradeList.data = new byte[3][2];
                     this.upgradeLabel.valueA = -1;
                     this.upgradeLabel.valueB = 0;
                  }

                  this.upgradeInfo.setText(null, upgradeText, this.clipWidth, this.centerX - this.upgradeLabel.height - this.upgradeList.height);
                  this.upgradeDialog.addChild(this.upgradeLabel, 0, 0, 0);
                  this.upgradeDialog.addChild(this.upgradeInfo, 0, this.upgradeLabel.height, 0);
                  this.upgradeDialog.addChild(this.upgradeList, 0, this.centerX, 32);
                  // Each child's offset is adjusted by its inset after it has been added.
                  this.upgradeLabel.offsetY -= this.upgradeLabel.inset;
                  this.upgradeInfo.offsetY += this.upgradeInfo.inset;
                  this.upgradeList.offsetY -= this.upgradeList.inset;
                  this.upgradeDialog.shown = true;
                  this.upgradeDialog.attach(this);
                  if (hasUpgrade) {
                     this.upgradeDialog.setFocus((byte)0, true);
                  }

                  BaseCanvas.host.show(this.upgradeDialog);
               }
            } else if (label.equals(BaseCanvas.text(10))) {
               this.saveDialog = this.buildRecordMenu(label);
               this.saveDialog.setListener(dialog);
               BaseCanvas.host.show(this.saveDialog);
            } else if (label.equals(this.actionLabels[1])) {
               this.loadDialog = this.buildRecordMenu(label);
               this.loadDialog.setListener(dialog);
               BaseCanvas.host.show(this.loadDialog);
            } else if (label.equals(this.actionLabels[2])) {
               int row = 0;
               this.soundDialog = new Dialog((byte)15, 15);
               Dialog soundTitle = new Dialog((byte)10, 0);
               soundTitle.setText(null, label, this.clipWidth, -1);
               this.soundDialog.addChild(soundTitle, 0, 0, 20);
               row += soundTitle.height;
               Dialog[] soundLabels = new Dialog[2];
               this.soundToggles = new Dialog[2];

               for(int k = 0; k < 2; ++k) {
                  int labelanchor = 10;
                  if (k == 1) {
                     labelanchor = 9;
                  }

                  soundLabels[k] = new Dialog((byte)10, labelanchor);
                  soundLabels[k].boxed = true;
                  soundLabels[k].setText(null, Prefs.toggleNames[k], this.edgeMargin, -1);
                  this.soundDialog.addChild(soundLabels[k], 0, row, 20);
                  int toggleanchor = 6;
                  if (k == 1) {
                     toggleanchor = 5;
                  }

                  this.soundToggles[k] = new Dialog((byte)14, toggleanchor);
                  this.soundToggles[k].setOptions(this.confirmLabels, this.edgeMargin, soundLabels[k].height);
                  // The toggle starts on option 0 when the preference is on and on option 1 when
                  // it is off.
                  this.soundToggles[k].index = Prefs.toggles[k] ? 0 : 1;
                  this.soundDialog.addChild(this.soundToggles[k], this.toggleX, row, 20);
                  row += soundLabels[k].height;
               }

               this.soundDialog.layoutMode = 2;
               this.soundDialog.setListener(dialog);
               BaseCanvas.host.show(this.soundDialog);
            } else if (label.equals(this.actionLabels[3])) {
               this.optionsDialog = new Dialog((byte)15, 15);
               Dialog optionsTitle = new Dialog((byte)10, 0);
               optionsTitle.setText(null, label, this.clipWidth, -1);
               // Level 0 uses text(25) and levels 1 to 8 use text(20), each followed by " n/9".
               // For example, level 3 gives text(20) + " 3/9".
               String[] options = new String[9];

               for(int level = 0; level <= 8; ++level) {
                  if (level > 0 && level < 9) {
                     options[level] = new StringBuffer(String.valueOf(BaseCanvas.text(20))).append(" ").append(level).append("/").append(9).toString();
                  } else if (level == 0) {
                     options[level] = new StringBuffer(String.valueOf(BaseCanvas.text(25))).append(" ").append(level).append("/").append(9).toString();
                  }
               }

               this.optionsLabel = new Dialog((byte)14, 2);
               this.optionsLabel.setOptions(options, this.clipWidth, -1);
               this.optionsValue = new Dialog((byte)10, 1);
               // The value text gets the height left after the title, the label and two gaps.
               this.optionsValue.setText(null, BaseCanvas.text(42), this.clipWidth, this.centerX - optionsTitle.height - this.optionsLabel.height - this.effectSprite4.gap * 2);
               int ay = optionsTitle.height + this.effectSprite4.gap;
               this.optionsDialog.addChild(this.optionsLabel, this.edgeMargin, ay, 17);
               ay += this.optionsLabel.height;
               this.optionsDialog.addChild(this.optionsValue, this.edgeMargin, ay, 17);
               this.optionsDialog.addChild(optionsTitle, 0, 0, 0);
               this.optionsDialog.setListener(dialog);
               this.optionsDialog.shown = true;
               BaseCanvas.host.show(this.optionsDialog);
            } else if (label.equals(this.actionLabels[4])) {
               BaseCanvas.host.show(this);
               this.startLevel(1, 0, 2);
            } else if (label.equals(this.actionLabels[5])) {
               this.confirmDialog = showMessage(null, BaseCanvas.text(26), this.centerX, -1);
               this.confirmDialog.setFocus((byte)0, true);
               this.confirmDialog.setListener(dialog);
               BaseCanvas.host.show(this.confirmDialog);
            } else if (label.equals(BaseCanvas.text(11))) {
               Prefs.setOption(1, 0);
               showDialog(dialog);
            } else if (label.equals(BaseCanvas.text(16))) {
               this.fastMode = false;
               this.beginMove(this.selectedUnit);
               BaseCanvas.host.show(this);
            } else if (!label.equals(BaseCanvas.text(14)) && !label.endsWith(BaseCanvas.text(13))) {
               if (label.equals(BaseCanvas.text(37))) {
                  this.buyDialog = new Dialog((byte)15, 15);
                  this.buyDialog.maxHeight = this.centerX;
                  Dialog buyTitle = new Dialog((byte)10, 3);
                  buyTitle.setText(null, BaseCanvas.text(116), this.clipWidth, this.mapView.parts[1].x);
                  buyTitle.wrap = true;
                  this.buyItemLabel = new Dialog((byte)12, 3);
                  this.buyItemValue = new Dialog((byte)10, 1);
                  this.buyItemValue.framed = true;
                  this.buyItemValue.setText(null, bannerTexts[0], this.clipWidth, 30);
                  buyTitle.shown = true;
                  buyTitle.boxed = true;
                  this.buyItemValue.boxed = true;
                  this.buyItemValue.shown = true;
                  buyTitle.borderColor = 7143436;
                  buyTitle.textColor = 7143436;
                  this.buyItemLabel.borderColor = 4587528;
                  this.buyItemLabel.textColor = 4587528;
                  this.buyItemValue.borderColor = 2424836;
                  this.buyItemValue.textColor = 2424836;
                  // Centre the three parts vertically
                  int startY = this.centerX - buyTitle.height - this.buyItemLabel.height - this.buyItemValue.height >> 1;
                  this.buyDialog.addChild(buyTitle, 0, startY, 0);
                  this.buyDialog.addChild(this.buyItemLabel, 0, startY + buyTitle.height, 0);
                  this.buyDialog.addChild(this.buyItemValue, 0, startY + buyTitle.height + this.buyItemLabel.height, 0);
                  this.buyItemValue.offsetY += this.buyItemValue.inset;
                  this.buyItemLabel.offsetY -= this.buyItemLabel.inset;
                  this.buyDialog.shown = true;
                  this.buyDialog.attach(this);
                  this.buyDialog.setFocus((byte)0, true);
                  BaseCanvas.host.show(this.buyDialog);
               } else if (label.equals(BaseCanvas.text(17))) {
                  // On stage 0 at cell 41, this advances currentCell and zeroes the unit's moves
                  // instead of calling promptStart.
                  if (this.currentCell == 41 && this.stage == 0) {
                     this.selectedUnit.refresh();
                     this.selectedUnit.moves = 0;
                     ++this.currentCell;
                     this.resetSelection();
                     this.mode = 0;
                     BaseCanvas.host.show(this);
                  } else {
                     this.selectedUnit.refresh();
                     this.resetSelection();
                     this.mode = 0;
                     BaseCanvas.host.show(this);
                     this.promptStart();
                  }
               } else if (label.equals(BaseCanvas.text(12))) {
                  BaseCanvas.host.show(this);
                  this.mapKey(this.stage);
               } else if (label.equals(BaseCanvas.text(7))) {
                  this.resetTurn2();
                  BaseCanvas.host.show(this);
               } else if (label.equals(BaseCanvas.text(8))) {
                  Dialog helpPanel = new Dialog((byte)15, 15);
                  Dialog helpTitle;
                  (helpTitle = new Dialog((byte)10, 0)).setText(null, this.helpText, this.clipWidth, -1);
                  Dialog beadPanel;
                  (beadPanel = new Dialog((byte)8, 0)).setImage(this.clipWidth, this.centerX - helpTitle.height - this.effectSprite4.gap, this.flags, this.unitList);
                  helpPanel.addChild(beadPanel, this.edgeMargin, this.baseY + (helpTitle.height - this.effectSprite4.gap) / 2, 3);
                  helpPanel.addChild(helpTitle, 0, 0, 0);
                  helpPanel.setListener(dialog);
                  helpPanel.shown = true;
                  BaseCanvas.host.show(helpPanel);
               } else if (label.equals(BaseCanvas.text(9))) {
                  this.briefing.setFocus((byte)0, false);
                  this.briefing.setListener(dialog);
                  BaseCanvas.host.show(this.briefing);
               }
            } else {
               this.menuBar = new Dialog((byte)15, 15);
               this.menuPanel = new Dialog((byte)44, 12);
               this.menuBar.maxHeight = this.centerX;
               this.menuBar.inset = this.menuPanel.inset;
               this.menuPanel.borderColor = 4587528;
               this.menuPanel.textColor = 4587528;
               this.menuBar.addChild(this.menuPanel, 5, 10, 0);
               this.menuBar.shown = true;
               this.menuBar.setListener(dialog);
               this.menuBar.setFocus((byte)0, true);
               BaseCanvas.host.show(this.menuBar);
               // exited is set by choice 3 of dialogScreen. The focus change is applied after the
               // menu is shown.
               if (this.exited) {
                  this.menuBar.setFocus((byte)1, false);
               }

               // On stage 0, opening this menu at cell 45, 52 or 59 advances currentCell.
               if (this.stage == 0 && (this.currentCell == 45 || this.currentCell == 52 || this.currentCell == 59)) {
                  ++this.currentCell;
               }

            }
         } else {
            // A fresh 7-byte rand is allocated on every new game.
            this.rand = null;
            this.rand = new byte[7];
            this.stage = 0;
            this.currentLayer = 1;
            this.loadingPanel = new Dialog((byte)9, 15);
            this.loadingPanel.attach((BaseCanvas)null);
            BaseCanvas.host.show(this.loadingPanel);
         }
      } else {
         // A non-zero code, or a null label, only arms confirmPending the first time. The next
         // such call goes on to Prefs.save unless the dialog is one of the sound toggles.
         if (!this.confirmPending) {
            this.confirmPending = true;
            return;
         }
         if (this.soundToggles == null || dialog != this.soundToggles[1] && dialog != this.soundToggles[0]) {
            Prefs.save();
         }
      }
   }

   /**
    * layer indexes sprites directly and must be within its length.
    */
   public final Sprite getLayer(byte layer) {
      return this.sprites[layer];
   }

   private void clearUnits() {
      this.unitList = new Vector<>();
      this.selectedUnit = null;
      this.units2 = null;
      this.lastUnit = null;
   }

   // Copies the saved stats back onto the units whose ids match
   private void restoreUnitStats() {
      // Without saved stats, nothing changes. Units are matched by unitId, so the order of allies
      // may differ from when the stats were saved, and the saved values are narrowed back to
      // bytes.
      if (this.unitStats != null) {
         LevelInfo[] allies = this.unitsActive(-1, -1, (byte)0);

         for(int i = 0; i < allies.length; ++i) {
            for(int s = 0; s < this.unitStats.length; ++s) {
               if (this.unitStats[s][0] == allies[i].unitId) {
                  allies[i].rank = this.unitStats[s][1];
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
         // Each row is {unitId, rank, counts[0], counts[1], kind}. When there are no allies, the
         // earlier unitStats are kept.
         this.unitStats = new int[allies.length][5];

         for(int i = 0; i < this.unitStats.length; ++i) {
            this.unitStats[i][0] = allies[i].unitId;
            this.unitStats[i][1] = allies[i].rank;
            this.unitStats[i][2] = allies[i].counts[0];
            this.unitStats[i][3] = allies[i].counts[1];
            this.unitStats[i][4] = allies[i].kind;
         }

      }
   }

   private void addToCounts(byte item, byte count) {
      LevelInfo[] units = this.unitsPlaced(-1, -1, (byte)0);

      for(int x = 0; x < units.length; ++x) {
         // Only units holding none of the item (or fewer than zero) receive count, so existing
         // holdings are untouched. For example, 0 plus 2 gives 2, while 3 stays 3. The byte cast
         // wraps totals above 127.
         if (units[x].counts[item] <= 0) {
            units[x].counts[item] = (byte)(units[x].counts[item] + count);
         }
      }

   }
}
