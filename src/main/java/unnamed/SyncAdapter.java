/*
 * Runs one sync pass for the signed-in Parse user on the sync framework's thread. onPerformSync
 * picks the case from the extras: an erase request, an upload-only pass, or an upload followed by
 * a download. upload saves the dirty rows as ParseNotes and then writes back object ids or drops
 * deleted rows. download fetches the server changes made after a stored timestamp and writes them
 * through DaoUtil. Both phases post SyncProgressEvents on the default EventBus.
 */
package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import io.any.copy.entity.LocalNote;
import io.any.copy.entity.ParseNote;
import io.any.copy.entity.SyncProgressEvent;

/**
 * Syncs the note provider with the user's ParseNote objects: uploads dirty rows (DIRTY 1), sends
 * deletions (STATUS -7), then downloads the notes changed on the server since the last sync.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * The newest server updatedAt written locally, in milliseconds. A non-full download asks only
     * for notes changed after it.
     */
    private static final String KEY_LAST_SYNC = "LAST_SYNC_UPDATED_AT";

    public SyncAdapter(Context context) {
        // Auto-initialize is on and parallel syncs are off.
        super(context, true, false);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        ParseUser user = ParseUser.getCurrentUser();
        // With no signed-in user, the pass ends without touching syncResult.
        if (user == null) return;

        // An erase request replaces the sync entirely, so neither upload nor download runs.
        if (extras.getBoolean("erase_local_data", false)) {
            AppUtil.eraseRemoteDevice(extras.getString("deviceId"), extras.getString("model"));
            return;
        }

        try {
            upload(user);
            // An upload-only request stops here. Local data is marked synchronized only after a
            // download that threw nothing.
            if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
                // A forced request (local_data_synchronized false) downloads everything again.
                boolean full = !extras.getBoolean("local_data_synchronized", true)
                        || !AppPreferences.getInstance().isLocalDataSynchronized();
                download(full);
                AppPreferences.getInstance().markLocalDataSynchronized();
            }
        } catch (ParseException e) {
            // The failure is counted as an I/O exception, so the framework sees a soft error.
            Logger.logException("SyncAdapter", e);
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * Parents go before their children (LEVEL ascending), and each row is read again just before
     * it is sent, so a child carries the object id its folder got a moment earlier.
     */
    private void upload(ParseUser user) throws ParseException {
        // Collects the ids and closes the cursor before any network call.
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = DaoUtil.queryNotes("DIRTY = ?", new String[]{"1"}, "LEVEL ASC, _id ASC");
        while (cursor.moveToNext()) {
            ids.add(NoteCursorHelper.getId(cursor));
        }
        cursor.close();

        int current = 0;
        for (Long id : ids) {
            LocalNote note = findNote(id);
            // Posts before the skip checks, so skipped rows still advance the progress.
            post(ids.size(), current++);
            if (note == null) continue;

            if (note.getStatus() == -7 && TextUtils.isEmpty(note.getObjectId())) {
                // Never reached the server: nothing to delete there.
                DaoUtil.deleteNote(note.getId());
                continue;
            }
            ParseNote parseNote = NoteUtil.toParseNote(note);
            // An ACL limited to the user is set only on objects that have no object id yet.
            if (TextUtils.isEmpty(note.getObjectId())) {
                parseNote.setACL(new ParseACL(user));
            }
            parseNote.save();

            // The local row of a deletion is removed only after the save returned. A throwing save
            // leaves the row for a later pass.
            if (note.getStatus() == -7) {
                DaoUtil.deleteNote(note.getId());
            } else {
                DaoUtil.assignObjectId(note.getId(), parseNote.getObjectId());
                // A folder's new object id is copied into its children's parent object id. The
                // parents-first order relies on this.
                if (note.getType() == 1) {
                    DaoUtil.updateParentObjectId(note.getId(), parseNote.getObjectId());
                }
            }
        }
        post(ids.size(), ids.size());
    }

    private void download(boolean full) throws ParseException {
        // A full download starts from time 0, so every note on the server is fetched again.
        long since = full ? 0 : AppPreferences.getInstance().getLongOrDefault(KEY_LAST_SYNC, 0);
        ParseQuery<ParseNote> query = ParseQuery.getQuery(ParseNote.class);
        query.whereGreaterThan(ParseNote.UPDATED_AT, new Date(since));
        query.orderByAscending(ParseNote.UPDATED_AT);
        // Fetches at most 1000 notes per pass. The stored time moves only to the newest note
        // fetched, so the next pass continues from there.
        query.setLimit(1000);
        List<ParseNote> notes = query.find();

        // Folders first, so each note's parent is already here. A note's PARENT_ID is the other
        // install's row id, so each parentObjectId's rows are then pointed at this install's row.
        List<ParseNote> ordered = new ArrayList<ParseNote>();
        for (ParseNote note : notes) if (note.getType() == 1) ordered.add(note);
        for (ParseNote note : notes) if (note.getType() != 1) ordered.add(note);

        Set<String> parentObjectIds = new HashSet<String>();
        int current = 0;
        for (ParseNote note : ordered) {
            post(ordered.size(), current++);
            DaoUtil.syncRemoteNote(note);
            if (!TextUtils.isEmpty(note.getParentObjectId())) parentObjectIds.add(note.getParentObjectId());
            // With no notes fetched, since keeps its starting value.
            since = Math.max(since, note.getUpdatedAt().getTime());
        }
        for (String parentObjectId : parentObjectIds) {
            long parentId = DaoUtil.getIdByObjectId(parentObjectId);
            // Rows are repointed only when getIdByObjectId returns something other than -7.
            if (parentId != -7L) DaoUtil.updateParentId(parentId, parentObjectId);
        }
        post(ordered.size(), ordered.size());
        // Written only after every note was stored. A throw part way leaves the old time, so the
        // same notes are fetched again next pass.
        AppPreferences.getInstance().putLong(KEY_LAST_SYNC, since);
    }

    private static LocalNote findNote(long id) {
        Cursor cursor = DaoUtil.queryNotes("_id = ?", new String[]{String.valueOf(id)}, null);
        // Returns null when no row has this id any more.
        LocalNote note = cursor.moveToFirst() ? NoteUtil.noteFromCursor(cursor) : null;
        cursor.close();
        return note;
    }

    private static void post(int total, int current) {
        // Progress is scaled to 10000 for done. For example, 3 of 8 gives 3 * 10000 / 8 = 3750,
        // and a total of 0 reports 10000.
        int progress = total == 0 ? 10000 : current * 10000 / total;
        EventBus.getDefault().post(new SyncProgressEvent(progress, total, current));
    }
}
