/*
 * Draws text in one large plain system font and writes or reads the bag's state on a stream. save
 * writes the stack count, an id and count pair per stack, then the '*' and '#' ids; load reads the
 * same fields in the same order, so the two must change together. Key bindings are restored after
 * the bag, since they are looked up among its stacks.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game font, and the bag's save state: the items with their counts and the items bound to the
 * '*' and '#' keys, written as shorts (-1 for no item).
 */
public final class SaveStateFactory {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    private SaveStateFactory() {
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int rgb) {
        // Font and colour stay set on the Graphics for whatever draws after this call.
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);
    }

    public static int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public static SaveStateFactory create(PlayerCharacter player, byte kind) {
        return new SaveStateFactory();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeShort(Inventory.bag.size());
        for (Enumeration e = Inventory.bag.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            out.writeShort(item.id);
            out.writeShort(item.count);
        }
        out.writeShort(Inventory.starKeyItem == null ? -1 : Inventory.starKeyItem.id);
        out.writeShort(Inventory.hashKeyItem == null ? -1 : Inventory.hashKeyItem.id);
    }

    public void load(DataInputStream in) throws IOException {
        Inventory.bag.removeAllElements();
        for (int i = in.readShort(); i > 0; i--) {
            Item item = Item.get(in.readShort());
            item.count = in.readShort();
            Inventory.bag.addElement(item);
        }
        // An id of -1 finds no stack, so the key is left unbound.
        Inventory.starKeyItem = Inventory.find(in.readShort());
        Inventory.hashKeyItem = Inventory.find(in.readShort());
    }
}
