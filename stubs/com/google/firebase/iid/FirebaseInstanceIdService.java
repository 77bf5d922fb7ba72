package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Stand-in for Firebase's FirebaseInstanceIdService: started with the
// com.google.firebase.INSTANCE_ID_EVENT intent when the token is (re)made, it calls
// onTokenRefresh, which the app overrides, then stops.
public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
