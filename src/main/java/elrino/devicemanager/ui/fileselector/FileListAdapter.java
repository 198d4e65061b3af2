package elrino.devicemanager.ui.fileselector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import elrino.devicemanager.R;

/**
 * Array adapter used to fill in file listbox.
 */
public class FileListAdapter extends BaseAdapter {

	/** current context */
	private final Context mContext;
	/** array of file entries */
	private final ArrayList<FileData> mFileDataArray;

	/**
	 * @param context 
	 * 		current context
	 * @param objects 
	 * 		array of file entries
	 */
	public FileListAdapter(final Context context, final List<FileData> objects) {
		super();
		// The caller's list is kept by reference, and it must be an ArrayList or the cast throws
		// ClassCastException.
		mFileDataArray = (ArrayList<FileData>) objects;
		mContext = context;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mFileDataArray.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(final int position) {
		return mFileDataArray.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(final int position) {
		// The id is the position. FileSelector treats id 0 as the row of the parent-directory
		// entry.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		FileData fileDataEntry = mFileDataArray.get(position);

		// A new view is built on every call, and convertView is not reused.
		TextViewWithImage textView = new TextViewWithImage(mContext);


		textView.setText(fileDataEntry.getFileName());

		// A file type other than 0 to 2 leaves the id at -1.
		int id = -1;

		// 0 = parent directory, 1 = directory, 2 = file
		switch (fileDataEntry.getFileType()) {

		case 0:
			id = R.drawable.up_folder;
			break;

		case 1:
			id = R.drawable.folder;
			break;

		case 2:
			id = R.drawable.file;
			break;

		}

		textView.setImageResource(id);

		return textView;
	}

}
