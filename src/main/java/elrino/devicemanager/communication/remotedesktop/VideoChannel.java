package elrino.devicemanager.communication.remotedesktop;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Channel "video": sends a screen image on each request of the viewer.
 * <pre>
 * viewer: FRAME
 * host:   FRAME &lt;width&gt; &lt;height&gt; &lt;dpiX&gt; &lt;dpiY&gt; &lt;length&gt;   followed by &lt;length&gt; bytes PNG
 * </pre>
 * Width and height are the screen size from {@link RemoteDesktopHost#getScreenInfo()}, the space of
 * the pointer coordinates on the control channel.
 */
public class VideoChannel {
    private final RemoteDesktopHost host;

    public VideoChannel(RemoteDesktopHost host) {
        this.host = host;
    }

    /** Serve frame requests until the viewer closes the channel. */
    public void handle(TransportServerChannel channel) {
        try {
            InputStream in = new BufferedInputStream(channel.getInputStream());
            OutputStream out = channel.getOutputStream();
            String line;
            while (!channel.isCancelled() && (line = LineIO.readLine(in)) != null) {
                if (!"FRAME".equals(line)) continue;
                RemoteDesktopHost.ScreenInfo info = host.getScreenInfo();
                Bitmap bitmap = host.captureScreen();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                bitmap.recycle();
                LineIO.writeLine(out, "FRAME " + info.width + " " + info.height + " " + info.dpiX + " " + info.dpiY + " " + png.size());
                png.writeTo(out);
                out.flush();
            }
        } catch (Exception e) {
            if (!channel.isCancelled()) Log.i("DeviceManager", "RemoteDesktop video channel ended: " + e);
        }
    }
}
