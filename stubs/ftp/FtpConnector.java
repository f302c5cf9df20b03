// Stand-in for the unserved ftp client library: the timeouts (in seconds) that FtpConnection
// applies to its Apache Commons Net client.
package ftp;

public class FtpConnector {
	int connectionTimeout = 60;
	int readTimeout = 10;
	int dataTimeout;
	int closeTimeout = 10;

	public void setConnectionTimeout(int seconds) {
		connectionTimeout = seconds;
	}

	public void setReadTimeout(int seconds) {
		readTimeout = seconds;
	}

	/** 0 waits on data connections without limit. */
	public void setDataTimeout(int seconds) {
		dataTimeout = seconds;
	}

	/** Read timeout used while quitting. */
	public void setCloseTimeout(int seconds) {
		closeTimeout = seconds;
	}
}
