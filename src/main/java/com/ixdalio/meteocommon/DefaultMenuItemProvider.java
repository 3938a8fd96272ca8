/*
 * Builds side menu entries linking to other apps, one static method per store, each returning a
 * new list on every call. Every list holds app entries followed by one UrlItem pointing at a store
 * listing page. Within a list every AppItem carries the same store code as its last argument: 0 in
 * getGoogleMenuItems, 1 in getAmazonMenuItems, 2 in getSamsungMenuItems and 4 in
 * getHuaweiMenuItems. The lists differ in length: the Google and Amazon ones have four apps, the
 * Samsung one adds a flashlight entry for five, and the Huawei one has two.
 */
package com.ixdalio.meteocommon;

import com.ixdalio.android.DoubleSideMenuActivity;
import com.ixdalio.android.menu.MenuListItem;
import com.ixdalio.meteocommon.menu.AppItem;
import com.ixdalio.meteocommon.menu.UrlItem;

import java.util.ArrayList;
import java.util.List;

public class DefaultMenuItemProvider {

    /**
     * Items keep the order they are added in, so the link entry always comes last.
     */
    public static List<MenuListItem> getGoogleMenuItems(DoubleSideMenuActivity activity) {
        List<MenuListItem> items = new ArrayList<MenuListItem>();
        items.add(new AppItem(activity, R.drawable.ic_app_horo, R.string.horoscope, "com.ixdalio.horoscope", 0));
        items.add(new AppItem(activity, R.drawable.ic_app_ellehoroscope, R.string.ellehoroscope, "com.ixdalio.ellehoroscope", 0));
        items.add(new AppItem(activity, R.drawable.ic_app_dailyhoroscope, R.string.dailyhoroscope, "com.ixdalio.horoscopepremium", 0));
        items.add(new AppItem(activity, R.drawable.ic_app_weather_news_pro, R.string.weather_news_pro, "com.ixdalio.meteoxxl", 0));
        items.add(new UrlItem(activity, R.drawable.ic_app_ourapps, R.string.all_apps, "https://play.google.com/store/apps/developer?id=Example+Developer"));
        return items;
    }

    public static List<MenuListItem> getAmazonMenuItems(DoubleSideMenuActivity activity) {
        List<MenuListItem> items = new ArrayList<MenuListItem>();
        items.add(new AppItem(activity, R.drawable.ic_app_horo, R.string.horoscope, "com.ixdalio.horoscope", 1));
        items.add(new AppItem(activity, R.drawable.ic_app_ellehoroscope, R.string.ellehoroscope, "com.ixdalio.ellehoroscope", 1));
        items.add(new AppItem(activity, R.drawable.ic_app_dailyhoroscope, R.string.dailyhoroscope, "com.ixdalio.horoscopepremium", 1));
        items.add(new AppItem(activity, R.drawable.ic_app_weather_news_pro, R.string.weather_news_pro, "com.ixdalio.meteoxxl", 1));
        items.add(new UrlItem(activity, R.drawable.ic_app_ourapps, R.string.all_apps, "http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&field-brandtextbin=Example%20Developer&node=2350149011"));
        return items;
    }

    /**
     * Same apps as the other stores plus the flashlight entry, inserted before the weather entry.
     */
    public static List<MenuListItem> getSamsungMenuItems(DoubleSideMenuActivity activity) {
        List<MenuListItem> items = new ArrayList<MenuListItem>();
        items.add(new AppItem(activity, R.drawable.ic_app_horo, R.string.horoscope, "com.ixdalio.horoscope", 2));
        items.add(new AppItem(activity, R.drawable.ic_app_ellehoroscope, R.string.ellehoroscope, "com.ixdalio.ellehoroscope", 2));
        items.add(new AppItem(activity, R.drawable.ic_app_dailyhoroscope, R.string.dailyhoroscope, "com.ixdalio.horoscopepremium", 2));
        items.add(new AppItem(activity, R.drawable.ic_app_flashlite, R.string.flashlight, "com.ixdalio.flashlight", 2));
        items.add(new AppItem(activity, R.drawable.ic_app_weather_news_pro, R.string.weather_news_pro, "com.ixdalio.meteoxxl", 2));
        items.add(new UrlItem(activity, R.drawable.ic_app_ourapps, R.string.all_apps, "samsungapps://SellerDetail/SELLER_ID"));
        return items;
    }

    /**
     * Uses a different weather icon from the other lists, and its link entry is labelled with the
     * idmobile string instead of all_apps.
     */
    public static List<MenuListItem> getHuaweiMenuItems(DoubleSideMenuActivity activity) {
        List<MenuListItem> items = new ArrayList<MenuListItem>();
        items.add(new AppItem(activity, R.drawable.ic_app_horo, R.string.horoscope, "com.ixdalio.horoscope", 4));
        items.add(new AppItem(activity, R.drawable.ic_app_weathernewspro, R.string.weather_news_pro, "com.ixdalio.meteoxxl", 4));
        items.add(new UrlItem(activity, R.drawable.ic_app_idmobile, R.string.idmobile, "http://developer.example"));
        return items;
    }
}
