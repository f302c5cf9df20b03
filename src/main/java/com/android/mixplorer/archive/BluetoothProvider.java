/*
 * Serves the folders of a paired Bluetooth device over one OBEX client held by the provider.
 * enter() connects to the device named by the path's host, logging out first when switching
 * devices, and then sets the client's current folder. Every operation runs inside a lock on the
 * client, so one caller's folder change cannot cut into another's transfer. deviceAddress records
 * the connected device; logout clears it, which makes the next call reconnect.
 */
package com.android.mixplorer.archive;

import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileUtils;
import com.android.obex.bluetooth.ObexClient;
import com.android.util.IoUtils;
import com.android.util.UriUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * OBEX file transfer with the paired device named by the path's host. The OBEX client works in
 * its current folder, so every operation first moves there; move and copy are not supported.
 */
public class BluetoothProvider extends PathAddressedFileSystem {
	/**
	 * Shared by all calls and used as their lock; Java locks are reentrant, so enter can lock it
	 * again inside a caller's block.
	 */
	private final ObexClient client = new ObexClient();
	private String deviceAddress;

	/**
	 * The charset argument is ignored.
	 */
	protected BluetoothProvider(Charset charset) {
	}

	/**
	 * Connects to the path's device unless already connected to it, then enters folder.
	 */
	private ObexClient enter(String path, String folder) {
		try {
			synchronized (client) {
				String address = UriUtils.rebuildUri(path).getHost();
				// Only a different device causes a reconnect; further calls to the same device
				// reuse the session.
				if (!address.equals(deviceAddress)) {
					if (deviceAddress != null) {
						logout();
					}
					client.connect(address);
					// Set only after connect succeeds, so a failed connect leaves no address and
					// the next call tries again.
					deviceAddress = address;
				}
				// Set on every call, because the previous operation may have left the client in
				// another folder.
				client.setCurrentPath(folder);
				return client;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public List listFolder(String path) {
		synchronized (client) {
			List items = new ArrayList();
			// An empty name lists the current folder.
			for (FileInfoBase info : (List<FileInfoBase>) enter(path, toRemotePath(path)).listFolder("")) {
				items.add(toFileItem(FileUtils.joinPath(path, info.getFileName()), info));
			}
			return items;
		}
	}

	@Override
	public InputStream openStream(FileItem item, long offset) {
		synchronized (client) {
			try {
				// The item's size is passed along with the offset; any failure returns null.
				return enter(item.getPath(), toRemotePath(item.getParentDir())).openFileForRead(toRemoteKey(item), offset, item.getSize());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	@Override
	public FileItem uploadStream(InputStream in, long size, String path, ProgressListener progressListener, Properties properties) {
		long bytesCopied;
		synchronized (client) {
			ObexClient obex = enter(path, toRemotePath(FileUtils.getParent(path)));
			// The lock stays held for the whole transfer, so other calls wait until the upload
			// ends. getProviderId() is passed as the copy buffer size.
			bytesCopied = IoUtils.copyStream(new ProgressInputStream(in, progressListener),
					obex.openFileForWrite(toRemotePath(path), size), getProviderId(), properties);
		}
		// The result is built locally: the modified time is now and the size is the bytes copied,
		// not values read back from the device.
		FileItem result = FileItem.create(false);
		result.setPath(path);
		result.setModified(System.currentTimeMillis());
		result.setSize(bytesCopied);
		return result;
	}

	/**
	 * Renaming is not supported by the OBEX client and throws.
	 */
	@Override
	public FileItem createFolder(FileItem item, String newName) {
		String targetPath = FileUtils.joinPath(item.getParentDir(), newName);
		synchronized (client) {
			enter(item.getPath(), toRemotePath(item.getParentDir())).renameEntry(toRemoteKey(item), toRemotePath(targetPath), item.isDirectory());
		}
		// A copy of the item takes the new path; the original item is left unchanged.
		FileItem renamed = item.copyItem();
		renamed.setPath(targetPath);
		return renamed;
	}

	/**
	 * The device creates the folder when asked to enter it; that leaves the device inside the new
	 * folder without the client knowing, so the session is closed and the next call reconnects.
	 */
	@Override
	public FileItem resolveItem(String path) {
		FileInfoBase info;
		synchronized (client) {
			info = enter(path, toRemotePath(FileUtils.getParent(path))).getEntry(toRemotePath(path));
			logout();
		}
		return toFileItem(path, info);
	}

	@Override
	public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener progressListener) {
		synchronized (client) {
			// mode and listener are not used; the call returns true whenever deleteEntry does not
			// throw.
			enter(item.getPath(), toRemotePath(item.getParentDir())).deleteEntry(toRemoteKey(item));
		}
		return true;
	}

	@Override
	public void logout() {
		synchronized (client) {
			try {
				// Disconnect errors are ignored, so the address is cleared in every case.
				client.disconnect();
			} catch (Exception ignored) {
			}
			deviceAddress = null;
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
