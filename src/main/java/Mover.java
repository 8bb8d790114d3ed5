import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An item's icon rising from where it dropped into the bag, drawn by DrawQueue as type 5.
 */
public final class Mover {
    private static final int TICKS = 15;
    private static Vector live = new Vector();

    private short itemId;
    private short x;
    private short y;
    private int ticks;

    public static void add(int itemId, int x, int y) {
        Mover m = new Mover();
        m.itemId = (short) itemId;
        m.x = (short) x;
        m.y = (short) y;
        live.addElement(m);
    }

    /**
     * Drops the icons that have run their time and queues the others for this frame.
     */
    public static void queueAll() {
        for (int i = live.size() - 1; i >= 0; i--) {
            if (((Mover) live.elementAt(i)).ticks >= TICKS) {
                live.removeElementAt(i);
            }
        }
        for (int i = 0; i < live.size(); i++) {
            Mover m = (Mover) live.elementAt(i);
            DrawQueue.add((short) i, (byte) 5, m.x, m.y, (short) 100);
        }
    }

    public static void draw(Graphics g, int id) {
        Mover m = (Mover) live.elementAt(id);
        Game.animations[71].draw(g, m.itemId, 0, m.x - Camera.getX(), m.y - Camera.getY() - m.ticks * 3, false);
        m.ticks++;
    }
}
