// Stand-in for evernote android-state's Bundler: a custom way to put a value in a Bundle (none are used).
package com.evernote.android.state;

public interface Bundler<T> {
}
