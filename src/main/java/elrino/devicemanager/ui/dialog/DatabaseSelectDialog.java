/*
 * Shows a dialog that lists the device configuration databases found under a given path and
 * reports the chosen device serial to a Listener. The constructor sizes the window, connects a
 * RecyclerView to DatabaseListAdapter and fills it through showDatabaseList, which turns each
 * database into a Device row whose display name is built from its info map. A tap on a row goes
 * from the adapter's shared click listener through getID, which reads the row position back from a
 * view tag, then to the dialog's item listener and finally to the Listener set by
 * setOKOnClickListener. The OK button reports an empty serial instead of a row's serial.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ConfigurationDatabase;

public class DatabaseSelectDialog extends RemoteDialog
    {
    /**
     * Receives the serial of the tapped row, or an empty string when the OK button is pressed.
     */
    public interface Listener
        {
        void onOkPressed(String deviceSerial);
        }
    /**
     * One row of the list: the database it came from, its serial for the first text line, and a
     * name joined from the database's info entries.
     */
    private class Device
        {
        public String serialNr;
        public String deviceName;
        public ConfigurationDatabase.Database database;
        }
    /**
     * Backs the list with a Vector of Device rows and forwards clicks to registered listeners;
     * after any change through clear, add or sort, notifyDataSetChanged must follow so that each
     * row's position tag is bound again.
     */
    private static class DatabaseListAdapter extends RecyclerView.Adapter
        {
        public interface Listener
            {
            void onItemClick(Device device, boolean longClick);
            }

        private LayoutInflater inflator;
        private Vector<Device> deviceList = new Vector<>();

        /**
         * A HashSet, so a listener added twice is still notified only once per click.
         */
        private HashSet<Listener> listeners = new HashSet<>();

        /**
         * One instance of each listener is shared by every row; the row is told apart by the
         * position tag, not by which listener fires.
         */
        private View.OnClickListener onClickListener;
        private View.OnLongClickListener onLongClickListener;

        private class ViewHolder extends RecyclerView.ViewHolder
            {
            public TextView serialNR;
            public TextView deviceName;

            public ViewHolder(final View itemView)
                {
                super(itemView);
                }
            }

        public DatabaseListAdapter(LayoutInflater inflator)
            {
            this.inflator = inflator;

            onClickListener = new View.OnClickListener()
                {
                @Override
                public void onClick(View view)
                    {
                    // The clicked view may be the row or one of its text views, so the position
                    // comes from the tag lookup rather than from the view itself; -1 means no tag
                    // was found and the click is dropped.
                    int pos = getID(view);
                    if (pos >= 0)
                        {
                        Device record = deviceList.get(pos);
                        for (Listener listener: listeners)
                            listener.onItemClick(record, false);
                        }
                    }
                };


            onLongClickListener = new View.OnLongClickListener()
                {
                @Override
                public boolean onLongClick(View view)
                    {
                    int pos = getID(view);
                    if (pos >= 0)
                        {
                        Device record = deviceList.get(pos);
                        for (Listener listener: listeners)
                            listener.onItemClick(record, true);
                        }
                    // Returning true consumes the long press, so Android does not also deliver a
                    // normal click for it.
                    return true;
                    }
                };
            }

        public void addClickListener(Listener listener)
            {
            listeners.add(listener);
            }

        public void removeClickListener(Listener listener)
            {
            listeners.remove(listener);
            }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
            // Inflating with a null parent drops the root layout parameters from the XML, so the
            // width, the height and the 6-pixel bottom margin are set by hand below.
            View itemView = inflator.inflate(R.layout.item_selectdatabase, null);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 6;
            itemView.setLayoutParams(params);

            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.serialNR = (TextView) itemView.findViewById(R.id.serialnr);
            viewHolder.deviceName = (TextView) itemView.findViewById(R.id.devicename);

            // The text views get the same listeners as the row, so a tap on the text still selects
            // the row; getID then climbs from the text view up to the tagged row.
            itemView.setOnClickListener(onClickListener);
            viewHolder.serialNR.setOnClickListener(onClickListener);
            viewHolder.deviceName.setOnClickListener(onClickListener);
            itemView.setOnLongClickListener(onLongClickListener);
            viewHolder.serialNR.setOnLongClickListener(onLongClickListener);
            viewHolder.deviceName.setOnLongClickListener(onLongClickListener);

            return viewHolder;
            }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            ViewHolder viewHolder = (ViewHolder) holder;
            // getID reads this position tag back on click; it is rewritten on every bind, so
            // recycled views report the row they currently show.
            viewHolder.itemView.setTag(new Integer(position));
            Device current = deviceList.get(position);
            viewHolder.serialNR.setText(current.serialNr);
            viewHolder.deviceName.setText(current.deviceName);
            }

        @Override
        public int getItemCount()
            {
            return deviceList.size();
            }

        public Vector<Device> getDeviceList()
            {
            return deviceList;
            }

        public void clear()
            {
            deviceList.clear();
            }

        public void add(Device record)
            {
            deviceList.add(record);
            }

        public void sort()
            {
            // Orders rows by serial number using String.compareTo, so every serialNr must be
            // non-null; the comparison goes character by character, e.g. "A10" sorts before "A9".
            Collections.sort(deviceList, new Comparator<Device>()
                {
                @Override
                public int compare(Device lhs, Device rhs)
                    {
                    return lhs.serialNr.compareTo(rhs.serialNr);
                    }
                });
            }

        // Looks up the list position stored as tag on the view or one of up to three enclosing LinearLayouts
        public int getID(View v)
            {
            // Only the view itself and its LinearLayout ancestors are checked; the search stops at
            // the first level that holds an Integer tag or whose parent is not a LinearLayout.
            int ret = -1;
            if (v.getTag() instanceof Integer)
                {
                ret = ((Integer) v.getTag()).intValue();
                }
            else if (v.getParent() instanceof LinearLayout)
                {
                if (((LinearLayout) v.getParent()).getTag() instanceof Integer)
                    {
                    ret = ((Integer) ((LinearLayout) v.getParent()).getTag()).intValue();
                    }
                else if (v.getParent().getParent() instanceof LinearLayout)
                    {
                    if (((LinearLayout) v.getParent().getParent()).getTag() instanceof Integer)
                        {
                        ret = ((Integer) ((LinearLayout) v.getParent().getParent()).getTag()).intValue();
                        }
                    else if (v.getParent().getParent().getParent() instanceof LinearLayout)
                        {
                        if (((LinearLayout) v.getParent().getParent().getParent()).getTag() instanceof Integer)
                            {
                            ret = ((Integer) ((LinearLayout) v.getParent().getParent().getParent()).getTag()).intValue();
                            }
                        }
                    }
                }
            return ret;
            }
        }
    private DatabaseListAdapter databaseListAdapter;
    private String deviceID;
    private String databasePath;

    private Listener listener;

    /**
     * The list is filled at once during construction, so databasePath must already name the
     * database folder when the dialog is created.
     */
    public DatabaseSelectDialog(final Context context, String databasePath, String deviceID)
        {
        super(context);
        this.deviceID = deviceID;
        this.databasePath = databasePath;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_database_select);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Widens the dialog to the screen width divided by 1.1, e.g. 1080 pixels gives (int)981.8
        // = 981.
        params.width = (int)(metrics.widthPixels / 1.1);
        getWindow().setAttributes(params);

        RecyclerView deviceList = (RecyclerView)findViewById(R.id.rvDeviceList);
        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        databaseListAdapter = new DatabaseListAdapter(layoutInflator);
        deviceList.setAdapter(databaseListAdapter);
        deviceList.setHasFixedSize(false);
        deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        
        // Only short clicks select a device; long clicks reach this listener but are ignored. The
        // listener field is set by setOKOnClickListener, so that call must come before the user
        // can tap a row.
        databaseListAdapter.addClickListener(new DatabaseListAdapter.Listener()
            {
            @Override
            public void onItemClick(Device device, boolean longClick)
                {
                if (!longClick)
                    {
                    UIElement.vibrate(getContext());
                    UIElement.closeSoftKeyboard(getContext());
                    listener.onOkPressed(device.serialNr);
                    }
                }
            });

        showDatabaseList();
        }
    private void showDatabaseList()
        {
        CheckBox cbShowAutosave = (CheckBox)findViewById(R.id.cbShowAutosave);
        // The list is cleared first, so on an IOException the adapter stays empty and
        // notifyDataSetChanged below shows an empty list instead of stale rows.
        databaseListAdapter.clear();

        try
            {
            Vector<ConfigurationDatabase.Database> databaseList = ConfigurationDatabase.getDatabaseList(databasePath);
            for (ConfigurationDatabase.Database database: databaseList)
                {
                    {
                    Device device = new Device();
                    device.database = database;
                    device.serialNr = database.deviceSerial;
                    // The name is "User" and "Name" joined by " - " when both exist, e.g. User
                    // "op" and Name "Pump" give "op - Pump"; with only Name it is "Pump", and with
                    // neither it stays empty.
                    String deviceName = "";
                    if (database.deviceInfo.containsKey("User"))
                        {
                        deviceName = database.deviceInfo.get("User");
                        }
                    if (database.deviceInfo.containsKey("Name"))
                        {
                        if (!deviceName.isEmpty())
                            deviceName += " - ";
                        deviceName += database.deviceInfo.get("Name");
                        }
                    device.deviceName = deviceName;
                    databaseListAdapter.add(device);
                    }
                }
            }
        catch (IOException e)
            {
            e.printStackTrace();
            }
        databaseListAdapter.notifyDataSetChanged();
        }
    /**
     * Stores the listener for row taps and also binds it to the OK button, which reports an empty
     * serial; with a null listener the OK button does nothing.
     */
    public void setOKOnClickListener(final Listener listener)
        {
        this.listener = listener;
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                if (listener != null)
                    listener.onOkPressed("");
                }
            });
        }
    /**
     * Replaces the Cancel button's click handling; nothing here dismisses the dialog, so the given
     * listener has to do it.
     */
    public void setCancelOnClickListener(View.OnClickListener listener)
        {
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(listener);
        }
    }
