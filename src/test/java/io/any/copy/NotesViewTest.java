/*
 * Covers the note viewer opened from the clipboard tab: paging, copy, delete with undo, favourite,
 * share and properties. Each test reaches the viewer through NotesSteps and presses menu items
 * through the Robolectric shadow. It checks the stored row with NotesSteps.row, reading CONTENT at
 * index 1, STATUS at 2 and FREQUENCY at 5. titleAt reads a title from the list's cursor so the
 * viewer's pages can be matched against the list's order.
 */
package io.any.copy;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import unnamed.AppUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class NotesViewTest {

    /** Swiping shows the next note of the list; copy puts its content on the clipboard and counts it. */
    @Test
    public void swipeShowsNextNoteAndCopyPutsItOnClipboard() throws Exception {
        // No note is inserted here, so the test relies on the tab listing at least two rows after
        // sign-up, reading positions 0 and 1.
        NotesSteps.signUp();
        MainActivity main = NotesSteps.startMain();
        ListView list = NotesSteps.list(NotesSteps.clipboardTab(main));
        NotesSteps.tapRow(list, list.getAdapter().getItemId(0));
        Activity viewer = NotesSteps.startNext(main).get();
        assertEquals(titleAt(list, 0), NotesSteps.shownTitle(viewer));

        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        TestSupport.idle();
        // Page 1 shows the list's row 1: the pages follow the list's order.
        assertEquals(titleAt(list, 1), NotesSteps.shownTitle(viewer));

        long id = list.getAdapter().getItemId(1);
        shadowOf(viewer).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(NotesSteps.row(id)[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // FREQUENCY counts copies: one copy takes it from 0 to 1.
        assertEquals(1, NotesSteps.row(id)[5]);
    }

    /**
     * Delete marks the note -5 and moves on; undo on its page restores it; favourite sets STATUS 2;
     * a delete left in place when the viewer closes becomes -7.
     */
    @Test
    public void deleteUndoFavouriteAndLeave() throws Exception {
        long clipboardId = NotesSteps.signUp();
        long id = NotesSteps.insert("Tea", "Green tea at five", 2, 2, clipboardId);
        Activity viewer = NotesSteps.viewFromClipboardTab(id).get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // The note's page, remembered to return to it after delete moves on.
        int page = pager.getCurrentItem();

        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        TestSupport.idle();
        // Delete first marks STATUS -5 and advances the pager by one page.
        assertEquals(-5, NotesSteps.row(id)[2]);
        assertEquals(page + 1, pager.getCurrentItem());
        pager.setCurrentItem(page);
        TestSupport.idle();
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        // Delete pressed again on the same page acts as undo, putting STATUS back to 1.
        assertEquals(1, NotesSteps.row(id)[2]);

        shadowOf(viewer).clickMenuItem(R.id.action_favorite);
        assertEquals(2, NotesSteps.row(id)[2]);

        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        // Leaving while the delete is still in place turns the -5 into -7.
        assertEquals(-7, NotesSteps.row(id)[2]);
    }

    /** Share as text sends the content; properties list title, size, use count, created, modified. */
    @Test
    public void shareSendsContentAndPropertiesListTheNote() throws Exception {
        long clipboardId = NotesSteps.signUp();
        long id = NotesSteps.insert("Tea", "Green tea at five", 2, 2, clipboardId);
        Activity viewer = NotesSteps.viewFromClipboardTab(id).get();

        Menu menu = shadowOf(viewer).getOptionsMenu();
        // The share item is performed first so that its submenu is filled; its first entry is then
        // used as the share target.
        menu.performIdentifierAction(R.id.action_share, 0);
        MenuItem target = menu.findItem(R.id.action_share).getSubMenu().getItem(0);
        menu.findItem(R.id.action_share).getSubMenu().performIdentifierAction(target.getItemId(), 0);
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Green tea at five", sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(viewer).clickMenuItem(R.id.action_properties);
        TestSupport.idle();
        ListAdapter lines = ((ListView) ((DialogFragment) viewer.getFragmentManager()
                .findFragmentByTag("TAG_PROPERTIES")).getDialog().findViewById(android.R.id.list)).getAdapter();
        Object[] row = NotesSteps.row("_id = ?", String.valueOf(id));
        // Five lines: title, size, times copied, created, modified.
        assertEquals(5, lines.getCount());
        assertEquals("Title: Tea", lines.getItem(0));
        // "Green tea at five" is 17 characters.
        assertEquals("Size: 17 characters", lines.getItem(1));
        assertEquals("Times copied: 0", lines.getItem(2));
        // row[6] and row[7] are CREATED and MODIFIED, shown through AppUtil.formatTimestamp.
        assertEquals("Created: " + AppUtil.formatTimestamp((Long) row[6]), lines.getItem(3));
        assertEquals("Modified: " + AppUtil.formatTimestamp((Long) row[7]), lines.getItem(4));
    }

    private static String titleAt(ListView list, int position) {
        // The adapter's item is its Cursor moved to that position.
        Cursor c = (Cursor) list.getAdapter().getItem(position);
        return c.getString(c.getColumnIndex("TITLE"));
    }
}
