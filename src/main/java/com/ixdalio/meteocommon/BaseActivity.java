/*
 * Base for the app's activities, adding in-app billing, a location permission flow,
 * store-dependent links and menu actions to the double side menu activity. setupBilling creates
 * one Billing object whose callbacks record in AdDao whether the user paid and remove ads when a
 * purchase exists; readyForPurchase turns true only after setup reports back.
 * requestLocationPermission keeps the caller as the requester and answers it either at once or
 * from onRequestPermissionsResult. Subclasses provide the city, banner, search, forecast display
 * and purchase pieces through the abstract methods.
 */
package com.ixdalio.meteocommon;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdalio.android.DoubleSideMenuActivity;
import com.ixdalio.android.TaskListener;
import com.ixdalio.android.ad.common.AdViewConfiguration;
import com.ixdalio.android.billing.Billing;
import com.ixdalio.android.billing.BillingListener;
import com.ixdalio.android.moreapps.MoreappsManager;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.meteocommon.dao.AdDao;
import com.ixdalio.meteocommon.menu.SearchInterface;
import com.ixdalio.meteocommon.model.Forecasts;
import com.ixdalio.meteocommon.model.MeteoAddress;
import com.ixdalio.meteocommon.util.MeteoUtil;

import java.util.List;

public abstract class BaseActivity extends DoubleSideMenuActivity implements BillingListener {

    private static final boolean LOG = false;

    /**
     * Request code checked in onRequestPermissionsResult to tell this location request apart from
     * others.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 29523;

    /**
     * Last caller of requestLocationPermission; a newer request replaces it, so only the latest
     * caller gets the result.
     */
    private LocationPermissionRequester requester;

    protected Billing billing;
    protected boolean readyForPurchase = false;


    /**
     * Store 0 loads the app list behind a progress dialog and falls back to the developer page if
     * loading fails; any other store opens the developer page directly. The dialog is hidden on
     * success, cancel and failure alike.
     */
    public void showMoreappsOrDeveloperPage(final int store) {

        if (store == 0) {

            setShowProgressDialog(true);
            final MoreappsManager moreappsManager = new MoreappsManager(this, store);
            String lang = MeteoUtil.getLanguage(this);
            moreappsManager.load(lang, new TaskListener() {
                @Override
                public void onSucceed(Object o) {
                    setShowProgressDialog(false);
                    moreappsManager.showMoreapps();
                }

                @Override
                public void onCancelled() {
                    setShowProgressDialog(false);
                }

                @Override
                public void onFailed(Object o) {
                    setShowProgressDialog(false);
                    showUrl(AppUtil.getDeveloperPageUrl(store));
                }
            });

        } else {
            showUrl(AppUtil.getDeveloperPageUrl(store));
        }

    }

    /**
     * Does nothing once billing exists, so repeated calls keep the first Billing object; billing
     * stays null when hasInappBilling returns false.
     */
    public void setupBilling() {

        if (billing == null) {
            if (Billing.hasInappBilling(getApplicationContext(), 0)) {
                billing = new Billing(getApplicationContext());
                billing.setup(this, Config.BILLING_INAPP, Config.BILLING_SUBS, this);
            }
        }

    }

    /**
     * Returns null until billing has been set up.
     */
    public String getPrice(String productId) {
        if (billing != null) {
            return billing.getPrice(productId);
        }
        return null;
    }

    /**
     * purchases must be non-null; an empty list saves the unpaid state, while any purchase removes
     * ads and saves paid. The flag is set last, so isReadyForPurchase reports true only after the
     * paid state is saved.
     */
    @Override
    public void onBillingSetup(List<String> purchases) {

        if (purchases.size() > 0) {
            removeADS();
        }

        AdDao adDao = new AdDao(getApplicationContext());
        adDao.savePaid(purchases.size() > 0);

        readyForPurchase = true;
    }

    public boolean isReadyForPurchase() {
        return readyForPurchase;
    }

    @Override
    public void onPurchase(String productId) {
        // The paid state is saved before ads are removed.
        AdDao adDao = new AdDao(getApplicationContext());
        adDao.savePaid(true);
        removeADS();
    }

    @Override
    protected void onDestroy() {
        // Billing is released only when the activity is finishing.
        if (isFinishing()) {
            if (billing != null) {
                billing.destroy();
                billing = null;
            }
        }
        super.onDestroy();
    }

    public void requestLocationPermission(LocationPermissionRequester requester) {
        // Stored before the check so onRequestPermissionsResult can reach it once the system
        // dialog answers.
        this.requester = requester;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (permissionGranted) {
            // Answered synchronously when the permission is already held, so the caller gets the
            // callback before this method returns.
            requester.onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_LOCATION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean permissionGranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                // Counts as granted if any entry is granted; an empty result array, as when the
                // request is interrupted, gives not granted.
                permissionGranted |= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            // With no stored requester the result is dropped.
            if (requester != null) {
                if (permissionGranted) {
                    requester.onPermissionGranted();
                } else {
                    requester.onPermissionNotGranted();
                }
            }
        }
    }

    public abstract MeteoAddress getCurrentCity();

    public abstract void showBanner();

    public abstract void hideBanner();

    public abstract String getAppNameComplete();

    public abstract void displayForecasts(Forecasts forecasts);

    public abstract void onElevationChanged(int elevation);

    public abstract void onTemperatureChanged();

    public abstract void onAddressChanged(MeteoAddress newCity);

    public abstract void onPressureChanged();

    public abstract void onLocaleChanged(String string);

    public abstract void onSpeedChanged();

    public abstract boolean userPaid();

    public abstract void launchPurchaseFlow(String productId);

    public abstract List<AdViewConfiguration> getAdmobExtraConfigurations();

    public abstract List<AdViewConfiguration> getLeadboltExtraConfigurations();

    public abstract SearchInterface.Search getSearch();

    public abstract void resetSearch();

    public abstract void onClickOnSearchButton(View view);


    /**
     * Only the two country codes below, compared ignoring case, lead anywhere; null or any other
     * code does nothing. ACTION_DIAL opens the dialer with the number filled in without placing
     * the call, and the menu is closed only in that case.
     */
    public void callMeteonews(String countryIso2) {
        if (countryIso2 != null) {
            String phoneNumber = null;
            if (countryIso2.equalsIgnoreCase("FR")) {
                phoneNumber = "+33100000000";
            } else if (countryIso2.equalsIgnoreCase("CH")) {
                phoneNumber = "+41100000000";
            }

            if (phoneNumber != null) {
                String uri = "tel:" + phoneNumber;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
                close();
            }
        }
    }

    public void share() {
        MeteoUtil.share(this, getAppNameComplete());
        // The side menu is closed after the share is started.
        getSlideHolder().close();
    }

    public void showPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyActivity.class);
        // Started for a result, so the outcome comes back under REQUEST_CODE_PRIVACY.
        startActivityForResult(intent, MeteoCommonApplication.REQUEST_CODE_PRIVACY);
        close();
    }

    protected void setWebContentsDebuggingEnabled() {
        Log.d("IDMOBILE", "BaseActivity.setWebContentsDebuggingEnabled");
        // The setting is static and applies to every WebView in the process, not only this
        // activity's.
        WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Implemented by callers of requestLocationPermission; exactly one of the two methods is
     * called for each answered request.
     */
    public interface LocationPermissionRequester {
        void onPermissionGranted();
        void onPermissionNotGranted();
    }
}
