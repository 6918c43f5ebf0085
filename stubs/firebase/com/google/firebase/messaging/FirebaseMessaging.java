/*
 * Stand-in (stubs/) for the Firebase Messaging client: one token for the install, made the first
 * time it is asked for, with no Google server behind it.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Nothing to switch here: this stand-in makes a token only when getToken asks for one. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(token);
    }
}
