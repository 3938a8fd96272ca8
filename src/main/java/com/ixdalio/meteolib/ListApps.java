/*
 * Opens a web page of further apps in a WebView, built from an optional "param" intent extra plus
 * the device language, country, app id and this package's version code. A WebViewClient intercepts
 * every navigation inside the page: links carrying the "mogo:extlink:" marker are handed to an
 * external viewer and this activity closes, while all other links are swallowed so the WebView
 * stays on the first page.
 */
package com.ixdalio.meteolib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ListApps extends Activity {
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        Intent intent = getIntent();
        String param = intent.getStringExtra("param");

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mToast.setText(getResources().getString(R.string.wait));
        mToast.show();

        WebView wv = (WebView) findViewById(R.id.webview);
        wv.setBackgroundColor(Color.BLACK);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("mogo:extlink:")) {
                    try {
                        String nurl = url.substring("mogo:extlink:".length());
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The viewer is started in its own task, then this screen finishes.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(nurl));
                        startActivity(i);
                        finish();
                    } catch (Exception e) {
                    }
                }
                // Returning true for every URL means the WebView itself loads nothing after the
                // initial page.
                return true;
            }
        });


        String lang = getResources().getConfiguration().locale.getLanguage();

        String version = readVersionCode(MeteoActivity.PACKAGE_NAME);
        // With no extra a default query part is used; trim() below strips surrounding whitespace
        // from either source.
        if (param == null) {
            param = "p0=android-moreapps";
        }
        param = param.trim();
        String url = "http://apps-pages.example/multipage?" + param + "&lang=" + lang
                + "&country=" + MeteoActivity.COUNTRY_ISO2 + "&app="
                + MeteoActivity.PAPP + "&ver=" + version + "&dev=android";

        wv.loadUrl(url);
    }

    /**
     * Returns "-" when no PackageInfo is returned, an empty string when the package is not found,
     * else the versionCode as text.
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
