/*
 * Keeps a list of clients reported over a transport server control connection and refreshes it in
 * the background. start creates a TransportServerControl and a thread that every 3 seconds polls a
 * connected control, or rebuilds it after it dropped without a login rejection. The control's
 * callbacks publish each new list by replacing clientList whole and notify changedListener. stop
 * halts the thread, disconnects, and clears the list. The flags are volatile because callback
 * threads, the service thread and callers read and write them.
 */
package elrino.devicemanager.activity.main;

import android.util.Log;

import java.util.List;
import java.util.Vector;

import elrino.devicemanager.communication.transportservercontrol.ControlClient;
import elrino.devicemanager.communication.transportservercontrol.TransportServerControl;

public class TransportServerClients {
	
	/**
	 * One listed client; device is set to an empty string.
	 */
	public class Device
	{
		public String id;
		public String name;
		public String device;
	}
	
	private volatile boolean serviceStop = false;
	private volatile boolean serviceRunning = false;
	private volatile boolean controlConnected = false;
	/**
	 * True from control creation until it reports DISCONNECTED, ERROR or LOGIN_REJECTED; the
	 * service thread rebuilds the control only when it is false.
	 */
	private volatile boolean controlActive = false;
	/**
	 * Once set, no reconnect happens until the next start.
	 */
	private volatile boolean loginRejected = false;
	private TransportServerControl control;
	private Thread serviceThread;
	
	/**
	 * Replaced whole instead of edited, so this class never changes a list it has already handed
	 * out.
	 */
	private volatile Vector<Device> clientList = new Vector<TransportServerClients.Device>();
	
	public void start()
	{
		// A second start while running returns at once.
		if (isRunning()) {
			return;
		}

		serviceStop = false;
		serviceRunning = false;
		loginRejected = false;
		createControl();
		serviceThread = new Thread(new Runnable() {
			@Override
			public void run() {
				serviceThreadProc();
			}
		});
		serviceThread.start();

		//Wait until started
		while(serviceRunning == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stop()
	{
		// The loop sees the flag only between sleeps, so the join below can wait out a sleep of up
		// to 3 seconds.
		serviceStop = true;
		TransportServerControl currentControl = control;
		if (currentControl != null) {
			currentControl.disconnect();
			control = null;
		}
		
		Thread currentThread = serviceThread;
		if(currentThread != null){
			try {
				currentThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			serviceThread = null;
		}
		// A control the loop built while stopping is disconnected too.
		currentControl = control;
		if (currentControl != null) {
			currentControl.disconnect();
			control = null;
		}
		clientList = new Vector<TransportServerClients.Device>();
		
		
	}
	
	public boolean isRunning()
	{
		return serviceRunning;
	}
	
	private void createControl()
	{
		controlConnected = false;
		controlActive = true;
		control = new TransportServerControl(TransportServerControl.defaultControlData(), new TransportServerControl.StateListener() {
			@Override
			public void onStateChanged(TransportServerControl.State state) {
				controlConnected = (state == TransportServerControl.State.CONNECTED);
				if (state == TransportServerControl.State.LOGIN_REJECTED) {
					loginRejected = true;
					controlActive = false;
				} else if (state == TransportServerControl.State.DISCONNECTED || state == TransportServerControl.State.ERROR) {
					controlActive = false;
				}
				// Any state other than CONNECTED empties the list and notifies, so no clients
				// remain shown from a lost connection.
				if (state != TransportServerControl.State.CONNECTED) {
					clientList = new Vector<TransportServerClients.Device>();
					if (changedListener != null)
						changedListener.OnTransportServerClientsChanged(TransportServerClients.this);
				}
			}
		});
		control.setClientListListener(new TransportServerControl.ClientListListener() {
			@Override
			public void onClientList(List<ControlClient> devices) {
				Vector<Device> outList = new Vector<Device>();
				for (ControlClient device : devices) {
					Device d = new Device();
					d.id = device.ID;
					d.name = device.getDisplayName();
					d.device = "";
					outList.add(d);
				}
				clientList = outList;
				if (changedListener != null) {
					changedListener.OnTransportServerClientsChanged(TransportServerClients.this);
				}
			}
		});
		control.connect();
	}
	
	private void serviceThreadProc(){
		Log.i("DeviceManager", "Starting transportservice clientlist updater");
		serviceRunning = true;
		while(!serviceStop){
			try{
				if(control != null && controlConnected)
				{
					control.getClientList();
				}
				else
				{
					// The old control is disconnected before a new one replaces it; after a login
					// rejection nothing reconnects.
					if (!loginRejected && !controlActive) {
						TransportServerControl currentControl = control;
						if (currentControl != null) {
							currentControl.disconnect();
						}
						createControl();
					}
				}
				// An exception before this line skips the sleep, so the loop retries immediately.
				Thread.sleep(3000);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		serviceRunning = false;
		Log.i("DeviceManager", "Stopping transportservice clientlist updater");
	}
	
	public List<Device> getClientList()
	{
		return clientList;
	}
	
	/**
	 * Called from control callback threads; it may be null, which is checked before each use.
	 */
	private TransportServerClientsChangedListener changedListener;
	public TransportServerClientsChangedListener getChangedListener() { return changedListener; }
	public void setChangedListener(TransportServerClientsChangedListener listener) { this.changedListener = listener; }

}
