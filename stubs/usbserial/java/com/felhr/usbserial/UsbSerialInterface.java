/*
 * Stands in for the USB serial library com.felhr.usbserial, which the package registries here do
 * not serve: only the members the app calls, implemented for USB CDC-ACM adapters over
 * android.hardware.usb.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    boolean open();
    void close();
    void write(byte[] buffer);
    int read(UsbReadCallback callback);

    void setBaudRate(int baudRate);
    void setDataBits(int dataBits);
    void setStopBits(int stopBits);
    void setParity(int parity);
    void setFlowControl(int flowControl);

    /** Called on the library's read thread with each block of received bytes. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
