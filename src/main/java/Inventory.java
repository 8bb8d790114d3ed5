import java.io.DataInputStream;
import java.util.Vector;

/**
 * The hero's bag, the items bound to the '*' and '#' keys, the level table and the shops.
 */
public final class Inventory {
    public static Item starKeyItem;
    public static Item hashKeyItem;
    public static SaveStateFactory saveState;
    static Vector bag = new Vector();

    // levels[table][level][column]: columns 0 attack, 1 defence, 2 health, 3 energy, 4 dodge,
    // 5 critical, 6 experience to the next level.
    private static short[][][] levels;
    private static short[][] shops;

    private Inventory() {
    }

    /**
     * A new hero: an empty bag, level 1 of table 0 at full health and energy, the basic attack,
     * the rising strike, the first tier's active skill and the air combo.
     */
    public static void init(PlayerCharacter player) {
        bag.removeAllElements();
        starKeyItem = null;
        hashKeyItem = null;
        saveState = SaveStateFactory.create(player, (byte) 0);
        // Table 0 is chosen before setLevel, which reads the experience column from the table
        // stats[0] picks.
        player.stats[0] = 0;
        setLevel(player, 1);
        player.primarySkill = new Skill(0);
        player.specialSkill = new Skill(1);
        player.equipSkill(new Skill(2));
        player.equipSkill(new Skill(11));
    }

    public static short getStat(int table, int level, int column) {
        // Loaded on first use; levels and shops come from the same file, so either getter loads
        // both.
        if (levels == null) {
            loadTables();
        }
        return levels[table][level][column];
    }

    /**
     * Sets the level, the experience it needs and the stats it gives, and fills health and energy.
     */
    public static void setLevel(PlayerCharacter player, int level) {
        player.stats[9] = level;
        player.stats[11] = getStat(player.stats[0], level, 6);
        // Recomputed first so stats[1] and stats[3] hold the new maximums before health [2] and
        // energy [4] are filled to them.
        player.recomputeStats();
        player.stats[2] = player.stats[1];
        player.stats[4] = player.stats[3];
    }

    public static Item[] getItems() {
        // The array is a copy of the bag, but its elements are the bag's own stacks.
        Item[] items = new Item[bag.size()];
        bag.copyInto(items);
        return items;
    }

    /**
     * Adds to the stack of the same id, or puts the item in the bag as a new stack.
     */
    public static void add(Item item) {
        // Stacks merge by id; a new id keeps the passed item itself as the stack, so later changes
        // to it change the bag.
        Item stack = find(item.id);
        if (stack != null) {
            stack.count += item.count;
        } else {
            bag.addElement(item);
        }
    }

    /**
     * Takes n from the stack and drops it when empty; n = -1 drops the whole stack and leaves its
     * count as it was.
     */
    public static void removeItem(int id, int n) {
        Item stack = find(id);
        if (stack == null) {
            return;
        }
        if (n != -1) {
            // A count that falls to zero or below drops the stack: count 3 less n 5 removes it.
            stack.count -= n;
        }
        if (n == -1 || stack.count <= 0) {
            bag.removeElement(stack);
        }
    }

    public static Item[] getShopItems(int shopId) {
        if (shops == null) {
            loadTables();
        }
        Item[] items = new Item[shops[shopId].length];
        for (int i = 0; i < items.length; i++) {
            // Each entry is a fresh stack of one; an id the item table lacks gives a null entry.
            items[i] = Item.get(shops[shopId][i]);
        }
        return items;
    }

    static Item find(int id) {
        // Returns the first stack with the id.
        for (int i = 0; i < bag.size(); i++) {
            Item item = (Item) bag.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * table.bin: the level tables (counts of tables, levels and columns as bytes, then the
     * shorts), then the shops (a byte count, then per shop a byte count and the item ids as
     * shorts).
     */
    private static void loadTables() {
        try {
            DataInputStream in = GameUtil.openResource("table.bin");
            // Dimensions are read in order tables, levels, columns, each a signed byte, so at most
            // 127 each.
            levels = new short[in.readByte()][in.readByte()][in.readByte()];
            for (int t = 0; t < levels.length; t++) {
                for (int l = 0; l < levels[t].length; l++) {
                    for (int c = 0; c < levels[t][l].length; c++) {
                        levels[t][l][c] = in.readShort();
                    }
                }
            }
            // Shop count and each shop's length are signed bytes too.
            shops = new short[in.readByte()][];
            for (int s = 0; s < shops.length; s++) {
                shops[s] = new short[in.readByte()];
                for (int i = 0; i < shops[s].length; i++) {
                    shops[s][i] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            // A read error is only printed; arrays built before it stay, partly filled.
            e.printStackTrace();
        }
    }
}
