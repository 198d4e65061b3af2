/*
 * Carries the framed device protocol over a USB serial adapter. The constructor sets 115200 baud
 * and 8N1 without flow control, then registers a callback that pushes every received byte into a
 * concurrent queue. readHardwareByte() polls that queue from the caller's thread, and readByte()
 * drops echoed bytes that writeBytes() counted. sendMessage() and readMessage() build and parse
 * the 0xCB frame with a CRC while holding both this object and the serial device. open() does
 * nothing, so the connection is usable once constructed, and close() stops delivery by swapping in
 * an empty callback.
 */
package elrino.devicemanager.communication.connection;

import android.app.Activity;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.util.IButtonCRC;

public class ConnectionUSB implements IConnection, IRawConnection {

    private UsbSerialDevice usbSerial;
    private int timeout_read = 2000;
    private int timeout_write = 2000;

    /**
     * Filled on the serial library's callback thread and drained by readers here, hence a
     * concurrent queue.
     */
    private Queue<Byte> receiveQueue;
    /**
     * Set by close(); the device stays referenced, so isConnected() depends on this flag.
     */
    private boolean closed;

    private boolean ignorebytes_needed = false;
    private int ignorebytes = 0;

    /**
     * Bytes read since the last sendMessage(), handed to exceptions for diagnosis.
     */
    private Vector<Byte> readDebugBuffer = new Vector<Byte>();

    public ConnectionUSB(UsbSerialDevice pUsbSerial) throws Exception {
        super();
        receiveQueue = new ConcurrentLinkedQueue<Byte>();
        closed = false;
        usbSerial = pUsbSerial;
        usbSerial.setBaudRate(115200);
        usbSerial.setDataBits(UsbSerialInterface.DATA_BITS_8);
        usbSerial.setStopBits(UsbSerialInterface.STOP_BITS_1);
        usbSerial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
        usbSerial.setParity(UsbSerialInterface.PARITY_NONE);

        // Each received chunk is split into single bytes so reads can take exactly one at a time.
        usbSerial.read(new UsbSerialInterface.UsbReadCallback() {
            @Override
            public void onReceivedData(byte[] data) {
                for (byte b : data) {
                    receiveQueue.add(b);
                }
            }
        });

    }

    public void open(Activity activity, String parameter) {
    }

    public void close() {
        closed = true;
        // Drops unread bytes so nothing stale is returned later.
        receiveQueue.clear();
        if (usbSerial != null) {
            try {
                // A callback that ignores its data stops new bytes from reaching the queue;
                // failures here are swallowed.
                usbSerial.read(new UsbSerialInterface.UsbReadCallback() {
                    @Override
                    public void onReceivedData(byte[] data) {
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean isSingleLine() {
        return ignorebytes_needed;
    }

    @Override
    public boolean isConnected() {
        return !closed && usbSerial != null;
    }

    @Override
    public String getConnectionName() {
        return "USB Adapter";
    }

    @Override
    public String getConnectionAddress() {
        return "USB";
    }

    @Override
    public String getConnectionType() {
        return "USB";
    }

    public void writeBytes(byte[] data) throws MessageIOException {
        // The write result is not checked; in echo mode each byte sent is counted for readByte()
        // to drop.
        usbSerial.write(data);
        if (ignorebytes_needed)
            ignorebytes += data.length;
    }

    public synchronized byte readHardwareByte() throws MessageIOException {
        // Polling rounds of at least 1 ms each, reset per call, so timeout_read acts as a per-byte
        // limit.
        int loops = timeout_read;
        for (; ; ) {
            if (!receiveQueue.isEmpty()) {
                Byte b = receiveQueue.remove();
                if (readDebugBuffer != null)
                    readDebugBuffer.add(b);
                return b;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            loops--;
            if (loops == 0) {
                throw new MessageIOException("Data read timeout", readDebugBuffer);
            }
        }
    }

    public synchronized byte readByte() throws MessageIOException {
        // Skips pending echoes; for example, after a 5-byte header in echo mode, five queued bytes
        // are discarded before the reply.
        while (ignorebytes > 0) {
            readHardwareByte();
            ignorebytes--;
        }
        return readHardwareByte();
    }

    private void readBytes(byte[] buffer, int count) throws MessageIOException {
        for (int i = 0; i < count; i++)
            buffer[i] = readByte();
    }

    public synchronized void sendMessage(byte messageID, byte[] data) throws MessageIOException {
        // Also locks the device object, so other code that synchronizes on it cannot interleave
        // with a frame.
        synchronized (usbSerial) {
            int datasize = 0;
            if (data != null)
                datasize = data.length;
            byte[] buffer = new byte[5];
            buffer[0] = (byte) 0xcb;
            buffer[1] = messageID;
            buffer[2] = (byte) (datasize & 0xff);
            // Little-endian length, keeping only the low 16 bits; 300 (0x012C) goes out as 0x2C,
            // 0x01.
            buffer[3] = (byte) ((datasize & 0xff00) >> 8);
            // Zero while the CRC runs, matching how readMessage() zeroes the received CRC slot
            // before checking.
            buffer[4] = (byte) 0;
            IButtonCRC crc = new IButtonCRC();
            crc.update(buffer);
            if (data != null)
                crc.update(data);
            buffer[4] = crc.getCRC();

            if (readDebugBuffer != null)
                readDebugBuffer.clear();

            writeBytes(buffer);
            if (data != null)
                writeBytes(data);
        }
    }

    public synchronized Message readMessage() throws MessageIOException, MessageCRCException {
        synchronized (usbSerial) {
            // Waits for a start byte, pausing 10 ms after each other byte; silence ends with a
            // read timeout.
            while (readByte() != (byte) 0xCB) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            byte[] buffer = new byte[5];
            buffer[0] = (byte) 0xcb;
            buffer[1] = readByte();
            buffer[2] = readByte();
            buffer[3] = readByte();
            buffer[4] = readByte();
            byte src_crc = buffer[4];
            buffer[4] = (byte) 0;
            // Masks stop sign extension; bytes 0x2C and 0x01 give 300.
            int datasize = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
            Message m = new Message();
            m.messageID = buffer[1];
            if (datasize > 0)
                m.data = new byte[datasize];

            if (m.data != null) {
                readBytes(m.data, m.data.length);
            }
            IButtonCRC crc = new IButtonCRC();
            crc.update(buffer);
            if (m.data != null)
                crc.update(m.data);

            if (crc.getCRC() != src_crc) {
                // Nothing is drained here; any bytes after the bad frame stay queued and are
                // scanned for the next start byte.
                throw new MessageCRCException(buffer[1], readDebugBuffer);
            }
            return m;
        }
    }

    @Override
    public String readVersion() {
        // Switched off before the write, so the written "v" is not counted. An adapter that echoes
        // returns it ahead of the reply, which switches echo skipping on below.
        ignorebytes_needed = false;
        ignorebytes = 0;
        // Clears stale bytes so the first byte read is either the echo or the reply itself.
        receiveQueue.clear();
        String command = "v";
        byte[] buffer = command.getBytes();
        try {
            writeBytes(buffer);
        } catch (Exception e) {
        }
        int savedTimeout = timeout_read;
        // A 20-round timeout ends the loop below shortly after the reply stops.
        timeout_read = 20;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] rbuf = new byte[100];
        int rbuflen = 0;
        try {
            // Reads until a timeout or until rbuf's 100 bytes are full; both cases throw and are
            // caught.
            for (; ; ) {
                rbuf[rbuflen] = readByte();
                rbuflen++;
            }
        } catch (Exception e) {
        }
        String ret = new String(rbuf, 0, rbuflen);
        // A leading "v" is the echoed command, so echo skipping turns on and the "v" is removed.
        if (ret.startsWith("v")) {
            ignorebytes_needed = true;
            ret = ret.substring(1);
        }
        // Restored after the caught loop, so later reads use the caller's timeout again.
        timeout_read = savedTimeout;
        return ret;
    }

    @Override
    public int getReadTimeout() {
        return timeout_read;
    }

    @Override
    public void setReadTimeout(int timeout) {
        timeout_read = timeout;
    }
}
