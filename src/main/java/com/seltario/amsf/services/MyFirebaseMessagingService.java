/*
 * Runs after the base Firebase handling of each incoming message intent. It reads the JSON in the
 * "data" extra and starts SyncService when its "message" field contains SYNC. This is the push
 * route into the same sync that SyncService also runs on its own timer.
 */
package com.seltario.amsf.services;

import android.content.Intent;
import android.os.Bundle;

import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.utils.LOG;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    Core core;

    @Override
    public void handleIntent(Intent intent) {
        // The base handling runs first, so Firebase's default processing is done before this extra
        // check.
        super.handleIntent(intent);

        LOG.saveLOG("MyFirebaseMessagingService ENTER");
        core = new Core();

        Bundle extras = intent.getExtras();
        // With no extras there is nothing to parse, so the method returns quietly.
        if (extras == null)
            return;

        try {
            String data = extras.getString("data");
            LOG.saveLOG("Message: " + data);

            // A missing "data" extra, malformed JSON or a missing "message" key all make the
            // parsing throw, and each case only reaches the log in the catch.
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject != null) {
                String message = jsonObject.getString("message");
                // This is a substring match, so any message containing SYNC, e.g. "FORCE_SYNC",
                // starts the service. It is case-sensitive, so "sync" does not match.
                if (message.contains("SYNC")){
                    LOG.saveLOG("Push Notification received: " + data);
                    // Starting the service reaches its onStartCommand, which runs a sync straight
                    // away and ignores the time window.
                    startService(new Intent(getApplicationContext(), SyncService.class));
                    LOG.saveLOG("Start SyncService");
                }
            }
        } catch (Exception ex) {
            LOG.saveLOG(ex);
        }
    }
}
