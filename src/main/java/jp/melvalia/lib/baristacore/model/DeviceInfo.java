/*
 * Holds a Bluetooth device's name and address, fixed at construction, plus a firmware version and
 * build number that stay null until assigned.
 */
package jp.melvalia.lib.baristacore.model;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {

	public final String deviceName;
	public final String bdAddress;

	public String fwVersion = null;
	public Long buildNumber = null;

	public DeviceInfo(BluetoothDevice dev) {
		deviceName = dev.getName();
		bdAddress = dev.getAddress();
	}

	public DeviceInfo(String name, String address) {
		deviceName = name;
		bdAddress = address;
	}

	public static DeviceInfo extract(BluetoothDevice dev) {
		return new DeviceInfo(dev);
	}
}
