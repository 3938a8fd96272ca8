/*
 * Robolectric tests drive the main forecast screen RUMeteo against a StandInServer, covering day
 * swipes, weather scenes, the details drawer, the landscape table, the menu and city search, the
 * rating prompt, the GPS button and the graphs link. Each test begins in setUp with the server
 * from App.freshProcess() and Kazan saved as the city. Most tests then call startLoaded to launch
 * the activity and wait until the forecast shows. Expected values come from StandInServer.day(...)
 * arrays indexed by field position, so screen text is compared with the same data the server
 * returns. tearDown winds the activity down and stops the server.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.ixdalio.rumeteo.RUMeteo;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandInServer;

/**
 * Every test here runs with NoGeocoderBackend, so any platform Geocoder lookup throws IOException.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoGeocoderBackend.class)
public class MainScreenTest {

	/**
	 * The same coordinates go to App.savedCity and to StandInServer.day, so the expected values
	 * match what the server sends for this city.
	 */
	private static final double LAT = 55.78874, LON = 49.12214;

	private StandInServer mServer;
	/**
	 * Stays null until startLoaded runs; tearDown skips it when null, and
	 * resultsArrivingAfterLeavingAreDropped nulls it after destroying it so it is not destroyed
	 * twice.
	 */
	private ActivityController<RUMeteo> mController;
	private RUMeteo mActivity;

	@Before
	public void setUp() throws Exception {
		mServer = App.freshProcess();
		App.savedCity("Kazan", LAT, LON);
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mServer.stop();
	}

	private void startLoaded() {
		mController = App.start(App.launcher());
		mActivity = mController.get();
		// Blocks until ForecastStartTest.shown reports the forecast on screen, so every assertion
		// after startLoaded reads loaded data.
		App.waitUntil(() -> ForecastStartTest.shown(mActivity));
	}

	private String text(int id) {
		return ForecastStartTest.text(mActivity, id);
	}

	private int imageOf(View parent, int id) {
		// Returns the resource id the drawable was created from, read through its shadow. The id
		// must name an ImageView whose drawable came from a resource.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A flat swipe at y=400: down, a midpoint move and up within 20 ms. fromX greater than toX
	 * swipes left. For example, fling(300, 20) touches down at 300, moves to 160 and lifts at 20.
	 */
	private void fling(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
		// Advances the main looper by two seconds of simulated time so the page change and its
		// animation finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private String dateLabel(int dayIndex) {
		LocalDate day = LocalDate.now().plusDays(dayIndex);
		// Builds the header text for the day dayIndex days from today: the full English weekday
		// name, a space, the day of the month, then ", Kazan".
		return day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + day.getDayOfMonth() + ", Kazan";
	}

	@Test
	public void flingsChangeTheDayWithinTheFiveDays() {
		startLoaded();
		fling(300, 20);
		assertEquals(dateLabel(1), text(R.id.txtDate));
		assertEquals(R.drawable.viewsel2, imageOf(mActivity.getWindow().getDecorView(), R.id.imgsel));
		assertEquals(StandInServer.day(LAT, LON, LocalDate.now().plusDays(1), 1)[25] + "°C", text(R.id.txtTempMat));
		for (int i = 0; i < 5; i++) {
			fling(300, 20);
		}
		assertEquals(dateLabel(4), text(R.id.txtDate));
		assertEquals(R.drawable.viewsel5, imageOf(mActivity.getWindow().getDecorView(), R.id.imgsel));
		fling(20, 300);
		assertEquals(dateLabel(3), text(R.id.txtDate));
		for (int i = 0; i < 5; i++) {
			fling(20, 300);
		}
		assertEquals(dateLabel(0), text(R.id.txtDate));
	}

	/** The stand-in's five days for Kazan, with the given morning and afternoon condition codes. */
	private String reply(int[][] codes) {
		// codes needs one {morning, afternoon} pair per day. Those pairs overwrite fields 3 and 4
		// of each generated day. Fields are joined by "|" and days by "$", so two days give the
		// header followed by "a|b|…$c|d|…".
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < codes.length; i++) {
			String[] day = StandInServer.day(LAT, LON, LocalDate.now().plusDays(i), i);
			day[3] = String.valueOf(codes[i][0]);
			day[4] = String.valueOf(codes[i][1]);
			days.append(i == 0 ? "" : "$").append(String.join("|", day));
		}
		return "OK§scenes§0§off§" + days;
	}

	private View scene(int id) {
		// Returns the first child of the container, which is the scene laid into it for the shown
		// period.
		return ((android.view.ViewGroup) mActivity.findViewById(id)).getChildAt(0);
	}

	@Test
	public void scenesFollowTheConditionCodes() throws Exception {
		// Day by day, the codes are (9,43), (31,20), (1,44) and (90,-99), and the flings below
		// walk through days 0 to 3. Day 4 is only filler.
		mServer.setForecastReply(reply(new int[][] { { 9, 43 }, { 31, 20 }, { 1, 44 }, { 90, -99 }, { 5, 5 } }));
		startLoaded();
		// Day 0: morning code 9 gives a rain surface, a side sun, grey clouds and a grey gradient
		// background. Afternoon code 43 gives a sun with lightning.
		View left = scene(R.id.layoutLeftAnim), right = scene(R.id.layoutRightAnim);
		assertTrue(left.findViewById(R.id.layer1) instanceof RainSurfaceView);
		assertEquals(R.drawable.soleilcote5, imageOf(left, R.id.layer2));
		assertEquals(R.drawable.cloud_a_grey, imageOf(left, R.id.layer3));
		assertEquals(R.drawable.cloud_b_grey, imageOf(left, R.id.layer4));
		assertEquals(R.drawable.gradiant_gray,
				shadowOf(mActivity.findViewById(R.id.parentlinearLayoutLeft).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.soleilcote5, imageOf(right, R.id.layer1));
		for (int layer : new int[] { R.id.layer2, R.id.layer3, R.id.layer4 }) {
			int bolt = imageOf(right, layer);
			// Each bolt layer may hold any of the three lightning drawables, so the assertion
			// accepts all of them.
			assertTrue(bolt == R.drawable.lightning_a || bolt == R.drawable.lightning_b || bolt == R.drawable.lightning_c);
		}
		assertEquals(R.drawable.cloud_b_white, imageOf(right, R.id.layer6));
		assertEquals(mActivity.getString(R.string.meteoTxt8), text(R.id.metotxtMat));
		assertEquals(mActivity.getString(R.string.meteoTxt19), text(R.id.metotxtApr));
		assertEquals(R.drawable.sy9, imageOf(mActivity.getWindow().getDecorView(), R.id.imageMat));

		fling(300, 20);
		left = scene(R.id.layoutLeftAnim);
		right = scene(R.id.layoutRightAnim);
		// Day 1, codes 31 and 20: both halves draw snow on a SnowSurfaceView.
		assertTrue(left.findViewById(R.id.layer1) instanceof SnowSurfaceView);
		assertTrue(right.findViewById(R.id.layer1) instanceof SnowSurfaceView);
		assertEquals(R.drawable.cloud_a_grey, imageOf(right, R.id.layer3));

		fling(300, 20);
		// Day 2, codes 1 and 44: a bright sun in the morning and rain in the afternoon.
		assertEquals(R.drawable.sun_bright, imageOf(scene(R.id.layoutLeftAnim), R.id.layer1));
		assertTrue(scene(R.id.layoutRightAnim).findViewById(R.id.layer1) instanceof RainSurfaceView);
		assertEquals(R.drawable.cloud_a_grey, imageOf(scene(R.id.layoutRightAnim), R.id.layer6));

		fling(300, 20);
		assertEquals(R.drawable.sy90, imageOf(mActivity.getWindow().getDecorView(), R.id.imageMat));
		assertEquals(mActivity.getString(R.string.meteoTxt22), text(R.id.metotxtMat));
		assertEquals(mActivity.getString(R.string.meteoTxt0), text(R.id.metotxtApr));
		// Afternoon code -99 leaves the first layer's ImageView with no drawable, and its text is
		// meteoTxt0.
		assertNull(((ImageView) scene(R.id.layoutRightAnim).findViewById(R.id.layer1)).getDrawable());
	}

	private static float field(Object view, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, not its superclasses, so the
		// named field must be declared there. Any numeric field is returned as a float.
		java.lang.reflect.Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(view)).floatValue();
	}

	private static void waitMoving(android.view.SurfaceView view, String layer) {
		// Polls until the named position is above zero, which shows the drawing loop has started
		// moving that layer. Reflection failures are rethrown unchecked, so the test fails on
		// them.
		App.waitUntil(() -> {
			try {
				return field(view, layer) > 0;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void rainAndSnowLayersMoveDownAndWrap() throws Exception {
		// Day 0 morning code 7 gives rain on the left and afternoon code 31 gives snow on the
		// right.
		mServer.setForecastReply(reply(new int[][] { { 7, 31 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } }));
		startLoaded();
		RainSurfaceView rain = (RainSurfaceView) scene(R.id.layoutLeftAnim).findViewById(R.id.layer1);
		// Gives the surface a 100 by 100 size so drawing starts.
		rain.surfaceChanged(rain.getHolder(), 0, 100, 100);
		waitMoving(rain, "posLayer2");
		float height = field(rain, "mHeight");
		assertTrue(height > 0);
		// Stops the drawing loop, so from here the positions change only through the update calls
		// below.
		rain.surfaceDestroyed(rain.getHolder());
		float slow = field(rain, "posLayer1"), fast = field(rain, "posLayer2");
		rain.update(10);
		// update(10) moves layer 1 by 1 and layer 2 by 2. That gives per-unit speeds of 0.1 and
		// 0.2, the same as the snow view's velocities checked below.
		assertEquals(slow + 1, field(rain, "posLayer1"), 0.001);
		assertEquals(fast + 2, field(rain, "posLayer2"), 0.001);
		// Moves layer 1 by exactly mHeight and layer 2 by twice it. If mHeight is 100,
		// update(1000) adds 100 and 200, and both positions must wrap back to exactly 0.
		rain.update(height / 0.1f);
		assertEquals(0, field(rain, "posLayer1"), 0);
		assertEquals(0, field(rain, "posLayer2"), 0);

		SnowSurfaceView snow = (SnowSurfaceView) scene(R.id.layoutRightAnim).findViewById(R.id.layer1);
		snow.surfaceChanged(snow.getHolder(), 0, 100, 100);
		waitMoving(snow, "posLayer1");
		assertEquals(0.1f, field(snow, "velocityLayer1"), 0.0001);
		assertEquals(0.2f, field(snow, "velocityLayer2"), 0.0001);
		android.graphics.Bitmap bitmap = (android.graphics.Bitmap) getObject(snow, "mBitmap1");
		assertEquals(R.drawable.snow_rain_light1_b, shadowOf(bitmap).getCreatedFromResId());
		snow.surfaceDestroyed(snow.getHolder());
		// Destroying the surface releases the layer bitmap, so the field reads null afterwards.
		assertNull(getObject(snow, "mBitmap1"));
	}

	private static Object getObject(Object view, String name) throws Exception {
		// Same reflection lookup as field, but returns the raw value for non-numeric fields such
		// as bitmaps.
		java.lang.reflect.Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	@Test
	public void drawerShowsThePeriodDetailsAndBackClosesIt() {
		startLoaded();
		String[] day = StandInServer.day(LAT, LON, LocalDate.now(), 0);
		SlidingDrawer drawer = mActivity.findViewById(R.id.slidingDrawer);
		drawer.animateOpen();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(drawer.isOpened());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The drawer opens on the period for the current hour: before 12 it shows morning (field
		// 25), before 18 afternoon (field 26), otherwise evening (field 37). At hour 15, for
		// example, field 26 is expected.
		int minField = hour < 12 ? 25 : hour < 18 ? 26 : 37;
		assertEquals(day[minField] + "°C", text(R.id.val_temp_min));

		mActivity.findViewById(R.id.imTempEvening).performClick();
		assertEquals(day[37] + "°C", text(R.id.val_temp_min));
		assertEquals(day[29] + "°C", text(R.id.val_temp_avg));
		assertEquals(day[38] + "°C", text(R.id.val_temp_max));
		assertEquals(day[36] + "°C", text(R.id.val_temp_wind));
		assertEquals(day[35] + " km/h", text(R.id.val_gust));
		assertEquals(day[41] + " %", text(R.id.val_prob_rain_summary));
		assertEquals(day[31] + " m", text(R.id.val_zeroDegree));
		assertEquals(R.drawable.btsoir3_on, imageOf(mActivity.getWindow().getDecorView(), R.id.imTempEvening));
		assertEquals(R.drawable.btmatin3_off, imageOf(mActivity.getWindow().getDecorView(), R.id.imTempMorning));

		mActivity.findViewById(R.id.imTempMorning).performClick();
		assertEquals(day[25] + "°C", text(R.id.val_temp_min));
		assertEquals(day[13] + " km/h", text(R.id.val_force_wind));
		assertEquals(day[17] + " km/h", text(R.id.val_gust));
		assertEquals(day[9] + " m", text(R.id.val_zeroDegree));
		int direction = Integer.parseInt(day[15]);
		String[] names = { "North", "North-east", "East", "South-east", "South", "South-west", "West", "North-west" };
		// Eight 45-degree sectors, with North covering above 337 or up to 22. For direction 100,
		// (100 - 23) / 45 = 1, plus 1 gives index 2, "East".
		assertEquals(names[direction > 337 || direction <= 22 ? 0 : (direction - 23) / 45 + 1], text(R.id.val_dir_wind));
		assertEquals(R.drawable.gradiant_temp_blue,
				shadowOf(mActivity.findViewById(R.id.content).getBackground()).getCreatedFromResId());

		// Back while the drawer is open must only close it; the activity must not finish.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(drawer.isOpened());
		assertFalse(mActivity.isFinishing());
	}

	private void turn(String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		// mActivity is not reassigned, so the checks after a turn read views from the same
		// activity instance.
		mController.configurationChange(new Configuration(mActivity.getResources().getConfiguration()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void landscapeShowsTheFiveDayTable() {
		startLoaded();
		turn("land");
		LocalDate today = LocalDate.now();
		// The landscape layout has no single-day header; it shows five day columns.
		assertNull(mActivity.findViewById(R.id.txtDate));
		int[] heads = { R.id.textd1, R.id.textd2, R.id.textd3, R.id.textd4, R.id.textd5 };
		int[] morning = { R.id.tmpd1_mat, R.id.tmpd2_mat, R.id.tmpd3_mat, R.id.tmpd4_mat, R.id.tmpd5_mat };
		for (int i = 0; i < 5; i++) {
			assertEquals(today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), text(heads[i]));
			assertEquals(StandInServer.day(LAT, LON, today.plusDays(i), i)[25] + "°C", text(morning[i]));
		}
		String[] last = StandInServer.day(LAT, LON, today.plusDays(4), 4);
		// In the table, the fifth day's afternoon temperature comes from field 28.
		assertEquals(last[28] + "°C", text(R.id.tmpd5_apr));
		assertFalse(text(R.id.textm_d5_apr).isEmpty());
		assertNotNull(((ImageView) mActivity.findViewById(R.id.iv_apr_d5)).getDrawable());
		assertEquals(mActivity.getString(R.string.morning), text(R.id.txtmorning));

		turn("port");
		assertEquals(dateLabel(0), text(R.id.txtDate));
	}

	@Test
	public void menuOpensCitySearchAndFetchesTheReturnedCity() {
		startLoaded();
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onPrepareOptionsMenu(menu);
		// The prepared menu has exactly two items: Menu.FIRST opens city search and Menu.FIRST + 1
		// opens a dialog.
		assertEquals(2, menu.size());
		mActivity.onOptionsItemSelected(menu.findItem(android.view.Menu.FIRST));
		Intent search = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(CitySearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("en", search.getStringExtra("lang"));

		// The result's "city" extra is "lat#lon#name#label"; the name becomes the header suffix
		// and the saved currentCity.
		Intent city = new Intent().putExtra("city", "56.01839#92.86717#Krasnoyarsk#Krasnoyarsk (Krasnoyarsk Krai)");
		shadowOf(mActivity).receiveResult(search, Activity.RESULT_OK, city);
		App.waitUntil(() -> text(R.id.txtDate).endsWith("Krasnoyarsk") && !mActivity.isProgressDialVisible());
		assertEquals(StandInServer.day(56.01839, 92.86717, LocalDate.now(), 0)[25] + "°C", text(R.id.txtTempMat));
		assertEquals("Krasnoyarsk", App.prefs().getString("currentCity", null));
		assertEquals(56.01839f, App.prefs().getFloat("curlat", 0), 0);

		// Returning the city already shown starts no new load, so no progress dialog appears.
		shadowOf(mActivity).receiveResult(search, Activity.RESULT_OK, city);
		assertFalse(mActivity.isProgressDialVisible());

		mActivity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(App.lastAlert().findViewById(R.id.layout_root));
	}

	private void click(AlertDialog dialog, int button) {
		// Idles the looper after the click so work posted by the button handler runs before the
		// caller asserts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Through the options screen: a change there makes the forecast load again. */
	private void reload() {
		// The result carries RESULT_OK and no data, and the method waits until the progress dialog
		// is gone.
		mActivity.findViewById(R.id.moreapps).performClick();
		Intent options = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());
		shadowOf(mActivity).receiveResult(options, Activity.RESULT_OK, null);
		App.waitUntil(() -> !mActivity.isProgressDialVisible());
	}

	private AlertDialog rateDialog() {
		AlertDialog dialog = App.lastAlert();
		assertEquals(mActivity.getString(R.string.rating_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void ratingPromptAfterThreeLoadsWhenTheServerAsks() {
		mServer.setRating(true);
		startLoaded();
		// With the server's rating flag on, the "nrating" counter reads 2 after the first load and
		// 3 after one reload, and no prompt shows yet. The next reload prompts.
		assertEquals(2, App.prefs().getInt("nrating", 0));
		reload();
		assertEquals(3, App.prefs().getInt("nrating", 0));
		assertNull(App.lastAlert());
		reload();
		// The neutral button resets the counter to 1. The positive and negative buttons both set
		// it to 9, and the positive one also opens the store page. At 9, a later reload leaves it
		// unchanged.
		click(rateDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, App.prefs().getInt("nrating", 0));

		App.prefs().edit().putInt("nrating", 3).commit();
		reload();
		click(rateDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(9, App.prefs().getInt("nrating", 0));
		Intent store = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("market://details?id=com.ixdalio.rumeteo", store.getDataString());

		App.prefs().edit().putInt("nrating", 3).commit();
		reload();
		click(rateDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(9, App.prefs().getInt("nrating", 0));
		reload();
		assertEquals(9, App.prefs().getInt("nrating", 0));
	}

	@Test
	public void ratingStaysOffWhenTheServerSaysOff() {
		startLoaded();
		reload();
		reload();
		// Without setRating the counter never moves from 0, whatever the number of loads.
		assertEquals(0, App.prefs().getInt("nrating", 0));
	}

	@Test
	public void gpsButtonOffersANewCityOnlyOnce() {
		// Saved cities are "lat#lon#name#label" groups joined by "#", and accepting the offer
		// appends the located city as a new group.
		String kazan = "55.78874#49.12214#Kazan#Kazan (Tatarstan)";
		App.prefs().edit().putString("savedcities", kazan).commit();
		startLoaded();
		mActivity.findViewById(R.id.btgps).performClick();
		App.locate(43.6, 39.7);
		App.waitUntil(() -> text(R.id.txtDate).endsWith("Sochi") && App.lastAlert() != null);
		AlertDialog offer = App.lastAlert();
		assertEquals("Add Sochi to your favourite cities?", shadowOf(offer).getMessage().toString());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals(kazan + "#43.59917#39.72569#Sochi#Sochi (Krasnodar Krai)", App.prefs().getString("savedcities", null));
		assertEquals("Sochi", App.prefs().getString("currentCity", null));

		mActivity.findViewById(R.id.btgps).performClick();
		// Kazan is already saved, so locating it again brings no new offer, and the last alert is
		// still the Sochi one.
		App.locate(55.8, 49.1);
		App.waitUntil(() -> text(R.id.txtDate).endsWith("Kazan") && !mActivity.isProgressDialVisible());
		assertEquals(offer, App.lastAlert());
	}

	@Test
	@Config(shadows = LocationRefused.class)
	public void gpsButtonLocatesAgainAfterARefusedRequest() {
		startLoaded();
		// LocationRefused.refused is static, so the test sets it back to false itself before the
		// second press.
		LocationRefused.refused = true;
		mActivity.findViewById(R.id.btgps).performClick();
		// A refused request must still end the progress dialog; only then does the second press
		// locate normally.
		App.waitUntil(() -> !mActivity.isProgressDialVisible());
		LocationRefused.refused = false;
		mActivity.findViewById(R.id.btgps).performClick();
		App.locate(43.6, 39.7);
		App.waitUntil(() -> text(R.id.txtDate).endsWith("Sochi"));
	}

	@Test
	public void resultsArrivingAfterLeavingAreDropped() {
		startLoaded();
		mController.pause().stop().destroy();
		mController = null;
		mActivity.notifyLoaded(false);
		mActivity.notifyEndProcess(new java.util.LinkedList<MeteoAddress>(), false);
	}

	@Test
	public void graphsLinkOpensTheGraphsOfTheDayShown() {
		startLoaded();
		fling(300, 20);
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		mActivity.getWindow().getDecorView().findViewsWithText(found, mActivity.getString(R.string.graphs), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent graphs = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(GraphicsActivity.class.getName(), graphs.getComponent().getClassName());
		// One left fling means the graphs page opens for day index 1.
		assertEquals(1, graphs.getIntExtra(GraphicsActivity.DAY_INDEX, -1));

		shadowOf(mActivity).receiveResult(graphs, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled graphs result makes the main screen show the failed_page alert.
		assertEquals(mActivity.getString(R.string.failed_page), shadowOf(App.lastAlert()).getMessage().toString());
	}
}
