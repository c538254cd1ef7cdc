/*
 * Checks locks on notes and folders, and sharing a note as an image, on a new account's main
 * screen started by LocksSteps. Keys are typed into the latest dialog through enter. decryptedLock
 * reads the row's LOCK column from the provider and decrypts it with AppUtil's hashed key, so the
 * tests compare against the key as typed, or null once the lock is removed. Viewers are opened
 * from a list row with openViewer and closed with leave, which destroys them before the next one
 * opens.
 */
package io.any.copy;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteViewPagerActivity;
import io.any.copy.db.NoteContentProvider;
import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.CryptoManager;
import unnamed.DaoUtil;
import unnamed.NoteUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static io.any.copy.LocksSteps.enter;
import static io.any.copy.LocksSteps.leave;
import static io.any.copy.NotesSteps.list;
import static io.any.copy.LocksSteps.nextStarted;
import static io.any.copy.LocksSteps.openViewer;
import static io.any.copy.LocksSteps.positionOf;
import static io.any.copy.LocksSteps.tab;
import static io.any.copy.NotesSteps.tapRow;
import static io.any.copy.LocksSteps.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locks on notes and folders, and a note shared as an image. */
@RunWith(FreshAppRunner.class)
public class LocksTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = LocksSteps.startMain();
    }

    @Test
    public void notesAndFoldersAskForTheirKeyUntilTheLockIsRemoved() throws Exception {
        // A note locked from the viewer.
        ListView all = list(tab(main, 0));
        // Whichever note the new account's first tab lists first. Nothing below depends on which
        // note it is.
        long noteId = all.getItemIdAtPosition(0);
        ActivityController<NoteViewPagerActivity> controller = openViewer(main, all, noteId);
        // Cancelling the lock dialog leaves the note shown.
        shadowOf(controller.get()).clickMenuItem(R.id.action_lock);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Runs the main looper for a second, so work posted by the cancel has run before
        // visibility is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.content_view).getVisibility());
        shadowOf(controller.get()).clickMenuItem(R.id.action_lock);
        // A key closes the dialog and is stored encrypted in LOCK.
        assertFalse(enter("k1").isShowing());
        assertEquals("k1", decryptedLock(noteId));
        leave(controller);

        // Reopening the locked note asks for its key at once, with the content hidden.
        controller = openViewer(main, all, noteId);
        NoteViewPagerActivity viewer = controller.get();
        View content = viewer.findViewById(R.id.content_view);
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(viewer.getString(R.string.locked), title(unlock));
        assertEquals(View.GONE, content.getVisibility());
        // A wrong key keeps the same dialog open and switches its hint to lock_incorrect_key. The
        // right key then closes the dialog and shows the content.
        enter("k2");
        assertTrue(unlock.isShowing());
        assertEquals(viewer.getString(R.string.lock_incorrect_key),
                ((EditText) unlock.findViewById(R.id.edit_text_id)).getHint().toString());
        enter("k1");
        assertFalse(unlock.isShowing());
        assertEquals(View.VISIBLE, content.getVisibility());
        // Unlocking asks for the key again in a remove_lock dialog, and afterwards LOCK is null.
        shadowOf(viewer).clickMenuItem(R.id.action_unlock);
        assertEquals(viewer.getString(R.string.remove_lock), title(enter("k1")));
        assertNull(decryptedLock(noteId));
        leave(controller);

        // A folder locked from the list's multi-select; its key opens it and the notes in it.
        long folderId = ContentUris.parseId(DaoUtil.insertNote(NoteUtil.newNoteValues("Work", "Work",
                AppPreferences.getInstance().getClipboardObjectId(), 1, 2, 1,
                AppPreferences.getInstance().getClipboardId())));
        // A child at level 3 inside the folder. Locking the folder writes the same key to this
        // child's LOCK as well.
        long childId = ContentUris.parseId(DaoUtil.insertNote(
                NoteUtil.newNoteValues("Inside", "Inside", "", 1, 3, 2, folderId)));
        ListView list = list(tab(main, 1));
        // Checking the folder row is enough to bring up the key dialog here. No action-mode item
        // is picked.
        list.setItemChecked(positionOf(list, folderId), true);
        enter("f1");
        assertEquals("f1", decryptedLock(folderId));
        assertEquals("f1", decryptedLock(childId));

        // Tapping the locked folder asks for its key. A wrong key leaves the dialog showing, and
        // the child stays out of the list.
        tapRow(list, folderId);
        unlock = enter("f2");
        assertEquals(main.getString(R.string.locked), title(unlock));
        assertTrue(unlock.isShowing());
        assertEquals(-1, positionOf(list, childId));
        enter("f1");
        assertFalse(unlock.isShowing());
        // After the folder key is accepted, the child opens with its content visible and no
        // further prompt.
        controller = openViewer(main, list, childId);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.content_view).getVisibility());
        leave(controller);

        // Back leaves the folder. Checking its row again then opens a remove_lock dialog, and the
        // key clears the lock on both the folder and the child.
        main.onBackPressed();
        TestSupport.idle();
        list.setItemChecked(positionOf(list, folderId), true);
        assertEquals(main.getString(R.string.remove_lock), title(enter("f1")));
        assertNull(decryptedLock(folderId));
        assertNull(decryptedLock(childId));
    }

    @Test
    public void noteIsSharedAsAnImageFile() throws Exception {
        ListView list = list(tab(main, 0));
        long noteId = list.getItemIdAtPosition(0);
        NoteViewPagerActivity viewer = openViewer(main, list, noteId).get();
        shadowOf(viewer).clickMenuItem(R.id.action_generate_img_and_share_to_wechat);
        // nextStarted idles up to ten rounds, giving the image time to be written before the
        // intent is looked for.
        Intent chooser = nextStarted(viewer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "1_AnyCopy_apk"), image.getParentFile());
        assertTrue(image.length() > 0);

        // With the WeChat-circle setting on, the image goes to WeChat and the text to the clipboard.
        AppPreferences.getInstance().putBoolean(main.getString(R.string.force_share_to_wechat_circle), true);
        // Registers an activity in the WeChat package that accepts image sends, so it can be
        // resolved. With the setting on, the share intent then names that package.
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(weChat, filter);
        shadowOf(viewer).clickMenuItem(R.id.action_generate_img_and_share_to_wechat);
        Intent toWeChat = nextStarted(viewer);
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        assertTrue(new File(((Uri) toWeChat.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        // The note's stored content, as DaoUtil returns it, is what lands on the clipboard.
        assertEquals(DaoUtil.getContentById(noteId), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Fails if no row has this id. A null LOCK stays null, meaning the row is not locked, and any
     * other value is decrypted with the app's hashed key.
     */
    private static String decryptedLock(long id) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                NoteContentProvider.CONTENT_URI, new String[]{"LOCK"}, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        assertTrue(cursor.moveToFirst());
        String lock = cursor.getString(0);
        cursor.close();
        return lock == null ? null : CryptoManager.getInstance().decryptOrDefault(lock, AppUtil.getHashedKey());
    }
}
