/*
 * Builds the cursor loaders and direct queries that read notes from NoteContentProvider, each a
 * different selection over STATUS, LEVEL, TYPE, PARENT_ID or FREQUENCY with bound string
 * arguments. createLoader picks one loader from the screen's flags. Every loader but the frequency
 * one sorts by the column saved under SORT_COLUMN, through AppUtil.buildSortOrder. Loaders run
 * their query through the loader framework, while queryLevelOneCursor and queryTypedIds query the
 * ContentResolver at once and hand the open cursor to the caller.
 */
package unnamed;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.any.copy.activity.AndroidApplication;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.entity.LocalNote;

/**
 * Factory methods for creating {@link android.content.CursorLoader} and {@link android.database.Cursor} instances
 */
public class NoteLoaderFactory {

    /**
     * Favorites are rows with STATUS above 1 and LEVEL above 1, with no TYPE or parent filter, so
     * they can come from any folder.
     */
    private static Loader<Cursor> createFavoriteLoader(Context context) {
        return new CursorLoader(context,
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "STATUS > ? AND LEVEL > ? ",
                new String[]{String.valueOf(1), String.valueOf(1)},
                AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN")));
    }

    /**
     * Create a {@link android.content.Loader} instance for loading text search results (if any)
     */
    public static Loader<Cursor> createSearchLoader(Context context, String searchText) {
        // Null or empty text falls back to the default TYPE 2 listing instead of running a LIKE
        // query that would match everything.
        return TextUtils.isEmpty(searchText) ? createDefaultLoader(context) : createTitleSearchLoader(context, searchText);
    }

    /**
     * Create default cursor loader for querying the current folder structure
     *
     * @return cursor loader
     */
    @NonNull
    private static CursorLoader createDefaultLoader(Context context) {
        return new CursorLoader(context,
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "STATUS > ? AND TYPE = ?",
                new String[]{String.valueOf(-7), String.valueOf(2)},
                AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN")));
    }

    /**
     * Create cursor loader for querying matched value in title and content
     *
     * @return cursor loader
     */
    @NonNull
    private static CursorLoader createTitleSearchLoader(Context context, String searchText) {
        // The text is wrapped in % so it matches anywhere in TITLE or CONTENT, e.g. abc becomes
        // %abc% in both arguments. Any % or _ inside the text also acts as a LIKE wildcard.
        return new CursorLoader(context,
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "STATUS > ? AND TYPE = ? AND (TITLE LIKE ? OR CONTENT LIKE ? )",
                new String[]{String.valueOf(-7), String.valueOf(2), "%" + searchText + "%", "%" + searchText + "%"},
                AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN")));
    }

    /**
     * Query cursor for level one folder structure
     *
     * @return level one cursor
     */
    public static Cursor queryLevelOneCursor() {
        // Runs at once with the application context, and the caller owns the returned cursor and
        // must close it. It has no STATUS filter, and it sorts by AppUtil.getSortByCreated instead
        // of the saved sort column.
        return AndroidApplication.getInstance().getContentResolver().query(NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "LEVEL = ?",
                new String[]{String.valueOf(1)},
                AppUtil.getSortByCreated());
    }

    /**
     * Create {@link android.content.CursorLoader} for querying child folders from the given folder id
     */
    private static CursorLoader createChildLoader(Context context, long id) {
        // Lists the direct children of one folder: folderId is bound as a decimal string against
        // PARENT_ID, and rows at STATUS -7 or below are left out.
        return new CursorLoader(context,
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "STATUS > ? AND PARENT_ID = ?",
                new String[]{String.valueOf(-7), String.valueOf(id)},
                AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN")));
    }

    /**
     * Create {@link CursorLoader} for querying level two folder structure from database
     *
     * @return cursor loader
     */
    @NonNull
    private static CursorLoader createLevelTwoLoader(Context context) {
        return new CursorLoader(context,
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "STATUS > ? AND LEVEL = ?",
                new String[]{String.valueOf(-7), String.valueOf(2)},
                AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN")));
    }

    /**
     * Level-two rows whose TYPE is above 1; createLoader picks this over createLevelTwoLoader when
     * displayTypedValue is true.
     */
    public static CursorLoader createTypedLoader(Context context) {
        return new CursorLoader(context,
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "STATUS > ? AND LEVEL = ? AND TYPE > ? ",
                new String[]{String.valueOf(-7), String.valueOf(2), String.valueOf(1)},
                AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN")));
    }

    /**
     * Query the ids of level two notes of type 1
     *
     * @return cursor
     */
    public static Cursor queryTypedIds(Context context) {
        // The projection holds only the id column, and a null sort order leaves the ordering to
        // the provider. TYPE must equal exactly 1, unlike createTypedLoader's TYPE above 1. The
        // caller closes the cursor.
        return context.getContentResolver().query(NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION_ID,
                "STATUS > ? AND LEVEL = ? AND TYPE = ? ",
                new String[]{String.valueOf(-7), String.valueOf(2), String.valueOf(1)}, null);
    }

    public static Loader<Cursor> createFrequencyLoader(Context context) {
        // LEVEL, STATUS, TYPE and FREQUENCY must all equal 1, and rows sort by LEVEL ascending
        // regardless of the saved sort column.
        return new CursorLoader(context,
                NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "LEVEL = ? AND STATUS = ? and TYPE = ? and FREQUENCY = ? ",
                new String[]{String.valueOf(1), String.valueOf(1), String.valueOf(1), String.valueOf(1)},
                "LEVEL ASC");
    }

    /**
     * Factory-like utility method for creating cursor loader
     */
    public static Loader<Cursor> createLoader(Context context, boolean isFavor, boolean isSearchMode, long folderId, int folderlevel, String searchText, boolean displayTypedValue) {
        // The flags are checked in order: isFavor wins over isSearchMode, and folderlevel applies
        // only when both are false. For example, false, false, level 1 and displayTypedValue true
        // give createTypedLoader; level 3 gives createChildLoader(folderId), and searchText is
        // ignored outside search mode.
        return isFavor ? createFavoriteLoader(context) :
                isSearchMode ? createSearchLoader(context, searchText) :
                        (folderlevel == 1 ? (displayTypedValue ? createTypedLoader(context) : createLevelTwoLoader(context)) :
                                createChildLoader(context, folderId));
    }
}
