/*
 * Checks whether the server offers a newer build of the host app, downloads that APK and hands it
 * to the system installer, reporting each stage to an AllInApkUpgradeListener. checkForUpdate
 * loads the cached VersionInfo from shared preferences and replaces it with the server's answer.
 * It saves that answer and calls checkUpdate, which on the UI thread needs a main activity and a
 * not-logged-in user before shouldStartUpdate (version compare plus storage permission) and
 * startUpdate (reuse a verified file or ask for a download) run. The listener then drives
 * downloadApk, installApk or pauseDownload, and versionInfo, waitingStoragePermission and
 * pendingAction are shared across all of these calls.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.provider.FileProvider;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.upgrade.DefaultApkUpgradeListener;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.MD5Utils;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance; its constructor registers a
 * permission-result hook that can resume the update check after storage access is granted.
 */
public final class AllInUpdateManager {

    /**
     * Current update info, first the cached copy and then the server's; stays null when neither
     * source yields anything.
     */
    private VersionInfo versionInfo;
    /**
     * Set only when shouldStartUpdate has asked for storage permission; the permission hook reacts
     * only while it is true and clears it.
     */
    private boolean waitingStoragePermission;
    private static volatile AllInUpdateManager instance;
    /**
     * Starts as the default listener and is replaced only by a non-null argument to
     * setUpgradeListener.
     */
    private AllInApkUpgradeListener upgradeListener = new DefaultApkUpgradeListener();
    /**
     * Finish action saved by startUpdate; runPendingAction and pauseDownload run it only for
     * non-forced updates.
     */
    private Runnable pendingAction;

    private AllInUpdateManager() {
        GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                // Ignores results for other request codes and results that arrive when no request
                // from this class is outstanding.
                if (versionInfo != null && waitingStoragePermission && requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()) {
                    waitingStoragePermission = false;
                    if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Compares class names, so a granted permission re-runs checkUpdate only
                        // when a custom listener has been set; with the default listener a grant
                        // does nothing more.
                        if (!DefaultApkUpgradeListener.class.getName().equals(upgradeListener.getClass().getName())) {
                            checkUpdate(null);
                        }
                    } else {
                        // Any denial, including an empty result array from a cancelled dialog, is
                        // reported with the current versionInfo.
                        upgradeListener.onForceUpgradeFailNoStorePermission(versionInfo);
                    }
                }

            }
        });

    }


    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static AllInUpdateManager getInstance() {
        if (instance == null) {
            synchronized (AllInUpdateManager.class) {
                if (instance == null) {
                    instance = new AllInUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Makes a blocking HTTP GET, so it must run off the main thread. It falls back to the current
     * versionInfo when the request fails, the body is empty, result is not 1, the package differs
     * or anything throws.
     */
    private VersionInfo fetchRemoteVersionInfo() {
        Map<String, String> map = new HashMap();
        map.put("app_id", GlobalData.getProperties().getProperty("kwai_app_id"));
        Request.Builder requestBuilder = OkHttpManager.getDefaultRequestBuild().get().url(OkHttpManager.buildUrl(Constant.getAppVersionUrl(), map));
        String resultData = null;
        try {
            final Response response = OkHttpManager.getOkHttpClient(null).newCall(requestBuilder.build()).execute();
            if (response != null && response.isSuccessful()) {
                resultData = response.body().string();
            } else if (response != null) {
                Flog.e("AllInUpdateManager", "获取强更信息失败:" + response.code() + "  " + response.message());
                response.close();
            }
            if (!TextUtils.isEmpty(resultData)) {
                final JSONObject jsonObject = new JSONObject(resultData);
                // optInt yields 0 for a missing key, so only an explicit result of 1 counts as
                // success.
                if (1 == jsonObject.optInt("result")) {
                    VersionInfo info = new VersionInfo();
                    String packageName = jsonObject.optString("package");
                    // An empty package name from the server is accepted as matching this app.
                    if (TextUtils.isEmpty(packageName) || packageName.equals(DataUtil.getPackageName())) {
                        int newVersion = jsonObject.optInt("latest_version_code");
                        info.setPackageName(packageName);
                        info.setVersion(newVersion);
                        info.setVersionName(jsonObject.optString("latest_version_name"));
                        info.setDescription(jsonObject.optString("description"));
                        info.setForce(jsonObject.optBoolean("force_update"));
                        info.setUrl(jsonObject.optString("download_url"));
                        info.setSize(jsonObject.optLong("file_size"));
                        info.setMd5(jsonObject.optString("checksum"));
                        //覆盖下载信息
                        if (versionInfo != null && versionInfo.getVersion() == info.getVersion() && versionInfo.isForce() == info.isForce()) {
                            // Keeps the cached checksum and file path only when both are
                            // non-empty; e.g. cached version 12 forced and server version 12
                            // forced means the server checksum is replaced, so startUpdate can
                            // reuse the APK already on disk.
                            if (!TextUtils.isEmpty(versionInfo.getMd5()) && !TextUtils.isEmpty(versionInfo.getDownloadFilePath())) {
                                info.setMd5(versionInfo.getMd5());
                                info.setDownloadFilePath(versionInfo.getDownloadFilePath());
                            }
                        }
                        return info;
                    }
                    // A response for another package keeps the previous info unchanged.
                    return versionInfo;
                }
            }
            return versionInfo;
        } catch (Exception e) {
            Flog.e("AllInUpdateManager", e.getMessage());
            Flog.logException(e);
        }
        return versionInfo;
    }

    /**
     * Returns null when nothing has been stored yet or the stored JSON can't be parsed.
     */
    private VersionInfo loadLocalVersionInfo() {
        VersionInfo versionInfo = null;
        final String serializedData = DataUtil.getSPValue("PREF_KEY_UPDATE_VERSION");
        if (serializedData != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(serializedData);
                versionInfo = new VersionInfo(jsonObject);
            } catch (Exception e) {
                Flog.logException(e);
            }
        }
        return versionInfo;
    }

    /**
     * Builds Downloads/<package>_<versionCode>_<versionName>.apk, e.g.
     * com.example.game_12_1.2.0.apk, so the name changes with each advertised version; returns an
     * empty string while versionInfo is null.
     */
    public String getApkFilePath() {
        if (versionInfo == null) {
            return "";
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The result of mkdir is ignored; the path is returned either way.
        dir.mkdir();
        String apkName = GlobalData.getContext().getPackageName() + "_" + versionInfo.getVersion() + "_" + versionInfo.getVersionName() + ".apk";
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
        return apkFile.getAbsolutePath();
    }

    /**
     * Returns true only for a live activity and a server version above the installed versionCode.
     * On API 23+ with permission denied it requests the permission, sets waitingStoragePermission
     * and still returns true.
     */
    private boolean shouldStartUpdate(Activity activity) {
        boolean needUpdate = false;
        if (activity == null || activity.isFinishing()) {
            Flog.w("AllInUpdateManager", "activity is finish so cancel update");
            return needUpdate;
        }
        int versionCode = DataUtil.getAppVersionCode();
        Flog.w("AllInUpdateManager", "now versionIs :" + versionCode + " newVersion:" + (versionInfo != null ? versionInfo.getVersion()+"" : " no data"));
        if (versionInfo != null && versionInfo.getVersion() > versionCode) {
            // Runtime permission checks exist only from API 23; older devices proceed straight
            // away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                if (permission == PackageManager.PERMISSION_DENIED) {
                    PermissionUtil.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                    Flog.w("AllInUpdateManager", "no storage permission is finish so request");
                    waitingStoragePermission = true;
                    needUpdate = true;
                } else {
                    waitingStoragePermission = false;
                    needUpdate = true;
                }
            } else {
                waitingStoragePermission = false;
                needUpdate = true;
            }
        } else {
            // The app is already at or past the advertised version, so a previously downloaded APK
            // is deleted, but only when storage access is available.
            if (versionInfo != null && !TextUtils.isEmpty(versionInfo.getDownloadFilePath())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File apkFile = new File(versionInfo.getDownloadFilePath());
                    if (apkFile.exists()) {
                        apkFile.delete();
                        Flog.w("AllInUpdateManager", "app is new ,so delete apk file");
                    }
                }
            }
            waitingStoragePermission = false;
        }
        return needUpdate;
    }

    /**
     * Blocking because of the network fetch, so call it off the main thread.
     */
    public void checkForUpdate() {
        //读取本地版本信息
        this.versionInfo = loadLocalVersionInfo();
        this.versionInfo = fetchRemoteVersionInfo();
        if (versionInfo != null) {
            //保存版本信息
            saveVersionInfo(versionInfo);
        }
        // Tells the listener there is no forced upgrade when no info exists or the version is not
        // newer; checkUpdate still runs and then at most deletes a stale APK.
        if (upgradeListener != null && (versionInfo == null || versionInfo.getVersion() <= DataUtil.getAppVersionCode())) {
            upgradeListener.onWithoutForceUpgrade();
        }
        checkUpdate(null);
    }

    /**
     * Reports completion at once when a file at the recorded path matches the stored checksum; a
     * mismatching file is deleted. Every other case, including hashing errors, ends in
     * onApkNeedDownload.
     */
    private void startUpdate(Activity activity, Runnable finishRunnable) {
        int versionCode = DataUtil.getAppVersionCode();
        if (versionInfo != null && versionInfo.getVersion() > versionCode) {
            Flog.w("AllInUpdateManager", "startUpdate");
            // A null argument leaves any earlier pending action in place.
            if (finishRunnable != null) {
                this.pendingAction = finishRunnable;
            }
            if (!TextUtils.isEmpty(versionInfo.getDownloadFilePath()) && !TextUtils.isEmpty(versionInfo.getMd5())) {
                File file = new File(versionInfo.getDownloadFilePath());
                if (file.exists()) {
                    //检查md5
                    try {
                        byte[] digest = MD5Utils.getFileMD5Digest(new File(versionInfo.getDownloadFilePath()));
                        String md5Value = MD5Utils.toHexString(digest);
                        // Plain equals, so the stored checksum must use the same letter case as
                        // the toHexString output to match.
                        if (versionInfo.getMd5().equals(md5Value)) {
                            upgradeListener.onApkDownloadComplete(versionInfo);
                            return;
                        } else {
                            new File(versionInfo.getDownloadFilePath()).delete();
                        }
                    } catch (Exception e) {
                        Flog.logException(e);
                    }
                }
            }
            upgradeListener.onApkNeedDownload(versionInfo);
        }
    }

    /**
     * Verification and installation run on the UI thread while saving is posted to a background
     * thread; the two tasks are independent, so no order between them is guaranteed.
     */
    public void installApk(final Activity activity) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                File downloadFile = new File(getApkFilePath());
                // With versionInfo null, getApkFilePath returns an empty path whose File does not
                // exist, so the method stops here before versionInfo is dereferenced.
                if (!downloadFile.exists()) {
                    Toast.makeText(activity, "install cancel , apk not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                String md5Value = null;
                try {
                    md5Value = MD5Utils.toHexString(MD5Utils.getFileMD5Digest(downloadFile));
                } catch (NoSuchAlgorithmException e) {
                    Flog.e("AllInUpdateManager", e.getMessage());
                } catch (IOException e) {
                    Flog.e("AllInUpdateManager", e.getMessage());
                }
                String expectedMd5 = versionInfo.getMd5();
                // An empty expected checksum skips verification; otherwise a missing or differing
                // hash (compared case-insensitively) deletes the file and cancels.
                if (!TextUtils.isEmpty(expectedMd5) && (md5Value == null || !expectedMd5.equalsIgnoreCase(md5Value))) {
                    Toast.makeText(activity, "install cancel , apk checksum mismatch", Toast.LENGTH_SHORT).show();
                    downloadFile.delete();
                    return;
                }

                // Records the verified path and computed hash so a later startUpdate can reuse the
                // file without downloading again.
                versionInfo.setDownloadFilePath(downloadFile.getAbsolutePath());
                if (md5Value != null) {
                    versionInfo.setMd5(md5Value);
                }
                gotoInstallApk(activity, downloadFile);

            }
        });

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                saveVersionInfo(versionInfo);
            }
        });

    }

    /**
     * Refuses and deletes the file unless the archive's package name equals the running app's
     * package name.
     */
    private void gotoInstallApk(Activity activity, File file) {
        final String pkgName = getApkPackageName(activity, file);
        if (TextUtils.isEmpty(pkgName) || !pkgName.equals(activity.getPackageName())) {
            Toast.makeText(activity, "install cancel ,apk illege", Toast.LENGTH_SHORT).show();
            if (file != null)
                file.delete();
            return;
        }
        Flog.v("AllInUpdateManager", " gotoInstallApk ");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            String[] command = {"chmod", "777", file.toString()};
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            // chmod failure is ignored; the install is attempted anyway
        }
        // From API 24 a file URI may not be passed to another app, so a content URI from the
        // provider under <package>.allin.fileprovider is used along with a read grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(activity.getApplication(), activity.getPackageName() + ".allin.fileprovider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Writes under the key loadLocalVersionInfo reads; a null info or null JSON leaves the
     * previously stored value.
     */
    private void saveVersionInfo(VersionInfo info) {
        if (info != null) {
            final JSONObject jsonObject = info.toJSONObject();
            if (jsonObject != null) {
                DataUtil.saveSPValue("PREF_KEY_UPDATE_VERSION", jsonObject.toString());
            }
        }
    }

    /**
     * Requires a non-null versionInfo, which is dereferenced at once, and downloads to
     * getApkFilePath. Both pending and paused are reported as onDownloadWaiting.
     */
    public void downloadApk(Activity activity) {
        Flog.v("AllInUpdateManager", " gotoDownloadByDownloder ");
        FileDownloader.getImpl().create(versionInfo.getUrl()).setPath(getApkFilePath()).setListener(new FileDownloadLargeFileListener() {

            @Override
            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                Flog.v("AllInUpdateManager", " pending");
                if (upgradeListener != null) {
                    upgradeListener.onDownloadWaiting();
                }
            }

            @Override
            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                long soTotal = totalBytes;
                //重设服务器下发的大小
                if (totalBytes <= 0 && versionInfo.getSize() >= 0) {
                    soTotal = versionInfo.getSize();
                }
                // E.g. 5,000,000 of 20,000,000 bytes gives 100*5,000,000/20,000,000 = 25; the long
                // arithmetic keeps large files from overflowing, and a zero total gives 0.
                int progress = soTotal != 0 ? (int) (100 * soFarBytes / soTotal) : 0;
                if (upgradeListener != null) {
                    upgradeListener.onDownloadProgress(progress);
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                Flog.v("AllInUpdateManager", " paused");
                if (upgradeListener != null) {
                    upgradeListener.onDownloadWaiting();
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Flog.v("AllInUpdateManager", "apk completed");
                if (upgradeListener != null) {
                    // Completion is reported without a checksum check; installApk verifies the
                    // file before installing.
                    upgradeListener.onApkDownloadComplete(versionInfo);
                }
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.v("AllInUpdateManager", " error");
                if (e != null) {
                    e.printStackTrace();
                }
                if (upgradeListener != null) {
                    upgradeListener.onDownloadFaild();
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }
        }).start();
    }

    /**
     * 非强制更新时，执行等待中的操作
     *
     */
    public void runPendingAction() {
        // A forced update never releases the pending action, and the action is not cleared, so
        // repeated calls run it again.
        if (versionInfo!=null&&!versionInfo.isForce() && pendingAction != null) {
            pendingAction.run();
        }
    }


    /**
     * Every branch except an actual update start runs finishAction immediately; in that case
     * startUpdate stores it as pendingAction instead.
     */
    public void checkUpdate(final Runnable finishAction) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (GlobalData.getMainActivity() == null) {
                    Flog.d("update", "cancel with no activity");
                    if (finishAction != null) {
                        finishAction.run();
                    }
                } else if (UserPlugin.getInstance().getLoginStatus() != LoginStatusType.NONE_LOGIN) {
                    Flog.d("update", "cancel with has login");
                    if (finishAction != null) {
                        finishAction.run();
                    }
                } else if (getInstance().shouldStartUpdate(GlobalData.getMainActivity())) {
                    Flog.d("update", "update check start");
                    getInstance().startUpdate(GlobalData.getMainActivity(), finishAction);
                } else {
                    if (finishAction != null) {
                        finishAction.run();
                    }
                }
            }
        });

    }

    /**
     * Returns an empty string when the file is missing, no PackageManager is available or the
     * archive can't be parsed.
     */
    private static String getApkPackageName(Activity activity, File apkFile) {
        String packageName = "";
        if (apkFile == null || !apkFile.exists()) {
            return packageName;
        }
        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            return packageName;
        }
        PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo != null) {
                packageName = appInfo.packageName;
            }
        }
        return packageName;
    }

    /**
     * Null is ignored. A new listener is told straight away when no newer version is known, so one
     * registered after checkForUpdate still hears the result; before any check versionInfo is
     * null, so it gets the call too.
     */
    public void setUpgradeListener(AllInApkUpgradeListener upgradeListener) {
        if (upgradeListener != null) {
            this.upgradeListener = upgradeListener;
            if (upgradeListener != null && (versionInfo == null || versionInfo.getVersion() <= DataUtil.getAppVersionCode())) {
                this.upgradeListener.onWithoutForceUpgrade();
            }
        }

    }

    /**
     * Runs the pending action for non-forced updates before pausing every FileDownloader task, not
     * only the one started by downloadApk.
     */
    public void pauseDownload() {
        // 不是强制更新时，执行下一步流程
        if (versionInfo!=null&&!versionInfo.isForce() && pendingAction != null) {
            pendingAction.run();
        }

        FileDownloader.getImpl().pauseAll();

    }
}
