/*
 * Picks one of two screens in onCreate, then drives sign-in through a chain of calls. The account
 * panel shows when no authenticator response or fixed e-mail came with the intent and an account
 * exists; otherwise the form shows. From the form, submit checks the input and starts an
 * asynchronous Parse sign-up or log-in. Its callback goes to onAuthDone, which either reports the
 * error on a field or dialog or calls onSignedIn. onSignedIn stores the token, fills authResult
 * and calls finish. finish is where the authenticator response, if any, gets its single answer.
 */
package io.any.copy.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import any.copy.io.R;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import unnamed.AccountAuthenticator;
import unnamed.AppUtil;
import unnamed.MessageBuilder;

/**
 * Sign-in and sign-up screen of the account authenticator, and the account screen.
 * <ul>
 * <li>Started by the authenticator (extra KEY_ACCOUNT_AUTHENTICATOR_RESPONSE): e-mail and password;
 * success adds the account, stores the Parse session token as its auth token and answers the
 * response. With extra KEY_ACCOUNT_NAME (update credentials, after a lock) the e-mail is fixed
 * and only the password is asked.</li>
 * <li>Otherwise (from settings with KEY_FROM_SETTING, or from a notification with the
 * "notification_param" bundle): the signed-in account with lock and log out, plus the
 * notification's "notification_message". Without an account the sign-in form is shown.</li>
 * </ul>
 */
public class AccountActivity extends BaseActivity {

    /**
     * Null unless the authenticator started this screen. finish clears it after answering, so a
     * second finish answers nothing.
     */
    private AccountAuthenticatorResponse authResponse;
    /**
     * Stays null until a sign-in succeeds. finish uses it to choose between onResult and a cancel
     * error.
     */
    private Bundle authResult;
    /**
     * Non-null for update credentials. It disables the e-mail field and the sign-up button, and it
     * makes onSignedIn skip adding the account.
     */
    private String fixedEmail;

    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * Created in submit and dismissed in onAuthDone, the only place a finished request returns to.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        setTitle(R.string.account_title);

        authResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authResponse != null) {
            // Tells the waiting AccountManager caller that this activity now handles the request,
            // which is answered later in finish.
            authResponse.onRequestContinued();
        }
        fixedEmail = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

        // Runs for both screens, so a notification message appears above the form as well as above
        // the account panel.
        showNotificationMessage();
        Account[] accounts = AccountManager.get(this).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE);
        // An existing account is ignored when a response or a fixed e-mail is present, so the
        // authenticator always gets the form.
        if (authResponse == null && fixedEmail == null && accounts.length > 0) {
            showAccount(accounts[0]);
        } else {
            showSignInForm();
        }
    }

    private void showNotificationMessage() {
        Bundle param = getIntent().getBundleExtra("notification_param");
        CharSequence message = param != null ? param.getCharSequence("notification_message") : null;
        if (message != null) {
            TextView messageView = (TextView) findViewById(R.id.account_message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    private void showAccount(Account account) {
        // Shown only when authResponse is null, so the finish calls in these listeners just close
        // the screen without answering anyone.
        findViewById(R.id.account_manage).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.account_name)).setText(account.name);
        findViewById(R.id.account_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.lockAccount(AccountActivity.this);
                finish();
            }
        });
        findViewById(R.id.account_log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.logoutAccount(AccountActivity.this);
                finish();
            }
        });
    }

    private void showSignInForm() {
        findViewById(R.id.account_form).setVisibility(View.VISIBLE);
        emailEdit = (EditText) findViewById(R.id.account_email);
        passwordEdit = (EditText) findViewById(R.id.account_password);
        View signUpButton = findViewById(R.id.account_sign_up);
        // Prefills the e-mail and focuses the password field, so only the password is typed.
        if (fixedEmail != null) {
            // Update credentials: the account stays the same, only its password is asked.
            emailEdit.setText(fixedEmail);
            emailEdit.setEnabled(false);
            signUpButton.setVisibility(View.GONE);
            TextView hint = (TextView) findViewById(R.id.account_form_hint);
            hint.setText(MessageBuilder.from(getString(R.string.account_enter_password))
                    .put("email", fixedEmail).format());
            hint.setVisibility(View.VISIBLE);
            passwordEdit.requestFocus();
        }
        findViewById(R.id.account_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(false);
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(true);
            }
        });
    }

    /**
     * signUp selects the Parse call. Both paths end in onAuthDone with the trimmed e-mail.
     */
    private void submit(boolean signUp) {
        // Only the e-mail is trimmed. The password is sent exactly as typed, spaces included.
        final String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        // The e-mail is checked first and each failure returns at once, so at most one field shows
        // an error per tap.
        if (!AppUtil.isValidEmail(email)) {
            emailEdit.setError(getString(R.string.account_invalid_email));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEdit.setError(getString(R.string.invalid_input));
            return;
        }
        // Shown only after validation passes, so each early return above leaves no dialog that
        // needs dismissing.
        progress = ProgressDialog.show(this, getString(R.string.verifying_title),
                getString(R.string.verifying_message), true);
        if (signUp) {
            // The e-mail serves as both username and e-mail, which lets the log-in branch pass it
            // as the username.
            final ParseUser user = new ParseUser();
            user.setUsername(email);
            user.setEmail(email);
            user.setPassword(password);
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    // Hands on the new user only when sign-up had no error, so onAuthDone sees a
                    // user exactly on success.
                    onAuthDone(email, e == null ? user : null, e);
                }
            });
        } else {
            ParseUser.logInInBackground(email, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    onAuthDone(email, user, e);
                }
            });
        }
    }

    private void onAuthDone(String email, ParseUser user, ParseException e) {
        // Dismissed first for every outcome, including the network-error case.
        progress.dismiss();
        // A user wins over any error. The checks below run only when no user came back.
        if (user != null) {
            onSignedIn(email, user.getSessionToken());
        } else if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
            passwordEdit.setError(MessageBuilder.from(getString(R.string.wrong_password))
                    .put("email", email).format());
            passwordEdit.requestFocus();
        } else if (e != null && (e.getCode() == ParseException.USERNAME_TAKEN
                || e.getCode() == ParseException.EMAIL_TAKEN)) {
            emailEdit.setError(getString(R.string.account_email_taken));
            emailEdit.requestFocus();
        } else if (e != null && e.getCode() == ParseException.INVALID_EMAIL_ADDRESS) {
            emailEdit.setError(getString(R.string.account_invalid_email));
        } else {
            showInfoDialog(R.string.error, R.string.network_error);
        }
    }

    /**
     * Adds the account (it may exist already) with the session token as its auth token, then
     * returns name, type and token to the authenticator's caller and to setResult.
     */
    private void onSignedIn(String email, String sessionToken) {
        AccountManager accountManager = AccountManager.get(this);
        Account account = new Account(email, AccountAuthenticator.ACCOUNT_TYPE);
        // With a fixed e-mail the account already exists, so only its token and data are updated.
        if (fixedEmail == null) {
            accountManager.addAccountExplicitly(account, null, null);
        }
        // The Parse session token becomes the auth token for this account.
        accountManager.setAuthToken(account, AccountAuthenticator.AUTH_TOKEN_TYPE, sessionToken);
        // Clears the pending-credentials flag by writing null for that key.
        accountManager.setUserData(account, AccountAuthenticator.KEY_CREDENTIALS_PENDING, null);

        authResult = new Bundle();
        authResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        authResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        authResult.putString(AccountManager.KEY_AUTHTOKEN, sessionToken);
        // The same bundle goes to setResult here and to the authenticator response in finish.
        setResult(RESULT_OK, new Intent().putExtras(authResult));
        finish();
    }

    /**
     * Answers the authenticator's caller: the result after a sign-in, otherwise canceled (Back,
     * Home).
     */
    @Override
    public void finish() {
        if (authResponse != null) {
            if (authResult != null) {
                authResponse.onResult(authResult);
            } else {
                // Any finish without a sign-in, such as Back, Home or the Up button, reports a
                // cancel.
                authResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authResponse = null;
        }
        super.finish();
    }
}
