/*
 * Binds one battery state object to the single-device battery popup: the level text, its color and
 * tinted icon, the headset image, the background, the ad banner and both videos. The state is
 * registered as local field 0, so any change it reports marks the binding dirty and asks for a
 * rebind. A rebind reads the state once and writes every view from it, and one flag tracks whether
 * work is pending.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.gms.ads.AdView;

import com.syterex.assistantTrigger.R;

import app.lookup.SettingsHelper;
import app.ui.BatteryHelpState;
import app.ui.ImageBindings;

/**
 * Binding of activity_battery_airpods_max, the popup for a headset without separate earbuds or
 * case: one image, one level and its icon, the videos and the ad banner.
 */
public class ActivityBatteryAirpodsMaxBinding extends BaseBinding {

    private final LinearLayout rootLayout;
    private final ImageView headsetImage;
    private final TextView levelText;
    private final ImageView levelIcon;
    /**
     * Starts true so the first frame after construction gets bound; it is set under this object's
     * lock by every invalidation path and cleared only when the bindings run.
     */
    private boolean dirty = true;

    public ActivityBatteryAirpodsMaxBinding(DataBindingComponent bindingComponent, View root) {
        // The mapped array holds seven views, indexed 0 to 6 as the private constructor reads
        // them.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, null));
    }

    private ActivityBatteryAirpodsMaxBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        // The local field count of 1 matches the single observable that setViewModel registers.
        super(bindingComponent, root, 1, (AdView) views[4], (VideoView) views[5], (VideoView) views[6]);
        rootLayout = (LinearLayout) views[0];
        headsetImage = (ImageView) views[1];
        levelText = (TextView) views[2];
        levelIcon = (ImageView) views[3];
        // Each mapped view's tag is cleared before setRootTag gives the root the binding's own
        // tag.
        for (Object v : views) {
            ((View) v).setTag(null);
        }
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(BatteryHelpState viewModel) {
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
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
            setViewModel((BatteryHelpState) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        synchronized (this) {
            dirty = true;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the state is read, so a change that arrives while the views are being
            // written marks the binding dirty again and gets another pass.
            dirty = false;
        }
        BatteryHelpState model = viewModel;
        if (model == null) {
            return;
        }
        // Only the left level is read. For a level of 80, the text, the text color and the icon
        // tint all come from that one number.
        int level = model.getLeftLevel();
        TextViewBindingAdapter.setText(levelText, levelText.getResources().getString(R.string.battery_level, level));
        levelText.setTextColor(levelText.getContext().getColor(SettingsHelper.getBatteryColor(level)));
        ImageBindings.setTintedImage(levelIcon, model.getIconRes(), SettingsHelper.getBatteryColor(level));
        headsetImage.setImageResource(model.getLeftImageRes());
        rootLayout.setBackgroundResource(model.getTintRes());
        adView.setVisibility(model.getShowAds() ? View.VISIBLE : View.GONE);
        int videoVisibility = model.getVisible() ? View.VISIBLE : View.GONE;
        videoA.setVisibility(videoVisibility);
        videoB.setVisibility(videoVisibility);
    }
}
