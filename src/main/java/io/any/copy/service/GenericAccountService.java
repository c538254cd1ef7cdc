/*
 * Hands the account framework the binder of an AccountAuthenticator that is newly built on each
 * bind.
 */
package io.any.copy.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AccountAuthenticator;

public class GenericAccountService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }

}
