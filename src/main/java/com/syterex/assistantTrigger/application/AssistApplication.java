/*
 * Sets process-wide state at startup: stores a static reference to itself, installs a logging
 * uncaught-exception handler that chains to the earlier default, observes ProcessLifecycleOwner to
 * track whether the app's UI is started, initializes the Mobile Ads SDK, and applies the saved
 * night mode and the system's first locale language. getInstance() returns null and
 * isInForeground() false until onCreate and the first start event have run.
 */
package com.syterex.assistantTrigger.application;

import locale.LocaleHelper;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.MobileAds;

import app.lookup.SettingsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssistApplication extends Application implements LifecycleObserver {
    private static final Logger logger = LoggerFactory.getLogger(AssistApplication.class);
    private static AssistApplication instance;
    /**
     * Default handler captured in onCreate; the logging handler passes every crash on to it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    // Logs uncaught exceptions, then hands them on to the previous default handler
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            try {
                logger.error(Log.getStackTraceString(e));
            } catch (Exception ex) {
                logger.error(ex.toString());
            }
            defaultExceptionHandler.uncaughtException(thread, e);
        }
    };
    /**
     * Written from lifecycle callbacks on the main thread and read from any thread, hence
     * volatile.
     */
    private volatile boolean inForeground = false;

    public static AssistApplication getInstance() {
        return instance;
    }

    @Keep
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        inForeground = false;
        logger.info("App in background");
    }

    @Keep
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        inForeground = true;
        logger.info("App in foreground");
    }

    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        SettingsHelper.createMediaChannel(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        MobileAds.initialize(this);
        // The stored string must parse as an int; the default "-1" means follow the system, and a
        // non-numeric value throws NumberFormatException at startup.
        String prefMode = SettingsHelper.getStringPref(this, "setting_night_mode", "-1");
        int mode = Integer.parseInt(prefMode);
        AppCompatDelegate.setDefaultNightMode(mode);
        String lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        LocaleHelper.applyLanguage(this, lang);
    }
}
