/*
 * Runs each network client of the file browser end to end against a real server that the test
 * starts on the loopback address. The servers are Apache FtpServer for FTP, FTPS and FTPES, Apache
 * MINA SSHD for SFTP and commands, embedded Tomcat's WebdavServlet for WebDAV with and without
 * TLS, and a Samba smbd process for SMB. start picks a free port and fills the server's disk and a
 * local folder before launching the browse screen. Each test starts only the servers it needs, and
 * close stops whichever were started. Bookmarks are made through the add-server dialog a user
 * sees; runJobs then drives listing, transfers, rename, new folder, copy, move and delete,
 * checking each result on the server's disk.
 */
package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static com.android.mixplorer.AppHost.find;
import static com.android.mixplorer.AppHost.items;
import static com.android.mixplorer.AppHost.names;
import static com.android.mixplorer.AppHost.read;
import static com.android.mixplorer.AppHost.write;
import static com.android.mixplorer.AppHost.await;

import android.app.Dialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.MenuType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The network storage clients, each against a server on this machine's loopback address. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;
	/**
	 * Found free in start and shared by whichever server the test starts.
	 */
	private int port;
	/** The server's disk, holding a.txt and the folder sub with in.txt. */
	private File disk;
	/**
	 * The device-side folder: it holds up.txt to send and receives downloads, and it also keeps
	 * the keystore, the SSH host key and Tomcat's base folder.
	 */
	private File local;
	private FtpServer ftp;
	/** The FTP server's files, its own native ones when null. */
	private FileSystemFactory ftpFiles;
	private SshServer sshd;
	private Tomcat dav;
	/**
	 * Started by startSmb; close destroys it and deletes smbDir.
	 */
	private Process smbd;
	private File smbDir;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read and released again so a server
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// Both folders live on Robolectric's external storage, so the browser reaches local
		// directly and the servers serve disk.
		disk = new File(Environment.getExternalStorageDirectory(), "server");
		new File(disk, "sub").mkdirs();
		write(new File(disk, "a.txt"), "hello");
		write(new File(disk, "sub/in.txt"), "below");
		local = new File(Environment.getExternalStorageDirectory(), "local");
		local.mkdirs();
		write(new File(local, "up.txt"), "sent");
		// The storage has room, as on a device (Robolectric's StatFs reports none by default).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() throws Exception {
		AppHost.close(app);
		if (ftp != null) {
			ftp.stop();
		}
		if (sshd != null) {
			sshd.stop(true);
		}
		if (smbd != null) {
			// smbd is waited for before its folder is removed, so it no longer writes logs or
			// sockets there.
			smbd.destroy();
			smbd.waitFor();
			try (Stream<Path> files = Files.walk(smbDir.toPath())) {
				// Reverse order puts every path before its parent, so files and subfolders are
				// gone before their folder is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		if (dav != null) {
			dav.stop();
			dav.destroy();
		}
	}

	private void startFtp() throws Exception {
		startFtp(new ListenerFactory());
	}

	/** A self-signed server key made by the JDK's keytool, store and key password "secret". */
	private File keyStore() throws Exception {
		File store = new File(local, "server.jks");
		// keytool comes from the JDK running the tests. The CN is the loopback address the clients
		// connect to, and any exit code but 0 fails the test.
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-validity", "2", "-keystore", store.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor());
		return store;
	}

	/** FTP over TLS, implicit (FTPS) or after AUTH TLS (FTPES). */
	private void startFtps(boolean implicit) throws Exception {
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keyStore());
		ssl.setKeystorePassword("secret");
		ListenerFactory listener = new ListenerFactory();
		listener.setSslConfiguration(ssl.createSslConfiguration());
		// true starts TLS as soon as the client connects; false waits for the client's AUTH TLS on
		// the plain connection.
		listener.setImplicitSsl(implicit);
		startFtp(listener);
	}

	private void startFtp(ListenerFactory listener) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		// Only the refused-upload test sets ftpFiles; otherwise the factory's native files are
		// used.
		if (ftpFiles != null) {
			factory.setFileSystem(ftpFiles);
		}
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		// The home is disk, so the server's root is that folder.
		user.setHomeDirectory(disk.getPath());
		// WritePermission lets u upload, rename, make folders and delete.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
	}

	private static void ok() throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
	}

	/** Main menu Execute in the page's folder: the command goes to the server; its answer is told. */
	private String execute(String command) throws Exception {
		browse.execute(browse.getCurrentList());
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.enter_command, EditText.class).setText(command);
		// Cleared first so the loop waits for the answer's toast and not for an earlier one.
		ShadowToast.reset();
		ok();
		// Up to 20 idle rounds for the server's reply to arrive.
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
			AppHost.idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Signs in, lists, downloads a.txt, taps into sub, downloads in.txt and uploads up.txt there,
	 * renames, makes a folder, copies and moves into it on the server, and deletes, each checked on
	 * the server's disk; the page at uri lists the server's root.
	 */
	private void runJobs(String uri) throws Exception {
		browse.openPath(uri);
		for (int i = 0; i < 20 && names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
		// The failure message carries the listed names and the last toast, such as a sign-in
		// error.
		assertTrue(names(activity) + " " + ShadowToast.getTextOfLatestToast(), names(activity).containsAll(java.util.Arrays.asList("a.txt", "sub")));
		// false copies; the true passed for sub further down moves and leaves nothing at the
		// source. await is called with true for files that should appear and false for those that
		// should vanish.
		browse.executeOperationOnSet(items(activity, "a.txt"), local.getPath(), false);
		await(new File(local, "a.txt"), true);
		assertEquals("hello", read(new File(local, "a.txt")));
		// A tap on sub opens it: its file downloads, and up.txt uploads into the folder the tap opened.
		AppHost.tap(activity, names(activity).indexOf("sub"));
		for (int i = 0; i < 20 && !names(activity).contains("in.txt"); i++) {
			AppHost.idle();
		}
		browse.executeOperationOnSet(items(activity, "in.txt"), local.getPath(), false);
		assertEquals("below", read(await(new File(local, "in.txt"), true)));
		// The path is read from the page open after the tap, so the upload goes to the folder
		// exactly as the client names it.
		String sub = ((FileListAdapter) activity.getCurrentPage().getAdapter()).getPath();
		// The upload starts from the local folder's page, the way a user sends a file to a server.
		browse.openPath(local.getPath());
		AppHost.idle();
		browse.executeOperationOnSet(items(activity, "up.txt"), sub, false);
		await(new File(disk, "sub/up.txt"), true);
		assertEquals("sent", read(new File(disk, "sub/up.txt")));
		browse.openPath(uri);
		AppHost.idle();
		browse.rename(items(activity, "a.txt"));
		// The typed name has no extension and contains a space, yet the server's file becomes "b
		// c.txt": the extension is kept and the space survives each protocol.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.enter_name, EditText.class).setText("b c");
		ok();
		await(new File(disk, "b c.txt"), true);
		// A folder named new, made through the add menu's folder entry.
		AppHost.add(browse, R.string.dir_sign);
		field(R.id.input_text).setText("new");
		ok();
		await(new File(disk, "new"), true);
		// Refreshes so the renamed file and the new folder are listed before items are picked.
		browse.refresh(null);
		AppHost.idle();
		browse.executeOperationOnSet(items(activity, "b c.txt"), uri + "/new", false);
		await(new File(disk, "new/b c.txt"), true);
		assertEquals("hello", read(new File(disk, "new/b c.txt")));
		// Moving sub, which holds in.txt and up.txt, checks that a folder moves with its contents
		// and leaves no sub behind.
		browse.executeOperationOnSet(items(activity, "sub"), uri + "/new", true);
		await(new File(disk, "new/sub/up.txt"), true);
		await(new File(disk, "sub"), false);
		browse.refresh(null);
		AppHost.idle();
		// new is not empty, so the client must remove what it holds before the folder itself.
		browse.delete(items(activity, "b c.txt", "new"));
		ok();
		await(new File(disk, "new"), false);
		assertFalse(new File(disk, "b c.txt").exists());
	}

	/** Taps the row with this title in the list of the dialog on top. */
	private static void pick(String title) throws Exception {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// String.valueOf lets a title of any CharSequence type be compared with equals.
			if (title.equals(String.valueOf(((ListItem) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(null, i, i);
				AppHost.idle();
				return;
			}
		}
		// Reached only when no row has the title.
		throw new AssertionError(title);
	}

	private static EditText field(int id) {
		return (EditText) ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** Drawer's servers button, add, then the type: the server dialog, its address the type's scheme. */
	private Dialog newServer(String type) throws Exception {
		activity.findViewById(R.id.button_servers).performClick();
		TextView add = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ok);
		// The servers dialog's OK button reads ADD; the check makes sure the add action is what
		// gets clicked.
		assertTrue(add.isShown() && "ADD".equals(add.getText().toString()));
		add.performClick();
		pick(type);
		assertEquals(type.toLowerCase() + "://", field(R.id.network_server).getText().toString());
		return ShadowDialog.getLatestDialog();
	}

	/** A new server of the type, the dialog filled in and saved. */
	private RemoteEntry addServer(String type, String address, String user, String password) throws Exception {
		newServer(type);
		field(R.id.network_server).setText(address);
		field(R.id.network_username).setText(user);
		field(R.id.network_password).setText(password);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
		return AppImpl.settings.getEntry(address.substring(0, address.indexOf('/', 8)), MenuType.BOOKMARK);
	}

	/** The drawer row of the bookmark at this address. */
	private ListItem drawerRow(String uri) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// A drawer row's extra 0 holds the address it was made for.
			if (uri.equals(((ListItem) drawer.getAdapter().getItem(i)).getExtra(0))) {
				return (ListItem) drawer.getAdapter().getItem(i);
			}
		}
		throw new AssertionError(uri);
	}

	@Test
	public void serverIsAddedEditedAndRemovedThroughTheDialog() throws Exception {
		String uri = "ftp://127.0.0.1:" + port;
		RemoteEntry entry = addServer("FTP", uri + "/Pub", "u", "p");
		assertEquals("u", entry.getUser());
		assertEquals("p", entry.getPassword());
		// The path after the port is kept as the bookmark's remote path.
		assertEquals("/Pub", entry.getRemotePath());
		browse.onItemAction(drawerRow(uri));
		// The edit dialog shows the address without that path.
		assertEquals(uri, field(R.id.network_server).getText().toString());
		field(R.id.network_username).setText("v");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// OK on the edit dialog saves the new user under the same address.
		assertEquals("v", AppImpl.settings.getEntry(uri, MenuType.BOOKMARK).getUser());
		browse.onItemAction(drawerRow(uri));
		// Remove asks for a confirmation, whose OK takes the bookmark out.
		ShadowDialog.getLatestDialog().findViewById(R.id.network_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
		assertNull(AppImpl.settings.getEntry(uri, MenuType.BOOKMARK));
	}

	@Test
	public void ftpBrowsesDownloadsUploadsRenamesAndDeletes() throws Exception {
		startFtp();
		addServer("FTP", "ftp://127.0.0.1:" + port + "/", "u", "p");
		runJobs("ftp://127.0.0.1:" + port);
		// The FTP client sends the command as typed, and FtpServer's SYST reply names UNIX.
		String reply = execute("SYST");
		assertTrue(reply, reply.contains("UNIX"));
	}

	@Test
	public void ftpsBrowsesDownloadsUploadsRenamesAndDeletes() throws Exception {
		startFtps(true);
		addServer("FTPS", "ftps://127.0.0.1:" + port + "/", "u", "p");
		runJobs("ftps://127.0.0.1:" + port);
	}

	@Test
	public void ftpesBrowsesDownloadsUploadsRenamesAndDeletes() throws Exception {
		startFtps(false);
		addServer("FTPES", "ftpes://127.0.0.1:" + port + "/", "u", "p");
		runJobs("ftpes://127.0.0.1:" + port);
	}

	@Test
	public void serverOpensAtItsStartFolderAndUploadOntoATakenNameOffersTheConflictDialog() throws Exception {
		startFtp();
		addServer("FTP", "ftp://127.0.0.1:" + port + "/sub", "u", "p");
		// Opening the server's root shows the bookmark's start folder, /sub.
		browse.openPath("ftp://127.0.0.1:" + port);
		AppHost.idle();
		assertEquals("ftp://127.0.0.1:" + port + "/sub", ((FileListAdapter) activity.getCurrentPage().getAdapter()).getPath());
		// A local a.txt with different content is sent to the server's root, where an a.txt
		// already exists.
		write(new File(local, "a.txt"), "newer");
		browse.openPath(local.getPath());
		AppHost.idle();
		browse.executeOperationOnSet(items(activity, "a.txt"), "ftp://127.0.0.1:" + port, false);
		// Up to 40 idle rounds until the conflict dialog with keep both appears.
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog().findViewById(R.id.keep_both) == null; i++) {
			AppHost.idle();
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.keep_both).performClick();
		for (int i = 0; i < 40 && disk.list().length < 3; i++) {
			AppHost.idle();
		}
		// Three entries: the original a.txt, sub, and the kept upload under another name; the
		// original still reads hello.
		assertEquals(3, disk.list().length);
		assertEquals("hello", read(new File(disk, "a.txt")));
	}

	/** The server's files refuse every write, as a full disk does: STOR answers 551 once the data is sent. */
	@Test
	public void uploadRefusedByTheServersFinalReplyIsReported() throws Exception {
		// Every FtpFile the view hands out is wrapped so that createOutputStream returns a stream
		// that fails on its first byte. All other file calls, and every other view call, go to the
		// native file system.
		ftpFiles = user -> {
			FileSystemView view = new NativeFileSystemFactory().createFileSystemView(user);
			return (FileSystemView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FileSystemView.class },
					(proxy, method, args) -> {
						Object result = method.invoke(view, args);
						return !"getFile".equals(method.getName()) ? result : Proxy.newProxyInstance(getClass().getClassLoader(),
								new Class<?>[] { FtpFile.class }, (file, call, values) -> "createOutputStream".equals(call.getName())
										? new OutputStream() {
											@Override
											public void write(int b) throws IOException {
												throw new IOException("disk full");
											}
										} : call.invoke(result, values));
					});
		};
		startFtp();
		addServer("FTP", "ftp://127.0.0.1:" + port + "/", "u", "p");
		browse.openPath(local.getPath());
		AppHost.idle();
		ShadowToast.reset();
		browse.executeOperationOnSet(items(activity, "up.txt"), "ftp://127.0.0.1:" + port, false);
		for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
			AppHost.idle();
		}
		// The toast carries the server's reply code.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("551"));
	}

	/** Adds the server of this type with a wrong password and opens it: the message told, the page empty. */
	private String wrongPassword(String type) throws Exception {
		String uri = type.toLowerCase() + "://127.0.0.1:" + port;
		// Password x is refused by the FTP and SFTP servers set up here, which expect p.
		addServer(type, uri + "/", "u", "x");
		browse.openPath(uri);
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
			AppHost.idle();
		}
		assertTrue(names(activity).isEmpty());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void wrongFtpPasswordIsToldNotCrashed() throws Exception {
		startFtp();
		// A failed FTP sign-in reaches the user as Failed.
		assertEquals("Failed", wrongPassword("FTP"));
	}

	@Test
	public void sftpBrowsesDownloadsUploadsRenamesAndDeletes() throws Exception {
		startSftp();
		addServer("SFTP", "sftp://127.0.0.1:" + port + "/", "u", "p");
		runJobs("sftp://127.0.0.1:" + port);
		assertEquals("sent by ssh", execute("echo sent by ssh"));
	}

	@Test
	public void wrongSftpPasswordIsToldNotCrashed() throws Exception {
		startSftp();
		// A failed SFTP sign-in reaches the user as the network message.
		assertEquals("Check your network connection", wrongPassword("SFTP"));
	}

	@Test
	public void sftpRefusesAServerWhoseHostKeyChanged() throws Exception {
		startSftp();
		String uri = "sftp://127.0.0.1:" + port;
		addServer("SFTP", uri + "/", "u", "p");
		browse.openPath(uri);
		for (int i = 0; i < 20 && names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
		assertTrue(names(activity).contains("a.txt"));
		// The server comes back on the same address with a host key made anew.
		sshd.stop(true);
		// With the key file gone, the provider generates a new key pair when the server starts
		// again.
		assertTrue(new File(local, "host.key").delete());
		startSftp();
		// Gives the restarted server time to start listening.
		Thread.sleep(500);
		// Leaving for the local folder makes the next openPath load the server page afresh.
		browse.openPath(local.getPath());
		AppHost.idle();
		ShadowToast.reset();
		browse.openPath(uri);
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
			AppHost.idle();
		}
		assertTrue(names(activity).isEmpty());
		// The old connection died with the old server, so the client connects again, and the
		// stored host key no longer matches; nothing is listed.
		assertEquals("Check your network connection", ShadowToast.getTextOfLatestToast());
	}

	private void startSftp() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		// The host key is kept in local, so a restart that finds the file presents the same key.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(local, "host.key").toPath()));
		sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// SFTP paths are rooted at disk, so / on the server is the disk folder.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(disk.toPath()));
		// Exec requests run as processes on this machine, which the Execute check relies on.
		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.start();
	}

	@Test
	public void webDavBrowsesDownloadsUploadsRenamesAndDeletes() throws Exception {
		Connector http = new Connector();
		http.setPort(port);
		startDav(http);
		// The server asks for no sign-in, and the bookmark gives none.
		addServer("WEBDAV", "webdav://127.0.0.1:" + port + "/", "", "");
		runJobs("webdav://127.0.0.1:" + port);
	}

	@Test
	public void webDavsAsksToTrustTheServerThenLists() throws Exception {
		Connector https = new Connector();
		https.setPort(port);
		// secure, the https scheme and SSLEnabled make the connector speak TLS with the keystore
		// set below.
		https.setSecure(true);
		https.setScheme("https");
		https.setProperty("SSLEnabled", "true");
		SSLHostConfig host = new SSLHostConfig();
		SSLHostConfigCertificate key = new SSLHostConfigCertificate(host, SSLHostConfigCertificate.Type.RSA);
		key.setCertificateKeystoreFile(keyStore().getPath());
		key.setCertificateKeystorePassword("secret");
		host.addCertificate(key);
		https.addSslHostConfig(host);
		startDav(https);
		String uri = "webdavs://127.0.0.1:" + port;
		addServer("WEBDAVS", uri + "/", "u", "p");
		browse.openPath(uri);
		// Waits for the dialog with the remember option, the client's prompt about the server's
		// self-signed certificate.
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog().findViewById(R.string.remember) == null; i++) {
			AppHost.idle();
		}
		assertTrue("the trust prompt", ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.string.remember) != null);
		// OK accepts the certificate, and opening again then lists the files.
		ok();
		browse.openPath(uri);
		for (int i = 0; i < 20 && names(activity).isEmpty(); i++) {
			AppHost.idle();
		}
		assertTrue(names(activity).toString(), names(activity).contains("a.txt"));
	}

	/** Tomcat's WebdavServlet over disk, writable, on this connector bound to loopback. */
	private void startDav(Connector connector) throws Exception {
		dav = new Tomcat();
		// Tomcat's work files go under local, apart from the served disk.
		dav.setBaseDir(new File(local, "tomcat").getPath());
		dav.setHostname("127.0.0.1");
		connector.setProperty("address", "127.0.0.1");
		dav.setConnector(connector);
		Context context = dav.addContext("", disk.getAbsolutePath());
		Wrapper servlet = Tomcat.addServlet(context, "dav", new WebdavServlet());
		// readonly false lets the servlet accept the writes runJobs makes; listings true turns on
		// folder listings.
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true");
		servlet.setLoadOnStartup(1);
		// Every path goes to the servlet.
		context.addServletMappingDecoded("/*", "dav");
		dav.start();
	}

	/** Debian's smbd (installed by .ci/run) on address:smbPort, SMB1 for jcifs, one guest share of disk. */
	private void startSmb(String address, int smbPort) throws Exception {
		// A short folder: smbd's sockets live in it, and a socket's path has a small limit.
		File dir = smbDir = Files.createTempDirectory("smb").toFile();
		// NT1 keeps SMB1 available. smbd binds only to address on smbPort with NetBIOS off, and an
		// unknown user is mapped to guest.
		StringBuilder conf = new StringBuilder("[global]\nserver min protocol = NT1\nsmb ports = " + smbPort
				+ "\ninterfaces = " + address + "/8\nbind interfaces only = yes\ndisable netbios = yes\nmap to guest = Bad User\n"
				+ "server role = standalone server\nload printers = no\nlog file = " + dir + "/log\n");
		// Each of smbd's working folders is created in dir and named in the config with spaces
		// turned to underscores: lock directory becomes dir/lock_directory.
		for (String name : new String[] { "pid directory", "lock directory", "state directory", "cache directory", "private dir",
				"ncalrpc dir" }) {
			new File(dir, name.replace(' ', '_')).mkdirs();
			conf.append(name).append(" = ").append(dir).append('/').append(name.replace(' ', '_')).append('\n');
		}
		// force user makes file access run as the user running the tests, so smbd can write to
		// disk.
		conf.append("[share]\npath = ").append(disk).append("\nread only = no\nguest ok = yes\nforce user = ")
				.append(System.getProperty("user.name")).append('\n');
		write(new File(dir, "smb.conf"), conf.toString());
		// Output goes to a file in dir instead of the test's console.
		smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", dir + "/smb.conf")
				.redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
		// Up to 50 tries 100 ms apart, about 5 seconds, until the port accepts a connection.
		for (int i = 0; i < 50 && !listening(address, smbPort); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void smbBrowsesDownloadsUploadsRenamesAndDeletes() throws Exception {
		startSmb("127.0.0.1", port);
		addServer("SMB", "smb://127.0.0.1:" + port + "/", "", "");
		// SMB paths begin with the share name, so the page at /share lists disk.
		runJobs("smb://127.0.0.1:" + port + "/share");
	}

	/**
	 * The add-server dialog's local search scans the /24 of the Wi-Fi address, set to a loopback
	 * address where smbd answers on the SMB port (no NetBIOS), and the picked host fills the address.
	 */
	@Test
	public void lanScanFindsTheLocalSambaHostAndFillsItsAddress() throws Exception {
		String host = "127.0.0." + (2 + port % 250);
		// smbd listens on 445, the port the scan probes.
		startSmb(host, 445);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The scan's /24 is taken from this Wi-Fi address.
		Shadows.shadowOf(wifi).setInetAddress(InetAddress.getByName(host));
		Shadows.shadowOf((WifiManager) activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Dialog server = newServer("SMB");
		server.findViewById(R.id.network_search_local).performClick();
		AppHost.idle();
		// Refresh is off while the dialog scans; it is on when the dialog only lists an earlier scan's hosts.
		if (ShadowDialog.getLatestDialog().findViewById(R.id.ok).isEnabled()) {
			ok();
		}
		ListView found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		int row = -1;
		// Up to 60 rounds, each checking every row for the host's smb address as its subtitle.
		for (int i = 0; i < 60 && row < 0; i++) {
			AppHost.idle();
			for (int j = 0; j < found.getAdapter().getCount(); j++) {
				row = ("smb://" + host).equals(((ListItem) found.getAdapter().getItem(j)).getSubtitle()) ? j : row;
			}
		}
		assertTrue("smb://" + host, row >= 0);
		found.performItemClick(null, row, row);
		assertEquals("smb://" + host, ((EditText) server.findViewById(R.id.network_server)).getText().toString());
	}

	private static boolean listening(String address, int smbPort) {
		// A connect that succeeds means smbd is listening; the socket closes at once.
		try (Socket socket = new Socket(address, smbPort)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
