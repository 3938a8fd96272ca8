package com.ixdalio.meteocommon;

import com.ixdalio.android.ad.AdFactory;

import java.util.Calendar;

/**
 * Application that also holds a shared ad factory and an optional fixed period of the day.
 */
public class CountryApplication extends MeteoCommonApplication {

    private Integer currentPeriod;

    private AdFactory adFactory;

    public CountryApplication() {
        INSTANCE = this;
    }

    public static CountryApplication getInstance() {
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
     * Without a set period it is taken from the clock: before 12 is 1, 12 to 17 is 2, 18 and later
     * is 3. For example 14:30 gives 2.
     */
    public int getCurrentPeriod() {
        if (currentPeriod == null) {
            int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hourOfDay < 12) {
                return 1;
            } else if (hourOfDay >= 12 && hourOfDay < 18) {
                return 2;
            } else {
                return 3;
            }
        }
        return currentPeriod;
    }
}
