package io.any.copy.activity;

import android.os.Bundle;

import any.copy.io.R;

import unnamed.DeviceListFragment;

/**
 * Hosts the device list. A notification's "notification_param" bundle becomes the fragment's
 * arguments, so its "notification_message" is shown there.
 */
public class DeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device);
        setTitle(R.string.devices_title);

        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getBundleExtra("notification_param");
            getFragmentManager().beginTransaction()
                    .replace(R.id.device_container,
                            DeviceListFragment.newInstance(arguments != null ? arguments : new Bundle()))
                    .commit();
        }
    }
}
