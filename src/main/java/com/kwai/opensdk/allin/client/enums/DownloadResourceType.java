/*
 * Kinds of resource that a download can be labelled as.
 */
package com.kwai.opensdk.allin.client.enums;

public enum DownloadResourceType {
    IMAGE,
    AUDIO,
    VIDEO,
    PACKAGE,
    OTHER
}
