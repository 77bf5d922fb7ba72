package br.com.goncalves.pugnotification.notification;

import android.app.NotificationManager;
import android.content.Context;

// Stand-in for PugNotification (br.com.goncalves:pugnotification, not served): the entry point
// of a fluent notification builder. Only the members the app calls: with, load, cancel.
public class PugNotification {
    final Context mContext;

    private PugNotification(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PugNotification with(Context context) {
        return new PugNotification(context);
    }

    public Load load() {
        return new Load(mContext);
    }

    // Removes the posted notification with this id.
    public void cancel(int identifier) {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(identifier);
    }
}
