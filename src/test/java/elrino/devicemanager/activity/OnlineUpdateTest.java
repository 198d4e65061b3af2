/*
 * Tests the online update screen and the screens around it: package manager, news and
 * update-server info. One test also covers the developer prefetch run during a connect. Most tests
 * write an OnlineUpdate.ini into the app's data folder that names an UpdateServerStandIn, or a
 * port with nothing listening. They open a screen with Robolectric and use AppStart.idleUntil to
 * wait for a resource text or a view state. Then they check the files the screens leave in the
 * data folder, such as Packages.state, Packages.log and Packages.selection. The prefetch test
 * borrows a ConnectTest instance for its connect helpers and its teardown.
 */
package elrino.devicemanager.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.main.ConnectTest;
import elrino.devicemanager.ui.dialog.QueryDialog;
import elrino.devicemanager.util.ResourceUtil;
import stubs.updateserver.UpdateServerStandIn;

/**
 * Online update, self-update, package manager, news, update-server info and the developer prefetch,
 * run through the app's screens and managers against the update-server stand-in (the prefetch
 * through a connect to the device stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The app's data folder under the temp root. Tests seed it with ini and news files and read
     * the results back from it.
     */
    private File data;
    private UpdateServerStandIn server;
    /**
     * Used as a helper object, not run as a test; its tearDown is called after every test here.
     */
    private final ConnectTest connect = new ConnectTest();

    @Before
    public void setUp() {
        AppStart.initApp(tmp.getRoot());
        data = new File(tmp.getRoot(), "data");
        data.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // server is null when a test never starts one, and the prefetch test sets it back to null
        // after stopping it itself.
        if (server != null) server.stop();
        connect.tearDown();
    }

    private void startServer(File folder, File definitions) throws Exception {
        // Port 0 lets the server pick a free port, so the ini can only be written after start
        // returns it.
        server = UpdateServerStandIn.start(folder, definitions, 0);
        write("data/OnlineUpdate.ini", "[global]\ndisplayname=Stand-in\nupdateurl=http://127.0.0.1:" + server.port() + "/\n");
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the online update as the package manager does and waits for the given end text. */
    private Activity runUpdate(Supplier<String> endText) throws Exception {
        // The AUTOSTART extra makes the activity begin the update by itself, the same extra the
        // package manager sets.
        Activity a = Robolectric.buildActivity(OnlineUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnlineUpdateActivity.class).putExtra("AUTOSTART", true)).setup().get();
        TextView action = a.findViewById(R.id.lblCurrentAction);
        // The end text comes from a Supplier, so it is recomputed on each check, for example as
        // Packages.log grows.
        AppStart.idleUntil(() -> action.getText().toString().equals(endText.get()));
        return a;
    }

    /** The result text, #COUNT# being the number of packages installed so far. */
    private Supplier<String> result(String name) {
        return () -> {
            // Counts the lines starting with "+" in Packages.log on each call. A log holding
            // "+a_…" and "-b_…" gives 1, which replaces #COUNT# in the resource text.
            long count = 0;
            try {
                count = Files.readAllLines(new File(data, "Packages.log").toPath()).stream().filter(l -> l.startsWith("+")).count();
            } catch (IOException e) {
                // none installed yet
            }
            return ResourceUtil.getResourceString("ONLINEUPDATE_RESULT_" + name).replaceAll("#COUNT#", Long.toString(count));
        };
    }

    private static Supplier<String> text(String name) {
        return () -> ResourceUtil.getResourceString(name);
    }

    /** Only onAborted enables Start again, right after its text. */
    private static void assertStartEnabled(Activity a) throws InterruptedException {
        // The method reference is re-evaluated on each check until the button becomes enabled.
        AppStart.idleUntil(a.findViewById(R.id.btnStartUpdate)::isEnabled);
    }

    @Test
    public void updateInstallsDefaultPackagesAndNewsThenFindsNothingNew() throws Exception {
        // The stub web folder and the definitions folder are served as they stand, so the expected
        // files come straight from them.
        File www = new File("stubs/updateserver/www");
        File definitions = new File("stubs/definitions");
        startServer(www, definitions);

        runUpdate(result("PACKAGES_UPDATED"));

        String packagesIni = read(new File(www, "Packages.ini"));
        // The package list on the server is copied unchanged into the data folder.
        assertEquals(packagesIni, read(new File(data, "Packages.ini")));
        for (File pkg : definitions.listFiles(File::isDirectory)) {
            // A package counts as selected when its list line carries ":name:true:". Every file of
            // a selected package must be installed byte for byte, and every file of any other
            // package must be absent.
            boolean selected = packagesIni.contains(":" + pkg.getName() + ":true:");
            try (Stream<Path> files = Files.walk(pkg.toPath())) {
                for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Maps definitions/<package>/… to the same relative path under the data
                    // folder.
                    File installed = new File(data, definitions.toPath().relativize(f).toString());
                    assertEquals(installed.getPath(), selected, installed.exists());
                    if (selected) assertArrayEquals(Files.readAllBytes(f), Files.readAllBytes(installed.toPath()));
                }
            }
        }
        assertEquals(read(new File(www, "News.english.txt")), read(new File(data, "News.english.txt")));
        assertEquals(read(new File(www, "News.deutsch.txt")), read(new File(data, "News.deutsch.txt")));

        // A second run against the unchanged server installs nothing and reports that there are no
        // updates.
        runUpdate(result("NO_UPDATES"));
    }

    @Test
    public void serverDownGivesErrorTextAndStartAgain() throws Exception {
        int port;
        // Reserves a free port and closes it again, so the update URL points at a port that had
        // nothing listening at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        write("data/OnlineUpdate.ini", "[global]\nupdateurl=http://127.0.0.1:" + port + "/\n");

        assertStartEnabled(runUpdate(text("ONLINEUPDATE_INSTALL_ERROR")));
        // A failed update leaves no Packages.state behind.
        assertFalse(new File(data, "Packages.state").exists());
    }

    @Test
    public void selfUpdateProceedsWhenCurrentAndInstallsNewer() throws Exception {
        File folder = tmp.newFolder("server");
        startServer(folder, tmp.newFolder("definitions"));
        // With only 4.apk on the server, the run goes on to the data update and starts no other
        // activity.
        write("server/app/4.apk", "version 4");

        Activity a = runUpdate(result("NO_UPDATES"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // a newer app is installed instead of the data update
        write("server/app/5.apk", "version 5");
        // Removed so that the check at the end shows that the run offering 5.apk did no data
        // update.
        assertTrue(new File(data, "Packages.state").delete());
        a = runUpdate(text("ONLINEUPDATE_RESULT_NEW_INSTALLER_NEEDED"));
        // The newer apk is handed to the system installer by an ACTION_VIEW intent, after being
        // copied into the cache as update.apk.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("version 5", read(new File(a.getCacheDir(), "update.apk")));
        assertEquals("  9", ((TextView) a.findViewById(R.id.lblTotal)).getText().toString());
        assertStartEnabled(a);
        assertFalse(new File(data, "Packages.state").exists());
    }

    @Test
    public void packageManagerUninstallsDeselectedAndUpdatesNewlySelected() throws Exception {
        // Base is mandatory, Alpha is selected and Beta is not; the [package a] section gives a an
        // uninstall job.
        write("data/Packages.ini", "[list]\n:base:mandatory:Base\nA:a:true:Alpha\nB:b:false:Beta\n[package a]\nD a\n");
        write("data/Packages.state", "[package_timestamp]\na=202401011000\nbase=202401011000\n");
        // A file of the installed package a, so that its removal can be seen.
        write("data/a/1.0.0/messages.xml", "<messages/>");

        PackageManagerActivity a = Robolectric.buildActivity(PackageManagerActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.rootLayout);
        assertEquals(3, list.getChildCount());
        CheckBox base = (CheckBox) list.getChildAt(0), alpha = (CheckBox) list.getChildAt(1), beta = (CheckBox) list.getChildAt(2);
        assertEquals("Base", base.getText().toString());
        // The mandatory package is shown checked and cannot be unchecked.
        assertTrue(base.isChecked() && !base.isEnabled());
        assertTrue(alpha.isChecked() && !beta.isChecked());

        alpha.setChecked(false);
        beta.setChecked(true);
        // Leaving the screen applies the changed selection.
        a.onBackPressed();

        Intent update = shadowOf(a).getNextStartedActivity();
        assertEquals(OnlineUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("AUTOSTART", false));
        // The screen finishes only after the uninstall has run, so the file checks below see its
        // result.
        AppStart.idleUntil(a::isFinishing);
        assertFalse(new File(data, "a").exists());
        String state = read(new File(data, "Packages.state"));
        assertFalse(state.contains("a="));
        assertTrue(state.contains("base="));
        // The removal is logged with a leading "-", which is why result() counts only "+" lines.
        assertTrue(read(new File(data, "Packages.log")).startsWith("-a_"));
        String selection = read(new File(data, "Packages.selection"));
        // The selection records each optional package as 0 or 1 and leaves out the mandatory one.
        assertTrue(selection.contains("a=0") && selection.contains("b=1") && !selection.contains("base"));
    }

    @Test
    public void packageManagerListsTheSectionOfTheSelectedLanguage() throws Exception {
        // Besides [list], one language section is read; with the language in effect here, the
        // [english] entries are listed and the [deutsch] ones are not.
        write("data/Packages.ini", "[list]\n:base:mandatory:Base\n[english]\nA:a:true:Alpha\n[deutsch]\nA:a:true:Alpha (de)\nG:g:true:Gamma\n");

        PackageManagerActivity a = Robolectric.buildActivity(PackageManagerActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.rootLayout);
        assertEquals(2, list.getChildCount());
        assertEquals("Base", ((CheckBox) list.getChildAt(0)).getText().toString());
        assertEquals("Alpha", ((CheckBox) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void packageManagerThatCannotReadThePackageListClosesOnBack() throws Exception {
        // an uninstall job for a package the list does not define
        write("data/Packages.ini", "[list]\nA:a:true:Alpha\n[package z]\nD z\n");

        PackageManagerActivity a = Robolectric.buildActivity(PackageManagerActivity.class).setup().get();
        // Back just finishes the screen, without writing a selection or starting an update.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(new File(data, "Packages.selection").exists());
    }

    @Test
    public void newsShowsEntriesOfAllServersNewestFirstAndMarksThemRead() throws Exception {
        // No server is started; the screen reads only the News files already in the data folder,
        // whose extra-server file carries the section name.
        write("data/OnlineUpdate.ini", "[global]\nupdateurl=http://127.0.0.1:1/\n[extra]\nupdateurl=http://127.0.0.1:2/\n");
        write("data/News.english.txt", "_ENTRY_:202401011200 Old\nold text\n_ENTRY_:202403011200 Newest\nnew text\n");
        write("data/News.extra.english.txt", "_ENTRY_:202402011200 Extra\nextra text\n");
        // The last-read mark lies after the oldest entry and before the other two, so only the
        // oldest counts as read.
        Settings.getInstance().setNumber("NewsLastRead", 202401151200L);

        NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.rootLayout);
        // Three entries, each shown as a title row and a text row, newest first across both
        // servers.
        assertEquals(6, list.getChildCount());
        TextView newest = (TextView) list.getChildAt(0), old = (TextView) list.getChildAt(4);
        assertEquals("01.03.2024  Newest", newest.getText().toString());
        assertEquals("01.02.2024  Extra", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals("01.01.2024  Old", old.getText().toString());
        assertEquals("new text\n", ((TextView) list.getChildAt(1)).getText().toString());
        // Unread entries get a larger title than read ones.
        assertTrue(newest.getTextSize() > old.getTextSize());
        // Opening the news moves the last-read mark to the newest entry shown.
        assertEquals(202403011200L, Settings.getInstance().getNumber("NewsLastRead", 0L));
    }

    @Test
    public void updateServerInfoShowsEachServer() throws Exception {
        write("data/OnlineUpdate.ini", "[global]\ndisplayname=Stand-in\nupdateurl=http://127.0.0.1:1/\ngroup=team\n"
                + "[extra]\nupdateurl=http://127.0.0.1:2/\n");

        Activity a = Robolectric.buildActivity(UpdateServerInfoActivity.class).setup().get();
        assertEquals("Stand-in", ((TextView) a.findViewById(R.id.tfDisplayname)).getText().toString());
        LinearLayout list = a.findViewById(R.id.rootLayout);
        // Per server: name, URL and group. The extra server sets no group, so it shows the
        // main-group label instead.
        String[] expected = { a.getString(R.string.UPDATESERVER_INFO_MAINSERVER), "http://127.0.0.1:1/", "team",
                "extra", "http://127.0.0.1:2/", a.getString(R.string.UPDATESERVER_INFO_MAINGROUP) };
        // The layout has other rows before the server rows, so only the last six are compared.
        int first = list.getChildCount() - expected.length;
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(first + i)).getText().toString());
        }
    }

    @Test
    public void connectPrefetchesChangedDefinitionsWhenSwitchedOn() throws Exception {
        server = UpdateServerStandIn.start(tmp.newFolder("server"), new File("stubs/definitions"), 0);
        // Developer mode and the prefetch source are set, but the prefetch switch itself stays off
        // for the first connect.
        AppStart.returningUser().edit().putBoolean("DEVELOPMENT_ENABLE", true)
                .putString("DEV_MESSAGE_PREFETCH_SERVER", "127.0.0.1:" + server.port() + "/definitions/driveassistant/1.9.0").commit();
        ConnectTest.known("Wifi;127.0.0.1:" + connect.standIn() + ";Stand-in");
        File installed = new File(AppStart.dataFolder(), "driveassistant/1.9.0"), messages = new File(installed, "messages.xml");
        // The installed file is changed so that any fetch would show in its content.
        String changed = read(messages) + "<!-- changed -->\n";
        Files.write(messages.toPath(), changed.getBytes(StandardCharsets.UTF_8));
        // prefetch switch off: nothing is fetched
        connect.main = AppStart.launch();
        connect.connectsToMainMenu("Stand-in");
        // With the switch off, the changed file is left as it is.
        assertEquals(changed, read(messages));
        connect.main.pause().stop().destroy();

        // on: the changed and the missing file are fetched before the menus load, an unchanged one is left alone
        AppStart.returningUser().edit().putBoolean("DEV_MESSAGE_PREFETCH_ENABLE", true).commit();
        // One file is deleted and another gets an old timestamp as a marker, which must survive if
        // that file is not fetched again.
        assertTrue(new File(installed, "menustructure.xml").delete() && new File(installed, "strings_en.xml").setLastModified(1000));
        connect.main = AppStart.launch();
        connect.connectsToMainMenu("Stand-in");
        // The changed file is replaced by the server's copy.
        assertEquals(read(new File("stubs/definitions/driveassistant/1.9.0/messages.xml")), read(messages));
        assertEquals(1000, new File(installed, "strings_en.xml").lastModified());
        connect.main.pause().stop().destroy();

        // the prefetch server is gone: the connect ends in the error dialog, not in the menus
        server.stop();
        server = null;
        connect.main = AppStart.launch();
        AppStart.row(connect.main.get(), "Stand-in").performClick();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof QueryDialog);
        // The connect stops at the error dialog and no menu activity is started.
        assertNull(shadowOf(connect.main.get()).getNextStartedActivity());
    }
}
