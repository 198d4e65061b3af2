package elrino.devicemanager.communication.remotedesktop;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A single channel connection to the TransportServer.
 * <p>
 * Protocol:
 * <ul>
 *   <li>Read hello {@code TRANSPORTSERVER: <version>}, send {@code CHANNELID: <channelID>}.
 *   <li>Wait for {@code CHANNELID NOT FOUND}, {@code REJECTED} or {@code CONNECTED}.
 *       On {@code CHANNELID NOT FOUND} or {@code REJECTED} the channel is closed without sending anything.
 *       On {@code CONNECTED} the ChannelDispatcher handler is invoked, which works on the socket streams
 *       itself. When the handler returns the connection is closed and the listener is notified.
 * </ul>
 */
public class TransportServerChannel {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int HANDSHAKE_TIMEOUT_MS = 20000;

    public interface Listener {
        /** Called when the channel has been closed (handler returned, error or disconnect). */
        void onChannelClosed(TransportServerChannel channel);
    }

    private final String server;
    private final int port;
    private final String channelID;
    private final String channelName;
    private final String controlID;
    private final ChannelDispatcher dispatcher;
    private final Listener listener;

    private volatile Socket socket;
    private Thread thread;
    private volatile boolean cancelled = false;
    private volatile boolean connected = false;

    private InputStream in;
    private OutputStream out;

    public TransportServerChannel(String server, int port, String channelID, String channelName, String controlID,
                                  ChannelDispatcher dispatcher, Listener listener) {
        this.server = server;
        this.port = port;
        this.channelID = channelID;
        this.channelName = channelName;
        this.controlID = controlID;
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    /** Start the channel connection on its own thread. */
    public void connect() {
        thread = new Thread(new Runnable() {
            @Override public void run() { threadProc(); }
        }, "RdChannel-" + channelName);
        thread.start();
    }

    /** Cancel the channel and close the socket. */
    public void disconnect() {
        cancelled = true;
        closeSocket();
    }

    private void threadProc() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            in = socket.getInputStream();
            out = socket.getOutputStream();

            // Hello from TransportServer
            String hello = LineIO.readLine(in);
            if (hello == null || !hello.startsWith("TRANSPORTSERVER: "))
                throw new Exception("Unknown server reply on connect: " + hello);

            LineIO.writeLine(out, "CHANNELID: " + channelID);

            // Wait for decision
            while (!cancelled) {
                String data = LineIO.readLine(in);
                if (data == null) break; // server closed the connection

                if ("CHANNELID NOT FOUND".equals(data)) {
                    Log.i("DeviceManager", "RemoteDesktop channel " + channelName + " not connected: " + data);
                    return;
                }
                if ("REJECTED".equals(data)) {
                    Log.i("DeviceManager", "RemoteDesktop channel " + channelName + " not connected: " + data);
                    return;
                }
                if ("CONNECTED".equals(data)) {
                    Log.i("DeviceManager", "RemoteDesktop channel connected: " + channelName + " -> handler start");
                    connected = true;
                    socket.setSoTimeout(0); // handler streams may block arbitrarily long
                    dispatcher.onChannel(this);
                    Log.i("DeviceManager", "RemoteDesktop channel handler ended: " + channelName);
                    break; // handler finished -> close ourselves
                }
            }
        } catch (Exception ex) {
            if (!cancelled) Log.e("DeviceManager", "RemoteDesktop channel " + channelName + " error: " + ex);
        } finally {
            connected = false;
            closeSocket();
            if (listener != null) listener.onChannelClosed(this);
            Log.i("DeviceManager", "RemoteDesktop channel closed: " + channelName);
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    public String getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getControlID() {
        return controlID;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isConnected() {
        return connected;
    }
}
