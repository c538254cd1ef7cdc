package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * One NoteViewFragment page per row of a note cursor. The context must be a NoteActionListener:
 * every page reports to it.
 */
public class NotePagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final String searchKey;
    private final String verifiedLock;
    private final boolean favoriteTab;
    private Cursor cursor;

    public NotePagerAdapter(Context context, FragmentManager fragmentManager, Cursor cursor,
                            String searchKey, String verifiedLock, boolean favoriteTab) {
        super(fragmentManager);
        this.context = context;
        this.cursor = cursor;
        this.searchKey = searchKey;
        this.verifiedLock = verifiedLock;
        this.favoriteTab = favoriteTab;
    }

    /**
     * Shows the rows of newCursor. The old cursor is not closed: its loader owns it.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        final NoteViewFragment fragment = NoteViewFragment.newInstance(
                NoteCursorHelper.getId(cursor),
                NoteCursorHelper.getParentId(cursor),
                NoteCursorHelper.getParentObjectId(cursor),
                NoteCursorHelper.getLevel(cursor),
                searchKey, verifiedLock, favoriteTab);
        fragment.setCallback((NoteActionListener) context);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object fragment = super.instantiateItem(container, position);
        // A fragment restored from saved state did not come through getItem.
        if (fragment instanceof NoteViewFragment) {
            ((NoteViewFragment) fragment).setCallback((NoteActionListener) context);
        }
        return fragment;
    }

    /**
     * Every page is rebuilt after a swap, since rows may have moved or gone.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
