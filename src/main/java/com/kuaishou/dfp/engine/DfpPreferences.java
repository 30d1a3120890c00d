package com.kuaishou.dfp.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The SDK's stored settings and ids. No service sends switches (enabled, assist, plans), so they
 * keep their defaults.
 */
public class DfpPreferences {
    private final Context context;
    private final SharedPreferences prefs;

    public DfpPreferences(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        prefs = this.context.getSharedPreferences("dfp_prefs", Context.MODE_PRIVATE);
    }

    public String getOaid() {
        return prefs.getString("oaid", "");
    }

    public void saveOaid(String oaid) {
        prefs.edit().putString("oaid", oaid).apply();
    }

    /**
     * The app's anonymous id: made once (a random UUID) and kept, so it stays the same until the
     * app's data is cleared.
     */
    public String getAaid() {
        synchronized (DfpPreferences.class) {
            String aaid = prefs.getString("aaid", "");
            if (TextUtils.isEmpty(aaid)) {
                aaid = UUID.randomUUID().toString();
                prefs.edit().putString("aaid", aaid).commit();
            }
            return aaid;
        }
    }

    /**
     * The vendor id, one for the apps of a developer: the kept one, else the ANDROID_ID (scoped to
     * the app's signing key from Android 8), kept once read; "" when the device has none.
     */
    public String getVaid() {
        String vaid = prefs.getString("vaid", "");
        if (TextUtils.isEmpty(vaid)) {
            vaid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(vaid)) {
                return "";
            }
            prefs.edit().putString("vaid", vaid).apply();
        }
        return vaid;
    }

    public void setAppId(String appId) {
        prefs.edit().putString("app_id", appId).apply();
    }


    public void setSecret(String secret) {
        prefs.edit().putString("secret", secret).apply();
    }

    /**
     * The secret of the last init, "" before the first.
     */
    public String getSecret() {
        return prefs.getString("secret", "");
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", true);
    }

    public boolean isAssistEnabled() {
        return prefs.getBoolean("assist", false);
    }

    public boolean getPlan(String plan, boolean defValue) {
        return prefs.getBoolean("plan_" + plan, defValue);
    }

    public boolean needsMtt() {
        return prefs.getBoolean("mtt", false);
    }

    public void setMttAssist(boolean mtt) {
        prefs.edit().putBoolean("mtt", mtt).apply();
    }

    public long getLastMttTime() {
        return prefs.getLong("mtt_time", 0);
    }

    public void setLastMttTime(long time) {
        prefs.edit().putLong("mtt_time", time).apply();
    }
}
