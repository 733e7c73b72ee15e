/*
 * Runs a timing round in which a marker moves along a looping path and the player presses key 4. A
 * press counts as a hit only when the target is in phase 0 or 1 and the marker's x is within 5 px
 * of the first path point's x. Each tick, update checks for a press, advances Track by 45 or 18
 * steps, and drives the state machine in advanceState, while moveTarget cycles the target phase on
 * a timer. Every press, hit or miss, costs a life. When lives reach 0 and the current effect ends,
 * active becomes 1 and a one-second countdown ends the level.
 */
import javax.microedition.lcdui.Graphics;

public final class TargetScene {
    private static int timeLeft;      // countdown once the round has ended
    private final static int centerX;
    private final static int centerY;
    /**
     * 38 points whose route passes (250, 330) twice, once for each loop; start hands them to
     * Track.init with a random starting index.
     */
    private final static short[][] ringPoints; // path points handed to the track

    /**
     * 0 waits for a press, 1 to 4 are four 300 ms steps after a hit, and 5 is the 900 ms miss
     * state.
     */
    private static byte state;
    /**
     * Target pose, cycled by moveTarget; hits are possible only in 0 or 1, and a hit sets it to 3.
     */
    private static byte phase;
    private static int moveTimer;     // timer between phase changes
    private static int stateTimer;    // timer for the hit and miss states
    private static int trackSteps;      // track steps per update

    private static int lives;
    private static byte hits;       // number of successful hits
    private static boolean forward;   // direction of phase progression

    /**
     * Becomes 1 when the round is over; update then stops reading presses and only runs the end
     * countdown.
     */
    public static byte active;

    public static long startTime;
    public static int percent;

    static {
        centerX = Screen.width >> 1;
        // Centred vertically in the screen height left over after image 3's height.
        centerY = (Screen.height - Screen.getImageHeight(3) - 1) >> 1;
        ringPoints = new short[][]{{250, 330}, {236, 252}, {222, 226}, {200, 202},
            {165, 185}, {122, 189}, {100, 205}, {80, 229},
            {65, 266}, {57, 310}, {54, 350}, {65, 404},
            {83, 438}, {108, 464}, {139, 478}, {173, 478},
            {199, 461}, {225, 434}, {239, 404}, {250, 330},
            {264, 252}, {279, 226}, {298, 202}, {335, 185},
            {378, 189}, {401, 205}, {421, 229}, {435, 266},
            {443, 310}, {446, 350}, {435, 404}, {418, 438},
            {392, 464}, {361, 478}, {327, 478}, {301, 461},
            {275, 434}, {261, 404}};
    }
    public static void start() {        
        loadImages();
        if (Game.mode != 7) Hud.init(70, 0, (byte)2);
        lives = 6;

        // nextInt may be negative, so the remainder lies in -37..37, and abs turns it into an
        // index from 0 to 37.
        byte index = (byte) Math.abs(Game.random.nextInt() % ringPoints.length);
        Track.init(ringPoints, index, (byte) 0);
        hits = 0;
        state = 0;
        phase = 2;
        timeLeft = 1000;
        active = 0;
        startTime = 0;
        percent = 0;
    }

    public static void loadImages() {
        Screen.loadImage(4, 508, 0, 5, 3);
        Screen.loadImage(3, 506);
        Screen.loadImage(5, 610);
        Screen.loadImage(6, 612, 0, 3);
        Screen.loadImage(7, 611, 0, 2);
    }

    public static void unloadImages(boolean shared) {
        if (!shared) {
            Screen.freeImage(4);
            Screen.freeImage(3);
        }
        Screen.freeImage(5);
        Screen.freeImage(6);
        Screen.freeImage(7);
    }

    public static void update(int delta) {
        if (active == 1) {
            timeLeft -= delta;
            if (timeLeft < 0) {
                // Integer division: 4 hits give 4*100/6 = 66.
                percent = hits * 100 / 6;
                Screen.resetKeys();
                if (Game.mode != 7) {
                    Game.endLevel();
                    Game.changeState(14, 26, false);
                }
            }
            Screen.resetKeys();
        } else {
            checkHit();
            // Chosen before stepping, so the step count follows the head position at the start of
            // the tick.
            pickTrackSteps();
            // Track moves only in state 0, so the marker stands still during a hit's four steps
            // and during a miss.
            if (state == 0) {
                for (int i = 0; i < trackSteps; i++) {
                    Track.step();
                }
            }
        }

        advanceState(delta);
        Hud.update(delta);
    }

    private static void checkHit() {
        // Only a press in state 0 counts; presses during a hit or miss effect are ignored.
        if (Screen.isKeyPressed((byte)4) && state == 0) {
            if (phase == 0 || phase == 1) {
                if (Track.points[Track.markerIndex][0] >= Track.points[0][0] - 5
                        && Track.points[Track.markerIndex][0] <= Track.points[0][0] + 5) {
                    state = 1;
                    hits++;
                    // A hit lowers the HUD meter by meterRange*10/6, e.g. 60 gives 100, and a miss
                    // raises it by the same amount.
                    Hud.addMeter(-(Hud.meterRange * 10 / 6));
                    // lives counts presses left, not misses, so the round ends after the sixth
                    // press.
                    lives--;
                    if (lives < 0) lives = 0;
                    // Phase 3 selects target frame 2 and is not a hit phase; moveTarget does not
                    // run in states 1 to 4, so phase 3 holds until state 0 returns.
                    phase = 3;
                    stateTimer = 300;
                    return;
                }
            }
            Hud.startBlink(400);
            state = 5;
            Hud.addMeter(Hud.meterRange * 10 / 6);
            lives--;
            if (lives < 0) lives = 0;
            stateTimer = 900;
        }
    }
    
    private static void pickTrackSteps() {
        // A head x from 185 to 327, the middle band between the loops, gives 45 steps per tick;
        // elsewhere 18.
        trackSteps = (Track.points[Track.headIndex][0] >= 185 && Track.points[Track.headIndex][0] <= 327) ? 45 : 18;
    }

    private static void advanceState(int delta) {
        switch (state) {
            case 0:
                moveTarget(delta);
                break;

            // The target keeps cycling during a miss; the round can end while the 900 ms is still
            // running.
            case 5:
                moveTarget(delta);
                stateTimer -= delta;
                if (stateTimer <= 0) {
                    state = 0;
                }
                if (lives == 0) {
                    active = 1;
                    startTime = Hud.getTime();
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Each of states 1 to 4 lasts 300 ms, so a hit pauses play for 1200 ms before
                // state 0 and the end check.
                stateTimer -= delta;
                if (stateTimer <= 0) {
                    if (state < 4) {
                        state++;
                        stateTimer = 300;
                    } else {
                        state = 0;
                        if (lives == 0) {
                            active = 1;
                            startTime = Hud.getTime();
                        }
                    }
                }
        }
    }

    private static void moveTarget(int delta) {
        moveTimer -= delta;
        // The timer is refilled only when it runs out, and any overshoot is dropped.
        if (moveTimer <= 0) {
            // Bounces between 0 and 2: going forward from 2 jumps to 1 and turns back, going back
            // from 0 jumps to 1 and turns forward. After a hit, phase 3 leads to 1 when forward
            // and to 2 when backward.
            if (forward) {
                phase++;
                if (phase > 2) {
                    phase = 1;
                    forward = false;
                }
            } else {
                phase--;
                if (phase < 0) {
                    phase = 1;
                    forward = true;
                }
            }
            // The hold time is chosen from the phase entered: 1200 ms on phase 1, 400 ms on 0 and 2.
            moveTimer = phase == 1 ? 1200 : 400;
        }
    }

    public static void paint(Graphics g) {
        paintBackground(g);
        paintTarget(g);
        paintEffect(g);
        Hud.paint(g);
    }

    private static void paintTarget(Graphics g) {
        // draw the target centred on screen
        Screen.drawFrame(g, 7, 0, centerX - (Screen.getImageWidth(6) >> 1), centerY, 10);
        Screen.drawFrame(g, 7, 1, centerX + (Screen.getImageWidth(6) >> 1), centerY, 6);
        // Phases 0 and 1 share frame 0; phase 2 shows frame 1 and phase 3 shows frame 2.
        Screen.drawFrame(g, 6, phase == 0 || phase == 1 ? 0 : phase - 1, centerX, centerY, 3);

        switch (state) {
            case 0: // waiting for hit
                break;

            case 1: // glow after a hit
                // A filled 43 px circle over the target, shown only in state 1, the first 300 ms
                // after a hit.
                g.setColor(0xE7FFFF);
                g.fillArc(centerX - 22, centerY - 22, 43, 43, 0, 360);
                break;
        }
    }

    private static void paintEffect(Graphics g) {
        switch (state) {
            case 0:
            case 3:
            case 4:
                // Anchor 36 is BOTTOM|LEFT.
                Hud.drawFrame(g, 5, 0, Track.x, Track.y, 36);
                break;
            case 1:
            case 2:
            case 5:
                // Clips to the area right of and above the marker, so only that part of the image
                // drawn 40 px left and 34 px below it shows; the full-screen clip is restored
                // afterwards.
                g.setClip(Hud.toScreenX(Track.x), 0, Screen.width - Hud.toScreenX(Track.x), Hud.toScreenY(Track.y));
                Hud.drawImage(g, Screen.images[5], Track.x - 40, Track.y + 34, 36);
                g.setClip(0, 0, Screen.width, Screen.height);
                break;
        }
    }

    private static void paintBackground(Graphics g) {
        g.setColor(0xFAB794);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }
}
