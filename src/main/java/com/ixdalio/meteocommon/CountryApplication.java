/*
 * Application subclass that also keeps an ad factory and a forecast period, either set explicitly
 * or worked out from the clock.
 */
package com.ixdalio.meteocommon;

import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.meteocommon.model.PeriodForecast;

import java.util.Calendar;

public class CountryApplication extends MeteoCommonApplication {

    /**
     * Null means no period was set, so getCurrentPeriod falls back to the hour of day; once set,
     * no method here clears it.
     */
    private Integer currentPeriod;

    private AdFactory adFactory;

    public CountryApplication() {
        INSTANCE = this;
    }

    public static CountryApplication getInstance() {
        // The cast fails if the running application is not a CountryApplication.
        return (CountryApplication) INSTANCE;
    }

    public void setAdFactory(AdFactory adFactory) {
        this.adFactory = adFactory;
    }

    public AdFactory getAdFactory() {
        return adFactory;
    }

    public void setCurrentPeriod(int currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    /**
     * Without a set period it is taken from the clock: before 12 is morning, 12 to 17 afternoon,
     * 18 and later evening. For example 14:30 gives afternoon.
     */
    public int getCurrentPeriod() {
        if (currentPeriod == null) {
            int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hourOfDay < 12) {
                return PeriodForecast.MORNING;
            } else if (hourOfDay >= 12 && hourOfDay < 18) {
                return PeriodForecast.AFTERNOON;
            } else {
                return PeriodForecast.EVENING;
            }
        }
        return currentPeriod;
    }
}
