/*
 * Keeps one process-wide location helper. It reads the last known position from the network and
 * GPS providers, turns coordinates into a text address through the platform Geocoder, and reports
 * one fresh fix to a registered callback. The constructor runs getLocation, which requests single
 * updates and fills location, latitude and longitude for the getters. getAddress refills
 * addressLines as a side effect, and getAddressLines and onLocationChanged then read that list.
 * setOnLocationChangedListener raises waitForOnLocationUpdate and schedules a delayed check on the
 * main looper; the first update clears the flag, so that check stays silent.
 */
package com.seltario.bloomreeflib.singleton;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.ConnectionDetector;
import com.seltario.bloomreeflib.utils.LOG;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ALL")
public class GPSTracker extends Service implements LocationListener {

	/**
	 * Created once by getInstance and shared by every caller afterwards.
	 */
	private static volatile GPSTracker mInstance;
	private Context mContext = null;
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	/**
	 * Only getLocation sets this, and only to true, so it stays true after the first lookup that
	 * finds a provider enabled.
	 */
	boolean canGetLocation = false;
	Location location;
	/**
	 * The coordinates keep their last values when a later lookup finds nothing, because
	 * getLocation nulls location but leaves these fields alone; before any fix they are 0.0.
	 */
	double latitude;
	double longitude;
	/**
	 * Filled by getAddress, with each entry joining up to two of the geocoder's address lines.
	 */
	List<String> addressLines = new ArrayList<>();
	protected LocationManager locationManager;

	/**
	 * 30000 ms, the delay before the timeout check in setOnLocationChangedListener runs.
	 */
	private static final long LISTENER_WAIT_TIME = 1000 * 30;
	private Interfaces.LocationListener listener = null;
	/**
	 * True from arming a listener until the first onLocationChanged call.
	 */
	private boolean waitForOnLocationUpdate = false;
	/**
	 * Time in milliseconds of the last arming or update; the timeout check measures against it.
	 */
	private long startListener = 0;

	/**
	 * The lookup runs at once, so the getters can return coordinates on their first call when a
	 * last known fix exists.
	 */
	private GPSTracker() {
		mContext = BaseApplication.getContext();
		getLocation();
	}

	public static synchronized GPSTracker getInstance() {
		if (mInstance == null) {
			mInstance = new GPSTracker();
		}
		return mInstance;
	}

	/**
	 * Whether a location provider was enabled on the last lookup
	 */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	public String getAddress() {
		return getAddress(getLatitude(), getLongitude());
	}

	/**
	 * Resolves the coordinates to an address, trying up to three times
	 */
	public String getAddress(double latCoord, double longCoord) {

		// A new Geocoder with the device locale on every call.
		Geocoder gcd = new Geocoder(BaseApplication.getContext(), Locale.getDefault());

		try {

			List<Address> addresses = new ArrayList<>();
			int countAddress = 0;
			// Emptied first, so a failed lookup leaves no lines of an earlier address.
			addressLines = new ArrayList<>();

			// Up to three attempts. Offline, for example, each attempt skips the lookup, addresses
			// stays empty, and the loop ends with countAddress at 3 and returns "".
			do {

				// The connectivity check can block for up to 10 seconds when no network reports
				// CONNECTED, because it then falls back to a DNS lookup.
				if ((new ConnectionDetector().isConnectingToInternet()) && (Geocoder.isPresent())) {
					try {
						addresses = gcd.getFromLocation(latCoord, longCoord, 1);

						if (addresses.size() > 0) {

							Address address = addresses.get(0);
							addressLines = new ArrayList<>();
							String strReturnedAddress = "";
							String completeAddress = "";

							// Example: lines A, B, C (max index 2) give completeAddress "A B C"
							// and addressLines ["A B", "C"].
							for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
								completeAddress = completeAddress + address.getAddressLine(i)
										+ " ";
								strReturnedAddress = strReturnedAddress + address.getAddressLine(i)
										+ " ";
								// two address lines per entry
								if ((i +1) % 2 == 0) {
									addressLines.add(strReturnedAddress.trim());
									strReturnedAddress = "";
								}
							}
							if (!strReturnedAddress.equals("")) {
								addressLines.add(strReturnedAddress.trim());
							}

							return completeAddress.trim();
						}
					} catch (Exception e) {
						// do nothing
					}
				}
				// A lookup that throws also uses up one attempt.
				countAddress++;
			} while (addresses.size() == 0 && countAddress < 3);

			return "";
		} catch (Exception ex) {
			LOG.saveLOG(ex);
		}

		return "";
	}

	/**
	 * Runs a blocking geocoder lookup on the calling thread each time it is called.
	 */
	public List<String> getAddressLines() {

		getAddress();

		return addressLines;
	}

	/**
	 * Function to get latitude
	 */
	public double getLatitude() {

		if (location != null) {
			latitude = location.getLatitude();
		}

		return latitude;
	}

	/**
	 * Requests a single update and returns the last known location
	 */
	@SuppressLint("MissingPermission")
	public Location getLocation() {
		try {

			// Cleared first, so a lookup that finds nothing returns null rather than an earlier
			// fix.
			location = null;
			locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

			if (locationManager == null) {
				return location;
			}

			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (isGPSEnabled || isNetworkEnabled) {

				this.canGetLocation = true;

				if (isNetworkEnabled) {
					// Lacking both permissions ends the method here with null, so the GPS branch
					// is skipped as well.
					if ((ActivityCompat.checkSelfPermission(mContext,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat
							.checkSelfPermission(mContext,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
						return location;
					}

					// The requested update arrives later through onLocationChanged on the main
					// looper; the value returned here is only the cached last known fix.
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());

					if (locationManager != null) {

						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}

				if (isGPSEnabled) {

					// The GPS answer is taken only when the network gave no last known fix. An
					// exception from these calls is logged by the catch below.
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());

					if (locationManager != null) {

						if (location == null) {
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			LOG.saveLOG(ex);
		}

		return location;
	}

	/**
	 * Function to get longitude
	 */
	public double getLongitude() {

		if (location != null) {
			longitude = location.getLongitude();
		}

		return longitude;
	}

	/**
	 * Opens the location source settings
	 */
	public void gotoSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// A new-task flag is needed because mContext is the application context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so the service cannot be bound.
		return null;
	}

	@Override
	public void onLocationChanged(final Location location) {

		// Only the first update after a request is reported, though both providers answer it.
		final Interfaces.LocationListener listener = waitForOnLocationUpdate ? this.listener : null;

		startListener = Calendar.getInstance().getTimeInMillis();
		// Clearing the flag makes the second provider's reply find no listener.
		waitForOnLocationUpdate = false;

		if (listener != null) {

			// The geocoder blocks, so addressLines is refilled on another thread and the listener
			// is then called back on the main looper.
			new Thread(new Runnable() {
				public void run() {
					getAddress(location.getLatitude(), location.getLongitude());
					final List<String> lines = addressLines;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onLocationUpdated(location, lines);
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@SuppressLint("MissingPermission")
	public void setOnLocationChangedListener(final Interfaces.LocationListener listener) {
		// Without either permission, the listener is called at once on the caller's thread with an
		// empty Location and no lines.
		if ((ActivityCompat.checkSelfPermission(mContext,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat
				.checkSelfPermission(mContext,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			if (listener != null) listener.onLocationUpdated(new Location(""), new ArrayList<String>());
			return;
		}
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

			// Both providers are asked, and whichever answers first is reported.
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());

			// Only the latest listener is kept, and onLocationChanged reports the first update to it.
			this.listener = listener;
			waitForOnLocationUpdate = true;
			startListener = Calendar.getInstance().getTimeInMillis();
			final Handler handler = new Handler(Looper.getMainLooper());
			Runnable target = new Runnable() {
				public void run() {

					// report an empty location if no update arrived in time
					if (waitForOnLocationUpdate) {
						long timePast = Calendar.getInstance().getTimeInMillis() - startListener;

						// Example: armed at t with no update, the check at t+30000 sees about
						// 30000 > 27000 and reports an empty location. If the listener is armed
						// again at t+10000, the first check sees 20000 and stays silent, and the
						// second check reports at t+40000.
						if (timePast > (LISTENER_WAIT_TIME - 3000)) {
							if (listener != null) {
								listener.onLocationUpdated(new Location(""), new ArrayList<String>());
							}
						}
					}
				}
			};

			handler.postDelayed(target, LISTENER_WAIT_TIME);
		} else {
			// Both providers are disabled, or no LocationManager was returned.
			if (listener != null) {
				listener.onLocationUpdated(new Location(""), new ArrayList<String>());
			}
		}
	}

	/**
	 * Stop using GPS listener Calling this function will stop using GPS
	 * in your app
	 * */
	public void stopUsingGPS() {
		// removeUpdates cancels pending single updates. The next getLocation or
		// setOnLocationChangedListener call fetches the manager again.
		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}
}
