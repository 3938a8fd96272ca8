/*
 * Drives the main weather screen from location to forecast to display. A location comes from the
 * saved city, from the launching Intent's data, from the city search result, or from a device fix.
 * A device fix goes through MeteoLocationProvider and then a background reverse geocode in
 * AddressProvider. Either way the coordinates reach the DataLoader singleton, and its notifyLoaded
 * callback copies the forecast list into mCurinfos. Portrait shows one day at a time as animated
 * layered scenes, with swipes changing mIdxDay and a sliding drawer giving per-period details;
 * landscape shows a five-day table. Most UI work is posted to mHandler, which onCreate must create
 * before any callback or lifecycle method uses it.
 */
package com.ixdalio.meteolib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The three interfaces form a chain: notifyLocFound receives a device location and starts an
 * address lookup, notifyEndProcess receives the addresses and starts a forecast fetch, and
 * notifyLoaded receives the forecast and builds the screen.
 */
public class MeteoActivity extends Activity implements DataLoader.IdataLoaded, MeteoLocationProvider.IMeteoLocationProvider,
		AddressProvider.AddressProviderNotifier {

	public static final boolean DEBUG = false;

	/**
	 * The period numbers that showInfoForPeriod switches on, passed by the tab listeners and the
	 * drawer.
	 */
	private static final int MORNING = 0;

	private static final int AFTERNOON = 1;

	private static final int EVENING = 2;

	/**
	 * The configuration strings below are never assigned in this class, so they must be set before
	 * the activity is created. onCreate uses PACKAGE_NAME as the name of the SharedPreferences
	 * file, and notifyEndProcess reads DEFAULT_CITY, DEFAULT_LAT and DEFAULT_LON as its fallback
	 * location.
	 */
	public static String APP_API_ID;

	public static String PACKAGE_NAME;

	public static String COUNTRY_ISO2;

	/**
	 * notifyEndProcess parses this with Float.parseFloat when automatic location finds no address,
	 * so it must hold a decimal number string; a null value there throws NullPointerException.
	 */
	public static String DEFAULT_LAT;

	public static String DEFAULT_LON;

	public static String DEFAULT_CITY;

	/**
	 * This is the fallback for mCurLang when the locale is not French, German or Italian. setAds
	 * reads 3 as English, beside 0 French, 1 Italian and 2 German.
	 */
	public static int DEFAULT_LANGUAGE = DataLoader.LANG_EN;

	public static int DEFAULT_TEMPERATURE_UNIT = DataLoader.CELSIUS_UNIT;

	public static int DEFAULT_SPEED_UNIT = DataLoader.KMH_UNIT;

	protected static String FLURRY_ID;

	protected static String PAPP;

	protected static String RATE_URL = "market://details?id=";

	protected static String MOGOENGINE_SECRETKEY = "YOUR_MOGOENGINE_SECRET_KEY";

	protected static String PACKAGE_FREE_VERSION;

	protected static String MOGOADS_URL;

	protected static String P0;

	/**
	 * When true, setAds adds no advertising layout at all.
	 */
	protected static boolean PRO_VERSION;

	/**
	 * Static, so the value is shared by every instance. onPause sets it and onStart consumes it,
	 * so a return from pause neither opens a new analytics session nor fetches the forecast again.
	 */
	private static boolean mPause;

	/**
	 * Set in onCreate from the display height and public so that other classes can read it.
	 */
	public static boolean isHiRes = false;

	/**
	 * The inner "Anim" layouts receive the scene that buildViews inflates. The parent layouts only
	 * get the same gradient background, so the colour also fills the area around the scene.
	 */
	private RelativeLayout mRelativeLayoutLeft, mRelativeLayoutRight, mParentRelativeLayoutLeft, mParentRelativeLayoutRight;
	private Calendar mCalendar;

	/**
	 * Assigned in onStart from DataLoader.getInstance(); every fetch and every preference-based
	 * coordinate read goes through it.
	 */
	private DataLoader mDataLoader;
	private String mCurCity;
	/**
	 * Holds 24 localized condition texts. They are never indexed by the raw condition code but
	 * through mStringMapTxt[code - 1].
	 */
	private String[] mTxtMeteo;

	/**
	 * Created on the UI thread in onCreate, so every Runnable posted to it runs on that thread.
	 * onDestroy sets it to null.
	 */
	private Handler mHandler;
	private MyProgressDialog mProgressDial;
	/**
	 * A single Toast that showMessage reuses, so a new message replaces the text of the one on
	 * screen instead of queuing behind it.
	 */
	private Toast mToast;

	private GestureDetector mGestureDetector;
	private LayoutInflater mInflater;
	/**
	 * These are two slide pairs. slideViews(true) plays mlanim out and then mlanim2 in, and
	 * slideViews(false) plays mranim and then mranim2. setupAnimations reloads them each time the
	 * portrait layout is built.
	 */
	private Animation mlanim, mlanim2, mranim, mranim2;
	/**
	 * Index of the day shown in portrait, from 0 to 4. notifyLoaded resets it to 0, slideViews
	 * clamps it, and showDetailedGraph passes it on.
	 */
	private int mIdxDay;
	/**
	 * Copy of DataLoader's list, taken on each successful load. It stays null until the first
	 * load, and showInfos returns early while it is null.
	 */
	private ArrayList<DataLoader.MeteoInfo> mCurinfos;

	private Random mRandom;

	private SharedPreferences mPrefs;

	private Geocoder mGeocoder;

	/**
	 * Records whether the progress dialog was last requested shown or hidden. It is updated at
	 * once, while the dialog itself is created or dismissed later on the handler, so it can be
	 * ahead of what is on screen.
	 */
	private volatile boolean mShowProgressDial;

	/**
	 * Static, and set true when the first-run help dialog is shown. It then keeps the rating
	 * counter from advancing until onDestroy clears it.
	 */
	private static boolean mFirstLaunch = false;

	/**
	 * Null until the portrait layout is built, so onKeyDown, slideViews and onConfigurationChanged
	 * all check it before use.
	 */
	private SlidingDrawer mSlidingDrawer;

	/**
	 * Language index from the locale, 0 French, 1 Italian, 2 German, otherwise DEFAULT_LANGUAGE.
	 * It goes to DataLoader.getLanguageCode for city search and reverse geocoding.
	 */
	private int mCurLang;

	/**
	 * Set by setMeteoContentView. In landscape, slideViews does nothing, and showInfos rebuilds
	 * the whole five-day table instead of one day.
	 */
	private boolean mLandscapeMode;

	// PREFERENCES

	public static final String CURCITY_PREF = "currentCity";

	/**
	 * These are menu item ids, distinct from the activity request codes 0 (graphics), 1 (city
	 * search) and 4 (options) that onActivityResult switches on.
	 */
	private final int MENU_CITIES = Menu.FIRST;
	private final int MENU_HELP = Menu.FIRST + 1;

	private static final int SHOW_GRAPHICS_REQUEST = 0;

	/**
	 * True while a device-location lookup started by onCreate or the GPS button is pending. While
	 * it is true, notifyEndProcess accepts an empty address list by falling back to the default
	 * city, and may save or offer to save the result. It is cleared only on the branch where the
	 * city changed.
	 */
	private boolean mAutoLoc = false;

	// RATING

	private final String RATING_PREF = "nrating";

	/**
	 * Mapping des pictogrammes
	 * 
	 * @param code
	 * @return
	 */
	private int getPictoImg(int code) {
		// Returns the drawable for a condition code from 1 to 57. A code without a case,
		// including 58 for missing data, returns 0, which callers skip.
		int imgId = 0;

		switch (code) {
			case 1:
				imgId = R.drawable.sy1;
				break;
			case 2:
				imgId = R.drawable.sy2;
				break;
			case 3:
				imgId = R.drawable.sy3;
				break;
			case 4:
				imgId = R.drawable.sy4;
				break;
			case 5:
				imgId = R.drawable.sy5;
				break;
			case 6:
				imgId = R.drawable.sy6;
				break;
			case 7:
				imgId = R.drawable.sy7;
				break;
			case 8:
				imgId = R.drawable.sy8;
				break;
			case 9:
				imgId = R.drawable.sy9;
				break;
			case 10:
				imgId = R.drawable.sy10;
				break;
			case 11:
				imgId = R.drawable.sy11;
				break;
			case 12:
				imgId = R.drawable.sy12;
				break;
			case 13:
				imgId = R.drawable.sy13;
				break;
			case 14:
				imgId = R.drawable.sy14;
				break;
			case 15:
				imgId = R.drawable.sy15;
				break;
			case 16:
				imgId = R.drawable.sy16;
				break;
			case 17:
				imgId = R.drawable.sy17;
				break;
			case 18:
				imgId = R.drawable.sy18;
				break;
			case 19:
				imgId = R.drawable.sy19;
				break;
			case 20:
				imgId = R.drawable.sy20;
				break;
			case 21:
				imgId = R.drawable.sy21;
				break;
			case 22:
				imgId = R.drawable.sy22;
				break;
			case 23:
				imgId = R.drawable.sy23;
				break;
			case 24:
				imgId = R.drawable.sy24;
				break;
			case 25:
				imgId = R.drawable.sy25;
				break;
			case 26:
				imgId = R.drawable.sy26;
				break;
			case 27:
				imgId = R.drawable.sy27;
				break;
			case 28:
				imgId = R.drawable.sy28;
				break;
			case 29:
				imgId = R.drawable.sy29;
				break;
			case 30:
				imgId = R.drawable.sy30;
				break;
			case 31:
				imgId = R.drawable.sy31;
				break;
			case 32:
				imgId = R.drawable.sy32;
				break;
			case 33:
				imgId = R.drawable.sy33;
				break;
			case 34:
				imgId = R.drawable.sy34;
				break;
			case 35:
				imgId = R.drawable.sy35;
				break;
			case 36:
				imgId = R.drawable.sy36;
				break;
			case 37:
				imgId = R.drawable.sy37;
				break;
			case 38:
				imgId = R.drawable.sy38;
				break;
			case 39:
				imgId = R.drawable.sy39;
				break;
			case 40:
				imgId = R.drawable.sy40;
				break;
			case 41:
				imgId = R.drawable.sy41;
				break;
			case 42:
				imgId = R.drawable.sy42;
				break;
			case 43:
				imgId = R.drawable.sy43;
				break;
			case 44:
				imgId = R.drawable.sy44;
				break;
			case 45:
				imgId = R.drawable.sy45;
				break;
			case 46:
				imgId = R.drawable.sy46;
				break;
			case 47:
				imgId = R.drawable.sy47;
				break;
			case 48:
				imgId = R.drawable.sy48;
				break;
			case 49:
				imgId = R.drawable.sy49;
				break;
			case 50:
				imgId = R.drawable.sy50;
				break;
			case 51:
				imgId = R.drawable.sy51;
				break;
			case 52:
				imgId = R.drawable.sy52;
				break;
			case 53:
				imgId = R.drawable.sy53;
				break;
			case 54:
				imgId = R.drawable.sy54;
				break;
			case 55:
				imgId = R.drawable.sy55;
				break;
			case 56:
				imgId = R.drawable.sy56;
				break;
			case 57:
				// Code 57 is the raw condition 90 renumbered by the callers to fit the 1–57 range,
				// hence the sy90 image.
				imgId = R.drawable.sy90;
				break;

		}

		return imgId;
	}

	/**
	 * Setup des vues en fonction du symbole
	 * 
	 * @param code
	 */
	private void buildViews(int code, RelativeLayout llayout, RelativeLayout pllayout, boolean left) {

		// Builds the animated scene for one half of the portrait screen. It sets the gradient on
		// both the inner and the parent layout, inflates a layered layout, adds it to llayout,
		// assigns images to its layerN views and starts their animations. The left flag swaps each
		// cloud or fog animation pair, so the morning and afternoon halves drift differently.
		// addView only appends, so the caller must empty llayout first, as showInfos does. A code
		// without a case adds nothing.
		View grp = null;

		// Most codes come in runs of three that share background and cloud images and differ only
		// in which light, medium or hard precipitation layout is inflated. Each case label matches
		// exactly one of the inner ifs, so grp is always set before addView.
		switch (code) {
			case 1:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w2layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.sun_bright);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.sun_ray);
				grp.findViewById(R.id.layer2).startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_sunray));
				break;

			case 2:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w3layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.sun_gray);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.fog);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.fog2);
				grp.findViewById(R.id.layer2).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_fog : R.anim.anim_fog2));
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_fog2 : R.anim.anim_fog));
				break;

			case 3:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w4layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.sun_bright);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.sun_ray);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_c_white);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_d_white);
				grp.findViewById(R.id.layer2).startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_sunray));
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 4:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				grp = mInflater.inflate(R.layout.w3layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.sun_small_fade);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer2).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 5:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w3layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.whitecloudsbg2);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.cloud_a_white);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_b_white);
				grp.findViewById(R.id.layer2).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 6:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				grp = mInflater.inflate(R.layout.w3layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.blackcloudsbg);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer2).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			// Rain codes 7–9 use the sun-behind-cloud image and grey clouds. Only 9 switches to
			// the grey gradient and the hard-rain layout.
			case 7:
			case 8:
			case 9:
				if (code == 7) {
					grp = mInflater.inflate(R.layout.w3layers_rain_light, null);
					llayout.setBackgroundResource(R.drawable.gradiant_blue);
					pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				}
				if (code == 8) {
					grp = mInflater.inflate(R.layout.w3layers_rain_medium, null);
					llayout.setBackgroundResource(R.drawable.gradiant_blue);
					pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				}
				if (code == 9) {
					grp = mInflater.inflate(R.layout.w3layers_rain_hard_grey, null);
					llayout.setBackgroundResource(R.drawable.gradiant_gray);
					pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.soleilcote5);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 10:
			case 11:
			case 12:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 10) {
					grp = mInflater.inflate(R.layout.w3layers_rain_light_grey, null);
				}
				if (code == 11) {
					grp = mInflater.inflate(R.layout.w3layers_rain_medium_grey, null);
				}
				if (code == 12) {
					grp = mInflater.inflate(R.layout.w3layers_rain_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudssunbackground);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 13:
			case 14:
			case 15:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 13) {
					grp = mInflater.inflate(R.layout.w3layers_rain_light_grey, null);
				}
				if (code == 14) {
					grp = mInflater.inflate(R.layout.w3layers_rain_medium_grey, null);
				}
				if (code == 15) {
					grp = mInflater.inflate(R.layout.w3layers_rain_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.whitecloudsbg2);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 16:
			case 17:
			case 18:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 16) {
					grp = mInflater.inflate(R.layout.w3layers_rain_light_grey, null);
				}
				if (code == 17) {
					grp = mInflater.inflate(R.layout.w3layers_rain_medium_grey, null);
				}
				if (code == 18) {
					grp = mInflater.inflate(R.layout.w3layers_rain_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudsbg);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 19:
			case 20:
			case 21:
				if (code == 19) {
					llayout.setBackgroundResource(R.drawable.gradiant_blue);
					pllayout.setBackgroundResource(R.drawable.gradiant_blue);
					grp = mInflater.inflate(R.layout.w3layers_snow_light, null);
				}
				if (code == 20) {
					llayout.setBackgroundResource(R.drawable.gradiant_gray);
					pllayout.setBackgroundResource(R.drawable.gradiant_gray);
					grp = mInflater.inflate(R.layout.w3layers_snow_medium_grey, null);
				}
				if (code == 21) {
					llayout.setBackgroundResource(R.drawable.gradiant_gray);
					pllayout.setBackgroundResource(R.drawable.gradiant_gray);
					grp = mInflater.inflate(R.layout.w3layers_snow_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.soleilcote5);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 22:
			case 23:
			case 24:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 22) {
					grp = mInflater.inflate(R.layout.w3layers_snow_light_grey, null);
				}
				if (code == 23) {
					grp = mInflater.inflate(R.layout.w3layers_snow_medium_grey, null);
				}
				if (code == 24) {
					grp = mInflater.inflate(R.layout.w3layers_snow_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudssunbackground);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 25:
			case 26:
			case 27:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 25) {
					grp = mInflater.inflate(R.layout.w3layers_snow_light_grey, null);
				}
				if (code == 26) {
					grp = mInflater.inflate(R.layout.w3layers_snow_medium_grey, null);
				}
				if (code == 27) {
					grp = mInflater.inflate(R.layout.w3layers_snow_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.whitecloudsbg2);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 28:
			case 29:
			case 30:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 28) {
					grp = mInflater.inflate(R.layout.w3layers_snow_light_grey, null);
				}
				if (code == 29) {
					grp = mInflater.inflate(R.layout.w3layers_snow_medium_grey, null);
				}
				if (code == 30) {
					grp = mInflater.inflate(R.layout.w3layers_snow_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudsbg);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 31:
			case 32:
			case 33:
				if (code == 31) {
					llayout.setBackgroundResource(R.drawable.gradiant_blue);
					pllayout.setBackgroundResource(R.drawable.gradiant_blue);
					grp = mInflater.inflate(R.layout.w3layers_snowrain_light, null);
				}
				if (code == 32) {
					llayout.setBackgroundResource(R.drawable.gradiant_gray);
					pllayout.setBackgroundResource(R.drawable.gradiant_gray);
					grp = mInflater.inflate(R.layout.w3layers_snowrain_medium_grey, null);
				}
				if (code == 33) {
					llayout.setBackgroundResource(R.drawable.gradiant_gray);
					pllayout.setBackgroundResource(R.drawable.gradiant_gray);
					grp = mInflater.inflate(R.layout.w3layers_snowrain_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.soleilcote5);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 34:
			case 35:
			case 36:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 34) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_light_grey, null);
				}
				if (code == 35) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_medium_grey, null);
				}
				if (code == 36) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudssunbackground);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 37:
			case 38:
			case 39:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 37) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_light_grey, null);
				}
				if (code == 38) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_medium_grey, null);
				}
				if (code == 39) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.whitecloudsbg2);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 40:
			case 41:
			case 42:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 40) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_light_grey, null);
				}
				if (code == 41) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_medium_grey, null);
				}
				if (code == 42) {
					grp = mInflater.inflate(R.layout.w3layers_snowrain_hard_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudsbg);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer4)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer4).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 43:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w6layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.soleilcote5);
				// Thunder scenes give each of three layers its own lightning bolt, with random
				// image, horizontal offset and start delay; see setLightningAnim.
				setLightningAnim((ImageView) grp.findViewById(R.id.layer2));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				((ImageView) grp.findViewById(R.id.layer5)).setImageResource(R.drawable.cloud_a_white);
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_b_white);
				grp.findViewById(R.id.layer5).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 44:
			case 45:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				if (code == 44) {
					grp = mInflater.inflate(R.layout.w6layers_rain_light, null);
				}
				if (code == 45) {
					grp = mInflater.inflate(R.layout.w6layers_rain_medium, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.soleilcote5);
				// In the rain-and-thunder layouts the image layers start one place later, at
				// layer2 through layer7, than in the plain w6layers used by codes 43, 46, 49 and
				// 52.
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer5));
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer7)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer7).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 46:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				grp = mInflater.inflate(R.layout.w6layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.blackcloudssunbackground);
				setLightningAnim((ImageView) grp.findViewById(R.id.layer2));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				((ImageView) grp.findViewById(R.id.layer5)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer5).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 47:
			case 48:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 47) {
					grp = mInflater.inflate(R.layout.w6layers_rain_light_grey, null);
				}
				if (code == 48) {
					grp = mInflater.inflate(R.layout.w6layers_rain_medium_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudssunbackground);
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer5));
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer7)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer7).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 49:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				grp = mInflater.inflate(R.layout.w6layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.whitecloudsbg2);
				setLightningAnim((ImageView) grp.findViewById(R.id.layer2));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				((ImageView) grp.findViewById(R.id.layer5)).setImageResource(R.drawable.cloud_a_white);
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_b_white);
				grp.findViewById(R.id.layer5).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 50:
			case 51:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 50) {
					grp = mInflater.inflate(R.layout.w6layers_rain_light_grey, null);
				}
				if (code == 51) {
					grp = mInflater.inflate(R.layout.w6layers_rain_medium_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.whitecloudsbg2);
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer5));
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_a_grey);
				((ImageView) grp.findViewById(R.id.layer7)).setImageResource(R.drawable.cloud_b_grey);
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer7).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 52:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				grp = mInflater.inflate(R.layout.w6layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.blackcloudsbg);
				setLightningAnim((ImageView) grp.findViewById(R.id.layer2));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				((ImageView) grp.findViewById(R.id.layer5)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer5).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 53:
			case 54:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				if (code == 53) {
					grp = mInflater.inflate(R.layout.w6layers_rain_light_grey, null);
				}
				if (code == 54) {
					grp = mInflater.inflate(R.layout.w6layers_rain_medium_grey, null);
				}
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.blackcloudsbg);
				setLightningAnim((ImageView) grp.findViewById(R.id.layer3));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer4));
				setLightningAnim((ImageView) grp.findViewById(R.id.layer5));
				((ImageView) grp.findViewById(R.id.layer6)).setImageResource(R.drawable.cloud_a_dark);
				((ImageView) grp.findViewById(R.id.layer7)).setImageResource(R.drawable.cloud_b_dark);
				grp.findViewById(R.id.layer6).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				grp.findViewById(R.id.layer7).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud2 : R.anim.anim_cloud));
				break;

			case 55:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w3layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.sun_bright);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.sun_ray);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_c_white);
				grp.findViewById(R.id.layer2).startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_sunray));
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				break;

			case 56:
				llayout.setBackgroundResource(R.drawable.gradiant_gray);
				pllayout.setBackgroundResource(R.drawable.gradiant_gray);
				grp = mInflater.inflate(R.layout.w3layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.sun_gray);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.fog);
				grp.findViewById(R.id.layer2).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_fog : R.anim.anim_fog2));
				break;

			case 57:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w3layers, null);
				llayout.addView(grp);
				((ImageView) grp.findViewById(R.id.layer1)).setImageResource(R.drawable.sun_bright);
				((ImageView) grp.findViewById(R.id.layer2)).setImageResource(R.drawable.sun_ray);
				((ImageView) grp.findViewById(R.id.layer3)).setImageResource(R.drawable.cloud_c_white);
				grp.findViewById(R.id.layer2).startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_sunray));
				grp.findViewById(R.id.layer3).startAnimation(
						AnimationUtils.loadAnimation(this, left ? R.anim.anim_cloud : R.anim.anim_cloud2));
				break;
			// Code 58 is the renumbered -99 for missing data. It shows the blue background and an
			// empty two-layer layout with no images.
			case 58:
				llayout.setBackgroundResource(R.drawable.gradiant_blue);
				pllayout.setBackgroundResource(R.drawable.gradiant_blue);
				grp = mInflater.inflate(R.layout.w2layers, null);
				llayout.addView(grp);
				break;
		}
	}

	// Maps a condition code (1-based) to an index in mTxtMeteo
	private int mStringMapTxt[] = new int[] { 1, 2, 3, 4, 5, 5, 6, 7, 8, 6, 7, 8, 9, 10, 11, 12, 10, 11, 13, 13, 13, 14, 15, 15, 14, 16, 15, 14, 16, 17, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 19, 19, 19, 19, 19, 20, 19, 19, 21, 19, 19, 20, 22, 23, 22, 0 };

	/**
	 * Opens the URL in another app as a new task, then finishes this activity. setAds uses it for
	 * links that leave the ad WebView.
	 */
	public void exitAndOpenUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(url));
		startActivity(i);
		finish();
	}

	/**
	 * The options screen uses request code 4. On RESULT_OK, onActivityResult re-reads units and
	 * fetches again for the stored coordinates.
	 */
	public void startActivityOptions() {
		Intent i = new Intent(getApplicationContext(), OptionsActivity.class);
		startActivityForResult(i, 4);
	}

	public MeteoActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences file has to be opened before anything else, because the saved-city check
		// below and every later fetch read from it.
		super.onCreate(savedInstanceState);

		mPrefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);

		// Portrait stays locked while there is no data to show; notifyLoaded releases the lock
		// after the first successful load.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The format request is best effort: any exception is ignored and the window keeps its
		// default pixel format.
		try {
			getWindow().setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {

		}

		// This loading layout stays until setMeteoContentView replaces it once a forecast has
		// arrived.
		setContentView(R.layout.main_loading);

		// The Geocoder is created once here and then used off the UI thread by
		// AddressProvider.searchAddress in notifyLocFound.
		mGeocoder = new Geocoder(this);

		mCalendar = Calendar.getInstance();

		mHandler = new Handler();

		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		mRandom = new Random();

		mPause = false;

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// mScrollHandler is a field initializer, so it already exists when onCreate runs;
		// dispatchTouchEvent feeds this detector every touch.
		mGestureDetector = new GestureDetector(mScrollHandler);

		// The saved value can be null or the literal text "null", and both are treated as no saved
		// city.
		String currentCity = mPrefs.getString(CURCITY_PREF, null);

		// This runs before the location request so that mCurLang is set by the time notifyLocFound
		// passes it to the address lookup.
		setupLangFromLocale();

		if (currentCity == null || currentCity.equals("null")) {
			setShowProgressDial(true);

			mAutoLoc = true;

			// The request id 2 is the only id notifyLocFound acts on. The progress dialog opened
			// just above stays up until notifyEndProcess or notifyLoaded closes it.
			MeteoLocationProvider.getInstance(this, this, 2);

		}

		// The array has indices 0 to 23, which covers every value stored in mStringMapTxt, since
		// the largest is 23.
		mTxtMeteo = new String[24];

		// STRINGS cond.. Meteo

		mTxtMeteo[0] = getString(R.string.meteoTxt0);
		mTxtMeteo[1] = getString(R.string.meteoTxt1);
		mTxtMeteo[2] = getString(R.string.meteoTxt2);
		mTxtMeteo[3] = getString(R.string.meteoTxt3);
		mTxtMeteo[4] = getString(R.string.meteoTxt4);
		mTxtMeteo[5] = getString(R.string.meteoTxt5);
		mTxtMeteo[6] = getString(R.string.meteoTxt6);
		mTxtMeteo[7] = getString(R.string.meteoTxt7);
		mTxtMeteo[8] = getString(R.string.meteoTxt8);
		mTxtMeteo[9] = getString(R.string.meteoTxt9);
		mTxtMeteo[10] = getString(R.string.meteoTxt10);
		mTxtMeteo[11] = getString(R.string.meteoTxt11);
		mTxtMeteo[12] = getString(R.string.meteoTxt12);
		mTxtMeteo[13] = getString(R.string.meteoTxt13);
		mTxtMeteo[14] = getString(R.string.meteoTxt14);
		mTxtMeteo[15] = getString(R.string.meteoTxt15);
		mTxtMeteo[16] = getString(R.string.meteoTxt16);
		mTxtMeteo[17] = getString(R.string.meteoTxt17);
		mTxtMeteo[18] = getString(R.string.meteoTxt18);
		mTxtMeteo[19] = getString(R.string.meteoTxt19);
		mTxtMeteo[20] = getString(R.string.meteoTxt20);
		mTxtMeteo[21] = getString(R.string.meteoTxt21);
		mTxtMeteo[22] = getString(R.string.meteoTxt22);
		mTxtMeteo[23] = getString(R.string.meteoTxt23);

		// check screen resolution

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// For example, a 960-pixel-high display sets isHiRes true and an 800-pixel one sets it
		// false.
		if (dm.heightPixels > 900) {
			isHiRes = true;
		} else {
			isHiRes = false;
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// When the activity returns from onPause the flag is just cleared, and no new session or
		// fetch happens. Every other start configures DataLoader and fetches.
		if (mPause == true) {
			mPause = false;
		} else {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_ID);

			// The country and the localized speed-unit labels are given to DataLoader before any
			// fetch it makes.
			mDataLoader = DataLoader.getInstance();
			mDataLoader.setCountryISO2(COUNTRY_ISO2);

			mDataLoader.setSpeedTranslation(getString(R.string.option_kmh), getString(R.string.option_mph), getString(R.string.option_ms));

			String currentCity = mPrefs.getString(CURCITY_PREF, null);

			// On first run there is no saved city, so nothing is fetched here; the location chain
			// started in onCreate fetches later.
			if (currentCity != null && !currentCity.equals("null")) {

				setShowProgressDial(true);

				// When the launching Intent carries data, its last path segment is read as
				// "lat#lon#city". For example "46.5#6.6#Town" gives lat 46.5, lon 6.6 and mCurCity
				// "Town". A malformed segment is printed by the catch, nothing is fetched and the
				// progress dialog is closed again.
				Uri data = getIntent().getData();

				if (data != null && !data.equals("null")) {
					try {
						String[] tmp = data.getLastPathSegment()
											.split("#");

						final float lat = Float.parseFloat(tmp[0]);
						final float lon = Float.parseFloat(tmp[1]);

						mCurCity = tmp[2];

						mDataLoader.setUnitsFromPreferences(mPrefs);

						mDataLoader.fetchData(this, mPrefs, lat, lon);

					} catch (Exception e) {
						e.printStackTrace();
						setShowProgressDial(false);
					}

				} else {

					// With no Intent data, the saved city name is shown and its coordinates are
					// read back through DataLoader.
					mCurCity = currentCity;

					final float lat = mDataLoader.getLatitudeFromPreferences(mPrefs);
					final float lon = mDataLoader.getLongitudeFromPreferences(mPrefs);

					mDataLoader.setUnitsFromPreferences(mPrefs);

					mDataLoader.fetchData(this, mPrefs, lat, lon);

				}

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mPause = true;

	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the FlurryAgent session that onStart opened with FLURRY_ID.
		FlurryAgent.onEndSession(this);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// setShowProgressDial(false) posts its dismissal to mHandler before mHandler is set to
		// null below, so the order of these steps matters. That dismissal runs after
		// mProgressDial is cleared, so a dialog still shown is dismissed here.
		MeteoLocationProvider.clean();

		setShowProgressDial(false);

		if (mProgressDial != null)
			mProgressDial.dismiss();
		mProgressDial = null;
		mHandler = null;
		mCurinfos = null;
		mTxtMeteo = null;
		mCurCity = null;
		mCalendar = null;
		mRandom = null;

		// mFirstLaunch is static, so it is reset here to let the next instance run the rating
		// logic.
		mFirstLaunch = false;
	}

	private void logPreferences() {
		// Logs every stored preference with the class of its value at verbose level.
		Map<String, ?> preferencesMap = mPrefs.getAll();
		Set<String> keys = preferencesMap.keySet();

		for (String key : keys) {
			Log.v("MeteoActivity", "logPreferences: " + key + "=" + preferencesMap.get(key) + " (" + preferencesMap.get(key)
																													.getClass() + ")");
		}
	}

	private void setupLangFromLocale() {

		// The lowercased locale string is matched by language prefix. "fr_ch" becomes 0, while a
		// bare "fr" without a country does not match "fr_" and keeps DEFAULT_LANGUAGE.
		String locale = getResources().getConfiguration().locale.toString()
																.toLowerCase();

		mCurLang = DEFAULT_LANGUAGE;

		if (locale.startsWith("fr_")) {
			mCurLang = DataLoader.LANG_FR;
		}

		if (locale.startsWith("de_")) {
			mCurLang = DataLoader.LANG_DE;
		}

		if (locale.startsWith("it_")) {
			mCurLang = DataLoader.LANG_IT;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every showing, and clearing it first keeps the two items from
		// being added again each time.
		menu.clear();
		menu.add(Menu.NONE, MENU_CITIES, 0, R.string.cities)
			.setIcon(R.drawable.menu_cityslct);
		menu.add(Menu.NONE, MENU_HELP, 0, R.string.help)
			.setIcon(R.drawable.menu_help);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

			case MENU_CITIES:
				Intent it = new Intent(this, CitySearchActivity.class);
				// The city search receives DataLoader's code for the current language, and its
				// result comes back to onActivityResult as request 1.
				it.putExtra("lang", mDataLoader.getLanguageCode(mCurLang));

				startActivityForResult(it, 1);

				break;

			case MENU_HELP:
				showHelpDial();
				break;

			default:
				result = false;
				break;
		}

		return result;
	}

	/**
	 * The dialog work is posted to mHandler, so this can be called from notifyLoaded or from a
	 * menu selection alike. The OK button cancels the dialog.
	 */
	private void showHelpDial() {
		// Show help dial
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));

				AlertDialog.Builder builder = new AlertDialog.Builder(MeteoActivity.this);

				builder.setView(layout);
				final AlertDialog alertDialog = builder.create();

				alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						alertDialog.cancel();
					}
				});

				alertDialog.show();

			}
		});
	}

	/*******************************************************************************************
	 ****************************************** GESTURES ***************************************
	 ***************************************************************************************/

	final GestureDetector.SimpleOnGestureListener mScrollHandler = new GestureDetector.SimpleOnGestureListener() {
		// A horizontal fling faster than 200 px/s changes the day. A negative velocity means the
		// finger moved left and shows the next day through slideViews(false); a positive one shows
		// the previous day. The checks at 4 and 0 avoid starting an animation at either end.
		// Returning false leaves the event unconsumed.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			if (velocityX < -200) {
				if (mIdxDay != 4) {
					slideViews(false);
				}
			} else if (velocityX > 200) {
				if (mIdxDay != 0) {
					slideViews(true);
				}
			}
			return false;
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event first goes through normal dispatch, so child views still get their touches.
		// The detector then sees the same event, so a fling is recognized even over a view that
		// consumed it.
		super.dispatchTouchEvent(ev);
		return mGestureDetector == null ? false : mGestureDetector.onTouchEvent(ev);
	}

	/**
	 * Back closes an open drawer instead of leaving the activity; any other key, or back with the
	 * drawer closed, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mSlidingDrawer != null) && mSlidingDrawer.isOpened()) {
			mSlidingDrawer.animateClose();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Replaces the whole content view for the given orientation, posted to mHandler. The body sits
	 * in a try whose catch does nothing, so any exception while building leaves whatever was built
	 * so far on screen.
	 */
	private void setMeteoContentView(final boolean landscape) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (landscape == true) {

						mLandscapeMode = true;

						setContentView(R.layout.landscape_layout);
						TextView lab1 = (TextView) findViewById(R.id.txtmorning);
						TextView lab2 = (TextView) findViewById(R.id.txtafternoon);

						lab1.setText(R.string.morning);
						lab2.setText(R.string.afternoon);

						// rot90 turns the morning and afternoon labels sideways, and fill-after
						// keeps them rotated after the animation ends.
						Animation ranim = AnimationUtils.loadAnimation(MeteoActivity.this, R.anim.rot90);
						ranim.setFillAfter(true);
						ranim.setFillBefore(true);

						lab1.startAnimation(ranim);
						lab2.startAnimation(ranim);

						LinearLayout ll1 = (LinearLayout) findViewById(R.id.LinearLayoutMain1);

						ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) ll1.getLayoutParams();

						// measure(0, 0) asks for the natural size, so the label's height is known
						// before layout. That height is used as the left margin of the table,
						// because the rotated label takes that much horizontal space.
						lab1.measure(0, 0);
						lpt.setMargins(lab1.getMeasuredHeight(), 0, 0, 0);
						ll1.setLayoutParams(lpt);

						// Set calendar of days infos

						Calendar cal = mDataLoader.getCalender1stDay();

						// The five column headers start at the weekday of the first forecast day
						// and wrap around. day1 to day7 run Sunday to Saturday, so a Thursday
						// start gives day5, day6, day7, day1, day2.
						switch (cal.get(Calendar.DAY_OF_WEEK)) {
							case Calendar.SUNDAY:
								((TextView) findViewById(R.id.textd1)).setText(R.string.day1);
								((TextView) findViewById(R.id.textd2)).setText(R.string.day2);
								((TextView) findViewById(R.id.textd3)).setText(R.string.day3);
								((TextView) findViewById(R.id.textd4)).setText(R.string.day4);
								((TextView) findViewById(R.id.textd5)).setText(R.string.day5);
								break;
							case Calendar.MONDAY:
								((TextView) findViewById(R.id.textd1)).setText(R.string.day2);
								((TextView) findViewById(R.id.textd2)).setText(R.string.day3);
								((TextView) findViewById(R.id.textd3)).setText(R.string.day4);
								((TextView) findViewById(R.id.textd4)).setText(R.string.day5);
								((TextView) findViewById(R.id.textd5)).setText(R.string.day6);
								break;
							case Calendar.TUESDAY:
								((TextView) findViewById(R.id.textd1)).setText(R.string.day3);
								((TextView) findViewById(R.id.textd2)).setText(R.string.day4);
								((TextView) findViewById(R.id.textd3)).setText(R.string.day5);
								((TextView) findViewById(R.id.textd4)).setText(R.string.day6);
								((TextView) findViewById(R.id.textd5)).setText(R.string.day7);
								break;
							case Calendar.WEDNESDAY:
								((TextView) findViewById(R.id.textd1)).setText(R.string.day4);
								((TextView) findViewById(R.id.textd2)).setText(R.string.day5);
								((TextView) findViewById(R.id.textd3)).setText(R.string.day6);
								((TextView) findViewById(R.id.textd4)).setText(R.string.day7);
								((TextView) findViewById(R.id.textd5)).setText(R.string.day1);
								break;
							case Calendar.THURSDAY:
								((TextView) findViewById(R.id.textd1)).setText(R.string.day5);
								((TextView) findViewById(R.id.textd2)).setText(R.string.day6);
								((TextView) findViewById(R.id.textd3)).setText(R.string.day7);
								((TextView) findViewById(R.id.textd4)).setText(R.string.day1);
								((TextView) findViewById(R.id.textd5)).setText(R.string.day2);
								break;
							case Calendar.FRIDAY:
								((TextView) findViewById(R.id.textd1)).setText(R.string.day6);
								((TextView) findViewById(R.id.textd2)).setText(R.string.day7);
								((TextView) findViewById(R.id.textd3)).setText(R.string.day1);
								((TextView) findViewById(R.id.textd4)).setText(R.string.day2);
								((TextView) findViewById(R.id.textd5)).setText(R.string.day3);
								break;
							case Calendar.SATURDAY:
								((TextView) findViewById(R.id.textd1)).setText(R.string.day7);
								((TextView) findViewById(R.id.textd2)).setText(R.string.day1);
								((TextView) findViewById(R.id.textd3)).setText(R.string.day2);
								((TextView) findViewById(R.id.textd4)).setText(R.string.day3);
								((TextView) findViewById(R.id.textd5)).setText(R.string.day4);
								break;
						}

						// One row per day, with columns for morning temperature, morning text,
						// afternoon temperature, afternoon text, morning icon and afternoon icon.
						int[][] listViewID = new int[5][6];
						listViewID[0][0] = R.id.tmpd1_mat;
						listViewID[0][1] = R.id.textm_d1_mat;
						listViewID[0][2] = R.id.tmpd1_apr;
						listViewID[0][3] = R.id.textm_d1_apr;
						listViewID[0][4] = R.id.iv_mat_d1;
						listViewID[0][5] = R.id.iv_apr_d1;

						listViewID[1][0] = R.id.tmpd2_mat;
						listViewID[1][1] = R.id.textm_d2_mat;
						listViewID[1][2] = R.id.tmpd2_apr;
						listViewID[1][3] = R.id.textm_d2_apr;
						listViewID[1][4] = R.id.iv_mat_d2;
						listViewID[1][5] = R.id.iv_apr_d2;

						listViewID[2][0] = R.id.tmpd3_mat;
						listViewID[2][1] = R.id.textm_d3_mat;
						listViewID[2][2] = R.id.tmpd3_apr;
						listViewID[2][3] = R.id.textm_d3_apr;
						listViewID[2][4] = R.id.iv_mat_d3;
						listViewID[2][5] = R.id.iv_apr_d3;

						listViewID[3][0] = R.id.tmpd4_mat;
						listViewID[3][1] = R.id.textm_d4_mat;
						listViewID[3][2] = R.id.tmpd4_apr;
						listViewID[3][3] = R.id.textm_d4_apr;
						listViewID[3][4] = R.id.iv_mat_d4;
						listViewID[3][5] = R.id.iv_apr_d4;

						listViewID[4][0] = R.id.tmpd5_mat;
						listViewID[4][1] = R.id.textm_d5_mat;
						listViewID[4][2] = R.id.tmpd5_apr;
						listViewID[4][3] = R.id.textm_d5_apr;
						listViewID[4][4] = R.id.iv_mat_d5;
						listViewID[4][5] = R.id.iv_apr_d5;

						for (int i = 0; i < 5; i++) {

							// mCurinfos needs at least five entries here. With fewer, get throws,
							// the surrounding catch swallows it, and the table stays partly
							// filled.
							DataLoader.MeteoInfo meteoInfo = mCurinfos.get(i);

							// Fields 3 and 4 are the morning and afternoon condition codes. The
							// raw 90 is renumbered 57 and -99 becomes 58, which makes code - 1 a
							// valid index into the 58-entry mStringMapTxt. For example 90 becomes
							// 57, mStringMapTxt[56] is 22, so the text is mTxtMeteo[22]; -99
							// becomes 58, mStringMapTxt[57] is 0, so the text is mTxtMeteo[0].
							int cmat = Integer.parseInt(meteoInfo.getInfo(DataLoader.MeteoInfo_codeMeteoMat));
							int capr = Integer.parseInt(meteoInfo.getInfo(DataLoader.MeteoInfo_codeMeteoApr));

							if (cmat == 90) {
								cmat = 57;
							}

							if (cmat == -99) {
								cmat = 58;
							}

							if (capr == 90) {
								capr = 57;
							}

							if (capr == -99) {
								capr = 58;
							}

							((TextView) findViewById(listViewID[i][0])).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMinMat));
							((TextView) findViewById(listViewID[i][1])).setText(mTxtMeteo[mStringMapTxt[cmat - 1]]);
							((TextView) findViewById(listViewID[i][2])).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMaxApr));
							((TextView) findViewById(listViewID[i][3])).setText(mTxtMeteo[mStringMapTxt[capr - 1]]);

							// The temperatures set just above are field 25, the morning minimum in
							// showInfoTempMorning, and field 28, the afternoon maximum in
							// showInfoTempAfternoon.
							int sym = getPictoImg(cmat);
							if (sym > 0) {
								((ImageView) findViewById(listViewID[i][4])).setImageResource(sym);
							}

							int sya = getPictoImg(capr);
							if (sya > 0) {
								((ImageView) findViewById(listViewID[i][5])).setImageResource(sya);
							}

						}

					} // LANDSCAPE

					else // PORTRAIT
					{

						// The portrait build order matters. The four scene layouts must be looked
						// up before showInfos and fadeInMeteoInfos use them, and the drawer must
						// exist before slideViews and onKeyDown consult it.
						mLandscapeMode = false;

						setContentView(R.layout.main);

						mParentRelativeLayoutLeft = (RelativeLayout) findViewById(R.id.parentlinearLayoutLeft);
						mParentRelativeLayoutRight = (RelativeLayout) findViewById(R.id.parentlinearLayoutRight);
						mRelativeLayoutLeft = (RelativeLayout) findViewById(R.id.layoutLeftAnim);
						mRelativeLayoutRight = (RelativeLayout) findViewById(R.id.layoutRightAnim);

						setupAnimations();

						setupTabListeners();

						setupSlidingDrawer();

						// The advertising type comes from DataLoader.getPubId(); see setAds.
						setAds(mDataLoader.getPubId());

						ImageView iv = (ImageView) findViewById(R.id.btcities);
						iv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Intent it = new Intent(MeteoActivity.this, CitySearchActivity.class);

								it.putExtra("lang", mDataLoader.getLanguageCode(mCurLang));

								startActivityForResult(it, 1);
							}

						});

						ImageView moreapps = (ImageView) findViewById(R.id.moreapps);
						moreapps.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FlurryAgent.onEvent("OPTIONS");
								startActivityOptions();
							}
						});

						// The GPS button repeats the first-run path: progress dialog, mAutoLoc
						// set, and location request 2.
						ImageView ivgps = (ImageView) findViewById(R.id.btgps);
						ivgps.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								setShowProgressDial(true);
								mAutoLoc = true;
								MeteoLocationProvider.getInstance(MeteoActivity.this, MeteoActivity.this, 2);

							}
						});

						// This already runs on the handler, so the Runnable that showInfos posts
						// at the front of the queue runs right after this one finishes.
						// fadeInMeteoInfos makes the scene layouts visible now, and the scenes are
						// filled in just after.
						showInfos();
						fadeInMeteoInfos();

					}
				} catch (Exception e) {

				}

			}
		});

	}

	private void setupAnimations() {
		mlanim = AnimationUtils.loadAnimation(MeteoActivity.this, R.anim.slideleft);
		mlanim2 = AnimationUtils.loadAnimation(MeteoActivity.this, R.anim.slideright_out);
		mranim = AnimationUtils.loadAnimation(MeteoActivity.this, R.anim.slideright);
		mranim2 = AnimationUtils.loadAnimation(MeteoActivity.this, R.anim.slideleft_out);
	}

	/**
	 * Each tab shows its period with a fade of the detail pane. The drawer's scroll listener calls
	 * the same method without the fade.
	 */
	private void setupTabListeners() {
		final ImageView imTempMorning = (ImageView) findViewById(R.id.imTempMorning);
		final ImageView imTempAfternoon = (ImageView) findViewById(R.id.imTempAfternoon);
		final ImageView imTempEvening = (ImageView) findViewById(R.id.imTempEvening);

		imTempMorning.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoForPeriod(MORNING, true);
			}
		});

		imTempAfternoon.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoForPeriod(AFTERNOON, true);
			}
		});

		imTempEvening.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoForPeriod(EVENING, true);
			}
		});
	}

	/**
	 * The day selector image is hidden while the drawer is open and shown again when it closes.
	 */
	private void setupSlidingDrawer() {
		final ImageView imgMulti = (ImageView) findViewById(R.id.imgsel);
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				imgMulti.setVisibility(View.INVISIBLE);
			}
		});
		mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				imgMulti.setVisibility(View.VISIBLE);
			}
		});
		mSlidingDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
			@Override
			public void onScrollStarted() {
				// Only when opening, not when closing, the drawer preselects a period from the
				// current hour. Before 12 it shows morning, before 18 afternoon, and otherwise
				// evening, so 14:30 (hour 14) shows afternoon. The data shown is for the current
				// mIdxDay.
				if (!mSlidingDrawer.isOpened()) {
					int hour = Calendar.getInstance()
										.get(Calendar.HOUR_OF_DAY);

					if (hour < 12) {
						showInfoForPeriod(MORNING, false);
					} else if (hour < 18) {
						showInfoForPeriod(AFTERNOON, false);
					} else {
						showInfoForPeriod(EVENING, false);
					}
				}
			}

			@Override
			public void onScrollEnded() {
				// do nothing
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The drawer is hidden and closed before the layout is replaced, so it is not left open
		// across the rebuild.
		if (mSlidingDrawer != null) {
			mSlidingDrawer.setVisibility(View.INVISIBLE);
			mSlidingDrawer.close();
		}

		super.onConfigurationChanged(newConfig);

		// Only landscape and portrait rebuild the layout; any other orientation value leaves the
		// current view as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setMeteoContentView(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setMeteoContentView(false);
		}
	}

	/**
	 * The dialog is posted to mHandler, so any thread may call this. The OK listener is empty
	 * because pressing the button already dismisses the dialog.
	 */
	public void showAlert(final String title, final String mess) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				AlertDialog ad = new AlertDialog.Builder(MeteoActivity.this).setTitle(title)
																			.setIcon(R.drawable.icon)
																			.setMessage(mess)
																			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int whichButton) {
																				}
																			})
																			.create();
				ad.show();
			}
		});

	}

	public void showMessage(final String mess) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mToast.setText(mess);
				mToast.show();
			}
		});
	}

	/**
	 * Moves one day back when left is true and one day forward otherwise. It does nothing in
	 * landscape or while the drawer is open or moving. The day panel first slides out; when that
	 * ends, showInfos swaps the content while it is off screen, the second animation slides it
	 * back in, and at its end the scenes fade in. Listeners are set anew on every call and replace
	 * the previous ones.
	 */
	private void slideViews(boolean left) {

		if (mLandscapeMode) {
			return;
		}

		if (mSlidingDrawer != null) {
			if (mSlidingDrawer.isOpened() || mSlidingDrawer.isMoving()) {
				return;
			}
		}

		if (left) {
			mIdxDay--;
		} else {
			mIdxDay++;
		}

		// The index is clamped to the five days, so a forward swipe on day 4 gives 5, which is
		// clamped back to 4.
		if (mIdxDay < 0) {
			mIdxDay = 0;
		}

		if (mIdxDay > 4) {
			mIdxDay = 4;
		}

		final LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutInfoMain);

		// The animated scenes stay hidden during the slide, and fadeInMeteoInfos shows them again
		// when the slide ends.
		mRelativeLayoutLeft.setVisibility(View.GONE);
		mRelativeLayoutRight.setVisibility(View.GONE);

		if (left) {
			mlanim.reset();
			mlanim2.reset();
			mlanim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The inner listener is attached only when the first animation ends, so the
					// fade-in follows the second animation and not the first.
					mlanim2.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							fadeInMeteoInfos();
						}
					});
					showInfos();
					ll.startAnimation(mlanim2);
				}
			});
			ll.startAnimation(mlanim);
		} else {
			mranim.reset();
			mranim2.reset();
			mranim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mranim2.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							fadeInMeteoInfos();
						}
					});
					showInfos();
					ll.startAnimation(mranim2);
				}
			});
			ll.startAnimation(mranim);
		}
	}

	/**
	 * A single Animation instance drives both halves, so they fade in together. The catch covers
	 * calls made before the portrait views exist, when the layout fields are still null.
	 */
	private void fadeInMeteoInfos() {

		try {

			Animation animfadein = AnimationUtils.loadAnimation(MeteoActivity.this, R.anim.fadeinmeteo);

			mRelativeLayoutLeft.setVisibility(View.VISIBLE);
			mRelativeLayoutRight.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.LinearLayoutInfoMain)).setVisibility(View.VISIBLE);

			mRelativeLayoutLeft.startAnimation(animfadein);
			mRelativeLayoutRight.startAnimation(animfadein);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws the day at mIdxDay and does nothing before the first load. In landscape it rebuilds
	 * the whole table. In portrait it posts to the front of the handler queue so the new day is
	 * drawn before other pending UI work, using the MeteoInfo captured at call time.
	 */
	private void showInfos() {

		if (mCurinfos == null || mIdxDay >= mCurinfos.size()) {
			return;
		}

		if (mLandscapeMode) {
			setMeteoContentView(true);
		} else {
			final DataLoader.MeteoInfo meteoInfo = mCurinfos.get(mIdxDay);

			mHandler.postAtFrontOfQueue(new Runnable() {

				@Override
				public void run() {
					// The previous scenes are removed first, because buildViews only appends its
					// inflated layout.
					mRelativeLayoutLeft.removeAllViewsInLayout();
					mRelativeLayoutRight.removeAllViewsInLayout();

					// This applies the same 90 to 57 and -99 to 58 renumbering as the landscape
					// table, so buildViews, mStringMapTxt and getPictoImg get codes from 1 to 58.
					int cmat = Integer.parseInt(meteoInfo.getInfo(DataLoader.MeteoInfo_codeMeteoMat));
					int capr = Integer.parseInt(meteoInfo.getInfo(DataLoader.MeteoInfo_codeMeteoApr));

					if (cmat == 90) {
						cmat = 57;
					}

					if (cmat == -99) {
						cmat = 58;
					}

					if (capr == 90) {
						capr = 57;
					}

					if (capr == -99) {
						capr = 58;
					}

					buildViews(cmat, mRelativeLayoutLeft, mParentRelativeLayoutLeft, true);
					buildViews(capr, mRelativeLayoutRight, mParentRelativeLayoutRight, false);

					((TextView) findViewById(R.id.txtMat)).setText(R.string.morning);
					((TextView) findViewById(R.id.txtTempMat)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMinMat));

					((TextView) findViewById(R.id.metotxtMat)).setText(mTxtMeteo[mStringMapTxt[cmat - 1]]);

					((TextView) findViewById(R.id.txtApr)).setText(R.string.afternoon);
					((TextView) findViewById(R.id.txtTempApr)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMaxApr));

					((TextView) findViewById(R.id.metotxtApr)).setText(mTxtMeteo[mStringMapTxt[capr - 1]]);

					int sym = getPictoImg(cmat);
					if (sym > 0) {
						((ImageView) findViewById(R.id.imageMat)).setImageResource(sym);
					}

					int sya = getPictoImg(capr);
					if (sya > 0) {
						((ImageView) findViewById(R.id.imageApr)).setImageResource(sya);
					}

					// Date is formatted as yyyyMMdd
					String date = meteoInfo.getInfo(DataLoader.MeteoInfo_date);
					// Field 0 holds the date as yyyyMMdd. Characters 0–3 are the year, 4–5 the
					// month and the rest the day.
					int year = Integer.parseInt(date.substring(0, 4));
					int month = Integer.parseInt(date.substring(4, 6));
					int day = Integer.parseInt(date.substring(6));

					// mCalendar is reused between calls. Calendar months start at 0, hence month -
					// 1, and only the weekday is read back from it.
					mCalendar.set(Calendar.YEAR, year);
					mCalendar.set(Calendar.MONTH, month - 1);
					mCalendar.set(Calendar.DAY_OF_MONTH, day);

					TextView tvdate = (TextView) findViewById(R.id.txtDate);

					String dateStr = "";

					switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {
						case Calendar.SUNDAY:
							dateStr = getString(R.string.day1);
							break;
						case Calendar.MONDAY:
							dateStr = getString(R.string.day2);
							break;
						case Calendar.TUESDAY:
							dateStr = getString(R.string.day3);
							break;
						case Calendar.WEDNESDAY:
							dateStr = getString(R.string.day4);
							break;
						case Calendar.THURSDAY:
							dateStr = getString(R.string.day5);
							break;
						case Calendar.FRIDAY:
							dateStr = getString(R.string.day6);
							break;
						case Calendar.SATURDAY:
							dateStr = getString(R.string.day7);
							break;
					}

					// The city label is shortened in two steps: cut at the first comma, then drop
					// a leading word that parses as an integer. For example "1200 Town, Country"
					// becomes "1200 Town" and then "Town".
					String city = mCurCity;
					if (city.contains(",")) {
						city = city.substring(0, city.indexOf(","));
					}
					// Strip a leading postal code
					if (city.contains(" ")) {
						String cityNumber = city.substring(0, city.indexOf(" "));
						try {
							Integer.parseInt(cityNumber);
							city = city.substring(city.indexOf(" ") + 1);
						} catch (Exception e) {

						}
					}

					// For example this produces the weekday string, a space, the day of the month,
					// a comma and the city, such as "<weekday> 7, Town".
					tvdate.setText(dateStr + " " + day + ", " + city);

					// This picks the five-position indicator image that marks which day is shown.
					switch (mIdxDay) {
						case 0:
							((ImageView) findViewById(R.id.imgsel)).setImageResource(R.drawable.viewsel1);
							break;
						case 1:
							((ImageView) findViewById(R.id.imgsel)).setImageResource(R.drawable.viewsel2);
							break;
						case 2:
							((ImageView) findViewById(R.id.imgsel)).setImageResource(R.drawable.viewsel3);
							break;
						case 3:
							((ImageView) findViewById(R.id.imgsel)).setImageResource(R.drawable.viewsel4);
							break;
						case 4:
							((ImageView) findViewById(R.id.imgsel)).setImageResource(R.drawable.viewsel5);
							break;

					}

					// Fields 15 and 16 hold a string resource id for the morning and afternoon
					// wind direction, and "0" means none. A value that does not parse, or an id
					// that getString cannot resolve, also shows "-".
					String vmm = meteoInfo.getInfo(DataLoader.MeteoInfo_direcVentMat);
					if (vmm.equals("0")) {
						vmm = "-";
					} else {
						try {
							int v = Integer.parseInt(vmm);
							vmm = getString(v);
						} catch (Exception e) {
							vmm = "-";
						}
					}

					// The labels that follow show wind force (fields 13 and 14), sun chance (21
					// and 22), rain chance (23 and 24) and the value shown as reliability (39 and
					// 40) for morning and afternoon.
					String vma = meteoInfo.getInfo(DataLoader.MeteoInfo_direcVentApr);
					if (vma.equals("0")) {
						vma = "-";
					} else {
						try {
							int v = Integer.parseInt(vma);
							vma = getString(v);
						} catch (Exception e) {
							vma = "-";
						}
					}

					((TextView) findViewById(R.id.metotxtvent_mat)).setText(getString(R.string.windlab) + " / " + vmm + ":");
					((TextView) findViewById(R.id.metotxtvent_apr)).setText(getString(R.string.windlab) + " / " + vma + ":");
					((TextView) findViewById(R.id.metotxtvent_val_mat)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_forceVentMat));
					((TextView) findViewById(R.id.metotxtprob_sun_val_mat)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_ensoleilMat));
					((TextView) findViewById(R.id.metotxtprob_rain_val_mat)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_precipMat));
					((TextView) findViewById(R.id.metotxtfiabilite_val_mat)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_fiabMat));

					((TextView) findViewById(R.id.metotxtvent_val_apr)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_forceVentApr));
					((TextView) findViewById(R.id.metotxtprob_sun_val_apr)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_ensoleilApr));
					((TextView) findViewById(R.id.metotxtprob_rain_val_apr)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_precipApr));
					((TextView) findViewById(R.id.metotxtfiabilite_val_apr)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_fiabApr));
				}
			});

		}

	}

	/**
	 * Sets up one lightning bolt on the given layer. The view stays GONE until the random delay
	 * has passed, then a postDelayed Runnable makes it visible just as the delayed animations
	 * begin.
	 */
	private void setLightningAnim(ImageView view) {

		AnimationSet rootSet = new AnimationSet(true);

		view.setVisibility(View.GONE);

		// nextInt() % 3 lies between -2 and 2, so the absolute value picks image 0, 1 or 2.
		int imgIdx = Math.abs(mRandom.nextInt() % 3);

		if (imgIdx == 0) {
			view.setImageResource(R.drawable.lightning_a);
		}

		if (imgIdx == 1) {
			view.setImageResource(R.drawable.lightning_b);
		}

		if (imgIdx == 2) {
			view.setImageResource(R.drawable.lightning_c);
		}

		// This offset lies between -79 and 79 pixels. With equal from and to values and no
		// duration, the translation only holds the bolt at that horizontal offset and 80 pixels
		// down.
		int trx = mRandom.nextInt() % 80;

		// The delay is between 2000 and 3999 ms. A value of 2500, for example, shows the bolt at
		// 2.5 s, and the alpha fade then takes it from opaque to invisible in 500 ms, repeating.
		long timing = mRandom.nextInt(2000) + 2000;

		TranslateAnimation ta = new TranslateAnimation(trx, trx, 80, 80);
		ta.setStartOffset(timing);
		ta.setRepeatCount(Animation.INFINITE);

		AlphaAnimation al1 = new AlphaAnimation(1.0f, 0.0f);
		al1.setStartOffset(timing);
		al1.setDuration(500);
		al1.setRepeatCount(Animation.INFINITE);

		rootSet.addAnimation(ta);
		rootSet.addAnimation(al1);
		rootSet.setRepeatCount(Animation.INFINITE);

		view.startAnimation(rootSet);

		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
			}
		}, timing);

	}

	/**
	 * Called by DataLoader when a fetch ends. It always asks for the progress dialog to close. On
	 * success it copies the data, resets to day 0 and builds the view for the current orientation,
	 * then runs the first-run help or the rating counter. On error it shows both a toast and an
	 * alert.
	 */
	@Override
	public void notifyLoaded(boolean error) {
		// A fetch that ends after onDestroy finds no handler and is dropped.
		if (mHandler == null)
			return;

		if (isProgressDialVisible() == true) {

			setShowProgressDial(false);

		}

		if (!error) {

			// Rotation is allowed only from the first successful load on; onCreate locked it to
			// portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			mCurinfos = new ArrayList<DataLoader.MeteoInfo>(mDataLoader.getAllMeteoInfos());

			mIdxDay = 0;

			setMeteoContentView(mLandscapeMode);

			// The "firsthelp" flag makes the help dialog appear once per installation. It is
			// stored right after the dialog is requested.
			boolean firstHelp = mPrefs.getBoolean("firsthelp", false);

			if (!firstHelp) {
				mFirstLaunch = true;
				showHelpDial();
				mPrefs.edit()
						.putBoolean("firsthelp", true)
						.commit();
			} else {

				// RATING_PREF starts at 1 and rises by one per qualifying load until it reaches 3,
				// and every load that finds 3 shows the rating dialog. The dialog then stores 9,
				// which is neither 3 nor below 3 and so stops all further prompts, or 1, which
				// restarts the count: 1, 2, 3, then the dialog.
				if (!mFirstLaunch && mDataLoader.getMustRate()) {

					int rate = mPrefs.getInt(RATING_PREF, 1);

					if (rate == 3) {
						showRateDial();

					} else {
						if (rate < 3) {
							mPrefs.edit()
									.putInt(RATING_PREF, rate + 1)
									.commit();
						}
					}
				}

			}
		} else {
			// On failure the same text appears twice, as a toast and as an alert titled with the
			// error string.
			showMessage(getResources().getString(R.string.failed_page));
			// Show error dialog
			showAlert(getResources().getString(R.string.error), getResources().getString(R.string.failed_page));

		}

	}

	private void showRateDial() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				AlertDialog ad = new AlertDialog.Builder(MeteoActivity.this).setTitle(R.string.rating_title)
																			.setIcon(R.drawable.icon)
																			.setMessage(R.string.rating_text)
																			.setPositiveButton(R.string.rating_accept, new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int whichButton) {

																					// Accepting stores 9, which ends the prompts, and
																					// then tries to open the store page for
																					// PACKAGE_NAME; a failure to start that activity is
																					// ignored.
																					mPrefs.edit()
																							.putInt(RATING_PREF, 9)
																							.commit();
																					try {
																						Intent i = new Intent();
																						i.setAction(Intent.ACTION_VIEW);
																						i.addCategory(Intent.CATEGORY_BROWSABLE);
																						i.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));
																						startActivity(i);
																					} catch (Exception e) {

																					}

																				}
																			})
																			.setNeutralButton(R.string.rating_later, new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int whichButton) {

																					// "Later" resets the counter to 1, so the dialog
																					// comes back after two more qualifying loads.
																					mPrefs.edit()
																							.putInt(RATING_PREF, 1)
																							.commit();
																				}
																			})
																			.setNegativeButton(R.string.rating_cancel, new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int whichButton) {

																					mPrefs.edit()
																							.putInt(RATING_PREF, 9)
																							.commit();
																				}
																			})
																			.create();
				ad.show();
			}
		});

	}

	/**
	 * Fills the drawer's detail pane for period 0, 1 or 2. It changes the background gradient and
	 * switches on the matching tab image. Any other period changes nothing, apart from the
	 * optional fade. It needs the portrait views and a loaded mCurinfos.
	 */
	public void showInfoForPeriod(int period, boolean fade) {

		ImageView imTempMorning = (ImageView) findViewById(R.id.imTempMorning);
		ImageView imTempAfternoon = (ImageView) findViewById(R.id.imTempAfternoon);
		ImageView imTempEvening = (ImageView) findViewById(R.id.imTempEvening);
		LinearLayout ll = (LinearLayout) findViewById(R.id.content);

		switch (period) {
			case MORNING:
				ll.setBackgroundResource(R.drawable.gradiant_temp_blue);
				showInfoTempMorning();
				imTempMorning.setImageResource(R.drawable.btmatin3_on);
				imTempAfternoon.setImageResource(R.drawable.btaprem3_off);
				imTempEvening.setImageResource(R.drawable.btsoir3_off);
				break;
			case AFTERNOON:
				ll.setBackgroundResource(R.drawable.gradiant_temp_orange);
				showInfoTempAfternoon();
				imTempMorning.setImageResource(R.drawable.btmatin3_off);
				imTempAfternoon.setImageResource(R.drawable.btaprem3_on);
				imTempEvening.setImageResource(R.drawable.btsoir3_off);
				break;
			case EVENING:
				ll.setBackgroundResource(R.drawable.gradiant_temp_purple);
				showInfoTempEvening();
				imTempMorning.setImageResource(R.drawable.btmatin3_off);
				imTempAfternoon.setImageResource(R.drawable.btaprem3_off);
				imTempEvening.setImageResource(R.drawable.btsoir3_on);
				break;
		}

		if (fade) {
			View more = findViewById(R.id.LinearLayoutInfoMore);
			Animation fadeinml = AnimationUtils.loadAnimation(this, R.anim.fadeinmeteo);
			more.startAnimation(fadeinml);
		}

	}

	/**
	 * Adds an advertising layout according to adsID: 1 inflates the admob layout and 2 inflates a
	 * WebView ad. Any other value, or PRO_VERSION, adds nothing.
	 */
	public void setAds(int adsID) {

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainlayout);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (!PRO_VERSION) {

			switch (adsID) {

				case 1:
					View newLayoutGoogleAds = inflater.inflate(R.layout.admob, mainLayout, true);
					setContentView(newLayoutGoogleAds);
					break;
				case 2:
					View newLayoutMogoAds = inflater.inflate(R.layout.mogoads, mainLayout, true);
					setContentView(newLayoutMogoAds);

					final WebView wv = (WebView) findViewById(R.id.WebView_mogoads);

					// 0x000000 has a zero alpha channel, so the WebView background is fully
					// transparent.
					wv.setBackgroundColor(0x000000);
					wv.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {

							// Returning true for every URL keeps all navigation out of the
							// WebView. Only links containing "mogo:extlink:" go anywhere, by
							// dropping that prefix and opening the rest with exitAndOpenUrl, so
							// "mogo:extlink:<target>" opens "<target>".
							if (url.contains("mogo:extlink:")) {
								String nurl = url.substring("mogo:extlink:".length());

								exitAndOpenUrl(nurl);

							}
							return true;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							// The WebView is made visible only once its page has finished loading.
							wv.setVisibility(View.VISIBLE);
						}

					});

					// The language is appended to MOGOADS_URL as a query parameter: 0 is "fr", 2
					// "de", 1 "it", 3 "en", and any other value keeps "fr".
					String lang = "fr";

					if (mCurLang == DataLoader.LANG_FR) {
						lang = "fr";
					}
					if (mCurLang == DataLoader.LANG_DE) {
						lang = "de";
					}
					if (mCurLang == DataLoader.LANG_IT) {
						lang = "it";
					}
					if (mCurLang == DataLoader.LANG_EN) {
						lang = "en";
					}

					wv.loadUrl(MOGOADS_URL + "&lang=" + lang);
					break;
			}
		}

	}

	/**
	 * Fills the morning values from fields 19, 25, 5 and 27 (wind, minimum, average and maximum
	 * temperature), 13 and 15 (wind force and direction), 17 (gust), 23 (rain chance), and 9, 7
	 * and 11 (the zero-degree, snow and fog values). The afternoon method reads each of these at
	 * the next index.
	 */
	private void showInfoTempMorning() {

		DataLoader.MeteoInfo meteoInfo = mCurinfos.get(mIdxDay);

		((TextView) findViewById(R.id.val_temp_wind)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_ressentMat));
		((TextView) findViewById(R.id.val_temp_min)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMinMat));
		((TextView) findViewById(R.id.val_temp_avg)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMat));
		((TextView) findViewById(R.id.val_temp_max)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMaxMat));

		((TextView) findViewById(R.id.val_force_wind)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_forceVentMat));

		// The direction field holds a string resource id, with "0" meaning none;
		// getCardinalDirectionString turns a known id into its display text.
		String vm = meteoInfo.getInfo(DataLoader.MeteoInfo_direcVentMat);

		if (vm.equals("0")) {
			vm = "-";
		} else {
			try {
				int v = Integer.parseInt(vm);
				vm = getCardinalDirectionString(v);
			} catch (Exception e) {
				vm = "-";
			}
		}

		((TextView) findViewById(R.id.val_dir_wind)).setText(vm);
		((TextView) findViewById(R.id.val_gust)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_rafaleVentMat));

		((TextView) findViewById(R.id.val_prob_rain_summary)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_precipMat));
		((TextView) findViewById(R.id.val_zeroDegree)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_zeroMat));
		((TextView) findViewById(R.id.val_snow)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_neigeMat));
		((TextView) findViewById(R.id.val_fog)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_brouMat));

	}

	/**
	 * Uses the morning field numbers plus one: 20, 26, 6, 28, 14, 16, 18, 24, 10, 8 and 12.
	 */
	private void showInfoTempAfternoon() {

		DataLoader.MeteoInfo meteoInfo = mCurinfos.get(mIdxDay);
		((TextView) findViewById(R.id.val_temp_wind)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_ressentApr));
		((TextView) findViewById(R.id.val_temp_min)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMinApr));
		((TextView) findViewById(R.id.val_temp_avg)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempApr));
		((TextView) findViewById(R.id.val_temp_max)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMaxApr));

		((TextView) findViewById(R.id.val_force_wind)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_forceVentApr));

		String vm = meteoInfo.getInfo(DataLoader.MeteoInfo_direcVentApr);

		if (vm.equals("0")) {
			vm = "-";
		} else {
			try {
				int v = Integer.parseInt(vm);
				vm = getCardinalDirectionString(v);
			} catch (Exception e) {
				vm = "-";
			}
		}

		((TextView) findViewById(R.id.val_dir_wind)).setText(vm);
		((TextView) findViewById(R.id.val_gust)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_rafaleVentApr));

		((TextView) findViewById(R.id.val_prob_rain_summary)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_precipApr));
		((TextView) findViewById(R.id.val_zeroDegree)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_zeroApr));
		((TextView) findViewById(R.id.val_snow)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_neigeApr));
		((TextView) findViewById(R.id.val_fog)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_brouApr));

	}

	/**
	 * Evening data comes from its own block of fields: 36, 37, 29 and 38 for the temperatures, 33
	 * and 34 for wind force and direction, 35 for gust, 41 for rain chance, and 31, 30 and 32 for
	 * the zero-degree, snow and fog values.
	 */
	private void showInfoTempEvening() {

		DataLoader.MeteoInfo meteoInfo = mCurinfos.get(mIdxDay);
		((TextView) findViewById(R.id.val_temp_wind)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_ressentSoir));
		((TextView) findViewById(R.id.val_temp_min)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMinSoir));
		((TextView) findViewById(R.id.val_temp_avg)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempSoir));
		((TextView) findViewById(R.id.val_temp_max)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_tempMaxSoir));

		((TextView) findViewById(R.id.val_force_wind)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_forceVentSoir));

		String vm = meteoInfo.getInfo(DataLoader.MeteoInfo_direcVentSoir);

		if (vm.equals("0")) {
			vm = "-";
		} else {
			try {
				int v = Integer.parseInt(vm);
				vm = getCardinalDirectionString(v);
			} catch (Exception e) {
				vm = "-";
			}
		}

		((TextView) findViewById(R.id.val_dir_wind)).setText(vm);
		((TextView) findViewById(R.id.val_gust)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_rafaleVentSoir));

		((TextView) findViewById(R.id.val_prob_rain_summary)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_precipSoir));
		((TextView) findViewById(R.id.val_zeroDegree)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_zeroSoir));
		((TextView) findViewById(R.id.val_snow)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_neigeSoir));
		((TextView) findViewById(R.id.val_fog)).setText(meteoInfo.getInfo(DataLoader.MeteoInfo_brouSoir));

	}

	/**
	 * The argument is a string resource id taken from the data. It is compared with the eight
	 * direction ids, and the matching "_text" string is returned. Any id that matches none returns
	 * "-".
	 */
	private String getCardinalDirectionString(int stringResource) {

		String direction = "-";

		if (stringResource == R.string.nord) {
			direction = (String) getText(R.string.nord_text);
		}
		if (stringResource == R.string.sud) {
			direction = (String) getText(R.string.sud_text);
		}
		if (stringResource == R.string.est) {
			direction = (String) getText(R.string.est_text);
		}
		if (stringResource == R.string.ouest) {
			direction = (String) getText(R.string.ouest_text);
		}
		if (stringResource == R.string.nordest) {
			direction = (String) getText(R.string.nordest_text);
		}
		if (stringResource == R.string.sudest) {
			direction = (String) getText(R.string.sudest_text);
		}
		if (stringResource == R.string.nordouest) {
			direction = (String) getText(R.string.nordouest_text);
		}
		if (stringResource == R.string.sudouest) {
			direction = (String) getText(R.string.sudouest_text);
		}

		return direction;

	}

	/**
	 * Dispatches on the request code. 0 (graphics) alerts on cancel. 1 (city search) switches
	 * city. 4 (options) fetches again on OK, after reloading units.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		switch (requestCode) {
			case SHOW_GRAPHICS_REQUEST:
				if (resultCode == RESULT_CANCELED) {
					showAlert(getString(R.string.error), getString(R.string.failed_page));
				}
				break;
			case 1:
				if (resultCode == Activity.RESULT_OK) {

					// The city search returns "lat#lon#name", and the same split as the Intent
					// data gives the coordinates and the display name.
					String city = data.getStringExtra("city");

					String[] cityParts = city.split("#");

					// Nothing is fetched when the chosen name equals the city already shown.
					if (!cityParts[2].equals(mCurCity)) {

						setShowProgressDial(true);

						mCurCity = cityParts[2];

						// The fetch starts before the new city and its coordinate strings are
						// stored through setCurrentCity.
						mDataLoader.fetchData(this, mPrefs, Float.parseFloat(cityParts[0]), Float.parseFloat(cityParts[1]));
						mDataLoader.setCurrentCity(mPrefs, mCurCity, cityParts[0], cityParts[1]);

					}
				}
				break;

			case 4:
				if (resultCode == Activity.RESULT_CANCELED) {

				} else if (resultCode == Activity.RESULT_OK) {

					setShowProgressDial(true);

					float lat = mDataLoader.getLatitudeFromPreferences(mPrefs);
					float lon = mDataLoader.getLongitudeFromPreferences(mPrefs);

					mDataLoader.setUnitsFromPreferences(mPrefs);

					mDataLoader.fetchData(this, mPrefs, lat, lon);

				}
				break;

			default:
				break;

		}
	}

	/**
	 * Opens the detailed graphs for the day shown. The View parameter gives it the signature that
	 * an android:onClick attribute requires.
	 */
	public void showDetailedGraph(View view) {
		Intent intent = new Intent(getApplicationContext(), GraphicsActivity.class);
		intent.putExtra(GraphicsActivity.DAY_INDEX, mIdxDay);
		startActivityForResult(intent, SHOW_GRAPHICS_REQUEST);

	}

	/**
	 * Only location request 2 is handled. Without a fix, the coordinates stored in preferences are
	 * used instead. The reverse geocode runs on a new thread, because Geocoder lookups block, and
	 * its result arrives through notifyEndProcess.
	 */
	@Override
	public void notifyLocFound(int reqid, final Location location) {

		if (reqid == 2) {
			if (location == null) {

				final double lat = DataLoader.getInstance()
												.getLatitudeFromPreferences(mPrefs);
				final double lon = DataLoader.getInstance()
												.getLongitudeFromPreferences(mPrefs);

				Thread t = new Thread() {

					@Override
					public void run() {
						AddressProvider.searchAddress(mGeocoder, mDataLoader.getLanguageCode(mCurLang), lat, lon, MeteoActivity.this);
					}
				};
				t.start();
			} else {
				Thread t = new Thread() {

					@Override
					public void run() {
						AddressProvider.searchAddress(mGeocoder, mDataLoader.getLanguageCode(mCurLang), location.getLatitude(), location.getLongitude(), MeteoActivity.this);
					}
				};
				t.start();
			}
		}

	}

	/**
	 * Synchronized, so the flag and the decision to post change together. Hiding always posts a
	 * dismissal. Showing posts a new dialog only when the flag was false, so repeated requests do
	 * not stack dialogs. The flag is updated right away, before the posted work runs.
	 */
	public synchronized void setShowProgressDial(boolean value) {

		if (!value) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mProgressDial != null)
						mProgressDial.dismiss();
					mProgressDial = null;
				}
			});

		} else {

			if (mShowProgressDial == false) {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressDial = MyProgressDialog.show(MeteoActivity.this, "", getResources().getString(R.string.updating), true);

						mProgressDial.show();

					}
				});
			}

		}

		mShowProgressDial = value;
	}

	/**
	 * Reports the requested state of the dialog, not whether it is actually on screen.
	 */
	public synchronized boolean isProgressDialVisible() {
		return mShowProgressDial;
	}

	/************************************************
	 * SAVED CITIES
	 ***********************************************/

	private void saveAddress(MeteoAddress meteoAddress) {

		// "savedcities" holds getAddressToSave() strings joined by '#'. The separator is added
		// only when something is already stored, so "" becomes "A" and "A" becomes "A#B". Nothing
		// here checks for duplicates.
		String s = mPrefs.getString("savedcities", "");

		StringBuffer sb = new StringBuffer();

		if (!s.equals("")) {
			sb.append(s);
			sb.append("#");
		}

		sb.append(meteoAddress.getAddressToSave());

		mPrefs.edit()
				.putString("savedcities", sb.toString())
				.commit();

	}

	/**
	 * @param meteoAddress
	 * @return
	 */
	private boolean isAddressSaved(MeteoAddress meteoAddress) {

		final String s = mPrefs.getString("savedcities", "");

		// This is a plain substring test, so an address also counts as saved when its text appears
		// inside a longer saved entry.
		return s.contains(meteoAddress.getAddressToSave());

	}

	/**
	 * Returns true only when the saved list is empty.
	 */
	private boolean isAnAddressSaved() {

		return mPrefs.getString("savedcities", "")
						.equals("");

	}

	/**
	 * Handles the reverse-geocode result. A manual lookup needs a non-empty list without error. An
	 * automatic one always proceeds, falling back to the DEFAULT_ statics when the list is empty.
	 * If the city matches mCurCity, the dialog just closes; otherwise it fetches, stores the city
	 * and handles favourites.
	 */
	@Override
	public void notifyEndProcess(List<MeteoAddress> addresses, boolean error) {

		// A lookup that ends after onDestroy finds no handler and is dropped.
		if (mHandler == null)
			return;

		if (mAutoLoc || (!error && addresses != null && addresses.size() != 0)) {

			MeteoAddress meteoAddress;

			// With automatic location and no address, the default city, country and coordinates
			// are used; otherwise the first address found is used.
			if (mAutoLoc && (addresses == null || addresses.size() == 0)) {
				meteoAddress = new MeteoAddress();
				meteoAddress.setCity(DEFAULT_CITY);
				meteoAddress.setCountryName(COUNTRY_ISO2);
				meteoAddress.setLatitude(Float.parseFloat(DEFAULT_LAT));
				meteoAddress.setLongitude(Float.parseFloat(DEFAULT_LON));
			} else {
				meteoAddress = addresses.get(0);
			}

			// Reaching the same city again only closes the dialog. mAutoLoc is not cleared on this
			// branch.
			if (meteoAddress.getCity()
							.equals(mCurCity)) {
				setShowProgressDial(false);
			} else {
				setShowProgressDial(true);

				mCurCity = meteoAddress.getCity();

				// The fetch starts first and setCurrentCity stores the new city after it, the same
				// order as in onActivityResult.
				mDataLoader.fetchData(MeteoActivity.this, mPrefs, meteoAddress.getLatitude(), meteoAddress.getLongitude());

				mDataLoader.setCurrentCity(mPrefs, mCurCity, meteoAddress.getLatitude(), meteoAddress.getLongitude());

				if (mAutoLoc) {
					// With no favourites yet, the first automatically located city is saved
					// without asking. Otherwise the user is asked only if the address is not
					// already in the list.
					if (isAnAddressSaved()) {
						saveAddress(meteoAddress);
					} else {
						if (!isAddressSaved(meteoAddress)) {

							final MeteoAddress finalAddress = meteoAddress;

							mHandler.post(new Runnable() {
								@Override
								public void run() {

									String mess = getString(R.string.addCityToFav);

									// The string resource carries a '#' placeholder that is
									// replaced by the city name.
									mess = mess.replace("#", mCurCity);

									AlertDialog ad = new AlertDialog.Builder(MeteoActivity.this).setTitle(R.string.favoris)
																								.setIcon(R.drawable.icon)
																								.setMessage(mess)
																								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
																									public void onClick(DialogInterface dialog, int whichButton) {

																										saveAddress(finalAddress);
																									}
																								})
																								.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
																									public void onClick(DialogInterface dialog, int whichButton) {
																									}
																								})
																								.create();
									ad.show();
								}
							});

						}
					}

					// Cleared so that later address results, such as a manual city choice, skip
					// the default-city fallback and the favourites handling.
					mAutoLoc = false;
				}

			}
		}

	}

}
