/*
 * Checks that text typed into a new NoteEditActivity is saved once, under the given folder, when
 * the editor is left after a rotation. The insert intent names the clipboard folder as parent,
 * along with its object id and level 2, and the saved row is then looked up by its content.
 */
package io.any.copy;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import any.copy.io.R;
import io.any.copy.activity.NoteEditActivity;
import io.any.copy.db.NoteContentProvider;
import unnamed.AppPreferences;
import unnamed.AppUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(FreshAppRunner.class)
public class NoteEditInsertTest {

    @Test
    public void typedNoteIsSavedWhenTheEditorIsLeft() throws Exception {
        TestSupport.signUpWithAccount();
        // Builds the app state after sign-up, before the clipboard folder's id and object id are
        // read from AppPreferences.
        AppUtil.ensureAppState();
        long folderId = AppPreferences.getInstance().getClipboardId();

        Intent intent = new Intent(Intent.ACTION_INSERT, NoteContentProvider.CONTENT_URI)
                .putExtra("parentId", folderId)
                .putExtra("parentObjectId", AppPreferences.getInstance().getClipboardObjectId())
                .putExtra("level", 2);
        ActivityController<NoteEditActivity> controller =
                Robolectric.buildActivity(NoteEditActivity.class, intent).setup();
        ((EditText) controller.get().findViewById(R.id.note_edit_content)).setText("Buy milk and bread");
        // A rotation saves the note; the recreated editor goes on with the same row.
        controller.recreate();
        // Back, then pause, stop and destroy, as the system does when the editor is left.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                NoteContentProvider.CONTENT_URI, new String[]{"TITLE", "CONTENT", "PARENT_ID", "TYPE"},
                "CONTENT = ?", new String[]{"Buy milk and bread"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Buy milk and bread", cursor.getString(0));
        assertEquals(folderId, cursor.getLong(2));
        assertEquals(2, cursor.getInt(3));
        // Exactly one row has this content, so saving on rotation and again on leaving did not
        // write two notes.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
