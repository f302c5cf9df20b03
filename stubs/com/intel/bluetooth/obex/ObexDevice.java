// Stand-in for a Bluetooth device, a host this machine lacks, that offers OBEX Object Push
// (0x1105) and OBEX File Transfer (0x1106) on a folder: BlueCove's own OBEX server session answers
// CONNECT, PUT, GET (files and x-obex/folder-listing), SETPATH and DELETE on each connection that
// reaches its loopback port. The RFCOMM socket that carries a connection is the host's:
// port(service) tells where a socket for that service connects, -1 for a service not offered.
package com.intel.bluetooth.obex;

import com.intel.bluetooth.BluetoothStackAndroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;

public class ObexDevice implements Runnable {
	private static final UUID PUSH = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");
	private static final UUID FILE_TRANSFER = UUID.fromString("00001106-0000-1000-8000-00805f9b34fb");
	private final File folder;
	private final ServerSocket server;

	public ObexDevice(File folder) throws IOException {
		this.folder = folder;
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "ObexDevice");
		thread.setDaemon(true);
		thread.start();
	}

	public int port(UUID service) {
		return PUSH.equals(service) || FILE_TRANSFER.equals(service) ? server.getLocalPort() : -1;
	}

	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				new OBEXServerSessionImpl(new BluetoothStackAndroid(socket.getInputStream(), socket.getOutputStream(), socket),
						new Session(), null, new OBEXConnectionParams()).startSessionHandlerThread();
			}
		} catch (IOException closed) {
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/** The requests of one connection, which starts in the device's folder. */
	private class Session extends ServerRequestHandler {
		private File current = folder;

		/**
		 * Every CONNECT is accepted with no check of a Target header, and no Who or Connection Id
		 * header is returned. An OBEX File Transfer server answers a CONNECT that carries its
		 * Target UUID with both.
		 */
		public int onConnect(HeaderSet request, HeaderSet reply) {
			return ResponseCodes.OBEX_HTTP_OK;
		}

		public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
			try {
				String name = (String) request.getHeader(HeaderSet.NAME);
				if (backup && current.equals(folder)) {
					return ResponseCodes.OBEX_HTTP_NOT_FOUND;
				}
				File target = backup ? current.getParentFile() : current;
				if (name == null || name.length() == 0) {
					target = backup ? target : folder;
				} else {
					target = new File(target, name);
				}
				if (!target.isDirectory() && !(create && target.mkdir())) {
					return ResponseCodes.OBEX_HTTP_NOT_FOUND;
				}
				current = target;
				return ResponseCodes.OBEX_HTTP_OK;
			} catch (IOException e) {
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			}
		}

		public int onGet(Operation op) {
			try {
				HeaderSet request = op.getReceivedHeaders();
				String name = (String) request.getHeader(HeaderSet.NAME);
				File file = name == null || name.length() == 0 ? current : new File(current, name);
				OutputStream out;
				if ("x-obex/folder-listing".equals(request.getHeader(HeaderSet.TYPE)) && file.isDirectory()) {
					out = op.openOutputStream();
					out.write(listing(file).getBytes("UTF-8"));
				} else if (file.isFile()) {
					out = op.openOutputStream();
					Files.copy(file.toPath(), out);
				} else {
					return ResponseCodes.OBEX_HTTP_NOT_FOUND;
				}
				out.close();
				return ResponseCodes.OBEX_HTTP_OK;
			} catch (IOException e) {
				return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
			}
		}

		public int onPut(Operation op) {
			try {
				File file = new File(current, (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME));
				InputStream in = op.openInputStream();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
				return ResponseCodes.OBEX_HTTP_OK;
			} catch (IOException e) {
				return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
			}
		}

		public int onDelete(HeaderSet request, HeaderSet reply) {
			try {
				File file = new File(current, (String) request.getHeader(HeaderSet.NAME));
				return file.delete() ? ResponseCodes.OBEX_HTTP_OK : ResponseCodes.OBEX_HTTP_NOT_FOUND;
			} catch (IOException e) {
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			}
		}
	}

	static String listing(File dir) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><folder-listing version=\"1.0\">");
		for (File child : dir.listFiles()) {
			String name = child.getName().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			xml.append(child.isDirectory() ? "<folder" : "<file size=\"" + child.length() + "\"").append(" name=\"")
					.append(name).append("\" modified=\"").append(format.format(new Date(child.lastModified()))).append("\"/>");
		}
		return xml.append("</folder-listing>").toString();
	}
}
