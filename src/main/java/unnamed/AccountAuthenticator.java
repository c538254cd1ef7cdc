package unnamed;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.parse.ParseUser;

import io.any.copy.activity.AccountActivity;
import io.any.copy.activity.MainActivity;

/**
 * Authenticator for the "any.copy.io" account. The auth token is the Parse session token; the
 * sign-in screen is AccountActivity. Only one account is allowed.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    public static final String ACCOUNT_TYPE = "any.copy.io";
    public static final String AUTH_TOKEN_TYPE = "Full access";
    /**
     * Account user data set while new credentials are asked for (after a lock). Until the password
     * is entered again, the signed-in Parse session is not handed out as the token.
     */
    public static final String KEY_CREDENTIALS_PENDING = "credentials_pending";

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent;
        if (AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("ERROR_ONE_ACCOUNT_ALLOWED", true);
        } else {
            intent = new Intent(context, AccountActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        }
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     * Returns the stored token, else the session of the signed-in Parse user of this account,
     * else the sign-in screen for this account.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        AccountManager accountManager = AccountManager.get(context);
        String token = accountManager.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)
                && !"true".equals(accountManager.getUserData(account, KEY_CREDENTIALS_PENDING))) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null && account.name.equals(user.getUsername())) {
                token = user.getSessionToken();
                if (!TextUtils.isEmpty(token)) {
                    accountManager.setAuthToken(account, authTokenType, token);
                }
            }
        }
        if (TextUtils.isEmpty(token)) {
            return credentialsIntent(response, account);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        AccountManager.get(context).setUserData(account, KEY_CREDENTIALS_PENDING, "true");
        return credentialsIntent(response, account);
    }

    private Bundle credentialsIntent(AccountAuthenticatorResponse response, Account account) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    /**
     * The account has no features, so only an empty request is met.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    /**
     * The account's local notes, preferences and Parse session go with it, so the next account
     * starts from nothing.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        AppUtil.eraseAccountLocally();
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }
}
