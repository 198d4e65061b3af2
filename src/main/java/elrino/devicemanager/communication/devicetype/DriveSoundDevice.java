/*
 * Describes one kind of device to the device manager: handleDeviceInfo claims a version message
 * whose "device" value is 800 and records the configuration path it was given. After that, the
 * getters report this device's fixed folders, file names, capability flags and counts.
 * handleDeviceInfo must succeed before the path getters or getDeviceName are used, because they
 * read the fields it sets; the other getters return constants.
 */
package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

public class DriveSoundDevice implements IDeviceType {
    private String datapath;
    private GenericMessage versionMessage;
    private String deviceName;

    @Override
    public boolean handleDeviceInfo(String confDatapath, GenericMessage version, DeviceManager.DeviceMode mode) {
        // If reading the "device" value throws, the trace is printed and the method reports no
        // match. The fields change only on a match, so a failed call keeps the earlier values.
        try {
            // Identify device via id
            if (version.getLongValue("device") == 800) {
                datapath = confDatapath;
                versionMessage = version;
                deviceName = "Drive Sound";

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String getDeviceType() {
        return IDeviceType.TYPE_DRIVESOUND;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceID() {
        return "drivesound";
    }

    @Override
    public String getDeviceConfigurationPath() {
        return datapath;
    }

    @Override
    public String getDeviceConfigurationDatabasePath() {
        // Appends to the path from handleDeviceInfo without adding a separator, so a path of
        // "/conf/" gives "/conf/data/drivesoundDB/".
        return datapath + "data/drivesoundDB/";
    }

    @Override
    public String getDeviceDefinitionPath() {
        return datapath + "data/drivesound/";
    }

    @Override
    public String getModeDefaultName(int mode) {
        // Every mode gets an empty default definition name.
        return "";
    }


    @Override
    public String getFirmwareUpdateFileName() {
        return "firmware.upd";
    }

    @Override
    public String getConfigFileExtension() {
        return ".dssconf";
    }

    @Override
    public String getProfileFileExtension() {
        return ".dssprofile";
    }

    @Override
    public String getImExportDeviceName() {
        // Reuses the type constant, so import and export label this device "DriveSound".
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
        return 5;
    }

    @Override
    public boolean needFirmwareUpdateFlashSignMessage() {
        return false;
    }

    @Override
    public boolean needFirmwareUpdatePrepareUpdateMessage() {
        // The firmware update for this device includes the prepare-update message but no
        // flash-sign message.
        return true;
    }

    @Override
    public int getFirmwareUpdatePageSize() {
        return 1024;
    }
}
