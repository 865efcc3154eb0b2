/*
 * Base RecyclerView adapter that inflates one layout for every row and binds each list item
 * through the subclass hook bindData. bindItem flushes pending bindings for non-null items, shows
 * or hides the optional "row" child by selection state, and attaches click and long-click handlers
 * that carry the position. A null list counts as empty.
 */
package app.ui;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.syterex.assistantTrigger.R;

import java.util.List;

public abstract class BindingListAdapter extends RecyclerView.Adapter {
    /**
     * The adapter keeps this reference; a subclass or caller that changes the list must notify the
     * adapter itself.
     */
    protected List items;
    private int layoutId;
    private SparseBooleanArray selectedItems;

    public BindingListAdapter(final List items, final int layoutId) {
        this.selectedItems = new SparseBooleanArray();
        this.items = items;
        this.layoutId = layoutId;
    }

    private void onItemClick(final int n, final View view) {
    }

    private boolean isSelected(final int n) {
        // Positions never stored in selectedItems read as false.
        return this.selectedItems.get(n, false);
    }

    private boolean onItemLongClick(final int n, final View view) {
        return true;
    }

    public void bindItem(final BindingViewHolder bindingViewHolder, final int n) {
        final Object item = this.items.get(n);
        this.bindData(bindingViewHolder.getBinding(), item);
        if (item != null) {
            // Running pending bindings now fills a recycled row before it is drawn; a null item
            // skips this step.
            bindingViewHolder.getBinding().executePendingBindings();
        }
        if (bindingViewHolder.row != null) {
            int visibility;
            if (!this.isSelected(n)) {
                // 4 is View.INVISIBLE, which hides an unselected row but keeps its space; 0 is
                // View.VISIBLE.
                visibility = 4;
            }
            else {
                visibility = 0;
            }
            bindingViewHolder.row.setVisibility(visibility);
        }
        // The lambdas capture the position at bind time, so they go stale if items move without a
        // rebind.
        bindingViewHolder.itemView.setOnClickListener(view -> this.onItemClick(n, view));
        bindingViewHolder.itemView.setOnLongClickListener(view -> this.onItemLongClick(n, view));
    }

    abstract void bindData(final ViewDataBinding binding, final Object item);

    @Override
    public int getItemCount() {
        final List items = this.items;
        int size;
        if (items == null) {
            size = 0;
        }
        else {
            // A null list gives 0 instead of throwing, so the adapter can be created before any
            // data arrives.
            size = items.size();
        }
        return size;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
        this.bindItem((BindingViewHolder)viewHolder, n);
    }

    @Override
    public BindingViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new BindingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutId, viewGroup, false));
    }

    public static class BindingViewHolder extends RecyclerView.ViewHolder
    {
        private ViewDataBinding binding;
        private View row;
        
        public BindingViewHolder(final View view) {
            this(view, true);
        }
        
        /**
         * With b false, binding and row stay null, and bindItem would pass a null binding to
         * bindData. onCreateViewHolder always uses the one-argument constructor, which passes
         * true.
         */
        public BindingViewHolder(final View view, final boolean b) {
            super(view);
            if (b) {
                this.binding = DataBindingUtil.bind(view);
                this.row = view.findViewById(R.id.row);
            }
        }
        
        public ViewDataBinding getBinding() {
            return this.binding;
        }
    }
}
