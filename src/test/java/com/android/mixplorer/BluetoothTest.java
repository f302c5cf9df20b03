/*
 * Runs the app's OBEX paths end to end against ObexDevice, which serves a temporary folder through
 * loopback sockets. Two shadows reroute Bluetooth: RfcommDevice turns a service UUID into the port
 * ObexDevice reports, and RfcommSocket opens a loopback socket to that port and hands its streams
 * to the app. pair sets up one enabled adapter with one bonded device before each test, and unpair
 * closes ObexDevice afterwards. One test sends two files through BluetoothActivity and checks
 * their bytes and the summary notification. The other adds the device as a server, then browses,
 * downloads, uploads, makes a folder, resumes a read and deletes.
 */
package com.android.mixplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.write;
import static org.robolectric.Shadows.shadowOf;
import static com.android.mixplorer.AppHost.await;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mixplorer.activities.BluetoothActivity;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.ProtocolHandler;
import com.intel.bluetooth.obex.ObexDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sending and browsing over OBEX with a bonded device, the stand-in ObexDevice on a folder; its
 * RFCOMM sockets reach it through the shadows below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothTest.RfcommDevice.class, BluetoothTest.RfcommSocket.class})
public class BluetoothTest {

	// The field is static because Robolectric builds the shadows, and they hold no reference to
	// the test instance. pair replaces it before every test.
	static ObexDevice device;
	private File home;
	private File phone;

	/** A socket for a service connects to the port where the stand-in device offers it. */
	@Implements(BluetoothDevice.class)
	public static class RfcommDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID service) {
			// Returns a fresh socket whose shadow gets the device's port. A negative port marks a
			// service the device does not offer, and connect turns that into an IOException.
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			((RfcommSocket) Shadow.extract(socket)).port = device.port(service);
			return socket;
		}
	}

	@Implements(BluetoothSocket.class)
	public static class RfcommSocket extends ShadowBluetoothSocket {
		int port;
		private Socket link;
		private InputStream in;
		private OutputStream out;

		@Implementation
		protected void connect() throws IOException {
			if (port < 0) {
				throw new IOException("service not offered");
			}
			// Both streams are taken once here, so before connect the two getters return null.
			link = new Socket(InetAddress.getLoopbackAddress(), port);
			in = link.getInputStream();
			out = link.getOutputStream();
		}

		@Implementation
		protected InputStream getInputStream() {
			return in;
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return out;
		}

		@Implementation
		protected void close() throws IOException {
			// Closing the TCP socket also closes both of its streams.
			link.close();
		}
	}

	/** The phone is bonded, offers object transfer, and the app may connect to it. */
	@Before
	public void pair() throws Exception {
		home = Environment.getExternalStorageDirectory();
		// Each test gets a new temporary folder as the phone's storage, so files from one test
		// never appear in another.
		phone = Files.createTempDirectory("phone").toFile();
		// A new ObexDevice is made per test and published in the static field the shadows read.
		device = new ObexDevice(phone);
		// The permission is granted so the app's Bluetooth calls pass the runtime permission
		// check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(bonded).setName("Phone");
		// Major class PHONE, service OBJECT_TRANSFER.
		shadowOf(bonded).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, 0x100200)));
		// This is the only bonded device, so the send screen's device list has exactly one row.
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
	}

	@After
	public void unpair() throws Exception {
		device.close();
	}

	@Test
	public void sendPutsEachFileOnTheDevice() throws Exception {
		File text = new File(home, "a.txt");
		write(text, "hello");
		byte[] bytes = new byte[50000];
		// The generator is seeded, so every run sends identical content and a failure can be
		// repeated.
		new Random(1).nextBytes(bytes);
		File data = new File(home, "b.bin");
		Files.write(data.toPath(), bytes);
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				new ArrayList<Uri>(Arrays.asList(Uri.fromFile(text), Uri.fromFile(data))));
		BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class, send).setup().get();
		AppHost.idle();
		ListView devices = (ListView) screen.findViewById(R.id.list);
		assertEquals(1, devices.getCount());
		// Tapping the single row starts sending both shared files to that device.
		devices.performItemClick(null, 0, 0);
		File got = new File(phone, "b.bin");
		// Polls until the larger file has all of its bytes, for at most 40 idle rounds or about 20
		// s. The file's length grows while the transfer writes.
		for (int i = 0; i < 40 && got.length() < bytes.length; i++) {
			AppHost.idle();
		}
		assertEquals("hello", AppHost.read(new File(phone, "a.txt")));
		assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
		NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification must be the final summary: 2 done and 0 failed, built from the
		// same string resources the app uses.
		Notification result = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(screen.getString(R.string.done) + ": 2, " + screen.getString(R.string.failed) + ": 0",
				result.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void browseListsDownloadsUploadsMakesAndDeletes() throws Exception {
		write(new File(home, "a.txt"), "hello");
		// The storage has room, as on a device (Robolectric's StatFs reports none by default).
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		new File(phone, "Docs").mkdirs();
		write(new File(phone, "note.txt"), "remote note");
		write(new File(phone, "old.txt"), "bye");
		ActivityController<BrowseActivity> app = AppHost.start(null);
		BrowseActivity activity = app.get();
		BrowseController browse = activity.getBrowseController();
		// The device is added as a server, its address typed in the add-server dialog.
		BrowseController.addCloud(browse, null, ProtocolHandler.BLUETOOTH, null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.network_server)).setText("btgoep://001122AABBCC");
		ok();
		// This local variable hides the static device field for the rest of the test. Listing
		// paths use the lower-case form with a trailing slash, unlike the text typed above.
		String device = "btgoep://001122aabbcc/";
		browse.openPath(device);
		AppHost.idle();
		// The listing must hold exactly the three entries made in the phone folder, in this order.
		assertEquals(Arrays.asList("Docs", "note.txt", "old.txt"), AppHost.names(activity));

		// Download: copied from the device into the home folder.
		browse.copy(items(activity, "note.txt"), false);
		paste(browse, home.getPath());
		// The copy runs on the app's threads, so the test polls for the file instead of checking
		// at once.
		await(new File(home, "note.txt"), true);
		assertEquals("remote note", AppHost.read(new File(home, "note.txt")));

		// Upload: copied from home into the device's Docs folder.
		browse.copy(items(activity, "a.txt"), false);
		// Adding Docs to the device root gives a folder on the phone, so this copy goes from local
		// storage to the device.
		paste(browse, device + "Docs");
		await(new File(phone, "Docs/a.txt"), true);
		assertEquals("hello", AppHost.read(new File(phone, "Docs/a.txt")));

		// A new folder, then a listing over the new connection it leaves.
		AppHost.add(browse, R.string.dir_sign);
		// The input field is searched for through the dialog's whole view tree, by both id and
		// type.
		AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.input_text, EditText.class).setText("Fresh");
		ok();
		// This is checked without await; the idle inside ok() is enough for the folder to appear.
		assertTrue(new File(phone, "Docs/Fresh").isDirectory());
		// Fresh was made inside Docs, the folder open after the upload, so the root still lists
		// the same three entries.
		browse.openPath(device);
		AppHost.idle();
		assertEquals(Arrays.asList("Docs", "note.txt", "old.txt"), AppHost.names(activity));

		// A resumed download reads on from its offset.
		FileItem note = items(activity, "note.txt").iterator().next();
		// Offset 7 skips "remote " (seven characters) of "remote note", leaving "note".
		InputStream rest = FileSystemRegistry.getFileSystem(note.getPath(), true).openStream(note, 7);
		assertEquals("note", new String(rest.readAllBytes(), "UTF-8"));
		rest.close();

		browse.delete(items(activity, "old.txt"));
		// Confirms the delete prompt.
		ok();
		await(new File(phone, "old.txt"), false);
		assertFalse(new File(phone, "old.txt").exists());
		app.pause().stop().destroy();
	}

	/** Opens path and pastes the waiting task there from the task list. */
	private static void paste(BrowseController browse, String path) throws Exception {
		browse.openPath(path);
		AppHost.idle();
		// Index 0 assumes one waiting task. Its session id opens that task against the list now
		// showing, which is the path just opened.
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok();
	}

	private static void ok() throws Exception {
		// This always clicks the newest dialog, so each step must open its dialog right before
		// ok() is called.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}
}
