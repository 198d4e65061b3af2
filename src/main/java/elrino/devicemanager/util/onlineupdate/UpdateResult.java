/*
 * Outcome of UpdateManager.update: the strongest change made, or why it stopped.
 */
package elrino.devicemanager.util.onlineupdate;

public enum UpdateResult {
    NEW_INSTALLER_NEEDED,
    PACKAGE_DEFINITION_UPDATED,
    PACKAGES_UPDATED,
    NEWS_UPDATED,
    NO_UPDATES,
    CANCELED
}
