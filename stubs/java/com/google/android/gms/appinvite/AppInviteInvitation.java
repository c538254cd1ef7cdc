// Stand-in for Google Play services' com.google.android.gms.appinvite.AppInviteInvitation. The
// App Invites service is gone, so an invitation is an ordinary text share of the message and the
// deep link (ACTION_SEND, text/plain); the image and call-to-action have no place in a text share.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    /**
     * A text share returns no invitation ids, so this is always empty.
     */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        return new String[0];
    }

    public static final class IntentBuilder {
        private final CharSequence title;
        private CharSequence message;
        private Uri deepLink;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            return this;
        }

        public Intent build() {
            StringBuilder text = new StringBuilder();
            if (message != null) {
                text.append(message);
            }
            if (deepLink != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(deepLink);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            return intent;
        }
    }
}
