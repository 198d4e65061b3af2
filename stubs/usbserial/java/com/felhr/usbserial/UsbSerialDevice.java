/*
 * Stands in for the USB serial library com.felhr.usbserial, which the package registries here do
 * not serve: only the members the app calls, implemented for USB CDC-ACM adapters over
 * android.hardware.usb (line coding and control line state on the control interface, bulk IN and
 * OUT on the data interface).
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbSerialDevice implements UsbSerialInterface {
    // CDC PSTN requests (class request to the interface)
    private static final int REQTYPE_HOST_TO_INTERFACE = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int WRITE_TIMEOUT = 5000;

    private final UsbDeviceConnection connection;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    private volatile UsbReadCallback callback;
    private volatile boolean opened;
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<byte[]>();
    private Thread readThread;
    private Thread writeThread;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.connection = connection;
        controlInterface = findInterface(device, UsbConstants.USB_CLASS_COMM);
        dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
        inEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
    }

    /** True for a device with a CDC data interface that has a bulk IN and a bulk OUT endpoint. */
    public static boolean isSupported(UsbDevice device) {
        UsbInterface data = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
        return data != null && findBulkEndpoint(data, UsbConstants.USB_DIR_IN) != null
                && findBulkEndpoint(data, UsbConstants.USB_DIR_OUT) != null;
    }

    /** Null if the device is not a supported serial adapter. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null || !isSupported(device))
            return null;
        return new UsbSerialDevice(device, connection);
    }

    private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass)
                return device.getInterface(i);
        }
        return null;
    }

    private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
        if (usbInterface == null)
            return null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
                return endpoint;
        }
        return null;
    }

    /**
     * Claims the interfaces, sets line coding and DTR/RTS and starts the read and write threads
     * (asynchronous mode: data arrives through the callback given to read()).
     */
    @Override
    public boolean open() {
        if (controlInterface != null && !connection.claimInterface(controlInterface, true))
            return false;
        if (!connection.claimInterface(dataInterface, true))
            return false;
        final UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint))
            return false;

        opened = true;
        setLineCoding();
        controlRequest(SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS, null);

        readThread = new Thread("UsbSerialRead") {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                try {
                    while (opened) {
                        buffer.clear();
                        if (!request.queue(buffer, buffer.capacity()))
                            break;
                        if (connection.requestWait() != request)
                            break;
                        UsbReadCallback cb = callback;
                        if (buffer.position() > 0 && cb != null && opened)
                            cb.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                } finally {
                    request.close();
                }
            }
        };
        readThread.setDaemon(true);
        readThread.start();

        writeThread = new Thread("UsbSerialWrite") {
            @Override
            public void run() {
                try {
                    while (opened) {
                        byte[] data = writeQueue.take();
                        int offset = 0;
                        while (offset < data.length) {
                            int n = connection.bulkTransfer(outEndpoint, data, offset, data.length - offset, WRITE_TIMEOUT);
                            if (n < 0)
                                break;
                            offset += n;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        writeThread.setDaemon(true);
        writeThread.start();
        return true;
    }

    /** Stops the threads, drops DTR/RTS, releases the interfaces and closes the connection. */
    @Override
    public void close() {
        if (!opened)
            return;
        opened = false;
        writeThread.interrupt();
        controlRequest(SET_CONTROL_LINE_STATE, 0, null);
        if (controlInterface != null)
            connection.releaseInterface(controlInterface);
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    /** Queued; the write thread sends it. Ignored while the device is not open. */
    @Override
    public void write(byte[] buffer) {
        if (opened && buffer != null)
            writeQueue.add(buffer.clone());
    }

    /** Sets the callback for received data; the returned value carries no meaning. */
    @Override
    public int read(UsbReadCallback callback) {
        this.callback = callback;
        return 0;
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /** CDC-ACM carries no flow control setting; the adapter does none. */
    @Override
    public void setFlowControl(int flowControl) {
    }

    private void setLineCoding() {
        // dwDTERate (little-endian), bCharFormat (0 = 1 stop bit, 2 = 2 stop bits), bParityType,
        // bDataBits
        byte[] lineCoding = {
                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                (byte) (stopBits == STOP_BITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        controlRequest(SET_LINE_CODING, 0, lineCoding);
    }

    private void controlRequest(int request, int value, byte[] data) {
        if (!opened)
            return;
        int index = controlInterface != null ? controlInterface.getId() : 0;
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value, index, data, data != null ? data.length : 0, WRITE_TIMEOUT);
    }
}
