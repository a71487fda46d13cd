/*
 * Asks for at most one fix each time it starts. It uses the first enabled provider, checking
 * network before GPS; if that provider has a last known location, it is used at once, and
 * otherwise this object registers for one update on the main looper. Each fix overwrites the
 * coordinates held in AdChannel. Without an enabled provider or the location permission, it only
 * logs.
 */
package velvilia.plat.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import velvilia.plat.AdChannel;
import velvilia.plat.lib.LogUtil;

/**
 * Gets one location fix from the network or GPS provider and hands it to AdChannel, where the
 * requests read it as "ltn".
 */
public class LocationHelper implements LocationListener {
	private static final String TAG = LogUtil.makeLogTag(LocationHelper.class);

	private final LocationManager locationManager;

	public LocationHelper(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startLocation() {
		if (locationManager == null) {
			return;
		}
		try {
			// Only the first enabled provider is used, so an enabled network provider with no
			// stored fix means GPS is never asked.
			for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
				if (!locationManager.isProviderEnabled(provider)) {
					continue;
				}
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
					return;
				}
				// The callback runs on the main thread whichever thread called startLocation.
				locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
				return;
			}
			LogUtil.LOGI(TAG, "no location provider enabled");
		} catch (SecurityException e) {
			LogUtil.LOGW(TAG, "no location permission: " + e.getMessage());
		}
	}

	public void stopLocation() {
		if (locationManager != null) {
			// Drops any single update still pending, so restartLocation leaves at most one request
			// for this listener.
			locationManager.removeUpdates(this);
		}
	}

	public void restartLocation() {
		stopLocation();
		startLocation();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only latitude and longitude are passed on; accuracy and time are dropped.
		AdChannel.setLocation(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
