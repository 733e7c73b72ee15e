/*
 * Runs a descent round in which a ball slides down a randomly built 20-point track while the
 * player steers it left or right to stay near the line. reset builds the track and sizes the
 * trail. Each tick, update ramps the speeds during the first three seconds, moves the ball
 * sideways by key or by random wandering, moves it down, and records each pixel in trail. updateAi
 * then grades how far the ball has strayed, in phases 0 to 3, and raises the HUD meter while it is
 * off the line. Reaching scrollLimit scores the round from the meter and starts a one-second
 * countdown to end the level.
 */
import javax.microedition.lcdui.Graphics;

public final class TrackScene {
    private final static short startX;
    /**
     * Last steering direction, 1 for left and 2 for right; a change resets stepCount and eases the
     * speed back down.
     */
    public static int lastDir;
    public static int stepCount;
    /**
     * Consecutive ticks with the ball less than 3 px from the track point below it.
     */
    public static int idleTicks;

    /**
     * Pixels scrolled up; grows by one per pixel of descent once ballY reaches half the screen
     * height, and never shrinks.
     */
    private static int scrollY;
    private static int timeLeft;      // countdown once the track is finished
    private static int waitTimer;
    /**
     * ballX minus the x of the track point below the ball, set by computeSegment.
     */
    private static int offset;
    private static short ballX;
    private static short ballY;

    /**
     * Fixed-point constants: base speeds and per-second increments for descent (Fast) and sideways
     * motion (Slow), plus the ease factors used after a direction change.
     */
    private final static int speedFast;
    private final static int accelFast;
    private final static int speedSlow;
    private final static int accelSlow;
    private final static int easeRate;
    private final static int easeRate2;

    /**
     * Current sideways speed, eased toward baseSpeed while a key is held; targetSpeed is the
     * descent per tick.
     */
    private static int speed;
    private static int baseSpeed;
    private static int targetSpeed;
    /**
     * 1 drifts left and any other value drifts right; reset can also give 0, since nextInt()%2 is
     * -1, 0 or 1.
     */
    private static byte wanderDir;

    private static int hintState;
    private static int flashTimer;
    private static byte hintDir;

    private static short scrollLimit;

    private static short[][] track;
    private static int[] segmentAngles;
    private final static int rightLimit;
    private static int leftThreshold;
    private static int midThreshold;
    private static int rightThreshold;

    /**
     * 0 on the line, 1 and 2 straying further, 3 past the outer threshold, 4 finished.
     */
    private static int phase;
    private static short[][] trail;
    /**
     * Index of the last filled trail entry; -1 means empty.
     */
    private static int trailCount;
    /**
     * Trail index and track segment up to which everything has scrolled off the top; drawing
     * starts after them.
     */
    private static int lastHiddenPoint;
    private static int lastHiddenSegment;

    public static long startTime;
    public static int percent;
    private static byte stepSize = 1;

    static {
        startX = (short) (Screen.width >> 1);
        speedFast = Fixed.parse("0.5");
        accelFast = Fixed.parse("0.5");
        speedSlow = Fixed.parse("0.4");
        accelSlow = Fixed.parse("0.4");
        easeRate = Fixed.parse("0.5");
        easeRate2 = Fixed.parse("0.75");
        rightLimit = Screen.width - 10;
    }

    public static void reset() {
        if (Game.mode != 7) Hud.init(70, 0, (byte) 2);
        ballX = startX;
        ballY = 19;
        hintDir = 0;
        hintState = -1;
        flashTimer = 150;
        offset = 0;
        wanderDir = (byte) (Game.random.nextInt() % 2 + 1);

        buildTrack();

        // Track height 361, plus half again, plus one gives 542 entries, one per pixel of descent
        // plus room for sideways pixels.
        trail = new short[track[19][1] - track[0][1] + (track[19][1] - track[0][1]) / 2 + 1][2];
        lastHiddenPoint = 0;
        lastHiddenSegment = 0;

        phase = 0;
        timeLeft = 1000;
        rightThreshold = rightLimit;
        leftThreshold = 0;
        midThreshold = 0;
        scrollY = 0;
        trailCount = -1;
        waitTimer = 3000;
        targetSpeed = speedFast;
        speed = baseSpeed = speedSlow;
        idleTicks = 0;
        startTime = 0;
        percent = 0;
    }

    private static void buildTrack() {
        track = new short[20][2];
        segmentAngles = new int[track.length - 1];
        track[0][0] = startX;
        track[0][1] = 0;

        short y = 19;
        int run = 0;
        int prevDx = 0;
        for (int i = 1; i < track.length; i++) {
            // nextInt()%7 lies in -6..6, so dx ranges from -10 to 2 before any flip.
            int dx = (Game.random.nextInt() % 7) - 4;
            if ((prevDx < 0 && dx < 0) || (prevDx > 0 && dx > 0)) run++;

            // dx is negated after three same-sign steps in a row, or when the previous x lies in
            // the outer third on either side.
            if (run == 3 || track[i - 1][0] < Screen.width / 3 || track[i - 1][0] > Screen.width - Screen.width / 3) {
                run = 0;
                dx *= -1;
            }
            track[i][0] = (short) (track[i - 1][0] + dx);
            track[i][1] = y;
            // Points are 19 px apart vertically, so track[i][1] = 19*i and the last y is 361.
            y += 19;

            // Angle of the segment from point i back to point i-1; if atan2 throws, the entry
            // stays 0.
            try {
                int angle = Fixed.atan2(Fixed.fromInt(track[i - 1][1] - track[i][1]),
                        Fixed.fromInt(track[i - 1][0] - track[i][0]));
                segmentAngles[i - 1] = angle;
            } catch (Exception e) {
            }
            prevDx = dx;
        }
        // 353, eight pixels above the last point; reaching it ends the round.
        scrollLimit = (short) (track[track.length - 1][1] - 8);
    }

    public static void loadImages() {
        Screen.loadImage(4, 508, 0, 5, 3);
        Screen.loadImage(3, 506);
        Screen.loadImage(24, 632);
        Screen.loadImage(25, 630);
        Screen.loadImage(26, 631);
    }

    public static void unloadImages(boolean shared) {
        if (!shared) {
            Screen.freeImage(4);
            Screen.freeImage(3);
        }
        Screen.freeImage(24);
        Screen.freeImage(26);
        Screen.freeImage(25);

        // Because the arrays are dropped here, reset must run again before the next update or
        // paint.
        track = null;
        segmentAngles = null;
        trail = null;
    }

    public static void update(int delta) {
        int i;
        if (phase != 4) {
            if (waitTimer >= 0) {
                waitTimer -= delta;
                // The factor is 3 - waitTimer/1000 in integer division: 1 from 2249 to 2000 ms, 2
                // down to 1000, 3 below. At 1500 ms, targetSpeed is 0.5 + 0.5*2 = 1.5 and
                // baseSpeed is 0.4 + 0.4*2 = 1.2. Once waitTimer goes negative the last values
                // stay.
                if (waitTimer < 2250) {
                    targetSpeed = Fixed.mul(accelFast, Fixed.fromInt(3 - waitTimer / 1000));
                    baseSpeed = Fixed.mul(accelSlow, Fixed.fromInt(3 - waitTimer / 1000));
                } else {
                    targetSpeed = 0;
                    baseSpeed = 0;
                }
                targetSpeed = Fixed.add(speedFast, targetSpeed);
                baseSpeed = Fixed.add(speedSlow, baseSpeed);
            }

            // Hugging the line lowers the meter by 2*stepSize every fifth consecutive tick;
            // straying 3 px or more resets the count.
            if (Math.abs(offset) < 3) {
                idleTicks++;
                if (idleTicks % 5 == 0) {
                    Hud.addMeter(-stepSize * 2);
                }
            } else {
                idleTicks = 0;
            }

            if (ballY < scrollLimit) {
                chooseMove();
                // Descends by the whole-pixel part of targetSpeed each tick, recording every pixel
                // in trail.
                for (i = 0; i < Fixed.toInt(targetSpeed); i++) {
                    ballY++;
                    // Scrolling starts only once the ball reaches mid-screen, which keeps it there
                    // from then on.
                    if (ballY >= Screen.height / 2) scrollY++;
                    trail[++trailCount][0] = ballX;
                    trail[trailCount][1] = ballY;
                }
                updateAi();
                updateFlash(delta);
            } else {
                phase = 4;
                startTime = Hud.getTime();
                // The score falls as the meter rises above meterMin: with meterMin 70 and a meter
                // of 130, 100 - 60*100/120 = 50.
                percent = 100 - (Hud.getMeter() - Hud.meterMin) * 100 / (190 - Hud.meterMin);
            }
        } else if (phase == 4) {
            timeLeft -= delta;
            if (timeLeft < 0) {
                Screen.resetKeys();
                if (Game.mode != 7) {
                    Game.endLevel();
                    Game.changeState(14, 26, false);
                }
            }
        }

        Hud.update(delta);
    }

    private static void chooseMove() {
        // Key 11 steers with direction 1 and key 12 with 2; key 11 wins if both are down, and with
        // neither the ball wanders.
        if (Screen.isKeyDown((byte)11) || Screen.isKeyPressed((byte)11)) {
            moveBall(1);
            // hintState: -1 hides the hint, 0 idle, 1 a press flashing for 150 ms, 2 drifting in
            // phase 2; a release keeps 2.
            if (hintState == 0 || hintState == 2) hintState = 1;
        } else if (Screen.isKeyDown((byte)12) || Screen.isKeyPressed((byte)12)) {
            moveBall(2);
            if (hintState == 0 || hintState == 2) hintState = 1;
        } else {
            if (hintState != 2) hintState = 0;
            wander();
        }
    }

    private static void moveBall(int dir) {
        // A turn starts at half of baseSpeed; holding the same direction gives 0.75 from the sixth
        // call and full speed from the twelfth.
        if (lastDir != dir) {
            stepCount = 0;
            speed = Fixed.mul(baseSpeed, easeRate);
            lastDir = dir;
        } else {
            speed = stepCount > 10 ? baseSpeed : stepCount > 4
                    ? Fixed.mul(baseSpeed, easeRate2) : Fixed.mul(baseSpeed, easeRate);
        }
        stepCount++;

        // Whole pixels gained by adding speed to ballX; the fractional rest is not kept between
        // calls.
        int pixels = Fixed.toInt(Fixed.add(Fixed.fromInt(ballX), speed)) - ballX;
        for (int i = 0; i < pixels; i++) {
            // At x 10 on the left or rightLimit on the right the step is reversed, so the ball
            // bounces back one pixel.
            ballX = (short) (dir == 2
                    ? (ballX >= rightLimit ? ballX - 1 : ballX + 1)
                    : (ballX > 10 ? ballX - 1 : ballX + 1));
            // With several pixels the first one is not recorded in trail; a single pixel is.
            if (pixels == 1 || i > 0) {
                trail[++trailCount][0] = ballX;
                trail[trailCount][1] = ballY;
            }
        }
    }

    public static void paint(Graphics g) {
        paintBackground(g);
        paintTrack(g);
        paintTrail(g);
        paintBall(g);
        Hud.paint(g);
        paintHint(g);
    }

    private static void paintBall(Graphics g) {
        // Anchor 20 is TOP|LEFT. The second image sits 55 px right and 11 px down, and image 26
        // repeats every 3 px right and 1 px down from (+80, +18) until past the right edge.
        Screen.drawFrame(g, 24, 0, ballX - 3, ballY - scrollY + 4, 20);
        Screen.drawFrame(g, 25, 0, ballX - 3 + 55, ballY - scrollY + 4 + 11, 20);
        for (int x = ballX - 3 + 80, y = ballY - scrollY + 4 + 18; x < Screen.width + 3; x += 3, y++) {
            Screen.drawFrame(g, 26, 0, x, y, 20);
        }
    }

    private static void paintBackground(Graphics g) {
        g.setColor(0xFAB794);
        // Spans from -scrollY down to Screen.height, which covers the whole screen.
        g.fillRect(0, -scrollY, Screen.width, Screen.height + scrollY);
    }

    private static void paintTrack(Graphics g) {
        g.setColor(0xFFFFFF);
        // lastHiddenSegment never decreases because scrollY never does, so segments above the screen
        // are skipped for good.
        for (int i = lastHiddenSegment + 1; i < track.length - 1; i++) {
            // Each segment is drawn 3 px wide, from 4 px below point i to 4 px above point i+1; a
            // segment whose lower end lies above the screen becomes the new skip mark.
            if (track[i + 1][1] + 4 - scrollY > 0) {
                g.drawLine(track[i][0], track[i][1] + 4 - scrollY, track[i + 1][0], track[i + 1][1] - 4 - scrollY);
                g.drawLine(track[i][0] + 1, track[i][1] + 4 - scrollY, track[i + 1][0] + 1, track[i + 1][1] - 4 - scrollY);
                g.drawLine(track[i][0] + 2, track[i][1] + 4 - scrollY, track[i + 1][0] + 2, track[i + 1][1] - 4 - scrollY);
            } else {
                lastHiddenSegment = i;
            }
        }
    }

    private static int computeSegment() {
        hintDir = 0;
        // Index of the track point just below the ball: ballY 40 gives seg 3, at y 57. From ballY
        // 342, seg is 19 with no segment after it, so the hint is hidden and 0 is returned.
        short seg = (short) ((ballY - 0) / 19 + 1);
        if (seg < track.length - 1) {
            offset = ballX - track[seg][0];
            if (ballX > track[seg][0]) {
                // Thresholds step toward the wall on the ball's side. With track x 120 and
                // rightLimit 230: left 120+110/8 = 133, mid 133+110/6 = 151, outer 230. On the
                // left they are x - x/8, that minus x/6, and 10.
                leftThreshold = track[seg][0] + (rightLimit - track[seg][0]) / 8;
                midThreshold = leftThreshold + (rightLimit - track[seg][0]) / 6;
                rightThreshold = rightLimit;
                return 2;
            }
            leftThreshold = track[seg][0] - track[seg][0] / 8;
            midThreshold = leftThreshold - track[seg][0] / 6;
            rightThreshold = 10;
            return 1;
        }
        hintState = -1;
        return 0;
    }

    private static void paintHint(Graphics g) {
        if (hintState == -1) return;
        if (hintDir == 1) {
            // hintDir 1 is set while the ball is right of the line and shows '4' to its left;
            // hintDir 2 shows '6' above and to the right.
            Hud.drawKeyHint(g, true, '4', 2, hintState, ballX - 30, ballY - scrollY);
        } else if (hintDir == 2) {
            Hud.drawKeyHint(g, true, '6', 1, hintState, ballX + 10, ballY - scrollY - 25);
        }
    }

    private static void wander() {
        // About one tick in ten flips the wander direction.
        if (Game.random.nextInt() % 10 == 0) wanderDir = wanderDir == 1 ? (byte) 2 : (byte) 1;
        // Wandering moves by the whole-pixel part of baseSpeed with no easing.
        int pixels = Fixed.toInt(Fixed.add(Fixed.fromInt(ballX), baseSpeed)) - ballX;
        for (int i = 0; i < pixels; i++) {
            ballX = (short) (wanderDir == 1 ? ballX - 1 : ballX + 1);
            if (pixels == 1 || i > 0) {
                trail[++trailCount][0] = ballX;
                trail[trailCount][1] = ballY;
            }
        }
    }

    private static void paintTrail(Graphics g) {
        int py;
        int px;
        // Trail y never decreases because ballY only grows, so points scrolled off the top form a
        // prefix and lastHiddenPoint moves forward for good.
        for (int i = lastHiddenPoint + 1; i < trailCount + 1; i++) {
            // A point counts as visible while its 11 px disc may still reach the screen top.
            if ((py = trail[i][1]) - scrollY > -11) {
                px = trail[i][0];
                g.setColor(0xFFDEC1);
                g.fillArc(px - 5, py - scrollY, 11, 11, 0, 360);
            } else {
                lastHiddenPoint = i;
            }
        }
        // Three passes, so every dark and red dot lies over all the light discs, not just its own.
        for (int i = lastHiddenPoint + 1; i < trailCount + 1; i++) {
            if ((py = trail[i][1]) - scrollY > -11) {
                px = trail[i][0];
                g.setColor(0x673200);
                g.fillArc(px - 2, py - scrollY + 4 - 1, 4, 4, 0, 360);
            }
        }
        for (int i = lastHiddenPoint + 1; i < trailCount + 1; i++) {
            if ((py = trail[i][1]) - scrollY > -11) {
                px = trail[i][0];
                g.setColor(0xDE0000);
                g.fillArc(px - 2 + 1, py - scrollY + 4 - 1, 4, 4, 0, 360);
            }
        }
    }

    private static void updateAi() {
        int side = computeSegment();
        switch (phase) {
            case 0:
                // Crossing leftThreshold toward the wall on the ball's side starts phase 1; side 0
                // matches no branch, so the phase holds.
                if ((ballX >= leftThreshold && side == 2) || (ballX < leftThreshold && side == 1)) {
                    phase = 1;
                    Hud.startWarning();
                }
                break;

            case 1:
                // The hint points back toward the line; every tick in phases 1 to 3 adds stepSize
                // to the meter.
                if (side == 2) hintDir = 1;
                else if (side == 1) hintDir = 2;
                if ((ballX >= midThreshold && side == 2) || (ballX < midThreshold && side == 1)) {
                    phase = 2;
                } else if ((ballX < leftThreshold && side == 2) || (ballX > leftThreshold && side == 1)) {
                    phase = 0;
                    Hud.stopWarning();
                }
                Hud.addMeter(stepSize);
                break;

            case 2:
                if (side == 2) {
                    hintDir = 1;
                    // An idle hint switches to 2, which chooseMove keeps when keys are released.
                    if (hintState == 0) hintState = 2;
                } else if (side == 1) {
                    hintDir = 2;
                    if (hintState == 0) hintState = 2;
                }
                // Crossing the outer threshold, rightLimit or 10, enters phase 3; moving back
                // below midThreshold returns to phase 1.
                if ((ballX >= rightThreshold && side == 2) || (ballX < rightThreshold && side == 1)) {
                    phase = 3;
                } else if ((ballX < midThreshold && side == 2) || (ballX > midThreshold && side == 1)) {
                    phase = 1;
                }
                Hud.addMeter(stepSize);
                break;

            case 3:
                // updateAi never leaves phase 3: the wander direction just turns at the walls
                // while the meter keeps rising.
                if (ballX < 10) wanderDir = 2;
                else if (ballX > rightLimit) wanderDir = 1;
                Hud.addMeter(stepSize);
                break;
        }
    }

    private static void updateFlash(int delta) {
        switch (hintState) {
            case -1:
                break;

            case 0:
                break;

            case 1:
                // A press flash lasts 150 ms, then the hint hides and the timer is refilled for
                // the next press.
                flashTimer -= delta;
                if (flashTimer < 0) {
                    hintState = -1;
                    flashTimer = 150;
                }
            case 2:
                break;
        }
    }

}
