import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short notices that rise from a point of the map for a second, drawn by DrawQueue as type 2. The
 * item icons that Mover adds rise the same way, kept in the same list and drawn as type 5.
 */
public final class Effect {
    /**
     * Draws, not frames, count toward this. At 66 ms frames, 15 draws take about a second.
     */
    private static final int TICKS = 15;
    static Vector live = new Vector();

    private String text;
    short icon = -1;
    short x;
    short y;
    int ticks;

    public static void add(String text, int x, int y) {
        Effect e = new Effect();
        e.text = text;
        e.x = (short) x;
        e.y = (short) y;
        live.addElement(e);
    }

    /**
     * Drops what has run its time and queues the rest for this frame.
     */
    public static void queueAll() {
        // Walks backwards so removing an element does not skip the next one.
        for (int i = live.size() - 1; i >= 0; i--) {
            if (((Effect) live.elementAt(i)).ticks >= TICKS) {
                live.removeElementAt(i);
            }
        }
        // The queued id is the index in live and stays valid only until the next queueAll.
        for (int i = 0; i < live.size(); i++) {
            Effect e = (Effect) live.elementAt(i);
            DrawQueue.add((short) i, (byte) (e.icon < 0 ? 2 : 5), e.x, e.y, (short) 100);
        }
    }

    public static void draw(Graphics g, int id) {
        Effect e = (Effect) live.elementAt(id);
        // Anchor 65 is BASELINE|HCENTER. The text rises 2 px per draw, 30 px over its life.
        GameUtil.drawOutlinedText(g, e.text, e.x - Camera.getX(), e.y - Camera.getY() - e.ticks * 2, 65, 0xFFFF00, 0);
        e.ticks++;
    }
}
