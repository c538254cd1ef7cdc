/*
 * Static display helpers that convert sp to pixels and report the screen size from the
 * application's display metrics; width and height are cached after the first read.
 */
package unnamed;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import io.any.copy.activity.AndroidApplication;

public class DisplayUtils {

    public static int spToPx(float sp) {
        // The int cast truncates: 13 sp at a scale of 1.5 gives 19.5, which is returned as 19.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp,
                AndroidApplication.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * Zero means not read yet; after the first read the value is kept for the rest of the process.
     */
    private static int screenWidth;

    private static int screenHeight;

    public static int getScreenWidth() {
        if (screenWidth == 0) {
            DisplayMetrics displayMetrics
                    = AndroidApplication.getInstance().getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            DisplayMetrics displayMetrics
                    = AndroidApplication.getInstance().getResources().getDisplayMetrics();
            screenHeight = displayMetrics.heightPixels;
        }
        return screenHeight;
    }
}
