/*
 * Hosts an Egret native runtime that loads the H5 game page and bridges it to the AllIn SDK and
 * its ad API. onCreate configures the runtime and registers the JS-callable interfaces. It then
 * either loads the page or shows a splash image and polls for network every 1500 ms, while SDK
 * init runs in parallel either way. JS asks for device info, login data, reward videos, banners
 * and vibration through named interfaces, and answers go back through callExternalInterface
 * ("initDeviceInfo", "loginToJS", "afterWatchAd"). The splash overlay stays up until JS calls
 * SDKStopSplash.
 */
package com.my.sytem;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADSceneListener;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";
    private EgretNativeAndroid nativeAndroid;
    /**
     * Set by the banner listener's onAdLoad; once non-null, showBanner and closeBanner only toggle
     * its visibility instead of requesting a new ad.
     */
    private ADHandler mBannerAd;
    /**
     * Stays empty until SDK init succeeds, and sendJsLogin treats the empty value as not ready.
     */
    private String loginParams = "";
    /**
     * Becomes true when JS calls SDKLoginNative; the other half of the login handshake.
     */
    private boolean jsReady = false;
    private String channel = "";
    /**
     * mHandler and mRunnable are non-null only while waiting for network, which onPause and
     * onResume use to decide whether to stop or restart polling.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * params and image describe the splash overlay; image is null when no overlay has been created
     * or it was detached.
     */
    private ActionBar.LayoutParams params;
    private ImageView image;

    /**
     * The reward and banner names equal the slot names given in AdUtil.setDefaultAd; the splash
     * position has no default slot there.
     */
    private String rewardPosition = "sytem710";
    private String bannerPosition = "banner";
    private String splashPosition = "kaiping";
    private String videoPos = "";

    // 到H5外链pfName
    private String pfName = "KSBanner";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameUtil.setScreenLight(this);
        nativeAndroid = new EgretNativeAndroid(this);
        // On failure onCreate returns before interfaces or SDK init are set up, so the activity
        // has no content view.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = false;
        nativeAndroid.config.useCutout = false;
        // Interfaces are registered here, before enterGame loads the page.
        setExternalInterfaces();


        // With network the page loads at once; without it, only the splash overlay is shown and
        // polling starts.
        if (NetworkUtil.hasNetwork(getApplicationContext())) {
            enterGame();
        } else {
            startSplash();
            Toast.makeText(this, "没有可用的网络", Toast.LENGTH_LONG).show();
            // 循环检测网络是否恢复
            mHandler = new Handler();
            mRunnable = new Runnable() {
                public void run() {
                    // On recovery the game is entered and the handler and runnable are cleared,
                    // which also stops onResume from restarting polling; otherwise the runnable
                    // reschedules itself 1500 ms later.
                    if (NetworkUtil.hasNetwork(getApplicationContext())) {
                        Toast.makeText(MainActivity.this, "网络恢复，正在进入游戏", Toast.LENGTH_LONG).show();
                        enterGame();
                        mHandler.removeCallbacks(mRunnable);
                        mHandler = null;
                        mRunnable = null;
                    } else {
                        mHandler.postDelayed(mRunnable, 1500);
                    }
                }
            };
            mHandler.postDelayed(mRunnable, 1500);
        }

        // SDK init runs whether or not the page was loaded; its success callback and the JS login
        // call can come in either order.
        initSDK();
    }

    /**
     * Loads the page with pfName as the pf query value; if initialize fails, no content view is
     * set. setContentView replaces earlier views, so startSplash then lays a fresh overlay over
     * the game view.
     */
    public void enterGame() {
        //这里设置的是H5外链，可以直接在这里替换url，也可以通过pfName想一个办法设置
        if (!nativeAndroid.initialize("https://res.game-studio.example/emo2_ks/index.html?pf=" + pfName)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }
        setContentView(nativeAndroid.getRootFrameLayout());
        startSplash();
    }

    /**
     * Forwarded so the SDK sees activity results; the same pattern holds for intents, restart,
     * configuration and permission results below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AllInSDKClient.onActivityResult(this, requestCode, resultCode, intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AllInSDKClient.onNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling is stopped while paused so no network checks or game entry happen in the
        // background.
        nativeAndroid.pause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
        // onPause 停掉的网络检测在这里重新开始
        if (mHandler != null) {
            // Removing first keeps a single queued check even if one is still pending.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1500);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AllInSDKClient.onRestart(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AllInSDKClient.onConfigurationChanged(this, newConfig);
    }

    // 回退键逻辑
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key acts, by showing a confirm dialog; every key, back included, returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("提示");
            alertDialogBuilder.setMessage("你确定退出游戏吗？");
            alertDialogBuilder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            // exitApp is called, then the activity is finished and the process
                            // ended with System.exit(0) straight away, without waiting for the
                            // listener.
                            AllInSDKClient.exitApp(new AllInExitListener() {
                                @Override
                                public void onExit(int code) {
                                    //玩家点击退出界面的确定按钮
                                    if (code == 4001) {
                                        Log.d(TAG, "EXIT_CONFIRM");
                                    }
                                }
                            });
                            MainActivity.this.finish();
                            Log.d(TAG, "MainActivity finish");
                            System.exit(0);
                            Log.d(TAG, "System exit");
                        }
                    });
            alertDialogBuilder.setNeutralButton("取消",
                    new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialogBuilder.show();
        }
        return false;
    }

    /**
     * 设置页面上得JavaScript调用适配器
     */
    private void setExternalInterfaces() {
        //JS调用这个方法，获取设备信息
        nativeAndroid.setExternalInterface("SDKInitNative", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                Log.d(TAG, "Native get SDKInitNative: " + message);
                // 发送设备屏幕信息
                sendNativeDevice();
            }
        });
        // JS调，隐藏Splash
        nativeAndroid.setExternalInterface("SDKStopSplash", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                Log.d(TAG, "Native get SDKStopSplash: " + message);
                stopSplash();
            }
        });
        //JS调用这个方法时，开始传递参数
        nativeAndroid.setExternalInterface("SDKLoginNative", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                Log.d(TAG, "Native get SDKLoginNative: " + message);
                // The flag is set first, so if SDK init already succeeded the login is sent now;
                // otherwise onSuccess sends it later.
                jsReady = true;
                sendJsLogin();
            }
        });
        //JS调用这个方法，上报视频按钮展示
        nativeAndroid.setExternalInterface("SDKAdButtonShow", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                Log.d(TAG, "Native get SDKAdButtonShow: " + message);
                // The message is the in-game place name forwarded to reportADButtonShow.
                reportAdBtnShow(message);
            }
        });
        //JS调用这个方法，显示视频
        nativeAndroid.setExternalInterface("SDKWatchVideo", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                Log.d(TAG, "Native get SDKWatchVideo: " + message);
                // The message is used as the ad place when showing the reward video.
                playVideoAd(message);

            }
        });
        //JS调用这个方法，震动0/停止震动，1/震动
        nativeAndroid.setExternalInterface("SDKCallVibrator", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                Log.d(TAG, "Native get SDKCallVibrator: " + message);
                playVibrator(message);

            }
        });

        // Banner interfaces exist only when pfName equals "KSBanner" ignoring case, which holds
        // for the current value.
        if (pfName.equalsIgnoreCase("KSBanner")) {
            //JS调用这个方法，显示Banner
            nativeAndroid.setExternalInterface("SDKShowBanner", new INativePlayer.INativeInterface() {
                public void callback(String message) {
                    Log.d(TAG, "Native get SDKShowBanner: " + message);
                    showBanner(message);
                }
            });

            // 关闭banner
            nativeAndroid.setExternalInterface("SDKCloseBanner", new INativePlayer.INativeInterface() {
                public void callback(String message) {
                    Log.d(TAG, "Native get SDKCloseBanner: " + message);
                    closeBanner(message);
                }
            });
        }
    }

    /**
     * Called from both the SDK success callback and the JS login callback; only the call that
     * finds both jsReady set and loginParams filled sends "loginToJS".
     */
    private void sendJsLogin() {
        if (jsReady && loginParams != "") {
            Log.d(TAG, "loginParams:" + loginParams);
            nativeAndroid.callExternalInterface("loginToJS", loginParams);
            reportPhone();
        }
    }


    private void initSDK() {
        // The request code array is passed to init unchanged.
        int[] requestCode = {1};

        String appName = getResources().getString(R.string.app_name);

        AllInSDKClient.init(true, new AllInInitListener() {
            @Override
            public void onSuccess(String result) {
                // The login string is channel, "_", device id, then a literal "3". For example,
                // channel "ks" and device id "abc1" give "ks_abc13". Ads are then configured and
                // the splash-ad decision is made.
                channel = AllInSDKClient.getChannel();
                String market = GlobalData.getPublishAppMarket();

                loginParams = channel + "_" + DataUtil.getDeviceId() + "3";

                sendJsLogin();
                initAdParam();
                playSplash();
                Log.d(TAG, "AllInSDK初始化成功 channel:" + channel + " market:" + market);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "init onError code:" + errorCode + ", msg:" + errorMsg);
            }

        }, appName, requestCode);
    }

    /**
     * The default config is applied first, then positions with types 4, 3 and 0 are registered,
     * and ADApi.init runs last; types 3 and 0 match the slot types in AdUtil.
     */
    private void initAdParam() {
        //设置默认配置
        AdUtil.setDefaultAd();

        //设置开屏广告位
        ADApi.getApi().registerPosition(splashPosition, 4);

        //设置激励广告位
        ADApi.getApi().registerPosition(rewardPosition, 3);

        //设置banner广告位
        ADApi.getApi().registerPosition(bannerPosition, 0);

        //初始化广告
        ADApi.getApi().init(this);
    }

    /**
     * 第一次打开时不播放开屏广告，之后每次打开都播放
     */
    private void playSplash() {
        // The key "emo2_splash" in the "share" file defaults to true, so a missing key counts as a
        // first launch. commit writes synchronously, so the next launch reads false and shows the
        // splash ad.
        SharedPreferences sp = this.getSharedPreferences("share", MODE_PRIVATE);
        boolean isFirst = sp.getBoolean("emo2_splash", true);
        SharedPreferences.Editor editor = sp.edit();
        if (isFirst) {
            editor.putBoolean("emo2_splash", false);
            editor.commit();
            Log.d(TAG, "第一次打开APP");
        } else {
            //非第一次播放广告
            ADApi.getApi().showAD(splashPosition, splashAdListener);
        }
    }

    /**
     * Only logs each splash ad event; nothing is sent to JS.
     */
    private OnADSceneListener splashAdListener = new OnADSceneListener() {

        @Override
        public void onAdReward(String tag, String adId, int code, String msg) {
            Log.e(TAG, "Splash onAdReward channel:" + tag + " slotId:" + adId + " code:" + code + " msg:" + msg);
        }

        @Override
        public void onAdCompletion(String tag, int code, String msg) {
            Log.e(TAG, "Splash onAdCompletion channel:" + tag + " code:" + code + " msg:" + msg);
        }

        @Override
        public void onAdLoad(String tag, String adId, int code, String msg, ADHandler handler) {
            Log.e(TAG, "Splash onAdLoad channel:" + tag + " slotId:" + adId + " code:" + code + " msg:" + msg);
        }

        @Override
        public void onAdShow(String tag, String adId) {
            Log.e(TAG, "Splash onAdShow channel:" + tag + " slotId:" + adId);
        }

        @Override
        public void onAdClick(String tag, String adId) {
            Log.e(TAG, "Splash onAdClick channel:" + tag + " slotId:" + adId);
        }

        @Override
        public void onAdClose(String tag, String adId) {
            Log.e(TAG, "Splash onAdClose channel:" + tag + " slotId:" + adId);
        }
    };

    /**
     * The place argument is used only when no banner has loaded yet; an already loaded banner is
     * just unhidden wherever it was.
     */
    private void showBanner(String place) {
        if (mBannerAd != null) {
            mBannerAd.setHidden(false);
        } else {
            //显示广告，第二个参数是指定广告位置
            ADApi.getApi().showAD(bannerPosition, place, bannerAdListener);
        }
    }

    /**
     * Before onAdLoad has supplied a handler this does nothing, and a later onAdLoad unhides the
     * banner anyway.
     */
    private void closeBanner(String place) {
        if (mBannerAd != null) {
            mBannerAd.setHidden(true);
        }
    }

    // 从主线程播放广告
    private void playVideoAd(final String type) {
        videoPos = type;
        // Posting to the main looper makes showAD run on the UI thread, whichever thread delivered
        // the JS callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadRewardVideo(type);
            }
        });
    }

    /**
     * 从主线程播放广告
     *
     * @param place
     */
    private void loadRewardVideo(final String place) {
        ADApi.getApi().showAD(rewardPosition, place, rewardListener);
    }

    /***
     * 上报广告按钮展示，第二个参数是指定广告位置
     * @param posName
     */
    private void reportAdBtnShow(String posName) {
        Log.d(TAG, "reportAdBtnShow:" + posName);
        // Type 3 matches the type used when registering the reward position.
        ADApi.getApi().reportADButtonShow(3, posName,rewardPosition);
    }

    /**
     * Logs every event; onAdLoad keeps the handler and makes a hidden banner visible.
     */
    private OnADSceneListener bannerAdListener = new OnADSceneListener() {

        private String slotId = "";

        @Override
        public void onAdReward(String tag, String adId, int code, String msg) {
            Log.e(TAG, "Banner onAdReward channel:" + tag + " slotId:" + adId + " code:" + code + " msg:" + msg);
        }

        @Override
        public void onAdCompletion(String tag, int code, String msg) {
            Log.e(TAG, "Banner onAdCompletion channel:" + tag + " code:" + code + " msg:" + msg);
        }

        @Override
        public void onAdLoad(String tag, String adId, int code, String msg, ADHandler handler) {
            Log.e(TAG, "Banner onAdLoad channel:" + tag + " slotId:" + adId + " code:" + code + " msg:" + msg);
            // Assigned before the null check, so a null handler clears mBannerAd and the next
            // showBanner requests a new ad.
            mBannerAd = handler;
            if (handler == null) {
                Log.e(TAG, "ADHandler is null");
            } else {
                if (handler.isHidden()) {
                    handler.setHidden(false);
                }
            }
        }

        @Override
        public void onAdShow(String tag, String adId) {
            Log.e(TAG, "Banner onAdShow channel:" + tag + " slotId:" + adId);
        }

        @Override
        public void onAdClick(String tag, String adId) {
            Log.e(TAG, "Banner onAdClick channel:" + tag + " slotId:" + adId);
        }

        @Override
        public void onAdClose(String tag, String adId) {
            Log.e(TAG, "Banner onAdClose channel:" + tag + " slotId:" + adId);
        }
    };

    /**
     * Tracks one reward video at a time. onAdLoad resets rewarded, onAdReward sets it, and
     * onAdClose reports it. For example, a load with code 0, then a reward with code 0, then close
     * sends "0", while closing without a reward sends "1". A non-zero load or completion code
     * sends "1" at once.
     */
    private OnADSceneListener rewardListener = new OnADSceneListener() {

        private String slotId = "";
        // 本次广告是否拿到了奖励
        private boolean rewarded = false;

        @Override
        public void onAdReward(String tag, String adId, int code, String msg) {
            Log.e(TAG, "onAdReward channel:" + tag + " slotId:" + adId + " code:" + code + " msg:" + msg);
            // Any non-zero reward code counts as no reward.
            rewarded = code == 0;
        }

        @Override
        public void onAdCompletion(String tag, int code, String msg) {
            Log.e(TAG, "onAdCompletion channel:" + tag + " code:" + code + " msg:" + msg);
            if (code != 0) {
                sendVideoResult(false);
            }
        }

        @Override
        public void onAdLoad(String tag, String adId, int code, String msg, ADHandler handler) {
            slotId = adId;
            rewarded = false;
            Log.e(TAG, "onAdLoad channel:" + tag + " slotId:" + adId + " code:" + code + " msg:" + msg);
            if (code != 0) {
                sendVideoResult(false);
            }
        }

        @Override
        public void onAdShow(String tag, String adId) {
            Log.e(TAG, "onAdShow channel:" + tag + " slotId:" + adId);
        }

        @Override
        public void onAdClick(String tag, String adId) {
            Log.e(TAG, "onAdClick channel:" + tag + " slotId:" + adId);
        }

        @Override
        public void onAdClose(String tag, String adId) {
            Log.e(TAG, "onAdClose channel:" + tag + " slotId:" + adId);
            // 关闭时拿到了奖励才发"0"，否则发"1"
            sendVideoResult(rewarded);
            Log.d(TAG, "reportAdRewardComplete:" + slotId);
            // Reported on every close, whether or not a reward was granted.
            ADApi.getApi().reportAdRewardComplete();
        }
    };

    /**
     * 把看广告的结果发给JS，"0"成功，"1"失败
     *
     * @param isEnable
     */
    public void sendVideoResult(boolean isEnable) {
        nativeAndroid.callExternalInterface("afterWatchAd", isEnable ? "0" : "1");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AllInSDKClient.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 调用硬件震动
     */
    private void playVibrator(String message) {
        //获得系统震动服务
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Only "1", ignoring case, starts vibration; any other message, "0" included, cancels it.
        if (message.equalsIgnoreCase("1")) {
            //第一个｛｝里面是节奏数组， 第二个参数是重复次数，-1为不重复，非-1为从pattern的指定下标开始重复
            long[] pattern = {500, 1000, 500, 1000};
            // With repeat index 0 the pattern loops from its start: off 500 ms, on 1000 ms, off
            // 500 ms, on 1000 ms. It keeps looping until a later cancel.
            vibrator.vibrate(pattern, 0);
        } else {
            //停止震动
            vibrator.cancel();
        }

    }

    /**
     * 发送JS需要的屏幕宽高和状态栏高度
     */
    private void sendNativeDevice() {
        // Sends screen width, height and status bar height joined by "_", for example
        // "1080_2160_72".
        WindowManager windowmanager = this.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowmanager.getDefaultDisplay().getMetrics(metrics);
        int navigationHeight = GameUtil.getNavigationBarHeight(this);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int statusbarHeight = GameUtil.getStatusBarHeight(this);
        String systeminfo = width + "_" + height + "_" + statusbarHeight;
        Log.d(TAG, "systeminfo:" + systeminfo);
        nativeAndroid.callExternalInterface("initDeviceInfo", systeminfo);

    }

    private void reportPhone() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * stopSplash runs first so at most one overlay is attached. The full-size, center-cropped
     * image is added over whatever content is current.
     */
    private void startSplash() {
        stopSplash();
        params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.splash);
        MainActivity.this.addContentView(image, params);
    }

    /**
     * Hides the overlay, then detaches it. The reference is cleared only when it had a parent, so
     * an overlay already dropped by setContentView stays referenced but GONE until startSplash
     * replaces it.
     */
    private void stopSplash() {
        if (image != null) {
            image.setVisibility(View.GONE);
            if (image.getParent() != null) {
                ((ViewGroup) image.getParent()).removeView(image);
                image = null;
            }
        }
    }
}
