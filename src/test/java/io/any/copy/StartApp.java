/*
 * Drives the app through a first start on Robolectric and prints what its main screen ends up
 * showing. It sets a device id and registers the account type, then launches MainActivity with no
 * account and asks the authenticator directly for its sign-in screen. It fills that form from the
 * email and password system properties, signing up when sign-in does not finish the form. Once
 * signed in, it starts a second MainActivity, runs one sync in-process, and prints the tab titles
 * and the rows of the open tab. The main looper is idled between these steps so loaders and
 * callbacks have settled before their results are read.
 */
package io.any.copy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import any.copy.io.R;
import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.MainActivity;
import unnamed.AccountAuthenticator;
import unnamed.FragmentProvider;
import unnamed.NoteListFragment;
import unnamed.SyncAdapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does and prints its main screen (the README's start):
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Demail=.. -Dpassword=..}.
 * Robolectric's account framework neither starts the sign-in screen nor runs the sync adapter, so
 * this does both as the framework does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        String password = System.getProperty("password");
        // Fails at once, with the command-line hint as its message, when either property is
        // missing.
        assertTrue("give -Demail=.. -Dpassword=..", email != null && password != null);
        Application app = RuntimeEnvironment.getApplication();
        // A fixed value, so every run presents the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0a9c3b1d2e4f");
        shadowOf(AccountManager.get(app)).addAuthenticator("any.copy.io");

        // No account yet: MainActivity asks for one, and the authenticator answers with its screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Stands in for the framework: the Bundle that addAccount returns holds, under KEY_INTENT,
        // the intent that opens AccountActivity.
        Intent signIn = new AccountAuthenticator(app).addAccount(null, "any.copy.io", "Full access", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        AccountActivity form = Robolectric.buildActivity(AccountActivity.class, signIn).setup().get();
        ((EditText) form.findViewById(R.id.account_email)).setText(email);
        ((EditText) form.findViewById(R.id.account_password)).setText(password);
        press(form, R.id.account_sign_in);
        // press returns once the form finishes or its idle rounds run out, so a form still open
        // means sign-in did not succeed; sign-up is then tried with the same email and password.
        if (!form.isFinishing()) {
            System.out.println("Sign-in failed (" + errorOf(form) + "); signing up " + email);
            press(form, R.id.account_sign_up);
        }
        // Whichever path was taken, only a finishing form counts as signed in.
        assertTrue("sign-up failed: " + errorOf(form), form.isFinishing());
        System.out.println("Signed in as " + email);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        Account account = new Account(email, "any.copy.io");
        // Runs the adapter directly, using the extras Robolectric's content resolver recorded for
        // this account and authority; the SyncResult is not read afterwards.
        new SyncAdapter(app).onPerformSync(account, ShadowContentResolver.getStatus(account,
                "any.copy.io.note.provider").syncExtras, "any.copy.io.note.provider", null, new SyncResult());
        TestSupport.idle();

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        int open = pager.getCurrentItem();
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            String title = pager.getAdapter().getPageTitle(i).toString();
            // The open tab is bracketed; for example, titles A, B, C with item 1 open print "Tabs:
            // A  [B]  C".
            tabs.append(i == open ? "  [" + title + "]" : "  " + title);
        }
        System.out.println(tabs);
        // Reads the open page's fragment through the adapter, which must be a FragmentProvider;
        // its view exists only because the looper was idled above.
        NoteListFragment page = (NoteListFragment) ((FragmentProvider) pager.getAdapter()).getFragment(open);
        ListView list = (ListView) page.getView().findViewById(R.id.note_list);
        ListAdapter rows = list.getAdapter();
        System.out.println("Rows of " + pager.getAdapter().getPageTitle(open) + " (" + rows.getCount() + "):");
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each position.
            TextView title = (TextView) rows.getView(i, null, list).findViewById(R.id.item_title);
            System.out.println("  " + title.getText());
        }
    }

    /**
     * Each TestSupport.idle takes about 1 s (20 passes with 50 ms sleeps), so a press waits at
     * most about 10 s. It stops early once the form is finishing.
     */
    private static void press(AccountActivity form, int button) {
        form.findViewById(button).performClick();
        for (int i = 0; i < 10 && !form.isFinishing(); i++) TestSupport.idle();
    }

    /**
     * The password field's error comes first and the email field's second; when neither is set
     * this gives null, which prints as "null".
     */
    private static CharSequence errorOf(AccountActivity form) {
        CharSequence error = ((EditText) form.findViewById(R.id.account_password)).getError();
        return error != null ? error : ((EditText) form.findViewById(R.id.account_email)).getError();
    }
}
