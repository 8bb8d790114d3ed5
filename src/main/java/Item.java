import java.io.DataInputStream;

/**
 * One stack of an item. Types: 0 refine material, 1 equipment (slot 0-3), 3 consumable. Stat rows,
 * one value each: 0 attack, 1 defence, 2 health restored, 3 energy restored (zero or less: that
 * percentage of the maximum), 4 maximum health, 5 maximum energy, 6 dodge, 7 critical, 8
 * experience bonus, 13 price.
 */
public final class Item {
    private static Item[] table;

    public int id;
    public String name;
    public String description;
    public int count = 1;
    private byte type;
    private byte slot;
    private short[][] stats;
    private String detail;

    /**
     * A new stack of one, or null for an id the item table does not hold.
     */
    public static Item get(int id) {
        if (table == null) {
            load();
        }
        if (id < 0 || id >= table.length || table[id] == null) {
            return null;
        }
        Item proto = table[id];
        Item item = new Item();
        item.id = proto.id;
        item.name = proto.name;
        item.description = proto.description;
        item.type = proto.type;
        item.slot = proto.slot;
        // The stat rows are shared with the table entry, so changing them changes every stack of
        // this id.
        item.stats = proto.stats;
        item.detail = proto.detail;
        return item;
    }

    /**
     * item.bin: a short count, then per item its id (short), type and slot (bytes), name,
     * description and detail, and the stat rows (a byte count, then a short each).
     */
    private static void load() {
        // Set before reading so a failed load leaves an empty table: get then returns null and
        // load is not tried again.
        table = new Item[0];
        try {
            DataInputStream in = GameUtil.openResource("item.bin");
            int count = in.readShort();
            Item[] items = new Item[count];
            int size = 0;
            for (int i = 0; i < count; i++) {
                Item item = items[i] = new Item();
                item.id = in.readShort();
                item.type = in.readByte();
                item.slot = in.readByte();
                item.name = in.readUTF();
                item.description = in.readUTF();
                item.detail = in.readUTF();
                // Each row holds a single value, so for items read here getAttribute takes column
                // 0.
                item.stats = new short[in.readByte()][1];
                for (int r = 0; r < item.stats.length; r++) {
                    item.stats[r][0] = in.readShort();
                }
                // The table is sized by the highest id plus one and gaps stay null: ids 0, 2 and 5
                // give a table of 6.
                size = Math.max(size, item.id + 1);
            }
            in.close();
            table = new Item[size];
            for (int i = 0; i < count; i++) {
                // A repeated id keeps the later item.
                table[items[i].id] = items[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public byte getType() {
        return type;
    }

    public byte getSlot() {
        return slot;
    }

    public short[][] getStats() {
        return stats;
    }

    public int getAttribute(int row, int col) {
        return stats[row][col];
    }

    public String getDetail() {
        return detail;
    }
}
