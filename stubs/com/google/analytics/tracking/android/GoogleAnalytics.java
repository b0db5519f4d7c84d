// Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android), an
// analytics service that cannot be had here. Trackers build the hits for real; the hits are kept
// here (hits()) instead of being dispatched. A dry run builds them but keeps nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private boolean dryRun;
	private final Logger logger = new Logger() {
		private LogLevel level = LogLevel.WARNING;

		@Override
		public void setLogLevel(LogLevel logLevel) {
			level = logLevel;
		}

		@Override
		public LogLevel getLogLevel() {
			return level;
		}
	};

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setDryRun(boolean enable) {
		dryRun = enable;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public Logger getLogger() {
		return logger;
	}

	synchronized void keep(Map<String, String> hit) {
		if (logger.getLogLevel().ordinal() <= Logger.LogLevel.INFO.ordinal()) {
			Log.i("GAV3", "hit " + hit + (dryRun ? " (dry run)" : ""));
		}
		if (!dryRun) {
			hits.add(hit);
		}
	}

	/** The hits that the trackers sent, oldest first. */
	public synchronized List<Map<String, String>> hits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
