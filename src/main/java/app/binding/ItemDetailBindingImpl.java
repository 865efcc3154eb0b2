/*
 * Binds a DismissViewModel to an item detail layout whose views are pulled from an 18-slot array
 * built by mapBindings. On a full invalidate, executeBindings attaches the close-button listener
 * and hides each of four text views whose string resource is empty. A click on the close button
 * reaches onClick, which calls dismiss on whatever view model is set at that moment. The view
 * model is not observed: only setData and invalidateAll mark bindings dirty.
 */
package app.binding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;

import com.syterex.assistantTrigger.R;

import app.callback.ClickAdapter;
import app.ui.DismissViewModel;

public class ItemDetailBindingImpl extends ItemDetailBinding implements ClickAdapter.ClickHandler {
	// view id -> index in the mapped bindings array
	private static final SparseIntArray viewIdMap = new SparseIntArray();
	static {
		viewIdMap.put(R.id.toolbar, 6);
		viewIdMap.put(R.id.content_layout, 7);
		viewIdMap.put(R.id.detail_icon, 8);
		viewIdMap.put(R.id.detail_header, 9);
		viewIdMap.put(R.id.detail_title, 10);
		viewIdMap.put(R.id.detail_subtitle, 11);
		viewIdMap.put(R.id.detail_album, 12);
		viewIdMap.put(R.id.detail_caption, 13);
		viewIdMap.put(R.id.detail_label, 14);
		viewIdMap.put(R.id.detail_status, 15);
		viewIdMap.put(R.id.detail_info, 16);
		viewIdMap.put(R.id.detail_artist, 17);
		}
	public ItemDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
		this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 18, null, viewIdMap));
		}
	private ItemDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] objects) {
		// Slots 0 to 5 come from binding tags, not viewIdMap: 0 is the root, 1 to 3 the duration,
		// position and remaining texts, 4 the name text and 5 the close button.
		super(bindingComponent, root, 0, (MaterialButton) objects[5], (ImageView) objects[8], (ConstraintLayout) objects[7],
				(TextView) objects[10], (TextView) objects[11], (TextView) objects[13], (TextView) objects[14],
				(TextView) objects[15], (TextView) objects[16], (Toolbar) objects[6], (TextView) objects[9], (TextView) objects[4],
				(TextView) objects[17], (TextView) objects[12], (TextView) objects[1], (TextView) objects[2], (TextView) objects[3]);
		this.closeButton.setTag(null);
		this.rootLayout = ((CoordinatorLayout) objects[0]);
		this.rootLayout.setTag(null);
		this.nameText.setTag(null);
		this.durationText.setTag(null);
		this.positionText.setTag(null);
		this.remainingText.setTag(null);
		setRootTag(root);
		// Created before invalidateAll so the first rebind can attach it to the close button.
		clickHandler = new ClickAdapter(this, 1);
		invalidateAll();
		}
	@Override
	public boolean setVariable(int variableId, Object value) {
		boolean variableSet = true;
		// 30 is the id of the data variable
		if (30 == variableId) {
			setData((DismissViewModel) value);
			}
		else {
			variableSet = false;
			}
            return variableSet;
        }
	@Override
	public void setData(DismissViewModel data) {
		// There is no updateRegistration here, matching localFieldCount 0, so property changes on
		// the model never reach onFieldChange.
		this.data = data;
		synchronized(this) {
			dirtyFlags |= 0x1L;
			}
		notifyPropertyChanged(30);
		super.requestRebind();
		}
	/**
	 * Marks every binding dirty and schedules a rebind.
	 */
	public void invalidateAll() {
		synchronized(this) {
			// executeBindings tests only 0x2, so setData's 0x1 on its own schedules a rebind that
			// leaves the views unchanged; a new model still takes effect on click because onClick
			// reads data at that time.
			dirtyFlags = 0x2L;
			}
		requestRebind();
		}
	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
			}

		// Each emptiness test records its outcome in a pair of local bits; for example, an empty
		// tracker_remaining sets 0x8 and a non-empty one sets 0x4.
		if ((dirtyFlags & 0x2L) != 0) {
			if((dirtyFlags & 0x2L) != 0) {
				if(TextUtils.isEmpty(this.remainingText.getResources().getString(R.string.tracker_remaining))) {
					dirtyFlags |= 0x8L;
				}
				else {
					dirtyFlags |= 0x4L;
				}
			}
			if((dirtyFlags & 0x2L) != 0) {
				if(TextUtils.isEmpty(this.durationText.getResources().getString(R.string.tracker_duration))) {
					dirtyFlags |= 0x80L;
				}
				else {
					dirtyFlags |= 0x40L;
				}
			}
			if((dirtyFlags & 0x2L) != 0) {
				if(TextUtils.isEmpty(this.positionText.getResources().getString(R.string.tracker_position))) {
					dirtyFlags |= 0x20L;
				}
				else {
					dirtyFlags |= 0x10L;
				}
			}
			if((dirtyFlags & 0x2L) != 0) {
				if(TextUtils.isEmpty(this.nameText.getResources().getString(R.string.tracker_name))) {
					dirtyFlags |= 0x200L;
				}
				else {
					dirtyFlags |= 0x100L;
				}
			}
		}
		if ((dirtyFlags & 0x2L) != 0) {
			// a text view is hidden when its string resource is empty
			this.closeButton.setOnClickListener(clickHandler);
			// Each view checks its own string: empty gives View.GONE and anything else
			// View.VISIBLE, so an empty tracker_name for the current configuration hides only
			// nameText.
			this.nameText.setVisibility(TextUtils.isEmpty(this.nameText.getResources().getString(R.string.tracker_name)) ? View.GONE : View.VISIBLE);
			this.durationText.setVisibility(TextUtils.isEmpty(this.durationText.getResources().getString(R.string.tracker_duration)) ? View.GONE : View.VISIBLE);
			this.positionText.setVisibility(TextUtils.isEmpty(this.positionText.getResources().getString(R.string.tracker_position)) ? View.GONE : View.VISIBLE);
			this.remainingText.setVisibility(TextUtils.isEmpty(this.remainingText.getResources().getString(R.string.tracker_remaining)) ? View.GONE : View.VISIBLE);
		}
	}
	@Override
	public final void onClick(int callbackArg_0, android.view.View callbackArg_1) {
		// Copied to a local so the null check and the dismiss call use the same reference even if
		// setData runs in between.
		DismissViewModel data = this.data;
		if (data != null) {
			data.dismiss();
		}
	}
	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			// Stays true until executeBindings takes and clears the bits.
			if (dirtyFlags != 0) {
				return true;
				}
			}
		return false;
		}
	@Override
	protected boolean onFieldChange(int localFieldId, Object data, int fieldId) {
		switch(localFieldId) {
		// No slots are registered, so every field change is ignored and triggers no rebind.
		default: return false; 
		}
	}
	// views
	private final CoordinatorLayout rootLayout;
	// listener for the close button
	private final View.OnClickListener clickHandler;
	// dirty flag
	private long dirtyFlags = 0xffffffffffffffffL;
	}
