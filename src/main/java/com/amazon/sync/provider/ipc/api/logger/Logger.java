/*
 * Writes each message twice: through android.util.Log, and under a lock into a file in the app's
 * files dir once init has given that dir. Every call goes through log, which formats the text and
 * picks the Log call for the priority. It then goes through appendToFile, which rolls the file
 * over when it has grown too large and appends one stamped line.
 */
package com.amazon.sync.provider.ipc.api.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The service's log. Each line goes to android.util.Log and, once init has run, is also appended to
 * csf.log in the app's files dir. Past MAX_FILE_BYTES the file rolls over to csf.1.log, which
 * CSFLogProvider serves beside it.
 */
public final class Logger {

    private static final String TAG = "CSF";
    private static final String LOG_FILE = "csf.log";
    private static final String ROLLED_LOG_FILE = "csf.1.log";
    /**
     * 512 KiB, that is 524288 bytes. The check runs before each append, so a file can pass the
     * limit by one entry before it is rolled over.
     */
    private static final long MAX_FILE_BYTES = 512 * 1024;

    /**
     * Guards s_logDir and every append, so lines from different threads never interleave in the
     * file.
     */
    private static final Object s_fileLock = new Object();
    /**
     * Null until init runs. While it is null, appendToFile writes nothing, so early messages reach
     * only android.util.Log.
     */
    private static File s_logDir;

    private Logger() {}

    /** Starts writing the log files in the context's files dir. */
    public static void init(final Context context) {
        synchronized (s_fileLock) {
            s_logDir = context.getFilesDir();
        }
    }

    public static void v(final String message, final Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    public static void d(final String message, final Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void i(final String message, final Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(final String message, final Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void w(final Throwable throwable, final String message, final Object... args) {
        log(Log.WARN, throwable, message, args);
    }

    public static void e(final String message, final Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(final Throwable throwable, final String message, final Object... args) {
        log(Log.ERROR, throwable, message, args);
    }

    public static void wtf(final String message, final Object... args) {
        log(Log.ASSERT, null, message, args);
    }

    private static void log(final int priority, final Throwable throwable, final String message, final Object... args) {
        // Callers pass ready strings too, some holding '%', so only a call with arguments formats.
        final String text = (args.length == 0) ? message : String.format(Locale.US, message, args);
        if (priority == Log.ASSERT) {
            Log.wtf(TAG, text, throwable);
        } else {
            // Log.println takes no throwable, so the stack trace is appended to the text by hand.
            Log.println(priority, TAG, (throwable == null) ? text : text + '\n' + Log.getStackTraceString(throwable));
        }
        appendToFile(priority, text, throwable);
    }

    private static void appendToFile(final int priority, final String text, final Throwable throwable) {
        synchronized (s_fileLock) {
            if (s_logDir == null) {
                return;
            }
            final File logFile = new File(s_logDir, LOG_FILE);
            // When the rename fails, the warning is logged and writing goes on to the same
            // oversized file.
            if (logFile.length() > MAX_FILE_BYTES && !logFile.renameTo(new File(s_logDir, ROLLED_LOG_FILE))) {
                Log.w(TAG, "Unable to roll over " + logFile);
            }
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                writer.printf(Locale.US, "%s %s %s: %s%n",
                        new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()),
                        "VDIWEA".charAt(priority - Log.VERBOSE), Thread.currentThread().getName(), text);
                if (throwable != null) {
                    throwable.printStackTrace(writer);
                }
            } catch (IOException e) {
                // The file is a copy of what went to android.util.Log above; losing it must not
                // stop the caller.
                Log.w(TAG, "Unable to write " + logFile, e);
            }
        }
    }
}
