// Stand-in for the unserved ftp client library: a refused command, carrying the server's reply.
package ftp;

import java.io.IOException;

public class FtpException extends IOException {
	private final int code;

	public FtpException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
