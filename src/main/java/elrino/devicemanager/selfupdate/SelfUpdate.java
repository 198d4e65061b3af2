/*
 * Checks on a background thread whether a newer build of the app exists and, if so, downloads it
 * into the cache directory and opens the system package installer, reporting each outcome through
 * one SelfUpdateListener. check posts the check request through HTTPUtil, reads the reply as an
 * ini, and calls download only when the server's number is above the built version code. Both
 * requests take their fields from getAttributes, so the server sees the same application, flavor
 * and version each time. Apart from the early onProceed when self-update is built out, callbacks
 * come from the worker thread; only startActivity is posted to the UI thread.
 */
package elrino.devicemanager.selfupdate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.BuildConfig;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.HTTPUtil;
import elrino.devicemanager.util.IniFile;
import elrino.devicemanager.util.ResourceUtil;
import elrino.devicemanager.util.onlineupdate.UpdateConfigurationFile;

/**
 * Updates the app itself before the online update. Asks the first update server of
 * data/OnlineUpdate.ini with selfupdate.php (action=check, application, flavor, version) for the
 * newest version code ([selfupdate] version=N). When it is newer than BuildConfig.VERSION_CODE
 * the package is fetched (action=download) and handed to Android's installer.
 */
public final class SelfUpdate
{
    public static void check(final Activity activity, final SelfUpdateListener listener)
    {
        // With self-update built out, onProceed runs on the caller's thread before check returns.
        if (!BuildConfig.SELF_UPDATE) {
            listener.onProceed();
            return;
        }
        // network access is not allowed on the UI thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // The check and the download both post to this one URL; only the action field
                    // differs.
                    String url = new UpdateConfigurationFile(ApplicationData.dataPath + "data/").updateServerList.get(0).URL + "selfupdate.php";

                    IniFile ini = new IniFile();
                    ini.loadFromString(HTTPUtil.uploadString(url, getAttributes("check")));
                    // With the default 0, a version key missing from the section counts as not
                    // newer (0 <= any built code), so the app proceeds instead of downloading.
                    int newest = ini.getSection("selfupdate").getNumber("version", 0);
                    if (newest <= BuildConfig.VERSION_CODE) {
                        listener.onProceed();
                        return;
                    }

                    listener.onDownloadStart(ResourceUtil.getResourceString("ONLINEUPDATE_ACTION_DOWNLOAD_UPDATE"));
                    // The file name is fixed, so each download overwrites the previous package in
                    // the cache directory.
                    final File apk = new File(activity.getCacheDir(), "update.apk");
                    download(url, apk, listener);

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", apk);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(apk);
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The installer is only posted here, so onAborted below runs at once, without
                    // waiting for the user to act in the installer.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            activity.startActivity(intent);
                        }
                    });
                    // the new app replaces this one, so the data update waits for it
                    listener.onAborted(ResourceUtil.getResourceString("ONLINEUPDATE_RESULT_NEW_INSTALLER_NEEDED"));
                } catch (Exception e) {
                    ErrorLogger.print("Error while selfupdate", e);
                    listener.onAborted(ResourceUtil.getResourceString("ONLINEUPDATE_INSTALL_ERROR"));
                }
            }
        }).start();
    }

    /**
     * Both actions send the same four fields, so the download is answered for the same application
     * and flavor the check judged.
     */
    private static Vector<Pair<String, String>> getAttributes(String action)
    {
        Vector<Pair<String, String>> attr = new Vector<Pair<String, String>>();
        attr.add(new Pair<String, String>("action", action));
        attr.add(new Pair<String, String>("application", BuildConfig.APPLICATION_ID));
        attr.add(new Pair<String, String>("flavor", BuildConfig.FLAVOR));
        attr.add(new Pair<String, String>("version", Integer.toString(BuildConfig.VERSION_CODE)));
        return attr;
    }

    private static void download(String url, File target, SelfUpdateListener listener) throws Exception
    {
        // Builds the form body by hand, URL-encoding each name and value as UTF-8 and joining the
        // pairs with '&', e.g. "action=download&application=…".
        StringBuilder postData = new StringBuilder();
        for (Pair<String, String> nv : getAttributes("download")) {
            if (postData.length() != 0) postData.append('&');
            postData.append(URLEncoder.encode(nv.first, "UTF-8") + '=' + URLEncoder.encode(nv.second, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
        writer.write(postData.toString());
        writer.flush();

        // getContentLength gives -1 when the server sends no length; it is passed on unchanged,
        // which is the listener's "0 or less" case.
        int total = connection.getContentLength();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[16384];
            int done = 0;
            int n;
            // One progress report per read of up to 16384 bytes, e.g. a 40000-byte package gives
            // at least three reports, the last with done 40000.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                listener.onDownloadProgress(done, total);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
