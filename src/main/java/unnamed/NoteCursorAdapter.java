package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import any.copy.io.R;

/**
 * Rows of the note list: folders (type 1, with a lock mark when locked), notes (type 2, title and
 * a one-line preview, a star on favorites outside the favorite tab) and date templates (type 3,
 * today's date in the template's pattern). Matches of the search query are highlighted.
 */
public class NoteCursorAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private boolean favoriteTab;
    private boolean batchMode;
    private String searchQuery;

    public NoteCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        inflater = LayoutInflater.from(context);
    }

    public void setFavoriteTab(boolean favoriteTab) {
        this.favoriteTab = favoriteTab;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    /**
     * Checked rows show through the row background's activated state, which the list sets in
     * multi-select; the rows are redrawn when the mode changes.
     */
    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
        notifyDataSetChanged();
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.item_note, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView titleView = (TextView) view.findViewById(R.id.item_title);
        final TextView contentView = (TextView) view.findViewById(R.id.item_content);
        final ImageView iconView = (ImageView) view.findViewById(R.id.item_icon);
        final int type = NoteCursorHelper.getType(cursor);
        final String title = NoteCursorHelper.getTitle(cursor);
        final String content = NoteCursorHelper.getContent(cursor);

        iconView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        if (type == 1) {
            AppUtil.bindNoteText(titleView, title, searchQuery, type, false);
            iconView.setImageResource(R.drawable.ic_folder);
            iconView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(NoteCursorHelper.getLock(cursor))) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setText(R.string.locked);
            }
        } else if (type == 3) {
            AppUtil.bindNoteText(titleView, AppUtil.formatNow(title, content), null, type, false);
            contentView.setText(title);
        } else {
            AppUtil.bindNoteText(titleView, title, searchQuery, type, false);
            AppUtil.bindHighlightedText(contentView, content, searchQuery);
            if (!favoriteTab && NoteCursorHelper.getStatus(cursor) == 2) {
                iconView.setImageResource(R.drawable.ic_action_toggle_star_on);
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }
}
