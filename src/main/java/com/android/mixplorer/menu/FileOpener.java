/*
 * Opens and shares files by building view or send intents and choosing the app that receives them.
 * openFile either works on the calling thread for local files and media streams, or hands off to
 * OpenFileTask, which downloads the file while a progress dialog shows. openFileInternal then
 * posts OpenIntentRunnable or OpenChooserRunnable to the UI thread. From there openWithIntent
 * starts a remembered app or the only matching app, or showOpenWithDialog lists the candidates,
 * with showOpenAsDialog as the fallback. The static cancelled flag and progressDialog are shared
 * with the helper classes across the worker and UI threads.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;

import com.android.cloud.net.stream.ConnectionManager;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BluetoothActivity;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.activities.ClipboardActivity;
import com.android.mixplorer.activities.TextEditorActivity;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.dialogs.OperationDialog;
import com.android.mixplorer.options.FileUtils;
import com.android.util.MimeUtils;
import com.android.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileOpener {

    /**
     * Class names of this app's own activities; showOpenWithDialog moves matching candidates to
     * the top of the list.
     */
    private static final List viewerActivities = Arrays.asList(new String[]{BrowseActivity.class.getName(), TextEditorActivity.class.getName(), ClipboardActivity.class.getName(), BluetoothActivity.class.getName()});
    /**
     * Set by the cancel button and reset by OpenFileTask; CopyProgressListener checks it on every
     * chunk, and openFileInternal checks it again after the download returns.
     */
    static boolean cancelled;
    /**
     * Non-null while a background open shows progress; openFile ignores new requests while it is
     * showing.
     */
    static OperationDialog progressDialog;

    private static String getMimeType(String str) {
        if (!TextUtils.isEmpty(str)) {
            String mimeTypeFromExtension = MimeUtils.getMimeTypeFromExtension(str);
            if (!TextUtils.isEmpty(mimeTypeFromExtension)) {
                return mimeTypeFromExtension;
            }
        }
        return "*/*";
    }

    private static boolean applyTextEditorFlags(Intent intent) {
        // The intent's component must already be set, or getComponent gives nothing to compare.
        if (TextEditorActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent.setFlags(335577088);
        }
        return false;
    }

    /**
     * Builds an ACTION_VIEW intent whose launch flags depend on the kind of item: APK, audio or
     * video, or anything else. Media also gets false oneshot and configchange extras. The realPath
     * extra keeps the item's own path, since the URI may point to a downloaded copy.
     */
    private static Intent buildViewIntent(FileItem fileItem, Uri uri, String mimeType) {
        Intent intent = new Intent();
        intent.addCategory("android.intent.category.DEFAULT");
        if ("apk".equals(fileItem.typeName)) {
            intent.addFlags(603979776);
        } else if (isMediaType(fileItem.category)) {
            intent.addFlags(67108864);
            intent.putExtra("oneshot", false);
            intent.putExtra("configchange", false);
        } else {
            intent.addFlags(268435456);
        }
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("realPath", fileItem.getPath());
        return intent;
    }

    /**
     * Collects one URI per shareable item into a SEND intent, or SEND_MULTIPLE for several. The
     * URIs also go into EXTRA_TEXT one per line and, on API 16 and up, into ClipData. Throws when
     * nothing is left to share, and share turns that into a failure toast.
     */
    public static Intent buildShareIntent(Set<FileItem> fileItemSet) throws Exception {
        int i = 1;
        ArrayList<Uri> arrayList = new ArrayList();
        FileItem fileItem = null;
        String str = "";
        for (FileItem fileItem2 : fileItemSet) {
            boolean isLocal = FileUtils.isLocalPath(fileItem2.getDisplayName());
            // Local directories are skipped; remote items are kept even if they are folders.
            if (!isLocal || !fileItem2.isDirectory()) {
                Uri rebuildUri = UriUtils.rebuildUri(FileUtils.toUriString(isLocal ? "file://" + fileItem2.getDisplayName() : fileItem2.getDisplayName()));
                str = str + rebuildUri.toString() + "\n";
                arrayList.add(rebuildUri);
                // The last kept item supplies the MIME type when only one URI is sent.
                fileItem = fileItem2;
            }
        }
        if (arrayList.size() <= 0) {
            throw new Exception();
        }
        assert fileItem != null;
        boolean z = arrayList.size() > 1;
        Intent intent = new Intent(z ? "android.intent.action.SEND_MULTIPLE" : "android.intent.action.SEND");
        intent.addFlags(195);
        intent.putExtra("android.intent.extra.TEXT", str);
        if (!z) {
            if (fileItem.isRoot) {
                intent.setType(getMimeType(fileItem.typeName));
            } else {
                intent.setType("*/*");
            }
            intent.putExtra("android.intent.extra.STREAM", (Parcelable) arrayList.get(0));
        } else {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
        }
        if (FileUtils.getSdkVersion() >= 16) {
            // The first URI starts the ClipData and the loop adds the rest from index 1, so three
            // URIs give items 0, 1 and 2 in order.
            ClipData clipData = new ClipData(null, new String[]{"*/*"}, new ClipData.Item((Uri) arrayList.get(0)));
            while (true) {
                int i2 = i;
                if (i2 >= arrayList.size()) {
                    break;
                }
                clipData.addItem(new ClipData.Item((Uri) arrayList.get(i2)));
                i = i2 + 1;
            }
            intent.setClipData(clipData);
        }
        return intent;
    }

    /**
     * Called from the download thread; the dialog may only be touched on the UI thread.
     */
    static void updateProgress(Activity activity, long progress) {
        activity.runOnUiThread(new ProgressUpdateRunnable(progress));
    }

    /**
     * A missing target activity becomes a failure toast rather than an uncaught exception.
     */
    static void startIntentSafely(Activity activity, Intent intent) {
        try {
            if (applyTextEditorFlags(intent)) {
                activity.startActivityForResult(intent, 0);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            FileUtils.showToast(StringResources.getPlainString(R.string.failed));
        }
    }

    /**
     * The caller has already set flags for the chosen kind; this adds the view action, the forced
     * MIME type and realPath, then lists the apps that accept the result.
     */
    static void openWithChosenApp(Activity activity, Intent intent, Uri uri, String mime, FileItem fileItem) {
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri, mime);
        intent.putExtra("realPath", fileItem.getPath());
        showOpenWithDialog(activity, intent, fileItem, uri, null, R.string.open_with);
    }

    /**
     * When z is false, a remembered package and class for the type name are tried first and kept
     * only if they still resolve; without one, a single matching activity is targeted directly. In
     * every other case, and always when z is true, the user picks from showOpenWithDialog.
     */
    static void openWithIntent(Activity activity, Intent intent, FileItem fileItem, boolean z, Uri uri) {
        boolean queryActivitiesSuccess = false;
        if (!z) {
            String[] strArr = AppImpl.settings.getPackageEntry(fileItem.typeName);
            if (strArr != null) {
                setIntentComponent(intent, strArr[0], strArr[1]);
                queryActivitiesSuccess = PackageUtils.queryActivities(intent, 0).size() > 0;
            } else {
                List queryActivities = PackageUtils.queryActivities(intent, 65536);
                // Two or more matches mean a real choice, so only exactly one is picked
                // automatically.
                if (queryActivities.size() == 1) {
                    ActivityInfo activityInfo = ((ResolveInfo) queryActivities.get(0)).activityInfo;
                    if (activityInfo != null) {
                        String str = activityInfo.packageName;
                        String str2 = activityInfo.name;
                        setIntentComponent(intent, str, str2);
                        queryActivitiesSuccess = true;
                    }
                }
            }
        }
        if (queryActivitiesSuccess) {
            startIntentSafely(activity, intent);
        } else {
            showOpenWithDialog(activity, intent, fileItem, uri, null, R.string.open_with);
        }
    }

    /**
     * Lists the activities that accept the intent; OpenWithListener indexes this same list by
     * position. Other apps keep query order with ids from 1, the app's own viewers are then
     * inserted at the front, and resolveInfo, if given, goes first with id 0. Example: results A,
     * V1, B, V2, where V1 and V2 are viewers, give V2, V1, A, B. With fileItem null (share), the
     * OK button is hidden.
     */
    private static void showOpenWithDialog(Activity activity, Intent intent, FileItem fileItem, Uri uri, ResolveInfo resolveInfo, int i) {
        ListItem listItem;
        ArrayList<ListItem> arrayList = new ArrayList();
        List<ResolveInfo> queryActivities = PackageUtils.queryActivities(intent, 0);
        ArrayList arrayList2 = new ArrayList();
        int i2 = 1;
        boolean z = false;
        for (ResolveInfo resolveInfo2 : queryActivities) {
            if (resolveInfo2.activityInfo != null) {
                if (viewerActivities.contains(resolveInfo2.activityInfo.name)) {
                    // The app's own viewers are listed first, below
                    arrayList2.add(resolveInfo2);
                    continue;
                } else {
                    // Records whether the Bluetooth launcher is already among the results, so the
                    // resolveInfo passed by share is not added a second time.
                    if (!z) {
                        z |= "com.android.bluetooth.opp.BluetoothOppLauncherActivity".equals(resolveInfo2.activityInfo.name);
                    }
                }
            }
            listItem = new ListItem(i2, null, null, null, new Object[]{resolveInfo2}, 0);
            arrayList.add(listItem);
            i2++;
        }
        Iterator it = arrayList2.iterator();
        while (true) {
            int i3 = i2;
            if (!it.hasNext()) {
                break;
            }
            listItem = new ListItem(i3, null, null, null, new Object[]{(ResolveInfo) it.next()}, 0);
            // Each viewer is inserted at index 0, so viewers end up ahead of other apps in reverse
            // query order.
            arrayList.add(0, listItem);
            i2 = i3 + 1;
        }
        if (!(z || resolveInfo == null)) {
            arrayList.add(0, new ListItem(0, null, null, null, new Object[]{resolveInfo}, 0));
        }
        // No app accepts the intent, so the user picks a type instead, and the remembered-app
        // shortcut is skipped.
        if (arrayList.size() <= 0) {
            showOpenAsDialog(activity, fileItem, true, uri);
            return;
        }
        Editable newEditable = Editable.Factory.getInstance().newEditable("");
        // For an APK the dialog text shows package details read from the file; if reading fails,
        // the text stays empty.
        if (fileItem == null || !"apk".equals(fileItem.typeName)) {
            String plainString;
            if (arrayList.size() > 0) {
                plainString = "";
            } else {
                plainString = StringResources.getPlainString(R.string.no_item);
            }
            newEditable.append(plainString);
        } else {
            try {
                newEditable.append(PackageUtils.getApkInfoText(fileItem.getPath(), false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BaseDialog dialog = new ListDialog(activity, StringResources.getPlainString(i), newEditable, true).setItemsSelected((ListItem[]) arrayList.toArray(new ListItem[arrayList.size()]), new OpenWithListener(arrayList, activity, intent, fileItem), R.dimen.list_item_height);
        if (fileItem != null) {
            if (arrayList.size() > 0) {
                dialog.addCheckBox(R.string.remember, Dimens.TOTAL_PADDING);
            }
            dialog.setOkListener(new OpenAsButtonListener(dialog, activity, fileItem, uri)).setHeading(StringResources.getPlainString(R.string.open_as) + "...");
        } else {
            dialog.setOkVisible(false);
        }
        dialog.show();
    }

    /**
     * Looks up the system Bluetooth sending activity so it can be pinned first in the share list;
     * if the lookup throws, resolveInfo stays null and only query results are listed.
     */
    public static void share(Set<FileItem> fileItemSet, Activity activity) {
        ResolveInfo resolveInfo = null;
        try {
            ActivityInfo activityInfo = AppImpl.pkgManager().getActivityInfo(new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity"), 0);
            if (activityInfo != null) {
                resolveInfo = new ResolveInfo();
                resolveInfo.activityInfo = activityInfo;
            } else {
                resolveInfo = null;
            }
        } catch (Exception e) {
            // Bluetooth sharing is optional
        }
        try {
            showOpenWithDialog(activity, buildShareIntent(fileItemSet), null, null, resolveInfo, R.string.share);
        } catch (Exception e2) {
            FileUtils.showToast(activity, Integer.valueOf(R.string.failed));
        }
    }

    private static boolean isMediaType(MediaCategory mediaCategory) {
        return mediaCategory == MediaCategory.AUDIO || mediaCategory == MediaCategory.VIDEO;
    }

    static void showOpenAsDialog(Activity activity, FileItem fileItem, boolean z, Uri uri) {
        // With z false, an app remembered for this type that still resolves opens the file with no
        // dialog.
        if (!z) {
            String[] strArr = AppImpl.settings.getPackageEntry(fileItem.typeName);
            if (strArr != null) {
                Intent buildViewIntent = buildViewIntent(fileItem, uri, getMimeType(fileItem.typeName));
                setIntentComponent(buildViewIntent, strArr[0], strArr[1]);
                if (PackageUtils.queryActivities(buildViewIntent, 0).size() > 0) {
                    startIntentSafely(activity, buildViewIntent);
                    return;
                }
            }
        }
        // Five fixed kinds get ids 0 to 4, matching the positions that OpenAsListener switches on.
        ArrayList<ListItem> arrayList = new ArrayList();
        arrayList.add(new ListItem(0, FileIcons.getInstance().getIcon("txt"), StringResources.getPlainString(R.string.text)));
        arrayList.add(new ListItem(1, FileIcons.getInstance().getIcon("png"), StringResources.getPlainString(R.string.image)));
        arrayList.add(new ListItem(2, FileIcons.getInstance().getIcon("mp3"), StringResources.getPlainString(R.string.audio)));
        arrayList.add(new ListItem(3, FileIcons.getInstance().getIcon("mpg"), StringResources.getPlainString(R.string.video)));
        arrayList.add(new ListItem(4, FileIcons.getInstance().getIcon("zip"), StringResources.getPlainString(R.string.archive)));
        ListDialog listDialog = new ListDialog(activity, StringResources.getPlainString(R.string.open_as), null);
        listDialog.setItems((ListItem[]) arrayList.toArray(new ListItem[arrayList.size()]), new OpenAsListener(listDialog, activity, uri, fileItem)).setHeading(StringResources.getPlainString(R.string.open_with) + "...").setOkListener(new ChooserClickListener(listDialog, activity, uri, fileItem));
        listDialog.show();
    }

    /**
     * Resolves a URI for the file and posts the next step to the UI thread. z4 is true from
     * OpenFileTask and forces a download through the file system that owns the path. With z4
     * false, a local root item (z3) is used by its path, a media item is streamed from a
     * ConnectionManager URI, and anything else is downloaded. A known MIME type with z2 false goes
     * to openWithIntent; otherwise the open-as chooser appears.
     */
    static void openFileInternal(Activity activity, FileItem fileItem, boolean z, boolean z2, boolean z3, boolean z4) {
        Uri rebuildUri;
        try {
            if (!z4 && z3) {
                rebuildUri = UriUtils.rebuildUri(FileUtils.toUriString(fileItem.getPath().startsWith("/") ? "file://" + fileItem.getPath() : fileItem.getPath()));
            } else if (z4 || !isMediaType(fileItem.category)) {
                File fetchFile = FileSystemRegistry.findFileSystem(fileItem.getPath()).downloadToFile(fileItem, new CopyProgressListener(activity));
                // Cancel can be set after the last progress call; in that case the open is dropped
                // without a toast.
                if (cancelled) {
                    return;
                }
                // A null file means the download produced nothing, so a failure toast is shown.
                if (fetchFile == null) {
                    activity.runOnUiThread(new ShowFailedRunnable(activity));
                    return;
                }
                rebuildUri = Uri.fromFile(fetchFile);
            } else {
                rebuildUri = UriUtils.rebuildUri(ConnectionManager.getInstance().resolvePath(fileItem));
            }
            if (!z2) {
                String mimeType2 = getMimeType(fileItem.typeName);
                if (!mimeType2.equals("*/*")) {
                    Intent buildViewIntent = buildViewIntent(fileItem, rebuildUri, mimeType2);
                    activity.runOnUiThread(new OpenIntentRunnable(activity, buildViewIntent, fileItem, z, rebuildUri));
                    return;
                }
            }
            activity.runOnUiThread(new OpenChooserRunnable(activity, fileItem, z, rebuildUri));
        } catch (InterruptedException e) {
            // Thrown by CopyProgressListener when the user cancels during the download.
            activity.runOnUiThread(new ShowCanceledRunnable(activity));
        } catch (Exception e2) {
            activity.runOnUiThread(new ShowErrorRunnable(activity, e2));
        }
    }

    static void setIntentComponent(Intent intent, String str, String str2) {
        intent.setClassName(str, str2);
    }

    /**
     * z asks for the app list instead of a remembered or single app, and z2 skips the typed view
     * intent and goes straight to choosing a type. Calls made while the progress dialog is showing
     * are ignored.
     */
    public static void openFile(Activity activity, FileItem fileItem, boolean z, boolean z2) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            boolean isBookmarked = AppImpl.bookmarks.isInternalPath(fileItem.getPath());
            // z3 marks a root item whose path is neither virtual nor remote.
            boolean z3 = fileItem.isRoot && !FileUtils.isVirtualPath(fileItem.getPath()) && !FileUtils.isRemotePath(fileItem.getPath());
            // Local files and media streams open directly; anything else is fetched in the background with a progress dialog
            if (isBookmarked || !(z3 || isMediaType(fileItem.category))) {
                // Bookmarked internal paths also take this download route, even when they are
                // local.
                new Thread(new OpenFileTask(activity, fileItem, z, z2, z3)).start();
            } else {
                openFileInternal(activity, fileItem, z, z2, z3, false);
            }
        }
    }
}
