/*
 * Unpacks a zip held in memory into a destination directory. Each file entry is first read fully
 * into a buffer. An entry named delete.job, in any letter case, is decoded with the platform
 * default charset and handed to DeleteJob along with the destination. Every other file is written
 * below dest, overwriting what is there. Directory entries are skipped and parent directories are
 * created for each file, so zips without explicit directory entries still unpack.
 */
package elrino.devicemanager.util.onlineupdate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInstaller {
    static public void install(byte[] data, String dest) throws FileNotFoundException, IOException, Exception {
        new File(dest).mkdirs();
        ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(data));
        ZipEntry entry = null;
        while ((entry = zipStream.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int amount;
                while ((amount = zipStream.read(buf, 0, 1024)) != -1) {
                    content.write(buf, 0, amount);
                }
                content.flush();
                if (entry.getName().equalsIgnoreCase("delete.job")) {
                    DeleteJob.doDeleteJob(new String(content.toByteArray()), dest);
                }
                else {
                    // Backslash separators in entry names become slashes, so an entry like
                    // sub\file.txt lands in a subdirectory.
                    String filename = (dest + "/" + entry.getName()).replace('\\', '/');

                    File target = new File(filename);
                    // Skip entries that would be written outside the destination directory
                    String destPath = new File(dest).getCanonicalPath() + File.separator;
                    if (!target.getCanonicalPath().startsWith(destPath)) {
                        content.close();
                        continue;
                    }
                    new File(target.getParent()).mkdirs();
                    FileOutputStream outfile = new FileOutputStream(target);
                    try {
                        outfile.write(content.toByteArray());
                        outfile.flush();
                    } finally {
                        outfile.close();
                    }

                    content.close();
                }
            }
        }
        zipStream.close();
    }
}
