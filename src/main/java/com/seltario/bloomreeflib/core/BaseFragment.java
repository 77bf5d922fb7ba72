/*
 * Gives each fragment its own Core for reaching the helpers.
 */
package com.seltario.bloomreeflib.core;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    private final Core core = new Core();

    public Core core() {
        return core;
    }
}
