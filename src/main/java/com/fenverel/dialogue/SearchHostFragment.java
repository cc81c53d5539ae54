package com.fenverel.dialogue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenverel.dialogue.listeners.FullScreenToggleListener;

/**
 * This class is responsible for serving as a layout for
 * the fragment that does text-only search for the app.
 * This is used only for tablets
 */
public class SearchHostFragment extends Fragment implements FullScreenToggleListener {
    private TextSearchFragment searchFragment;

    @Override
    public void onToggleFullScreen() {
        if (searchFragment != null) {
            View separatorView = getActivity().findViewById(R.id.search_frag_separator);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            MainActivity activity = (MainActivity)getActivity();
            ViewArticleFragment articleFragment = (ViewArticleFragment)getChildFragmentManager().findFragmentById(R.id.article_web_view_large_dpi);
            if (searchFragment != null) {
                if (searchFragment.isHidden())  {
                    transaction.show(searchFragment);
                    separatorView.setVisibility(View.VISIBLE);

                    activity.exitFullscreen();
                    if (articleFragment != null) {
                        articleFragment.exitFullScreen();
                    }
                } else {
                    transaction.hide(searchFragment);
                    separatorView.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);

                    activity.enterFullscreen();
                    if (articleFragment != null) {
                        articleFragment.enterFullScreen();
                    }
                }
            }

            transaction.commitNow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This allows us to handle clicks from the menu if we deal with that
        setHasOptionsMenu(true);
    }

    /**
     * @param inflater the inflater used to inflate the layout
     * @param container the container for this fragment
     * @param savedInstanceState state passed in if any
     * @return the view for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Return the fragment's root view
        View v = inflater.inflate(R.layout.fragment_text_search_tablet, container, false);

        // Obtain references to the child fragments
        searchFragment = (TextSearchFragment) getChildFragmentManager().findFragmentById(R.id.article_search_fragment_large_dpi);
        // Both child fragments are looked up in getChildFragmentManager() by layout id. searchFragment stays null if the
        // layout lacks it, and onToggleFullScreen then does nothing.
        ViewArticleFragment articleFragment = (ViewArticleFragment)getChildFragmentManager().findFragmentById(R.id.article_web_view_large_dpi);
        if (articleFragment != null) {
            articleFragment.setHost(this);
        }

        return v;
    }
}
