/*
 * Tests clip capture by AnyCopyService: a boot broadcast starts the service, which adds a popup
 * view through the window manager and saves text copied by other apps as notes under the current
 * parent folder. copy sets the system clipboard and awaitClipCheck waits until the service's
 * check, queued on AsyncTask's serial executor, has finished, by queuing an empty task behind it.
 * count queries the content provider for rows with exact content under AppPreferences' parent id.
 * The second test checks that the ongoing notification's tab labels open MainActivity on each tab
 * and that the disable-notification setting removes and restores it.
 */
package io.any.copy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v4.view.ViewPager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import any.copy.io.R;
import io.any.copy.activity.AnyCopyPreferenceActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.service.AnyCopyService;
import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.DaoUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class ClipCaptureTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void copiedTextIsSavedOnceWithUndoInPartsOrRefused() throws Exception {
        TestSupport.signUpWithAccount();
        // setPackage makes the broadcast explicit, so it reaches this app's own boot receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        TestSupport.idle();
        // The boot receiver must have asked to start the service; Robolectric only records the
        // intent, so the service is built from it by hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnyCopyService.class.getName(), start.getComponent().getClassName());
        AnyCopyService service = Robolectric.buildService(AnyCopyService.class, start).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The popup is the first view the service added to the window manager.
        View popup = wm.getViews().get(0);

        copy("Meeting at nine tomorrow");
        assertEquals(1, count("Meeting at nine tomorrow"));
        assertEquals(View.VISIBLE, popup.getVisibility());
        popup.findViewById(R.id.iv_undo).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        // Undo both hides the popup and deletes the note just saved.
        assertEquals(0, count("Meeting at nine tomorrow"));

        copy("Call the plumber");
        copy("Call the plumber");
        // Copying identical text twice leaves one row.
        assertEquals(1, count("Call the plumber"));

        DaoUtil.copyToClipboard("Our own note");
        // copy is not used here, since it would set another clip; this checks that text the app
        // puts on the clipboard itself is not saved again.
        awaitClipCheck();
        assertEquals(0, count("Our own note"));

        // Five words a note (the settings' words-per-note value); a clip over the limit is refused.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_single_note_word_count), "5").commit();
        // With five words per note, 12 words split into 5, 5 and 2, each part saved with a
        // trailing space: "a b c d e ", "f g h i j ", "k l ".
        copy("a b c d e f g h i j k l");
        assertEquals(1, count("a b c d e "));
        assertEquals(1, count("f g h i j "));
        assertEquals(1, count("k l "));

        // A clip exactly getMaxLength characters long is refused and reported with a toast.
        char[] tooLong = new char[(int) AppState.getMaxLength()];
        Arrays.fill(tooLong, 'x');
        copy(new String(tooLong));
        assertEquals(0, count(new String(tooLong)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This clip is too long"));

        // A destroyed service takes its popup away and no longer saves clips.
        service.onDestroy();
        // onDestroy removes the popup view, and clips copied afterwards are not saved.
        assertTrue(wm.getViews().isEmpty());
        copy("After the service stopped");
        assertEquals(0, count("After the service stopped"));
    }

    @Test
    public void ongoingNotificationFollowsTheSettingAndOpensEachTab() throws Exception {
        TestSupport.signUpWithAccount();
        // Starting MainActivity also starts the service, which is then built from the recorded
        // intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnyCopyService.class.getName(), start.getComponent().getClassName());
        ServiceController<AnyCopyService> service =
                Robolectric.buildService(AnyCopyService.class, start).create().startCommand(0, 1);
        // Cleared so that getNextStartedActivity returns only what each label click opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Labels must match the initial folder names ignoring case.
        String[] tabs = app.getResources().getStringArray(R.array.folder_name_init);
        int[] labels = {R.id.text_view_1, R.id.text_view_2, R.id.text_view_3};
        // Inflating the notification's RemoteViews gives real views whose clicks fire the intents
        // set on them.
        View content = ongoing().contentView.apply(app, null);
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
        for (int i = 0; i < 3; i++) {
            TextView label = (TextView) content.findViewById(labels[i]);
            assertTrue(tabs[i].equalsIgnoreCase(label.getText().toString()));
            label.performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(i, opened.getIntExtra("tab_index", -1));
            // newIntent delivers the opened intent to the running activity, which must switch the
            // pager to the tab given by tab_index.
            main.newIntent(opened);
            TestSupport.idle();
            assertEquals(i, pager.getCurrentItem());
        }
        // After a swipe to another tab, the label of the tab left behind selects it again.
        pager.setCurrentItem(1, false);
        content.findViewById(labels[2]).performClick();
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestSupport.idle();
        assertEquals(2, pager.getCurrentItem());

        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(AnyCopyPreferenceActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference hide = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_disable_notification));
        // Clicking through the list runs the preference's own toggle and listeners; the first
        // click checks it and removes the notification.
        clickPreference(settings, hide);
        assertTrue(hide.isChecked());
        assertNull(ongoing());
        // A new start command must not bring the notification back while it is disabled.
        service.startCommand(0, 2);
        assertNull(ongoing());
        clickPreference(settings, hide);
        assertNotNull(ongoing());
    }

    private Notification ongoing() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification is posted under this id.
        return shadowOf(nm).getNotification("ANY_COPY_GOING_NOTIFICATION".hashCode());
    }

    private void clickPreference(PreferenceFragment fragment, Preference preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by identity; list.performItemClick clicks as a user would.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        TestSupport.idle();
    }

    /** Another app copies text; returns once the service's check (a serial AsyncTask) is done. */
    static void copy(String text) throws Exception {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("other app", text));
        awaitClipCheck();
    }

    private static void awaitClipCheck() throws Exception {
        // Idling the main looper first lets the clipboard listener queue its check before the
        // marker task.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> after = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        // On the serial executor the empty task runs only after every task queued before it, so
        // its completion means the clip check is done; the wait is bounded at 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(30, TimeUnit.SECONDS);
        // Main-thread work posted by the check, such as popup changes and toasts, is run here.
        TestSupport.idle();
    }

    private int count(String content) {
        Cursor c = app.getContentResolver().query(NoteContentProvider.CONTENT_URI, new String[]{"_id"},
                "CONTENT = ? AND PARENT_ID = ?",
                new String[]{content, String.valueOf(AppPreferences.getInstance().getParentId())}, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
