/*
 * Binds the nine live data values of a tracker view model to the tracker screen and sends the
 * screen's presses back to that model. Each value is registered under its own local field id, and
 * a change in any of them marks the binding dirty and schedules one rebind that rewrites every
 * view. The view fields are inherited ones named for player controls: the play, next and previous
 * buttons start tracking, request navigation and reset, and the shuffle toggle mirrors the
 * progress flag both ways. Until setData receives a model, clicks do nothing and rebinding leaves
 * the views as the layout set them.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.button.MaterialButton;

import com.syterex.assistantTrigger.R;

import app.ui.DfuViewModel;

/**
 * Binding of activity_tracker: the tracker's name, address, status and battery from the view
 * model's live data; the buttons find a tracker, pick a firmware file and forget the tracker; the
 * toggle is bound both ways to the control flag.
 */
public class ActivityTrackerBinding extends PlayerControlsBinding {

    /**
     * Local field ids for the registrations in setData; there are nine of them, matching the count
     * of 9 passed to the superclass.
     */
    private static final int FIELD_NAME = 0;
    private static final int FIELD_ADDRESS = 1;
    private static final int FIELD_STATUS = 2;
    private static final int FIELD_PERCENT = 3;
    private static final int FIELD_ICON = 4;
    private static final int FIELD_HAS_TRACKER = 5;
    private static final int FIELD_CONNECTING = 6;
    private static final int FIELD_READY = 7;
    private static final int FIELD_PROGRESS = 8;

    private boolean dirty = true;

    public ActivityTrackerBinding(DataBindingComponent bindingComponent, View root) {
        // The mapped array holds 14 views. Index 0 is only untagged, and indexes 1 to 13 go to the
        // superclass fields.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, null, null));
    }

    private ActivityTrackerBinding(DataBindingComponent bindingComponent, View root, Object[] v) {
        super(bindingComponent, root, 9, (MaterialButton) v[1], (MaterialButton) v[2], (ToggleButton) v[3],
                (MaterialButton) v[4], (ImageView) v[5], (ConstraintLayout) v[6], (ToggleButton) v[7],
                (ProgressBar) v[8], (Toolbar) v[9], (TextView) v[10], (TextView) v[11], (TextView) v[12],
                (TextView) v[13]);
        for (Object view : v) {
            ((View) view).setTag(null);
        }
        // Each listener reads the data field at click time, so a model set later is picked up
        // without registering the listeners again.
        playButton.setOnClickListener(view -> {
            if (data != null) data.startTracking();
        });
        nextButton.setOnClickListener(view -> {
            if (data != null) data.requestNavigation();
        });
        previousButton.setOnClickListener(view -> {
            if (data != null) data.reset();
        });
        shuffleToggle.setOnCheckedChangeListener((button, isChecked) -> {
            // Writes back only when the checked state differs from the progress value, so the
            // setChecked made during a rebind does not echo a second, identical write. A null
            // progress value differs from both states, so the first user toggle always writes.
            if (data != null && !Boolean.valueOf(isChecked).equals(data.getProgress().getValue())) {
                data.getProgress().setValue(isChecked);
            }
        });
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setData(DfuViewModel data) {
        this.data = data;
        // With a null model nothing is registered, and the rebind that follows returns early.
        if (data != null) {
            updateLiveDataRegistration(FIELD_NAME, data.getTrackerName());
            updateLiveDataRegistration(FIELD_ADDRESS, data.getAddress());
            updateLiveDataRegistration(FIELD_STATUS, data.getStatus());
            updateLiveDataRegistration(FIELD_PERCENT, data.getBatteryPercent());
            updateLiveDataRegistration(FIELD_ICON, data.getBatteryIcon());
            updateLiveDataRegistration(FIELD_HAS_TRACKER, data.getHasTracker());
            updateLiveDataRegistration(FIELD_CONNECTING, data.getConnectRequest());
            updateLiveDataRegistration(FIELD_READY, data.getReady());
            updateLiveDataRegistration(FIELD_PROGRESS, data.getProgress());
        }
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 30) {
            setData((DfuViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // All nine fields count, so no field id is checked here, unlike the single-field bindings.
        synchronized (this) {
            dirty = true;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared first, so a value that changes during the writes below triggers another
            // pass.
            dirty = false;
        }
        DfuViewModel model = data;
        if (model == null) {
            return;
        }
        TextViewBindingAdapter.setText(titleText, (CharSequence) model.getTrackerName().getValue());
        TextViewBindingAdapter.setText(artistText, (CharSequence) model.getAddress().getValue());
        TextViewBindingAdapter.setText(albumText, (CharSequence) model.getStatus().getValue());
        Object percent = model.getBatteryPercent().getValue();
        // A missing percent shows empty text; a percent of 57 is formatted through the
        // battery_level string with 57.
        TextViewBindingAdapter.setText(timeText,
                percent == null ? "" : timeText.getResources().getString(R.string.battery_level, (Integer) percent));
        Object icon = model.getBatteryIcon().getValue();
        if (icon != null) {
            artwork.setImageResource((Integer) icon);
        }
        // INVISIBLE rather than GONE keeps the artwork's space in the layout while no icon is
        // known.
        artwork.setVisibility(icon == null ? View.INVISIBLE : View.VISIBLE);
        // Null counts as false: while there is no value yet, the controls are hidden and the play
        // button, which starts tracking, is shown.
        boolean hasTracker = Boolean.TRUE.equals(model.getHasTracker().getValue());
        controls.setVisibility(hasTracker ? View.VISIBLE : View.GONE);
        playButton.setVisibility(hasTracker ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(Boolean.TRUE.equals(model.getConnectRequest().getValue()) ? View.VISIBLE : View.GONE);
        boolean ready = Boolean.TRUE.equals(model.getReady().getValue());
        shuffleToggle.setEnabled(ready);
        repeatToggle.setEnabled(ready);
        boolean progress = Boolean.TRUE.equals(model.getProgress().getValue());
        // Setting the toggle only when the values differ keeps its listener from firing when
        // nothing changed.
        if (shuffleToggle.isChecked() != progress) {
            shuffleToggle.setChecked(progress);
        }
    }
}
