/*
 * Binds one list item to a row's icon, name and check box, and writes the box's state back to the
 * item. The item is registered as local field 0, so a change it reports marks the row dirty and
 * rebinds it. The check box listener reads the current item each time it fires, so a row reused
 * for another item writes to the new one.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.ui.TrackerItem;

/**
 * Binding of app_item, one row of the app picker: the app's icon and name, and a check box bound
 * both ways to the item's connected flag.
 */
public class AppItemBinding extends ViewDataBinding {

    public final LinearLayout rootLayout;
    public final ImageView icon;
    public final TextView name;
    public final CheckBox checked;
    private TrackerItem item;
    /**
     * Starts true so the first rebind after construction runs; it is read and written only under
     * this object's lock.
     */
    private boolean dirty = true;

    public AppItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, null));
    }

    private AppItemBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        super(bindingComponent, root, 1);
        rootLayout = (LinearLayout) views[0];
        icon = (ImageView) views[1];
        name = (TextView) views[2];
        checked = (CheckBox) views[3];
        for (Object v : views) {
            ((View) v).setTag(null);
        }
        // Before setItem, or while the item is null, a tap changes only the box.
        checked.setOnCheckedChangeListener((button, isChecked) -> {
            TrackerItem current = item;
            if (current != null) {
                current.setConnected(isChecked);
            }
        });
        setRootTag(root);
        invalidateAll();
    }

    public void setItem(TrackerItem item) {
        updateRegistration(0, item);
        this.item = item;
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
        // Variable id 1 is the only id this binding takes; any other id is refused with false.
        if (variableId == 1) {
            setItem((TrackerItem) variable);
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
            dirty = false;
        }
        TrackerItem current = item;
        if (current == null) {
            return;
        }
        icon.setImageDrawable(current.getIcon());
        TextViewBindingAdapter.setText(name, current.getName());
        // Comparing first means setChecked runs only on a real change, so the listener does not
        // write the same value back into the item.
        if (checked.isChecked() != current.getConnected()) {
            checked.setChecked(current.getConnected());
        }
    }
}
