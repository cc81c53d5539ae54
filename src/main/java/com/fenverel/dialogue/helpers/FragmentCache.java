/*
 * Lazily builds and caches one fragment per tab position 0 to 4, creating it on the first
 * getFragment call and returning the same instance afterwards. Positions 2 and 3 choose a tablet
 * or phone fragment from DialogueUtils.isTabletScreen, checked only at creation.
 */
package com.fenverel.dialogue.helpers;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.fenverel.dialogue.ArchiveFragment;
import com.fenverel.dialogue.CurrentIssueFragment;
import com.fenverel.dialogue.RecentIssuesFragment;
import com.fenverel.dialogue.SearchHostFragment;
import com.fenverel.dialogue.SettingsFragment;
import com.fenverel.dialogue.TabletMainFragment;
import com.fenverel.dialogue.TextSearchFragment;

public class FragmentCache {

    /**
     * One slot per position; a null slot means the fragment has not been built yet.
     */
    private Fragment[] fragments;
    private Context context;

    public FragmentCache(Context context) {
        this.context = context;
        this.fragments = new Fragment[5];
    }

    public Fragment getFragment(int position) {
        // A position outside 0 to 4 throws ArrayIndexOutOfBoundsException here, before the switch.
        if (fragments[position] != null)
            return fragments[position];

        // Fragment doesn't exist at that position, so create one:
        Fragment fragment = null;
        boolean isTablet = DialogueUtils.isTabletScreen(context);

        switch(position) {
            case 0:
                fragment = new CurrentIssueFragment();
                break;
            case 1:
                fragment = new RecentIssuesFragment();
                break;
            case 2:
                if (isTablet)
                    fragment = new TabletMainFragment();
                else
                    fragment = new ArchiveFragment();
                break;
            case 3:
                if (isTablet)
                    fragment = new SearchHostFragment();
                else
                    fragment = new TextSearchFragment();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
        }
        if (fragment != null) {
            // Marks the fragment to be retained across configuration changes such as rotation.
            fragment.setRetainInstance(true);
            if (fragments[position] == null)
                fragments[position] = fragment;
            return fragment;
        } else
            return new CurrentIssueFragment();
    }
}
