/*
 * Unit settings screen: onStart checks the temperature and wind-speed radio buttons from
 * DataLoader, onPause reads them back and saves them through DataLoader into the shared
 * preferences, and any check change sets the result to OK so the caller can tell the units may
 * have changed. A further button records a FlurryAgent event and opens the OthersApps activity.
 */
package com.ixdalio.meteolib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.flurry.android.FlurryAgent;

public class OptionsActivity extends Activity {

	private SharedPreferences mPrefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is locked to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try {
			// Any failure to set the 32-bit pixel format is ignored and layout proceeds.
			getWindow().setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {}
		setContentView(R.layout.options);
		mPrefs = getSharedPreferences(MeteoActivity.PACKAGE_NAME, MODE_PRIVATE);
		
	}
	@Override
	public void onStart() {
		super.onStart();
		DataLoader dataLoader = DataLoader.getInstance();
		// Units are compared as int constants; any temperature unit other than Celsius checks the
		// Fahrenheit button.
		boolean isCelcius = dataLoader.getTemperatureUnit() == DataLoader.CELSIUS_UNIT;
        boolean iskmh = dataLoader.getSpeedUnit() == DataLoader.KMH_UNIT;
        boolean ismph = dataLoader.getSpeedUnit() == DataLoader.MPH_UNIT;
        // If the stored speed unit matches none of the three constants, no speed button is
        // checked.
        boolean isms = dataLoader.getSpeedUnit() == DataLoader.MS_UNIT;
        
		RadioButton rb;
		rb = (RadioButton) findViewById(R.id.rbcelcius);
		rb.setChecked(isCelcius);
		rb = (RadioButton) findViewById(R.id.rbfahrenheit);
		rb.setChecked(!isCelcius);
		rb = (RadioButton) findViewById(R.id.rbkmh);
		rb.setChecked(iskmh);
		rb = (RadioButton) findViewById(R.id.rbmph);
		rb.setChecked(ismph);
		rb = (RadioButton) findViewById(R.id.rbms);
		rb.setChecked(isms);
		// Listeners are attached after the setChecked calls above, so on first start restoring the
		// stored state does not set RESULT_OK.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setResult(RESULT_OK);
            }
        };
		
		((RadioButton) findViewById(R.id.rbcelcius)).setOnCheckedChangeListener(listener);
		((RadioButton) findViewById(R.id.rbfahrenheit)).setOnCheckedChangeListener(listener);
		((RadioButton) findViewById(R.id.rbkmh)).setOnCheckedChangeListener(listener);
		((RadioButton) findViewById(R.id.rbmph)).setOnCheckedChangeListener(listener);
		((RadioButton) findViewById(R.id.rbms)).setOnCheckedChangeListener(listener);
	}
	@Override
	public void onPause(){
		super.onPause();
		// Saving in onPause stores the units whenever the screen is left, with no confirm step;
		// any error is swallowed.
		try {
			boolean isCelcius = ((RadioButton) findViewById(R.id.rbcelcius)).isChecked();
			boolean iskmh = ((RadioButton) findViewById(R.id.rbkmh)).isChecked();
	        boolean ismph = ((RadioButton) findViewById(R.id.rbmph)).isChecked();
	        boolean isms = ((RadioButton) findViewById(R.id.rbms)).isChecked();
			
			int tempUnit = isCelcius ? DataLoader.CELSIUS_UNIT : DataLoader.FARENTHEIT_UNIT;
			// Speed falls through to m/s when neither km/h nor mph is checked, including when no
			// speed button is checked.
			int speedUnit = iskmh ? DataLoader.KMH_UNIT : (ismph ? DataLoader.MPH_UNIT : DataLoader.MS_UNIT);
			DataLoader.getInstance().saveUnitsInPreferences(mPrefs, tempUnit, speedUnit);
		} catch (Exception ex) {
		}
	}
	public void onMoreButtonClick(View view) {
    	FlurryAgent.onEvent("MORE-APP");
    	startActivity(new Intent(getApplicationContext(), OthersApps.class));
	} 
}
