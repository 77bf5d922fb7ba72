/*
 * Shows a long toast from any thread by posting it to the main looper, using BaseApplication's
 * stored context.
 */
package com.seltario.bloomreeflib.core;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Presenter {
    public void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
