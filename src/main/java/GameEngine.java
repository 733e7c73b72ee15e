/*
 * Runs a scripted scene engine and an order-taking mini-game session, all held in static state
 * shared across calls. setKind reads a script resource into scriptData, and loadLevel starts it.
 * Each frame, isFinished steps the current node: text pages, a menu, a wait for a press, or an end
 * node that sets result. handleInput dispatches on screenId: the opening script, the per-item task
 * loop in updateBattle, and a save-and-leave screen that writes records 2 to 5 through GameCanvas
 * buffer calls. One static avatar instance holds a 19-byte appearance state, which applyOption
 * maps to image slots 100 to 118, so createAvatar must run before any static avatar wrapper. A
 * monitor tracks a level value in zones and animates a waveform trace.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
  /**
   * Script table for the running scene. Entry 0 is a header: its row 0 starts with the item-list
   * capacity and its row 1 holds the starting items. Every later entry is a node whose row 0
   * begins with the node type and the id of the node to enter next.
   */
  private static short[][][] levelTable;
  /**
   * Id of the node that isFinished enters once advance is set. enterNode loads it from the node
   * header, and navigateMenu overwrites it with the chosen option's target.
   */
  private static short nodeId;
  /**
   * Set by an end node. Once true, isFinished keeps returning true without touching the script
   * until loadLevel clears it.
   */
  private static boolean finished;
  /**
   * Copied from row 1 of the end node; navigateOptions maps it to a choice. It stays -1 until a
   * script reaches an end node.
   */
  public static short result;
  private static short[][] currentNode;
  /**
   * Drives processNode: 0 steps through text rows, 1 runs a menu, 2 waits for a press, 3 ends the
   * script. Any other value makes the node do nothing.
   */
  public static short nodeType;
  /**
   * Set when the current node is done. The next isFinished call enters nodeId and then processes
   * the new node in that same call.
   */
  public static boolean advance;
  /**
   * Item/count pairs taken from a menu node's header past index 1. drawOrderSummary shows them
   * beside itemList, and they are dropped once a menu option is committed.
   */
  public static short[] extraItems;
  /**
   * Row of the text node currently shown; it starts at 1 because row 0 is the node header.
   */
  private static byte stepIndex;
  /**
   * First cell of the shown text row. drawDialog picks the box colours and the arrow side from
   * whether it is 0.
   */
  public static byte sceneKind;
  public static String label;
  /**
   * Highlighted option in a menu node, kept within 0..subCount-1. It is -1 for nodes that are not
   * menus.
   */
  public static byte subIndex;
  public static byte subCount;
  /**
   * Cells 1 and 2 of each menu row. Both arrays have three slots, so a menu node can hold at most
   * three options; values holds the text ids drawn as the option rows.
   */
  public static byte[] counts;
  public static short[] values;
  /**
   * Read from row 1 of a wait node. pendingId is the single text row drawn under the panel.
   * pendingFlag chooses which panel drawDialog draws, and navigateOptions treats the value 0 as a
   * one-shot trigger for applyPairs.
   */
  public static short pendingId;
  public static byte pendingFlag;
  /**
   * Flat (item, count) pairs, padded with -1 up to the capacity from the script header. itemLength
   * counts the filled entries, and only that prefix reaches getItemBytes.
   */
  public static short[] itemList;
  public static byte itemLength;
  /**
   * Colour rows used for option 16. Row 0 is the source set and row state[17] the replacement set
   * handed to addTransparentColors.
   */
  public static int[][] paletteTable;
  /**
   * The same arrangement for option 8, with the replacement row chosen by state[18].
   */
  public static int[][] altPalettes;
  /**
   * 19-byte appearance state. Index 0 selects the animation sequence set, indices 1 to 16 choose
   * images (-1 means none), and indices 17 and 18 choose colour rows.
   */
  public byte[] state;
  /**
   * Added to the sequence index in setStage, with 5 more added when state[0] is 1.
   */
  public byte stage;
  public SpriteAnimator animator;
  /**
   * Default 19-byte state for each mode; loadSet copies row mode when no state is supplied.
   */
  public static byte[][] defaultStates;
  /**
   * Per mode, the bytes that replaceListEntry writes into record 3 in place of that mode's entry. A row
   * starting with -1 makes applyReward's sessionOutcome 2 branch clear the entry instead.
   */
  public static byte[][] slotMap;
  /**
   * Per key, row 0 lists the state slots to update and row j+1 is the lookup table for slot j.
   * applyPairs reads it at (current+1)*2 plus 0 or 1, so a current value of -1 maps to the first
   * pair.
   */
  public static byte[][][] transitions;
  public static short[] iconIds;
  public static byte[] rowIndex;
  public static byte[] levelIndex;
  /**
   * Rows of [upper bound, value, level, value]. Lookups take the first row whose bound is greater
   * than the score, and the final row's bound is never compared, so it catches every larger score.
   */
  public static int[][] rankTable;
  /**
   * Current mode. loadSet limits it to -1..14, and it indexes defaultStates, levelIndex, the bytes of
   * record 2 and the entries of record 5.
   */
  public static byte mode;
  /**
   * Row 0 is the persistent state written to record 5 and applied outside tasks. Row 1 is a copy
   * with fixed overrides that is applied while the order screen runs.
   */
  public static byte[][] modeState;
  /**
   * 2063 plus the mode; drawTitleBar passes it as a text id.
   */
  public static int titleTextId;
  public static String title;
  /**
   * Selects the handleInput and drawScreen branch: 0 waits for a press, 1 runs a scene script, 2
   * runs the order session, 4 saves and leaves.
   */
  public static byte screenId;
  /**
   * Screen that handleInput switches to when updateBattle reports the session over; startSession
   * sets it.
   */
  public static byte nextScreen;
  public static boolean busy;
  public static byte pendingScreen;
  public static byte openingScreen;
  public static byte middleScreen;
  public static byte finalScreen;
  public static Vector menuItems;
  /**
   * Single shared instance. Every static avatar wrapper dereferences it, so createAvatar must run
   * first.
   */
  public static GameEngine avatar;
  /**
   * Session outcome set by updateBattle: 0 when every item passed, 1 when any item failed, 2 after
   * phase 4. It is -1 before any session ends.
   */
  public static byte sessionOutcome;
  /**
   * Text id of the title drawn for each taskKind 0..8.
   */
  public static int[] taskTitleIds;
  public static boolean messageShown;
  /**
   * Indexed by bonus. It is subtracted from earnings when a session ends with a failure and added
   * to the total on the result sheet.
   */
  public static int[] bonusTable;
  /**
   * The three tables below are indexed by item id 0..6.
   */
  public static short[] itemNameIds;
  public static byte[] itemRates;
  public static int[] itemPrices;
  /**
   * For each item id, the taskKind run at each step; the last entry is the step after which the
   * item is scored.
   */
  public static byte[][] taskSequences;
  /**
   * Per item: x, y for layout 0, then x, y for the alternate layout (drawTray adds 2 to the
   * index).
   */
  public static short[][] itemIconOffsets;
  /**
   * Rows of [depth, frame, x, y, alternate x, alternate y, second frame or -1, x, y, alternate x,
   * alternate y].
   */
  public static short[][] decorationTable;
  /**
   * Parallel arrays sorted by depth in collectDecorations; -1 marks an entry that is not drawn.
   */
  public static byte[] decorationOrder;
  public static byte[] decorationDepth;
  public static boolean decorationsVisible;
  /**
   * Phase shared by updateBattle and drawBattle: 0 item list, 1 running a step, 2 between steps, 3
   * ninth task, 4 message after that task fails, 5 completion message.
   */
  public static byte phase;
  /**
   * Top row of the three-row item window.
   */
  public static byte firstVisible;
  /**
   * Position in orderItems, not an item id.
   */
  public static byte selectedItem;
  /**
   * Which task runs. Values 0..7 come from taskSequences, 8 is the ninth task, and -1 means none.
   */
  public static byte taskKind;
  /**
   * Cleared when a step begins so its task is loaded and its message shown on the next update.
   */
  public static boolean taskLoaded;
  /**
   * Position within the selected item's entry in taskSequences.
   */
  public static byte stepPos;
  /**
   * Item ids split out of the order pairs by startOrder; orderCounts holds the matching counts.
   */
  public static byte[] orderItems;
  public static boolean taskFinished;
  /**
   * How far the level may rise above its current value during one step; computeStepBudget sets it
   * and resetMonitorWithRange uses it as the range.
   */
  public static int stepBudget;
  public static int[] itemScores;
  public static int[] itemEarnings;
  /**
   * Per position: 0 not done, 7 passed, 8 failed. Navigation and completion checks look only for
   * 0.
   */
  public static byte[] itemResults;
  public static byte[] orderCounts;
  /**
   * Sum of price times count over the order, computed by startOrder.
   */
  public static int totalCost;
  /**
   * Earnings added up at the end of a session; reset to 0 by startOrder.
   */
  public static int baseValue;
  /**
   * A level at or above this at an item's last step sends the session to the ninth task.
   */
  public static int failThreshold;
  public static boolean allDone;
  public static int listWidth;
  public static int rowHeight;
  public static int backgroundColor;
  public static boolean taskRunning;
  /**
   * Number of ninth-task completions in this session; indexes bonusTable.
   */
  public static byte bonus;
  /**
   * Copied from modeState[0][0]; the value 1 makes drawTray use the alternate coordinates.
   */
  public static byte layoutVariant;
  public static short headerWidth;
  public static byte headerHeight;
  public static short bodyTop;
  public static short bodyBottom;
  public static short footerTop;
  public static short footerBottom;
  public static short marginSize;
  public static short contentWidth;
  public static short contentHeight;
  public static short panelTop;
  public static short panelHeight;
  public static short panelBottom;
  public static short panelRow;
  public static short gridStep;
  public static short hintY;
  public static short keyHintY;
  public static short keyWidth;
  public static short messageTop;
  public static short messageGap;
  public static short marginX;
  public static short marginY;
  /**
   * Kind passed to setKind: 0 for the opening script and 1 for the follow-up script; -1 before
   * any.
   */
  public static byte sceneMode;
  /**
   * Outcome read by handleInput on screen 1; -1 makes that switch do nothing.
   */
  public static byte choice;
  /**
   * Chooses the colour and text of the result sheet and the sign of the value written for choice
   * 5.
   */
  public static byte choiceAlt;
  /**
   * Colour pair used to load the recoloured copy of image 801 into slot 87.
   */
  public static int[] paletteFrom;
  public static int[] paletteTo;
  public static short[][][] scriptData;
  public static int boxMargin;
  public static int boxHeight;
  public static int boxWidth;
  public static int boxColorTop;
  public static int boxColorBottom;
  public static int boxBorderColor;
  /**
   * Scroll thumb size and position, both in pixels of the box height less 4.
   */
  public static int thumbHeight;
  public static int thumbOffset;
  public static byte boxArrow;
  /**
   * Set when scrolling reaches the last page; drawDialog then shows the confirm key instead of the
   * scroll key.
   */
  public static boolean scrolledToEnd;
  public static byte iconKind;
  public static short iconId;
  /**
   * First visible line, line count and lines per page of the dialog text. drawWrappedText sets the
   * counts that handleScrollKeys uses on the next frame.
   */
  public static byte scroll;
  public static byte pageCount;
  public static byte pageSize;
  public static short labelId;
  public static int resultColor;
  public static byte textOffset;
  /**
   * Result sheet layout in design units, converted through scaleX and scaleY when drawn.
   */
  public static int headerTop;
  public static int headerGap;
  public static int bannerHeight;
  public static int bodyHeight;
  public static int stampTop;
  public static int stampHeight;
  public static int stampMargin;
  public static int totalTop;
  /**
   * Running totals of rate percent and price that drawOrderSummary rebuilds on every draw.
   */
  public static short sumPercent;
  public static int sumPrice;
  public static int lineIndex;
  /**
   * Top-left of tray frame 94 as last drawn; the item sprites are placed relative to it.
   */
  public static int trayX;
  public static int trayY;
  /**
   * Per item id, the sprite offset on the tray.
   */
  public static byte[][] iconOffsets;
  /**
   * Reused for each line of the order summary to avoid a new buffer per line.
   */
  public static StringBuffer textBuf;
  /**
   * Points of the green waveform as {x, y}. x runs from 0 to 54 and y centres on 12; traceIndex
   * selects the head point.
   */
  public static byte[][] waveGreen = {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {4, 12}, {5, 12}, {6, 12}, {7, 12}, {8, 12},
    {9, 12}, {10, 12}, {11, 12}, {12, 12}, {13, 12}, {14, 12}, {15, 12}, {16, 12}, {17, 12}, {18, 12}, {19, 12},
    {20, 12}, {21, 12}, {22, 12}, {23, 12}, {24, 12}, {25, 12}, {26, 12}, {27, 12}, {28, 12}, {29, 12},
    {30, 12}, {31, 12}, {32, 12}, {33, 12}, {34, 11}, {35, 11}, {35, 12}, {36, 13}, {37, 12}, {37, 11},
    {37, 10}, {38, 9}, {38, 8}, {38, 7}, {38, 6}, {38, 5}, {39, 5}, {39, 4}, {39, 3}, {39, 2}, {39, 1}, {40, 1},
    {40, 2}, {40, 3}, {40, 4}, {41, 5}, {41, 6}, {41, 7}, {41, 8}, {41, 9}, {41, 10}, {41, 11}, {42, 11},
    {42, 12}, {42, 13}, {42, 14}, {43, 15}, {44, 14}, {44, 13}, {45, 12}, {46, 12}, {47, 12}, {48, 12},
    {49, 12}, {50, 12}, {51, 12}, {52, 12}, {53, 12}, {54, 12}};
  /**
   * Points of the yellow waveform, in the same format as waveGreen.
   */
  public static byte[][] waveYellow = {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {4, 12}, {5, 12}, {6, 12}, {7, 12}, {8, 12},
    {9, 12}, {10, 12}, {11, 12}, {12, 11}, {13, 11}, {13, 12}, {14, 13}, {15, 12}, {15, 11}, {15, 10}, {16, 9},
    {16, 8}, {16, 7}, {16, 6}, {16, 5}, {17, 5}, {17, 4}, {17, 3}, {17, 2}, {17, 1}, {18, 1}, {18, 2}, {18, 3},
    {18, 4}, {19, 5}, {19, 6}, {19, 7}, {19, 8}, {19, 9}, {19, 10}, {19, 11}, {20, 11}, {20, 12}, {20, 13},
    {20, 14}, {21, 15}, {22, 14}, {22, 13}, {23, 12}, {24, 12}, {25, 11}, {26, 11}, {27, 11}, {28, 11},
    {29, 12}, {30, 12}, {31, 12}, {32, 12}, {33, 12}, {34, 12}, {35, 12}, {36, 12}, {37, 11}, {38, 11},
    {38, 12}, {39, 13}, {40, 12}, {40, 11}, {40, 10}, {41, 9}, {41, 8}, {41, 7}, {41, 6}, {41, 5}, {42, 5},
    {42, 4}, {42, 3}, {42, 2}, {42, 1}, {43, 1}, {43, 2}, {43, 3}, {43, 4}, {44, 5}, {44, 6}, {44, 7}, {44, 8},
    {44, 9}, {44, 10}, {44, 11}, {45, 11}, {45, 12}, {45, 13}, {45, 14}, {46, 15}, {47, 14}, {47, 13}, {48, 12},
    {49, 12}, {50, 12}, {51, 12}, {52, 12}, {53, 12}, {54, 12}};
  /**
   * Points of the red waveform, in the same format as waveGreen.
   */
  public static byte[][] waveRed = {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {4, 11}, {5, 11}, {5, 12}, {6, 13}, {7, 12},
    {7, 11}, {7, 10}, {8, 9}, {8, 8}, {8, 7}, {8, 6}, {8, 5}, {9, 5}, {9, 4}, {9, 3}, {9, 2}, {9, 1}, {10, 1},
    {10, 2}, {10, 3}, {10, 4}, {11, 5}, {11, 6}, {11, 7}, {11, 8}, {11, 9}, {11, 10}, {11, 11}, {12, 11},
    {12, 12}, {12, 13}, {12, 14}, {13, 15}, {14, 14}, {14, 13}, {15, 12}, {16, 11}, {17, 11}, {18, 11},
    {19, 11}, {20, 12}, {21, 12}, {22, 11}, {23, 11}, {23, 12}, {24, 13}, {25, 12}, {25, 11}, {25, 10}, {26, 9},
    {26, 8}, {26, 7}, {26, 6}, {26, 5}, {27, 5}, {27, 4}, {27, 3}, {27, 2}, {27, 1}, {28, 1}, {28, 2}, {28, 3},
    {28, 4}, {29, 5}, {29, 6}, {29, 7}, {29, 8}, {29, 9}, {29, 10}, {29, 11}, {30, 11}, {30, 12}, {30, 13},
    {30, 14}, {31, 15}, {32, 14}, {32, 13}, {33, 12}, {34, 11}, {35, 11}, {36, 11}, {37, 11}, {38, 12},
    {39, 12}, {40, 12}, {41, 11}, {42, 11}, {42, 12}, {43, 13}, {44, 12}, {44, 11}, {44, 10}, {45, 9}, {45, 8},
    {45, 7}, {45, 6}, {45, 5}, {46, 5}, {46, 4}, {46, 3}, {46, 2}, {46, 1}, {47, 1}, {47, 2}, {47, 3}, {47, 4},
    {48, 5}, {48, 6}, {48, 7}, {48, 8}, {48, 9}, {48, 10}, {48, 11}, {49, 11}, {49, 12}, {49, 13}, {49, 14},
    {50, 15}, {51, 14}, {51, 13}, {52, 12}, {53, 12}, {54, 12}};
  /**
   * Head position of the trace. It indexes the current wave, or gives the x offset directly in
   * zone 3.
   */
  public static int traceIndex;
  /**
   * x of the head point captured when switching zones, so the new wave resumes near the same
   * column.
   */
  public static byte tracePos;
  public static int traceTop = GameCanvas.designHeight - 19;
  public static int traceLeft = (GameCanvas.designWidth >> 1) - 29;
  /**
   * 0, 1 and 2 pick the green, yellow and red waves; 3 is the flat trace used below zoneLimits[0].
   */
  public static byte zone;
  /**
   * Zone thresholds. updateZone gives: level below 70 is zone 3, 70 to 89 zone 0, 90 to 129 zone
   * 1, 130 and up zone 2.
   */
  public static short[] zoneLimits = {70, 90, 130, 0};
  /**
   * Milliseconds on the clock; drawMonitor shows it divided by 1000.
   */
  public static int elapsed;
  /**
   * Monitored value. changeLevel keeps it within 70..190, but setLevel writes any value.
   */
  public static int level;
  /**
   * Value drawn; updateJitter adds a small random offset once a second.
   */
  public static int displayedLevel;
  public static int jitterTimer;
  public static int idleTimer;
  /**
   * Lower bound, start value and allowed rise for changeLevel; rangeStep is a tenth of range.
   */
  public static int minLevel;
  public static int startLevel;
  public static int range;
  public static int rangeStep;
  /**
   * 0 counts elapsed up, 1 counts it down to 0, and any other value leaves it unchanged.
   */
  public static byte timerDirection;
  /**
   * Starting level and scoring origin: a level of 70 scores 100 and a level of 190 scores 0.
   */
  public static int baseLevel = 70;
  public static StringBuffer timeBuf = new StringBuffer();
  /**
   * Height of the alert rectangles.
   */
  public static int frameHeight = GameCanvas.designHeight - 19;
  /**
   * State of the blinking alert frame; see updateAlert.
   */
  public static int alertTimer;
  public static int blinkTimer;
  public static boolean alertVisible;
  public static boolean alertPersistent;
  public static boolean alertActive;

  static {
    // -1 marks that no scene has been loaded and no choice has been made.
    sceneMode = -1;
    choice = -1;
    choiceAlt = -1;
    paletteFrom = new int[]{15794154, 12844989, 11131025, 6586180};
    paletteTo = new int[]{16746632, 16737380, 16726843, 10691384};
    headerTop = 30;
    headerGap = 14;
    bannerHeight = 94;
    bodyHeight = 448;
    stampTop = 333;
    stampHeight = 78;
    stampMargin = 43;
    totalTop = 498;
    iconOffsets = new byte[][]{{24, 28}, {15, 24}, {15, 5}, {15, 16}, {13, 20}, {32, 17}, {14, 30}};
    textBuf = new StringBuffer();
    sessionOutcome = -1;
    taskTitleIds = new int[]{39, 40, 42, 41, 35, 36, 33, 34, 54};
    bonusTable = new int[]{0, 2000, 5000, 10000};
    itemNameIds = new short[]{3079, 3080, 3081, 3082, 3083, 3084, 3085};
    itemRates = new byte[]{20, 15, 10, 5, 30, 25, 2};
    itemPrices = new int[]{2200, 4800, 2400, 2500, 3300, 2300, 370};
    taskSequences = new byte[][]{{0, 4, 7, 6}, {0, 5, 1, 6}, {4, 5, 6}, {0, 4, 6}, {0, 4, 3, 6, 2}, {4, 3, 1, 6, 2},
      {4, 1, 6}};
    itemIconOffsets = new short[][]{{47, 65, 47, 61}, {47, 47, 47, 50}, {47, 12, 47, 12}, {47, 30, 47, 31},
      {47, 42, 47, 44}, {47, 36, 47, 37}, {47, 60, 47, 62}};
    decorationTable = new short[][]{{1, 119, 50, 48, 50, 49, 125, 75, 48, 75, 49}, {3, 120, 56, 19, 56, 20, -1},
      {4, 121, 50, 28, 50, 29, 126, 75, 28, 75, 29}, {5, 122, 62, 41, 62, 42, -1},
      {2, 123, 37, 39, 38, 38, 127, 99, 39, 98, 38}, {0, 124, 58, 63, 58, 64, 128, 75, 63, 75, 64}};
    decorationsVisible = false;
    taskKind = -1;
    allDone = false;
    listWidth = 168;
    rowHeight = 17;
    backgroundColor = 5274585;
    headerWidth = 222;
    headerHeight = 44;
    bodyTop = 273;
    bodyBottom = 633;
    footerTop = 353;
    footerBottom = 438;
    marginSize = 10;
    contentWidth = 320;
    contentHeight = 404;
    defaultStates = new byte[][]{{0, 0, -1, -1, 3, -1, 3, -1, 2, -1, 7, 1, 2, 2, -1, 6, 1, 0, 1},
      {1, 0, 0, -1, 0, -1, 0, -1, 1, -1, 6, 2, 1, 1, -1, 5, 5, 1, 5},
      {0, 0, 1, -1, 5, -1, 5, 4, 2, -1, 4, 2, 2, 2, -1, 7, 1, 0, 9},
      {0, 0, -1, -1, 3, -1, 3, -1, 2, -1, 5, 4, 1, 1, -1, 4, 5, 0, 6},
      {1, 0, -1, -1, 2, -1, 2, -1, 0, -1, 0, 2, 1, 1, 0, 5, 6, 2, 7},
      {1, 0, -1, -1, 1, -1, 1, -1, 0, -1, 1, 2, 2, 2, 0, 4, 6, 0, 4},
      {1, 0, -1, 1, 0, 1, 0, 0, 0, -1, 8, 9, 4, 1, -1, 9, 4, 0, 9},
      {0, 0, 0, -1, 4, -1, 4, -1, 2, 0, 1, 3, 0, 0, 0, 4, 4, 2, 3},
      {1, 0, 0, -1, 1, 5, 1, 5, 0, -1, 1, 4, 1, 1, 0, 4, 5, 1, 4},
      {0, 0, -1, -1, 3, -1, 3, -1, 2, -1, 2, 4, 0, 0, -1, 1, 3, 1, 5},
      {0, 0, 0, -1, 3, -1, 3, -1, 3, -1, 2, 9, 4, 0, -1, 3, 1, 3, 2},
      {0, 0, -1, -1, 5, -1, 5, -1, 3, 0, 3, 8, 3, 3, -1, 3, 2, 1, 4},
      {1, 0, -1, -1, 0, -1, 0, -1, 0, -1, 3, 3, 0, 0, -1, 5, 7, 2, 7},
      {0, 0, 0, -1, 4, 4, 4, -1, 3, 1, 4, 2, 2, 2, -1, 6, 2, 3, 2},
      {1, 0, 0, -1, 2, -1, 2, -1, 1, 0, 5, 2, 0, 0, 1, 5, 4, 4, 3}};
    slotMap = new byte[][]{{1, 2, 3, 4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {13}, {14}, {14}, {-1},
      {-1}};
    transitions = new byte[][][]{{{4, 6, 5, 7}, {-1, -1, 2, 0, 0, 1, 2, 0, 5, 3, 3, 4, 5, 3},
      {-1, -1, 2, 0, 0, 1, 2, 0, 5, 3, 3, 4, 5, 3}, {-1, 0, -1, 1, -1, 2, -1, 1, 3, 3, 4, 4, 5, 5},
      {-1, 0, -1, 1, -1, 2, -1, 1, 3, 3, 4, 4, 5, 5}},
      {{4, 6, 5, 7, 2, 3}, {-1, -1, 2, 0, 0, 1, 2, 0, 5, 3, 3, 4, 5, 3},
      {-1, -1, 2, 0, 0, 1, 2, 0, 5, 3, 3, 4, 5, 3}, {-1, 0, -1, 1, -1, 2, -1, 1, -1, 2, -1, 0, -1, 2},
      {-1, 0, -1, 1, -1, 2, -1, 1, -1, 2, -1, 0, -1, 2}, {-1, 0, -1, 0, -1, 1, -1, 2},
      {-1, 0, -1, 1, -1, 2, -1, 0}}, {{2, 3}, {-1, 0, -1, 0, -1, 1, -1, 2}, {-1, 0, -1, 1, -1, 2, -1, 0}},
      {{10}, {-1, -1, 1, 8, 0, 8, 4, 8, 0, 8, 2, 9, 1, 9, 0, 9, 2, 9, 3, 10, 3, 10, 7, 10}},
      {{11}, {-1, -1, 1, 7, 5, 7, 1, 7, 2, 7, 1, 6, 1, 6, 5, 8, 0, 9, 2, 9, 4, 9}},
      {{12, 13}, {-1, -1, 1, 5, 2, 4, 1, 5, 2, 4, 0, 5, 0, 4}, {-1, -1, 1, 5, 2, 4, 1, 5, 2, 4, 0, 5, 0, 4}},
      {{15}, {-1, -1, 4, 8, 2, 7, 1, 7, 2, 7, 5, 8, 0, 8, 2, 7, 2, 9, 5, 9, 6, 9}}};
    iconIds = new short[]{122, 123, 124, 125};
    rowIndex = new byte[]{0, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 5, 5};
    levelIndex = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 30};
    rankTable = new int[][]{{-100000, 101, -6, 1099}, {-50000, 102, -5, 1100}, {-25000, 103, -4, 1101},
      {-10000, 104, -3, 1102}, {-5000, 105, -2, 1103}, {0, 106, -1, 1104}, {4999, 107, 1, 1105},
      {9999, 108, 2, 1106}, {24999, 109, 3, 1107}, {49999, 110, 4, 1108}, {99999, 111, 5, 1109},
      {-1, 112, 6, 1110}};
    mode = 0;
    // Two 19-byte rows, matching the row length of defaultStates.
    modeState = new byte[2][19];
    // Same base as in loadSet, so the value for mode 0 holds before any load.
    titleTextId = 2063;
    openingScreen = 0;
    middleScreen = 1;
    finalScreen = 2;
    byte[][] groups = {{0, 1}, {11}, {12}, {2}, {9}, {3}, {10}, {4, 5}, {13}, {8}, {7}, {15}, {16}, {17, 18}, {6},
      {14}};
    paletteTable = new int[][]{{3480834, 4006664, 4598286, 5124116, 5715738, 6241568, 6833190, 7359020, 7950642,
      8476728, 9068094, 9594180, 10185546, 10711632, 11303255, 11765092, 12226929, 6177056, 8344884, 10381895,
      12091483, 13473902, 15183490, 16564362, 5457466, 6513506, 7504008},
      {1705218, 2034181, 2428681, 2757644, 3152144, 3481108, 3875607, 4204827, 4599327, 4928290, 5322790,
      5651754, 6046253, 6375217, 6769973, 7099194, 8937034, 4665111, 6637354, 8609597, 10581840, 12554083,
      14526326, 16564362, 5454627, 6446421, 7504008},
      {7754546, 8280630, 8872251, 9398335, 9989956, 10516041, 11107661, 11634002, 12225623, 12751707,
      13343328, 13869413, 14461033, 14987118, 15578995, 13610605, 16570522, 9926215, 9990994, 9926480,
      12091227, 13473902, 15183490, 16564362, 9728097, 9535350, 8750484},
      {4670520, 5197122, 5789260, 6381399, 6973537, 7565675, 8157814, 8749952, 9276554, 9868693, 10460831,
      11052969, 11645108, 12237246, 12829641, 13816533, 15591405, 6183000, 8152409, 10121818, 12091483,
      13473902, 15183490, 16564362, 7169130, 7306379, 7962769},
      {4264962, 4855815, 5446924, 6037777, 6694422, 7285531, 7876384, 8533030, 9124139, 9714992, 10306101,
      10962746, 11553599, 12144708, 12801354, 13988702, 14386529, 6962726, 8540982, 10119495, 11698008,
      13341800, 14919289, 16564362, 6112313, 6972258, 7504008}};
    altPalettes = new int[][]{{9078920, 9934486, 10460829, 10987173, 11316137, 11513517, 11710896, 11908274,
      12171446, 12039860, 12368825, 12037276, 15198183, 13817298, 11566581, 14195059, 16761486, 16759436,
      16369561, 14857618, 16765593},
      {4671297, 4868677, 5131849, 5394766, 5657938, 5855319, 6118491, 6381407, 6644580, 6907496, 7170669,
      8549220, 13619151, 10921638, 11566431, 10519134, 16761486, 15969148, 14005378, 10913898, 16765593},
      {526344, 723723, 921102, 1118481, 1315860, 1513239, 1710618, 1907997, 2105376, 2302755, 2500134,
      5258022, 12631485, 7368819, 10512196, 8347204, 16761486, 15969148, 14005378, 7954762, 16765593},
      {1513269, 1645371, 1843010, 1843269, 1909065, 1909581, 1975377, 1975637, 2041689, 2041949, 2108001,
      5059964, 13619943, 9343412, 9529183, 11101299, 13607057, 12422028, 11115161, 8547714, 15382425},
      {12435137, 13487568, 14013912, 14408670, 14672098, 14935013, 15066599, 15461356, 15329770, 15527149,
      15790320, 14210517, 15987699, 15987693, 11566431, 14201998, 16761486, 16759436, 16369561, 14863534,
      16765593},
      {4218456, 4156014, 4551799, 4748919, 4946295, 5208951, 5406327, 5603446, 5866358, 6063478, 6260854,
      6523765, 14408646, 11452573, 11566431, 11639143, 13419138, 10926722, 11451787, 9149019, 16765593},
      {5125473, 5979495, 6506094, 6702959, 6899825, 7162226, 7359348, 7556213, 7818615, 8015736, 8212602,
      8475260, 14602200, 12034231, 11235437, 11629451, 15768227, 14388899, 13799840, 11433617, 16562089},
      {9895936, 11338754, 12650501, 12782086, 12979464, 13111050, 13308428, 13440270, 13637392, 13769234,
      13966612, 12400425, 15257551, 15569297, 12221779, 14185296, 15772046, 14972496, 16355702, 13984065,
      16757908},
      {5926861, 6388689, 6981843, 7507926, 8034008, 8231130, 8625373, 8954088, 9348578, 9742820, 10070755,
      10723740, 14606823, 13222866, 11566431, 14195059, 16761486, 14200460, 14594455, 12625554, 16765593},
      {4614423, 5535773, 6192934, 6324266, 6521391, 6652979, 6850104, 7047228, 7178817, 7375941, 7573066,
      7770191, 14804937, 11128721, 11110483, 12625517, 16761486, 15186571, 14403461, 11448697, 16765593},
      {15118942, 16107614, 15979615, 16178271, 16178271, 16243808, 16309345, 16375137, 16440674, 16506211,
      16572004, 15913617, 16774887, 15789543, 11566431, 14989171, 16766356, 16762508, 16369561, 15584402,
      16765593}};
    // Script state starts empty, with -1 meaning no node, type, menu row or pending panel.
    levelTable = null;
    nodeId = -1;
    finished = false;
    result = -1;
    currentNode = null;
    nodeType = -1;
    advance = false;
    extraItems = null;
    stepIndex = -1;
    subIndex = -1;
    // Three slots each, the most options a menu node can carry.
    counts = new byte[3];
    values = new short[3];
    pendingId = -1;
    pendingFlag = -1;
    itemList = null;
  }

  public GameEngine() {}

  /**
   * Installs a script and enters node 1 + nodeIndex, because entry 0 is the header. The item list
   * is rebuilt only when the header's capacity is positive; otherwise the previous itemList is
   * kept.
   */
  public static void loadLevel(short[][][] levels, int nodeIndex) {
    levelTable = levels;
    finished = false;
    advance = false;
    short count;
    // Example: capacity 6 with starting items {0, 2} gives itemList {0, 2, -1, -1, -1, -1} and
    // itemLength 2.
    if ((count = levels[0][0][0]) > 0) {
      itemList = new short[count];
      itemLength = (byte) levels[0][1].length;
      if (0 < itemLength) {
        System.arraycopy(levels[0][1], 0, itemList, 0, itemLength);
      }
      if (itemLength < itemList.length) {
        for (int k = itemLength; k < itemList.length; k++) {
          itemList[k] = -1;
        }
      }
    }
    // The double cast keeps only the low byte of the node number, so node ids above 127 wrap.
    enterNode((short) (byte) (1 + nodeIndex));
  }

  /**
   * Called once per frame. Returns true from the moment an end node is reached, and false while
   * the script is still running.
   */
  public static boolean isFinished() {
    if (finished) {
      return true;
    }
    // A node that finished on the previous call is swapped in here, before this call's processing.
    if (advance) {
      enterNode(nodeId);
    }
    return processNode();
  }

  /**
   * Loads a node and sets up its type-specific state; a null entry leaves the previous node in
   * place.
   */
  private static void enterNode(short index) {
    if (null == levelTable[index]) {
      return;
    }
    currentNode = levelTable[index];
    nodeId = currentNode[0][1];
    nodeType = currentNode[0][0];
    stepIndex = 1;
    extraItems = null;
    switch (nodeType) {
      case 0:
        // Text node: show its first text row right away so label is ready before the first draw.
        subIndex = -1;
        showNodeLabel();
        break;
      case 1:
        subIndex = 0;
        subCount = (byte) (currentNode.length - 1);
        // Copies cell 2 (text id) and cell 1 of each option row into the fixed three-slot arrays.
        for (int i = 0; i < subCount; i++) {
          values[i] = currentNode[1 + i][2];
          counts[i] = (byte) currentNode[1 + i][1];
        }
        // Header cells after the type and next id are preview items for drawOrderSummary.
        if (currentNode[0].length > 2) {
          extraItems = new short[currentNode[0].length - 2];
          System.arraycopy(currentNode[0], 2, extraItems, 0, currentNode[0].length - 2);
        }
        break;
      case 2:
        subIndex = -1;
        pendingId = currentNode[1][0];
        pendingFlag = (byte) currentNode[1][1];
        break;
      default:
        break;
    }
    // Cleared last, so a node entered during isFinished is processed in the same call.
    advance = false;
  }

  /**
   * Builds label from the current text row. With more than two cells, cells 2 onward are text ids
   * set as arguments 1, 2 and so on before the format text in cell 1 is resolved.
   */
  private static void showNodeLabel() {
    short[] textRow;
    sceneKind = (byte) (textRow = currentNode[stepIndex])[0];
    String text;
    if (2 < textRow.length) {
      byte argIndex = 1;
      for (byte next = 2; next < textRow.length; next++) {
        GameCanvas.setTextArg(argIndex++, GameCanvas.getText(textRow[next]));
      }
      text = GameCanvas.getFormattedText(textRow[1]);
    } else {
      text = GameCanvas.getText(textRow[1]);
    }
    label = text;
    // A new text always starts scrolled to the top.
    scroll = 0;
  }

  /**
   * Dispatches on the node type. Only an end node makes isFinished return true.
   */
  private static boolean processNode() {
    switch (nodeType) {
      case 0:
        advanceStep();
        break;
      case 1:
        navigateMenu();
        break;
      case 2:
        waitForButton();
        break;
      case 3:
        return markFinished();
      default:
        break;
    }
    return false;
  }

  private static boolean markFinished() {
    finished = true;
    result = currentNode[1][0];
    return true;
  }

  /**
   * On a confirm press, moves to the next text row. After the last row it sets advance, and
   * isFinished then enters nodeId.
   */
  private static void advanceStep() {
    if (GameCanvas.consumeChunk((byte) 4)) {
      stepIndex++;
      if (stepIndex >= currentNode.length) {
        advance = true;
        return;
      }
      showNodeLabel();
    }
  }

  /**
   * Either of the two key chunks ends a wait node.
   */
  private static void waitForButton() {
    if (GameCanvas.consumeChunk((byte) 4) || GameCanvas.consumeChunk((byte) 6)) {
      advance = true;
    }
  }

  /**
   * Confirm commits the highlighted option; chunks 0 and 1 move the highlight and clamp it at both
   * ends.
   */
  private static void navigateMenu() {
    if (GameCanvas.consumeChunk((byte) 4)) {
      advance = true;
      short[] choice;
      nodeId = (choice = currentNode[1 + subIndex])[0];
      // Cells 3 onward of the chosen row are item pairs appended after the existing entries;
      // itemList must have room for them, since arraycopy fails otherwise.
      if (choice.length > 3) {
        System.arraycopy(choice, 3, itemList, itemLength, choice.length - 3);
        itemLength += choice.length - 3;
        extraItems = null;
      }
    } else if (GameCanvas.consumeChunk((byte) 0)) {
      if (--subIndex < 0) {
        subIndex = 0;
      }
    } else if (GameCanvas.consumeChunk((byte) 1)) {
      if (++subIndex >= subCount) {
        subIndex = (byte) (subCount - 1);
      }
    }
  }

  /**
   * Narrows the filled shorts to bytes for startOrder. Example: itemList {0, 2, 6, 1, -1, -1} with
   * itemLength 4 gives {0, 2, 6, 1}.
   */
  public static byte[] getItemBytes() {
    byte[] bytes = new byte[itemLength];
    for (int i = 0; i < itemLength; i++) {
      bytes[i] = (byte) itemList[i];
    }
    return bytes;
  }

  /**
   * Copies exactly 19 bytes from seedState, loads every option image, then starts the looping
   * sequence for stage 0 in the set chosen by state[0].
   */
  public GameEngine(byte[] seedState) {
    stage = 0;
    state = new byte[19];
    System.arraycopy(seedState, 0, state, 0, 19);
    for (byte option = 1; option <= 16; option++) {
      applyOption(option);
    }
    animator = new SpriteAnimator();
    animator.play(SpriteAnimator.sequenceTable[stage + (1 == state[0] ? 5 : 0)], true);
  }

  /**
   * Loads the image for one state index. Each case first unloads its slot, so -1 leaves the slot
   * empty. Most cases load image base plus value, e.g. option 2 with value 3 loads 5113 into slot
   * 102. Cases 1, 8 and 14 also copy the result into a second slot.
   */
  public void applyOption(byte option) {
    int id;
    int base;
    switch (option) {
      case 1:
        GameCanvas.unloadImage(100);
        GameCanvas.unloadImage(101);
        if (-1 == state[option]) {
          return;
        }
        GameCanvas.loadImage(100, 5100 + state[option]);
        GameCanvas.copyImage(101, 100);
        return;
      case 2:
        GameCanvas.unloadImage(102);
        if (-1 == state[option]) {
          return;
        }
        id = 102;
        base = 5110;
        break;
      case 3:
        GameCanvas.unloadImage(103);
        if (-1 == state[option]) {
          return;
        }
        id = 103;
        base = 5120;
        break;
      case 4:
        GameCanvas.unloadImage(104);
        if (-1 == state[option]) {
          return;
        }
        id = 104;
        base = 5130;
        break;
      case 5:
        GameCanvas.unloadImage(105);
        if (-1 == state[option]) {
          return;
        }
        id = 105;
        base = 5140;
        break;
      case 6:
        GameCanvas.unloadImage(106);
        if (-1 == state[option]) {
          return;
        }
        GameCanvas.loadImage(106, 5130 + state[option]);
        GameCanvas.copyImage(106, 106);
        return;
      case 7:
        GameCanvas.unloadImage(107);
        if (-1 == state[option]) {
          return;
        }
        GameCanvas.loadImage(107, 5140 + state[option]);
        GameCanvas.copyImage(107, 107);
        return;
      case 8:
        GameCanvas.unloadImage(108);
        GameCanvas.unloadImage(109);
        if (-1 == state[option]) {
          return;
        }
        // Colour row 0 is the reference set, so the swap is only done for rows 1 and up that exist
        // in the table; other values load the plain image.
        if (0 < state[18] && altPalettes.length > state[18]) {
          GameCanvas.clearTransparency();
          GameCanvas.addTransparentColors(altPalettes[0], altPalettes[state[18]]);
          GameCanvas.loadScaledImage(108, 5150 + state[option], 1, 1);
        } else {
          GameCanvas.loadImage(108, 5150 + state[option]);
        }
        GameCanvas.copyImage(109, 108);
        return;
      case 9:
        GameCanvas.unloadImage(110);
        if (-1 == state[option]) {
          return;
        }
        id = 110;
        base = 5160;
        break;
      case 10:
        GameCanvas.unloadImage(111);
        if (-1 == state[option]) {
          return;
        }
        GameCanvas.loadScaledImage(111, 5170 + state[option], 0, 3);
        return;
      case 11:
        GameCanvas.unloadImage(112);
        if (-1 == state[option]) {
          return;
        }
        id = 112;
        base = 5190;
        break;
      case 12:
        GameCanvas.unloadImage(113);
        if (-1 == state[option]) {
          return;
        }
        id = 113;
        base = 5210;
        break;
      case 13:
        GameCanvas.unloadImage(114);
        if (-1 == state[option]) {
          return;
        }
        GameCanvas.loadImage(114, 5210 + state[option]);
        GameCanvas.copyImage(114, 114);
        return;
      case 14:
        GameCanvas.unloadImage(115);
        GameCanvas.unloadImage(116);
        if (-1 == state[option]) {
          return;
        }
        GameCanvas.loadImage(115, 5230 + state[option]);
        GameCanvas.copyImage(116, 115);
        return;
      case 15:
        GameCanvas.unloadImage(117);
        if (-1 == state[option]) {
          return;
        }
        GameCanvas.loadScaledImage(117, 5240 + state[option], 0, 3);
        return;
      case 16:
        GameCanvas.unloadImage(118);
        if (-1 == state[option]) {
          return;
        }
        // Same colour swap as option 8, but keyed on state[17] and paletteTable.
        if (0 < state[17] && paletteTable.length > state[17]) {
          GameCanvas.clearTransparency();
          GameCanvas.addTransparentColors(paletteTable[0], paletteTable[state[17]]);
          GameCanvas.loadScaledImage(118, 5260 + state[option], 1, 1);
          return;
        }
        id = 118;
        base = 5260;
        break;
      default:
        return;
    }
    // Shared load for the cases that only set id and base.
    GameCanvas.loadImage(id, base + state[option]);
  }

  /**
   * Frees every slot that applyOption can fill.
   */
  public static void unloadIcons() {
    GameCanvas.unloadImage(100);
    GameCanvas.unloadImage(101);
    GameCanvas.unloadImage(102);
    GameCanvas.unloadImage(103);
    GameCanvas.unloadImage(104);
    GameCanvas.unloadImage(105);
    GameCanvas.unloadImage(106);
    GameCanvas.unloadImage(107);
    GameCanvas.unloadImage(108);
    GameCanvas.unloadImage(109);
    GameCanvas.unloadImage(110);
    GameCanvas.unloadImage(111);
    GameCanvas.unloadImage(112);
    GameCanvas.unloadImage(113);
    GameCanvas.unloadImage(114);
    GameCanvas.unloadImage(115);
    GameCanvas.unloadImage(116);
    GameCanvas.unloadImage(117);
    GameCanvas.unloadImage(118);
  }

  /**
   * Reapplies only the options among 1..16 whose byte changed. Indices 0, 17 and 18 are not
   * compared, so a change only there reloads nothing. Input that is null or not 19 bytes long is
   * ignored.
   */
  public void applyState(byte[] seedState) {
    if (null == seedState || seedState.length != 19) {
      return;
    }
    for (byte option = 1; option <= 16; option++) {
      if (state[option] != seedState[option]) {
        state[option] = seedState[option];
        applyOption(option);
      }
    }
  }

  /**
   * Restarts the sequence at stage plus 5 when state[0] is 1. Example: stage 2 with state[0] = 1
   * plays sequenceTable[7].
   */
  public void setStage(byte newStage) {
    stage = newStage;
    animator.play(SpriteAnimator.sequenceTable[stage + (1 == state[0] ? 5 : 0)], true);
  }

  public void tickTime(long deltaMs) {
    animator.advance(deltaMs);
  }

  public void render(Graphics graphics, int originX, int originY) {
    animator.paint(graphics, originX, originY);
  }

  /**
   * Resets the avatar pose, then sets up the screen to return to. On screen 1 it picks and loads
   * the opening script and returns to screen 1; from any other screen the target is 6.
   */
  public static void startSession() {
    setStageValue((byte) 0);
    byte target;
    if (screenId == 1) {
      pickOpeningScene();
      target = screenId;
    } else {
      target = 6;
    }
    nextScreen = target;
    if (screenId == 0) {
      setScreen(screenId);
    }
    pendingScreen = openingScreen;
  }

  /**
   * Chooses the opening node from two progress bytes in record 2. readFlag returns -1 when that
   * record is empty, and -1 counts as non-zero here.
   */
  public static void pickOpeningScene() {
    byte kind;
    int scene;
    switch (mode) {
      case 9:
      case 11:
      case 12: {
        byte first;
        int secondIndex;
        if (9 == mode) {
          first = readFlag(1);
          secondIndex = 5;
        } else if (11 == mode) {
          first = readFlag(3);
          secondIndex = 7;
        } else {
          first = readFlag(4);
          secondIndex = 8;
        }
        byte second = readFlag(secondIndex);
        // Modes 9, 11 and 12 start at node 0 only when both bytes are 0, and at node 1 otherwise.
        if (first == 0 && second == 0) {
          kind = 0;
          scene = 0;
          break;
        }
        kind = 0;
        scene = 1;
        break;
      }
      case 10: {
        byte first = readFlag(2);
        byte second = readFlag(6);
        // Mode 10 starts at node 0 only when its first byte is set and its second is 0.
        if (first != 0 && second == 0) {
          kind = 0;
          scene = 0;
          break;
        }
        kind = 0;
        scene = 1;
        break;
      }
      default:
        kind = 0;
        scene = 0;
        break;
    }
    setKind(kind, scene);
  }

  public static void load(int newMode) {
    loadSet(newMode, null);
  }

  /**
   * Fills both rows of modeState from requestState or from the mode's default row, then overrides
   * some cells of row 1. Modes outside -1..14 are rejected with no change.
   */
  public static void loadSet(int newMode, byte[] requestState) {
    if (-1 > newMode || 14 < newMode) {
      return;
    }
    mode = (byte) newMode;
    if (requestState == null) {
      System.arraycopy(defaultStates[mode], 0, modeState[0], 0, 19);
      System.arraycopy(defaultStates[mode], 0, modeState[1], 0, 19);
    } else {
      System.arraycopy(requestState, 0, modeState[0], 0, 19);
      System.arraycopy(requestState, 0, modeState[1], 0, 19);
    }
    // Row 1 gets fixed values for slots 8, 9, 14, 16 and 18. Slot 8 depends on row 1's own index
    // 0, so the result differs between the two animation sets.
    modeState[1][16] = 0;
    modeState[1][18] = 8;
    modeState[1][9] = -1;
    modeState[1][14] = -1;
    modeState[1][18] = 8;
    modeState[1][8] = (byte) (0 == modeState[1][0] ? 2 : 0);
    // Example: mode 4 gives titleTextId 2067.
    titleTextId = 2063 + mode;
  }

  public static byte getMode() {
    return mode;
  }

  public static byte[] getModeState() {
    return modeState[0];
  }

  /**
   * For each position i, applies outcomes[i] to every slot listed for keys[i]; outcomes
   * must be at least as long as keys. Outcome 7 reads the even cell of the lookup pair and 8
   * the odd cell, and any other outcome, such as 0, leaves the slots alone. Example: key 0, slot 4
   * at value 2, outcome 7 reads transitions[0][1][6], which is 2.
   */
  public static void applyPairs(byte[] keys, byte[] outcomes) {
    if (null == keys || null == outcomes) {
      return;
    }
    for (byte i = 0; i < keys.length; i++) {
      byte key = keys[i];
      byte value = outcomes[i];
      byte[] entry = transitions[key][0];
      for (byte j = 0; j < entry.length; j++) {
        byte slot = entry[j];
        byte[] update = transitions[key][j + 1];
        switch (value) {
          case 7:
            modeState[0][slot] = update[(modeState[0][slot] + 1) * 2 + 0];
            modeState[1][slot] = update[(modeState[1][slot] + 1) * 2 + 0];
            break;
          case 8:
            modeState[0][slot] = update[(modeState[0][slot] + 1) * 2 + 1];
            modeState[1][slot] = update[(modeState[1][slot] + 1) * 2 + 1];
            break;
          default:
            break;
        }
      }
    }
    // The avatar is refreshed from row 0 only, although both rows were updated.
    applyStateStatic(modeState[0]);
  }

  /**
   * Text tables 4, 5 and 6 are loaded at an offset taken from GameController.menuSpacingLevel.
   */
  public static void bindIcons() {
    GameCanvas.loadTextTable(6, 125 + GameController.menuSpacingLevel);
    GameCanvas.loadTextTable(4, 115 + GameController.menuSpacingLevel);
    GameCanvas.loadTextTable(5, 120 + GameController.menuSpacingLevel);
  }

  /**
   * Releases the text tables and every image group this class loads, including the avatar slots
   * through resetAll.
   */
  public static void unbindIcons() {
    GameCanvas.unloadTextTable(6);
    GameCanvas.unloadTextTable(4);
    GameCanvas.unloadTextTable(5);
    unbindSpritesA();
    unbindSpritesB();
    resetAll();
  }

  public static void setScreen(byte screen) {
    screenId = screen;
  }

  /**
   * deltaMs is passed on as the elapsed-time argument of navigateOptions and updateBattle, so the
   * caller supplies a time step here.
   */
  public static void handleInput(int deltaMs) {
    switch (screenId) {
      case 0:
        // Screen 0 waits for confirm, then loads the opening script at node 0 and moves to screen
        // 1.
        if (GameCanvas.consumeChunk((byte) 4)) {
          setKind((byte) 0, 0);
          GameController.setSoftKeys(2, -1);
          setScreen((byte) 1);
          return;
        }
        break;
      case 1:
        // navigateOptions returns true when the scene script is over; choice then says what
        // follows.
        if (navigateOptions(deltaMs)) {
          switch (choice) {
            case 0:
            case 3:
              // Choices 0 and 3 start the order session. The committed items become the order, the
              // task images load, the avatar switches to modeState[1], and the screen changes to
              // 2, all between startThread and stopThread.
              GameController.inTransition = true;
              GameController.startThread(1);
              startOrder(getItemBytes());
              loadOrderImages();
              applyStateStatic(modeState[1]);
              setStageValue((byte) 3);
              setScreen((byte) 2);
              GameController.stopThread();
              GameController.inTransition = false;
              GameCanvas.clearKeys();
              GameController.setSoftKeys(-1, 1);
              break;
            case 1:
              GameController.stateEntered = false;
              GameController.inTransition = true;
              GameController.startThread(1);
              phase = 0;
              setScreen((byte) 4);
              return;
            case 2:
            case 6:
              // When not busy, choices 2 and 6 add baseValue to record 4, store sessionOutcome as this
              // mode's byte in record 2, drop the mode's saved state and update record 3.
              if (!busy) {
                writeValue(baseValue, (byte) -1);
                writeProgress(mode, sessionOutcome);
                removeRecord(mode);
                applyReward();
              }
              GameController.stateEntered = false;
              GameController.inTransition = true;
              GameController.startThread(1);
              phase = 0;
              setScreen((byte) 4);
              return;
            case 4:
              // When not busy, choice 4 saves modeState[0] as this mode's entry in record 5 and
              // stores 3 as its progress byte.
              if (!busy) {
                writeRecordSet(mode, modeState[0]);
                writeProgress(mode, (byte) 3);
              }
              GameController.stateEntered = false;
              GameController.inTransition = true;
              GameController.startThread(1);
              phase = 0;
              setScreen((byte) 4);
              return;
            case 5:
              if (!busy) {
                // Choice 5 adds totalCost when choiceAlt is 0; otherwise it subtracts totalCost
                // plus the bonus. Example: totalCost 4770 with bonus 1 gives -6770.
                writeValue(choiceAlt == 0 ? totalCost : -(totalCost + bonusTable[bonus]), (byte) -1);
                writeProgress(mode, sessionOutcome);
                removeRecord(mode);
                applyReward();
              }
              GameController.stateEntered = false;
              GameController.inTransition = true;
              GameController.startThread(1);
              phase = 0;
              setScreen((byte) 4);
              return;
            default:
              break;
          }
          return;
        }
        break;
      case 2:
        // When the session ends, its images are freed, the avatar goes back to row 0 and its base
        // pose, and the follow-up script node is chosen from sessionOutcome. Any other sessionOutcome
        // returns without changing screen.
        if (updateBattle(deltaMs)) {
          unbindSpritesA();
          System.gc();
          applyStateStatic(modeState[0]);
          setStageValue((byte) 0);
          switch (sessionOutcome) {
            case 0:
              setKind((byte) 1, 13);
              break;
            case 1:
              setKind((byte) 1, 14);
              break;
            case 2:
              setKind((byte) 1, 10);
              choiceAlt = 2;
              break;
            default:
              return;
          }
          setScreen(nextScreen);
          return;
        }
        break;
      case 3:
        return;
      case 4: {
        // Records 2 and 4 are created if missing before leaving, unless busy.
        if (!busy) {
          ensureSave();
        }
        unbindIcons();
        if (busy) {
          GameController.changeState(1);
          GameController.startScreen(97);
          GameController.startScreen(21);
          GameController.goTo(4, 4, true);
          GameController.stateEntered = true;
          GameController.setSoftKeys(2, 1);
          GameCanvas.clearKeys();
          return;
        }
        // An empty record 3 shows a wrapped message and goes to 25/24. In demo mode and when
        // sessionOutcome is 2, pendingScreen is also set; with neither, menuItems stays empty.
        if (readList() == null) {
          GameCanvas.clearKeys();
          menuItems = new Vector<>();
          if (App.demoMode.equals("Y")) {
            pendingScreen = finalScreen;
            GameCanvas.wrapText(menuItems, 6, GameController.areaWidth - (GameCanvas.getWidthOfW(6) << 1),
              GameController.itemTextFor(29), false);
          } else if (sessionOutcome == 2) {
            pendingScreen = openingScreen;
            GameCanvas.wrapText(menuItems, 6, GameController.areaWidth - (GameCanvas.getWidthOfW(6) << 1),
              GameController.itemTextFor(52), false);
          }
          GameController.goTo(25, 24, false);
          return;
        }
        menuItems = new Vector<>();
        if (App.demoMode.equals("Y")) {
          pendingScreen = finalScreen;
          GameCanvas.wrapText(menuItems, 6, GameController.areaWidth - (GameCanvas.getWidthOfW(6) << 1),
            GameController.itemTextFor(29), false);
          GameController.goTo(25, 24, false);
          return;
        }
        GameController.handleKey(218);
        GameController.goTo(4, 4, true);
        GameController.stateEntered = true;
        GameController.setSoftKeys(2, 1);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Clears the whole design area, then draws the scene or the session; other screens get only the
   * fill.
   */
  public static void drawScreen(Graphics graphics) {
    graphics.setColor(5592405);
    graphics.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
    switch (screenId) {
      case 1:
        drawTitleScreen(graphics);
        return;
      case 2:
        drawBattle(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Rewrites record 2, replacing only the byte at targetIndex. Example: existing {-1, 0, -1} with
   * (2, 3) saves {-1, 0, 3}.
   */
  public static void writeProgress(byte targetIndex, byte value) {
    byte[] existing = GameCanvas.readRecord(2);
    GameCanvas.resetBufferPos();
    for (byte i = 0; i < existing.length; i++) {
      GameCanvas.writeBufferByte(targetIndex == i ? value : existing[i]);
    }
    GameCanvas.saveBuffer(2);
  }

  public static byte[] getRecordRow() {
    return GameCanvas.readRecord(2);
  }

  /**
   * Returns the byte at index of record 2 through the shared buffer cursor, or -1 when record 2 is
   * empty.
   */
  public static byte readFlag(int index) {
    if (GameCanvas.readRecordLength(2) != 0) {
      GameCanvas.setBufferPos(index);
      return GameCanvas.readBufferByte();
    }
    return -1;
  }

  /**
   * Record 3 is a list of bytes. Every entry equal to index is replaced by all of newEntries, and
   * nothing is added when index is absent. Example: {0} with (0, {1, 2, 3, 4}) becomes {1, 2, 3,
   * 4}.
   */
  public static void replaceListEntry(byte index, byte[] newEntries) {
    byte[] existing = GameCanvas.readRecord(3);
    GameCanvas.resetBufferPos();
    for (byte i = 0; i < existing.length; i++) {
      if (index == existing[i]) {
        for (int j = 0; j < newEntries.length; j++) {
          GameCanvas.writeBufferByte(newEntries[j]);
        }
      } else {
        GameCanvas.writeBufferByte(existing[i]);
      }
    }
    GameCanvas.saveBuffer(3);
  }

  /**
   * Removes every entry equal to index from record 3.
   */
  public static void removeListEntry(byte index) {
    byte[] existing = GameCanvas.readRecord(3);
    GameCanvas.resetBufferPos();
    for (byte i = 0; i < existing.length; i++) {
      if (index != existing[i]) {
        GameCanvas.writeBufferByte(existing[i]);
      }
    }
    GameCanvas.saveBuffer(3);
  }

  /**
   * Writes fifteen -1 bytes to record 2, one per mode 0..14.
   */
  public static void resetSlots() {
    GameCanvas.resetBufferPos();
    for (byte i = 0; i < 15; i++) {
      GameCanvas.writeBufferByte((byte) -1);
    }
    GameCanvas.saveBuffer(2);
  }

  public static byte[] readList() {
    if (GameCanvas.readRecordLength(3) != 0) {
      GameCanvas.resetBufferPos();
      return GameCanvas.readRecord(3);
    }
    return null;
  }

  /**
   * Record 4 holds one int. When original is -1 and a value is stored, the new value is added to
   * it; otherwise it is overwritten. A stored -1 reads as absent, so it is overwritten. Example:
   * stored 500 plus writeValue(200, -1) saves 700.
   */
  public static void writeValue(int value, byte original) {
    int current;
    if ((current = readValue()) != -1 && original == -1) {
      value += current;
    }
    GameCanvas.resetBufferPos();
    GameCanvas.writeBufferInt(value);
    GameCanvas.saveBuffer(4);
  }

  public static int readValue() {
    if (GameCanvas.readRecordLength(4) != 0) {
      GameCanvas.resetBufferPos();
      return GameCanvas.readBufferInt();
    }
    return -1;
  }

  /**
   * Resets progress: record 3 becomes {0}, record 4 becomes 0, record 2 gets fifteen -1 bytes, and
   * record 5 is deleted.
   */
  public static void initSave() {
    GameCanvas.writeRecordAll(3, new byte[]{0});
    writeValue(0, (byte) 0);
    resetSlots();
    GameCanvas.deleteRecord(5);
  }

  /**
   * Creates records 2 and 4 only when they are missing; existing data is kept.
   */
  public static void ensureSave() {
    if (getRecordRow() == null) {
      resetSlots();
    }
    if (readValue() == -1) {
      writeValue(0, (byte) 0);
    }
  }

  // Record 5 holds entries of 20 bytes: a mode index followed by its 19-byte state.
  public static void writeRecordSet(byte index, byte[] entry) {
    int originalLength = GameCanvas.readRecordLength(5);
    boolean replaced = false;
    GameCanvas.resetBufferPos();
    if (originalLength != 0) {
      byte[] existing = GameCanvas.readRecord(5);
      // Entries for other modes are copied through unchanged, while a match keeps its index byte
      // and takes the new state.
      for (int i = 0; i < existing.length; i += 20) {
        if (index != existing[i]) {
          for (byte j = 0; j < 20; j++) {
            GameCanvas.writeBufferByte(existing[i + j]);
          }
        } else {
          GameCanvas.writeBufferByte(existing[i]);
          GameCanvas.writeBufferBytes(entry);
          replaced = true;
        }
      }
      // A mode with no stored entry is appended at the end.
      if (!replaced) {
        GameCanvas.writeBufferByte(index);
        GameCanvas.writeBufferBytes(entry);
      }
    } else {
      GameCanvas.writeBufferByte(index);
      GameCanvas.writeBufferBytes(entry);
    }
    GameCanvas.saveBuffer(5);
  }

  public static byte[] readSavedStates() {
    if (GameCanvas.readRecordLength(5) != 0) {
      GameCanvas.resetBufferPos();
      return GameCanvas.readRecord(5);
    }
    return null;
  }

  /**
   * Walks record 5 with the buffer cursor in 20-byte steps and returns the 19 state bytes after
   * the matching index, or null when there is none.
   */
  public static byte[] findRecord(int index) {
    if (GameCanvas.readRecordLength(5) != 0) {
      GameCanvas.resetBufferPos();
      byte[] record = GameCanvas.readRecord(5);
      for (int i = 0; i < record.length; i += 20) {
        if (index == GameCanvas.readBufferByte()) {
          return GameCanvas.readRecordBytes(19);
        }
        GameCanvas.readRecordBytes(19);
      }
      return null;
    }
    return null;
  }

  /**
   * Rewrites record 5 without this mode's entries; the record is saved even if that leaves it
   * empty.
   */
  public static void removeRecord(byte index) {
    if (GameCanvas.readRecordLength(5) != 0) {
      byte[] existing = GameCanvas.readRecord(5);
      GameCanvas.resetBufferPos();
      for (int i = 0; i < existing.length; i += 20) {
        if (index != existing[i]) {
          for (int j = 0; j < 20; j++) {
            GameCanvas.writeBufferByte(existing[i + j]);
          }
        }
      }
      GameCanvas.saveBuffer(5);
    }
  }

  /**
   * Updates record 3 for the current mode from its outcome and, for some modes, from a partner
   * mode's byte in record 2. Example: mode 0 finishing normally outside demo mode replaces entry 0
   * with {1, 2, 3, 4}.
   */
  public static void applyReward() {
    byte[] row = getRecordRow();
    // After phase 4, each mode group has a target byte in record 2. If that byte is 0 or 1 and
    // slotMap[target] is not empty, the mode's entry is replaced by that row; otherwise it is
    // removed.
    if (sessionOutcome == 2) {
      int target = -1;
      switch (mode) {
        case 0:
          break;
        case 1:
        case 5:
        case 9:
          target = 10;
          break;
        case 2:
        case 6:
        case 10:
          target = 9;
          break;
        case 3:
        case 7:
        case 11:
          target = 12;
          break;
        case 4:
        case 8:
        case 12:
          target = 11;
          break;
        default:
          removeListEntry(mode);
          break;
      }
      if (target != -1) {
        if ((row[target] == 0 || row[target] == 1) && slotMap[target][0] != -1) {
          replaceListEntry(mode, slotMap[target]);
          return;
        }
        removeListEntry(mode);
      }
      return;
    }
    // Otherwise modes 9 to 12 check their partner's byte. If it is neither -1 nor 3, the entry
    // takes the partner's slotMap row; if not, it is removed.
    int target = -1;
    switch (mode) {
      case 0:
        if (!App.demoMode.equals("Y")) {
          replaceListEntry(mode, slotMap[mode]);
        }
        break;
      case 9:
        target = 10;
        break;
      case 10:
        target = 9;
        break;
      case 11:
        target = 12;
        break;
      case 12:
        target = 11;
        break;
      case 13:
      case 14:
        removeListEntry(mode);
        break;
      default:
        replaceListEntry(mode, slotMap[mode]);
        break;
    }
    if (target != -1) {
      if (row[target] != -1 && row[target] != 3) {
        replaceListEntry(mode, slotMap[target]);
        return;
      }
      removeListEntry(mode);
    }
  }

  /**
   * Returns one column of the first rankTable row whose bound is greater than the score. Example:
   * score 3000 skips bounds up to 0 and stops at 4999, row 6.
   */
  public static int rankValue(int score, byte column) {
    for (byte i = 0; i < rankTable.length - 1; i++) {
      if (score < rankTable[i][0]) {
        return rankTable[i][column];
      }
    }
    return rankTable[rankTable.length - 1][column];
  }

  /**
   * Same search as rankValue with column 2 fixed; score 3000 gives 1.
   */
  public static int rankLevel(int score) {
    for (byte i = 0; i < rankTable.length - 1; i++) {
      if (score < rankTable[i][0]) {
        return rankTable[i][2];
      }
    }
    return rankTable[rankTable.length - 1][2];
  }

  public static void createAvatar(byte[] seedState) {
    avatar = new GameEngine(seedState);
  }

  public static void resetAll() {
    unloadIcons();
  }

  public static void setStageValue(byte newStage) {
    avatar.setStage(newStage);
  }

  public static void applyStateStatic(byte[] seedState) {
    avatar.applyState(seedState);
  }

  public static void tickAvatar(long deltaMs) {
    avatar.tickTime(deltaMs);
  }

  public static void renderAvatar(Graphics graphics, int originX, int originY) {
    avatar.render(graphics, originX, originY);
  }

  /**
   * Splits the (item, count) pairs into orderItems and orderCounts and clears all per-session
   * state. Example: {0, 2, 6, 1} gives items {0, 6}, counts {2, 1} and totalCost 2200*2 + 370 =
   * 4770.
   */
  public static void startOrder(byte[] orderData) {
    orderItems = new byte[orderData.length / 2];
    orderCounts = new byte[orderItems.length];
    for (int i = 0; i < orderData.length; i += 2) {
      orderItems[i / 2] = orderData[i];
      orderCounts[i / 2] = orderData[i + 1];
    }
    itemScores = new int[orderItems.length];
    itemResults = new byte[orderItems.length];
    itemEarnings = new int[orderItems.length];
    decorationOrder = new byte[decorationTable.length];
    decorationDepth = new byte[decorationTable.length];
    firstVisible = 0;
    selectedItem = 0;
    phase = 0;
    taskLoaded = true;
    taskFinished = false;
    stepPos = 0;
    stepBudget = 0;
    failThreshold = 0;
    baseValue = 0;
    totalCost = 0;
    layoutVariant = modeState[0][0];
    for (int i = 0; i < itemEarnings.length; i++) {
      totalCost += itemPrices[orderItems[i]] * orderCounts[i];
      itemResults[i] = 0;
    }
    // The monitor starts at baseLevel with its clock frozen (direction 2) until a task starts.
    resetMonitor(baseLevel, 0, (byte) 2);
    taskRunning = false;
    messageShown = false;
    allDone = false;
    decorationsVisible = false;
    bonus = 0;
  }

  /**
   * Loads the session images. Several are copied into a second slot, so unbindSpritesA frees both
   * slots of each pair.
   */
  public static void loadOrderImages() {
    GameCanvas.loadImage(62, 605);
    GameCanvas.copyImage(72, 62);
    GameCanvas.loadImage(21, 506);
    GameCanvas.loadImage(61, 604);
    GameCanvas.copyImage(71, 61);
    GameCanvas.loadImageGrid(98, 810, 0, 1, 7);
    GameCanvas.loadImage(119, 5280);
    GameCanvas.copyImage(125, 119);
    GameCanvas.loadImage(121, 5282);
    GameCanvas.copyImage(126, 121);
    GameCanvas.loadImage(123, 5284);
    GameCanvas.copyImage(127, 123);
    GameCanvas.loadImage(124, 5285);
    GameCanvas.copyImage(128, 124);
    GameCanvas.loadImage(120, 5281);
    GameCanvas.loadImage(122, 5283);
  }

  public static void unbindSpritesA() {
    GameCanvas.unloadImage(21);
    GameCanvas.unloadImage(62);
    GameCanvas.unloadImage(72);
    GameCanvas.unloadImage(23);
    GameCanvas.unloadImage(98);
    GameCanvas.unloadImage(61);
    GameCanvas.unloadImage(71);
    GameCanvas.unloadImage(119);
    GameCanvas.unloadImage(123);
    GameCanvas.unloadImage(122);
    GameCanvas.unloadImage(121);
    GameCanvas.unloadImage(120);
    GameCanvas.unloadImage(124);
    GameCanvas.unloadImage(125);
    GameCanvas.unloadImage(127);
    GameCanvas.unloadImage(126);
    GameCanvas.unloadImage(128);
  }

  /**
   * Advances the session by one frame according to phase and returns true only when
   * sessionOutcome is ready. deltaMs is used as the elapsed time for updateMonitor.
   */
  public static boolean updateBattle(int deltaMs) {
    switch (phase) {
      case 0:
        // Phase 0: the list takes navigation keys and the monitor keeps running.
        handleOrderKeys();
        updateMonitor(deltaMs);
        break;
      case 1:
        if (App.cheatMode.equals("Y") && !App.demoMode.equals("Y")) {
          applyCheats();
        }
        // Every taskKind case follows the same pattern. The first pass loads and initialises the
        // task and sets messageShown, which holds the task until the message is cleared. The next
        // pass starts the clock counting up, and later passes update the task. When taskFinished
        // is set, the monitor is re-based at the current level with stepBudget as its range, the
        // zone is reset to 0, and the phase moves to 2.
        if (!messageShown) {
          switch (taskKind) {
            case 0:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                MiniGames.finishFirstTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                MiniGames.loadFirstTask();
                MiniGames.initFirstTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(76), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                MiniGames.updateFirstTask(deltaMs);
              }
              break;
            case 1:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                MiniGames.finishSecondTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                MiniGames.loadSecondTask();
                MiniGames.initSecondTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(78), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                MiniGames.updateSecondTask(deltaMs);
              }
              break;
            case 2:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                MiniGames.finishThirdTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                MiniGames.loadThirdTask();
                MiniGames.initThirdTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(75), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                MiniGames.updateThirdTask(deltaMs);
              }
              break;
            case 3:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                FourthTask.finishTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                FourthTask.loadTask();
                FourthTask.initTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(74), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                FourthTask.updateTask(deltaMs);
              }
              break;
            case 4:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                MiniGames.finishFifthTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                MiniGames.loadFifthTask();
                MiniGames.initFifthTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(77), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                MiniGames.updateFifthTask(deltaMs);
              }
              break;
            case 5:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                MiniGames.finishSixthTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                MiniGames.loadSixthTask();
                MiniGames.initSixthTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(88), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                MiniGames.updateSixthTask(deltaMs);
              }
              break;
            case 6:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                MiniGames.finishSeventhTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                MiniGames.loadSeventhTask();
                MiniGames.initSeventhTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(91), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                MiniGames.updateSeventhTask(deltaMs);
              }
              break;
            case 7:
              if (taskFinished) {
                resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
                MiniGames.finishEighthTask(true);
                switchZone((byte) 0);
                phase = 2;
                break;
              }
              if (!taskLoaded) {
                GameController.setSoftKeys(-1, -1);
                GameController.startThread(2);
                MiniGames.loadEighthTask();
                MiniGames.initEighthTask();
                GameController.messageLines = new Vector<>();
                GameCanvas.wrapText(GameController.messageLines, 6,
                  GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(84), false);
                GameController.stopThread();
                taskLoaded = true;
                messageShown = true;
                GameController.setSoftKeys(-1, 1);
                taskRunning = false;
                GameCanvas.clearKeys();
              } else if (!taskRunning) {
                taskRunning = true;
                setTimerDirection((byte) 0);
                GameCanvas.clearKeys();
              }
              if (taskRunning) {
                MiniGames.updateEighthTask(deltaMs);
              }
              break;
            default:
              break;
          }
          break;
        }
        // While the task message is up, only the monitor runs.
        updateMonitor(deltaMs);
        break;
      case 2:
        // Phase 2 clears the task flags so the next step loads fresh, then either scores the item
        // or moves to the next step.
        taskLoaded = false;
        taskFinished = false;
        taskRunning = false;
        GameCanvas.clearKeys();
        if (stepPos == taskSequences[orderItems[selectedItem]].length - 1) {
          // Score falls linearly from 100 at baseLevel to 0 at 190. Example: level 100 gives 100 -
          // 30*100/120 = 75, and item 0 with count 2 earns 2200*2*75/100 = 3300.
          itemScores[selectedItem] = 100 - (getLevel() - baseLevel) * 100 / (190 - baseLevel);
          itemEarnings[selectedItem] = itemPrices[orderItems[selectedItem]] * orderCounts[selectedItem]
            * itemScores[selectedItem] / 100;
          // Reaching the threshold skips the normal result and runs the ninth task for this item.
          if (getLevel() >= failThreshold) {
            phase = 3;
            taskKind = 8;
            break;
          }
          // Above 50 counts as a pass (7); 50 and below as a fail (8).
          itemResults[selectedItem] = (byte) (itemScores[selectedItem] > 50 ? 7 : 8);
          resetMonitor(baseLevel, 0, (byte) 2);
          allDone = true;
          for (int i = 0; i < orderItems.length; i++) {
            if (0 == itemResults[i]) {
              allDone = false;
              break;
            }
          }
          // Decorations are rebuilt from all finished items before the next item is chosen.
          collectDecorations();
          if (!allDone) {
            phase = 0;
            selectNextItem();
            break;
          }
          phase = 5;
          messageShown = true;
          taskKind = -1;
          break;
        }
        // Not the last step: run the next task in the item's sequence.
        stepPos++;
        taskKind = taskSequences[orderItems[selectedItem]][stepPos];
        phase = 1;
        GameController.setSoftKeys(-1, -1);
        break;
      case 3:
        // Phase 3 runs the ninth task like the others, except the clock counts down. Finishing it
        // counts a bonus and fails the item. A level above 0 then continues with the remaining
        // items; a level of 0 goes to phase 4.
        if (!messageShown) {
          if (taskFinished) {
            bonus++;
            GameCanvas.notifyFailure();
            MiniGames.finishNinthTask(true);
            switchZone((byte) 0);
            itemResults[selectedItem] = 8;
            if (getLevel() > 0) {
              resetMonitor(baseLevel, 0, (byte) 2);
              allDone = true;
              for (int i = 0; i < orderItems.length; i++) {
                if (0 == itemResults[i]) {
                  allDone = false;
                  break;
                }
              }
              if (!allDone) {
                phase = 0;
                selectNextItem();
                break;
              }
              phase = 5;
              messageShown = true;
              taskKind = -1;
              break;
            }
            phase = 4;
            messageShown = true;
            taskKind = -1;
            break;
          }
          if (!taskLoaded) {
            GameController.startThread(2);
            GameController.setSoftKeys(-1, -1);
            MiniGames.loadNinthTask();
            MiniGames.initNinthTask();
            GameController.messageLines = new Vector<>();
            GameCanvas.wrapText(GameController.messageLines, 6,
              GameController.areaWidth - (GameCanvas.charWidth(6, 'W') << 1), GameCanvas.getText(92), false);
            GameController.stopThread();
            taskLoaded = true;
            messageShown = true;
            GameController.setSoftKeys(-1, 1);
            taskRunning = false;
            GameCanvas.clearKeys();
          } else if (!taskRunning) {
            taskRunning = true;
            setTimerDirection((byte) 1);
            GameCanvas.clearKeys();
          }
          if (taskRunning) {
            MiniGames.updateNinthTask(deltaMs);
          }
          break;
        }
        updateMonitor(deltaMs);
        break;
      case 4:
        // Phase 4 waits for confirm to clear the message, then reports outcome 2.
        if (GameCanvas.consumeChunk((byte) 4) && messageShown) {
          messageShown = false;
        }
        if (!messageShown) {
          GameCanvas.clearKeys();
          sessionOutcome = 2;
          phase = 0;
          return true;
        }
        break;
      case 5:
        if (GameCanvas.consumeChunk((byte) 4) && messageShown) {
          messageShown = false;
        }
        if (!messageShown) {
          // Phase 5 sums the earnings of all items; any failed item makes the outcome 1 and
          // subtracts the bonus. Example: earnings 3300 and 370 with one fail and bonus 1 add 3670
          // - 2000 = 1670 to baseValue.
          sessionOutcome = 0;
          for (int i = 0; i < itemScores.length; i++) {
            if (itemResults[i] == 8) {
              sessionOutcome = 1;
            }
            baseValue += itemEarnings[i];
          }
          if (sessionOutcome == 1 && bonus > 0) {
            baseValue -= bonusTable[bonus];
          }
          return true;
        }
        updateMonitor(deltaMs);
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Up and down move only between items still at 0, skipping finished ones and keeping the
   * selection inside the three-row window. Chunk 14 starts the selected item's first task.
   */
  public static void handleOrderKeys() {
    if (GameCanvas.consumeChunk((byte) 7) && selectedItem > 0) {
      byte prev;
      for (byte pos = selectedItem; (prev = (byte) (pos - 1)) > -1; pos = prev) {
        if (itemResults[prev] == 0) {
          selectedItem = prev;
          if (selectedItem < firstVisible) {
            firstVisible = selectedItem;
          }
          break;
        }
      }
    } else if (GameCanvas.consumeChunk((byte) 8) && selectedItem < orderItems.length - 1) {
      byte pos = selectedItem;
      while (true) {
        byte next;
        if ((next = (byte) (pos + 1)) >= orderItems.length) {
          break;
        }
        if (itemResults[next] == 0) {
          selectedItem = next;
          // Scrolling down keeps the selection on the third visible row. Example: selecting
          // position 4 with firstVisible 1 sets firstVisible to 2.
          if (orderItems.length > 2 && selectedItem > firstVisible + 2) {
            firstVisible = (byte) (selectedItem - 2);
          }
          break;
        }
        pos = next;
      }
    } else if (GameCanvas.consumeChunk((byte) 14) && phase == 0) {
      startTask();
      GameCanvas.clearKeys();
    }
    if (App.cheatMode.equals("Y") && !App.demoMode.equals("Y")) {
      applyCheats();
    }
  }

  /**
   * Each typed key sets fixed scores and results for every item, or for the selected one, and
   * jumps straight to a later phase.
   */
  public static void applyCheats() {
    if (App.cheatMode.equals("Y")) {
      if (GameCanvas.isKeyTyped((byte) 10)) {
        phase = 5;
        messageShown = true;
        taskKind = -1;
        for (int i = 0; i < orderItems.length; i++) {
          itemScores[i] = 100;
          itemEarnings[i] = itemPrices[orderItems[i]] * orderCounts[i] * itemScores[i] / 100;
          itemResults[i] = 7;
        }
        return;
      }
      if (GameCanvas.isKeyTyped((byte) 0)) {
        messageShown = true;
        phase = 5;
        taskKind = -1;
        for (int i = 0; i < orderItems.length; i++) {
          itemScores[i] = 80;
          itemEarnings[i] = itemPrices[orderItems[i]] * orderCounts[i] * itemScores[i] / 100;
          itemResults[i] = 7;
        }
        return;
      }
      if (GameCanvas.isKeyTyped((byte) 11)) {
        messageShown = true;
        taskKind = -1;
        phase = 5;
        for (int i = 0; i < orderItems.length; i++) {
          itemScores[i] = 40;
          itemEarnings[i] = itemPrices[orderItems[i]] * orderCounts[i] * itemScores[i] / 100;
          itemResults[i] = 8;
        }
        return;
      }
      if (GameCanvas.isKeyTyped((byte) 1)) {
        taskLoaded = false;
        taskFinished = false;
        taskRunning = false;
        taskKind = 8;
        phase = 3;
        itemScores[selectedItem] = 40;
        itemEarnings[selectedItem] = itemPrices[orderItems[selectedItem]] * orderCounts[selectedItem]
          * itemScores[selectedItem] / 100;
        itemResults[selectedItem] = 8;
        return;
      }
      if (GameCanvas.isKeyTyped((byte) 3)) {
        phase = 4;
        for (int i = 0; i < orderItems.length; i++) {
          itemScores[i] = 0;
          itemEarnings[i] = itemPrices[orderItems[i]] * orderCounts[i] * itemScores[i] / 100;
          itemResults[i] = 8;
        }
      }
    }
  }

  /**
   * Draws the current phase. Phase 0 draws the item list screen; phases 1 and 3 hand painting to
   * the running task once its message is cleared; phases 4, 5 and the task messages fall through
   * to drawTaskPanel.
   */
  public static void drawBattle(Graphics graphics) {
    switch (phase) {
      case 0: {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
        int rowOffset = 0;
        int padding = 0;
        int listHeight;
        // Layout depends on the item count. Three or more items show three rows of 17 (height 54)
        // and shift the rest up by one row; one item gets 4 pixels of padding (height 20); two
        // items give height 37.
        if (orderItems.length > 2) {
          listHeight = rowHeight * 3 + 3;
          rowOffset = rowHeight;
        } else {
          if (orderItems.length == 1) {
            padding = 4;
          }
          listHeight = rowHeight * orderItems.length + 3;
        }
        GameCanvas.drawFrame(graphics, 91, 0, 0, listHeight + 5 - rowOffset + padding * 2, 20);
        GameCanvas.drawFrame(graphics, 73, 0, GameCanvas.designWidth >> 1, listHeight + 5 - rowOffset + padding * 2, 20);
        drawTray(graphics, 13, listHeight + 29 - rowOffset + padding * 2);
        GameCanvas.drawFrame(graphics, 62, 0, 0, listHeight + 120 - rowOffset + padding * 2, 20);
        GameCanvas.drawFrame(graphics, 72, 0, GameCanvas.designWidth >> 1, listHeight + 120 - rowOffset + padding * 2, 20);
        GameCanvas.drawFrame(graphics, 61, 0, 0, listHeight + 155 - rowOffset + padding * 2, 20);
        GameCanvas.drawFrame(graphics, 71, 0, GameCanvas.designWidth >> 1, listHeight + 155 - rowOffset + padding * 2, 20);
        drawHeader(graphics, 0, 0, GameCanvas.designWidth, listHeight + padding * 2);
        drawSlotList(graphics, (GameCanvas.designWidth - listWidth) / 2, padding, listWidth, rowHeight, firstVisible,
          orderItems, orderItems.length, itemNameIds, itemResults, selectedItem, true);
        drawMonitor(graphics);
        return;
      }
      case 1:
        if (!messageShown && taskLoaded) {
          switch (taskKind) {
            case 0:
              MiniGames.paintFirstTask(graphics);
              return;
            case 1:
              MiniGames.paintSecondTask(graphics);
              return;
            case 2:
              MiniGames.paintThirdTask(graphics);
              return;
            case 3:
              FourthTask.paintTask(graphics);
              return;
            case 4:
              MiniGames.paintFifthTask(graphics);
              return;
            case 5:
              MiniGames.paintSixthTask(graphics);
              return;
            case 6:
              MiniGames.paintSeventhTask(graphics);
              return;
            case 7:
              MiniGames.paintEighthTask(graphics);
              break;
            default:
              break;
          }
          return;
        }
        break;
      case 2:
        return;
      case 3:
        if (!messageShown && taskLoaded) {
          MiniGames.paintNinthTask(graphics);
          return;
        }
        break;
      case 4:
        break;
      case 5:
        break;
      default:
        return;
    }
    drawTaskPanel(graphics);
  }

  /**
   * A header gradient of the given size, followed by a two-pixel band and three one-pixel lines
   * that span the full width below it.
   */
  public static void drawHeader(Graphics graphics, int x, int y, int width, int height) {
    GameController.fillGradient(graphics, x, y, width, height, 6121078, 4812645, (byte) 1);
    GameController.fillGradient(graphics, x, height, GameCanvas.designWidth, 2, 9610948, 7846057, (byte) 1);
    graphics.setColor(6384522);
    graphics.fillRect(0, height + 2, GameCanvas.designWidth, 2);
    graphics.setColor(2896472);
    graphics.fillRect(0, height + 4, GameCanvas.designWidth, 1);
    graphics.setColor(2963582);
    graphics.fillRect(0, height + 5, GameCanvas.designWidth, 1);
  }

  /**
   * Draws the avatar, then the collected decorations in depth order, then the selected item's
   * sprite on top.
   */
  public static void drawTray(Graphics graphics, int originX, int originY) {
    renderAvatar(graphics, originX, originY);
    int variant = 0;
    // Layout 1 shifts every coordinate lookup two cells to the alternate x, y pair.
    if (layoutVariant == 1) {
      variant = 2;
    }
    if (decorationsVisible) {
      for (int i = 0; i < decorationOrder.length; i++) {
        if (decorationOrder[i] != -1) {
          short[] decoration = decorationTable[decorationOrder[i]];
          GameCanvas.drawFrameAt(graphics, decoration[1], 0, originX + decoration[2 + variant],
            originY + decoration[3 + variant]);
          if (decoration[6] != -1) {
            GameCanvas.drawFrameAt(graphics, decoration[6], 0, originX + decoration[7 + variant],
              originY + decoration[8 + variant]);
          }
        }
      }
    }
    GameCanvas.drawFrameAt(graphics, 98, orderItems[selectedItem],
      originX + itemIconOffsets[orderItems[selectedItem]][0 + variant],
      originY + itemIconOffsets[orderItems[selectedItem]][1 + variant]);
  }

  /**
   * Rebuilds decorationOrder and decorationDepth from finished items. Item 0 adds decorations 0
   * and 1, and any other item k adds decoration k-1. The sort below moves unused -1 entries to the
   * front, and drawTray skips them.
   */
  public static void collectDecorations() {
    for (byte i = 0; i < decorationTable.length; i++) {
      decorationOrder[i] = -1;
      decorationDepth[i] = -1;
    }
    for (byte i = 0; i < orderItems.length; i++) {
      if (itemResults[i] != 0) {
        if (orderItems[i] == 0) {
          decorationOrder[0] = 0;
          decorationDepth[0] = (byte) decorationTable[0][0];
          decorationOrder[1] = 1;
          decorationDepth[1] = (byte) decorationTable[1][0];
        } else {
          decorationOrder[orderItems[i] - 1] = (byte) (orderItems[i] - 1);
          decorationDepth[orderItems[i] - 1] = (byte) decorationTable[orderItems[i] - 1][0];
        }
        decorationsVisible = true;
      }
    }
    // insertion sort by depth
    for (int i = 1; i < decorationOrder.length; i++) {
      byte order = decorationOrder[i];
      byte depth = decorationDepth[i];
      int j;
      for (j = i - 1; j >= 0 && decorationDepth[j] > depth; j--) {
        decorationDepth[j + 1] = decorationDepth[j];
        decorationOrder[j + 1] = decorationOrder[j];
      }
      decorationDepth[j + 1] = depth;
      decorationOrder[j + 1] = order;
    }
  }

  /**
   * Splits 1.5 times the span from baseLevel to 190 over the item's steps, and sets the level that
   * sends the item to the ninth task. Example with baseLevel 70 and four steps: (120/2)*3/4 = 45.
   * A rate of 20 gives a threshold of 190*80/100 - 5 = 147.
   */
  public static void computeStepBudget() {
    stepBudget = 190 - baseLevel;
    stepBudget /= 2;
    stepBudget *= 3;
    stepBudget /= taskSequences[orderItems[selectedItem]].length;
    failThreshold = 190 * (100 - itemRates[orderItems[selectedItem]]) / 100 - 5;
  }

  /**
   * Starts the first step of the selected item only if it is not done yet; the transition flags
   * and thread bracket the work either way.
   */
  public static void startTask() {
    GameController.inTransition = true;
    GameController.startThread(1);
    if (itemResults[selectedItem] == 0) {
      stepPos = 0;
      taskKind = taskSequences[orderItems[selectedItem]][stepPos];
      phase = 1;
      GameController.setSoftKeys(-1, -1);
      computeStepBudget();
      // Keeps the current level and clock but limits how far the level can rise during this step
      // to stepBudget.
      resetMonitorWithRange(getLevel(), getElapsed(), (byte) 2, stepBudget);
      taskLoaded = false;
      taskRunning = false;
    }
    GameController.stopThread();
    GameController.inTransition = false;
    GameCanvas.clearKeys();
  }

  /**
   * Selects the next unfinished item after the current one, or failing that the nearest one before
   * it. With none left the selection stays put.
   */
  public static void selectNextItem() {
    boolean found = false;
    byte pos = selectedItem;
    byte next;
    while ((next = (byte) (pos + 1)) < orderItems.length) {
      if (itemResults[next] != 0) {
        pos = next;
        continue;
      }
      selectedItem = next;
      if (orderItems.length > 2 && selectedItem > firstVisible + 2) {
        firstVisible = (byte) (selectedItem - 2);
      }
      found = true;
      break;
    }
    if (!found) {
      byte prev;
      for (byte back = selectedItem; (prev = (byte) (back - 1)) > -1; back = prev) {
        if (itemResults[prev] == 0) {
          selectedItem = prev;
          if (selectedItem < firstVisible) {
            firstVisible = selectedItem;
          }
          return;
        }
      }
    }
  }

  /**
   * Draws the panel bands. The middle band colour follows the zone, or zone 0 when dimmed. Grid
   * lines are placed at panelRow and gridStep multiples.
   */
  public static void drawMonitorPanel(Graphics graphics, boolean dimmed) {
    GameController.fillGradient(graphics, 0, 0, GameCanvas.designWidth, panelTop, 6121078, 4812645, (byte) 1);
    byte shade;
    switch (shade = dimmed ? (byte) 0 : getZone()) {
      case 0:
        GameController.fillGradient(graphics, 0, panelTop, GameCanvas.designWidth, panelHeight, 5730665, 4422236,
          (byte) 1);
        break;
      case 1:
        GameController.fillGradient(graphics, 0, panelTop, GameCanvas.designWidth, panelHeight, 8349793, 7172437,
          (byte) 1);
        break;
      case 2:
      case 3:
        GameController.fillGradient(graphics, 0, panelTop, GameCanvas.designWidth, panelHeight, 10246490, 9134159,
          (byte) 1);
        break;
      default:
        break;
    }
    GameController.fillGradient(graphics, 0, panelTop + panelHeight, GameCanvas.designWidth,
      GameCanvas.designHeight - panelTop - panelHeight, 6121078, 4812645, (byte) 1);
    graphics.setColor(0);
    graphics.fillRect(0, panelTop + 3, GameCanvas.designWidth, 1);
    graphics.fillRect(0, panelBottom - 1, GameCanvas.designWidth, 1);
    graphics.setColor(9149900);
    graphics.fillRect(0, panelTop, GameCanvas.designWidth, 1);
    graphics.fillRect(0, panelBottom - 2, GameCanvas.designWidth, 1);
    switch (shade) {
      case 0:
        graphics.setColor(7778685);
        break;
      case 1:
        graphics.setColor(14600542);
        break;
      case 2:
      case 3:
        graphics.setColor(16733511);
        break;
      default:
        break;
    }
    graphics.fillRect(0, panelTop + 2, GameCanvas.designWidth, 1);
    graphics.fillRect(0, panelBottom - 4, GameCanvas.designWidth, 1);
    switch (shade) {
      case 0:
        graphics.setColor(6919053);
        break;
      case 1:
        graphics.setColor(9997177);
        break;
      case 2:
      case 3:
        graphics.setColor(12739406);
        break;
      default:
        break;
    }
    graphics.fillRect(0, panelTop + panelRow, GameCanvas.designWidth, 1);
    graphics.fillRect(0, panelTop + 2 * panelRow, GameCanvas.designWidth, 1);
    graphics.fillRect(gridStep, panelTop + 3, 1, panelHeight - 5);
    graphics.fillRect(2 * gridStep, panelTop + 3, 1, panelHeight - 5);
    graphics.fillRect(3 * gridStep, panelTop + 3, 1, panelHeight - 5);
    graphics.fillRect(4 * gridStep, panelTop + 3, 1, panelHeight - 5);
    graphics.fillRect(5 * gridStep, panelTop + 3, 1, panelHeight - 5);
    graphics.fillRect(6 * gridStep, panelTop + 3, 1, panelHeight - 5);
    graphics.setColor(14287365);
    graphics.fillRect(0, GameCanvas.designHeight - 6, GameCanvas.designWidth, 2);
  }

  /**
   * Dims the panel while a task is still loading on screen 7, while the controller state is not
   * entered elsewhere, or during a transition. The dimming never applies in phases 4 and 5.
   */
  public static void drawTaskPanel(Graphics graphics) {
    boolean dimmed;
    if ((!taskLoaded && GameController.currentScreen == 7 || !GameController.stateEntered
      && GameController.currentScreen != 7 || GameController.inTransition) && phase != 4 && phase != 5) {
      dimmed = true;
    } else {
      dimmed = false;
    }
    drawMonitorPanel(graphics, dimmed);
    // Phases 4 and 5 show a single centred text with bars above and below, and the confirm key
    // bar.
    if (phase == 4) {
      GameController.setSoftKeys(-1, -1);
      graphics.fillRect(GameCanvas.designWidth - GameCanvas.textWidth(6, 38) >> 1,
        panelTop + panelRow - (GameCanvas.getLineHeight(6) >> 1) - 3, GameCanvas.textWidth(6, 38), 2);
      graphics.fillRect(GameCanvas.designWidth - GameCanvas.textWidth(6, 38) >> 1,
        panelTop + panelRow + (GameCanvas.getLineHeight(6) >> 1) + 1, GameCanvas.textWidth(6, 38), 2);
      GameCanvas.drawText(graphics, 6, 38, GameCanvas.designWidth >> 1, panelTop + panelRow, 514);
      drawKeyBar(graphics, '0', -1, -1, '5', 0, 93, '0', -1, GameCanvas.designWidth >> 1, hintY);
      return;
    }
    if (phase == 5) {
      GameController.setSoftKeys(-1, -1);
      graphics.fillRect(GameCanvas.designWidth - GameCanvas.textWidth(7, 96) >> 1,
        panelTop + panelRow - (GameCanvas.getLineHeight(7) >> 1) - 2, GameCanvas.textWidth(7, 96), 2);
      graphics.fillRect(GameCanvas.designWidth - GameCanvas.textWidth(7, 96) >> 1,
        panelTop + panelRow + (GameCanvas.getLineHeight(7) >> 1) + 2, GameCanvas.textWidth(7, 96), 2);
      GameCanvas.drawText(graphics, 7, 96, GameCanvas.designWidth >> 1, panelTop + panelRow, 514);
      drawKeyBar(graphics, '0', -1, -1, '5', 0, 93, '0', -1, GameCanvas.designWidth >> 1, hintY);
      return;
    }
    // While loading or in transition, only a text replaces the task details.
    if (!taskLoaded && GameController.currentScreen == 7 || !GameController.stateEntered
      && GameController.currentScreen != 7 || GameController.inTransition) {
      GameController.setSoftKeys(-1, -1);
      graphics.fillRect(GameCanvas.designWidth - GameCanvas.textWidth(7, 95) >> 1,
        panelTop + panelRow - (GameCanvas.getLineHeight(7) >> 1) - 3, GameCanvas.textWidth(7, 95), 2);
      graphics.fillRect(GameCanvas.designWidth - GameCanvas.textWidth(7, 95) >> 1,
        panelTop + panelRow + (GameCanvas.getLineHeight(7) >> 1) + 1, GameCanvas.textWidth(7, 95), 2);
      GameCanvas.drawText(graphics, 7, 95, GameCanvas.designWidth >> 1, panelTop + panelRow, 514);
      return;
    }
    // Otherwise the current task's title, a trace copy, the key hints and the wrapped task message
    // are drawn.
    if (taskKind >= 0 && taskKind < taskTitleIds.length) {
      GameController.setSoftKeys(-1, -1);
      graphics.fillRect((GameCanvas.designWidth - GameCanvas.textWidth(7, taskTitleIds[taskKind]) >> 1) + 1,
        panelTop + panelRow - (GameCanvas.getLineHeight(6) >> 1) - 4, GameCanvas.textWidth(7, taskTitleIds[taskKind]),
        2);
      graphics.fillRect((GameCanvas.designWidth - GameCanvas.textWidth(7, taskTitleIds[taskKind]) >> 1) + 1,
        panelTop + panelRow + (GameCanvas.getLineHeight(6) >> 1) + 3, GameCanvas.textWidth(7, taskTitleIds[taskKind]),
        2);
      GameCanvas.drawText(graphics, 7, taskTitleIds[taskKind], GameCanvas.designWidth >> 1, panelTop + panelRow, 514);
      drawTrace(graphics, panelTop + 2 * panelRow - 2, traceLeft);
      drawTaskInstructions(graphics);
    }
  }

  /**
   * Draws the key hints, then one message line per entry spaced by line height plus messageGap,
   * then the key bar.
   */
  public static void drawTaskInstructions(Graphics graphics) {
    keyWidth = (short) GameCanvas.getFrameWidth(23);
    drawKeyHints(graphics, taskKind, keyHintY);
    for (int i = 0; i < GameController.messageLines.size(); i++) {
      GameCanvas.drawString(graphics, 6, (String) GameController.messageLines.elementAt(i),
        GameCanvas.designWidth >> 1, messageTop + i * (GameCanvas.getLineHeight(6) + messageGap), 514);
    }
    drawKeyBar(graphics, '0', -1, -1, '5', 0, 93, '0', -1, GameCanvas.designWidth >> 1, hintY);
  }

  /**
   * Lays out the key buttons for a task kind, centred around the middle of the screen, and returns
   * the left x used. Example: with designWidth 240 and keyWidth 30, kinds 0 to 3 start at 120 -
   * (60 - 10) = 70.
   */
  public static int drawKeyHints(Graphics graphics, byte kind, int y) {
    keyWidth = (short) GameCanvas.getFrameWidth(23);
    int startX = 0;
    switch (kind) {
      case 0:
      case 1:
      case 2:
      case 3:
        startX = (GameCanvas.designWidth >> 1) - (2 * keyWidth - keyWidth / 3);
        drawKeyButtonPlain(graphics, true, 'O', 0, 0, startX, y);
        drawKeyButtonPlain(graphics, true, 'K', 0, 0, startX + keyWidth, y);
        drawKeyButtonPlain(graphics, true, '/', 0, 0, startX + 2 * keyWidth, y);
        drawKeyButtonPlain(graphics, true, '5', 0, 0, startX + 3 * keyWidth, y);
        return startX;
      case 4:
        startX = (GameCanvas.designWidth >> 1) - (keyWidth + keyWidth / 3);
        drawKeyButtonPlain(graphics, true, '4', 2, 0, startX + keyWidth, y);
        drawKeyButtonPlain(graphics, true, '6', 1, 0, startX + 2 * keyWidth, y);
        return startX;
      case 5:
      case 8:
        startX = (GameCanvas.designWidth >> 1) - (4 * keyWidth - keyWidth / 3);
        drawKeyButtonPlain(graphics, true, '4', 2, 0, startX + keyWidth, y);
        drawKeyButtonPlain(graphics, true, 'O', 0, 0, startX + 2 * keyWidth, y);
        drawKeyButtonPlain(graphics, true, 'K', 0, 0, startX + 3 * keyWidth, y);
        drawKeyButtonPlain(graphics, true, '/', 0, 0, startX + 4 * keyWidth, y);
        drawKeyButtonPlain(graphics, true, '5', 0, 0, startX + 5 * keyWidth, y);
        drawKeyButtonPlain(graphics, true, '6', 1, 0, startX + 6 * keyWidth, y);
        return startX;
      case 6:
      case 7:
        startX = (GameCanvas.designWidth >> 1) - (2 * keyWidth - keyWidth / 3);
        drawKeyButtonPlain(graphics, true, '2', 4, 0, startX, y);
        drawKeyButtonPlain(graphics, true, '8', 3, 0, startX + keyWidth, y);
        drawKeyButtonPlain(graphics, true, '4', 2, 0, startX + 2 * keyWidth, y);
        drawKeyButtonPlain(graphics, true, '6', 1, 0, startX + 3 * keyWidth, y);
        return startX;
      default:
        return startX;
    }
  }

  /**
   * Loads the scene images and reads script resource 1000 plus the mode's levelIndex, plus 15 for
   * kind 1; e.g. mode 3 with kind 1 opens 1018. The data is a node count, and for each node a row
   * count, then for each row a cell count followed by shorts. An exception stops the read and is
   * not reported, and loadLevel runs only when scriptData is non-null.
   */
  public static void setKind(byte kind, int nodeIndex) {
    sceneMode = kind;
    loadSceneImages();
    scriptData = null;
    try {
      GameCanvas.openResource(1000 + levelIndex[getMode()] + (1 == kind ? 15 : 0));
      byte nodeCount;
      scriptData = new short[nodeCount = GameCanvas.readByte()][][];
      for (byte node = 0; node < nodeCount; node++) {
        byte rowCount = GameCanvas.readByte();
        scriptData[node] = new short[rowCount][];
        for (byte row = 0; row < rowCount; row++) {
          byte cellCount = GameCanvas.readByte();
          scriptData[node][row] = new short[cellCount];
          for (byte cell = 0; cell < cellCount; cell++) {
            scriptData[node][row][cell] = GameCanvas.readShort();
          }
        }
      }
      GameCanvas.closeResource();
    } catch (Exception ignored) {}
    if (null != scriptData) {
      loadLevel(scriptData, nodeIndex);
    }
  }

  /**
   * Kind 0 frees 92 and 93 and loads 94 and 95; kind 1 frees 94 and 95 after the shared images and
   * loads 92 and copies it to 93. The shared images load in either case, and 87 is a recoloured
   * copy of 801 using paletteFrom and paletteTo.
   */
  public static void loadSceneImages() {
    if (0 == sceneMode) {
      GameCanvas.unloadImage(92);
      GameCanvas.unloadImage(93);
      System.gc();
      GameCanvas.loadImage(94, 808);
      GameCanvas.loadImageGrid(95, 809, 0, 2, 7);
    }
    GameCanvas.loadImageGrid(23, 508, 0, 5, 3);
    GameCanvas.loadScaledImage(86, 801, 0, 11);
    GameCanvas.clearTransparency();
    GameCanvas.addTransparentColors(paletteFrom, paletteTo);
    GameCanvas.loadScaledImage(87, 801, 1, 11);
    GameCanvas.loadScaledImage(90, 804, 0, 2);
    GameCanvas.loadScaledImage(85, 806, 0, 2);
    GameCanvas.loadScaledImage(89, 803, 0, 2);
    GameCanvas.loadImage(88, 802);
    if (1 == sceneMode) {
      GameCanvas.unloadImage(94);
      GameCanvas.unloadImage(95);
      System.gc();
      GameCanvas.loadImage(92, 807);
      GameCanvas.copyImage(93, 92);
    }
  }

  /**
   * Frees the scene images and the shared session images, and drops the script.
   */
  public static void unbindSpritesB() {
    GameCanvas.unloadImage(62);
    GameCanvas.unloadImage(72);
    GameCanvas.unloadImage(21);
    GameCanvas.unloadImage(61);
    GameCanvas.unloadImage(71);
    GameCanvas.unloadImage(90);
    GameCanvas.unloadImage(89);
    GameCanvas.unloadImage(85);
    GameCanvas.unloadImage(86);
    GameCanvas.unloadImage(88);
    GameCanvas.unloadImage(92);
    GameCanvas.unloadImage(93);
    GameCanvas.unloadImage(94);
    GameCanvas.unloadImage(95);
    GameCanvas.unloadImage(87);
    scriptData = null;
  }

  /**
   * Runs one frame of the scene script and returns true when it is over, with choice set for
   * handleInput.
   */
  public static boolean navigateOptions(long deltaMs) {
    switch (sceneMode) {
      case 0:
        tickAvatar(deltaMs);
        if (isFinished()) {
          byte picked;
          // In the opening script, a result of -1 gives choice 1 and 1 gives choice 0. Other
          // results return true with choice left as it was.
          switch (result) {
            case -1:
              picked = 1;
              break;
            case 1:
              picked = 0;
              break;
            default:
              return true;
          }
          choice = picked;
          return true;
        }
        if (advance) {
          scrolledToEnd = false;
        }
        break;
      case 1:
        tickAvatar(deltaMs);
        if (isFinished()) {
          scrolledToEnd = false;
          byte picked;
          // In the follow-up script, -1 gives choice 6. After a failed session there is a
          // one-in-two chance that choice becomes -1, so handleInput does nothing, and the script
          // restarts at node 10 with choiceAlt picked at random.
          switch (result) {
            case -1:
              choice = 6;
              if (sessionOutcome == 1 && Math.abs(GameController.random.nextInt() % 2) == 0) {
                choice = -1;
                setKind((byte) 1, 10);
                if (Math.abs(GameController.random.nextInt() % 2) == 0) {
                  choiceAlt = 0;
                  return true;
                }
                choiceAlt = 1;
              }
              return true;
            case 1:
              picked = 3;
              break;
            case 2:
              picked = 4;
              break;
            case 3:
              picked = 5;
              break;
            default:
              return true;
          }
          choice = picked;
          return true;
        }
        // Once per wait node whose flag is 0, the session results are applied to the saved state
        // and the avatar pose follows the outcome. pendingFlag is then set to -1 so this runs only
        // once.
        if (2 != nodeType && 0 == pendingFlag) {
          byte[] keys;
          byte[] outcomes;
          // Mode 6 expands each of the first two items into three keys that share that item's
          // result. Extra slots stay 0 with outcome 0, which changes nothing.
          if (getMode() == 6) {
            byte[] sceneKeys = new byte[3 * orderItems.length];
            byte[] sceneOutcomes = new byte[3 * orderItems.length];
            sceneKeys[0] = orderItems[0];
            sceneOutcomes[0] = itemResults[0];
            sceneKeys[1] = 4;
            sceneOutcomes[1] = itemResults[0];
            sceneKeys[2] = 6;
            sceneOutcomes[2] = itemResults[0];
            if (orderItems.length > 1) {
              sceneKeys[3] = orderItems[1];
              sceneOutcomes[3] = itemResults[1];
              sceneKeys[4] = 5;
              sceneOutcomes[4] = itemResults[1];
              sceneKeys[5] = 3;
              sceneOutcomes[5] = itemResults[1];
            }
            keys = sceneKeys;
            outcomes = sceneOutcomes;
          } else if (getMode() == 9 && (0 != readFlag(5) || 0 != readFlag(1))) {
            byte[] flipped = new byte[orderItems.length];
            for (byte i = 0; i < 2; i++) {
              if (8 == itemResults[i]) {
                flipped[i] = 7;
              } else if (7 == itemResults[i]) {
                flipped[i] = 8;
              }
            }
            keys = orderItems;
            outcomes = flipped;
          } else {
            keys = orderItems;
            outcomes = itemResults;
          }
          applyPairs(keys, outcomes);
          switch (sessionOutcome) {
            case 0:
              setStageValue((byte) 1);
              break;
            case 1:
              setStageValue((byte) 2);
              break;
            default:
              break;
          }
          pendingFlag = -1;
          break;
        }
        if (advance) {
          scrolledToEnd = false;
        }
        break;
      default:
        break;
    }
    // The soft key depends on whether a wait node is showing, and scrolling applies only to text
    // nodes.
    if (nodeType == 2) {
      GameController.setSoftKeys(-1, 1);
    } else {
      GameController.setSoftKeys(-1, 4);
    }
    if (nodeType == 0) {
      handleScrollKeys();
    }
    return false;
  }

  /**
   * Scrolls the dialog by one line within 0..pageCount-pageSize, setting scrolledToEnd on reaching
   * the last page. Chunk 14 clears that flag.
   */
  public static void handleScrollKeys() {
    if (GameCanvas.consumeChunk((byte) 1) && scroll < pageCount - pageSize) {
      scroll++;
      if (scroll == pageCount - pageSize) {
        scrolledToEnd = true;
      }
    }
    if (GameCanvas.consumeChunk((byte) 0) && scroll > 0) {
      scroll--;
    }
    if (GameCanvas.consumeChunk((byte) 14)) {
      scrolledToEnd = false;
    }
  }

  /**
   * Draws the title bar, the top frames and the avatar. In the follow-up scene the result list is
   * added except while a wait node shows its own panel.
   */
  public static void drawTitleScreen(Graphics graphics) {
    graphics.setColor(7705512);
    graphics.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
    drawTitleBar(graphics, 5735803, 17);
    GameCanvas.drawFrame(graphics, 96, 0, 0, 23, 20);
    GameCanvas.drawFrame(graphics, 97, 0, GameCanvas.getFrameWidth(96), 23, 20);
    switch (sceneMode) {
      case 0:
        renderAvatar(graphics, 0, 30);
        break;
      case 1:
        if (nodeType != 2) {
          renderAvatar(graphics, 0, 30);
          drawResultList(graphics, 133, 28, 37);
        }
        break;
      default:
        return;
    }
    drawDialog(graphics);
  }

  /**
   * Draws the bottom panel for the current node type. It sets the shared box fields used by
   * drawScrollThumb.
   */
  public static void drawDialog(Graphics graphics) {
    boxMargin = 2;
    switch (nodeType) {
      case 0: {
        boxHeight = 50;
        boxWidth = GameCanvas.designWidth - 2 * boxMargin - 16;
        boxBorderColor = 10151893;
        byte arrow;
        if (0 == sceneKind) {
          boxColorTop = 5735803;
          boxColorBottom = 6593676;
          arrow = 2;
        } else {
          boxColorTop = 6384522;
          boxColorBottom = 7242396;
          arrow = 1;
        }
        boxArrow = arrow;
        // A text node draws the box, then the wrapped text, which sets pageCount and pageSize,
        // then the scroll thumb. Example: inner height 46 with 2 of 5 lines visible gives a thumb
        // of 18, and scroll 1 places it at 9.
        drawBodyBackground(graphics, 142, 5735803);
        drawTextBox(graphics, boxMargin, GameCanvas.designHeight - boxHeight - boxMargin - 5, boxWidth, boxHeight,
          boxArrow, (byte) 2, boxColorTop, boxColorBottom, 1, boxBorderColor, boxColorBottom);
        drawWrappedText(graphics, 5, GameCanvas.designHeight - boxHeight - boxMargin - 5, boxMargin, boxWidth - 20,
          boxHeight, label, 3, 6);
        if (pageCount > pageSize) {
          thumbHeight = (boxHeight - 4) * pageSize / pageCount;
          thumbOffset = (boxHeight - 4) * scroll / pageCount;
          drawScrollThumb(graphics, boxMargin + boxWidth - 6, GameCanvas.designHeight - boxHeight - boxMargin - 3, 4,
            boxHeight - 4);
          // Before the last page the down key is shown; on the last page, or once the node is
          // done, the confirm key is shown.
          if (!scrolledToEnd && !advance) {
            if (GameCanvas.consumeChunk((byte) 8)) {
              drawKeyButton(graphics, true, '8', 3, 1, 472, 593);
              return;
            }
            drawKeyButton(graphics, true, '8', 3, 0, 472, 593);
            return;
          }
          if (GameCanvas.consumeChunk((byte) 4)) {
            drawKeyButton(graphics, true, '5', 0, 1, 472, 593);
            return;
          }
          drawKeyButton(graphics, true, '5', 0, 0, 472, 593);
          return;
        }
        if (GameCanvas.isKeyPressedNow((byte) 5)) {
          drawKeyButton(graphics, true, '5', 0, 1, 472, 593);
          return;
        }
        drawKeyButton(graphics, true, '5', 0, 0, 472, 593);
        return;
      }
      case 1: {
        if (0 == sceneMode) {
          drawOrderSummary(graphics);
        }
        // The background top rises with the option count. Example: one option starts it at 135 +
        // 19*2 = 173, and the list is 21 pixels high.
        if (subCount >= 3) {
          drawBodyBackground(graphics, 135, 5735803);
        } else {
          drawBodyBackground(graphics, 135 + 19 * (3 - subCount), 5735803);
        }
        boxHeight = 21 * subCount;
        int bottomGap = 1;
        if (subCount == 1) {
          bottomGap = 2;
        }
        drawSlotList(graphics, boxMargin, GameCanvas.designHeight - boxHeight - boxMargin - bottomGap,
          GameCanvas.designWidth - boxMargin * 2 - 15, 21, 0, null, subCount, values, null, subIndex, false);
        return;
      }
      case 2:
        // A wait node draws the panel chosen by pendingFlag and a one-row list showing pendingId.
        switch (pendingFlag) {
          case 0:
            drawNotePad(graphics, 12, 8, 164, 158, 10927799);
            break;
          case 1:
            drawResultSheet(graphics);
            break;
          case 2:
            drawReport(graphics, 12, 8, 164, 158);
            break;
          default:
            break;
        }
        drawBodyBackground(graphics, 173, 5735803);
        boxHeight = 21;
        drawSlotList(graphics, boxMargin, GameCanvas.designHeight - boxHeight - boxMargin - 2,
          GameCanvas.designWidth - boxMargin * 2 - 15, 21, 0, null, 1, new short[]{pendingId}, null, (byte) 0, false);
        return;
      default:
        return;
    }
  }

  /**
   * Draws up to three rows starting at scrollIndex. A row is styled 2 when rowResults marks it
   * done, otherwise 1 when selected. Text comes from textIds through rowIds when given, or
   * directly by row number.
   */
  public static void drawSlotList(
    Graphics graphics,
    int listX,
    int listY,
    int listWidth,
    int rowHeight,
    int scrollIndex,
    byte[] rowIds,
    int totalCount,
    short[] textIds,
    byte[] rowResults,
    byte selectedIndex,
    boolean showLabels
  ) {
    int row = 0;
    for (int i = scrollIndex; i < scrollIndex + 3 && i <= totalCount - 1; i++) {
      iconKind = 0;
      if (showLabels && rowIds != null) {
        iconId = rowIds[i];
      }
      if (rowResults != null && rowResults[i] > 0) {
        iconKind = 2;
        if (showLabels) {
          iconId = rowResults[i];
        }
      } else if (i == selectedIndex) {
        iconKind = 1;
      }
      GameController.drawPanel(graphics, listX, listY + row * (rowHeight + 1), listWidth, rowHeight, iconKind);
      int centerY = rowHeight >> 1;
      if (showLabels) {
        GameCanvas.drawFrame(graphics, 86, iconId, listX + 2, listY + row * (rowHeight + 1) + centerY, 6);
      }
      GameCanvas.drawText(graphics, 6, textIds[rowIds == null ? i : rowIds[i]], listX + 22,
        listY + row * (rowHeight + 1) + centerY, 512);
      row++;
    }
    graphics.setColor(16711680);
    // Two lines mark the bottom of the selected row. Example: marker row 1 with row height 17
    // draws at listY + 32 and listY + 31.
    int markerRow = selectedIndex - scrollIndex;
    graphics.drawLine(listX + 1, listY + (markerRow + 1) * rowHeight + markerRow - 3, listWidth + listX - 2,
      listY + (markerRow + 1) * rowHeight + markerRow - 3);
    graphics.drawLine(listX + 1, listY + (markerRow + 1) * rowHeight + markerRow - 4, listWidth + listX - 2,
      listY + (markerRow + 1) * rowHeight + markerRow - 4);
    // Lists longer than three get an up arrow when scrolled and a down arrow while rows remain
    // below the three visible.
    if (totalCount > 3) {
      if (scrollIndex > 0) {
        GameCanvas.drawFrame(graphics, 90, 0, GameCanvas.designWidth - listX - 2, listY + 2, 24);
      }
      if (scrollIndex + 2 < totalCount - 1) {
        GameCanvas.drawFrame(graphics, 90, 1, GameCanvas.designWidth - listX - 2, listY + (2 * rowHeight + 4), 24);
      }
    }
  }

  /**
   * Indents the text by padCount spaces, wraps it to width, and records pageCount and pageSize.
   * Only the lines from scroll through scroll + pageSize - 1 are drawn.
   */
  public static void drawWrappedText(Graphics graphics, int x, int y, int gap, int width, int height, String text,
      int padCount, int font) {
    for (byte i = 0; i < padCount; i++) {
      text = new StringBuffer().append(" ").append(text).toString();
    }
    Vector lines;
    pageCount = (byte) (lines = GameCanvas.wrapText(null, font, width, text, false)).size();
    pageSize = (byte) (height / (GameCanvas.getLineHeight(font) + gap));
    for (int i = scroll; i < scroll + pageSize; i++) {
      if (i < pageCount) {
        GameCanvas.drawString(graphics, font, (String) lines.elementAt(i), x,
          y + 2 * gap + (i - scroll) * GameCanvas.getLineHeight(font), 0);
      }
    }
  }

  /**
   * The thumb is pinned to the bottom on the last page so rounding does not leave a gap. Example:
   * scroll 3 of 5 lines with 2 visible would place it at 27, but it is drawn at 28.
   */
  public static void drawScrollThumb(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(0);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(16777215);
    if (scroll == pageCount - pageSize) {
      thumbOffset = height - thumbHeight;
    }
    graphics.fillRect(x, y + thumbOffset, width, thumbHeight);
  }

  /**
   * Draws the top gradient with the mode title (the title string for mode 15, text id titleTextId
   * otherwise), then the same stripe pattern as drawHeader.
   */
  public static void drawTitleBar(Graphics graphics, int accentColor, int height) {
    GameController.fillGradient(graphics, 0, 0, GameCanvas.designWidth, height, 6121078, 4812645, (byte) 1);
    if (15 == getMode()) {
      GameCanvas.drawString(graphics, 7, title, GameCanvas.designWidth >> 1, 0, 2);
    } else {
      GameCanvas.drawText(graphics, 7, titleTextId, GameCanvas.designWidth >> 1, 0, 2);
    }
    GameController.fillGradient(graphics, 0, height, GameCanvas.designWidth, 2, 9610948, 7846057, (byte) 1);
    graphics.setColor(accentColor);
    graphics.fillRect(0, height + 2, GameCanvas.designWidth, 2);
    graphics.setColor(2896472);
    graphics.fillRect(0, height + 4, GameCanvas.designWidth, 1);
    graphics.setColor(2963582);
    graphics.fillRect(0, height + 5, GameCanvas.designWidth, 1);
  }

  /**
   * Draws two one-pixel lines, an accent band and a highlight band from top downward, then fills
   * the rest of the screen with a gradient.
   */
  public static void drawBodyBackground(Graphics graphics, int top, int accentColor) {
    graphics.setColor(2963582);
    graphics.fillRect(0, top++, GameCanvas.designWidth, 1);
    graphics.setColor(2896472);
    graphics.fillRect(0, top++, GameCanvas.designWidth, 1);
    graphics.setColor(accentColor);
    graphics.fillRect(0, top, GameCanvas.designWidth, 2);
    top += 2;
    GameController.fillGradient(graphics, 0, top, GameCanvas.designWidth, 2, 9610948, 7846057, (byte) 1);
    top += 2;
    GameController.fillGradient(graphics, 0, top, GameCanvas.designWidth, GameCanvas.designHeight - top, 6121078,
      4812645, (byte) 1);
  }

  /**
   * Fills the box, then overlays a flat fill or an inset gradient and a border. The arrow picks a
   * frame from image 68, and a frame from image 85 is added only while the text is at its first
   * line.
   */
  public static void drawTextBox(Graphics graphics, int x, int y, int width, int height, byte arrow,
      byte gradientMode, int colorTop, int colorBottom, int inset, int borderColor, int fillColor) {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    if (colorTop == colorBottom) {
      graphics.setColor(colorTop);
      graphics.fillRect(x, y, width, height);
    } else {
      GameController.fillGradient(graphics, x + inset, y + inset, width - 2 * inset, height - 2 * inset, colorTop,
        colorBottom, gradientMode);
    }
    graphics.setColor(borderColor);
    graphics.drawRect(x + inset, y + inset, width - 1 - 2 * inset, height - 1 - 2 * inset);
    if (0 != arrow) {
      switch (arrow) {
        case 1:
          GameCanvas.drawFrame(graphics, 68, 0, 73, y + 2, 36);
          if (scroll == 0) {
            GameCanvas.drawFrame(graphics, 85, 0, x + 3, y + 5, 20);
          }
          return;
        case 2:
          GameCanvas.drawFrame(graphics, 68, 1, 64, y + height - 2, 20);
          if (scroll == 0) {
            GameCanvas.drawFrame(graphics, 85, 1, x + 3, y + 5, 20);
          }
          return;
        default:
          return;
      }
    }
  }

  /**
   * Draws the final sheet. choiceAlt 0 picks one colour and label and any other value the
   * alternate. The total shown is totalCost plus the bonus amount.
   */
  public static void drawResultSheet(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.designHeight);
    GameController.fillGradient(graphics, 0, 0, GameCanvas.designWidth, GameCanvas.scaleY(headerTop), 5858935,
      4681573, (byte) 2);
    short textId;
    if (choiceAlt == 0) {
      resultColor = 5805874;
      textId = 62;
    } else {
      resultColor = 14548992;
      textId = 61;
    }
    labelId = textId;
    textOffset = 0;
    graphics.setColor(resultColor);
    graphics.fillRect(0, GameCanvas.scaleY(headerTop + headerGap), GameCanvas.designWidth,
      GameCanvas.scaleY(bannerHeight) + textOffset);
    textOffset = 2;
    GameCanvas.drawText(graphics, 7, 60, GameCanvas.designWidth / 2, GameCanvas.scaleY(headerTop + headerGap)
      + textOffset, 2);
    textOffset = 2;
    graphics.setColor(16777215);
    graphics.fillRect(GameCanvas.designWidth - GameCanvas.textWidth(7, 60) >> 1,
      GameCanvas.scaleY(headerTop + headerGap) + GameCanvas.getLineHeight(7) + textOffset,
      GameCanvas.textWidth(7, 60), 2);
    graphics.setColor(0);
    graphics.drawRect(GameCanvas.designWidth - GameCanvas.textWidth(7, 60) >> 1,
      GameCanvas.scaleY(headerTop + headerGap) + GameCanvas.getLineHeight(7) + textOffset,
      GameCanvas.textWidth(7, 60), 2);
    textOffset = 1;
    if (15 == getMode()) {
      GameCanvas.drawString(graphics, 6, title, GameCanvas.designWidth / 2,
        GameCanvas.scaleY(headerTop + headerGap) + 3 * GameController.lineSpacing / 2 + textOffset, 2);
    } else {
      GameCanvas.drawText(graphics, 6, 2048 + getMode(), GameCanvas.designWidth / 2,
        GameCanvas.scaleY(headerTop + headerGap) + 3 * GameController.lineSpacing / 2 + textOffset, 2);
    }
    GameCanvas.drawText(graphics, 6, 64, GameCanvas.designWidth / 2,
      GameCanvas.scaleY(headerTop + headerGap) + 5 * GameController.lineSpacing / 2 + textOffset, 2);
    GameCanvas.drawText(graphics, 6, 114, GameCanvas.designWidth / 2,
      GameCanvas.scaleY(headerTop + headerGap) + 7 * GameController.lineSpacing / 2 + textOffset, 2);
    textOffset = 0;
    graphics.setColor(resultColor);
    graphics.fillRect(GameCanvas.scaleX(stampMargin), GameCanvas.scaleY(stampTop) + textOffset,
      GameCanvas.designWidth - 2 * GameCanvas.scaleX(stampMargin), GameCanvas.scaleY(stampHeight));
    textOffset = 3;
    GameCanvas.drawText(graphics, 7, labelId, GameCanvas.designWidth / 2, GameCanvas.scaleY(stampTop) + textOffset, 2);
    textOffset = 0;
    GameCanvas.drawText(graphics, 6, 65, GameCanvas.designWidth / 2,
      GameCanvas.scaleY(stampTop + stampHeight) + GameController.lineSpacing / 4 + textOffset, 2);
    GameCanvas.drawFrame(graphics, 89, 0, GameCanvas.designWidth >> 1, GameCanvas.scaleY(totalTop), 24);
    GameCanvas.drawFrame(graphics, 89, 1, GameCanvas.designWidth >> 1, GameCanvas.scaleY(totalTop), 20);
    textOffset = 1;
    int total = totalCost + bonusTable[bonus];
    GameCanvas.drawString(graphics, 7, new StringBuffer().append(GameCanvas.getText(55)).append(total).toString(),
      GameCanvas.designWidth >> 1, GameCanvas.scaleY(totalTop) + textOffset, 2);
    graphics.setColor(10333828);
    graphics.fillRect(0, GameCanvas.scaleY(headerTop + headerGap + bannerHeight + bodyHeight) - 4,
      GameCanvas.designWidth, 2);
  }

  /**
   * Lists each committed item pair and then each preview pair with its price text, adding up rate
   * percent and price, and places the item sprites on the tray. Committed items use sprite frame
   * item*2 and previews item*2+1. Example: item 2 with count 3 shows "3x $2400" and adds 7200.
   */
  public static void drawOrderSummary(Graphics graphics) {
    sumPercent = 0;
    sumPrice = 0;
    lineIndex = 0;
    trayX = GameCanvas.designWidth - GameCanvas.getFrameWidth(94);
    trayY = 135 + 19 * (3 - subCount) - GameCanvas.getFrameHeight(94);
    GameCanvas.drawFrame(graphics, 94, 0, trayX, trayY, 20);
    for (byte i = 0; i < itemList.length; i += 2) {
      if (itemList[i] != -1) {
        textBuf.setLength(0);
        sumPercent += itemRates[itemList[i]];
        sumPrice += itemPrices[itemList[i]] * itemList[i + 1];
        if (1 < itemList[i + 1]) {
          textBuf.append(itemList[i + 1]);
          textBuf.append("x $");
          textBuf.append(itemPrices[itemList[i]]);
        } else {
          textBuf.append("$");
          textBuf.append(itemPrices[itemList[i]]);
        }
        GameCanvas.drawString(graphics, 6, textBuf.toString(), GameCanvas.designWidth - 8,
          49 + (GameCanvas.getFrameHeight(86) + 2) * lineIndex, 1);
        GameCanvas.drawFrame(graphics, 86, itemList[i],
          GameCanvas.designWidth - 8 - GameCanvas.stringWidth(6, textBuf.toString()),
          48 + (GameCanvas.getFrameHeight(86) + 2) * lineIndex, 24);
        GameCanvas.drawFrame(graphics, 95, itemList[i] * 2, trayX + iconOffsets[itemList[i]][0],
          trayY + iconOffsets[itemList[i]][1], 20);
        lineIndex++;
      }
    }
    if (extraItems != null) {
      int i = 0;
      while (i < extraItems.length) {
        textBuf.setLength(0);
        sumPercent += itemRates[extraItems[i]];
        sumPrice += itemPrices[extraItems[i]] * extraItems[i + 1];
        if (1 < extraItems[i + 1]) {
          textBuf.append(extraItems[i + 1]);
          textBuf.append("x $");
          textBuf.append(itemPrices[extraItems[i]]);
        } else {
          textBuf.append("$");
          textBuf.append(itemPrices[extraItems[i]]);
        }
        GameCanvas.drawString(graphics, 6, textBuf.toString(), GameCanvas.designWidth - 8,
          49 + (GameCanvas.getFrameHeight(86) + 2) * lineIndex, 1);
        GameCanvas.drawFrame(graphics, 86, extraItems[i],
          GameCanvas.designWidth - 8 - GameCanvas.stringWidth(6, textBuf.toString()),
          48 + (GameCanvas.getFrameHeight(86) + 2) * lineIndex, 24);
        GameCanvas.drawFrame(graphics, 95, extraItems[i] * 2 + 1, trayX + iconOffsets[extraItems[i]][0],
          trayY + iconOffsets[extraItems[i]][1], 20);
        i += 2;
        lineIndex++;
      }
    }
    textBuf.setLength(0);
    textBuf.append(sumPercent);
    textBuf.append("%");
    GameCanvas.drawFrame(graphics, 88, 0, 3, 40, 36);
    GameCanvas.drawString(graphics, 6, textBuf.toString(), GameCanvas.getFrameHeight(88) + 5, 40, 256);
    GameCanvas.drawFrame(graphics, 89, 1, GameCanvas.designWidth - 3, 45, 40);
    GameCanvas.drawFrame(graphics, 89, 0, GameCanvas.designWidth - 3 - GameCanvas.getFrameWidth(89), 45, 40);
    textBuf.setLength(0);
    textBuf.append("$");
    textBuf.append(sumPrice);
    GameCanvas.drawString(graphics, 7, textBuf.toString(), GameCanvas.designWidth - 8, 27, 769);
  }

  /**
   * Draws baseValue on a row of its own for outcome 0, then a grid of items with their result
   * icons. Passed items use image 86 and others image 87.
   */
  public static void drawResultList(Graphics graphics, int x, int y, int width) {
    if (sessionOutcome == 0) {
      GameCanvas.drawFrame(graphics, 89, 1, GameCanvas.designWidth - 3, y, 24);
      GameCanvas.drawFrame(graphics, 89, 0, GameCanvas.designWidth - 3 - GameCanvas.getFrameWidth(89), y, 24);
      GameCanvas.drawFrame(graphics, 86, 9, GameCanvas.designWidth - GameCanvas.getFrameWidth(89) * 2 - 5, y + 3, 24);
      GameCanvas.drawString(graphics, 7, new StringBuffer().append("$").append(baseValue).toString(),
        GameCanvas.designWidth - 8, y + 1, 1);
      y += GameCanvas.getFrameHeight(89) + 2;
    }
    boxHeight = (GameCanvas.getFrameHeight(86) + 2) * orderItems.length;
    graphics.setColor(0);
    graphics.drawLine(x - 1, y, x - 1, y + boxHeight);
    graphics.drawLine(x - 1, y + boxHeight + 1, x + width, y + boxHeight + 1);
    graphics.setColor(16777215);
    graphics.drawRect(x, y, width, boxHeight);
    graphics.drawLine(x + width / 2 + 1, y, x + width / 2 + 1, y + boxHeight);
    for (byte i = 0; i < orderItems.length; i++) {
      int sprite = itemResults[i] == 7 ? 86 : 87;
      GameCanvas.drawFrame(graphics, sprite, orderItems[i], x + 3, y + (GameCanvas.getFrameHeight(86) + 2) * i + 2, 20);
      GameCanvas.drawFrame(graphics, sprite, itemResults[i], x + 23, y + (GameCanvas.getFrameHeight(86) + 2) * i + 1,
        20);
      if (i < orderItems.length - 1) {
        graphics.drawLine(x + 1, y + (GameCanvas.getFrameHeight(86) + 2) * (i + 1), x + width,
          y + (GameCanvas.getFrameHeight(86) + 2) * (i + 1));
      }
    }
  }

  /**
   * Draws a white card with a shadow line and a coloured inner area, with the avatar, a caption
   * and the two image-92/93 frames.
   */
  public static void drawNotePad(Graphics graphics, int x, int y, int width, int height, int color) {
    graphics.setColor(0);
    graphics.drawRect(x - 1, y + 2, width - 1, height - 2);
    graphics.setColor(16777215);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(color);
    graphics.fillRect(x + 3, y + 4, width - 14, height - 8);
    renderAvatar(graphics, x + 3, y + 26);
    GameCanvas.drawText(graphics, 6, 68, x + 7, y + 6, 0);
    GameCanvas.drawFrameAt(graphics, 92, 0, 0, y + 22);
    GameCanvas.drawFrame(graphics, 93, 0, GameCanvas.designWidth + 15, y + 61, 24);
  }

  /**
   * Draws a ruled white card listing each item name with its score percent and result icon, one
   * item every 40 pixels.
   */
  public static void drawReport(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(0);
    graphics.drawRect(x - 1, y + 2, width - 1, height - 2);
    graphics.setColor(16777215);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(14409450);
    graphics.drawLine(x, y + 19, x + width, y + 19);
    for (int lineY = y + 39; lineY < y + height; lineY += 20) {
      graphics.drawLine(x, lineY, x + width, lineY);
    }
    GameCanvas.drawText(graphics, 6, 118, GameCanvas.designWidth / 2 + x + 2, y + 4, 770);
    graphics.setColor(10329492);
    graphics.drawLine(GameCanvas.designWidth / 2 + x + 2 - GameCanvas.textWidth(6, 118) / 2 - 2,
      y + GameCanvas.getLineHeight(6) + 4, GameCanvas.designWidth / 2 + x + 2 + GameCanvas.textWidth(6, 118) / 2 + 2,
      y + GameCanvas.getLineHeight(6) + 4);
    graphics.setColor(4870253);
    graphics.fillArc(x + 7, y + 43, 11, 11, 0, 360);
    graphics.fillArc(x + 7, y + 105, 11, 11, 0, 360);
    for (int i = 0; i < orderItems.length; i++) {
      GameCanvas.drawFrame(graphics, 86, orderItems[i],
        GameCanvas.designWidth / 2 - GameCanvas.textWidth(6, itemNameIds[orderItems[i]]) / 2 + 7 - x,
        y + 23 + i * 40, 20);
      GameCanvas.drawText(graphics, 6, itemNameIds[orderItems[i]],
        GameCanvas.designWidth / 2 + GameCanvas.getFrameWidth(86) + 9 - x, y + 23 + i * 40, 770);
      GameCanvas.drawString(graphics, 6, new StringBuffer().append("").append(itemScores[i]).append("%").toString(),
        GameCanvas.designWidth / 2 + GameCanvas.getFrameWidth(86) + 9 - x, y + 23 + 20 + i * 40, 770);
      GameCanvas.drawFrame(graphics, itemResults[i] == 7 ? 86 : 87, itemResults[i],
        GameCanvas.designWidth / 2 + GameCanvas.stringWidth(6,
          new StringBuffer().append("").append(itemScores[i]).append("%").toString()) / 2
          + GameCanvas.getFrameWidth(86) + 9 - x, y + 23 + 20 + i * 40, 20);
    }
    GameCanvas.drawFrameAt(graphics, 92, 0, 0, y + 22);
    GameCanvas.drawFrame(graphics, 93, 0, GameCanvas.designWidth + 15, y + 61, 24);
  }

  /**
   * Same as resetMonitorWithRange with a range of 120.
   */
  public static void resetMonitor(int start, int time, byte direction) {
    resetMonitorWithRange(start, time, direction, 120);
  }

  /**
   * Restarts the trace and alert and sets the level, clock and bounds. Example: a range of 120
   * gives a rangeStep of 12.
   */
  public static void resetMonitorWithRange(int start, int time, byte direction, int newRange) {
    traceIndex = 0;
    minLevel = baseLevel;
    startLevel = start;
    range = newRange;
    rangeStep = range / 10;
    setLevel(startLevel);
    elapsed = time;
    timerDirection = direction;
    jitterTimer = 1000;
    idleTimer = 0;
    alertTimer = 0;
    alertVisible = false;
    alertActive = false;
  }

  public static void setTimerDirection(byte direction) {
    timerDirection = direction;
  }

  public static void setMinLevel(int value) {
    minLevel = value;
  }

  public static void setRange(int value) {
    range = value;
  }

  /**
   * Advances the clock by deltaMs in the set direction, clamping a countdown at 0, then updates
   * the jitter, the trace and any active alert.
   */
  public static void updateMonitor(int deltaMs) {
    if (timerDirection == 0) {
      elapsed = elapsed + deltaMs;
    } else if (timerDirection == 1) {
      elapsed -= deltaMs;
      if (elapsed < 0) {
        elapsed = 0;
      }
    }
    updateJitter(deltaMs);
    advanceTrace();
    if (alertActive) {
      updateAlert(deltaMs);
    }
  }

  /**
   * Applies delta only when the result stays within both 70..190 and minLevel..startLevel+range;
   * otherwise the level does not move at all. Example: level 180 with a cap of 190 ignores +15 and
   * keeps 180.
   */
  public static void changeLevel(int delta) {
    if (level + delta >= zoneLimits[0] && level + delta <= 190 && level + delta >= minLevel
      && level + delta <= startLevel + range) {
      level += delta;
      displayedLevel = level;
    }
    updateZone();
  }

  /**
   * Writes the level without bounds checks and shows it at once, without jitter.
   */
  public static void setLevel(int value) {
    level = value;
    displayedLevel = value;
    jitterTimer = 1000;
    updateZone();
  }

  public static int getLevel() {
    return level;
  }

  public static int getElapsed() {
    return elapsed;
  }

  /**
   * Finds the highest threshold not above the level and switches zones only when it differs from
   * the current zone. Example: level 95 passes 130, stops at 90, and sets zone 1.
   */
  public static void updateZone() {
    if (level < zoneLimits[0]) {
      switchZone((byte) 3);
      return;
    }
    int i = 2;
    while (i >= 0) {
      if (level < zoneLimits[i]) {
        i--;
        continue;
      }
      if (i != zone) {
        switchZone((byte) i);
        return;
      }
      break;
    }
  }

  /**
   * Every 1000 ms the shown level is redrawn as level plus nextInt() % 3, which ranges from -2 to
   * 2 because Java's remainder keeps the sign. A level of 0 is always shown as 0.
   */
  public static void updateJitter(int deltaMs) {
    if (level == 0) {
      displayedLevel = 0;
      return;
    }
    jitterTimer -= deltaMs;
    if (jitterTimer <= 0) {
      displayedLevel = level + GameController.random.nextInt() % 3;
      jitterTimer = 1000;
    }
    if (!GameCanvas.isPaused()) {
      idleTimer -= deltaMs;
    }
  }

  public static byte getZone() {
    return zone;
  }

  /**
   * Records the x of the current head point in the old wave, then sets traceIndex from the first
   * point of the new wave with that x, so the trace resumes near the same column. Zone 3 uses the
   * x directly.
   */
  public static void switchZone(byte newZone) {
    switch (zone) {
      case 0:
        tracePos = waveGreen[traceIndex][0];
        break;
      case 1:
        tracePos = waveYellow[traceIndex][0];
        break;
      case 2:
        tracePos = waveRed[traceIndex][0];
        break;
      default:
        break;
    }
    switch (newZone) {
      case 0:
        for (int i = 0; i < waveGreen.length; i++) {
          if (waveGreen[i][0] == tracePos) {
            traceIndex = i;
            break;
          }
        }
        break;
      case 1:
        for (int i = 0; i < waveYellow.length; i++) {
          if (waveYellow[i][0] == tracePos) {
            traceIndex = i;
            break;
          }
        }
        break;
      case 2:
        for (int i = 0; i < waveRed.length; i++) {
          if (waveRed[i][0] == tracePos) {
            traceIndex = i;
            break;
          }
        }
        break;
      case 3:
        traceIndex = tracePos;
        break;
      default:
        break;
    }
    zone = newZone;
  }

  /**
   * Moves the head 8 points per update, or 4 on the flat trace, and wraps to 0 past the end of the
   * wave (54 for flat).
   */
  public static void advanceTrace() {
    if (zone != 3) {
      traceIndex = traceIndex + 8;
    } else {
      traceIndex = traceIndex + 4;
    }
    if (zone == 0 && traceIndex >= waveGreen.length || zone == 1 && traceIndex >= waveYellow.length
      || zone == 2 && traceIndex >= waveRed.length || zone == 3 && traceIndex >= 54) {
      traceIndex = 0;
    }
  }

  /**
   * Draws the head white, then a trail backwards that dims by 3 per point and wraps to the end of
   * the array, stopping once intensity reaches 0; the trail is at most 85 points long.
   */
  public static void drawGreenTrace(Graphics graphics, int top, int left) {
    int intensity = 255;
    graphics.setColor(16777215);
    graphics.fillRect(left + waveGreen[traceIndex][0], top + waveGreen[traceIndex][1], 1, 1);
    for (int i = traceIndex - 1; i > 0; i--) {
      if (intensity <= 0) {
        return;
      }
      graphics.setColor(0, intensity, 0);
      intensity -= 3;
      graphics.fillRect(left + waveGreen[i][0], top + waveGreen[i][1], 1, 1);
    }
    for (int i = waveGreen.length - 1; i > traceIndex; i--) {
      if (intensity <= 0) {
        return;
      }
      graphics.setColor(0, intensity, 0);
      intensity -= 3;
      graphics.fillRect(left + waveGreen[i][0], top + waveGreen[i][1], 1, 1);
    }
  }

  /**
   * Same trail as the green wave, but red and dimming by 2 per point, so up to 128 points.
   */
  public static void drawRedTrace(Graphics graphics, int top, int left) {
    int intensity = 255;
    graphics.setColor(16777215);
    graphics.fillRect(left + waveRed[traceIndex][0], top + waveRed[traceIndex][1], 1, 1);
    for (int i = traceIndex - 1; i > 0; i--) {
      if (intensity <= 0) {
        return;
      }
      graphics.setColor(intensity, 0, 0);
      intensity -= 2;
      graphics.fillRect(left + waveRed[i][0], top + waveRed[i][1], 1, 1);
    }
    for (int i = waveRed.length - 1; i > traceIndex; i--) {
      if (intensity <= 0) {
        return;
      }
      graphics.setColor(intensity, 0, 0);
      intensity -= 2;
      graphics.fillRect(left + waveRed[i][0], top + waveRed[i][1], 1, 1);
    }
  }

  /**
   * Yellow trail in which red drops by 2 and green by 1 per point; it stops when either reaches 0,
   * which red does first after 128 points.
   */
  public static void drawYellowTrace(Graphics graphics, int top, int left) {
    int red = 255;
    int green = 220;
    graphics.setColor(16777215);
    graphics.fillRect(left + waveYellow[traceIndex][0], top + waveYellow[traceIndex][1], 1, 1);
    for (int i = traceIndex - 1; i > 0; i--) {
      if (red <= 0 || green <= 0) {
        return;
      }
      graphics.setColor(red, green, 0);
      red -= 2;
      green--;
      graphics.fillRect(left + waveYellow[i][0], top + waveYellow[i][1], 1, 1);
    }
    for (int i = waveYellow.length - 1; i > traceIndex; i--) {
      if (red <= 0 || green <= 0) {
        return;
      }
      graphics.setColor(red, green, 0);
      red -= 2;
      green--;
      graphics.fillRect(left + waveYellow[i][0], top + waveYellow[i][1], 1, 1);
    }
  }

  /**
   * Flat line on row 12 where the index is the x offset; the trail dims by 4 per point, so up to
   * 64 points.
   */
  public static void drawFlatTrace(Graphics graphics, int top, int left) {
    int intensity = 255;
    graphics.setColor(16777215);
    graphics.fillRect(left + traceIndex, top + 12, 1, 1);
    for (int i = traceIndex - 1; i > 0; i--) {
      if (intensity <= 0) {
        return;
      }
      graphics.setColor(intensity, 0, 0);
      intensity -= 4;
      graphics.fillRect(left + i, top + 12, 1, 1);
    }
    for (int i = 53; i > traceIndex; i--) {
      if (intensity <= 0) {
        return;
      }
      graphics.setColor(intensity, 0, 0);
      intensity -= 4;
      graphics.fillRect(left + i, top + 12, 1, 1);
    }
  }

  /**
   * Font and frame follow the zone; zone 3 uses the same font and frame index 2 as zone 2.
   */
  public static void drawLevelText(Graphics graphics) {
    if (zone != 3) {
      GameCanvas.drawString(graphics, 0 + zone, new StringBuffer().append("").append(displayedLevel).toString(), 46,
        GameCanvas.designHeight - 20, 1);
      GameCanvas.drawFrame(graphics, 42, zone, 59, GameCanvas.designHeight - 4, 40);
    } else {
      GameCanvas.drawString(graphics, 2, new StringBuffer().append("").append(displayedLevel).toString(), 46,
        GameCanvas.designHeight - 20, 1);
      GameCanvas.drawFrame(graphics, 42, 2, 59, GameCanvas.designHeight - 4, 40);
    }
  }

  /**
   * Deleting all but the last character keeps only the final digit of the minute count. Example:
   * 754 s gives 12 minutes, shown as "2", then ":" and "34"; seconds under 10 get a leading 0.
   */
  public static void drawClock(Graphics graphics, int seconds) {
    timeBuf.setLength(0);
    timeBuf.append(seconds / 60);
    timeBuf = timeBuf.delete(0, timeBuf.length() - 1);
    if (zone != 3) {
      GameCanvas.drawString(graphics, 3 + zone, timeBuf.toString(), 123, GameCanvas.designHeight - 19, 0);
      GameCanvas.drawString(graphics, 3 + zone, ":", 130, GameCanvas.designHeight - 19, 0);
      GameCanvas.drawString(graphics, 3 + zone,
        new StringBuffer().append(seconds % 60 < 10 ? "0" : "").append(seconds % 60).toString(), 136,
        GameCanvas.designHeight - 19, 0);
    } else {
      GameCanvas.drawString(graphics, 5, new StringBuffer().append(timeBuf.toString()).append(":")
        .append(seconds % 60 < 10 ? "0" : "").append(seconds % 60).toString(), 154, GameCanvas.designHeight - 19, 1);
    }
  }

  /**
   * Draws the alert border first so it sits behind the monitor frame, trace, level and clock.
   */
  public static void drawMonitor(Graphics graphics) {
    if (alertVisible) {
      drawAlertFrame(graphics);
    }
    GameCanvas.drawFrame(graphics, 21, 0, GameCanvas.designWidth >> 1, GameCanvas.designHeight, 33);
    drawTrace(graphics, traceTop, 63);
    drawLevelText(graphics);
    drawClock(graphics, elapsed / 1000);
  }

  public static void drawTrace(Graphics graphics, int top, int left) {
    switch (zone) {
      case 0:
        drawGreenTrace(graphics, top, left);
        return;
      case 1:
        drawYellowTrace(graphics, top, left);
        return;
      case 2:
        drawRedTrace(graphics, top, left);
        return;
      case 3:
        drawFlatTrace(graphics, top, left);
        break;
      default:
        break;
    }
  }

  /**
   * Pressed buttons use the frame 5 further on in image 23.
   */
  public static void drawKeyButton(Graphics graphics, boolean withLabel, char key, int frame, int pressed, int x,
      int y) {
    GameCanvas.drawButtonFrame(graphics, 23, frame + 5 * pressed, x, y, 3);
    if (withLabel) {
      GameCanvas.drawKeyGlyph(graphics, key, frame, pressed, x, y);
    }
  }

  public static void drawKeyButtonPlain(Graphics graphics, boolean withLabel, char key, int frame, int pressed, int x,
      int y) {
    GameCanvas.drawFrame(graphics, 23, frame + 5 * pressed, x, y, 3);
    if (withLabel) {
      drawKeyLabel(graphics, key, frame, x, y);
    }
  }

  public static void drawKeyLabel(Graphics graphics, char key, int frame, int x, int y) {
    GameCanvas.drawString(graphics, 6, String.valueOf(key), x, y, 514);
  }

  /**
   * Adds up the widths of the parts that are not -1 to centre the bar on centerX, then draws them
   * from left to right. Each key is drawn 10 pixels right and 7 pixels down from its slot.
   */
  public static void drawKeyBar(Graphics graphics, char firstKey, int firstFrame, int firstText, char secondKey,
      int secondFrame, int secondText, char thirdKey, int thirdFrame, int centerX, int y) {
    int totalWidth = 0;
    if (firstFrame != -1) {
      totalWidth = 0 + GameCanvas.getFrameWidth(23);
    }
    if (firstText != -1) {
      totalWidth += GameCanvas.textWidth(6, firstText);
    }
    if (secondFrame != -1) {
      totalWidth += GameCanvas.getFrameWidth(23) + 4;
    }
    if (secondText != -1) {
      totalWidth += GameCanvas.textWidth(6, secondText);
    }
    if (thirdFrame != -1) {
      totalWidth += GameCanvas.getFrameWidth(23) + 4;
    }
    int x = centerX - (totalWidth >> 1);
    if (firstFrame != -1) {
      drawKeyButton(graphics, true, firstKey, firstFrame, 0, GameCanvas.adjustX(x + 10), GameCanvas.adjustY(y + 7));
      x += GameCanvas.getFrameWidth(23);
    }
    if (firstText != -1) {
      GameCanvas.drawText(graphics, 6, firstText, x, y, 0);
      x += GameCanvas.textWidth(6, firstText) + 4;
    }
    if (secondFrame != -1) {
      drawKeyButton(graphics, true, secondKey, secondFrame, 0, GameCanvas.adjustX(x + 10), GameCanvas.adjustY(y + 7));
      x += GameCanvas.getFrameWidth(23);
    }
    if (secondText != -1) {
      GameCanvas.drawText(graphics, 6, secondText, x, y, 0);
      x += GameCanvas.textWidth(6, secondText) + 4;
    }
    if (thirdFrame != -1) {
      drawKeyButton(graphics, true, thirdKey, thirdFrame, 0, GameCanvas.adjustX(x + 10), GameCanvas.adjustY(y + 7));
    }
  }

  /**
   * Starts a blinking alert that stops after duration ms.
   */
  public static void startAlert(int duration) {
    alertPersistent = false;
    alertTimer = duration;
    blinkTimer = 50;
    alertVisible = true;
    alertActive = true;
  }

  /**
   * Starts an alert that blinks until stopAlert. It is ignored while any alert is already active,
   * so it cannot replace a timed one.
   */
  public static void startPersistentAlert() {
    if (!alertActive) {
      alertPersistent = true;
      blinkTimer = 50;
      alertVisible = true;
      alertActive = true;
    }
  }

  public static void stopAlert() {
    alertActive = false;
    alertVisible = false;
  }

  /**
   * Flips visibility every 50 ms; a timed alert ends once its timer drops below 0. Example: 500 ms
   * gives about ten flips.
   */
  public static void updateAlert(int deltaMs) {
    if (!alertPersistent) {
      alertTimer -= deltaMs;
    }
    blinkTimer -= deltaMs;
    if (blinkTimer <= 0) {
      alertVisible = !alertVisible;
      blinkTimer = 50;
    }
    if (alertTimer < 0 && !alertPersistent) {
      stopAlert();
    }
  }

  /**
   * Two nested rectangles one pixel apart, bounded by frameHeight instead of the full screen
   * height.
   */
  public static void drawAlertFrame(Graphics graphics) {
    graphics.setColor(16711680);
    graphics.drawRect(1, 1, GameCanvas.designWidth - 3, frameHeight - 3);
    graphics.drawRect(2, 2, GameCanvas.designWidth - 5, frameHeight - 5);
  }
}
