/*
 * Describes one kind of device to the device manager: handleDeviceInfo claims a version message
 * whose "device" value is 5000 and adds a fixed servo channel count of 16 to that message. Unlike
 * the interface defaults, this class maps message types and commands to "Easy" variants, for
 * example GET_CONFIG becomes "GET_EASYCONFIG". It has two mode configurations, indexed from 0. The
 * path getters need a successful handleDeviceInfo first, because they read the stored
 * configuration path.
 */
package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

public class R3XDevice implements IDeviceType {
    private String datapath;
    private GenericMessage versionMessage;
    private String deviceName;

    @Override
    public boolean handleDeviceInfo(String confDatapath, GenericMessage version, DeviceManager.DeviceMode mode) {
        // Any exception while reading or extending the version message is printed, and the method
        // returns false.
        try {
            // Identify device via id
            if (version.getLongValue("device") == 5000) {
                datapath = confDatapath;
                versionMessage = version;
                // Adds the channel count to the shared version message itself, so anyone holding
                // that message can read "servochannels" as 16.
                version.addAdditionalValue("servochannels", 16L);
                deviceName = "R3X";

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Overrides the interface mapping for the configuration, mode and status message types. Types
     * not listed here, such as DEVICE_INFO, DIGILED_CONFIG and SOUND_DICTIONARY, fall through to
     * the empty string, unlike in the interface default.
     */
    @Override
    public String getMessagename(DeviceMessageType type) {
        switch (type) {
            case BOOTLOADER_VERSION:
                return "BootloaderVersionMessage";
            case BOOTLOADER_DEVICE_MODE:
                return "BootloaderDeviceModeMessage";
            case SYSTEM_CONFIGURATION:
                return "EasySystemConfiguration";
            case MODE_CONFIGURATION:
                return "EasyModeConfiguration";
            case MODE_CONFIGURATION_QUERY:
                return "EasyModeConfigurationMessage";
            case MODE_CONFIGURATION_DATA:
                return "EasyModeConfigurationDataMessage";
            case STATUS:
                return "EasyStatusMessage";
            case ERROR_LOG:
                return "EasyErrorLog";
        }

        // An empty name is the result for every message type without a case above.
        return "";
    }

    /**
     * Configuration, mode and status commands use the "EASY" spellings, while version, device
     * mode, error log and device info keep the interface names. The DigiLED and sound dictionary
     * commands are not listed and yield an empty string.
     */
    @Override
    public String getCommandname(DeviceCommandType type) {
        switch (type) {
            case GET_VERSION:
                return "GETVERSION";
            case GET_CONFIG:
                return "GET_EASYCONFIG";
            case SET_CONFIG:
                return "SET_EASYCONFIG";
            case SAVE_CONFIG:
                return "SAVE_EASYCONFIG";
            case GET_MODE:
                return "GET_EASYMODE";
            case SET_MODE:
                return "SET_EASYMODE";
            case SAVE_MODE:
                return "SAVE_EASYMODE";
            case GET_STATUS:
                return "GET_EASYSTATUS";
            case GET_DEVICE_MODE:
                return "GETDEVICEMODE";
            case GET_ERROR_LOG:
                return "GETERRORLOG";
            case GET_DEVICE_INFO:
                return "GET_DEVICEINFO";
            case SET_DEVICE_INFO:
                return "SET_DEVICEINFO";
        }
        return "";
    }

    @Override
    public String getDeviceType() {
        return IDeviceType.TYPE_R3X;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceID() {
        return "r3x";
    }

    @Override
    public String getDeviceConfigurationPath() {
        return datapath;
    }

    @Override
    public String getDeviceConfigurationDatabasePath() {
        // Appends without a separator, so a configuration path of "/conf/" gives
        // "/conf/data/r3xDB/".
        return datapath + "data/r3xDB/";
    }

    @Override
    public String getDeviceDefinitionPath() {
        return datapath + "data/r3x/";
    }

    @Override
    public String getModeDefaultName(int mode) {
        // Mode 1 maps to "dampening" and mode 2 to "heading". Any other value, including 0, gives
        // an empty name.
        if (mode == 1) return "dampening";
        else if (mode == 2) return "heading";
        else return "";
    }


    @Override
    public String getFirmwareUpdateFileName() {
        return "firmware.upd";
    }

    @Override
    public String getConfigFileExtension() {
        return ".r3xconf";
    }

    @Override
    public String getProfileFileExtension() {
        return ".r3xprofile";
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
        return false;
    }

    @Override
    public boolean isDeviceTextSupported() {
        return false;
    }

    @Override
    public int getModeConfigCount() {
        // Two mode configurations are reported. Together with the base of 0 below, their indices
        // are 0 and 1.
        return 2;
    }

    @Override
    public int getModeIndexBase() {
        // Replaces the interface default base of 1.
        return 0;
    }


    @Override
    public int getSoundDictionaryCount() {
        return 0;
    }

    @Override
    public boolean needFirmwareUpdateFlashSignMessage() {
        return false;
    }

    @Override
    public boolean needFirmwareUpdatePrepareUpdateMessage() {
        return false;
    }
    @Override
    public int getFirmwareUpdatePageSize() {
        return 1024;
    }
}
