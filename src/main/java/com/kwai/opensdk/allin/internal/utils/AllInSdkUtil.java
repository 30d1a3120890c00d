/*
 * Static helpers used across the SDK: they read manifest meta-data and asset properties files,
 * tell whether the current process is the app's main process, turn a URL into a file name, fetch
 * the public IP over a blocking OkHttp call, and turn a picked Uri into a readable local file
 * path. The methods share no state. Those without a Context parameter take the application context
 * from GlobalData. Failures are logged through Flog and come back as null, an empty string or an
 * empty Properties rather than being thrown.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import okhttp3.Response;

public class AllInSdkUtil {

    /**
     * 应用 manifest 中 application 的 meta-data，没有时为 null
     */
    public static String getMetaDataByKey(String key) {
        // Until a global context has been stored, the lookup is skipped and null comes back.
        Context context = GlobalData.getContext();
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(key)) {
                // String.valueOf turns non-string meta-data into text, so a numeric manifest value
                // such as 123, which the Bundle holds as an Integer, comes back as "123".
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            Flog.e("AllInSdkUtil", "read meta-data fail " + e);
        }
        return null;
    }

    /**
     * 读取 assets 中的 properties 文件，文件不存在或读取失败时为 null
     */
    public static Properties getProperties(Context context, String assetName) {
        if (context == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (Exception e) {
            Flog.w("AllInSdkUtil", "no asset " + assetName + " " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 同 getProperties，文件不存在时为空的 Properties
     */
    public static Properties getAssetConfigLines(Context context, String assetName) {
        Properties properties = getProperties(context, assetName);
        // Callers can call getProperty on the result without a null check.
        return properties != null ? properties : new Properties();
    }

    public static boolean isMainProcess(Context context) {
        if (context == null) {
            // A null context counts as the main process, which is the same answer as when no
            // process name can be found.
            return true;
        }
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android P and later the name comes straight from Application. On older versions,
            // or when it is empty, the loop below finds this pid among the running app processes.
            processName = Application.getProcessName();
        }
        if (TextUtils.isEmpty(processName)) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        // 取不到进程名时按主进程处理
        return TextUtils.isEmpty(processName) || processName.equals(context.getPackageName());
    }

    /**
     * URL 路径的最后一段（如 a.mp4）；没有时用 URL 的 MD5
     */
    public static String getFileNameWithSuffix(String url) {
        String name = null;
        if (!TextUtils.isEmpty(url)) {
            // getLastPathSegment ignores the query, so a URL ending in /v/a.mp4?x=1 gives a.mp4. A
            // URL with no path gives no segment and falls back to the 32-character hex MD5 of the
            // whole URL, and an empty URL gives "".
            name = Uri.parse(url).getLastPathSegment();
        }
        return TextUtils.isEmpty(name) ? MD5Utils.getMd5Digest(url) : name;
    }

    /**
     * 阻塞请求用户的公网 IP（回复 {"ip":"..."}），失败时为 ""
     */
    public static String getIpFromNet() {
        try {
            // execute() blocks the calling thread until a reply or a failure, so this must run off
            // the main thread, where Android refuses network calls.
            Response response = OkHttpManager.getOkHttpClient(null)
                    .newCall(OkHttpManager.getDefaultRequestBuild().get().url(Constant.HOST_GET_USER_IP).build()).execute();
            try {
                if (response.isSuccessful() && response.body() != null) {
                    // A reply without an ip field also yields "", the same as a failed request.
                    return new JSONObject(response.body().string()).optString("ip", "");
                }
            } finally {
                // Closing in finally frees the response even when the JSON parse throws.
                response.close();
            }
        } catch (Exception e) {
            Flog.e("AllInSdkUtil", "get ip fail " + e);
        }
        return "";
    }

    /**
     * 选取文件返回的 Uri 对应的本地路径；内容 Uri 没有路径时复制到缓存目录
     */
    public static String parseFilePath(Activity activity, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // The DATA column holds a path for media-store Uris. A missing, empty or nonexistent
            // path falls through to the copy below.
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Flog.w("AllInSdkUtil", "query path fail " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The fallback copies the content into the app cache, under a name made from the current
        // time in milliseconds.
        File file = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // openInputStream may return null, and then nothing is copied and the created file
            // stays empty.
            while (in != null && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Flog.e("AllInSdkUtil", "copy file fail " + e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
        return file.getAbsolutePath();
    }
}
