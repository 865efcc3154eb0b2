package com.syterex.assistantTrigger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.syterex.assistantTrigger.service.VoiceCommandService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the Android host does and Robolectric leaves out: binding the app's service creates it and
 * hands its binder to the screens that bind.
 */
public final class Host {
    private Host() {
    }

    public static ServiceController<VoiceCommandService> bindService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VoiceCommandService.class)
                .setAction("com.syterex.assistantTrigger.actions.VoiceCommandService");
        ServiceController<VoiceCommandService> controller = Robolectric.buildService(VoiceCommandService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VoiceCommandService.class), controller.get().onBind(intent));
        return controller;
    }
}
