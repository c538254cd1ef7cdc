/*
 * Checks the main screen of a freshly signed-up account. After MainActivity starts, its pager must
 * hold three pages titled, in order, from the folder_name_init array.
 */
package io.any.copy;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;

import static org.junit.Assert.assertEquals;

@RunWith(FreshAppRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityShowsTheThreeRootTabs() throws Exception {
        TestSupport.signUpWithAccount();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets queued background work finish so the root folders reach the pager before it is
        // read.
        TestSupport.idle();

        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.folder_name_init);
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], pager.getAdapter().getPageTitle(i).toString());
        }
    }
}
