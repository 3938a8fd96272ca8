/*
 * Checks that starting the app from its launcher intent opens RUMeteo, which at first shows only a
 * loading layout and a progress dialog with the updating message, not the main layout.
 */
package com.ixdalio.meteolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.ixdalio.rumeteo.RUMeteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartShowsLoadingLayoutAndProgressDialog() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.ixdalio.rumeteo");
		// The package's launch intent must name RUMeteo as its component, so the activity built
		// below is the one a launcher would start.
		assertEquals(RUMeteo.class.getName(), launch.getComponent().getClassName());

		ActivityController<RUMeteo> controller = Robolectric.buildActivity(RUMeteo.class, launch).setup();
		// Runs the tasks queued on the main looper during setup, so the views and dialog are
		// checked after that work has happened.
		shadowOf(Looper.getMainLooper()).idle();
		RUMeteo activity = controller.get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// A single content child and no mainlayout mean the loading layout is shown instead of the
		// forecast screen.
		assertEquals(1, content.getChildCount());
		assertNull(activity.findViewById(R.id.mainlayout));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyProgressDialog);
		assertTrue(dialog.isShowing());
		// The message is read through the dialog's Robolectric shadow and must match the updating
		// string resource.
		assertEquals(activity.getString(R.string.updating),
				((ShadowProgressDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage().toString());
		// Takes the activity through the rest of its lifecycle to end the test.
		controller.pause().stop().destroy();
	}
}
