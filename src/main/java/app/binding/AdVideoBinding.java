/*
 * Keeps a battery status layout in step with a BatteryHelpState view model. setViewModel and the
 * view model's change notifications each set a bit in a dirty mask and request a rebind.
 * executeBindings then reads the model's getters, but only for the groups of views whose bits are
 * set, and pushes the visibilities, texts, tints, animated images and sizes into the cached views.
 * Two click listeners route taps on the close image and close layout back to the view model.
 * invalidateAll sets the bit that every group checks, so the first binding after construction
 * refreshes everything.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;

import androidx.databinding.adapters.TextViewBindingAdapter;

import com.syterex.assistantTrigger.R;

import app.callback.ClickAdapter;
import app.lookup.SettingsHelper;
import app.ui.BatteryHelpState;
import app.ui.ImageBindings;

public class AdVideoBinding extends BaseBinding implements ClickAdapter.ClickHandler {

    private static final SparseIntArray idLookup = null;

    private final LinearLayout rootLayout;
    private final ImageView bannerImage;
    private final TextView bannerTitle;
    private final ImageView pageImage;
    private final TextView pageTitle;
    private final LinearLayout layoutA;
    private final LinearLayout layoutB;
    private final ImageView thumbImage;
    private final TextView thumbTitle;
    private final ImageView closeImage;
    private final LinearLayout closeLayout;
    private final ImageView imageA;
    private final ImageView imageB;
    private final ImageView imageC;
    private final LinearLayout layoutC;
    private final ImageView imageD;
    private final ImageView imageE;
    private final View.OnClickListener firstClickListener;
    private final View.OnClickListener secondClickListener;
    /**
     * Pending-change mask shared by the setters, the field callbacks and executeBindings and
     * guarded by this. The low 15 bits each mark one group of view-model getters, and 0x8000 means
     * refresh all. Starting at -1 sets every bit until the constructor's invalidateAll narrows it
     * to 0x8000.
     */
    private long dirtyFlags = -1;

    public AdVideoBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated root and returns an array of 20 views indexed by their
        // binding slot. The private constructor picks each view out of that array by index.
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 20, null, idLookup));
    }

    private AdVideoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 1 is handed to the superclass as the ad view, and slots 5 and 8 as the two video
        // views; the superclass stores them as adView, videoA and videoB.
        super(bindingComponent, root, 1, (AdView) bindings[1], (VideoView) bindings[5], (VideoView) bindings[8]);

        // Each located view has its tag reset to null, which clears the tag that mapBindings used
        // to find it.
        adView.setTag(null);
        rootLayout = (LinearLayout) bindings[0];
        rootLayout.setTag(null);
        bannerImage = (ImageView) bindings[10];
        bannerImage.setTag(null);
        bannerTitle = (TextView) bindings[11];
        bannerTitle.setTag(null);
        pageImage = (ImageView) bindings[12];
        pageImage.setTag(null);
        pageTitle = (TextView) bindings[13];
        pageTitle.setTag(null);
        layoutA = (LinearLayout) bindings[14];
        layoutA.setTag(null);
        layoutB = (LinearLayout) bindings[15];
        layoutB.setTag(null);
        thumbImage = (ImageView) bindings[16];
        thumbImage.setTag(null);
        thumbTitle = (TextView) bindings[17];
        thumbTitle.setTag(null);
        closeImage = (ImageView) bindings[18];
        closeImage.setTag(null);
        closeLayout = (LinearLayout) bindings[19];
        closeLayout.setTag(null);
        imageA = (ImageView) bindings[2];
        imageA.setTag(null);
        imageB = (ImageView) bindings[3];
        imageB.setTag(null);
        imageC = (ImageView) bindings[4];
        imageC.setTag(null);
        layoutC = (LinearLayout) bindings[9];
        layoutC.setTag(null);
        imageD = (ImageView) bindings[6];
        imageD.setTag(null);
        imageE = (ImageView) bindings[7];
        imageE.setTag(null);
        videoA.setTag(null);
        videoB.setTag(null);

        // setRootTag stores this binding on the root so it can be looked up from the view. The
        // listeners are built before invalidateAll so they exist when the first executeBindings
        // attaches them.
        setRootTag(root);
        firstClickListener = new ClickAdapter(this, 1);
        secondClickListener = new ClickAdapter(this, 2);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigning instead of OR-ing drops any earlier bits, but 0x8000 is included in every
            // mask that executeBindings tests, so every view is still refreshed.
            dirtyFlags = 0x8000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet;
        if (30 == variableId) {
            setViewModel((BatteryHelpState) variable);
            variableSet = true;
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(BatteryHelpState viewModel) {
        // Registers the new model as observed field 0, so its property changes arrive through
        // onFieldChange with localFieldId 0. Bit 0x1 is included in every mask in executeBindings,
        // so swapping the model recomputes every view group.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }

    @Override
    public final void onClick(int sourceId, View callbackArg0) {
        switch (sourceId) {
            case 1: {
                BatteryHelpState viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.openTrackerTab(callbackArg0);
                }
                break;
            }
            case 2: {
                BatteryHelpState viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.openBatteryFaq(callbackArg0);
                }
                break;
            }
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onViewModelFieldChanged((BatteryHelpState) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Maps each property id of the model to the one dirty bit whose masks cover the views that
     * depend on it. For example, id 12 sets 0x400, which falls in 0x8401, 0x8601, 0x9401 and
     * 0x9c01, so the banner text and visibility, its tinted icon and the close layout visibility
     * are recomputed. Id 0 sets 0x1 and refreshes everything. An unknown id returns false and
     * marks nothing.
     */
    private boolean onViewModelFieldChanged(BatteryHelpState object, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == 25) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        } else if (fieldId == 10) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == 6) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == 14) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        } else if (fieldId == 27) {
            synchronized (this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == 23) {
            synchronized (this) {
                dirtyFlags |= 0x40L;
            }
            return true;
        } else if (fieldId == 11) {
            synchronized (this) {
                dirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == 18) {
            synchronized (this) {
                dirtyFlags |= 0x100L;
            }
            return true;
        } else if (fieldId == 13) {
            synchronized (this) {
                dirtyFlags |= 0x200L;
            }
            return true;
        } else if (fieldId == 12) {
            synchronized (this) {
                dirtyFlags |= 0x400L;
            }
            return true;
        } else if (fieldId == 22) {
            synchronized (this) {
                dirtyFlags |= 0x800L;
            }
            return true;
        } else if (fieldId == 21) {
            synchronized (this) {
                dirtyFlags |= 0x1000L;
            }
            return true;
        } else if (fieldId == 5) {
            synchronized (this) {
                dirtyFlags |= 0x2000L;
            }
            return true;
        } else if (fieldId == 4) {
            synchronized (this) {
                dirtyFlags |= 0x4000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirty;
        synchronized (this) {
            dirty = dirtyFlags;
            dirtyFlags = 0;
        }
        BatteryHelpState viewModel = this.viewModel;
        String stringInViewModelSubtitle = null;
        boolean compactLevel = false;
        int titleCount;
        boolean levelIs4;
        int subtitleColor;
        String stringInViewModelBody;
        int bodyIconRes;
        int bodyColor;
        int iconRes;
        int imageRes;
        float imageEWidth;
        int adViewVisibility;
        boolean hasSubtitle;
        int tintRes;
        int titleVisibility;
        int illustrationRes;
        int level;
        int secondaryIconRes;
        String stringInViewModelTitle;
        boolean levelIs3;
        int subtitleVisibility;
        int titleColor;
        float layoutBWidth;
        int rightInEarVisibility;
        int bodyVisibility;
        int leftInEarVisibility;
        int imageVisibility;
        int videoVisibility;

        // bits above 0xffff mark which conditional expressions still have to be evaluated
        if ((dirty & 0xffffL) != 0) {

            // The case count drives the thumb icon's tint through SettingsHelper.getBatteryColor.
            // Under 0xc001 it also drives the thumb text, formatted with R.string.battery_level,
            // and its visibility. A count of 0 or less hides both the thumb image and the text, so
            // a count of 0 gives GONE.
            if ((dirty & 0xe001L) != 0) {
                int bodyCount;
                if (viewModel != null) {
                    bodyCount = viewModel.getCaseLevel();
                    bodyIconRes = viewModel.getPrimaryIconRes();
                } else {
                    bodyCount = 0;
                    bodyIconRes = 0;
                }
                bodyColor = SettingsHelper.getBatteryColor(bodyCount);

                if ((dirty & 0xc001L) != 0) {
                    stringInViewModelBody = thumbTitle.getResources().getString(R.string.battery_level, bodyCount);
                    boolean noBody = bodyCount < 1;
                    if ((dirty & 0xc001L) != 0) {
                        dirty |= noBody ? 0x20000000000000L : 0x10000000000000L;
                    }
                    bodyVisibility = noBody ? View.GONE : View.VISIBLE;
                } else {
                    stringInViewModelBody = null;
                    bodyVisibility = 0;
                }
            } else {
                stringInViewModelBody = null;
                bodyVisibility = 0;
                bodyIconRes = 0;
                bodyColor = 0;
            }

            // One flag chooses between two sets of views. When visible is true, the videos show
            // and images B, C and E are GONE, and the reverse when it is false. A null model
            // counts as not visible.
            if ((dirty & 0x8021L) != 0) {
                boolean visible = viewModel != null ? viewModel.getVisible() : false;
                if ((dirty & 0x8021L) != 0) {
                    dirty |= visible ? 0x8000000020000L : 0x4000000010000L;
                }
                videoVisibility = visible ? View.VISIBLE : View.GONE;
                imageVisibility = visible ? View.GONE : View.VISIBLE;
            } else {
                videoVisibility = 0;
                imageVisibility = 0;
            }

            // The left level sets the banner text, its visibility (GONE when below 1) and the tint
            // color used with iconRes. Bit 0x200 alone refreshes the icon and color but not the
            // text.
            if ((dirty & 0x8601L) != 0) {
                if (viewModel != null) {
                    titleCount = viewModel.getLeftLevel();
                    iconRes = viewModel.getIconRes();
                } else {
                    titleCount = 0;
                    iconRes = 0;
                }

                if ((dirty & 0x8401L) != 0) {
                    stringInViewModelTitle = bannerTitle.getResources().getString(R.string.battery_level, titleCount);
                    boolean noTitle = titleCount < 1;
                    if ((dirty & 0x8401L) != 0) {
                        dirty |= noTitle ? 0x80000000000000L : 0x40000000000000L;
                    }
                    titleVisibility = noTitle ? View.GONE : View.VISIBLE;
                } else {
                    stringInViewModelTitle = null;
                    titleVisibility = 0;
                }
                titleColor = SettingsHelper.getBatteryColor(titleCount);
            } else {
                stringInViewModelTitle = null;
                titleVisibility = 0;
                titleCount = 0;
                iconRes = 0;
                titleColor = 0;
            }

            if ((dirty & 0x8011L) != 0 && viewModel != null) {
                imageRes = viewModel.getImageRes();
            } else {
                imageRes = 0;
            }

            // Level selects the layout sizes. A level of 3 selects the _level3 width dimension for
            // both layoutB and imageE. The levelIs4 and levelIs3 results are kept for the
            // compact-level chain further down.
            if ((dirty & 0x8009L) != 0) {
                level = viewModel != null ? viewModel.getLevel() : 0;
                levelIs4 = level == 4;
                levelIs3 = level == 3;

                if ((dirty & 0x8009L) != 0) {
                    dirty |= levelIs4 ? 0x200000000000000L : 0x100000000000000L;
                }
                if ((dirty & 0x8009L) != 0) {
                    dirty |= levelIs3 ? 0x20000800000L : 0x10000400000L;
                }
                if ((dirty & 0x1000000L) != 0) {
                    dirty |= levelIs3 ? 0x800000000L : 0x400000000L;
                }
                if ((dirty & 0x100000000L) != 0) {
                    dirty |= levelIs3 ? 0x2000000000L : 0x1000000000L;
                }
                if ((dirty & 0x40000L) != 0) {
                    dirty |= levelIs3 ? 0x800000000000L : 0x400000000000L;
                }
                layoutBWidth = layoutB.getResources().getDimension(levelIs3 ? R.dimen.layout_b_width_level3 : R.dimen.layout_b_width);
                imageEWidth = imageE.getResources().getDimension(levelIs3 ? R.dimen.layout_b_width_level3 : R.dimen.layout_b_width);
            } else {
                layoutBWidth = 0;
                imageEWidth = 0;
                levelIs4 = false;
                levelIs3 = false;
                level = 0;
            }

            if ((dirty & 0x8101L) != 0 && viewModel != null) {
                tintRes = viewModel.getTintRes();
            } else {
                tintRes = 0;
            }

            if ((dirty & 0x8041L) != 0 && viewModel != null) {
                illustrationRes = viewModel.getIllustrationRes();
            } else {
                illustrationRes = 0;
            }

            // The right level feeds three separately guarded outputs: the page text and its
            // visibility under 0x9001, the hasSubtitle flag used by the close layout under 0x9401,
            // and the page icon tint under 0x9801. A null model gives 0, which hides the page text
            // and image.
            if ((dirty & 0x9c01L) != 0) {
                int subtitleCount = viewModel != null ? viewModel.getRightLevel() : 0;

                if ((dirty & 0x9001L) != 0) {
                    boolean noSubtitle = subtitleCount < 1;
                    stringInViewModelSubtitle = pageTitle.getResources().getString(R.string.battery_level, subtitleCount);
                    if ((dirty & 0x9001L) != 0) {
                        dirty |= noSubtitle ? 0x200000L : 0x100000L;
                    }
                    subtitleVisibility = noSubtitle ? View.GONE : View.VISIBLE;
                } else {
                    subtitleVisibility = 0;
                }

                if ((dirty & 0x9401L) != 0) {
                    hasSubtitle = subtitleCount > 0;
                    if ((dirty & 0x9401L) != 0) {
                        dirty |= hasSubtitle ? 0x8000000000L : 0x4000000000L;
                    }
                } else {
                    hasSubtitle = false;
                }
                subtitleColor = (dirty & 0x9801L) != 0 ? SettingsHelper.getBatteryColor(subtitleCount) : 0;
            } else {
                subtitleColor = 0;
                subtitleVisibility = 0;
                hasSubtitle = false;
            }

            if ((dirty & 0x8005L) != 0) {
                boolean leftInEar = viewModel != null ? viewModel.getLeftInEar() : false;
                if ((dirty & 0x8005L) != 0) {
                    dirty |= leftInEar ? 0x20000000L : 0x10000000L;
                }
                leftInEarVisibility = leftInEar ? View.VISIBLE : View.GONE;
            } else {
                leftInEarVisibility = 0;
            }

            if ((dirty & 0x8081L) != 0) {
                boolean rightInEar = viewModel != null ? viewModel.getRightInEar() : false;
                if ((dirty & 0x8081L) != 0) {
                    dirty |= rightInEar ? 0x2000000000000L : 0x1000000000000L;
                }
                rightInEarVisibility = rightInEar ? View.VISIBLE : View.GONE;
            } else {
                rightInEarVisibility = 0;
            }

            // The ad view is shown only when the model says so; a null model hides it.
            if ((dirty & 0x8003L) != 0) {
                boolean showAds = viewModel != null ? viewModel.getShowAds() : false;
                if ((dirty & 0x8003L) != 0) {
                    dirty |= showAds ? 0x200000000000L : 0x100000000000L;
                }
                adViewVisibility = showAds ? View.VISIBLE : View.GONE;
            } else {
                adViewVisibility = 0;
            }

            if ((dirty & 0x9801L) != 0 && viewModel != null) {
                secondaryIconRes = viewModel.getSecondaryIconRes();
            } else {
                secondaryIconRes = 0;
            }
        } else {
            // No low bit is dirty, so every value is zeroed. Every apply step below is guarded by
            // a low-bit mask, so none of these zeros reach the views.
            stringInViewModelSubtitle = null;
            stringInViewModelTitle = null;
            stringInViewModelBody = null;
            imageEWidth = 0;
            layoutBWidth = 0;
            subtitleColor = 0;
            adViewVisibility = 0;
            titleColor = 0;
            subtitleVisibility = 0;
            iconRes = 0;
            hasSubtitle = false;
            levelIs3 = false;
            titleVisibility = 0;
            level = 0;
            secondaryIconRes = 0;
            tintRes = 0;
            illustrationRes = 0;
            videoVisibility = 0;
            leftInEarVisibility = 0;
            bodyVisibility = 0;
            titleCount = 0;
            rightInEarVisibility = 0;
            levelIs4 = false;
            bodyIconRes = 0;
            bodyColor = 0;
            imageVisibility = 0;
            imageRes = 0;
        }

        // the title count is only consulted when there is no subtitle
        boolean hasTitleOrSubtitle = (dirty & 0x4000000000L) != 0
                && (viewModel != null ? viewModel.getLeftLevel() : titleCount) > 0;
        // This starts the chain that computes compactLevel as level 4, 7, 6 or 8, each link
        // testing the next value only when the earlier ones were false. With level 6: levelIs4 is
        // false, so 0x100000000000000 is set, and level 7 fails. That sets 0x40000000, and level
        // == 6 succeeds, so levelIs4Or6Or7 and then compactLevel become true.
        boolean levelIs4Or7 = (dirty & 0x100000000000000L) != 0 && level == 7;
        int closeVisibility;
        // The close layout shows only when both levels are below 1. With a right level of 0 and a
        // left level of 2, hasSubtitle is false, bit 0x4000000000 is set, the left level passes,
        // and the layout becomes GONE.
        if ((dirty & 0x9401L) != 0) {
            if (hasSubtitle) {
                hasTitleOrSubtitle = true;
            }
            if ((dirty & 0x9401L) != 0) {
                dirty |= hasTitleOrSubtitle ? 0x80000000000L : 0x40000000000L;
            }
            closeVisibility = hasTitleOrSubtitle ? View.GONE : View.VISIBLE;
        } else {
            closeVisibility = 0;
        }

        if ((dirty & 0x8009L) != 0) {
            if (levelIs4) {
                levelIs4Or7 = true;
            }
            if ((dirty & 0x8009L) != 0) {
                dirty |= levelIs4Or7 ? 0x80000000L : 0x40000000L;
            }
        } else {
            levelIs4Or7 = false;
        }

        boolean levelIs4Or6Or7 = (dirty & 0x40000000L) != 0 && level == 6;
        if ((dirty & 0x8009L) != 0) {
            if (levelIs4Or7) {
                levelIs4Or6Or7 = true;
            }
            if ((dirty & 0x8009L) != 0) {
                dirty |= levelIs4Or6Or7 ? 0x8000000L : 0x4000000L;
            }
        } else {
            levelIs4Or6Or7 = false;
        }

        boolean levelIs4Or6Or7Or8 = (dirty & 0x4000000L) != 0 && level == 8;
        if ((dirty & 0x8009L) != 0) {
            if (levelIs4Or6Or7) {
                levelIs4Or6Or7Or8 = true;
            }
            if ((dirty & 0x8009L) != 0) {
                // A non-compact result sets 0x1000000, 0x100000000 and 0x40000. Those bits turn on
                // the default-height lookups below, so those lookups run only when compactLevel is
                // false.
                dirty |= levelIs4Or6Or7Or8 ? 0x202080000L : 0x101040000L;
            }
            compactLevel = levelIs4Or6Or7Or8;
        }

        // The default heights depend on levelIs3. imageB uses the same image_c_height pair as
        // imageC, and imageE uses its own image_e_height pair.
        float imageCDefaultHeight;
        if ((dirty & 0x1000000L) != 0) {
            imageCDefaultHeight = imageC.getResources().getDimension(levelIs3 ? R.dimen.image_c_height_level3 : R.dimen.image_c_height);
        } else {
            imageCDefaultHeight = 0;
        }
        float imageBHeight = (dirty & 0x100000000L) != 0
                ? imageB.getResources().getDimension(levelIs3 ? R.dimen.image_c_height_level3 : R.dimen.image_c_height) : 0;
        float imageEHeight;
        if ((dirty & 0x40000L) != 0) {
            imageEHeight = imageE.getResources().getDimension(levelIs3 ? R.dimen.image_e_height_level3 : R.dimen.image_e_height);
        } else {
            imageEHeight = 0;
        }

        float imageCHeight;
        // A compact level replaces all three heights with the _compact dimensions. If no level bit
        // is dirty, the heights are left at 0 and the size setters below are skipped.
        if ((dirty & 0x8009L) != 0) {
            if (compactLevel) {
                imageEHeight = imageE.getResources().getDimension(R.dimen.image_e_height_compact);
            }
            imageCHeight = compactLevel ? imageC.getResources().getDimension(R.dimen.image_c_height_compact) : imageCDefaultHeight;
            if (compactLevel) {
                imageBHeight = imageB.getResources().getDimension(R.dimen.image_c_height_compact);
            }
        } else {
            imageCHeight = 0;
            imageBHeight = 0;
            imageEHeight = 0;
        }

        // This is the apply phase. Each setter runs only when the mask that produced its value is
        // dirty, so views that did not change keep their current state.
        if ((dirty & 0x8003L) != 0) {
            adView.setVisibility(adViewVisibility);
        }
        if ((dirty & 0x8401L) != 0) {
            bannerImage.setVisibility(titleVisibility);
            TextViewBindingAdapter.setText(bannerTitle, stringInViewModelTitle);
            bannerTitle.setVisibility(titleVisibility);
        }
        if ((dirty & 0x8601L) != 0) {
            ImageBindings.setTintedImage(bannerImage, iconRes, titleColor);
        }
        if ((dirty & 0x9001L) != 0) {
            pageImage.setVisibility(subtitleVisibility);
            TextViewBindingAdapter.setText(pageTitle, stringInViewModelSubtitle);
            pageTitle.setVisibility(subtitleVisibility);
        }
        if ((dirty & 0x9801L) != 0) {
            ImageBindings.setTintedImage(pageImage, secondaryIconRes, subtitleColor);
        }
        if ((dirty & 0x8081L) != 0) {
            layoutA.setVisibility(rightInEarVisibility);
            imageD.setVisibility(rightInEarVisibility);
        }
        if ((dirty & 0x8009L) != 0) {
            ImageBindings.setWidth(layoutB, layoutBWidth);
            ImageBindings.setHeight(imageB, imageBHeight);
            ImageBindings.setHeight(imageC, imageCHeight);
            ImageBindings.setWidth(imageE, imageEWidth);
            ImageBindings.setHeight(imageE, imageEHeight);
        }
        if ((dirty & 0xc001L) != 0) {
            thumbImage.setVisibility(bodyVisibility);
            TextViewBindingAdapter.setText(thumbTitle, stringInViewModelBody);
            thumbTitle.setVisibility(bodyVisibility);
        }
        if ((dirty & 0xe001L) != 0) {
            ImageBindings.setTintedImage(thumbImage, bodyIconRes, bodyColor);
        }
        // Only bit 0x8000 attaches the click listeners, so they are set by invalidateAll and not
        // by setViewModel or a field change.
        if ((dirty & 0x8000L) != 0) {
            closeImage.setOnClickListener(firstClickListener);
            closeLayout.setOnClickListener(secondClickListener);
        }
        if ((dirty & 0x9401L) != 0) {
            closeLayout.setVisibility(closeVisibility);
        }
        if ((dirty & 0x8005L) != 0) {
            imageA.setVisibility(leftInEarVisibility);
            layoutC.setVisibility(leftInEarVisibility);
        }
        if ((dirty & 0x8011L) != 0) {
            ImageBindings.setAnimatedImage(imageB, imageRes);
        }
        // All five views are updated together so that exactly one of the two sets, the images or
        // the videos, is visible at a time.
        if ((dirty & 0x8021L) != 0) {
            imageB.setVisibility(imageVisibility);
            imageC.setVisibility(imageVisibility);
            imageE.setVisibility(imageVisibility);
            videoA.setVisibility(videoVisibility);
            videoB.setVisibility(videoVisibility);
        }
        if ((dirty & 0x8041L) != 0) {
            ImageBindings.setAnimatedImage(imageC, illustrationRes);
        }
        if ((dirty & 0x8101L) != 0) {
            ImageBindings.setAnimatedImage(imageE, tintRes);
        }
    }
}
