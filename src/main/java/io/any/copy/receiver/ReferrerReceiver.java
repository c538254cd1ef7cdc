/*
 * Takes the incoming broadcast, copies its Play Store referrer data onto a new intent whose action
 * is the app's deep-link action string, and sends that intent through LocalBroadcastManager. Only
 * receivers registered in this app's own process receive it.
 */
package io.any.copy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import any.copy.io.R;

import com.google.android.gms.appinvite.AppInviteReferral;

import unnamed.Logger;

/**
 * For including the Google Play campaign in the intent.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    public ReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // addPlayStoreReferrerToIntent reads the referrer from the received intent and returns the
        // new intent carrying it, and that returned intent is the one broadcast.
        Intent broadcastIntent = AppInviteReferral.addPlayStoreReferrerToIntent(intent, new Intent(context.getString(R.string.action_deep_link)));
        Logger.logDebug("ReferrerReceiver", "onReceive ::: ");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
