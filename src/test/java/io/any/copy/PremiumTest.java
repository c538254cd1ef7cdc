/*
 * Checks that the drawer's premium entry opens PremiumActivity showing the inactive status and
 * feature text for a newly signed-up account, and that this round trip grants nothing.
 * grantPremiumAsTheServerWould has package access and is not used here. It writes the current
 * user's premium field through the Parse REST API with master key headers, then fetches the user
 * so the change is seen locally.
 */
package io.any.copy;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.PremiumActivity;
import unnamed.AppUtil;
import unnamed.PasscodeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium screen and its drawer entry.
 */
@RunWith(FreshAppRunner.class)
public class PremiumTest {

    /**
     * Sets the signed-in user's premium field with the master key, as only the billing side may,
     * and reloads the user as a sign-in would.
     */
    static void grantPremiumAsTheServerWould() throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        // A PUT to the users endpoint for this user's objectId, carrying the application id and
        // master key headers that Parse Server reads.
        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://127.0.0.1:1337/parse/users/" + user.getObjectId()).openConnection();
        http.setRequestMethod("PUT");
        http.setRequestProperty("X-Parse-Application-Id", "anycopy");
        http.setRequestProperty("X-Parse-Master-Key", "anycopy-master-key");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            // The JSON body sets premium to the value AppUtil.getPremiumFlag() returns.
            out.write(("{\"premium\":\"" + AppUtil.getPremiumFlag() + "\"}").getBytes("UTF-8"));
        }
        // 200 means the server accepted the write; fetch then reloads the user so the field is
        // seen.
        assertEquals(200, http.getResponseCode());
        user.fetch();
    }

    @Test
    public void drawerOpensThePremiumScreenWhichSaysThisAccountHasNotGotIt() throws Exception {
        TestSupport.signUpWithAccount();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        View entry = main.get().findViewById(R.id.premium);
        // The entry is shown for an account without premium.
        assertEquals(View.VISIBLE, entry.getVisibility());

        entry.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        TextView status = (TextView) premium.findViewById(R.id.premium_status);
        assertEquals(premium.getString(R.string.premium_inactive), status.getText().toString());
        // The features text is the second child of the status view's parent.
        TextView features = (TextView) ((ViewGroup) status.getParent()).getChildAt(1);
        assertEquals(premium.getString(R.string.premium_features), features.getText().toString());

        // Nothing on the way grants it: neither the flag nor the account's field changed.
        main.pause().resume();
        TestSupport.idle();
        // The pause and resume left no exit request in PasscodeManager.
        assertFalse(PasscodeManager.getInstance().getExitRequested());
        assertEquals(View.VISIBLE, entry.getVisibility());
        ParseUser.getCurrentUser().fetch();
        // Fetched again from the server, the account's premium field is still unset.
        assertNull(ParseUser.getCurrentUser().getString("premium"));
    }
}
