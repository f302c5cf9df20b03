package com.android.mixplorer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.android.mixplorer.AppHost.find;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mixplorer.AppHost;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.MenuType;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The network storage clients, each against a server on this machine's loopback address. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

	private ActivityController<BrowseActivity> app;
	private BrowseActivity activity;
	private BrowseController browse;
	private int port;

	@Before
	public void start() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		app = AppHost.start(null);
		activity = app.get();
		browse = activity.getBrowseController();
	}

	@After
	public void close() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		app.pause().stop().destroy();
	}

	/** Taps the row with this title in the list of the dialog on top. */
	private static void pick(String title) throws Exception {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -1, ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((ListItem) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(null, i, i);
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError(title);
	}

	private static EditText field(int id) {
		return (EditText) ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** Drawer's servers button, add, the type, then the dialog filled in and saved. */
	private RemoteEntry addServer(String type, String address, String user, String password) throws Exception {
		activity.findViewById(R.id.button_servers).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		pick(type);
		assertEquals(type.toLowerCase() + "://", field(R.id.network_server).getText().toString());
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
		assertEquals("/Pub", entry.getRemotePath());
		browse.onItemAction(drawerRow(uri));
		assertEquals(uri, field(R.id.network_server).getText().toString());
		field(R.id.network_username).setText("v");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals("v", AppImpl.settings.getEntry(uri, MenuType.BOOKMARK).getUser());
		browse.onItemAction(drawerRow(uri));
		ShadowDialog.getLatestDialog().findViewById(R.id.network_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHost.idle();
		assertNull(AppImpl.settings.getEntry(uri, MenuType.BOOKMARK));
	}
}
