/*
 * Obtains one device location for a BaseActivity and hands it to an OnLocationFoundListener. The
 * constructor fetches the LocationManager and asks the activity for location permission, passing
 * itself so the outcome arrives through onPermissionGranted or onPermissionNotGranted. On grant it
 * picks the most precise last-known fix, asks for live updates and starts a background timer. A
 * fresh fix reports itself and clears the static mProcessing flag. The timer reports the
 * last-known fix only if that flag is still set when time runs out. The manager, listener and flag
 * are static, so every instance shares them and clean() resets them for all.
 */
package com.ixdalio.meteocommon.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.meteocommon.BaseActivity;
import com.ixdalio.meteocommon.dao.AdDao;

import java.util.ArrayList;
import java.util.List;

public class MeteoLocationProvider implements BaseActivity.LocationPermissionRequester {
    /**
     * Upper bound on the wait for a fresh fix. The timer thread checks it only after each
     * one-second sleep, so the fallback fires after roughly 5 seconds, rounded up to the next
     * poll.
     */
    public static final int TIMOUT_MILLISEC = 5000;
    private static final boolean LOG = false;
    private static final String TAG = "IDMOBILE";
    /**
     * Set while a live update request is pending. The timeout thread reports only if it still
     * reads true, so a fix that arrives first suppresses the fallback.
     */
    private static boolean mProcessing;
    private static LocationManager mLocationManager;
    private static LocationListener mLocationListener;
    private final BaseActivity baseActivity;
    private final OnLocationFoundListener onLocationFoundListener;

    /**
     * Removes pending updates, forgets the shared manager and listener, and clears mProcessing so
     * a running timeout thread exits without reporting. A second call only resets the flag,
     * because the manager is then null.
     */
    public static void clean() {
        mProcessing = false;
        if (mLocationManager != null) {
            if (mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
            mLocationManager = null;
            mLocationListener = null;
        }
    }

    /**
     * Only the network provider is ever returned, and only when coarse permission is granted and
     * that provider is switched on. An empty list sends onPermissionGranted down its disabled
     * branch. It reads the shared mLocationManager, so that must be set.
     */
    private List<String> getEnabledLocationProviders(Context context) {
        List<String> ret = new ArrayList<String>();

        boolean coarse = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
        if (coarse && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            ret.add(LocationManager.NETWORK_PROVIDER);
        }
        return ret;
    }

    public MeteoLocationProvider(BaseActivity baseActivity, OnLocationFoundListener onLocationFoundListener) {
        this.baseActivity = baseActivity;
        this.onLocationFoundListener = onLocationFoundListener;
        // This assignment overwrites the manager shared with any earlier instance.
        mLocationManager = (LocationManager) baseActivity.getSystemService(Context.LOCATION_SERVICE);
        Analytics.getInstance(baseActivity).onEvent("localization-request");

        // Without a location service the listener gets null at once and permission is never
        // requested.
        if (mLocationManager == null) {
            onLocationFoundListener.onLocationFound(null);
            clean();
            Analytics.getInstance(baseActivity).onEvent("localization-unavailable");
        } else {
            baseActivity.requestLocationPermission(this);
        }
    }

    @Override
    public void onPermissionNotGranted() {
        if (onLocationFoundListener != null) {
            onLocationFoundListener.onLocationFound(null);
        }
    }

    @Override
    public void onPermissionGranted() {
        // All requested permissions are granted. Localize!

        final List<String> locationProviders = getEnabledLocationProviders(baseActivity);
        List<Location> locations = new ArrayList<Location>();
        if (locationProviders.size() > 0) {
            // On récupère la dernière localisation
            for (int i = 0; i < locationProviders.size(); i++) {
                // Holding either fine or coarse permission is enough for the loop to go on and
                // call getLastKnownLocation.
                if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location tmpLoc = mLocationManager.getLastKnownLocation(locationProviders.get(i));
                if (tmpLoc != null) {
                    locations.add(tmpLoc);
                }
            }
            // On cherche la localisation la plus précise
            String bestProvider = null;
            Float bestAccuracy = null;
            Location bestLocation = null;
            // A lower getAccuracy() means a tighter radius, so the smallest value wins. For
            // example, fixes with accuracy 50 and 20 select the 20 one. Fixes without accuracy are
            // used only by the fallback below.
            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).hasAccuracy()) {
                    float tmpAccuracy = locations.get(i).getAccuracy();
                    if (bestAccuracy == null || bestAccuracy > tmpAccuracy) {
                        bestAccuracy = tmpAccuracy;
                        bestProvider = locations.get(i).getProvider();
                        bestLocation = locations.get(i);
                    }
                }
            }
            // If no fix reports accuracy, the first enabled provider is still used for the update
            // request, and the first fix, if there is one, becomes the value reported on timeout.
            if (bestProvider == null && locationProviders.size() > 0) {
                bestProvider = locationProviders.get(0);
            }
            if (bestLocation == null && locations.size() > 0) {
                bestLocation = locations.get(0);
            }
            Analytics.getInstance(baseActivity).onEvent("localization-enabled");
            // Copied into a final local so the timeout Runnable can capture it.
            final Location finalLastKnownLocation = bestLocation;

            // On tente de rafraichir la localisation
            // The listener of an earlier request that still waits is removed first.
            if (mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
            mLocationListener = new LocationListener() {

                // Saves the fix through AdDao, then calls clean(), which removes this listener so
                // later updates are not delivered, and reports the fix. The cleared flag stops the
                // timer from also reporting.
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the network location provider.
                    // We remove updates and listener.
                    mProcessing = false;

                    AdDao dao = new AdDao(baseActivity);
                    dao.saveLastLocation(location);

                    MeteoLocationProvider.clean();
                    onLocationFoundListener.onLocationFound(location);
                    Analytics.getInstance(baseActivity).onEvent("localization-updated");
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            mProcessing = true;
            // Asks the chosen provider for updates at most every 1000 ms and after 1 m of
            // movement. The listener unregisters itself after the first fix.
            mLocationManager.requestLocationUpdates(bestProvider, 1000, 1, mLocationListener);
            final LocationListener requestListener = mLocationListener;

            // Handler
            final Handler handler = new Handler();

            // We create a thread here in order to call onLocationFound even if we don't get the new localization.
            new Thread() {
                public void run() {
                    long start = System.currentTimeMillis();
                    // Polls the shared flag once per second instead of blocking, so a fresh fix,
                    // clean() or a later request ends the wait at the next wake-up.
                    while (mProcessing && mLocationListener == requestListener && System.currentTimeMillis() - start < TIMOUT_MILLISEC) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }

                    // A flag still set means no fix arrived in time. The thread resets the shared
                    // state itself, then posts the last-known fix, possibly null, through the
                    // Handler. That Handler was created by new Handler() on the thread running
                    // onPermissionGranted, so that thread needs a Looper and the listener is
                    // called back on it.
                    if (mProcessing && mLocationListener == requestListener) {
                        mProcessing = false;
                        clean();
                        Analytics.getInstance(baseActivity).onEvent("localization-timeout");

                        // Report the last known location
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalLastKnownLocation == null) {
                                    Analytics.getInstance(baseActivity).onEvent("localization-last-unavailable");
                                } else {
                                    Analytics.getInstance(baseActivity).onEvent("localization-last-available");
                                }
                                onLocationFoundListener.onLocationFound(finalLastKnownLocation);
                            }
                        });
                    }
                }
            }.start();

        } else {
            // No enabled provider: null is reported and no updates are requested.
            clean();
            Analytics.getInstance(baseActivity).onEvent("localization-disabled");
            onLocationFoundListener.onLocationFound(null);
        }
    }

    /**
     * Null is also delivered when no location service exists or when permission is refused.
     */
    public static interface OnLocationFoundListener {

        /**
         * When calling this method, location is null if location providers are disabled or if no LAST location is found.
         *
         * @param location
         */
        void onLocationFound(Location location);
    }

}
