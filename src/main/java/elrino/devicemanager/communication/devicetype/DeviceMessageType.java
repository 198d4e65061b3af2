package elrino.devicemanager.communication.devicetype;

/**
 * Messages which have to be read from the connection
 */
public enum DeviceMessageType
{
	BOOTLOADER_VERSION,
	SYSTEM_CONFIGURATION,
	MODE_CONFIGURATION,
	MODE_CONFIGURATION_QUERY,
	MODE_CONFIGURATION_DATA,
	STATUS,
	BOOTLOADER_DEVICE_MODE,
	ERROR_LOG,
	DEVICE_INFO,
	DIGILED_CONFIG,
	SOUND_DICTIONARY,
}
