/*
 * Adapter that shows TrackerItem rows in the app_item layout by setting each item as binding
 * variable 1.
 */
package app.ui;

import androidx.databinding.ViewDataBinding;

import com.syterex.assistantTrigger.R;

import java.util.List;

public class TrackerListAdapter extends BindingListAdapter {
    public TrackerListAdapter(final List list) {
        super(list, R.layout.app_item);
    }

    @Override
    void bindData(final ViewDataBinding binding, final Object o) {
        // The cast throws ClassCastException if the list holds anything other than TrackerItem.
        this.bindTracker(binding, (TrackerItem)o);
    }

    void bindTracker(final ViewDataBinding binding, final TrackerItem item) {
        binding.setVariable(1, item);
    }
}
