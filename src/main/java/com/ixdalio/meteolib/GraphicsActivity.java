/*
 * Shows a per-day weather page in a WebView. onCreate reads the stored coordinates and city from
 * the app's shared preferences, the day index from the launching intent and the units from
 * DataLoader, then builds a query URL signed with a checksum and loads it. The result stays OK
 * unless the intent is missing or the city can't be URL-encoded, in which case it is set to
 * cancelled and the activity finishes. readVersionCode returns an installed package's versionCode
 * as text.
 */
package com.ixdalio.meteolib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Random;

public class GraphicsActivity extends Activity {
    /**
     * Intent extra key for the day index; a missing extra means day 0.
     */
    public static String DAY_INDEX = "day_index";

    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        // Default result; only the failure branches below replace it with RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mToast.setText(getResources().getString(R.string.wait));
        mToast.show();

        WebView wv = (WebView) findViewById(R.id.webview);
        wv.setBackgroundColor(Color.WHITE);
        Intent intent = getIntent();
        SharedPreferences prefs = getSharedPreferences(MeteoActivity.PACKAGE_NAME, MODE_PRIVATE);
        float latitude = DataLoader.getInstance().getLatitudeFromPreferences(prefs);
        float longitude = DataLoader.getInstance().getLongitudeFromPreferences(prefs);
        String city = prefs.getString("currentCity", MeteoActivity.DEFAULT_CITY);
        int dayIndex = 0;

        if (intent == null){
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            dayIndex = intent.getIntExtra(DAY_INDEX, 0);
        }

        String lang = getResources().getConfiguration().locale.getLanguage();

        String speedUnit = DataLoader.getInstance().getSpeedUnitForUrl();
        String temperatureUnit = DataLoader.getInstance().getTemperatureUnitForUrl();
        // Random salt, made non-negative with Math.abs, sent as the rd parameter and also hashed
        // into chk.
        String rnd = String.valueOf(Math.abs( new Random(System.currentTimeMillis()).nextInt()));

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added; March gives 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // The checksum is the md5 of the secret key, the salt and the date digits joined with no
        // separators, so day 5 and month 3 add "53" before the year digits; the same rd, d, m and
        // y values go into the query so they match the hash.
        String chk = DataLoader.md5(MeteoActivity.MOGOENGINE_SECRETKEY + rnd +
                day + month + year);
        try {
            String host = "weather-data.example";
            String url = "https://" + host + "/meteo_get_data_pro_new?country=" + MeteoActivity.COUNTRY_ISO2 + "&lang=" + lang;
            // Only the city is URL-encoded; coordinates and units are appended exactly as printed.
            url += "&lat=" + latitude + "&lon=" + longitude + "&city=" + URLEncoder.encode(city, "UTF-8");
            url += "&rd=" + rnd + "&chk=" + chk;
            url += "&d=" + day + "&m=" + month + "&y=" + year + "&temp=" + temperatureUnit + "&speed=" + speedUnit + "&dayidx=" + dayIndex;

            // JavaScript is enabled before loading so the returned page's scripts can run.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            wv.loadUrl(url);
        } catch (UnsupportedEncodingException e) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Returns "-" when getPackageInfo yields null, an empty string when the package is not
     * installed, otherwise the versionCode as text.
     */
    public String readVersionCode(String packageName) {
        String version = "-";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
            if (pi != null) {
                version = String.valueOf(pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return version;
    }
}
