/**
 * Debug switch: prints the sprites each map loads and shows the units' health over them.
 */
public final class Debug {
    public static boolean enabled = false;

    /**
     * Static switch only; never instantiated.
     */
    private Debug() {
    }
}
