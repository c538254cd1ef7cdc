/*
 * Creates a new note or edits an existing one, taking the target folder, level and favorite flag
 * from the launching intent. For ACTION_EDIT it loads the note row through a cursor loader and
 * keeps the loaded values as a baseline. Other launches, including shared plain text, start empty
 * and may first show a low-space dialog. Saving goes through saveNote, which inserts the first
 * time and afterwards sends partial updates with only the changed fields plus accumulated change
 * flags. The saved flag ties the exits together: content edits clear it, onPause saves whenever it
 * is clear, and discard, delete and back set or use it so a note is not written twice.
 */
package io.any.copy.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import any.copy.io.R;

import io.any.copy.entity.LocalNote;
import io.any.copy.entity.NoteOnViewModeEvent;

import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.AppUtil;
import unnamed.CrashReporter;
import unnamed.DaoUtil;
import unnamed.FolderPickerDialog;
import unnamed.Logger;
import unnamed.MessageBuilder;
import unnamed.NoteCursorHelper;
import unnamed.NoteUtil;

/**
 * Acts as its own loader callback for the single-note query and as the folder picker's callback,
 * so both results arrive as method calls that change the fields below.
 */
public class NoteEditActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        FolderPickerDialog.FolderPickerCallback {

    private EditText contentEdit;
    private EditText titleEdit;

    /**
     * Cleared by every content change and set after a successful save or discard; onPause writes
     * the note only while it is false.
     */
    private boolean saved = false;
    /**
     * While false, the title follows the first 20 characters of the content; focusing the title
     * field or opening an existing note sets it for the rest of the session.
     */
    private boolean titleEdited = false;
    /**
     * Makes saveNote update instead of insert; it starts true for ACTION_EDIT and becomes true
     * after the first insert, so later saves update the same row.
     */
    private boolean existingNote = false;
    /**
     * Stays true for a note created here even after it has been inserted, which makes discard
     * delete the row instead of restoring it.
     */
    private boolean isNewNote = false;

    private Uri noteUri;

    private String parentObjectId;
    private long folderId;
    private int favoriteState;
    private int noteLevel;
    /**
     * Bitmask sent with updates; for existing notes it is loaded from the row, then widened by
     * OR-ing bits in updateNote and onFolderSelected, and never cleared here.
     */
    private int changeFlags = 0;

    private long noteId;
    /**
     * Loaded from the row and written back unchanged on discard, so discarding restores the note's
     * dirty value and modified time as well as its text.
     */
    private int dirtyFlag;
    private long modifiedTime;
    private String noteObjectId;

    /**
     * Baseline values from launch or load; updateNote compares against them to find changes, and
     * discardAndExit writes them back on discard.
     */
    private String originalContent;
    private String originalTitle;
    /**
     * Favorite status the note started with; updateNote compares the requested state against it,
     * and discard restores it.
     */
    private int defaultFavorite;
    private long originalFolderId;
    private String originalParentObjectId;
    private int originalLevel;

    /**
     * True only while the chosen folder differs from originalFolderId; it can force an update even
     * when text and favorite state are unchanged.
     */
    private boolean folderChanged = false;

    /**
     * Set for new notes when storage is near its limit; it also suppresses the empty-content toast
     * in saveNote.
     */
    private boolean lowSpace;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface passes Object, so the result is cast to the Cursor
        // that the CursorLoader from onCreateLoader delivers.
        onNoteLoaded(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before the content view is set; it is what lets
        // setProgressBarIndeterminateVisibility show a spinner while the note loads.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // The event posted here with false and from onDestroy with true brackets this screen's
        // lifetime for subscribers.
        de.greenrobot.event.EventBus.getDefault().post(new NoteOnViewModeEvent(false));

        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        setContentView(R.layout.note_edit);
        bindViews();
        noteUri = intent.getData();

        // Load the parent ID, falling back to the import folder.
        folderId = intent.getLongExtra("parentId", AppPreferences.getInstance()
                .getParentIdImport());
        parentObjectId = intent.getStringExtra("parentObjectId");
        if (parentObjectId == null) {
            parentObjectId = AppPreferences.getInstance().getParentObjectIdImport();
        }
        noteLevel = intent.getIntExtra("level", 2);
        // initFavoriteState copies folderId, parentObjectId and noteLevel as the originals, so it
        // must run after those three are set.
        initFavoriteState(intent.getBooleanExtra("favorite_tab", false));
        favoriteState = defaultFavorite;

        if (Intent.ACTION_EDIT.equals(action) && noteUri != null) {
            // Requested to edit: set that state, and the data being edited.
            existingNote = true;
            // Marking the title as edited stops the content watcher from replacing the loaded
            // title when the loaded content is filled in.
            titleEdited = true;
            // The note's own values arrive later in onNoteLoaded; until then the fields hold the
            // intent values.
            startLoader();
        } else {
            // Someone is sending us some text to store.
            if (Intent.ACTION_SEND.equals(action) && type != null
                    && TextUtils.equals(ClipDescription.MIMETYPE_TEXT_PLAIN, type)) {
                String noteContent = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Setting the text fires the content watcher, so with no title typed yet the title
                // becomes the first 20 characters: shared text "Hello world, this is a test" gives
                // the title "Hello world, this is".
                contentEdit.setText(noteContent);
            }
            isNewNote = true;
            // Checked only for new notes; when the limit is reached, OK opens the premium screen
            // and cancelling the dialog closes the editor.
            lowSpace = DaoUtil.checkLoginState(false);
            if (lowSpace) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.more_space_needed)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // openPremium also finishes this activity, so the editor does not
                                // stay open behind the premium screen.
                                openPremium();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.create();
                builder.show();
            }
        }

        setTitle(existingNote ? R.string.edit : R.string.create);
    }

    @Override
    protected void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().post(new NoteOnViewModeEvent(true));
        super.onDestroy();
    }

    /**
     * Records the launch values as the originals and picks the default favorite status from the
     * tab the editor was opened from; for ACTION_EDIT, bindNoteCursor later replaces them.
     */
    private void initFavoriteState(boolean favoriteTab) {
        originalParentObjectId = parentObjectId;
        // 2: favorite, 1: normal
        defaultFavorite = favoriteTab ? 2 : 1;
        originalFolderId = folderId;
        originalLevel = noteLevel;
    }

    private void bindViews() {
        titleEdit = (EditText) findViewById(R.id.note_edit_title);
        contentEdit = (EditText) findViewById(R.id.note_edit_content);

        // The title length filter and the afterTextChanged check below use the same AppState
        // limit; the filter trims input at that limit.
        titleEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(AppState.getMaxTitleLengthEdit())});
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus mostly changes the colour, but gaining focus once also sets titleEdited,
                // which ends automatic titles taken from the content.
                if (hasFocus) {
                    titleEdited = true;
                    titleEdit.setTextColor(getResources().getColor(R.color.black_gray));
                } else {
                    titleEdit.setTextColor(getResources().getColor(R.color.gray));
                }
            }
        });
        titleEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {
                if (s.length() > AppState.getMaxTitleLengthEdit()) {
                    titleEdit.setError(MessageBuilder.from(getResources()
                            .getString(R.string.error_long_title))
                            .put("length", AppState.getMaxTitleLengthEdit()).build());
                }
            }
        });

        contentEdit = (EditText) findViewById(R.id.note_edit_content);
        contentEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(AppState.getMaxSingleLengthEdit())});
        // Focus starts in the content, so titleEdited stays false until the user moves to the
        // title.
        contentEdit.requestFocus();
        contentEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Any content change, including text set in code on load or restore, marks the
                // note unsaved so that onPause will write it.
                saved = false;
                if (!titleEdited) {
                    // truncateContent takes at most 20 characters; shorter content is copied
                    // whole.
                    titleEdit.setText(truncateContent(s.toString()));
                }
                if (s.length() > AppState.getMaxSingleLengthEdit()) {
                    contentEdit.setError(MessageBuilder.from(getResources()
                            .getString(R.string.error_long_content))
                            .put("length", AppState.getMaxSingleLengthEdit()).build());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Null or empty values leave the field untouched, so restoring an empty title keeps the title
     * that was generated from the content.
     */
    private void setNoteTexts(String text, String title) {
        if (!TextUtils.isEmpty(text)) {
            contentEdit.setText(text);
            try {
                // Puts the cursor after the text; this throws if the length filter trimmed the
                // text below text.length(), and the exception is reported instead of crashing the
                // screen.
                contentEdit.setSelection(text.length());
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }
        if (!TextUtils.isEmpty(title)) titleEdit.setText(title);
    }

    private CharSequence truncateContent(String text) {
        CharSequence subSequence = null;
        // Null input returns null; otherwise the first min(20, length) characters, so a
        // 50-character text yields its first 20.
        if (text != null) subSequence = text.subSequence(0, Math.min(20, text.length()));
        return subSequence;
    }

    /**
     * Loader id 3 runs the single-note query; a live loader is restarted so the note is queried
     * again instead of reusing the old result.
     */
    private void startLoader() {
        Loader loader = getLoaderManager().getLoader(3);

        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(3, null, this);
        } else {
            getLoaderManager().restartLoader(3, null, this);
        }
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Keys match onSaveInstanceState; setNoteTexts sets the content first, so the content
        // watcher may regenerate the title before a non-empty saved title replaces it.
        String currentNoteContent = savedInstanceState.getString("currentNoteContent");
        String currentNoteTitle = savedInstanceState.getString("currentNoteName");
        setNoteTexts(currentNoteContent, currentNoteTitle);
        // A note inserted before the recreation is updated from now on, not inserted again.
        noteId = savedInstanceState.getLong("noteId");
        existingNote = savedInstanceState.getBoolean("existingNote");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("currentNoteContent", contentEdit.getText().toString());
        outState.putString("currentNoteName", titleEdit.getText().toString());
        outState.putLong("noteId", noteId);
        outState.putBoolean("existingNote", existingNote);
    }

    private void bindNoteCursor(Cursor cursor) {
        // An empty cursor means the note row is gone, so the editor closes.
        if (cursor.moveToFirst()) {
            folderId = NoteCursorHelper.getParentId(cursor);
            originalFolderId = folderId;

            noteLevel = NoteCursorHelper.getLevel(cursor);
            originalLevel = noteLevel;
            parentObjectId = NoteCursorHelper.getParentObjectId(cursor);
            originalParentObjectId = parentObjectId;
            noteId = NoteCursorHelper.getId(cursor);
            noteObjectId = NoteCursorHelper.getObjectId(cursor);
            // The originals are filled only once, so a later load does not shift the baseline that
            // updateNote compares against, and the fields are refilled from that baseline.
            if (TextUtils.isEmpty(originalTitle)) {
                originalTitle = NoteCursorHelper.getTitle(cursor);
            }
            if (TextUtils.isEmpty(originalContent)) {
                originalContent = NoteCursorHelper.getContent(cursor);
            }
            changeFlags = NoteCursorHelper.getFlag(cursor);
            // The row's status becomes both the baseline and the current favorite state, and
            // invalidateOptionsMenu then redraws the star to match.
            defaultFavorite = NoteCursorHelper.getStatus(cursor);
            dirtyFlag = NoteCursorHelper.getDirty(cursor);
            modifiedTime = NoteCursorHelper.getModified(cursor);
            favoriteState = defaultFavorite;

            // setNoteTexts fires the content watcher and clears saved, so leaving right after
            // loading still runs a save; updateNote writes nothing when no value differs.
            setNoteTexts(originalContent, originalTitle);
            invalidateOptionsMenu();
        } else {
            // The note is no longer available.  Abort.
            finish();
        }
    }

    /**
     * Writes the note only when the content has a non-blank character and returns true; blank
     * content writes nothing, shows a toast unless lowSpace, and returns false. The argument is
     * used only on the update path; inserts take favoriteState.
     */
    private boolean saveNote(Integer newFavoriteState) {
        boolean result = true;
        if (!AppUtil.isBlank(contentEdit.getText().toString())) {
            if (existingNote) {
                updateNote(newFavoriteState);
            } else {
                insertNote();
            }
            saved = true;
        } else {
            if (!lowSpace) {
                Toast.makeText(this, R.string.discard_empty_content, Toast.LENGTH_SHORT).show();
            }
            result = false;
        }
        return result;
    }

    /**
     * Builds the values for a new row from the current title, content, folder, level and favorite
     * state, with 272 stored under KEY_FLAG_OP.
     */
    private void insertNote() {
        final String noteContent = contentEdit.getText().toString();
        ContentValues values = NoteUtil.newNoteValues(titleEdit.getText().toString(), noteContent,
                parentObjectId, favoriteState, noteLevel, 2, folderId);
        values.put("KEY_FLAG_OP", 272);

        // The returned id is what later updates, deletes and discards use.
        noteId = DaoUtil.insertNoteGetId(values);
        // -7: not enough free space
        if (noteId == -7L) {
            showAlert(R.string.warning, R.string.more_space_needed_detail, true);
        }

        // Switching to update mode stops the next onPause or back press from inserting a second
        // copy.
        existingNote = true;
    }

    @Override
    protected void openPremium() {
        startActivity(new Intent(this, PremiumActivity.class));
        finish();
    }

    /**
     * Each changed text field ORs its own bit into changeFlags and goes into the partial update,
     * while unchanged text is passed as null; editing only the title ORs 0x1000 and sends the
     * title with null content. Nothing is written when text, folder and favorite state all match.
     * The Integer argument is unboxed in the comparison, so it must not be null.
     */
    private void updateNote(Integer newFavoriteState) {
        final String noteContent = contentEdit.getText().toString();
        final String title = titleEdit.getText().toString();
        boolean titleChanged = false;
        if (!TextUtils.equals(originalTitle, title)) {
            titleChanged = true;
            changeFlags |= 0x1000;
        }
        boolean contentChanged = false;
        if (!TextUtils.equals(originalContent, noteContent)) {
            contentChanged = true;
            changeFlags |= 0x10000;
        }

        boolean favoriteStateChanged = false;
        if (newFavoriteState != defaultFavorite) {
            favoriteStateChanged = true;
        }
        // favoriteState takes the requested value even when no write happens.
        favoriteState = newFavoriteState;

        if (titleChanged || contentChanged || folderChanged || favoriteStateChanged) {
            ContentValues values = NoteUtil.toPartialUpdateValues(titleChanged ? title : null,
                    contentChanged ? noteContent : null,
                    noteObjectId, parentObjectId, favoriteState, noteLevel, folderId, changeFlags);
            values.put("KEY_FLAG_OP", 272);

            DaoUtil.updateNote(noteId, values);
        }
    }

    /**
     * Moves the note in memory only; the next save writes the new folder. Picking the original
     * folder again clears folderChanged, but bits already OR-ed into changeFlags stay set.
     */
    @Override
    public void onFolderSelected(
            long selectedFolder, String selectedFolderObjectId, String selectedFolderName,
            int level, Long[] pathFolderIds) {
        folderId = selectedFolder;
        parentObjectId = selectedFolderObjectId;
        // The note sits one level below the chosen folder, so a folder at level 1 gives note level
        // 2.
        noteLevel = level + 1;

        if (originalFolderId != selectedFolder) {
            changeFlags |= 0x10;
            changeFlags |= 0x100;
            changeFlags |= 0x1000000;
            folderChanged = true;
        } else {
            folderChanged = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.logInfo("NoteDetailActivity", ":::onPrepareOptionsMenu:" + favoriteState);
        // Only status 2 shows the filled star; any other value, including 1, shows the outline
        // star.
        if (favoriteState == 2) {
            menu.findItem(R.id.action_favorite).setIcon(R.drawable.ic_action_toggle_star_on);
        } else {
            menu.findItem(R.id.action_favorite).setIcon(
                    R.drawable.ic_action_toggle_star_dark);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The spinner is hidden again in onNoteLoaded or onLoaderReset.
        setProgressBarIndeterminateVisibility(true);
        return new CursorLoader(this, noteUri, LocalNote.NOTE_PROJECTION, null, null, null);
    }

    public void onNoteLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        bindNoteCursor(cursor);
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Discard and favorite fall through to the superclass handler, while delete and folder
            // moves report the item as handled themselves.
            case R.id.action_discard:
                confirmDiscard();
                break;
            case R.id.action_delete:
                confirmDelete();
                return true;
            case R.id.action_edit_folder:
                showMoveFolderDialog();
                return true;
            case R.id.action_favorite:
                // Toggles between 2 and 1 in memory only, and any other value becomes 2; the next
                // saveNote writes the change.
                favoriteState = favoriteState == 2 ? 1 : 2;
                invalidateOptionsMenu();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showMoveFolderDialog() {
        FragmentManager fm = getFragmentManager();
        // The picker opens at the current folder and reports back through onFolderSelected,
        // because this activity is set as its listener.
        FolderPickerDialog folderPickerDialog = FolderPickerDialog.newInstance(
                getResources().getString(R.string.choose_note_folder), folderId);
        folderPickerDialog.setListener(this);
        folderPickerDialog.show(fm, "TAG_MOVE_FOLDER");
    }

    /**
     * Undoes the session: a note created here is deleted by id, while an existing note gets its
     * original text, folder, level, favorite status, dirty value and modified time written back.
     * Setting saved stops the onPause that follows finish from saving the current edits again.
     */
    private void discardAndExit() {
        if (isNewNote) {
            DaoUtil.deleteNote(noteId);
        } else {
            ContentValues values = NoteUtil.toPartialUpdateValues(originalTitle, originalContent,
                    noteObjectId, originalParentObjectId, defaultFavorite, originalLevel,
                    originalFolderId, changeFlags);

            values.put("DIRTY", dirtyFlag);
            values.put("MODIFIED", modifiedTime);

            DaoUtil.updateNote(noteId, values);
        }

        saved = true;
        finish();
    }

    /**
     * Nothing changes unless the user confirms; OK runs discardAndExit.
     */
    private void confirmDiscard() {
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.confirm_discard)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                discardAndExit();
            }
        }).create().show();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.confirm_delete)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // -7: deleted state. A note not written yet is only dropped, and a written one is
                // marked deleted even with blank content; saved stops the onPause that follows
                // finish from writing it again.
                if (existingNote) {
                    updateNote(-7);
                }
                saved = true;
                NoteEditActivity.this.finish();
            }
        }).create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!saved) {
            // The note is not saved, save now.
            Logger.logInfo("EditActivity", ":::onPause:STATUS_DRAFT");
            saveNote(favoriteState);
        }
    }

    @Override
    public void onBackPressed() {
        exitWithResult();
    }

    /**
     * Saves, then finishes. Result code 2323449 is set only when the save wrote something and the
     * list sort column is empty or MODIFIED; its scroll_to_top extra carries SORT_DESCENDING,
     * which defaults to true. A failed save finishes with no result set.
     */
    private void exitWithResult() {
        if (saveNote(favoriteState)) {
            final String sortColumn = AppPreferences.getInstance().getString("SORT_COLUMN");
            if (TextUtils.isEmpty(sortColumn)
                    || AppUtil.equalsNullSafe("MODIFIED", sortColumn)) { // The displaying order may be modified
                Intent data = new Intent();
                data.putExtra("scroll_to_top", AppPreferences.getInstance().getBooleanOrDefault
                        ("SORT_DESCENDING", true));
                setResult(2323449, data);
            }
        }

        finish();
    }

    @Override
    public void onBackRequested() {
        exitWithResult();
    }
}
