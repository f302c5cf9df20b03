/*
 * Keeps one MtpDevice open at a time and caches object listings per storage and parent. Every
 * public call goes through open first, which keeps the device when the name matches; otherwise it
 * resets the cache and opens the new device. Listings are cached under "storageId/parentHandle",
 * and the whole cache is dropped after any upload or delete, because either one changes some
 * listing.
 */
package com.android.mixplorer.archive.mtp;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.android.mixplorer.AppImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MTP device open under a USB device name, and the object lists already read from it, one per
 * storage and parent handle. reset() closes the device and forgets the lists.
 */
@TargetApi(Build.VERSION_CODES.N)
public class ObjectCache {

	private MtpDevice device;
	/**
	 * Keys are storageId + "/" + parentHandle; storage 1 with parent 12 gives "1/12".
	 */
	private final Map<String, List<MtpObjectInfo>> objects = new HashMap<String, List<MtpObjectInfo>>();

	public void reset() {
		// Called whenever another device is opened, so cached lists never belong to a device other
		// than the one that is open.
		objects.clear();
		if (device != null) {
			device.close();
			device = null;
		}
	}

	/**
	 * Opens the USB device of that name as an MTP device, unless it is open already. Returns
	 * false when the device is gone or cannot be opened (for example without USB permission).
	 */
	public boolean open(String deviceName) {
		// A matching name keeps the current session; any other name drops it before anything else
		// runs.
		if (device != null && device.getDeviceName().equals(deviceName)) {
			return true;
		}
		reset();
		UsbManager manager = (UsbManager) AppImpl.appContext.getSystemService(Context.USB_SERVICE);
		// getDeviceList is keyed by the USB device name, so a detached device is simply absent
		// from it.
		UsbDevice usbDevice = manager.getDeviceList().get(deviceName);
		if (usbDevice == null) {
			return false;
		}
		UsbDeviceConnection connection = manager.openDevice(usbDevice);
		// A failure here leaves the cache already reset and no device open.
		if (connection == null) {
			return false;
		}
		MtpDevice mtpDevice = new MtpDevice(usbDevice);
		// If the MTP open fails, the USB connection is closed here, because no MtpDevice has taken
		// it over.
		if (!mtpDevice.open(connection)) {
			connection.close();
			return false;
		}
		device = mtpDevice;
		return true;
	}

	/**
	 * The objects of all formats under the parent handle, or null when the device cannot be
	 * opened or read.
	 */
	public List<MtpObjectInfo> getObjects(String deviceName, int storageId, int parentHandle) {
		// The cache is checked before open, so a cached list is returned even after the device has
		// been unplugged.
		String key = storageId + "/" + parentHandle;
		List<MtpObjectInfo> list = objects.get(key);
		if (list != null) {
			return list;
		}
		if (!open(deviceName)) {
			return null;
		}
		// Format 0 asks for objects of all formats; a null array means the device could not be
		// read.
		int[] handles = device.getObjectHandles(storageId, 0, parentHandle);
		if (handles == null) {
			return null;
		}
		list = new ArrayList<MtpObjectInfo>();
		for (int handle : handles) {
			MtpObjectInfo info = device.getObjectInfo(handle);
			// Handles whose info cannot be read are left out instead of failing the whole listing.
			if (info != null) {
				list.add(info);
			}
		}
		// Only successful reads are cached, so a failed read is tried again on the next call.
		objects.put(key, list);
		return list;
	}

	/**
	 * Sends the local file at path into the parent handle, on the parent's storage (the first
	 * storage for the root, handle 0). Returns the new object's handle, or -1 on failure.
	 */
	public int uploadObject(String deviceName, int parentHandle, String path) {
		if (!open(deviceName)) {
			return -1;
		}
		File file = new File(path);
		int storageId;
		if (parentHandle != 0) {
			// A parent other than the root lives on its own storage; getStorageId returns a long,
			// which is narrowed to int.
			storageId = (int) device.getStorageId(parentHandle);
		} else {
			int[] storageIds = device.getStorageIds();
			if (storageIds == null || storageIds.length == 0) {
				return -1;
			}
			storageId = storageIds[0];
		}
		// The metadata goes first, and the info the device returns carries the new handle that the
		// data is sent to.
		MtpObjectInfo info = device.sendObjectInfo(new MtpObjectInfo.Builder()
				.setName(file.getName())
				.setParent(parentHandle)
				.setStorageId(storageId)
				.setFormat(MtpConstants.FORMAT_UNDEFINED)
				.setCompressedSize(file.length())
				.setDateModified(file.lastModified() / 1000)
				.build());
		if (info == null) {
			return -1;
		}
		// The descriptor is closed in finally on every path, and errors from that close are
		// ignored.
		ParcelFileDescriptor descriptor = null;
		try {
			descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			if (!device.sendObject(info.getObjectHandle(), file.length(), descriptor)) {
				return -1;
			}
		} catch (IOException e) {
			return -1;
		} finally {
			if (descriptor != null) {
				try {
					descriptor.close();
				} catch (IOException e) {
				}
			}
		}
		// Any cached listing may now be out of date, so all of them are dropped, not only the
		// parent's.
		objects.clear();
		return info.getObjectHandle();
	}

	/** The object's bytes, or null when the device cannot be opened or read. */
	public byte[] getObject(String deviceName, int handle, int size) {
		// size is passed to the device as the number of bytes to read.
		return open(deviceName) ? device.getObject(handle, size) : null;
	}

	public boolean deleteObject(String deviceName, int handle) {
		// Nothing is deleted when the device cannot be opened, and the cache is cleared only after
		// a successful delete.
		if (!open(deviceName) || !device.deleteObject(handle)) {
			return false;
		}
		objects.clear();
		return true;
	}
}
