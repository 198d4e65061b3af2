/*
 * Lets the user choose which optional packages to install, and applies the choice when leaving
 * with back. onCreate reads the package definitions and the saved selection from PackageManager
 * and builds one checkbox per package, tagged with its package name. Mandatory packages are
 * checked and disabled. closeCheck writes the enabled checkboxes back as the new selection and
 * uninstalls deselected packages on a worker thread. It opens OnlineUpdateActivity with AUTOSTART
 * when packages were added. The packageManager and selectedBefore fields carry state from onCreate
 * to closeCheck.
 */
package elrino.devicemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.dialog.ToastDialog;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.onlineupdate.PackageDefinition;
import elrino.devicemanager.util.onlineupdate.PackageManager;

/**
 * Package Manager
 */
public class PackageManagerActivity extends BaseActivity
{
    /**
     * Stays null if its constructor throws; closeCheck checks for that before saving.
     */
    private PackageManager packageManager;
    /**
     * Package names selected when the screen opened; closeCheck compares against this and also
     * removes entries from it.
     */
    private Vector<String> selectedBefore;

    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_packagemanager);

        HeaderBar.setup(this, false, true, false);

        // Uses touch rather than click: the info screen opens on ACTION_DOWN, and returning true
        // consumes the whole gesture.
        ImageView btnShowUpdateInfo = findViewById(R.id.btnShowUpdateInfo);
        btnShowUpdateInfo.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    Intent intent = new Intent(PackageManagerActivity.this, UpdateServerInfoActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });
        // The info button is shown only when OnlineUpdate.ini exists in the data folder.
        if(!FileUtil.exists(FileUtil.combinePath(ApplicationData.dataPath, "data/OnlineUpdate.ini"))) {
            btnShowUpdateInfo.setVisibility(View.GONE);
        }

        try {
            packageManager = new PackageManager(FileUtil.combinePath(ApplicationData.dataPath, "data"),
                    ApplicationData.locale);
            selectedBefore = packageManager.getSelectedPackages();
            LinearLayout rootLayout = findViewById(R.id.rootLayout);
            Map<String,Boolean> selection = packageManager.getPackageSelection();
            Collection<PackageDefinition> packages = packageManager.getPackagesByPackageName().values();
            Vector<PackageDefinition> packageList = new Vector<PackageDefinition>();
            packageList.addAll(packages);
            // Packages with a null installDefault (mandatory) sort first, then all sort by name
            // ignoring case. For example, mandatory "Core" and optional "apps" and "Base" sort as
            // Core, apps, Base.
            Collections.sort(packageList, new Comparator<PackageDefinition>() {
                @Override
                public int compare(PackageDefinition o1, PackageDefinition o2) {
                    if (o1.installDefault == null && o2.installDefault != null) return -1;
                    if (o1.installDefault != null && o2.installDefault == null) return 1;
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
            for (PackageDefinition def : packageList) {
                CheckBox cb = new CheckBox(this);
                cb.setText(def.name);
                cb.setTag(def.packageName);
                cb.setTextSize(18);
                rootLayout.addView(cb);
                // Each checkbox's state comes from the first rule that applies: mandatory, then
                // the saved selection, then the package's installDefault.
                if (def.installDefault == null) {
                    // mandatory packages cannot be unchecked
                    cb.setChecked(true);
                    cb.setEnabled(false);
                } else if (selection.containsKey(def.packageName)) {
                    cb.setChecked(selection.get(def.packageName));
                } else {
                    cb.setChecked(def.installDefault);
                }
            }

        } catch (Exception e) {
            // On failure the list may be only partly built; back then closes without saving when
            // the packages or the old selection could not be read.
            e.printStackTrace();
        }

        // the current activity for interaction with remote service
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // the current activity for interaction with remote service
        RemoteService.getInstance().setCurrentActivity(this);
    }

    /**
     * Back does not finish directly; closeCheck decides whether to finish now or after
     * uninstalling.
     */
    @Override
    public void onBackPressed() {
        closeCheck();
    }

    /**
     * Set on the first back press and never reset, so later presses during uninstalling do
     * nothing.
     */
    private boolean exitRunning = false;
    protected void closeCheck() {
        if (exitRunning) return;
        exitRunning = true;
        // A screen that failed to load has nothing to compare or save.
        if (packageManager == null || selectedBefore == null) {
            finish();
            return;
        }

        // Only enabled boxes go into the new selection, so the disabled mandatory ones are left
        // out; the tag set in onCreate supplies each package name.
        HashMap<String, Boolean> newSelection = new HashMap<String, Boolean>();
        LinearLayout rootLayout = findViewById(R.id.rootLayout);
        for(int i=0; i < rootLayout.getChildCount(); i++) {
            final View v = rootLayout.getChildAt(i);
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox)v;
                if (cb.isEnabled()) {
                    newSelection.put(cb.getTag().toString(), cb.isChecked());
                }
            }
        }
        // If saving fails, the error is only printed and the comparison below still uses whatever
        // getSelectedPackages returns.
        try {
            packageManager.setPackageSelection(newSelection);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // newPackages is the current selection minus the earlier one. For example, before {A, B}
        // and now {B, C} gives {C}.
        Vector<String> newPackages = packageManager.getSelectedPackages();
        newPackages.removeAll(selectedBefore);
        // removed is the same Vector as selectedBefore, so removeAll below also changes that
        // field; in the example above it ends as {A}.
        final Vector<String> removed = selectedBefore;
        removed.removeAll(packageManager.getSelectedPackages());
        if (!removed.isEmpty()) {
            final ToastDialog toast = new ToastDialog(this, R.string.PACKAGEMANAGER_DELETING);
            toast.show();
            // Uninstalls run one at a time off the UI thread; if one package fails, the error is
            // printed and the next one is still tried. After a 2000 ms pause, a post to the header
            // view closes the toast and finishes the activity on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for(String packagename : removed) {
                        try {
                            packageManager.uninstall(packagename);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
                    findViewById(R.id.header).post(new Runnable() {
                        @Override
                        public void run() {
                            toast.dismiss();
                            finish();
                        }
                    });
                }
            }).start();
        }
        // Runs right after the uninstall thread starts, so OnlineUpdateActivity can open while
        // removal is still in progress.
        if (!newPackages.isEmpty()) {
            Intent intent = new Intent(this, OnlineUpdateActivity.class);
            intent.putExtra("AUTOSTART", true);
            startActivity(intent);
        }
        // With nothing to uninstall the screen closes at once; otherwise the worker thread
        // finishes it.
        if (removed.isEmpty()) {
            finish();
        }
    }

}
