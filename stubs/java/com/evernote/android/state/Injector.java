// Stand-in for evernote android-state's Injector: the base of the generated X$$StateSaver classes.
package com.evernote.android.state;

import android.os.Bundle;

public class Injector {

    public abstract static class Object<T> extends Injector {

        public abstract void save(T target, Bundle state);

        public abstract void restore(T target, Bundle state);
    }
}
