/*
 * Shows the settings fragment in the main layout with a new name state bound to it. It starts the
 * tracker screen whenever an incoming intent carries tab 3, both at launch and when the running
 * activity receives a new intent.
 */
package com.syterex.assistantTrigger.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.syterex.assistantTrigger.R;

import app.binding.BottomBarBinding;
import app.popup.SettingsFragment;
import app.ui.TrackerNameState;

/**
 * The launcher screen: the settings under the app bar. The "tab" extra 3 opens the tracker
 * screen.
 */
public class MainActivity extends AppCompatActivity {

    private BottomBarBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        binding.setData(new TrackerNameState());
        // After recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_panel, new SettingsFragment())
                    .commit();
        }
        openTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTab(intent);
    }

    private void openTab(Intent intent) {
        // A missing extra reads as 0, so a plain launch stays on the settings.
        if (intent != null && intent.getIntExtra("tab", 0) == 3) {
            startActivity(new Intent(this, TrackerActivity.class));
        }
    }
}
