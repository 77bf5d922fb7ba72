/*
 * Posts the notification built up on a Load. From API 26 it first creates a channel whose id
 * records which of sound, vibration and lights were set.
 */
package br.com.goncalves.pugnotification.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

// Stand-in for PugNotification's Simple: builds the collected notification and posts it.
public class Simple {
    private final Load load;

    Simple(Load load) {
        this.load = load;
    }

    public void build() {
        NotificationManager manager = (NotificationManager) load.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            String id = "pugnotification" + (load.sound != null ? "_sound" : "") + (load.vibrate != null ? "_vibrate" : "") + (load.lights != null ? "_lights" : "");
            NotificationChannel channel = new NotificationChannel(id, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(load.sound, load.sound == null ? null : new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(load.vibrate != null);
            channel.setVibrationPattern(load.vibrate);
            channel.enableLights(load.lights != null);
            if (load.lights != null) channel.setLightColor(load.lights[0]);
            manager.createNotificationChannel(channel);
            load.builder.setChannelId(id);
        }
        manager.notify(load.notificationId, load.builder.build());
    }
}
