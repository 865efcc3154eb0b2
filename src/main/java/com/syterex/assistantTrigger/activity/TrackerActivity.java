/*
 * Drives a firmware update for a tracker through a DfuViewModel and handles connection prompts for
 * devices. The model's navigation event opens a zip picker, and the picked file is stored on the
 * model before startDfu runs. Progress changes set the tracker's control flag. DeviceEvents from
 * the shared EventBus show either an info dialog or a confirmation that calls connectDevice. The
 * bus subscription is held in disposables and is cleared in onDestroy.
 */
package com.syterex.assistantTrigger.activity;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.syterex.assistantTrigger.R;

import app.binding.PlayerControlsBinding;
import androidx.appcompat.app.AlertDialog;
import app.model.DeviceEvent;
import app.model.EventBus;
import app.lookup.SettingsHelper;
import app.ui.DfuViewModel;

public class TrackerActivity extends AppCompatActivity {
    private PlayerControlsBinding binding;
    private DfuViewModel viewModel;
    /**
     * Holds the EventBus subscription so it can be dropped in onDestroy; without that, events
     * would keep reaching this activity after it is destroyed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private void onConnectConfirmed(DeviceEvent deviceEvent, DialogInterface dialogInterface, int which) {
        this.viewModel.connectDevice(deviceEvent.device);
    }

    private static void onDialogCancel(DialogInterface dialogInterface, int which) {
    }

    private void showConnectionDialog(DeviceEvent deviceEvent) {
        // The connect request is reset to FALSE on every DeviceEvent, even when no dialog is shown
        // afterwards.
        this.viewModel.getConnectRequest().setValue(Boolean.FALSE);
        // A connected device gets the paired info dialog. Otherwise the confirmation is built only
        // while the activity is not finishing.
        if (deviceEvent.connected) {
            SettingsHelper.showInfoDialog(this, R.string.txt_paired, R.string.txt_change_pin);
        } else if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(R.string.txt_add_tracker).setMessage(String.format(getString(R.string.add_tracker_text), deviceEvent.device.getAddress())).setPositiveButton(R.string.txt_ok, (dialogInterface, which) -> onConnectConfirmed(deviceEvent, dialogInterface, which)).setNegativeButton(R.string.txt_cancel, TrackerActivity::onDialogCancel).show();
        }
    }

    private void pickZipFile() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("application/zip");
        intent.addCategory("android.intent.category.OPENABLE");
        // Starting only when an activity resolves avoids ActivityNotFoundException when no file
        // picker is installed. Request code 1 is matched in onActivityResult.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The Boolean from the navigation event is ignored, so every emission opens the picker.
     */
    private void launchFilePicker(Boolean b) {
        pickZipFile();
    }

    private void applyToggle(Boolean b) {
        this.viewModel.getTracker().setControlFlag(b);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri data = intent.getData();
                    // A file URI stores only its path as the firmware name, while a content URI is
                    // kept whole as firmwareUri.
                    if (data.getScheme().equals("file")) {
                        this.viewModel.getFirmwareName().setValue(data.getPath());
                    } else if (data.getScheme().equals("content")) {
                        this.viewModel.getFirmwareUri().setValue(data);
                        Bundle extras = intent.getExtras();
                        // An EXTRA_STREAM Uri, when the picker supplies one, replaces the data Uri
                        // set just above.
                        if (extras != null && extras.containsKey("android.intent.extra.STREAM")) {
                            this.viewModel.getFirmwareUri().setValue((Uri) extras.getParcelable("android.intent.extra.STREAM"));
                        }
                    }
                    // Runs for any scheme, including one that is neither file nor content and left
                    // the model unchanged.
                    this.viewModel.startDfu();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_tracker);
        this.binding.setLifecycleOwner(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.viewModel = new ViewModelProvider(this).get(DfuViewModel.class);
        this.binding.setData(this.viewModel);
        this.viewModel.getNavigation().observe(this, obj -> launchFilePicker((Boolean) obj));
        this.viewModel.getProgress().observe(this, obj -> applyToggle((Boolean) obj));
        this.disposables.add(EventBus.getInstance().subscribe(DeviceEvent.class, this::showConnectionDialog));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.disposables.dispose();
    }
}
