/*
 * Runs a scripted trading screen and the timed round that follows it, and stores the results in
 * numbered Engine records. A per-frame handleKey call dispatches on phase: phase 0 waits for key 4
 * and starts an intro script, phase 1 steps that script through updateScript and tryAdvance until a
 * type 3 stage yields an action code, phase 2 plays the round through updateRound, and phase 4
 * writes records and leaves. paintPhase draws whichever view matches the phase. Nearly all state
 * is static and shared: the script engine (stages, currentStage, saveData), the chosen item set
 * copied into slotData, the round arrays built by loadRound, and a gauge and clock that drive the
 * zone-coloured trace in the footer. One Trader instance owns the appearance settings, their
 * images and an AnimationPlayer, and newTrader must create it before setAvatarAnimation, syncSlots,
 * tickAvatar or paintAvatar is called.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Trader {
  /**
   * Script passed to startStages. Entry 0 is a header: [0][0][0] is the size of saveData and
   * [0][1] holds its first values. Every later entry is one stage, whose row 0 begins with the
   * stage type and the default next stage index.
   */
  private static short[][][] stages;
  /**
   * Stage index that the next tryAdvance loads once stepPending is set. It starts as the header
   * default, and confirming an option in moveSelection replaces it with that option's target.
   */
  private static short stageNext;
  /**
   * Set by a type 3 stage. While it is true, tryAdvance returns true at once without reading keys;
   * only startStages clears it again.
   */
  private static boolean stageDone;
  /**
   * Read from row 1 of the type 3 stage that ended the script. updateScript turns it into result,
   * and -1 is the value it keeps until a script finishes.
   */
  public static short actionCode;
  /**
   * Stage table in use, or null when the requested stages entry was null.
   */
  private static short[][] currentStage;
  /**
   * Type taken from row 0 of the current stage: 0 shows text pages, 1 offers up to three options,
   * 2 shows a card with one button row, 3 ends the script.
   */
  public static short stageType;
  /**
   * Request to change stage. It is honoured at the start of the next tryAdvance and not at once,
   * so the stage that raised it still owns the current frame's drawing.
   */
  public static boolean stepPending;
  /**
   * Item and quantity pairs copied from a type 1 header after its first two entries. paintSummary
   * lists them next to saveData as extra rows, and confirming an option that appends items clears
   * it.
   */
  public static short[] stageExtra;
  /**
   * Row of a type 0 stage now shown. Rows start at 1 because row 0 is the header, and passing the
   * last row raises stepPending.
   */
  private static byte stepIndex;
  /**
   * First entry of the shown text row. paintStage uses it to choose between two colour sets and
   * bar styles.
   */
  public static byte pageStyle;
  public static String label;
  /**
   * Highlighted option of a type 1 stage, kept within 0 to optionCount - 1. Type 0 and type 2
   * stages set it to -1.
   */
  public static byte selectionIndex;
  public static byte optionCount;
  /**
   * Only three entries, so a type 1 stage may hold at most three option rows; a fourth would
   * overrun this array and optionTextIds.
   */
  public static byte[] optionValues;
  public static short[] optionTextIds;
  /**
   * Text id of the single button row of a type 2 stage. It is taken from that stage's row 1.
   */
  public static short buttonTextId;
  /**
   * Chooses the card paintStage draws for a type 2 stage. A value of 0 also arms the one-time
   * appearance update in updateScript, which then resets it to -1.
   */
  public static byte pendingAction;
  /**
   * Shorts read as item and quantity pairs, with -1 marking a free pair. They start from the
   * script header and grow when options are confirmed. paintSummary lists them, and exportSave
   * hands them to loadRound.
   */
  public static short[] saveData;
  /**
   * Number of leading saveData entries in use. moveSelection appends at this position and
   * exportSave copies exactly this many.
   */
  public static byte saveLength;
  public static int[][] paletteA;
  public static int[][] paletteB;
  /**
   * Nineteen appearance bytes. Index 0 picks the animation bank, indexes 1 to 16 each pick an
   * image for one slot or -1 for none, and indexes 17 and 18 pick palette rows for slots 16 and 8.
   */
  public byte[] settingBytes;
  /**
   * Animation index inside the bank that settingBytes[0] selects.
   */
  public byte variant;
  public AnimationPlayer player;
  public static byte[][] itemTable;
  public static byte[][] followUpSets;
  public static byte[][][] transitionTable;
  public static short[] itemIconIds;
  public static byte[] itemKinds;
  public static int[][] priceTable;
  /**
   * Item set chosen through setItemSet. It also selects the stage scripts, the title, and the byte
   * that writeProgress rewrites in record 2.
   */
  public static byte selected;
  /**
   * Two 19-byte settings copies. Row 0 is the player's own set and row 1 a variant shown during
   * the round. applyMoves edits both rows, and syncSlots switches the instance between them.
   */
  public static byte[][] slotData;
  public static int titleId;
  public static String titleText;
  /**
   * Top-level state used by handleKey: 0 wait to start, 1 scripted dialogue, 2 round, 4 leave; 3
   * does nothing.
   */
  public static byte phase;
  /**
   * Phase entered when the round ends. enterTurn sets it to 1 or 6.
   */
  public static byte nextPhase;
  /**
   * When true, handleKey skips every record write and the ensureRecords call, and phase 4 goes back
   * to the screen stack at once.
   */
  public static boolean finished;
  public static byte prevAction;
  public static byte defaultMode;
  public static byte defaultIndex;
  /**
   * Wrapped lines of text 52, built in phase 4 after a lost round.
   */
  public static Vector messages;
  /**
   * Single instance behind the static avatar and appearance wrappers. newTrader replaces it.
   */
  public static Trader instance;
  /**
   * Result of the last round. It is 0 when no slot ended in state 8, 1 when at least one did, and
   * 2 when the round ended through state 4; -1 before any round.
   */
  public static byte outcome;
  /**
   * Title text id for each taskId value 0 to 8; entry 8 belongs to the penalty task.
   */
  public static int[] taskTitleIds;
  /**
   * While true, the menu view and the clock run instead of the task itself. In states 4 and 5, key
   * 4 clears it so the round can end.
   */
  public static boolean menuShown;
  public static int[] bonusAmounts;
  public static short[] itemIds;
  public static byte[] itemWeights;
  public static int[] itemValues;
  /**
   * Task sequence for each item index. Each value becomes taskId, and updateRound runs one
   * entry per task.
   */
  public static byte[][] pathTable;
  /**
   * Per-item cursor coordinates as two x,y pairs. layoutMode picks the pair.
   */
  public static short[][] cursorOffsets;
  public static short[][] drawSpec;
  /**
   * drawSpec row indexes sorted by draw key. -1 marks a free entry; rebuildDrawOrder rebuilds it.
   */
  public static byte[] orderedSlots;
  /**
   * Sort keys parallel to orderedSlots.
   */
  public static byte[] orderedKeys;
  /**
   * Becomes true once any slot has left state 0. loadRound resets it, and until then drawGrid
   * draws only the avatar and cursor.
   */
  public static boolean showSlots;
  /**
   * Round sub-state: 0 choose a slot, 1 run a task, 2 step after a task, 3 penalty task, 4 lost, 5
   * all slots finished.
   */
  public static byte state;
  /**
   * First of the three list rows shown. Cursor moves keep cursorSlot inside scrollTop to scrollTop
   * + 2.
   */
  public static byte scrollTop;
  /**
   * Slot being played. handleMove and advanceCursor land only on slots whose state is still 0.
   */
  public static byte cursorSlot;
  /**
   * Task now running: 0 to 7 come from pathTable and 8 is the penalty task. -1 means no task, and
   * paintMenu shows a title only for values inside taskTitleIds.
   */
  public static byte taskId;
  /**
   * False means the current task must still be loaded on the next state 1 or state 3 pass.
   */
  public static boolean taskLoaded;
  /**
   * Position inside pathTable for the current slot's item.
   */
  public static byte pathIndex;
  /**
   * Item index for each round slot, taken from the even bytes of the exported save.
   */
  public static byte[] slotItems;
  /**
   * When set, the running task is finished on the next state 1 or state 3 pass.
   */
  public static boolean taskDone;
  /**
   * Gauge rise allowed for one task. setTaskLimits computes it and initTimer passes it on as the
   * range.
   */
  public static int stepBudget;
  /**
   * Percentage earned per slot. It is fixed when a slot's last task ends, or by autoPlay.
   */
  public static int[] slotPercent;
  /**
   * Price times quantity times percent / 100 for each slot.
   */
  public static int[] slotValue;
  /**
   * Per-slot state: 0 open, 7 finished with more than 50 percent, 8 finished otherwise or through
   * the penalty task.
   */
  public static byte[] slotState;
  /**
   * Quantity for each slot, taken from the odd bytes of the exported save.
   */
  public static byte[] slotQty;
  /**
   * Sum of item price times quantity over all slots, computed in loadRound.
   */
  public static int baseValue;
  /**
   * Earnings added up when the round reaches state 5. It may be reduced by a bonus amount.
   */
  public static int totalValue;
  /**
   * Gauge level at or above which a finished item leads to the penalty task. setTaskLimits computes
   * it.
   */
  public static int penaltyGauge;
  /**
   * True when no slot is left in state 0.
   */
  public static boolean allDone;
  public static int panelWidth;
  public static int rowHeight;
  public static int bgColor;
  public static boolean taskStarted;
  /**
   * Count of penalty tasks finished. It indexes bonusAmounts, so a fourth penalty would pass the
   * end of that array.
   */
  public static byte bonusIndex;
  /**
   * Copied from slotData[0][0] in loadRound. A value of 1 selects the second coordinate pair in
   * drawSpec and cursorOffsets.
   */
  public static byte layoutMode;
  public static short layoutA;
  public static byte marginY;
  public static short uiScale;
  public static short slotY;
  public static short slotX;
  public static short slotW;
  public static short margin;
  public static short rowY;
  public static short rowX;
  public static short hdrH;
  public static short hdrBarH;
  public static short bottomY;
  public static short rowUnit;
  public static short tickGap;
  public static short hintY;
  public static short titleY;
  public static short charW;
  public static short listY;
  public static short lineGap;
  public static short footerY;
  public static short footerH;
  /**
   * Script set in use: 0 reads StageData.introStages and 1 reads StageData.outroStages. It also
   * decides which images loadStageImages swaps in.
   */
  public static byte mode;
  /**
   * Choice taken from the finished script. handleKey dispatches on it: 0 and 3 start the round, 1
   * leaves, 2 and 6 record a plain result, 4 saves the settings, 5 settles the coin draw. -1 means
   * a new script has started.
   */
  public static byte result;
  /**
   * 0 or 1 from a random draw in updateScript, or 2 after a lost round. It chooses the colour and
   * text of paintResult and the sign of the budget change in result 5.
   */
  public static byte coinFace;
  /**
   * Source colours for the palette swap that turns image 86 into image 87. colorsB holds the
   * replacements at the same positions.
   */
  public static int[] colorsA;
  public static int[] colorsB;
  /**
   * Stage table taken from StageData for the selected item. Its null check guards startStages.
   */
  public static short[][][] stageLayout;
  public static int pad;
  public static int blockH;
  public static int blockW;
  public static int fillA;
  public static int fillB;
  public static int borderC;
  public static int barH;
  public static int barPos;
  public static byte barStyle;
  /**
   * Becomes true when the text has been scrolled to its last page. The advance glyph then switches
   * from '8' to '5'.
   */
  public static boolean canAdvance;
  public static byte rowState;
  public static short cellIcon;
  /**
   * First wrapped line shown in the text box. showPage resets it for each new row.
   */
  public static byte scrollOffset;
  /**
   * Number of wrapped lines, and the number that fit in the box. drawText measures both while
   * painting, so updateScroll scrolls using the values from the last frame drawn.
   */
  public static byte listCount;
  public static byte visibleRows;
  public static short labelId;
  public static int panelColor;
  public static byte yOffset;
  public static int headerH;
  public static int headerGap;
  public static int bannerH;
  public static int bodyH;
  public static int stampY;
  public static int stampH;
  public static int stampX;
  public static int totalY;
  public static short totalPercent;
  public static int totalPrice;
  public static int rowIndex;
  public static int tableX;
  public static int tableY;
  public static byte[][] iconOffsets;
  /**
   * Shared buffer reused by paintSummary. Each row empties it first, so no string carries over.
   */
  public static StringBuffer sb;
  /**
   * Trace points as x,y pairs, each drawn one pixel from the footer origin. The baseline sits at y
   * 12; pathTableB and pathTableC are the same kind of table for zones 1 and 2.
   */
  public static byte[][] pathTableA = {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {4, 12}, {5, 12}, {6, 12}, {7, 12}, {8, 12},
      {9, 12}, {10, 12}, {11, 12}, {12, 12}, {13, 12}, {14, 12}, {15, 12}, {16, 12}, {17, 12}, {18, 12}, {19, 12},
      {20, 12}, {21, 12}, {22, 12}, {23, 12}, {24, 12}, {25, 12}, {26, 12}, {27, 12}, {28, 12}, {29, 12},
      {30, 12}, {31, 12}, {32, 12}, {33, 12}, {34, 11}, {35, 11}, {35, 12}, {36, 13}, {37, 12}, {37, 11},
      {37, 10}, {38, 9}, {38, 8}, {38, 7}, {38, 6}, {38, 5}, {39, 5}, {39, 4}, {39, 3}, {39, 2}, {39, 1}, {40, 1},
      {40, 2}, {40, 3}, {40, 4}, {41, 5}, {41, 6}, {41, 7}, {41, 8}, {41, 9}, {41, 10}, {41, 11}, {42, 11},
      {42, 12}, {42, 13}, {42, 14}, {43, 15}, {44, 14}, {44, 13}, {45, 12}, {46, 12}, {47, 12}, {48, 12},
      {49, 12}, {50, 12}, {51, 12}, {52, 12}, {53, 12}, {54, 12}};
  public static byte[][] pathTableB = {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {4, 12}, {5, 12}, {6, 12}, {7, 12}, {8, 12},
      {9, 12}, {10, 12}, {11, 12}, {12, 11}, {13, 11}, {13, 12}, {14, 13}, {15, 12}, {15, 11}, {15, 10}, {16, 9},
      {16, 8}, {16, 7}, {16, 6}, {16, 5}, {17, 5}, {17, 4}, {17, 3}, {17, 2}, {17, 1}, {18, 1}, {18, 2}, {18, 3},
      {18, 4}, {19, 5}, {19, 6}, {19, 7}, {19, 8}, {19, 9}, {19, 10}, {19, 11}, {20, 11}, {20, 12}, {20, 13},
      {20, 14}, {21, 15}, {22, 14}, {22, 13}, {23, 12}, {24, 12}, {25, 11}, {26, 11}, {27, 11}, {28, 11},
      {29, 12}, {30, 12}, {31, 12}, {32, 12}, {33, 12}, {34, 12}, {35, 12}, {36, 12}, {37, 11}, {38, 11},
      {38, 12}, {39, 13}, {40, 12}, {40, 11}, {40, 10}, {41, 9}, {41, 8}, {41, 7}, {41, 6}, {41, 5}, {42, 5},
      {42, 4}, {42, 3}, {42, 2}, {42, 1}, {43, 1}, {43, 2}, {43, 3}, {43, 4}, {44, 5}, {44, 6}, {44, 7}, {44, 8},
      {44, 9}, {44, 10}, {44, 11}, {45, 11}, {45, 12}, {45, 13}, {45, 14}, {46, 15}, {47, 14}, {47, 13}, {48, 12},
      {49, 12}, {50, 12}, {51, 12}, {52, 12}, {53, 12}, {54, 12}};
  public static byte[][] pathTableC = {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {4, 11}, {5, 11}, {5, 12}, {6, 13}, {7, 12},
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
   * Index into the active trace table, advanced by advanceTrace each tick. Zone 3 uses it directly
   * as an x column.
   */
  public static int pathPos;
  /**
   * X coordinate carried over when setZone switches tables.
   */
  public static byte pathX;
  /**
   * Evaluated once when the class initialises, so Engine.width and Engine.height must already hold
   * the screen size at that point; hudX and boxH depend on the same timing.
   */
  public static int hudY = Engine.height - 21;
  public static int hudX = (Engine.width >> 1) - 29;
  public static byte zone;
  /**
   * Gauge bounds for zones 0, 1 and 2. Anything below the first bound is zone 3, and updateZone
   * never reads the last entry.
   */
  public static short[] thresholds = {70, 90, 130, 0};
  /**
   * Clock value in milliseconds. paintClock divides it by 1000.
   */
  public static int elapsed;
  /**
   * Gauge value used by the game logic. displayGauge is the value shown, and it wanders by up to 2
   * around gauge once per second.
   */
  public static int gauge;
  public static int displayGauge;
  /**
   * Countdown in milliseconds to the next displayGauge wobble.
   */
  public static int jitterTimer;
  public static int idleTimer;
  /**
   * Lowest gauge moveGauge accepts. initTimer sets it to startValue and setLimit can raise it.
   */
  public static int minGauge;
  /**
   * Gauge at the last initTimer call. moveGauge caps the gauge at baseGauge + gaugeRange.
   */
  public static int baseGauge;
  public static int gaugeRange;
  public static int rangeStep;
  /**
   * 0 counts elapsed up, 1 counts it down and stops at zero, 2 leaves it unchanged.
   */
  public static byte clockMode;
  /**
   * Gauge floor and resting value. Together with the fixed ceiling of 190 it gives the 120-point
   * span used by setTaskLimits and the percent formula in updateRound.
   */
  public static int startValue = 70;
  /**
   * Rebuilt on every paintClock call.
   */
  public static StringBuffer timeBuf = new StringBuffer();
  public static int boxH = Engine.height - 19;
  /**
   * Milliseconds left before a timed hint stops. hintTick counts down to the next blink toggle.
   */
  public static int hintTimer;
  public static int hintTick;
  public static boolean hintVisible;
  /**
   * True for an untimed hint started by startHint. Such a hint only ends when stopHint is called.
   */
  public static boolean hintUntimed;
  public static boolean hintActive;

  static {
    mode = -1;
    result = -1;
    coinFace = -1;
    // colorsA and colorsB must stay the same length and order, because entry i of colorsA is
    // recoloured to entry i of colorsB when image 87 is built.
    colorsA = new int[]{15794154, 12844989, 11131025, 6586180};
    colorsB = new int[]{16746632, 16737380, 16726843, 10691384};
    headerH = 30;
    headerGap = 14;
    bannerH = 94;
    bodyH = 448;
    stampY = 333;
    stampH = 78;
    stampX = 43;
    totalY = 498;
    // Per-item x,y offsets of the item's frame on table image 94 in paintSummary. Items 0 to 6
    // each need a row here.
    iconOffsets = new byte[][]{{32, 39}, {21, 31}, {21, 4}, {20, 21}, {18, 28}, {44, 24}, {19, 40}};
    sb = new StringBuffer();
    outcome = -1;
    taskTitleIds = new int[]{39, 40, 42, 41, 35, 36, 33, 34, 54};
    // Deducted amounts indexed by bonusIndex. Index 0 is zero, so a round without penalties loses
    // nothing.
    bonusAmounts = new int[]{0, 2000, 5000, 10000};
    // Text id of each item's name. Items are numbered 0 to 6 throughout, in this array,
    // itemWeights, itemValues, pathTable and cursorOffsets.
    itemIds = new short[]{3079, 3080, 3081, 3082, 3083, 3084, 3085};
    // Per-item percentage. paintSummary adds these up, and setTaskLimits turns one into
    // penaltyGauge.
    itemWeights = new byte[]{20, 15, 10, 5, 30, 25, 2};
    // Per-item unit price. loadRound and paintSummary multiply it by quantity, so item 0 with
    // quantity 2 gives 4400.
    itemValues = new int[]{2200, 4800, 2400, 2500, 3300, 2300, 370};
    // Task list for each item. For example, item 2 runs tasks 4, 5 and then 6, and the round moves
    // to the next slot only after the last entry.
    pathTable = new byte[][]{{0, 4, 7, 6}, {0, 5, 1, 6}, {4, 5, 6}, {0, 4, 6}, {0, 4, 3, 6, 2}, {4, 3, 1, 6, 2},
        {4, 1, 6}};
    cursorOffsets = new short[][]{{60, 106, 60, 102}, {60, 85, 60, 89}, {60, 36, 60, 40}, {60, 62, 60, 68},
        {61, 79, 61, 84}, {60, 71, 60, 75}, {61, 101, 61, 104}};
    // One row per drawn piece: [0] sort key, [1] image, [2..5] x,y for layouts 0 and 1, [6] a
    // second image or -1, [7..10] that image's coordinates.
    drawSpec = new short[][]{{1, 119, 62, 90, 62, 89, 125, 95, 90, 95, 89}, {3, 120, 68, 49, 68, 51, -1},
        {4, 121, 63, 63, 63, 65, 126, 95, 63, 95, 65}, {5, 122, 78, 81, 78, 82, -1},
        {2, 123, 47, 77, 48, 76, 127, 124, 77, 124, 76}, {0, 124, 72, 108, 72, 108, 128, 95, 108, 95, 108}};
    showSlots = false;
    taskId = -1;
    allDone = false;
    panelWidth = 229;
    rowHeight = 26;
    bgColor = 5274585;
    layoutA = 222;
    marginY = 44;
    uiScale = 273;
    slotY = 650;
    slotX = 353;
    slotW = 438;
    margin = 10;
    rowY = 320;
    rowX = 404;
    // Default 19-byte settings row for each of the 15 item sets. setItemSet copies a row into both
    // slotData rows.
    itemTable = new byte[][]{{0, 0, -1, -1, 3, -1, 3, -1, 2, -1, 7, 1, 2, 2, -1, 6, 1, 0, 1},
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
    // Ids that replaceItemSet puts into record 3 in place of a finished item set. A row of -1 means
    // that set has no follow-up.
    followUpSets = new byte[][]{{1, 2, 3, 4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {13}, {14}, {14}, {-1},
        {-1}};
    // One group per movement node. The group's row 0 lists the settings indexes to change, and
    // each later row maps an old value to a new one for direction 7 or 8; see applyMoves.
    transitionTable = new byte[][][]{{{4, 6, 5, 7}, {-1, -1, 2, 0, 0, 1, 2, 0, 5, 3, 3, 4, 5, 3},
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
    itemIconIds = new short[]{122, 123, 124, 125};
    itemKinds = new byte[]{0, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 5, 5};
    // Rows ordered by rising upper bound in column 0. priceAt returns the first row whose bound
    // exceeds the budget, and the last row, whose bound is -1, catches everything larger.
    priceTable = new int[][]{{-100000, 101, -6, 1099}, {-50000, 102, -5, 1100}, {-25000, 103, -4, 1101},
        {-10000, 104, -3, 1102}, {-5000, 105, -2, 1103}, {0, 106, -1, 1104}, {4999, 107, 1, 1105},
        {9999, 108, 2, 1106}, {24999, 109, 3, 1107}, {49999, 110, 4, 1108}, {99999, 111, 5, 1109},
        {-1, 112, 6, 1110}};
    selected = 0;
    // Two settings rows, kept as separate arrays so that editing one row never changes the
    // itemTable defaults.
    slotData = new byte[2][19];
    titleId = 2063;
    defaultMode = 0;
    defaultIndex = 1;
    // Row 0 holds the source colours and each later row a replacement set. refreshSlot uses row
    // settingBytes[17] for slot 16, but only when that index is 1 or more.
    paletteA = new int[][]{{3480834, 4006664, 4598286, 5124116, 5715738, 6241568, 6833190, 7359020, 7950642, 8476728,
        9068094, 9594180, 10185546, 10711632, 11303255, 11765092, 12226929, 6177056, 8344884, 10381895,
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
    // Same layout as paletteA, chosen by settingBytes[18] for slot 8.
    paletteB = new int[][]{{9078920, 9934486, 10460829, 10987173, 11316137, 11513517, 11710896, 11908274, 12171446,
        12039860, 12368825, 12037276, 15198183, 13817298, 11566581, 14195059, 16761486, 16759436, 16369561,
        14857618, 16765593},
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
    // Leaves the script engine idle: tryAdvance must not be called before startStages has set
    // stages.
    stages = null;
    stageNext = -1;
    stageDone = false;
    actionCode = -1;
    currentStage = null;
    stageType = -1;
    stepPending = false;
    stageExtra = null;
    stepIndex = -1;
    selectionIndex = -1;
    optionValues = new byte[3];
    optionTextIds = new short[3];
    buttonTextId = -1;
    pendingAction = -1;
    saveData = null;
  }

  public Trader() {
  }

  /**
   * Starts a script from scratch. It clears the done and pending flags and rebuilds saveData from
   * the header. When the header count is zero or negative, saveData and saveLength keep their
   * previous contents.
   */
  public static void startStages(short[][][] allStages, int startStage) {
    stages = allStages;
    stageDone = false;
    stepPending = false;

    short initCount;
    // When the header list is longer than initCount, the copy loop writes past the new array's
    // end, so the header count must be at least the list length.
    if ((initCount = allStages[0][0][0]) > 0) {
      saveData = new short[initCount];
      saveLength = (byte) allStages[0][1].length;

      int j;
      for (j = 0; j < saveLength; ++j) {
        saveData[j] = allStages[0][1][j];
      }

      // Pads the unused tail with -1 so paintSummary skips those pairs. A count of 6 with a list
      // of 2 gives {a, b, -1, -1, -1, -1}.
      if (saveLength < saveData.length) {
        for (int i = saveLength; i < saveData.length; ++i) {
          saveData[i] = -1;
        }
      }
    }

    // Adds 1 because entry 0 is the header, so startStage 13 loads stages[14]. The byte cast makes
    // any result above 127 wrap negative.
    loadStage((short) (byte) (1 + startStage));
  }

  /**
   * Returns true only once the script has finished. A change of stage requested in the previous
   * call is applied first, so the new stage handles this frame's keys.
   */
  public static boolean tryAdvance() {
    if (stageDone) {
      return true;
    } else {
      if (stepPending) {
        loadStage(stageNext);
      }

      return runAction();
    }
  }

  /**
   * Makes stages[stageIdx] current and resets per-stage state from its header. A null entry
   * returns before anything is reset, which leaves the previous stage type and stepPending
   * untouched.
   */
  private static void loadStage(short stageIdx) {
    currentStage = stages[stageIdx];
    if (null == currentStage) {
      return;
    }

    stageNext = currentStage[0][1];
    stageType = currentStage[0][0];
    stepIndex = 1;
    stageExtra = null;
    int j;
    switch (stageType) {
      // Text stage: the first page is shown at once and no option is highlighted.
      case 0:
        selectionIndex = -1;
        showPage();
        break;
      // Option stage. Each row is {next stage, value, text id, appended shorts...}; the text ids
      // feed drawRows and the value is kept in optionValues.
      case 1:
        selectionIndex = 0;
        optionCount = (byte) (currentStage.length - 1);

        for (j = 0; j < optionCount; ++j) {
          optionTextIds[j] = currentStage[1 + j][2];
          optionValues[j] = (byte) currentStage[1 + j][1];
        }

        // Header entries after type and next stage are item and quantity pairs. They are shown as
        // a preview until an option is confirmed.
        if (currentStage[0].length > 2) {
          stageExtra = new short[currentStage[0].length - 2];
          System.arraycopy(currentStage[0], 2, stageExtra, 0, currentStage[0].length - 2);
        }
        break;
      // Card stage: row 1 names the button text and which card paintStage draws.
      case 2:
        selectionIndex = -1;
        buttonTextId = currentStage[1][0];
        pendingAction = (byte) currentStage[1][1];
    }

    // Cleared only after a successful load. The early return above therefore leaves a pending
    // request set.
    stepPending = false;
  }

  /**
   * Reads row stepIndex as {pageStyle, text id, argument text ids...}. Arguments are bound to slots
   * 1, 2, ... before the main text is formatted, and a row of exactly two entries is looked up as
   * plain text.
   */
  private static void showPage() {
    short[] args;
    pageStyle = (byte) (args = currentStage[stepIndex])[0];
    String hintText;
    if (2 < args.length) {
      byte idx = 1;

      for (int i = 2; i < args.length; ++i) {
        Engine.setTextArg(idx++, Engine.getText(args[i]));
      }

      hintText = Engine.getFormattedText(args[1]);
    } else {
      hintText = Engine.getText(args[1]);
    }

    label = hintText;
    // Restarts scrolling so that each new page begins at its first line.
    scrollOffset = 0;
  }

  /**
   * Dispatches on stage type. Only a type 3 stage returns true, and other types report progress
   * through stepPending.
   */
  private static boolean runAction() {
    switch (stageType) {
      case 0:
        advanceStage();
        break;
      case 1:
        moveSelection();
        break;
      case 2:
        waitConfirm();
        break;
      case 3:
        return markDone();
    }

    return false;
  }

  /**
   * Ends the script. stageDone keeps every later tryAdvance returning true, with the same
   * actionCode, until startStages runs.
   */
  private static boolean markDone() {
    stageDone = true;
    actionCode = currentStage[1][0];
    return true;
  }

  /**
   * Key 4 turns to the next page. After the last page it raises stepPending, so the header's next
   * stage loads on the following call.
   */
  private static void advanceStage() {
    if (Engine.isKeyPressed((byte) 4)) {
      ++stepIndex;
      if (stepIndex >= currentStage.length) {
        stepPending = true;
      } else {
        showPage();
      }
    }

  }

  /**
   * Either key 4 or key 6 leaves a card stage for the header's next stage.
   */
  private static void waitConfirm() {
    if (Engine.isKeyPressed((byte) 4) || Engine.isKeyPressed((byte) 6)) {
      stepPending = true;
    }

  }

  /**
   * Handles one key per call. Key 4 confirms, key 0 moves up and key 1 moves down, and the
   * selection stops at both ends instead of wrapping.
   */
  private static void moveSelection() {
    if (Engine.isKeyPressed((byte) 4)) {
      stepPending = true;
      short[] cur = currentStage[1 + selectionIndex];
      // The confirmed row's own target replaces the header default in stageNext.
      stageNext = cur[0];

      // Entries after the first three are appended to saveData at saveLength. saveData must
      // already have room, because the copy does not grow it.
      if (cur.length > 3) {
        System.arraycopy(cur, 3, saveData, saveLength, cur.length - 3);
        saveLength += cur.length - 3;
        // Dropping the preview keeps paintSummary from listing the same items twice once they are
        // part of saveData.
        stageExtra = null;
      }
    } else if (Engine.isKeyPressed((byte) 0)) {
      --selectionIndex;
      if (selectionIndex < 0) {
        selectionIndex = 0;
      }
    } else if (Engine.isKeyPressed((byte) 1)) {
      ++selectionIndex;
      if (selectionIndex >= optionCount) {
        selectionIndex = (byte) (optionCount - 1);
      }
    }

  }

  /**
   * Copies the used part of saveData into a byte array, which loadRound later reads as item and
   * quantity pairs. Each short keeps only its low 8 bits.
   */
  public static byte[] exportSave() {
    byte[] out = new byte[saveLength];

    for (int i = 0; i < saveLength; ++i) {
      out[i] = (byte) saveData[i];
    }

    return out;
  }

  /**
   * Copies exactly 19 bytes, so settings must be at least that long. Each slot image is then
   * loaded, and the animation starts from bank 0 or 5 according to byte 0.
   */
  public Trader(byte[] settings) {
    this.variant = 0;
    this.settingBytes = new byte[19];
    System.arraycopy(settings, 0, this.settingBytes, 0, 19);

    // Image slots run from 1 to 16. Bytes 0, 17 and 18 are not images: 0 picks the animation bank
    // and 17 and 18 are read inside refreshSlot.
    for (byte i = 1; i <= 16; ++i) {
      this.refreshSlot(i);
    }

    this.player = new AnimationPlayer();
    int offset = 1 == this.settingBytes[0] ? 5 : 0;
    this.player.play(AnimationPlayer.frameTable[this.variant + offset], true);
  }

  /**
   * Reloads the image for one slot. Each case frees its image ids first, so a value of -1 leaves
   * the slot empty, and any other value is added to that slot's resource base; slot 3 with value 2
   * loads resource 5122 into id 103.
   */
  public void refreshSlot(byte slot) {
    switch (slot) {
      case 1:
        Engine.freeImage(100);
        Engine.freeImage(101);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(100, 5100 + this.settingBytes[slot]);
        Engine.deriveImage(101, 100);
        break;
      case 2:
        Engine.freeImage(102);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(102, 5110 + this.settingBytes[slot]);
        break;
      case 3:
        Engine.freeImage(103);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(103, 5120 + this.settingBytes[slot]);
        break;
      case 4:
        Engine.freeImage(104);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(104, 5130 + this.settingBytes[slot]);
        break;
      case 5:
        Engine.freeImage(105);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(105, 5140 + this.settingBytes[slot]);
        break;
      case 6:
        Engine.freeImage(106);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(106, 5130 + this.settingBytes[slot]);
        // Slots 6 and 7 share resource bases with slots 4 and 5, and they derive the image in
        // place onto its own id instead of onto a second id.
        Engine.deriveImage(106, 106);
        break;
      case 7:
        Engine.freeImage(107);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(107, 5140 + this.settingBytes[slot]);
        Engine.deriveImage(107, 107);
        break;
      case 8:
        Engine.freeImage(108);
        Engine.freeImage(109);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        // A palette row is used only for indexes 1 and up that exist in paletteB. Row 0 is the
        // source set, so a value of 0 means no recolouring; byte 18 is not watched by
        // syncSettings, so changing it alone reloads nothing.
        if (0 < this.settingBytes[18] && paletteB.length > this.settingBytes[18]) {
          Engine.clearPalette();
          Engine.setPaletteSwap(paletteB[0], paletteB[this.settingBytes[18]]);
          Engine.loadImageStrip(108, 5150 + this.settingBytes[slot], 1, 1);
        } else {
          Engine.loadImage(108, 5150 + this.settingBytes[slot]);
        }

        // The derived copy in id 109 is always built from whichever version of id 108 was just
        // loaded.
        Engine.deriveImage(109, 108);
        break;
      case 9:
        Engine.freeImage(110);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(110, 5160 + this.settingBytes[slot]);
        break;
      case 10:
        Engine.freeImage(111);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImageStrip(111, 5170 + this.settingBytes[slot], 0, 3);
        break;
      case 11:
        Engine.freeImage(112);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(112, 5190 + this.settingBytes[slot]);
        break;
      case 12:
        Engine.freeImage(113);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(113, 5210 + this.settingBytes[slot]);
        break;
      case 13:
        Engine.freeImage(114);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(114, 5210 + this.settingBytes[slot]);
        Engine.deriveImage(114, 114);
        break;
      case 14:
        Engine.freeImage(115);
        Engine.freeImage(116);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImage(115, 5230 + this.settingBytes[slot]);
        Engine.deriveImage(116, 115);
        break;
      case 15:
        Engine.freeImage(117);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        Engine.loadImageStrip(117, 5240 + this.settingBytes[slot], 0, 3);
        break;
      case 16:
        Engine.freeImage(118);
        if (-1 == this.settingBytes[slot]) {
          return;
        }

        // Same recolouring rule as slot 8, using byte 17 and paletteA. The recoloured branch
        // returns early because it already loaded the image.
        if (0 < this.settingBytes[17] && paletteA.length > this.settingBytes[17]) {
          Engine.clearPalette();
          Engine.setPaletteSwap(paletteA[0], paletteA[this.settingBytes[17]]);
          Engine.loadImageStrip(118, 5260 + this.settingBytes[slot], 1, 1);
          return;
        }

        Engine.loadImage(118, 5260 + this.settingBytes[slot]);
        break;
      default:
        return;
    }
  }

  /**
   * Frees every appearance image id, 100 to 118, whatever the settings hold.
   */
  public static void clearSlots() {
    Engine.freeImage(100);
    Engine.freeImage(101);
    Engine.freeImage(102);
    Engine.freeImage(103);
    Engine.freeImage(104);
    Engine.freeImage(105);
    Engine.freeImage(106);
    Engine.freeImage(107);
    Engine.freeImage(108);
    Engine.freeImage(109);
    Engine.freeImage(110);
    Engine.freeImage(111);
    Engine.freeImage(112);
    Engine.freeImage(113);
    Engine.freeImage(114);
    Engine.freeImage(115);
    Engine.freeImage(116);
    Engine.freeImage(117);
    Engine.freeImage(118);
  }

  /**
   * Reloads only the slots whose byte changed, so moving between the two slotData rows costs one
   * load per differing slot. Arrays that are null or not exactly 19 long are ignored, and bytes 0,
   * 17 and 18 are neither compared nor copied.
   */
  public void syncSettings(byte[] newSettings) {
    if (null != newSettings && newSettings.length == 19) {
      for (byte i = 1; i <= 16; ++i) {
        if (this.settingBytes[i] != newSettings[i]) {
          this.settingBytes[i] = newSettings[i];
          this.refreshSlot(i);
        }
      }

    }
  }

  /**
   * Plays animation variant + 5 when settingBytes[0] is 1, otherwise variant. Index 2 with byte 0
   * equal to 1 therefore plays frameTable[7].
   */
  public void setAnimation(byte index) {
    this.variant = index;
    int offset = 1 == this.settingBytes[0] ? 5 : 0;
    this.player.play(AnimationPlayer.frameTable[this.variant + offset], true);
  }

  public void tickAnimation(long time) {
    this.player.update(time);
  }

  public void paintAnimation(Graphics g, int x, int y) {
    this.player.paint(g, x, y);
  }

  /**
   * Prepares the next turn: the idle avatar is shown and the phase that follows the round is
   * chosen. From phase 1 the intro script restarts right away through startIntro, and from
   * phase 0 the existing phase is assigned again.
   */
  public static void enterTurn() {
    setAvatarAnimation((byte) 0);
    byte nextState;
    if (phase == 1) {
      startIntro();
      nextState = phase;
    } else {
      nextState = 6;
    }

    nextPhase = nextState;
    if (phase == 0) {
      setPhase(phase);
    }

    prevAction = defaultMode;
  }

  /**
   * Picks the intro starting stage for the selected set from bytes in record 2, then starts that
   * script. Sets 9, 11 and 12 read a pair of bytes and get stage 0 only when both are 0; set 10
   * needs byte 2 set and byte 6 clear. A missing record reads as -1.
   */
  public static void startIntro() {
    int resultCode;
    switch (selected) {
      case 9:
      case 11:
      case 12:
        int idxA;
        int idxB;
        if (9 == selected) {
          idxA = 1;
          idxB = 5;
        } else if (11 == selected) {
          idxA = 3;
          idxB = 7;
        } else {
          idxA = 4;
          idxB = 8;
        }

        // For set 11, bytes 3 and 7 both 0 give resultCode 0 and start intro stage 1; any other
        // value, including a missing record, gives stage 2.
        byte aVal = readProgressAt(idxA);
        byte bVal = readProgressAt(idxB);
        if (aVal == 0 && bVal == 0) {
          resultCode = 0;
        } else {
          resultCode = 1;
        }
        break;
      case 10:
        int aBit = readProgressAt(2);
        int bBit = readProgressAt(6);
        if (aBit != 0 && bBit == 0) {
          resultCode = 0;
        } else {
          resultCode = 1;
        }
        break;
      default:
        resultCode = 0;
    }

    startScript((byte) 0, resultCode);
  }

  public static void selectItem(int itemId) {
    setItemSet(itemId, null);
  }

  /**
   * Selects an item set and fills both slotData rows, either from its itemTable row or from the
   * caller's 19 bytes. Both rows are copies, so later edits never reach itemTable or the caller's
   * array. Values outside -1 to 14 change nothing.
   */
  public static void setItemSet(int itemId, byte[] settings) {
    if (-1 <= itemId && 14 >= itemId) {
      byte[] defaults;
      selected = (byte) itemId;
      if (settings == null) {
        System.arraycopy(itemTable[selected], 0, slotData[0], 0, 19);
        defaults = itemTable[selected];
      } else {
        System.arraycopy(settings, 0, slotData[0], 0, 19);
        defaults = settings;
      }

      // Row 1 starts as the same defaults. The fixed overrides below then set bytes 9, 14, 16 and
      // 18, and byte 8 depends on byte 0.
      System.arraycopy(defaults, 0, slotData[1], 0, 19);
      slotData[1][16] = 0;
      slotData[1][18] = 8;
      slotData[1][9] = -1;
      slotData[1][14] = -1;
      slotData[1][18] = 8;

      // A byte 0 of 0 gives byte 8 the value 2, and any other byte 0 gives it 0.
      slotData[1][8] = (byte) (slotData[1][0] == 0 ? 2 : 0);
      // Title text ids follow the item sets in order from 2063, so set 4 uses text 2063 + 4.
      titleId = 2063 + selected;
    }
  }

  public static byte getSelected() {
    return selected;
  }

  public static byte[] getCurrentSettings() {
    return slotData[0];
  }

  /**
   * Walks paired node and direction lists. For each node, every listed setting is rewritten
   * through the node's lookup row, at position (old + 1) * 2 for direction 7 and one further on
   * for direction 8. Any other direction, including 0, leaves the setting unchanged.
   */
  public static void applyMoves(byte[] movePath, byte[] directions) {
    if (null != movePath && null != directions) {
      for (byte i = 0; i < movePath.length; ++i) {
        byte idx = movePath[i];
        byte dir = directions[i];
        byte[] transitions = transitionTable[idx][0];

        for (byte j = 0; j < transitions.length; ++j) {
          byte target = transitions[j];
          byte[] row = transitionTable[idx][j + 1];
          switch (dir) {
            case 7:
              // Node 0, target 4, old value 1: direction 7 reads row[4] = 0 and direction 8 reads
              // row[5] = 1. An old value of -1 uses the first two entries.
              slotData[0][target] = row[(1 + slotData[0][target]) * 2 + 0];
              slotData[1][target] = row[(1 + slotData[1][target]) * 2 + 0];
              break;
            case 8:
              slotData[0][target] = row[(1 + slotData[0][target]) * 2 + 1];
              slotData[1][target] = row[(1 + slotData[1][target]) * 2 + 1];
          }
        }
      }

      // Only row 0 is pushed to the images. Row 1 changes take effect the next time the round
      // shows it.
      syncSlots(slotData[0]);
    }
  }

  /**
   * Loads fonts 6, 4 and 5 with Game.resourceOffset added to each base. releaseAll unloads the
   * same three ids.
   */
  public static void loadFonts() {
    Engine.loadFont(6, 125 + Game.resourceOffset);
    Engine.loadFont(4, 115 + Game.resourceOffset);
    Engine.loadFont(5, 120 + Game.resourceOffset);
  }

  /**
   * Releases everything this screen loaded: fonts, round images, script images and appearance
   * images.
   */
  public static void releaseAll() {
    Engine.unloadFont(6);
    Engine.unloadFont(4);
    Engine.unloadFont(5);
    releaseRoundImages();
    releaseStageImages();
    releaseSlots();
  }

  public static void setPhase(byte p) {
    phase = p;
  }

  /**
   * Called each frame with the elapsed time. Every phase branch that ends the screen sets loading
   * flags and phase 4, and phase 4 does the final record work once.
   */
  public static void handleKey(int delta) {
    switch (phase) {
      case 0:
        if (Engine.isKeyPressed((byte) 4)) {
          // Starts the intro script at stage 1 of the selected set.
          startScript((byte) 0, 0);
          Game.setSoftKeys(2, -1);
          setPhase((byte) 1);
        }
        break;
      case 1:
        // updateScript returns true only when the script has ended with a choice. Until then
        // nothing below runs.
        if (!updateScript(delta)) {
          break;
        }

        switch (result) {
          case 0:
          case 3:
            Game.loading = true;
            Game.startLoading(1);
            // The round is built from the items the script collected in saveData, read as item and
            // quantity pairs.
            loadRound(exportSave());
            loadRoundImages();
            // During the round the instance shows row 1 of slotData. Phase 2 switches back to row
            // 0 when the round ends.
            syncSlots(slotData[1]);
            setAvatarAnimation((byte) 3);
            setPhase((byte) 2);
            Game.finishLoading();
            Game.loading = false;
            Engine.clearKeys();
            Game.setSoftKeys(-1, 1);
            break;
          case 1:
            Game.gameReady = false;
            Game.loading = true;
            Game.startLoading(1);
            state = 0;
            setPhase((byte) 4);
            break;
          case 2:
          case 6:
            if (!finished) {
              // Adds the round earnings to the stored budget, writes the outcome into the set's
              // byte in record 2, drops any saved settings for the set, and updates the list in
              // record 3.
              writeBudget(totalValue, (byte) -1);
              writeProgress(selected, outcome);
              clearItem(selected);
              updateSetList();
            }

            Game.gameReady = false;
            Game.loading = true;
            Game.startLoading(1);
            state = 0;
            setPhase((byte) 4);
            break;
          case 4:
            if (!finished) {
              // Stores the current settings for this set in record 5 and writes 3 into its byte in
              // record 2.
              writeItem(selected, slotData[0]);
              writeProgress(selected, (byte) 3);
            }

            Game.gameReady = false;
            Game.loading = true;
            Game.startLoading(1);
            state = 0;
            setPhase((byte) 4);
            break;
          case 5:
            if (!finished) {
              // A coinFace of 0 adds baseValue to the budget, and any other face subtracts
              // baseValue plus the bonus owed. For example, with baseValue 4770 and bonusIndex 1,
              // face 1 records -6770.
              writeBudget(0 == coinFace ? baseValue : -(baseValue + bonusAmounts[bonusIndex]), (byte) -1);
              writeProgress(selected, outcome);
              clearItem(selected);
              updateSetList();
            }

            Game.gameReady = false;
            Game.loading = true;
            Game.startLoading(1);
            state = 0;
            setPhase((byte) 4);
        }
        break;
      case 2:
        // Keeps playing until updateRound reports the end, then frees the round images and shows
        // the player's own settings again.
        if (!updateRound(delta)) {
          break;
        }

        releaseRoundImages();
        System.gc();
        syncSlots(slotData[0]);
        setAvatarAnimation((byte) 0);
        // Each outcome starts its own outro stage: 0 starts stage 14, 1 stage 15, and 2 stage 11
        // with coinFace set to 2. Any other outcome returns with the phase unchanged.
        switch (outcome) {
          case 0:
            startScript((byte) 1, 13);
            break;
          case 1:
            startScript((byte) 1, 14);
            break;
          case 2:
            startScript((byte) 1, 10);
            coinFace = 2;
            break;
          default:
            return;
        }

        // Since enterTurn normally set nextPhase to 1, the outro script then runs through
        // updateScript in phase 1.
        setPhase(nextPhase);
        return;
      case 3:
        return;
      case 4:
        // Creates records 2 and 4 if they are missing, so the reads in the next visit find values.
        if (!finished) {
          ensureRecords();
        }

        releaseAll();
        if (finished) {
          Game.setMode(1);
          Game.pushScreen(97);
          Game.pushScreen(21);
          Game.showScreen(4, 4, true);
          Game.gameReady = true;
          Game.setSoftKeys(2, 1);
          Engine.clearKeys();
        } else if (readItemSet() == null) {
          Engine.clearKeys();
          messages = new Vector();
          if (outcome == 2) {
            prevAction = defaultMode;
            Engine.wrapText(messages, 6, Game.textAreaWidth - (Engine.fontMargin(6) << 1), Game.getString(52), false);
          }

          Game.showScreen(25, 24, false);
        } else {
          Game.showMessage(218);
          Game.showScreen(4, 4, true);
          Game.gameReady = true;
          Game.setSoftKeys(2, 1);
        }
    }

  }

  /**
   * Clears the screen first, so phases without a painter show only the fill colour.
   */
  public static void paintPhase(Graphics g) {
    g.setColor(5592405);
    g.fillRect(0, 0, Engine.width, Engine.height);
    switch (phase) {
      case 1:
        paintStart(g);
        break;
      case 2:
        paintRound(g);
    }

  }

  /**
   * Rewrites record 2 with byte index replaced by value and every other byte kept. Record 2
   * must already exist.
   */
  public static void writeProgress(byte index, byte value) {
    byte[] data = Engine.readRecord(2);
    Engine.resetBuffer();

    for (byte j = 0; j < data.length; ++j) {
      Engine.writeByte(index == j ? value : data[j]);
    }

    Engine.saveRecord(2);
  }

  public static byte[] readProgress() {
    return Engine.readRecord(2);
  }

  /**
   * Reads the single byte at position idx of record 2, or -1 when the record cannot be opened.
   * Callers treat -1 as different from 0.
   */
  public static byte readProgressAt(int idx) {
    if (Engine.openRecord(2) != 0) {
      Engine.skipBytes(idx);
      return Engine.readByte();
    } else {
      return -1;
    }
  }

  /**
   * Rebuilds record 3, a list of item set ids, with every byte equal to setId expanded into the
   * whole newSets array. The record {0} with replaceItemSet(0, {1, 2, 3, 4}) becomes
   * {1, 2, 3, 4}.
   */
  public static void replaceItemSet(byte setId, byte[] newSets) {
    byte[] record = Engine.readRecord(3);
    Engine.resetBuffer();

    for (byte i = 0; i < record.length; ++i) {
      if (setId == record[i]) {
        for (int j = 0; j < newSets.length; ++j) {
          Engine.writeByte(newSets[j]);
        }
      } else {
        Engine.writeByte(record[i]);
      }
    }

    Engine.saveRecord(3);
  }

  /**
   * Rebuilds record 3 without any byte equal to setId. Every copy of that id is removed and all
   * other bytes keep their order.
   */
  public static void removeItemSet(byte setId) {
    byte[] record = Engine.readRecord(3);
    Engine.resetBuffer();

    for (byte i = 0; i < record.length; ++i) {
      if (setId != record[i]) {
        Engine.writeByte(record[i]);
      }
    }

    Engine.saveRecord(3);
  }

  /**
   * Writes 15 bytes of -1, one per item set, as the empty state of record 2.
   */
  public static void clearRow() {
    Engine.resetBuffer();

    for (byte i = 0; i < 15; ++i) {
      Engine.writeByte((byte) -1);
    }

    Engine.saveRecord(2);
  }

  /**
   * Returns record 3 or null when it cannot be opened. Phase 4 uses null to choose which screen
   * follows.
   */
  public static byte[] readItemSet() {
    if (Engine.openRecord(3) != 0) {
      Engine.resetBuffer();
      return Engine.readRecord(3);
    } else {
      return null;
    }
  }

  /**
   * Writes one int to record 4. A mode of -1 adds amount to the stored total, so 5000 plus 2200
   * stores 7200, and any other mode overwrites it. A stored -1 cannot be told apart from a missing
   * record, so it is replaced rather than added to.
   */
  public static void writeBudget(int amount, byte mode) {
    int total;
    if ((total = readBudget()) != -1 && mode == -1) {
      amount += total;
    }

    Engine.resetBuffer();
    Engine.writeInt(amount);
    Engine.saveRecord(4);
  }

  public static int readBudget() {
    if (Engine.openRecord(4) != 0) {
      Engine.resetBuffer();
      return Engine.readInt();
    } else {
      return -1;
    }
  }

  /**
   * Returns all records to their starting state: set list {0}, budget 0, record 2 all -1, and
   * record 5 removed.
   */
  public static void resetItems() {
    Engine.writeRecord(3, (new byte[]{0}));
    writeBudget(0, (byte) 0);
    clearRow();
    Engine.deleteRecord(5);
  }

  public static void ensureRecords() {
    if (readProgress() == null) {
      clearRow();
    }

    if (readBudget() == -1) {
      writeBudget(0, (byte) 0);
    }

  }

  /**
   * Record 5 is a run of 20-byte entries, each an id byte followed by 19 settings. The entry with
   * a matching id is rewritten in place, or a new one is appended, so entry must be exactly 19
   * bytes to keep that stride.
   */
  public static void writeItem(byte index, byte[] entry) {
    int gotList = Engine.openRecord(5);
    boolean found = false;
    Engine.resetBuffer();
    if (gotList != 0) {
      byte[] list = Engine.readRecord(5);

      for (int i = 0; i < list.length; i += 20) {
        if (index != list[i]) {
          for (byte j = 0; j < 20; ++j) {
            Engine.writeByte(list[i + j]);
          }
        } else {
          Engine.writeByte(list[i]);
          Engine.writeBytes(entry);
          found = true;
        }
      }

      if (!found) {
        Engine.writeByte(index);
        Engine.writeBytes(entry);
      }
    } else {
      Engine.writeByte(index);
      Engine.writeBytes(entry);
    }

    Engine.saveRecord(5);
  }

  public static byte[] readSlots() {
    if (Engine.openRecord(5) != 0) {
      Engine.resetBuffer();
      return Engine.readRecord(5);
    } else {
      return null;
    }
  }

  /**
   * Steps through the 20-byte entries of record 5 using Engine's read position and returns the 19
   * settings after the first id equal to index. When no id matches, or the record is missing, it
   * returns null.
   */
  public static byte[] findSlot(int index) {
    if (Engine.openRecord(5) != 0) {
      Engine.resetBuffer();
      byte[] list = Engine.readRecord(5);

      for (int i = 0; i < list.length; i += 20) {
        if (index == Engine.readByte()) {
          return Engine.readBytes(19);
        }

        Engine.readBytes(19);
      }
    }

    return null;
  }

  /**
   * Rewrites record 5 without the entries whose id matches. A missing record is left missing.
   */
  public static void clearItem(byte index) {
    if (Engine.openRecord(5) != 0) {
      byte[] list = Engine.readRecord(5);
      Engine.resetBuffer();

      for (int i = 0; i < list.length; i += 20) {
        if (index != list[i]) {
          for (int j = 0; j < 20; ++j) {
            Engine.writeByte(list[i + j]);
          }
        }
      }

      Engine.saveRecord(5);
    }

  }

  /**
   * Decides what replaces the selected set in record 3. After a lost round (outcome 2) the choice
   * depends on a partner set's byte in record 2; otherwise most sets expand into their own
   * followUpSets row. Sets 13 and 14 are always removed.
   */
  public static void updateSetList() {
    byte[] progress = readProgress();
    if (outcome == 2) {
      int idx = -1;

      // Partners after a loss: sets 1, 5 and 9 check byte 10; 2, 6 and 10 check 9; 3, 7 and 11
      // check 12; 4, 8 and 12 check 11. Set 0 changes nothing, and every other set is removed.
      switch (selected) {
        case 0:
          break;
        case 1:
        case 5:
        case 9:
          idx = 10;
          break;
        case 2:
        case 6:
        case 10:
          idx = 9;
          break;
        case 3:
        case 7:
        case 11:
          idx = 12;
          break;
        case 4:
        case 8:
        case 12:
          idx = 11;
          break;
        default:
          removeItemSet(selected);
          break;
      }

      if (idx != -1) {
        // Selected 5 with byte 10 equal to 0 replaces id 5 in record 3 by followUpSets[10], which
        // is {13}. A partner row starting with -1 removes the set instead.
        if ((progress[idx] == 0 || progress[idx] == 1) && followUpSets[idx][0] != -1) {
          replaceItemSet(selected, followUpSets[idx]);
          return;
        }

        removeItemSet(selected);
      }
      return;
    }

    int optIdx = -1;
    switch (selected) {
      case 0:
        // Set 0 expands into {1, 2, 3, 4}, so a record of {0} then lists four sets.
        replaceItemSet(selected, followUpSets[selected]);
        break;
      case 9:
        optIdx = 10;
        break;
      case 10:
        optIdx = 9;
        break;
      case 11:
        optIdx = 12;
        break;
      case 12:
        optIdx = 11;
        break;
      case 13:
      case 14:
        removeItemSet(selected);
        break;
      default:
        replaceItemSet(selected, followUpSets[selected]);
    }

    if (optIdx != -1) {
      // Here the partner byte only needs to be something other than -1 or 3. So set 9 becomes 13
      // unless byte 10 is unset or holds 3.
      if (progress[optIdx] != -1 && progress[optIdx] != 3) {
        replaceItemSet(selected, followUpSets[optIdx]);
        return;
      }

      removeItemSet(selected);
    }

  }

  /**
   * Returns the chosen column of the first row whose bound is above budget. A budget of 7000
   * passes the bounds up to 4999 and stops at 9999, so column 2 gives 2; a budget of exactly 0
   * stops at 4999 and gives 1.
   */
  public static int priceAt(int budget, byte column) {
    for (byte i = 0; i < priceTable.length - 1; ++i) {
      if (budget < priceTable[i][0]) {
        return priceTable[i][column];
      }
    }

    return priceTable[priceTable.length - 1][column];
  }

  /**
   * Same scan as priceAt, fixed to column 2.
   */
  public static int baseAt(int budget) {
    for (byte i = 0; i < priceTable.length - 1; ++i) {
      if (budget < priceTable[i][0]) {
        return priceTable[i][2];
      }
    }

    return priceTable[priceTable.length - 1][2];
  }

  public static void newTrader(byte[] settings) {
    instance = new Trader(settings);
  }

  public static void releaseSlots() {
    clearSlots();
  }

  public static void setAvatarAnimation(byte index) {
    instance.setAnimation(index);
  }

  public static void syncSlots(byte[] newSettings) {
    instance.syncSettings(newSettings);
  }

  public static void tickAvatar(long time) {
    instance.tickAnimation(time);
  }

  public static void paintAvatar(Graphics g, int x, int y) {
    instance.paintAnimation(g, x, y);
  }

  /**
   * Builds the round arrays from item and quantity byte pairs. itemPairs must have even length,
   * because an odd final byte would index past slotItems. All per-round counters and flags are
   * reset here.
   */
  public static void loadRound(byte[] itemPairs) {
    slotItems = new byte[itemPairs.length / 2];
    slotQty = new byte[slotItems.length];

    for (int i = 0; i < itemPairs.length; i = i + 2) {
      slotItems[i / 2] = itemPairs[i];
      slotQty[i / 2] = itemPairs[i + 1];
    }

    slotPercent = new int[slotItems.length];
    slotState = new byte[slotItems.length];
    slotValue = new int[slotItems.length];
    orderedSlots = new byte[drawSpec.length];
    orderedKeys = new byte[drawSpec.length];
    scrollTop = 0;
    cursorSlot = 0;
    state = 0;
    taskLoaded = true;
    taskDone = false;
    pathIndex = 0;
    stepBudget = 0;
    penaltyGauge = 0;
    totalValue = 0;
    baseValue = 0;
    layoutMode = slotData[0][0];

    for (int i = 0; i < slotValue.length; ++i) {
      // Items 0 with quantity 2 and 6 with quantity 1 give 2200 * 2 + 370 = 4770.
      baseValue += itemValues[slotItems[i]] * slotQty[i];
      slotState[i] = 0;
    }

    // Resets the gauge to 70 with the default range of 120, and freezes the clock with mode 2.
    initTimer(startValue, 0, (byte) 2);
    taskStarted = false;
    menuShown = false;
    allDone = false;
    showSlots = false;
    bonusIndex = 0;
  }

  /**
   * Loads the images the round draws: list frames, HUD, cursor strip 98, and drawSpec images 119
   * to 128. Some ids are derived from the one loaded just before them, so each derive must follow
   * its load.
   */
  public static void loadRoundImages() {
    Engine.loadImage(62, 605);
    Engine.deriveImage(72, 62);
    Engine.loadImage(21, 506);
    Engine.loadImage(61, 604);
    Engine.deriveImage(71, 61);
    Engine.loadImageGrid(98, 810, 0, 1, 7);
    Engine.loadImage(119, 5280);
    Engine.deriveImage(125, 119);
    Engine.loadImage(121, 5282);
    Engine.deriveImage(126, 121);
    Engine.loadImage(123, 5284);
    Engine.deriveImage(127, 123);
    Engine.loadImage(124, 5285);
    Engine.deriveImage(128, 124);
    Engine.loadImage(120, 5281);
    Engine.loadImage(122, 5283);
  }

  /**
   * Frees the round images, plus id 23, the key grid loaded by loadStageImages.
   */
  public static void releaseRoundImages() {
    Engine.freeImage(21);
    Engine.freeImage(62);
    Engine.freeImage(72);
    Engine.freeImage(23);
    Engine.freeImage(98);
    Engine.freeImage(61);
    Engine.freeImage(71);
    Engine.freeImage(119);
    Engine.freeImage(123);
    Engine.freeImage(122);
    Engine.freeImage(121);
    Engine.freeImage(120);
    Engine.freeImage(124);
    Engine.freeImage(125);
    Engine.freeImage(127);
    Engine.freeImage(126);
    Engine.freeImage(128);
  }

  /**
   * Advances the round by one frame and returns true only when it ends in state 4 or 5. After
   * that, outcome and totalValue hold the result.
   */
  public static boolean updateRound(int delta) {
    switch (state) {
      case 0:
        handleMove();
        tickTimer(delta);
        break;
      case 1:
        if (App.debugMode.equals("Y") && !App.debugLocked.equals("Y")) {
          autoPlay();
        }

        // While menuShown holds, only the clock and trace advance, and the menu screen with the
        // task title is painted instead of the task.
        if (menuShown) {
          tickTimer(delta);
        } else {
          switch (taskId) {
            case 0:
              // A finished task restarts the timer from the current gauge and clock with the same
              // budget as range. Zone 0 is forced, and state 2 then decides what comes next.
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                TaskGames.finishFirstTask(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              // The first pass after startSlot or state 2 loads the task and its intro text and
              // sets menuShown, so the menu screen shows before play begins.
              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                TaskGames.loadFirstTask();
                TaskGames.initFirstTask();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(76), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                TaskGames.updateFirstTask(delta);
              }
              break;
            case 1:
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                TaskGames.finishSecondTask(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                TaskGames.loadSecondTask();
                TaskGames.initSecondTask();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(78), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                TaskGames.updateSecondTask(delta);
              }
              break;
            case 2:
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                TaskGames.finishThirdTask(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                TaskGames.loadThirdTask();
                TaskGames.initThirdTask();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(75), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                TaskGames.updateThirdTask(delta);
              }
              break;
            case 3:
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                FourthTask.finish(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                FourthTask.load();
                FourthTask.init();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(74), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                FourthTask.update(delta);
              }
              break;
            case 4:
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                TaskGames.finishFifthTask(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                TaskGames.loadFifthTask();
                TaskGames.initFifthTask();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(77), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                TaskGames.updateFifthTask(delta);
              }
              break;
            case 5:
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                TaskGames.finishSixthTask(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                TaskGames.loadSixthTask();
                TaskGames.initSixthTask();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(88), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                TaskGames.updateSixthTask(delta);
              }
              break;
            case 6:
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                TaskGames.finishSeventhTask(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                TaskGames.loadSeventhTask();
                TaskGames.initSeventhTask();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(91), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                TaskGames.updateSeventhTask(delta);
              }
              break;
            case 7:
              if (taskDone) {
                initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
                TaskGames.finishEighthTask(true);
                setZone((byte) 0);
                state = 2;
                break;
              }

              if (!taskLoaded) {
                Game.setSoftKeys(-1, -1);
                Game.startLoading(2);
                TaskGames.loadEighthTask();
                TaskGames.initEighthTask();
                Game.messageLines = new Vector();
                Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(84), false);
                Game.finishLoading();
                taskLoaded = true;
                menuShown = true;
                Game.setSoftKeys(-1, 1);
                taskStarted = false;
                Engine.clearKeys();
              } else if (!taskStarted) {
                taskStarted = true;
                setTimerMode((byte) 0);
                Engine.clearKeys();
              }

              if (taskStarted) {
                TaskGames.updateEighthTask(delta);
              }
          }
        }
        break;
      case 2:
        // Clears the per-task flags so that the next state 1 or state 3 pass loads a fresh task.
        taskLoaded = false;
        taskDone = false;
        taskStarted = false;
        Engine.clearKeys();
        // After the item's last task, the percent earned falls as the gauge rises from 70 towards
        // 190. A gauge of 130 gives 100 - 60 * 100 / 120 = 50 percent.
        if (pathIndex == pathTable[slotItems[cursorSlot]].length - 1) {
          slotPercent[cursorSlot] = 100 - (getGauge() - startValue) * 100 / (190 - startValue);
          slotValue[cursorSlot] = itemValues[slotItems[cursorSlot]] * slotQty[cursorSlot] * slotPercent[cursorSlot] / 100;
          byte stateCode;
          // A gauge at or above penaltyGauge leads to the penalty task (taskId 8) instead of
          // closing the slot.
          if (getGauge() >= penaltyGauge) {
            state = 3;
            taskId = 8;
          } else {
            // More than 50 percent closes the slot as state 7, and anything else as state 8.
            // Exactly 50 is state 8.
            if (slotPercent[cursorSlot] > 50) {
              stateCode = 7;
            } else {
              stateCode = 8;
            }

            slotState[cursorSlot] = stateCode;
            initTimer(startValue, 0, (byte) 2);
            allDone = true;

            for (int i = 0; i < slotItems.length; ++i) {
              if (0 == slotState[i]) {
                allDone = false;
                break;
              }
            }

            // Records the closed slot among the drawn pieces before the view returns to the list.
            rebuildDrawOrder();
            if (!allDone) {
              state = 0;
              advanceCursor();
            } else {
              state = 5;
              menuShown = true;
              taskId = -1;
            }
          }
        } else {
          // More tasks remain, so the next task of this item's sequence becomes taskId.
          ++pathIndex;
          taskId = pathTable[slotItems[cursorSlot]][pathIndex];
          state = 1;
          Game.setSoftKeys(-1, -1);
        }
        break;
      case 3:
        if (menuShown) {
          tickTimer(delta);
          break;
        }

        // Finishing the penalty task always closes the slot as state 8 and raises bonusIndex. A
        // gauge of 0 or less loses the round through state 4.
        if (taskDone) {
          ++bonusIndex;
          Engine.alert();
          TaskGames.finishPenaltyTask(true);
          setZone((byte) 0);
          slotState[cursorSlot] = 8;
          if (getGauge() > 0) {
            initTimer(startValue, 0, (byte) 2);
            allDone = true;

            for (int i = 0; i < slotItems.length; ++i) {
              if (0 == slotState[i]) {
                allDone = false;
                break;
              }
            }

            if (!allDone) {
              state = 0;
              advanceCursor();
            } else {
              state = 5;
              menuShown = true;
              taskId = -1;
            }
          } else {
            state = 4;
            menuShown = true;
            taskId = -1;
          }
          break;
        }

        if (!taskLoaded) {
          Game.startLoading(2);
          Game.setSoftKeys(-1, -1);
          TaskGames.loadPenaltyTask();
          TaskGames.initPenaltyTask();
          Game.messageLines = new Vector();
          Engine.wrapText(Game.messageLines, 6, Game.textAreaWidth - (Engine.charWidth(6, 'W') << 1), Engine.getText(92), false);
          Game.finishLoading();
          taskLoaded = true;
          menuShown = true;
          Game.setSoftKeys(-1, 1);
          taskStarted = false;
          Engine.clearKeys();
        } else if (!taskStarted) {
          taskStarted = true;
          // The penalty task runs the clock down (mode 1) where normal tasks count up.
          setTimerMode((byte) 1);
          Engine.clearKeys();
        }

        if (taskStarted) {
          TaskGames.updatePenaltyTask(delta);
        }
        break;
      case 4:
        // Waits for key 4. The round then reports outcome 2 and state returns to 0 for the next
        // round.
        if (Engine.isKeyPressed((byte) 4) && menuShown) {
          menuShown = false;
        }

        if (!menuShown) {
          Engine.clearKeys();
          outcome = 2;
          state = 0;
          return true;
        }
        break;
      case 5:
        if (Engine.isKeyPressed((byte) 4) && menuShown) {
          menuShown = false;
        }

        if (!menuShown) {
          // Any slot in state 8 makes the outcome 1. Slot values 4400 and 185 sum to 4585, and
          // with outcome 1 and bonusIndex 1 the total drops to 2585.
          outcome = 0;

          for (int i = 0; i < slotPercent.length; ++i) {
            if (8 == slotState[i]) {
              outcome = 1;
            }

            totalValue += slotValue[i];
          }

          if (1 == outcome && bonusIndex > 0) {
            totalValue -= bonusAmounts[bonusIndex];
          }

          return true;
        }

        tickTimer(delta);
    }

    return false;
  }

  /**
   * Key 7 and key 8 jump to the nearest open slot above or below, skipping closed ones, and keep
   * the cursor inside the three visible rows. With scrollTop 0, moving to slot 3 sets scrollTop to
   * 1. Key 14 starts the slot.
   */
  public static void handleMove() {
    int j;
    if (Engine.isKeyPressed((byte) 7) && cursorSlot > 0) {
      for (byte i = cursorSlot; (j = (byte) (i - 1)) > -1; i = (byte) j) {
        if (slotState[j] == 0) {
          cursorSlot = (byte) j;
          if (cursorSlot < scrollTop) {
            scrollTop = cursorSlot;
          }
          break;
        }
      }
    } else if (Engine.isKeyPressed((byte) 8) && cursorSlot < slotItems.length - 1) {
      for (byte i = cursorSlot; (j = (byte) (i + 1)) < slotItems.length; i = (byte) j) {
        if (slotState[j] == 0) {
          cursorSlot = (byte) j;
          if (slotItems.length > 2 && cursorSlot > scrollTop + 2) {
            scrollTop = (byte) (cursorSlot - 2);
          }
          break;
        }
      }
    } else if (Engine.isKeyPressed((byte) 14)) {
      if (state == 0) {
        startSlot();
        Engine.clearKeys();
      }
    }

    if (App.debugMode.equals("Y") && !App.debugLocked.equals("Y")) {
      autoPlay();
    }

  }

  /**
   * Shortcuts active only while App.debugMode is "Y". Keys 10, 0 and 11 close every slot at 100,
   * 80 or 40 percent and jump to state 5; key 1 forces the penalty task on the current slot; key 3
   * zeroes every slot and loses the round.
   */
  public static void autoPlay() {
    if (App.debugMode.equals("Y")) {
      int j;
      if (Engine.wasKeyTyped((byte) 10)) {
        state = 5;
        menuShown = true;
        taskId = -1;

        for (j = 0; j < slotItems.length; ++j) {
          slotPercent[j] = 100;
          slotValue[j] = itemValues[slotItems[j]] * slotQty[j] * slotPercent[j] / 100;
          slotState[j] = 7;
        }
      } else if (Engine.wasKeyTyped((byte) 0)) {
        menuShown = true;
        state = 5;
        taskId = -1;

        for (j = 0; j < slotItems.length; ++j) {
          slotPercent[j] = 80;
          slotValue[j] = itemValues[slotItems[j]] * slotQty[j] * slotPercent[j] / 100;
          slotState[j] = 7;
        }
      } else if (Engine.wasKeyTyped((byte) 11)) {
        menuShown = true;
        taskId = -1;
        state = 5;

        for (j = 0; j < slotItems.length; ++j) {
          slotPercent[j] = 40;
          slotValue[j] = itemValues[slotItems[j]] * slotQty[j] * slotPercent[j] / 100;
          slotState[j] = 8;
        }
      } else if (Engine.wasKeyTyped((byte) 1)) {
        taskLoaded = false;
        taskDone = false;
        taskStarted = false;
        taskId = 8;
        state = 3;
        slotPercent[cursorSlot] = 40;
        slotValue[cursorSlot] = itemValues[slotItems[cursorSlot]] * slotQty[cursorSlot] * slotPercent[cursorSlot] / 100;
        slotState[cursorSlot] = 8;
      } else if (Engine.wasKeyTyped((byte) 3)) {
        state = 4;

        for (j = 0; j < slotItems.length; ++j) {
          slotPercent[j] = 0;
          slotValue[j] = itemValues[slotItems[j]] * slotQty[j] * slotPercent[j] / 100;
          slotState[j] = 8;
        }
      }
    }

  }

  /**
   * State 0 draws the slot list, avatar and footer. States 1 and 3 draw the running task
   * once it is ready and released, and the menu screen otherwise. State 2 draws nothing because it
   * lasts a single update.
   */
  public static void paintRound(Graphics g) {
    switch (state) {
      case 0: {
        g.setColor(bgColor);
        g.fillRect(0, 0, Engine.width, Engine.height);
        int shift = 0;
        int gap = 0;
        int listH;
        // The list shows at most three rows. For 3 or more items listH is rowHeight * 3 + 3, minus
        // a rowHeight shift, and 2 items give the same result: with rowHeight 26 both place the
        // avatar top at 60. A single item gets a 6-pixel gap on each side and places it at 46.
        if (slotItems.length > 2) {
          listH = rowHeight * 3 + 3;
          shift = rowHeight;
        } else {
          if (slotItems.length == 1) {
            gap = 6;
          }

          listH = rowHeight * slotItems.length + 3;
        }

        Engine.drawFrame(g, 91, 0, 0, listH + 5 - shift + gap * 2, 20);
        Engine.drawFrame(g, 73, 0, Engine.width >> 1, listH + 5 - shift + gap * 2, 20);
        drawGrid(g, 25, listH + 20 - shift + gap * 2);
        Engine.drawFrame(g, 62, 0, 0, listH + 165 - shift + gap * 2, 20);
        Engine.drawFrame(g, 72, 0, Engine.width >> 1, listH + 165 - shift + gap * 2, 20);
        Engine.drawFrame(g, 61, 0, 0, listH + 213 - shift + gap * 2, 20);
        Engine.drawFrame(g, 71, 0, Engine.width >> 1, listH + 213 - shift + gap * 2, 20);
        drawHeader(g, 0, 0, Engine.width, listH + gap * 2);
        drawRows(g, (Engine.width - panelWidth) / 2, gap, panelWidth, rowHeight, scrollTop, slotItems, slotItems.length, itemIds, slotState, cursorSlot, true);
        paintFooter(g);
        return;
      }
      case 1:
        if (!menuShown && taskLoaded) {
          switch (taskId) {
            case 0:
              TaskGames.paintFirstTask(g);
              break;
            case 1:
              TaskGames.paintSecondTask(g);
              break;
            case 2:
              TaskGames.paintThirdTask(g);
              break;
            case 3:
              FourthTask.paint(g);
              break;
            case 4:
              TaskGames.paintFifthTask(g);
              break;
            case 5:
              TaskGames.paintSixthTask(g);
              break;
            case 6:
              TaskGames.paintSeventhTask(g);
              break;
            case 7:
              TaskGames.paintEighthTask(g);
              break;
            default:
              break;
          }
          return;
        }

        paintMenu(g);
        break;
      case 2:
        return;
      case 3:
        if (!menuShown && taskLoaded) {
          TaskGames.paintPenaltyTask(g);
          return;
        }

        paintMenu(g);
        break;
      case 4:
      case 5:
        paintMenu(g);
        break;
      default:
        return;
    }
  }

  /**
   * Paints a header band of height h with the same gradient and rule lines as drawTitleBar. Only
   * the first gradient uses x, y and w; the lines below it always span the full width.
   */
  public static void drawHeader(Graphics g, int x, int y, int w, int h) {
    Game.fillGradient(g, x, y, w, h, 6121078, 4812645, (byte) 1);
    Game.fillGradient(g, x, h, Engine.width, 2, 9610948, 7846057, (byte) 1);
    g.setColor(6384522);
    g.fillRect(0, h + 2, Engine.width, 2);
    g.setColor(2896472);
    g.fillRect(0, h + 4, Engine.width, 1);
    g.setColor(2963582);
    g.fillRect(0, h + 5, Engine.width, 1);
  }

  /**
   * Draws the avatar and then, over it, each finished piece in draw-key order, followed by the
   * cursor frame for the current slot's item. A layoutMode of 1 moves every coordinate lookup two
   * entries along to the second pair.
   */
  public static void drawGrid(Graphics g, int x, int y) {
    paintAvatar(g, x, y);
    byte pairOffset = 0;
    if (layoutMode == 1) {
      pairOffset = 2;
    }

    if (showSlots) {
      for (int i = 0; i < orderedSlots.length; ++i) {
        if (orderedSlots[i] != -1) {
          Engine.drawFrameAt(g, drawSpec[orderedSlots[i]][1], 0, x + drawSpec[orderedSlots[i]][2 + pairOffset], y + drawSpec[orderedSlots[i]][3 + pairOffset]);
          if (drawSpec[orderedSlots[i]][6] != -1) {
            Engine.drawFrameAt(g, drawSpec[orderedSlots[i]][6], 0, x + drawSpec[orderedSlots[i]][7 + pairOffset], y + drawSpec[orderedSlots[i]][8 + pairOffset]);
          }
        }
      }
    }

    Engine.drawFrameAt(g, 98, slotItems[cursorSlot], x + cursorOffsets[slotItems[cursorSlot]][0 + pairOffset], y + cursorOffsets[slotItems[cursorSlot]][1 + pairOffset]);
  }

  /**
   * Rebuilds the draw list from slot states. Item 0 adds drawSpec rows 0 and 1, and any other item
   * k adds row k - 1, so items 1 and 2 share rows with item 0. Unused entries stay -1 and sort
   * ahead of all real keys.
   */
  public static void rebuildDrawOrder() {
    for (byte i = 0; i < drawSpec.length; ++i) {
      orderedSlots[i] = -1;
      orderedKeys[i] = -1;
    }

    for (byte i = 0; i < slotItems.length; ++i) {
      if (slotState[i] != 0) {
        if (slotItems[i] == 0) {
          orderedSlots[0] = 0;
          orderedKeys[0] = (byte) drawSpec[0][0];
          orderedSlots[1] = 1;
          orderedKeys[1] = (byte) drawSpec[1][0];
        } else {
          orderedSlots[slotItems[i] - 1] = (byte) (slotItems[i] - 1);
          orderedKeys[slotItems[i] - 1] = (byte) drawSpec[slotItems[i] - 1][0];
        }

        showSlots = true;
      }
    }

    // insertion sort of the drawn slots by their draw key
    for (int i = 1; i < orderedSlots.length; ++i) {
      // With item 0 and item 5 closed, rows 0, 1 and 4 carry keys 1, 3 and 2, so the drawing order
      // ends 0, 4, 1 after the free entries.
      byte tempSlot = orderedSlots[i];
      byte tempKey = orderedKeys[i];

      int j;
      for (j = i - 1; j >= 0 && orderedKeys[j] > tempKey; --j) {
        orderedKeys[j + 1] = orderedKeys[j];
        orderedSlots[j + 1] = orderedSlots[j];
      }

      orderedKeys[j + 1] = tempKey;
      orderedSlots[j + 1] = tempSlot;
    }

  }

  /**
   * Sets the gauge rise allowed per task to 120 / 2 * 3 divided by the item's task count: an item
   * with four tasks gets 45. penaltyGauge is 190 * (100 - weight) / 100 - 5, with the weight of the
   * cursor slot's item; item 0 gives 147.
   */
  public static void setTaskLimits() {
    stepBudget = 190 - startValue;
    stepBudget /= 2;
    stepBudget *= 3;
    stepBudget /= pathTable[slotItems[cursorSlot]].length;
    penaltyGauge = 190 * (100 - itemWeights[slotItems[cursorSlot]]) / 100 - 5;
  }

  /**
   * Starts the first task of the current slot, but only if the slot is still open; the loading
   * flags are set and cleared either way. taskLoaded false makes the next state 1 pass load the
   * task.
   */
  public static void startSlot() {
    Game.loading = true;
    Game.startLoading(1);
    if (slotState[cursorSlot] == 0) {
      pathIndex = 0;
      taskId = pathTable[slotItems[cursorSlot]][pathIndex];
      state = 1;
      Game.setSoftKeys(-1, -1);
      setTaskLimits();
      initTimer(getGauge(), getElapsed(), (byte) 2, stepBudget);
      taskLoaded = false;
      taskStarted = false;
    }

    Game.finishLoading();
    Game.loading = false;
    Engine.clearKeys();
  }

  /**
   * Moves the cursor to the next open slot below, or failing that the nearest open slot above, and
   * adjusts scrollTop as handleMove does. With no open slot the cursor stays put.
   */
  public static void advanceCursor() {
    byte i;
    byte from;
    boolean found = false;
    for (from = cursorSlot; (i = (byte) (from + 1)) < slotItems.length; from = (byte) i) {
      if (slotState[i] == 0) {
        cursorSlot = i;
        if (slotItems.length > 2 && cursorSlot > scrollTop + 2) {
          scrollTop = (byte) (cursorSlot - 2);
        }

        found = true;
        break;
      }
    }

    if (!found) {
      for (from = cursorSlot; (i = (byte) (from - 1)) > -1; from = (byte) i) {
        if (slotState[i] == 0) {
          cursorSlot = i;
          if (cursorSlot < scrollTop) {
            scrollTop = cursorSlot;
          }
          break;
        }
      }
    }

  }

  /**
   * Paints the task screen backdrop. The band below the header and its rule colours follow the
   * gauge zone, with zones 2 and 3 sharing one colour set; plain forces the zone 0 look.
   */
  public static void drawLayout(Graphics g, boolean plain) {
    Game.fillGradient(g, 0, 0, Engine.width, hdrH, 6121078, 4812645, (byte) 1);
    byte zoneIdx;
    if (plain) {
      zoneIdx = 0;
    } else {
      zoneIdx = getZone();
    }

    switch (zoneIdx) {
      case 0:
        Game.fillGradient(g, 0, hdrH, Engine.width, hdrBarH, 5730665, 4422236, (byte) 1);
        break;
      case 1:
        Game.fillGradient(g, 0, hdrH, Engine.width, hdrBarH, 8349793, 7172437, (byte) 1);
        break;
      case 2:
      case 3:
        Game.fillGradient(g, 0, hdrH, Engine.width, hdrBarH, 10246490, 9134159, (byte) 1);
    }

    Game.fillGradient(g, 0, hdrH + hdrBarH, Engine.width, Engine.height - hdrH - hdrBarH, 6121078, 4812645, (byte) 1);
    g.setColor(0);
    g.fillRect(0, hdrH + 3, Engine.width, 1);
    g.fillRect(0, bottomY - 1, Engine.width, 1);
    g.setColor(9149900);
    g.fillRect(0, hdrH, Engine.width, 1);
    g.fillRect(0, bottomY - 2, Engine.width, 1);
    switch (zoneIdx) {
      case 0:
        g.setColor(7778685);
        break;
      case 1:
        g.setColor(14600542);
        break;
      case 2:
      case 3:
        g.setColor(16733511);
    }

    g.fillRect(0, hdrH + 2, Engine.width, 1);
    g.fillRect(0, bottomY - 4, Engine.width, 1);
    switch (zoneIdx) {
      case 0:
        g.setColor(6919053);
        break;
      case 1:
        g.setColor(9997177);
        break;
      case 2:
      case 3:
        g.setColor(12739406);
    }

    g.fillRect(0, hdrH + (rowUnit - 16), Engine.width, 1);
    g.fillRect(0, hdrH + 2 * (rowUnit - 16), Engine.width, 1);
    g.fillRect(tickGap, hdrH + 3, 1, hdrBarH - 5);
    g.fillRect(2 * tickGap, hdrH + 3, 1, hdrBarH - 5);
    g.fillRect(3 * tickGap, hdrH + 3, 1, hdrBarH - 5);
    g.fillRect(4 * tickGap, hdrH + 3, 1, hdrBarH - 5);
    g.fillRect(5 * tickGap, hdrH + 3, 1, hdrBarH - 5);
    g.fillRect(6 * tickGap, hdrH + 3, 1, hdrBarH - 5);
    g.setColor(14287365);
    g.fillRect(0, Engine.height - 6, Engine.width, 2);
  }

  /**
   * ready requires taskLoaded (or a screen other than 7), gameReady (or screen 7), and no
   * loading in progress. When it fails outside states 4 and 5, the plain backdrop and text 95 are
   * drawn instead of the task title.
   */
  public static void paintMenu(Graphics g) {
    boolean ready = (taskLoaded || Game.screenId != 7) && (Game.gameReady || Game.screenId == 7) && !Game.loading;
    drawLayout(g, !ready && state != 4 && state != 5);
    if (state == 4) {
      Game.setSoftKeys(-1, -1);
      g.fillRect(Engine.width - Engine.textWidth(6, 38) >> 1, hdrH + rowUnit - (Engine.fontHeight(6) >> 1) - 3, Engine.textWidth(6, 38), 2);
      g.fillRect(Engine.width - Engine.textWidth(6, 38) >> 1, hdrH + rowUnit + (Engine.fontHeight(6) >> 1) + 1, Engine.textWidth(6, 38), 2);
      Engine.drawText(g, 6, 38, Engine.width >> 1, hdrH + rowUnit, 514);
      drawKey(g, '0', -1, -1, '5', 0, 93, '0', -1, Engine.width >> 1, hintY);
    } else if (state == 5) {
      Game.setSoftKeys(-1, -1);
      g.fillRect(Engine.width - Engine.textWidth(6, 96) >> 1, hdrH + rowUnit - (Engine.fontHeight(6) >> 1) - 3, Engine.textWidth(6, 96), 2);
      g.fillRect(Engine.width - Engine.textWidth(6, 96) >> 1, hdrH + rowUnit + (Engine.fontHeight(6) >> 1) + 1, Engine.textWidth(6, 96), 2);
      Engine.drawText(g, 6, 96, Engine.width >> 1, hdrH + rowUnit, 514);
      drawKey(g, '0', -1, -1, '5', 0, 93, '0', -1, Engine.width >> 1, hintY);
    } else if (ready) {
      // Draws the title of the current task, underlined above and below, and the zone trace and
      // key hints under it. A taskId of -1 draws only the backdrop.
      if (taskId >= 0 && taskId < taskTitleIds.length) {
        Game.setSoftKeys(-1, -1);
        g.fillRect((Engine.width - Engine.textWidth(7, taskTitleIds[taskId]) >> 1) + 1, hdrH + rowUnit - (Engine.fontHeight(6) >> 1) - 4, Engine.textWidth(7, taskTitleIds[taskId]), 2);
        g.fillRect((Engine.width - Engine.textWidth(7, taskTitleIds[taskId]) >> 1) + 1, hdrH + rowUnit + (Engine.fontHeight(6) >> 1) + 3, Engine.textWidth(7, taskTitleIds[taskId]), 2);
        Engine.drawText(g, 7, taskTitleIds[taskId], Engine.width >> 1, hdrH + rowUnit, 514);
        paintTrace(g, hdrH + 2 * (rowUnit - 16 + 5) - 2, hudX);
        drawTaskInfo(g);
      }
    } else {
      Game.setSoftKeys(-1, -1);
      g.fillRect(Engine.width - Engine.textWidth(7, 95) >> 1, hdrH + rowUnit - (Engine.fontHeight(7) >> 1) - 3, Engine.textWidth(7, 95), 2);
      g.fillRect(Engine.width - Engine.textWidth(7, 95) >> 1, hdrH + rowUnit + (Engine.fontHeight(7) >> 1) + 1, Engine.textWidth(7, 95), 2);
      Engine.drawText(g, 7, 95, Engine.width >> 1, hdrH + rowUnit, 514);
    }

  }

  /**
   * Keeps charW current before drawKeyRow lays out its glyph row. The message lines are spaced by
   * font height plus lineGap.
   */
  public static void drawTaskInfo(Graphics g) {
    charW = (short) Engine.imageWidth(23);
    drawKeyRow(g, taskId, titleY);

    for (int i = 0; i < Game.messageLines.size(); ++i) {
      Engine.drawString(g, 6, (String) Game.messageLines.elementAt(i), Engine.width >> 1, listY + i * (Engine.fontHeight(6) + lineGap), 514);
    }

    drawKey(g, '0', -1, -1, '5', 0, 93, '0', -1, Engine.width >> 1, hintY);
  }

  /**
   * Lays out a centred row of key glyphs for the task type and returns the row's left edge. Types
   * 0 to 3 show O, K, / and 5; type 4 shows 4 and 6; types 5 and 8 show 4, O, K, /, 5 and 6; types
   * 6 and 7 show 2, 8, 4 and 6.
   */
  public static int drawKeyRow(Graphics g, byte type, int startY) {
    charW = (short) Engine.imageWidth(23);
    int startX = 0;
    switch (type) {
      case 0:
      case 1:
      case 2:
      case 3:
        startX = (Engine.width >> 1) - (2 * charW - charW / 3);
        drawKeyIcon(g, true, 'O', 0, 0, startX, startY);
        drawKeyIcon(g, true, 'K', 0, 0, startX + charW, startY);
        drawKeyIcon(g, true, '/', 0, 0, startX + 2 * charW, startY);
        drawKeyIcon(g, true, '5', 0, 0, startX + 3 * charW, startY);
        break;
      case 4:
        startX = (Engine.width >> 1) - (charW + charW / 3);
        drawKeyIcon(g, true, '4', 2, 0, startX + charW, startY);
        drawKeyIcon(g, true, '6', 1, 0, startX + 2 * charW, startY);
        break;
      case 5:
      case 8:
        startX = (Engine.width >> 1) - (4 * charW - charW / 3);
        drawKeyIcon(g, true, '4', 2, 0, startX + charW, startY);
        drawKeyIcon(g, true, 'O', 0, 0, startX + 2 * charW, startY);
        drawKeyIcon(g, true, 'K', 0, 0, startX + 3 * charW, startY);
        drawKeyIcon(g, true, '/', 0, 0, startX + 4 * charW, startY);
        drawKeyIcon(g, true, '5', 0, 0, startX + 5 * charW, startY);
        drawKeyIcon(g, true, '6', 1, 0, startX + 6 * charW, startY);
        break;
      case 6:
      case 7:
        startX = (Engine.width >> 1) - (2 * charW - charW / 3);
        drawKeyIcon(g, true, '2', 4, 0, startX, startY);
        drawKeyIcon(g, true, '8', 3, 0, startX + charW, startY);
        drawKeyIcon(g, true, '4', 2, 0, startX + 2 * charW, startY);
        drawKeyIcon(g, true, '6', 1, 0, startX + 3 * charW, startY);
    }

    return startX;
  }

  /**
   * Starts the intro (type 0) or outro (type 1) script of the selected set at startStage, after
   * loading the images that script needs. Any other type loads the images but starts no script,
   * because stageLayout stays null.
   */
  public static void startScript(byte type, int startStage) {
    mode = type;
    loadStageImages();
    stageLayout = null;
    switch (type) {
      case 0:
        stageLayout = StageData.introStages[getSelected()];
        break;
      case 1:
        stageLayout = StageData.outroStages[getSelected()];
    }

    if (null != stageLayout) {
      startStages(stageLayout, startStage);
    }

  }

  /**
   * The intro needs the table images 94 and 95 and the outro needs the card images 92 and 93. Each
   * mode frees the other's pair before loading its own. Image 87 is strip 801 loaded again after
   * the colorsA to colorsB swap, so it is a recoloured image 86.
   */
  public static void loadStageImages() {
    if (0 == mode) {
      Engine.freeImage(92);
      Engine.freeImage(93);
      System.gc();
      Engine.loadImage(94, 808);
      Engine.loadImageGrid(95, 809, 0, 2, 7);
    }

    Engine.loadImageGrid(23, 508, 0, 5, 3);
    Engine.loadImageStrip(86, 801, 0, 11);
    Engine.clearPalette();
    Engine.setPaletteSwap(colorsA, colorsB);
    Engine.loadImageStrip(87, 801, 1, 11);
    Engine.loadImageStrip(90, 804, 0, 2);
    Engine.loadImageStrip(85, 806, 0, 2);
    Engine.loadImageStrip(89, 803, 0, 2);
    Engine.loadImage(88, 802);
    if (1 == mode) {
      Engine.freeImage(94);
      Engine.freeImage(95);
      System.gc();
      Engine.loadImage(92, 807);
      Engine.deriveImage(93, 92);
    }

  }

  /**
   * Frees the script images and clears stageLayout. Ids 94, 95 and 23 are not freed here.
   */
  public static void releaseStageImages() {
    Engine.freeImage(62);
    Engine.freeImage(72);
    Engine.freeImage(21);
    Engine.freeImage(61);
    Engine.freeImage(71);
    Engine.freeImage(90);
    Engine.freeImage(89);
    Engine.freeImage(85);
    Engine.freeImage(86);
    Engine.freeImage(88);
    Engine.freeImage(92);
    Engine.freeImage(93);
    Engine.freeImage(87);
    stageLayout = null;
  }

  /**
   * Runs one frame of the active script and returns true when it has ended with a choice in
   * result. An unmapped action code also returns true while leaving result at its previous value.
   */
  public static boolean updateScript(long time) {
    switch (mode) {
      case 0:
        tickAvatar(time);
        if (tryAdvance()) {
          switch (actionCode) {
            case -1:
              result = 1;
              break;
            case 1:
              result = 0;
              break;
            default:
              return true;
          }

          return true;
        }

        if (stepPending) {
          canAdvance = false;
        }
        break;
      case 1:
        tickAvatar(time);
        if (tryAdvance()) {
          canAdvance = false;
          switch (actionCode) {
            case -1:
              result = 6;
              // When some slot ended in state 8, one random draw in two sets result to -1 and
              // starts outro stage 11 with a random coinFace. handleKey ignores a result of -1, so
              // phase 1 simply continues with this new script, whose own action code later settles
              // the coin.
              if (outcome == 1 && Math.abs(Game.random.nextInt() % 2) == 0) {
                result = -1;
                startScript((byte) 1, 10);
                if (Math.abs(Game.random.nextInt() % 2) == 0) {
                  coinFace = 0;
                  return true;
                }

                coinFace = 1;
              }

              return true;
            case 1:
              result = 3;
              break;
            case 2:
              result = 4;
              break;
            case 3:
              result = 5;
              break;
            default:
              return true;
          }

          return true;
        }

        // A type 2 stage with action 0 arms this, but it runs only after the script has moved on
        // to a stage of another type. Each slot's item then moves the appearance settings by that
        // slot's state, and the update happens once because pendingAction is reset.
        if (2 != stageType && 0 == pendingAction) {
          byte[] nodes;
          byte[] directions;
          // Set 6 uses three node pairs per slot for the first two slots: the item plus nodes 4
          // and 6 for slot 0, and the item plus 5 and 3 for slot 1. The remaining entries stay 0
          // with direction 0, which applyMoves skips.
          if (getSelected() == 6) {
            nodes = new byte[3 * slotItems.length];
            directions = new byte[3 * slotItems.length];
            nodes[0] = slotItems[0];
            directions[0] = slotState[0];
            nodes[1] = 4;
            directions[1] = slotState[0];
            nodes[2] = 6;
            directions[2] = slotState[0];
            if (slotItems.length > 1) {
              nodes[3] = slotItems[1];
              directions[3] = slotState[1];
              nodes[4] = 5;
              directions[4] = slotState[1];
              nodes[5] = 3;
              directions[5] = slotState[1];
            }
          } else if (getSelected() == 9 && (0 != readProgressAt(5) || 0 != readProgressAt(1))) {
            directions = new byte[slotItems.length];

            // the two outcomes are swapped for this item set
            for (byte i = 0; i < 2; ++i) {
              // Only the first two slots are mapped, so slotItems needs at least two entries here.
              // Later slots keep direction 0, and a state other than 7 or 8 also stays 0, leaving
              // its settings unchanged.
              if (8 == slotState[i]) {
                directions[i] = 7;
              } else if (7 == slotState[i]) {
                directions[i] = 8;
              }
            }

            nodes = slotItems;
          } else {
            nodes = slotItems;
            directions = slotState;
          }

          applyMoves(nodes, directions);
          switch (outcome) {
            case 0:
              setAvatarAnimation((byte) 1);
              break;
            case 1:
              setAvatarAnimation((byte) 2);
          }

          pendingAction = -1;
        } else if (stepPending) {
          canAdvance = false;
        }
        break;
      default:
        break;
    }

    // Both branches give -1 for the first soft key. The second is 1 on card stages and 4
    // otherwise.
    Game.setSoftKeys(2 == stageType ? -1 : -1, 2 == stageType ? 1 : 4);
    if (stageType == 0) {
      updateScroll();
    }

    return false;
  }

  /**
   * Scrolls the text one line per key press. Reaching the last page sets canAdvance, and key 14
   * clears it again.
   */
  public static void updateScroll() {
    if (Engine.isKeyPressed((byte) 1) && scrollOffset < listCount - visibleRows) {
      ++scrollOffset;
      if (scrollOffset == listCount - visibleRows) {
        canAdvance = true;
      }
    }

    if (Engine.isKeyPressed((byte) 0) && scrollOffset > 0) {
      --scrollOffset;
    }

    if (Engine.isKeyPressed((byte) 14)) {
      canAdvance = false;
    }

  }

  /**
   * Draws the dialogue backdrop and title, then the avatar. In the outro it also draws the slot
   * results table, except on card stages where the card covers that area. paintStage then draws
   * the stage itself.
   */
  public static void paintStart(Graphics g) {
    g.setColor(7705512);
    g.fillRect(0, 0, Engine.width, Engine.height);
    drawTitleBar(g, 5735803, 25);
    Engine.drawFrame(g, 96, 0, 0, 31, 20);
    Engine.drawFrame(g, 97, 0, Engine.imageWidth(96), 31, 20);
    switch (mode) {
      case 0:
        paintAvatar(g, 0, 30);
        break;
      case 1:
        if (stageType != 2) {
          paintAvatar(g, 0, 30);
          drawPanel(g, 185, 33, 50);
        }
        break;
      default:
        return;
    }

    paintStage(g);
  }

  /**
   * Draws the active stage. It also refreshes the layout globals pad, blockH and barStyle that
   * drawTextPanel and drawBar read later in the same frame.
   */
  public static void paintStage(Graphics g) {
    pad = 4;

    switch (stageType) {
      case 0:
        blockH = 77;
        blockW = Engine.width - 2 * pad - 25;
        borderC = 10151893;
        if (0 == pageStyle) {
          fillA = 5735803;
          fillB = 6593676;
          barStyle = 2;
        } else {
          fillA = 6384522;
          fillB = 7242396;
          barStyle = 1;
        }

        drawLines(g, 219, 5735803);

        drawTextPanel(g, pad, Engine.height - blockH - pad - 5, blockW, blockH, barStyle, (byte) 2, fillA, fillB, 1, borderC, fillB);
        drawText(g, 8, Engine.height - blockH - pad - 8, pad, blockW - 20, blockH, label, 2, 6);
        // The bar appears only when the text is longer than the box. A '5' glyph appears when
        // advancing is possible and an '8' while more text lies below, each pressed while its key
        // is down.
        if (listCount > visibleRows) {
          barH = (blockH - 4) * visibleRows / listCount;
          barPos = (blockH - 4) * scrollOffset / listCount;
          drawBar(g, pad + blockW - 6, Engine.height - blockH - pad - 3, 4, blockH - 4);
          if (canAdvance || stepPending) {
            if (Engine.isKeyPressed((byte) 4)) {
              drawKeyGlyph(g, true, '5', 0, 1, 469, 593);
            } else {
              drawKeyGlyph(g, true, '5', 0, 0, 469, 593);
            }
          } else if (Engine.isKeyPressed((byte) 8)) {
            drawKeyGlyph(g, true, '8', 3, 1, 469, 593);
          } else {
            drawKeyGlyph(g, true, '8', 3, 0, 469, 593);
          }
        } else if (Engine.isKeyDown((byte) 5)) {
          drawKeyGlyph(g, true, '5', 0, 1, 469, 593);
        } else {
          drawKeyGlyph(g, true, '5', 0, 0, 469, 593);
        }
        break;
      case 1:
        if (0 == mode) {
          paintSummary(g);
        }

        // Fewer options move the divider down 30 pixels per missing option, so one option places
        // it at 249 and three at 189.
        if (optionCount >= 3) {
          drawLines(g, 189, 5735803);
        } else {
          drawLines(g, 189 + 30 * (3 - optionCount), 5735803);
        }

        blockH = 32 * optionCount;
        int bottomGap = 2;
        if (optionCount == 1) {
          bottomGap = 4;
        }

        drawRows(g, pad, Engine.height - blockH - pad - bottomGap, Engine.width - pad * 2 - 15, 32, 0, null, optionCount, optionTextIds, null, selectionIndex, false);
        break;
      case 2:
        switch (pendingAction) {
          case 0:
            drawAvatarCard(g, 12, 8, 224, 243, 10927799);
            break;
          case 1:
            paintResult(g);
            break;
          case 2:
            drawScoreCard(g, 12, 8, 224, 243);
            break;
          default:
            break;
        }

        drawLines(g, 266, 5735803);
        blockH = 32;
        drawRows(g, pad, Engine.height - blockH - pad - 2, Engine.width - pad * 2 - 15, 32, 0, null, 1, new short[]{buttonTextId}, null, (byte) 0, false);
        break;
      default:
        return;
    }

  }

  /**
   * Draws up to three rows from firstRow. A positive states entry marks a row as done and
   * supplies its icon frame; otherwise the selected row is highlighted. Row text comes from
   * textIds, indexed by iconIds[row] when iconIds is given and by row otherwise.
   */
  public static void drawRows(Graphics g, int x, int y, int w, int rowH, int firstRow, byte[] iconIds, int rowCount,
      short[] textIds, byte[] states, byte selectedRow, boolean drawIcons) {
    int line = 0;
    int row = firstRow;
    while (row < firstRow + 3 && row <= rowCount - 1) {
      rowState = 0;
      if (drawIcons && iconIds != null) {
        cellIcon = iconIds[row];
      }

      if (states != null && states[row] > 0) {
        rowState = 2;
        if (drawIcons) {
          cellIcon = states[row];
        }
      } else if (row == selectedRow) {
        rowState = 1;
      }

      Game.drawRowBox(g, x, y + line * (rowH + 1), w, rowH, rowState);
      int middle = rowH >> 1;
      if (drawIcons) {
        Engine.drawFrame(g, 86, cellIcon, x + 2, y + line * (rowH + 1) + middle, 6);
      }

      Engine.drawText(g, 6, textIds[iconIds == null ? row : iconIds[row]], x + 22, y + line * (rowH + 1) + middle, 512);
      row++;
      line++;
    }

    g.setColor(16711680);
    // The red double line sits 3 and 4 pixels above the bottom of the selected row's position.
    // With rowH 26 and row 0 those are offsets 23 and 22 from y.
    int selectedLine = selectedRow - firstRow;
    g.drawLine(x + 1, y + (selectedLine + 1) * rowH + selectedLine - 3, w + x - 2, y + (selectedLine + 1) * rowH + selectedLine - 3);
    g.drawLine(x + 1, y + (selectedLine + 1) * rowH + selectedLine - 4, w + x - 2, y + (selectedLine + 1) * rowH + selectedLine - 4);
    // The up arrow shows when rows are hidden above and the down arrow when rows are hidden below;
    // a list of three rows or fewer shows neither.
    if (rowCount > 3) {
      if (firstRow > 0) {
        Engine.drawFrame(g, 90, 0, Engine.width - x - 2, y + 2, 24);
      }

      if (firstRow + 2 < rowCount - 1) {
        Engine.drawFrame(g, 90, 1, Engine.width - x - 2, y + (2 * rowH + 4), 24);
      }
    }

  }

  /**
   * Prefixes indent spaces and wraps the text, then stores the line count and the number of lines
   * that fit in the static scroll fields. Only lines scrollOffset to scrollOffset + visibleRows -
   * 1 are drawn. With h 77 and a font 15 pixels high plus 4 spacing, 4 lines fit.
   */
  public static void drawText(Graphics g, int x, int y, int lineSpacing, int w, int h, String text, int indent, int font) {
    while (0 < indent) {
      text = new StringBuffer().append(" ").append(text).toString();
      --indent;
    }

    Vector newLines;
    listCount = (byte) (newLines = Engine.wrapText(null, font, w, text, false)).size();
    visibleRows = (byte) (h / (Engine.fontHeight(font) + lineSpacing));

    for (int i = scrollOffset; i < scrollOffset + visibleRows; ++i) {
      if (i < listCount) {
        Engine.drawString(g, font, (String) newLines.elementAt(i), x, y + 2 * lineSpacing + (i - scrollOffset) * Engine.fontHeight(font), 0);
      }
    }

  }

  /**
   * Pins the thumb to the bottom on the last page, because rounding can leave it short. With track
   * 73, 4 of 10 lines visible and offset 6, barH is 29 and barPos would be 43; pinning makes it
   * 44.
   */
  public static void drawBar(Graphics g, int x, int y, int w, int h) {
    g.setColor(0);
    g.fillRect(x, y, w, h);
    g.setColor(16777215);
    if (scrollOffset == listCount - visibleRows) {
      barPos = h - barH;
    }

    g.fillRect(x, y + barPos, w, barH);
  }

  /**
   * The title is a stored string only for selection 15 and otherwise text titleId. The rule lines
   * match drawHeader, with accentColor in the third band.
   */
  public static void drawTitleBar(Graphics g, int accentColor, int h) {
    Game.fillGradient(g, 0, 0, Engine.width, h, 6121078, 4812645, (byte) 1);
    if (15 == getSelected()) {
      Engine.drawString(g, 7, titleText, Engine.width >> 1, 0, 2);
    } else {
      Engine.drawText(g, 7, titleId, Engine.width >> 1, 0, 2);
    }

    Game.fillGradient(g, 0, h, Engine.width, 2, 9610948, 7846057, (byte) 1);
    g.setColor(accentColor);
    g.fillRect(0, h + 2, Engine.width, 2);
    g.setColor(2896472);
    g.fillRect(0, h + 4, Engine.width, 1);
    g.setColor(2963582);
    g.fillRect(0, h + 5, Engine.width, 1);
  }

  /**
   * Draws a 6-pixel divider at y and then fills from y + 6 to the bottom of the screen with the
   * body gradient, so anything drawn before it below y is covered.
   */
  public static void drawLines(Graphics g, int y, int color) {
    g.setColor(2963582);
    g.fillRect(0, y++, Engine.width, 1);
    g.setColor(2896472);
    g.fillRect(0, y++, Engine.width, 1);
    g.setColor(color);
    g.fillRect(0, y, Engine.width, 2);
    y += 2;
    Game.fillGradient(g, 0, y, Engine.width, 2, 9610948, 7846057, (byte) 1);
    y += 2;
    Game.fillGradient(g, 0, y, Engine.width, Engine.height - y, 6121078, 4812645, (byte) 1);
  }

  /**
   * When the two fill colours are equal, the whole box takes that colour, border inset included;
   * otherwise a gradient fills inside the border. An arrowType of 1 or 2 picks the arrow frame,
   * and a scroll marker is added only when the text is at its top.
   */
  public static void drawTextPanel(Graphics g, int x, int y, int w, int h, byte arrowType, byte gradientMode, int fillColorA, int fillColorB, int borderSize, int innerBorderColor, int bgColor) {
    g.setColor(bgColor);
    g.fillRect(x, y, w, h);
    if (fillColorA == fillColorB) {
      g.setColor(fillColorA);
      g.fillRect(x, y, w, h);
    } else {
      Game.fillGradient(g, x + borderSize, y + borderSize, w - 2 * borderSize, h - 2 * borderSize, fillColorA, fillColorB, gradientMode);
    }

    g.setColor(innerBorderColor);
    g.drawRect(x + borderSize, y + borderSize, w - 1 - 2 * borderSize, h - 1 - 2 * borderSize);
    if (0 != arrowType) {
      switch (arrowType) {
        case 1:
          Engine.drawFrame(g, 68, 0, 73, y + 2, 36);
          if (scrollOffset == 0) {
            Engine.drawFrame(g, 85, 0, x + 7, y + 8, 20);
          }
          break;
        case 2:
          Engine.drawFrame(g, 68, 1, 64, y + h - 2, 20);
          if (scrollOffset == 0) {
            Engine.drawFrame(g, 85, 1, x + 7, y + 8, 20);
          }
          break;
        default:
          break;
      }
    }

  }

  /**
   * Draws the coin result card. coinFace 0 picks one colour and heading text, any other face the
   * other. The figure shown is baseValue plus the bonus for bonusIndex: 4770 with bonusIndex 1
   * shows 6770.
   */
  public static void paintResult(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, Engine.width, Engine.height);
    Game.fillGradient(g, 0, 0, Engine.width, Engine.scaleY(headerH), 5858935, 4681573, (byte) 2);
    short resultText;
    if (coinFace == 0) {
      panelColor = 5805874;
      resultText = 62;
    } else {
      panelColor = 14548992;
      resultText = 61;
    }

    labelId = resultText;
    yOffset = 0;
    g.setColor(panelColor);
    g.fillRect(0, Engine.scaleY(headerH + headerGap), Engine.width, Engine.scaleY(bannerH) + yOffset);
    yOffset = 7;
    Engine.drawText(g, 7, 60, Engine.width / 2, Engine.scaleY(headerH + headerGap) + yOffset, 2);
    yOffset = 5;
    g.setColor(16777215);
    g.fillRect(Engine.width - Engine.textWidth(7, 60) >> 1, Engine.scaleY(headerH + headerGap) + Engine.fontHeight(7) + yOffset, Engine.textWidth(7, 60), 2);
    g.setColor(0);
    g.drawRect(Engine.width - Engine.textWidth(7, 60) >> 1, Engine.scaleY(headerH + headerGap) + Engine.fontHeight(7) + yOffset, Engine.textWidth(7, 60), 2);
    yOffset = 7;
    if (15 == getSelected()) {
      Engine.drawString(g, 6, titleText, Engine.width / 2, Engine.scaleY(headerH + headerGap) + 3 * Game.lineHeight / 2 + yOffset, 2);
    } else {
      Engine.drawText(g, 6, 2048 + getSelected(), Engine.width / 2, Engine.scaleY(headerH + headerGap) + 3 * Game.lineHeight / 2 + yOffset, 2);
    }

    Engine.drawText(g, 6, 64, Engine.width / 2, Engine.scaleY(headerH + headerGap) + 5 * Game.lineHeight / 2 + yOffset, 2);
    Engine.drawText(g, 6, 114, Engine.width / 2, Engine.scaleY(headerH + headerGap) + 7 * Game.lineHeight / 2 + yOffset, 2);
    yOffset = 0;
    g.setColor(panelColor);
    g.fillRect(Engine.scaleX(stampX), Engine.scaleY(stampY) + yOffset, Engine.width - 2 * Engine.scaleX(stampX), Engine.scaleY(stampH));
    yOffset = 7;
    Engine.drawText(g, 7, labelId, Engine.width / 2, Engine.scaleY(stampY) + yOffset, 2);
    yOffset = 2;
    Engine.drawText(g, 6, 65, Engine.width / 2, Engine.scaleY(stampY + stampH) + Game.lineHeight / 4 + yOffset, 2);
    Engine.drawFrame(g, 89, 0, Engine.width >> 1, Engine.scaleY(totalY), 24);
    Engine.drawFrame(g, 89, 1, Engine.width >> 1, Engine.scaleY(totalY), 20);
    yOffset = 3;
    int totalEarnings = baseValue + bonusAmounts[bonusIndex];
    Engine.drawString(g, 7, (new StringBuffer()).append(Engine.getText(55)).append(totalEarnings).toString(), Engine.width >> 1, Engine.scaleY(totalY) + yOffset, 2);
    g.setColor(10333828);
    g.fillRect(0, Engine.scaleY(headerH + headerGap + bannerH + bodyH) - 4, Engine.width, 2);
  }

  /**
   * Lists saved items and then the previewed stageExtra items. Each row shows the quantity and
   * price, and the item sits on table image 94, using frame item * 2 for saved items and item * 2
   * + 1 for previews. Item 0 times 2 and item 6 times 1 give rows "2x $2200" and "$370", 22
   * percent and $4770.
   */
  public static void paintSummary(Graphics g) {
    totalPercent = 0;
    totalPrice = 0;
    rowIndex = 0;
    tableX = Engine.width - Engine.imageWidth(94);
    tableY = 135 + 19 * (3 - optionCount) - Engine.imageHeight(94);
    tableY += 65;
    Engine.drawFrame(g, 94, 0, tableX, tableY, 20);

    // Pairs whose item is -1 are skipped without taking a row, so rowIndex counts only listed
    // items.
    for (byte i = 0; i < saveData.length; i = (byte) (i + 2)) {
      if (saveData[i] != -1) {
        sb.setLength(0);
        totalPercent += itemWeights[saveData[i]];
        totalPrice += itemValues[saveData[i]] * saveData[i + 1];
        if (1 < saveData[i + 1]) {
          sb.append(saveData[i + 1]);
          sb.append("x $");
          sb.append(itemValues[saveData[i]]);
        } else {
          sb.append("$");
          sb.append(itemValues[saveData[i]]);
        }

        Engine.drawString(g, 6, sb.toString(), Engine.width - 12, 65 + (Engine.imageHeight(86) + 2) * rowIndex, 1);
        Engine.drawFrame(g, 86, saveData[i], Engine.width - 12 - Engine.stringWidth(6, sb.toString()), 65 + (Engine.imageHeight(86) + 2) * rowIndex, 24);
        Engine.drawFrame(g, 95, saveData[i] * 2, tableX + iconOffsets[saveData[i]][0], tableY + iconOffsets[saveData[i]][1], 20);
        rowIndex++;
      }
    }

    if (stageExtra != null) {
      int i = 0;
      while (i < stageExtra.length) {
        sb.setLength(0);
        totalPercent += itemWeights[stageExtra[i]];
        totalPrice += itemValues[stageExtra[i]] * stageExtra[i + 1];
        if (1 < stageExtra[i + 1]) {
          sb.append(stageExtra[i + 1]);
          sb.append("x $");
          sb.append(itemValues[stageExtra[i]]);
        } else {
          sb.append("$");
          sb.append(itemValues[stageExtra[i]]);
        }

        Engine.drawString(g, 6, sb.toString(), Engine.width - 12, 65 + (Engine.imageHeight(86) + 2) * rowIndex, 1);
        Engine.drawFrame(g, 86, stageExtra[i], Engine.width - 12 - Engine.stringWidth(6, sb.toString()), 65 + (Engine.imageHeight(86) + 2) * rowIndex, 24);
        Engine.drawFrame(g, 95, stageExtra[i] * 2 + 1, tableX + iconOffsets[stageExtra[i]][0], tableY + iconOffsets[stageExtra[i]][1], 20);
        i += 2;
        rowIndex++;
      }
    }

    sb.setLength(0);
    sb.append(totalPercent);
    sb.append("%");
    Engine.drawFrame(g, 88, 0, 6, 53, 36);
    Engine.drawString(g, 6, sb.toString(), Engine.imageHeight(88) + 8, 53, 256);
    Engine.drawFrame(g, 89, 1, Engine.width - 3, 61, 40);
    Engine.drawFrame(g, 89, 0, Engine.width - 3 - Engine.imageWidth(89), 61, 40);
    sb.setLength(0);
    sb.append("$");
    sb.append(totalPrice);
    Engine.drawString(g, 7, sb.toString(), Engine.width - 12, 36, 1);
  }

  /**
   * Draws the per-slot results table, preceded on outcome 0 by the earned total. Each row shows
   * the item and its state frame from image 86 when the state is 7, or from the recoloured image
   * 87 otherwise.
   */
  public static void drawPanel(Graphics g, int x, int y, int w) {
    if (outcome == 0) {
      Engine.drawFrame(g, 89, 1, Engine.width - 3, y, 24);
      Engine.drawFrame(g, 89, 0, Engine.width - 3 - Engine.imageWidth(89), y, 24);
      Engine.drawFrame(g, 86, 9, Engine.width - Engine.imageWidth(89) * 2 - 5, y + 3, 24);
      Engine.drawString(g, 7, (new StringBuffer()).append("$").append(totalValue).toString(), Engine.width - 8, y + 1, 1);
      y += Engine.imageHeight(89) + 2;
    }

    blockH = (Engine.imageHeight(86) + 2) * slotItems.length;
    g.setColor(0);
    g.drawLine(x - 1, y, x - 1, y + blockH);
    g.drawLine(x - 1, y + blockH + 1, x + w, y + blockH + 1);
    g.setColor(16777215);
    g.drawRect(x, y, w, blockH);
    g.drawLine(x + w / 2 + 1, y, x + w / 2 + 1, y + blockH);

    for (byte i = 0; i < slotItems.length; ++i) {
      int iconId = slotState[i] == 7 ? 86 : 87;
      Engine.drawFrame(g, iconId, slotItems[i], x + 4, y + (Engine.imageHeight(86) + 2) * i + 2, 20);
      Engine.drawFrame(g, iconId, slotState[i], x + 30, y + (Engine.imageHeight(86) + 2) * i + 1, 20);
      if (i < slotItems.length - 1) {
        g.drawLine(x + 1, y + (Engine.imageHeight(86) + 2) * (i + 1), x + w, y + (Engine.imageHeight(86) + 2) * (i + 1));
      }
    }

  }

  public static void drawAvatarCard(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(0);
    g.drawRect(x - 1, y + 2, w - 1, h - 2);
    g.setColor(16777215);
    g.fillRect(x, y, w, h);
    g.setColor(color);
    g.fillRect(x + 8, y + 17, w - 34, h - 36);
    paintAvatar(g, x + 8, y + 34);
    Engine.drawText(g, 6, 68, x + 12, y + 19, 0);
    Engine.drawFrameAt(g, 92, 0, -1, y + 22);
    Engine.drawFrame(g, 93, 0, Engine.width + 15, y + 61, 24);
  }

  /**
   * Draws the score card: for each slot, item name and percent on rows 40 pixels apart, with the
   * state frame placed after the percent text.
   */
  public static void drawScoreCard(Graphics g, int x, int y, int w, int h) {
    g.setColor(0);
    g.drawRect(x - 1, y + 2, w - 1, h - 2);
    g.setColor(16777215);
    g.fillRect(x, y, w, h);
    g.setColor(14409450);
    g.drawLine(x, y + 19, x + w, y + 19);

    int i;
    for (i = y + 39; i < y + h; i += 20) {
      g.drawLine(x, i, x + w, i);
    }

    Engine.drawText(g, 6, 118, Engine.width / 2 + x + 2 - 0, y + 4, 770);
    g.setColor(10329492);
    g.drawLine(Engine.width / 2 + x + 2 - Engine.textWidth(6, 118) / 2 - 2 - 0, y + Engine.fontHeight(6) + 4, Engine.width / 2 + x + 2 + Engine.textWidth(6, 118) / 2 + 2 - 0, y + Engine.fontHeight(6) + 4);
    g.setColor(4870253);
    g.fillArc(x + 7, y + 43, 11, 11, 0, 360);
    g.fillArc(x + 7, y + 205, 11, 11, 0, 360);

    for (i = 0; i < slotItems.length; ++i) {
      Engine.drawFrame(g, 86, slotItems[i], Engine.width / 2 - Engine.textWidth(6, itemIds[slotItems[i]]) / 2 + 7 - x, y + 43 + i * 40, 20);
      Engine.drawText(g, 6, itemIds[slotItems[i]], Engine.width / 2 + Engine.imageWidth(86) + 9 - x, y + 43 + i * 40, 770);
      Engine.drawString(g, 6, (new StringBuffer()).append("").append(slotPercent[i]).append("%").toString(), Engine.width / 2 + Engine.imageWidth(86) + 9 - x, y + 43 + 20 + i * 40, 770);
      Engine.drawFrame(g, slotState[i] == 7 ? 86 : 87, slotState[i], Engine.width / 2 + Engine.stringWidth(6, (new StringBuffer()).append("").append(slotPercent[i]).append("%").toString()) / 2 + Engine.imageWidth(86) + 9 - x, y + 43 + 20 + i * 40, 20);
    }

    Engine.drawFrameAt(g, 92, 0, -1, y + 82);
    Engine.drawFrame(g, 93, 0, Engine.width + 15, y + 121, 24);
  }

  /**
   * Uses the default range of 120, so the gauge can climb from its start up to the 190 ceiling.
   */
  public static void initTimer(int startGauge, int startTime, byte mode) {
    initTimer(startGauge, startTime, mode, 120);
  }

  /**
   * Restarts the trace at its first point. The gauge floor is 70, and the gauge may rise at most
   * lift above startGauge. Calling setGauge also updates the zone.
   */
  public static void initTimer(int startGauge, int startTime, byte mode, int lift) {
    pathPos = 0;
    minGauge = startValue;
    baseGauge = startGauge;
    gaugeRange = lift;
    rangeStep = gaugeRange / 10;
    setGauge(baseGauge);
    elapsed = startTime;
    clockMode = mode;
    jitterTimer = 1000;
    idleTimer = 0;
    hintTimer = 0;
    hintVisible = false;
    hintActive = false;
  }

  public static void setTimerMode(byte mode) {
    clockMode = mode;
  }

  public static void setLimit(int limit) {
    minGauge = limit;
  }

  public static void setStepLimit(int steps) {
    gaugeRange = steps;
  }

  /**
   * Advances the clock by amount milliseconds in the direction clockMode gives. Mode 2 leaves it
   * still. The display wobble, the trace and any hint advance on every call.
   */
  public static void tickTimer(int amount) {
    if (clockMode == 0) {
      elapsed += amount;
    } else if (clockMode == 1) {
      elapsed -= amount;
      if (elapsed < 0) {
        elapsed = 0;
      }
    }

    tickJitter(amount);
    advanceTrace();
    if (hintActive) {
      tickHint(amount);
    }

  }

  /**
   * Applies amount only if the new gauge stays at or above both 70 and minGauge, and at or below
   * both 190 and baseGauge + gaugeRange. With base 70 and range 45, going from 100 by +20 is
   * refused because 120 exceeds 115. The zone is rechecked either way.
   */
  public static void moveGauge(int amount) {
    if (gauge + amount >= thresholds[0] && gauge + amount <= 190 && gauge + amount >= minGauge && gauge + amount <= baseGauge + gaugeRange) {
      gauge += amount;
      displayGauge = gauge;
    }

    updateZone();
  }

  public static void setGauge(int initValue) {
    gauge = initValue;
    displayGauge = initValue;
    jitterTimer = 1000;
    updateZone();
  }

  public static int getGauge() {
    return gauge;
  }

  public static int getElapsed() {
    return elapsed;
  }

  /**
   * Maps the gauge to a zone by the highest bound it reaches: 95 gives zone 1 and 130 gives zone
   * 2. Below 70 is zone 3, which is reassigned on every call, while other zones call setZone only
   * when they change.
   */
  public static void updateZone() {
    int i;
    if (gauge < thresholds[0]) {
      setZone((byte) 3);
    } else {
      for (i = 2; i >= 0; --i) {
        if (gauge >= thresholds[i]) {
          if (i != zone) {
            setZone((byte) i);
          }
          break;
        }
      }
    }

  }

  /**
   * Every 1000 milliseconds of ticks, the displayed gauge is redrawn as gauge plus nextInt() % 3,
   * a value from -2 to 2. A gauge of 0 always shows 0.
   */
  public static void tickJitter(int amount) {
    if (gauge == 0) {
      displayGauge = 0;
    } else {
      jitterTimer -= amount;
      if (jitterTimer <= 0) {
        displayGauge = gauge + Game.random.nextInt() % 3;
        jitterTimer = 1000;
      }

      if (!Engine.isPaused()) {
        idleTimer -= amount;
      }
    }

  }

  public static byte getZone() {
    return zone;
  }

  /**
   * Reads the x of the current point in the old zone's table, then in the new table sets pathPos
   * to the x of the first entry with that x. Zone 3 takes the x directly. From zone 0 at pathPos
   * 36, x is 35, so switching to zone 3 gives pathPos 35. Leaving zone 3 reuses the previous
   * pathX.
   */
  public static void setZone(byte newZone) {
    switch (zone) {
      case 0:
        pathX = pathTableA[pathPos][0];
        break;
      case 1:
        pathX = pathTableB[pathPos][0];
        break;
      case 2:
        pathX = pathTableC[pathPos][0];
    }

    int i;
    switch (newZone) {
      case 0:
        for (i = 0; i < pathTableA.length; ++i) {
          if (pathTableA[i][0] == pathX) {
            pathPos = i;
            break;
          }
        }
        break;
      case 1:
        for (i = 0; i < pathTableB.length; ++i) {
          if (pathTableB[i][0] == pathX) {
            pathPos = i;
            break;
          }
        }
        break;
      case 2:
        for (i = 0; i < pathTableC.length; ++i) {
          if (pathTableC[i][0] == pathX) {
            pathPos = i;
            break;
          }
        }
        break;
      case 3:
        pathPos = pathX;
    }

    zone = newZone;
  }

  /**
   * Advances the trace 8 points per tick, or 4 in zone 3, and restarts at 0 once past the table's
   * end. In zone 3, 52 + 4 = 56 passes 54 and resets.
   */
  public static void advanceTrace() {
    pathPos += zone != 3 ? 8 : 4;
    if (zone == 0 && pathPos >= pathTableA.length || zone == 1 && pathPos >= pathTableB.length || zone == 2 && pathPos >= pathTableC.length || zone == 3 && pathPos >= 54) {
      pathPos = 0;
    }

  }

  /**
   * Draws the head of the trace in white, then points backwards with green falling 3 per point,
   * wrapping from the table end. The trail stops after 85 points, and index 0 is never drawn.
   */
  public static void paintGreenPath(Graphics g, int y, int x) {
    int alpha = 255;
    g.setColor(16777215);
    g.fillRect(x + pathTableA[pathPos][0], y + pathTableA[pathPos][1], 1, 1);

    for (int i = pathPos - 1; i > 0; --i) {
      if (alpha <= 0) {
        return;
      }

      g.setColor(0, alpha, 0);
      alpha -= 3;
      g.fillRect(x + pathTableA[i][0], y + pathTableA[i][1], 1, 1);
    }

    for (int i = pathTableA.length - 1; i > pathPos; --i) {
      if (alpha <= 0) {
        return;
      }

      g.setColor(0, alpha, 0);
      alpha -= 3;
      g.fillRect(x + pathTableA[i][0], y + pathTableA[i][1], 1, 1);
    }

  }

  /**
   * Same trail as the green one over pathTableC, with red falling 2 per point, so up to 128 points
   * show.
   */
  public static void paintRedPath(Graphics g, int y, int x) {
    int alpha = 255;
    g.setColor(16777215);
    g.fillRect(x + pathTableC[pathPos][0], y + pathTableC[pathPos][1], 1, 1);

    for (int i = pathPos - 1; i > 0; --i) {
      if (alpha <= 0) {
        return;
      }

      g.setColor(alpha, 0, 0);
      alpha -= 2;
      g.fillRect(x + pathTableC[i][0], y + pathTableC[i][1], 1, 1);
    }

    for (int i = pathTableC.length - 1; i > pathPos; --i) {
      if (alpha <= 0) {
        return;
      }

      g.setColor(alpha, 0, 0);
      alpha -= 2;
      g.fillRect(x + pathTableC[i][0], y + pathTableC[i][1], 1, 1);
    }

  }

  /**
   * Trail over pathTableB. Red falls 2 and green 1 per point, from 255 and 220; it stops when
   * either reaches zero.
   */
  public static void paintYellowPath(Graphics g, int y, int x) {
    int alpha = 255;
    int green = 220;
    g.setColor(16777215);
    g.fillRect(x + pathTableB[pathPos][0], y + pathTableB[pathPos][1], 1, 1);

    for (int i = pathPos - 1; i > 0; --i) {
      if (alpha <= 0 || green <= 0) {
        return;
      }

      g.setColor(alpha, green, 0);
      alpha -= 2;
      --green;
      g.fillRect(x + pathTableB[i][0], y + pathTableB[i][1], 1, 1);
    }

    for (int i = pathTableB.length - 1; i > pathPos; --i) {
      if (alpha <= 0 || green <= 0) {
        return;
      }

      g.setColor(alpha, green, 0);
      alpha -= 2;
      --green;
      g.fillRect(x + pathTableB[i][0], y + pathTableB[i][1], 1, 1);
    }

  }

  /**
   * Zone 3 trace: a straight line at y + 12 using pathPos as the column, fading red by 4 per pixel
   * over columns 1 to 53.
   */
  public static void paintFlatPath(Graphics g, int y, int x) {
    int alpha = 255;
    g.setColor(16777215);
    g.fillRect(x + pathPos, y + 12, 1, 1);

    for (int i = pathPos - 1; i > 0; --i) {
      if (alpha <= 0) {
        return;
      }

      g.setColor(alpha, 0, 0);
      alpha -= 4;
      g.fillRect(x + i, y + 12, 1, 1);
    }

    for (int i = 53; i > pathPos; --i) {
      if (alpha <= 0) {
        return;
      }

      g.setColor(alpha, 0, 0);
      alpha -= 4;
      g.fillRect(x + i, y + 12, 1, 1);
    }

  }

  /**
   * The gauge figure uses font zone in zones 0 to 2, and zone 3 reuses font 2 and frame 2.
   */
  public static void paintStatus(Graphics g) {
    int statusImage;
    byte frame;
    if (zone != 3) {
      Engine.drawString(g, 0 + zone, (new StringBuffer()).append("").append(displayGauge).toString(), 57, Engine.height - 24, 1);
      statusImage = 42;
      frame = zone;
    } else {
      Engine.drawString(g, 2, (new StringBuffer()).append("").append(displayGauge).toString(), 57, Engine.height - 24, 1);
      statusImage = 42;
      frame = 2;
    }

    Engine.drawFrame(g, statusImage, frame, 76, Engine.height - 8, 40);
  }

  /**
   * Minutes are cut to their last digit: 754 seconds gives 12 minutes, shown as "2", then ":34".
   * Seconds below 10 get a leading zero, so 65 seconds shows 1:05. Font 3 + zone is used, and zone
   * 3 uses font 5.
   */
  public static void paintClock(Graphics g, int seconds) {
    timeBuf.setLength(0);
    timeBuf.append(seconds / 60);
    timeBuf = timeBuf.delete(0, timeBuf.length() - 1);
    int font;
    StringBuffer secondsText;
    if (zone != 3) {
      Engine.drawString(g, 3 + zone, timeBuf.toString(), 173, Engine.height - 23, 0);
      Engine.drawString(g, 3 + zone, ":", 180, Engine.height - 23, 0);
      font = 3 + zone;
      secondsText = new StringBuffer().append(seconds % 60 < 10 ? "0" : "");
    } else {
      Engine.drawString(g, 5, timeBuf.toString(), 173, Engine.height - 23, 0);
      Engine.drawString(g, 5, ":", 180, Engine.height - 23, 0);
      font = 5;
      secondsText = new StringBuffer().append(seconds % 60 < 10 ? "0" : "");
    }

    Engine.drawString(g, font, secondsText.append(seconds % 60).toString(), 185, Engine.height - 23, 0);
  }

  /**
   * Paints the footer HUD over the list view: the blinking hint frame when visible, the HUD image,
   * the zone trace at hudY, the gauge and the clock in whole seconds.
   */
  public static void paintFooter(Graphics g) {
    if (hintVisible) {
      drawHintBox(g);
    }

    Engine.drawFrame(g, 21, 0, Engine.width >> 1, Engine.height, 33);
    paintTrace(g, hudY, 93);
    paintStatus(g);
    paintClock(g, elapsed / 1000);
  }

  public static void paintTrace(Graphics g, int y, int x) {
    switch (zone) {
      case 0:
        paintGreenPath(g, y, x);
        break;
      case 1:
        paintYellowPath(g, y, x);
        break;
      case 2:
        paintRedPath(g, y, x);
        break;
      case 3:
        paintFlatPath(g, y, x);
    }

  }

  /**
   * Draws frame row + 5 * col of the 5 by 3 key grid, col 1 being the pressed look, and adds the
   * key's label when selected.
   */
  public static void drawKeyGlyph(Graphics g, boolean selected, char key, int row, int col, int x, int y) {
    Engine.drawFrameAlt(g, 23, row + 5 * col, x, y, 3);
    if (selected) {
      Engine.drawKeyLabel(g, key, row, col, x, y);
    }

  }

  public static void drawKeyIcon(Graphics g, boolean selected, char key, int row, int col, int x, int y) {
    Engine.drawFrame(g, 23, row + 5 * col, x, y, 3);
    if (selected) {
      drawGlyph(g, key, row, x, y);
    }

  }

  /**
   * Draws the key character in font 6. Row 1 is shifted one pixel left.
   */
  public static void drawGlyph(Graphics g, char key, int row, int x, int y) {
    switch (row) {
      case 1:
        --x;
    }

    Engine.drawString(g, 6, String.valueOf(key), x, y, 514);
  }

  /**
   * Adds up the widths of the parts that are not -1 so the group can be centred on centerX, then
   * draws them left to right. The callers here pass only a middle glyph and text 93.
   */
  public static void drawKey(Graphics g, char leftKey, int leftFrame, int leftText, char midKey, int midFrame, int midText, char rightKey, int rightFrame, int centerX, int y) {
    int totalWidth = 0;
    if (leftFrame != -1) {
      totalWidth = 0 + Engine.imageWidth(23);
    }

    if (leftText != -1) {
      totalWidth += Engine.textWidth(6, leftText);
    }

    if (midFrame != -1) {
      totalWidth += Engine.imageWidth(23) + 4;
    }

    if (midText != -1) {
      totalWidth += Engine.textWidth(6, midText);
    }

    if (rightFrame != -1) {
      totalWidth += Engine.imageWidth(23) + 4;
    }

    int startX = centerX - (totalWidth >> 1);
    if (leftFrame != -1) {
      drawKeyGlyph(g, true, leftKey, leftFrame, 0, Engine.adjustX(startX + 10), Engine.adjustY(y + 7));
      startX += Engine.imageWidth(23);
    }

    if (leftText != -1) {
      Engine.drawText(g, 6, leftText, startX, y, 0);
      startX += Engine.textWidth(6, leftText) + 4;
    }

    if (midFrame != -1) {
      drawKeyGlyph(g, true, midKey, midFrame, 0, Engine.adjustX(startX + 10), Engine.adjustY(y + 7));
      startX += Engine.imageWidth(23);
    }

    if (midText != -1) {
      Engine.drawText(g, 6, midText, startX, y, 0);
      startX += Engine.textWidth(6, midText) + 4;
    }

    if (rightFrame != -1) {
      drawKeyGlyph(g, true, rightKey, rightFrame, 0, Engine.adjustX(startX + 10), Engine.adjustY(y + 7));
    }

  }

  /**
   * Starts a hint that blinks every 50 milliseconds and stops after duration milliseconds of
   * tickTimer calls.
   */
  public static void startHintAt(int duration) {
    hintUntimed = false;
    hintTimer = duration;
    hintTick = 50;
    hintVisible = true;
    hintActive = true;
  }

  /**
   * Starts a hint with no time limit, only when none is running. hintUntimed keeps tickHint from
   * counting it down.
   */
  public static void startHint() {
    if (!hintActive) {
      hintUntimed = true;
      hintTick = 50;
      hintVisible = true;
      hintActive = true;
    }

  }

  public static void stopHint() {
    hintActive = false;
    hintVisible = false;
  }

  /**
   * Toggles visibility every 50 milliseconds. A timed hint ends once its timer passes below zero,
   * while an untimed one blinks until stopHint.
   */
  public static void tickHint(int amount) {
    if (!hintUntimed) {
      hintTimer -= amount;
    }

    hintTick -= amount;
    if (hintTick <= 0) {
      hintVisible = !hintVisible;
      hintTick = 50;
    }

    if (hintTimer < 0 && !hintUntimed) {
      stopHint();
    }

  }

  /**
   * Draws a two-pixel red frame around the area above the footer, boxH high.
   */
  public static void drawHintBox(Graphics g) {
    g.setColor(16711680);
    g.drawRect(1, 1, Engine.width - 3, boxH - 3);
    g.drawRect(2, 2, Engine.width - 5, boxH - 5);
  }
}
