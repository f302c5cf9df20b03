/*
 * Pushes files shared with the app to a nearby Bluetooth device over OBEX. onCreate builds the
 * themed screen, turns Bluetooth on and passes the launching intent to handleIntent, which fills
 * pendingUris with file URIs and starts a device scan on the UI thread; onNewIntent repeats this
 * for later shares. startScan runs a BluetoothSearcher that reports to a ScanListener, and
 * setLoading switches between the spinner, the list and the empty text. transferFiles connects to
 * a chosen device and sends each pending file with an OBEX PUT, updating one progress
 * notification. It ends with a summary notification of the sent and failed counts.
 */
package com.android.mixplorer.activities;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.miwidgets.AnimationState;
import com.android.miwidgets.MiCircleView;
import com.android.miwidgets.MiListView;
import com.android.miwidgets.MiScrollView;
import com.android.miwidgets.MiToggleView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.search.BluetoothSearcher;
import com.android.util.IoUtils;
import com.android.util.MimeUtils;
import com.android.util.UriUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import com.intel.bluetooth.BlueCoveImpl;

public class BluetoothActivity extends BaseActivity {
    MiCircleView loadingView;
    MiListView listView;
    ItemAdapter adapter;
    private TextView emptyView;
    BluetoothSearcher discoverer;
    Thread scanThread;
    private Thread transferThread;
    /**
     * Files for the next transfer. handleIntent replaces this list on every intent, and
     * transferFiles reads it, turning each entry's path into a File, so entries are expected to
     * carry a local file path.
     */
    private List pendingUris;
    // OBEX Object Push service class UUID (0x1105)
    protected static final UUID channel = new UUID(4357L);
    /**
     * Each handler is given this activity; onCreate attaches the click and long-click handlers to
     * the toggle and overflow buttons, and showMenu passes the item handler to the popup.
     */
    private View.OnLongClickListener longClickListener = new LongClickHandler(BluetoothActivity.this);
    private View.OnClickListener clickListener = new ClickHandler(BluetoothActivity.this);
    private AdapterView.OnItemClickListener itemClickListener = new ItemClickHandler(BluetoothActivity.this);

    /**
     * Looks up the row behind a content URI and rebuilds a URI from its "_data" column. A null
     * cursor also gives null, and handleIntent drops such entries rather than sending them.
     */
    private Uri resolveFilePath(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        Uri fileUri = null;
        if (cursor != null) {
            try {
                // An empty cursor or one without a "_data" column leaves the result null.
                int dataIndex = cursor.getColumnIndex("_data");
                if (cursor.moveToFirst() && dataIndex >= 0) {
                    fileUri = UriUtils.rebuildUri(cursor.getString(dataIndex));
                }
            } finally {
                // Closed in finally, so a failing getString does not leak the cursor.
                cursor.close();
            }
        }
        return fileUri;
    }

    /**
     * Turns a share intent into pendingUris: SEND_MULTIPLE reads a URI list and SEND reads one URI
     * from EXTRA_STREAM. Content URIs go through resolveFilePath and other schemes are kept
     * unchanged. Any other action leaves the list empty but still rescans. For example, a share of
     * two content URIs where only one maps to a file leaves one entry.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // A fresh list, so files from an earlier share are not sent again.
        pendingUris = new ArrayList();
        if (android.content.Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streamUris != null) {
                Iterator iterator = streamUris.iterator();
                while (iterator.hasNext()) {
                    Uri uri = (Uri) iterator.next();
                    if ("content".equalsIgnoreCase(uri.getScheme())) {
                        uri = resolveFilePath(uri);
                        if (uri != null) {
                            pendingUris.add(uri);
                        }
                    } else {
                        pendingUris.add(uri);
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri streamUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                if (streamUri != null) {
                    if ("content".equalsIgnoreCase(streamUri.getScheme())) {
                        Uri fileUri = resolveFilePath(streamUri);
                        if (fileUri != null) {
                            pendingUris.add(fileUri);
                        }
                    } else {
                        pendingUris.add(streamUri);
                    }
                }
            }
        }
        // An earlier transfer is interrupted before the new share takes over; after a failed
        // connect, transferFiles checks this flag and stays silent.
        if ((transferThread != null) && (!transferThread.isInterrupted())) {
            transferThread.interrupt();
        }
        // The scan clears and fills the list's views, so it starts on the UI thread.
        runOnUiThread(new StartScanRunnable(this));
    }

    /**
     * Blocks on the OBEX connection and on each PUT, and posts its screen changes through
     * runOnUiThread. A failed or refused connect shows a toast and returns before any notification
     * is posted. After connecting, a failure on one file is counted and the loop goes on, so one
     * bad file does not stop the rest.
     */
    void transferFiles(ListItem device) {
        int success = 0;
        int fail = 0;
        final Point progressPoint = new Point();
        ClientSession session = null;
        try {
            runOnUiThread(new ShowProgressRunnable(this));
            // The connection URL is the device item's subtitle, a colon and the service UUID,
            // followed by the options after the semicolons.
            session = (ClientSession) Connector.open(device.getSubtitle() + ":" + channel + ";authenticate=false;encrypt=false;android=true;master=false");
            // 160 is the OBEX "OK" response code
            if (session.connect(null).getResponseCode() != 160) {
                closeSession(session);
                FileUtils.showToast(Integer.valueOf(R.string.check_connection));
                return;
            }
        } catch (IOException e) {
            closeSession(session);
            // An interrupted thread, for example after a new share or onDestroy, ends without a
            // toast or a log entry.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            FileUtils.showToast(Integer.valueOf(R.string.check_connection));
            Log.e("BluetoothActivity", e.toString());
            return;
        } finally {
            // The progress view is hidden on every exit from the connect step, except when the
            // thread was interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                runOnUiThread(new HideProgressRunnable(this));
            }
        }
        runOnUiThread(new ToggleRunnable(this));
        try {
            // progressPoint.x holds the count to format: first the number of pending files for the
            // title, and later the number sent.
            progressPoint.x = pendingUris.size();
            String title = StringResources.getFormattedString(R.string.copying_x_files, new Object[]{FileUtils.formatCount(progressPoint)}) + " " + device.getTitle();
            Notification notification = new Notification(R.drawable.notification, title, System.currentTimeMillis());
            notification.flags |= 2;
            notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_progress);
            notification.contentView.setTextViewText(R.id.notification_title, title);
            notification.contentView.setProgressBar(R.id.notification_progress, 100, 0, false);
            notification.contentView.setTextViewText(R.id.notification_percent, "0 %");
            notification.contentView.setViewVisibility(R.id.notification_pause, View.GONE);
            notification.contentView.setImageViewBitmap(R.id.notification_stop, ThemeManager.loadBitmap(R.drawable.notification));
            // One notification id is reused for the whole batch, so each update replaces the
            // previous one.
            AppImpl.showNotification(12234556, notification);
            Iterator iterator = pendingUris.iterator();
            while (iterator.hasNext()) {
                Uri uri = (Uri) iterator.next();
                // The URI's path is read as a local file; a missing file makes FileInputStream
                // throw, which counts as a failure.
                File file = new File(uri.getPath());
                String name = file.getName();
                Operation operation = null;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    HeaderSet headers = session.createHeaderSet();
                    // OBEX header ids: 0x01 name, 0x42 type, 0xC3 length
                    headers.setHeader(1, name);
                    headers.setHeader(66, MimeUtils.getMimeTypeFromExtension(FileUtils.getExtension(name)));
                    headers.setHeader(195, Long.valueOf(file.length()));
                    operation = session.put(headers);
                    outputStream = operation.openOutputStream();
                    inputStream = new FileInputStream(file);
                    long length = file.length();
                    // The buffer is about one percent of the file, but at least 8192 bytes. A
                    // 2,000,000-byte file uses 20,000 bytes per read, and a 100,000-byte file uses
                    // 8192. The cast to int happens before the division.
                    byte[] buffer = new byte[Math.max((int) length / 100, 8192)];
                    long sent = 0;
                    AppImpl.showNotification(12234556, notification);
                    // A zero-length file reads -1 at once, so the percent arithmetic below never
                    // divides by a length of 0.
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                        sent += read;
                        // The notification is posted only when the whole percent rises across this
                        // chunk. With a length of 20,000 and a buffer of 8192, the first read goes
                        // from 0 to 40 percent and posts, and the second goes from 40 to 81 and
                        // posts again.
                        int percent = (int) (100L * sent / length);
                        int previousPercent = (int) ((sent - read) * 100L / length);
                        if (previousPercent < percent) {
                            notification.contentView.setTextViewText(R.id.notification_title, name);
                            notification.contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
                            notification.contentView.setTextViewText(R.id.notification_percent, percent + " %");
                            AppImpl.showNotification(12234556, notification);
                        }
                    }
                    // Counted only after the whole stream has been written without an exception.
                    success++;
                } catch (Exception e) {
                    fail++;
                } finally {
                    // The streams and the operation are closed for every file, even on failure,
                    // before the next PUT starts on the same session.
                    IoUtils.closeQuietly((Closeable) inputStream);
                    IoUtils.closeQuietly(outputStream);
                    if (operation != null) {
                        try {
                            operation.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // The progress notification is removed before the result notification is built.
            AppImpl.cancelNotification(12234556);
            boolean hasFailures = fail > 0;
            progressPoint.x = success;
            Notification resultNotification = new Notification(R.drawable.notification, "", System.currentTimeMillis());
            // Only a batch with at least one failure gets this extra default bit.
            if (hasFailures) {
                resultNotification.defaults |= 2;
            }
            // The flags and the id chosen below both depend on the same
            // FileUtils.shouldKeepNotification check.
            if (FileUtils.shouldKeepNotification()) {
                resultNotification.flags = 16;
            } else {
                resultNotification.flags = 536870912;
            }
            resultNotification = Notification.Builder.recoverBuilder(this, resultNotification).setContentTitle(StringResources.getFormattedString(R.string.copied_x_files, new Object[]{FileUtils.formatCount(progressPoint)})).setContentText(StringResources.getPlainString(R.string.done) + ": " + success + ", " + StringResources.getPlainString(R.string.failed) + ": " + fail).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, BrowseActivity.class), 0)).build();
            // A kept result goes under a second id, 12234656, so the next transfer's progress
            // notification, which is posted and cancelled under 12234556, neither replaces nor
            // removes it. Otherwise the result takes the progress id.
            if (!FileUtils.shouldKeepNotification()) {
                AppImpl.showNotification(12234556, resultNotification);
            } else {
                AppImpl.showNotification(12234656, resultNotification);
            }
        } catch (Exception e) {
            FileUtils.showToast(Integer.valueOf(R.string.failed));
            Log.e("BluetoothActivity", e.toString());
        } finally {
            // Disconnect and close run even after an error; the session is not null here, because
            // a failed connect returned earlier.
            try {
                session.disconnect(null);
            } catch (Exception ignored) {
            }
            try {
                session.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A close that accepts null, for the connect step, where the session may not have been opened
     * yet; close errors are ignored.
     */
    private static void closeSession(ClientSession session) {
        if (session == null) {
            return;
        }
        try {
            session.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The empty text shows only when nothing is loading and the adapter has no items, so it never
     * overlaps the spinner.
     */
    void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            loadingView.start();
        } else {
            loadingView.stop();
        }
        emptyView.setVisibility(loading || !adapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Restarts the device search: a running BluetoothSearcher is interrupted and dropped, the list
     * is cleared, the spinner is shown, and a new searcher starts with a ScanListener for this
     * activity. Errors from starting system discovery, such as a missing adapter, are ignored, so
     * the search still starts.
     */
    final void startScan() {
        try {
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        } catch (Exception ignored) {
        }
        if ((discoverer != null) && (!discoverer.isInterrupted())) {
            discoverer.interrupt();
            discoverer = null;
        }
        adapter.clear();
        setLoading(true);
        discoverer = new BluetoothSearcher(new ScanListener(this));
        discoverer.start();
    }

    /**
     * Builds a one-entry popup holding the scan item, wires it to itemClickListener and shows it
     * below the overflow button.
     */
    final void showMenu() {
        ArrayList menuItems = new ArrayList();
        menuItems.add(new ListItem(R.string.scan, null, StringResources.getPlainString(R.string.scan)));
        ItemAdapter menuAdapter = new ItemAdapter(this, menuItems, R.dimen.popup_item_height, AdapterStyle.POPUP);
        contentHelper.setAdapter(menuAdapter, itemClickListener);
        contentHelper.showAsDropDown(findViewById(R.id.overflow));
    }

    /**
     * Sends the screen to the back without finishing it: the exit toggle, and the step after a
     * device has accepted the connection, so the transfer goes on with its progress in the
     * notification (onDestroy would interrupt it).
     */
    void toggle() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_bluetooth);
        setTitle(StringResources.getPlainString(R.string.obex_bluetooth));
        ((MiScrollView) findViewById(R.id.page1)).setDrawShadow(true);
        // Bluetooth is turned on if it is off; a device without an adapter throws, which is
        // ignored so the screen still opens.
        try {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception ignored) {
        }
        try {
            BlueCoveImpl.setConfigProperty("bluecove.android.context", String.valueOf(this));
        } catch (Exception ignored) {
        }
        listView = ((MiListView) findViewById(R.id.list));
        listView.setOnItemClickListener(new ItemClickListener(this));
        adapter = new ItemAdapter(this, new ArrayList(), R.dimen.popup_item_height, AdapterStyle.DIALOG);
        listView.setAdapter(adapter);
        loadingView = ((MiCircleView) findViewById(R.id.loadingView));
        emptyView = ((TextView) findViewById(R.id.dialog_empty_view));
        emptyView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
        emptyView.setText(StringResources.getPlainString(R.string.no_item));
        MiToggleView toggleView = (MiToggleView) findViewById(R.id.toggle);
        toggleView.setIconLevel(ThemeManager.getColor(ThemeKey.TINT_BAR_MAIN_ICONS, "#ffffff"));
        toggleView.setAnimationState(AnimationState.ARROW_CHECK);
        toggleView.setTag(StringResources.getPlainString(R.string.exit));
        FileUtils.setBackground(toggleView, ThemeManager.getActionButtonBackground());
        toggleView.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_drawer_toggle));
        toggleView.setScaleType(ImageView.ScaleType.CENTER);
        toggleView.setOnClickListener(clickListener);
        toggleView.setOnLongClickListener(longClickListener);
        ImageView overflowView = (ImageView) findViewById(R.id.overflow);
        overflowView.setTag(StringResources.getPlainString(R.string.menu));
        FileUtils.setBackground(overflowView, ThemeManager.getActionButtonBackground());
        overflowView.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_overflow_main));
        overflowView.setScaleType(ImageView.ScaleType.CENTER);
        overflowView.setOnClickListener(clickListener);
        overflowView.setOnLongClickListener(longClickListener);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_BAR_MAIN_PRIMARY));
        titleView.setText(getTitle());
        // setLoading needs loadingView, emptyView and adapter, so it runs only after all three are
        // set. handleIntent comes last because its scan clears and fills the adapter.
        setLoading(false);
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Stops the searcher and the scan thread, and interrupts any transfer, so none of them
        // keeps running after the activity is gone.
        if (discoverer != null) {
            discoverer.interrupt();
            discoverer = null;
        }
        loadingView.stop();
        if ((scanThread != null) && (!scanThread.isInterrupted())) {
            scanThread.interrupt();
            scanThread = null;
        }
        if ((transferThread != null) && (!transferThread.isInterrupted())) {
            transferThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For key code 4, returning false outside the top level skips the base class handling. Key
        // code 82 opens or closes the popup menu and is not passed on.
        if (keyCode == 4) {
            if (!isTopLevel()) {
                return false;
            }
        } else if (keyCode == 82) {
            if ((contentHelper != null) && (contentHelper.isShowing())) {
                contentHelper.dismiss();
            } else {
                showMenu();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new share replaces the pending files and restarts the scan, interrupting an earlier
        // transfer.
        handleIntent(intent);
    }
}
