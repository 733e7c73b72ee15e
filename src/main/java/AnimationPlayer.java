/*
 * Plays frame-based animations: play installs a sequence, advance is called with elapsed time to
 * step through its (frame, duration, dx, dy) groups, and paint draws the current frameTable row. A
 * sequence that runs out of loops hands over to a queued one, which play sets to whatever was
 * playing before, so a finite sequence resumes the previous one when done. Per-group visibility
 * flags live in a static array shared by every instance, and paint draws nothing until advance has
 * run at least once or play was called with advanceNow.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    /**
     * One flag per image group position in a frame, indexed in paint by the group's order; load
     * sets every flag to true.
     */
    private static boolean[] slotActive;
    private short[] sequence;
    private short   nextSequence[];
    /**
     * Remaining loops, copied from the sequence header; -1 means loop forever and is never
     * decremented.
     */
    private short   loopsLeft;
    /**
     * Countdown for the current frame, reduced by the elapsed value passed to advance.
     */
    private int     frameTimer;
    private short   frameIndex;
    private byte    headerSize;
    private short   stepX;
    private short   stepY;
    /**
     * Offset accumulated across wraps of a sequence; each wrap adds the last frame's step.
     */
    private short   totalX;
    private short   totalY;
    private short   frameStride = 4;
    private short   frameCount ;
    private boolean mirrored = false;
    private short   currentFrame[];
    private short   drawStart;
    private boolean hasFrame;
    /**
     * False only while advance chains into the queued sequence, so that load keeps totalX and
     * totalY instead of zeroing them.
     */
    private boolean restartPending = true;
    // Each frame: a leading entry, then groups of (image id, variant, x, y)
    public static short[][] frameTable = {{0,100,0,62,34,101,0,95,34,104,0,63,85,106,0,95,85,108,0,0,130,109,0,95,130,117,0,77,106,112,0,85,85,111,0,65,69,105,0,63,91,107,0,104,91,102,0,80,56,103,0,82,48,110,0,66,131,118,0,35,20,113,0,47,77,114,0,125,77,115,0,54,94,116,0,127,94},
                                             {0,100,0,62,34,101,0,95,34,104,0,63,85,106,0,95,85,108,0,0,130,109,0,95,130,117,1,77,106,112,0,85,85,111,0,65,69,105,0,63,91,107,0,104,91,102,0,80,56,103,0,82,48,110,0,66,131,118,0,35,20,113,0,47,77,114,0,125,77,115,0,54,94,116,0,127,94},
                                             {0,100,0,62,34,101,0,95,34,104,0,63,85,106,0,95,85,108,0,0,130,109,0,95,130,117,2,77,106,112,0,85,85,111,1,65,69,105,0,63,91,107,0,104,91,102,0,80,56,103,0,82,48,110,0,66,131,118,0,35,20,113,0,47,77,114,0,125,77,115,0,54,94,116,0,127,94},
                                             {0,100,0,62,34,101,0,95,34,104,0,63,85,106,0,95,85,108,0,0,130,109,0,95,130,117,0,77,106,112,0,85,85,111,2,65,69,105,0,63,91,107,0,104,91,102,0,80,56,103,0,82,48,110,0,66,131,118,0,35,20,113,0,47,77,114,0,125,77,115,0,54,94,116,0,127,94},
                                             {0,100,0,62,39,101,0,95,39,104,0,63,90,106,0,95,90,108,0,0,130,109,0,95,130,117,0,77,110,112,0,85,90,111,0,65,75,105,0,65,94,107,0,104,94,102,0,80,61,103,0,82,53,110,0,67,130,118,0,35,25,113,0,47,82,114,0,125,82,115,0,56,100,116,0,124,100},
                                             {0,100,0,62,39,101,0,95,39,104,0,63,90,106,0,95,90,108,0,0,130,109,0,95,130,117,1,77,110,112,0,85,90,111,0,65,75,105,0,65,94,107,0,104,94,102,0,80,61,103,0,82,53,110,0,67,130,118,0,35,25,113,0,47,82,114,0,125,82,115,0,56,100,116,0,124,100},
                                             {0,100,0,62,39,101,0,95,39,104,0,63,90,106,0,95,90,108,0,0,130,109,0,95,130,117,2,77,110,112,0,85,90,111,1,65,75,105,0,65,94,107,0,104,94,102,0,80,61,103,0,82,53,110,0,67,130,118,0,35,25,113,0,47,82,114,0,125,82,115,0,56,100,116,0,124,100},
                                             {0,100,0,62,39,101,0,95,39,104,0,63,90,106,0,95,90,108,0,0,130,109,0,95,130,117,0,77,110,112,0,85,90,111,2,65,75,105,0,65,94,107,0,104,94,102,0,80,61,103,0,82,53,110,0,67,130,118,0,35,25,113,0,47,82,114,0,125,82,115,0,56,100,116,0,124,100}};
    // Each sequence: loop count (-1 = endless), then groups of (frame, duration, dx, dy)
    public static short[][] sequenceTable = {{-1,0,700,0,0}, {-1,1,700,0,0}, {-1,2,700,0,0}, {-1,3,700,0,0}, {-1,6,4200,0,0,7,100,0,0}, {-1,4,700,0,0}, {-1,5,700,0,0}, {-1,6,700,0,0}, {-1,7,700,0,0}, {-1,6,4200,0,0,7,300,0,0}};
    
    static {
        AnimationPlayer.slotActive = new boolean[19];
    }
    
    /**
     * The currently playing sequence is queued behind the new one, so it resumes once the new one
     * finishes its loops.
     */
    public final void play(final short[] sequence, final boolean advanceNow) {
        this.load(sequence, this.sequence, advanceNow);
    }
    
    /**
     * Resets playback state and derives the frame count from the sequence length, e.g.
     * {-1,6,4200,0,0,7,100,0,0} has (9 - 1) / 4 = 2 frames.
     */
    private void load(final short[] sequence, final short[] nextSequence, final boolean advanceNow) {
        byte index = 0;
        while(true) {
            final byte current = index;
            if(index >= AnimationPlayer.slotActive.length) {
                break;
            }
            AnimationPlayer.slotActive[current] = true;
            index = (byte)(current + 1);
        }
        this.nextSequence = nextSequence;
        this.sequence = sequence;
        if(this.restartPending) {
            this.totalY = 0;
            this.totalX = 0;
        }
        else {
            // Chained load: the totals are kept this once, and the flag is restored for the next
            // ordinary play.
            this.restartPending = true;
        }
        this.mirrored = false;
        // Starting at -1 with a zero timer means the next advance with any positive elapsed time
        // moves straight to frame 0.
        this.frameIndex = -1;
        this.headerSize = 1;
        this.loopsLeft = this.sequence[0];
        this.frameTimer = 0;
        this.frameCount = (short)((this.sequence.length - this.headerSize) / this.frameStride);
        if(advanceNow) {
            // One unit of time is enough to drop the zero timer below zero and load frame 0
            // immediately.
            this.advance(1L);
        }
    }

    public final void advance(long elapsed) {
        // A finished finite sequence (loopsLeft 0) does nothing here.
        if(this.loopsLeft > 0 || -1 == this.loopsLeft) {
            this.frameTimer -= elapsed;
            if(this.frameTimer < 0) {
                ++this.frameIndex;
                // Past the last frame: with loopsLeft 2 the count drops to 1 and playback wraps to
                // frame 0; with 1 it drops to 0 and holds the last frame; -1 wraps forever.
                if(this.frameIndex >= this.frameCount) {
                    if(this.loopsLeft > 0) {
                        --this.loopsLeft;
                    }
                    if(this.loopsLeft != 0) {
                        this.frameIndex = 0;
                        this.totalX += this.stepX;
                        this.totalY += this.stepY;
                    }
                    else {
                        this.frameIndex = (short)(this.frameCount - 1);
                    }
                }
                // Skip the one-entry header, then four entries per frame, e.g. frame 1 starts at 1
                // + 1 * 4 = 5.
                final int offset = this.headerSize + this.frameIndex * this.frameStride;
                this.frameTimer = this.sequence[offset + 1];
                // The horizontal step is negated when mirrored; both steps also shift where paint
                // draws.
                this.stepX = (short)(((this.mirrored ? -1 : 1) * this.sequence[offset + 2]));
                this.stepY = this.sequence[offset + 3];
                if(this.frameIndex <= this.sequence.length) {
                    this.currentFrame = AnimationPlayer.frameTable[this.sequence[offset]];
                    this.drawStart = 1;
                    this.hasFrame = true;
                }
            }
        }
        // Finished sequence: continue with the queued one, keeping the accumulated offset
        if(this.loopsLeft <= 0 && -1 != this.loopsLeft && null != this.nextSequence) {
            // The queued sequence gets null as its own successor, so chaining happens only once.
            this.restartPending = false;
            this.load(this.nextSequence, null, true);
        }
    }
    
    public final void paint(final Graphics graphics, final int x, final int y) {
        // Nothing to draw until advance has picked a frame.
        if(!this.hasFrame || -1 == this.frameIndex) {
            return;
        }
        // The position is the caller's origin plus the current frame's step plus the accumulated
        // wrap offset.
        final int drawX = x + (this.stepX + this.totalX);
        final int drawY = y + (this.stepY + this.totalY);
        byte slot = 0;
        // Begin after the frame's leading entry and read groups of four: image id, variant, x, y.
        short offset = this.drawStart;
        while(true) {
            final short current = offset;
            if(offset >= this.currentFrame.length) {
                break;
            }
            final byte currentSlot = slot;
            ++slot;
            // Group k is drawn only if slot k is active, so a frame may hold at most as many
            // groups as slotActive has entries.
            if(AnimationPlayer.slotActive[currentSlot]) {
                GameView.drawFrame(graphics, this.currentFrame[current + 0], this.currentFrame[current + 1], drawX + this.currentFrame[current + 2], drawY + this.currentFrame[current + 3], 20);
            }
            offset = (short)(current + 4);
        }
    }
}
