/*
 * Builds the settings screen from the preferences XML in onCreate and fills the language list from
 * Language.load. It also wires click handlers: a confirmed cache clear, three entries that open
 * LicensesActivity on a raw text resource, and a title that shows the app label and version.
 * updateSummaries walks the whole screen once at creation; after that, onSharedPreferenceChanged
 * refreshes only ListPreference summaries. Cache clearing removes each entry of the app cache
 * directory except one named lib, working depth-first through deleteRecursive.
 */
package com.fenverel.dialogue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.FirebaseInstanceIDService;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps summaries in step with stored values while registered between onResume and onPause. It also passes a
 * language change on to token registration and to the main activity's tabs.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * The first child that cannot be deleted stops the walk and returns false, leaving later
     * siblings and the parent in place. For directory d holding file f and directory s with file
     * g, s is emptied of g before s itself is deleted, and d is deleted last.
     */
    public static boolean deleteRecursive(File file) {

        if (file != null && file.isDirectory()) {
            String[] children = file.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return file.delete();
    }
    /**
     * Recurses through groups, so every leaf under the screen, however deeply it is nested in
     * categories, gets its summary from updateSummary.
     */
    private void updateSummaries(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) preference;
            for(int i=0; i < pGrp.getPreferenceCount(); i++)
                updateSummaries(pGrp.getPreference(i));
        } else
            updateSummary(preference);
    }
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            // The summary is the label shown for the stored value, not the value itself; for the
            // language list the two are the same name.
            preference.setSummary((((ListPreference) preference).getEntry()));
        }
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            // Any preference whose getTitle() text contains "password" in any letter case gets the fixed
            // "******" instead of its stored text, so that value is never shown.
            if (preference.getTitle().toString().toLowerCase().contains("password"))
                preference.setSummary("******");
            else
                preference.setSummary((editTextPreference.getText()));
        }
    }

    /**
     * The confirm dialog built in onCreate calls this from its positive button.
     */
    public void clearCache() {
        File cacheDir = this.getActivity().getCacheDir();
        if (cacheDir.exists()) {
            for (String file : cacheDir.list()) {
                // An entry named lib is skipped, so it and everything inside it stay.
                if (file.equals("lib")) {
                    continue;
                }
                // Each remaining top-level entry is removed depth-first.
                deleteRecursive(new File(cacheDir, file));
                Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + file + " DELETED *******************");
            }
        }
    }

    /**
     * Created lazily the first time the language preference changes, then reused.
     */
    private FirebaseInstanceIDService firebaseService;

    /**
     * The same array of names is passed to both setEntries and setEntryValues. setDefaultValue receives the stored language, or
     * "English" when none is stored. An empty load gives empty arrays.
     */
    protected void populateLanguages(ListPreference languagePreference) {
        // Names are used in the order Language.load returns them.
        ArrayList<com.fenverel.dialogue.models.Language> languages = com.fenverel.dialogue.models.Language.load(getContext());

        CharSequence[] languageList = new CharSequence[languages.size()];

        for (int i = 0; i < languages.size(); i++)
            languageList[i] = languages.get(i).name;

        languagePreference.setEntries(languageList);
        // Because the values equal the entries, the stored value is the language name itself, and
        // getEntry gives back that same name for the summary.
        languagePreference.setEntryValues(languageList);
        languagePreference.setDefaultValue(DialogueUtils.getPreferences(CustomApplication.getContext()).getString(AppPaths.getLanguagePreferenceKey(), "English"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen must be inflated here, before the findPreference calls below, since
        // onCreatePreferences is left empty.
        setPreferencesFromResource(R.xml.preferences, null);

        final ListPreference languagePreference = (ListPreference) findPreference("language_preference");
        populateLanguages(languagePreference);
        // Cleared here; updateSummaries further down sets it to the current entry.
        languagePreference.setSummary("");
        languagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Refilled on every tap, so the list comes from a fresh Language.load. Returning
                // false lets the preference go on to open its list dialog.
                populateLanguages(languagePreference);
                return false;
            }
        });

        final Context context = getActivity();

        Preference clearCache = (Preference) findPreference("cache-clear-preference");
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MaterialDialog dialog = new MaterialDialog.Builder(context)
                                            .title(R.string.warning)
                                            .content(R.string.delete_check_message)
                                            .positiveText(R.string.ok)
                                            .negativeText(R.string.cancel)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    SettingsFragment.this.clearCache();
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                // Returning true marks the click as handled, so the preference runs no default
                // action of its own.
                return true;
            }
        });

        setHasOptionsMenu(true);
        updateSummaries(getPreferenceScreen());

        Preference aboutDialogue = (Preference) findPreference("about-dialogue");
        aboutDialogue.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // markSkipRefresh is called on MainActivity before leaving for another activity.
                // The next two handlers do the same and differ only in the raw resource and title
                // they pass.
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).markSkipRefresh();

                Intent aboutIntent = new Intent(getActivity(), LicensesActivity.class);
                // LicensesActivity receives the raw resource id under "resource" and the screen
                // title under "title".
                aboutIntent.putExtra("resource", R.raw.about);
                aboutIntent.putExtra("title", getString(R.string.about));
                getActivity().startActivity(aboutIntent);
                return true;
            }
        });

        Preference guidelines = (Preference) findPreference("submission-guidelines");
        guidelines.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).markSkipRefresh();

                Intent aboutIntent = new Intent(getActivity(), LicensesActivity.class);
                aboutIntent.putExtra("resource", R.raw.submission_guidelines);
                aboutIntent.putExtra("title", getString(R.string.submission_guidelines));
                getActivity().startActivity(aboutIntent);
                return true;
            }
        });

        Preference openSourceLibs = (Preference) findPreference("open-source-libraries");
        openSourceLibs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).markSkipRefresh();

                Intent aboutIntent = new Intent(getActivity(), LicensesActivity.class);
                aboutIntent.putExtra("resource", R.raw.open_source_libs);
                aboutIntent.putExtra("title", getString(R.string.open_source_libraries));
                getActivity().startActivity(aboutIntent);
                return true;
            }
        });

        // Set version number
        Preference version = (Preference)findPreference("version");

        AppPaths.getBaseUrl();

        // labelRes is 0 when the manifest gives the label as a literal rather than a string
        // resource, and nonLocalizedLabel is used in that case.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;

        // With label L, the title reads as two lines: L, then 1.2.7 (Build 20) (Mode: Release).
        String versionText = String.format("%s\n%s (Build %d) (Mode: %s)",
                                            stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId),
                                            "1.2.7",
                                            20,
                                            "Release");
        version.setTitle(versionText);
    }

    /**
     * Required by PreferenceFragmentCompat but left empty, because onCreate already loads the
     * screen.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means only the items of menu_preferences show while this fragment
        // supplies the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_preferences, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, so menu dispatch stops at this fragment.
        item.getItemId();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are handled only between onResume
        // and onPause.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key that is not on this screen, and the instanceof
        // check then skips the summary update.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            // Only list summaries are refreshed here; an EditTextPreference keeps the summary it
            // was given at creation until the fragment is created again.
            preference.setSummary(((ListPreference) preference).getEntry());
        }

        // A language change re-registers the token with the new language and then flags the three
        // tabs. Tab 2 may hold either ArchiveFragment or TabletMainFragment.
        if (key.equals("language_preference")) {
            if (firebaseService == null)
                firebaseService = new FirebaseInstanceIDService();
            // Runs for every change event on this key, fetching the token again each time.
            String token = FirebaseInstanceId.getInstance().getToken();
            firebaseService.registerToken(token, getContext());

            FragmentActivity activity = getActivity();

            // The tabs are reached only through MainActivity's tabs; under any other host nothing
            // is flagged.
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = ((MainActivity)activity);

                Fragment currentIssue = mainActivity.getTabProvider().getFragment(0);
                if (currentIssue != null && currentIssue instanceof CurrentIssueFragment)
                    ((CurrentIssueFragment)currentIssue).markStale();

                // The recent-issues tab is only flagged here; it reloads in its own onStart or
                // onResume.
                Fragment recentIssues = mainActivity.getTabProvider().getFragment(1);
                if (recentIssues != null && recentIssues instanceof RecentIssuesFragment)
                    ((RecentIssuesFragment)recentIssues).markForRefresh();

                Fragment archive = mainActivity.getTabProvider().getFragment(2);
                if (archive != null) {
                    if (archive instanceof ArchiveFragment) {
                        ((ArchiveFragment) archive).requestRefresh();
                    }
                    else if (archive instanceof TabletMainFragment) {
                        ((TabletMainFragment)archive).refreshArchive();
                    }
                }

            }
        }
    }
}
