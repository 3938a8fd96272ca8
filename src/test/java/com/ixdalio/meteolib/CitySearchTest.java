/*
 * Drives the favourites and city-search screen as it is opened from the main screen, starting with
 * two saved favourites. Each test checks the result handed back, the favourites written to
 * preferences, and the alerts and toasts shown. Each test starts with a fresh process and server.
 * It opens the main screen, takes the intent that screen started for a result, and builds
 * CitySearchActivity from that intent, so the result can be fed back to the main screen. Searches
 * arrive as ACTION_SEARCH intents through newIntent, and results are awaited by idling the main
 * looper until a condition holds.
 */
package com.ixdalio.meteolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdalio.rumeteo.RUMeteo;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** On a phone without a geocoding backend, as Robolectric's Geocoder is for a name (it throws after a time-out). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoGeocoderBackend.class)
public class CitySearchTest {

	/**
	 * Favourites are stored as latitude#longitude#city#list label, and several are joined by '#'
	 * in "savedcities". So Kazan then Sochi give eight fields.
	 */
	private static final String KAZAN = "55.78874#49.12214#Kazan#Kazan (Tatarstan)";
	private static final String SOCHI = "43.59917#39.72569#Sochi#Sochi (Krasnodar Krai)";

	private StandInServer mServer;
	private ActivityController<RUMeteo> mMain;
	private ActivityController<CitySearchActivity> mSearch;
	/**
	 * This is the intent the main screen started for a result. It is kept so the search screen's
	 * result can be delivered back with receiveResult.
	 */
	private Intent mRequest;

	@Before
	public void setUp() throws Exception {
		mServer = App.freshProcess();
		App.savedCity("Kazan", 55.78874, 49.12214);
		// "savedstates" holds one entry for each favourite, in the same order. Deleting Kazan is
		// expected to leave only "23".
		App.prefs().edit().putString("savedcities", KAZAN + "#" + SOCHI).putString("savedstates", "16#23").commit();
	}

	@After
	public void tearDown() {
		// The search screen is destroyed before the main screen, and each only if its test opened
		// it. The server is stopped last.
		for (ActivityController<?> controller : new ActivityController<?>[] { mSearch, mMain }) {
			if (controller != null) {
				controller.pause().stop().destroy();
			}
		}
		mServer.stop();
	}

	/** The main screen's city button opens the search screen. */
	private CitySearchActivity openFromMain() {
		mMain = App.start(App.launcher());
		App.waitUntil(() -> ForecastStartTest.shown(mMain.get()));
		mMain.get().findViewById(R.id.btcities).performClick();
		// The click only records a start for a result. The test takes that intent and builds the
		// search activity from it itself.
		mRequest = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		mSearch = Robolectric.buildActivity(CitySearchActivity.class, mRequest).setup();
		// Lets anything posted during setup run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return mSearch.get();
	}

	private static ListView list(CitySearchActivity activity) {
		return activity.findViewById(R.id.listViewCities);
	}

	private static String row(CitySearchActivity activity, int position) {
		// The adapter's items must be MeteoAddress. Each row is compared by its list label.
		return ((MeteoAddress) list(activity).getAdapter().getItem(position)).getAddressForList();
	}

	private static void tap(CitySearchActivity activity, int position) {
		ListView list = list(activity);
		ListAdapter adapter = list.getAdapter();
		// A row view is built for the click, and the position also serves as the id. Idling
		// afterwards lets the dialogs or finish() caused by the click take effect.
		list.performItemClick(adapter.getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(String query) {
		// Delivers the query to the activity that is already running, through onNewIntent, as a
		// search from the search widget would.
		mSearch.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	@Test
	public void favouriteTappedIsFetchedByTheMainScreen() {
		CitySearchActivity search = openFromMain();
		// The two favourites from setUp, listed in their saved order.
		assertEquals(2, list(search).getAdapter().getCount());
		assertEquals("Kazan (Tatarstan)", row(search, 0));
		assertEquals("Sochi (Krasnodar Krai)", row(search, 1));
		tap(search, 1);
		assertTrue(search.isFinishing());
		// Hands the search screen's result code and data to the main screen, as onActivityResult
		// would. The main screen then loads Sochi.
		shadowOf(mMain.get()).receiveResult(mRequest, shadowOf(search).getResultCode(),
				shadowOf(search).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		App.waitUntil(() -> ForecastStartTest.text(mMain.get(), R.id.txtDate).endsWith("Sochi"));
		// The expected morning temperature is field 25 of day 0 that the server serves for Sochi's
		// coordinates, followed by "°C".
		assertEquals(StandInServer.day(43.59917, 39.72569, LocalDate.now(), 0)[25] + "°C",
				ForecastStartTest.text(mMain.get(), R.id.txtTempMat));
		assertEquals("Sochi", App.prefs().getString("currentCity", null));
	}

	@Test
	public void searchListsResultsThatCanBeViewedOrAddedOnce() {
		CitySearchActivity search = openFromMain();
		search("Novgorod");
		// Results are fetched in the background, so the test waits until the first row starts with
		// "Nizhny". Two results are expected.
		App.waitUntil(() -> row(search, 0).startsWith("Nizhny"));
		assertEquals(2, list(search).getAdapter().getCount());
		assertEquals("Veliky Novgorod (Novgorod Oblast)", row(search, 1));

		tap(search, 1);
		// Tapping a search result opens an alert. Its neutral button appends the place to the end
		// of "savedcities", and the list then holds three entries.
		click(App.lastAlert(), DialogInterface.BUTTON_NEUTRAL);
		String veliky = "58.52131#31.27104#Veliky Novgorod#Veliky Novgorod (Novgorod Oblast)";
		assertEquals(KAZAN + "#" + SOCHI + "#" + veliky, App.prefs().getString("savedcities", null));
		assertEquals(3, list(search).getAdapter().getCount());

		search("Novgorod");
		App.waitUntil(() -> row(search, 0).startsWith("Nizhny"));
		tap(search, 1);
		click(App.lastAlert(), DialogInterface.BUTTON_NEUTRAL);
		// Adding the same place again is refused with a searchCityAlreadyExist alert, and the
		// saved favourites stay as they were.
		AlertDialog refused = App.lastAlert();
		assertEquals(search.getString(R.string.searchCityAlreadyExist), shadowOf(refused).getMessage().toString());
		assertEquals(KAZAN + "#" + SOCHI + "#" + veliky, App.prefs().getString("savedcities", null));

		// The negative button leaves the screen open. The positive button finishes it and returns
		// the chosen place in its saved form as the "city" extra.
		tap(search, 0);
		click(App.lastAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(!search.isFinishing());
		tap(search, 0);
		click(App.lastAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(search.isFinishing());
		assertEquals("56.32867#44.00205#Nizhny Novgorod#Nizhny Novgorod (Nizhny Novgorod Oblast)",
				shadowOf(search).getResultIntent().getStringExtra("city"));
	}

	@Test
	public void searchWithoutResultOrServiceTellsTheUser() throws Exception {
		CitySearchActivity search = openFromMain();
		search("Atlantis");
		// A search with no result shows only a searchTextNoResult toast and leaves the two
		// favourites listed.
		App.waitUntil(() -> search.getString(R.string.searchTextNoResult).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list(search).getAdapter().getCount());

		mServer.stop();
		search("Kazan");
		App.waitUntil(() -> App.lastAlert() != null);
		assertEquals(search.getString(R.string.failed_page), shadowOf(App.lastAlert()).getMessage().toString());
		// With the server stopped, a search shows a failed_page alert. A new server is assigned to
		// mServer so that tearDown still has a running one to stop.
		mServer = App.freshProcess();
	}

	@Test
	public void deleteModeRemovesTheTappedFavouriteAndHomeLeadsBack() {
		CitySearchActivity search = openFromMain();
		// Menu item 1 switches to delete mode: a tap then asks before deleting, and the title
		// becomes deleteCity.
		search.onOptionsItemSelected(new RoboMenuItem(1));
		tap(search, 0);
		AlertDialog confirm = App.lastAlert();
		// The confirmation reads deleteCity, then ": ", the row's list label and " ?".
		assertEquals(search.getString(R.string.deleteCity) + ": Kazan (Tatarstan) ?", shadowOf(confirm).getMessage().toString());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SOCHI, App.prefs().getString("savedcities", null));
		// The state entry at the deleted position is removed together with the city.
		assertEquals("23", App.prefs().getString("savedstates", null));
		assertEquals(1, list(search).getAdapter().getCount());
		assertEquals(search.getString(R.string.deleteCity), search.getTitle().toString());

		// a search ends the delete mode: its result is offered, not deleted
		search("Novgorod");
		App.waitUntil(() -> row(search, 0).startsWith("Nizhny"));
		tap(search, 0);
		// In the search results, the tap offers the place with the searchCityTitle message rather
		// than deleting it.
		assertEquals(search.getString(R.string.searchCityTitle), shadowOf(App.lastAlert()).getMessage().toString());
		click(App.lastAlert(), DialogInterface.BUTTON_NEGATIVE);

		// Home from the search results returns to the favourites under the favoris title. A tap
		// there then picks Sochi and finishes with it.
		search.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(search.getString(R.string.favoris), search.getTitle().toString());
		tap(search, 0);
		assertTrue(search.isFinishing());
		assertEquals(SOCHI, shadowOf(search).getResultIntent().getStringExtra("city"));
	}

	@Test
	public void deleteAllClearsBothListsAndHomeClosesTheFavourites() {
		CitySearchActivity search = openFromMain();
		// Menu item 2 asks to delete every favourite. Once confirmed, both preferences are left as
		// empty strings rather than removed.
		search.onOptionsItemSelected(new RoboMenuItem(2));
		click(App.lastAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", App.prefs().getString("savedcities", null));
		assertEquals("", App.prefs().getString("savedstates", null));
		assertEquals(0, list(search).getAdapter().getCount());

		search("Kazan");
		App.waitUntil(() -> list(search).getAdapter().getCount() == 1);
		assertEquals(search.getString(R.string.searchResult), search.getTitle().toString());
		// Home from the search results goes back to the now-empty favourites and keeps the screen
		// open.
		search.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list(search).getAdapter().getCount());
		assertTrue(!search.isFinishing());
		// the action bar's home icon
		android.view.ViewGroup bar = (android.view.ViewGroup) OtherScreensTest.find(search.getWindow().getDecorView(), android.widget.Toolbar.class);
		// Clicking the home icon while the favourites are shown closes the screen without setting
		// a result intent.
		OtherScreensTest.find(bar, android.widget.ImageButton.class).performClick();
		assertTrue(search.isFinishing());
		assertNull(shadowOf(search).getResultIntent());
	}
}
