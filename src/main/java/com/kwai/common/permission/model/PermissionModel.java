/*
 * Singleton that holds permission hint entries loaded from the server. requestPermissionsInfo
 * makes a synchronous GET that blocks the calling thread, parses the JSON with Gson into
 * PermissionBean and replaces the cached list. findPermissionHint scans that list linearly for an
 * entry whose code equals the permission name. The listener fires whether the request succeeds,
 * returns a non-success status or throws an IOException.
 */
package com.kwai.common.permission.model;

import com.google.gson.Gson;
import com.kwai.common.permission.bean.PermissionBean;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class PermissionModel {

    private List<PermissionBean.PermissionsBean> mPermissions;

    public static PermissionModel getInstance() {
        return PermissionModel.PermissionModelHolder.INSTANCE;
    }

    /**
     * Created lazily so that lookups before any fetch scan an empty list and return null instead
     * of failing.
     */
    private List<PermissionBean.PermissionsBean> getPermissions() {
        if (mPermissions == null) {
            mPermissions = new ArrayList<>();
        }
        return mPermissions;
    }

    private static class PermissionModelHolder {
        private static PermissionModel INSTANCE = new PermissionModel();
    }

    private PermissionModel() {
    }

    /**
     * 筛选合适的权限提示信息
     */
    public PermissionBean.PermissionsBean findPermissionHint(String permission) {
        for (PermissionBean.PermissionsBean permissionBean : getPermissions()) {
            // The first entry whose code matches wins, so duplicate codes in the server list
            // shadow later ones.
            if (permissionBean.getCode().equals(permission)) {
                return permissionBean;
            }
        }
        return null;
    }

    public void requestPermissionsInfo(String scene, PermissionInfoListener permissionInfoListener) {
        // The app id is read from the global properties and appended as the only query parameter.
        String url = Constant.getUserHost() + "permissions?app_id=" + GlobalData.getProperties().get("kwai_app_id");
        Request.Builder builder = OkHttpManager.getDefaultRequestBuild().get().url(url);
        try {
            Response response = OkHttpManager.getOkHttpClient(null)
                    .newCall(builder.build()).execute();
            if (response != null && response.isSuccessful()) {
                // string() reads the whole body into memory, and in OkHttp it also closes the
                // body, which returns the connection to the pool.
                String responses = response.body().string();
                Gson gson = new Gson();
                PermissionBean permissionBean = gson.fromJson(responses, PermissionBean.class);
                // The old hints are replaced only after a response parses. A failed response keeps
                // the previous list.
                // 响应体为空或没有权限列表时，保留原有的提示
                if (permissionBean != null && permissionBean.getPermissions() != null) {
                    getPermissions().clear();
                    getPermissions().addAll(permissionBean.getPermissions());
                }
                if (permissionInfoListener != null) {
                    permissionInfoListener.permissionInfoCallback();
                }
            } else {
                // 非成功的响应也要关闭，连接才能回到连接池
                if (response != null) {
                    response.close();
                }
                if (permissionInfoListener != null) {
                    permissionInfoListener.permissionInfoCallback();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (permissionInfoListener != null) {
                permissionInfoListener.permissionInfoCallback();
            }
        }
    }

    /**
     * The callback carries no data; callers read the loaded hints afterwards through
     * findPermissionHint.
     */
    public interface PermissionInfoListener {

        void permissionInfoCallback();
    }


}
