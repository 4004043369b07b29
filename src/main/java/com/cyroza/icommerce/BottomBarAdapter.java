/*
 * Keeps fragments in a list and serves them to the pager by index. The page at position n is the
 * n-th fragment passed to addFragments, and the page count is the list's size.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * HomeActivity's pager adapter: one page per fragment, in the order they were added.
 */
public class BottomBarAdapter extends SmartFragmentStatePagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    public BottomBarAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * The order of these calls sets the order of the pages, so HomeActivity's tabs follow the
     * order in which it adds them.
     */
    public void addFragments(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
