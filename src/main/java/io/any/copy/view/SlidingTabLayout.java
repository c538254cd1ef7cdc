/*
 * Keeps a TabIndicatorView of TextView tabs in step with a ViewPager. setViewPager rebuilds the
 * tabs from the adapter and attaches one inner listener to the pager. That listener moves the
 * strip indicator and the scroll position on each pager callback, then passes the callback on to
 * the optional outside listener. Layout settings must be set before setViewPager, because the tabs
 * read them only while they are built.
 */
package io.any.copy.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.TabIndicatorView;

/**
 * A row of page titles over a ViewPager: a tap selects the page, and the indicator under the
 * titles follows the pager as it scrolls. The strip drawing is TabIndicatorView's.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour of each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Dp and sp values, converted with the display density where they are used.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    /**
     * How far from the left edge the selected tab is kept while scrolling.
     */
    private static final int TITLE_OFFSET_DP = 24;

    /**
     * The scroll view's only child; it holds one tab per adapter page, in page order.
     */
    private final TabIndicatorView tabStrip;
    /**
     * In pixels: 24 dp at density 2 gives 48 px.
     */
    private final int titleOffset;
    /**
     * Read only in populateTabStrip, so a change takes effect at the next setViewPager call.
     */
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * A single instance, so it can be removed from the previous pager when another one is set.
     */
    private final InternalPageListener internalListener = new InternalPageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when its tabs are narrower than the screen.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DP * getResources().getDisplayMetrics().density);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * With true every tab gets the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The listener gets every page change of the pager set with setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter. Call it again after the adapter changed.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaching first stops the old pager from moving this strip.
            viewPager.removeOnPageChangeListener(internalListener);
        }
        // The old tabs are dropped even when pager is null, which leaves an empty strip.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(internalListener);
            populateTabStrip();
        }
    }

    /**
     * Builds the tabs in adapter order and then clamps the strip position to an existing tab. With
     * 3 tabs and current item 5 the position becomes 2. With no tabs, min gives -1 and max lifts
     * it to 0.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter yields no tabs instead of failing.
        final int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final TextView tab = createTabView(getContext());
            tab.setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Replaces the wrap-content params from createTabView with a zero width and weight
                // 1, so the tabs share the width equally.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // The initial selection comes from the pager; later changes go through markSelected.
            tab.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tab);
        }
        // The strip's position must name an existing tab, or it draws nothing valid.
        tabStrip.setScrollPosition(Math.max(0, Math.min(viewPager.getCurrentItem(), count - 1)), 0f);
    }

    private TextView createTabView(Context context) {
        final TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // 16 dp on every side; at density 3 that is 48 px.
        final int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current tab into view when the layout is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * The target is the tab's left edge plus the scroll offset, minus titleOffset except for the
     * first tab at rest. For example, tab 2 with left 300, offset 0 and a 48 px titleOffset
     * scrolls to 252; tab 0 at rest scrolls to its own left edge.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final View selectedChild = tabStrip.getChildAt(tabIndex);
        // An index with no tab, such as one on an empty strip, does nothing.
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private void markSelected(int position) {
        // Exactly one tab, the one at position, ends up selected; a position outside the strip
        // selects none.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is SCROLL_STATE_IDLE, and is then set by each state change.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabCount = tabStrip.getChildCount();
            // Positions outside the built tabs are ignored, but the call is still forwarded below.
            if (tabCount > 0 && position >= 0 && position < tabCount) {
                tabStrip.setScrollPosition(position, positionOffset);
                final View selectedTab = tabStrip.getChildAt(position);
                // The pixel offset is the page fraction times the tab width: 0.5 over a 200 px tab
                // gives 100 px past its left edge.
                scrollToTab(position, (int) (positionOffset * selectedTab.getWidth()));
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is settling, onPageScrolled moves the strip instead.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < tabStrip.getChildCount()) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
            // Selection is updated in every scroll state, even when the strip position is left to
            // onPageScrolled.
            markSelected(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Recorded before forwarding, so onPageSelected can tell a settle from a selection
            // made at rest.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
