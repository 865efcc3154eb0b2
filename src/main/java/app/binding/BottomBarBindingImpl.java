/*
 * Binds a TrackerNameState to a bottom-bar layout: the state's name fills a label text, and a
 * boolean from the state switches the label container between visible and gone. setData registers
 * the state as observable slot 0 and marks it dirty, and property callbacks reach onFieldChange
 * and set narrower bits. executeBindings copies and clears the bits under the lock, then refreshes
 * only the views whose mask matches. Bit 0x1 stands for the whole variable, 0x2 for property id
 * 26, 0x4 for property id 20 and 0x8 for a full invalidate.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.databinding.adapters.TextViewBindingAdapter;

import com.syterex.assistantTrigger.R;

import app.ui.TrackerNameState;

public class BottomBarBindingImpl extends BottomBarBinding {
	// view id -> index in the mapped bindings array
	private static final SparseIntArray viewIdMap = new SparseIntArray();
	static {
		viewIdMap.put(R.id.collapsing_toolbar, 3);
		viewIdMap.put(R.id.title_text, 4);
		viewIdMap.put(R.id.subtitle_text, 5);
		viewIdMap.put(R.id.action_button, 6);
		viewIdMap.put(R.id.frame_panel, 7);
		viewIdMap.put(R.id.bottom_app_bar, 8);
		viewIdMap.put(R.id.bottom_panel, 9);
		viewIdMap.put(R.id.top_panel, 10);
		viewIdMap.put(R.id.fab, 11);
		}
	public BottomBarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
		// mapBindings walks root and fills a 12-slot array: ids in viewIdMap go to their fixed
		// index, and slots 0 to 2 (root, label container, label text) come from the binding tags
		// on those views.
		this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 12, null, viewIdMap));
		}
	private BottomBarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] objects) {
		super(bindingComponent, root, 1, (BottomAppBar) objects[8], (MaterialButton) objects[6], (CollapsingToolbarLayout) objects[3],
				(LinearLayout) objects[10], (FrameLayout) objects[7], (LinearLayout) objects[9], (FloatingActionButton) objects[11],
				(CoordinatorLayout) objects[0], (TextView) objects[4], (TextView) objects[5]);
		this.labelContainer = ((LinearLayout) objects[1]);
		this.labelContainer.setTag(null);
		this.labelText = ((TextView) objects[2]);
		this.labelText.setTag(null);
		this.coordinator.setTag(null);
		setRootTag(root);
		// Runs last so every view field is assigned first; it sets 0x8, which both masks in
		// executeBindings contain, so the first pass fills the label text and the container
		// visibility.
		invalidateAll();
		}
	@Override
	public boolean setVariable(int variableId, Object value) {
		boolean variableSet = true;
		// 30 is the id of the data variable
		if (30 == variableId) {
			setData((TrackerNameState) value);
			}
		else {
			variableSet = false;
			}
            return variableSet;
        }
	@Override
	public void setData(TrackerNameState data) {
		// Slot 0 matches localFieldCount 1 and the only case in onFieldChange; registering listens
		// to the new object and drops the listener on the previous one.
		updateRegistration(0, data);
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
			dirtyFlags = 0x8L;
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
		boolean dataNameNull = false;
		boolean dataRestrict = false;
		int dataEnabledInt = 0;
		String dataName = null;
		TrackerNameState data = this.data;
		java.lang.String textViewAndroidTextEmptyDataName = null;

		// 0xd is 0x1|0x4|0x8 and drives the name text, and 0xb is 0x1|0x2|0x8 and drives the
		// visibility. For example, a change to property 26 alone sets 0x2: 0x2 & 0xb is nonzero,
		// so the visibility is recomputed, while 0x2 & 0xd is zero, so the text is left alone.
		if ((dirtyFlags & 0xfL) != 0) {
			if ((dirtyFlags & 0xdL) != 0) {

					// read data.name
					dataName = (data != null) ? data.getName() : null;

					dataNameNull = dataName == null;
				if((dirtyFlags & 0xdL) != 0) {
					if(dataNameNull) {
						dirtyFlags |= 0x80L;
					}
					else {
						dirtyFlags |= 0x40L;
					}
				}
			}
			if ((dirtyFlags & 0xbL) != 0) {

					// read data.restricted()
					dataRestrict = (data != null) ? data.getEnabled() : false;
				if((dirtyFlags & 0xbL) != 0) {
					if(dataRestrict) {
						dirtyFlags |= 0x20L;
					}
					else {
						dirtyFlags |= 0x10L;
					}
				}

					// the label is shown only when data.restricted() is true
					dataEnabledInt = ((dataRestrict) ? (0) : (8));
			}
		}
		if ((dirtyFlags & 0xdL) != 0) {

				// a missing name is shown as an empty text
				textViewAndroidTextEmptyDataName = ((dataNameNull) ? ("") : (dataName));
		}
		if ((dirtyFlags & 0xbL) != 0) {

			this.labelContainer.setVisibility(dataEnabledInt);
		}
		if ((dirtyFlags & 0xdL) != 0) {

			TextViewBindingAdapter.setText(this.labelText, textViewAndroidTextEmptyDataName);
		}
	}
	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if (dirtyFlags != 0) {
				return true;
				}
			}
		return false;
		}
	@Override
	protected boolean onFieldChange(int localFieldId, Object data, int fieldId) {
		switch (localFieldId) {
			case 0 :
				return onChangeData((TrackerNameState) data, fieldId);
			}
            return false;
        }
	private boolean onChangeData(TrackerNameState data, int fieldId) {
		// 0: any property, 26: restricted, 20: name
		if (fieldId == 0) {
			synchronized(this) {
				dirtyFlags |= 0x1L;
				}
			return true;
			}
		else if (fieldId == 26) {
			synchronized(this) {
				dirtyFlags |= 0x2L;
				}
			return true;
			}
		else if (fieldId == 20) {
			synchronized(this) {
				dirtyFlags |= 0x4L;
				}
			return true;
			}
		return false;
		}
	// views
	private final TextView labelText;
	private final LinearLayout labelContainer;
	// dirty flag
	private long dirtyFlags = 0xffffffffffffffffL;
	}
