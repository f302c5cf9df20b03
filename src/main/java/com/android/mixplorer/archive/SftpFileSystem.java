/*
 * Gives the app's file operations an SFTP back end: each call first asks getClient for the shared
 * sshj session, which is reused while it is connected and signed in and otherwise rebuilt from the
 * bookmark found for the path's root. Listing, lookup, download, upload, rename, folder creation
 * and recursive delete each map onto SFTP requests, and one more call runs a shell command over
 * the same SSH connection. The two connection fields are changed only under the object's lock, in
 * getClient and close. Failures are rethrown unchanged through sneakyThrow, except in openStream,
 * which returns null when opening fails with an exception.
 */
package com.android.mixplorer.archive;

import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

/**
 * SFTP over one sshj session, opened on first use with the bookmark's host, port, user and
 * password. Login and transport failures reach the caller as sshj's own exceptions.
 */
public class SftpFileSystem extends PathAddressedFileSystem {
	/**
	 * Set only once password login and the SFTP channel have both succeeded; close clears it
	 * together with sftp.
	 */
	private SSHClient ssh;
	/**
	 * Non-null only while ssh is set too, because ssh is assigned right after the channel opens
	 * with nothing between them that can fail.
	 */
	private SFTPClient sftp;

	protected SftpFileSystem() {
	}

	/**
	 * Returns the open SFTP channel, connecting again when the session was lost.
	 */
	private synchronized SFTPClient getClient(String path) {
		try {
			// Reuse needs all three: a channel, a live socket and a finished login. Otherwise the
			// whole pair is dropped and built again.
			if (sftp != null && ssh.isConnected() && ssh.isAuthenticated()) {
				return sftp;
			}
			// Drops whatever is left of the old pair, swallowing the errors a dead connection
			// raises.
			close();
			RemoteEntry model = AppImpl.settings.getEntry(FileUtils.getRootPath(path), MenuType.BOOKMARK);
			// A port of 0 or below falls back to SSH's 22.
			int port = model.getPort();
			SSHClient client = new SSHClient();
			// A host's key is kept in the app's known_hosts on the first connection; a later key
			// that differs is refused.
			client.addHostKeyVerifier(new OpenSSHKnownHosts(new File(AppImpl.appContext.getFilesDir(), "known_hosts")) {
				@Override
				protected boolean hostKeyUnverifiableAction(String hostname, PublicKey key) {
					try {
						write(new HostEntry(null, hostname, KeyType.fromKey(key), key));
						return true;
					} catch (IOException e) {
						return false;
					}
				}
			});
			client.connect(model.getHost(), port > 0 ? port : 22);
			try {
				client.authPassword(model.getUser(), model.getPassword());
				sftp = client.newSFTPClient();
			} catch (Exception e) {
				// A failed login or channel open disconnects this new client before rethrowing, so
				// no half-open connection is kept; the fields stay null from close.
				client.disconnect();
				throw e;
			}
			ssh = client;
			return sftp;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private synchronized void close() {
		try {
			if (sftp != null) {
				sftp.close();
			}
			if (ssh != null) {
				ssh.disconnect();
			}
		} catch (Exception ignored) {
		}
		sftp = null;
		ssh = null;
	}

	private static FileItem toItem(String path, FileAttributes attrs) {
		// Only the DIRECTORY type makes a folder; every other type, links included, becomes a
		// file.
		FileItem item = FileItem.create(attrs.getType() == FileMode.Type.DIRECTORY);
		item.setPath(path);
		// mtime is in seconds and FileItem takes milliseconds: 1700000000 becomes 1700000000000.
		item.setModified(attrs.getMtime() * 1000);
		if (!item.isDirectory()) {
			item.setSize(attrs.getSize());
		}
		return item;
	}

	@Override
	public List listFolder(String path) {
		try {
			List items = new ArrayList();
			// The ls reply carries each entry's attributes, so no extra stat per item is needed;
			// child paths are built from the app-side path, not the remote one.
			for (RemoteResourceInfo info : getClient(path).ls(toRemotePath(path))) {
				if (!".".equals(info.getName()) && !"..".equals(info.getName())) {
					items.add(toItem(FileUtils.joinPath(path, info.getName()), info.getAttributes()));
				}
			}
			return items;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public FileItem findItem(String path) {
		try {
			// statExistence gives null for a missing path instead of throwing, and that becomes a
			// null item; other failures still throw.
			FileAttributes attrs = getClient(path).statExistence(toRemotePath(path));
			return attrs == null ? null : toItem(path, attrs);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The stream starts at offset and closes the remote file with itself.
	 */
	@Override
	public InputStream openStream(FileItem item, long offset) {
		try {
			final RemoteFile file = getClient(item.getPath()).open(toRemoteKey(item));
			// RemoteFileInputStream(offset) starts reading at that byte, so a resumed read does
			// not fetch the start of the file again.
			InputStream in = new FilterInputStream(file.new RemoteFileInputStream(offset)) {
				@Override
				public void close() throws IOException {
					// The finally closes the remote handle even when closing the stream throws.
					try {
						super.close();
					} finally {
						file.close();
					}
				}
			};
			return new BufferedInputStream(in, getProviderId());
		} catch (Exception ex) {
			// Any exception, including a failed connection from getClient, ends here as null, so
			// callers must check for it.
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public InputStream downloadFile(String path) {
		FileItem item = FileItem.create(false);
		item.setPath(path);
		return openStream(item, 0);
	}

	@Override
	public FileItem uploadStream(InputStream in, long size, String path, ProgressListener progressListener, Properties properties) {
		try {
			// TRUNC cuts an existing file to zero first, so a shorter upload leaves no tail of the
			// old content; CREAT makes the file when it is absent.
			RemoteFile file = getClient(path).open(toRemotePath(path), EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC));
			long bytesCopied;
			try {
				bytesCopied = IoUtils.copyStream(new ProgressInputStream(in, progressListener),
						file.new RemoteFileOutputStream(0), getProviderId(), properties);
			} finally {
				file.close();
			}
			FileItem result = FileItem.create(false);
			result.setPath(path);
			// The returned item is built locally: its size is the byte count actually copied and
			// its time comes from this device's clock, not the server's.
			result.setModified(System.currentTimeMillis());
			result.setSize(bytesCopied);
			return result;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public FileItem createFileWithProperties(FileItem item, String destPath, ProgressListener progressListener, Properties properties) {
		InputStream in = openStream(item, 0);
		// Copies by streaming the source's bytes back up to destPath; null when the source could
		// not be opened.
		return in == null ? null : uploadStream(in, item.getSize(), destPath, progressListener, properties);
	}

	/**
	 * Renames the item inside its own folder.
	 */
	@Override
	public FileItem createFolder(FileItem item, String newName) {
		return createFolderWithProgress(item, FileUtils.joinPath(item.getParentDir(), newName), null);
	}

	/**
	 * Moves the item to destPath on the same server.
	 */
	@Override
	public FileItem createFolderWithProgress(FileItem item, String destPath, ProgressListener progressListener) {
		try {
			// The session is chosen by destPath's root, and the source is addressed through that
			// same session. The returned copy differs only in its path and is not read back from
			// the server.
			getClient(destPath).rename(toRemoteKey(item), toRemotePath(destPath));
			FileItem moved = item.copyItem();
			moved.setPath(destPath);
			return moved;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public FileItem resolveItem(String path) {
		try {
			// Any refusal from the server reaches the caller; the returned item's time is the
			// local clock.
			getClient(path).mkdir(toRemotePath(path));
			FileItem item = FileItem.create(true);
			item.setPath(path);
			item.setModified(System.currentTimeMillis());
			return item;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Deletes depth-first; an interrupt stops the walk and leaves the folder in place.
	 */
	private void deleteTree(SFTPClient client, String remotePath, boolean isDirectory) throws IOException {
		if (isDirectory) {
			// Children are removed first because rmdir removes only an empty folder. "." and ".."
			// are skipped so the walk never climbs back up or loops.
			for (RemoteResourceInfo info : client.ls(remotePath)) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (!".".equals(info.getName()) && !"..".equals(info.getName())) {
					deleteTree(client, FileUtils.joinPath(remotePath, info.getName()), info.isDirectory());
				}
			}
			client.rmdir(remotePath);
		} else {
			client.rm(remotePath);
		}
	}

	@Override
	public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener progressListener) {
		try {
			// Returns true when the whole tree is gone and also when an interrupt stopped the walk
			// early; any failure throws.
			deleteTree(getClient(item.getPath()), toRemoteKey(item), item.isDirectory());
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void logout() {
		// With the session dropped, the next call signs in again.
		close();
	}

	// Throws a checked exception without declaring it.
	/** Execute: runs the command in a session of the server and gives its output. */
	@Override
	public String buildPath(String path, String command) {
		try {
			// Called for its side effect: it makes sure ssh holds a signed-in connection before a
			// separate exec session is opened on it.
			getClient(path);
			try (Session session = ssh.startSession()) {
				Session.Command exec = session.exec(command);
				// Only standard output is read, up to its end; join then waits for the command to
				// finish. Trimming turns "sent by ssh\n" into "sent by ssh".
				String output = IOUtils.readFully(exec.getInputStream()).toString();
				exec.join();
				return output.trim();
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the throwable is thrown unchanged. Callers write
		// throw sneakyThrow(e) only so the compiler sees that the path ends there.
		throw (T) thrown;
	}
}
