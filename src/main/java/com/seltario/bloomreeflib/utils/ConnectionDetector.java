/*
 * Reports whether the device is online. It first asks ConnectivityManager for any network in the
 * CONNECTED state and, failing that, tries to resolve a fixed host name within 10 seconds. The DNS
 * fallback runs on a single-thread executor so its wait can be bounded.
 */
package com.seltario.bloomreeflib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.seltario.bloomreeflib.core.BaseApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConnectionDetector {

	/**
	 * timeOut is in milliseconds.
	 */
	private static boolean internetConnectionAvailable(int timeOut) {
		InetAddress inetAddress = null;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
				@Override
				public InetAddress call() {
					try {
						return InetAddress.getByName("google.com");
					} catch (UnknownHostException e) {
						return null;
					}
				}
			});
			// Blocks for up to timeOut. A timeout, interruption or failed lookup leaves
			// inetAddress null, so the method returns false.
			inetAddress = future.get(timeOut, TimeUnit.MILLISECONDS);
			future.cancel(true);
		} catch (InterruptedException | ExecutionException | TimeoutException ex) {
		}
		// ends the thread, and a lookup still running after the timeout
		executor.shutdownNow();
		return ((inetAddress != null) && (!inetAddress.equals(""))) ? true : false;
	}

	public boolean isConnectingToInternet() {

		try {
			ConnectivityManager cm = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {

				// API 21 and later enumerate networks through getAllNetworks; older levels use
				// getAllNetworkInfo.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Network[] networks = cm.getAllNetworks();
					for (Network network : networks) {
						NetworkInfo networkInfo = cm.getNetworkInfo(network);

						if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
							return true;
						}
					}
				} else {

					NetworkInfo[] netInfo = cm.getAllNetworkInfo();
					if (netInfo != null) {
						for (NetworkInfo ni : netInfo) {
							if (ni.getState() == NetworkInfo.State.CONNECTED) {
								return true;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			LOG.saveLOG(e);
		}

		try {
			// Reached when no network reports CONNECTED or the check threw, so this call can block
			// the caller for up to 10 seconds.
			return internetConnectionAvailable(10000);
		} catch (Exception ex) {
			LOG.saveLOG(ex);
		}
		return false;
	}
}
