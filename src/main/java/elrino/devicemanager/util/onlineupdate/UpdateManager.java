/*
 * Runs the online update against every configured update server. It asks each server's state.php
 * for its updater version, news timestamp and package-definition MD5, and compares them with local
 * files and the package manager's recorded timestamps. It then downloads newer package
 * definitions, package zips and news into the data directory. checkUpdatesAvailable only reports
 * whether anything is pending, while update does the work in fixed phases and reports each phase
 * to the listeners through one shared event-args object. The public cancelUpdate and updateRunning
 * flags are shared with callers, and cancellation is polled between phases and after each
 * installed package.
 */
package elrino.devicemanager.util.onlineupdate;

import android.util.Pair;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import elrino.devicemanager.Settings;
import elrino.devicemanager.util.AndroidDevice;
import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.HTTPUtil;
import elrino.devicemanager.util.IniFile;
import elrino.devicemanager.util.StringUtil;
import elrino.devicemanager.util.news.NewsManager;

public class UpdateManager {
    private final PackageManager packageManager;
    private final String datadir;
    private final UpdateConfigurationFile updateConfiguration;
    private String locale;
    /**
     * Listeners are called in list order, on the thread that runs update().
     */
    public List<UpdateManagerEventListener> listeners = new Vector<UpdateManagerEventListener>();
    /**
     * Set by a caller to stop update(). It is only checked between phases and after each package
     * install, so a download in progress still finishes. update() clears it when it starts.
     */
    public boolean cancelUpdate;
    /**
     * True while update() runs past its initial ini check; every return path and the exception
     * path set it back to false.
     */
    public boolean updateRunning;

    public String getDisplayName()
    {
        return updateConfiguration.displayName;
    }

    /**
     * The locale argument is only handed to the package manager; the server list comes from the
     * update configuration read from datadir.
     */
    public UpdateManager(String datadir, String locale) throws Exception {
        this.datadir = datadir;
        this.updateConfiguration = new UpdateConfigurationFile(datadir);
        this.packageManager = new PackageManager(datadir, locale);
        this.cancelUpdate = false;
        this.updateRunning = false;
    }

    /**
     * Checks every server in turn without stopping at the first hit, so each call makes one or
     * more requests per server. It returns true if OnlineUpdate.ini changed locally or any server
     * reports an installer, news, definition or package update. Unlike update(), it sends
     * action=check and downloads nothing.
     */
    public boolean checkUpdatesAvailable() throws IOException {
        boolean updateAvailable = checkIniFileChanged();

        for (UpdateServer server : updateConfiguration.updateServerList) {
            UpdateCheckResult result = checkUpdateAvailableOnServer(server, false);
            if (result.NewInstallerNeeded) {
                updateAvailable = true;
            }
            if (result.NewsUpdate) {
                updateAvailable = true;
            }
            if (result.PackageDefinitionUpdate) {
                updateAvailable = true;
            }
            if (result.PackageUpdate) {
                updateAvailable = true;
            }
        }
        return updateAvailable;
    }

    /**
     * Asks state.php on one server for its state and fills in the flags; the update argument only
     * changes the action sent, check or update. When the server's package-definition MD5 differs
     * from the local Packages file, it returns before looking at packages, so PackageUpdate stays
     * false until the new definitions are fetched and the check runs again.
     */
    private UpdateCheckResult checkUpdateAvailableOnServer(UpdateServer server, boolean update) throws IOException {
        UpdateCheckResult result = new UpdateCheckResult();

        result.NewInstallerNeeded = false;
        result.PackageDefinitionUpdate = false;
        result.NewsUpdate = false;

        Vector<Pair<String, String>> infoAttr = getHTTPInfoAttributes();
        infoAttr.add(new Pair<String, String>("action", update ? "update" : "check"));
        if (server.group != null && !server.group.isEmpty()) {
            infoAttr.add(new Pair<String, String>("group", server.group));
        }
        if (server.password != null && !server.password.isEmpty()) {
            infoAttr.add(new Pair<String, String>("password", server.password));
        }
        String httpResult = HTTPUtil.uploadString(server.URL + "state.php", infoAttr);

        // parse Result
        IniFile ini = new IniFile();
        ini.loadFromString(httpResult);
        IniFile.Section section = ini.getSection("updateserver");
        // A missing version reads as 0, which never exceeds UPDATER_VERSION; a server reporting 3
        // against the local 2 flags a new installer.
        int remoteVersion = section.getNumber("version", 0);

        if (Version.UPDATER_VERSION < remoteVersion) {
            result.NewInstallerNeeded = true;
        }

        // Check for news
        String nameAddition = "";
        if (server.name != null && !server.name.isEmpty()) {
            // A server named "beta" uses News.beta.deutsch.txt and Packages.beta.ini; an unnamed
            // server uses the plain News.deutsch.txt and Packages.ini.
            nameAddition = "." + server.name;
        }
        // Only the German news file's timestamp is compared, although both locales are downloaded
        // together.
        long localNewsTimestamp = NewsManager.getTimestampFromNewsFile(FileUtil.combinePath(datadir, "News" + nameAddition + ".deutsch.txt"));
        // A missing news entry defaults to -1, so news is flagged only when the server's value is
        // greater than the local file's timestamp.
        long newsTimestamp = Long.parseLong(section.getString("news", "-1"));
        if (newsTimestamp > localNewsTimestamp) {
            result.NewsUpdate = true;
        }

        // check packages.ini
        String md5Server = section.getString("packages", null);
        String md5Local = FileUtil.fileToMD5(FileUtil.combinePath(datadir, "Packages" + nameAddition + ".ini"));
        // The two MD5 strings are compared ignoring letter case.
        if (!StringUtil.compareIgnoreCase(md5Server, md5Local)) {
            // Update of package definitions are required
            result.PackageDefinitionUpdate = true;
            return result;
        }

        // Check for package updates
        Map<String, Long> packagesFromServer = getPackageListFromServer(server);
        Map<String, Long> installedPackages = packageManager.getInstalledPackageTimestamps();
        Vector<String> selectedPackages = packageManager.getSelectedPackages();

        // Only selected packages count. A selected package that the server lists but that has no
        // installed timestamp, or one whose server timestamp is newer (150 against an installed
        // 120), ends the scan with PackageUpdate set.
        for (Entry<String, Long> serverPackage : packagesFromServer.entrySet()) {
            // Nur ausgewählte pakete prüfen
            if (!selectedPackages.contains(serverPackage.getKey())) {
                continue;
            }

            if (!installedPackages.containsKey(serverPackage.getKey())) {
                result.PackageUpdate = true;
                break;
            }

            if (serverPackage.getValue() > installedPackages.get(serverPackage.getKey())) {
                result.PackageUpdate = true;
                return result;
            }
        }

        return result;
    }

    /**
     * Requests list.php without a package parameter and reads its [packages] section as a map from
     * package name to timestamp. A missing value reads as 0, and a non-numeric one makes
     * Long.parseLong throw NumberFormatException.
     */
    private Map<String, Long> getPackageListFromServer(UpdateServer server) throws IOException {
        Map<String, Long> result = new HashMap<String, Long>();
        Vector<Pair<String, String>> infoAttr = getHTTPInfoAttributes();

        if (server.group != null && !server.group.isEmpty()) {
            infoAttr.add(new Pair<String, String>("group", server.group));
        }
        if (server.password != null && !server.password.isEmpty()) {
            infoAttr.add(new Pair<String, String>("password", server.password));
        }

        String httpResult = HTTPUtil.uploadString(server.URL + "list.php", infoAttr);

        // parse ini values
        IniFile listIni = new IniFile();
        listIni.loadFromString(httpResult);
        IniFile.Section packages = listIni.getSection("packages");
        for (String packageName : packages.getValues().keySet()) {
            result.put(packageName, Long.parseLong(packages.getString(packageName, "0")));
        }

        return result;
    }

    /**
     * Compares the MD5 of the local OnlineUpdate.ini, as a long, with the value stored under that
     * file's name among the installed package timestamps. An absent entry compares as 0.
     */
    public boolean checkIniFileChanged() throws IOException
    {
        String filename = FileUtil.combinePath(datadir, Version.ONLINEUPDATE_INIFILE);
        long currentMD5 = FileUtil.fileToMD5Long(filename);

        Map<String, Long> installedPackages = packageManager.getInstalledPackageTimestamps();
        long installedMD5 = 0;
        if (installedPackages.containsKey(Version.ONLINEUPDATE_INIFILE))
        {
            installedMD5 = installedPackages.get(Version.ONLINEUPDATE_INIFILE);
        }
        return currentMD5 != installedMD5;
    }

    /**
     * Runs the phases in order: server state checks, package-definition downloads with a recheck,
     * collection and installation of package files, then news. Each phase announces itself to the
     * listeners. PACKAGES_UPDATED replaces PACKAGE_DEFINITION_UPDATED in the result, and
     * NEWS_UPDATED is only used when nothing else changed. Exceptions reach the caller after
     * updateRunning is reset.
     */
    public UpdateResult update() throws Exception {

        UpdateResult result = UpdateResult.NO_UPDATES;
        try {
            if (checkIniFileChanged())
            {
                // Stores a map holding only the new MD5 of OnlineUpdate.ini, under the key
                // checkIniFileChanged reads, and no package entries.
                Map<String, Long> installedPackages = new HashMap<String, Long>();
                String filename = FileUtil.combinePath(datadir, Version.ONLINEUPDATE_INIFILE);
                installedPackages.put(Version.ONLINEUPDATE_INIFILE, FileUtil.fileToMD5Long(filename));

                packageManager.setInstalledPackageTimestamps(installedPackages);
            }

            // One args object is reused for every event, so UpdateCount and UpdateNumber
            // accumulate across the run.
            UpdateManagerEventArgs args = new UpdateManagerEventArgs();
            Map<UpdateServer, UpdateCheckResult> checkResults = new HashMap<UpdateServer, UpdateManager.UpdateCheckResult>();
            cancelUpdate = false;
            updateRunning = true;

            packageManager.reload();

            // Start by checking against all configured update servers
            args.CurrentAction = UpdateManagerEventArgs.Action.CHECK_SERVER_STATE;
            fireUpdateStateChanged(args);
            // Any server that needs a newer installer aborts the whole update before anything is
            // downloaded.
            for (UpdateServer server : updateConfiguration.updateServerList) {
                UpdateCheckResult checkResult = checkUpdateAvailableOnServer(server, true);
                checkResults.put(server, checkResult);
                if (checkResult.NewInstallerNeeded) {
                    updateRunning = false;
                    return UpdateResult.NEW_INSTALLER_NEEDED;
                }
            }

            // check for cancel
            if (cancelUpdate) {
                updateRunning = false;
                return UpdateResult.CANCELED;
            }

            // Check for pakage definitions update
            boolean packageUpdated = false;
            // Each server with changed definitions gets its Packages file rewritten. The flag then
            // forces a reload and a fresh check of all servers, because the first check skipped
            // the package comparison for those servers.
            for (Entry<UpdateServer, UpdateCheckResult> serverEntry : checkResults.entrySet()) {
                if (serverEntry.getValue().PackageDefinitionUpdate) {
                    args.CurrentAction = UpdateManagerEventArgs.Action.UPDATE_PACKAGEDEFINITION;
                    fireUpdateStateChanged(args);
                    updatePackageDefinition(serverEntry.getKey());
                    packageUpdated = true;
                }
            }
            if (packageUpdated) {
                // reload packages and recheck availabilty of updates
                packageManager.reload();
                checkResults.clear();
                for (UpdateServer server : updateConfiguration.updateServerList) {
                    UpdateCheckResult checkResult = checkUpdateAvailableOnServer(server, true);
                    checkResults.put(server, checkResult);
                }
                result = UpdateResult.PACKAGE_DEFINITION_UPDATED;
            }

            // check for cancel
            if (cancelUpdate) {
                updateRunning = false;
                return UpdateResult.CANCELED;
            }

            // Collect package updates
            Map<String, Vector<PackageUpdate>> packages = new HashMap<String, Vector<PackageUpdate>>();
            // Only servers flagged with PackageUpdate are asked for their package list and then
            // for the file list of each needed package.
            for (Entry<UpdateServer, UpdateCheckResult> serverEntry : checkResults.entrySet()) {
                if (serverEntry.getValue().PackageUpdate) {
                    Map<String, Long> serverPackages = getPackageListFromServer(serverEntry.getKey());
                    Map<String, Long> installedPackages = packageManager.getInstalledPackageTimestamps();
                    List<String> selectedPackages = packageManager.getSelectedPackages();

                    for (Entry<String, Long> packageEntry : serverPackages.entrySet()) {
                        if (!selectedPackages.contains(packageEntry.getKey())) {
                            continue;
                        }

                        boolean installPackage = false;
                        long installedPackageTimestamp = 0;
                        // An installed package compares timestamps. A package never installed gets
                        // -1, so every file timestamp the server lists passes the filter below.
                        if (installedPackages.containsKey(packageEntry.getKey())) {
                            installedPackageTimestamp = installedPackages.get(packageEntry.getKey());
                            installPackage = packageEntry.getValue() > installedPackageTimestamp;
                        }
                        else {
                            installedPackageTimestamp = -1;
                            installPackage = true;
                        }

                        if (installPackage) {
                            // Download only the contents which are newer as the installed version
                            Vector<Long> serverPackageContent = getPackageContentFromServer(serverEntry.getKey(), packageEntry.getKey());
                            Vector<Long> packageUpdates = new Vector<Long>();

                            // With an installed timestamp of 120 and server files 90,120,150,180,
                            // only 150 and 180 are kept.
                            for (long fileTimestamp : serverPackageContent) {
                                if (fileTimestamp > installedPackageTimestamp) {
                                    packageUpdates.add(fileTimestamp);
                                }
                            }

                            // Add to package update list.
                            if (!packages.containsKey(packageEntry.getKey())) {
                                packages.put(packageEntry.getKey(), new Vector<PackageUpdate>());
                            }

                            for (long updateTimestamp : packageUpdates) {
                                PackageUpdate update = new PackageUpdate();
                                update.Server = serverEntry.getKey();
                                update.Timestamp = updateTimestamp;
                                packages.get(packageEntry.getKey()).add(update);
                            }

                            result = UpdateResult.PACKAGES_UPDATED;
                        }
                    }
                }
            }

            if (packages.size() > 0) {
                // Count the updates, then sort the package names
                for (Entry<String, Vector<PackageUpdate>> packageEntry : packages.entrySet()) {
                    // UpdateCount is the total number of zips across all packages, which listeners
                    // can pair with the running UpdateNumber.
                    args.UpdateCount += packageEntry.getValue().size();
                }

                Vector<String> packageNames = new Vector<String>();
                packageNames.addAll(packages.keySet());
                // Packages install in name order, and each package's files install in ascending
                // timestamp order, so files apply oldest first and the recorded timestamp rises
                // with each install.
                Collections.sort(packageNames, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });

                for (String packageName : packageNames) {
                    Vector<PackageUpdate> updates = packages.get(packageName);
                    Collections.sort(updates, new Comparator<PackageUpdate>() {

                        @Override
                        public int compare(PackageUpdate o1, PackageUpdate o2) {
                            return Long.compare(o1.Timestamp, o2.Timestamp);
                        }
                    });
                    for (PackageUpdate update : updates) {
                        // A cancel is honored after each file, and the files installed so far stay
                        // recorded.
                        downloadAndInstallPackage(update.Server, packageName, update.Timestamp, args);

                        // check for cancel
                        if (cancelUpdate) {
                            updateRunning = false;
                            return UpdateResult.CANCELED;
                        }
                    }
                }
            }

            // check for cancel
            if (cancelUpdate) {
                updateRunning = false;
                return UpdateResult.CANCELED;
            }

            // Update news
            for (Entry<UpdateServer, UpdateCheckResult> serverEntry : checkResults.entrySet()) {
                if (serverEntry.getValue().NewsUpdate) {
                    args.CurrentAction = UpdateManagerEventArgs.Action.DOWNLOAD_NEWS;
                    fireUpdateStateChanged(args);

                    updateNews(serverEntry.getKey(), Version.LOCALE_DEUTSCH);
                    updateNews(serverEntry.getKey(), Version.LOCALE_ENGLISH);

                    if (result == UpdateResult.NO_UPDATES) {
                        result = UpdateResult.NEWS_UPDATED;
                    }
                }
            }

            args.CurrentAction = UpdateManagerEventArgs.Action.FINISHED;
            fireUpdateStateChanged(args);
        }
        catch (Exception ex) {
            updateRunning = false;
            throw ex;
        }

        updateRunning = false;
        return result;
    }

    /**
     * Posts to package.php and stores the reply as Packages.ini or Packages.<name>.ini; an empty
     * reply leaves the existing file untouched.
     */
    private void updatePackageDefinition(UpdateServer server) throws Exception {
        String nameAddition = "";
        if (server.name != null && !server.name.isEmpty()) {
            nameAddition = "." + server.name;
        }

        Vector<Pair<String, String>> infoAttr = getHTTPInfoAttributes();
        if (server.group != null && !server.group.isEmpty()) {
            infoAttr.add(new Pair<String, String>("group", server.group));
        }
        if (server.password != null && !server.password.isEmpty()) {
            infoAttr.add(new Pair<String, String>("password", server.password));
        }

        byte[] packagesIni = HTTPUtil.postResultByteArray(server.URL + "package.php", infoAttr);

        // Packages.ini liegt nicht gepackt auf dem Server
        if (packagesIni.length > 0) {
            FileUtil.writeToFile(FileUtil.combinePath(datadir, "Packages" + nameAddition + ".ini"), packagesIni);
        }
    }

    /**
     * Asks list.php with a package parameter and reads the comma-separated files entry from the
     * section named after the package, so "120,150" gives [120, 150].
     */
    private Vector<Long> getPackageContentFromServer(UpdateServer server, String packageName) throws IOException {
        Vector<Long> files = new Vector<Long>();

        Vector<Pair<String, String>> infoAttr = getHTTPInfoAttributes();
        if (server.group != null && !server.group.isEmpty()) {
            infoAttr.add(new Pair<String, String>("group", server.group));
        }
        if (server.password != null && !server.password.isEmpty()) {
            infoAttr.add(new Pair<String, String>("password", server.password));
        }
        infoAttr.add(new Pair<String, String>("package", packageName));

        String httpResult = HTTPUtil.uploadString(server.URL + "list.php", infoAttr);

        // parse ini values
        IniFile listIni = new IniFile();
        listIni.loadFromString(httpResult);
        IniFile.Section section = listIni.getSection(packageName);
        String fileList = section.getString("files", "");
        String[] values = fileList.split(",");
        for (String timestamp : values)
        {
            // An empty files entry splits into one empty token, which is no timestamp
            if (!timestamp.isEmpty()) files.add(Long.parseLong(timestamp));
        }

        return files;
    }

    /**
     * Writes the server's news text to News[.name].<locale>.txt, the same naming the news check
     * reads for the German file.
     */
    private void updateNews(UpdateServer server, String locale) throws Exception {
        String nameAddition = "";
        if (server.name != null && !server.name.isEmpty()) {
            nameAddition = "." + server.name;
        }
        final Vector<Pair<String, String>> infoAttr = getHTTPInfoAttributes();
        infoAttr.add(new Pair<String, String>("lang", locale));

        if (server.group != null && !server.group.isEmpty()) {
            infoAttr.add(new Pair<String, String>("group", server.group));
        }
        if (server.password != null && !server.password.isEmpty()) {
            infoAttr.add(new Pair<String, String>("password", server.password));
        }

        String newsText = HTTPUtil.uploadString(server.URL + "news.php", infoAttr);

        FileUtil.writeToFile(FileUtil.combinePath(datadir, "News" + nameAddition + "." + locale + ".txt"), newsText);
    }

    /**
     * Downloads one zip named <package>/<package>_<version>.zip, such as maps/maps_150.zip, and
     * reports the download and the install to listeners, using the package's display name when its
     * definition is known. It unpacks the zip into datadir and only then records version as the
     * installed timestamp and appends +<package>_<version> to the package log. An exception from
     * the download or the unpacking skips the recording.
     */
    private void downloadAndInstallPackage(UpdateServer server, String packageName, long version, UpdateManagerEventArgs args) throws Exception {
        Vector<Pair<String, String>> infoAttr = getHTTPInfoAttributes();
        infoAttr.add(new Pair<String, String>("file", packageName + "/" + packageName + "_" + version + ".zip"));

        if (server.group != null && !server.group.isEmpty()) {
            infoAttr.add(new Pair<String, String>("group", server.group));
        }
        if (server.password != null && !server.password.isEmpty()) {
            infoAttr.add(new Pair<String, String>("password", server.password));
        }

        args.CurrentAction = UpdateManagerEventArgs.Action.DOWNLOAD_UPDATE;
        args.UpdateNumber++;
        if (packageManager.getPackagesByPackageName().containsKey(packageName)) {
            args.PackageName = packageManager.getPackagesByPackageName().get(packageName).name;
        }
        else {
            args.PackageName = packageName;
        }
        args.UpdateTimestamp = version;
        fireUpdateStateChanged(args);
        byte[] zip = HTTPUtil.postResultByteArray(server.URL + "download.php", infoAttr);

        args.CurrentAction = UpdateManagerEventArgs.Action.INSTALL_UPDATE;
        fireUpdateStateChanged(args);
        ZipInstaller.install(zip, datadir);

        Map<String, Long> installedPackages = packageManager.getInstalledPackageTimestamps();
        installedPackages.put(packageName, version);
        packageManager.setInstalledPackageTimestamps(installedPackages);
        FileUtil.appendTextToFile(FileUtil.combinePath(datadir, Version.PACKAGE_LOGFILE), "+" + packageName + "_" + version);
    }

    /**
     * Builds a new list on each call with the client OS, hardware name, device name and sync
     * username, so callers can append their request-specific pairs without affecting each other.
     */
    private Vector<Pair<String, String>> getHTTPInfoAttributes() {
        Vector<Pair<String, String>> infoAttr = new Vector<Pair<String, String>>();
        infoAttr.add(new Pair<String, String>("client_os", "Android"));
        infoAttr.add(new Pair<String, String>("client_type", AndroidDevice.getDeviceHardwareName()));
        infoAttr.add(new Pair<String, String>("client_name", AndroidDevice.getDeviceName()));

        infoAttr.add(new Pair<String, String>("username", Settings.getInstance().getString("SYNC_USERNAME", "")));

        return infoAttr;
    }

    private void fireUpdateStateChanged(UpdateManagerEventArgs args) {
        for (UpdateManagerEventListener listener : this.listeners) {
            listener.onUpdateManagerEvent(this, args);
        }
    }

    /**
     * Per-server outcome of checkUpdateAvailableOnServer; each flag drives one phase of update().
     */
    private static class UpdateCheckResult {
        public boolean NewsUpdate;
        public boolean PackageUpdate;
        public boolean PackageDefinitionUpdate;
        public boolean NewInstallerNeeded;
    }

    /**
     * One zip to install: the server offering it and its file timestamp, which is also the version
     * recorded after the install.
     */
    private static class PackageUpdate {
        public UpdateServer Server;
        public long Timestamp;
    }
}
