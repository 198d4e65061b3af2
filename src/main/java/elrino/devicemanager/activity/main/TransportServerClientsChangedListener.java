/*
 * Callback notified when a TransportServerClients list changes.
 */
package elrino.devicemanager.activity.main;

public interface TransportServerClientsChangedListener {
	void OnTransportServerClientsChanged(TransportServerClients clients);
}
