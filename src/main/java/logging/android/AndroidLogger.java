/*
 * Sends log messages to the Android log under a fixed tag, translating java.util.logging levels
 * into Android priorities; messages at level OFF are dropped.
 */
package logging.android;

import android.util.Log;

import logging.LogHandler;

import java.util.logging.Level;

public class AndroidLogger implements LogHandler {

	private final String tag;

	private static final boolean androidLogAvailable;

	public AndroidLogger(String tag) {
		this.tag = tag;
	}

	static {
		boolean available = false;
		try {
			Class.forName("android.util.Log");
			available = true;
		} catch (ClassNotFoundException ex) {
		}
		androidLogAvailable = available;
	}

	public static boolean isAndroidLogAvailable() {
		return androidLogAvailable;
	}

	/**
	 * Thresholds are compared by intValue: below FINE (FINER, FINEST, ALL) gives VERBOSE, FINE and
	 * CONFIG give DEBUG, INFO gives INFO, WARNING gives WARN, and SEVERE or higher gives ERROR.
	 */
	private int toAndroidPriority(Level level) {
		final int priority;
		final int value = level.intValue();
		if (value < Level.INFO.intValue()) {
			priority = (value < Level.FINE.intValue()) ? Log.VERBOSE
					: Log.DEBUG;
		} else if (value < Level.WARNING.intValue()) {
			priority = Log.INFO;
		} else if (value < Level.SEVERE.intValue()) {
			priority = Log.WARN;
		} else {
			priority = Log.ERROR;
		}
		return priority;
	}

	@Override
	public void log(Level level, String msg) {
		if (level != Level.OFF) {
			Log.println(toAndroidPriority(level), tag, msg);
		}
	}

	@Override
	public void logThrowable(Level level, String msg, Throwable throwable) {
		if (level != Level.OFF) {
			// The stack trace follows a newline, so the message and the trace go out as one log
			// entry.
			msg = msg + '\n' + Log.getStackTraceString(throwable);
			Log.println(toAndroidPriority(level), tag, msg);
		}
	}
}
