/*
 * Reads the row position stored as an Integer tag on the clicked view and passes that device from
 * the adapter's list to the owning dialog's listener.
 */
package app.license.config;

import android.view.View;

/**
 * Activated devices listener
 */
public class ActivatedDeviceClickListener implements View.OnClickListener {

    public final ActivatedDevicesDialog.ActivatedDedicesArrayAdapter adapter;

    public ActivatedDeviceClickListener(ActivatedDevicesDialog.ActivatedDedicesArrayAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.getOwner().listener.onDeviceSelected(adapter.devices.get((Integer) v.getTag()));
    }
}
