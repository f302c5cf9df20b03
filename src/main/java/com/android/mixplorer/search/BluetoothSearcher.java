/*
 * Lists the bonded Bluetooth devices whose class advertises the service checked in run, and
 * reports each one to the listener as a ListItem before signalling completion. Found items are
 * also kept in the static results list, which every run clears first. getMajorClassName turns a
 * device's major class into a label that run appends to the device name.
 */
package com.android.mixplorer.search;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.android.mixplorer.dialogs.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothSearcher extends SearchThread {
    /**
     * Shared by all instances and not synchronized; run clears it and then adds to it from the
     * search thread.
     */
    public static final List results = new ArrayList();

    public BluetoothSearcher(SearchListener searchListener) {
        super(searchListener);
    }

    /**
     * Returns an empty string when the device reports no class or a major class outside the listed
     * cases, so callers can test the length instead of checking for null.
     */
    public static String getMajorClassName(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice.getBluetoothClass() == null) {
            return "";
        }
        switch (bluetoothDevice.getBluetoothClass().getMajorDeviceClass()) {
            case 0:
                return "MISC";
            case 256:
                return "PC";
            case 512:
                return "PHONE";
            case 768:
                return "NETWORKING";
            case 1024:
                return "AUDIO_VIDEO";
            case 1280:
                return "PERIPHERAL";
            case 1536:
                return "IMAGING";
            case 1792:
                return "WEARABLE";
            case 2048:
                return "TOY";
            case 2304:
                return "HEALTH";
            case 7936:
                return "UNCATEGORIZED";
            default:
                return "";
        }
    }

    @Override
    public void run() {

        this.cancelled = false;
        results.clear();

        Set<BluetoothDevice> set;
        // A missing adapter, a disabled adapter, or any exception while reading bonded devices
        // ends the search with no results, but it still goes through onSearchDone.
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null) {
                this.listener.onSearchDone(this);
                return;
            } else if (!defaultAdapter.isEnabled()) {
                this.listener.onSearchDone(this);
                return;
            } else {
                set = defaultAdapter.getBondedDevices();
            }
        } catch (Exception e) {
            this.listener.onSearchDone(this);
            return;
        }
        if (set != null) {
            if (set.size() > 0) {
                for (BluetoothDevice bluetoothDevice : set) {
                    BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                    if (bluetoothClass == null) {
                        continue;
                    } else if (bluetoothClass.hasService(1048576)) {
                        // Only devices offering object transfer are listed
                        String name = bluetoothDevice.getName();
                        if (TextUtils.isEmpty(name)) {
                            name = "No Name";
                        }
                        String address = bluetoothDevice.getAddress().replace(":", "");
                        String majorClass = getMajorClassName(bluetoothDevice);
                        // Label example: a device named Car with an audio/video major class
                        // becomes Car-AUDIO_VIDEO, and a device whose class has no label stays
                        // Car.
                        ListItem listItem = new ListItem(0, null, name + (majorClass.length() > 0 ? "-" + majorClass : ""), "btgoep://" + address);
                        results.add(listItem);
                        this.listener.onResultFound(this, listItem);
                    }
                }
            }
        }
        // Every path that gets past the adapter checks reaches this call, so each run reports
        // completion exactly once.
        listener.onSearchDone(this);
    }
}
