/*
 * Abstract data-binding base for a layout that holds a banner AdView. It keeps the AdView passed
 * up by the subclass constructor and a nullable BatteryHelpState item, which subclasses store
 * through setItem.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;

import app.ui.BatteryHelpState;

public abstract class AdItemBinding extends ViewDataBinding {

    @NonNull
    public final AdView adView;

    @Nullable
    protected BatteryHelpState item;

    protected AdItemBinding(Object _bindingComponent, View _root,int _localFieldCount, AdView adView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.adView = adView;
    }

    public abstract void setItem(@Nullable BatteryHelpState item);

}
