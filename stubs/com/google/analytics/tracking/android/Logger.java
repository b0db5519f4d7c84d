// Stand-in for Google Analytics v3 (see GoogleAnalytics): its log level.
package com.google.analytics.tracking.android;

public interface Logger {
	enum LogLevel {
		VERBOSE, INFO, WARNING, ERROR
	}

	void setLogLevel(LogLevel level);

	LogLevel getLogLevel();
}
