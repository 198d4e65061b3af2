/*
 * Lets the user pick a firmware for the connected device and writes it to the device page by page
 * on a background thread. onCreate fills a spinner from FirmwareManager's list for the device
 * type. After a confirm dialog, firmwareUpdate loads the image from the chosen firmware directory,
 * or downloads it over HTTP when the local file is empty, and passes it through
 * FirmwareUpdateFile.getFirmwareData. The worker then may send a prepare message, sends WRITEFLASH
 * pages and waits for a reply to each, may set a flash sign, starts the application and
 * disconnects. Progress text reaches the UI through setAction, and failures end in a dialog. A
 * side drawer offers reboot, disconnect, online update and settings.
 */
package elrino.devicemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.InfoDialog;
import elrino.devicemanager.ui.dialog.QueryDialog;
import elrino.devicemanager.ui.dialog.ToastDialog;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.FirmwareUpdateFile;
import elrino.devicemanager.util.HTTPUtil;
import elrino.devicemanager.util.ResourceUtil;
import elrino.devicemanager.util.firmwareupdate.Firmware;
import elrino.devicemanager.util.firmwareupdate.FirmwareManager;
import elrino.devicemanager.util.onlineupdate.UpdateManager;

public class FirmwareUpdateActivity extends BaseActivity {
	/**
	 * Toast display time; showToastAndFinish closes the activity 100 ms after the toast goes away.
	 */
	private static final int TOAST_DURATION_MS = 3500;
	/**
	 * Taken from ApplicationData in onCreate and may be null; onCreate checks it only after
	 * navigation_handling has run.
	 */
	private DeviceManager deviceManager;
	/**
	 * Filled in onCreate. Spinner positions index into it because its labels are added in the same
	 * order.
	 */
	private Vector<Firmware> firmwareList = null;
	/**
	 * File name of the device type's update image, appended to the chosen firmware's directory in
	 * firmwareUpdate.
	 */
	private String firmwareFileName = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.deviceManager = ApplicationData.deviceManager;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_firmwareupdate);

		// Runs before the device check. Its own try blocks catch failures caused by a null
		// deviceManager, and its button listeners use deviceManager only when clicked.
		navigation_handling();

		// Without a device or a device type nothing can be listed or flashed, so the activity
		// shows a toast and closes.
		if(deviceManager == null || deviceManager.getDeviceType() == null) {
			showToastAndFinish(ResourceUtil.getResourceString("FIRMWAREUPDATE_NO_DEVICE"));
		} else {
			final Button startDownload = findViewById(R.id.btnStartUpdate);
			final TextView actionLabel = findViewById(R.id.lblCurrentActionTitle);
			final Spinner firmwareSelection = findViewById(R.id.spFirmwareList);

			// The action label stays hidden until the user confirms an update.
			actionLabel.setVisibility(View.GONE);

			firmwareFileName = deviceManager.getDeviceType().getFirmwareUpdateFileName();
			try {
				// The UpdateManager instance is not kept, and any exception it throws is only
				// printed, so loading the list goes on.
				new UpdateManager(ApplicationData.dataPath + "data/", ApplicationData.locale);
			} catch (Exception e) {
				e.printStackTrace();
			}
			firmwareList = FirmwareManager.getFirmwareList(deviceManager.getDeviceType(), firmwareFileName, ApplicationData.locale);

			Vector<String> firmwareLabels = new Vector<String>();

			// Labels keep the list's order, so spinner position n names element n of firmwareList.
			for(Firmware firmware : firmwareList) {
				firmwareLabels.add(firmware.name);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(firmwareSelection.getContext(), android.R.layout.simple_spinner_item, firmwareLabels.toArray(new String[firmwareLabels.size()]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			firmwareSelection.setAdapter(adapter);

			// auto select if there is something valid in there
			if(firmwareLabels.size() > 0) {
				firmwareSelection.setSelection(0);
				startDownload.setEnabled(true);
				firmwareSelection.setEnabled(true);
			} else {
				// With an empty list both controls are disabled, so the click handler never runs
				// against an empty list.
				startDownload.setEnabled(false);
				firmwareSelection.setEnabled(false);
			}

			startDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(firmwareList != null) {
						// For an ArrayAdapter the item id is the position, so the cast id indexes
						// firmwareList directly. Any "<br>" in the version text becomes a line
						// break in the dialog.
						String dialogText = ResourceUtil.getResourceString("MAIN_FIRMWARE_UPDATE_CONFIRM_TEXT")
								+ firmwareList.get((int) firmwareSelection.getSelectedItemId()).version.replaceAll("<br>", "\n");

						final QueryDialog queryDialog = new QueryDialog(FirmwareUpdateActivity.this, dialogText);
						queryDialog.setOKOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								UIElement.vibrate(FirmwareUpdateActivity.this);

								queryDialog.dismiss();

								// The button is disabled and the spinner hidden before the worker
								// starts, so a second update can't begin. The spinner keeps its
								// selection, which firmwareUpdate reads.
								startDownload.setEnabled(false);
								actionLabel.setVisibility(View.VISIBLE);
								firmwareSelection.setVisibility(View.GONE);

								firmwareUpdate();
							}
						});
						queryDialog.setCancelOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								UIElement.vibrate(FirmwareUpdateActivity.this);
								queryDialog.dismiss();
							}
						});
						queryDialog.show();
					}
				}
			});

			// Registers this activity with RemoteService; onResume does this again after the user
			// returns from another screen.
			RemoteService.getInstance().setCurrentActivity(FirmwareUpdateActivity.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Keep-screen-on is added again on every resume with no setting check, so the screen stays
		// on while pages are written.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RemoteService.getInstance().setCurrentActivity(FirmwareUpdateActivity.this);
	}

	/**
	 * Runs the whole load-and-flash sequence on a new thread, and all UI changes go through
	 * setAction, runOnUiThread or View.post. The first try block only loads the image, showing
	 * FIRMWAREUPDATE_LOADING_FAILED and returning on any error; the second talks to the device.
	 */
	private void firmwareUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] firmware;
				try {
					setAction(ResourceUtil.getResourceString("FIRMWAREUPDATE_LOADING"));

					final Spinner firmwareSelection = findViewById(R.id.spFirmwareList);
					String firmwareVersion = firmwareList.get((int)firmwareSelection.getSelectedItemId()).version;
					// The path is the selected firmware's directory, then "/", then
					// firmwareFileName. A missing file throws and ends in the loading-failed
					// dialog.
					String fwFile = firmwareList.get((int)firmwareSelection.getSelectedItemId()).directory + "/" + firmwareFileName;

					RandomAccessFile randomAccessFile = new RandomAccessFile(fwFile, "r");

					// Reads the whole file into memory in one array sized from the file length.
					byte[] buffer = new byte[(int) randomAccessFile.length()];
					randomAccessFile.read(buffer);
					randomAccessFile.close();

					// A zero-length local file means the image must be fetched. The request posts
					// the serial, device ID, lower-case device type and the selected version.
					if(buffer.length == 0) {
						setAction(ResourceUtil.getResourceString("FIRMWAREUPDATE_ACTION_DOWNLOAD_FIRMWARE"));
						Vector<Pair<String, String>> postParams = new Vector<Pair<String, String>>();
						postParams.add(new Pair<String, String>("serial", deviceManager.getHardwareSerial()));
						postParams.add(new Pair<String, String>("device", deviceManager.getDeviceType().getDeviceID()));
						postParams.add(new Pair<String, String>("type", deviceManager.getDeviceType().getDeviceType().toLowerCase(Locale.ROOT)));
						postParams.add(new Pair<String, String>("version", firmwareVersion));

						byte[] resultData = HTTPUtil.postResultByteArray("http://updates.example/beta/getfirmware.php", postParams);

						// check if server gave result
						String response = new String(resultData, StandardCharsets.UTF_8);
						// Any reply not starting with "ERROR" is mapped to ERROR_COMMUNICATION,
						// and the reply then becomes part of a resource key. For example, an empty
						// reply gives FIRMWAREUPDATE_ACTION_DOWNLOAD_FIRMWARE_ERROR_COMMUNICATION.
						if(!response.startsWith("FIRMWARE_OK:")) {
							if(!response.startsWith("ERROR")) {
								response = "ERROR_COMMUNICATION";
							}

							final String finalResponse = "FIRMWAREUPDATE_ACTION_DOWNLOAD_FIRMWARE_" + response.toUpperCase().trim();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final InfoDialog infoDialog = new InfoDialog(FirmwareUpdateActivity.this, ResourceUtil.getResourceString(finalResponse));
									infoDialog.setOKOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											UIElement.vibrate(FirmwareUpdateActivity.this);
											finish();
											infoDialog.dismiss();
										}
									});
									infoDialog.show();
								}});

							// Ends the worker; the dialog's OK closes the activity.
							return;
						} else {
							// remove response header
							byte[] fw = new byte[resultData.length - 12];
							// The header "FIRMWARE_OK:" is 12 characters, so the image starts at
							// index 12; a 112-byte reply yields a 100-byte image.
							for (int i = 0; i < fw.length; i++) {
								fw[i] = resultData[12 + i];
							}

							// got fw, update
							buffer = fw;
						}

					}

					// Local and downloaded bytes both go through getFirmwareData, and its
					// exceptions also lead to the loading-failed dialog.
					firmware = FirmwareUpdateFile.getFirmwareData(buffer);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.print("Error loading firmware update file", e);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final InfoDialog infoDialog = new InfoDialog(FirmwareUpdateActivity.this, R.string.FIRMWAREUPDATE_LOADING_FAILED);
							infoDialog.setOKOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIElement.vibrate(FirmwareUpdateActivity.this);
									finish();
									infoDialog.dismiss();
								}
							});
							infoDialog.show();
						}
					});

					return;
				}

				try {
					int lastPage;
					// Ceiling division gives the page count shown in progress text. For example,
					// 1000 bytes with 256-byte pages gives 1000/256 = 3, and since 3*256 = 768 <
					// 1000 the count becomes 4.
					lastPage = firmware.length / deviceManager.getDeviceType().getFirmwareUpdatePageSize();
					if (deviceManager.getDeviceType().getFirmwareUpdatePageSize() * lastPage < firmware.length) {
						lastPage++;
					}

					// Only device types that report needing it get the prepare message, and a null
					// reply aborts into the failure dialog.
					if (deviceManager.getDeviceType().needFirmwareUpdatePrepareUpdateMessage()) {
						setAction(ResourceUtil.getResourceString("FIRMWAREUPDATE_PREPAREUPDATE"));
						GenericMessage firmwareUpdatePrepareUpdate = MessageFactory.getInstance().getMessage("BootloaderPrepareUpdateMessage");
						Message message = deviceManager.sendAndReadMessage(firmwareUpdatePrepareUpdate.getCommandID("PREPAREUPDATE"), firmwareUpdatePrepareUpdate.getBuffer());
						if (message == null) {
							throw new IOException("Could not read message");
						}
					}

					// generate and send packages
					GenericMessage updateCmdWriteFlash = MessageFactory.getInstance().getMessage("BootloaderWriteFlashMessage");
					// One message object serves every page; only its page and data fields change
					// between sends.
					byte messageID = updateCmdWriteFlash.getCommandID("WRITEFLASH");

					boolean lastBlock = false;

					ByteArrayInputStream inputStream = new ByteArrayInputStream(firmware);

					byte[] updateData = new byte[deviceManager.getDeviceType().getFirmwareUpdatePageSize()];
					int currentPageNumber = 0;
					while (!lastBlock) {
						int readBytes;
						// Zeroing before each read pads a short final page. With 1000 bytes and
						// 256-byte pages, the fourth read gets 232 bytes and 24 zeros, and the
						// full page is sent.
						for(int i = 0; i < updateData.length; i++) {
							updateData[i] = 0;
						}
						readBytes = inputStream.read(updateData);
						// a full page that ends the image is the last one, too
						if (readBytes != deviceManager.getDeviceType().getFirmwareUpdatePageSize() || inputStream.available() == 0) {
							// An empty image reads -1 on the first pass, so a single all-zero page
							// 0 is sent.
							lastBlock = true;
						}

						// Page numbers sent to the device start at 0, while the progress text
						// counts from 1.
						updateCmdWriteFlash.setLongValue("page", currentPageNumber);
						updateCmdWriteFlash.setLongValue("flags", 0x01);
						// The data field is always a full page, even for a padded last page.
						updateCmdWriteFlash.setBufferSize("data", updateData.length);
						updateCmdWriteFlash.setBufferValue("data", updateData);

						// Both texts fill $count and $part. The second is posted right after the
						// first, so for each page the label ends on the wait text.
						setAction(ResourceUtil.getResourceString("FIRMWAREUPDATE_SEND_PACKET").replace("$count", "" + lastPage).replace("$part", "" + (currentPageNumber + 1)));
						setAction(ResourceUtil.getResourceString("FIRMWAREUPDATE_WAIT_ACK").replace("$count", "" + lastPage).replace("$part", "" + (currentPageNumber + 1)));
						Message message = deviceManager.sendAndReadMessage(messageID, updateCmdWriteFlash.getBuffer());
						if (message == null) {
							throw new IOException("Could not read message");
						}

						// The device must answer with the same command ID. Any other ID counts as
						// a device error and leads to the failure dialog.
						if (message.messageID != messageID) {
							throw new IOException("Device sends error, message: " + message.messageID);
						}

						currentPageNumber++;
					}

					// A fixed pause after the last acknowledged page, before the sign and start
					// commands.
					Thread.sleep(1400);

					// Only for device types that need it, a fixed sign value is sent without
					// reading a reply.
					if(deviceManager.getDeviceType().needFirmwareUpdateFlashSignMessage()) {
						GenericMessage firmwareUpdateSetFlashSign = MessageFactory.getInstance().getMessage("BootloaderFlashSignMessage");
						firmwareUpdateSetFlashSign.setLongValue("sign", -29787L);
						deviceManager.sendMessage(firmwareUpdateSetFlashSign.getCommandID("SETFLASHSIGN"), firmwareUpdateSetFlashSign.getBuffer());
					}

					Thread.sleep(1500);

					GenericMessage firmwareUpdateStartApplication = MessageFactory.getInstance().getMessage("BootloaderDeviceModeMessage");
					// START_APPLICATION is also sent without reading a reply; the connection is
					// closed 500 ms later.
					deviceManager.sendMessage(firmwareUpdateStartApplication.getCommandID("START_APPLICATION"));

					Thread.sleep(500);
					deviceManager.disconnect();

					// mainLabel.post queues the toast after the finished text and runs it on the
					// UI thread, where showToastAndFinish creates its Handler.
					setAction(ResourceUtil.getResourceString("FIRMWAREUPDATE_FINISHED"));
					TextView mainLabel = findViewById(R.id.lblCurrentAction);
					mainLabel.post(new Runnable() {
						@Override
						public void run() {
							showToastAndFinish(ResourceUtil.getResourceString("FIRMWAREUPDATE_SUCCESSFUL"));
						}
					});
				} catch (Exception e) {
					// Any exception in the device phase ends here, including a null reply or a
					// wrong reply ID.
					e.printStackTrace();
					ErrorLogger.print("Error while sending firmwareupdate", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final InfoDialog infoDialog = new InfoDialog(FirmwareUpdateActivity.this, R.string.FIRMWAREUPDATE_FAILED);
							infoDialog.setOKOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIElement.vibrate(FirmwareUpdateActivity.this);

									// try to restore application mode
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												// The restore attempt runs off the UI thread. If
												// sending throws, the exception is only printed and
												// the activity stays open.
												deviceManager.sendMessage(MessageFactory.getInstance().getMessageCommandID("BootloaderDeviceModeMessage", "START_APPLICATION"));
												Thread.sleep(500);

												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														finish();
														deviceManager.disconnect();
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).start();
								}
							});
							infoDialog.show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Can be called from the worker thread: the text is set through the label's post queue, in
	 * call order.
	 */
	protected void setAction(final String action) {
		final TextView mainLabel = findViewById(R.id.lblCurrentAction);
		mainLabel.post(new Runnable() {
			@Override
			public void run() {
				mainLabel.setText(action);
			}
		});
	}

	/**
	 * Closes the left drawer; each drawer button calls it before doing its action.
	 */
	private void navigation_close() {
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	private void navigation_handling() {
		HeaderBar.setup(this, true, true, false);

		// The device name and icon are filled in separate try blocks, so a failure in either, such
		// as from a null device manager, still leaves the drawer buttons wired.
		try {
			TextView deviceName = findViewById(R.id.deviceName);
			deviceName.setText(ApplicationData.deviceManager.getConnectionName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			ImageView deviceType = findViewById(R.id.deviceType);
			// An unmatched connection type leaves resId at 0.
			int resId = 0;
			if(deviceManager.getConnectionType().equalsIgnoreCase("USB")) {
				resId = R.drawable.confilter_usb;
			} else if(deviceManager.getConnectionType().equalsIgnoreCase("Wifi")) {
				resId = R.drawable.confilter_wifi;
			} else if(deviceManager.getConnectionType().equalsIgnoreCase("Bluetooth")) {
				resId = R.drawable.confilter_bt;
			} else if(deviceManager.getConnectionType().equalsIgnoreCase("Bluetooth 4.0")) {
				resId = R.drawable.confilter_bt40;
			}
			deviceType.setImageResource(resId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reboot asks the device to start its application, waits 500 ms, then finishes and
		// disconnects on the UI thread. If sending throws, only the stack trace is printed.
		View btnReboot = findViewById(R.id.btnReboot);
		btnReboot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIElement.vibrate(FirmwareUpdateActivity.this);

				navigation_close();

				// try to restore application mode
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							deviceManager.sendMessage(MessageFactory.getInstance().getMessageCommandID("BootloaderDeviceModeMessage", "START_APPLICATION"));
							Thread.sleep(500);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
									deviceManager.disconnect();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		View btnDisconnect = findViewById(R.id.btnDisconnect);
		btnDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIElement.vibrate(FirmwareUpdateActivity.this);

				navigation_close();

				// Finishes first and then closes the connection, without sending anything to the
				// device.
				finish();
				deviceManager.disconnect();
			}
		});

		View btnOnlineUpdate = findViewById(R.id.btnOnlineUpdate);
		btnOnlineUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIElement.vibrate(FirmwareUpdateActivity.this);

				navigation_close();

				// Online update and settings open on top of this activity, which is not finished.
				Intent intent = new Intent(FirmwareUpdateActivity.this, OnlineUpdateActivity.class);
				startActivity(intent);
			}
		});

		View btnSettings = findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIElement.vibrate(FirmwareUpdateActivity.this);

				navigation_close();

				Intent intent = new Intent(FirmwareUpdateActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the toast, dismisses it after TOAST_DURATION_MS and finishes 100 ms later. The Handler
	 * binds to the calling thread's looper, so this runs from the UI thread.
	 */
	private void showToastAndFinish(String toastText) {
		ToastDialog toastDialog = new ToastDialog(this, toastText);
		toastDialog.show();
		toastDialog.dismissDelayed(TOAST_DURATION_MS);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FirmwareUpdateActivity.this.finish();
			}
		}, TOAST_DURATION_MS + 100);
	}
}
