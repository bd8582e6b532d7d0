/*
 * Plays frame animations through a ScreenDelegate and, for sequence type 1, recognises key
 * combinations. Animation requests become int[5] entries in frameQueue; advanceQueue makes the
 * head entry current and passes its sequence and start frame to the delegate, update advances
 * frames by elapsed time, and checkEnd moves on when an entry finishes. handleKey acts by
 * sequenceType: type 1 turns direction bits into short animations and feeds the key to matchInput,
 * which narrows SEQUENCES rows until one completes; types 7 to 10 pick frames or sequences
 * directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    private int    scrollX          = 0;
    private int    scrollY          = 0;
    private byte   flags            = 0;

    private int    sequenceType     = -1;
    private ScreenDelegate    sprite           = null;

    /**
     * Milliseconds per frame from setFrameRate; 0 makes update advance one frame per call.
     */
    private int    frameDuration    = 0;
    /**
     * Time since the current entry began, seeded by advanceQueue with start frame times
     * frameDuration.
     */
    private int    frameElapsed     = 0;
    private int    loopCount        = 0;

    public boolean running         = true;

    private int    inputCount       = 0;
    public int matchedIndex       = -1;
    private int    baseSequence     = 0;

    private int    maxInputs        = 0;
    private int    timeout          = 1000;

    private int    variant;
    /**
     * Bit i lets matchInput test SEQUENCES row i, e.g. 5 enables rows 0 and 2.
     */
    public int    enabledMask;
    private static final int[][] SEQUENCES        = {{1, 2}, {4, 4}, {8, 8}, {8, 4}, {2, 8, 1}, {1, 4, 2}, {2, 1, 8}, {4, 1, 2}, {1, 8, 2, 8}, {4, 8, 4, 8}, {1, 4, 4, 2}, {2, 4, 1, 8}, {2, 2, 1, 1, 4}, {2, 1, 4, 8, 1}, {4, 8, 2, 1, 4}, {2, 1, 2, 1, 1}};
    /**
     * Per row, the row itself while it still matches the keys so far, else null; reset refills it.
     */
    private int[][] candidates;

    public Sprite(final SpriteData data)
    {
        candidates = new int[getSequences().length][];
        init(0, data, 0);
    }

    public Sprite(final SpriteData data, final int fps)
    {
        candidates = new int[getSequences().length][];
        init(0, data, fps);
    }


    public Sprite(int sequence, final SpriteData data)
    {
        candidates = new int[getSequences().length][];
        init(sequence, data, 0);
    }

    public Sprite(int sequence, final SpriteData data, final int fps)
    {
        candidates = new int[getSequences().length][];
        init(sequence, data, fps);
    }

    private void init(int sequence, final SpriteData data, final int fps)
    {
        sprite = new ScreenDelegate(data, this);
        sequenceType = sequence;
        setFrameRate(fps);
        // Every branch replaces the queue: types 1 and 3 to 6 loop sequence 0 endlessly with base
        // sequence 0, type 10 plays sequence 0 once and advances one frame, and other types loop
        // sequence 0.
        switch (sequenceType)
        {
            case 1:
                enqueue(0, noSequences(), -1, false, true);
                sprite.loopFrame = 0;
                baseSequence = 0;
                reset();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                enqueue(0, noSequences(), -1, false, true);
                sprite.loopFrame = 0;
                baseSequence = 0;
                break;
            case 10:
                enqueue(0, null, 1, false, true);
                sprite.advance();
                break;
            default:
                setSequence(0);
        }
    }

    public static final int[][] getSequences()
    {
        return SEQUENCES;
    }

    public final int getScrollX()
    {
        return scrollX;
    }

    public final int getScrollY()
    {
        return scrollY;
    }

    public final byte getFlags()
    {
        return flags;
    }

    public final void scroll(int x, int y)
    {
        scrollY += y;
        scrollX += x;
    }

    /**
     * Clamped to 0..4 so inputs[inputCount], written while inputCount is at most maxInputs, stays
     * inside the five-slot array.
     */
    public final void setMaxInputs(int newValue)
    {
        maxInputs = GameCanvas.clamp(newValue, 0, 4);
    }

    public final void setScroll(int x, int y)
    {
        scrollY = y;
        scrollX = x;
    }

    public final void halt()
    {
        running = false;
    }

    public final int handleKey(int keyCode)
    {
        int retval = 0;
        if (keyCode == 0)
        {
            return -1;
        }
        boolean invalid = false;
        switch (sequenceType)
        {
            case 1:

                // Key 1024 appends sequence 8 to play once without returning to base and returns 0
                // before the combination or timeout clock is touched.
                if (keyCode == 1024)
                {
                    enqueue(8, noSequences(), 1, false, false);
                    return 0;
                }
                // any key outside the four direction bits breaks the combination
                if (((keyCode & 0x200) != 0)
                        || ((keyCode & 0x20) != 0)
                        || ((keyCode & 0x40) != 0)
                        || ((keyCode & 0x80) != 0)
                        || ((keyCode & 0x100) != 0))
                {
                    invalid = true;
                } else if ((keyCode & 8) != 0)
                {
                    // Priority is 8, 1, 2, 4, so the first set bit picks the animation; matchInput
                    // still gets the whole code, so keyCode 9 queues sequence 2 but matches no row
                    // entry.
                    queueSequence(2);
                }
                else if ((keyCode & 1) != 0)
                {
                    queueSequence(3);
                }
                else if ((keyCode & 2) != 0)
                {
                    queueSequence(4);
                }
                else if ((keyCode & 4) != 0)
                {
                    queueSequence(1);
                }

                // Results: 5 for an invalid key after some combination input, 6 for an invalid
                // first key, otherwise matchInput's code; both invalid cases reset the
                // combination.
                if (invalid && (inputCount > 0))
                {

                    retval = 5;
                    reset();
                } else if (invalid)
                {
                    retval = 6;
                    reset();
                } else
                {
                    retval = matchInput(keyCode);
                }

                // Restarts the timeout clock, also after update had stopped it at -1.
                elapsed = 0;
                break;
            case 7:
                if ((sprite.frameCount >= keyCode) && (keyCode > 0))
                {
                    sprite.setFrame(keyCode - 1);
                }
                break;
            case 8:
                switch (keyCode)
                {
                    case 1:
                        sprite.setFrame(0);
                        break;
                    case 2:
                        sprite.setFrame(1);
                        break;
                }
                break;
            case 9:
                if (keyCode == 1)
                {
                    sprite.setFrame(sprite.frameCount - 1);
                }
                break;
            case 10:
                enqueue(keyCode - 1, null, 1, false, true);
                break;
        }
        return retval;
    }

    public final boolean hasChanged()
    {
        if (getCurrentFrame() != baseSequence)
        {
            return true;
        }
        return false;
    }

    private static int computeSlot(int offset, int id)
    {
        // With offset 0, row i plays sequence i+5, e.g. row 2 gives 7; any other offset gives -1.
        switch (offset)
        {
            case 0:
                return id + 5;
            default:
        }
        return -1;
    }

    /**
     * Example with enabledMask 1 and maxInputs 1: key 1 keeps row 0 {1,2} alive, inputCount
     * becomes 1 and 0 is returned; key 2 then completes the row, queuing sequence 5, setting
     * matchedIndex 0 and returning 1.
     */
    private int matchInput(final int input)
    {
        int found = -1;
        // With the default maxInputs of 0 the second key always reaches the else branch, so no
        // row, all being at least two long, can complete until setMaxInputs raises the limit.
        if (inputCount <= maxInputs)
        {
            inputs[inputCount] = input;
            boolean anyMore = false;

            for (int i = 0; i < candidates.length; i++)
            {
                if (isBitSet(i))
                {
                    if ((candidates[i] != null) && (candidates[i][inputCount] != inputs[inputCount]))
                        candidates[i] = null;
                    else if ((candidates[i] != null) && (candidates[i].length == inputCount + 1))
                    {
                        // All queued entries after the head, which is the one playing, are dropped
                        // so the match animation comes next.
                        for (int j = frameQueue.size() - 1; j >= 1; j--)
                        {
                            frameQueue.removeElementAt(j);
                        }

                        queueSequence(computeSlot(variant, i));
                        matchedIndex = i;
                        found = inputCount;
                        reset();
                        return found;
                    } else if (candidates[i] != null)
                        anyMore = true;
                }
            }
            // Codes: 0 while rows remain or after a first key that matched none, 8 when none
            // remain after two or more keys.
            inputCount++;
            if (anyMore)
                return 0;
            else if (!anyMore && (inputCount <= 1))
            {
                reset();
                return 0;
            } else
            {
                found = 8;
                reset();
            }
        } else
        {
            found = 0;
            reset();
        }
        return found;
    }


    /**
     * Candidates point at the SEQUENCES rows themselves; matchInput only nulls slots and never
     * writes into rows.
     */
    public final void reset()
    {
        int i;
        inputCount = 0;
        for (i = 0; i < inputs.length; i++)
        {
            inputs[i] = 0;
        }
        int s[][] = getSequences();
        for (i = 0; i < s.length; i++)
        {
            candidates[i] = s[i];
        }
    }

    public final void update(final long t)
    {
        if (!running)
        {
            return;
        }
        // elapsed counts time since the last key; past the timeout the partial combination is
        // dropped and counting stops at -1 until handleKey sets 0.
        if (elapsed > timeout)
        {
            elapsed = -1;
            reset();
        }
        if (elapsed >= 0)
        {
            elapsed += t;
        }
        if (frameDuration == 0)
        {
            if (checkEnd())
            {
                return;
            }
            sprite.advance();
            checkRepeat();
        } else
        {
            // A step longer than a frame may advance several frames: frameDuration 50,
            // frameElapsed 0, computeDelay 0 and t 120 give o = 0, 50, 100, so three advances if
            // no entry ends.
            if (t > frameDuration)
            {
                for (int o = computeDelay(); o <= (frameElapsed + t); o += frameDuration)
                {
                    if (checkEnd())
                    {
                        return;
                    }
                    sprite.advance();
                    checkRepeat();
                }
            } else
            {
                // A frame is due once the elapsed time reaches frameDuration times the frames
                // stepped so far.
                if (frameElapsed >= computeDelay())
                {
                    if (checkEnd())
                        return;
                    sprite.advance();
                    checkRepeat();
                }
            }
        }
        // The early returns skip this, keeping the time base advanceQueue just set.
        frameElapsed += t;
    }

    /**
     * Example: frameDuration 100, frameCount 4, one full pass and frameIndex 2 give 100 × (2 + 4)
     * = 600.
     */
    private int computeDelay()
    {
        return frameDuration * (sprite.frameIndex + (loopCount * sprite.frameCount));
    }

    /**
     * The entry ends when it loops endlessly and another entry waits, when its loop counter is 0
     * and its end frame is not after its start frame, or when one loop is left and the delegate is
     * at its end frame.
     */
    private boolean checkEnd()
    {
        if (((currentFrame[1] == -1) && (frameQueue.size() > 1))
                || ((currentFrame[1] == 0) && (currentFrame[3] <= currentFrame[2]))
                || ((currentFrame[1] == 1) && (currentFrame[3] == sprite.frameIndex)))
        {
            advanceQueue();
            return true;
        }
        return false;
    }

    private boolean checkRepeat()
    {
        if ((sprite.frameIndex == 0) && (frameElapsed != 0))
        {
            countRepeat();
            return true;
        }
        return false;
    }

    public final void paint(final Graphics g)
    {
        sprite.paint(g);
    }

    private void countRepeat()
    {
        if (currentFrame[1] != -1)
            currentFrame[1]--;
        loopCount++;
    }

    public final void setFrameRate(int newFrameRate)
    {
        if (newFrameRate <= 0)
        {
            frameDuration = 0;
            return;
        }
        frameDuration = 1000 / newFrameRate;
    }

    // queue entry: [0] sequence, [1] loops, [2] start frame, [3] end frame, [4] return to base sequence
    public final void enqueue(final int sequence, final int[][] synchInfo, final int loops,
            final boolean returnToBase, final boolean removeQueue) throws IllegalArgumentException
    {
        // Replacing clears currentFrame so advanceQueue starts this entry at once; an append is
        // dropped without notice once the queue already holds four entries.
        if (removeQueue)
        {
            frameQueue.removeAllElements();
            currentFrame = null;
        } else if (frameQueue.size() > 3)
        {
            return;
        }
        final int[] newFrame = new int[5];
        newFrame[0] = sequence;
        newFrame[1] = loops;
        if ((currentFrame == null) || (frameQueue.size() <= 0) || (synchInfo == null))
        {
            newFrame[2] = 0;
        } else
        {
            // Sync example: following sequence 2 with 3 starts 3 at synchInfo[3][2] and sets the
            // end frame of the entry for 2 to synchInfo[2][3].
            final int[] synchTo = (int[]) frameQueue.lastElement();
            if ((synchInfo.length <= sequence) || (synchInfo.length <= synchTo[0])
                    || (synchInfo[sequence].length <= synchTo[0])
                    || (synchInfo[synchTo[0]].length <= sequence))
            {
                throw new IllegalArgumentException("inapropriate size of keyFrames");
            }

            newFrame[2] = synchInfo[sequence][synchTo[0]];
            synchTo[3] = synchInfo[synchTo[0]][sequence];
        }
        newFrame[3] = -1;
        newFrame[4] = (((sequence != baseSequence) && returnToBase) ? 1 : 0);
        frameQueue.addElement(newFrame);
        if (running == false)
        {
            running = true;
        }
        if (removeQueue)
        {
            advanceQueue();
        }
    }

    private void queueSequence(final int sequence) throws IllegalArgumentException
    {
        enqueue(sequence, noSequences(), 1, true, false);
    }

    public final void setSequence(final int sequence) throws IllegalArgumentException
    {
        enqueue(sequence, noSequences(), -1, false, true);
    }

    private void advanceQueue()
    {
        if (frameQueue.size() > 0)
        {
            // With another entry waiting the head is dropped; a lone entry on its last loop either
            // restarts baseSequence as an endless loop, when its return flag is set, or stops
            // running.
            if (frameQueue.size() > 1)
            {
                frameQueue.removeElementAt(0);
            } else if ((frameQueue.size() == 1) && (currentFrame != null)
                    && ((currentFrame[1] == 1) || (currentFrame[1] == 0)))
            {
                if (currentFrame[4] == 1)
                {
                    enqueue(baseSequence, noSequences(), -1, false, true);
                    return;
                } else
                {
                    running = false;
                    return;
                }
            }
            currentFrame = (int[]) frameQueue.elementAt(0);
            sprite.setSequence(currentFrame[0]);
            sprite.setFrame(currentFrame[2]);
            loopCount = 0;
            // Matches computeDelay for this frame index while loopCount is 0, e.g. start frame 3
            // at 100 ms gives 300.
            frameElapsed = currentFrame[2] * frameDuration;
            // An end frame already set by a sync in enqueue is kept; -1 becomes frameCount - 1.
            if (currentFrame[3] == -1)
            {
                currentFrame[3] += sprite.frameCount;
            }
        }
    }
    /**
     * Same array as frameQueue element 0, so changes to its loop counter persist in the queue.
     */
    private int[] currentFrame          = null;
    private int[]        inputs           = new int[5];
    private int elapsed          = 0;
    private Vector frameQueue    = new Vector();

    public final int getCurrentFrame()
    {
        if (sprite == null)
        {
            return -1;
        }
        return sprite.animIndex;
    }


    public final void restart()
    {
        if (baseSequence >= 0)
        {
            enqueue(baseSequence, noSequences(), -1, false, true);
        }
    }

    /**
     * Always null, so every internal enqueue starts new entries at frame 0 and skips frame
     * syncing.
     */
    private int[][] noSequences()
    {
        return null;
    }

    /**
     * Width of the first event box of the current frame, or -1 when it has none. getHeight reads
     * its height the same way.
     */
    public final int getWidth()
    {
        return ((sprite.countEvents() == 0) ? -1 : sprite.getEventPoint(0)[2]);
    }

    public final int getHeight()
    {
        return ((sprite.countEvents() == 0) ? -1 : sprite.getEventPoint(0)[3]);
    }

    private boolean isBitSet(int offset)
    {
        if ((enabledMask & (1 << offset)) != 0)
        {
            return true;
        }
        return false;
    }

    public final void setTimeout(int timeout)
    {
        // Zero restores the 1000 ms default; anything else is raised to at least 100, e.g. 40
        // gives 100.
        if (timeout == 0)
        {
            this.timeout = 1000;
        } else
        {
            this.timeout = Math.max(timeout, 100);
        }
    }
}
