package com.kwai.opensdk.allin.client.model;

/**
 * Role data that the game reports to the channel plugin.
 */
public class ReportModel {
}
