/*
 * Runs a timing minigame on a 5 by 5 tile board holding six slots in two columns of three. Each
 * round, updateSlots picks a random untouched slot and starts a needle bouncing on a vertical
 * meter. A key check judges the needle against a random target zone, a short animation plays, and
 * the slot ends completed, broken or untouched again. Slot states feed layoutPieces and
 * updateWalls, which rebuild the grid codes that paintGrid turns into frames, and the walls close
 * in past finished slots. Once all six slots are finished, a 1000-unit countdown saves and
 * switches screens; resetGame must run before update and paint.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreenD
{
    /**
     * Board geometry is fixed when the class initialises, from the screen size and frame 3's
     * height at that moment. `-` binds tighter than `>>`, so a 240-wide screen gives boardOffsetX
     * 90, boardLeft 70 and boardRightX 170. The five 20-pixel columns then span 70..169, and the
     * 60-pixel strip 90..149 is centred on them.
     */
    private static final int boardOffsetX = GameView.screenWidth - 60 >> 1;

    private static final int boardLeft = GameView.screenWidth - 100 >> 1;

    private static final int boardRightX = GameView.screenWidth - boardLeft;

    /**
     * With screen height 320 and a frame-3 height of 20, boardTopY is (320 - 100 - 21) >> 1 = 99
     * and boardBottomY is 320 - 99 - 21 = 200. The lower background rows therefore start at 200.
     */
    private static final int boardTopY = ((GameView.screenHeight - 100) - GameView.getFrameHeight(3) - 1) >> 1;

    private static final int boardBottomY = (GameView.screenHeight - boardTopY) - GameView.getFrameHeight(3) - 1;

    /**
     * Tile codes indexed [column][row]. 10 and -1..-19 draw from sheet 19, 0..19 from sheet 18,
     * and codes of magnitude 20 or more draw frame |code| - 20 of sheet 16.
     */
    private static byte[][] grid = new byte[5][5];

    /**
     * Column and row of each slot. Slots 0-2 sit in column 1 and slots 3-5 in column 3, rows 1 to
     * 3, with column 2 shared by opposite slots.
     */
    private static final byte[][] slotCoords = {
        {1, 1},
        {1, 2},
        {1, 3},
        {3, 1},
        {3, 2},
        {3, 3}
    };
    
    /**
     * Per-slot state: 0 untouched, 1 being timed, 2, 3 or 4 while a judged result animates.
     * Afterwards 2 becomes 5 (counted in completedCount), 4 becomes 7 (counted in brokenCount),
     * and 3 returns to 0.
     */
    private static byte[] slotStates = new byte[6];

    /**
     * Three tile codes per slot state, indexed by state: outer column, slot column, middle column.
     * Lower slots write them negated, in mirrored column order.
     */
    private static final byte[][] pieceTable = {
        {0, 21, 21},
        {0, 22, 21},
        {1, 23, 21},
        {0, 21, 21},
        {1, 23, 4},
        {2, 3, 21},
        {0, 21, 21},
        {2, 3, 4}
    };

    /**
     * Wall rows for columns 0 and 1. They start at rows 0 and 4 and move inward past finished
     * slots.
     */
    private static byte upperLeftWall;
    
    private static byte upperRightWall;

    /**
     * Wall rows for columns 3 and 4, moved the same way.
     */
    private static byte lowerLeftWall;
    
    private static byte lowerRightWall;

    private static int spriteX;

    private static int spriteY;

    /**
     * 0..2. Selects the cursor frame and its offsets; it follows the needle zone while timing and
     * is stepped up by advanceAnimation afterwards.
     */
    private static byte animFrame;

    private static final byte[] spriteOffsetX = {
        11, -3, -28
    };

    private static final byte[] spriteOffsetY = {
        29, 0, -16
    };

    /**
     * Rest position of the cursor, restored whenever a slot's result finishes.
     */
    private static final short[] startPosition = {
        207, 477
    };

    /**
     * -1 when no slot is in play; updateSlots then picks a new one.
     */
    private static byte selectedSlot;

    private static byte completedCount;
    
    private static byte brokenCount;
    
    /**
     * Countdown for the result animation, set to 625 on each key check and each result.
     */
    private static int slotTimer;

    /**
     * Countdown once all slots are finished. A value of exactly 1000 marks the first update of
     * that phase.
     */
    private static int timeLeft;
    
    /**
     * 0 idle, 1 while the needle moves, 2 while a result animates; paint shows the meter whenever
     * it is not 0.
     */
    private static byte animState;
    
    private static int meterWidth;    
    
    private static int meterHeight;

    private static int meterY;

    private static int meterX;
    
    /**
     * Needle offset from the meter top, kept within 0..meterHeight by movePointer.
     */
    private static int needlePos;
    
    private static boolean movingDown;
    
    private static int needleStep;
    
    /**
     * Target zone as offsets from the meter top; zoneHigh is zoneLow plus zoneWidth.
     */
    private static int zoneLow;
    
    private static int zoneHigh;
    
    private static int zoneWidth;

    public static long startTimeMillis;

    public static int completionPercent;

    public static void resetGame()
    {
        loadResources();

        if (GameMenu.currentState != 7)
            ScreenUtil.start(70, 0, (byte)2);

        for (int i = 0; i < 6; i++)
            slotStates[i] = 0;

        // Column 2 starts as code 21 in every row. layoutPieces only rewrites rows 1 to 3, so rows
        // 0 and 4 keep it.
        for (int i = 0; i < 5; i++)
            grid[2][i] = 21;

        // Walls start at the end rows 0 and 4, outside the slot rows.
        upperLeftWall = 0;
        upperRightWall = 4;
        lowerLeftWall = 0;
        lowerRightWall = 4;

        layoutPieces();
        updateWalls();

        slotTimer = 2500;
        spriteX = startPosition[0];
        spriteY = startPosition[1];
        selectedSlot = -1;
        movingDown = true;
        completedCount = 0;
        brokenCount = 0;
         
        // 1000 is the value updateSlots tests to detect the first finished update.
        timeLeft = 1000;     
        startTimeMillis = 0;  
        completionPercent = 0;  

        meterWidth = ScreenUtil.scaleX(40);	
        meterHeight = ScreenUtil.scaleY(273);

        meterY = ScreenUtil.scaleY(61);
        // Centres the meter horizontally.
        meterX = GameView.screenWidth - meterWidth >> 1;
    }

    public static void loadResources()
    {
        GameView.loadFrames(4, 508, 0, 5, 3);
        GameView.loadImage(3, 506);

        GameView.loadFrames(18, 682, 0, 5, 2);
        GameView.loadFrames(19, 908, 0, 5, 2);
        GameView.loadFrames(16, 681, 0, 3, 2);
        GameView.loadFrameRow(17, 680, 0, 2);
    }

    /**
     * keepShared leaves images 4 and 3 loaded; the other four are released in both cases.
     */
    public static void unloadResources(boolean keepShared)
    {
        if (!keepShared)
        {
            GameView.unloadImage(4);
            GameView.unloadImage(3);
        }
        GameView.unloadImage(18);
        GameView.unloadImage(19);
        GameView.unloadImage(16);
        GameView.unloadImage(17);
    }
    
    public static void update(int diff)
    {
        // Slots run before the needle moves, so a key check judges the needle position from the
        // previous update.
        updateSlots(diff);

        if (animState == 1)
            movePointer();

        ScreenUtil.update(diff);
    }

    /**
     * Maps the needle to a cursor frame: 0 at or past zoneHigh, 1 from zoneLow up to zoneHigh, 2
     * under zoneLow.
     */
    private static void updateZone()
    {
        animFrame = (byte)(needlePos >= zoneHigh ? 0 : (needlePos >= zoneLow ? 1 : 2));
    }

    /**
     * Steps the cursor frame once per update up to 2. From then on each call rebuilds the grid,
     * which is how a result written straight into slotStates reaches the board.
     */
    private static void advanceAnimation()
    {
        if (animFrame < 2)
            animFrame++;
        else
        {
            layoutPieces();
            updateWalls();
        }
    }

    /**
     * Writes each slot row's three tile codes from pieceTable, slots 0-2 first. In the shared
     * column 2, each side overwrites the cell unless it holds 25 or the other side's 4 or -4. In
     * that case the cell becomes 25 only if this side's code is also 4, as with states 4 and 7
     * facing each other; 25 stays until resetGame.
     */
    private static void layoutPieces()
    {
        for (int i = 0; i < 6; i++)
        {
            if (i < 3)
            {
                grid[slotCoords[i][0] - 1][slotCoords[i][1]] = pieceTable[slotStates[i]][0];                
                grid[slotCoords[i][0]][slotCoords[i][1]] = pieceTable[slotStates[i]][1];

                if (grid[slotCoords[i][0] + 1][slotCoords[i][1]] == 25)
                    continue;

                if (grid[slotCoords[i][0] + 1][slotCoords[i][1]] != -4)
                    grid[slotCoords[i][0] + 1][slotCoords[i][1]] = pieceTable[slotStates[i]][2];
                else if (pieceTable[slotStates[i]][2] == 4)
                    grid[slotCoords[i][0] + 1][slotCoords[i][1]] = 25;

                continue;
            }

            if (grid[slotCoords[i][0] - 1][slotCoords[i][1]] != 25)
            {
                if (grid[slotCoords[i][0] - 1][slotCoords[i][1]] != 4)
                    grid[slotCoords[i][0] - 1][slotCoords[i][1]] = (byte)-pieceTable[slotStates[i]][2];
                else if (pieceTable[slotStates[i]][2] == 4)
                    grid[slotCoords[i][0] - 1][slotCoords[i][1]] = 25;
            }

            grid[slotCoords[i][0]][slotCoords[i][1]] = (byte)-pieceTable[slotStates[i]][1];

            // -0 equals 0 and would draw from sheet 18, so 10 is written for frame 0 of sheet 19.
            if (pieceTable[slotStates[i]][0] == 0)
                grid[slotCoords[i][0] + 1][slotCoords[i][1]] = 10;
            else
                grid[slotCoords[i][0] + 1][slotCoords[i][1]] = (byte)-pieceTable[slotStates[i]][0];
        }
    }

    /**
     * Moves each wall inward over consecutive finished slots (5 or 7) counted from its end, then
     * rewrites the wall columns. Rows outside the walls become 24 and 9 (24 and -9 for the lower
     * pair), covering those slots' tiles.
     */
    private static void updateWalls()
    {
        // move the upper walls inward past finished slots (5 = completed, 7 = broken)
        for (int i = upperLeftWall; i < 3; i++)
        {
            if (upperLeftWall != i + 1 && (slotStates[i] == 5 || slotStates[i] == 7))
                upperLeftWall++;
            else
                break;
        }

        // Starts at the slot one row inside the wall, so wall row 4 checks slot 2 at row 3.
        for (int i = upperRightWall - 2; i >= 0; i--)
        {
            if (upperRightWall != i + 1 && (slotStates[i] == 5 || slotStates[i] == 7))
                upperRightWall--;
            else
                break;
        }

        // Crossed walls mean all three slots of the column are finished, so the wall columns fill
        // entirely. If slots 0 and 2 are finished but slot 1 is not, the walls sit at rows 1 and
        // 3, rows 0 and 4 get 24 and 9, and slot 1's row 2 keeps its tiles.
        if (upperLeftWall > upperRightWall)
        {
            for (int i = 0; i < 5; i++)
            {
                grid[0][i] = 24;
                grid[1][i] = 9;
            }
        }
        else
        {
            for (int i = 0; i <= upperLeftWall; i++)
            {
                if (i < upperLeftWall)
                {
                    grid[0][i] = 24;
                    grid[1][i] = 9;
                }
                else
                {
                    grid[0][i] = 5;
                    grid[1][i] = 6;
                }
            }

            for (int i = 4; i >= upperRightWall; i--)
            {
                if (i > upperRightWall)
                {
                    grid[0][i] = 24;
                    grid[1][i] = 9;
                }
                else
                {
                    grid[0][i] = 7;
                    grid[1][i] = 8;
                }
            }
        }

        // same for the lower walls
        for (int i = 3 + lowerLeftWall; i < 6; i++)
        {
            if (lowerLeftWall != i - 2 && (slotStates[i] == 5 || slotStates[i] == 7))
                lowerLeftWall++;
            else
                break;
        }

        // Slot i sits at row i - 2, so wall row 4 starts by checking slot 5 at row 3.
        for (int i = lowerRightWall + 1; i >= 3; i--)
        {
            if (lowerRightWall != i + 1 && (slotStates[i] == 5 || slotStates[i] == 7))
                lowerRightWall--;
            else
                break;
        }

        if (lowerLeftWall > lowerRightWall)
        {
            for (int i = 0; i < 5; i++)
            {
                grid[4][i] = 24;
                grid[3][i] = -9;
            }
        }
        else
        {
            for (int i = 0; i <= lowerLeftWall; i++)
            {
                if (i < lowerLeftWall)
                {
                    grid[4][i] = 24;
                    grid[3][i] = -9;
                }
                else
                {
                    grid[4][i] = -5;
                    grid[3][i] = -6;
                }
            }

            for (int i = 4; i >= lowerRightWall; i--)
            {
                if (i > lowerRightWall)
                {
                    grid[4][i] = 24;
                    grid[3][i] = -9;
                }
                else
                {
                    grid[4][i] = -7;
                    grid[3][i] = -8;
                }
            }
        }
    }

    /**
     * Each state change made here rebuilds the grid at once. layoutPieces must come before
     * updateWalls so that wall tiles replace a finished slot's pieces.
     */
    private static void setSlotState(byte idx, byte state)
    {
        slotStates[idx] = state;

        layoutPieces();
        updateWalls();
    }

    /**
     * Bounces needlePos within [0, meterHeight] by needleStep per update. movingDown means
     * increasing, which is drawn further down the meter. At a limit it reverses and steps back in
     * the same update.
     */
    private static void movePointer()
    {
        if (movingDown)
        {
            if (needlePos + needleStep <= meterHeight)
                needlePos += needleStep;
            else
            {
                // With meterHeight 273 and step 20, a needle at 260 moving down would pass 273, so
                // it turns and lands at 240.
                movingDown = false;
                needlePos -= needleStep;
            }
        }
        else
        {
            if (needlePos - needleStep < 0)
            {
                movingDown = true;
                needlePos += needleStep;
            }
            else
            {
                needlePos -= needleStep;
            }
        }
    }

    private static void updateSlots(int diff)
    {
        // All six slots finished: count down, then leave the screen.
        if (completedCount + brokenCount == 6)
        {
            if (timeLeft == 1000)
            {
                startTimeMillis = ScreenUtil.getElapsed();
                // Integer percent: 4 completed gives 400 / 6 = 66.
                completionPercent = completedCount * 100 / 6;
            }

            timeLeft -= diff;

            // Sounds and keys are cleared first; in state 7 the state is not saved and the screen
            // is not switched here.
            if (timeLeft <= 0)
            {
                GameView.stopAllSounds();
                GameView.resetKeys();

                if (GameMenu.currentState != 7)
                {
                    GameMenu.saveState();
                    GameMenu.setScreen(14, 26, false);
                }
            }
        }
        else
        {
            if (selectedSlot == -1)
            {
                animState = 1;

                // pick a random untouched slot
                do
                {
                    // nextInt() % 6 lies in -5..5, so abs gives 0..5. The loop ends because, with
                    // no slot selected and fewer than six finished, every unfinished slot is back
                    // at state 0.
                    selectedSlot = (byte)Math.abs(GameMenu.random.nextInt() % 6);
                }
                while (slotStates[selectedSlot] != 0);

                setSlotState(selectedSlot, (byte)1);

                // Random start in 0..meterHeight - 1.
                needlePos = Math.abs(GameMenu.random.nextInt() % meterHeight);

                // Step per update is scaleY of 18 to 23.
                needleStep = ScreenUtil.scaleY(18 + Math.abs(GameMenu.random.nextInt() % 6));

                // Keeps the zone at least scaleY(33) from both ends. If scaleY returned its
                // argument, meterHeight would be 273 and zoneWidth 33..65. With width 50, zoneLow
                // is 33..189, so zoneHigh is at most 239. The modulus must stay positive, so the
                // meter must be taller than zoneWidth plus twice scaleY(33).
                zoneWidth = ScreenUtil.scaleY(33) + Math.abs(GameMenu.random.nextInt() % ScreenUtil.scaleY(33));
                zoneLow = ScreenUtil.scaleY(33) + Math.abs(GameMenu.random.nextInt() % (meterHeight - zoneWidth - 2 * ScreenUtil.scaleY(33)));
                zoneHigh = zoneLow + zoneWidth;

                // Cursor moves to the slot centre plus 16, converted back to unscaled units.
                spriteX = ScreenUtil.unscaleX(boardLeft + (20 * slotCoords[selectedSlot][0] + 10) + 16);
                spriteY = ScreenUtil.unscaleY(boardTopY + (20 * slotCoords[selectedSlot][1] + 10) + 16);
            }
        }

        for (int i = 0; i < 6; i++)
        {
            // States 4, 3 and 2 follow one flow: animate, count down slotTimer, then apply the
            // final state, send the cursor home and free the selection. Only 2 and 4 add to a
            // finish count.
            switch (slotStates[i])
            {
                case 4:
                {
                    advanceAnimation();

                    slotTimer -= diff;

                    if (slotTimer <= 0)
                    {
                        spriteX = startPosition[0];
                        spriteY = startPosition[1];

                        setSlotState(selectedSlot, (byte)7);

                        slotTimer = 625;
                        selectedSlot = -1;
                        brokenCount++;
                        animState = 0;
                    }

                    break;
                }
                case 3:
                {
                    advanceAnimation();

                    slotTimer -= diff;

                    if (slotTimer <= 0)
                    {
                        spriteX = startPosition[0];
                        spriteY = startPosition[1];

                        setSlotState(selectedSlot, (byte)0);

                        slotTimer = 625;
                        selectedSlot = -1;
                        animState = 0;
                    }

                    break;
                }
                case 2:
                {
                    advanceAnimation();

                    slotTimer -= diff;

                    if (slotTimer <= 0)
                    {
                        spriteX = startPosition[0];
                        spriteY = startPosition[1];

                        setSlotState(selectedSlot, (byte)5);

                        slotTimer = 625;
                        selectedSlot = -1;
                        completedCount++;
                        animState = 0;
                    }

                    break;
                }
                case 1:
                {
                    // Keeps the cursor frame tracking the needle. slotTimer counts down here but
                    // is reset on the key check.
                    updateZone();

                    slotTimer -= diff;

                    // Places the cursor at the slot centre in 500 by 700 units. On a 240-wide
                    // screen with boardLeft 70, column 1 gives (70 + 30) * 500 / 240 = 208.
                    if (GameView.isBlockPending((byte)4))
                    {
                        spriteX = (boardLeft + (20 * slotCoords[selectedSlot][0] + 10)) * 500 / GameView.screenWidth;
                        spriteY = (boardTopY + (20 * slotCoords[selectedSlot][1] + 10)) * 700 / GameView.screenHeight;

                        animFrame = 0;

                        // judge the needle against the target zone
                        if (needlePos > zoneHigh)
                        {
                            // Past the zone's far end. These states are set directly, so the board
                            // changes once advanceAnimation reaches frame 2.
                            slotStates[selectedSlot] = 3;
                        }
                        else if (needlePos >= zoneLow - 1)
                        {
                            // Accepts zoneLow - 1 through zoneHigh, one pixel of slack at the near
                            // end: needle 40 with zoneLow 41 still counts.
                            slotStates[selectedSlot] = 2;
                            ScreenUtil.advance(-(ScreenUtil.step * 10) / 6);
                        }
                        else
                        {
                            // Short of the zone: state 4 ends as broken, and ScreenUtil.advance
                            // gets the opposite sign from a hit.
                            slotStates[selectedSlot] = 4;
                            ScreenUtil.advance(ScreenUtil.step * 10 / 6);
                            ScreenUtil.startBlinkTimer(400);
                        }

                        slotTimer = 625;
                        // animState 2 stops movePointer but keeps the meter shown.
                        animState = 2;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Layering: background first, the grid over it, then the cursor, meter and HUD on top.
     */
    public static void paint(Graphics g)
    {
        paintBackground(g);
        paintGrid(g);
        paintCursor(g);

        if (animState != 0)
            paintMeter(g);

        ScreenUtil.drawHud(g);
    }

    /**
     * Draws a bevelled border, a gradient interior, the target zone and the needle glyph.
     */
    private static void paintMeter(Graphics g)
    {
        g.setColor(0x0A82A3);
        g.drawLine(meterX, meterY, meterX + meterWidth, meterY);
        g.drawLine(meterX + meterWidth, meterY, meterX + meterWidth, meterY + meterHeight);

        g.setColor(0x0A4176);
        g.drawLine(meterX, meterY + meterHeight, meterX + meterWidth, meterY + meterHeight);
        g.drawLine(meterX, meterY, meterX, meterY + meterHeight);

        g.setColor(0x8EE179);
        g.drawRect(meterX + 1, meterY + 1, meterWidth - 2, meterHeight - 2);

        g.setColor(0x0A82A3);
        g.drawRect(meterX + 2, meterY + 2, meterWidth - 4, meterHeight - 4);

        g.setColor(0x000000);
        g.drawRect(meterX + 3, meterY + 3, meterWidth - 6, meterHeight - 6);

        GameMenu.drawGradient(g, meterX + 4, meterY + 4, meterWidth - 7, meterHeight - 7, 0xC81114, 0xFF977A, (byte)2);

        // target zone
        g.setColor(0x8EDE5E);
        // Height zoneHigh - zoneLow + 1 includes both ends of the zone.
        g.fillRect(meterX + 4, meterY + zoneLow, meterWidth - 7, (zoneHigh - zoneLow) + 1);

        // Reads slotStates[selectedSlot], so it relies on a slot being selected while animState is
        // not 0. Glyph style is 0 while timing, 1 after a hit and 2 after either miss.
        int icon = 0;

        if (slotStates[selectedSlot] == 2)
            icon = 1;
        else if (slotStates[selectedSlot] == 4 || slotStates[selectedSlot] == 3)
            icon = 2;

        // The needle glyph sits left of the meter, at the needle's offset from the top.
        ScreenUtil.fillOptionalChar(g, true, '5', 1, icon, meterX - (meterWidth >> 1) + 3, meterY + needlePos + 2);
    }

    private static void paintCursor(Graphics g)
    {
        // Frames 0 and 1 share sprite frame 0; each animFrame has its own offset.
        if (animFrame == 0 || animFrame == 1)
            ScreenUtil.drawScaledFrame(g, 17, 0, spriteX + spriteOffsetX[animFrame], spriteY + spriteOffsetY[animFrame], 20);
        else
            ScreenUtil.drawScaledFrame(g, 17, 1, spriteX + spriteOffsetX[animFrame], spriteY + spriteOffsetY[animFrame], 20);
    }

    /**
     * Tiles 20-pixel frames outward from the board to beyond each screen edge. The rows start at
     * the board edges, and the grid is painted over any overlap afterwards.
     */
    private static void paintBackground(Graphics g)
    {
        // rows above the board
        for (int y = boardTopY; y >= -20; y -= 20)
        {
            for (int x = boardOffsetX; x >= 0; x -= 20)
                GameView.drawFrame(g, 16, 4, x, y, 40);

            // The 60-pixel strip centred on the board: three frames at boardOffsetX, +20 and +40.
            GameView.drawFrame(g, 18, 9, boardOffsetX, y, 36);
            GameView.drawFrame(g, 16, 1, boardOffsetX + 20, y, 36);
            GameView.drawFrame(g, 19, 9, boardOffsetX + 40, y, 36);

            for (int x = GameView.screenWidth - boardOffsetX; x <= GameView.screenWidth; x += 20)
                GameView.drawFrame(g, 16, 4, x, y, 36);
        }

        // rows below the board
        for (int y = boardBottomY; y <= GameView.screenHeight + 20; y += 20)
        {
            for (int x = boardOffsetX; x >= 0; x -= 20)
            {
                GameView.drawFrame(g, 16, 4, x, y, 24);
            }

            GameView.drawFrame(g, 18, 9, boardOffsetX, y, 36);
            GameView.drawFrame(g, 16, 1, boardOffsetX + 20, y, 36);
            GameView.drawFrame(g, 19, 9, boardOffsetX + 40, y, 36);

            for (int x = GameView.screenWidth - boardOffsetX; x <= GameView.screenWidth; x += 20)
                GameView.drawFrame(g, 16, 4, x, y, 20);
        }

        // columns left of the board
        for (int y = 0; y <= GameView.screenHeight + 20; y += 20)
        {
            // Side columns run the full height, drawn over the rows painted above.
            for (int x = boardLeft; x >= 0; x -= 20)
                GameView.drawFrame(g, 16, 4, x, y, 24);
        }

        // columns right of the board
        for (int y = 0; y <= GameView.screenHeight + 20; y += 20)
        {
            for (int x = boardRightX; x <= GameView.screenWidth; x += 20)
                GameView.drawFrame(g, 16, 4, x, y, 20);
        }
    }

    private static void paintGrid(Graphics g)
    {
        // Outer loop walks rows and inner loop columns, both bounded by grid.length because the
        // grid is square.
        for (int j = 0; j < grid.length; j++)
        {
            for (int i = 0; i < grid.length; i++)
            {
                // Magnitude under 20 chooses sheet 18 or 19 by sign, with 10 mapped to frame 0 of
                // sheet 19.
                if (grid[i][j] < 20 && grid[i][j] > -20)
                {
                    if (grid[i][j] == 10)
                        GameView.drawFrame(g, 19, 0, 20 * i + boardLeft, 20 * j + boardTopY, 20);
                    else if (grid[i][j] >= 0)
                        GameView.drawFrame(g, 18, grid[i][j], 20 * i + boardLeft, 20 * j + boardTopY, 20);
                    else if (grid[i][j] < 0)
                        GameView.drawFrame(g, 19, -grid[i][j], 20 * i + boardLeft, 20 * j + boardTopY, 20);
                }
                else
                {
                    // For example, 21 draws frame 1 and -24 draws frame 4 of sheet 16.
                    GameView.drawFrame(g, 16, Math.abs(grid[i][j]) - 20, 20 * i + boardLeft, 20 * j + boardTopY, 20);
                }
            }
        }
    }
}
