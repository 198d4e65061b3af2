/*
 * Keeps a static, ordered record of dialogs so the one shown most recently and still on screen can
 * be found. RemoteDialog subclasses and dialogs passed to track call register when shown and
 * unregister when stopped or dismissed; getTopWindow takes the last entry of getVisibleWindows.
 */
package elrino.devicemanager.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteWindows {

	/**
	 * Copy-on-write lets getVisibleWindows iterate while dialogs register or unregister.
	 */
	private static final List<Dialog> windows=new CopyOnWriteArrayList<Dialog>();

	public static void register(Dialog window) {
		// Removing first keeps one entry per dialog and moves a re-shown dialog to the end, which
		// getTopWindow treats as the top.
		windows.remove(window);
		windows.add(window);
	}
	
	public static void unregister(Dialog window) {
		windows.remove(window);
	}
	
	/** To be called on each created dialog */
	public static void track(final Dialog dialog) {
		if(dialog==null)
			return;
		// A dialog holds one show and one dismiss listener, so these replace any set earlier.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				register(dialog);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				unregister(dialog);
			}
		});
		// handle case if already showing
		if(dialog.isShowing()) {
			register(dialog);
		}
	}
	
	/** Returns list of dialogs currently on screen */
	public static List<Dialog> getVisibleWindows() {
		ArrayList<Dialog> visible = new ArrayList<Dialog>();
        for (Dialog dlg : windows) {
        	if(!dlg.isShowing())
        		continue;
            Window window = dlg.getWindow();
            if(window==null) continue;
            View decor = window.getDecorView();
            // Only dialogs whose decor view is shown and laid out with a nonzero size count, kept
            // in registration order.
            if(decor!=null && decor.isShown() && decor.getWidth()>0 && decor.getHeight()>0)
            	visible.add(dlg);
        }

        return visible;
    }

	public static Dialog getTopWindow() {
		List<Dialog> visible = getVisibleWindows();
		if(visible.isEmpty())
			return null;
		return visible.get(visible.size()-1);
	}
}
