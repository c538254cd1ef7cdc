/*
 * Starts the app's own screens and the system share chooser from a caller's Activity, attaching
 * boolean or tab-index extras that tell the target screen how it was reached.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import any.copy.io.R;

import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.AndroidApplication;
import io.any.copy.activity.DeviceActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.PremiumActivity;

import java.io.File;

/**
 * Utility class for launching other activities via Intent
 */
public class IntentNavigator {

    /**
     * Opens MainActivity on tab 1 with the same tab_index extra that NotificationHelper sets, then
     * finishes the caller so it leaves the back stack.
     */
    public static void openMainTab(Activity activity) {
        Intent newIntent = new Intent(activity, MainActivity.class);
        newIntent.putExtra("tab_index", 1);
        activity.startActivity(newIntent);
        activity.finish();
    }

    public static void openDeviceSettings(Activity activity) {
        Intent newIntent = new Intent(activity, DeviceActivity.class);
        // KEY_FROM_SETTING marks the launch as coming from settings; unlike openMainTab, the
        // caller stays open underneath.
        newIntent.putExtra("KEY_FROM_SETTING", true);
        activity.startActivity(newIntent);
    }

    public static void openAccountSettings(Activity activity) {
        Intent newIntent = new Intent(activity, AccountActivity.class);
        newIntent.putExtra("KEY_FROM_SETTING", true);
        activity.startActivity(newIntent);
    }

    public static void openPremiumSettings(Activity activity) {
        Intent newIntent = new Intent(activity, PremiumActivity.class);
        newIntent.putExtra("KEY_UPGRADE_TO_PREMIUM", true);
        activity.startActivity(newIntent);
    }

    public static void shareImage(Activity activity, String filePath) {
        Intent newIntent = new Intent(Intent.ACTION_SEND);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        newIntent.setType("image/*");
        newIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        activity.startActivity(Intent.createChooser(newIntent, AndroidApplication.getInstance().getString(R.string.share)));
    }
}
