package io.any.copy;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.DaoUtil;
import unnamed.NoteListFragment;
import unnamed.NoteUtil;
import unnamed.PasscodeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the note tests share: a signed-up user's main screen on the clipboard tab, rows put in
 * place beforehand, taps on list rows, and the activity an intent of the app starts.
 */
final class NotesSteps {

    private NotesSteps() {
    }


    /** Signs up, creates the default folders and returns the clipboard folder's id. */
    static long signUp() throws Exception {
        // The app state is built once per process; each test has a new account and database.
        PasscodeManager.getInstance().setSyncEnabled(false);
        TestSupport.signUpWithAccount();
        AppUtil.ensureAppState();
        return AppPreferences.getInstance().getClipboardId();
    }

    /** A row of TYPE type (1 folder, 2 note) with STATUS 1 under parentId. */
    static long insert(String title, String content, int type, int level, long parentId) throws Exception {
        // A later MODIFIED than the rows before it: the lists sort newest first.
        Thread.sleep(2);
        ContentValues values = NoteUtil.newNoteValues(title, content, "", 1, level, type, parentId);
        return Long.parseLong(DaoUtil.insertNote(values).getLastPathSegment());
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** Selects the clipboard tab (index 1) and returns its page. */
    static NoteListFragment clipboardTab(MainActivity activity) {
        return LocksSteps.tab(activity, 1);
    }

    static ListView list(NoteListFragment page) {
        return (ListView) page.getView().findViewById(R.id.note_list);
    }

    /** Taps the row of the given note id. */
    static void tapRow(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("row " + id + " not listed");
    }

    /**
     * Builds the activity that the next intent started by {@code from} resolves to, as the system
     * would (an implicit intent goes through the manifest's filters and the provider's type).
     */
    static ActivityController<? extends Activity> startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return start(intent);
    }

    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            Intent typed = new Intent(intent).setDataAndType(intent.getData(),
                    intent.resolveType(RuntimeEnvironment.getApplication()));
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(typed, 0);
            assertNotNull("no activity takes " + typed, info);
            name = info.activityInfo.name;
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        TestSupport.idle();
        return controller;
    }

    /** From the main screen's clipboard tab, taps the note and returns the viewer it opens. */
    static ActivityController<? extends Activity> viewFromClipboardTab(long noteId) throws Exception {
        MainActivity main = startMain();
        tapRow(list(clipboardTab(main)), noteId);
        return startNext(main);
    }

    /** The title on the viewer's page now shown. */
    static String shownTitle(Activity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.note_title)).getText().toString();
    }

    /** TITLE, CONTENT, STATUS, PARENT_ID, LEVEL, FREQUENCY, CREATED, MODIFIED of the one row. */
    static Object[] row(String where, String arg) {
        Cursor c = DaoUtil.queryNotes(where, new String[]{arg}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Object[] result = {c.getString(c.getColumnIndex("TITLE")), c.getString(c.getColumnIndex("CONTENT")),
                c.getInt(c.getColumnIndex("STATUS")), c.getLong(c.getColumnIndex("PARENT_ID")),
                c.getInt(c.getColumnIndex("LEVEL")), c.getInt(c.getColumnIndex("FREQUENCY")),
                c.getLong(c.getColumnIndex("CREATED")), c.getLong(c.getColumnIndex("MODIFIED"))};
        c.close();
        return result;
    }

    /** The row's TITLE, CONTENT, STATUS, PARENT_ID, LEVEL, FREQUENCY. */
    static Object[] row(long id) {
        return Arrays.copyOf(row("_id = ?", String.valueOf(id)), 6);
    }
}
