/*
 * RecyclerView for XML layouts that builds its own DeviceListAdapter and a vertical
 * LinearLayoutManager; getAdapter returns that adapter already typed, so callers add devices and
 * listeners without casting.
 */
package elrino.devicemanager.activity.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DeviceListView extends RecyclerView {

    private DeviceListAdapter deviceAdapter;

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        deviceAdapter = new DeviceListAdapter(inflater);
        this.setAdapter(deviceAdapter);
        // Tells RecyclerView that adapter changes do not alter its own size.
        this.setHasFixedSize(true);
        this.setLayoutManager(new LinearLayoutManager(context));
    }
    
    @Override
    public DeviceListAdapter getAdapter() {
    	return deviceAdapter;
    }
}
