/*
 * Splash screen that may show a server-chosen opening advertisement before handing off to the main
 * screen. If privacy consent is already stored, onCreate requests the ad and reports the open
 * count right away; otherwise a consent dialog runs first, and only agreeing starts those
 * requests. The ad response goes to showAdvertisement, which loads the image and starts a skip
 * countdown. An empty or failed response, the end of the countdown, a skip tap or an ad tap all
 * lead to openMainAndFinish, which starts DaBaoActivity with a jump url and the measured startup
 * duration. Startup timing is read and reset through StartTimeUtils' static state.
 */
package com.telvafen.dabaoapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jiguang.api.utils.JCollectionAuth;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.telvafen.dabaoapp.base.BaseActivity;
import com.telvafen.dabaoapp.bean.OpenAppBean;
import com.telvafen.dabaoapp.bean.OpenAppBeans;

import app.config.ServerConfig;
import app.tracking.BehaviorTracker;
import app.common.core.ui.dialog.PrivacyDialog;
import app.common.core.utils.StartTimeUtils;
import app.common.core.utils.WindowUtils;
import app.util.ClickUtil;
import app.util.HttpClient;
import app.util.Log2;
import app.util.Prefs;
import app.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class AdvertisementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from the ad response; it reaches the main screen only when the ad image itself is
     * tapped.
     */
    public String jumpUrl;

    @BindView(R.id.scape_tv)
    public TextView scape_tv;//跳过
    @BindView(R.id.advertisement_iv)
    public ImageView advertisement_iv;//开屏广告
    public CountDownTimer countDownTimer;

    public PrivacyDialog privacyDialog;
    /**
     * onCreate fixes this to 12, which maps to apptype "4" and skips both status-bar styling
     * branches.
     */
    public int adType;

    /**
     * A millisecond timestamp from the first launch, stored under "openapp_pop" and sent with both
     * server requests.
     */
    public String openAppNum;
    public static long launchTime;
    /**
     * Sent to the main screen; it stays 0 unless onCreate finds a startup time inside its limits.
     */
    public long startDuration = 0;

    /**
     * 初始化启动时间统计
     */
    public final void initStartupTimes() {
        // A value of zero or less is stored as 0, so the duration check in onCreate treats the
        // cold start as missing.
        long coldStartTime = StartTimeUtils.getStartTime("cold_start");
        // 设置冷启动耗时
        if (coldStartTime > 0) {
            StartTimeUtils.coldStartTime = coldStartTime;
        } else {
            StartTimeUtils.coldStartTime = 0;
        }
        // 记录热启动开始时间
        StartTimeUtils.recordStart("hot_start");
    }

    /**
     * 从服务器获取广告
     */
    public final void requestOpenAppPop() {
        Map<String, String> map = new HashMap<>();
        map.put("openAppNumKey", openAppNum);
        // Examples: adType 2 or 7 sends "3" and 3 sends "2"; values such as 4 or 8 add no apptype
        // entry at all.
        if (adType == 0) {
            map.put("apptype", "0");
        } else if (adType == 1) {
            map.put("apptype", "1");
        } else if (adType == 2 || adType == 7) {
            map.put("apptype", "3");
        } else if (adType == 3) {
            map.put("apptype", "2");
        } else if (adType == 5 || adType == 6 || adType == 9 || adType == 10 || adType == 11 || adType == 12 || adType == 13 || adType == 14) {
            map.put("apptype", "4");
        }
        map.put("uid", Prefs.getInstance().getString("SP_KEY_UID"));
        map.put("token", Prefs.getInstance().getString("SP_KEY_TOKEN"));
        HttpClient.post(ServerConfig.apiUrl + "/index/openapp/pop", map, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // An answer that arrives after the user left this screen opens nothing.
                if (isFinishing()) return;
                Gson gson = new Gson();
                try {
                    OpenAppBean bean = gson.fromJson(result, OpenAppBean.class);
                    // A null, empty or unparsable response goes straight to the main screen, so
                    // the splash never waits for a timer that was not started.
                    if (bean == null || bean.getResponse() == null || bean.getResponse().size() <= 0) {
                        goToMain();
                        return;
                    }

                    OpenAppBeans beans = bean.getResponse().get(0);
                    if (beans == null) {
                        goToMain();
                        return;
                    }

                    showAdvertisement(beans);
                } catch (Exception e) {
                    e.printStackTrace();
                    goToMain();
                }
            }

            @Override
            public void onError(String msg) {
                if (isFinishing()) return;
                goToMain();
            }
        });
    }

    /**
     * 显示广告
     */
    public final void showAdvertisement(OpenAppBeans bean) {
        String url = bean.getAdvimg();
        if (url.startsWith("//")) {
            url = url.replaceFirst("//", "http://");
        }
        // GIFs are loaded as animations with the source data cached; other images show the app
        // logo while they load.
        if (url.endsWith(".gif")) {
            Glide.with(AdvertisementActivity.this)
                    .load(url)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)//缓存原始数据
                    .into(advertisement_iv);
        } else {
            Glide.with(AdvertisementActivity.this)
                    .load(url)
                    .placeholder(R.mipmap.icon_open_logo)
                    .into(advertisement_iv);
        }
        jumpUrl = bean.getJumpurl();
        scape_tv.setVisibility(View.VISIBLE);
        // A showtime of 3 gives 3050 ms: ticks arrive near 3050, 2050 and 1050 ms, so the label
        // reads 3, 2, 1, then onFinish opens the main screen.
        startCountDown(bean.getShowtime() * 1000L + 50L);
        advertisement_iv.setClickable(true);
    }

    /**
     * 开始倒计时
     */
    public final void startCountDown(long time) {
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is rounded to the nearest whole second, so 2050 ms is shown
                // as 2.
                scape_tv.setText("跳过  " + (Math.round((double) millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                goToMain();
            }
        }.start();
    }

    /**
     * 记录广告打开次数
     */
    public final void saveOpenAppNum() {
        // Both callbacks are empty, so a failed report does not change the launch flow.
        Map<String, String> map = new HashMap<>();
        map.put("openAppNumKey", openAppNum);
        map.put("uid", Prefs.getInstance().getString("SP_KEY_UID"));
        map.put("token", Prefs.getInstance().getString("SP_KEY_TOKEN"));
        HttpClient.post(ServerConfig.apiUrl + "/index/save/openappnum", map, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);

        // When the launcher icon starts this activity inside a task that already has other
        // activities, the activity closes at once instead of showing the splash again; the return
        // skips all setup below.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        Log2.log("AdvertisementActivity初始化");
        initStartupTimes();

        ButterKnife.bind(this);
        // The image stays unclickable until showAdvertisement runs, so a tap on the placeholder
        // logo cannot start navigation.
        advertisement_iv.setClickable(false);

        adType = 12;

        // The key is created once and reused on later launches.
        openAppNum = Prefs.getInstance().getString("openapp_pop");
        if (TextUtils.isEmpty(openAppNum)) {
            openAppNum = System.currentTimeMillis() + "";
            Prefs.getInstance().putString("openapp_pop", openAppNum);
        }
        if (adType == 2 || adType == 7) {
            // 设置透明状态栏
            WindowUtils.setTransparentStatusBar(this);
            // 设置浅色状态栏
            WindowUtils.setLightStatusBar(this);
        }

        Glide.with(this).load(R.mipmap.icon_open_logo).into(advertisement_iv);

        // An empty flag means consent was never given. Agreeing stores "1" and follows the same
        // path as the else branch. Rejecting clears the flag, turns off JCollectionAuth collection
        // and finishes without opening the main screen.
        if (StringUtil.isEmpty(Prefs.getInstance().getString("SP_KEY_SHOW_PRIVACY"))) {
            privacyDialog = new PrivacyDialog(this, 4, new PrivacyDialog.PrivacyListener() {
                @Override
                public void onAgree() {
                    launchTime = System.currentTimeMillis();
                    Prefs.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
                    BehaviorTracker.trackAppOpen();
                    requestOpenAppPop();
                    saveOpenAppNum();
                    BehaviorTracker.trackBehavior("点击同意协议", "点击", "同意协议统计", "用户协议弹窗");
                }

                @Override
                public void onReject() {
                    Prefs.getInstance().putString("SP_KEY_SHOW_PRIVACY", "");
                    JCollectionAuth.setAuth(AdvertisementActivity.this, false);
                    finish();
                    BehaviorTracker.trackBehavior("点击拒绝协议", "点击", "拒绝协议统计", "用户协议弹窗");
                }
            });
            privacyDialog.show();
            BehaviorTracker.trackBehavior("弹出协议弹窗", "弹出", "弹出协议弹窗时统计", "用户协议弹窗");
        } else {
            launchTime = System.currentTimeMillis();
            requestOpenAppPop();
            saveOpenAppNum();
        }
        startDuration = 0;
        long hotStartTime = StartTimeUtils.getStartTime("hot_start");
        long coldStartTime = StartTimeUtils.coldStartTime;
        // Cold and hot times are added: 1200 + 800 gives 2000 ms, which is under 50000, so it is
        // used and the counters are reset. A larger sum leaves startDuration at 0 and skips the
        // reset. With no cold time, a hot time under 30000 ms is used on its own.
        if (coldStartTime > 0 && hotStartTime > 0) {
            // 冷启动耗时 = coldStartTime + hotStartTime
            long coldStartDuration = coldStartTime + hotStartTime;
            if (coldStartDuration < 50000) {
                startDuration = coldStartDuration;
                Log2.log("App冷启动耗时:" + coldStartDuration);
                StartTimeUtils.reset();
            }
        } else if (hotStartTime > 0 && hotStartTime < 30000) {
            Log2.log("App热启动耗时:" + hotStartTime);
            startDuration = hotStartTime;
            StartTimeUtils.reset();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from calling goToMain after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
    }

    @Override
    @OnClick({R.id.advertisement_iv, R.id.scape_tv})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scape_tv:
                // Fast repeat taps are ignored. Cancelling and clearing the timer before
                // navigating keeps onFinish from opening the main screen a second time.
                if (ClickUtil.isFastClick()) return;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                goToMain();
                break;
            case R.id.advertisement_iv:
                if (ClickUtil.isFastClick()) return;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                // Only this path sends the ad's jump url; skipping sends an empty one.
                openMainAndFinish(jumpUrl);
                break;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log2.log("onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            // Applies the same status-bar styling as onCreate each time the window gains focus.
            if (adType == 2 || adType == 7) {
                // 设置透明状态栏
                WindowUtils.setTransparentStatusBar(this);
                // 设置浅色状态栏
                WindowUtils.setLightStatusBar(this);
            }
        }
    }

    /**
     * 跳转主界面
     */
    public final void goToMain() {
        // An empty jump url opens the main screen with no target.
        openMainAndFinish("");
    }

    /**
     * 打开主界面
     */
    public final void openMainAndFinish(String jumpUrl) {
        // finish() after the launch takes the splash off the back stack, so Back from the main
        // screen does not return here.
        DaBaoActivity.startActivityWithJump(AdvertisementActivity.this, jumpUrl, startDuration);
        finish();
    }

}
