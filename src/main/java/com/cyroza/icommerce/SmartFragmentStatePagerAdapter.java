package com.cyroza.icommerce;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

/**
 * Keeps a position-to-Fragment map of the pages the pager currently holds. Pages it has destroyed
 * are absent, so lookups for them return null.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    // Sparse array to keep track of registered fragments in memory
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // 1. We get a Fragment instance when this is called
    // 2. This Fragment is registered
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // put replaces any earlier fragment stored for the same position.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the fragment is destroyed
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super destroys it, so the map never hands out a destroyed page.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
