/*
 * Carries the framed device protocol over a channel of a transport server. open() first logs the
 * control link in and waits for its state callback, then requests a device channel and waits for
 * that channel's streams; both waits are bounded, and a failure closes and throws. Once open,
 * sendMessage() writes 0xCB-headed frames with a CRC, and readMessage() polls single bytes through
 * readByte(), which first discards echoed bytes counted by writeBytes(). readVersion() probes for
 * echo and switches that skipping on, while readDebugBuffer gathers the bytes read since the last
 * send for error reports.
 */
package elrino.devicemanager.communication.connection;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.transportservercontrol.TransportServerControl;
import elrino.devicemanager.communication.transportservercontrol.TransportServerControlChannel;
import elrino.devicemanager.communication.util.IButtonCRC;

public class ConnectionTransportserver implements IConnection {
    /**
     * Both waits in open() use these limits, in milliseconds, so a full open can block for up to
     * about 30 seconds.
     */
    private static final int CONTROL_CONNECT_TIMEOUT_MS = 15000;
    private static final int CHANNEL_CONNECT_TIMEOUT_MS = 15000;

    /**
     * Counts 1 ms polling rounds in readByteHardware(), so 2000 means at least two seconds without
     * a byte before a timeout.
     */
    private int timeout_read = 2000;

    private TransportServerControl control;
    private volatile InputStream channelIn;
    private volatile OutputStream channelOut;
    /**
     * Released by close(); until then it keeps the channel handler's thread parked in
     * onChannelConnected().
     */
    private final CountDownLatch closeLatch = new CountDownLatch(1);
    /**
     * Written by callback threads and read by the thread in open(), hence volatile.
     */
    private volatile boolean controlConnected = false;
    private volatile boolean channelFailed = false;

    /**
     * Set by readVersion() when the reply starts with the echoed "v"; from then on each written
     * byte is added to ignorebytes.
     */
    private boolean ignorebytes_needed = false;
    /**
     * Number of echoed bytes still to drop before readByte() returns real data.
     */
    private int ignorebytes = 0;

    /**
     * Bytes read since the last sendMessage(), passed into read and CRC exceptions for diagnosis.
     */
    private Vector<Byte> readDebugBuffer = new Vector<Byte>();

    public ConnectionTransportserver() {
    }

    @Override
    public void open(Activity activity, String id) throws Exception {
        // Counted down on the first terminal state, success or not, so the wait below ends early
        // on rejection or error as well.
        CountDownLatch controlReady = new CountDownLatch(1);
        control = new TransportServerControl(TransportServerControl.defaultControlData(), new TransportServerControl.StateListener() {
            @Override
            public void onStateChanged(TransportServerControl.State state) {
                if (state == TransportServerControl.State.CONNECTED) {
                    controlConnected = true;
                    controlReady.countDown();
                } else if (state == TransportServerControl.State.LOGIN_REJECTED || state == TransportServerControl.State.ERROR || state == TransportServerControl.State.DISCONNECTED) {
                    controlReady.countDown();
                }
            }
        });
        control.connect();
        // A timeout and a non-CONNECTED state both end here; controlConnected tells them apart
        // once the latch has fallen.
        if (!controlReady.await(CONTROL_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS) || !controlConnected) {
            close();
            throw new ConnectionFailedException("Transport server control connection failed");
        }

        CountDownLatch channelReady = new CountDownLatch(1);
        // A random UUID with its dashes removed gives a 32-character hex channel id.
        String channelId = UUID.randomUUID().toString().replace("-", "");
        control.connectChannel(id, "device", channelId, new TransportServerControlChannel.Handler() {
            @Override
            public void onChannelConnected(TransportServerControlChannel channel) {
                channelIn = channel.getInputStream();
                channelOut = channel.getOutputStream();
                channelReady.countDown();
                try {
                    // Blocks this callback's thread until close() releases the latch; an interrupt
                    // ends the wait early.
                    closeLatch.await();
                } catch (InterruptedException ignored) {
                }
            }
        }, new TransportServerControlChannel.StateListener() {
            @Override
            public void onChannelFailed(TransportServerControlChannel channel) {
                channelFailed = true;
                channelReady.countDown();
            }
        });
        // channelIn is checked too, since the failure listener can count the latch down without
        // the streams ever being set.
        if (!channelReady.await(CHANNEL_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS) || channelFailed || channelIn == null) {
            close();
            throw new ConnectionFailedException("Transport server device channel connection failed");
        }
    }

    @Override
    public void close() {
        // Released first so the parked channel handler returns before the control link is torn
        // down.
        closeLatch.countDown();
        if (control != null) {
            control.disconnect();
            control = null;
        }
        // Clearing the streams is what makes isConnected() report false.
        channelIn = null;
        channelOut = null;
    }

    @Override
    public boolean isSingleLine() {
        // True once readVersion() has found that the far end echoes what it is sent.
        return ignorebytes_needed;
    }

    @Override
    public boolean isConnected() {
        return channelIn != null && channelOut != null;
    }

    @Override
    public String getConnectionName() {
        return "Remote Device";
    }

    @Override
    public String getConnectionType() {
        return "Transportserver";
    }

    @Override
    public String getConnectionAddress() {
        return "Transportserver";
    }

    public void writeBytes(byte[] data) throws MessageIOException {
        try {
            channelOut.write(data);
            channelOut.flush();
            // In echo mode each byte written comes back, so it is counted for readByte() to skip.
            if (ignorebytes_needed)
                ignorebytes += data.length;
        } catch (IOException e) {
            throw new MessageIOException("Error while writing buffer", e);
        }
    }

    public synchronized byte readByteHardware() throws MessageIOException {
        // One round per 1 ms sleep; the count is reset on each call, so the timeout applies per
        // byte, not per message.
        int loops = timeout_read;
        try {
            for (; ; ) {
                // Checking available() first keeps read() from blocking, so the timeout loop stays
                // in control.
                if (channelIn.available() > 0) {
                    int b = channelIn.read();
                    // A -1 (end of stream) is treated like no data, and the loop keeps polling
                    // until the timeout.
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
        // Discards echoes of earlier writes first; for example, after a 5-byte header and 3 data
        // bytes in echo mode, 8 bytes are dropped before the first reply byte.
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

    public synchronized void sendMessage(byte messageID, byte[] data) throws MessageIOException {
        int datasize;
        if (data != null)
            datasize = data.length;
        else
            datasize = 0;
        // The header is the start byte 0xCB, the message id, a 16-bit little-endian length, then a
        // CRC byte.
        byte[] buffer = new byte[5];
        buffer[0] = (byte) 0xcb;
        buffer[1] = messageID;
        // Only the low 16 bits of the length go out; for example, 300 (0x012C) is sent as 0x2C
        // then 0x01.
        buffer[2] = (byte) (datasize & 0xff);
        buffer[3] = (byte) ((datasize & 0xff00) >> 8);
        // The CRC slot is zero while the CRC runs over the header and data; readMessage() zeroes
        // it the same way before checking.
        buffer[4] = (byte) 0;
        IButtonCRC crc = new IButtonCRC();
        crc.update(buffer);
        if (data != null)
            crc.update(data);
        buffer[4] = crc.getCRC();

        // Starts a fresh debug trace so an error on the reply shows only the bytes read after this
        // request.
        if (readDebugBuffer != null)
            readDebugBuffer.clear();

        // Header and payload go out as two writes, each counted separately for echo skipping.
        writeBytes(buffer);
        if (data != null)
            writeBytes(data);
    }

    public synchronized Message readMessage() throws MessageIOException, MessageCRCException {
        // Skips everything until a start byte; each skipped byte costs a 10 ms pause, and silence
        // ends with readByte()'s timeout.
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
        // Keeps the received CRC, then zeroes its slot to rebuild exactly the bytes the sender ran
        // its CRC over.
        buffer[4] = (byte) 0;
        // Masking with 0xff stops sign extension; bytes 0x2C and 0x01 give 300.
        int datasize = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
        Message m = new Message();
        m.messageID = buffer[1];
        // A zero length leaves data null, which the read and CRC steps below skip.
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
            // Reads and drops bytes until the read timeout, so the next readMessage() starts after
            // the remains of the bad frame; those bytes also land in readDebugBuffer.
            try {
                for (; ; )
                    readByteHardware();
            } catch (Exception e) {
            }
            throw new MessageCRCException(buffer[1], readDebugBuffer);
        }
        return m;
    }

    @Override
    public String readVersion() {
        String command = "v";
        byte[] buffer = command.getBytes();
        try {
            writeBytes(buffer);
        } catch (Exception e) {
        }
        int savedTimeout = timeout_read;
        // A short 20-round timeout ends the read loop below soon after the reply stops.
        timeout_read = 20;
        try {
            // Gives the far end time to answer before polling begins.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] rbuf = new byte[100];
        int rbuflen = 0;
        try {
            // Reads until a timeout or until rbuf's 100 bytes are full; either case throws and is
            // caught, leaving rbuflen as the reply length.
            for (; ; ) {
                rbuf[rbuflen] = readByte();
                rbuflen++;
            }
        } catch (Exception e) {
        }
        String ret = new String(rbuf, 0, rbuflen);
        // A leading "v" is the echo of the command, so echo skipping is turned on and the "v" is
        // cut from the version text.
        if (ret.startsWith("v")) {
            ignorebytes_needed = true;
            ret = ret.substring(1);
        }
        // The loop above catches all of its exceptions, so the caller's timeout is always restored
        // here.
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
