import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Actions made of frames cut from one image. A frame is eight shorts: the source rect (x, y, w, h),
 * a forward offset, its duration in ticks, the step it moves (getMove) and its tag (getFrame),
 * whose high nibble is a channel and low nibble an effect that the owner runs on entering the frame.
 * Frames are drawn with the bottom centre at the point given, mirrored (transform 2) when flip is
 * set.
 */
public final class Animation {
    /**
     * Shorts per frame: x, y, w, h, offset, duration, move, tag.
     */
    private static final int FIELDS = 8;

    public short[] frameCounts;
    private short[][] frames;
    private Image image;

    /**
     * A short action count, then per action a short frame count and the frames' shorts.
     */
    public static Animation load(DataInputStream in, Image image) throws IOException {
        Animation a = new Animation();
        a.image = image;
        int actions = in.readShort();
        a.frameCounts = new short[actions];
        a.frames = new short[actions][];
        for (int i = 0; i < actions; i++) {
            a.frameCounts[i] = in.readShort();
            // Each action holds count * 8 shorts; 3 frames take 24 shorts.
            a.frames[i] = new short[a.frameCounts[i] * FIELDS];
            for (int j = 0; j < a.frames[i].length; j++) {
                a.frames[i][j] = in.readShort();
            }
        }
        return a;
    }

    public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
        short[] f = frames[action];
        // An out-of-range frame is clamped: -1 draws frame 0, and 7 of 4 frames draws frame 3 (p =
        // 24).
        int p = Math.max(0, Math.min(frame, frameCounts[action] - 1)) * FIELDS;
        int w = f[p + 2];
        // The offset turns with the mirror. With x 100, w 32 and offset 5: left is 89, or 79 when
        // flipped.
        int left = x - (w >> 1) + (flip ? -f[p + 4] : f[p + 4]);
        g.drawRegion(image, f[p], f[p + 1], w, f[p + 3], flip ? 2 : 0,
                left, y - f[p + 3], Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int action, short[] state, int x, int y, boolean flip) {
        draw(g, action, state[0], x, y, flip);
    }

    public short getFrame(int action, int frame) {
        // Unlike getMove, the frame is not clamped, so it must be below the action's frame count.
        return frames[action][frame * FIELDS + 7];
    }

    public short getMove(int action, int frame) {
        // An out-of-range frame moves nothing.
        if (frame < 0 || frame >= frameCounts[action]) {
            return 0;
        }
        return frames[action][frame * FIELDS + 6];
    }

    /**
     * Advances state {frame, tick} by one tick; returns true when the action wrapped to its first
     * frame.
     */
    public boolean setFrame(int action, short[] state) {
        // A negative frame starts the action over at frame 0.
        if (state[0] < 0) {
            state[0] = 0;
        }
        // With duration 3, ticks 1 and 2 hold the frame and tick 3 advances it. Durations 0 and 1
        // both last one tick.
        if (++state[1] < frames[action][state[0] * FIELDS + 5]) {
            return false;
        }
        state[1] = 0;
        if (++state[0] < frameCounts[action]) {
            return false;
        }
        // Wraps to the first frame and reports a completed loop.
        state[0] = 0;
        return true;
    }
}
