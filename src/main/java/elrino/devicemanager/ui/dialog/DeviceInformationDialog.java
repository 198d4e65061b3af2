/*
 * Edits a device's name and description and sends them to the device, with the option of first
 * registering the device with a synchronization server. The constructor loads the current values
 * from the DeviceManager and wires three buttons. OK dismisses the dialog and calls
 * writeDeviceInfo, Cancel only dismisses, and Register either opens the settings screen when no
 * sync username is stored or sends the info and runs startRegister. writeDeviceInfo and
 * startRegister each do their device or network work on a new thread, then return to the UI thread
 * through the activity to show a ToastDialog with the outcome. On the register path, the final
 * write runs from the result toast's dismiss listener, so it comes after the registration attempt.
 */
package elrino.devicemanager.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.SettingsActivity;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ConfigurationDatabase;
import elrino.devicemanager.util.HTTPUtil;
import elrino.devicemanager.util.onlineupdate.UpdateConfigurationFile;

public class DeviceInformationDialog extends RemoteDialog
    {
    /**
     * Milliseconds each result toast stays visible before it dismisses itself.
     */
    private static final int TOAST_SHOWTIME = 2000;
    /**
     * Kept so the background threads can post back with runOnUiThread and build toasts after the
     * constructor has returned.
     */
    private Activity activity;
    public DeviceInformationDialog(final Activity activity, final DeviceManager deviceManager)
        {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_deviceinformation);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Screen width divided by 1.1, e.g. 1080 pixels becomes 981.
        params.width = (int)(metrics.widthPixels / 1.1);
        getWindow().setAttributes(params);

        final EditText etDeviceName = (EditText)findViewById(R.id.devicename);
        final EditText etDeviceDescription = (EditText)findViewById(R.id.devicedescription);
        etDeviceName.setText(deviceManager.getDeviceName());
        etDeviceDescription.setText(deviceManager.getDeviceDescription());

        ImageView btnRegister = (ImageView)findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                UIElement.vibrate(activity);
                UIElement.closeSoftKeyboard(activity);
                // The dialog is dismissed first; the EditText values are still read afterwards,
                // because the views keep their text after dismissal.
                dismiss();
                // Without a stored sync username the registration is not sent, and the user is
                // taken to the settings screen instead.
                if (!Settings.getInstance().getString("SYNC_USERNAME", "").isEmpty())
                    {
                    try
                        {
                        String username = Settings.getInstance().getString("SYNC_USERNAME", "");
                        // This send runs on the UI thread with the last argument true; any
                        // exception is only printed, so registration still goes ahead.
                        deviceManager.sendDeviceInfo(etDeviceName.getText().toString(), etDeviceDescription.getText().toString(), username, true);
                        }
                    catch (Exception e)
                        {
                        e.printStackTrace();
                        }
                    // The dismiss listener fires when the result toast closes, which places the
                    // write with the last argument false after the server reply.
                    startRegister(activity, deviceManager, etDeviceName.getText().toString(), etDeviceDescription.getText().toString(), 
                        new DialogInterface.OnDismissListener()
                            {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                                {
                                writeDeviceInfo(deviceManager, etDeviceName.getText().toString(), etDeviceDescription.getText().toString());
                                }
                            });
                    }
                else
                    {
                    // jump to settings
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                    }
                }
            });
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                UIElement.vibrate(activity);
                UIElement.closeSoftKeyboard(activity);
                dismiss();
                // Unlike Register, OK writes straight away and does not contact the server.
                writeDeviceInfo(deviceManager, etDeviceName.getText().toString(), etDeviceDescription.getText().toString());
                }
            });

        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                UIElement.vibrate(activity);
                UIElement.closeSoftKeyboard(activity);
                dismiss();
                }
            });
        }
    /**
     * Shows a progress toast at once, then sends the values on a worker thread; the same toast is
     * reused for the result, switching to success or error text and background and closing after
     * TOAST_SHOWTIME.
     */
    private void writeDeviceInfo(final DeviceManager deviceManager, final String deviceName, final String deviceDescription)
        {
        final ToastDialog infoDialog = new ToastDialog(activity, R.string.DEVICEINFO_ACTION);
        infoDialog.show();
        Thread thread = new Thread(new Runnable()
            {
            public void run()
                {
                try
                    {
                    String username = Settings.getInstance().getString("SYNC_USERNAME", "");
                    // Any exception, not only I/O, lands in the catch below and turns the toast
                    // into an error.
                    deviceManager.sendDeviceInfo(deviceName, deviceDescription, username, false);
                    activity.runOnUiThread(new Runnable()
                        {
                        public void run() 
                            {
                            infoDialog.setText(R.string.DEVICEINFO_SUCCESS);
                            infoDialog.setBackground(R.drawable.toastborder_success);
                            infoDialog.dismissDelayed(TOAST_SHOWTIME);
                            }
                        });
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable()
                        {
                        public void run() 
                            {
                            infoDialog.setText(R.string.DEVICEINFO_ERROR);
                            infoDialog.setBackground(R.drawable.toastborder_error);
                            infoDialog.dismissDelayed(TOAST_SHOWTIME);
                            }
                        });
                    }
                }
            });
        thread.start();
        }
    /**
     * Static, so it can run without this dialog; dismissListener is attached to the toast shown
     * for a server reply, which lets the caller chain work to run after that toast closes.
     */
    public static void startRegister(final Activity activity, final DeviceManager deviceManager, final String deviceName
        , final String deviceDescription, final DialogInterface.OnDismissListener dismissListener)
        {
        new Thread(new Runnable()
            {
            public void run() 
                {
                try
                    {
                    // Reads the sync settings stored under the app's data path to get the server
                    // base address.
                    UpdateConfigurationFile syncConfig = new UpdateConfigurationFile(ApplicationData.dataPath + "data");
                    String remoteFileURL = syncConfig.synchronizeURL;
                    // Ensures a single separator before "register.php", e.g. ".../sync" becomes
                    // ".../sync/register.php", while ".../sync/" is left as it is.
                    if (!remoteFileURL.endsWith("/"))
                        remoteFileURL = remoteFileURL + "/";

                    String username = Settings.getInstance().getString("SYNC_USERNAME", "");
                    String password = Settings.getInstance().getString("SYNC_PASSWORD", "");
                    // The device info is written through ConfigurationDatabase before
                    // DeviceInfo.txt is read back from the folder named by the hardware serial.
                    ConfigurationDatabase.writeDeviceInfo(deviceManager, username);

                    String deviceInfo = new String(Files.readAllBytes(Paths.get(deviceManager.getDeviceType().getDeviceConfigurationDatabasePath() + deviceManager.getHardwareSerial() + "/DeviceInfo.txt")), StandardCharsets.UTF_8);
                    // Each CRLF line break becomes the two characters backslash and n, so "a\r\nb"
                    // is sent as the single line a\nb; a lone LF is left unchanged.
                    deviceInfo = deviceInfo.replace("\r\n", "\\n");
                    Vector<Pair<String, String>> postParameters = new Vector<Pair<String, String>>();
                    postParameters.add(new Pair("username", username));
                    postParameters.add(new Pair("password", password));
                    // Underscores are stripped from the type name before sending, e.g. "AB_12"
                    // becomes "AB12".
                    postParameters.add(new Pair("device_type", deviceManager.getDeviceType().getDeviceType().replace("_", "")));
                    postParameters.add(new Pair("device_serial", deviceManager.getHardwareSerial()));
                    postParameters.add(new Pair("device_info", deviceInfo));
                    final String result = HTTPUtil.uploadString(remoteFileURL + "register.php", postParameters);
                    activity.runOnUiThread(new Runnable()
                        {
                        public void run() 
                            {
                            // A reply that does not start with "Device Registration" is treated as
                            // a communication failure; otherwise the reply's ending picks the
                            // message.
                            if (result.startsWith("Device Registration"))
                                {
                                // A reply that matches none of the three endings keeps the generic
                                // registration error.
                                boolean error = true;
                                int msgid = R.string.DEVICEREGISTER_ERROR;
                                // The expected endings include the trailing newline, so a reply
                                // without it matches none of them and falls back to the generic
                                // error.
                                if (result.endsWith("result: error, login failed\n"))
                                    {
                                    error = true;
                                    msgid = R.string.DEVICEREGISTER_ERROR_LOGIN;
                                    }
                                else if (result.endsWith("result: error, device already registered\n"))
                                    {
                                    error = true;
                                    msgid = R.string.DEVICEREGISTER_ERROR_ALREADYREGISTERED;
                                    }
                                else if (result.endsWith("result: ok\n"))
                                    {
                                    error = false;
                                    msgid = R.string.DEVICEREGISTER_SUCCESS;
                                    }
                                ToastDialog registerDialog = new ToastDialog(activity, msgid);
                                registerDialog.setBackground(error ? R.drawable.toastborder_error : R.drawable.toastborder_success);
                                registerDialog.setOnDismissListener(dismissListener);
                                registerDialog.show();
                                registerDialog.dismissDelayed(TOAST_SHOWTIME);
                                }
                            else
                                {
                                final ToastDialog registerDialog = new ToastDialog(activity, R.string.DEVICEREGISTER_ERROR_COMMUNICATION);
                                registerDialog.setBackground(R.drawable.toastborder_error);
                                registerDialog.setOnDismissListener(dismissListener);
                                registerDialog.show();
                                registerDialog.dismissDelayed(TOAST_SHOWTIME);
                                }
                            }
                        });
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    // Any exception, whether from reading the config or the file or from the
                    // upload, shows the communication error; this toast gets no dismiss listener,
                    // so the caller's follow-up does not run in this case.
                    activity.runOnUiThread(new Runnable()
                        {
                        public void run() 
                            {
                            ToastDialog registerDialog = new ToastDialog(activity, R.string.DEVICEREGISTER_ERROR_COMMUNICATION);
                            registerDialog.setBackground(R.drawable.toastborder_error);
                            registerDialog.show();
                            registerDialog.dismissDelayed(TOAST_SHOWTIME);
                            }
                        });
                    }
                }
            }).start();
        }
    }
