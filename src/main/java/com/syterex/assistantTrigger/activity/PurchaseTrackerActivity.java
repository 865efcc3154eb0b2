/*
 * Shows a screen bound to a DismissViewModel. When that model fires its dismiss event, the
 * activity opens an external buy page in a browser and closes. onCreate wires the binding, toolbar
 * and observer, and openBuyTrackerPage does the hand-off.
 */
package com.syterex.assistantTrigger.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.syterex.assistantTrigger.R;

import app.binding.ItemDetailBinding;
import app.lookup.SettingsHelper;
import app.ui.DismissViewModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurchaseTrackerActivity extends AppCompatActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(PurchaseTrackerActivity.class);
    private ItemDetailBinding binding;
    private DismissViewModel viewModel;

    /**
     * The Boolean from the event is ignored, so every emission triggers the same action.
     */
    private void openBuyTrackerPage(Boolean b) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://support.example/buytracker"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checks first that some app can handle the view intent. The launch goes through the
        // application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed.
        if (SettingsHelper.canHandleIntent(this, intent)) {
            getApplication().startActivity(intent);
        } else {
            LOGGER.warn("Cannot start external browser");
        }
        // The activity closes whether or not a browser was found.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_purchase_tracker);
        this.binding.setLifecycleOwner(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.viewModel = new ViewModelProvider(this).get(DismissViewModel.class);
        this.binding.setData(this.viewModel);
        this.viewModel.getDismissEvent().observe(this, obj -> openBuyTrackerPage((Boolean) obj));
    }
}
