/**
 * Build settings shared by the drawing code.
 */
public final class Config {
    // Pixels added to y for text anchored BOTTOM|HCENTER, so it sits on the same line as
    // text anchored at its top.
    public static int lineOffset = 2;

    /**
     * Static settings only; never instantiated.
     */
    private Config() {
    }
}
