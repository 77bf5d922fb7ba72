/*
 * Shows a plain screen whose action bar title, window title and single text line all come from the
 * static TITLE, and records in persistent info whether the screen is in the foreground.
 */
package com.seltario.amsf.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.BasicActivity;
import com.seltario.bloomreeflib.core.BaseFragment;

public class ChildFragment extends BaseFragment {
    /**
     * Static and shared by every instance; it must be set before the view is created, because it
     * is read only in onViewCreated.
     */
    public static String TITLE = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_child, container, false);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Set to "N" on pause and back to "Y" in onResume, under the same key that
        // DashboardFragment writes.
        core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "N");
    }

    @Override
    public void onResume() {
        super.onResume();
        core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "Y");
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((BasicActivity)getActivity()).setActionBarTitle(TITLE.toUpperCase());
        getActivity().setTitle(TITLE);

        ((TextView)view.findViewById(R.id.textView)).setText(TITLE);
    }
}
