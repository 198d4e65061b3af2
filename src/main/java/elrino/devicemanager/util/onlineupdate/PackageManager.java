/*
 * Combines package definitions, the user's package selection and installed-package state, all kept
 * as files in the app directory. reload builds the definitions from the main package file plus one
 * extra file per additional update server, then loads the selection file. The constructor calls
 * reload, so definitions are ready at once. Selection and timestamps go through IniFile, and
 * uninstall runs a package's delete job and records the removal in both the state file and the
 * log.
 */
package elrino.devicemanager.util.onlineupdate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.IniFile;

public class PackageManager
{
	/**
	 * Replaced on every reload, so maps obtained earlier through the getters keep the old
	 * definitions.
	 */
	private PackageDefinitionFile packages;
	private final String appDir;
	private IniFile selection;
	private final String locale;

	public PackageManager(String appDir, String locale) throws Exception {
		super();
		this.appDir = appDir;
		this.locale = locale;
		reload();
	}

	public void reload() throws Exception {
		// load packages from "Packages.ini" and merge those of the additional update servers
		UpdateConfigurationFile cfg = new UpdateConfigurationFile(appDir);
		packages = new PackageDefinitionFile();
		String file = FileUtil.combinePath(appDir, Version.PACKAGE_INIFILE);
		if (FileUtil.exists(file)) {
			packages.load(file, locale);
		}
		for (int i = 1; i < cfg.updateServerList.size(); i++) {
			// The "*" in the file name pattern is replaced by the name of each server from index 1
			// on.
			file = FileUtil.combinePath(appDir, Version.PACKAGE_ADDITIONAL_INIFILE.replace("*", cfg.updateServerList.get(i).name));
			if (FileUtil.exists(file)) {
				PackageDefinitionFile additionalPackages = new PackageDefinitionFile();
				additionalPackages.load(file, locale);
				packages.merge(additionalPackages);
			}
		}

		selection = new IniFile();
		if (FileUtil.exists(FileUtil.combinePath(appDir, Version.PACKAGE_SELECTIONFILE)))
			selection.load(FileUtil.combinePath(appDir, Version.PACKAGE_SELECTIONFILE));
	}

	/**
	 * Explicit entries in the "packages" section come first. Packages not mentioned there are
	 * added as selected when their installDefault is null or true. For example, a package with
	 * installDefault false and no entry is absent from the result, so getSelectedPackages does not
	 * return it.
	 */
	public Map<String, Boolean> getPackageSelection() {
		HashMap<String, Boolean> result = new HashMap<String, Boolean>();
		IniFile.Section section = selection.getSection("packages");
		if (section != null) {
			for (String pkgName : section.getValues().keySet()) {
				if (section.getBool(pkgName, false))
					result.put(pkgName, true);
				else
					result.put(pkgName, false);
			}
		}
		for (PackageDefinition pkg : packages.packagesByPackageName.values()) {
			if (pkg.installDefault == null && !result.containsKey(pkg.packageName)) {
				result.put(pkg.packageName, true);
			} if (pkg.installDefault != null && pkg.installDefault == true && !result.containsKey(pkg.packageName)) {
				result.put(pkg.packageName, true);
			}
		}
		return result;
	}

	public void setPackageSelection(Map<String, Boolean> selection) throws IOException {
		IniFile.Section section = this.selection.getSection("packages");
		if (section != null)
			section.clear();
		else
			section = this.selection.addSection("packages");
		// Replaces the whole section, so packages missing from the map lose their explicit choice
		// and fall back to their default.
		for (String pkgName : selection.keySet()) {
			section.setBool(pkgName, selection.get(pkgName));
		}
		this.selection.save(FileUtil.combinePath(appDir, Version.PACKAGE_SELECTIONFILE));
	}

	/**
	 * Marks one package as selected and keeps all other entries before saving.
	 */
	public void addPackageSelection(String packageName) throws IOException {
		IniFile.Section section = this.selection.getSection("packages");
		if (section == null)
			section = this.selection.addSection("packages");
		section.setBool(packageName, true);
		this.selection.save(FileUtil.combinePath(appDir, Version.PACKAGE_SELECTIONFILE));
	}

	public Vector<String> getSelectedPackages() {
		Vector<String> result = new Vector<String>();
		for (Entry<String, Boolean> pkg : getPackageSelection().entrySet()) {
			if (pkg.getValue())
				result.add(pkg.getKey());
		}
		return result;
	}

	public Map<String, Long> getInstalledPackageTimestamps() throws IOException {
		Map<String, Long> result = new HashMap<String, Long>();
		String file = FileUtil.combinePath(appDir, Version.PACKAGE_STATEFILE);
		if (FileUtil.exists(file)) {
			IniFile packageState = new IniFile();
			packageState.load(file);
			if (packageState.containsSection("package_timestamp")) {
				IniFile.Section section = packageState.getSection("package_timestamp");
				for (Entry<String, String> entry : section.getValues().entrySet()) {
					// A non-numeric value makes Long.parseLong throw NumberFormatException.
					result.put(entry.getKey(), Long.parseLong(entry.getValue()));
				}
			}
		}
		return result;
	}

	public void setInstalledPackageTimestamps(Map<String, Long> timestamps) throws IOException {
		// Built from a fresh IniFile, so the state file afterwards holds only the
		// package_timestamp section.
		IniFile packageState = new IniFile();
		IniFile.Section section = packageState.addSection("package_timestamp");
		for (Entry<String, Long> entry : timestamps.entrySet()) {
			section.setString(entry.getKey(), entry.getValue().toString());
		}
		packageState.save(FileUtil.combinePath(appDir, Version.PACKAGE_STATEFILE));
	}

	public void uninstall(String packageName) throws Exception {
		// A package without a definition still has its timestamp removed and a log line written.
		if (getPackagesByPackageName().containsKey(packageName)) {
			PackageDefinition pkg = getPackagesByPackageName().get(packageName);
			if (pkg.uninstall != null && !pkg.uninstall.isEmpty()) {
				DeleteJob.doDeleteJob(pkg.uninstall, appDir);
			}
		}
		Map<String, Long> timestamps = getInstalledPackageTimestamps();
		timestamps.remove(packageName);
		setInstalledPackageTimestamps(timestamps);
		// The log line is "-" plus the name, "_" and a local time in yyyyMMddHHmmss form, so
		// package "foo" gives "-foo_" followed by 14 digits.
		String line = "-" + packageName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		FileUtil.appendTextToFile(FileUtil.combinePath(appDir, Version.PACKAGE_LOGFILE), line);
	}

	public Map<String, PackageDefinition> getPackagesByPackageName() {
		// Returns the live map, not a copy. Changes made to it affect this manager until the next
		// reload.
		return packages.packagesByPackageName;
	}

	public Map<String, PackageDefinition> getPackagesByDeviceName() {
		return packages.packagesByDeviceName;
	}

}
