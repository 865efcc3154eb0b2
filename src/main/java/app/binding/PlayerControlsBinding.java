/*
 * Declares typed references to the controls of a player layout: play, previous and next buttons,
 * shuffle and repeat toggles, artwork, progress bar, toolbar and four texts, together with a
 * DfuViewModel variable. A subclass passes in the views from the inflated hierarchy through the
 * constructor and implements setData. Callers read the public fields directly.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import app.ui.DfuViewModel;

public abstract class PlayerControlsBinding extends androidx.databinding.ViewDataBinding {
	protected PlayerControlsBinding(Object bindingComponent, View root, int localFieldCount, MaterialButton playButton,
			MaterialButton nextButton, ToggleButton shuffleToggle, MaterialButton previousButton, ImageView artwork,
			 ConstraintLayout controls, ToggleButton repeatToggle,  ProgressBar progressBar, Toolbar toolbar,
			TextView titleText, TextView artistText, TextView albumText, TextView timeText) {
		// localFieldCount is the number of observable slots the subclass will register with
		// ViewDataBinding.
		super(bindingComponent, root, localFieldCount);
		this.playButton = playButton;
		this.nextButton = nextButton;
		this.shuffleToggle = shuffleToggle;
		this.previousButton = previousButton;
		this.artwork = artwork;
		this.controls = controls;
		this.repeatToggle = repeatToggle;
		this.progressBar = progressBar;
		this.toolbar = toolbar;
		this.titleText = titleText;
		this.artistText = artistText;
		this.albumText = albumText;
		this.timeText = timeText;
	}

	public abstract void setData(DfuViewModel data);
	public final MaterialButton playButton;
	public final MaterialButton nextButton;
	public final ToggleButton shuffleToggle;
	public final MaterialButton previousButton;
	public final ImageView artwork;
	public final ConstraintLayout controls;
	public final ToggleButton repeatToggle;
	public final ProgressBar progressBar;
	public final Toolbar toolbar;
	public final TextView titleText;
	public final TextView artistText;
	public final TextView albumText;
	public final TextView timeText;
	/**
	 * Left for the subclass to assign; null until it does.
	 */
	protected DfuViewModel data;
	}
