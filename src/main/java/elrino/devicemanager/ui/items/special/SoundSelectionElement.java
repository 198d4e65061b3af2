/*
 * Shows a labelled pick list of sounds as a TextView styled like a spinner, with a scaled arrow at
 * its right. A tap opens a SelectionDialog over valueList with the current index preselected. The
 * chosen key is written as a long device value under this element's ID, and then firePostChange
 * runs. The sound type is either a number or the name of another device value. valueList is
 * rebuilt only when that resolved type changes. update reads the stored value, refills the list if
 * needed and shows the entry whose key matches. If the type changed after the first fill, the
 * shown value is reset to zero.
 */
package elrino.devicemanager.ui.items.special;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import elrino.devicemanager.R;
import elrino.devicemanager.communication.SoundManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.SelectionDialog;

public class SoundSelectionElement extends UIElement {
	private LinearLayout rootLayout;

	protected TextView description;
	private TextView spinner;

	/**
	 * Kept as a string and resolved anew by each fillSelectionValues call, so a type taken from a
	 * device value follows that value's changes.
	 */
	private String soundtypeid;

	private Vector<SelectionDialog.KeyValue> valueList = new Vector<SelectionDialog.KeyValue>();
	private AdapterView.OnItemSelectedListener listener;
	/**
	 * Index into valueList, not a sound key. It is -1 until setSelectedItem first runs and is
	 * passed to the dialog as the preselected row.
	 */
	private int selected = -1;

	/**
	 * Last type loaded into valueList; -1 makes the first fill run unless the resolved id is
	 * itself -1.
	 */
	private int soundtypeidFilled = -1;
	/**
	 * The constructor calls fillSelectionValues, so this is usually already false when update
	 * first runs. From then on update zeroes the value only when the sound type has changed.
	 */
	private boolean initialFill = true;


	public SoundSelectionElement(final LinearLayout rootLayout, String name, String descriptionText, String soundtypeid, float indentFactor) {
		super(name, rootLayout);

		this.rootLayout = rootLayout;
		this.soundtypeid = soundtypeid;

		// Falls back to the element name when no description text is given.
		this.description = addDescription(rootLayout, (descriptionText == null || descriptionText.equals("")) ? name : descriptionText, false, false, false, false, BASE_SIZE);
        ((LinearLayout.LayoutParams)description.getLayoutParams()).topMargin = 19;

        LinearLayout.LayoutParams descriptionParams = ((LinearLayout.LayoutParams) description.getLayoutParams());
		// The indent grows with indentFactor: a factor of 1.5 adds 57 to the left margin. The
		// spinner below gets the same indent so both line up.
		descriptionParams.leftMargin += 38 * indentFactor;

		// create spinner

		spinner = new TextView(rootLayout.getContext());
		LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// do same as the above to spinner
        spinnerParams.topMargin = 19;
        spinnerParams.bottomMargin = 19;
		spinnerParams.rightMargin = 5;
		spinnerParams.leftMargin += 38 * indentFactor;

		spinner.setPadding(19, 0, 19, 0);

		spinner.setLayoutParams(spinnerParams);
		spinner.setBackgroundResource(R.drawable.textview_selction);
		spinner.setTextSize(22.800001f);
		spinner.setGravity(Gravity.LEFT);
		spinner.setTextColor(textColor(spinner));

		// set spinner height to two lines of description
		Rect rect = new Rect();

		Paint textPaint = spinner.getPaint();
		textPaint.getTextBounds("X", 0, 1, rect);
		// The height is twice the bounds of a capital X at the 22.8 text size, not the full line
		// height.
		int spinnerHeight = 2 * rect.height();

		spinner.setHeight(spinnerHeight);

		rootLayout.addView(spinner);
		Resources res = rootLayout.getContext().getResources();

		Bitmap arrow = BitmapFactory.decodeResource(res, R.drawable.selection_arrow);
		double arrowHeight = spinnerHeight / 1.2f;  // allow a bit more than one line of text
		// Keeps the bitmap's aspect ratio. Example: a spinner height of 60 gives an arrow 50 high,
		// and a 20x40 bitmap is then scaled to 25x50.
		double arrowWidth = (double) arrow.getWidth() / arrow.getHeight() * arrowHeight;

		BitmapDrawable arrowDrawable = new BitmapDrawable(scaleBitmap(arrow, (int) arrowWidth, (int) arrowHeight));

		spinner.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);

		// Loads the list once up front, so the dialog has entries even before the first update.
		fillSelectionValues();

		this.spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				vibrate();

				// valueList and selected are read at tap time, so the dialog reflects the latest
				// refill and selection.
				new SelectionDialog(rootLayout.getContext(), valueList,
						selected, description.getText().toString(), new SelectionDialog.Listener() {
					@Override
					public void onItemSelection(int value) {
						try {
							// The chosen key is written under this element's ID. firePostChange
							// runs only if the write succeeded.
							getDeviceManager().setLongValue(getID(), value);
						}
						catch (Exception e) {
							e.printStackTrace();
							return;
						}
						firePostChange();
					}
				}).show();
			}
		});

		// A long press is consumed after vibrating, so it does not also count as a click.
		spinner.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vibrate();
				return true;
			}
		});
	}

	@Override
	public void close() {
		rootLayout.removeView(description);
		rootLayout.removeView(spinner);
	}

	@Override
	public void setVisible(boolean value) {
		description.setVisibility(value ? View.VISIBLE : View.GONE);
		spinner.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * fills valueList with the sounds of the current sound type
	 *
	 * @return true, if the list changed
	 */
	public boolean fillSelectionValues() {
		boolean filled = false;

		// the sound type is either a number or the name of a device value
		int id;

		// Example: "3" parses directly to type 3. A name that fails to parse is looked up as a
		// device value, and if that lookup also fails, type 0 is used.
		try {
			id = Integer.parseInt(soundtypeid);
		} catch (Exception e_strtint) {
			try {
				id = (int) getDeviceManager().getLongValue(soundtypeid);
			} catch (Exception e_getlong) {
				id = 0;
				e_getlong.printStackTrace();
			}
		}

		// Skipping the rebuild when the type is unchanged keeps valueList and the selected index
		// stable between updates.
		if (soundtypeidFilled != id) {
			SoundManager.SoundDictionary dictionary = getDeviceManager().soundManager.dictionaries.get(id);

			valueList.clear();

			// insert an empty entry with key 0
			valueList.add(new SelectionDialog.KeyValue(0, ""));
			ArrayList<Integer> keys = new ArrayList<Integer>(dictionary.sounds.keySet());
			Collections.sort(keys);

			for(int n : keys) {
				SoundManager.SoundFile sound = dictionary.sounds.get(n);

				String soundName = sound.filename;
				// Same trimming as the sound list: "abcBig_Bell.wav" becomes "Big Bell".
				soundName = soundName.substring(3, soundName.length() - 4);  // cut off the three-character prefix and the extension
				soundName = soundName.replaceAll("_", " ");

				valueList.add(new SelectionDialog.KeyValue(n, soundName));

			}

			soundtypeidFilled = id;
			initialFill = false;
			filled = true;
		}

		return filled;
	}

	@Override
	public void update() {
		try {
			// The stored value is read before the refill, so it can still be overridden below.
			int curValue = (int) getDeviceManager().getLongValue(getID());
			boolean doFire = !initialFill;

			boolean fill = fillSelectionValues();

			// if the list was refilled after the initial fill, reset the value to zero
			if (fill && doFire) {
				curValue = 0;
			}

			setSelectedItem(curValue);
		} catch (Exception e) {
			Log.e("devicemanager", "Error update", e);
		}
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * A linear search returns on the first entry with a matching key. If none matches, the text is
	 * blanked and index 0 is chosen.
	 */
	public void setSelectedItem(int value) {
		int n = 0;

		for (SelectionDialog.KeyValue sv : valueList) {
			if (sv.key == value) {
				spinner.setText(sv.value);
				selected = n;
				return;
			}

			n++;
		}

		spinner.setText("");
		selected = 0;
	}

	public void setEnabled(boolean value) {
		spinner.setEnabled(value);
	}
}
