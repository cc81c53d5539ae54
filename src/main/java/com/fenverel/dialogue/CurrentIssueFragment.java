/*
 * Shows the current issue in a swipe-to-refresh list and lets the user change the content language
 * from the options menu. Every load goes through loadIssue(). It posts the language, OS and app
 * version to the current-issue URL with Ion, parses the JSON on a background thread and swaps the
 * parsed issue into the adapter on the UI thread. onStart() and onResume() show a blocking loading
 * dialog and schedule a load 250 ms later when nothing has loaded yet or markStale() was called;
 * the loaded and stale flags carry that state between lifecycle calls. Choosing a new language
 * saves it, registers the Firebase token again and triggers refreshes of the fragments at
 * positions 0, 1 and 2 of a MainActivity host's tab provider.
 */
package com.fenverel.dialogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenverel.dialogue.adapters.CurrentIssueAdapter;
import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.FirebaseInstanceIDService;
import com.fenverel.dialogue.listeners.ArticleActionListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.CurrentIssue;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Of the ArticleActionListener callbacks, only onOpenArticle acts here; delete and download
 * requests are accepted and ignored.
 */
public class CurrentIssueFragment extends Fragment implements ArticleActionListener {

    /**
     * Set by showLoadingDialog() and set back to null by dismissLoadingDialog(); it is null
     * whenever no load started from the lifecycle or a language change is pending.
     */
    private MaterialDialog loadingDialog;
    private CurrentIssue issue;
    private RecyclerView issueList;
    /**
     * Holds the displayed issue; a successful loadIssue() writes the adapter's public issue field
     * directly and then notifies it.
     */
    private CurrentIssueAdapter issueAdapter;
    private View rootView;
    /**
     * stale is set by markStale() and consumed and cleared by onResume() and onStart().
     */
    private boolean stale;
    /**
     * The host activity, cast in onCreateView(); a host that does not implement
     * ArticleActionListener makes that cast throw ClassCastException. Cleared in onDetach().
     */
    private ArticleActionListener issueListener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created lazily by applyLanguage() or by a successful load, then reused for every later token
     * registration.
     */
    private FirebaseInstanceIDService instanceIdService;
    /**
     * Reset to false by each onCreateView(), so a recreated view loads again on the next
     * onStart().
     */
    private boolean loaded;

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so all state
     * lives in fields set by lifecycle methods.
     */
    public CurrentIssueFragment() {
        stale = false;
    }

    /**
     * Builds a single-choice list from the keys of AppPaths.getLanguageCodes() plus five fixed
     * language names, sorted, with the saved language (default "English") preselected. Picking an
     * item applies it at once and closes the dialog; Cancel changes nothing. If the saved value is
     * not in the list, indexOf gives -1 and no item starts checked.
     */
    private void showLanguageDialog(final Activity activity, Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(com.fenverel.dialogue.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        SharedPreferences preferences = DialogueUtils.getPreferences(context);
        Map<?, ?> languageCodes = AppPaths.getLanguageCodes();
        List<CharSequence> languageStrings = new ArrayList<>();
        // The keys must be CharSequence values; toArray into a CharSequence[] throws
        // ArrayStoreException for any other key type.
        languageStrings.addAll(Arrays.asList(languageCodes.keySet().toArray(new CharSequence[]{})));
        languageStrings.add(new String("English"));
        languageStrings.add(new String("Español"));
        languageStrings.add(new String("Français"));
        languageStrings.add(new String("Português"));
        languageStrings.add(new String("Italiano"));

        final CharSequence[] languages = languageStrings.toArray(new CharSequence[]{});

        String currentLanguage = preferences.getString(AppPaths.getLanguagePreferenceKey(), "English");
        // Sorting comes before indexOf so the preselected index matches the order the dialog
        // shows, and the click handler indexes this same sorted array, e.g. "Español" at 0 when
        // the map adds nothing.
        Arrays.sort(languages);
        builder.setSingleChoiceItems(languages, Arrays.asList(languages).indexOf(currentLanguage),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("[LANG SELECT]", "language selected");
                    // which is a position in the sorted languages array, not in languageStrings.
                    applyLanguage(languages[which].toString(), activity);
                    dialog.dismiss();
                }
            }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stops early when the chosen name equals the saved preference, so reselecting the current
     * language triggers no reload or token registration. Otherwise it saves the name, registers
     * the Firebase token through FirebaseInstanceIDService, and, for a MainActivity host, reloads
     * this fragment behind the loading dialog when position 0 is a CurrentIssueFragment and asks
     * positions 1 and 2 to refresh.
     */
    private void applyLanguage(String language, Activity activity) {
        SharedPreferences preferences = DialogueUtils.getPreferences(activity.getApplicationContext());
        String currentLanguagePref = preferences.getString(AppPaths.getLanguagePreferenceKey(), "English");
        switch (language) {
            case "English":
            default:
                //nada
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
        if (language.equals(currentLanguagePref)) {
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the reload scheduled below reads the new value.
        preferences.edit().putString(AppPaths.getLanguagePreferenceKey(), language).apply();
        if (instanceIdService == null) {
            instanceIdService = new FirebaseInstanceIDService();
        }
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String token = instanceId.getToken();
        instanceIdService.registerToken(token, getContext());
        // Refresh the current issue, recent issues and archive tabs for the new language.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            Fragment frag = mainActivity.getTabProvider().getFragment(0);
            if (frag != null && frag instanceof CurrentIssueFragment) {
                showLoadingDialog();
                // The reload waits 250 ms behind the loading dialog. onResume() and onStart() use the same
                // delay.
                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            loadIssue();
                        }
                    },
                    250
                );
            }
            // Position 1 only gets a flag set through markForRefresh(); nothing is loaded from
            // here.
            frag = mainActivity.getTabProvider().getFragment(1);
            if (frag != null && frag instanceof RecentIssuesFragment) {
                ((RecentIssuesFragment)frag).markForRefresh();
            }
            // Position 2 may hold an ArchiveFragment directly or a TabletMainFragment, whose
            // refreshArchive() forwards requestRefresh() to its child archive.
            frag = mainActivity.getTabProvider().getFragment(2);
            if (frag != null) {
                if (frag instanceof ArchiveFragment) {
                    ((ArchiveFragment) frag).requestRefresh();
                } else if (frag instanceof TabletMainFragment) {
                    ((TabletMainFragment)frag).refreshArchive();
                }
            }
        }
    }

    /**
     * Shows an indeterminate progress dialog that neither the user nor a button press can close;
     * dismissLoadingDialog() closes it, and every path through loadIssue() reaches that call.
     * Needs an attached activity for the builder.
     */
    private void showLoadingDialog() {
        loadingDialog = new MaterialDialog.Builder(getActivity())
            .content(com.fenverel.dialogue.R.string.loading)
            .progress(true, 0)
            .autoDismiss(false)
            .cancelable(false)
            .show();
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu() and onOptionsItemSelected() are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first removes items that other fragments or the activity added, so only this
        // fragment's menu shows.
        menu.clear();
        inflater.inflate(com.fenverel.dialogue.R.menu.menu_current_issue, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        loaded = false;
        rootView =  inflater.inflate(com.fenverel.dialogue.R.layout.fragment_current_issue, container, false);
        rootView.findViewById(com.fenverel.dialogue.R.id.toolbar).setVisibility(View.GONE);
        issueListener = (ArticleActionListener)activity;
        // The adapter gets the issue field here; from then on each successful load replaces the
        // adapter's issue directly.
        issueAdapter = new CurrentIssueAdapter(activity, issue,  issueListener, true);
        issueList = (RecyclerView) rootView.findViewById(com.fenverel.dialogue.R.id.current_issue_recyclerview);
        issueList.setLayoutManager(new LinearLayoutManager(activity));
        issueList.setAdapter(issueAdapter);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(com.fenverel.dialogue.R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(DialogueUtils.getColorCompat(CustomApplication.getContext(), com.fenverel.dialogue.R.color.colorAccent));
        // A swipe calls loadIssue() without the loading dialog; the load's callbacks stop the
        // spinner, and dismissLoadingDialog() finds null and does nothing.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadIssue();
            }
        });
        return rootView;
    }

    @Override
    public void onDeleteArticle(Article article) {
        //nada
    }

    @Override
    public void onDownloadArticle(Article article) {
        //nada
    }

    /**
     * Calls markSkipRefresh() on a MainActivity host before leaving, then opens ArticleWebView
     * with the article as the "article" extra; putExtra accepts it only because Article is
     * Parcelable or Serializable.
     */
    @Override
    public void onOpenArticle(Article article) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).markSkipRefresh();
        }
        Intent intent = new Intent(getActivity(), ArticleWebView.class);
        intent.putExtra("article", article);
        startActivity(intent);
    }

    /**
     * The Facebook item opens the page address from resources with ACTION_VIEW, the language item
     * opens the language dialog, and any other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();

        if (id == com.fenverel.dialogue.R.id.facebook) {
            String facebookPage = getString(com.fenverel.dialogue.R.string.facebook_page);
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPage));
            startActivity(facebookIntent);
            return true;
        }
        if (id == com.fenverel.dialogue.R.id.menu_item_change_lang) {
            showLanguageDialog(getActivity(), getContext());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        issueListener = null;
    }


    /**
     * Reloads after 250 ms only when markStale() was called, and clears stale either way.
     * onStart() runs first and also clears stale, so after a stop and restart one markStale()
     * causes one load from onStart(), not a second one here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (stale) {
            showLoadingDialog();
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        loadIssue();
                    }
                },
                250
            );
        }
        stale = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the first time onStart() runs after a view is created, and again whenever the fragment
        // is stale. loaded is set before the request finishes, so a failed load is not retried
        // from here.
        if (!loaded || stale) {
            stale = false;
            showLoadingDialog();
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        loadIssue();
                    }
                },
                250
            );
            loaded = true;
        }
        stale = false;
    }

    /**
     * The next onStart() or onResume() reloads behind the loading dialog; several calls before
     * then still give one reload, since it is a single flag.
     */
    public void markStale() {
        this.stale = true;
    }

    /**
     * Dismisses only while the fragment is added but always drops the reference, so a repeated
     * call does nothing and the next showLoadingDialog() starts fresh.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (isAdded()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Called by the lifecycle methods, the swipe gesture and language changes. The request sends
     * include-preview, language, os and sw-ver as form body fields and expects a JSON object back.
     * Success parses off the UI thread and hands the result back to it; failure stops the dialog
     * and spinner and shows an error. The loading dialog is closed on every path.
     */
    public void loadIssue() {
        final Context activity = getActivity();
        // Detached while the load waited (onCreateView loads again when the view is made anew).
        if (activity == null) {
            dismissLoadingDialog();
            return;
        }
        String languageCode = DialogueUtils.getCurrentLanguageCode(activity);
        Ion.with(activity)
                .load(AppPaths.getCurrentIssueUrl())
                .setBodyParameter("include-preview", "*")
                .setBodyParameter("language", languageCode)
                .setBodyParameter("os", DialogueUtils.getAndroidVersionString())
                .setBodyParameter("sw-ver", DialogueUtils.getAppVersion())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        // A null result without an exception also counts as failure and goes to
                        // the error branch.
                        if (e == null && result != null) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    CurrentIssue parsed = null;
                                    try {
                                        // The Gson object is written out as text and read again as
                                        // an org.json JSONObject because parseCurrentIssue takes
                                        // that type.
                                        JSONObject jsonObject = new JSONObject(result.toString());
                                        parsed = DialogueUtils.parseCurrentIssue(jsonObject, activity);
                                    } catch (Exception error) {
                                        //nada
                                    }
                                    // Copied to a final local because the anonymous UI Runnable
                                    // can capture only final or effectively final variables, and
                                    // parsed is reassigned inside the try; it stays null when
                                    // parsing throws.
                                    final CurrentIssue loadedIssue = parsed;
                                    DialogueUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The issue is swapped here, on the UI thread, with the
                                            // notify. On a parse failure the previous issue stays and
                                            // the error is shown; the dialog and spinner stop either way.
                                            if (loadedIssue == null) {
                                                DialogueUtils.showErrorDialog(getContext(), CustomApplication.getContext().getString(com.fenverel.dialogue.R.string.current_issue_download_error));
                                            } else if (issueAdapter != null) {
                                                issueAdapter.issue = loadedIssue;
                                                issueAdapter.notifyDataSetChanged();
                                            }
                                            dismissLoadingDialog();
                                            if (refreshLayout != null) {
                                                refreshLayout.setRefreshing(false);
                                            }
                                        }
                                    });
                                    // Token registration runs on this background thread after
                                    // every successful fetch, whether or not parsing succeeded.
                                    if (instanceIdService == null) {
                                        instanceIdService = new FirebaseInstanceIDService();
                                    }
                                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                                    String token = instanceId.getToken();
                                    instanceIdService.registerToken(token, getContext());
                                                                    
                                }
                            });
                        } else {
                            // The dialog and spinner stop before the error appears. When
                            // DialogueUtils reports no network, the offline text replaces the
                            // generic download error; for example, a request that fails with Wi-Fi
                            // off shows error_offline_screen.
                            dismissLoadingDialog();
                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                            Context c = getContext();
                            int error = com.fenverel.dialogue.R.string.current_issue_download_error;
                            if (!DialogueUtils.isNetworkAvailable(getContext())) {
                                c = getContext();
                                error = com.fenverel.dialogue.R.string.error_offline_screen;
                            }
                            DialogueUtils.showErrorDialog(c, CustomApplication.getContext().getString(error));
                        }
                    }
                });
    }

}
