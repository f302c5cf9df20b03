/*
 * Gives access to an FTP server described by a bookmark entry, keeping a pool of connections in
 * the clients set. Each operation gets a connection from updateCredentials, which reuses an idle,
 * connected and authenticated one or opens a new one from the bookmark's settings, marks it busy
 * and changes into the wanted folder. If the operation fails, the connection is closed and dropped
 * from the pool, and a finally block clears its busy flag. The first connection's working
 * directory is recorded and applied to later ones, and checked exceptions are rethrown undeclared
 * through sneakyThrow.
 */
package com.android.mixplorer.archive;

import android.text.TextUtils;
import android.util.Log;

import com.android.cloud.AuthException;
import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;

import ftp.FtpConnection;
import ftp.FtpEntry;
import ftp.FtpReply;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FtpFileSystem extends PathAddressedFileSystem {
	/**
	 * Transfer buffer size in bytes, 262144 by default. A bookmark's "buffer" property, read in
	 * KiB, replaces it for the whole instance; for example, "64" gives 65536.
	 */
	private int bufferSize = 8192 * 32;
	private String workingDir;
	/**
	 * Pool of open connections. A connection whose busy flag is set is in use by a call, and both
	 * reuse and pruning skip it.
	 */
	private Set clients = new HashSet();

	protected FtpFileSystem() {
	}

	/**
	 * Matches by identity, then closes and removes the connection. A null connection, or one no
	 * longer in the pool, is left alone, so calling this again after changeDir has already
	 * discarded a connection does nothing.
	 */
	private void discardClient(FtpConnection client) {
		if (client != null) {
			for (Iterator iterator = clients.iterator(); iterator.hasNext(); ) {
				FtpConnection existing = (FtpConnection) iterator.next();
				if (existing == client) {
					existing.close();
					iterator.remove();
					Log.d("FTPExplorer", (new StringBuilder()).append("FTPClient removed. count: ").append(clients.size()).toString());
					return;
				}
			}

		}
	}

	/**
	 * On failure the connection is discarded before the exception goes on, which lets
	 * updateCredentials fall back to opening a fresh connection.
	 */
	private void changeDir(FtpConnection client, String targetPath) {
		try {
			String remotePath = FileUtils.toRelativePath(targetPath);
			client.changeDirectory(remotePath);
		} catch (Exception ex) {
			discardClient(client);
			throw ex;
		}
	}

	/**
	 * Deletes depth first from the parent folder: each listed child except "." and ".." is removed
	 * before the folder itself. If the thread is interrupted, the walk stops and the folder is
	 * left in place without an error.
	 */
	private void deleteTree(FtpConnection client, String targetPath, boolean isDirectory) {
		String tmpName = FileUtils.getParent(targetPath);
		changeDir(client, tmpName);
		Thread currentThread = Thread.currentThread();
		if (isDirectory) {
			FtpEntry files[] = client.list(targetPath);
			if (files != null) {
				for (FtpEntry file : files) {
					if (currentThread.isInterrupted()) {
						return;
					}

					if (!".".equals(file.getName()) && !"..".equals(file.getName())) {
						deleteTree(client, FileUtils.joinPath(targetPath, file.getName()), file.isFolder());
					}
				}
			}
			// Back in the parent: a child's walk left the folder itself as the working directory,
			// which a server may refuse to remove.
			changeDir(client, tmpName);
			client.deleteDirectory(targetPath);
		} else {
			client.deleteFile(targetPath);
		}
	}

	/**
	 * Closes and removes every idle connection, ignoring close errors, so only busy ones survive.
	 */
	private void pruneClients() {
		for (Iterator it = clients.iterator(); it.hasNext(); ) {
			FtpConnection client = (FtpConnection) it.next();
			if (client != null && !client.busy) {
				try {
					client.close();
				} catch (Exception ignored) {
				}
				it.remove();
				Log.d("FTPExplorer", (new StringBuilder()).append("FTPClient removed. count: ").append(clients.size()).toString());
			}
		}
	}

	private FtpConnection updateCredentials(String path) {
		try {
			for (Iterator it = clients.iterator(); it.hasNext(); ) {
				FtpConnection ftpClient = (FtpConnection) it.next();
				if (ftpClient == null || ftpClient.isStale() || !ftpClient.isConnected() || !ftpClient.isAuthenticated()) {
					it.remove();
				} else if (!ftpClient.busy) {
					// The connection is marked busy before pruning so that it is not closed along
					// with the other idle ones. The loop returns or breaks right after, so its
					// iterator is never advanced once pruning has changed the set. If changeDir
					// fails, it has already discarded this connection, and control falls through
					// to opening a new one.
					ftpClient.busy = true;
					pruneClients();
					try {
						changeDir(ftpClient, path);
						return ftpClient;
					} catch (Exception e) {
						break;
					}
				}
			}

			// A new connection takes its settings from the bookmark entry found by the path's
			// root. Any failure from here through login becomes an AuthException, and the cause is
			// only printed.
			RemoteEntry model = AppImpl.settings.getEntry(FileUtils.getRootPath(path), MenuType.BOOKMARK);
			int port = model.getPort();
			try {
				FtpConnection client = new FtpConnection();
				String s;
				s = model.getProperties().getProperty("force_show_hidden");
				if (!TextUtils.isEmpty(s)) {
					try {
						s = s.trim();
						// Only "true" or "1", in any letter case, turns hidden files on; any other
						// value turns them off.
						boolean zFlag = !(!s.trim().equalsIgnoreCase("true") && !s.trim().equalsIgnoreCase("1"));
						client.setShowHidden(zFlag);
					} catch (Exception ignored) {
						client.setShowHidden(false);
					}
				}
				// Each timeout property is parsed as an integer. An unparsable value sets the
				// fallback (15, 10 or 60), while a missing one leaves the connector's own value.
				s = model.getProperties().getProperty("connect_timeout");
				if (!TextUtils.isEmpty(s)) {
					try {
						s = s.trim();
						int i = Integer.parseInt(s);
						client.getConnector().setConnectionTimeout(i);
					} catch (Exception ignored) {
						client.getConnector().setConnectionTimeout(15);
					}
				}
				s = model.getProperties().getProperty("read_timeout");
				if (!TextUtils.isEmpty(s)) {
					try {
						s = s.trim();
						int i = Integer.parseInt(s);
						client.getConnector().setReadTimeout(i);
					} catch (Exception ignored) {
						client.getConnector().setReadTimeout(10);
					}
				}
				s = model.getProperties().getProperty("read_data_timeout");
				if (!TextUtils.isEmpty(s)) {
					try {
						s = s.trim();
						int i = Integer.parseInt(s);
						client.getConnector().setDataTimeout(i);
					} catch (Exception ignored) {
						client.getConnector().setDataTimeout(60);
					}
				}
				client.getConnector().setCloseTimeout(7);
				s = model.getCharset();
				client.setCharset(s);

				// This sets a process-wide system property, so it applies to every ftp4j client in
				// the process, not only this one.
				System.setProperty("ftp4j.activeDataTransfer.acceptTimeout", "10");

				String protocol = model.getConnection().toString();
				String paramSSL = model.getProperties().getProperty("explicit");

				// Explicit TLS is turned on by the "ftpes" connection type or by an "explicit"
				// property of true or 1. The secure flag below is on for any type other than plain
				// "ftp", or when "ssl" is true or 1.
				if (protocol.equals("ftpes") || (!TextUtils.isEmpty(paramSSL) && (paramSSL.equalsIgnoreCase("true") || paramSSL.equalsIgnoreCase("1")))) {
					client.setExplicitTls(true);
				}

				paramSSL = model.getProperties().getProperty("ssl");
				boolean sslBool = !protocol.equals("ftp");
				sslBool = sslBool || (!TextUtils.isEmpty(paramSSL) && (paramSSL.equalsIgnoreCase("true") || paramSSL.equalsIgnoreCase("1")));

				client.setSecure(sslBool);

				// A "port" property overrides the entry's port; an unparsable value keeps the
				// entry's port.
				s = model.getProperties().getProperty("port");
				if (!TextUtils.isEmpty(s))
					try {
						port = Integer.parseInt(s.trim());
					} catch (Exception e) {
					}

				s = model.getProperties().getProperty("buffer");
				if (!TextUtils.isEmpty(s))
					try {
						s = s.trim();
						bufferSize = (int) (Double.parseDouble(s) * 1024);
					} catch (Exception ignored) {
						bufferSize = 32 * 8192;
					}
				client.setLogger(new FtpLogger(this));
				client.setType(2);
				client.connect(model.getHost(), port);
				// With an "account" property, the login also sends the account. With no user name,
				// the login is anonymous, using the stored password or an empty one.
				s = model.getProperties().getProperty("account");
				if (!TextUtils.isEmpty(s)) {
					client.loginWithAccount(model.getUser(), model.getPassword(), s); // account is optional
				} else if (!TextUtils.isEmpty(model.getUser())) {
					client.login(model.getUser(), model.getPassword());
				} else {
					client.login("anonymous", !TextUtils.isEmpty(model.getPassword()) ? model.getPassword() : "");
				}
				boolean isIsActive;
				// Passive mode is decided in this order. A "passive" property gives passive only
				// for true or 1, so "passive=0" means active. Otherwise an "active" property gives
				// active only for true or 1, so "active=yes" stays passive. With neither property,
				// s is empty and passive is used.
				s = model.getProperties().getProperty("passive");
				if (!TextUtils.isEmpty(s)) {
					isIsActive = !(!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("1"));
					isIsActive = (isIsActive && !s.equalsIgnoreCase("false") && !s.equalsIgnoreCase("0"));
				} else {
					s = model.getProperties().getProperty("active");
					if (!TextUtils.isEmpty(s)) {
						isIsActive = !(!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("1"));
						isIsActive = isIsActive && !s.equalsIgnoreCase("false") && !s.equalsIgnoreCase("0");
						isIsActive = !isIsActive;
					} else {
						isIsActive = true;
					}
				}

				client.setPassive(TextUtils.isEmpty(s) || isIsActive);

				// The first connection's working directory is kept for the instance, and later
				// connections are set to it so all of them start in the same place.
				if (workingDir == null)
					workingDir = client.getWorkingDirectory();
				else
					client.setWorkingDirectory(workingDir);

				client.busy = true;
				clients.add(client);
				Log.d("FTPExplorer", (new StringBuilder()).append("FTPClient added. count: ").append(clients.size()).toString());
				changeDir(client, path);
				return client;

			} catch (Exception paramPath) {
				Log.d("FTPExplorer", (new StringBuilder()).append("Error for: ").append(model.getUri().toString()).toString());
				paramPath.printStackTrace();
				throw new AuthException();
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public int getProviderId() {
		return 8192 * 32;
	}

	/**
	 * Renames the item itself to newName within its folder and returns a copy of the item with the
	 * new path. The connection used is opened in the item's parent folder.
	 */
	@Override
	public FileItem createFolder(FileItem parent, String newName) {
		String sourcePath = FileUtils.toRelativePath(parent.getPath());
		String targetPath = FileUtils.joinPath(FileUtils.getParent(sourcePath), newName);
		FtpConnection client = updateCredentials(parent.getParentDir());
		FtpConnection isComplete = client;
		try {
			client.rename(sourcePath, targetPath);

			FileItem item = parent.copyItem();
			item.setPath(FileUtils.joinPath(parent.getParentDir(), newName));

			return item;
		} catch (Exception ex) {
			discardClient(client);
			throw ex;
		} finally {
			if (isComplete != null) {
				isComplete.busy = false;
			}
		}
	}

	/**
	 * Renames or moves the item to destPath and returns a copy of it carrying that path.
	 */
	@Override
	public FileItem createFolderWithProgress(FileItem currentDir, String destPath, ProgressListener progressListener) {
		String remotePath = FileUtils.toRelativePath(currentDir.getPath());
		String sourcePath = FileUtils.toRelativePath(destPath);
		FtpConnection client = updateCredentials(currentDir.getParentDir());
		FtpConnection isComplete = client;
		try {
			client.rename(remotePath, sourcePath);

			FileItem dirItem = currentDir.copyItem();
			dirItem.setPath(destPath);

			return dirItem;
		} catch (Exception ex) {
			discardClient(client);
			throw ex;
		} finally {
			if (isComplete != null) {
				isComplete.busy = false;
			}
		}
	}

	/**
	 * Copies an item by reading it through openStream and uploading it to relativePath. Returns
	 * null when the item can't be opened.
	 */
	@Override
	public FileItem createFileWithProperties(FileItem fileItem, String relativePath, ProgressListener progressListener, Properties properties) {
		InputStream in = openStream(fileItem, 0);
		return in == null ? null : uploadStream(in, fileItem.getSize(), relativePath, progressListener, properties);
	}

	@Override
	public FileItem uploadStream(InputStream in, long lengthHint, String path, ProgressListener progressListener, Properties properties) {
		String remotePath = FileUtils.toRelativePath(path);
		FtpConnection client = updateCredentials(FileUtils.getParent(path));
		FtpConnection isComplete = client;
		try {
			long bytesCopied = IoUtils.copyStream(
					new ProgressInputStream(in, progressListener),
					client.openOutputStream(remotePath),
					bufferSize,
					properties
			);
			// The result is built locally: the size is the count of bytes copied and the modified
			// time is the current clock, not values read back from the server.
			FileItem result = FileItem.create(false);
			result.setPath(path);
			result.setModified(System.currentTimeMillis());
			result.setSize(bytesCopied);

			return result;
		} catch (Exception ex) {
			discardClient(client);
			throw ex;
		} finally {
			if (isComplete != null) {
				isComplete.busy = false;
			}
		}
	}

	public FileItem fromFtpFile(String parentDir, FtpEntry ftpFile) {
		FileItem item = null;
		String fileName = ftpFile.getName();
		// Callers pass the child's own joined path, so taking its parent and appending the name
		// rebuilds that path. For example, listing "/x" gives "/x/a" for an entry named "a".
		fileName = FileUtils.getParent(parentDir) + "/" + fileName;
		boolean isFolder = ftpFile.isFolder();
		item = FileItem.create(isFolder);
		item.setPath(fileName);
		item.setModified(ftpFile.getModifiedTime());
		item.setSize(ftpFile.getLength());
		return item;
	}

	@Override
	public InputStream openStream(FileItem tagetPath, long contentLength) {
		String ftpPath = FileUtils.toRelativePath(tagetPath.getPath());
		FtpConnection ftpClient = null;
		InputStream inputStream = null;
		try {
			// On success the connection stays marked busy, because nothing here clears the flag,
			// so the pool won't hand it to another call while the stream is read. On failure the
			// connection is discarded and null is returned.
			ftpClient = updateCredentials(tagetPath.getParentDir());

			BufferedInputStream bufferedInputStream = new BufferedInputStream(ftpClient.openInputStream(ftpPath, contentLength), 8192 * 32);
			inputStream = bufferedInputStream;

		} catch (Exception ex) {
			discardClient(ftpClient);
			ex.printStackTrace();
		}

		return inputStream;
	}

	@Override
	public String buildPath(String parent, String childName) {
		FtpConnection client = updateCredentials(parent);
		try {
			// childName is sent to the server as a raw command. A failed reply comes back as its
			// full text, and a successful one as its message.
			FtpReply res = client.sendCommand(childName);
			if (!res.isSuccess()) {
				String ret = res.toString();
				Log.i("FTPExplorer", ret);
				return ret;
			}
			return res.getMessage();
		} catch (Exception ex) {
			Log.e("FTPExplorer", (new StringBuilder()).append("Cannot execute command. ").append(ex).toString());
			discardClient(client);
			throw ex;
		} finally {
			if (client != null) {
				client.busy = false;
			}
		}
	}

	@Override
	public List listFolder(String targetPath) {
		List lists = new ArrayList();
		String previousPath = FileUtils.getParent(targetPath);
		FtpConnection client = updateCredentials(previousPath);
		String remotePath = FileUtils.toRelativePath(targetPath);
		try {
			FtpEntry[] ftpFiles = client.list(FileUtils.toListPath(remotePath));
			if (ftpFiles != null) {
				FtpEntry files[] = ftpFiles;
				for (FtpEntry ftpFile : files) {
					if (!".".equals(ftpFile.getName()) && !"..".equals(ftpFile.getName())) {
						lists.add(fromFtpFile(FileUtils.joinPath(targetPath, ftpFile.getName()), ftpFile));
					}
				}
			}
		} catch (Exception ex) {
			discardClient(client);
			throw ex;
		} finally {
			if (client != null) {
				client.busy = false;
			}
		}
		return lists;
	}

	@Override
	public void search(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) {
		try {
			throw createNotSupportedException();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Deletes the item, recursively for folders, whatever the mode. Returns true whenever no
	 * exception occurs, including when an interruption cut the walk short.
	 */
	@Override
	public boolean setItemAttributes(FileItem fileItem, DeleteMode mode, ProgressListener progressListener) {
		String remotePath = FileUtils.toRelativePath(fileItem.getPath());
		FtpConnection client = updateCredentials(fileItem.getParentDir());
		FtpConnection isComplete = client;
		try {
			deleteTree(client, remotePath, fileItem.isDirectory());
		} catch (Exception ex) {
			discardClient(client);
			throw ex;
		} finally {
			if (isComplete != null) {
				isComplete.busy = false;
			}
		}
		return true;
	}

	/**
	 * Aborts and disconnects every pooled connection, busy or not, ignoring errors; the set itself
	 * is not emptied.
	 */
	@Override
	public void logout() {
		for (Iterator it = clients.iterator(); it.hasNext(); ) {
			FtpConnection client = (FtpConnection) it.next();
			if (client != null) {
				try {
					client.abort();
					client.disconnect(!client.busy);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Creates a folder at the path and returns a directory item stamped with the current time.
	 */
	@Override
	public FileItem resolveItem(String path) {
		String remotePath = FileUtils.toRelativePath(path);
		FtpConnection client = updateCredentials(FileUtils.getParent(path));
		FtpConnection isComplete = client;

		try {
			client.createDirectory(remotePath);

			FileItem item = FileItem.create(true);
			item.setPath(path);
			item.setModified(System.currentTimeMillis());
			return item;
		} catch (Exception e) {
			discardClient(client);
			throw e;
		} finally {
			if (isComplete != null) {
				isComplete.busy = false;
			}
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the throwable is rethrown exactly as it came in.
		// Because the method has a return type, callers can write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
