/*
 * Drives the passcode lock end to end in one test. It signs up, builds MainActivity, reaches the
 * passcode screen through the drawer's security screen, and sets a PIN and an interval. It then
 * simulates leaving the app by advancing the shadow system clock. The field main holds the
 * controller that every helper pauses, resumes or reads started intents from, so the test assigns
 * it before calling any helper.
 */
package io.any.copy;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.PasscodeActivity;
import io.any.copy.activity.PasscodeValidationActivity;
import io.any.copy.activity.SecurityActivity;
import io.any.copy.app.ShakeInterpolator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The passcode lock, set up from the drawer's security screen.
 */
@RunWith(FreshAppRunner.class)
public class PasscodeTest {

    /**
     * Set by the test before openPasscode or awayFor runs; both act on it.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void passcodeLocksTheAppAfterItsIntervalUntilTheRightPinAndTurnsOff() throws Exception {
        TestSupport.signUpWithAccount();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        // Drains every intent queued so far, so later getNextStartedActivity calls see only new
        // ones.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // Forget the screens the first start opened (the tutorial).
        }

        PasscodeActivity settings = openPasscode();
        type(settings, R.id.passcode_pin, "1234");
        type(settings, R.id.passcode_confirm, "1234");
        // An interval of 1 is checked below: 30 seconds away starts nothing, 61 seconds starts the
        // lock screen.
        type(settings, R.id.passcode_interval, "1");
        settings.findViewById(R.id.passcode_save).performClick();
        assertEquals(settings.getString(R.string.passcode_on), status(settings));

        assertNull(awayFor(30));
        Intent lockIntent = awayFor(61);
        assertEquals(PasscodeValidationActivity.class.getName(), lockIntent.getComponent().getClassName());
        // Main is paused while the lock screen is in front, and resumed once it finishes.
        main.pause();
        PasscodeValidationActivity lock = Robolectric.buildActivity(PasscodeValidationActivity.class, lockIntent).setup().get();
        EditText pin = (EditText) lock.findViewById(R.id.passcode_validation_pin);
        pin.setText("4321");
        lock.findViewById(R.id.passcode_validation_unlock).performClick();
        assertFalse(lock.isFinishing());
        // A wrong PIN keeps the lock open, sets this error and shakes the field.
        assertEquals(lock.getString(R.string.passcode_wrong), pin.getError().toString());
        assertTrue(pin.getAnimation().getInterpolator() instanceof ShakeInterpolator);
        pin.setText("1234");
        lock.findViewById(R.id.passcode_validation_unlock).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        main.resume();
        // After a correct unlock, resuming main starts no second lock screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        settings = openPasscode();
        settings.findViewById(R.id.passcode_turn_off).performClick();
        assertEquals(settings.getString(R.string.passcode_off), status(settings));
        // With the passcode off, even an hour away starts nothing.
        assertNull(awayFor(3600));
    }

    /** Drawer, security, passcode: the way a user reaches the passcode screen. */
    private PasscodeActivity openPasscode() {
        main.get().findViewById(R.id.security).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused while the security and passcode screens are built, and resumed before
        // returning.
        main.pause();
        SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class, intent).setup().get();
        security.findViewById(R.id.passcode).performClick();
        intent = shadowOf(security).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), intent.getComponent().getClassName());
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
        main.resume();
        return passcode;
    }

    /** Leaves the app for the given time and comes back; returns the screen it then starts. */
    private Intent awayFor(int seconds) {
        // Stop, clock advance, then restart and resume, in that order, stand for a stay away and a
        // return.
        main.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        main.restart().resume();
        TestSupport.idle();
        // Null when the return started no screen.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.passcode_status)).getText().toString();
    }
}
