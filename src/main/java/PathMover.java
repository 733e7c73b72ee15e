/// Moves a point along a path of points, stepping one unit at a time along the longer axis.
public final class PathMover {
    /// The array of points demonstrating the path along which the object should move.
    /// Expects a two-dimensional array. path[i][0] = x and path[i][1] = y.
    public static short[][] path;
    /// The path traversal mode; 1 reverses the path each time its end is reached.
    private static byte loopMode;
    /// The array index pointing to the last visited point in the array.
    public static short index;

    /// The array index of the point being moved towards.
    public static short nextIndex;
    /// Number of steps on the major axis per step on the minor axis.
    private static short stepAlong;
    /// The major axis of the current segment: 0 for x, 1 for y.
    private static short majorAxis;
    /// Steps taken since the last minor axis step.
    private static short stepCount;
    /// Step on the x axis.
    private static short stepX;
    /// Step on the y axis.
    private static short stepY;
    private static boolean movingX;
    private static boolean movingY;
    public static short x;
    public static short y;

    /// Initializes the animation and configure it for use.
    ///
    /// @param	path       The array of points demonstrating the path along which the object should move. Expects a two-dimensional array. path[i][0] = x and path[i][1] = y.
    /// @param	firstPoint The index of the point to start from.
    /// @param	mode       The path traversal mode; 1 reverses the path each time its end is reached.
    public static void start(short[][] path, int firstPoint, byte mode) {
        PathMover.path = path;
        PathMover.index = (short) (firstPoint - 1);
        PathMover.nextIndex = (short) firstPoint;
        PathMover.loopMode = mode;
        movingX = true;
        movingY = true;
        x = path[firstPoint][0];
        y = path[firstPoint][1];
        advanceSegment();
    }

    /**
     * Moves to the next segment and works out a line-drawing ratio. Example: a delta of (10, 3)
     * gives majorAxis 0 and stepAlong 10/3 = 3, so y moves one unit every 3 x steps.
     */
    private static void advanceSegment() {
        index++;
        // Reaching the last point, mode 1 flips the path order and starts again at point 0, so the
        // walk goes back the way it came; other modes take the segment from the last point back
        // to point 0, which closes the loop.
        if (index == path.length - 1) {
            if (loopMode == 1) {
                reversePath();
                index = 0;
            }
        } else if (index == path.length) {
            index = 0;
        }
        nextIndex = (short) ((index + 1) % path.length);
        // Integer division can truncate the ratio, and the minor axis may reach its target early;
        // step() keeps moving the other axis after that.
        int yDirection = (path[nextIndex][1] > path[index][1] ? 1 : -1);
        stepCount = 0;
        movingX = true;
        movingY = true;
        short deltaX = (short) (path[nextIndex][0] - path[index][0]);
        short deltaY = (short) (path[nextIndex][1] - path[index][1]);
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            majorAxis = 0;
            if (deltaY == 0) {
                movingY = false;
                // With no minor movement the ratio is the full delta. stepCount never reaches it
                // while the major axis moves, so no minor step fires.
                stepAlong = deltaX;
                stepY = 0;
            } else {
                stepAlong = (short) (deltaX / Math.abs(deltaY));
                stepY = (short) yDirection;
            }
            if (deltaX < 0) {
                stepX = -1;
            } else {
                stepX = 1;
            }
        } else {
            majorAxis = 1;
            if (deltaX == 0) {
                movingX = false;
                stepAlong = deltaY;
                stepX = 0;
            } else {
                stepAlong = (short) (deltaY / Math.abs(deltaX));
                stepX = ((deltaX < 0) ? (short) -1 : (short) 1);
            }
            stepY = (short) yDirection;
        }
        stepAlong = (short) Math.abs(stepAlong);
        stepCount = 0;
    }

    /// Moves the object one step along the movement path.
    public static void step() {
        // Each call moves the major axis one unit and the minor axis once every stepAlong calls.
        // An axis stops once it matches the target point, and when both stop the next segment
        // begins.
        if (majorAxis == 0) {
            if (x == path[nextIndex][0]) {
                movingX = false;
            }
            if (movingX) {
                x += stepX;
                stepCount++;
            } else {
                // Once the major axis is done, stepCount is forced to the ratio so each later call
                // moves the minor axis one unit until it arrives.
                stepCount = stepAlong;
            }
            if (stepCount == stepAlong && movingY) {
                y += stepY;
                stepCount = 0;
                if (y == path[nextIndex][1]) {
                    movingY = false;
                }
            }
        } else {
            if (y == path[nextIndex][1]) {
                movingY = false;
            }
            if (movingY) {
                y += stepY;
                stepCount++;
            } else {
                stepCount = stepAlong;
            }
            if (stepCount == stepAlong && movingX) {
                x += stepX;
                if (x == path[nextIndex][0]) {
                    movingX = false;
                }
                stepCount = 0;
            }
        }
        if (movingY || movingX) {
            return;
        }
        advanceSegment();
    }

    /**
     * The arraycopy is overwritten entirely by the loop. The rows are shared with the old array,
     * not copied, so the caller's array itself is not reordered.
     */
    private static void reversePath() {
        short[][] newPath = new short[path.length][2];
        System.arraycopy(path, 0, newPath, 0, path.length);
        int bottomUpIndex = 0;
        for (int i = path.length - 1; i > -1; --i) {
            newPath[bottomUpIndex] = path[i];
            bottomUpIndex++;
        }
        path = newPath;
    }
}
