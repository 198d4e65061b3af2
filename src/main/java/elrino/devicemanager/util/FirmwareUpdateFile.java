/*
 * Checks and strips a firmware image framed as a four-byte payload length, one CRC byte, then the
 * payload. The length must equal the bytes after the five-byte header, and the iButton CRC of the
 * payload must match the stored byte; otherwise an exception is thrown.
 */
package elrino.devicemanager.util;

import elrino.devicemanager.communication.util.IButtonCRC;
import elrino.devicemanager.communication.util.NumberConvert;

public class FirmwareUpdateFile {
    public static byte[] getFirmwareData(byte[] data) throws Exception {
        // read payload length
        int payloadLength = (int) NumberConvert.getUInt32(data, 0);
        byte crc = data[4];

        // Example: a 1029-byte array must declare a payload length of 1024.
        if ((data.length - 5) != payloadLength) {
            throw new Exception("Firmware size mismatch!");
        }

        byte[] buf = new byte[payloadLength];

        for (int i = 0; i < buf.length; i++) {
            buf[i] = data[i + 5];
        }

        IButtonCRC iButtonCRC = new IButtonCRC();
        iButtonCRC.update(buf);
        if (crc != iButtonCRC.getCRC()) {
            throw new Exception("Firmware crc failture!");
        }

        return buf;
    }
}
