package unnamed;

import android.app.Fragment;

/**
 * A pager adapter that can hand out the live fragment of a page.
 */
public interface FragmentProvider {

    /**
     * Returns the fragment currently shown at position, or null when that page is not created.
     */
    Fragment getFragment(int position);
}
