/*
 * Keeps ad unit IDs registered per ad type and per ad network, decides which networks count as
 * implemented, and builds interstitial, banner and native ad objects from those IDs. Callers first
 * register IDs with addGlobalId, which starts the Google or Facebook SDK once, and with addId,
 * which also records the fallback network for each type. The interstitial and native factories
 * then resolve the requested network against those IDs, swapping in the fallback when needed. The
 * banner factory uses the given network as is. Each factory uses the first ID registered for the
 * chosen network and returns null when there is none. Logging, the location switch and the SDK
 * start flags are static, so every AdFactory instance shares them.
 */
package com.ixdalio.android.ad;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.ixdalio.android.R;
import com.ixdalio.android.ad.amazon.Amazon300x250NativeAd;
import com.ixdalio.android.ad.amazon.AmazonBannerAdView;
import com.ixdalio.android.ad.amazon.AmazonInterstitialAd;
import com.ixdalio.android.ad.common.AdListener;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.AdType;
import com.ixdalio.android.ad.common.AdViewConfiguration;
import com.ixdalio.android.ad.common.BannerAdView;
import com.ixdalio.android.ad.common.InterstitialAd;
import com.ixdalio.android.ad.common.NativeAdView;
import com.ixdalio.android.ad.facebook.Facebook;
import com.ixdalio.android.ad.facebook.FacebookBannerAdView;
import com.ixdalio.android.ad.facebook.FacebookInterstitialAd;
import com.ixdalio.android.ad.facebook.FacebookNativeAdView;
import com.ixdalio.android.ad.google.AdmobAdaptiveBannerAdView;
import com.ixdalio.android.ad.google.AdmobBannerNativeAdView;
import com.ixdalio.android.ad.google.AdmobInlineAdaptiveBannerNativeAdView;
import com.ixdalio.android.ad.google.AdmobNativeAdvancedAdView;
import com.ixdalio.android.ad.google.DfpBannerAdView;
import com.ixdalio.android.ad.google.DfpInlineAdaptiveBannerNativeAdView;
import com.ixdalio.android.ad.google.DfpInterstitialAd;
import com.ixdalio.android.ad.google.DfpNativeAdView;
import com.ixdalio.android.ad.google.Google;
import com.ixdalio.android.ad.google.GoogleBannerAdView;
import com.ixdalio.android.ad.google.GoogleInterstitialAd;
import com.ixdalio.android.ad.inapp.InappBanner;
import com.ixdalio.android.ad.mogoads.MogoadsBannerAdView;
import com.ixdalio.android.billing.Billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-instance ID tables, fallbacks and layout settings; the static fields below are shared
 * by every instance in the process.
 */
public class AdFactory {
	
	public static final int MIN_API = 19;

	public static final String TAG = "IDMOBILE";	

	
    /**
     * When true, every method here writes debug output through android Log under TAG; it starts
     * false.
     */
    public static boolean LOG;

    public static boolean TEST_ADS = false;
    
    /**
     * Networks accepted for AdType.NATIVE by isNetworkImplemented; only membership is tested, so
     * the order here has no effect.
     */
    private static AdNetwork[] NATIVES = new AdNetwork[] { 
    	AdNetwork.ADMOB_ADVANCED,
    	AdNetwork.ADMOB,  
    	AdNetwork.DFP, 
    	AdNetwork.FACEBOOK,
    	AdNetwork.ADMOB_ADAPTIVE,
    	AdNetwork.DFP_ADAPTIVE
    };
    /**
     * Networks accepted for AdType.BANNER; INAPP and MOGOADS appear only in this list.
     */
    private static AdNetwork[] BANNERS = new AdNetwork[] { 
    	AdNetwork.ADMOB, 
    	AdNetwork.DFP, 
    	AdNetwork.MOGOADS, 
    	AdNetwork.FACEBOOK, 
    	AdNetwork.ADMOB_ADAPTIVE,
    	AdNetwork.DFP_ADAPTIVE,
    	AdNetwork.INAPP
    };
    /**
     * Networks accepted for AdType.INTERSTITIAL; AMAZON appears only in this list.
     */
    private static AdNetwork[] INTERSTITIALS = new AdNetwork[] { 
    	AdNetwork.ADMOB, 
    	AdNetwork.DFP, 
    	AdNetwork.FACEBOOK,
    	AdNetwork.AMAZON 
    };
    
    /**
     * Ad type to network to ordered, duplicate-free ID list, filled by addId; the factories always
     * use the element at index 0.
     */
    private Map<AdType, Map<AdNetwork, List<String>>> maps = new HashMap<AdType, Map<AdNetwork, List<String>>>();
    /**
     * For each ad type, the network of the most recent addId call that left it implemented;
     * resolveAdNetwork returns it in place of an unimplemented network.
     */
    private Map<AdType, AdNetwork> fallbacks = new HashMap<AdType, AdNetwork>();
    
    /**
     * Filled by addConfigurations; the banner factory looks these up with a key of type 1 for the
     * network.
     */
    private Map<AdViewConfiguration.Key, List<AdViewConfiguration>> configurations = 
    		new HashMap<AdViewConfiguration.Key, List<AdViewConfiguration>>();
    
    /**
     * Static so that each SDK is initialized at most once per process, even with several
     * factories.
     */
    private static boolean googleInitialized = false;
    private static boolean facebookInitialized = false;
    
    /**
     * Static switch that makes the interstitial and native factories discard any Location passed
     * to them.
     */
    private static boolean SENSITIVE_DATA_ENABLED = false;
    
	/**
	 * Static, so setKeywords on any instance replaces the value for all of them.
	 */
	private static String keywords = null;
	
    /**
     * Billing data handed to InappBanner when an INAPP banner is built; it stays null until
     * setBillingInfos is called.
     */
    private Billing billing;
    private String inapp_noads;
    private String subs_noads;
    
    /**
     * Zero means no custom layout for INAPP banners; the value is boxed and passed to InappBanner.
     */
    private int inappBannerLayoutResId = 0;
    private Runnable inappBannerLayoutRunnable;
    
    /**
     * Default layouts, which the setters below can replace before views are built.
     */
    private int facebookLayoutResId = R.layout.layout_facebook_native_ad;
    private int admobAdvancedAppInstallLayoutResId = R.layout.view_google_native;
    private int admobAdvancedContentLayoutResId = R.layout.view_admob_content;
    
    /**
     * If sensitive data is not enabled, location won't be passed to ad requests
     */
    public static void setSensitiveDataEnabled(boolean sensitiveDataEnabled) {
		// Applies to every AdFactory, because the field is static.
		SENSITIVE_DATA_ENABLED = sensitiveDataEnabled;
	}
    public AdFactory() { }
    
    /**
     * Must run before an INAPP banner is built, because the values are read only when the banner
     * is constructed.
     */
    public void setBillingInfos(Billing billing, String inappNoads, String subsNoads) {
    	if(LOG) Log.d(TAG, "AdFactory.setBillingInfos: billing="+ billing+ " skus: " + inappNoads + " " + subsNoads);
        this.billing = billing;
        this.inapp_noads = inappNoads;
        this.subs_noads = subsNoads;
    }
    
    /**
     * Filters the cascade while keeping its order. For example, for INTERSTITIAL with an ID only
     * for ADMOB, the cascade [FACEBOOK, ADMOB, NONE] becomes [ADMOB, NONE], because NONE always
     * passes.
     */
    public List<AdNetwork> getImplementedCascade(AdType adType, List<AdNetwork> cascade) {
    	List<AdNetwork> managed = new ArrayList<AdNetwork>();
    	for(int i=0; i<cascade.size(); i++) {
    		AdNetwork adNetwork = cascade.get(i);
    		if(isNetworkImplemented(adType, adNetwork))
    			managed.add(adNetwork);
    	}
    	return managed;
    }
    
    /**
     * Initializes the SDK of the given ad network once.
     * @param networkId a constant with the id of the ad network for which we add the global id
     */
    public void addGlobalId(Context context, AdNetwork networkId, String id) {
    	// Null or empty IDs are ignored, so no SDK is started for them.
    	if(networkId==null || id==null || "".equals(id))
    		return;
         
        // Any network in the Google family starts the Google SDK the first time it is seen; later
        // calls skip it because the flag is already true.
        if ((networkId == AdNetwork.ADMOB_ADVANCED || networkId == AdNetwork.ADMOB || networkId == AdNetwork.ADMOB_ADVANCED
                          || networkId == AdNetwork.ADMOB_ADAPTIVE
                      || networkId == AdNetwork.DFP || networkId == AdNetwork.DFP_ADVANCED
                          || networkId == AdNetwork.DFP_ADAPTIVE) && !googleInitialized) {
        	googleInitialized = true;
        	Google.initialize(context);
        }
        
        // Facebook gets its own flag, so its SDK starts independently of Google's.
        if(networkId==AdNetwork.FACEBOOK && !facebookInitialized) {
        	facebookInitialized = true;
        	Facebook.initialize(context);
        }
    }
    
    /**
     * Add an ID to match against the given type and network
     */
    public void addId(AdType adType, AdNetwork networkId, String id) {
    	// Null or empty input is dropped, so an empty string never enters the ID lists.
    	if(adType==null || networkId==null || id==null || "".equals(id))
    		return;
    	
    	Map<AdNetwork, List<String>> map = maps.get(adType);
    	if(map==null) {
    		map = new HashMap<AdNetwork, List<String>>();
    		maps.put(adType, map);
    	}
        
    	List<String> ids = map.get(networkId);
    	if(ids==null) {
    		ids = new ArrayList<String>();
    		map.put(networkId, ids);
    	}
    	// Duplicates are skipped and insertion order is kept, so the first ID registered stays the
    	// one the factories use.
    	if(!ids.contains(id))
    		ids.add(id);
    	
    	// the latest implemented network becomes the fallback of the type
    	if(isNetworkImplemented(adType, networkId)) {
            // For example, addId(BANNER, ADMOB, a) and then addId(BANNER, DFP, b) leaves DFP as
            // the banner fallback, while addId(BANNER, AMAZON, c) changes nothing because AMAZON
            // is not in BANNERS.
            fallbacks.put(adType, networkId);
    	}
    }
    
    /**
     * Can be null if no network ID set for the given type
     */
    public AdNetwork getFallbackAdNetwork(AdType adType) {
    	// Null until addId has registered an implemented network for this type.
    	return fallbacks.get(adType);
    }
    
    /**
     * True for NONE, and for a network listed for the type whose first registered ID is non-empty;
     * false in every other case.
     */
    public boolean isNetworkImplemented(AdType adType, AdNetwork adNetworkId) {
    	
    	// get managed ad networks according to adtype
    	
    	AdNetwork[] managedNetworks;
    	
    	// Any type other than these three throws IllegalArgumentException, and a null type makes
    	// the enum switch throw NullPointerException.
    	switch (adType) {
		case INTERSTITIAL:
			managedNetworks = INTERSTITIALS;
			break;
		case NATIVE:
			managedNetworks = NATIVES;
			break;
		case BANNER:
			managedNetworks = BANNERS;
			break;
		default:
			throw new IllegalArgumentException("unsupported AdType "+adType);
    	}
    	
    	// This check comes after the switch, so an unsupported type throws even when the network
    	// is NONE.
    	if(adNetworkId==AdNetwork.NONE)
    		return true;
    	
    	for(int i=0; i<managedNetworks.length; i++) {
    		if(managedNetworks[i]==adNetworkId)
    		{
    			// A null map means no ID of any network was ever added for this type.
    			Map<AdNetwork, List<String>> map = maps.get(adType);
    			
    			if(map==null) {
    				if(LOG) Log.v(TAG, "AdFactory.isNetworkImplemented: returns false cause no map for type="+adType);
    				return false;
    			}
    			
				List<String> ids = map.get(adNetworkId);
        		if(LOG) Log.v(TAG, "AdFactory.isNetworkImplemented: network="+adNetworkId+ " ids="+ids + ", returns " 
        		+ (ids!=null && ids.size()>0 && ids.get(0)!=null && !ids.get(0).equals("")));
        		// Only the first ID is examined; because addId rejects empty strings, in practice
        		// this means at least one ID is registered.
        		return !(ids==null || ids.size()==0 || ids.get(0)==null || ids.get(0).equals(""));
    		}
    	}
    	if(LOG) Log.d(TAG, "AdFactory.isNetworkImplemented: false for network="+adNetworkId+ " type=" + adType);
    	return false;
    }
    
    /**
     * Study the given network ID according to implemented ad networks.
     * @param adNetworkId
     * @return the given network if implemented or the fallback of the type if not implemented
     */
    public AdNetwork resolveAdNetwork(AdType adType, AdNetwork adNetworkId) {
    	// NONE is returned unchanged. An unimplemented network is replaced by the type's fallback,
    	// which may be null; for example, NATIVE FACEBOOK with only ADMOB registered becomes
    	// ADMOB.
    	if(adNetworkId!=AdNetwork.NONE && !isNetworkImplemented(adType, adNetworkId)){
    		if(LOG) Log.i(TAG, "AdFactory.resolveAdNetwork: type=" + adType 
    				+ " network=" + adNetworkId 
    				+ " is not implemented, returns " + fallbacks.get(adType));
    		
    		return fallbacks.get(adType);
    	}
    	else {
    		return adNetworkId;
    	}
    }
    
    /**
     * @param list Comma separated list of keywords
     */
    public void setKeywords(String list) {
    	// Stores the raw comma-separated string without splitting it.
    	keywords = list;
    }
    
    /**
     * 
     * @param activity
     * @param networkId
     * @param alreadyChecked whether the network ID to use has already been resolved
     */
    public InterstitialAd getNewInterstital(Activity activity, AdNetwork networkId, boolean alreadyChecked, Location location, String primaryPlacement, AdListener adListener) {
        // Same as the full overload with a null secondary placement.
        return getNewInterstital(activity, networkId, alreadyChecked, location, primaryPlacement, null, adListener);
    }
    
    /**
     * 
     * @param activity
     * @param networkId
     * @param alreadyChecked whether the network ID to use has already been resolved
     * @param primaryPlacement
     */
    public InterstitialAd getNewInterstital(Activity activity, AdNetwork networkId, boolean alreadyChecked, Location location, String primaryPlacement, String secondaryPlacement, AdListener adListener) {
    	
    	// Location reaches the ad constructors only after setSensitiveDataEnabled(true).
    	if(!SENSITIVE_DATA_ENABLED)
    		location = null;
    	
    	// With alreadyChecked true the network is trusted as given, so networks outside
    	// INTERSTITIALS, such as ADX or ADINCUBE, can get past this line only that way.
    	AdNetwork resolved = !alreadyChecked ? resolveAdNetwork(AdType.INTERSTITIAL, networkId) : networkId;
    	// Null occurs when the requested network is unimplemented and the type has no fallback
    	// yet.
    	if(resolved==null) {
    		if(LOG) Log.w(TAG, "AdFactory.getNewInterstital: no network resolved");
    		return null;
    	}
    	
    	// The ID used is always the first one registered for the resolved network; without one
    	// there is no interstitial.
    	List<String> ids = maps.containsKey(AdType.INTERSTITIAL) ? maps.get(AdType.INTERSTITIAL).get(resolved) : null;
    	if(ids==null || ids.size()==0) {
    		return null;
    	}
    	String id = ids.get(0);
    	
    	if(LOG) Log.i(TAG, "AdFactory.getNewInterstital: network="+networkId + " resolved="+resolved+ " id="+id);

        // The resolved network picks the implementation; only the Google and DFP classes receive
        // the location.
        switch (resolved) {
           
            case AMAZON:
        		InterstitialAd amazon = new AmazonInterstitialAd(activity, id);
                amazon.setAdListener(adListener);
        		return amazon;            	
            	
            case ADMOB:
            case ADX:
            	InterstitialAd admob = new GoogleInterstitialAd(activity, id, location);
            	admob.setAdListener(adListener);
            	return admob;
            
            case FACEBOOK:
            	InterstitialAd facebook = new FacebookInterstitialAd(activity, id);
            	facebook.setAdListener(adListener);
            	return facebook;
            
            case DFP:
            	InterstitialAd dfp = new DfpInterstitialAd(activity, id, location);
            	dfp.setAdListener(adListener);
            	return dfp;
            	
            // ADINCUBE is served by the Google interstitial class with the ADINCUBE ID.
            case ADINCUBE:
            	InterstitialAd adincube = new GoogleInterstitialAd(activity, id, location);
            	adincube.setAdListener(adListener);
            	return adincube;
            	
            // Covers NONE and every network without a case here; callers must handle null.
            default:
    			return null;
        }
    }
    
    /**
     * @param networkId to be sure, provide AdNetwork.NONE if not done before
     * @param secondaryPlacement the Mogoads placement 
     * @return null if could not create a BannerAdView 
     */
    @Deprecated
    public BannerAdView getNewBannerAdView(Activity activity, AdNetwork networkId, boolean alreadyChecked, String primaryPlacement, Location location, String secondaryPlacement, AdListener adListener) {
        // Forwards the activity, network, placements and listener with alreadyChecked set to
        // false; the location argument and this overload's alreadyChecked argument are not passed
        // on.
        return getNewBannerAdView(activity, networkId, primaryPlacement, false, secondaryPlacement, adListener);
    }

    /**
     * @param networkId to be sure, provide AdNetwork.NONE if not done before
     * @param secondaryPlacement the Mogoads placement 
     * @return null if could not create a BannerAdView 
     */
    public BannerAdView getNewBannerAdView(Activity activity, AdNetwork networkId, String primaryPlacement, boolean alreadyChecked, String secondaryPlacement, AdListener adListener) {

        // No resolution happens in this method, so the caller passes the network to build,
        // typically one already resolved through resolveAdNetwork.
        if(networkId==null) {
            if(LOG) Log.e(TAG, "AdFactory.getNewBannerAdView: no network");
            return null;
        }
        
        // IDs are looked up for the given network directly, with no fallback; a missing list
        // returns null.
        List<String> ids = maps.containsKey(AdType.BANNER) ? maps.get(AdType.BANNER).get(networkId) : null;
        if (ids == null || ids.size() == 0) {
            return null;
        }
        
        String id = ids.get(0);

        if(LOG) Log.i(TAG, "AdFactory.getNewBannerAdView: network="+networkId+ " id="+id);

        // get the defined configurations
        List<AdViewConfiguration> configs = configurations.get(new AdViewConfiguration.Key(1, networkId));


        switch (networkId) {
        
            case AMAZON:
        		BannerAdView amazon = new AmazonBannerAdView(activity, id,  primaryPlacement);
                amazon.setAdListener(adListener);
                return amazon;
            
            case ADMOB:
            case ADX:
        		BannerAdView admob = new GoogleBannerAdView(activity, id,  primaryPlacement, null);
                admob.setAdListener(adListener);
            	return admob;
            
            case FACEBOOK:
            	BannerAdView facebook = new FacebookBannerAdView(activity, id, primaryPlacement);
                facebook.setAdListener(adListener);
            	return facebook;
            
            case DFP:
            	// DFP receives the whole ID list, while every other network gets only the first
            	// ID.
            	DfpBannerAdView dfp = new DfpBannerAdView(activity, ids,  primaryPlacement, null); 
            			
                dfp.setAdListener(adListener);
            	return dfp;
                
            case MOGOADS:
            	// MOGOADS IDs must be decimal integers; parseInt throws NumberFormatException
            	// otherwise.
            	BannerAdView mogo = new MogoadsBannerAdView(activity, Integer.parseInt(id), 1,  secondaryPlacement);
                mogo.setAdListener(adListener);
            	return mogo;
            case ADMOB_ADAPTIVE:
                // Both adaptive banner classes receive alreadyChecked unchanged as a constructor
                // argument.
                AdmobAdaptiveBannerAdView admobAdaptiveBannerAdView = new AdmobAdaptiveBannerAdView(activity, id, alreadyChecked);
                admobAdaptiveBannerAdView.setAdListener(adListener);
                return admobAdaptiveBannerAdView;
            case DFP_ADAPTIVE:
                com.ixdalio.android.ad.google.DfpAdaptiveBannerAdView dfpAdaptive = new com.ixdalio.android.ad.google.DfpAdaptiveBannerAdView(activity, id, alreadyChecked);
                dfpAdaptive.setAdListener(adListener);
            	return dfpAdaptive;
            case INAPP:
                // Uses the billing data and layout set earlier; with no setters called, these are
                // null values and layout 0.
                InappBanner inappBanner = new InappBanner(activity, id, billing, inapp_noads, subs_noads, Integer.valueOf(inappBannerLayoutResId));
                // The runnable is null unless setInappBannerLayoutRunnable was called.
                inappBanner.setOnClickListenerRunnable(inappBannerLayoutRunnable);
                inappBanner.setAdListener(adListener);
                return inappBanner;
            default:
            	return null;
    	}
    	
    }
    
    /**
     * 
     * @param activity
     * @param networkId
     * @param alreadyChecked said differently: has the ad network already been resolved previously?
     * @param backgroundColor the background color for the content of the ad
     * @param textColor
     */
    public NativeAdView getNewNativeAdView(Activity activity, AdNetwork networkId, boolean alreadyChecked, String primaryPlacement, Location location, String secondaryPlacement, String tertiaryPlacement, Integer backgroundColor, Integer textColor, AdListener listener) {

        // Builds the view first and then applies the colors; a null color or a null view leaves
        // the view untouched.
        NativeAdView view = getNewNativeAdView(activity, networkId, alreadyChecked, primaryPlacement, location, secondaryPlacement, tertiaryPlacement, listener);
        
    	if(view!=null && backgroundColor!=null)
    		view.setBackgroundColor(backgroundColor);
    	if(view!=null && textColor!=null)
    		view.setTextColor(textColor);
    		
        return view;
    }

    public NativeAdView getNewNativeAdView(Activity activity, AdNetwork networkId, boolean alreadyChecked, String primaryPlacement, Location location, String secondaryPlacement, String tertiaryPlacement, AdListener adListener) {
        if(LOG) Log.i(TAG, "AdFactory.getNewNativeAdView: network="+networkId + " Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

    	if(!SENSITIVE_DATA_ENABLED)
    		location = null;
    	
    	// Same resolution as for interstitials, but checked against NATIVES.
    	AdNetwork resolved = !alreadyChecked ? resolveAdNetwork(AdType.NATIVE, networkId) : networkId;
    	if(resolved==null) {
    		if(LOG) Log.w(TAG, "AdFactory.getNewNativeAdView: no network resolved");
    		return null;
    	}

    	List<String> ids = maps.containsKey(AdType.NATIVE) ? maps.get(AdType.NATIVE).get(resolved) : null;
    	    	
    	// An empty or missing list gives null rather than an exception.
    	if(ids==null || ids.size()==0) {
    		return null;
    	}
    	
    	String id = ids.get(0);
    	
    	if(LOG) Log.i(TAG, "AdFactory.getNewNativeAdView: network="+networkId + " resolved="+resolved+ " id="+id);

        NativeAdView view = null;

        switch (resolved) {
        
        	case AMAZON:
        		view = new Amazon300x250NativeAd(activity, id);
                view.setAdListener(adListener);
        		return view;
    		
            case ADMOB:
            	view = new AdmobBannerNativeAdView(activity, id, location);
                view.setAdListener(adListener);
            	return view;
            case FACEBOOK:
                // The Facebook layout is set after construction and before the listener, using the
                // default layout unless it was replaced.
                view = new com.ixdalio.android.ad.facebook.FacebookNativeAdView(activity, id);
                ((FacebookNativeAdView) view).setLayoutResourceId(facebookLayoutResId);
                view.setAdListener(adListener);
                return view;
            
            case DFP:
            	view = new DfpNativeAdView(activity, id, location);
                view.setAdListener(adListener);
            	return view;
            case ADMOB_ADAPTIVE:
                view = new AdmobInlineAdaptiveBannerNativeAdView(activity, id);
                view.setAdListener(adListener);
                return view;
            case DFP_ADAPTIVE:
                view = new DfpInlineAdaptiveBannerNativeAdView(activity, id);
                view.setAdListener(adListener);
                return view;
            case ADMOB_ADVANCED:
                view = new AdmobNativeAdvancedAdView(activity, id, location);
                view.setAdListener(adListener);
                return view;
            // NONE yields null. Any other unmatched network, such as AMAZON or DFP_ADVANCED, which
            // pass only when alreadyChecked is true, throws instead.
            case NONE:
            	return null;
            default:
            	throw new IllegalStateException("unsupported native resolved network "+resolved);
        }
    }

    /**
     * Build configurations from any source
     * @param keyType the type of the key
     * @param adNetworkId used in the Key
     * @param configs built elsewhere
     */
    public void addConfigurations(int keyType, AdNetwork adNetworkId, List<AdViewConfiguration> configs) {
        // HashMap.put replaces any list stored earlier under an equal key; the list is stored as
        // passed.
        configurations.put(new AdViewConfiguration.Key(keyType, adNetworkId), configs);
    }
    
    /**
     * By default there is no custom layout.
     */
    public void setInappBannerLayoutResourceId(int inappBannerLayoutResId) {
    	// Read only when an INAPP banner is created, so it must be set before that.
    	this.inappBannerLayoutResId = inappBannerLayoutResId;
    }

	public void setInappBannerLayoutRunnable(Runnable inappBannerLayoutRunnable) {
		this.inappBannerLayoutRunnable = inappBannerLayoutRunnable;
	}
    
    /**
     * Applies to Facebook native views created after this call; views that already exist keep
     * their layout.
     */
    public void setFacebookNativeLayoutResourceId(int layoutResId) {
    	if(LOG) Log.i(TAG, "AdFactory.setFacebookNativeLayoutResourceId: layoutResId="+layoutResId + " default=" + R.layout.layout_facebook_native_ad);
    	this.facebookLayoutResId = layoutResId;
    }

    /**
     * Stores both layout IDs on this instance.
     */
    public void setAdmobAdvancedLayoutResourceIds(int admobAdvancedAppInstallLayoutResId, int admobAdvancedContentLayoutResId) {
        this.admobAdvancedAppInstallLayoutResId = admobAdvancedAppInstallLayoutResId;
        this.admobAdvancedContentLayoutResId = admobAdvancedContentLayoutResId;
    }
}
