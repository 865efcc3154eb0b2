/*
 * Shows earbud and case battery levels on a data-bound screen, with a banner ad for non-premium
 * users, and closes on a timer or when a report says the case is shut. While resumed, it
 * subscribes to the shared EventRelay and copies each BatteryStateEvent into the BatteryHelpState
 * view model. onCreate and onNewIntent post the timer message and restart a 3-second grace window;
 * onPause removes that message and disposes the subscription.
 */
package com.syterex.assistantTrigger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.databinding.DataBindingUtil;

import com.syterex.assistantTrigger.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.binding.BaseBinding;
import app.lookup.SettingsHelper;
import app.model.BatteryStateEvent;
import app.model.EventRelay;
import app.ui.BatteryHelpState;

import io.reactivex.rxjava3.disposables.Disposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatteryActivity extends Activity {
    private static final String TAG = BatteryActivity.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(BatteryActivity.class);

    private final EventRelay monitor = EventRelay.getInstance();
    private Disposable subscription;
    private BaseBinding binding;
    private BatteryHelpState state;
    private AdView adView;

    /**
     * Message 0 is posted with a delay by scheduleAutoClose and removed in onPause.
     */
    private final Handler handler = new AutoCloseHandler(this, Looper.getMainLooper());
    /**
     * Wall-clock milliseconds before which a case-closed report does not finish the activity; it
     * is first set in onCreate.
     */
    private long autoCloseDeadline;

    static String getTag() {
        return TAG;
    }

    /**
     * Receives each relayed event through the method reference from onResume. The left earbud sets
     * the main icon, the right the secondary and the case the primary. Example: with the deadline
     * at t=3000, a closed-case report at t=2000 is ignored and one at t=3500 calls finish.
     */
    @Keep
    public void onBatteryReported(BatteryStateEvent info) {
        state.setLeftLevel(info.leftLevel);
        state.setRightLevel(info.rightLevel);
        state.setCaseLevel(info.caseLevel);
        state.setLeftInEar(info.leftInEar);
        state.setRightInEar(info.rightInEar);

        state.setIconRes(SettingsHelper.getBatteryIconRes(info.leftLevel, info.leftCharging));
        state.setSecondaryIconRes(SettingsHelper.getBatteryIconRes(info.rightLevel, info.rightCharging));
        state.setPrimaryIconRes(SettingsHelper.getBatteryIconRes(info.caseLevel, info.caseCharging));

        // Close once the case is shut, but not during the grace period after opening
        if (System.currentTimeMillis() > this.autoCloseDeadline && !info.caseOpen) {
            LOG.info("closing due to case closed");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("onCreate");

        // レイアウト設定
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_battery);
        this.adView = (AdView) this.binding.getRoot().findViewById(R.id.adView);

        // データバインド用のデータを設定
        this.state = new BatteryHelpState(null);
        // Ads show unless the premium preference is true; a missing preference counts as false.
        boolean ads = !SettingsHelper.getBooleanPref(this, "PREF_KEY_PREMIUM", false);
        this.state.setShowAds(ads);
        this.binding.setViewModel(state);

        // 広告は無料の場合のみ処理
        if (ads) {
            // 広告を読み込む
            this.adView.setAdListener(new AdStatusListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }

        // 自動クローズの設定を行う
        scheduleAutoClose(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LOG.debug("onNewIntent");

        // 自動クローズの設定を行う
        scheduleAutoClose(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug("onPause");
        // Clears every queued message 0, so a timer posted more than once is fully cancelled;
        // onResume does not post it again.
        this.handler.removeMessages(0);
        this.overridePendingTransition(0, 0);
        if (this.subscription != null) {
            this.subscription.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug("onResume");
        // A fresh subscription on each resume replaces the one disposed in onPause.
        this.subscription = this.monitor.subscribe(this::onBatteryReported);
    }

    private void scheduleAutoClose(Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras, auto-close stays on; only a true noautoclose extra turns it off.
        boolean autoClose = extras != null ? !extras.getBoolean("noautoclose", false) : true;
        if (autoClose) {
            this.handler.sendEmptyMessageDelayed(0, 15000);
        }
        // Case-closed reports are ignored until this time
        this.autoCloseDeadline = System.currentTimeMillis() + 3000;
    }
}
