/*
 * Requests one network-based location fix and reports it, or null, to the caller through
 * IMeteoLocationProvider.notifyLocFound with the caller's request id. State lives in static fields
 * shared across instances: the constructor registers itself as mInstance, subscribes a listener
 * and starts a watchdog thread. A fix, a setup exception or the 20-second timeout each end in
 * clean(), which unsubscribes and clears the instance so the next getInstance starts a new
 * request.
 */
package com.ixdalio.meteolib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

// Singleton
// Use clean() to unsubscribe
public class MeteoLocationProvider {

    private static LocationManager mLocationManager;
    private static LocationListener mLocationListener;
    /**
     * True while a request waits for a fix; cleared by the listener, the watchdog and clean().
     */
    private static boolean mProcessing;

    public static MeteoLocationProvider mInstance;

    /**
     * While a request is pending, returns the existing instance and ignores the new parent and
     * reqid; the constructor itself assigns mInstance.
     */
    public static MeteoLocationProvider getInstance(Context context, IMeteoLocationProvider parent, int reqid){
        if (mInstance == null){
            new MeteoLocationProvider(context, parent, reqid);
        }
        return mInstance;
    }

    /**
     * Repeated calls only reset the flag and instance once mLocationManager is already null.
     */
    public static void clean(){
        mProcessing = false;
        if (mLocationManager != null){
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
            mLocationListener = null;
        }
        mInstance = null;
    }

    public MeteoLocationProvider (Context context, final IMeteoLocationProvider parent, final int reqid){
        // Set before the request, so a failing request's clean() leaves no instance behind
        mInstance = this;
        try {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    mProcessing = false;
                    parent.notifyLocFound(reqid, location);
                    clean();
                }

                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                public void onProviderEnabled(String s) {
                }

                public void onProviderDisabled(String s) {
                }
            };

            mProcessing = true;
            // Minimum time and distance of 0 ask for updates as often as they come; the first one
            // ends the request through clean().
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        } catch (Exception e) {
            // Any exception during setup, such as from requestLocationUpdates, is reported at once
            // as a null location.
            parent.notifyLocFound(reqid, null);
            clean();
            return;
        }

        // Gives up after 20 seconds without a location, unless a later request took over
        final LocationListener listener = mLocationListener;
        Thread t = new Thread(){
            public void run() {
                long t = System.currentTimeMillis();
                // Polls once a second; the loop also stops when clean() or a newer request
                // replaced the listener, detected by reference comparison with the captured one.
                while (mProcessing && mLocationListener == listener && System.currentTimeMillis() -t < 20*1000) {
                    try {
                        sleep(1000);
                    } catch (Exception e) { }
                }
                // Re-checked after the loop so a fix that arrived during the last sleep is not
                // followed by a null report.
                if (mProcessing && mLocationListener == listener) {
                    mProcessing = false;
                    parent.notifyLocFound(reqid, null);
                    clean();
                }
            }
        };

        t.start();
    }
    interface IMeteoLocationProvider {
        public void notifyLocFound(int reqId, Location location);
    }
}
