package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Part of the device stand-in: one message layout read from a message definition file
 * (bootloader.xml, messages.xml) the way the app's MessageFactory reads it. Elements are matched
 * by local name in any case; a non-zero version adds a uint16 header; "variable" fields take 1, 2
 * or 4 bytes by the int8/int16/int32 in their type, "string" and "buffer" fields their size.
 * Numbers are little-endian. Values are Long (numbers), String (strings) or byte[] (buffers).
 */
final class Layout {

    static final class Field {
        String name;
        String type;    // uint8 ... int32, "string" or "buffer"
        int size;
        long defaultValue;
    }

    final String name;
    final int version;
    final List<Field> fields = new ArrayList<>();
    final Map<String, Integer> commands = new LinkedHashMap<>();

    Layout(String name, int version) {
        this.name = name;
        this.version = version;
    }

    /** Reads every message of a definition file into the map, names prefixed as the app does. */
    static void read(File file, final String prefix, final Map<String, Layout> into) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(file, new DefaultHandler() {
            private Layout current;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                if (localName.equalsIgnoreCase("message")) {
                    String v = a.getValue("version");
                    current = new Layout(prefix + a.getValue("name"), v == null ? 0 : Integer.parseInt(v));
                    into.put(current.name, current);
                } else if (localName.equalsIgnoreCase("command")) {
                    current.commands.put(a.getValue("name"), Integer.parseInt(a.getValue("id")));
                } else if (localName.equalsIgnoreCase("variable") || localName.equalsIgnoreCase("string")
                        || localName.equalsIgnoreCase("buffer")) {
                    Field f = new Field();
                    f.name = a.getValue("name");
                    boolean number = localName.equalsIgnoreCase("variable");
                    f.type = number ? a.getValue("type") : localName.toLowerCase();
                    f.size = !number ? Integer.parseInt(a.getValue("size"))
                            : f.type.contains("int8") ? 1 : f.type.contains("int16") ? 2 : f.type.contains("int32") ? 4 : 0;
                    String d = a.getValue("default");
                    if (number && d != null && !d.isEmpty())
                        f.defaultValue = Long.parseLong(d);
                    current.fields.add(f);
                }
            }
        });
    }

    int size() {
        int size = version != 0 ? 2 : 0;
        for (Field f : fields)
            size += f.size;
        return size;
    }

    Field field(String fieldName) {
        for (Field f : fields)
            if (f.name.equals(fieldName))
                return f;
        return null;
    }

    /** The field values with their XML defaults (strings empty, buffers zero). */
    Map<String, Object> defaults() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field f : fields)
            values.put(f.name, f.type.equals("string") ? "" : f.type.equals("buffer") ? new byte[f.size] : (Object) f.defaultValue);
        return values;
    }

    /**
     * Reads the fields from a payload. Bytes missing at the end read as zero; a buffer that is the
     * last field takes all remaining bytes, as the app resizes such buffers (WRITEFLASH data,
     * DigiLED config) before sending.
     */
    Map<String, Object> decode(byte[] data) {
        Map<String, Object> values = new LinkedHashMap<>();
        int offset = version != 0 ? 2 : 0;
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            int length = f.type.equals("buffer") && i == fields.size() - 1 ? Math.max(0, data.length - offset) : f.size;
            byte[] raw = new byte[length];
            if (offset < data.length)
                System.arraycopy(data, offset, raw, 0, Math.min(length, data.length - offset));
            offset += length;
            if (f.type.equals("buffer")) {
                values.put(f.name, raw);
            } else if (f.type.equals("string")) {
                int end = 0;
                while (end < raw.length && raw[end] != 0)
                    end++;
                values.put(f.name, new String(raw, 0, end, StandardCharsets.UTF_8));
            } else {
                long v = 0;
                for (int b = raw.length - 1; b >= 0; b--)
                    v = (v << 8) | (raw[b] & 0xFF);
                if (!f.type.startsWith("u") && raw.length > 0)
                    v = (v << (64 - 8 * raw.length)) >> (64 - 8 * raw.length);
                values.put(f.name, v);
            }
        }
        return values;
    }

    /** Writes the version header and every field at its defined size. */
    byte[] encode(Map<String, Object> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (version != 0) {
            out.write(version);
            out.write(version >> 8);
        }
        for (Field f : fields) {
            Object v = values.get(f.name);
            if (v instanceof Long) {
                for (int b = 0; b < f.size; b++)
                    out.write((int) ((Long) v >> (8 * b)));
            } else {
                byte[] raw = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
                byte[] fixed = new byte[f.size];
                System.arraycopy(raw, 0, fixed, 0, Math.min(raw.length, f.size));
                out.write(fixed, 0, fixed.length);
            }
        }
        return out.toByteArray();
    }
}
