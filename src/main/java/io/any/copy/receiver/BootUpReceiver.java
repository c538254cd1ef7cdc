/*
 * Starts AnyCopyService, with KEY_SHOW_TICKER set to true, on any broadcast this receiver gets,
 * but only while a Parse user is logged in. With no current user it does nothing.
 */
package io.any.copy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseUser;

import io.any.copy.service.AnyCopyService;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ParseUser.getCurrentUser() != null) {
            Intent anyCopyService = new Intent(context, AnyCopyService.class);
            anyCopyService.putExtra("KEY_SHOW_TICKER", true);
            context.startService(anyCopyService);
        }
    }
}
