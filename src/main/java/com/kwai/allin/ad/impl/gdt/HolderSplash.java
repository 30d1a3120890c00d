/*
 * Fetches a splash ad for one slot and turns the SDK's splash callbacks into calls on the cell's
 * listener. When an Activity is handed over, fetchSplashAD creates the SplashAD and only fetches
 * it; the ad is shown from onADLoaded into the base class container. Dismissal and a failed fetch
 * both end in next(). canStartActivity gates the start on the runtime permissions that
 * checkPermission collects.
 */
package com.kwai.allin.ad.impl.gdt;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.LifeUtil;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.holder.BaseHolderSplash;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class HolderSplash extends BaseHolderSplash {
    private SplashAD splashAD;
    private long fetchSplashADTime;
    private int minSplashTimeWhenNoAD = 2000;
    /**
     * The reporting callbacks read mCell when they fire and skip the listener call if it is null;
     * the first argument 4 and the channel name "gdt" are passed unchanged on each report.
     */
    private SplashADListener splashADListener = new SplashADListener() {
        @Override
        public void onADDismissed() {
            Log.i("SPLASH", "SplashADDismissed");
            if (mCell.listener != null) {
                mCell.listener.onAdDidClose(4, mCell.callFrom, "gdt", mCell.slotId);
            }
            next();
        }

        @Override
        public void onADPresent() {
            Log.i("SPLASH", "SplashADPresent");
        }

        @Override
        public void onADClicked() {
            // getExt may return null, in which case an empty string is logged in place of the
            // click URL.
            Log.i("SPLASH", "SplashADClicked clickUrl: " + (splashAD.getExt() != null ? splashAD.getExt().get("clickUrl") : ""));
            //点击回调
            if (mCell.listener != null) {
                mCell.listener.onAdDidClick(4, mCell.callFrom, "gdt", mCell.slotId);
            }
        }

        @Override
        public void onADTick(long millisUntilFinished) {
            Log.i("SPLASH", "SplashADTick " + millisUntilFinished + "ms");
        }

        @Override
        public void onADExposure() {
            Log.i("SPLASH", "SplashADExposure");
            if (mCell.listener != null) {
                mCell.listener.onAdDidShow(4, mCell.callFrom, "gdt", mCell.slotId);
            }
        }

        @Override
        public void onADLoaded(long expireTimestamp) {
            Log.i("SPLASH", "onADLoaded");
            if (mCell.listener != null) {
                mCell.listener.onAdDidLoad(4, mCell.callFrom, "gdt", mCell.slotId,
                        0, "success", null);
            }
            // fetchAdOnly does not display the ad, so this is where it is shown, right after
            // success (code 0) is reported.
            splashAD.showAd(getContainer());
        }

        @Override
        public void onNoAD(AdError error) {
            // For error code 1 and message "x" this builds "Code=1,Msg=x", which is both logged
            // and sent as the load-error message.
            String msg = String.format("Code=%d,Msg=%s", error.getErrorCode(), error.getErrorMsg());
            Log.i("SPLASH", msg);
            if (mCell.listener != null) {
                mCell.listener.onAdDidLoad(4, mCell.callFrom, "gdt",
                        mCell.slotId, ADCode.LOAD_ERROR, msg, null);
            }
            next();
        }
    };

    public HolderSplash(ADCell cell, String appId) {
        super(cell, appId);
    }

    @Override
    protected void onActivityCreate(Activity activity) {
        fetchSplashAD(activity);
    }

    /**
     * 已经具备拉取权限，或者不需要
     */
    @Override
    protected boolean canStartActivity() {
        // Location is treated as optional: it is removed from the missing list before the check.
        // If only ACCESS_FINE_LOCATION is missing, the list ends empty and this returns true. If
        // WRITE_EXTERNAL_STORAGE is missing, one entry stays and it returns false.
        // requestPermission is true when location was among the missing ones.
        ArrayList<String> lackedPermissions = new ArrayList<>();
        //原生模块的权限获取
        checkPermission(lackedPermissions);
        boolean requestPermission = lackedPermissions.remove("android.permission.ACCESS_FINE_LOCATION");
        if (lackedPermissions.size() > 0) {
            // 存在未允许的权限
            Log.d("splash", "permission is not ready" + lackedPermissions.toString());
            return false;
        }
        Log.d("splash", "permission is ready and has Location:" + requestPermission);
        return true;
    }

    /**
     * 拉取开屏广告，拉取成功后在回调中展示。
     *
     * @param activity 展示广告的activity
     */
    private void fetchSplashAD(Activity activity) {
        fetchSplashADTime = System.currentTimeMillis();
        // The callbacks read this field, and it is assigned before fetchAdOnly starts the load.
        splashAD = new SplashAD(activity, getAppId(), getSlotId(), splashADListener);
        splashAD.fetchAdOnly();
    }

    // 收集尚未授予的权限
    private static void checkPermission(List<String> lackedPermission) {
        // Each check runs against the application context from LifeUtil in a fixed order, so
        // missing permissions are appended in that order; Context.checkSelfPermission needs API
        // level 23 or higher.
        if (LifeUtil.getInstance().getAppContext().checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add("android.permission.READ_PHONE_STATE");
        }
        if (LifeUtil.getInstance().getAppContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if (LifeUtil.getInstance().getAppContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (LifeUtil.getInstance().getAppContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }
}
