/*
 * Shows a VideoPopupDialog on each broadcast unless the dialog's static showing flag says one is
 * already open, which keeps repeated broadcasts from stacking dialogs.
 */
package com.syterex.assistantTrigger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.popup.VideoPopupDialog;

public class ShowBatteryDialogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (VideoPopupDialog.showing) {
            return;
        }

        VideoPopupDialog videoPopupDialog = new VideoPopupDialog(context, false);
        videoPopupDialog.show();
    }
}
