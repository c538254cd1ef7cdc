/*
 * Shows the search screen by inflating its layout over the shared BaseActivity setup.
 */
package io.any.copy.activity;

import android.os.Bundle;

import any.copy.io.R;

public class NoteSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

    }
}
