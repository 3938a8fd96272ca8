/*
 * Checks how AddressProvider turns lookups into MeteoAddress entries, from two sources. One is the
 * web geocoding search, by name or by coordinates, answered by the server that App.freshProcess
 * starts. The other is the device Geocoder, whose results are set through its Robolectric shadow.
 * Every search reports through a single notifier that keeps only its latest list and error flag.
 * The tests also check the saved-string form of an address and how a city is taken from an address
 * line. A last test runs the whole first start, where the device cannot name the located place.
 */
package com.ixdalio.meteolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;

import com.ixdalio.rumeteo.RUMeteo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddressProviderTest {

	private StandInServer mServer;
	private List<MeteoAddress> mFound;
	private boolean mError;
	/**
	 * Each assertion comes straight after a search, so the test relies on the notifier having been
	 * called by the time the search returns.
	 */
	private final AddressProvider.AddressProviderNotifier mNotifier = (addresses, error) -> {
		mFound = addresses;
		mError = error;
	};

	@Before
	public void setUp() throws Exception {
		// Every test starts from fresh process state with a new server, and tearDown stops that
		// server.
		mServer = App.freshProcess();
	}

	@After
	public void tearDown() {
		// The search area is set through a static call, and the first test switches it to level 2.
		// Resetting it here keeps that change from leaking into later tests.
		AddressProvider.setSearchPublicArea(AddressProvider.ADM_AREA_LEVEL1);
		mServer.stop();
	}

	@Test
	public void webResultsGiveCityAreaCountryAndPosition() {
		AddressProvider.searchAddressWithGoogleApi("en", "Kazan Russia", mNotifier);
		assertFalse(mError);
		assertEquals(1, mFound.size());
		MeteoAddress kazan = mFound.get(0);
		assertEquals("Kazan", kazan.getCity());
		assertEquals("Tatarstan", kazan.getAdministrativeAddress());
		assertEquals("Russia", kazan.getCountryName());
		assertEquals("RU", kazan.getCountryISO2());
		assertEquals(55.78874f, kazan.getLatitude(), 0);
		assertEquals(49.12214f, kazan.getLongitude(), 0);

		// With level 2 and a lookup by coordinates in Russian, the expected administrative part
		// moves from the region to a lower level.
		AddressProvider.setSearchPublicArea(AddressProvider.ADM_AREA_LEVEL2);
		AddressProvider.searchAddressWithGoogleApi("ru", 56.0, 49.0, mNotifier);
		assertEquals("Казань", mFound.get(0).getCity());
		assertEquals("городской округ Казань", mFound.get(0).getAdministrativeAddress());
		assertEquals("Россия", mFound.get(0).getCountryName());

		// Moscow is its own region: the area is not repeated
		AddressProvider.setSearchPublicArea(AddressProvider.ADM_AREA_LEVEL1);
		AddressProvider.searchAddressWithGoogleApi("en", "Moscow", mNotifier);
		assertEquals("Moscow", mFound.get(0).getAddressForList());

		// With the server stopped, the same search is expected to report error = true rather than
		// an empty list.
		mServer.stop();
		AddressProvider.searchAddressWithGoogleApi("en", "Moscow", mNotifier);
		assertTrue(mError);
	}

	/**
	 * Builds a geocoder result that has the given country code and one address line for each
	 * string, in order. The admin area and the position are always the same, so only the lines and
	 * the country vary between cases.
	 */
	private static Address address(String countryCode, String... lines) {
		Address address = new Address(Locale.ENGLISH);
		address.setCountryCode(countryCode);
		for (int i = 0; i < lines.length; i++) {
			address.setAddressLine(i, lines[i]);
		}
		address.setAdminArea("Samara Oblast");
		address.setLatitude(53.2);
		address.setLongitude(50.15);
		return address;
	}

	@Test
	public void deviceLookupsKeepTheBestAddressesInTheCountry() throws Exception {
		Geocoder geocoder = new Geocoder(App.context());
		shadowOf(geocoder).setFromLocation(Arrays.asList(address("RU", "1 Lenina St", "Samara, 443000", "Russia"),
				address("RU", "Russia")));
		// Of two Russian results, only one entry is expected. Its city "Samara" comes from the
		// "Samara, 443000" line, cut at the comma, and its list label adds the admin area in
		// parentheses.
		AddressProvider.searchAddress(geocoder, "en", 53.2, 50.15, mNotifier);
		assertEquals(1, mFound.size());
		assertEquals("Samara", mFound.get(0).getCity());
		assertEquals("Russia", mFound.get(0).getCountryName());
		assertEquals("Samara (Samara Oblast)", mFound.get(0).getAddressForList());

		// a single result of a single line
		shadowOf(geocoder).setFromLocation(Arrays.asList(address("RU", "Samara")));
		AddressProvider.searchAddress(geocoder, "en", 53.2, 50.15, mNotifier);
		assertEquals("Samara", mFound.get(0).getCity());

		// at sea: no country code
		shadowOf(geocoder).setFromLocation(Arrays.asList(address(null, "Caspian Sea")));
		AddressProvider.searchAddress(geocoder, "en", 42.0, 50.5, mNotifier);
		assertTrue(mFound.isEmpty());

		// A first result in Kazakhstan followed by one in Russia is expected to give an empty
		// list, not an error.
		shadowOf(geocoder).setFromLocation(Arrays.asList(address("KZ", "Oral", "Kazakhstan"), address("RU", "Samara")));
		AddressProvider.searchAddress(geocoder, "en", 51.2, 51.4, mNotifier);
		assertTrue(mFound.isEmpty());
		assertFalse(mError);

		shadowOf(geocoder).setFromLocation(Arrays.asList(address(null, "Samara Bend"), address("RU", "Samara")));
		// In a search by name, the result without a country code is dropped and the Russian one is
		// kept.
		AddressProvider.searchAddress(geocoder, "en", "Samara", mNotifier);
		assertEquals(1, mFound.size());
		assertEquals("Samara", mFound.get(0).getCity());
	}

	@Test
	public void savedAddressesAndAddressLines() {
		// The saved form is latitude#longitude#city#list label. The administrative area is read
		// back from the parenthesised part of the label, and both strings round-trip unchanged,
		// including a label that has no parentheses.
		MeteoAddress saved = new MeteoAddress("55.0415#82.9346#Novosibirsk#Novosibirsk (Novosibirsk Oblast)");
		assertEquals("Novosibirsk Oblast", saved.getAdministrativeAddress());
		assertEquals("55.0415#82.9346#Novosibirsk#Novosibirsk (Novosibirsk Oblast)", saved.getAddressToSave());
		assertEquals("55.75222#37.61556#Москва#Москва", new MeteoAddress("55.75222#37.61556#Москва#Москва").getAddressToSave());

		// The part before the first comma is taken and a leading house number is dropped, so "12
		// Rue Haute, Lyon" gives the street, not the city. A line without a comma is returned
		// whole.
		assertEquals("Rue Haute", AddressProvider.getCityNameFromAddressLine("12 Rue Haute, Lyon"));
		assertEquals("Lyon", AddressProvider.getCityNameFromAddressLine("Lyon, France"));
		assertEquals("Москва", AddressProvider.getCityNameFromAddressLine("Москва"));
	}

	/**
	 * With the device geocoder shadowed by NoGeocoderBackend, the located place has to be named by
	 * the web service.
	 */
	@Test
	@Config(shadows = NoGeocoderBackend.class)
	public void firstStartNamesTheLocatedCityThroughTheWebServiceWhenTheDeviceCannot() {
		ActivityController<RUMeteo> controller = App.start(App.launcher());
		RUMeteo activity = controller.get();
		// The saved entry is expected to hold the web result's coordinates, 54.70649#20.51095,
		// rather than the raw fix 54.7, 20.5.
		App.locate(54.7, 20.5);
		App.waitUntil(() -> ForecastStartTest.shown(activity));
		assertTrue(ForecastStartTest.text(activity, R.id.txtDate).endsWith(", Kaliningrad"));
		assertEquals("54.70649#20.51095#Kaliningrad#Kaliningrad (Kaliningrad Oblast)", App.prefs().getString("savedcities", null));
		// This controller is not held in a field, so the test destroys it itself.
		controller.pause().stop().destroy();
	}
}
