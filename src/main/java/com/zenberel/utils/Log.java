/*
 * Routes log calls either to the platform log or to a file logger, with both flags read once from
 * the application object when the class is loaded. The three overload families add a default tag
 * or an appended stack trace, and every call does nothing while logging is disabled.
 */
package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Log {
    public static final String DEFAULT_TAG = "syvavex";
    /**
     * Read at class load, so toggling the application's setting later has no effect; other classes
     * also check this flag before logging.
     */
    public static final boolean LOG_ENABLED = 
            BaseApplication.getInstance().isLogEnabled();
    private static final boolean LOG_TO_FILE = 
            BaseApplication.getInstance().logToFile();
    
    static {
        // The file logger is initialized once, before any logging method can run.
        if (LOG_TO_FILE) {
            AdvancedLogger.initialize(BaseApplication.getInstance());
        }
    }

    /**
     * With file logging on, the tag is dropped and only the message is written.
     */
    public static final void i(String tag, String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.info(message);
            else
                android.util.Log.i(tag, message);
        }
    }

    public static final void e(String tag, String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.error(message);
            else
                android.util.Log.e(tag, message);
        }
    }

    public static final void d(String tag, String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.debug(message);
            else
                android.util.Log.d(tag, message);
        }
    }

    /**
     * The file logger has no verbose level, so verbose messages are written at debug level.
     */
    public static final void v(String tag, String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.debug(message);
            else
                android.util.Log.v(tag, message);
        }
    }

    public static final void w(String tag, String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.warn(message);
            else
                android.util.Log.w(tag, message);
        }
    }
    
    public static final void i(String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.info(message);
            else
                android.util.Log.i(DEFAULT_TAG, message);
        }
    }

    public static final void e(String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.error(message);
            else
                android.util.Log.e(DEFAULT_TAG, message);
        }
    }

    public static final void d(String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.debug(message);
            else
                android.util.Log.d(DEFAULT_TAG, message);
        }
    }

    public static final void v(String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.debug(message);
            else
                android.util.Log.v(DEFAULT_TAG, message);
        }
    }

    public static final void w(String message) {
        if (LOG_ENABLED) {
            if (LOG_TO_FILE)
                AdvancedLogger.warn(message);
            else
                android.util.Log.w(DEFAULT_TAG, message);
        }
    }
    
    /**
     * Renders the full stack trace, including causes, into a string via a PrintWriter.
     */
    private static String throwableToString(Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * The flag check here avoids building the stack-trace string when logging is off; the message
     * and trace are joined by a newline.
     */
    public static final void i(String message, Throwable e) {
        if (LOG_ENABLED) {
            i(DEFAULT_TAG, message + "\n" + throwableToString(e));
        }
    }

    public static final void e(String message, Throwable e) {
        if (LOG_ENABLED) {
            e(DEFAULT_TAG, message + "\n" + throwableToString(e));
        }
    }

    public static final void d(String message, Throwable e) {
        if (LOG_ENABLED) {
            d(DEFAULT_TAG, message + "\n" + throwableToString(e));
        }
    }

    public static final void v(String message, Throwable e) {
        if (LOG_ENABLED) {
            v(DEFAULT_TAG, message + "\n" + throwableToString(e));
        }
    }

    public static final void w(String message, Throwable e) {
        if (LOG_ENABLED) {
            w(DEFAULT_TAG, message + "\n" + throwableToString(e));
        }
    }
}
