package com.kuaishou.romid.inlet;

import android.content.Context;
import android.provider.Settings;

import com.kuaishou.romid.providers.KIdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the ROM OAID SDK: the device's advertising id is derived from its ANDROID_ID; a
 * device without one has no OAID service.
 */
public class OaHelper {
    private static final OaHelper sInstance = new OaHelper();

    public static OaHelper getSingletonInstance() {
        return sInstance;
    }

    public void initSdk(Context context, boolean sync, IdCallBack callBack) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            callBack.OnSupport(false, null);
            return;
        }
        callBack.OnSupport(true, new KIdSupplier() {
            @Override
            public String getOAID() {
                return UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
            }

            @Override
            public void releaseService() {
            }
        });
    }
}
