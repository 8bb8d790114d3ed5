import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a table of named three-level arrays: a short entry count, then for each entry its name,
 * a kind byte (0 strings, 1 shorts) and the nested lengths, each a short, before their values.
 * Each entry read is one ResourceReader holding its array.
 */
public final class ResourceReader {
    private Object data;

    private ResourceReader(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public static ResourceTable read(DataInputStream in) throws IOException {
        ResourceTable table = new ResourceTable();
        // Counts and lengths are signed shorts, so at most 32767 each.
        int entries = in.readShort();
        for (int e = 0; e < entries; e++) {
            String name = in.readUTF();
            // Any kind byte other than 0 reads as shorts.
            boolean strings = in.readByte() == 0;
            int outer = in.readShort();
            // Built as String[][][] or short[][][]; getData hands it out as Object, so the caller
            // casts to the kind the file wrote.
            Object[] data = strings ? (Object[]) new String[outer][][] : new short[outer][][];
            for (int i = 0; i < outer; i++) {
                int middle = in.readShort();
                Object[] rows = strings ? (Object[]) new String[middle][] : new short[middle][];
                for (int j = 0; j < middle; j++) {
                    int inner = in.readShort();
                    if (strings) {
                        String[] values = new String[inner];
                        for (int k = 0; k < inner; k++) {
                            values[k] = in.readUTF();
                        }
                        rows[j] = values;
                    } else {
                        short[] values = new short[inner];
                        for (int k = 0; k < inner; k++) {
                            values[k] = in.readShort();
                        }
                        rows[j] = values;
                    }
                }
                data[i] = rows;
            }
            // A repeated name replaces the earlier entry.
            table.put(name, new ResourceReader(data));
        }
        return table;
    }
}
