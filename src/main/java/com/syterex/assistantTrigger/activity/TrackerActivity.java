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

import java.util.function.Consumer;

public class TrackerActivity extends AppCompatActivity {
    private PlayerControlsBinding binding;
    private DfuViewModel viewModel;
    private CompositeDisposable disposables = new CompositeDisposable();

    private void onConnectConfirmed(DeviceEvent deviceEvent, DialogInterface dialogInterface, int view) {
        this.viewModel.connectDevice(deviceEvent.device);
    }

    private static void onDialogCancel(DialogInterface dialogInterface, int view) {
    }

    private void showConnectionDialog(DeviceEvent deviceEvent) {
        this.viewModel.getConnectRequest().setValue(Boolean.FALSE);
        if (deviceEvent.connected) {
            SettingsHelper.showInfoDialog(this, R.string.txt_paired, R.string.txt_change_pin);
        } else if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(R.string.txt_add_tracker).setMessage(String.format(getString(R.string.add_tracker_text), new Object[]{deviceEvent.device.getAddress()})).setPositiveButton(R.string.txt_ok, (dialogInterface, view) -> onConnectConfirmed(deviceEvent, dialogInterface, view)).setNegativeButton(R.string.txt_cancel, (dialogInterface, view) -> onDialogCancel(dialogInterface, view)).show();
        }
    }

    private void pickZipFile() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("application/zip");
        intent.addCategory("android.intent.category.OPENABLE");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1);
        }
    }

    private void launchFilePicker(Boolean b) {
        pickZipFile();
    }

    private void applyToggle(Boolean b) {
        this.viewModel.getTracker().setControlFlag(b);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == -1) {
            switch (requestCode) {
                case 1:
                    Uri data = intent.getData();
                    if (data.getScheme().equals("file")) {
                        this.viewModel.getFirmwareName().setValue(data.getPath());
                    } else if (data.getScheme().equals("content")) {
                        this.viewModel.getFirmwareUri().setValue(data);
                        Bundle extras = intent.getExtras();
                        if (extras != null && extras.containsKey("android.intent.extra.STREAM")) {
                            this.viewModel.getFirmwareUri().setValue((Uri) extras.getParcelable("android.intent.extra.STREAM"));
                        }
                    }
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
        PlayerControlsBinding playerControlsBinding = DataBindingUtil.setContentView(this, R.layout.activity_tracker);
        this.binding = playerControlsBinding;
        playerControlsBinding.setLifecycleOwner(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DfuViewModel dfuViewModel = new ViewModelProvider(this).get(DfuViewModel.class);
        this.viewModel = dfuViewModel;
        this.binding.setData(dfuViewModel);
        this.viewModel.getNavigation().observe(this, obj -> launchFilePicker((Boolean) obj));
        this.viewModel.getProgress().observe(this, obj -> applyToggle((Boolean) obj));
        this.disposables.add(EventBus.getInstance().subscribe(DeviceEvent.class, (Consumer<DeviceEvent>) deviceEvent -> showConnectionDialog(deviceEvent)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.disposables.dispose();
    }
}
