package com.seltario.amsf.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.seltario.amsf.services.SyncService;

// Woken by SyncService's restart alarm: starts SyncService (which syncs on each start) under a
// wake lock, which the service releases with completeWakefulIntent.
public class SyncBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, SyncService.class));
    }
}
