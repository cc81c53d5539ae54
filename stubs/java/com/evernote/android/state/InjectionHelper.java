// Stand-in for evernote android-state's InjectionHelper: reads and writes the saved fields in a Bundle.
package com.evernote.android.state;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Map;

public class InjectionHelper {

    private final String keyPrefix;

    public InjectionHelper(String className, Map<String, Bundler<?>> bundlers) {
        // Custom bundlers are not used by the generated classes here.
        this.keyPrefix = className + ".";
    }

    public void putParcelable(Bundle state, String field, Parcelable value) {
        state.putParcelable(keyPrefix + field, value);
    }

    public Parcelable getParcelable(Bundle state, String field) {
        return state.getParcelable(keyPrefix + field);
    }

    public void putString(Bundle state, String field, String value) {
        state.putString(keyPrefix + field, value);
    }

    public String getString(Bundle state, String field) {
        return state.getString(keyPrefix + field);
    }
}
