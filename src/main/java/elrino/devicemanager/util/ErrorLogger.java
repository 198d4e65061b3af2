/*
 * Writes error messages and stack traces to one log file under the app's files directory, using
 * static state shared by all callers. init must run first, because it fixes the path and builds a
 * header with the app version, the current time and the Android version. Each print opens the file
 * lazily and writes the header on every reopen. close releases the writer so the next print starts
 * a new session.
 */
package elrino.devicemanager.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorLogger {
    /**
     * These are size bounds in bytes for reusing the existing file; a file outside 50 bytes to 10
     * MB is overwritten on the next open instead of appended to.
     */
    private static final int MINSIZE = 50;
    private static final int MAXSIZE = 1024 * 1024 * 10; //10 MB
    private static String logfilename = "";
    private static StringBuffer logfileHeader;
    private static FileWriter logfileWriter;
    private static PrintWriter logPrintWriter;

    public static void init(Context context) {
        // The empty-path check makes init take effect once per process; later calls keep the first
        // path and header.
        if ("".equals(logfilename) ) {
            File filesDir = context.getFilesDir();
            logfilename = filesDir.getAbsolutePath() + "/data/protocol/Errorlog.txt";
            FileUtil.mkdirs(filesDir.getAbsolutePath() + "/data/protocol");

            try {
                context.getPackageManager();

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

                logfileHeader = new StringBuffer();
                logfileHeader.append("Device Manager " + AppInfo.getVersionName(context));
                logfileHeader.append(System.lineSeparator());
                logfileHeader.append("Date: " + simpleDateFormat.format(new Date()));
                logfileHeader.append(System.lineSeparator());
                logfileHeader.append("OS: Android " + AndroidDevice.getAndroidVersion() + " (" + AndroidDevice.getAndroidVersionName() + "), SDK " + AndroidDevice.getAndroidSDK());
                logfileHeader.append(System.lineSeparator());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void open() {
        if (logfileWriter == null) {
            try {
                // Start a new file if the existing one is too small or too large
                boolean append = true;
                if (FileUtil.exists(logfilename)) {
                    // Example: an existing 30-byte or 12 MB file is truncated and a 2 KB file is
                    // appended to; a missing file keeps append true, which simply creates it.
                    append = getFileSize() >= MINSIZE && getFileSize() <= MAXSIZE;
                }
                new File(logfilename).getParentFile().mkdirs();
                logfileWriter = new FileWriter(logfilename, append);
                logPrintWriter = new PrintWriter(logfileWriter);
                // The header is written on every open, so each session in an appended file starts
                // with its own header block.
                logPrintWriter.println(logfileHeader.toString());
                logPrintWriter.flush();
                logfileWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void close() {
        if (logfileWriter != null) {
            try {
                logPrintWriter.flush();
                logfileWriter.flush();

                logPrintWriter.close();
                logfileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Nulling both writers makes open() treat the logger as closed, so the next print
            // reopens the file instead of writing to a closed stream.
            logfileWriter = null;
            logPrintWriter = null;
        }
    }

    public static String getFilePath() {
        return logfilename;
    }

    public static void deleteFile() {
        // The writer is closed first so that no handle stays open and the next print reopens a new
        // file.
        close();
        FileUtil.deleteIfExists(logfilename);
    }

    public static long getFileSize() {
        return FileUtil.fileSize(logfilename);
    }


    public static void print(String message, Throwable ex) {
        open();
        if (logPrintWriter != null) {
            try {
                logPrintWriter.println(message);
                // The stack trace follows the message line, and two blank lines separate entries.
                // Both writers are flushed after each entry so the file is current if the app
                // stops.
                ex.printStackTrace(logPrintWriter);
                logPrintWriter.println();
                logPrintWriter.println();
                logPrintWriter.flush();
                logfileWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void print(String message) {
        open();
        if (logPrintWriter != null) {
            try {
                logPrintWriter.println(message);
                logPrintWriter.println();
                logPrintWriter.println();
                logPrintWriter.flush();
                logfileWriter.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
