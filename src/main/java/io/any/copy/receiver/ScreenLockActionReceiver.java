package io.any.copy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import io.any.copy.service.AnyCopyService;

/**
 * Registered by AnyCopyService for ACTION_SCREEN_OFF: hides the undo popup when the screen turns
 * off.
 */
public class ScreenLockActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof AnyCopyService) {
            // The service's public dismiss path, the same as pressing Back on the popup.
            ((AnyCopyService) context).onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }
}
