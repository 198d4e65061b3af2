/*
 * Lets the user browse the file system inside a dialog and choose or type a file name for saving
 * or loading. mCurrentLocation is the shared state. Taps on the list, the filter spinner and the
 * new-folder action change it or re-read it, then call makeList, which rebuilds the list adapter
 * from that directory's filtered entries. A tapped file's name goes into the fileName field. The
 * save/load button's SaveLoadClickListener later reads that field and getCurrentLocation, then
 * hands the full path to mOnHandleFileListener. The constructor must look up views only after
 * setContentView, and must prepare the spinner before the file list, which reads its selection.
 */
package elrino.devicemanager.ui.fileselector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.dialog.RemoteWindows;
import elrino.devicemanager.ui.dialog.ToastDialog;

/**
 * File selection dialog.
 */
public class FileSelector
{
	/** current context */
	private Context mContext = null;

	/**
	 * Package-private so SaveLoadClickListener can deliver the chosen path through it.
	 */
	final OnHandleFileListener mOnHandleFileListener;
	private final Dialog mDialog;

	private Spinner mFilterSpinner = null;
	private ListView mFileListView = null;

	private Button mSaveLoadButton = null;
	private Button mNewFolderButton = null;
	private Button mCancelButton = null;

	/**
	 * The directory being shown. It changes on each navigation, and getCurrentLocation exposes it
	 * to SaveLoadClickListener.
	 */
	private File mCurrentLocation = null;
	private String[] mFileFilters;

	//---------------------------------------------------------------------------------------------

	public FileSelector(final Context context,
								final FileOperation operation,
								final String defaultStartDirectory,
								final OnHandleFileListener onHandleFileListener,
								final String[] fileFilters) {
		mContext = context;

		mFileFilters = fileFilters;

		// defaultStartDirectory must not be null. An empty string starts at external storage if
		// readable, else at the system root directory.
		if (defaultStartDirectory.equals( "" )) {
			final File sdCardDirectory = Environment.getExternalStorageDirectory();

			if (sdCardDirectory.canRead()) {
				mCurrentLocation = sdCardDirectory;
			}
			else {
				mCurrentLocation = Environment.getRootDirectory();
			}

		}
		else {
			mCurrentLocation = new File( defaultStartDirectory );
		}

		this.mOnHandleFileListener = onHandleFileListener;

		mDialog = new Dialog( context );
		mDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		mDialog.setContentView( R.layout.activity_fileselector );
		mDialog.setCancelable( false );
		mDialog.setCanceledOnTouchOutside( false );
		// The dialog is passed to RemoteWindows.track, as every dialog this class shows is.
		RemoteWindows.track( mDialog );
		mDialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );

		mDialog.setTitle( mCurrentLocation.getAbsolutePath() );

		// Size window relative to screen width
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// Only the width is scaled, e.g. 1080 px wide gives 981 px; the height follows the layout.
		lp.width = (int) (metrics.widthPixels / 1.1);
		mDialog.getWindow().setAttributes(lp);

		// Order matters: prepareFilesList reads the spinner's selected item, so the spinner needs
		// its adapter first.
		prepareFilterSpinner(fileFilters);

		prepareFilesList();

		setSaveLoadButton(operation);

		setNewFolderButton(operation);

		setCancelButton();

	}

	/**
	 * Initializes list of file filters.
	 */
	private void prepareFilterSpinner(String[] filters) {
		mFilterSpinner = mDialog.findViewById(R.id.fileFilter);

		// No filters means one "*.*" entry, so every file is listed, and the spinner is disabled.
		if (filters == null || filters.length == 0) {
			filters = new String[] { FileUtils.FILTER_ALLOW_ALL };
			mFilterSpinner.setEnabled(false);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_fileselector, filters);

		mFilterSpinner.setAdapter(adapter);

		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

			public void onItemSelected( final AdapterView<?> parent,
										final View selectedItemView,
										final int pos,
										final long id ) {

				// Assumes item_fileselector inflates to a TextView.
				String selectedFilter = ((TextView) selectedItemView).getText().toString();

				makeList( mCurrentLocation, selectedFilter );

			}

			public void onNothingSelected( final AdapterView<?> parent ) {
			}
		};

		mFilterSpinner.setOnItemSelectedListener( listener );
		// The spinner is hidden, but its adapter and selection are still what the file list is
		// filtered by.
		mFilterSpinner.setVisibility( View.GONE );
	}

	//---------------------------------------------------------------------------------------------

	/**
	 *  Initializes list of files.
	 */
	private void prepareFilesList() {

		mFileListView = mDialog.findViewById(R.id.fileList);

		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
				final EditText enteredText = mDialog.findViewById(R.id.fileName);
				enteredText.setText("");

				// FileListAdapter.getItemId returns the position, so this branch handles the first
				// row, which is treated as the parent link. At a root with no parent, the first
				// row is an ordinary entry and goes to onItemSelect.
				if (id == 0) {
					final String parentDirectoryPath = mCurrentLocation.getParent();

					if (parentDirectoryPath != null) {
						String parentFilter;
						// Reading the spinner's selected view can fail, for example when no view
						// is laid out; then the first configured filter is used if there is one.
						try {
							parentFilter = ((TextView) mFilterSpinner.getSelectedView()).getText().toString();
						} catch (Exception e) {
							parentFilter = "";
							if(mFileFilters != null && mFileFilters.length >= 1) {
								parentFilter = mFileFilters[0];
							}
						}
						mCurrentLocation = new File(parentDirectoryPath);
						makeList(mCurrentLocation, parentFilter);
					} else {
						onItemSelect(parent, pos);
					}

				} else {
					onItemSelect(parent, pos);
				}

				// Title tracks the directory after any navigation.
				mDialog.setTitle(mCurrentLocation.getAbsolutePath());

			}
		});

		// With an adapter set, the spinner starts on its first filter, which drives the initial
		// listing.
		final String selectedFilter = mFilterSpinner.getSelectedItem().toString();

		makeList( mCurrentLocation, selectedFilter );

	}

	private void makeList( final File directory, final String filter ) {
		ArrayList<FileData> fileDataArray = new ArrayList<>();

		// 0 = parent directory entry
		if (directory.getParent() != null) {
			fileDataArray.add(new FileData("../", 0));
		}

		// listFiles returns null for an unreadable path or a non-directory; then only the parent
		// entry, if any, is listed.
		File filesList[] = directory.listFiles();

		if (filesList != null) {
			ArrayList<FileData> directoryArray = new ArrayList<>();

			for (int ii = 0; ii < filesList.length; ii++) {
				File file = filesList[ii];

				// Directories always pass. Files pass under "*.*", or when their lower-cased name
				// ends with the filter minus its first character, e.g. "*.bin" accepts "FW.BIN".
				if (FileUtils.accept(file, filter)) {

					// 1 = directory, 2 = file
					int fileType = file.isDirectory()
							? 1 : 2;

					directoryArray.add(new FileData(filesList[ii].getName(), fileType));
				}
			}

			fileDataArray.addAll(directoryArray);
			// Ordering, including where "../" lands, comes from FileData's natural order.
			Collections.sort(fileDataArray);
		}

		// Guards calls made before prepareFilesList has bound the list view.
		if (mFileListView != null) {
			final FileListAdapter adapter = new FileListAdapter(mContext, fileDataArray);
			mFileListView.setAdapter(adapter);
		}

	}

	private void onItemSelect( final AdapterView<?> parent, final int pos ) {

		final FileData file = (FileData) parent.getItemAtPosition(pos);
		final String fileName = file.getFileName();
		// Path of the tapped entry, built from the current directory and the row's name.
		final String filePath = mCurrentLocation.getAbsolutePath()
				+ File.separator
				+ fileName;
		final File currentFile = new File(filePath);

		// Unreadable entries show a toast and leave the location and list unchanged.
		if (!currentFile.canRead()) {
			showToast("Access denied!!!");
			return;
		}

		// Entering a directory moves mCurrentLocation and relists it with the current filter,
		// using the same fallback as the parent link.
		if (currentFile.isDirectory()) {
			mCurrentLocation = currentFile;

			String directoryFilter;
			try {
				directoryFilter = ((TextView) mFilterSpinner.getSelectedView()).getText().toString();
			} catch (Exception e) {
				directoryFilter = "";
				if(mFileFilters != null && mFileFilters.length >= 1) {
					directoryFilter = mFileFilters[0];
				}
			}

			makeList( mCurrentLocation, directoryFilter );

		}
		else if (currentFile.isFile()) {
			// Choosing a file only fills the name field; nothing is delivered until the save/load
			// button is pressed.
			final EditText enteredText = mDialog.findViewById( R.id.fileName );
			enteredText.setText(fileName);

		}
	}

	//---------------------------------------------------------------------------------------------

	private void setSaveLoadButton(final FileOperation operation) {
		mSaveLoadButton = mDialog.findViewById(R.id.fileSaveLoad);

		switch (operation) {

		case SAVE:
			mSaveLoadButton.setText(R.string.saveButtonText);
			break;

		case LOAD:
			mSaveLoadButton.setText(R.string.loadButtonText);
			break;

		}

		// The listener gets this selector so it can read the typed name and location and dismiss
		// the dialog.
		mSaveLoadButton.setOnClickListener(new SaveLoadClickListener(operation, this, mContext));
	}

	private void setNewFolderButton(final FileOperation operation) {
		mNewFolderButton = mDialog.findViewById(R.id.newFolder);

		// Both branches hide the button. The SAVE branch still wires it to openNewFolderDialog.
		switch (operation) {

		case SAVE:
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick( final View view ) {
					openNewFolderDialog();
				}
			};

			mNewFolderButton.setOnClickListener( listener );
			mNewFolderButton.setVisibility( View.GONE );
			break;

		case LOAD:
			mNewFolderButton.setVisibility( View.GONE );
			break;

		}
	}

	private void openNewFolderDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.newFolderButtonText);
		dialog.setMessage(R.string.newFolderDialogMessage);

		final EditText input = new EditText(mContext);
		dialog.setView(input);

		dialog.setPositiveButton(R.string.createButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String filePath = mCurrentLocation.getAbsolutePath()
						+ File.separator
						+ input.getText().toString();

				final File folder = new File(filePath);
				// mkdir returns false if the folder already exists or can't be created; either way
				// the list is rebuilt afterwards.
				final boolean wasSuccessful = folder.mkdir();

				if (wasSuccessful) {
					showToast(mContext.getString(R.string.folderCreationOk));
				} else {
					showToast(mContext.getString(R.string.folderCreationError));
				}

				// refresh view
				String filter = ((TextView) mFilterSpinner.getSelectedView()).getText().toString();
				makeList(mCurrentLocation, filter);

			}
		});

		RemoteWindows.track(dialog.show());
	}

	private void setCancelButton() {
		mCancelButton = mDialog.findViewById(R.id.fileCancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling closes the dialog without calling the file listener.
				mDialog.cancel();
			}
		});
	}

	//---------------------------------------------------------------------------------------------

	/**
	 * @return current selected file
	 */
	public String getSelectedFileName() {
		// Holds either a tapped file's name or whatever the user typed; it is empty after any list
		// tap that was not on a file.
		EditText enteredText = mDialog.findViewById(R.id.fileName);
		return enteredText.getText().toString();
	}

	/**
	 * @return current selected location
	 */
	public File getCurrentLocation() {
		return mCurrentLocation;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * Show a short toast message.
	 * @param message to show
	 */
	private void showToast(String message) {
		ToastDialog err = new ToastDialog(mContext, message);
		err.show();
		// Message stays for 2000 ms.
		err.dismissDelayed(2000);
	}

}
