/*
 * Shows a message with an OK button whose action the caller sets, either its own listener or
 * setOKOnClickListenerDefaultClose, which vibrates and dismisses. The string constructor uses the
 * comment layout widened to the screen width divided by 1.1; the resource-id constructor uses the
 * info layout at its default width.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.UIElement;

public class ShowCommentDialog extends RemoteDialog {

	public ShowCommentDialog(final Context context, String msg) {
		super(context);

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);   

		setContentView(R.layout.dialog_showcomment);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// E.g. a 720 px wide screen gives a 654 px dialog.
		params.width=(int)(metrics.widthPixels/1.1);
		getWindow().setAttributes(params);
		
		((TextView)findViewById(R.id.content)).setText(msg);
	}

	public ShowCommentDialog(final Context context, int msgId) {
		super(context);

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);   

		// This layout must also provide content and btnOK, since the message text and
		// setOKOnClickListener look them up by those ids.
		setContentView(R.layout.dialog_info);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		((TextView)findViewById(R.id.content)).setText(msgId);
	}
	
	/** Sets default OnClick action for OK button, ie. dismiss and vibrate */
	public void setOKOnClickListenerDefaultClose() {
		setOKOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIElement.vibrate(getContext());
				ShowCommentDialog.this.dismiss();
			}
		});		
	}
	
	public void setOKOnClickListener(View.OnClickListener listener) {
		Button b=(Button)findViewById(R.id.btnOK);
		b.setOnClickListener(listener);
	}
	
}
