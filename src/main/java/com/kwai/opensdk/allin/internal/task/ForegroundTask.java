/*
 * Reports lifecycle milestones: a launch event on main-process start, and an app-start log plus an
 * init event after init succeeds. On login it notifies Flog and, when the crash-report class can
 * be loaded, attaches the game id to crash reports by reflection.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.ReflectUtil;

public class ForegroundTask extends TaskDespatchManager.Task {

    @Override
    public void onLoginSuccess() {
        Flog.onLogin();
        // tag Bugly crash reports with the game id when Bugly is present
        try {
            // Looked up by name so the SDK runs without that library. A missing class or a failed
            // reflective call is swallowed, and login continues.
            Class crashReportClass = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            ReflectUtil.callMethod(crashReportClass,
                    null,
                    "putUserData",
                    new Object[]{GlobalData.getContext(),//Context
                    "allinSdkGameId",//key
                    AllInSDKClient.getGameId()});
        } catch (Exception e) {
            //do nothing
        }


    }

    @Override
    public void onAppStartMainProcess() {
        super.onAppStartMainProcess();
        // Sent once per main-process start, before init; "allin_sdk_init" marks the later
        // successful init.
        SDKReport.report("allin_sdk_launch", null);

    }

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
        Flog.logCustom("APP_START", null);
        SDKReport.report("allin_sdk_init", null);
    }
}
