/*
 * Backs a list of earlier searches with a cursor. newView inflates the platform's one-line list
 * layout for each row, and bindView fills that layout's text1 view from the row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * One row per saved search, showing its "suggestion" column.
 */
public class SearchHistoryAdapter extends CursorAdapter {

    public SearchHistoryAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    /**
     * Looks the column up by name on every bind, so the cursor only needs a column called
     * "suggestion", in any position.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(cursor.getString(cursor.getColumnIndex("suggestion")));
    }
}
