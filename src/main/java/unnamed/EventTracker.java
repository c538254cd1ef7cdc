/*
 * Static event hook gated on the remote flag read by AppState.isOnUmeng.
 */
package unnamed;

import android.content.Context;

public class EventTracker {
    public static void maybePrompt(Context context, String event) {
        if (!AppState.isOnUmeng()) {
            return;
        }
    }
}
