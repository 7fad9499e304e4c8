/*
 * Feeds a ViewPager a fixed set of fragments with their tab titles, kept in two parallel lists so
 * one position indexes both. Pages are added through addFragment, which appends to both lists
 * together, before the pager asks for the count.
 */
package com.pelvavex.statussaverforwhatsapp2.q;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments = new ArrayList<>();
    List<String> titles = new ArrayList<>();

    public TabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override public int getCount() {
        return fragments.size();
    }

    @Override public @NonNull
    Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
