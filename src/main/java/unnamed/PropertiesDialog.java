/*
 * Dialog that shows one note's title, size, frequency and creation and modification times. The
 * caller picks the note with setNoteId or setObjectId before showing the dialog. onCreateLoader
 * then queries NoteContentProvider for that row on loader id 4. onCreateDialog builds the list
 * view, and showProperties fills it with one formatted line per property once the cursor arrives.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import any.copy.io.R;

import io.any.copy.db.NoteContentProvider;
import io.any.copy.entity.LocalNote;

import java.util.ArrayList;
import java.util.List;

public class PropertiesDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView propertiesList;
    /**
     * Used only when objectId is null; it is appended to CONTENT_URI as the row id.
     */
    private long noteId;
    private String objectId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.properties)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.note_properties, null);
        propertiesList = (ListView) view.findViewById(android.R.id.list);
        loadNote();
        builder.setView(view);
        return builder.create();
    }

    /**
     * A dialog already attached starts its load here; otherwise it has no loader manager yet, and
     * the load starts in onCreateDialog.
     */
    @Override
    public int show(@NonNull FragmentTransaction transaction, String tag) {
        if (isAdded()) {
            loadNote();
        }
        return super.show(transaction, tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadNote() {
        Loader loader = getLoaderManager().getLoader(4);
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(4, null, PropertiesDialog.this);
        } else {
            getLoaderManager().restartLoader(4, null, PropertiesDialog.this);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With a non-empty objectId the query matches OBJECT_ID = ? on the whole table instead of
        // the row id, so objectId wins when both setters were used; a new row's "" is not set.
        return TextUtils.isEmpty(objectId) ? new CursorLoader(getActivity(), ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId), LocalNote.NOTE_PROJECTION, null, null, null)
                : new CursorLoader(getActivity(), NoteContentProvider.CONTENT_URI, LocalNote.NOTE_PROJECTION, "OBJECT_ID = ?", new String[] {objectId}, null);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> noteLoader, Cursor cursor) {
        showProperties(noteLoader, cursor);

    }

    public void showProperties(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is shown; an empty cursor just logs the note id and the fragment's
        // state.
        if (cursor.moveToFirst()) {
            List<String> properties = new ArrayList<String>();
            properties.add(MessageBuilder
                    .from(getResources().getString(R.string.properties_title))
                    .put("title", NoteCursorHelper.getTitle(cursor)).format());
            // Size is the content's length in chars, so content "hello" shows as 5.
            properties.add(MessageBuilder
                    .from(getResources().getString(R.string.properties_size))
                    .put("size", Integer.valueOf(NoteCursorHelper.getContent(cursor).length())).format());
            properties.add(MessageBuilder
                            .from(getResources().getString(R.string.properties_frequency))
                            .put("frequency", NoteCursorHelper.getFrequency(cursor)).format()
            );
            // Both timestamps are read as longs and formatted by AppUtil.formatTimestamp.
            properties.add(MessageBuilder
                            .from(getResources().getString(R.string.properties_created))
                            .put("created", AppUtil.formatTimestamp(NoteCursorHelper.getCreated(cursor))).format()
            );
            properties.add(MessageBuilder
                            .from(getResources().getString(R.string.properties_modified))
                            .put("modified", AppUtil.formatTimestamp(NoteCursorHelper.getModified(cursor).longValue())).format()
            );
            // A new adapter is built for every load, holding the Strings copied out of the cursor.
            PropertyListAdapter adapter = new PropertyListAdapter(getActivity(), properties);
            propertiesList.setAdapter(adapter);
        } else {
            Logger.logInfo("NotePropertiesFragment", ":::onLoadFinished:id not exist" + noteId + " or isDetached:" + isDetached() + ", isHidden:" + isHidden() + ", isVisible:" + isVisible());
        }
    }

    /**
     * The list holds only Strings copied from the cursor, so nothing needs clearing when the
     * loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
