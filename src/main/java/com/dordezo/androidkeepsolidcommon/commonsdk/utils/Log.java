/*
 * Forwards each call to the platform logger at the same level. When file logging is switched on,
 * it also appends a time-stamped line to a text file for the current day in a folder on external
 * storage. Both switches are compile-time constants, and with LOG_TO_FILE_ENABLED false the
 * file-writing path is never entered. The file helpers share the static logFolder, which
 * saveLogFile sets before any write.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
  /**
   * When false, every method below does nothing at all, not even platform logging.
   */
  public static final boolean LOG_ENABLED = true;
  private static final String LOG_TYPE_I = "I";
  private static final String LOG_TYPE_E = "E";
  private static final String LOG_TYPE_V = "V";
  private static final String LOG_TYPE_D = "D";
  private static final String LOG_TYPE_W = "W";
  private static final String LOG_TYPE_WTF = "WTF";
  private static final String LOG_FOLDER_NAME = "VPNULogs";
  public static final boolean LOG_TO_FILE_ENABLED = false;
  public static final boolean LOG_MULTIPLE_FILES = false;
  /**
   * Set by saveLogFile before each write; the write helpers resolve their files against it, so
   * they need it set first.
   */
  private static File logFolder;


  public static void i(String tag, String message) {
    if (LOG_ENABLED) {
      android.util.Log.i(tag, message);
      if (LOG_TO_FILE_ENABLED) {
        saveLogFile(tag, message, LOG_TYPE_I);
      }
    }
  }

  public static void e(String tag, String message) {
    if (LOG_ENABLED) {
      android.util.Log.e(tag, message);
      if (LOG_TO_FILE_ENABLED) {
        saveLogFile(tag, message, LOG_TYPE_E);
      }
    }
  }

  public static void d(String tag, String message) {
    if (LOG_ENABLED) {
      android.util.Log.d(tag, message);
      if (LOG_TO_FILE_ENABLED) {
        saveLogFile(tag, message, LOG_TYPE_D);
      }
    }
  }

  public static void v(String tag, String message) {
    if (LOG_ENABLED) {
      android.util.Log.v(tag, message);
      if (LOG_TO_FILE_ENABLED) {
        saveLogFile(tag, message, LOG_TYPE_V);
      }
    }
  }

  public static void w(String tag, String message) {
    if (LOG_ENABLED) {
      android.util.Log.w(tag, message);
      if (LOG_TO_FILE_ENABLED) {
        saveLogFile(tag, message, LOG_TYPE_W);
      }
    }
  }

  public static void wtf(String tag, String message) {
    if (LOG_ENABLED) {
      android.util.Log.wtf(tag, message);
      if (LOG_TO_FILE_ENABLED) {
        saveLogFile(tag, message, LOG_TYPE_WTF);
      }
    }
  }

  /**
   * mkdir creates only the last folder level, and its result is not checked; a failure shows up
   * later as an IOException in writeToFile.
   */
  private static void saveLogFile(String tag, String message, String logType) {
    File exStorage = Environment.getExternalStorageDirectory();
    logFolder = new File(exStorage, LOG_FOLDER_NAME + "/");
    if (!logFolder.exists()) {
      logFolder.mkdir();
    }

    Date now = new Date();
    // Each line reads month.day time with milliseconds, then the level in brackets, a slash, the
    // tag, a colon and the message.
    SimpleDateFormat timeFormat = new SimpleDateFormat("MM.dd HH:mm:ss.SSS");
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
    String timeForLog = timeFormat.format(now);
    // The day-month-year stamp names the file, so each calendar day starts a new log file.
    String dateForFile = dateFormat.format(now);

    message = timeForLog + " [" + logType + "]/" + tag + ": " + message;
    writeToOneFile(message, dateForFile);
  }

  private static void writeToOneFile(String message, String date) {
    File logFile = new File(logFolder, "log_" + date + ".txt");
    writeToFile(logFile, message);
  }

  /**
   * Writes to a file named after the tag, inside a subfolder of logFolder that is created if it is
   * missing.
   */
  private static void writeToSeparatedFiles(String tag, String message, String folderName) {
    File folderFile = new File(logFolder, folderName + "/");
    if (!folderFile.exists()) {
      folderFile.mkdir();
    }

    File logFile = new File(folderFile, "log_" + tag + ".txt");
    writeToFile(logFile, message);
  }

  /**
   * The writer is opened in append mode, so earlier lines are kept and each message ends with a
   * line break. A failed createNewFile is only printed, and the open is still tried.
   */
  private static void writeToFile(File logFile, String message) {
    if (!logFile.exists()) {
      try {
        logFile.createNewFile();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }
    try {
      FileOutputStream ous = new FileOutputStream(logFile, true);
      OutputStreamWriter osw = new OutputStreamWriter(ous);
      BufferedWriter bw = new BufferedWriter(osw);
      bw.write(message);
      bw.newLine();
      bw.close();
      osw.close();
      ous.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
