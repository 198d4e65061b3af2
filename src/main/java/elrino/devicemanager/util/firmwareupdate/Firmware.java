/*
 * Plain holder for one firmware entry listed by FirmwareManager.
 */
package elrino.devicemanager.util.firmwareupdate;

public class Firmware
{
	public String name;
	public String version;
	public String changelog;
	public String directory;
}
