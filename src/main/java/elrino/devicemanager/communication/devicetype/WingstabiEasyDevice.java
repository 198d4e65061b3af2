/*
 * Handles the same hardware ids as WingstabiDevice but claims only messages whose "options.7"
 * value is 1, and reports its own type, folders, default mode names and two mode configurations.
 * The device id and firmware file name logic is inherited unchanged.
 */
package elrino.devicemanager.communication.devicetype;

public class WingstabiEasyDevice extends WingstabiDevice {

    public WingstabiEasyDevice() {
        // Changes which messages the inherited handleDeviceInfo accepts, because it rejects any
        // "options.7" value other than 1.
        this.firmwareType = 1;
    }

    @Override
    public String getDeviceType() {
        return IDeviceType.TYPE_WINGSTABI_EASY;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceConfigurationDatabasePath() {
        return datapath + "data/wingstabi_easyDB/";
    }

    @Override
    public String getDeviceDefinitionPath() {
        return datapath + "data/wingstabi_easy/";
    }

    @Override
    public String getModeDefaultName(int mode) {
        if(mode == 1) return "init_mode_1";
        else if(mode == 2) return "init_mode_2";
        else return "";
    }

    @Override
    public String getImExportDeviceName() {
        // Import and export use the same device name as the base type and tell the two apart by
        // the "Easy " software version prefix.
        return "Wingstabi";
    }

    @Override
    public String getImExportSoftwareVersionPrefix() {
        return "Easy ";
    }

    @Override
    public int getModeConfigCount() {
        return 2;
    }
}
