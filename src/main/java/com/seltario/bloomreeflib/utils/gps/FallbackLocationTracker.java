package com.seltario.bloomreeflib.utils.gps;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.ConnectionDetector;
import com.seltario.bloomreeflib.utils.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Combines a GPS tracker and a network tracker. Reads prefer the GPS value and fall back to
 * network, except that getLocation takes a fresh network fix over a stale GPS one. Both feed
 * onUpdate, which filters fixes before passing them on.
 */
public class FallbackLocationTracker implements LocationTracker, LocationTracker.LocationUpdateListener {
    private ProviderLocationTracker gps;
    private ProviderLocationTracker net;
    private LocationUpdateListener listener;
    private boolean isRunning;
    private Interfaces.LocationListener locationListener = null;
    Location lastLoc;
    long lastTime;
    Context mContext;

    public FallbackLocationTracker(Context context) {
        this.mContext = context;
        this.gps = new ProviderLocationTracker(context, ProviderLocationTracker.ProviderType.GPS);
        this.net = new ProviderLocationTracker(context, ProviderLocationTracker.ProviderType.NETWORK);
    }

    public void gotoSettings() {
        this.mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Each tracker sets its flag when its own provider is enabled, so this is true when either is.
     */
    public boolean canGetLocation() {
        return this.gps.canGetLocation() || this.net.canGetLocation();
    }

    public void setOnLocationChangedListener(Interfaces.LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void start() {
        if (!this.isRunning) {
            this.gps.start(this);
            this.net.start(this);
            this.isRunning = true;
        }
    }

    /**
     * The listener is replaced even when already running.
     */
    public void start(LocationUpdateListener locationUpdateListener) {
        start();
        this.listener = locationUpdateListener;
    }

    public void stop() {
        if (this.isRunning) {
            this.gps.stop();
            this.net.stop();
            this.isRunning = false;
            // Only the update listener is dropped. locationListener stays set across stop and
            // start.
            this.listener = null;
        }
    }

    public void stopUsingGPS() {
        stop();
    }

    public Location getLocation() {
        Location location = this.gps.getLocation();
        if (location == null || (!this.gps.hasLocation() && this.net.hasLocation())) {
            return this.net.getLocation();
        }
        return location;
    }

    public Location getPossiblyStaleLocation() {
        Location possiblyStaleLocation = this.gps.getPossiblyStaleLocation();
        if (possiblyStaleLocation == null) {
            return this.net.getPossiblyStaleLocation();
        }
        return possiblyStaleLocation;
    }

    public boolean hasLocation() {
        return this.gps.hasLocation() || this.net.hasLocation();
    }

    public boolean hasPossiblyStaleLocation() {
        return this.gps.hasPossiblyStaleLocation() || this.net.hasPossiblyStaleLocation();
    }

    public void onUpdate(Location oldLoc, long oldTime, final Location newLoc, long newTime) {
        // Skip a fix from another non-GPS provider that arrives within five minutes of the last accepted one
        boolean ignoreFix=!(lastLoc == null ||(lastLoc!=null && lastLoc.getProvider().equals(newLoc.getProvider())) || newLoc.getProvider().equals(LocationManager.GPS_PROVIDER) || newTime-lastTime>(5*60*1000));
        if (!ignoreFix) {
            if (this.listener != null) {
                this.listener.onUpdate(this.lastLoc, this.lastTime, newLoc, newTime);
            }
            if (this.locationListener != null) {
                // getAddressLines blocks on a geocoder lookup, so it runs on another thread and the
                // listener is called back on the main looper.
                final Interfaces.LocationListener locationListener = this.locationListener;
                new Thread(new Runnable() {
                    public void run() {
                        final List<String> lines = getAddressLines(newLoc.getLatitude(), newLoc.getLongitude());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                locationListener.onLocationUpdated(newLoc, lines);
                            }
                        });
                    }
                }).start();
            }
            // Only accepted fixes move the reference point. The five-minute window (300000 ms)
            // runs from the last accepted fix, not the last received one.
            this.lastLoc = newLoc;
            this.lastTime = newTime;
        }
    }

    /**
     * Returns an empty list when offline, when nothing is found, or when the lookup throws.
     * Address lines are joined in pairs with a space, e.g. lines 0 and 1 become one entry; a
     * leftover odd line is an entry of its own.
     */
    public List<String> getAddressLines(double latitude, double longitude){
        List<String> list=new ArrayList<String>();
        Geocoder geocoder;

        geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            ConnectionDetector cd = new ConnectionDetector();
            if (cd.isConnectingToInternet()) {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if(addresses.size()>0){
                    Address address = addresses.get(0);
                    String alias="";
                    for(int i=0; i<= address.getMaxAddressLineIndex(); i++){

                        alias+=address.getAddressLine(i)+" ";
                        if(((i+1)%2)==0) {
                            list.add(alias.trim());
                            alias="";
                        }
                    }
                    if(!alias.equals("")) list.add(alias.trim());
                }

            }
        }catch(Exception ex){
            LOG.saveLOG(ex);
        }
        return list;
    }
}
