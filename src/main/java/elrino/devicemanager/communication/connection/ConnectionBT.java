package elrino.devicemanager.communication.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.BluetoothConnectException;
import elrino.devicemanager.communication.exception.BluetoothDeviceNotAvailableException;
import elrino.devicemanager.communication.exception.BluetoothDisabledException;
import elrino.devicemanager.communication.exception.BluetoothNotConfiguredException;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.util.IButtonCRC;

/**
 * Classic Bluetooth (SPP over RFCOMM) to a paired device, with the same 0xCB framing as the other
 * connections. The address is the device's MAC address.
 */
public class ConnectionBT implements IConnection, IRawConnection {
    public final static UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private int timeout_read = 2000;

    private boolean ignorebytes_needed = false;
    private int ignorebytes = 0;

    /**
     * Volatile because close() runs on the UI thread (cancel in the connect dialog) while open()
     * may still block in connect(); closing the socket aborts that connect.
     */
    private volatile BluetoothSocket btSocket;
    private BluetoothDevice device;
    private InputStream inputStream;
    private OutputStream outputStream;

    private Vector<Byte> readDebugBuffer = new Vector<Byte>();

    public void open(Activity activity, String address) throws BluetoothConnectException, BluetoothDeviceNotAvailableException, BluetoothDisabledException, BluetoothNotConfiguredException {
        ignorebytes = 0;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Same switch-on as ConnectionBTLE: only with AUTO_ENABLE_BT (default true), waiting up to
        // 50 × 100 ms.
        if (adapter != null && !adapter.isEnabled() && Settings.getInstance().getBoolean("AUTO_ENABLE_BT", true)) {
            adapter.enable();
            int loop = 0;
            while (loop < 50) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
                if (adapter.isEnabled()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}
                    break;
                }
                loop++;
            }
        }
        if (adapter == null || !adapter.isEnabled()) {
            throw new BluetoothDisabledException();
        }

        if (address == null || address.equals("")) {
            throw new BluetoothNotConfiguredException();
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new BluetoothDeviceNotAvailableException(address);
        }
        device = adapter.getRemoteDevice(address);

        try {
            // A running discovery slows the connect down.
            adapter.cancelDiscovery();
            btSocket = device.createRfcommSocketToServiceRecord(UUID_SPP);
            btSocket.connect();
            inputStream = btSocket.getInputStream();
            outputStream = btSocket.getOutputStream();
            // Discards bytes that arrived during setup so the first read starts clean.
            while (inputStream.available() > 0)
                inputStream.read();
        } catch (Exception e) {
            // Closed here at once; the device manager closes a failed open as well.
            close();
            throw new BluetoothConnectException(address, e);
        }
    }

    public void close() {
        BluetoothSocket socket = btSocket;
        btSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isSingleLine() {
        return ignorebytes_needed;
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket socket = btSocket;
        return socket != null && socket.isConnected();
    }

    @Override
    public String getConnectionName() {
        if (device != null)
            return device.getName();
        return "";
    }

    @Override
    public String getConnectionType() {
        return "Bluetooth";
    }

    @Override
    public String getConnectionAddress() {
        if (device != null)
            return device.getAddress();
        return "";
    }

    public void writeBytes(byte[] data) throws MessageIOException {
        try {
            outputStream.write(data);
            outputStream.flush();
            // Counts written bytes as echoes for readByte() to discard.
            if (ignorebytes_needed)
                ignorebytes += data.length;
        } catch (IOException e) {
            throw new MessageIOException("Error while writing buffer", e);
        }
    }

    public synchronized byte readByteHardware() throws MessageIOException {
        // About 1 ms per step; a timeout of 0 or less never expires.
        int loops = timeout_read;
        try {
            for (; ; ) {
                if (inputStream.available() > 0) {
                    int b = inputStream.read();
                    if (b != -1) {
                        Byte bb = (byte) b;
                        if (readDebugBuffer != null)
                            readDebugBuffer.add(bb);
                        return bb;
                    }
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
        } catch (IOException e) {
            throw new MessageIOException("Error reading data", e, readDebugBuffer);
        }
    }

    public synchronized byte readByte() throws MessageIOException {
        while (ignorebytes > 0) {
            readByteHardware();
            ignorebytes--;
        }
        return readByteHardware();
    }

    private void readBytes(byte[] buffer, int count) throws MessageIOException {
        for (int i = 0; i < count; i++)
            buffer[i] = readByte();
    }

    @Override
    public void sendMessage(byte messageID, byte[] data) throws MessageIOException {
        synchronized (this) {
            int datasize = 0;
            if (data != null)
                datasize = data.length;
            byte[] buffer = new byte[5];
            buffer[0] = (byte) 0xcb;
            buffer[1] = messageID;
            buffer[2] = (byte) (datasize & 0xff);
            buffer[3] = (byte) ((datasize & 0xff00) >> 8);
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

    @Override
    public Message readMessage() throws MessageIOException, MessageCRCException {
        synchronized (this) {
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
                // Reads until the read timeout so the next message starts clean.
                try {
                    for (; ; )
                        readByteHardware();
                } catch (Exception e) {
                }
                throw new MessageCRCException(buffer[1], readDebugBuffer);
            }
            return m;
        }
    }

    @Override
    public String readVersion() {
        // Discards stale bytes so only the reply to "v" is read.
        try {
            while (inputStream.available() > 0)
                inputStream.read();
        } catch (Exception e) {
        }
        try {
            writeBytes("v".getBytes());
        } catch (Exception e) {
        }
        int savedTimeout = timeout_read;
        timeout_read = 20;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] rbuf = new byte[100];
        int rbuflen = 0;
        // Ends on a timeout, or when a 101st byte overflows rbuf.
        try {
            for (; ; ) {
                rbuf[rbuflen] = readByte();
                rbuflen++;
            }
        } catch (Exception e) {
        }
        String ret = new String(rbuf, 0, rbuflen);
        // A leading "v" is the echoed command, so echo skipping is switched on.
        if (ret.startsWith("v")) {
            ignorebytes_needed = true;
            ret = ret.substring(1);
        }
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
