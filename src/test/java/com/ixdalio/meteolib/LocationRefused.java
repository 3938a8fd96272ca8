package com.ixdalio.meteolib;

import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** The device refuses location requests, as Android does without the permission, while {@link #refused} is set. */
@Implements(LocationManager.class)
public class LocationRefused extends ShadowLocationManager {

	static boolean refused;

	@Implementation
	protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		if (refused) {
			throw new SecurityException("no location permission");
		}
		super.requestLocationUpdates(provider, minTime, minDistance, listener);
	}
}
