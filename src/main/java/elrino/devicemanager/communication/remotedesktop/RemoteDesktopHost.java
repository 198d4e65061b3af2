package elrino.devicemanager.communication.remotedesktop;

import android.graphics.Bitmap;

/**
 * The side of the app that the remote desktop channels work on: screen capture, input
 * injection and the root folder for file transfer.
 */
public interface RemoteDesktopHost {

    /** Screen size in pixels and resolution in dots per inch. */
    class ScreenInfo {
        public int width;
        public int height;
        public int dpiX;
        public int dpiY;
    }

    /** ARGB_8888 image of the current screen (never called on the UI thread). */
    Bitmap captureScreen();

    ScreenInfo getScreenInfo();

    void injectPointerDown(int x, int y);

    void injectPointerMove(int x, int y);

    void injectPointerUp(int x, int y);

    /** Key given as a Windows virtual-key code. */
    void injectKey(int windowsKey, boolean down);

    /** Root folder of the file transfer, ends with a separator. */
    String getDataRootPath();
}
