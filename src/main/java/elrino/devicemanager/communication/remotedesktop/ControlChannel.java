package elrino.devicemanager.communication.remotedesktop;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Channel "control": input of the viewer, one line per event, no replies.
 * <pre>
 * DOWN &lt;x&gt; &lt;y&gt;    pointer down, x/y in screen pixels from the top left
 * MOVE &lt;x&gt; &lt;y&gt;    pointer move
 * UP &lt;x&gt; &lt;y&gt;      pointer up
 * KEY &lt;vk&gt; &lt;1|0&gt;  key down (1) or up (0), vk = Windows virtual-key code
 * </pre>
 */
public class ControlChannel {
    private final RemoteDesktopHost host;

    public ControlChannel(RemoteDesktopHost host) {
        this.host = host;
    }

    /** Inject the viewer's input until the viewer closes the channel. */
    public void handle(TransportServerChannel channel) {
        try {
            InputStream in = new BufferedInputStream(channel.getInputStream());
            String line;
            while (!channel.isCancelled() && (line = LineIO.readLine(in)) != null) {
                String[] part = line.split(" ");
                try {
                    if (part.length != 3) throw new IllegalArgumentException();
                    int a = Integer.parseInt(part[1]);
                    int b = Integer.parseInt(part[2]);
                    if ("DOWN".equals(part[0])) host.injectPointerDown(a, b);
                    else if ("MOVE".equals(part[0])) host.injectPointerMove(a, b);
                    else if ("UP".equals(part[0])) host.injectPointerUp(a, b);
                    else if ("KEY".equals(part[0])) host.injectKey(a, b != 0);
                    else throw new IllegalArgumentException();
                } catch (IllegalArgumentException e) {
                    Log.i("DeviceManager", "RemoteDesktop control: unknown input " + line);
                }
            }
        } catch (Exception e) {
            if (!channel.isCancelled()) Log.i("DeviceManager", "RemoteDesktop control channel ended: " + e);
        }
    }
}
