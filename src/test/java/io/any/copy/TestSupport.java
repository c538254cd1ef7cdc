package io.any.copy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.provider.Settings;

import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the Robolectric tests: a signed-up Parse user on the local Parse Server and the
 * matching "any.copy.io" account, as AccountActivity leaves them after a sign-in.
 */
public final class TestSupport {

    public static final String PASSWORD = "secret-pw";

    private TestSupport() {
    }

    public static ParseUser signUpWithAccount() throws Exception {
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().substring(0, 16));
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.signUp();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAuthenticator("any.copy.io");
        Account account = new Account(email, "any.copy.io");
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, "Full access", user.getSessionToken());
        return user;
    }

    /** Runs the main looper until posted work (loaders, callbacks) has settled. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
