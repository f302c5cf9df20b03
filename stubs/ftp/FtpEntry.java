// Stand-in for the unserved ftp client library: one entry of a directory listing, read from an
// Apache Commons Net FTPFile.
package ftp;

import org.apache.commons.net.ftp.FTPFile;

public class FtpEntry {
	private final String name;
	private final boolean folder;
	private final long modified;
	private final long length;

	FtpEntry(FTPFile file) {
		name = file.getName();
		folder = file.isDirectory();
		modified = file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0;
		length = file.getSize();
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return folder;
	}

	/** Milliseconds since the epoch, 0 when the server gave no date. */
	public long getModifiedTime() {
		return modified;
	}

	public long getLength() {
		return length;
	}
}
