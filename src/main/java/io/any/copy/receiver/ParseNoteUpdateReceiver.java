/*
 * Handles Parse push messages by parsing the JSON in the com.parse.Data extra and dispatching on
 * which keys it holds. A push addressed to the current user's objectId can erase this device's
 * data, copy a note's content to the clipboard, announce a removed or newly registered device, or
 * report a successful invite. Any other push for that user is treated as a note update: a deleted
 * note is removed locally, otherwise an embedded note is stored and a download sync is requested.
 * Pushes addressed to all_user only refresh the user for a new device, and other addressees are
 * logged and ignored.
 */
package io.any.copy.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import any.copy.io.R;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.DeviceActivity;
import io.any.copy.entity.LocalNote;

import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.AppUtil;
import unnamed.BackupScheduler;
import unnamed.DaoUtil;
import unnamed.Logger;
import unnamed.MessageBuilder;
import unnamed.NoteUtil;
import unnamed.NotificationHelper;
import unnamed.PasscodeManager;
import unnamed.TextStyle;
import unnamed.ToastHelper;

public class ParseNoteUpdateReceiver extends ParsePushBroadcastReceiver {

    /**
     * Set from each push before any helper runs, so the private helpers can load strings and show
     * toasts.
     */
    private Context context;

    @Override
    protected void onPushReceive(final Context context, Intent intent) {
        // Parse's base handling runs first; the custom dispatch below follows it.
        super.onPushReceive(context, intent);
        this.context = context;
        final String pushData = intent.getExtras().getString("com.parse.Data");

        if (!TextUtils.isEmpty(pushData)) {
            Logger.logInfo("ParseNoteUpdateReceiver", ":::onPushReceive: push data: " + pushData);

            try {
                // The cast throws if the payload is not a JSON object, and the catch below logs
                // that like any other failure.
                JsonObject obj = (JsonObject) new JsonParser().parse(pushData);
                JsonElement userObjectIdElem = obj.get("userObjectId");

                String userObjectIdField = null;
                if (userObjectIdElem != null) {
                    userObjectIdField = userObjectIdElem.getAsString();
                }

                // A missing userObjectId leaves the field null, which fails both this test and the
                // all_user test. The order of the branches matters: deviceToBeDeleted is checked
                // before every other key, then copiedParseNoteObjectId, deviceDeleted, inviteCode
                // and deviceNew, and a push with none of them is a note update.
                if (userObjectIdField != null && TextUtils.equals(userObjectIdField, ParseUser.getCurrentUser().getObjectId())) {
                    JsonElement deviceIdToBeErasedElem = obj.get("deviceToBeDeleted");
                    if (deviceIdToBeErasedElem != null) {
                        handleDeviceErase(deviceIdToBeErasedElem.getAsString(), obj.get("model") != null ? obj.get("model").getAsString() : null);
                    } else if (obj.get("copiedParseNoteObjectId") != null) {
                        handleCopiedNote(obj.get("copiedParseNoteObjectId").getAsString());
                    } else if (obj.get("deviceDeleted") != null) {
                        // The model name is shown when present; otherwise the deviceDeleted value
                        // itself is displayed.
                        showDeviceRemoved(obj.get("model") != null ? obj.get("model").getAsString() : obj.get("deviceDeleted").getAsString());
                    } else if (obj.get("inviteCode") != null) {
                        // size and email must both be present. If either is missing, obj.get
                        // returns null, the call throws, and the push ends in the catch.
                        showInviteSuccess(obj.get("size").getAsInt(), obj.get("email").getAsString());
                    } else if (obj.get("deviceNew") != null) {
                        showDeviceRegistered(obj.get("deviceNew").getAsString(), obj.get("deviceNewTime").getAsLong(), true);
                    } else {
                        handlePushData(obj);
                    }
                } else if (TextUtils.equals(userObjectIdField, "all_user")) {
                    // The same device message is built for every user, but false suppresses the
                    // notification, so only the background user refresh has an effect.
                    showDeviceRegistered(obj.get("deviceNew").getAsString(), obj.get("deviceNewTime").getAsLong(), false);
                } else {
                    Logger.logInfo("ParseNoteUpdateReceiver", ":::onPushReceive: User is different : current user id: " + ParseUser.getCurrentUser().getObjectId() + ", push : " + (userObjectIdElem != null ? userObjectIdField : "empty"));
                }
            } catch (Exception e) {
                Logger.logVerbose("ParseNoteUpdateReceiver", "onPushReceive ::: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Logger.logDebug("ParseNoteUpdateReceiver", "onPushReceive ::: parse data is null");
        }
    }

    /**
     * Refreshes the current user in the background so the account data reflects the new device;
     * the notification is posted only when showNotification is set.
     */
    private void showDeviceRegistered(String model, long timestamp, boolean showNotification) {
        ParseUser me = ParseUser.getCurrentUser();
        me.fetchInBackground();

        // The detail text, with the model in bold and the formatted time, goes into the extras for
        // DeviceActivity. It is built even when no notification is posted.
        Spanned detailMessage = MessageBuilder.from(context.getString(R.string.device_new_registered_detail))
                .put("model", model, TextStyle.BOLD)
                .put("time", AppUtil.formatTimestamp(timestamp, true))
                .build();
        Bundle extras = new Bundle();
        extras.putCharSequence("notification_message", detailMessage);

        if (showNotification) {
            NotificationHelper.showNotification(MessageBuilder.from(context.getString(R.string.device_new_registered_short))
                    .put("model", model, TextStyle.BOLD)
                    .build(), DeviceActivity.class, extras);
        }
    }

    private void showInviteSuccess(int count, String email) {
        // Only the masked form of the email reaches the notification text.
        String emailMasked = AppUtil.maskEmail(email);

        ParseUser me = ParseUser.getCurrentUser();
        me.fetchInBackground();
        Bundle extras = new Bundle();
        extras.putInt("size", count);
        // Both messages take their count from AppState rather than from the pushed size, which
        // reaches AccountActivity only as the size extra.
        extras.putCharSequence("notification_message", MessageBuilder.from(context.getString(R.string.invite_success_detail_dialog))
                .put("count", AppState.getSingleRewardInviteCount(), TextStyle.ITALIC)
                .put("email", emailMasked, TextStyle.BOLD)
                .build());
        NotificationHelper.showNotification(MessageBuilder.from(context.getString(R.string.invite_success_detail))
                .put("count", AppState.getSingleRewardInviteCount(), TextStyle.ITALIC)
                .build(), AccountActivity.class, extras);
    }

    private void showDeviceRemoved(String model) {
        final Spanned charSequence = MessageBuilder.from(context.getString(R.string.device_remove_confirmed))
                .put("model", model, TextStyle.BOLD)
                .build();
        // The removal is shown twice: as an immediate toast and as a notification that opens
        // DeviceActivity.
        Toast.makeText(context, charSequence, Toast.LENGTH_LONG).show();
        Bundle extras = new Bundle();
        extras.putCharSequence("notification_message", charSequence);
        NotificationHelper.showNotification(MessageBuilder.from(context.getString(R.string.device_remove_confirmed_short))
                .put("model", model, TextStyle.BOLD)
                .build(), DeviceActivity.class, extras);
    }

    private void handlePushData(JsonObject obj) {
        int count;
        // count is required on every note-update push and is saved to preferences before the push
        // is classified as a delete or an update.
        count = obj.get("count").getAsInt();
        AppPreferences.getInstance().setCount(count);

        // Status -7 marks a deletion. An absent noteId becomes -1, which sends the deletion down
        // the objectId path in handleNoteDelete.
        if (obj.get("status") != null && obj.get("status").getAsInt() == -7) {
            handleNoteDelete(obj.get("noteId") != null? obj.get("noteId").getAsLong() : -1,
                    obj.get("objectId").getAsString(),
                    obj.get("deviceId").getAsString(),
                    obj.get("type").getAsInt());
        } else {
            JsonElement parseNote = obj.get("parse_note");
            if (parseNote != null) {
                Gson gson = new Gson();
                // Gson fills a LocalNote from the parse_note JSON by matching field names.
                LocalNote localNote = gson.fromJson(parseNote, LocalNote.class);
                persistNote(localNote);
            }

            // The download sync is requested for every non-delete push, even one that carried no
            // parse_note.
            BackupScheduler.requestDownloadSync(false);
        }
    }

    private void handleCopiedNote(String objectId) {
        String content = DaoUtil.getContentByObjectId(objectId);
        // A null result means no local note has that objectId, and the objectId is shown in a
        // toast instead.
        if (content != null) {
            DaoUtil.copyToClipboard(content);
        } else {
            ToastHelper.showToastText("Invalid note object : " + objectId);
        }
    }

    private void handleDeviceErase(String deviceIdToBeErased, String model) {
        if (!TextUtils.isEmpty(deviceIdToBeErased)) {
            // Only the device whose Android id matches the pushed id clears its preferences and
            // then requests the erase sync; any other device just logs the mismatch.
            if (TextUtils.equals(deviceIdToBeErased, NoteUtil.getAndroidId())) {
                AppPreferences.getInstance().clear();
                BackupScheduler.requestEraseSync(deviceIdToBeErased, model);
            } else {
                Logger.logVerbose("ParseNoteUpdateReceiver", ":::onPushReceive: deviceIdToBeErased : " + deviceIdToBeErased + " is not equal with the current device :" + NoteUtil.getAndroidId());
            }
        } else {
            Logger.logVerbose("ParseNoteUpdateReceiver", ":::onPushReceive: deviceIdToBeErased is null.");
        }
    }

    private void persistNote(LocalNote localNote) {
        // A note from another device is synced into the local store. One that came from this
        // device already exists here, so only its new objectId is recorded against the local id.
        if (!TextUtils.equals(localNote.getDeviceId(), NoteUtil.getAndroidId())) {
            Logger.logInfo("ParseNoteUpdateReceiver", ":::onParseNoteReceived:");
            DaoUtil.syncLocalNote(localNote);
        } else {
            Logger.logInfo("ParseNoteUpdateReceiver", ":::persistLocalNote:");
            DaoUtil.assignObjectId(localNote.getId(), localNote.getObjectId());
        }
    }

    private void handleNoteDelete(long id, String objectId, String deviceId, int type) {
        // Deleting by local id needs both a non-negative id and a matching device id. Example: a
        // push from this device with no noteId arrives with id -1, so it is deleted by objectId.
        // Type 1 removes the note together with its children or tree.
        if (id >= 0 && TextUtils.equals(deviceId,  NoteUtil.getAndroidId())) {
            // delete from device id
            Logger.logInfo("ParseNoteUpdateReceiver", ":::onParseNoteDelete: delete notes by id:" + id);
            if (type == 1) {
                DaoUtil.deleteNoteAndChildren(id);
            } else {
                DaoUtil.deleteNote(id);
            }
        } else {
            // delete from other device
            int deleted ;
            Logger.logInfo("ParseNoteUpdateReceiver", ":::onParseNoteDelete: delete notes by objectId:" + objectId);
            if (type == 1) {
                deleted = DaoUtil.deleteNoteTreeByObjectId(objectId);
            } else {
                deleted = DaoUtil.deleteNoteByObjectId(objectId);
            }

            // The passcode counter goes down by the number of rows the objectId deletion reports;
            // the local-id path above leaves it unchanged.
            PasscodeManager.getInstance().decrementCounter(deleted);
        }
    }
}
