/*
 * Binds one BatteryHelpState to a row made of an ad banner, a battery-level title with a tinted
 * badge, an animated icon, and an action strip whose arrow and close icons call back into the
 * state. Changes reported by the observed state set bits in mDirtyFlags. executeBindings takes and
 * clears those bits under the lock, calls only the getters those bits need and updates only the
 * views they affect. Construction maps eight tagged views, wires two ClickAdapter listeners with
 * source ids 1 and 2, and forces a full first bind through invalidateAll.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.databinding.adapters.TextViewBindingAdapter;

import com.syterex.assistantTrigger.R;

import app.callback.ClickAdapter;
import app.lookup.SettingsHelper;
import app.ui.BatteryHelpState;
import app.ui.ImageBindings;

public class AdItemBindingImpl extends AdBindingBase implements ClickAdapter.ClickHandler {

    /**
     * Passed to mapBindings as the id lookup; because it is null, every view used here comes from
     * the tag-ordered bindings array.
     */
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    private final ImageView iconImage;
    @NonNull
    private final LinearLayout actionLayout;
    @NonNull
    private final ImageView closeImage;
    @NonNull
    private final TextView titleText;
    @NonNull
    private final ImageView badgeImage;
    @NonNull
    private final ImageView leftArrow;
    /**
     * Forwards clicks to onClick with source id 1. It is created once in the constructor and
     * attached in executeBindings on a full rebind.
     */
    @Nullable
    private final View.OnClickListener leftClickListener;
    @Nullable
    private final View.OnClickListener closeClickListener;
    /**
     * Dirty bits: 0x1 is the whole state object, 0x2 through 0x40 are the state's fields 25, 18,
     * 4, 5, 21 and 12 in that order, and 0x80 is a full invalidation. Higher bits are only ever
     * set on the local copy inside executeBindings, where they record which side of a condition
     * was taken.
     */
    private long mDirtyFlags = -1L;

    public AdItemBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        // mapBindings fills an 8-slot array in tag order, and the private constructor casts each
        // slot, so each index must match the layout's tag for that view.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 8, null, sViewsWithIds));
    }

    private AdItemBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // A local field count of 1 means the bound state at local index 0 is the only observable,
        // which is why onFieldChange rejects every other index. Slot 1 is the AdView handed to the
        // base class.
        super(bindingComponent, view, 1, (com.google.android.gms.ads.AdView) bindings[1]);
        adView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.iconImage = (ImageView) bindings[2];
        this.iconImage.setTag(null);
        this.titleText = (TextView) bindings[3];
        this.titleText.setTag(null);
        this.badgeImage = (ImageView) bindings[4];
        this.badgeImage.setTag(null);
        this.leftArrow = (ImageView) bindings[5];
        this.leftArrow.setTag(null);
        this.actionLayout = (LinearLayout) bindings[6];
        this.actionLayout.setTag(null);
        this.closeImage = (ImageView) bindings[7];
        this.closeImage.setTag(null);
        // Associates the root view with this binding so the binding can later be found from the
        // view.
        setRootTag(view);
        leftClickListener = new ClickAdapter(this, 1);
        closeClickListener = new ClickAdapter(this, 2);
        // Starts with only 0x80 set; since that bit is in every mask, the first executeBindings
        // refreshes every view and attaches both click listeners.
        invalidateAll();
    }

    /**
     * Maps an observable field id of the state to its dirty bit, with field 0 marking the whole
     * object. An unknown id returns false and requests nothing. Example: a change to field 21 sets
     * 0x20, which matches only the 0xe1 mask, so only the action strip visibility is recomputed.
     */
    private boolean onItemChange(BatteryHelpState object, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == 25) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        } else if (fieldId == 18) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == 4) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == 5) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        } else if (fieldId == 21) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == 12) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only variable id 30 belongs to this layout; any other id returns false and its value is
        // ignored.
        if (30 == variableId) {
            setViewModel((BatteryHelpState) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable BatteryHelpState ViewModel) {
        // Registering at local field 0 moves the property listener onto the new state, so its
        // later field changes arrive through onFieldChange. The field is stored before the rebind
        // request because executeBindings reads it.
        updateRegistration(0, ViewModel);
        this.viewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, because 0x80 on its own already matches every mask in
            // executeBindings.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit, including the all-ones value the field starts with, means executeBindings
        // still has work to do.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onItemChange((BatteryHelpState) object, fieldId);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing under the lock means a field change that arrives while views are
        // being updated sets a fresh bit for the next pass instead of being wiped.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With a null state every local keeps its default: the ad is hidden, the title and badge
        // are gone because level 0 is below 1, the action strip is visible, and the title is still
        // formatted with 0.
        BatteryHelpState viewModel = this.viewModel;
        int viewModelCaseLevel = 0;
        int viewModelPrimaryIconRes = 0;
        int viewModelTintRes = 0;
        String textBatteryBodyJavaLangStringCaseLevelAndroidStringBatteryBodyJavaLangObjectCaseLevel = null;
        int badgeImageBatteryColorViewModelCaseLevel = 0;
        int viewModelRightLevel = 0;
        boolean viewModelLeftLevelGt0 = false;
        boolean badgeImageViewModelCaseLevelLt1 = false;
        boolean viewModelRightLevelGt0 = false;
        int viewModelIsVisibleViewVISIBLEViewGONE = 0;
        int titleTextVisibilityBadgeImageBadgeImageVisibleBadgeImageGone = 0;
        int viewModelLeftLevel = 0;
        boolean viewModelShowAds = false;
        int actionLayoutVisibleActionLayoutGone = 0;
        if ((dirtyFlags & 0xffL) != 0) {
            // 0x99 covers the state, field 4, field 5 and a full rebind. Level and icon are read
            // once here and shared by the title text (0x89) and the badge tint (0x99), so a change
            // to field 5 alone retints the badge without rebuilding the text.
            if ((dirtyFlags & 0x99L) != 0) {
                if (viewModel != null) {
                    viewModelCaseLevel = viewModel.getCaseLevel();
                    viewModelPrimaryIconRes = viewModel.getPrimaryIconRes();
                }
                if ((dirtyFlags & 0x89L) != 0) {
                    textBatteryBodyJavaLangStringCaseLevelAndroidStringBatteryBodyJavaLangObjectCaseLevel = titleText.getResources().getString(R.string.battery_level, viewModelCaseLevel);
                    // Worked example: level 0 gives GONE for both the title and the badge, while
                    // level 42 gives VISIBLE. The text is built even when it will be hidden.
                    badgeImageViewModelCaseLevelLt1 = viewModelCaseLevel < 1;
                    if ((dirtyFlags & 0x89L) != 0) {
                        if (badgeImageViewModelCaseLevelLt1) {
                            dirtyFlags |= 0x2000L;
                        } else {
                            dirtyFlags |= 0x1000L;
                        }
                    }
                    titleTextVisibilityBadgeImageBadgeImageVisibleBadgeImageGone = badgeImageViewModelCaseLevelLt1 ? View.GONE : View.VISIBLE;
                }
                // The badge colour comes from the same level through
                // SettingsHelper.getBatteryColor.
                badgeImageBatteryColorViewModelCaseLevel = SettingsHelper.getBatteryColor(viewModelCaseLevel);
            }
            if ((dirtyFlags & 0x85L) != 0) {
                if (viewModel != null) {
                    viewModelTintRes = viewModel.getTintRes();
                }
            }
            if ((dirtyFlags & 0x83L) != 0) {
                if (viewModel != null) {
                    viewModelShowAds = viewModel.getShowAds();
                }
                if ((dirtyFlags & 0x83L) != 0) {
                    if (viewModelShowAds) {
                        dirtyFlags |= 0x800L;
                    } else {
                        dirtyFlags |= 0x400L;
                    }
                }
                // The ad view is shown only while getShowAds() is true.
                viewModelIsVisibleViewVISIBLEViewGONE = viewModelShowAds ? View.VISIBLE : View.GONE;
            }
            // 0xe1 covers the state, fields 21 and 12, and a full rebind. The right level is read
            // first, and its sign decides whether the left level is needed at all.
            if ((dirtyFlags & 0xe1L) != 0) {
                if (viewModel != null) {
                    viewModelRightLevel = viewModel.getRightLevel();
                }
                viewModelRightLevelGt0 = viewModelRightLevel > 0;
                if ((dirtyFlags & 0xe1L) != 0) {
                    if (viewModelRightLevelGt0) {
                        dirtyFlags |= 0x8000L;
                    } else {
                        dirtyFlags |= 0x4000L;
                    }
                }
            }
        }
        // Bit 0x4000 is set only when the right level is not positive, so the left-level getter
        // runs only when its value can still change the result.
        if ((dirtyFlags & 0x4000L) != 0) {
            if (viewModel != null) {
                viewModelLeftLevel = viewModel.getLeftLevel();
            }
            viewModelLeftLevelGt0 = viewModelLeftLevel > 0;
        }
        // The two checks combine as right > 0 or left > 0. Example: right 0 and left 3 give GONE;
        // right 0 and left 0 give VISIBLE.
        if ((dirtyFlags & 0xe1L) != 0) {
            if (viewModelRightLevelGt0) {
                viewModelLeftLevelGt0 = true;
            }
            if ((dirtyFlags & 0xe1L) != 0) {
                if (viewModelLeftLevelGt0) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            // The action row is hidden as soon as a title or subtitle count is shown
            actionLayoutVisibleActionLayoutGone = viewModelLeftLevelGt0 ? View.GONE : View.VISIBLE;
        }
        // Each setter below runs only when one of its inputs is dirty, so views whose inputs are
        // clean keep what they already show.
        if ((dirtyFlags & 0x83L) != 0) {
            adView.setVisibility(viewModelIsVisibleViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x85L) != 0) {
            ImageBindings.setAnimatedImage(iconImage, viewModelTintRes);
        }
        if ((dirtyFlags & 0x89L) != 0) {
            TextViewBindingAdapter.setText(titleText, textBatteryBodyJavaLangStringCaseLevelAndroidStringBatteryBodyJavaLangObjectCaseLevel);
            titleText.setVisibility(titleTextVisibilityBadgeImageBadgeImageVisibleBadgeImageGone);
            badgeImage.setVisibility(titleTextVisibilityBadgeImageBadgeImageVisibleBadgeImageGone);
        }
        if ((dirtyFlags & 0x99L) != 0) {
            ImageBindings.setTintedImage(badgeImage, viewModelPrimaryIconRes, badgeImageBatteryColorViewModelCaseLevel);
        }
        // Listeners are attached only on a full rebind. They can stay in place because they read
        // the current state at click time.
        if ((dirtyFlags & 0x80L) != 0) {
            leftArrow.setOnClickListener(leftClickListener);
            closeImage.setOnClickListener(closeClickListener);
        }
        if ((dirtyFlags & 0xe1L) != 0) {
            actionLayout.setVisibility(actionLayoutVisibleActionLayoutGone);
        }
    }

    @Override
    public final void onClick(int _sourceId, View callbackArg_0) {
        switch(_sourceId) {
            case 1: {
                BatteryHelpState viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.openTrackerTab(callbackArg_0);
                }
                break;
            }
            case 2: {
                BatteryHelpState viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.openBatteryFaq(callbackArg_0);
                }
                break;
            }
        }
    }
}
