import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short notices that rise from a point of the map for a second, drawn by DrawQueue as type 2.
 */
public final class Effect {
    private static final int TICKS = 15;
    private static Vector live = new Vector();

    private String text;
    private short x;
    private short y;
    private int ticks;

    public static void add(String text, int x, int y) {
        Effect e = new Effect();
        e.text = text;
        e.x = (short) x;
        e.y = (short) y;
        live.addElement(e);
    }

    /**
     * Drops the notices that have run their time and queues the others for this frame.
     */
    public static void queueAll() {
        for (int i = live.size() - 1; i >= 0; i--) {
            if (((Effect) live.elementAt(i)).ticks >= TICKS) {
                live.removeElementAt(i);
            }
        }
        for (int i = 0; i < live.size(); i++) {
            Effect e = (Effect) live.elementAt(i);
            DrawQueue.add((short) i, (byte) 2, e.x, e.y, (short) 100);
        }
    }

    public static void draw(Graphics g, int id) {
        Effect e = (Effect) live.elementAt(id);
        GameUtil.drawOutlinedText(g, e.text, e.x - Camera.getX(), e.y - Camera.getY() - e.ticks * 2, 65, 0xFFFF00, 0);
        e.ticks++;
    }
}
