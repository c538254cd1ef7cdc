/*
 * Exercises note search with highlighting and search history, the eight sort options on both list
 * pages, and the debug menu that bulk-generates notes, all under Robolectric. Notes are inserted
 * directly through NoteContentProvider with NoteUtil.newNoteValues into the clipboard folder, and
 * MainActivity is built afterwards so its pages load them. Each UI action is followed by
 * TestSupport.idle(), so loaders and queued work finish before the test reads adapters, dialogs or
 * the database. The chosen sort is kept in AppPreferences under SORT_INDEX, which a fresh
 * MainActivity reads back. highlightMatch is run on its own thread with a ten-second limit, so a
 * call that never returns fails the test instead of stalling it.
 */
package io.any.copy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import any.copy.io.R;
import io.any.copy.activity.AnyCopyPreferenceActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteSearchActivity;
import io.any.copy.activity.NoteViewPagerActivity;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.db.SearchHistoryContentProvider;
import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.FragmentProvider;
import unnamed.NoteCursorHelper;
import unnamed.NoteUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search, sort and the debug note generator.
 */
@RunWith(FreshAppRunner.class)
public class SearchSortTest {

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts through the content provider rather than a DAO, so the note goes through the same
     * insert path and URI that the screens' cursors are loaded from.
     */
    private static void addNote(String title, String content) {
        AppPreferences prefs = AppPreferences.getInstance();
        resolver().insert(NoteContentProvider.CONTENT_URI, NoteUtil.newNoteValues(title, content,
                prefs.getClipboardObjectId(), 1, 2, 2, prefs.getClipboardId()));
    }

    /**
     * Counts every stored search query by reading the whole history provider, and closes the
     * cursor before returning the count.
     */
    private static int historyCount() {
        Cursor cursor = resolver().query(SearchHistoryContentProvider.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The text of the first highlighted span in the row's title or content, lower-cased. */
    private static String highlight(View row) {
        for (int id : new int[]{R.id.item_title, R.id.item_content}) {
            CharSequence text = ((TextView) row.findViewById(id)).getText();
            // Unmatched rows can hold plain strings without spans, which fall through to the next
            // view.
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
                if (spans.length > 0) {
                    return text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0]))
                            .toString().toLowerCase();
                }
            }
        }
        return null;
    }

    @Test
    public void searchFindsTitleAndContentHighlightedAndKeepsHistoryUntilCleared() throws Exception {
        TestSupport.signUpWithAccount();
        AppUtil.ensureAppState();
        // Two notes match kiwi, one in its title and one in upper case inside its content; the
        // third must not be found.
        addNote("Kiwi smoothie", "blend and drink");
        addNote("Shopping", "buy KIWIS and bread");
        addNote("Other", "nothing here");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = Robolectric.buildActivity(NoteSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();

        SearchView searchView = (SearchView) shadowOf(search).getOptionsMenu()
                .findItem(R.id.action_search).getActionView();
        // A mixed-case query checks that matching and highlighting ignore case.
        searchView.setQuery("kIwI", false);
        TestSupport.idle();
        ListView list = (ListView) search.findViewById(R.id.note_list);
        // The adapter count includes header rows, so they are subtracted; the two results are then
        // read from positions 1 and 2.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals("kiwi", highlight(list.getAdapter().getView(1, null, list)));
        assertEquals("kiwi", highlight(list.getAdapter().getView(2, null, list)));
        // Hangul syllables decompose into three letters each, so the match lies past the text's length.
        assertEquals("한국x", Executors.newSingleThreadExecutor().submit(() -> AppUtil.highlightMatch("x", "한국x"))
                .get(10, TimeUnit.SECONDS).toString());

        // Tapping a result opens the note viewer for it.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals(NoteViewPagerActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Clearing the query switches the screen from results to its history list.
        searchView.setQuery("", false);
        TestSupport.idle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_history_view).getVisibility());
        ListView history = (ListView) search.findViewById(android.R.id.list);
        assertEquals(1, history.getAdapter().getCount());
        Cursor suggestion = (Cursor) history.getAdapter().getItem(0);
        // The query was typed as kIwI but comes back from history as kiwi, so history keeps the
        // query in lower case.
        assertEquals("kiwi", suggestion.getString(suggestion.getColumnIndex("suggestion")));

        // Clearing is done from the separate settings activity, yet it empties the same history
        // provider that the search screen reads.
        Activity settings = Robolectric.buildActivity(AnyCopyPreferenceActivity.class).setup().get();
        clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content),
                settings.getString(R.string.pref_clear_search_history));
        assertEquals(0, historyCount());
    }

    /** Taps the preference with that key in the settings list, as a user does. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Overwrites MODIFIED, FREQUENCY and LAST_USED after newNoteValues has filled in the note, so
     * each sort key gives a known order.
     */
    private static void addSortNote(String title, long modified, int frequency, long lastUsed) {
        AppPreferences prefs = AppPreferences.getInstance();
        ContentValues values = NoteUtil.newNoteValues(title, title, prefs.getClipboardObjectId(), 1, 2, 2,
                prefs.getClipboardId());
        values.put("MODIFIED", modified);
        values.put("FREQUENCY", frequency);
        values.put("LAST_USED", lastUsed);
        resolver().insert(NoteContentProvider.CONTENT_URI, values);
    }

    /** The titles of the three sort notes in the order the page lists them. */
    private static String sortedTitles(MainActivity main, int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        Fragment fragment = ((FragmentProvider) pager.getAdapter()).getFragment(page);
        ListView list = (ListView) fragment.getView().findViewById(R.id.note_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = NoteCursorHelper.getTitle((Cursor) list.getAdapter().getItem(i));
            if (title.length() == 1) {
                titles.append(title);
            }
        }
        return titles.toString();
    }

    @Test
    public void eachSortOptionOrdersEveryPageAndIsRemembered() throws Exception {
        TestSupport.signUpWithAccount();
        AppUtil.ensureAppState();
        // Each key orders the notes differently. MODIFIED (A 3000, C 2000, B 1000) gives ACB when
        // descending, FREQUENCY (B 3, C 2, A 1) gives BCA, and LAST_USED (B 3000, A 2000, C 1000)
        // gives BAC.
        addSortNote("A", 3000, 1, 2000);
        addSortNote("B", 1000, 3, 3000);
        addSortNote("C", 2000, 2, 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();

        int[] options = {R.id.modified_desc, R.id.modified_asc, R.id.title_desc, R.id.title_asc,
                R.id.frequency_desc, R.id.frequency_asc, R.id.last_used_desc, R.id.last_used_asc};
        // Orders pair index by index with options, and each ascending order is the reverse of its
        // descending one; for example, title_desc gives CBA and title_asc gives ABC.
        String[] orders = {"ACB", "BCA", "CBA", "ABC", "BCA", "ACB", "BAC", "CAB"};
        for (int i = 0; i < options.length; i++) {
            shadowOf(main).clickMenuItem(R.id.action_sort);
            TestSupport.idle();
            // The sort dialog is a DialogFragment found by its tag after each menu click, so it is
            // reopened for every option.
            DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("TAG_SORT_DIALOG");
            dialog.getView().findViewById(options[i]).performClick();
            TestSupport.idle();
            assertEquals(orders[i], sortedTitles(main, 0));
            // Page 0 and page 1 both follow the one sort setting.
            assertEquals(orders[i], sortedTitles(main, 1));
        }

        // A new MainActivity reads the saved choice, so the last option applied, last_used_asc,
        // still orders page 1 as CAB.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("CAB", sortedTitles(again, 1));
        shadowOf(again).clickMenuItem(R.id.action_sort);
        TestSupport.idle();
        View dialogView = ((DialogFragment) again.getFragmentManager().findFragmentByTag("TAG_SORT_DIALOG")).getView();
        for (int option : options) {
            // Only the selected option gets a background, so this checks that last_used_asc alone
            // is marked.
            assertEquals(option == R.id.last_used_asc, dialogView.findViewById(option).getBackground() != null);
        }
        // An option id of an earlier build, which this layout lacks, highlights the default.
        ((DialogFragment) again.getFragmentManager().findFragmentByTag("TAG_SORT_DIALOG")).dismiss();
        // SORT_INDEX holds the chosen option's view id, so storing an id that the layout lacks
        // makes the dialog fall back to its default.
        AppPreferences.getInstance().putInt("SORT_INDEX", 0x7f0fffff);
        shadowOf(again).clickMenuItem(R.id.action_sort);
        TestSupport.idle();
        dialogView = ((DialogFragment) again.getFragmentManager().findFragmentByTag("TAG_SORT_DIALOG")).getView();
        assertTrue(dialogView.findViewById(R.id.modified_desc).getBackground() != null);
    }

    @Test
    public void debugGeneratorFillsTheOpenFolderWithTheAskedNumberOfNotes() throws Exception {
        TestSupport.signUpWithAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The generator adds notes to the page that is open; selecting page 1 and then counting
        // under the clipboard folder id ties that page to that folder here.
        pager.setCurrentItem(1);
        TestSupport.idle();

        shadowOf(main).clickMenuItem(R.id.action_generate);
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("25");
        // The dialog's custom view is the EditText, and OK with 25 creates that many rows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        long folderId = AppPreferences.getInstance().getClipboardId();
        // Counts rows with TYPE 2 whose parent is the clipboard folder.
        Cursor cursor = resolver().query(NoteContentProvider.CONTENT_URI, new String[]{"TITLE"},
                "PARENT_ID = ? AND TYPE = 2", new String[]{String.valueOf(folderId)}, null);
        assertEquals(25, cursor.getCount());
        cursor.close();
        Fragment page = ((FragmentProvider) pager.getAdapter()).getFragment(1);
        // The open page's list shows all 25 rows after idling, without the test reloading it.
        assertEquals(25, ((ListView) page.getView().findViewById(R.id.note_list)).getAdapter().getCount());

        // Empty input falls back to 5000 notes.
        shadowOf(main).clickMenuItem(R.id.action_generate);
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming replaces the input dialog with a ProgressDialog whose maximum is the number
        // of notes to create.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5000, progress.getMax());
        // Creating 5000 notes takes several idle passes; after at most 30 passes the progress
        // dialog must have closed.
        for (int i = 0; i < 30 && progress.isShowing(); i++) {
            TestSupport.idle();
        }
        assertFalse(progress.isShowing());
    }
}
