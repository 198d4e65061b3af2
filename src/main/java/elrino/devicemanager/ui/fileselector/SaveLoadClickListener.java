/*
 * Handles the save/load button of a FileSelector. It reads the typed file name and the current
 * directory, joins them into a path and checks that path for the chosen operation. If a check
 * fails, a toast with the matching string resource is shown for two seconds and the selector stays
 * open. Otherwise the path goes to the selector's OnHandleFileListener and the selector is
 * dismissed.
 */
package elrino.devicemanager.ui.fileselector;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.io.File;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.dialog.RemoteWindows;
import elrino.devicemanager.ui.dialog.ToastDialog;

public class SaveLoadClickListener implements View.OnClickListener {

	private final FileOperation mOperation;
	private final FileSelector mFileSelector;
	private final Context mContext;

	public SaveLoadClickListener( final FileOperation operation,
								  final FileSelector fileSelector,
								  final Context context ) {
		mOperation = operation;
		mFileSelector = fileSelector;
		mContext = context;
	}

	public void onClick( final View view ) {
		// 0 means no error, since Android string resource ids are never 0.
		int errorMessage = 0;

		final String fileName = mFileSelector.getSelectedFileName();

		// An empty name stops here; checkFileName has already shown an alert.
		if (checkFileName(fileName)) {

			final String filePath = mFileSelector.getCurrentLocation().getAbsolutePath()
					+ File.separator + fileName;
			final File file = new File( filePath );

			switch (mOperation) {

			case SAVE:
				// Saving to a name that doesn't exist yet is allowed; only an existing file that
				// can't be written is refused.
				if (file.exists() && !file.canWrite()) {
					errorMessage = R.string.cannotSaveFileMessage;
				}
				break;
			case LOAD:
				// Loading needs the file to exist and be readable, checked in that order, so a
				// missing file reports missingFile and not accessDenied.
				if (!file.exists()) {
					errorMessage = R.string.missingFile;
				}
				else if (!file.canRead()) {
					errorMessage = R.string.accessDenied;
				}
				break;
			}

			if (errorMessage != 0) {
				ToastDialog err = new ToastDialog(mContext, errorMessage);
				err.show();
				err.dismissDelayed(2000);
			} else {
				// The listener is called before the selector is dismissed.
				mFileSelector.mOnHandleFileListener.handleFile(filePath);
				mFileSelector.dismiss();
			}
		}
	}

	boolean checkFileName(String fileName) {

		boolean ok = true;

		// Only the empty string is rejected; any other text passes to the path checks in onClick.
		if (fileName.length() == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

			dialog.setTitle(R.string.information);
			dialog.setMessage(R.string.fileNameFirstMessage);
			dialog.setNeutralButton(R.string.okButtonText, null);

			RemoteWindows.track(dialog.show());

			ok = false;
		}

		return ok;
	}

}
