/*
 * Finishes an activity when a message whose what is 0 arrives on the given looper; other messages
 * are ignored.
 */
package com.syterex.assistantTrigger.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Finishes the battery screen when its auto-close message (0) comes due.
 */
class AutoCloseHandler extends Handler {
    /**
     * Weak, so a pending message does not keep a closed activity in memory; a collected or already
     * finishing activity is left alone.
     */
    private final WeakReference<Activity> activity;

    AutoCloseHandler(Activity activity, Looper looper) {
        super(looper);
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        Activity a = activity.get();
        if (msg.what == 0 && a != null && !a.isFinishing()) {
            a.finish();
        }
    }
}
