/*
 * Stand-in for the online update server of the Device Manager app (the HTTP scripts named in
 * data/OnlineUpdate.ini, the firmware download at updates.example and a developer prefetch
 * server). Plain JDK. Every answer is computed from two folders:
 *
 *   <folder>/Packages.ini              package.php serves it, state.php its MD5 (packages=)
 *   <folder>/News.deutsch.txt, News.english.txt
 *                                      news.php; state.php news= is the first entry's timestamp
 *   <folder>/app/<versionCode>.apk     selfupdate.php: newest version code, and its download
 *   <folder>/firmware/<type>/<version>/firmware_<device>.upd or firmware.upd
 *                                      beta/getfirmware.php (then the same names in <definitions>)
 *   <definitions>/<package>/<version>/...
 *                                      one package per folder; its version folders (and other
 *                                      entries) are zips stamped with their newest file time
 *                                      (yyyyMMddHHmm, UTC), entries of one time share a zip;
 *                                      list.php, download.php; GET /definitions/... is the
 *                                      prefetch listing (INFO, DIR, FILE lines) and its files
 *
 * Start: java -cp <test-classes> stubs.updateserver.UpdateServerStandIn [port] [folder] [definitions]
 */
package stubs.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServerStandIn {
    private final File folder;
    private final File definitions;
    private final HttpServer server;

    private UpdateServerStandIn(File folder, File definitions, int port) throws IOException {
        this.folder = folder;
        this.definitions = definitions;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static UpdateServerStandIn start(File folder, File definitions, int port) throws IOException {
        return new UpdateServerStandIn(folder, definitions, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/updateserver/www");
        File definitions = new File(args.length > 2 ? args[2] : "stubs/definitions");
        UpdateServerStandIn standIn = start(folder, definitions, port);
        System.out.println("Update server stand-in on http://127.0.0.1:" + standIn.port() + "/ serving "
                + folder.getAbsolutePath() + " and " + definitions.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parseForm(ex);
            byte[] answer;
            if (path.endsWith("/state.php")) {
                answer = state().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/package.php")) {
                answer = read(new File(folder, "Packages.ini"));
            } else if (path.endsWith("/list.php")) {
                answer = list(form.get("package")).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/download.php")) {
                answer = download(form.get("file"));
            } else if (path.endsWith("/news.php")) {
                answer = read(new File(folder, "News." + form.get("lang") + ".txt"));
            } else if (path.endsWith("/selfupdate.php")) {
                answer = selfUpdate(form.get("action"));
            } else if (path.endsWith("/beta/getfirmware.php")) {
                answer = firmware(form);
            } else if (path.startsWith("/definitions/")) {
                answer = prefetch(path.substring("/definitions/".length()));
            } else {
                answer = null;
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) body = body.isEmpty() ? query : body + "&" + query;
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return form;
    }

    private String state() throws Exception {
        StringBuilder sb = new StringBuilder("[updateserver]\nversion=2\n");
        long news = -1;
        File newsFile = new File(folder, "News.deutsch.txt");
        if (newsFile.isFile()) {
            for (String line : Files.readAllLines(newsFile.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("_ENTRY_:")) {
                    news = Long.parseLong(line.substring(8, 20));
                    break;
                }
            }
        }
        sb.append("news=").append(news).append('\n');
        File packages = new File(folder, "Packages.ini");
        if (packages.isFile()) {
            sb.append("packages=").append(md5(read(packages))).append('\n');
        }
        return sb.toString();
    }

    /** The parts of a package (its version folders, other folders and files) by their timestamp. */
    private TreeMap<Long, TreeSet<File>> parts(String pkg) {
        TreeMap<Long, TreeSet<File>> result = new TreeMap<>();
        File[] items = new File(definitions, pkg).listFiles();
        if (items != null) {
            for (File item : items) {
                long newest = newest(item);
                if (newest > 0) result.computeIfAbsent(timestamp(newest), k -> new TreeSet<>()).add(item);
            }
        }
        return result;
    }

    private String list(String pkg) {
        if (pkg != null) {
            StringBuilder files = new StringBuilder();
            for (long ts : parts(pkg).keySet()) {
                files.append(files.length() == 0 ? "" : ",").append(ts);
            }
            return "[" + pkg + "]\nfiles=" + files + "\n";
        }
        StringBuilder sb = new StringBuilder("[packages]\n");
        File[] dirs = definitions.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                TreeMap<Long, TreeSet<File>> packageParts = parts(dir.getName());
                if (!packageParts.isEmpty()) sb.append(dir.getName()).append('=').append(packageParts.lastKey()).append('\n');
            }
        }
        return sb.toString();
    }

    /** file = <pkg>/<pkg>_<timestamp>.zip: the version folders with that timestamp, entries relative to data/. */
    private byte[] download(String file) throws IOException {
        String pkg = file.substring(0, file.indexOf('/'));
        long ts = Long.parseLong(file.substring(file.lastIndexOf('_') + 1, file.length() - 4));
        TreeSet<File> items = parts(pkg).get(ts);
        if (!file.equals(pkg + "/" + pkg + "_" + ts + ".zip") || items == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File item : items) addToZip(zip, item, pkg + "/" + item.getName());
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File item, String name) throws IOException {
        if (item.isDirectory()) {
            File[] files = item.listFiles();
            Arrays.sort(files);
            for (File f : files) addToZip(zip, f, name + "/" + f.getName());
        } else {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(read(item));
            zip.closeEntry();
        }
    }

    private byte[] selfUpdate(String action) throws IOException {
        int newest = 0;
        File[] apks = new File(folder, "app").listFiles((d, n) -> n.matches("\\d+\\.apk"));
        if (apks != null) {
            for (File apk : apks) newest = Math.max(newest, Integer.parseInt(apk.getName().replace(".apk", "")));
        }
        if ("download".equals(action)) {
            return newest == 0 ? null : read(new File(folder, "app/" + newest + ".apk"));
        }
        return ("[selfupdate]\nversion=" + newest + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The first non-empty firmware_<device>.upd or firmware.upd of <type>/<version>/ in <folder>/firmware, then in <definitions>. */
    private byte[] firmware(Map<String, String> form) throws IOException {
        String dir = form.get("type") + "/" + form.get("version") + "/";
        for (File base : new File[] { new File(folder, "firmware"), definitions }) {
            for (String name : new String[] { "firmware_" + form.get("device") + ".upd", "firmware.upd" }) {
                File file = new File(base, dir + name);
                if (inside(base, file) && file.length() > 0) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write("FIRMWARE_OK:".getBytes(StandardCharsets.US_ASCII));
                    out.write(read(file));
                    return out.toByteArray();
                }
            }
        }
        return "ERROR_NOT_FOUND".getBytes(StandardCharsets.US_ASCII);
    }

    /** A folder below <definitions>/<type>/<version>/ gives its listing, a file its bytes. */
    private byte[] prefetch(String rel) throws Exception {
        File f = new File(definitions, URLDecoder.decode(rel, "UTF-8"));
        if (!inside(definitions, f)) return null;
        if (f.isFile()) return read(f);
        if (!f.isDirectory()) return null;
        String[] parts = rel.split("/");
        StringBuilder sb = new StringBuilder();
        if (parts.length >= 2) sb.append("INFO ").append(parts[0]).append(' ').append(parts[1]).append('\n');
        File[] files = f.listFiles();
        Arrays.sort(files);
        for (File child : files) {
            if (child.isDirectory()) sb.append("DIR ").append(child.getName()).append('\n');
            else sb.append("FILE ").append(md5(read(child))).append(' ').append(child.getName()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static long newest(File item) {
        if (!item.isDirectory()) return item.lastModified();
        long newest = 0;
        for (File f : item.listFiles()) newest = Math.max(newest, newest(f));
        return newest;
    }

    private static long timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Long.parseLong(format.format(millis));
    }

    private static boolean inside(File base, File f) throws IOException {
        return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
