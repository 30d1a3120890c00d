/*
 * Lists the mobile carriers for traffic-free service, each with a numeric code.
 */
package com.kwai.opensdk.common.data;

public enum PWFreeType {
    CMCC(1), //中国移动
    CUCC(2), //中国联通
    CTCC(3); //中国电信
    int value;

    PWFreeType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps codes 1, 2 and 3 to carriers; any other code gives null.
     */
    public static PWFreeType toFreeType(int i) {
        if (i == 1) {
            return CMCC;
        } else if (i == 2) {
            return CUCC;
        } else if (i == 3) {
            return CTCC;
        }
        return null;
    }
}
