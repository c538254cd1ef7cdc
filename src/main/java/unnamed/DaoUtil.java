/*
 * Static helpers that read and write notes, the passcode row and search history through the app's
 * content providers, always via the ContentResolver of the AndroidApplication singleton. Notes
 * form a tree: each row points to its parent both by local id (PARENT_ID) and by server object id
 * (PARENT_OBJECT_ID), and level-1 folders hang under the literal parent object id "root". Local
 * edits stamp MODIFIED and set DIRTY to 1, while syncRemoteNote and syncLocalNote match incoming
 * notes to local rows by OBJECT_ID. When either of them inserts a folder, it calls updateParentId
 * to attach existing children to the new local id. Most inserts first go through the isLoggedIn
 * gate and return a sentinel instead of writing when it is true.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import any.copy.io.R;

import com.parse.ParseUser;

import io.any.copy.activity.AndroidApplication;
import io.any.copy.db.CodeContentProvider;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.db.SearchHistoryContentProvider;
import io.any.copy.entity.LocalNote;
import io.any.copy.entity.ParseNote;
import io.any.copy.entity.Passcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DaoUtil {

    /**
     * English SimpleDateFormat patterns (the doubled quote in ''yy is an escaped literal
     * apostrophe); insertDefaultDateTemplates stores each one as a child row tagged with the
     * language "en".
     */
    public static final String[] DATE_FORMATS_EN = {
            "M/d/yy"
            , "EEEE, MMMM dd, yyyy"
            , "EEE, MMM d, ''yy"
            , "EEE, MMM d, yyyy"
            , "MMM d, yyyy"
            , "d, MMM, yyyy"
            , "M/d/yyyy KK:mm a"
            , "HH:mm"
            , "M/d/yyyy HH:mm:ss"
    };
    /**
     * Chinese patterns, stored with the language code of Locale.CHINESE.
     */
    public static final String[] DATE_FORMATS_ZH = {
            "yyyy年MM月dd日 HH时mm分ss秒"
            , "yyyy年MM月dd日"
            , "HH时mm分ss秒"
    };
    /**
     * Japanese patterns, stored with the language code of Locale.JAPAN ("ja").
     */
    public static final String[] TIME_FORMATS_JA = {
            "yy/M/d"
            , "yyyy/MM/dd"
            , "yyyy年M月d日"
            , "yyyy/M/d HH:mm"
            , "HH時mm分"
            , "a K時m分"
    };

    /**
     * Delegates with flag operation 0; group handling is decided in updateNoteFlags.
     */
    public static int markNoteDirty(long noteId, int groupId) {
        return updateNoteFlags(noteId, groupId, 0);
    }

    /**
     * Writes STATUS -7, DIRTY 1, the current time as MODIFIED and the given flag operation, then
     * returns the provider's updated-row count.
     */
    public static int updateNoteFlags(long noteId, int groupId, int flagOperation) {
        ContentValues values = new ContentValues();
        values.put("KEY_FLAG_OP", flagOperation);
        values.put("STATUS", -7);
        values.put("MODIFIED", System.currentTimeMillis());
        values.put("DIRTY", 1);
        // Any group other than 1 touches only the row addressed by its id URI; group 1 also
        // updates rows whose PARENT_ID equals noteId, which covers direct children only, not
        // grandchildren.
        if (groupId != 1) {
            Uri uri = ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId);
            return AndroidApplication.getInstance().getContentResolver().update(
                    uri, values, null, null);
        } else {
            return AndroidApplication.getInstance().getContentResolver().update(
                    NoteContentProvider.CONTENT_URI, values, "_id = ? OR PARENT_ID = ?",
                    new String[]{String.valueOf(noteId), String.valueOf(noteId)});
        }
    }

    /**
     * Matches the exact CREATED timestamp and DIRTY 1 only, so a row with the same timestamp but
     * another DIRTY value (such as 2 written by assignObjectId) is kept.
     */
    public static int deleteDirtyNotesCreatedAt(long created) {
        return AndroidApplication.getInstance().getContentResolver().delete(
                NoteContentProvider.CONTENT_URI,
                "CREATED = ? AND DIRTY = ? ",
                new String[]{String.valueOf(created),
                        String.valueOf(1)});
    }

    /**
     * Creates a level-2, type-1 note under parentId whose title and content are both the localized
     * date_template string, then inserts the date format children, records in preferences that
     * templates exist and requests a download sync.
     */
    public static long insertDateNote(long parentId, String parentObjectId) {
        String dateFormatString = AndroidApplication.getInstance().getResources().getString(R.string.date_template);
        ContentValues values = NoteUtil.newDefaultValues();
        values.put("TYPE", 1);
        values.put("LEVEL", 2);
        values.put("TITLE", dateFormatString);
        values.put("PARENT_OBJECT_ID", parentObjectId);
        values.put("PARENT_ID", parentId);
        values.put("CONTENT", dateFormatString);
        values.put("KEY_FLAG_OP", 0x10);
        values.put("DIRTY", 1);
        // If the isLoggedIn gate blocks this insert, id is -7L; bulkInsertNotes applies the same
        // gate, so the children are skipped as well.
        long id = DaoUtil.insertNoteGetId(values);
        // Runs after the insert because each template row needs the new id as its parent.
        insertDefaultDateTemplates(id);
        AppPreferences.getInstance().markTemplateGenerated();
        BackupScheduler.requestDownloadSync(true);
        return id;
    }

    /**
     * Builds one row per pattern, in the order English, Chinese, Japanese, using a running index
     * across the three loops. The pattern is the first value and the language code the second,
     * with an empty parent object id and createdId as parent id. All go through one bulk insert.
     */
    private static void insertDefaultDateTemplates(long createdId) {
        // Sized to the sum of the three arrays: 9 + 3 + 6 = 18 rows.
        ContentValues[] contentValuesArray = new ContentValues[DATE_FORMATS_EN.length + DATE_FORMATS_ZH.length + TIME_FORMATS_JA.length];
        int index = 0;
        for (String format : DATE_FORMATS_EN) {
            contentValuesArray[index] = NoteUtil.newNoteValues(format.trim(), Locale.US.getLanguage().trim(), "", 1, 3, 3, createdId);
            contentValuesArray[index].put("KEY_FLAG_OP", 0x10);
            index++;
        }
        for (String format : DATE_FORMATS_ZH) {
            contentValuesArray[index] = NoteUtil.newNoteValues(format.trim(), Locale.CHINESE.getLanguage().trim(), "", 1, 3, 3, createdId);
            contentValuesArray[index].put("KEY_FLAG_OP", 0x10);
            index++;
        }
        for (String format : TIME_FORMATS_JA) {
            contentValuesArray[index] = NoteUtil.newNoteValues(format.trim(), Locale.JAPAN.getLanguage().trim(), "", 1, 3, 3, createdId);
            contentValuesArray[index].put("KEY_FLAG_OP", 0x10);
            index++;
        }
        bulkInsertNotes(contentValuesArray);
    }

    /**
     * Updates one note through its id URI, also writing _id into the values, and always marks it
     * DIRTY 1 with a fresh MODIFIED time.
     */
    public static int updateNoteStatus(long noteId, int status, int extraFlag, int flag) {
        ContentValues values = new ContentValues();
        values.put("_id", noteId);
        values.put("KEY_FLAG_OP", extraFlag);
        values.put("STATUS", status);
        values.put("FLAG", flag);
        values.put("MODIFIED", System.currentTimeMillis());
        values.put("DIRTY", 1);
        Uri uri = ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId);
        return AndroidApplication.getInstance().getContentResolver().update(
                uri, values, null, null);
    }

    /**
     * Copies all five passcode fields onto the row with the passcode's id and returns the
     * updated-row count, which is 0 when no such row exists.
     */
    public static int updatePasscode(Passcode passcode) {
        ContentValues values = new ContentValues();
        values.put("interval", passcode.getInterval());
        values.put("count", passcode.getCount());
        values.put("pin", passcode.getPin());
        values.put("salt", passcode.getSalt());
        values.put("status", passcode.getStatus());
        Uri uri = ContentUris.withAppendedId(CodeContentProvider.CONTENT_URI, passcode.getId());
        return AndroidApplication.getInstance().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Stores the five fields as a new row and sets the generated id back on the same object before
     * returning it.
     */
    public static Passcode insertPasscode(Passcode passcode) {
        ContentValues values = new ContentValues();
        values.put("interval", passcode.getInterval());
        values.put("count", passcode.getCount());
        values.put("pin", passcode.getPin());
        values.put("salt", passcode.getSalt());
        values.put("status", passcode.getStatus());
        Uri createdUri = AndroidApplication.getInstance().getContentResolver().insert(
                CodeContentProvider.CONTENT_URI, values);
        // Parses the first path segment of the returned URI as the id. A non-numeric segment
        // throws NumberFormatException.
        passcode.setId(Long.valueOf(createdUri.getPathSegments().get(0)));
        return passcode;
    }

    /**
     * Only the first row of the code table is read. When the table is empty, the
     * default-constructed Passcode is inserted, so the caller still gets an object with a real id.
     */
    public static Passcode loadPasscode() {
        Passcode passcode = new Passcode();
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(CodeContentProvider.CONTENT_URI,
                CodeContentProvider.PROJECTION, null, null, null);
        if (cursor.moveToFirst()) {
            passcode.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            passcode.setInterval(cursor.getInt(cursor.getColumnIndex("interval")));
            passcode.setCount(cursor.getInt(cursor.getColumnIndex("count")));
            passcode.setPin(cursor.getString(cursor.getColumnIndex("pin")));
            passcode.setSalt(cursor.getLong(cursor.getColumnIndex("salt")));
            passcode.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        } else {
            insertPasscode(passcode);
        }
        // Closed on both branches; the cursor is used without a null check.
        cursor.close();
        return passcode;
    }

    /**
     * Stores the server object id for a local note, then sets DIRTY to 2 and resets FLAG to 0.
     */
    public static int assignObjectId(long noteId, String objectId) {
        ContentValues values = new ContentValues();
        values.put("OBJECT_ID", objectId);
        values.put("DIRTY", 2);
        values.put("FLAG", 0);
        Uri uri = ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId);
        return AndroidApplication.getInstance().getContentResolver().update(uri, values, null, null);
    }

    public static int deleteNote(long noteId) {
        Uri uri = ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId);
        return AndroidApplication.getInstance().getContentResolver().delete(uri, null, null);
    }

    /**
     * Deletes the note and rows whose PARENT_ID is the note; deeper descendants stay.
     */
    public static int deleteNoteAndChildren(long noteId) {
        return AndroidApplication.getInstance().getContentResolver().delete(NoteContentProvider.CONTENT_URI,
                "_id = ? OR PARENT_ID = ? ",
                new String[]{String.valueOf(noteId), String.valueOf(noteId)});
    }

    /**
     * Same one-level delete, keyed by object ids instead of local ids.
     */
    public static int deleteNoteTreeByObjectId(String objectId) {
        return AndroidApplication.getInstance().getContentResolver().delete(NoteContentProvider.CONTENT_URI,
                "OBJECT_ID = ? OR PARENT_OBJECT_ID = ? ",
                new String[]{objectId, objectId});
    }

    public static int deleteNoteByObjectId(String objectId) {
        return AndroidApplication.getInstance().getContentResolver().delete(NoteContentProvider.CONTENT_URI,
                "OBJECT_ID = ? ",
                new String[]{objectId});
    }


    /**
     * Keeps the login gate on.
     */
    public static Uri insertNote(ContentValues values) {
        return insertNote(values, true);
    }

    /**
     * Returns null without writing when the check is requested and isLoggedIn is true; that check
     * also shows the no-space notification.
     */
    public static Uri insertNote(ContentValues values, boolean shouldCheckLogin) {
        if (shouldCheckLogin && isLoggedIn()) {
            return null;
        }
        return AndroidApplication.getInstance().getContentResolver().insert(
                NoteContentProvider.CONTENT_URI, values);
    }

    /**
     * Counts rows with STATUS above -7 and LEVEL above 1, so level-1 folders are excluded. A null
     * cursor yields 0.
     */
    public static int countNotes() {
        int result = 0;
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION_ID,
                "STATUS > ? AND LEVEL > ?", new String[]{
                        String.valueOf(-7),
                        String.valueOf(1)}, null);
        if (null != cursor) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }


    /**
     * Always asks checkLoginState to show the notification.
     */
    public static boolean isLoggedIn() {
        return checkLoginState(true);
    }

    /**
     * The result is true exactly when canAddNote() returns true, and only then is the no-space
     * notification shown if shouldNotify is set.
     */
    public static boolean checkLoginState(boolean shouldNotify) {
        boolean loggedIn = false;
        if (AppPreferences.getInstance().canAddNote()) {
            if (shouldNotify) {
                NotificationHelper.showNoSpaceNotification();
            }
            loggedIn = true;
        }
        return loggedIn;
    }

    /**
     * Returns -7 as a sentinel without writing when the gate is true; otherwise returns the
     * provider's inserted-row count.
     */
    public static int bulkInsertNotes(ContentValues[] valuesArray) {
        if (isLoggedIn()) {
            return -7;
        }
        return AndroidApplication.getInstance().getContentResolver().bulkInsert(NoteContentProvider.CONTENT_URI, valuesArray);
    }

    public static long insertNoteGetId(ContentValues values) {
        return insertNoteGetId(values, true);
    }

    /**
     * Returns -7L when the gate blocks the insert; otherwise parses the id from the first path
     * segment of the new row's URI, as insertPasscode does.
     */
    public static long insertNoteGetId(ContentValues values, boolean shouldCheckStorage) {
        if (shouldCheckStorage && isLoggedIn()) {
            return -7L;
        }
        Uri createdUri = AndroidApplication.getInstance().getContentResolver().insert(
                NoteContentProvider.CONTENT_URI, values);
        return Long.valueOf(createdUri.getPathSegments().get(0));
    }

    public static int updateNote(long id, ContentValues values) {
        return AndroidApplication.getInstance().getContentResolver().update(
                ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, id),
                values, null, null);
    }

    /**
     * Returns the first row with the exact content under the given parent object id and STATUS
     * above -7, or null. The cursor is closed on both paths.
     */
    public static LocalNote findNoteByContent(String content, String parentObjectId) {
        LocalNote note = null;
        Cursor cursor = AndroidApplication.getInstance().getApplicationContext().getContentResolver().query(
                NoteContentProvider.CONTENT_URI, LocalNote.NOTE_PROJECTION,
                "CONTENT = ? and PARENT_OBJECT_ID = ? and STATUS > ?",
                new String[]{content, parentObjectId, String.valueOf(-7)}, null);
        if (null != cursor && cursor.moveToFirst()) {
            note = NoteUtil.noteFromCursor(cursor);
            cursor.close();
        } else {
            if (null != cursor) {
                cursor.close();
            }
        }
        return note;
    }


    /**
     * Each Long[] entry becomes one update operation whose selection ORs its ids. Every matched
     * row gets the target folder as parent, a level one below the folder, flag operation 0x10, a
     * fresh MODIFIED and DIRTY 1. All operations go to the note provider authority in a single
     * applyBatch.
     */
    public static void batchMoveNotes(long toFolderId, String toFolderObjectId, int toFolderLevel, List<Long[]> noteIds) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Long[] entry : noteIds) {
            StringBuilder whereClause = new StringBuilder();
            String[] selectionArgs = new String[entry.length];
            for (int i = 0; i < entry.length; i++) {
                selectionArgs[i] = String.valueOf(entry[i]);
                // Each id adds a trailing " OR ". For entry {4, 9} this gives "_id = ? OR _id = ?
                // OR ", trimmed below to "_id = ? OR _id = ?" with args ["4", "9"].
                whereClause.append("_id").append(" = ?").append(" OR ");
            }
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(NoteContentProvider.CONTENT_URI)
                    .withValue("PARENT_ID", toFolderId)
                    .withValue("PARENT_OBJECT_ID", toFolderObjectId)
                    .withValue("LEVEL", toFolderLevel + 1)
                    .withValue("KEY_FLAG_OP", 0x10)
                    .withValue("MODIFIED", System.currentTimeMillis())
                    .withValue("DIRTY", 1)
                    .withSelection(AppUtil.substringBeforeLast(whereClause.toString(), " OR "), selectionArgs)
                    .build();
            operations.add(operation);
        }
        // Both failures are only logged, so the caller gets no signal that the move did not
        // happen.
        try {
            AndroidApplication.getInstance().getContentResolver()
                    .applyBatch("any.copy.io.note.provider", operations);
        } catch (RemoteException e) {
            Logger.logVerbose("DaoUtil", "batchMoveNote::: RemoteException:" + e.getMessage());
        } catch (OperationApplicationException e) {
            Logger.logVerbose("DaoUtil", "batchMoveNote::: OperationApplicationException:" + e.getMessage());
        }
    }

    /**
     * Returns -1 for a null or empty id array. Otherwise it inserts a new note under the given
     * parent, one level below it, and leaves the source notes untouched.
     */
    public static long createMergedNote(long parentId, String parentObjectId, int parentLevel, Long[] noteIds, boolean shouldEncrypt) {
        long id = -1;
        if (null == noteIds || noteIds.length == 0) {
            return id;
        }
        StringBuilder contentBuilder = new StringBuilder();
        // Skips empty or missing contents and ends every kept piece with a newline. Contents "a",
        // "" and "b" give "a\nb\n".
        for (Long entry : noteIds) {
            String content = getContentById(entry);
            if (!TextUtils.isEmpty(content)) {
                contentBuilder.append(content).append("\n");
            }
        }
        // The title fills the merge template's "title" placeholder with the title of the first id
        // only.
        String title = MessageBuilder.from(AndroidApplication.getInstance().getString(R.string.merge_note_title_template))
                .put("title", getTitleById(noteIds[0])).format();
        ContentValues values = NoteUtil.newNoteValues(
                title,
                contentBuilder.toString(), parentObjectId,
                shouldEncrypt ? 2 : 1,
                parentLevel + 1, 2, parentId);
        values.put("KEY_FLAG_OP", 0x110);
        // Bypasses the login gate, so a merge is written even when other inserts would be refused.
        id = insertNoteGetId(values, false);
        return id;
    }

    /**
     * Uses the same OR selection per entry as batchMoveNotes, but rows are kept and set to STATUS
     * -7 with DIRTY 1 instead of being removed. Batch failures are only logged.
     */
    public static void batchDeleteNotes(List<Long[]> noteIds) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Long[] entry : noteIds) {
            StringBuilder whereClause = new StringBuilder();
            String[] selectionArgs = new String[entry.length];
            for (int i = 0; i < entry.length; i++) {
                selectionArgs[i] = String.valueOf(entry[i]);
                whereClause.append("_id").append(" = ?").append(" OR ");
            }
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(NoteContentProvider.CONTENT_URI)
                    .withValue("STATUS", -7)
                    .withValue("KEY_FLAG_OP", 0x10)
                    .withValue("MODIFIED", System.currentTimeMillis())
                    .withValue("DIRTY", 1)
                    .withSelection(AppUtil.substringBeforeLast(whereClause.toString(), " OR "), selectionArgs)
                    .build();
            operations.add(operation);
        }
        try {
            AndroidApplication.getInstance().getContentResolver()
                    .applyBatch("any.copy.io.note.provider", operations);
        } catch (RemoteException e) {
            Logger.logVerbose("DaoUtil", "batchMoveNote::: RemoteException:" + e.getMessage());
        } catch (OperationApplicationException e) {
            Logger.logVerbose("DaoUtil", "batchMoveNote::: OperationApplicationException:" + e.getMessage());
        }
    }

    /**
     * Updates every row carrying this object id, not just the newest one.
     */
    public static int updateNoteByObjectId(String objectId, ContentValues values) {
        return AndroidApplication.getInstance().getContentResolver().update(NoteContentProvider.CONTENT_URI,
                values, "OBJECT_ID = ?", new String[]{objectId});
    }

    /**
     * Records usage, prepares the text, copies it, then may send the app to the background and may
     * show a prompt.
     */
    public static void copyNote(long noteId, int frequency, String triggerText, String content, int type, Activity activity, boolean keepOpen) {
        recordNoteUsage(noteId, frequency);
        // Content of type 2 is copied verbatim; any other type is passed through AppUtil.formatNow
        // with the trigger text first.
        if (!AppUtil.isSameInteger(type, 2)) {
            content = AppUtil.formatNow(triggerText, content);
        }
        copyToClipboard(content);
        // The task is moved back only when keepOpen is false and the keep-app-after-copy
        // preference is off, which is its default.
        if (!keepOpen && !AppPreferences.getInstance().getBooleanOrDefault(AndroidApplication.getInstance().getString(R.string.pref_key_keep_app_after_copy), false)) {
            activity.moveTaskToBack(true);
        }
        if (AppState.isOnAction()) {
            EventTracker.maybePrompt(activity, "exit_app_on_copy");
        }
    }

    /**
     * Content of 100 or more characters is cut to its first 99 plus "...". For example, 150
     * characters become a 102-character preview.
     */
    private static void showCopiedToast(String content) {
        String originContent = AndroidApplication.getInstance().getString(R.string.copied);
        String noteContent = content;
        if (content.length() >= 100) {
            noteContent = content.substring(0, 99) + "...";
        }
        String toastMessage = MessageBuilder.from(originContent).put("note", noteContent).format();
        Toast.makeText(AndroidApplication.getInstance(), toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * The text is handed to PasscodeManager as the last clip before it reaches the system
     * clipboard, then the toast is shown.
     */
    public static void copyToClipboard(String content) {
        PasscodeManager.getInstance().setLastClip(content);
        AppUtil.copyToClipboard(AndroidApplication.getInstance(), content);
        showCopiedToast(content);
    }

    /**
     * Defaults keepOpen to false, so only the preference can keep the app in front.
     */
    public static void copyNote(long noteId, int frequency, String triggerText, String content, int type, Activity activity) {
        copyNote(noteId, frequency, triggerText, content, type, activity, false);
    }

    /**
     * Stores frequency + 1, so the caller passes the current count. It also updates LAST_USED but
     * leaves DIRTY and MODIFIED as they are.
     */
    public static void recordNoteUsage(long noteId, int frequency) {
        ContentValues values = new ContentValues();
        values.put("_id", noteId);
        values.put("FREQUENCY", frequency + 1);
        values.put("LAST_USED", System.currentTimeMillis());
        values.put("KEY_FLAG_OP", 0x10);
        Uri uri = ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId);
        AndroidApplication.getInstance().getContentResolver().update(uri, values, null, null);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryNotes(String where, String[] args, String orderBy) {
        return AndroidApplication.getInstance().getContentResolver().query(NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION, where, args, orderBy);
    }

    /**
     * Deletes every row in the note, search history and code providers with no selection.
     */
    public static void clearDatabase() {
        AndroidApplication.getInstance().getContentResolver().delete(NoteContentProvider.CONTENT_URI, null, null);
        AndroidApplication.getInstance().getContentResolver().delete(SearchHistoryContentProvider.CONTENT_URI, null, null);
        AndroidApplication.getInstance().getContentResolver().delete(CodeContentProvider.CONTENT_URI, null, null);
        Logger.logVerbose("DaoUtil", "::Database cleared");
    }

    /**
     * When several rows share the object id, the one with the latest MODIFIED wins.
     */
    public static LocalNote findNoteByObjectId(String objectId) {
        Cursor cursor = DaoUtil.queryNotes("OBJECT_ID = ?", new String[]{objectId},
                "MODIFIED DESC");
        LocalNote note = null;
        if (null != cursor && cursor.moveToFirst()) {
            note = NoteUtil.noteFromCursor(cursor);
            cursor.close();
        } else {
            if (null != cursor) {
                cursor.close();
            }
        }
        return note;
    }

    /**
     * Returns null when the row is missing or its OBJECT_ID is null.
     */
    public static String getObjectIdById(long id) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, id),
                new String[]{"OBJECT_ID"},
                null, null, null);
        String objectId = null;
        if (null != cursor && cursor.moveToFirst()) {
            objectId = cursor.getString(cursor.getColumnIndex("OBJECT_ID"));
            cursor.close();
        } else {
            if (null != cursor) {
                cursor.close();
            }
        }
        return objectId;
    }

    /**
     * Matches a server note to a local row by object id. A new note is inserted unless its status
     * is -7. A known note is deleted locally when the status is -7 and overwritten otherwise. Only
     * the insert path returns a real id; every other path returns -7L.
     */
    public static long syncRemoteNote(ParseNote remoteNote) {
        long insertResult = -7L;
        LocalNote noteExisting = findNoteByObjectId(remoteNote.getObjectId());
        if (null == noteExisting) {
            if (remoteNote.getInt("status") != -7) {
                ContentValues values = NoteUtil.toContentValues(remoteNote);
                insertResult = DaoUtil.insertNoteGetId(values, false);
                // A newly inserted folder (type 1) gives its local id to rows already pointing at
                // its object id.
                if (remoteNote.getType() == 1) {
                    DaoUtil.updateParentId(insertResult, remoteNote.getObjectId());
                }
            } else {
                Logger.logInfo("DaoUtil", ":::onNoteUpdate:ignored deleted note:objectId:" + remoteNote.getObjectId() + ",title: " + remoteNote.getString("title"));
            }
        } else {
            if (remoteNote.getInt("status") == -7) {
                // Deletes only the matched row; children keep their rows.
                DaoUtil.deleteNote(noteExisting.getId());
            } else {
                ContentValues values = NoteUtil.toContentValues(remoteNote);
                updateNoteByObjectId(remoteNote.getObjectId(), values);
            }
        }
        return insertResult;
    }

    /**
     * True when another row (different _id) under the same parent object has the trimmed content
     * and STATUS above -7. The stored content is compared exactly, so stored text with surrounding
     * spaces does not match.
     */
    public static boolean hasDuplicateNote(String content, String parentObjectId, Long noteId) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                NoteContentProvider.CONTENT_URI, LocalNote.NOTE_PROJECTION,
                "CONTENT = ? and PARENT_OBJECT_ID = ? and _id != ? and STATUS > ?",
                new String[]{content.trim(), parentObjectId, String.valueOf(noteId), String.valueOf(-7)}, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Searches under the folder whose id AppPreferences holds as the clipboard id, using the
     * trimmed content and STATUS above -7. It returns the first match or null.
     */
    public static LocalNote findRootNoteByContent(String content) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                NoteContentProvider.CONTENT_URI, LocalNote.NOTE_PROJECTION,
                "CONTENT = ? and PARENT_ID = ? and STATUS > ?", new String[]{content.trim(),
                        String.valueOf(AppPreferences.getInstance().getClipboardId()), String.valueOf(-7)}, null);
        LocalNote note = cursor.moveToFirst() ? NoteUtil.noteFromCursor(cursor) : null;
        cursor.close();
        return note;
    }

    /**
     * Same reconciliation as syncRemoteNote, but it builds values from a LocalNote with
     * toLocalUpdateValues. When a known folder (type 1) arrives with status -7, its direct
     * children are deleted with it.
     */
    public static long syncLocalNote(LocalNote localNote) {
        long insertResult = -7L;
        LocalNote existingNote = DaoUtil.findNoteByObjectId(localNote.getObjectId());
        if (existingNote == null) {
            if (localNote.getStatus() != -7) {
                ContentValues insertValues = NoteUtil.toLocalUpdateValues(localNote);
                insertResult = DaoUtil.insertNoteGetId(insertValues, false);
                if (localNote.getType() == 1) {
                    DaoUtil.updateParentId(insertResult, localNote.getObjectId());
                }
            } else {
                Logger.logInfo("DaoUtil", ":::onNoteUpdate:ignored note that has been deleted :" + localNote.getTitle());
            }
        } else {
            if (localNote.getStatus() == -7) {
                if (localNote.getType() != 1) {
                    DaoUtil.deleteNote(existingNote.getId());
                } else {
                    DaoUtil.deleteNoteAndChildren(existingNote.getId());
                }
            } else {
                ContentValues updateValues = NoteUtil.toLocalUpdateValues(localNote);
                DaoUtil.updateNoteByObjectId(localNote.getObjectId(), updateValues);
            }
        }
        return insertResult;
    }

    /**
     * Sets PARENT_ID on every row with STATUS above -7 whose PARENT_OBJECT_ID equals the given
     * object id. This is how rows written before their folder's local id existed get linked.
     */
    public static int updateParentId(Long parentId, String parentObjectId) {
        ContentValues values = new ContentValues();
        values.put("PARENT_ID", parentId);
        return AndroidApplication.getInstance().getContentResolver().update(NoteContentProvider.CONTENT_URI, values,
                "STATUS > ? AND PARENT_OBJECT_ID = ?",
                new String[]{String.valueOf(-7), parentObjectId});
    }

    /**
     * The reverse link: fills PARENT_OBJECT_ID on rows with STATUS above -7 whose PARENT_ID
     * matches.
     */
    public static int updateParentObjectId(Long parentId, String parentObjectId) {
        ContentValues values = new ContentValues();
        values.put("PARENT_OBJECT_ID", parentObjectId);
        return AndroidApplication.getInstance().getContentResolver().update(NoteContentProvider.CONTENT_URI, values,
                "STATUS > ? AND PARENT_ID = ?",
                new String[]{String.valueOf(-7), String.valueOf(parentId)});
    }

    /**
     * Collects OBJECT_ID for rows with STATUS above -7 and LEVEL above 1. Rows without an object
     * id add null entries. The loop reads until isAfterLast, which is the same stopping point as a
     * plain moveToNext loop.
     */
    public static List<String> getAllObjectIds() {
        List<String> noteObjectIds = new ArrayList<String>();
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                NoteContentProvider.CONTENT_URI,
                new String[]{"OBJECT_ID"},
                "STATUS > ? AND LEVEL > ?",
                new String[]{String.valueOf(-7), String.valueOf(1)}, null);
        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isAfterLast()) {
                    String objectId = cursor.getString(cursor.getColumnIndex("OBJECT_ID"));
                    noteObjectIds.add(objectId);
                    cursor.moveToNext();
                } else {
                    break;
                }
            } while (true);
        }
        cursor.close();
        return noteObjectIds;
    }

    /**
     * Returns the first matching _id, or -7L when none matches.
     */
    public static long getIdByObjectId(String objectId) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(NoteContentProvider.CONTENT_URI,
                new String[]{"_id"}, "OBJECT_ID = ?", new String[]{objectId}, null);
        long id = -7L;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return id;
    }

    /**
     * The result holds the CONTENT column despite its variable name. It is null when the row or
     * the cursor is missing.
     */
    public static String getContentById(long noteId) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId),
                LocalNote.NOTE_PROJECTION_CONTENT, null, null, null);
        String title = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("CONTENT"));
            }
            cursor.close();
        }
        return title;
    }

    public static String getTitleById(long noteId) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId),
                LocalNote.NOTE_PROJECTION_TITLE, null, null, null);
        String title = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = NoteCursorHelper.getTitle(cursor);
            }
            cursor.close();
        }
        return title;
    }

    /**
     * Returns the title only when the LOCK column is non-empty, so a non-null result means the
     * note is locked.
     */
    public static String getLockedTitleById(long noteId) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId),
                LocalNote.NOTE_PROJECTION_LOCK_TITLE, null, null, null);
        String title = null;
        if (cursor != null) {
            if (cursor.moveToFirst() && !TextUtils.isEmpty(NoteCursorHelper.getLock(cursor))) {
                title = NoteCursorHelper.getTitle(cursor);
            }
            cursor.close();
        }
        return title;
    }

    /**
     * Unlike getContentById, it does not check the cursor for null.
     */
    public static String getContentByObjectId(String id) {
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(NoteContentProvider.CONTENT_URI,
                new String[]{"CONTENT"}, "OBJECT_ID = ?", new String[]{id}, null);
        String content = null;
        if (cursor.moveToFirst()) {
            content = cursor.getString(cursor.getColumnIndex("CONTENT"));
        }
        cursor.close();
        return content;
    }

    /**
     * Maps object id to local id for folders (TYPE 1) with STATUS above -7, skipping empty object
     * ids. If two folders share an object id, the later row overwrites the earlier one.
     */
    public static Map<String, Long> getObjectIdToIdMap() {
        Map<String, Long> objectIdMap = new HashMap<String, Long>();
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(
                NoteContentProvider.CONTENT_URI,
                new String[]{"_id",
                        "OBJECT_ID"},
                "STATUS > ? AND TYPE = ?",
                new String[]{String.valueOf(-7),
                        String.valueOf(1)}, null);
        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isAfterLast()) {
                    String objectId = cursor.getString(cursor.getColumnIndex("OBJECT_ID"));
                    if (!TextUtils.isEmpty(objectId)) {
                        objectIdMap.put(objectId, cursor.getLong(cursor.getColumnIndex("_id")));
                    }
                    cursor.moveToNext();
                } else {
                    break;
                }
            } while (true);
        }
        cursor.close();
        return objectIdMap;
    }

    /**
     * A non-empty lock is stored encrypted with the hashed app key; a null or empty lock clears
     * the column to NULL. Every updated row gets DIRTY 1, a fresh MODIFIED and the fixed FLAG
     * value. With includeChildren, direct children are updated too.
     */
    public static int updateLock(long noteId, String lock, boolean includeChildren) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("MODIFIED", System.currentTimeMillis());
        if (!TextUtils.isEmpty(lock)) {
            updateValues.put("LOCK", CryptoManager.getInstance().encrypt(lock, AppUtil.getHashedKey()));
        } else {
            updateValues.putNull("LOCK");
        }
        updateValues.put("DIRTY", 1);
        updateValues.put("FLAG", 286331153);
        if (includeChildren) {
            return AndroidApplication.getInstance().getContentResolver().update(NoteContentProvider.CONTENT_URI, updateValues,
                    "_id = ? OR PARENT_ID = ?", new String[]{String.valueOf(noteId), String.valueOf(noteId)});
        } else {
            return AndroidApplication.getInstance().getContentResolver().update(
                    ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId), updateValues, null, null);
        }
    }

    public static List<LocalNote> loadNoteList() {
        List<LocalNote> notes = new ArrayList<LocalNote>();
        // Rows whose title is already in the list are skipped, so only the first row for each
        // title is kept.
        Cursor cursor = NoteLoaderFactory.queryLevelOneCursor();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isAfterLast()) {
                        LocalNote note = NoteUtil.noteFromCursor(cursor);
                        if (!containsTitle(notes, note)) {
                            notes.add(note);
                        }
                        cursor.moveToNext();
                    } else {
                        break;
                    }

                } while (true);
                // With exactly three tabs, the two swaps turn [A, B, C] into [C, B, A] and then
                // [C, A, B], moving the last tab to the front. Any other count is left as loaded.
                if (AppPreferences.getInstance().isFavoriteTabFirst()) {
                    if (notes.size() == 3) {
                        Collections.swap(notes, 0, 2);
                        Collections.swap(notes, 1, 2);
                    }
                }
            }

            cursor.close();
        }
        return notes;
    }

    /**
     * Linear scan using String.equals on the titles of notes already in the list.
     */
    private static boolean containsTitle(List<LocalNote> notes, LocalNote checkNote) {
        for (LocalNote note : notes) {
            if (note.getTitle().equals(checkNote.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns ids of folders (TYPE 1) at LEVEL 2 with STATUS above -7.
     */
    public static List<Long> getNoteIds() {
        List<Long> noteIds = new ArrayList<Long>();
        Cursor cursor = AndroidApplication.getInstance().getContentResolver().query(NoteContentProvider.CONTENT_URI,
                new String[]{"_id"},
                "STATUS > ? AND LEVEL = ? AND TYPE = ? ",
                new String[]{String.valueOf(-7),
                        String.valueOf(2),
                        String.valueOf(1)}, null);

        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isAfterLast()) {
                    long noteId = NoteCursorHelper.getId(cursor);
                    noteIds.add(noteId);
                    cursor.moveToNext();
                } else {
                    break;
                }
            } while (true);
        }
        cursor.close();
        return noteIds;
    }

    /**
     * Removes the existing root folders first, then inserts one level-1 folder per configured name
     * under parent object id "root" with parent id -7L. Each folder uses its array index as
     * OBJECT_ID, so the names become "0", "1" and so on, with DIRTY 2 and FLAG 256.
     */
    public static void initDefaultFolders() {
        deleteDefaultFolders();
        String[] folderNames = AndroidApplication.getInstance().getResources().getStringArray(R.array.folder_name_init);
        for (int i = 0; i < folderNames.length; i++) {
            int frequency;
            int status;
            // Favorite gets frequency 0 and status 2, clipboard gets frequency 1 and status 1, and
            // every other name gets frequency 2 and status 1.
            if (TextUtils.equals(folderNames[i], AndroidApplication.getInstance().getString(R.string.category_favorite))) {
                frequency = 0;
                status = 2;
            } else if (TextUtils.equals(folderNames[i], AndroidApplication.getInstance().getString(R.string.category_clipboard))) {
                frequency = 1;
                status = 1;
            } else {
                frequency = 2;
                status = 1;
            }
            final ContentValues values = NoteUtil.newNoteValues(
                    folderNames[i],
                    folderNames[i],
                    "root",
                    status,
                    1,
                    1,
                    -7L);
            values.put("DIRTY", 2);
            values.put("OBJECT_ID", String.valueOf(i));
            values.put("FREQUENCY", frequency);
            values.put("FLAG", 256);
            // Bypasses the login gate, so the folders are always written.
            long id = insertNoteGetId(values, false);
            // Setup is chosen by position: the second entry becomes the default folder whatever
            // its name is.
            if (i == 1) {
                initFolderData(folderNames[i], i, id);
            }
        }
    }

    /**
     * Saves the folder's id, its object id (the index as a string) and level 1 into the current,
     * wild and import preference slots, then seeds welcome notes into it.
     */
    private static void initFolderData(String clipboardName, int folderIndex, long id) {
        AppPreferences.getInstance().setClipboardId(id);
        AppPreferences.getInstance().setParentId(id);
        AppPreferences.getInstance().setParentObjectId(String.valueOf(folderIndex));
        AppPreferences.getInstance().setClipboardObjectId(String.valueOf(folderIndex));
        AppPreferences.getInstance().setLevel(1);
        AppPreferences.getInstance().setParentName(clipboardName);
        AppPreferences.getInstance().setParentIdWild(id);
        AppPreferences.getInstance().setParentObjectIdWild(String.valueOf(folderIndex));
        AppPreferences.getInstance().setParentLevelWild(1);
        AppPreferences.getInstance().setParentIdImport(id);
        AppPreferences.getInstance().setParentObjectIdImport(String.valueOf(folderIndex));
        AppPreferences.getInstance().setParentLevelImport(1);
        initWelcomeNotes(id, 1, String.valueOf(folderIndex));
    }

    private static void initWelcomeNotes(long parentId, int parentLevel, String parentObjectId) {
        // No welcome notes are created when the current Parse user has a non-empty inviteCode.
        if (!TextUtils.isEmpty(ParseUser.getCurrentUser().getString("inviteCode"))) {
            return;
        }
        String[] titles = AndroidApplication.getInstance().getResources().getStringArray(R.array.init_notes);
        String[] details = AndroidApplication.getInstance().getResources().getStringArray(R.array.init_notes_detail);
        ContentValues[] contentValuesArray = new ContentValues[titles.length];
        // Titles and details are paired by index, so the details array must be at least as long as
        // the titles array.
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];
            String content = details[i];
            contentValuesArray[i] = NoteUtil.newNoteValues(
                    title,
                    content,
                    parentObjectId,
                    2,
                    parentLevel + 1,
                    2,
                    parentId);
            contentValuesArray[i].put("KEY_FLAG_OP", 0x10);
        }
        // Goes through the login gate, unlike the folder inserts that run before it.
        bulkInsertNotes(contentValuesArray);
    }

    /**
     * Matches only rows with STATUS above -7, LEVEL 1 and parent object id "root".
     */
    private static int deleteDefaultFolders() {
        return AndroidApplication.getInstance().getContentResolver().delete(NoteContentProvider.CONTENT_URI,
                "STATUS > ? AND LEVEL = ? AND PARENT_OBJECT_ID = ? ",
                new String[]{String.valueOf(-7), String.valueOf(1), "root"});
    }

    /**
     * Moves every row with STATUS -5 to STATUS -7 with DIRTY 1 and flag operation 0, then clears
     * the preference flag and returns the number of rows changed.
     */
    public static int resetFailedUploads() {
        ContentValues values = new ContentValues();
        values.put("KEY_FLAG_OP", 0);
        values.put("STATUS", -7);
        values.put("DIRTY", 1);
        int c = AndroidApplication.getInstance().getContentResolver().update(NoteContentProvider.CONTENT_URI,
                values, "STATUS = ? ", new String[]{String.valueOf(-5)});
        AppPreferences.getInstance().unmarkNotesToBeDeleted();
        return c;
    }

    /**
     * Deletes the rows whose CONTENT is NULL or an empty string.
     */
    public static int deleteEmptyNotes() {
        // No STATUS or LEVEL filter applies, so any row with empty content is removed. Default
        // folders survive because their CONTENT is their name.
        return AndroidApplication.getInstance().getContentResolver().delete(
                NoteContentProvider.CONTENT_URI,
                "CONTENT IS NULL OR CONTENT = ?",
                new String[]{""});
    }

}
