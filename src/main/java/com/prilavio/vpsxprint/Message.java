/*
 * Writes debug text to logcat under one tag. While Config.debugLogging is set and
 * VxApplication.application exists, it also appends a timestamped line to debug.log in the app's
 * files folder. issue and logException both end in the synchronized append, so concurrent callers
 * write whole lines one at a time. logFile is shared with VxFile, which copies the same file when
 * the user sends the log.
 */
package com.prilavio.vpsxprint;

import android.content.Context;
import android.util.Log;

import com.prilavio.vpsxprint.appconfig.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's debug log: every line goes to logcat, and while debug logging is on it is also appended
 * to the debug log file that VxFile.createDebugLogFile shares.
 */
public class Message {

  private static final String TAG = "VxPrint";
  /**
   * 1024 * 1024 = 1,048,576 bytes, checked before each write. A file still below the limit gets
   * the line appended and may end up past it by that one line. The next write then sees it full
   * and overwrites it.
   */
  private static final long MAX_LOG_SIZE = 1024 * 1024;

  public static void issue(String text) {
    Log.d(TAG, String.valueOf(text));
    append(text);
  }

  public static void issue(String label, String value) {
    issue(label + ": " + value);
  }

  public static void logException(String where, String what, Throwable e) {
    Log.e(TAG, where + " " + what, e);
    append(where + " " + what + " " + e);
  }

  /** Class.method:line of the method that called the caller of this. */
  public static String getCallerLocation() {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    if (stack.length < 3) {
      return "";
    }
    // stack[0] is getCallerLocation itself and stack[1] is the method that called it, so stack[2]
    // is that method's caller.
    StackTraceElement caller = stack[2];
    String className = caller.getClassName();
    return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ":" + caller.getLineNumber();
  }

  static File logFile(Context context) {
    return new File(context.getFilesDir(), "debug.log");
  }

  private static synchronized void append(String text) {
    // Returns before touching the file while logging is off, or before the application object has
    // been set.
    if (!Config.debugLogging || VxApplication.application == null) {
      return;
    }
    File file = logFile(VxApplication.application);
    // Starts again once the file is full, so the log cannot fill the device.
    boolean keep = file.length() < MAX_LOG_SIZE;
    try (FileWriter writer = new FileWriter(file, keep)) {
      writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + text + "\n");
    } catch (IOException e) {
      Log.e(TAG, "debug log", e);
    }
  }
}
