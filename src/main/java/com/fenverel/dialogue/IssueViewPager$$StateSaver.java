/*
 * Copies the two @State string fields of IssueViewPager, mTitle and mUrl, into a Bundle and back,
 * under keys equal to the field names. The activity's StateSaver.saveInstanceState and
 * restoreInstanceState calls reach save and restore.
 */
package com.fenverel.dialogue;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class IssueViewPager$$StateSaver<T extends IssueViewPager> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("com.fenverel.dialogue.IssueViewPager$$StateSaver", BUNDLERS);

    @Override
    public void save(T target, Bundle state) {
        HELPER.putString(state, "mTitle", target.mTitle);
        HELPER.putString(state, "mUrl", target.mUrl);
    }

    @Override
    public void restore(T target, Bundle state) {
        // A key missing from the bundle leaves the field null, which makes the activity fall back
        // to its intent extras in onCreate.
        target.mTitle = HELPER.getString(state, "mTitle");
        target.mUrl = HELPER.getString(state, "mUrl");
    }
}
