/*
 * Builds and posts the app's notifications. buildNotification returns a minimum-priority
 * notification without posting it; its custom view shows three labels, each opening MainActivity
 * on its own tab through createPendingIntent. showNotification posts an auto-cancelling alert that
 * opens a given activity with a Bundle, over a back stack built from MainActivity's declared
 * parents. showNoSpaceNotification uses showNotification to point at AccountActivity. The two
 * cancel methods remove notifications by fixed tag and id values, which must match those used when
 * posting.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import any.copy.io.R;

import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.AndroidApplication;
import io.any.copy.activity.MainActivity;
import io.any.copy.entity.LocalNote;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Helper utility class for building and showing notifications.
 */
public class NotificationHelper {

    /**
     * showTicker adds ticker text, made by filling app_name into the notification_ticker string.
     */
    public static Notification buildNotification(boolean showTicker) {
        Notification notification;

        final RemoteViews remoteViews = new RemoteViews(AndroidApplication.getInstance().getPackageName(), R.layout.notification_custom_remote);
        final List<LocalNote> notes = PasscodeManager.getInstance().getNotes();
        // The three stored notes' titles label the slots only when exactly three exist. Otherwise
        // the folder_name_init strings are used, and that array needs at least three entries or
        // get(2) throws.
        if (notes == null || notes.size() != 3) {
            List<String> folderNames = Arrays.asList(AndroidApplication.getInstance().getResources().getStringArray(R.array.folder_name_init));
            // The two swaps move the last name to the front: [a,b,c] becomes [c,b,a], then
            // [c,a,b]. Arrays.asList allows this because swap only sets elements.
            if (AppPreferences.getInstance().isFavoriteTabFirst() && folderNames.size() == 3) {
                Collections.swap(folderNames, 0, 2);
                Collections.swap(folderNames, 1, 2);
            }
            remoteViews.setTextViewText(R.id.text_view_1, folderNames.get(0));
            remoteViews.setTextViewText(R.id.text_view_2, folderNames.get(1));
            remoteViews.setTextViewText(R.id.text_view_3, folderNames.get(2));
        } else {
            // Titles are upper-cased with the default locale.
            remoteViews.setTextViewText(R.id.text_view_1, notes.get(0).getTitle().toUpperCase());
            remoteViews.setTextViewText(R.id.text_view_2, notes.get(1).getTitle().toUpperCase());
            remoteViews.setTextViewText(R.id.text_view_3, notes.get(2).getTitle().toUpperCase());
        }

        // Label n opens tab n, and tapping the notification body opens tab 0.
        remoteViews.setOnClickPendingIntent(R.id.text_view_1, createPendingIntent(0));
        remoteViews.setOnClickPendingIntent(R.id.text_view_2, createPendingIntent(1));
        remoteViews.setOnClickPendingIntent(R.id.text_view_3, createPendingIntent(2));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AndroidApplication.getInstance());

        if (showTicker) {
            mBuilder.setTicker(MessageBuilder.from(AndroidApplication.getInstance().getString(R.string.notification_ticker)).put("app_name", AndroidApplication.getInstance().getString(R.string.app_name)).format());
        }
        mBuilder.setContentTitle(AndroidApplication.getInstance().getString(R.string.app_name));
        mBuilder.setContentText(AndroidApplication.getInstance().getString(R.string.click_to_launch));
        mBuilder.setSmallIcon(R.drawable.ic_notification_bar);
        mBuilder.setWhen(0);
        mBuilder.setPriority(Notification.PRIORITY_MIN);
        mBuilder.setContentIntent(createPendingIntent(0));
        notification = mBuilder.build();
        // The three-label layout is assigned after build and replaces the standard content view
        // the builder produced.
        notification.contentView = remoteViews;

        return notification;
    }

    private static PendingIntent createPendingIntent(int tabIndex) {
        // The action is set to the request code so each intent differs under Intent.filterEquals,
        // which ignores extras. Without that, FLAG_UPDATE_CURRENT would reuse one PendingIntent
        // and the last tab_index would overwrite the others.
        int requestCode = new Random().nextInt() + tabIndex;
        Intent resultIntent = new Intent(AndroidApplication.getInstance(), MainActivity.class);
        resultIntent.putExtra("tab_index", tabIndex);
        resultIntent.setAction(String.valueOf(requestCode));
        return PendingIntent.getActivity(AndroidApplication.getInstance(), requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelGoingNotification() {
        NotificationManager notificationManager = (NotificationManager) AndroidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only a notification posted with this exact tag and the tag's hashCode as its id.
        notificationManager.cancel("ANY_COPY_GOING_NOTIFICATION", "ANY_COPY_GOING_NOTIFICATION".hashCode());
    }

    public static void showNoSpaceNotification() {
        String notification = AndroidApplication.getInstance().getResources().getString(R.string.more_space_needed);
        Bundle b = new Bundle();
        b.putString("notification_message", AndroidApplication.getInstance().getResources().getString(R.string.more_space_needed_detail));
        // The detail text reaches AccountActivity inside the notification_param extra under the
        // key notification_message.
        showNotification(notification, AccountActivity.class, b);
    }

    public static void showNotification(CharSequence message, Class<?> activity, Bundle b) {
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(AndroidApplication.getInstance())
                .setSmallIcon(R.drawable.ic_notification_bar)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentTitle(AndroidApplication.getInstance().getString(R.string.app_name))
                .setContentText(message);

        Intent intent = new Intent(AndroidApplication.getInstance(), activity);
        intent.putExtra("notification_param", b);

        // addParentStack adds the parent activities declared for MainActivity, so Back from the
        // target walks through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(AndroidApplication.getInstance());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Casting currentTimeMillis to int keeps its low 32 bits, so the request code changes from
        // call to call.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                (int) System.currentTimeMillis(),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);
        Notification n = builder.build();

        // DEFAULT_ALL enables all defaults: sound, vibration and lights.
        n.defaults = Notification.DEFAULT_ALL;

        NotificationManager nm = (NotificationManager) AndroidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the activity class's hashCode, so a second notice for the same class
        // replaces the first.
        nm.notify(activity.hashCode(), n);
    }

    public static void cancelStatusNotification() {
        // Id 4 is cancelled only while the status notification preference is off; with it on, this
        // does nothing.
        if (!AppPreferences.getInstance().isStatusNotificationEnabled()) {
            NotificationManager notificationManager = (NotificationManager) AndroidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(4);
        }
    }
}
