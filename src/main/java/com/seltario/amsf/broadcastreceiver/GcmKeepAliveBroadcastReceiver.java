package com.seltario.amsf.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.seltario.amsf.services.GCMKeepAliveService;

// Woken by GCMKeepAliveService's 4-minute alarm: starts the service again under a wake lock,
// which the service releases with completeWakefulIntent.
public class GcmKeepAliveBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, GCMKeepAliveService.class));
    }
}
