/*
 * Base Application that publishes itself through INSTANCE and holds objects shared between
 * activities: the media player, current background task, web view and AdViewManager, each only
 * stored and returned by its getter and setter. attachBaseContext installs MultiDex before
 * onCreate runs, and onCreate then calls Mobizco.init with the firebase_sender_id string.
 */
package com.ixdalio.meteocommon;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import androidx.multidex.MultiDex;

import com.ixdalio.android.Mobizco;
import com.ixdalio.android.widget.SimpleWebView;

public abstract class MeteoCommonApplication extends Application {

    private static final boolean LOG = false;

    /**
     * Set in the constructor, so it points at the running application from construction on;
     * subclasses cast it to their own type.
     */
    protected static MeteoCommonApplication INSTANCE;

    public static final int REQUEST_CODE_PRIVACY = 17563;

    protected MediaPlayer player;
    private AsyncTask currentTask;
    private SimpleWebView simpleWebView;
    private AdViewManager adViewManager;

    public MeteoCommonApplication() {
        INSTANCE = this;
    }

    public AsyncTask getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(AsyncTask currentTask) {
        this.currentTask = currentTask;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public SimpleWebView getSimpleWebView() {
        return simpleWebView;
    }

    public void setSimpleWebView(SimpleWebView simpleWebView) {
        this.simpleWebView = simpleWebView;
    }

    public AdViewManager getAdViewManager() {
        return adViewManager;
    }

    public void setAdViewManager(AdViewManager adViewManager) {
        this.adViewManager = adViewManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called right after super, so the extra dex files are loaded before onCreate runs any app
        // code.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Mobizco.init(this, getString(R.string.firebase_sender_id));
    }
}
