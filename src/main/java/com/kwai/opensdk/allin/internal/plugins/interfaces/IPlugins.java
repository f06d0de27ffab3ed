/*
 * The shared contract of the plugin-kind fronts: an init step, plus a support check by method
 * name.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

/**
 * Front of one plugin kind: finds its plugin once and answers which methods it supports.
 */
public interface IPlugins {

    void init();

    /**
     * An empty name only asks whether a plugin is present.
     */
    boolean isSupport(String method);
}
