// Stand-in for the analytics service (it can't be had here): events are written to the log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseAnalytics {
    private static final Logger LOG = LoggerFactory.getLogger(FirebaseAnalytics.class);
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        LOG.info("analytics event {} {}", name, params);
    }
}
