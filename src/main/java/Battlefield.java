/*
 * Simulates and draws a battle on three lanes. Key presses drive the selected lane's head upward,
 * toward smaller offsets, from a base line past a middle stop line toward a top line, while
 * released lanes slide back down. All state lives in static fields shared by every method; reset
 * prepares them before update and render, and render draws the images that loadSprites loads. Each
 * running frame, handleSelectedLane turns keys into lane actions and a pending selection request
 * in actionState, and updateCooldown counts presses per fire tick. Then updateLanes moves every
 * lane and detects the end, moveSelection carries out the request, and updateMarker times the
 * blast marker. After the end, update waits out countdown and derives score from kills.
 */
import javax.microedition.lcdui.Graphics;

/// Runs and draws the three-lane battle.
public final class Battlefield {
    /// Minimum milliseconds between fire timer ticks.
    private static int minFirePeriod = 800;
    /// Delay before the battle ends.
    private static int countdown;
    /// Distance between neighbouring lanes.
    private static int rowSpacing;
    /// Scaled height of the cursor image.
    private static int cursorHeight;
    /// Scaled height of the lane image.
    private static int laneHeight;
    /// Scaled height of the lane image, used to decide whether the lane trail is drawn.
    private static int laneFullHeight;
    /// Vertical offset for the cursor.
    private static int cursorOffset;
    /// Time left before the selected lane starts returning.
    private static int cooldown;
    /// Marker phase: 0 hidden, 1 blast shown, 2 resting.
    private static byte phase;
    /// Battlefield phase: 0 running, 1 ending.
    private static byte state;
    /// Pending action: 0 none, 1 select left, 2 select right, 3 advancing, 4 returning.
    private static byte actionState;
    /// Time left for the blast marker.
    private static int phaseCounter;
    /// Amount of time we display the blast marker.
    private static final int markerDuration = 150;
    /// Frame of the marker.
    private static byte markerFrame;
    /// Horizontal position of the cursor.
    private static int cursorX;
    /// Index of the selected lane.
    private static int selectedLane;
    /// Minimum time before the selected lane starts returning.
    private static final int turnMargin = GameView.frameInterval * 2;
    /// Horizontal position of the first lane.
    private static short laneStartingPosition;
    /// Time left before the next fire timer tick.
    private static int fireTimer;
    /// Frame shift for each lane's sprites.
    private static byte[] laneFrameShift = new byte[3];
    /// Vertical position of each lane's head.
    private static int[] laneOffset = new int[3];
    /// Length of each lane's trail.
    private static int[] laneTrail = new int[3];
    /// Action of each lane: 0 at the base line, 1 advancing, 2 returning, 3 waiting at the middle line,
    /// 4 locked, 5 finishing, 6 finished, 7 stopped.
    private static byte[] laneAction = new byte[3];
    /// Distance each lane moves per update.
    private static int[] laneStep = new int[3];
    /// Fire presses on each lane since the last fire timer tick.
    private static byte[] lanePresses = new byte[3];
    /// Time each lane waits at the middle line.
    private static int[] laneWaitTime = new int[3];
    /// Progress counter of each lane; at 12 the lane is finished.
    private static byte[] laneRetreats = new byte[3];
    /// The base line the lanes return to.
    private static int laneDefenseLine;
    /// Flags reset for each lane on start.
    private static boolean[] activeLanes = new boolean[3];
    /// Time at which the battle ended.
    public static long lastTickTime;
    /// The player's score for this battle.
    public static int score;
    /// Number of lanes that have been finished.
    private static int kills;

    /// Initializes the battle state and starts its sound.
    public static void reset() {
        // Lane spacing in unscaled units is the lane frame's width plus one. laneStartingPosition
        // then centres the three lanes in a 500-unit width: rowSpacing 61 gives (500 - 183) >> 1 =
        // 158.
        rowSpacing = ScreenUtil.unscaleX(
                GameView.getFrameWidth(14))
                + 1;
        laneStartingPosition = (short) ((500 - 3
                * rowSpacing) >> 1);
        laneHeight = ScreenUtil.unscaleY(GameView
                .getFrameHeight(14));
        cursorHeight = ScreenUtil
                .unscaleY(GameView.getFrameHeight(15));
        // Taken from the same frame as laneHeight, so the two are equal and the trail test in
        // drawLanes holds exactly when the trail is longer than zero.
        laneFullHeight = ScreenUtil
                .unscaleY(GameView.getFrameHeight(14));
        // The constants 48 and 232 below are the top and middle line positions, with laneHeight -
        // 45 added as an offset. A lane head stops exactly there, so the step sizes are clamped to
        // land on these values.
        cursorOffset = laneHeight + cursorHeight
                - 57;
        selectedLane = 0;

        // The battle starts running with no pending request and the marker resting; countdown is
        // the milliseconds update waits after the end before scoring.
        state = 0;
        actionState = 0;
        countdown = 1000;
        phaseCounter = markerDuration;
        markerFrame = 0;
        phase = 2;
        // The ScreenUtil start here, and the save and screen change at the end of the battle, are
        // both skipped while GameMenu.currentState is 7.
        if (GameMenu.currentState != 7) {
            ScreenUtil.start(70, 0,
                    (byte) 2);
        }

        // Every lane starts with its head on the base line (offset 518, equal to laneDefenseLine),
        // which the at-or-below checks elsewhere test for; cursorX 513 is the position
        // moveSelection computes for lane 0.
        laneDefenseLine = 518;
        cursorX = 513;
        for (int i = 0; i < 3; i++) {
            activeLanes[i] = false;
            laneTrail[i] = 0;
            laneOffset[i] = 518;
            laneStep[i] = 13;
            laneFrameShift[i] = 0;
            laneAction[i] = 0;
            laneWaitTime[i] = 20000;
            lanePresses[i] = 0;
            laneRetreats[i] = 0;
        }

        // lastTickTime stays 0 until updateLanes records the end of the battle.
        lastTickTime = 0;
        score = 0;
        kills = 0;
    }

    /// Loads necessary sprites.
    public static void loadSprites() {
        // Image 14 holds the lane frames used by drawLanes and image 15 the cursor; images 4 and 3
        // are the ones unloadSprites can keep.
        GameView.loadFrames(4, 508,
                0, 5, 3);
        GameView.loadImage(3, 506);
        GameView.loadFrames(14, 670,
                0, 7, 2);
        GameView.loadImage(15, 671);
    }

    /// Unloads images from memory.
    ///
    /// @param	keepShared When false, images 4 and 3 are unloaded as well
    public static void unloadSprites(boolean keepShared) {
        if (!keepShared) {
            GameView.unloadImage(4);
            GameView.unloadImage(3);
        }
        GameView.unloadImage(14);
        GameView.unloadImage(15);
    }

    /// Updates this class's state variables.
    public static void update(int timeElapsed) {
        // The running steps go in a fixed order. Keys are read before lanes move, so a press
        // already sets this frame's step. moveSelection runs after updateLanes, so a request
        // raised by a lane reaching a line is carried out in the same frame.
        switch (state) {
            case 0:
                handleSelectedLane(timeElapsed);
                updateCooldown(timeElapsed);
                updateLanes(timeElapsed);
                moveSelection();
                updateMarker(timeElapsed);
                break;
            case 1:
                countdown -= timeElapsed;
                if (countdown < 0) {
                    GameView.stopAllSounds();
                    // Each finished lane lowers the score by a third: kills 0, 1, 2 and 3 give
                    // 100, 66, 33 and 0 with integer division.
                    score = ((3 - kills) * 100) / 3;
                    GameView.resetKeys();
                    if (GameMenu.currentState != 7) {
                        GameMenu.saveState();
                        GameMenu.setScreen(
                                14,
                                26, false);
                    }
                }
                break;
        }
        // ScreenUtil keeps updating in both phases, including during the end countdown.
        ScreenUtil.update(timeElapsed);
    }

    /// Handles the keys: 4 pushes the selected lane forward, 11 and 12 move the selection.
    private static void handleSelectedLane(int timeElapsed) {
        // Block 4 pushes only lanes that are not finishing, locked or finished. A lane below the
        // top line advances. A lane already at the top becomes locked, and the selection request
        // moves away from it.
        if (GameView.isBlockPending((byte) 4)) {
            if (laneAction[selectedLane] != 5
                    && laneAction[selectedLane] != 4
                    && laneAction[selectedLane] != 6) {
                if (laneOffset[selectedLane] > 48
                        + laneHeight
                        - 45) {
                    if (laneFrameShift[selectedLane] != 1) {
                        laneFrameShift[selectedLane] = 0;
                    }
                    laneAction[selectedLane] = 1;
                    actionState = 3;
                    // The step is clamped so the head stops exactly on a line. With laneHeight 45
                    // the lines are 48 and 232: a head at 240 with step 13 would reach 227, so the
                    // step becomes 8 and it lands on 232; a head at 55 gets step 7 to land on 48.
                    if (laneOffset[selectedLane]
                            - laneStep
                            [selectedLane] < 48
                            + laneHeight
                            - 45) {
                        laneStep[selectedLane] = laneOffset[selectedLane]
                                - (48
                                + laneHeight - 45);
                    } else if (laneOffset[selectedLane]
                            - laneStep[selectedLane] < 232
                            + laneHeight
                            - 45
                            && laneOffset[selectedLane] > 232
                            + laneHeight
                            - 45) {
                        laneStep[selectedLane] = laneOffset[selectedLane]
                                - (232
                                + laneHeight - 45);
                    } else {
                        laneStep[selectedLane] = 13;
                    }

                    // Presses count only for the lane being pushed; pressing on a newly selected
                    // lane clears every other lane's count.
                    lanePresses[selectedLane]++;
                    for (int i = 0; i < 3;
                         i++) {
                        if (i != selectedLane) {
                            lanePresses[i] = 0;
                        }
                    }

                    // A press while the marker rests starts the blast frame, which updateMarker
                    // shows for markerDuration.
                    if (phase == 2) {
                        phase = 1;
                    }
                } else {
                    // Reaching the top locks the lane (action 4). The request then points right,
                    // or left when lane 2 is the locked one, and ScreenUtil is moved back by a
                    // third of five steps.
                    laneAction[selectedLane] = 4;
                    ScreenUtil.advance(-(ScreenUtil.step * 5) / 3);
                    actionState = 2;
                    if (selectedLane == 2) {
                        actionState = 1;
                    }
                }

                // Math.abs of the remainder gives 0 to 9, mapped to an extra 0 (20%), 1 (50%), 2
                // (20%) or 3 (10%) frames of delay. With timeElapsed 50 and jitter 1 the cooldown
                // is 150, but never below turnMargin.
                int jitter = Math.abs(GameMenu.random.nextInt() % 10);
                if (jitter < 2) {
                    jitter = 0;
                } else if (jitter < 7) {
                    jitter = 1;
                } else if (jitter < 9) {
                    jitter = 2;
                } else {
                    jitter = 3;
                }
                cooldown = timeElapsed * (2 + jitter);
                if (cooldown < turnMargin) {
                    cooldown = turnMargin;
                }
            } else {
                actionState = 0;
            }
        } else if (GameView.isBlockPending((byte) 11)) {
            // Keys 11 and 12 only raise a request toward a lower or higher lane index;
            // moveSelection does the move.
            actionState = 1;
        } else if (GameView.isBlockPending((byte) 12)) {
            actionState = 2;
        } else if (laneAction[selectedLane] != 4
                && laneAction[selectedLane] != 5
                && laneAction[selectedLane] != 6
                && laneAction[selectedLane] != 3) {
            // With no key, a lane that is neither waiting, locked nor finished uses up its
            // cooldown. Until the cooldown runs out, or while the head is on the base line, the
            // lane is marked stopped (7) and updateLanes leaves it in place. After that it starts
            // returning.
            cooldown -= timeElapsed;
            if (laneOffset[selectedLane] < laneDefenseLine
                    && cooldown < 0) {
                if (laneAction[selectedLane] != 2) {
                    laneAction[selectedLane] = 2;
                    // The return step is clamped to land on the base line or on the middle line: a
                    // head at 510 with step 13 would pass 518, so the step becomes 8.
                    if (laneOffset[selectedLane]
                            + laneStep[selectedLane] > laneDefenseLine) {
                        laneStep[selectedLane] = laneDefenseLine
                                - laneOffset[selectedLane];
                    } else if (laneOffset[selectedLane]
                            + laneStep[selectedLane] > 232
                            + laneHeight
                            - 45
                            && laneOffset[selectedLane] < 232
                            + laneHeight
                            - 45) {
                        laneStep[selectedLane] = 232
                                + laneHeight - 45 - laneOffset[selectedLane];
                    } else {
                        laneStep[selectedLane] = 13;
                    }
                }
                actionState = 4;
            } else {
                actionState = 0;
                laneAction[selectedLane] = 7;
            }
        }
    }

    /**
     * Carries out actionState 1 (toward lane 0) or 2 (toward lane 2). The lane being left falls
     * back to returning if it was advancing or stopped, and the nearest lane that way that is
     * neither locked nor finished becomes selected. Other values of actionState are left alone.
     */
    private static void moveSelection() {
        switch (actionState) {
            case 1:
                int originalLane = selectedLane;
                if (selectedLane > 0) {
                    if (laneAction[selectedLane] == 1
                            || laneAction[selectedLane] == 7) {
                        laneAction[selectedLane] = 2;
                    }
                    for (int i = selectedLane - 1; i > -1;
                         i--) {
                        if (laneAction[i] != 4
                                && laneAction[i] != 6) {
                            selectedLane = i;
                            cursorX = 513
                                    + (rowSpacing * selectedLane);
                            break;
                        }
                    }
                }
                // A returning lane keeps actionState 4, a finished lane keeps the request, and any
                // other lane clears it.
                if (laneAction[selectedLane] == 2) {
                    actionState = 4;
                } else if (laneAction[selectedLane] != 6) {
                    actionState = 0;
                }
                // Nothing to select on this side: try the other one
                if (selectedLane == originalLane) {
                    actionState = 2;
                }
                break;
            case 2:
                int original = selectedLane;
                if (selectedLane < 2) {
                    if (laneAction[selectedLane] == 1
                            || laneAction[selectedLane] == 7) {
                        laneAction[selectedLane] = 2;
                    }
                    for (int i = selectedLane + 1; i < 3;
                         i++) {
                        if (laneAction[i] != 4
                                && laneAction[i] != 6) {
                            selectedLane = i;
                            cursorX = 513
                                    + (rowSpacing * selectedLane);
                            break;
                        }
                    }
                }
                // Unlike the left move, a finishing lane (5) also yields actionState 4 here.
                if (laneAction[selectedLane] == 2
                        || laneAction[selectedLane] == 5) {
                    actionState = 4;
                } else if (laneAction[selectedLane] != 6) {
                    actionState = 0;
                }
                if (selectedLane == original) {
                    actionState = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each case ends with continue unless the battle is over; the cases that break fall through to
     * the end-of-battle lines below the switch.
     */
    private static void updateLanes(int timeElapsed) {
        for (int lane = 0; lane < 3; lane++) {
            switch (laneAction[lane]) {
                case 1:
                    // Only handleSelectedLane sets action 1, and only on the selected lane;
                    // moveSelection turns a lane that loses the selection from 1 to 2. So the step
                    // used here is the one handleSelectedLane clamped.
                    moveLane(lane, -laneStep[selectedLane]);
                    if (laneOffset[lane] == 232
                            + laneHeight
                            - 45) {
                        // On the middle line the lane waits 20000 ms, and the request moves the
                        // selection away: left from lane 2, right otherwise.
                        laneWaitTime[lane] = 20000;
                        laneAction[lane] = 3;
                        laneFrameShift[lane] = 0;
                        if (lane == 2) {
                            actionState = 1;
                        } else {
                            actionState = 2;
                        }
                    } else if (laneOffset[lane] < 232
                            + laneHeight
                            - 45) {
                        // Each frame the head is above the middle line, the first other lane that
                        // is on the base line, not finishing or finished, and below 6 retreats
                        // gains one retreat. Only one lane gains per frame.
                        for (int i = 0; i < 3; i++) {
                            if (lane != i
                                    && laneAction[i] != 5
                                    && laneAction[i] != 6
                                    && laneOffset[i] >= laneDefenseLine
                                    && laneRetreats[i] < 6) {
                                laneRetreats[i]++;
                                break;
                            }
                        }
                    }
                    continue;
                case 2:
                    // On the middle line a returning lane waits again. Below it the step grows by
                    // 6 per frame (13, 19, 25, ...) unless clamped to land on the middle or base
                    // line, and on the base line the lane goes back to action 0.
                    if (laneOffset[lane] == 232
                            + laneHeight
                            - 45) {
                        laneWaitTime[lane] = 20000;
                        laneAction[lane] = 3;
                        if (lane == selectedLane) {
                            actionState = 0;
                        }

                    } else if (laneOffset[lane] < laneDefenseLine) {
                        if (laneOffset[lane]
                                + laneStep[lane] > laneDefenseLine) {
                            laneStep[lane] = laneDefenseLine
                                    - laneOffset[lane];
                        } else if (laneOffset[lane]
                                + laneStep[lane] >= 232
                                + laneHeight
                                - 45
                                && laneOffset[lane] < 232
                                + laneHeight
                                - 45) {
                            laneStep[lane] = 232
                                    + laneHeight
                                    - 45 - laneOffset[lane];
                        } else {
                            laneStep[lane] += 6;
                        }
                        moveLane(lane, laneStep[lane]);
                    } else {
                        laneAction[lane] = 0;
                        if (lane == selectedLane) {
                            actionState = 0;
                        }
                    }
                    // Any frame the selected lane spends returning puts the marker back to
                    // resting.
                    if (lane == selectedLane) {
                        phase = 2;
                    }
                    laneFrameShift[lane] = 0;
                    continue;
                case 3:
                    laneWaitTime[lane] -= timeElapsed;
                    if (laneWaitTime[lane] < 0) {
                        // The immediate move takes the head off the middle line; without it, case
                        // 2 would find the head still there next frame and put the lane back to
                        // waiting.
                        laneStep[lane] = 13;
                        laneAction[lane] = 2;
                        moveLane(lane, laneStep[lane]);
                    }
                    continue;
                case 4:
                    laneFrameShift[lane] = 0;
                    boolean allLocked = true;
                    // A locked lane ends the battle only when both other lanes are locked too.
                    for (int i = 0; i < 3; i++) {
                        if (lane != i
                                && laneAction[i] != 4) {
                            allLocked = false;
                        }
                    }
                    if (!allLocked) {
                        continue;
                    }
                    break;
                case 5:
                    if (laneOffset[lane] < laneDefenseLine) {
                        // A head at 480 with step 20 fits (480 + 20 + 13 = 513), so the step
                        // becomes 33 and the head reaches 513. Next frame 513 + 33 + 13 passes
                        // 518, so the step becomes 5 and the head lands on 518.
                        if (laneOffset[lane]
                                + laneStep[lane] + 13 > laneDefenseLine) {
                            laneStep[lane] = laneDefenseLine
                                    - laneOffset[lane];
                        } else {
                            laneStep[lane] += 13;
                        }
                        moveLane(lane, laneStep[lane]);
                        if (lane == selectedLane) {
                            actionState = 4;
                        }
                        continue;
                    }
                    // Back on the base line the lane is finished. The request points left only
                    // when it is the selected lane 2, and right in every other case, including a
                    // lane that is not selected.
                    laneAction[lane] = 6;
                    if (lane == selectedLane && selectedLane == 2) {
                        actionState = 1;
                        continue;
                    }
                    actionState = 2;
                    continue;
                case 6:
                    // A finished lane ends the battle once each other lane is finished or locked;
                    // defeat stays true in both cases, so any mix of the two ends it.
                    boolean victory = true;
                    boolean defeat = true;
                    for (int i = 0; i < 3; i++) {
                        if (i != lane
                                && laneAction[i] != 6) {
                            victory = false;
                            if (laneAction[i] != 4) {
                                defeat = false;
                            }
                        }
                    }
                    if (!victory && !defeat) {
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            // Every remaining lane is finished or locked: the battle ends
            state = 1;
            // lastTickTime records ScreenUtil's elapsed time at the moment the battle ends.
            lastTickTime = ScreenUtil.getElapsed();
        }
    }

    private static void updateCooldown(int timeElapsed) {
        // While the selected lane is on the base line, the fire timer is held at its full period,
        // max(timeElapsed * 13, minFirePeriod); at 50 ms frames that is max(650, 800) = 800.
        if (laneOffset[selectedLane] >= laneDefenseLine) {
            fireTimer = timeElapsed * 13;
            if (fireTimer < minFirePeriod) {
                fireTimer = minFirePeriod;
            }
        } else {
            fireTimer -= timeElapsed;
            if (fireTimer < 0) {
                // The period is at least minFirePeriod, so the press count means presses per tick.
                // More than 4 presses in a tick first changes the sprite frame, then adds
                // retreats; once retreats reach 12, the lane is finished and counts as a kill.
                fireTimer = timeElapsed * 13;
                if (fireTimer < minFirePeriod) {
                    fireTimer = minFirePeriod;
                }
                if (lanePresses[selectedLane] > 4) {
                    if (laneFrameShift[selectedLane] != 1
                            && laneRetreats[selectedLane] < 12) {
                        laneFrameShift[selectedLane] = 1;
                    } else if (laneRetreats[selectedLane] >= 12) {
                        // Finishing switches the lane to action 5, counts a kill, and advances
                        // ScreenUtil by step * 10 / 3 (step 30 gives 100, against -50 when a lane
                        // locks). It also starts a 400 ms blink.
                        laneAction[selectedLane] = 5;
                        kills++;
                        actionState = 4;
                        ScreenUtil.advance((ScreenUtil.step * 10)
                                / 3);
                        ScreenUtil.startBlinkTimer(400);
                    }
                    // Retreats rise on every tick with more than 4 presses, including the tick
                    // that only sets the frame shift.
                    laneRetreats[selectedLane]++;
                }
                lanePresses[selectedLane] = 0;
            }
        }
    }

    /**
     * Phase 1 shows marker frame 1 for markerDuration (150 ms), then hides the marker and resets
     * the counter for the next blast. Phase 2 shows frame 0; phase 0 draws nothing.
     */
    private static void updateMarker(int timeElapsed) {
        switch (phase) {
            case 1:
                markerFrame = 1;
                phaseCounter -= timeElapsed;
                if (phaseCounter < 0) {
                    phase = 0;
                    phaseCounter = markerDuration;
                }
                break;
            case 2:
                markerFrame = 0;
                break;
        }
    }

    private static void moveLane(int laneToMove, int modifier) {
        // laneTrail is the trail length. It grows as the head moves up, i.e. with a negative
        // modifier, and never goes below 0.
        laneTrail[laneToMove] -= modifier;
        // Offset plus trail stays constant while the trail is positive: from offset 518 and trail
        // 0, a move of -13 gives 505 and 13.
        laneOffset[laneToMove] += modifier;
        if (laneTrail[laneToMove] < 0) {
            laneTrail[laneToMove] = 0;
        }
    }

    /// Draw battlefield graphics to this buffer.
    public static void render(Graphics g) {
        drawBackground(g);
        g.setColor(255, 255, 255);
        int rowWidth = 40;
        // Dashes at heights 48 and 232, the top and middle lines, are 40-unit blocks every 62
        // units across the lane area, with the last cut at the right edge. With
        // laneStartingPosition 120 they start at 120, 182, 244, 306 and 368, the last trimmed to
        // 12 units.
        for (int start = laneStartingPosition;
             start < 500
                     - laneStartingPosition; start += 40 + 22) {
            if (start + rowWidth > 500
                    - laneStartingPosition) {
                rowWidth = 500
                        - laneStartingPosition - start;
            }
            ScreenUtil.fillScaledArea(g, start, 48, rowWidth,
                    9);
            ScreenUtil.fillScaledArea(g, start, 232,
                    rowWidth, 9);
        }
        drawLanes(g);
        drawCursor(g);
        drawMarker(g);
        ScreenUtil.drawHud(g);
    }

    private static void drawBackground(Graphics g) {
        // The background covers the whole screen in device pixels, unlike the other fills, which
        // use scaled coordinates.
        g.setColor(16430996);
        g.fillRect(0, 0, GameView.screenWidth,
                GameView.screenHeight);
    }

    private static void drawLanes(Graphics g) {
        int laneX = laneStartingPosition;
        int frameShift = 0;
        for (int i = 0; i < 3; i++) {
            frameShift = laneFrameShift[i];
            int streakOffset = 0;
            // From 6 retreats on, every frame index of the lane is shifted by 3 into a second set
            // of frames.
            if (laneRetreats[i] >= 6) {
                streakOffset = 3;
            }
            // With laneHeight 45 a trail of 100 takes 100 / 45 + 1 = 3 tiles.
            int times = Math.abs(laneTrail[i]
                    / laneHeight) + 1;
            // A finishing or finished lane with a trail gets a solid fill from its head down past
            // the base frame instead of tiles.
            if ((laneAction[i] == 5 || laneAction[i] == 6)
                    && laneTrail[i] > 0) {
                g.setColor(12920099);
                ScreenUtil.fillScaledArea(g, laneX, laneOffset[i],
                        rowSpacing, 620
                                - laneHeight - laneOffset[i] + 20);
            }

            if (laneAction[i] != 5
                    && laneAction[i] != 6) {
                // Trail tiles are stacked downward, one lane height apart, starting at 620 minus
                // the trail length.
                if (laneFullHeight - laneTrail[i] < laneHeight) {
                    for (int j = 0; j < times;
                         j++) {

                        ScreenUtil.drawScaledFrame(g, 14,
                                frameShift + 7 + streakOffset,
                                laneX, 620
                                        - laneTrail[i] + laneHeight
                                        * j - 3, 36);
                    }
                }

                // The base frame is 9 normally and 2 with frame shift 1 (12 and 5 with the streak
                // offset). The head frame is 0 or 1 plus the streak offset.
                ScreenUtil.drawScaledFrame(g, 14,
                        -7 * frameShift + 9 + streakOffset,
                        laneX, 620, 36);
                ScreenUtil.drawScaledFrame(g, 14,
                        frameShift + streakOffset,
                        laneX, laneOffset[i], 36);
            } else {
                // Finishing and finished lanes use fixed frames: 13 for the base and 6 for the
                // head.
                ScreenUtil.drawScaledFrame(g, 14, 13, laneX,
                        620, 36);
                ScreenUtil.drawScaledFrame(g, 14, 6, laneX,
                        laneOffset[i], 36);
            }

            laneX += rowSpacing;
        }
    }

    private static void drawCursor(Graphics g) {
        // The cursor is raised by cursorOffset over the selected lane's head, so it follows the
        // head vertically.
        ScreenUtil.drawScaledFrame(g, 15, 0, cursorX, laneOffset[selectedLane]
                - cursorOffset, 24);
    }

    private static void drawMarker(Graphics g) {
        // Unless hidden, the marker is drawn at a fixed displacement from the cursor, using the
        // frame updateMarker chose.
        if (phase != 0) {
            ScreenUtil.drawOptionalChar(
                    g,
                    true,
                    '5',
                    4,
                    markerFrame,
                    cursorX - 340,
                    laneOffset[selectedLane] - cursorOffset
                            + 250
                            - 13);
        }
    }
}
