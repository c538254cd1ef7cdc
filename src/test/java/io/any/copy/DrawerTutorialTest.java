/*
 * Runs the tutorial, the main screen's drawer entries and the rate prompt under Robolectric,
 * starting each test by signing up an account through TestSupport. launchMain builds MainActivity
 * and idles, so the work it posts at start-up has run before the test looks at started activities
 * or dialogs. nextActivity drains the activity's queue of started intents until one targets the
 * wanted class, so any intents queued ahead of it are consumed with it. shownTip finds the
 * tutorial page that the pager currently shows.
 */
package io.any.copy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import any.copy.io.R;
import io.any.copy.activity.AnyCopyPreferenceActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.TutorialActivity;
import unnamed.AppPreferences;
import unnamed.RateDialogHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial and the main screen's drawer: invitations, referrals, good news and the rate
 * prompt.
 */
@RunWith(FreshAppRunner.class)
public class DrawerTutorialTest {

    /**
     * Takes the activity through setup (create, start, resume) with the given intent, which may be
     * null, then idles so the tutorial launch or dialogs posted during start-up already exist when
     * the caller checks.
     */
    private static MainActivity launchMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.idle();
        return main;
    }

    /**
     * Each getNextStartedActivity call removes the intent it returns, so intents that do not match
     * are dropped too. Implicit intents, which have no component, never match. Returns null once
     * the queue is empty.
     */
    private static Intent nextActivity(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Uses the fragment's user-visible hint, which ViewPager sets only on its current page,
     * because neighbouring pages the pager keeps also have views. Throws if no page has the hint.
     */
    private static View shownTip(TutorialActivity tutorial) {
        for (Fragment page : tutorial.getFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void tutorialShowsOnceWithATipPerPageAndOpensAgainFromSettings() throws Exception {
        TestSupport.signUpWithAccount();
        // The first launch after sign-up starts the tutorial, and a second MainActivity does not,
        // so the shown state outlives the first activity instance.
        Intent intent = nextActivity(launchMain(null), TutorialActivity.class);
        assertNotNull(intent);
        assertNull(nextActivity(launchMain(null), TutorialActivity.class));

        // Built from the very intent MainActivity started, so any extras it carries reach the
        // tutorial.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        String[] tips = tutorial.getResources().getStringArray(R.array.tips);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(tips.length, pager.getAdapter().getCount());
        for (int i = 0; i < tips.length; i++) {
            // Idling after the page change lets the pager's fragment work run before the page is
            // inspected.
            pager.setCurrentItem(i);
            TestSupport.idle();
            View page = shownTip(tutorial);
            assertEquals(tips[i], ((TextView) page.findViewById(R.id.tip_content)).getText().toString());
            // Only the first page shows the copy demo, and every later page has an image instead:
            // with three tips, page 0 has the demo and no image, and pages 1 and 2 have images.
            assertEquals(i == 0, page.findViewById(R.id.tip_copy_demo).getVisibility() == View.VISIBLE);
            assertEquals(i > 0, ((ImageView) page.findViewById(R.id.tip_image)).getDrawable() != null);
            String action = tutorial.getString(i == tips.length - 1 ? R.string.begin : R.string.skip_tutorial);
            // A fresh menu is created and then prepared each round, as the framework does, so the
            // item title reflects the current page: begin on the last page and skip_tutorial on
            // the others.
            Menu menu = new RoboMenu(tutorial);
            tutorial.onCreateOptionsMenu(menu);
            tutorial.onPrepareOptionsMenu(menu);
            assertEquals(action, menu.findItem(R.id.action_got_it).getTitle().toString());
        }
        // The loop leaves the pager on the last page, and the action there finishes the tutorial.
        shadowOf(tutorial).clickMenuItem(R.id.action_got_it);
        assertTrue(tutorial.isFinishing());

        // The tutorial preference in settings starts the tutorial again even though it has already
        // been shown.
        AnyCopyPreferenceActivity settings = Robolectric.buildActivity(AnyCopyPreferenceActivity.class).setup().get();
        SearchSortTest.clickPreference((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content), settings.getString(R.string.tutorial));
        assertNotNull(nextActivity(settings, TutorialActivity.class));
    }

    @Test
    public void drawerInvitesWithTheUsersCodeStoresReferralsAndShowsGoodNews() throws Exception {
        // A new account's own code, given by the backend once the account exists: the app has it
        // when it loads the user again, as a sign-in does.
        ParseUser user = TestSupport.signUpWithAccount();
        user.fetch();
        String code = user.getString("inviteCode");
        assertTrue(code != null && !code.isEmpty());
        // A referral link is this prefix followed by a code, e.g. the prefix plus FRIEND1, and the
        // test expects the part after the prefix to be stored as the invite code.
        String link = RuntimeEnvironment.getApplication().getString(R.string.invitation_deep_link_raw);

        // An App Invite launch carrying an invitation id and a deep link. After start-up, the code
        // after the prefix is saved in AppPreferences.
        MainActivity main = launchMain(new Intent(Intent.ACTION_MAIN)
                .putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "invitation-1")
                .putExtra(AppInviteReferral.EXTRA_DEEP_LINK, link + "FRIEND1"));
        assertEquals("FRIEND1", AppPreferences.getInstance().getInviteCode());

        main.findViewById(R.id.invite).performClick();
        // The invite button starts an activity for a result. Its share text carries the prefix
        // followed by the user's own code, not the referral code stored above.
        Intent invitation = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(invitation.getStringExtra(Intent.EXTRA_TEXT).contains(link + code));

        // The same extras arriving by the install-referrer broadcast replace the stored code, so
        // the latest referral wins. Idling lets the broadcast be delivered first.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "invitation-2")
                .putExtra(AppInviteReferral.EXTRA_DEEP_LINK, link + "FRIEND2"));
        TestSupport.idle();
        assertEquals("FRIEND2", AppPreferences.getInstance().getInviteCode());

        main.findViewById(R.id.good_news).performClick();
        AlertDialog goodNews = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.good_news), shadowOf(goodNews).getTitle().toString());
        // The good-news dialog cannot be dismissed by back or an outside touch.
        assertFalse(shadowOf(goodNews).isCancelable());
    }

    @Test
    public void ratePromptComesAfterThirtySessions() throws Exception {
        TestSupport.signUpWithAccount();
        // 28 earlier sessions, counted as MainActivity.onStart counts them.
        for (int i = 0; i < 28; i++) {
            RateDialogHelper.recordSessionStart(null);
        }
        // Adds launches for sessions 29, 30 and 31. Only the 31st, the first after thirty, must
        // show the rate dialog.
        for (int session = 29; session <= 31; session++) {
            // Moves the shadow clock 81 seconds forward before each launch, so every launch starts
            // later than the one before.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(81));
            launchMain(null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may be some other dialog, so it counts as the prompt only if it is
            // showing and its title is rate_us.
            boolean prompted = dialog != null && dialog.isShowing()
                    && RuntimeEnvironment.getApplication().getString(R.string.rate_us)
                    .equals(shadowOf(dialog).getTitle().toString());
            // The message names the session, so a failure says which launch broke.
            assertEquals("session " + session, session == 31, prompted);
        }
    }
}
