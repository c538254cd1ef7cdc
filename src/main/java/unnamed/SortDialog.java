/*
 * Dialog offering eight sort choices: modified time, title, frequency and last used, each
 * ascending or descending. A tap dismisses the dialog, stores the tapped view's id under
 * "SORT_INDEX" and reports the column name and direction to SortCallback. The next time the dialog
 * opens, the stored id selects which option is highlighted, with modified descending as the
 * default.
 */
package unnamed;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import any.copy.io.R;

public class SortDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set through setSortListener; onClick calls it without checking, so it has to be set before
     * the dialog is shown.
     */
    private SortCallback listener;

    public interface SortCallback {

        void onSort(String orderBy, boolean ascending);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sort_dialog, container);
        rootView.findViewById(R.id.modified_desc).setOnClickListener(this);
        rootView.findViewById(R.id.modified_asc).setOnClickListener(this);
        rootView.findViewById(R.id.title_desc).setOnClickListener(this);
        rootView.findViewById(R.id.title_asc).setOnClickListener(this);
        rootView.findViewById(R.id.frequency_desc).setOnClickListener(this);
        rootView.findViewById(R.id.frequency_asc).setOnClickListener(this);
        rootView.findViewById(R.id.last_used_desc).setOnClickListener(this);
        rootView.findViewById(R.id.last_used_asc).setOnClickListener(this);
        highlightSortOption(rootView);
        getDialog().setTitle(R.string.sort);
        return rootView;
    }

    /**
     * The preference holds a view id; the default modified_desc is highlighted when none is stored
     * or this layout lacks the stored one (an id of an earlier build).
     */
    private void highlightSortOption(View rootView) {
        int sortId = AppPreferences.getInstance().getIntOrDefault("SORT_INDEX", R.id.modified_desc);
        View option = rootView.findViewById(sortId);
        (option != null ? option : rootView.findViewById(R.id.modified_desc)).setBackgroundResource(R.drawable.popupbox_content_selected);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setSortListener(SortCallback sortListener) {
        this.listener = sortListener;
    }

    @Override
    public void onClick(View view) {
        // Dismissal and saving happen before the switch, so the clicked view's id is stored even
        // when no case matches it.
        dismiss();
        AppPreferences.getInstance().putInt("SORT_INDEX", view.getId());
        switch (view.getId()) {
            case R.id.modified_asc:
                listener.onSort("MODIFIED", true);
                break;
            case R.id.modified_desc:
                listener.onSort("MODIFIED", false);
                break;
            case R.id.title_asc:
                listener.onSort("TITLE", true);
                break;
            case R.id.title_desc:
                listener.onSort("TITLE", false);
                break;
            case R.id.frequency_desc:
                listener.onSort("FREQUENCY", false);
                break;
            case R.id.frequency_asc:
                listener.onSort("FREQUENCY", true);
                break;
            case R.id.last_used_desc:
                listener.onSort("LAST_USED", false);
                break;
            case R.id.last_used_asc:
                listener.onSort("LAST_USED", true);
                break;
        }
    }
}
