package elrino.devicemanager;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.util.DeviceFilterList;

/**
 * Process-wide state in static fields. Every screen reads and writes these directly, so values
 * last only as long as the process.
 */
public class ApplicationData {
    public static DeviceManager deviceManager;
    public static String dataPath = "";
    public static boolean manageStoragePermission = false;
    public static String locale;

    /**
     * Both filter lists start empty.
     */
    public static DeviceFilterList filterListIgnore = new DeviceFilterList();
    public static DeviceFilterList filterListShow = new DeviceFilterList();

    public static boolean developmentEnable = false;

    public static boolean remoteServiceEnable = false;
    public static boolean remoteServiceConsoleEnable = false;

    public static boolean onlineUpdatePerformed = false;

}
