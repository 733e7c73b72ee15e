/*
 * Runs an 18-stage reaction game over a scrolling track. Each stage shows one of four labels
 * beside a stage point, and the player must press the matching key before a random window closes.
 * Stages come in odd/even pairs whose labels pickNextSide keeps within one set of two. A fully
 * answered pair recolours its track band and is joined by a straight band, while a timeout or a
 * press of key 17 leaves a miss spot instead. update runs scroll, then the phase machine, then key
 * reading. After stage 18, the pairs with no miss become a score out of 100.
 */
import javax.microedition.lcdui.Graphics;

public final class TrackView {

    /**
     * Each row is x, y and a flag; the flag is set to 1 from updateDelay when the paired
     * stages in that segment were both answered, which recolours the band in
     * paintBackground.
     */
    private static short[][] trackPath = {
        {176, 609, 0}, {176, 474, 0}, {196, 380, 0}, {230, 286, 0}, {259, 195, 0}, {273, 108, 0}, 
        {276, 17, 0}, {273, -74, 0}, {256, -159, 0}, {222, -239, 0}, {187, -327, 0}, {188, -401, 0}, 
        {202, -498, 0}, {239, -576, 0}, {267, -663, 0}, {270, -754, 0}
    };

    /**
     * Only the first 18 of these 28 rows are read or reset; each holds x, y and an answered flag.
     * Odd stages (rows 0, 2, ...) sit at the larger x and even stages at the smaller, and misses
     * push their spot further out on the same side.
     */
    private static short[][] stagePoints = {
        {301, 545, 0}, {85, 491, 0}, {313, 454, 0}, {97, 401, 0}, {338, 364, 0}, {119, 310, 0},
        {369, 276, 0}, {151, 222, 0}, {389, 189, 0}, {179, 131, 0}, {403, 94, 0}, {193, 44, 0},
        {409, 7, 0}, {190, -47, 0}, {401, -88, 0}, {162, -131, 0}, {384, -172, 0}, {131, -215, 0},
        {358, -253, 0}, {100, -296, 0}, {324, -333, 0}, {91, -384, 0}, {321, -417, 0}, {105, -475, 0}, 
        {347, -495, 0}, {128, -559, 0}, {381, -569, 0}, {171, -640, 0}
    };

    /**
     * Miss spot per stage as x, y. An x of -1 means no miss, which paintPath, paintSpots and the
     * final count all test.
     */
    private static short[][] hits = new short[18][2];

    /**
     * 1-based current stage; it reaches 19 once all 18 are done.
     */
    private static short stage;
    private static int pegsHit;
    /**
     * Phase 0 is the pause before a prompt, 1 and 2 are the odd and even prompts, 3 and 4 a
     * correct answer, 5 and 6 a timeout, 7 a key-17 press, 8 and 9 a miss settling, and 10 the
     * final tally.
     */
    private static byte phase;
    private static int waitTimer;
    private static int delayTimer;
    private static int dropTimer;
    private static int clearTimer;
    /**
     * labels and labelKeys are indexed together by side. Sides 0 and 1 form one set of two and
     * sides 2 and 3 the other.
     */
    private static final char[] labels = {'4', '6', '2', '8'};
    private static final byte[] labelKeys = {11, 12, 7, 8};
    private static byte side;
    /**
     * Peg offsets: row 0 goes with pose 0, row 1 with pose 1 and row 2 with pose 2 in paintPath.
     */
    private static final short[][] offsets = {{-42, -40}, {-61, 5}, {-57, 8}};
    private static int scrollY;
    public static long phaseStart;
    public static int score;

    public static void reset() {
        if (GameMenu.currentState != 7) {
            ScreenUtil.start(70, 0, (byte) 2);
        }
        for(int i = 0; i < 18; i++) {
            stagePoints[i][2] = 0;
        }
        // Only the first 11 track rows are cleared because paintBackground reads segments 0 to 10.
        for(int i = 0; i < 11; i++) {
            trackPath[i][2] = 0;
        }
        pegsHit = 0;
        phase = 0;
        waitTimer = 3000;
        stage = 0;
        // With stage still 0, pickNextSide takes its even branch and draws a fresh random side
        // before stage becomes 1.
        pickNextSide();
        stage++;
        clearTimer = 1000;
        for(int i = 0; i < hits.length; i++) {
            hits[i][0] = -1;
            hits[i][1] = -1;
        }
        scrollY = 0;
        phaseStart = 0L;
        score = 0;
    }

    public static void loadSprites() {
        GameView.loadFrames(4, 508, 0, 5, 3);
        GameView.loadImage(3, 506);
        GameView.loadFrameRow(12, 650, 0, 3);
        GameView.loadFrames(13, 651, 0, 1, 2);
    }

    public static void unloadSprites(boolean keepCommon) {
        if(!keepCommon) {
            GameView.unloadImage(4);
            GameView.unloadImage(3);
        }
        GameView.unloadImage(12);
        GameView.unloadImage(13);
    }

    /**
     * An even stage value means the next stage opens a pair: abs of a remainder in -3..3 picks any
     * side 0..3. Otherwise the pair's second stage keeps the side or, on a coin flip, swaps to its
     * partner; for example, side 2 becomes 3 half the time.
     */
    private static void pickNextSide() {
        if(stage % 2 == 0) {
            side = (byte) Math.abs(GameMenu.random.nextInt() % 4);
        } else {
            switch(side) {
                case 0:
                    if(Math.abs(GameMenu.random.nextInt() & 1) == 0) {
                        side = 1;
                    }
                    break;
                case 1:
                    if(Math.abs(GameMenu.random.nextInt() & 1) == 0) {
                        side = 0;
                    }
                    break;
                case 2:
                    if(Math.abs(GameMenu.random.nextInt() & 1) == 0) {
                        side = 3;
                    }
                    break;
                case 3:
                    if(Math.abs(GameMenu.random.nextInt() & 1) == 0) {
                        side = 2;
                    }
                    break;
            }
        }
    }

    private static void checkTap() {
        // A correct press moves phase 1 to 3 or phase 2 to 4 with a 200 pause and a negative
        // ScreenUtil advance. The prompted key is tested first, so it wins if key 17 is pending in
        // the same update.
        if(GameView.isBlockPending(labelKeys[side])) {
            GameView.resetKeys();
            switch(phase) {
                case 0:
                    phase = 7;
                    ScreenUtil.startBlinkTimer(400);
                    break;
                case 1:
                    delayTimer = 200;
                    phase = 3;
                    ScreenUtil.advance(-ScreenUtil.step);
                    break;
                case 2:
                    delayTimer = 200;
                    phase = 4;
                    ScreenUtil.advance(-ScreenUtil.step);
                    break;
            }
        } else if(GameView.isBlockPending((byte) 17)) {
            GameView.resetKeys();
            switch(phase) {
                case 0:
                case 1:
                case 2:
                    phase = 7;
                    ScreenUtil.startBlinkTimer(400);
                    break;
            }
        }
    }

    public static void update(int elapsed) {
        updateScroll(elapsed);
        updateState(elapsed);
        // Keys are read after updateState, so a prompt that has just turned into a timeout phase
        // reads no keys this update.
        if(phase == 2 || phase == 1) {
            if(stage <=18 ) { 
                checkTap();
            }
        }
        ScreenUtil.update(elapsed);
    }

    /**
     * Scrolling stops once scrollY passes the negated y of track point 10, which keeps the last
     * painted segment on screen.
     */
    private static void updateScroll(int elapsed) {
        if(stage >= 1) {
            if(scrollY <= -trackPath[10][1]) {
                // Integer division means an update shorter than frameInterval adds nothing. With
                // trackPath[10][1] at -327, scrolling continues while scrollY is at most 327.
                scrollY += elapsed / GameView.frameInterval;
            }
        }
    }

    private static void updateState(int elapsed) {
        switch(phase) {
            case 0:
                if(stage > 18) {
                    phase = 10;
                    phaseStart = ScreenUtil.getElapsed();
                }
                updateDelay(elapsed);
                break;
            case 1:
            case 2:
                updateWait(elapsed);
                break;
            case 3:
            case 4:
                updateDelay(elapsed);
                break;
            case 5:
                pegsHit++;
                // This is the even-stage timeout. The spot lands x - 50 + 0..14 and 1 to 19 below
                // the point, because nextInt % 10 ranges -9..9. For example, (85, 491) gives x
                // 35..49 and y 492..510.
                hits[stage - 1][0] = (short)(Math.abs(GameMenu.random.nextInt() % 15) + stagePoints[stage - 1][0] - 50);
                hits[stage - 1][1] = (short)(GameMenu.random.nextInt() % 10 + stagePoints[stage - 1][1] + 10);
                phase = 8;
                ScreenUtil.advance(ScreenUtil.step);
                dropTimer = 500;
                break;
            case 6:
                pegsHit++;
                // This is the odd-stage timeout, mirrored to the right: x + 50 - 0..14, which is
                // 36 to 50 units outward.
                hits[stage - 1][0] = (short)(-Math.abs(GameMenu.random.nextInt() % 15) + stagePoints[stage - 1][0] + 50);
                hits[stage - 1][1] = (short)(GameMenu.random.nextInt() % 10 + stagePoints[stage - 1][1] + 10); 
                phase = 9;
                ScreenUtil.advance(ScreenUtil.step);
                dropTimer = 500;
                break;
            case 7:
                pegsHit++;
                // A key-17 miss uses the same side rule as a timeout, judged by stage parity, and
                // moves to phase 8 or 9.
                if(stage % 2 == 0) {
                    hits[stage - 1][0] = (short)(Math.abs(GameMenu.random.nextInt() % 15) + stagePoints[stage - 1][0] - 50);
                    phase = 8;
                } else {
                    hits[stage - 1][0] = (short)(-Math.abs(GameMenu.random.nextInt() % 15) + stagePoints[stage - 1][0] + 50);
                    phase = 9;
                }
                hits[stage - 1][1] = (short)(GameMenu.random.nextInt() % 10 + stagePoints[stage - 1][1] + 10);
                ScreenUtil.advance(ScreenUtil.step);
                dropTimer = 500;
                break;
            // Phases 8 and 9 hold the miss for 500, then open the next stage with a 200 pause. The
            // two phases differ only in how paintPath poses the peg.
            case 8:
                dropTimer -= elapsed;
                if(dropTimer <= 0) {
                    pickNextSide();
                    stage++;
                    delayTimer = 200;
                    phase = 0;
                }
                break;
            case 9:
                dropTimer -= elapsed;
                if(dropTimer <= 0) {
                    pickNextSide();
                    stage++;
                    delayTimer = 200;
                    phase = 0;
                }
                break;
            case 10:
                clearTimer -= elapsed;
                if(clearTimer <= 0) {
                    GameView.stopAllSounds();
                    int cleared = 0;
                    // Only odd i, the second stage of a pair, is checked, and only for pairs
                    // already played. A pair counts when neither stage has a miss spot.
                    for(int i = 0; i < 18; ++i) {
                        if((i + 1) % 2 == 0) {
                            if(i < stage - 1) {
                                if(hits[i][0] == -1 && hits[i-1][0] == -1) {
                                    ++cleared;
                                }
                            }
                        }
                    }
                    // Nine pairs are scored out of 100 by integer division; for example, 5 clean
                    // pairs give 55 and all 9 give 100.
                    score = cleared * 100 / 9;
                    GameView.resetKeys();
                    if(GameMenu.currentState != 7) {
                        GameMenu.saveState();
                        GameMenu.setScreen(14, 26, false);      
                    }
                }
                break;
        }
    }

    private static void updateWait(int elapsed) {
        // The window counts down first. The switch to a timeout comes on the first update after
        // waitTimer drops to zero or below, so one more update can still read a press.
        if(waitTimer > 0) {
            waitTimer -= elapsed;
        } else {
            switch(phase) {
                case 1:
                    // Odd-stage timeouts go to phase 6 and even-stage ones to phase 5, which
                    // decides the side the miss spot is pushed toward.
                    phase = 6;
                    ScreenUtil.startBlinkTimer(400);
                    break;
                case 2:
                    phase = 5;
                    ScreenUtil.startBlinkTimer(400);
                    break;
            }
        }
    }

    private static void updateDelay(int elapsed) {
        if(delayTimer > 0) {
            delayTimer -= elapsed;
        } else {
            switch(phase) {
                case 0:
                    // Odd stages prompt in phase 1 and even ones in phase 2. The window is 1000
                    // plus 0..499, so 1000 to 1499.
                    phase = (stage % 2 == 0)? (byte) 2 : (byte) 1;
                    waitTimer = 1000 + Math.abs(GameMenu.random.nextInt() % 500);
                    GameView.resetKeys();
                    break;
                case 3:
                case 4:
                    // When the even stage of a pair is answered and its odd partner was too, the
                    // matching track segment index (stage-2)/2 is marked; for stage 4 that is
                    // segment 1.
                    if(stage % 2 == 0) {
                        if(stagePoints[stage-2][2] == 1) {
                            trackPath[(stage-2)/2][2] = 1;
                        }
                    }
                    delayTimer = 200;
                    phase = 0;
                    // The answered flag keeps this point drawn, with frame 1, after the stage is
                    // passed.
                    stagePoints[stage - 1][2] = 1;
                    pickNextSide();
                    stage++;
                    break;
            }    
        }
    }
    
    public static void paint(Graphics graphics) {
        paintSky(graphics);
        paintBackground(graphics);
        paintSpots(graphics);
        paintPath(graphics);
        paintMarker(graphics);
        ScreenUtil.drawHud(graphics);
    }

    private static void paintMarker(Graphics graphics) {
     // The label is drawn 60 left of the current stage point. The fifth argument is 0 while
     // waiting, 1 after a correct press and 2 after a timeout, and other phases draw no label.
     int index = stage - 1;

     switch(phase) {
                 case 1:
                 case 2:
                     ScreenUtil.drawOptionalChar(graphics, true, labels[side], 0, 0, stagePoints[index][0] - 60, stagePoints[index][1] + scrollY);
                     break;
                 case 3:
                 case 4:
                     ScreenUtil.drawOptionalChar(graphics, true, labels[side], 0, 1, stagePoints[index][0] - 60, stagePoints[index][1] + scrollY);
                     break;
                 case 5:
                 case 6:
                     ScreenUtil.drawOptionalChar(graphics, true, labels[side], 0, 2, stagePoints[index][0] - 60, stagePoints[index][1] + scrollY);
                     break;
     }
    }

    /**
     * Poses 1 and 2 draw the same frame of slot 13, and callers tell them apart only by the
     * offsets row they add.
     */
    private static void paintPeg(Graphics graphics, int x, int y, byte pose) {
        switch(pose) {
            case 0:
                GameView.drawFrame(graphics, 13, 0, x, y, 36);
                break;
            case 1:
                GameView.drawFrame(graphics, 13, 1, x, y, 36);
                break;
            case 2:
                GameView.drawFrame(graphics, 13, 1, x, y, 36);
                break;
        }
    }

    private static void paintPath(Graphics graphics) {
        for(int i = 0; i < 18; ++i) {
            // --> path
            if(stagePoints[i][2] == 0 && i >= stage - 1 || stagePoints[i][2] == 1) {
                ScreenUtil.drawScaledFrame(graphics, 12, stagePoints[i][2], stagePoints[i][0], stagePoints[i][1] + scrollY, 3);
            }

            // --> track & hits
            if((i + 1) % 2 == 0) {
                if(i < stage - 1) {
                    for(int line = 0; line < 12; ++line) {
                        if(line < 6) {
                            graphics.setColor(210, 225, 195);  // rgb(210, 225, 195) 0xd2e1c3
                        } else {
                            graphics.setColor(127, 142, 85);
                        }

                        if(hits[i][0] == -1 && hits[i - 1][0] == -1) {
                            ScreenUtil.drawScaledLine(graphics, stagePoints[i][0], stagePoints[i][1] + line + scrollY, stagePoints[i - 1][0], stagePoints[i - 1][1] + line + scrollY);
                        } else if(hits[i][0] == -1 && hits[i - 1][0] != -1) {
                            ScreenUtil.drawScaledLine(graphics, stagePoints[i][0], stagePoints[i][1] + line + scrollY, hits[i - 1][0], hits[i - 1][1] + scrollY);
                        } else if(hits[i][0] != -1 && hits[i - 1][0] == -1) {
                            ScreenUtil.drawScaledLine(graphics, hits[i][0], hits[i][1] + scrollY, stagePoints[i - 1][0], stagePoints[i - 1][1] + line + scrollY);
                        } else if (hits[i][0] != -1 && hits[i - 1][0] != -1){
                            ScreenUtil.drawScaledLine(graphics, hits[i][0], hits[i][1] + scrollY, hits[i - 1][0], hits[i - 1][1] + scrollY);
                        }
                    }
                }
            }
        }
        for(int i = 0; i < 18; ++i) {
            // --> pegs
            if(i + 1 == stage) {
                // On an even stage, phases 0 and 2 show the peg in pose 1 where the previous stage
                // left it: at its point if answered, otherwise at its miss spot.
                switch(phase) {
                    case 0:
                        if(stage % 2 == 0) {
                            if(hits[i-1][0] == -1) {
                                paintPeg(graphics, ScreenUtil.scaleX(stagePoints[i-1][0] + offsets[1][0]), ScreenUtil.scaleY(stagePoints[i-1][1] + offsets[1][1] + scrollY), (byte) 1);
                            } else {
                                paintPeg(graphics, ScreenUtil.scaleX(hits[i-1][0] + offsets[1][0]), ScreenUtil.scaleY(hits[i-1][1] + offsets[1][1] + scrollY), (byte) 1);
                            }
                        } else {
                            paintPeg(graphics, ScreenUtil.scaleX(stagePoints[i][0] + offsets[0][0]), ScreenUtil.scaleY(stagePoints[i][1] + offsets[0][1] + scrollY), (byte) 0);
                        }
                        break;
                    case 1:
                    case 10:
                        paintPeg(graphics, ScreenUtil.scaleX(stagePoints[i][0] + offsets[0][0]), ScreenUtil.scaleY(stagePoints[i][1] + offsets[0][1] + scrollY), (byte) 0);
                        break;
                    case 2:
                        if(hits[i-1][0] == -1) {
                            paintPeg(graphics, ScreenUtil.scaleX(stagePoints[i-1][0] + offsets[1][0]), ScreenUtil.scaleY(stagePoints[i-1][1] + offsets[1][1] + scrollY), (byte) 1);
                        } else {
                            paintPeg(graphics, ScreenUtil.scaleX(hits[i-1][0] + offsets[1][0]), ScreenUtil.scaleY(hits[i-1][1] + offsets[1][1] + scrollY), (byte) 1);
                        }

                        break;
                    case 3:
                        paintPeg(graphics, ScreenUtil.scaleX(stagePoints[i][0] + offsets[1][0]), ScreenUtil.scaleY(stagePoints[i][1] + offsets[1][1] + scrollY), (byte) 1);
                        break;
                    case 4:
                        paintPeg(graphics, ScreenUtil.scaleX(stagePoints[i][0] + offsets[2][0]), ScreenUtil.scaleY(stagePoints[i][1] + offsets[2][1] + scrollY), (byte) 2);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        break;
                    case 8:
                        // After a miss, the peg sits at this stage's miss spot: pose 2 with
                        // offsets row 2 for phase 8, and pose 1 with row 1 for phase 9.
                        paintPeg(graphics, ScreenUtil.scaleX(hits[stage - 1][0] + offsets[2][0]), ScreenUtil.scaleY(hits[stage - 1][1] + offsets[2][1] + scrollY), (byte) 2);
                        break;
                    case 9:
                        paintPeg(graphics, ScreenUtil.scaleX(hits[stage - 1][0] + offsets[1][0]), ScreenUtil.scaleY(hits[stage - 1][1] + offsets[1][1] + scrollY), (byte) 1);
                        break;
                }    
            }
        }
    }

    private static void paintBackground(Graphics graphics) {
        // Each of the 10 segments is a band of 41 lines, each shifted one unit right. Unmarked
        // segments show a third colour at offsets 10 to 25. Marked ones use only two colours, with
        // offsets 0 to 10 in the first and 11 onward in the second.
        for(byte segment = 0; segment < 10; ++segment) {
            for(byte offset = 0; offset < 41; ++offset) {
                if(trackPath[segment][2] == 1 || offset <= 9 || offset >= 26) {
                    if(offset < 11) {
                        graphics.setColor(13994873);
                    } else {
                        graphics.setColor(16768705);
                    }
                } else {
                    graphics.setColor(14548992);
                }
                ScreenUtil.drawScaledLine(graphics, trackPath[segment][0] + offset, trackPath[segment][1] + scrollY, trackPath[segment + 1][0] + offset, trackPath[segment + 1][1] + scrollY);
            }

            // The centre line at offset 16 is drawn after the band so it stays on top.
            graphics.setColor(6763008);
            ScreenUtil.drawScaledLine(graphics, trackPath[segment][0] + 16, trackPath[segment][1] + scrollY, trackPath[segment + 1][0] + 16, trackPath[segment + 1][1] + scrollY);
        }
    }

    private static void paintSpots(Graphics graphics) {
        // Every recorded miss spot is drawn with frame 2 of slot 12, scrolled like the stage
        // points.
        for(int i = 0; i < hits.length; i++) {
            if(hits[i][0] != -1) {
                ScreenUtil.drawScaledFrame(graphics, 12, 2, hits[i][0], hits[i][1] + scrollY, 3);
            }
        }
    }

    private static void paintSky(Graphics graphics) {
        graphics.setColor(16430996);
        graphics.fillRect(0, -128, GameView.screenWidth, GameView.screenHeight + 128);
    }
}
