package elrino.devicemanager.communication.transportserver.client;

/** State of the remote service as shown to the user. */
public enum TransportServerClientState {
    /** Not running. */
    STOPPED,
    /** Running, connecting to the TransportServer. */
    STARTED,
    /** Logged in at the TransportServer. */
    CONNECTED,
    /** Connection lost, running, reconnect pending. */
    DISCONNECTED
}
