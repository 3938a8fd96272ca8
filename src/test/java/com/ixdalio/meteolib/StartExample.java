package com.ixdalio.meteolib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdalio.rumeteo.RUMeteo;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start example (see README), not part of the test run: the launcher starts the app on a phone at
 * -Dposition=LAT,LON (without it, no location fix) that has no geocoding backend; the forecast is printed and
 * drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoGeocoderBackend.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		String position = System.getProperty("position");
		StandInServer server = App.freshProcess();
		ActivityController<RUMeteo> controller = App.start(App.launcher());
		RUMeteo activity = controller.get();
		if (position != null) {
			String[] latLon = position.split(",");
			App.locate(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
		}
		App.waitUntil(() -> ForecastStartTest.shown(activity));
		print(activity.getWindow().getDecorView());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// the first frame starts the fade-in of the scenes; the picture is taken once it has ended
		screen.draw(new Canvas(bitmap));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		for (int half : new int[] { R.id.layoutLeftAnim, R.id.layoutRightAnim }) {
			View scene = activity.findViewById(half);
			if (scene.getAnimation() != null && scene.getAnimation().hasEnded()) {
				scene.clearAnimation();
			}
		}
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
		controller.pause().stop().destroy();
		server.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).length() > 0) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
