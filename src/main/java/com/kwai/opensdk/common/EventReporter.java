/*
 * Passes each event name and its parameters unchanged to SDKReport.
 */
package com.kwai.opensdk.common;

import com.kwai.opensdk.allin.internal.log.SDKReport;

import java.util.Map;

/**
 * Analytics events of the account SDK, handed on to the SDK's reporter. params may be null.
 */
public class EventReporter {

    public static void report(String event, Map<String, String> params) {
        SDKReport.report(event, params);
    }
}
