/*
 * Shows a dialog that lists the stored configuration files of one extension for a device and hands
 * the chosen file path to a Listener, either from the list or from a file picked in a
 * FileSelector. The constructor wires the buttons, the checkbox and the list; showConfiguration
 * refills the list from ConfigurationDatabase for the current deviceID. It runs again after
 * another database is picked, after a delete and whenever the autosave checkbox changes.
 * ConfigListAdapter holds the Config rows, tags each bound row with its position and reports short
 * and long taps to its listeners. A long tap opens a menu to view a file's comment, copy it to
 * another file, or delete it and log its relative path to DeleteLog.txt in the device's database
 * folder. A listener must be set with setOKOnClickListener before a row is tapped; without one,
 * the file button does nothing.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.fileselector.FileOperation;
import elrino.devicemanager.ui.fileselector.FileSelector;
import elrino.devicemanager.ui.fileselector.OnHandleFileListener;
import elrino.devicemanager.util.ConfigurationDatabase;
import elrino.devicemanager.util.ConfigurationDatabase.Config;
import elrino.devicemanager.util.ConfigurationHelper;
import elrino.devicemanager.util.FileUtil;

/**
 * Dialog for choosing a configuration or profile file to import. None of the choice callbacks
 * dismiss this dialog, so closing it after a choice is left to the Listener.
 */
public class DatabaseImportDialog extends RemoteDialog
{
    /**
     * Device whose database folder is listed; it starts as the constructor's ID and is replaced
     * when another database is chosen through btnDatabase.
     */
    private String              deviceID;
    /**
     * Holds the constructor's ID so showConfiguration can compare it with deviceID; nothing in
     * this class reassigns it, and it must be non-null because showConfiguration calls equals on
     * it.
     */
    private String              selectedDeviceID;
    /**
     * Extension including the dot, such as ".daconf"; it is appended to picked paths as is and
     * prefixed with "*" to form the FileSelector filter.
     */
    private String              fileExtension;
    /**
     * Receives the chosen file path; it is null until setOKOnClickListener is called.
     */
    private Listener            listener;
    private ConfigListAdapter   configListAdapter;


    /**
     * Callback for the chosen file; the argument is a full path, either a Config filename from the
     * list or a picked path that ends in fileExtension.
     */
    public interface Listener
    {
        public void onOkPressed(String configFilename);
    }


    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setOKOnClickListener(Listener listener)
    {
        this.listener = listener;
    }


    /**
     * Builds and wires the whole dialog. ID must be non-null. deviceName only fills tvDatabaseName
     * until showConfiguration sets that same view again. showAutosaveCheckbox only controls the
     * checkbox's visibility, not its state.
     */
    public DatabaseImportDialog(final Context context, String ID, final String deviceName, final String fileExtension,
                                boolean showAutosaveCheckbox)
    {
        super(context);

        this.deviceID = ID;
        this.selectedDeviceID = this.deviceID;
        this.fileExtension = fileExtension;

        // Window features have to be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_database_import);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is the screen width divided by 1.10, about 91 percent; on a 1080 px wide display
        // that gives (int)981.8 = 981 px.
        params.width = (int)(outMetrics.widthPixels / 1.10);
        getWindow().setAttributes(params);

        ((TextView)findViewById(R.id.tvTitle)).setText(".daconf".equals(fileExtension) ? R.string.DBIMPORT_TITLE_CONFIG : R.string.DBIMPORT_TITLE_PROFILE);
        ((TextView)findViewById(R.id.tvDatabaseName)).setText(deviceName);

        // Picks any file with the same extension from the device configuration folder instead of
        // the database list; the tap is ignored while no listener is set.
        findViewById(R.id.btnFile).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    String[] filetypes = {"*" + fileExtension};
                    OnHandleFileListener fileListener = new OnHandleFileListener()
                    {
                        @Override
                        public void handleFile(String filePath)
                        {
                            UIElement.vibrate(getContext());
                            UIElement.closeSoftKeyboard(getContext());
                            // The picker may return a name without the extension, and the path is
                            // lowercased only for this test. With ".daconf", "/cfg/Setup" becomes
                            // "/cfg/Setup.daconf", while "/cfg/SETUP.DACONF" is kept as it is.
                            if (!filePath.toLowerCase(Locale.getDefault()).endsWith(fileExtension))
                                filePath = filePath + fileExtension;
                            listener.onOkPressed(filePath);
                        }
                    };
                    new FileSelector(getContext(), FileOperation.LOAD, ApplicationData.deviceManager.getDeviceType().getDeviceConfigurationPath(), fileListener, filetypes).show();
                }
            }
        });

        // Lets the user browse the database of another device, passing the database folder and the
        // connected device's hardware serial to DatabaseSelectDialog.
        findViewById(R.id.btnDatabase).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final DatabaseSelectDialog deviceSelectDlg = new DatabaseSelectDialog(getContext(), ApplicationData.deviceManager.getDeviceType().getDeviceConfigurationDatabasePath(),
                        ApplicationData.deviceManager.getHardwareSerial());
                deviceSelectDlg.setOKOnClickListener(new DatabaseSelectDialog.Listener()
                {
                    @Override
                    public void onOkPressed(String deviceID)
                    {
                        UIElement.vibrate(getContext());
                        deviceSelectDlg.dismiss();
                        UIElement.closeSoftKeyboard(getContext());
                        // Only deviceID changes, so unless the same ID was picked,
                        // selectedDeviceID now differs; showConfiguration then shows the database
                        // row and lists the chosen device's files.
                        DatabaseImportDialog.this.deviceID = deviceID;
                        showConfiguration();
                    }
                });
                deviceSelectDlg.setCancelOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        UIElement.vibrate(getContext());
                        deviceSelectDlg.dismiss();
                        UIElement.closeSoftKeyboard(getContext());
                    }
                });
                deviceSelectDlg.show();
            }
        });

        // The adapter must exist before the first showConfiguration call further down, which fills
        // it.
        RecyclerView rvConfigList = (RecyclerView)findViewById(R.id.rvConfigList);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        configListAdapter = new ConfigListAdapter(inflater);
        rvConfigList.setAdapter(configListAdapter);
        rvConfigList.setHasFixedSize(false);
        rvConfigList.setLayoutManager(new LinearLayoutManager(getContext()));
        // A short tap imports the row's file; a long tap opens a context menu for that row.
        configListAdapter.addClickListener(new ConfigListAdapter.Listener()
        {
            public void onItemClick(final ConfigurationDatabase.Config config, boolean longClick)
            {
                if (!longClick)
                {
                    UIElement.vibrate(getContext());
                    UIElement.closeSoftKeyboard(getContext());
                    // Passes the row's stored filename straight to the listener and leaves the
                    // dialog open.
                    listener.onOkPressed(config.filename);
                }
                else
                {
                    // The keys 50, 100 and 200 only matter where onItemSelection below compares
                    // against them; the labels come from string resources.
                    Vector<SelectionDialog.KeyValue> contextMenu = new Vector<SelectionDialog.KeyValue>();
                    contextMenu.add(new SelectionDialog.KeyValue(50, getContext().getString(R.string.DBIMPORT_CONTEXTMENU_VIEWCOMMENT)));
                    contextMenu.add(new SelectionDialog.KeyValue(100, getContext().getString(R.string.DBIMPORT_CONTEXTMENU_EXPORT)));
                    contextMenu.add(new SelectionDialog.KeyValue(200, getContext().getString(R.string.DBIMPORT_CONTEXTMENU_DELETE)));
                    SelectionDialog contextDlg = new SelectionDialog(getContext(), contextMenu, -1, getContext().getString(R.string.DBIMPORT_CONTEXTMENU_TITLE),
                            new SelectionDialog.Listener()
                            {
                                @Override
                                public void onItemSelection(int id)
                                {
                                    if (id == 50)
                                    {
                                        // Starts empty so that a failed load still opens the
                                        // comment dialog, just with no text.
                                        String comment = "";
                                        try
                                        {
                                            comment = ConfigurationHelper.loadComment(config.filename);
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        final ShowCommentDialog commentDlg = new ShowCommentDialog(getContext(), comment);
                                        commentDlg.setOKOnClickListener(new View.OnClickListener()
                                        {
                                            public void onClick(View v)
                                            {
                                                UIElement.vibrate(getContext());
                                                commentDlg.dismiss();
                                            }
                                        });
                                        commentDlg.show();
                                    }
                                    else if (id == 100)
                                    {
                                        // Export: picks a target in the device configuration
                                        // folder and copies the stored file there, asking first if
                                        // the target already exists.
                                        String[] filetypes = {"*" + fileExtension};
                                        OnHandleFileListener fileListener = new OnHandleFileListener()
                                        {
                                            @Override
                                            public void handleFile(String filePath)
                                            {
                                                UIElement.vibrate(getContext());
                                                UIElement.closeSoftKeyboard(getContext());
                                                if (!filePath.toLowerCase(Locale.getDefault()).endsWith(fileExtension))
                                                    filePath = filePath + fileExtension;

                                                File file = new File(filePath);

                                                if (file.exists())
                                                {
                                                    final QueryDialog overwriteDialog = new QueryDialog(getContext(), R.string.EXPORT_CONFIG_OVERRIDE);

                                                    // filePath is reassigned above, so the anonymous
                                                    // listener cannot capture it; this final copy can be
                                                    // captured.
                                                    final String confirmedPath = filePath;
                                                    overwriteDialog.setOKOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v)
                                                        {
                                                            UIElement.vibrate(getContext());
                                                            overwriteDialog.dismiss();
                                                            UIElement.closeSoftKeyboard(getContext());
                                                            try
                                                            {
                                                                // The copy runs only after the user confirms; an
                                                                // IOException is printed and the user gets no
                                                                // message.
                                                                FileUtil.copyFile(config.filename, confirmedPath);
                                                            }
                                                            catch (IOException e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    overwriteDialog.setCancelOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v)
                                                        {
                                                            UIElement.vibrate(getContext());
                                                            overwriteDialog.dismiss();
                                                            UIElement.closeSoftKeyboard(getContext());
                                                        }
                                                    });
                                                    overwriteDialog.show();
                                                }
                                                else
                                                {
                                                    try
                                                    {
                                                        // The target does not exist yet, so the file is
                                                        // copied at once without asking.
                                                        FileUtil.copyFile(config.filename, filePath);
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        };
                                        new FileSelector(getContext(), FileOperation.SAVE, ApplicationData.deviceManager.getDeviceType().getDeviceConfigurationPath(), fileListener, filetypes).show();
                                    }
                                    else if (id == 200)
                                    {
                                        // Delete: asks for confirmation before touching the file.
                                        final QueryDialog deleteDialog = new QueryDialog(getContext(), R.string.DBIMPORT_CONTEXTMENU_DELETE_QUESTION);
                                        deleteDialog.setOKOnClickListener(new View.OnClickListener()
                                        {
                                            public void onClick(View v)
                                            {
                                                UIElement.vibrate(getContext());
                                                deleteDialog.dismiss();
                                                try
                                                {
                                                    new File(config.filename).delete();
                                                    // Record the deleted file's path relative to the device folder
                                                    String serial = deviceID;
                                                    // With deviceID "ABC" and filename
                                                    // "/db/ABC/sub/a.daconf", pos is 4 and the cut
                                                    // starts at 4 + 3 + 1 = 8. This drops the separator
                                                    // after the ID and leaves "sub/a.daconf".
                                                    int pos = config.filename.indexOf(serial);
                                                    String line = config.filename.substring(pos + serial.length() + 1);
                                                    // The log lives in the listed device's folder;
                                                    // FileWriter with true appends, creates the file on
                                                    // first use and adds one line per deleted entry.
                                                    String filename = ApplicationData.deviceManager.getDeviceType().getDeviceConfigurationDatabasePath() + deviceID + "/DeleteLog.txt";
                                                    PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
                                                    pw.println(line);
                                                    pw.close();
                                                } catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                                // Reloads the list so the deleted entry disappears
                                                // from it.
                                                showConfiguration();
                                            }
                                        });
                                        deleteDialog.setCancelOnClickListener(new View.OnClickListener()
                                        {
                                            public void onClick(View v)
                                            {
                                                UIElement.vibrate(getContext());
                                                deleteDialog.dismiss();
                                            }
                                        });
                                        deleteDialog.show();
                                    }
                                }
                            });
                    contextDlg.show();
                }
            }
        });

        // First fill of the list; it reads the checked state the layout gives the checkbox,
        // because the change listener is attached only afterwards.
        showConfiguration();

        CheckBox cbShowAutosave = (CheckBox)findViewById(R.id.cbShowAutosave);
        // Hiding the box keeps its checked state, and showConfiguration still reads that state.
        cbShowAutosave.setVisibility(showAutosaveCheckbox ? View.VISIBLE : View.GONE);
        cbShowAutosave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle reloads the list, passing the new checkbox value as the autosave
                // flag.
                showConfiguration();
            }
        });
    }


    /**
     * Rebuilds the list from scratch for deviceID. The old rows are cleared first because add only
     * appends; then the file list for that device, queried with the checkbox state and
     * fileExtension, is added.
     */
    private void showConfiguration()
    {
        LinearLayout llDatabase = (LinearLayout)findViewById(R.id.llDatabase);
        CheckBox cbShowAutosave = (CheckBox)findViewById(R.id.cbShowAutosave);
        TextView tvDeviceName = (TextView)findViewById(R.id.tvDatabaseName);

        // The database row is hidden while selectedDeviceID and deviceID name the same device, as
        // they do right after construction.
        llDatabase.setVisibility(selectedDeviceID.equals(deviceID) ? View.GONE : View.VISIBLE);
        // Shows selectedDeviceID, the constructor's ID, even after another database has been
        // browsed.
        tvDeviceName.setText("" + selectedDeviceID);

        configListAdapter.clear();
        configListAdapter.add(ConfigurationDatabase.getDeviceFileList(ApplicationData.deviceManager.getDeviceType().getDeviceConfigurationDatabasePath(),
                                                                      deviceID, cbShowAutosave.isChecked(), fileExtension));
        // The whole list changed, so every row is rebound and gets a fresh position tag.
        configListAdapter.notifyDataSetChanged();
    }


    /**
     * Adapter for Config rows. A single click handler and a single long-click handler serve all
     * rows and find their row through the Integer position tag set in onBindViewHolder.
     */
    private static class ConfigListAdapter extends RecyclerView.Adapter
    {
        private View.OnClickListener    onClickListener;
        private View.OnLongClickListener onLongClickListener;
        private LayoutInflater          inflator;
        /**
         * Live row list that the position tags index into; it should change only together with a
         * notify call that rebinds the rows.
         */
        private Vector<Config>          configList = new Vector<Config>();
        /**
         * Kept as a set, so adding the same listener twice reports only once, and the order in
         * which listeners run is not defined.
         */
        private HashSet<ConfigListAdapter.Listener> listeners = new HashSet<ConfigListAdapter.Listener>();


        public interface Listener
        {
            void onItemClick(Config config, boolean longClick);
        }


        public ConfigListAdapter(LayoutInflater inflator)
        {
            this.inflator = inflator;

            this.onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // getID gives -1 when no tag is found, and the tap is then ignored.
                    int pos = getID(view);
                    if (pos >= 0)
                    {
                        Config config = configList.get(pos);
                        for (ConfigListAdapter.Listener listener:listeners)
                            listener.onItemClick(config, false);
                    }
                }
            };

            this.onLongClickListener = new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    int pos = getID(view);
                    if (pos >= 0)
                    {
                        Config config = configList.get(pos);
                        for (ConfigListAdapter.Listener listener : listeners)
                            listener.onItemClick(config, true);
                    }
                    // Returning true consumes the long press, so the short-click handler does not
                    // fire as well.
                    return true;
                }
            };
        }


        public void addClickListener(ConfigListAdapter.Listener listener)
        {
            listeners.add(listener);
        }


        public void removeClickListener(ConfigListAdapter.Listener listener)
        {
            listeners.remove(listener);
        }


        /**
         * Keeps the two text views found once in onCreateViewHolder, so binding needs no view
         * lookups.
         */
        private class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView configDate;
            public TextView configName;

            public ViewHolder(View itemView)
            {
                super(itemView);
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated without a parent, so the layout params of the XML root are dropped. They
            // are replaced just below with full width, content height and a 6 px bottom gap.
            View  v = inflator.inflate(R.layout.item_configdatabase, null);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = 6;
            v.setLayoutParams(layoutParams);
            ViewHolder viewHolder = new ViewHolder(v);
            viewHolder.configDate = (TextView)v.findViewById(R.id.config_date);
            viewHolder.configName = (TextView)v.findViewById(R.id.config_name);
            // The row and both text views share the same handlers, so a tap on the text reaches
            // getID, which climbs from the text view to the tagged row.
            v.setOnClickListener(onClickListener);
            viewHolder.configDate.setOnClickListener(onClickListener);
            viewHolder.configName.setOnClickListener(onClickListener);
            v.setOnLongClickListener(onLongClickListener);
            viewHolder.configDate.setOnLongClickListener(onLongClickListener);
            viewHolder.configName.setOnLongClickListener(onLongClickListener);
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ViewHolder viewHolder = (ViewHolder)holder;
            // The shared handlers read this tag; it is set on every bind because holders are
            // reused for other positions.
            viewHolder.itemView.setTag(new Integer(position));
            Config config = configList.get(position);
            String configDate = config.date;
            try
            {
                // Reorders a date string of at least 12 characters by index, so "abcdefghijkl"
                // becomes "gh.ef.abcd, ij:kl". A shorter string throws
                // StringIndexOutOfBoundsException, which is caught, and the raw date is shown
                // instead.
                configDate = config.date.substring(6, 8) + "." + config.date.substring(4, 6) + "." + config.date.substring(0, 4) + ", " +
                        config.date.substring(8, 10) + ":" + config.date.substring(10, 12);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            viewHolder.configDate.setText(configDate);
            viewHolder.configName.setText(config.name);
        }


        @Override
        public int getItemCount()
        {
            return configList.size();
        }


        /**
         * Returns the live list, not a copy.
         */
        public Vector<Config> getConfigList()
        {
            return configList;
        }


        public void clear()
        {
            configList.clear();
        }


        public void add(Config config)
        {
            configList.add(config);
        }


        /**
         * Appends only; a caller wanting a fresh list calls clear first, as showConfiguration
         * does.
         */
        public void add(Vector<Config> configs)
        {
            configList.addAll(configs);
        }


        /**
         * Sorts ascending by plain string order of date, which matches time order only while all
         * date strings share the same fixed-width layout read in onBindViewHolder. The caller must
         * notify the adapter afterwards.
         */
        public void sort()
        {
            Collections.sort(configList, new Comparator<Config>()
            {
                @Override
                public int compare(Config c1, Config c2)
                {
                    return c1.date.compareTo(c2.date);
                }
            });
        }


        // Looks for the position tag on the view or up to three LinearLayout parents
        public int getID(View v)
        {
            // A tap on the row root finds the tag directly on the view.
            if (v.getTag() instanceof Integer)
                return ((Integer)v.getTag()).intValue();
            else if (v.getParent() instanceof LinearLayout)
            {
                // From a text view the tag sits on an ancestor; the search stops at the first
                // ancestor that is not a LinearLayout.
                LinearLayout parent = (LinearLayout)(v.getParent());

                if (parent.getTag() instanceof Integer)
                    return ((Integer)parent.getTag()).intValue();
                else if (v.getParent().getParent() instanceof LinearLayout)
                {
                    parent = (LinearLayout)(v.getParent().getParent());

                    if (parent.getTag() instanceof Integer)
                        return ((Integer)parent.getTag()).intValue();
                    else if (v.getParent().getParent().getParent() instanceof LinearLayout)
                    {
                        parent = (LinearLayout)(v.getParent().getParent().getParent());

                        if (parent.getTag() instanceof Integer)
                            return ((Integer)parent.getTag()).intValue();
                    }
                }
            }

            // Both handlers treat -1 as no row and ignore the event.
            return -1;
        }
    }
}
