/*
 * Serves the NOTE table of the encrypted database through a directory URI and a numeric single-row
 * URI, and on writes reads control entries from ContentValues to decide extra work. DIRTY equal to
 * 1 sets FLAG values and can request a backup upload, STATUS equal to -7 decrements the
 * PasscodeManager counter by the rows updated and cancels the status notification, and KEY_FLAG_OP
 * is stripped out and tested through AppUtil to gate notifications and sync. A boolean fed by
 * NoteOnViewModeEvent on the EventBus can hold back change notifications, and lifting it posts one
 * catch-up change.
 */
package io.any.copy.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.any.copy.entity.NoteOnViewModeEvent;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import de.greenrobot.event.EventBus;

import unnamed.DatabaseHelper;
import unnamed.AppUtil;
import unnamed.Logger;
import unnamed.PasscodeManager;
import unnamed.NotificationHelper;
import unnamed.BackupScheduler;

public class NoteContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://any.copy.io.note.provider"),
            "NOTE");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("any.copy.io.note.provider", "NOTE", 0);
        URI_MATCHER.addURI("any.copy.io.note.provider", "NOTE/#", 1);
    }

    protected SQLiteDatabase getReadableDb() {
        return dbHelper.getReadableDatabase(AppUtil.getDeviceSignature());
    }

    protected SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase(AppUtil.getDeviceSignature());
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        // Register for NoteOnViewModeEvent
        EventBus.getDefault().register(this);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        boolean isDirty = false;
        // Checked for null first because getAsInteger returns null when the key is absent or
        // unconvertible, and unboxing null would throw.
        if (values.getAsInteger("DIRTY") != null && values.getAsInteger("DIRTY") == 1) {
            isDirty = true;
        }

        int op = 0;
        // The op code is removed before the write so it is not stored in the row; when absent, op
        // stays 0 and is still passed to the AppUtil checks.
        if(values.containsKey("KEY_FLAG_OP")){
            op = values.getAsInteger("KEY_FLAG_OP");
            values.remove("KEY_FLAG_OP");
        }

        if (isDirty) {
            values.put("FLAG", Integer.valueOf(286331153));
        }

        switch (URI_MATCHER.match(uri)) {
        case 0:
            long id = getWritableDb().insert("NOTE", null, values);
            result = Uri.parse("/" + id);

            // Sync is requested only for dirty rows whose op passes AppUtil.lacksParentId;
            // AppUtil.lacksTitle(op) supplies the request's flag.
            if (isDirty && AppUtil.lacksParentId(op)) {
                BackupScheduler.requestUploadSync(AppUtil.lacksTitle(op));
            }
            if(AppUtil.lacksParentObjectId(op)){
                notifyChange(uri);
            }

            // Counts once per insert call on the directory URI, whatever id the insert returned.
            PasscodeManager.getInstance().incrementCounter(1);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        int matchResult = URI_MATCHER.match(uri);
        SQLiteDatabase db = getWritableDb();

        switch (matchResult) {
        case 0: {
            result = db.delete("NOTE", selection, selectionArgs);
            break;
        }
        case 1: {
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                result = db.delete("NOTE", "_id=" + id, null);
            } else {
                // Same id composition as update: "_id=7 and " followed by the caller selection.
                result = db.delete("NOTE", "_id=" + id + " and " + selection,
                        selectionArgs);
            }
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Delete always goes through notifyChange, which still honours shouldNotify.
        notifyChange(uri);

        return result;
    }

    /**
     * Starts true; while false, notifyChange only logs, so observers miss the writes until an
     * event turns it back on.
     */
    private boolean shouldNotify = true;

    public void onEvent(NoteOnViewModeEvent event){
        boolean oldStatus = shouldNotify;
        shouldNotify = event.isShouldNotify();
        // Only a false-to-true transition acts: it posts one change on CONTENT_URI to cover the
        // skipped notifications and requests an upload sync with true.
        if(!oldStatus && shouldNotify){
            notifyChange(CONTENT_URI);
            BackupScheduler.requestUploadSync(true);
        }
    }

    private void notifyChange(Uri uri) {
        if(shouldNotify){
            getContext().getContentResolver().notifyChange(uri, null, false);
        }else{
            Logger.logInfo("NoteContentProvider", ":::notifyCursorLoader:Note OnViewModeEvent, ignored notify");
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;

        boolean isDirty = false;
        if (values.getAsInteger("DIRTY") != null && values.getAsInteger("DIRTY") == 1) {
            isDirty = true;
        }

        boolean isDelete = false;
        if (values.getAsInteger("STATUS") != null
                && values.getAsInteger("STATUS") == -7) {
            isDelete = true;
        }

        int op = 0;
        if(values.containsKey("KEY_FLAG_OP")){
            op = values.getAsInteger("KEY_FLAG_OP");
            values.remove("KEY_FLAG_OP");
        }

        // For dirty writes a delete status stores a fixed FLAG value, while other dirty writes let
        // AppUtil.updateChangeFlags adjust values before the update.
        if (isDirty) {
            if (isDelete) {
                values.put("FLAG", Integer.valueOf(268435456));
            } else {
                AppUtil.updateChangeFlags(values);
            }
        }

        int matchResult = URI_MATCHER.match(uri);
        SQLiteDatabase db = getWritableDb();

        switch (matchResult) {
        case 0: {
            result = db.update("NOTE", values, selection, selectionArgs);
            break;
        }
        case 1: {
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                result = db.update("NOTE", values, "_id=" + id, null);
            } else {
                result = db.update("NOTE", values, "_id=" + id + " and " + selection,
                        selectionArgs);
            }
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Unlike delete, updates and inserts notify only when AppUtil.lacksParentObjectId(op) is
        // true, so some ops write without a change notification.
        if(AppUtil.lacksParentObjectId(op)){
            notifyChange(uri);
        }

        if (isDirty && !isDelete && AppUtil.lacksParentId(op)) {
            BackupScheduler.requestUploadSync(AppUtil.lacksTitle(op));
        } else {
            Logger.logInfo("NoteContentProvider", ":::update: ignore sending sync request: dirty=" + isDirty + ", delete=" + isDelete);
        }
        if (isDelete) {
            // Decrements by the number of rows actually updated, e.g. a directory update touching
            // 3 rows subtracts 3.
            PasscodeManager.getInstance().decrementCounter(result);
            NotificationHelper.cancelStatusNotification();
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean rawQuery = false;
        // A selection containing that subquery text is run as the entire SQL statement, so the
        // URI's id, projection and sort order are not applied and the cursor gets no notification
        // URI.
        if (selection != null && selection.contains("SELECT _id from NOTE WHERE ")) {
            rawQuery = true;
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
        case 0:
            queryBuilder.setTables("NOTE");
            break;
        case 1:
            queryBuilder.setTables("NOTE");
            queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = getReadableDb();

        Cursor cursor = null;
        if (!rawQuery) {
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            cursor = db.rawQuery(selection, selectionArgs);
        }

        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        String result = null;
        switch (URI_MATCHER.match(uri)) {
        case 0:
            result = "vnd.android.cursor.dir/vnd.any.copy.io.note.provider.NOTE";
            break;
        case 1:
            result = "vnd.android.cursor.item/vnd.any.copy.io.note.provider.NOTE";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
    }
}
