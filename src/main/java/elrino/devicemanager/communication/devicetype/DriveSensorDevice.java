/*
 * Describes the Drive Sensor device type. handleDeviceInfo accepts only a "device" value of 600,
 * then stores the data path and version message and sets a fixed name. The other methods report no
 * daisy chain, register, mode, DigiLED, device text or sound dictionary support. They return fixed
 * firmware and file settings, plus paths under the data path.
 */
package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

/**
 * Drive Sensor device
 *
 */
public class DriveSensorDevice implements IDeviceType
{
	private String datapath;
	private String deviceName;
	@SuppressWarnings("unused")
	private GenericMessage versionMessage;

	@Override
	public boolean handleDeviceInfo(String datapath, GenericMessage versionMessage, DeviceManager.DeviceMode deviceMode)
	{
		try
		{
			// Any exception while reading the device value is printed and the type reports no
			// match, so DeviceFinder goes on to the next type.
			if (versionMessage.getLongValue("device") == 600)
			{
				this.datapath = datapath;
				this.versionMessage = versionMessage;
				this.deviceName = "Drive Sensor";
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public String getDeviceType()
	{	
		return IDeviceType.TYPE_DRIVESENSOR;
	}

	@Override
	public String getDeviceName()
	{
		return deviceName;
	}

	@Override
	public String getDeviceID()
	{
		return "drivesensor";
	}

	@Override
	public String getDeviceConfigurationPath()
	{
		return datapath;
	}
	
	@Override
	public String getDeviceConfigurationDatabasePath()
	{	
		// datapath is joined without a separator and is set only after a match, so these paths
		// mean something only once handleDeviceInfo has returned true.
		return datapath + "data/drivesensorDB/";
	}

	@Override
	public String getDeviceDefinitionPath()
	{
		return datapath + "data/drivesensor/";
	}

	@Override
	public boolean isDaisyChainSupported()
	{
		return false;
	}

	@Override
	public boolean isDeviceRegisterSupported()
	{
		return false;
	}

	@Override
	public String getModeDefaultName(int modeIndex)
	{
		return "";
	}

	@Override
	public int getModeConfigCount()
	{	
		return 0;
	}

	@Override
	public boolean isDigiledSupported()
	{
		return false;
	}

	@Override
	public int getDigiledProfileCount()
	{
		return 0;
	}

	@Override
	public String getFirmwareUpdateFileName()
	{
		return "firmware.upd";
	}

	@Override
	public int getFirmwareUpdatePageSize()
	{
		return 1024;
	}

	@Override
	public boolean needFirmwareUpdateFlashSignMessage()
	{
		return false;
	}

	@Override
	public boolean needFirmwareUpdatePrepareUpdateMessage()
	{
		return false;
	}

	@Override
	public boolean isDeviceTextSupported()
	{
		return false;
	}

	@Override
	public String getConfigFileExtension()
	{
		return ".dsconf";
	}

	@Override
	public String getProfileFileExtension()
	{
		return ".dsprofile";
	}

	@Override
	public String getImExportDeviceName()
	{
		return this.getDeviceType();
	}

	@Override
	public String getImExportSoftwareVersionPrefix()
	{
		return "";
	}

	@Override
	public int getSoundDictionaryCount()
	{
		return 0;
	}
}
