/*
 * Wraps the default SharedPreferences in a single lazily created instance and exposes typed
 * getters and setters for the app's flags, counters and saved parent positions. Named accessors
 * delegate to the generic put and get helpers, which skip any null or empty key: writes log it,
 * and reads return zero, false or the given default. Writes go through apply, so memory updates at
 * once and disk follows asynchronously; clear, and removeKey with sync set, use commit instead.
 * Some values fall back to remote config in AppState or to the current Parse user.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import any.copy.io.R;

import com.parse.ParseUser;

import io.any.copy.activity.AndroidApplication;

public class AppPreferences {
    /**
     * Bound once in the private constructor to the application's default preference file.
     */
    private SharedPreferences prefs = null;

    private AppPreferences() {
        // Reads AndroidApplication.getInstance() at construction time, which is the first
        // getInstance call.
        prefs = PreferenceManager.getDefaultSharedPreferences(AndroidApplication.getInstance());
    }

    public static AppPreferences getInstance() {
        return InstanceHolder.instance;
    }

    public void markConfigSynced() {
        // The flag's key is whatever NoteUtil.getAndroidId returns, not a fixed string.
        putBoolean(NoteUtil.getAndroidId(), true);
    }

    public boolean isConfigSynced() {
        return getBooleanOrDefault(NoteUtil.getAndroidId(), false);
    }

    public void markTemplateGenerated() {
        putBoolean("DATE_TEMPLATE_GENERATED", true);
    }

    public boolean shouldShowMoreSpaceDialog() {
        // Starts at 0 when never stored, so this is true for counts 0, 1 and 2; after three
        // increments the dialog is no longer offered.
        int showTimes = getIntOrDefault("SHOW_TIMES_FOR_MORE_SPACE_DIALOG", 0);

        return showTimes < 3;
    }

    public void incrementMoreSpaceDialogCount() {
        int showTimes = getIntOrDefault("SHOW_TIMES_FOR_MORE_SPACE_DIALOG", 0);

        // Read-increment-write of the same counter that shouldShowMoreSpaceDialog checks.
        putInt("SHOW_TIMES_FOR_MORE_SPACE_DIALOG", showTimes + 1);
    }

    public void saveAppId() {
        putString("app_id", AppUtil.getStaticKey());
    }

    public boolean isTutorialShown() {
        return getBooleanOrDefault("TUTORIAL_SHOWN", false);
    }

    public void markTutorialShown() {
        putBoolean("TUTORIAL_SHOWN", true);
    }

    public int getSingleNoteWordCount() {
        // The preference key comes from a string resource, and the stored value is a string, not
        // an int.
        String userConfigured = getString(AndroidApplication.getInstance().getString(R.string.pref_single_note_word_count));

        if (TextUtils.isEmpty(userConfigured)) {
            // With no config this is 2000 / 4 = 500 words; a remote average_word_length of 0 would
            // throw ArithmeticException.
            return AppState.getMaxSingleLength() / AppState.getAverageWordLength();
        } else {
            // A stored value that is not a plain integer throws NumberFormatException here.
            return Integer.valueOf(userConfigured);
        }
    }

    /**
     * Stored as a long; 0 is returned when never set, so an unset id cannot be told apart from a
     * real id of 0.
     */
    public long getClipboardId() {
        return getLong("CLIPBOARD_ID");
    }

    public void setClipboardId(long id) {
        putLong("CLIPBOARD_ID", id);
    }

    public String getClipboardObjectId() {
        return getString("CLIPBOARD_OBJECT_ID");
    }

    public void setClipboardObjectId(String id) {
        putString("CLIPBOARD_OBJECT_ID", id);
    }

    public boolean hasRated() {
        return getBoolean("HAS_RATED");
    }

    public void markRated() {
        putBoolean("HAS_RATED", true);
    }

    public String getFolderName() {
        // Returns null until a folder name has been set.
        return getStringOrDefault("ANYCOPY_FOLDER", null);
    }

    public void setFolderName(String folderName) {
        putString("ANYCOPY_FOLDER", folderName);
    }

    public void incrementStartedTime() {
        // Goes through the singleton rather than this; since there is one instance, both refer to
        // the same preferences.
        getInstance().putInt("STARTED_TIME", getInstance().getIntOrDefault("STARTED_TIME", 0) + 1);
    }

    public int getStartedTime() {
        return getInstance().getIntOrDefault("STARTED_TIME", 0);
    }

    public float getShareIndicatorHeight() {
        shouldForceShareToWechatCircle();
        return 26;
    }

    public boolean shouldForceShareToWechatCircle() {
        // The key is a string resource; a missing key reads as false.
        return getBoolean(AndroidApplication.getInstance().getString(R.string.force_share_to_wechat_circle));
    }

    public boolean shouldShowImgFolderHint() {
        int showTimes = getIntOrDefault("IMG_FOLDER_HINT", 0);

        return showTimes < 3;
    }

    public void incrementImgFolderHint() {
        int showTimes = getIntOrDefault("IMG_FOLDER_HINT", 0);

        putInt("IMG_FOLDER_HINT", showTimes + 1);
    }

    public boolean isUndoHidden() {
        return getBoolean("pref_key_hide_undo");
    }

    public boolean isRapidMode() {
        return getBoolean("pref_key_rapid_mode");
    }

    public boolean isStatusNotificationEnabled() {
        return getBoolean("pref_key_status_notification");
    }

    public void setInviteCode(String code) {
        putString("appInviteCode", code);
    }

    public String getInviteCode() {
        return getString("appInviteCode");
    }

    /**
     * Defaults to true, and markFolderHintShown stores false under the same key, the reverse of
     * most flags here; hasFolderHintShown uses a separate key.
     */
    public boolean shouldShowFolderHint() {
        return getBooleanOrDefault("SHOW_FOLDER_HINT", true);
    }

    public void markFolderHintShown() {
        putBoolean("SHOW_FOLDER_HINT", false);
    }


    public void putString(String key, String value) {
        // An empty or null key is logged and the write dropped; no exception reaches the caller.
        if (TextUtils.isEmpty(key)) {
            Logger.logVerbose("UtilSharedPre", ":::add: key should not be empty");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // apply updates the in-memory map at once and writes the file in the background.
            editor.apply();
        }
    }

    public String getString(String key) {
        return getStringOrDefault(key, null);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            // Like every typed read, this throws ClassCastException if the key was stored with
            // another type.
            return prefs.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public String getParentObjectId() {
        return getString("PARENT_OBJECT_ID");
    }

    /**
     * PARENT_ID, PARENT_ID_WILD and PARENT_ID_IMPORT keep three independent parent positions, each
     * with its own object id and level keys set by the matching setters below.
     */
    public long getParentId() {
        return getLong("PARENT_ID");
    }

    public int getNextLevel() {
        // LEVEL defaults to 0, so the next level is 1 before setLevel has ever been called.
        return getInt("LEVEL") + 1;
    }

    public String getParentObjectIdWild() {
        return getString("PARENT_OBJECT_ID_WILD");
    }

    public long getParentIdWild() {
        return getLong("PARENT_ID_WILD");
    }

    public int getParentLevelWild() {
        return getInt("PARENT_LEVEL_WILD");
    }

    public String getParentObjectIdImport() {
        return getString("PARENT_OBJECT_ID_IMPORT");
    }

    public long getParentIdImport() {
        return getLong("PARENT_ID_IMPORT");
    }

    public int getParentLevelImport() {
        return getInt("PARENT_LEVEL_IMPORT");
    }

    public String getParentName() {
        return getString("PARENT_NAME");
    }

    public void setParentName(String parentName) {
        putString("PARENT_NAME", parentName);
    }

    public void setParentObjectId(String parentObjectId) {
        putString("PARENT_OBJECT_ID", parentObjectId);
    }

    public void setParentId(long parentId) {
        putLong("PARENT_ID", parentId);
    }

    public void setLevel(int level) {
        putInt("LEVEL", level);
    }

    public boolean isCategorized() {
        // Resolves the key from the pref_key_categorize string resource on every call.
        return getBoolean(getCategorizeKey());
    }

    public String getCategorizeKey() {
        return AndroidApplication.getInstance().getResources().getString(R.string.pref_key_categorize);
    }

    public void setParentObjectIdWild(String parentObjectId) {
        putString("PARENT_OBJECT_ID_WILD", parentObjectId);
    }

    public void setParentIdWild(long parentId) {
        putLong("PARENT_ID_WILD", parentId);
    }

    public void setParentLevelWild(int level) {
        putInt("PARENT_LEVEL_WILD", level);
    }

    public void setParentObjectIdImport(String parentObjectId) {
        putString("PARENT_OBJECT_ID_IMPORT", parentObjectId);
    }

    public void setParentIdImport(long parentId) {
        putLong("PARENT_ID_IMPORT", parentId);
    }

    public void setParentLevelImport(int level) {
        putInt("PARENT_LEVEL_IMPORT", level);
    }

    public boolean canAddNote() {
        // False when no user is logged in; otherwise the user's size field must be strictly below
        // PasscodeManager's counter, so size 10 with counter 10 cannot add.
        return ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getInt("size") < PasscodeManager.getInstance().getCounter();
    }

    public void setCount(int count) {
        putInt("COUNT", count);
    }

    public int getCount() {
        // The current user's count field is used only when COUNT has never been stored, and 0
        // when nobody is logged in.
        ParseUser user = ParseUser.getCurrentUser();
        return getIntOrDefault("COUNT", user != null ? user.getInt("count") : 0);
    }

    public int getMaxCount() {
        // Whichever is larger, e.g. counter 50 and stored count 80 gives 80.
        return Math.max(PasscodeManager.getInstance().getCounter(), getCount());
    }


    public void putInt(String key, int value) {
        if (TextUtils.isEmpty(key)) {
            Logger.logVerbose("UtilSharedPre", ":::add: key should not be empty");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void putLong(String key, long value) {
        if (TextUtils.isEmpty(key)) {
            Logger.logVerbose("UtilSharedPre", ":::add: key should not be empty");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public int getInt(String key) {
        if (!TextUtils.isEmpty(key)) {
            return prefs.getInt(key, 0);
        }
        return 0;
    }

    public long getLong(String key) {
        if (!TextUtils.isEmpty(key)) {
            return prefs.getLong(key, 0);
        }
        return 0;
    }

    public long getLongOrDefault(String key, long defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        } else {
            return prefs.getLong(key, defaultValue);
        }
    }

    public int getIntOrDefault(String key, int defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            return prefs.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key)) {
            Logger.logVerbose("UtilSharedPre", ":::add: key should not be empty");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public boolean isLocalDataSynchronized() {
        return getBoolean("local_data_synchronized");
    }

    public void markLocalDataSynchronized() {
        putBoolean("local_data_synchronized", true);
    }

    public boolean getBoolean(String key) {
        if (!TextUtils.isEmpty(key)) {
            return getBooleanOrDefault(key, false);
        }
        return false;
    }

    @SuppressLint("CommitPrefEdits")
    public void clear() {
        Logger.logInfo("UtilSharedPre", ":::clear: shared preference cleared");
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public void remove(String key) {
        removeKey(key, false);
    }

    @SuppressLint("CommitPrefEdits")
    public void removeKey(String key, boolean sync) {
        if (TextUtils.isEmpty(key)) {
            Logger.logVerbose("UtilSharedPre", ":::add: key should not be empty");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            if (sync) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }

    public boolean isRootNoteUpgraded() {
        return getBoolean("root_note_upgraded");
    }

    public void markRootNoteUpgraded() {
        putBoolean("root_note_upgraded", true);
    }

    public boolean isFavoriteTabFirst() {
        return getBoolean(AndroidApplication.getInstance().getString(R.string.pref_key_favorite_tab_first));
    }

    public void markNotesToBeDeleted() {
        // The flag is set and cleared by this method and the next; hasNotesToBeDeleted reads it
        // with false as default.
        putBoolean("has_to_be_deleted_notes", true);
    }

    public void unmarkNotesToBeDeleted() {
        putBoolean("has_to_be_deleted_notes", false);
    }

    public boolean hasNotesToBeDeleted() {
        return getBooleanOrDefault("has_to_be_deleted_notes", false);
    }

    public boolean hasFolderHintShown() {
        return getBooleanOrDefault("has_folder_hint_has_shown", false);
    }

    public void markFolderHintSeen() {
        putBoolean("has_folder_hint_has_shown", true);
    }

    public boolean isKeyTrue(String key) {
        return getBoolean(key);
    }

    /**
     * The JVM initialises the holder class on first access to instance, which creates the single
     * AppPreferences lazily and once.
     */
    static class InstanceHolder {
        public static final AppPreferences instance = new AppPreferences();

    }


}
