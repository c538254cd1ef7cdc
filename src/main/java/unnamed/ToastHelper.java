/*
 * Shows short toasts from a string resource id or literal text through the application context, so
 * no Activity is needed.
 */
package unnamed;

import android.widget.Toast;

import io.any.copy.activity.AndroidApplication;

public class ToastHelper {
    public static void logDebug(String message) {
    }

    public static void showToast(int id) {
        Toast.makeText(AndroidApplication.getInstance(), id, Toast.LENGTH_SHORT).show();
    }

    public static void showToastText(String text) {
        Toast.makeText(AndroidApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
