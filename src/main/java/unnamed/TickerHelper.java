package unnamed;

/**
 * Whether the service's ticker is showing. AnyCopyService clears it when the undo popup hides.
 */
public class TickerHelper {

    private static boolean visible;

    public static void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public static boolean isVisible() {
        return visible;
    }
}
