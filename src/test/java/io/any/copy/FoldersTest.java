/*
 * Exercises folders, date templates and the list's multi-select on MainActivity's second tab, and
 * checks the outcomes by querying NoteContentProvider directly. setUp starts a new account's main
 * screen through LocksSteps and keeps the clipboard folder's row id and object id, which the tests
 * use as the parent of the rows they insert. Dialog steps go through LocksSteps.enter and press,
 * which act on whichever AlertDialog was shown last, so each step must come right after the action
 * that opens its dialog. idOf and count run selections against the provider, and waitFor polls
 * count for the delayed merge.
 */
package io.any.copy;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteViewPagerActivity;
import io.any.copy.db.NoteContentProvider;
import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.DaoUtil;
import unnamed.NoteListFragment;
import unnamed.NoteUtil;
import unnamed.PasscodeManager;
import unnamed.PropertiesDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static io.any.copy.LocksSteps.batch;
import static io.any.copy.LocksSteps.enter;
import static io.any.copy.NotesSteps.list;
import static io.any.copy.LocksSteps.openViewer;
import static io.any.copy.LocksSteps.positionOf;
import static io.any.copy.LocksSteps.press;
import static io.any.copy.LocksSteps.tab;
import static io.any.copy.NotesSteps.tapRow;
import static io.any.copy.LocksSteps.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folders and date templates on the clipboard tab, and the list's multi-select. */
@RunWith(FreshAppRunner.class)
public class FoldersTest {

    private MainActivity main;
    /**
     * Row id of the clipboard folder. It is the PARENT_ID of inserted notes and folders, and it is
     * also the folder that must refuse deletion.
     */
    private long clipboardId;
    private String clipboardObjectId;

    @Before
    public void setUp() throws Exception {
        main = LocksSteps.startMain();
        clipboardId = AppPreferences.getInstance().getClipboardId();
        clipboardObjectId = AppPreferences.getInstance().getClipboardObjectId();
    }

    @Test
    public void foldersAreAddedRenamedDeletedAndDateTemplatesCopied() throws Exception {
        // Tab 1 is the page whose list shows the rows inserted under the clipboard folder.
        NoteListFragment page = tab(main, 1);
        ListView list = list(page);
        shadowOf(main).clickMenuItem(R.id.action_add_folder);
        // A new name closes the dialog and writes a TYPE 1 row with that title.
        assertFalse(enter("Work").isShowing());
        long folderId = idOf("TYPE = ? AND TITLE = ?", "1", "Work");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.action_add_folder);
        // Adding the same name again keeps the dialog open and swaps the field's hint to
        // folder_exist. The count of 1 below shows that no second row was written.
        AlertDialog again = enter("Work");
        assertTrue(again.isShowing());
        assertEquals(main.getString(R.string.folder_exist),
                ((EditText) again.findViewById(R.id.edit_text_id)).getHint().toString());
        again.dismiss();
        assertEquals(1, count("TITLE = ?", "Work"));

        // Opens the folder, so the folder actions that follow apply to it.
        tapRow(list, folderId);
        // Properties of the folder, which has no object id before its first sync.
        shadowOf(main).clickMenuItem(R.id.action_properties);
        TestSupport.idle();
        // The menu's properties dialog is found by the tag TAG_PROPERTIES. The first item in its
        // list is the title line.
        DialogFragment properties = (DialogFragment) main.getFragmentManager().findFragmentByTag("TAG_PROPERTIES");
        assertEquals("Title: Work", ((ListView) properties.getDialog().findViewById(android.R.id.list)).getAdapter().getItem(0));
        properties.dismiss();
        // A PropertiesDialog given only the note id shows the same first line, so the id is enough
        // for it to load the row.
        PropertiesDialog shown = new PropertiesDialog();
        shown.setNoteId(folderId);
        shown.show(main.getFragmentManager().beginTransaction(), "TAG_SHOWN");
        TestSupport.idle();
        assertEquals("Title: Work", ((ListView) shown.getDialog().findViewById(android.R.id.list)).getAdapter().getItem(0));
        shown.dismiss();
        shadowOf(main).clickMenuItem(R.id.action_edit_folder);
        // Renaming changes the TITLE of the same row, matched here by _id, and also the screen
        // title.
        enter("Office");
        assertEquals("Office", main.getTitle().toString());
        assertEquals(1, count("_id = ? AND TITLE = ?", String.valueOf(folderId), "Office"));
        shadowOf(main).clickMenuItem(R.id.action_delete_folder);
        // Confirming the delete keeps the row and sets its STATUS to -7, and the page then leaves
        // folder mode.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("_id = ? AND STATUS = ?", String.valueOf(folderId), "-7"));
        assertFalse(page.isNoteFolderTab());
        // The clipboard folder itself is refused.
        shadowOf(main).clickMenuItem(R.id.action_delete_folder);
        assertEquals(main.getString(R.string.error), title(ShadowAlertDialog.getLatestAlertDialog()));
        // The refused delete leaves the clipboard folder's row at STATUS 1.
        assertEquals(1, count("_id = ? AND STATUS = ?", String.valueOf(clipboardId), "1"));

        // Confirming creates a TYPE 1 folder titled date_template with TYPE 3 children whose
        // titles are date patterns. Idiom yyyy/MM/dd is one of them.
        shadowOf(main).clickMenuItem(R.id.action_generate_template);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.success), title(ShadowAlertDialog.getLatestAlertDialog()));
        long templates = idOf("TYPE = ? AND TITLE = ?", "1", main.getString(R.string.date_template));
        long templateId = idOf("TYPE = ? AND PARENT_ID = ? AND TITLE = ?", "3", String.valueOf(templates), "yyyy/MM/dd");
        // A template is copied in the viewer, reached from a note in the template folder.
        long noteId = ContentUris.parseId(DaoUtil.insertNote(
                NoteUtil.newNoteValues("Today", "Today", "", 1, 3, 2, templates)));
        tapRow(list, templates);
        // The template's position in the list is used as the viewer's pager index, so the viewer's
        // pages must follow the list's order.
        NoteViewPagerActivity viewer = openViewer(main, list, noteId).get();
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(positionOf(list, templateId), false);
        TestSupport.idle();
        // Copying a template puts the current date, formatted with its pattern, on the clipboard.
        // The expected text is formatted now with the same pattern.
        shadowOf(viewer).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE).format(new Date()),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void selectedNotesAreDeletedMovedAndMerged() throws Exception {
        long a = note("a");
        long b = note("b");
        long c = note("c");
        // A folder under the clipboard folder, used as the move target.
        long folderId = ContentUris.parseId(DaoUtil.insertNote(
                NoteUtil.newNoteValues("Work", "Work", clipboardObjectId, 1, 2, 1, clipboardId)));
        ListView list = list(tab(main, 1));
        // Checks a and b, picks delete from the action mode and confirms. Both rows then have
        // STATUS -7, and a is gone from the list.
        batch(list, R.id.action_delete, a, b);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, count("STATUS = ? AND _id IN (?, ?)", "-7", String.valueOf(a), String.valueOf(b)));
        assertEquals(-1, positionOf(list, a));

        // Moving c opens a fragment tagged TAG_MOVE_FOLDER whose view is an expandable list of
        // folders, and the first child of its first group is the new folder.
        batch(list, R.id.action_move, c);
        ExpandableListView folders = (ExpandableListView)
                main.getFragmentManager().findFragmentByTag("TAG_MOVE_FOLDER").getView();
        assertEquals(folderId, folders.getExpandableListAdapter().getChildId(0, 0));
        // The click passes flat position 1 and the folder's id. Afterwards c has the folder as
        // PARENT_ID and LEVEL 3, and it has left the current list.
        folders.performItemClick(null, 1, folderId);
        TestSupport.idle();
        assertEquals(1, count("_id = ? AND PARENT_ID = ? AND LEVEL = ?", String.valueOf(c), String.valueOf(folderId), "3"));
        assertEquals(-1, positionOf(list, c));

        // Merging needs premium.
        long first = note("first");
        long second = note("second");
        batch(list, R.id.action_merge, first, second);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // Without premium, merging shows an upgrade_required dialog and writes nothing.
        assertEquals(main.getString(R.string.upgrade_required), title(refused));
        // Only a test sets an account premium; the app reads the flag when its state is built.
        // A plain "true" in the field is not the flag.
        ParseUser user = ParseUser.getCurrentUser();
        user.put("premium", "true");
        user.save();
        PasscodeManager.getInstance().setSyncEnabled(false);
        AppUtil.ensureAppState();
        // Passing no ids reuses the rows still checked from the previous call, first and second,
        // through the same action mode.
        batch(list, R.id.action_merge);
        // A new refusal dialog, not the earlier one, shows that the flag was read again after the
        // state was rebuilt.
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.upgrade_required), title(ShadowAlertDialog.getLatestAlertDialog()));
        // The value from AppUtil.getPremiumFlag is the one that unlocks merging. It goes through
        // the same save, sync-off and rebuild sequence as above.
        user.put("premium", AppUtil.getPremiumFlag());
        user.save();
        PasscodeManager.getInstance().setSyncEnabled(false);
        AppUtil.ensureAppState();
        // Cancelled during its wait, a merge keeps the notes.
        batch(list, R.id.action_merge);
        // Cancelling the dialog shown during the merge's wait leaves both source rows at STATUS 1.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestSupport.idle();
        assertEquals(2, count("STATUS = ? AND _id IN (?, ?)", "1", String.valueOf(first), String.valueOf(second)));
        batch(list, R.id.action_merge);
        // The merged note's CONTENT is each text followed by a newline, in order, and the source
        // rows then get STATUS -7.
        waitFor("CONTENT = ?", "first\nsecond\n");
        assertEquals(2, count("STATUS = ? AND _id IN (?, ?)", "-7", String.valueOf(first), String.valueOf(second)));

        // With keep_merged_note_title on, the merge still writes the joined note, but both source
        // rows stay at STATUS 1.
        AppPreferences.getInstance().putBoolean(main.getString(R.string.keep_merged_note_title), true);
        long third = note("third");
        long fourth = note("fourth");
        batch(list, R.id.action_merge, third, fourth);
        waitFor("CONTENT = ?", "third\nfourth\n");
        assertEquals(2, count("STATUS = ? AND _id IN (?, ?)", "1", String.valueOf(third), String.valueOf(fourth)));

        // A locked note in the selection is refused, with its title listed.
        DaoUtil.updateLock(third, "k", false);
        // third now has a lock, so merging it is refused with a warning whose message ends with
        // the locked title. The count of 1 shows that no second merged note was written.
        batch(list, R.id.action_merge, third, fourth);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.warning), title(warning));
        assertTrue(shadowOf(warning).getMessage().toString().endsWith(": third"));
        assertEquals(1, count("CONTENT = ?", "third\nfourth\n"));
    }

    /**
     * Inserts a note under the clipboard folder, with the text as both title and content, and
     * returns its row id.
     */
    private long note(String text) {
        return ContentUris.parseId(DaoUtil.insertNote(
                NoteUtil.newNoteValues(text, text, clipboardObjectId, 1, 2, 2, clipboardId)));
    }

    /** The merge task waits 2 s before it writes. */
    private static void waitFor(String where, String... args) {
        // Idles up to ten rounds, stopping as soon as a row matches. Exactly one row must then
        // match, so a duplicate merged note fails too.
        for (int i = 0; i < 10 && count(where, args) == 0; i++) {
            TestSupport.idle();
        }
        assertEquals(1, count(where, args));
    }

    /**
     * Returns the _id of the first matching row and fails if no row matches.
     */
    private static long idOf(String where, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                NoteContentProvider.CONTENT_URI, new String[]{"_id"}, where, args, null);
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    /**
     * Returns the number of matching rows, closing the cursor before returning.
     */
    private static int count(String where, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                NoteContentProvider.CONTENT_URI, new String[]{"_id"}, where, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
