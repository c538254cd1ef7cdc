/*
 * Exercises the note editor through each way in: the clipboard tab's add button, a text/plain
 * share, Edit in the viewer, and an ACTION_EDIT intent for a provider URI. Each test signs up with
 * NotesSteps, seeds rows and builds the editor from the intent the previous screen started. It
 * then acts on the editor's fields and menu and closes it with Back and pause/stop/destroy before
 * reading the stored row through NotesSteps.row. Private helpers open the editor through the
 * viewer, confirm the latest alert dialog, pick a folder in the move dialog, and make a config
 * current through Parse's non-public config classes.
 */
package io.any.copy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.parse.ParseConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteEditActivity;
import io.any.copy.db.NoteContentProvider;
import unnamed.AppPreferences;
import unnamed.DaoUtil;
import unnamed.NoteListFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class NotesEditTest {

    /**
     * The add button of the clipboard tab, inside an opened folder, opens the editor; a typed note
     * is saved in that folder, and a note left empty is discarded with its toast.
     */
    @Test
    public void addButtonSavesTypedNoteInOpenFolderAndDiscardsEmptyOne() throws Exception {
        long clipboardId = NotesSteps.signUp();
        long folderId = NotesSteps.insert("Recipes", "Recipes", 1, 2, clipboardId);
        MainActivity main = NotesSteps.startMain();
        NoteListFragment page = NotesSteps.clipboardTab(main);
        // Opening the folder first makes it the parent that a note added from the button gets.
        NotesSteps.tapRow(NotesSteps.list(page), folderId);

        page.getView().findViewById(R.id.fab).performClick();
        ActivityController<? extends Activity> editor = NotesSteps.startNext(main);
        assertTrue(editor.get() instanceof NoteEditActivity);
        content(editor.get()).setText("Scones with clotted cream");
        editor.get().onBackPressed();
        // The editor is driven to destroy before the row is read, so whatever it writes on closing
        // is in place.
        editor.pause().stop().destroy();
        Object[] row = NotesSteps.row("CONTENT = ?", "Scones with clotted cream");
        // Indices 0, 2, 3, 4 are TITLE, STATUS, PARENT_ID, LEVEL. The title is the content's first
        // 20 characters: "Scones" (6) + " with" (11) + " clotted" (19) + " " gives 20. Level 3 is
        // one below the folder's level 2.
        assertArrayEquals(new Object[]{"Scones with clotted ", 1, folderId, 3},
                new Object[]{row[0], row[2], row[3], row[4]});

        page.getView().findViewById(R.id.fab).performClick();
        editor = NotesSteps.startNext(main);
        // Nothing was typed, so Back meets an empty note.
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        assertEquals(main.getString(R.string.discard_empty_content), ShadowToast.getTextOfLatestToast());
        TestSupport.idle();
        // The folder still lists only the scones note, so the empty one left no row.
        assertEquals(1, NotesSteps.list(page).getAdapter().getCount());

        // A typed note deleted before any save is not kept.
        page.getView().findViewById(R.id.fab).performClick();
        editor = NotesSteps.startNext(main);
        content(editor.get()).setText("Never mind");
        // Delete asks for confirmation; confirm() presses its positive button.
        shadowOf(editor.get()).clickMenuItem(R.id.action_delete);
        confirm();
        editor.pause().stop().destroy();
        // Queried straight from DaoUtil: no row with that content exists at all.
        assertEquals(0, DaoUtil.queryNotes("CONTENT = ?", new String[]{"Never mind"}, null).getCount());

        // A note without any content is empty too.
        NotesSteps.insert("Blank", null, 2, 3, folderId);
        // The count of 1 shows that the null-content row is the only empty note left; the scones
        // note has content and stays.
        assertEquals(1, DaoUtil.deleteEmptyNotes());
    }

    /** Text another app sends as text/plain becomes a note in the import folder. */
    @Test
    public void sharedTextBecomesNoteInImportFolder() throws Exception {
        NotesSteps.signUp();
        // An implicit intent with no component, so NotesSteps.start resolves it through the
        // manifest filters.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Meet at the station at nine");
        ActivityController<? extends Activity> editor = NotesSteps.start(send);
        editor.get().onBackPressed();
        editor.pause().stop().destroy();

        Object[] row = NotesSteps.row("CONTENT = ?", "Meet at the station at nine");
        // As with the scones note, the title is the first 20 characters: "Meet at the station" is
        // 19, plus the following space.
        assertEquals("Meet at the station ", row[0]);
        // The shared note's parent is the import folder id kept in AppPreferences, not the
        // clipboard.
        assertEquals(AppPreferences.getInstance().getParentIdImport(), row[3]);
    }

    /**
     * Edit from the viewer changes title and content; a title over the configured limit (a config
     * that arrives while the editor is open) shows its error.
     */
    @Test
    public void editFromViewerChangesTitleAndContent() throws Exception {
        long clipboardId = NotesSteps.signUp();
        long id = NotesSteps.insert("Tea", "Green tea at five", 2, 2, clipboardId);
        Activity viewer = NotesSteps.viewFromClipboardTab(id).get();
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        ActivityController<? extends Activity> editor = NotesSteps.startNext(viewer);
        // The editor opens holding the stored content.
        assertEquals("Green tea at five", content(editor.get()).getText().toString());

        EditText title = (EditText) editor.get().findViewById(R.id.note_edit_title);
        title.setText("Afternoon tea");
        content(editor.get()).setText("Black tea at four");
        // The limit of 10 becomes current only now, while the editor is open; the append below
        // then changes the text after it has arrived.
        configArrives("max_title_length_edit", 10);
        title.append("!");
        // The error text's {length} placeholder is filled with the limit, 10; "Afternoon tea!" has
        // 14 characters.
        assertEquals(editor.get().getString(R.string.error_long_title).replace("{length}", "10"),
                title.getError().toString());
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        // The title over the limit is still saved. FREQUENCY stays 0 and LEVEL stays 2.
        assertArrayEquals(new Object[]{"Afternoon tea!", "Black tea at four", 1, clipboardId, 2, 0},
                NotesSteps.row(id));
    }

    /**
     * The editor's menu, each time opened from the list through the viewer: discard puts back
     * what an autosave wrote; favourite sets STATUS 2 and the folder picker moves the note;
     * delete marks it STATUS -7.
     */
    @Test
    public void editorMenuDiscardsFavouritesMovesAndDeletes() throws Exception {
        long clipboardId = NotesSteps.signUp();
        long workId = NotesSteps.insert("Work", "Work", 1, 2, clipboardId);
        long id = NotesSteps.insert("Tea", "Green tea at five", 2, 2, clipboardId);
        MainActivity main = NotesSteps.startMain();
        ListView list = NotesSteps.list(NotesSteps.clipboardTab(main));

        ActivityController<? extends Activity> editor = edit(main, list, id);
        content(editor.get()).setText("Coffee instead");
        // Pausing and resuming autosaves: the row already holds the new content before discard.
        editor.pause().resume();
        assertEquals("Coffee instead", NotesSteps.row(id)[1]);
        shadowOf(editor.get()).clickMenuItem(R.id.action_discard);
        confirm();
        // Confirming discard finishes the editor; the row's original values below show the
        // autosave was put back.
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        assertArrayEquals(new Object[]{"Tea", "Green tea at five", 1, clipboardId, 2, 0}, NotesSteps.row(id));

        editor = edit(main, list, id);
        // Favourite sets STATUS 2. The edit-folder item opens the picker, whose view exists only
        // after the idle.
        shadowOf(editor.get()).clickMenuItem(R.id.action_favorite);
        shadowOf(editor.get()).clickMenuItem(R.id.action_edit_folder);
        TestSupport.idle();
        pickFolder(editor.get(), workId);
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        // Moved under Work, the note's LEVEL becomes 3, one below Work's 2, and its STATUS stays
        // 2.
        assertArrayEquals(new Object[]{"Tea", "Green tea at five", 2, workId, 3, 0}, NotesSteps.row(id));

        // Another app's edit request carries only the note: discard keeps its folder and level.
        editor = NotesSteps.start(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, id)));
        shadowOf(editor.get()).clickMenuItem(R.id.action_discard);
        confirm();
        editor.pause().stop().destroy();
        assertArrayEquals(new Object[]{"Tea", "Green tea at five", 2, workId, 3, 0}, NotesSteps.row(id));

        TestSupport.idle();
        // The note now lives in Work, so Work has to be opened before the note's row can be
        // tapped.
        NotesSteps.tapRow(list, workId);
        editor = edit(main, list, id);
        // Emptied content is still deleted.
        content(editor.get()).setText("");
        shadowOf(editor.get()).clickMenuItem(R.id.action_delete);
        confirm();
        editor.pause().stop().destroy();
        // STATUS -7 is what delete leaves, even though the content was emptied first.
        assertEquals(-7, NotesSteps.row(id)[2]);
    }

    /** Taps the note in the list, then Edit in the viewer that opens. */
    private static ActivityController<? extends Activity> edit(Activity main, ListView list, long id)
            throws Exception {
        NotesSteps.tapRow(list, id);
        // The viewer is built from the intent that main started last, so it must be the tap's
        // intent.
        Activity viewer = NotesSteps.startNext(main).get();
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        return NotesSteps.startNext(viewer);
    }

    private static EditText content(Activity editor) {
        return (EditText) editor.findViewById(R.id.note_edit_content);
    }

    /**
     * Acts on the most recently shown alert dialog, so it is called right after the step that
     * showed it.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Taps the folder's row in the open folder picker. */
    private static void pickFolder(Activity activity, long folderId) {
        // The picker is the fragment tagged TAG_MOVE_FOLDER, and its root view is the
        // ExpandableListView.
        ExpandableListView list = (ExpandableListView) activity.getFragmentManager()
                .findFragmentByTag("TAG_MOVE_FOLDER").getView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Only child rows are compared with the id; group headers are never clicked.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChildId(g, c) == folderId) {
                    // performItemClick takes a flat position, so the packed (group, child)
                    // position is converted first.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, folderId);
                    TestSupport.idle();
                    return;
                }
            }
        }
        // Fails the test when no child row of any group carries the folder's id.
        throw new AssertionError("folder " + folderId + " not offered");
    }

    /** A fetched config with these values becomes the current one, as a config fetch leaves it. */
    private static void configArrives(String key, Object value) throws Exception {
        // The map constructor and getConfigController are not public, so both are reached by
        // reflection and made accessible.
        Constructor<ParseConfig> make = ParseConfig.class.getDeclaredConstructor(Map.class);
        Method controller = ParseConfig.class.getDeclaredMethod("getConfigController");
        make.setAccessible(true);
        controller.setAccessible(true);
        // getConfigController is static, so it is invoked with a null receiver.
        Object configController = controller.invoke(null);
        Method current = configController.getClass().getDeclaredMethod("getCurrentConfigController");
        current.setAccessible(true);
        Object currentController = current.invoke(configController);
        Method set = currentController.getClass().getMethod("setCurrentConfigAsync", ParseConfig.class);
        set.setAccessible(true);
        ((bolts.Task<?>) set.invoke(currentController,
                make.newInstance(Collections.<String, Object>singletonMap(key, value)))).waitForCompletion();
        // Waiting on the returned task above means the config is current by this check.
        assertNotNull(ParseConfig.getCurrentConfig().get(key));
    }
}
