/*
 * Checks browsing in the main screen's clipboard tab. Rows are seeded through NotesSteps: a folder
 * (type 1) holding one note, and a note beside it. The list is then driven by row taps, Back and
 * the up arrow, and the viewer it starts is built by NotesSteps.startNext. The single test relies
 * on its order: the folder is opened, left, reopened and left again, and only then is the note
 * tapped.
 */
package io.any.copy;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteViewPagerActivity;
import unnamed.NoteListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(FreshAppRunner.class)
public class NotesBrowseTest {

    /**
     * In the clipboard tab a folder row opens the folder (its rows, its title, the up arrow) and
     * Back or the up arrow returns to the tab; a note row opens the viewer at that note, past the
     * folder rows.
     */
    @Test
    public void clipboardTabOpensFolderAndNote() throws Exception {
        long clipboardId = NotesSteps.signUp();
        // A folder at level 2 under the clipboard; the note put inside it gets level 3, one
        // deeper.
        long folderId = NotesSteps.insert("Recipes", "Recipes", 1, 2, clipboardId);
        NotesSteps.insert("Pancakes", "Flour, milk, eggs", 2, 3, folderId);
        long teaId = NotesSteps.insert("Tea", "Green tea at five", 2, 2, clipboardId);

        MainActivity activity = NotesSteps.startMain();
        NoteListFragment page = NotesSteps.clipboardTab(activity);
        ListView list = NotesSteps.list(page);
        // The tab's row count before any folder opens; it is compared after Back to show the tab's
        // own rows came back.
        int tabRows = list.getAdapter().getCount();

        NotesSteps.tapRow(list, folderId);
        assertEquals("Recipes", activity.getTitle().toString());
        // Only Pancakes lives in the folder, so the opened folder lists exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(page.isNoteFolderTab());

        activity.onBackPressed();
        TestSupport.idle();
        assertFalse(page.isNoteFolderTab());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(tabRows, list.getAdapter().getCount());

        NotesSteps.tapRow(list, folderId);
        // android.R.id.home is the up arrow's item id, so passing it here takes the same path as
        // tapping the arrow.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        TestSupport.idle();
        assertFalse(page.isNoteFolderTab());

        // Tea sits at the clipboard's top level, so its row is only reachable once the folder is
        // closed.
        NotesSteps.tapRow(list, teaId);
        Activity viewer = NotesSteps.startNext(activity).get();
        assertTrue(viewer instanceof NoteViewPagerActivity);
        assertEquals("Tea", NotesSteps.shownTitle(viewer));
    }
}
