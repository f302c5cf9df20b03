/*
 * Static helpers over the Android package manager. Icons and labels are loaded with fallbacks from
 * resolve info to activity to application. APK files are read through a parsed manifest and
 * archive package info, installed apps are listed as file items, and backup names and an info text
 * are built from them. Installing and uninstalling go either through root helpers on
 * AppImpl.history or through the system installer screens. installApk hands its result across
 * threads through installLock and installResult, and this app's own version code and name are
 * cached in static fields.
 */
package com.android.mixplorer.menu;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.ManifestReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PackageUtils {
    /**
     * 0 means not read yet, so a failed lookup is retried on the next call.
     */
    private static int versionCode;
    private static String versionName;
    /**
     * Created on the first timestamped backup name and reused after that.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Monitor that installApk waits on; whoever delivers the install outcome must set
     * installResult and notify on this object.
     */
    public static final Object installLock = new Object();
    public static boolean installResult;

    /**
     * Returns the cached code, or 0 when the package lookup throws.
     */
    public static int getVersionCode() {
        int version = 0;
        try {
            if (versionCode <= 0) {
                versionCode = AppImpl.pkgManager().getPackageInfo(AppImpl.appContext.getPackageName(), 0).versionCode;
            }
            version = versionCode;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Falls back to the owning application's icon when the activity has none; a null input gives
     * null.
     */
    public static Drawable loadActivityIcon(final ActivityInfo activityInfo) {
        if (activityInfo != null) {
            final Drawable loadIcon = activityInfo.loadIcon(AppImpl.pkgManager());
            return (loadIcon != null) ? loadIcon : loadAppIcon(activityInfo.applicationInfo);
        }
        return null;
    }

    /**
     * Tries the resolve entry, then its activity, then that activity's application.
     */
    public static Drawable loadResolveIcon(final ResolveInfo resolveInfo) {
        if (resolveInfo != null) {
            final Drawable loadIcon = resolveInfo.loadIcon(AppImpl.pkgManager());
            return (loadIcon != null) ? loadIcon : loadActivityIcon(resolveInfo.activityInfo);
        }
        return null;
    }

    /**
     * One span colors the whole text from index 0 to its length.
     */
    private static SpannableStringBuilder createColoredText(final CharSequence text, final int color) {
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), 0, text.length(), 33);
        return spannableStringBuilder;
    }

    /**
     * A null input gives null instead of calling the package manager.
     */
    public static Drawable loadAppIcon(final ApplicationInfo applicationInfo) {
        return (applicationInfo != null) ? applicationInfo.loadIcon(AppImpl.pkgManager()) : null;
    }

    public static CharSequence loadAppLabel(final ApplicationInfo applicationInfo) {
        return (applicationInfo != null) ? applicationInfo.loadLabel(AppImpl.pkgManager()) : null;
    }

    // Labels of the app's own share targets are replaced by localized names
    public static CharSequence loadResolveLabel(final ResolveInfo resolveInfo) {
        if (resolveInfo != null) {
            CharSequence label = resolveInfo.loadLabel(AppImpl.pkgManager());
            // A missing resolve label falls back to the activity label and then the application
            // label.
            if (label == null) {
                label = loadActivityLabel(resolveInfo.activityInfo);
            }
            // Only a label exactly equal to one of these names is replaced, first match winning;
            // any other label is returned unchanged.
            if (StringResources.getPasteToName().equals(label)) {
                label = StringResources.getPlainString(R.string.paste_to);
            }
            else if (StringResources.getClipboardName().equals(label)) {
                label = StringResources.getPlainString(R.string.clipboard);
            }
            else if (StringResources.getImportName().equals(label)) {
                label = StringResources.getPlainString(R.string.import1);
            }
            else if (StringResources.getOpenName().equals(label)) {
                label = StringResources.getPlainString(R.string.open);
            }
            else if (StringResources.getEditorName().equals(label)) {
                label = StringResources.getPlainString(R.string.editor);
            }
            else if (StringResources.getObexBluetoothName().equals(label)) {
                label = StringResources.getPlainString(R.string.obex_bluetooth);
            }
            return label;
        }
        return null;
    }

    /**
     * Falls back to the application label when the activity label is null.
     */
    public static CharSequence loadActivityLabel(final ActivityInfo activityInfo) {
        if (activityInfo != null) {
            CharSequence label = activityInfo.loadLabel(AppImpl.pkgManager());
            if (label == null) {
                label = loadAppLabel(activityInfo.applicationInfo);
            }
            return label;
        }
        return null;
    }

    /**
     * Builds label, "_" plus the archive's version name if any, then "_" plus a timestamp when b
     * is set. For example, label Notes and version 2.1 without timestamp give "Notes_2.1". If the
     * label lookup throws, the result is "no_name_2.1".
     */
    public static String buildBackupName(final ApplicationInfo applicationInfo, final boolean b) {
        if (applicationInfo == null) {
            return "";
        }
        final PackageInfo archivePackageInfo = getArchivePackageInfo(applicationInfo.sourceDir, 1);
        String s = "";
        if (!TextUtils.isEmpty(archivePackageInfo.versionName)) {
            s = "_" + archivePackageInfo.versionName;
        }
        String s2 = null;
        try {
            s2 = (AppImpl.pkgManager().getApplicationLabel(applicationInfo) + s);
        }
        catch (Exception ex) {
            s2 = "no_name" + s;
        }
        if (b) {
            if (PackageUtils.dateFormat == null) {
                PackageUtils.dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
            }
            s2 = s2 + "_" + PackageUtils.dateFormat.format(System.currentTimeMillis());
        }
        return s2;
    }

    /**
     * Only joins strings: "pkg" gives "/data/data/pkg", whether or not that folder exists.
     */
    public static String getAppDataDir(final String s) {
        return "/data/data/" + s;
    }

    /**
     * Null when the file is not an APK or cannot be parsed.
     */
    public static String getPackageName(final String s, final int n) {
        final ApplicationInfo archiveAppInfo = getArchiveAppInfo(s, n);
        return (archiveAppInfo == null) ? null : archiveAppInfo.packageName;
    }

    public static List queryActivities(final Intent intent, final int n) {
        return AppImpl.pkgManager().queryIntentActivities(intent, n);
    }

    /**
     * NONE keeps every package with a source path. INTERNAL keeps only those whose flag bit 0 is
     * set, and EXTERNAL only those where it is clear. Any other value skips every package. Each
     * kept package becomes a file item for its source path.
     */
    public static List listApps(final StorageType storageType) {
        final List list = new ArrayList();
        final List<PackageInfo> installedPackages = AppImpl.pkgManager().getInstalledPackages(0);
        if (installedPackages != null) {
            for (final PackageInfo packageInfo : installedPackages) {
                if (packageInfo.applicationInfo != null && !TextUtils.isEmpty((CharSequence)packageInfo.applicationInfo.sourceDir)) {
                    final boolean b = (packageInfo.applicationInfo.flags & 0x1) > 0;
                    if (storageType != StorageType.NONE && (storageType != StorageType.INTERNAL || !b) && (storageType != StorageType.EXTERNAL || b)) {
                        continue;
                    }
                    list.add(LocalFileSystem.toFileItem(new File(packageInfo.applicationInfo.sourceDir)));
                }
            }
        }
        return list;
    }

    /**
     * b picks the installing text over the uninstalling text; n is passed through to the
     * notification call.
     */
    public static void showInstallNotification(final String s, final boolean b, final int n) {
        AppImpl.showNotificationWithIntent(null, s, StringResources.getFormattedString(b ? R.string.installing_x : R.string.uninstalling_x, new Object[]{s}), R.drawable.notification, n);
    }

    /**
     * In root mode, b selects silentUninstall and otherwise canSilentlyUninstall, and their result
     * is returned. Without root, b starts installApk and otherwise the system uninstall screen for
     * the archive's package, and true is returned whatever those do.
     */
    public static boolean installOrUninstall(final String s, final boolean b) {
        if (AppImpl.history.isRootMode()) {
            if (b) {
                return silentUninstall(s);
            }
            return canSilentlyUninstall(s);
        }
        else {
            if (b) {
                installApk(s);
            }
            else {
                uninstallPackage(getPackageName(s, 1));
            }
            return true;
        }
    }

    /**
     * An empty manager label falls back to loadAppLabel; a null input gives null.
     */
    public static String getAppLabel(final ApplicationInfo applicationInfo) {
        String s = null;
        if (applicationInfo != null) {
            s = AppImpl.pkgManager().getApplicationLabel(applicationInfo).toString();
            if (TextUtils.isEmpty(s)) {
                s = "" + loadAppLabel(applicationInfo);
            }
        }
        return s;
    }

    public static String getAppLabelOfArchive(final String s, final int n) {
        return getAppLabel(getArchiveAppInfo(s, n));
    }

    /**
     * Builds a multi-line colored summary of an APK: package name, installed version, version code
     * and name, and target and min SDK. When b is set, a blank line follows the name, the
     * archive's package info supplies a missing version name, and the requested permissions are
     * listed. An unreadable manifest gives empty text, and a manifest without a package name gives
     * "".
     */
    public static CharSequence getApkInfoText(final String s, final boolean b) {
        final Editable.Factory instance = Editable.Factory.getInstance();
        final Editable editable = instance.newEditable("");
        // The extracted manifest stream is wrapped in a 64 KiB buffer before parsing.
        final Map manifest = ManifestReader.parseManifest(new BufferedInputStream(ManifestReader.extractManifest(s), 65536));
        if (manifest != null) {
            final int color = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);
            final PackageInfo packageInfo = b ? getArchivePackageInfo(s, 4225) : null;
            final String str = (String) manifest.get("package");
            if (TextUtils.isEmpty((CharSequence)str)) {
                return "";
            }
            editable.append((CharSequence)createColoredText(str, color));
            if (b) {
                editable.append((CharSequence)"\n");
            }
            // Null when the package is not installed, so the line is then left out.
            final String installedVersionName = getInstalledVersionName(str);
            if (!TextUtils.isEmpty((CharSequence)installedVersionName)) {
                editable.append((CharSequence)("\n" + StringResources.getPlainString(R.string.installed_version) + ": ")).append((CharSequence)createColoredText(installedVersionName, color));
            }
            final String str2 = (String) manifest.get("versionCode");
            if (!TextUtils.isEmpty((CharSequence)str2)) {
                editable.append((CharSequence)("\n" + StringResources.getPlainString(R.string.version_code) + ": ")).append((CharSequence)createColoredText(str2, color));
            }
            final String str3 = (String) manifest.get("versionName");
            if (!TextUtils.isEmpty((CharSequence)str3)) {
                editable.append((CharSequence)("\n" + StringResources.getPlainString(R.string.version) + ": ")).append((CharSequence)createColoredText(str3, color));
            }
            else if (packageInfo != null) {
                editable.append((CharSequence)("\n" + StringResources.getPlainString(R.string.version) + ": ")).append((CharSequence)createColoredText(packageInfo.versionName, color));
            }
            final String str4 = (String) manifest.get("targetSdkVersion");
            if (!TextUtils.isEmpty((CharSequence)str4)) {
                editable.append((CharSequence)("\n" + StringResources.getPlainString(R.string.target_sdk) + ": ")).append((CharSequence)createColoredText(str4, color));
            }
            final String str5 = (String) manifest.get("minSdkVersion");
            if (!TextUtils.isEmpty((CharSequence)str5)) {
                editable.append((CharSequence)("\n" + StringResources.getPlainString(R.string.min_sdk) + ": ")).append((CharSequence)createColoredText(str5, color));
            }
            // Each permission goes on its own line prefixed with "-"; the heading is omitted when
            // the archive requests none.
            if (b) {
                editable.append((CharSequence)"\n");
                final String[] array = (packageInfo == null) ? null : packageInfo.requestedPermissions;
                if (array != null && array.length > 0) {
                    editable.append((CharSequence)("\n" + StringResources.getPlainString(R.string.permissions) + ": "));
                    for (final String str6 : array) {
                        editable.append((CharSequence)"\n").append((CharSequence)"-").append((CharSequence)createColoredText(str6, color));
                    }
                }
            }
        }
        return (CharSequence)editable;
    }

    /**
     * Cached after the first successful lookup; a failure returns "" and is retried next time.
     */
    public static String getAppVersionName() {
        try {
            if (PackageUtils.versionName == null) {
                PackageUtils.versionName = AppImpl.pkgManager().getPackageInfo(AppImpl.appContext.getPackageName(), 0).versionName;
            }
            return PackageUtils.versionName;
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns null for a package that is not installed.
     */
    public static String getInstalledVersionName(final String s) {
        try {
            PackageInfo result = AppImpl.pkgManager().getPackageInfo(s, 129);
            if (result != null) {
                return result.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
        return null;
    }

    /**
     * Chains the archive's package name into the installed-version lookup, so either step can
     * yield null.
     */
    public static String getInstalledVersionForArchive(final String s) {
        return getInstalledVersionName(getPackageName(s, 8192));
    }

    /**
     * Only names whose extension equals "apk" are parsed; any exception while parsing also yields
     * null.
     */
    public static PackageInfo getArchivePackageInfo(String s, int str) {
        try {
            if ("apk".equals(FileUtils.getExtension(FileUtils.getName(s)))) {
                return AppImpl.pkgManager().getPackageArchiveInfo(s, str);
            }
        }
        catch (Exception ex) {}
        return null;
    }

    // Blocks until the installer result is delivered through installLock
    public static boolean installApk(final String s) {
        // Opens the APK with the platform installer activity named explicitly.
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(new File(s)), "application/vnd.android.package-archive");
        intent.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity"));
        synchronized (PackageUtils.installLock) {
            // Started under the lock, so a result that comes back at once still finds the wait.
            AppImpl.getActivity().startActivityForResult(intent, 113);
            try {
                // wait releases installLock, so the result code can take it and notify. It must
                // run on a different thread from the caller, which stays blocked until then. An
                // interrupt ends the wait and returns whatever installResult holds.
                PackageUtils.installLock.wait();
            }
            catch (InterruptedException ex) {}
            return PackageUtils.installResult;
        }
    }

    /**
     * An empty name returns false without starting anything. true only means the uninstall screen
     * was started.
     */
    public static boolean uninstallPackage(final String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        final Intent intent = new Intent("android.intent.action.DELETE", Uri.parse("package:" + s));
        intent.addFlags(268435456);
        AppImpl.getActivity().startActivity(intent);
        return true;
    }

    /**
     * Archive package info carries no file paths. On SDK 8 and above, the source dirs are pointed
     * at the archive and dataDir at the package's data path, so later icon and label loads have a
     * file to read.
     */
    public static ApplicationInfo getArchiveAppInfo(final String sourceDir, final int n) {
        final PackageInfo archivePackageInfo = getArchivePackageInfo(sourceDir, n);
        if (archivePackageInfo != null && archivePackageInfo.applicationInfo != null) {
            if (FileUtils.getSdkVersion() >= 8) {
                archivePackageInfo.applicationInfo.sourceDir = sourceDir;
                archivePackageInfo.applicationInfo.publicSourceDir = sourceDir;
                archivePackageInfo.applicationInfo.dataDir = getAppDataDir(archivePackageInfo.packageName);
            }
            return archivePackageInfo.applicationInfo;
        }
        return null;
    }

    /**
     * For example, with a thumbSize of 96 a 192x192 icon becomes 96x96. A 200x80 icon is kept at
     * its size, since the smaller side decides. Any exception is printed and yields null.
     */
    public static Bitmap getAppIconBitmap(final String s) {
        final ApplicationInfo archiveAppInfo = getArchiveAppInfo(s, 8192);
        if (archiveAppInfo == null) {
            return null;
        }
        try {
            Drawable drawable = AppImpl.pkgManager().getApplicationIcon(archiveAppInfo);
            // A non-bitmap icon is retried through loadIcon; if that is still not a bitmap, it is
            // drawn onto a new bitmap below.
            if (drawable == null || !(drawable instanceof BitmapDrawable)) {
                drawable = archiveAppInfo.loadIcon(AppImpl.pkgManager());
                if (drawable == null) {
                    return null;
                }
            }
            Bitmap b;
            if (drawable instanceof BitmapDrawable) {
                b = BitmapUtils.copyBitmap(((BitmapDrawable)drawable).getBitmap());
            } else {
                // Adaptive and other drawn icons are drawn at thumbnail size.
                b = Bitmap.createBitmap(BitmapUtils.thumbSize, BitmapUtils.thumbSize, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, b.getWidth(), b.getHeight());
                drawable.draw(new Canvas(b));
            }
            // Only bitmaps larger than thumbSize are scaled, to a square thumbSize. The source is
            // recycled only when scaling made a new bitmap.
            if (Math.min(b.getHeight(), b.getWidth()) > BitmapUtils.thumbSize) {
                final Bitmap bitmap = b;
                b = Bitmap.createScaledBitmap(b, BitmapUtils.thumbSize, BitmapUtils.thumbSize, false);
                if (!b.equals(bitmap)) {
                    bitmap.recycle();
                }
            }
            return b;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Succeeds when the package is gone afterwards; system apks are deleted from /system/app
    public static boolean canSilentlyUninstall(final String s) {
        final String packageName = getPackageName(s, 1);
        if (!TextUtils.isEmpty((CharSequence)packageName)) {
            // A package that is not installed counts as already removed.
            if (getInstalledVersionName(packageName) == null) {
                return true;
            }
            boolean b = false;
            // After the history uninstall call succeeds, an APK under /system/app returns whether
            // the root delete succeeded. Any other APK succeeds only if its package no longer
            // reports a version.
            if (AppImpl.history.uninstall(packageName)) {
                if (FileUtils.getParent(s).equals("/system/app")) {
                    b = AppImpl.history.deleteWithRoot(new File(s));
                }
                else if (getInstalledVersionName(packageName) != null) {
                    b = false;
                }
                else {
                    b = true;
                }
                return b;
            }
        }
        return false;
    }

    /**
     * Returns exactly what AppImpl.history.install reports for the path.
     */
    public static boolean silentUninstall(final String s) {
        return AppImpl.history.install(s);
    }
}
