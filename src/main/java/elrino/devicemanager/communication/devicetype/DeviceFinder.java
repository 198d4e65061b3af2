package elrino.devicemanager.communication.devicetype;

import java.util.Vector;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.GenericMessage;

/**
 * This class helps to find required device type
 *
 */
public class DeviceFinder
{
	/**
	 * Tries to find device from configuration data. If successfull it returns the device, otherwise null is returned.
	 * @param configurationPath - folder where the configuration is available from
	 * @param versionMessage - version information which has been read from device
	 * @param deviceMode - current device mode
	 * @return - found device or null
	 */
	public static IDeviceType findDevice(String configurationPath, GenericMessage versionMessage, DeviceManager.DeviceMode deviceMode)
	{
		Vector<IDeviceType> deviceTypes = new Vector<IDeviceType>();
		deviceTypes.add(new DriveAssistantDevice());
		deviceTypes.add(new DriveIlluminationDevice());
		deviceTypes.add(new DriveSoundDevice());
		deviceTypes.add(new DriveSensorDevice());
		deviceTypes.add(new WingstabiDevice());
		deviceTypes.add(new WingstabiEasyDevice());
		deviceTypes.add(new KolbentankDevice());
		deviceTypes.add(new R3XDevice());

		// handle all device types
		for (IDeviceType deviceType : deviceTypes)
		{
			if (deviceType.handleDeviceInfo(configurationPath, versionMessage, deviceMode))
			{
				return deviceType;
			}
		}
		return null;
	}
}
