/*
 * Adapts an array of devices to a RecyclerView. Each row is inflated from the device layout and
 * filled with brand, model and release year when bound. A tap passes the device at the row's
 * current position to the click listener. The row count follows the length of whatever array is
 * current.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cristi.firstcut.deepest.model.DeviceInfo;

import ro.creditmad.shieldup.R;

class DeviceListAdapter
        extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * Not final so setDevices can swap it. Row click handlers read this field at tap time, so they
     * see the current array.
     */
    private DeviceInfo[] devices;

    private final DeviceClickListener clickListener;

    public DeviceListAdapter(DeviceInfo[] devices,
                             DeviceClickListener clickListener) {
        this.devices = devices;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        holder.brandView.setText(devices[position].getBrand());
        holder.modelView.setText(devices[position].getModel());
        holder.yearView.setText(Integer.toString(devices[position].getReleaseYear()));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View rowView = inflater.inflate(R.layout.device, parent, false);
        return new DeviceViewHolder(rowView);
    }

    /**
     * Only swaps the reference. RecyclerView shows the new rows only after a notify call such as
     * notifyDataSetChanged.
     */
    public void setDevices(DeviceInfo[] devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.length;
    }

    /**
     * An inner, non-static class, so each row's click handler can reach the adapter's listener and
     * device array.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView brandView;
        private TextView modelView;
        private TextView yearView;

        DeviceViewHolder(View rowView) {
            super(rowView);
            brandView = rowView.findViewById(R.id.device_brand);
            modelView = rowView.findViewById(R.id.device_model);
            yearView = rowView.findViewById(R.id.device_appearance_year);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's current place in the adapter. The device
                    // is looked up when the tap happens, not fixed when the row is created.
                    clickListener.onDeviceClicked(devices[getAdapterPosition()]);
                }
            });
        }
    }
}
