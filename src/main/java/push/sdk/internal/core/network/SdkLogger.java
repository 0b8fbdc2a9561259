package push.sdk.internal.core.network;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The SDK's log: logcat while logEnabled is set, and lines written to the log file.
 */
public class SdkLogger {

    public static String logFilePath;
    public static String indexFilePath;
    public static boolean logEnabled = false;

    public static void log(String tag, String message) {
        if (logEnabled) Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        if (logEnabled) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (logEnabled) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (logEnabled) Log.w(tag, message);
    }

    /**
     * Appends one line to the log file; nothing is written before its path is set.
     */
    public static synchronized void write(String tag, String message, String level) {
        if (logFilePath == null) return;
        try (FileWriter writer = new FileWriter(logFilePath, true)) {
            writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.w("SdkLogger", "cannot write the log file", e);
        }
    }
}
