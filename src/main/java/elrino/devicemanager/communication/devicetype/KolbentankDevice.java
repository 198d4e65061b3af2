/*
 * Describes one kind of device to the device manager: handleDeviceInfo claims a version message
 * whose "device" value is 2000 and stores the configuration path and the device name. The path
 * getters build on that stored path, so they depend on a successful handleDeviceInfo call first.
 * The other getters return constants, and they report no mode configurations, no sound
 * dictionaries and no optional features.
 */
package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

public class KolbentankDevice implements IDeviceType {
    private String datapath;
    private GenericMessage versionMessage;
    private String deviceName;

    @Override
    public boolean handleDeviceInfo(String confDatapath, GenericMessage version, DeviceManager.DeviceMode mode) {
        // An exception while reading the "device" value is printed and treated as no match. The
        // stored fields are written only when the value equals 2000.
        try {
            // Identify device via id
            if (version.getLongValue("device") == 2000) {
                datapath = confDatapath;
                versionMessage = version;
                deviceName = "Kolbentank";

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String getDeviceType() {
        return IDeviceType.TYPE_KOLBENTANK;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceID() {
        return "kolbentank";
    }

    @Override
    public String getDeviceConfigurationPath() {
        return datapath;
    }

    @Override
    public String getDeviceConfigurationDatabasePath() {
        // Appends without a separator, so a configuration path of "/conf/" gives
        // "/conf/data/kolbentankDB/".
        return datapath + "data/kolbentankDB/";
    }

    @Override
    public String getDeviceDefinitionPath() {
        return datapath + "data/kolbentank/";
    }

    @Override
    public String getModeDefaultName(int mode) {
        return "";
    }


    @Override
    public String getFirmwareUpdateFileName() {
        return "firmware.upd";
    }

    @Override
    public String getConfigFileExtension() {
        return ".ktconf";
    }

    @Override
    public String getProfileFileExtension() {
        return ".ktprofile";
    }

    @Override
    public String getImExportDeviceName() {
        // Import and export use the type constant, "Kolbentank", as the device name.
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
        // Neither the flash-sign nor the prepare-update message is needed, so only the 1024-byte
        // pages are sent for this device.
        return false;
    }
    @Override
    public int getFirmwareUpdatePageSize() {
        return 1024;
    }
}
