/*
 * Pages through the string array of tips, one fragment per tip, with a circle indicator under the
 * pager. The indicator's page listener records the current page and invalidates the options menu,
 * so onPrepareOptionsMenu can relabel the single action: skip on earlier pages, begin on the last.
 * Choosing that action in either state just finishes the activity.
 */
package io.any.copy.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import any.copy.io.R;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import unnamed.TutorialPageFactory;

public class TutorialActivity extends BaseActivity {

    TutorialPagerAdapter adapter;
    ViewPager viewPager;
    PageIndicator pageIndicator;
    /**
     * Zero-based index of the selected page; it stays 0 until a page change is reported.
     */
    int currentPage;
    private String[] tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        tips = getResources().getStringArray(R.array.tips);
        adapter = new TutorialPagerAdapter(getFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Forces onPrepareOptionsMenu to run again so the action title matches the new
                // page.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tutorial, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With 5 tips, index 4 is the last page and shows begin, while indices 0 to 3 show skip;
        // an empty array gives length - 1 = -1, which no page matches.
        if (currentPage == tips.length - 1) {
            menu.findItem(R.id.action_got_it).setTitle(R.string.begin);
        } else {
            menu.findItem(R.id.action_got_it).setTitle(R.string.skip_tutorial);            
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.action_got_it:
            finishTutorial();
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        return consumed;
    }

    private void finishTutorial() {
        finish();
    }

    /**
     * Uses the state-saving adapter, which keeps only saved state for pages far from view rather
     * than whole fragments.
     */
    class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Passes a one-based page number and the total, e.g. position 0 of 5 tips gives page 1
            // of 5.
            return TutorialPageFactory.newInstance(tips[position], position + 1, tips.length);
        }

        @Override
        public int getCount() {
            return tips.length;
        }

    }
}
