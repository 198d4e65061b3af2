package stubs.syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the configuration-database sync server that the app reaches at the synchronizeurl
 * of data/OnlineUpdate.ini: SyncronizeDatabaseActivity (version.php, syncdatabase.php,
 * syncdeviceinfo.php, syncdelete.php, syncupload.php, upload.php, syncdownload.php, download.php)
 * and DeviceInformationDialog.startRegister (register.php).
 *
 * Everything lives in one folder:
 * <pre>
 * users.txt                            one "user:password" line per account (accounts are made on
 *                                      the server, the app only logs in)
 * &lt;user&gt;/&lt;type&gt;/&lt;serial&gt;/DeviceInfo.txt   made by register.php, kept newest by syncdeviceinfo.php
 * &lt;user&gt;/&lt;type&gt;/&lt;serial&gt;/DeleteLog.txt    every file a phone reported deleted
 * &lt;user&gt;/&lt;type&gt;/&lt;serial&gt;/[autobackup/]...  the uploaded configuration files
 * </pre>
 * A device belongs to the user who registered it and is listed to that user read-write.
 * Start: java -cp target/test-classes stubs.syncserver.SyncServer &lt;port&gt; &lt;folder&gt; [user:password ...]
 */
public class SyncServer {

    /** The sync version version.php reports; the app accepts up to 3. */
    private static final int VERSION = 3;

    private final File root;
    private HttpServer server;

    public SyncServer(File root) {
        this.root = root;
        root.mkdirs();
    }

    /** Adds the account, or sets its password, in users.txt. */
    public void addUser(String user, String password) throws IOException {
        Map<String, String> users = users();
        users.put(user, password);
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> account : users.entrySet()) content.append(account.getKey()).append(':').append(account.getValue()).append('\n');
        Files.write(new File(root, "users.txt").toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Listens on 127.0.0.1; port 0 lets the system choose. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = new HashMap<>();
        byte[] file = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            file = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] reply = answer(script, params, file);
        System.out.println(script + " " + params.getOrDefault("username", "") + " " + params.getOrDefault("device_type", "") + " "
                + params.getOrDefault("device_serial", "") + " -> " + new String(reply, 0, Math.min(reply.length, 60), StandardCharsets.UTF_8).replace("\n", " | "));
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] answer(String script, Map<String, String> params, byte[] file) throws IOException {
        if (script.equals("version.php")) return text("Database sync\n" + VERSION + "\nresult: ok\n");
        boolean register = script.equals("register.php");
        String head = register ? "Device Registration\n" : "Database sync\n";
        String user = params.getOrDefault("username", "");
        if (user.isEmpty() || !params.getOrDefault("password", "").equals(users().get(user))) return text(head + "result: error, login failed\n");
        String type = params.getOrDefault("device_type", "");
        File dev = new File(root, user + "/" + type + "/" + params.getOrDefault("device_serial", ""));
        if (register) {
            for (File u : root.listFiles()) {
                if (new File(u, type + "/" + dev.getName()).isDirectory()) return text(head + "result: error, device already registered\n");
            }
            dev.mkdirs();
            write(new File(dev, "DeviceInfo.txt"), lines(params.getOrDefault("device_info", "")));
            return text(head + "result: ok\n");
        }
        StringBuilder out = new StringBuilder(head);
        if (script.equals("syncdatabase.php")) {
            File[] devices = new File(root, user + "/" + type).listFiles(File::isDirectory);
            for (File d : devices == null ? new File[0] : devices) out.append("RW:").append(d.getName()).append('\n');
            return text(out + "result: ok\n");
        }
        if (!dev.isDirectory()) return text(head + "result: error, device not registered\n");
        File deleteLog = new File(dev, "DeleteLog.txt");
        List<String> deleted = Arrays.asList(read(deleteLog).split("\n"));
        switch (script) {
            case "syncdeviceinfo.php": {
                // The newer Timestamp wins; a phone without device info gets the server's.
                File info = new File(dev, "DeviceInfo.txt");
                String phone = lines(params.getOrDefault("device_info", ""));
                if (phone.contains(":") && timestamp(phone).compareTo(timestamp(read(info))) >= 0) write(info, phone);
                return text(out + read(info) + "result: ok\n");
            }
            case "syncdelete.php": {
                StringBuilder log = new StringBuilder(read(deleteLog));
                for (String f : lines(params.getOrDefault("databasefiles", "")).split("\n")) {
                    if (f.isEmpty() || f.contains("..") || deleted.contains(f)) continue;
                    new File(dev, f).delete();
                    log.append(f).append('\n');
                }
                write(deleteLog, log.toString());
                return text(out + log.toString() + "result: ok\n");
            }
            case "syncupload.php":
                // Asks for what it lacks, never for a file that was deleted.
                for (String f : lines(params.getOrDefault("databasefiles", "")).split("\n")) {
                    if (!f.isEmpty() && !f.contains("..") && !deleted.contains(f) && !new File(dev, f).exists()) out.append(f).append('\n');
                }
                return text(out + "result: ok\n");
            case "upload.php": {
                if (file == null) return text(head + "result: error, no file\n");
                File folder = "true".equals(params.get("autobackup")) ? new File(dev, "autobackup") : dev;
                folder.mkdirs();
                Files.write(new File(folder, new File(params.get("filename")).getName()).toPath(), file);
                return text(out + "result: ok\n");
            }
            case "syncdownload.php":
                for (String folder : new String[]{"", "autobackup/"}) {
                    File[] files = new File(dev, folder).listFiles(File::isFile);
                    for (File f : files == null ? new File[0] : files) {
                        if (folder.isEmpty() && (f.getName().equals("DeviceInfo.txt") || f.getName().equals("DeleteLog.txt"))) continue;
                        out.append(md5(Files.readAllBytes(f.toPath()))).append(' ').append(folder).append(f.getName()).append('\n');
                    }
                }
                return text(out + "result: ok\n");
            case "download.php": {
                String name = params.getOrDefault("filename", "");
                File f = new File(dev, name);
                if (name.contains("..") || !f.isFile()) return text(head + "result: error, file not found\n");
                return Files.readAllBytes(f.toPath());
            }
            default:
                return text(head + "result: error, unknown call " + script + "\n");
        }
    }

    /** Parses the app's multipart body: URL-encoded text parts into params, the file part returned. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) throws IOException {
        String bodyText = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        byte[] file = null;
        int pos = bodyText.indexOf(delimiter);
        while (pos >= 0 && !bodyText.startsWith("--", pos + delimiter.length())) {
            int headerEnd = bodyText.indexOf("\r\n\r\n", pos);
            int next = bodyText.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = bodyText.substring(pos, headerEnd);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                params.put("filename", new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                file = Arrays.copyOfRange(body, headerEnd + 4, next);
            } else if (name.find()) {
                params.put(URLDecoder.decode(name.group(1), "UTF-8"), URLDecoder.decode(bodyText.substring(headerEnd + 4, next), "UTF-8"));
            }
            pos = next + 2;
        }
        return file;
    }

    private Map<String, String> users() throws IOException {
        Map<String, String> users = new HashMap<>();
        for (String line : read(new File(root, "users.txt")).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) users.put(line.substring(0, colon), line.substring(colon + 1).trim());
        }
        return users;
    }

    private static String timestamp(String info) {
        Matcher m = Pattern.compile("(?m)^Timestamp:\\s*(\\S*)").matcher(info);
        return m.find() ? m.group(1) : "";
    }

    /** LF lines, the last one ended, as the reply envelope needs. */
    private static String lines(String text) {
        text = text.replace("\r\n", "\n");
        return text.isEmpty() || text.endsWith("\n") ? text : text + "\n";
    }

    private static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws IOException {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02x", b));
            return s.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: SyncServer <port> <folder> [user:password ...]");
            return;
        }
        SyncServer s = new SyncServer(new File(args[1]));
        for (int i = 2; i < args.length; i++) {
            s.addUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println("Sync server at http://127.0.0.1:" + port + "/ keeping " + new File(args[1]).getAbsolutePath());
    }
}
