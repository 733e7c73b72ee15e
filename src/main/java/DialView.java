/*
 * Runs a timing game in which a marker walks the ringPoints loop while a dial bounces between
 * three positions. Each press of key check 4 spends one of six lives. A press counts as a hit only
 * when the marker's x is within 5 of the loop's first x and the dial is at position 0 or 1. update
 * handles input, marker steps and the state timers, and paint draws from the same static fields.
 * When lives run out, mode becomes 1, a countdown of 1000 runs, and the hits become a score before
 * control returns to GameMenu.
 */
import javax.microedition.lcdui.Graphics;

public final class DialView {

    /**
     * Closing countdown, reduced only while mode is 1.
     */
    private static int timer;
    private static final int centerX = GameView.screenWidth >> 1;
    /**
     * Subtraction binds tighter than the shift, so the whole difference is halved, centring the
     * dial in the height left above one frame of slot 3.
     */
    private static final int centerY = GameView.screenHeight - GameView.getFrameHeight(3) - 1 >> 1;
    /**
     * Ring of 38 x,y points for PathMover. The crossing point (250, 330) appears at index 0 and
     * again at 19, and index 0's x is the target that checkHit tests.
     */
    private static final short[][] ringPoints = {{250, 330}, {236, 252}, {222, 226}, {200, 202}, {165, 185}, {122, 189}, {100, 205}, {80, 229}, {65, 266}, {57, 310}, {54, 350}, {65, 404}, {83, 438}, {108, 464}, {139, 478}, {173, 478}, {199, 461}, {225, 434}, {239, 404}, {250, 330}, {264, 252}, {279, 226}, {298, 202}, {335, 185}, {378, 189}, {401, 205}, {421, 229}, {435, 266}, {443, 310}, {446, 350}, {435, 404}, {418, 438}, {392, 464}, {361, 478}, {327, 478}, {301, 461}, {275, 434}, {261, 404}};
    
    /**
     * 0 while the marker is tracked, 1 to 4 the timed hit sequence, 5 the miss penalty.
     */
    private static byte state;
    /**
     * moveIndicator keeps this between 0 and 2, and a hit parks it at 3 until tracking resumes.
     */
    private static byte side;
    private static int switchTimer;
    private static int stateTimer;
    private static int speed;
    private static int lives;
    private static byte hits;
    private static boolean movingRight;
    public static byte mode;
    public static long startTime;
    public static int score;

    public static void reset() {
        loadSprites();
        if (GameMenu.currentState != 7) ScreenUtil.start(70, 0, (byte)2);
        lives = 6;
        // nextInt can be negative, so the remainder lies in -37..37, and abs folds it into a start
        // index of 0..37.
        byte index = (byte)Math.abs(GameMenu.random.nextInt() % ringPoints.length);
        PathMover.start(ringPoints, index, (byte)0);
        hits = 0;
        state = 0;
        side = 2;
        timer = 1000;
        mode = 0;
        startTime = 0L;
        score = 0;
    }

    public static void loadSprites() {
        GameView.loadFrames(4, 508, 0, 5, 3);
        GameView.loadImage(3, 506);
        GameView.loadImage(5, 610);
        GameView.loadFrameRow(6, 612, 0, 3);
        GameView.loadFrameRow(7, 611, 0, 2);
    }

    /**
     * When keepCommon is true, slots 4 and 3 stay loaded; TrackView loads the same two resources
     * into those slots.
     */
    public static void unloadSprites(boolean keepCommon) {
        if (!keepCommon) {
            GameView.unloadImage(4);
            GameView.unloadImage(3);
        }
        GameView.unloadImage(5);
        GameView.unloadImage(6);
        GameView.unloadImage(7);
    }

    public static void update(int elapsed) {
        if (mode == 1) {
            timer -= elapsed;
            if (timer < 0) {
                GameView.stopAllSounds();
                // There are at most six presses, so 0..6 hits map to 0..100; for example, 4 hits
                // gives 4*100/6 = 66.
                score = hits * 100 / 6;
                GameView.resetKeys();
                if (GameMenu.currentState != 7) {
                    GameMenu.saveState();
                    GameMenu.setScreen(14, 26, false);
                }
            }
            // In mode 1, keys are reset every update and checkHit is skipped, so presses during
            // the countdown change nothing.
            GameView.resetKeys();
        } else {
            checkHit();
            updateSpeed();
            // The marker advances speed steps per update, so it runs faster across the middle
            // x range.
            if (state == 0) {
                for (int i = 0; i < speed; i++)
                    PathMover.step();
            }
        }
        updateState(elapsed);
        ScreenUtil.update(elapsed);
    }

    private static void checkHit() {
        if (GameView.isBlockPending((byte)4) && state == 0) {
            // A hit needs the dial at 0 or 1 and the current x within path[0][0] plus or minus 5,
            // which is 245 to 255 on this ring. Any other press takes the miss branch.
            if ((side == 0 || side == 1) && PathMover.path[PathMover.index][0] >= PathMover.path[0][0] - 5 && PathMover.path[PathMover.index][0] <= (PathMover.path[0][0] + 5)) {
                state = 1;
                hits++;
                ScreenUtil.advance(-(ScreenUtil.step * 10 / 6));
                lives--;
                if (lives < 0) lives = 0;
                side = 3;
                // States 1 to 4 each last 300, so a hit stops the marker for four timer spans
                // before tracking resumes.
                stateTimer = 300;
            } else {
                ScreenUtil.startBlinkTimer(400);
                state = 5;
                ScreenUtil.advance(ScreenUtil.step * 10 / 6);
                lives--;
                if (lives < 0) lives = 0;
                stateTimer = 900;
            }
        }
    }

    private static void updateSpeed() {
        // The next point's x picks the step count: 45 inside 185..327, otherwise 18. For example,
        // (250, 330) gives 45 and (54, 350) gives 18.
        speed = PathMover.path[PathMover.nextIndex][0] >= 185 && PathMover.path[PathMover.nextIndex][0] <= 327 ? 45 : 18;
    }

    private static void updateState(int elapsed) {
        switch (state) {
            case 0:
                moveIndicator(elapsed);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                stateTimer -= elapsed;
                if (stateTimer <= 0) {
                    // States 1 to 3 move on with a fresh 300. Only the expiry of state 4 returns
                    // to tracking and can end the game.
                    if (state < 4) {
                        state++;
                        stateTimer = 300;
                        break;
                    }

                    state = 0;
                    if (lives == 0) {
                        mode = 1;
                        startTime = ScreenUtil.getElapsed();
                    }
                }
                break;
            case 5:
                moveIndicator(elapsed);
                stateTimer -= elapsed;
                if (stateTimer <= 0) {
                    state = 0;
                }
                // Unlike the hit sequence, this check runs on every update of state 5, so mode
                // becomes 1 as soon as the last life is lost, before the 900 penalty ends.
                if (lives == 0) {
                    mode = 1;
                    startTime = ScreenUtil.getElapsed();
                }
        }
    }

    /**
     * The dial sequence is 2, 1, 0, 1, 2, 1, 0: stepping past either end resets side to 1 and
     * reverses direction. From the parked value 3, it therefore lands on 1 or 2. Position 1 is
     * held for 1200 and the ends for 400.
     */
    private static void moveIndicator(int elapsed) {
        switchTimer -= elapsed;
        if (switchTimer <= 0) {
            if (movingRight) {
                ++side;
                if (side > 2) {
                    side = 1;
                    movingRight = false;
                }
            } else {
                --side;
                if (side < 0) {
                    side = 1;
                    movingRight = true;
                }
            }
            switchTimer = side == 1 ? 1200 : 400;
        }
    }

    public static void paint(Graphics graphics) {
        paintBackground(graphics);
        paintDial(graphics);
        paintHighlight(graphics);
        ScreenUtil.drawHud(graphics);
    }

    private static void paintDial(Graphics graphics) {
        GameView.drawFrame(graphics, 7, 0, centerX - (GameView.getFrameWidth(6)>>1), centerY, 10);
        GameView.drawFrame(graphics, 7, 1, centerX + (GameView.getFrameWidth(6)>>1), centerY, 6);

        // Positions 0 and 1 share frame 0 of slot 6, while sides 2 and 3 use frames 1 and 2.
        if (side == 0 || side == 1) {
            GameView.drawFrame(graphics, 6, 0, centerX, centerY, 3);
        } else {
            GameView.drawFrame(graphics, 6, side - 1, centerX, centerY, 3);
        }

        switch (state) {
            case 1:
                graphics.setColor(15204351);
                graphics.fillArc(centerX - 22, centerY - 22, 43, 43, 0, 360);
        }
    }

    private static void paintHighlight(Graphics graphics) {
        switch (state) {
            case 0:
            case 3:
            case 4:
                ScreenUtil.drawScaledFrame(graphics, 5, 0, PathMover.x, PathMover.y, 36);
                break;
            case 1:
            case 2:
            case 5:
                // The clip keeps only the area right of and above the marker's scaled position
                // while the offset image is drawn. Restoring the full-screen clip afterwards keeps
                // the HUD from being cut.
                graphics.setClip(ScreenUtil.scaleX(PathMover.x), 0, GameView.screenWidth - ScreenUtil.scaleX(PathMover.x), ScreenUtil.scaleY(PathMover.y));
                ScreenUtil.drawScaledImage(graphics, GameView.images[5], PathMover.x - 40, PathMover.y + 34, 36);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
    }

    private static void paintBackground(Graphics graphics) {
        graphics.setColor(16430996);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }
}
