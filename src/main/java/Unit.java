import javax.microedition.lcdui.Graphics;

/**
 * A character that acts: it plays actions from its animation set, moves on the map's walkable
 * cells, hits and is hit. Each action sets the drift applied while it plays (pendingDx sideways,
 * pendingDy up or down, negative backwards) and the outcome of its hits (1 and 2 stagger, 3 knocks
 * down). A unit facing up (direction 2) rises by pendingDy while tickTimers counts it down, and
 * falls once it is negative; while airborne (pendingActive) its ground line is pendingValue.
 */
public abstract class Unit extends Entity {
    public static boolean alertShown;

    //                                      0  1  2  3  4  5   6   7   8   9 10 11 12 13 14 15 16 17  18 19 20 21
    private static final byte[] DRIFT_X = {0, 0, 4, 0, 0, 8, -2, -2, -4, -3, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0};
    /**
     * Indexed by action id like DRIFT_X; action ids run 0 to 21.
     */
    private static final byte[] DRIFT_Y = {0, 0, 4, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 5, 0, 0};
    /**
     * Outcome of a hit by the attacker's current action: 1 and 2 stagger, 3 knocks down.
     */
    private static final byte[] OUTCOMES = {0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 3, 3, 0, 1, 0};
    /**
     * A bubble lasts 12 refreshes, rising 2 pixels each, about 24 pixels in all.
     */
    private static final int BUBBLE_TICKS = 12;

    public int pendingDx;
    public int pendingDy;
    public int pendingAction;
    public short pendingValue;
    public boolean pendingActive;
    public int actionCount;
    public Effect2 sprite;
    public String message;
    public boolean menuOpen;
    protected Unit target;
    private int waitTimer;
    private String[] bubbleTexts = new String[4];
    private int[] bubbleTicks = new int[4];

    protected abstract void onEncounter(Unit other);

    protected abstract void applyEffect(byte channel, byte type);

    /**
     * Told when a move is stopped: type 2 with the terrain class that blocked it.
     */
    protected abstract void transitionTo(byte type, byte arg);

    /**
     * The phase's frame, then one tick of the action; entering a tagged frame runs its effect.
     */
    public void update() {
        // The phase logic runs first, so an action it schedules plays its first tick in this same
        // update.
        tick(values[3]);
        Animation animation = getAnimation();
        short frame = frameState[0];
        // A true from setFrame counts one pass of the action; canAct reads the count.
        if (animation.setFrame(values[7], frameState)) {
            actionCount++;
        }
        // Effects run only when the frame changes, so a tagged frame fires once however long it
        // shows.
        if (frameState[0] != frame) {
            short tag = animation.getFrame(values[7], frameState[0]);
            if (tag != 0) {
                // The channel is the bits above the low four, the effect the low four: tag 1 is
                // channel 0, effect 1, the attack frame.
                applyEffect((byte) (tag >> 4), (byte) (tag & 15));
            }
        }
    }

    public final void scheduleAction(short action, short dir) {
        values[7] = action;
        pendingAction = action;
        // Only left and right change facing; up or down keep it.
        if (dir == 0 || dir == 1) {
            facingDir = dir;
        }
        // Restarting frames and actionCount makes canAct false until the new action plays through,
        // even when the same action is scheduled again.
        frameState[0] = 0;
        frameState[1] = 0;
        actionCount = 0;
        pendingDx = DRIFT_X[action];
        pendingDy = DRIFT_Y[action];
    }

    /**
     * True once the current action has played through.
     */
    public final boolean canAct() {
        return actionCount > 0;
    }

    /**
     * Counts the up-and-down drift down by one: a rise slows, stops and turns into a fall.
     */
    public final void tickTimers() {
        // A drift of 12 reaches 0 after 12 calls, then turns negative.
        pendingDy--;
    }

    /**
     * Ages the damage and notice bubbles.
     */
    public final void refreshEffects() {
        for (int i = 0; i < bubbleTexts.length; i++) {
            // A bubble is cleared on the refresh that takes its age to 13.
            if (bubbleTexts[i] != null && ++bubbleTicks[i] > BUBBLE_TICKS) {
                bubbleTexts[i] = null;
            }
        }
    }

    /**
     * Steps n pixels in a direction unless the cell there is blocked (terrain class 3, which the
     * map also gives outside itself); an airborne unit is tested on its ground line.
     */
    public final void moveBy(short dir, int n) {
        int x = values[8] + (dir == 0 ? -n : dir == 1 ? n : 0);
        int y = values[9] + (dir == 2 ? -n : dir == 3 ? n : 0);
        // While airborne the test uses the ground line pendingValue, not the drawn height y.
        byte terrain = Game.currentMap.getTerrainAt(x, pendingActive ? pendingValue : y);
        if (terrain == 3) {
            // The whole move is dropped; the unit does not step partway toward the wall.
            transitionTo((byte) 2, terrain);
            return;
        }
        values[8] = (short) x;
        values[9] = (short) y;
    }

    /**
     * Turns toward the target, along the axis with the longer way to go.
     */
    public final void moveTowardTarget() {
        if (target == null) {
            return;
        }
        int dx = target.values[8] - values[8];
        int dy = target.values[9] - values[9];
        if (dx != 0) {
            facingDir = (short) (dx < 0 ? 0 : 1);
        }
        // Sideways while |dx| is at least twice |dy|: dx 10 with dy 5 stays sideways, with dy 6
        // goes up or down.
        values[15] = Math.abs(dx) >= Math.abs(dy) * 2 ? facingDir : (short) (dy < 0 ? 2 : 3);
    }

    /**
     * Counts the wait down and goes back to standing in phase 0 when it runs out.
     */
    public final void countdown() {
        // Decremented before the test, so waitFor(1, ...) stands again on the next tick.
        if (--waitTimer <= 0) {
            setPhase((short) 0);
            scheduleAction((short) 0, facingDir);
        }
    }

    protected final void waitFor(int ticks, short action) {
        waitTimer = ticks;
        setPhase((short) 20);
        scheduleAction(action, facingDir);
    }

    public final Animation getAnimation() {
        return Game.animations[values[6]];
    }

    /**
     * The map's byte of the layer given under the unit.
     */
    public final int queryTile(byte layer) {
        return Game.currentMap.getTerrain(layer, values[8], values[9], false);
    }

    /**
     * Knocked down or lying, phases 14 to 17.
     */
    public final boolean isDown() {
        return values[3] >= 14 && values[3] <= 17;
    }

    /**
     * {left, top, right, bottom} around the ground line, [11] deep on each side; empty when down.
     */
    public final short[] getBounds() {
        if (hasFlag(128)) {
            // A unit with flag 128 gets a zero-size rect at the origin.
            return new short[4];
        }
        int y = pendingActive ? pendingValue : values[9];
        // Width [10] is split around x: 30 wide spans x - 15 to x + 15.
        int half = values[10] >> 1;
        return new short[] {(short) (values[8] - half), (short) (y - values[11]), (short) (values[8] + half), (short) (y + values[11])};
    }

    /**
     * The [12] wide strip in front of the unit, as deep as its bounds.
     */
    public final short[] getAttackBounds() {
        int y = pendingActive ? pendingValue : values[9];
        // Facing left (0) the strip lies left of x, otherwise it starts at x.
        int left = facingDir == 0 ? values[8] - values[12] : values[8];
        return new short[] {(short) left, (short) (y - values[11]), (short) (left + values[12]), (short) (y + values[11])};
    }

    public final int getDefense() {
        return stats[6];
    }

    public final int getOutcome() {
        return OUTCOMES[values[7]];
    }

    /**
     * Attack with a spread of -5 to 4.
     */
    protected int jitterSpeed() {
        // Attack 20 lands 15 to 24.
        return stats[5] + GameUtil.randomRange(-5, 5);
    }

    public final void adjustHealth(int n) {
        // Kept between 0 and the maximum in [1]; energy below does the same with [3] and [4].
        stats[2] = Math.max(0, Math.min(stats[1], stats[2] + n));
    }

    public final void adjustEnergy(int n) {
        stats[4] = Math.max(0, Math.min(stats[3], stats[4] + n));
    }

    /**
     * A bubble over the unit with the text, or with the number when text is null; a critical hit
     * (alertShown) adds its own bubble first.
     */
    public final void addBubble(int n, String text) {
        // Only a number bubble uses up the critical flag, so the notice comes with its damage; the
        // inner call passes text and does not recurse.
        if (text == null && alertShown) {
            alertShown = false;
            addBubble(0, "暴击");
        }
        // With all four slots taken the bubble is dropped.
        for (int i = 0; i < bubbleTexts.length; i++) {
            if (bubbleTexts[i] == null) {
                bubbleTexts[i] = text != null ? text : String.valueOf(n);
                bubbleTicks[i] = 0;
                return;
            }
        }
    }

    public final void drawBubbles(Graphics g) {
        int x = values[8] - Camera.getX();
        int y = values[9] - Camera.getY() - 56;
        for (int i = 0; i < bubbleTexts.length; i++) {
            String text = bubbleTexts[i];
            if (text == null) {
                continue;
            }
            // Rises 2 pixels a tick, and each slot sits 16 pixels above the previous one so the
            // four do not overlap.
            int top = y - bubbleTicks[i] * 2 - i * 16;
            if (text.charAt(0) == '-' || Character.isDigit(text.charAt(0))) {
                // Shifted 5 pixels per character to centre: "-12" starts 15 left of x.
                ScreenManager.drawText(g, text, x - text.length() * 5, top, 5);
            } else {
                GameUtil.drawOutlinedText(g, text, x, top, 17, 0xFFFFFF, 0);
            }
        }
    }

    /**
     * Shows the unit's health over it as a notice.
     */
    public final void drawOverlay() {
        Effect.add(stats[2] + "/" + stats[1], values[8], values[9] - 60);
    }

    /**
     * Hit when the other's attack strip overlaps this unit's bounds.
     */
    public boolean isTargetVisible(Unit other) {
        return GameUtil.rectsOverlap(other.getAttackBounds(), getBounds());
    }

    public void render(Graphics g, int x, int y) {
        super.render(g, x, y);
        // A true from sprite.draw clears the effect so it is not drawn again.
        if (sprite != null && sprite.draw(g, x, y, values[4], facingDir == 0)) {
            sprite = null;
        }
        drawBubbles(g);
    }
}
