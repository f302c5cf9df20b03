// Stand-in for the unserved ftp client library: one FTP control connection (plain, implicit TLS
// for ftps, explicit TLS for ftpes) built on Apache Commons Net FTPClient/FTPSClient. Failures are
// thrown as FtpException/IOException without being declared, as the callers expect.
package ftp;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FtpConnection {
	public static final int TYPE_AUTO = 0;
	public static final int TYPE_TEXTUAL = 1;
	public static final int TYPE_BINARY = 2;

	/** A connection idle longer than this is checked with NOOP before reuse. */
	private static final long IDLE_CHECK_MS = 30000;

	/** Set by the pool owner while one caller uses the connection; streams clear it on close. */
	public boolean busy;

	private final FtpConnector connector = new FtpConnector();
	private FTPClient client;
	private boolean secure;
	private boolean explicitTls;
	private boolean showHidden;
	private boolean passive = true;
	private boolean authenticated;
	private int type = TYPE_AUTO;
	private String charset;
	private FtpListener listener;
	private long lastUsed;
	private boolean transferOpen;

	public FtpConnector getConnector() {
		return connector;
	}

	public void setShowHidden(boolean show) {
		showHidden = show;
		if (client != null) {
			client.setListHiddenFiles(show);
		}
	}

	public void setExplicitTls(boolean explicit) {
		explicitTls = explicit;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/** null means the platform's default charset. */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setLogger(FtpListener listener) {
		this.listener = listener;
	}

	/** One of TYPE_AUTO, TYPE_TEXTUAL, TYPE_BINARY; applied at login and to later transfers. */
	public void setType(int type) {
		this.type = type;
		if (authenticated) {
			applyType();
		}
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
		if (client != null) {
			applyMode();
		}
	}

	public void connect(String host, int port) {
		try {
			FTPClient c;
			if (secure || explicitTls) {
				// ftps (secure, not explicit) speaks TLS from the first byte; ftpes upgrades with AUTH TLS.
				c = new FTPSClient(!explicitTls);
			} else {
				c = new FTPClient();
			}
			c.setControlEncoding(charset != null ? charset : Charset.defaultCharset().name());
			c.setConnectTimeout(connector.connectionTimeout * 1000);
			c.setDefaultTimeout(connector.readTimeout * 1000);
			if (connector.dataTimeout > 0) {
				c.setDataTimeout(Duration.ofSeconds(connector.dataTimeout));
			}
			c.setListHiddenFiles(showHidden);
			if (listener != null) {
				c.addProtocolCommandListener(new ProtocolCommandListener() {
					@Override
					public void protocolCommandSent(ProtocolCommandEvent event) {
						listener.sent(event.getMessage().trim());
					}

					@Override
					public void protocolReplyReceived(ProtocolCommandEvent event) {
						listener.received(event.getMessage().trim());
					}
				});
			}
			client = c;
			authenticated = false;
			if (port > 0) {
				c.connect(host, port);
			} else {
				c.connect(host);
			}
			c.setSoTimeout(connector.readTimeout * 1000);
			if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
				FtpException e = failure();
				c.disconnect();
				throw e;
			}
			touch();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void login(String user, String password) {
		loginWithAccount(user, password, null);
	}

	public void loginWithAccount(String user, String password, String account) {
		try {
			boolean ok = account != null ? client.login(user, password, account) : client.login(user, password);
			if (!ok) {
				throw failure();
			}
			if (client instanceof FTPSClient) {
				// Protects the data connections as well as the control connection.
				((FTPSClient) client).execPBSZ(0);
				((FTPSClient) client).execPROT("P");
			}
			authenticated = true;
			applyType();
			applyMode();
			touch();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	public boolean isAuthenticated() {
		return authenticated && isConnected();
	}

	/**
	 * True when the connection can no longer be used: after a long idle time the server no longer
	 * answers NOOP. A connection in use (busy or transferring) is not probed.
	 */
	public boolean isStale() {
		if (client == null) {
			return true;
		}
		if (busy || transferOpen) {
			return false;
		}
		if (System.currentTimeMillis() - lastUsed < IDLE_CHECK_MS) {
			return false;
		}
		try {
			boolean alive = client.sendNoOp();
			touch();
			return !alive;
		} catch (IOException e) {
			return true;
		}
	}

	public String getWorkingDirectory() {
		try {
			String dir = client.printWorkingDirectory();
			if (dir == null) {
				throw failure();
			}
			touch();
			return dir;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void setWorkingDirectory(String path) {
		changeDirectory(path);
	}

	public void changeDirectory(String path) {
		try {
			check(client.changeWorkingDirectory(path));
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Lists the directory (or the files matching) path; "." and ".." may be among the entries. */
	public FtpEntry[] list(String path) {
		try {
			FTPFile[] files = client.listFiles(path);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				throw failure();
			}
			touch();
			List<FtpEntry> entries = new ArrayList<>();
			for (FTPFile file : files) {
				if (file != null && file.getName() != null) {
					entries.add(new FtpEntry(file));
				}
			}
			return entries.toArray(new FtpEntry[0]);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void rename(String from, String to) {
		try {
			check(client.rename(from, to));
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void createDirectory(String path) {
		try {
			check(client.makeDirectory(path));
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void deleteDirectory(String path) {
		try {
			check(client.removeDirectory(path));
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void deleteFile(String path) {
		try {
			check(client.deleteFile(path));
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Sends a raw command and returns the server's reply, success or not. */
	public FtpReply sendCommand(String command) {
		try {
			String cmd = command.trim();
			int space = cmd.indexOf(' ');
			int code = space < 0 ? client.sendCommand(cmd) : client.sendCommand(cmd.substring(0, space), cmd.substring(space + 1));
			touch();
			return new FtpReply(code, client.getReplyStrings());
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Downloads path from byte offset. Closing the stream finishes the transfer and clears busy.
	 */
	public InputStream openInputStream(String path, long offset) {
		try {
			client.setRestartOffset(offset > 0 ? offset : 0);
			InputStream in = client.retrieveFileStream(path);
			if (in == null) {
				throw failure();
			}
			transferOpen = true;
			return new FilterInputStream(in) {
				private boolean closed;

				@Override
				public void close() throws IOException {
					if (closed) {
						return;
					}
					closed = true;
					try {
						super.close();
					} finally {
						finishTransfer();
					}
				}
			};
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Uploads to path, replacing it. Closing the stream finishes the transfer and clears busy. */
	public OutputStream openOutputStream(String path) {
		try {
			OutputStream out = client.storeFileStream(path);
			if (out == null) {
				throw failure();
			}
			transferOpen = true;
			return new FilterOutputStream(out) {
				private boolean closed;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					if (closed) {
						return;
					}
					closed = true;
					try {
						super.close();
					} finally {
						if (!finishTransfer()) {
							throw failure();
						}
					}
				}
			};
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Aborts a transfer in progress; does nothing when none is open. */
	public void abort() {
		if (!transferOpen) {
			return;
		}
		try {
			client.abort();
		} catch (IOException ignored) {
		}
		transferOpen = false;
	}

	/** Closes the connection, first saying QUIT when sendQuit is set. */
	public void disconnect(boolean sendQuit) {
		if (client == null) {
			return;
		}
		try {
			if (sendQuit && client.isConnected()) {
				client.setSoTimeout(connector.closeTimeout * 1000);
				client.logout();
			}
		} catch (IOException ignored) {
		} finally {
			authenticated = false;
			try {
				client.disconnect();
			} catch (IOException ignored) {
			}
		}
	}

	/** Quits and closes; never throws. */
	public void close() {
		disconnect(true);
	}

	private boolean finishTransfer() throws IOException {
		transferOpen = false;
		busy = false;
		boolean ok = client.completePendingCommand();
		touch();
		return ok;
	}

	private void applyType() {
		try {
			// TYPE_AUTO sends no TYPE command, so each transfer keeps the type already set (ASCII
			// by default in Commons Net and in FTP). The library's auto type instead chooses
			// textual or binary per file from its extension.
			if (type == TYPE_BINARY) {
				client.setFileType(FTP.BINARY_FILE_TYPE);
			} else if (type == TYPE_TEXTUAL) {
				client.setFileType(FTP.ASCII_FILE_TYPE);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private void applyMode() {
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	private void check(boolean ok) throws FtpException {
		if (!ok) {
			throw failure();
		}
		touch();
	}

	private FtpException failure() {
		return new FtpException(client.getReplyCode(), client.getReplyString() != null ? client.getReplyString().trim() : "");
	}

	private void touch() {
		lastUsed = System.currentTimeMillis();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
