/*
 * Describes the Drive Illumination device type, which has a MAXI and a mini variant.
 * handleDeviceInfo picks the variant from the "device" value. The maxi flag it sets then selects
 * DigiLED support, the firmware file and the page size. The stored version message decides how
 * many mode configs exist.
 */
package elrino.devicemanager.communication.devicetype;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

/**
 * Drive Illumination device
 *
 */
public class DriveIlluminationDevice implements IDeviceType
{
	private String datapath;
	private String deviceName;
	private GenericMessage versionMessage;
	private boolean maxi;
	private int digiLEDProfileCount;

	@Override
	public boolean handleDeviceInfo(String datapath, GenericMessage versionMessage, DeviceManager.DeviceMode deviceMode)
	{
		try
		{
			// Name and variant are reset on every call, so an empty name after both checks means
			// no match: 400 gives MAXI, 401 gives mini, and anything else returns false.
			deviceName = "";
			maxi = false;
			if (versionMessage.getLongValue("device") == 400)
			{
				deviceName = "Drive Illumination MAXI";
				maxi = true;
			}
			if (versionMessage.getLongValue("device") == 401)
			{
				deviceName = "Drive Illumination mini";
				maxi = false;
			}
			// Set on every call, whether or not the device matched.
			digiLEDProfileCount = 10;

			if (!deviceName.isEmpty())
			{
				this.datapath = datapath;
				this.versionMessage = versionMessage;
				// Adds a digiled value of 0 to the version message for both variants, while
				// isDigiledSupported depends on maxi alone.
				versionMessage.addAdditionalValue("digiled", 0L); // enable digiled
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public String getDeviceType()
	{	
		return IDeviceType.TYPE_DRIVEILLUMINATION;
	}

	@Override
	public String getDeviceName()
	{
		return deviceName;
	}

	@Override
	public String getDeviceID()
	{
		return "driveillumination";
	}

	@Override
	public String getDeviceConfigurationPath()
	{
		return datapath;
	}

	@Override
	public String getDeviceConfigurationDatabasePath()
	{	
		return datapath + "data/driveilluminationDB/";
	}

	@Override
	public String getDeviceDefinitionPath()
	{
		return datapath + "data/driveillumination/";
	}

	@Override
	public boolean isDaisyChainSupported()
	{
		return false;
	}

	@Override
	public boolean isDeviceRegisterSupported()
	{
		return true;
	}

	@Override
	public String getModeDefaultName(int modeIndex)
	{
		return "";
	}

	@Override
	public int getModeConfigCount()
	{
		try
		{
			// return 0 for older Firmware devices (before 1.7)
			long major = versionMessage.getLongValue("major");
			// Four mode configs from firmware 1.7 on, e.g. 1.6 gives 0 and 1.7 or 2.0 give 4; any
			// exception, including no stored message, also gives 0.
			if (major > 1 || (major == 1 && versionMessage.getLongValue("minor") >= 7))
			{
				return 4;
			}
		}
		catch(Exception e) { }
		return 0;
	}

	@Override
	public boolean isDigiledSupported()
	{
		return maxi;
	}

	@Override
	public int getDigiledProfileCount()
	{
		return digiLEDProfileCount;
	}

	@Override
	public String getFirmwareUpdateFileName()
	{
		// The file name and the page size both follow the variant recorded by the last
		// handleDeviceInfo call.
		return maxi ? "firmware_maxi.upd" :  "firmware_mini.upd";
	}

	@Override
	public int getFirmwareUpdatePageSize()
	{
		return maxi ? 1024 : 2028;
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
		return ".diconf";
	}

	@Override
	public String getProfileFileExtension()
	{
		return "";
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
