/*
 * Shows an image beside a line of text in one horizontal row. The image gets one quarter of the
 * width and the text three quarters, because both children have zero width and weights of 1 and 3.
 * A resource id of -1 hides the image, so the text's weight is the only one left and it fills the
 * row.
 */
package elrino.devicemanager.ui.fileselector;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elrino.devicemanager.ui.UIElement;

public class TextViewWithImage extends LinearLayout {

    // ---=== Data ===---

    private ImageView mImage;
    private TextView mText;

    // ---=== Constructor ===---

    public TextViewWithImage(Context context) {
        super(context);

        this.setOrientation(LinearLayout.HORIZONTAL);

        // Image
        mImage = new ImageView(context);

        // Text
        mText = new TextView(context);
        // Takes the same text color the rest of the UI derives through UIElement.textColor, so
        // this row matches the other elements.
        mText.setTextColor(UIElement.textColor(mText));

        LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        imageLayoutParam.weight = 1;
        this.addView(mImage, imageLayoutParam);

        LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 3);
        this.addView(mText, textLayoutParam);
    }

    // ---=== Methods ===---

    public CharSequence getText() {
        return mText.getText();
    }

    public void setImageResource(int resource) {

        // -1 only sets the image to GONE. Any other id only sets the drawable and leaves the
        // visibility as it is.
        if (resource == -1) {
            mImage.setVisibility(GONE);
        } else {
            mImage.setImageResource(resource);
        }

    }

    public void setText(String text) {
        mText.setText(text);
    }


}
