package elrino.devicemanager.communication.remotedesktop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text lines of the TransportServer protocol ({@code COMMAND} or {@code COMMAND{json}}), UTF-8,
 * terminated by {@code '\n'} (a trailing {@code '\r'} is dropped).
 * <p>
 * Reads one byte at a time: after {@code CONNECTED} the same stream carries raw channel data, so
 * nothing may be read ahead.
 */
public final class LineIO {

    private LineIO() {
    }

    /** Read one line; null when the stream ends before any byte of it. */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        byte[] data = line.toByteArray();
        int length = data.length;
        if (length > 0 && data[length - 1] == '\r') length--;
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    /** Write one line plus {@code '\n'} and flush. */
    public static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
