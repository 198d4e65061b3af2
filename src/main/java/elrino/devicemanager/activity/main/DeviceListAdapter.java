/*
 * Backs the device list with an ArrayList of Device records (type, name, address and signal text)
 * that callers add, update, look up, remove, clear and sort. At bind time each row's item view is
 * tagged with its position. A shared click handler and a shared long-click handler turn the
 * touched view back into that position through getID and pass the Device, with a long-press flag,
 * to every registered Listener. addDevice, removeDeviceType and clear always call
 * notifyDataSetChanged, updateDevice and removeDevice only when they find a match, and sort never
 * does.
 */
package elrino.devicemanager.activity.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import elrino.devicemanager.R;

public class DeviceListAdapter extends RecyclerView.Adapter
{
    /*
     * Device Objekt zum halten von Information
     * über gefundene Geräte
     */
    public static class Device {
        public String deviceType;
        public String deviceName;
        public String deviceAddress;
        /**
         * Signal strength is kept as ready-made text and shown unchanged.
         */
        public String deviceRSSI;

        public Device() {

        }
    }

    public interface Listener {
        /**
         * longClick is true for a long press and false for a normal tap.
         */
        public void onItemClick(Device device, boolean longClick);
    }

    private LayoutInflater inflater;
    /**
     * A set, so registering the same listener twice still notifies it once per click; notification
     * order is not defined.
     */
    private HashSet<Listener> listeners = new HashSet<Listener>();

    private ArrayList<Device> devices = new ArrayList<Device>();

    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView deviceAddress;
        public TextView deviceName;
        public TextView deviceRSSI;
        public ImageView deviceType;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public DeviceListAdapter(LayoutInflater inflater) {
        super();

        this.inflater = inflater;

        // One click handler is shared by every row and its child views; it maps the tapped view to
        // a list position through getID and ignores taps that resolve to -1.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = getID(v);
                if (id >= 0) {
                    Device device = devices.get(id);
                    for (Listener listener : listeners) {
                        listener.onItemClick(device, false);
                    }
                }
            }
        };

        onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int id = getID(v);
                if (id >= 0) {
                    Device device = devices.get(id);
                    for (Listener listener : listeners) {
                        listener.onItemClick(device, true);
                    }
                }
                // Returning true consumes the long press, so Android does not also deliver a
                // normal click for the same touch.
                return true;
            }
        };
    }

    /*
     * Hinzufuegen eines neuen Geraetes
     * Parameter:
     * - Typ des Geraetes
     * - Name
     * - Adresse bei BT oder BT40
     */
    public void addDevice(String deviceType, String deviceName, String deviceAddress, String deviceRSSI) {
        Device device = new Device();
        device.deviceName = deviceName;
        device.deviceType = deviceType;
        device.deviceAddress = deviceAddress;
        device.deviceRSSI = deviceRSSI;

        // No duplicate check is made; callers can use containsDevice first to keep one entry per
        // device.
        devices.add(device);

        notifyDataSetChanged();
    }

    public void updateDevice(String deviceType, String deviceName, String deviceAddress, String deviceRSSI) {
        // A device is identified by exact, case-sensitive equality of type, name and address; only
        // the first match gets the new signal text, and nothing is refreshed when none matches.
        for (int i = 0; i < devices.size(); i++) {
            if ((devices.get(i).deviceType.equals(deviceType)) && (devices.get(i).deviceName.equals(deviceName)) && (devices.get(i).deviceAddress.equals(deviceAddress))) {
                devices.get(i).deviceRSSI = deviceRSSI;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public boolean containsDevice(String deviceType, String deviceName, String deviceAddress) {
        for (int i = 0; i < devices.size(); i++) {
            if ((devices.get(i).deviceType.equals(deviceType)) && (devices.get(i).deviceName.equals(deviceName)) && (devices.get(i).deviceAddress.equals(deviceAddress))) {
                return true;
            }
        }
        return false;
    }

    public void removeDeviceType(String deviceType) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).deviceType.equals(deviceType)) {
                devices.remove(i);
                // Setting i to -1 makes the loop restart at index 0 after its increment, so the
                // element shifted into the removed slot is not skipped: for types [A, B, A] with A
                // removed, the list becomes [B, A], and the rescan removes index 1, leaving [B].
                i = -1;
            }
        }
        notifyDataSetChanged();
    }

    public void removeDevice(String deviceType, String deviceAddress) {
        for (int i = 0; i < devices.size(); i++) {
            // Matches on type and address only, ignoring the name, and removes just the first
            // match.
            if ((devices.get(i).deviceType.equals(deviceType)) && (devices.get(i).deviceAddress.equals(deviceAddress))) {
                devices.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    public void sort() {
        // Orders by name with String.compareTo, which is case-sensitive, so uppercase names come
        // before lowercase ones. No notifyDataSetChanged is issued here; the caller must refresh
        // the view for the new order to appear.
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.deviceName.compareTo(o2.deviceName);
            }
        });
    }

    public void addClickListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeClickListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout parameters are set in code: full width, content
        // height and a 6 px gap below each row.
        View item = inflater.inflate(R.layout.item_devicelist, null);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 6;
        item.setLayoutParams(lp);

        ViewHolder vh = new ViewHolder(item);
        vh.deviceAddress = item.findViewById(R.id.device_address);
        vh.deviceName = item.findViewById(R.id.device_name);
        vh.deviceRSSI = item.findViewById(R.id.device_rssi);
        vh.deviceType = item.findViewById(R.id.device_type);

        LinearLayout rootLayout = item.findViewById(R.id.device_rootlayout);
        LinearLayout layout1 = item.findViewById(R.id.device_layout1);
        LinearLayout layout2 = item.findViewById(R.id.device_layout2);

        // Each clickable child would otherwise take the touch itself, so every one gets the same
        // handlers; getID then walks from the child up to the tagged row.
        item.setOnClickListener(onClickListener);
        rootLayout.setOnClickListener(onClickListener);
        vh.deviceAddress.setOnClickListener(onClickListener);
        vh.deviceName.setOnClickListener(onClickListener);
        vh.deviceRSSI.setOnClickListener(onClickListener);
        vh.deviceType.setOnClickListener(onClickListener);
        layout1.setOnClickListener(onClickListener);
        layout2.setOnClickListener(onClickListener);

        item.setOnLongClickListener(onLongClickListener);
        rootLayout.setOnLongClickListener(onLongClickListener);
        vh.deviceAddress.setOnLongClickListener(onLongClickListener);
        vh.deviceName.setOnLongClickListener(onLongClickListener);
        vh.deviceRSSI.setOnLongClickListener(onLongClickListener);
        vh.deviceType.setOnLongClickListener(onLongClickListener);
        layout1.setOnLongClickListener(onLongClickListener);
        layout2.setOnLongClickListener(onLongClickListener);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The row position is stored as the tag of the item view, and getID reads it back, so the
        // tag holds the position from the last bind until the rows are rebound.
        viewHolder.itemView.setTag(new Integer(i));

        Device device = devices.get(i);

        viewHolder.deviceName.setText(device.deviceName);
        viewHolder.deviceAddress.setText(device.deviceAddress);
        viewHolder.deviceRSSI.setText(device.deviceRSSI);

        // The icon is chosen by case-insensitive type name, the same mapping ConnectDialog uses.
        if (device.deviceType.equalsIgnoreCase("Bluetooth")) {
            viewHolder.deviceType.setImageResource(R.drawable.confilter_bt);
        }
        else if (device.deviceType.equalsIgnoreCase("Bluetooth 4.0")) {
            viewHolder.deviceType.setImageResource(R.drawable.confilter_bt40);
        }
        else if (device.deviceType.equalsIgnoreCase("Wifi")) {
            viewHolder.deviceType.setImageResource(R.drawable.confilter_wifi);
        }
        else if (device.deviceType.equalsIgnoreCase("USB")) {
            viewHolder.deviceType.setImageResource(R.drawable.confilter_usb);
        }
        else if (device.deviceType.equalsIgnoreCase("Transportserver")) {
            viewHolder.deviceType.setImageResource(R.drawable.confilter_transportserver);
        }
    }

    /**
     * Returns a new Vector whose entries are the same Device objects, so changes made through them
     * show in the list.
     */
    public Vector<Device> getDeviceListByType(String deviceType) {
        Vector<Device> list = new Vector<Device>();

        for (Device d : devices) {
            if (d.deviceType.equalsIgnoreCase(deviceType)) {
                list.add(d);
            }
        }

        return list;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks for an Integer tag on the view itself and then on up to three ancestors, stopping at
     * the first ancestor that is not a LinearLayout. For example, a TextView inside a LinearLayout
     * whose parent is the tagged LinearLayout row is resolved from v.getParent().getParent().
     * Returns -1 when no tag is found within that range.
     */
    public int getID(View v) {

        if (v.getTag() instanceof Integer) {
            return ((Integer)v.getTag()).intValue();
        }
        else if (v.getParent() instanceof LinearLayout) {

            if (((LinearLayout)v.getParent()).getTag() instanceof Integer) {
                return ((Integer)((LinearLayout)v.getParent()).getTag()).intValue();
            }
            else if (v.getParent().getParent() instanceof LinearLayout) {
                if (((LinearLayout)v.getParent().getParent()).getTag() instanceof Integer) {
                    return ((Integer)((LinearLayout)v.getParent().getParent()).getTag()).intValue();
                }
                else if (v.getParent().getParent().getParent() instanceof LinearLayout) {
                    if (((LinearLayout)v.getParent().getParent().getParent()).getTag() instanceof Integer) {
                        return ((Integer)((LinearLayout)v.getParent().getParent().getParent()).getTag()).intValue();
                    }
                }
            }
        }

        return -1;
    }
}
