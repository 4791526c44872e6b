package me.ack.yackme.ota.model;

import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DeviceList {

    ArrayAdapter<String> adapter;

    /**
     * The adapter is cleared on construction, so any items it already held are discarded.
     */
    public DeviceList(ArrayAdapter<String> adapter, ListView listView) {
        
        this.adapter = adapter;
        listView.setAdapter(this.adapter);
        this.adapter.clear();
    }

    // Add device
    public void add(String deviceName) {
        
        // Null and duplicate names are ignored, with duplicates found by equals.
        if (deviceName != null && findDeviceWithName(deviceName) == null) {
            adapter.add(deviceName);
        }
    }

    // Get device at specified position
    public String get(int position) { return adapter.getItem(position); }
    
    // Remove specified device
    public void remove(String deviceName) {

        // Removes the stored entry equal to the given name; does nothing when there is none.
        final String foundDevice = findDeviceWithName(deviceName);
        if (foundDevice != null) {
            adapter.remove(foundDevice);
        }
    }

    // Clear device list
    public void clear() {

        adapter.clear();
    }

    // Find list device with specified name
    // Note: this traverses the list so it is potentially slow for large lists
    //       but device lists should be relatively short
    public String findDeviceWithName(String deviceName) {

        final int deviceCount = adapter.getCount();
        for (int i = 0; i < deviceCount; i++) {
            String listDeviceName = adapter.getItem(i);
            // Entries must be non-null for equals to be called on them; add() never stores null.
            if (listDeviceName.equals(deviceName)) {
                return listDeviceName;
            }
        }
        return null;
    }
}
