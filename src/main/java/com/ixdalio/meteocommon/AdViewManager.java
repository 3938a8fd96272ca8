/*
 * Builds and tracks the native ad views for two ad slots of a swipeable pager, one view per slot.
 * Every public call takes a pager position and offset, which getAdIndex maps to slot 0 or 1. That
 * index selects the stored view, the placement passed to the ad cascade lookup, and which of the
 * two ids registered through setNativeIds is used. getNewNativeAdView only creates a view, so
 * callers hand it back through setSwipeAdView before pause, resume or destroy can reach it. A
 * network with no registered ids falls back to string resources.
 */
package com.ixdalio.meteocommon;

import android.content.Context;
import android.location.Location;

import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.combo.ComboNativeAdView;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.AdType;
import com.ixdalio.android.ad.common.AdViewConfiguration;
import com.ixdalio.android.ad.common.NativeAdView;
import com.ixdalio.meteocommon.dao.AdDao;
import com.ixdalio.meteocommon.dao.AddressDao;
import com.ixdalio.meteocommon.model.MeteoAddress;
import com.ixdalio.meteocommon.util.AdUtil;
import com.ixdalio.meteocommon.util.MeteoUtil;
import com.ixdalio.meteocommon.views.Pager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdViewManager {

    private static final boolean LOG = false;

    /**
     * View for slot 0; null until set and again after destroy.
     */
    private NativeAdView swipeAdView1;
    private NativeAdView swipeAdView2;
    private MeteoAddress address;
    /**
     * Per-network pair of ids, element 0 for slot 0 and element 1 for slot 1; stays null until the
     * first setNativeIds call.
     */
    private Map<AdNetwork, String[]> ids;
    private BaseActivity activity;
    /**
     * Placement for slot 0, passed to the ad cascade lookup; adPlace2 serves slot 1.
     */
    private int adPlace1;
    private int adPlace2;


    public AdViewManager(BaseActivity activity, int adPlace1, int adPlace2) {
        this.activity = activity;
        this.adPlace1 = adPlace1;
        this.adPlace2 = adPlace2;
    }

    /**
     * Any input not mapped to the second slot replaces the slot 0 view; the earlier view is
     * overwritten without being destroyed.
     */
    public void setSwipeAdView(NativeAdView swipeAdView, int position, int offset) {
        if (getAdIndex(position, offset) == 0) {
            swipeAdView1 = swipeAdView;
        } else {
            swipeAdView2 = swipeAdView;
        }
    }

    public NativeAdView getSwipeAdView(int position, int offset) {

        if (getAdIndex(position, offset) == 0) {
            return swipeAdView1;
        } else {
            return swipeAdView2;
        }
    }

    public void setAddress(MeteoAddress address) {
        this.address = address;
    }

    /**
     * Acts only on the view of the slot the position maps to, and does nothing if that slot is
     * empty.
     */
    public void pause(int position, int offset) {
        if (getSwipeAdView(position, offset) != null) {
            getSwipeAdView(position, offset).pause();
        }
    }

    public void resume(int position, int offset) {
        if (getSwipeAdView(position, offset) != null) {
            getSwipeAdView(position, offset).resume();
        }
    }

    /**
     * Unlike the positional variant, pauses both slots.
     */
    public void pause() {
        if (swipeAdView1 != null) {
            swipeAdView1.pause();
        }
        if (swipeAdView2 != null) {
            swipeAdView2.pause();
        }
    }

    public void resume() {
        if (swipeAdView1 != null) {
            swipeAdView1.resume();
        }
        if (swipeAdView2 != null) {
            swipeAdView2.resume();
        }
    }

    /**
     * Fields are cleared after destroy so later pause, resume and getSwipeAdView calls see an
     * empty slot instead of a destroyed view.
     */
    public void destroy() {
        if (swipeAdView1 != null) {
            swipeAdView1.destroy();
            swipeAdView1 = null;
        }

        if (swipeAdView2 != null) {
            swipeAdView2.destroy();
            swipeAdView2 = null;
        }
    }

    public NativeAdView getNewNativeAdView(int position, int offset) {
        // The same index picks the placement here and the id element inside
        // getNewNativeFactoryForSwipe, so both match the same slot.
        int adIndex = getAdIndex(position, offset);
        int adPlace = adIndex == 1 ? adPlace2 : adPlace1;
        Location loc = new AdDao(activity).getLocationForAd(new AddressDao(activity).getCurrentCity());
        int background = activity.getResources().getColor(R.color.native_ad_background);
        AdFactory adFactory = getNewNativeFactoryForSwipe(activity, activity.getAdmobExtraConfigurations(),
                activity.getLeadboltExtraConfigurations(), adIndex);
        // Order of networks to try for this placement, worked out from the factory that now holds
        // the ids.
        List<AdNetwork> adCascade = AdUtil.getAdCascade(activity, adPlace, AdType.NATIVE, adFactory);

        String lang = MeteoUtil.getLanguage(activity);
        // Stay null when no address was set, and are passed to the view as null.
        String countryIso2 = null;
        String state = null;
        if (address != null) {
            countryIso2 = address.getCountryISO2();
            state = address.getAdministrativeAddress();
        }

        adFactory.setFacebookNativeLayoutResourceId(R.layout.layout_facebook_native_ad_centered);

        NativeAdView nativeAdView = new ComboNativeAdView(activity, adFactory, adCascade, loc, lang, countryIso2, state);

        nativeAdView.setBackgroundColor(background);
        return nativeAdView;
    }


    /**
     * Returns 1 only when the offset is negative and the position equals
     * Pager.NATIVE_AD2_POSITION; every other input gives 0. For example offset -1 at
     * NATIVE_AD2_POSITION gives 1, while offset 0 at that same position gives 0.
     */
    private int getAdIndex(int position, int offset) {
        int adIndex = 0;

        if (offset < 0) {
            if (position == Pager.NATIVE_AD_POSITION) {
                adIndex = 0;
            } else if (position == Pager.NATIVE_AD2_POSITION) {
                adIndex = 1;
            }
        }

        return adIndex;
    }

    /**
     * Calling again for the same network replaces both ids; id1 serves slot 0 and id2 slot 1.
     */
    public void setNativeIds(AdNetwork adNetwork, String id1, String id2) {
        if (ids == null) {
            ids = new HashMap<>();
        }
        ids.put(adNetwork, new String[]{id1, id2});
    }

    private AdFactory getNewNativeFactoryForSwipe(
            Context context, List<AdViewConfiguration> admobConfigurations, List<AdViewConfiguration> leadboltConfigurations, int adIndex) {
        AdFactory nativeFactory = getNewBaseNativeFactory(context, admobConfigurations, leadboltConfigurations);

        // A registered pair wins over the resource default; adIndex is always 0 or 1 from
        // getAdIndex, so it stays inside the two-element array.
        if (ids != null && ids.containsKey(AdNetwork.FACEBOOK)) {
            nativeFactory.addId(AdType.NATIVE, AdNetwork.FACEBOOK, ids.get(AdNetwork.FACEBOOK)[adIndex]);
        } else {
            nativeFactory.addId(AdType.NATIVE, AdNetwork.FACEBOOK, context.getString(R.string.facebook_native_swipe_placement_id));
        }

        if (ids != null && ids.containsKey(AdNetwork.ADMOB_ADVANCED)) {
            nativeFactory.addId(AdType.NATIVE, AdNetwork.ADMOB_ADVANCED, ids.get(AdNetwork.ADMOB_ADVANCED)[adIndex]);
        } else {
            nativeFactory.addId(AdType.NATIVE, AdNetwork.ADMOB_ADVANCED, context.getString(R.string.admob_native_advanced_id));
        }
        nativeFactory.setAdmobAdvancedLayoutResourceIds(R.layout.view_admob_app_install_tall, R.layout.view_admob_content);

        // These ids come only from resources, so both slots share them.
        nativeFactory.addId(AdType.NATIVE, AdNetwork.DFP, context.getString(R.string.dfp_swipe_ad_unit_id));
        nativeFactory.addId(AdType.NATIVE, AdNetwork.DFP_ADAPTIVE, context.getString(R.string.dfp_ad_unit_id));
        return nativeFactory;
    }

    /**
     * Public and static, holding the ids that do not depend on a slot; getNewNativeFactoryForSwipe
     * adds the slot-specific ids on top.
     */
    public static AdFactory getNewBaseNativeFactory(Context context, List<AdViewConfiguration> admobConfigurations, List<AdViewConfiguration> leadboltConfigurations) {
        AdFactory nativeFactory = new AdFactory();

        nativeFactory.addId(AdType.NATIVE, AdNetwork.AMAZON, context.getString(R.string.amazon_app_key));
        nativeFactory.addId(AdType.NATIVE, AdNetwork.MOBFOX, context.getString(R.string.mobfox_publisher_id));
        nativeFactory.addId(AdType.NATIVE, AdNetwork.INMOBI, context.getString(R.string.inmobi_native_property_id));

        nativeFactory.addId(AdType.NATIVE, AdNetwork.LEADBOLT, context.getString(R.string.leadbolt_api_key));
        nativeFactory.addConfigurations(3, AdNetwork.LEADBOLT, leadboltConfigurations);

        // Some networks get an app-wide id through addGlobalId in addition to a native id.
        nativeFactory.addGlobalId(context, AdNetwork.SMAATO, context.getString(R.string.smaato_publisher_id));
        nativeFactory.addId(AdType.NATIVE, AdNetwork.SMAATO, context.getString(R.string.smaato_native_adspace_id));

        nativeFactory.addId(AdType.NATIVE, AdNetwork.ADINCUBE, context.getString(R.string.adincube_app_key));


        nativeFactory.addGlobalId(context, AdNetwork.ADMOB_ADVANCED, context.getString(R.string.admob_app_id));
        // ADMOB and ADMOB_ADAPTIVE both take the banner id resource.
        nativeFactory.addId(AdType.NATIVE, AdNetwork.ADMOB, context.getString(R.string.admob_banner_id));
        nativeFactory.addId(AdType.NATIVE, AdNetwork.ADMOB_ADAPTIVE, context.getString(R.string.admob_banner_id));
        nativeFactory.addId(AdType.NATIVE, AdNetwork.TEADS, context.getString(R.string.teads_placement_id));

        return nativeFactory;
    }


}
