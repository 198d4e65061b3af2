/*
 * A footer row for one function in a profile, with a delete button on the left and move-up and
 * move-down buttons on the right. Each button changes the current function in the digiLEDManager,
 * calls closeMenu twice, rebuilds the menu for the current profile and opens
 * "CONFIG_DIGILED_PROFILE" again. Rebuilding must come before openMenu so that the reopened menu
 * shows the new order or the removal. The three buttons share the same margins, text size,
 * background and padding. update() is empty because the row reflects no stored value.
 */
package elrino.devicemanager.ui.items;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import elrino.devicemanager.R;
import elrino.devicemanager.activity.DialogManagerActivity;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.UIElement;

public class DigiLEDModifyElement extends UIElement {
	
	// ---=== DATA ===---
	
	protected LinearLayout rootLayout;
	protected LinearLayout newLayout;
	
	// ---=== CONSTRUCTOR ===---
	public DigiLEDModifyElement(final LinearLayout rootLayout, final DeviceManager deviceManager) {
		// A fixed id, because the row is not bound to any setting key.
		super("digiledfooter",rootLayout);
		this.rootLayout = rootLayout;
		
		newLayout = new LinearLayout(rootLayout.getContext());
		newLayout.setOrientation(LinearLayout.HORIZONTAL);
		// With a weight sum of 1, the spacer's weight of 1 takes all the free width.
		newLayout.setWeightSum(1.0f);
		rootLayout.addView(newLayout);
		
		// DELETE btn
		Button btn = new Button(newLayout.getContext());

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.topMargin = 15;
		layoutParam.bottomMargin = 15;
		layoutParam.rightMargin = 15;
		layoutParam.leftMargin = 15;
		// Each button gets a fresh LayoutParams object, because the weighted spacer and the
		// buttons cannot share one instance.
		btn.setLayoutParams(layoutParam);

		btn.setTextSize(25.65f);
		btn.setBackgroundResource(R.drawable.simplebutton);
		btn.setTextColor(textColor(btn));
		btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		btn.setPadding(30,0,30,0);

		btn.setText(R.string.DIGILED_DELETEFUNCTION);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				deviceManager.digiLEDManager.deleteCurrentFunctionFromCurrentProfile(deviceManager);
				DialogManagerActivity dm = (DialogManagerActivity) rootLayout.getContext();
				// The two closeMenu calls come before the rebuild. The add-function button closes
				// only once before it rebuilds.
				dm.closeMenu();
				dm.closeMenu();
				deviceManager.digiLEDManager.generateProfileMenu(deviceManager, deviceManager.digiLEDManager.getCurrentProfileID());
				dm.openMenu("CONFIG_DIGILED_PROFILE", false);
			}
		});

		newLayout.addView(btn);

		// FILL SPACE BLANK
		LinearLayout lineLayout = new LinearLayout(newLayout.getContext());
		layoutParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// This empty, weighted layout pushes the up and down buttons to the right edge of the row.
		layoutParam.weight = 1.0f;
		lineLayout.setLayoutParams(layoutParam);
		newLayout.addView(lineLayout);

		// MOVE UP btn
		Button up = new Button(newLayout.getContext());

		layoutParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.topMargin = 15;
		layoutParam.bottomMargin = 15;
		layoutParam.rightMargin = 15;
		layoutParam.leftMargin = 15;
		up.setLayoutParams(layoutParam);

		up.setTextSize(25.65f);
		up.setBackgroundResource(R.drawable.simplebutton);
		up.setTextColor(textColor(up));
		up.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		up.setPadding(30,0,30,0);

		up.setText(" " + ((char)0x2191) + " ");

		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				// The move happens in the manager first, and the menu regenerated below reads the
				// result.
				deviceManager.digiLEDManager.moveUpCurrentFunctionFromCurrentProfile(deviceManager);
				DialogManagerActivity dm = (DialogManagerActivity) rootLayout.getContext();
				dm.closeMenu();
				dm.closeMenu();
				deviceManager.digiLEDManager.generateProfileMenu(deviceManager, deviceManager.digiLEDManager.getCurrentProfileID());
				dm.openMenu("CONFIG_DIGILED_PROFILE", false);
			}
		});

		newLayout.addView(up);

		// MOVE DOWN btn
		Button down = new Button(newLayout.getContext());

		layoutParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.topMargin = 15;
		layoutParam.bottomMargin = 15;
		layoutParam.rightMargin = 15;
		layoutParam.leftMargin = 15;
		down.setLayoutParams(layoutParam);

		down.setTextSize(25.65f);
		down.setBackgroundResource(R.drawable.simplebutton);
		down.setTextColor(textColor(down));
		down.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		down.setPadding(30,0,30,0);

		down.setText(" " + ((char)0x2193) + " ");

		down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				// Same sequence as the move up button, but it calls the manager's move-down
				// operation.
				deviceManager.digiLEDManager.moveDownCurrentFunctionFromCurrentProfile(deviceManager);
				DialogManagerActivity dm = (DialogManagerActivity) rootLayout.getContext();
				dm.closeMenu();
				dm.closeMenu();
				deviceManager.digiLEDManager.generateProfileMenu(deviceManager, deviceManager.digiLEDManager.getCurrentProfileID());
				dm.openMenu("CONFIG_DIGILED_PROFILE", false);
			}
		});

		newLayout.addView(down);
	}

	// ---=== METHODS ===---
	
	@Override
	public void setVisible(boolean visible) { 
		// Hides the whole row, all three buttons and the spacer together.
		newLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void update() {}

}
