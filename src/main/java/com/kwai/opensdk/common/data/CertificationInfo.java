/*
 * Carries the real-name certification result (whether certified, a message, whether the prompt can
 * be closed) and converts it from a JSON object and to a JSON string.
 */
package com.kwai.opensdk.common.data;

import com.kwai.opensdk.common.util.Log;

import org.json.JSONObject;

public class CertificationInfo {
    private boolean certificate;

    private String message;

    private boolean canClose;

    public boolean isCertificate() {
        return certificate;
    }

    public void setCertificate(boolean certificate) {
        this.certificate = certificate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    /**
     * Returns null for a null object; a missing certificate or canClose reads as false, and a
     * missing or JSON-null message stays null.
     */
    public static CertificationInfo toCertificationInfo(JSONObject jsonObject) {
        CertificationInfo certificationInfo = null;
        if (jsonObject != null) {
            certificationInfo = new CertificationInfo();
            certificationInfo.setCertificate(jsonObject.optBoolean("certificate", false));
            if (!jsonObject.isNull("message")) {
                certificationInfo.setMessage(jsonObject.optString("message"));
            }
            certificationInfo.setCanClose(jsonObject.optBoolean("canClose"));
        }
        return certificationInfo;
    }

    /**
     * Returns "" for a null argument or when building fails. Putting a null message removes the
     * key in org.json, so it is simply omitted.
     */
    public static String toJSONString(CertificationInfo certificationInfo) {
        if (certificationInfo != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("certificate", certificationInfo.certificate);
                jsonObject.put("message", certificationInfo.message);
                jsonObject.put("canClose", certificationInfo.canClose);
                return jsonObject.toString();
            } catch (Exception e) {
                Log.e(" certificatioin error", "" + e.getMessage());
            }
        }
        return "";
    }
}
