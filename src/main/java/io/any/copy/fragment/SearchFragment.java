/*
 * Runs the note search screen. Two cursor loaders feed it: id 8 fills the note list and id 7 fills
 * the search-history list, and text typed into the action-bar SearchView decides which notes
 * loader 8 returns. An empty query loads notes whose TYPE is -7, sorted by the saved SORT_COLUMN
 * preference; any other query uses a search loader from NoteLoaderFactory. Each load result
 * switches the screen between the note list with its header, the history list with a hint, and a
 * no-results message. Queries are written to the history provider when a note is opened or when
 * the keyboard hides after being shown, and returning from another activity reloads the search.
 */
package io.any.copy.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import any.copy.io.R;

import io.any.copy.activity.NoteViewPagerActivity;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.db.SearchHistoryContentProvider;
import io.any.copy.entity.LocalNote;

import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.DatabaseHelper;
import unnamed.KeyboardStateWatcher;
import unnamed.NoteCursorAdapter;
import unnamed.NoteLoaderFactory;
import unnamed.SearchHistoryAdapter;

public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {


    /**
     * Both adapters are created again on every onCreateView with no cursor, and they get data only
     * when a loader delivers one.
     */
    private NoteCursorAdapter noteAdapter;
    private SearchHistoryAdapter historyAdapter;
    private ListView noteList;
    private ListView historyList;
    /**
     * Kept across view recreation so onCreateView reuses the inflated layout instead of inflating
     * it again.
     */
    private View rootView;
    private TextView emptyText;
    private TextView headerText;
    private View historyView;
    /**
     * The current query in lower case, or null when the box is empty. onCreateLoader and the note
     * adapter read it, saveSearchHistory stores it, and openNote passes it to the note screen.
     */
    private String searchQuery;
    private SearchView searchView;
    /**
     * Set when the keyboard appears, so only a hide that follows a show saves history.
     */
    private boolean keyboardWasShown = false;

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_fragment, container, false);
        }

        // A reused rootView may still be attached to the container of the previous view, and a
        // view can have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        setupKeyboardListener();
        noteList = (ListView) rootView.findViewById(R.id.note_list);
        // The kept list keeps its header, so a recreated view adds none.
        if (noteList.getHeaderViewsCount() == 0) {
            addListHeader();
        }

        // The history panel holds its own ListView and an android.R.id.empty TextView, which the
        // list shows automatically while it has no rows.
        historyView = rootView.findViewById(R.id.search_history_view);
        emptyText = (TextView) historyView.findViewById(android.R.id.empty);
        historyList = (ListView) historyView.findViewById(android.R.id.list);
        historyList.setEmptyView(emptyText);

        noteAdapter = new NoteCursorAdapter(getActivity(), null, 0);
        historyAdapter = new SearchHistoryAdapter(getActivity(), null, 0);

        return rootView;
    }

    private void setupKeyboardListener() {
        // The watcher observes the root_search_view container and reports keyboard show and hide
        // events to the listener below.
        KeyboardStateWatcher keyboardWatcher = new KeyboardStateWatcher(rootView.findViewById(R.id.root_search_view));
        keyboardWatcher.addListener(new KeyboardStateWatcher.Listener() {
            @Override
            public void onKeyboardShown(int heightDiff) {
                keyboardWasShown = true;
            }

            @Override
            public void onKeyboardHidden() {
                if (keyboardWasShown) {
                    saveSearchHistory();
                    keyboardWasShown = false;
                }
            }
        });
    }

    private void addListHeader() {
        // noteList is passed only to supply layout params, since attachToRoot is false.
        // addHeaderView with isSelectable false keeps the header from being clicked, but the
        // header still takes position 0, which openNote offsets.
        final View headerView = getActivity().getLayoutInflater().inflate(R.layout.search_list_view_header, noteList, false);
        headerText = (TextView) headerView.findViewById(R.id.header_view_content);
        noteList.addHeaderView(headerView, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu never runs, and no SearchView would exist to drive
        // queries.
        setHasOptionsMenu(true);

        historyList.setOnItemClickListener(this);
        historyList.setAdapter(historyAdapter);
        noteList.setOnItemClickListener(this);
        noteList.setAdapter(noteAdapter);

        // initLoader reuses an existing loader with the same id, so after view recreation the last
        // cursors are delivered again instead of being queried afresh.
        getLoaderManager().initLoader(7, null, this);
        getLoaderManager().initLoader(8, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // Expanding and focusing the SearchView lets typing start at once; the focus listener
        // below then raises the soft keyboard.
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocus();
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // findFocus returns the descendant that actually holds focus inside the
                    // SearchView, which is the view the keyboard must target.
                    showKeyboard(view.findFocus());
                }
            }
        });
    }

    private void showKeyboard(View view) {
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(view, 0);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Every keystroke goes through applyQuery, so the note list updates while the user types,
        // not only on submit.
        applyQuery(query);
        return true;
    }

    /**
     * Example: typing "a" into an empty box sets searchQuery to "a" and restarts loader 8.
     * Clearing the box turns "" into null, stores null, restarts loader 8, and because the query
     * is now empty also restarts loader 7. History is refreshed only while no query is set.
     */
    private void applyQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            query = null;
        }

        if (!TextUtils.equals(query, searchQuery)) {
            searchQuery = query != null ? query.toLowerCase() : null;
            getLoaderManager().restartLoader(8, null, this);
        }
        if (TextUtils.isEmpty(searchQuery)) {
            getLoaderManager().restartLoader(7, null, this);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks submit as handled, so the SearchView takes no default action;
        // results already follow onQueryTextChange.
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 8) {
            noteAdapter.setSearchQuery(searchQuery);
            loader = TextUtils.isEmpty(searchQuery)?
                    new CursorLoader(getActivity(),
                    NoteContentProvider.CONTENT_URI,
                    LocalNote.NOTE_PROJECTION,
                    "TYPE = ? ",
                    new String[]{String.valueOf(-7)},
                    AppUtil.buildSortOrder(AppPreferences.getInstance().getString("SORT_COLUMN"))):
                    NoteLoaderFactory.createSearchLoader(getActivity(), searchQuery);
        } else {
            loader = new CursorLoader(getActivity(),
                    SearchHistoryContentProvider.CONTENT_URI,
                    DatabaseHelper.HISTORY_PROJECTION,
                    null,
                    null,
                    "_id DESC ");
        }

        return loader;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // For the note loader, an empty cursor means no results when a query is set, and the
        // history panel with the search hint when it is not. Any rows hide the history panel and
        // show the list header.
        if (loader.getId() == 8) {
            noteAdapter.swapCursor(data);
            if (data.getCount() == 0) {

                if (!TextUtils.isEmpty(searchQuery)) {
                    showNoResults();
                } else {
                    showHistoryHint();
                }
            } else {
                showResults();
            }
        } else {
            historyAdapter.swapCursor(data);
        }
    }

    private void showResults() {
        historyView.setVisibility(View.GONE);
        headerText.setVisibility(View.VISIBLE);
    }

    private void showHistoryHint() {
        historyView.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.search_hint);
        headerText.setVisibility(View.GONE);
    }

    private void showNoResults() {
        historyView.setVisibility(View.VISIBLE);
        // Clearing the history cursor empties that list, so its empty view appears carrying the
        // no-content text instead of old suggestions.
        historyAdapter.swapCursor(null);
        emptyText.setText(R.string.no_content_search);
        headerText.setVisibility(View.GONE);
    }

    /**
     * Removing the cursors here keeps the adapters from holding cursors the loader is about to
     * release.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 8) {
            noteAdapter.swapCursor(null);
        } else {
            historyAdapter.swapCursor(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after any started activity returns, including the note screen started with request
        // code 101, and reloads notes so changes made there appear.
        reloadSearch();
    }

    private void reloadSearch() {
        getLoaderManager().restartLoader(8, null, this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this listener, so the parent's id tells a note click from a history
        // click.
        if (parent.getId() == R.id.note_list) {
            openNote(position);
        } else {
            // setQuery with submit true also fires onQueryTextChange, which stores the suggestion
            // as searchQuery and reloads notes for it.
            final Cursor cursor = (Cursor) historyAdapter.getItem(position);
            searchView.setQuery(cursor.getString(cursor
                    .getColumnIndex("suggestion")), true);
            historyView.setVisibility(View.GONE);
        }
    }

    private void openNote(int position) {
        Intent intent = new Intent(getActivity(), NoteViewPagerActivity.class);
        // position - 1 skips the list header view
        intent.putExtra("KEY_POSITION", position - 1);
        // The extras give the note screen the cursor index, the loadAllNotes flag and the query
        // under searchKey.
        intent.putExtra("loadAllNotes", true);
        intent.putExtra("searchKey", searchQuery);
        startActivityForResult(intent, 101);
        saveSearchHistory();
    }

    private void saveSearchHistory() {
        // Empty queries are skipped. A suggestion is inserted only when no row with exactly that
        // text exists, so each lowercased query appears in history once.
        if (!TextUtils.isEmpty(searchQuery)) {
            Cursor cursor = getActivity().getContentResolver().query(
                    SearchHistoryContentProvider.CONTENT_URI,
                    DatabaseHelper.LOOKUP_PROJECTION,
                    "suggestion = ?",
                    new String[]{searchQuery},
                    null);
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("suggestion", searchQuery);
                getActivity().getContentResolver()
                        .insert(SearchHistoryContentProvider.CONTENT_URI, values);
            }

            // The lookup cursor is closed whether or not a row was inserted.
            cursor.close();
        }
    }

}
