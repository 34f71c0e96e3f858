/*
 * A concurrent set of DeviceRecord entries with linear-scan lookups: by MAC address, by model
 * together with serial number, and every record of one model. Each single lookup returns the first
 * match in iteration order or null, and the list lookup returns an empty list when nothing
 * matches.
 */
package com.pelnetro.smartaccesssdk;

import app.util.ConcurrentSet;

import bluetooth.device.DeviceRecord;

import bluetooth.device.MacAddress;

import java.util.ArrayList;
import java.util.List;

final class DeviceList extends ConcurrentSet<DeviceRecord> {

    DeviceRecord findByKey(MacAddress address) {
        for (DeviceRecord item : this) {
            if (item.getAddress().equals(address)) {
                return item;
            }
        }
        return null;
    }

    DeviceRecord findByOwnerAndLabel(String model, String label) {
        for (DeviceRecord item : this) {
            if (item.getModel().equals(model) && label.equals(item.getSerialNumber())) {
                return item;
            }
        }
        return null;
    }

    List<DeviceRecord> findAllByOwner(String model) {
        List<DeviceRecord> items = new ArrayList<>();
        for (DeviceRecord item : this) {
            if (item.getModel().equals(model)) {
                items.add(item);
            }
        }
        return items;
    }
}
