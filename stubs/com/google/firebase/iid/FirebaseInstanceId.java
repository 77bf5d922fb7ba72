package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, a Google push/sign-in
// service): the device's push token, made once and kept on the device in SharedPreferences.
// Only the members the app calls: getInstance, getToken.
public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String TOKEN = "token";
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = application().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN, token).commit();
        }
        return token;
    }

    // The running application, as Firebase's own init provider would hand it over.
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application to keep the token in", e);
        }
    }
}
