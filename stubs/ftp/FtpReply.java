// Stand-in for the unserved ftp client library: the server's reply to a command, built from the
// reply code and lines of Apache Commons Net.
package ftp;

public class FtpReply {
	private final int code;
	private final String[] lines;

	FtpReply(int code, String[] lines) {
		this.code = code;
		this.lines = lines != null ? lines : new String[0];
	}

	public int getCode() {
		return code;
	}

	/** 2xx replies are successes. */
	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}

	/** The reply text without the leading code, lines joined by newlines. */
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line.length() >= 4 && line.startsWith(String.valueOf(code)) ? line.substring(4) : line);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return code + " " + getMessage();
	}
}
