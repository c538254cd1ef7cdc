package io.any.copy.activity;

import android.os.Bundle;

import any.copy.io.R;

import unnamed.SettingsFragment;

/**
 * Hosts the settings. SettingsFragment finishes it with result 1011 when the notes must be
 * reloaded.
 */
public class AnyCopyPreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
