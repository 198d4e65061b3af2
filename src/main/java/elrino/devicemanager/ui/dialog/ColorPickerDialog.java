/*
 * Shows a dialog for mixing a colour from three seek bars, one each for red, green and blue, with
 * a live preview swatch and a numeric label per channel. Each bar's change handler stores its
 * progress in the matching field and calls update(). update() repaints the swatch, bars and labels
 * from those fields. The updating flag stops the bar callbacks from re-entering update(). Only the
 * OK button passes the final three values to the listener registered through setListener.
 */
package elrino.devicemanager.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.ColorPickerListener;
import elrino.devicemanager.ui.UIElement;

public class ColorPickerDialog extends RemoteDialog {

	private ColorPickerListener listener;
	/**
	 * Reentrancy guard for update(). It is true only while update() is pushing values back into
	 * the views.
	 */
	private boolean updating = false;
	/**
	 * Current channel values, seeded by the constructor and then overwritten by the seek bars.
	 * They are cast to int for Color.rgb and setProgress, so they are expected in 0–255.
	 */
	private long red, green, blue;
	
	@SuppressWarnings("deprecation")
	public ColorPickerDialog(Activity context, DeviceManager deviceManager, long red, long green, long blue) {
		super(context);
        this.red = red;
        this.green = green;
        this.blue = blue;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_colorpicker);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The dialog covers about 91% of the screen in each direction, e.g. a 1080-pixel-wide
		// display gives (int)(1080 / 1.1) = 981 pixels.
		params.width = (int)(metrics.widthPixels / 1.1);
		params.height = (int)(metrics.heightPixels / 1.1);
		getWindow().setAttributes(params);

		// Measures the first four characters of the sample string in the red label's paint and
		// uses that as the minimum width for all three labels. That fits the leading space plus a
		// three-digit value like " 255", so the labels keep their width as the numbers change.
		Rect bounds = new Rect();
		((TextView) findViewById(R.id.valueRed)).getPaint().getTextBounds("555555", 0, 4, bounds);
		((TextView) findViewById(R.id.valueRed)).setMinWidth(bounds.width());
		((TextView) findViewById(R.id.valueGreen)).setMinWidth(bounds.width());
		((TextView) findViewById(R.id.valueBlue)).setMinWidth(bounds.width());

		final SeekBar seekbarRed = (SeekBar) findViewById(R.id.seekBarRed);
		seekbarRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int value, boolean user) {
				// React on changes of the seek bar
				ColorPickerDialog.this.red = seekbarRed.getProgress();
				update();
			}
		});
		final SeekBar seekbarGreen = (SeekBar) findViewById(R.id.seekBarGreen);
		seekbarGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int value, boolean user) {
				// React on changes of the seek bar
				ColorPickerDialog.this.green = seekbarGreen.getProgress();
				update();
			}
		});
		final SeekBar seekbarBlue = (SeekBar) findViewById(R.id.seekBarBlue);
		seekbarBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int value, boolean user) {
				// React on changes of the seek bar
				ColorPickerDialog.this.blue = seekbarBlue.getProgress();
				update();
			}
		});

		findViewById(R.id.okbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIElement.vibrate(v.getContext());
				// The dialog is dismissed before the listener is told. The cancel button, back key
				// and outside touches all close it without any result reaching the listener.
				dismiss();

				// Pass result to the listener
				if (listener != null) {
					listener.onColorPickerResult(ColorPickerDialog.this.red, ColorPickerDialog.this.green, ColorPickerDialog.this.blue);
				}
			}
		});
		findViewById(R.id.cancelbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIElement.vibrate(v.getContext());
				cancel();
			}
		});
		
		// The first paint pushes the constructor values into the swatch, bars and labels; until
		// then the bars show their layout defaults.
		update();
	}
	
	public void setListener(ColorPickerListener listener) {
		this.listener = listener;
	}

	/**
	 * Updates the view with the current values
	 */
	public void update() {
		// The setProgress calls below fire onProgressChanged, which calls update() again. This
		// early return ends that nested call, after the handler has already stored the bar's
		// progress.
		if (updating) {
			return;
		}
		updating = true;
		findViewById(R.id.llColorPreview).setBackgroundColor(Color.rgb((int)red, (int)green, (int)blue));
		SeekBar seekbarRed = (SeekBar) findViewById(R.id.seekBarRed);
		SeekBar seekbarGreen = (SeekBar) findViewById(R.id.seekBarGreen);
		SeekBar seekbarBlue = (SeekBar) findViewById(R.id.seekBarBlue);
		seekbarRed.setProgress((int)red);
		seekbarGreen.setProgress((int)green);
		seekbarBlue.setProgress((int)blue);
		((TextView) findViewById(R.id.valueRed)).setText(" " + red);
		((TextView) findViewById(R.id.valueGreen)).setText(" " + green);
		((TextView) findViewById(R.id.valueBlue)).setText(" " + blue);
		updating = false;
	}
}
