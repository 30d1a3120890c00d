package com.kwad.sdk.api;

/** Stand-in for the kwai ad SDK's init config: the app id. */
public class SdkConfig {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private final SdkConfig config = new SdkConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public SdkConfig build() {
            return config;
        }
    }
}
