/*
 * A switch preference whose taps only flip the value when a settings check passes. Otherwise the
 * click is swallowed and the stored value stays as it is. The constructor chain fills in the
 * switch style attribute and a zero style resource.
 */
package com.syterex.assistantTrigger.activity;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import com.syterex.assistantTrigger.R;

import app.lookup.SettingsHelper;

public class ValidateSwitchPreference extends SwitchPreferenceCompat {
    public ValidateSwitchPreference(Context context) {
        this(context, null);
    }

    public ValidateSwitchPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.switchPreferenceCompatStyle);
    }

    public ValidateSwitchPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public ValidateSwitchPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    // Only lets the switch toggle once the preference is set
    @Override
    protected void onClick() {
        // The helper is asked about PREF_KEY_BLACK_AIRPODS with a default of false, and only a
        // true answer passes the click on to the switch.
        if (SettingsHelper.alwaysEnabled(getContext(), "PREF_KEY_BLACK_AIRPODS", false)) {
            super.onClick();
        }
    }
}
