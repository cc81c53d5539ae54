// Stand-in for evernote android-state's StateSaver: runs the generated X$$StateSaver class of an object.
package com.evernote.android.state;

import android.os.Bundle;

public final class StateSaver {

    private StateSaver() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        injectorFor(target).save(target, state);
    }

    /** Does nothing when there is no saved state. */
    public static void restoreInstanceState(Object target, Bundle state) {
        if (state != null) {
            injectorFor(target).restore(target, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static Injector.Object<Object> injectorFor(Object target) {
        String name = target.getClass().getName() + "$$StateSaver";
        try {
            return (Injector.Object<Object>) Class.forName(name, true, target.getClass().getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("No state saver " + name, e);
        }
    }
}
