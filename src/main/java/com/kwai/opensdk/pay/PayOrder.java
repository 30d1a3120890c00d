/*
 * Holds the six fields the pay gateway needs for one order. isValid requires every string to be
 * non-empty and the timestamp to be positive. toBundle and fromBundle round-trip them under fixed
 * keys, which is how GatewayPayActivity passes an order through an Intent.
 */
package com.kwai.opensdk.pay;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * A server order as the pay gateway takes it: the signed biz content with its merchant, time,
 * version and format.
 */
public class PayOrder {
    public String mBizContent;
    public String mMerchantId;
    public long mTimestamp;
    public String mSign;
    public String mVersion;
    public String mFormat;

    public boolean isValid() {
        return !TextUtils.isEmpty(mBizContent) && !TextUtils.isEmpty(mMerchantId) && mTimestamp > 0
                && !TextUtils.isEmpty(mSign) && !TextUtils.isEmpty(mVersion) && !TextUtils.isEmpty(mFormat);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("biz_content", mBizContent);
        bundle.putString("merchant_id", mMerchantId);
        bundle.putLong("timestamp", mTimestamp);
        bundle.putString("sign", mSign);
        bundle.putString("version", mVersion);
        bundle.putString("format", mFormat);
        return bundle;
    }

    /**
     * A null bundle gives an empty order, which fails isValid.
     */
    public static PayOrder fromBundle(Bundle bundle) {
        PayOrder order = new PayOrder();
        if (bundle != null) {
            order.mBizContent = bundle.getString("biz_content");
            order.mMerchantId = bundle.getString("merchant_id");
            // getLong gives 0 for a missing key, so an order with no timestamp fails isValid.
            order.mTimestamp = bundle.getLong("timestamp");
            order.mSign = bundle.getString("sign");
            order.mVersion = bundle.getString("version");
            order.mFormat = bundle.getString("format");
        }
        return order;
    }
}
