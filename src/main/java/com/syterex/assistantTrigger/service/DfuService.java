/*
 * Runs firmware updates through the Nordic DFU library and points its notification at the tracker
 * screen.
 */
package com.syterex.assistantTrigger.service;

import android.app.Activity;

import com.syterex.assistantTrigger.activity.TrackerActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Updates the tracker's firmware; its progress notification opens the tracker screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return TrackerActivity.class;
    }
}
