/*
 * A button that adds a function to the current profile. At construction it builds a list of every
 * function id known to the digiLEDManager together with its localized name. A tap shows that list
 * in a SelectionDialog. Choosing an entry adds the function, closes the current menu, rebuilds the
 * profile menu and opens "CONFIG_DIGILED_PROFILE" again. The rebuild must happen before openMenu
 * so that the reopened menu lists the new function. The element stores nothing, so store() and
 * update() are empty.
 */
package elrino.devicemanager.ui.items;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import elrino.devicemanager.activity.DialogManagerActivity;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.SelectionDialog;
import elrino.devicemanager.util.ResourceUtil;

public class DigiLEDAddFunctionElement extends UIElement {
	
	// ---=== DATA ===---
	
	protected LinearLayout rootLayout;	
	protected Button addFunctionButton;
	
	/**
	 * Built once in the constructor, so functions that are added to the manager later do not
	 * appear in the dialog.
	 */
	private Vector<SelectionDialog.KeyValue> valueList;
	private AdapterView.OnItemSelectedListener listener;
	
	// ---=== CONSTRUCTOR ===---
	public DigiLEDAddFunctionElement(final LinearLayout rootLayout, String text, String image, int icontextsize, final DeviceManager deviceManager) {
		super(text,rootLayout);
		this.rootLayout = rootLayout;
		
		// ICON Button setup
		if (image!=null && image.toLowerCase().endsWith(".png")) {
			addFunctionButton = UIElement.addImageButton(rootLayout,"",image,icontextsize);
		} else {
			addFunctionButton = UIElement.addButton(rootLayout,"",0,icontextsize);
		}
		
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) addFunctionButton.getLayoutParams();
		layoutParam.topMargin = 20;
		layoutParam.bottomMargin = 20;
		
		String btntext = LocaleManager.getInstance().getText(text);
    	if (btntext==null) { btntext = ResourceUtil.getResourceString(text); }
		addFunctionButton.setText("   "+btntext);
		addFunctionButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		addFunctionButton.setPadding(30,0,0,0);
		
		valueList = new Vector<>();
		// Each entry pairs a function id with its name, looked up through the manager's locale
		// key. The order follows the keySet iteration of the function map.
		for (int id : deviceManager.digiLEDManager.getFunctionList().keySet()) {
			String localeName = deviceManager.digiLEDManager.getLocaleNameForFunctionID(id);
			String name = LocaleManager.getInstance().getText(localeName);
			valueList.add(new SelectionDialog.KeyValue(id, name));
		}

		// Copied into a final local so the anonymous listener can use it as the dialog title.
		final String selectionText = btntext;
		addFunctionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				// The third argument is -1.
				SelectionDialog sd = new SelectionDialog(rootLayout.getContext(), valueList, -1, selectionText, new SelectionDialog.Listener() { public void onItemSelection(int id) { 
					deviceManager.digiLEDManager.addFunctionToCurrentProfile(deviceManager, id);
					// The cast requires rootLayout's context to be a DialogManagerActivity, or the
					// selection ends in a ClassCastException.
					DialogManagerActivity dm = (DialogManagerActivity) rootLayout.getContext();
					dm.closeMenu();
					deviceManager.digiLEDManager.generateProfileMenu(deviceManager, deviceManager.digiLEDManager.getCurrentProfileID());
					dm.openMenu("CONFIG_DIGILED_PROFILE", false);
				}});
    			sd.show();
	        }
	    });
		
	}
	
	// ---=== METHODS ===---
	@Override
	public void store() {}
	
	@Override
	public void setVisible(boolean visible) {
		addFunctionButton.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void update() {}

}
