// Stand-in for Google Play services' com.google.android.gms.appinvite.AppInviteReferral: reads a
// referral (invitation id, deep link, opened-from-Play-Store flag) from the intent's extras.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {

    public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    public static final String EXTRA_OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

    private AppInviteReferral() {
    }

    /**
     * A referral always carries its deep link.
     */
    public static boolean hasReferral(Intent intent) {
        return getDeepLink(intent) != null;
    }

    public static String getInvitationId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static String getDeepLink(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_DEEP_LINK);
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
    }

    /**
     * Copies the extras of the Play Store referrer broadcast to result and, when they hold a
     * referral, marks it as opened from the Play Store. Returns result.
     */
    public static Intent addPlayStoreReferrerToIntent(Intent referrerIntent, Intent result) {
        if (referrerIntent != null && referrerIntent.getExtras() != null) {
            result.putExtras(referrerIntent.getExtras());
            if (hasReferral(referrerIntent)) {
                result.putExtra(EXTRA_OPENED_FROM_PLAY_STORE, true);
            }
        }
        return result;
    }
}
