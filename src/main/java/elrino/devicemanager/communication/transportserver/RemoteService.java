/*
 * Runs the remote desktop side of the app as a lazily created singleton. start() builds a
 * TransportServerClient with fixed login data, and the client's state callbacks are mapped onto
 * TransportServerClientState. Discovery is enabled once connected, and a delayed reconnect is
 * posted to the main looper after a disconnect or error, but not after a rejected login. Incoming
 * channels are handed by name to video, control or file transfer handlers, which call back into
 * the RemoteDesktopHost methods here to capture the current activity (plus visible dialogs) as a
 * bitmap and to inject touches and keys. Drawing and event dispatch are posted to the main thread,
 * and capture and input only act once setCurrentActivity has supplied an activity.
 */
package elrino.devicemanager.communication.transportserver;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.communication.remotedesktop.ChannelDispatcher;
import elrino.devicemanager.communication.remotedesktop.ClientData;
import elrino.devicemanager.communication.remotedesktop.ControlChannel;
import elrino.devicemanager.communication.remotedesktop.FileTransferChannel;
import elrino.devicemanager.communication.remotedesktop.RemoteDesktopHost;
import elrino.devicemanager.communication.remotedesktop.TransportServerChannel;
import elrino.devicemanager.communication.remotedesktop.TransportServerClient;
import elrino.devicemanager.communication.remotedesktop.VideoChannel;
import elrino.devicemanager.communication.transportserver.client.TransportServerClientState;
import elrino.devicemanager.ui.dialog.RemoteWindows;

/**
 * RemoteDesktop service.
 * <ul>
 *   <li>{@link #start()} — start the service: connect the TransportServer client with the
 *       "RemoteDesktop" application login and send Discovery=true once connected.
 *   <li>{@link #stop()} — disconnect client and all channels.
 *   <li>Reconnect after 5 s on connection loss.
 *   <li>Channel dispatcher — hands video / control / file transfer channels to their handlers.
 * </ul>
 */
public class RemoteService implements RemoteDesktopHost, ChannelDispatcher, TransportServerClient.StateListener {
    /**
     * Host and port used by every TransportServerClient built here, and through it by each channel
     * connection it opens.
     */
    private static final String SERVER = "transport.example";
    private static final int SERVER_PORT = 40000;

    /**
     * Used both as Name and as UserName in the login data built by connectClient.
     */
    private static final String CLIENT_NAME = "anonymous";
    private static final String CLIENT_APPLICATION = "RemoteDesktop";
    private static final String CLIENT_PASSWORD = "CLIENT_PASSWORD_PLACEHOLDER";
    /** Description sent with the login. */
    private static final String CLIENT_DESCRIPTION = "Device Manager Android";

    /** Reconnect interval when the TransportServer connection is lost. */
    private static final long RECONNECT_DELAY_MS = 5000;

    /**
     * Created on the first getInstance call and cleared by dispose, after which getInstance builds
     * a fresh, stopped service.
     */
    private static RemoteService instance;
    /**
     * Intent to stay connected: cleared by stop and on LOGIN_REJECTED, and checked by
     * scheduleReconnect and by the delayed reconnect runnable, so no reconnect follows either.
     */
    private volatile boolean running = false;
    /**
     * Keeps at most one delayed reconnect pending, so repeated DISCONNECTED or ERROR callbacks
     * within the delay post only one runnable.
     */
    private volatile boolean reconnectScheduled = false;

    private TransportServerClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Source of screen capture and target of injected input; while null, capture returns a 2x2
     * black bitmap and pointer and key input is dropped.
     */
    private Activity currentActivity;
    private RemoteServiceStateListener stateListener;
    /**
     * Last value passed to setState; volatile because it is written from the client thread as well
     * as from callers of stop.
     */
    private volatile TransportServerClientState state = TransportServerClientState.STOPPED;
    /**
     * Uptime of the last pointer down, reused as the downTime of later move and up events so they
     * form one gesture; it is kept after the up event.
     */
    private long gestureDownTime = 0;

    /** Singleton instance. */
    public static RemoteService getInstance() {
        if (instance == null) instance = new RemoteService();
        return instance;
    }

    /** Dispose the instance on application exit. */
    public static void dispose() {
        // Stopping before dropping the reference disconnects the client and all its channels.
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    private RemoteService() {
    }

    /** Register a "state listener" that is notified on state change of the remote desktop service. */
    public void setStateListener(RemoteServiceStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /** Set the current activity instance — used for input injection and screen capture. */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isRunning() {
        return running;
    }

    public TransportServerClientState getState() {
        return state;
    }

    /** Start the remote desktop service. */
    public void start() {
        // Repeated calls while running are ignored, so only one client thread is started.
        if (running) return;
        running = true;
        connectClient();
    }

    /** Stop the remote desktop service. */
    public void stop() {
        // running is cleared first so a pending reconnect runnable finds it false;
        // client.disconnect sets the client's stop flag, so its thread reports no DISCONNECTED
        // state that could schedule a reconnect.
        running = false;
        if (client != null) {
            client.disconnect();
            client = null;
        }
        setState(TransportServerClientState.STOPPED);
    }

    private void connectClient() {
        // Only one client may exist; disconnecting the old one sets its stop flag, so its thread
        // emits no further state change into this service.
        if (client != null) {
            client.disconnect();
            client = null;
        }
        ClientData clientData = new ClientData();
        clientData.Application = CLIENT_APPLICATION;
        clientData.Name = CLIENT_NAME;
        clientData.UserName = CLIENT_NAME;
        clientData.Password = CLIENT_PASSWORD;
        clientData.Description = CLIENT_DESCRIPTION;
        // This service acts as both the channel dispatcher and the state listener of the new
        // client.
        client = new TransportServerClient(SERVER, SERVER_PORT, clientData, this, this);
        client.connect();
    }

    // --- TransportServerClient.StateListener ---

    @Override
    public void onStateChanged(TransportServerClient.State clientState) {
        // Runs on the client's own thread, because TransportServerClient calls notifyState from
        // its threadProc.
        switch (clientState) {
            case CONNECTING:
                setState(TransportServerClientState.STARTED);
                break;

            // setDiscovery runs on the client thread right after CONNECTED, so the DISCOVERY line
            // follows the completed login handshake.
            case CONNECTED:
                setState(TransportServerClientState.CONNECTED);
                // Announce discovery to the server
                if (client != null) client.setDiscovery(true);
                break;

            case LOGIN_REJECTED:
                // Wrong login data - do not reconnect endless
                running = false;
                setState(TransportServerClientState.STOPPED);
                break;

            // ERROR comes from an exception in the client thread, DISCONNECTED from the server
            // closing the socket or sending DISCONNECT; both lead to a reconnect.
            case DISCONNECTED:
            case ERROR:
                setState(TransportServerClientState.DISCONNECTED);
                scheduleReconnect();
                break;
        }
    }

    private void scheduleReconnect() {
        // A connection lost at time t is retried at about t + 5000 ms on the main looper, unless
        // the service was stopped or a reconnect is already pending.
        if (!running || reconnectScheduled) return;
        reconnectScheduled = true;
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                reconnectScheduled = false;
                // Running and the connection are checked again because stop or a successful
                // connection may have happened during the 5 s delay.
                if (running && (client == null || !client.isConnected())) connectClient();
            }
        }, RECONNECT_DELAY_MS);
    }

    private void setState(TransportServerClientState newState) {
        state = newState;
        // The listener is called on the thread that called setState, which is either the client
        // thread or the caller of stop.
        if (stateListener != null) stateListener.remoteServiceStateChanged(newState);
    }

    // --- ChannelDispatcher ---

    @Override
    public void onChannel(TransportServerChannel channel) {
        // Runs on the channel's own thread and blocks until the handler returns, after which
        // TransportServerChannel closes the socket; an unknown name returns at once, so that
        // channel closes immediately.
        String name = channel.getChannelName();
        Log.i("DeviceManager", "RemoteDesktop: dispatch channel '" + name + "', currentActivity=" + (currentActivity != null ? currentActivity.getClass().getSimpleName() : "null"));
        if ("video".equals(name)) new VideoChannel(this).handle(channel);
        else if ("control".equals(name)) new ControlChannel(this).handle(channel);
        else if ("filetransfer".equals(name)) new FileTransferChannel(this).handle(channel);
        else Log.i("DeviceManager", "RemoteDesktop unknown channel: " + name);
    }

    // --- RemoteDesktopHost ---

    @Override
    public Bitmap captureScreen() {
        // The activity is read once into a local so that a concurrent setCurrentActivity cannot
        // change it during the capture.
        Activity activity = currentActivity;
        if (activity == null) return blackBitmap();
        final View decorView = activity.getWindow().getDecorView();
        final int width = decorView.getWidth();
        final int height = decorView.getHeight();
        // A decor view that has not been laid out yet reports width or height 0, which gives the
        // black fallback.
        if (width <= 0 || height <= 0) return blackBitmap();
        final Bitmap[] result = new Bitmap[1];
        // The latch lets the calling channel thread wait for the bitmap drawn on the UI thread.
        final CountDownLatch latch = new CountDownLatch(1);
        // Views must be drawn on the UI thread; wait here for the result
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    decorView.draw(canvas);
                    drawDialogWindows(canvas, decorView);
                    result[0] = bitmap;
                } catch (Exception e) {
                    Log.e("DeviceManager", "RemoteDesktop capture failed: " + e);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            // Waits at most CAPTURE_TIMEOUT_MS (2000 ms); on timeout or interruption result[0] may
            // still be null and a black bitmap is returned. If called on the main thread, the
            // posted draw could only run after this wait, so the result would be black.
            latch.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        return (result[0] != null) ? result[0] : blackBitmap();
    }

    /** Draw visible dialog windows over the activity bitmap. */
    private void drawDialogWindows(Canvas canvas, View decorView) {
        // Dialogs are drawn in list order, so later entries paint over earlier ones and over any
        // dimming drawn before them.
        List<Dialog> dialogs = RemoteWindows.getVisibleWindows();
        if (dialogs.isEmpty()) return;
        int[] activityPos = new int[2];
        decorView.getLocationOnScreen(activityPos);
        for (Dialog dialog : dialogs) {
            try {
                Window window = dialog.getWindow();
                View dialogDecor = window.getDecorView();
                WindowManager.LayoutParams params = window.getAttributes();

                // For example, a dimAmount of 0.6 paints black with alpha (int)(255 * 0.6) = 153
                // over everything drawn so far, imitating the system dim behind the dialog.
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0 && params.dimAmount > 0) {
                    canvas.drawARGB((int) (255 * params.dimAmount), 0, 0, 0);
                }

                int[] dialogPos = new int[2];
                dialogDecor.getLocationOnScreen(dialogPos);
                // Saving and restoring the canvas keeps this dialog's translation from shifting
                // the next dialog.
                int save = canvas.save();
                // For example, an activity at screen (0, 0) and a dialog at (100, 300) draws the
                // dialog at offset (100, 300) in the bitmap.
                canvas.translate(dialogPos[0] - activityPos[0], dialogPos[1] - activityPos[1]);
                dialogDecor.draw(canvas);
                canvas.restoreToCount(save);
            } catch (Exception e) {
                Log.e("DeviceManager", "RemoteDesktop dialog capture failed: " + e);
            }
        }
    }

    @Override
    public ScreenInfo getScreenInfo() {
        ScreenInfo info = new ScreenInfo();
        Activity activity = currentActivity;
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            // Math.max(1, ...) keeps reported dimensions positive before layout, when the decor
            // view size is still 0.
            info.width = Math.max(1, decorView.getWidth());
            info.height = Math.max(1, decorView.getHeight());
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Fractional DPI values are truncated by the int cast, for example 440.7 becomes 440.
            info.dpiX = (int) dm.xdpi;
            info.dpiY = (int) dm.ydpi;
        } else {
            // The 2x2 size without an activity matches the 2x2 black bitmap that captureScreen
            // returns in that case.
            info.width = 2;
            info.height = 2;
            info.dpiX = 96;
            info.dpiY = 96;
        }
        return info;
    }

    private Bitmap blackBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    // --- RemoteDesktopHost: input ---

    @Override
    public void injectPointerDown(int x, int y) {
        // A new down timestamp starts a new gesture for the moves and up that follow.
        gestureDownTime = SystemClock.uptimeMillis();
        dispatchMotion(MotionEvent.ACTION_DOWN, x, y);
    }

    @Override
    public void injectPointerMove(int x, int y) {
        dispatchMotion(MotionEvent.ACTION_MOVE, x, y);
    }

    @Override
    public void injectPointerUp(int x, int y) {
        dispatchMotion(MotionEvent.ACTION_UP, x, y);
    }

    @Override
    public void injectKey(final int windowsKey, final boolean down) {
        final int keyCode = mapWindowsVirtualKey(windowsKey);
        final Activity activity = currentActivity;
        // Unmapped keys come back as KEYCODE_UNKNOWN and are dropped like input without an
        // activity.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN || activity == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    long now = SystemClock.uptimeMillis();
                    // The event carries repeat count 0 and meta state 0, so modifier keys are not
                    // combined with the key code.
                    activity.dispatchKeyEvent(new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0, 0));
                } catch (Exception e) {
                    Log.e("DeviceManager", "RemoteDesktop key inject failed: " + e);
                }
            }
        });
    }

    private void dispatchMotion(final int action, final float x, final float y) {
        final Activity activity = currentActivity;
        if (activity == null) return;
        // If no down was seen yet, the first move or up uses the current time as downTime and
        // stores it for later events.
        final long downTime = (gestureDownTime != 0) ? gestureDownTime : SystemClock.uptimeMillis();
        if (gestureDownTime == 0) gestureDownTime = downTime;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    long now = SystemClock.uptimeMillis();
                    // A dialog on top has its own window: translate into its coordinates
                    Dialog topDialog = RemoteWindows.getTopWindow();
                    // Coordinates are relative to the activity; with the activity at (0, 0) and
                    // the dialog at (100, 300), a touch at (150, 350) reaches the dialog as (50,
                    // 50).
                    if (topDialog != null) {
                        View actDecor = activity.getWindow().getDecorView();
                        View dlgDecor = topDialog.getWindow().getDecorView();
                        int[] actPos = new int[2];
                        int[] dlgPos = new int[2];
                        actDecor.getLocationOnScreen(actPos);
                        dlgDecor.getLocationOnScreen(dlgPos);
                        float dx = dlgPos[0] - actPos[0];
                        float dy = dlgPos[1] - actPos[1];
                        MotionEvent event = MotionEvent.obtain(downTime, now, action, x - dx, y - dy, 0);
                        dlgDecor.dispatchTouchEvent(event);
                        event.recycle();
                    } else {
                        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
                        activity.dispatchTouchEvent(event);
                        event.recycle();
                    }
                } catch (Exception e) {
                    Log.e("DeviceManager", "RemoteDesktop pointer inject failed: " + e);
                }
            }
        });
    }

    @Override
    public String getDataRootPath() {
        // File transfer paths are rooted at the application data path.
        return ApplicationData.dataPath;
    }

    /** Map a Windows virtual key code to an Android key code (KeyEvent constants). */
    private int mapWindowsVirtualKey(int windowsKey) {
        // Windows letter keys 0x41 to 0x5A map onto Android's consecutive letter codes, for
        // example 0x43 gives KEYCODE_A + 2, which is KEYCODE_C.
        if (windowsKey >= 0x41 && windowsKey <= 0x5A) return KeyEvent.KEYCODE_A + (windowsKey - 0x41); // A-Z
        if (windowsKey >= 0x30 && windowsKey <= 0x39) return KeyEvent.KEYCODE_0 + (windowsKey - 0x30); // 0-9
        // Numpad digits map to the same codes as the top-row digits, for example 0x65 gives
        // KEYCODE_0 + 5, which is KEYCODE_5.
        if (windowsKey >= 0x60 && windowsKey <= 0x69) return KeyEvent.KEYCODE_0 + (windowsKey - 0x60); // numpad 0-9
        switch (windowsKey) {
            case 0x0D: return KeyEvent.KEYCODE_ENTER;
            case 0x08: return KeyEvent.KEYCODE_DEL; // Backspace
            case 0x1B: return KeyEvent.KEYCODE_ESCAPE;
            case 0x09: return KeyEvent.KEYCODE_TAB;
            case 0x20: return KeyEvent.KEYCODE_SPACE;
            case 0x2E: return KeyEvent.KEYCODE_FORWARD_DEL; // Delete
            case 0x25: return KeyEvent.KEYCODE_DPAD_LEFT;
            case 0x26: return KeyEvent.KEYCODE_DPAD_UP;
            case 0x27: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 0x28: return KeyEvent.KEYCODE_DPAD_DOWN;
            case 0xBE: return KeyEvent.KEYCODE_PERIOD; // .
            case 0xBC: return KeyEvent.KEYCODE_COMMA; // ,
            case 0xBD: return KeyEvent.KEYCODE_MINUS; // -
            case 0xBB: return KeyEvent.KEYCODE_PLUS; // +
            default: return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    /**
     * Upper bound on how long captureScreen waits for the UI thread to draw the bitmap.
     */
    private static final long CAPTURE_TIMEOUT_MS = 2000;

}
