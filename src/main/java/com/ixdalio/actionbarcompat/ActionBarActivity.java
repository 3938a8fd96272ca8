package com.ixdalio.actionbarcompat;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Activity with an action bar whose home icon can be changed; a tap on that icon reaches
 * onOptionsItemSelected as android.R.id.home.
 */
public class ActionBarActivity extends Activity {

	private final ActionBarHelper mActionBarHelper = new ActionBarHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBarHelper.setIconHome(0);
	}

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	public class ActionBarHelper {

		/**
		 * Shows the given drawable as the home icon (0 keeps the current one) and makes it clickable.
		 */
		public void setIconHome(int iconRes) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				if (iconRes != 0) {
					actionBar.setIcon(iconRes);
				}
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}
}
