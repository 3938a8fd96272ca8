/*
 * Adapts the shared weather main screen to one country. A static block fills the shared Config
 * values. The overridden hooks give the base activity its full app name, a menu of related-app and
 * link entries, and extra ad view configurations.
 */
package com.ixdalio.meteo;

import com.ixdalio.android.ad.common.AdViewConfiguration;
import com.ixdalio.android.menu.MenuListItem;
import com.ixdalio.meteocommon.Config;
import com.ixdalio.meteocommon.MainActivity;
import com.ixdalio.meteocommon.menu.AppItem;
import com.ixdalio.meteocommon.menu.UrlItem;
import com.ixdalio.meteocommon.util.AdUtil;

import java.util.ArrayList;
import java.util.List;

public class MeteoActivity extends MainActivity {

    static {
        // A static block runs once, when the class is initialized and before any instance of this
        // activity exists, so these Config values are in place for every MeteoActivity the base
        // class sets up.
        Config.METEO_HOSTNAME = "weather.example";
        Config.COUNTRY_ISO2 = "RU";
        Config.DEFAULT_LANGUAGE = "ru_RU";
        Config.DEFAULT_SPEED_UNIT = 2;
    }

    @Override
    public String getAppNameComplete() {
        return getString(R.string.app_name_complete);
    }

    @Override
    public List<MenuListItem> getGoogleMenuItems() {
        // The order of additions is the menu order. Each AppItem takes an icon, a title string, a
        // package name and a trailing 0. The last entry is a UrlItem, which carries a web address
        // instead of a package.
        List<MenuListItem> items = new ArrayList<>();
        items.add(new AppItem(this, R.drawable.ic_app_horo, R.string.horoscope, "com.ixdalio.horoscope", 0));
        items.add(new AppItem(this, R.drawable.ic_app_ellehoroscope, R.string.ellehoroscope, "com.ixdalio.ellehoroscope", 0));
        items.add(new AppItem(this, R.drawable.ic_app_dailyhoroscope, R.string.dailyhoroscope, "com.ixdalio.horoscopepremium", 0));
        items.add(new AppItem(this, R.drawable.ic_app_meteo_ukraine, R.string.ukraine_meteo, "com.ixdalio.ukrainemeteo", 0));
        items.add(new AppItem(this, R.drawable.ic_app_meteo_de, R.string.deutschland_meteo, "com.ixdalio.deutschlandmeteo", 0));
        items.add(new AppItem(this, R.drawable.ic_app_meteo_usa, R.string.usa_meteo, "com.ixdalio.usameteo", 0));
        items.add(new UrlItem(this, R.drawable.ic_app_ourapps, R.string.all_apps, "https://play.google.com/store/apps/developer?id=ID+Mobile+SA"));
        return items;
    }

    @Override
    public List<AdViewConfiguration> getAdmobExtraConfigurations() {
        // Three configurations are returned in this order, each an ID string plus two integer
        // dimensions.
        List<AdViewConfiguration> configurations = new ArrayList<>();
        configurations.add(new AdViewConfiguration("ADMOB_AD_UNIT_ID_1", 1280, 560));
        configurations.add(new AdViewConfiguration("ADMOB_AD_UNIT_ID_2", 260, 380));
        configurations.add(new AdViewConfiguration("ADMOB_AD_UNIT_ID_3", 600, 836));
        return configurations;
    }

    @Override
    public List<AdViewConfiguration> getLeadboltExtraConfigurations() {
        // Uses the application context rather than the activity, so the helper does not receive
        // this activity instance.
        return AdUtil.getLeadboltConfigurations(getApplicationContext());
    }
}
