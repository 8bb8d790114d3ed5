/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32 key 1, 64 key 3, 128 key 5,
 * 1024 '*', 2048 '#', 4096 left soft key, 8192 right soft key, 16384 fire. Presses and double taps
 * last until the frame that reads them clears them; held keys last until released.
 */
public final class Input {
    // Two presses of the same key closer than this count as a double tap.
    private static final int DOUBLE_TAP_MS = 300;

    private static int held;
    private static int pressed;
    private static int doubleTapped;
    private static int lastMask;
    private static long lastTime;

    private Input() {
    }

    public static void press(int mask) {
        long now = System.currentTimeMillis();
        // A double tap needs the very same mask twice within 300 ms; any other key pressed between
        // them starts a new pair.
        if (mask == lastMask && now - lastTime < DOUBLE_TAP_MS) {
            doubleTapped |= mask;
        }
        lastMask = mask;
        lastTime = now;
        // held lasts until release, pressed until the next clear, so a press shorter than a frame
        // is still seen.
        held |= mask;
        pressed |= mask;
    }

    public static void release(int mask) {
        held &= ~mask;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean isDoubleTapped(int mask) {
        return (doubleTapped & mask) != 0;
    }

    public static void clear() {
        pressed = 0;
        doubleTapped = 0;
    }

    /**
     * Also forgets the held keys, so a key still down does not act again until pressed anew.
     */
    public static void reset() {
        clear();
        held = 0;
    }
}
