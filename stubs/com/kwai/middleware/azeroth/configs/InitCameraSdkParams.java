// Stand-in for the maker's middleware device parameters (outside code, not served): the device
// metrics the SDK supplies.
package com.kwai.middleware.azeroth.configs;

public interface InitCameraSdkParams {

    int getScreenWidth();

    int getScreenHeight();

    int getCpuCoreCount();

    String getSocName();

    String getBoardPlatform();

    int getCpuMaxFrequency();

    long getRomAvailableSize();

    long getRomTotalSize();

    long getMemoryAvailableSize();

    long getMemoryTotalSize();

    Boolean isHardwareEncodeTestResult();

    Integer getHardwareEncodeTestSuccessResolution();

    Long getHardwareEncodeTestSuccessAverageCostTime();

    Boolean isHardwareEncodeCrashHappened();
}
