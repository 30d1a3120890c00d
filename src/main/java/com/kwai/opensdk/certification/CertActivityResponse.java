/*
 * Holds the outcome of the activity-config query: a result code and a list of activities, each
 * with an id, name and icon taken from the server reply.
 */
package com.kwai.opensdk.certification;

import java.util.ArrayList;
import java.util.List;

public class CertActivityResponse {
    /**
     * Starts as an empty list, so getActivities returns an empty list, not null, until
     * setActivities replaces it.
     */
    private List<CertActivity> activities = new ArrayList();
    private int resultCode;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public List<CertActivity> getActivities() {
        return activities;
    }

    public void setActivities(List<CertActivity> activities) {
        this.activities = activities;
    }

    /**
     * One entry per object in the reply array; a missing key gives an empty string through
     * optString.
     */
    public static class CertActivity {
        private String id;
        private String name;
        private String icon;

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }
}
