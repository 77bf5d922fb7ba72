package br.com.goncalves.pugnotification.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

// Stand-in for PugNotification's Load: collects the notification's content on the support
// library's NotificationCompat.Builder. The notification id is 0 (no identifier() is called).
// From Android 8 sound, vibration and lights belong to the notification channel, so the notification
// is posted on a channel made for the chosen combination (see Simple.build).
public class Load {
    final Context mContext;
    final NotificationCompat.Builder builder;
    final int notificationId = 0;
    Uri sound;
    long[] vibrate;
    int[] lights;

    Load(Context context) {
        mContext = context;
        builder = new NotificationCompat.Builder(context);
    }

    public Load title(String title) {
        builder.setContentTitle(title);
        return this;
    }

    public Load message(String message) {
        builder.setContentText(message);
        return this;
    }

    public Load autoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public Load smallIcon(int smallIcon) {
        builder.setSmallIcon(smallIcon);
        return this;
    }

    public Load largeIcon(int largeIcon) {
        builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), largeIcon));
        return this;
    }

    // A colour resource id.
    public Load color(int color) {
        builder.setColor(mContext.getResources().getColor(color));
        return this;
    }

    public Load sound(Uri sound) {
        this.sound = sound;
        builder.setSound(sound);
        return this;
    }

    public Load vibrate(long[] vibrate) {
        this.vibrate = vibrate;
        builder.setVibrate(vibrate);
        return this;
    }

    public Load lights(int color, int ledOnMs, int ledOffMs) {
        this.lights = new int[]{color, ledOnMs, ledOffMs};
        builder.setLights(color, ledOnMs, ledOffMs);
        return this;
    }

    // Tapping the notification opens this activity.
    public Load click(Class<?> activity) {
        Intent intent = new Intent(mContext, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(PendingIntent.getActivity(mContext, notificationId, intent, flags));
        return this;
    }

    public Simple simple() {
        return new Simple(this);
    }
}
