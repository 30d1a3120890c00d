/*
 * Carries a bind result's error code, message and command plus an optional certification record,
 * reading the record from a bundle and writing it to an intent as a JSON string under the key
 * "certification".
 */
package com.kwai.opensdk.bind;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.data.CertificationInfo;
import com.kwai.opensdk.common.util.Log;

import org.json.JSONObject;

public class GameBindKwaiResponse extends BaseResponse {
    private CertificationInfo certification;

    @Override
    public void parseBundle(Bundle bundle) {
        super.parseBundle(bundle);
        String cer=bundle.getString("certification");
        // A missing or empty string, or JSON that fails to parse (which is only logged), leaves
        // certification unchanged.
        if (!TextUtils.isEmpty(cer)) {
            try {
                certification= CertificationInfo.toCertificationInfo(new JSONObject(cer));
            } catch (Exception e) {
                Log.e(" GameBindKwaiResponse",e.getMessage()+"");
            }
        }

    }

    public void writeToIntent(Intent intent) {
        // The command is stored on the intent and again inside the extras bundle.
        intent.putExtra("kwai_command", this.getCommand());
        Bundle bundle = new Bundle();
        bundle.putInt("kwai_response_error_code", this.getErrorCode());
        bundle.putString("kwai_response_error_msg", this.getErrorMsg());
        bundle.putString("kwai_command", this.getCommand());
        // Skipped when null, so no certification key is written.
        if (certification!=null){
            bundle.putString("certification",CertificationInfo.toJSONString(certification));
        }
        intent.putExtras(bundle);
    }

    public void setCertification(CertificationInfo certification) {
        this.certification = certification;
    }

    public boolean isCertified(){
        // A null certification counts as not certified.
        return certification==null?false:certification.isCertificate();
    }
    /**
     * Pending requires isCertificate true and isCanClose false.
     */
    public boolean isCertificationPending(){
        return certification!=null && certification.isCertificate() && !certification.isCanClose();
    }
}
