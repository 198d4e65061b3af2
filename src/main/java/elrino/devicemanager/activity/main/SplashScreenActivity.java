/*
 * Shows a full-screen portrait splash, loads settings and error logging, then gets storage and
 * Bluetooth permissions before opening MainActivity. Control runs from checkPermissions through
 * the permission-result callback or onResume (after the all-files settings screen) to
 * startApplication, then to continueStartup either directly or via onActivityResult after the
 * Bluetooth-enable prompt. continueStartup uses a background thread to enable Bluetooth,
 * optionally wait for it, and pad the splash to its minimum time before starting MainActivity on
 * the UI thread. Each refused permission instead shows a non-cancelable dialog whose OK finishes
 * the activity. splashStartTime and waitingForAllFilesAccess carry state between these callbacks.
 */
package elrino.devicemanager.activity.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.BluetoothManager;
import elrino.devicemanager.ui.dialog.InfoDialog;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.LegacyTrustAnchors;

public class SplashScreenActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, Thread.UncaughtExceptionHandler {
	
	/**
	 * Request codes that let the permission and activity-result callbacks tell the two permission
	 * prompts and the Bluetooth-enable prompt apart.
	 */
	private static final int PERMISSION_STORAGE = 45256;
	private static final int PERMISSION_BLUETOOTH = 46632;
	private static final int REQUEST_BT_ENABLE = 47814;
	/**
	 * Minimum time the splash stays visible, counted from splashStartTime; continueStartup sleeps
	 * off whatever is left.
	 */
	private static final long MIN_SPLASH_MS = 1500;
	private long splashStartTime;
	/**
	 * Set just before the all-files access settings screen opens, so onResume knows the next
	 * resume is the return from it.
	 */
	private boolean waitingForAllFilesAccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // elapsedRealtime is monotonic, so the remaining-time calculation in continueStartup is
        // unaffected by wall-clock changes.
        splashStartTime = SystemClock.elapsedRealtime();
		
		// Settings needs its preferences before the SCREEN_ALWAYS_ON read below.
		Settings.getInstance().setPrefs(getSharedPreferences("Device Manager", MODE_PRIVATE));
		ErrorLogger.init(this);
		LegacyTrustAnchors.install(this);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Keep-screen-on defaults to enabled when the preference has never been stored.
		if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_splashscreen);
		
		// The Handler posts to this main thread's looper, so checks start 500 ms later on the UI
		// thread, after the layout is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SplashScreenActivity.this.checkPermissions();
			}
		}, 500);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as delivered for an interrupted request, matches neither branch
		// and leaves startup stalled.
		if(requestCode == PERMISSION_STORAGE && grantResults.length > 0){
			// Stays true only if every entry is granted; with WRITE granted and READ denied it
			// ends false.
			boolean allgranted = true;
			for(int r : grantResults)
				if(r != PackageManager.PERMISSION_GRANTED)
					allgranted = false;
			
			if(allgranted)
			{
				ApplicationData.manageStoragePermission = true;
				// Re-entering checkPermissions now finds storage granted and goes on to the
				// Bluetooth check.
				checkPermissions();
			}
			else{
				// The dialog can only be closed with OK, which finishes the activity and so ends
				// startup.
				final InfoDialog dialog = new InfoDialog(this, R.string.APPLICATION_NEEDPERMISSION_STORAGE);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOKOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
			}
		}
		
		if(requestCode == PERMISSION_BLUETOOTH && grantResults.length > 0){
			boolean allgranted = true;
			for(int r : grantResults)
				if(r != PackageManager.PERMISSION_GRANTED)
					allgranted = false;
			
			if(allgranted)
			{
				// Storage was granted before this request was made, so startup goes on without
				// rechecking it.
				startApplication();
			}
			else{
				final InfoDialog dialog = new InfoDialog(this, R.string.APPLICATION_NEEDBLUETOOTH);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOKOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ErrorLogger.print("Unknown error occured in splashscreen activity", ex);
	}
	
	/**
	 * Storage is checked first, Bluetooth only once storage is granted, as Android answers one
	 * permission request at a time. Startup continues here only when nothing is missing,
	 * otherwise from onRequestPermissionsResult.
	 */
	public void checkPermissions()
	{
		boolean storageOk = checkStoragePermissions();
		if(storageOk)
			ApplicationData.manageStoragePermission = true;
		// The rest waits until the user comes back from the all-files access settings (onResume)
		// or answers the storage request (onRequestPermissionsResult).
		if(!storageOk)
			return;
		// False means a request dialog is open and startup continues from
		// onRequestPermissionsResult.
		boolean bluetoothOk = checkBluetoothPermissions();
		
		if(storageOk && bluetoothOk)
			startApplication();
	}
	
	boolean checkBluetoothPermissions()
	{
		// Below Android 12 (API 31) nothing is requested here and true is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Only permissions not yet held are collected, so one dialog asks for all missing ones
			// together, including location.
			Vector<String> permissions = new Vector<String>();
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.BLUETOOTH_SCAN);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.BLUETOOTH);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
			}
			
			// An empty list means everything is held and the method falls through to true.
			if(permissions.size() > 0){
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), PERMISSION_BLUETOOTH);
				return false;
			}
		}
		
		return true;
	}
	
	boolean checkStoragePermissions()
	{
		// From API 30 shared storage needs all-files access, which the user grants in the system
		// settings when the manifest asks for it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && checkStoragePermissionRequestedInManifest())
		{
			// Already granted: continue without leaving the app.
			if(Environment.isExternalStorageManager())
				return true;
			// The flag is set before the settings screen opens so the following onResume rechecks.
			waitingForAllFilesAccess = true;
			startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
			return false;
		}
		// Runtime storage permissions exist from API 23; below that they come with installation
		// and true is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Vector<String> permissions = new Vector<String>();
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if(permissions.size() > 0){
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), PERMISSION_STORAGE);
				return false;
			}
		}
		
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs at first start and after permission dialogs; the flag limits the
		// recheck to the return from settings and is cleared first so it happens once.
		if (waitingForAllFilesAccess) {
			waitingForAllFilesAccess = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
				checkPermissions();
			} else {
				// Access still missing after returning from settings ends the app via the denial
				// dialog.
				showStorageDeniedAndFinish();
			}
		}
	}

	private void showStorageDeniedAndFinish() {
		final InfoDialog dialog = new InfoDialog(this, R.string.APPLICATION_NEEDPERMISSION_STORAGE);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOKOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
	
	public void startApplication()
	{
		// When BluetoothManager asks for it, the system enable prompt is shown and startup resumes
		// in onActivityResult; if launching it throws, the error is logged and startup continues
		// without waiting for Bluetooth.
		if (BluetoothManager.shouldRequestEnable()) {
			BluetoothManager.markEnabledByApp();
			try {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_BT_ENABLE);
				return;
			} catch (Exception e) {
				ErrorLogger.print("Error requesting Bluetooth enable", e);
			}
		}
		continueStartup(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BT_ENABLE) {
			// The result code is ignored: startup continues whether the user allowed or refused,
			// the flag only adds the wait for Bluetooth.
			continueStartup(true);
		}
	}

	private void continueStartup(final boolean waitForBluetooth)
	{
		// Waiting and sleeping happen off the UI thread so the splash stays responsive.
		new Thread(){
    		@Override
			public void run()
    		{
    			BluetoothManager.enableDeviceSilent();
    			if (waitForBluetooth)
    				BluetoothManager.waitForEnabled(3000);
    			// Example: 1200 ms after onCreate, remaining is 300 and the thread sleeps 300 ms;
    			// after 2000 ms it is -500 and no sleep happens.
    			long remaining = MIN_SPLASH_MS - (SystemClock.elapsedRealtime() - splashStartTime);
    			if (remaining > 0) {
    				try {
    					Thread.sleep(remaining);
    				} catch (InterruptedException e) {
    				}
    			}
    		    // Starting MainActivity and finishing the splash must happen on the UI thread.
    		    runOnUiThread(new Runnable() {
    		        @Override
    		        public void run() {
    		        	final Intent launchIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
    			    	startActivity(launchIntent);
    			    	finish();
    		        }
    		    });
    		}
    	}.start();
	}
	
	/**
	 * Reads this app's own manifest permission list; returns false when it is missing or empty or
	 * the package lookup fails.
	 */
	public boolean checkStoragePermissionRequestedInManifest()
	{
		final PackageManager pm = this.getPackageManager();
		boolean permissionRequested = false;
		
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] requestedPermissions = null;
		    if (packageInfo != null) {
				requestedPermissions = packageInfo.requestedPermissions;
		    }
		    if (requestedPermissions != null && requestedPermissions.length > 0) {
				List<String> requestedPermissionsList = Arrays.asList(
						requestedPermissions);
				ArrayList<String> requestedPermissionsArrayList = new ArrayList<String>();
				requestedPermissionsArrayList.addAll(requestedPermissionsList);
				// Matched by the literal permission name.
				if (requestedPermissionsArrayList.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
					permissionRequested = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return permissionRequested;
		
	}

}
