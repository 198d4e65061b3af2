/*
 * A menu button that opens CrawlerActivity when tapped. It shows an icon when the image name ends
 * in ".png", compared case-insensitively, and otherwise a plain button. Its label is the localized
 * text for the key, with a resource string as fallback. The element stores no setting, so store()
 * and update() do nothing, and setVisible only hides the button itself.
 */
package elrino.devicemanager.ui.items;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import elrino.devicemanager.activity.CrawlerActivity;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class CrawlerButtonElement extends UIElement {
	
	// ---=== DATA ===---
	
	protected LinearLayout rootLayout;	
	protected Button menuButton;
	
	// ---=== CONSTRUCTOR ===---
	public CrawlerButtonElement(LinearLayout rootLayout, String text, String image, int icontextsize) {
		// The label key also serves as the element id.
		super(text,rootLayout);
		this.rootLayout = rootLayout;
		
		// ICON Button setup
		if (image!=null && image.toLowerCase().endsWith(".png")) {
			menuButton = UIElement.addImageButton(rootLayout,"",image,icontextsize);
		} else {
			menuButton = UIElement.addButton(rootLayout,"",0,icontextsize);
		}
		
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) menuButton.getLayoutParams();
		layoutParam.topMargin = 20;
		layoutParam.bottomMargin = 20;
		
		String btntext = LocaleManager.getInstance().getText(text);
    	// Falls back to the resource string when LocaleManager has no text for the key.
    	if (btntext==null) { btntext = ResourceUtil.getResourceString(text); }
		// The leading spaces and the 30 px left padding keep the left-aligned label clear of the
		// button's left edge.
		menuButton.setText("   "+btntext);
		menuButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		menuButton.setPadding(30,0,0,0);
		
		// ON CLICK
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				Intent intent = new Intent(menuButton.getContext(), CrawlerActivity.class);
				menuButton.getContext().startActivity(intent);
	        }
	    });
		
	}
	
	// ---=== METHODS ===---
	@Override
	public void store() {}
	
	@Override
	public void setVisible(boolean visible) {
		// GONE removes the button from layout as well as hiding it.
		menuButton.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void update() {}

}
