/*
 * Shows the recent issues in a grid filled from a single POST to the issues API, and offers a
 * language chooser and a link from the facebook_page string in the options menu. Loads start from
 * onStart on each fresh view, from onResume or onStart after markForRefresh sets needsRefresh,
 * from swipe-to-refresh, and from a language change. Every path except the swipe first shows a
 * modal loading dialog and posts loadIssues 250 ms later. The Ion callback dismisses that dialog,
 * drops pre-2017 issues, hands the result to the adapter and stops the swipe spinner. Tapping a
 * thumbnail opens ArticleListViewActivity for that issue.
 */
package com.fenverel.dialogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenverel.dialogue.adapters.RecentIssuesAdapter;
import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.FirebaseInstanceIDService;
import com.fenverel.dialogue.listeners.IssueClickListener;
import com.fenverel.dialogue.models.Issue;
import com.fenverel.dialogue.models.RecentIssues;
import com.fenverel.dialogue.views.AutofitRecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own IssueClickListener: the adapter is given this fragment and reports thumbnail
 * taps to onIssueSelected.
 */
public class RecentIssuesFragment extends Fragment implements IssueClickListener {


    /**
     * Built in onCreateView; each successful load replaces its issues field and notifies it.
     */
    private RecentIssuesAdapter issuesAdapter;
    private AutofitRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Cleared in each onCreateView and set by onStart once it schedules a load, so a recreated
     * view loads once on its next start, while later starts without the flag do not.
     */
    private boolean loaded;
    private RecentIssues issues;
    private View rootView;
    private IssueClickListener issueListener;
    /**
     * Non-null only between showLoadingDialog and the next load callback, which dismisses it and
     * clears the field so a later callback does not dismiss it a second time.
     */
    private MaterialDialog loadingDialog;
    /**
     * Created lazily by changeLanguage the first time the language actually changes, then reused.
     */
    private FirebaseInstanceIDService firebaseService;

    /**
     * Set through markForRefresh. Whichever of onResume and onStart runs next consumes and clears it.
     */
    private boolean needsRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This allows us to handle clicks from the menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items, rather than adding them to whatever
        // the menu already holds.
        menu.clear();
        inflater.inflate(R.menu.menu_recent_issues, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_recent_issues, container, false);
        final FragmentActivity activity = getActivity();

        this.issueListener = this;

        // this.issues is the adapter's starting data; later results are written straight into the
        // adapter's issues field.
        this.issuesAdapter = new RecentIssuesAdapter(activity, this.issues, this);
        this.recyclerView = (AutofitRecyclerView) rootView.findViewById(R.id.recent_issues_recyclerview);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.issuesAdapter);

        this.swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        this.swipeRefresh.setColorSchemeColors(DialogueUtils.getColorCompat(CustomApplication.getContext(), R.color.colorAccent));
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads without the loading dialog; the load callback turns the spinner
                // off on success and on failure alike.
                loadIssues();
            }
        });

        // Reset with each new view so the next onStart loads again.
        this.loaded = false;

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.issueListener = null;
    }

    /**
     * This method is called when the language preference is changed
     * or a new language is chosen.
     * @param newLanguage the chosen language
     * @param activity the activity in which the change takes place
     */
    private void changeLanguage(String newLanguage, Activity activity) {
        SharedPreferences prefs= DialogueUtils.getPreferences(activity.getApplicationContext());
        String currentLangSelection = prefs.getString(AppPaths.getLanguagePreferenceKey(), "English");

        switch (newLanguage) {
            case "English":
                break;
            case "Español":
                break;
            case "Français":
                break;
            case "Português":
                break;
            case "Italiano":
                break;
        }

        // Picking the language that is already stored ends here, so nothing is saved,
        // re-registered or reloaded.
        if (newLanguage.equals(currentLangSelection))
            return;

        // Saved first, so the stored choice is already in place before the token registration and
        // the reloads below run.
        prefs.edit().putString(AppPaths.getLanguagePreferenceKey(), newLanguage).apply();

        if (firebaseService == null) {
            firebaseService = new FirebaseInstanceIDService();
        }

        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is registered again after every real change, with this fragment's context.
        firebaseService.registerToken(token, getContext());

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = ((MainActivity) activity);

            Fragment currentIssue = mainActivity.getTabProvider().getFragment(0);
            if (currentIssue != null && currentIssue instanceof CurrentIssueFragment)
                ((CurrentIssueFragment) currentIssue).markStale();

            // The tab lookup only gates the reload: loadIssues then runs on this fragment itself,
            // after a loading dialog and a 250 ms delay. SettingsFragment does not reload at once;
            // it only calls markForRefresh.
            Fragment recentIssues = mainActivity.getTabProvider().getFragment(1);
            if (recentIssues != null && recentIssues instanceof RecentIssuesFragment) {
                showLoadingDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadIssues();
                    }
                }, 250);
            }

            Fragment archive = mainActivity.getTabProvider().getFragment(2);
            // Tab 2 holds either an ArchiveFragment or a TabletMainFragment, and each is asked to
            // refresh through its own method.
            if (archive != null) {
                if (archive instanceof ArchiveFragment) {
                    ((ArchiveFragment) archive).requestRefresh();
                } else if (archive instanceof TabletMainFragment) {
                    ((TabletMainFragment) archive).refreshArchive();
                }
            }
        }
    }

    /**
     * Responsible for showing a dialog that allows the user to choose a language
     * @param activity the calling activity
     * @param context a generic Android context
     */
    private void showLanguageDialog(final Activity activity, Context context) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);

        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        SharedPreferences prefs= DialogueUtils.getPreferences(context);

        // The choices are the keys of the language map followed by five fixed names.
        Map<String, String> languages = AppPaths.getLanguageCodes();
        List<CharSequence> listOfLangs = new ArrayList<>();
        listOfLangs.addAll(Arrays.asList(languages.keySet().toArray(new CharSequence[0])));

        listOfLangs.add(new String("English"));
        listOfLangs.add(new String("Español"));
        listOfLangs.add(new String("Français"));
        listOfLangs.add(new String("Português"));
        listOfLangs.add(new String("Italiano"));

        final CharSequence items[] = listOfLangs.toArray(new CharSequence[0]);
        String selection = prefs.getString(AppPaths.getLanguagePreferenceKey(), "English");
        // list is a view backed by items, so the sort below reorders it too. indexOf therefore
        // finds the stored language at its sorted position, which is the index the dialog shows. A
        // stored name that is not in the list gives -1, which leaves no item checked.
        List<CharSequence> list = Arrays.asList(items);
        Arrays.sort(items);
        ad.setSingleChoiceItems(items, list.indexOf(selection), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d("[LANG SELECT]", "language selected");
                // whichButton indexes the sorted items array, so it names the language the user
                // actually saw.
                changeLanguage(items[whichButton].toString(), activity);
                dialog.dismiss();
            }
        });
        ad.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_change_lang:
                Context context = getContext();
                FragmentActivity activity = getActivity();
                showLanguageDialog(activity, context);
                return true;
            case R.id.facebook:
                String fbUrl = getString(R.string.facebook_page);
                Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
                startActivity(fbIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadIssues() {
        FragmentActivity context = getActivity();
        // Detached while the load waited (onCreateView loads again when the view is made anew).
        if (context == null) {
            return;
        }
        String language = DialogueUtils.getCurrentLanguageCode(context);
        // Ion parses the response straight into RecentIssues through the TypeToken, then calls
        // back with either an exception or a result.
        Ion.with(context)
                .load(AppPaths.getIssuesApiUrl())
                .setBodyParameter("layout-version", "2")
                .setBodyParameter("include-preview", "*")
                .setBodyParameter("language", language)
                .setBodyParameter("os", DialogueUtils.getAndroidVersionString())
                .setBodyParameter("sw-ver", DialogueUtils.getAppVersion())
                .setBodyParameter("reverse-chronological", "*")
                .as(new TypeToken<RecentIssues>() {})
                .setCallback(new FutureCallback<RecentIssues>() {
                    @Override
                    public void onCompleted(Exception e, RecentIssues result) {
                        // Dismissed before anything else, so the dialog closes whether the load
                        // succeeded or failed.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        if (e == null && result != null) {
                            // Drop the issues from before 2017
                            for (int i = 0; i < result.recentIssues.size(); i++) {
                                int year = result.recentIssues.get(i).year;
                                if (year < 2017) {
                                    result.recentIssues.remove(i);
                                    // Stepping i back after a removal keeps the element that slid
                                    // into slot i from being skipped. For years 2015, 2016, 2018:
                                    // 2015 is removed and i returns to 0, then 2016 is tested and
                                    // removed, leaving only 2018.
                                    i--;
                                }
                            }

                            // The adapter now holds the filtered result, and notifyDataSetChanged
                            // redraws the whole grid.
                            issuesAdapter.issues = result;
                            issuesAdapter.notifyDataSetChanged();
                        } else {
                            // A null result with no exception also lands here. Connectivity at the
                            // time of the failure picks the text: offline shows the offline-screen
                            // message, online shows the download error.
                            DialogueUtils.showErrorDialog(getContext(), DialogueUtils.isNetworkAvailable(getContext()) ? CustomApplication.getContext().getString(R.string.download_recent_error) : CustomApplication.getContext().getString(R.string.error_offline_screen));
                        }
                        // Runs on both paths, so a swipe's spinner is always switched off.
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    private void showLoadingDialog() {
        // The user cannot cancel or dismiss it, so it stays until a load callback dismisses it.
        loadingDialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.loading)
                .progress(true, 0)
                .autoDismiss(false)
                .cancelable(false)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a full start, onStart runs just before this and has already cleared the flag. This
        // branch therefore acts when the fragment resumes without restarting, or when
        // markForRefresh ran in between the two calls.
        if (needsRefresh) {
            showLoadingDialog();
            final Handler handler=new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadIssues();
                }
            }, 250);
        }

        needsRefresh = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads on the first run after onCreateView and whenever flagged. Because onResume clears the
        // same flag, one flag causes a single reload.
        if (!loaded || needsRefresh) {
            showLoadingDialog();
            final Handler handler=new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadIssues();
                }
            }, 250);
            loaded = true;
        }

        needsRefresh = false;
    }

    /**
     * This method is called when the user taps on one of the issue
     * thumbnails.
     * @param issue the selected issue
     * @param title the title to show for the issue
     */
    @Override
    public void onIssueSelected(Issue issue, String title) {
        // markSkipRefresh is called on MainActivity before leaving for the article list, as
        // SettingsFragment does before its info screens.
        if (getActivity() != null && getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).markSkipRefresh();

        Intent articleIntent = new Intent(getActivity(), ArticleListViewActivity.class);

        // The Issue goes into the intent as an extra, so it must be Parcelable or Serializable.
        articleIntent.putExtra("issue", issue);
        articleIntent.putExtra("title", title);
        startActivity(articleIntent);
    }

    /**
     * Only sets the flag; no request starts until onResume or onStart.
     */
    public void markForRefresh() {
        this.needsRefresh = true;
    }
}
