/*
 * Preference that keeps a set of selected apps as a persisted string set and shows the dialog_apps
 * layout as its dialog. The set is read lazily from storage, replaced and written back by
 * setSelectedApps, and falls back to an empty set.
 */
package com.syterex.assistantTrigger.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.syterex.assistantTrigger.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppDialogPreference extends DialogPreference {
    /**
     * Arrays.asList() with no arguments is empty, so the default selection is one empty set shared
     * by every instance.
     */
    public static final Set defaultAppSet = new HashSet<>(Arrays.asList());
    private Set selectedApps;

    public AppDialogPreference(Context context) {
        this(context, null);
    }

    public AppDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.dialog_apps;
    }

    public Set getSelectedApps() {
        if (selectedApps == null) {
            selectedApps = getPersistedStringSet(defaultAppSet);
        }
        return selectedApps;
    }

    public void setSelectedApps(Set selectedApps) {
        this.selectedApps = selectedApps;
        persistStringSet(selectedApps);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Any default given in XML is ignored in favour of the empty set.
        return defaultAppSet;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The passed default is unused; the value is reloaded from storage with the empty set as
        // fallback.
        selectedApps = getPersistedStringSet(defaultAppSet);
    }
}
