package elrino.devicemanager.communication.remotedesktop;

/**
 * Handles a channel once the TransportServer has connected it. Called on the channel thread and
 * blocks for the whole channel session; the channel is closed when it returns.
 */
public interface ChannelDispatcher {
    void onChannel(TransportServerChannel channel);
}
