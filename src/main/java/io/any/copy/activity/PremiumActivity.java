package io.any.copy.activity;

import android.os.Bundle;
import android.widget.TextView;

import any.copy.io.R;

import unnamed.PasscodeManager;

/**
 * Shows what premium unlocks and whether this account has it. The premium state is the flag the
 * app loads from the account (PasscodeManager.getExitRequested()); this screen only reads it.
 * With KEY_UPGRADE_TO_PREMIUM it was opened from an upgrade prompt and says so in its title.
 */
public class PremiumActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium);
        setTitle(getIntent().getBooleanExtra("KEY_UPGRADE_TO_PREMIUM", false)
                ? R.string.upgrade_required : R.string.premium_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean premium = PasscodeManager.getInstance().getExitRequested();
        ((TextView) findViewById(R.id.premium_status))
                .setText(premium ? R.string.premium_active : R.string.premium_inactive);
    }
}
