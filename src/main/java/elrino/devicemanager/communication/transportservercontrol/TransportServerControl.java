/*
 * Keeps one control connection to the transport server, run on a background thread. connect()
 * starts the thread, which does a line-based handshake (server greeting, control ID, LOGIN JSON).
 * It then dispatches incoming commands until the stream ends, stop is set, the login is rejected
 * or an error occurs. Each incoming line is split at its first '{' into a command name and a JSON
 * parameter. Channel requests wait in pendingChannels under their CustomID; a CONNECTCHANNEL reply
 * hands their callbacks to a new TransportServerControlChannel, which opens its own socket. State
 * changes and client lists reach listeners on the connection thread.
 */
package elrino.devicemanager.communication.transportservercontrol;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.remotedesktop.LineIO;

public class TransportServerControl {

    public static final String SERVER = "transportserver.example";
    public static final int PORT = 40000;
    public static final String APPLICATION = "RemoteSTHDevice";

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int HANDSHAKE_TIMEOUT_MS = 15000;
    /**
     * After CONNECTED, the link ends through the timeout exception if no line, such as a PING,
     * arrives for 150 s.
     */
    private static final int INACTIVITY_TIMEOUT_MS = 150000;

    public enum State { CONNECTING, CONNECTED, DISCONNECTED, LOGIN_REJECTED, ERROR }

    public interface StateListener {
        void onStateChanged(State state);
    }

    public interface ClientListListener {
        void onClientList(List<ControlClient> clients);
    }

    private final ControlData controlData;
    private final StateListener stateListener;
    private ClientListListener clientListListener;

    /**
     * Volatile because disconnect() closes the socket from the caller's thread while threadProc
     * blocks reading from it.
     */
    private volatile Socket socket;
    private InputStream in;
    private OutputStream out;
    private Thread thread;
    /**
     * Becomes true only when the server answers the login with CONNECTED, not when the TCP socket
     * opens.
     */
    private volatile boolean connected = false;
    private volatile boolean stop = false;

    /**
     * Live channels keyed by server-assigned ChannelID. The connection thread adds to it, while
     * disconnect() walks it from another thread.
     */
    private final ConcurrentHashMap<String, TransportServerControlChannel> channelList =
            new ConcurrentHashMap<String, TransportServerControlChannel>();

    /** pending outgoing channel connections, keyed by CustomID */
    private final ConcurrentHashMap<String, PendingChannel> pendingChannels =
            new ConcurrentHashMap<String, PendingChannel>();

    /**
     * Keeps a request's callbacks until the server's CONNECTCHANNEL reply names the same CustomID.
     */
    private static class PendingChannel {
        final TransportServerControlChannel.Handler handler;
        final TransportServerControlChannel.StateListener stateListener;
        PendingChannel(TransportServerControlChannel.Handler handler,
                       TransportServerControlChannel.StateListener stateListener) {
            this.handler = handler;
            this.stateListener = stateListener;
        }
    }

    /**
     * Builds login data from stored settings. A username or password that is not set becomes an
     * empty string, and Name is replaced by the username.
     */
    public static ControlData defaultControlData() {
        ControlData c = new ControlData();
        c.Application = APPLICATION;
        c.UserName = Settings.getInstance().getString("REMOTEACCESS_USERNAME", "");
        c.Name = c.UserName;
        c.Password = Settings.getInstance().getString("REMOTEACCESS_PASSWORD", "");
        c.Description = "Device Manager";
        return c;
    }

    public TransportServerControl(ControlData controlData, StateListener stateListener) {
        this.controlData = controlData;
        this.stateListener = stateListener;
    }

    public void setClientListListener(ClientListListener listener) {
        this.clientListListener = listener;
    }

    /**
     * Returns at once. Progress is reported only through the StateListener, from the new thread.
     */
    public void connect() {
        stop = false;
        thread = new Thread(new Runnable() { @Override public void run() { threadProc(); } },
                "TransportServerControl");
        thread.start();
    }

    /**
     * Setting stop first makes threadProc treat the socket exception caused by closing as a
     * requested shutdown, so it reports neither ERROR nor DISCONNECTED.
     */
    public void disconnect() {
        stop = true;
        try {
            // DISCONNECT goes out only after login succeeded. A send failure is ignored because
            // the socket is closed right after.
            if (connected) sendLine("DISCONNECT");
        } catch (Exception e) { /* ignore */ }
        for (TransportServerControlChannel c : channelList.values()) c.disconnect();
        channelList.clear();
        closeSocket();
    }

    public boolean isConnected() { return connected; }

    /**
     * The reply comes later as a CLIENTLIST line and goes to the ClientListListener. Before the
     * socket has opened, out is null and nothing is sent.
     */
    public void getClientList() {
        try {
            JSONObject arg = new JSONObject();
            arg.put("Application", APPLICATION);
            arg.put("DataFilter", new JSONObject());
            sendLine("GET CLIENTLIST" + arg.toString());
        } catch (Exception e) {
            Log.e("DeviceManager", "Transportserver control getClientList failed: " + e);
        }
    }

    public void connectChannel(String clientID, String channelName, String customID,
                               TransportServerControlChannel.Handler handler,
                               TransportServerControlChannel.StateListener channelStateListener) {
        // Registered before sending, so even an immediate CONNECTCHANNEL reply finds its
        // callbacks. Reusing a customID replaces the earlier entry.
        pendingChannels.put(customID, new PendingChannel(handler, channelStateListener));
        try {
            JSONObject arg = new JSONObject();
            arg.put("ClientID", clientID);
            arg.put("ChannelName", channelName);
            arg.put("CustomID", customID);
            sendLine("CONNECT" + arg.toString());
        } catch (Exception e) {
            pendingChannels.remove(customID);
            Log.e("DeviceManager", "Transportserver control connectChannel failed: " + e);
            // The listener gets null because no channel object exists yet.
            if (channelStateListener != null) channelStateListener.onChannelFailed(null);
        }
    }

    private void threadProc() {
        boolean loginRejected = false;
        try {
            notifyState(State.CONNECTING);
            socket = new Socket();
            socket.connect(new InetSocketAddress(SERVER, PORT), CONNECT_TIMEOUT_MS);
            // The shorter handshake timeout applies until the server confirms the login.
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            in = socket.getInputStream();
            out = socket.getOutputStream();

            // handshake
            String hello = LineIO.readLine(in);
            if (hello == null || !hello.startsWith("TRANSPORTSERVER: "))
                throw new Exception("Unknown server reply on connect: " + hello);
            sendLine("CONTROLID: " + controlData.ID);
            sendLine("LOGIN" + controlData.toLoginJSON());

            while (!stop) {
                String line = LineIO.readLine(in);
                if (line == null) break;
                // For example, 'CLIENTLIST{"Clients":[]}' gives cmd "CLIENTLIST" and par
                // '{"Clients":[]}', while "PING" has no brace, so par is null.
                int idx = line.indexOf('{');
                String cmd = idx != -1 ? line.substring(0, idx) : line;
                String par = idx != -1 ? line.substring(idx) : null;

                if ("CONNECTED".equals(cmd)) {
                    connected = true;
                    socket.setSoTimeout(INACTIVITY_TIMEOUT_MS);
                    notifyState(State.CONNECTED);
                } else if ("LOGIN REJECTED".equals(cmd)) {
                    loginRejected = true;
                    notifyState(State.LOGIN_REJECTED);
                    break;
                } else if ("CLIENTLIST".equals(cmd) && par != null) {
                    handleClientList(par);
                } else if ("CONNECTCHANNEL".equals(cmd) && par != null) {
                    handleConnectChannel(par);
                } else if ("PING".equals(cmd)) {
                    sendLine("PONG");
                }
            }
        } catch (Exception e) {
            // After disconnect() this exception is expected, so control falls through to the quiet
            // cleanup below.
            if (!stop) {
                Log.e("DeviceManager", "Transportserver control error: " + e);
                connected = false;
                notifyState(State.ERROR);
                closeChannels();
                closeSocket();
                return;
            }
        }
        connected = false;
        // A rejected login has already reported its own state, and a requested stop reports none.
        if (!loginRejected && !stop) notifyState(State.DISCONNECTED);
        closeChannels();
        closeSocket();
    }

    /**
     * A missing Clients array still calls the listener, with an empty list. A malformed entry
     * throws and ends the connection through threadProc's catch.
     */
    private void handleClientList(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        JSONArray arr = o.optJSONArray("Clients");
        List<ControlClient> list = new ArrayList<ControlClient>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i)
                list.add(ControlClient.fromJSON(arr.getJSONObject(i)));
        }
        ClientListListener l = clientListListener;
        if (l != null) l.onClientList(list);
    }

    private void handleConnectChannel(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        String channelID = o.optString("ChannelID");
        String channelName = o.optString("ChannelName");
        String clientID = o.optString("ClientID");
        String customID = o.optString("CustomID");

        // An unknown CustomID still creates and connects a channel, only with no handler or
        // listener.
        PendingChannel pending = pendingChannels.remove(customID);
        TransportServerControlChannel.Handler handler = pending != null ? pending.handler : null;
        TransportServerControlChannel.StateListener channelStateListener = pending != null ? pending.stateListener : null;

        TransportServerControlChannel channel = new TransportServerControlChannel(
                SERVER, PORT, channelID, channelName, clientID, customID, handler, channelStateListener);
        // Stored so that closeChannels() can disconnect the channel when the control link ends.
        channelList.put(channelID, channel);
        channel.connect();
    }

    private void closeChannels() {
        for (TransportServerControlChannel c : channelList.values()) c.disconnect();
        channelList.clear();
    }

    private void closeSocket() {
        try {
            Socket s = socket;
            if (s != null) s.close();
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Synchronized so that PONG replies from the connection thread and requests from caller
     * threads cannot interleave their bytes.
     */
    private synchronized void sendLine(String s) throws Exception {
        OutputStream o = out;
        if (o != null) LineIO.writeLine(o, s);
    }

    private void notifyState(State s) {
        StateListener l = stateListener;
        if (l != null) l.onStateChanged(s);
    }
}
