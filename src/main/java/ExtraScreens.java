/*
 * Runs a six-piece timing minigame on a 5-by-5 tile board. While no piece is active, tick picks a
 * random waiting piece and a cursor bounces along a vertical panel; a key press compares the
 * cursor with a randomly placed band, and the piece then animates and settles into a finished or
 * retry state. Piece states live in pieceStates, buildGrid and buildBorders turn them into tile
 * codes in grid, and drawCells maps those codes to sprite frames. reset must run first because it
 * loads sprites, clears the board and sets timers; update and render are then called every frame,
 * and tick ends the game once six pieces are counted.
 */
import javax.microedition.lcdui.Graphics;

public final class ExtraScreens
{
    /**
     * Left edge of a 96-pixel strip centred horizontally; drawBackground places three 32-pixel
     * tiles from this edge above and below the board.
     */
    private static final int leftMarginX;
    /**
     * Left edge of the 160-pixel board (five 32-pixel cells) centred horizontally; boardEndX is
     * its right edge.
     */
    private static final int boardX;
    private static final int boardEndX;
    /**
     * Top of the board: its 160-pixel height is centred in the space left after reserving the
     * frame height of slot 21 plus one pixel at the bottom. boardEndY is the board's bottom edge.
     */
    private static final int boardY;
    private static final int boardEndY;
    /**
     * Tile codes indexed grid[column][row]. Codes from -19 to 19 pick frames in slot 44
     * (non-negative) or slot 45 (negative, and the special 10); any magnitude of 20 or more picks
     * frame |v|-20 in slot 38. Columns 0-1 belong to pieces 0-2, columns 3-4 to pieces 3-5, and
     * column 2 is shared by the two pieces on each row.
     */
    private static byte[][] grid;
    /**
     * Centre {column, row} of each piece: pieces 0-2 sit in column 1 and pieces 3-5 in column 3,
     * on rows 1-3, so piece i and piece i+3 share a row.
     */
    private static final byte[][] cellPositions;
    /**
     * Per-piece state used as a row index into pieceTable: 0 waiting, 1 selected and aiming, 2, 3
     * and 4 the press outcomes, 5 and 7 finished.
     */
    private static byte[] pieceStates;
    /**
     * Tile codes per state for a piece's three cells on its row: [0] outer cell, [1] centre, [2]
     * the shared column-2 cell. Pieces 3-5 write them negated, so state 4 puts 4 or -4 into the
     * shared cell depending on the side.
     */
    private static final byte[][] pieceTable;
    /**
     * Count of consecutive finished pieces from piece 0 upward; topRightBound is 4 minus the
     * finished run ending at piece 2. Together they place the end caps in columns 0-1, and the
     * bottom pair does the same for pieces 3-5 in columns 3-4.
     */
    private static byte topLeftCount;
    private static byte topRightBound;
    private static byte bottomLeftCount;
    private static byte bottomRightBound;
    /**
     * Ball position, either startPosition or a cell position converted by unscaleX/unscaleY or
     * scaled into a 500-by-700 space.
     */
    private static int ballX;
    private static int ballY;
    /**
     * Ball frame 0-2; it also indexes ballOffsetX and ballOffsetY, so it must stay below 3.
     */
    private static byte ballFrame;
    private static final byte[] ballOffsetX;
    private static final byte[] ballOffsetY;
    private static final short[] startPosition;
    /**
     * Index of the active piece, or -1 when tick must pick a new one.
     */
    private static byte selectedCell;
    /**
     * Pieces that ended in state 5 and in state 7 respectively; their sum reaching 6 ends the
     * game.
     */
    private static byte successCount;
    private static byte failCount;
    /**
     * Countdown in the same units as diff, reset to 625 for each press-result animation.
     */
    private static int timeLeft;
    /**
     * End-of-game delay; the value 1000 also marks that the end setup has not run yet.
     */
    private static int stepTimer;
    /**
     * 0 between rounds, 1 while the cursor moves, 2 while a press result plays out; render draws
     * the panel whenever it is non-zero.
     */
    private static byte stateCode;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelY;
    private static int panelX;
    /**
     * Cursor offset from panelY; moveCursor keeps it between 0 and panelHeight.
     */
    private static int cursorPos;
    private static boolean movingForward;
    private static int cursorSpeed;
    /**
     * Top and bottom offsets of the band inside the panel; thresholdB is thresholdA plus gapWidth.
     */
    private static int thresholdA;
    private static int thresholdB;
    private static int gapWidth;
    /**
     * Engine time captured on the first end tick, together with score.
     */
    public static long startTime;
    public static int score;
    
    static {
        // Layout is fixed once at class load from designWidth and designHeight.
        leftMarginX = GameCanvas.designWidth - 96 >> 1;
        boardX = GameCanvas.designWidth - 160 >> 1;
        boardEndX = GameCanvas.designWidth - ExtraScreens.boardX;
        boardY = GameCanvas.designHeight - 160 - GameCanvas.getFrameHeight(21) - 1 >> 1;
        boardEndY = GameCanvas.designHeight - ExtraScreens.boardY - GameCanvas.getFrameHeight(21) - 1;
        ExtraScreens.grid = new byte[5][5];
        cellPositions = new byte[][] { { 1, 1 }, { 1, 2 }, { 1, 3 }, { 3, 1 }, { 3, 2 }, { 3, 3 } };
        ExtraScreens.pieceStates = new byte[6];
        pieceTable = new byte[][] { { 0, 21, 21 }, { 0, 22, 21 }, { 1, 23, 21 }, { 0, 21, 21 }, { 1, 23, 4 }, { 2, 3, 21 }, { 0, 21, 21 }, { 2, 3, 4 } };
        ballOffsetX = new byte[] { 11, -3, -28 };
        ballOffsetY = new byte[] { 29, 0, -16 };
        startPosition = new short[] { 207, 477 };
    }
    
    /**
     * Prepares a new game: loads sprites, sets every piece to waiting, rebuilds the board and
     * resets counters, timers and panel geometry. tick and drawFrame read the panel size and
     * selectedCell set here, so this must run before update or render.
     */
    public static void reset() {
        loadSprites();
        if (GameScreen.screenKind != 7) {
            // The effect is skipped for screenKind 7, the same case in which tick ends by setting
            // finished instead of changing screens.
            GameEngine.playEffect(70, 0, (byte)2);
        }
        for (int i = 0; i < 6; ++i) {
            ExtraScreens.pieceStates[i] = 0;
        }
        // Column 2 is reset to 21 before buildGrid because buildGrid reads that shared column's
        // previous value (4, -4 or 25) to decide what to write; otherwise a 25 from an earlier
        // game would stay on the board.
        for (int j = 0; j < 5; ++j) {
            ExtraScreens.grid[2][j] = 21;
        }
        // No piece finished yet, so the caps sit on rows 0 and 4.
        ExtraScreens.topLeftCount = 0;
        ExtraScreens.topRightBound = 4;
        ExtraScreens.bottomLeftCount = 0;
        ExtraScreens.bottomRightBound = 4;
        // buildGrid runs first so the border pass can overwrite the rows of finished pieces.
        buildGrid();
        buildBorders();
        ExtraScreens.timeLeft = 2500;
        ExtraScreens.ballX = ExtraScreens.startPosition[0];
        ExtraScreens.ballY = ExtraScreens.startPosition[1];
        ExtraScreens.selectedCell = -1;
        ExtraScreens.movingForward = true;
        ExtraScreens.successCount = 0;
        ExtraScreens.failCount = 0;
        // tick looks for this exact value to run its end-of-game setup once.
        ExtraScreens.stepTimer = 1000;
        ExtraScreens.startTime = 0L;
        ExtraScreens.score = 0;
        // tick derives the cursor range and band from panelHeight, so it must be set before the
        // first tick.
        ExtraScreens.panelWidth = GameCanvas.scaleX(40);
        ExtraScreens.panelHeight = GameCanvas.scaleY(273);
        ExtraScreens.panelY = GameCanvas.scaleY(61);
        ExtraScreens.panelX = GameCanvas.designWidth - ExtraScreens.panelWidth >> 1;
    }
    
    /**
     * Loads the image slots the screen draws from: 44 and 45 for board tiles (45 copied from 44),
     * 38 for large codes and background, 39 for the ball. releaseSprites unloads the same six
     * slots.
     */
    public static void loadSprites() {
        GameCanvas.loadScaledImageSlot(23, 508, 0, 5, 3);
        GameCanvas.loadImage(21, 506);
        GameCanvas.loadScaledImageSlot(44, 682, 0, 5, 2);
        GameCanvas.copyImage(45, 44);
        GameCanvas.loadScaledImageSlot(38, 681, 0, 3, 2);
        GameCanvas.loadScaledImage(39, 680, 0, 3);
    }
    
    public static void releaseSprites(final boolean keepShared) {
        // When keepShared is true, slots 23 and 21 stay loaded.
        if (!keepShared) {
            GameCanvas.unloadImage(23);
            GameCanvas.unloadImage(21);
        }
        GameCanvas.unloadImage(44);
        GameCanvas.unloadImage(45);
        GameCanvas.unloadImage(38);
        GameCanvas.unloadImage(39);
    }
    
    /**
     * tick can start a round and set stateCode to 1 in this same call, so the cursor already moves
     * on that frame.
     */
    public static void update(final int diff) {
        tick(diff);
        if (ExtraScreens.stateCode == 1) {
            moveCursor();
        }
        GameEngine.updateEngine(diff);
    }
    
    /**
     * At or past thresholdB gives frame 0, from thresholdA up to thresholdB gives 1, below
     * thresholdA gives 2. With thresholds 100 and 150, cursor 120 gives frame 1.
     */
    private static void updateBallFrame() {
        ExtraScreens.ballFrame = (byte)((ExtraScreens.cursorPos >= ExtraScreens.thresholdB) ? 0 : ((ExtraScreens.cursorPos >= ExtraScreens.thresholdA) ? 1 : 2));
    }
    
    /**
     * Steps the ball one frame per call up to frame 2, then rebuilds the board on every call. tick
     * sets the press result without setPiece, so the piece's new tiles appear only after the ball
     * reaches its last frame.
     */
    private static void animateBall() {
        if (ExtraScreens.ballFrame < 2) {
            ++ExtraScreens.ballFrame;
        }
        else {
            buildGrid();
            buildBorders();
        }
    }
    
    // Writes the three grid cells around each piece from its current state
    private static void buildGrid() {
        for (int i = 0; i < 6; ++i) {
            // Pieces 0-2 write columns x-1, x and x+1 with the codes as stored; the third code
            // lands in shared column 2.
            if (i < 3) {
                ExtraScreens.grid[ExtraScreens.cellPositions[i][0] - 1][ExtraScreens.cellPositions[i][1]] = ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][0];
                ExtraScreens.grid[ExtraScreens.cellPositions[i][0]][ExtraScreens.cellPositions[i][1]] = ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][1];
                // A shared cell already at 25 is left alone by both sides, so it keeps that tile
                // until reset clears column 2.
                if (ExtraScreens.grid[ExtraScreens.cellPositions[i][0] + 1][ExtraScreens.cellPositions[i][1]] == 25) {
                    continue;
                }
                // -4 means the right-hand partner already wrote code 4 here; if this piece's code
                // is also 4 the cell becomes 25, otherwise the partner's -4 stays.
                if (ExtraScreens.grid[ExtraScreens.cellPositions[i][0] + 1][ExtraScreens.cellPositions[i][1]] != -4) {
                    ExtraScreens.grid[ExtraScreens.cellPositions[i][0] + 1][ExtraScreens.cellPositions[i][1]] = ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][2];
                }
                else {
                    if (ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][2] != 4) {
                        continue;
                    }
                    ExtraScreens.grid[ExtraScreens.cellPositions[i][0] + 1][ExtraScreens.cellPositions[i][1]] = 25;
                }
            }
            else {
                // Pieces 3-5 mirror this with negated codes in columns x-1 (shared), x and x+1; a
                // left partner's 4 becomes 25 only when their own code is also 4, and is kept
                // otherwise.
                if (ExtraScreens.grid[ExtraScreens.cellPositions[i][0] - 1][ExtraScreens.cellPositions[i][1]] != 25) {
                    if (ExtraScreens.grid[ExtraScreens.cellPositions[i][0] - 1][ExtraScreens.cellPositions[i][1]] != 4) {
                        ExtraScreens.grid[ExtraScreens.cellPositions[i][0] - 1][ExtraScreens.cellPositions[i][1]] = (byte)(-ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][2]);
                    }
                    else if (ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][2] == 4) {
                        ExtraScreens.grid[ExtraScreens.cellPositions[i][0] - 1][ExtraScreens.cellPositions[i][1]] = 25;
                    }
                }
                ExtraScreens.grid[ExtraScreens.cellPositions[i][0]][ExtraScreens.cellPositions[i][1]] = (byte)(-ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][1]);
                // Negating 0 would give 0, which drawCells draws from slot 44, so 10 is written to
                // get frame 0 of slot 45.
                if (ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][0] == 0) {
                    ExtraScreens.grid[ExtraScreens.cellPositions[i][0] + 1][ExtraScreens.cellPositions[i][1]] = 10;
                }
                else {
                    ExtraScreens.grid[ExtraScreens.cellPositions[i][0] + 1][ExtraScreens.cellPositions[i][1]] = (byte)(-ExtraScreens.pieceTable[ExtraScreens.pieceStates[i]][0]);
                }
            }
        }
    }
    
    // Shrinks the outer rows past finished pieces and redraws their edges
    private static void buildBorders() {
        // Scans resume from the stored counts, which only move inward, so each call checks only
        // pieces not yet counted. A piece counts when its state is 5 or 7, and each scan stops at
        // the first unfinished piece.
        for (int i = ExtraScreens.topLeftCount; i < 3 && ExtraScreens.topLeftCount != i + 1 && (ExtraScreens.pieceStates[i] == 5 || ExtraScreens.pieceStates[i] == 7); ++i) {
            ++ExtraScreens.topLeftCount;
        }
        // j is the piece on the row just inside topRightBound: bound 4 checks piece 2, 3 checks
        // piece 1, 2 checks piece 0.
        for (int j = ExtraScreens.topRightBound - 2; j >= 0 && ExtraScreens.topRightBound != j + 1 && (ExtraScreens.pieceStates[j] == 5 || ExtraScreens.pieceStates[j] == 7); --j) {
            --ExtraScreens.topRightBound;
        }
        // Example: pieces 0 and 2 finished give topLeftCount 1 and topRightBound 3, so rows 0 and
        // 4 become 24/9, row 1 gets cap 5/6, row 3 gets cap 7/8, and row 2 keeps piece 1's tiles.
        // With all three finished the counts are 3 and 1, and both columns fill with 24/9.
        if (ExtraScreens.topLeftCount > ExtraScreens.topRightBound) {
            for (int k = 0; k < 5; ++k) {
                ExtraScreens.grid[0][k] = 24;
                ExtraScreens.grid[1][k] = 9;
            }
        }
        else {
            for (int l = 0; l <= ExtraScreens.topLeftCount; ++l) {
                if (l < ExtraScreens.topLeftCount) {
                    ExtraScreens.grid[0][l] = 24;
                    ExtraScreens.grid[1][l] = 9;
                }
                else {
                    ExtraScreens.grid[0][l] = 5;
                    ExtraScreens.grid[1][l] = 6;
                }
            }
            for (int n = 4; n >= ExtraScreens.topRightBound; --n) {
                if (n > ExtraScreens.topRightBound) {
                    ExtraScreens.grid[0][n] = 24;
                    ExtraScreens.grid[1][n] = 9;
                }
                else {
                    ExtraScreens.grid[0][n] = 7;
                    ExtraScreens.grid[1][n] = 8;
                }
            }
        }
        // i and j are piece indexes 3-5: piece 3 + bottomLeftCount, and piece bottomRightBound +
        // 1.
        for (int i = 3 + ExtraScreens.bottomLeftCount; i < 6 && ExtraScreens.bottomLeftCount != i - 2; ++i) {
            if (ExtraScreens.pieceStates[i] != 5 && ExtraScreens.pieceStates[i] != 7) {
                break;
            }
            ++ExtraScreens.bottomLeftCount;
        }
        // The j >= 3 limit stops this scan after piece 3, so bottomRightBound never drops below 1.
        for (int j = ExtraScreens.bottomRightBound + 1; j >= 3 && ExtraScreens.bottomRightBound != j + 1; --j) {
            if (ExtraScreens.pieceStates[j] != 5 && ExtraScreens.pieceStates[j] != 7) {
                break;
            }
            --ExtraScreens.bottomRightBound;
        }
        // Same layout as columns 0-1, but edge codes are negated so they draw from slot 45; 24
        // stays positive because drawCells treats any magnitude of 20 or more alike.
        if (ExtraScreens.bottomLeftCount > ExtraScreens.bottomRightBound) {
            for (int k = 0; k < 5; ++k) {
                ExtraScreens.grid[4][k] = 24;
                ExtraScreens.grid[3][k] = -9;
            }
        }
        else {
            for (int l = 0; l <= ExtraScreens.bottomLeftCount; ++l) {
                if (l < ExtraScreens.bottomLeftCount) {
                    ExtraScreens.grid[4][l] = 24;
                    ExtraScreens.grid[3][l] = -9;
                }
                else {
                    ExtraScreens.grid[4][l] = -5;
                    ExtraScreens.grid[3][l] = -6;
                }
            }
            for (int n = 4; n >= ExtraScreens.bottomRightBound; --n) {
                if (n > ExtraScreens.bottomRightBound) {
                    ExtraScreens.grid[4][n] = 24;
                    ExtraScreens.grid[3][n] = -9;
                }
                else {
                    ExtraScreens.grid[4][n] = -7;
                    ExtraScreens.grid[3][n] = -8;
                }
            }
        }
    }
    
    /**
     * Changes one piece's state and rebuilds the board at once, unlike the direct state writes in
     * tick's press handling.
     */
    private static void setPiece(final byte piece, final byte state) {
        ExtraScreens.pieceStates[piece] = state;
        buildGrid();
        buildBorders();
    }
    
    /**
     * A step that would pass either end reverses direction and moves back instead. With
     * panelHeight 273 and speed 20, 260 moving forward becomes 240 moving back, and 10 moving back
     * becomes 30 moving forward.
     */
    private static void moveCursor() {
        if (ExtraScreens.movingForward) {
            if (ExtraScreens.cursorPos + ExtraScreens.cursorSpeed <= ExtraScreens.panelHeight) {
                ExtraScreens.cursorPos += ExtraScreens.cursorSpeed;
            }
            else {
                ExtraScreens.movingForward = false;
                ExtraScreens.cursorPos -= ExtraScreens.cursorSpeed;
            }
        }
        else if (ExtraScreens.cursorPos - ExtraScreens.cursorSpeed < 0) {
            ExtraScreens.movingForward = true;
            ExtraScreens.cursorPos += ExtraScreens.cursorSpeed;
        }
        else {
            ExtraScreens.cursorPos -= ExtraScreens.cursorSpeed;
        }
    }
    
    /**
     * Runs one frame of game logic: end handling once six pieces are counted, otherwise choosing a
     * piece when none is active, then advancing the active piece.
     */
    private static void tick(final int diff) {
        // Pieces finish only in states 5 and 7 and each is counted once, so the sum reaches 6
        // exactly when every piece is done.
        if (ExtraScreens.successCount + ExtraScreens.failCount == 6) {
            if (ExtraScreens.stepTimer == 1000) {
                ExtraScreens.startTime = GameEngine.getTime();
                // Integer percentage of pieces that ended in state 5: 4 of 6 gives 66.
                ExtraScreens.score = ExtraScreens.successCount * 100 / 6;
            }
            ExtraScreens.stepTimer -= diff;
            if (ExtraScreens.stepTimer <= 0) {
                // Sounds and keys are cleared first; for screenKind 7 only GameEngine.finished is
                // set, with no save or screen change.
                GameCanvas.stopAllSounds();
                GameCanvas.clearKeys();
                if (GameScreen.screenKind != 7) {
                    GameScreen.saveState();
                    GameScreen.goTo(14, 26, false);
                }
                else {
                    GameEngine.finished = true;
                }
            }
        }
        else if (ExtraScreens.selectedCell == -1) {
            ExtraScreens.stateCode = 1;
            // The loop ends because, with fewer than six counted and no active piece, some piece
            // is in state 0: the active piece leaves states 1-4 only into 0, 5 or 7 when
            // selectedCell is cleared. abs of a remainder by 6 keeps the index within 0-5.
            do {
                ExtraScreens.selectedCell = (byte)Math.abs(GameScreen.rng.nextInt() % 6);
            } while (ExtraScreens.pieceStates[ExtraScreens.selectedCell] != 0);
            setPiece(ExtraScreens.selectedCell, (byte)1);
            ExtraScreens.cursorPos = Math.abs(GameScreen.rng.nextInt() % ExtraScreens.panelHeight);
            ExtraScreens.cursorSpeed = GameCanvas.scaleY(18 + Math.abs(GameScreen.rng.nextInt() % 6));
            ExtraScreens.gapWidth = GameCanvas.scaleY(33) + Math.abs(GameScreen.rng.nextInt() % GameCanvas.scaleY(33));
            // The band is one to two scaleY(33) tall and keeps at least scaleY(33) clear at both
            // ends. Where scaleY returns its argument, panelHeight 273 and gapWidth 50 give
            // thresholdA from 33 to 189 and thresholdB at most 239, 34 short of the bottom.
            ExtraScreens.thresholdA = GameCanvas.scaleY(33) + Math.abs(GameScreen.rng.nextInt() % (ExtraScreens.panelHeight - ExtraScreens.gapWidth - 2 * GameCanvas.scaleY(33)));
            ExtraScreens.thresholdB = ExtraScreens.thresholdA + ExtraScreens.gapWidth;
            // The ball goes to the selected cell's centre plus 16 in each axis, converted by
            // unscaleX/unscaleY.
            ExtraScreens.ballX = GameCanvas.unscaleX(ExtraScreens.boardX + 32 * ExtraScreens.cellPositions[ExtraScreens.selectedCell][0] + 16 + 16);
            ExtraScreens.ballY = GameCanvas.unscaleY(ExtraScreens.boardY + 32 * ExtraScreens.cellPositions[ExtraScreens.selectedCell][1] + 16 + 16);
        }
        // Only the selected piece can be in states 1-4, so at most one case body does work per
        // tick.
        for (int i = 0; i < 6; ++i) {
            switch (ExtraScreens.pieceStates[i]) {
                case 1: {
                    updateBallFrame();
                    ExtraScreens.timeLeft -= diff;
                    // On a press the ball moves to the cell centre, scaled into the 500-by-700
                    // space by proportion, and restarts at frame 0.
                    if (GameCanvas.consumeChunk((byte)4)) {
                        ExtraScreens.ballX = (ExtraScreens.boardX + 32 * ExtraScreens.cellPositions[ExtraScreens.selectedCell][0] + 16) * 500 / GameCanvas.designWidth;
                        ExtraScreens.ballY = (ExtraScreens.boardY + 32 * ExtraScreens.cellPositions[ExtraScreens.selectedCell][1] + 16) * 700 / GameCanvas.designHeight;
                        ExtraScreens.ballFrame = 0;
                        // Past thresholdB gives state 3; from thresholdA - 1 through thresholdB
                        // gives state 2 with a score deduction; below that gives state 4 with
                        // added score, time and vibration. With a band of 100 to 150, 151 gives 3,
                        // 99 to 150 give 2 and 98 gives 4.
                        if (ExtraScreens.cursorPos > ExtraScreens.thresholdB) {
                            ExtraScreens.pieceStates[ExtraScreens.selectedCell] = 3;
                        }
                        else if (ExtraScreens.cursorPos >= ExtraScreens.thresholdA - 1) {
                            ExtraScreens.pieceStates[ExtraScreens.selectedCell] = 2;
                            GameEngine.addScore(-(GameEngine.unitScale * 10) / 6);
                        }
                        else {
                            ExtraScreens.pieceStates[ExtraScreens.selectedCell] = 4;
                            GameEngine.addScore(GameEngine.unitScale * 10 / 6);
                            GameEngine.addTime(400);
                            GameCanvas.vibrate(500);
                        }
                        ExtraScreens.timeLeft = 625;
                        ExtraScreens.stateCode = 2;
                        break;
                    }
                    break;
                }
                // State 2 settles into finished state 5 and is counted in successCount.
                case 2: {
                    animateBall();
                    ExtraScreens.timeLeft -= diff;
                    if (ExtraScreens.timeLeft <= 0) {
                        ExtraScreens.ballX = ExtraScreens.startPosition[0];
                        ExtraScreens.ballY = ExtraScreens.startPosition[1];
                        setPiece(ExtraScreens.selectedCell, (byte)5);
                        ExtraScreens.timeLeft = 625;
                        ExtraScreens.selectedCell = -1;
                        ++ExtraScreens.successCount;
                        ExtraScreens.stateCode = 0;
                        break;
                    }
                    break;
                }
                // State 3 returns the piece to 0, so it can be picked again and is not counted.
                case 3: {
                    animateBall();
                    ExtraScreens.timeLeft -= diff;
                    if (ExtraScreens.timeLeft <= 0) {
                        ExtraScreens.ballX = ExtraScreens.startPosition[0];
                        ExtraScreens.ballY = ExtraScreens.startPosition[1];
                        setPiece(ExtraScreens.selectedCell, (byte)0);
                        ExtraScreens.timeLeft = 625;
                        ExtraScreens.selectedCell = -1;
                        ExtraScreens.stateCode = 0;
                        break;
                    }
                    break;
                }
                // State 4 settles into finished state 7 and is counted in failCount.
                case 4: {
                    animateBall();
                    ExtraScreens.timeLeft -= diff;
                    if (ExtraScreens.timeLeft <= 0) {
                        ExtraScreens.ballX = ExtraScreens.startPosition[0];
                        ExtraScreens.ballY = ExtraScreens.startPosition[1];
                        setPiece(ExtraScreens.selectedCell, (byte)7);
                        ExtraScreens.timeLeft = 625;
                        ExtraScreens.selectedCell = -1;
                        ++ExtraScreens.failCount;
                        ExtraScreens.stateCode = 0;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Background, then tiles, then the ball, so the ball draws over the board; the panel is drawn
     * only while a round is active.
     */
    public static void render(final Graphics graphics) {
        drawBackground(graphics);
        drawCells(graphics);
        drawBall(graphics);
        if (ExtraScreens.stateCode != 0) {
            drawFrame(graphics);
        }
        GameEngine.renderOverlay(graphics);
    }
    
    /**
     * Draws the panel as layered outlines over a gradient, fills the band from thresholdA to
     * thresholdB inclusive, and places a marker at the cursor. It reads pieceStates[selectedCell]
     * and relies on tick setting selectedCell whenever stateCode becomes non-zero.
     */
    private static void drawFrame(final Graphics graphics) {
        graphics.setColor(688803);
        graphics.drawLine(ExtraScreens.panelX, ExtraScreens.panelY, ExtraScreens.panelX + ExtraScreens.panelWidth, ExtraScreens.panelY);
        graphics.drawLine(ExtraScreens.panelX + ExtraScreens.panelWidth, ExtraScreens.panelY, ExtraScreens.panelX + ExtraScreens.panelWidth, ExtraScreens.panelY + ExtraScreens.panelHeight);
        graphics.setColor(672118);
        graphics.drawLine(ExtraScreens.panelX, ExtraScreens.panelY + ExtraScreens.panelHeight, ExtraScreens.panelX + ExtraScreens.panelWidth, ExtraScreens.panelY + ExtraScreens.panelHeight);
        graphics.drawLine(ExtraScreens.panelX, ExtraScreens.panelY, ExtraScreens.panelX, ExtraScreens.panelY + ExtraScreens.panelHeight);
        graphics.setColor(9363833);
        graphics.drawRect(ExtraScreens.panelX + 1, ExtraScreens.panelY + 1, ExtraScreens.panelWidth - 2, ExtraScreens.panelHeight - 2);
        graphics.setColor(688803);
        graphics.drawRect(ExtraScreens.panelX + 2, ExtraScreens.panelY + 2, ExtraScreens.panelWidth - 4, ExtraScreens.panelHeight - 4);
        graphics.setColor(0);
        graphics.drawRect(ExtraScreens.panelX + 3, ExtraScreens.panelY + 3, ExtraScreens.panelWidth - 6, ExtraScreens.panelHeight - 6);
        GameScreen.drawGradientRect(graphics, ExtraScreens.panelX + 4, ExtraScreens.panelY + 4, ExtraScreens.panelWidth - 7, ExtraScreens.panelHeight - 7, 13111572, 16750458, (byte)2);
        graphics.setColor(9363038);
        graphics.fillRect(ExtraScreens.panelX + 4, ExtraScreens.panelY + ExtraScreens.thresholdA, ExtraScreens.panelWidth - 7, ExtraScreens.thresholdB - ExtraScreens.thresholdA + 1);
        // Marker frame 0 while aiming, 1 in state 2, 2 in states 3 and 4.
        int markerFrame = 0;
        if (ExtraScreens.pieceStates[ExtraScreens.selectedCell] == 2) {
            markerFrame = 1;
        }
        else if (ExtraScreens.pieceStates[ExtraScreens.selectedCell] == 4 || ExtraScreens.pieceStates[ExtraScreens.selectedCell] == 3) {
            markerFrame = 2;
        }
        GameEngine.drawMarker(graphics, true, (char)53, 1, markerFrame, ExtraScreens.panelX - (ExtraScreens.panelWidth >> 1) + 3, ExtraScreens.panelY + ExtraScreens.cursorPos + 2);
    }
    
    private static void drawBall(final Graphics graphics) {
        // Adds per-frame offsets to the ball position; ballFrame must be 0-2 to index them.
        GameCanvas.drawFrameScaled(graphics, 39, ExtraScreens.ballFrame, ExtraScreens.ballX + ExtraScreens.ballOffsetX[ExtraScreens.ballFrame], ExtraScreens.ballY + ExtraScreens.ballOffsetY[ExtraScreens.ballFrame], 20);
    }
    
    /**
     * Tiles the area around the board with 32-pixel frames: bands above boardY and below boardEndY
     * with a three-tile strip at leftMarginX, then full-height columns left of boardX and right of
     * boardEndX. The loops run one tile past the screen edges so partial tiles cover them.
     */
    private static void drawBackground(final Graphics graphics) {
        for (int i = ExtraScreens.boardY; i >= -32; i -= 32) {
            for (int j = ExtraScreens.leftMarginX; j >= 0; j -= 32) {
                GameCanvas.drawFrame(graphics, 38, 4, j, i, 40);
            }
            GameCanvas.drawFrame(graphics, 44, 9, ExtraScreens.leftMarginX, i, 36);
            GameCanvas.drawFrame(graphics, 38, 1, ExtraScreens.leftMarginX + 32, i, 36);
            GameCanvas.drawFrame(graphics, 45, 9, ExtraScreens.leftMarginX + 64, i, 36);
            for (int k = GameCanvas.designWidth - ExtraScreens.leftMarginX; k <= GameCanvas.designWidth; k += 32) {
                GameCanvas.drawFrame(graphics, 38, 4, k, i, 36);
            }
        }
        for (int l = ExtraScreens.boardEndY; l <= GameCanvas.designHeight + 32; l += 32) {
            for (int n = ExtraScreens.leftMarginX; n >= 0; n -= 32) {
                GameCanvas.drawFrame(graphics, 38, 4, n, l, 24);
            }
            GameCanvas.drawFrame(graphics, 44, 9, ExtraScreens.leftMarginX, l, 36);
            GameCanvas.drawFrame(graphics, 38, 1, ExtraScreens.leftMarginX + 32, l, 36);
            GameCanvas.drawFrame(graphics, 45, 9, ExtraScreens.leftMarginX + 64, l, 36);
            for (int x = GameCanvas.designWidth - ExtraScreens.leftMarginX; x <= GameCanvas.designWidth; x += 32) {
                GameCanvas.drawFrame(graphics, 38, 4, x, l, 20);
            }
        }
        for (int y = 0; y <= GameCanvas.designHeight + 32; y += 32) {
            for (int x = ExtraScreens.boardX; x >= 0; x -= 32) {
                GameCanvas.drawFrame(graphics, 38, 4, x, y, 24);
            }
        }
        for (int y = 0; y <= GameCanvas.designHeight + 32; y += 32) {
            for (int x = ExtraScreens.boardEndX; x <= GameCanvas.designWidth; x += 32) {
                GameCanvas.drawFrame(graphics, 38, 4, x, y, 20);
            }
        }
    }
    
    private static void drawCells(final Graphics graphics) {
        // grid.length bounds both loops because the grid is square. For example, -7 draws slot 45
        // frame 7, 24 draws slot 38 frame 4, and -21 draws slot 38 frame 1.
        for (int i = 0; i < ExtraScreens.grid.length; ++i) {
            for (int j = 0; j < ExtraScreens.grid.length; ++j) {
                // 10 is tested before the sign because it selects slot 45 frame 0, which a plain 0
                // cannot since 0 draws from slot 44.
                if (ExtraScreens.grid[j][i] < 20 && ExtraScreens.grid[j][i] > -20) {
                    if (ExtraScreens.grid[j][i] == 10) {
                        GameCanvas.drawFrame(graphics, 45, 0, 32 * j + ExtraScreens.boardX, 32 * i + ExtraScreens.boardY, 20);
                        continue;
                    }
                    if (ExtraScreens.grid[j][i] >= 0) {
                        GameCanvas.drawFrame(graphics, 44, ExtraScreens.grid[j][i], 32 * j + ExtraScreens.boardX, 32 * i + ExtraScreens.boardY, 20);
                        continue;
                    }
                    if (ExtraScreens.grid[j][i] < 0) {
                        GameCanvas.drawFrame(graphics, 45, -ExtraScreens.grid[j][i], 32 * j + ExtraScreens.boardX, 32 * i + ExtraScreens.boardY, 20);
                        continue;
                    }
                    continue;
                }
                else {
                    GameCanvas.drawFrame(graphics, 38, Math.abs(ExtraScreens.grid[j][i]) - 20, 32 * j + ExtraScreens.boardX, 32 * i + ExtraScreens.boardY, 20);
                }
            }
        }
    }
}
