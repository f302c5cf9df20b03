// Stand-in for the Android Bluetooth stack that BlueCove 2.1.0 lacks: a btgoep:// client URL is
// opened as an RFCOMM socket of android.bluetooth to the bonded device and the service it names,
// and BlueCove's own OBEX client session runs over that socket. The URL's parameters (android,
// authenticate, encrypt, master) are left to the Android stack.
package com.intel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.intel.bluetooth.obex.OBEXClientSessionImpl;
import com.intel.bluetooth.obex.OBEXConnectionParams;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

public class BluetoothStackAndroid implements StreamConnection {
	private final InputStream in;
	private final OutputStream out;
	private final Closeable socket;

	/** A connected socket's streams as the stream connection that BlueCove's OBEX sessions read. */
	public BluetoothStackAndroid(InputStream in, OutputStream out, Closeable socket) {
		this.in = in;
		this.out = out;
		this.socket = socket;
	}

	/** url: btgoep://ADDRESS:SERVICE;params, the address in 12 hex digits, the service UUID in 32. */
	public static Connection open(String url) throws IOException {
		String[] parts = url.substring("btgoep://".length()).split("[:;]");
		String address = parts[0].toUpperCase(Locale.US).replaceAll("(..)(?!$)", "$1:");
		UUID service = UUID.fromString(parts[1].replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(service);
		socket.connect();
		return new OBEXClientSessionImpl(new BluetoothStackAndroid(socket.getInputStream(), socket.getOutputStream(), socket),
				new OBEXConnectionParams());
	}

	public InputStream openInputStream() throws IOException {
		return in;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return out;
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		socket.close();
	}
}
