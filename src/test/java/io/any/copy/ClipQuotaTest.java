/*
 * Tests the behaviour once an account's allowed note count, the user's size field, is below the
 * number of notes it holds: MainActivity shows a storage warning at start, the new-note editor
 * offers the premium screen, and the clip service saves nothing and posts a notification instead.
 * A second test reads a stored count while nobody is signed in. storageWarnings counts shown
 * AlertDialogs whose message is the more_space_needed_detail text.
 */
package io.any.copy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import any.copy.io.R;
import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteEditActivity;
import io.any.copy.activity.PremiumActivity;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.service.AnyCopyService;
import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.FragmentProvider;
import unnamed.NoteListFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class ClipQuotaTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void overQuotaNewNotesLeadToPremiumAndClipsAreNotSaved() throws Exception {
        ParseUser user = TestSupport.signUpWithAccount();
        AppUtil.ensureAppState();
        // Fewer than the welcome notes the new account starts with.
        user.put("size", 1);
        // The limit is saved to the server, so the app sees it when MainActivity starts.
        user.save();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        assertEquals(1, storageWarnings());

        ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
        // The pager's adapter is a FragmentProvider, which gives the fragment of the current tab.
        NoteListFragment tab = (NoteListFragment) ((FragmentProvider) pager.getAdapter()).getFragment(pager.getCurrentItem());
        // Cleared so that the next started activity is the one the add button opens.
        shadowOf(main.get()).clearNextStartedActivities();
        tab.getView().findViewById(R.id.fab).performClick();
        Intent insert = shadowOf(main.get()).getNextStartedActivity();
        // The editor is built from the exact intent the add button produced, and over the limit it
        // shows the more-space dialog at once.
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, insert).setup().get();
        AlertDialog moreSpace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.more_space_needed), shadowOf(moreSpace).getMessage().toString());
        moreSpace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the dialog opens PremiumActivity from the editor.
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling earlier notifications ensures the one read below comes from this clip.
        nm.cancelAll();
        Robolectric.buildService(AnyCopyService.class).create().startCommand(0, 1);
        ClipCaptureTest.copy("No room for this");
        Cursor c = app.getContentResolver().query(NoteContentProvider.CONTENT_URI, new String[]{"_id"},
                "CONTENT = ?", new String[]{"No room for this"}, null);
        assertEquals(0, c.getCount());
        c.close();
        // The over-limit notice is posted under AccountActivity.class.hashCode(), with its text in
        // the android.text extra.
        assertEquals(app.getString(R.string.more_space_needed), shadowOf(nm)
                .getNotification(AccountActivity.class.hashCode()).extras.getCharSequence("android.text").toString());

        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            TestSupport.idle();
        }
        // storageWarnings counts every dialog ShadowDialog recorded as shown during this test, so
        // the expected value is a running total, not a count for the last start.
        assertEquals(3, storageWarnings());
    }

    @Test
    public void storedCountIsReadWithNobodyLoggedIn() {
        // No user is signed up here, so setCount and getCount work without a logged-in user.
        AppPreferences.getInstance().setCount(7);
        assertEquals(7, AppPreferences.getInstance().getCount());
    }

    private int storageWarnings() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && app.getString(R.string.more_space_needed_detail)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                shown++;
            }
        }
        return shown;
    }
}
