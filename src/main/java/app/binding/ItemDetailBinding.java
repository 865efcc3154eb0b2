/*
 * Declares typed references to the close button, icon, toolbar, content layout and many text views
 * of an item detail layout, plus the DismissViewModel variable they are bound to. The subclass
 * passes in the views it finds in the inflated hierarchy, implements setData, and reads data when
 * the close button is clicked. Callers use the public fields directly.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import app.ui.DismissViewModel;

public abstract class ItemDetailBinding extends androidx.databinding.ViewDataBinding {
	protected ItemDetailBinding(Object bindingComponent, View root, int localFieldCount, MaterialButton closeButton,
			ImageView icon,  ConstraintLayout contentLayout,  TextView titleText, TextView subtitleText, TextView captionText,
			TextView labelText, TextView statusText, TextView infoText, Toolbar toolbar, TextView headerText,
			TextView nameText, TextView artistText, TextView albumText, TextView durationText, TextView positionText,
			TextView remainingText) {
		// ItemDetailBindingImpl passes 0 here because it registers no observable fields of the
		// view model.
		super(bindingComponent, root, localFieldCount);
		this.closeButton = closeButton;
		this.icon = icon;
		this.contentLayout = contentLayout;
		this.titleText = titleText;
		this.subtitleText = subtitleText;
		this.captionText = captionText;
		this.labelText = labelText;
		this.statusText = statusText;
		this.infoText = infoText;
		this.toolbar = toolbar;
		this.headerText = headerText;
		this.nameText = nameText;
		this.artistText = artistText;
		this.albumText = albumText;
		this.durationText = durationText;
		this.positionText = positionText;
		this.remainingText = remainingText;
	}

	public abstract void setData(DismissViewModel data);
	public final MaterialButton closeButton;
	public final ImageView icon;
	public final ConstraintLayout contentLayout;
	public final TextView titleText;
	public final TextView subtitleText;
	public final TextView captionText;
	public final TextView labelText;
	public final TextView statusText;
	public final TextView infoText;
	public final Toolbar toolbar;
	public final TextView headerText;
	public final TextView nameText;
	public final TextView artistText;
	public final TextView albumText;
	public final TextView durationText;
	public final TextView positionText;
	public final TextView remainingText;
	/**
	 * Set through setData in ItemDetailBindingImpl and read there when the close button is
	 * clicked; while it is null a click does nothing.
	 */
	protected DismissViewModel data;
	}
