/*
 * Declares the log severities, ordered from most to least verbose.
 */
package com.kwai.opensdk.allin.internal.log;

public interface ILog {

    enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }
}
