/*
 * Runs eight separate timed mini-games from one set of static fields: pressing when a point on a
 * looping curve passes a mark, dropping pins along a path, steering down a generated course,
 * aligning two bars, pressing keyed prompts target by target, moving a player among chasing fish
 * under a moving surface, and two push-and-release pumping games with three lanes and four
 * runners. Each game has reset, load, unload, update and render methods. Update takes the elapsed
 * milliseconds, reads keys through GameCanvas, rewards or penalises through GameEngine.adjustPulse
 * and, after its end countdown, either saves and calls GameScreen.goTo or sets
 * GameEngine.finished. The curve and pin games share one polyline walker (startPath, advancePath,
 * stepPath) whose position is pathX and pathY, so only one of them can use it at a time.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Numbers passed to GameCanvas load, draw and unload calls name image slots, and a game's load
 * method fills the slots its render draws from. The drawVirtual calls and most game coordinates
 * use a 500-by-700 virtual space, the dive code converting with gameWidth / 500 and gameHeight /
 * 700, while drawFrame and Graphics calls take screen pixels.
 */
public final class GameScene {
  /**
   * Milliseconds left in the phase 1 countdown; it starts at 1000 and results are taken once it
   * drops below zero.
   */
  private static int remainingTime;
  /**
   * Screen x of the target, half the screen width.
   */
  private static final int xCenter;
  private static final int yCenter;
  /**
   * Loop of 38 points walked in mode 0 by the curve game; advancePath joins the last point back to
   * the first.
   */
  private static final short[][] sampleCurve;
  /**
   * 0 while aiming, 1 to 4 the four 300 ms steps after a hit, 5 the 900 ms penalty after a miss;
   * only 0 lets a press count and lets the walker move.
   */
  private static byte shotState;
  /**
   * Frame of sprite 15 at the target: swingAim cycles it through 0, 1 and 2, a hit sets 3, and a
   * press scores only while it is 0 or 1.
   */
  private static byte aimSide;
  /**
   * Dwell left before swingAim moves aimSide on.
   */
  private static int aimTimer;
  /**
   * Milliseconds left in the current hit step or miss penalty.
   */
  private static int shotTimer;
  /**
   * Number of stepPath calls per update, chosen by updateSpeed.
   */
  private static int stepsPerFrame;
  /**
   * Tries left, 6 down to 0, lowered by hits and misses alike; it also names the barCoords row
   * that ends the power bar.
   */
  private static int shotsLeft;
  /**
   * Seven rows of x1, y1, x2, y2 offsets from the player's position; each row lies 4 right and 2
   * up from the one before, so the bar grows along one slant.
   */
  private static final int[][] barCoords;
  /**
   * Hits scored, at most 6.
   */
  private static byte hitCount;
  /**
   * Direction of the aimSide cycle in swingAim.
   */
  private static boolean aimRising;
  private static int playerWidth;
  private static int playerHeight;
  private static int arrowWidth;
  /**
   * 0 while playing, 1 during the final countdown before results.
   */
  public static byte phase;
  /**
   * GameEngine time at which phase 1 was entered.
   */
  public static long phaseStartTime;
  /**
   * Result of the curve game, hitCount scaled to 0..100.
   */
  public static int scorePercent;
  /**
   * Seven points walked by the pin marker in mode 1, so it runs to the last point and back.
   */
  public static short[][] pathA;
  /**
   * Nine points drawn as the chart road; their first and last y, 0 and 610, bound the span
   * evaluateDrop measures.
   */
  public static short[][] pathB;
  /**
   * Milliseconds of chart state 1 before results.
   */
  public static short chartEndTimer;
  /**
   * 0 while pins are placed, 1 after the last pin's cooldown.
   */
  public static byte chartState;
  /**
   * stepPath calls per update for the pin marker, re-rolled whenever a new segment begins.
   */
  public static int chartSpeed;
  /**
   * segmentIndex as seen on the previous update, used to spot a segment change.
   */
  public static int lastSegment;
  /**
   * 1 from a press until the 200 ms cooldown ends; it blocks new presses and freezes the marker.
   */
  public static byte dropRequest;
  /**
   * Pins still to place, 6 down to 0; 6 - pinsLeft is the next free slot in pinX and pinY.
   */
  public static byte pinsLeft;
  public static int pinIconHeight;
  /**
   * 0 idle, 2 place a pin now, 1 cooldown after placing.
   */
  public static int dropState;
  public static int dropTimer;
  /**
   * Virtual height a single pin covers, centred on its y.
   */
  public static int pinSpan;
  /**
   * Frame of marker sprite 35: 1 on the update that places a pin, else 0.
   */
  public static int markerFrame;
  /**
   * Virtual distance above and below pathY at which the two marker sprites are drawn.
   */
  public static int markerOffset;
  public static int[] pinX;
  public static int[] pinY;
  /**
   * y values of the placed pins in ascending order, rebuilt on every drop.
   */
  public static int[] sortedPinY;
  /**
   * Coverage gain in percentage points at or above which a drop never counts as bad.
   */
  public static int minGain;
  /**
   * Percent of the road span covered by pins; at the end it is overwritten with the game's score.
   */
  public static int coverage;
  public static int badDrops;
  public static long chartEndTime;
  /**
   * Screen x of the course's first point and of the skier's start, half the screen width.
   */
  public static short trackStartX;
  public static int lastSteerDir;
  /**
   * Frames the current steering direction has been held; it sets the ramp in steer.
   */
  public static int steerFrames;
  /**
   * Consecutive frames spent within 2 pixels of the course line.
   */
  public static int idleFrames;
  /**
   * Pixels the course has scrolled up; grows by one with each fall step taken past mid-screen.
   */
  public static int scrollY;
  public static int finishTimer;
  /**
   * Counts down from 3000 ms while fallSpeed and maxSteerRate ramp up.
   */
  public static int accelTimer;
  /**
   * Skier x minus the x of the course point below him, set by checkEdge.
   */
  public static int driftOffset;
  public static short skierX;
  public static short skierY;
  /**
   * The next eight values are FixedMath fixed-point numbers set in the static block.
   */
  public static int baseSpeed;
  public static int speedGain;
  public static int baseSteer;
  public static int steerGain;
  public static int steerSlow;
  public static int steerMid;
  public static int steerRate;
  public static int maxSteerRate;
  /**
   * Fixed-point fall speed; its whole part is the number of one-pixel fall steps per update.
   */
  public static int fallSpeed;
  public static byte driftDir;
  /**
   * -1 hidden, 0 plain prompt, 1 pressed look for 150 ms, 2 urgent prompt; passed to drawKeyHint
   * as its frame.
   */
  public static int hintState;
  public static int hintTimer;
  /**
   * 0 no prompt, 1 prompt for key '4' on the left, 2 for key '6' on the right; updateEdge points
   * it back towards the course line.
   */
  public static byte hintSide;
  public static short courseEndY;
  /**
   * Twenty course points, screen x then y, 19 pixels apart vertically.
   */
  public static short[][] course;
  public static int[] courseSlopes;
  /**
   * Rightmost skier x; the left bound, 10, is a literal in steer, checkEdge and updateEdge.
   */
  public static int rightLimit;
  /**
   * edgeNear, edgeNearer and edgeLimit are x thresholds on the skier's current side of the line,
   * rewritten by every checkEdge call.
   */
  public static int edgeNear;
  public static int edgeNearer;
  public static int edgeLimit;
  /**
   * 0 close to the line, 1, 2 and 3 ever further from it, 4 finished.
   */
  public static int edgeState;
  /**
   * Skier positions in the order visited; entries trailStart + 1 to trailEnd are drawn.
   */
  public static short[][] trail;
  public static int trailEnd;
  public static int trailStart;
  /**
   * Index of the last gate scrolled fully off the top; renderGates starts after it.
   */
  public static int firstGate;
  public static int skierFrame;
  public static long courseEndTime;
  public static int courseScore;
  public static byte pulseUnit;
  public static int towerY;
  public static int[] barX;
  public static int[] barY;
  public static boolean[] barRising;
  public static int stateTimer;
  /**
   * 0 bars moving, 2 aligned and waiting for key 4, 1 the 1000 ms show after a success, 3 the
   * closing countdown after the last round.
   */
  public static byte duelState;
  public static int drainTimer;
  /**
   * Times the aligned window may expire before the duel ends.
   */
  public static byte attemptsLeft;
  /**
   * Successful rounds still needed, difficulty + 1 at start.
   */
  public static byte roundsLeft;
  public static int blinkTimer;
  public static boolean blinkOn;
  public static boolean leftHintOn;
  public static boolean rightHintOn;
  public static boolean flashOn;
  /**
   * Per spark its origin x and y, then the milliseconds before it appears.
   */
  public static int[][] sparkPos;
  public static int[][] sparkOffset;
  /**
   * Motion kind 0 to 3, then 4 for one last step and 5 once hidden; also the frame of sprite 63
   * drawn.
   */
  public static byte[] sparkType;
  public static byte[] sparkVisible;
  public static boolean[] sparkForward;
  public static byte sparkCount;
  /**
   * Milliseconds since the last left press; at 500 the pressed look ends and at 600 the bar is
   * sent back.
   */
  public static int leftPressTime;
  public static int rightPressTime;
  /**
   * x of the duel header, centring a 150-pixel width.
   */
  public static byte headerX;
  /**
   * Height of the flash border, 19 pixels short of the screen.
   */
  public static int flashHeight;
  public static short[] duelTrackParams;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  public static int centerWidth;
  public static int centerHeight;
  public static int leftHintX;
  public static int rightHintX;
  public static int hintTop;
  public static int hintBottom;
  /**
   * Pixel offsets of the two bar hints along the panel, from updateDuelHints.
   */
  public static byte leftHintDy;
  public static byte rightHintDy;
  public static byte leftHintFrame;
  public static byte rightHintFrame;
  public static boolean rightPressed;
  public static boolean leftPressed;
  /**
   * Sixteen rows of x, y and a flag; the first 11 form the 10 drawn road segments, and a row's
   * flag becomes 1 when both targets of its pair were landed.
   */
  public static short[][] roadRows;
  /**
   * Twenty-eight rows of x, y and a flag, of which the first 18 are the targets in play; the flag
   * becomes 1 when a target is landed on.
   */
  public static short[][] targetGrid;
  /**
   * Landing spot for each target after a miss, or -1, -1 when it was not missed.
   */
  public static short[][] missSpots;
  /**
   * One-based number of the target being attempted; past 18 the game ends.
   */
  public static short currentStone;
  public static int missCount;
  /**
   * 0 step delay, 1 and 2 waiting for the key on odd and even targets, 3 and 4 after a correct
   * press, 5 and 6 timed out, 7 wrong key, 8 and 9 falling, 10 finished.
   */
  public static byte jumpState;
  public static int waitTimer;
  public static int stepDelayTimer;
  public static int fallTimer;
  public static int jumpEndTimer;
  /**
   * Labels for each symbolIndex; keyCodes holds the key code for the same index, so '4' goes with
   * 11 and '6' with 12.
   */
  public static char[] symbols;
  public static byte[] keyCodes;
  public static byte symbolIndex;
  /**
   * Virtual offsets from a target to the jumper for poses 0, 1 and 2.
   */
  public static short[][] poseOffsets;
  /**
   * Virtual scroll added to every target, road and miss position.
   */
  public static int scrollOffset;
  public static long jumpEndTime;
  public static int jumpScore;
  public static int jumperHeight;
  /**
   * Offsets of the first link for four rope rows; ropeStep holds the offsets of each following
   * link.
   */
  public static short[][] ropeStart;
  public static short[][] ropeStep;
  public static int diveEndTimer;
  /**
   * waterLevel in elevenths of bottomY; fish whose index is at least 10 - diveLevel are retired.
   */
  public static byte diveLevel;
  /**
   * Virtual reference for the water line, growing as the game goes on; the surface lies 99 below
   * it.
   */
  public static int waterLevel;
  public static int xPlayer;
  public static int yPlayer;
  public static int riseTimer;
  /**
   * Per fish x, y, x speed, y speed and sprite frame (3 or 4).
   */
  public static short[][] fish;
  /**
   * Per fish: [0] has noticed the player, [1] is holding him.
   */
  public static boolean[][] fishFlags;
  public static int bubbleFrame;
  public static int meterFrame;
  public static int bubbleTimer;
  public static int waveFrame;
  public static int waveTimer;
  public static boolean caught;
  /**
   * Flips each time it is used to make side-to-side jitter; shared by the drifting player and any
   * fish holding him.
   */
  public static boolean swayRight;
  /**
   * Milliseconds of exposure at the surface or while held; over 1500 raises the pulse.
   */
  public static int airTime;
  /**
   * Lowest virtual y for the player and fish, 700 minus frame 21's height.
   */
  public static int bottomY;
  public static int surfaceY;
  /**
   * Alternating presses needed to break free; grows by 2 per catch up to 8.
   */
  public static byte requiredPresses;
  public static byte presses;
  public static byte expectedKey;
  public static int pressTimer;
  public static boolean sinking;
  /**
   * Milliseconds after reset or release during which no fish can engage.
   */
  public static int graceTimer;
  public static byte diveState;
  public static byte riseCount;
  public static boolean drifting;
  public static long diveEndTime;
  public static int diveScore;
  /**
   * Meter percentage, 1 to 100, drawn above the player.
   */
  public static int airLevel;
  public static int laneHintTimer;
  /**
   * Floor in milliseconds for the lane pump window.
   */
  public static int minPumpTime;
  /**
   * A release can begin no sooner than two frame times after a press.
   */
  public static int minPressDelay;
  public static int pressDelay;
  public static int pumpTimer;
  public static int laneEndTimer;
  public static int laneSpacing;
  public static int carHeight;
  public static int launcherHeight;
  public static int carFullHeight;
  public static byte raceState;
  public static int launcherOffset;
  /**
   * Request handled by switchLane: 1 move left, 2 move right; 3 and 4 are set while pushing and
   * falling, and 0 means none.
   */
  public static byte laneAction;
  public static int launcherX;
  public static short lanesLeftX;
  /**
   * Per lane: 0 resting at the bottom, 1 pushed up, 2 falling, 3 held at the hold line, 4 out, 5
   * popped and falling, 6 popped and done, 7 waiting between presses.
   */
  public static byte[] laneState;
  public static int[] laneY;
  /**
   * Distance the lane has risen above its start, kept non-negative by moveLane.
   */
  public static int[] laneTrail;
  public static int[] laneSpeed;
  public static byte[] laneBlink;
  public static int[] laneWait;
  /**
   * Presses on a lane inside the current pump window.
   */
  public static byte[] lanePresses;
  /**
   * Overheat count; 6 and above changes the drawn frames and 12 pops the current lane.
   */
  public static byte[] laneHeat;
  public static int laneBottom;
  public static int currentLane;
  public static boolean[] laneDone;
  public static long raceEndTime;
  public static int raceScore;
  public static int lanesPopped;
  /**
   * Road polyline drawn behind the runner rows.
   */
  public static int[][] roadPath = {{170, 610}, {170, 550}, {199, 439}, {224, 382}, {247, 328}, {264, 196}, {264, 105},
      {264, 0}};
  public static int minRunnerDelay = GameCanvas.frameTime * 2;
  public static int runnerEndTimer;
  public static int runnerDelay;
  public static int runnerPumpTimer;
  public static byte runnerHintState;
  public static byte runnerHintFrame;
  public static int runnerHintTimer;
  /**
   * Runner states follow the lane values: 0 at start, 1 pushed, 2 returning, 3 held at 248, 4 out,
   * 5 popped, 6 done, 7 waiting.
   */
  public static byte[] runnerState = new byte[4];
  public static short[] runnerX = new short[4];
  public static short[] runnerAux = new short[4];
  public static int[] runnerSpeed = new int[4];
  public static byte[] runnerBlink = new byte[4];
  public static int[] runnerWait = new int[4];
  public static short[] runnerStart = new short[4];
  /**
   * x at which a popped runner's chain stays drawn.
   */
  public static short[] runnerStopX = new short[4];
  public static byte[] runnerPresses = new byte[4];
  public static byte[] runnerHeat = new byte[4];
  public static int currentRunner;
  public static int rowSpacing;
  public static short[] runnerLimit = new short[4];
  public static int segmentWidth;
  public static byte runState;
  public static boolean[] runnerDone = new boolean[4];
  /**
   * Energy, 100 at start and 25 less per popped runner.
   */
  public static short runEnergy;
  public static long runEndTime;
  /**
   * Points being walked; may be a reversed copy of the array given to startPath.
   */
  public static short[][] path;
  public static byte pathMode;
  public static short segmentIndex;
  public static short nextIndex;
  /**
   * Main-axis steps per step on the shorter axis.
   */
  public static short stepRatio;
  /**
   * 0 when x changes more than y over the segment, 1 otherwise.
   */
  public static short mainAxis;
  public static short stepCounter;
  public static short stepX;
  public static short stepY;
  public static boolean movingX;
  public static boolean movingY;
  /**
   * Current walker position, moved one unit per axis per stepPath call.
   */
  public static short pathX;
  public static short pathY;
  public static byte laneHintState;
  public static byte laneHintFrame;

  static {
    // 13 frames of dt are raised to at least this, so a pump window lasts 800 ms or more.
    minPumpTime = 800;
    minPressDelay = GameCanvas.frameTime * 2;
    laneState = new byte[3];
    laneY = new int[3];
    laneTrail = new int[3];
    laneSpeed = new int[3];
    laneBlink = new byte[3];
    laneWait = new int[3];
    lanePresses = new byte[3];
    laneHeat = new byte[3];
    laneDone = new boolean[3];
    fish = new short[10][5];
    fishFlags = new boolean[10][2];
    roadRows = new short[][] {{176, 609, 0}, {176, 474, 0}, {196, 380, 0}, {230, 286, 0}, {259, 195, 0}, {273, 108, 0},
        {276, 17, 0}, {273, -74, 0}, {256, -159, 0}, {222, -239, 0}, {187, -327, 0}, {188, -401, 0},
        {202, -498, 0}, {239, -576, 0}, {267, -663, 0}, {270, -754, 0}};
    targetGrid = new short[][] {{301, 545, 0}, {85, 491, 0}, {313, 454, 0}, {97, 401, 0}, {338, 364, 0}, {119, 310, 0},
        {369, 276, 0}, {151, 222, 0}, {389, 189, 0}, {179, 131, 0}, {403, 94, 0}, {193, 44, 0}, {409, 7, 0},
        {190, -47, 0}, {401, -88, 0}, {162, -131, 0}, {384, -172, 0}, {131, -215, 0}, {358, -253, 0},
        {100, -296, 0}, {324, -333, 0}, {91, -384, 0}, {321, -417, 0}, {105, -475, 0}, {347, -495, 0},
        {128, -559, 0}, {381, -569, 0}, {171, -640, 0}};
    // resetJump sets every slot to -1, -1 before play.
    missSpots = new short[18][2];
    symbols = new char[] {'4', '6', '2', '8'};
    keyCodes = new byte[] {11, 12, 7, 8};
    poseOffsets = new short[][] {{-73, -40}, {-151, 11}, {-159, 14}};
    ropeStart = new short[][] {{100, 4}, {100, 16}, {93, -4}, {97, 8}};
    ropeStep = new short[][] {{12, -4}, {12, -2}, {7, -5}, {9, -3}};
    barX = new int[2];
    barY = new int[2];
    barRising = new boolean[2];
    sparkPos = new int[15][3];
    sparkOffset = new int[15][2];
    sparkType = new byte[15];
    sparkVisible = new byte[15];
    sparkForward = new boolean[15];
    // Centres a 150-pixel header: a 240-pixel screen gives (240 - 150) >> 1 = 45.
    headerX = (byte) (GameCanvas.gameWidth - 150 >> 1);
    flashHeight = GameCanvas.gameHeight - 19;
    duelTrackParams = new short[] {30000, 30000, 30000};
    trackStartX = (short) (GameCanvas.gameWidth >> 1);
    // FixedMath.parse turns these decimal strings into the fixed-point factors that updateCourse
    // and steer combine with FixedMath.mul and add.
    baseSpeed = FixedMath.parse("0.5");
    speedGain = FixedMath.parse("0.5");
    baseSteer = FixedMath.parse("0.4");
    steerGain = FixedMath.parse("0.4");
    steerSlow = FixedMath.parse("0.5");
    steerMid = FixedMath.parse("0.75");
    rightLimit = GameCanvas.gameWidth - 10;
    pulseUnit = 1;
    pathA = new short[][] {{264, 74}, {264, 220}, {247, 328}, {224, 382}, {199, 439}, {173, 494}, {151, 552}};
    pathB = new short[][] {{264, 0}, {264, 41}, {264, 220}, {247, 328}, {224, 382}, {199, 439}, {173, 494}, {151, 552},
        {128, 610}};
    pinX = new int[6];
    pinY = new int[6];
    xCenter = GameCanvas.gameWidth >> 1;
    // The shift binds after the subtractions, so the whole remainder is halved: a 320-pixel screen
    // with a 20-pixel frame 21 gives (320 - 20 - 1) >> 1 = 149.
    yCenter = GameCanvas.gameHeight - GameCanvas.getFrameHeight(21) - 1 >> 1;
    sampleCurve = new short[][] {{250, 330}, {236, 252}, {222, 226}, {200, 202}, {165, 185}, {122, 189}, {100, 205},
        {80, 229}, {65, 266}, {57, 310}, {54, 350}, {65, 404}, {83, 438}, {108, 464}, {139, 478}, {173, 478},
        {199, 461}, {225, 434}, {239, 404}, {250, 330}, {264, 252}, {279, 226}, {298, 202}, {335, 185}, {378, 189},
        {401, 205}, {421, 229}, {435, 266}, {443, 310}, {446, 350}, {435, 404}, {418, 438}, {392, 464},
        {361, 478}, {327, 478}, {301, 461}, {275, 434}, {261, 404}};
    barCoords = new int[][] {{54, 36, 58, 28}, {58, 38, 62, 30}, {62, 40, 66, 32}, {66, 42, 70, 34}, {70, 44, 74, 36},
        {74, 46, 78, 38}, {78, 48, 82, 40}};
  }

  /**
   * Starts the curve game; it loads its own images first, so no separate load call is needed.
   */
  public static void reset() {
    loadTargetSprites();
    // Screen kind 7 skips the music change here and in most resets, and the same kind ends each
    // game through GameEngine.finished instead of GameScreen.goTo.
    if (GameScreen.screenKind != 7) {
      GameEngine.switchTrack(70, 0, (byte) 2);
    }
    shotsLeft = 6;
    // nextInt() % 38 lies in -37..37, so its absolute value is an index from 0 to 37.
    byte startIdx = (byte) Math.abs(GameScreen.rng.nextInt() % sampleCurve.length);
    startPath(sampleCurve, startIdx, (byte) 0);
    hitCount = 0;
    shotState = 0;
    // 2 is not a scoring value, so a press at the very start counts as a miss until swingAim moves
    // it on.
    aimSide = 2;
    playerHeight = GameCanvas.getFrameHeight(14);
    playerWidth = GameCanvas.getFrameWidth(14);
    arrowWidth = GameCanvas.getFrameWidth(50);
    remainingTime = 1000;
    phase = 0;
    phaseStartTime = 0L;
    scorePercent = 0;
  }

  /**
   * Loads the curve game's images, then copies slots 51, 53, 55 and 19 into 52, 54, 56 and 20,
   * which renderBullseye draws as the second half of each pair.
   */
  public static void loadTargetSprites() {
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.loadImage(14, 610);
    GameCanvas.loadImage(17, 502);
    GameCanvas.loadScaledImage(15, 612, 0, 4);
    GameCanvas.loadImage(22, 613);
    GameCanvas.loadImage(50, 617);
    GameCanvas.loadImage(51, 614);
    GameCanvas.loadImage(53, 615);
    GameCanvas.loadImage(55, 616);
    GameCanvas.copyImage(52, 51);
    GameCanvas.copyImage(54, 53);
    GameCanvas.copyImage(56, 55);
    GameCanvas.loadImage(19, 611);
    GameCanvas.copyImage(20, 19);
  }

  /**
   * Frees the slots loadTargetSprites fills; keep=true leaves slots 23 and 21, which every load
   * method in this class fills, in place.
   */
  public static void unloadSprites(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(17);
    GameCanvas.unloadImage(22);
    GameCanvas.unloadImage(50);
    GameCanvas.unloadImage(14);
    GameCanvas.unloadImage(15);
    GameCanvas.unloadImage(19);
    GameCanvas.unloadImage(20);
    GameCanvas.unloadImage(51);
    GameCanvas.unloadImage(52);
    GameCanvas.unloadImage(53);
    GameCanvas.unloadImage(54);
    GameCanvas.unloadImage(55);
    GameCanvas.unloadImage(56);
  }

  /**
   * Per-frame entry for the curve game; t is the elapsed milliseconds.
   */
  public static void update(int t) {
    if (phase == 1) {
      remainingTime -= t;
      if (remainingTime < 0) {
        GameCanvas.stopAllSounds();
        // Six shots are possible, because shotsLeft starts at 6 and every shot or miss lowers it.
        // So 6 hits make 100 and 3 hits make 50.
        scorePercent = hitCount * 100 / 6;
        GameCanvas.clearKeys();
        if (GameScreen.screenKind != 7) {
          GameScreen.saveState();
          // Outside screen kind 7 the state is saved through GameScreen.saveState before
          // GameScreen.goTo(14, 26, false); the other games end the same way.
          GameScreen.goTo(14, 26, false);
        } else {
          GameEngine.finished = true;
        }
      }
      // Keys are cleared on every countdown frame so presses made during it are dropped.
      GameCanvas.clearKeys();
    } else {
      // Input, speed and walking run only before the countdown, and the walker stands still during
      // hit and miss animations because stepPath runs only at shotState 0.
      updateInput();
      updateSpeed();
      if (shotState == 0) {
        for (int i = 0; i < stepsPerFrame; i++) {
          stepPath();
        }
      }
    }
    // updateState runs in both phases, so the target keeps swinging during the countdown.
    updateState(t);
    GameEngine.tick(t);
  }

  private static void updateInput() {
    if (GameCanvas.isChunkActive((byte) 4) && shotState == 0) {
      // path[segmentIndex] is the point the walker last left, not its current position. On
      // sampleCurve only points 0 and 19 have x within 245..255 of point 0's 250, so a press
      // scores only on the segments leaving those two points, and only while the target shows
      // frame 0 or 1.
      if ((aimSide == 0 || aimSide == 1) && path[segmentIndex][0] >= path[0][0] - 5
          && path[segmentIndex][0] <= path[0][0] + 5) {
        shotState = 1;
        hitCount++;
        // A hit lowers the pulse by pulseStep * 10 / 6 and a miss raises it by as much; a
        // pulseStep of 12 gives 20.
        GameEngine.adjustPulse(-(GameEngine.pulseStep * 10 / 6));
        shotsLeft--;
        // The clamp keeps shotsLeft a valid barCoords row.
        if (shotsLeft < 0) {
          shotsLeft = 0;
        }
        // The target shows frame 3 for the hit and the hit animation starts at its first 300 ms
        // step.
        aimSide = 3;
        shotTimer = 300;
        return;
      }
      // A miss vibrates for 500 ms, shakes for 400 ms, and keeps the walker still for 900 ms in
      // state 5.
      GameCanvas.vibrate(500);
      GameEngine.shake(400);
      shotState = 5;
      GameEngine.adjustPulse(GameEngine.pulseStep * 10 / 6);
      shotsLeft--;
      if (shotsLeft < 0) {
        shotsLeft = 0;
      }
      shotTimer = 900;
    }
  }

  /**
   * Judges by the point the walker heads to: (200, 202) gives 45 steps per update, (122, 189)
   * gives 18.
   */
  private static void updateSpeed() {
    // the player moves faster along the middle part of the curve
    stepsPerFrame = path[nextIndex][0] >= 185 && path[nextIndex][0] <= 327 ? 45 : 18;
  }

  /**
   * Advances the hit and miss animations and moves to phase 1 once the last try's animation is
   * over.
   */
  private static void updateState(int t) {
    switch (shotState) {
      case 0:
        swingAim(t);
        return;
      case 1:
      case 2:
      case 3:
      case 4:
        // A hit runs through states 1, 2, 3 and 4 for 300 ms each, 1200 ms in all, before aiming
        // resumes.
        shotTimer -= t;
        if (shotTimer <= 0) {
          if (shotState < 4) {
            shotState++;
            shotTimer = 300;
            return;
          }
          shotState = 0;
          // shotsLeft reaches 0 after the sixth shot. At that point, falling out of the switch
          // starts the phase 1 result countdown.
          if (shotsLeft == 0) {
            break;
          }
        }
        return;
      case 5:
        // During a miss the target keeps swinging while the 900 ms run out.
        swingAim(t);
        shotTimer -= t;
        if (shotTimer <= 0) {
          shotState = 0;
        }
        // With no tries left this falls through to phase 1 on every frame of the last penalty, so
        // phaseStartTime follows the clock until the penalty ends.
        if (shotsLeft == 0) {
          break;
        }
        return;
      default:
        return;
    }
    // Reached only through the two breaks above.
    phase = 1;
    phaseStartTime = GameEngine.getTime();
  }

  /**
   * Counts down the dwell and steps aimSide when it runs out; called while aiming and during a
   * miss.
   */
  private static void swingAim(int t) {
    aimTimer -= t;
    if (aimTimer <= 0) {
      // Cycles aimSide in the order 0,1,2,1,0,1... The dwell is 1200 ms when the value entered is
      // 1, and 400 ms otherwise; 3 (after a hit) enters 1 rising and 2 falling.
      aimTimer = aimSide == 1 || aimSide == 3 && !aimRising ? 400 : 1200;
      if (aimRising) {
        aimSide++;
        if (aimSide <= 2) {
          return;
        }
        aimSide = 1;
        aimRising = false;
      } else {
        aimSide--;
        if (aimSide >= 0) {
          return;
        }
        aimSide = 1;
        aimRising = true;
      }
    }
  }

  /**
   * Draws back to front: tiles, target, walker, then the engine overlay.
   */
  public static void render(Graphics g) {
    renderBackground(g);
    renderBullseye(g);
    renderPlayer(g);
    GameEngine.drawOverlay(g);
  }

  /**
   * Frames 19 and 20 sit half of frame 15's width either side of xCenter with the MIDP anchor
   * values 10 (right edge, vertical centre) and 6 (left edge, vertical centre), so they flank
   * frame 15 drawn centred.
   */
  private static void renderBullseye(Graphics g) {
    GameCanvas.drawFrame(g, 19, 0, xCenter - (GameCanvas.getFrameWidth(15) >> 1), yCenter, 10);
    GameCanvas.drawFrame(g, 20, 0, xCenter + (GameCanvas.getFrameWidth(15) >> 1), yCenter, 6);
    GameCanvas.drawFrame(g, 15, aimSide, xCenter, yCenter, 3);
    int ringFrame;
    switch (shotState) {
      case 0:
        return;
      // Hit step 1 fills a circle 43 pixels across on the target; steps 2 to 4 draw the pairs
      // 51/52, 53/54 and 55/56 meeting at the centre.
      case 1:
        g.setColor(15204351);
        g.fillArc(xCenter - 22, yCenter - 22, 43, 43, 0, 360);
        return;
      case 2:
        GameCanvas.drawFrame(g, 51, 0, xCenter, yCenter, 10);
        ringFrame = 52;
        break;
      case 3:
        GameCanvas.drawFrame(g, 53, 0, xCenter, yCenter, 10);
        ringFrame = 54;
        break;
      case 4:
        GameCanvas.drawFrame(g, 55, 0, xCenter, yCenter, 10);
        ringFrame = 56;
        break;
      default:
        return;
    }
    GameCanvas.drawFrame(g, ringFrame, 0, xCenter, yCenter, 6);
  }

  private static void renderPlayer(Graphics g) {
    switch (shotState) {
      // While aiming and in the last two hit steps the walker is drawn on its path point.
      case 0:
      case 3:
      case 4:
        GameCanvas.drawVirtualFrame(g, 14, 0, pathX, pathY, 36);
        renderArrows(g, GameCanvas.toScreenX(pathX), GameCanvas.toScreenY(pathY));
        renderPowerBar(g, GameCanvas.toScreenX(pathX), GameCanvas.toScreenY(pathY));
        return;
      case 1:
      case 2:
      case 5:
        // In hit steps 1 and 2 and during a miss the walker is drawn 40 units left and 34 lower,
        // clipped to the area right of and above its unshifted screen position; the clip is reset
        // to the whole screen afterwards.
        g.setClip(GameCanvas.toScreenX(pathX), 0, GameCanvas.gameWidth - GameCanvas.toScreenX(pathX),
            GameCanvas.toScreenY(pathY));
        GameCanvas.drawVirtualFrame(g, 14, 0, pathX - 40, pathY + 34, 36);
        renderArrows(g, GameCanvas.toScreenX(pathX - 40), GameCanvas.toScreenY(pathY + 34));
        renderPowerBar(g, GameCanvas.toScreenX(pathX - 40), GameCanvas.toScreenY(pathY + 34));
        g.setClip(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        break;
      default:
        break;
    }
  }

  /**
   * With baseX 100, playerWidth 20 and arrowWidth 16 the arrows stand at x 120, 136, 152 and
   * onward, raised 3, 6, 9 pixels above baseY - playerHeight, until x reaches the screen's right
   * edge.
   */
  private static void renderArrows(Graphics g, int baseX, int baseY) {
    int step = playerWidth;
    int x;
    for (int prev = baseX; (x = prev + step) < GameCanvas.gameWidth; prev = x, step = arrowWidth) {
      // The first arrow sits playerWidth to the right and the next ones every arrowWidth. Each
      // step further right raises the arrow by 3 more pixels.
      GameCanvas.drawFrame(g, 50, 0, x, baseY - playerHeight - (3 + 3 * (x - baseX - playerWidth) / arrowWidth), 20);
    }
  }

  private static void renderPowerBar(Graphics g, int x, int y) {
    if (shotsLeft > 0) {
      g.setColor(7200457);
      // Two triangles form a quad from barCoords[0] to barCoords[shotsLeft]. shotsLeft is at
      // most 6, so it stays within the 7 rows of barCoords.
      g.fillTriangle(x + barCoords[0][0], y - barCoords[0][1], x + barCoords[0][2], y - barCoords[0][3],
          x + barCoords[shotsLeft][2], y - barCoords[shotsLeft][3]);
      g.fillTriangle(x + barCoords[shotsLeft][0], y - barCoords[shotsLeft][1], x + barCoords[shotsLeft][2],
          y - barCoords[shotsLeft][3], x + barCoords[0][0], y - barCoords[0][1]);
    }
    // The marker stands at the end of row shotsLeft - 1, one row short of the bar's tip, and at
    // row 0 once no tries remain and the bar is no longer drawn.
    int level = shotsLeft > 0 ? shotsLeft - 1 : 0;
    GameCanvas.drawFrame(g, 22, 0, x - 3 + barCoords[level][2], y - barCoords[level][3], 36);
  }

  /**
   * Tiles frame 17 every 32 pixels; y runs up to and including gameHeight, x stops before
   * gameWidth.
   */
  private static void renderBackground(Graphics g) {
    for (short y = 0; y <= GameCanvas.gameHeight; y += 32) {
      for (short x = 0; x < GameCanvas.gameWidth; x += 32) {
        GameCanvas.drawFrame(g, 17, 0, x, y, 20);
      }
    }
  }

  /**
   * Starts the pin game; it loads no images, the slots renderChart uses being filled by loadChart.
   */
  public static void resetChart() {
    chartSpeed = 40;
    pinsLeft = 6;
    minGain = 8;
    chartEndTimer = 1000;
    dropRequest = 0;
    dropState = 0;
    markerFrame = 0;
    dropTimer = 200;
    // The HUD icon height stays in screen pixels, while the pin height and half the marker height
    // are converted to virtual units to match pathY.
    pinIconHeight = GameCanvas.getFrameHeight(37);
    pinSpan = GameCanvas.toVirtualY(GameCanvas.getFrameHeight(36));
    markerOffset = GameCanvas.toVirtualY(GameCanvas.getFrameHeight(35) / 2);
    chartState = 0;
    if (GameScreen.screenKind != 7) {
      GameEngine.switchTrack(70, 0, (byte) 2);
    }
    // Mode 1 makes the marker run to pathA's last point and then back along the reversed points.
    startPath(pathA, 0, (byte) 1);
    lastSegment = 0;
    for (int i = 0; i < 6; i++) {
      pinX[i] = 0;
      pinY[i] = 0;
    }
    coverage = 0;
    chartEndTime = 0L;
    GameCanvas.clearKeys();
    badDrops = 0;
  }

  public static void loadChart() {
    GameCanvas.loadImage(17, 502);
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.loadImage(34, 620);
    GameCanvas.loadScaledImage(35, 621, 0, 2);
    GameCanvas.loadImage(36, 622);
    GameCanvas.drawFrameScaled(37, 623, 0, 1, 4);
  }

  public static void unloadChart(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(17);
    GameCanvas.unloadImage(34);
    GameCanvas.unloadImage(35);
    GameCanvas.unloadImage(36);
    GameCanvas.unloadImage(37);
  }

  public static void updateChart(int dt) {
    switch (chartState) {
      case 0:
        handleDrop();
        updatePinMotion();
        updateDrop(dt);
        break;
      case 1:
        chartEndTimer -= dt;
        if (chartEndTimer < 0) {
          GameCanvas.stopAllSounds();
          // coverage is reused as the score: six good drops give 100, two bad ones give 4 * 100 /
          // 6 = 66.
          coverage = (6 - badDrops) * 100 / 6;
          GameCanvas.clearKeys();
          if (GameScreen.screenKind != 7) {
            GameScreen.saveState();
            GameScreen.goTo(14, 26, false);
            break;
          }
          GameEngine.finished = true;
        }
        break;
      default:
        break;
    }
    GameEngine.tick(dt);
  }

  /**
   * Runs before updatePinMotion in the same update, so the marker halts on the frame of the press
   * and the pin lands where it stands.
   */
  public static void handleDrop() {
    if (GameCanvas.isChunkActive((byte) 4) && dropRequest == 0) {
      dropRequest = 1;
      dropState = 2;
    }
  }

  public static void updatePinMotion() {
    if (dropRequest == 0) {
      for (int i = 0; i < chartSpeed; i++) {
        stepPath();
      }
      if (lastSegment != segmentIndex) {
        // nextInt() % 70 lies in -69..69, so the new speed is 40 to 109 steps per update.
        chartSpeed = 40 + Math.abs(GameScreen.rng.nextInt() % 70);
        lastSegment = segmentIndex;
      }
    }
  }

  public static void updateDrop(int dt) {
    switch (dropState) {
      case 0:
        markerFrame = 0;
        return;
      case 1:
        markerFrame = 0;
        dropTimer -= dt;
        // After 200 ms the next press is allowed, unless that was the sixth pin, when the end
        // state is entered instead and handleDrop is no longer called, so no seventh pin is
        // requested.
        if (dropTimer < 0) {
          if (pinsLeft == 0) {
            chartState = 1;
            chartEndTime = GameEngine.getTime();
          }
          dropState = 0;
          dropRequest = 0;
          return;
        }
        break;
      case 2:
        markerFrame = 1;
        // 6 - pinsLeft is 0 for the first pin and 5 for the sixth.
        pinX[6 - pinsLeft] = pathX;
        pinY[6 - pinsLeft] = pathY;
        pinsLeft--;
        // pinsLeft has already dropped, so sortPins copies 6 - pinsLeft pins including the new
        // one.
        evaluateDrop();
        dropState = 1;
        dropTimer = 200;
        break;
      default:
        break;
    }
  }

  public static void renderChart(Graphics g) {
    renderChartBackground(g);
    renderChartPath(g);
    renderPins(g);
    // The circle is skipped while dropState is 2.
    if (dropState != 2) {
      renderCircle(g);
    }
    renderMarker(g);
    renderChartHud(g);
  }

  public static void renderChartBackground(Graphics g) {
    for (short y = 0; y <= GameCanvas.gameHeight; y += 32) {
      for (short x = 0; x < GameCanvas.gameWidth; x += 32) {
        GameCanvas.drawFrame(g, 17, 0, x, y, 20);
      }
    }
  }

  /**
   * Three dashed ellipses 3 units apart, each made of 24 arcs of 5 degrees every 15 degrees,
   * centred 20 units right of pathX at pathY.
   */
  public static void renderCircle(Graphics g) {
    g.setColor(16777215);
    for (int i = 0; i < 24; i++) {
      GameCanvas.drawArcSegment(g, pathX + 20 - 62, pathY - 74, 124, 148, i * 15, 5);
      GameCanvas.drawArcSegment(g, pathX + 20 - 59, pathY - 71, 118, 142, i * 15, 5);
      GameCanvas.drawArcSegment(g, pathX + 20 - 56, pathY - 68, 112, 136, i * 15, 5);
    }
  }

  /**
   * Draws each pathB segment as 37 parallel lines shifted right by dx: 0..6 an edge colour, 7..9
   * and 26..36 a second colour, 10..25 the main band, and 14 a dark centre line because it is
   * tested first.
   */
  public static void renderChartPath(Graphics g) {
    for (int i = 0; i < pathB.length - 1; i++) {
      for (int dx = 0; dx < 37; dx++) {
        if (dx == 14) {
          g.setColor(6763008);
        } else if (dx > 9 && dx < 26) {
          g.setColor(14548992);
        } else if (dx < 7) {
          g.setColor(13994873);
        } else {
          g.setColor(16768705);
        }
        GameCanvas.drawVirtualLine(g, pathB[i][0] + dx, pathB[i][1], pathB[i + 1][0] + dx, pathB[i + 1][1]);
      }
    }
  }

  public static void renderPins(Graphics g) {
    for (int i = 0; i < 6 - pinsLeft; i++) {
      GameCanvas.drawVirtualFrame(g, 36, 0, pinX[i], pinY[i], 3);
    }
  }

  /**
   * The marker sprites sit at virtual x 500, markerOffset above and below pathY.
   */
  public static void renderMarker(Graphics g) {
    GameCanvas.drawVirtualFrame(g, 35, markerFrame, 500, pathY - markerOffset, 24);
    GameCanvas.drawVirtualFrame(g, 34, 0, 500, pathY + markerOffset, 24);
  }

  /**
   * Builds a column at x 10 upwards from gameHeight - 27: base frame 3, pinsLeft frame-1 icons,
   * the placed pins as frame-2 icons above them, and the frame-0 cap seven icon heights up, so six
   * slots always lie between base and cap. The count left is printed beside the fifth slot.
   */
  public static void renderChartHud(Graphics g) {
    GameEngine.drawOverlay(g);
    GameCanvas.drawFrame(g, 37, 3, 10, GameCanvas.gameHeight - 27, 36);
    for (byte i = 0; i < pinsLeft; i++) {
      GameCanvas.drawFrame(g, 37, 1, 10, GameCanvas.gameHeight - 27 - pinIconHeight * (i + 1), 36);
    }
    for (byte i = 0; i < 6 - pinsLeft; i++) {
      GameCanvas.drawFrame(g, 37, 2, 10, GameCanvas.gameHeight - 27 - pinIconHeight * (i + pinsLeft + 1), 36);
    }
    GameCanvas.drawFrame(g, 37, 0, 10, GameCanvas.gameHeight - 27 - pinIconHeight * 7, 36);
    GameCanvas.drawText(g, 6, "" + pinsLeft, 17, GameCanvas.gameHeight - 27 - pinIconHeight * 5 + 6, 256);
  }

  public static void evaluateDrop() {
    sortPins();
    // top and bottom are pathB's first and last y, 0 and 610.
    short top = pathB[0][1];
    short bottom = pathB[pathB.length - 1][1];
    int covered = 0;
    // The last sorted value is the highest pin, and a band's last y is pin + pinSpan - pinSpan / 2
    // - 1, which is pin + pinSpan / 2 for an odd span and one less for an even one, so this length
    // reaches every index a band can mark.
    int[] marks = new int[sortedPinY[sortedPinY.length - 1] + pinSpan / 2 + 1];
    for (int p = 0; p < sortedPinY.length; p++) {
      int start = sortedPinY[p] - pinSpan / 2;
      for (int y = start; y < start + pinSpan; y++) {
        // Each y counts once however many bands overlap it; with top at 0, the first test also
        // keeps negative y from indexing marks.
        if (y >= top && y <= bottom && marks[y] == 0) {
          marks[y] = 1;
          covered++;
        }
      }
    }
    // A pinSpan of 60 with one pin at y 300 marks 270..329, and 60 * 100 / 610 gives 9 percent.
    int percent = covered * 100 / (bottom - top);
    // a drop that adds too little coverage counts against the player
    if (percent - coverage < minGain && percent - coverage < (100 - coverage) / 2) {
      // A drop is bad only if both tests hold: from 90 to 94 percent the gain 4 is below 8 and
      // below (100 - 90) / 2 = 5, so it is bad; from 96 to 98 the gain 2 is not below (100 - 96) /
      // 2 = 2, so small gains near full coverage still count. Bad drops raise the pulse by
      // pulseStep * 10 / 5 and good ones lower it by as much.
      GameEngine.adjustPulse(GameEngine.pulseStep * 10 / 5);
      GameEngine.shake(400);
      GameCanvas.vibrate(500);
      badDrops++;
    } else {
      GameEngine.adjustPulse(-(GameEngine.pulseStep * 10 / 5));
    }
    coverage = percent;
  }

  /**
   * Insertion sort of a copy of the placed pins' y values, so pinY keeps drop order and stays
   * matched to pinX for renderPins.
   */
  public static void sortPins() {
    sortedPinY = new int[6 - pinsLeft];
    System.arraycopy(pinY, 0, sortedPinY, 0, 6 - pinsLeft);
    for (int i = 1; i < sortedPinY.length; i++) {
      int value = sortedPinY[i];
      int j;
      for (j = i - 1; j >= 0 && sortedPinY[j] > value; j--) {
        sortedPinY[j + 1] = sortedPinY[j];
      }
      sortedPinY[j + 1] = value;
    }
  }

  public static void resetCourse() {
    if (GameScreen.screenKind != 7) {
      GameEngine.switchTrack(70, 0, (byte) 2);
    }
    skierFrame = 0;
    skierX = trackStartX;
    skierY = 19;
    hintSide = 0;
    hintState = -1;
    hintTimer = 150;
    driftOffset = 0;
    // nextInt() % 2 is -1, 0 or 1, so driftDir starts as 0, 1 or 2; drift moves right for 0 as for
    // 2, and its first switch turns 0 into 1.
    driftDir = (byte) (GameScreen.rng.nextInt() % 2 + 1);
    buildCourse();
    // The course spans 19 * 19 = 361 pixels, so the trail gets 361 + 180 + 1 = 542 slots for fall
    // and sideways steps together.
    int height = course[19][1] - course[0][1];
    trail = new short[height + height / 2 + 1][2];
    trailStart = 0;
    firstGate = 0;
    edgeState = 0;
    finishTimer = 1000;
    edgeLimit = rightLimit;
    edgeNear = 0;
    edgeNearer = 0;
    scrollY = 0;
    // -1 marks an empty trail; each record pre-increments it.
    trailEnd = -1;
    // updateCourse ramps the speeds while this is at least 0.
    accelTimer = 3000;
    fallSpeed = baseSpeed;
    steerRate = baseSteer;
    maxSteerRate = steerRate;
    idleFrames = 0;
    courseEndTime = 0L;
    courseScore = 0;
  }

  public static void buildCourse() {
    course = new short[20][2];
    courseSlopes = new int[19];
    course[0][0] = trackStartX;
    course[0][1] = 0;
    short y = 19;
    int sameDirCount = 0;
    int lastDx = 0;
    for (int i = 1; i < 20; i++) {
      // nextInt() % 7 lies in -6..6, so dx is -10..2 before any flip.
      int dx = GameScreen.rng.nextInt() % 7 - 4;
      if (lastDx < 0 && dx < 0 || lastDx > 0 && dx > 0) {
        sameDirCount++;
      }
      // sameDirCount counts steps whose sign matches the step before and is reset only by a flip,
      // so the third match since the last flip is inverted, as is any step from a point in the
      // left or right third; at width 240 a point at x 75 turns a dx of -6 into +6.
      if (sameDirCount == 3 || course[i - 1][0] < GameCanvas.gameWidth / 3
          || course[i - 1][0] > GameCanvas.gameWidth - GameCanvas.gameWidth / 3) {
        sameDirCount = 0;
        dx *= -1;
      }
      course[i][0] = (short) (course[i - 1][0] + dx);
      course[i][1] = y;
      y += 19;
      try {
        // Rise over run in fixed point: points (120, 19) and (115, 38) give -19 / 5 = -3.8.
        int slope = FixedMath.div(FixedMath.fromInt(course[i - 1][1] - course[i][1]),
            FixedMath.fromInt(course[i - 1][0] - course[i][0]));
        courseSlopes[i - 1] = slope;
      } catch (Exception e) {
        // a vertical step leaves its slope unset
      }
      lastDx = dx;
    }
    // The course ends 8 pixels above its last point: 19 * 19 - 8 = 353.
    courseEndY = (short) (course[19][1] - 8);
  }

  public static void loadCourse() {
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.loadImage(17, 502);
    GameCanvas.drawFrameScaled(30, 632, 0, 1, 3);
    GameCanvas.loadImage(65, 630);
    GameCanvas.loadImage(66, 631);
  }

  /**
   * Also drops the course, slope and trail arrays, which resetCourse builds again.
   */
  public static void unloadCourse(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(17);
    GameCanvas.unloadImage(30);
    GameCanvas.unloadImage(66);
    GameCanvas.unloadImage(65);
    course = null;
    courseSlopes = null;
    trail = null;
  }

  public static void updateCourse(int dt) {
    if (edgeState != 4) {
      // Speed ramp: for the first 750 ms fallSpeed is 0.5 and maxSteerRate 0.4; then the factor 3
      // - accelTimer / 1000 is 1, 2 below 2000 ms and 3 below 1000 ms, giving fall speeds 1.0,
      // 1.5, 2.0 and steering 0.8, 1.2, 1.6. The last pass can leave accelTimer just below 0,
      // where the division still gives 0 and the factor 3.
      if (accelTimer >= 0) {
        accelTimer -= dt;
        int steerBoost;
        if (accelTimer < 2250) {
          fallSpeed = FixedMath.mul(speedGain, FixedMath.fromInt(3 - accelTimer / 1000));
          steerBoost = FixedMath.mul(steerGain, FixedMath.fromInt(3 - accelTimer / 1000));
        } else {
          fallSpeed = 0;
          steerBoost = 0;
        }
        maxSteerRate = steerBoost;
        fallSpeed = FixedMath.add(baseSpeed, fallSpeed);
        maxSteerRate = FixedMath.add(baseSteer, maxSteerRate);
      }
      // Staying within 2 pixels of the line lowers the pulse by 2 on every fifth consecutive
      // frame; a larger offset restarts the count.
      if (Math.abs(driftOffset) < 3) {
        idleFrames++;
        if (idleFrames % 5 == 0) {
          GameEngine.adjustPulse(-pulseUnit * 2);
        }
      } else {
        idleFrames = 0;
      }
      if (skierY < courseEndY) {
        handleSteering();
        // Falls one pixel per step, recording each step in the trail; once the skier passes
        // mid-screen scrollY grows with him, so his drawn y, skierY - scrollY, stays fixed.
        for (int i = 0; i < FixedMath.toInt(fallSpeed); i++) {
          skierY++;
          if (skierY >= GameCanvas.gameHeight / 2) {
            scrollY++;
          }
          trail[++trailEnd][0] = skierX;
          trail[trailEnd][1] = skierY;
        }
        updateEdge();
        updateHint(dt);
      } else {
        edgeState = 4;
        courseEndTime = GameEngine.getTime();
        // Score falls with the pulse: with minPulse 70 a pulse of 130 gives 100 - 60 * 100 / 120 =
        // 50, and 190 gives 0.
        courseScore = 100 - (GameEngine.getPulse() - GameEngine.minPulse) * 100 / (190 - GameEngine.minPulse);
      }
    } else if (edgeState == 4) {
      finishTimer -= dt;
      if (finishTimer < 0) {
        GameCanvas.stopAllSounds();
        GameCanvas.stopVibration();
        GameCanvas.clearKeys();
        if (GameScreen.screenKind != 7) {
          GameScreen.saveState();
          GameScreen.goTo(14, 26, false);
        } else {
          GameEngine.finished = true;
        }
      }
    }
    GameEngine.tick(dt);
  }

  public static void handleSteering() {
    // Key 11 steers left and wins when both keys are down; each side accepts a held key or a chunk
    // press, and with neither the skier drifts.
    if (!GameCanvas.isKeyDown((byte) 11) && !GameCanvas.isChunkActive((byte) 11)) {
      if (!GameCanvas.isKeyDown((byte) 12) && !GameCanvas.isChunkActive((byte) 12)) {
        // With no key down every prompt state except the urgent 2 becomes the visible plain 0.
        if (hintState != 2) {
          hintState = 0;
        }
        drift();
      } else {
        skierFrame = 2;
        steer(2);
        // A press turns a plain or urgent prompt into the pressed look, which updateHint hides
        // after 150 ms.
        if (hintState == 0 || hintState == 2) {
          hintState = 1;
        }
      }
    } else {
      skierFrame = 1;
      steer(1);
      if (hintState == 0 || hintState == 2) {
        hintState = 1;
      }
    }
  }

  public static void steer(int dir) {
    // A change of direction restarts the ramp at half of maxSteerRate and resets the sprite; in
    // one direction the rate stays half while steerFrames is up to 4, is three quarters from 5 to
    // 10, and full above 10.
    if (lastSteerDir != dir) {
      steerFrames = 0;
      skierFrame = 0;
      steerRate = FixedMath.mul(maxSteerRate, steerSlow);
      lastSteerDir = dir;
    } else {
      int rate;
      if (steerFrames > 10) {
        rate = maxSteerRate;
      } else if (steerFrames > 4) {
        rate = FixedMath.mul(maxSteerRate, steerMid);
      } else {
        rate = FixedMath.mul(maxSteerRate, steerSlow);
      }
      steerRate = rate;
    }
    steerFrames++;
    // moves is the number of whole pixels the fixed-point rate carries skierX across.
    int moves = FixedMath.toInt(FixedMath.add(FixedMath.fromInt(skierX), steerRate)) - skierX;
    for (int i = 0; i < moves; i++) {
      int x;
      // At the limits, 10 on the left and rightLimit on the right, the step goes one pixel back
      // instead, so the skier bounces off the edge.
      if (dir == 2) {
        if (skierX >= rightLimit) {
          x = skierX - 1;
        } else {
          x = skierX + 1;
        }
      } else if (skierX > 10) {
        x = skierX - 1;
      } else {
        x = skierX + 1;
      }
      skierX = (short) x;
      // When more than one pixel is moved the first is left out of the trail; a one-pixel move is
      // recorded.
      if (moves == 1 || i > 0) {
        trail[++trailEnd][0] = skierX;
        trail[trailEnd][1] = skierY;
      }
    }
  }

  public static void renderCourse(Graphics g) {
    renderCourseBackground(g);
    renderGates(g);
    renderTrail(g);
    renderSkier(g);
    GameEngine.drawOverlay(g);
    renderHint(g);
  }

  /**
   * Draws the skier 3 left and 4 below his point in scrolled space, frame 65 75 right and 16 down,
   * and from 109 right and 25 down a chain of frame 66 every 4 pixels right and 1 down until it
   * passes the right edge.
   */
  public static void renderSkier(Graphics g) {
    GameCanvas.drawFrame(g, 30, skierFrame, skierX - 3, skierY - scrollY + 4, 20);
    GameCanvas.drawFrame(g, 65, 0, skierX - 3 + 75, skierY - scrollY + 4 + 16, 20);
    int x = skierX - 3 + 109;
    int y = skierY - scrollY + 4 + 25;
    while (x < GameCanvas.gameWidth + 4) {
      GameCanvas.drawFrame(g, 66, 0, x, y, 20);
      x += 4;
      y++;
    }
  }

  /**
   * Rows start at -scrollY so the tiles move with the course, and the loop runs to gameHeight +
   * scrollY to cover the screen.
   */
  public static void renderCourseBackground(Graphics g) {
    for (int y = -scrollY; y <= GameCanvas.gameHeight + scrollY; y += 32) {
      for (int x = 0; x < GameCanvas.gameWidth; x += 32) {
        GameCanvas.drawFrame(g, 17, 0, x, y, 20);
      }
    }
  }

  /**
   * Draws each course segment three pixels wide, trimmed 4 pixels at both ends. A segment whose
   * lower end is above the screen top raises firstGate, so later frames start after it; since the
   * loop starts at firstGate + 1, the segment from point 0 is never drawn.
   */
  public static void renderGates(Graphics g) {
    g.setColor(16777215);
    for (int i = firstGate + 1; i < 19; i++) {
      if (course[i + 1][1] + 4 - scrollY > 0) {
        g.drawLine(course[i][0], course[i][1] + 4 - scrollY, course[i + 1][0], course[i + 1][1] - 4 - scrollY);
        g.drawLine(course[i][0] + 1, course[i][1] + 4 - scrollY, course[i + 1][0] + 1, course[i + 1][1] - 4 - scrollY);
        g.drawLine(course[i][0] + 2, course[i][1] + 4 - scrollY, course[i + 1][0] + 2, course[i + 1][1] - 4 - scrollY);
      } else {
        firstGate = i;
      }
    }
  }

  /** Returns 2 when the skier is right of the course line, 1 when left of it, 0 past its end. */
  public static int checkEdge() {
    hintSide = 0;
    // course[i] lies at y 19 * i, so skierY / 19 + 1 is the first point below the skier: y 40
    // picks point 3 at y 57. From y 342 on this reaches 19, and the method reports 0 and hides the
    // prompt.
    short gate = (short) ((skierY - 0) / 19 + 1);
    if (gate < 19) {
      short x = skierX;
      driftOffset = x - course[gate][0];
      if (x > course[gate][0]) {
        // Right of the line the thresholds are fractions of the room up to rightLimit: with
        // rightLimit 230 and the line at 120, edgeNear is 120 + 110 / 8 = 133 and edgeNearer 133 +
        // 110 / 6 = 151.
        edgeNear = course[gate][0] + (rightLimit - course[gate][0]) / 8;
        edgeNearer = edgeNear + (rightLimit - course[gate][0]) / 6;
        edgeLimit = rightLimit;
        return 2;
      }
      // Left of the line, including exactly on it, they are fractions of the line's x: at 120,
      // edgeNear is 120 - 15 = 105 and edgeNearer 105 - 20 = 85, with edgeLimit 10.
      edgeNear = course[gate][0] - course[gate][0] / 8;
      edgeNearer = edgeNear - course[gate][0] / 6;
      edgeLimit = 10;
      return 1;
    }
    hintState = -1;
    return 0;
  }

  /**
   * hintSide 1 draws key '4' 30 pixels left of the skier and 2 draws key '6' to his right and 25
   * higher, using hintState as the frame.
   */
  public static void renderHint(Graphics g) {
    if (hintState != -1) {
      if (hintSide == 1) {
        GameEngine.drawKeyHint(g, true, '4', 2, hintState, skierX - 30, skierY - scrollY - 0);
      } else if (hintSide == 2) {
        GameEngine.drawKeyHint(g, true, '6', 1, hintState, skierX + 10, skierY - scrollY - 25);
      }
    }
  }

  /**
   * nextInt() % 10 is 0 for one value in ten, so the drift direction flips on about one frame in
   * ten; drifting uses the full maxSteerRate without steer's ramp.
   */
  public static void drift() {
    if (GameScreen.rng.nextInt() % 10 == 0) {
      driftDir = driftDir == 1 ? (byte) 2 : (byte) 1;
    }
    skierFrame = driftDir == 1 ? 1 : 2;
    int moves = FixedMath.toInt(FixedMath.add(FixedMath.fromInt(skierX), maxSteerRate)) - skierX;
    for (int i = 0; i < moves; i++) {
      skierX = (short) (driftDir == 1 ? skierX - 1 : skierX + 1);
      if (moves == 1 || i > 0) {
        trail[++trailEnd][0] = skierX;
        trail[trailEnd][1] = skierY;
      }
    }
  }

  /**
   * Three passes over the visible trail: a light 11-pixel disc per point, then two 4-pixel dots
   * one pixel apart in darker colours. Points more than 11 pixels above the top advance trailStart
   * in the first pass; it only grows, so old points are not visited again.
   */
  public static void renderTrail(Graphics g) {
    for (int i = trailStart + 1; i < trailEnd + 1; i++) {
      short y = trail[i][1];
      if (y - scrollY > -11) {
        short x = trail[i][0];
        g.setColor(16768705);
        g.fillArc(x - 5, y - scrollY, 11, 11, 0, 360);
      } else {
        trailStart = i;
      }
    }
    for (int i = trailStart + 1; i < trailEnd + 1; i++) {
      short y = trail[i][1];
      if (y - scrollY > -11) {
        short x = trail[i][0];
        g.setColor(6763008);
        g.fillArc(x - 2, y - scrollY + 4 - 1, 4, 4, 0, 360);
      }
    }
    for (int i = trailStart + 1; i < trailEnd + 1; i++) {
      short y = trail[i][1];
      if (y - scrollY > -11) {
        short x = trail[i][0];
        g.setColor(14548992);
        g.fillArc(x - 2 + 1, y - scrollY + 4 - 1, 4, 4, 0, 360);
      }
    }
  }

  public static void updateEdge() {
    int side = checkEdge();
    // States climb from 0 to 3 as the skier passes edgeNear, edgeNearer and edgeLimit on his side
    // of the line and step back when he returns. States 1 to 3 vibrate and, via the break, raise
    // the pulse by pulseUnit every frame; state 0 returns first.
    switch (edgeState) {
      case 0:
        // Entering state 1 starts the engine warning, and only the return to state 0 stops it.
        if (skierX >= edgeNear && side == 2 || skierX < edgeNear && side == 1) {
          edgeState = 1;
          GameEngine.startWarning();
        }
        return;
      case 1:
        GameCanvas.vibrate(1000);
        // The prompt points back to the line: right of it asks for '4', left of it for '6'.
        // checkEdge has just cleared hintSide, so only states 1 to 3 show a prompt.
        if (side == 2) {
          hintSide = 1;
        } else if (side == 1) {
          hintSide = 2;
        }
        if (skierX >= edgeNearer && side == 2 || skierX < edgeNearer && side == 1) {
          edgeState = 2;
        } else if (skierX < edgeNear && side == 2 || skierX > edgeNear && side == 1) {
          edgeState = 0;
          GameCanvas.stopVibration();
          GameEngine.stopWarning();
        }
        break;
      case 2:
        GameCanvas.vibrate(1000);
        if (side == 2) {
          hintSide = 1;
          // In state 2 a plain prompt becomes the urgent one.
          if (hintState == 0) {
            hintState = 2;
          }
        } else if (side == 1) {
          hintSide = 2;
          if (hintState == 0) {
            hintState = 2;
          }
        }
        if (skierX >= edgeLimit && side == 2 || skierX < edgeLimit && side == 1) {
          edgeState = 3;
        } else if (skierX < edgeNearer && side == 2 || skierX > edgeNearer && side == 1) {
          edgeState = 1;
        }
        break;
      case 3:
        // State 3 is left only when the course ends; a skier past either screen bound has his
        // drift turned inward.
        GameCanvas.vibrate(1000);
        if (skierX < 10) {
          driftDir = 2;
        } else if (skierX > rightLimit) {
          driftDir = 1;
        }
        break;
      default:
        return;
    }
    GameEngine.adjustPulse(pulseUnit);
  }

  /**
   * Ends the 150 ms pressed look by hiding the prompt until handleSteering shows it again.
   */
  public static void updateHint(int dt) {
    if (hintState == 1) {
      hintTimer -= dt;
      if (hintTimer < 0) {
        hintState = -1;
        hintTimer = 150;
      }
    }
  }

  public static void resetDuel() {
    // difficulty indexes the three-entry duelTrackParams, so it must be 0, 1 or 2; it also sets
    // the rounds needed to difficulty + 1.
    GameEngine.switchTrack(170, duelTrackParams[GameEngine.difficulty], (byte) 2);
    roundsLeft = (byte) (GameEngine.difficulty + 1);
    // Adds frame 62's height converted to virtual units: 100 pixels on a 350-pixel screen give
    // 200.
    towerY = 274 + GameCanvas.getFrameHeight(62) * 700 / GameCanvas.gameHeight;
    // Bar 0 starts at its top limit 286 with y growing and bar 1 at its bottom limit 535 with y
    // shrinking; rising here means y grows.
    barRising[0] = true;
    barRising[1] = false;
    barX[0] = 71;
    barX[1] = 429;
    barY[0] = 286;
    barY[1] = 535;
    blinkOn = false;
    flashOn = false;
    sparkCount = 0;
    attemptsLeft = 30;
    drainTimer = 300;
    duelState = 0;
    // Picks which hint is lit first; updateDuelHints recomputes both on the first update.
    if (Math.abs(GameScreen.rng.nextInt() & 1) == 0) {
      leftHintOn = false;
      rightHintOn = true;
    } else {
      leftHintOn = true;
      rightHintOn = false;
    }
    // Starting at 600 makes the first update treat both bars as unpressed, clearing the pressed
    // looks and sending each bar back towards its own limit.
    leftPressTime = 600;
    rightPressTime = 600;
    // The panel is centred horizontally 23 pixels below mid-screen; its sizes are virtual sizes
    // converted to pixels.
    panelX = GameCanvas.gameWidth >> 1;
    panelY = (GameCanvas.gameHeight >> 1) + 23;
    panelWidth = GameCanvas.toScreenX(65);
    panelHeight = GameCanvas.toScreenY(267);
    centerWidth = GameCanvas.toScreenX(77);
    centerHeight = GameCanvas.toScreenY(47);
    hintTop = panelY - (panelHeight >> 1);
    hintBottom = panelY + (panelHeight >> 1);
    leftHintX = panelX - (panelWidth >> 1) + 4;
    rightHintX = panelX + (panelWidth >> 1) - 4;
  }

  /**
   * Copies 62, 61, 59 and 32 into 72, 71, 60 and 33; each original and its copy are drawn together
   * at one point with different anchors.
   */
  public static void loadDuel() {
    GameCanvas.loadImage(62, 605);
    GameCanvas.copyImage(72, 62);
    GameCanvas.loadImage(61, 604);
    GameCanvas.copyImage(71, 61);
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.drawFrameScaled(59, 603, 0, 1, 2);
    GameCanvas.copyImage(60, 59);
    GameCanvas.loadImage(32, 602);
    GameCanvas.copyImage(33, 32);
    GameCanvas.loadScaledImage(63, 606, 0, 6);
  }

  /**
   * keep=true also leaves the tower images and their copies loaded.
   */
  public static void unloadDuel(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(62);
      GameCanvas.unloadImage(72);
      GameCanvas.unloadImage(61);
      GameCanvas.unloadImage(71);
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(59);
    GameCanvas.unloadImage(60);
    GameCanvas.unloadImage(32);
    GameCanvas.unloadImage(33);
    GameCanvas.unloadImage(63);
  }

  /**
   * State first, then hints from the bars' new positions, then the engine tick.
   */
  public static void updateDuel(int dt) {
    updateDuelState(dt);
    updateDuelHints();
    GameEngine.tick(dt);
  }

  public static void updateDuelHints() {
    // A hint is lit while its bar has not reached the 395..426 window from its own side, and its
    // frame becomes 2 once the bar overshoots the far edge.
    leftHintOn = barY[0] <= 395;
    rightHintOn = barY[1] >= 426;
    leftHintFrame = barY[0] <= 426 ? leftPressed ? (byte) 1 : (byte) 0 : (byte) 2;
    rightHintFrame = barY[1] >= 395 ? rightPressed ? (byte) 1 : (byte) 0 : (byte) 2;
    // Maps each bar's 249-unit travel onto the panel height: with panelHeight 120, bar 0 at 410
    // puts its hint (410 - 286) * 120 / 249 = 59 pixels below hintTop; bar 1 is measured up from
    // hintBottom the same way.
    leftHintDy = (byte) ((barY[0] - 286) * panelHeight / 249);
    rightHintDy = (byte) ((535 - barY[1]) * panelHeight / 249);
  }

  public static void updateDuelState(int dt) {
    switch (duelState) {
      case 0:
        // Every 300 ms the pulse rises by 4. At 190 or more it is set to 0 and the next check
        // waits 30000 ms, and a check that finds the pulse at 0 ends the duel; a GameEngine time
        // at or below 0 forces the check at once.
        drainTimer -= dt;
        if (drainTimer <= 0 || GameEngine.getTime() <= 0) {
          int next;
          if (GameEngine.getPulse() >= 190) {
            GameEngine.setPulse(0);
            next = 30000;
          } else {
            if (GameEngine.getPulse() == 0) {
              GameCanvas.stopAllSounds();
              GameCanvas.clearKeys();
              if (GameScreen.screenKind != 7) {
                GameScreen.saveState();
                GameScreen.goTo(14, 26, false);
                return;
              }
              GameEngine.finished = true;
              return;
            }
            GameEngine.adjustPulse(4);
            next = 300;
          }
          drainTimer = next;
        }
        // A key-11 press sends bar 0 towards larger y and a key-12 press sends bar 1 towards
        // smaller y for 600 ms; then the bar is turned back towards its own limit and the timer
        // restarts, so without presses the bars turn back every 600 ms. The pressed look lasts 500
        // ms.
        leftPressTime += dt;
        rightPressTime += dt;
        if (GameCanvas.isChunkActive((byte) 11)) {
          leftPressed = true;
          GameCanvas.clearKeys();
          leftPressTime = 0;
          barRising[0] = true;
        }
        if (GameCanvas.isChunkActive((byte) 12)) {
          rightPressed = true;
          GameCanvas.clearKeys();
          rightPressTime = 0;
          barRising[1] = false;
        }
        GameCanvas.clearKeys();
        if (leftPressTime >= 500) {
          leftPressed = false;
        }
        if (rightPressTime >= 500) {
          rightPressed = false;
        }
        if (leftPressTime >= 600) {
          leftPressTime = 0;
          barRising[0] = false;
        }
        if (rightPressTime >= 600) {
          rightPressTime = 0;
          barRising[1] = true;
        }
        moveBars();
        // With both bars in the window they snap to fixed points at y 442, the hints go out, and a
        // blinking '5' prompt waits 2000 ms for key 4.
        if (barsAligned()) {
          duelState = 2;
          stateTimer = 2000;
          leftPressTime = 600;
          rightPressTime = 600;
          blinkTimer = 250;
          blinkOn = true;
          leftHintOn = false;
          rightHintOn = false;
          barX[0] = 156;
          barY[0] = 442;
          barX[1] = 344;
          barY[1] = 442;
        }
        return;
      case 1:
        // Spark show: after 1000 ms a round is counted. After the last round the engine mode
        // changes, the pulse is set to 170 with levels 70..120 and state 3 begins; otherwise
        // moving starts again.
        drainTimer -= dt;
        moveSparks(dt);
        stateTimer -= dt;
        if (stateTimer <= 0) {
          // When another round follows, this move and the one below take the bars from 442 to 250
          // and 634, beyond the 286..535 ranges that moveBars clamps to.
          barY[0] -= 96;
          barRising[0] = false;
          barY[1] += 96;
          barRising[1] = true;
          roundsLeft--;
          if (roundsLeft == 0) {
            GameEngine.setMode((byte) 2);
            duelState = 3;
            flashOn = false;
            stateTimer = 900;
            GameEngine.setPulse(170);
            GameEngine.setMinLevel(70);
            GameEngine.setMaxLevel(120);
            GameEngine.activeHint = -1;
            return;
          }
          duelState = 0;
          flashOn = false;
          stateTimer = 900;
          GameEngine.activeHint = -1;
          duelState = 0;
          flashOn = false;
          barY[0] -= 96;
          barRising[0] = false;
          barY[1] += 96;
          barRising[1] = true;
        }
        return;
      case 2:
        drainTimer -= dt;
        // Key 4 in the window starts the show: a 1000 ms vibration, the border flash and twelve
        // sparks at fixed points.
        if (GameCanvas.isChunkActive((byte) 4)) {
          duelState = 1;
          GameCanvas.vibrate(1000);
          flashOn = true;
          blinkOn = false;
          stateTimer = 1000;
          sparkCount = 0;
          addSpark((byte) 0, 173, 315, false);
          addSpark((byte) 0, 350, 318, false);
          addSpark((byte) 0, 196, 481, true);
          addSpark((byte) 0, 324, 477, true);
          addSpark((byte) 1, 222, 382, true);
          addSpark((byte) 1, 287, 446, false);
          addSpark((byte) 1, 117, 350, false);
          addSpark((byte) 1, 137, 439, true);
          addSpark((byte) 2, 119, 312, false);
          addSpark((byte) 3, 117, 465, false);
          addSpark((byte) 3, 381, 318, true);
          addSpark((byte) 2, 384, 458, true);
          return;
        }
        stateTimer -= dt;
        blinkTimer -= dt;
        if (blinkTimer <= 0) {
          blinkOn = !blinkOn;
          blinkTimer = 250;
        }
        // If 2000 ms pass without key 4 the bars are pushed 96 apart, moving resumes and one
        // attempt is used; at 0 attempts the duel ends.
        if (stateTimer <= 0) {
          duelState = 0;
          blinkOn = false;
          barY[0] -= 96;
          barY[1] += 96;
          attemptsLeft--;
          if (attemptsLeft == 0) {
            GameCanvas.stopAllSounds();
            GameCanvas.clearKeys();
            if (GameScreen.screenKind != 7) {
              GameScreen.saveState();
              GameScreen.goTo(14, 26, false);
              return;
            }
            GameEngine.finished = true;
          }
        }
        return;
      case 3:
        drainTimer -= dt;
        // After the last round it waits 900 ms, then lowers the pulse by 10 every 300 ms and ends
        // once it is 70 or less: from 170 that is ten steps, 3900 ms in all.
        stateTimer -= dt;
        if (stateTimer <= 0) {
          if (GameEngine.getPulse() > 70) {
            GameEngine.adjustPulse(-10);
            stateTimer = 300;
            return;
          }
          GameCanvas.stopAllSounds();
          GameCanvas.clearKeys();
          if (GameScreen.screenKind != 7) {
            GameScreen.saveState();
            GameScreen.goTo(14, 26, false);
            return;
          }
          GameEngine.finished = true;
        }
        return;
      default:
        return;
    }
  }

  /**
   * Both bars strictly inside 395..426, that is y 396 to 425.
   */
  public static boolean barsAligned() {
    return barY[0] > 395 && barY[0] < 426 && barY[1] > 395 && barY[1] < 426;
  }

  /**
   * Appends one spark; sparkCount must stay below 15, and the show resets it to 0 before adding
   * twelve. Each spark waits 0 to 299 ms, kept in sparkPos[i][2], before it shows.
   */
  public static void addSpark(byte type, int x, int y, boolean forward) {
    sparkType[sparkCount] = type;
    sparkPos[sparkCount][0] = x;
    sparkPos[sparkCount][1] = y;
    sparkOffset[sparkCount][0] = 0;
    sparkOffset[sparkCount][1] = 0;
    sparkPos[sparkCount][2] = Math.abs(GameScreen.rng.nextInt() % 300);
    sparkForward[sparkCount] = forward;
    sparkVisible[sparkCount] = 0;
    sparkCount++;
  }

  public static void moveSparks(int dt) {
    // flashOn toggles on every show update, so the border flickers.
    flashOn = !flashOn;
    // After its delay a spark moves 26 units per update: type 0 vertically and type 1 horizontally
    // until the offset passes 52, three steps (26, 52, 78), then type 4; types 2 and 3 move
    // diagonally and keep their type. Type 4 takes one more step, the same way for sparks from
    // types 0 and 1, and becomes 5. sparkVisible is set before the switch, and type 5 clears it on
    // every later update.
    for (int i = 0; i < sparkCount; i++) {
      sparkPos[i][2] -= dt;
      if (sparkPos[i][2] <= 0) {
        sparkVisible[i] = 1;
        switch (sparkType[i]) {
          case 0:
            sparkOffset[i][1] += sparkForward[i] ? 26 : -26;
            if (Math.abs(sparkOffset[i][1]) > 52) {
              sparkType[i] = 4;
            }
            break;
          case 1:
            sparkOffset[i][0] += sparkForward[i] ? 26 : -26;
            if (Math.abs(sparkOffset[i][0]) > 52) {
              sparkType[i] = 4;
            }
            break;
          case 2:
            if (sparkForward[i]) {
              sparkOffset[i][1] += 26;
              sparkOffset[i][0] += 26;
            } else {
              sparkOffset[i][0] -= 26;
              sparkOffset[i][1] -= 26;
            }
            break;
          case 3:
            if (sparkForward[i]) {
              sparkOffset[i][1] -= 26;
              sparkOffset[i][0] += 26;
            } else {
              sparkOffset[i][0] -= 26;
              sparkOffset[i][1] += 26;
            }
            break;
          case 4: {
            int[] offset = sparkOffset[i];
            if (offset[1] == 0) {
              offset[0] += sparkForward[i] ? 26 : -26;
            } else if (offset[0] == 0) {
              offset[1] += sparkForward[i] ? 26 : -26;
            } else if (offset[1] < 0 && offset[0] < 0) {
              offset[0] -= 26;
              offset[1] -= 26;
            } else if (offset[1] < 0 && offset[0] > 0) {
              offset[0] -= 26;
              offset[1] += 26;
            } else if (offset[1] > 0 && offset[0] < 0) {
              offset[0] += 26;
              offset[1] -= 26;
            } else if (offset[1] > 0 && offset[0] > 0) {
              offset[0] -= 26;
              offset[1] -= 26;
            }
            sparkType[i] = 5;
            break;
          }
          case 5:
            sparkVisible[i] = 0;
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * A bar heading to larger y gains 0..25 and loses 0..12 each update, a net -12..+25 clamped at
   * 535; the other direction mirrors this and clamps at 286. x jitters by -5..5 and is held to
   * 62..80 for bar 0 and 420..438 for bar 1.
   */
  public static void moveBars() {
    for (int i = 0; i < 2; i++) {
      if (barRising[i]) {
        barY[i] += Math.abs(GameScreen.rng.nextInt() % 26);
        barY[i] -= Math.abs(GameScreen.rng.nextInt() % 13);
        if (barY[i] > 535) {
          barY[i] = 535;
        }
      } else {
        barY[i] -= Math.abs(GameScreen.rng.nextInt() % 26);
        barY[i] += Math.abs(GameScreen.rng.nextInt() % 13);
        if (barY[i] < 286) {
          barY[i] = 286;
        }
      }
      barX[i] += GameScreen.rng.nextInt() % 6;
      if (i == 0 && barX[i] < 62) {
        barX[i] = 62;
      } else if (i == 0 && barX[i] > 80) {
        barX[i] = 80;
      }
      if (i == 1 && barX[i] < 420) {
        barX[i] = 420;
      } else if (i == 1 && barX[i] > 438) {
        barX[i] = 438;
      }
    }
  }

  public static void renderDuel(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
    GameCanvas.drawFrame(g, 91, 0, GameCanvas.gameWidth >> 1, -32, 24);
    GameCanvas.drawFrame(g, 73, 0, GameCanvas.gameWidth >> 1, -32, 20);
    g.setColor(5998837);
    g.fillRect(0, 100, GameCanvas.gameWidth, 10);
    GameEngine.drawHeader(g, headerX, 0);
    // The tower frames and the pair 32/33 are drawn as halves around shared points with different
    // anchors.
    GameCanvas.drawVirtualFrame(g, 62, 0, 250, towerY, 40);
    GameCanvas.drawVirtualFrame(g, 72, 0, 250, towerY, 36);
    GameCanvas.drawVirtualFrame(g, 61, 0, 250, towerY, 24);
    GameCanvas.drawVirtualFrame(g, 71, 0, 250, towerY, 20);
    GameCanvas.drawVirtualFrame(g, 32, 0, 250, 315, 24);
    GameCanvas.drawVirtualFrame(g, 33, 0, 250, 315, 20);
    if (duelState != 3) {
      renderBars(g);
    }
    // Sparks are drawn before and again after the flash border, so they end up on top of it.
    if (duelState == 1) {
      renderSparks(g);
    }
    if (flashOn) {
      renderFlash(g);
    }
    if (duelState == 1) {
      renderSparks(g);
    }
    // The first 50 ms of the show, while stateTimer is still at least 950, whiten the whole
    // screen.
    if (duelState == 1 && stateTimer >= 950) {
      g.setColor(16777215);
      g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
    }
    // The panel is hidden during the show and after the last round.
    if (duelState != 1 && duelState != 3) {
      renderPanel(g);
    }
    GameEngine.drawOverlay(g);
  }

  /**
   * Outer frame and fill, then four gradients, left and right above the centre box and left and
   * right below it, with mirrored colours. The centre box turns white while key 4 is awaited;
   * otherwise the two bar hints are drawn at their tracked heights, and in state 2 only the
   * blinking '5' prompt at the centre.
   */
  public static void renderPanel(Graphics g) {
    g.setColor(2638504);
    g.drawRect(panelX - (panelWidth >> 1), panelY - (panelHeight >> 1), panelWidth, panelHeight);
    g.setColor(5819558);
    g.fillRect(panelX - (panelWidth >> 1) + 1, panelY - (panelHeight >> 1) + 1, panelWidth - 1, panelHeight - 1);
    GameScreen.fillGradient(g, panelX - (panelWidth >> 1) + 4, panelY - (panelHeight >> 1) + 3, (panelWidth >> 1) - 4,
        ((panelHeight - centerHeight) >> 1) - 2, 1204794, 6599820, (byte) 2);
    GameScreen.fillGradient(g, panelX + 1, panelY - (panelHeight >> 1) + 3, (panelWidth >> 1) - 4,
        ((panelHeight - centerHeight) >> 1) - 2, 10744779, 6599820, (byte) 2);
    GameScreen.fillGradient(g, panelX - (panelWidth >> 1) + 4, panelY + (centerHeight >> 1), (panelWidth >> 1) - 4,
        ((panelHeight - centerHeight) >> 1) - 1, 6599820, 10744779, (byte) 2);
    GameScreen.fillGradient(g, panelX + 1, panelY + (centerHeight >> 1), (panelWidth >> 1) - 4,
        ((panelHeight - centerHeight) >> 1) - 1, 6599820, 1204794, (byte) 2);
    g.setColor(2638504);
    g.drawRect(panelX - (centerWidth >> 1), panelY - (centerHeight >> 1), centerWidth, centerHeight);
    if (duelState != 2) {
      g.setColor(14221186);
    } else {
      g.setColor(16777215);
    }
    g.fillRect(panelX - (centerWidth >> 1) + 1, panelY - (centerHeight >> 1) + 1, centerWidth - 1, centerHeight - 1);
    if (duelState != 2) {
      GameEngine.drawKeyHint(g, leftHintOn, '4', 3, leftHintFrame, leftHintX, hintTop + leftHintDy);
      GameEngine.drawKeyHint(g, rightHintOn, '6', 4, rightHintFrame, rightHintX, hintBottom - rightHintDy);
    } else if (blinkOn) {
      GameEngine.drawKeyHint(g, true, '5', 0, 0, panelX, panelY);
    }
  }

  /**
   * duelState & 1 gives frame 1 during the show and frame 0 in states 0 and 2.
   */
  public static void renderBars(Graphics g) {
    GameCanvas.drawVirtualFrame(g, 59, duelState & 1, barX[0], barY[0], 3);
    GameCanvas.drawVirtualFrame(g, 60, duelState & 1, barX[1], barY[1], 3);
  }

  /**
   * Four rectangles inset 1, 2, 5 and 11 pixels within the screen width and flashHeight.
   */
  public static void renderFlash(Graphics g) {
    g.setColor(15596031);
    g.drawRect(1, 1, GameCanvas.gameWidth - 3, flashHeight - 3);
    g.drawRect(2, 2, GameCanvas.gameWidth - 5, flashHeight - 5);
    g.setColor(14150911);
    g.drawRect(5, 5, GameCanvas.gameWidth - 11, flashHeight - 11);
    g.setColor(14150911);
    g.drawRect(11, 11, GameCanvas.gameWidth - 23, flashHeight - 23);
  }

  /**
   * A spark's type is also its frame in sprite 63.
   */
  public static void renderSparks(Graphics g) {
    for (int i = 0; i < sparkCount; i++) {
      if (sparkVisible[i] != 0) {
        GameCanvas.drawVirtualFrame(g, 63, sparkType[i], sparkPos[i][0] + sparkOffset[i][0],
            sparkPos[i][1] + sparkOffset[i][1], 3);
      }
    }
  }

  public static void resetJump() {
    if (GameScreen.screenKind != 7) {
      GameEngine.switchTrack(70, 0, (byte) 2);
    }
    // Only the 18 targets and the first 11 road rows in play are cleared.
    for (int i = 0; i < 18; i++) {
      targetGrid[i][2] = 0;
    }
    for (int i = 0; i < 11; i++) {
      roadRows[i][2] = 0;
    }
    missCount = 0;
    jumpState = 0;
    waitTimer = 3000;
    currentStone = 0;
    // pickSymbol runs with currentStone 0, an even value, so the first symbol is drawn from all
    // four.
    pickSymbol();
    currentStone = 1;
    jumpEndTimer = 1000;
    for (int i = 0; i < missSpots.length; i++) {
      missSpots[i][0] = -1;
      missSpots[i][1] = -1;
    }
    scrollOffset = 0;
    jumpEndTime = 0L;
    jumpScore = 0;
    jumperHeight = GameCanvas.getFrameHeight(27);
  }

  public static void loadJump() {
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.loadScaledImage(26, 650, 0, 3);
    GameCanvas.loadImage(17, 502);
    GameCanvas.loadScaledImage(27, 651, 0, 3);
  }

  public static void unloadJump(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(17);
    GameCanvas.unloadImage(26);
    GameCanvas.unloadImage(27);
  }

  /**
   * Chooses the symbol for the next target. On an even currentStone any of the four is drawn; on
   * an odd one it stays within its pair, '4' with '6' (0 and 1) or '2' with '8' (2 and 3),
   * switching with even chance and otherwise left as it is by the early returns.
   */
  public static void pickSymbol() {
    byte next;
    if (currentStone % 2 == 0) {
      next = (byte) Math.abs(GameScreen.rng.nextInt() % 4);
    } else {
      switch (symbolIndex) {
        case 0:
          if (Math.abs(GameScreen.rng.nextInt() & 1) == 0) {
            next = 1;
            break;
          }
          return;
        case 1:
          if (Math.abs(GameScreen.rng.nextInt() & 1) == 0) {
            next = 0;
            break;
          }
          return;
        case 2:
          if (Math.abs(GameScreen.rng.nextInt() & 1) == 0) {
            next = 3;
            break;
          }
          return;
        case 3:
          if (Math.abs(GameScreen.rng.nextInt() & 1) == 0) {
            next = 2;
            break;
          }
          return;
        default:
          return;
      }
    }
    symbolIndex = next;
  }

  public static void handleJumpKey() {
    // The expected key turns waiting state 1 into 3 and 2 into 4, lowers the pulse by pulseStep
    // and starts a 200 ms delay before landing; updateJump calls this only in states 1 and 2.
    if (GameCanvas.isChunkActive(keyCodes[symbolIndex])) {
      GameCanvas.clearKeys();
      byte next;
      switch (jumpState) {
        case 0:
          jumpState = 7;
          GameEngine.shake(400);
          return;
        case 1:
          stepDelayTimer = 200;
          next = 3;
          break;
        case 2:
          stepDelayTimer = 200;
          next = 4;
          break;
        default:
          return;
      }
      jumpState = next;
      GameEngine.adjustPulse(-GameEngine.pulseStep);
      return;
    }
    // A key-17 chunk, when the expected key was not pressed, counts as a wrong key and sends
    // states 0 to 2 to 7.
    if (GameCanvas.isChunkActive((byte) 17)) {
      GameCanvas.clearKeys();
      switch (jumpState) {
        case 0:
        case 1:
        case 2:
          jumpState = 7;
          GameEngine.shake(400);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Scroll, advance the state machine, then read keys while waiting on targets 1 to 18.
   */
  public static void updateJump(int dt) {
    updateScroll(dt);
    updateJumpState(dt);
    if ((jumpState == 2 || jumpState == 1) && currentStone <= 18) {
      handleJumpKey();
    }
    GameEngine.tick(dt);
  }

  /**
   * Scrolls by dt / frameTime per update from the first target until the offset passes
   * -roadRows[10][1] = 327; the division truncates, so an update shorter than a frame time adds
   * nothing.
   */
  public static void updateScroll(int dt) {
    if (currentStone >= 1 && scrollOffset <= -roadRows[10][1]) {
      scrollOffset += dt / GameCanvas.frameTime;
    }
  }

  public static void updateJumpState(int dt) {
    switch (jumpState) {
      case 0:
        // Past the 18th target the game enters its finished state 10.
        if (currentStone > 18) {
          jumpState = 10;
          jumpEndTime = GameEngine.getTime();
        }
        updateStepDelay(dt);
        return;
      case 1:
      case 2:
        updateWait(dt);
        return;
      case 3:
      case 4:
        updateStepDelay(dt);
        return;
      // Timeouts: on an even target (state 2 to 5) the landing spot is 36..50 left of it, on an
      // odd one (1 to 6) 36..50 right, and in both 1..19 below; the pulse rises by pulseStep and a
      // 500 ms fall follows.
      case 5:
        GameCanvas.vibrate(500);
        missCount++;
        missSpots[currentStone - 1][0] =
            (short) (Math.abs(GameScreen.rng.nextInt() % 15) + targetGrid[currentStone - 1][0] - 50);
        missSpots[currentStone - 1][1] = (short) (GameScreen.rng.nextInt() % 10 + targetGrid[currentStone - 1][1] + 10);
        jumpState = 8;
        GameEngine.adjustPulse(GameEngine.pulseStep);
        fallTimer = 500;
        return;
      case 6:
        GameCanvas.vibrate(500);
        missCount++;
        missSpots[currentStone - 1][0] =
            (short) (-Math.abs(GameScreen.rng.nextInt() % 15) + targetGrid[currentStone - 1][0] + 50);
        missSpots[currentStone - 1][1] = (short) (GameScreen.rng.nextInt() % 10 + targetGrid[currentStone - 1][1] + 10);
        jumpState = 9;
        GameEngine.adjustPulse(GameEngine.pulseStep);
        fallTimer = 500;
        return;
      case 7:
        GameCanvas.vibrate(500);
        missCount++;
        // A wrong key picks the side by target parity, as a timeout does.
        if (currentStone % 2 == 0) {
          missSpots[currentStone - 1][0] =
              (short) (Math.abs(GameScreen.rng.nextInt() % 15) + targetGrid[currentStone - 1][0] - 50);
          jumpState = 8;
        } else {
          missSpots[currentStone - 1][0] =
              (short) (-Math.abs(GameScreen.rng.nextInt() % 15) + targetGrid[currentStone - 1][0] + 50);
          jumpState = 9;
        }
        missSpots[currentStone - 1][1] = (short) (GameScreen.rng.nextInt() % 10 + targetGrid[currentStone - 1][1] + 10);
        GameEngine.adjustPulse(GameEngine.pulseStep);
        fallTimer = 500;
        return;
      case 8:
      case 9:
        fallTimer -= dt;
        // After the fall a new symbol is chosen and the next target starts with a 200 ms delay.
        if (fallTimer <= 0) {
          pickSymbol();
          currentStone++;
          stepDelayTimer = 200;
          jumpState = 0;
          return;
        }
        break;
      case 10:
        jumpEndTimer -= dt;
        if (jumpEndTimer <= 0) {
          GameCanvas.stopAllSounds();
          // Counts target pairs (indexes 0-1, 2-3 up to 16-17) with neither missed: nine pairs
          // give 100, six give 6 * 100 / 9 = 66.
          int cleared = 0;
          for (int i = 0; i < 18; i++) {
            if ((i + 1) % 2 == 0 && i < currentStone - 1 && missSpots[i][0] == -1 && missSpots[i - 1][0] == -1) {
              cleared++;
            }
          }
          jumpScore = cleared * 100 / 9;
          GameCanvas.clearKeys();
          if (GameScreen.screenKind != 7) {
            GameScreen.saveState();
            GameScreen.goTo(14, 26, false);
            return;
          }
          GameEngine.finished = true;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Waits the 1000..1499 ms set in updateStepDelay; on expiry state 1 times out to 6 and state 2
   * to 5, with a 400 ms shake.
   */
  public static void updateWait(int dt) {
    if (waitTimer > 0) {
      waitTimer -= dt;
      return;
    }
    switch (jumpState) {
      case 1:
        jumpState = 6;
        break;
      case 2:
        jumpState = 5;
        break;
      default:
        return;
    }
    GameEngine.shake(400);
  }

  public static void updateStepDelay(int dt) {
    if (stepDelayTimer > 0) {
      stepDelayTimer -= dt;
      return;
    }
    switch (jumpState) {
      // After the delay an odd target waits in state 1 and an even one in state 2; keys are
      // cleared so a press during the delay is not counted.
      case 0:
        jumpState = currentStone % 2 == 0 ? (byte) 2 : (byte) 1;
        waitTimer = 1000 + Math.abs(GameScreen.rng.nextInt() % 500);
        GameCanvas.clearKeys();
        return;
      case 3:
      case 4:
        // Landing an even target whose partner before it was also landed marks the road row
        // between them: targets 1 and 2 mark row 0, targets 3 and 4 row 1.
        if (currentStone % 2 == 0 && targetGrid[currentStone - 2][2] == 1) {
          roadRows[(currentStone - 2) / 2][2] = 1;
        }
        stepDelayTimer = 200;
        jumpState = 0;
        targetGrid[currentStone - 1][2] = 1;
        pickSymbol();
        currentStone++;
        break;
      default:
        break;
    }
  }

  /**
   * Background, road, miss spots, targets and jumper, key prompt, then overlay.
   */
  public static void renderJump(Graphics g) {
    renderJumpBackground(g);
    renderRoad(g);
    renderMisses(g);
    renderStones(g);
    renderKeyHint(g);
    GameEngine.drawOverlay(g);
  }

  /**
   * Shows the current symbol 60 units left of the target: frame 0 while waiting, 1 after the right
   * key, 2 after a timeout, nothing in other states.
   */
  public static void renderKeyHint(Graphics g) {
    int stone = currentStone - 1;
    int frame;
    switch (jumpState) {
      case 1:
      case 2:
        frame = 0;
        break;
      case 3:
      case 4:
        frame = 1;
        break;
      case 5:
      case 6:
        frame = 2;
        break;
      default:
        return;
    }
    GameEngine.drawKeyPrompt(g, true, symbols[symbolIndex], 0, frame, targetGrid[stone][0] - 60,
        targetGrid[stone][1] + scrollOffset);
  }

  /**
   * Draws the pose and two chains of frame 64 to the right edge. Pose 0 uses rope rows 0 and 1,
   * poses 1 and 2 rows 2 and 3; a chain starts at ropeStart's offset and repeats ropeStep's, so
   * row 1 begins 100 right and 16 below y - jumperHeight, then goes 12 right and 2 up per link.
   */
  public static void renderJumper(Graphics g, int x, int y, byte pose) {
    switch (pose) {
      case 0: {
        GameCanvas.drawFrame(g, 27, pose, x, y, 36);
        int ropeY = y + ropeStart[1][1] - jumperHeight;
        short[][] offsets = ropeStart;
        int ropeX;
        for (int prev = x; (ropeX = prev + offsets[1][0]) < GameCanvas.gameWidth; prev = ropeX, offsets = ropeStep) {
          GameCanvas.drawFrame(g, 64, 1, ropeX, ropeY, 20);
          ropeY += ropeStep[1][1];
        }
        ropeY = y + ropeStart[0][1] - jumperHeight;
        offsets = ropeStart;
        for (int prev = x; (ropeX = prev + offsets[0][0]) < GameCanvas.gameWidth; prev = ropeX, offsets = ropeStep) {
          GameCanvas.drawFrame(g, 64, 0, ropeX, ropeY, 20);
          ropeY += ropeStep[0][1];
        }
        return;
      }
      case 1:
      case 2: {
        GameCanvas.drawFrame(g, 27, pose, x, y, 36);
        int ropeY = y + ropeStart[3][1] - jumperHeight;
        short[][] offsets = ropeStart;
        int ropeX;
        for (int prev = x; (ropeX = prev + offsets[3][0]) < GameCanvas.gameWidth; prev = ropeX, offsets = ropeStep) {
          GameCanvas.drawFrame(g, 64, 3, ropeX, ropeY, 20);
          ropeY += ropeStep[3][1];
        }
        ropeY = y + ropeStart[2][1] - jumperHeight;
        offsets = ropeStart;
        for (int prev = x; (ropeX = prev + offsets[2][0]) < GameCanvas.gameWidth; prev = ropeX, offsets = ropeStep) {
          GameCanvas.drawFrame(g, 64, 2, ropeX, ropeY, 20);
          ropeY += ropeStep[2][1];
        }
        break;
      }
      default:
        break;
    }
  }

  public static void renderStones(Graphics g) {
    for (int i = 0; i < 18; i++) {
      // Upcoming targets are drawn with frame 0 and landed ones with frame 1; passed targets that
      // were missed are left to renderMisses.
      if (targetGrid[i][2] == 0 && i >= currentStone - 1 || targetGrid[i][2] == 1) {
        GameCanvas.drawVirtualFrame(g, 26, targetGrid[i][2], targetGrid[i][0], targetGrid[i][1] + scrollOffset, 3);
      }
      // Once both targets of a pair are passed, 12 lines join them, the upper 6 lighter, from each
      // target point if landed or its miss spot if not.
      if ((i + 1) % 2 == 0 && i < currentStone - 1) {
        for (int row = 0; row < 12; row++) {
          if (row < 6) {
            g.setColor(210, 225, 195);
          } else {
            g.setColor(127, 142, 85);
          }
          if (missSpots[i][0] == -1 && missSpots[i - 1][0] == -1) {
            GameCanvas.drawVirtualLine(g, targetGrid[i][0], targetGrid[i][1] + row + scrollOffset,
                targetGrid[i - 1][0], targetGrid[i - 1][1] + row + scrollOffset);
          } else if (missSpots[i][0] == -1 && missSpots[i - 1][0] != -1) {
            GameCanvas.drawVirtualLine(g, targetGrid[i][0], targetGrid[i][1] + row + scrollOffset,
                missSpots[i - 1][0], missSpots[i - 1][1] + scrollOffset);
          } else if (missSpots[i][0] != -1 && missSpots[i - 1][0] == -1) {
            GameCanvas.drawVirtualLine(g, missSpots[i][0], missSpots[i][1] + scrollOffset,
                targetGrid[i - 1][0], targetGrid[i - 1][1] + row + scrollOffset);
          } else if (missSpots[i][0] != -1 && missSpots[i - 1][0] != -1) {
            GameCanvas.drawVirtualLine(g, missSpots[i][0], missSpots[i][1] + scrollOffset,
                missSpots[i - 1][0], missSpots[i - 1][1] + scrollOffset);
          }
        }
      }
    }
    // The jumper is drawn only at the current target, placed and posed by state; states 5, 6 and 7
    // draw none.
    for (int i = 0; i < 18; i++) {
      if (i + 1 == currentStone) {
        int x;
        int y;
        byte pose;
        switch (jumpState) {
          case 0:
            if (currentStone % 2 != 0) {
              x = GameCanvas.toScreenX(targetGrid[i][0] + poseOffsets[0][0]);
              y = GameCanvas.toScreenY(targetGrid[i][1] + poseOffsets[0][1] + scrollOffset);
              pose = 0;
              break;
            }
            // even stones: the jumper still stands on the previous stone
          case 2:
            // On an even target the jumper still stands on the target before it, or on that
            // target's miss spot.
            if (missSpots[i - 1][0] == -1) {
              x = GameCanvas.toScreenX(targetGrid[i - 1][0] + poseOffsets[1][0]);
              y = GameCanvas.toScreenY(targetGrid[i - 1][1] + poseOffsets[1][1] + scrollOffset);
            } else {
              x = GameCanvas.toScreenX(missSpots[i - 1][0] + poseOffsets[1][0]);
              y = GameCanvas.toScreenY(missSpots[i - 1][1] + poseOffsets[1][1] + scrollOffset);
            }
            pose = 1;
            break;
          case 1:
          case 10:
            x = GameCanvas.toScreenX(targetGrid[i][0] + poseOffsets[0][0]);
            y = GameCanvas.toScreenY(targetGrid[i][1] + poseOffsets[0][1] + scrollOffset);
            pose = 0;
            break;
          case 3:
            x = GameCanvas.toScreenX(targetGrid[i][0] + poseOffsets[1][0]);
            y = GameCanvas.toScreenY(targetGrid[i][1] + poseOffsets[1][1] + scrollOffset);
            pose = 1;
            break;
          case 4:
            x = GameCanvas.toScreenX(targetGrid[i][0] + poseOffsets[2][0]);
            y = GameCanvas.toScreenY(targetGrid[i][1] + poseOffsets[2][1] + scrollOffset);
            pose = 2;
            break;
          // Falling after a miss: pose 2 at the current miss spot for a left fall (8), pose 1 for
          // a right one (9).
          case 8:
            x = GameCanvas.toScreenX(missSpots[currentStone - 1][0] + poseOffsets[2][0]);
            y = GameCanvas.toScreenY(missSpots[currentStone - 1][1] + poseOffsets[2][1] + scrollOffset);
            pose = 2;
            break;
          case 9:
            x = GameCanvas.toScreenX(missSpots[currentStone - 1][0] + poseOffsets[1][0]);
            y = GameCanvas.toScreenY(missSpots[currentStone - 1][1] + poseOffsets[1][1] + scrollOffset);
            pose = 1;
            break;
          default:
            continue;
        }
        renderJumper(g, x, y, pose);
      }
    }
  }

  /**
   * Ten segments from the first 11 rows, 41 lines wide. The band dx 10..25 keeps its colour only
   * while the row is unmarked, a marked row showing the edge colours across, and every segment
   * gets a dark line at dx 16.
   */
  public static void renderRoad(Graphics g) {
    for (int seg = 0; seg < 10; seg++) {
      for (int dx = 0; dx < 41; dx++) {
        if (roadRows[seg][2] != 1 && dx > 9 && dx < 26) {
          g.setColor(14548992);
        } else if (dx < 11) {
          g.setColor(13994873);
        } else {
          g.setColor(16768705);
        }
        GameCanvas.drawVirtualLine(g, roadRows[seg][0] + dx, roadRows[seg][1] + scrollOffset, roadRows[seg + 1][0] + dx,
            roadRows[seg + 1][1] + scrollOffset);
      }
      g.setColor(6763008);
      GameCanvas.drawVirtualLine(g, roadRows[seg][0] + 16, roadRows[seg][1] + scrollOffset, roadRows[seg + 1][0] + 16,
          roadRows[seg + 1][1] + scrollOffset);
    }
  }

  public static void renderMisses(Graphics g) {
    for (int i = 0; i < missSpots.length; i++) {
      if (missSpots[i][0] != -1) {
        GameCanvas.drawVirtualFrame(g, 26, 2, missSpots[i][0], missSpots[i][1] + scrollOffset, 3);
      }
    }
  }

  /**
   * Starts 192 pixels above the screen, and every tile is shifted down by the scroll converted to
   * pixels.
   */
  public static void renderJumpBackground(Graphics g) {
    for (short y = -192; y <= GameCanvas.gameHeight; y += 32) {
      for (short x = 0; x < GameCanvas.gameWidth; x += 32) {
        GameCanvas.drawFrame(g, 17, 0, x, y + GameCanvas.toScreenY(scrollOffset), 20);
      }
    }
  }

  public static void resetDive() {
    loadDive();
    // Loads its own images, then sets bottomY from frame 21's height in virtual units: 35 pixels
    // on a 350-pixel screen give 700 - 70 = 630.
    bottomY = 700 - GameCanvas.getFrameHeight(21) * 700 / GameCanvas.gameHeight;
    if (GameScreen.screenKind != 7) {
      GameEngine.switchTrack(70, 0, (byte) 2);
    }
    diveLevel = 0;
    waterLevel = 0;
    xPlayer = GameCanvas.gameWidth >> 1;
    yPlayer = 135;
    caught = false;
    // Fish placement reads bottomY and waterLevel, so both are set before it.
    spawnAllFish();
    bubbleFrame = 0;
    meterFrame = 0;
    waveFrame = 0;
    airTime = 0;
    requiredPresses = 0;
    sinking = false;
    expectedKey = 11;
    diveEndTimer = 1000;
    diveState = 0;
    // For 2000 ms no fish can notice or catch the player.
    graceTimer = 2000;
    diveEndTime = 0L;
  }

  public static void loadDive() {
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.loadImage(25, 641);
    GameCanvas.loadScaledImage(49, 644, 0, 2);
    GameCanvas.loadImage(70, 645);
    GameCanvas.loadScaledImage(24, 640, 0, 7);
    GameCanvas.drawFrameScaled(43, 642, 0, 1, 2);
    GameCanvas.copyImage(69, 43);
    GameCanvas.loadScaledImage(48, 643, 0, 3);
  }

  public static void unloadDive(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(25);
    GameCanvas.unloadImage(24);
    GameCanvas.unloadImage(49);
    GameCanvas.unloadImage(70);
    GameCanvas.unloadImage(43);
    GameCanvas.unloadImage(69);
    GameCanvas.unloadImage(48);
  }

  public static void spawnAllFish() {
    for (int i = 0; i < 10; i++) {
      spawnFish((byte) i);
    }
  }

  public static void updateDive(int dt) {
    if (diveState == 1) {
      // End countdown: the meter keeps draining while the 1000 ms run out.
      if (airLevel - 20 >= 1) {
        airLevel -= 20;
      }
      diveEndTimer -= dt;
      if (diveEndTimer < 0) {
        GameCanvas.stopAllSounds();
        GameCanvas.clearKeys();
        if (GameScreen.screenKind != 7) {
          GameScreen.saveState();
          GameScreen.goTo(14, 26, false);
          return;
        }
        GameEngine.finished = true;
        return;
      }
    } else {
      // The surface lies 99 virtual units below waterLevel.
      surfaceY = waterLevel + 99;
      // Being free below the surface, or sinking, raises no alarm. At or above the surface, or
      // while held, the device vibrates, the warning plays, airTime grows and the meter drops 20 a
      // frame, a drop that would go below 1 being skipped.
      if (!caught && yPlayer > surfaceY || sinking) {
        drifting = false;
        GameEngine.stopWarning();
      } else {
        GameCanvas.vibrate(dt);
        GameEngine.startWarning();
        airTime += dt;
        if (airLevel - 20 >= 1) {
          airLevel -= 20;
        }
      }
      if (drifting) {
        GameCanvas.vibrate(dt);
        swayRight = !swayRight;
        xPlayer = swayRight
            ? xPlayer + (xPlayer >= GameCanvas.gameWidth ? 0 : Math.abs(GameScreen.rng.nextInt() % 12))
            : xPlayer - (xPlayer <= 0 ? 0 : Math.abs(GameScreen.rng.nextInt() % 12));
      }
      // More than 1500 ms of exposure raises the pulse by pulseStep, restarts the count and sets
      // the player drifting, swaying 0..11 units each frame until he is free below the surface
      // again.
      if (airTime > 1500) {
        GameEngine.adjustPulse(GameEngine.pulseStep);
        airTime = 0;
        drifting = true;
      }
      if (!caught && graceTimer >= 0) {
        graceTimer -= dt;
      }
      GameEngine.tick(dt);
      // Input is skipped while the engine's control state is 3.
      if (GameEngine.getControlState() != 3) {
        handleDiveInput(dt);
      }
      updateRise(dt);
      moveFish();
      animateDive(dt);
      // Sinking starts at level 10 or when waterLevel passes bottomY - 127; waterLevel then grows
      // 9 a frame until it passes bottomY, which ends the dive.
      if (!sinking && (diveLevel == 10 || waterLevel > bottomY - 127)) {
        sinking = true;
      }
      if (sinking) {
        waterLevel += 9;
        if (airLevel - 20 >= 1) {
          airLevel -= 20;
        }
      }
      if (waterLevel > bottomY) {
        if (airLevel - 20 >= 1) {
          airLevel -= 20;
        }
        diveState = 1;
        diveEndTime = GameEngine.getTime();
        // Scored like the course: with minPulse 70 a pulse of 100 gives 100 - 30 * 100 / 120 = 75.
        diveScore = 100 - (GameEngine.getPulse() - GameEngine.minPulse) * 100 / (190 - GameEngine.minPulse);
      }
    }
  }

  /**
   * Every 150 ms the bubble frame cycles 0..2 and the meter frame 0..1; the wave frame cycles 0..3
   * on its own 150 ms timer.
   */
  public static void animateDive(int dt) {
    bubbleTimer -= dt;
    if (bubbleTimer <= 0) {
      bubbleTimer = 150;
      bubbleFrame++;
      meterFrame++;
      if (bubbleFrame > 2) {
        bubbleFrame = 0;
      }
      if (meterFrame > 1) {
        meterFrame = 0;
      }
    }
    waveTimer -= dt;
    if (waveTimer <= 0) {
      waveTimer = 150;
      waveFrame++;
      if (waveFrame > 3) {
        waveFrame = 0;
      }
    }
  }

  public static void spawnFish(byte index) {
    // One fish in three uses frame 3, the others frame 4.
    if (Math.abs(GameScreen.rng.nextInt() % 3) == 0) {
      fish[index][4] = 3;
    } else {
      fish[index][4] = 4;
    }
    // x is 91..499 and y runs from waterLevel + 127 over the water's depth; the speeds, each
    // -5..5, are drawn again until not both are 0.
    fish[index][0] = (short) (Math.abs(GameScreen.rng.nextInt() % 409) + 91);
    fish[index][1] = (short) (Math.abs(GameScreen.rng.nextInt() % (bottomY - waterLevel)) + waterLevel + 127);
    do {
      fish[index][2] = (short) (GameScreen.rng.nextInt() % 6);
      fish[index][3] = (short) (GameScreen.rng.nextInt() % 6);
    } while (fish[index][2] == 0 && fish[index][3] == 0);
    fishFlags[index][0] = false;
    fishFlags[index][1] = false;
  }

  public static void moveFish() {
    for (int i = 0; i < 10; i++) {
      // Retired fish: with diveLevel 3, fish 7, 8 and 9 sink 1 unit a frame, or 10 while sinking,
      // until y 700.
      if (i >= 10 - diveLevel) {
        if (fish[i][1] < 700) {
          if (!sinking) {
            fish[i][1]++;
          } else {
            fish[i][1] += 10;
          }
        }
      } else if (fishFlags[i][1]) {
        // A fish holding the player jitters 0..11 units around him, drags his x along and keeps
        // its y on his.
        swayRight = !swayRight;
        if (swayRight) {
          fish[i][0] = (short) (xPlayer + Math.abs(GameScreen.rng.nextInt() % 12));
        } else {
          fish[i][0] = (short) (xPlayer - Math.abs(GameScreen.rng.nextInt() % 12));
        }
        xPlayer = fish[i][0];
        fish[i][1] = (short) yPlayer;
      } else {
        // Free fish bounce: a step that would cross x 0 or 500, bottomY or the surface reverses
        // that speed component after a guarded moveFishBy.
        if (fish[i][2] > 0 && fish[i][0] + fish[i][2] >= 500) {
          moveFishBy(i, 500 - fish[i][2], 0);
          fish[i][2] = (short) -fish[i][2];
        } else if (fish[i][2] < 0 && fish[i][0] + fish[i][2] <= 0) {
          moveFishBy(i, -fish[i][0], 0);
          fish[i][2] = (short) -fish[i][2];
        }
        if (fish[i][3] > 0 && fish[i][1] + fish[i][3] >= bottomY) {
          moveFishBy(i, 0, bottomY - fish[i][3]);
          fish[i][3] = (short) -fish[i][3];
        } else if (fish[i][3] < 0 && fish[i][1] + fish[i][3] <= surfaceY) {
          moveFishBy(i, 0, -fish[i][1]);
          fish[i][3] = (short) -fish[i][3];
        }
        moveFishBy(i, fish[i][2], fish[i][3]);
        checkFishNear(i);
      }
      // No fish stays above the surface line.
      if (fish[i][1] < surfaceY) {
        fish[i][1] = (short) (surfaceY + 1);
      }
    }
  }

  public static void checkFishNear(int i) {
    // Engagement needs the player free, the grace time over and at or below the surface, with the
    // fish within 100 units across and 111 up or down.
    if (!caught && graceTimer <= 0 && yPlayer >= surfaceY && fish[i][0] >= xPlayer - 100
        && fish[i][0] <= xPlayer + 100 && fish[i][1] >= yPlayer - 111 && fish[i][1] <= yPlayer + 111) {
      // A fish that has noticed catches within 28 across and 32 up or down: the meter refills to
      // 100, presses needed grow by 2 up to 8 (2, 4, 6, 8), and the fish snaps onto the player.
      if (fishFlags[i][0]) {
        if (!fishFlags[i][1] && fish[i][0] >= xPlayer - 28 && fish[i][0] <= xPlayer + 28
            && fish[i][1] >= yPlayer - 32 && fish[i][1] <= yPlayer + 32) {
          caught = true;
          fishFlags[i][1] = true;
          airLevel = 100;
          expectedKey = 11;
          if (requiredPresses < 8) {
            requiredPresses += 2;
          }
          presses = 0;
          pressTimer = 500;
          fish[i][0] = (short) xPlayer;
          fish[i][1] = (short) yPlayer;
        }
      } else {
        // the fish notices the player and heads towards him
        fishFlags[i][0] = true;
        // Heading: x speed 6 towards the player and a y speed of the same size towards him; a fish
        // straight above or below gets 0 across and 6 vertically.
        if (fish[i][0] < xPlayer) {
          fish[i][2] = 6;
        } else if (fish[i][0] > xPlayer) {
          fish[i][2] = -6;
        } else if (fish[i][0] == xPlayer) {
          fish[i][2] = 0;
        }
        if (fish[i][2] != 0) {
          if (fish[i][1] < yPlayer) {
            fish[i][3] = (short) Math.abs(fish[i][2]);
          } else if (fish[i][1] > yPlayer) {
            fish[i][3] = (short) -Math.abs(fish[i][2]);
          } else if (fish[i][1] == yPlayer) {
            fish[i][3] = 0;
          }
        } else {
          if (fish[i][1] < yPlayer) {
            fish[i][3] = 6;
          } else if (fish[i][1] > yPlayer) {
            fish[i][3] = -6;
          }
        }
      }
    } else {
      // Out of range a fish that had noticed forgets and halves its speed, 6 to 3; integer halving
      // turns 1 into 0.
      if (fishFlags[i][0]) {
        fish[i][2] /= 2;
        fish[i][3] /= 2;
      }
      fishFlags[i][0] = false;
    }
  }

  /**
   * Each axis moves only if the result stays within x 0..499, or above surfaceY and at most
   * bottomY; otherwise that axis stays.
   */
  public static void moveFishBy(int i, int dx, int dy) {
    if (dx > 0 && fish[i][0] + dx < 500 || dx < 0 && fish[i][0] + dx >= 0) {
      fish[i][0] += dx;
    }
    if (dy > 0 && fish[i][1] + dy <= bottomY || dy < 0 && fish[i][1] + dy > surfaceY) {
      fish[i][1] += dy;
    }
  }

  public static void updateRise(int dt) {
    // While the player is free underwater, every 400 ms waterLevel grows by 9 and every fourth
    // step lowers the pulse by 2.
    if (!caught && yPlayer > surfaceY) {
      riseTimer -= dt;
      if (riseTimer <= 0) {
        riseTimer = 400;
        waterLevel += 9;
        riseCount++;
        if (riseCount > 3) {
          GameEngine.adjustPulse(-2);
          riseCount = 0;
        }
        // diveLevel counts elevenths of bottomY: with bottomY 660 each level is 60 units, so
        // waterLevel 180 gives level 3.
        diveLevel = (byte) (waterLevel / (bottomY / 11));
        // reach is half of frame 24's height in virtual units; a fish within that distance of the
        // surface is nudged down 1.
        int reach = GameCanvas.getFrameHeight(24) * 700 / (2 * GameCanvas.gameHeight);
        for (int i = 0; i < 10; i++) {
          if (fish[i][1] - reach <= surfaceY) {
            fish[i][1]++;
          }
        }
      }
    }
  }

  public static void handleDiveInput(int dt) {
    boolean limitUp;
    if (caught) {
      // While held the player must alternate keys 11 and 12; over 500 ms without a correct press
      // clears the count.
      pressTimer -= dt;
      if (pressTimer <= 0) {
        presses = 0;
        pressTimer = 500;
      }
      if (GameCanvas.isChunkActive(expectedKey)) {
        pressTimer = 500;
        presses++;
        // Breaking free gives 2000 ms of grace, resets exposure, throws the fish 85 to one side
        // and 96 down with new speeds, and sets the meter to 1 if the player is underwater.
        if (presses == requiredPresses) {
          caught = false;
          graceTimer = 2000;
          airTime = 0;
          for (int i = 0; i < 10; i++) {
            if (fishFlags[i][1]) {
              fishFlags[i][1] = false;
              if (yPlayer > surfaceY) {
                airLevel = 1;
              }
              if ((GameScreen.rng.nextInt() & 1) == 0) {
                fish[i][0] = (short) (fish[i][0] - 85);
              } else {
                fish[i][0] = (short) (fish[i][0] + 85);
              }
              fish[i][1] += 96;
              do {
                fish[i][2] = (short) (GameScreen.rng.nextInt() % 6);
                fish[i][3] = (short) (GameScreen.rng.nextInt() % 6);
              } while (fish[i][2] == 0 && fish[i][3] == 0);
            }
          }
        }
        // The expected key alternates after every correct press, the freeing one included.
        expectedKey = expectedKey == 11 ? (byte) 12 : (byte) 11;
        GameCanvas.clearKeys();
      }
      limitUp = true;
    } else {
      // Free underwater the meter refills 20 a frame while that does not pass 100.
      if (yPlayer > surfaceY && airLevel + 20 <= 100) {
        airLevel += 20;
      }
      // A held key moves 14 and a chunk press 28; key 11 is left and 12 right.
      if (GameCanvas.isKeyDown((byte) 11)) {
        movePlayer(-14, 0);
      } else if (GameCanvas.isChunkActive((byte) 11)) {
        movePlayer(-28, 0);
      }
      if (GameCanvas.isKeyDown((byte) 12)) {
        movePlayer(14, 0);
      } else if (GameCanvas.isChunkActive((byte) 12)) {
        movePlayer(28, 0);
      }
      limitUp = false;
    }
    // limitUp keeps a held player from rising to the surface.
    handleVertical(limitUp);
  }

  /**
   * Key 7 moves up 15 when held or 30 when pressed and key 8 down by the same; when limited, a
   * rise must end strictly below the surface.
   */
  public static void handleVertical(boolean limitUp) {
    if (GameCanvas.isKeyDown((byte) 7) && (!limitUp || yPlayer - 15 > surfaceY)) {
      movePlayer(0, -15);
    } else if (GameCanvas.isChunkActive((byte) 7) && (!limitUp || yPlayer - 30 > surfaceY)) {
      movePlayer(0, -30);
    }
    if (GameCanvas.isKeyDown((byte) 8)) {
      movePlayer(0, 15);
    } else if (GameCanvas.isChunkActive((byte) 8)) {
      movePlayer(0, 30);
    }
  }

  /**
   * x changes only within 0..500 and y only within 0..bottomY; any call while free underwater
   * resets the exposure count.
   */
  public static void movePlayer(int dx, int dy) {
    if ((xPlayer + dx >= 0 || xPlayer + dx <= GameCanvas.gameWidth)
        && (dx > 0 && xPlayer + dx <= 500 || dx < 0 && xPlayer + dx >= 0)) {
      xPlayer += dx;
    }
    if (dy > 0 && yPlayer + dy <= bottomY || dy < 0 && yPlayer + dy >= 0) {
      yPlayer += dy;
    }
    if (yPlayer > surfaceY && !caught) {
      airTime = 0;
    }
  }

  public static void renderDive(Graphics g) {
    renderDiveBackground(g);
    renderWater(g);
    if (yPlayer > surfaceY && !caught) {
      renderBubbles(g);
    }
    renderFish(g);
    renderDiver(g);
    renderDiveBorders(g);
    if (caught) {
      renderPressHint(g);
    }
    GameEngine.drawOverlay(g);
  }

  /**
   * Shows '4' left of the player when key 11 is due and '6' right of him when key 12 is due.
   */
  public static void renderPressHint(Graphics g) {
    if (expectedKey == 11) {
      GameEngine.drawKeyPrompt(g, true, '4', 2, 0, xPlayer - 51, yPlayer - 64);
    } else {
      GameEngine.drawKeyPrompt(g, true, '6', 1, 0, xPlayer + 51, yPlayer - 64);
    }
  }

  /**
   * A fish holding the player is drawn two frames on, 5 or 6.
   */
  public static void renderFish(Graphics g) {
    for (int i = 0; i < 10; i++) {
      int frame;
      if (fishFlags[i][1]) {
        frame = fish[i][4] + 2;
      } else {
        frame = fish[i][4];
      }
      GameCanvas.drawVirtualFrame(g, 24, frame, fish[i][0], fish[i][1], 3);
    }
  }

  public static void renderBubbles(Graphics g) {
    GameCanvas.drawVirtualFrame(g, 48, bubbleFrame, xPlayer, yPlayer, 3);
  }

  public static void renderDiver(Graphics g) {
    GameCanvas.drawVirtualFrame(g, 25, 0, xPlayer, yPlayer, 33);
    // Converts the virtual position to pixels, x over 500 and y over 700.
    int x = xPlayer * GameCanvas.gameWidth / 500;
    int y = yPlayer * GameCanvas.gameHeight / 700;
    // Free underwater with the water short of the bottom, the meter 54 pixels above the player is
    // whole from 80; below that only the band of airLevel percent of its height ending at y - 54
    // stays, 20 pixels of a 40-pixel frame at 50. Otherwise the band starts a full frame height
    // above y - 54, and nothing is drawn at 20 or below.
    if (!caught && yPlayer > surfaceY && waterLevel <= bottomY - 127) {
      if (airLevel <= 79) {
        g.setClip(x - GameCanvas.getFrameWidth(49) / 2, y - 54 - GameCanvas.getFrameHeight(49) * airLevel / 100,
            GameCanvas.getFrameWidth(49), GameCanvas.getFrameHeight(49) * airLevel / 100);
        GameCanvas.drawFrame(g, 49, meterFrame, x, y - 54, 33);
        g.setClip(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        return;
      }
      GameCanvas.drawFrame(g, 49, meterFrame, x, y - 54, 33);
    } else if (airLevel >= 21) {
      g.setClip(x - GameCanvas.getFrameWidth(49) / 2, y - 54 - GameCanvas.getFrameHeight(49),
          GameCanvas.getFrameWidth(49), GameCanvas.getFrameHeight(49) * airLevel / 100);
      GameCanvas.drawFrame(g, 49, meterFrame, x, y - 54, 33);
      g.setClip(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
    }
  }

  public static void renderDiveBorders(Graphics g) {
    GameCanvas.drawFrame(g, 43, 0, 0, 0, 20);
    GameCanvas.drawFrame(g, 69, 0, GameCanvas.gameWidth, 0, 24);
    GameCanvas.drawFrame(g, 43, 1, 0, GameCanvas.gameHeight - 18, 36);
    GameCanvas.drawFrame(g, 69, 1, GameCanvas.gameWidth, GameCanvas.gameHeight - 18, 40);
  }

  /**
   * surface is waterLevel in pixels. Waves animate only on odd wave frames while the player is
   * free underwater or the dive is sinking, frames 1 and 3 drawing sprite 24's frames 1 and 2
   * every 32 pixels; otherwise the flat frame 0 is drawn. Everything below the line is then
   * filled.
   */
  public static void renderWater(Graphics g) {
    int surface = waterLevel * GameCanvas.gameHeight / 700;
    if ((!caught && yPlayer > surfaceY || sinking) && (caught && !sinking || (waveFrame & 1) != 0)) {
      switch (waveFrame) {
        case 1:
          for (int x = 0; x <= GameCanvas.gameWidth; x += 64) {
            GameCanvas.drawFrame(g, 24, 1, x, surface + 32, 36);
          }
          for (int x = 32; x <= GameCanvas.gameWidth; x += 64) {
            GameCanvas.drawFrame(g, 24, 1, x, surface + 32, 36);
          }
          break;
        case 3:
          for (int x = 0; x <= GameCanvas.gameWidth; x += 64) {
            GameCanvas.drawFrame(g, 24, 2, x, surface + 32, 36);
          }
          for (int x = 32; x <= GameCanvas.gameWidth; x += 64) {
            GameCanvas.drawFrame(g, 24, 2, x, surface + 32, 36);
          }
          break;
        default:
          break;
      }
    } else {
      for (int x = 0; x <= GameCanvas.gameWidth; x += 32) {
        GameCanvas.drawFrame(g, 24, 0, x, surface + 32, 36);
      }
    }
    g.setColor(16371559);
    g.fillRect(0, surface + 32, GameCanvas.gameWidth, GameCanvas.gameHeight - surface - 32);
  }

  public static void renderDiveBackground(Graphics g) {
    for (short y = 20; y <= GameCanvas.gameHeight; y += 20) {
      for (short x = 0; x < GameCanvas.gameWidth; x += 20) {
        GameCanvas.drawFrame(g, 70, 0, x, y, 36);
      }
    }
  }

  public static void resetLanes() {
    // Lanes lie one frame-28 width plus 1 apart and three are centred in the 500-unit width: a
    // spacing of 101 gives (500 - 303) >> 1 = 98.
    laneSpacing = GameCanvas.toVirtualX(GameCanvas.getFrameWidth(28)) + 1;
    lanesLeftX = (short) (500 - 3 * laneSpacing >> 1);
    carHeight = GameCanvas.toVirtualY(GameCanvas.getFrameHeight(28));
    launcherHeight = GameCanvas.toVirtualY(GameCanvas.getFrameHeight(29));
    carFullHeight = GameCanvas.toVirtualY(GameCanvas.getFrameHeight(28));
    launcherOffset = carHeight + launcherHeight - 57;
    currentLane = 0;
    raceState = 0;
    laneAction = 0;
    laneEndTimer = 1000;
    laneHintTimer = 150;
    laneHintFrame = 0;
    laneHintState = 2;
    if (GameScreen.screenKind != 7) {
      GameEngine.switchTrack(70, 0, (byte) 2);
    }
    // Lanes rest at 518; 48 + carHeight - 45 is the top limit and 232 + carHeight - 45 the hold
    // line, matching the white lines drawn at 48 and 232. With carHeight 100 those are 103 and
    // 287.
    laneBottom = 518;
    // launcherX for lane k is 306 + laneSpacing * k.
    launcherX = 306;
    for (int i = 0; i < 3; i++) {
      laneDone[i] = false;
      laneTrail[i] = 0;
      laneY[i] = 518;
      laneSpeed[i] = 13;
      laneBlink[i] = 0;
      laneState[i] = 0;
      laneWait[i] = 20000;
      lanePresses[i] = 0;
      laneHeat[i] = 0;
    }
    raceEndTime = 0L;
    raceScore = 0;
    lanesPopped = 0;
  }

  public static void loadLanes() {
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.drawFrameScaled(28, 670, 0, 7, 2);
    GameCanvas.loadImage(29, 671);
    GameCanvas.loadImage(17, 502);
    GameCanvas.loadImage(70, 645);
  }

  public static void unloadLanes(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(28);
    GameCanvas.unloadImage(29);
    GameCanvas.unloadImage(17);
    GameCanvas.unloadImage(70);
  }

  public static void updateLanes(int dt) {
    switch (raceState) {
      case 0:
        // Input sets laneAction, the pump may pop the current lane, the lanes move, switchLane
        // acts on the action left, and the hint timer runs last.
        handleLaneInput(dt);
        updatePump(dt);
        updateLaneStates(dt);
        switchLane();
        updateLaneHint(dt);
        break;
      case 1:
        laneEndTimer -= dt;
        if (laneEndTimer < 0) {
          GameCanvas.stopAllSounds();
          // One popped lane gives 2 * 100 / 3 = 66, none gives 100.
          raceScore = (3 - lanesPopped) * 100 / 3;
          GameCanvas.clearKeys();
          if (GameScreen.screenKind != 7) {
            GameScreen.saveState();
            GameScreen.goTo(14, 26, false);
            break;
          }
          GameEngine.finished = true;
        }
        break;
      default:
        break;
    }
    GameEngine.tick(dt);
  }

  public static void handleLaneInput(int dt) {
    if (GameCanvas.isChunkActive((byte) 4)) {
      // Key 4 works only on a lane that is not out (4) or popped (5, 6).
      if (laneState[currentLane] != 5 && laneState[currentLane] != 4 && laneState[currentLane] != 6) {
        if (laneY[currentLane] > 48 + carHeight - 45) {
          if (laneBlink[currentLane] != 1) {
            laneBlink[currentLane] = 0;
          }
          laneState[currentLane] = 1;
          laneAction = 3;
          // The push of laneSpeed is cut to stop on the top limit, or on the hold line if it would
          // cross it, and is 13 otherwise: with limits 103 and 287 a lane at 295 moves 8.
          if (laneY[currentLane] - laneSpeed[currentLane] < 48 + carHeight - 45) {
            laneSpeed[currentLane] = laneY[currentLane] - (48 + carHeight - 45);
          } else if (laneY[currentLane] - laneSpeed[currentLane] < 232 + carHeight - 45
              && laneY[currentLane] > 232 + carHeight - 45) {
            laneSpeed[currentLane] = laneY[currentLane] - (232 + carHeight - 45);
          } else {
            laneSpeed[currentLane] = 13;
          }
          // Only presses on this lane count towards overheating; other lanes' counts are cleared.
          lanePresses[currentLane]++;
          for (int i = 0; i < 3; i++) {
            if (i != currentLane) {
              lanePresses[i] = 0;
            }
          }
          if (laneHintState == 2) {
            laneHintState = 1;
          }
        } else {
          // Pressing at the top limit puts the lane out, lowers the pulse by pulseStep * 5 / 3 and
          // asks switchLane to move away, left from lane 2 and right otherwise.
          laneState[currentLane] = 4;
          GameEngine.adjustPulse(-(GameEngine.pulseStep * 5) / 3);
          laneAction = currentLane == 2 ? (byte) 1 : (byte) 2;
        }
        // Release delay: a roll of 0..9 gives 2 dt for 0-1, 3 for 2-6, 4 for 7-8 and 5 for 9, at
        // least two frame times; dt 50 and roll 4 give 150 ms.
        int roll = Math.abs(GameScreen.rng.nextInt() % 10);
        pressDelay = dt * (2 + (roll < 2 ? 0 : roll < 7 ? 1 : roll < 9 ? 2 : 3));
        if (pressDelay < minPressDelay) {
          pressDelay = minPressDelay;
        }
        return;
      }
      laneAction = 0;
      return;
    }
    // Keys 11 and 12 only request a lane change.
    if (GameCanvas.isChunkActive((byte) 11)) {
      laneAction = 1;
      return;
    }
    if (GameCanvas.isChunkActive((byte) 12)) {
      laneAction = 2;
      return;
    }
    // Without a press, once the delay runs out a lane above the bottom starts falling with a step
    // cut to land on the bottom or the hold line; a lane still in its delay or at the bottom is
    // marked 7.
    if (laneState[currentLane] != 4 && laneState[currentLane] != 5 && laneState[currentLane] != 6
        && laneState[currentLane] != 3) {
      pressDelay -= dt;
      if (laneY[currentLane] < laneBottom && pressDelay < 0) {
        if (laneState[currentLane] != 2) {
          laneState[currentLane] = 2;
          if (laneY[currentLane] + laneSpeed[currentLane] > laneBottom) {
            laneSpeed[currentLane] = laneBottom - laneY[currentLane];
          } else if (laneY[currentLane] + laneSpeed[currentLane] > 232 + carHeight - 45
              && laneY[currentLane] < 232 + carHeight - 45) {
            laneSpeed[currentLane] = 232 + carHeight - 45 - laneY[currentLane];
          } else {
            laneSpeed[currentLane] = 13;
          }
        }
        laneAction = 4;
        return;
      }
      laneAction = 0;
      laneState[currentLane] = 7;
    }
  }

  public static void switchLane() {
    switch (laneAction) {
      // Moves to the nearest lane on the left that is not in state 4 or 6, setting the lane left
      // behind falling if it was pushed or waiting. If none is free the action turns into a right
      // move for the next frame; case 2 mirrors this.
      case 1: {
        int previous = currentLane;
        if (currentLane > 0) {
          if (laneState[currentLane] == 1 || laneState[currentLane] == 7) {
            laneState[currentLane] = 2;
          }
          for (int i = currentLane - 1; i > -1; i--) {
            if (laneState[i] != 4 && laneState[i] != 6) {
              currentLane = i;
              launcherX = 306 + laneSpacing * currentLane;
              break;
            }
          }
        }
        if (laneState[currentLane] == 2) {
          laneAction = 4;
        } else if (laneState[currentLane] != 6) {
          laneAction = 0;
        }
        if (currentLane == previous) {
          laneAction = 2;
        }
        return;
      }
      case 2: {
        int previous = currentLane;
        if (currentLane < 2) {
          if (laneState[currentLane] == 1 || laneState[currentLane] == 7) {
            laneState[currentLane] = 2;
          }
          for (int i = currentLane + 1; i < 3; i++) {
            if (laneState[i] != 4 && laneState[i] != 6) {
              currentLane = i;
              launcherX = 306 + laneSpacing * currentLane;
              break;
            }
          }
        }
        if (laneState[currentLane] != 2 && laneState[currentLane] != 5) {
          if (laneState[currentLane] != 6) {
            laneAction = 0;
          }
        } else {
          laneAction = 4;
        }
        if (currentLane == previous) {
          laneAction = 1;
        }
        return;
      }
      default:
        return;
    }
  }

  public static void updateLaneStates(int dt) {
    for (int i = 0; i < 3; i++) {
      switch (laneState[i]) {
        case 1:
          // Pushing uses the current lane's step; state 1 is set only on the current lane, and
          // switchLane turns it into falling when the player leaves.
          moveLane(i, -laneSpeed[currentLane]);
          // Landing exactly on the hold line holds the lane for 20000 ms and sends the player to a
          // neighbouring lane.
          if (laneY[i] == 232 + carHeight - 45) {
            laneWait[i] = 20000;
            laneState[i] = 3;
            laneBlink[i] = 0;
            if (i == 2) {
              laneAction = 1;
              continue;
            }
            laneAction = 2;
            continue;
          }
          // While a lane is pushed above the hold line, each frame the first other lane resting at
          // the bottom, not popped and below 6 heat gains 1.
          if (laneY[i] < 232 + carHeight - 45) {
            for (int j = 0; j < 3; j++) {
              if (i != j && laneState[j] != 5 && laneState[j] != 6 && laneY[j] >= laneBottom && laneHeat[j] < 6) {
                laneHeat[j]++;
                break;
              }
            }
          }
          continue;
        case 2:
          if (laneY[i] == 232 + carHeight - 45) {
            laneWait[i] = 20000;
            laneState[i] = 3;
            if (i == currentLane) {
              laneAction = 0;
            }
          } else if (laneY[i] < laneBottom) {
            // Falling accelerates by 6 a frame, the step cut to land on the hold line or the
            // bottom.
            if (laneY[i] + laneSpeed[i] > laneBottom) {
              laneSpeed[i] = laneBottom - laneY[i];
            } else if (laneY[i] + laneSpeed[i] >= 232 + carHeight - 45 && laneY[i] < 232 + carHeight - 45) {
              laneSpeed[i] = 232 + carHeight - 45 - laneY[i];
            } else {
              laneSpeed[i] += 6;
            }
            moveLane(i, laneSpeed[i]);
          } else {
            laneState[i] = 0;
            if (i == currentLane) {
              laneAction = 0;
            }
          }
          if (i == currentLane) {
            laneHintState = 2;
          }
          laneBlink[i] = 0;
          continue;
        case 3:
          // A held lane falls again at 13 once its 20000 ms run out.
          laneWait[i] -= dt;
          if (laneWait[i] < 0) {
            laneSpeed[i] = 13;
            laneState[i] = 2;
            moveLane(i, laneSpeed[i]);
          }
          continue;
        case 4: {
          laneBlink[i] = 0;
          // An out lane ends the race once every other lane is out too.
          boolean othersOut = true;
          for (int j = 0; j < 3; j++) {
            if (i != j && laneState[j] != 4) {
              othersOut = false;
            }
          }
          if (othersOut) {
            break;
          }
          continue;
        }
        case 5:
          // A popped lane falls, accelerating by 13 a frame, to the bottom, then becomes 6 and the
          // player is moved on.
          if (laneY[i] < laneBottom) {
            if (laneY[i] + laneSpeed[i] + 13 > laneBottom) {
              laneSpeed[i] = laneBottom - laneY[i];
            } else {
              laneSpeed[i] += 13;
            }
            moveLane(i, laneSpeed[i]);
            if (i == currentLane) {
              laneAction = 4;
            }
            continue;
          }
          laneState[i] = 6;
          if (i == currentLane && currentLane == 2) {
            laneAction = 1;
            continue;
          }
          laneAction = 2;
          continue;
        case 6: {
          // Ends the race once every other lane is 4 or 6; with case 4 this ends it as soon as all
          // three lanes are in state 4 or 6.
          boolean allDone = true;
          boolean allOut = true;
          for (int j = 0; j < 3; j++) {
            if (j != i && laneState[j] != 6) {
              allDone = false;
              if (laneState[j] != 4) {
                allOut = false;
              }
            }
          }
          if (!allDone && !allOut) {
            continue;
          }
          break;
        }
        default:
          continue;
      }
      raceState = 1;
      raceEndTime = GameEngine.getTime();
    }
  }

  public static void updatePump(int dt) {
    // At the bottom the window is reset to 13 updates of dt, at least 800 ms: dt 50 gives 650,
    // raised to 800.
    if (laneY[currentLane] >= laneBottom) {
      pumpTimer = dt * 13;
      if (pumpTimer < minPumpTime) {
        pumpTimer = minPumpTime;
      }
    } else {
      pumpTimer -= dt;
      if (pumpTimer < 0) {
        pumpTimer = dt * 13;
        if (pumpTimer < minPumpTime) {
          pumpTimer = minPumpTime;
        }
        // More than 4 presses in one window raise heat by 1. Such a window starts the warning
        // blink while the lane is not blinking and heat is below 12, and one that finds heat at 12
        // or more pops the lane: lanesPopped grows, the pulse rises by pulseStep * 10 / 3 and the
        // screen shakes.
        if (lanePresses[currentLane] > 4) {
          if (laneBlink[currentLane] != 1 && laneHeat[currentLane] < 12) {
            laneBlink[currentLane] = 1;
          } else if (laneHeat[currentLane] >= 12) {
            laneState[currentLane] = 5;
            lanesPopped++;
            laneAction = 4;
            GameEngine.adjustPulse(GameEngine.pulseStep * 10 / 3);
            GameEngine.shake(400);
            GameCanvas.vibrate(1000);
          }
          laneHeat[currentLane]++;
        }
        lanePresses[currentLane] = 0;
      }
    }
  }

  /**
   * State 1 shows the pressed frame for 150 ms, then hides the prompt (0); state 2 shows the idle
   * frame.
   */
  public static void updateLaneHint(int dt) {
    switch (laneHintState) {
      case 1:
        laneHintFrame = 1;
        laneHintTimer -= dt;
        if (laneHintTimer < 0) {
          laneHintState = 0;
          laneHintTimer = 150;
        }
        break;
      case 2:
        laneHintFrame = 0;
        break;
      default:
        break;
    }
  }

  /**
   * laneTrail moves opposite to laneY, so while above 0 it equals 518 - laneY: a 13-unit push from
   * 518 gives 505 and 13.
   */
  public static void moveLane(int lane, int distance) {
    laneTrail[lane] -= distance;
    laneY[lane] += distance;
    if (laneTrail[lane] < 0) {
      laneTrail[lane] = 0;
    }
  }

  public static void renderLanes(Graphics g) {
    renderLanesBackground(g);
    g.setColor(255, 255, 255);
    int width = 40;
    // Dashes 40 units long every 62 across the lane block at y 48 and 232, the last trimmed to the
    // block's edge.
    for (int x = lanesLeftX; x < 500 - lanesLeftX; x += 62) {
      if (x + width > 500 - lanesLeftX) {
        width = 500 - lanesLeftX - x;
      }
      GameCanvas.fillVirtualRect(g, x, 48, width, 9);
      GameCanvas.fillVirtualRect(g, x, 232, width, 9);
    }
    renderLaneCars(g);
    renderLauncher(g);
    renderLaneHint(g);
    GameEngine.drawOverlay(g);
  }

  public static void renderLanesBackground(Graphics g) {
    for (int y = 0; y <= GameCanvas.gameHeight; y += 32) {
      for (int x = 0; x < GameCanvas.gameWidth; x += 32) {
        GameCanvas.drawFrame(g, 17, 0, x, y, 20);
      }
    }
  }

  /**
   * Per lane column, popped lanes draw frame-70 pieces along the risen distance, one per
   * carHeight; others draw frame-28 pieces, a base at 620 and a head at laneY, their frames
   * shifted by the blink flag and by 3 once heat reaches 6.
   */
  public static void renderLaneCars(Graphics g) {
    int lane = 0;
    for (int x = lanesLeftX; x < lanesLeftX + laneSpacing * 3; x += laneSpacing) {
      byte blink = laneBlink[lane];
      int heat = 0;
      if (laneHeat[lane] >= 6) {
        heat = 3;
      }
      int pieces = Math.abs(laneTrail[lane] / carHeight) + 1;
      if ((laneState[lane] == 5 || laneState[lane] == 6) && laneTrail[lane] > 0) {
        for (int p = 0; p < pieces; p++) {
          GameCanvas.drawVirtualFrame(g, 70, 0, x, 620 - laneTrail[lane] + carHeight * p, 36);
        }
      }
      if (laneState[lane] != 5 && laneState[lane] != 6) {
        if (carFullHeight - laneTrail[lane] < carHeight) {
          for (int p = 0; p < pieces; p++) {
            GameCanvas.drawVirtualFrame(g, 28, 7 + blink + heat, x, 620 - laneTrail[lane] + carHeight * p - 3, 36);
          }
        }
        GameCanvas.drawVirtualFrame(g, 28, 9 + blink * -7 + heat, x, 620, 36);
        GameCanvas.drawVirtualFrame(g, 28, 0 + blink + heat, x, laneY[lane], 36);
      } else {
        GameCanvas.drawVirtualFrame(g, 28, 13, x, 620, 36);
        GameCanvas.drawVirtualFrame(g, 28, 6, x, laneY[lane], 36);
      }
      lane++;
    }
  }

  /**
   * Two chains of frame 64 run from the launcher to the right edge, stepping 9 right and 3 up and
   * 7 right and 5 up, then the launcher is drawn on the current lane.
   */
  public static void renderLauncher(Graphics g) {
    int x = GameCanvas.toScreenX(launcherX + 7);
    int y = GameCanvas.toScreenY(laneY[currentLane] - launcherOffset) + 9;
    while (x < GameCanvas.gameWidth + 12) {
      GameCanvas.drawFrame(g, 64, 3, x, y, 24);
      x += 9;
      y -= 3;
    }
    int x2 = GameCanvas.toScreenX(launcherX + 7);
    int y2 = GameCanvas.toScreenY(laneY[currentLane] - launcherOffset) - 4;
    while (x2 < GameCanvas.gameWidth + 12) {
      GameCanvas.drawFrame(g, 64, 2, x2, y2, 24);
      x2 += 7;
      y2 -= 5;
    }
    GameCanvas.drawVirtualFrame(g, 29, 0, launcherX, laneY[currentLane] - launcherOffset, 24);
  }

  public static void renderLaneHint(Graphics g) {
    if (laneHintState != 0) {
      GameEngine.drawKeyPrompt(g, true, '5', 4, laneHintFrame, launcherX - 124,
          laneY[currentLane] - launcherOffset + 32 - 13);
    }
  }

  public static void resetRunners() {
    if (GameScreen.screenKind != 7) {
      GameEngine.switchTrack(70, 0, (byte) 2);
    }
    currentRunner = 0;
    runState = 0;
    runnerEndTimer = 1000;
    runnerHintState = 2;
    // Row spacing and chain segment width come from frames 46 and 40 in virtual units.
    rowSpacing = GameCanvas.toVirtualY(GameCanvas.getFrameHeight(46)) - 30;
    segmentWidth = GameCanvas.toVirtualX(GameCanvas.getFrameWidth(40));
    runnerHintTimer = 150;
    runnerHintFrame = 0;
    for (int i = 0; i < 4; i++) {
      runnerX[i] = 0;
      runnerDone[i] = false;
      runnerAux[i] = 0;
      // Runners start at x 0 with a step of 20; 497 is the far limit and 248 the hold mark drawn
      // as the dashes at x 248.
      runnerSpeed[i] = 20;
      runnerBlink[i] = 0;
      runnerState[i] = 0;
      runnerWait[i] = 10000;
      runnerStart[i] = 0;
      runnerPresses[i] = 0;
      runnerHeat[i] = 0;
      runnerLimit[i] = 497;
      runnerStopX[i] = 0;
    }
    runEnergy = 100;
    runEndTime = 0L;
  }

  public static void loadRunners() {
    GameCanvas.loadImage(17, 502);
    GameCanvas.drawFrameScaled(23, 508, 0, 5, 3);
    GameCanvas.loadImage(21, 506);
    GameCanvas.drawFrameScaled(40, 690, 0, 8, 2);
    GameCanvas.loadScaledImage(46, 692, 0, 1);
    GameCanvas.loadScaledImage(47, 693, 0, 2);
  }

  public static void unloadRunners(boolean keep) {
    if (!keep) {
      GameCanvas.unloadImage(23);
      GameCanvas.unloadImage(21);
    }
    GameCanvas.unloadImage(17);
    GameCanvas.unloadImage(40);
    GameCanvas.unloadImage(46);
    GameCanvas.unloadImage(47);
  }

  public static void updateRunners(int dt) {
    switch (runState) {
      case 0:
        handleRunnerInput(dt);
        updateRunnerPump(dt);
        updateRunnerStates(dt);
        updateRunnerHint(dt);
        break;
      case 1:
        runnerEndTimer -= dt;
        if (runnerEndTimer < 0) {
          GameCanvas.stopAllSounds();
          GameCanvas.clearKeys();
          if (GameScreen.screenKind != 7) {
            GameScreen.saveState();
            GameScreen.goTo(14, 26, false);
            break;
          }
          GameEngine.finished = true;
        }
        break;
      default:
        break;
    }
    GameEngine.tick(dt);
  }

  public static void handleRunnerInput(int dt) {
    if (GameCanvas.isChunkActive((byte) 4)) {
      if (runnerState[currentRunner] != 5 && runnerState[currentRunner] != 4 && runnerState[currentRunner] != 6) {
        if (runnerX[currentRunner] < 497) {
          if (runnerBlink[currentRunner] != 1) {
            runnerBlink[currentRunner] = 0;
          }
          runnerState[currentRunner] = 1;
          // The step is cut to stop at 497, or on 248 if it would cross it: with a step of 20 and
          // the runner at 235 it becomes 13.
          if (runnerX[currentRunner] + 20 > 497) {
            runnerSpeed[currentRunner] = 497 - runnerX[currentRunner];
          } else if (runnerX[currentRunner] + runnerSpeed[currentRunner] > 248 && runnerX[currentRunner] < 248) {
            runnerSpeed[currentRunner] = 248 - runnerX[currentRunner];
          } else {
            runnerSpeed[currentRunner] = 20;
          }
          runnerPresses[currentRunner]++;
          for (int i = 0; i < 4; i++) {
            if (i != currentRunner) {
              runnerPresses[i] = 0;
            }
          }
          if (runnerHintState == 2) {
            runnerHintState = 1;
          }
        } else {
          // Pressing at 497 puts the runner out, lowers the pulse by pulseStep * 5 / 4 and takes
          // the next runner.
          runnerState[currentRunner] = 4;
          GameEngine.adjustPulse(-(GameEngine.pulseStep * 5) / 4);
          nextRunner();
        }
        // Same release delay draw as the lanes, with minRunnerDelay as floor.
        int roll = Math.abs(GameScreen.rng.nextInt() % 10);
        runnerDelay = dt * (2 + (roll < 2 ? 0 : roll < 7 ? 1 : roll < 9 ? 2 : 3));
        if (runnerDelay < minRunnerDelay) {
          runnerDelay = minRunnerDelay;
        }
      }
    } else if (runnerState[currentRunner] != 4 && runnerState[currentRunner] != 5 && runnerState[currentRunner] != 6
        && runnerState[currentRunner] != 3) {
      // Without a press, once the delay expires a runner past its start returns with a step cut to
      // stop at the start or 248; otherwise it is marked 7.
      runnerDelay -= dt;
      if (runnerX[currentRunner] > runnerStart[currentRunner] && runnerDelay < 0) {
        if (runnerState[currentRunner] != 2) {
          runnerState[currentRunner] = 2;
          if (runnerX[currentRunner] - runnerSpeed[currentRunner] < runnerStart[currentRunner]) {
            runnerSpeed[currentRunner] = runnerX[currentRunner] - runnerStart[currentRunner];
          } else if (runnerX[currentRunner] - runnerSpeed[currentRunner] < 248 && runnerX[currentRunner] > 248) {
            runnerSpeed[currentRunner] = runnerX[currentRunner] - 248;
          } else {
            runnerSpeed[currentRunner] = 20;
          }
        }
      } else {
        runnerState[currentRunner] = 7;
      }
    }
  }

  public static void updateRunnerStates(int dt) {
    for (int i = 0; i < 4; i++) {
      switch (runnerState[i]) {
        case 1:
          // Moves the current runner by this runner's step; state 1 is set only on the current
          // runner, and reaching 248 exactly holds it for 10000 ms.
          moveRunner(currentRunner, runnerSpeed[i]);
          if (runnerX[i] == 248) {
            runnerWait[i] = 10000;
            runnerState[i] = 3;
            runnerBlink[i] = 0;
          }
          continue;
        case 2:
          if (runnerX[i] == 248) {
            runnerWait[i] = 10000;
            runnerState[i] = 3;
          } else if (runnerX[i] > runnerStart[currentRunner]) {
            if (runnerX[i] - runnerSpeed[i] < runnerStart[currentRunner]) {
              runnerSpeed[i] = runnerX[i] - runnerStart[currentRunner];
            } else if (runnerX[i] - runnerSpeed[i] <= 248 && runnerX[i] > 248) {
              runnerSpeed[i] = runnerX[i] - 248;
            } else {
              runnerSpeed[i] += 10;
            }
            moveRunner(i, -runnerSpeed[i]);
          } else {
            runnerState[i] = 0;
          }
          if (i == currentRunner) {
            runnerHintState = 2;
          }
          runnerBlink[i] = 0;
          continue;
        case 3:
          runnerWait[i] -= dt;
          if (runnerWait[i] < 0) {
            runnerSpeed[i] = 20;
            runnerState[i] = 2;
            moveRunner(i, -runnerSpeed[i]);
          }
          continue;
        case 4:
          runnerBlink[i] = 0;
          if (i == 3) {
            break;
          }
          continue;
        case 5:
          if (runnerX[i] < 527) {
            runnerSpeed[i] += 20;
            moveRunner(i, runnerSpeed[i]);
            continue;
          }
          runnerState[i] = 6;
          nextRunner();
          continue;
        case 6: {
          boolean allDone = true;
          boolean allOut = true;
          for (int j = 0; j < 4; j++) {
            if (j != i && runnerState[j] != 6) {
              allDone = false;
              if (runnerState[j] != 4) {
                allOut = false;
              }
            }
          }
          if (!allDone && !allOut) {
            continue;
          }
          break;
        }
        default:
          continue;
      }
      runState = 1;
      runEndTime = GameEngine.getTime();
    }
  }

  public static void nextRunner() {
    if (currentRunner < 3) {
      if (runnerState[currentRunner] == 1 || runnerState[currentRunner] == 7) {
        runnerState[currentRunner] = 2;
      }
      for (int i = currentRunner + 1; i < 4; i++) {
        if (runnerState[i] != 4 && runnerState[i] != 6) {
          currentRunner = i;
          return;
        }
      }
    }
  }

  public static void updateRunnerPump(int dt) {
    if (runnerX[currentRunner] <= runnerStart[currentRunner]) {
      runnerPumpTimer = dt * 13;
      if (runnerPumpTimer < 800) {
        runnerPumpTimer = 800;
      }
    } else {
      runnerPumpTimer -= dt;
      if (runnerPumpTimer < 0) {
        runnerPumpTimer = dt * 13;
        if (runnerPumpTimer < 800) {
          runnerPumpTimer = 800;
        }
        if (runnerPresses[currentRunner] > 4) {
          if (runnerBlink[currentRunner] != 1 && runnerHeat[currentRunner] < 4) {
            if (runnerX[currentRunner] > GameCanvas.getFrameWidth(46)) {
              runnerBlink[currentRunner] = 1;
            }
          } else if (runnerHeat[currentRunner] >= 4) {
            runnerState[currentRunner] = 5;
            runEnergy -= 25;
            GameEngine.adjustPulse(GameEngine.pulseStep * 10 / 4);
            GameEngine.shake(400);
            runnerStopX[currentRunner] = runnerX[currentRunner];
            GameCanvas.vibrate(1000);
          }
          runnerHeat[currentRunner]++;
        }
        runnerPresses[currentRunner] = 0;
      }
    }
  }

  public static void updateRunnerHint(int dt) {
    switch (runnerHintState) {
      case 1:
        runnerHintFrame = 1;
        runnerHintTimer -= dt;
        if (runnerHintTimer < 0) {
          runnerHintState = 0;
          runnerHintTimer = 150;
        }
        break;
      case 2:
        runnerHintFrame = 0;
        break;
      default:
        break;
    }
  }

  public static void renderRunners(Graphics g) {
    renderRunnersBackground(g);
    renderRoadPath(g);
    g.setColor(255, 255, 255);
    for (int y = 131; y < 557; y += 70) {
      GameCanvas.fillVirtualRect(g, 248, y, 10, 40);
    }
    renderRunnerRows(g);
    GameEngine.drawOverlay(g);
    renderRunnerHint(g);
  }

  public static void renderRunnersBackground(Graphics g) {
    for (short y = 0; y <= GameCanvas.gameHeight; y += 32) {
      for (short x = 0; x < GameCanvas.gameWidth; x += 32) {
        GameCanvas.drawFrame(g, 17, 0, x, y, 20);
      }
    }
  }

  public static void renderRunnerRows(Graphics g) {
    int runner = 0;
    for (int y = 255; y < 255 + rowSpacing * 4; y += rowSpacing) {
      if (runner <= currentRunner) {
        if (runnerState[runner] != 5 && runnerState[runner] != 6) {
          int frame = 7;
          if (runnerBlink[runner] == 1) {
            frame += 8;
          }
          int pieces = runnerX[runner] / segmentWidth + 2;
          if (pieces > 8) {
            pieces = 8;
          }
          for (int p = 0; p < pieces; p++) {
            GameCanvas.drawVirtualFrame(g, 40, frame - p, runnerX[runner] - segmentWidth * (p + 1) + 2, y, 36);
          }
        } else {
          int pieces = runnerStopX[runner] / segmentWidth + 2;
          if (pieces > 8) {
            pieces = 8;
          }
          for (int p = 0; p < pieces; p++) {
            GameCanvas.drawVirtualFrame(g, 40, 7 - p, runnerStopX[runner] - segmentWidth * (p + 1), y, 36);
          }
          GameCanvas.drawVirtualFrame(g, 47, 0, runnerStopX[runner], y - 14, 36);
          GameCanvas.drawVirtualFrame(g, 47, 1, runnerX[runner] - segmentWidth, y - 14, 36);
        }
        if (runner == currentRunner) {
          GameCanvas.drawVirtualFrame(g, 46, 0, runnerX[runner], y - 14, 36);
        }
        runner++;
      }
    }
  }

  public static void renderRoadPath(Graphics g) {
    for (int i = 0; i < roadPath.length - 1; i++) {
      for (int dx = 0; dx < 41; dx++) {
        if (dx < 15) {
          g.setColor(13994873);
        } else {
          g.setColor(16768705);
        }
        GameCanvas.drawVirtualLine(g, roadPath[i][0] + dx, roadPath[i][1], roadPath[i + 1][0] + dx, roadPath[i + 1][1]);
      }
      g.setColor(6763008);
      GameCanvas.drawVirtualLine(g, roadPath[i][0] + 16, roadPath[i][1], roadPath[i + 1][0] + 16, roadPath[i + 1][1]);
    }
  }

  public static void renderRunnerHint(Graphics g) {
    if (runnerHintState != 0) {
      GameEngine.drawKeyPrompt(g, true, '5', 1, runnerHintFrame, runnerX[currentRunner] + 102,
          255 + rowSpacing * currentRunner - 79);
    }
  }

  public static void moveRunner(int runner, int distance) {
    runnerX[runner] += distance;
  }

  /** Starts following the given points from index start; mode 1 reverses the points at each end. */
  public static void startPath(short[][] points, int start, byte mode) {
    path = points;
    segmentIndex = (short) (start - 1);
    nextIndex = (short) start;
    pathMode = mode;
    movingX = true;
    movingY = true;
    pathX = path[start][0];
    pathY = path[start][1];
    advancePath();
  }

  public static void advancePath() {
    segmentIndex++;
    // When the last point is reached with mode 1, the array is reversed and segmentIndex wraps to
    // 0, so the walk turns back along the same points. Any other mode takes the segment from the
    // end back to point 0; this is what closes the loop of sampleCurve, whose first and last
    // points are not equal.
    if (segmentIndex == path.length - 1) {
      if (pathMode == 1) {
        reversePath();
        segmentIndex = 0;
      }
    } else if (segmentIndex == path.length) {
      segmentIndex = 0;
    }
    nextIndex = (short) ((segmentIndex + 1) % path.length);
    int dirY = path[nextIndex][1] > path[segmentIndex][1] ? 1 : -1;
    stepCounter = 0;
    movingX = true;
    movingY = true;
    short dx = (short) (path[nextIndex][0] - path[segmentIndex][0]);
    short dy = (short) (path[nextIndex][1] - path[segmentIndex][1]);
    if (Math.abs(dx) > Math.abs(dy)) {
      mainAxis = 0;
      if (dy == 0) {
        movingY = false;
        stepRatio = dx;
        stepY = 0;
      } else {
        stepRatio = (short) (dx / Math.abs(dy));
        stepY = (short) dirY;
      }
      if (dx < 0) {
        stepX = -1;
      } else {
        stepX = 1;
      }
    } else {
      mainAxis = 1;
      if (dx == 0) {
        movingX = false;
        stepRatio = dy;
        stepX = 0;
      } else {
        stepRatio = (short) (dy / Math.abs(dx));
        stepX = dx < 0 ? (short) -1 : (short) 1;
      }
      stepY = (short) dirY;
    }
    stepRatio = (short) Math.abs(stepRatio);
    stepCounter = 0;
  }

  public static void stepPath() {
    if (mainAxis == 0) {
      if (pathX == path[nextIndex][0]) {
        movingX = false;
      }
      if (movingX) {
        pathX += stepX;
        stepCounter = (short) (stepCounter + 1);
      } else {
        stepCounter = stepRatio;
      }
      if (stepCounter == stepRatio && movingY) {
        pathY += stepY;
        stepCounter = 0;
        if (pathY == path[nextIndex][1]) {
          movingY = false;
        }
      }
    } else {
      if (pathY == path[nextIndex][1]) {
        movingY = false;
      }
      if (movingY) {
        pathY += stepY;
        stepCounter = (short) (stepCounter + 1);
      } else {
        stepCounter = stepRatio;
      }
      if (stepCounter == stepRatio && movingX) {
        pathX += stepX;
        if (pathX == path[nextIndex][0]) {
          movingX = false;
        }
        stepCounter = 0;
      }
    }
    if (!movingY && !movingX) {
      advancePath();
    }
  }

  public static void reversePath() {
    short[][] reversed = new short[path.length][2];
    System.arraycopy(path, 0, reversed, 0, path.length);
    int j = 0;
    for (int i = path.length - 1; i > -1; i--) {
      reversed[j] = path[i];
      j++;
    }
    path = reversed;
  }
}
