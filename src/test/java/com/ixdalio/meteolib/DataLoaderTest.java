/*
 * Checks how DataLoader formats the fields of one forecast day for display: temperature and speed
 * units, missing values, sunshine, chances and reliability, and wind directions as string ids. It
 * also checks the first-day calendar and how units are saved to and read from preferences. Each
 * record is built from a 44-field array against the test's own loader, so that loader's units
 * apply to it.
 */
package com.ixdalio.meteolib;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

	/**
	 * JUnit builds a new test object for each test, so every test gets its own loader from
	 * getNewInstance.
	 */
	private final DataLoader mLoader = DataLoader.getNewInstance();

	/**
	 * Every field is "1" except the date in field 0 and the one field under test. MeteoInfo is an
	 * inner class and is built through mLoader.
	 */
	private DataLoader.MeteoInfo day(String date, int index, String value) {
		String[] fields = new String[44];
		Arrays.fill(fields, "1");
		fields[0] = date;
		fields[index] = value;
		return mLoader.new MeteoInfo(fields);
	}

	private String info(int index, String value) {
		// Only the field under test is read back, formatted with the loader's current units.
		return day("20260105", index, value).getInfo(index);
	}

	@Test
	public void temperaturesInCelsiusOrTruncatedFahrenheit() {
		assertEquals("21°C", info(DataLoader.MeteoInfo_tempMat, "21"));
		mLoader.setTemperatureUnit(DataLoader.FARENTHEIT_UNIT);
		// 21 °C is 69.8 °F and -1 °C is 30.2 °F, so Fahrenheit values are truncated to 69 and 30.
		assertEquals("69°F", info(DataLoader.MeteoInfo_tempMaxSoir, "21"));
		assertEquals("30°F", info(DataLoader.MeteoInfo_ressentApr, "-1"));
		assertEquals("f", mLoader.getTemperatureUnitForUrl());
		// With an arbitrary unit value 7, the URL unit is still "c".
		mLoader.setTemperatureUnit(7);
		assertEquals("c", mLoader.getTemperatureUnitForUrl());
	}

	@Test
	public void speedsInKmhMphOrMetresPerSecond() {
		mLoader.setSpeedTranslation("km/h", "mph", "m/s");
		assertEquals("100 km/h", info(DataLoader.MeteoInfo_forceVentMat, "100"));
		mLoader.setSpeedUnit(DataLoader.MPH_UNIT);
		// 100 km/h is 62.14 mph, which is shown as 62. 50 km/h is 13.89 m/s, and 14 is expected.
		assertEquals("62 mph", info(DataLoader.MeteoInfo_rafaleVentSoir, "100"));
		mLoader.setSpeedUnit(DataLoader.MS_UNIT);
		assertEquals("14 m/s", info(DataLoader.MeteoInfo_forceVentApr, "50"));
		assertEquals("ms", mLoader.getSpeedUnitForUrl());
	}

	@Test
	public void missingValuesLimitsSunshineChancesAndReliability() {
		// "none" and "NONE" both give "-", so the check ignores case.
		assertEquals("-", info(DataLoader.MeteoInfo_tempMat, "none"));
		assertEquals("-", info(DataLoader.MeteoInfo_brouApr, "NONE"));
		assertEquals("1200 m", info(DataLoader.MeteoInfo_zeroMat, "1200"));
		// Sunshine is divided by ten and shown out of 10, so 75 gives 7/10.
		assertEquals("7/10", info(DataLoader.MeteoInfo_ensoleilMat, "75"));
		assertEquals("1/10", info(DataLoader.MeteoInfo_ensoleilApr, "x"));
		assertEquals("40 %", info(DataLoader.MeteoInfo_precipSoir, "40"));
		// Reliability is multiplied by 20, so 4 gives 80 %. A value that is not a number gives
		// "-".
		assertEquals("80 %", info(DataLoader.MeteoInfo_fiabMat, "4"));
		assertEquals("-", info(DataLoader.MeteoInfo_fiabApr, "x"));
		assertEquals("20260105", info(DataLoader.MeteoInfo_date, "20260105"));
	}

	@Test
	public void windDirectionsBecomeStringIds() {
		// A wind direction becomes the text of a string resource id, and 10 degrees is north.
		assertEquals(String.valueOf(R.string.nord), info(DataLoader.MeteoInfo_direcVentMat, "10"));
		// 338 is north but 337 is north-west, which puts the sector edge between them. The other
		// checks land at 45, 90, 135, 180, 225 and 270 degrees. Text that cannot be read falls
		// back to north.
		assertEquals(R.string.nord, mLoader.degreesToCardinals("338"));
		assertEquals(R.string.nordouest, mLoader.degreesToCardinals("337"));
		assertEquals(R.string.nordest, mLoader.degreesToCardinals("45"));
		assertEquals(R.string.est, mLoader.degreesToCardinals("90"));
		assertEquals(R.string.sudest, mLoader.degreesToCardinals("135"));
		assertEquals(R.string.sud, mLoader.degreesToCardinals("180"));
		assertEquals(R.string.sudouest, mLoader.degreesToCardinals("225"));
		assertEquals(R.string.ouest, mLoader.degreesToCardinals("270"));
		assertEquals(R.string.nord, mLoader.degreesToCardinals("?"));
	}

	@Test
	public void firstDayCalendarComesFromTheFirstRecord() {
		// Building the two records is enough. The calendar that is read afterwards matches the
		// first one, 5 March 2024, with its month counted from zero.
		day("20240305", 1, "1");
		day("20240306", 1, "1");
		Calendar first = mLoader.getCalender1stDay();
		assertEquals(2024, first.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, first.get(Calendar.MONTH));
		assertEquals(5, first.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void unitsFromPreferencesPreferTheOldKeys() {
		SharedPreferences prefs = App.prefs();
		mLoader.saveUnitsInPreferences(prefs, DataLoader.FARENTHEIT_UNIT, DataLoader.MS_UNIT);
		mLoader.setUnitsFromPreferences(prefs);
		assertEquals(DataLoader.FARENTHEIT_UNIT, mLoader.getTemperatureUnit());
		assertEquals(DataLoader.MS_UNIT, mLoader.getSpeedUnit());
		// Once the old boolean keys are present they win over the saved units: "celcius" true
		// gives Celsius, and "kmh" false gives mph.
		prefs.edit().putBoolean("celcius", true).putBoolean("kmh", false).commit();
		mLoader.setUnitsFromPreferences(prefs);
		assertEquals(DataLoader.CELSIUS_UNIT, mLoader.getTemperatureUnit());
		assertEquals(DataLoader.MPH_UNIT, mLoader.getSpeedUnit());
	}
}
