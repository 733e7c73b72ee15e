/*
 * Runs the game's screen flow: updateFrame steps a state machine once per frame, and paint draws
 * whatever currentRenderState selects. Menus are built from packed short arrays that openScreen
 * reads. In list layouts each item is a triple of text id, value action and select action, and the
 * last four values pack the layout, title, soft keys and font bits. setItems unpacks these into
 * shared static fields, which the draw methods and handleNavigation then read. Actions pass
 * through handleKeyCode, which opens screens, changes settings or calls setScreen; a stack of
 * (screen, selection) pairs lets popNavState go back.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu implements Runnable {

    public static int popupTitleY;
    /**
     * Each palette has three rows. Row 0 is the body's vertical gradient pair, row 1 the inner
     * highlight pair, and row 2 three edge colors. drawBevelBox chooses a palette through
     * currentPalette.
     */
    private static final int[][] palettePanel;
    private static final int[][] paletteSelected;
    private static final int[][] paletteDisabled;
    private static int[][] currentPalette;
    public static final short sliderSelectorHalfWidth;
    public static final short listSelectorHalfWidth;
    public static int listTopMargin;
    /**
     * Holds (label, action) pairs for soft-key codes of 256 and up, indexed by getSoftKeyLabel and
     * getSoftKeyAction.
     */
    public static short[] primaryItemCodes;
    /**
     * Holds (label, action) pairs for soft-key codes below 256, at index code*2.
     */
    public static short[] secondaryItemCodes;
    /**
     * The item array of the screen opened last. When openScreen is given a screen number of 80 or
     * more it reads nothing and shows this array again.
     */
    public static short[] filteredItemCodes;
    /**
     * Milliseconds until a held up or down key moves the selection again. A fresh press sets it to
     * 300, and each repeat in list layout 0 sets it to 100.
     */
    public static int repeatDelay;
    public static int titleUnderlineColor;
    public static int titleUnderlineHeight;
    public static int selectorHalfWidth;
    public static boolean useSmallFont;
    public static short screenType;
    public static short[] itemData;
    /**
     * In text layout 1 this is the first wrapped line shown, not a highlighted row.
     */
    public static int selectedIndex;
    public static short layoutType;
    public static int itemCount;
    public static short leftSoftKeyCode;
    public static short rightSoftKeyCode;
    public static short selectionStyle;
    public static short itemAlignment;
    public static int scrollBaseX;
    public static short titleTextId;
    public static int visibleRows;
    public static int firstVisibleIndex;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int contentY;
    public static int contentHeight;
    public static int contentTotalHeight;
    public static int textCenterX;
    public static int fontId;
    public static int fontIdSecondary;
    public static int fontIdThird;
    public static int lineHeight;
    public static int rowHeight;
    public static int padHeight;
    /**
     * Each of these arrow timers works the same way: 0 hides the arrow, 1 shows it, and a larger
     * value counts down once per paint until it reaches 1. A move sets the value to 3, which hides
     * the arrow for two paints.
     */
    public static int scrollArrowUpTimer;
    public static int scrollArrowDownTimer;
    public static int leftArrowTimer;
    public static int rightArrowTimer;
    public static boolean showScrollBar;
    public static boolean scrollBarInverted;
    public static Vector itemTextList;
    /**
     * Pairs of (screenType, selectedIndex), with navStackTop pointing at the screen slot of the
     * top pair. The value -2 means the stack is empty.
     */
    public static short[] navStack;
    public static short navStackTop;
    public static String hintText;
    public static short frameCounter;
    public static short titleY;
    public static short listStartY;
    public static short itemsTopY;
    public static short upArrowY;
    public static short rowStepY;
    public static short downArrowY;
    public static short leftArrowX;
    public static short rightArrowX;
    public static short rowSpacingExtra;
    public static boolean running;
    public static short currentState;
    public static short currentRenderState;
    public static int savedState;
    public static int savedRenderState;
    public static int savedSoftKeyLeft;
    public static int savedSoftKeyRight;
    public static boolean stateInitialized;
    public static boolean needsRedraw;
    public static boolean stateActive;
    public static int tickCount;
    public static long lastTickMillis;
    /**
     * Step within the current state. In startup state 0 it orders loading, the splash, the pause
     * and the title.
     */
    public static short subState;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static boolean pendingRedrawClear;
    public static Random random;
    public static int elapsedMillis;
    public static boolean paused;
    public static boolean pauseSoundSaved;
    /**
     * Sound id to reload on the next frame after a resume. The value -1 means there is none.
     */
    public static byte pendingSoundId;
    public static int barTopY;
    public static int barHeight;
    public static Vector menuItems;
    public static int[] titleColors;
    public static int[] warningColors;
    public static int softKeyFrame;
    public static byte languageIndex;
    /**
     * Bit 0 set means paint shows the loading spinner while loadingThreadRunning is true.
     */
    public static int loadingTask;
    public static boolean loadingThreadRunning;
    public static Image splashImage;
    /**
     * The gradient fields are scratch values for drawGradient, with the colour channels held in
     * 8.8 fixed point.
     */
    public static int gradientStart;
    public static int gradientSteps;
    public static int gradientR;
    public static int gradientDeltaR;
    public static int gradientG;
    public static int gradientDeltaG;
    public static int gradientB;
    public static int gradientDeltaB;

    static {
        softKeyLeft = -1;
        softKeyRight = -1;
        pendingRedrawClear = false;
        random = new Random();
        pauseSoundSaved = false;
        // -1 means no sound is waiting to be reloaded.
        pendingSoundId = -1;
        barTopY = 615;
        barHeight = 91;
        titleColors = (new int[]{
                16777215, 2105397, 14737632, 12632256, 8684676, 5526612
        });
        warningColors = (new int[]{
                16777215, 13041664, 16769248, 16758464, 16745604, 16733268
        });
        languageIndex = 0;
        // Top margin is the second letterSpacing entry plus 4 pixels. The centring code halves it
        // to get scrollBaseX.
        listTopMargin = GameView.letterSpacing[1] + 4;
        primaryItemCodes = (new short[]{
                -1, 100, 2, 112, 2, 243, 2, 249, 2, 171, 
                3, 165, 2, 220, 2, 1, 2, 101, 2, 102, 
                2, 104, 2, 110
        });
        secondaryItemCodes = (new short[]{
                -1, 100, 1, 106, 1, 123, 1, 124, 1, 110, 
                1, 131, 1, 144, 4, 151, 1, 220, 1, 153, 
                1, 145, 1, 158, 4, 134
        });
        titleUnderlineColor = 8617367;
        titleUnderlineHeight = 1;
        selectorHalfWidth = 0;
        useSmallFont = true;
        popupTitleY = 7;
        palettePanel = (new int[][]{
            {
                8373183, 7452088
            }, {
                9819862, 12181975
            }, {
                4876673, 1461097, 207649
            }
        });
        paletteSelected = (new int[][]{
            {
                13433586, 13171442
            }, {
                14154482, 14285554
            }, {
                8559278, 1461097, 207649
            }
        });
        paletteDisabled = (new int[][]{
            {
                9348002, 8755866
            }, {
                10860728, 12174786
            }, {
                5660519, 3227977, 207649
            }
        });
        // Half widths of the selection underline: 13 pixels in from each screen edge for slider
        // rows and 24 for plain lists. For example, a 240-pixel screen gives 107 and 96.
        sliderSelectorHalfWidth = (short)((GameView.screenWidth >> 1) - 13);
        listSelectorHalfWidth = (short)((GameView.screenWidth >> 1) - 24);
        running = true;
        // Startup begins in state 0, render state 0, with drawing off until the loading steps turn
        // it on.
        setScreen(0, 0, false);
        ItemRenderer.headerY = (short)ScreenUtil.scaleY(ItemRenderer.menuTop);
        ItemRenderer.headerHeight = (short)ScreenUtil.scaleY(ItemRenderer.rowSpacing);
        ItemRenderer.dividerY = (short)(ScreenUtil.scaleY(ItemRenderer.barWidth) - 2);
        // Splits the scaled span from headerY down to the bar into three row steps, plus one
        // pixel.
        ItemRenderer.rowStep = (short)((ScreenUtil.scaleY(ItemRenderer.barWidth) - ItemRenderer.headerY) / 3 + 1);
        ItemRenderer.columnStep = (short)(GameView.screenWidth / 7);
        ItemRenderer.titleTextY = (short)ScreenUtil.scaleY(ItemRenderer.maxHeight);
        ItemRenderer.labelRowY = (short)ScreenUtil.scaleY(ItemRenderer.panelY);
        ItemRenderer.listTop = (short)ScreenUtil.scaleY(ItemRenderer.panelHeight);
        ItemRenderer.listBottom = (short)ScreenUtil.scaleY(ItemRenderer.shadowOffset);
    }

    public GameMenu() {
    }

    /**
     * Style 1024 draws a framed popup sized to the visible rows. Any other style clears the whole
     * screen and puts the title at y 10.
     */
    public static void drawPopupFrame(Graphics g, int style) {
        switch(style) {
        case 1024: 
            int rows = itemCount;
            if(rows > visibleRows)
                rows = visibleRows;
            // The frame is 18 pixels per row plus 47 pixels of border and title. For example, 4
            // rows give 119 pixels, and on a 320-pixel screen the frame top is (303 - 119) / 2 =
            // 92.
            int frameHeight = (rows * 18 + 32) + 15;
            int frameTop = ((GameView.screenHeight - 17) - frameHeight) / 2;
            popupTitleY = frameTop + 7;
            int rowX = (GameView.screenWidth - 122) / 2;
            // Draws the frame body as a horizontal gradient, then two outline lines and two thin
            // gradient bands at the top and bottom edges.
            drawGradient(g, 0, frameTop, GameView.screenWidth, frameHeight, 6252147, 5010536, (byte)1);
            g.setColor(2963582);
            g.drawLine(0, frameTop, GameView.screenWidth, frameTop);
            g.drawLine(0, frameTop + frameHeight, GameView.screenWidth, frameTop + frameHeight);
            g.setColor(0);
            g.drawLine(0, frameTop + 1, GameView.screenWidth, frameTop + 1);
            g.drawLine(0, (frameTop + frameHeight) - 1, GameView.screenWidth, (frameTop + frameHeight) - 1);
            drawGradient(g, 0, frameTop + 4, GameView.screenWidth, 2, 9610948, 7583915, (byte)1);
            drawGradient(g, 0, (frameTop + frameHeight) - 5, GameView.screenWidth, 2, 9610948, 7583915, (byte)1);
            // Row boxes are 122 pixels wide, centred, and 17 pixels high. The first starts 30
            // pixels below the frame top and each following row is 19 pixels lower.
            int rowY = frameTop + 30;
            for(int index = firstVisibleIndex; index < itemCount && index < firstVisibleIndex + visibleRows; index++) {
                // hidden options take no row
                if(App.noSound && screenType == 5 && index == 1)
                    continue;
                if(App.noVibration && screenType == 5 && index == 3)
                    continue;
                // The selected row uses the raised palette and all other rows use the plain panel
                // palette.
                if(index == selectedIndex)
                    drawBevelBox(g, rowX, rowY, 122, 17, (byte)1);
                else
                    drawBevelBox(g, rowX, rowY, 122, 17, (byte)0);
                rowY += 19;
            }

            // Returns early so the full-screen fill after the switch does not paint over the
            // popup.
            return;

        default:
            popupTitleY = 10;
            break;
        }
        g.setColor(9744041);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    private static void drawScrollBar(Graphics g) {
        if(showScrollBar) {
            // Both sizes are scaled to the content height. The thumb length is
            // visibleRows*contentHeight/itemCount. For example, 5 of 20 rows in 100 pixels give a
            // 25-pixel thumb, and firstVisibleIndex 8 gives an offset of 40.
            int thumbLength = (((visibleRows * 100) * contentHeight) / itemCount) / 100;
            int thumbOffset = (((firstVisibleIndex * 100) * contentHeight) / itemCount) / 100;
            // Inverted mode pins the thumb to the bottom of the track.
            if(scrollBarInverted)
                thumbOffset = contentHeight - thumbLength;
            g.setColor(3098477);
            g.fillRect(GameView.screenWidth - 4, contentY, 5, contentHeight);
            g.setColor(0xffffff);
            g.fillRect(GameView.screenWidth - 4, contentY + thumbOffset, 3, thumbLength);
            g.setColor(0);
            g.drawRect(GameView.screenWidth - 5, contentY, 4, contentHeight - 1);
        }
    }

    /**
     * Types 0, 1 and 2 choose the panel, selected and disabled palettes. Any other type reuses
     * whichever palette was chosen last, because currentPalette is shared.
     */
    private static void drawBevelBox(Graphics g, int x, int y, int w, int h, byte type) {
        switch(type) {
        case 0: 
            currentPalette = palettePanel;
            break;
        case 1: 
            currentPalette = paletteSelected;
            break;
        case 2: 
            currentPalette = paletteDisabled;
            break;
        default:
            break;
        }
        // Draws the outer edges first, then the one-pixel highlight gradients along the top and
        // right, then fills the inside with a vertical gradient.
        g.setColor(currentPalette[2][0]);
        g.drawLine(x, y, (x + w) - 1, y);
        g.drawLine((x + w) - 1, y, (x + w) - 1, (y + h) - 1);
        g.setColor(currentPalette[2][1]);
        g.drawLine(x, y + 1, x, (y + h) - 2);
        g.drawLine(x + 1, y + h, (x + w) - 2, y + h);
        g.drawLine(x, (y + h) - 1, (x + w) - 1, (y + h) - 1);
        g.setColor(currentPalette[2][2]);
        g.drawLine(x, (y + h) - 1, (x + w) - 4, (y + h) - 1);
        drawGradient(g, x + 1, y + 1, w - 2, 1, currentPalette[1][0], currentPalette[1][1], (byte)1);
        drawGradient(g, (x + w) - 2, y + 1, 1, h - 2, currentPalette[1][1], currentPalette[1][0], (byte)1);
        drawGradient(g, x + 1, y + 2, w - 3, h - 3, currentPalette[0][0], currentPalette[0][1], (byte)2);
    }

    /**
     * No scroll arrows are drawn in the pause menu (state 6).
     */
    private static void drawScrollArrows(Graphics g) {
        if(currentState == 6)
            return;
        if(scrollArrowDownTimer == 1) {
            // The down arrow appears only while rows remain below the window. The up arrow below
            // appears only while rows are hidden above it.
            if(firstVisibleIndex + visibleRows < itemCount)
                GameView.drawFrame(g, 1, 7, textCenterX, downArrowY, 17);
        } else
        if(scrollArrowDownTimer > 1)
            scrollArrowDownTimer--;
        if(scrollArrowUpTimer == 1) {
            if(firstVisibleIndex > 0)
                GameView.drawFrame(g, 1, 6, textCenterX, upArrowY, 17);
        } else
        if(scrollArrowUpTimer > 1)
            scrollArrowUpTimer--;
    }

    /**
     * Each arrow is drawn at its flank of a label of width labelWidth centred on centerX, moved by
     * the scaled offsets leftArrowX and rightArrowX that setItems chooses.
     */
    private static void drawSideArrows(Graphics g, int labelWidth, int centerX, int y) {
        if(leftArrowTimer == 1) {
            if(currentState == 6)
                GameView.drawFrame(g, 1, 4, ((centerX - (labelWidth >> 1)) + leftArrowX) - 2, y, 20);
            else
                GameView.drawFrame(g, 1, 4, (centerX - (labelWidth >> 1)) + leftArrowX, y, 20);
        } else
        if(leftArrowTimer > 1)
            leftArrowTimer--;
        if(rightArrowTimer == 1) {
            if(currentState == 6) {
                GameView.drawFrame(g, 1, 5, ((centerX + (labelWidth >> 1)) + rightArrowX) - 2, y, 20);
            } else {
                GameView.drawFrame(g, 1, 5, ((centerX + (labelWidth >> 1)) + rightArrowX) - 2, y, 20);
            }
        } else
        if(rightArrowTimer > 1)
            rightArrowTimer--;
    }

    public static void drawItemList(Graphics g) {
        // Screens other than 0 start just below contentY. Screen 0 starts at the scaled fixed y
        // itemsTopY.
        int y = screenType != 0 ? contentY + 4 : itemsTopY;
        for(int index = firstVisibleIndex; index < itemCount && index < firstVisibleIndex + visibleRows; index++) {
            String s = getItemText(itemData[index * 3]);
            // The selected row is drawn in font 1 unless the popup style 1024 is in use. Alignment
            // 16384 puts text at x 16 and anything else centres it on textCenterX.
            if(index == selectedIndex && selectionStyle != 1024) {
                GameView.drawText(g, 1, s, itemAlignment == 16384 ? 16 : textCenterX, y, itemAlignment == 16384 ? 0 : 2);
            } else
            if(currentState == 6) {
                GameView.drawText(g, fontId, s, itemAlignment == 16384 ? 16 : textCenterX, y + 1, itemAlignment == 16384 ? 0 : 2);
            } else {
                GameView.drawText(g, fontId, s, itemAlignment == 16384 ? 16 : textCenterX, y, itemAlignment == 16384 ? 0 : 2);
            }
            // Under the selected row a fading underline is drawn one line-spacing below the text.
            // It is a fixed 40 pixels wide in state 2 and 72 in state 1; otherwise it is sized to
            // the text.
            if(index == selectedIndex) {
                if(currentState == 2) {
                    drawGradient(g, (GameView.screenWidth >> 1) - 20, y + (GameView.getLineSpacing(fontId) - 1), 10, 2, 9744041, 13041664, (byte)1);
                    g.fillRect((GameView.screenWidth >> 1) - 20 + 10, y + (GameView.getLineSpacing(fontId) - 1), 20, 2);
                    drawGradient(g, ((GameView.screenWidth >> 1) + 20) - 10, y + (GameView.getLineSpacing(fontId) - 1), 10, 2, 13041664, 9744041, (byte)1);
                } else
                if(currentState == 1) {
                    drawGradient(g, (GameView.screenWidth >> 1) - 36, y + (GameView.getLineSpacing(fontId) - 1), 10, 2, 9744041, 13041664, (byte)1);
                    g.fillRect(((GameView.screenWidth >> 1) - 36) + 10, y + (GameView.getLineSpacing(fontId) - 1), 52, 2);
                    drawGradient(g, ((GameView.screenWidth >> 1) + 36) - 10, y + (GameView.getLineSpacing(fontId) - 1), 10, 2, 13041664, 9744041, (byte)1);
                } else {
                    if(currentState != 6)
                        selectorHalfWidth = GameView.measureText(fontId, s) + 20 >> 1;
                    drawGradient(g, (GameView.screenWidth >> 1) - selectorHalfWidth, y + (GameView.getLineSpacing(fontId) - 1), 20, 2, 9744041, 13041664, (byte)1);
                    g.fillRect(((GameView.screenWidth >> 1) - selectorHalfWidth) + 10, y + (GameView.getLineSpacing(fontId) - 1), 2 * (selectorHalfWidth - 10), 2);
                    drawGradient(g, ((GameView.screenWidth >> 1) + selectorHalfWidth) - 20, y + (GameView.getLineSpacing(fontId) - 1), 20, 2, 13041664, 9744041, (byte)1);
                }
            }
            // The pause menu spaces rows by the line height plus a scaled gap, while other menus
            // use the scaled fixed step rowStepY.
            if(currentState == 6) {
                y += lineHeight + rowSpacingExtra;
            } else {
                y += rowStepY;
            }
        }

        drawScrollArrows(g);
        drawScrollBar(g);
    }

    /**
     * Draws label and value rows. When sound or vibration is unavailable it steps past the hidden
     * rows by moving both index and selectedIndex forward, then undoes the selectedIndex changes
     * after the loop, so the highlight stays lined up with what is drawn.
     */
    public static void drawSliderList(Graphics g) {
        int y = contentY + 5;
        for(int index = firstVisibleIndex; index < itemCount && index < firstVisibleIndex + visibleRows; index++) {
            if(App.noSound && screenType == 4 && index == 0) {
                index++;
                selectedIndex++;
            }
            if(App.noVibration && index == 2 && screenType == 5) {
                index++;
                selectedIndex++;
            }
            if(App.noVibration && screenType == 4 && index == 1) {
                index++;
                selectedIndex++;
            }
            // runs the row's value action, which refreshes hintText
            handleKey(itemData[index * 3 + 1]);
            // When sound is unavailable, rows at y 76 or 115 are moved to 58 and 93.
            if(index == selectedIndex) {
                if(App.noSound && y == 76)
                    y = 58;
                if(App.noSound && y == 115)
                    y = 93;
                drawGradient(g, (GameView.screenWidth >> 1) - selectorHalfWidth, y + (GameView.getLineSpacing(fontId) - 1), 20, 2, 9744041, 13041664, (byte)1);
                g.fillRect(((GameView.screenWidth >> 1) - selectorHalfWidth) + 20, y + (GameView.getLineSpacing(fontId) - 1), 2 * (selectorHalfWidth - 20), 2);
                drawGradient(g, ((GameView.screenWidth >> 1) + selectorHalfWidth) - 20, y + (GameView.getLineSpacing(fontId) - 1), 20, 2, 13041664, 9744041, (byte)1);
                if(hintText != null) {
                    // The side arrows are centred on the right-aligned value text, so they frame
                    // the value rather than the label.
                    int hintWidth = GameView.measureText(fontId, hintText);
                    if(useSmallFont);
                    drawSideArrows(g, hintWidth, ((viewX + viewWidth) - 15) - (hintWidth >> 1) - 1 - 1, y);
                }
            }
            // Sound row 1 of screen 5 takes no text when sound is unavailable.
            if(!App.noSound || screenType != 5 || index != 1) {
                if(App.noSound && y == 76)
                    y = 58;
                if(App.noSound && y == 115)
                    y = 93;
                GameView.drawText(g, fontId, getItemText(itemData[index * 3]), viewX + 15, y, 0);
                if(hintText != null) {
                    if(useSmallFont);
                    GameView.drawText(g, fontId, hintText, (viewX + viewWidth) - 15 - 1, y, 1);
                }
            }
            if(currentState == 6) {
                y += lineHeight + rowSpacingExtra;
            } else {
                y += rowStepY;
            }
        }

        drawScrollArrows(g);
        // Takes back the selectedIndex steps made inside the loop for the skipped rows.
        if(App.noSound && screenType == 4)
            selectedIndex--;
        if(App.noVibration && (screenType == 5 || screenType == 4))
            selectedIndex--;
    }

    /**
     * Draws wrapped text lines starting at selectedIndex, which this layout uses as the scroll
     * position. Each line takes rowHeight + 2 pixels.
     */
    public static void drawStringList(Graphics g) {
        int y = contentY;
        for(int index = selectedIndex; index < itemCount && index < selectedIndex + visibleRows; index++) {
            if(itemAlignment == 0x4000)
                GameView.drawText(g, fontIdSecondary, (String)itemTextList.elementAt(index), 6, y, 0);
            else
                GameView.drawText(g, fontIdSecondary, (String)itemTextList.elementAt(index), textCenterX, y, 2);
            y += rowHeight + 2;
        }

        drawScrollBar(g);
    }

    public static void drawMenuList(Graphics g) {
        int y = contentY;
        for(int index = selectedIndex; index < itemCount && index < selectedIndex + visibleRows; index++) {
            String s = (String)itemTextList.elementAt(index);
            // "{n}" lines stand for an icon instead of text
            if(s.charAt(0) == '{') {
                // For example, "{61}" gives code 61 and icon frame 7. Code 62 and any other code
                // not listed keep frame 0.
                int iconCode = Integer.parseInt(s.substring(1, s.indexOf('}')));
                int icon = 0;
                switch(iconCode) {
                case 60: 
                    icon = 0;
                    break;

                case 61: 
                    icon = 7;
                    break;

                case 63: 
                    icon = 5;
                    break;

                default:
                    break;
                }
                // An icon row first moves down one more line so the label row is painted below the
                // text above it.
                y += rowHeight;
                ItemRenderer.paintLabelRow(g, (byte)icon, y);
            } else
            if(s.equals("---------"))
                GameView.drawText(g, fontIdSecondary, s, GameView.screenWidth >> 1, y, 2);
            else
                GameView.drawText(g, fontIdSecondary, s, 6, y, 0);
            y += rowHeight + 2;
        }

        drawScrollBar(g);
    }

    public static void setItemsDefault() {
        // The 32 shorts hold 16 (screen, selection) pairs.
        navStack = new short[32];
        clearNavStack();
        // Layout positions are given on a fixed design grid and scaled to the real screen by
        // ScreenUtil.scaleY.
        titleY = (short)ScreenUtil.scaleY(37);
        listStartY = (short)ScreenUtil.scaleY(155);
        itemsTopY = (short)ScreenUtil.scaleY(236);
        upArrowY = (short)ScreenUtil.scaleY(125);
        rowStepY = (short)ScreenUtil.scaleY(76);
        downArrowY = (short)ScreenUtil.scaleY(520);
        rowSpacingExtra = (short)ScreenUtil.scaleY(37);
    }

    public static void openScreen(int screen) {
        openScreen(screen, 0);
    }

    /**
     * Reads the item array for screens below 80 from GameView's entry table. Any read error is
     * swallowed and the previous filteredItemCodes is shown instead.
     */
    public static void openScreen(int screen, int index) {
        short source[] = null;
        if(screen < 80)
            try {
                GameView.seekEntry(screen);
                if(4 == screen) {
                    // three extra entries go in before the four-value footer
                    source = GameView.readShortArray();
                    // For example, a source of length L becomes L + 3. The first L - 4 values are
                    // copied, then 8, 164 and 0x4116 go in at L - 4 to L - 2, and the four footer
                    // values fill L - 1 to L + 2. The new item's value action 164 clears hintText,
                    // and its select action 0x4116 (16662) opens screen 10 at the current
                    // language.
                    filteredItemCodes = new short[source.length + 3];
                    byte pos;
                    for(pos = 0; pos < source.length - 4; pos++)
                        filteredItemCodes[pos] = source[pos];

                    filteredItemCodes[pos++] = 8;
                    filteredItemCodes[pos++] = 164;
                    for(filteredItemCodes[pos++] = 0x4116; pos < filteredItemCodes.length; pos++)
                        filteredItemCodes[pos] = source[pos - 3];

                } else
                if(7 == screen && 0 != languageIndex) {
                    source = GameView.readShortArray();
                    // With a language other than the first, screen 7 drops its first item triple.
                    filteredItemCodes = new short[source.length - 3];
                    for(byte pos = 3; pos < source.length; pos++)
                        filteredItemCodes[pos - 3] = source[pos];

                } else {
                    source = GameView.readShortArray();
                    filteredItemCodes = source;
                }
                GameView.closeStream();
                // The viewport covers the middle half of the screen plus 20 pixels. For example, a
                // 320-pixel screen gives y 75 and height 180.
                setViewport(0, (GameView.screenHeight >> 2) - 5, GameView.screenWidth, (GameView.screenHeight >> 1) + 20);
            }
            catch(Exception exception) { }
        setItems(filteredItemCodes, screen, index);
    }

    /**
     * Scroll and arrow state is reset and the screen being left is pushed before the new screen's
     * fields overwrite screenType and selectedIndex. popNavState relies on this push.
     */
    public static void setItems(short data[], int screen, int index) {
        scrollArrowUpTimer = 0;
        scrollArrowDownTimer = 0;
        leftArrowTimer = 0;
        rightArrowTimer = 0;
        showScrollBar = false;
        scrollBarInverted = false;
        firstVisibleIndex = 0;
        pushNavState();
        screenType = (short)screen;
        selectedIndex = (short)index;
        itemData = data;
        // the last four values hold layout, title, soft keys and fonts
        int pos = itemData.length - 4;
        // The first footer value packs three fields: layout in bits 0–7, alignment in bits 13–14
        // (8192 centres, 16384 left-aligns) and selection style in bits 10–12 (1024 is the popup).
        layoutType = (short)(itemData[pos] & 0xff);
        itemAlignment = (short)(itemData[pos] & 0x6000);
        selectionStyle = (short)(itemData[pos++] & 0x1c00);
        titleTextId = itemData[pos++];
        // The left soft-key code keeps its high byte unshifted, for example 0x0200 = 512.
        // getSoftKeyLabel handles this by indexing with code >> 7.
        leftSoftKeyCode = (short)(itemData[pos] & 0xff00);
        rightSoftKeyCode = (short)(itemData[pos++] & 0xff);
        setSoftKeys(getSoftKeyLabel(leftSoftKeyCode), getSoftKeyLabel(rightSoftKeyCode));
        fontId = (short)((itemData[pos] & 0xc) >> 2);
        fontIdSecondary = (short)((itemData[pos] & 0x30) >> 4);
        fontIdThird = (short)((itemData[pos] & 3) >> 0);
        fontIdThird = 0;
        fontIdSecondary = 0;
        fontId = 0;
        lineHeight = GameView.getLineSpacing(fontId);
        rowHeight = GameView.getLineSpacing(fontIdSecondary);
        padHeight = GameView.getLineSpacing(fontIdThird);
        switch(layoutType) {
        case 0:
        case 3:
            computeVisibleRows(lineHeight);
            // List layouts hold three values per item. For example, a 16-value array holds (16 -
            // 4) / 3 = 4 items.
            itemCount = (itemData.length - 4) / 3;
            if(App.demoModeTag.equals("Y") && screenType == 1) {
                // In demo mode screen 1 is rewritten in place: values 3–5 move to 0–2, values 6–8
                // are skipped, and the rest shift down by six. itemCount then drops by three.
                for(int k = 0; k < data.length; k++) {
                    if(k < 3 || k >= 6 && k <= 8)
                        continue;
                    if(k < 3 || k > 5)
                        data[k - 6] = data[k];
                    else
                        data[k - 3] = data[k];
                }

                itemCount -= 3;
            } else
            if(!App.cheatTag.equals("Y") && screenType == 1)
                itemCount--;
            contentTotalHeight = itemCount * (lineHeight + 6);
            // Slider layout 3 shows side arrows only when there is more than one row. Its arrow
            // offsets are tighter in the pause menu.
            if(layoutType == 3) {
                if(itemCount > 1) {
                    leftArrowTimer = 1;
                    rightArrowTimer = 1;
                }
                if(currentState == 6) {
                    scrollArrowUpTimer = 1;
                    scrollArrowDownTimer = 1;
                    leftArrowX = (short)ScreenUtil.scaleX(-34);
                    rightArrowX = (short)ScreenUtil.scaleX(-6);
                } else {
                    leftArrowX = (short)ScreenUtil.scaleX(-43);
                    rightArrowX = (short)ScreenUtil.scaleX(-3);
                }
            }
            // When everything fits, centred alignment places the block in the middle of the view.
            // Otherwise content starts a quarter of the way down.
            if(visibleRows >= itemCount) {
                if(itemAlignment == 8192) {
                    contentY = contentY + viewY + viewHeight >> 1;
                    contentY -= contentTotalHeight >> 1;
                    if(scrollBaseX < contentY - (lineHeight << 1))
                        scrollBaseX = contentY - (lineHeight << 1);
                } else {
                    scrollBaseX = listTopMargin >> 1;
                    contentY = viewHeight / 4;
                }
            } else {
                // When the items do not fit, one row is given up to make room for the scroll
                // arrows.
                visibleRows--;
                scrollArrowUpTimer = 1;
                scrollArrowDownTimer = 1;
                showScrollBar = false;
            }
            // The popup style gets a thick red title underline and a fixed 60-pixel selector, and
            // it moves content up by 8 pixels for sliders or 7 for lists. Other styles start at
            // listStartY and show 5 rows, or 6 on screen 1.
            if(selectionStyle == 1024) {
                titleUnderlineColor = 0xc70000;
                titleUnderlineHeight = 3;
                if(layoutType == 3) {
                    contentY -= 8;
                } else
                {
                	contentY = contentY - 7;
                }
                selectorHalfWidth = 60;
                useSmallFont = false;
            } else {
                titleUnderlineColor = 8617367;
                titleUnderlineHeight = 1;
                useSmallFont = true;
                contentY = listStartY;
                selectorHalfWidth = layoutType != 3 ? listSelectorHalfWidth : sliderSelectorHalfWidth;
                visibleRows = 5;
                if(screenType == 1)
                    visibleRows = 6;
            }
            break;

        case 1:
            // Screen 2 needs the second text table for the current language, at entries 105
            // onward.
            if(2 == screenType)
                GameView.loadTextTable(1, 105 + languageIndex);
            computeVisibleRows(rowHeight);
            itemTextList = new Vector();
            // Text layout treats every value before the footer as one paragraph id and wraps each
            // one into itemTextList. Id 1026 gets App.version appended.
            for(int item = 0; item < itemData.length - 4; item++)
                if(itemData[item] == 1026) {
                    GameView.wrapText(itemTextList, fontIdSecondary, viewWidth - (GameView.getMaxCharWidth(fontIdSecondary) << 1), getItemText(itemData[item]).concat(App.version), false);
                } else
                if(8 == screenType) {
                    GameView.loadFrames(4, 508, 0, 5, 3);
                    // On screen 8, ids 60–63 are stored as "{id}" markers, which drawMenuList
                    // turns into icon rows.
                    if(itemData[item] >= 60 && itemData[item] <= 63)
                        GameView.wrapText(itemTextList, fontIdSecondary, viewWidth >> 1, (new StringBuffer()).append("{").append(itemData[item]).append("}").toString(), true);
                    else
                        GameView.wrapText(itemTextList, fontIdSecondary, viewWidth - (GameView.getMaxCharWidth(fontIdSecondary) << 1), getItemText(itemData[item]), false);
                } else {
                    GameView.wrapText(itemTextList, fontIdSecondary, viewWidth - (GameView.getMaxCharWidth(fontIdSecondary) << 1), getItemText(itemData[item]), false);
                }

            rebuildItemText(null);
            break;

        default:
            break;
        }
        // Puts a selection that lies beyond the first page at the top of the window, clamped so
        // the window stays full. For example, 10 items, 5 rows and selection 7 give first index 5.
        if(itemCount > visibleRows && selectedIndex >= visibleRows) {
            firstVisibleIndex = selectedIndex;
            if(firstVisibleIndex + visibleRows > itemCount)
                firstVisibleIndex = itemCount - visibleRows;
        }
        GameView.refreshDisplay();
    }

    /**
     * Wraps new text when it is given, otherwise recounts the existing itemTextList. It then
     * either centres the short text or turns on the scroll bar.
     */
    public static void rebuildItemText(StringBuffer text) {
        if(null != text)
            itemTextList = GameView.wrapText(null, fontIdSecondary, viewWidth - (GameView.getMaxCharWidth(fontIdSecondary) << 1), text.toString(), false);
        itemCount = itemTextList.size();
        contentTotalHeight = itemCount * (rowHeight + 2);
        if(visibleRows >= itemCount) {
            if(itemAlignment != 8192) {
                scrollBaseX = listTopMargin >> 1;
                contentY = viewHeight / 4;
            } else {
                // The shift binds after the sum, so with contentY equal to viewY this gives the
                // view's middle. For example, viewY 75 and height 180 give 165, and content 60
                // pixels tall then starts at 135.
                contentY = contentY + viewY + viewHeight >> 1;
                contentY -= contentTotalHeight >> 1;
                if(scrollBaseX < contentY - (lineHeight << 1))
                    scrollBaseX = contentY - (lineHeight << 1);
            }
        } else {
            showScrollBar = true;
        }
    }

    public static void pushNavState() {
        // Once the stack holds 16 pairs, further pushes are dropped silently.
        if(navStackTop == navStack.length - 2)
            return;
        navStackTop += 2;
        navStack[navStackTop] = screenType;
        navStack[navStackTop + 1] = (short)(selectedIndex & 0xffff);
    }

    public static void popNavState() {
        try {
            // For example, with the stack top at 4 the pair stored at 4 and 5 is reopened.
            // Reopening pushes the screen being left at 4, and the second subtraction brings the
            // top back to 2.
            if(navStackTop >= 2) {
                navStackTop -= 2;
                // reopening pushes the entry again, so drop it once more
                openScreen(navStack[navStackTop + 2], navStack[navStackTop + 3]);
                navStackTop -= 2;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Clears the history and opens screen 1 with the given selection, so Back has nothing to
     * return to.
     */
    public static void resetTo(int index) {
        clearNavStack();
        openScreen(1, index);
    }

    public static void clearNavStack() {
        navStackTop = -2;
    }

    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        // textCenterX is the horizontal centre of the view and is used for centred titles and
        // items.
        textCenterX = (viewWidth >> 1) + viewX;
    }

    /**
     * Text and layout-5 rows take 2 pixels of padding and others take 6. Unless content is centred
     * or the layout is text, the top of the view is cut by a quarter of its height less 4 +
     * padHeight.
     */
    public static void computeVisibleRows(int rowSize) {
        firstVisibleIndex = 0;
        contentY = viewY;
        contentHeight = viewHeight;
        if(layoutType == 1 || layoutType == 5)
            rowSize += 2;
        else
            rowSize += 6;
        if(itemAlignment != 8192 && layoutType != 1)
            contentHeight -= (viewHeight / 4 - (4 + padHeight));
        // For example, with height 180, a line spacing of 14 and padHeight 14, the content becomes
        // 180 - (45 - 18) = 153 pixels, which holds 153 / 20 = 7 rows starting 27 pixels into the
        // view.
        visibleRows = contentHeight / rowSize;
        contentY = viewY + (viewHeight - contentHeight);
    }

    /**
     * Reads keys once per frame through GameView's pending and held blocks. Block 13 runs the left
     * soft key's action before any layout-specific handling.
     */
    public static void handleNavigation(int elapsed) {
        short data[] = itemData;
        updateMenuMusic();
        frameCounter++;
        if(GameView.isBlockPending((byte)13)) {
            handleKey(getSoftKeyAction(leftSoftKeyCode));
            return;
        }
        switch(layoutType) {
        case 0:
            if(GameView.isBlockPending((byte)14)) {
                // handleKey returns false when the value action opened another screen or navigated
                // back. In that case the select action is skipped, because itemData now belongs to
                // another screen.
                if(handleKey(data[selectedIndex * 3 + 1]))
                    handleKey(data[selectedIndex * 3 + 2]);
            } else
            if(GameView.isBlockPending((byte)0)) {
                // A new press moves at once and waits 300 ms. Holding the key then moves every 100
                // ms. For example, holding for 450 ms moves at 0, 300 and 400 ms.
                repeatDelay = 300;
                selectedIndex--;
                // Up from the first item wraps to the last, and down from the last wraps to the
                // first.
                if(selectedIndex < 0)
                    selectedIndex = itemCount - 1;
            } else
            if(GameView.isBlockActive((byte)0)) {
                repeatDelay -= elapsed;
                if(repeatDelay <= 0) {
                    repeatDelay = 100;
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = itemCount - 1;
                }
            } else
            if(GameView.isBlockPending((byte)1)) {
                repeatDelay = 300;
                selectedIndex++;
                if(selectedIndex >= itemCount)
                    selectedIndex = 0;
            } else
            if(GameView.isBlockActive((byte)1)) {
                repeatDelay -= elapsed;
                if(repeatDelay <= 0) {
                    repeatDelay = 100;
                    selectedIndex++;
                    if(selectedIndex >= itemCount)
                        selectedIndex = 0;
                }
            }
            // Keeps the window just wide enough to contain the selection. For example, selection 7
            // with 5 rows gives first index 3.
            if(selectedIndex < firstVisibleIndex)
                firstVisibleIndex = selectedIndex;
            if(selectedIndex >= firstVisibleIndex + visibleRows)
                firstVisibleIndex = (selectedIndex - visibleRows) + 1;
            break;

        case 1:
            if(GameView.isBlockPending((byte)14)) {
                // In text layout block 14 runs the right soft key's action instead of selecting a
                // row.
                handleKey(getSoftKeyAction(rightSoftKeyCode));
                return;
            }
            if(GameView.isBlockPending((byte)7) && selectedIndex > 0) {
                repeatDelay = 300;
                selectedIndex--;
            } else
            if(GameView.isBlockActive((byte)7) && selectedIndex > 0) {
                // After a repeat the delay is not reset, so it stays at or below zero and each
                // later frame scrolls one more line while the key is held.
                repeatDelay -= elapsed;
                if(repeatDelay > 0)
                    return;
                selectedIndex--;
            } else
            if(GameView.isBlockPending((byte)8) && selectedIndex < itemCount - visibleRows) {
                repeatDelay = 300;
                selectedIndex++;
            } else
            if(GameView.isBlockActive((byte)8) && selectedIndex < itemCount - visibleRows) {
                repeatDelay -= elapsed;
                if(repeatDelay > 0)
                    return;
                selectedIndex++;
            } else {
                return;
            }
            // The scroll position and selection are the same value here, and drawStringList starts
            // drawing at it.
            firstVisibleIndex = selectedIndex;
            break;

        case 3:
            // When a row is hidden, the first shown row maps to a fixed data slot. The second
            // value of item 1 (data[5]) or item 2 (data[8]) is run as a value action, so the
            // hidden row's code is never run.
            if(App.noSound && screenType == 4 && selectedIndex == 0 && GameView.isBlockPending((byte)14)) {
                handleKeyCode(data[5]);
                return;
            }
            if(App.noVibration && selectedIndex == 1 && GameView.isBlockPending((byte)14)) {
                handleKeyCode(data[8]);
                return;
            }
            // Rows whose third code has bit 0x4000 set are activated only by block 14. Other rows
            // change value through blocks 12, 4 or 11.
            if((data[selectedIndex * 3 + 2] & 0x4000) != 0) {
                if(GameView.isBlockPending((byte)14)) {
                    handleKeyCode(data[selectedIndex * 3 + 2]);
                    return;
                }
            } else
            if(GameView.isBlockPending((byte)12) || GameView.isBlockPending((byte)4)) {
                if(App.noSound && selectedIndex == 1 && screenType == 4)
                    selectedIndex++;
                if(App.noVibration && selectedIndex == 2)
                    selectedIndex++;
                handleKeyCode(data[selectedIndex * 3 + 2]);
            } else
            if(GameView.isBlockPending((byte)11))
                handleKeyCode(data[selectedIndex * 3 + 2]);
            if(GameView.isBlockPending((byte)7)) {
                // Hidden rows are left out of the wrap test by lowering itemCount just for the
                // test and restoring it afterwards. The timer set to 3 blinks the arrow off
                // briefly.
                selectedIndex--;
                if(App.noSound && screenType == 4)
                    itemCount--;
                if(App.noSound && screenType == 5)
                    selectedIndex--;
                if(App.noVibration)
                    itemCount--;
                if(selectedIndex < 0)
                    selectedIndex = itemCount - 1;
                if(App.noSound && screenType == 4)
                    itemCount++;
                if(App.noVibration)
                    itemCount++;
                if(scrollArrowUpTimer == 1)
                    scrollArrowUpTimer = 3;
                GameView.refreshDisplay();
            } else
            if(GameView.isBlockPending((byte)8)) {
                selectedIndex++;
                if(App.noSound && screenType == 4)
                    itemCount--;
                if(App.noSound && screenType == 5)
                    selectedIndex++;
                if(App.noVibration)
                    itemCount--;
                if(selectedIndex >= itemCount)
                    selectedIndex = 0;
                if(App.noSound && screenType == 4)
                    itemCount++;
                if(App.noVibration)
                    itemCount++;
                if(scrollArrowDownTimer == 1)
                    scrollArrowDownTimer = 3;
                GameView.refreshDisplay();
            }
            if(selectedIndex < firstVisibleIndex)
                firstVisibleIndex = selectedIndex;
            if(selectedIndex >= firstVisibleIndex + visibleRows)
                firstVisibleIndex = (selectedIndex - visibleRows) + 1;
            // Rows that open something show soft-key label 1 on the right. Value rows show no
            // right label.
            if((data[selectedIndex * 3 + 2] & 0x4000) != 0)
                setSoftKeys(getSoftKeyLabel(leftSoftKeyCode), 1);
            else
                setSoftKeys(getSoftKeyLabel(leftSoftKeyCode), -1);
            break;

        default:
            break;
        }
    }

    public static boolean handleKey(int code) {
        return handleKeyCode(code);
    }

    /**
     * Returns false whenever the code changed itemData by opening or popping a screen, so callers
     * know not to read the old item table.
     */
    public static boolean handleKeyCode(int code) {
    	boolean handled = true;
        // codes below 100 open a menu screen directly
        if(code < 100) {
            // A code below 100 is taken as a screen number. The switch below then runs no case,
            // since every case value is 107 or more.
            openScreen(code);
            handled = false;
        }
        switch(code) {
        case 107: 
            GameView.setSoundEnabled(true);
            GameView.playSound((byte)0, true, true);
            saveSettings();
            break;

        case 108: 
            GameView.setSoundEnabled(false);
            saveSettings();
            break;

        case 111: 
            setSoftKeys(-1, -1);
            setScreen(5, 5, false);
            break;

        case 112: 
            popNavState();
            handled = false;
            break;

        case 113: 
            if(GameView.isSoundEnabled())
                hintText = GameView.getText(5);
            else
                hintText = GameView.getText(6);
            break;

        case 115: 
        case 168: 
            // Sound cannot be toggled when the device reports it unavailable.
            if(App.noSound)
                break;
            GameView.setSoundEnabled(!GameView.isSoundEnabled());
            saveSettings();
            break;

        case 164: 
            hintText = null;
            break;

        // Each of codes 200 to 206 starts one game. Sounds stop, the position resets, and
        // setScreen turns on drawing with the game's own update state and render state.
        case 200: 
            GameView.stopAllSounds();
            ScreenUtil.resetPosition(70);
            setScreen(11, 10, true);
            setSoftKeys(-1, -1);
            break;

        case 201: 
            GameView.stopAllSounds();
            ScreenUtil.resetPosition(70);
            setScreen(10, 9, true);
            setSoftKeys(-1, -1);
            break;

        case 202: 
            GameView.stopAllSounds();
            ScreenUtil.resetPosition(70);
            setScreen(13, 13, true);
            setSoftKeys(-1, -1);
            break;

        case 204: 
            GameView.stopAllSounds();
            ScreenUtil.resetPosition(70);
            setScreen(17, 12, true);
            setSoftKeys(-1, -1);
            break;

        case 206: 
            GameView.stopAllSounds();
            ScreenUtil.resetPosition(70);
            setScreen(19, 16, true);
            setSoftKeys(-1, -1);
            break;

        // Rebuilds the history as screen 1 followed by screen 4, so Back from screen 4 returns to
        // screen 1.
        case 243: 
            clearNavStack();
            openScreen(1);
            openScreen(4);
            handled = false;
            break;

        case 249: 
            popNavState();
            popNavState();
            handled = false;
            break;

        case 252: 
            // After resetTo the history holds screen 1, so screen 2 opens on top of it.
            resetTo(selectedIndex);
            openScreen(2);
            break;

        case 254: 
            popNavState();
            break;

        case 255: 
            setScreen(7, 7, 1, false);
            setSoftKeys(-1, 4);
            break;

        case 256: 
            GameView.stopAllSounds();
            clearNavStack();
            openScreen(1);
            openScreen(11);
            handled = false;
            break;

        case 272: 
            ScreenUtil.resetPosition(70);
            boolean chosen = false;
            GameView.stopAllSounds();
            loadGameSounds();
            // pick a random game; unused rolls are retried
            while(!chosen) {
                chosen = true;
                // nextInt() % 8 lies between -7 and 7, so the absolute value is 0–7. Only 0, 3, 4,
                // 5 and 7 are accepted and other values roll again, so each of the five games has
                // a one-in-five chance.
                switch(Math.abs(random.nextInt() % 8)) {
                case 0:
                    setScreen(17, 12, true);
                    break;

                case 3:
                    setScreen(10, 9, true);
                    break;

                case 4:
                    setScreen(11, 10, true);
                    break;

                case 5:
                    setScreen(13, 13, true);
                    break;

                case 7:
                    setScreen(19, 16, true);
                    break;

                default:
                    chosen = false;
                    break;
                }
            }
            break;

        case 279: 
            // Choosing the current language only goes back. Any other choice frees both text
            // tables, saves the choice and reloads the text while the spinner shows.
            if(selectedIndex == languageIndex) {
                popNavState();
                break;
            }
            startLoadingThread(1);
            releaseMemory();
            setLanguage((byte)selectedIndex);
            saveSettings();
            loadLanguageText();
            stopLoadingThread();
            GameView.refreshDisplay();
            popNavState();
            break;

        case 16512: 
            // Resumes the paused game by going back to its saved states, already initialized and
            // active, so it is not reloaded.
            setScreen(savedState, savedRenderState, true);
            setSoftKeys(-1, 4);
            stateInitialized = true;
            stateActive = true;
            GameView.refreshDisplay();
            break;

        case 16553: 
            GameView.stopAllSounds();
            clearNavStack();
            // Quitting frees the paused game's resources, chosen by savedState, before returning
            // to the main menu state.
            switch(savedState) {
            case 10:
                StageScreenI.unloadSprites(false);
                break;

            case 11:
                TrackView.unloadSprites(false);
                break;

            case 13:
                Battlefield.unloadSprites(false);
                break;

            case 17:
                DialView.unloadSprites(false);
                break;

            case 19:
                StageScreenD.unloadResources(false);
                break;

            default:
                break;
            }
            setScreen(4, 4, false);
            setSoftKeys(-1, 1);
            ScreenUtil.setMode((byte)0);
            ItemRenderer.selectedIndex = -1;
            break;

        // Restart frees the same resources, then calls setScreen on the same states. Because
        // setScreen clears stateInitialized, the next frame loads and resets the game from
        // scratch.
        case 16554: 
            clearNavStack();
            switch(savedState) {
            case 10:
                StageScreenI.unloadSprites(false);
                setScreen(10, 9, false);
                break;

            case 11:
                TrackView.unloadSprites(false);
                setScreen(11, 10, false);
                break;

            case 13:
                Battlefield.unloadSprites(false);
                setScreen(13, 13, false);
                break;

            case 17:
                DialView.unloadSprites(false);
                setScreen(17, 12, false);
                break;

            case 19:
                StageScreenD.unloadResources(false);
                setScreen(19, 16, false);
                break;

            default:
                break;
            }
            setSoftKeys(savedSoftKeyLeft, savedSoftKeyRight);
            break;

        case 16637: 
            openScreen(6);
            break;

        case 16662: 
            openScreen(10, languageIndex);
            break;

        default:
            break;
        }
        return handled;
    }

    public static void drawScreen(Graphics g) {
    	// Menu states 1 and 2 have already filled the background in paint, so they skip the frame
    	// drawing.
    	if(currentState != 2 && currentState != 1)
            drawPopupFrame(g, selectionStyle);
        // Screen 1 shows a frame from image 28 instead of a text title.
        if(screenType == 1)
            GameView.drawFrame(g, 28, 0, GameView.screenWidth >> 1, 3, 17);
        else
        if(titleTextId != -1) {
            g.setColor(titleUnderlineColor);
            if(selectionStyle != 1024) {
                // The title is underlined at its own width, one line-spacing below its top, with
                // the colour and thickness that setItems chose for the style.
                GameView.drawTextId(g, 0, titleTextId, textCenterX, titleY, 770);
                g.fillRect(textCenterX - (GameView.getTextWidth(0, titleTextId) >> 1), titleY + GameView.getLineSpacing(0), GameView.getTextWidth(0, titleTextId), titleUnderlineHeight);
            } else {
                GameView.drawTextId(g, 0, titleTextId, textCenterX, popupTitleY, 2);
                g.fillRect(textCenterX - (GameView.getTextWidth(0, titleTextId) >> 1), popupTitleY + GameView.getLineSpacing(0), GameView.getTextWidth(0, titleTextId), titleUnderlineHeight);
            }
        }
        switch(layoutType) {
        case 0:
            drawItemList(g);
            break;

        case 1:
            if(8 == screenType)
                drawMenuList(g);
            else
                drawStringList(g);
            break;

        case 3:
            drawSliderList(g);
            break;

        default:
            break;
        }
    }

    /**
     * Codes 256 and up index the primary table at code/128; lower codes use the secondary table at
     * code*2. The pair there is (soft-key label, action), read by getSoftKeyAction. For example,
     * code 256 gives primaryItemCodes[2].
     */
    public static int getSoftKeyLabel(int code) {
        if(code >= 256) {
            return primaryItemCodes[code >> 7];
        } else
        {
            return secondaryItemCodes[code << 1];
        }
    }

    /**
     * Sound 0 plays on the listed menu screens and is stopped on all others, each frame.
     */
    public static void updateMenuMusic() {
        if(1 == screenType || 2 == screenType || 11 == screenType || 7 == screenType || 4 == screenType || 12 == screenType)
            GameView.playSound((byte)0, false, true);
        else
            GameView.stopSound((byte)0);
    }

    /**
     * Second value of the pair whose first is returned by getSoftKeyLabel.
     */
    public static int getSoftKeyAction(int code) {
        if(code >= 256)
            return primaryItemCodes[(code >> 7) + 1];
        else
            return secondaryItemCodes[(code << 1) + 1];
    }

    public static String getItemText(int textId) {
        // With reversed soft keys, text ids 347 and 348 become 349 and 350. Ids of 2048 and above
        // have no text and give null.
        if(App.reverseSoftkeys && (textId == 347 || textId == 348))
            textId += 2;
        if(textId < 2048)
            return GameView.getText(textId);
        else
            return null;
    }

    public GameMenu(int first, int second) {
    }

    public static void updateFrame() {
    	long elapsed;
        
        // Gaps longer than five frame intervals are cut to two intervals, so a stall does not make
        // motion jump. For example, with a 50 ms interval a 400 ms gap counts as 100 ms.
        if((elapsed = System.currentTimeMillis() - lastTickMillis) > 5 * GameView.frameInterval) {
            elapsed = 2 * GameView.frameInterval;
        }
        if(!running) {
            // Keeps the clock current while stopped, so the first frame after a resume does not
            // count the pause.
            lastTickMillis = System.currentTimeMillis();
            return;
        }
        tickCount++;
        if(-1 != pendingSoundId) {
            GameView.loadSound(pendingSoundId);
            pendingSoundId = -1;
        }
        switch(currentState) {
        default:
            break;

        case 0:
            switch(subState) {
            case 0:
                // Startup step 0 loads the spinner frames and starts the loading thread before the
                // slow loads in step 1.
                GameView.loadFrameRow(2, 402, 0, 2);
                startLoadingThread(1);
                setItemsDefault();
                subState = 1;
                break;

            case 1:
                // Fonts, UI and sound are loaded only once, because needsRedraw is set afterwards
                // and guards this block.
                if(!needsRedraw) {
                    loadLanguageText();
                    loadFonts();
                    loadUi();
                    loadSound();
                    stopLoadingThread();
                    lastTickMillis = System.currentTimeMillis();
                    needsRedraw = true;
                }
                GameView.refreshDisplay();
                // languageIndex stays -1 only when no language was saved. If the build tag also
                // names no known language, the language menu (state 1) is shown.
                languageIndex = -1;
                restoreSavedLanguage();
                if(-1 == languageIndex && !isSupportedLanguage()) {
                    setScreen(1, 1, false);
                } else {
                    // A known build tag replaces any saved language. The first text table is
                    // reloaded unless the result is the first language.
                    detectLanguage();
                    if(languageIndex != 0) {
                        GameView.unloadTextTable(0);
                        System.gc();
                        loadLanguageText();
                    }
                    // Without sound the sound question is skipped and the flow goes straight to
                    // the splash logo (state 28).
                    if(App.noSound)
                        setScreen(28, 28, true);
                    else
                        setScreen(2, 2, false);
                }
                break;

            case 2:
                GameView.playSound((byte)0, false, false);
                if(isCapable()) {
                    startLoadingThread(1);
                    subState = 3;
                }
                break;

            case 3:
                // Holds the splash for three seconds behind the spinner, then moves on to the
                // title screen.
                pauseBriefly();
                stopLoadingThread();
                GameView.refreshDisplay();
                subState = 4;
                break;

            case 4:
                GameView.spaceAdjust = 2;
                setScreen(3, 3, false);
                GameView.playSound((byte)0, false, false);
                break;

            default:
                break;
            }
            break;

        case 1:
            if(!stateInitialized) {
                openScreen(9);
                stateInitialized = true;
                needsRedraw = true;
            }
            handleNavigation((int)elapsed);
            if(GameView.isBlockPending((byte)14)) {
                startLoadingThread(1);
                // Confirming the language menu saves the highlighted language and reloads the main
                // text before moving on to the sound question or the splash.
                setLanguage((byte)selectedIndex);
                saveSettings();
                GameView.unloadTextTable(0);
                System.gc();
                loadLanguageText();
                stopLoadingThread();
                if(App.noSound)
                    setScreen(28, 28, true);
                else
                    setScreen(2, 2, false);
            }
            break;

        case 2:
            if(App.noSound) {
                setSoftKeys(-1, -1);
                setScreen(28, 28, true);
            }
            // A build volume tag of "Y" or "N" answers the sound question without asking.
            if(App.volumeTag.equals("Y")) {
                handleKey(107);
                setSoftKeys(-1, -1);
                setScreen(28, 28, true);
            } else
            if(App.volumeTag.equals("N")) {
                handleKey(108);
                setSoftKeys(-1, -1);
                setScreen(28, 28, true);
            } else
            {
	            if(!stateInitialized) {
	                openScreen(0);
	                stateInitialized = true;
	                needsRedraw = true;
	            }
                handleNavigation((int)elapsed);
	            if(GameView.isBlockPending((byte)14)) {
	                setSoftKeys(-1, -1);
	                setScreen(28, 28, true);
	            }
            }
            break;

        case 3:
            if(!stateInitialized) {
                subState = 0;
                startLoadingThread(1);
                splashImage = null;
                System.gc();
                loadTitleImages();
                stopLoadingThread();
                needsRedraw = true;
                GameView.refreshDisplay();
                stateInitialized = true;
            }
            GameView.playSound((byte)0, false, false);
            // The title waits for block 15. Leaving frees the two title images before the main
            // menu opens.
            if(GameView.isBlockPending((byte)15)) {
                GameView.unloadImage(27);
                GameView.unloadImage(30);
                System.gc();
                setScreen(4, 4, false);
            }
            // The total time drives the blinking prompt in paint, which is visible for the first
            // 800 ms of each second.
            elapsedMillis = (int)(elapsedMillis + elapsed);
            break;

        case 4:
            if(!stateInitialized) {
                GameView.loadImage(28, 208);
                openScreen(1);
                stateInitialized = true;
                needsRedraw = true;
            }
            if(!loadingThreadRunning) {
                handleNavigation((int)elapsed);
            }
            break;

        case 23:
            if(!stateInitialized) {
                subState = 0;
                try {
                    // Holds this screen for two seconds on its first frame. It then returns to
                    // startup state 0 at step 2, with drawing on.
                    Thread.sleep(2000L);
                }
                catch(Exception exception) { }
                stateInitialized = true;
                needsRedraw = true;
            }
            elapsedMillis = 0;
            GameView.spaceAdjust = 1;
            GameView.refreshDisplay();
            GameView.unloadImage(29);
            setScreen(0, 0, 2, true);
            break;

        case 5:
            exitGame();
            break;

        case 7:
            lastTickMillis = System.currentTimeMillis();
            break;

        case 10:
            lastTickMillis = System.currentTimeMillis();
            // The first frame frees the menu image and the second text table, loads and resets
            // this game, and builds menuItems from the game's intro text.
            // ItemRenderer.selectedIndex chooses what the intro screen shows.
            if(!stateInitialized) {
                startLoadingThread(2);
                GameView.unloadImage(28);
                GameView.unloadTextTable(1);
                StageScreenI.loadSprites();
                StageScreenI.reset();
                ItemRenderer.selectedIndex = 7;
                stateActive = false;
                menuItems = new Vector();
                GameView.wrapText(menuItems, 0, viewWidth - (GameView.getMaxCharWidth(0) << 1), GameView.getText(37), false);
                stopLoadingThread();
                stateInitialized = true;
                needsRedraw = true;
                setSoftKeys(-1, 1);
                GameView.refreshDisplay();
            } else
            if(!stateActive) {
                // Until block 4 arrives only the intro animates. Starting sets the in-game soft
                // key, loads game sounds and begins game updates.
                if(GameView.isBlockPending((byte)4)) {
                    setSoftKeys(-1, 4);
                    stateActive = true;
                    ScreenUtil.setMotionType((byte)0);
                    GameView.refreshDisplay();
                    loadGameSounds();
                    // the key that starts the round is not also a move in it
                    GameView.resetKeys();
                } else {
                    ScreenUtil.update((int)elapsed);
                }
            } else
            if(GameView.isBlockPending((byte)6))
                saveAndPause();
            if(stateActive)
                StageScreenI.update((int)elapsed);
            break;

        case 28:
            if(!stateInitialized) {
                subState = 0;
                loadSplashImage();
                try {
                    Thread.sleep(1000L);
                }
                catch(Exception exception) { }
                stateInitialized = true;
                needsRedraw = true;
            }
            elapsedMillis = 0;
            GameView.spaceAdjust = 1;
            GameView.refreshDisplay();
            setScreen(23, 23, true);
            break;

        case 11:
            lastTickMillis = System.currentTimeMillis();
            if(!stateInitialized) {
                startLoadingThread(2);
                GameView.unloadImage(28);
                GameView.unloadTextTable(1);
                TrackView.loadSprites();
                TrackView.reset();
                stateActive = false;
                menuItems = new Vector();
                GameView.wrapText(menuItems, 0, viewWidth - (GameView.getMaxCharWidth(0) << 1), GameView.getText(39), false);
                stopLoadingThread();
                stateInitialized = true;
                needsRedraw = true;
                ItemRenderer.selectedIndex = 6;
                setSoftKeys(-1, 1);
                GameView.refreshDisplay();
            } else
            if(!stateActive) {
                if(GameView.isBlockPending((byte)4)) {
                    setSoftKeys(-1, 4);
                    stateActive = true;
                    ScreenUtil.setMotionType((byte)0);
                    GameView.refreshDisplay();
                    loadGameSounds();
                    // the key that starts the round is not also a move in it
                    GameView.resetKeys();
                } else {
                    ScreenUtil.update((int)elapsed);
                }
            } else
            if(GameView.isBlockPending((byte)6))
                saveAndPause();
            if(stateActive)
                TrackView.update((int)elapsed);
            break;

        case 13:
            lastTickMillis = System.currentTimeMillis();
            if(!stateInitialized) {
                startLoadingThread(2);
                GameView.unloadImage(28);
                GameView.unloadTextTable(1);
                Battlefield.loadSprites();
                Battlefield.reset();
                stateActive = false;
                menuItems = new Vector();
                GameView.wrapText(menuItems, 0, viewWidth - (GameView.getMaxCharWidth(0) << 1), GameView.getText(38), false);
                stopLoadingThread();
                stateInitialized = true;
                needsRedraw = true;
                ItemRenderer.selectedIndex = 5;
                setSoftKeys(-1, 1);
                GameView.refreshDisplay();
            } else
            if(!stateActive) {
                if(GameView.isBlockPending((byte)4)) {
                    setSoftKeys(-1, 4);
                    stateActive = true;
                    ScreenUtil.setMotionType((byte)0);
                    GameView.refreshDisplay();
                    loadGameSounds();
                    // the key that starts the round is not also a move in it
                    GameView.resetKeys();
                } else {
                    ScreenUtil.update((int)elapsed);
                }
            } else
            if(GameView.isBlockPending((byte)6))
                saveAndPause();
            if(stateActive)
                Battlefield.update((int)elapsed);
            break;

        // The first frame frees the resources of the game that savedState names. Block 4 then
        // returns to the main menu.
        case 14:
            if(!stateInitialized) {
                stateInitialized = true;
                setSoftKeys(-1, -1);
                ScreenUtil.setMode((byte)0);
                needsRedraw = true;
                switch(savedState) {
                case 10:
                    StageScreenI.unloadSprites(false);
                    break;

                case 11:
                    TrackView.unloadSprites(false);
                    break;

                case 13:
                    Battlefield.unloadSprites(false);
                    break;

                case 17:
                    DialView.unloadSprites(false);
                    break;

                case 19:
                    StageScreenD.unloadResources(false);
                    break;

                default:
                    break;
                }
                System.gc();
                GameView.loadFrames(4, 508, 0, 5, 3);
            }
            if(GameView.isBlockPending((byte)4)) {
                GameView.refreshDisplay();
                GameView.unloadImage(4);
                System.gc();
                setScreen(4, 4, true);
            }
            break;

        case 6:
            // Opening the pause menu clears the history, so Back cannot lead into screens behind
            // the game.
            if(!stateInitialized) {
                loadGameSounds();
                stateInitialized = true;
                stateActive = true;
                clearNavStack();
                openScreen(5);
                needsRedraw = true;
            }
            handleNavigation((int)elapsed);
            break;

        case 17:
            lastTickMillis = System.currentTimeMillis();
            if(!stateInitialized) {
                startLoadingThread(2);
                GameView.unloadImage(28);
                GameView.unloadTextTable(1);
                DialView.loadSprites();
                DialView.reset();
                stateActive = false;
                menuItems = new Vector();
                GameView.wrapText(menuItems, 0, viewWidth - (GameView.getMaxCharWidth(0) << 1), GameView.getText(34), false);
                stopLoadingThread();
                stateInitialized = true;
                needsRedraw = true;
                ItemRenderer.selectedIndex = 0;
                setSoftKeys(-1, 1);
                GameView.refreshDisplay();
            } else
            if(!stateActive) {
                if(GameView.isBlockPending((byte)4)) {
                    setSoftKeys(-1, 4);
                    stateActive = true;
                    ScreenUtil.setMotionType((byte)0);
                    GameView.refreshDisplay();
                    loadGameSounds();
                    // the key that starts the round is not also a move in it
                    GameView.resetKeys();
                } else {
                    ScreenUtil.update((int)elapsed);
                }
            } else
            if(GameView.isBlockPending((byte)6))
                saveAndPause();
            if(stateActive)
                DialView.update((int)elapsed);
            break;

        case 19:
            lastTickMillis = System.currentTimeMillis();
            if(!stateInitialized) {
                startLoadingThread(2);
                GameView.unloadImage(28);
                GameView.unloadTextTable(1);
                StageScreenD.loadResources();
                StageScreenD.resetGame();
                stateActive = false;
                menuItems = new Vector();
                GameView.wrapText(menuItems, 0, viewWidth - (GameView.getMaxCharWidth(0) << 1), GameView.getText(33), false);
                stopLoadingThread();
                stateInitialized = true;
                needsRedraw = true;
                ItemRenderer.selectedIndex = 3;
                setSoftKeys(-1, 1);
                GameView.refreshDisplay();
            } else
            if(!stateActive) {
                if(GameView.isBlockPending((byte)4)) {
                    setSoftKeys(-1, 4);
                    stateActive = true;
                    ScreenUtil.setMotionType((byte)0);
                    GameView.refreshDisplay();
                    loadGameSounds();
                    // the key that starts the round is not also a move in it
                    GameView.resetKeys();
                } else {
                    ScreenUtil.update((int)elapsed);
                }
            } else
            if(GameView.isBlockPending((byte)6))
                saveAndPause();
            if(stateActive)
                StageScreenD.update((int)elapsed);
            break;
        }
    }

    public static void loadLanguageText() {
        // Main text tables are entries 100 onward, one for each language index from 0 to 4.
        GameView.loadTextTable(0, 100 + languageIndex);
    }

    public static void releaseMemory() {
        GameView.unloadTextTable(0);
        GameView.unloadTextTable(1);
        System.gc();
    }

    public static void loadFonts() {
        GameView.loadFont(0, 157, 0);
        ItemRenderer.listGap = (short)ScreenUtil.scaleY(ItemRenderer.marginSmall);
        GameView.clearPalette();
        // The palette mapping is set before font 1 loads, so font 1 is built from font 0's data
        // with titleColors replaced by warningColors.
        GameView.addPaletteMapping(titleColors, warningColors);
        GameView.loadFont(1, 157, 1);
    }

    public static void loadUi() {
        GameView.loadImage(29, 209);
        GameView.loadFrameRow(1, 172, 0, 8);
    }

    public static void pauseBriefly() {
        try {
            Thread.sleep(3000L);
        }
        catch(Exception exception) { }
    }

    public static void loadTitleImages() {
        GameView.loadImage(28, 208);
        GameView.loadImage(27, 302);
        GameView.loadImage(30, 303);
    }

    public static void loadSound() {
        GameView.loadSound((byte)0);
    }

    public static void loadGameSounds() {
        GameView.loadSound((byte)1);
        GameView.loadSound((byte)2);
    }

    /**
     * The pause menu keeps the game's render state, so the game stays drawn under the menu.
     */
    public static void saveAndPause() {
        saveState();
        setScreen(6, currentRenderState, false);
    }

    public static void saveState() {
        savedState = currentState;
        savedRenderState = currentRenderState;
        savedSoftKeyLeft = softKeyLeft;
        savedSoftKeyRight = softKeyRight;
    }

    public static void exitGame() {
        needsRedraw = false;
        GameView.running = false;
    }

    /**
     * Nothing is drawn while stopped. While the loading thread runs, paint only draws the spinner,
     * and on startup it also draws the background or a one-time splash.
     */
    public static void paint(Graphics g) {
        if(!running)
            return;
        // while loading, only the spinner (and the first background) is drawn
        if(loadingThreadRunning && !paused) {
            tickCount++;
            if((loadingTask & 1) != 0) {
            	if(currentState == 0) {
		           if(subState < 2) {
		                g.setColor(9744041);
		                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		           } else {
		                if(pendingRedrawClear) {
		                    drawSplash(g);
		                    pendingRedrawClear = false;
		                }
		           }
            	}
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                // The spinner alternates between two frames on each paint, and run() repaints
                // every 250 ms.
                GameView.drawFrame(g, 2, tickCount % 2, GameView.screenWidth >> 1, GameView.screenHeight - 5, 33);
            }
            return;
        }
        // needsRedraw is false until a state's first frame has loaded what it draws.
        if(!needsRedraw)
            return;
        switch(currentRenderState) {
        default:
            break;

        case 0:
            switch(subState) {
            case 2:
            case 3:
                drawSplash(g);
                break;

            case 4:
                g.setColor(0);
                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight + 20);
                break;

            default:
                break;
            }
            break;

        case 3:
            GameView.drawFrame(g, 27, 0, 0, 0, 20);
            g.setColor(5596791);
            g.fillRect(43, 0, GameView.screenWidth - 43, GameView.screenHeight);
            GameView.drawFrame(g, 30, 0, 43, 4, 20);
            g.setColor(0xe00000);
            g.fillRect(43, 36, GameView.screenWidth - 43, 6);
            g.drawLine(49, 32, 128, 32);
            if(stateInitialized) {
                drawGradient(g, 0, ScreenUtil.scaleY(barTopY), GameView.screenWidth, ScreenUtil.scaleY(barHeight), 5730665, 4422236, (byte)1);
                g.setColor(8571349);
                g.fillRect(0, ScreenUtil.scaleY(barTopY) + 1, GameView.screenWidth, 1);
                g.fillRect(0, ScreenUtil.scaleY(barTopY + barHeight) - 2, GameView.screenWidth, 1);
                // The prompt shows while elapsedMillis % 1000 is below 800. For example, it is
                // visible at 1750 ms and hidden at 1850 ms.
                if(elapsedMillis % 1000 < 800)
                    GameView.drawTextId(g, 0, 44, GameView.screenWidth >> 1, ScreenUtil.scaleY(barTopY + barHeight / 2), 2 | 512);
            }
            break;

        case 26:
            // The result screen takes its title id, score and time from whichever game savedState
            // names.
            switch(savedState) {
            case 10:
                drawTimer(g, 22, StageScreenI.resultPercent, StageScreenI.resultTime);
                break;

            case 11:
                drawTimer(g, 21, TrackView.score, TrackView.phaseStart);
                break;

            case 13:
                drawTimer(g, 24, Battlefield.score, Battlefield.lastTickTime);
                break;

            case 17:
                drawTimer(g, 25, DialView.score, DialView.startTime);
                break;

            case 19:
                drawTimer(g, 27, StageScreenD.completionPercent, StageScreenD.startTimeMillis);
                break;

            default:
                break;
            }
            break;

        case 28:
            g.setColor(0);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            try {
                // Anchor 3 (HCENTER | VCENTER) centres the image on the screen. A missing image
                // leaves the black fill.
                g.drawImage(Image.createImage("/vendor-splashlogo.png"), GameView.screenWidth >> 1, GameView.screenHeight >> 1, 3);
            }
            catch(Exception exception) { }
            break;

        case 23:
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            // Positions are on the 500-wide design grid that ScreenUtil scales, so x 250 is the
            // middle of the screen.
            ScreenUtil.drawScaledFrame(g, 29, 0, 250, 250, 3);
            ScreenUtil.drawScaledTextId(g, 0, 48, 250, 680, 258);
            ScreenUtil.drawScaledTextId(g, 0, 47, 250, 626, 258);
            ScreenUtil.drawScaledTextId(g, 0, 46, 250, 572, 258);
            ScreenUtil.drawScaledTextId(g, 0, 45, 250, 518, 258);
            break;

        case 1:
            if(stateInitialized) {
                g.setColor(9744041);
                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
            drawScreen(g);
            break;

        case 2:
            if(stateInitialized) {
                g.setColor(9744041);
                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                drawScreen(g);
            }
            break;

        case 4:
            drawScreen(g);
            break;

        case 5:
            if(subState < 4) {
                g.setColor(23039);
                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight + 20);
                drawSplash(g);
            } else {
                // setColor uses only the low 24 bits, so this fill is black.
                g.setColor(0xff000000);
                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight + 20);
            }
            break;

        case 16:
            // Each game render state shows the intro until the round starts, and the game itself
            // once it does. In the pause menu the menu is drawn on top.
            if(!stateActive) {
                ItemRenderer.paint(g);
            } else {
                if(stateInitialized)
                    StageScreenD.paint(g);
            }
            if(currentState == 6)
                drawScreen(g);
            break;

        case 6:
            g.setColor(0);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            if(stateInitialized)
                drawScreen(g);
            break;

        case 9:
            if(!stateActive) {
                ItemRenderer.paint(g);
            } else {
                if(stateInitialized)
                    StageScreenI.render(g);
            }
            if(currentState == 6)
                drawScreen(g);
            break;

        case 13:
            if(!stateActive) {
                ItemRenderer.paint(g);
            } else {
                if(stateInitialized)
                    Battlefield.render(g);
            }
            if(currentState == 6)
                drawScreen(g);
            break;

        case 12:
            if(!stateActive) {
                ItemRenderer.paint(g);
            } else {
                if(stateInitialized)
                    DialView.paint(g);
            }
            if(currentState == 6)
                drawScreen(g);
            break;

        case 10:
            if(!stateActive) {
                ItemRenderer.paint(g);
            } else {
                if(stateInitialized)
                    TrackView.paint(g);
            }
            if(currentState == 6)
                drawScreen(g);
            break;
        }
        // Soft-key labels are drawn last so they sit above everything else, and they are skipped
        // while paused.
        if(!paused) {
            if(softKeyLeft != -1)
                drawSoftKeyLabel(g, softKeyLeft, true);
            if(softKeyRight != -1)
                drawSoftKeyLabel(g, softKeyRight, false);
        }
    }

    public static void drawSoftKeyLabel(Graphics g, int label, boolean left) {
        // Maps label codes to frames: 1 to 0, 4 to 3, 2 to 2 and 3 to 1. Any other code, including
        // -1, draws nothing.
        if(label == 1)
            softKeyFrame = 0;
        else
        if(label == 4)
            softKeyFrame = 3;
        else
        if(label == 2)
            softKeyFrame = 2;
        else
        if(label == 3)
            softKeyFrame = 1;
        else
            return;
        // The left label sits in the bottom-left corner, 2 pixels in from the edge, and the right
        // label in the bottom-right corner.
        if(left)
            GameView.drawFrame(g, 1, softKeyFrame, 2, GameView.screenHeight - 2, 36);
        else
            GameView.drawFrame(g, 1, softKeyFrame, GameView.screenWidth, GameView.screenHeight - 2, 40);
    }

    public static void setLanguage(byte language) {
        languageIndex = language;
    }

    /**
     * A tag that matches none of the five leaves languageIndex unchanged.
     */
    public static void detectLanguage() {
        if(App.singleLanguageTag.equals("ENG")) {
            languageIndex = 0;
        } else
        if(App.singleLanguageTag.equals("FRA")) {
            languageIndex = 1;
        } else
        if(App.singleLanguageTag.equals("ITA")) {
            languageIndex = 2;
        } else
        if(App.singleLanguageTag.equals("GER")) {
            languageIndex = 3;
        } else
        if(App.singleLanguageTag.equals("SPA"))
            languageIndex = 4;
    }

    public static boolean isSupportedLanguage() {
        if(App.singleLanguageTag.equals("ENG") || App.singleLanguageTag.equals("FRA") || App.singleLanguageTag.equals("SPA") || App.singleLanguageTag.equals("GER") || App.singleLanguageTag.equals("ITA"))
            return true;
        else
            return false;
    }

    /**
     * Passes step 0 on as the new subState.
     */
    public static void setScreen(int state, int renderState, boolean redraw) {
        setScreen(state, renderState, 0, redraw);
    }

    public static void setScreen(int state, int renderState, int newSubState, boolean redraw) {
        // A value of -1 keeps the current state or render state. Both are stored through a byte
        // cast.
        if(renderState != -1)
            currentRenderState = (byte)renderState;
        if(state != -1)
            currentState = (byte)state;
        needsRedraw = redraw;
        // Clearing these flags makes the new state run its first-frame setup on the next
        // updateFrame.
        stateInitialized = false;
        stateActive = false;
        subState = (short)newSubState;
        // Re-applies the current labels. With reversed soft keys, setSoftKeys swaps them, so the
        // two labels change sides on each call.
        setSoftKeys(softKeyLeft, softKeyRight);
    }

    public static void resumeGame() {
        if(running)
            return;
        running = true;
        pauseSoundSaved = false;
        GameView.refreshDisplay();
        if(0 == currentState) {
            // During startup the splash is redrawn once on the next spinner paint after a resume.
            pendingRedrawClear = true;
        } else
        {
	        try {
	            Thread.sleep(100L);
	        }
	        catch(Exception exception) { }
        }
    }

    public static void pauseGame() {
        if(running) {
            running = false;
            // The last sound id is kept only on the first pause, so pausing twice does not replace
            // it. updateFrame reloads it on the next frame after running is set again.
            if(!pauseSoundSaved) {
                pauseSoundSaved = true;
                pendingSoundId = GameView.getLastSoundId();
            }
            GameView.stopAllSounds();
            GameView.resetKeys();
            GameView.refreshDisplay();
            // A running game is sent to the pause menu, so it comes back paused rather than live.
            if(stateInitialized && stateActive) {
                switch(currentState) {
                case 7:
                case 10:
                case 11:
                case 13:
                case 17:
                case 19:
                    saveAndPause();
                    break;

                default:
                    break;
                }
            }
            // A paused menu is rebuilt when it is shown again.
            if(6 == currentState)
                stateInitialized = false;
            System.gc();
        }
    }

    public static void setSoftKeys(int left, int right) {
        // With reversed soft keys the labels swap sides as they are stored.
        if(!App.reverseSoftkeys) {
            softKeyLeft = left;
            softKeyRight = right;
        } else {
            softKeyLeft = right;
            softKeyRight = left;
        }
    }

    public void run() {
        // Repaints four times a second while loading, so the spinner in paint keeps turning during
        // long loads on the main thread.
        while(loadingThreadRunning)  {
            if(running)
                GameView.refreshDisplay();
            try {
                Thread.sleep(250L);
            }
            catch(Exception exception) { }
        }
        
    }

    public static void startLoadingThread(int task) {
        // Starts a new thread for App.state each time. stopLoadingThread only clears the flag,
        // which makes run() end within 250 ms.
        Thread thread = new Thread(App.state);
        loadingTask = task;
        loadingThreadRunning = true;
        thread.start();
    }

    public static void stopLoadingThread() {
        loadingThreadRunning = false;
    }

    public static boolean restoreSavedLanguage() {
        // Record 6 holds the language byte then the sound flag, in the order saveSettings writes
        // them. An empty record leaves languageIndex at -1, which sends startup to language
        // selection.
        if(GameView.readRecordSize(6) != 0) {
            GameView.resetBuffer();
            languageIndex = GameView.readBufferByte();
            GameView.setSoundEnabled(GameView.readBufferBoolean());
            return true;
        } else
        {
            return false;
        }
    }

    public static void saveSettings() {
        // Writes the language byte, then the sound flag, to record 6. restoreSavedLanguage reads
        // them back in this order.
        GameView.resetBuffer();
        GameView.writeBufferByte(languageIndex);
        GameView.writeBufferBoolean(GameView.isSoundEnabled());
        GameView.saveBuffer(6);
    }

    public static void loadSplashImage() {
        splashImage = GameView.loadImageFromEntry(301, 0);
    }

    public static void drawSplash(Graphics g) {
        g.setColor(6987153);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight + 20);
        if(splashImage == null)
            return;
        g.drawImage(splashImage, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 3);
    }

    public static boolean isCapable() {
        return true;
    }

    public static void drawTimer(Graphics g, int titleId, int percent, long millis) {
        // Converts milliseconds to m:ss. For example, 125000 ms gives 125 s and the string "2:05",
        // with a leading zero added below 10 seconds.
        millis /= 1000L;
        String s = (new StringBuffer()).append(millis / 60L).append(":").append(millis % 60L >= 10L ? "" : "0").append(millis % 60L).toString();
        ItemRenderer.paintFrame(g, false);
        // Two 2-pixel lines as wide as the heading text 49 sit above and below it, in the top
        // quarter of the screen.
        g.fillRect(GameView.screenWidth - GameView.getTextWidth(0, 49) >> 1, GameView.screenHeight / 4 - 24, GameView.getTextWidth(0, 49), 2);
        g.fillRect(GameView.screenWidth - GameView.getTextWidth(0, 49) >> 1, GameView.screenHeight / 4 - 7, GameView.getTextWidth(0, 49), 2);
        GameView.drawTextId(g, 0, 49, GameView.screenWidth >> 1, GameView.screenHeight / 4 - 15, 2 | 512);
        GameView.drawTextId(g, 0, titleId, GameView.screenWidth / 2, GameView.screenHeight / 2 - 7, 2 | 512);
        g.fillRect((GameView.screenWidth / 2 - GameView.getTextWidth(0, titleId) / 2) - 2, (GameView.screenHeight / 2 + GameView.getLineSpacing(0)) - 15, GameView.getTextWidth(0, titleId) + 4, 1);
        // Below listBottom, four lines stack one line-spacing apart: the time label, the time, the
        // percent label and the percent.
        GameView.drawTextId(g, 0, 50, GameView.screenWidth >> 1, ItemRenderer.listBottom, 2 | 512);
        GameView.drawText(g, 0, (new StringBuffer()).append(s).append("").toString(), GameView.screenWidth >> 1, ItemRenderer.listBottom + GameView.getLineSpacing(0), 2 | 512);
        GameView.drawTextId(g, 0, 51, GameView.screenWidth >> 1, ItemRenderer.listBottom + 2 * GameView.getLineSpacing(0), 2 | 512);
        GameView.drawText(g, 0, (new StringBuffer()).append(percent).append("%").toString(), GameView.screenWidth >> 1, ItemRenderer.listBottom + 3 * GameView.getLineSpacing(0), 2 | 512);
        ScreenUtil.drawThreeIcons(g, '0', -1, -1, '5', 0, 40, '0', -1, GameView.screenWidth >> 1, ItemRenderer.titleTextY);
    }

    public static void drawGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor, byte direction) {
        // direction 1 steps along x, 2 along y; anything else fills flat
    	if(0 == h || 0 == w)
            return;
        if(1 == direction) {
            gradientStart = x;
            gradientSteps = w;
        } else
        if(2 == direction) {
            gradientStart = y;
            gradientSteps = h;
        } else {
            g.setColor(fromColor);
            g.fillRect(x, y, w, h);
            return;
        }
        // Channels are held in 8.8 fixed point, so small steps add up. For example, blue going
        // from 0 to 255 over 10 stripes steps by 6528, and the last stripe is 58752 >> 8 = 229, so
        // toColor itself is never reached.
        gradientR = ((fromColor & 0xff0000) >> 16) << 8;
        gradientDeltaR = (((((toColor & 0xff0000) >> 16) << 8) - gradientR) / gradientSteps);
        gradientG = ((fromColor & 0xff00) >> 8) << 8;
        gradientDeltaG = (((((toColor & 0xff00) >> 8) << 8) - gradientG) / gradientSteps);
        gradientB = (fromColor & 0xff) << 8;
        gradientDeltaB = ((((toColor & 0xff) << 8) - gradientB) / gradientSteps);
        // Each step draws a one-pixel stripe across the whole other dimension, then moves one
        // pixel along.
        for(int step = 0; step < gradientSteps; step++) {
            g.setColor(gradientR >> 8, gradientG >> 8, gradientB >> 8);
            if(1 == direction)
                g.fillRect(gradientStart, y, 1, h);
            else
                g.fillRect(x, gradientStart, w, 1);
            gradientR += gradientDeltaR;
            gradientG += gradientDeltaG;
            gradientB += gradientDeltaB;
            gradientStart++;
        }

    }
}
