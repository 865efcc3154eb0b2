/*
 * Shows a bottom-anchored overlay dialog with left, right and case battery levels, drawn through a
 * data-bound presenter. The constructor picks one of four layouts from the battery theme and
 * generation settings. It starts up to two looping raw videos, subscribes to battery-state and
 * settings events, and requests an ad for non-premium users. State events are applied at once, or
 * deferred through a main-looper handler until 400 ms after show. The same handler also runs the
 * auto-dismiss timeout and a delayed tint swap. show() starts the timers and sets the shared
 * showing flag, and onStop clears that flag and the subscriptions.
 */
package app.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.syterex.assistantTrigger.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.binding.AdBindingBase;
import app.binding.AdItemBinding;
import app.binding.BaseBinding;
import app.binding.ActivityBatteryAirpodsMaxBinding;
import app.model.BatteryStateEvent;
import app.model.CountValue;
import app.model.EventRelay;
import app.model.ThemeMode;
import app.model.EventBus;
import app.lookup.SettingsHelper;
import app.ui.BatteryHelpState;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class VideoPopupDialog extends Dialog {
    private static final Logger LOG = LoggerFactory.getLogger(VideoPopupDialog.class);

    private VideoView primaryVideo;
    private VideoView secondaryVideo;
    /**
     * Set true only after a successful super.show() and false in onStop. Volatile makes the latest
     * write visible to readers on any thread.
     */
    public static volatile boolean showing = false;
    private boolean autoDismiss;
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private BatteryHelpState presenter;
    /**
     * Stays 0 until show(), so events that arrive earlier give a huge elapsed time and are applied
     * without delay.
     */
    private long lastShownTime;
    /**
     * Makes the first tint change in a flat theme use a "start" drawable, followed by a delayed
     * "next" drawable.
     */
    private boolean firstApply;
    /**
     * Only the latest deferred event is kept; a newer one arriving inside the 400 ms window
     * overwrites it.
     */
    private BatteryStateEvent pendingEvent;
    /**
     * Set to 3000 ms after show. Before that time, a closed case does not dismiss the popup. It is
     * 0 before show, so a closed-case event then dismisses at once.
     */
    private long hideDeadline;
    private AdView adView;
    /**
     * The last left and right charging flags from an applied event. They start true and are reused
     * when settings change.
     */
    private boolean leftVisible = true, rightVisible = true;
    private int pendingResId;
    /**
     * Starts at 0, so the first nonzero pair tint always counts as a change.
     */
    private int lastStyle;

    public VideoPopupDialog(@NonNull Context context) {
        this(context, true);
    }

    public VideoPopupDialog(@NonNull Context context, boolean autoDismiss) {
        super(context);
        firstApply = true;
        this.autoDismiss = autoDismiss;
        final LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Generation 5 selects the Max layouts; every other value uses the regular ones.
        final boolean useNewLayout = SettingsHelper.getAirpodsGen(getContext()) == 5;

        ViewDataBinding baseBinding;
        presenter = new BatteryHelpState(this);
        // Theme 0 uses the standard layouts and any other theme the flat ones. The flat non-Max
        // binding takes the presenter through setItem rather than setViewModel.
        if (SettingsHelper.getBatteryTheme(getContext()) == 0) {
            if (useNewLayout) {
                final ActivityBatteryAirpodsMaxBinding layoutBinding = DataBindingUtil.inflate(layoutInflater, R.layout.activity_battery_airpods_max, null, false);
                layoutBinding.setViewModel(presenter);
                baseBinding = layoutBinding;
            } else {
                final BaseBinding layoutBinding = DataBindingUtil.inflate(layoutInflater, R.layout.activity_battery, null, false);
                layoutBinding.setViewModel(presenter);
                baseBinding = layoutBinding;
            }
        } else {
            if (useNewLayout) {
                final AdBindingBase layoutBinding = DataBindingUtil.inflate(layoutInflater, R.layout.activity_battery_flat_airpods_max, null, false);
                layoutBinding.setViewModel(presenter);
                baseBinding = layoutBinding;
            } else {
                final AdItemBinding adItemBinding = DataBindingUtil.inflate(layoutInflater, R.layout.activity_battery_flat, null, false);
                adItemBinding.setItem(presenter);
                baseBinding = adItemBinding;
            }
        }
        setContentView(baseBinding.getRoot());

        // Both subscriptions live in one CompositeDisposable, which onStop and a failed show()
        // clear.
        subscriptions.add(EventRelay.getInstance().subscribe(this::onStateEvent));
        subscriptions.add(EventBus.getInstance().subscribe(CountValue.class, this::onSettingsChanged));

        // An application-overlay window can appear above other apps; Android requires the
        // draw-over-other-apps permission for it.
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        // Anchors the dialog to the bottom edge, lifted by 2% of the screen height, and uses the
        // popup animation style.
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.PopupDialogAnim;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.verticalMargin = 0.02f;

        getWindow().getDecorView().setOnTouchListener(new TouchDismissListener<>(getWindow().getDecorView(), null, new TouchDismissListener.TouchCallback<Void>() {
            @Override
            public boolean canTouch(Void s) {
                return true;
            }

            @Override
            public void onTouched(View v, Void state) {
                VideoPopupDialog.this.dismiss();
            }
        }, SettingsHelper.getBatteryTheme(getContext()) != 0));

        primaryVideo = baseBinding.getRoot().findViewById(R.id.imageView4);
        secondaryVideo = baseBinding.getRoot().findViewById(R.id.imageViewBehind);

        // By De Morgan, videos are skipped only when animation is disabled and static mode is
        // enabled together.
        if (primaryVideo != null && (!SettingsHelper.isAnimationDisabled(getContext()) || !SettingsHelper.isStaticModeEnabled(getContext()))) {
            presenter.setVisible(true);
            // AUDIOFOCUS_NONE lets the clip play without taking audio focus from other apps.
            primaryVideo.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
            final String primaryVideoPath = String.format("android.resource://%s/raw/%s", getContext().getPackageName(), getTitleResId());
            primaryVideo.setVideoPath(primaryVideoPath);
            primaryVideo.setZOrderOnTop(true);
            primaryVideo.start();
            primaryVideo.setOnErrorListener(createErrorListener());
            // Restarting on completion makes the clip loop until applyState stops it.
            primaryVideo.setOnCompletionListener(mp -> onPrimaryCompleted(mp));

            if (secondaryVideo != null) {
                secondaryVideo.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
                final String secondaryVideoPath = String.format("android.resource://%s/raw/%s", getContext().getPackageName(), getBodyResId());
                secondaryVideo.setVideoPath(secondaryVideoPath);
                secondaryVideo.setZOrderOnTop(true);
                secondaryVideo.start();
                secondaryVideo.setOnErrorListener(createErrorListener());
                secondaryVideo.setOnCompletionListener(mp -> onSecondaryCompleted(mp));
            }
        }

        // The ad view is only used below when the user is not premium.
        adView = baseBinding.getRoot().findViewById(R.id.adView);

        // Premium users get no ad request, and the presenter's showAds flag is false.
        final boolean isPremium = SettingsHelper.getBooleanPref(context, "PREF_KEY_PREMIUM", false);
        presenter.setShowAds(!isPremium);

        // The first appearance assumes both sides are charging, matching the initial leftVisible
        // and rightVisible values.
        updateAppearance(leftVisible, rightVisible);

        if (!isPremium) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    LOG.error(String.format("ad failed to load %d", adError.getCode()));
                }

                @Override
                public void onAdLoaded() {
                    LOG.info("ad loaded");
                }
            });
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Maps the five tint drawables that have an intro variant to their "start" form; any other id
     * is returned unchanged.
     */
    private static int mapBackgroundRes(int resId) {
        switch (resId) {
            case R.drawable.tint_oled_white:
                return R.drawable.tint_oled_white_start;
            case R.drawable.tint_oled_black:
                return R.drawable.tint_oled_black_start;
            case R.drawable.tint_oled_pink:
                return R.drawable.tint_oled_pink_start;
            case R.drawable.tint_tale_of_tales:
                return R.drawable.tint_tale_of_tales_start;
            case R.drawable.tint_greyscale:
                return R.drawable.tint_greyscale_start;
        }
        return resId;
    }

    /**
     * Returns 0 for tints without a follow-up, which tells updateAppearance not to schedule the
     * delayed swap.
     */
    private static int mapNextRes(int resId) {
        switch (resId) {
            case R.drawable.tint_oled_white:
                return R.drawable.tint_oled_white_next;
            case R.drawable.tint_oled_black:
                return R.drawable.tint_oled_black_next;
            case R.drawable.tint_oled_pink:
                return R.drawable.tint_oled_pink_next;
            case R.drawable.tint_tale_of_tales:
                return R.drawable.tint_tale_of_tales_next;
            case R.drawable.tint_greyscale:
                return R.drawable.tint_greyscale_next;
        }
        return 0;
    }

    /**
     * Chooses the back video by generation and dark mode. Generations 3, 6 and 8 have one night
     * clip, while 4, 7 and the default may use an alternate clip. For example, generation 7 at
     * night with the alternate setting gives battery_body_alt_3. Generation 5 has no case here and
     * falls to the default.
     */
    private int getBodyResId() {
        final boolean night = SettingsHelper.isDarkMode(getContext());
        switch (SettingsHelper.getAirpodsGen(getContext())) {
            case 3:
                return night ? R.raw.battery_body_12_night : R.raw.battery_body_12;
            case 4:
                if (night) {
                    return SettingsHelper.useAlternateVideo(getContext()) ? R.raw.battery_body_alt_3 : R.raw.battery_body_10_night;
                }
                return R.raw.battery_body_10;
            case 6:
                if (night) {
                    // this theme has a single night variant, the result is not used
                    SettingsHelper.useAlternateVideo(getContext());
                    return R.raw.battery_body_1_night;
                }
                return R.raw.battery_body_1;
            case 7:
                if (night) {
                    return SettingsHelper.useAlternateVideo(getContext()) ? R.raw.battery_body_alt_3 : R.raw.battery_body_8_night;
                }
                return R.raw.battery_body_8;
            case 8:
                if (night) {
                    // this theme has a single night variant, the result is not used
                    SettingsHelper.useAlternateVideo(getContext());
                    return R.raw.battery_body_3_night;
                }
                return R.raw.battery_body_3;
            default:
                return night ? SettingsHelper.useAlternateVideo(getContext()) ? R.raw.battery_body_alt_1 : R.raw.battery_body_5_night : R.raw.battery_body_5;
        }
    }

    /**
     * Same selection scheme as getBodyResId, but for the front video, and with its own case for
     * generation 5.
     */
    @RawRes
    private int getTitleResId() {
        final boolean night = SettingsHelper.isDarkMode(getContext());
        switch (SettingsHelper.getAirpodsGen(getContext())) {
            case 3:
                return night ? R.raw.battery_body_13_night : R.raw.battery_body_13;
            case 4:
                if (night) {
                    return SettingsHelper.useAlternateVideo(getContext()) ? R.raw.battery_body_alt_4 : R.raw.battery_body_11_night;
                }
                return R.raw.battery_body_11;
            case 5:
                return night ? R.raw.battery_body_7_night : R.raw.battery_body_7;
            case 6:
                if (night) {
                    // this theme has a single night variant, the result is not used
                    SettingsHelper.useAlternateVideo(getContext());
                    return R.raw.battery_body_2_night;
                }
                return R.raw.battery_body_2;
            case 7:
                if (night) {
                    return SettingsHelper.useAlternateVideo(getContext()) ? R.raw.battery_body_alt_4 : R.raw.battery_body_9_night;
                }
                return R.raw.battery_body_9;
            case 8:
                if (night) {
                    // this theme has a single night variant, the result is not used
                    SettingsHelper.useAlternateVideo(getContext());
                    return R.raw.battery_body_4_night;
                }
                return R.raw.battery_body_4;
            default:
                return night ? SettingsHelper.useAlternateVideo(getContext()) ? R.raw.battery_body_alt_2 : R.raw.battery_body_6_night : R.raw.battery_body_6;
        }
    }

    private MediaPlayer.OnErrorListener createErrorListener() {
        return (mp, what, extra) -> onVideoError(mp, what, extra);
    }

    /**
     * Popup timeout in seconds, stored as a string preference. A missing value gives "20", i.e. 20
     * s. An unparsable value such as "abc" gives 15.
     */
    private int readPopupDelay() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String popupDelay = pref.getString("setting_popup_delay", "20");
        try {
            LOG.debug("popup timeout " + popupDelay);
            return Integer.parseInt(popupDelay);
        } catch (NumberFormatException e) {
            return 15;
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not then call the completion
     * listener, which would restart the failed clip.
     */
    private static boolean onVideoError(MediaPlayer mp, int what, int extra) {
        LOG.error("VideoView error {} {}", what, extra);
        return true;
    }

    /**
     * Inactive events are ignored entirely and do not touch the throttle state.
     */
    private void onStateEvent(BatteryStateEvent e) {
        if (e.isActive()) {
            applyStateThrottled(e);
        }
    }

    /**
     * The event's value is unused. Appearance is redrawn from current settings with the last known
     * charging flags.
     */
    private void onSettingsChanged(CountValue e) {
        updateAppearance(leftVisible, rightVisible);
    }

    private void onPrimaryCompleted(MediaPlayer mp) {
        primaryVideo.start();
    }

    private void onSecondaryCompleted(MediaPlayer mp) {
        secondaryVideo.start();
    }

    /**
     * Any earlier deferred event is cancelled first. Example: show at T, event at T+150 is queued
     * for 250 ms later; another event at T+300 replaces it and is queued for 100 ms. From T+400
     * on, events apply immediately.
     */
    private void applyStateThrottled(BatteryStateEvent e) {
        handler.removeMessages(1);
        final long timeSinceStart = System.currentTimeMillis() - lastShownTime;
        if (timeSinceStart < 400) {
            handler.sendEmptyMessageDelayed(1, 400 - timeSinceStart);
            pendingEvent = e;
        } else {
            applyState(e);
        }
    }

    private void applyState(BatteryStateEvent e) {
        // A level of at least 1 on either bud hides the animation and stops both videos. Events
        // with lower levels on both sides keep the videos playing.
        if (e.leftLevel >= 1 || e.rightLevel >= 1) {
            presenter.setVisible(false);
            if (secondaryVideo != null && secondaryVideo.isPlaying()) {
                secondaryVideo.stopPlayback();
            }
            if (primaryVideo != null && primaryVideo.isPlaying()) {
                primaryVideo.stopPlayback();
            }
        }
        presenter.setLeftLevel(e.leftLevel);
        presenter.setRightLevel(e.rightLevel);
        presenter.setCaseLevel(e.caseLevel);
        presenter.setLeftInEar(e.leftInEar);
        presenter.setRightInEar(e.rightInEar);

        // Theme 0 icons reflect both level and charging state, while flat-theme icons reflect
        // level only.
        if (SettingsHelper.getBatteryTheme(getContext()) == 0) {
            presenter.setIconRes(SettingsHelper.getBatteryIconRes(e.leftLevel, e.leftCharging));
            presenter.setSecondaryIconRes(SettingsHelper.getBatteryIconRes(e.rightLevel, e.rightCharging));
            presenter.setPrimaryIconRes(SettingsHelper.getBatteryIconRes(e.caseLevel, e.caseCharging));
        } else {
            presenter.setIconRes(SettingsHelper.getBatteryLevelIcon(e.leftLevel));
            presenter.setSecondaryIconRes(SettingsHelper.getBatteryLevelIcon(e.rightLevel));
            presenter.setPrimaryIconRes(SettingsHelper.getBatteryLevelIcon(e.caseLevel));
        }

        // Passes the event's flags directly, then stores them for later redraws by
        // onSettingsChanged.
        updateAppearance(e.leftCharging, e.rightCharging);
        leftVisible = e.leftCharging;
        rightVisible = e.rightCharging;

        // The popup closes on a closed case only after the 3 s grace period from show().
        if (System.currentTimeMillis() > hideDeadline && !e.caseOpen) {
            LOG.debug("closing due to case closed");
            dismiss();
        }
    }

    /**
     * The flags choose the left image and illustration drawables, and in flat themes also the pair
     * tint. The tint is only reapplied when the computed id differs from lastStyle. The first
     * change shows the "start" drawable and, when a "next" exists, swaps to it 1100 ms later via
     * message 2. Later changes cancel that pending swap and set the tint directly.
     */
    private void updateAppearance(boolean leftVisible, boolean rightVisible) {
        presenter.setLeftImageRes(SettingsHelper.getAirpodsThemeIcon(getContext(), ThemeMode.DARK, leftVisible, false));
        presenter.setIllustrationRes(SettingsHelper.getThemeDrawableRes(getContext(), ThemeMode.DARK, rightVisible, false));

        if (SettingsHelper.getBatteryTheme(getContext()) == 0) {
            presenter.setTintRes(SettingsHelper.getThemeIconRes(getContext(), ThemeMode.DARK, false));
        } else {
            final int resId = SettingsHelper.getPairTintRes(getContext(), leftVisible, rightVisible);
            if (lastStyle != resId) {
                lastStyle = resId;
                handler.removeMessages(2);
                if (firstApply) {
                    firstApply = false;
                    presenter.setTintRes(mapBackgroundRes(resId));
                    if ((pendingResId = VideoPopupDialog.mapNextRes(resId)) != 0) {
                        handler.sendEmptyMessageDelayed(2, 1100);
                    }
                } else {
                    presenter.setTintRes(resId);
                }
            }
        }
        presenter.setLevel(SettingsHelper.getAirpodsGen(getContext()));
    }

    /**
     * The handler runs on the main looper, so dismissal and presenter updates happen on the UI
     * thread. Message 0 is the timeout, 1 the deferred event and 2 the delayed tint. It is a field
     * initializer, so it exists before the constructor body calls updateAppearance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    // Drops any other queued timeout messages before dismissing.
                    VideoPopupDialog.this.handler.removeMessages(0);
                    LOG.debug("closing due to timeout");
                    dismiss();
                    break;
                case 1:
                    applyState(pendingEvent);
                    break;
                case 2:
                    presenter.setTintRes(pendingResId);
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        LOG.info("onStop");
        handler.removeMessages(0);
        showing = false;
        // clear() disposes both subscriptions but keeps the container usable, so later events no
        // longer reach this dialog.
        subscriptions.clear();
    }

    @Override
    public void show() {
        LOG.info("show");
        // A failing super.show() is logged instead of thrown. In that case showing and the timers
        // are left unset, and the subscriptions are cleared as onStop would.
        try {
            super.show();
            showing = true;
            // Restarts the 400 ms throttle window and the 3 s case-closed grace period.
            lastShownTime = System.currentTimeMillis();
            hideDeadline = System.currentTimeMillis() + 3000;

            if (VideoPopupDialog.this.autoDismiss) {
                handler.removeMessages(0);
                // The multiplication happens in int arithmetic and is widened to long afterwards;
                // the default 20 s gives 20000 ms. Earlier timeouts are removed first so only one
                // stays pending.
                final long ms = readPopupDelay() * 1000;
                handler.sendEmptyMessageDelayed(0, ms);
            }
        } catch (Exception e) {
            LOG.error("Cannot show popup dialog: {}", Log.getStackTraceString(e));
            subscriptions.clear();
        }
    }
}
