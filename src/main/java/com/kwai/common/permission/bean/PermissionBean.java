package com.kwai.common.permission.bean;

import java.util.List;

/**
 * The server's permission hints, read with Gson: {@code {"permissions":[{"code":..,"desc":..}]}}.
 */
public class PermissionBean {

    private List<PermissionsBean> permissions;

    public List<PermissionsBean> getPermissions() {
        return permissions;
    }

    /**
     * One hint: the Android permission name and the text that explains why it is asked for.
     */
    public static class PermissionsBean {

        private String code;
        private String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
