package com.ixdalio.meteolib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixdalio.rumeteo.RUMeteo;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Runs the app as its host does: the stand-in server, the launcher's intent, the device's location and looper. */
final class App {

	private App() {
	}

	/** A new process: the forecast loader and the location request start from their defaults. */
	static StandInServer freshProcess() throws Exception {
		new RUMeteo(); // the edition's configuration, set when the class is first used
		MeteoLocationProvider.clean();
		DataLoader.getInstance().setTemperatureUnit(MeteoActivity.DEFAULT_TEMPERATURE_UNIT);
		DataLoader.getInstance().setSpeedUnit(MeteoActivity.DEFAULT_SPEED_UNIT);
		return new StandInServer(MeteoActivity.MOGOENGINE_SECRETKEY).start();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences("com.ixdalio.rumeteo", 0);
	}

	/** A city chosen before, the help already seen. */
	static void savedCity(String name, double lat, double lon) {
		prefs().edit().putString("currentCity", name).putFloat("curlat", (float) lat).putFloat("curlon", (float) lon)
				.putBoolean("firsthelp", true).commit();
	}

	static Intent launcher() {
		return context().getPackageManager().getLaunchIntentForPackage("com.ixdalio.rumeteo");
	}

	static ActivityController<RUMeteo> start(Intent intent) {
		return Robolectric.buildActivity(RUMeteo.class, intent).setup();
	}

	/** The device reports a network fix. */
	static void locate(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The last alert shown, the progress dialog aside. */
	static AlertDialog lastAlert() {
		AlertDialog last = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof MyProgressDialog)) {
				last = (AlertDialog) dialog;
			}
		}
		return last;
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000; // more than the 20 s that the app waits for a location
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out");
	}
}
