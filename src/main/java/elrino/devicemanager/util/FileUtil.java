/*
 * Static file-system helpers built on java.io and NIO channels: whole-file copy, read and write,
 * MD5 digests, size and existence checks, recursive delete and move, and path joining.
 * moveDirectory applies copyFile plus delete recursively. migrateInternalToShared uses it to move
 * a legacy folder into a shared one only when the shared one is empty. No state is kept; most
 * helpers let IOException propagate, while the MD5 helpers return null or 0 instead.
 */
package elrino.devicemanager.util;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileUtil {

    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        File source = new File(sourcePath);
        File dest = new File(targetPath);
        // Missing parent directories are created first. Opening a FileOutputStream truncates an
        // existing target, so the target is overwritten, not appended to.
        if (!dest.getParentFile().exists()) dest.getParentFile().mkdirs();
        if (!dest.exists()) {
            dest.createNewFile();
        }
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(dest).getChannel();
            // One transferFrom call copies from position 0 up to the source size at that moment;
            // both channels are closed in finally even if the copy throws.
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null)
                src.close();
            if (dst != null)
                dst.close();
        }
    }

    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            // Feeds the file into the digest in 1 KB blocks; any failure, such as a missing file,
            // returns null instead of throwing.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static long fileToMD5Long(String filePath) {
        String result = fileToMD5(filePath);
        // A null or empty digest string maps to 0, so 0 also stands for an unreadable file.
        if ((result == null) || (result.isEmpty())) {
            return 0;
        } else {
            // Parses slices of the hex digest and adds their 64-bit values; longValue keeps only
            // the low 64 bits, so the result can be negative and the sum wraps on overflow.
            BigInteger val1 = new BigInteger(result.substring(0, 16), 16);
            BigInteger val2 = new BigInteger(result.substring(16, 31), 16);
            return val1.longValue() + val2.longValue();
        }
    }

    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a
            // leading zero: 0x0A gives 0x10A, then "10a", then "0a". The string is uppercased at
            // the end, giving 32 characters for MD5.
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toUpperCase();
    }

    public static void writeToFile(String file, byte[] data) throws Exception {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.flush();
        fos.close();
    }

    public static void writeToFile(String filename, String data) throws Exception {
        PrintWriter out = new PrintWriter(filename);
        out.write(data);
        out.flush();
        out.close();
    }

    public static byte[] readFromFile(String file) throws IOException {
        File f = new File(file);
        FileInputStream fis = new FileInputStream(f);
        try {
            int size=(int)f.length();
            byte[] data = new byte[size];
            // The buffer is sized from the file length read before reading; readFully throws
            // EOFException if fewer bytes arrive.
            new DataInputStream(fis).readFully(data, 0, size);
            return data;
        } finally {
            fis.close();
        }
    }

    public static String readTextFromFile(String file) throws IOException{
        // The bytes are decoded with the platform default charset.
        return new String(readFromFile(file));
    }

    public static boolean exists(String file){
        File f = new File(file);
        return f.exists();
    }

    public static long fileSize(String file) {
        File f = new File(file);
        if(f.exists()){
            return f.length();
        }else return 0;
    }

    public static boolean deleteIfExists(String file) {
        File f = new File(file);
        if(f.exists()){
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            // Returns true whenever the file existed, even if delete itself failed.
            return true;
        }else return false;
    }

    public static boolean deleteDirectoryIfExists(String path) {
        File f = new File(path);
        if (f.exists()) {
            deleteDirectory(f);
            return true;
        } else return false;
    }

    public static boolean deleteDirectory(File path) {

        // Children are deleted depth-first before their directory, and a plain file has no listing
        // so it is deleted directly; only the top-level delete result is returned.
        if (path.listFiles() != null) {
            for (final File file : path.listFiles()) {
                deleteDirectory(file);
            }
        }
        return path.delete();
    }

    /**
     * Recursively moves a file or directory from source to target.
     */
    public static void moveDirectory(File source, File target) throws IOException {
        if (!source.exists()) return;
        if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdirs();
            }
            File[] files = source.listFiles();
            if (files != null) {
                for (File f : files) {
                    moveDirectory(f, new File(target, f.getName()));
                }
            }
            // Deleting the source directory succeeds only once all its children have been moved
            // out.
            source.delete();
        } else {
            // Copy the file, then delete the source
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            copyFile(source.getAbsolutePath(), target.getAbsolutePath());
            source.delete();
        }
    }

    /**
     * If the legacy internal {@code filesDir/devicemanager} directory exists
     * AND the shared directory is empty (or missing), move every file/folder
     * across.
     *
     * It's a no-op if there's nothing to migrate or if shared is already
     * populated.
     */
    public static void migrateInternalToShared(File internalRoot, File sharedRoot) {
        File legacyDir = new File(internalRoot, "devicemanager");
        boolean sharedEmpty = !sharedRoot.exists()
                || sharedRoot.list() == null
                || sharedRoot.list().length == 0;
        // The equality check keeps a folder from being moved into itself when both paths name the
        // same place.
        if (legacyDir.exists() && sharedEmpty && !legacyDir.equals(sharedRoot)) {
            try {
                moveDirectory(legacyDir, sharedRoot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Combines the path safely
     *
     * @param path  base path
     * @param file_name file to attach
     * @return combined path
     */
    public static String combinePath(String path, String file_name) {
        // A slash is added only when missing: ("data", "a.txt") and ("data/", "a.txt") both give
        // "data/a.txt".
        if (!path.endsWith("/")) path = path + "/";
        return path + file_name;
    }

    public static void appendTextToFile(String filename, String text) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(filename, true));
        out.write(text);
        // newLine appends the platform line separator after the text; FileWriter in append mode
        // creates the file if it is absent.
        out.newLine();
        out.flush();
        out.close();

    }

    public static void mkdirs(String name) {
        new File(name).mkdirs();
    }
}
