package elrino.devicemanager.communication.remotedesktop;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Client connection to the TransportServer.
 * <p>
 * Line protocol over a blocking socket:
 * <ul>
 *   <li>Read hello {@code TRANSPORTSERVER: <version>} -> send {@code CLIENTID: <id>}.
 *   <li>Send login: {@code LOGIN} + json. Reply: {@code CONNECTED} (keep the socket) or
 *       {@code LOGIN REJECTED}.
 *   <li>After login: {@code CONNECTCHANNEL} (json has ChannelID/ChannelName/ControlID -> open channel
 *       thread, add to list), {@code PING} (answered with {@code PONG}), {@code DISCONNECT} (end the session).
 *       Other lines are ignored.
 * </ul>
 */
public class TransportServerClient implements TransportServerChannel.Listener {
    public enum State { CONNECTING, CONNECTED, DISCONNECTED, LOGIN_REJECTED, ERROR }

    public interface StateListener {
        void onStateChanged(State state);
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    /** Read timeout for the hello/login handshake. */
    private static final int HANDSHAKE_TIMEOUT_MS = 15000;
    /** Read timeout after {@code CONNECTED}: safety net for a connection that went away without FIN,
     * where the socket would block forever otherwise. Channels stay fully blocking
     * (see setSoTimeout(0) in TransportServerChannel). */
    private static final int INACTIVITY_TIMEOUT_MS = 150000;

    private final String server;
    private final int port;
    private final ClientData clientData;
    private final ChannelDispatcher dispatcher;
    private final StateListener stateListener;

    private volatile Socket socket;
    private Thread thread;
    private InputStream in;
    private OutputStream out;
    private volatile boolean connected = false;
    private volatile boolean stop = false;
    private volatile boolean loginRejected = false;

    /** Open channels by channel ID (removed when they are closed again). */
    private final ConcurrentHashMap<String, TransportServerChannel> channelList = new ConcurrentHashMap<String, TransportServerChannel>();

    public TransportServerClient(String server, int port, ClientData clientData,
                                 ChannelDispatcher dispatcher, StateListener stateListener) {
        this.server = server;
        this.port = port;
        this.clientData = clientData;
        this.dispatcher = dispatcher;
        this.stateListener = stateListener;
    }

    /** Start the connection on its own thread. */
    public void connect() {
        stop = false;
        thread = new Thread(new Runnable() {
            @Override public void run() { threadProc(); }
        }, "RdTransportServerClient");
        thread.start();
    }

    /** Stop the client and close the socket plus all channels. */
    public void disconnect() {
        stop = true;
        try {
            if (connected) sendLine("DISCONNECT");
        } catch (Exception ignored) {
        }
        for (TransportServerChannel channel : channelList.values()) channel.disconnect();
        channelList.clear();
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Send the discovery state to the server. */
    public void setDiscovery(boolean discovery) {
        try {
            JSONObject json = new JSONObject();
            json.put("Discovery", discovery);
            sendLine("DISCOVERY" + json.toString());
        } catch (Exception ignored) {
        }
    }

    private void threadProc() {
        try {
            notifyState(State.CONNECTING);
            socket = new Socket();
            socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            in = socket.getInputStream();
            out = socket.getOutputStream();

            // Hello from TransportServer
            String hello = LineIO.readLine(in);
            if (hello == null || !hello.startsWith("TRANSPORTSERVER: "))
                throw new Exception("Unknown server reply on connect: " + hello);

            // Client id, then login
            sendLine("CLIENTID: " + clientData.ID);
            sendLine("LOGIN" + clientData.toLoginJSON());
            Log.i("DeviceManager", "RemoteDesktop: login sent (id=" + clientData.ID + ", app=" + clientData.Application + ")");

            while (!stop) {
                String data = LineIO.readLine(in);
                if (data == null) break; // server closed the connection

                int index = data.indexOf('{');
                String cmd = (index != -1) ? data.substring(0, index) : data;
                String details = (index != -1) ? data.substring(index) : null;

                if ("CONNECTED".equals(cmd)) {
                    connected = true;
                    // Handshake done — switch to the longer inactivity timeout
                    socket.setSoTimeout(INACTIVITY_TIMEOUT_MS);
                    Log.i("DeviceManager", "RemoteDesktop: client CONNECTED (logged in)");
                    notifyState(State.CONNECTED);
                    continue;
                }
                if ("DISCONNECT".equals(cmd)) {
                    // Server ends the session
                    break;
                }
                if ("LOGIN REJECTED".equals(cmd)) {
                    loginRejected = true;
                    notifyState(State.LOGIN_REJECTED);
                    break;
                }
                if ("CONNECTCHANNEL".equals(cmd) && details != null) {
                    JSONObject channelData = new JSONObject(details);
                    String channelID = channelData.optString("ChannelID");
                    String channelName = channelData.optString("ChannelName");
                    String controlID = channelData.optString("ControlID");
                    Log.i("DeviceManager", "RemoteDesktop: CONNECTCHANNEL name=" + channelName + " id=" + channelID);
                    TransportServerChannel channel = new TransportServerChannel(server, port, channelID, channelName, controlID, dispatcher, this);
                    channelList.put(channelID, channel);
                    channel.connect();
                    continue;
                }
                if ("PING".equals(cmd)) {
                    sendLine("PONG");
                    continue;
                }
            }
        } catch (Exception ex) {
            if (!stop) {
                Log.e("DeviceManager", "RemoteDesktop client error: " + ex);
                connected = false;
                notifyState(State.ERROR);
                closeChannels();
                closeSocket();
                return;
            }
        }

        connected = false;
        if (!loginRejected && !stop) notifyState(State.DISCONNECTED);
        closeChannels();
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    private void closeChannels() {
        for (TransportServerChannel channel : channelList.values()) channel.disconnect();
        channelList.clear();
    }

    /** Channel left -> remove it from the client list. */
    @Override
    public void onChannelClosed(TransportServerChannel channel) {
        channelList.remove(channel.getChannelID());
    }

    public int getChannelCount() {
        return channelList.size();
    }

    /** Send a command line to the server (may be called from several threads, so synchronized). */
    private synchronized void sendLine(String line) throws Exception {
        if (out != null) LineIO.writeLine(out, line);
    }

    private void notifyState(State state) {
        if (stateListener != null) stateListener.onStateChanged(state);
    }
}
