/*
 * Paints a framed menu screen. paintFrame lays down three stacked gradient bands and a set of
 * one-pixel rules, with the middle band and the rule colours chosen by ScreenUtil.getMode(). paint
 * then shows either a fixed text screen or a titled list. For the list, the title comes from
 * titleIds by selectedIndex, and paintList draws a label row through paintLabelRow, the strings in
 * GameMenu.menuItems and a row of icons. All positions come from the shared static layout fields,
 * which default to 0, so headerY, headerHeight, dividerY, rowStep, columnStep, listTop, listGap,
 * labelRowY and titleTextY need screen values before painting.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemRenderer
{

    /**
     * Text ids of the titles, indexed by selectedIndex; paint draws only the frame when
     * selectedIndex is outside 0..8.
     */
    public static final int[] titleIds = {
        25, 26, 28, 27, 23, 24, 21, 22, 30
    };

    /**
     * -1 means no title is chosen, which makes paint stop after the frame.
     */
    public static byte selectedIndex = -1;

    public static boolean isLocked;

    public static short menuTop = 222;

    public static byte rowSpacing = 28;

    public static short barWidth = 273;

    public static short maxHeight = 633;

    public static short panelY = 353;

    public static short panelHeight = 438;

    public static short marginSmall = 10;

    public static short panelWidth = 320;

    public static short shadowOffset = 377;

    public static short headerY;

    public static short headerHeight;

    public static short dividerY;

    public static short rowStep;

    public static short columnStep;

    public static short titleTextY;

    public static short labelRowY;

    private static short glyphWidth;

    public static short listTop;

    public static short listGap;

    public static short listBottom;

    public static void paintFrame(Graphics g, boolean disabledMode)
    {
        GameMenu.drawGradient(g, 0, 0, GameView.screenWidth, headerY, 6121078, 4812645, (byte)1);

        int mode = 0;

        // A disabled frame uses mode 0. For a mode outside 0..3 no switch below matches: the
        // middle band is skipped, and the later rules keep the colour set just before each switch.
        switch (mode = (disabledMode ? 0 : ScreenUtil.getMode()))
        {
            case 0:
                GameMenu.drawGradient(g, 0, headerY, GameView.screenWidth, headerHeight, 5730665, 4422236, (byte)1);
                break;

            case 1:
                GameMenu.drawGradient(g, 0, headerY, GameView.screenWidth, headerHeight, 8349793, 7172437, (byte)1);
                break;

            case 3:
            case 2:
                GameMenu.drawGradient(g, 0, headerY, GameView.screenWidth, headerHeight, 10246490, 9134159, (byte)1);
                break;
        }

        // The bottom band fills the rest of the screen. With screenHeight 320, headerY 40 and
        // headerHeight 60, it starts at 100 and is 220 tall.
        GameMenu.drawGradient(g, 0, headerY + headerHeight, GameView.screenWidth, (GameView.screenHeight - headerY) - headerHeight, 6121078, 4812645, (byte)1);

        // decoration
        g.setColor(0x000000);
        g.fillRect(0, headerY + 3, GameView.screenWidth, 1);
        g.fillRect(0, dividerY - 1, GameView.screenWidth, 1);

        // decoration
        g.setColor(0x8B9DCC);
        g.fillRect(0, headerY, GameView.screenWidth, 1);
        g.fillRect(0, dividerY - 2, GameView.screenWidth, 1);

        switch (mode)
        {
            case 0:
                g.setColor(0x76B17D);
                break;

            case 1:
                g.setColor(0xDEC95E);
                break;

            case 3:
            case 2:
                g.setColor(0xFF5547);
                break;
        }

        // decoration
        g.fillRect(0, headerY + 2, GameView.screenWidth, 1);
        g.fillRect(0, dividerY - 4, GameView.screenWidth, 1);

        switch (mode)
        {
            case 0:
                g.setColor(0x69938D);
                break;

            case 1:
                g.setColor(0x988B79);
                break;

            case 3:
            case 2:
                g.setColor(0xC2634E);
                break;
        }

        // Two horizontal rules inside the header band. With headerY 40 and rowStep 20 they fall at
        // 59 and 78.
        g.fillRect(0, headerY + rowStep - 1, GameView.screenWidth, 1);
        g.fillRect(0, headerY + 2 * (rowStep - 1), GameView.screenWidth, 1);

        // vertical column separators in the header band
        g.fillRect(columnStep, headerY + 3, 1, headerHeight - 5);
        // Each separator starts 3 below headerY and is headerHeight - 5 tall, so it stops 2 above
        // the band's lower edge.
        g.fillRect(2 * columnStep, headerY + 3, 1, headerHeight - 5);
        g.fillRect(3 * columnStep, headerY + 3, 1, headerHeight - 5);
        g.fillRect(4 * columnStep, headerY + 3, 1, headerHeight - 5);
        g.fillRect(5 * columnStep, headerY + 3, 1, headerHeight - 5);
        g.fillRect(6 * columnStep, headerY + 3, 1, headerHeight - 5);

        g.setColor(0xDA0205);
        // Two-pixel line ending one pixel row above the bottom edge.
        g.fillRect(0, GameView.screenHeight - 3, GameView.screenWidth, 2);
    }

    public static void paint(Graphics g)
    {
        // Shows the fixed text 42 on a mode-0 frame in three cases: unlocked in state 7, a state
        // other than 7 not yet initialised, or paused.
        if ((!isLocked && GameMenu.currentState == 7
            || (!GameMenu.stateInitialized && GameMenu.currentState != 7)
            || GameMenu.paused))
        {
            paintFrame(g, true);

            GameMenu.setSoftKeys(-1, -1);

            // Two 2-pixel bars as wide as the text, at a quarter of the height minus 24 and minus
            // 7, bracket it at minus 15, as they bracket the title in the other branch.
            g.fillRect((GameView.screenWidth - GameView.getTextWidth(0, 42)) >> 1, (GameView.screenHeight / 4) - 24, GameView.getTextWidth(0, 42), 2);
            g.fillRect((GameView.screenWidth - GameView.getTextWidth(0, 42)) >> 1, (GameView.screenHeight / 4) - 7, GameView.getTextWidth(0, 42), 2);
            GameView.drawTextId(g, 0, 42, GameView.screenWidth >> 1, (GameView.screenHeight / 4) - 15, 514);
        }
        else
        {
            paintFrame(g, false);

            // Returns after the frame alone, without setting soft keys, when no title is chosen;
            // this also guards every titleIds lookup below.
            if (selectedIndex < 0 || selectedIndex >= titleIds.length)
                return;

            GameMenu.setSoftKeys(-1, -1);

            // Centres each bar with (screenWidth - width) >> 1. A 240-wide screen and a 100-pixel
            // title give x 70.
            g.fillRect((GameView.screenWidth - GameView.getTextWidth(0, titleIds[selectedIndex])) >> 1, (GameView.screenHeight / 4) - 24, GameView.getTextWidth(0, titleIds[selectedIndex]), 2);
            g.fillRect((GameView.screenWidth - GameView.getTextWidth(0, titleIds[selectedIndex])) >> 1, (GameView.screenHeight / 4) - 7, GameView.getTextWidth(0, titleIds[selectedIndex]), 2);
            GameView.drawTextId(g, 0, titleIds[selectedIndex], GameView.screenWidth >> 1, (GameView.screenHeight / 4) - 15, 514);

            ScreenUtil.drawTrail(g, headerY + 2 * rowStep - 6, ScreenUtil.trailLeft);
            paintList(g);
        }
    }

    private static void paintList(Graphics g)
    {
        // Caches the width of frame 4, which sets the glyph spacing; paintLabelRow recomputes it
        // too.
        glyphWidth = (short)GameView.getFrameWidth(4);

        // selectedIndex doubles as the screen id, so only indices 0, 3, 5, 6 and 7 get a label
        // row.
        paintLabelRow(g, selectedIndex, labelRowY);

        // Each item steps down by listGap plus the font's line spacing. listTop 100, gap 4 and
        // spacing 16 put item 2 at 140.
        for (int i = 0; i < GameMenu.menuItems.size(); i++)
            GameView.drawText(g, 0, (String)GameMenu.menuItems.elementAt(i), GameView.screenWidth >> 1, listTop + (i * (listGap + GameView.getLineSpacing(0))), 514);

        ScreenUtil.drawThreeIcons(g, '0', -1, -1, '5', 0, 40, '0', -1, GameView.screenWidth >> 1, titleTextY);
    }

    /**
     * Draws a row of glyphs spaced one glyph width apart around the screen centre. Returns the x
     * the row was measured from, or 0 for a screen id without a row.
     */
    public static int paintLabelRow(Graphics g, byte screenID, int y)
    {
        glyphWidth = (short)GameView.getFrameWidth(4);

        // stays 0 for screens without a label row
        int x = 0;

        switch (screenID)
        {
            case 0:
                // Four glyphs: x is the centre minus 2w - w/3, using integer division. With w 12
                // on a 240 screen, x is 100 and the glyphs land at 100, 112, 124 and 136.
                x = (GameView.screenWidth >> 1) - (2 * glyphWidth - glyphWidth / 3);
                ScreenUtil.fillOptionalChar(g, true, 'O', 0, 0, x, y);
                ScreenUtil.fillOptionalChar(g, true, 'K', 0, 0, x + glyphWidth, y);
                ScreenUtil.fillOptionalChar(g, true, '/', 0, 0, x + (2 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, '5', 0, 0, x + (3 * glyphWidth), y);

                break;

            case 3:
                x = (GameView.screenWidth >> 1) - (2 * glyphWidth - glyphWidth / 3);
                ScreenUtil.fillOptionalChar(g, true, 'O', 0, 0, x, y);
                ScreenUtil.fillOptionalChar(g, true, 'K', 0, 0, x + glyphWidth, y);
                ScreenUtil.fillOptionalChar(g, true, '/', 0, 0, x + (2 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, '5', 0, 0, x + (3 * glyphWidth), y);

                break;

            case 5:
                // This case shifts by 4w - w/3 but draws its first glyph at x + w, so the returned
                // x lies one glyph left of the row. With w 12 on a 240 screen, x is 76 and the
                // glyphs run from 88 to 148.
                x = (GameView.screenWidth >> 1) - (4 * glyphWidth - glyphWidth / 3);
                ScreenUtil.fillOptionalChar(g, true, '4', 2, 0, x + glyphWidth, y);
                ScreenUtil.fillOptionalChar(g, true, 'O', 0, 0, x + (2 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, 'K', 0, 0, x + (3 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, '/', 0, 0, x + (4 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, '5', 0, 0, x + (5 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, '6', 1, 0, x + (6 * glyphWidth), y);

                break;

            case 7:
                // Same four-glyph layout as screens 0 and 3, with other glyphs and styles; screen
                // 6 below repeats it.
                x = (GameView.screenWidth >> 1) - (2 * glyphWidth - glyphWidth / 3);
                ScreenUtil.fillOptionalChar(g, true, '2', 4, 0, x, y);
                ScreenUtil.fillOptionalChar(g, true, '8', 3, 0, x + glyphWidth, y);
                ScreenUtil.fillOptionalChar(g, true, '4', 2, 0, x + (2 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, '6', 1, 0, x + (3 * glyphWidth), y);

                break;

            case 6:
                x = (GameView.screenWidth >> 1) - (2 * glyphWidth - glyphWidth / 3);
                ScreenUtil.fillOptionalChar(g, true, '2', 4, 0, x, y);
                ScreenUtil.fillOptionalChar(g, true, '8', 3, 0, x + glyphWidth, y);
                ScreenUtil.fillOptionalChar(g, true, '4', 2, 0, x + (2 * glyphWidth), y);
                ScreenUtil.fillOptionalChar(g, true, '6', 1, 0, x + (3 * glyphWidth), y);

                break;
        }

        return x;        
    }
}
