/*
 * Shares the device manager's current connection with a remote station through a transport server.
 * start() connects a TransportServerClient with fixed login data, and onStateChanged then turns
 * discovery on once connected, stops on a rejected login, and schedules a delayed reconnect on a
 * disconnect or error. When a channel named "device" opens and the current connection also
 * implements IRawConnection, onChannel runs a share session on the calling thread. During a
 * session, a helper thread copies device bytes to the channel while the calling thread copies
 * channel chunks to the device, until either side ends. The volatile flags running,
 * reconnectScheduled and sessionActive are shared between the main looper, the client callbacks
 * and the forwarding thread.
 */
package elrino.devicemanager.communication.deviceshare;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.connection.IConnection;
import elrino.devicemanager.communication.connection.IRawConnection;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.remotedesktop.ChannelDispatcher;
import elrino.devicemanager.communication.remotedesktop.ClientData;
import elrino.devicemanager.communication.remotedesktop.TransportServerChannel;
import elrino.devicemanager.communication.remotedesktop.TransportServerClient;

/**
 * Singleton that shares the active device connection through the transport server.
 *
 *  - Connects to the transport server as a client, logs in anonymously and
 *    enables discovery once connected.
 *  - When another station opens the channel "device", the currently connected
 *    raw device connection is used and data is forwarded both ways.
 */
public class DeviceShareService implements ChannelDispatcher, TransportServerClient.StateListener
{
    private static final String SERVER = "transport.example";
    private static final int SERVER_PORT = 40000;
    private static final String CLIENT_APPLICATION = "RemoteSTHDevice";
    private static final String CLIENT_NAME = "anonymous";
    private static final String CLIENT_PASSWORD = "<CLIENT_PASSWORD>";
    private static final String CLIENT_DESCRIPTION = "Device Manager";
    private static final String DEVICE_CHANNEL = "device";

    // short read timeout so the forwarding thread regularly checks whether the session is still active
    private static final int SHARE_READ_TIMEOUT_MS = 200;
    /**
     * How long to wait before a reconnect attempt after DISCONNECTED or ERROR; the attempt is
     * posted on the main looper.
     */
    private static final long RECONNECT_DELAY_MS = 5000;

    public interface ShareSessionListener
    {
        void onShareSessionStarted();
        void onShareSessionEnded();
    }

    /**
     * Created lazily by getInstance and cleared by dispose, so a later getInstance builds a fresh
     * service with no device manager or listener set.
     */
    private static DeviceShareService instance;

    private DeviceManager deviceManager;
    private TransportServerClient client;
    private ShareSessionListener sessionListener;

    /**
     * running means sharing is wanted; it is cleared by stop and by a rejected login, and checked
     * before every reconnect. reconnectScheduled marks a reconnect that is already posted.
     * sessionActive marks a session that owns the raw connection; both forwarding loops end when
     * it turns false.
     */
    private volatile boolean running = false;
    private volatile boolean reconnectScheduled = false;
    private volatile boolean sessionActive = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static DeviceShareService getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceShareService();
        }
        return instance;
    }

    public static void dispose()
    {
        if (instance != null)
        {
            instance.stop();
            instance = null;
        }
    }

    private DeviceShareService()
    {
    }

    public void setDeviceManager(DeviceManager deviceManager)
    {
        this.deviceManager = deviceManager;
    }

    public void setSessionListener(ShareSessionListener sessionListener)
    {
        this.sessionListener = sessionListener;
    }

    public boolean isRunning()
    {
        return running;
    }

    /** Connects to the server and starts sharing the device connection. */
    public void start()
    {
        // Repeated start calls while running are ignored, so they never create a second client.
        if (running)
        {
            return;
        }
        running = true;
        connectClient();
    }

    public void stop()
    {
        // running is cleared before disconnecting, so a DISCONNECTED state reported afterwards
        // finds it false and schedules nothing; an already posted reconnect also rechecks it.
        running = false;
        if (client != null)
        {
            client.disconnect();
            client = null;
        }
    }

    private void connectClient()
    {
        // Drops any previous client first, so this service keeps at most one client.
        if (client != null)
        {
            client.disconnect();
            client = null;
        }
        ClientData clientData = new ClientData();
        clientData.Application = CLIENT_APPLICATION;
        clientData.Name = CLIENT_NAME;
        clientData.UserName = CLIENT_NAME;
        clientData.Password = CLIENT_PASSWORD;
        clientData.Description = CLIENT_DESCRIPTION;

        client = new TransportServerClient(SERVER, SERVER_PORT, clientData, this, this);
        client.connect();
    }

    @Override
    public void onStateChanged(TransportServerClient.State state)
    {
        switch (state)
        {
            case CONNECTED:
                // advertise the shared device so other stations can open our "device" channel
                if (client != null)
                {
                    client.setDiscovery(true);
                }
                break;
            // With running cleared, later DISCONNECTED or ERROR states schedule nothing, and
            // start() must be called again to retry.
            case LOGIN_REJECTED:
                // login rejected - stop without reconnecting
                running = false;
                break;
            // Both cases go through scheduleReconnect, whose flag folds a DISCONNECTED followed by
            // an ERROR into one pending attempt.
            case DISCONNECTED:
            case ERROR:
                scheduleReconnect();
                break;
            default:
                break;
        }
    }

    private void scheduleReconnect()
    {
        if (!running || reconnectScheduled)
        {
            return;
        }
        reconnectScheduled = true;
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is cleared first so that a failure of this attempt can schedule the
                // next one; the check skips the attempt if stop ran meanwhile or the client is
                // connected again.
                reconnectScheduled = false;
                if (running && (client == null || !client.isConnected()))
                {
                    connectClient();
                }
            }
        }, RECONNECT_DELAY_MS);
    }

    /**
     * Called when another station opens a channel on our client.
     * Only the "device" channel is supported: the currently connected
     * device is shared with that channel's client.
     */
    @Override
    public void onChannel(final TransportServerChannel channel)
    {
        // Rejects in order: a wrong channel name, then a connection without raw access, then an
        // already active session; a rejected channel is only logged.
        if (!DEVICE_CHANNEL.equals(channel.getChannelName()))
        {
            Log.i("DeviceManager", "DeviceShare: ignoring channel " + channel.getChannelName());
            return;
        }

        IConnection connection = deviceManager != null ? deviceManager.getConnection() : null;
        if (!(connection instanceof IRawConnection))
        {
            Log.i("DeviceManager", "DeviceShare: no raw connection available, rejecting device channel");
            return;
        }
        // Test and set under the lock, so two channels opened at once cannot both start a session
        // on the same raw connection.
        synchronized (this)
        {
            if (sessionActive)
            {
                Log.i("DeviceManager", "DeviceShare: a share session is already active, rejecting");
                return;
            }
            sessionActive = true;
        }
        // Blocks this callback's thread for the whole session and returns only after cleanup.
        runShareSession((IRawConnection)connection, channel);
    }

    private void runShareSession(final IRawConnection rawConnection, final TransportServerChannel channel)
    {
        fireSessionStarted();

        // The old timeout is saved here and restored in the finally block; the short timeout lets
        // the forwarding thread notice sessionActive turning false within about 200 ms.
        int previousReadTimeout = rawConnection.getReadTimeout();
        rawConnection.setReadTimeout(SHARE_READ_TIMEOUT_MS);

        // device -> channel: forward single bytes as soon as they arrive
        Thread toChannel = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OutputStream out = channel.getOutputStream();
                while (sessionActive && !channel.isCancelled())
                {
                    try
                    {
                        // A MessageIOException counts as a read timeout and the loop checks its
                        // condition again; any other exception, such as a failing channel write,
                        // ends this thread.
                        byte b = rawConnection.readByte();
                        // Masking passes the unsigned value, e.g. byte -1 is written as 255.
                        out.write(b & 0xff);
                        out.flush();
                    }
                    catch (MessageIOException e)
                    {
                        // read timeout -> check the session state again
                    }
                    catch (Exception e)
                    {
                        // channel ended
                        break;
                    }
                }
            }
        }, "DeviceShare-deviceToChannel");
        toChannel.start();

        // channel -> device: forward complete byte chunks as they arrive
        try
        {
            InputStream in = channel.getInputStream();
            byte[] buffer = new byte[4096];
            while (sessionActive)
            {
                // Blocks until data arrives; -1 means the channel's stream has ended and the
                // session finishes.
                int count = in.read(buffer);
                if (count == -1)
                {
                    break;
                }
                // A full buffer is passed as is, and a partial read is trimmed, e.g. 10 bytes read
                // gives a 10-byte copy, so the device never receives leftover bytes from an
                // earlier chunk.
                rawConnection.writeBytes(count == buffer.length ? buffer : Arrays.copyOf(buffer, count));
            }
        }
        catch (Exception e)
        {
            Log.i("DeviceManager", "DeviceShare: device channel ended: " + e);
        }
        finally
        {
            // Clearing sessionActive stops the other thread and lets the next device channel be
            // accepted.
            sessionActive = false;
            try
            {
                // Waits up to one second for the forwarding thread, which sees the cleared flag
                // after its current read times out, before the read timeout is restored.
                toChannel.join(1000);
            }
            catch (InterruptedException e)
            {
            }
            rawConnection.setReadTimeout(previousReadTimeout);
            fireSessionEnded();
        }
    }

    private void fireSessionStarted()
    {
        // The listener is read once into a final local, so the posted call goes to the listener
        // set at this moment.
        final ShareSessionListener listener = sessionListener;
        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onShareSessionStarted();
                }
            });
        }
    }

    private void fireSessionEnded()
    {
        // Posted from the finally block, so it also fires when the session ended through an
        // exception.
        final ShareSessionListener listener = sessionListener;
        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onShareSessionEnded();
                }
            });
        }
    }
}
