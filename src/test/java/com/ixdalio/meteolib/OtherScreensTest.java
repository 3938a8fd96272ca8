/*
 * Robolectric tests for the screens around the forecast: options, the graphs web page, the
 * app-list pages and their "mogo:" links, the share flow, and the city list. start builds each
 * activity from an intent, records its controller for tearDown and idles the main looper. Where
 * the main screen starts a screen for result, the test takes the captured intent, starts that
 * screen itself, and feeds the screen's result code back to the main screen. Pages are checked
 * through the last URL their WebView loaded.
 */
package com.ixdalio.meteolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdalio.rumeteo.RUMeteo;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	private static final double LAT = 55.78874, LON = 49.12214;

	private StandInServer mServer;
	/**
	 * Holds every controller made by start; tearDown destroys each one still listed after the
	 * test.
	 */
	private final ArrayList<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		mServer = App.freshProcess();
		App.savedCity("Kazan", LAT, LON);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : mControllers) {
			controller.pause().stop().destroy();
		}
		mServer.stop();
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume, and the idle runs posted
		// work before the activity is returned.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		mControllers.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private RUMeteo startMain() {
		RUMeteo main = start(RUMeteo.class, App.launcher());
		App.waitUntil(() -> ForecastStartTest.shown(main));
		return main;
	}

	private static View withText(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Returns the first view whose text equals the string resource, and throws
		// IndexOutOfBoundsException if none exists.
		return found.get(0);
	}

	private static String loadedUrl(Activity activity, int id) {
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	@Test
	public void optionsChangeUnitsAndTheForecastLoadsAgainInThem() {
		RUMeteo main = startMain();
		main.findViewById(R.id.moreapps).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		OptionsActivity options = start(OptionsActivity.class, request);
		assertTrue(((RadioButton) options.findViewById(R.id.rbcelcius)).isChecked());
		assertTrue(((RadioButton) options.findViewById(R.id.rbkmh)).isChecked());
		assertFalse(((RadioButton) options.findViewById(R.id.rbms)).isChecked());

		options.findViewById(R.id.rbfahrenheit).performClick();
		options.findViewById(R.id.rbms).performClick();
		assertFalse(((RadioButton) options.findViewById(R.id.rbcelcius)).isChecked());
		// The options screen is destroyed before the preferences are read, and removed from the
		// list so tearDown does not destroy it again. Fahrenheit is stored as 1 and m/s as 2.
		mControllers.remove(mControllers.size() - 1).pause().stop().destroy();
		assertEquals(1, App.prefs().getInt("temperature_unit", 0));
		assertEquals(2, App.prefs().getInt("speed_unit", 0));

		shadowOf(main).receiveResult(request, shadowOf(options).getResultCode(), null);
		String[] day = StandInServer.day(LAT, LON, LocalDate.now(), 0);
		// The int cast truncates: 10 °C gives 50°F, and -3 °C gives 26.6, shown as 26°F.
		String fahrenheit = (int) (9.0f * Float.parseFloat(day[25]) / 5.0f + 32) + "°F";
		App.waitUntil(() -> ForecastStartTest.text(main, R.id.txtTempMat).equals(fahrenheit));
		// The wind field is in km/h and is divided by 3.6 and rounded, so 36 km/h shows as 10 m/s.
		assertEquals(Math.round(Float.parseFloat(day[13]) / 3.6f) + " m/s", ForecastStartTest.text(main, R.id.metotxtvent_val_mat));

		// no change, no new load
		main.findViewById(R.id.moreapps).performClick();
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		OptionsActivity unchanged = start(OptionsActivity.class, request);
		assertTrue(((RadioButton) unchanged.findViewById(R.id.rbfahrenheit)).isChecked());
		assertTrue(((RadioButton) unchanged.findViewById(R.id.rbms)).isChecked());
		shadowOf(main).receiveResult(request, shadowOf(unchanged).getResultCode(), null);
		// With nothing changed in options, no reload starts.
		assertFalse(main.isProgressDialVisible());

		withText(unchanged, R.string.more_apps).performClick();
		assertEquals(OthersApps.class.getName(), shadowOf(unchanged).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void graphsPageUrlCarriesCityUnitsCheckAndDay() {
		RUMeteo main = startMain();
		withText(main, R.string.graphs).performClick();
		GraphicsActivity graphs = start(GraphicsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		Uri url = Uri.parse(loadedUrl(graphs, R.id.webview));
		assertEquals("weather-data.example", url.getHost());
		assertEquals("/meteo_get_data_pro_new", url.getPath());
		assertEquals("RU", url.getQueryParameter("country"));
		assertEquals("en", url.getQueryParameter("lang"));
		assertEquals("Kazan", url.getQueryParameter("city"));
		assertEquals("55.78874", url.getQueryParameter("lat"));
		assertEquals("49.12214", url.getQueryParameter("lon"));
		Calendar now = Calendar.getInstance();
		String d = url.getQueryParameter("d"), m = url.getQueryParameter("m"), y = url.getQueryParameter("y");
		// Calendar months count from 0, hence the +1 for the "m" parameter.
		assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), d);
		assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), m);
		// chk is the MD5 of the secret key followed by the rd, d, m and y parameters, so the page
		// can check the request.
		assertEquals(DataLoader.md5(MeteoActivity.MOGOENGINE_SECRETKEY + url.getQueryParameter("rd") + d + m + y),
				url.getQueryParameter("chk"));
		assertEquals("c", url.getQueryParameter("temp"));
		assertEquals("kmh", url.getQueryParameter("speed"));
		// dayidx is 0 because no swipe happened before the link was pressed.
		assertEquals("0", url.getQueryParameter("dayidx"));
		assertEquals(Activity.RESULT_OK, shadowOf(graphs).getResultCode());
	}

	@Test
	@Config(qualifiers = "es")
	public void pagesAskForTheLanguageOfThePhone() {
		for (Class<? extends Activity> page : Arrays.asList(GraphicsActivity.class, OthersApps.class, ListApps.class)) {
			// Each of the three web pages asks for its content in the phone's language, here
			// Spanish from the qualifier.
			assertEquals("es", Uri.parse(loadedUrl(start(page, new Intent(App.context(), page)), R.id.webview)).getQueryParameter("lang"));
		}
	}

	private OthersApps othersApps() {
		return start(OthersApps.class, new Intent(App.context(), OthersApps.class));
	}

	private static boolean follow(OthersApps page, String url) {
		// Calls the page's WebViewClient directly, as a link tap would, and returns whether the
		// page took over the URL.
		WebView view = page.findViewById(R.id.webview);
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void moreAppsPageAndItsLinks() {
		OthersApps page = othersApps();
		assertEquals("https://pages.vendor.example/multipage?p0=android-ru-meteo-header-New&p1=android-moreapps-New2"
				+ "&lang=en&country=RU&app=comidmobilerumeteo&ver=955&dev=android", loadedUrl(page, R.id.webview));

		// "mogo:down:" opens ListApps and passes the rest of the link as its "param" extra.
		assertTrue(follow(page, "mogo:down:p0=android-weather"));
		Intent list = shadowOf(page).getNextStartedActivity();
		assertEquals(ListApps.class.getName(), list.getComponent().getClassName());
		assertEquals("p0=android-weather", list.getStringExtra("param"));

		follow(page, "mogo:mail:team@apps.example:Hello:Nice app");
		// The started intent wraps the mail in EXTRA_INTENT, as a chooser does. "mogo:mail:"
		// splits into recipient, subject and body at the colons.
		Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "team@apps.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));

		follow(page, "mogo:problem");
		Intent report = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "appsupport@vendor.example" }, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("bug report: RU Meteo", report.getStringExtra(Intent.EXTRA_SUBJECT));
		// "mogo:problem" prepares a bug report to the support address, and its body includes the
		// app version.
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("RU Meteo version: 955"));

		follow(page, "mogo:extlink:http://shop.example/weather");
		assertEquals("http://shop.example/weather", shadowOf(page).getNextStartedActivity().getDataString());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// "mogo:extlink:" opens the URL outside the app, then sets RESULT_OK and finishes the
		// page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void shareGoesThroughLauncherToTheFacebookLoginAndPost() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		OthersApps page = othersApps();
		follow(page, "mogo:share:");
		Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
		String text = page.getString(R.string.share_app) + " http://market.android.com/details?id=com.ixdalio.rumeteo";
		// The share text is the share_app string followed by the store link, and goes to Launcher
		// for confirmation.
		assertEquals(text, request.getStringExtra("text"));

		Launcher launcher = start(Launcher.class, request);
		assertEquals(text, ((TextView) find(launcher.getWindow().getDecorView(), TextView.class)).getText().toString());
		withText(launcher, R.string.ok).performClick();
		// OK in Launcher returns RESULT_OK and finishes it.
		assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
		assertTrue(launcher.isFinishing());

		shadowOf(page).receiveResult(request, shadowOf(launcher).getResultCode(), null);
		// Once the result is back, the page opens the SDK's WebDialog login, whose URL carries the
		// app's client id.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals("com.facebook.widget.WebDialog", login.getClass().getName());
		WebView oauth = (WebView) find(login.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(oauth).getLastLoadedUrl().contains("client_id=" + MeteoActivity.APP_API_ID));

		// the sign-in service answers the SDK, which hands the login to the app's listener
		Bundle session = new Bundle();
		session.putString("access_token", "token-1");
		session.putString("expires_in", "3600");
		page.onComplete(session);
		AlertDialog post = App.lastAlert();
		assertEquals(page.getString(R.string.post_fb), shadowOf(post).getTitle().toString());
		// A completed sign-in opens the post dialog titled post_fb, with the share text already in
		// its editable field.
		assertEquals(text, ((EditText) find(post.getWindow().getDecorView(), EditText.class)).getText().toString());

		page.new MyAsyncFbListener().onComplete("{\"id\":\"1\"}", null);
		assertEquals(page.getString(R.string.fb_post_ok), ShadowToast.getTextOfLatestToast());
		page.onFacebookError(new com.facebook.android.FacebookError("denied"));
		// A successful post reply toasts fb_post_ok; an SDK error toasts "facebook error:"
		// followed by its message.
		assertEquals("facebook error:denied", ShadowToast.getTextOfLatestToast());
	}

	static View find(View view, Class<?> type) {
		// A depth-first, pre-order search that can match the root itself. It returns the first
		// view of the type, or null if none is found.
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void listAppsLoadsItsPageAndOpensLinksOutside() {
		ListApps defaults = start(ListApps.class, new Intent(App.context(), ListApps.class));
		// Without a "param" extra, the page loads the default "p0=android-moreapps" list.
		assertEquals("http://apps-pages.example/multipage?p0=android-moreapps&lang=en&country=RU&app=comidmobilerumeteo&ver=955&dev=android",
				loadedUrl(defaults, R.id.webview));
		ListApps list = start(ListApps.class, new Intent(App.context(), ListApps.class).putExtra("param", " p0=android-weather "));
		// The extra is trimmed, so surrounding spaces do not reach the query.
		assertTrue(loadedUrl(list, R.id.webview).startsWith("http://apps-pages.example/multipage?p0=android-weather&lang=en"));
		WebView view = list.findViewById(R.id.webview);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mogo:extlink:http://shop.example/a"));
		assertEquals("http://shop.example/a", shadowOf(list).getNextStartedActivity().getDataString());
		assertTrue(list.isFinishing());
	}

	@Test
	public void listCitiesReturnsThePickedCity() {
		String[] cities = { "Samara", "Omsk", "Sochi" };
		ListCities list = start(ListCities.class, new Intent(App.context(), ListCities.class).putExtra("cities", cities));
		ListView view = list.getListView();
		assertEquals(3, view.getAdapter().getCount());
		assertEquals("Omsk", ((TextView) view.getAdapter().getView(1, null, view)).getText().toString());
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Picking a row returns its text as the "city" extra with RESULT_OK, and finishes the
		// list.
		assertEquals("Omsk", shadowOf(list).getResultIntent().getStringExtra("city"));
		assertTrue(list.isFinishing());

		ListCities filtered = start(ListCities.class, new Intent(App.context(), ListCities.class).putExtra("cities", cities));
		ListView typed = filtered.getListView();
		typed.setFilterText("So");
		// The list filter finishes later, so the test waits until only "Sochi" remains before
		// picking row 0.
		App.waitUntil(() -> typed.getAdapter().getCount() == 1);
		typed.performItemClick(typed.getAdapter().getView(0, null, typed), 0, 0);
		assertEquals("Sochi", shadowOf(filtered).getResultIntent().getStringExtra("city"));
	}
}
