// Stand-in for the unserved ftp client library: receives the control connection's traffic, line
// by line (commands sent, replies received).
package ftp;

public interface FtpListener {
	void sent(String line);

	void received(String line);
}
