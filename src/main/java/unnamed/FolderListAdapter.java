/*
 * Builds an expandable two-level folder list. The caller supplies the group cursor of root
 * folders. For each expanded group, getChildrenCursor asks NoteContentProvider for rows with TYPE
 * 1 whose PARENT_ID is that group's id, sorted by the saved SORT_COLUMN preference. Groups and
 * children share the item_folder layout and bindFolder, so a child differs only by its wider left
 * padding.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import any.copy.io.R;

import io.any.copy.db.NoteContentProvider;
import io.any.copy.entity.LocalNote;

/**
 * Root folders as groups and their sub-folders as children. The folder whose id was passed in is
 * shown in bold.
 */
public class FolderListAdapter extends CursorTreeAdapter {

    private final Context context;
    private final long selectedFolderId;

    public FolderListAdapter(Cursor groupCursor, Context context, long selectedFolderId) {
        // Passing false as autoRequery stops the adapter from requerying its cursors on content
        // changes, so new group data arrives only when the caller supplies a cursor.
        super(groupCursor, context, false);
        this.context = context;
        this.selectedFolderId = selectedFolderId;
    }

    /**
     * Queries the live sub-folders of the group's folder; the adapter closes the cursor.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The group id is read from the row the adapter has moved groupCursor to, and each
        // selection value is passed as a string, e.g. "1", "-7" and "12" for a group with id 12.
        return context.getContentResolver().query(NoteContentProvider.CONTENT_URI,
                LocalNote.NOTE_PROJECTION,
                "TYPE = ? AND STATUS > ? AND PARENT_ID = ? ",
                new String[]{String.valueOf(1), String.valueOf(-7),
                        String.valueOf(NoteCursorHelper.getId(groupCursor))},
                AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN")));
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        bindFolder((TextView) view, cursor);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // Inflating against parent without attaching gives the row layout params from the list
        // while leaving the adapter to attach it.
        final View view = LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false);
        // Sub-folders are indented by twice the row's left padding.
        view.setPadding(view.getPaddingLeft() * 3, view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        bindFolder((TextView) view, cursor);
    }

    private void bindFolder(TextView view, Cursor cursor) {
        view.setText(NoteCursorHelper.getTitle(cursor));
        // NORMAL is set explicitly because rows are recycled: a view once bound to the selected
        // folder would otherwise stay bold when it shows another folder.
        view.setTypeface(null, NoteCursorHelper.getId(cursor) == selectedFolderId
                ? Typeface.BOLD : Typeface.NORMAL);
    }
}
