/*
 * Shows a dialog that finds the subdevices daisy-chained behind the current connection and lists
 * each one it recognises, so the user can pick one to connect to. A background thread probes daisy
 * indexes from 1 upward. Each index is asked for its bootloader version, and every parsed reply is
 * handed to the UI thread. There it is matched to a device type and appended as a row through the
 * adapter. The devices vector is shared by the adapter and the selection listener. A tap maps the
 * row position back to the stored daisy index, opens a daisy-chain connection, finishes the
 * activity and closes the dialog.
 */
package elrino.devicemanager.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.connection.DaisyConnection;
import elrino.devicemanager.communication.connection.IConnection;
import elrino.devicemanager.communication.devicetype.DeviceFinder;
import elrino.devicemanager.communication.devicetype.IDeviceType;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.ui.UIElement;

public class SubdeviceConnectDialog extends RemoteDialog {

    public final static int SEPARATOR = 0x80000000;

    /**
     * The activity is finished once a row is picked, so it should be the one hosting this dialog.
     * Each probe wraps deviceManager.getConnection() in a DaisyConnection for the index being
     * probed.
     */
    public SubdeviceConnectDialog(final Activity context, final DeviceManager deviceManager) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_subdevice);

        // Back or a touch outside closes the dialog without choosing a device; cancelling does not
        // stop the probe thread.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Window is sized to the screen divided by 1.1 and truncated, e.g. 1080 x 1920 px gives
        // 981 x 1745 px.
        lp.width = (int) (metrics.widthPixels / 1.1);
        lp.height = (int) (metrics.heightPixels / 1.1);
        getWindow().setAttributes(lp);

        // Single list instance shared by the adapter, which appends to it, and the selection
        // listener, which reads the daisy index from it by position.
        Vector<KeyValue> devices = new Vector<>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RecyclerView rv = findViewById(R.id.rvItems);
        // The click listener below resolves the tapped row's position to its KeyValue and connects
        // to that row's key.
        final ItemAdapter adapter = new ItemAdapter(inflater, devices, 0, new Listener() {
            @Override
            public void onItemSelection(int pos) {
                // Haptic feedback before the connection is opened and the screen is closed.
                UIElement.vibrate(context);
                // The daisy index that the probe loop stored with the row.
                ApplicationData.deviceManager.createDaisyChainConnection(devices.get(pos).key);
                // Both the hosting activity and this dialog are closed once the daisy-chain
                // connection is requested.
                context.finish();
                dismiss();
            }
        });
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(context));

        // Probe daisy-chained subdevices one after another until one fails to answer
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop has no upper bound and stops only when a step throws. For example,
                    // a null reply from readMessage is turned into a MessageIOException that is
                    // caught at the bottom.
                    for(int i=1;;i++) {
                        IConnection daisy = new DaisyConnection(deviceManager.getConnection(), i);
                        // A fresh message object per pass, declared final so that the UI runnable
                        // posted below reads this pass's parsed fields and not a later one's.
                        final GenericMessage versionMessage = MessageFactory.getInstance().getMessage("BootloaderVersionMessage");
                        daisy.sendMessage(versionMessage.getCommandID("GETVERSION"), null);
                        Message msg = daisy.readMessage();
                        if (msg == null) {
                            throw new MessageIOException("Could not read message");
                        }
                        // Fills the message's named fields (serialnumber, major, minor, patch,
                        // ...) from the raw reply bytes.
                        versionMessage.fromBuffer(msg.data);
                        // Effectively final copy of i, so the posted runnable keeps this pass's
                        // daisy index.
                        final int idx = i;
                        // Adapter and list are only touched on the UI thread. The probe loop does
                        // not wait for this runnable, so rows can appear after later indexes are
                        // already being probed.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply that matches no known device type adds no row, but
                                // probing still moves on to the next index.
                                IDeviceType devType = DeviceFinder.findDevice(ApplicationData.dataPath, versionMessage, null);
                                if(devType != null) {
                                    String name = devType.getDeviceName();
                                    // Stays 0 if the serial field can't be read, which shows as
                                    // "00 00 00 00".
                                    long serialLong = 0;
                                    try {
                                            serialLong = versionMessage.getLongValue("serialnumber");
                                    } catch (Exception e) {
                                    }
                                    // Upper-case hex padded to 8 digits, e.g. 0x1234ABCD gives
                                    // "1234ABCD".
                                    String serial = String.format("%08X", serialLong);
                                    // A negative long formats to 16 hex digits; only the last 8
                                    // are kept.
                                    if(serial.length() > 8) {
                                        serial = serial.substring(serial.length() - 8);
                                    }
                                    // Spaces go in from the highest index down so the earlier
                                    // indexes stay valid: "1234ABCD" becomes "1234AB CD", then
                                    // "1234 AB CD", then "12 34 AB CD".
                                    serial = insert(serial, " ", 6);
                                    serial = insert(serial, " ", 4);
                                    serial = insert(serial, " ", 2);
                                    // Left empty if any of the three version fields can't be read;
                                    // otherwise it reads like "1.4.2".
                                    String ver = "";
                                    try {
                                        ver = versionMessage.getLongValue("major") + "." +
                                                versionMessage.getLongValue("minor") + "." +
                                                versionMessage.getLongValue("patch");
                                    }catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Row key is the daisy index, used later by
                                    // createDaisyChainConnection.
                                    adapter.addDevice(idx, name, serial, ver);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Ends probing; rows already posted to the UI thread are still added.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Requires 0 <= index <= str.length(), otherwise substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String insert(final String str, final String substr, final int index) {
        return str.substring(0, index) + substr + str.substring(index);
    }

    /**
     * Adapter over the shared devices vector. Every view in a row carries the row's adapter
     * position as its tag.
     */
    private class ItemAdapter extends RecyclerView.Adapter {

        private View.OnClickListener clickListener;
        private int selected;
        private Vector<KeyValue> itemList;
        private LayoutInflater inflator;

        public ItemAdapter(LayoutInflater inflator, Vector<KeyValue> itmList, int selectedItm, final Listener listener) {
            itemList = itmList;
            selected = selectedItm;
            this.inflator = inflator;

            // The shared click handler turns a view's Integer tag back into the row position;
            // views without such a tag are ignored.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(view.getTag() instanceof Integer) {
                        int idx = (int) view.getTag();
                        listener.onItemSelection(idx);
                    }
                }
            };
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the RecyclerView layout params are set by hand: full
            // width, content height, 6 px gap below each row.
            View v = inflator.inflate(R.layout.item_subconnect, null);
            RecyclerView.LayoutParams itemLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemLayoutParams.bottomMargin = 6;
            v.setLayoutParams(itemLayoutParams);

            final ViewHolder vh = new ViewHolder(v);
            vh.name = v.findViewById(R.id.device_name);
            // Name, software, serial and the row itself all use one listener, so a tap anywhere on
            // the row selects it.
            vh.name.setOnClickListener(clickListener);

            vh.software = v.findViewById(R.id.device_software);
            vh.software.setOnClickListener(clickListener);

            vh.serial = v.findViewById(R.id.device_serial);
            vh.serial.setOnClickListener(clickListener);

            // Main View
            v.setClickable(true);
            v.setOnClickListener(clickListener);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder) holder;
            vh.name.setText(itemList.get(position).type);
            vh.name.setClickable(true);
            // The position tag is rewritten on every bind, because recycled holders otherwise keep
            // an old row's index.
            vh.name.setTag(position);

            vh.serial.setText(itemList.get(position).serial);
            vh.serial.setClickable(true);
            vh.serial.setTag(position);

            vh.software.setText(itemList.get(position).software);
            vh.software.setClickable(true);
            vh.software.setTag(position);

            vh.itemView.setClickable(true);
            vh.itemView.setTag(position);
        }

        /**
         * Called only from the UI-thread runnable in the probe loop; notifyDataSetChanged rebinds
         * every row.
         */
        public void addDevice(int idx, String name, String serial, String version) {
            itemList.add(new KeyValue(idx, name, serial, version));
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public TextView serial;
            public TextView software;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface Listener
    {
        void onItemSelection(int position);
    }

    /**
     * One listed subdevice: key is its daisy index, type is the device name shown, serial and
     * software are the formatted strings. toString returns the name.
     */
    public static class KeyValue {
        public int key;
        public String type;
        public String serial;
        public String software;

        public KeyValue(int key, String type, String serial, String software) {
            this.key = key;
            this.type = type;
            this.serial = serial;
            this.software = software;
        }

        @Override
        public String toString() {
            return type;
        }
    }
}
