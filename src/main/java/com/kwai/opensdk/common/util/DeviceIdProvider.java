/*
 * Resolves a device identifier once per process and keeps it in a static cache. Sources are tried
 * in a fixed order: the account store, an id file in a hidden external-storage folder, another
 * installed app's content provider, the secure Android id, and finally a random value. The first
 * source that yields a non-empty id wins, and that id is written to the stores checked before it,
 * so later cold starts stop earlier. isValidId and the hex pattern filter the Android id, while
 * generateFallbackId and randomLong build the last-resort value.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

public final class DeviceIdProvider {
    /**
     * Process-wide result of getDeviceId; once non-null it is returned without touching any store.
     * Each lookup step overwrites it, so it can hold null or empty between attempts.
     */
    private static String cachedId = null;

    /**
     * Exactly sixteen hex characters, anchored at both ends, so find() acts as a full match. For
     * example "0123456789abcdef" passes, while a 15 or 17 character string fails.
     */
    private final static Pattern idPattern = Pattern.compile("^[0-9a-fA-F]{16}$");

    private final static String storageDir;

    static{
        // Computed once at class load, so it reflects the external storage path at that moment.
        storageDir = Environment.getExternalStorageDirectory() + "/" + ".AllInSdk/";
    }

    public static String getDeviceId(Context context){
        if (cachedId != null) {
            return cachedId;
        }

        cachedId = AccountStore.readDeviceId(context);
        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        // A file hit is copied into the account store so the next cold start resolves at the first
        // step.
        cachedId = IdFileStore.readId(context, storageDir);
        if (!TextUtils.isEmpty(cachedId)) {
            AccountStore.saveDeviceId(context, cachedId);
            return cachedId;
        }

        // did exposed by the installed app's content provider
        cachedId = readDidFromProvider(context);
        if (!TextUtils.isEmpty(cachedId)) {
            IdFileStore.writeId(context, storageDir, cachedId);
            AccountStore.saveDeviceId(context, cachedId);
            return cachedId;
        }

        cachedId = readAndroidId(context);
        if (!TextUtils.isEmpty(cachedId)) {
            IdFileStore.writeId(context, storageDir, cachedId);
            AccountStore.saveDeviceId(context, cachedId);
            return cachedId;
        }

        // generateFallbackId returns a non-empty formatted string on both of its paths, so this
        // value is persisted like the others.
        cachedId = generateFallbackId();
        if (!TextUtils.isEmpty(cachedId)) {
            IdFileStore.writeId(context, storageDir, cachedId);
            AccountStore.saveDeviceId(context, cachedId);
            return cachedId;
        } else {
            return cachedId;
        }
    }

    /**
     * Queries the provider only when the package is installed with a positive version code. It
     * reads the did column of the first row and ignores further rows; any exception, such as a
     * missing provider or column, leaves the result null.
     */
    private static String readDidFromProvider(Context context){
        String did = null;

        if(PackageUtil.isInstalled(context, "com.smile.gifmaker")
                && (PackageUtil.getVersionCode(context, "com.smile.gifmaker") > 0)){
            Cursor cursor = null;

            try{
                Uri uri = Uri.parse("content://com.yxcorp.gifshow.authorization.authProvider/data");
                cursor = context.getContentResolver().query(uri, new String[]{"did"}, null, null, null);
                if(cursor != null){
                    while(cursor.moveToNext()){
                        did = cursor.getString(cursor.getColumnIndex("did"));
                        break;
                    }
                }
            }catch(Exception e){
            }finally{
                // The cursor is closed in finally even when the query or read throws.
                if(cursor != null){
                    try{
                        cursor.close();
                    }catch(Exception ignored){}
                }
            }
        }

        return did;
    }

    /**
     * Returns the secure id prefixed with "ANDROID_" only if it passes the strict check; otherwise
     * it returns null so getDeviceId moves on to the fallback.
     */
    private static String readAndroidId(Context context) {

        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (isValidId(androidId, true)) {
            return "ANDROID_" + androidId;
        }

        return null;
    }

    /**
     * With checkValue true, two fixed constant ids are also rejected, compared ignoring case; with
     * false, only the empty and pattern checks apply.
     */
    private static boolean isValidId(String id, boolean checkValue) {
        if(checkValue){
            return (!TextUtils.isEmpty(id))
                    && !"9774d56d682e549c".equalsIgnoreCase(id)
                    && !"4875c392e78a487f".equalsIgnoreCase(id)
                    && idPattern.matcher(id).find();
        }else{
            return (!TextUtils.isEmpty(id))
                    && idPattern.matcher(id).find();
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /*
     * ANDROID_xxxxxxxx_serial
     */
    private static String generateFallbackId() {
        // Builds "ANDROID_<hex>_<serial>", using "NA" when the serial is empty. The random part is
        // 2^60 plus a value below Long.MAX_VALUE minus 2^60, so its hex always has 16 digits; for
        // example, 2^60 prints as 1000000000000000.
        String serial = Build.SERIAL;
        if (TextUtils.isEmpty(serial)) {
            serial = "NA";
        }

        String id;
        try {
            long inner = 1152921504606846976L; // 2^60
            long id62 = inner + randomLong(Long.MAX_VALUE - inner);
            id = String.format("ANDROID_%1$s_%2$s",
                    Long.toHexString(id62),
                    serial);
        } catch (Throwable ignored) {
            // If random generation throws, the current time in hex, prefixed with "NA", takes the
            // random part's place.
            id = String.format("ANDROID_%1$s_%2$s",
                    "NA" + Long.toHexString(System.currentTimeMillis()),
                    serial);
        }
        return id;
    }

    /**
     * random long in [0,n)
     */
    private static long randomLong(long n) {
        // ThreadLocalRandom is used only from Lollipop on; older releases scale a fresh Random
        // double in [0,1) by n-1 and truncate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextLong(n);
        } else {
            return (long) (new Random().nextDouble() * (n - 1));
        }
    }
}
