/*
 * Builds a labelled choice row in a LinearLayout: a description label and a tappable text bar with
 * a scaled arrow icon, whose entries are integer keys parsed from the values strings and paired
 * with localized labels. Tapping the bar opens a SelectionDialog over valueList with the current
 * index, and the chosen item is written to the device manager under this element's id before
 * firePostChange runs. A long press shows an information dialog for the default value. update
 * reads the stored value back, and setSelectedItem maps it to the shown label and index.
 */
package elrino.devicemanager.ui.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.SelectionDialog;
import elrino.devicemanager.ui.dialog.SettingsInformationDialog;
import elrino.devicemanager.util.ResourceUtil;

public class SelectionElement extends UIElement {
    private LinearLayout rootLayout;
    private TextView spinner;
    private AdapterView.OnItemSelectedListener listener;
    protected TextView description;
    private Vector<SelectionDialog.KeyValue> valueList;
    /**
     * Index into valueList of the entry now shown. It stays -1 until setSelectedItem finds a
     * matching key, and it is handed to the dialog as the current choice.
     */
    private int selected = -1;

    public SelectionElement(final LinearLayout rootLayout, String id, String[] values, String descriptionText,
                            final String itemtext, float scale) {
        super(id, rootLayout);

        this.rootLayout = rootLayout;

        // A null or empty description falls back to the raw id as the label text.
        if (descriptionText == null || descriptionText.equals(""))
            descriptionText = id;

        description = addDescription(rootLayout, descriptionText, false, false, false, false, BASE_SIZE);
        LinearLayout.LayoutParams dlparams = (LinearLayout.LayoutParams) description.getLayoutParams();
        dlparams.topMargin = 19;
        dlparams = (LinearLayout.LayoutParams) description.getLayoutParams();
        // The label is indented by 38 scaled units, the same offset the bar gets below, so the two
        // line up.
        dlparams.leftMargin = (int) (dlparams.leftMargin + 38f * scale);

        spinner = new TextView(rootLayout.getContext());

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.topMargin = 19;
        lparams.bottomMargin = 19;
        lparams.rightMargin = 5;
        lparams.leftMargin = (int) (lparams.leftMargin + 38f * scale);
        spinner.setPadding(19, 0, 19, 0);
        spinner.setLayoutParams(lparams);
        spinner.setBackgroundResource(R.drawable.textview_selction);
        spinner.setTextSize(BASE_SIZE * 1.2f);
        spinner.setGravity(Gravity.LEFT);
        spinner.setTextColor(textColor(spinner));

        Rect bounds = new Rect();
        spinner.getPaint().getTextBounds("X", 0, 1, bounds);

        // The bar is twice the height of a capital X at its own text size (BASE_SIZE * 1.2), so it
        // grows with the font.
        int sheight = 2 * bounds.height();
        spinner.setHeight(sheight);

        rootLayout.addView(spinner);

        Drawable arrow = null;

        Bitmap bitmap = BitmapFactory.decodeResource(rootLayout.getContext().getResources(), R.drawable.selection_arrow);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        double rate = (double) w / h;

        // The arrow is the bar height divided by 1.2 and keeps the bitmap's aspect ratio. For
        // example, a 40x20 bitmap with sheight 60 gives rh 50 and rw 100.
        double rh = sheight / 1.2f;
        double rw = rh * rate;

        // Scale the selection arrow according to the selected bar height
        bitmap = scaleBitmap(bitmap, (int) rw, (int) rh);
        arrow = new BitmapDrawable(bitmap);

        spinner.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

        // itemtext, when given, replaces the id as the prefix for label keys of the form
        // prefix_value.
        String itemprefix = id;
        if (itemtext != null)
            itemprefix = itemtext;

        valueList = new Vector<SelectionDialog.KeyValue>();

        // Each entry is either one integer or an inclusive range "a-b", and blank entries are
        // skipped. Text that does not parse throws NumberFormatException out of the constructor.
        for (String value : values) {
            value = value.trim();
            if (value.isEmpty())
                continue;

            if (value.contains("-")) {
                String[] rangeValue = value.split("-");
                int currentValue = Integer.parseInt(rangeValue[0].trim());
                int endValue = Integer.parseInt(rangeValue[1].trim());

                // A range keeps the written direction: "1-3" adds 1, 2, 3 and "3-1" adds 3, 2, 1,
                // so dialog order follows the string.
                if (currentValue <= endValue) {
                    // start the range in increasing order...
                    while (currentValue <= endValue) {
                        addSelectionValue(itemprefix, currentValue);
                        currentValue++;
                    }
                } else {
                    // start the range in decreasing order...
                    while (currentValue >= endValue) {
                        addSelectionValue(itemprefix, currentValue);
                        currentValue--;
                    }
                }
            } else {
                int val = Integer.parseInt(value);
                addSelectionValue(itemprefix, val);
            }
        }

        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                SelectionDialog sd = new SelectionDialog(rootLayout.getContext(), valueList,
                        selected, description.getText().toString(), new SelectionDialog.Listener() {
                    @Override
                    public void onItemSelection(int item) {
                        try {
                            // A failed write is only printed, and firePostChange does not run.
                            getDeviceManager().setLongValue(getID(), item);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        firePostChange();
                    }
                });
                sd.show();
            }
        });

        spinner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrate();
                try {
                    // The label for the default value is looked up as elID_value, with the same
                    // itemtext-or-id prefix rule as the list entries.
                    long val = getDeviceManager().getDefaultLongValue(getID());

                    String elID = itemtext;
                    if (elID == null)
                        elID = getID();

                    String valueText = LocaleManager.getInstance().getText(elID + "_" + val);
                    SettingsInformationDialog createInfo = new SettingsInformationDialog(spinner.getContext(),
                            getDeviceManager(), getID(), elID, valueText, "", "");
                    createInfo.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long press, so the plain click listener does not
                // also open the selection dialog.
                return true;
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        description.setVisibility(visible ? View.VISIBLE : View.GONE);
        // GONE hides both views and also frees their layout space.
        spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void update() {
        try {
            // The stored long is cast to int before matching keys. If no key matches, the shown
            // text and selected stay unchanged.
            setSelectedItem((int) getDeviceManager().getLongValue(getID()));
        } catch (Exception e) {
            Log.e("devicemanager", "Error update", e);
        }
    }

    @Override
    public void close() {
        rootLayout.removeView(description);
        rootLayout.removeView(spinner);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedItem(int value) {
        // The loop has no break, so when a key is listed twice the last matching entry becomes the
        // shown text and index.
        for (int i = 0; i < valueList.size(); i++) {
            SelectionDialog.KeyValue kv = valueList.get(i);
            if (kv.key == value) {
                spinner.setText(kv.value);
                selected = i;
            }
        }
    }

    public void setEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }

    private void addSelectionValue(String itemprefix, int val) {
        // LocaleManager is tried first, then ResourceUtil with the same key. For example, prefix
        // "mode" and val 2 both use "mode_2". The order of addition fixes the index that selected
        // refers to.
        String valueText = LocaleManager.getInstance().getText(itemprefix + "_" + val);
        if (valueText == null) {
            String resID = itemprefix + "_" + val;
            valueText = ResourceUtil.getResourceString(resID);
        }

        valueList.add(new SelectionDialog.KeyValue(val, valueText));
    }
}
