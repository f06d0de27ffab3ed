package com.kwai.opensdk.allin.client.enums;

public enum DownloadResourceType {
}
