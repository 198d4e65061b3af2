package elrino.devicemanager.selfupdate;

/**
 * Reports of SelfUpdate.check. Calls may come from any thread.
 */
public interface SelfUpdateListener
{
    /** The app is current (or self-update is off): the data update may run. */
    void onProceed();

    /** A newer app is being downloaded; text describes the action. */
    void onDownloadStart(String text);

    /** Bytes done of total; total is 0 or less when the server sends no length. */
    void onDownloadProgress(int done, int total);

    /** Check or download failed, or the new app went to the installer; the data update does not run. */
    void onAborted(String reason);
}
