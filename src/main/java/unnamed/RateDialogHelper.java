package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import any.copy.io.R;

/**
 * Asks the user to rate the app once enough sessions were counted. Sessions are counted under
 * their own key (MainActivity already counts every account start in the started-time counter) and
 * the answer in AppPreferences' rated flag.
 */
public class RateDialogHelper {

    private static final String SESSION_COUNT = "RATE_SESSION_COUNT";

    private static Builder builder;
    /**
     * Elapsed time of the last counted session in this process, or -1 when none was counted yet.
     */
    private static long lastSessionAt = -1;
    /**
     * The prompt is shown at most once per process run.
     */
    private static boolean prompted;

    /**
     * Keeps the settings used by promptRateIfNeeded and recordSessionStart.
     */
    public static void init(Builder rateBuilder) {
        builder = rateBuilder;
    }

    /**
     * Shows the prompt when the user has not rated yet and the counted sessions reached the
     * builder's sessionCountNeeded.
     */
    public static void promptRateIfNeeded(final Activity activity) {
        if (builder == null || prompted || activity.isFinishing()
                || AppPreferences.getInstance().hasRated()
                || AppPreferences.getInstance().getIntOrDefault(SESSION_COUNT, 0) < builder.sessionCountNeeded) {
            return;
        }
        prompted = true;
        new AlertDialog.Builder(activity)
                .setTitle(builder.titleId)
                .setMessage(builder.messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, R.string.store_error, Toast.LENGTH_SHORT).show();
                        }
                        AppPreferences.getInstance().markRated();
                    }
                })
                .setNegativeButton(R.string.next_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Counts a session. backgroundTime is the least number of seconds between two counted
     * sessions, so an activity restarted soon after the last count is not counted again.
     */
    public static void recordSessionStart(Activity activity) {
        final long now = SystemClock.elapsedRealtime();
        final int backgroundTime = builder == null ? 0 : builder.backgroundTime;
        if (lastSessionAt < 0 || now - lastSessionAt >= backgroundTime * 1000L) {
            lastSessionAt = now;
            AppPreferences.getInstance().putInt(SESSION_COUNT, AppPreferences.getInstance().getIntOrDefault(SESSION_COUNT, 0) + 1);
        }
    }

    public static class Builder {
        private final int sessionCountNeeded;
        private final int backgroundTime;
        private int titleId;
        private int messageId;

        public Builder(int sessionCountNeeded, int backgroundTime) {
            this.sessionCountNeeded = sessionCountNeeded;
            this.backgroundTime = backgroundTime;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }
    }
}
