package elrino.devicemanager.communication.devicetype;

/**
 * Messages which have to be written to the connection
 */
public enum DeviceCommandType
{
	GET_VERSION,
	GET_CONFIG,
	SET_CONFIG,
	SAVE_CONFIG,
	GET_MODE,
	SET_MODE,
	SAVE_MODE,
	GET_STATUS,
	GET_DEVICE_MODE,
	GET_ERROR_LOG,
	GET_DEVICE_INFO,
	SET_DEVICE_INFO,
	GET_DIGILED_CONFIG,
	SET_DIGILED_CONFIG,
	GET_SOUND_DICTIONARY,
}
