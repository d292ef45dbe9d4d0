/*
 * Serves a caller-supplied list of fragment instances to a ViewPager: page i is the i-th element,
 * and the count is the list's size.
 */
package com.cytevia.music.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of pages, in list order.
 */
public final class PagesAdapter extends FragmentPagerAdapter {

    private final List<Fragment> pages;

    public PagesAdapter(FragmentManager fragmentManager, List<Fragment> pages) {
        super(fragmentManager);
        // The list is kept as passed, with no copy made.
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
        // position yet, so an instance from the list may be skipped in favour of a restored one.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
