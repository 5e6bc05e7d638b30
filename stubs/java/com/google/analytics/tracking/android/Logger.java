// Stand-in for Google Analytics v3's logger: holds the level that Tracker logs hits at.
package com.google.analytics.tracking.android;

public class Logger {
    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    private LogLevel _logLevel = LogLevel.WARNING;

    public void setLogLevel(LogLevel logLevel) {
        _logLevel = logLevel;
    }

    LogLevel getLogLevel() {
        return _logLevel;
    }
}
