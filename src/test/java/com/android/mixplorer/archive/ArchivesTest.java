/*
 * Robolectric tests that drive BrowseActivity through its BrowseController to browse, search,
 * edit, compress and extract archives that the tests build on the shadow external storage. Each
 * test makes its archive with java.util.zip, zip4j or commons-compress, or assembles RAR 4 bytes
 * by hand. It then acts through controller calls and dialog OK clicks, and checks the result by
 * reading the archive or the extracted files back from disk. Archive work finishes only after idle
 * steps, so checks poll AppHost.idle a bounded number of times instead of asserting right after a
 * click. The helper ok clicks whichever dialog is on top, so the order of calls decides which
 * dialog each click answers.
 */
package com.android.mixplorer.archive;

import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.names;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.android.mixplorer.AppHost.await;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.miwidgets.FileListView;
import com.android.miwidgets.MiCombo;
import com.android.mixplorer.AppHost;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.FileOpener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Archives browsed, read, changed, made and extracted from the browse screen, on archives the test makes. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

	/**
	 * Shadow external storage root, set in start; every test archive, source file and extraction
	 * target lives here.
	 */
	private File home;
	/**
	 * Owns the activity's lifecycle and is handed to AppHost.close after each test.
	 */
	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	/**
	 * Opens, copies, deletes, archives and extracts; most calls act on the page that is currently
	 * shown.
	 */
	private BrowseController browse;

	/**
	 * Writes a.zip with top.txt ("top") and docs/x.txt ("inner text"), plus a loose new.txt
	 * ("added") used as the paste and compress source, before the activity starts, so the first
	 * listing shows them; files made later need refresh().
	 */
	@Before
	public void start() throws Exception {
		home = Environment.getExternalStorageDirectory();
		// registerStats takes total, free and available block counts: 1<<20 blocks with half of
		// them free, so the app's space checks find room.
		ShadowStatFs.registerStats(home, 1 << 20, 1 << 19, 1 << 19);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "a.zip")))) {
			zip.putNextEntry(new ZipEntry("top.txt"));
			zip.write("top".getBytes());
			zip.putNextEntry(new ZipEntry("docs/x.txt"));
			zip.write("inner text".getBytes());
		}
		write(new File(home, "new.txt"), "added");
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		AppHost.close(app);
	}

	// ---------------------------------------------------------------- browse and read

	@Test
	public void tapOnAZipBrowsesItsFoldersAndFiles() throws Exception {
		open("a.zip");
		assertEquals(Arrays.asList("docs", "top.txt"), names(activity));
		// Size 3 is the byte length of "top".
		assertEquals(3, items(activity, "top.txt").iterator().next().getSize());
		open("docs");
		assertEquals(Arrays.asList("x.txt"), names(activity));
	}

	@Test
	public void aSearchInsideAZipFindsItsEntries() throws Exception {
		open("a.zip");
		// The hit lies in docs but is listed on its own, and its path keeps the in-archive folder
		// after the archive path.
		browse.searchFiles(home + "/a.zip", "x.t", true, SearchMode.CONTAINS, 0, 0, 0, 0);
		AppHost.idle();
		assertEquals(Arrays.asList("x.txt"), names(activity));
		assertEquals(home + "/a.zip/docs/x.txt", items(activity, "x.txt").iterator().next().getPath());
	}

	@Test
	public void theCharsetMenuRereadsEntryNames() throws Exception {
		// The name is written in ISO-8859-1, and the test expects "café" only after ISO-8859-1 is
		// chosen from the charset menu.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "latin.zip")), StandardCharsets.ISO_8859_1)) {
			zip.putNextEntry(new ZipEntry("caf\u00e9.txt"));
		}
		refresh();
		open("latin.zip");
		AppHost.overflow(activity).performClick();
		AppHost.pick(R.id.menu_charset);
		ListView charsets = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		// Clicks the row whose item equals "ISO-8859-1"; getChildAt counts only visible rows, so
		// the position is offset by the first visible one.
		for (int i = 0; i < charsets.getCount(); i++) {
			if ("ISO-8859-1".equals(charsets.getItemAtPosition(i))) {
				charsets.performItemClick(charsets.getChildAt(i - charsets.getFirstVisiblePosition()), i, i);
			}
		}
		AppHost.idle();
		assertEquals(Arrays.asList("caf\u00e9.txt"), names(activity));
	}

	@Test
	public void aRarBrowsesAndExtracts() throws Exception {
		try (OutputStream out = new FileOutputStream(new File(home, "b.rar"))) {
			// The entry name uses a backslash separator, and the listing is expected to turn it
			// into a docs folder holding r.txt.
			out.write(rar4("docs\\r.txt", "from rar", null));
		}
		refresh();
		open("b.rar");
		assertEquals(Arrays.asList("docs"), names(activity));
		open("docs");
		assertEquals(Arrays.asList("r.txt"), names(activity));
		// 8 is the byte length of "from rar".
		assertEquals(8, items(activity, "r.txt").iterator().next().getSize());
		// Goes back to the storage root, because items() finds b.rar only on the current page.
		browse.openPath(home.getPath());
		AppHost.idle();
		// A null key answers only the confirm dialog; the output goes to a folder named b after
		// the archive.
		extract("b.rar", null);
		assertEquals("from rar", read(await(new File(home, "b/docs/r.txt"), true)));
		// The archive stays readable after an extraction.
		assertEquals("from rar", text(FileSystemRegistry.findFileSystem(home + "/b.rar/docs/r.txt")
				.openStream(FileSystemRegistry.findFileSystem(home + "/b.rar/docs/r.txt").findItem(home + "/b.rar/docs/r.txt"), 0)));
	}

	@Test
	public void aTarGzAndAGzBrowseAndGiveTheirBytes() throws Exception {
		// A tar entry's size must be set before putArchiveEntry, because the tar header records it
		// before the data.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new CompressorStreamFactory()
				.createCompressorOutputStream("gz", new FileOutputStream(new File(home, "c.tar.gz"))))) {
			TarArchiveEntry entry = new TarArchiveEntry("docs/t.txt");
			entry.setSize(4);
			tar.putArchiveEntry(entry);
			tar.write("tar!".getBytes());
			tar.closeArchiveEntry();
		}
		// A bare gzip stream with no tar inside; it is expected to list as one file named after
		// the archive without ".gz".
		try (OutputStream gz = new CompressorStreamFactory().createCompressorOutputStream("gz", new FileOutputStream(new File(home, "d.txt.gz")))) {
			gz.write("gzipped".getBytes());
		}
		refresh();
		open("d.txt.gz");
		assertEquals(Arrays.asList("d.txt"), names(activity));
		// 7 is the byte length of "gzipped".
		assertEquals(7, items(activity, "d.txt").iterator().next().getSize());
		assertEquals("gzipped", text(FileSystemRegistry.findFileSystem(home + "/d.txt.gz/d.txt")
				.openStream(items(activity, "d.txt").iterator().next(), 0)));
		// Goes back to the root so that items() can find c.tar.gz.
		browse.openPath(home.getPath());
		AppHost.idle();
		open("c.tar.gz");
		open("docs");
		assertEquals(Arrays.asList("t.txt"), names(activity));
		assertEquals("tar!", text(FileSystemRegistry.findFileSystem(home + "/c.tar.gz/docs/t.txt")
				.openStream(items(activity, "t.txt").iterator().next(), 0)));
	}

	@Test
	public void openingAnEntryHandsOverItsBytes() throws Exception {
		open("a.zip");
		open("docs");
		FileOpener.openFile(activity, items(activity, "x.txt").iterator().next(), false, false);
		// The chooser appears only after some idle steps, so this polls up to 20 times until the
		// latest dialog is a ListDialog.
		for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof ListDialog); i++) {
			AppHost.idle();
		}
		// The chooser lists the apps for text/plain (the app's own editor among them): the first is taken.
		ListView apps = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		// The started intent holds a file: URI whose file on disk has the entry's bytes, so it is
		// read directly.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("file", view.getData().getScheme());
		assertEquals("inner text", read(new File(view.getData().getPath())));
	}

	// ---------------------------------------------------------------- add and delete

	@Test
	public void pasteIntoAZipAddsAndDeleteRemoves() throws Exception {
		// Queues new.txt as a task. Once the zip is open, showTask with that task's session on the
		// zip's list runs the paste there, and ok confirms it.
		browse.copy(items(activity, "new.txt"), false);
		open("a.zip");
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok();
		// Deleting docs inside the zip has to remove its x.txt as well.
		browse.delete(items(activity, "docs"));
		ok();
		List<String> entries = new ArrayList<String>();
		// The rewrite finishes only after idle steps, so each pass reopens the zip with zip4j. The
		// expected order puts new.txt after top.txt.
		for (int i = 0; i < 40 && !entries.equals(Arrays.asList("top.txt", "new.txt")); i++) {
			AppHost.idle();
			entries.clear();
			for (Object header : new ZipFile(new File(home, "a.zip")).getFileHeaders()) {
				entries.add(((FileHeader) header).getFileName());
			}
		}
		assertEquals(Arrays.asList("top.txt", "new.txt"), entries);
	}

	@Test
	public void pasteIntoATarXzAddsAndDeleteRemovesAFolder() throws Exception {
		// The tar.xz holds an explicit "old/" directory entry and old/o.txt with one byte, so
		// deleting old has to remove two entries.
		File txz = new File(home, "e.tar.xz");
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new CompressorStreamFactory()
				.createCompressorOutputStream("xz", new FileOutputStream(txz)))) {
			tar.putArchiveEntry(new TarArchiveEntry("old/"));
			tar.closeArchiveEntry();
			TarArchiveEntry entry = new TarArchiveEntry("old/o.txt");
			entry.setSize(1);
			tar.putArchiveEntry(entry);
			tar.write('o');
			tar.closeArchiveEntry();
		}
		refresh();
		browse.copy(items(activity, "new.txt"), false);
		open("e.tar.xz");
		browse.showTask(browse.getCurrentList(), browse.getTasks().get(0).sessionId);
		ok();
		// Waits for three entries: old/, old/o.txt and the pasted new.txt. tar() returns an empty
		// list while the file can't be read.
		for (int i = 0; i < 40 && tar(txz, "xz").size() < 3; i++) {
			AppHost.idle();
		}
		// Reloads so that items() sees the archive's listing after the paste.
		refresh();
		browse.delete(items(activity, "old"));
		ok();
		// Waits until only one entry is left once the folder and its child are gone.
		for (int i = 0; i < 40 && tar(txz, "xz").size() > 1; i++) {
			AppHost.idle();
		}
		assertEquals(Arrays.asList("new.txt=added"), tar(txz, "xz"));
	}

	@Test
	public void renameAndNewFolderInsideAZip() throws Exception {
		open("a.zip");
		// The rename field gets "renamed" with no extension, and the test expects renamed.txt, so
		// the old extension is kept.
		browse.rename(items(activity, "top.txt"));
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.enter_name, EditText.class).setText("renamed");
		ok();
		// Chooses the new-folder item; zip4j reports the result as the directory entry "fresh/".
		AppHost.add(browse, R.string.dir_sign);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.input_text, EditText.class).setText("fresh");
		ok();
		ZipFile zip = new ZipFile(new File(home, "a.zip"));
		// Each pass builds a new ZipFile so the headers are read again from the rewritten file.
		for (int i = 0; i < 40 && (zip.getFileHeader("renamed.txt") == null || zip.getFileHeader("fresh/") == null); i++) {
			AppHost.idle();
			zip = new ZipFile(new File(home, "a.zip"));
		}
		assertEquals("top", text(zip.getInputStream(zip.getFileHeader("renamed.txt"))));
		assertNull(zip.getFileHeader("top.txt"));
		assertTrue(zip.getFileHeader("fresh/").isDirectory());
	}

	// ---------------------------------------------------------------- compress

	@Test
	public void aFolderCompressesToAnAesZipAndToATarGz() throws Exception {
		// Pack/sub/p.txt gives a tar three entries: two folders and the file.
		new File(home, "Pack/sub").mkdirs();
		write(new File(home, "Pack/sub/p.txt"), "packed");
		refresh();
		// Type index 0 gives Pack.zip; with a key, the assertions below expect AES encryption.
		compress("Pack", 0, 3, "secret7");
		File zip = await(new File(home, "Pack.zip"), true);
		ZipFile packed = new ZipFile(zip);
		packed.setPassword("secret7");
		// zip4j needs the password set again on every new ZipFile instance.
		for (int i = 0; i < 40 && packed.getFileHeader("Pack/sub/p.txt") == null; i++) {
			AppHost.idle();
			packed = new ZipFile(zip);
			packed.setPassword("secret7");
		}
		FileHeader header = packed.getFileHeader("Pack/sub/p.txt");
		assertTrue(header.isEncrypted());
		assertEquals(Zip4jConstants.ENC_METHOD_AES, header.getEncryptionMethod());
		assertEquals("packed", text(packed.getInputStream(header)));

		refresh();
		// Type index 1 gives Pack.tar.gz with no key.
		compress("Pack", 1, 1, null);
		File tgz = await(new File(home, "Pack.tar.gz"), true);
		for (int i = 0; i < 40 && tar(tgz, "gz").size() < 3; i++) {
			AppHost.idle();
		}
		// Folder entries have no content, so they show as "Pack/=".
		assertEquals(Arrays.asList("Pack/=", "Pack/sub/=", "Pack/sub/p.txt=packed"), tar(tgz, "gz"));
	}

	@Test
	public void aFileCompressesToAGzipStream() throws Exception {
		// Type index 2 on a single file gives new.gz, which drops the ".txt".
		compress("new.txt", 2, 0, null);
		File gz = await(new File(home, "new.gz"), true);
		String text = "";
		for (int i = 0; i < 40 && text.isEmpty(); i++) {
			AppHost.idle();
			// Reading throws while the file is still partly written; the exception is ignored and
			// the loop tries again.
			try {
				text = text(new CompressorStreamFactory().createCompressorInputStream("gz", new FileInputStream(gz)));
			} catch (Exception e) {
			}
		}
		assertEquals("added", text);
	}

	@Test
	public void aSplitBelowTheMinimumIsRefusedWithAMessage() throws Exception {
		// A split length of 10 is below the minimum, so the toast has to name 65536 and no new.zip
		// may appear.
		browse.archive(items(activity, "new.txt"));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.archive_split_length)).setText("10");
		ok();
		for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
			AppHost.idle();
		}
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("65536"));
		assertFalse(new File(home, "new.zip").exists());
	}

	// ---------------------------------------------------------------- extract

	@Test
	public void theSelectionMenuExtractsAZipIntoAFolderOfItsName() throws Exception {
		// A long press on the a.zip row starts selection; the Extract item is then in the overflow
		// menu. row is used as the child index, which holds while the row is among the visible
		// ones.
		FileListView list = activity.getCurrentPage();
		int row = names(activity).indexOf("a.zip");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		AppHost.overflow(activity).performClick();
		AppHost.pick(R.id.menu_extract);
		ok();
		assertEquals("inner text", read(await(new File(home, "a/docs/x.txt"), true)));
		assertEquals("top", read(await(new File(home, "a/top.txt"), true)));
	}

	@Test
	public void aPasswordZipAsksForItsKeyAndExtracts() throws Exception {
		// zip4j writes new.txt into locked.zip with AES-256 under "pass99".
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		params.setPassword("pass99");
		new ZipFile(new File(home, "locked.zip")).addFile(new File(home, "new.txt"), params);
		refresh();
		extract("locked.zip", "pass99");
		assertEquals("added", read(await(new File(home, "locked/new.txt"), true)));
	}

	@Test
	public void aPasswordRarAsksForItsKeyAndExtracts() throws Exception {
		try (OutputStream out = new FileOutputStream(new File(home, "sealed.rar"))) {
			// With a key, rar4 encrypts the data and adds the salt to the header.
			out.write(rar4("s.txt", "sealed rar text", "rarkey1"));
		}
		refresh();
		extract("sealed.rar", "rarkey1");
		assertEquals("sealed rar text", read(await(new File(home, "sealed/s.txt"), true)));
	}

	// ---------------------------------------------------------------- helpers

	private void open(String name) throws Exception {
		// Opens the first item with this name on the current page, then idles so the new listing
		// loads.
		browse.openItem(browse.getCurrentList(), items(activity, name).iterator().next());
		AppHost.idle();
	}

	private void refresh() throws Exception {
		browse.reload(browse.getCurrentList(), null);
		AppHost.idle();
	}

	/** Extract of name into the current folder, answering the key prompt with key when given. */
	private void extract(String name, String key) throws Exception {
		// The first ok confirms the extract dialog. With a key, a second dialog, the key prompt,
		// is on top and gets the key and ok.
		browse.extract(items(activity, name));
		ok();
		if (key != null) {
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.input_text, EditText.class).setText(key);
			ok();
		}
	}

	/** The archive dialog on name: type and compression by their index in the dialog's lists. */
	private void compress(String name, int type, int level, String key) throws Exception {
		browse.archive(items(activity, name));
		Dialog dialog = ShadowDialog.getLatestDialog();
		MiCombo types = (MiCombo) dialog.findViewById(R.id.archive_type);
		// onItemClick with null views selects by position only; both combos must be set before ok.
		types.onItemClick(null, null, type, type);
		((MiCombo) dialog.findViewById(R.id.archive_compr)).onItemClick(null, null, level, level);
		if (key != null) {
			((EditText) dialog.findViewById(R.id.archive_key)).setText(key);
		}
		ok();
	}

	private static void ok() throws Exception {
		// Clicks OK on the latest dialog and idles once, so it answers whatever dialog the
		// previous step left on top.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	/**
	 * Closes the stream it is given and decodes the bytes as UTF-8.
	 */
	private static String text(InputStream in) throws Exception {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	/** The entries of a compressed tar as "name=content"; none while it cannot be read yet. */
	private static List<String> tar(File file, String compression) {
		List<String> entries = new ArrayList<String>();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new CompressorStreamFactory()
				.createCompressorInputStream(compression, new FileInputStream(file)))) {
			for (ArchiveEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.add(entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Any failure, such as a half-written file, drops what was read, so a partial read
			// never looks complete to the polling callers.
			entries.clear();
		}
		return entries;
	}

	/**
	 * A RAR 4 archive holding one stored file: marker, main header, file header, data, end. With a
	 * key the data is AES-128 coded as RAR 3 codes it (salted SHA-1 key, 0x40000 rounds).
	 */
	private static byte[] rar4(String name, String text, String key) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(data);
		byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// CBC without padding needs whole 16-byte blocks, so the data is zero-filled up to the
		// next multiple. For example, "sealed rar text" is 15 bytes and becomes 16. packed.length
		// is then the padded size and data.length the real one.
		byte[] packed = key == null ? data : rar3Cipher(key, salt).doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
		// The fixed fields add up to 32 bytes: 7 header bytes plus 25 file fields. Then come the
		// name and, with a key, the 8-byte salt.
		int size = 32 + nameBytes.length + (key == null ? 0 : 8);
		ByteBuffer file = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// The first two bytes stay zero for block to fill with the header CRC; the flags differ
		// with a key. The sizes written are the packed length and then the real length, followed
		// by the CRC32 of the plain data.
		file.putShort((short) 0).put((byte) 0x74).putShort((short) (key == null ? 0x8000 : 0x8404)).putShort((short) size)
				.putInt(packed.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
				.putInt(0x5A210000).put((byte) 29).put((byte) 0x30).putShort((short) nameBytes.length).putInt(0x20)
				.put(nameBytes);
		if (key != null) {
			// The salt goes after the name and is counted in size.
			file.put(salt);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The marker is written as is, without a CRC fill from block.
		out.writeBytes(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		// The main header is 13 bytes: 7 header bytes and 6 zero bytes. block fills in its CRC.
		out.writeBytes(block(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).put((byte) 0x73)
				.putShort((short) 0).putShort((short) 13).array()));
		out.writeBytes(block(file.array()));
		// The packed data follows the file header directly, and its length matches the packed-size
		// field.
		out.writeBytes(packed);
		// The closing block is 7 bytes, with its CRC filled by block.
		out.writeBytes(block(ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).put((byte) 0x7B)
				.putShort((short) 0x4000).putShort((short) 7).array()));
		return out.toByteArray();
	}

	/** RAR 3's AES-128-CBC: SHA-1 over (key in UTF-16LE, salt, round number) 0x40000 times. */
	private static Cipher rar3Cipher(String key, byte[] salt) throws Exception {
		// Every round hashes the whole key-and-salt buffer again, followed by the round number as
		// 3 little-endian bytes.
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.writeBytes(key.getBytes(StandardCharsets.UTF_16LE));
		raw.writeBytes(salt);
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		byte[] iv = new byte[16];
		for (int i = 0; i < 0x40000; i++) {
			sha.update(raw.toByteArray());
			sha.update(new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16) });
			// 16 times in 0x40000 rounds, a clone is finished so the main digest keeps going. Its
			// last byte fills one IV slot: i=0 sets iv[0], and i=0x3C000 sets iv[15].
			if (i % 0x4000 == 0) {
				iv[i / 0x4000] = ((MessageDigest) sha.clone()).digest()[19];
			}
		}
		// Each 4-byte group of the digest is reversed: key byte 0 takes digest[3], byte 1 takes
		// digest[2], and byte 4 takes digest[7].
		byte[] digest = sha.digest();
		byte[] aesKey = new byte[16];
		for (int i = 0; i < 16; i++) {
			aesKey[i] = digest[i / 4 * 4 + 3 - i % 4];
		}
		// NoPadding works because the caller has already padded the data to whole blocks.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/** A header with its CRC (the low half of the CRC32 of what follows it) in its first two bytes. */
	private static byte[] block(byte[] header) {
		// The CRC skips the first two bytes, which it then fills, low byte first, with the CRC's
		// low 16 bits. The array is changed in place and returned.
		CRC32 crc = new CRC32();
		crc.update(header, 2, header.length - 2);
		header[0] = (byte) crc.getValue();
		header[1] = (byte) (crc.getValue() >> 8);
		return header;
	}
}
