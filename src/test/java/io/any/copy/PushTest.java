/*
 * Drives the app through Parse push broadcasts under Robolectric and checks what each kind of push
 * does. Note pushes insert, update or delete a local note, and an erase push naming this device
 * makes the sync adapter wipe the notes. Device-sign-in, device-erased and invitation pushes post
 * notifications that open the matching screen. startApp must run first, because push() builds its
 * payload from the userId field that startApp sets after signing up. Every push is followed by
 * TestSupport.idle(), so the receiver's queued work has finished before the test reads the
 * database or the notification manager.
 */
package io.any.copy;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import any.copy.io.R;
import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.DeviceActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.entity.LocalNote;
import unnamed.AppPreferences;
import unnamed.CryptoManager;
import unnamed.DaoUtil;
import unnamed.NoteUtil;
import unnamed.SyncAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class PushTest {

    /**
     * Content authority whose pending sync request is read back from ShadowContentResolver, to get
     * the extras that an erase push asked the sync framework to run with.
     */
    private static final String AUTHORITY = "any.copy.io.note.provider";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Object id of the signed-up user; push() copies it into userObjectId, and the second test
     * swaps it for a while to address a push to all_user instead.
     */
    private String userId;

    /** Signs up and runs the app, as it is when a push arrives. */
    private ParseUser startApp() throws Exception {
        ParseUser user = TestSupport.signUpWithAccount();
        userId = user.getObjectId();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        return user;
    }

    /** Delivers a Parse push to the app, as the Parse push service does. */
    private void push(String fields) {
        // The intent is limited to the app's own package, so only the app's receiver gets it. The
        // extra is a JSON object that opens with userObjectId and then splices in the caller's raw
        // fields, so fields must be comma-separated JSON members without surrounding braces.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"userObjectId\":\"" + userId + "\"," + fields + "}"));
        TestSupport.idle();
    }

    /**
     * Builds the fields of a note push sent from another device. Title and content are the same
     * text encrypted with the app's CryptoManager, and the parent is the clipboard folder's object
     * id. The object id is always pushedNote1, so a second call with new text targets the same
     * note.
     */
    private String noteFromTablet(String content) {
        CryptoManager crypto = CryptoManager.getInstance();
        return "\"count\":4,\"parse_note\":{\"objectId\":\"pushedNote1\",\"noteId\":5,\"deviceId\":\"other-tablet\","
                + "\"title\":\"" + crypto.encrypt(content) + "\",\"content\":\"" + crypto.encrypt(content) + "\","
                + "\"parentObjectId\":\"" + AppPreferences.getInstance().getClipboardObjectId() + "\","
                + "\"level\":2,\"type\":2,\"status\":1,\"created\":1700000000000,\"modified\":1700000000000}";
    }

    @Test
    public void pushedNotesAreAddedUpdatedAndDeletedAndAnEraseWipesTheDevice() throws Exception {
        ParseUser user = startApp();
        push(noteFromTablet("Gate B12, boarding 18:05"));
        // The receiver decrypts the content and maps the pushed parent object id to the local
        // clipboard folder's row id.
        LocalNote note = DaoUtil.findNoteByObjectId("pushedNote1");
        assertEquals("Gate B12, boarding 18:05", note.getContent());
        assertEquals(AppPreferences.getInstance().getClipboardId(), note.getParentId());

        push(noteFromTablet("Gate B14, boarding 18:20"));
        assertEquals("Gate B14, boarding 18:20", DaoUtil.findNoteByObjectId("pushedNote1").getContent());
        // The same local row id shows the second push updated the existing note rather than
        // inserting a second row.
        assertEquals(note.getId(), DaoUtil.findNoteByObjectId("pushedNote1").getId());

        // This push has no parse_note object, only the note's object id, device, type and a status
        // of -7, and it removes the local note.
        push("\"count\":3,\"status\":-7,\"objectId\":\"pushedNote1\",\"deviceId\":\"other-tablet\",\"type\":2,\"noteId\":5");
        assertNull(DaoUtil.findNoteByObjectId("pushedNote1"));

        // Ensures there are notes for the erase to remove, so the zero count at the end shows a
        // wipe rather than an empty start.
        assertTrue(DaoUtil.countNotes() > 0);
        // An erase push naming this device's Android id does not clear notes by itself; it
        // requests a sync, and the test then runs the adapter with that request's extras.
        push("\"deviceToBeDeleted\":\"" + NoteUtil.getAndroidId() + "\",\"model\":\"This phone\"");
        Account account = new Account(user.getUsername(), "any.copy.io");
        // The sync framework runs the adapter with the requested extras.
        new SyncAdapter(app).onPerformSync(account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras,
                AUTHORITY, null, new SyncResult());
        assertEquals(0, DaoUtil.countNotes());
    }

    @Test
    public void devicePushesPostNotificationsThatOpenTheirScreenWithTheMessage() throws Exception {
        startApp();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A device push sent to all users posts no notification.
        String me = userId;
        userId = "all_user";
        push("\"deviceNew\":\"Pixel Tablet\",\"deviceNewTime\":1700000000000");
        // Notifications are looked up by the target activity class's hash code, the id that open()
        // also finds them under; the all_user push leaves nothing there.
        assertNull(shadowOf(nm).getNotification(DeviceActivity.class.hashCode()));
        userId = me;
        push("\"deviceNew\":\"Pixel Tablet\",\"deviceNewTime\":1700000000000");
        // A push for this user posts a notification whose tap opens DeviceActivity, which shows
        // the sign-in message in a dialog.
        open(nm, DeviceActivity.class, "New device signed in: Pixel Tablet");
        assertTrue(dialogMessage().startsWith("A new device, Pixel Tablet, signed in"));

        push("\"deviceDeleted\":\"dev-2\",\"model\":\"Old Phone\"");
        open(nm, DeviceActivity.class, "Erased: Old Phone");
        assertEquals("Old Phone has been erased.", dialogMessage());

        push("\"inviteCode\":\"abc\",\"size\":100,\"email\":\"friend@example.com\"");
        // An invitation push opens AccountActivity, which puts the message in its account_message
        // view instead of a dialog.
        Activity account = open(nm, AccountActivity.class, "Invitation accepted: 100 more notes");
        String message = ((TextView) account.findViewById(R.id.account_message)).getText().toString();
        assertTrue(message, message.endsWith("accepted your invitation. You can now keep 100 more notes."));
    }

    /** Checks the notification for target and opens it as a tap would. */
    private Activity open(NotificationManager nm, Class<? extends Activity> target, String text) {
        // Reads the notification under target.hashCode() and compares its text. It then takes the
        // last of the PendingIntent's saved intents, the one whose activity ends up on top, and
        // builds that activity so it shows its message.
        Notification n = shadowOf(nm).getNotification(target.hashCode());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        Intent intent = intents[intents.length - 1];
        assertEquals(target.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(target, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    private String dialogMessage() {
        // Message of the most recently shown AlertDialog, here the one the screen opened by open()
        // displayed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
