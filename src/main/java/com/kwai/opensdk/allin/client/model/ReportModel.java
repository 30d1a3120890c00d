package com.kwai.opensdk.allin.client.model;

/**
 * Role data the game reports (e.g. on entering a server or levelling up).
 */
public class ReportModel {
    private String roleLevel;

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }
}
