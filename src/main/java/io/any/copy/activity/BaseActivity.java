package io.any.copy.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import any.copy.io.R;

import com.parse.ParseUser;

import unnamed.PasscodeManager;

/**
 * Base of the app's screens. It requests window features before any content is set, maps the
 * action bar Home button to onBackRequested(), runs the passcode check on resume and records the
 * time the screen was left, and offers one-button dialogs like BaseAlertFragment.
 */
public class BaseActivity extends Activity {

    /**
     * Set by handleResume; onResume skips its own call when a subclass has already made one.
     */
    private boolean resumeHandled = false;

    /**
     * The lock screen is launched at most once per resume; onPause clears this again.
     */
    private boolean passcodeChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeatures();
        super.onCreate(savedInstanceState);
    }

    /**
     * Hook for window features. It runs before the subclass sets its content view.
     */
    protected void requestWindowFeatures() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!resumeHandled) {
            handleResume(true);
        }
        resumeHandled = false;
    }

    /**
     * Makes this screen the current one for the passcode manager and, unless the caller defers it
     * (MainActivity does on its first resume, until the notes and passcode are loaded), checks the
     * passcode. A subclass may call it before super.onResume(); onResume then does not repeat it.
     */
    protected void handleResume(boolean notFirstResume) {
        resumeHandled = true;
        PasscodeManager.getInstance().setActivity(this);
        if (notFirstResume) {
            checkPasscode();
        }
    }

    /**
     * Starts the lock screen when the passcode is on and its interval has passed since the app was
     * last left.
     */
    protected void checkPasscode() {
        if (!passcodeChecked) {
            passcodeChecked = true;
            PasscodeManager.getInstance().launchValidationIfNeeded();
        }
    }

    /**
     * Leaving a screen counts as leaving the app: the next screen resumes right after this, so
     * only a real absence lets the interval pass.
     */
    @Override
    protected void onPause() {
        super.onPause();
        passcodeChecked = false;
        PasscodeManager.getInstance().recordAppStopTime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && handlesHomeButton()) {
            onBackRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether Home in the action bar means back. BaseWithoutHomeButtonLogicActivity says no.
     */
    protected boolean handlesHomeButton() {
        return true;
    }

    /**
     * Called for Home in the action bar; by default the same as Back.
     */
    public void onBackRequested() {
        onBackPressed();
    }

    protected void openPremium() {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    protected void onPremiumRequired() {
        openPremium();
    }

    /**
     * True when an account of this app exists or a Parse user is signed in.
     */
    public boolean isLoggedIn() {
        return AccountManager.get(this).getAccountsByType("any.copy.io").length > 0
                || ParseUser.getCurrentUser() != null;
    }

    protected void showMessageDialogWithOptionalFinish(int titleId, int messageId) {
        showMessageDialogWithOptionalFinish(titleId, messageId, false);
    }

    /**
     * A titleId of 0 means no title. With finishOnOk set, pressing OK also finishes this activity.
     */
    protected void showMessageDialogWithOptionalFinish(int titleId, int messageId, boolean finishOnOk) {
        showOkDialog(titleId, messageId, finishOnOk);
    }

    protected void showAlert(int titleId, int messageId, boolean finishOnOk) {
        showOkDialog(titleId, messageId, finishOnOk);
    }

    protected void showInfoDialog(int titleId, int messageId) {
        showOkDialog(titleId, messageId, false);
    }

    private void showOkDialog(int titleId, int messageId, final boolean finishOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setMessage(messageId).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (finishOnOk) {
                    finish();
                }
            }
        });
        builder.show();
    }
}
