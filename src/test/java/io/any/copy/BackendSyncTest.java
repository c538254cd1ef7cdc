/*
 * Tests note synchronisation and device management end to end against a running Parse Server, with
 * two simulated installs of one signed-up account sharing that server. Each scenario starts
 * MainActivity through startApp, which asks for syncs; the SyncRequests shadow records every such
 * request, and runRequestedSync replays each distinct one through SyncAdapter.onPerformSync on the
 * test thread. freshInstall wipes the local database and preferences and sets a new ANDROID_ID, so
 * the next startApp behaves like a second device of the same account. The rest helper uses the
 * server's REST API with the master key to create, read, change or delete server objects directly.
 */
package io.any.copy;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import any.copy.io.R;
import io.any.copy.activity.DeviceActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteEditActivity;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.entity.LocalNote;
import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.AppUtil;
import unnamed.DaoUtil;
import unnamed.NoteUtil;
import unnamed.PasscodeManager;
import unnamed.SyncAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
@Config(shadows = BackendSyncTest.SyncRequests.class)
public class BackendSyncTest {

    /**
     * Passed to onPerformSync as the authority a framework-driven sync would name.
     */
    private static final String AUTHORITY = "any.copy.io.note.provider";

    @Test
    public void notesAndDeletionsReachAnotherInstallThroughTheServer() throws Exception {
        // The same Account object is used for both simulated installs, since both are signed in as
        // this user.
        Account account = new Account(TestSupport.signUpWithAccount().getUsername(), "any.copy.io");
        startApp();
        AppUtil.saveNote("Ferry leaves at 7:40", AppPreferences.getInstance().getClipboardObjectId(),
                AppPreferences.getInstance().getClipboardId(), 2);
        // The folder row is written straight through DaoUtil; its row id is kept so the second
        // install's id for the same folder can be compared with it.
        long folder = DaoUtil.insertNoteGetId(NoteUtil.newNoteValues("Receipts 2026", "Receipts 2026",
                AppPreferences.getInstance().getClipboardObjectId(), 1, 2, 1, AppPreferences.getInstance().getClipboardId()));
        // The child names its folder only by local row id, with an empty parent object id; the
        // later lookup under the folder's new id on the second install shows that the sync carried
        // this link across.
        AppUtil.saveNote("Hardware store 42.10", "", folder, 3);
        // runRequestedSync asserts at least one recorded request, so this also checks that
        // starting the app or saving notes asked for a sync.
        runRequestedSync(account);
        // A server objectId appears on the local row only after the upload, so a non-null value
        // proves the note reached the server.
        String objectId = DaoUtil.findNoteByContent("Ferry leaves at 7:40",
                AppPreferences.getInstance().getClipboardObjectId()).getObjectId();
        assertNotNull(objectId);
        // The folder's objectId is the key shared by both installs; row ids are local to each
        // database.
        String folderObjectId = DaoUtil.getObjectIdById(folder);

        freshInstall();
        startApp();
        // This install's own notes: its copy of the folder gets another row id than the first's.
        for (String own : new String[]{"Bus pass", "Library card"}) {
            AppUtil.saveNote(own, AppPreferences.getInstance().getClipboardObjectId(),
                    AppPreferences.getInstance().getClipboardId(), 2);
        }
        // This sync uploads the second install's own notes and downloads the first install's ones.
        runRequestedSync(account);
        // Differing row ids mean the child's parent link must be remapped to the new local folder
        // id; index 1 of the returned row is compared with the child's text.
        assertTrue(DaoUtil.getIdByObjectId(folderObjectId) != folder);
        assertEquals("Hardware store 42.10", NotesSteps.row("PARENT_ID = ?",
                String.valueOf(DaoUtil.getIdByObjectId(folderObjectId)))[1]);
        LocalNote received = DaoUtil.findNoteByObjectId(objectId);
        assertNotNull(received);
        assertEquals("Ferry leaves at 7:40", received.getContent());
        // The received note is placed under this install's own clipboard folder id, not the first
        // install's row id.
        assertEquals(AppPreferences.getInstance().getClipboardId(), received.getParentId());
        assertTrue(AppPreferences.getInstance().isLocalDataSynchronized());

        // The first install deletes it: its adapter sends its row of the note with STATUS -7.
        NoteUtil.toParseNote(new LocalNote(received.getId(), received.getCreated(), received.getTitle(),
                received.getContent(), objectId, received.getParentObjectId(), null, null,
                System.currentTimeMillis(), 0L, received.getParentId(), 0, 2, -7, 1, 2, 0x10000000)).save();
        // A fresh start is needed because runRequestedSync fails when no new sync request has been
        // recorded since the last take.
        startApp();
        runRequestedSync(account);
        // The download removes the local row of a note whose server copy carries the deleting
        // status.
        assertNull(DaoUtil.findNoteByObjectId(objectId));
    }

    @Test
    public void deviceListShowsBothInstallsAndErasesTheOtherOne() throws Exception {
        ParseUser user = TestSupport.signUpWithAccount();
        Account account = new Account(user.getUsername(), "any.copy.io");
        startApp();
        // A random suffix keeps the fake device's id apart from this device's ANDROID_ID and from
        // earlier runs on the same server.
        String otherId = "other-" + UUID.randomUUID().toString().substring(0, 8);
        // Creates a second installation for the same user through the master-key API; its objectId
        // is kept so it can be deleted later to make an erase fail.
        String otherObjectId = new JSONObject(rest("POST", "installations", "{\"deviceType\":\"android\",\"installationId\":\""
                + UUID.randomUUID() + "\",\"deviceId\":\"" + otherId + "\",\"model\":\"Other Phone\",\"status\":1,"
                + "\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}"))
                .getString("objectId");

        ActivityController<DeviceActivity> devices = Robolectric.buildActivity(DeviceActivity.class).setup();
        DeviceActivity activity = devices.get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The device list loads asynchronously, so the main looper is idled up to 50 times until
        // both installs are listed.
        for (int i = 0; i < 50 && (list.getAdapter().getCount() < 2); i++) TestSupport.idle();
        assertEquals(2, list.getAdapter().getCount());
        View other = null;
        // Rows are told apart by model text: the other row is the fake one, and the remaining row
        // must show this device's model name.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String model = ((TextView) row.findViewById(R.id.device)).getText().toString();
            if (model.equals("Other Phone")) other = row;
            else assertEquals(NoteUtil.getDeviceModelName(), model);
        }
        other.findViewById(R.id.action_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // After confirming, the server record of the other device must carry status -3.
        assertTrue(installation(otherId).contains("\"status\":-3"));

        // A failed erase says so; one that ends after the screen has gone changes nothing.
        rest("DELETE", "installations/" + otherObjectId, null);
        other.findViewById(R.id.action_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop always idles at least once, then keeps idling while the latest dialog is still
        // the progress dialog, up to 50 times.
        for (int i = 0; i < 50 && (i == 0 || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) TestSupport.idle();
        assertEquals(activity.getString(R.string.network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        other.findViewById(R.id.action_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only single main-looper tasks are run, stopping as soon as the progress dialog is shown,
        // so the erase is still pending when the activity is destroyed below.
        for (int i = 0; i < 50 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        devices.pause().stop().destroy();
        // Lets the pending erase finish after the activity is gone; nothing after this depends on
        // its outcome.
        TestSupport.idle();

        // Erased from another device, this one wipes its local data on its next start.
        ParseCloud.callFunction("initRemoveParseInstallation", Collections.singletonMap("deviceId", NoteUtil.getAndroidId()));
        startApp();
        // Waits up to 20 idles for the start to finish syncing its config before the sync is
        // replayed.
        for (int i = 0; i < 20 && !AppPreferences.getInstance().isConfigSynced(); i++) TestSupport.idle();
        runRequestedSync(account);
        assertEquals(0, DaoUtil.countNotes());
        // After the wipe, this device's installation record must carry status -7.
        assertTrue(installation(NoteUtil.getAndroidId()).contains("\"status\":-7"));
    }

    @Test
    public void configSetOnTheServerIsUsedOnceTheAppFetchesIt() throws Exception {
        TestSupport.signUpWithAccount();
        AppUtil.ensureAppState();
        // Sets the parameter in the server's config for every client of this server, which is why
        // the finally block deletes it again.
        rest("PUT", "config", "{\"params\":{\"max_title_length_edit\":120}}");
        try {
            // A day after the last fetch, the app fetches the config again.
            AppPreferences.getInstance().remove("LAST_CONFIG_RETRIEVED");
            // With the last-fetch timestamp removed, the config is treated as stale and fetched
            // again.
            AppState.fetchConfigIfStale();
            // The fetch is asynchronous, so the looper is idled up to 20 times until the new limit
            // shows up.
            for (int i = 0; i < 20 && AppState.getMaxTitleLengthEdit() != 120; i++) TestSupport.idle();
        } finally {
            // The Delete op removes only this key, so later tests see the default limit again.
            rest("PUT", "config", "{\"params\":{\"max_title_length_edit\":{\"__op\":\"Delete\"}}}");
        }
        // Opens the editor for a new note under the clipboard folder, with the extras the editor
        // reads for parent and level.
        Intent intent = new Intent(Intent.ACTION_INSERT, NoteContentProvider.CONTENT_URI)
                .putExtra("parentId", AppPreferences.getInstance().getClipboardId())
                .putExtra("parentObjectId", AppPreferences.getInstance().getClipboardObjectId())
                .putExtra("level", 2);
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
        EditText title = (EditText) editor.findViewById(R.id.note_edit_title);
        // A 130-character title is cut to 120 by the field, the value fetched from the server
        // config.
        title.setText(new String(new char[130]).replace('\0', 't'));
        assertEquals(120, title.length());
    }

    /** MainActivity's start loads the notes and asks for a sync. */
    private static void startApp() {
        ViewPager pager = (ViewPager) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.viewpager);
        // The loop always idles once, then keeps idling until the pager has an adapter, up to 20
        // times.
        for (int i = 0; i < 20 && (i == 0 || pager.getAdapter() == null); i++) TestSupport.idle();
    }

    /** Runs the note sync adapter as the sync framework does, once for each distinct request. */
    private static void runRequestedSync(Account account) {
        // Keys are the extras' string form, so requests with equal extras run once, while the
        // LinkedHashMap keeps the order in which they were first made.
        Map<String, Bundle> requests = new LinkedHashMap<String, Bundle>();
        for (Bundle extras : SyncRequests.take()) requests.put(extras.toString(), extras);
        assertTrue(requests.size() > 0);
        for (Bundle extras : requests.values()) {
            // Each request gets a new adapter and SyncResult and a null provider client, run
            // synchronously on the test thread.
            new SyncAdapter(RuntimeEnvironment.getApplication()).onPerformSync(account, extras, AUTHORITY,
                    null, new SyncResult());
        }
    }

    /** Robolectric keeps only the last sync request of an account; the framework runs each. */
    @Implements(ContentResolver.class)
    public static class SyncRequests extends ShadowContentResolver {
        /**
         * Requests accumulate here until take() hands them over and empties the list.
         */
        private static final List<Bundle> requests = new ArrayList<Bundle>();

        @Implementation
        protected static void requestSync(Account account, String authority, Bundle extras) {
            // Both methods lock the list, so a request added from another thread is not lost
            // between the copy and the clear in take.
            synchronized (requests) {
                requests.add(extras);
            }
        }

        static List<Bundle> take() {
            synchronized (requests) {
                List<Bundle> taken = new ArrayList<Bundle>(requests);
                requests.clear();
                return taken;
            }
        }
    }

    private static String installation(String deviceId) throws Exception {
        // The where clause is JSON and must be URL-encoded; the raw JSON reply is returned, and
        // callers check it with contains.
        return rest("GET", "installations?where=" + URLEncoder.encode("{\"deviceId\":\"" + deviceId + "\"}", "UTF-8"), null);
    }

    /** The Parse Server's REST API with the master key (what only a test may use). */
    static String rest(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "anycopy");
        connection.setRequestProperty("X-Parse-Master-Key", "anycopy-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // The "\A" delimiter makes the whole response a single token; an error HTTP status makes
        // getInputStream throw an IOException, failing the test.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The same account on another device: empty local data, another ANDROID_ID, a new process. */
    private static void freshInstall() {
        DaoUtil.clearDatabase();
        AppPreferences.getInstance().clear();
        // A new 16-character ANDROID_ID makes this look like a different device to the server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().substring(0, 16));
        PasscodeManager.getInstance().setSyncEnabled(false);
    }
}
