package unnamed;

import android.graphics.Typeface;

/**
 * The style MessageBuilder gives a placeholder's value in its styled text.
 */
public enum TextStyle {
    BOLD(Typeface.BOLD),
    ITALIC(Typeface.ITALIC);

    private final int typefaceStyle;

    TextStyle(int typefaceStyle) {
        this.typefaceStyle = typefaceStyle;
    }

    public int getTypefaceStyle() {
        return typefaceStyle;
    }
}
