package stubs.transportserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the transport server: the TCP relay on port 40000 that the app's RemoteService,
 * DeviceShareService (clients) and TransportServerControl / ConnectionTransportserver (consoles)
 * log in to. It speaks the server side of the line protocol (see LineIO in the app):
 * <pre>
 * S: TRANSPORTSERVER: 1.0
 * client:  CLIENTID: id, LOGIN{json} -> CONNECTED | LOGIN REJECTED (json ID differs from the line);
 *          DISCOVERY{"Discovery":b} makes it (un)listed; DISCONNECT ends it
 * console: CONTROLID: id, LOGIN{json} -> CONNECTED | LOGIN REJECTED (Name/Password not in the user
 *          list, if one is given); GET CLIENTLIST{"Application":a} -> CLIENTLIST{"Clients":[login json
 *          without Password, of each discoverable client of a]};
 *          CONNECT{"ClientID","ChannelName","CustomID"} to a client of the console's application ->
 *          CONNECTCHANNEL{"ChannelID","ChannelName","ControlID"} to the client and
 *          CONNECTCHANNEL{"ChannelID","ChannelName","ClientID","CustomID"} to the console
 * channel: CHANNELID: id -> CHANNELID NOT FOUND, or (when both ends are there) CONNECTED to both,
 *          then the two sockets are joined into a raw byte pipe until one side closes
 * PING to every session every pingSeconds (PONG expected); DISCONNECT to every session on close.
 * </pre>
 * Clients are kept per application and ID, so one app instance may log in under one ID as
 * "RemoteDesktop" and as "RemoteSTHDevice" at the same time. Listens on the loopback address only.
 */
public class TransportServer implements Closeable {
    public static final int PORT = 40000;

    private final ServerSocket server;
    private final Map<String, String> users;
    private final Map<String, Session> clients = new ConcurrentHashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, ChannelEnd[]> pendingChannels = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();

    /** Starts the relay on 127.0.0.1:port; users (name → password) limits console logins, empty allows all. */
    public TransportServer(int port, Map<String, String> users, int pingSeconds) throws IOException {
        this.users = users;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pinger.scheduleAtFixedRate(() -> {
            for (Session s : sessions) s.send("PING");
        }, pingSeconds, pingSeconds, TimeUnit.SECONDS);
        new Thread(this::acceptLoop, "TransportServer-accept").start();
        log("listening on " + server.getLocalSocketAddress());
    }

    /** Ends every session (DISCONNECT), every channel and the listening socket. */
    @Override
    public void close() {
        pinger.shutdownNow();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) s.send("DISCONNECT");
        for (Socket s : sockets) closeQuietly(s);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "TransportServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) log("accept failed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            writeLine(out, "TRANSPORTSERVER: 1.0");
            String first = readLine(in);
            if (first == null) {
                closeQuietly(socket);
            } else if (first.startsWith("CHANNELID: ")) {
                joinChannel(new ChannelEnd(socket, in), first.substring(11).trim());
            } else if (first.startsWith("CLIENTID: ") || first.startsWith("CONTROLID: ")) {
                Session s = new Session(socket, out, first.startsWith("CONTROLID: "), first.substring(first.indexOf(':') + 1).trim());
                try {
                    s.run(in);
                } finally {
                    sessions.remove(s);
                    if (s.key != null) clients.remove(s.key, s);
                    closeQuietly(socket);
                    log((s.console ? "console " : "client ") + s.id + " left");
                }
            } else {
                closeQuietly(socket);
            }
        } catch (Exception e) {
            closeQuietly(socket);
        }
    }

    /** A logged-in client or console connection. */
    private class Session {
        final Socket socket;
        final OutputStream out;
        final boolean console;
        final String id;
        String key;
        String application;
        Map<String, Object> login;
        volatile boolean discovery;

        Session(Socket socket, OutputStream out, boolean console, String id) {
            this.socket = socket;
            this.out = out;
            this.console = console;
            this.id = id;
        }

        void run(InputStream in) throws Exception {
            String line = readLine(in);
            if (line == null || !line.startsWith("LOGIN{")) return;
            login = Json.parseObject(line.substring(5));
            application = String.valueOf(login.get("Application"));
            boolean accepted = id.equals(login.get("ID"));
            if (console && !users.isEmpty())
                accepted &= login.get("Password") != null && login.get("Password").equals(users.get(String.valueOf(login.get("Name"))));
            if (!accepted) {
                log((console ? "console " : "client ") + id + " login rejected");
                send("LOGIN REJECTED");
                return;
            }
            send("CONNECTED");
            sessions.add(this);
            if (!console) {
                key = application + "/" + id;
                Session old = clients.put(key, this);
                if (old != null) closeQuietly(old.socket);
            }
            log((console ? "console " : "client ") + id + " logged in to " + application);
            while ((line = readLine(in)) != null) {
                int index = line.indexOf('{');
                String cmd = index != -1 ? line.substring(0, index) : line;
                Map<String, Object> par = index != -1 ? Json.parseObject(line.substring(index)) : new HashMap<>();
                if ("DISCONNECT".equals(cmd)) break;
                if ("DISCOVERY".equals(cmd) && !console) discovery = Boolean.TRUE.equals(par.get("Discovery"));
                else if ("GET CLIENTLIST".equals(cmd) && console) send("CLIENTLIST" + Json.write(Json.object("Clients", clientList(String.valueOf(par.get("Application"))))));
                else if ("CONNECT".equals(cmd) && console) connect(par);
            }
        }

        private List<Object> clientList(String app) {
            List<Object> list = new ArrayList<>();
            for (Session c : clients.values()) {
                if (!c.discovery || !c.application.equals(app)) continue;
                Map<String, Object> entry = new java.util.LinkedHashMap<>(c.login);
                entry.remove("Password");
                list.add(entry);
            }
            return list;
        }

        private void connect(Map<String, Object> par) {
            String clientID = String.valueOf(par.get("ClientID"));
            String name = String.valueOf(par.get("ChannelName"));
            Session client = clients.get(application + "/" + clientID);
            if (client == null) {
                log("CONNECT to unknown client " + clientID);
                return;
            }
            String channelID = UUID.randomUUID().toString().replace("-", "");
            pendingChannels.put(channelID, new ChannelEnd[2]);
            client.send("CONNECTCHANNEL" + Json.write(Json.object("ChannelID", channelID, "ChannelName", name, "ControlID", id)));
            send("CONNECTCHANNEL" + Json.write(Json.object("ChannelID", channelID, "ChannelName", name, "ClientID", clientID, "CustomID", par.get("CustomID"))));
            log("channel " + name + " " + channelID + ": console " + id + " -> client " + clientID);
        }

        synchronized void send(String line) {
            try {
                writeLine(out, line);
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
    }

    /** One socket of a channel, with the stream its CHANNELID line was read from. */
    private static class ChannelEnd {
        final Socket socket;
        final InputStream in;

        ChannelEnd(Socket socket, InputStream in) {
            this.socket = socket;
            this.in = in;
        }
    }

    private void joinChannel(ChannelEnd end, String channelID) throws IOException {
        ChannelEnd[] ends = pendingChannels.get(channelID);
        if (ends == null) {
            writeLine(end.socket.getOutputStream(), "CHANNELID NOT FOUND");
            closeQuietly(end.socket);
            return;
        }
        synchronized (ends) {
            if (ends[0] == null) {
                ends[0] = end; // waits for the other end
                return;
            }
            ends[1] = end;
        }
        pendingChannels.remove(channelID);
        writeLine(ends[0].socket.getOutputStream(), "CONNECTED");
        writeLine(end.socket.getOutputStream(), "CONNECTED");
        pipe(ends[0], ends[1].socket);
        pipe(ends[1], ends[0].socket);
    }

    private void pipe(ChannelEnd from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                OutputStream out = to.getOutputStream();
                int count;
                while ((count = from.in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                closeQuietly(from.socket);
                closeQuietly(to);
            }
        }, "TransportServer-pipe");
        t.setDaemon(true);
        t.start();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void closeQuietly(Socket s) {
        sockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void log(String s) {
        System.out.println("[transportserver] " + s);
    }

    /** Usage: TransportServer [name:password ...] — listens on PORT, the app's fixed port, until killed. */
    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            users.put(arg.substring(0, colon), arg.substring(colon + 1));
        }
        new TransportServer(PORT, users, 60);
    }
}
