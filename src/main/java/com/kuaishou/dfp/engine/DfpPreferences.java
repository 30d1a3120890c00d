package com.kuaishou.dfp.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings and ids. The server's switches (enabled, assist, plans) arrive with
 * the EGID reply.
 */
public class DfpPreferences {
    private final SharedPreferences prefs;

    public DfpPreferences(Context context) {
        prefs = context.getSharedPreferences("dfp_prefs", Context.MODE_PRIVATE);
    }

    public String getOaid() {
        return prefs.getString("oaid", "");
    }

    public void saveOaid(String oaid) {
        prefs.edit().putString("oaid", oaid).apply();
    }

    public String getAaid() {
        return prefs.getString("aaid", "");
    }

    public String getVaid() {
        return prefs.getString("vaid", "");
    }

    public void setAppId(String appId) {
        prefs.edit().putString("app_id", appId).apply();
    }

    public String getLastAppId() {
        return prefs.getString("app_id", "");
    }

    public void setSecret(String secret) {
        prefs.edit().putString("secret", secret).apply();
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

    /**
     * Stores the switches of a server reply.
     */
    public void saveSwitches(boolean enabled, boolean assist, boolean mtt) {
        prefs.edit().putBoolean("enabled", enabled).putBoolean("assist", assist).putBoolean("mtt", mtt).apply();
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
