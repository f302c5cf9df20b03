/*
 * Runs an OBEX File Transfer session with a Bluetooth device through BlueCove. connect opens the
 * session, and setCurrentPath moves the device's current folder; the file calls then send only a
 * name, which the device reads relative to that folder. connection, connected and currentPath are
 * only touched while holding lock, and the file operations fail with IllegalStateException when
 * not connected. Reads and writes return wrapped streams whose close ends the OBEX operation, but
 * the lock is released as soon as the stream is returned. Checked failures are rethrown unchecked
 * through sneakyThrow.
 */
package com.android.obex.bluetooth;

import com.android.cloud.AuthException;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.MimeUtils;
import com.android.util.XmlUtils;
import com.intel.bluetooth.BlueCoveImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObexClient {
	private ClientSession connection;

	/**
	 * Guards connection, connected and currentPath; changeDirectory relies on its caller holding
	 * it.
	 */
	private final Object lock = new Object();

	/**
	 * Folder the device session is taken to be in. Null means unknown, so the next setCurrentPath
	 * walks from root.
	 */
	private String currentPath;

	/**
	 * Cleared by the stream releasers when a returned stream is closed.
	 */
	public boolean streamOpen;

	private boolean connected = false;

	/**
	 * A ThreadIdSequence, whose get returns a fresh number from threadIdCounter on each call
	 * rather than a stored per-thread value.
	 */
	public static final ThreadLocal threadIdHolder = new ThreadIdSequence();
	final static AtomicInteger threadIdCounter = new AtomicInteger(0);

	public ObexClient() {
		super();
		// Passes the activity's string form to BlueCove under bluecove.android.context, once for
		// every client created.
		BlueCoveImpl.setConfigProperty("bluecove.android.context", String.valueOf(AppImpl.getActivity()));
	}

	/**
	 * Sends one SETPATH: up moves to the parent, a name enters that child, and createFolder asks
	 * the device to create it if it is missing. Any response code but 160 becomes an exception.
	 */
	private void changeDirectory(String name, boolean up, boolean createFolder) {
		try {
			HeaderSet request = connection.createHeaderSet();
			request.setHeader(HeaderSet.NAME, name);
			HeaderSet response = connection.setPath(request, up, createFolder);
			if (response.getResponseCode() != 160)
				throw new Exception("directory not changed.");
			return;
		} catch (Throwable e) {
			// Because this throws, a failed step in setCurrentPath leaves before currentPath is
			// updated.
			throw sneakyThrow(e);
		}
	}

	public InputStream openFileForRead(String fullPath, long offset, long size) {
		try {
			synchronized (lock) {
				if (!connected) {
					throw new IllegalStateException("Client not connected");
				}
				// The NAME header gets only what FileUtils.getName returns. The folder comes from
				// the session's current folder, set earlier through setCurrentPath.
				fullPath = FileUtils.getName(fullPath);
				HeaderSet getRequest = connection.createHeaderSet();
				getRequest.setHeader(HeaderSet.NAME, fullPath);
				getRequest.setHeader(HeaderSet.LENGTH, size);
				Operation response = connection.get(getRequest);
				// The returned stream is not closed here; the caller owns it, and closing it
				// clears streamOpen and ends the operation.
				CloseNotifyInputStream inputStream = new CloseNotifyInputStream(response.openInputStream(),
						new InputStreamReleaser(this, response));
				// A resumed read starts at offset: the bytes before it are read and dropped.
				for (long skipped = 0; offset > 0 && (skipped = inputStream.skip(offset)) > 0; offset -= skipped) {
				}
				// For example, offset 1000 with skips of 600 and then 400 ends at 0. A skip that
				// returns 0 stops the loop with bytes still unskipped.
				return inputStream;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public OutputStream openFileForWrite(String fullPath, long size) {
		try {
			synchronized (lock) {
				if (!connected) {
					throw new IllegalStateException("Client not connected");
				}

				fullPath = FileUtils.getName(fullPath);

				HeaderSet putRequest = connection.createHeaderSet();
				// A name of "/" is sent as a null NAME header, and TYPE is looked up from the
				// name's extension.
				putRequest.setHeader(HeaderSet.NAME, ("/".equals(fullPath) ? null : fullPath));
				putRequest.setHeader(HeaderSet.LENGTH, size);
				putRequest.setHeader(HeaderSet.TYPE,
						MimeUtils.getMimeTypeFromExtension(FileUtils.getExtension(fullPath)));
				Operation response = connection.put(putRequest);

				// The operation stays open after the lock is released; writing and closing happen
				// outside the lock.
				CloseNotifyOutputStream outputStream = new CloseNotifyOutputStream(
						response.openOutputStream(), new OutputStreamReleaser(this, response));
				return outputStream;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings({"unchecked"})
	public List listFolder(String path) {
		try {
			synchronized (lock) {
				if (!connected) {
					throw new IllegalStateException("Client not connected");
				}

				List folderEntries = new ArrayList();

				HeaderSet getRequest = connection.createHeaderSet();
				// Root "/" is requested with an empty name, and TYPE asks for the folder-listing
				// object instead of a file.
				getRequest.setHeader(HeaderSet.NAME, ("/".equals(path) ? "" : path));
				getRequest.setHeader(HeaderSet.TYPE, "x-obex/folder-listing");

				Operation response = null;
				try {
					response = connection.get(getRequest);

					Document document = XmlUtils.parseDocument(response.openInputStream());
					// A null document gives an empty list, and finally still closes the operation.
					if (document == null) {
						return folderEntries;
					}

					Element element = document.getDocumentElement();
					// Any other root element gives an empty list. Folders are added before files.
					if ("folder-listing".equals(element.getNodeName())) {
						for (Element child : (List<Element>) XmlUtils.findChildren(element, "folder")) {
							folderEntries.add(new ObexFileEntry(child));
						}
						for (Element ele : (List<Element>) XmlUtils.findChildren(element, "file")) {
							folderEntries.add(new ObexFileEntry(ele));
						}
					}
				} finally {
					if (response != null) {
						try {
							// Close failures are swallowed so they cannot replace the listing or
							// the original exception.
							response.close();
						} catch (Exception ignored) {
						}
					}
				}
				return folderEntries;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void renameEntry(String fullOldPath, String fullNewPath, boolean isFolder) {
		try {
			throw new Exception();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public boolean hasAvailableData() {
		synchronized (lock) {
			if (!connected) {
				return false;
			}
			ClientSession session = connection;
			// A positive session connection ID counts as having data. When disconnected this
			// returns false instead of throwing.
			return session.getConnectionID() > 0;
		}
	}

	public FileInfoBase getEntry(String fullPath) {
		try {
			synchronized (lock) {
				if (!connected) {
					throw new IllegalStateException("Client not connected");
				}
				fullPath = FileUtils.getName(fullPath);
				HeaderSet getRequest = connection.createHeaderSet();
				getRequest.setHeader(HeaderSet.NAME, fullPath);
				// SETPATH with create set enters the named folder and creates it if needed.
				// Response codes 160 and 161 both count as success.
				HeaderSet rsp = connection.setPath(getRequest, false, true);
				if (rsp.getResponseCode() != 161 && rsp.getResponseCode() != 160) {
					throw new Exception();
				}
				return new CurrentFolderEntry(this, fullPath);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void disconnect() throws IOException {
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}
			try {
				// Sends OBEX DISCONNECT before closing the transport.
				connection.disconnect(connection.createHeaderSet());
				connection.close();
				connection = null;
				return;
			} finally {
				// connected is cleared even when disconnect or close throws, so a later connect is
				// not refused.
				connected = false;
				// The next session starts in the device's root folder.
				currentPath = null;
			}
		}
	}

	public void deleteEntry(String fullPath) {
		try {
			synchronized (lock) {
				if (!connected) {
					throw new IllegalStateException("Client not connected");
				}
				fullPath = FileUtils.getName(fullPath);
				HeaderSet request = connection.createHeaderSet();
				request.setHeader(HeaderSet.NAME, fullPath);
				HeaderSet response = connection.delete(request);
				if (response.getResponseCode() != 160) {
					throw new Exception();
				}
				return;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void connect(String deviceAddress) throws AuthException, IOException {
		synchronized (lock) {
			if (connected) {
				throw new IllegalStateException("Client already connected to " + deviceAddress);
			}
			// OBEX File Transfer service class UUID (0x1106), on every connect.
			UUID filetransferUuid = new UUID(0x1106L);
			// Colons are removed from the device address to build the btgoep URL, which asks for
			// authentication and encryption on the service with that UUID.
			connection = (ClientSession) Connector
					.open("btgoep://" + deviceAddress.replace(":", "") + ':' + filetransferUuid
							+ ";authenticate=true;encrypt=true;android=true;master=false");
			// ok stays false on any failure, so finally closes and drops the half-opened session
			// and connected stays false.
			boolean ok = false;
			try {
				HeaderSet request = connection.createHeaderSet();
				// WHO carries the package name's bytes in the platform charset. TARGET is the
				// fixed 16-byte value from the hex string.
				request.setHeader(HeaderSet.WHO, AppImpl.appContext.getPackageName()
						.getBytes());
				request.setHeader(HeaderSet.TARGET, FileUtils.hexToBytes("f9ec7bc4953c11d2984e525400dc9e09"));
				HeaderSet response = connection.connect(request);
				if (response.getResponseCode() != 160) {
					// Any connect response code but 160 is reported as AuthException.
					throw new AuthException();
				}
				connected = true;
				ok = true;
			} finally {
				if (!ok) {
					try {
						connection.close();
					} catch (IOException ignored) {
					}
					connection = null;
				}
			}
		}
	}

	public void setCurrentPath(String path) {
		synchronized (lock) {
			// Asking for the current path again does nothing, even when disconnected.
			if (!path.equals(currentPath)) {
				if (!connected) {
					throw new IllegalStateException("Client not connected");
				}
				// Case one: path is currentPath's parent, for example "/a/b" to "/a", so the
				// session takes one step up. Root is excluded because it has no parent.
				if (currentPath != null && !currentPath.equals("/") && FileUtils.getParent(currentPath).equals(path)) {
					changeDirectory(null, true, true);
					currentPath = path;
				} else if (currentPath != null && FileUtils.getParent(path).equals(currentPath)) {
					// Case two: path is a child of currentPath, for example "/a" to "/a/b", so the
					// session takes one step into "b".
					changeDirectory(FileUtils.getName(path), false, false);
					currentPath = path;
				} else {
					// Otherwise start from root and walk down each segment; a failing step leaves
					// currentPath unset, so the next call walks from root again.
					currentPath = null;
					// An empty name moves the device to its root; then "/x/y" becomes steps into
					// "x" and "y".
					changeDirectory("", false, false);

					List list = FileUtils.split(path, '/', 0, 0);
					for (int i = 0; i < list.size(); i++) {
						changeDirectory((String) list.get(i), false, false);
					}
					currentPath = path;
				}
			}
		}
	}

	public void checkConnected(String pairedDeviceAddress) {
		synchronized (lock) {
			if (connected) {

			}
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at runtime and the original throwable
		// leaves unchanged. The return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
