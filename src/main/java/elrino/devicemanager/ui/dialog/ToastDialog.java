/*
 * Shows a short message in a borderless dialog that cannot be cancelled, with text given either as
 * a string or a string resource id. The text can be changed later through setText. Callers here
 * show it and then call dismissDelayed, using 2000 ms.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import elrino.devicemanager.R;

public class ToastDialog extends RemoteDialog {

    public ToastDialog(Context context, String txt) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_toast);
        // Neither back nor an outside touch closes it; only dismiss, usually through
        // dismissDelayed, does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setText(txt);
    }

    public ToastDialog(Context context, int resId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_toast);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setText(resId);
    }

    public void setText(int resId) {
        TextView txt = findViewById(R.id.content);
        txt.setText(resId);
    }

    public void setText(String text) {
        TextView txt = findViewById(R.id.content);
        txt.setText(text);
    }

    public void setBackground(int resId) {
        View root = findViewById(R.id.rootLayout);
        root.setBackgroundResource(resId);
    }

    /**
     * Delay is in milliseconds. new Handler() binds to the calling thread's Looper, so this must
     * be called from a thread that has one, normally the UI thread.
     */
    public void dismissDelayed(int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismiss();
            }
        }, delay);
    }
}
