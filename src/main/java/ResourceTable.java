import java.util.Hashtable;

/**
 * The entries of one resource file by name.
 */
public final class ResourceTable {
    private Hashtable entries = new Hashtable();

    void put(String name, ResourceReader entry) {
        entries.put(name, entry);
    }

    public ResourceReader get(String name) {
        // Null for a name the file did not hold.
        return (ResourceReader) entries.get(name);
    }
}
