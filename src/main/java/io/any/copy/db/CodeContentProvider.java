/*
 * Exposes the CODE table of a database opened through DatabaseHelper with a key from
 * AppUtil.getDeviceSignature(), as a content provider with a directory URI and a numeric
 * single-row URI. Each insert, update and delete posts a change on the URI it was called with, and
 * query cursors watch that same URI, so loaders reload after writes. onCreate must have set the
 * helper before any other call, since every database access goes through it.
 */
package io.any.copy.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import unnamed.DatabaseHelper;
import unnamed.AppUtil;

public class CodeContentProvider extends ContentProvider {
   
    /**
     * Column names of the CODE table, published for callers building queries; the provider itself
     * never reads this array.
     */
    public static final String[] PROJECTION = {"_id", "interval", "count",
        "status", "pin", "salt"};

    public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://any.copy.io.code.provider"),
            "CODE");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Code 0 matches the whole table; code 1 matches CODE followed by a numeric id, such as
        // CODE/5.
        URI_MATCHER.addURI("any.copy.io.code.provider", "CODE", 0);
        URI_MATCHER.addURI("any.copy.io.code.provider", "CODE/#", 1);
    }

    /**
     * Both accessors pass the key from AppUtil.getDeviceSignature() on each call rather than
     * holding a database reference.
     */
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
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        switch (URI_MATCHER.match(uri)) {
        case 0:
            long id = getWritableDb().insert("CODE", null, values);
            // Returns a bare path holding the new row id, for example "/12", not a full content
            // URI; a failed insert returns -1 and so "/-1".
            result = Uri.parse("/" + id);
            notifyChange(uri);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        int matchResult = URI_MATCHER.match(uri);
        SQLiteDatabase db = getWritableDb();

        switch (matchResult) {
        case 0: {
            result = db.delete("CODE", selection, selectionArgs);
            break;
        }
        case 1: {
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                // The numeric id from a URI like CODE/5 becomes "_id=5"; a caller selection S is
                // joined with " and ", giving "_id=5 and S" with the caller's arguments.
                result = db.delete("CODE", "_id=" + id, null);
            } else {
                result = db.delete("CODE", "_id=" + id + " and " + selection,
                        selectionArgs);
            }
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies even when no row was removed.
        notifyChange(uri);

        return result;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, false);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        int matchResult = URI_MATCHER.match(uri);
        SQLiteDatabase db = getWritableDb();

        switch (matchResult) {
        case 0: {
            result = db.update("CODE", values, selection, selectionArgs);
            break;
        }
        case 1: {
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                result = db.update("CODE", values, "_id=" + id, null);
            } else {
                result = db.update("CODE", values,
                        "_id=" + id + " and " + selection, selectionArgs);
            }
            break;
        }

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // As with delete, the change is posted on the called URI whatever the row count.
        notifyChange(uri);

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
        case 0:
            queryBuilder.setTables("CODE");
            break;
        case 1:
            queryBuilder.setTables("CODE");
            // The id restriction goes into the builder's WHERE, and the builder combines the
            // caller selection with it.
            queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = getReadableDb();

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the same URI the write methods notify, so observers reload after
        // changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        String result = null;
        switch (URI_MATCHER.match(uri)) {
        case 0:
            result = "vnd.android.cursor.dir/vnd.any.copy.io.code.provider.CODE";
            break;
        case 1:
            result = "vnd.android.cursor.item/vnd.any.copy.io.code.provider.CODE";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
    }
}
