/*
 * Builds and converts note records between three shapes: ContentValues rows for the local notes
 * table, LocalNote objects read from a cursor, and ParseNote objects for the server. New rows
 * start from a default column set stamped with the current time and the device model name, and
 * note columns are layered on top. Outgoing ParseNotes carry only the fields whose check on the
 * note's flag passes, and title and content are encrypted when encryption is on. Values built from
 * local edits mark rows DIRTY 1, while most values built from server data use DIRTY 2, and
 * toLocalUpdateValues decrypts title and content.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import io.any.copy.activity.AndroidApplication;
import io.any.copy.entity.LocalNote;
import io.any.copy.entity.ParseNote;

public class NoteUtil {
    /**
     * Reads the per-device ANDROID_ID through the application-wide content resolver. The result
     * can be null or empty, and toParseNote checks for that before sending it.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(AndroidApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The manufacturer is prefixed only when the model does not already start with it, compared
     * case-insensitively. For example, manufacturer "maker" with model "X1" gives "Maker X1",
     * while model "maker x1" gives "Maker x1".
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character. Null and empty input give an empty string, and a string
     * that already starts with an uppercase letter is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static ContentValues newDefaultValues() {
        long nowTime = System.currentTimeMillis();

        return newDefaultValuesAt(nowTime);
    }

    /**
     * The timestamp is taken as a parameter so CREATED and MODIFIED share one value. OBJECT_ID
     * starts empty, LAST_USED and FREQUENCY start at zero, and DIRTY starts at 1, the same value
     * toPartialUpdateValues writes for local edits.
     */
    public static ContentValues newDefaultValuesAt(long nowTime) {
        ContentValues values = new ContentValues();
        values.put("OBJECT_ID", "");
        values.put("CREATED", nowTime);
        values.put("FREQUENCY", 0);
        values.put("LAST_USED", 0L);
        values.put("MODIFIED", nowTime);
        values.put("STATUS", 1);
        values.put("DIRTY", 1);
        values.put("SOURCE", NoteUtil.getDeviceModelName());
        values.put("FLAG", 286331153);
        return values;
    }

    /**
     * Starts from defaults stamped with the current time, then overwrites STATUS with the caller's
     * value. OBJECT_ID stays empty.
     */
    public static ContentValues newNoteValues(String title, String content, String parentObjectId, int status, int applyLevel, int type, long parentId) {
        ContentValues values = newDefaultValues();
        values.put("TITLE", title);
        values.put("CONTENT", content);
        values.put("PARENT_OBJECT_ID", parentObjectId);
        values.put("PARENT_ID", parentId);
        values.put("STATUS", status);
        values.put("LEVEL", applyLevel);
        values.put("TYPE", type);

        return values;
    }

    /**
     * Builds only the columns to change. An empty title, content or parentObjectId, a status below
     * -7, and a parentId or applyLevel of 0 or less count as not given and are left out. For
     * example, status -8 and parentId 0 write neither column, while status -7 is written.
     * OBJECT_ID, DIRTY 1, MODIFIED at the current time and the caller's flag are always written.
     */
    public static ContentValues toPartialUpdateValues(String title, String content, String objectId, String parentObjectId,
                                                      int status, int applyLevel, long parentId, int flag) {
        ContentValues values = new ContentValues();
        values.put("OBJECT_ID", objectId);

        long now = System.currentTimeMillis();

        if (!TextUtils.isEmpty(title)) {
            values.put("TITLE", title);
        }

        if (!TextUtils.isEmpty(content)) {
            values.put("CONTENT", content);
        }

        if (status >= -7) {
            values.put("STATUS", status);
        }

        if (parentId > 0) {
            values.put("PARENT_ID", parentId);
        }

        if (applyLevel > 0) {
            values.put("LEVEL", applyLevel);
        }

        if (!TextUtils.isEmpty(parentObjectId)) {
            values.put("PARENT_OBJECT_ID", parentObjectId);
        }

        values.put("DIRTY", 1);
        values.put("MODIFIED", now);
        values.put("FLAG", flag);

        return values;
    }

    /**
     * Each optional field goes out only when its AppUtil check on the note's flag passes. A note
     * that already has an objectId is addressed by it. Otherwise the local id, created time, type
     * and device model are sent in its place.
     */
    public static ParseNote toParseNote(LocalNote note) {
        ParseNote parseNote = new ParseNote();
        parseNote.put("modified", note.getModified());

        if (!TextUtils.isEmpty(note.getObjectId())) {
            parseNote.setObjectId(note.getObjectId());
        } else {
            parseNote.put("noteId", note.getId());
            parseNote.put("created", note.getCreated());
            parseNote.put("type", note.getType());
            parseNote.put("source", NoteUtil.getDeviceModelName());
        }

        if (AppUtil.hasParentId(note.getFlag())) {
            parseNote.put("parentId", note.getParentId());
        }

        if (!TextUtils.isEmpty(note.getParentObjectId()) && AppUtil.hasParentObjectId(note.getFlag())) {
            parseNote.put("parentObjectId", note.getParentObjectId());
        }

        if (AppUtil.hasLevel(note.getFlag())) {
            parseNote.put("level", note.getLevel());
        }

        final String deviceId = NoteUtil.getAndroidId();
        if (!TextUtils.isEmpty(deviceId)) {
            parseNote.put("deviceId", deviceId);
        }

        if (!TextUtils.isEmpty(note.getTitle()) && AppUtil.hasTitle(note.getFlag())) {
            String value = note.getTitle();
            // Whether to encrypt is decided per call from the global setting, and title and
            // content go through the same CryptoManager instance.
            if (AppUtil.isEncryptionEnabled()) {
                value = CryptoManager.getInstance().encrypt(note.getTitle());
            }
            parseNote.put("title", value);
        }

        if (!TextUtils.isEmpty(note.getContent()) && AppUtil.hasContent(note.getFlag())) {
            String value = note.getContent();

            if (AppUtil.isEncryptionEnabled()) {
                value = CryptoManager.getInstance().encrypt(note.getContent());
            }
            parseNote.put("content", value);
        }

        if (note.getLock() != null && AppUtil.hasLock(note.getFlag())) {
            parseNote.put("lock", note.getLock());
        }

        if (AppUtil.hasStatus(note.getFlag())) {
            parseNote.put("status", note.getStatus());
            // A note with an objectId normally omits type. The only case that resends it is type 1
            // with status -7, and then only when the status check on the flag also passes.
            if (!TextUtils.isEmpty(note.getObjectId()) && note.getType() == 1 && note.getStatus() == -7) {
                parseNote.put("type", note.getType());
            }
        }

        Logger.logInfo("NoteUtil", ":::constructParseNote:" + parseNote);

        return parseNote;
    }

    /**
     * If the server note has parentId 0 but a non-empty parentObjectId, its parent is replaced by
     * the default folder saved in AppPreferences at the next level, and the row is marked DIRTY 1
     * without touching FLAG. Otherwise the server's parent and level are kept, DIRTY is 2 and FLAG
     * is reset to 0.
     */
    public static ContentValues toContentValues(ParseNote note) {
        ContentValues values = new ContentValues();

        boolean invalidParentRemoved = note.getParentId() == 0 && !TextUtils.isEmpty(note.getParentObjectId());
        if (invalidParentRemoved) {
            values.put("PARENT_ID", AppPreferences.getInstance().getParentId());
            values.put("PARENT_OBJECT_ID", AppPreferences.getInstance().getParentObjectId());
            values.put("LEVEL", AppPreferences.getInstance().getNextLevel());
            values.put("DIRTY", 1);
            values.put("MODIFIED", note.getLong("modified"));
        } else {
            values.put("PARENT_ID", note.getParentId());
            values.put("PARENT_OBJECT_ID", note.getParentObjectId());
            values.put("LEVEL", note.getInt("level"));
            values.put("DIRTY", 2);
            values.put("FLAG", 0);
            values.put("MODIFIED", note.getLong("modified"));
        }

        values.put("TITLE", note.getTitle());
        values.put("CONTENT", note.getContent());
        values.put("OBJECT_ID", note.getObjectId());

        // An empty lock is stored as SQL NULL, so noteFromCursor reads it back as null.
        if (TextUtils.isEmpty(note.getLock())) {
            values.putNull("LOCK");
        } else {
            values.put("LOCK", note.getLock());
        }

        values.put("SOURCE", note.getSource());
        values.put("CREATED", note.getCreated());
        values.put("MODIFIED", note.getModified());
        values.put("LAST_USED", note.getLastUsed());
        values.put("TYPE", note.getType());
        values.put("STATUS", note.getStatus());

        return values;
    }

    /**
     * Resolves the parent locally: if parentObjectId maps to a local row id above 0, that id is
     * used; otherwise the note's own parentId is used when it is positive. Every other column is
     * written only when non-empty or positive, so fields the note lacks keep their stored values.
     * Title and content are decrypted before they are stored. Status 0 or below is skipped here.
     */
    public static ContentValues toLocalUpdateValues(LocalNote note) {
        ContentValues values = new ContentValues();

        boolean parentIdSet = false;
        if (!TextUtils.isEmpty(note.getParentObjectId())) {
            values.put("PARENT_OBJECT_ID", note.getParentObjectId());
            // A result of 0 or less means no local row matched, and the note's parentId becomes
            // the fallback below.
            long parentId = DaoUtil.getIdByObjectId(note.getParentObjectId());
            parentIdSet = parentId > 0;
            if (parentIdSet) {
                values.put("PARENT_ID", parentId);
            }
        }

        if (!parentIdSet && note.getParentId() > 0) {
            values.put("PARENT_ID", note.getParentId());
        }

        if (!TextUtils.isEmpty(note.getTitle())) {
            String title = CryptoManager.getInstance().decrypt(note.getTitle());

            values.put("TITLE", title);
        }

        if (!TextUtils.isEmpty(note.getContent())) {
            String content = CryptoManager.getInstance().decrypt(note.getContent());

            values.put("CONTENT", content);
        }

        if (!TextUtils.isEmpty(note.getObjectId())) {
            values.put("OBJECT_ID", note.getObjectId());
        }

        if (note.getLock() != null) {
            values.put("LOCK", note.getLock());
        }

        if (!TextUtils.isEmpty(note.getSource())) {
            values.put("SOURCE", note.getSource());
        }

        if (note.getCreated() > 0) {
            values.put("CREATED", note.getCreated());
        }

        if (note.getModified() > 0) {
            values.put("MODIFIED", note.getModified());
        }

        if (note.getLastUsed() > 0) {
            values.put("LAST_USED", note.getLastUsed());
        }

        if (note.getFrequency() > 0) {
            values.put("FREQUENCY", note.getFrequency());
        }

        if (note.getType() > 0) {
            values.put("TYPE", note.getType());
        }

        if (note.getLevel() > 0) {
            values.put("LEVEL", note.getLevel());
        }

        if (note.getStatus() > 0) {
            values.put("STATUS", note.getStatus());
        }

        values.put("DIRTY", 2);

        return values;
    }

    /**
     * The cursor must already be positioned on a row. Every SQL NULL becomes a null wrapper
     * instead of reading as 0.
     */
    public static LocalNote noteFromCursor(Cursor cursor) {
        // Columns are read by position, in the order of the note projection.
        Long id = cursor.isNull(0) ? null : cursor.getLong(0);
        Long created = cursor.isNull(1) ? null : cursor.getLong(1);
        String title = cursor.isNull(2) ? null : cursor.getString(2);
        String content = cursor.isNull(3) ? null : cursor.getString(3);
        String objectId = cursor.isNull(4) ? null : cursor.getString(4);
        String parentObjectId = cursor.isNull(5) ? null : cursor.getString(5);
        String lock = cursor.isNull(6) ? null : cursor.getString(6);
        String source = cursor.isNull(7) ? null : cursor.getString(7);
        Long modified = cursor.isNull(8) ? null : cursor.getLong(8);
        Long lastUsed = cursor.isNull(9) ? null : cursor.getLong(9);
        Long parentId = cursor.isNull(10) ? null : cursor.getLong(10);
        Integer frequency = cursor.isNull(11) ? null : cursor.getInt(11);
        Integer type = cursor.isNull(12) ? null : cursor.getInt(12);
        Integer status = cursor.isNull(13) ? null : cursor.getInt(13);
        Integer dirty = cursor.isNull(14) ? null : cursor.getInt(14);
        Integer level = cursor.isNull(15) ? null : cursor.getInt(15);
        Integer flag = cursor.isNull(16) ? null : cursor.getInt(16);

        return new LocalNote(id, created, title, content, objectId, parentObjectId, lock, source, modified, lastUsed, parentId, frequency, type, status, dirty, level, flag);
    }
}
