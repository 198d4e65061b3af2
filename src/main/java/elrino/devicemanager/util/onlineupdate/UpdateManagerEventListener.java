/*
 * Callback that UpdateManager invokes whenever its update phase or progress changes.
 */
package elrino.devicemanager.util.onlineupdate;

public interface UpdateManagerEventListener {
    public void onUpdateManagerEvent(UpdateManager sender, UpdateManagerEventArgs args);
}
