/*
 * A test screen for the ad cascade and banner pipeline. onCreate calls setup, which parses a fixed
 * JSON list of ad placements and writes each place's cascade codes into AdDao. setup then builds a
 * banner AdFactory from string resources, reads back the cascade for place 1 and loads a
 * ComboBannerAdView inside a yellow full-screen layout. A separate location path asks for
 * coarse-location permission when it is missing. Once permission is granted, either at once or
 * through onRequestPermissionsResult, it subscribes to network location updates that are only
 * logged.
 */
package com.ixdalio.meteo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.combo.ComboBannerAdView;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.AdType;
import com.ixdalio.android.ad.common.AdViewConfiguration;
import com.ixdalio.meteocommon.dao.AdDao;
import com.ixdalio.meteocommon.util.AdUtil;
import com.ixdalio.meteocommon.util.MeteolibAdUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpikeActivity extends Activity {

    /**
     * Shared state for the location path: setupLocation must assign this before
     * onPermissionGranted runs on either grant path, because that method calls it without a null
     * check.
     */
    private LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A JSONException from the fixed JSON is rethrown unchecked, so malformed input crashes
        // activity creation instead of leaving a blank screen.
        try {
            setup();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void setup() throws JSONException {
        // Turning on this static flag also enables every log call in this class that is guarded by
        // AdFactory.LOG.
        AdFactory.LOG = true;
        AdDao dao = new AdDao(this);

        Log.d("IDMOBILE", "1");
        {
            // Four placements, places 1 to 4, all with cascade [32,33]. The first three carry a
            // code and a type of banner, interstitial or native. The fourth has no code and type
            // unknown.
            String adCascade = "{\"advertisements\":[{\"code\":2,\"cascade\":[32,33],\"place\":1,\"type\":\"banner\"},{\"code\":10,\"cascade\":[32,33],\"place\":2,\"type\":\"interstitial\"},{\"code\":10,\"cascade\":[32,33],\"place\":3,\"type\":\"native\"},{\"cascade\":[32,33],\"place\":4,\"type\":\"unknown\"}]}";

            JSONObject obj = new JSONObject(adCascade);
            Log.d("IDMOBILE", "obj=" + obj);

            // Places 1 through 9 are queried, more than the four in the JSON. When the lookup
            // yields null for a place, nothing is written to the DAO for it.
            for (int i = 1; i < 10; i++) {
                int[] cascade = AdUtil.getAdCascadeCodes(obj, i);
                Log.d("IDMOBILE", "SpikeActivity.setup: i=" + i + " cascade=" + getStringForArray(cascade));
                if (cascade != null) {
                    dao.updateAdCascade(i, cascade);
                    Log.d("IDMOBILE", "SpikeActivity.setup: cascade updated");
                }
            }
        }

        AdFactory adFactory = getNewBannerFactory(this, 0, false);
        // Place 1 is the banner entry stored above. The factory is passed along with it, and the
        // resulting list of network codes feeds the banner container.
        List<Integer> adCascade = AdUtil.getAdCascade(this, 1, AdType.BANNER, adFactory);
        Log.d("IDMOBILE", "adCascade=" + adCascade);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootLayout.setBackgroundColor(Color.YELLOW);

        ComboBannerAdView adContainer = new ComboBannerAdView(this);
        // The container is set up before it is added to the layout. load is called last, after
        // setContentView has attached the view hierarchy.
        adContainer.setup(this, adFactory, adCascade, "BANNER", null, "en");
        rootLayout.addView(adContainer);
        setContentView(rootLayout);
        adContainer.load();
    }

    /**
     * Builds a comma-separated, bracketed string by repeated concatenation. For example, {32,33}
     * gives "[32,33]", an empty array gives "[]" and null gives "null".
     */
    private String getStringForArray(int[] arr) {
        if (arr == null) {
            return "null";
        } else {
            String str = "[";
            for (int i=0; i<arr.length; i++) {
                if (i > 0) {
                    str = str + ",";
                }
                str = str + arr[i];
            }
            str = str + "]";
            return str;
        }
    }

    /**
     * Registers a banner ID for each network, taken from string resources or from the
     * MeteolibAdUtil helpers for the given proId. Two networks also get size-specific
     * configurations under key 1, and the factory gets an in-app banner layout and ad keywords.
     */
    public static AdFactory getNewBannerFactory(final Activity c, int proId, boolean forceAdMob) {
        // The resource must hold a decimal integer; otherwise parseInt throws
        // NumberFormatException. The parsed value is turned back into a string for two of the IDs
        // below.
        int mogoProdId = Integer.parseInt(c.getString(R.string.mogoads_product_id));
        String facebookPlacement = MeteolibAdUtil.getFacebookPlacementId(c, proId);
        List<String> dfpIds = MeteolibAdUtil.getDfpAdUnitIds(c, proId, forceAdMob);

        AdFactory factory = new AdFactory();
        factory.addId(AdType.BANNER, AdNetwork.FACEBOOK, facebookPlacement);
        factory.addId(AdType.BANNER, AdNetwork.AMAZON, c.getString(R.string.amazon_app_key));
        factory.addId(AdType.BANNER, AdNetwork.INMOBI, c.getString(R.string.inmobi_banner_property_id));
        factory.addId(AdType.BANNER, AdNetwork.MOBFOX, c.getString(R.string.mobfox_publisher_id));
        factory.addId(AdType.BANNER, AdNetwork.MOGOADS, String.valueOf(mogoProdId));
        factory.addId(AdType.BANNER, AdNetwork.LEADBOLT, c.getString(R.string.leadbolt_banner_section_id));
        List<AdViewConfiguration> leadboltConfigurations = new ArrayList<>();
        // Three configurations, each pairing a resource ID with a pair of numbers: 320x50, 468x60
        // and 728x90.
        leadboltConfigurations.add(new AdViewConfiguration(c.getString(R.string.leadbolt_banner_320x50_section_id), 320, 50));
        leadboltConfigurations.add(new AdViewConfiguration(c.getString(R.string.leadbolt_banner_468x60_section_id), 468, 60));
        leadboltConfigurations.add(new AdViewConfiguration(c.getString(R.string.leadbolt_banner_728x90_section_id), 728, 90));
        factory.addConfigurations(1, AdNetwork.LEADBOLT, leadboltConfigurations);
        // A global ID is registered with the context in addition to the per-banner ID on the next
        // line.
        factory.addGlobalId(c, AdNetwork.SMAATO, c.getString(R.string.smaato_publisher_id));
        factory.addId(AdType.BANNER, AdNetwork.SMAATO, c.getString(R.string.smaato_publisher_id));
        List<AdViewConfiguration> smaatoConfigurations = new ArrayList<>();
        smaatoConfigurations.add(new AdViewConfiguration(c.getString(R.string.smaato_banner_adspace_id), 320, 50));
        smaatoConfigurations.add(new AdViewConfiguration(c.getString(R.string.smaato_leaderboard_adspace_id), 728, 90));
        factory.addConfigurations(1, AdNetwork.SMAATO, smaatoConfigurations);
        factory.addId(AdType.BANNER, AdNetwork.ADINCUBE, c.getString(R.string.adincube_app_key));
        factory.addId(AdType.BANNER, AdNetwork.ADMOB, c.getString(R.string.admob_banner_id));
        factory.addId(AdType.BANNER, AdNetwork.ADMOB_ADAPTIVE, c.getString(R.string.admob_banner_id));
        // Each ID from dfpIds is added twice, once for the plain network and once for the adaptive
        // one, keeping the list order. An empty list adds nothing here.
        for (int i = 0; i < dfpIds.size(); i++) {
            factory.addId(AdType.BANNER, AdNetwork.DFP, dfpIds.get(i));
            factory.addId(AdType.BANNER, AdNetwork.DFP_ADAPTIVE, dfpIds.get(i));
        }
        factory.addId(AdType.BANNER, AdNetwork.DFP_ADAPTIVE, c.getString(R.string.dfp_ad_unit_id));
        factory.addGlobalId(c, AdNetwork.HUAWEI, c.getString(R.string.huawei_app_id));
        factory.addId(AdType.BANNER, AdNetwork.HUAWEI, c.getString(R.string.huawei_banner_id));
        factory.addId(AdType.BANNER, AdNetwork.INAPP, String.valueOf(mogoProdId));
        factory.setInappBannerLayoutResourceId(R.layout.inapp_banner);
        // The runnable given to the factory does nothing when run.
        factory.setInappBannerLayoutRunnable(new Runnable() {

            @Override
            public void run() {

            }
        });
        factory.setKeywords(c.getString(R.string.ad_keywords));
        return factory;
    }

    private void setupInlineAdaptiveBanner() {
        LinearLayout parent = new LinearLayout(this);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Sets a static flag on AdFactory, so the change affects every later factory user in the
        // process, not just this screen.
        AdFactory.TEST_ADS = true;

        setContentView(parent);
    }

    private void setupAnchoredAdaptiveBanner() {
        LinearLayout parent = new LinearLayout(this);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.setBackgroundColor(Color.YELLOW);

        AdFactory.TEST_ADS = true;

        setContentView(parent);
    }

    private void setupLocation() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = new ArrayList<>();
        // Only coarse location is checked. The network provider is added to the list only when
        // this permission is held and that provider is enabled.
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (coarseLocationGranted && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (AdFactory.LOG) Log.i("IDMOBILE", "SpikeActivity.getEnabledLocationProviders: NETWORK_PROVIDER is enabled");
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (AdFactory.LOG) Log.i("IDMOBILE", "SpikeActivity.requestLocationPermission: coarseLocationGranted=" + coarseLocationGranted);
        // With permission already held, updates start at once. Otherwise the request is tagged
        // with PERMISSIONS_REQUEST_LOCATION and the answer arrives in onRequestPermissionsResult.
        if (coarseLocationGranted) {
            onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * The request code that onRequestPermissionsResult matches to recognise this activity's
     * location request; other codes are ignored there.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 29523;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (AdFactory.LOG) Log.i("IDMOBILE", "BaseActivity.onRequestPermissionsResult: requestCode=" + requestCode);
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // Granted becomes true if any single result is granted. An empty result array, for
            // example when the request is interrupted, leaves it false and takes the not-granted
            // branch.
            boolean granted = false;
            for (int i = 0; i < grantResults.length; i++) {
                granted |= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            if (AdFactory.LOG) Log.i("IDMOBILE", "BaseActivity.onRequestPermissionsResult: granted=" + granted);
            if (granted) {
                onPermissionGranted();
            } else {
                onPermissionNotGranted();
            }
        }
    }

    private void onPermissionGranted() {
        // Standard LocationManager arguments: at least 1000 ms and 1 metre between updates. The
        // anonymous listener only logs each callback.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (AdFactory.LOG) Log.i("IDMOBILE", "SpikeActivity.onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (AdFactory.LOG) Log.i("IDMOBILE", "SpikeActivity.onProviderEnabled: provider=" + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (AdFactory.LOG) Log.i("IDMOBILE", "SpikeActivity.onProviderDisabled: provider=" + provider);
            }

            @Override
            public void onLocationChanged(Location location) {
                if (AdFactory.LOG) Log.i("IDMOBILE", "SpikeActivity.onLocationChanged: location=" + location);
            }
        });
    }

    private void onPermissionNotGranted() {

    }
}
