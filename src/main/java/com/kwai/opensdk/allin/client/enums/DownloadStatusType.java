/*
 * States a download can report: in progress, or one of its three outcomes.
 */
package com.kwai.opensdk.allin.client.enums;

public enum DownloadStatusType {
    DOWNLOADING,
    CANCELLED,
    SUCCESS,
    FAILED
}
