/*
 * Detail screen with a toolbar showing a title and subtitle, hosting a TimelineFragment set up
 * through that fragment's statics for one cabinet type and origin owner. The cabinet type and
 * owner are copied into fields and saved with the instance state. TITLE and SUB_TITLE are not
 * saved, so a recreated screen shows whatever those statics hold at that time.
 */
package com.seltario.amsf.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.seltario.amsf.R;
import com.seltario.amsf.fragments.TimelineFragment;

public class InboxDetailActivity extends BasicActivity {
    /**
     * Set these statics before starting the activity. They are read once in onCreate; a recreated
     * screen takes CABINET_TYPE and ORIGIN_OWNER_ID from its saved state.
     */
    public static String TITLE = "";
    public static String SUB_TITLE = "";

    public static String ORIGIN_OWNER_ID = "";
    public static String CABINET_TYPE = "";

    private String cabinetType;
    private String originOwnerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(TITLE);
        getSupportActionBar().setSubtitle(SUB_TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        // On recreation the saved bundle wins over the static, so a static cleared or changed
        // since launch does not affect this screen.
        cabinetType = savedInstanceState != null ? savedInstanceState.getString("CABINET_TYPE") : CABINET_TYPE;
        // Clearing right after copying stops a later launch from reusing this value if its caller
        // forgets to set it.
        CABINET_TYPE = "";
        originOwnerId = savedInstanceState != null ? savedInstanceState.getString("ORIGIN_OWNER_ID") : ORIGIN_OWNER_ID;
        ORIGIN_OWNER_ID = "";

        // These statics are assigned before the fragment is created and added, or before the
        // restored one reads them. This screen always passes sync type "R".
        TimelineFragment.TITLE = TITLE;
        TimelineFragment.CABINET_TYPE = cabinetType;
        TimelineFragment.SYNC_TYPE = "R";
        TimelineFragment.ORIGIN_OWNER_ID = originOwnerId;

        // After recreation the fragment manager restores the fragment it already had, so adding a
        // new one would stack a duplicate.
        if (savedInstanceState == null) {
            TimelineFragment timelineFragment = new TimelineFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_frame, timelineFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putString("CABINET_TYPE", cabinetType);
        outState.putString("ORIGIN_OWNER_ID", originOwnerId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        overridePendingTransition(0, R.anim.fade_out);
        return true;
    }

}
