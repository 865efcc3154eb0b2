/*
 * Observable state for the battery help views. It holds charge levels, in-ear flags, visibility
 * and drawable resource ids that bound layouts read through the getters, and each setter stores a
 * new value and notifies only its own property id when the value differs. Two click handlers act
 * on the screen: openBatteryFaq opens a help page in an external viewer, and openTrackerTab closes
 * the host and then opens MainActivity. The optional dialog given to the constructor decides
 * whether the host that closes is a popup or the activity itself.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.databinding.BaseObservable;

import app.popup.VideoPopupDialog;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.MainActivity;

import app.lookup.SettingsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatteryHelpState extends BaseObservable
{
    /**
     * Shared by all instances; openBatteryFaq uses it to report a help page that could not be
     * opened.
     */
    private static final Logger logger;
    /**
     * caseLevel, level, leftLevel and rightLevel are plain ints with no range check here, so the
     * setters store any value they are given.
     */
    private int caseLevel;
    private boolean showAds;
    private VideoPopupDialog dialog;
    private boolean rightInEar;
    private int iconRes;
    private int illustrationRes;
    private int imageRes;
    private int leftImageRes;
    private int level;
    private int primaryIconRes;
    private int secondaryIconRes;
    private boolean leftInEar;
    private int rightLevel;
    private int tintRes;
    private int leftLevel;
    private boolean visible;
    
    static {
        logger = LoggerFactory.getLogger(BatteryHelpState.class);
    }
    
    /**
     * The three icon fields share one default resource and visible starts false. Fields not set
     * here start at 0. Without a dialog (the battery screen), openTrackerTab closes the screen.
     */
    public BatteryHelpState(final VideoPopupDialog dialog) {
        this.visible = false;
        this.iconRes = R.drawable.ic_help_icon;
        this.secondaryIconRes = R.drawable.ic_help_icon;
        this.primaryIconRes = R.drawable.ic_help_icon;
        this.imageRes = R.drawable.help_image;
        this.illustrationRes = R.drawable.help_illustration;
        this.tintRes = R.drawable.help_tint;
        this.dialog = dialog;
    }
    
    public int getCaseLevel() {
        return this.caseLevel;
    }
    
    public boolean getShowAds() {
        return this.showAds;
    }
    
    public boolean getRightInEar() {
        return this.rightInEar;
    }
    
    public int getIconRes() {
        return this.iconRes;
    }
    
    public int getIllustrationRes() {
        return this.illustrationRes;
    }
    
    public int getImageRes() {
        return this.imageRes;
    }
    
    public int getLevel() {
        return this.level;
    }
    
    public int getPrimaryIconRes() {
        return this.primaryIconRes;
    }
    
    public int getSecondaryIconRes() {
        return this.secondaryIconRes;
    }
    
    public boolean getLeftInEar() {
        return this.leftInEar;
    }
    
    public int getRightLevel() {
        return this.rightLevel;
    }
    
    public int getTintRes() {
        return this.tintRes;
    }
    
    public int getLeftLevel() {
        return this.leftLevel;
    }
    
    public boolean getVisible() {
        return this.visible;
    }
    
    /**
     * Builds a VIEW intent for a fixed help address and starts it from the view's context. When
     * SettingsHelper.canHandleIntent returns false, nothing is started and only a warning is
     * logged. If startActivity still throws ActivityNotFoundException, the stack trace is logged
     * and the click ends without retrying.
     */
    public void openBatteryFaq(final View view) {
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://helpdesk.example/faq#showbattery"));
        // FLAG_ACTIVITY_NEW_TASK is needed because the view's context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (SettingsHelper.canHandleIntent(view.getContext(), intent)) {
            try {
                view.getContext().startActivity(intent);
            }
            catch (final ActivityNotFoundException ex) {
                // Log.getStackTraceString turns the exception into text, so the slf4j message
                // keeps the full trace.
                BatteryHelpState.logger.error("Cannot start external browser: {}", Log.getStackTraceString(ex));
            }
        }
        else {
            BatteryHelpState.logger.warn("Cannot start external browser");
        }
    }
    
    /**
     * Closes the dialog (or the screen), then opens MainActivity with the "tab" extra set to 3.
     */
    public void openTrackerTab(final View view) {
        // The host is closed first and MainActivity is started after it from the same view's
        // context. With no dialog, the view's context must be an Activity or the cast throws
        // ClassCastException.
        if (this.dialog != null) {
            this.dialog.dismiss();
        } else {
            // The battery screen has no dialog: the screen itself closes.
            ((Activity) view.getContext()).finish();
        }
        final Intent intent = new Intent(view.getContext(), MainActivity.class);
        // The flag lets startActivity run from whatever context type the view carries.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tab", 3);
        view.getContext().startActivity(intent);
    }
    
    public void setCaseLevel(final int caseLevel) {
        // Every setter follows this pattern. An equal value returns early, so setCaseLevel(2) when
        // caseLevel is already 2 sends no change. A new value is stored before
        // notifyPropertyChanged, so listeners read the new value through the getter.
        if (this.caseLevel != caseLevel) {
            this.caseLevel = caseLevel;
            // Each setter passes its own distinct property id, and bound layouts refresh the
            // expressions tied to that id. Swapping ids between setters would refresh the wrong
            // views.
            this.notifyPropertyChanged(4);
        }
    }
    
    public void setShowAds(final boolean showAds) {
        if (this.showAds != showAds) {
            this.showAds = showAds;
            this.notifyPropertyChanged(25);
        }
    }
    
    public void setRightInEar(final boolean rightInEar) {
        if (this.rightInEar != rightInEar) {
            this.rightInEar = rightInEar;
            this.notifyPropertyChanged(11);
        }
    }
    
    /**
     * The three icon ids start equal, so setIconRes(R.drawable.ic_help_icon) straight after
     * construction is a no-op and notifies nothing.
     */
    public void setIconRes(final int iconRes) {
        if (this.iconRes != iconRes) {
            this.iconRes = iconRes;
            this.notifyPropertyChanged(13);
        }
    }
    
    public void setIllustrationRes(final int illustrationRes) {
        if (this.illustrationRes != illustrationRes) {
            this.illustrationRes = illustrationRes;
            this.notifyPropertyChanged(23);
        }
    }
    
    public void setImageRes(final int imageRes) {
        if (this.imageRes != imageRes) {
            this.imageRes = imageRes;
            this.notifyPropertyChanged(14);
        }
    }
    
    public int getLeftImageRes() {
        return this.leftImageRes;
    }

    /**
     * The earbud image for the current model; the single-headset layout shows it.
     */
    public void setLeftImageRes(final int leftImageRes) {
        if (this.leftImageRes != leftImageRes) {
            this.leftImageRes = leftImageRes;
            this.notifyPropertyChanged(15);
        }
    }

    /**
     * Only the stored value changes here; no other field is derived from level, so icons and tints
     * must be set by separate calls.
     */
    public void setLevel(final int level) {
        if (this.level != level) {
            this.level = level;
            this.notifyPropertyChanged(6);
        }
    }
    
    public void setPrimaryIconRes(final int primaryIconRes) {
        if (this.primaryIconRes != primaryIconRes) {
            this.primaryIconRes = primaryIconRes;
            this.notifyPropertyChanged(5);
        }
    }
    
    public void setSecondaryIconRes(final int secondaryIconRes) {
        if (this.secondaryIconRes != secondaryIconRes) {
            this.secondaryIconRes = secondaryIconRes;
            this.notifyPropertyChanged(22);
        }
    }
    
    public void setLeftInEar(final boolean leftInEar) {
        if (this.leftInEar != leftInEar) {
            this.leftInEar = leftInEar;
            this.notifyPropertyChanged(10);
        }
    }
    
    public void setRightLevel(final int rightLevel) {
        if (this.rightLevel != rightLevel) {
            this.rightLevel = rightLevel;
            this.notifyPropertyChanged(21);
        }
    }
    
    public void setTintRes(final int tintRes) {
        if (this.tintRes != tintRes) {
            this.tintRes = tintRes;
            this.notifyPropertyChanged(18);
        }
    }
    
    public void setLeftLevel(final int leftLevel) {
        if (this.leftLevel != leftLevel) {
            this.leftLevel = leftLevel;
            this.notifyPropertyChanged(12);
        }
    }
    
    /**
     * visible starts false, so a first setVisible(false) sends nothing and only the first
     * setVisible(true) notifies.
     */
    public void setVisible(final boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            this.notifyPropertyChanged(27);
        }
    }
}
