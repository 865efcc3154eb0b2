/*
 * Forwards each posted notification to the app's EventBus as a DeviceNotification, and accepts
 * cancel requests through a not-exported broadcast receiver registered for the life of the
 * service. A sender broadcasts the NLS_CONTROL action with command "cancel" and a string array
 * extra of notification keys, and the receiver passes those keys to cancelNotifications. Removals
 * are ignored.
 */
package com.syterex.assistantTrigger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import app.model.DeviceNotification;
import app.model.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService extends NotificationListenerService {

    private final static Logger logger = LoggerFactory.getLogger(NotificationService.class);

    private CommandReceiver commandReceiver = new CommandReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syterex.assistantTrigger.service.NLS_CONTROL");
        // RECEIVER_NOT_EXPORTED limits the control action to broadcasts from this app, so other
        // apps cannot cancel notifications through it.
        ContextCompat.registerReceiver(this, commandReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the receiver does not outlive the service.
        unregisterReceiver(commandReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }

        EventBus eventBus = EventBus.getInstance();
        // Every posted notification is sent with true; subscribers get the raw
        // StatusBarNotification.
        eventBus.post(new DeviceNotification(true, sbn));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("com.syterex.assistantTrigger.service.NLS_CONTROL")) {
                String command = intent.getStringExtra("command");
                if (command == null) {
                    return;
                }
                // Only "cancel" is handled; other commands, and a cancel without keys, are
                // dropped.
                switch (command) {
                    case "cancel":
                        String[] keys = intent.getStringArrayExtra("notificationkeys");
                        if (keys != null) {
                            cancelNotifications(keys);
                        }
                        break;
                }
            }
        }
    }
}
