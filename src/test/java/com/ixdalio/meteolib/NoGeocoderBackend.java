package com.ixdalio.meteolib;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device plays a phone without a geocoding backend: both lookups throw, as Android's Geocoder does then. */
@Implements(Geocoder.class)
public class NoGeocoderBackend {

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		throw new IOException("Service not Available");
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		throw new IOException("Service not Available");
	}
}
