/*
 * Builds the dialog used to export a configuration or a profile. The title depends on whether the
 * extension is ".daconf", and the comment field is prefilled from a device template. A result
 * reaches the caller's Listener in one of two ways. The file button opens a save-mode
 * FileSelector, adds the extension if it is absent and asks before overwriting an existing file.
 * The OK button instead derives the path from the typed filename. Neither path works until
 * setOKOnClickListener has stored the listener.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.fileselector.FileOperation;
import elrino.devicemanager.ui.fileselector.FileSelector;
import elrino.devicemanager.ui.fileselector.OnHandleFileListener;
import elrino.devicemanager.util.ConfigurationDatabase;
import elrino.devicemanager.util.ConfigurationHelper;

public class DatabaseExportDialog extends RemoteDialog {

	public interface Listener {
		public void onOkPressed(String filePath, String comment);
	}

	private String fileExtension;
	private Listener listener;
	
	@SuppressWarnings("deprecation")
	public DatabaseExportDialog(Context context, DeviceManager deviceManager, String fileExtension) {
		super(context);
		this.fileExtension = fileExtension;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_database_export);
		// Back key and outside touches cannot close this dialog, and nothing in this class
		// dismisses it, so closing is left to the handlers the caller installs.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Only the width is set, to about 91% of the screen; the height stays as the layout gives
		// it.
		params.width = (int)(metrics.widthPixels / 1.1);
		getWindow().setAttributes(params);

		((TextView) findViewById(R.id.tvTitle)).setText((".daconf".equals(fileExtension) ? R.string.DBEXPORT_TITLE_CONFIG : R.string.DBEXPORT_TITLE_PROFILE));
		((TextView) findViewById(R.id.tvDeviceName)).setText(deviceManager.getDeviceName());
		// Generate comment
		EditText comment = ((EditText) findViewById(R.id.comment));
		try {
			// The template path is the device definition folder of ApplicationData.deviceManager
			// plus "comment.template", filled in against the passed deviceManager. On any
			// exception the trace is printed and the field keeps its layout text.
			comment.setText(ConfigurationHelper.loadCommentTemplate(ApplicationData.deviceManager.getDeviceType().getDeviceDefinitionPath() + "comment.template", deviceManager));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.btnFile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clicks do nothing while no listener has been set through setOKOnClickListener.
				if (DatabaseExportDialog.this.listener != null) {
					String[] extensions = new String[1];
					// A single filter pattern for the selector, e.g. "*.daconf".
					extensions[0] = "*" + fileExtension;
					OnHandleFileListener resultHandler = new OnHandleFileListener() {
						@Override
						public void handleFile(String filePath) {
							UIElement.vibrate(getContext());
							UIElement.closeSoftKeyboard(getContext());
							// The check is on the lower-cased path, so "backup" becomes
							// "backup.daconf" while "Backup.DACONF" is kept as typed.
							if (!filePath.toLowerCase(Locale.getDefault()).endsWith(fileExtension)) {
								filePath += fileExtension;
							}
							if (new File(filePath).exists()) {
								// Confirm the overriding of existing file
								final QueryDialog overwriteDialog = new QueryDialog(getContext(), R.string.EXPORT_CONFIG_OVERRIDE);
								// filePath is reassigned above, so the inner listener needs this
								// final copy.
								final String confirmedPath = filePath;
								overwriteDialog.setOKOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										UIElement.vibrate(getContext());
										overwriteDialog.dismiss();
										UIElement.closeSoftKeyboard(getContext());
										// The comment typed in this dialog goes with the export.
										listener.onOkPressed(confirmedPath, ((EditText) findViewById(R.id.comment)).getText().toString());
									}
								});
								// Declining the overwrite only closes the query; nothing is
								// exported and this dialog stays open.
								overwriteDialog.setCancelOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										UIElement.vibrate(getContext());
										overwriteDialog.dismiss();
										UIElement.closeSoftKeyboard(getContext()); 
									}
								});
								overwriteDialog.show();
							} else {
								// Immediately start export
								listener.onOkPressed(filePath, ((EditText) findViewById(R.id.comment)).getText().toString());
							}
						}
					};
					// Opens in save mode, starting in the configuration folder of the current
					// device type.
					FileSelector fs = new FileSelector(DatabaseExportDialog.this.getContext(), FileOperation.SAVE, ApplicationData.deviceManager.getDeviceType().getDeviceConfigurationPath(), resultHandler, extensions);
					fs.show();
				}
			}});
	}

	/**
	 * The stored listener also serves the file button's path, not just btnOK.
	 */
	public void setOKOnClickListener(Listener listener) {
		this.listener = listener;
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					EditText filename = (EditText) findViewById(R.id.filename);
					EditText comment = ((EditText) findViewById(R.id.comment));
					// The path is built from the typed name through ConfigurationDatabase and the
					// dialog's extension. The file-exists check of the file-button path is not
					// made here.
					listener.onOkPressed(ConfigurationDatabase.getDeviceFilename(ApplicationData.deviceManager, filename.getText().toString(), false, fileExtension), comment.getText().toString());
				}
			}
		});
	}

	public void setCancelOnClickListener(View.OnClickListener listener) {
		// Installs the caller's handler directly, so that handler must dismiss the dialog if it is
		// to close.
		findViewById(R.id.btnCancel).setOnClickListener(listener);
	}

}
