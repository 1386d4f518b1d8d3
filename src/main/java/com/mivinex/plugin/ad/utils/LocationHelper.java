/*
 * Singleton over the application context that listens to the network location provider, keeps the
 * best fix seen so far, and forwards accepted updates to one client listener. startLocationUpdates
 * registers internalListener and also asks LocationFetcher for a country result, which reaches the
 * callback set by setCallback. stopLocationUpdates detaches both the client listener and
 * internalListener. isBetterLocation decides which fixes replace lastLocation.
 */
package com.mivinex.plugin.ad.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.mivinex.plugin.ad.service.location.CountryInfo;
import com.mivinex.plugin.ad.service.location.LocationCallback;
import com.mivinex.plugin.ad.service.location.LocationFetcher;

public class LocationHelper {

	private static LocationHelper instance = null;

	private Context appContext;
	private LocationManager locationManager;

	private Location lastLocation = null;
	private LocationListener listener = null;
	private LocationCallback callback;

	private String provider;

	/**
	 * Fixes pass through isBetterLocation before they are stored and forwarded. Provider events go
	 * straight to the client listener when one is set.
	 */
	private final LocationListener internalListener = new LocationListener() {
		public void onLocationChanged(Location location) {

			if (isBetterLocation(location, lastLocation)) {
				lastLocation = location;
				if (listener != null)
					listener.onLocationChanged(lastLocation);
			}

		}

		public void onProviderDisabled(String provider) {

			if (listener != null)
				listener.onProviderDisabled(provider);

		}

		public void onProviderEnabled(String provider) {

			if (listener != null)
				listener.onProviderEnabled(provider);

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

			if (listener != null)
				listener.onStatusChanged(provider, status, extras);

		}
	};

	private LocationHelper(Context context) {
		this.appContext = context.getApplicationContext();
		this.locationManager = (LocationManager) appContext
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationHelper getInstance(Context context) {
		if (instance == null)
			instance = new LocationHelper(context.getApplicationContext());
		return instance;
	}

	/**
	 * Returns false without registering anything when the network provider is disabled. Updates
	 * are requested with at least 3 seconds and 1000 m between them.
	 */
	public boolean startLocationUpdates(LocationListener listener) {

		boolean ret = false;

		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		} else {
			return ret;
		}

		locationManager.requestLocationUpdates(provider, 3000, 1000f, internalListener);
		this.listener = listener;

		// The callback field is read when the result arrives, which can be at once, so setCallback
		// comes before this.
		LocationFetcher.requestLocation(appContext, new LocationCallback() {
			@Override
			public void onLocationResult(CountryInfo country) {

				if (callback != null) {
					callback.onLocationResult(country);
				}

			}
		});
		ret = true;

		return ret;
	}

	public void setCallback(LocationCallback callback) {
		this.callback = callback;
	}

	public Location getLastLocation() {

		return lastLocation;
	}

	/**
	 * lastLocation and the country callback are kept, so getLastLocation still answers after
	 * stopping.
	 */
	public void stopLocationUpdates() {
		listener = null;
		if (locationManager != null) {
			locationManager.removeUpdates(internalListener);
		}
	}

	/**
	 * A fix more than two minutes newer always wins, and one more than two minutes older always
	 * loses. Between those limits, a smaller accuracy radius wins. A newer fix also wins if it is
	 * no less accurate, or if it comes from the same provider and is at most 200 m less accurate.
	 * Example: a fix 60 s newer from the same provider, with 150 m accuracy against 50 m, has a
	 * delta of 100, which is under 200, so it wins. With no previous fix, any fix is accepted.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean ret = true;

		if (currentBestLocation != null) {
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
			boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				return true;
			} else if (isSignificantlyOlder) {
				return false;
			}

			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			boolean isFromSameProvider = isSameProvider(location.getProvider(),
					currentBestLocation.getProvider());

			ret = isMoreAccurate
					|| (isNewer && !isLessAccurate)
					|| (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);

		}

		return ret;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}

		return provider1.equals(provider2);
	}

}
