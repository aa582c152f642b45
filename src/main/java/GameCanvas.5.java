import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas {
    public static byte tileSize = 32;
    public int centerX;
    public int edgeMargin;
    public int baseY;
    public byte messageState;
    public static int KEY_FIRE = 1024;
    public static int KEY_ESC = 2048;
    public String[] labels = {BaseCanvas.text(7), BaseCanvas.text(8), BaseCanvas.text(9), BaseCanvas.text(10), BaseCanvas.text(11)};
    public String[] cellNames2 = {BaseCanvas.text(12), BaseCanvas.text(13), BaseCanvas.text(14), BaseCanvas.text(16), BaseCanvas.text(17), BaseCanvas.text(37), BaseCanvas.text(38)};
    public Sprite frameSprite;
    public String[] actionLabels = {BaseCanvas.text(1), BaseCanvas.text(2), BaseCanvas.text(3), BaseCanvas.text(4), BaseCanvas.text(5), BaseCanvas.text(6)};
    public String[] confirmLabels = {BaseCanvas.text(18), BaseCanvas.text(19)};
    public static final byte[][] presetTiles;
    public long frameStartMs;
    public long frameEndMs;
    public static final int[] PALETTE;
    public static final byte[] byteTable;
    public int miscValue;
    public byte[][] mapData;
    public int pixelWidth;
    public int layoutHeight;
    public int dropHeight;
    public int cols;
    public int rows;
    public Icon[][] tileGrid;
    public int currentLayer;
    public Sprite cursor;
    public Sprite effectSprite1;
    public Sprite effectSprite2;
    public Sprite effectSprite3;
    public Sprite effectSprite4;
    public Sprite bossSprite;
    public Sprite hitSprite;
    public Sprite hitSpriteUp;
    public Sprite specialHitSprite;
    public int cursorCol;
    public int cursorRow;
    public byte mode;
    public byte prevState;
    public long clock;
    public int stage;
    public int selectedIndex;
    public LevelInfo[] units2;
    public LevelInfo selectedUnit;
    public int movedFromCol;
    public int movedFromRow;
    public byte[][] cellOverlay;
    public boolean busy;
    public boolean reachShown;
    public boolean locked;
    public Vector unitList;
    public Vector pathList;
    public int dialogPhase;
    public long pendingTime;
    public byte[] sideColorIndex;
    public byte activeSide;
    public short counter;
    public LevelInfo[] units;
    public LevelInfo[][] sideUnits;
    public int[] unitCounts;
    public byte[] cellFlags;
    public Dialog choiceMenu;
    public Vector effectList;
    public Vector newEffects;
    public LevelInfo pendingPiece;
    public Sprite bannerSprite;
    public long hitTime;
    public boolean actionPending;
    public boolean actionConfirmed;
    public byte phase;
    public int loadStep;
    public boolean endingPending;
    public int endCounter;
    public int damagePhase;
    public long damageTime;
    public LevelInfo attacker;
    public LevelInfo defender;
    public boolean actionPending2;
    public int animFrame;
    public boolean fastMode;
    public int turnPhase;
    public byte[][] blockedCells;
    public Icon[] animations;
    public LevelInfo hoverPiece;
    public int fadeStep;
    public Sprite[] bullets;
    public Sprite dotSprite;
    public int bannerTimer;
    public boolean bannerIn;
    public boolean bannerOut;
    public boolean bannerActive;
    public Vector deadSprites;
    public Sprite levelUpSprite;
    public Sprite levelUpBase;
    public int levelUpStep;
    public LevelInfo bossPiece;
    public int bossPhase;
    public Dialog endDialog;
    public int loadingFrame;
    private byte[][] levelCaps;
    public LevelInfo lastSprite;
    public int commandStep;
    public boolean playerTurn;
    public int animFrames;
    public byte nextState;
    public LevelInfo attackTarget;
    public int currentCell;
    public boolean inputLocked;
    public int actionIndex;
    public boolean shaking;
    public long shakeDuration;
    public long shakeStart;
    private boolean flipX;
    private int flipPhase;
    private LevelInfo hoverCandidate;
    private boolean hasHover;
    private int hoverBlink;
    private int hoverToggle;
    private String hoverName;
    private int hoverKind;
    private int hoverGold;
    private byte hoverSide;
    public Icon[] portraitTiles;
    public long portraitTime;
    private byte hoverPortrait;
    private Icon hoverFirstTile;
    private byte exitState;
    public Dialog loadingPanel;
    private boolean hintDone;
    private Icon clickedTile;
    private byte[] buffer;
    private byte[][] costTable;
    private byte[][] cellTable;
    private byte foundIndex;
    private int bannerFrames;
    private byte bannerIndex;
    private boolean exited;
    public int panelState;
    private int barBand;
    public boolean exitRequested;
    private int hoverOffset;

    // 跳到下一个可行动的单位，没有则弹出结束对话框
    private void promptStart() {
        // Scans from the last unit down and moves the cursor to the first one with state 0. The
        // end dialog is shown only when index 0 is reached without a match. An empty array shows
        // nothing.
        LevelInfo[] unitArr = collectUnits(-1, -1, (byte) 0);
        for (int i = unitArr.length - 1; i > -1; i--) {
            if (unitArr[i].state == 0) {
                moveCursor(unitArr[i].col, unitArr[i].row);
                return;
            }
            // This test comes after the state check, so a ready unit at index 0 still gets the
            // cursor instead of the dialog.
            if (i == 0) {
                endDialog = createLabel(null, BaseCanvas.text(40), centerX, -1);
                endDialog.setOption((byte) 0, true);
                endDialog.attach(this);
                display.showDialog(endDialog);
                return;
            }
        }
    }

    private void resetSelection() {
        selectedIndex = 0;
        selectedUnit = null;
        units2 = new LevelInfo[0];
        fillGrid(cellOverlay, 0);
        busy = false;
        reachShown = false;
    }

    /**
     * Grids are indexed [col][row] and only the cols x rows area is filled.
     */
    private void fillGrid(byte[][] cellOverlay, int n) {
        for (int i = 0; i < cols; i++)
            for (int j = 0; j < rows; j++)
                cellOverlay[i][j] = (byte) n;
    }

    private void beginAttack(LevelInfo baseSprite) {
        lastSprite = null;
        fillGrid(cellOverlay, 0);
        busy = false;
        // A flag of 1 opens the action menu for this side. A flag of 0 hands control back through
        // nextState; updateFrame2 sends those sides to runAiTurn.
        if (cellFlags[activeSide] == 1) {
            commandStep = 1;
            locked = true;
            cursor.setTiles(presetTiles[0]);
            mode = 3;
            showChoices(buildActionList(baseSprite, (byte) 0));
        } else if (cellFlags[activeSide] == 0) {
            nextState = 4;
            mode = 0;
        }
    }

    private boolean isReachable(int stage, int cell) {
        // foundIndex is a side result and stays -1 when the stage is not listed or the cell is
        // absent.
        foundIndex = -1;
        int cellCol;
        // Only stages 1, 2, 4, 7, 9 and 10 have a column in costTable. Stages 7 and 9 share column
        // 3, and every other stage is never reachable.
        if (stage == 1) cellCol = 0;
        else if (stage == 2) cellCol = 1;
        else if (stage == 4) cellCol = 2;
        else if (stage == 7 || stage == 9) cellCol = 3;
        else if (stage == 10) cellCol = 4;
        else return false;
        // The scan does not stop early, so with duplicate entries the last match wins.
        for (byte i = 0; i < costTable[cellCol].length; i++)
            if (costTable[cellCol][i] == cell) foundIndex = i;
        // Reachable means the cell is listed for this stage and its buffer slot, looked up through
        // cellTable, is still 0.
        if (foundIndex != -1 && buffer[cellTable[cellCol][foundIndex]] == 0) return true;
        return false;
    }

    private byte[] buildActionList(LevelInfo info, byte type) {
        int index = 0;
        // Each code is added at most once and branches 2 and 1 exclude each other. At most five
        // entries are written, so a buffer sized to cellNames2.length cannot overflow.
        byte[] temp = new byte[cellNames2.length];
        if (info.kind != 1 && info.actionsAt(info.col, info.row, (byte) 0).length > 0)
            if (!exited || (exited && currentCell > 42))
                temp[index++] = 2;
        if (info.kind == 1 && info.actionsAt(info.col, info.row, (byte) 2).length > 0)
            temp[index++] = 1;
        if (terrainAt(cursorCol, cursorRow) == 18)
            temp[index++] = 5;
        if (info.kind == 13 && terrainAt(cursorCol, cursorRow) == 19
                && isReachable(stage, cursorRow))
            temp[index++] = 0;
        // Type 1 always appends codes 3 and 6. Any other type appends 4, except on stage 0 once
        // currentCell reaches 45.
        if (type == 1) {
            temp[index++] = 3;
            temp[index++] = 6;
        } else if (!(stage == 0 && currentCell >= 45))
            temp[index++] = 4;
        // The result is trimmed to the entries actually written, so its length is the number of
        // choices.
        byte[] temp2 = new byte[index];
        System.arraycopy(temp, 0, temp2, 0, index);
        return temp2;
    }

    private void runStep() throws Exception {
        switch (loadStep) {
            case 0:
                loadingFrame = 0;
                beginLoad(0, 1, 0);
                loadStep++;
                return;
            case 1:
                // The pre-increment happens before the modulo, so loadingFrame cycles 0..5 on each
                // tick until a key is pressed.
                loadingFrame = ++loadingFrame % 6;
                if (display.anyKeyPressed()) {
                    loadStep++;
                    return;
                }
                break;
            case 2:
                showRecordDialog((BaseCanvas) null);
                clickedTile = null;
                display.clearKeys();
                break;
            default:
                return;
        }
    }

    private void toggleSound() {
        // Fire, or key 16, turns the flag on and wins if ESC is pressed in the same tick. Either
        // answer returns to phase 0, the loading steps.
        if (display.keyPressed(KEY_FIRE) || display.keyHeld(16)) {
            GameUtil.flags[1] = true;
            phase = 0;
            display.clearKey(KEY_FIRE);
            display.clearKey(16);
        } else if (display.keyPressed(KEY_ESC)) {
            GameUtil.flags[1] = false;
            phase = 0;
            display.clearKey(KEY_ESC);
        }
    }

    private void drawSoundPrompt(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        GameUtil.drawText(g, "是否开启音乐", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        GameUtil.drawText(g, "是", 10, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawText(g, "否", screenWidth - 10, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void adjustDifficulty() {
        // exitRequested makes the mode 21 panel in updateFrame2 slide back out.
        exitRequested = true;
        // levelCaps needs a row for every stage used. Stage 3 jumps to its second cap once past
        // the first; every other case resets to the first cap.
        if (stage == 3 && currentCell > levelCaps[stage][0]) {
            currentCell = levelCaps[stage][1];
        } else {
            currentCell = levelCaps[stage][0];
        }
    }

    public final void updateFrame2() throws Exception {
        // Each call advances the clock by 50 ms, so all ms thresholds below count ticks. For
        // example, 3000 ms is 60 calls and 800 ms is 16.
        clock += 50L;

        if (phase == 2) {
            updateFrame();
            return;
        }

        if (phase == 3) {
            updateText();
            return;
        }

        if (phase == 0) {
            runStep();
            return;
        }

        if (phase == 20) {
            toggleSound();
            return;
        }

        updateAiState();
        // updateAiState may have put another screen in front; nothing else runs until this canvas
        // is current again.
        if (display.current != this) return;

        if (mode == 0) {
            for (int i2 = 0; i2 < bullets.length; ++i2) {
                int terrain = terrainValue(blockedCells[i2][0], blockedCells[i2][1]);
                // terrainValue is read before the null test, so blockedCells needs a row for every
                // bullet slot. nextInt() % 8 is zero for about one value in eight, sign included.
                if (bullets[i2] != null && terrain != -1 && terrain != 0 && !bullets[i2].visible && GameUtil.random.nextInt() % 8 == 0) {
                    bullets[i2].visible = true;
                    bullets[i2].setSeq(0);
                    bullets[i2].frameDelay = 1;
                    // Cells are 24 px wide. The dot is right-aligned inside its cell: (col + 1) *
                    // 24 minus the dot width.
                    bullets[i2].setPos((blockedCells[i2][0] + 1) * 24 - dotSprite.width, blockedCells[i2][1] * 24 - 2);
                    newEffects.addElement(bullets[i2]);
                }
            }
        }
        if (shaking && clock - shakeStart >= shakeDuration) {
            shaking = false;
        }

        if (endingPending) {
            // endCounter starts at -7, so the ending waits bannerFrames + 8 ticks. With
            // bannerFrames 10 it fires on the 18th tick. The early return freezes the cursor,
            // input and effects meanwhile.
            if (++endCounter > bannerFrames) {
                if (mode == 10 || mode == 20) {
                    actionIndex = 1;
                } else if (mode == 11) {
                    bannerActive = true;
                    bannerOut = true;
                    bannerTimer = 0;
                    turnPhase = 0;
                    pendingTime = clock;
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
                if (bannerTimer < bannerFrames) {
                    bannerTimer++;
                }
            } else if (bannerOut) {
                bannerTimer++;
                if (bannerTimer > bannerFrames) {
                    bannerOut = false;
                }
            }
        }

        if (busy && animFrames > 0) {
            // Counts down by 4 per tick and clamps at 0: the 12 set when reach is shown is gone
            // after 3 ticks.
            if ((animFrames -= 4) < 0) {
                animFrames = 0;
            }
        }
        if (locked && clock - frameStartMs >= 200L) {
            cursor.tick();
            frameStartMs = clock;
        }
        // 光标向目标格平滑移动
        int width3 = cursorCol * 24;
        int width4 = cursorRow * 24;
        int x2 = cursor.x;
        int y2 = cursor.y;
        // The cursor moves 8 px per axis per tick, and 24 is a multiple of 8. One cell takes
        // exactly 3 ticks and lands on the grid line, which the key handling below waits for.
        if (width3 > x2) x2 += 8;
        else if (width3 < x2) x2 -= 8;
        if (width4 > y2) y2 += 8;
        else if (width4 < y2) y2 -= 8;
        cursor.setPos(x2, y2);
        if ((hoverCandidate = findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1)) != null) {
            hoverName = hoverCandidate.name;
            hoverPortrait = (byte) hoverCandidate.portrait;
            hoverKind = hoverCandidate.kind;
            hoverGold = hoverCandidate.gold;
            hoverFirstTile = hoverCandidate.icons[0];
            hoverSide = hoverCandidate.side;
            hasHover = true;
            // With the cursor in the top 40 px (rows 0 and 1) the info panel is placed lower so it
            // does not cover the cursor.
            if (width4 < 40) hoverOffset = centerX - 32 - (GameUtil.lineHeight + 13);
            else hoverOffset = 10;
            if (hoverToggle == 0) {
                // While over a unit, hoverBlink is divided by 4 every other tick: 64, 16, 4, 1, 0.
                // Away from units it is multiplied by 4 from 1 until it reaches 32 or more, and
                // only then is the panel hidden.
                if (hoverBlink > 0) {
                    if (hoverBlink < 2) hoverBlink = 0;
                    else hoverBlink >>= 2;
                } else hoverToggle = 1;
            } else hoverToggle = 0;
        } else if (hoverBlink < 32) {
            if (hoverBlink == 0) hoverBlink = 1;
            else hoverBlink *= 4;
        } else hasHover = false;

        if (width3 < edgeMargin) {
            flipX = false;
            // Near the left edge fadeStep doubles every other tick, 1 up to 32. Near the right
            // edge it halves back to 0. Between the margins it holds its value.
            if (flipPhase == 0) {
                if (fadeStep < 32) {
                    if (fadeStep == 0) fadeStep = 1;
                    else fadeStep *= 2;
                } else flipPhase = 1;
            } else flipPhase = 0;
        } else if (width3 > pixelWidth - edgeMargin) {
            flipX = true;
            if (flipPhase == 0) {
                if (fadeStep > 0) {
                    if (fadeStep < 2) fadeStep = 0;
                    else fadeStep >>= 1;
                } else flipPhase = 1;
            } else flipPhase = 0;
        }

        // 面板滑入滑出
        if (mode == 21) {
            // Keys are only handled once the panel is fully in. barBand grows by 2 until it passes
            // 40, and the exit request is only honoured after that.
            if (panelState == 0) {
                barBand += 2;
                if (barBand > 40) panelState = 1;
            } else if (exitRequested) {
                barBand -= 2;
                // On slide-out, barBand is clamped back to 0 before leaving mode 21.
                if (barBand < 0) {
                    panelState = 0;
                    barBand = 0;
                    mode = 0;
                    exitRequested = false;
                }
            } else if (display.keyPressed(32)) {
                display.clearKey(32);
                adjustDifficulty();
            }
            // centerX follows the panel, so dialogs created meanwhile use the shifted position.
            centerX = screenHeight - barBand;
        }

        if (mode == 8) {
            // Two passes: the first advances the turn, shows the notice and returns. The next tick
            // that finds this canvas current goes back to mode 0.
            if (dialogPhase == 0) {
                dialogPhase = 1;
                advanceTurn();
                String title;
                String msg;

                if (cellFlags[activeSide] == 1) {
                    String count;
                    // Stage 9 past cell 10 shows what is left of 30 rather than the counter
                    // itself.
                    if (stage == 9 && currentCell > 10) {
                        title = "剩余";
                        count = String.valueOf(30 - counter);
                    } else {
                        count = String.valueOf(counter);
                        title = "我方";
                    }
                    msg = BaseCanvas.format(35, count);
                } else {
                    title = BaseCanvas.text(43);
                    msg = BaseCanvas.text(44);
                }

                Object none = null;
                Dialog msgBox = createLabel(msg, title, centerX, -1500);
                display.showDialog(msgBox);
                msgBox.colorIndex = PALETTE[sideColorIndex[activeSide]];
                return;
            }
            dialogPhase = 0;
            mode = 0;
        } else if (mode == 9) {
            mode = 0;
        } else if (mode == 11) {
            // The notice ends on messageState 1, after 3000 ms (60 ticks), or on any key, and only
            // once turnPhase is 0.
            if (!endingPending && turnPhase == 0 && (messageState == 1 || clock - pendingTime >= 3000L || display.anyKeyPressed())) {
                showRecordDialog((BaseCanvas) null);
                mode = 0;
                turnPhase = 1;
                bannerOut = false;
            }
        } else if (mode != 20 && mode != 10 && mode != 14) {
            if (mode == 13) {
                // 攻击与反击的伤害显示
                if (damagePhase == 0) {
                    int damage = attacker.attack(defender);
                    defender.flash(400);
                    if (attacker.kind == 1) {
                        addWidget(hitSpriteUp, defender.x, defender.y - 10, 0, 0, 2, 50);
                    } else if (attacker.kind == 13) {
                        addWidget(specialHitSprite, defender.x, defender.y, 0, 0, 2, 50);
                    } else {
                        addWidget(hitSprite, defender.x, defender.y, 0, 0, 2, 50);
                    }
                    Sprite label;
                    if (attacker.kind == 1) {
                        // Attackers of kind 1 show a "+" value; all others show "-".
                        label = Sprite.textSprite(new StringBuffer("+").append(damage).toString(), 0, -4, (byte) 1);
                    } else {
                        label = Sprite.textSprite(new StringBuffer("-").append(damage).toString(), 0, -4, (byte) 1);
                    }
                    int labelX;
                    // The label's centre x is clamped so half its width stays inside
                    // 0..pixelWidth.
                    if ((labelX = defender.x + defender.width / 2) + label.width / 2 > pixelWidth) {
                        labelX = pixelWidth - label.width / 2;
                    } else if (labelX - label.width / 2 < 0) {
                        labelX = label.width / 2;
                    }
                    label.setPos(labelX, defender.y + defender.height);
                    effectList.addElement(label);
                    damageTime = clock;
                    damagePhase++;
                } else if (damagePhase == 1) {
                    // The counter waits 800 ms after the first hit. It only happens when the
                    // attacker is not kind 1, the defender can reach the attacker, and the stage
                    // is not 0. Otherwise the attack finishes here.
                    if (clock - damageTime >= 800L) {
                        moveCursor(attacker.col, attacker.row);
                        if (attacker.kind != 1 && defender.canReach(attacker.col, attacker.row) && stage != 0) {
                            int damage = defender.attack(attacker);
                            attacker.flash(400);
                            if (defender.kind == 13) {
                                addWidget(specialHitSprite, attacker.x, attacker.y, 0, 0, 2, 50);
                            } else {
                                addWidget(hitSprite, attacker.x, attacker.y, 0, 0, 2, 50);
                            }
                            Sprite label = Sprite.textSprite(new StringBuffer("-").append(damage).toString(), 0, -4, (byte) 1);
                            int labelX;
                            if ((labelX = attacker.x + attacker.width / 2) + label.width / 2 > pixelWidth) {
                                labelX = pixelWidth - label.width / 2;
                            } else if (labelX - label.width / 2 < 0) {
                                labelX = label.width / 2;
                            }
                            label.setPos(labelX, attacker.y + attacker.height);
                            effectList.addElement(label);
                            damageTime = clock;
                            damagePhase++;
                        } else {
                            finishAttack();
                        }
                    }
                } else if (clock - damageTime >= 800L) {
                    finishAttack();
                }
            } else if (bossPiece != null) {
                if (bossPhase == 0) {
                    if (playerTurn) {
                        // The boss sprite starts above the screen at -dropHeight and falls until
                        // it reaches the piece's y.
                        bannerSprite = addWidget(bossSprite, bossPiece.x, -dropHeight, 0, 12, -1, 0);
                        Dialog msgBox;
                        (msgBox = createLabel(null, "狂龙之怒", centerX, 2000)).setBounds(edgeMargin, 42, Graphics.HCENTER | Graphics.TOP);
                        display.showDialog(msgBox);

                        bossPhase = 1;
                    }
                } else if (bossPhase == 1) {
                    for (int i2 = 0; i2 < 3; ++i2) {
                        addWidget(dotSprite, bannerSprite.x + GameUtil.rand(bannerSprite.width - dotSprite.width), bannerSprite.y, 0, GameUtil.range(-3, 0), 1, 50 * GameUtil.rand(4));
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
            } else if (pendingPiece != null) {
                System.out.println("aU=!null");
                // The piece is only settled once 300 ms have passed since the hit and the view has
                // reached its tile.
                if (clock - hitTime >= 300L && isTileAt(pendingPiece.col, pendingPiece.row)) {
                    pendingPiece.state = 3;
                    pendingPiece.actionState = 3;
                    if (pendingPiece.kind == 11) {
                        pendingPiece.die();
                    }
                    pendingPiece = null;
                    if (cellFlags[activeSide] == 1) {
                        promptStart();
                        GameUtil.applySnapshot();
                    }
                }
            } else if (deadSprites.size() > 0) {
                System.out.println("升级=!null");
                LevelInfo elementAt = (LevelInfo) deadSprites.elementAt(0);
                if (levelUpStep == 0) {
                    moveCursor(elementAt.col, elementAt.row);
                    levelUpStep = 1;
                } else if (isTileAt(elementAt.col, elementAt.row)) {
                    // Steps 1..5 each add a label raised 4 px further. The last one stays 700 ms
                    // instead of 200. The entry is removed at step 20.
                    if (levelUpStep <= 5) {
                        int n = 200;
                        if (levelUpStep == 5) n = 700;
                        int width5 = elementAt.x + (elementAt.width - this.levelUpSprite.width) / 2;
                        int y3 = elementAt.y - levelUpStep * 4;
                        // x is clamped to keep the whole label inside 0..pixelWidth, and y is kept
                        // at or below 0.
                        if (width5 < 0) width5 = 0;
                        else if (width5 + this.levelUpSprite.width > pixelWidth)
                            width5 = pixelWidth - this.levelUpSprite.width;
                        if (y3 < 0) y3 = 0;
                        addWidget(this.levelUpBase, elementAt.x, elementAt.y - 1, 0, 0, 2, 50);
                        addWidget(this.levelUpSprite, width5, y3, 0, 0, 1, n);
                    }
                    if ((++levelUpStep) >= 20) {
                        deadSprites.removeElement(elementAt);
                        levelUpStep = 0;
                        if (cellFlags[activeSide] == 1 && deadSprites.isEmpty()) {
                            promptStart();
                        }
                    }
                }
            } else if (!inputLocked) {
                if (mode == 2) {
                    if (selectedUnit.state != 1 && playerTurn) {
                        beginAttack(selectedUnit);
                    }
                } else if (cellFlags[activeSide] == 0) {
                    runAiTurn();
                } else if (isActiveScreen()) {
                    // Key 16 is consumed while actionConfirmed is set, so the confirming fire
                    // press does not act a second time.
                    if (actionConfirmed && display.keyPressed(KEY_FIRE)) {
                        display.consumeKey(16);
                        display.clearKey(KEY_FIRE);
                    }
                    if (mode == 5) {
                    } else if (mode == 6 || mode == 7) {
                        // 在可选目标之间切换
                        if (display.keyHeld(4) || display.keyHeld(1)) {
                            // Selection wraps both ways. units2 must not be empty here
                            // (resetSelection leaves it empty), or the index below fails.
                            --selectedIndex;
                            if (selectedIndex < 0) selectedIndex = units2.length - 1;
                            display.clearKey(4);
                            display.clearKey(1);
                            actionPending2 = true;
                        } else if (display.keyHeld(8) || display.keyHeld(2)) {
                            ++selectedIndex;
                            if (selectedIndex >= units2.length) selectedIndex = 0;
                            display.clearKey(8);
                            display.clearKey(2);
                            actionPending2 = true;
                        }
                        this.moveCursor(units2[selectedIndex].col, units2[selectedIndex].row);
                        if (actionPending2) {
                            hoverPiece = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                        }
                        if (display.keyHeld(16)) {
                            // Only mode 6 applies the hit; mode 7 just closes the selection.
                            if (mode == 6) this.handleHit(selectedUnit, this.units2[selectedIndex]);
                            choiceMenu = null;
                            busy = false;
                            reachShown = false;
                            actionPending = false;
                            actionConfirmed = false;
                        }
                        actionPending2 = false;
                    } else {
                        // A move needs 150 ms since the last one and a cursor aligned to the 24 px
                        // grid. Rows and columns are checked separately, so diagonal moves happen.
                        if (clock - frameEndMs >= 150L && cursor.x % 24 == 0 && cursor.y % 24 == 0) {
                            if (display.keyHeld(4) || display.keyReleased(4)) {
                                if (cursorCol > 0) cursorCol--;
                                actionPending2 = true;
                                frameEndMs = clock;
                            } else if (display.keyHeld(8) || display.keyReleased(8)) {
                                if (cursorCol < cols - 1) cursorCol++;
                                actionPending2 = true;
                                frameEndMs = clock;
                            }
                            if (display.keyHeld(1) || display.keyReleased(1)) {
                                if (cursorRow > 0) cursorRow--;
                                actionPending2 = true;
                                frameEndMs = clock;
                            } else if (display.keyHeld(2) || display.keyReleased(2)) {
                                if (cursorRow < rows - 1) cursorRow++;
                                actionPending2 = true;
                                frameEndMs = clock;
                            }
                            if (actionPending2) {
                                if (mode == 1) {
                                    if (cellOverlay[cursorCol][cursorRow] > 0) {
                                        pathList = selectedUnit.findPath(selectedUnit.col, selectedUnit.row, cursorCol, cursorRow);
                                    }
                                } else {
                                    hoverPiece = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                }
                            }
                            actionPending2 = false;
                        }
                        if (mode == 1) {
                            if (display.keyHeld(16) && selectedUnit != null && hintDone) {
                                LevelInfo tdrp2 = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                // A target must be marked in cellOverlay and be empty or hold the
                                // selected unit itself. Key 16 is cleared even when the move is
                                // refused.
                                if (cellOverlay[cursorCol][cursorRow] > 0 && (tdrp2 == null || tdrp2 == selectedUnit)) {
                                    movedFromCol = selectedUnit.col;
                                    movedFromRow = selectedUnit.row;
                                    selectedUnit.setTarget(cursorCol, cursorRow, true);
                                    lastSprite = selectedUnit;
                                    locked = false;
                                    busy = false;
                                    pathList = null;
                                    choiceMenu = null;

                                    actionPending = false;
                                    actionConfirmed = false;
                                    mode = 2;
                                }
                                display.clearKey(16);
                            }
                        } else if (mode == 0) {
                            if (display.keyHeld(512)) {
                                // 跳到本方下一个存活单位
                                int tdrp3 = 0;
                                LevelInfo tdrp2 = units[activeSide];
                                if (hoverPiece != null && hoverPiece.kind == 6)
                                    tdrp2 = sideUnits[activeSide][(hoverPiece.slot + 1) % unitCounts[activeSide]];
                                // Pieces in state 3 are skipped. The loop stops after unitCounts -
                                // 1 steps, so a side with none left moves nothing.
                                while (++tdrp3 < unitCounts[activeSide] && tdrp2.state == 3) {
                                    tdrp2 = sideUnits[activeSide][(tdrp2.slot + 1) % unitCounts[activeSide]];
                                }
                                if (tdrp2 != null && tdrp2.state != 3) {
                                    this.moveCursor(tdrp2.col, tdrp2.row);
                                    this.setCameraCell(tdrp2.x + 12, tdrp2.y + 12);
                                }
                            } else if (display.keyHeld(32)) {
                                // Key 32 toggles the reach overlay for the unit under the cursor.
                                if (reachShown) {
                                    fillGrid(cellOverlay, 0);
                                    busy = false;
                                    reachShown = false;
                                } else {
                                    selectedUnit = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                    if (selectedUnit != null) {
                                        fillGrid(cellOverlay, 0);
                                        selectedUnit.markReach(cellOverlay);
                                        reachShown = true;
                                        busy = true;
                                        animFrames = 12;
                                    }
                                }
                                display.clearKey(32);
                            } else if (display.keyHeld(16) || display.keyHeld(KEY_FIRE)) {
                                selectedUnit = this.findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                if (selectedUnit != null && selectedUnit.state == 0 && selectedUnit.side == activeSide) {
                                    byte[] temp = buildActionList(selectedUnit, (byte) 1);
                                    if (temp.length > 1) {
                                        showChoices(temp);
                                    } else {
                                        fastMode = false;
                                        beginMove(selectedUnit);
                                    }
                                } else {
                                    selectedUnit = null;
                                    showMenu(this);
                                }
                                display.clearKeys();
                            }
                        }
                    }
                }
            }
        } else if (actionIndex != 1 && (mode != 14 || actionIndex == 2)) {
            // actionIndex 0 starts the delayed ending. In mode 14, actionIndex 0 goes to the else
            // branch and jumps straight to 2 without the banner.
            if (actionIndex == 0) {
                endingPending = true;
                bannerIndex = 0;
                endCounter = -7;
            } else if (actionIndex == 2) {
                if (mode == 14) {
                    mode = 0;
                    centerX = screenHeight;
                    baseY = screenBottom;
                    showRecordDialog((BaseCanvas) null);
                    return;
                }
                // stage was already incremented in the else branch before this test.
                if (mode == 10 && stage <= 10) {
                    loadingPanel = new Dialog((byte) 9, 15);
                    loadingPanel.attach((BaseCanvas) null);
                    display.showDialog(loadingPanel);
                } else {
                    mode = 0;
                    loadLevel(exitState);
                }
            }
        } else {
            // Only mode 10 advances the stage; the next tick then handles actionIndex 2.
            if (mode == 10) stage++;
            actionIndex = 2;
        }

        int width9 = unitList.size();
        for (int n4 = 0; n4 < width9; ++n4) {
            ((LevelInfo) unitList.elementAt(n4)).step();
        }

        if (clock - portraitTime >= 300L) {
            // Every 300 ms, tiles 24..29 of layer 0 swap between portraitTiles 0..5 and 6..11.
            // portraitTiles needs at least 12 entries.
            animFrame = (animFrame + 1) % 2;
            if (currentLayer == 0) {
                for (int n5 = 24; n5 < 30; ++n5) {
                    tileGrid[currentLayer][n5] = portraitTiles[animFrame == 1 ? n5 - 24 : n5 - 18];
                }
            }
            portraitTime = clock;
        }

        this.centerOnHero();
        // 取消当前的移动或目标选择
        if (actionPending && display.keyPressed(KEY_ESC)) {
            // Cancelling a move is not allowed on stage 0. Cancelling target selection restores
            // prevState and reopens the choice menu.
            if (mode == 1 && stage != 0) {
                mode = 0;
                fillGrid(cellOverlay, 0);
                pathList = null;
                cursor.setTiles(presetTiles[0]);
                this.moveCursor(selectedUnit.col, selectedUnit.row);
                selectedUnit = null;
            } else if (mode == 6 || mode == 7) {
                mode = prevState;
                fillGrid(cellOverlay, 0);
                cursor.setTiles(presetTiles[0]);
                this.moveCursor(selectedUnit.col, selectedUnit.row);
                display.showDialog(choiceMenu);
            }
            busy = false;
            reachShown = false;
            display.clearKey(KEY_ESC);
            actionPending = false;
            actionConfirmed = false;
        }
        // The loop runs backwards so removing a finished effect does not skip the next one.
        for (int n8 = effectList.size() - 1; n8 >= 0; --n8) {
            final Sprite effect = (Sprite) this.effectList.elementAt(n8);
            effect.step();
            if (!effect.visible) this.effectList.removeElement(effect);
        }
        // Effects queued this tick are merged only after the step pass, so they get their first
        // step on the next tick.
        final int count = this.newEffects.size();
        for (int n9 = 0; n9 < count; ++n9) {
            this.effectList.addElement(this.newEffects.elementAt(n9));
        }
        this.newEffects.removeAllElements();
    }
}
