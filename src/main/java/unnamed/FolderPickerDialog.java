/*
 * Dialog that lists note folders in an expandable list and reports the tapped folder to a
 * FolderPickerCallback. newInstance stores the title and the preselected folder id as arguments,
 * and onCreate reads them back. onViewCreated builds FolderListAdapter with no cursor, wires group
 * and child clicks, then starts loader 6; onFoldersLoaded hands the cursor to the adapter and
 * expands every group. A click reads the row's id, object id, title and level through
 * NoteCursorHelper, passes them with the stored selection to the callback, and closes the dialog.
 */
package unnamed;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import any.copy.io.R;

public class FolderPickerDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private String title;
    private ExpandableListView folderList;
    private FolderListAdapter folderAdapter;
    private long selectedFolderId;
    /**
     * Passed unchanged as the selection argument of onFolderSelected; set only through
     * setSelection.
     */
    private Long[] selection;
    /**
     * Without a listener a click still closes the dialog but reports nothing, so set it before the
     * user can tap.
     */
    private FolderPickerCallback listener;

    public static FolderPickerDialog newInstance(String title, long selectedFolderId) {
        FolderPickerDialog dialog = new FolderPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("select_note_folder_id", selectedFolderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        selectedFolderId = getArguments().getLong("select_note_folder_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(title);
        ExpandableListView view = (ExpandableListView) inflater.inflate(R.layout.note_folder_list_dialog,  container);
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        folderList = (ExpandableListView) view;
        folderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        folderList.setGroupIndicator(null);
        // The adapter starts with a null cursor and gets real data in onFoldersLoaded;
        // selectedFolderId from the arguments is handed to it here.
        folderAdapter = new FolderListAdapter(null, getActivity(), selectedFolderId);
        folderList.setAdapter(folderAdapter);
        folderList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Cursor c = folderAdapter.getGroup(groupPosition);
                FolderPickerDialog.this.notifySelected(NoteCursorHelper.getId(c), NoteCursorHelper.getObjectId(c), NoteCursorHelper.getTitle(c), NoteCursorHelper.getLevel(c), NoteCursorHelper.getTitle(c));
                FolderPickerDialog.this.dismiss();
                // Returning true consumes the click, so tapping a group selects that folder
                // instead of toggling its expansion.
                return true;
            }
        });

        folderList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Cursor c = folderAdapter.getChild(groupPosition, childPosition);
                // A child click dismisses before notifying, the reverse of a group click; the
                // callback receives the same fields either way.
                FolderPickerDialog.this.dismiss();
                FolderPickerDialog.this.notifySelected(NoteCursorHelper.getId(c), NoteCursorHelper.getObjectId(c), NoteCursorHelper.getTitle(c), NoteCursorHelper.getLevel(c), NoteCursorHelper.getTitle(c));
                return true;
            }
        });
        loadFolders();
    }


    private void notifySelected(long id, String objectId, String title, int level, String label) {
        if (listener != null) {
            listener.onFolderSelected(id, objectId, title, level, selection);
        }
    }

    private void loadFolders() {
        Loader loader = getLoaderManager().getLoader(6);
        // A missing or reset loader is created with initLoader, otherwise restartLoader makes the
        // folders get queried again.
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(6, null, FolderPickerDialog.this);
        } else {
            getLoaderManager().restartLoader(6, null, FolderPickerDialog.this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return NoteLoaderFactory.createFrequencyLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        onFoldersLoaded(cursorLoader, cursor);
    }

    public void onFoldersLoaded(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 6:
                folderAdapter.setGroupCursor(cursor);
                // Every group is expanded after each load so child folders show without extra
                // taps.
                expandAll();
                break;
        }
    }

    private void expandAll() {
        for (int i = 0; i < folderAdapter.getGroupCount(); i++) {
            folderList.expandGroup(i);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        switch (id) {
            case 6:
                // Clearing the group cursor empties the list; any other loader id is taken as a
                // group position whose children cursor is cleared, and a NullPointerException from
                // an expired adapter is logged and ignored.
                folderAdapter.setGroupCursor(null);
                break;
            default:
                try {
                    folderAdapter.setChildrenCursor(id, null);
                } catch (NullPointerException e) {
                    Logger.logWarning("TAG", "Adapter expired, try again on the next query: "
                            + e.getMessage());
                }
                break;
        }
    }

    /**
     * Sets the selection array and the listener together; setListener replaces only the listener.
     */
    public void setSelection(Long[] selection, FolderPickerCallback listener) {
        this.selection = selection;
        this.listener = listener;
    }

    public void setListener(FolderPickerCallback listener) {
        this.listener = listener;
    }

    public static interface FolderPickerCallback {
        public void onFolderSelected(long id, String objectId, String title, int level, Long[] selection);
    }
}
