/*
 * Parses a package definition file into two indexes of PackageDefinition, one by package name and
 * one by device name, and merges such files. load reads definition lines and uninstall sections in
 * a single pass. merge folds another parsed file into this one.
 */
package elrino.devicemanager.util.onlineupdate;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

public class PackageDefinitionFile
{
	/**
	 * Both maps hold the same PackageDefinition objects, so a change made through one is seen
	 * through the other.
	 */
	public HashMap<String, PackageDefinition> packagesByPackageName;
	public HashMap<String, PackageDefinition> packagesByDeviceName;

	public PackageDefinitionFile() {
		packagesByPackageName = new HashMap<String, PackageDefinition>();
		packagesByDeviceName = new HashMap<String, PackageDefinition>();
	}

	public void load(String filename, String selectedLanguage) throws Exception {
		/*
Lines of the form "device:package:installDefault:name" define packages; they are
skipped before the first section and inside a section named after a language other than
the selected one. Lines inside a "[package name]" section form the uninstall job of that package.
*/

		BufferedReader reader = new BufferedReader(new FileReader(filename));
		String line;
		PackageDefinition currentPackage = null;
		// True at the start, so definitions before the first section header are skipped.
		boolean ignore = true;

		for (;;) {
			line = reader.readLine();
			if (line == null)
				break;
			line = line.trim();

			if (line.startsWith("[package ")) {
				String packageName = line.substring(9).trim();
				// Drops the closing bracket, so "[package foo]" yields "foo". The package must
				// already be defined earlier in this file, or load fails.
				packageName = packageName.substring(0, packageName.length() - 1);
				if (!packagesByPackageName.containsKey(packageName))
					throw new Exception("The package " + packageName + " does not exist!");
				currentPackage = packagesByPackageName.get(packageName);
				// currentPackage is not reset by later headers, so every following line that is
				// read is appended to this package's uninstall text.
				ignore = false;
			} else if (line.startsWith("[")) {
				String section = line.substring(1, line.length() - 1);
				// Only a section named after one of the two known locales, other than the selected
				// one, is skipped. Any other section name is read.
				ignore = !section.equalsIgnoreCase(selectedLanguage)
						&& (section.equalsIgnoreCase(Version.LOCALE_DEUTSCH) || section.equalsIgnoreCase(Version.LOCALE_ENGLISH));
			} else if (!line.isEmpty() && !ignore) {
				if (currentPackage == null) {
					String[] fields = line.split(":");
					// String.split drops trailing empty fields, so "dev:pkg:true:" has three
					// fields and is ignored like any line without exactly four.
					if (fields.length == 4) {
						PackageDefinition p = new PackageDefinition();
						p.deviceName = fields[0];
						p.packageName = fields[1];
						p.name = fields[3];
						// Any value other than true or false leaves installDefault null.
						if (fields[2].equalsIgnoreCase("true"))
							p.installDefault = true;
						else if (fields[2].equalsIgnoreCase("false"))
							p.installDefault = false;
						// A later definition with the same package or device name replaces the
						// earlier one.
						packagesByPackageName.put(p.packageName, p);
						if (!p.deviceName.isEmpty())
							packagesByDeviceName.put(p.deviceName, p);
					}
				} else {
					if (currentPackage.uninstall == null || currentPackage.uninstall.isEmpty())
						currentPackage.uninstall = "";
					else
						currentPackage.uninstall += "\n";
					currentPackage.uninstall += line;
				}
			}
		}
		reader.close();
	}

	public void merge(PackageDefinitionFile other) {
		for (PackageDefinition pkg : other.packagesByPackageName.values()) {
			if (this.packagesByPackageName.containsKey(pkg.packageName)) {
				PackageDefinition p = this.packagesByPackageName.get(pkg.packageName);
				// The other file's flag wins even when it is null, and its uninstall lines are
				// appended after this package's.
				p.installDefault = pkg.installDefault;
				p.uninstall += "\n" + pkg.uninstall;
			} else {
				PackageDefinition p = new PackageDefinition(pkg);
				this.packagesByPackageName.put(p.packageName, p);
				if (p.deviceName != null && !p.deviceName.isEmpty())
					this.packagesByDeviceName.put(p.deviceName, p);
			}
		}
	}
}
