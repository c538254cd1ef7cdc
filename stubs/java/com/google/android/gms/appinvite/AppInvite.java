// Stand-in for Google Play services' com.google.android.gms.appinvite.AppInvite. The App Invites
// service is gone, so there is nothing to report an invitation's install or conversion to.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppInvite {

    public static final Api API = new Api("AppInvite.API");

    public static final class AppInviteApi {

        private AppInviteApi() {
        }

        /**
         * No-op: the service that recorded installs from an invitation no longer exists.
         */
        public static void updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
        }

        /**
         * No-op: the service that recorded converted invitations no longer exists.
         */
        public static void convertInvitation(GoogleApiClient client, String invitationId) {
        }
    }

    private AppInvite() {
    }
}
