import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas
{

    public static byte tileSize = 32;

    public int clipWidth;

    public int centerX;

    public int mapEndX;

    public int viewCenterY;

    public byte messageState;

    public static int KEY_FIRE = 1024;

    public static int bufferSize = 2048;

    public String labels[] = {
        BaseCanvas.text(7), BaseCanvas.text(8), BaseCanvas.text(9), BaseCanvas.text(10), BaseCanvas.text(11)
    };

    public String cellNames2[] = {
        BaseCanvas.text(12), BaseCanvas.text(13), BaseCanvas.text(14), BaseCanvas.text(16), BaseCanvas.text(17), BaseCanvas.text(37), BaseCanvas.text(38)
    };

    public long frameStartMs;

    public long frameEndMs;

    public static final int PALETTE[];

    public static final byte labelSuffixes[];

    public String cellNames[];

    public int pixelWidth;

    public int pixelHeight;

    public int camX;

    public int camY;

    public int rows;

    public Icon tileGrid[][];

    public int currentLayer;

    public Sprite background;

    public Sprite targetSprite;

    public Sprite panelSprite;

    public Sprite spriteSpear;

    public int cursorCol;

    public int cursorRow;

    public byte flags[][];

    public byte mode;

    public int stage;

    public int selectedIndex;

    public LevelInfo units2[];

    public LevelInfo selectedUnit;

    public byte cellOverlay[][];

    public boolean busy;

    public boolean avoid;

    public boolean dirty;

    public Vector unitList;

    public Vector pathList;

    public byte activeSide;

    public byte cellFlags[];

    public Vector effectList;

    public LevelInfo focusUnit;

    public boolean actionPending;

    public boolean actionConfirmed;

    public byte phase;

    public int introPhase;

    public boolean endingPending;

    public int endCounter;

    public int animFrame;

    public boolean loading;

    public LevelInfo hoverPiece;

    public Sprite statIconA;

    public Sprite statIconB;

    public int fadeStep;

    public Sprite dotSprite;

    public Sprite overlaySprite;

    public int bannerTimer;

    public boolean bannerIn;

    public boolean bannerOut;

    public Sprite arrowSprite;

    public int frameIndex;

    public LevelInfo lastUnit;

    public int maxScrollStep;

    public int minScrollStep;

    public boolean playerTurn;

    public int animFrames;

    public int lineHeight;

    public int scrollPos;

    public int visibleLines;

    public int firstLine;

    public Icon popup;

    public String lines[];

    public boolean textDone;

    public byte prevScreen;

    public int textColorMode;

    public int textStyle;

    public int lineTop;

    public int rowHeight;

    public int pathWidth;

    public int pathOffset;

    public int currentCell;

    public int actionIndex;

    public boolean shaking;

    private boolean flipX;

    private boolean hasHover;

    private int hoverBlink;

    private String hoverName;

    private int hoverLevel;

    private int hoverGold;

    private byte hoverClass;

    private byte hoverTerrain;

    private Icon hoverFirstTile;

    private boolean hintDone;

    private Icon clickedTile;

    public Icon iconSpriteB;

    private int bannerFrames;

    private byte bannerIndex;

    public int textTop;

    public int dataFlags;

    private int barBand;

    public boolean exitRequested;

    private Sprite cursorHint;

    private boolean needsRepaint;

    private int hoverOffset;

    public static String statNames[];

    private void showUnitRing(LevelInfo levelinfo)
    {
        int i = levelinfo.y + 24;
        // Dots are placed with their bottom edge at the cell's bottom, 24 px below the unit's y.
        for (int j = 0; j < 5; j++)
            addEffect(dotSprite, levelinfo.x, i - dotSprite.height, -2 + j, GameUtil.randomRange(-4, -1), 1, 50 + 50 * GameUtil.random(4));

        addEffect(spriteSpear, levelinfo.x, levelinfo.y, 0, 0, 1, 100);
    }

    private void selectUnit(LevelInfo levelinfo, byte byte0)
    {
        focusUnit = levelinfo;
        // Four spears sit 8 px diagonally off the unit, each given signs opposite to its offset.
        addEffect(spriteSpear, levelinfo.x - 8, levelinfo.y - 8, 1, 1, 3, 50);
        addEffect(spriteSpear, levelinfo.x + 8, levelinfo.y - 8, -1, 1, 3, 50);
        addEffect(spriteSpear, levelinfo.x - 8, levelinfo.y + 8, 1, -1, 3, 50);
        addEffect(spriteSpear, levelinfo.x + 8, levelinfo.y + 8, -1, -1, 3, 50);
    }

    /**
     * moveCursor places background on the cursor cell, so without a last unit the camera returns
     * to the cursor's cell centre.
     */
    private void centerOnHero()
    {
        if(lastUnit == null)
            scrollCameraTo(background.x + 12, background.y + 12);
        else
            scrollCameraTo(lastUnit.x + 12, lastUnit.y + 12);
    }

    /**
     * True when the camera already sits at the clamped position for that point, so scrolling there
     * would not move it.
     */
    private boolean isCellAt(int i, int j)
    {
        if(camX == clampOffsetX(i) && camY == clampOffsetY(j))
            return true;
        else
            return false;
    }

    private boolean isTileAt(int i, int j)
    {
        // Cells are 24 px and i * 24 + 12 is the cell centre, e.g. column 3 gives 84.
        return isCellAt(i * 24 + 12, j * 24 + 12);
    }

    /**
     * Returns the horizontal draw offset that places map x i at mapEndX. A map wider than
     * clipWidth keeps the offset between clipWidth - pixelWidth and 0, so no empty space shows
     * past either map edge. A narrower map is centred instead, e.g. clipWidth 176 and pixelWidth
     * 120 give 28.
     */
    private int clampOffsetX(int i)
    {
        int j;
        if(pixelWidth > clipWidth)
        {
            j = mapEndX - i;
            if(j > 0)
                j = 0;
            else
            if(j < clipWidth - pixelWidth)
                j = clipWidth - pixelWidth;
        } else
        {
            j = (clipWidth - pixelWidth) / 2;
        }
        return j;
    }

    /**
     * Vertical counterpart of clampOffsetX, with centerX as the view height and viewCenterY as the
     * anchor.
     */
    private int clampOffsetY(int i)
    {
        int j;
        if(pixelHeight > centerX)
        {
            j = viewCenterY - i;
            if(j > 0)
                j = 0;
            else
            if(j < centerX - pixelHeight)
                j = centerX - pixelHeight;
        } else
        {
            j = (centerX - pixelHeight) / 2;
        }
        return j;
    }

    private void setCameraPx(int i, int j)
    {
        camX = clampOffsetX(i);
        camY = clampOffsetY(j);
    }

    private void setCameraCell(int i, int j)
    {
        setCameraPx(i * 24 + 12, j * 24 + 12);
    }

    // Moves the camera halfway towards the target, with the step clamped between the min and max scroll step.
    private void scrollCameraTo(int i, int j)
    {
        // playerTurn stays true only when the camera was already at the target on both axes.
        playerTurn = true;
        int k = clampOffsetX(i);
        int l = clampOffsetY(j);
        int i1 = k - camX;
        int j1 = l - camY;
        if(i1 != 0)
        {
            // Halving truncates toward zero, so short distances move by minScrollStep. With min 2
            // and max 16, a distance of 50 moves 16.
            int k1 = i1 / 2;
            if(i1 < 0)
            {
                if(k1 > -minScrollStep)
                    k1 = -minScrollStep;
                else
                if(k1 < -maxScrollStep)
                    k1 = -maxScrollStep;
            } else
            if(k1 < minScrollStep)
                k1 = minScrollStep;
            else
            if(k1 > maxScrollStep)
                k1 = maxScrollStep;
            camX += k1;
            playerTurn = false;
        }
        if(j1 != 0)
        {
            int l1 = j1 / 2;
            if(j1 < 0)
            {
                if(l1 > -minScrollStep)
                    l1 = -minScrollStep;
                else
                if(l1 < -maxScrollStep)
                    l1 = -maxScrollStep;
            } else
            if(l1 < minScrollStep)
                l1 = minScrollStep;
            else
            if(l1 > maxScrollStep)
                l1 = maxScrollStep;
            camY += l1;
            playerTurn = false;
        }
    }

    private void moveCursor(int i, int j)
    {
        cursorCol = i;
        cursorRow = j;
        background.setPosition(i * 24, j * 24);
        // hoverPiece is refreshed on every move so the hover box follows the cursor cell.
        hoverPiece = unitAt(cursorCol, cursorRow, (byte)0, (byte)-1);
    }

    private void drawMap(Graphics g1)
    {
        int i = -camX / 24;
        int j = -camY / 24;
        if(j < 0)
            j = 0;
        // This is the last column touching the view's right edge; clipWidth 176 and camX -50 give
        // column 9.
        int k = (clipWidth - camX - 1) / 24;
        int l = (centerX - camY - 1) / 24;
        if(l >= rows)
            l = rows - 1;
        // When scrolled, the first column starts left of the view by the remainder: camX -50 draws
        // column 2 at x -2. A non-negative camX means the map is centred and is drawn from camX
        // itself.
        int i1 = camX;
        if(camX < 0)
            i1 = camX % 24;
        int j1 = camY;
        if(camY < 0)
            j1 = camY % 24;
        int k1 = 0;
        // avoid moves the overlay to frames starting at 2.
        if(avoid)
            k1 = 2;
        byte byte0 = 0;
        try
        {
            for(int l1 = j; l1 <= l; l1++)
            {
                int i2 = i1;
                for(int k2 = i; k2 <= k; k2++)
                {
                    // tiles above 89 are drawn over a base ground tile
                    if((byte0 = flags[k2][l1]) > 89)
                    {
                        if(stage == 6)
                            tileGrid[currentLayer][31].draw(g1, i2, j1);
                        else
                            tileGrid[currentLayer][35].draw(g1, i2, j1);
                        // The drawn tile index is 10 below the flag value, e.g. flag 95 draws tile
                        // 85 over the stage's base tile.
                        tileGrid[currentLayer][byte0 - 10].draw(g1, i2, j1);
                    } else
                    {
                        tileGrid[currentLayer][byte0].draw(g1, i2, j1);
                    }
                    busy = true;
                    if(busy && cellOverlay[k2][l1] > 0)
                    {
                        // While animFrames is non-zero, the overlay is clipped inward by
                        // animFrames on every side, so it shrinks toward the cell centre. A cell
                        // starting below the view gets an empty clip.
                        if(animFrames != 0)
                        {
                            int j2 = j1 + animFrames;
                            if(j2 >= centerX)
                                g1.setClip(0, 0, 0, 0);
                            else
                                g1.clipRect(i2 + animFrames, j2, 24 - (animFrames << 1), 24 - (animFrames << 1));
                            overlaySprite.drawTile(g1, k1, i2, j1, 0);
                        } else
                        {
                            overlaySprite.drawTile(g1, animFrame + k1, i2, j1, 0);
                        }
                        // Restores the map clip so the next cells are not cut to this one.
                        if(animFrames != 0)
                            g1.setClip(0, 0, clipWidth, centerX);
                    }
                    i2 += 24;
                }

                j1 += 24;
            }

            return;
        }
        catch(Exception exception)
        {
            // A bad tile index ends map drawing for this frame. The failing flag value and the
            // flags dimensions are printed.
            System.out.println((new StringBuffer(String.valueOf(byte0))).append("==\u9519\u8bef\u5757").toString());
            System.out.println((new StringBuffer(String.valueOf(flags.length))).append("==\u5bbd").toString());
            System.out.println((new StringBuffer(String.valueOf(flags[0].length))).append("==\u9ad8").toString());
        }
    }

    private void drawBlankScreen(Graphics g1)
    {
        g1.setFont(GameUtil.smallFont);
        g1.setColor(0);
        g1.fillRect(0, 0, screenWidth, screenHeight);
        g1.setColor(0xffffff);
        GameUtil.drawString(g1, BaseCanvas.text(28), screenWidth / 2, (screenHeight - GameUtil.smallFont.getHeight()) / 2, 17);
    }

    // Blends colour i towards colour j by the fraction k / l.
    public static int blendColor(int i, int j, int k, int l)
    {
        // l must be non-zero unless k is 0. Example: blending 0 toward 0xdfe0ca at 8/16 gives red
        // 0x6f.
        if(k == 0)
            return i;
        if(k == l)
            return j;
        int i1 = i & 0xff0000;
        int j1 = i & 0xff00;
        int k1 = i & 0xff;
        return (((j & 0xff0000) - i1) * k / l & 0xff0000) + i1 | (((j & 0xff00) - j1) * k / l & 0xff00) + j1 | ((j & 0xff) - k1) * k / l + k1;
    }

    // Scales each channel of colour i by j / k.
    private static int scaleColor(int i, int j, int k)
    {
        // The red product fits in an int only while j is at most 128. drawText passes a value
        // below lineHeight, and k must be non-zero.
        return (i & 0xff0000) * j / k & 0xff0000 | (i & 0xff00) * j / k & 0xff00 | (i & 0xff) * j / k;
    }

    private void showStoryText(int i, int j, int k)
        throws Exception
    {
        textColorMode = j;
        textStyle = k;
        // Style and colour mode 3 belong to startText; story text maps them to 1.
        if(textColorMode == 3)
            textColorMode = 1;
        if(textStyle == 3)
            textStyle = 1;
        if(textStyle == 2)
            textStyle = 2;
        // prevScreen lets updateText return to the screen that opened the text.
        prevScreen = phase;
        lineHeight = GameUtil.fontHeight;
        lineTop = 0;
        endCounter = 16;
        // Story texts start at text index 127.
        String s = BaseCanvas.text(127 + i);
        visibleLines = screenHeight / lineHeight;
        // Text starts one line above the bottom and scrolls upward.
        scrollPos = screenHeight - lineHeight;
        lines = BaseCanvas.wrapText(s, screenWidth, GameUtil.textFont, false);
        textTop = scrollPos;
        firstLine = 0;
        textDone = false;
        BaseCanvas.keys.clearKeys();
        phase = 3;
        GameUtil.playTrack(1, 0);
    }

    private void startText(String s)
    {
        prevScreen = phase;
        lines = BaseCanvas.wrapText(s, screenWidth, GameUtil.textFont, false);
        endCounter = 16;
        textDone = false;
        textColorMode = 3;
        textStyle = 3;
        lineTop = 0;
        lineHeight = GameUtil.fontHeight;
        visibleLines = screenHeight / lineHeight;
        scrollPos = screenHeight - lineHeight;
        firstLine = 0;
        BaseCanvas.keys.clearKeys();
        phase = 3;
    }

    private void updateText()
    {
        // One more frame is drawn with textDone set; the next update restores the previous phase
        // and drops lines and popup.
        if(textDone)
        {
            phase = prevScreen;
            popup = null;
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
        if(BaseCanvas.keys.isKeyPressed(16) || firstLine >= lines.length || BaseCanvas.keys.isKeyPressed(KEY_FIRE))
        {
            textDone = true;
            // endCounter 0 makes drawText blend finished text fully to black. Text that simply ran
            // out, with no popup, keeps 16 and stays at full colour.
            if(popup != null || firstLine < lines.length)
                endCounter = 0;
        }
    }

    private void drawText(Graphics g1)
    {
        g1.setFont(GameUtil.textFont);
        g1.setColor(0);
        g1.fillRect(0, 0, screenWidth, screenHeight);
        g1.setClip(0, 0, screenWidth, screenHeight);
        int i = endCounter;
        if(textDone && textStyle == 2)
        {
            // From the 16 set at start, subtracting 24 clamps to 0, so finished style 2 text turns
            // black.
            i -= 24;
            if(i < 0)
                i = 0;
        }
        for(int j = scrollPos, k = firstLine; k < firstLine + visibleLines && k < lines.length && j < textTop; j += lineHeight, k++)
        {
            // lines entering or leaving the text area are faded
            int i1 = lineHeight;
            if(j < lineTop + lineHeight)
                i1 = j - lineTop;
            else
            if(j + lineHeight > textTop)
                i1 = textTop - j;
            int k1;
            if(i1 < lineHeight)
                k1 = scaleColor(0xdfe0ca, i1, lineHeight);
            else
                k1 = 0xdfe0ca;
            if(textDone)
                k1 = blendColor(0, k1, i, 16);
            g1.setColor(k1);
            GameUtil.drawString(g1, lines[k], screenCenterX, j + 3, 17);
        }

        if(!textDone)
            drawBoardCell(g1, KEY_FIRE, 2, screenHeight);
    }

    private void drawPrompt(Graphics g1)
    {
        switch(introPhase)
        {
        case 1: // '\001'
            clickedTile.draw(g1, 0, 0);
            if(frameIndex != 0)
            {
                g1.setFont(GameUtil.smallFont);
                GameUtil.drawOutlined(g1, "\u6309\u4efb\u610f\u952e", screenWidth / 2, screenHeight - 22, 0xa6e5ff, 0x3368ee, 18);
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
            // Anchor 0x21 is HCENTER|BOTTOM, so the label sits just above the bar that starts at
            // screenHeight / 2 + 1.
            g1.drawString(BaseCanvas.text(28), screenWidth / 2, screenHeight / 2 - 1, 0x21);
            // Bar height is screenHeight / 18 but at least 12. frameIndex acts as a percentage,
            // e.g. 50 on width 176 fills 85 px.
            int i = screenHeight / 18;
            if(i < 12)
                i = 12;
            int j = screenHeight / 2 + 1;
            g1.setColor(0xcecece);
            Panel.fillBar(g1, 1, j, screenWidth - 2, i);
            g1.setColor(0x242a45);
            Panel.fillBar(g1, 2, j + 2, frameIndex * (screenWidth - 6) / 100, i - 4);
            return;
        }
        if(phase == 2)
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
            drawBlankScreen(g1);
            return;
        }
        if(endingPending)
        {
            // Once endCounter reaches bannerFrames, the ending shows a blank screen, or plain
            // black for modes 10 and 11.
            if(endCounter >= bannerFrames)
            {
                if(mode != 11 && mode != 10)
                {
                    drawBlankScreen(g1);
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
            drawPrompt(g1);
        } else
        if(mode == 14)
        {
            g1.setClip(0, 0, screenWidth, screenHeight);
            g1.setColor(0);
            g1.fillRect(0, 0, screenWidth, screenHeight);
        } else
        if(mode != 10 && mode != 20 || actionIndex < 1)
        {
            if(mode != 11 || endingPending)
            {
                g1.setClip(0, 0, clipWidth, centerX);
                if(pixelWidth < clipWidth || pixelHeight < centerX)
                {
                    g1.setColor(0);
                    g1.fillRect(0, 0, clipWidth, centerX);
                }
                // The shake offset moves only the map tiles; the translate is undone before units
                // and effects are drawn.
                if(shaking)
                {
                    int j1 = GameUtil.nextRandom() % 10;
                    int l1 = GameUtil.nextRandom() % 4;
                    g1.translate(j1, l1);
                    drawMap(g1);
                    g1.translate(-j1, -l1);
                } else
                {
                    drawMap(g1);
                }
                for(int i2 = 0; i2 < unitList.size(); i2++)
                {
                    LevelInfo levelinfo3 = (LevelInfo)unitList.elementAt(i2);
                    // Units in state 3 are skipped, and selectedUnit is held back so it is drawn
                    // last, above the path.
                    if(levelinfo3.state != 3 && levelinfo3 != selectedUnit)
                        levelinfo3.draw(g1, camX, camY);
                }

                // Overlays get their own pass so no unit body covers another unit's overlay.
                for(int j2 = 0; j2 < unitList.size(); j2++)
                {
                    LevelInfo levelinfo4 = (LevelInfo)unitList.elementAt(j2);
                    levelinfo4.drawOverlay(g1, camX, camY);
                }

                if(pathList != null)
                {
                    g1.setColor(0xe10052);
                    // Each path cell gets a bar from its centre toward the previous and next
                    // cells. i3 is the bar length and i4 its start on the right or bottom side.
                    // With pathWidth 8, i3 is 14 and i4 is 10, so the bar reaches the cell edge at
                    // 24.
                    int i3 = 12 + pathWidth / 4;
                    int i4 = 24 - i3;
                    int j3 = pathList.size();
                    for(int i5 = 0; i5 < j3; i5++)
                    {
                        // Entries are short pairs of column then row.
                        short aword0[] = (short[])pathList.elementAt(i5);
                        int i6 = aword0[0] * 24 + camX;
                        int i7 = aword0[1] * 24 + camY;
                        int j5 = i6 + 12;
                        int k6 = i7 + 12;
                        if(i5 != 0)
                        {
                            short aword2[] = (short[])pathList.elementAt(i5 - 1);
                            if(aword2[0] == aword0[0] + 1)
                                g1.fillRect(i6 + i4, k6 - pathOffset, i3, pathWidth);
                            else
                            if(aword2[0] == aword0[0] - 1)
                                g1.fillRect(i6, k6 - pathOffset, i3, pathWidth);
                            else
                            if(aword2[1] == aword0[1] + 1)
                                g1.fillRect(j5 - pathOffset, i7 + i4, pathWidth, i3);
                            else
                            if(aword2[1] == aword0[1] - 1)
                                g1.fillRect(j5 - pathOffset, i7, pathWidth, i3);
                        }
                        // The last entry gets the target marker instead of a bar toward a next
                        // cell.
                        if(i5 == j3 - 1)
                        {
                            g1.setClip(0, 0, clipWidth, centerX);
                            targetSprite.draw(g1, j5, k6, 3);
                        } else
                        {
                            short aword1[] = (short[])pathList.elementAt(i5 + 1);
                            if(aword1[0] == aword0[0] + 1)
                                g1.fillRect(i6 + i4, k6 - pathOffset, i3, pathWidth);
                            else
                            if(aword1[0] == aword0[0] - 1)
                                g1.fillRect(i6, k6 - pathOffset, i3, pathWidth);
                            else
                            if(aword1[1] == aword0[1] + 1)
                                g1.fillRect(j5 - pathOffset, i7 + i4, pathWidth, i3);
                            else
                            if(aword1[1] == aword0[1] - 1)
                                g1.fillRect(j5 - pathOffset, i7, pathWidth, i3);
                        }
                    }

                }
                if(selectedUnit != null)
                {
                    selectedUnit.draw(g1, camX, camY);
                    selectedUnit.drawOverlay(g1, camX, camY);
                }
                if(needsRepaint)
                    cursorHint.drawTile(g1, 0, camX + 12, camY + 12 + (animFrame % 2) * 2, 3);
                if(dirty)
                {
                    background.draw(g1, camX + 12, camY + 12, 3);
                    if(!hintDone && stage == 0 && (currentCell == 41 || currentCell == 45 || currentCell == 52 || currentCell == 59))
                        cursorHint.drawTile(g1, 0, camX + 12, camY + 12 + (animFrame % 2) * 2, 3);
                }
                int k3 = effectList.size();
                for(int j4 = 0; j4 < k3; j4++)
                {
                    Sprite sprite1 = (Sprite)effectList.elementAt(j4);
                    sprite1.drawAt(g1, camX, camY + sprite1.offsetY);
                }

                g1.setClip(0, 0, screenWidth, screenHeight);
                // With tileSize 32 this is 4; the outline beside the terrain number is drawn only
                // when tileSize is 24.
                int k4 = tileSize - 24 >> 1;
                g1.setFont(GameUtil.smallFont);
                int l5 = 20 + GameUtil.glyphWidth;
                // flipX anchors the terrain box at the left or right edge. Each fadeStep moves it
                // 2 px left.
                int l6 = flipX ? 10 : screenWidth - 10;
                int i8 = l6 - fadeStep * 2;
                if(dirty)
                {
                    Panel.drawBox(g1, i8, screenHeight - tileSize, l5 + 1, tileSize, 12, 0x216ac, 0x216ac, fadeStep, tileSize);
                    int k8 = i8 + 2;
                    int k7 = screenHeight - (tileSize + GameUtil.smallFont.getHeight() >> 1);
                    g1.setColor(0xff0000);
                    // cellNames and labelSuffixes are indexed by terrain value, so both must cover
                    // every value terrainAt returns.
                    GameUtil.drawString(g1, cellNames[terrainAt(cursorCol, cursorRow)], k8, k7, 21);
                    String s1 = (new StringBuffer(".")).append(labelSuffixes[terrainAt(cursorCol, cursorRow)]).toString();
                    int k9 = k8 + (l5 - 2);
                    int j10 = k7 + (GameUtil.smallFont.getHeight() >> 1);
                    GameUtil.drawNumber(g1, s1, k9, j10, 0, 10);
                    if(k4 == 0)
                    {
                        g1.setColor(0);
                        g1.drawRect(k9, j10, 24, 24);
                    }
                    g1.setClip(0, 0, screenWidth, screenHeight);
                }
                int l7 = GameUtil.fontHeight + 4 + GameUtil.padding((byte)1);
                int l8 = GameUtil.glyphWidth * 2 + tileSize;
                // This equals -3 * hoverBlink: at 0 the box starts at x 0, and each step places it
                // 3 px further off the left edge.
                int l9 = 10 - (hoverBlink * 3 + 10);
                if(dirty && hasHover)
                {
                    Panel.drawBox(g1, l9, hoverOffset, l8, l7, 3, 0, 0, 0, 0);
                    g1.setFont(GameUtil.smallFont);
                    g1.setColor(65280);
                    if(hoverClass == 0)
                        hoverFirstTile.drawAnchored(g1, l9 + 2, hoverOffset + (l7 >> 1), 18);
                    else
                        iconSpriteB.drawAnchored(g1, l9 + 2, hoverOffset + (l7 >> 1), 6);
                    GameUtil.drawOutlined(g1, hoverName, l9 + 28, hoverOffset + 2, 0xff6e02, 0xffff00, 21);
                    // The level name is added only when the hover name does not already end with
                    // it.
                    if(!hoverName.endsWith(statNames[hoverLevel]))
                        GameUtil.drawOutlined(g1, statNames[hoverLevel], l9 + (l8 - 2), hoverOffset + 2, 0xff6e02, 0xffff00, 25);
                    statIconA.drawTile(g1, 2, l9 + 34, hoverOffset + l7, 40);
                    GameUtil.drawNumber(g1, (new StringBuffer(String.valueOf(hoverGold))).toString(), l9 + 44, hoverOffset + (l7 - 2), 0, 40);
                    statIconB.drawTile(g1, 0, l9 + (l8 - 27), hoverOffset + l7, 40);
                    GameUtil.drawNumber(g1, (new StringBuffer(String.valueOf(hoverTerrain))).toString(), l9 + (l8 - 3), hoverOffset + (l7 - 2), 0, 40);
                    g1.setClip(0, 0, screenWidth, screenHeight);
                }
                // There are two comparison panels. The top one compares selectedUnit with the
                // chosen unit; the bottom one reverses the pair and sits at the bottom of the map
                // view.
                if(mode == 6 && units2[selectedIndex].state != 4)
                {
                    int panelTop = 0;
                    drawStats(g1, selectedUnit, units2[selectedIndex], 0, 0);
                    int i10 = centerX - panelSprite.height - rowHeight + 2;
                    drawStats(g1, units2[selectedIndex], selectedUnit, i10, 1);
                }
                if(mode == 21)
                {
                    g1.setColor(0);
                    g1.fillRect(0, 0, screenWidth, barBand);
                    g1.fillRect(0, screenHeight - barBand, screenWidth, barBand);
                    if(dataFlags == 1 && !exitRequested)
                        GameUtil.drawOutlined(g1, "\u63090\u952e\u8df3\u8fc7", mapEndX, screenHeight - 35, 0xff6e02, 0xffff00, 18);
                }
            } else
            {
                String s = BaseCanvas.text(29);
                g1.setClip(0, 0, screenWidth, screenHeight);
                g1.setFont(GameUtil.smallFont);
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                if(messageState == 0)
                {
                    g1.setColor(0xffffff);
                    int k = screenCenterY - GameUtil.smallFont.getHeight() / 2;
                    GameUtil.drawString(g1, s, screenCenterX, k, 17);
                }
            }
        } else
        {
            drawBlankScreen(g1);
        }
        // Softkey hints are drawn at centerX, the bottom of the map view.
        if(isActiveScreen())
        {
            if(actionPending)
                drawBoardCell(g1, bufferSize, 1, centerX);
            if(actionConfirmed)
                drawBoardCell(g1, KEY_FIRE, 0, centerX);
            if(phase == 1 && (cellFlags[activeSide] == 0 || mode == 0) && mode != 11)
                drawBoardCell(g1, KEY_FIRE, 3, centerX);
        }
        if(bannerIn || bannerOut)
            drawGrid(g1, 1, bannerTimer);
    }

    /**
     * Draws a 1 px dark border, a 2 px light band and a dark interior; k and l need at least 6 for
     * the interior to exist.
     */
    public static void drawFrame(Graphics g1, int i, int j, int k, int l)
    {
        g1.setColor(0x424963);
        g1.fillRect(i, j, k, l);
        g1.setColor(0xf5e7b5);
        g1.fillRect(i + 1, j + 1, k - 2, l - 2);
        g1.setColor(0x424963);
        g1.fillRect(i + 3, j + 3, k - 6, l - 6);
    }

    private void drawStats(Graphics g1, LevelInfo levelinfo, LevelInfo levelinfo1, int i, int j)
    {
        int k = rowHeight - 2;
        g1.setColor(levelinfo.side == 0 ? 0x780311 : 0x2155c);
        g1.fillRect(0, i, clipWidth, k);
        g1.setColor(0);
        g1.fillRect(0, k + i, clipWidth, 2);
        int l = 10;
        int i1 = k / 2 + i;
        for(int j1 = 0; j1 < 3; j1++)
        {
            statIconA.drawTile(g1, j1, l + 1, i1, 6);
            l += statIconA.width + 2;
            int k1 = i + 1;
            int l1 = 0;
            // On wider screens, column widths scale from a 176 px layout, e.g. 61 * 240 / 176 = 83
            // for clipWidth 240. The last column takes the rest minus 20.
            if(j1 == 0)
            {
                if(screenWidth <= 120)
                    l1 = 54;
                else
                if(screenWidth <= 132)
                    l1 = 56;
                else
                    l1 = 61 * clipWidth / 176;
            } else
            if(j1 == 1)
            {
                if(screenWidth <= 120)
                    l1 = 25;
                else
                if(screenWidth <= 132)
                    l1 = 28;
                else
                    l1 = 47 * clipWidth / 176;
            } else
            {
                l1 = clipWidth - 20 - l;
            }
            int i2 = k - 2;
            int j2 = l + 1;
            // The first column's text, and all columns on screens wider than 132, shift 4 px
            // right.
            if(j1 == 0 || screenWidth > 132)
                j2 += 4;
            int k2 = 0;
            String s;
            if(j1 == 0)
            {
                // In the second panel, the attack reads 0-0 when levelinfo1 cannot reach
                // levelinfo's cell.
                if(j != 0 && !levelinfo1.canReach(levelinfo.col, levelinfo.row))
                {
                    s = "0-0";
                } else
                {
                    k2 = levelinfo.attackBonus(levelinfo1);
                    s = (new StringBuffer(String.valueOf(levelinfo.minAttack + k2))).append("-").append(levelinfo.maxAttack + k2).toString();
                }
            } else
            if(j1 == 1)
            {
                int l2 = levelinfo.defenseBonus();
                s = (new StringBuffer()).append(levelinfo.defense + l2).toString();
            } else
            {
                s = (new StringBuffer()).append(levelinfo.hitPoints).toString();
            }
            GameUtil.drawPlain(g1, s, j2, k1 + 2, 1);
            // Only the attack column sets k2, so the arrow shows the sign of the attack bonus.
            if(k2 > 0)
                arrowSprite.drawTile(g1, 0, screenWidth >> -9, k1 + animFrame + i2 / 2, 6);
            else
            if(k2 < 0)
                arrowSprite.drawTile(g1, 1, screenWidth >> -9, k1 + animFrame + i2 / 2, 6);
            l += l1;
        }

    }

}
