/*
 * Abstract data binding base that passes its arguments to ViewDataBinding, keeps the AdView it is
 * given, and leaves subclasses to implement setViewModel over a protected BatteryHelpState field.
 */
package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;

import app.ui.BatteryHelpState;

public abstract class AdBindingBase extends ViewDataBinding {

    public final AdView adView;
    protected BatteryHelpState viewModel;

    protected AdBindingBase(Object bindingComponent, View root, int coreFieldCount,
                            AdView adView) {
        super(bindingComponent, root, coreFieldCount);
        this.adView = adView;
    }

    public abstract void setViewModel(BatteryHelpState viewModel);
}
