/*
 * Identifies stabiliser variants from the version message and derives names, identifiers and
 * firmware file names for them from parallel lookup tables. handleDeviceInfo accepts device values
 * 1 to 8 only when the "options.7" value equals firmwareType. It then writes the firmware type,
 * the MLINK flag and the servo count back into the version message. getDeviceID and
 * getFirmwareUpdateFileName combine the stored device id with the hardware version, so they
 * require a successful handleDeviceInfo call first. Subclasses change firmwareType to claim a
 * different firmware build of the same hardware ids.
 */
package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

public class WingstabiDevice implements IDeviceType {
    /**
     * The tables are parallel and indexed by the device value, with nine entries each. Index 0 is
     * a filler, odd indices are plain variants and even indices are their MLINK variants.
     */
    protected static String[] deviceBaseID =   {"",          "ws_7",    "ws_7",        "ws_9",    "ws_9",        "ws_12",     "ws_12",       "ws_16",        "ws_16"};
    protected static String[] deviceID =      {"",          "ws_7",    "ws_7_mlink",  "ws_9",    "ws_9_mlink",  "ws_12",     "ws_12_mlink", "ws_16",        "ws_16_mlink"};
    protected static String[] deviceNames =   {"",          "WINGSTABI 7",  "WINGSTABI RX-7-DR",   "WINGSTABI 9",  "WINGSTABI RX-9-DR",   "WINGSTABI 12", "WINGSTABI RX-12-DR", "WINGSTABI 16", "WINGSTABI RX-16-DR"};
    protected static int[] deviceServoCount = {0, 7, 7, 9, 9, 12, 12, 16, 16};
    protected static boolean[] deviceIsMLINK = {false, false, true, false, true, false, true, false, true};


    protected int deviceid;
    protected String datapath;
    protected GenericMessage versionMessage;
    protected String deviceName;
    /**
     * handleDeviceInfo compares this value with the "options.7" value of the version message, so
     * this class and a subclass with another value split the same device ids between them.
     */
    protected int firmwareType = 0; // 0-Normal, 1-Easy

    @Override
    public boolean handleDeviceInfo(String confDatapath, GenericMessage version, DeviceManager.DeviceMode mode) {
        try {
            // Identify device via id
            deviceid = (int)version.getLongValue("device");

            // Keeps the id within indices 1 to 8 of the nine-entry tables, so lookups cannot go
            // out of bounds. Index 0, the filler, is excluded as well.
            if    (deviceid < 1 || deviceid > 8)
                return false;

            // Check firmware type
            long firmwareOption = version.getLongValue("options.7");
            // With the default firmwareType of 0, a message whose "options.7" value is 1 is
            // rejected here.
            if (firmwareOption != firmwareType)
                return false;

            // Copy params and return success
            datapath = confDatapath;
            versionMessage = version;
            deviceName = deviceNames[deviceid];
            // Publishes the derived facts on the version message. For device 4 these are mlink 1L
            // and servochannels 9.
            version.addAdditionalValue("firmwaretype", firmwareType);
            version.addAdditionalValue("mlink", deviceIsMLINK[deviceid] ? 1L : 0L);
            version.addAdditionalValue("servochannels", deviceServoCount[deviceid]);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String getDeviceType() {
        return IDeviceType.TYPE_WINGSTABI;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceID() {
        // Starts from the base id and appends the hardware version unless it is 1.0. For device 4
        // with hardware 2.1 the result is "ws_9_2_1_mlink"; with hardware 1.0 it is "ws_9_mlink".
        String did = deviceBaseID[deviceid];
        try {
            if   (versionMessage.getLongValue("hardware_major")!=1
            || versionMessage.getLongValue("hardware_minor")!=0 ) {
                did += "_" + versionMessage.getLongValue("hardware_major");
                did += "_" + versionMessage.getLongValue("hardware_minor");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (deviceIsMLINK[deviceid]) {
            did += "_mlink";
        }

        return did;
    }

    @Override
    public String getDeviceConfigurationPath() {
        return datapath;
    }

    @Override
    public String getDeviceConfigurationDatabasePath() {
        return datapath + "data/wingstabiDB/";
    }

    @Override
    public String getDeviceDefinitionPath() {
        return datapath + "data/wingstabi/";
    }

    @Override
    public String getModeDefaultName(int mode) {
        // Modes 1 to 4 each get a default definition name, matching the four mode configurations
        // and the index base of 1. Other modes get an empty name.
        if(mode == 1) return "init_mode_safemode";
        else if(mode == 2) return "init_mode_halfmode_no_integral";
        else if(mode == 3) return "init_mode_fullmode";
        else if(mode == 4) return "init_mode_torquemode";
        else return "";
    }

    @Override
    public String getFirmwareUpdateFileName() {
        // Built as "firmware_" plus the base id, an optional hardware suffix, an optional "_mlink"
        // and ".upd". Device 3 on hardware 1.0 gives "firmware_ws_9.upd", and device 6 on hardware
        // 2.0 gives "firmware_ws_12_2_0_mlink.upd".
        String fname = "";

        try {

            fname = "firmware_" + deviceBaseID[deviceid];


            if   (versionMessage.getLongValue("hardware_major")!=1
                    || versionMessage.getLongValue("hardware_minor")!=0 ) {
                fname += "_" + versionMessage.getLongValue("hardware_major");
                fname += "_" + versionMessage.getLongValue("hardware_minor");
            }


            if (deviceIsMLINK[deviceid]) {
                fname += "_mlink";
            }

            fname += ".upd";

        } catch (Exception e) {
            // When an exception occurs, the name built up to that point is returned, without the
            // ".upd" ending.
            e.printStackTrace();
        }

        return fname;
    }

    @Override
    public String getConfigFileExtension() {
        return ".wcf";
    }

    @Override
    public String getProfileFileExtension() {
        return ".wcprofile";
    }

    @Override
    public String getImExportDeviceName() {
        return getDeviceType();
    }

    @Override
    public String getImExportSoftwareVersionPrefix() {
        return "";
    }

    @Override
    public int getDigiledProfileCount() {
        return 0;
    }

    @Override
    public boolean isDaisyChainSupported() {
        return false;
    }

    @Override
    public boolean isDigiledSupported() {
        return false;
    }

    @Override
    public boolean isDeviceRegisterSupported() {
        return true;
    }

    @Override
    public boolean isDeviceTextSupported() {
        return false;
    }

    @Override
    public int getModeConfigCount() {
        return 4;
    }

    @Override
    public int getSoundDictionaryCount() {
        return 0;
    }

    @Override
    public boolean needFirmwareUpdateFlashSignMessage() {
        return true;
    }

    @Override
    public boolean needFirmwareUpdatePrepareUpdateMessage() {
        return false;
    }

    @Override
    public int getFirmwareUpdatePageSize() {
        // The firmware update for this device uses 256-byte pages and includes the flash-sign
        // message.
        return 256;
    }
}
