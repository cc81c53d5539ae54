/*
 * Hosts the tablet layout, which holds an archive list and an article view as child fragments
 * found by id after inflation. It passes itself to the article view through setHost() and forwards
 * onResume() and refresh requests to the archive child. Toggling fullscreen hides or shows the
 * archive in a child transaction committed at once. It also switches the separator view and calls
 * the host MainActivity and the article view to match.
 */
package com.fenverel.dialogue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenverel.dialogue.listeners.FullScreenToggleListener;

public class TabletMainFragment extends Fragment implements FullScreenToggleListener {

    /**
     * Looked up in onCreateView(); when the layout yields no such child it stays null, and every
     * method here then skips the archive.
     */
    private ArchiveFragment archiveFragment;

    public TabletMainFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.fenverel.dialogue.R.layout.fragment_main_tablet, container, false);
        // These lookups come after inflate() because the children are created from the inflated
        // layout.
        archiveFragment = (ArchiveFragment)getChildFragmentManager().findFragmentById(com.fenverel.dialogue.R.id.article_list_fragment);
        ViewArticleFragment articleFragment = (ViewArticleFragment)getChildFragmentManager().findFragmentById(com.fenverel.dialogue.R.id.article_web_view_large_dpi);
        if (articleFragment != null) {
            articleFragment.setHost(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (archiveFragment != null) {
            // onResume() is forwarded to the archive fragment as well.
            archiveFragment.onResume();
        }
    }

    @Override
    public void onToggleFullScreen() {
       // This toggles on archiveFragment.isHidden(). One branch shows the separator and leaves
       // fullscreen, the other hides it and enters fullscreen. The host must be a MainActivity and
       // contain the separator view.
       if (archiveFragment != null) {
           View listFragSeparator = getActivity().findViewById(R.id.article_list_frag_separator);
           FragmentTransaction ft = getChildFragmentManager().beginTransaction();
           if (archiveFragment != null) {
               MainActivity activity = (MainActivity) getActivity();
               ViewArticleFragment articleFragment = (ViewArticleFragment)getChildFragmentManager().findFragmentById(com.fenverel.dialogue.R.id.article_web_view_large_dpi);
               if (archiveFragment.isHidden()) {
                   ft.show(archiveFragment);
                   listFragSeparator.setVisibility(View.VISIBLE);
                   activity.exitFullscreen();
                   if (articleFragment != null) {
                       articleFragment.exitFullScreen();
                   }
               } else {
                   ft.hide(archiveFragment);
                   listFragSeparator.setVisibility(View.GONE);
                   activity.enterFullscreen();
                   if (articleFragment != null) {
                       articleFragment.enterFullScreen();
                   }
               }
           }
           // commitNow() applies the show or hide before returning, so isHidden() is already
           // current when the next toggle checks it.
           ft.commitNow();
       }
    }

    /**
     * Called by CurrentIssueFragment after a language change; does nothing until onCreateView()
     * has found the archive child.
     */
    public void refreshArchive() {
        if (this.archiveFragment != null) {
            archiveFragment.requestRefresh();
        }
    }
}
