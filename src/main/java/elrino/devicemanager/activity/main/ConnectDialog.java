/*
 * Non-cancelable dialog that reports connection progress for one device. It shows the device's
 * name, an icon for its connection type scaled to nearly the screen width, and a progress bar.
 * Callers drive the text and bar through setActionText, which may be called off the UI thread, and
 * attach their cancel action through setOnClickListener.
 */
package elrino.devicemanager.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.RemoteDialog;

public class ConnectDialog extends RemoteDialog {

    public ConnectDialog(Context context, DeviceListAdapter.Device device) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connect);

        // Neither the back key nor a tap outside closes the dialog, so closing is left to code,
        // for example the cancel button's listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView devname = findViewById(R.id.connectTarget);
        devname.setText(device.deviceName);

        ImageView typeIcon = findViewById(R.id.typeIcon);

        int resId = 0;

        // Type names are compared case-insensitively, the same mapping DeviceListAdapter uses for
        // its row icons.
        if (device.deviceType.equalsIgnoreCase("USB")) {
            resId = R.drawable.confilter_usb;
        }
        else if (device.deviceType.equalsIgnoreCase("Wifi")) {
            resId = R.drawable.confilter_wifi;
        }
        else if (device.deviceType.equalsIgnoreCase("Bluetooth")) {
            resId = R.drawable.confilter_bt;
        }
        else if (device.deviceType.equalsIgnoreCase("Bluetooth 4.0")) {
            resId = R.drawable.confilter_bt40;
        }
        else if (device.deviceType.equalsIgnoreCase("Transportserver")) {
            resId = R.drawable.confilter_transportserver;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(typeIcon.getContext().getResources(), resId);
        Display display = ((WindowManager)typeIcon.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Target width is the screen width less an eleventh (integer division), and the height
        // keeps the bitmap's aspect ratio: on a 1080 px wide screen width = 1080 - 98 = 982, and a
        // 400x200 icon gives ratio 0.5 and height 491.
        int width = outMetrics.widthPixels - (outMetrics.widthPixels / 11);
        double ratio = (double)bitmap.getHeight() / bitmap.getWidth();
        int height = (int)(width * ratio);
        bitmap = UIElement.scaleBitmap(bitmap, width, height);
        typeIcon.setImageBitmap(bitmap);

        ProgressBar progressBar = findViewById(R.id.connectProgress);
        progressBar.setProgress(0);
    }

    public void setActionText(final int resid, final int step) {
        final TextView actionTextView = findViewById(R.id.connectText);
        final ProgressBar progress = findViewById(R.id.connectProgress);

        // Posting to the view runs the update on the UI thread, so connection code on a background
        // thread can report steps; step becomes the bar's progress value.
        actionTextView.post(new Runnable() {
            public void run() {
                actionTextView.setText(resid);
                progress.setProgress(step);
            }
        });
    }

    /**
     * Sets the cancel button's handler, replacing any earlier one.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        Button cancelBtn = findViewById(R.id.btnCancel);
        cancelBtn.setOnClickListener(onClickListener);
    }
}
