/*
 * Stand-in (stubs/) for the Firebase Messaging client's service. The real client needs Google Play
 * services and Google's servers, which these machines lack: here a push is delivered by calling
 * onMessageReceived with a RemoteMessage, and a new token by calling onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
