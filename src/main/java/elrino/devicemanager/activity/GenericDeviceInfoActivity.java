/*
 * Shows the connected device's name and hardware serial, taken from ApplicationData.deviceManager,
 * and offers a register button. Touching the button starts the registration dialog when a sync
 * user name is stored; otherwise it opens settings. Keep-screen-on follows the SCREEN_ALWAYS_ON
 * setting, which defaults to on, and is applied both in onCreate and on each resume. The activity
 * registers itself with RemoteService at both points as well.
 */
package elrino.devicemanager.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.dialog.DeviceInformationDialog;
import elrino.devicemanager.util.BaseActivity;

public class GenericDeviceInfoActivity extends BaseActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(R.layout.activity_generic_deviceinformation);

		HeaderBar.setup(this, false, true, false);

		ImageView imageViewRegister = findViewById(R.id.btnRegister);
		imageViewRegister.setOnTouchListener(new View.OnTouchListener() {
			// Every touch is consumed by returning true, and only ACTION_DOWN acts, so one press
			// starts one dialog.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// An empty stored user name sends the user to settings instead of registering.
					if(!Settings.getInstance().getString("SYNC_USERNAME", "").isEmpty()) {
						DeviceInformationDialog.startRegister(
								GenericDeviceInfoActivity.this,
								ApplicationData.deviceManager,
								ApplicationData.deviceManager.getDeviceType().getDeviceType(),
								"",
								new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {

									}
								}
						);
					} else {
						final Intent intent = new Intent(GenericDeviceInfoActivity.this, SettingsActivity.class);
						startActivity(intent);
					}
				}
				return(true);
			}
		});

		TextView textViewDeviceType = findViewById(R.id.tfdevicetype);
		// The device manager and its device type are used without null checks, so a device must be
		// connected before this activity starts.
		textViewDeviceType.setText(ApplicationData.deviceManager.getDeviceType().getDeviceName());

		TextView textViewDeviceSerial = findViewById(R.id.tfdeviceserial);
		textViewDeviceSerial.setText(ApplicationData.deviceManager.getHardwareSerialString());

		RemoteService.getInstance().setCurrentActivity(GenericDeviceInfoActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		RemoteService.getInstance().setCurrentActivity(GenericDeviceInfoActivity.this);

		// Checked again on resume, so a change made in settings takes effect on return.
		if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
