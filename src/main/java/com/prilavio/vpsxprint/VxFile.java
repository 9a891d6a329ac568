/*
 * A File subclass that hands its files to other apps. viewFile and sendFile wrap a file as a
 * FileProvider content URI inside a view or send intent. createDebugLogFile first copies Message's
 * debug.log into a dated file under Directory.temp(). All three go through start, which grants
 * read access to the URI, adds a new task when the context is not an Activity, and shows a toast
 * when no app accepts the intent.
 */
package com.prilavio.vpsxprint;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.prilavio.vpsxprint.file.Directory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's file type. Other apps see its files only as content URIs of the app's FileProvider.
 */
public class VxFile extends File {

  /**
   * FileProvider.getUriForFile looks the provider up by this authority, so it must equal the
   * authority the provider is declared with. For an application id a.b it is a.b.fileprovider.
   */
  public static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

  public VxFile(String path) {
    super(path);
  }

  public VxFile(String parent, String child) {
    super(parent, child);
  }

  public VxFile(File parent, String child) {
    super(parent, child);
  }

  /** Opens the file in another app that views this MIME type. */
  public static void viewFile(Context context, VxFile file, String mimeType) {
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(context, file), mimeType);
    start(context, intent);
  }

  /** Offers the file to the apps that receive this MIME type (mail, drives ...). */
  public static void sendFile(Context context, File file, String mimeType) {
    Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, contentUri(context, file));
    // The chooser shows the app picker every time instead of a remembered default. The null
    // argument gives it no title.
    start(context, Intent.createChooser(intent, null));
  }

  /** Copies the debug log to a dated text file in the temp folder and offers it for sending. */
  public static void createDebugLogFile(Context context) {
    // The yyyyMMdd_HHmmss pattern has one-second resolution, so two copies made within the same
    // second get the same name.
    String name = "DebugLog_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
    VxFile target = new VxFile(Directory.temp().getPath(), name);
    File log = Message.logFile(context);
    try {
      // Creates the temp folder when it is missing. If it cannot be made, the copy or
      // createNewFile below fails with an IOException.
      target.getParentFile().mkdirs();
      if (log.exists()) {
        // Files.copy without options refuses an existing target, so a same-second repeat ends in
        // the catch and nothing is sent.
        Files.copy(log.toPath(), target.toPath());
      } else {
        // With no log written yet, an empty file is still created so the send screen can open.
        target.createNewFile();
      }
    } catch (IOException e) {
      Message.logException("createDebugLogFile", name, e);
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.DebugLogSubject))
        .putExtra(Intent.EXTRA_STREAM, contentUri(context, target));
    start(context, Intent.createChooser(intent, null));
  }

  private static Uri contentUri(Context context, File file) {
    return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
  }

  private static void start(Context context, Intent intent) {
    // The receiving app can read the content URI only through this grant.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (!(context instanceof Activity)) {
      // Starting an activity from a non-Activity context, such as the application, requires
      // FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, R.string.NoAppToOpenFile, Toast.LENGTH_SHORT).show();
    }
  }
}
