package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

/**
 * One NoteListFragment page per root folder. The list is the caller's own and is read live, so
 * the caller may refill it and then reset or notify the adapter.
 */
public class NotesPagerAdapter extends FragmentStatePagerAdapter implements FragmentProvider {

    private final List<PageItem> items;
    /**
     * The fragments the pager holds now, by position.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public NotesPagerAdapter(FragmentManager fragmentManager, List<PageItem> items) {
        super(fragmentManager);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        final PageItem item = items.get(position);
        final NoteListFragment fragment = NoteListFragment.newInstance(item.getNote());
        fragment.setFragmentCallback(item.getCallback());
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // A fragment restored from saved state did not come through getItem, so it gets its
        // callback here.
        if (fragment instanceof NoteListFragment && position < items.size()) {
            ((NoteListFragment) fragment).setFragmentCallback(items.get(position).getCallback());
        }
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (fragments.get(position) == object) {
            fragments.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getNote().getTitle();
    }

    @Override
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
