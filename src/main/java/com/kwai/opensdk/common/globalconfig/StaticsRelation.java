package com.kwai.opensdk.common.globalconfig;

/**
 * Which flow a statistics event belongs to (null: the general report).
 */
public enum StaticsRelation {
    RELATION_LOGIN,
    RELATION_PAY
}
