/*
 * Appends timestamped, leveled lines to game.log in the app's files directory and, on request,
 * copies the log into combined.log in the cache directory. initialize must run first: until it
 * does, every write is dropped. Before each append, a file past 512 KiB is moved to game.log.1,
 * replacing any earlier one, so at most two generations exist. write and combine both synchronize
 * on the class, so a rotation never happens while the two parts are being read.
 */
package com.zenberel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log written to a file in the application's storage (game.log, the older part in game.log.1), to be sent with
 * Contact us or by mail.
 */
public final class AdvancedLogger {

	/**
	 * Compared with File.length, so it counts bytes: 524288.
	 */
	private static final long MAX_FILE_SIZE = 512 * 1024;
	/**
	 * Counts characters, not bytes: the limited copy keeps the last 102400 characters of the
	 * joined text.
	 */
	private static final int LIMITED_LOG_SIZE = 100 * 1024;
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	private static File logFile;

	public static synchronized void initialize(Context context) {
		logFile = getLogFile(context);
	}

	public static void info(String message) {
		write("I", message);
	}

	public static void debug(String message) {
		write("D", message);
	}

	public static void warn(String message) {
		write("W", message);
	}

	public static void error(String message) {
		write("E", message);
	}

	private static File getLogFile(Context context) {
		return new File(context.getFilesDir(), "game.log");
	}

	private static File getOldLogFile(File logFile) {
		return new File(logFile.getPath() + ".1");
	}

	private static synchronized void write(String level, String message) {
		if (logFile == null) {
			return;
		}
		// A missing file has length 0, so the first write after a fresh install never rotates.
		if (logFile.length() > MAX_FILE_SIZE) {
			getOldLogFile(logFile).delete();
			logFile.renameTo(getOldLogFile(logFile));
		}
		try {
			Writer writer = new FileWriter(logFile, true);
			try {
				writer.write(DATE_FORMAT.format(new Date()) + " " + level + " [" + Thread.currentThread().getName() + "] " + message + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			android.util.Log.e(Log.DEFAULT_TAG, "Cannot write log file", e);
		}
	}

	/**
	 * Returns a file holding the whole log, older part first.
	 */
	public static File getCombinedLog(Context context) throws IOException {
		return combine(context, Integer.MAX_VALUE);
	}

	/**
	 * Returns a file holding the last part of the log, small enough to be uploaded.
	 */
	public static File getCombinedLogWithLimits(Context context) throws IOException {
		return combine(context, LIMITED_LOG_SIZE);
	}

	private static synchronized File combine(Context context, int limit) throws IOException {
		File current = getLogFile(context);
		StringBuilder log = new StringBuilder();
		// Older part first, so the joined text runs in time order.
		for (File file : new File[] { getOldLogFile(current), current }) {
			if (file.exists()) {
				log.append(InputStreamUtils.toString(new FileInputStream(file)));
			}
		}
		File combined = new File(context.getCacheDir(), "combined.log");
		Writer writer = new FileWriter(combined);
		try {
			// With limit 102400 and 150000 characters joined, the copy starts at index 47600; with
			// Integer.MAX_VALUE the start is 0, so everything is kept.
			writer.write(log.substring(Math.max(0, log.length() - limit)));
		} finally {
			writer.close();
		}
		return combined;
	}
}
