/*
 * Reads tuning values and feature flags from the Parse remote config, each with a hard-coded
 * fallback. Every getter checks ParseConfig.getCurrentConfig for null and, when a config is
 * present, asks it for the key with the same fallback as default, so a missing config and a
 * missing key give the same value. Boolean flags fall back to true, except isOnPromote, which is
 * false without config. fetchConfigIfStale refreshes the cached config in the background at most
 * once per day, using a timestamp kept in AppPreferences.
 */
package unnamed;

import android.text.TextUtils;

import any.copy.io.R;

import com.parse.ParseConfig;

import io.any.copy.activity.AndroidApplication;

public class AppState {

    /**
     * Refreshes the remote config in the background at most once a day.
     */
    public static void fetchConfigIfStale() {
        // 0 when never stored, so the first call always fetches.
        long lastRetrieved = AppPreferences.getInstance().getLongOrDefault("LAST_CONFIG_RETRIEVED", 0);
        long now = System.currentTimeMillis();

        // The window is 86,400,000 ms; a clock set backwards makes the difference negative, so no
        // fetch happens until a day past the stored time.
        if (now - lastRetrieved > 1000L * 3600 * 24) {
            // The timestamp is saved before the fetch starts, so a failed fetch still waits a full
            // day before the next try.
            AppPreferences.getInstance().putLong("LAST_CONFIG_RETRIEVED", now);
            // Only starts the fetch; getters keep seeing the previous current config until it
            // completes.
            ParseConfig.getInBackground();
        }
    }

    public static int getMaxLength() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("max_length", 1000000) : 1000000;
    }

    public static int getPremiumCount() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("premium_count", 100000) : 100000;
    }

    public static int getMaxSingleLength() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("max_single_length", 2000): 2000;
    }

    public static int getMaxSingleLengthEdit() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("max_single_length_edit", 10000): 10000;
    }

    public static int getMaxTitleLengthEdit() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("max_title_length_edit", 100): 100;
    }

    public static long getInviteCodeDivider() {
        // Unlike most getters here, read with getLong.
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getLong("invite_code_divider", 100000000L): 100000000L;
    }

    public static int getSingleRewardInviteCount() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("single_reward_invite_count", 100): 100;
    }

    public static boolean isOnAction() {
        return ParseConfig.getCurrentConfig() == null || ParseConfig.getCurrentConfig().getBoolean("on_action", true);
    }

    public static boolean isOnUmeng() {
        return ParseConfig.getCurrentConfig() == null || ParseConfig.getCurrentConfig().getBoolean("on_umeng", true);
    }

    public static boolean isOnError() {
        return ParseConfig.getCurrentConfig() == null || ParseConfig.getCurrentConfig().getBoolean("on_error", true);
    }

    public static String getEmail() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getString("email", AppUtil.isGooglePlayChannel() ? "contact@mail.example" : "feedback@mail.example") : (AppUtil.isGooglePlayChannel() ? "contact@mail.example" : "feedback@mail.example");
    }

    public static boolean isOnPromote() {
        if (ParseConfig.getCurrentConfig() != null) {
            String onPromote = ParseConfig.getCurrentConfig().getString("on_promote", null);

            // The value is decrypted with the stored token through decryptOrDefault before the
            // comparison.
            String decrypted = CryptoManager.getInstance().decryptOrDefault(onPromote, AppUtil.getStoredToken());

            // A null or empty on_promote value gives false before the comparison matters.
            return !TextUtils.isEmpty(onPromote) && TextUtils.equals(decrypted, "true");
        } else {
            return false;
        }
    }

    public static boolean isSyncNow() {
        return ParseConfig.getCurrentConfig() == null || ParseConfig.getCurrentConfig().getBoolean("sync_now", true);
    }

    public static int getAverageWordLength() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("average_word_length", 4) : 4;
    }

    public static int getMaxCount() {
        // Defaults give 2000 / 4 = 500; a remote average_word_length of 0 throws
        // ArithmeticException.
        return getMaxSingleLength() / getAverageWordLength();
    }

    public static long getMaxFileSize() {
        // 5 * 1024 * 1024 = 5,242,880; read with getInt and widened to long, so the remote value
        // must fit an int.
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("max_file_size", 5 * 1024 * 1024) : 5 * 1024 * 1024;
    }

    public static boolean isShowRate() {
        return ParseConfig.getCurrentConfig() == null || ParseConfig.getCurrentConfig().getBoolean("show_rate", true);
    }

    public static String getAppShareImage() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getString("app_share_img", AndroidApplication.getInstance().getString(R.string.invitation_custom_image)): AndroidApplication.getInstance().getString(R.string.invitation_custom_image);
    }

    public static int getMergeNote() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("merge_note", 9): 9;
    }

    public static long getPopupBubbleDelay() {
        // Read as an int and widened to the long return type.
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("popup_bubble_delay", 1000): 1000;
    }

    public static int getPauseToRelieveParse() {
        return ParseConfig.getCurrentConfig() != null ? ParseConfig.getCurrentConfig().getInt("pause_to_relieve_parse", 200): 200;
    }
}
