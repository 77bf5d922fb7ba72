/*
 * Activity that finishes itself as soon as it is created and shows nothing.
 */
package com.seltario.amsf.activities;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
