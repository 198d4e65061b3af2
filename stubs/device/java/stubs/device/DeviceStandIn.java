package stubs.device;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for a device of the app (an RC-model electronics unit, or a daisy chain of them) on its
 * Wi-Fi link: a TCP server on 127.0.0.1 that speaks the app's device protocol. It answers the raw
 * "v" probe with a version text and every 0xCB frame (CB id lenLo lenHi crc + data, iButton CRC-8
 * over the header with crc 0 and the data) with one frame repeating the request's id, computed
 * from the state it keeps per message and from the request. Message ids and layouts come from the
 * same bootloader.xml and messages.xml (and digiledmessages.xml) that the app loads.
 *
 * Command line: java -cp target/test-classes stubs.device.DeviceStandIn option=value ...
 *   port=1300              TCP port, 0 = any free port (printed)
 *   dir=PATH               definition folder <folder>/<major.minor.patch> (messages.xml, digiledmessages.xml)
 *   device=200 firmware=1.9.0 hardware=1.0 serial=12345678 (hex) options.7=0
 *   mode=application|bootloader   daisy=N (devices 1..N answer frames wrapped in id 0xFD)
 *   echo=true              echo every received byte first, as USB and one-wire adapters do
 *   sound=TYPE:FILENAME:SIZE       a sound file held for sound type TYPE (repeatable; ids count from 1)
 *   Message.field=VALUE    initial value of any field (strings and buffers as text, %XX for a byte)
 *   N/Message.field=VALUE  the same for daisy device N alone (0 = the first device)
 *   firmware defaults to the name of dir; "Message[key].field" names the instance whose first
 *   field is key (e.g. a mode).
 *
 * In-process API (tests):
 *   DeviceStandIn d = new DeviceStandIn("dir=...", "device=200", ...);
 *   int port = d.start();                 // listens on 127.0.0.1
 *   d.serve(in, out);                      // or plays the device over any stream pair until EOF
 *   Object v = d.value("SystemConfiguration.gain");  // Long, String or byte[]; prefix "N/" for daisy device N
 *   d.stop();
 */
public class DeviceStandIn {

    /** One device: its state per message, instances keyed by the value of their first field. */
    private static final class Unit {
        final Map<String, Map<String, byte[]>> store = new HashMap<>();
        final Map<String, String> latest = new HashMap<>();
        final List<String[]> sounds = new ArrayList<>();
    }

    private final Map<String, Layout> layouts = new LinkedHashMap<>();
    private final Map<Integer, List<Layout>> byId = new HashMap<>();
    private final Map<Integer, String> digiled = new HashMap<>();
    private final List<Unit> units = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private int port = 1300;
    private boolean echo;
    private ServerSocket server;

    public DeviceStandIn(String... args) throws Exception {
        Map<String, String> identity = new LinkedHashMap<>();
        List<String> presets = new ArrayList<>();
        List<String> sounds = new ArrayList<>();
        String dir = null;
        int daisy = 0;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            String key = arg.substring(0, Math.max(eq, 0)), value = arg.substring(eq + 1);
            switch (key) {
                case "port": port = Integer.parseInt(value); break;
                case "dir": dir = value; break;
                case "daisy": daisy = Integer.parseInt(value); break;
                case "echo": echo = Boolean.parseBoolean(value); break;
                case "sound": sounds.add(value); break;
                case "device": case "firmware": case "hardware": case "serial": case "options.7": case "mode":
                    identity.put(key, value); break;
                default:
                    if (!key.contains(".")) throw new IllegalArgumentException("unknown option: " + arg);
                    presets.add(arg);
            }
        }
        Layout.read(new File("src/main/res/raw/bootloader.xml"), "Bootloader", layouts);
        if (dir != null) {
            Layout.read(new File(dir, "messages.xml"), "", layouts);
            identity.putIfAbsent("firmware", new File(dir).getName());
            readDigiLED(new File(dir, "digiledmessages.xml"));
        }
        for (Layout l : layouts.values())
            for (int id : l.commands.values())
                byId.computeIfAbsent(id & 0xFF, k -> new ArrayList<>()).add(l);

        LocalDateTime now = LocalDateTime.now();
        String[] fw = identity.getOrDefault("firmware", "1.0.0").split("\\.");
        String[] hw = identity.getOrDefault("hardware", "1.0").split("\\.");
        String mode = identity.getOrDefault("mode", "application");
        for (int n = 0; n <= daisy; n++) {
            Unit unit = new Unit();
            units.add(unit);
            String v = "BootloaderVersionMessage.";
            preset(unit, v + "device=" + identity.getOrDefault("device", "0"));
            preset(unit, v + "major=" + fw[0]);
            preset(unit, v + "minor=" + fw[1]);
            preset(unit, v + "patch=" + fw[2]);
            preset(unit, v + "hardware_major=" + hw[0]);
            preset(unit, v + "hardware_minor=" + hw[1]);
            preset(unit, v + "serialnumber=" + (Long.parseLong(identity.getOrDefault("serial", "1"), 16) + n));
            preset(unit, v + "options.7=" + identity.getOrDefault("options.7", "0"));
            preset(unit, v + "timestamp_year=" + now.getYear());
            preset(unit, v + "timestamp_month=" + now.getMonthValue());
            preset(unit, v + "timestamp_day=" + now.getDayOfMonth());
            preset(unit, v + "timestamp_hour=" + now.getHour());
            preset(unit, v + "timestamp_minute=" + now.getMinute());
            preset(unit, "BootloaderDeviceModeMessage.mode="
                    + (mode.equals("bootloader") ? "0" : "1"));
            for (String p : presets)
                if (!p.matches("\\d+/.*"))
                    preset(unit, p);
                else if (p.startsWith(n + "/"))
                    preset(unit, p.substring(p.indexOf('/') + 1));
            for (String s : sounds)
                unit.sounds.add(s.split(":", 3));
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn standIn = new DeviceStandIn(args);
        System.out.println("device stand-in listening on 127.0.0.1:" + standIn.start());
    }

    /** Listens on 127.0.0.1 and serves each connection on its own thread; returns the port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                for (;;) {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                    new Thread(() -> {
                        try (Socket s = socket) {
                            serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException e) {
                            // link closed
                        }
                    }).start();
                }
            } catch (IOException e) {
                // server closed by stop()
            }
        }, "device stand-in");
        accept.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets)
                s.close();
        }
    }

    /** Plays the device over one link until the other side closes it. */
    public void serve(InputStream rawIn, final OutputStream out) throws IOException {
        final InputStream buffered = new BufferedInputStream(rawIn);
        InputStream in = !echo ? buffered : new InputStream() {
            @Override
            public int read() throws IOException {
                int b = buffered.read();
                if (b >= 0) {
                    out.write(b);
                    if (buffered.available() == 0)
                        out.flush();
                }
                return b;
            }
        };
        for (;;) {
            int b = in.read();
            if (b < 0)
                return;
            if (b == 'v') {
                String text = versionText();
                out.write(text.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                System.out.println("v probe: " + text.trim());
                continue;
            }
            if (b != 0xCB)
                continue;
            byte[] frame = new byte[5];
            frame[0] = (byte) 0xCB;
            for (int i = 1; i < 5; i++)
                frame[i] = (byte) readByte(in);
            byte[] data = new byte[(frame[2] & 0xFF) | (frame[3] & 0xFF) << 8];
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) readByte(in);
            int crc = frame[4] & 0xFF;
            frame[4] = 0;
            if (crc8(crc8(0, frame), data) != crc) {
                System.out.println("frame id " + (frame[1] & 0xFF) + ": CRC error, dropped");
                continue;
            }
            int id = frame[1] & 0xFF;
            byte[] reply;
            synchronized (this) {
                if (id == 0xFD && data.length >= 4) {
                    int n = data[0] & 0xFF;
                    byte[] inner = new byte[Math.min((data[2] & 0xFF) | (data[3] & 0xFF) << 8, data.length - 4)];
                    System.arraycopy(data, 4, inner, 0, inner.length);
                    byte[] answer = n >= 1 && n < units.size() ? handle(units.get(n), "daisy " + n + ": ", data[1] & 0xFF, inner) : null;
                    if (n < 1 || n >= units.size())
                        System.out.println("daisy " + n + ": no such device on the chain, not answered");
                    reply = answer == null ? null : wrap(data[0], data[1], answer);
                } else {
                    reply = handle(units.get(0), "", id, data);
                }
            }
            if (reply != null) {
                byte[] header = {(byte) 0xCB, (byte) id, (byte) reply.length, (byte) (reply.length >> 8), 0};
                header[4] = (byte) crc8(crc8(0, header), reply);
                out.write(header);
                out.write(reply);
                out.flush();
            }
        }
    }

    /** The answer to the "v" probe: what the device is and runs, never starting with "v". */
    private synchronized String versionText() {
        Map<String, Object> v = values(units.get(0), layouts.get("BootloaderVersionMessage"), null);
        long mode = (Long) values(units.get(0), layouts.get("BootloaderDeviceModeMessage"), null).get("mode");
        return "DEVICE " + v.get("device") + " FIRMWARE " + v.get("major") + "." + v.get("minor") + "."
                + v.get("patch") + (mode == 0 ? " BOOTLOADER" : " APPLICATION") + "\r\n";
    }

    /**
     * The value of a field the device holds: "Message.field", "Message[key].field" for the
     * instance whose first field is key, "N/..." for daisy device N.
     */
    public synchronized Object value(String path) {
        int slash = path.indexOf('/');
        Unit unit = units.get(slash < 0 ? 0 : Integer.parseInt(path.substring(0, slash)));
        String[] p = splitPath(path.substring(slash + 1));
        return values(unit, layouts.get(p[0]), p[1]).get(p[2]);
    }

    /** Computes the answer to one request, or null for commands the device does not answer. */
    private byte[] handle(Unit unit, String who, int id, byte[] data) {
        List<Layout> defined = byId.get(id);
        if (defined == null) {
            System.out.println(who + "id " + id + ": unknown command, acknowledged");
            return new byte[0];
        }
        Layout store = defined.get(0), request = defined.get(0);
        for (Layout l : defined) {
            if (l.size() > store.size()) store = l;
            if (l.size() < request.size()) request = l;
        }
        String command = null;
        for (Map.Entry<String, Integer> e : store.commands.entrySet())
            if ((e.getValue() & 0xFF) == id) command = e.getKey();
        String line = who + command + " (" + store.name + "): ";
        byte[] reply = new byte[0];
        Layout status = withCommand("GETSTATUS");
        switch (command) {
            case "START_BOOTLOADER":
            case "START_APPLICATION":
                set(unit, store, null, "mode", command.equals("START_BOOTLOADER") ? 0L : 1L);
                line += "mode " + values(unit, store, null).get("mode") + ", not answered";
                reply = null;
                break;
            case "SETFLASHSIGN":
                put(unit, store, data);
                line += "flash sign " + store.decode(data) + " stored, not answered";
                reply = null;
                break;
            case "PREPAREUPDATE":
                unit.store.remove(withCommand("WRITEFLASH").name);
                line += "flash erased";
                break;
            case "WRITEFLASH":
                put(unit, store, data);
                line += "page " + store.decode(data).get("page") + " written, " + ((byte[]) store.decode(data).get("data")).length + " bytes";
                break;
            case "RESETERRORLOG":
                for (Layout.Field f : store.fields)
                    if (!f.type.equals("string") && !f.type.equals("buffer"))
                        set(unit, store, null, f.name, 0L);
                line += "cleared";
                break;
            case "SETLOGICSWITCH": {
                Map<String, Object> r = request.decode(data);
                long bit = 1L << (Long) r.get("switchid"), value = (Long) r.get("value");
                long bits = (Long) values(unit, status, null).get("logic_switch");
                bits = value == 0xFF ? bits ^ bit : value == 1 ? bits | bit : bits & ~bit;
                set(unit, status, null, "logic_switch", bits);
                line += "switch " + r.get("switchid") + " value " + value + ", logic_switch now " + bits;
                break;
            }
            case "REMOTECONTROL":
            case "PLAYSOUND":
            case "STOPSOUND": {
                Map<String, Object> r = request.decode(data);
                for (Map.Entry<String, Object> e : r.entrySet())
                    if (status.field(e.getKey()) != null && e.getValue() instanceof Long)
                        set(unit, status, null, e.getKey(), command.equals("STOPSOUND") ? 0L : e.getValue());
                line += command.equals("STOPSOUND") ? "stopped" : "status takes " + r;
                break;
            }
            case "SOUNDDICTIONARY_GET": {
                long type = (Long) request.decode(data).get("soundtype");
                Map<String, Object> v = store.defaults();
                v.put("soundtype", type);
                long count = 0;
                for (String[] s : unit.sounds) {
                    if (Long.parseLong(s[0]) != type || store.field("sound." + count + ".id") == null)
                        continue;
                    v.put("sound." + count + ".id", count + 1);
                    v.put("sound." + count + ".filename", s[1]);
                    v.put("sound." + count + ".filesize", Long.parseLong(s[2]));
                    count++;
                }
                v.put("soundcount", count);
                reply = store.encode(v);
                line += "sound type " + type + ", " + count + " sounds";
                break;
            }
            default:
                if (command.startsWith("GET")) {
                    String key = data.length == 0 || request.fields.isEmpty() ? null : text(request.decode(data).get(request.fields.get(0).name));
                    reply = instance(unit, store, key);
                    line += (key == null ? "" : store.fields.get(0).name + " " + key + ", ") + "answered " + reply.length + " bytes";
                } else if (command.startsWith("SET") || command.startsWith("SAVE")) {
                    put(unit, store, data);
                    line += "stored " + data.length + " bytes";
                } else {
                    line += "acknowledged";
                }
        }
        if (store.name.equals("DigiLEDConfigMessage"))
            line += digiLEDFunctions(values(unit, store, null));
        System.out.println(line);
        return reply;
    }

    /** The stored payload of an instance (null key: the one stored last), made from defaults if none. */
    private byte[] instance(Unit unit, Layout layout, String key) {
        Map<String, byte[]> instances = unit.store.computeIfAbsent(layout.name, k -> new LinkedHashMap<>());
        String k = key != null ? key : unit.latest.get(layout.name);
        if (k == null || !instances.containsKey(k)) {
            Map<String, Object> v = layout.defaults();
            if (key != null)
                v.put(layout.fields.get(0).name, v.get(layout.fields.get(0).name) instanceof Long ? Long.valueOf(key) : key);
            put(unit, layout, layout.encode(v));
            k = unit.latest.get(layout.name);
        }
        return instances.get(k);
    }

    private Map<String, Object> values(Unit unit, Layout layout, String key) {
        return layout.decode(instance(unit, layout, key));
    }

    private void put(Unit unit, Layout layout, byte[] payload) {
        String key = layout.fields.isEmpty() ? "" : text(layout.decode(payload).get(layout.fields.get(0).name));
        unit.store.computeIfAbsent(layout.name, k -> new LinkedHashMap<>()).put(key, payload);
        unit.latest.put(layout.name, key);
    }

    private void set(Unit unit, Layout layout, String key, String field, Object value) {
        Map<String, Object> v = values(unit, layout, key);
        v.put(field, value);
        put(unit, layout, layout.encode(v));
    }

    /** Applies "Message[key].field=value" to the device's initial state. */
    private void preset(Unit unit, String assignment) {
        int eq = assignment.indexOf('=');
        String[] p = splitPath(assignment.substring(0, eq));
        Layout layout = layouts.get(p[0]);
        Layout.Field f = layout == null ? null : layout.field(p[2]);
        if (f == null)
            throw new IllegalArgumentException("no such message field: " + assignment);
        String value = assignment.substring(eq + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '%' && i + 2 < value.length()) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] c = value.substring(i, i + 1).getBytes(StandardCharsets.UTF_8);
                bytes.write(c, 0, c.length);
            }
        }
        set(unit, layout, p[1], p[2], f.type.equals("string") ? bytes.toString(StandardCharsets.UTF_8)
                : f.type.equals("buffer") ? bytes.toByteArray() : (Object) Long.decode(value));
    }

    /** "Message[key].field" as {Message, key or null, field}. */
    private static String[] splitPath(String path) {
        int dot = path.indexOf('.'), bracket = path.indexOf('[');
        if (bracket >= 0 && bracket < dot)
            return new String[] {path.substring(0, bracket), path.substring(bracket + 1, path.indexOf(']')), path.substring(path.indexOf(']') + 2)};
        return new String[] {path.substring(0, dot), null, path.substring(dot + 1)};
    }

    private Layout withCommand(String command) {
        for (Layout l : layouts.values())
            if (l.commands.containsKey(command))
                return l;
        return null;
    }

    private void readDigiLED(File file) throws Exception {
        if (!file.exists())
            return;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(file, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                if (localName.equalsIgnoreCase("message"))
                    digiled.put(Integer.parseInt(a.getValue("id")), a.getValue("name"));
            }
        });
    }

    /** Names the functions of each profile in a DigiLED configuration, as digiledmessages.xml maps them. */
    private String digiLEDFunctions(Map<String, Object> config) {
        StringBuilder text = new StringBuilder("; functions");
        byte[] buffer = (byte[]) config.get("config");
        int offset = 0;
        for (int p = 0; config.containsKey("profile." + p + ".functioncount"); p++) {
            for (long n = (Long) config.get("profile." + p + ".functioncount"); n > 0 && offset < buffer.length; n--) {
                Layout function = layouts.get(digiled.get(buffer[offset] & 0xFF));
                text.append(" ").append(p).append(":").append(function == null ? "unknown" : function.name);
                offset += function == null ? buffer.length : function.size();
            }
        }
        return text.toString();
    }

    private static byte[] wrap(byte daisyId, byte id, byte[] data) {
        byte[] out = new byte[data.length + 4];
        out[0] = daisyId;
        out[1] = id;
        out[2] = (byte) data.length;
        out[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, out, 4, data.length);
        return out;
    }

    private static String text(Object value) {
        if (!(value instanceof byte[]))
            return String.valueOf(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : (byte[]) value)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    /** iButton (Dallas/Maxim) CRC-8: reflected polynomial 0x8C, start 0. */
    static int crc8(int crc, byte[] data) {
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }
}
