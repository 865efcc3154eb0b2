/*
 * Logs each load result of a banner, tagged with the screen's class name, and the error code when
 * loading fails.
 */
package com.syterex.assistantTrigger.activity;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs how the banner of the battery screen loaded.
 */
class AdStatusListener extends AdListener {
    private static final Logger LOG = LoggerFactory.getLogger(AdStatusListener.class);
    private final String screen;

    AdStatusListener(Activity activity) {
        // Only the name is kept, so the listener holds no reference to the activity.
        this.screen = activity.getClass().getSimpleName();
    }

    @Override
    public void onAdLoaded() {
        LOG.info("{}: ad loaded", screen);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        LOG.error("{}: ad failed to load {}", screen, error.getCode());
    }
}
