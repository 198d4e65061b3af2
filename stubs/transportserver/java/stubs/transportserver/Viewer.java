package stubs.transportserver;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a remote-desktop viewer: the console end that logs in at the transport server,
 * lists the clients of an application and opens the "video", "control" and "filetransfer"
 * channels to one of them (the app's RemoteService). Channel formats as in the app's
 * VideoChannel, ControlChannel and FileTransferChannel:
 * <pre>
 * video:        FRAME -> FRAME width height dpiX dpiY length + PNG bytes
 * control:      DOWN x y, MOVE x y, UP x y, KEY vk 1|0
 * filetransfer: LIST path -> LIST n + n lines "D 0 name" / "F size name"; GET path -> FILE length + bytes;
 *               ERROR text instead
 * </pre>
 */
public class Viewer implements Closeable {
    private static final int TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private final String application;
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<Channel> channels = new ArrayList<>();
    private Channel video, control, files;

    /** A received screen image: screen size and resolution, and the PNG. */
    public static class Frame {
        public int width, height, dpiX, dpiY;
        public byte[] png;
    }

    /** Logs in as a console of the application; IOException on "LOGIN REJECTED". */
    public Viewer(String host, int port, String application, String user, String password) throws IOException {
        this.host = host;
        this.port = port;
        this.application = application;
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        expectGreeting(in);
        send("CONTROLID: " + id);
        send("LOGIN" + Json.write(Json.object("ID", id, "Application", application, "Name", user, "Password", password)));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = TransportServer.readLine(in)) != null) {
                    if ("PING".equals(line)) send("PONG");
                    else lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("DISCONNECT");
        }, "Viewer-control");
        reader.setDaemon(true);
        reader.start();
        String reply = next("");
        if (!"CONNECTED".equals(reply)) throw new IOException(reply);
    }

    /** The clients of the application that the server lists (their login data). */
    public List<Map<String, Object>> clients() throws IOException {
        send("GET CLIENTLIST" + Json.write(Json.object("Application", application, "DataFilter", Json.object())));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) Json.parseObject(next("CLIENTLIST").substring(10)).get("Clients");
        return list;
    }

    /** Opens the video, control and file transfer channels to a client. */
    public void attach(String clientID) throws IOException {
        video = open(clientID, "video");
        control = open(clientID, "control");
        files = open(clientID, "filetransfer");
    }

    public Frame frame() throws IOException {
        String[] head = video.request("FRAME").split(" ");
        if (head.length != 6 || !"FRAME".equals(head[0])) throw new IOException("bad reply " + String.join(" ", head));
        Frame f = new Frame();
        f.width = Integer.parseInt(head[1]);
        f.height = Integer.parseInt(head[2]);
        f.dpiX = Integer.parseInt(head[3]);
        f.dpiY = Integer.parseInt(head[4]);
        f.png = video.bytes(Integer.parseInt(head[5]));
        return f;
    }

    public void tap(int x, int y) throws IOException {
        control.send("DOWN " + x + " " + y);
        control.send("UP " + x + " " + y);
    }

    /** Presses and releases a key (Windows virtual-key code). */
    public void key(int vk) throws IOException {
        control.send("KEY " + vk + " 1");
        control.send("KEY " + vk + " 0");
    }

    /** Entries of a folder below the data root: "D 0 name" or "F size name". */
    public List<String> list(String path) throws IOException {
        String reply = files.request("LIST " + path);
        if (!reply.startsWith("LIST ")) throw new IOException(reply);
        List<String> entries = new ArrayList<>();
        for (int n = Integer.parseInt(reply.substring(5)); n > 0; n--) entries.add(files.line());
        return entries;
    }

    public byte[] fetch(String path) throws IOException {
        String reply = files.request("GET " + path);
        if (!reply.startsWith("FILE ")) throw new IOException(reply);
        return files.bytes(Integer.parseInt(reply.substring(5)));
    }

    @Override
    public void close() {
        try {
            send("DISCONNECT");
        } catch (IOException ignored) {
        }
        for (Channel c : channels) c.close();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private Channel open(String clientID, String name) throws IOException {
        String customID = UUID.randomUUID().toString().replace("-", "");
        send("CONNECT" + Json.write(Json.object("ClientID", clientID, "ChannelName", name, "CustomID", customID)));
        Map<String, Object> reply;
        do {
            reply = Json.parseObject(next("CONNECTCHANNEL").substring(14));
        } while (!customID.equals(reply.get("CustomID")));
        Channel c = new Channel((String) reply.get("ChannelID"));
        channels.add(c);
        return c;
    }

    /** One channel socket; raw after CONNECTED. */
    private class Channel {
        final Socket socket = new Socket();
        final InputStream in;
        final OutputStream out;

        Channel(String channelID) throws IOException {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            expectGreeting(in);
            send("CHANNELID: " + channelID);
            String reply = line();
            if (!"CONNECTED".equals(reply)) throw new IOException("channel: " + reply);
        }

        void send(String line) throws IOException {
            TransportServer.writeLine(out, line);
        }

        String line() throws IOException {
            String line = TransportServer.readLine(in);
            if (line == null) throw new EOFException("channel closed");
            return line;
        }

        String request(String line) throws IOException {
            send(line);
            return line();
        }

        byte[] bytes(int n) throws IOException {
            byte[] data = new byte[n];
            for (int done = 0, count; done < n; done += count)
                if ((count = in.read(data, done, n - done)) == -1) throw new EOFException("channel closed");
            return data;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void expectGreeting(InputStream in) throws IOException {
        String hello = TransportServer.readLine(in);
        if (hello == null || !hello.startsWith("TRANSPORTSERVER: ")) throw new IOException("no transport server: " + hello);
    }

    private synchronized void send(String line) throws IOException {
        TransportServer.writeLine(out, line);
    }

    /** The next line from the server starting with prefix (others are skipped). */
    private String next(String prefix) throws IOException {
        try {
            for (; ; ) {
                String line = lines.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (line == null) throw new IOException("no " + prefix + " from the server");
                if ("DISCONNECT".equals(line) && !prefix.isEmpty()) throw new EOFException("server disconnected");
                if (line.startsWith(prefix)) return line;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Usage: Viewer [--out DIR] [--user U] [--password PW] [--client ID]
     *        [--tap X,Y] [--key VK] [--fetch PATH]
     * Lists the RemoteDesktop clients, attaches to the first (or --client), saves DIR/frame.png,
     * taps (default: the screen centre), sends the key (default 13 = Enter), lists the data root and
     * fetches --fetch (default: the first file listed) into DIR.
     */
    public static void main(String[] args) throws IOException {
        String user = "viewer", password = "", client = null, tap = null, fetch = null;
        int vk = 13;
        File dir = new File(".");
        for (int k = 0; k + 1 < args.length; k += 2) {
            String v = args[k + 1];
            switch (args[k]) {
                case "--out": dir = new File(v); break;
                case "--user": user = v; break;
                case "--password": password = v; break;
                case "--client": client = v; break;
                case "--tap": tap = v; break;
                case "--key": vk = Integer.parseInt(v); break;
                case "--fetch": fetch = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[k]);
            }
        }
        try (Viewer viewer = new Viewer("127.0.0.1", TransportServer.PORT, "RemoteDesktop", user, password)) {
            List<Map<String, Object>> clients = viewer.clients();
            for (Map<String, Object> c : clients) System.out.println("client " + c.get("ID") + " " + c.get("HostName") + " " + c.get("Description"));
            if (client == null) {
                if (clients.isEmpty()) throw new IOException("no RemoteDesktop client is listed");
                client = (String) clients.get(0).get("ID");
            }
            viewer.attach(client);
            Frame f = viewer.frame();
            File png = new File(dir, "frame.png");
            Files.write(png.toPath(), f.png);
            System.out.println("frame " + f.width + "x" + f.height + " (" + f.dpiX + "x" + f.dpiY + " dpi) saved to " + png);
            int x = f.width / 2, y = f.height / 2;
            if (tap != null) {
                x = Integer.parseInt(tap.substring(0, tap.indexOf(',')));
                y = Integer.parseInt(tap.substring(tap.indexOf(',') + 1));
            }
            viewer.tap(x, y);
            System.out.println("tapped " + x + "," + y);
            viewer.key(vk);
            System.out.println("key " + vk);
            for (String entry : viewer.list("")) {
                System.out.println(entry);
                if (fetch == null && entry.startsWith("F ")) fetch = entry.substring(entry.indexOf(' ', 2) + 1);
            }
            if (fetch != null) {
                File target = new File(dir, new File(fetch).getName());
                Files.write(target.toPath(), viewer.fetch(fetch));
                System.out.println("fetched " + fetch + " to " + target);
            }
        }
    }
}
