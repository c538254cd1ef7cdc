package io.any.copy.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import any.copy.io.R;

import unnamed.PasscodeManager;
import unnamed.ToastHelper;

/**
 * Sets, changes and turns off the passcode and sets the minutes after which the app locks again,
 * all through PasscodeManager. While the passcode is on, Save with empty PIN fields changes only
 * the interval.
 */
public class PasscodeActivity extends BaseActivity {

    /**
     * Minutes offered while none is stored. The interval must be at least 1: with 0 every resume,
     * even the one right after unlocking, would start the lock screen again.
     */
    private static final int DEFAULT_INTERVAL = 5;

    private TextView statusView;
    private EditText pinEdit;
    private EditText confirmEdit;
    private EditText intervalEdit;
    private View turnOffButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode);
        setTitle(R.string.passcode_title);

        statusView = (TextView) findViewById(R.id.passcode_status);
        pinEdit = (EditText) findViewById(R.id.passcode_pin);
        confirmEdit = (EditText) findViewById(R.id.passcode_confirm);
        intervalEdit = (EditText) findViewById(R.id.passcode_interval);
        turnOffButton = findViewById(R.id.passcode_turn_off);

        int interval = PasscodeManager.getInstance().getPasscodeInterval();
        intervalEdit.setText(String.valueOf(interval > 0 ? interval : DEFAULT_INTERVAL));
        findViewById(R.id.passcode_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePasscode();
            }
        });
        turnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasscodeManager.getInstance().resetPasscode();
                ToastHelper.showToast(R.string.passcode_turned_off);
                showState();
            }
        });
        showState();
    }

    private void showState() {
        boolean active = PasscodeManager.getInstance().isPasscodeActive();
        statusView.setText(active ? R.string.passcode_on : R.string.passcode_off);
        turnOffButton.setEnabled(active);
    }

    private void savePasscode() {
        PasscodeManager manager = PasscodeManager.getInstance();
        String pin = pinEdit.getText().toString();
        String confirm = confirmEdit.getText().toString();
        String interval = intervalEdit.getText().toString().trim();

        if (TextUtils.isEmpty(interval) || Integer.parseInt(interval) < 1) {
            intervalEdit.setError(getString(R.string.invalid_input));
            return;
        }
        boolean intervalOnly = manager.isPasscodeActive() && pin.isEmpty() && confirm.isEmpty();
        if (!intervalOnly) {
            if (pin.isEmpty()) {
                pinEdit.setError(getString(R.string.invalid_input));
                return;
            }
            if (!pin.equals(confirm)) {
                confirmEdit.setError(getString(R.string.passcode_mismatch));
                return;
            }
        }

        manager.setPasscodeInterval(Integer.parseInt(interval));
        if (!intervalOnly) {
            manager.savePin(pin);
        }
        // The interval counts from now, so the lock does not fire right after it was set.
        manager.setLastAppStopTime(SystemClock.elapsedRealtime() / 1000);
        pinEdit.setText("");
        confirmEdit.setText("");
        ToastHelper.showToast(R.string.passcode_saved);
        showState();
    }
}
