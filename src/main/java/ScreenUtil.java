/*
 * Scales drawing from a 500 by 700 logical space to the real screen and runs a small
 * bottom-of-screen HUD whose state lives in static fields. A caller sets it up with start or init,
 * then calls update on each tick, which moves the elapsed clock, refreshes the shown score and
 * sound cues, steps the route animation and, while active, the red border blink. advance and
 * resetPosition move position, and updateMode maps position to one of four modes that pick the
 * route, step size, fonts and sound cooldown. drawHud then paints the border, the route inside a
 * clip, the score and the time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面的辅助工具类，处理图像缩放、文字显示以及路线动画等。
 */
public final class ScreenUtil {

    /**
     * Row offset handed to drawTrail as top; each route row is added to it, so smaller rows sit
     * higher on screen.
     */
    public static int labelY;
    public static int trailLeft;

    /**
     * Position bands: below entry 0 is mode 3, and reaching entry 2, 1 or 0 gives mode 2, 1 or 0.
     * Entry 0 is also the lowest position advance accepts, and updateMode only reads the first
     * three entries.
     */
    public static short[] MODE_THRESHOLDS = { 70, 90, 130, 0 };

    /**
     * Points are {column, row}; columns run from 0 to 54 and row 12 is the flat baseline. Drawn in
     * mode 0 by drawTrailA.
     */
    public static byte[][] BEACH_ROUTE = { { 0, 12 }, { 1, 12 }, { 2, 12 }, { 3, 12 }, { 4, 12 }, { 5, 12 }, { 6, 12 },
            { 7, 12 }, { 8, 12 }, { 9, 12 }, { 10, 12 }, { 11, 12 }, { 12, 12 }, { 13, 12 }, { 14, 12 }, { 15, 12 },
            { 16, 12 }, { 17, 12 }, { 18, 12 }, { 19, 12 }, { 20, 12 }, { 21, 12 }, { 22, 12 }, { 23, 12 }, { 24, 12 },
            { 25, 12 }, { 26, 12 }, { 27, 12 }, { 28, 12 }, { 29, 12 }, { 30, 12 }, { 31, 12 }, { 32, 12 }, { 33, 12 },
            { 34, 11 }, { 35, 11 }, { 35, 12 }, { 36, 13 }, { 37, 12 }, { 37, 11 }, { 37, 10 }, { 38, 9 }, { 38, 8 },
            { 38, 7 }, { 38, 6 }, { 38, 5 }, { 39, 5 }, { 39, 4 }, { 39, 3 }, { 39, 2 }, { 39, 1 }, { 40, 1 },
            { 40, 2 }, { 40, 3 }, { 40, 4 }, { 41, 5 }, { 41, 6 }, { 41, 7 }, { 41, 8 }, { 41, 9 }, { 41, 10 },
            { 41, 11 }, { 42, 11 }, { 42, 12 }, { 42, 13 }, { 42, 14 }, { 43, 15 }, { 44, 14 }, { 44, 13 }, { 45, 12 },
            { 46, 12 }, { 47, 12 }, { 48, 12 }, { 49, 12 }, { 50, 12 }, { 51, 12 }, { 52, 12 }, { 53, 12 },
            { 54, 12 } };

    /**
     * Drawn in mode 1 by drawTrailC, with the same {column, row} layout as BEACH_ROUTE.
     */
    public static byte[][] CITY_ROUTE = { { 0, 12 }, { 1, 12 }, { 2, 12 }, { 3, 12 }, { 4, 12 }, { 5, 12 },
            { 6, 12 }, { 7, 12 }, { 8, 12 }, { 9, 12 }, { 10, 12 }, { 11, 12 }, { 12, 11 }, { 13, 11 }, { 13, 12 },
            { 14, 13 }, { 15, 12 }, { 15, 11 }, { 15, 10 }, { 16, 9 }, { 16, 8 }, { 16, 7 }, { 16, 6 }, { 16, 5 },
            { 17, 5 }, { 17, 4 }, { 17, 3 }, { 17, 2 }, { 17, 1 }, { 18, 1 }, { 18, 2 }, { 18, 3 }, { 18, 4 },
            { 19, 5 }, { 19, 6 }, { 19, 7 }, { 19, 8 }, { 19, 9 }, { 19, 10 }, { 19, 11 }, { 20, 11 }, { 20, 12 },
            { 20, 13 }, { 20, 14 }, { 21, 15 }, { 22, 14 }, { 22, 13 }, { 23, 12 }, { 24, 12 }, { 25, 11 }, { 26, 11 },
            { 27, 11 }, { 28, 11 }, { 29, 12 }, { 30, 12 }, { 31, 12 }, { 32, 12 }, { 33, 12 }, { 34, 12 }, { 35, 12 },
            { 36, 12 }, { 37, 11 }, { 38, 11 }, { 38, 12 }, { 39, 13 }, { 40, 12 }, { 40, 11 }, { 40, 10 }, { 41, 9 },
            { 41, 8 }, { 41, 7 }, { 41, 6 }, { 41, 5 }, { 42, 5 }, { 42, 4 }, { 42, 3 }, { 42, 2 }, { 42, 1 },
            { 43, 1 }, { 43, 2 }, { 43, 3 }, { 43, 4 }, { 44, 5 }, { 44, 6 }, { 44, 7 }, { 44, 8 }, { 44, 9 },
            { 44, 10 }, { 44, 11 }, { 45, 11 }, { 45, 12 }, { 45, 13 }, { 45, 14 }, { 46, 15 }, { 47, 14 },
            { 47, 13 }, { 48, 12 }, { 49, 12 }, { 50, 12 }, { 51, 12 }, { 52, 12 }, { 53, 12 }, { 54, 12 } };

    /**
     * Drawn in mode 2 by drawTrailB, with the same {column, row} layout.
     */
    public static byte[][] RUN_ROUTE = { { 0, 12 }, { 1, 12 }, { 2, 12 }, { 3, 12 }, { 4, 11 }, { 5, 11 }, { 5, 12 },
            { 6, 13 }, { 7, 12 }, { 7, 11 }, { 7, 10 }, { 8, 9 }, { 8, 8 }, { 8, 7 }, { 8, 6 }, { 8, 5 }, { 9, 5 },
            { 9, 4 }, { 9, 3 }, { 9, 2 }, { 9, 1 }, { 10, 1 }, { 10, 2 }, { 10, 3 }, { 10, 4 }, { 11, 5 }, { 11, 6 },
            { 11, 7 }, { 11, 8 }, { 11, 9 }, { 11, 10 }, { 11, 11 }, { 12, 11 }, { 12, 12 }, { 12, 13 }, { 12, 14 },
            { 13, 15 }, { 14, 14 }, { 14, 13 }, { 15, 12 }, { 16, 11 }, { 17, 11 }, { 18, 11 }, { 19, 11 }, { 20, 12 },
            { 21, 12 }, { 22, 11 }, { 23, 11 }, { 23, 12 }, { 24, 13 }, { 25, 12 }, { 25, 11 }, { 25, 10 }, { 26, 9 },
            { 26, 8 }, { 26, 7 }, { 26, 6 }, { 26, 5 }, { 27, 5 }, { 27, 4 }, { 27, 3 }, { 27, 2 }, { 27, 1 },
            { 28, 1 }, { 28, 2 }, { 28, 3 }, { 28, 4 }, { 29, 5 }, { 29, 6 }, { 29, 7 }, { 29, 8 }, { 29, 9 },
            { 29, 10 }, { 29, 11 }, { 30, 11 }, { 30, 12 }, { 30, 13 }, { 30, 14 }, { 31, 15 }, { 32, 14 }, { 32, 13 },
            { 33, 12 }, { 34, 11 }, { 35, 11 }, { 36, 11 }, { 37, 11 }, { 38, 12 }, { 39, 12 }, { 40, 12 }, { 41, 11 },
            { 42, 11 }, { 42, 12 }, { 43, 13 }, { 44, 12 }, { 44, 11 }, { 44, 10 }, { 45, 9 }, { 45, 8 }, { 45, 7 },
            { 45, 6 }, { 45, 5 }, { 46, 5 }, { 46, 4 }, { 46, 3 }, { 46, 2 }, { 46, 1 }, { 47, 1 }, { 47, 2 },
            { 47, 3 }, { 47, 4 }, { 48, 5 }, { 48, 6 }, { 48, 7 }, { 48, 8 }, { 48, 9 }, { 48, 10 }, { 48, 11 },
            { 49, 11 }, { 49, 12 }, { 49, 13 }, { 49, 14 }, { 50, 15 }, { 51, 14 }, { 51, 13 }, { 52, 12 }, { 53, 12 },
            { 54, 12 } };

    /**
     * Column of the head saved by setMode, so the head keeps its horizontal place across a mode
     * change.
     */
    public static byte routeColumn;
    /**
     * Head point in the current mode's route, or the column itself in mode 3.
     */
    public static int routeIndex;
    /**
     * Clock in the units of delta; drawHud shows elapsed / 1000 as seconds.
     */
    public static int elapsed;
    /**
     * Value that picks the mode; advance only moves it within its bounds, while resetPosition sets
     * it freely.
     */
    public static int position;
    /**
     * Number drawHud shows; equals position, or position plus -2 to 2 after each scoreTimer
     * run-out.
     */
    public static int score;
    /**
     * Countdown to the next score jitter, reloaded with 1000.
     */
    public static int scoreTimer;
    /**
     * Time left before sound 1 is requested again; it only runs down while no sound plays.
     */
    public static int cooldown;
    /**
     * Lower bound for advance, reset to initialMin by init.
     */
    public static int minPosition;
    public static int startPosition;
    /**
     * Range above startPosition that advance may reach.
     */
    public static int length;
    public static int step;
    /**
     * 0 counts elapsed up, 1 counts it down to 0, and any other value holds it.
     */
    public static byte motionType;
    public static int initialMin = 70;
    /**
     * 0 to 2 select a route and 3 the straight line; written only through setMode.
     */
    public static byte mode;

    /**
     * Reused by drawTime for the minutes digit.
     */
    public static StringBuffer timeBuffer = new StringBuffer();

    /**
     * Read once at class load, like labelY and trailLeft below, so GameView.screenWidth and
     * screenHeight must be set before ScreenUtil is first touched. Later size changes are not
     * picked up.
     */
    public static int panelHeight = GameView.screenHeight - 19;
    /**
     * True while the border blink runs; update only ticks the blink then.
     */
    public static boolean active;
    /**
     * Time until blinking flips; reloaded with 50 for each half cycle.
     */
    public static int blinkTimer;
    /**
     * Remaining time of a timed blink; ignored while frozen.
     */
    public static int lifeTimer;
    /**
     * Current phase; drawHud paints the red border only when true.
     */
    public static boolean blinking;
    /**
     * Set by freezeBlink so the blink never expires on its own.
     */
    public static boolean frozen;

    static {
        labelY = GameView.screenHeight - 14;
        trailLeft = (GameView.screenWidth >> 1) - 29;
    }

    public ScreenUtil() {
    }

    /**
     * 将图像绘制到指定的缩放位置。
     */
    public static void drawScaledFrame(Graphics g, int image, int frame, int x, int y, int anchor) {
        // Converts only the coordinates; frame and anchor pass through to GameView unchanged.
        GameView.drawFrame(g, image, frame, scaleX(x), scaleY(y), anchor);
    }

    /**
     * 按缩放坐标绘制指定编号的文本。
     */
    public static void drawScaledTextId(Graphics g, int font, int text, int x, int y, int anchor) {
        // Looks the string up by id, then draws it at scaled coordinates.
        drawScaledText(g, font, GameView.getText(text), x, y, anchor);
    }

    /**
     * 按缩放坐标绘制图像。
     */
    public static void drawScaledImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, scaleX(x), scaleY(y), anchor);
    }

    /**
     * 按缩放坐标绘制居中字符。
     */
    public static void drawScaledChar(Graphics g, char c, int column, int row, int x, int y) {
        drawCenteredChar(g, c, column, scaleX(x), scaleY(y));
    }

    private static void drawScaledText(Graphics g, int font, String text, int x, int y, int anchor) {
        GameView.drawText(g, font, text, scaleX(x), scaleY(y), anchor);
    }

    /**
     * 按缩放坐标画线。
     */
    public static void drawScaledLine(Graphics g, int x1, int y1, int x2, int y2) {
        int sx1 = scaleX(x1);
        int sx2 = scaleX(x2);
        g.drawLine(sx1, scaleY(y1), sx2, scaleY(y2));
    }

    /**
     * 按缩放坐标填充矩形。
     */
    public static void fillScaledArea(Graphics g, int x, int y, int w, int h) {
        // Width and height scale with the same ratios as x and y, e.g. at 240 by 320 a 100 by 70
        // area becomes 48 by 32.
        g.fillRect(scaleX(x), scaleY(y), scaleX(w), scaleY(h));
    }

    /**
     * 将逻辑横坐标（以500为宽）换算为屏幕坐标。
     */
    public static int scaleX(int x) {
        // Multiplies before dividing so small values are not lost to truncation; at screen width
        // 240, x 250 maps to 120 and x 1 to 0.
        return x * GameView.screenWidth / 500;
    }

    /**
     * 将逻辑纵坐标（以700为高）换算为屏幕坐标。
     */
    public static int scaleY(int y) {
        // Same as scaleX on a 700-high space, e.g. at height 320, y 350 gives 160.
        return y * GameView.screenHeight / 700;
    }

    /**
     * 将屏幕横坐标换算回逻辑坐标。
     */
    public static int unscaleX(int x) {
        // Inverse of scaleX, truncating in both directions, so a round trip can lose a pixel: at
        // width 240, 100 becomes 208, which scales back to 99.
        return x * 500 / GameView.screenWidth;
    }

    /**
     * 将屏幕纵坐标换算回逻辑坐标。
     */
    public static int unscaleY(int y) {
        return y * 700 / GameView.screenHeight;
    }

    /**
     * 以默认长度120初始化路线显示。
     */
    public static void start(int position, int elapsed, byte motionType) {
        // The default length 120 makes step 12 in init.
        init(position, elapsed, motionType, 120);
    }

    /**
     * 初始化路线显示。
     */
    public static void init(int startPosition, int elapsed, byte motionType, int length) {
        // routeIndex is zeroed before resetPosition because that call can reach setMode, which
        // indexes the current mode's route with routeIndex.
        ScreenUtil.routeIndex = 0;
        ScreenUtil.minPosition = initialMin;
        ScreenUtil.startPosition = startPosition;
        ScreenUtil.length = length;
        step = ScreenUtil.length / 10;
        resetPosition(ScreenUtil.startPosition);
        ScreenUtil.elapsed = elapsed;
        ScreenUtil.motionType = motionType;
        scoreTimer = 1000;
        // Clears the sound cooldown and any blink, so a new run starts with no border and with
        // sound 1 due at the next update unless position is 0.
        cooldown = 0;
        lifeTimer = 0;
        blinking = false;
        active = false;
    }

    /**
     * 设置移动类型。
     */
    public static void setMotionType(byte motionType) {
        ScreenUtil.motionType = motionType;
    }

    /**
     * 更新当前状态所需的游戏数值。
     */
    public static void update(int delta) {
        // elapsed is raised for type 0, lowered and clamped at zero for type 1, and left alone
        // otherwise; e.g. 300 with delta 500 under type 1 ends at 0.
        if (motionType == 0) {
            elapsed = elapsed + delta;
        } else if (motionType == 1) {
            elapsed -= delta;
            if (elapsed < 0) {
                elapsed = 0;
            }
        }
        // Timers run before the route step, and the blink only ticks while active, so a stopped
        // blink keeps its counters.
        updateTimers(delta);
        advanceRoute();
        if (active) {
            updateBlink(delta);
        }
    }

    /**
     * 在允许范围内调整位置，并更新模式。
     */
    public static void advance(int delta) {
        // The new value must stay within 70 and 190 and within minPosition and startPosition +
        // length; after start(100, ...) the upper limit is min(190, 220) = 190. A rejected delta
        // leaves position and score unchanged, but the mode is still rechecked.
        if (position + delta >= MODE_THRESHOLDS[0] && position + delta <= 190
                && position + delta >= minPosition && position + delta <= startPosition + length) {
            position += delta;
            score = position;
        }
        updateMode();
    }

    /**
     * 设置位置并重置计时。
     */
    public static void resetPosition(int value) {
        // Unlike advance, accepts any value, including ones below 70 that select mode 3, or 0,
        // which makes updateTimers zero the score.
        position = value;
        score = value;
        scoreTimer = 1000;
        updateMode();
    }

    /**
     * 读取当前位置。
     */
    public static int getPosition() {
        return position;
    }

    /**
     * 读取已用时间。
     */
    public static int getElapsed() {
        return elapsed;
    }

    /**
     * 根据位置所在的阈值区间切换模式。
     */
    public static void updateMode() {
        // Below the first threshold is mode 3. Otherwise the loop checks from the highest band
        // down and takes the first threshold reached: 100 fails 130, meets 90 and gives mode 1,
        // while 150 gives mode 2.
        if (position < MODE_THRESHOLDS[0]) {
            // Reached even when mode is already 3, so each such call resets routeIndex to
            // routeColumn.
            setMode((byte) 3);
            return;
        }
        for (int i = 2; i >= 0; --i) {
            if (position < MODE_THRESHOLDS[i]) continue;
            // Skipping setMode for an unchanged mode keeps the route head from being relocated.
            if (i != mode) {
                setMode((byte) i);
            }
            break;
        }
    }

    /**
     * 更新计时器，并播放相应的音效。
     */
    public static void updateTimers(int delta) {
        // Position 0 shows a score of 0 and keeps sound 2 looping, starting it only when it is not
        // already started.
        if (position == 0) {
            score = 0;
            if (!GameView.isSoundStarted((byte) 2)) {
                GameView.playSound((byte) 2, true, true);
            }
        } else {
            scoreTimer -= delta;
            if (scoreTimer <= 0) {
                // Java's remainder keeps the dividend's sign, so the offset is -2 to 2; at
                // position 100 the score lands in 98 to 102 and holds for 1000 units.
                score = position + GameMenu.random.nextInt() % 3;
                scoreTimer = 1000;
            }
            // cooldown only counts down while no sound is playing, so the gap is measured after
            // the previous sound ends.
            if (!GameView.isSoundPlaying()) {
                cooldown -= delta;
            }
            if (cooldown > 0) {
                return;
            }
            // Mode 0 waits 600 between cues and modes 1 and 2 wait 50; mode 3 sets nothing, so
            // cooldown stays at or below zero and sound 1 is requested on each call.
            switch (getMode()) {
            case 0:
                cooldown = 600;
                break;
            case 1:
                cooldown = 50;
                break;
            case 2:
                cooldown = 50;
                break;
            }
            GameView.playSound((byte) 1, true, true);
        }
    }

    /**
     * 读取当前模式。
     */
    public static byte getMode() {
        return mode;
    }

    /**
     * 切换模式，并尽量保持路线动画的横向位置。
     */
    public static void setMode(byte newMode) {
        // Remembers the column of the current point in the mode being left, before mode changes.
        // Leaving mode 3 keeps the previous routeColumn.
        switch (mode) {
        case 0:
            routeColumn = BEACH_ROUTE[routeIndex][0];
            break;
        case 1:
            routeColumn = CITY_ROUTE[routeIndex][0];
            break;
        case 2:
            routeColumn = RUN_ROUTE[routeIndex][0];
            break;
        case 3:
            break;
        }
        switch (newMode) {
        case 0:
            // The first point with the saved column becomes the head, and if none matches
            // routeIndex keeps its old value. Leaving BEACH_ROUTE at index 10 (column 10) for mode
            // 2 lands on RUN_ROUTE index 21, its first point at column 10.
            for (int i = 0; i < BEACH_ROUTE.length; ++i) {
                if (BEACH_ROUTE[i][0] != routeColumn) continue;
                routeIndex = i;
                break;
            }
            break;
        case 1:
            for (int i = 0; i < CITY_ROUTE.length; ++i) {
                if (CITY_ROUTE[i][0] != routeColumn) continue;
                routeIndex = i;
                break;
            }
            break;
        case 2:
            for (int i = 0; i < RUN_ROUTE.length; ++i) {
                if (RUN_ROUTE[i][0] != routeColumn) {
                    continue;
                }
                routeIndex = i;
                break;
            }
            break;
        case 3:
            // The straight line has one point per column, so the column itself is the index.
            routeIndex = routeColumn;
            break;
        }
        // mode changes last, since the first switch must read the old mode.
        mode = newMode;
    }

    /**
     * 推进路线动画，到达末尾后从头开始。
     */
    public static void advanceRoute() {
        routeIndex += mode != 3 ? 8 : 4;
        if (mode == 0 && routeIndex >= BEACH_ROUTE.length) {
            routeIndex = 0;
            return;
        }
        if (mode == 1 && routeIndex >= CITY_ROUTE.length) {
            routeIndex = 0;
            return;
        }
        if (mode == 2 && routeIndex >= RUN_ROUTE.length) {
            routeIndex = 0;
            return;
        }
        if (mode == 3 && routeIndex >= 54) {
            routeIndex = 0;
        }
    }

    /**
     * 绘制路线显示。
     */
    public static void drawTrailA(Graphics g, int top, int left) {
        int color = 255;
        // White marks the head. The tail then walks backwards from the point behind it, wrapping
        // to the route's end, and dims green by 3 per pixel, so at most 85 tail pixels are drawn
        // before the brightness reaches 0.
        g.setColor(16777215);
        // top offsets the second coordinate (row) and left the first (column); drawTrail passes
        // its top and left in that order.
        g.fillRect(left + BEACH_ROUTE[routeIndex][0], top + BEACH_ROUTE[routeIndex][1], 1, 1);
        for (int i = routeIndex - 1; i > 0; --i) {
            if (color <= 0) {
                return;
            }
            g.setColor(0, color, 0);
            color -= 3;
            g.fillRect(left + BEACH_ROUTE[i][0], top + BEACH_ROUTE[i][1], 1, 1);
        }
        for (int i = BEACH_ROUTE.length - 1; i > routeIndex; --i) {
            if (color <= 0) {
                return;
            }
            g.setColor(0, color, 0);
            color -= 3;
            g.fillRect(left + BEACH_ROUTE[i][0], top + BEACH_ROUTE[i][1], 1, 1);
        }
    }

    /**
     * 绘制路线显示。
     */
    public static void drawTrailB(Graphics g, int top, int left) {
        // Same scheme as drawTrailA on RUN_ROUTE in red, fading by 2, so up to 128 tail pixels.
        int red = 255;
        g.setColor(16777215);
        g.fillRect(left + RUN_ROUTE[routeIndex][0], top + RUN_ROUTE[routeIndex][1], 1, 1);
        for (int i = routeIndex - 1; i > 0; --i) {
            if (red <= 0) {
                return;
            }
            g.setColor(red, 0, 0);
            red -= 2;
            g.fillRect(left + RUN_ROUTE[i][0], top + RUN_ROUTE[i][1], 1, 1);
        }
        for (int i = RUN_ROUTE.length - 1; i > routeIndex; --i) {
            if (red <= 0) {
                return;
            }
            g.setColor(red, 0, 0);
            red -= 2;
            g.fillRect(left + RUN_ROUTE[i][0], top + RUN_ROUTE[i][1], 1, 1);
        }
    }

    /**
     * 绘制路线显示。
     */
    public static void drawTrailC(Graphics g, int top, int left) {
        // The tail fades red by 2 and green by 1 from 220; red runs out first, after 128 pixels,
        // while green is still at 92.
        int red = 255;
        int color = 220;
        g.setColor(16777215);
        g.fillRect(left + CITY_ROUTE[routeIndex][0], top + CITY_ROUTE[routeIndex][1], 1, 1);
        for (int i = routeIndex - 1; i > 0; --i) {
            if (red <= 0 || color <= 0) {
                return;
            }
            g.setColor(red, color, 0);
            red -= 2;
            --color;
            g.fillRect(left + CITY_ROUTE[i][0], top + CITY_ROUTE[i][1], 1, 1);
        }
        for (int i = CITY_ROUTE.length - 1; i > routeIndex; --i) {
            if (red <= 0 || color <= 0) {
                return;
            }
            g.setColor(red, color, 0);
            red -= 2;
            --color;
            g.fillRect(left + CITY_ROUTE[i][0], top + CITY_ROUTE[i][1], 1, 1);
        }
    }

    /**
     * 绘制路线显示（水平直线）。
     */
    public static void drawTrailD(Graphics g, int top, int left) {
        // Straight line at row 12 whose points are the columns themselves. Red fades by 4, giving
        // at most 64 tail pixels, and the wrap starts at column 53.
        int red = 255;
        g.setColor(16777215);
        g.fillRect(left + routeIndex, top + 12, 1, 1);
        for (int i = routeIndex - 1; i > 0; --i) {
            if (red <= 0) {
                return;
            }
            g.setColor(red, 0, 0);
            red -= 4;
            g.fillRect(left + i, top + 12, 1, 1);
        }
        for (int i = 53; i > routeIndex; --i) {
            if (red <= 0) {
                return;
            }
            g.setColor(red, 0, 0);
            red -= 4;
            g.fillRect(left + i, top + 12, 1, 1);
        }
    }

    /**
     * 绘制分数。
     */
    public static void drawScore(Graphics g) {
        // Font 0 outside mode 3 and font 1 in mode 3; the value is drawn at x 36.
        if (mode != 3) {
            GameView.drawText(g, 0, new StringBuffer().append("").append(score).toString(), 36,
                    GameView.screenHeight - 14, 1);
        } else {
            GameView.drawText(g, 1, new StringBuffer().append("").append(score).toString(), 36,
                    GameView.screenHeight - 14, 1);
        }
    }

    /**
     * 绘制时间（分:秒），分钟只显示最后一位。
     */
    public static void drawTime(Graphics g, int time) {
        timeBuffer.setLength(0);
        // Only the last digit of the minutes survives the delete: 725 seconds is 12 minutes, kept
        // as 2, so the clock reads 2:05.
        timeBuffer.append(time / 60);
        timeBuffer = timeBuffer.delete(0, timeBuffer.length() - 1);
        // Outside mode 3 the minutes, colon and seconds are drawn as three pieces in font 0; mode
        // 3 joins them into one string in font 1 at x 112.
        if (mode != 3) {
            GameView.drawText(g, 0, timeBuffer.toString(), 86, GameView.screenHeight - 14, 0);
            GameView.drawText(g, 0, ":", 93, GameView.screenHeight - 14, 0);
            GameView.drawText(g, 0,
                    new StringBuffer().append(time % 60 >= 10 ? "" : "0").append(time % 60).toString(), 98,
                    GameView.screenHeight - 14, 0);
        } else {
            GameView.drawText(g, 1,
                    new StringBuffer().append(timeBuffer.toString()).append(":").append(time % 60 >= 10 ? "" : "0")
                            .append(time % 60).toString(),
                    112, GameView.screenHeight - 14, 1);
        }
    }

    /**
     * 绘制HUD：边框、路线、分数和时间。
     */
    public static void drawHud(Graphics g) {
        // The red border follows blinking, so it flashes while a blink runs.
        if (blinking) {
            drawFrame(g);
        }
        GameView.drawFrame(g, 3, 0, GameView.screenWidth >> 1, GameView.screenHeight, 33);
        // The clip limits the route to a 30 by 14 window, and with left 27 only columns 26 and up
        // fall inside it. The clip is restored to the full screen before the score and time are
        // drawn.
        g.setClip(53, GameView.screenHeight - 13, 30, 14);
        drawTrail(g, labelY, 27);
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        drawScore(g);
        // elapsed / 1000 turns the clock into whole seconds.
        drawTime(g, elapsed / 1000);
    }

    /**
     * 按当前模式绘制路线。
     */
    public static void drawTrail(Graphics g, int top, int left) {
        // Mode 1 maps to drawTrailC and mode 2 to drawTrailB.
        switch (mode) {
        case 0:
            drawTrailA(g, top, left);
            break;
        case 1:
            drawTrailC(g, top, left);
            break;
        case 2:
            drawTrailB(g, top, left);
            break;
        case 3:
            drawTrailD(g, top, left);
            break;
        }
    }

    /**
     * 按缩放坐标绘制图标帧，可选地叠加字符。
     */
    public static void drawOptionalChar(Graphics g, boolean showChar, char c, int column, int row, int x, int y) {
        // Frame index is column + 5 * row; e.g. column 2 with row 1 draws frame 7.
        // Anchor 3 is HCENTER | VCENTER.
        drawScaledFrame(g, 4, column + 5 * row, x, y, 3);
        if (showChar) {
            // x and y stay logical here, since drawScaledChar scales them itself.
            drawScaledChar(g, c, column, row, x, y);
        }
    }

    /**
     * 按屏幕坐标绘制图标帧，可选地叠加字符。
     */
    public static void fillOptionalChar(Graphics g, boolean showChar, char c, int column, int row, int x, int y) {
        // Screen-pixel twin of drawOptionalChar: frame and character use x and y as given.
        GameView.drawFrame(g, 4, column + 5 * row, x, y, 3);
        if (showChar) {
            drawCenteredChar(g, c, column, x, y);
        }
    }

    /**
     * 绘制居中字符。
     */
    public static void drawCenteredChar(Graphics g, char c, int column, int x, int y) {
        GameView.drawText(g, 0, String.valueOf(c), x, y, 514);
    }

    /**
     * 以 midX 为中心依次绘制图标和文本，参数为 -1 的项跳过。
     */
    public static void drawThreeIcons(Graphics g, char icon1, int column1, int text1, char icon2, int column2, int text2,
            char icon3, int column3, int midX, int baseY) {
        // The first pass adds the widths of the parts present, with a 4-pixel gap before the
        // second and third icons, then halves the total so the row is centered on midX.
        int len = 0;
        if (column1 != -1) {
            len += GameView.getFrameWidth(4);
        }
        if (text1 != -1) {
            len += GameView.getTextWidth(0, text1);
        }
        if (column2 != -1) {
            len += GameView.getFrameWidth(4) + 4;
        }
        if (text2 != -1) {
            len += GameView.getTextWidth(0, text2);
        }
        if (column3 != -1) {
            len += GameView.getFrameWidth(4) + 4;
        }
        len >>= 1;
        int xStart = midX - len;
        if (column1 != -1) {
            // Icon positions are converted back to logical units because drawOptionalChar scales
            // them again; each icon is anchored 10 right of the running x and 7 below baseY.
            int x = unscaleX(xStart + 10);
            int y = unscaleY(baseY + 7);
            drawOptionalChar(g, true, icon1, column1, 0, x, y);
            xStart += GameView.getFrameWidth(4);
        }
        if (text1 != -1) {
            // Text goes straight to screen pixels and is followed by a 4-pixel gap.
            GameView.drawTextId(g, 0, text1, xStart, baseY, 0);
            xStart += GameView.getTextWidth(0, text1) + 4;
        }
        if (column2 != -1) {
            int x = unscaleX(xStart + 10);
            int y = unscaleY(baseY + 7);
            drawOptionalChar(g, true, icon2, column2, 0, x, y);
            xStart += GameView.getFrameWidth(4);
        }
        if (text2 != -1) {
            GameView.drawTextId(g, 0, text2, xStart, baseY, 0);
            xStart += GameView.getTextWidth(0, text2) + 4;
        }
        if (column3 != -1) {
            int x = unscaleX(xStart + 10);
            int y = unscaleY(baseY + 7);
            drawOptionalChar(g, true, icon3, column3, 0, x, y);
        }
    }

    /**
     * 开始限时的边框闪烁。
     */
    public static void startBlinkTimer(int time) {
        // Clears frozen, so a timed blink can replace an untimed one; blinking starts true, so the
        // border shows at once.
        frozen = false;
        lifeTimer = time;
        blinkTimer = 50;
        blinking = true;
        active = true;
    }

    /**
     * 开始不限时的边框闪烁（若尚未闪烁）。
     */
    public static void freezeBlink() {
        // Does nothing while any blink runs, so it cannot cancel a timed one.
        if (!active) {
            frozen = true;
            blinkTimer = 50;
            blinking = true;
            active = true;
        }
    }

    /**
     * 停止边框闪烁。
     */
    public static void stopBlink() {
        active = false;
        blinking = false;
    }

    /**
     * 更新边框闪烁的计时。
     */
    public static void updateBlink(int delta) {
        // frozen holds lifeTimer, so an untimed blink runs until stopBlink.
        if (!frozen) {
            lifeTimer -= delta;
        }
        blinkTimer -= delta;
        // The phase flips every 50 units, so with delta 50 the border toggles on each update.
        if (blinkTimer <= 0) {
            blinking = !blinking;
            blinkTimer = 50;
        }
        // Stops only once lifeTimer drops below zero: startBlinkTimer(200) with delta 50 leaves
        // 150, 100, 50, 0 and then -50, ending on the fifth update.
        if (lifeTimer < 0 && !frozen) {
            stopBlink();
        }
    }

    /**
     * 绘制红色警示边框。
     */
    public static void drawFrame(Graphics g) {
        // Two nested red rectangles one pixel apart form a 2-pixel border; panelHeight keeps it 19
        // pixels short of the screen bottom, above the strip where the score and time are drawn.
        g.setColor(16711680);
        g.drawRect(1, 1, GameView.screenWidth - 3, panelHeight - 3);
        g.drawRect(2, 2, GameView.screenWidth - 5, panelHeight - 5);
    }
}
