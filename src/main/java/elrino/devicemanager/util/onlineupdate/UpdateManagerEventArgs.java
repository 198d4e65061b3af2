/*
 * Mutable progress record passed to listeners: the current phase, the running and total update
 * counts, and the package being processed.
 */
package elrino.devicemanager.util.onlineupdate;

public class UpdateManagerEventArgs {
    public enum Action {
        CHECK_SERVER_STATE,
        UPDATE_PACKAGEDEFINITION,
        DOWNLOAD_UPDATE,
        INSTALL_UPDATE,
        DOWNLOAD_NEWS,
        FINISHED
    }

    public Action CurrentAction;
    public int UpdateNumber;
    public long UpdateTimestamp;
    public int UpdateCount;
    public String PackageName;
}
