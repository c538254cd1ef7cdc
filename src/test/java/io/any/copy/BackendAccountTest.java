/*
 * Drives account handling end to end through Robolectric. RequestShadow stands in for the
 * framework's AccountManager, recording add-account and update-credentials requests and running
 * the app's removal check. The tests cover four paths: sign-up started from MainActivity, a
 * refused wrong password and second account, and locking through AccountActivity. Logging out must
 * remove the account, kill the process and leave none of the user's notes for the next account.
 * The helpers build the authenticator's add-account intent and fill and submit AccountActivity's
 * form.
 */
package io.any.copy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import any.copy.io.R;
import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.MainActivity;
import unnamed.AccountAuthenticator;
import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.PasscodeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RequestShadow's static fields outlive a single test, so a test that reads them resets the ones
 * it checks.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = BackendAccountTest.RequestShadow.class)
public class BackendAccountTest {

    /** Robolectric's AccountManager never calls the app's authenticator: this records what is asked. */
    @Implements(AccountManager.class)
    public static class RequestShadow extends AuthTokenShadow {
        /**
         * The account type of the last addAccount call, or null once a test resets it.
         */
        static String addedType;
        /**
         * How many addAccount calls came in since the last reset.
         */
        static int addCount;
        static Account credentialsAccount;
        /**
         * Made fresh on each updateCredentials call. The test completes it by hand with the form's
         * result.
         */
        static Credentials credentials;

        @Implementation
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
                String[] features, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
                Handler handler) {
            addedType = accountType;
            addCount++;
            // Records the request and then keeps AuthTokenShadow's behaviour.
            return super.addAccount(accountType, authTokenType, features, options, activity, callback, handler);
        }

        @Implementation
        protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType,
                Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            credentialsAccount = account;
            credentials = new Credentials();
            return credentials;
        }

        /** The framework asks the authenticator before it removes the account. */
        @Implementation
        protected AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
                Handler handler) {
            // The response is null, since only the authenticator's side effects matter here.
            new AccountAuthenticator(RuntimeEnvironment.getApplication()).getAccountRemovalAllowed(null, account);
            return super.removeAccount(account, callback, handler);
        }
    }

    /** What the framework hands back once the authenticator's screen answers. */
    static class Credentials extends CompletableFuture<Bundle> implements AccountManagerFuture<Bundle> {
        @Override
        public Bundle getResult() throws OperationCanceledException {
            // Waits at most 60 seconds for the test to complete the future.
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            try {
                return get(timeout, unit);
            } catch (Exception e) {
                // Any wait failure, a timeout included, surfaces as the cancellation
                // AccountManagerFuture callers expect.
                throw new OperationCanceledException(e);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(app);

    @Test
    public void signUpFromMainActivityAddsTheAccountAndShowsTheTabs() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Registers the app's account type so AccountManager knows it.
        shadowOf(accounts).addAuthenticator("any.copy.io");
        RequestShadow.addedType = null;
        RequestShadow.addCount = 0;
        // No account exists yet, so starting MainActivity must ask AccountManager to add one of
        // the app's type.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("any.copy.io", RequestShadow.addedType);
        // One sign-in request for the start, and the screen already takes sync progress.
        assertEquals(1, RequestShadow.addCount);
        assertTrue(EventBus.getDefault().isRegistered(first));
        // Settings opened from the drawer before the account is ready come back asking a reload.
        first.findViewById(R.id.settings).performClick();
        // Sends the settings screen's result back with request code 1011 and no data.
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivity(), 1011, null);

        // A random address keeps each run's sign-up from clashing with users left by earlier runs.
        String email = "s" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AccountActivity form = signIn(addAccountIntent(), email, TestSupport.PASSWORD, R.id.account_sign_up);
        // A successful sign-up finishes the form.
        assertTrue(form.isFinishing());
        Account account = accounts.getAccountsByType("any.copy.io")[0];
        assertEquals(email, account.name);
        // The stored "Full access" token must equal the Parse session token.
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), accounts.peekAuthToken(account, "Full access"));

        // A second MainActivity, started once the account exists, shows the three root tabs.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        assertEquals(3, ((ViewPager) main.get().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void wrongPasswordAddsNoAccountAndASecondAccountIsRefused() throws Exception {
        ParseUser user = TestSupport.signUpWithAccount();
        // Removes the local account and logs out, so the user exists on the backend while the
        // device has no account.
        accounts.removeAccountExplicitly(accounts.getAccountsByType("any.copy.io")[0]);
        ParseUser.logOut();
        AccountActivity form = signIn(addAccountIntent(), user.getUsername(), "not-the-password", R.id.account_sign_in);
        // A failed sign-in leaves the form open.
        assertFalse(form.isFinishing());
        // The password field's error is the wrong_password text with {email} replaced by the
        // user's address.
        assertEquals(app.getString(R.string.wrong_password).replace("{email}", user.getUsername()),
                ((EditText) form.findViewById(R.id.account_password)).getError().toString());
        assertEquals(0, accounts.getAccountsByType("any.copy.io").length);

        TestSupport.signUpWithAccount();
        Intent refused = addAccountIntent();
        // With an account present, the authenticator's add-account intent points at MainActivity
        // instead of the form.
        assertEquals(MainActivity.class.getName(), refused.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, refused).setup();
        TestSupport.idle();
        // MainActivity opened with that intent shows the one_account_allowed message in a dialog.
        assertEquals(app.getString(R.string.one_account_allowed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void accountScreenShowsTheUserAndLocksAndLogsOut() throws Exception {
        ParseUser user = TestSupport.signUpWithAccount();
        // The account SignUpWithAccount is expected to have added, named after the user.
        Account account = new Account(user.getUsername(), "any.copy.io");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        main.get().findViewById(R.id.account).performClick();
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals(user.getUsername(), ((TextView) screen.findViewById(R.id.account_name)).getText().toString());

        // Lock: MainActivity drops the token and asks the authenticator for the password again.
        screen.findViewById(R.id.account_lock).performClick();
        // Delivers the lock screen's intent to the running MainActivity.
        main.newIntent(shadowOf(screen).getNextStartedActivity());
        // Locking must have called updateCredentials for this account and cleared its stored
        // token.
        assertEquals(account, RequestShadow.credentialsAccount);
        assertNull(accounts.peekAuthToken(account, "Full access"));
        Intent ask = new AccountAuthenticator(app).updateCredentials(null, account, "Full access", null)
                .getParcelable(AccountManager.KEY_INTENT);
        // With no token stored, getAuthToken answers with an intent to ask the user instead of a
        // token.
        assertTrue(new AccountAuthenticator(app).getAuthToken(null, account, "Full access", null)
                .containsKey(AccountManager.KEY_INTENT));
        // Email is null because the credentials form already holds the account's address.
        AccountActivity form = signIn(ask, null, TestSupport.PASSWORD, R.id.account_sign_in);
        assertEquals(user.getUsername(), ((EditText) form.findViewById(R.id.account_email)).getText().toString());
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), accounts.peekAuthToken(account, "Full access"));
        // Hands the form's result to the pending credentials future, as the framework would.
        RequestShadow.credentials.complete(shadowOf(form).getResultIntent().getExtras());
        TestSupport.idle();
        // After unlocking, MainActivity stays open.
        assertFalse(main.get().isFinishing());

        // Log out: the account and its notes go, and the next start asks for a sign-in.
        AppUtil.saveNote("Gate code 4471", AppPreferences.getInstance().getClipboardObjectId(),
                AppPreferences.getInstance().getClipboardId(), 2);
        // Opens the account screen the way settings does, with KEY_FROM_SETTING set.
        screen = Robolectric.buildActivity(AccountActivity.class, new Intent().putExtra("KEY_FROM_SETTING", true))
                .setup().get();
        screen.findViewById(R.id.account_log_out).performClick();
        // Delivers the log-out intent to MainActivity.
        main.newIntent(shadowOf(screen).getNextStartedActivity());
        TestSupport.idle();
        // Logging out removed the account and killed the process.
        assertEquals(0, accounts.getAccountsByType("any.copy.io").length);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        RequestShadow.addedType = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The next start asks for an account again.
        assertEquals("any.copy.io", RequestShadow.addedType);
        PasscodeManager.getInstance().setSyncEnabled(false); // the app state of a new process
        signIn(addAccountIntent(), "n" + UUID.randomUUID().toString().substring(0, 8) + "@example.com",
                TestSupport.PASSWORD, R.id.account_sign_up);
        // Signs up a new user and reads the first tab's list of that new account.
        ListView all = NotesSteps.list(LocksSteps.tab(NotesSteps.startMain(), 0));
        assertTrue(all.getCount() > 0);
        for (int i = 0; i < all.getCount(); i++) {
            // None of the rows may hold the note saved before the log-out.
            assertFalse("Gate code 4471".equals(NotesSteps.row(all.getItemIdAtPosition(i))[1]));
        }
    }

    /**
     * The authenticator's answer carries the intent to start. It is AccountActivity without an
     * account and MainActivity once one exists.
     */
    private Intent addAccountIntent() throws Exception {
        return new AccountAuthenticator(app).addAccount(null, "any.copy.io", "Full access", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
    }

    /** Fills AccountActivity's form (email null: the fixed one) and presses the button. */
    private static AccountActivity signIn(Intent intent, String email, String password, int button) {
        // The intent decides which mode the form opens in: a new account or the credentials of an
        // existing one.
        AccountActivity form = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        if (email != null) ((EditText) form.findViewById(R.id.account_email)).setText(email);
        ((EditText) form.findViewById(R.id.account_password)).setText(password);
        form.findViewById(button).performClick();
        // Idles up to 10 times until the form finishes. Callers check isFinishing themselves,
        // since a failed sign-in returns an open form.
        for (int i = 0; i < 10 && !form.isFinishing(); i++) TestSupport.idle();
        return form;
    }
}
