package elrino.devicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import elrino.devicemanager.activity.OnlineUpdateActivity;
import elrino.devicemanager.activity.main.DeviceListAdapter;
import elrino.devicemanager.activity.main.DeviceListView;
import elrino.devicemanager.activity.main.MainActivity;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.ui.DialogManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.util.DeviceFilterList;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.ResourceUtil;

/**
 * Starts the app in Robolectric from its launcher entry, as Android would: the launcher activity
 * (SplashScreenActivity), its permission requests answered as a user who allows them, then the
 * activity it starts (MainActivity). Prints the rows of the device list and writes a screenshot
 * of the main screen to <build.dir>/app-start.png.
 *
 * Run: mvn -B -Dtest=AppStart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = launch();

        List<String> rows = rows(main.get());
        System.out.println("Device list:");
        for (String row : rows)
            System.out.println("  " + row);
        File png = screenshot(main.get(), new File(System.getProperty("build.dir", "target"), "app-start.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // first start: data folder and filter files made, online update opened once
        File data = dataFolder();
        assertTrue(askedAllFilesAccess);
        assertTrue(new File(data, "Filter.ignore").isFile());
        assertTrue(new File(data, "Filter.show").isFile());
        assertEquals(OnlineUpdateActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(main.get().getSharedPreferences("Device Manager", Context.MODE_PRIVATE).getBoolean("INITIAL_UPDATE_DONE", false));
        assertTrue(rows.contains("Wifi | Drive Assistant AP | 192.168.42.1:WiFi1300 | "));
    }

    static boolean askedAllFilesAccess;

    /** A new process: the app's static state as at class load (tests share one JVM). */
    public static void newProcess() {
        ApplicationData.filterListIgnore = new DeviceFilterList();
        ApplicationData.filterListShow = new DeviceFilterList();
        ApplicationData.deviceManager = null;
        ApplicationData.onlineUpdatePerformed = false;
        ReflectionHelpers.setStaticField(MessageFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(DialogManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocaleManager.class, "instance", null);
    }

    /** What the start sets up, for a test that opens a screen without it: data below root. */
    public static void initApp(File root) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.getInstance().setPrefs(app.getSharedPreferences("Device Manager", Context.MODE_PRIVATE));
        ResourceUtil.init(app.getResources(), app.getPackageName());
        ErrorLogger.init(app);
        ApplicationData.dataPath = root.getAbsolutePath() + "/";
        ApplicationData.locale = "english";
    }

    /**
     * Runs the launcher activity until it starts the next one and returns that one, created,
     * resumed and visible.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        // Robolectric's user environment has no external storage volume until one is added, and it
        // allows every app op: all-files access is left to the permission, as on a new phone
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        final ActivityController<? extends Activity> splashController = Robolectric.buildActivity(launcher, intent).setup();
        final Activity splash = splashController.get();

        final ShadowActivity shadowSplash = shadowOf(splash);
        idleUntil(() -> {
            answerPermissionRequests(splash);
            Intent started = shadowSplash.peekNextStartedActivity();
            if (started != null && android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction())) {
                // the user allows all-files access in the system settings and comes back
                shadowSplash.getNextStartedActivity();
                askedAllFilesAccess = true;
                shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                splashController.pause().resume();
                return false;
            }
            return started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction());
        });
        Intent next = shadowSplash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idleUntil(() -> {
            answerPermissionRequests(main.get());
            return true;
        });
        return main;
    }

    /**
     * A user who allowed every permission the app asks for and did the first online update at an
     * earlier start.
     */
    public static SharedPreferences returningUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        SharedPreferences prefs = app.getSharedPreferences("Device Manager", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("INITIAL_UPDATE_DONE", true).commit();
        return prefs;
    }

    /** The app's data folder (<shared storage>/devicemanager/data/), as MainActivity picks it. */
    public static File dataFolder() {
        File data = new File(Environment.getExternalStorageDirectory(), "devicemanager/data");
        data.mkdirs();
        return data;
    }

    /**
     * Answers the pending runtime-permission request of the activity as a user who allows all of
     * it: the permissions are granted and the result goes back through the activity's result path.
     */
    public static void answerPermissionRequests(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.peekNextStartedActivity();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()))
            return;
        shadow.getNextStartedActivity();
        shadow.getNextStartedActivityForResult();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadow.receiveResult(request, Activity.RESULT_OK, answer);
    }

    /**
     * Runs the main looper (where the app's threads post their UI work) until the condition holds;
     * fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until no thread runs code of the class (or of its inner classes). */
    public static void idleUntilNoThreadIn(Class<?> c) throws InterruptedException {
        idleUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(c.getName())));
        idleUntil(() -> true);   // what it posted last
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /** The row of the device list that shows the name, bound as the list binds it. */
    public static View row(MainActivity main, String name) {
        for (View row : rowViews(main))
            if (text(row, R.id.device_name).equals(name))
                return row;
        throw new AssertionError("no row " + name);
    }

    /** The rows of the device list: "type | name | address | signal". */
    public static List<String> rows(MainActivity main) {
        DeviceListAdapter adapter = ((DeviceListView) main.findViewById(R.id.rvDeviceList)).getAdapter();
        Map<String, String> typeOf = new HashMap<>();
        for (String type : new String[] {"USB", "Wifi", "Bluetooth", "Bluetooth 4.0", "Transportserver"})
            for (DeviceListAdapter.Device d : adapter.getDeviceListByType(type))
                typeOf.put(d.deviceAddress, d.deviceType);
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(main)) {
            String address = text(row, R.id.device_address);
            rows.add(typeOf.get(address) + " | " + text(row, R.id.device_name) + " | " + address + " | "
                    + text(row, R.id.device_rssi));
        }
        return rows;
    }

    private static List<View> rowViews(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DeviceListView list = main.findViewById(R.id.rvDeviceList);
        DeviceListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
