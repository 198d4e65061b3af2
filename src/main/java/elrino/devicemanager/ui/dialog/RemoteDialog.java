package elrino.devicemanager.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * You need to override each new RemoteDialog exntededing Dialog
 * duplicating the original constructor and register (unregister)
 * with onStart() (onStop()) method to keep track of the topmost
 * opened window.
 */
public class RemoteDialog extends Dialog {

	/**
	 * Base for dialogs that must appear in RemoteWindows; they register on start and leave on
	 * stop.
	 */
	public RemoteDialog(Context context) {
		super(context);
	}
	
	public RemoteDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public RemoteDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context,cancelable,cancelListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		RemoteWindows.register(this);
	}
	
	@Override
	protected void onStop() {
		// Leaves the registry before the stop proceeds.
		RemoteWindows.unregister(this);
		super.onStop();
	}

}
