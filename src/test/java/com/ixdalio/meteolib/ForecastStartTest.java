/*
 * Starts the main forecast screen the way the launcher does and checks what it shows. The cases
 * are a first start with a location fix, a saved city, a place passed as intent data, fetch
 * failures, a reply that reuses the cached forecast, and the two advertising layouts chosen by the
 * server's pub id. Expected values are read from the same day data the server serves for the
 * coordinates, so the checks hold whatever the date. Each test waits until the date label is
 * filled before reading any views.
 */
package com.ixdalio.meteolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdalio.rumeteo.RUMeteo;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastStartTest {

	private StandInServer mServer;
	private ActivityController<RUMeteo> mController;

	@Before
	public void setUp() throws Exception {
		mServer = App.freshProcess();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mServer.stop();
	}

	/**
	 * Reads a view's text and expects it to be a TextView. The other screen tests use this helper
	 * too.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity) {
		TextView date = activity.findViewById(R.id.txtDate);
		// The date label is absent when the error screen is shown, so a null check comes before
		// its length.
		return date != null && date.length() > 0;
	}

	/**
	 * The controller is kept in mController so tearDown destroys it.
	 */
	private RUMeteo startAndWait(Intent intent) {
		mController = App.start(intent);
		RUMeteo activity = mController.get();
		App.waitUntil(() -> shown(activity));
		return activity;
	}

	/**
	 * Builds the expected English label, for example "Monday 5, Kazan": the weekday, the day of
	 * the month, a comma and the city.
	 */
	private static String dateLabel(LocalDate day, String city) {
		return day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + day.getDayOfMonth() + ", " + city;
	}

	@Test
	public void firstStartLocatesFallsBackToDefaultCityAndShowsDayZero() {
		mController = App.start(App.launcher());
		RUMeteo activity = mController.get();
		// A fix is reported at 59.9, 30.3, yet the checks that follow expect the default city at
		// 55.75222, 37.61556.
		App.locate(59.9, 30.3);
		App.waitUntil(() -> shown(activity));

		LocalDate today = LocalDate.now();
		// Day index 0 is today. The expected texts read fields of this array by index.
		String[] day = StandInServer.day(55.75222, 37.61556, today, 0);
		assertEquals(dateLabel(today, "Москва"), text(activity, R.id.txtDate));
		assertEquals(day[25] + "°C", text(activity, R.id.txtTempMat));
		assertEquals(day[28] + "°C", text(activity, R.id.txtTempApr));
		assertEquals(activity.getString(R.string.morning), text(activity, R.id.txtMat));
		assertFalse(text(activity, R.id.metotxtMat).isEmpty());
		assertFalse(text(activity, R.id.metotxtApr).isEmpty());
		assertTrue(text(activity, R.id.metotxtvent_mat).startsWith("Wind / "));
		assertEquals(day[13] + " km/h", text(activity, R.id.metotxtvent_val_mat));
		// Field 21 is divided by ten and field 39 is multiplied by twenty, as in DataLoader: for
		// example 75 gives 7/10 and 4 gives 80 %.
		assertEquals(Integer.parseInt(day[21]) / 10 + "/10", text(activity, R.id.metotxtprob_sun_val_mat));
		assertEquals(day[23] + " %", text(activity, R.id.metotxtprob_rain_val_mat));
		assertEquals(Integer.parseInt(day[39]) * 20 + " %", text(activity, R.id.metotxtfiabilite_val_mat));
		assertEquals(R.drawable.viewsel1,
				shadowOf(((ImageView) activity.findViewById(R.id.imgsel)).getDrawable()).getCreatedFromResId());
		assertFalse(activity.isProgressDialVisible());

		assertEquals("Москва", App.prefs().getString("currentCity", null));
		// The first start saves the shown city as the only favourite, in the
		// latitude#longitude#city#label form.
		assertEquals("55.75222#37.61556#Москва#Москва", App.prefs().getString("savedcities", null));
		AlertDialog help = App.lastAlert();
		assertTrue(help.isShowing());
		assertNotNull(help.findViewById(R.id.layout_root));

		// the help shows once: the next start loads the saved city without it
		mController.pause().stop().destroy();
		RUMeteo again = startAndWait(App.launcher());
		assertEquals(dateLabel(today, "Москва"), text(again, R.id.txtDate));
		// lastAlert still returns the first start's help dialog, so the second start showed no new
		// alert.
		assertEquals(help, App.lastAlert());
	}

	@Test
	public void startWithSavedCityFetchesItsCoordinates() {
		App.savedCity("Kazan", 55.78874, 49.12214);
		RUMeteo activity = startAndWait(App.launcher());
		assertEquals(dateLabel(LocalDate.now(), "Kazan"), text(activity, R.id.txtDate));
		assertEquals(StandInServer.day(55.78874, 49.12214, LocalDate.now(), 0)[25] + "°C", text(activity, R.id.txtTempMat));
	}

	@Test
	public void startWithIntentDataShowsThatPlace() {
		App.savedCity("Kazan", 55.78874, 49.12214);
		// The data URI carries latitude#longitude#city with each '#' encoded as %23, and it is
		// expected to win over the saved Kazan.
		Intent intent = App.launcher().setData(Uri.parse("meteo://city/55.0415%2382.9346%23Novosibirsk"));
		RUMeteo activity = startAndWait(intent);
		assertEquals(dateLabel(LocalDate.now(), "Novosibirsk"), text(activity, R.id.txtDate));
		assertEquals(StandInServer.day(55.0415, 82.9346, LocalDate.now(), 0)[28] + "°C", text(activity, R.id.txtTempApr));
	}

	/**
	 * A failure is expected to show a failed_page toast and then an alert titled error with the
	 * same message, and no forecast views.
	 */
	private void assertFetchError(RUMeteo activity) {
		String failed = activity.getString(R.string.failed_page);
		App.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		AlertDialog alert = App.lastAlert();
		assertTrue(alert.isShowing());
		assertEquals(failed, shadowOf(alert).getMessage().toString());
		assertEquals(activity.getString(R.string.error), shadowOf(alert).getTitle().toString());
		assertNull(activity.findViewById(R.id.txtDate));
	}

	@Test
	public void fetchFailuresShowToastAndAlert() throws Exception {
		App.savedCity("Kazan", 55.78874, 49.12214);
		// Two failures are checked: no server at all, and a server that replies with a message
		// starting with ERROR.
		mServer.stop();
		mController = App.start(App.launcher());
		assertFetchError(mController.get());
		mController.pause().stop().destroy();

		mServer = new StandInServer(MeteoActivity.MOGOENGINE_SECRETKEY).start();
		mServer.setForecastReply("ERROR§maintenance");
		mController = App.start(App.launcher());
		assertFetchError(mController.get());
	}

	@Test
	public void replyWithoutDaysShowsCachedCopy() {
		App.savedCity("Kazan", 55.78874, 49.12214);
		RUMeteo first = startAndWait(App.launcher());
		String temperature = text(first, R.id.txtTempMat);
		// "hashnew" is read after the first load so that the next reply can return the same hash.
		String hash = App.prefs().getString("hashnew", null);
		mController.pause().stop().destroy();

		// A reply with the cached hash and zero days still shows the earlier forecast. Five day
		// records are expected to be loaded.
		mServer.setForecastReply("OK§" + hash + "§0§off");
		RUMeteo second = startAndWait(App.launcher());
		assertEquals(temperature, text(second, R.id.txtTempMat));
		assertEquals(5, DataLoader.getInstance().getAllMeteoInfos().size());
	}

	@Test
	public void pubIdOneShowsTheBannerLayout() {
		mServer.setPubId("1");
		App.savedCity("Kazan", 55.78874, 49.12214);
		RUMeteo activity = startAndWait(App.launcher());
		LinearLayout main = activity.findViewById(R.id.mainlayout);
		// With pub id "1", the main layout has two children and no advertising WebView.
		assertEquals(2, main.getChildCount());
		assertNull(activity.findViewById(R.id.WebView_mogoads));
	}

	@Test
	public void pubIdTwoLoadsTheAdPageAndOpensItsLinksOutside() {
		mServer.setPubId("2");
		App.savedCity("Kazan", 55.78874, 49.12214);
		RUMeteo activity = startAndWait(App.launcher());
		WebView ad = activity.findViewById(R.id.WebView_mogoads);
		// With pub id "2", the WebView loads MOGOADS_URL followed by the language parameter.
		assertEquals(MeteoActivity.MOGOADS_URL + "&lang=en", shadowOf(ad).getLastLoadedUrl());

		// A link with the "mogo:extlink:" prefix is handled by the app: the rest of the URL opens
		// in an ACTION_VIEW intent and the screen finishes.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "mogo:extlink:http://shop.example/app"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.example/app", opened.getDataString());
		assertTrue(activity.isFinishing());
	}
}
