/*
 * Checks that a BaseFragment subclass builds its view through the two-argument onCreateView hook
 * and that onFirstVisible runs once, at the first moment the fragment is both added and visible.
 */
package com.cytevia.music.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * Page returns a plain TextView and counts how many times onFirstVisible runs.
     */
    public static class Page extends BaseFragment {
        int firstLoads;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container) {
            return new TextView(inflater.getContext());
        }

        @Override
        protected void onFirstVisible() {
            firstLoads++;
        }
    }

    @Test
    public void twoArgumentHookBuildsTheViewAndFirstVisibleLoadsOnceWhenAdded() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Page page = new Page();
        // Visibility set before the fragment is added triggers no load, so firstLoads stays 0.
        page.setUserVisibleHint(true);
        assertEquals(0, page.firstLoads);

        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertTrue(page.getView() instanceof TextView);
        // Hiding and showing the page twice after the first load must not load again, so the count
        // stays 1.
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        assertEquals(1, page.firstLoads);

        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
    }
}
