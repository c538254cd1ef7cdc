/*
 * Pages through the notes chosen by the launching intent (folder, level, search key, favorite tab
 * or all notes), loading them with one cursor loader into a NotePagerAdapter. Callbacks from the
 * note views count advances and deletions and record edits. On exit the screen returns result code
 * 2323449 with either a scroll_to_top hint, when notes changed, or the list position to restore.
 * currentPosition is kept relative to the loaded cursor, and offset is added back when reporting
 * to the caller.
 */
package io.any.copy.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import any.copy.io.R;

import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.DaoUtil;
import unnamed.NoteLoaderFactory;
import unnamed.NotePagerAdapter;
import unnamed.ToastHelper;

public class NoteViewPagerActivity extends NoteViewBaseActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Rows in the current cursor; onNextRequested uses it to detect the last page.
     */
    private int totalCount = 0;
    private int currentPosition;

    private int noteLevel;
    private long parentId;
    private String searchKey;
    private boolean favoriteTab;
    private boolean loadAllNotes;
    private boolean viewedAny;
    private boolean dataChanged;
    private boolean contentEdited;

    private ViewPager pager;
    private NotePagerAdapter pagerAdapter;

    /**
     * Count of rows the caller's list places ahead of this cursor at level 1; it is removed from
     * the incoming position and added back in the result.
     */
    private int offset = 0;
    /**
     * Advances minus deletions, subtracted from the returned position.
     */
    private int pendingDelta = 0;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onNotesLoaded(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_view_pager);

        final Intent intent = getIntent();
        currentPosition = intent.getIntExtra("KEY_POSITION", 0);
        noteLevel = intent.getIntExtra("noteLevel", 0);
        parentId = intent.getLongExtra("parentId", 0);
        searchKey = intent.getStringExtra("searchKey");
        favoriteTab = intent.getBooleanExtra("favorite_tab", false);
        loadAllNotes = intent.getBooleanExtra("loadAllNotes", false);
        String verifiedLock = intent.getStringExtra("verifiedLock");

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new NotePagerAdapter(this, getFragmentManager(), null, searchKey,
                verifiedLock, favoriteTab);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }
        });

        // Only level-1 lists outside the favorite tab and all-notes mode are offset; position 5
        // with 2 counted rows opens page 3.
        if (noteLevel == 1 && !favoriteTab && !loadAllNotes) {
            offset = countNotes();
            currentPosition -= offset;
        }

        startLoader();
    }

    private int countNotes() {
        Cursor idCursor = NoteLoaderFactory.queryTypedIds(this);

        // The cursor is closed right after counting, since only its size is needed.
        int length = idCursor.getCount();
        idCursor.close();
        return length;
    }

    @Override
    public void onNoteDeleted() {
        // A delete also sets dataChanged, so the result then carries scroll_to_top instead of a
        // position.
        pendingDelta -= 1;
        dataChanged = true;
    }

    @Override
    public void onNextRequested(boolean fromClickAction) {
        pendingDelta += 1;
        // Only the first advance marks notes in preferences, however many follow.
        if (!viewedAny) {
            viewedAny = true;
            AppPreferences.getInstance().markNotesToBeDeleted();
        }

        if (fromClickAction) {
            // With 4 notes, position 3 is the last page, so a click shows the toast instead of
            // moving.
            if (totalCount > currentPosition + 1) {
                pager.setCurrentItem(currentPosition + 1, true);
            } else {
                ToastHelper.showToast(R.string.last_item_reached);
            }
        }
    }

    private void startLoader() {
        Loader loader = getLoaderManager().getLoader(1);

        if (loader == null || loader.isReset()) {
            // Loader id 1 holds the note list; a live loader is restarted so the list is queried
            // again.
            getLoaderManager().initLoader(1, null, this);
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return NoteLoaderFactory.createLoader(this, favoriteTab, loadAllNotes, parentId, noteLevel, searchKey,
                true);
    }

    public void onNotesLoaded(Loader<Cursor> loader, Cursor data) {
        findViewById(R.id.empty_view).setVisibility(View.INVISIBLE);
        // A null cursor counts as zero notes.
        totalCount = data != null ? data.getCount() : 0;
        pagerAdapter.swapCursor(data);
        // Each load jumps without animation to the tracked page, so a reload keeps the reader's
        // place.
        pager.setCurrentItem(currentPosition, false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        findViewById(R.id.empty_view).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onBackRequested() {
        finishWithResult();
    }

    @Override
    public void onEdited() {
        if (!contentEdited) {
            contentEdited = true;
        }
    }

    private void finishWithResult() {
        finishActivity(true);
    }

    /**
     * With false, as from onCloseRequested, only the pending changes are persisted and the screen
     * stays open with no result set.
     */
    private void finishActivity(boolean finishActivity) {
        if (viewedAny) {
            persistChanges();
        }

        if (finishActivity) {
            Intent data = new Intent();
            if (dataChanged || contentEdited) {
                final String sortColumn = AppPreferences.getInstance().getString("SORT_COLUMN");
                if (TextUtils.isEmpty(sortColumn)
                        || AppUtil.equalsNullSafe("MODIFIED", sortColumn)) { // The displaying order may be modified
                    data.putExtra("scroll_to_top", AppPreferences.getInstance()
                            .getBooleanOrDefault("SORT_DESCENDING", true));
                }
            } else {
                // Page 3, offset 2 and one advance return position 4; this branch runs only when
                // nothing was deleted or edited.
                data.putExtra("KEY_POSITION", currentPosition + offset - pendingDelta);
            }
            setResult(2323449, data);
            finish();
        }
    }

    @Override
    public void onCloseRequested() {
        finishActivity(false);
    }

    /**
     * Runs only after at least one advance, because finishActivity checks viewedAny.
     */
    private void persistChanges() {
        DaoUtil.resetFailedUploads();
    }
}
