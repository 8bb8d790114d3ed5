/**
 * Text measures in the game font.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Width of the text in pixels.
     */
    public static int measure(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Sums per-character widths in the font drawString uses.
            width += SaveStateFactory.charWidth(text.charAt(i));
        }
        return width;
    }
}
