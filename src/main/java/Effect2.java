import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An effect animation played a number of times: carried by a unit (Entity.sprite), or spawned into
 * the live list that DrawQueue draws as type 3. A spawned effect sits at a screen point, or, when
 * started on an anchor, at that point of a 240x320 frame centred on the anchor.
 */
public final class Effect2 {
    private static Vector live = new Vector();

    /**
     * Animation the frames come from; action is the action within it.
     */
    private Animation table;
    private short action;
    /**
     * {frame, tick}, advanced by Animation.setFrame.
     */
    private short[] state = new short[2];
    private int loops;
    private boolean flip;
    private short x;
    private short y;
    private short sort;
    private Entity anchor;
    private boolean done;

    public Effect2(Animation table, short id, int loops, boolean flip) {
        this.table = table;
        this.action = id;
        this.loops = loops;
        this.flip = flip;
    }

    /**
     * Draws the current frame raised by height and advances it; true once its loops are played.
     */
    public boolean draw(Graphics g, int x, int y, int height, boolean flip) {
        table.draw(g, action, state[0], x, y - height, flip);
        if (table.setFrame(action, state)) {
            loops--;
        }
        // Loops of 0 or less finish after the first draw.
        return loops <= 0;
    }

    public static void spawn(Animation table, short id, short x, short y, short sort, int loops, boolean flip) {
        Effect2 e = new Effect2(table, id, loops, flip);
        e.x = x;
        e.y = y;
        e.sort = sort;
        live.addElement(e);
    }

    public static void startEffect(Entity anchor, short id, short x, short y, short sort, int loops, boolean flip) {
        spawn(Game.effectTable, id, x, y, sort, loops, flip);
        ((Effect2) live.lastElement()).anchor = anchor;
    }

    /**
     * Drops the effects that finished and queues the others for this frame.
     */
    public static void queueAll() {
        // Walks backwards so removing an element does not skip the next one.
        for (int i = live.size() - 1; i >= 0; i--) {
            if (((Effect2) live.elementAt(i)).done) {
                live.removeElementAt(i);
            }
        }
        for (int i = 0; i < live.size(); i++) {
            Effect2 e = (Effect2) live.elementAt(i);
            // The queued id is the index in live and stays valid only until the next queueAll.
            DrawQueue.add((short) i, (byte) 3, e.x, e.y, e.sort);
        }
    }

    public static void draw(Graphics g, int id) {
        Effect2 e = (Effect2) live.elementAt(id);
        int x = e.x;
        int y = e.y;
        if (e.anchor != null) {
            // Anchored points are offsets in a 240x320 frame centred on the anchor. With the
            // anchor at map x 500 and the camera at 380, the anchor is at screen x 120, so x 120
            // lands on it.
            x += e.anchor.values[8] - Camera.getX() - 120;
            y += e.anchor.values[9] - Camera.getY() - 160;
        }
        // done is read only at the next queueAll, so the last frame still shows once.
        e.done = e.draw(g, x, y, 0, e.flip);
    }

    public static void clearAll() {
        live.removeAllElements();
    }
}
