/*
 * Hosts a READ_PHONE_STATE runtime permission request in a short-lived activity and reports the
 * outcome to one static callback. startActivity launches it and stores the callback. Below API 23
 * onCreate asks for nothing, reports granted and finishes. Otherwise the result is first passed to
 * GlobalConfig and PermissionRemindManager, then reported as granted or denied, and the activity
 * finishes.
 */
package com.kwai.opensdk.phonelogin.pwfree;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;

public class PhoneStateRequestActivity extends Activity {

    /**
     * Static so the callback passes from the launching call into the new activity instance; each
     * launch overwrites the previous value.
     */
    private static PermissionCallback sListener;

    /**
     * Taken from PermissionUtil so that the code used for the request matches the one checked in
     * the result.
     */
    private static final int PHONE_STATE_REQUEST_CODE = PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false return means the platform has no runtime permissions, so the permission counts
        // as held.
        if (!requestPermission()) {
            if(sListener != null){
                sListener.onGranted();
            }
            finish();
        }
    }

    /*
     * Runtime permissions only exist from API 23 on; returns whether a request was started.
     */
    private boolean requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE};
            PermissionUtil.requestPermissions(this, permissions, PermissionUtil.PermissionType.READ_PHONE_STATE);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GlobalConfig.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRemindManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (sListener != null) {
            // A result for any other request code, or an empty grant array (as when the request is
            // interrupted), counts as denied. Only the first grant result is checked, matching the
            // single permission requested.
            if (requestCode == PHONE_STATE_REQUEST_CODE) {
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sListener.onGranted();
                } else {
                    sListener.onDenied();
                }
            } else {
                sListener.onDenied();
            }
        }
        // Finishes on every result, including when no callback is set.
        finish();
    }


    public static void startActivity(Activity act, PermissionCallback callback) {
        act.startActivity(new Intent(act, PhoneStateRequestActivity.class));
        sListener = callback;
    }

    /**
     * Both methods are invoked from this activity's lifecycle callbacks, so they run on the main
     * thread.
     */
    public interface PermissionCallback {

        void onGranted();

        void onDenied();
    }


}
