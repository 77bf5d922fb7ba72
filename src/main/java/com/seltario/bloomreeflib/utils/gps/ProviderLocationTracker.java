/*
 * Tracks one location provider, GPS or network, chosen at construction. Once started, it registers
 * itself with LocationManager for updates at most once a minute or every 10 m of movement. Each
 * onLocationChanged hands the listener given to start the previous and new fix with their times,
 * then stores the new fix. Reads treat a fix younger than five minutes as fresh. When no fix has
 * been received, a possibly stale read falls back to the manager's last known location. start
 * clears the stored fix, and stop unregisters and drops the listener.
 */
package com.seltario.bloomreeflib.utils.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

public class ProviderLocationTracker implements LocationListener, LocationTracker {
	private boolean			canGetLocation	= false;
	private LocationManager	lm;
	private LocationUpdateListener	listener;
	private String			provider;
	private Location		lastLocation;
	private long			lastTime;
	private boolean			isRunning;
	private Context mContext;

	/**
	 * One minute in milliseconds, the minimum time between updates.
	 */
	private static final long	MIN_UPDATE_TIME		= 1000 * 60;
	/**
	 * Minimum movement between updates, in metres as requestLocationUpdates takes it.
	 */
	private static final long	MIN_UPDATE_DISTANCE	= 10;

	public ProviderLocationTracker(Context context, ProviderType type) {
		mContext = context;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Fixed at construction: whether this tracker's own provider is enabled.
		if (lm.isProviderEnabled(type == ProviderType.NETWORK ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER)) {
			this.canGetLocation = true;
		} else {
			this.canGetLocation = false;
		}

		this.provider = type == ProviderType.NETWORK ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
	}
	public boolean canGetLocation() {
		return this.canGetLocation;
	}
	/**
	 * Any stored fix, even one older than 300000 ms, ends up returned, because
	 * getPossiblyStaleLocation returns lastLocation when it is set; with no stored fix it gives
	 * the provider's last known location or null.
	 */
	public Location getLocation() {
		Location loc = null;
		if (lastLocation == null)
			loc = getPossiblyStaleLocation();
		else if ((System.currentTimeMillis() - lastTime) > (5*60*1000))
			loc = getPossiblyStaleLocation();
		else
			loc = lastLocation;
		return loc;
	}
	public Location getPossiblyStaleLocation() {
		Location loc = lastLocation;
		if (loc != null) {
			return loc;
		}
		checkPermission();
		return lm.getLastKnownLocation(provider);
	}
	/**
	 * True only for a fix received in the last five minutes; a fix six minutes old gives false.
	 */
	public boolean hasLocation() {
		if (lastLocation == null)
			return false;
		if ((System.currentTimeMillis() - lastTime) > (5*60*1000))
			return false;
		return true;
	}
	public boolean hasPossiblyStaleLocation() {
		if (lastLocation != null)
			return true;
		checkPermission();
		return lm.getLastKnownLocation(provider) != null;
	}

	public void onLocationChanged(Location loc) {
		long now = System.currentTimeMillis();
		// The listener is called before the fields are overwritten, so it sees the previous fix
		// and time (null and 0 before the first update).
		if (listener != null)
			listener.onUpdate(lastLocation, lastTime, loc, now);
		lastLocation = loc;
		lastTime = now;
	}

	public void onProviderDisabled(String provider) { }

	public void onProviderEnabled(String provider) { }

	public void onStatusChanged(String provider, int status, Bundle extras) { }

	public void start() {
		if (isRunning) {
			return;
		}
		// The flag is set before registering, so repeated start calls return early and register
		// only once.
		isRunning = true;
		checkPermission();
		lm.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
		// After a restart the stored fix is cleared, so reads fall back to the last known location
		// until a new update arrives.
		lastLocation = null;
		lastTime = 0;
	}

	public void start(LocationUpdateListener update) {
		start();
		// The listener is set after start(), so calling this on a running tracker only swaps the
		// listener.
		listener = update;
	}

	public void stop() {
		if (isRunning) {
			lm.removeUpdates(this);
			isRunning = false;
			listener = null;
		}
	}
	private void checkPermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// TODO: Consider calling
				//    ActivityCompat#requestPermissions
				// here to request the missing permissions, and then overriding
				//   public void onRequestPermissionsResult(int requestCode, String[] permissions,
				//                                          int[] grantResults)
				// to handle the case where the user grants the permission. See the documentation
				// for ActivityCompat#requestPermissions for more details.
				return;
			}
	    }
	}
	/**
	 * Selects NETWORK_PROVIDER or GPS_PROVIDER for the constructor's enabled check and for update
	 * requests.
	 */
	public enum ProviderType {
		NETWORK,
		GPS
	}
}
