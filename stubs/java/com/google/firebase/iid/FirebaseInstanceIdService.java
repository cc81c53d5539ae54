// Stand-in for Firebase's FirebaseInstanceIdService: a context wrapping the running application.
package com.google.firebase.iid;

import android.content.ContextWrapper;

public class FirebaseInstanceIdService extends ContextWrapper {
    /**
     * Created with new rather than by the system, so it wraps the application context itself.
     */
    public FirebaseInstanceIdService() {
        super(FirebaseInstanceId.application());
    }
}
