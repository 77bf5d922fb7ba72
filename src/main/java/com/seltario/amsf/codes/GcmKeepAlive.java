package com.seltario.amsf.codes;

import android.content.Context;
import android.content.Intent;

// Sends the heartbeat broadcasts that make the push connection send its keep-alive now, so pushes
// keep arriving on networks that drop idle connections.
public class GcmKeepAlive {
    private Context mContext;
    private Intent gTalkHeartBeatIntent;
    private Intent mcsHeartBeatIntent;

    public GcmKeepAlive(Context context) {
        mContext = context;
        gTalkHeartBeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        mcsHeartBeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    }

    public void broadcastIntents() {
        mContext.sendBroadcast(gTalkHeartBeatIntent);
        mContext.sendBroadcast(mcsHeartBeatIntent);
    }
}
