/*
 * Short-lived activity whose only job is to ask for the phone-state permission. It requests the
 * permission on start, passes the answer to the SDK client and then to the permission reminder,
 * and closes itself.
 */
package com.kwai.opensdk.allin.internal.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

public class AllInImeiPermissionRequestActivity extends Activity {
    /**
     * Returns true only when a runtime request was actually issued. Below Android 6.0, permissions
     * are granted at install time, so nothing is asked and false comes back.
     */
    private boolean requestPermission() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode());
            PermissionRemindManager.getInstance().showPermissionHintDialog(this, new String[]{Manifest.permission.READ_PHONE_STATE});
            ret = true;
        }
        return ret;
    }

    public static void startActivityForRequestPermission(Activity activity) {
        Intent intent = new Intent(activity, AllInImeiPermissionRequestActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no request pending, no result callback will arrive, so the activity must finish
        // here or it would stay open and empty.
        if (!requestPermission()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AllInSDKClient.onRequestPermissionsResult(AllInImeiPermissionRequestActivity.this, requestCode, permissions, grantResults);
        PermissionRemindManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // Finishing after both handlers have run closes the activity whatever the user answered.
        finish();
    }
}
