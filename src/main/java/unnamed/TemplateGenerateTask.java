/*
 * Runs note generation off the main thread, with a horizontal progress dialog when started from an
 * activity. doInBackground deletes every row under the target folder and lowers the
 * PasscodeManager counter by that many. It then inserts numbered notes in batches, publishing the
 * running total after each batch, and sends one change notice at the end. onPostExecute closes the
 * dialog and logs how many rows went in.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import io.any.copy.activity.AndroidApplication;
import io.any.copy.db.NoteContentProvider;

/**
 * Debug tool: clears a folder's notes and fills it with numbered test notes. The parameters are
 * count, folderId, folderLevel, folderObjectId and folderTitle; with the count alone the notes go to
 * the clipboard folder. The inserts pass the note limit check, so they stop when it is reached.
 */
public class TemplateGenerateTask extends AsyncTask<String, Integer, Integer> {

    private static final int BATCH_SIZE = 100;

    private final Context context;
    private final int count;
    private ProgressDialog progressDialog;

    public TemplateGenerateTask(Context context, int count) {
        this.context = context;
        this.count = count;
    }

    @Override
    protected void onPreExecute() {
        // A non-activity context gets no dialog, and the progress and dismiss steps check for
        // null.
        if (context instanceof Activity) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is the constructor's count, not params[0].
            progressDialog.setMax(count);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params[0], when given, overrides the constructor's count.
        int total = params.length > 0 ? Integer.parseInt(params[0]) : count;
        long folderId;
        int folderLevel;
        String folderObjectId;
        // Fewer than four parameters fall back to the clipboard folder at level 1.
        if (params.length >= 4) {
            folderId = Long.parseLong(params[1]);
            folderLevel = Integer.parseInt(params[2]);
            folderObjectId = params[3];
        } else {
            folderId = AppPreferences.getInstance().getClipboardId();
            folderLevel = 1;
            folderObjectId = AppPreferences.getInstance().getClipboardObjectId();
        }

        // Clears every direct child of the folder first. The rows removed are then taken off
        // PasscodeManager's counter.
        int deleted = AndroidApplication.getInstance().getContentResolver().delete(NoteContentProvider.CONTENT_URI,
                "PARENT_ID = ?", new String[]{String.valueOf(folderId)});
        PasscodeManager.getInstance().decrementCounter(deleted);

        int inserted = 0;
        while (inserted < total) {
            // Batches hold at most 100 rows. With 250 notes the batches are 100, 100 and 50, and
            // the numbers run 1 to 250 across them.
            ContentValues[] batch = new ContentValues[Math.min(BATCH_SIZE, total - inserted)];
            for (int i = 0; i < batch.length; i++) {
                int number = inserted + i + 1;
                batch[i] = NoteUtil.newNoteValues("Test note " + number, "Test note content " + number,
                        folderObjectId, 1, folderLevel + 1, 2, folderId);
                // No sync request and no change notice for each row; one notice follows at the end.
                batch[i].put("KEY_FLAG_OP", 0x110);
            }
            // A negative result stops the loop, so inserted counts only the batches that went in.
            if (DaoUtil.bulkInsertNotes(batch) < 0) {
                break;
            }
            inserted += batch.length;
            publishProgress(inserted);
        }
        // A single notice without a network sync, sent even when the loop stopped early.
        AndroidApplication.getInstance().getContentResolver().notifyChange(NoteContentProvider.CONTENT_URI, null, false);
        return inserted;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer inserted) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Logger.logDebug("TemplateGenerateTask", ":::generated notes: " + inserted);
    }
}
