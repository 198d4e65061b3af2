package elrino.devicemanager.communication.transportserver;

import elrino.devicemanager.communication.transportserver.client.TransportServerClientState;

/** Notified when the state of the remote service changes (may be called from any thread). */
public interface RemoteServiceStateListener {
    void remoteServiceStateChanged(TransportServerClientState state);
}
