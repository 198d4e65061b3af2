/*
 * Shows a read-only label and value side by side in a nested LinearLayout added to the root, so
 * visibility and removal act on that single child. The value is set as plain text, and the
 * description is set either directly or through a localized id.
 */
package elrino.devicemanager.ui.items;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class StaticTextElement extends UIElement {
    protected TextView description;
    protected TextView value;
    protected LinearLayout rootLayout;
    protected LinearLayout newLayout;

    public StaticTextElement(LinearLayout layout, String id) {
        this(layout, id, "");
    }

    public StaticTextElement(LinearLayout root, String id, String val) {
        super(id, root);

        this.rootLayout = root;

        newLayout = new LinearLayout(root.getContext());
        root.addView(newLayout);

        // The label is created from the id, and the value view added after it sits to its right in
        // the same row.
        description = addDescription(newLayout, id);
        value = new TextView(newLayout.getContext());
        value.setTextSize(BASE_SIZE);
        newLayout.addView(value);
        // The value uses the secondary text color, which sets it apart from the label.
        value.setTextColor(textSecondaryColor(value));
        value.setText(val);
    }

    @Override
    public void setVisible(boolean visible) {
        newLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void update() {
    }

    public void setValue(String val) {
        value.setText(val);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setDescriptionID(String id) {
        // LocaleManager is tried first, then ResourceUtil with the same id.
        String text = LocaleManager.getInstance().getText(id);
        if (text == null)
            text = ResourceUtil.getResourceString(id);
        setDescription(text);
    }

    public TextView getDescriptionTextView() {
        return description;
    }

    public TextView getValueTextView() {
        return value;
    }

    @Override
    public void close() {
        rootLayout.removeView(newLayout);
    }

    @Override
    public void reset() {
        // Only the value is cleared; the description stays.
        setValue("");
    }
}
