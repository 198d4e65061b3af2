/*
 * Opens one data channel to the transport server on its own thread. It waits for the greeting,
 * announces its ChannelID, then reads until CONNECTED, CHANNELID NOT FOUND or REJECTED. On
 * CONNECTED it clears the read timeout and passes itself to the Handler, which uses the exposed
 * streams. Every other outcome reports onChannelFailed. In all cases the socket is closed when
 * threadProc ends.
 */
package elrino.devicemanager.communication.transportservercontrol;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import elrino.devicemanager.communication.remotedesktop.LineIO;

public class TransportServerControlChannel {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int HANDSHAKE_TIMEOUT_MS = 20000;

    public interface Handler {
        void onChannelConnected(TransportServerControlChannel channel);
    }

    public interface StateListener {
        void onChannelFailed(TransportServerControlChannel channel);
    }

    private final String server;
    private final int port;
    private final String channelID;
    private final String channelName;
    private final String clientID;
    private final String customID;
    private final Handler handler;
    private final StateListener stateListener;

    private volatile Socket socket;
    private InputStream in;
    private OutputStream out;
    private Thread thread;
    /**
     * Set by disconnect() from another thread. It ends the loop and keeps the expected socket
     * exception from being logged as an error.
     */
    private volatile boolean cancelled = false;
    private volatile boolean connected = false;

    public TransportServerControlChannel(String server, int port, String channelID, String channelName,
                                         String clientID, String customID, Handler handler, StateListener stateListener) {
        this.server = server;
        this.port = port;
        this.channelID = channelID;
        this.channelName = channelName;
        this.clientID = clientID;
        this.customID = customID;
        this.handler = handler;
        this.stateListener = stateListener;
    }

    public void connect() {
        thread = new Thread(new Runnable() { @Override public void run() { threadProc(); } },
                "TrsControlChannel-" + channelName);
        thread.start();
    }

    public void disconnect() {
        cancelled = true;
        closeSocket();
    }

    private void threadProc() {
        // True once the Handler has received the channel. It alone decides whether onChannelFailed
        // is called.
        boolean handed = false;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            in = socket.getInputStream();
            out = socket.getOutputStream();

            String hello = LineIO.readLine(in);
            if (hello == null || !hello.startsWith("TRANSPORTSERVER: "))
                throw new Exception("Unknown server reply on connect: " + hello);
            // Written without locking, since only this thread uses the stream before the handover.
            LineIO.writeLine(out, "CHANNELID: " + channelID);

            while (!cancelled) {
                String line = LineIO.readLine(in);
                if (line == null) {
                    break;
                }
                if ("CONNECTED".equals(line)) {
                    Log.i("DeviceManager", "Transportserver control channel connected: " + channelName);
                    connected = true;
                    handed = true;
                    // Zero turns off the read timeout, so the handler's reads may block for as
                    // long as needed.
                    socket.setSoTimeout(0);
                    Handler h = handler;
                    // The Handler runs on this thread, and closeSocket() below runs as soon as it
                    // returns. Any use of the streams must finish inside this call.
                    if (h != null) h.onChannelConnected(this);
                    break;
                } else if ("CHANNELID NOT FOUND".equals(line) || "REJECTED".equals(line)) {
                    Log.i("DeviceManager", "Transportserver control channel " + channelName + " not connected: " + line);
                    break;
                }
            }
        } catch (Exception e) {
            if (!cancelled) {
                Log.e("DeviceManager", "Transportserver control channel " + channelName + " error: " + e);
            }
        }

        connected = false;
        closeSocket();
        // notify failure (only when not connected/handed over to handler)
        if (!handed) {
            StateListener l = stateListener;
            if (l != null) l.onChannelFailed(this);
        }
        Log.i("DeviceManager", "Transportserver control channel closed: " + channelName);
    }

    private void closeSocket() {
        try {
            Socket s = socket;
            if (s != null) s.close();
        } catch (Exception e) { /* ignore */ }
    }

    public String getChannelName() { return channelName; }
    public String getClientID() { return clientID; }
    public String getCustomID() { return customID; }
    /**
     * Returns null until threadProc has opened the socket.
     */
    public InputStream getInputStream() { return in; }
    public OutputStream getOutputStream() { return out; }
    public boolean isConnected() { return connected; }
}
