/*
 * Screen with a back-arrow toolbar that hosts a ChildFragment, using the static TITLE set by the
 * caller before launch as both the bar title and the fragment's title.
 */
package com.seltario.amsf.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.seltario.amsf.R;
import com.seltario.amsf.fragments.ChildFragment;

public class ChildActivity extends BasicActivity {
    public static String TITLE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        // Handed over through the fragment's static before the fragment is created.
        ChildFragment.TITLE = TITLE;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ChildFragment()).commit();
    }

    /**
     * Every menu item, including the up arrow, closes the screen with a fade-out.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        overridePendingTransition(0, R.anim.fade_out);
        return true;
    }

}
