/*
 * Shows the security screen and routes its actions: the options menu item opens an info dialog,
 * and clicks on the device-manage and passcode views either hand off to
 * IntentNavigator.openDeviceSettings or start PasscodeActivity.
 */
package io.any.copy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import any.copy.io.R;

import unnamed.IntentNavigator;

public class SecurityActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.security, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the explain item is handled here; every other id falls through to the base class,
        // whose answer is returned.
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.action_security_explain:
            showSecurityInfo();
            consumed = true;
            break;

        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        
        return consumed;
    }
    
    private void showSecurityInfo() {
        showInfoDialog(R.string.about_security, R.string.security_explain_total);
    }

    /**
     * Takes the clicked View and dispatches on its id; any id other than the two listed does
     * nothing.
     */
    public void onClickListener(View view) {
        int id = view.getId();
        switch(id) {
        case R.id.device_manage:
            manageDevices();
            break;
        case R.id.passcode:
            openPasscode();
            break;
        }
    }

    private void manageDevices() {
        IntentNavigator.openDeviceSettings(this);
    }
    
    private void openPasscode() {
        startActivity(new Intent(this, PasscodeActivity.class));
    }

}
