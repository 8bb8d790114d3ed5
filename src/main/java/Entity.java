import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One thing the level data places, at its index in Game.entities. values is the live record:
 * [0] id, [1] class, [2] flags, [3] phase, [4] height of its effects, [6] animation set, [7]
 * action, [8] x, [9] y, [10] width, [11] depth, [12] reach, [15] direction (0 left, 1 right, 2 up,
 * 3 down); from [17] on each class reads its own fields. constants keeps the record as loaded.
 * Flags: 8 active (updated each frame), 16 shown, 128 down, 256 gone.
 */
public abstract class Entity {
    public static Animation cachedAnimation;
    /**
     * Takes Debug.enabled's value when the class loads.
     */
    public static boolean overlayVisible = Debug.enabled;

    public short[] values;
    public short[] constants;
    public int[] stats;
    public short[] bonuses;
    public short[] frameState = new short[2];
    public short facingDir;
    public boolean engaged;

    /**
     * Left and right, and up and down, are each other's opposite.
     */
    public static int opposite(int dir) {
        // 0 and 1 swap, and 2 and 3 swap.
        return dir ^ 1;
    }

    /**
     * Runs one frame of the phase given; true when the phase handled the frame.
     */
    public abstract boolean tick(short phase);

    public void update() {
        tick(values[3]);
    }

    /**
     * Set-up after the loader has placed the record in constants and reset the entity.
     */
    public void initialize() {
    }

    public void setPhase(short phase) {
        values[3] = phase;
    }

    public final void setFlag(int flag) {
        values[2] |= flag;
    }

    public final void clearFlag(int flag) {
        values[2] &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (values[2] & flag) != 0;
    }

    /**
     * True when the player stands in the rect from this entity's point, [10] wide and [11] high.
     */
    public final boolean isTriggeredBy(PlayerCharacter player) {
        // Covers the rect from (x, y) to (x + [10], y + [11]).
        return player != null && GameUtil.inRect(player.values[8], player.values[9], values[8], values[9],
                values[8] + values[10], values[9] + values[11]);
    }

    public final short getId() {
        return values[0];
    }

    public void release() {
        // Stops updates and drawing. The entity keeps its slot in Game.entities.
        clearFlag(8);
        clearFlag(16);
    }

    /**
     * Back to the record as loaded, at the start of its action, in the phase given.
     */
    public void reset(short phase) {
        // values gets a fresh copy, so changes during play never reach constants.
        values = new short[constants.length];
        System.arraycopy(constants, 0, values, 0, constants.length);
        frameState[0] = 0;
        frameState[1] = 0;
        setPhase(phase);
    }

    /**
     * Writes values, then stats. load reads them back in the same order.
     */
    public void save(DataOutputStream out) throws IOException {
        GameUtil.writeShortArray(values, out);
        GameUtil.writeIntArray(stats, out);
    }

    public void load(DataInputStream in) throws IOException {
        values = GameUtil.readShortArray(in);
        stats = GameUtil.readIntArray(in);
    }

    public void render(Graphics g, int x, int y) {
        // Facing left (0) draws the frame mirrored.
        Game.animations[values[6]].draw(g, values[7], frameState[0], x, y, facingDir == 0);
    }
}
