/*
 * Runs the menus and screens as a static state machine: updateMenu steps the logic chosen by
 * state, and paint draws the view chosen by paintState. Menu screens are short arrays of rows,
 * each a text id and two action codes, closed by four trailer words that loadScript decodes into
 * type, layout, title, soft keys and fonts. updateInput turns key chunks into selection moves or
 * handleKey calls. handleKey opens another screen for codes below 100 and performs a numbered
 * action otherwise. Each opened screen pushes the previous one for popState, and a loader thread
 * keeps flushing the display during long loads.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run is the only instance member: it loops, flushing the display every 250 ms while loaderRunning
 * stays set. Everything else is static and shared by the update tick, the paint call and that
 * loader thread.
 */
public final class GameScreen implements Runnable {
   /**
    * Fill and band colour pairs for the level page that drawBackdrop style 2048 draws, indexed by
    * selectedLevel; the nine rows allow levels 0 to 8.
    */
   public static final int[][] backgroundColors;
   /**
    * Title top for frame style 1024. drawBackdrop recomputes it on every paint from the boxed
    * list's height, and drawFrame reads it just afterwards.
    */
   public static int titleY;
   /**
    * Colour set for an unselected panel. Row 0 holds the body gradient endpoints, row 1 the
    * one-pixel highlight endpoints and row 2 three border line colours, as drawPanel reads them.
    */
   private static final int[][] panelNormal;
   /**
    * Same layout as panelNormal, used for the selected row of a boxed list.
    */
   private static final int[][] panelSelected;
   /**
    * Same layout again, picked by drawPanel style 2.
    */
   private static final int[][] panelDisabled;
   /**
    * Set chosen by the latest drawPanel call. A style outside 0 to 2 leaves the previous set in
    * place, and before any call it is null.
    */
   private static int[][] panelColors;
   /**
    * Half-width of the selection underline for menu type 3 in non-boxed frames: half the design
    * width minus 20, so a width of 176 gives 68.
    */
   public static final short wideSelectorHalf;
   /**
    * Half-width used for the other item menus in non-boxed frames, 12 pixels less than
    * wideSelectorHalf (56 for a width of 176).
    */
   public static final short narrowSelectorHalf;
   /**
    * Rebuilt by loadScript for menu type 8 as "$" plus money, or "-$" plus its magnitude when
    * money is negative; drawCounter draws it.
    */
   public static StringBuffer moneyText;
   /**
    * Scaled margin. loadScript and setTextItems store half of it in minTop when a list fits and is
    * not centred.
    */
   public static int baseOffset;
   /**
    * Icon and action pairs for soft key codes of 256 or more, read at index code >> 7 and the next
    * slot. Code 256 reads index 2, giving icon 2 and action 112, which handleKey runs as popState.
    */
   public static short[] longCodeTable;
   /**
    * Icon and action pairs for codes below 256, read at index code * 2 and the next slot. Code 1
    * gives icon 1 and action 106; code 0 gives -1, which hides the key.
    */
   public static short[] shortCodeTable;
   /**
    * Array last read by openScreen. For ids of 80 or more, openScreen passes it to loadScript
    * unchanged.
    */
   public static short[] loadedScript;
   /**
    * Key-repeat countdown in milliseconds. A fresh press sets 300, and menu type 0 resets it to
    * 100 at each held-key repeat.
    */
   public static int repeatTimer;
   /**
    * Colour and thickness of the title underline; loadScript sets them per frame style.
    */
   public static int underlineColor;
   public static int underlineHeight;
   /**
    * Half-width of the selection underline. drawItems may recompute it from the text width on each
    * paint, and drawValueList reads it as set.
    */
   public static int selectorHalfWidth;
   /**
    * Cleared by loadScript for the boxed 1024 frame style and set for every other style.
    */
   public static boolean plainStyle;
   /**
    * Id of the open script: the id passed to openScreen, -1 for text screens built by
    * openTextScreenArray, or 97 and 98 for menus built in code. Many branches test it for
    * per-screen behaviour.
    */
   public static short screenId;
   public static short[] script;
   /**
    * For item menus, the highlighted row. For wrapped text screens (type 1), the first line shown,
    * so scrolling moves this value.
    */
   public static int selected;
   /**
    * Low byte of the first trailer word. loadScript and drawFrame treat 0, 3 and 7 as rows of
    * three shorts, 1 as wrapped text and 8 as the money counter.
    */
   public static short menuType;
   public static int itemCount;
   /**
    * Upper bits of the third trailer word, so either 0 or a multiple of 256. translateCode maps it
    * to the icon and translateCodeAlt to the action.
    */
   public static short leftSoftCode;
   /**
    * Low byte of the third trailer word, mapped the same way through shortCodeTable.
    */
   public static short rightSoftCode;
   /**
    * Bits of the first trailer word under mask 7168. In drawBackdrop, 1024 gives the boxed panel
    * list, 2048 the level page and other values a plain fill.
    */
   public static short frameStyle;
   /**
    * Bits under mask 24576. 16384 left-aligns the rows, and 8192 centres a short list vertically
    * in the area.
    */
   public static short alignment;
   public static int minTop;
   /**
    * Text id of the title; -1 draws none.
    */
   public static short titleTextId;
   /**
    * Rows or lines that fit the list area. layoutList derives it, and loadScript may then lower it
    * or force it.
    */
   public static int visibleCount;
   /**
    * Top row shown. updateInput and loadScript move it so selected stays between firstVisible and
    * firstVisible + visibleCount - 1.
    */
   public static int firstVisible;
   /**
    * Screen area set by setArea; openScreen sets it for each script loaded from resources.
    */
   public static int areaX;
   public static int areaY;
   public static int areaWidth;
   public static int areaHeight;
   /**
    * Top of the first row. layoutList derives it, then loadScript and setTextItems shift it.
    */
   public static int listTop;
   /**
    * Height spanned by the list and by the scroll bar track.
    */
   public static int listHeight;
   /**
    * Total height of all rows, used to centre a short list.
    */
   public static int contentHeight;
   /**
    * Horizontal centre of the area, recomputed by setArea.
    */
   public static int centerX;
   /**
    * Font ids. loadScript decodes them from the last trailer word and then sets all three to 6.
    */
   public static int itemFont;
   public static int textFont;
   public static int smallFont;
   /**
    * Line heights of those fonts, cached by loadScript.
    */
   public static int itemFontHeight;
   public static int textFontHeight;
   public static int smallFontHeight;
   /**
    * Arrow flags: 0 hides the arrow and 1 draws it. A larger value counts down by one per paint
    * without drawing, so setting 3 after a key press hides the arrow for two paints.
    */
   public static int upArrowState;
   public static int downArrowState;
   public static int leftArrowState;
   public static int rightArrowState;
   /**
    * Set by setTextItems when wrapped text has more lines than fit; drawScrollBar draws nothing
    * while it is clear.
    */
   public static boolean scrollBarVisible;
   /**
    * When set, drawScrollBar places the thumb flush with the bottom of the track.
    */
   public static boolean scrollAtEnd;
   /**
    * Wrapped lines of the current text screen, rebuilt by loadScript or setTextItems.
    */
   public static Vector textLines;
   /**
    * Pairs of screen id and selection written by pushState; 32 slots hold 16 pairs.
    */
   public static short[] stateStack;
   /**
    * Index of the top pair's screen id: -2 means empty and 0 means one pair.
    */
   public static short stackTop;
   /**
    * Value drawn at the right of a value-list row. Actions 113 and 114 set it to a text, and 164
    * clears it.
    */
   public static String valueText;
   /**
    * Slot numbers from GamePlay.getSavedSlots, or null when there are none; buildSavedScript makes
    * one row per entry.
    */
   public static byte[] savedSlots;
   /**
    * Level of the highlighted save slot. It indexes backgroundColors and the level hints on the
    * level page.
    */
   public static byte selectedLevel;
   /**
    * Set by fire on a level of 6 or more in menu type 7. While it is set, left and right cycle
    * optionIndex instead of changing the slot.
    */
   public static boolean choosingOption;
   /**
    * Index into GamePlay.optionTextIds, wrapping at both ends.
    */
   public static byte optionIndex;
   public static short inputTicks;
   /**
    * Layout positions scaled from design coordinates by initData.
    */
   public static short titleTop;
   public static short menuTop;
   public static short itemsTop;
   public static short upArrowY;
   public static short itemSpacing;
   public static short downArrowY;
   public static short leftArrowOffset;
   public static short rightArrowOffset;
   public static short itemGap;
   /**
    * Lets level 8 use the option choice, and enables the framed option display in drawDetail.
    */
   public static boolean extraUnlocked;
   /**
    * Amount shown by drawCounter. Action 275 fills it from GamePlay before opening the counter
    * screen.
    */
   public static int money;
   /**
    * Passed with money to GamePlay.getRankText.
    */
   public static byte moneyMode;
   /**
    * Cleared by pauseRendering and set by resumeRendering; updateMenu and paint return early while
    * it is false.
    */
   public static boolean active;
   public static short state;
   /**
    * View drawn by paint. Its number usually differs from the paired state: state 17 pairs with
    * paint 12, for example.
    */
   public static short paintState;
   /**
    * Snapshot taken by saveState on pause, so the resume, quit and restart actions know which game
    * or minigame to reopen or unload.
    */
   public static int savedState;
   public static int savedPaintState;
   public static int savedLeftKey;
   public static int savedRightKey;
   /**
    * Cleared by setScreen. Each state's first update does its one-time setup and then sets it.
    */
   public static boolean stateStarted;
   /**
    * paint draws nothing except the loader until this is true.
    */
   public static boolean ready;
   /**
    * In game states, becomes true once the instruction page is dismissed and play begins.
    */
   public static boolean playing;
   /**
    * Counts ticks and loader paints; the loader frame alternates with frameCount % 2.
    */
   public static int frameCount;
   /**
    * Time of the last refresh; updateMenu measures elapsed time from it.
    */
   public static long lastTime;
   /**
    * Step within a state; state 0 walks it from 0 to 4 during start-up.
    */
   public static short subState;
   /**
    * Icons in the bottom corners: -1 hides a key, and 1 to 4 pick frames in drawSoftKey. The pair
    * is stored swapped when App.swapSoftKeys is set.
    */
   public static int leftSoftKey;
   public static int rightSoftKey;
   /**
    * Record 0 fields, read by restoreSaved and written by writeSaved in the order time, count,
    * score, name.
    */
   public static String recordName;
   public static long recordTime;
   public static int recordCount;
   public static long recordScore;
   /**
    * Asks the loader branch of paint to redraw the intro background once, after rendering resumes
    * during state 0.
    */
   public static boolean repaintIntro;
   /**
    * Source for action 272's random minigame pick.
    */
   public static Random random;
   /**
    * Milliseconds accumulated on the title screen; the prompt text shows during the first 800 of
    * every 1000.
    */
   public static int blinkTimer;
   /**
    * Set while a level or slot loads. paint then lets GamePlay.drawLoading draw and skips the soft
    * keys.
    */
   public static boolean loading;
   /**
    * Set by pauseRendering and cleared by resumeRendering; pendingSound is captured only when this
    * was clear.
    */
   public static boolean paused;
   /**
    * Sound id to reload on the next updateMenu tick; -1 means none.
    */
   public static byte pendingSound;
   /**
    * Top and height of the title prompt band in unscaled units, passed through Engine.scaleY when
    * drawn.
    */
   public static int pressKeyY;
   public static int pressKeyHeight;
   /**
    * Wrapped instruction text for the current minigame, built when its state starts.
    */
   public static Vector instructionLines;
   /**
    * Colours swapped by Engine.addTransparentColors before font 8 is loaded: entry i of the source
    * becomes entry i of the target.
    */
   public static int[] menuFontSource;
   public static int[] menuFontTarget;
   /**
    * Single-colour swaps for the game fonts: target A makes fonts 1 and 4, and target B makes
    * fonts 2 and 5.
    */
   public static int[] gameFontSource;
   public static int[] gameFontTargetA;
   public static int[] gameFontTargetB;
   /**
    * Frame of image 10 picked by drawSoftKey.
    */
   public static int softKeyFrame;
   /**
    * Added to the text pack ids in loadTexts and loadMoreTexts. Any non-zero value also makes
    * openScreen drop the first row of script 8.
    */
   public static byte resourceVariant;
   /**
    * With bit 0 set, paint draws the animated loader while loaderRunning is true; mode 2 shows no
    * loader frame.
    */
   public static int loaderMode;
   /**
    * Keeps the run loop going; stopThread clears it.
    */
   public static boolean loaderRunning;
   /**
    * Sprite sheet for the intro pieces. loadSplash sets it, and the title state drops it on entry.
    */
   public static Image splashImage;
   /**
    * Positions of the five intro pieces clipped from splashImage. setIntroMode sets their starting
    * values and stepIntro moves them.
    */
   public static int piece1Y;
   public static int piece2Y;
   public static int piece3Y;
   public static int piece4X;
   public static int piece4Y;
   public static int piece5X;
   public static int piece5Y;
   /**
    * Highest piece currently moving; stepIntro raises it as each piece passes its threshold.
    */
   public static byte introStep;
   /**
    * Animation chosen by setIntroMode: 0 slides the pieces in, 1 slides them out and 2 drops them.
    */
   public static byte introMode;
   /**
    * Scratch state for drawGradientRect: colour channels in fixed point with 8 fractional bits,
    * plus the strip position and strip count.
    */
   public static int gradientPos;
   public static int gradientSteps;
   public static int gradientRed;
   public static int gradientRedStep;
   public static int gradientGreen;
   public static int gradientGreenStep;
   public static int gradientBlue;
   public static int gradientBlueStep;
   public static short[] startScript = {2100};

   static {
      // -1 soft keys hide both keys until a state sets them; -1 record values mean nothing has
      // been restored yet.
      leftSoftKey = -1;
      rightSoftKey = -1;
      recordTime = -1L;
      recordScore = -1L;
      repaintIntro = false;
      random = new Random();
      paused = false;
      // No sound is waiting to be reloaded.
      pendingSound = -1;
      pressKeyY = 626;
      pressKeyHeight = 64;
      active = true;
      // Starts in state 0 with paint 0 and not ready, so the first updateMenu tick begins start-up
      // at subState 0.
      goTo(0, 0, false);
      // Converts GamePlay's design-space layout values to screen pixels once, before any drawing
      // reads them.
      GamePlay.headerY = (short)Engine.scaleY(GamePlay.headerYBase);
      GamePlay.panelY = (short)Engine.scaleY(GamePlay.panelYBase);
      GamePlay.headerBottom = (short)Engine.scaleY(GamePlay.headerBottomBase);
      // The header text sits a third of the way down the header band.
      GamePlay.headerOffset = (short)((Engine.scaleY(GamePlay.headerBottomBase) - GamePlay.headerY) / 3 + 0);
      GamePlay.columnWidth = (short)(Engine.designWidth / 7);
      GamePlay.footerY = (short)Engine.scaleY(GamePlay.footerYBase);
      GamePlay.infoY = (short)Engine.scaleY(GamePlay.infoYBase);
      GamePlay.listY = (short)Engine.scaleY(GamePlay.listYBase);
      GamePlay.subtitleY = (short)Engine.scaleY(GamePlay.subtitleYBase);
      GamePlay.statsY = (short)Engine.scaleY(GamePlay.statsYBase);
      // Six colour pairs that turn the plain menu font into the highlighted font 8.
      menuFontSource = new int[]{16777215, 2105397, 14737632, 12632256, 8684676, 5526612};
      menuFontTarget = new int[]{16777215, 13041664, 16769248, 16758464, 16745604, 16733268};
      int[] spareColorsA = {16187283, 5270822, 14018473, 11128709, 8561233, 6390574};
      int[] spareColorsB = {16777215, 355661, 14215138, 11389885, 8563871, 428643};
      int[] spareColorsC = {16777215, 3690653, 13818086, 11450578, 9280192, 6191302};
      gameFontSource = new int[]{12844966};
      gameFontTargetA = new int[]{16771675};
      gameFontTargetB = new int[]{16737363};
      resourceVariant = 4;
      baseOffset = Engine.scaleSize(10) + 4;
      // Laid out as icon and action pairs; translateCode and translateCodeAlt describe the index
      // arithmetic.
      longCodeTable = new short[]{-1, 100, 2, 112, 2, 243, 2, 249, 2, 171, 3, 165, 2, 220, 2, 222, 2, 1, 2, 266, 2, 267, 2, 276,
            2, 101, 2, 102, 2, 103, 2, 104, 2, 280, 2, 110, 2, 161};
      shortCodeTable = new short[]{-1, 100, 1, 106, 1, 123, 1, 124, 1, 110, 1, 131, 1, 144, 4, 151, 1, 220, 1, 153, 1, 145, 1,
            158, 4, 134, 1, 261, 1, 274, 1, 267, 1, 266, 1, 280};
      // These defaults match the non-boxed style that loadScript restores.
      underlineColor = 8617367;
      underlineHeight = 1;
      selectorHalfWidth = 0;
      plainStyle = true;
      backgroundColors = new int[][]{{9734782, 9208180}, {8174251, 7778723}, {12437887, 11255158}, {13012675, 12222391},
            {13795488, 13006734}, {16501890, 15778678}, {9540824, 8882124}, {10910894, 10122153}, {16777215, 0}};
      titleY = 10;
      panelNormal = new int[][]{{8373183, 7452088}, {9819862, 12181975}, {4876673, 1461097, 207649}};
      panelSelected = new int[][]{{13433586, 13171442}, {14154482, 14285554}, {8559278, 1461097, 207649}};
      panelDisabled = new int[][]{{9348002, 8755866}, {10860728, 12174786}, {5660519, 3227977, 207649}};
      // Both half-widths are fixed once from the design width.
      wideSelectorHalf = (short)((Engine.designWidth >> 1) - 20);
      narrowSelectorHalf = (short)((Engine.designWidth >> 1) - 32);
      moneyText = new StringBuffer();
   }

   public GameScreen() {
   }

   public GameScreen(int unusedA, int unusedB) {
   }

   /**
    * Draws the backdrop for a frame style and sets titleY for the title drawn over it. Style 1024
    * draws a band sized to the visible rows with one bevelled panel per row. Style 2048 draws the
    * level page with a preview and hint, and any other value fills the screen with one colour.
    */
   public static void drawBackdrop(Graphics graphics, int style) {
      switch(style) {
      case 1024: {
         int rows;
         // The box is never taller than visibleCount rows.
         if((rows = itemCount) > visibleCount) {
            rows = visibleCount;
         }

         // The box is 59 pixels plus 21 per row, so 3 rows give 122.
         int boxHeight = 59 + rows * 21;
         int boxTop;
         // Centres the box in the height above a 26-pixel bottom strip. With a design height of
         // 208 and 3 rows, the box top is 30 and the title sits at 40.
         titleY = (boxTop = (Engine.designHeight - 26 - boxHeight) / 2) + 10;
         // Panels are 152 wide and centred horizontally.
         int panelX = (Engine.designWidth - 152) / 2;
         // Gradient band across the full width, then edge lines and thin highlight stripes at its
         // top and bottom.
         drawGradientRect(graphics, 0, boxTop, Engine.designWidth, boxHeight, 6252147, 5010536, (byte)1);
         graphics.setColor(2963582);
         graphics.drawLine(0, boxTop, Engine.designWidth, boxTop);
         graphics.drawLine(0, boxTop + boxHeight, Engine.designWidth, boxTop + boxHeight);
         graphics.setColor(0);
         graphics.drawLine(0, boxTop + 1, Engine.designWidth, boxTop + 1);
         graphics.drawLine(0, boxTop + boxHeight - 1, Engine.designWidth, boxTop + boxHeight - 1);
         drawGradientRect(graphics, 0, boxTop + 4, Engine.designWidth, 2, 9610948, 7583915, (byte)1);
         drawGradientRect(graphics, 0, boxTop + boxHeight - 5, Engine.designWidth, 2, 9610948, 7583915, (byte)1);
         // Panels start 41 below the box top, below the title, and advance 22 pixels: 20 of panel
         // and 2 of gap.
         int rowY = boxTop + 41;

         for(int row = firstVisible; row < itemCount && row < firstVisible + visibleCount; ++row) {
            // On screen 6, row 1 is skipped while sound is locked and row 3 while vibration is
            // locked. Skipped rows don't advance rowY, so the remaining panels close up.
            if((!App.soundLocked || screenId != 6 || row != 1) && (!App.vibrationLocked || screenId != 6 || row != 3)) {
               byte panelStyle;
               // Style 1 marks the selected row. drawItems uses no highlight font in this frame
               // style, so the panel alone shows the selection.
               if(row == selected) {
                  panelStyle = 1;
               } else {
                  panelStyle = 0;
               }

               drawPanel(graphics, panelX, rowY, 152, 20, panelStyle);
               rowY += 22;
            }
         }

         return;
      }
      case 2048: {
         titleY = 10;
         graphics.setColor(9744041);
         graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight);
         // The content box starts 2 pixels below the title and its underline and ends 4 above the
         // bottom; drawDetail repeats this calculation to frame the same box.
         int top = titleY + Engine.getLineHeight(7) + underlineHeight + 2;
         int width = Engine.designWidth - 14;
         int height = Engine.designHeight - top - 4;
         graphics.setColor(16777215);
         graphics.fillRect(8, top, width, height);
         graphics.setColor(0);
         graphics.drawLine(7, top + 2, 7, top + height + 1);
         graphics.drawLine(9, top + height, 8 + width - 1, top + height);
         graphics.drawLine(9, top + height + 1, 8 + width - 2, top + height + 1);
         // selectedLevel must lie in 0 to 8 to index backgroundColors.
         graphics.setColor(backgroundColors[selectedLevel][0]);
         graphics.fillRect(14, top + 6, width - 12, height - 25);
         graphics.setColor(backgroundColors[selectedLevel][1]);
         int inner = height - 25;
         // The band is a third of the inner height plus 8, centred vertically. A 3-pixel stripe
         // sits a sixth of the way down plus 4.
         int band = inner / 3 + 8;
         int bandY = top + 6 + inner / 2 - band / 2;
         graphics.fillRect(14, top + 6 + (inner / 6 + 4), width - 12, 3);
         graphics.fillRect(14, bandY, width - 12, band);
         // The preview is placed for a 150-pixel-wide image, centred, at y 53.
         GamePlay.drawLevelPreview(graphics, (Engine.designWidth - 150 >> 1) + 1, 53);
         // Screen 94 shows fixed text 126 instead of the selected row's name and hint.
         if(screenId != 94) {
            Engine.drawString(graphics, 6, scriptText(script[selected * 3]), Engine.designWidth / 2, top + 9, 2);
            // Hints exist only for levels 1 to 4 and are stored from index 0, hence the minus one.
            if(selectedLevel > 0 && selectedLevel < 5) {
               Engine.drawText(graphics, 6, GamePlay.levelHintIds[selectedLevel - 1], Engine.designWidth / 2, top + height - Engine.getLineHeight(6) - 2, 2);
            }
            return;
         }

         Engine.drawText(graphics, 6, 126, Engine.designWidth / 2, top + 9, 2);
         return;
      }
      default:
         titleY = 10;
         graphics.setColor(9744041);
         graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight);
      }

   }

   /**
    * Draws the track and thumb at the right edge of the list area when scrollBarVisible is set.
    */
   private static void drawScrollBar(Graphics graphics) {
      if(scrollBarVisible) {
         // The thumb length is listHeight times visibleCount / itemCount, with an extra factor of
         // 100 around the integer divisions. With 5 of 20 rows over 100 pixels it is 25, and
         // firstVisible 10 puts it 50 down.
         int barHeight = visibleCount * 100 * listHeight / itemCount / 100;
         int barOffset = firstVisible * 100 * listHeight / itemCount / 100;
         if(scrollAtEnd) {
            barOffset = listHeight - barHeight;
         }

         graphics.setColor(3098477);
         // The track is 5 wide at the right edge, the thumb 3 wide inside it, then a 4-wide
         // outline is drawn over both.
         graphics.fillRect(Engine.designWidth - 4, listTop, 5, listHeight);
         graphics.setColor(16777215);
         graphics.fillRect(Engine.designWidth - 4, listTop + barOffset, 3, barHeight);
         graphics.setColor(0);
         graphics.drawRect(Engine.designWidth - 5, listTop, 4, listHeight - 1);
      }

   }

   /**
    * Draws a bevelled box at x, y using one of three colour sets. Border lines come first, then
    * one-pixel highlight gradients along the top and down the right, then a vertical body gradient
    * filling the inside.
    */
   public static void drawPanel(Graphics graphics, int x, int y, int width, int height, byte panelStyle) {
      switch(panelStyle) {
      case 0:
         panelColors = panelNormal;
         break;
      case 1:
         panelColors = panelSelected;
         break;
      case 2:
         panelColors = panelDisabled;
      }

      graphics.setColor(panelColors[2][0]);
      graphics.drawLine(x, y, x + width - 1, y);
      graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
      graphics.setColor(panelColors[2][1]);
      graphics.drawLine(x, y + 1, x, y + height - 2);
      graphics.drawLine(x + 1, y + height, x + width - 2, y + height);
      graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
      graphics.setColor(panelColors[2][2]);
      graphics.drawLine(x, y + height - 1, x + width - 4, y + height - 1);
      drawGradientRect(graphics, x + 1, y + 1, width - 2, 1, panelColors[1][0], panelColors[1][1], (byte)1);
      // The right highlight reverses the endpoints, so at the corner it starts with the colour the
      // top highlight ends with.
      drawGradientRect(graphics, x + width - 2, y + 1, 1, height - 2, panelColors[1][1], panelColors[1][0], (byte)1);
      // The body starts 2 rows down and fills height - 3 rows inside the borders.
      drawGradientRect(graphics, x + 1, y + 2, width - 3, height - 3, panelColors[0][0], panelColors[0][1], (byte)2);
   }

   /**
    * Draws the up and down arrows at centerX, except in the pause state 6. An arrow in state 1 is
    * drawn only when rows remain beyond the window in that direction; larger values count down
    * once per call.
    */
   private static void drawArrows(Graphics graphics) {
      if(state != 6) {
         if(downArrowState == 1) {
            if(firstVisible + visibleCount < itemCount) {
               Engine.drawFrame(graphics, 10, 7, centerX, downArrowY, 17);
            }
         } else if(downArrowState > 1) {
            --downArrowState;
         }

         if(upArrowState == 1) {
            if(firstVisible > 0) {
               Engine.drawFrame(graphics, 10, 6, centerX, upArrowY, 17);
            }
         } else if(upArrowState > 1) {
            --upArrowState;
         }
      }

   }

   /**
    * Draws left and right arrows just outside a span of the given width centred on middleX,
    * shifted by leftArrowOffset and rightArrowOffset. They use the same 0, 1 and countdown states
    * as drawArrows, and in the pause state the left arrow sits 3 pixels further left.
    */
   private static void drawSelectorArrows(Graphics graphics, int width, int middleX, int y) {
      if(leftArrowState == 1) {
         if(state == 6) {
            Engine.drawFrame(graphics, 10, 4, middleX - (width >> 1) + leftArrowOffset, y + 1, 20);
         } else {
            Engine.drawFrame(graphics, 10, 4, middleX - (width >> 1) + leftArrowOffset + 3, y + 1, 20);
         }
      } else if(leftArrowState > 1) {
         --leftArrowState;
      }

      if(rightArrowState == 1) {
         if(state == 6) {
            Engine.drawFrame(graphics, 10, 5, middleX + (width >> 1) + rightArrowOffset + 2, y + 1, 20);
         } else {
            Engine.drawFrame(graphics, 10, 5, middleX + (width >> 1) + rightArrowOffset + 2, y + 1, 20);
         }
      } else if(rightArrowState > 1) {
         --rightArrowState;
      }

   }

   /**
    * Draws the visible rows of an item menu and the underline under the selected one, then the
    * arrows and the scroll bar. Screen 0 starts at itemsTop; all others start at listTop.
    */
   public static void drawItems(Graphics graphics) {
      int y;
      if(screenId != 0) {
         y = listTop;
      } else {
         y = itemsTop;
      }

      for(int row = firstVisible; row < itemCount && row < firstVisible + visibleCount; ++row) {
         String text = scriptText(script[row * 3]);
         // The selected row uses font 8, the recoloured copy loaded by loadMenuFonts, except in
         // the boxed style. Alignment 16384 draws from x 16 with anchor 0; anything else centres
         // at centerX with anchor 2.
         if(row == selected && frameStyle != 1024) {
            Engine.drawString(graphics, 8, text, alignment == 16384?16:centerX, y, alignment == 16384?0:2);
         } else if(state == 6) {
            Engine.drawString(graphics, itemFont, text, alignment == 16384?16:centerX, y + 1, alignment == 16384?0:2);
         } else {
            Engine.drawString(graphics, itemFont, text, alignment == 16384?16:centerX, y, alignment == 16384?0:2);
         }

         if(row == selected) {
            // Underline widths are 40 pixels in state 2, 72 in state 1 and otherwise measured from
            // the text. Each underline is a 15-pixel fade in, a solid middle and a 15-pixel fade
            // out.
            if(state == 2) {
               drawGradientRect(graphics, (Engine.designWidth >> 1) - 20, y + Engine.getLineHeight(itemFont) + 0, 15, 2, 9744041, 13041664, (byte)1);
               // The solid middle uses the colour left by the gradient's last step, which is close
               // to its end colour.
               graphics.fillRect((Engine.designWidth >> 1) - 20 + 15, y + Engine.getLineHeight(itemFont) + 0, 10, 2);
               drawGradientRect(graphics, (Engine.designWidth >> 1) + 20 - 15, y + Engine.getLineHeight(itemFont) + 0, 15, 2, 13041664, 9744041, (byte)1);
            } else if(state == 1) {
               drawGradientRect(graphics, (Engine.designWidth >> 1) - 36, y + Engine.getLineHeight(itemFont) + 0, 15, 2, 9744041, 13041664, (byte)1);
               graphics.fillRect((Engine.designWidth >> 1) - 36 + 15, y + Engine.getLineHeight(itemFont) + 0, 42, 2);
               drawGradientRect(graphics, (Engine.designWidth >> 1) + 36 - 15, y + Engine.getLineHeight(itemFont) + 0, 15, 2, 13041664, 9744041, (byte)1);
            } else {
               if(state != 6) {
                  // The half-width is half of the text width plus 30: a 60-pixel label gives 45,
                  // so the underline spans 90 with a 60-pixel solid middle. In the pause state the
                  // previous half-width is reused.
                  selectorHalfWidth = Engine.measureString(itemFont, text) + 30 >> 1;
               }

               drawGradientRect(graphics, (Engine.designWidth >> 1) - selectorHalfWidth, y + Engine.getLineHeight(itemFont) + 0, 15, 2, 9744041, 13041664, (byte)1);
               graphics.fillRect((Engine.designWidth >> 1) - selectorHalfWidth + 15, y + Engine.getLineHeight(itemFont) + 0, 2 * (selectorHalfWidth - 15), 2);
               drawGradientRect(graphics, (Engine.designWidth >> 1) + selectorHalfWidth - 15, y + Engine.getLineHeight(itemFont) + 0, 15, 2, 13041664, 9744041, (byte)1);
            }
         }

         // Pause rows advance by the font height plus itemGap; all others advance by the fixed
         // scaled itemSpacing.
         if(state == 6) {
            y += itemFontHeight + itemGap;
         } else {
            y += itemSpacing;
         }
      }

      drawArrows(graphics);
      drawScrollBar(graphics);
   }

   /**
    * Draws the option indicator for menu type 7 over the level page that drawBackdrop has painted.
    * While an option is chosen on an unlocked extra level, a 3-pixel frame outlines the content
    * box, the option text sits 41 pixels above the bottom, and arrows surround it. Otherwise the
    * arrows flank the whole box at mid height.
    */
   public static void drawDetail(Graphics graphics) {
      int top = titleY + Engine.getLineHeight(7) + underlineHeight + 2;
      int width = Engine.designWidth - 14;
      int height = Engine.designHeight - top - 4;
      int arrowsWidth;
      int arrowsY;
      if(choosingOption && extraUnlocked) {
         graphics.setColor(16711680);
         graphics.fillRect(8, top, 3, height);
         graphics.fillRect(8, top, width, 3);
         graphics.fillRect(8 + width - 3, top, 3, height);
         graphics.fillRect(8, top + height - 3, width, 3);
         Engine.drawText(graphics, 8, GamePlay.optionTextIds[optionIndex], Engine.designWidth / 2, Engine.designHeight - 41, 2);
         // The arrow span is the option text measured in font 6.
         arrowsWidth = Engine.measureText(6, GamePlay.optionTextIds[optionIndex]);
         arrowsY = Engine.designHeight - 41;
      } else {
         arrowsWidth = width - 24;
         arrowsY = Engine.designHeight / 2;
      }

      drawSelectorArrows(graphics, arrowsWidth, Engine.designWidth / 2, arrowsY);
   }

   /**
    * Draws menu type 3 rows, each a label at the left and its current value at the right, with a
    * 30-pixel-fade underline and arrows around the selected value. Rows hidden by App.soundLocked
    * or App.vibrationLocked are stepped over by raising both row and selected inside the loop, and
    * selected is lowered again after it.
    */
   public static void drawValueList(Graphics graphics) {
      int y = listTop;

      for(int row = firstVisible; row < itemCount && row < firstVisible + visibleCount; ++row) {
         if(App.soundLocked && screenId == 5 && row == 0) {
            ++row;
            ++selected;
         }

         if(App.vibrationLocked && row == 2 && screenId == 6) {
            ++row;
            ++selected;
         }

         if(App.vibrationLocked && screenId == 5 && row == 1) {
            ++row;
            ++selected;
         }

         // refreshes valueText for this row
         handleKey(script[row * 3 + 1]);
         if(row == selected) {
            // With sound locked, a row that would land at y 76 or 115 is pulled up to 58 or 93.
            if(App.soundLocked && y == 76) {
               y = 58;
            }

            if(App.soundLocked && y == 115) {
               y = 93;
            }

            drawGradientRect(graphics, (Engine.designWidth >> 1) - selectorHalfWidth, y + Engine.getLineHeight(itemFont) + 0, 30, 2, 9744041, 13041664, (byte)1);
            graphics.fillRect((Engine.designWidth >> 1) - selectorHalfWidth + 30, y + Engine.getLineHeight(itemFont) + 0, 2 * (selectorHalfWidth - 30), 2);
            drawGradientRect(graphics, (Engine.designWidth >> 1) + selectorHalfWidth - 30, y + Engine.getLineHeight(itemFont) + 0, 30, 2, 13041664, 9744041, (byte)1);
            if(valueText != null) {
               int valueWidth = Engine.measureString(itemFont, valueText);
               if(plainStyle) {
                  ;
               }

               // The value is drawn at areaX + areaWidth - 25 with anchor 1, and its arrows are
               // centred half the value's width further left.
               drawSelectorArrows(graphics, valueWidth, areaX + areaWidth - 24 - (valueWidth >> 1) - 1 - 1, y);
            }
         }

         // Labels start at areaX + 24. On screen 6 row 1 is not drawn while sound is locked.
         if(!App.soundLocked || screenId != 6 || row != 1) {
            if(App.soundLocked && y == 76) {
               y = 58;
            }

            if(App.soundLocked && y == 115) {
               y = 93;
            }

            Engine.drawString(graphics, itemFont, scriptText(script[row * 3]), areaX + 24, y, 0);
            if(valueText != null) {
               if(plainStyle) {
                  ;
               }

               Engine.drawString(graphics, itemFont, valueText, areaX + areaWidth - 24 - 1, y, 1);
            }
         }

         if(state == 6) {
            y += itemFontHeight + itemGap;
         } else {
            y += itemSpacing;
         }
      }

      drawArrows(graphics);
      // Lowers selected once per lock on the named screens, after the skips inside the loop raised
      // it.
      if(App.soundLocked && screenId == 5) {
         --selected;
      }

      if(App.vibrationLocked && (screenId == 6 || screenId == 5)) {
         --selected;
      }

   }

   /**
    * Draws wrapped lines from selected downward, since selected is the first line shown on text
    * screens. Each line takes textFontHeight + 2 pixels.
    */
   public static void drawPlainList(Graphics graphics) {
      int y = listTop;

      for(int line = selected; line < itemCount && line < selected + visibleCount; ++line) {
         if(alignment == 16384) {
            // Left-aligned text starts at x 12.
            Engine.drawString(graphics, textFont, (String)textLines.elementAt(line), 12, y, 0);
         } else {
            Engine.drawString(graphics, textFont, (String)textLines.elementAt(line), centerX, y, 2);
         }

         y += textFontHeight + 2;
      }

      drawScrollBar(graphics);
   }

   /**
    * Draws screen 41's wrapped lines. loadScript prefixes each entry there with "{index}", so a
    * line starting with a brace carries the icon for that entry's position.
    */
   public static void drawCodedList(Graphics graphics) {
      int y = listTop;

      for(int line = selected; line < itemCount && line < selected + visibleCount; ++line) {
         int textX = 30;
         String text;
         // lines starting with "{n}" carry an icon code
         if((text = (String)textLines.elementAt(line)).charAt(0) == '{') {
            // 125 is the code of '}'. The digits between the braces choose the icon, and the rest
            // of the line is the text.
            int code = Integer.parseInt(text.substring(1, text.indexOf(125)));
            text = text.substring(text.indexOf(125) + 1);
            // Icon lines move down 6 before drawing, and every line's text is drawn 7 above y.
            y += 6;
            switch(code) {
            case 0:
               Engine.drawFrame(graphics, 10, 0, 4, y, 6);
               break;
            case 1:
               Engine.drawFrame(graphics, 10, 1, 4, y, 6);
               break;
            case 2:
               Engine.drawFrame(graphics, 10, 2, 4, y, 6);
               break;
            case 3:
               Engine.drawFrame(graphics, 10, 3, 4, y, 6);
               break;
            // Code 4 draws two frames of image 89 side by side and starts the text 5 pixels after
            // them.
            case 4:
               Engine.drawFrame(graphics, 89, 0, 4, y, 6);
               Engine.drawFrame(graphics, 89, 1, 4 + Engine.getFrameWidth(89), y, 6);
               textX = 4 + 2 * Engine.getFrameWidth(89) + 5;
               break;
            case 5:
               Engine.drawFrame(graphics, 85, 0, 4, y, 6);
               break;
            case 6:
               Engine.drawFrame(graphics, 85, 1, 4, y, 6);
               break;
            case 7:
               Engine.drawFrame(graphics, 88, 0, 4, y, 6);
               break;
            // Codes 8 to 17 map to frames 0 to 9 of image 86; codes above 17 draw no icon.
            case 8:
               Engine.drawFrame(graphics, 86, 0, 4, y, 6);
               break;
            case 9:
               Engine.drawFrame(graphics, 86, 1, 4, y, 6);
               break;
            case 10:
               Engine.drawFrame(graphics, 86, 2, 4, y, 6);
               break;
            case 11:
               Engine.drawFrame(graphics, 86, 3, 4, y, 6);
               break;
            case 12:
               Engine.drawFrame(graphics, 86, 4, 4, y, 6);
               break;
            case 13:
               Engine.drawFrame(graphics, 86, 5, 4, y, 6);
               break;
            case 14:
               Engine.drawFrame(graphics, 86, 6, 4, y, 6);
               break;
            case 15:
               Engine.drawFrame(graphics, 86, 7, 4, y, 6);
               break;
            case 16:
               Engine.drawFrame(graphics, 86, 8, 4, y, 6);
               break;
            case 17:
               Engine.drawFrame(graphics, 86, 9, 4, y, 6);
            }
         }

         // Text x defaults to 30, leaving room for one icon at x 4.
         if(alignment == 16384) {
            Engine.drawString(graphics, textFont, text, textX, y - 7, 0);
         } else {
            Engine.drawString(graphics, textFont, text, centerX, y - 7, 2);
         }

         y += textFontHeight + 2;
      }

      drawScrollBar(graphics);
   }

   /**
    * Draws the money summary for menu type 8. Title text 99 is underlined, the amount sits in a
    * box built from frames of image 89, and a row of rating stars and a rank text follow, with
    * scaled 15-pixel gaps. moneyText must already have been built by loadScript for the current
    * money.
    */
   public static void drawCounter(Graphics graphics) {
      short startY = menuTop;
      Engine.drawText(graphics, textFont, 99, centerX, startY, 2);
      graphics.setColor(underlineColor);
      graphics.fillRect(centerX - (Engine.measureText(textFont, 99) >> 1), startY + Engine.getLineHeight(textFont), Engine.measureText(textFont, 99), underlineHeight);
      int y = startY + (Engine.scaleY(15) + Engine.getLineHeight(6));
      // Amounts over four digits widen the box by 8 pixels per extra digit. 1234567 has seven
      // digits, so 16 pixels are added and the box shifts 8 left to stay centred.
      int extraWidth = Math.abs(money) > 9999?8 * (String.valueOf(Math.abs(money)).length() - 5):0;
      int boxX = centerX - (extraWidth >> 1);
      Engine.drawFrame(graphics, 89, 0, boxX, y, 24);
      // The stretch is a stack of 1-pixel lines around a 14-pixel body, 19 rows in all. The
      // increments and the final subtraction of 18 bring y back to the box top.
      if(extraWidth != 0) {
         graphics.setColor(12373144);
         graphics.fillRect(boxX, y++, extraWidth, 1);
         graphics.setColor(4872501);
         graphics.fillRect(boxX, y++, extraWidth, 1);
         graphics.setColor(11123079);
         graphics.fillRect(boxX, y, extraWidth, 14);
         y += 14;
         graphics.setColor(4872501);
         graphics.fillRect(boxX, y++, extraWidth, 1);
         graphics.setColor(12373144);
         graphics.fillRect(boxX, y++, extraWidth, 1);
         graphics.setColor(4872501);
         graphics.fillRect(boxX, y, extraWidth, 1);
         y -= 18;
      }

      // The right end cap goes after any stretch.
      Engine.drawFrame(graphics, 89, 1, boxX + extraWidth, y, 20);
      Engine.drawString(graphics, 7, moneyText.toString(), centerX, y, 2);
      int ratingTitleY = y + (Engine.scaleY(15) + 3 * Engine.getLineHeight(7) / 2);
      Engine.drawText(graphics, textFont, 100, centerX, ratingTitleY, 2);
      graphics.setColor(underlineColor);
      graphics.fillRect(centerX - (Engine.measureText(textFont, 100) >> 1), ratingTitleY + Engine.getLineHeight(textFont), Engine.measureText(textFont, 100), underlineHeight);
      int starsY = ratingTitleY + (Engine.scaleY(15) + Engine.getLineHeight(7));
      // Stars are 7 pixels apart and centred. Frame 0 is used for a positive rating and frame 1
      // for a negative one, drawn |rating| times.
      int starX = centerX - (7 * Math.abs(GamePlay.getRating(money)) >> 1);

      for(int star = 0; star < Math.abs(GamePlay.getRating(money)); ++star) {
         if(GamePlay.getRating(money) > 0) {
            Engine.drawFrame(graphics, 57, 0, starX, starsY, 20);
         } else {
            Engine.drawFrame(graphics, 57, 1, starX, starsY, 20);
         }

         starX += 7;
      }

      int rankY = starsY + (Engine.scaleY(15) + Engine.getLineHeight(7));
      Engine.drawText(graphics, textFont, GamePlay.getRankText(money, moneyMode), centerX, rankY, 2);
   }

   /**
    * Draws screen 45's lines. Markers "{341}" to "{344}" become icons 0, 7, 4 and 5 through
    * GamePlay.drawIcon, a line of nine dashes is centred, and other text starts at x 12.
    */
   public static void drawIconList(Graphics graphics) {
      int y = listTop;

      for(int line = selected; line < itemCount && line < selected + visibleCount; ++line) {
         String text;
         if((text = (String)textLines.elementAt(line)).charAt(0) == '{') {
            int code = Integer.parseInt(text.substring(1, text.indexOf(125)));
            // Any other code inside braces falls back to icon 0.
            int icon = 0;
            switch(code) {
            case 341:
               icon = 0;
               break;
            case 342:
               icon = 7;
               break;
            case 343:
               icon = 4;
               break;
            case 344:
               icon = 5;
            }

            // Icon lines take an extra textFontHeight before the icon is drawn.
            y += textFontHeight;
            GamePlay.drawIcon(graphics, (byte)icon, y);
         } else if(text.equals("---------")) {
            Engine.drawString(graphics, textFont, text, Engine.designWidth >> 1, y, 2);
         } else {
            Engine.drawString(graphics, textFont, text, 12, y, 0);
         }

         y += textFontHeight + 2;
      }

      drawScrollBar(graphics);
   }

   /**
    * Allocates the 16-pair screen stack, empties it and scales the layout positions. It must run
    * before any screen opens, because loadScript pushes onto the stack.
    */
   public static void initData() {
      stateStack = new short[32];
      clearStack();
      titleTop = (short)Engine.scaleY(37);
      menuTop = (short)Engine.scaleY(155);
      itemsTop = (short)Engine.scaleY(236);
      upArrowY = (short)Engine.scaleY(98);
      itemSpacing = (short)Engine.scaleY(64);
      downArrowY = (short)Engine.scaleY(520);
      itemGap = (short)Engine.scaleY(32);
   }

   /**
    * Opens a screen with row 0 selected.
    */
   public static void openScreen(int id) {
      openScreen(id, 0);
   }

   /**
    * Reads script id from resources when id is below 80, sets the list area and hands the array to
    * loadScript. A failed read is ignored; loadScript then gets whatever loadedScript held before,
    * as it also does for ids of 80 or more.
    */
   public static void openScreen(int id, int initialSelection) {
      if(id < 80) {
         try {
            Engine.openSprite(id);
            // With resourceVariant as the static block sets it, script 8 loses its first three
            // shorts, which is its first row.
            if(8 == id && 0 != resourceVariant) {
               short[] data;
               loadedScript = new short[(data = Engine.readShortArray()).length - 3];

               for(byte idx = 3; idx < data.length; ++idx) {
                  loadedScript[idx - 3] = data[idx];
               }
            } else {
               loadedScript = Engine.readShortArray();
            }

            Engine.closeStream();
            // Screen 41 gets an area half the design height; all others get 20 pixels more. Both
            // start a quarter of the way down, less 5.
            if(41 == id) {
               setArea(0, (Engine.designHeight >> 2) - 5, Engine.designWidth, Engine.designHeight >> 1);
            } else {
               setArea(0, (Engine.designHeight >> 2) - 5, Engine.designWidth, (Engine.designHeight >> 1) + 20);
            }
         } catch (Exception ignored) {
            ;
         }
      }

      loadScript(loadedScript, id, initialSelection);
   }

   // the last four entries of a script hold type/flags, title, soft key codes and fonts
   public static void loadScript(short[] newScript, int id, int initialSelection) {
      // Arrows and scrolling are reset. pushState then saves the outgoing screen id and selection
      // before they are replaced, which is what popState returns to.
      upArrowState = 0;
      downArrowState = 0;
      leftArrowState = 0;
      rightArrowState = 0;
      scrollBarVisible = false;
      scrollAtEnd = false;
      firstVisible = 0;
      pushState();
      screenId = (short)id;
      selected = (short)initialSelection;
      script = newScript;
      // Example: 10247, the first word buildSavedScript uses, gives type 7 from the low byte, 8192
      // under mask 24576 and 2048 under mask 7168, the level page.
      int pos = script.length - 4;
      menuType = (short)(script[pos] & 255);
      alignment = (short)(script[pos] & 24576);
      frameStyle = (short)(script[pos++] & 7168);
      titleTextId = script[pos++];
      // For 4097 the left code is 4096 and the right code is 1, which translateCode maps to icons
      // 2 and 1.
      leftSoftCode = (short)(script[pos] & ~255);
      rightSoftCode = (short)(script[pos++] & 255);
      setSoftKeys(translateCode(leftSoftCode), translateCode(rightSoftCode));
      // The font bits are decoded and then replaced, so every script ends up using font 6.
      itemFont = (short)((script[pos] & 12) >> 2);
      textFont = (short)((script[pos] & 48) >> 4);
      smallFont = (short)((script[pos] & 3) >> 0);
      smallFont = 6;
      textFont = 6;
      itemFont = 6;
      itemFontHeight = Engine.getLineHeight(itemFont);
      textFontHeight = Engine.getLineHeight(textFont);
      smallFontHeight = Engine.getLineHeight(smallFont);
      switch(menuType) {
      case 0:
      case 3:
      case 7:
         layoutList(itemFontHeight);
         // Item menus hold rows of three shorts, so itemCount is (length - 4) / 3.
         itemCount = (script.length - 4) / 3;
         // In trial mode screen 1 loses rows 0 and 2: row 1 is copied into slot 0 and rows from 3
         // on move down two places, in the passed array itself. itemCount then drops by three.
         if(App.trialFlag.equals("Y") && screenId == 1) {
            for(int idx = 0; idx < newScript.length; ++idx) {
               if(idx >= 3 && (idx < 6 || idx > 8)) {
                  if(idx >= 3 && idx <= 5) {
                     newScript[idx - 3] = newScript[idx];
                  } else {
                     newScript[idx - 6] = newScript[idx];
                  }
               }
            }

            itemCount -= 3;
         } else if(!App.extraMenuFlag.equals("Y") && screenId == 1) {
            itemCount -= 1;
         }

         // In the same cases screen 21 hides its last row, if it has more than two.
         if((App.trialFlag.equals("Y") || !App.extraMenuFlag.equals("Y")) && screenId == 21 && itemCount > 2) {
            --itemCount;
         }

         contentHeight = itemCount * (itemFontHeight + 6);
         // Types 3 and 7 show side arrows when there is more than one row. In the pause state they
         // also show the up and down arrows and use tighter offsets.
         if(menuType == 3 || menuType == 7) {
            if(itemCount > 1) {
               leftArrowState = 1;
               rightArrowState = 1;
            }

            int rightOffset;
            if(state == 6) {
               upArrowState = 1;
               downArrowState = 1;
               leftArrowOffset = (short)Engine.scaleX(-34);
               rightOffset = -6;
            } else {
               leftArrowOffset = (short)Engine.scaleX(-43);
               rightOffset = -3;
            }

            rightArrowOffset = (short)Engine.scaleX(rightOffset);
         }

         // A list that fits is either centred (alignment 8192) or placed a quarter of the area
         // down. The centring halves the sum before subtracting half the content: listTop 60,
         // areaY 55, areaHeight 100 and contentHeight 60 give 107 - 30 = 77.
         if(visibleCount >= itemCount) {
            if(alignment == 8192) {
               listTop = listTop + areaY + areaHeight >> 1;
               listTop -= contentHeight >> 1;
               if(minTop < listTop - (itemFontHeight << 1)) {
                  minTop = listTop - (itemFontHeight << 1);
               }
            } else {
               minTop = baseOffset >> 1;
               listTop = areaHeight / 4;
            }
         } else {
            // An overflowing list shows one row fewer and turns on both scroll arrows.
            --visibleCount;
            upArrowState = 1;
            downArrowState = 1;
            scrollBarVisible = false;
         }

         if(frameStyle == 1024) {
            // Boxed frame: a 3-pixel underline, a 75-pixel selector half-width, and rows moved up
            // 7 or 8 pixels.
            underlineColor = 13041664;
            underlineHeight = 3;
            if(menuType == 3) {
               listTop -= 8;
            } else {
               listTop -= 7;
            }

            selectorHalfWidth = 75;
            plainStyle = false;
         } else {
            // Plain frame: the underline style is reset and rows start at menuTop. Five rows are
            // forced visible (six on screen 1), replacing layoutList's count.
            underlineColor = 8617367;
            underlineHeight = 1;
            plainStyle = true;
            listTop = menuTop;
            if(menuType == 3) {
               selectorHalfWidth = wideSelectorHalf;
            } else {
               selectorHalfWidth = narrowSelectorHalf;
            }

            visibleCount = 5;
            if(screenId == 1) {
               visibleCount = 6;
            }
         }
         break;
      case 1:
         // Screen 41 loads the images drawCodedList draws from slots 85, 86, 88 and 89.
         if(screenId == 41) {
            Engine.loadScaledImage(89, 803, 0, 2);
            Engine.loadScaledImage(85, 806, 0, 2);
            Engine.loadScaledImage(86, 801, 0, 11);
            Engine.loadImage(88, 802);
         }

         layoutList(textFontHeight);
         textLines = new Vector();

         // Text screens treat every short before the trailer as one text id. Each is wrapped to
         // the area width minus two widths of "W" and added to textLines.
         for(int idx = 0; idx < script.length - 4; ++idx) {
            // Text 136 gets App.helpSuffix appended.
            if(script[idx] == 136) {
               Engine.wrapText(textLines, textFont, areaWidth - (Engine.getWidthOfW(textFont) << 1), scriptText(script[idx]).concat(App.helpSuffix), false);
            } else if(41 == screenId) {
               // Screen 41 prefixes each entry with its index in braces for drawCodedList; entry 4
               // wraps to half width.
               if(4 == idx) {
                  Engine.wrapText(textLines, textFont, areaWidth >> 1, "{" + idx + "}" + scriptText(script[idx]), true);
               } else {
                  Engine.wrapText(textLines, textFont, areaWidth - (Engine.getWidthOfW(textFont) << 1), "{" + idx + "}" + scriptText(script[idx]), true);
               }
            } else if(45 == screenId) {
               Engine.loadScaledImageSlot(23, 508, 0, 5, 3);
               // Screen 45 turns ids 341 to 344 into "{id}" markers that drawIconList replaces
               // with icons.
               if(script[idx] >= 341 && script[idx] <= 344) {
                  Engine.wrapText(textLines, textFont, areaWidth >> 1, "{" + script[idx] + "}", true);
               } else {
                  Engine.wrapText(textLines, textFont, areaWidth - (Engine.getWidthOfW(textFont) << 1), scriptText(script[idx]), false);
               }
            } else {
               Engine.wrapText(textLines, textFont, areaWidth - (Engine.getWidthOfW(textFont) << 1), scriptText(script[idx]), false);
            }
         }

         setTextItems(null);
         break;
      case 8:
         // 250 becomes "$250" and -250 becomes "-$250".
         moneyText.setLength(0);
         if(money < 0) {
            moneyText.append("-$");
            moneyText.append(-money);
         } else {
            moneyText.append("$");
            moneyText.append(money);
         }

         Engine.loadScaledImage(89, 803, 0, 2);
      }

      // Scrolls an initial selection past the first page into view. With 8 items, 5 visible and
      // selected 6, firstVisible becomes 6 and is clamped to 3.
      if(itemCount > visibleCount && selected >= visibleCount) {
         firstVisible = selected;
         if(firstVisible + visibleCount > itemCount) {
            firstVisible = itemCount - visibleCount;
         }
      }

      // Drops pending key presses, so the key that opened this screen does not also act on it.
      Engine.clearKeys();
   }

   /**
    * Recomputes the line count and placement of the current text screen. A non-null text is first
    * rewrapped, replacing textLines. More lines than fit turn on the scroll bar; otherwise the
    * block is centred or placed the way loadScript places a short item menu.
    */
   public static void setTextItems(StringBuffer text) {
      if(null != text) {
         textLines = Engine.wrapText(null, textFont, areaWidth - (Engine.getWidthOfW(textFont) << 1), text.toString(), false);
      }

      itemCount = textLines.size();
      contentHeight = itemCount * (textFontHeight + 2);
      if(visibleCount < itemCount) {
         scrollBarVisible = true;
      } else if(alignment == 8192) {
         listTop = listTop + areaY + areaHeight >> 1;
         listTop -= contentHeight >> 1;
         if(minTop < listTop - (itemFontHeight << 1)) {
            minTop = listTop - (itemFontHeight << 1);
         }
      } else {
         minTop = baseOffset >> 1;
         listTop = areaHeight / 4;
      }
   }

   /**
    * Shows a single text id as a text screen by passing it as a one-element array.
    */
   public static void openTextScreen(int titleId, int item, boolean framed, short flags, short softKeys, short style) {
      openTextScreenArray(titleId, new short[]{(short)item}, framed, flags, softKeys, style);
   }

   /**
    * Builds a text screen script in code and loads it as screen -1. The item ids come first, then
    * a type 1 word ORed with 768 when unframed and with flags and style, the title, the soft key
    * word and font word 126. Example: openTextScreen(73, 113, false, 0, 4096, 0) gives {113, 769,
    * 73, 4096, 126}, showing left icon 2 with action 280 and no right key.
    */
   public static void openTextScreenArray(int titleId, short[] items, boolean framed, short flags, short softKeys, short style) {
      short[] data = new short[items.length + 4];

      byte idx;
      for(idx = 0; idx < items.length; ++idx) {
         data[idx] = (short)(items[idx] & '\uffff');
      }

      data[idx] = 1;
      if(framed) {
         data[idx] |= 0;
      } else {
         data[idx] |= 768;
      }

      data[idx] |= flags | style;
      data[idx + 1] = (short)(titleId & '\uffff');
      data[idx + 2] = softKeys;
      data[idx + 3] = 126;
      loadScript(data, -1, 0);
   }

   /**
    * Pushes the current screen id and selection. Once all 16 pairs are used, further pushes are
    * dropped and the older entries stay.
    */
   public static void pushState() {
      if(stackTop != stateStack.length - 2) {
         stackTop += 2;
         stateStack[stackTop] = screenId;
         stateStack[stackTop + 1] = (short)(selected & '\uffff');
      }
   }

   /**
    * Reopens the top screen with its saved selection. stackTop is lowered before and after
    * openScreen, cancelling the push that loadScript makes while reopening, so one pair is removed
    * overall. stackTop must be at least 2, so the bottom pair is never popped; errors while
    * reopening are ignored.
    */
   public static void popState() {
      try {
         if(stackTop >= 2) {
            stackTop -= 2;
            openScreen(stateStack[stackTop + 2], stateStack[stackTop + 3]);
            stackTop -= 2;
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Empties the stack and opens screen 1. The push in loadScript leaves the previous screen as
    * the bottom pair, which popState never removes.
    */
   public static void restartScript(int initialSelection) {
      clearStack();
      openScreen(1, initialSelection);
   }

   /**
    * -2 means empty, so the next push lands at index 0.
    */
   public static void clearStack() {
      stackTop = -2;
   }

   public static void setArea(int x, int y, int width, int height) {
      areaX = x;
      areaY = y;
      areaWidth = width;
      areaHeight = height;
      centerX = (areaWidth >> 1) + areaX;
   }

   /**
    * Fits rows into the area. Rows are lineHeight + 6 for item menus or + 2 for types 1 and 5, and
    * unless the list is centred or text, the top loses areaHeight / 4 - (4 + smallFontHeight)
    * pixels. Example: areaHeight 120, smallFontHeight 10 and lineHeight 12 trim 16 pixels, leaving
    * 104, so 5 rows of 18 fit, starting 16 below areaY.
    */
   public static void layoutList(int lineHeight) {
      firstVisible = 0;
      listTop = areaY;
      listHeight = areaHeight;
      if(menuType != 1 && menuType != 5) {
         lineHeight += 6;
      } else {
         lineHeight += 2;
      }

      if(alignment != 8192 && menuType != 1) {
         listHeight -= areaHeight / 4 - (4 + smallFontHeight);
      }

      visibleCount = listHeight / lineHeight;
      listTop = areaY + (areaHeight - listHeight);
   }

   /**
    * Handles one tick of input for the open script according to menuType, with elapsed
    * milliseconds driving key repeat. Every type first checks chunk 13, which runs the left soft
    * key's action. Most branches return directly; types 0 and 1 fall through to the shared
    * firstVisible update at the end.
    */
   public static void updateInput(int elapsed) {
      short[] current = script;
      // Called on every tick, so the music follows screen changes as soon as they happen.
      updateMusic();
      ++inputTicks;
      if(Engine.consumeChunk((byte)13)) {
         handleKey(translateCodeAlt(leftSoftCode));
         return;
      }

      int newFirst;
      switch(menuType) {
      case 0:
         // Fire runs the row's first action and runs the second only when the first reports
         // staying on this screen. For buildLoadScript's row {72, 21, 100}, action 21 opens screen
         // 21 and returns false, so 100 is not run.
         if(Engine.consumeChunk((byte)14)) {
            if(handleKey(current[selected * 3 + 1])) {
               handleKey(current[selected * 3 + 2]);
            }
         } else if(Engine.consumeChunk((byte)0)) {
            // A fresh press moves one row at once and waits 300 ms before repeating. While the key
            // is held the move repeats every 100 ms, wrapping at both ends.
            repeatTimer = 300;
            --selected;
            if(selected < 0) {
               selected = itemCount - 1;
            }
         } else if(Engine.isChunkActive((byte)0)) {
            repeatTimer -= elapsed;
            if(repeatTimer <= 0) {
               repeatTimer = 100;
               --selected;
               if(selected < 0) {
                  selected = itemCount - 1;
               }
            }
         } else if(Engine.consumeChunk((byte)1)) {
            repeatTimer = 300;
            ++selected;
            if(selected >= itemCount) {
               selected = 0;
            }
         } else if(Engine.isChunkActive((byte)1)) {
            repeatTimer -= elapsed;
            if(repeatTimer <= 0) {
               repeatTimer = 100;
               ++selected;
               if(selected >= itemCount) {
                  selected = 0;
               }
            }
         }

         // Keeps selected in view; only the downward case needs the shared assignment after the
         // switch.
         if(selected < firstVisible) {
            firstVisible = selected;
         }

         if(selected >= firstVisible + visibleCount) {
            newFirst = selected - visibleCount + 1;
            break;
         }
         return;
      case 1: {
         // On text screens fire runs the right soft key's action.
         if(Engine.consumeChunk((byte)14)) {
            handleKey(translateCodeAlt(rightSoftCode));
            return;
         }

         int newSelected;
         // Chunks 7 and 8 scroll one line, keeping selected between 0 and itemCount -
         // visibleCount, and firstVisible follows it. After a key has been held for 300 ms it
         // scrolls on every tick.
         if(Engine.consumeChunk((byte)7) && selected > 0) {
            repeatTimer = 300;
            newSelected = selected - 1;
         } else if(Engine.isChunkActive((byte)7) && selected > 0) {
            repeatTimer -= elapsed;
            if(repeatTimer > 0) {
               return;
            }

            newSelected = selected - 1;
         } else {
            if(Engine.consumeChunk((byte)8) && selected < itemCount - visibleCount) {
               repeatTimer = 300;
            } else {
               if(!Engine.isChunkActive((byte)8) || selected >= itemCount - visibleCount) {
                  return;
               }

               repeatTimer -= elapsed;
               if(repeatTimer > 0) {
                  return;
               }
            }

            newSelected = selected + 1;
         }

         selected = newSelected;
         newFirst = selected;
         break;
      }
      case 3:
         // With sound locked, fire on row 0 of screen 5 runs row 1's second action (index 5); with
         // vibration locked, fire on row 1 runs row 2's (index 8).
         if(App.soundLocked && screenId == 5 && selected == 0 && Engine.consumeChunk((byte)14)) {
            handleKey(current[5], 1);
            return;
         }

         if(App.vibrationLocked && selected == 1 && Engine.consumeChunk((byte)14)) {
            handleKey(current[8], 1);
            return;
         }

         // A row whose second action has bit 16384 set acts only on fire. Other rows change their
         // value with chunk 12 or 4 (direction 1) or chunk 11 (direction -1), for example stepping
         // the volume through action 115.
         if((current[selected * 3 + 2] & 16384) != 0) {
            if(Engine.consumeChunk((byte)14)) {
               handleKey(current[selected * 3 + 2], 1);
               return;
            }
         } else if(!Engine.consumeChunk((byte)12) && !Engine.consumeChunk((byte)4)) {
            if(Engine.consumeChunk((byte)11)) {
               handleKey(current[selected * 3 + 2], -1);
            }
         } else {
            // Steps past hidden rows before acting, as drawValueList does when drawing.
            if(App.soundLocked && selected == 1 && screenId == 5) {
               ++selected;
            }

            if(App.vibrationLocked && selected == 2) {
               ++selected;
            }

            handleKey(current[selected * 3 + 2], 1);
         }

         // itemCount is lowered for each lock while the wrap test runs and restored afterwards, so
         // wrapping skips the hidden rows. The arrow in the direction moved is set to 3 so it
         // blinks off.
         if(Engine.consumeChunk((byte)7)) {
            --selected;
            if(App.soundLocked && screenId == 5) {
               --itemCount;
            }

            if(App.soundLocked && screenId == 6) {
               --selected;
            }

            if(App.vibrationLocked) {
               --itemCount;
            }

            if(selected < 0) {
               selected = itemCount - 1;
            }

            if(App.soundLocked && screenId == 5) {
               ++itemCount;
            }

            if(App.vibrationLocked) {
               ++itemCount;
            }

            if(upArrowState == 1) {
               upArrowState = 3;
            }

            Engine.clearKeys();
         } else if(Engine.consumeChunk((byte)8)) {
            ++selected;
            if(App.soundLocked && screenId == 5) {
               --itemCount;
            }

            if(App.soundLocked && screenId == 6) {
               ++selected;
            }

            if(App.vibrationLocked) {
               --itemCount;
            }

            if(selected >= itemCount) {
               selected = 0;
            }

            if(App.soundLocked && screenId == 5) {
               ++itemCount;
            }

            if(App.vibrationLocked) {
               ++itemCount;
            }

            if(downArrowState == 1) {
               downArrowState = 3;
            }

            Engine.clearKeys();
         }

         if(selected < firstVisible) {
            firstVisible = selected;
         }

         if(selected >= firstVisible + visibleCount) {
            firstVisible = selected - visibleCount + 1;
         }

         // The right soft key shows icon 1 only on rows that act on fire.
         if((current[selected * 3 + 2] & 16384) != 0) {
            setSoftKeys(translateCode(leftSoftCode), 1);
            return;
         }

         setSoftKeys(translateCode(leftSoftCode), -1);
         return;
      case 7:
         // Type 7, the save-slot page. On levels below 6, fire acts at once. On levels 6 and 7,
         // and on 8 when extraUnlocked, the first fire starts the option choice and the next one
         // acts; on level 8 while locked, fire only keeps setting choosingOption.
         if(Engine.consumeChunk((byte)14)) {
            if(choosingOption && (selectedLevel == 6 || selectedLevel == 7 || selectedLevel == 8 && extraUnlocked) || selectedLevel < 6) {
               if(handleKey(current[selected * 3 + 1])) {
                  handleKey(current[selected * 3 + 2]);
               }
               return;
            }

            choosingOption = true;
            leftArrowState = 1;
            rightArrowState = 1;
            return;
         }

         // While choosing, left and right cycle optionIndex with wrapping. Otherwise they change
         // the slot and, while that side's arrow is shown, run the row's second action with
         // direction 1; in buildSavedScript's rows that is 257, which loads the slot.
         if(Engine.consumeChunk((byte)11)) {
            if(choosingOption && (selectedLevel == 6 || selectedLevel == 7 || selectedLevel == 8 && extraUnlocked)) {
               if(optionIndex == 0) {
                  optionIndex = (byte)(GamePlay.optionTextIds.length - 1);
               } else {
                  --optionIndex;
               }
               return;
            }

            --selected;
            if(selected < 0) {
               selected = itemCount - 1;
            }

            if(leftArrowState > 0) {
               handleKey(current[selected * 3 + 2], 1);
            }
            return;
         }

         if(Engine.consumeChunk((byte)12)) {
            if(choosingOption && (selectedLevel == 6 || selectedLevel == 7 || selectedLevel == 8 && extraUnlocked)) {
               if(optionIndex == GamePlay.optionTextIds.length - 1) {
                  optionIndex = 0;
               } else {
                  ++optionIndex;
               }
               return;
            }

            ++selected;
            if(selected >= itemCount) {
               selected = 0;
            }

            if(rightArrowState > 0) {
               handleKey(current[selected * 3 + 2], 1);
            }
         }
         return;
      default:
         return;
      }

      firstVisible = newFirst;
   }

   /**
    * Runs an action with no direction.
    */
   public static boolean handleKey(int action) {
      return handleKey(action, 0);
   }

   /**
    * Performs an action code and returns whether a row's second action may follow. It returns
    * false after opening a screen (codes below 100, which then match no case) and after several
    * navigation actions, and true otherwise. direction is +1 or -1 for value changes; unlisted
    * codes of 100 or more do nothing and return true.
    */
   public static boolean handleKey(int action, int direction) {
      boolean result = true;
      if(action < 100) {
         openScreen(action);
         result = false;
      }

      switch(action) {
      // 107 turns sound on, raising a zero volume to 1, starts sound 0 and saves the settings. 108
      // turns sound off at volume 0.
      case 107:
         Engine.setSoundEnabled(true);
         if(0 == Engine.getSoundVolume()) {
            Engine.setSoundVolume(1);
         }

         Engine.playSound((byte)0, true, true);
         saveSettings();
         break;
      case 108:
         Engine.setSoundEnabled(false);
         Engine.setSoundVolume(0);
         saveSettings();
         break;
      // 111 hides the soft keys and enters state 5, whose update calls resumeGame.
      case 111:
         setSoftKeys(-1, -1);
         goTo(5, 5, false);
         break;
      case 112:
         popState();
         result = false;
         break;
      // 113 shows the volume as text for the value list; a volume outside 0 to 3 returns early and
      // leaves valueText as it was.
      case 113: {
         int textId;
         switch(Engine.getSoundVolume()) {
         case 0:
            textId = 6;
            break;
         case 1:
            textId = 31;
            break;
         case 2:
            textId = 27;
            break;
         case 3:
            textId = 32;
            break;
         default:
            return result;
         }

         valueText = Engine.getText(textId);
         break;
      }
      case 114:
         if(Engine.isVibrationEnabled()) {
            valueText = Engine.getText(5);
         } else {
            valueText = Engine.getText(6);
         }
         break;
      // 115 and 168 step the volume by direction, wrapping 3 to 0 going up and 0 to 3 going down.
      // Sound stays enabled only at a non-zero volume, and nothing changes while sound is locked.
      case 115:
      case 168: {
         if(App.soundLocked) {
            break;
         }

         int volume = Engine.getSoundVolume() + direction;
         if(volume < 0) {
            volume = 3;
         } else if(volume > 3) {
            volume = 0;
         }

         Engine.setSoundVolume(volume);
         Engine.setSoundEnabled(volume != 0);
         saveSettings();
         break;
      }
      // 116 toggles vibration and vibrates for 500 ms when turning it on.
      case 116:
         if(!App.vibrationLocked) {
            Engine.setVibrationEnabled(!Engine.isVibrationEnabled());
            if(Engine.isVibrationEnabled()) {
               Engine.vibrate(500);
            }

            saveSettings();
         }
         break;
      // 133 continues a saved game. The slot name is text 2063 + selected, and an empty name
      // leaves the screen unchanged; only screen 20 uses the selected slot, other screens use slot
      // 0.
      case 133: {
         Engine.stopAllSounds();
         String slotName = Engine.getText(2063 + selected);
         if(slotName.length() > 0) {
            loading = true;
            startThread(2);
            GamePlay.setMode((byte)1);
            GamePlay.continuing = true;
            GamePlay.selectSlot(20 == screenId ? selected : 0);
            GamePlay.loadLevel(GamePlay.defaultLevels[0]);
            goTo(7, 7, false);
            setSoftKeys(-1, 4);
         }

         result = false;
         Engine.clearKeys();
         break;
      }
      // 164 clears valueText so the row shows no value.
      case 164:
         valueText = null;
         break;
      // Each minigame start stops sounds, prepares a round and enters a state paired with a paint
      // state. 167 enters state 12 with paint 11, and paint uses the same pairs.
      case 167:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(12, 11, true);
         setSoftKeys(-1, -1);
         break;
      case 200:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(11, 10, true);
         setSoftKeys(-1, -1);
         break;
      case 201:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(10, 9, true);
         setSoftKeys(-1, -1);
         break;
      case 202:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(13, 13, true);
         setSoftKeys(-1, -1);
         break;
      case 204:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(17, 12, true);
         setSoftKeys(-1, -1);
         break;
      case 205:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(18, 15, true);
         setSoftKeys(-1, -1);
         break;
      case 206:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(19, 16, true);
         setSoftKeys(-1, -1);
         break;
      case 207:
         Engine.stopAllSounds();
         GamePlay.prepareRound(70);
         goTo(20, 17, true);
         setSoftKeys(-1, -1);
         break;
      // 208 starts a game in state 7. Outside screen 98 it first selects slot 0.
      case 208:
         Engine.stopAllSounds();
         loading = true;
         startThread(1);
         if(98 != screenId) {
            GamePlay.selectSlot(0);
         }

         GamePlay.setMode((byte)1);
         GamePlay.continuing = false;
         goTo(7, 7, true);
         setSoftKeys(-1, 4);
         result = false;
         Engine.clearKeys();
         break;
      // 209 enters state 21 with round 0 and a fresh level.
      case 209:
         Engine.stopAllSounds();
         GamePlay.prepareRound(170);
         goTo(21, 18, true);
         setSoftKeys(-1, -1);
         GamePlay.round = 0;
         GamePlay.loadLevel(GamePlay.newLevel());
         GamePlay.setPhase((byte)3);
         break;
      // 218 opens the save-slot page. With no saves it shows text 113 under title 73; otherwise
      // buildSavedScript lists the slots, the first slot's data is applied and loaded, and
      // selected is 0, so selectedLevel is that slot's level.
      case 218: {
         loading = true;
         startThread(2);
         choosingOption = false;
         savedSlots = GamePlay.getSavedSlots();
         GamePlay.prepareSlots();
         if(savedSlots == null) {
            openTextScreen(73, 113, false, (short)0, (short)4096, (short)0);
         } else {
            buildSavedScript();
            byte[] slotData = GamePlay.readSlot(savedSlots[0]);
            GamePlay.applySlot((int)savedSlots[0], slotData);
            selectedLevel = GamePlay.slotLevels[savedSlots[selected]];
            GamePlay.loadLevel(slotData == null?GamePlay.newLevel():slotData);
            setSoftKeys(2, 1);
         }

         stopThread();
         loading = false;
         Engine.clearKeys();
         break;
      }
      // 221 resets progress, then opens screen 1 and screen 21 over it.
      case 221:
         startThread(1);
         GamePlay.resetProgress();
         restartScript(selected);
         openScreen(21);
         stopThread();
         Engine.clearKeys();
         break;
      // 222 rebuilds the stack as screen 1 then 21 and opens the generated load menu on top.
      case 222:
         startThread(1);
         restartScript(selected);
         openScreen(21);
         savedSlots = GamePlay.getSavedSlots();
         buildLoadScript();
         stopThread();
         Engine.clearKeys();
         break;
      // 243 rebuilds the stack so screen 5 opens with screen 1 beneath it.
      case 243:
         clearStack();
         openScreen(1);
         openScreen(5);
         result = false;
         break;
      // 249 goes back two screens.
      case 249:
         popState();
         popState();
         result = false;
         break;
      case 252:
         restartScript(selected);
         openScreen(2);
         break;
      case 254:
         popState();
         break;
      // 255 returns to state 7 at subState 1.
      case 255:
         setScreen(7, 7, 1, false);
         setSoftKeys(-1, 4);
         break;
      // 256 stops sounds and opens screen 3 over screen 1.
      case 256:
         Engine.stopAllSounds();
         clearStack();
         openScreen(1);
         openScreen(3);
         result = false;
         break;
      // 257 loads the slot at the current selection, using the first default level when the slot
      // has no data, and updates selectedLevel for the level page.
      case 257: {
         startThread(1);
         choosingOption = false;
         byte[] slotData = GamePlay.readSlot(savedSlots[selected]);
         GamePlay.applySlot((int)savedSlots[selected], slotData);
         selectedLevel = GamePlay.slotLevels[savedSlots[selected]];
         GamePlay.loadLevel(slotData == null?GamePlay.defaultLevels[0]:slotData);
         stopThread();
         Engine.clearKeys();
         break;
      }
      // 272 starts a random minigame. Math.abs of nextInt() % 8 lies in 0 to 7, so one of the
      // eight cases is taken on the first pass.
      case 272: {
         GamePlay.prepareRound(70);
         int chosen = 0;
         Engine.stopAllSounds();

         while(chosen == 0) {
            chosen = 1;
            switch(Math.abs(random.nextInt() % 8)) {
            case 0:
               goTo(17, 12, true);
               break;
            case 1:
               goTo(18, 15, true);
               break;
            case 2:
               goTo(12, 11, true);
               break;
            case 3:
               goTo(10, 9, true);
               break;
            case 4:
               goTo(11, 10, true);
               break;
            case 5:
               goTo(13, 13, true);
               break;
            case 6:
               goTo(20, 17, true);
               break;
            case 7:
               goTo(19, 16, true);
               break;
            default:
               chosen = 0;
            }
         }
         break;
      }
      // 275 fetches the money and opens counter screen 23, where loadScript formats moneyText.
      case 275:
         startThread(1);
         money = GamePlay.getMoney();
         moneyMode = 1;
         openScreen(23);
         stopThread();
         Engine.clearKeys();
         break;
      // 280 rebuilds the stack to show screen 21 over screen 1, with row 1 saved for screen 1.
      case 280:
         clearStack();
         openScreen(1, 1);
         openScreen(21);
         result = false;
         break;
      // 16512 resumes the state and paint state saved by saveState, with play continuing at once.
      case 16512:
         goTo(savedState, savedPaintState, true);
         setSoftKeys(-1, 4);
         stateStarted = true;
         playing = true;
         Engine.clearKeys();
         break;
      // 16553 quits to the main menu. It stops sound, unloads the minigame named by savedState,
      // and resets the game result, streak and minigame id.
      case 16553:
         Engine.stopAllSounds();
         clearStack();
         switch(savedState) {
         case 7:
            GamePlay.unload();
            break;
         case 10:
            MiniGames.unloadBoard(false);
            break;
         case 11:
            MiniGames.unloadGame(false);
            break;
         case 12:
            MiniGames.unloadCourse(false);
            break;
         case 13:
            MiniGames.unloadShooter(false);
            break;
         case 17:
            MiniGames.unloadSprites(false);
            break;
         case 18:
            MiniGames.unloadIntro(false);
            break;
         case 19:
            ExtraGame.unload(false);
            break;
         case 20:
            MiniGames.unloadBonus(false);
         }

         goTo(4, 4, false);
         setSoftKeys(-1, 1);
         GamePlay.setResult((byte)0);
         GamePlay.streak = 0;
         GamePlay.miniGame = -1;
         break;
      // 16554 restarts the paused game by unloading the minigame and re-entering the same state,
      // whose first-tick setup loads it again. The soft keys return to those saved on pause.
      case 16554:
         clearStack();
         switch(savedState) {
         case 7:
            goTo(7, 7, false);
            break;
         case 10:
            MiniGames.unloadBoard(false);
            goTo(10, 9, false);
            break;
         case 11:
            MiniGames.unloadGame(false);
            goTo(11, 10, false);
            break;
         case 12:
            MiniGames.unloadCourse(false);
            goTo(12, 11, false);
            break;
         case 13:
            MiniGames.unloadShooter(false);
            goTo(13, 13, false);
            break;
         case 17:
            MiniGames.unloadSprites(false);
            goTo(17, 12, false);
            break;
         case 18:
            MiniGames.unloadIntro(false);
            goTo(18, 15, false);
            break;
         case 19:
            ExtraGame.unload(false);
            goTo(19, 16, false);
            break;
         case 20:
            MiniGames.unloadBonus(false);
            goTo(20, 17, false);
         }

         setSoftKeys(savedLeftKey, savedRightKey);
         break;
      case 16637:
         openScreen(7);
      }

      return result;
   }

   /**
    * Builds the save-slot page for savedSlots, which must be non-null, and loads it as screen 98.
    * Each slot is a row of its name text (2063 + slot), fire action 208 and change action 257. The
    * trailer selects type 7 on the level page, title 47, and soft keys 4097: left icon 2 with
    * action 280, right icon 1.
    */
   public static void buildSavedScript() {
      short[] data;
      int length = (data = new short[4 + savedSlots.length * 3]).length;
      // pos starts at -1 because each write pre-increments it.
      byte pos = -1;

      for(byte slot = 0; slot < savedSlots.length; ++slot) {
         data[++pos] = (short)(2063 + savedSlots[slot]);
         data[++pos] = 208;
         data[++pos] = 257;
      }

      data[length - 4] = 10247;
      data[length - 3] = 47;
      data[length - 2] = 4097;
      data[length - 1] = 126;
      loadScript(data, 98, 0);
   }

   /**
    * Builds the load menu as screen 97 with two rows when any progress exists, otherwise one. The
    * rows are text 72 opening screen 21 and text 45 opening screen 22, or just text 45 with action
    * 221. The trailer 8192 gives type 0 centred, title 70, and soft keys 2049: left icon 2 opening
    * screen 1, right icon 1.
    */
   public static void buildLoadScript() {
      int extraRow = 1;
      // There is no progress when there are no saves, or only slot 0 with slot value -1, and the
      // money is zero or less.
      if((savedSlots == null || savedSlots != null && savedSlots[0] == 0 && GamePlay.getSlotValue(0) == -1) && GamePlay.getMoney() <= 0) {
         extraRow = 0;
      }

      short[] data;
      int length = (data = new short[4 + (1 + extraRow) * 3]).length;
      if(extraRow == 1) {
         data[0] = 72;
         data[1] = 21;
         data[2] = 100;
         data[3] = 45;
         data[4] = 22;
         data[5] = 100;
      } else {
         data[0] = 45;
         data[1] = 221;
         data[2] = 100;
      }

      data[length - 4] = 8192;
      data[length - 3] = 70;
      data[length - 2] = 2049;
      data[length - 1] = 126;
      loadScript(data, 97, 0);
   }

   /**
    * Draws the current menu screen. The backdrop comes first, except in states 1 and 2, then the
    * title, then the body chosen by menu type. Screen 1 shows frame 0 of image 75 in place of a
    * title, and the boxed style places its title at the titleY that drawBackdrop has just set.
    */
   public static void drawFrame(Graphics graphics) {
      if(state != 2 && state != 1) {
         drawBackdrop(graphics, frameStyle);
      }

      if(screenId == 1) {
         Engine.drawFrame(graphics, 75, 0, Engine.designWidth >> 1, 3, 17);
      } else if(titleTextId != -1) {
         graphics.setColor(underlineColor);
         if(frameStyle != 1024) {
            Engine.drawText(graphics, 7, titleTextId, centerX, titleTop, 770);
            graphics.fillRect(centerX - (Engine.measureText(7, titleTextId) >> 1), titleTop + Engine.getLineHeight(7), Engine.measureText(7, titleTextId), underlineHeight);
         } else {
            Engine.drawText(graphics, 7, titleTextId, centerX, titleY, 2);
            graphics.fillRect(centerX - (Engine.measureText(7, titleTextId) >> 1), titleY + Engine.getLineHeight(7), Engine.measureText(7, titleTextId), underlineHeight);
         }
      }

      switch(menuType) {
      case 0:
         drawItems(graphics);
         break;
      case 1:
         if(screenId == 41) {
            drawCodedList(graphics);
         } else if(screenId == 45) {
            drawIconList(graphics);
         } else {
            drawPlainList(graphics);
         }
         break;
      case 3:
         drawValueList(graphics);
         break;
      case 7:
         drawDetail(graphics);
         break;
      case 8:
         drawCounter(graphics);
      }

   }

   /**
    * Maps a soft key code to its icon. Codes of 256 or more read index code >> 7, and smaller
    * codes read index code * 2.
    */
   public static int translateCode(int code) {
      return code >= 256?longCodeTable[code >> 7]:shortCodeTable[code << 1];
   }

   /**
    * Keeps sound 0 playing on the listed screens, including 31 to 38, and stops it on every other
    * screen.
    */
   public static void updateMusic() {
      if(1 != screenId && 2 != screenId && 3 != screenId && 8 != screenId && 9 != screenId && 19 != screenId && 97 != screenId && 20 != screenId && 14 != screenId && 5 != screenId && (31 > screenId || 38 < screenId) && 45 != screenId && 41 != screenId && 46 != screenId) {
         Engine.stopSound((byte)0);
      } else {
         Engine.playSound((byte)0, false, true);
      }

   }

   /**
    * Same lookup as translateCode, one slot further along: this is the action run when the key is
    * pressed.
    */
   public static int translateCodeAlt(int code) {
      return code >= 256?longCodeTable[(code >> 7) + 1]:shortCodeTable[(code << 1) + 1];
   }

   /**
    * With swapped soft keys, text ids 347 and 348 become 349 and 350. Ids of 7168 or more return
    * null.
    */
   public static String scriptText(int textId) {
      if(App.swapSoftKeys && (textId == 347 || textId == 348)) {
         textId += 2;
      }

      return textId < 7168?Engine.getText(textId):null;
   }

   /**
    * Advances the current state by one tick. Elapsed time above five frame delays counts as two,
    * so a 400 ms gap with a 50 ms delay becomes 100. States that never refresh lastTime, such as 4
    * and 6, therefore get two frame delays per tick once the gap passes the cap.
    */
   public static void updateMenu() {
      long elapsed = System.currentTimeMillis() - lastTime;
      if(elapsed > (long)(Engine.frameDelay * 5)) {
         elapsed = (long)(Engine.frameDelay * 2);
      }

      // While inactive, lastTime keeps moving, so the first tick after resuming sees a short gap.
      if(!active) {
         lastTime = System.currentTimeMillis();
         return;
      }

      ++frameCount;
      // The sound remembered by pauseRendering is reloaded here, on the update thread.
      if(-1 != pendingSound) {
         Engine.loadSound(pendingSound);
         pendingSound = -1;
      }

      switch(state) {
      case 0:
         // Start-up: 0 shows the loader image and starts the loader thread. 1 loads texts, fonts,
         // menu images and sound once, restores the record and settings, and goes to the sound
         // prompt (state 2) or, with sound locked, to the splash (state 28). States 28 and 23 lead
         // back to 2, which runs the intro until stepIntro finishes; 3 loads the game fonts and
         // data, and 4 opens the title.
         switch(subState) {
         case 0:
            Engine.loadScaledImage(12, 402, 0, 2);
            startThread(1);
            initData();
            subState = 1;
            break;
         case 1:
            if(!ready) {
               loadTexts();
               loadMenuFonts();
               loadMenuData();
               loadSound();
               stopThread();
               lastTime = System.currentTimeMillis();
               ready = true;
            }

            Engine.clearKeys();
            restoreSaved();
            restoreSettings();
            if(App.soundLocked) {
               goTo(28, 28, true);
               break;
            }

            goTo(2, 2, false);
            break;
         case 2:
            Engine.playSound((byte)0, false, false);
            if(stepIntro()) {
               startThread(1);
               subState = 3;
            }
            break;
         case 3:
            loadGameFonts();
            loadHudIcons();
            GamePlay.init();
            savedSlots = GamePlay.getSavedSlots();
            System.gc();
            stopThread();
            Engine.clearKeys();
            subState = 4;
            break;
         case 4:
            Engine.spaceOffset = 2;
            goTo(3, 3, false);
            Engine.playSound((byte)0, false, false);
         }
         return;
      // Sound prompt: an App.soundSetting of Y or N answers it at once. Otherwise screen 0 is
      // shown, and fire moves on to the splash in state 28.
      case 2:
         if(App.soundLocked) {
            setSoftKeys(-1, -1);
            goTo(28, 28, true);
         }

         if(App.soundSetting.equals("Y")) {
            handleKey(107);
            setSoftKeys(-1, -1);
            goTo(28, 28, true);
            return;
         }

         if(App.soundSetting.equals("N")) {
            handleKey(108);
            setSoftKeys(-1, -1);
            goTo(28, 28, true);
            return;
         }

         if(!stateStarted) {
            openScreen(0);
            stateStarted = true;
            ready = true;
         }

         updateInput((int)elapsed);
         if(Engine.consumeChunk((byte)14)) {
            setSoftKeys(-1, -1);
            goTo(28, 28, true);
            return;
         }
         break;
      // Title: the first tick drops the splash sheet and loads the icon images. Chunk 15 frees the
      // title image and opens the main menu in state 4.
      case 3:
         if(!stateStarted) {
            subState = 0;
            startThread(1);
            splashImage = null;
            System.gc();
            loadIconData();
            stopThread();
            ready = true;
            Engine.clearKeys();
            stateStarted = true;
         }

         Engine.playSound((byte)0, false, false);
         if(Engine.consumeChunk((byte)15)) {
            Engine.unloadImage(74);
            System.gc();
            goTo(4, 4, false);
         }

         blinkTimer = (int)((long)blinkTimer + elapsed);
         return;
      // Main menu: entering loads image 75, the logo drawFrame shows on screen 1, and opens screen
      // 1. Input is ignored while the loader thread runs.
      case 4:
         if(!stateStarted) {
            Engine.loadImage(75, 208);
            openScreen(1);
            stateStarted = true;
            ready = true;
         }

         if(!loaderRunning) {
            updateInput((int)elapsed);
            return;
         }
         break;
      case 5:
         resumeGame();
         return;
      // Pause menu: entering empties the stack and opens screen 6. paintState still names the
      // game, so paint draws the game with this menu on top.
      case 6:
         if(!stateStarted) {
            stateStarted = true;
            playing = true;
            clearStack();
            openScreen(6);
            ready = true;
         }

         updateInput((int)elapsed);
         return;
      // Main game: the first tick starts the level and stops any loader thread. Chunk 4 closes the
      // info panel once GamePlay.infoDone is set; chunk 6 pauses unless the soft key on that side
      // shows icon 1.
      case 7:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            GamePlay.start();
            GamePlay.prepareLevel();
            stopThread();
            loading = false;
            Engine.clearKeys();
            stateStarted = true;
            ready = true;
            playing = false;
         } else if(GamePlay.showingInfo && Engine.consumeChunk((byte)4) && GamePlay.infoDone) {
            setSoftKeys(-1, 4);
            GamePlay.showingInfo = false;
            Engine.clearKeys();
            playing = true;
         } else if(Engine.consumeChunk((byte)6) && !GamePlay.showingInfo && (!App.swapSoftKeys?rightSoftKey:leftSoftKey) != 1) {
            pauseAndSave();
         }

         GamePlay.update((int)elapsed);
         return;
      // Minigame states share one pattern. The first tick loads the game under loader mode 2,
      // wraps its instruction text and sets GamePlay.miniGame. Until chunk 4 begins play,
      // GamePlay.updateIntro runs the instruction page; during play chunk 6 pauses and the game
      // updates on every tick.
      case 10:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadBoard();
            MiniGames.resetBoard();
            GamePlay.miniGame = 7;
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(84), false);
            stopThread();
            stateStarted = true;
            ready = true;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.updateBoard((int)elapsed);
            return;
         }
         break;
      case 11:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadGame();
            MiniGames.resetGame();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(91), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 6;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.updateGame((int)elapsed);
            return;
         }
         break;
      case 12:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadCourse();
            MiniGames.resetCourse();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(77), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 4;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.updateCourse((int)elapsed);
            return;
         }
         break;
      case 13:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadShooter();
            MiniGames.resetShooter();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(88), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 5;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.updateShooter((int)elapsed);
            return;
         }
         break;
      // Results after a minigame: the minigame named by savedState is freed and image slot 23 is
      // loaded, and chunk 4 returns to the main menu. For savedState 21 it returns to the menu at
      // once.
      case 14:
         if(!stateStarted) {
            stateStarted = true;
            setSoftKeys(-1, -1);
            GamePlay.setResult((byte)0);
            ready = true;
            switch(savedState) {
            case 10:
               MiniGames.unloadBoard(false);
               break;
            case 11:
               MiniGames.unloadGame(false);
               break;
            case 12:
               MiniGames.unloadCourse(false);
               break;
            case 13:
               MiniGames.unloadShooter(false);
               break;
            case 17:
               MiniGames.unloadSprites(false);
               break;
            case 18:
               MiniGames.unloadIntro(false);
               break;
            case 19:
               ExtraGame.unload(false);
               break;
            case 20:
               MiniGames.unloadBonus(false);
               break;
            case 21:
               MiniGames.unloadMenu(false);
               System.gc();
               Engine.clearKeys();
               goTo(4, 4, true);
               return;
            }

            System.gc();
            Engine.loadScaledImageSlot(23, 508, 0, 5, 3);
         }

         if(Engine.consumeChunk((byte)4)) {
            Engine.clearKeys();
            Engine.unloadImage(23);
            System.gc();
            goTo(4, 4, true);
            return;
         }
         break;
      case 17:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadSprites();
            MiniGames.reset();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(76), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 0;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.update((int)elapsed);
            return;
         }
         break;
      case 18:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadIntro();
            MiniGames.resetIntro();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(78), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 1;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.updateIntro((int)elapsed);
            return;
         }
         break;
      case 19:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            ExtraGame.load();
            ExtraGame.reset();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(74), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 3;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            ExtraGame.update((int)elapsed);
            return;
         }
         break;
      case 20:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadBonus();
            MiniGames.resetBonus();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(75), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 2;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               GamePlay.begin((byte)0);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.updateBonus((int)elapsed);
            return;
         }
         break;
      case 21:
         lastTime = System.currentTimeMillis();
         if(!stateStarted) {
            startThread(2);
            Engine.unloadImage(75);
            MiniGames.loadMenu();
            MiniGames.resetMenu();
            playing = false;
            instructionLines = new Vector();
            Engine.wrapText(instructionLines, 6, areaWidth - (Engine.getWidthOfW(6) << 1), Engine.getText(92), false);
            stopThread();
            stateStarted = true;
            ready = true;
            GamePlay.miniGame = 8;
            setSoftKeys(-1, 1);
            Engine.clearKeys();
         } else if(!playing) {
            if(Engine.consumeChunk((byte)4)) {
               setSoftKeys(-1, 4);
               playing = true;
               // This minigame begins with argument 1, where the others pass 0.
               GamePlay.begin((byte)1);
               Engine.clearKeys();
            } else {
               GamePlay.updateIntro((int)elapsed);
            }
         } else if(Engine.consumeChunk((byte)6)) {
            pauseAndSave();
         }

         if(playing) {
            MiniGames.updateMenu((int)elapsed);
            return;
         }
         break;
      // Splash hold: on entry it sleeps 2 s on this thread, then returns to state 0 at subState 2
      // to run the intro.
      case 23:
         if(!stateStarted) {
            subState = 0;

            try {
               Thread.sleep(2000L);
            } catch (Exception ignored) {
               ;
            }

            stateStarted = true;
            ready = true;
         }

         blinkTimer = 0;
         Engine.spaceOffset = 1;
         Engine.clearKeys();
         Engine.unloadImage(76);
         setScreen(0, 0, 2, true);
         return;
      // Restarts the stack at screen 1. While chunk 4 is active it opens screens 97 and 21 and
      // goes to the main menu.
      case 25:
         if(!stateStarted) {
            stateStarted = true;
            playing = true;
            restartScript(1);
            setSoftKeys(-1, -1);
            ready = true;
            return;
         }

         if(Engine.isChunkActive((byte)4)) {
            Engine.clearKeys();
            openScreen(97);
            openScreen(21);
            goTo(4, 4, true);
            stateStarted = true;
            setSoftKeys(2, 1);
         }
         break;
      // Splash: loads the intro sheet, panel images and more texts, waits 1 s, then moves to state
      // 23.
      case 28:
         if(!stateStarted) {
            subState = 0;
            loadSplash();
            loadPanelData();
            loadMoreTexts();

            try {
               Thread.sleep(1000L);
            } catch (Exception ignored) {
               ;
            }

            stateStarted = true;
            ready = true;
         }

         blinkTimer = 0;
         Engine.spaceOffset = 1;
         Engine.clearKeys();
         goTo(23, 23, true);
         return;
      }

   }

   public static void loadTexts() {
      // Loads text pack 0 from resource 100 plus resourceVariant.
      Engine.loadPack(0, 100 + resourceVariant);
   }

   public static void loadMoreTexts() {
      Engine.loadPack(2, 110 + resourceVariant);
      Engine.loadPack(3, 130 + resourceVariant);
   }

   /**
    * Loads fonts 7 and 6 unchanged, then font 8 as a recoloured copy of resource 157 using the
    * menu colour swaps. clearTransparency first drops any earlier swaps.
    */
   public static void loadMenuFonts() {
      Engine.loadGlyphs(7, 158, 0);
      Engine.loadGlyphs(6, 157, 0);
      GamePlay.lineGap = (short)Engine.scaleY(GamePlay.lineGapBase);
      Engine.clearTransparency();
      Engine.addTransparentColors(menuFontSource, menuFontTarget);
      Engine.loadGlyphs(8, 157, 1);
   }

   /**
    * Loads the game fonts in three colourings from resources 151 and 154: plain as 0 and 3, target
    * A as 1 and 4, target B as 2 and 5. Each swap set replaces the one before, and all six fonts
    * get a spacing of 2.
    */
   public static void loadGameFonts() {
      Engine.loadGlyphs(0, 151, 0);
      Engine.loadGlyphs(3, 154, 0);
      Engine.clearTransparency();
      Engine.addTransparentColors(gameFontSource, gameFontTargetA);
      Engine.loadGlyphs(1, 151, 1);
      Engine.loadGlyphs(4, 154, 1);
      Engine.clearTransparency();
      Engine.addTransparentColors(gameFontSource, gameFontTargetB);
      Engine.loadGlyphs(2, 151, 1);
      Engine.loadGlyphs(5, 154, 1);
      Engine.setGlyphSpacing(2, 2);
      Engine.setGlyphSpacing(0, 2);
      Engine.setGlyphSpacing(1, 2);
      Engine.setGlyphSpacing(5, 2);
      Engine.setGlyphSpacing(3, 2);
      Engine.setGlyphSpacing(4, 2);
   }

   public static void loadMenuData() {
      Engine.loadImage(76, 209);
      Engine.loadScaledImage(10, 172, 0, 8);
      Engine.loadScaledImage(77, 210, 0, 2);
      // Image 78 is a copy of image 77; paint state 2 draws 77 at the left edge and 78 at the
      // right.
      Engine.copyImage(78, 77);
   }

   public static void loadHudIcons() {
      Engine.loadScaledImageSlot(42, 511, 0, 1, 3);
   }

   public static void loadPanelData() {
      Engine.loadScaledImage(57, 403, 0, 2);
      Engine.loadScaledImageSlot(11, 401, 0, 4, 2);
      Engine.loadScaledImage(41, 404, 0, 3);
   }

   public static void loadIconData() {
      Engine.loadImage(75, 208);
      Engine.loadImage(74, 302);
      Engine.loadScaledImage(68, 5001, 0, 2);
      Engine.loadImage(91, 805);
      Engine.copyImage(73, 91);
      Engine.loadImage(96, 5000);
      Engine.copyImage(97, 96);
      Engine.loadScaledImage(64, 513, 0, 4);
      Engine.loadImage(61, 604);
      Engine.copyImage(71, 61);
   }

   public static void loadSound() {
      Engine.loadSound((byte)0);
   }

   /**
    * Stops vibration, saves the state and soft keys, and switches to the pause state 6 while
    * keeping paintState, so the game stays drawn under the pause menu.
    */
   public static void pauseAndSave() {
      Engine.stopVibrate();
      saveState();
      goTo(6, paintState, false);
   }

   public static void saveState() {
      savedState = state;
      savedPaintState = paintState;
      savedLeftKey = leftSoftKey;
      savedRightKey = rightSoftKey;
   }

   /**
    * Writes the record and clears Engine.running; state 5 calls this.
    */
   public static void resumeGame() {
      ready = false;
      writeSaved();
      Engine.running = false;
   }

   /**
    * Draws the view for paintState, then the soft keys unless loading. While the loader thread
    * runs and loading is false, only the loader is drawn: the state 0 background when needed and
    * frame frameCount % 2 of image 12 near the bottom, and only when loaderMode has bit 0 set.
    */
   public static void paint(Graphics graphics) {
      if(!active) {
         return;
      }

      if(loaderRunning && !loading) {
         ++frameCount;
         if((loaderMode & 1) != 0) {
            if(state == 0) {
               if(subState < 2) {
                  graphics.setColor(9744041);
                  graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight);
               } else if(repaintIntro) {
                  drawFadeBackground(graphics);
                  repaintIntro = false;
               }
            }

            graphics.setClip(0, 0, Engine.designWidth, Engine.designHeight);
            Engine.drawFrame(graphics, 12, frameCount % 2, Engine.designWidth >> 1, Engine.designHeight - 5, 33);
         }
         return;
      }

      // Nothing else is drawn until the state's setup sets ready.
      if(!ready) {
         return;
      }

      // The label lets case 26 skip straight to the soft keys when savedState names no minigame.
      screens:
      switch(paintState) {
      case 0:
         switch(subState) {
         case 2:
         case 3:
            drawFadeBackground(graphics);
            break;
         case 4:
            graphics.setColor(0);
            graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight + 20);
         }
         break;
      // Sound prompt: the side images sit at the second row position and switch to frame 1 when
      // row 0 is selected; the menu is drawn over them.
      case 2:
         if(stateStarted) {
            graphics.setColor(9744041);
            graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight);
            Engine.drawFrame(graphics, 77, 0, 0, menuTop + itemSpacing, 20);
            Engine.drawFrame(graphics, 78, 0, Engine.designWidth, menuTop + itemSpacing, 24);
            if(selected == 0) {
               Engine.drawFrame(graphics, 77, 1, Engine.getFrameWidth(77), menuTop + itemSpacing, 20);
               Engine.drawFrame(graphics, 78, 1, Engine.designWidth - Engine.getFrameWidth(77), menuTop + itemSpacing, 24);
            }

            drawFrame(graphics);
         }
         break;
      case 3:
         Engine.drawFrame(graphics, 74, 0, 0, 0, 20);
         // The prompt band and blinking text appear only after setup.
         if(stateStarted) {
            drawGradientRect(graphics, 0, Engine.scaleY(pressKeyY), Engine.designWidth, Engine.scaleY(pressKeyHeight), 5730665, 4422236, (byte)1);
            graphics.setColor(8571349);
            graphics.fillRect(0, Engine.scaleY(pressKeyY) + 1, Engine.designWidth, 1);
            graphics.fillRect(0, Engine.scaleY(pressKeyY + pressKeyHeight) - 2, Engine.designWidth, 1);
            if(blinkTimer % 1000 < 800) {
               Engine.drawText(graphics, 6, 98, Engine.designWidth >> 1, Engine.scaleY(pressKeyY + pressKeyHeight / 2), 514);
            }
         }
         break;
      case 4:
         // Draws the main menu, or the loading view while a slot loads or the game info shows.
         if(!loading && !GamePlay.showingInfo) {
            if(stateStarted) {
               drawFrame(graphics);
            }
            break;
         }

         GamePlay.drawLoading(graphics);
         break;
      case 5:
         if(subState < 4) {
            graphics.setColor(23039);
            graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight + 20);
            drawFadeBackground(graphics);
            break;
         }

         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight + 20);
         break;
      case 6:
         graphics.setColor(0);
         graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight);
         if(stateStarted) {
            drawFrame(graphics);
         }
         break;
      // Game views draw the loading page until play starts, and add the pause menu on top while in
      // state 6.
      case 7:
         if(!loading && !GamePlay.showingInfo) {
            GamePlay.draw(graphics);
         } else {
            GamePlay.drawLoading(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 9:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.drawBoard(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 10:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.drawGame(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 11:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.drawCourse(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 12:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.draw(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 13:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.drawShooter(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 15:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.drawIntro(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 16:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            ExtraGame.draw(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 17:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.drawBonus(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      case 18:
         if(!playing) {
            GamePlay.drawLoading(graphics);
         } else if(stateStarted) {
            MiniGames.drawMenu(graphics);
         }

         if(state == 6) {
            drawFrame(graphics);
         }
         break;
      // Splash hold screen; positions are in scaled design units through drawScaledFrame and
      // drawScaledText.
      case 23:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight);
         Engine.drawScaledFrame(graphics, 76, 0, 250, 250, 3);
         Engine.drawScaledText(graphics, 6, 117, 250, 680, 258);
         Engine.drawScaledText(graphics, 6, 97, 250, 626, 258);
         Engine.drawScaledText(graphics, 6, 116, 250, 572, 258);
         Engine.drawScaledText(graphics, 6, 115, 250, 518, 258);
         break;
      case 24:
         if(stateStarted) {
            if(App.trialFlag.equals("Y")) {
               drawCredits(graphics);
            } else if(GamePlay.endMode == GamePlay.endWin) {
               drawCredits(graphics);
            } else if(GamePlay.endMode == GamePlay.endLose) {
               drawCredits(graphics);
            }
         }
         break;
      // Minigame results: the text id, completion percent and time of the game named by
      // savedState.
      case 26: {
         int textId;
         int percent;
         long time;
         switch(savedState) {
         case 10:
            textId = 34;
            percent = MiniGames.boardPercent;
            time = MiniGames.boardTime;
            break;
         case 11:
            textId = 33;
            percent = MiniGames.gamePercent;
            time = MiniGames.gameTime;
            break;
         case 12:
            textId = 35;
            percent = MiniGames.coursePercent;
            time = MiniGames.courseTime;
            break;
         case 13:
            textId = 36;
            percent = MiniGames.shooterPercent;
            time = MiniGames.shooterTime;
            break;
         case 17:
            textId = 39;
            percent = MiniGames.spritesPercent;
            time = MiniGames.spritesTime;
            break;
         case 18:
            textId = 40;
            percent = MiniGames.introPercent;
            time = MiniGames.introTime;
            break;
         case 19:
            textId = 41;
            percent = ExtraGame.percent;
            time = ExtraGame.time;
            break;
         case 20:
            textId = 42;
            percent = MiniGames.bonusPercent;
            time = MiniGames.bonusTime;
            break;
         default:
            break screens;
         }

         drawTimer(graphics, textId, percent, time);
         break;
      }
      // The splash logo is decoded from a resource on every paint; if that fails the screen stays
      // black.
      case 28:
         graphics.setColor(0);
         graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight);

         try {
            graphics.drawImage(Image.createImage("/glu-splashlogo.png"), Engine.designWidth >> 1, Engine.designHeight >> 1, 3);
         } catch (Exception ignored) {
            ;
         }
      }

      if(!loading) {
         if(leftSoftKey != -1) {
            drawSoftKey(graphics, leftSoftKey, true);
         }

         if(rightSoftKey != -1) {
            drawSoftKey(graphics, rightSoftKey, false);
         }
      }

   }

   /**
    * Draws a soft key icon: values 1, 2, 3 and 4 show frames 0, 2, 1 and 3 of image 10, and any
    * other value draws nothing. The left key is anchored at x 2 and the right at the right edge,
    * both 2 pixels above the bottom.
    */
   public static void drawSoftKey(Graphics graphics, int key, boolean left) {
      if(key == 1) {
         softKeyFrame = 0;
      } else if(key == 4) {
         softKeyFrame = 3;
      } else if(key == 2) {
         softKeyFrame = 2;
      } else {
         if(key != 3) {
            return;
         }

         softKeyFrame = 1;
      }

      if(left) {
         Engine.drawFrame(graphics, 10, softKeyFrame, 2, Engine.designHeight - 2, 36);
      } else {
         Engine.drawFrame(graphics, 10, softKeyFrame, Engine.designWidth, Engine.designHeight - 2, 40);
      }

   }

   /**
    * Switches state and paint state, starting at subState 0.
    */
   public static void goTo(int newState, int newPaintState, boolean readyNow) {
      setScreen(newState, newPaintState, 0, readyNow);
   }

   /**
    * Switches to a state, paint state and subState, where -1 keeps either of the first two. It
    * clears stateStarted and playing so the new state's first tick runs its setup, and readyNow
    * false blanks painting until that setup sets ready. Values go through a byte cast, so they
    * must lie in -128 to 127.
    */
   public static void setScreen(int newState, int newPaintState, int newSubState, boolean readyNow) {
      if(newPaintState != -1) {
         paintState = (short)(byte)newPaintState;
      }

      if(newState != -1) {
         state = (short)(byte)newState;
      }

      ready = readyNow;
      stateStarted = false;
      playing = false;
      subState = (short)newSubState;
      setSoftKeys(leftSoftKey, rightSoftKey);
   }

   /**
    * Re-enables drawing after pauseRendering. In state 0 it marks the intro background for a
    * repaint; otherwise it sleeps 100 ms.
    */
   public static void resumeRendering() {
      if(!active) {
         active = true;
         paused = false;
         Engine.clearKeys();
         if(0 == state) {
            repaintIntro = true;
         } else {
            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
               ;
            }
         }

      }
   }

   /**
    * Stops drawing and all sound, records the sound to reload, and sends a running game or
    * minigame to the pause state through pauseAndSave. In the pause state itself stateStarted is
    * cleared, so the pause menu is rebuilt on resume.
    */
   public static void pauseRendering() {
      if(active) {
         active = false;
         if(!paused) {
            paused = true;
            pendingSound = Engine.getCurrentSound();
         }

         Engine.stopAllSounds();
         Engine.closeAllPlayers();
         Engine.clearKeys();
         if(stateStarted && playing) {
            switch(state) {
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
               pauseAndSave();
            }
         }

         if(6 == state) {
            stateStarted = false;
         }

         System.gc();
      }

   }

   /**
    * Stores the pair, exchanged when App.swapSoftKeys is set so icons appear on the mirrored
    * sides.
    */
   public static void setSoftKeys(int left, int right) {
      if(!App.swapSoftKeys) {
         leftSoftKey = left;
         rightSoftKey = right;
      } else {
         leftSoftKey = right;
         rightSoftKey = left;
      }

   }

   /**
    * Loader loop: flushes the screen every 250 ms while loaderRunning stays set, so paint can show
    * the loader while updateMenu is busy loading.
    */
   public void run() {
      while(loaderRunning) {
         if(active) {
            Engine.flushScreen();
         }

         try {
            Thread.sleep(250L);
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Starts a new thread on each call. The mode's bit 0 decides whether paint animates the loader;
    * each call is meant to be paired with stopThread.
    */
   public static void startThread(int mode) {
      Thread thread = new Thread(App.screen);
      loaderMode = mode;
      loaderRunning = true;
      thread.start();
   }

   /**
    * The loop sees the cleared flag within one 250 ms sleep and ends.
    */
   public static void stopThread() {
      loaderRunning = false;
   }

   /**
    * Reads record 0 in the order writeSaved writes it. Returns true whenever the record opens,
    * even if reading fails part way.
    */
   public static boolean restoreSaved() {
      if(Engine.openRecord(0) != 0) {
         try {
            Engine.resetBufferPos();
            recordTime = Engine.readBufferLong();
            recordCount = Engine.readBufferInt();
            recordScore = Engine.readBufferLong();
            recordName = Engine.readBufferString();
         } catch (Exception ignored) {
            ;
         }

         return true;
      }

      return false;
   }

   public static void writeSaved() {
      // Nothing is written until a name has been restored.
      if(recordName != null) {
         Engine.resetBufferPos();
         Engine.writeBufferLong(recordTime);
         Engine.writeBufferInt(recordCount);
         Engine.writeBufferLong(recordScore);
         Engine.writeBufferString(recordName);
         Engine.saveBuffer(0);
      }

   }

   /**
    * Reads record 6 as the vibration flag, sound flag and volume byte, the order saveSettings
    * writes them.
    */
   public static boolean restoreSettings() {
      if(Engine.openRecord(6) != 0) {
         Engine.resetBufferPos();
         Engine.setVibrationEnabled(Engine.readBufferBoolean());
         Engine.setSoundEnabled(Engine.readBufferBoolean());
         Engine.setSoundVolume(Engine.readBufferByte());
         return true;
      }

      return false;
   }

   public static void saveSettings() {
      Engine.resetBufferPos();
      Engine.writeBufferBoolean(Engine.isVibrationEnabled());
      Engine.writeBufferBoolean(Engine.isSoundEnabled());
      Engine.writeBufferUnsignedByte(Engine.getSoundVolume());
      Engine.saveBuffer(6);
   }

   /**
    * Loads the intro sheet and puts the pieces at their off-screen starting positions.
    */
   public static void loadSplash() {
      splashImage = Engine.loadImageFromRes(301, 0);
      setIntroMode((byte)0);
   }

   /**
    * Draws the intro: a solid fill, then five pieces clipped from the sheet once it is loaded.
    * Each piece clips to its own rectangle and draws the whole sheet offset so the wanted part
    * falls inside; piece 3 draws the sheet 24 higher, showing sheet rows 24 to 56.
    */
   public static void drawFadeBackground(Graphics graphics) {
      graphics.setColor(6987153);
      graphics.fillRect(0, 0, Engine.designWidth, Engine.designHeight + 20);
      if(splashImage != null) {
         graphics.setClip(84, piece1Y, 31, 24);
         graphics.drawImage(splashImage, 84, piece1Y, 20);
         graphics.setClip(65, piece2Y, 31, 47);
         graphics.drawImage(splashImage, 33, piece2Y, 20);
         graphics.setClip(64, piece3Y, 31, 33);
         graphics.drawImage(splashImage, 64, piece3Y - 24, 20);
         graphics.setClip(piece4X, piece4Y, 76, 24);
         graphics.drawImage(splashImage, piece4X, piece4Y - 57, 20);
         graphics.setClip(piece5X, piece5Y, 72, 21);
         graphics.drawImage(splashImage, piece5X, piece5Y - 81, 20);
      }

   }

   /**
    * Mode 0 places the pieces off screen so they can slide in; modes 1 and 2 start from their
    * resting positions. Each mode restarts at step 0.
    */
   public static void setIntroMode(byte mode) {
      introMode = mode;
      switch(introMode) {
      case 0:
         piece1Y = -24;
         piece2Y = -47;
         piece3Y = -33;
         piece4X = -76;
         piece4Y = 122;
         piece5X = Engine.designWidth;
         piece5Y = 143;
         break;
      case 1:
      case 2:
         piece1Y = 90;
         piece2Y = 69;
         piece3Y = 55;
         piece4X = 33;
         piece4Y = 122;
         piece5X = 69;
         piece5Y = 143;
      }

      introStep = 0;
   }

   // pieces start moving one after another; the cases fall through on purpose
   public static boolean stepIntro() {
      // Each call moves the active pieces 16 pixels, or 19 in mode 2. In mode 0, piece 1 moves
      // alone until it passes y 45, then piece 2 joins, and so on. From y -24 piece 1 reaches 56
      // on the fifth call and starts step 1; pieces stop at their resting positions, and done is
      // reported once piece 5 reaches x 69.
      boolean done = false;
      switch(introMode) {
      case 0:
         switch(introStep) {
         case 0:
            break;
         case 4:
            piece5X -= 16;
            if(piece5X <= 69) {
               piece5X = 69;
               done = true;
            }
         case 3:
            piece4X += 16;
            if(piece4X >= 33) {
               piece4X = 33;
            } else if(introStep == 3 && piece4X >= 17) {
               introStep = 4;
            }
         case 2:
            piece3Y += 16;
            if(piece3Y >= 55) {
               piece3Y = 55;
            } else if(introStep == 2 && piece3Y >= 26) {
               introStep = 3;
            }
         case 1:
            piece2Y += 16;
            if(piece2Y >= 69) {
               piece2Y = 69;
            } else if(introStep == 1 && piece2Y >= 35) {
               introStep = 2;
            }
            break;
         default:
            return done;
         }

         piece1Y += 16;
         if(piece1Y >= 90) {
            piece1Y = 90;
            break;
         }

         if(introStep == 0 && piece1Y >= 45) {
            introStep = 1;
         }
         break;
      case 1:
         switch(introStep) {
         case 0:
            break;
         case 4:
            piece1Y -= 16;
            if(piece1Y < -24) {
               done = true;
            }
         case 3:
            piece2Y -= 16;
            if(piece2Y <= 35 && introStep == 3) {
               introStep = 4;
            }
         case 2:
            piece3Y -= 16;
            if(piece3Y <= 26 && introStep == 2) {
               introStep = 3;
            }
         case 1:
            piece4X -= 16;
            if(piece4X <= 33 && introStep == 1) {
               introStep = 2;
            }
            break;
         default:
            return done;
         }

         piece5X += 16;
         // Piece 5 must pass halfway between x 69 and the design width before the other pieces
         // start moving.
         if(piece5X > Engine.designWidth + 69 >> 1 && introStep == 0) {
            introStep = 1;
         }
         break;
      case 2:
         switch(introStep) {
         case 0:
            break;
         case 4:
            piece3Y += 19;
            if(piece3Y > Engine.designHeight + 20) {
               done = true;
            }
         case 3:
            piece2Y += 19;
            if(piece2Y >= 100 && introStep == 3) {
               introStep = 4;
            }
         case 2:
            piece1Y += 19;
            if(piece1Y >= 120 && introStep == 2) {
               introStep = 3;
            }
         case 1:
            piece4Y += 19;
            if(piece4Y >= 140 && introStep == 1) {
               introStep = 2;
            }
            break;
         default:
            return done;
         }

         piece5Y += 19;
         if(piece5Y >= Engine.designHeight + 20 && introStep == 0) {
            introStep = 1;
         }
      }

      return done;
   }

   /**
    * Credits page: the title between two 2-pixel rules, one line per entry of
    * GamePlay.creditLines, the trial text after them when App.trialFlag is Y, and the footer keys.
    */
   public static void drawCredits(Graphics graphics) {
      GamePlay.drawPanelBackground(graphics, false);
      Engine.drawText(graphics, 7, 316, Engine.designWidth >> 1, GamePlay.headerY + GamePlay.headerOffset, 514);
      graphics.fillRect(Engine.designWidth - Engine.measureText(7, 316) >> 1, GamePlay.headerY + GamePlay.headerOffset - (Engine.getLineHeight(6) >> 1) - 2, Engine.measureText(7, 316), 2);
      graphics.fillRect(Engine.designWidth - Engine.measureText(7, 316) >> 1, GamePlay.headerY + GamePlay.headerOffset + (Engine.getLineHeight(6) >> 1) + 2, Engine.measureText(7, 316), 2);

      int line;
      for(line = 0; line < GamePlay.creditLines.size(); ++line) {
         Engine.drawString(graphics, 6, (String)GamePlay.creditLines.elementAt(line), Engine.designWidth >> 1, GamePlay.listY + line * (Engine.getLineHeight(6) + GamePlay.lineGap), 514);
      }

      if(App.trialFlag.equals("Y")) {
         Engine.drawString(graphics, 6, App.trialText, Engine.designWidth >> 1, GamePlay.listY + line * (Engine.getLineHeight(6) + GamePlay.lineGap), 514);
      }

      GamePlay.drawSoftKeys(graphics, '0', -1, -1, '5', 0, 93, '0', -1, Engine.designWidth >> 1, GamePlay.footerY);
   }

   /**
    * Minigame result page: the time as minutes and zero-padded seconds (125000 ms shows as "2:05")
    * and the percent, under title text 119 and the game's name.
    */
   public static void drawTimer(Graphics graphics, int textId, int percent, long millis) {
      long seconds = millis / 1000L;
      String clock = "" + seconds / 60L + ":" + (seconds % 60L < 10L?"0":"") + seconds % 60L;
      GamePlay.drawPanelBackground(graphics, false);
      graphics.fillRect(Engine.designWidth - Engine.measureText(7, 119) >> 1, GamePlay.headerY + GamePlay.headerOffset - (Engine.getLineHeight(6) >> 1) - 3, Engine.measureText(7, 119), 2);
      graphics.fillRect(Engine.designWidth - Engine.measureText(7, 119) >> 1, GamePlay.headerY + GamePlay.headerOffset + (Engine.getLineHeight(6) >> 1) + 1, Engine.measureText(7, 119), 2);
      Engine.drawText(graphics, 7, 119, Engine.designWidth >> 1, GamePlay.headerY + GamePlay.headerOffset, 514);
      Engine.drawText(graphics, 7, textId, Engine.designWidth >> 1, GamePlay.subtitleY, 514);
      graphics.fillRect(Engine.designWidth / 2 - Engine.measureText(7, textId) / 2 - 2, GamePlay.subtitleY + (Engine.getLineHeight(6) >> 1) + 3, Engine.measureText(7, textId) + 4, 1);
      Engine.drawText(graphics, 6, 120, Engine.designWidth >> 1, GamePlay.statsY, 514);
      Engine.drawString(graphics, 6, clock + "", Engine.designWidth >> 1, GamePlay.statsY + Engine.getLineHeight(6), 514);
      Engine.drawText(graphics, 6, 121, Engine.designWidth >> 1, GamePlay.statsY + 2 * Engine.getLineHeight(6), 514);
      Engine.drawString(graphics, 6, percent + "%", Engine.designWidth >> 1, GamePlay.statsY + 3 * Engine.getLineHeight(6), 514);
      GamePlay.drawSoftKeys(graphics, '0', -1, -1, '5', 0, 93, '0', -1, Engine.designWidth >> 1, GamePlay.footerY);
   }

   // direction 1 fades left to right, 2 top to bottom, anything else fills solid
   public static void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, byte direction) {
      // A zero width or height draws nothing, which also keeps gradientSteps from being 0 in the
      // divisions.
      if(0 != height && 0 != width) {
         if(1 == direction) {
            gradientPos = x;
            gradientSteps = width;
         } else {
            if(2 != direction) {
               graphics.setColor(fromColor);
               graphics.fillRect(x, y, width, height);
               return;
            }

            gradientPos = y;
            gradientSteps = height;
         }

         // Channels use 8 fractional bits so small steps accumulate. Red from 0 to 255 over 10
         // steps starts at 0 with a step of 6528, and the last strip is 58752 >> 8 = 229, so the
         // end colour itself is not reached.
         gradientRed = (fromColor & 16711680) >> 16 << 8;
         gradientRedStep = (((toColor & 16711680) >> 16 << 8) - gradientRed) / gradientSteps;
         gradientGreen = (fromColor & '\uff00') >> 8 << 8;
         gradientGreenStep = (((toColor & '\uff00') >> 8 << 8) - gradientGreen) / gradientSteps;
         gradientBlue = (fromColor & 255) << 8;
         gradientBlueStep = (((toColor & 255) << 8) - gradientBlue) / gradientSteps;

         for(int step = 0; step < gradientSteps; ++step) {
            // One 1-pixel strip per step: vertical strips for direction 1, horizontal strips for
            // direction 2.
            graphics.setColor(gradientRed >> 8, gradientGreen >> 8, gradientBlue >> 8);
            if(1 == direction) {
               graphics.fillRect(gradientPos, y, 1, height);
            } else {
               graphics.fillRect(x, gradientPos, width, 1);
            }

            gradientRed += gradientRedStep;
            gradientGreen += gradientGreenStep;
            gradientBlue += gradientBlueStep;
            ++gradientPos;
         }

      }
   }
}
