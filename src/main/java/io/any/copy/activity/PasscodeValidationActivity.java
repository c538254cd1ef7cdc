/*
 * Validates the PIN against PasscodeManager and removes every way out except the right PIN or
 * leaving the task. onCreate marks the app locked. validate either sets the unlocked and
 * PIN-entered flags plus a new stop time and finishes with RESULT_OK, or clears the field and
 * shakes it. The Home button, Up arrow and Back are all taken out of the normal back navigation.
 */
package io.any.copy.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import any.copy.io.R;

import io.any.copy.app.ShakeInterpolator;

import unnamed.PasscodeManager;

/**
 * The lock screen, started by PasscodeManager.launchValidationIfNeeded(). The right PIN unlocks
 * and restarts the interval; a wrong one shakes the field. Back leaves the app instead of closing
 * the lock. As the current activity it keeps PasscodeManager from starting a second lock screen.
 */
public class PasscodeValidationActivity extends BaseActivity {

    private EditText pinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_validation);
        setTitle(R.string.passcode_enter);
        // Marks the app locked for as long as this screen exists; only a correct PIN in validate
        // sets it back.
        PasscodeManager.getInstance().setUnlocked(false);

        pinEdit = (EditText) findViewById(R.id.passcode_validation_pin);
        // Every editor action, whatever its id, triggers validation and is consumed by returning
        // true.
        pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validate();
                return true;
            }
        });
        findViewById(R.id.passcode_validation_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getActionBar() != null) {
            // Runs after BaseActivity has turned the Up arrow on, and hides it again for this
            // screen.
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected boolean handlesHomeButton() {
        return false;
    }

    private void validate() {
        PasscodeManager manager = PasscodeManager.getInstance();
        if (manager.checkPin(pinEdit.getText().toString())) {
            manager.setUnlocked(true);
            manager.setPinEntered(true);
            // Seconds of elapsedRealtime, the same unit PasscodeActivity stores. The interval
            // therefore restarts from the unlock.
            manager.setLastAppStopTime(SystemClock.elapsedRealtime() / 1000);
            setResult(RESULT_OK);
            finish();
        } else {
            pinEdit.setText("");
            pinEdit.setError(getString(R.string.passcode_wrong));
            TranslateAnimation shake = new TranslateAnimation(0,
                    10 * getResources().getDisplayMetrics().density, 0, 0);
            shake.setDuration(500);
            shake.setInterpolator(new ShakeInterpolator());
            pinEdit.startAnimation(shake);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background while this screen stays on top, so returning to
        // the app shows the lock again.
        moveTaskToBack(true);
    }
}
