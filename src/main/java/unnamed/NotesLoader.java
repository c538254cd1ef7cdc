package unnamed;

import android.content.AsyncTaskLoader;
import android.content.Context;

import io.any.copy.entity.LocalNote;

import java.util.List;

/**
 * Loads the root folders that MainActivity shows as tabs. It first makes sure the app state is
 * loaded (default folders, passcode, premium flag), which nothing else on the UI side starts.
 */
public class NotesLoader extends AsyncTaskLoader<List<LocalNote>> {

    private List<LocalNote> notes;

    public NotesLoader(Context context) {
        super(context);
    }

    @Override
    public List<LocalNote> loadInBackground() {
        AppUtil.ensureAppState();
        return DaoUtil.loadNoteList();
    }

    @Override
    public void deliverResult(List<LocalNote> data) {
        notes = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (notes != null) {
            deliverResult(notes);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        notes = null;
    }
}
