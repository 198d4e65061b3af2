package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

/**
 * Contract for one device family. handleDeviceInfo identifies the device and stores the state that
 * the name, ID and path getters read afterwards.
 */
public interface IDeviceType {
    /**
     * These strings are what getDeviceType returns. The types shown also reuse them as the
     * import/export device name, except Wingstabi Easy.
     */
    String TYPE_WINGSTABI = "Wingstabi";
    String TYPE_KOLBENTANK = "Kolbentank";
    String TYPE_WINGSTABI_EASY = "Wingstabi_Easy";
    String TYPE_DRIVEASSISTANT = "DriveAssistant";
    String TYPE_DRIVEILLUMINATION = "DriveIllumination";
    String TYPE_R3X = "R3X";
    String TYPE_DRIVESENSOR = "DriveSensor";
    String TYPE_DRIVESOUND = "DriveSound";

    /**
     * Handles the passed config port by the given version message
     *
     * @param confDatapath Local path of the config port
     * @param version      Version message
     * @param mode         Device mode
     * @return true if the device was identified
     */
    boolean handleDeviceInfo(String confDatapath, GenericMessage version, DeviceManager.DeviceMode mode);

    /**
     * Returns the general device type
     */
    String getDeviceType();

    /**
     * Return the configured deviceName
     */
    String getDeviceName();

    /**
     * Return the configured device id
     */
    String getDeviceID();

    /**
     * Returns the local path of the config port
     */
    String getDeviceConfigurationPath();

    /**
     * Returns the local database path of the calculated config
     */
    String getDeviceConfigurationDatabasePath();

    /**
     * Return the device definition file path
     */
    String getDeviceDefinitionPath();

    /**
     * Returns the name of the default definition file of the given mode
     */
    String getModeDefaultName(int mode);

    /**
     * Returns the mode defintion index base
     */
    default int getModeIndexBase() {
        // Mode numbers start at 1 unless a type overrides this. With a count of 4, the modes are 1
        // to 4, and getModeDefaultName returns "" for any other number.
        return 1;
    }

    /**
     * Return the name of the device based firmware update file
     */
    String getFirmwareUpdateFileName();

    /**
     * The extension includes the leading dot, for example ".wcf".
     */
    String getConfigFileExtension();

    String getProfileFileExtension();

    String getImExportDeviceName();

    /**
     * Empty for every type shown except Wingstabi Easy, which returns "Easy ".
     */
    String getImExportSoftwareVersionPrefix();

    /**
     * 0 for every type shown.
     */
    int getDigiledProfileCount();

    /**
     * Tests if daisy chaining is supported
     */
    boolean isDaisyChainSupported();

    /**
     * Tests if DigiLED is supported
     */
    boolean isDigiledSupported();

    /**
     * Tests if device has a register
     */
    boolean isDeviceRegisterSupported();

    /**
     * Tests if device has support for text
     */
    boolean isDeviceTextSupported();

    /**
     * Returns the number of supported mode configurations
     */
    int getModeConfigCount();

    /**
     * Returns the number of supported sound dictionaries
     */
    int getSoundDictionaryCount();

    /**
     * Device specific firmware update page size
     */
    int getFirmwareUpdatePageSize();

    /**
     * Device specific firmware update needs a flash sign message
     */
    boolean needFirmwareUpdateFlashSignMessage();

    /**
     * Device specific firmware update needs a prepare flash message
     */
    boolean needFirmwareUpdatePrepareUpdateMessage();

    /**
     * Returns the configured type of the given message
     */
    default String getMessagename(DeviceMessageType type) {
        // Default message names. Types with their own message set, such as R3X, override this.
        // Passing null throws NullPointerException from the switch.
        switch (type) {
            case BOOTLOADER_VERSION:
                return "BootloaderVersionMessage";
            case BOOTLOADER_DEVICE_MODE:
                return "BootloaderDeviceModeMessage";
            case SYSTEM_CONFIGURATION:
                return "SystemConfiguration";
            case MODE_CONFIGURATION:
                return "ModeConfiguration";
            case MODE_CONFIGURATION_QUERY:
                return "ModeConfigurationMessage";
            case MODE_CONFIGURATION_DATA:
                return "ModeConfigurationDataMessage";
            case STATUS:
                return "StatusMessage";
            case ERROR_LOG:
                return "ErrorLog";
            case DEVICE_INFO:
                return "DeviceInfoMessage";
            case DIGILED_CONFIG:
                return "DigiLEDConfigMessage";
            case SOUND_DICTIONARY:
                return "SoundDictionaryMessage";
        }
        // Any constant not listed falls through to "", meaning no name. Callers must handle that.
        return "";
    }

    /**
     * Returns the configured name of the given command
     */
    default String getCommandname(DeviceCommandType type) {
        // Spellings are not uniform: GET_DEVICEINFO uses an underscore and SOUNDDICTIONARY_GET
        // puts the verb last. Each string is returned exactly as written, so change them one at a
        // time.
        switch (type) {
            case GET_VERSION:
                return "GETVERSION";
            case GET_CONFIG:
                return "GETCONFIG";
            case SET_CONFIG:
                return "SETCONFIG";
            case SAVE_CONFIG:
                return "SAVECONFIG";
            case GET_MODE:
                return "GETMODE";
            case SET_MODE:
                return "SETMODE";
            case SAVE_MODE:
                return "SAVEMODE";
            case GET_STATUS:
                return "GETSTATUS";
            case GET_DEVICE_MODE:
                return "GETDEVICEMODE";
            case GET_ERROR_LOG:
                return "GETERRORLOG";
            case GET_DEVICE_INFO:
                return "GET_DEVICEINFO";
            case SET_DEVICE_INFO:
                return "SET_DEVICEINFO";
            case GET_DIGILED_CONFIG:
                return "GETDIGILEDCONFIG";
            case SET_DIGILED_CONFIG:
                return "SETDIGILEDCONFIG";
            case GET_SOUND_DICTIONARY:
                return "SOUNDDICTIONARY_GET";
        }
        // Constants not listed, or an override that omits them, give "".
        return "";
    }


}
