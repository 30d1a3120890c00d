/*
 * Maps the SIM's operator code to a PWFreeType. It returns null when no operator can be read or
 * the code is not in its table.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.kwai.opensdk.common.data.PWFreeType;

/**
 * The SIM's operator, from its MCC-MNC (the same table NetworkUtil uses for the IMSI).
 */
public class SystemUtil {
    public static PWFreeType getChineseOperator(Context context) {
        String operator = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                operator = tm.getSimOperator();
            }
        } catch (Exception e) {
            // A failure to read the operator is logged and treated like a missing SIM, which leads
            // to null below.
            Log.e("SystemUtil", e.getMessage());
        }
        // getSimOperator gives an empty string when no SIM is ready, for example when no card is
        // inserted.
        if (TextUtils.isEmpty(operator)) {
            return null;
        }
        // Each branch is an exact match on the whole code string. Any code outside these three
        // groups falls through to null.
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007") || operator.equals("46020")) {
            return PWFreeType.CMCC;
        } else if (operator.equals("46001") || operator.equals("46006")) {
            return PWFreeType.CUCC;
        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
            return PWFreeType.CTCC;
        }
        return null;
    }
}
