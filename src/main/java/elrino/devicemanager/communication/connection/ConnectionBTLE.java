/*
 * Carries the device byte protocol over a Bluetooth Low Energy GATT link. open() starts the
 * connection and then polls connectFinished, which the GATT callback sets after service discovery
 * and a chain of descriptor writes. Incoming notifications and reads append bytes to receiveQueue,
 * and readByteTimeout takes them from there. writeBytes splits outgoing data into 16-byte
 * characteristic writes, and sendMessage and readMessage frame messages with a five-byte header
 * that ends in a CRC. readVersion sends "v" and may switch on echo mode, in which readByte first
 * discards as many bytes as writeBytes has sent.
 */
package elrino.devicemanager.communication.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.BluetoothConnectException;
import elrino.devicemanager.communication.exception.BluetoothDeviceNotAvailableException;
import elrino.devicemanager.communication.exception.BluetoothDisabledException;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.util.IButtonCRC;
import elrino.devicemanager.communication.util.NumberConvert;

/**
 * Callers and the GATT callback thread share the gatt and characteristic fields, both queues and
 * connectFinished. A remote disconnect can run close() from the callback thread at any time, and
 * the reading and message methods lock on this object.
 */
public class ConnectionBTLE implements IConnection {
    /**
     * Set by open() before it waits for setup and nulled by close(), so isConnected() is already
     * true while open() is still waiting; writeBytes compares its snapshot against this field to
     * notice a close.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic characteristicRX;
    /**
     * Set in onServicesDiscovered and nulled by close(); writeBytes sends every block through this
     * characteristic.
     */
    private BluetoothGattCharacteristic characteristicTX;
    /**
     * Counted down once per 1 ms poll in readByteTimeout, so 2000 gives a wait of at least about
     * two seconds; readVersion lowers it to 20 for a while and then restores it.
     */
    private int timeout_read = 2000;
    /**
     * open() subtracts 100 after each 100 ms sleep, so 5000 allows 50 polls, about five seconds.
     */
    private int timeout_connect = 5000;
    /**
     * writeBytes sends at most this many bytes per characteristic write; for example, 40 bytes go
     * out as blocks of 16, 16 and 8.
     */
    public final static int WRITE_BLOCKSIZE = 16;
    /**
     * Pause in milliseconds after each accepted block.
     */
    public final static int WRITE_BLOCKDELAY = 1;
    /**
     * Pause in milliseconds between retries of a write the stack refused.
     */
    public final static int WRITE_BLOCKDELAY_ERROR = 10;

    /**
     * The HM10 module exposes one characteristic under this service, and it is used for both
     * directions.
     */
    public final static UUID UUID_HM_GATT_SERVICE  	= UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_HM_RX_TX 			= UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Service of the RN4871 module; all of its characteristics get notifications, and the TX
     * characteristic is used for writing.
     */
    public final static UUID UUID_RN4871_GATT_SERVICE  = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public final static UUID UUID_RN4871_RX			= UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public final static UUID UUID_RN4871_TX			= UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // Services are only known after onServicesDiscovered runs. connectFinished,
                    // which open() waits for, is set once their descriptors are written.
                    if(newState == BluetoothProfile.STATE_CONNECTED) {
                        bluetoothGatt.discoverServices();
                    } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Whether the remote side drops the link or close() ends it, the gatt and
                        // characteristic fields become null, so writes fail with "Not connected";
                        // an open() still waiting then times out.
                        close();
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    // Returning without handling a service leaves connectFinished false, so open()
                    // times out and closes.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.e("devicemanager", "Error while BTLE service discovery, status: " + status);
                        return;
                    }

                    try {

                        // Services are checked in the order the stack lists them, and only the
                        // first recognised one is set up.
                        for(BluetoothGattService service: bluetoothGatt.getServices()) {
                            if(service.getUuid().equals(UUID_HM_GATT_SERVICE)){
                                Log.i("devicemanager", "HM10 Module found");

                                // If the service lacks this characteristic, the null result makes
                                // getDescriptors throw, the outer catch logs it, and open() times
                                // out.
                                characteristicRX = service.getCharacteristic(UUID_HM_RX_TX);
                                characteristicTX = characteristicRX;
                                try {
                                    // Switches on notifications locally; the queued descriptor
                                    // writes below switch them on at the module.
                                    bluetoothGatt.setCharacteristicNotification(characteristicRX, true);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                for (BluetoothGattDescriptor dp : characteristicRX.getDescriptors()) {
                                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    descriptorQueue.add(dp);
                                }

                                // Starts the descriptor write chain, which onDescriptorWrite
                                // continues one descriptor at a time.
                                writeNextDescriptor(gatt);
                                break;

                            } else if (service.getUuid().equals(UUID_RN4871_GATT_SERVICE)) {
                                Log.i("devicemanager", "RN4871 Module found");

                                // Every characteristic of this service gets its properties logged,
                                // its descriptors queued and notifications switched on locally.
                                for(BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                                    writeCharacteristicInfo(characteristic, "--");

                                    try {
                                        for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
                                            dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                            descriptorQueue.add(dp);
                                        }

                                        // Logs whether the local notification switch was accepted.
                                        Log.i("devicemanager", "GATT Notification on -- turend on: " + bluetoothGatt.setCharacteristicNotification(characteristic, true));


                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // Incoming bytes come through onCharacteristicChanged from any
                                // characteristic, so these fields matter only for writing.
                                characteristicRX = service.getCharacteristic(UUID_RN4871_TX);
                                characteristicTX = service.getCharacteristic(UUID_RN4871_TX);

                                // connectFinished is set only once a recognised service is handled
                                // and its descriptors are written, and break stops at the first
                                // match. Any other service list leaves open() to time out.
                                writeNextDescriptor(gatt);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure during setup leaves connectFinished false, so open() times
                        // out.
                        Log.e("devicemanager", "Error while BTLE service discovery", ex);
                        ex.printStackTrace();
                    }
                }

                @Override
                // The stack takes one descriptor write at a time, so the next one starts here.
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    writeNextDescriptor(gatt);
                }

                // Writes the next queued descriptor; with none left, open() may go on.
                private void writeNextDescriptor(BluetoothGatt gatt) {
                    BluetoothGattDescriptor dp;
                    // A descriptor the stack refuses is dropped and the next is tried, so a
                    // refusal doesn't stall the chain; with three queued and the second refused,
                    // the third is written from the first one's callback. An empty queue finishes
                    // at once.
                    while ((dp = descriptorQueue.poll()) != null) {
                        boolean written = gatt.writeDescriptor(dp);
                        Log.i("devicemanager", "GATT Descriptor on -- turend on: " + written);
                        if (written)
                            return;
                    }
                    // open() polls this flag every 100 ms from the caller's thread.
                    connectFinished = true;
                }

                @Override
                // Result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Only successful reads add bytes, appended in the order the value holds them.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        try {
                            for (byte item : characteristic.getValue())
                                receiveQueue.add(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    try {
                        // Every notified value is appended to the byte stream, whichever
                        // characteristic sent it.
                        for (byte item : characteristic.getValue())
                            receiveQueue.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };


    /**
     * Concurrent because the callback thread adds while the reading thread removes; it is emptied
     * at the end of open() and at the start of readVersion.
     */
    private Queue<Byte> receiveQueue = new ConcurrentLinkedQueue<Byte>();
    /**
     * Descriptor writes still to be issued during setup; open() clears leftovers from an earlier
     * attempt.
     */
    private Queue<BluetoothGattDescriptor> descriptorQueue = new ConcurrentLinkedQueue<BluetoothGattDescriptor>();
    private boolean connectFinished = false;
    /**
     * Echo mode; readVersion sets it, isSingleLine reports it, and open() resets it.
     */
    private boolean ignorebytes_needed = false;
    /**
     * Written bytes that readByte must still discard; writeBytes adds each block's length in echo
     * mode.
     */
    private int ignorebytes = 0;
    /**
     * Bytes read since the last sendMessage; read timeouts and CRC errors carry it for logging.
     */
    private Vector<Byte> readDebugBuffer = new Vector<Byte>();

    @Override
    public void open(Activity context, String address) throws BluetoothConnectException, BluetoothDeviceNotAvailableException, BluetoothDisabledException {
        // Drops echo mode, any echo count and the finished connect left over from an earlier session.
        ignorebytes_needed = false;
        ignorebytes = 0;
        connectFinished = false;
        descriptorQueue.clear();
        // Without an adapter, open() throws BluetoothDisabledException below.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on only when the AUTO_ENABLE_BT setting allows it, and it does
        // so by default.
        if (adapter != null && !adapter.isEnabled() && Settings.getInstance().getBoolean("AUTO_ENABLE_BT", true)) {
            adapter.enable();
            int loop = 0;
            // Waits up to 50 × 100 ms = 5 s for the adapter to come up, then 100 ms more before
            // going on.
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

        // Also covers an adapter that didn't come up in time or that the setting didn't allow to
        // be switched on.
        if (adapter == null || !adapter.isEnabled()) {
            throw new BluetoothDisabledException();
        }

        // This call is outside the try, so an address the platform rejects raises its unchecked
        // exception, not BluetoothConnectException.
        BluetoothDevice device = adapter.getRemoteDevice(address);

        try {
            Log.i("devicemanager", "Connecting to BTLE device");

            // From API 23 the LE transport is requested explicitly; both calls connect directly
            // rather than waiting with autoConnect.
            if (Build.VERSION.SDK_INT >= 23) {
                bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }
        } catch (Exception e) {
            Log.e("devicemanager", "Error while connecting to BTLE device");
            // Any failure to start the connection is reported as a BluetoothConnectException for
            // the address.
            throw new BluetoothConnectException(address, new Exception("Connection failed"));
        }

        // Start connection timeout
        int loops = timeout_connect;
        while (!connectFinished) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}

            loops -= 100;
            if (loops <= 0) {
                Log.e("devicemanager", "Timeout while connecting to BTLE device");
                // Releases the half-open gatt before throwing, so isConnected() is false
                // afterwards.
                close();
                throw new BluetoothConnectException(address, new Exception("Connection timeout"));
            }
        }

        Log.i("devicemanager", "Connected to BTLE");

        // Drops bytes that arrived during setup, so the first read sees only traffic after open().
        receiveQueue.clear();
    }

    @Override
    public void close() {
        Log.d("devicemanager", "BTLE device closed");
        // Disconnect and close are guarded separately, so a failing disconnect still releases the
        // gatt; a second call finds null fields and only clears them again.
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                bluetoothGatt.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            bluetoothGatt = null;
        }
        characteristicRX = null;
        characteristicTX = null;
    }

    @Override
    public boolean isConnected() {
        return (bluetoothGatt != null);
    }

    @Override
    public boolean isSingleLine() {
        // True once readVersion has found echo mode.
        return ignorebytes_needed;
    }

    @Override
    public String getConnectionName() {
        if (bluetoothGatt != null) {
            return bluetoothGatt.getDevice().getName();
        }
        return "";
    }

    @Override
    public String getConnectionType() {
        return "Bluetooth 4.0";
    }

    @Override
    public String getConnectionAddress() {
        if (bluetoothGatt != null) {
            return bluetoothGatt.getDevice().getAddress();
        }
        return "";
    }

    public void writeBytes(byte [] data) throws MessageIOException {
        // Taken once: a remote disconnect closes the connection and nulls the fields at any time.
        // When not connected, the write fails with MessageIOException.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic tx = characteristicTX;
        if (gatt != null && tx != null) {
            Log.d("devicemanager", "Send: " + NumberConvert.dumpHex(data) + " (" + NumberConvert.dumpDec(data) + ") (Length: " + data.length + ")");
            int cnt = 0;
            while (cnt < data.length) {
                // Block bounds for 40 bytes are [0,16), [16,32) and [32,40); cnt then reaches 48
                // and the loop ends.
                byte[] block = Arrays.copyOfRange(data, cnt, Math.min(cnt + WRITE_BLOCKSIZE, data.length));
                cnt += WRITE_BLOCKSIZE;

                // Counted before sending so readByte knows how many echoed bytes to skip, even if
                // some arrive before this call returns.
                if (ignorebytes_needed)
                    synchronized (this) {
                        ignorebytes += block.length;
                    }

                tx.setValue(block);
                // Retries every 10 ms while the stack refuses the write, for example while another
                // GATT operation is pending, until the connection is closed.
                while (!gatt.writeCharacteristic(tx)) {
                    if (bluetoothGatt != gatt)
                        throw new MessageIOException("Connection closed");
                    try {
                        Thread.sleep(WRITE_BLOCKDELAY_ERROR);
                    } catch (InterruptedException e) {}
                }
                gatt.setCharacteristicNotification(tx, true);
                try {
                    // Short pause between accepted blocks.
                    Thread.sleep(WRITE_BLOCKDELAY);
                } catch (InterruptedException e) {
                }
            }
        } else {
            throw new MessageIOException("Not connected");
        }
    }

    /**
     * Polls receiveQueue every 1 ms for up to timeout_read polls; with the default 2000 that is at
     * least two seconds, and with readVersion's 20 about twenty milliseconds.
     */
    public synchronized byte readByteTimeout() throws MessageIOException {
        int tdelay = 1;
        int loops = timeout_read;
        while (true) {
            if (!receiveQueue.isEmpty()) {
                byte result = receiveQueue.remove();
                if (readDebugBuffer != null)
                    readDebugBuffer.add(result);
                return result;
            }
            try {
                Thread.sleep(tdelay);
            } catch (InterruptedException e) {}
            loops--;
            if (loops == 0) {
                // The exception carries the bytes read since the last sendMessage.
                throw new MessageIOException("Data read timeout", readDebugBuffer);
            }
        }
    }

    /**
     * In echo mode, discards the pending echoed bytes first, each with its own timeout; after a
     * 5-byte header and 3 data bytes, ignorebytes is 8 and the first call reads nine bytes.
     */
    public byte readByte() throws MessageIOException {
        synchronized (this) {
            synchronized (this) {
                if (ignorebytes_needed) {
                    while (ignorebytes > 0) {
                        readByteTimeout();
                        // Decremented per discarded byte, so a timeout partway keeps the rest of
                        // the count for the next call.
                        ignorebytes--;
                    }
                }

                return readByteTimeout();
            }
        }
    }

    /**
     * Fills data[0..length) in order; each byte goes through readByte, so echo skipping still
     * applies.
     */
    private void readBytes(byte [] data, int length) throws MessageIOException {
        for (int cnt = 0; cnt < length; cnt++) {
            data[cnt] = readByte();
        }
    }


    @Override
    public synchronized void sendMessage(byte messageID, byte [] messageData) throws MessageIOException {
        // A closed connection, e.g. after a remote disconnect, fails with MessageIOException.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null)
            throw new MessageIOException("Not connected");
        synchronized (gatt) {
            int len;
            // With null data the length is 0 and only the header is sent.
            if (messageData != null) len = messageData.length; else len = 0;
            // -53 is the sync byte that starts every message
            byte header[] = { -53, messageID, (byte)(len & 0xff), (byte)((len & 0xff00) >>  8), 0 };

            // Header bytes: sync, ID, length low byte, length high byte, CRC slot; 300 data bytes
            // give 0x2C, 0x01. Only the low 16 bits of the length are sent.
            IButtonCRC crc = new IButtonCRC();
            crc.update(header);
            if (messageData != null) crc.update(messageData);

            // The CRC covers the header with its slot still 0 plus the data; readMessage zeroes
            // the slot the same way before checking.
            header[4] = crc.getCRC();
            // From here the buffer collects only the bytes read as the reply to this message.
            if (readDebugBuffer != null)
                readDebugBuffer.clear();

            // Header and data are written separately, so the data starts a new block; 20 data
            // bytes go out as blocks of 5, 16 and 4.
            writeBytes(header);
            if (messageData != null) {
                writeBytes(messageData);
            }
        }
    }


    @Override
    public synchronized Message readMessage() throws MessageIOException, MessageCRCException {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null)
            throw new MessageIOException("Not connected");
        synchronized (gatt) {
            // Skips bytes until the sync byte, sleeping 10 ms after each other byte; each readByte
            // can time out, so a silent link ends in MessageIOException.
            while (true) {
                byte tb = readByte();
                if (tb != -53)
                    try { Thread.sleep(10); } catch (InterruptedException e) {}
                else break;
            }

            // Array initialisers run left to right, so ID, length low, length high and CRC are
            // read in that order.
            byte header[] = { -53, readByte(), readByte(), readByte(), readByte() };
            // Little-endian length; 0x2C and 0x01 give 300.
            int len = ((header[3] & 255) << 8) | (header[2] & 255);

            Message result = new Message();
            result.messageID = header[1];
            // With a length of 0, no data array is allocated and no data bytes are read.
            if (len > 0) result.data = new byte[len];

            byte receivedCRC = header[4];
            // Zeroes the CRC slot so the recomputed CRC covers the same bytes the sender used.
            header[4] = 0;

            if (result.data != null) readBytes(result.data, result.data.length);

            IButtonCRC crc = new IButtonCRC();
            crc.update(header);
            if (result.data != null) crc.update(result.data);
            // On a mismatch the message's bytes have already been consumed; the exception carries
            // the ID and the bytes read since the last send.
            if (crc.getCRC() != receivedCRC) {
                throw new MessageCRCException(header[1], readDebugBuffer);
            }

            if (result.data == null) Log.i("btle", "got message: " + (result.messageID & 0xff) + ", no data");
            else Log.i("btle", "got message: " + (result.messageID & 0xff) + ", size: " + result.data.length);

            return result;
        }
    }


    @Override
    public String readVersion() {
        // Drops unread bytes so that only the reply is read.
        receiveQueue.clear();

        // Send ping
        try {
            // A failed write is ignored; the reads below then time out and the result is empty.
            writeBytes("v".getBytes());
        } catch (Exception e) {}

        // Read response
        int timeout = timeout_read;
        // Short timeout so the read loop below ends soon after the reply stops; it is restored
        // after the reads.
        timeout_read = 20;
        try {
            // Gives the device 200 ms to reply before reading starts.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int cnt = 0;
        byte[] readBuffer = new byte[100];

        try {
            // Ends on the first read timeout, or on the 101st byte when the buffer index
            // overflows, leaving cnt at 100.
            for (; ; cnt++) {
                readBuffer[cnt] = readByte();
            }
        } catch (Exception e) {
        }

        // Decoded with the platform default charset.
        String result = new String(readBuffer, 0, cnt);
        // A reply starting with "v" switches on echo mode and drops that first character; for
        // example, "v12" gives "12".
        if (result.startsWith("v")) {
            ignorebytes_needed = true;
            result = result.substring(1);
        }

        timeout_read = timeout;
        return result;
    }

    @Override
    public int getReadTimeout() {
        return timeout_read;
    }

    @Override
    public void setReadTimeout(int milliseconds) {
        timeout_read = milliseconds;
    }

    // Logs the UUID and the properties of a GATT characteristic.
    public static void writeCharacteristicInfo(BluetoothGattCharacteristic characteristic, String prefix) {
        int charaProp = characteristic.getProperties();

        Log.i("btle", "BT characteristic: " + prefix + " " + characteristic.getUuid());

        // A value of 0 logs "None"; otherwise one line is logged per set flag, so READ|NOTIFY logs
        // Read and Notify.
        if (charaProp == 0) {
            Log.i("btle", "  None");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            Log.i("btle", "  Broadcast");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            Log.i("btle", "  Read");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            Log.i("btle", "  WriteWithoutResponse");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            Log.i("btle", "  Write");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            Log.i("btle", "  Notify");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            Log.i("btle", "  Indicate");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            Log.i("btle", "  ExtendedProperties");
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            Log.i("btle", "  SignedWrite");
        }
    }

}
