// Stand-in for Firebase's FirebaseInstanceIdService (obfuscated as r): a context wrapping the running application.
package com.google.firebase.iid;

import android.content.ContextWrapper;

public class r extends ContextWrapper {
    /**
     * Created with new rather than by the system, so it wraps the application context itself.
     */
    public r() {
        super(FirebaseInstanceId.application());
    }
}
