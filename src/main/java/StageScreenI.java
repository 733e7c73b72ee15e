/*
 * Runs one timed stage in a 500-by-700 virtual field, where ten obstacles bounce between groundY
 * and scrollLimit, chase a nearby player and can grab them. Once grabbed, the player escapes by
 * alternating keys 11 and 12. reset must run first: it loads sprites, fixes scrollLimit and seeds
 * the obstacles. After that, update(deltaTime) and render(g) run each frame and share all state
 * through static fields. Staying free below groundY lets scrollOffset creep down and retire
 * obstacles. When it passes scrollLimit, phase 1 records resultTime and resultPercent, and a
 * countdown calls GameMenu.setScreen unless the menu state is 7.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreenI
{
  /**
   * Milliseconds of phase 1 left before the stage saves and switches screens; reset sets 1000.
   */
  private static int timeLeft;
  /**
   * Derived from scrollOffset in updateScroll; the last level entries of obstacles are retired, so
   * level 3 retires indexes 7, 8 and 9.
   */
  private static byte level;
  private static int scrollOffset;
  private static int playerX;
  private static int playerY;
  private static int scrollTimer;
  // per obstacle: [0] x, [1] y, [2] x speed, [3] y speed, [4] sprite frame
  private static short[][] obstacles;
  // per obstacle: [0] chasing the player, [1] holding the player
  private static boolean[][] obstacleFlags;
  private static int animFrame;
  private static int blinkFrame;
  private static int frameTimer;
  private static int bgPhase;
  private static int bgTimer;
  /**
   * True while an obstacle holds the player; it blocks collisions, scrolling and left or right
   * movement until hitCount reaches targetHits.
   */
  private static boolean carrying;
  private static boolean sideToggle;
  private static int idleTimer;
  /**
   * Bottom of the play area in virtual units.
   */
  private static int scrollLimit;
  private static int groundY;
  /**
   * Presses needed to break free; each grab adds 2 up to 8, so successive grabs need 2, 4, 6, then
   * 8 presses.
   */
  private static byte targetHits;
  private static byte hitCount;
  private static byte pose;
  private static int actionTimer;
  private static boolean finished;
  /**
   * checkCollision ignores the player until this drops to 0 or below; it counts down only while
   * not carrying.
   */
  private static int invulnTimer;
  private static byte phase;
  private static byte cycleCount;
  private static boolean jittering;
  public static long resultTime;
  public static int resultPercent;
  /**
   * Gauge drawn by drawBubble; drains by 20 but never below 1 and refills by 20 but never above
   * 100, so from 100 it moves between 20 and 100, and from the 1 set on release between 1 and 81.
   */
  private static int energy;
  
  /**
   * Ten obstacles with five shorts and two flags each, reused across reset calls.
   */
  static
  {
    obstacles = new short[10][5];
    obstacleFlags = new boolean[10][2];
  }
  
  /**
   * spawnObstacle divides by scrollLimit - scrollOffset, so scrollLimit is computed and
   * scrollOffset zeroed before initObstacles runs.
   */
  public static void reset()
  {
    loadSprites();
    // Converts image 3's pixel height to virtual units, e.g. 40 pixels on a 320-pixel screen gives
    // 700 - 87 = 613.
    scrollLimit = 700 - GameView.getFrameHeight(3) * 700 / GameView.screenHeight;
    if (GameMenu.currentState != 7) {
      ScreenUtil.start(70, 0, (byte)2);
    }
    level = 0;
    scrollOffset = 0;
    playerX = GameView.screenWidth >> 1;
    playerY = 135;
    carrying = false;
    initObstacles();
    animFrame = 0;
    blinkFrame = 0;
    bgPhase = 0;
    idleTimer = 0;
    targetHits = 0;
    finished = false;
    pose = 11;
    timeLeft = 1000;
    phase = 0;
    invulnTimer = 2000;
    resultTime = 0L;
  }
  
  public static void loadSprites()
  {
    GameView.loadFrames(4, 508, 0, 5, 3);
    GameView.loadImage(3, 506);
    GameView.loadImage(21, 641);
    GameView.loadImage(23, 644);
    GameView.loadFrameRow(20, 640, 0, 5);
    GameView.loadFrameRow(22, 643, 0, 3);
  }
  
  /**
   * Images 20 to 23 are always freed; images 4 and 3, also loaded by loadSprites, stay when
   * keepLoaded is true.
   */
  public static void unloadSprites(boolean keepLoaded)
  {
    if (!keepLoaded)
    {
      GameView.unloadImage(4);
      GameView.unloadImage(3);
    }
    GameView.unloadImage(21);
    GameView.unloadImage(20);
    GameView.unloadImage(23);
    GameView.unloadImage(22);
  }
  
  private static void initObstacles()
  {
    for (int i = 0; i < 10; i++) {
      spawnObstacle((byte)i);
    }
  }
  
  public static void update(int deltaTime)
  {
    // Phase 1 only counts down timeLeft; once it is negative, sound and keys stop and, unless the
    // menu state is 7, the state is saved and the screen switched.
    if (phase == 1)
    {
      // Drains only when the result stays at least 1, e.g. 30 becomes 10 but 20 stays 20.
      if (energy - 20 >= 1) {
        energy -= 20;
      }
      timeLeft -= deltaTime;
      if (timeLeft < 0)
      {
        GameView.stopAllSounds();
        GameView.resetKeys();
        if (GameMenu.currentState != 7)
        {
          GameMenu.saveState();
          GameMenu.setScreen(14, 26, false);
        }
      }
    }
    else
    {
      groundY = scrollOffset + 96;
      // The calm case is being free below groundY, or finished; otherwise the idle clock runs and
      // energy drains.
      if (((!carrying) && (playerY > groundY)) || (finished))
      {
        jittering = false;
        ScreenUtil.stopBlink();
      }
      else
      {
        ScreenUtil.freezeBlink();
        idleTimer += deltaTime;
        if (energy - 20 >= 1) {
          energy -= 20;
        }
      }
      // While jittering, playerX shifts alternately right and left by 0 to 11 each call, with no
      // shift when already at or past that screen edge.
      if (jittering)
      {
        sideToggle = (!sideToggle);
        playerX = (
          sideToggle ? 
          playerX + (
          playerX >= GameView.screenWidth ? 0 : Math.abs(GameMenu.random.nextInt() % 12)) : 
          playerX - (
          playerX <= 0 ? 0 : Math.abs(GameMenu.random.nextInt() % 12)));
      }
      // After 1.5 s of idling, advance ScreenUtil and start jitter; movePlayer zeroes idleTimer
      // only while free below groundY.
      if (idleTimer > 1500)
      {
        ScreenUtil.advance(ScreenUtil.step);
        idleTimer = 0;
        jittering = true;
      }
      if ((!carrying) && (invulnTimer >= 0)) {
        invulnTimer -= deltaTime;
      }
      ScreenUtil.update(deltaTime);
      if (ScreenUtil.getMode() != 3) {
        handleInput(deltaTime);
      }
      updateScroll(deltaTime);
      moveObstacles();
      updateTimers(deltaTime);
      // Finishes once ten obstacles are retired or the ground is within 127 units of scrollLimit;
      // from then on scrolling goes on at 9 per call without input.
      if ((!finished) && (
        (level == 10) || (scrollOffset > scrollLimit - 
        127))) {
        finished = true;
      }
      if (finished)
      {
        scrollOffset += 9;
        if (energy - 20 >= 1) {
          energy -= 20;
        }
      }
      // Setting phase 1 stops this branch from running again, so the result is recorded once.
      if (scrollOffset > scrollLimit)
      {
        if (energy - 20 >= 1) {
          energy -= 20;
        }
        phase = 1;
        resultTime = ScreenUtil.getElapsed();
        // Falls linearly from 100 as the position moves from initialMin toward 190, e.g.
        // initialMin 70 and position 130 give 100 - 6000/120 = 50.
        resultPercent = (100 - (ScreenUtil.getPosition() - ScreenUtil.initialMin) * 100 / (
          190 - ScreenUtil.initialMin));
      }
    }
  }

  
  /**
   * Two separate 150 ms clocks: one cycles animFrame 0 to 2 and blinkFrame 0 to 1, the other
   * bgPhase 0 to 3.
   */
  private static void updateTimers(int deltaTime)
  {
    frameTimer -= deltaTime;
    if (frameTimer <= 0)
    {
      frameTimer = 150;
      animFrame += 1;
      blinkFrame += 1;
      if (animFrame > 2) {
        animFrame = 0;
      }
      if (blinkFrame > 1) {
        blinkFrame = 0;
      }
    }
    bgTimer -= deltaTime;
    if (bgTimer <= 0)
    {
      bgTimer = 150;
      bgPhase += 1;
      if (bgPhase > 3) {
        bgPhase = 0;
      }
    }
  }
  
  /**
   * x lands in 91..499 and y in scrollOffset + 127 up to scrollLimit + 126, so the modulus must be
   * non-zero. Speeds are each -5..5 and are redrawn until at least one is non-zero, so an obstacle
   * never starts still.
   */
  private static void spawnObstacle(byte idx)
  {
    obstacles[idx][4] = 3;
    obstacles[idx][0] = ((short)(Math.abs(GameMenu.random.nextInt() % 409) + 91));
    obstacles[idx][1] = ((short)(Math.abs(GameMenu.random.nextInt() % (
      scrollLimit - scrollOffset)) + scrollOffset + 
      127));
    do
    {
      obstacles[idx][2] = ((short)(GameMenu.random.nextInt() % 6));
      obstacles[idx][3] = ((short)(GameMenu.random.nextInt() % 6));
    } while ((obstacles[idx][2] == 0) && (obstacles[idx][3] == 0));

    obstacleFlags[idx][0] = false;
    obstacleFlags[idx][1] = false;
  }
  
  /**
   * Retired indexes (i >= 10 - level) only sink, 1 per call or 10 once finished, until y reaches
   * 700. A holding obstacle shakes around playerX and drags the player with it. Any other obstacle
   * bounces and is tested for collision.
   */
  private static void moveObstacles()
  {
    for (int i = 0; i < 10; i++) {
      if (i >= 10 - level)
      {
        if (obstacles[i][1] < 700) {
          if (!finished) {
            obstacles[i][1] = ((short)(obstacles[i][1] + 1));
          } else {
            obstacles[i][1] = ((short)(obstacles[i][1] + 10));
          }
        }
      }
      else if (obstacleFlags[i][1])
      {
        // Shares sideToggle with the jitter in update, so both alternate off the same flag.
        sideToggle = (!sideToggle);
        obstacles[i][0] = ((short)(
          sideToggle ? 
          playerX + Math.abs(GameMenu.random.nextInt() % 12) : 
          playerX - Math.abs(GameMenu.random.nextInt() % 12)));
        playerX = obstacles[i][0];
        obstacles[i][1] = ((short)playerY);
      }
      else
      {
        // On reaching x 0 or 500, or y groundY or scrollLimit, a corrective move is made and the
        // matching speed negated.
        if ((obstacles[i][2] > 0) && (obstacles[i][0] + obstacles[i][2] >= 500)) {
          moveObstacle(i, 500 - obstacles[i][2], 0);
          obstacles[i][2] = ((short)-obstacles[i][2]);
        } else if ((obstacles[i][2] < 0) && (
          obstacles[i][0] + obstacles[i][2] <= 0)) {
          moveObstacle(i, 0 - obstacles[i][0], 0);
          obstacles[i][2] = ((short)-obstacles[i][2]);
        }
        if ((obstacles[i][3] > 0) && (obstacles[i][1] + obstacles[i][3] >= scrollLimit)) {
          moveObstacle(i, 0, scrollLimit - obstacles[i][3]);
          obstacles[i][3] = ((short)-obstacles[i][3]);
        } else if ((obstacles[i][3] < 0) && (
          obstacles[i][1] + obstacles[i][3] <= groundY)) {
          moveObstacle(i, 0, 0 - obstacles[i][1]);
          obstacles[i][3] = ((short)-obstacles[i][3]);
        }
        moveObstacle(i, obstacles[i][2], obstacles[i][3]);
        checkCollision(i);
      }
      // Every obstacle, held or retired included, is pushed just below groundY so it moves down
      // with the scrolling ground.
      if (obstacles[i][1] < groundY) {
        obstacles[i][1] = ((short)(groundY + 1));
      }
    }
  }
  
  /**
   * Capture takes two calls. An obstacle inside a ±100 by ±111 box around a free, unprotected
   * player at or below groundY first starts chasing at speed 6 toward the player. On a later call,
   * if still chasing and within ±28 by ±32, it grabs. The aim is set only when chasing starts.
   */
  private static void checkCollision(int idx)
  {
    if ((!carrying) && (invulnTimer <= 0) && (playerY >= groundY) && 
      (obstacles[idx][0] >= playerX - 100) && (
      obstacles[idx][0] <= playerX + 100) && 
      (obstacles[idx][1] >= playerY - 111) && (
      obstacles[idx][1] <= playerY + 111))
    {
      if (obstacleFlags[idx][0])
      {
        if ((!obstacleFlags[idx][1]) && (
          obstacles[idx][0] >= playerX - 28) && (
          obstacles[idx][0] <= playerX + 28) && 
          (obstacles[idx][1] >= playerY - 32) && (
          obstacles[idx][1] <= playerY + 32))
        {
          // Grab: energy refills, the press count restarts and the obstacle snaps onto the player.
          carrying = true;
          obstacleFlags[idx][1] = true;
          energy = 100;
          pose = 11;
          if (targetHits < 8) {
            targetHits = ((byte)(targetHits + 2));
          }
          hitCount = 0;
          actionTimer = 500;
          obstacles[idx][0] = ((short)playerX);
          obstacles[idx][1] = ((short)playerY);
        }
      }
      else
      {
        obstacleFlags[idx][0] = true;
        // Diagonal chase uses equal speeds, e.g. an obstacle left of and above the player gets (6,
        // 6). Directly above gives (0, 6). On the same spot the y speed is left unchanged.
        if (obstacles[idx][0] < playerX)
        {
          obstacles[idx][2] = 6;
        }
        else if (obstacles[idx][0] > playerX)
        {
          obstacles[idx][2] = -6;
        }
        else if (obstacles[idx][0] == playerX)
        {
          obstacles[idx][2] = 0;
        }
        if (obstacles[idx][2] != 0)
        {
          if (obstacles[idx][1] < playerY) {
            obstacles[idx][3] = ((short)Math.abs(
              obstacles[idx][2]));
          } else if (obstacles[idx][1] > playerY) {
            obstacles[idx][3] = ((short)(-Math.abs(
              obstacles[idx][2])));
          } else if (obstacles[idx][1] == playerY) {
            obstacles[idx][3] = 0;
          }
        }
        else if (obstacles[idx][1] < playerY) {
          obstacles[idx][3] = 6;
        } else if (obstacles[idx][1] > playerY) {
          obstacles[idx][3] = -6;
        }
      }
    }
    else
    {
      // Leaving the box halves a chasing obstacle's speeds, truncating toward zero, e.g. (-5, 6)
      // becomes (-2, 3).
      if (obstacleFlags[idx][0])
      {
        obstacles[idx][2] = ((short)(obstacles[idx][2] / 2));
        obstacles[idx][3] = ((short)(obstacles[idx][3] / 2));
      }
      obstacleFlags[idx][0] = false;
    }
  }
  
  /**
   * Each axis moves only if the whole step stays inside [0, 500) for x or (groundY, scrollLimit]
   * for y; a step that would cross is dropped, not clipped.
   */
  private static void moveObstacle(int idx, int dx, int dy)
  {
    if (((dx > 0) && (obstacles[idx][0] + dx < 500)) || (
      (dx < 0) && (obstacles[idx][0] + dx >= 0))) {
      obstacles[idx][0] = ((short)(obstacles[idx][0] + dx));
    }
    if (((dy > 0) && (obstacles[idx][1] + dy <= scrollLimit)) || (
      (dy < 0) && (obstacles[idx][1] + dy > groundY))) {
      obstacles[idx][1] = ((short)(obstacles[idx][1] + dy));
    }
  }
  
  /**
   * Only while free below groundY: every 400 ms scrollOffset grows by 9, and every fourth step
   * calls ScreenUtil.advance(-2).
   */
  private static void updateScroll(int deltaTime)
  {
    if ((!carrying) && (playerY > groundY))
    {
      scrollTimer -= deltaTime;
      if (scrollTimer <= 0)
      {
        scrollTimer = 400;
        scrollOffset += 9;
        cycleCount = (byte)(cycleCount + 1);
        if (cycleCount > 3)
        {
          ScreenUtil.advance(-2);
          cycleCount = 0;
        }
        // Steps of an eleventh of scrollLimit, e.g. scrollLimit 613 gives 55, so offset 171 yields
        // level 3.
        level = (byte)(scrollOffset / (scrollLimit / 11));
        // Half of image 20's height in virtual units; obstacles within it of groundY are nudged
        // down by 1.
        int safetyZone = GameView.getFrameHeight(20) * 700 / (
          2 * GameView.screenHeight);
        for (int i = 0; i < 10; i++) {
          if (obstacles[i][1] - safetyZone <= groundY) {
            obstacles[i][1] = ++obstacles[i][1];
          }
        }
      }
    }
  }
  
  /**
   * While carrying, only a press of the key equal to pose counts, and pose flips between 11 and 12
   * after each press, so the keys must alternate. A gap over 500 ms zeroes hitCount.
   */
  private static void handleInput(int deltaTime)
  {
    boolean wasCarrying = false;
    if (carrying)
    {
      wasCarrying = true;
      actionTimer -= deltaTime;
      if (actionTimer <= 0)
      {
        hitCount = 0;
        actionTimer = 500;
      }
      if (GameView.isBlockPending(pose)) {
        actionTimer = 500;
        hitCount = ((byte)(hitCount + 1));
        // Freed: protection restarts, and each holding obstacle is flung 85 to a random side and
        // 96 lower with fresh speeds.
        if (hitCount == targetHits)
        {
          carrying = false;
          invulnTimer = 2000;
          idleTimer = 0;
          for (int j = 0; j < 10; j++) {
            if (obstacleFlags[j][1])
            {
              obstacleFlags[j][1] = false;
              if (playerY > groundY) {
                energy = 1;
              }
              short[] row = 
                obstacles[j];
              row[0] = ((short)(
                (GameMenu.random.nextInt() & 0x1) == 0 ? 
                row[0] - 85 : 
                row[0] + 85));
              obstacles[j][1] += 96;
              do
              {
                obstacles[j][2] = 
                  ((short)(GameMenu.random.nextInt() % 6));
                obstacles[j][3] = 
                  ((short)(GameMenu.random.nextInt() % 6));
              } while (
                (obstacles[j][2] == 0) && (
                obstacles[j][3] == 0));

            }
          }
        }
        pose = (pose == 11 ? (byte)12 : (byte)11);
        GameView.resetKeys();
      }
    }
    else
    {
      // Left and right move 14 when active and 28 when pending, with active checked first.
      if ((playerY > groundY) && (energy + 20 <= 100)) {
        energy += 20;
      }
      if (GameView.isBlockActive((byte)11)) {
        movePlayer(-14, 0);
      } else if (GameView.isBlockPending((byte)11)) {
        movePlayer(-28, 0);
      }
      if (GameView.isBlockActive((byte)12)) {
        movePlayer(14, 0);
      } else if (GameView.isBlockPending((byte)12)) {
        movePlayer(28, 0);
      }
    }
    handleMovement(wasCarrying);
  }
  
  /**
   * Up (7) and down (8) move 15 or 30; if carrying at the start of this input step, up is refused
   * unless playerY stays below groundY.
   */
  private static void handleMovement(boolean wasCarrying)
  {
    if ((GameView.isBlockActive((byte)7)) && (
      (!wasCarrying) || (playerY - 15 > groundY))) {
      movePlayer(0, -15);
    }
    else if ((GameView.isBlockPending((byte)7)) && (
      (!wasCarrying) || (playerY - 30 > groundY))) {
      movePlayer(0, -30);
    }
    if (GameView.isBlockActive((byte)8)) {
      movePlayer(0, 15);
    } else if (GameView.isBlockPending((byte)8)) {
      movePlayer(0, 30);
    }
  }
  
  /**
   * x moves only for a non-zero dx that keeps it within 0..500, and y only within 0..scrollLimit.
   * Every call made while free below groundY zeroes idleTimer, even when the step is dropped.
   */
  private static void movePlayer(int dx, int dy)
  {
    if (((playerX + dx >= 0) || (playerX + dx <= GameView.screenWidth)) && (
      ((dx > 0) && (playerX + dx <= 500)) || (
      (dx < 0) && (playerX + dx >= 0)))) {
      playerX += dx;
    }
    if (((dy > 0) && (playerY + dy <= scrollLimit)) || (
      (dy < 0) && (playerY + dy >= 0))) {
      playerY += dy;
    }
    if ((playerY > groundY) && (!carrying)) {
      idleTimer = 0;
    }
  }
  
  /**
   * Drawn back to front, so later items cover earlier ones.
   */
  public static void render(Graphics g)
  {
    drawSky(g);
    drawBackground(g);
    if ((playerY > groundY) && (!carrying)) {
      drawShadow(g);
    }
    drawObstacles(g);
    drawBubble(g);
    if (carrying) {
      drawPlayer(g);
    }
    ScreenUtil.drawHud(g);
  }
  
  /**
   * Pose 11 draws 51 left of playerX and pose 12 51 right, so the sprite swaps sides with each
   * escape press.
   */
  private static void drawPlayer(Graphics g)
  {
    if (pose == 11) {
      ScreenUtil.drawOptionalChar(g, true, '4', 2, 0, playerX - 51, 
        playerY - 64);
    } else {
      ScreenUtil.drawOptionalChar(g, true, '6', 1, 0, playerX + 51, 
        playerY - 64);
    }
  }
  
  private static void drawObstacles(Graphics g)
  {
    for (int i = 0; i < 10; i++) {
      // A holding obstacle uses the frame after its stored one.
      if (obstacleFlags[i][1]) {
        ScreenUtil.drawScaledFrame(g, 20, obstacles[i][4] + 1, obstacles[i][0], 
          obstacles[i][1], 3);
      } else {
        ScreenUtil.drawScaledFrame(g, 20, obstacles[i][4], obstacles[i][0], 
          obstacles[i][1], 3);
      }
    }
  }
  
  private static void drawShadow(Graphics g)
  {
    ScreenUtil.drawScaledFrame(g, 22, animFrame, playerX, playerY, 3);
  }
  
  /**
   * Maps virtual units to pixels, e.g. playerX 250 on a 240-pixel-wide screen gives 120. The gauge
   * clip is energy percent of image 23's frame height, e.g. 40 at energy 60 gives 24. Case one
   * shows the top part only from energy 21; case two shows the bottom part below 80 and the full
   * frame from 80.
   */
  private static void drawBubble(Graphics g)
  {
    ScreenUtil.drawScaledFrame(g, 21, 0, playerX, playerY, 33);
    int screenX = playerX * GameView.screenWidth / 500;
    int screenY = playerY * GameView.screenHeight / 700;
    if ((carrying) || (playerY <= groundY) || (
      scrollOffset > scrollLimit - 127)) {
      if (energy >= 21)
      {
        g.setClip(screenX - GameView.getFrameWidth(23) / 2, 
          screenY - 34 - GameView.getFrameHeight(23), GameView.getFrameWidth(23), 
          GameView.getFrameHeight(23) * energy / 100);
        g.drawImage(GameView.images[23], screenX - 10, screenY - 34, 
          33);
        // Restores the full-screen clip so the player and HUD drawn later are not cut.
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
      }
    } else if (energy <= 79) {
      g.setClip(screenX - GameView.getFrameWidth(23) / 2, 
        screenY - 34 - GameView.getFrameHeight(23) * energy / 100, 
        GameView.getFrameWidth(23), GameView.getFrameHeight(23) * energy / 
        100);
      g.drawImage(GameView.images[23], screenX - 10, screenY - 34, 
        33);
      g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    } else {
      GameView.drawFrame(g, 23, 0, screenX, screenY - 34, 33);
    }
  }
  
  /**
   * Inside the first branch bgPhase is always 1 or 3: when carrying and not finished the first
   * condition fails, so the second holds only through an odd bgPhase. The paired 40-step loops
   * tile every 20 pixels, like the frame 0 loop.
   */
  private static void drawBackground(Graphics g)
  {
    // Ground line in pixels, 20 below the scaled scrollOffset.
    int startY = scrollOffset * GameView.screenHeight / 700 + 20;
    if ((((!carrying) && (playerY > groundY)) || (finished)) && 
      (((carrying) && (!finished)) || ((bgPhase & 0x1) != 0)))
    {
      switch (bgPhase)
      {
      case 1: 
        for (int x = 0; x <= GameView.screenWidth; x += 40) {
          GameView.drawFrame(g, 20, 1, x, startY, 36);
        }
        for (int x = 20; x <= GameView.screenWidth; x += 40) {
          GameView.drawFrame(g, 20, 1, x, startY, 36);
        }
        break;
      case 3: 
        for (int x = 0; x <= GameView.screenWidth; x += 40) {
          GameView.drawFrame(g, 20, 2, x, startY, 36);
        }
        for (int x = 20; x <= GameView.screenWidth; x += 40) {
          GameView.drawFrame(g, 20, 2, x, startY, 36);
        }
      }
    }
    else {
      for (int x = 0; x <= GameView.screenWidth; x += 20) {
        GameView.drawFrame(g, 20, 0, x, startY, 36);
      }
    }
    g.setColor(16371559);
    g.fillRect(0, startY, GameView.screenWidth, GameView.screenHeight - startY);
  }
  
  /**
   * Fills from the top to 10 pixels past scaleY(scrollOffset).
   */
  private static void drawSky(Graphics g)
  {
    g.setColor(12920099);
    g.fillRect(0, 0, GameView.screenWidth, ScreenUtil.scaleY(scrollOffset) + 10);
  }
}
