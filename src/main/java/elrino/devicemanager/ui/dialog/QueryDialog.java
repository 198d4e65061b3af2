/*
 * Shows a titleless confirmation dialog whose message comes from a string or a string resource id;
 * both constructors build the same window. Callers attach the OK and Cancel actions through the
 * two setters.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import elrino.devicemanager.R;

public class QueryDialog extends RemoteDialog {
	
	public QueryDialog(Context context, String msg) {
		super(context);

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);   

		setContentView(R.layout.dialog_query);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		((TextView)findViewById(R.id.content)).setText(msg);
	}

	public QueryDialog(Context context, int msgId) {
		super(context);

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);   

		setContentView(R.layout.dialog_query);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		((TextView)findViewById(R.id.content)).setText(msgId);
	}
	
	/**
	 * This class wires no action to either button, so the given listener decides whether the
	 * dialog closes.
	 */
	public void setOKOnClickListener(View.OnClickListener listener) {
		Button b=(Button)findViewById(R.id.btnOK);
		b.setOnClickListener(listener);
	}
	
	public void setCancelOnClickListener(View.OnClickListener listener) {
		Button b=(Button)findViewById(R.id.btnCancel);
		b.setOnClickListener(listener);
	}
	
}
