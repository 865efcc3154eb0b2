/*
 * Holds the ad banner and the two videos shared by the battery popup bindings, plus the state they
 * all read. Each subclass decides how many observables the base binding tracks and how a new state
 * gets registered.
 */
package app.binding;

import android.view.View;
import android.widget.VideoView;

import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;

import app.ui.BatteryHelpState;

/**
 * Base binding of the activity_battery layout: the ad banner and the two battery videos.
 */
public abstract class BaseBinding extends ViewDataBinding {

    public final AdView adView;
    public final VideoView videoA;
    public final VideoView videoB;
    /**
     * Stays null until setViewModel runs, so every reader must check it for null.
     */
    protected BatteryHelpState viewModel;

    /**
     * localFieldCount must cover every field id that a subclass registers.
     */
    protected BaseBinding(Object bindingComponent, View root, int localFieldCount, AdView adView,
                          VideoView videoA, VideoView videoB) {
        super(bindingComponent, root, localFieldCount);
        this.adView = adView;
        this.videoA = videoA;
        this.videoB = videoB;
    }

    public abstract void setViewModel(BatteryHelpState viewModel);
}
