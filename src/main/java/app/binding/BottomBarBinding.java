/*
 * Declares typed view references and a TrackerNameState variable for a layout with a bottom app
 * bar, a collapsing toolbar, a floating action button and title texts. A subclass passes in views
 * found in the inflated hierarchy through the constructor and implements setData, which drives the
 * view updates. Callers read the public view fields directly once the binding is built.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.TrackerNameState;

public abstract class BottomBarBinding extends androidx.databinding.ViewDataBinding {
	protected BottomBarBinding(Object bindingComponent, View root, int localFieldCount, BottomAppBar bottomAppBar,
			MaterialButton actionButton, CollapsingToolbarLayout collapsingToolbar,  LinearLayout topPanel,
			FrameLayout framePanel, LinearLayout bottomPanel, FloatingActionButton fab,  CoordinatorLayout coordinator,
			TextView titleText, TextView subtitleText) {
		// localFieldCount tells ViewDataBinding how many observable slots to allocate;
		// BottomBarBindingImpl passes 1 for its observed TrackerNameState.
		super(bindingComponent, root, localFieldCount);
		this.bottomAppBar = bottomAppBar;
		this.actionButton = actionButton;
		this.collapsingToolbar = collapsingToolbar;
		this.topPanel = topPanel;
		this.framePanel = framePanel;
		this.bottomPanel = bottomPanel;
		this.fab = fab;
		this.coordinator = coordinator;
		this.titleText = titleText;
		this.subtitleText = subtitleText;
	}

	public abstract void setData(TrackerNameState data);
	public final BottomAppBar bottomAppBar;
	public final MaterialButton actionButton;
	public final CollapsingToolbarLayout collapsingToolbar;
	public final LinearLayout topPanel;
	public final FrameLayout framePanel;
	public final LinearLayout bottomPanel;
	public final FloatingActionButton fab;
	public final CoordinatorLayout coordinator;
	public final TextView titleText;
	public final TextView subtitleText;
	/**
	 * Assigned by setData in BottomBarBindingImpl and read by its executeBindings; null until a
	 * value is set.
	 */
	protected TrackerNameState data;
	}
