/*
 * Writes messages to the Android log under one tag and, while a buffer exists, also to memory as
 * lines of timestamp, level letter and text; errors are also sent with device details through
 * PushAPI.send. init sets the context, reads the "log" preference level (default 2) and installs
 * an uncaught exception handler, so reporting and file handling need it first. persistLog writes
 * the buffer to an "applog-" file in the app's files directory, stops buffering and keeps the five
 * newest files, which readLog and getLogFileNames serve back.
 */
package im.happening.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Comparator;

public class AppLog {
  private static Context context;
  private static Bundle deviceInfo;
  /**
   * 0 disables buffering; above 1 persistLog also writes a file.
   */
  private static int logLevel = 0;
  /**
   * Null means buffering is off; StringBuffer synchronizes appends from different threads.
   */
  public static StringBuffer buffer;

  public static int debug(String message) {
    // Append failures are ignored so a log call never throws.
    if (buffer != null) {
      try {
        buffer.append(System.currentTimeMillis());
        buffer.append(" D/");
        buffer.append(message);
        buffer.append("\n");
      }
      catch (Exception e) {
      }
    }
    return Log.d("happening", message);
  }

  public static int logError(String message, Throwable throwable) {
    if (throwable != null) {
      String trace = Log.getStackTraceString(throwable);
      if (trace != null && !trace.isEmpty()) {
        message = message + "\n" + trace;
      } else {
        message = message + "\n" + throwable.getMessage();
      }
    }
    if (buffer != null) {
      try {
        buffer.append(System.currentTimeMillis());
        buffer.append(" E/");
        buffer.append(message);
        buffer.append("\n");
      }
      catch (Exception e) {
      }
    }
    try {
      // A clone gives each report its own "exception" entry; any failure, including a call before
      // init, is swallowed.
      Bundle bundle = (Bundle)deviceInfo.clone();
      bundle.putString("exception", message);
      PushAPI.send(context, bundle);
    }
    catch (Exception e) {
    }
    return Log.e("happening", message);
  }

  public static int warn(String message)
  {
    return logWarn(message, null);
  }

  public static int logWarn(String message, Throwable throwable) {
    if (throwable != null) {
      String trace = Log.getStackTraceString(throwable);
      if (trace != null && !trace.isEmpty()) {
        message = message + "\n" + trace;
      } else {
        message = message + "\n" + throwable.getMessage();
      }
    }
    if (buffer != null) {
      try {
        buffer.append(System.currentTimeMillis());
        buffer.append(" W/");
        buffer.append(message);
        buffer.append("\n");
      }
      catch (Exception e) {
      }
    }

    return Log.w("happening", message);
  }

  public static int info(String message) {
    if (buffer != null) {
      try {
        buffer.append(System.currentTimeMillis());
        buffer.append(" I/");
        buffer.append(message);
        buffer.append("\n");
      }
      catch (Exception e) {
      }
    }
    return Log.i("happening", message);
  }

  public static int error(String message)
  {
    return logError(message, null);
  }

  public static void init(Context appContext) {
    context = appContext;

    logLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt("log", 2);
    // An existing buffer is kept, so a repeated init does not drop buffered lines.
    if ((logLevel > 0) && (buffer == null)) {
      buffer = new StringBuffer();
    }

    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Prevents chaining another wrapper when init runs more than once.
    if ((defaultHandler == null) || (!(defaultHandler instanceof ExceptionHandler))) {
      Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(defaultHandler));
    }
  }

  public static void persistLog() {
    String fileName = "applog-" + System.currentTimeMillis() + ".log";
    if (logLevel > 1) {
      try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        writer.append(buffer);
        writer.close();
      }
      catch (Exception e) {
        warn("error persisting application log; " + e.toString());
      }
    }
    // Later messages go only to the Android log until init creates a buffer again.
    buffer = null;
    // keep only the five newest log files
    File[] files = listLogFiles();
    // Files are oldest first; with 8 files indices 0 to 2 are deleted, leaving the five newest.
    for (int i = 0; (files != null) && (i < files.length - 5); i++) {
      info("removing old log file " + files[i].toString());
      files[i].delete();
    }
  }

  // log files, oldest first
  private static File[] listLogFiles() {
    File[] files = context.getFilesDir().listFiles(new LogFileFilter());
    Arrays.sort(files, new OldestFirst());
    return files;
  }

  public static String[] getLogFileNames() {
    File[] files = listLogFiles();
    String[] names = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      names[i] = files[i].getName();
    }
    return names;
  }

  public static String readLog(String name) {
    String result;
    if (name == null) {
      result = (buffer == null ? "<logging disabled>" : AppLog.buffer.toString());
    }
    else {
      File file = new File(context.getFilesDir().getAbsolutePath() + "/" + name);
      // The canonical path check rejects names such as "../x" that resolve outside the files
      // directory.
      if (!isInFilesDir(file) || !file.exists()) {
        result = "<no such file: " + file.getAbsolutePath() + ">";
      }
      else {
        try (InputStream stream = new FileInputStream(file)) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
          StringBuilder builder = new StringBuilder();
          String line = "";
          while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
          }
          result = builder.toString();
        }
        catch (Exception e) {
          result = "<exception: " + e.toString() + ">";
        }
      }
    }
    return result;
  }

  private static boolean isInFilesDir(File file) {
    try {
      // The separator keeps a sibling directory sharing the same name prefix from matching.
      String base = context.getFilesDir().getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException e) {
      return false;
    }
  }

  static
  {
    deviceInfo = new Bundle();

    // Every error report carries "rpc" set to "exception" beside the device fields.
    deviceInfo.putString("rpc", "exception");

    deviceInfo.putString("manufacturer", Build.MANUFACTURER);
    deviceInfo.putString("brand", Build.BRAND);
    deviceInfo.putString("product", Build.PRODUCT);
    deviceInfo.putString("model", Build.MODEL);

    deviceInfo.putInt("sdk", Build.VERSION.SDK_INT);
    deviceInfo.putString("incremental", Build.VERSION.INCREMENTAL);
    deviceInfo.putString("release", Build.VERSION.RELEASE);
  }

  static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
      this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
      try {
        AppLog.logError("AppLog.uncaughtException", throwable);
        AppLog.persistLog();
      }
      catch (Exception e) {
        AppLog.logError("AppLog.uncaughtException error while handling uncaught exception", e);
      }
      if (this.defaultHandler != null) {
        this.defaultHandler.uncaughtException(thread, throwable);
      }
    }
  }

  static final class LogFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name)
    {
      return name.startsWith("applog-");
    }
  }

  static final class OldestFirst implements Comparator {
    public int compareByModified(File first, File second)
    {
      if (first.lastModified() > second.lastModified()) {
        return 1;
      }
      return -1;
    }

    @Override
    public int compare(Object first, Object second) {
      return compareByModified((File)first, (File)second);
    }
  }
}
