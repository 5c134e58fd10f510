/*
 * A stand-in for Firebase Cloud Messaging's service, which cannot be had here. Nothing delivers
 * messages to it; a subclass receives what is handed to onMessageReceived/onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
