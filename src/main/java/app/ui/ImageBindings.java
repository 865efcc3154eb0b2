/*
 * Static view helpers: loadAnimatedDrawable puts a drawable resource into an ImageView and starts
 * it if it animates, setTintedImage adds a tint chosen from the user's battery settings, and
 * setWidth and setHeight change layout size.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.syterex.assistantTrigger.R;

import app.lookup.SettingsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageBindings
{
    private static final Logger logger;
    
    static {
        logger = LoggerFactory.getLogger(ImageBindings.class);
    }
    
    private static void loadAnimatedDrawable(final ImageView imageView, final int resId) {
        // A 0 id means no image, so the view keeps whatever it already shows.
        if (resId == 0) {
            return;
        }
        try {
            // getDrawable throws Resources.NotFoundException for an unknown id; the catch below
            // only logs it and leaves the old image in place.
            final Drawable drawable = imageView.getContext().getDrawable(resId);
            imageView.setImageDrawable(drawable);
            if (drawable instanceof AnimatedVectorDrawable) {
                final AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable)imageView.getDrawable();
                // Started through post, so the animation begins on a later pass of the view's
                // message queue rather than during binding.
                imageView.post(() -> startVector(animatedVectorDrawable));
            }
            else if (drawable instanceof AnimationDrawable) {
                final AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getDrawable();
                // Frame animations start 700 ms after the image is set.
                imageView.postDelayed(() -> startAnimation(animationDrawable), 700L);
            }
        }
        catch (final Resources.NotFoundException ex) {
            ImageBindings.logger.error(ex.getMessage());
        }
    }
    
    private static void startAnimation(final AnimationDrawable animationDrawable) {
        animationDrawable.start();
    }
    
    private static void startVector(final AnimatedVectorDrawable animatedVectorDrawable) {
        animatedVectorDrawable.start();
    }
    
    public static void setAnimatedImage(final ImageView imageView, final int resId) {
        loadAnimatedDrawable(imageView, resId);
    }
    
    public static void setHeight(final View view, final float height) {
        // getLayoutParams returns null before the view has a parent, so this must run on an
        // attached or inflated view. The float is truncated, so 48.7 becomes 48.
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int)height;
        view.setLayoutParams(layoutParams);
    }
    
    /**
     * colorRes is a colour resource id and is used only when colour battery is enabled. Otherwise
     * battery theme 0 picks one fixed colour and any other theme picks the other. The tint is
     * applied even when resId is 0.
     */
    public static void setTintedImage(final ImageView imageView, final int resId, final int colorRes) {
        loadAnimatedDrawable(imageView, resId);
        int i = colorRes;
        if (!SettingsHelper.isColorBatteryEnabled(imageView.getContext())) {
            if (SettingsHelper.getBatteryTheme(imageView.getContext()) == 0) {
                i = R.color.battery_tint_default;
            }
            else {
                i = R.color.battery_tint_theme;
            }
        }
        // The colour is resolved through the view's context, and a single-value ColorStateList
        // applies it to every view state.
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(imageView.getContext(), i)));
    }
    
    public static void setWidth(final View view, final float width) {
        // Same rule as setHeight: the view needs layout params, and 120.9 becomes a width of 120.
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = (int)width;
        view.setLayoutParams(layoutParams);
    }
}
