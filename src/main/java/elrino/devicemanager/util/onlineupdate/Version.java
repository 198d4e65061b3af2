/*
 * Constants shared by the update code: the updater protocol version, the server base URLs, the
 * locale names used in news file names, and the file names kept in the data directory.
 */
package elrino.devicemanager.util.onlineupdate;

public class Version {
    /**
     * Compared with the version each server reports; a higher server value stops update() with
     * NEW_INSTALLER_NEEDED.
     */
    public static final int UPDATER_VERSION = 2;

    public static final String UPDATE_URL = "https://update-server.example/update/";
    public static final String SYNCHRONIZE_URL = "https://update-server.example/synchronize/";
    public static final String DOWNLOAD_NEW_SOFTWARE_URL = "https://update-server.example/download/Device%20Manager.exe";

    public static final String LOCALE_DEUTSCH = "deutsch";
    public static final String LOCALE_ENGLISH = "english";

    public static final String ONLINEUPDATE_INIFILE = "OnlineUpdate.ini";
    public static final String PACKAGE_INIFILE = "Packages.ini";
    public static final String PACKAGE_ADDITIONAL_INIFILE = "Packages.*.ini";
    public static final String PACKAGE_SELECTIONFILE = "Packages.selection";
    public static final String PACKAGE_LOGFILE = "Packages.log";
    public static final String PACKAGE_STATEFILE = "Packages.state";
}
