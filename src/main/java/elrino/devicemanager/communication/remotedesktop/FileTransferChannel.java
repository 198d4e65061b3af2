package elrino.devicemanager.communication.remotedesktop;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Channel "filetransfer": lists and sends files below {@link RemoteDesktopHost#getDataRootPath()}.
 * Paths are relative to that folder, separated by '/'; "" is the folder itself.
 * <pre>
 * viewer: LIST &lt;path&gt;
 * host:   LIST &lt;count&gt;, then per entry: D 0 &lt;name&gt; (folder) or F &lt;size&gt; &lt;name&gt; (file)
 * viewer: GET &lt;path&gt;
 * host:   FILE &lt;length&gt;   followed by &lt;length&gt; bytes
 * host:   ERROR &lt;text&gt;    instead of either reply, e.g. for a path outside the folder
 * </pre>
 */
public class FileTransferChannel {
    private final RemoteDesktopHost host;

    public FileTransferChannel(RemoteDesktopHost host) {
        this.host = host;
    }

    /** Answer the viewer's requests until the viewer closes the channel. */
    public void handle(TransportServerChannel channel) {
        try {
            InputStream in = new BufferedInputStream(channel.getInputStream());
            OutputStream out = channel.getOutputStream();
            String line;
            while (!channel.isCancelled() && (line = LineIO.readLine(in)) != null) {
                int index = line.indexOf(' ');
                String cmd = index != -1 ? line.substring(0, index) : line;
                File file = resolve(index != -1 ? line.substring(index + 1) : "");
                if (file == null || !file.exists()) {
                    LineIO.writeLine(out, "ERROR not found");
                } else if ("LIST".equals(cmd) && file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files == null) files = new File[0];
                    LineIO.writeLine(out, "LIST " + files.length);
                    for (File f : files)
                        LineIO.writeLine(out, (f.isDirectory() ? "D 0 " : "F " + f.length() + " ") + f.getName());
                } else if ("GET".equals(cmd) && file.isFile()) {
                    LineIO.writeLine(out, "FILE " + file.length());
                    FileInputStream fin = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = fin.read(buffer)) != -1) out.write(buffer, 0, count);
                    } finally {
                        fin.close();
                    }
                    out.flush();
                } else {
                    LineIO.writeLine(out, "ERROR bad request");
                }
            }
        } catch (Exception e) {
            if (!channel.isCancelled()) Log.i("DeviceManager", "RemoteDesktop file transfer channel ended: " + e);
        }
    }

    /** The file for a relative path, or null if it lies outside the root folder. */
    private File resolve(String path) throws Exception {
        File root = new File(host.getDataRootPath()).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }
}
