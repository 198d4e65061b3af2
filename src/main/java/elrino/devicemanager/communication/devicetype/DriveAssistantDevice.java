/*
 * Describes the Drive Assistant device type. handleDeviceInfo accepts a version message whose
 * "device" value is 200 or 201 and stores the data path and the message. The other methods then
 * report fixed capabilities and file names, plus paths built from that data path. The stored
 * version message also decides whether device text is supported, by firmware version.
 */
package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

/**
 * Drive Assistant
 *
 */
public class DriveAssistantDevice implements IDeviceType
{
	private String datapath;
	private String deviceName;

	private GenericMessage versionMessage;

	@Override
	public boolean handleDeviceInfo(String datapath, GenericMessage versionMessage, DeviceManager.DeviceMode deviceMode)
	{
		try
		{
			// Device 200 is named "Drive Assistant" and 201 "Drive Assistant 303"; any exception
			// while reading the value is printed and counts as no match.
			if (versionMessage.getLongValue("device") == 200 || versionMessage.getLongValue("device") == 201)
			{
				this.datapath = datapath;
				this.versionMessage = versionMessage;
				// Adds a servochannels value of 2 to the version message passed in, so later
				// readers of that same message object see it.
				versionMessage.addAdditionalValue("servochannels", 2L);
				if (versionMessage.getLongValue("device") == 200)
				{
					this.deviceName = "Drive Assistant";
				}
				if (versionMessage.getLongValue("device") == 201)
				{
					this.deviceName = "Drive Assistant 303";
				}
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
		return IDeviceType.TYPE_DRIVEASSISTANT;
	}

	@Override
	public String getDeviceName()
	{
		return deviceName;
	}

	@Override
	public String getDeviceID()
	{
		return "driveassistant";
	}

	@Override
	public String getDeviceConfigurationPath()
	{
		return datapath;
	}

	@Override
	public String getDeviceConfigurationDatabasePath()
	{	
		// Paths are joined without a separator, so datapath must end with one, e.g. "/x/" gives
		// "/x/data/driveassistantDB/".
		return datapath + "data/driveassistantDB/";
	}

	@Override
	public String getDeviceDefinitionPath()
	{
		return datapath + "data/driveassistant/";
	}
	
	@Override
	public boolean isDaisyChainSupported()
	{
		return true;
	}

	@Override
	public boolean isDeviceRegisterSupported()
	{
		return true;
	}

	@Override
	public String getModeDefaultName(int modeIndex)
	{
		// Only indices 1 to 4 have names; 0 or any other index gives an empty string.
		if (modeIndex == 1) return "init_nogyro";
		else if (modeIndex == 2) return "init_dampening1";
		else if (modeIndex == 3) return "init_dampening2";
		else if (modeIndex == 4) return "init_headinghold";
		else return "";
	}

	@Override
	public int getModeConfigCount()
	{	
		return 3;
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
		try
		{
			// True from firmware 1.9 on: 1.8 gives false, while 1.9 and 2.0 give true; if no
			// version message was stored, the exception leads to false.
			return versionMessage.getLongValue("major") > 1 || (versionMessage.getLongValue("major") == 1 && versionMessage.getLongValue("minor") >= 9);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getConfigFileExtension()
	{
		return ".daconf";
	}

	@Override
	public String getProfileFileExtension()
	{
		return ".daprofile";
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
