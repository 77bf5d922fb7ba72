/*
 * Contract shared by the single-provider and fallback trackers: start, with an optional update
 * listener, stop, and read fresh or possibly stale locations.
 */
package com.seltario.bloomreeflib.utils.gps;

import android.location.Location;

public interface LocationTracker {
    public interface LocationUpdateListener {
        void onUpdate(Location oldLoc, long oldTime, Location currLoc, long currTime);
    }

    Location getLocation();

    Location getPossiblyStaleLocation();

    boolean hasLocation();

    boolean hasPossiblyStaleLocation();

    void start();

    void start(LocationUpdateListener locationUpdateListener);

    void stop();
}
