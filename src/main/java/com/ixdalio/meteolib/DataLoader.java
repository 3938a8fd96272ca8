/*
 * Fetches a multi-day weather forecast over HTTP on a background thread, parses the `§`-separated
 * reply into per-day `MeteoInfo` records, and formats their values in the chosen temperature and
 * speed units. Callers set the country and units, then call `fetchData`. It starts `run`, which
 * builds a checksummed request, parses the body with `parseData` and calls the `IdataLoaded`
 * listener from the worker thread. After that, `getAllMeteoInfos` and `getCalender1stDay` return
 * the parsed days. `SharedPreferences` hold the last full reply and its hash, so a reply without
 * day data falls back to the cached one.
 */
package com.ixdalio.meteolib;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Most callers share one loader through `getInstance`; `getNewInstance` builds a separate one.
 * Unit and translation fields are read when values are formatted, not when they are parsed.
 */
public class DataLoader implements Runnable {

	/*** indexes of the values in each day's record ***/
	public static final int MeteoInfo_date = 0;
	public static final int MeteoInfo_latitude = 1;
	public static final int MeteoInfo_longitude = 2;
	public static final int MeteoInfo_codeMeteoMat = 3;
	public static final int MeteoInfo_codeMeteoApr = 4;
	public static final int MeteoInfo_tempMat = 5;
	public static final int MeteoInfo_tempApr = 6;
	public static final int MeteoInfo_neigeMat = 7;
	public static final int MeteoInfo_neigeApr = 8;
	public static final int MeteoInfo_zeroMat = 9;
	public static final int MeteoInfo_zeroApr = 10;
	public static final int MeteoInfo_brouMat = 11;
	public static final int MeteoInfo_brouApr = 12;
	public static final int MeteoInfo_forceVentMat = 13;
	public static final int MeteoInfo_forceVentApr = 14;
	public static final int MeteoInfo_direcVentMat = 15;
	public static final int MeteoInfo_direcVentApr = 16;
	public static final int MeteoInfo_rafaleVentMat = 17;
	public static final int MeteoInfo_rafaleVentApr = 18;
	public static final int MeteoInfo_ressentMat = 19;
	public static final int MeteoInfo_ressentApr = 20;
	public static final int MeteoInfo_ensoleilMat = 21;
	public static final int MeteoInfo_ensoleilApr = 22;
	public static final int MeteoInfo_precipMat = 23;
	public static final int MeteoInfo_precipApr = 24;
	public static final int MeteoInfo_tempMinMat = 25;
	public static final int MeteoInfo_tempMinApr = 26;
	public static final int MeteoInfo_tempMaxMat = 27;
	public static final int MeteoInfo_tempMaxApr = 28;

	public static final int MeteoInfo_tempSoir = 29;
	public static final int MeteoInfo_neigeSoir = 30;
	public static final int MeteoInfo_zeroSoir = 31;
	public static final int MeteoInfo_brouSoir = 32;
	public static final int MeteoInfo_forceVentSoir = 33;
	public static final int MeteoInfo_direcVentSoir = 34;
	public static final int MeteoInfo_rafaleVentSoir = 35;
	public static final int MeteoInfo_ressentSoir = 36;
	public static final int MeteoInfo_tempMinSoir = 37;
	public static final int MeteoInfo_tempMaxSoir = 38;
	

	

	/**
	 * These five indexes follow the block of 29 to 38, so the index order does not match the
	 * grouping above; `DATA_SIZE` is one past the highest index.
	 */
	public static final int MeteoInfo_fiabMat = 39;
	public static final int MeteoInfo_fiabApr = 40;
	public static final int MeteoInfo_precipSoir = 41;
	public static final int MeteoInfo_codeMeteoSoir = 42;
	public static final int MeteoInfo_fiabSoir = 43;
	/**
	 * Only sizes the placeholder array in `MeteoInfo`, which its constructor replaces with the
	 * parsed fields.
	 */
	private final int DATA_SIZE = 44;

	private String mCountryISO2;
	
	private float mLatitude;
	private float mLongitude;
	
	private String mDate = "";
	
	private SharedPreferences mPrefs;

	/**
	 * Set by `parseData` from the first character of the reply's third block.
	 */
	private int mPubId;
	private boolean mRating;

	/**
	 * Days added to today's date when the request is built; `fetchData` resets it to 0, and only a
	 * 0 offset stores the reply in the cache.
	 */
	private int mDeltaDay = 0;
	/**
	 * Sent as the `h` parameter; each valid reply replaces it with its second block, and a reply
	 * without the `OK§` prefix resets it to "0".
	 */
	private String mHash = "0";
	final String HASH_DS = "hashnew";

	// near city informations
	private String mNearCity = null;

	private String mKmhTranslation = "km/h";
	private String mMphTranslation = "mph";
	private String mMsTranslation = "m/s";
	
	private int mTemperatureUnit = MeteoActivity.DEFAULT_TEMPERATURE_UNIT;
	private int mSpeedUnit = MeteoActivity.DEFAULT_SPEED_UNIT;

	public static final int MPH_UNIT = 1;
	public static final int KMH_UNIT = 0;
	public static final int MS_UNIT = 2;

	public static final int CELSIUS_UNIT = 0;
	public static final int FARENTHEIT_UNIT = 1;
	
	public static final int LANG_FR = 0;
	public static final int LANG_IT = 1;
	public static final int LANG_DE = 2;
	public static final int LANG_EN = 3;

	/**
	 * Seeded from the clock; supplies the per-request nonce used in both the URL and the checksum.
	 */
	private Random mRandom;
	
	
	
	/**
	 * Listener
	 */
	public interface IdataLoaded {
		/**
		 * Called on the worker thread from the `finally` block of `run`, once per fetch, with true
		 * when parsing or the request threw.
		 */
		public void notifyLoaded(boolean hasError);
	}

	private IdataLoaded mParent;
	/**
	 * Non-null while a fetch runs; `fetchData` ignores new requests until `run` clears it.
	 */
	private Thread mThread;
	/**
	 * Replaced with an empty vector by each new fetch; `parseData` appends one record per day.
	 */
	private Vector<MeteoInfo> mvMeteoInfos;

	private static DataLoader instance = null;
	/**
	 * Cleared at the start of `parseData` and set by the first `MeteoInfo` built afterwards, so it
	 * holds the date of the first day parsed.
	 */
	private Calendar mCal1stDay;

	public static synchronized DataLoader getNewInstance() {
		return new DataLoader();
	}

	/**
	 * Lazily creates the shared loader under the class lock, so concurrent first calls get the
	 * same object.
	 */
	public static synchronized DataLoader getInstance() {
		if (instance == null) {
			instance = new DataLoader();
		}
		return instance;
	}

	private DataLoader() {
		mRandom = new Random(System.currentTimeMillis());
	}

	public void setTemperatureUnit(int unit) {
		mTemperatureUnit = unit;
	}
	
	public void setSpeedUnit(int unit) {
		mSpeedUnit = unit;
	}
	
	public int getTemperatureUnit() {
		return mTemperatureUnit;
	}
	
	public int getSpeedUnit(){
		return mSpeedUnit;
	}
	
	public void setCountryISO2(String iso2) {
		mCountryISO2 = iso2;
	}

	public void setSpeedTranslation(String kmh, String mph, String mstrad) {
		mKmhTranslation = kmh;
		mMphTranslation = mph;
		mMsTranslation = mstrad;
	}

	/**
	 * An unknown unit is reset to the default and the method recurses; this ends only if that
	 * default is one of the three cases.
	 */
	public String getSpeedUnitForUrl() {
		switch (mSpeedUnit) {
		case DataLoader.KMH_UNIT:
			return "kmh";
		case DataLoader.MPH_UNIT:
			return "mph";
		case DataLoader.MS_UNIT:
			return "ms";
		default: // error
			mSpeedUnit = MeteoActivity.DEFAULT_SPEED_UNIT;
			return getSpeedUnitForUrl();
		}
	}

	public String getTemperatureUnitForUrl() {
		switch (mTemperatureUnit) {
		case CELSIUS_UNIT:
			return "c";
		case FARENTHEIT_UNIT:
			return "f";
		default: // error
			mTemperatureUnit = MeteoActivity.DEFAULT_TEMPERATURE_UNIT;
			return getTemperatureUnitForUrl();
		}
	}

	private String getTemparatureUnitForDisplay() {
		switch (mTemperatureUnit) {
		case CELSIUS_UNIT:
			return "°C";
		case FARENTHEIT_UNIT:
			return "°F";
		default: // error
			mTemperatureUnit = MeteoActivity.DEFAULT_TEMPERATURE_UNIT;
			return getTemparatureUnitForDisplay();
		}
	}


	/**
	 * Unknown codes map to the default language by recursion.
	 */
	public String getLanguageCode(int lang) {
		switch (lang) {
		case LANG_DE :
			return "de";
		case LANG_EN :
			return "en";
		case LANG_FR :
			return "fr";
		case LANG_IT :
			return "it";
		default :
			return getLanguageCode(MeteoActivity.DEFAULT_LANGUAGE);
		}
	}

	/**
	 * The stored value is split on commas and indexed by `lang`, so `LANG_EN` (3) returns the
	 * fourth field.
	 */
	public String getNearestCity(int lang) {
		if (mNearCity == null) {
			return null;
		} else {
			String[] tab = mNearCity.split(",");
			return tab[lang];
		}
	}
	
	public int getPubId() {
		return mPubId;
	}
	
	/**
	 * Any non-km/h unit converts here; 50 km/h gives 31.07, which the int cast truncates to "31".
	 */
	private String kmhToMph(String strkmh) {
		if (mSpeedUnit == KMH_UNIT) {
			return strkmh;
		} else {
			float value = Float.parseFloat(strkmh);
			value = value/1.609344f;
	
			return String.valueOf((int)value);
		}
	}
	
	/**
	 * Unlike the mph path, this rounds: 50 km/h / 3.6 = 13.89, which gives "14".
	 */
	private String kmhToMs(String strkmh) {
		if (mSpeedUnit == KMH_UNIT) {
			return strkmh;
		} else {
			float value = Float.parseFloat(strkmh);
			value = value/3.6f;
	
			return String.valueOf(Math.round(value));
		}
	}
	
	/**
	 * 21 °C gives 69.8, and the int cast truncates toward zero to "69".
	 */
	private String celciusToFahrenheit(String strc) {
		if (mTemperatureUnit == CELSIUS_UNIT) {
			return strc;
		} else {
			float value = Float.parseFloat(strc);
			value = 9.0f * value / 5.0f + 32;
			return String.valueOf((int)value);
		}
	}

	public float getLatitudeFromPreferences(SharedPreferences prefs) {
		// the value may have been stored as a String, read it that way when getFloat fails
		float lat;
		try {
			lat = prefs.getFloat("curlat", 0);
		} catch (ClassCastException e) {
			lat = Float.parseFloat(prefs.getString("curlat", "0"));
		}
		return lat;
	}

	public float getLongitudeFromPreferences(SharedPreferences prefs) {
		// the value may have been stored as a String, read it that way when getFloat fails
		float lon;
		try {
			lon = prefs.getFloat("curlon", 0);
		} catch (ClassCastException e) {
			lon = Float.parseFloat(prefs.getString("curlon", "0"));
		}
		return lon;
	}
	
	public void setCurrentCity(SharedPreferences prefs, String city, String latitude, String longitude) {
		setCurrentCity(prefs, city, Float.parseFloat(latitude), Float.parseFloat(longitude));
	}

	/**
	 * `commit` writes synchronously; coordinates are stored as floats, which the two getters above
	 * read first.
	 */
	public void setCurrentCity(SharedPreferences prefs, String city, float latitude, float longitude) {
		// SAVE CITY
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("currentCity", city);
		edit.putFloat("curlat", latitude);
		edit.putFloat("curlon", longitude);

		edit.commit();
	}

	public void saveUnitsInPreferences(SharedPreferences prefs, int temperatureUnit, int speedUnit) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("temperature_unit", temperatureUnit);
		edit.putInt("speed_unit", speedUnit);
		edit.commit();
	}

	/**
	 * The older boolean keys take precedence over the int keys when present; a false "kmh" selects
	 * mph, so that path can never pick m/s.
	 */
	public void setUnitsFromPreferences(SharedPreferences prefs) {

		// TEMP UNIT
		if (prefs.contains("celcius")) {
			boolean celciusValue = prefs.getBoolean("celcius", true);
			if (celciusValue) {
				setTemperatureUnit(CELSIUS_UNIT);
			} else {
				setTemperatureUnit(FARENTHEIT_UNIT);
			}
		} else {
			setTemperatureUnit(prefs.getInt("temperature_unit", MeteoActivity.DEFAULT_TEMPERATURE_UNIT));
		}

		if (prefs.contains("kmh")) {
			boolean kmhValue = prefs.getBoolean("kmh", true);
			if (kmhValue) {
				setSpeedUnit(KMH_UNIT);
			} else {
				setSpeedUnit(MPH_UNIT);
			}
		} else {
			setSpeedUnit(prefs.getInt("speed_unit", MeteoActivity.DEFAULT_SPEED_UNIT));
		}
	}

	/**
	 * Coordinates are stored before the busy check, so a call during a running fetch still changes
	 * them although no new fetch starts.
	 */
	public synchronized void fetchData(IdataLoaded iDataLoaded, SharedPreferences prefs,
			float latitude, float longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		
		if (mThread == null) {
			mvMeteoInfos = new Vector<MeteoInfo>();
			
			mPrefs = prefs;
			// A missing or empty stored hash is normalised to "0", the same value sent after an
			// invalid reply.
			mHash = mPrefs.getString(HASH_DS, "0");
			if (mHash == null || mHash.equals("")) {
				mHash = "0";
			}
			mParent = iDataLoaded;

			mDeltaDay = 0;

			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, with 0x0a padded to "0a". The string is
	 * encoded with the platform default charset, and "" is returned if MD5 is unavailable.
	 */
	public static String md5(String str) {
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(str.getBytes());
			byte[] messageDigest = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				if (hex.length() < 2)
					hex = "0" + hex;
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public int getCurDeltaDay() {
		return mDeltaDay;
	}

	@Override
	public void run() {
		HttpEntity entity = null;
		StringBuffer sb = new StringBuffer();

		boolean error = false;
		try {

			// One random value serves as the `rd` nonce and is also mixed into the checksum, so
			// both must use the same string.
			String rnd = String.valueOf(Math.abs(mRandom.nextInt()));
			Calendar cal = Calendar.getInstance();
			// A non-zero `mDeltaDay` shifts the requested date; `Calendar.MONTH` is zero-based,
			// hence the +1 below.
			if (mDeltaDay != 0) {
				cal.add(Calendar.DATE, mDeltaDay);
			}
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);

			// The checksum is the MD5 of a key constant, the nonce, day, month and year,
			// concatenated without separators in that order.
			String chk = md5(MeteoActivity.MOGOENGINE_SECRETKEY + rnd + day + month
					+ year);
			
			String url = "https://forecast-api.example/meteo_getNew6?"
					+ "country="+mCountryISO2+"&rd=" + rnd + "&chk=" + chk + "&d=" + day
					+ "&m=" + month + "&y=" + year + "&gps=" + mLatitude + ","
					+ mLongitude  
					+ "&os=ANDROID&h=" + mHash;

			HttpParams httpParams = new BasicHttpParams();
			// Both the connect timeout and the socket read timeout are 8 seconds; a timeout throws
			// into the outer catch and reports an error.
			HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
			HttpConnectionParams.setSoTimeout(httpParams, 8000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet get = new HttpGet(url);
			HttpResponse response = httpClient.execute(get);
			// on a non-200 status the empty response is parsed and reported as an error
			if (response.getStatusLine().getStatusCode() == 200) {
				entity = response.getEntity();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						entity.getContent(), "utf-8"));
				String line = null;
				// Lines are rejoined with newlines and the whole body is trimmed before parsing;
				// the untrimmed text is what gets cached.
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}

			try {
				// A reply lacking the `OK§` prefix throws into the catch below. The cached reply
				// is parsed only when the prefix is present but there are four or fewer blocks,
				// that is, no day data.
				if (parseData(sb.toString().trim())) {
					if (mDeltaDay == 0) {
						mPrefs.edit().putString(HASH_DS, mHash).commit();
						mPrefs.edit().putString("hdata", sb.toString())
								.commit();
					}
				} else {
					// The cached days are appended to the same vector; an empty cache throws "no
					// data" and the fetch is reported as an error.
					parseData(mPrefs.getString("hdata", ""));
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		} finally {

			// Consuming the entity releases the connection; its failures are ignored so the
			// listener is still notified.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e2) {
				}
			}
			// Cleared before notifying so the listener may immediately start another fetch.
			mThread = null;
			mParent.notifyLoaded(error);
		}
	}

	public Vector<MeteoInfo> getAllMeteoInfos() {
		return mvMeteoInfos;
	}

	public boolean getMustRate() {
		return mRating;
	}

	/**
	 * Expects "OK§hash§pub§rating§days": days are separated by `$` and the fields within a day by
	 * `|`. A wrong prefix persists hash "0" so the next request asks for full data.
	 */
	private synchronized boolean parseData(String s) throws Exception {
		if (!s.startsWith("OK§")) {
			try {
				mHash = "0";
				mPrefs.edit().putString(HASH_DS, mHash).commit();
			} catch (Exception e) {
			}
			throw new Exception("no data");
		}

		mCal1stDay = null;

		String[] allblocks = s.split("§");
		mHash = allblocks[1];

		// Only the first character counts, so a block "3ab" gives 3; a non-digit throws
		// `NumberFormatException`.
		mPubId = Integer.parseInt(allblocks[2].substring(0, 1));
		mRating = allblocks[3].startsWith("on");

		// all data
		if (allblocks.length > 4) {
			String[] days = allblocks[4].split("\\$");
			for (int i = 0; i < days.length; i++) {
				MeteoInfo meteoinfo = new MeteoInfo(days[i].split("\\|"));
				mvMeteoInfos.add(meteoinfo);
			}
			return true;
		}

		return false;
	}

	public String getDateString() {
		return mDate;
	}

	/**
	 * An inner class whose formatting reads the loader's current units and translations, so
	 * changing units later changes the text of records already parsed.
	 */
	public class MeteoInfo {

		
		private String[] mInfos = new String[DATA_SIZE];

		public MeteoInfo(String[] theInfos) {
			mInfos = theInfos;

			// The date field is read as YYYYMMDD: four year digits, two month digits (minus one
			// for `Calendar`) and the rest as the day. The time of day stays at the current time.
			if (mCal1stDay == null) {
				mCal1stDay = Calendar.getInstance();
				String s = theInfos[0];
				int y = Integer.parseInt(s.substring(0, 4));
				int mo = Integer.parseInt(s.substring(4, 6));
				int d = Integer.parseInt(s.substring(6));
				mCal1stDay.set(Calendar.YEAR, y);
				mCal1stDay.set(Calendar.MONTH, mo - 1);
				mCal1stDay.set(Calendar.DATE, d);
			}

		}

		/**
		 * A "none" value in any letter case yields "-"; an index beyond the parsed fields throws,
		 * since only `getMeteoInfo` checks bounds.
		 */
		public String getInfo(int which) {
			String ret = "-";
			if (mInfos[which].toLowerCase().equals("none")) {
				ret = "-";
			} else {
				switch (which) {
				case MeteoInfo_tempMat:
				case MeteoInfo_tempApr:
				case MeteoInfo_ressentMat:
				case MeteoInfo_ressentApr:
				case MeteoInfo_tempMinMat:
				case MeteoInfo_tempMinApr:
				case MeteoInfo_tempMaxMat:
				case MeteoInfo_tempMaxApr:
				case MeteoInfo_tempSoir:
				case MeteoInfo_ressentSoir:
				case MeteoInfo_tempMinSoir:
				case MeteoInfo_tempMaxSoir:
					// A "-" is kept; otherwise the value is converted and suffixed, so "21" in
					// Fahrenheit mode becomes "69°F".
					ret = mInfos[which].equals("-") ? mInfos[which] : celciusToFahrenheit(mInfos[which])+getTemparatureUnitForDisplay();						
					break;
				case MeteoInfo_neigeMat:
				case MeteoInfo_neigeApr:
				case MeteoInfo_zeroMat:
				case MeteoInfo_zeroApr:
				case MeteoInfo_brouMat:
				case MeteoInfo_brouApr:
				case MeteoInfo_neigeSoir:
				case MeteoInfo_zeroSoir:
				case MeteoInfo_brouSoir:
					ret = mInfos[which].equals("-") ? mInfos[which] : mInfos[which]+" m";
					break;
				case MeteoInfo_forceVentMat:
				case MeteoInfo_forceVentApr:
				case MeteoInfo_rafaleVentMat:
				case MeteoInfo_rafaleVentApr:
				case MeteoInfo_forceVentSoir:
				case MeteoInfo_rafaleVentSoir:
					ret = getSpeedWithUnits(mInfos[which]);
					break;
				case MeteoInfo_direcVentMat:
				case MeteoInfo_direcVentApr:
				case MeteoInfo_direcVentSoir:
					// `degreesToCardinals` returns a string resource id, so this holds that id as
					// decimal text, not the direction word.
					ret = (degreesToCardinals(mInfos[which]) + "");
					break;
				case MeteoInfo_ensoleilMat:
				case MeteoInfo_ensoleilApr:
					if (mInfos[which].equals("-")) {
						ret = mInfos[which];
					} else {
						int sunshine = 1;
						try {
							// Integer division maps 0–100 onto tenths: 75 gives "7/10". An
							// unparsable value keeps the initial 1, giving "1/10".
							sunshine = Integer.parseInt(mInfos[which]) / 10;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						ret = String.valueOf(sunshine) + "/10";
					}
					break;
				case MeteoInfo_precipMat:
				case MeteoInfo_precipApr:
				case MeteoInfo_precipSoir:
					ret = mInfos[which].equals("-") ? mInfos[which]
							: mInfos[which]+" %";
					break;
				case MeteoInfo_fiabMat:
				case MeteoInfo_fiabApr:
				case MeteoInfo_fiabSoir:
					try {
						// Each step is worth 20 percent, so "4" gives "80 %"; non-numeric values
						// give "-".
						ret = String.valueOf(Integer.parseInt(mInfos[which]) * 20) + " %";
					} catch (Exception e) {
						ret = "-";
					}
					break;
				default:
					ret = mInfos[which];
					break;
				}
			}
			return ret;
		}

		/**
		 * Speeds arrive in km/h and are converted for the current unit; an unknown unit gives "-".
		 */
		private String getSpeedWithUnits(String strvalue) {
			if (strvalue.equals("-")) {
				return strvalue;
			} else {
				switch (mSpeedUnit) {
				case KMH_UNIT :
					return strvalue + " "+mKmhTranslation;
				case MPH_UNIT :
					return kmhToMph(strvalue) + " "+ mMphTranslation;
				case MS_UNIT :
					return kmhToMs(strvalue) + " " + mMsTranslation;
				}
			}
			return "-";
		}

		public String getMeteoInfo(int which) {
			// Returns the raw field without formatting; out-of-range indexes return "error"
			// instead of throwing.
			if (which >= mInfos.length) {
				return "error";
			}
			return mInfos[which];
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("MeteoInfo=[");
			sb.append("date=").append(getInfo(MeteoInfo_date)).append(" ");
			sb.append("morning=").append(getInfo(MeteoInfo_tempMinMat)).append(" ");
			sb.append("afternoon=").append(getInfo(MeteoInfo_tempMinApr));
			sb.append("]");
			return sb.toString();
		}

	}

	public Calendar getCalender1stDay() {
		return mCal1stDay;
	}

	// From 0 to 360
	public int degreesToCardinals(String degree) {
		// An unparsable value stays 0 and maps to north. The ranges split the circle into
		// 45-degree sectors, so 90 gives `est` and 338 gives `nord`.
		int idegree = 0;
		try {
			idegree = Integer.parseInt(degree);
		} catch (Exception e) {
		}
		if (idegree > 337 || idegree <= 22.5)
			return R.string.nord;
		if (idegree > 22.5 && idegree <= 67.5)
			return R.string.nordest;
		if (idegree > 67.5 && idegree <= 112.5)
			return R.string.est;
		if (idegree > 112.5 && idegree <= 157.5)
			return R.string.sudest;
		if (idegree > 157.5 && idegree <= 202.5)
			return R.string.sud;
		if (idegree > 202.5 && idegree <= 247.5)
			return R.string.sudouest;
		if (idegree > 247.5 && idegree <= 292.5)
			return R.string.ouest;
		if (idegree > 292.5 && idegree <= 337)
			return R.string.nordouest;
		return 0;

	}

}
