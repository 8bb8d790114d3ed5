import javax.microedition.lcdui.Graphics;

/**
 * An item's icon rising from where it dropped into the bag, kept with Effect's notices and drawn
 * by DrawQueue as type 5.
 */
public final class Mover {
    private Mover() {
    }

    public static void add(int itemId, int x, int y) {
        Effect.add(null, x, y);
        ((Effect) Effect.live.lastElement()).icon = (short) itemId;
    }

    public static void draw(Graphics g, int id) {
        Effect e = (Effect) Effect.live.elementAt(id);
        // Rises 3 pixels a tick: after 10 ticks it is drawn 30 pixels above where it dropped.
        Game.animations[71].draw(g, e.icon, 0, e.x - Camera.getX(), e.y - Camera.getY() - e.ticks * 3, false);
        e.ticks++;
    }
}
