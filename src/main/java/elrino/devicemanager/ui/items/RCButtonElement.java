/*
 * Adds a button that opens RCActivity when tapped. If the image name ends in ".png", ignoring
 * case, an image button is made, otherwise a plain one. The label is looked up by id in
 * LocaleManager, falling back to ResourceUtil when that returns null. store and update do nothing,
 * and setVisible hides only the button.
 */
package elrino.devicemanager.ui.items;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import elrino.devicemanager.activity.RCActivity;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

/**
 * UI Element RCButtonElement
 * 
 * Button der RCActivity starten lässt
 * 
 */
public class RCButtonElement extends UIElement {
	protected LinearLayout rootLayout;
	protected Button menuButton;
	
	
	public RCButtonElement(LinearLayout layout, String id, String image, int height) {
		super(id, layout);
		rootLayout = layout;
		
		if (image != null && image.toLowerCase().endsWith(".png")) {
			menuButton = UIElement.addImageButton(rootLayout, "", image, height);			// Titel wird unterhalb gesetzt
		} else {
			menuButton = UIElement.addButton(rootLayout, "", 0, height);						// Titel wird unterhalb gesetzt
		}

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuButton.getLayoutParams(); 
		// The margins are set on the params the helper already attached, so they take effect
		// without setting the params again.
		layoutParams.topMargin = 20;
		layoutParams.bottomMargin = 20;
		
		String text = LocaleManager.getInstance().getText(id);
		if (text == null) text = ResourceUtil.getResourceString(id);
		// The three leading spaces add room between the left edge or image and the label text.
		menuButton.setText("   " + text);
        menuButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		menuButton.setPadding(30, 0, 0, 0);
		
        menuButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	vibrate();
		    	
		    	// A new intent is built on each tap from the button's own context.
		    	Intent myIntent = new Intent(menuButton.getContext(), RCActivity.class);
		    	menuButton.getContext().startActivity(myIntent);
		    }
		});
	}

	@Override
	public void store() {
	}

	@Override
	public void update() {
	}

	@Override
	public void setVisible(boolean visible) {
		menuButton.setVisibility(visible?View.VISIBLE:View.GONE);
	}
}
