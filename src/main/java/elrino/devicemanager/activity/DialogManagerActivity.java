/*
 * Shows device configuration menus that are built at run time from the DialogManager menu tree,
 * and keeps a stack of MenuData entries whose last entry is the page on screen. openMenu pushes an
 * entry, parseUI turns the tree's items into buttons, headings and UIElement instances stored in
 * that entry, and postOnBuild then runs the controllers, refreshes the elements and may start
 * polling. A single background thread started by doAutoUpdate asks the device for its status or
 * error log until the top entry's stopUpdateThread flag is set; lifecycle callbacks, navigation
 * and share sessions set or clear that flag. DeviceManager callbacks re-evaluate visibility
 * expressions and the save icon, and the navigation drawer sends, imports, exports, resets,
 * reboots or starts a firmware update. Post-change strings from elements can close menus or
 * rebuild the whole stack.
 */
package elrino.devicemanager.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.ErrorViewer;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.deviceshare.DeviceShareService;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.DialogManager;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIController;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.DatabaseExportDialog;
import elrino.devicemanager.ui.dialog.DatabaseImportDialog;
import elrino.devicemanager.ui.dialog.DeviceInformationDialog;
import elrino.devicemanager.ui.dialog.ImportSettingsDialog;
import elrino.devicemanager.ui.dialog.InfoDialog;
import elrino.devicemanager.ui.dialog.QueryDialog;
import elrino.devicemanager.ui.dialog.SelectionDialog;
import elrino.devicemanager.ui.dialog.SubdeviceConnectDialog;
import elrino.devicemanager.ui.dialog.ToastDialog;
import elrino.devicemanager.ui.items.CheckBoxElement;
import elrino.devicemanager.ui.items.ColorElement;
import elrino.devicemanager.ui.items.CrawlerButtonElement;
import elrino.devicemanager.ui.items.DigiLEDAddFunctionElement;
import elrino.devicemanager.ui.items.DigiLEDModifyElement;
import elrino.devicemanager.ui.items.EditNumberIndirectElement;
import elrino.devicemanager.ui.items.ImageNumberElement;
import elrino.devicemanager.ui.items.PointCurveElement;
import elrino.devicemanager.ui.items.RCButtonElement;
import elrino.devicemanager.ui.items.SelectionElement;
import elrino.devicemanager.ui.items.SendMessageButtonElement;
import elrino.devicemanager.ui.items.special.ChannelLiveElement;
import elrino.devicemanager.ui.items.special.DeviceInfoElement;
import elrino.devicemanager.ui.items.special.ErrorLiveElement;
import elrino.devicemanager.ui.items.special.ImageNumberLiveElement;
import elrino.devicemanager.ui.items.special.LogicSwitchLiveElement;
import elrino.devicemanager.ui.items.special.NewErrorLiveElement;
import elrino.devicemanager.ui.items.special.NumberErrorLogElement;
import elrino.devicemanager.ui.items.special.NumberLiveElement;
import elrino.devicemanager.ui.items.special.NumberTextLiveElement;
import elrino.devicemanager.ui.items.special.ResetErrorLogElement;
import elrino.devicemanager.ui.items.special.SoundDictionaryElement;
import elrino.devicemanager.ui.items.special.SoundSelectionElement;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.ConfigurationDatabase;
import elrino.devicemanager.util.ConfigurationHelper;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.ResourceUtil;

public class DialogManagerActivity extends BaseActivity implements DeviceManager.Listener, Thread.UncaughtExceptionHandler, DeviceShareService.ShareSessionListener {
	/**
	 * Opacity of the header save icon when the device manager reports no unsaved changes;
	 * updateSaveButton picks this value or SAVE_ALPHA_CHANGED.
	 */
	private static final float SAVE_ALPHA_IDLE = 0.55f;
	/**
	 * Applied by the save button's touch listener on ACTION_DOWN, then replaced through
	 * updateSaveButton on ACTION_UP or ACTION_CANCEL.
	 */
	private static final float SAVE_ALPHA_PRESSED = 0.8f;
	/**
	 * Full opacity, used together with the changed icon while isConfigChanged reports true.
	 */
	private static final float SAVE_ALPHA_CHANGED = 1.0f;
	/**
	 * Taken from ApplicationData in onCreate; this activity registers itself as its listener there
	 * and unregisters in onDestroy.
	 */
	private DeviceManager deviceManager;
	
	/**
	 * Set on the UI thread before the send thread starts and cleared by that thread once
	 * sendConfig has returned or failed, so taps during a send are ignored.
	 */
	private boolean sendConfigurationRunning = false;
	/**
	 * Progress toast of the running send; set to null once it shows the result or when onPause or
	 * onDestroy dismisses it, so the send thread's result callback skips a dialog that is already
	 * gone.
	 */
	private ToastDialog sendConfigDialog = null;
	/**
	 * True from the start of a mode button drag until ACTION_DRAG_ENDED; while set, clicks on
	 * DigiLED and menu buttons do nothing and a long click opens no mode menu.
	 */
	private boolean dragActive = false;
	
	/**
	 * Passed to dismissDelayed on every result toast of send, reset, import and export.
	 */
	private static final int TOAST_SHOWTIME = 2000; //Zeit in ms bis das Popup-Fenster unten verschwindet


    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Shared preferences are handed to Settings before the SCREEN_ALWAYS_ON lookup below,
        // since that lookup reads through Settings.
        super.onCreate(savedInstanceState);
        Settings.getInstance().setPrefs(getSharedPreferences("Device Manager", MODE_PRIVATE));
        
        // Without extras the menu name stays empty and no status request is made before the first
        // page is built.
        Bundle extras = getIntent().getExtras();
        String menuname = "";
        boolean autoUpdate = false;
        if (extras != null) {
		menuname = extras.getString("menuname");
            autoUpdate = extras.getBoolean("update_before_open", false);
        }
        
        // The listener is registered before any menu is opened, so connection and config events
        // raised while the first page is built already reach this activity.
        deviceManager = ApplicationData.deviceManager;
        deviceManager.addListener(this);

        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Bildschirmtastatur ausblenden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Ascreenorientation fixieren auf Portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	// Setze das Flag, das das Ausschalten des Bildschirms unterbindet.	
        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The layout has to exist before navigation_handling and openMenu look up its views and
        // fill contentView.
        setContentView(R.layout.activity_dialogmanager);
        
        // Wires the header and drawer buttons; it also reads connection type, device info and
        // firmware availability from the device manager.
        navigation_handling();
        
		// Builds the first page as the bottom of the menu stack; with autoUpdate true the page is
		// built only after a status request on a background thread.
		openMenu(menuname, autoUpdate); 

		// Both remote-service overlays start hidden; a share session shows llRemoteService and the
		// last back press shows llRemoteServiceClosing.
		findViewById(R.id.llRemoteService).setVisibility(View.GONE);
		findViewById(R.id.llRemoteServiceClosing).setVisibility(View.GONE);
        
		RemoteService.getInstance().setCurrentActivity(this);
		
		// Only while RemoteService runs is the exit button wired and the share service started
		// with this activity's device manager and listener; the share service is stopped in
		// onDestroy in every case.
		if(RemoteService.getInstance().isRunning())
		{
			findViewById(R.id.btnExitRemoteService).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disconnect follows the same order as the drawer's disconnect button: leave
					// the device, then close the activity.
					deviceManager.disconnect();
					finish();
				}
			});
			DeviceShareService.getInstance().setDeviceManager(deviceManager);
			DeviceShareService.getInstance().setSessionListener(this);
			DeviceShareService.getInstance().start();
		}
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();

	// Dismisses a still visible send toast and clears the field, so a send thread finishing later
	// has nothing to update.
	if(sendConfigDialog!=null)
	{
	 sendConfigDialog.dismiss();
	 sendConfigDialog = null;
	}

	// Every element of the top menu is stored first and only then destroyed, in two separate
	// passes, so no element is torn down before all have written their values.
	for(UIElement e : getCurrentMenuData().elements)
		e.store();
	for(UIElement e : getCurrentMenuData().elements)
		e.onDestroy();
	// Satus-Request Thread abmelden
	getCurrentMenuData().stopUpdateThread = true;
	// After this call the device manager no longer delivers connection changes to the finished
	// activity.
	deviceManager.removeListener(this);

	DeviceShareService.getInstance().setSessionListener(null);
	DeviceShareService.getInstance().stop();
    }
    
    @Override
    protected void onResume()
    {
    	// SCREEN_ALWAYS_ON is read again so a change made while the activity was paused, for
    	// example in SettingsActivity, takes effect.
    	super.onResume();
    	// Setze das Flag, das das Ausschalten des Bildschirms unterbindet.
    	if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	// Restarts polling stopped in onPause; if the previous polling thread has not exited yet,
    	// doAutoUpdate returns at once and that thread keeps running because the flag is false
    	// again.
    	if(getCurrentMenuData().autoupdate)
    	{
    		getCurrentMenuData().stopUpdateThread = false;
    		doAutoUpdate();
    	}
	// Makes this activity the current one for RemoteService again after another activity was in
	// front.
	RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	// Only the top menu's flag is set; the polling thread checks it at most 10 ms later and then
	// ends.
	getCurrentMenuData().stopUpdateThread = true;
	// A send toast is dropped on pause; the send itself continues and its result is not shown.
	if(sendConfigDialog!=null)
	{
	 sendConfigDialog.dismiss();
	 sendConfigDialog = null;
	}
    }
    
    
    @Override
    public void onBackPressed()
    {
	// Back is ignored while the remote-service overlay covers the screen.
	if(findViewById(R.id.llRemoteService).getVisibility() != View.GONE)
	 return;

	// Back first closes an open drawer, then pops one menu, and only on the last menu leaves the
	// activity.
	DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
	if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) 
	 mDrawerLayout.closeDrawer(Gravity.LEFT); 
	else if(menuStack.size()>1)
	{
	 // The popped menu's layout is dropped and the one below is reattached as it was built,
	 // without parsing again; the polling thread reads flag and menu type from whatever menu is on
	 // top on each pass.
	 menuStack.remove(menuStack.size()-1);
	 ScrollView contentView = this.findViewById(R.id.contentView);
	 contentView.removeAllViews();
	 contentView.addView(getCurrentMenuData().rootLayout);
	 if(getCurrentMenuData().autoupdate)
		 doAutoUpdate();
	}
        else
	{
          // The closing overlay replaces the content before the disconnect, then the default back
          // handling finishes the activity.
          ScrollView contentView = this.findViewById(R.id.contentView);
          LinearLayout linClosingView = this.findViewById(R.id.llRemoteServiceClosing);
            contentView.setVisibility(View.GONE);
            linClosingView.setVisibility(View.VISIBLE);
            deviceManager.disconnect();
	    super.onBackPressed();
	}
    }
    
    @Override
	public void onShareSessionStarted() {
		
		// The share service may report from another thread, so all view changes are posted to the
		// UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getCurrentMenuData().stopUpdateThread = true; // kill the auto update thread so rule engine does not be stopped by that
				ScrollView contentView = DialogManagerActivity.this.findViewById(R.id.contentView);
				LinearLayout remoteServiceLayout = DialogManagerActivity.this.findViewById(R.id.llRemoteService);
				DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
				// The overlay replaces the menu content, and the drawer is locked closed so the
				// menus stay unreachable during the session.
				remoteServiceLayout.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
				// disable drawer swipe to open
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); 
				
			}
		});
		
	}

	@Override
	public void onShareSessionEnded() {
		// Reverses onShareSessionStarted; polling stopped at session start is not restarted here
		// but on the next onResume, CONNECTED event or menu opened.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ScrollView contentView = DialogManagerActivity.this.findViewById(R.id.contentView);
				LinearLayout remoteServiceLayout = DialogManagerActivity.this.findViewById(R.id.llRemoteService);
				DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);

				remoteServiceLayout.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); // re-enable drawer

				
			}
		});
		
	}

	// Handling unbehandelter Exceptions
	@Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Only logs the throwable with the name of the menu on top of the stack.
        ErrorLogger.print("Unknown error occured in dialog activity: " + getDialogName(), ex);
    }

	/**
	 * Completes a page after parseUI: controllers see the full element list, elements load their
	 * values, polling starts for auto-update menus and focus moves to the window's decor view.
	 */
	private void postOnBuild()
	{
		// Controllers run before the elements' update calls, so any change they make to elements
		// is shown by that first update.
		for(UIController c : getCurrentMenuData().controller)
			c.onPageFinished(getCurrentMenuData().elements);

		// Im Elements-Vektor sind alle Texte, Beschreibungen, etc drin
		for(UIElement e : getCurrentMenuData().elements)
    		e.update();

    	// The flag is cleared before doAutoUpdate so the new thread's loop condition lets it run.
    	if(getCurrentMenuData().autoupdate)
    	{
    		getCurrentMenuData().stopUpdateThread = false;
    		doAutoUpdate();
    	}
    	topLevelFocus(this);
	}
    
    /**
     * Depth-first search that returns the first EditText found in child order, checking a child
     * itself before searching inside it; returns null when v is not a ViewGroup or holds no
     * EditText.
     */
    public View findFirstEditText(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {

                if (vg.getChildAt(i) instanceof EditText) {
                    return vg.getChildAt(i);
                }

                if (vg.getChildAt(i) instanceof ViewGroup) {
                    View result = findFirstEditText(vg.getChildAt(i));
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }
    
    /**
     * Pushes a new MenuData for the named menu and fills contentView with a fresh vertical layout
     * for it; an unknown name pushes nothing and postOnBuild then works on the menu already on
     * top.
     */
    public void openMenu(String menuname, boolean updateBeforeOpen)
    {
    	// Errors while building are logged and the page stays as far as it was built; postOnBuild
    	// still runs at the end.
    	try {
		//Liest das Menü-Element, das zu dem übergebenen String menuname gefunden wird.	
            	final DialogManager.Menu fmenu = DialogManager.getInstance().getMenu(menuname);

            if(fmenu != null)
            {
                final ScrollView contentView = findViewById(R.id.contentView);
                final LinearLayout ll = new LinearLayout(this);

                // Each page gets its own root layout, stored in MenuData so back navigation can
                // reattach it later.
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ll.setBackgroundColor(getResources().getColor(R.color.bg_main));
                ll.setOrientation(LinearLayout.VERTICAL);
                contentView.removeAllViews();
                contentView.addView(ll);
                // The menu's weightSum sets how the weights of its buttons, spacers and
                // description bodies split the height.
                ll.setWeightSum(fmenu.weightSum);
                // The entry must be on the stack before parseUI, because parseUI and insertElement
                // store into getCurrentMenuData().
                menuStack.add(new MenuData());
                getCurrentMenuData().rootLayout = ll;
                getCurrentMenuData().dialogName = menuname;

                // A status request before building happens only when the menu polls and the caller
                // asks for it, as the drawer's error log button does; menu buttons pass false.
                if(fmenu.autoupdate && updateBeforeOpen) {
			// The status request runs off the UI thread; parsing and postOnBuild are then posted
			// back to it, so the page appears empty until the device answered.
			Thread t = new Thread(new Runnable() {
		            @Override
		            public void run() {
				try {
		                    deviceManager.requestStatus();
				    runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    parseUI(fmenu, ll);
					    // autoupdate and menuType are copied only after parsing, because
					    // postOnBuild reads them to decide about polling.
					    getCurrentMenuData().autoupdate = fmenu.autoupdate;
					    getCurrentMenuData().menuType = fmenu.menuType;			    
				    
					    postOnBuild();
					}
				    });
				}
		                catch(Exception ex)
		                {
		                    // If the status request fails, the pushed entry stays with an empty
		                    // page and the connection is closed.
		                    ErrorLogger.print("Error while getting device state", ex);
					ex.printStackTrace();
		                    Log.e("devicemanager", "Error while getting device state", ex);
		                    ErrorViewer.showError("ERRORWHILE_DEVICEMODE_QUERY", ex);
		                    deviceManager.disconnect();
		                }
		            }
		        });
		        t.start();
			// Returns early so the postOnBuild at the end does not run a second time before the
			// posted one.
			return;
                
                } else {
		    // Without a prior status request the page is built at once on the calling thread.
		    parseUI(fmenu, ll);
		    getCurrentMenuData().autoupdate = fmenu.autoupdate;
		    getCurrentMenuData().menuType = fmenu.menuType;
		}
            }
        } catch(Exception e) {
            ErrorLogger.print("Error while opening menu: " + menuname, e);
            e.printStackTrace();
        }
		// Reached on the direct path, after an unknown name and after a caught exception alike.
		postOnBuild();
    }

	// Parst der Hierarchie der DialogItems. Dabei werden alle enthaltenen DialogItems massgekleidet und grafisch dargestellt.
    private void parseUI(DialogManager.ContainerItem items, LinearLayout ll)
    {
        // Walks one container's items in order and appends a view or UIElement for each to ll,
        // recursing into descriptions with children; a Throwable stops the rest of this container,
        // is logged with its name, and leaves the items already added in place.
        try {
            // Counts items of any kind handled so far; only the item at position 0 gets 20 extra
            // top margin, so the gap appears only when a button is the container's first item.
            int id = 0;
            // The branches form an instanceof chain and the first match wins; if an item class
            // extends another, its branch must come before its parent's.
            for (DialogManager.DialogItem c : items.items) {
                final Button b;
                if (c instanceof DialogManager.Menu) {
                    final String menuname = ((DialogManager.Menu) c).name;
                    final DialogManager.Menu fmenu = (DialogManager.Menu) c;
                    // An icon ending in .png, in any case, makes an image button from that file
                    // name; otherwise the icon is looked up as a resource, and a null icon gives
                    // resource id 0.
                    if (fmenu.icon != null && fmenu.icon.toLowerCase().endsWith(".png"))
                        b = UIElement.addImageButton(ll, fmenu.name, fmenu.text, fmenu.icon, fmenu.size);
                    else
                        b = UIElement.addButton(ll, fmenu.name, fmenu.text, fmenu.icon != null ? ResourceUtil.getResourceIcon(fmenu.icon) : 0, fmenu.size);
                    // Marks the button as leading to a submenu.
                    UIElement.addSubmenuIndicator(b);

                    if (id == 0)
                    ((LinearLayout.LayoutParams) b.getLayoutParams()).topMargin += 20;
                    ((LinearLayout.LayoutParams) b.getLayoutParams()).bottomMargin += 5;
                    ((LinearLayout.LayoutParams) b.getLayoutParams()).weight = fmenu.weight;

                    // Opens the submenu by name without a prior status request; it becomes the new
                    // top of the stack.
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            UIElement.vibrate(DialogManagerActivity.this);
                            DialogManagerActivity.this.openMenu(menuname, false);
                        }
                    });
                    // A non-empty visible expression is evaluated now to hide the button and
                    // stored in otherElements, so refreshMenuVisibility evaluates it again after
                    // config changes; null or empty means always visible and not tracked.
                    try {
                        if (fmenu.visible != null && !fmenu.visible.equals("")) {
                            UIElement.Expression e = new UIElement.Expression(fmenu.visible, deviceManager);
                            if (!e.getValue())
                                b.setVisibility(View.GONE);
                            getCurrentMenuData().otherElements.put(b, fmenu.visible);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.print("Error creating expression", ex);
                        ex.printStackTrace();
                    }
                } else if (c instanceof DialogManager.Spacer) {
                    // A spacer is an empty vertical layout; its height comes from size, replacing
                    // WRAP_CONTENT, and its weight takes a share of free space according to the
                    // parent's weightSum.
                    DialogManager.Spacer s = (DialogManager.Spacer)c;
                    LinearLayout spacer = new LinearLayout(ll.getContext());
                    // Standard-Orientation
                    spacer.setOrientation(LinearLayout.VERTICAL);
                    // Standard-Spacer ist horizontal auf match_parent, vertikal umbruch mit weight
                    LinearLayout.LayoutParams spacerparams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, s.weight);
                    // setze Höhe des Spacers mit Größenwert
                    spacerparams.height = s.size;
                    spacer.setLayoutParams(spacerparams);
                    // ab hier in "ll"(=layout) einfügen
                    ll.addView(spacer);
                } else if (c instanceof DialogManager.Text) {
                    DialogManager.Text t = (DialogManager.Text)c;
                    UIElement.addBigDescription(ll, t.name, t.size);
                }
                else if (c instanceof DialogManager.Description) {
                    // A description without children is just a big text; with children it becomes
                    // a header text plus a body layout that receives the children through a
                    // recursive parseUI call.
                    TextView tv;
                    LinearLayout ll2;
                    View v;
                    DialogManager.Description d = (DialogManager.Description)c;
                    // Here v is the text itself, so the visibility check after the if-else applies
                    // to the heading alone.
                    if(d.items.isEmpty())
                    {
                        tv = UIElement.addBigDescription(ll, d.name, d.size);
                        v = tv;
                    }
                    else
                    {
                        // The header loses its margins and spans the width so it joins the body
                        // below it into one framed block.
                        tv = UIElement.addBigDescription(ll, d.name, d.size);
                        tv.setBackgroundResource(R.drawable.description_header);
                        LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)tv.getLayoutParams();
                        par.setMargins(0, 0, 0, 0);
                        par.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        tv.setLayoutParams(par);
                        tv.setPadding(28, 9, 9, 9);
                        v = tv;
                        // The header is hidden and tracked under the same expression as the body,
                        // so header and body appear and disappear together.
                        try
                        {
                            if (d.visible != null && !d.visible.equals(""))
                            {
                                UIElement.Expression e = new UIElement.Expression(d.visible, deviceManager);
                                if (!e.getValue()) {
                                    tv.setVisibility(View.GONE);
                                }
                                getCurrentMenuData().otherElements.put(v, d.visible);
                            }
                        }
                        catch (Exception ex)
                        {
                            ErrorLogger.print("Error creating expression", ex);
                            ex.printStackTrace();
                        }
                        // v now points to the body, so the check after the if-else hides and
                        // tracks the body while the header was handled above.
                        ll2 = new LinearLayout(ll.getContext());
                        v = ll2;
                        ll2.setOrientation(LinearLayout.VERTICAL);
                        ll2.setBackgroundResource(R.drawable.description_body);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
                        params.weight = d.weight;
                        params.setMargins(0, 0, 0, 30);
                        ll2.setPadding(57, 10, 19, 25);
                        ll2.setLayoutParams(params);
                        ll2.setWeightSum(d.weightSum);
                        ll.addView(ll2);
                        // Children are parsed into the body; their own position counter starts
                        // again at 0.
                        parseUI(d, ll2);
                    }
                    // For a description with children, this is the second expression evaluation,
                    // applied to the body layout.
                    try
                    {
                        if(d.visible != null && !d.visible.equals(""))
                        {
                            UIElement.Expression e = new UIElement.Expression(d.visible, deviceManager);
                            if(!e.getValue())
                                v.setVisibility(View.GONE);
                            getCurrentMenuData().otherElements.put(v, d.visible);
                        }
                    }
                    catch(Exception ex)
                    {
                        ErrorLogger.print("Error creating expression", ex);
                        ex.printStackTrace();
                    }
                }
                else if (c instanceof DialogManager.DigiLEDProfileMenuButton) {
                    // Button for one DigiLED profile; it opens the shared CONFIG_DIGILED_PROFILE
                    // menu for whichever profile was clicked.
                    final DialogManager.DigiLEDProfileMenuButton mb = (DialogManager.DigiLEDProfileMenuButton)c;
                    if(mb.icon != null && mb.icon.toLowerCase().endsWith(".png"))
                        b = UIElement.addImageButton(ll, mb.name, mb.icon, mb.size);
                    else
                        b = UIElement.addButton(ll, mb.name, ResourceUtil.getResourceIcon(mb.icon), mb.size);

                    // As in the menu branch, only a button at position 0 gets the extra top
                    // margin; this branch sets no weight.
                    if(id == 0)
                    ((LinearLayout.LayoutParams)b.getLayoutParams()).topMargin += 20;
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Ignores the click that can follow the end of a mode button drag.
                            if(dragActive)
                                return;

                            UIElement.vibrate(DialogManagerActivity.this);
                            // The profile is stored and generateProfileMenu run before
                            // CONFIG_DIGILED_PROFILE is opened; openMenu looks the menu up by name
                            // only at that moment.
                            deviceManager.digiLEDManager.setCurrentDigiLEDProfile(mb.profile);
                            deviceManager.digiLEDManager.generateProfileMenu(deviceManager, mb.profile);
                            openMenu("CONFIG_DIGILED_PROFILE", false);
                        }
                    });
                    try {
                        if(mb.visible != null && !mb.visible.equals("")) {
                            UIElement.Expression e = new UIElement.Expression(mb.visible, deviceManager);
                            if(!e.getValue())
                                b.setVisibility(View.GONE);
                            getCurrentMenuData().otherElements.put(b, mb.visible);
                        }
                    } catch(Exception ex) {
                        ErrorLogger.print("Error creating expression", ex);
                        ex.printStackTrace();
                    }
                }
                else if (c instanceof DialogManager.DigiLEDFunctionMenuButton) {
                    // Button for one function of a profile; the menu it opens is named by
                    // digiledFunctionType rather than by the button.
                    final DialogManager.DigiLEDFunctionMenuButton mb = (DialogManager.DigiLEDFunctionMenuButton)c;
                    if(mb.icon != null && mb.icon.toLowerCase().endsWith(".png"))
                        b = UIElement.addImageButton(ll, mb.name, mb.icon, mb.size);
                    else
                        b = UIElement.addButton(ll, mb.name, ResourceUtil.getResourceIcon(mb.icon), mb.size);

                    if(id == 0)
                    ((LinearLayout.LayoutParams)b.getLayoutParams()).topMargin += 20;
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(dragActive)
                                return;

                            UIElement.vibrate(DialogManagerActivity.this);
                            // The profile and function are stored first so the opened menu works
                            // on that function's configuration.
                            deviceManager.digiLEDManager.setCurrentDigiLEDFunctionConfig(mb.profile, mb.function);
                            openMenu(mb.digiledFunctionType, false);
                        }
                    });
                    try {
                        if(mb.visible != null && !mb.visible.equals("")) {
                            UIElement.Expression e = new UIElement.Expression(mb.visible, deviceManager);
                            if(!e.getValue())
                                b.setVisibility(View.GONE);
                            getCurrentMenuData().otherElements.put(b, mb.visible);
                        }
                    } catch(Exception ex) {
                        ErrorLogger.print("Error creating expression", ex);
                        ex.printStackTrace();
                    }
                }
                else if (c instanceof DialogManager.DigiLEDProfileAddFunctionMenuButton)
	        {
		    // This item and the modify item become UIElements and get update, store and visibility
		    // handling like other elements.
		    DialogManager.DigiLEDProfileAddFunctionMenuButton dm = (DialogManager.DigiLEDProfileAddFunctionMenuButton)c;
		    insertElement(new DigiLEDAddFunctionElement(ll, dm.name, dm.icon, dm.size, deviceManager));
		}
		else if (c instanceof DialogManager.DigiLEDProfileModifyMenuButton)
	        {
		    insertElement(new DigiLEDModifyElement(ll, deviceManager));
		}
        else if (c instanceof DialogManager.MenuButton) {
                    // Plain menu button; a type starting with "mode" also makes it a mode slot
                    // that can be dragged, dropped on and long-clicked.
                    final DialogManager.MenuButton mb = (DialogManager.MenuButton)c;
                    final String menuname = mb.name;
                    if(mb.icon != null && mb.icon.toLowerCase().endsWith(".png"))
                        b = UIElement.addImageButton(ll, mb.name, mb.icon, mb.size);
                    else
                        b = UIElement.addButton(ll, mb.name, ResourceUtil.getResourceIcon(mb.icon), mb.size);
                    
		    // Mode slots get no submenu indicator, although a tap still opens the menu named by
		    // the item.
		    if(mb.type == null || !mb.type.startsWith("mode"))
	                    UIElement.addSubmenuIndicator(b);
	
                    if(id == 0)
                        ((LinearLayout.LayoutParams)b.getLayoutParams()).topMargin += 20;
                    ((LinearLayout.LayoutParams)b.getLayoutParams()).weight = mb.weight;
                    // The click is skipped while a drag is active, so releasing a drag does not
                    // open the menu.
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(dragActive)
                                return;

                            UIElement.vibrate(DialogManagerActivity.this);
                            DialogManagerActivity.this.openMenu(menuname, false);
                        }
                    });
                    
        		    // Mode slots get touch, long-click and drag listeners; the type string, such
        		    // as "mode2", is what identifies the slot in both drag and long click.
        		    if(mb.type != null && mb.type.startsWith("mode"))
		    {
			// Each mode button has its own listener, so the recorded touch start is kept per
			// button.
			b.setOnTouchListener(new View.OnTouchListener() {
			    	// Startpunkt der Berührung, aus dem ein Drag erkannt wird
				float x = Float.MIN_VALUE;
		    		float y = Float.MIN_VALUE;
			    	
				// Float.MIN_VALUE marks that no touch start is recorded; it is the smallest
				// positive float, so in the distance check it acts as a start at 0.
				@Override
				public boolean onTouch(View view, MotionEvent event) {

				    // The touch start is recorded on ACTION_DOWN and forgotten on ACTION_UP.
				    if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x = event.getX();
					y = event.getY();
				    }
				    if (event.getAction() == MotionEvent.ACTION_UP) {
					x = Float.MIN_VALUE;
					y = Float.MIN_VALUE;
				    }
					
				    if (event.getAction() == MotionEvent.ACTION_MOVE) {
					final float curX = event.getX();
					final float curY = event.getY();
					
					// A drag starts once the finger moves more than a quarter of the button width
					// in either direction; for a 200 px wide button the threshold is 50, so a 60
					// px move starts it.
					final int threshold = view.getWidth() / 4;
					final float difX = Math.abs(x - curX);
					final float difY = Math.abs(y - curY);
					
					if (difX > threshold || difY > threshold) {
						// The clip carries the source type, for example "mode1"; the drop target
						// reads it back as its first item.
						ClipData data = ClipData.newPlainText("type", mb.type);
					    	View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
						view.startDrag(data, shadow, view, 0);

						// The start point is reset so the remaining move events of this gesture do
						// not start another drag.
						x = Float.MIN_VALUE;
						y = Float.MIN_VALUE;					    
						// Set here as well as in ACTION_DRAG_STARTED, so a click at the end of the
						// gesture is already ignored.
						dragActive = true;
					    return true;
					}
						    
				    }
				    // Returning false for all other events leaves tap and long-press detection to
				    // the button.
				    return false;
				}
			});
			
			// Long click opens the mode selection menu for this slot unless a drag is active.
			b.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
				    if(!dragActive){
					UIElement.vibrate(DialogManagerActivity.this);
					modeLongClick(mb.type);
				    }
				    // Returning true consumes the long click, so no ordinary click follows it.
				    return true;
				}
			    });							
		
			// Every mode button gets drag events, so all of them turn into drop targets when any
			// drag starts and return to normal when it ends.
			b.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(final View view, final DragEvent dragEvent) {
				
				    int action = dragEvent.getAction();
				    
				    switch(action) {
				    // ACTION_DRAG_STARTED is delivered to every listening button, which is why the
				    // drop highlight appears on all slots at once.
				    case DragEvent.ACTION_DRAG_STARTED:
					view.setBackgroundResource(R.drawable.simplebutton_dragdrop);
					dragActive = true;
					break;
				    case DragEvent.ACTION_DRAG_ENTERED:
					view.setBackgroundResource(R.drawable.simplebutton_dragdrop);
					break;
				    case DragEvent.ACTION_DRAG_EXITED:
					view.setBackgroundResource(R.drawable.simplebutton);
					break;
				    // Drops with an empty clip are ignored; otherwise the source type and this
				    // button's type go to modeDragDrop, which does nothing when both are the same
				    // slot.
				    case DragEvent.ACTION_DROP:
					ClipData cd = dragEvent.getClipData();
				    	if (cd.getItemCount() < 1)
						break;
				    	ClipData.Item item = cd.getItemAt(0);
					String srcType = item.getText().toString();
					
					final String dstType = mb.type;
					modeDragDrop(srcType, dstType);
					break;
				    // ACTION_DRAG_ENDED is the only place dragActive is cleared, after which
				    // clicks on buttons work again.
				    case DragEvent.ACTION_DRAG_ENDED:
					view.setBackgroundResource(R.drawable.simplebutton);
					dragActive = false;    
				    default:
					break;
				    }
				// Returning true for every event, ACTION_DRAG_STARTED included, keeps this button
				// receiving the whole drag.
				return true;
			}
			});
		    }
		    
                    try {
                        if(mb.visible != null && !mb.visible.equals("")) {
                            UIElement.Expression e = new UIElement.Expression(mb.visible, deviceManager);
                            if(!e.getValue())
                                b.setVisibility(View.GONE);
                            getCurrentMenuData().otherElements.put(b, mb.visible);
                        }
                    } catch(Exception ex) {
                        ErrorLogger.print("Error creating expression", ex);
                        ex.printStackTrace();
                    }
                }
                else if (c instanceof DialogManager.Selection)
                {
                    // Fixed values come from the item; otherwise they are read from the device
                    // manager as one comma-separated string, so "Off,On,Blink" gives three
                    // entries.
                    DialogManager.Selection s = (DialogManager.Selection)c;
                    String values[] = s.values;
                    // A null value string or a failed lookup gives an empty list instead of
                    // stopping the parse.
                    if(values == null) {
                        try {
                            String value = deviceManager.getValues(s.name);
                            if(value != null)
                                values = value.split(",");
                            else
                                values = new String[0];
                        } catch(Exception e) { 
				values = new String[0];
				e.printStackTrace();
			}
                    }

                    // Like the element branches that follow, the visibility expression is handed
                    // over and applied at once with checkVisible, and insertElement puts the
                    // element into the current menu so update, store and later checkVisible calls
                    // reach it.
                    SelectionElement e = new SelectionElement(ll, s.name, values,
                        s.text, s.itemtext, s.indent);
				e.setVisible(s.visible);
				e.checkVisible();
				e.setPostChange(s.postChange);
				insertElement(e);
                }
                else if (c instanceof DialogManager.Number) {
                    // Unit, decimal places and conversion factor are set after construction and
                    // govern how the number is shown and entered.
                    DialogManager.Number s = (DialogManager.Number)c;
                    EditNumberIndirectElement e = new EditNumberIndirectElement(ll, s.name,
                            s.itemtext, s.indent, s.width);
				e.setVisible(s.visible);
				e.checkVisible();
				e.setUnit(s.unit);
				e.setDigitPlace(s.digitPlace);
				e.setConversionFactor(s.conversionFactor);
				e.setPostChange(s.postChange);
			insertElement(e);
                }
                else if (c instanceof DialogManager.ImageNumber) {
                    // Shows a number through images found under path and imagename.
                    DialogManager.ImageNumber i = (DialogManager.ImageNumber)c;
                    ImageNumberElement e = new ImageNumberElement(ll, i.name, i.path, i.imagename, i.text);
				e.setVisible(i.visible);
				e.checkVisible();
			insertElement(e);
                }
                else if (c instanceof DialogManager.Check)
                {
                    // Check box bound to one bit position of the named value.
                    DialogManager.Check s = (DialogManager.Check)c;
                    CheckBoxElement e = new CheckBoxElement(ll, s.name, s.bitposition,
                        s.itemtext, s.indent);
                    e.setVisible(s.visible);
				e.checkVisible();
				e.setPostChange(s.postChange);
				insertElement(e);
                }
                else if (c instanceof DialogManager.Color)
                {
                    // Color element; type is passed through to ColorElement unchanged.
                    DialogManager.Color s = (DialogManager.Color)c;
                    ColorElement e = new ColorElement(ll, s.name, s.itemtext, s.type, s.indent);
                    e.setVisible(s.visible);
				e.checkVisible();
				e.setPostChange(s.postChange);
				insertElement(e);
                }
                else if (c instanceof DialogManager.PointCurve)
                {
                    // Curve editor with pointcount points ranging from minvalue to maxvalue;
                    // smoothname names a second value handed to the element.
                    DialogManager.PointCurve s = (DialogManager.PointCurve)c;
                    PointCurveElement e = new PointCurveElement(ll, s.name, s.smoothname,
                        s.itemtext, s.pointcount, s.minvalue, s.maxvalue, s.indent);
                    e.setVisible(s.visible);
				e.checkVisible();
				e.setPostChange(s.postChange);
				insertElement(e);
                }
                else if (c instanceof DialogManager.SoundSelection) {
                    // Sound selection tied to soundSourceID.
                    DialogManager.SoundSelection s = (DialogManager.SoundSelection)c;
                    SoundSelectionElement e = new SoundSelectionElement(ll, s.name, s.text,
                            s.soundSourceID, s.indent);
                    e.setVisible(s.visible);
                    e.checkVisible();
                    e.setPostChange(s.postChange);
                    insertElement(e);
                }
                else if(c instanceof DialogManager.SoundDictionary) {
                    // Sound dictionary element; it gets a visibility expression but no post-change
                    // action.
                    DialogManager.SoundDictionary s = (DialogManager.SoundDictionary)c;
                    SoundDictionaryElement e = new SoundDictionaryElement(ll, s.name, s.dictionaryID, s.indent);
                    e.setVisible(s.visible);
                    e.checkVisible();
                    insertElement(e);
                }
                else if (c instanceof DialogManager.DeviceInfo) {
                    // Device information block, shown or hidden by its expression.
                    DialogManager.DeviceInfo e = (DialogManager.DeviceInfo)c;
                    DeviceInfoElement deviceInfoElement = new DeviceInfoElement(ll, e.name);
                    deviceInfoElement.setVisible(e.visible);
                    deviceInfoElement.checkVisible();
                    insertElement(deviceInfoElement);
                }
                else if (c instanceof DialogManager.LiveError)
                {
                    DialogManager.LiveError e = (DialogManager.LiveError)c;
                    // A bitcount of 0 selects ErrorLiveElement; any other count selects
                    // NewErrorLiveElement built with that number of bits.
                    if(e.bitcount == 0) {
                        ErrorLiveElement el = new ErrorLiveElement(ll, e.name);
                        el.setVisible(e.visible);
                        el.checkVisible();
                        insertElement(el);
                    } else {
                        NewErrorLiveElement el = new NewErrorLiveElement(ll, e.name, e.bitcount);
                        el.setVisible(e.visible);
                        el.checkVisible();
                        insertElement(el);
                    }
                }
                else if(c instanceof DialogManager.LiveLogicSwitch) {
			// Live logic switch view built from the variable, switch number and isswitch flag.
			DialogManager.LiveLogicSwitch e = (DialogManager.LiveLogicSwitch)c;
			LogicSwitchLiveElement logicswitchlive = new LogicSwitchLiveElement(ll, e.name, e.indent, e.variable, e.switchnr, e.isswitch);
			logicswitchlive.setVisible(e.visible);
			logicswitchlive.checkVisible();
			insertElement(logicswitchlive);
				
                }
                else if (c instanceof DialogManager.LiveChannel)
                {
                    // Live channel display; processed is passed to ChannelLiveElement.
                    DialogManager.LiveChannel e = (DialogManager.LiveChannel)c;
                    ChannelLiveElement channel = new ChannelLiveElement(ll, e.name, e.processed);
                    channel.setVisible(e.visible);
                    channel.checkVisible();
                    insertElement(channel);
                }
                else if (c instanceof DialogManager.LiveNumber)
                {
                    // Live number with a display type and the same conversion settings as editable
                    // numbers.
                    DialogManager.LiveNumber e = (DialogManager.LiveNumber)c;
                    NumberLiveElement el = new NumberLiveElement(ll, e.name, e.indent);
				el.setType(e.type);
				el.setConversion(e.conversionFactor, e.digitPlace);
				el.setVisible(e.visible);
				el.checkVisible();
				insertElement(el);
                }
                else if (c instanceof DialogManager.LiveImageNumber) {
                    DialogManager.LiveImageNumber e = (DialogManager.LiveImageNumber)c;
                    ImageNumberLiveElement instance = new ImageNumberLiveElement(ll, e.name, e.path, e.imagename);
                    instance.setVisible(e.visible);
					instance.checkVisible();
						insertElement(instance);
                }
                else if (c instanceof DialogManager.LiveNumberText)
                {
                    DialogManager.LiveNumberText e = (DialogManager.LiveNumberText)c;
                    NumberTextLiveElement element = new NumberTextLiveElement(ll, e.name, e.indent);
				element.setVisible(e.visible);
					element.checkVisible();
						insertElement(element);
                }
                else if (c instanceof DialogManager.ErrorLogNumber)
                {
                    // Error log number and reset elements are inserted without a visibility
                    // expression.
                    DialogManager.ErrorLogNumber e = (DialogManager.ErrorLogNumber)c;
                    NumberErrorLogElement el = new NumberErrorLogElement(ll, e.name);
			insertElement(el);
                }
                else if (c instanceof DialogManager.ErrorLogReset)
                {
                    DialogManager.ErrorLogReset e = (DialogManager.ErrorLogReset)c;
                    ResetErrorLogElement el = new ResetErrorLogElement(ll, e.name);
			insertElement(el);
                }
                else if (c instanceof DialogManager.SendMessageButton) {
                    // Button that sends messageID with messageData; postSendAction and
                    // messageresult are handed to the element.
                    DialogManager.SendMessageButton e = (DialogManager.SendMessageButton)c;
                    SendMessageButtonElement el = new SendMessageButtonElement(ll, e.name, e.icon, e.size, e.messageID, e.messageData, e.postSendAction, e.messageresult);
                    el.setVisible(e.visible);
                    el.checkVisible();
                    insertElement(el);
                }
                else if (c instanceof DialogManager.RCButton) {
                	// Writes the activity's device manager back into ApplicationData before the
                	// element is created; it is the same reference unless ApplicationData changed
                	// since onCreate.
                	ApplicationData.deviceManager = deviceManager;
                	DialogManager.RCButton e = (DialogManager.RCButton)c;
                	RCButtonElement el = new RCButtonElement(ll, e.name, e.icon, e.size);
                	el.setVisible(e.visible);
                	el.checkVisible();
                	insertElement(el);
	}
		else if (c instanceof DialogManager.CrawlerButton) {
			// Same ApplicationData assignment as for RC buttons, made before the crawler button is
			// created.
			ApplicationData.deviceManager = deviceManager;
			DialogManager.CrawlerButton e = (DialogManager.CrawlerButton)c;
			CrawlerButtonElement el = new CrawlerButtonElement(ll, e.name, e.icon, e.size);
			el.setVisible(e.visible);
			el.checkVisible();
			insertElement(el);
                } else if (c instanceof DialogManager.Controller) {
                    try {
                        // The controller class is looked up by name in
                        // elrino.devicemanager.ui.controller. Objects that are not UIController
                        // are dropped silently. Throwable is caught so a missing class does not
                        // stop parsing.
                        Object instance = Class.forName("elrino.devicemanager.ui.controller." + c.name).newInstance();
                        // Controllers are kept in the current menu and get onPageFinished from
                        // postOnBuild after the whole tree has been parsed.
                        if(instance instanceof UIController)
                            getCurrentMenuData().controller.add((UIController)instance);
                    } catch (Throwable tt) {
                        Log.i("devicemanager", "object error", tt);
                        ErrorLogger.print("Error creating controller: elrino.devicemanager.ui.controller." + c.name, tt);
                    }
                }

                // Counts every item, so a spacer or text first in the container takes position 0
                // and the first button gets no extra margin.
                id++;
            }
        } catch(Throwable t) {
            // Catches Throwable, so even errors thrown by element constructors leave the activity
            // running with a partly built page.
            ErrorLogger.print("Error while parsing dialog ui: " + items.name, t);
        }
    }
	
	/**
	 * Shows the menu for one mode slot: default files from the device definition's defaults
	 * folder, then import and export entries; the chosen entry is handled by the listener below.
	 */
	private void modeLongClick(final String type) {
	    // The slot number follows the four-character prefix, so "mode3" gives destination mode 3.
	    final int destinationMode = Integer.parseInt(type.substring(4));
	    // Holds default file paths in the same order as their keys, so a selected key is an index
	    // into this list.
	    final Vector<String> filenames = new Vector<String>();
	    
	    Vector<SelectionDialog.KeyValue> selections = new Vector<SelectionDialog.KeyValue>();
	    // Integer.MIN_VALUE marks a heading; the listener ignores it because it is negative and
	    // neither -200 nor -300.
	    selections.add(new SelectionDialog.KeyValue(Integer.MIN_VALUE,
		LocaleManager.getInstance().getText("MODEMENU_INIT")));
        
	    // Uses ApplicationData.deviceManager rather than the field to find the device definition
	    // path.
	    File defModeDir = new File(ApplicationData.deviceManager.getDeviceType().getDeviceDefinitionPath() + "/defaults");
	    
	    // Without a defaults folder the menu has only the headings and the import and export
	    // entries.
	    if(defModeDir.exists() && defModeDir.isDirectory()) {
		for(File modeFile : defModeDir.listFiles()) {
		    // The file name is the fallback label and stays the label when reading its additional
		    // info throws IOException.
		    String[] name = {modeFile.getName(), ""};
		    // The label language is German when the locale resource string is "deutsch", English
		    // for any other value.
		    try {
			    name = ConfigurationHelper.getAdditionalInfo(modeFile.getAbsolutePath(), 
				    (ResourceUtil.getResourceString("locale").equals("deutsch")) ? "deutsch" : "english");
		    } catch (IOException e) {
			ErrorLogger.print("Error while getting additional info", e);
			e.printStackTrace();
		    }

		    // The key is the entry's index in filenames: the first file is added when the list
		    // holds one heading, so it gets key 0, the second file key 1.
		    selections.add(new SelectionDialog.KeyValue(selections.size() - 1, name[0]));
		    filenames.add(modeFile.getAbsolutePath());
		}
	    }	    
	    
	    final LinearLayout ll = new LinearLayout(this);
		    // The dialog title text is looked up by slot, as MODEMENU_MODE followed by the mode
		    // number.
		    final SelectionDialog selectionDialog = new SelectionDialog(ll.getContext(), selections, -1, LocaleManager.getInstance().getText("MODEMENU_MODE" + destinationMode), new SelectionDialog.Listener() {
			@Override
			public void onItemSelection(int selectionID) {
			    UIElement.vibrate(DialogManagerActivity.this);
			    // Keys 0 and up import the default file at that index into the slot; a failure is
			    // only logged.
			    if(selectionID >= 0) {
				try {
				    deviceManager.importMode(filenames.get(selectionID), destinationMode);
				} catch (Exception e) {
				    ErrorLogger.print("Error while importing mode config", e);
				    e.printStackTrace();
				}
			    } else if(selectionID == -200) {
				importModeConfiguration(destinationMode);
			    } else if(selectionID == -300) {
				exportModeConfiguration(destinationMode);
			    }
			}
		    
		    });
	    // These entries are added to the same list after the dialog is constructed and before it
	    // is shown.
	    selections.add(new SelectionDialog.KeyValue(Integer.MIN_VALUE, LocaleManager.getInstance().getText("MODEMENU_EXIMPORT")));
	    selections.add(new SelectionDialog.KeyValue(-200, LocaleManager.getInstance().getText("MODEMENU_IMPORT")));
	    selections.add(new SelectionDialog.KeyValue(-300, LocaleManager.getInstance().getText("MODEMENU_EXPORT")));
	    selectionDialog.show();
	}
	
    	/**
    	 * Handles a drop of one mode slot onto another: after confirmation the device manager
    	 * copies the source mode onto the target.
    	 */
    	private void modeDragDrop(String srcTypeString, String dstTypeString) {
	    // Both types carry the same four-character prefix, so "mode1" dropped on "mode4" gives 1
	    // and 4.
	    final String srcType = srcTypeString.substring(4);
	    final String dstType = dstTypeString.substring(4);
	    
	    final int fromMode = Integer.parseInt(srcType);
	    final int toMode = Integer.parseInt(dstType);

	    // Dropping a slot onto itself does nothing and shows no dialog.
	    if(fromMode != toMode) {
		    UIElement.vibrate(DialogManagerActivity.this);
		    // DRAG_QUERY's #FROM# and #TO# are replaced by the localized names DRAG_MODE1 and
		    // DRAG_MODE4 for the example above.
		    String query = LocaleManager.getInstance().
			    getText("DRAG_QUERY").replaceAll("#FROM#", LocaleManager.getInstance().
				getText("DRAG_MODE" + fromMode)).replaceAll("#TO#", LocaleManager.getInstance().
			    getText("DRAG_MODE" + toMode));

		    final QueryDialog qd = new QueryDialog(DialogManagerActivity.this, query);
		    qd.setOKOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    UIElement.vibrate(DialogManagerActivity.this);
			    qd.dismiss();
				    // The copy runs only after OK and the dialog is dismissed first; cancel just
				    // closes the dialog.
				    deviceManager.copyMode(fromMode, toMode);
			}
		    });
		    qd.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    UIElement.vibrate(DialogManagerActivity.this);
			    qd.dismiss();
			}
		    });
		    qd.show();
	    }
	}

    // Sendet die Konfiguration im Hintergrund an das Gerät
	private void sendConfiguration() {
		// verhindert dem Benutzer mehrfachbetätigungen des Config-Speicherns
		if(sendConfigurationRunning)
			return;
		// Sends the whole configuration on a worker thread while a toast shows progress, then
		// turns that toast into a green or red result that closes after TOAST_SHOWTIME; both the
		// header save icon and the drawer's send button land here.
		sendConfigurationRunning = true;
		Log.i("dialogmanager", "Send configuration pressed");
		// Vibration comes after the guard, so a tap ignored during a running send gives no
		// feedback.
		UIElement.vibrate(this);
		//Zeigt den Dialog "Config wird gesendet" an				
		sendConfigDialog = new ToastDialog(DialogManagerActivity.this, R.string.SEND_CONFIG_WHILE_SENDING);
        sendConfigDialog.show();
		
		Thread t = new Thread(new Runnable() {
            public void run() {		
				try {
					// Blocking send, which is why it runs off the UI thread.
					deviceManager.sendConfig(true, true);
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
						    // The toast may already be gone if the activity was paused or
						    // destroyed during the send; then only the state refresh below runs.
						    if(sendConfigDialog!=null)
							{
							   sendConfigDialog.setText(R.string.SEND_CONFIG_SENDING_SUCCESS);
							   sendConfigDialog.setBackground(R.drawable.toastborder_success);
							   sendConfigDialog.dismissDelayed(TOAST_SHOWTIME);
							   sendConfigDialog=null;
							}
						    // Raises the local CONFIG_VALUE_CHANGED path so visibility expressions
						    // and the save icon reflect the sent state.
						    onConnectionChange(CONFIG_VALUE_CHANGED);
						}
					});
					} catch (Exception ex) {
						// On failure only the toast reports the error; the connection stays open.
						ErrorLogger.print("Error while sending configuration", ex);					
						Log.e("dialogmanager", "Send configuration failed", ex);
						runOnUiThread(new Runnable() {
		        			@Override
		        			public void run() {
						    if(sendConfigDialog!=null)
							{
							   sendConfigDialog.setText(R.string.SEND_CONFIG_SENDING_ERROR);
							   sendConfigDialog.setBackground(R.drawable.toastborder_error);
							   sendConfigDialog.dismissDelayed(TOAST_SHOWTIME);
							   sendConfigDialog=null;
							}
		        			}
		        		});						
					}
					// Reached after both success and failure, so the next send is possible again.
					sendConfigurationRunning = false;
			}
		});
		t.start();		
	}
	
	/**
	 * Resets the device to factory defaults on a worker thread; success shows a toast, failure
	 * shows an error and closes the connection.
	 */
	private void resetConfiguration() {
		new Thread(new Runnable() {
            public void run() {		
				try {
					deviceManager.resetConfig();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastDialog ti = new ToastDialog(DialogManagerActivity.this, ResourceUtil.getResourceString("NAVI_DEVICE_FACTORYRESET_SUCCESS"));
				            ti.show();
				            ti.dismissDelayed(TOAST_SHOWTIME);
						}
					});
				} catch (Exception e) {
                    e.printStackTrace();
				    ErrorLogger.print("Error while reseting deviceconfig to factorydefaults", e);
					// On failure the error is shown and the connection closed directly from the
					// worker thread.
					ErrorViewer.showError("NAVI_DEVICE_FACTORYRESET_ERROR", e);
					deviceManager.disconnect();
				}
            }
        }).start();
	}
	
	/**
	 * Asks for a file name and note, then exports the whole configuration with the device type's
	 * config file extension; success and failure are shown as toasts.
	 */
	public void exportConfiguration() {
		final DatabaseExportDialog dbExport = new DatabaseExportDialog(this, deviceManager, deviceManager.getDeviceType().getConfigFileExtension());
		dbExport.setOKOnClickListener(new DatabaseExportDialog.Listener()
		{
			@Override
			public void onOkPressed(String filename, String note)
			{
				UIElement.vibrate(DialogManagerActivity.this);
				dbExport.dismiss();
				UIElement.closeSoftKeyboard(DialogManagerActivity.this);
		        try
		        {
		        	// The sync user name is stored with the export and is empty when none is set.
		        	String syncUserName = Settings.getInstance().getString("SYNC_USERNAME", "").toString();
		            // The export runs on the UI thread inside the OK callback, after the dialog
		            // and keyboard were closed.
		            deviceManager.exportConfig(filename, syncUserName, note);
					ToastDialog ti = new ToastDialog(DialogManagerActivity.this, R.string.EXPORT_CONFIG_SUCCESS);
				    ti.setBackground(R.drawable.toastborder_success);
				    ti.show();
				    ti.dismissDelayed(TOAST_SHOWTIME);
		        }
		        catch(Exception ex)
		        {
		        	ex.printStackTrace();
		        	ErrorLogger.print("Error exporting config: " + filename, ex);					
					ToastDialog te = new ToastDialog(DialogManagerActivity.this, R.string.EXPORT_CONFIG_FAILED);
					te.setBackground(R.drawable.toastborder_error);
					te.show();
					te.dismissDelayed(TOAST_SHOWTIME);						
		        }
			}
		});
		// Cancel only closes the dialog and keyboard.
		dbExport.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				UIElement.vibrate(DialogManagerActivity.this);
				dbExport.dismiss();
				UIElement.closeSoftKeyboard(DialogManagerActivity.this);
			}
		});
		dbExport.show();
	}
	
	/**
	 * Same flow as exportConfiguration for a single mode, using the profile file extension and the
	 * mode number passed in.
	 */
	public void exportModeConfiguration(final int mode) {
		final DatabaseExportDialog dbExport = new DatabaseExportDialog(this, deviceManager, deviceManager.getDeviceType().getProfileFileExtension());
		dbExport.setOKOnClickListener(new DatabaseExportDialog.Listener()
		{
			@Override
			public void onOkPressed(String filename, String note)
			{
				UIElement.vibrate(DialogManagerActivity.this);
				dbExport.dismiss();
				UIElement.closeSoftKeyboard(DialogManagerActivity.this);
		        try
		        {
		        	String syncUserName = Settings.getInstance().getString("SYNC_USERNAME", "").toString();
		            deviceManager.exportMode(filename, mode, syncUserName, note);
					ToastDialog ti = new ToastDialog(DialogManagerActivity.this, R.string.EXPORT_CONFIG_SUCCESS);
				    ti.setBackground(R.drawable.toastborder_success);
				    ti.show();
				    ti.dismissDelayed(TOAST_SHOWTIME);
		        }
		        catch(Exception ex)
		        {
		        	ex.printStackTrace();
		        	ErrorLogger.print("Error exporting modeconfig: " + filename, ex);					
					ToastDialog te = new ToastDialog(DialogManagerActivity.this, R.string.EXPORT_CONFIG_FAILED);
					te.setBackground(R.drawable.toastborder_error);
					te.show();
					te.dismissDelayed(TOAST_SHOWTIME);						
		        }
			}
		});
		dbExport.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				UIElement.vibrate(DialogManagerActivity.this);
				dbExport.dismiss();
				UIElement.closeSoftKeyboard(DialogManagerActivity.this);
			}
		});
		dbExport.show();
	}
	
	
	/**
	 * Two steps: pick a config file, then, on devices with mode configs, pick which parts to
	 * import; on devices without mode configs only the settings part is imported, with no second
	 * dialog.
	 */
	public void importConfiguration() {
		// Uses the device's serial, name and config file extension for the file chooser.
		final DatabaseImportDialog dbImport = new DatabaseImportDialog(this, deviceManager.getHardwareSerial(), deviceManager.getDeviceName(), deviceManager.getDeviceType().getConfigFileExtension(), true);
		dbImport.setOKOnClickListener(new DatabaseImportDialog.Listener()
		{
			@Override
			public void onOkPressed(final String filename)
			{
				UIElement.vibrate(DialogManagerActivity.this);
				dbImport.dismiss();
				UIElement.closeSoftKeyboard(DialogManagerActivity.this);
	        	// The second dialog is sized by the number of mode configs of the device type.
	        	final ImportSettingsDialog isd = new ImportSettingsDialog(DialogManagerActivity.this, deviceManager.getDeviceType().getModeConfigCount());
				ImportSettingsDialog.Listener listener = new ImportSettingsDialog.Listener()
				{
					@Override
					public void onOkPressed(boolean includeSettings, boolean includeMemory, boolean includeDigiLED, boolean includeRC, boolean includeModes)
					{
						UIElement.vibrate(DialogManagerActivity.this);
						isd.dismiss();
						UIElement.closeSoftKeyboard(DialogManagerActivity.this);
				        try
				        {
				            // Imports synchronously on the UI thread with the chosen parts.
				            deviceManager.importConfig(filename, includeSettings, includeMemory, includeDigiLED, includeRC, includeModes);
				            
							ToastDialog ti = new ToastDialog(DialogManagerActivity.this, R.string.IMPORT_SETTINGS_SUCCESS);
						    ti.setBackground(R.drawable.toastborder_success);
						    ti.show();
						    ti.dismissDelayed(TOAST_SHOWTIME);
				        }
				        catch(Exception ex)
				        {
				        	ex.printStackTrace();
				        	ErrorLogger.print("Error importing config: " + filename, ex);					
							ToastDialog te = new ToastDialog(DialogManagerActivity.this, R.string.IMPORT_SETTINGS_ERROR);
							te.setBackground(R.drawable.toastborder_error);
							te.show();
							te.dismissDelayed(TOAST_SHOWTIME);						
				        }
					}
		        };
	        
		        isd.setOKOnClickListener(listener);
		        isd.setCancelOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						UIElement.vibrate(DialogManagerActivity.this);
						isd.dismiss();
						UIElement.closeSoftKeyboard(DialogManagerActivity.this);
					}
				});
				
				// With a count of 0 the listener is called at once with settings only: true,
				// false, false, false, false.
				if(deviceManager.getDeviceType().getModeConfigCount() > 0)
					isd.show();
				else
					listener.onOkPressed(true, false, false, false, false);
			}
		});

		dbImport.show();
	}
	
	/**
	 * Imports one mode file, chosen with the profile extension, straight into the given mode slot;
	 * there is no parts dialog.
	 */
	public void importModeConfiguration(final int mode) {
		final DatabaseImportDialog dbImport = new DatabaseImportDialog(this, deviceManager.getHardwareSerial(), deviceManager.getDeviceName(), deviceManager.getDeviceType().getProfileFileExtension(), false);
		dbImport.setOKOnClickListener(new DatabaseImportDialog.Listener()
		{
			@Override
			public void onOkPressed(final String filename)
			{
				UIElement.vibrate(DialogManagerActivity.this);
				dbImport.dismiss();
				UIElement.closeSoftKeyboard(DialogManagerActivity.this);
				      try
				     {
				            deviceManager.importMode(filename, mode);
						ToastDialog ti = new ToastDialog(DialogManagerActivity.this, R.string.IMPORT_SETTINGS_SUCCESS);
					    ti.setBackground(R.drawable.toastborder_success);
					    ti.show();
					    ti.dismissDelayed(TOAST_SHOWTIME);
				        }
				        catch(Exception ex)
				        {
				        	ex.printStackTrace();
				        	ErrorLogger.print("Error importing modeconfig: " + filename, ex);					
					ToastDialog te = new ToastDialog(DialogManagerActivity.this, R.string.IMPORT_SETTINGS_ERROR);
					te.setBackground(R.drawable.toastborder_error);
					te.show();
					te.dismissDelayed(TOAST_SHOWTIME);						
				        }
		        
			}
		});

		dbImport.show();
	}
		
    /**
     * May be called from the device manager's threads, so the whole reaction is posted to the UI
     * thread.
     */
    @Override
    public void onConnectionChange(final int state)
    {
	    //Reagiert auf Änderungen des Verbindungszustands.
        runOnUiThread(new Runnable()
        {
			@Override
			public void run() {
				switch(state)
				{
				// CONFIG_VALUE_CHANGED is also raised locally after a successful send, refreshing
				// visibility and the save icon. CONFIG_AVAILABLE refreshes visibility only.
				// DISCONNECTED closes the activity. CONNECTED restarts polling for auto-update
				// menus. Other states are ignored.
				case CONFIG_VALUE_CHANGED:
					refreshMenuVisibility();
					updateSaveButton();
					return;
				case CONFIG_AVAILABLE:
					refreshMenuVisibility();
					return;
				case DISCONNECTED:
					finish();
					return;
				case CONNECTED:
					if(getCurrentMenuData().autoupdate)
					{
				    	getCurrentMenuData().stopUpdateThread = false;
						doAutoUpdate();
					}
					return;
				}		
					
			}
		});
    }

	//Alle relevanten Menüelemente holen und deren Sichtbarkeitsschwellen aktualisieren. 
    private void refreshMenuVisibility()
    {
    	// Walks every menu on the stack, not only the top one, so lower pages are already correct
    	// when back navigation shows them again.
    	for(MenuData mdata : this.menuStack)
        {
	        // Each element reloads its value before its visibility is checked again.
	        for(UIElement e : mdata.elements)
	        {
	            e.update();
	            e.checkVisible();
	        }
	        // Plain buttons and description parts are shown or hidden by evaluating their stored
	        // expression again against the device manager.
	        for(View v : mdata.otherElements.keySet())
	        {
	            v.setVisibility((new UIElement.Expression(mdata.otherElements.get(v), deviceManager)).getValue() ? View.VISIBLE : View.GONE);
	        }
        }
    }
	
	/**
	 * Sets the flag of the menu now on top; the polling thread notices it within about 10 ms and
	 * ends.
	 */
	public void stopAutoUpdate()
    {
    	getCurrentMenuData().stopUpdateThread = true;
    }

    /**
     * Non-null while a polling thread runs; that thread clears it when it exits, and the firmware
     * update waits for this.
     */
    private Thread updateThread = null;
    /**
     * Starts the one polling thread unless one is still running; synchronized so two callers
     * cannot both see null and start two threads.
     */
    public synchronized void doAutoUpdate()
    {
        if(updateThread != null)
            return;

		// On each pass the thread reads the top menu's flag and type again, so pushing or popping
		// a menu changes what it polls without a restart.
		updateThread = new Thread()
		{
			public void run() {
				while(!getCurrentMenuData().stopUpdateThread)
				{

				try {
                // Menu type "status", or the empty default, polls the device status.
                if(getCurrentMenuData().menuType.equalsIgnoreCase("status") || getCurrentMenuData().menuType.equalsIgnoreCase("")) {
						//Zustandsfragen an das Device abschicken.													
				    if(!getCurrentMenuData().stopUpdateThread)
				    {
					try {
					    // A failed request is retried once after 150 ms; if that also throws, the
					    // outer catch ends polling.
					    deviceManager.requestStatus();
					} catch (Exception ex) {
					    //Exceptions ignorieren, vielleicht war ja nur der Fehlschlag eines einzelnen Befehls - daher ggf. zweiten Befehl abschicken.
					    ex.printStackTrace();
					    Thread.sleep(150);
					    deviceManager.requestStatus();
					}
				    }

					// 50 waits of 10 ms give 500 ms between status requests, while the flag is
					// checked every 10 ms so stopping is quick.
					for(int l = 0; l < 50; l++)
					{
					    Thread.sleep(10);
					    if(getCurrentMenuData().stopUpdateThread)
						break;
					}
					
                }

                // Menu type "errorlog" polls the error log instead of the status.
                if(getCurrentMenuData().menuType.equalsIgnoreCase("errorlog")) {
				    if(!getCurrentMenuData().stopUpdateThread)
				    {
					try {
					    // Same single retry after 150 ms as for status requests.
					    deviceManager.requestErrorLog();
					} catch (Exception e) {
					    //Exceptions ignorieren, vielleicht war ja nur der Fehlschlag eines einzelnen Befehls - daher ggf. zweiten Befehl abschicken.
					    e.printStackTrace();
					    Thread.sleep(150);
					    deviceManager.requestErrorLog();
					}
				    }

					// Error Menu: 1500ms
					for(int l = 0; l < 150; l++)
					{
					    Thread.sleep(10);
					    if(getCurrentMenuData().stopUpdateThread)
						break;
					}
                }
                
            } catch(Exception ex) {
                // A second failure shows an error, closes the connection and stops the loop.
                Log.e("devicemanager", "Error while getting device state", ex);
                ErrorViewer.showError("ERRORWHILE_DEVICEMODE_QUERY", ex);
                deviceManager.disconnect();
                getCurrentMenuData().stopUpdateThread = true;
            }

				}
				// Cleared on exit so doAutoUpdate can start a new thread and the firmware update's
				// wait can end.
				updateThread = null;
			}
		};
		// The thread is named after the menu that started it.
		updateThread.setName("AutoUpdate " + getCurrentMenuData().dialogName);
		updateThread.start();
    }

    /**
     * Adds to the menu on top only, so elements belong to the page being built and receive its
     * update, store and destroy calls.
     */
    private void insertElement(UIElement element)
    {
        getCurrentMenuData().elements.add(element);
    }

	/**
	 * Makes the activity's decor view focusable, also in touch mode, and lets it take focus before
	 * its children; a Context that is not an Activity is ignored.
	 */
	public static void topLevelFocus(Context context) {
	// Same test as instanceof Activity.
	if (Activity.class.isAssignableFrom(context.getClass())) {
	    final ViewGroup container = (ViewGroup)((Activity)context).getWindow().getDecorView();
	    if(container != null) {
		container.setFocusable(true);
		container.setFocusableInTouchMode(true);
		container.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
	    }
	  }
	}
	
/* Hilfsroutinen für die Navigation und seine Buttons */
    
    private void navigation_close()
    {
	// Closes the left drawer with animation.
	DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);				
	mDrawerLayout.closeDrawer(Gravity.LEFT, true);
    }
    
    /**
     * Switches the header save icon and its opacity between the idle and the changed look
     * according to isConfigChanged; does nothing when the layout has no save button.
     */
    private void updateSaveButton()
    {
	final ImageView save = findViewById(R.id.btnHeaderSave);
	if(save == null)
		return;

	// A missing device manager counts as unchanged.
	boolean dirty = deviceManager != null && deviceManager.isConfigChanged();
	save.setImageResource(dirty ? R.drawable.ic_header_save_changed : R.drawable.ic_header_save);
	save.setAlpha(dirty ? SAVE_ALPHA_CHANGED : SAVE_ALPHA_IDLE);
    }

    /**
     * Wires the header and every drawer button, and hides the drawer buttons the device does not
     * support; called once from onCreate before the first menu is built.
     */
    private void navigation_handling()
    {
	HeaderBar.setup(this, true, true, true);

	findViewById(R.id.btnHeaderSave).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v ) {
		sendConfiguration();
	    }
	});
	// Dims the icon while pressed and restores the state-based look on release or cancel.
	findViewById(R.id.btnHeaderSave).setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		    v.setAlpha(SAVE_ALPHA_PRESSED);
		    break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		    updateSaveButton();
		    break;
		}
		// Returning false lets the click listener above still receive the tap and start the send.
		return false;
	    }
	});

	// Sets the icon according to the change state at start-up.
	updateSaveButton();

	// A failure here is only printed; the name field keeps its layout text.
	try
	{
            ((TextView)findViewById(R.id.deviceName)).setText(ApplicationData.deviceManager.getConnectionName());
	} catch(Exception ex) {
	    ex.printStackTrace();
        }

	// Picks the icon by connection type, ignoring case; any other type gets resource 0.
	try
        {
		((ImageView)findViewById(R.id.deviceType)).setImageResource(
			deviceManager.getConnectionType().equalsIgnoreCase("USB") ? R.drawable.confilter_usb :
			deviceManager.getConnectionType().equalsIgnoreCase("Wifi") ? R.drawable.confilter_wifi :
			deviceManager.getConnectionType().equalsIgnoreCase("Bluetooth") ? R.drawable.confilter_bt :
			deviceManager.getConnectionType().equalsIgnoreCase("Bluetooth 4.0") ? R.drawable.confilter_bt40 : 0);
	} catch(Exception ex) {
	    ErrorLogger.print("Error setting navigation connection info", ex);
	    ex.printStackTrace();
	}

	// Restarts the device's application: the command is sent on a worker thread, and after 500 ms
	// the activity closes and the connection is dropped.
	findViewById(R.id.btnReboot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		UIElement.vibrate(DialogManagerActivity.this);
		navigation_close();
		
		new Thread(new Runnable() {
			public void run() {
			    try {
				// The command id is looked up by message name and command name in MessageFactory.
				deviceManager.sendMessage(MessageFactory.getInstance().getMessageCommandID("BootloaderDeviceModeMessage", "START_APPLICATION"));
				Thread.sleep(500);				    
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    finish();
					    deviceManager.disconnect();
					}
				});
			    } catch (Exception e) {
				e.printStackTrace();
	    		    }
			}
		    }).start();
            }
        });

	// After confirmation a backup file named with AUTOBACKUP_FACTORYRESET is exported, then the
	// reset starts; a failed backup is logged and the reset runs anyway.
	findViewById(R.id.btnFactoryReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		UIElement.vibrate(DialogManagerActivity.this);
		navigation_close();

		final QueryDialog qd = new QueryDialog(DialogManagerActivity.this, R.string.NAVI_DEVICE_FACTORYRESET_CONFIRMATION);
		qd.setOKOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			UIElement.vibrate(DialogManagerActivity.this);
			qd.dismiss();
			// The backup runs on the UI thread and finishes before resetConfiguration starts its
			// worker thread.
			try {
			    String filename = ConfigurationDatabase.getDeviceFilename(deviceManager, getResources().getString(R.string.AUTOBACKUP_FACTORYRESET), true, deviceManager.getDeviceType().getConfigFileExtension());
			    String userName = Settings.getInstance().getString("SYNC_USERNAME", "").toString();
			    deviceManager.exportConfig(filename, userName, "");
			} catch(Exception e) {
					ErrorLogger.print("Error creating autobackup before factoryreset", e);
			    e.printStackTrace();
			}

			resetConfiguration();
		    }
		});
		qd.setCancelOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			UIElement.vibrate(DialogManagerActivity.this);
			qd.dismiss();
		    }
		});
		qd.show();
            }
        });

	// Opens the MAIN_ERRORLOG menu with a status request first; the button is visible only when
	// that menu exists.
	View viewErrorLog = findViewById(R.id.btnErrorLog);
	viewErrorLog.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		UIElement.vibrate(DialogManagerActivity.this);
		navigation_close();
		
		openMenu("MAIN_ERRORLOG", true);
	    }
	    });
	viewErrorLog.setVisibility(DialogManager.getInstance().existsMenu("MAIN_ERRORLOG") ? View.VISIBLE : View.GONE);

	View viewDeviceInfo = findViewById(R.id.btnDeviceInfo);
	viewDeviceInfo.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		UIElement.vibrate(DialogManagerActivity.this);
		navigation_close();
		
		// Devices with device info get the info dialog; all others get GenericDeviceInfoActivity.
		if(deviceManager.isDeviceInfoAvailable()) {
		    final DeviceInformationDialog infoDialog = new DeviceInformationDialog(DialogManagerActivity.this, deviceManager);
		    infoDialog.show();
		} else {
		    Intent i = new Intent(DialogManagerActivity.this, GenericDeviceInfoActivity.class);
		    startActivity(i);
		}
	    }
	    });
	// Shown when device info is available or the device type supports device registers.
	viewDeviceInfo.setVisibility(deviceManager.isDeviceInfoAvailable() || deviceManager.getDeviceType().isDeviceRegisterSupported() ? View.VISIBLE : View.GONE);
	
	// Backs up the configuration, waits for polling to end, switches the device into its
	// bootloader and opens FirmwareUpdateActivity once the device reports BOOTLOADER mode.
	View viewFirmwareUpdate = findViewById(R.id.btnFirmwareupdate);
	viewFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			UIElement.vibrate(DialogManagerActivity.this);
			navigation_close();

			// Stops polling first so the thread has exited before the bootloader command goes out.
			if(updateThread != null)
		    	    getCurrentMenuData().stopUpdateThread = true;
			
			new Thread(new Runnable() {
		    	    @Override
		    	    public void run()
				{
		        	try
				{
				    try {
					// The backup name is AUTOBACKUP_FIRMWAREUPDATE with #FROM# replaced by the
					// current software version; a failed backup is logged and the update
					// continues.
					final String filename = ConfigurationDatabase.getDeviceFilename(deviceManager, getResources().getString(R.string.AUTOBACKUP_FIRMWAREUPDATE).replace("#FROM#", deviceManager.getSoftwareVersionString()), true, deviceManager.getDeviceType().getConfigFileExtension());
		    			String syncUserName = Settings.getInstance().getString("SYNC_USERNAME", "").toString();
		                	deviceManager.exportConfig(filename, syncUserName, "");
				    } catch(Exception e) {
					    ErrorLogger.print("Error creating autobackup before firmwareupdate", e);
				    	e.printStackTrace();
				    }
					
                    			// Checks every 100 ms until the polling thread has cleared
                    			// updateThread.
                    			while(updateThread != null)
    					Thread.sleep(100);
					
        				// After the command, 500 ms pass before the device mode is queried.
        				deviceManager.sendMessage(MessageFactory.getInstance().getMessageCommandID("BootloaderDeviceModeMessage", "START_BOOTLOADER"));
        				Thread.sleep(500);
						try
						{
							final DeviceManager.DeviceMode currentMode = deviceManager.requestDeviceMode();
							// Any mode other than BOOTLOADER shows FIRMWAREUPDATE_FAILED_ENTERBL
							// and keeps the connection.
							if(currentMode == DeviceManager.DeviceMode.BOOTLOADER)
							{
							    runOnUiThread(new Runnable() {
								@Override
								public void run() {
								    ApplicationData.deviceManager = deviceManager;
								    Intent i = new Intent(DialogManagerActivity.this, FirmwareUpdateActivity.class);
								    startActivity(i);
								}
							    });
							} else
							{
								// Wenn wir noch im falschen Modus sind -> Fehlermeldung anzeigen
							    runOnUiThread(new Runnable() {
								@Override
								public void run() {
								    final InfoDialog infoDialog = new InfoDialog(DialogManagerActivity.this, R.string.FIRMWAREUPDATE_FAILED_ENTERBL);
								    infoDialog.setOKOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v)
										{
											UIElement.vibrate(DialogManagerActivity.this);
											infoDialog.dismiss();
										}
									});
								    infoDialog.show();
								}
							    });

							}
						}
						catch(Exception ex)
						{
						    ErrorLogger.print("Error while getting device mode", ex);
						    ex.printStackTrace();
						    Log.e("devicemanager", "Error while getting device mode", ex);
						    runOnUiThread(new Runnable() {
							@Override
							public void run() {
							    final InfoDialog infoDialog = new InfoDialog(DialogManagerActivity.this, R.string.FIRMWAREUPDATE_FAILED_ENTERBL);
							    infoDialog.setOKOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v)
									{
										UIElement.vibrate(DialogManagerActivity.this);
										infoDialog.dismiss();
									}
								});
							    infoDialog.show();
							}
						    });
							// A failed mode query shows the same message and also closes the
							// connection.
							deviceManager.disconnect();
							return;
						}
				}
		        	catch(Exception ex)
				{
				    ErrorLogger.print("Error while starting firmwareupdate", ex);
				    ex.printStackTrace();
				}
		    	    }
			}).start();
		}
	});
	// Hidden only when the status value available_firmwareupdate reads 0; if reading it throws,
	// the button stays visible.
	try
	{
		if(deviceManager.getStatusLongValue("available_firmwareupdate") == 0)
		    viewFirmwareUpdate.setVisibility(View.GONE);
	} catch(Exception ex) { }

	// Opens the subdevice connect dialog; the button is visible only when daisy chaining is
	// available.
	View viewSubConnect = findViewById(R.id.btnSubConnect);
	viewSubConnect.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		UIElement.vibrate(DialogManagerActivity.this);
		navigation_close();
		
		final SubdeviceConnectDialog connectDialog = new SubdeviceConnectDialog(DialogManagerActivity.this, deviceManager);
		connectDialog.show();
	    }
	});
	viewSubConnect.setVisibility(deviceManager.isDaisyChainAvailable() ? View.VISIBLE : View.GONE);

	View viewDisconnect = findViewById(R.id.btnDisconnect);
	viewDisconnect.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		UIElement.vibrate(DialogManagerActivity.this);
		navigation_close();
		// The activity is finished before the connection is closed, as in the reboot path.
		finish();
		deviceManager.disconnect();
	    }
	});
	
	// Same send as the header save icon; there is no vibrate here because sendConfiguration
	// vibrates itself.
	View viewSend = findViewById(R.id.btnSendConfig);
	viewSend.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
		navigation_close();
		sendConfiguration();
	    }
	});

	// Import and export buttons only close the drawer and open the dialogs above.
	View viewImport = findViewById(R.id.btnImport);
	viewImport.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			UIElement.vibrate(DialogManagerActivity.this);
			navigation_close();				
			importConfiguration();
		}
	});

	View viewExport = findViewById(R.id.btnExport);
	viewExport.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			UIElement.vibrate(DialogManagerActivity.this);
			navigation_close();
			exportConfiguration();
		}
	});

	// Opens SettingsActivity; onResume reads SCREEN_ALWAYS_ON again on return.
	View viewSettings = findViewById(R.id.btnSettings);
	viewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		UIElement.vibrate(DialogManagerActivity.this);
		navigation_close();

		Intent i = new Intent(DialogManagerActivity.this, SettingsActivity.class);
		startActivity(i);
            }
	});
    }
    
    
    /**
     * One MenuData per opened menu in opening order; the last entry is the page shown, and the
     * entries below keep their built layouts for back navigation.
     */
    private final Vector<MenuData> menuStack = new Vector<MenuData>();
    
    
    /**
     * Name of the menu on top, used in log messages such as the uncaught exception text.
     */
    public String getDialogName()
	{
		return getCurrentMenuData().dialogName;
	}
    
    public DeviceManager getDeviceManager()
	{
		return deviceManager;
	}
    
    /**
     * Requires a non-empty stack, since Vector.lastElement throws NoSuchElementException when it
     * is empty.
     */
    public MenuData getCurrentMenuData()
    {
    	return menuStack.lastElement();
    }

	public int getMenuStackCount()
	{
		return menuStack.size();
	}

	/**
	 * Goes back one level only when more than one menu is open; an open drawer or the remote
	 * overlay takes that back press as in onBackPressed.
	 */
	public void closeMenu()
	{
		if(getMenuStackCount() > 1)
			onBackPressed();
	}

	/**
	 * Runs an element's post-change string after the current UI event: commands separated by ';'
	 * and then an optional OPEN: section saying which menus to open. For
	 * "CLOSE_MENU;OPEN:COND:MAIN/SETUP;MAIN" it closes one menu, then opens MAIN and SETUP if COND
	 * is true, otherwise MAIN alone.
	 */
	public void executePostChange(final String postChange)
	{
		// Null or empty means no action.
		if(postChange == null || postChange.isEmpty())
			return;

		ScrollView contentView = findViewById(R.id.contentView);
		// Posted to the content view so menus are not torn down while the triggering element is
		// still handling its change.
		contentView.post(new Runnable() {
			@Override
			public void run()
			{
				// OPEN: is found regardless of case and ends the command part; everything after it
				// is the open specification.
				int openIndex = indexOfIgnoreCase(postChange, "OPEN:");
				String commandPart = (openIndex >= 0) ? postChange.substring(0, openIndex) : postChange;

				// For "CLOSE_MENU;OPEN:X" the command part is "CLOSE_MENU;", which splits into
				// "CLOSE_MENU" and nothing else.
				String[] commands = commandPart.split(";");
				for(String command : commands)
					runPostChangeCommand(command.trim());

				// Menus are opened after all commands have run.
				if(openIndex >= 0)
					openConditional(postChange.substring(openIndex + "OPEN:".length()));
			}
		});
	}

	/**
	 * Handles one command; unknown or empty commands are ignored.
	 */
	private void runPostChangeCommand(String command)
	{
		if(command == null || command.isEmpty())
			return;

		// CLOSE drops the connection, CLOSE_MENU goes back one level and CLOSE_MENU_ALL rebuilds
		// the stack with only MAIN.
		if(command.equalsIgnoreCase("CLOSE"))
			deviceManager.disconnect();
		else if(command.equalsIgnoreCase("CLOSE_MENU"))
			closeMenu();
		else if(command.equalsIgnoreCase("CLOSE_MENU_ALL"))
			openMenuStack(new String[]{"MAIN"});
	}

	/**
	 * Opens the first entry whose condition holds: entries are separated by ';', each is either a
	 * menu list or a condition, a colon and a menu list.
	 */
	private void openConditional(String openCommand)
	{
		// For "COND:MAIN/SETUP;MAIN" the entries are "COND:MAIN/SETUP" and "MAIN"; the second is a
		// fallback without a condition.
		String[] entries = openCommand.split(";");
		for(String entry : entries)
		{
			entry = entry.trim();
			if(entry.isEmpty())
				continue;

			// Only the first colon splits condition from menu list; a leading colon, as in
			// ":MAIN", leaves an empty condition and the entry is used without a check.
			int conditionIndex = entry.indexOf(':');
			if(conditionIndex >= 0)
			{
				String condition = entry.substring(0, conditionIndex).trim();
				String menuList = entry.substring(conditionIndex + 1).trim();
				if(!condition.isEmpty())
				{
					boolean visible = false;
					try
					{
						// An expression that cannot be evaluated counts as false, so that entry is
						// skipped.
						visible = new UIElement.Expression(condition, deviceManager).getValue();
					} catch(Exception ignored) {}
					if(!visible)
						continue;
				}
				entry = menuList;
			}

			// Menu names are separated by '/' or ',', so "MAIN/SETUP" and "MAIN,SETUP" both open
			// MAIN with SETUP on top.
			String[] menus = entry.split("[/,]");
			openMenuStack(menus);
			// Only the first matching entry is used; when none matches, nothing is opened.
			return;
		}
	}

	/**
	 * Returns the first index where search occurs in text, ignoring case, or -1; "close;open:MAIN"
	 * with "OPEN:" gives 6, and a search longer than the text gives -1 at once.
	 */
	private static int indexOfIgnoreCase(String text, String search)
	{
		for(int i = 0; i + search.length() <= text.length(); i++)
		{
			if(text.regionMatches(true, i, search, 0, search.length()))
				return i;
		}
		return -1;
	}

	/**
	 * Replaces the whole stack with the listed menus in order, so the last name is shown and the
	 * earlier ones become its back targets.
	 */
	private void openMenuStack(String[] menus)
	{
		// Polling of the old top menu is stopped before its entry is dropped with the rest of the
		// stack.
		getCurrentMenuData().stopUpdateThread = true;
		menuStack.clear();
		ScrollView contentView = findViewById(R.id.contentView);
		contentView.removeAllViews();

		// Each openMenu call pushes one entry and replaces contentView's content, so only the last
		// menu's layout stays attached; blank names are skipped.
		for(String menu : menus)
		{
			String menuName = menu.trim();
			if(menuName.isEmpty())
				continue;
			openMenu(menuName, false);
		}

		// When the list held only blank names, MAIN is opened so the stack is not left empty.
		if(menuStack.isEmpty())
			openMenu("MAIN", false);
	}

	/**
	 * Goes back to the bottom menu in one step and reattaches its stored layout; requires a
	 * non-empty stack, as firstElement throws on an empty Vector.
	 */
	public void closeAllMenu()
	{
		// The bottom entry is kept as built, with its elements, controllers and flags unchanged.
		MenuData data = menuStack.firstElement();
		menuStack.clear();
		menuStack.add(data);
		ScrollView contentView = findViewById(R.id.contentView);
		contentView.removeAllViews();
		contentView.addView(getCurrentMenuData().rootLayout);
		
		if(getCurrentMenuData().autoupdate)
		doAutoUpdate();
	}
	
    /**
     * State of one opened menu: its views, elements, controllers and polling settings, kept so
     * back navigation can reuse a page without building it again.
     */
    private static class MenuData
    {
    	/**
    	 * Elements in creation order; onDestroy stores and destroys them, and
    	 * refreshMenuVisibility updates them.
    	 */
    	private final Vector<UIElement> elements = new Vector<UIElement>();
        /**
         * Views that are not UIElements, such as menu buttons and description headers and bodies,
         * each mapped to its visibility expression.
         */
        private final HashMap<View, String> otherElements = new HashMap<View, String>();
        /**
         * Controllers created from the menu's Controller items; postOnBuild calls each with the
         * element list.
         */
        private final Vector<UIController> controller = new Vector<UIController>();
        /**
         * Polling stop flag, read by the polling thread on every pass and every 10 ms while it
         * waits, and set by pause, destroy, share sessions and firmware updates.
         */
        private boolean stopUpdateThread;
        /**
         * Copied from the menu definition after parsing; decides whether postOnBuild, onResume,
         * back navigation and CONNECTED events start polling.
         */
        private boolean autoupdate = false;
        /**
         * Selects what the polling thread requests: "status" or empty for status, "errorlog" for
         * the error log.
         */
        private String menuType="";

    	/**
    	 * Name passed to openMenu; used in the polling thread's name and in error messages.
    	 */
    	private String dialogName;
    	/**
    	 * Root layout created by openMenu; reattached to contentView when back navigation or
    	 * closeAllMenu returns to this menu.
    	 */
    	private LinearLayout rootLayout;
    }
}
