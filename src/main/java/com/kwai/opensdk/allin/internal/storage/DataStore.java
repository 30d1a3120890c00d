package com.kwai.opensdk.allin.internal.storage;

/**
 * SDK 配置信息的通用存储接口
 */
public abstract class DataStore {
    /**
     * 带修改事件的数据Put操作
     *
     * @param key   key
     * @param value value
     */
    public void putWithChangeNotify(String key, Object value){

    };

    /**
     * 静态数据Put操作
     *
     * @param key   key
     * @param value value
     */
    public void putSilently(String key, Object value) {

    }
    /**
     * 数据Put操作
     *
     * @param key   key
     * @param value value
     */
    public void put(String key, Object value) {

    }

    /**
     * 数据get操作，根据key获取value
     *
     * @param key key
     */
    public abstract Object get(String key);

    /**
     * 清空已经添加的值
     */
    public void clear() {

    }

    /**
     * 支持存储的类型
     *
     * @param type 存储类型
     */
    public abstract boolean supportsType(int type);
}
