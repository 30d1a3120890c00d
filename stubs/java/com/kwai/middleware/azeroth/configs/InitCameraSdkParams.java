package com.kwai.middleware.azeroth.configs;

/**
 * Stand-in for the middleware SDK's device/camera parameters (members the app implements).
 */
public interface InitCameraSdkParams {
    String getBoardPlatform();

    int getCpuCoreCount();

    int getCpuMaxFrequency();

    long getMemoryAvailableSize();

    long getMemoryTotalSize();

    long getRomAvailableSize();

    long getRomTotalSize();

    int getScreenHeight();

    int getScreenWidth();

    String getSocName();

    Long getHardwareEncodeTestSuccessAverageCostTime();

    Integer getHardwareEncodeTestSuccessResolution();

    Boolean isHardwareEncodeCrashHappened();

    Boolean isHardwareEncodeTestResult();
}
