package app.license.config;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.tts.model.ActivatedDevice;

import com.unicef.cboardSER.R;

import java.util.ArrayList;

/**
 * Create a Activated Devices Dialog.
 */

public class ActivatedDevicesDialog extends b.b.e.a.e_2 {

    /**
     * The adapter is given this same list, so the dialog and the adapter read one shared list.
     */
    public ArrayList<ActivatedDevice> devices = new ArrayList<>();
    public ListView listView;
    public ActivationDevicesListener listener;

    /**
     * Builds the list view and binds it to the current devices.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.activated_devices_dialog, container, true);
        listView = view.findViewById(R.id.activated_devices_list);

        ActivatedDedicesArrayAdapter adapter = new ActivatedDedicesArrayAdapter(h(),devices);
        listView.setAdapter(adapter);

        // The title comes from an int stored under the "title" key.
        da.setTitle(i_2.getInt("title"));
        return view;
    }

    /**
     * The host context must implement ActivationDevicesListener. Otherwise this throws, and the
     * click listener never has a target.
     */
    @Override
    public void a(Context context) {
        I = true;
        b.b.e.a.n host = this.u;
        Activity activity;
        if (host == null) {
            activity = null;
        } else {
            activity = host.a;
        }
        if (activity != null) {
            I = false;
            a(activity);
        }
        if (!ga) {
            fa = false;
        }
        try {
            // Instantiate the ActivationDevicesListener so we can send events to the host
            listener = (ActivationDevicesListener) ((Activity) context);
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement ActivatedDeviceListener");
        }
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView modelText;
        public TextView dateText;
        public ImageButton deactivateButton;
    }

    // Adapter
    class ActivatedDedicesArrayAdapter extends ArrayAdapter{
        public ArrayList<ActivatedDevice> devices = new ArrayList<>();

        public ActivatedDedicesArrayAdapter(Context context, ArrayList<ActivatedDevice> devices) {
            super(context, android.R.layout.simple_list_item_1, devices);
            this.devices = devices;
        }

        // Gives the click listener access to the dialog that owns this adapter
        ActivatedDevicesDialog getOwner() {
            return ActivatedDevicesDialog.this;
        }

        @Override
        public int getCount() {
            // The row count is read straight from the list, so rows added to the shared list show
            // up on the next refresh.
            return  devices.size();
        }

        @Override
        public Object getItem(int position){
            return devices.get(position);
        }

        @Override
        public long getItemId(int position){
            // The position is used as the id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ActivatedDevice device = devices.get(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            // A null convertView means no row is being recycled, so a new row is inflated and
            // tagged with its holder.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.activated_device_list_item, parent, false);
                viewHolder.modelText = (TextView) convertView.findViewById(R.id.model);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.date);
                viewHolder.deactivateButton = (ImageButton) convertView.findViewById(R.id.deactivateDeviceButton);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so the position is stored on every bind
            viewHolder.deactivateButton.setTag(position);

            // Example: manufacturer "Acme" and model "X1" give "Acme X1".
            viewHolder.modelText.setText(device.manufacturer + " " + device.model);
            viewHolder.dateText.setText(device.activationDate);
            // A new listener is attached on every bind. It reads the position from the button's
            // tag when clicked.
            viewHolder.deactivateButton.setOnClickListener(new ActivatedDeviceClickListener(this));
            // Return the completed view to render on screen
            return convertView;
        }
    }

    /* Container Activity must implement this interface */
    public interface ActivationDevicesListener {
        void onDeviceSelected(ActivatedDevice device);
    }

}
