package elrino.devicemanager.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.felhr.usbserial.UsbSerialDevice;

import java.util.HashSet;

/**
 * Watches the USB host port for a serial adapter. Listeners get state 0 when an adapter is
 * attached and permitted (openDevice() then opens it) and state 2 when it is detached (it is
 * closed by then). Listeners are called on the UI thread.
 */
public class SerialUSBManager {

	/**
	 * USB serial listener interface
	 */
	public interface Listener {
		public void onSerialUSBChange(int state);
	}

	private static final String ACTION_USB_PERMISSION = "elrino.devicemanager.USB_PERMISSION";

	private static SerialUSBManager instance;

	private final HashSet<Listener> listeners = new HashSet<Listener>();

	private Context context;
	private UsbManager usbManager;
	// Attached adapter with permission; opened only by openDevice()
	private UsbDevice usbDevice;
	// Read by the connect worker thread
	private volatile UsbSerialDevice serialDevice;

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null)
				return;
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
				checkDevice(device);
			} else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				// A refused permission leaves the adapter unused until it is plugged in again.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					usbDevice = device;
					fireListener(0);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
				if (usbDevice != null && usbDevice.getDeviceName().equals(device.getDeviceName())) {
					closeDevice();
					usbDevice = null;
					fireListener(2);
				}
			}
		}
	};

	public static synchronized SerialUSBManager getInstance() {
		if (instance == null)
			instance = new SerialUSBManager();
		return instance;
	}

	/**
	 * Add listener for USB serial events
	 */
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts watching: registers for attach, detach and permission broadcasts and checks the
	 * adapters already attached. Does not block; results arrive through the listeners.
	 */
	public void start(Context context) {
		this.context = context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		// The permission answer comes through the app's own PendingIntent and attach/detach from
		// the system, so the receiver need not be exported.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(usbReceiver, filter);

		if (usbManager != null) {
			for (UsbDevice device : usbManager.getDeviceList().values()) {
				if (UsbSerialDevice.isSupported(device)) {
					checkDevice(device);
					break;
				}
			}
		}
	}

	/**
	 * Stops watching and forgets the listeners; the opened adapter stays open until closeDevice().
	 */
	public void stop() {
		if (context != null) {
			context.unregisterReceiver(usbReceiver);
			context = null;
		}
		listeners.clear();
	}

	/**
	 * Opens the permitted adapter as a serial device; does nothing if it is open already.
	 */
	public void openDevice() throws Exception {
		if (serialDevice != null)
			return;
		if (usbDevice == null)
			throw new Exception("No USB serial adapter attached");

		UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
		if (connection == null)
			throw new Exception("USB serial adapter could not be opened");
		UsbSerialDevice device = UsbSerialDevice.createUsbSerialDevice(usbDevice, connection);
		if (device == null || !device.open()) {
			connection.close();
			throw new Exception("USB serial adapter not supported");
		}
		serialDevice = device;
	}

	/**
	 * Closes the opened adapter and its connection.
	 */
	public void closeDevice() {
		UsbSerialDevice device = serialDevice;
		serialDevice = null;
		if (device != null)
			device.close();
	}

	/**
	 * Returns the opened serial device, or null
	 */
	public UsbSerialDevice getDevice() {
		return serialDevice;
	}

	private void checkDevice(UsbDevice device) {
		if (!UsbSerialDevice.isSupported(device))
			return;
		if (usbManager.hasPermission(device)) {
			usbDevice = device;
			// Posted, so listeners run after the caller (e.g. the activity's onCreate) is done.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					fireListener(0);
				}
			});
		} else {
			// FLAG_MUTABLE: the system adds the device and the answer to the intent.
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
			usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
		}
	}

	private void fireListener(int state) {
		for (Listener listener : new HashSet<Listener>(listeners))
			listener.onSerialUSBChange(state);
	}
}
