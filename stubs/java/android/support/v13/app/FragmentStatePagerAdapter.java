// Stand-in for android.support.v13.app.FragmentStatePagerAdapter (support-v13 is not served):
// a PagerAdapter whose pages are platform (android.app) fragments, kept only while near the
// current page; pages that leave are removed and their saved state is kept for when they return.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private static final String KEY_STATES = "states";
    private static final String KEY_FRAGMENT = "f";

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment primaryItem = null;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Returns a new fragment for the page at position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        Fragment fragment = getItem(position);
        if (position < savedStates.size() && savedStates.get(position) != null) {
            fragment.setInitialSavedState(savedStates.get(position));
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        beginTransaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
        beginTransaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Keeps the saved states of removed pages and a reference to each live page, so a recreated
     * pager takes back the fragments the FragmentManager restores instead of adding new ones.
     */
    @Override
    public Parcelable saveState() {
        // Always returns a Bundle, even when it is empty. The support library's adapter instead
        // returns null when it has no saved states and no live pages.
        Bundle state = new Bundle();
        state.putParcelableArray(KEY_STATES, savedStates.toArray(new Fragment.SavedState[0]));
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                fragmentManager.putFragment(state, KEY_FRAGMENT + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
        if (states != null) {
            for (Parcelable saved : states) {
                savedStates.add((Fragment.SavedState) saved);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith(KEY_FRAGMENT)) {
                int index = Integer.parseInt(key.substring(KEY_FRAGMENT.length()));
                Fragment fragment = fragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    while (fragments.size() <= index) {
                        fragments.add(null);
                    }
                    fragment.setMenuVisibility(false);
                    fragments.set(index, fragment);
                }
            }
        }
    }

    private FragmentTransaction beginTransaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
