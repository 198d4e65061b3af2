/*
 * Static helpers for device setup data. Two readers scan a zip archive and keep the decoded text
 * of one named entry. A template loader fills date, time and device placeholders. Smaller helpers
 * turn a key-to-number map into text lines, take a set difference and pick a settings directory.
 * The static methods share no state and need no call order; none of them reads or writes the
 * public instance fields.
 */
package elrino.devicemanager.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import elrino.devicemanager.communication.DeviceManager;

public class ConfigurationHelper {

    public int loadresult = 0;
    public int errorcount = 0;
    public HashMap<String, Long> loadedValues;
    public Set<String> unknownKeys;
    public Set<String> missingKeys;

    /**
     * Reads each non-directory entry fully and keeps the ISO-8859-1 text of the entry named
     * device_name plus ".txt", compared case-insensitively. If several entries match, the last one
     * wins. If none matches, both returned strings stay empty. The archive stream is closed even
     * when reading throws.
     */
    public static String[] getAdditionalInfo(String filename, String device_name) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(filename));
        ZipEntry entry;
        byte[] buffer = new byte[1024];

        String infoText = "";

        try {
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                if (entry.getName().equalsIgnoreCase(device_name + ".txt")) {
                    infoText = new String(out.toByteArray(), "ISO-8859-1");
                }
                out.close();
            }
        } finally {
            in.close();
        }
        String[] titleAndDescription = {"", ""};

        // First line is the title, the rest (starting with the line break) is the description
        if (infoText.contains("\n")) {
            // The array is filled only when the text contains a line break; a single-line file
            // with no break leaves both title and description empty.
            titleAndDescription[0] = infoText.substring(0, infoText.indexOf("\n"));
            titleAndDescription[1] = infoText.substring(infoText.indexOf("\n"));
        }

        return titleAndDescription;
    }

    /**
     * Loads a  comment from an SETUP file
     *
     * @param filename filename to the comment from
     */
    public static String loadComment(String filename) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(filename));
        ZipEntry entry;
        byte[] buffer = new byte[1024];

        String comment = "";

        try {
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                // This is the same scan as getAdditionalInfo with a fixed entry name, but the
                // bytes are decoded as UTF-8; an archive without Comment.txt returns an empty
                // string.
                if (entry.getName().equalsIgnoreCase("Comment.txt")) {
                    comment = new String(out.toByteArray(), "UTF-8");
                }
                out.close();
            }
        } finally {
            in.close();
        }

        return comment;
    }

    /**
     * Loads an SETUP comment from an optional template file
     *
     * @param template_filename filename of the comment template file
     * @param deviceManager      Device Manager whose serial and version are filled in
     */
    public static String loadCommentTemplate(String template_filename, DeviceManager deviceManager) throws Exception {
        File file = new File(template_filename);
        // A missing path or a directory yields an empty string, not an exception; read errors on
        // an existing file still propagate.
        if (file.exists() && file.isFile()) {
            String comment = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), "ISO-8859-1");

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat datetimeFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
            // Every occurrence of each placeholder is replaced. Dates use
            // day.month.four-digit-year and times use 24-hour hours:minutes. The serial and
            // version come from deviceManager, so it must be non-null whenever the template
            // exists.
            comment=comment.replace("$DATE$", dateFormat.format(new Date()));
            comment=comment.replace("$TIME$", timeFormat.format(new Date()));
            comment=comment.replace("$DATETIME$", datetimeFormat.format(new Date()));
            comment=comment.replace("$DA_SERIAL$", deviceManager.getHardwareSerialString());
            comment = comment.replace("$DA_VERSION$", deviceManager.getSoftwareVersionString());
            return comment;
        } else {
            return "";
        }
    }

    /**
     * Writes one key=value line per entry, ending in CRLF, so {"Gain" -> 5} becomes "Gain=5\r\n".
     * Line order follows HashMap iteration, an empty map gives "", and a null value prints as
     * null.
     */
    public static String generateTextConfig(HashMap<String, Long> cfg) {
        String result = "";
        for (Map.Entry<String, Long> entry : cfg.entrySet()) {
            result += entry.getKey() + "=" + entry.getValue() + "\r\n";
        }
        return result;
    }

    /**
     * Returns a new set and leaves both inputs untouched: {a, b, c} except {b, x} gives {a, c}.
     */
    public static Set<String> except(Set<String> set1, Set<String> set2) {
        Set<String> set = new HashSet<String>();
        set.addAll(set1);
        set.removeAll(set2);
        return set;
    }

    /**
     * Returns a valid path for the specified directory
     *
     * @param name name of the subdirectory
     */
    public static String prepareSettingsDir(String name) {

        File path = Environment.getExternalStorageDirectory();
        // External storage is used only if it is both readable and writable; otherwise the
        // subdirectory goes under the system root directory.
        if (!(path.canRead() && path.canWrite())) {
            path = Environment.getRootDirectory();
        }
        path = new File(path, name);
        // The mkdirs result is ignored, so the returned path may name a directory that could not
        // be created.
        path.mkdirs();
        return path.getAbsolutePath();
    }
}
