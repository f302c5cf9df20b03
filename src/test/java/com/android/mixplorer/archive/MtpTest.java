/*
 * Runs the app's MTP client end to end against a shadowed MtpDevice whose one storage is the
 * folder "phone" on external storage, so each device call lands on real files the test can read
 * back. FolderDevice hands out handles lazily in a static list that all its calls share, so
 * start() must reset that list and set root before the app runs. The test adds an MTP server
 * through the drawer dialogs, then browses, downloads, uploads twice to reach the overwrite
 * prompt, tries a new folder and deletes, checking each result on disk or in a toast.
 */
package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.names;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static com.android.mixplorer.AppHost.await;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The MTP client, on a phone attached over USB that the stand-in below plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MtpTest.FolderDevice.class)
public class MtpTest {

	/**
	 * Stand-in for an MTP device (android.mtp.MtpDevice talks to it through native code): one
	 * storage whose objects are the files and folders under root, handles given out as they are met.
	 */
	@Implements(MtpDevice.class)
	public static class FolderDevice {
		/**
		 * The only storage id the shadow reports; every object claims it whatever its handle.
		 */
		static final int STORAGE = 0x10001;
		/**
		 * Static because Robolectric builds shadow instances itself; start() sets it before the
		 * app runs.
		 */
		static File root;
		/**
		 * Handle n is the file at index n-1; entries are never removed, so a handle keeps its file
		 * even after deleteObject removes it from disk.
		 */
		static final List<File> objects = new ArrayList<File>();

		/**
		 * Registers file on first sight and returns its 1-based handle, which leaves 0 free to
		 * mean the root as a parent; e.g. the first two files listed get 1 and 2, and asking for
		 * the first again gives 1 again, since lookup goes by File.equals.
		 */
		static int handle(File file) {
			if (!objects.contains(file)) {
				objects.add(file);
			}
			return objects.indexOf(file) + 1;
		}

		@Implementation
		protected boolean open(UsbDeviceConnection connection) {
			return true;
		}

		@Implementation
		protected void close() {
		}

		@Implementation
		protected int[] getStorageIds() {
			return new int[] { STORAGE };
		}

		@Implementation
		protected long getStorageId(int handle) {
			return STORAGE;
		}

		/** The objects in the parent folder, 0xFFFFFFFF for the storage's root. */
		@Implementation
		protected int[] getObjectHandles(int storageId, int format, int parent) {
			// Any parent other than the root must be a handle already given out, since it is
			// looked up by index.
			File[] files = (parent == 0xFFFFFFFF ? root : objects.get(parent - 1)).listFiles();
			// Children get handles only as they are listed, so a folder's contents are numbered
			// the first time the client opens it.
			return Arrays.stream(files).mapToInt(FolderDevice::handle).toArray();
		}

		@Implementation
		protected MtpObjectInfo getObjectInfo(int handle) {
			File file = objects.get(handle - 1);
			// Folders report the association format so the client treats them as directories; a
			// top-level object gets parent 0, a deeper one its folder's handle, registering the
			// folder if needed. The date is divided by 1000 because File.lastModified is in
			// milliseconds and the info takes seconds.
			return new MtpObjectInfo.Builder().setObjectHandle(handle).setName(file.getName()).setStorageId(STORAGE)
					.setFormat(file.isDirectory() ? MtpConstants.FORMAT_ASSOCIATION : MtpConstants.FORMAT_UNDEFINED)
					.setParent(root.equals(file.getParentFile()) ? 0 : handle(file.getParentFile()))
					.setCompressedSize(file.length()).setDateModified(file.lastModified() / 1000).build();
		}

		/** A new object in the parent folder (0 for the root); its data comes by sendObject. */
		@Implementation
		protected MtpObjectInfo sendObjectInfo(MtpObjectInfo info) {
			// Only fixes the target path and its handle; nothing is written until sendObject.
			File file = new File(info.getParent() == 0 ? root : objects.get(info.getParent() - 1), info.getName());
			return new MtpObjectInfo.Builder(info).setObjectHandle(handle(file)).build();
		}

		@Implementation
		protected boolean sendObject(int handle, long size, ParcelFileDescriptor descriptor) throws Exception {
			// Replaces any file already there, which is how the overwrite upload lands, and
			// reports success only when the bytes copied equal the size the client announced.
			return Files.copy(new FileInputStream(descriptor.getFileDescriptor()), objects.get(handle - 1).toPath(),
					StandardCopyOption.REPLACE_EXISTING) == size;
		}

		@Implementation
		protected byte[] getObject(int handle, int size) throws Exception {
			// Reads the whole file; the requested size is not used.
			return Files.readAllBytes(objects.get(handle - 1).toPath());
		}

		/** Deletes the object, a folder with all in it. */
		@Implementation
		protected boolean deleteObject(int handle) throws Exception {
			try (Stream<Path> files = Files.walk(objects.get(handle - 1).toPath())) {
				// Reverse path order visits children before their folder, e.g. sub/up.txt before
				// sub, so each folder is empty when its own delete comes.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
			return true;
		}
	}

	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;
	/** The phone's storage, holding a.txt and the folder sub. */
	private File disk;
	private File local;

	@Before
	public void start() throws Exception {
		disk = new File(Environment.getExternalStorageDirectory(), "phone");
		new File(disk, "sub").mkdirs();
		write(new File(disk, "a.txt"), "hello");
		local = new File(Environment.getExternalStorageDirectory(), "local");
		local.mkdirs();
		write(new File(local, "up.txt"), "sent");
		FolderDevice.root = disk;
		// Cleared because the list is static and would otherwise carry handles from an earlier
		// test.
		FolderDevice.objects.clear();
		UsbDevice phone = Shadow.newInstanceOf(UsbDevice.class);
		// The device is given a name by reflection, since it was made without a constructor.
		ReflectionHelpers.setField(phone, "mName", "/dev/bus/usb/001/002");
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// Attached with permission granted, so the app can open it without a permission prompt.
		Shadows.shadowOf(usb).addOrUpdateUsbDevice(phone, true);
		// Registers block counts for external storage so copies there find free room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
	}

	private void openAndWait(String path, String name) throws Exception {
		browse.openPath(path);
		// Listing is asynchronous, so the looper is idled up to 20 times until name shows.
		for (int i = 0; i < 20 && !names(activity).contains(name); i++) {
			AppHost.idle();
		}
		// On failure the message carries the names listed and the latest toast.
		assertTrue(names(activity) + " " + ShadowToast.getTextOfLatestToast(), names(activity).contains(name));
	}

	/** Drawer's servers button, add, the type MTP, and the dialog saved with the address. */
	private void addServer(String address) throws Exception {
		activity.findViewById(R.id.button_servers).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		ListView types = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			// Picks the type by its title, wherever it sits in the list.
			if ("MTP".equals(String.valueOf(((ListItem) types.getAdapter().getItem(i)).getTitle()))) {
				types.performItemClick(null, i, i);
			}
		}
		AppHost.idle();
		EditText server = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.network_server);
		// Choosing MTP prefills the scheme, which confirms the right type was picked before the
		// address is typed.
		assertEquals("mtp://", server.getText().toString());
		server.setText(address);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	@Test
	public void mtpBrowsesDownloadsUploadsOverwritingThroughTheConflictDialogDeletesAndTellsMkdirIsNotSupported() throws Exception {
		addServer("mtp://phone");
		openAndWait("mtp://phone", "a.txt");
		assertTrue(names(activity).contains("sub"));
		browse.executeOperationOnSet(items(activity, "a.txt"), local.getPath(), false);
		await(new File(local, "a.txt"), true);
		assertEquals("hello", read(new File(local, "a.txt")));
		openAndWait(local.getPath(), "up.txt");
		browse.executeOperationOnSet(items(activity, "up.txt"), "mtp://phone/sub", false);
		await(new File(disk, "sub/up.txt"), true);
		assertEquals("sent", read(new File(disk, "sub/up.txt")));
		// Changes the local file so the second upload must replace the copy already in sub.
		write(new File(local, "up.txt"), "again");
		browse.executeOperationOnSet(items(activity, "up.txt"), "mtp://phone/sub", false);
		// The upload meets the existing up.txt and asks; the looper is idled until the conflict
		// dialog's overwrite button exists.
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog().findViewById(R.id.overwrite) == null; i++) {
			AppHost.idle();
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.overwrite).performClick();
		for (int i = 0; i < 40 && !"again".equals(read(new File(disk, "sub/up.txt"))); i++) {
			AppHost.idle();
		}
		assertEquals("again", read(new File(disk, "sub/up.txt")));
		openAndWait("mtp://phone/sub", "up.txt");
		// Exactly one entry shows the overwrite replaced the file instead of adding a second one.
		assertEquals(1, names(activity).size());
		// Making a folder over MTP must end in a not-supported toast with nothing created on disk.
		AppHost.add(browse, R.string.dir_sign);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_text)).setText("new");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
		assertTrue(ShadowToast.showedToast(StringResources.getPlainString(R.string.not_supported)));
		assertFalse(new File(disk, "sub/new").exists());
		openAndWait("mtp://phone", "a.txt");
		// A file and a non-empty folder deleted in one go; deleteObject takes sub's up.txt along
		// with it.
		browse.delete(items(activity, "a.txt", "sub"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		await(new File(disk, "sub"), false);
		await(new File(disk, "a.txt"), false);
		// The summary toast may come after the files are gone, so it is awaited on its own.
		for (int i = 0; i < 20 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Deleted"); i++) {
			AppHost.idle();
		}
		assertEquals("Deleted 1 folder, 1 file", ShadowToast.getTextOfLatestToast());
	}
}
