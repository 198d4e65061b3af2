/*
 * Carries the framed device protocol over a TCP socket. open() parses "host" or "host:port", with
 * port 1300 by default. A port written with a "wifi" prefix first registers a callback that binds
 * the process to a Wi-Fi network once one is available; otherwise any such binding is cleared. The
 * socket then connects within 10 seconds. Reads poll the socket one byte at a time, readByte()
 * drops echoed bytes counted by writeBytes(), and sendMessage() and readMessage() build and check
 * 0xCB frames with a CRC. readVersion() probes for echo, while close() unregisters the callback
 * and closes the socket.
 */
package elrino.devicemanager.communication.connection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.util.IButtonCRC;

public class ConnectionWiFi implements IConnection, IRawConnection {
    /**
     * Counts 1 ms polling rounds per byte in readByteHardware().
     */
    private int timeout_read = 2000;

    private boolean ignorebytes_needed = false;
    private int ignorebytes = 0;

    private Socket wifiSocket;
    /**
     * Both are kept so close() can unregister the callback.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private Vector<Byte> readDebugBuffer = new Vector<Byte>();

    public void open(Activity activity, String name) throws Exception {
        // Drops echo mode and any echo count left over from an earlier session.
        ignorebytes_needed = false;
        ignorebytes = 0;
        String ipaddr = "";
        String port = "1300";
        // With three or more colon-separated parts, neither branch runs and the host stays empty.
        String[] parts = name.split(":");
        if (parts.length == 1) {
            ipaddr = parts[0];
        } else if (parts.length == 2) {
            ipaddr = parts[0];
            port = parts[1];
        }
        // For example, "dev:wifi1300" gives host "dev", port 1300 and a Wi-Fi binding.
        if (port.toLowerCase().startsWith("wifi")) {
            port = port.substring(4);
            try {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest request = builder.build();
                ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Routes this process's new sockets over the Wi-Fi network; nothing here
                        // waits for this callback before the socket connects below.
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                };
                cm.registerNetworkCallback(request, callback);
                // Unregistered again in close().
                networkCallback = callback;
                connectivityManager = cm;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Clears a binding left by an earlier "wifi" open, so the socket uses the default
                // route.
                ConnectivityManager.setProcessDefaultNetwork(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            wifiSocket = new Socket();
            // A port that is not a number fails here too and is reported as
            // ConnectionFailedException.
            wifiSocket.connect(new InetSocketAddress(ipaddr, Integer.valueOf(port)), 10000);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectionFailedException("WiFi connection could not be established", e);
        }
    }

    public void close() {
        // Stops future binding; a process default network already set by the callback stays until
        // a later open clears it.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (wifiSocket != null) {
            try {
                wifiSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            wifiSocket = null;
        }
    }

    @Override
    public boolean isSingleLine() {
        return ignorebytes_needed;
    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected() stays true once connected, even after the peer goes away, so a lost
        // link shows up only as a read or write error.
        return wifiSocket != null && wifiSocket.isConnected();
    }

    @Override
    public String getConnectionName() {
        return "Wifi Adapter";
    }

    @Override
    public String getConnectionType() {
        return "Wifi";
    }

    @Override
    public String getConnectionAddress() {
        return "Wifi";
    }

    public void writeBytes(byte[] data) throws MessageIOException {
        try {
            wifiSocket.getOutputStream().write(data);
            wifiSocket.getOutputStream().flush();
            // In echo mode each sent byte is counted so readByte() can skip its echo.
            if (ignorebytes_needed)
                ignorebytes += data.length;
        } catch (IOException e) {
            throw new MessageIOException("Error while writing buffer", e);
        }
    }

    public synchronized byte readByteHardware() throws MessageIOException {
        // Reset on each call, so the limit applies per byte.
        int loops = timeout_read;
        try {
            for (; ; ) {
                // Polling available() keeps read() from blocking so the timeout count stays in
                // control; a -1 read is treated as no data.
                if (wifiSocket.getInputStream().available() > 0) {
                    int b = wifiSocket.getInputStream().read();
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
        // Drops pending echoes first; for example, a 5-byte header and 2 data bytes sent in echo
        // mode leave 7 bytes to discard.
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
        // Locks the same monitor as readByte() and readByteHardware(), so a frame is not mixed
        // with another send or read through this object.
        synchronized (this) {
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
            // Zero while the CRC runs over the header and data, as readMessage() expects.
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
            // Zeroes the slot after saving the received CRC, rebuilding the bytes the sender
            // checksummed.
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
                // Drains bytes until the read timeout so the next frame search starts after the
                // bad frame; the drained bytes also go into readDebugBuffer.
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
        String command = "v";
        byte[] buffer = command.getBytes();
        try {
            // Any write error is swallowed; the version is judged only from what is read.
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
        if (ret.startsWith("v")) {
            // A leading "v" is the echoed command, so echo skipping turns on and the "v" is
            // removed.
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
