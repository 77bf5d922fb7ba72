package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Stand-in for Firebase's FirebaseMessagingService: each push arrives as a start of this service
// with the com.google.firebase.MESSAGING_EVENT intent, whose extras hold the data message; the
// intent is handed to handleIntent, which the app overrides, and the service stops.
public class FirebaseMessagingService extends Service {
    public void handleIntent(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
