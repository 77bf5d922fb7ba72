/*
 * Handles Firebase instance-ID token refreshes by saving the new token through
 * Config.SP_setRegistrationID and logging the start and the success. Any exception is logged and
 * dropped.
 */
package com.seltario.amsf.services;

import com.seltario.amsf.codes.Config;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.utils.LOG;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private Core core = new Core();

    /**
     * Called when the InstanceID token is generated or updated; stores the new token.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        try {
            LOG.saveLOG("MyFirebaseInstanceIDService ENTER");
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // The token is stored exactly as getToken returns it, which can be null if no token
            // has been issued yet.
            Config.SP_setRegistrationID(refreshedToken);
            LOG.saveLOG("MyFirebaseInstanceIDService token refreshed");
        } catch(Exception ex){
            LOG.saveLOG(ex);
        }
    }
}
