/*
 * Binds one BatteryHelpState to a larger ad layout: an ad banner, three battery-level text rows
 * each with a tinted badge, a main image, an illustration and a tint image, two cards sized by the
 * state's level, and an action strip with arrow and close icons. Changes on the observed state set
 * dirty bits. executeBindings takes those bits under the lock, calls only the getters they need
 * and updates only the matching views, and the 0x1000 full-rebind bit is part of every mask. Sizes
 * come from dimension resources picked by level, and clicks are routed back to the state by source
 * id.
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

/**
 * The state lives in the inherited item field and the banner in the inherited adView; setItem
 * fulfils the abstract hook of AdItemBinding.
 */
public class AdListBindingImpl extends AdItemBinding implements ClickAdapter.ClickHandler {

    /**
     * Passed to mapBindings as the id lookup; because it is null, all seventeen views come from
     * the tag-ordered bindings array.
     */
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    private final LinearLayout smallCardLayout;
    @NonNull
    private final LinearLayout actionLayout;
    @NonNull
    private final LinearLayout firstCardLayout;
    @NonNull
    private final TextView secondaryTitleText;
    @NonNull
    private final ImageView secondaryBadgeImage;
    @NonNull
    private final LinearLayout secondCardLayout;
    @NonNull
    private final TextView subtitleText;
    @NonNull
    private final ImageView iconImage;
    @NonNull
    private final TextView titleText;
    @NonNull
    private final ImageView badgeImage;
    @NonNull
    private final ImageView leftArrow;
    @NonNull
    private final ImageView closeImage;
    @NonNull
    private final ImageView mainImage;
    @NonNull
    private final ImageView illustrationImage;
    @NonNull
    private final ImageView tintImage;
    /**
     * Forwards clicks to onClick with source id 1; the close listener below uses id 2. Both are
     * attached only on a full rebind.
     */
    @Nullable
    private final View.OnClickListener leftClickListener;
    @Nullable
    private final View.OnClickListener closeClickListener;
    /**
     * Bits 0x1 through 0x800 are the state object and its fields 25, 6, 14, 23, 18, 12, 13, 21,
     * 22, 4 and 5 in that order, and 0x1000 requests a full rebind. Higher bits exist only on the
     * local copy inside executeBindings, where they record which side of a condition was taken.
     */
    private long mDirtyFlags = -1L;

    public AdListBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        // mapBindings collects 17 views by tag. The slot numbers cast in the private constructor
        // must match that order: slot 0 is the root and slot 1 is the AdView.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 17, null, sViewsWithIds));
    }

    private AdListBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // A local field count of 1 means the bound state is the only observable this binding
        // registers, at local index 0.
        super(bindingComponent, view, 1, (com.google.android.gms.ads.AdView) bindings[1]);
        this.adView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.iconImage = (ImageView) bindings[10];
        this.iconImage.setTag(null);
        this.smallCardLayout = (LinearLayout) bindings[11];
        this.smallCardLayout.setTag(null);
        this.titleText = (TextView) bindings[12];
        this.titleText.setTag(null);
        this.badgeImage = (ImageView) bindings[13];
        this.badgeImage.setTag(null);
        this.leftArrow = (ImageView) bindings[14];
        this.leftArrow.setTag(null);
        this.actionLayout = (LinearLayout) bindings[15];
        this.actionLayout.setTag(null);
        this.closeImage = (ImageView) bindings[16];
        this.closeImage.setTag(null);
        this.mainImage = (ImageView) bindings[2];
        this.mainImage.setTag(null);
        this.illustrationImage = (ImageView) bindings[3];
        this.illustrationImage.setTag(null);
        this.tintImage = (ImageView) bindings[4];
        this.tintImage.setTag(null);
        this.firstCardLayout = (LinearLayout) bindings[5];
        this.firstCardLayout.setTag(null);
        this.secondaryTitleText = (TextView) bindings[6];
        this.secondaryTitleText.setTag(null);
        this.secondaryBadgeImage = (ImageView) bindings[7];
        this.secondaryBadgeImage.setTag(null);
        this.secondCardLayout = (LinearLayout) bindings[8];
        this.secondCardLayout.setTag(null);
        this.subtitleText = (TextView) bindings[9];
        this.subtitleText.setTag(null);
        // Associates the root view with this binding so the binding can later be found from the
        // view.
        setRootTag(view);
        leftClickListener = new ClickAdapter(this, 1);
        closeClickListener = new ClickAdapter(this, 2);
        // Starts with only the full-rebind bit set, so the first pass fills every view and
        // attaches both listeners.
        invalidateAll();
    }

    /**
     * Maps an observable field id of the state to its dirty bit, and an unknown id returns false.
     * Example: field 6 (read below as the level) sets 0x4, which matches only the 0x1005 mask, so
     * a level change recomputes card widths and the tint height without touching any text.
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
        } else if (fieldId == 6) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == 14) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == 23) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        } else if (fieldId == 18) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == 12) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        } else if (fieldId == 13) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == 21) {
            synchronized (this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        } else if (fieldId == 22) {
            synchronized (this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        } else if (fieldId == 4) {
            synchronized (this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        } else if (fieldId == 5) {
            synchronized (this) {
                mDirtyFlags |= 0x800L;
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
            setItem((BatteryHelpState) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable BatteryHelpState item) {
        // Registering at local field 0 moves the property listener onto the new item, so its field
        // changes reach onFieldChange. The field is stored before the rebind request because
        // executeBindings reads it.
        updateRegistration(0, item);
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, because 0x1000 alone matches every mask and makes
            // executeBindings rebuild all views and attach the listeners.
            mDirtyFlags = 0x1000L;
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
        // Copying and zeroing under the lock means a change that arrives while views are being
        // written sets a fresh bit for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With no item every getter is skipped and the defaults apply: level 0 selects card_width,
        // small_width and tint_height; the three texts are formatted with 0 and hidden; the ad
        // view is gone; and the action strip is visible.
        final BatteryHelpState item = this.item;
        String subtitleString = null;
        String bodyString = null;
        String titleString = null;
        int itemCaseLevel = 0;
        int itemPrimaryIconRes = 0;
        int bodyColor = 0;
        int bodyVisibility = 0;
        int itemLeftLevel = 0;
        int itemIconRes = 0;
        int titleColor = 0;
        int titleVisibility = 0;
        int itemImageRes = 0;
        int itemLevel = 0;
        boolean itemLevelIs3 = false;
        boolean itemLevelIs4 = false;
        float smallCardLayoutWidth = 0.0F;
        float mainImageWidth = 0.0F;
        float illustrationImageWidth = 0.0F;
        float tintImageWidth = 0.0F;
        float firstCardLayoutWidth = 0.0F;
        float secondCardLayoutWidth = 0.0F;
        int itemTintRes = 0;
        int itemIllustrationRes = 0;
        int subtitleVisibility = 0;
        boolean itemRightLevelGt0 = false;
        int subtitleColor = 0;
        int adViewVisibility = 0;
        int itemSecondaryIconRes = 0;
        boolean largeTintImage = false;
        if ((dirtyFlags & 0x1fffL) != 0) {
            // 0x1c01 covers the state, fields 4 and 5, and a full rebind. Level and primary icon
            // feed the badge tint, while the text and its visibility are recomputed only under
            // 0x1401, so a change to field 5 alone just retints badgeImage.
            if ((dirtyFlags & 0x1c01L) != 0) {
                if (item != null) {
                    itemCaseLevel = item.getCaseLevel();
                    itemPrimaryIconRes = item.getPrimaryIconRes();
                }
                bodyColor = SettingsHelper.getBatteryColor(itemCaseLevel);
                if ((dirtyFlags & 0x1401L) != 0) {
                    bodyString = titleText.getResources().getString(R.string.battery_level, itemCaseLevel);
                    // A level below 1 hides both titleText and badgeImage; for example, 0 gives
                    // GONE and 15 gives VISIBLE. The string is still built with the level either
                    // way.
                    boolean itemCaseLevelLt1 = itemCaseLevel < 1;
                    if ((dirtyFlags & 0x1401L) != 0) {
                        if (itemCaseLevelLt1) {
                            dirtyFlags |= 0x10000000000L;
                        } else {
                            dirtyFlags |= 0x8000000000L;
                        }
                    }
                    bodyVisibility = itemCaseLevelLt1 ? View.GONE : View.VISIBLE;
                }
            }
            // The left level and its icon drive the second row. Text and visibility are refreshed
            // under 0x1041 (field 12), and the tint colour and icon under 0x10c1 (fields 12 and
            // 13).
            if ((dirtyFlags & 0x10c1L) != 0) {
                if (item != null) {
                    itemLeftLevel = item.getLeftLevel();
                    itemIconRes = item.getIconRes();
                }
                if ((dirtyFlags & 0x1041L) != 0) {
                    titleString = secondaryTitleText.getResources().getString(R.string.battery_level, itemLeftLevel);
                    boolean itemLeftLevelLt1 = itemLeftLevel < 1;
                    if ((dirtyFlags & 0x1041L) != 0) {
                        if (itemLeftLevelLt1) {
                            dirtyFlags |= 0x40000000000L;
                        } else {
                            dirtyFlags |= 0x20000000000L;
                        }
                    }
                    titleVisibility = itemLeftLevelLt1 ? View.GONE : View.VISIBLE;
                }
                titleColor = SettingsHelper.getBatteryColor(itemLeftLevel);
            }
            // The main image resource depends only on field 14 and is applied to mainImage further
            // down.
            if ((dirtyFlags & 0x1009L) != 0) {
                if (item != null) {
                    itemImageRes = item.getImageRes();
                }
            }
            // Field 6 drives every size. Only equality with 3 changes the widths, while 4, 6, 7
            // and 8 are tested further down for the tint image height.
            if ((dirtyFlags & 0x1005L) != 0) {
                if (item != null) {
                    itemLevel = item.getLevel();
                }
                itemLevelIs4 = itemLevel == 4;
                itemLevelIs3 = itemLevel == 3;
                if ((dirtyFlags & 0x1005L) != 0) {
                    if (itemLevelIs4) {
                        dirtyFlags |= 0x400000000000L;
                    } else {
                        dirtyFlags |= 0x200000000000L;
                    }
                }
                if ((dirtyFlags & 0x1005L) != 0) {
                    if (itemLevelIs3) {
                        dirtyFlags |= 0x4410114000L;
                    } else {
                        dirtyFlags |= 0x220808A000L;
                    }
                }
                if ((dirtyFlags & 0x80000000000L) != 0) {
                    if (itemLevelIs3) {
                        dirtyFlags |= 0x40000L;
                    } else {
                        dirtyFlags |= 0x20000L;
                    }
                }
                // Level 3 uses card_width_level3 for both cards and the main and illustration
                // images, and small_width_level3 for the tint image and the small card. Any other
                // level, including the 0 of a missing item, uses card_width and small_width.
                firstCardLayoutWidth = itemLevelIs3 ? firstCardLayout.getResources().getDimension(R.dimen.card_width_level3) : firstCardLayout.getResources().getDimension(R.dimen.card_width);
                secondCardLayoutWidth = itemLevelIs3 ? secondCardLayout.getResources().getDimension(R.dimen.card_width_level3) : secondCardLayout.getResources().getDimension(R.dimen.card_width);
                mainImageWidth = itemLevelIs3 ? mainImage.getResources().getDimension(R.dimen.card_width_level3) : mainImage.getResources().getDimension(R.dimen.card_width);
                illustrationImageWidth = itemLevelIs3 ? illustrationImage.getResources().getDimension(R.dimen.card_width_level3) : illustrationImage.getResources().getDimension(R.dimen.card_width);
                tintImageWidth = itemLevelIs3 ? tintImage.getResources().getDimension(R.dimen.small_width_level3) : tintImage.getResources().getDimension(R.dimen.small_width);
                smallCardLayoutWidth = itemLevelIs3 ? smallCardLayout.getResources().getDimension(R.dimen.small_width_level3) : smallCardLayout.getResources().getDimension(R.dimen.small_width);
            }
            // The tint resource (field 18) and the illustration resource (field 23) are each read
            // only under their own bit and each feed one image.
            if ((dirtyFlags & 0x1021L) != 0) {
                if (item != null) {
                    itemTintRes = item.getTintRes();
                }
            }
            if ((dirtyFlags & 0x1011L) != 0) {
                if (item != null) {
                    itemIllustrationRes = item.getIllustrationRes();
                }
            }
            // 0x1341 covers the state, fields 12, 21 and 22, and a full rebind. The right level is
            // read once and reused for the subtitle text (0x1101), the action strip check (0x1141)
            // and the icon colour (0x1301).
            if ((dirtyFlags & 0x1341L) != 0) {
                int itemRightLevel = 0;
                if (item != null) {
                    itemRightLevel = item.getRightLevel();
                }
                if ((dirtyFlags & 0x1101L) != 0) {
                    subtitleString = subtitleText.getResources().getString(R.string.battery_level, itemRightLevel);
                    // A right level below 1 hides both subtitleText and iconImage, which share
                    // this visibility.
                    boolean itemRightLevelLt1 = itemRightLevel < 1;
                    if ((dirtyFlags & 0x1101L) != 0) {
                        if (itemRightLevelLt1) {
                            dirtyFlags |= 0x400000L;
                        } else {
                            dirtyFlags |= 0x200000L;
                        }
                    }
                    subtitleVisibility = itemRightLevelLt1 ? View.GONE : View.VISIBLE;
                }
                if ((dirtyFlags & 0x1141L) != 0) {
                    // A positive right level alone decides the action strip. Only when it is not
                    // positive is 0x20000000 set, so that the left level gets checked below.
                    itemRightLevelGt0 = itemRightLevel > 0;
                    if ((dirtyFlags & 0x1141L) != 0) {
                        if (itemRightLevelGt0) {
                            dirtyFlags |= 0x40000000L;
                        } else {
                            dirtyFlags |= 0x20000000L;
                        }
                    }
                }
                if ((dirtyFlags & 0x1301L) != 0) {
                    subtitleColor = SettingsHelper.getBatteryColor(itemRightLevel);
                }
            }
            if ((dirtyFlags & 0x1003L) != 0) {
                boolean itemShowAds = false;
                if (item != null) {
                    itemShowAds = item.getShowAds();
                }
                if ((dirtyFlags & 0x1003L) != 0) {
                    if (itemShowAds) {
                        dirtyFlags |= 0x1000000000L;
                    } else {
                        dirtyFlags |= 0x800000000L;
                    }
                }
                // The ad view is visible only while getShowAds() is true, and is gone when no item
                // is bound.
                adViewVisibility = itemShowAds ? View.VISIBLE : View.GONE;
            }
            // The secondary icon pairs with subtitleColor under the same 0x1301 bits (fields 21
            // and 22) to tint iconImage.
            if ((dirtyFlags & 0x1301L) != 0) {
                if (item != null) {
                    itemSecondaryIconRes = item.getSecondaryIconRes();
                }
            }
        }
        boolean hasTitleOrSubtitle = false;
        if ((dirtyFlags & 0x20000000L) != 0) {
            // Calls getLeftLevel directly instead of using itemLeftLevel, which is filled only
            // under 0x10c1. A change to field 21 alone sets 0x100, which lies outside that mask,
            // so the local would still be 0.
            hasTitleOrSubtitle = (item != null ? item.getLeftLevel() : itemLeftLevel) > 0;
        }
        // The level chain builds "level is 4, 7, 6 or 8" step by step. Each later equality runs
        // only when the earlier ones were false, as signalled by bits 0x200000000000, 0x2000000
        // and 0x800000.
        boolean levelIs4Or7 = false;
        if ((dirtyFlags & 0x200000000000L) != 0) {
            levelIs4Or7 = itemLevel == 7;
        }
        int actionLayoutVisibility = 0;
        // Worked example: right 0 and left 2 give GONE; right 0 and left 0 give VISIBLE; right 5
        // gives GONE without the left level being read.
        if ((dirtyFlags & 0x1141L) != 0) {
            if (itemRightLevelGt0) {
                hasTitleOrSubtitle = true;
            }
            if ((dirtyFlags & 0x1141L) != 0) {
                if (hasTitleOrSubtitle) {
                    dirtyFlags |= 0x100000000L;
                } else {
                    dirtyFlags |= 0x80000000L;
                }
            }
            actionLayoutVisibility = hasTitleOrSubtitle ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x1005L) != 0) {
            if (itemLevelIs4) {
                levelIs4Or7 = true;
            }
            if ((dirtyFlags & 0x1005L) != 0) {
                if (levelIs4Or7) {
                    dirtyFlags |= 0x4000000L;
                } else {
                    dirtyFlags |= 0x2000000L;
                }
            }
        } else {
            levelIs4Or7 = false;
        }
        boolean levelIs4Or6Or7 = false;
        if ((dirtyFlags & 0x2000000L) != 0) {
            // itemLevel was read once above under 0x1005, so these later equality tests reuse that
            // value, and it stays 0 when there is no item.
            levelIs4Or6Or7 = itemLevel == 6;
        }
        if ((dirtyFlags & 0x1005L) != 0) {
            if (levelIs4Or7) {
                levelIs4Or6Or7 = true;
            }
            if ((dirtyFlags & 0x1005L) != 0) {
                if (levelIs4Or6Or7) {
                    dirtyFlags |= 0x1000000L;
                } else {
                    dirtyFlags |= 0x800000L;
                }
            }
        } else {
            levelIs4Or6Or7 = false;
        }
        boolean levelIs4Or6Or7Or8 = false;
        if ((dirtyFlags & 0x800000L) != 0) {
            levelIs4Or6Or7Or8 = itemLevel == 8;
        }
        if ((dirtyFlags & 0x1005L) != 0) {
            if (levelIs4Or6Or7) {
                levelIs4Or6Or7Or8 = true;
            }
            if ((dirtyFlags & 0x1005L) != 0) {
                if (levelIs4Or6Or7Or8) {
                    dirtyFlags |= 0x100000000000L;
                } else {
                    dirtyFlags |= 0x80000000000L;
                }
            }
            // Example: level 7 fails the test for 4, matches 7 and ends with largeTintImage true,
            // while level 5 fails all four tests and leaves it false.
            largeTintImage = levelIs4Or6Or7Or8;
        }
        // Levels 4, 6, 7 and 8 use the large tint image height, the others depend on level 3
        float tintImageHeight = (dirtyFlags & 0x80000000000L) != 0 ? tintImage.getResources().getDimension(itemLevelIs3 ? R.dimen.tint_height_level3 : R.dimen.tint_height) : 0.0F;
        // Worked heights: level 3 gets tint_height_level3, level 5 gets tint_height and level 7
        // gets tint_height_compact. When the level bit is clean the height is zeroed, but it is
        // also not applied.
        if ((dirtyFlags & 0x1005L) != 0) {
            if (largeTintImage) {
                tintImageHeight = tintImage.getResources().getDimension(R.dimen.tint_height_compact);
            }
        } else {
            tintImageHeight = 0.0F;
        }
        if ((dirtyFlags & 0x1003L) != 0) {
            adView.setVisibility(adViewVisibility);
        }
        // The icon shares the subtitle's visibility, so both disappear together when the right
        // level is below 1.
        if ((dirtyFlags & 0x1101L) != 0) {
            iconImage.setVisibility(subtitleVisibility);
            TextViewBindingAdapter.setText(subtitleText, subtitleString);
            subtitleText.setVisibility(subtitleVisibility);
        }
        if ((dirtyFlags & 0x1301L) != 0) {
            ImageBindings.setTintedImage(iconImage, itemSecondaryIconRes, subtitleColor);
        }
        // All sizes are reapplied together whenever the level or a full rebind is dirty, so widths
        // and the height never mix values from different levels.
        if ((dirtyFlags & 0x1005L) != 0) {
            ImageBindings.setWidth(smallCardLayout, smallCardLayoutWidth);
            ImageBindings.setWidth(mainImage, mainImageWidth);
            ImageBindings.setWidth(illustrationImage, illustrationImageWidth);
            ImageBindings.setWidth(tintImage, tintImageWidth);
            ImageBindings.setHeight(tintImage, tintImageHeight);
            ImageBindings.setWidth(firstCardLayout, firstCardLayoutWidth);
            ImageBindings.setWidth(secondCardLayout, secondCardLayoutWidth);
        }
        // The first text row and its badge share one visibility and are driven by the level from
        // field 4.
        if ((dirtyFlags & 0x1401L) != 0) {
            TextViewBindingAdapter.setText(titleText, bodyString);
            titleText.setVisibility(bodyVisibility);
            badgeImage.setVisibility(bodyVisibility);
        }
        if ((dirtyFlags & 0x1c01L) != 0) {
            ImageBindings.setTintedImage(badgeImage, itemPrimaryIconRes, bodyColor);
        }
        // Listeners are attached only on a full rebind. They can stay in place because onClick
        // reads the current item at click time.
        if ((dirtyFlags & 0x1000L) != 0) {
            leftArrow.setOnClickListener(leftClickListener);
            closeImage.setOnClickListener(closeClickListener);
        }
        if ((dirtyFlags & 0x1141L) != 0) {
            actionLayout.setVisibility(actionLayoutVisibility);
        }
        // Each animated image is updated only when its own field bit or a full rebind is dirty.
        if ((dirtyFlags & 0x1009L) != 0) {
            ImageBindings.setAnimatedImage(mainImage, itemImageRes);
        }
        if ((dirtyFlags & 0x1011L) != 0) {
            ImageBindings.setAnimatedImage(illustrationImage, itemIllustrationRes);
        }
        if ((dirtyFlags & 0x1021L) != 0) {
            ImageBindings.setAnimatedImage(tintImage, itemTintRes);
        }
        // The second row's text and badge share one visibility derived from the left level, which
        // is recomputed when field 12 changes.
        if ((dirtyFlags & 0x1041L) != 0) {
            TextViewBindingAdapter.setText(secondaryTitleText, titleString);
            secondaryTitleText.setVisibility(titleVisibility);
            secondaryBadgeImage.setVisibility(titleVisibility);
        }
        // Retints the second badge when field 13 or field 12 changes; the colour comes from the
        // left level through SettingsHelper.getBatteryColor.
        if ((dirtyFlags & 0x10c1L) != 0) {
            ImageBindings.setTintedImage(secondaryBadgeImage, itemIconRes, titleColor);
        }
    }

    @Override
    public final void onClick(int _sourceId, View callbackArg_0) {
        switch(_sourceId) {
            case 1: {
                BatteryHelpState item = this.item;
                if (item != null) {
                    item.openTrackerTab(callbackArg_0);
                }
                break;
            }
            case 2: {
                BatteryHelpState item = this.item;
                if (item != null) {
                    item.openBatteryFaq(callbackArg_0);
                }
                break;
            }
        }
    }
}
