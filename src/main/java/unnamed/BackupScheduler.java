/*
 * Requests sync-adapter runs for the note provider authority on the account from PasscodeManager,
 * passing behaviour through extras in a Bundle. requestSync builds the extras for upload, download
 * and local runs; the short helpers only fix its three flags, and requestEraseSync sends a
 * separate set of extras.
 */
package unnamed;

import android.content.ContentResolver;
import android.os.Bundle;

public class BackupScheduler {
    public static void requestSync(boolean uploadOnly, boolean force, boolean expedited) {
        Bundle settingsBundle = new Bundle();
        // ignore user's choice of data transfer and sync
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // Expedited when the caller asks or when the remote sync_now flag is true, which it is
        // when no config is loaded.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, expedited || AppState.isSyncNow());

        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, uploadOnly);
        // force is inverted here, so requestLocalSync sends local_data_synchronized = false and
        // the other helpers send true.
        settingsBundle.putBoolean("local_data_synchronized", !force);

        // The authority string must match the provider's sync adapter declaration for the request
        // to run.
        ContentResolver.requestSync(PasscodeManager.getInstance().getAccount(), "any.copy.io.note.provider", settingsBundle);
    }

    public static void requestUploadSync(boolean expedited) {
        requestSync(true, false, expedited);
    }

    public static void requestDownloadSync(boolean expedited) {
        requestSync(false, false, expedited);
    }

    public static void requestEraseSync(String deviceId, String model) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean("erase_local_data", true);
        settingsBundle.putString("deviceId", deviceId);
        settingsBundle.putString("model", model);

        ContentResolver.requestSync(PasscodeManager.getInstance().getAccount(), "any.copy.io.note.provider", settingsBundle);
    }

    public static void requestExpeditedSync() {
        requestSync(false, false, true);
    }

    public static void cancelSync() {
        ContentResolver.cancelSync(PasscodeManager.getInstance().getAccount(), "any.copy.io.note.provider");
    }

    public static boolean isSyncActive() {
        return PasscodeManager.getInstance().getAccount() != null && ContentResolver.isSyncActive(PasscodeManager.getInstance().getAccount(), "any.copy.io.note.provider");
    }

    public static void requestLocalSync() {
        requestSync(false, true, true);
    }
}
