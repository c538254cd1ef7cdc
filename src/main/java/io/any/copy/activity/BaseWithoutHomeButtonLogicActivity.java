package io.any.copy.activity;

/**
 * A BaseActivity whose action bar Home button is not mapped to back; the subclass handles
 * android.R.id.home itself (MainActivity toggles its drawer with it).
 */
public class BaseWithoutHomeButtonLogicActivity extends BaseActivity {

    @Override
    protected boolean handlesHomeButton() {
        return false;
    }
}
