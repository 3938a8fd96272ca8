/*
 * Decides how the app leaves its launch screen and does so: it shows a fullscreen splash layout,
 * then either goes straight to MeteoActivity, shows a privacy screen with follow-up dialogs, or
 * waits for a start interstitial ad. Unpaid users first pass through ConsentHelper, which is given
 * two runnables: one opens the privacy screen, the other continues to
 * showPrivacyScreenOrStartMainActivity. The interstitial path is guarded by a 5-second Timer and
 * by PopupManager's decision whether a popup is due. The shared fields hasPaid,
 * interstitialCanceled and waitTimer connect these callbacks, and the routes shown end in
 * startMeteoActivity, which finishes this activity.
 */
package com.ixdalio.meteo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixdalio.android.TaskListener;
import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.common.Ad;
import com.ixdalio.android.ad.common.AdListener;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.InterstitialAd;
import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.popup.Popup;
import com.ixdalio.android.popup.PopupManager;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.ConsentHelper;
import com.ixdalio.android.util.PrivacyDao;
import com.ixdalio.android.util.UpdateManager;
import com.ixdalio.meteocommon.Config;
import com.ixdalio.meteocommon.PrivacyActivity;
import com.ixdalio.meteocommon.dao.AdDao;
import com.ixdalio.meteocommon.dao.AddressDao;
import com.ixdalio.meteocommon.util.AdUtil;
import com.ixdalio.meteocommon.util.MeteoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashscreenActivity extends Activity {

    /**
     * Set once in onCreate; when true, the consent check and the interstitial are both skipped.
     */
    private boolean hasPaid = false;
    /**
     * Set to true by the timeout, by onPause and by startMeteoActivity, and never reset here;
     * onAdLoaded reads it to decide whether the timer still needs cancelling.
     */
    private boolean interstitialCanceled = false;

    /**
     * Created only when a start popup of interstitial type is due; the lifecycle callbacks forward
     * resume, pause and destroy to it when it is non-null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Besides loading popups, a non-null value marks that interstitial loading has already
     * started, so it is not started twice.
     */
    private PopupManager popupManager;
    private PrivacyDao privacyDao;
    /**
     * Fallback that moves on to the main screen if the interstitial has not appeared within 5
     * seconds.
     */
    private Timer waitTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are static flags shared by the ad library, so they are set before any ad is
        // requested.
        AdFactory.TEST_ADS = false;

        if (AppUtil.isIdmobileDevice(this)) {
            AdFactory.LOG = true;
            UpdateManager.LOG = true;
        }

        // Fullscreen is applied by editing the window attributes in place, and window animations
        // are turned off for the splash.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().setWindowAnimations(0);

        // The locale is set before any layout is inflated, so the splash and privacy texts use the
        // app's chosen language.
        AppUtil.setLocale(this, MeteoUtil.getLanguage(this));

        setupSplashscreen();

        privacyDao = new PrivacyDao(this);

        // A non-null Config.FORCE_PAID overrides the value stored by AdDao.
        hasPaid = Config.FORCE_PAID == null? new AdDao(this).getPaid() : Config.FORCE_PAID;

        // Which of the two runnables runs is decided inside ConsentHelper.
        if (!hasPaid) {
            Runnable showPrivacyScreenRunnable = new Runnable() {
                @Override
                public void run() {
                    setupPrivacyScreen();
                }
            };
            Runnable startMainActivityRunnable = new Runnable() {
                @Override
                public void run() {
                    showPrivacyScreenOrStartMainActivity();
                }
            };
            ConsentHelper consentHelper = new ConsentHelper(this,
                    showPrivacyScreenRunnable,
                    startMainActivityRunnable);
            consentHelper.checkConsent();
        } else {
            showPrivacyScreenOrStartMainActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (interstitialAd != null) {
            interstitialAd.resume();
        }
    }

    @Override
    protected void onPause() {
        if (waitTimer != null) {
            waitTimer.cancel();
        }

        interstitialCanceled = true;

        if (interstitialAd != null) {
            interstitialAd.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (popupManager != null) {
            popupManager.abort();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    private void showPrivacyScreenOrStartMainActivity() {
        // Once privacy is accepted, a missing identifiers choice is filled in from the stored
        // opt-out flag: optOut false gives both identifiers and location true, optOut true gives
        // both false.
        if (privacyDao.getAcceptPrivacy()) {
            if (privacyDao.getUseIdentifiers() == null) {
                boolean optOut = privacyDao.getOptOut();
                privacyDao.setUseIdentifiers(!optOut);
                privacyDao.setUseLocation(!optOut);
            }

            if (hasPaid) {
                startMeteoActivity();
            } else {
                setupInterstitialOrStartMainActivity();
            }
        } else {
            // Privacy not yet accepted, so the user must see the privacy screen before anything
            // else.
            setupPrivacyScreen();
        }
    }

    private void setupSplashscreen() {
        // Phones are locked to portrait; tablets, as flagged by R.bool.isTablet, keep their
        // orientation.
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (!tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.splashscreen);
    }

    private void setupInterstitialOrStartMainActivity() {
        // Repeats the paid check so the method is correct on its own, whoever calls it.
        if (hasPaid) {
            startMeteoActivity();
            return;
        }

        AdDao adDao = new AdDao(getApplicationContext());
        List adCascade = adDao.getAdCascade(2);
        // Only the first cascade entry matters: a null or empty list, a null first entry or
        // AdNetwork.NONE means no ad network, so no interstitial is tried.
        if (adCascade == null || adCascade.size() == 0 || adCascade.get(0) == null || adCascade.get(0) == AdNetwork.NONE) {
            startMeteoActivity();
        } else {
            if (popupManager == null) {
                // TimerTask runs on the timer's own thread, so the switch to the main screen is
                // posted back to the UI thread.
                waitTimer = new Timer();
                waitTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // cancel interstitial after 5 seconds
                        interstitialCanceled = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startMeteoActivity();
                            }
                        });

                    }
                }, 5000);

                // Captured as finals for the load callback; the ad location is derived from the
                // current city.
                final String language = MeteoUtil.getLanguage(getApplicationContext());
                final Location location = adDao.getLocationForAd(new AddressDao(getApplicationContext()).getCurrentCity());

                popupManager = new PopupManager(this, 0, language, false);
                // When load returns false, nothing was started and the main screen opens at once;
                // otherwise one of the listener callbacks decides.
                if (!popupManager.load(false, new TaskListener() {

                    @Override
                    public void onSucceed(Object result) {
                        // The incremented count is what both getStartPopup and shouldPopupAtStart
                        // judge against.
                        final int count = popupManager.incrementPopupCount(1);

                        final Popup popup = popupManager.getStartPopup(count);
                        boolean popupAtStart = popupManager.shouldPopupAtStart(popup, count);

                        // Only an interstitial popup that is due at start leads to an interstitial.
                        // Every other result goes straight to the main screen.
                        if (popup != null && popup.getType() == Popup.POPUP_TYPE_INTERSTITIAL && popupAtStart) {
                            // Every ad outcome other than a successful load leads on to the main
                            // screen.
                            interstitialAd = AdUtil.getInterstitialAndLoad(SplashscreenActivity.this, location, new AdListener() {
                                @Override
                                public void onAdLoaded(Ad ad) {
                                    // The ad has been asked and displayed, update the last popup date
                                    popupManager.updateLastPopupTime(1);
                                    interstitialAd.show();
                                    // If the timeout has already fired or the main screen has
                                    // already been started, the timer needs no cancelling.
                                    if (!interstitialCanceled) {
                                        if (waitTimer != null) {
                                            waitTimer.cancel();
                                        }
                                    }

                                    // The splash layout is swapped for a plain background view
                                    // while the ad is on screen.
                                    setupCompliantScreen();
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode, String errorMessage) {
                                    startMeteoActivity();
                                }

                                @Override
                                public void onAdSkipped(Ad ad) {
                                    startMeteoActivity();
                                }

                                @Override
                                public void onAdEnded(Ad ad) {
                                    startMeteoActivity();
                                }
                            });
                        } else {
                            startMeteoActivity();
                        }

                    }

                    @Override
                    public void onCancelled() {
                        // A cancelled or failed popup load never blocks the user; it continues to
                        // the main screen.
                        startMeteoActivity();
                    }

                    @Override
                    public void onFailed(Object error) {
                        startMeteoActivity();
                    }

                })) {
                    startMeteoActivity();
                }
            }
        }
    }

    /**
     * Replaces the content with an empty screen in the compliant screen background colour.
     */
    private void setupCompliantScreen() {
        int background = getResources().getColor(R.color.compliant_screen_background);
        FrameLayout emptyCompliantScreen = new FrameLayout(this);
        emptyCompliantScreen.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        emptyCompliantScreen.setBackgroundColor(background);
        setContentView(emptyCompliantScreen);
    }

    private void setupPrivacyScreen() {
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (!tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.privacy);

        View privacyRoot = findViewById(R.id.privacy_root);

        try {
            InputStream is = getAssets().open("icon_512.png");
            Bitmap icon = BitmapFactory.decodeStream(is);
            ImageView privacyIcon = (ImageView) findViewById(R.id.privacy_icon);
            privacyIcon.setImageBitmap(icon);
            is.close();
        } catch (IOException e) {
            // the icon is optional
        }

        Button agreeButton = (Button) privacyRoot.findViewById(R.id.privacy_button_ok);
        // Agreeing stores the acceptance and then asks only for what is not yet granted. On a
        // first run both choices are null, so the location dialog opens and leads on to the device
        // dialog; with location granted but identifiers not, only the device dialog opens; with
        // both granted, the main screen starts directly.
        agreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                privacyDao.saveAcceptPrivacy(true);

                Boolean useLocation = privacyDao.getUseLocation();
                Boolean useIdentifiers = privacyDao.getUseIdentifiers();

                if (useLocation != null && useLocation) {
                    if (useIdentifiers != null && useIdentifiers) {
                        startMeteoActivity();
                    } else {
                        showPrivacyDeviceDialog();
                    }
                } else {
                    showPrivacyLocationDialog();
                }

            }
        });

        WebView privacyText = (WebView) privacyRoot.findViewById(R.id.privacy_text);
        // Transparent so the privacy layout's own background shows behind the HTML text.
        privacyText.setBackgroundColor(Color.TRANSPARENT);

        privacyText.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is handled here and true is returned, so the WebView never navigates
                // by itself.
                Intent intent;
                // Order :
                // - internal links (app:privacy, app:legal)
                // - external links from Web View
                if (url.equals("app:privacy")) { // internal
                    intent = new Intent(SplashscreenActivity.this, PrivacyActivity.class);
                } else if (url.equals("app:legal")) { // internal
                    intent = AppUtil.getUrlIntent(getString(R.string.privacy_url));
                } else { // external
                    intent = AppUtil.getUrlIntent(url);
                }
                SplashscreenActivity.this.startActivity(intent);
                return true;
            }
        });

        // WebView font sizes are in density-independent units, so the pixel dimension is divided
        // by the screen density; for example 42 px at density 3.0 gives 14.
        float scale = getResources().getDisplayMetrics().density;
        int pixels = getResources().getDimensionPixelSize(R.dimen.privacy_text);
        int size = Math.round(pixels / scale);
        privacyText.getSettings().setDefaultFontSize(size);
        // The privacy HTML is a format string filled with the full app name.
        privacyText.loadData(getString(R.string.privacy_html, getString(R.string.app_name_complete)), "text/html; charset=UTF-8", null);
    }

    private void showPrivacyLocationDialog() {
        // The themed context gives the dialog the DeviceDefault light look whatever the activity
        // theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_DarkActionBar));
        String appName = getString(R.string.app_name);

        builder.setTitle(getString(R.string.privacy_location_title, appName));
        builder.setMessage(getString(R.string.privacy_location_text, appName));

        // Either answer stores the location choice and then always moves on to the device dialog.
        builder.setNegativeButton(R.string.privacy_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                privacyDao.setUseLocation(false);
                showPrivacyDeviceDialog();
            }
        });

        builder.setPositiveButton(R.string.privacy_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                privacyDao.setUseLocation(true);
                showPrivacyDeviceDialog();
            }
        });

        builder.show();
    }

    private void showPrivacyDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_DarkActionBar));
        String appName = getString(R.string.app_name);

        builder.setTitle(getString(R.string.privacy_device_title, appName));
        builder.setMessage(getString(R.string.privacy_device_text, appName));

        // Either answer stores the identifiers choice and ends the privacy flow at the main
        // screen.
        builder.setNegativeButton(R.string.privacy_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                privacyDao.setUseIdentifiers(false);
                startMeteoActivity();
            }
        });

        builder.setPositiveButton(R.string.privacy_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                privacyDao.setUseIdentifiers(true);
                startMeteoActivity();
            }
        });

        builder.show();
    }

    /**
     * Can be reached from several callbacks, such as the timeout and an ad callback; cancelling
     * the timer and marking the interstitial cancelled keeps the timeout from firing again after
     * the switch.
     */
    private void startMeteoActivity() {
        if (waitTimer != null) {
            waitTimer.cancel();
        }

        interstitialCanceled = true;

        // Analytics collection follows the user's identifiers choice.
        Analytics.setAnalyticsCollectionEnabled(privacyDao.getUseIdentifiers());

        Intent intent = new Intent(this, MeteoActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back in MeteoActivity does not
        // return here.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user cannot leave the splash or privacy screen with it; other
        // keys behave normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
