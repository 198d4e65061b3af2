/*
 * Data for one installable package: display name, device name, package id, uninstall job text, and
 * a default-install flag that is null when the definition left it unspecified.
 */
package elrino.devicemanager.util.onlineupdate;

public class PackageDefinition
{
	public String name;
	public String deviceName;
	public String packageName;
	public String uninstall;
	public Boolean installDefault;

	public PackageDefinition() {

	}

	public PackageDefinition(PackageDefinition other) {
		this.name = other.name;
		this.packageName = other.packageName;
		this.deviceName = other.deviceName;
		this.installDefault = other.installDefault;
		this.uninstall = other.uninstall;
	}
}
