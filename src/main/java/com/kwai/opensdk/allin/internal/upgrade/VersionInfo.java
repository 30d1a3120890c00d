/*
 * Holds the metadata of one upgrade version and converts it to and from JSON with fixed key names.
 * JSON made by toJSONObject can be read back by the JSONObject constructor. The fields are public
 * and also reachable through getters and setters, and no value is checked.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import com.kwai.opensdk.allin.internal.log.Flog;

import org.json.JSONObject;

public final class VersionInfo {

    /**
     * These keys are the JSON field names. Renaming one stops JSON written with the old name from
     * being read back.
     */
    private static final String KEY_VERSION = "version";
    private static final String KEY_VERSION_NAME = "versionName";
    private static final String KEY_FORCE = "force";
    private static final String KEY_URL = "url";
    private static final String KEY_DESCRIPTION = "desc";
    private static final String KEY_SIZE = "size";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_DOWNLOAD_FILE_PATH = "filePath";
    private static final String KEY_PACKAGE_NAME = "package_name";

    public int version;
    public String versionName;
    public boolean force;
    public String url;
    public String description;
    public long size;
    public String md5;
    public String downloadFilePath;
    public String packageName;

    public String getDescription() {
        return description;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public String getMd5() {
        return md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isForce() {
        return force;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * In org.json, a put with a null value removes the key, so null string fields are simply left
     * out; reading the result back turns them into "". A put failure is logged, and the object is
     * returned as far as it was filled.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_VERSION, version);
            jsonObject.put(KEY_VERSION_NAME, versionName);
            jsonObject.put(KEY_FORCE, force);
            jsonObject.put(KEY_URL, url);
            jsonObject.put(KEY_DESCRIPTION, description);
            jsonObject.put(KEY_SIZE, size);
            jsonObject.put(KEY_MD5, md5);
            jsonObject.put(KEY_DOWNLOAD_FILE_PATH, downloadFilePath);
            jsonObject.put(KEY_PACKAGE_NAME, packageName);
        } catch (Exception e) {
            Flog.e("versionInfo", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Missing keys fall back to 0, "" or false. For example, {"version":3,"force":true} gives
     * version 3, force true, size 0 and url "". A null json leaves the Java defaults, so the
     * strings stay null.
     */
    public VersionInfo(JSONObject json) {
        if (json != null) {
            version = json.optInt(KEY_VERSION, 0);
            versionName = json.optString(KEY_VERSION_NAME, "");
            force = json.optBoolean(KEY_FORCE, false);
            url = json.optString(KEY_URL, "");
            description = json.optString(KEY_DESCRIPTION, "");
            size = json.optLong(KEY_SIZE, 0);
            md5 = json.optString(KEY_MD5, "");
            downloadFilePath = json.optString(KEY_DOWNLOAD_FILE_PATH, "");
            packageName = json.optString(KEY_PACKAGE_NAME, "");
        }
    }

    /**
     * Unlike the JSON constructor, this one leaves every string field null rather than "".
     */
    public VersionInfo() {}
}
